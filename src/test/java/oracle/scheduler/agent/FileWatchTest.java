/*
 * Starts one agent for the whole class, with a data folder outside its home, and drives it through
 * FILE_WATCH requests that add, change or remove a watch by name. What the agent reports is read
 * from agent.db, either by waiting for a block containing fileName=<name> or by counting such
 * blocks. The agent, the temporary folder and the recorded reports are shared by all tests, so
 * each test uses its own folder and watch name. Tests that stop the database side or restart the
 * agent put it back before they end.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File watches that the database sends, on an agent whose data folder is not in its home. */
class FileWatchTest {

  @TempDir
  static Path dir;
  static AgentServer agent;

  @BeforeAll
  static void start() throws Exception {
    Path data = Files.createDirectories(dir.resolve("agentdata"));
    agent = new AgentServer(dir, "21.0.0.0.0", "FILE_WATCH_INTERVAL=1", "EXECUTION_AGENT_DATA=" + data);
  }

  @AfterAll
  static void stop() throws Exception {
    agent.close();
  }

  /** Adds or updates a watch; an empty pattern removes it. */
  private static Path watch(String name, String folder, String pattern, int minSize) throws Exception {
    Path watched = Files.createDirectories(dir.resolve(folder));
    assertTrue(agent.send("Action=FILE_WATCH", "File-Watch-Owner=TESTER", "File-Watch-Name=" + name,
                          "Directory-Name=" + watched, "File-Name=" + pattern, "Minimum-Size=" + minSize,
                          "Steady-State-Duration=1", "Cred-Owner=TESTER", "Cred-Name=CRED", "Username=" + AgentServer.USER,
                          "Password=x").startsWith("HTTP/1.0 200 FILE_WATCH_RECEIVED"));
    return watched;
  }

  private static String reported(String file) throws Exception {
    // Gives the first reported block naming the file, or null if none arrives within the limit,
    // which fails the test.
    String block = agent.db.await("fileName=" + file + "\n", 20000);
    assertNotNull(block, file + " was not reported");
    return block;
  }

  @Test
  void eachFileIsReportedOnceWhenItMeetsTheWatch() throws Exception {
    Path watched = Files.createDirectories(dir.resolve("w1"));
    Files.writeString(watched.resolve("ready.dat"), "twelve bytes");
    Files.writeString(watched.resolve("small.dat"), "x");
    for (Path p : new Path[] { watched.resolve("ready.dat"), watched.resolve("small.dat") }) {
      // Moved 60000 ms into the past so both files already count as unchanged when the watch
      // starts.
      Files.setLastModifiedTime(p, FileTime.fromMillis(System.currentTimeMillis() - 60000));
    }
    // Minimum size 5: ready.dat holds 12 bytes and must be reported, while small.dat holds 1 byte
    // and must not be.
    watch("FW_ONCE", "w1", "*.dat", 5);
    String ready = reported("ready.dat");
    assertTrue(ready.contains("dirPathName=" + watched + "\n") && ready.contains("fileSize=12\n")
               && ready.contains("fileWatcherName=FW_ONCE\n"), ready);
    // Six appends of "more data " (10 bytes each) give 60 bytes; a single report with fileSize=60
    // shows that the file was not reported while it was still growing.
    for (int i = 0; i < 6; i++) {
      Files.writeString(watched.resolve("growing.dat"), "more data ", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      Thread.sleep(400);
    }
    assertTrue(reported("growing.dat").contains("fileSize=60\n"));
    assertEquals(0, agent.db.count("fileName=small.dat\n"));
    // Appending 14 bytes raises small.dat from 1 to 15 bytes, above the minimum of 5, so it must
    // now be reported.
    Files.writeString(watched.resolve("small.dat"), "now big enough", StandardOpenOption.APPEND);
    assertTrue(reported("small.dat").contains("fileSize=15\n"));
    // After the wait each file must still have exactly one report, so no file is reported twice.
    Thread.sleep(2500);
    assertEquals(1, agent.db.count("fileName=ready.dat\n"));
    assertEquals(1, agent.db.count("fileName=growing.dat\n"));
  }

  @Test
  void aWatchIsUpdatedAndRemoved() throws Exception {
    Path watched = watch("FW_CHANGED", "w2", "*.csv", 0);
    Files.writeString(watched.resolve("one.csv"), "1");
    reported("one.csv");
    // Same watch name with a new pattern: two.csv no longer matches and must never be reported,
    // while two.txt must be.
    watch("FW_CHANGED", "w2", "*.txt", 0);
    Files.writeString(watched.resolve("two.csv"), "2");
    Files.writeString(watched.resolve("two.txt"), "2");
    reported("two.txt");
    // An empty pattern removes the watch, so three.txt must not be reported.
    watch("FW_CHANGED", "w2", "", 0);
    Files.writeString(watched.resolve("three.txt"), "3");
    Thread.sleep(3000);
    assertEquals(0, agent.db.count("fileName=two.csv\n") + agent.db.count("fileName=three.txt\n"));
  }

  @Test
  void resultsThatCannotBeSentAreKeptAndSentAgain() throws Exception {
    Path watched = watch("FW_KEPT", "w3", "*.log", 0);
    agent.db.stop();
    try {
      Files.writeString(watched.resolve("while-down.log"), "x");
      // The kept result must be written to pendingfwresults.dat in the data folder given by
      // EXECUTION_AGENT_DATA; the loop polls up to 50 times at 200 ms, about 10 seconds, until the
      // file is not empty.
      Path pending = agent.data.resolve("pendingfwresults.dat");
      for (int i = 0; i < 50 && pending.toFile().length() == 0; i++) {
        Thread.sleep(200);
      }
      assertTrue(Files.size(pending) > 0);
    } finally {
      // Restarted in finally so later tests still have a database side to report to, even if the
      // check above fails.
      agent.db.start(agent.dbPort);
    }
    reported("while-down.log");
  }

  @Test
  void savedWatchesAreWatchedAgainAfterARestart() throws Exception {
    Path watched = watch("FW_SAVED", "w4", "*.bin", 0);
    Files.writeString(watched.resolve("before.bin"), "x");
    reported("before.bin");
    // After -abort and a fresh start the saved watch must still fire for after.bin, and before.bin
    // must not be reported a second time.
    agent.agent("-abort");
    agent.start();
    Files.writeString(watched.resolve("after.bin"), "y");
    reported("after.bin");
    Thread.sleep(2500);
    assertEquals(1, agent.db.count("fileName=before.bin\n"));
  }
}

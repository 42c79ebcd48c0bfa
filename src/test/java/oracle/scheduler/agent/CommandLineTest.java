/*
 * Runs the agent's command line with a given standard input and arguments through
 * AgentProcess.run, then checks the exit code, standard output, standard error and any files left
 * on disk. Every run builds its home with home() from the same temporary folder and the same two
 * setting lines. JUnit makes a new folder for each test because dir is an instance field, so files
 * from one test never reach another. Only the stored-procedure test needs AgentServer, for its
 * PostgreSQL set-up.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent's command-line jobs, each run as a user would run it. */
class CommandLineTest {

  @TempDir
  Path dir;

  /**
   * Called again for each run, even within one test, so every run gets a home built from dir with
   * the same setting lines.
   */
  private Path home() throws Exception {
    return AgentProcess.home(dir, "PORT=%s_port%", "DENY_USERS=guest");
  }

  @Test
  void versionPrintsTheVersion() throws Exception {
    AgentProcess r = AgentProcess.run(home(), "", "-version");
    assertEquals(0, r.exitCode);
    assertEquals("Oracle Scheduler Agent Version 21.3.0.0.0", r.out.trim());
  }

  @Test
  void putFileWritesStandardInputWithThePermissions() throws Exception {
    Path file = dir.resolve("put.txt");
    // The content comes from standard input and the mode is read as octal, so 640 gives rw- (6),
    // r-- (4) and --- (0), which is the string checked on the next lines.
    AgentProcess r = AgentProcess.run(home(), "some data\n", "put_file", file.toString(), "640");
    assertEquals(0, r.exitCode);
    assertEquals("some data\n", Files.readString(file));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

    Path bad = dir.resolve("bad.txt");
    // A mode that is not made of octal digits must fail with exit code 1 before anything is
    // written, so bad.txt must not exist afterwards.
    r = AgentProcess.run(home(), "x", "put_file", bad.toString(), "rw-");
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("Not an octal number: rw-"), r.err);
    assertFalse(Files.exists(bad));
  }

  @Test
  void getFilePrintsTheFileInTheAgentHome() throws Exception {
    Files.writeString(dir.resolve("get.txt"), "file contents");
    // The file is written straight into the temporary folder, so the ?/ prefix has to resolve to
    // that folder for its content to come back. The output is compared without trimming, so
    // nothing may be added to it.
    AgentProcess r = AgentProcess.run(home(), "", "get_file", "?/get.txt");
    assertEquals(0, r.exitCode);
    assertEquals("file contents", r.out);
    // A name that does not resolve to a file gives exit code 1.
    assertEquals(1, AgentProcess.run(home(), "", "get_file", "?/missing.txt").exitCode);
  }

  @Test
  void delFileDeletesTheFile() throws Exception {
    Path file = Files.writeString(dir.resolve("del.txt"), "x");
    assertEquals(0, AgentProcess.run(home(), "", "del_file", file.toString()).exitCode);
    assertFalse(Files.exists(file));
    // Deleting the now missing file again prints the failure on standard output; the exit code is
    // not checked here.
    AgentProcess r = AgentProcess.run(home(), "", "del_file", file.toString());
    assertEquals("Failed to delete file " + file, r.out.trim());
  }

  @Test
  void checkFilePrintsTheFirstTenBytes() throws Exception {
    Path file = Files.writeString(dir.resolve("check.txt"), "0123456789 and more");
    AgentProcess r = AgentProcess.run(home(), "", "check_file", file.toString());
    // Compared without trimming: "0123456789 and more" must give exactly its first ten bytes, with
    // no newline after them.
    assertEquals("0123456789", r.out);
  }

  @Test
  void print2logAppendsToTheLog() throws Exception {
    AgentProcess r = AgentProcess.run(home(), "", "-print2log", "a message for the log");
    assertEquals(0, r.exitCode);
    // The log is expected under data/agent.log in the temporary folder, with the message behind
    // the prefix "Print2Log: ".
    assertTrue(Files.readString(dir.resolve("data/agent.log")).contains("Print2Log: a message for the log"));
  }

  @Test
  void createAgentZipPacksTheAgentFromAHome() throws Exception {
    // Lays out only the parts of a home that the zip is built from, each file holding a few bytes.
    Path oh = Files.createDirectories(dir.resolve("oh"));
    Files.createDirectories(oh.resolve("jdk/jre/bin"));
    Files.createDirectories(oh.resolve("jdk/jre/lib/fonts"));
    Files.createDirectories(oh.resolve("rdbms/jlib"));
    Files.createDirectories(oh.resolve("bin"));
    Files.writeString(oh.resolve("jdk/jre/bin/java"), "java");
    Files.writeString(oh.resolve("jdk/jre/lib/fonts/font"), "font");
    Files.writeString(oh.resolve("rdbms/jlib/schagent.jar"), "jar");
    Files.writeString(oh.resolve("bin/jssu"), "jssu");
    Path zip = dir.resolve("agent.zip");
    AgentProcess r = AgentProcess.run(home(), "", "create_agent_zip", zip.toString(), oh.toString());
    assertEquals(0, r.exitCode, r.err);
    List<String> names = new ArrayList<>();
    try (ZipFile z = new ZipFile(zip.toFile())) {
      z.stream().forEach(e -> names.add(e.getName()));
    }
    // Sorted because the order of entries in the zip is not part of what is checked.
    Collections.sort(names);
    // Everything lands under execution_agent/. rdbms/jlib/schagent.jar becomes lib/schagent.jar,
    // the jdk/jre/lib/fonts file is left out, and README, bin/schagent, root.sh, schagent.conf and
    // the two data files appear though the home has none of them.
    assertEquals(List.of("execution_agent/README", "execution_agent/bin/jssu", "execution_agent/bin/schagent",
      "execution_agent/data/log/job_ids", "execution_agent/data/wallet/authdbs.dat", "execution_agent/jdk/jre/bin/java",
      "execution_agent/lib/schagent.jar", "execution_agent/root.sh", "execution_agent/schagent.conf"), names);
    // A target whose name is not a ZIP filename is refused with this message on standard output;
    // the exit code is not checked.
    assertEquals("First argument must be a ZIP filename",
      AgentProcess.run(home(), "", "create_agent_zip", "agent.tar", oh.toString()).out.trim());
  }

  @Test
  void storedProcedureRunsWhatStandardInputDescribes() throws Exception {
    AgentServer.setUpPostgres();
    // System.nanoTime makes the first argument differ between runs, so the expected "recorded
    // <run> b" cannot be matched by the output of an earlier call.
    String run = "cli " + System.nanoTime();
    // user, password, output flag, database, procedure, argument count, arguments
    AgentProcess r = AgentProcess.run(home(), String.join("\n", "postgres", "postgres", "1", AgentServer.PG, "record_call",
                                                          "2", run, "b") + "\n", "stored_procedure");
    assertEquals(0, r.exitCode, r.err);
    assertEquals("recorded " + run + " b", r.out.trim());
    // A procedure name carrying a second statement must be refused as an invalid qualified name,
    // with exit code 1, and argument count 0 gives no argument lines to read.
    r = AgentProcess.run(home(), String.join("\n", "postgres", "postgres", "0", AgentServer.PG, "record_call; drop table calls",
                                             "0") + "\n", "stored_procedure");
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("Invalid qualified SQL name: record_call; drop table calls"), r.err);
  }

  @Test
  void anyOtherArgumentPrintsTheUsage() throws Exception {
    // -help is not one of the jobs, so the usage text comes back with exit code 0.
    AgentProcess r = AgentProcess.run(home(), "", "-help");
    assertEquals(0, r.exitCode);
    assertTrue(r.out.startsWith("Oracle Scheduler Agent V 21.3.0.0.0 Usage"), r.out);
    assertTrue(r.out.contains("-registerdatabase databaseHost databasePort"));
  }
}

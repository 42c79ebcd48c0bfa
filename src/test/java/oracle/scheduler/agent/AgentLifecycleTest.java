/*
 * Runs the agent's command-line switches in child JVMs and checks what each one prints. One test
 * starts, queries, stops and aborts the agent on one home. Another runs a job whose command is
 * relative to an agent home under a path containing a backslash. A third registers and unregisters
 * the agent with a database started inside the test JVM. Each test gets its own temporary folder,
 * so tests share no homes or data folders.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scheduling.SchedulingDatabase;

/** Starting, querying and stopping the agent server, and registering it with a database. */
class AgentLifecycleTest {

  @TempDir
  Path dir;

  @Test
  void startStatusStopAndAbort() throws Exception {
    // The PORT line is written as is, and the tests learn the port only from what -start prints.
    Path home = AgentProcess.home(dir, "PORT=%s_port%", "DENY_USERS=guest");
    assertTrue(AgentProcess.run(home, "", "-start").out.contains("Scheduler agent started using port"));
    String status = AgentProcess.run(home, "", "-status").out;
    assertTrue(status.contains("Agent running with PID") && status.contains("Agent_version:21.3.0.0.0"), status);
    assertTrue(AgentProcess.run(home, "", "-stop").out.contains("Done stopping all running jobs\nTerminating agent gracefully"));
    // Stop can return before the agent has exited. Polling for data/agent.pid to disappear, up to
    // 50 tries of 200 ms (10 seconds), keeps the next -status from catching a process that is
    // still shutting down. The loop itself never fails; the status assertion after it does.
    for (int i = 0; i < 50 && Files.exists(home.resolve("data/agent.pid")); i++) {
      Thread.sleep(200);
    }
    assertTrue(AgentProcess.run(home, "", "-status").out.startsWith("Agent not running"));
    // The stop request must be handled as a control message. If it were checked like a job request
    // against DENY_USERS, it would log a Forbidden username line.
    assertFalse(Files.readString(home.resolve("data/agent.log")).contains("Forbidden username"),
                "STOP_AGENT went on as an ordinary request");
    // A second start on the same home shows that the earlier stop left the home restartable.
    // Status after -abort confirms that the process is gone.
    assertTrue(AgentProcess.run(home, "", "-start").out.contains("Scheduler agent started"));
    assertTrue(AgentProcess.run(home, "", "-abort").out.contains("Scheduler agent stopped"));
    assertTrue(AgentProcess.run(home, "", "-status").out.startsWith("Agent not running"));
  }

  @Test
  void aCommandInTheAgentHomeRunsWhenTheHomesPathHasABackslash() throws Exception {
    // The agent runs jobs through this jssu copy named by EXECUTION_AGENT_LOGIN, so it must be
    // executable.
    Path jssu = Files.copy(Path.of("stubs", "bin", "jssu"), dir.resolve("jssu"));
    jssu.toFile().setExecutable(true);
    Path top = Files.createDirectories(dir.resolve("back\\slash"));
    // schagent.conf is read as a properties file, where a backslash is written twice
    try (AgentServer agent = new AgentServer(top, "21.0.0.0.0", "ORACLE_HOME=" + top.resolve("oh").toString().replace("\\", "\\\\"),
                                             "EXECUTION_AGENT_LOGIN=" + jssu)) {
      // Command=?/tools/say expects the leading ? to mean the agent home, so the script goes under
      // home/tools.
      Path say = Files.createDirectories(agent.home.resolve("tools")).resolve("say");
      Files.writeString(say, "#!/bin/sh\necho \"$@\"\n");
      say.toFile().setExecutable(true);
      agent.job("RUN", "HOME1", "Command=?/tools/say", "Argument1=hello");
      String result = agent.result("HOME1");
      assertTrue(result.contains("error_number=0\n") && result.contains("output_text=hello\n"), result);
    }
  }

  @Test
  void registerAndUnregisterWithADatabaseThatDoesNotTellItsVersion() throws Exception {
    SchedulingDatabase db = new SchedulingDatabase(dir.resolve("db").toFile(), "secret", "12.1.0.2", "OLDDB");
    String port = Integer.toString(db.start(0));
    try {
      Path home = AgentProcess.home(Files.createDirectories(dir.resolve("home")), "PORT=%s_port%");
      // The password is fed on stdin. With a wrong one, the output must end with the failed
      // attempt at 11.2. With the right one, it must end with success at 12.1.0.2.
      String wrong = AgentProcess.run(home, "wrong\n", "-registerdatabase", "localhost", port).out;
      assertTrue(wrong.endsWith("Trying registration version 11.2:\nAgent Registration Failed: wrong registration password\n"), wrong);
      String right = AgentProcess.run(home, "secret\n", "-registerdatabase", "localhost", port).out;
      assertTrue(right.endsWith("Trying registration version 12.1.0.2:\nAgent Registration Successful\n"), right);
      // a later run finds the database in the list it keeps
      String list = AgentProcess.run(home, "0\n", "-unregisterdatabase", "localhost", port).out;
      // The menu lists registered databases as "digit] NAME". Only a single digit is captured, so
      // OLDDB must be among the first ten entries.
      Matcher choice = Pattern.compile("(\\d)\\] OLDDB").matcher(list);
      assertTrue(choice.find(), list);
      String out = AgentProcess.run(home, choice.group(1) + "\n", "-unregisterdatabase", "localhost", port).out;
      assertTrue(out.contains("Agent Unregistration Successful"), out);
      // Answering 0 here only prints the menu again, which must no longer name OLDDB.
      assertFalse(AgentProcess.run(home, "0\n", "-unregisterdatabase", "localhost", port).out.contains("OLDDB"));
    } finally {
      // Stopped in finally, so a failed assertion doesn't leave the database running.
      db.stop();
    }
  }
}

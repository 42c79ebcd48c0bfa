/*
 * Starts one agent for the class over plain TCP, with a limit of one running job and put_file
 * disabled, and sends it jobs by name through agent.job. Each result comes back as a block of
 * key=value lines from agent.result, and the tests check the queuing order, recovery of queued
 * jobs after an abort, results kept while the database side is stopped, and the refusal of the
 * disabled action.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An agent over plain TCP that runs one job at a time and refuses put_file. */
class QueuedJobsTest {

  @TempDir
  static Path dir;
  static AgentServer agent;

  @BeforeAll
  static void start() throws Exception {
    agent = new AgentServer(dir, "19.3.0.0.0", "NO_SSL=TRUE", "MAX_RUNNING_JOBS=1", "DISABLE_PUT_FILE=TRUE");
  }

  @AfterAll
  static void stop() throws Exception {
    agent.close();
  }

  /**
   * Reads the first name=<digits> in a result block and fails the test if there is none.
   */
  private static long field(String block, String name) {
    Matcher m = Pattern.compile(name + "=(\\d+)").matcher(block);
    assertTrue(m.find(), block);
    return Long.parseLong(m.group(1));
  }

  @Test
  void jobsAboveTheLimitWaitForTheRunningOne() throws Exception {
    agent.job("RUN", "FIRST", "Command=/bin/sleep", "Argument1=2");
    agent.job("RUN", "SECOND", "Command=/bin/echo", "Argument1=waited");
    String first = agent.result("FIRST");
    String second = agent.result("SECOND");
    assertTrue(second.contains("output_text=waited\n"), second);
    // The second job may only start once the first has run: its start_date must be at least the
    // first one's start_date plus run_duration.
    assertTrue(field(second, "start_date") >= field(first, "start_date") + field(first, "run_duration"), first + second);
  }

  @Test
  void pendingJobsRunAfterARestart() throws Exception {
    // BUSY holds the single slot, so PENDING is still queued when -abort stops the agent and must
    // be run after the restart.
    agent.job("RUN", "BUSY", "Command=/bin/sleep", "Argument1=2");
    agent.job("RUN", "PENDING", "Command=/bin/echo", "Argument1=recovered");
    agent.agent("-abort");
    agent.start();
    assertTrue(agent.result("PENDING").contains("output_text=recovered\n"));
    assertTrue(agent.log().contains("Recovering pending job TESTDB:\"TESTER\".\"PENDING\""));
  }

  @Test
  void resultsThatCannotBeSentAreKeptAndSentAgain() throws Exception {
    agent.db.stop();
    agent.job("RUN", "UNSENT", "Command=/bin/echo", "Argument1=kept");
    // The unsent result must be kept in pendingresults.dat; polled up to 50 times at 200 ms, then
    // sent once the database side is back.
    Path pending = agent.data.resolve("pendingresults.dat");
    for (int i = 0; i < 50 && pending.toFile().length() == 0; i++) {
      Thread.sleep(200);
    }
    assertTrue(Files.size(pending) > 0);
    agent.db.start(agent.dbPort);
    assertTrue(agent.result("UNSENT").contains("output_text=kept\n"));
  }

  @Test
  void aDisabledActionIsRefused() throws Exception {
    // With put_file disabled, the PUT_FILE action must be refused with 403 before anything is
    // written.
    assertTrue(agent.send(true, "x".getBytes(), "Action=PUT_FILE", "File-Name=/tmp/refused", "Username=" + AgentServer.USER)
               .startsWith("HTTP/1.0 403 action not allowed: PUT_FILE"));
  }
}

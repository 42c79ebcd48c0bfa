/*
 * Sends the requests a registered database would send to one shared agent and checks each reply or
 * the result that later arrives at the database. The jobs covered are programs, shell and
 * interpreter scripts, SQL and backup scripts, and stored procedures. The tests also cover
 * stopping jobs, file transfer, info queries, credential checks, and refusing unsigned, wrongly
 * signed or replayed requests.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The requests a registered database sends to the agent over TLS, each with its result seen there. */
class AgentServerTest {

  @TempDir
  static Path dir;
  static AgentServer agent;

  /**
   * One agent and one database serve every test in the class, so each job gets a distinct name
   * that result uses to tell blocks apart. PostgreSQL must be set up before the agent starts.
   */
  @BeforeAll
  static void start() throws Exception {
    AgentServer.setUpPostgres();
    agent = new AgentServer(dir, "21.0.0.0.0");
  }

  @AfterAll
  static void stop() throws Exception {
    agent.close();
  }

  @Test
  void runStartsTheExecutableWithItsArguments() throws Exception {
    // 200 REQUEST_RECEIVED only acknowledges the request; the job's outcome arrives later at the
    // database.
    assertTrue(agent.job("RUN", "RUN1", "Command=/bin/echo", "Argument1=hello", "Argument2=world")
               .startsWith("HTTP/1.0 200 REQUEST_RECEIVED"));
    String result = agent.result("RUN1");
    assertTrue(result.contains("error_number=0\n") && result.contains("output_text=hello world\n"), result);
  }

  @Test
  void externalScriptRunsWithTheShellOrItsInterpreter() throws Exception {
    // Stdout and stderr are reported separately, and exit status 3 becomes error_number=3.
    agent.job("EXTERNAL_SCRIPT", "SCRIPT1", "Command=echo from the shell; echo oops >&2; exit 3");
    String result = agent.result("SCRIPT1");
    assertTrue(result.contains("error_number=3\n") && result.contains("error_text=oops\n")
               && result.contains("output_text=from the shell\n"), result);
    // A script starting with #! is expected to run under the named interpreter from a file. $0
    // prints that file's path, which must be gone once the run ends.
    agent.job("EXTERNAL_SCRIPT", "SCRIPT2", "Command=#!/usr/bin/env perl\nprint \"from \", $0, \"\\n\";");
    // The wait is keyed on the output text rather than the job name. The job_name=SCRIPT2 part of
    // the pattern then ties the block to this job.
    Matcher script = Pattern.compile("job_name=SCRIPT2\n(?s).*output_text=from (/tmp/job_\\w+_script)\n")
                     .matcher(agent.db.await("output_text=from /tmp/job_", 30000));
    assertTrue(script.find());
    assertFalse(Files.exists(Path.of(script.group(1))), "the script file is left after the run");
  }

  @Test
  void sqlScriptRunsThroughTheSqlTool() throws Exception {
    agent.job("SQL_SCRIPT", "SQL1", "Command=select 6 * 7 as answer;\nexit;", "Connect-Username=postgres",
              "Connect-Password=postgres", "Database-Id=" + AgentServer.PG);
    String result = agent.result("SQL1");
    // Stored output has its newlines escaped. The Java text \\n is therefore a literal backslash
    // followed by n.
    assertTrue(result.contains("error_number=0\n") && result.contains("answer \\n--------\\n     42"), result);
    // SQL2 gives a role but no Connect-Username, and the tool must not be handed the word null as
    // a user.
    agent.job("SQL_SCRIPT", "SQL2", "Command=select 1;", "Database-Role=sysdba", "Database-Id=" + AgentServer.PG);
    result = agent.result("SQL2");
    assertFalse(result.contains("user \"null\""), result);
  }

  @Test
  void backupScriptRunsThroughTheBackupTool() throws Exception {
    agent.job("BACKUP_SCRIPT", "BACKUP1", "Command=backup database;\nbackup archivelog all;");
    String result = agent.result("BACKUP1");
    assertTrue(result.contains("error_number=0\n")
               && result.contains("executing command: backup database\\nexecuting command: backup archivelog all"), result);
  }

  @Test
  void storedProcedureCallsTheProcedureWithItsArguments() throws Exception {
    // nanoTime makes the first argument unique, so the row found in calls belongs to this run even
    // if the table already holds rows from earlier runs.
    String run = "run " + System.nanoTime();
    // send builds a map in which a later header replaces an earlier one, so these Username and
    // Password values override the ones job adds first.
    agent.job("STORED_PROCEDURE", "PROC1", "Command=record_call", "Argument1=" + run, "Argument2=second",
              "Store-Output=1", "Username=postgres", "Password=postgres", "Database-Id=" + AgentServer.PG);
    String result = agent.result("PROC1");
    assertTrue(result.contains("error_number=0\n") && result.contains("output_text=recorded " + run + " second\n"), result);
    try (Connection c = AgentServer.pg();
         PreparedStatement q = c.prepareStatement("select b from calls where a = ?")) {
      q.setString(1, run);
      ResultSet rs = q.executeQuery();
      assertTrue(rs.next());
      assertEquals("second", rs.getString(1));
    }
  }

  @Test
  void stopEndsARunningJob() throws Exception {
    agent.job("RUN", "LONG1", "Command=/bin/sleep", "Argument1=60");
    // The pause lets the sleep job start before STOP is sent; otherwise the stop could find no
    // running job.
    Thread.sleep(1000);
    String stop = "Job-Owner=TESTER", user = "Username=" + AgentServer.USER;
    assertTrue(agent.send("Action=STOP", stop, "Job-Name=LONG1", user).startsWith("HTTP/1.0 200"));
    String result = agent.result("LONG1");
    // A stopped job is still reported to the database, with its own error number.
    assertTrue(result.contains("error_number=-1013\n"), result);
    assertTrue(agent.send("Action=STOP", stop, "Job-Name=NOT_RUNNING", user).startsWith("HTTP/1.0 503 JOB_NOT_RUNNING"));
  }

  @Test
  void putGetAndDelFileWorkOnTheAgentHost() throws Exception {
    String user = "Username=" + AgentServer.USER;
    // ?/put.txt lands under the agent home, and permission 600 becomes rw-------.
    assertTrue(agent.send(true, "sent by the database".getBytes(StandardCharsets.UTF_8), "Action=PUT_FILE",
               "File-Name=?/put.txt", "File-Permissions=600", user, "Password=x").startsWith("HTTP/1.0 200 FILE_RECEIVED"));
    Path file = agent.home.resolve("put.txt");
    assertEquals("sent by the database", Files.readString(file));
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    String got = agent.send("Action=GET_FILE", "File-Name=" + file, user, "Password=x");
    // The reply is status and headers, a blank line, then the raw file contents, hence the check
    // on how it ends.
    assertTrue(got.startsWith("HTTP/1.0 200 SENDING_FILE") && got.endsWith("\n\nsent by the database"), got);
    agent.send("Action=DEL_FILE", "File-Name=" + file, user, "Password=x");
    assertFalse(Files.exists(file));
    assertTrue(agent.send("Action=GET_FILE", "File-Name=" + file, user, "Password=x")
               .contains("AGENT-ERROR: " + file + " (No such file or directory)"));
  }

  @Test
  void binaryOutputKeepsItsStartAsCharacterOutputDoes() throws Exception {
    // StreamRedirector copies the whole stream and fills the char array with its first characters.
    // A 9-char array keeps "file cont" while all 13 bytes pass through to the copy.
    char[] start = new char[9];
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    new StreamRedirector(new BufferedInputStream(new ByteArrayInputStream("file contents".getBytes())),
                         new BufferedOutputStream(copy), start).run();
    assertEquals("file contents", copy.toString());
    assertEquals("file cont", new String(start));
  }

  @Test
  void getFileReturnsTheLogOfAJob() throws Exception {
    // Job-Id 4242 with Store-Output=1 makes the result name a log ID of the form job_4242_ plus
    // digits. seq writes 1 through 200, and GET_FILE on that ID plus _stdout returns those lines.
    agent.job("RUN", "LOGGED1", "Command=/usr/bin/seq", "Argument1=200", "Job-Id=4242", "Store-Output=1");
    String result = agent.result("LOGGED1");
    Matcher logId = Pattern.compile("EXTERNAL_LOG_ID=\"(job_4242_\\d+)\"").matcher(result);
    assertTrue(logId.find(), result);
    String log = agent.send("Action=GET_FILE", "File-Name=" + logId.group(1) + "_stdout", "Username=" + AgentServer.USER);
    assertTrue(log.contains("\n\n1\n2\n3\n") && log.endsWith("199\n200\n"), log);
  }

  @Test
  void infoReportsEachCommand() throws Exception {
    agent.job("RUN", "INFO1", "Command=/bin/sleep", "Argument1=3");
    // Half a second lets INFO1 start, and sleep 3 keeps it running through the check. RUNNING_JOBS
    // must list exactly this one job, so no other job may be running at that moment.
    Thread.sleep(500);
    assertEquals("HTTP/1.0 200 OK\nJob_1:\"TESTER\".\"INFO1\"\n\n\n", agent.send("Action=INFO", "Command=RUNNING_JOBS"));
    assertEquals("HTTP/1.0 200 OK\nPort:" + agent.port + "\n\n\n", agent.send("Action=INFO", "Command=PORT"));
    assertTrue(agent.send("Action=INFO", "Command=UPTIME").matches("(?s)HTTP/1.0 200 OK\nRunning_time:\\d\\d:\\d\\d:\\d\\d\n.*"));
    String all = agent.send("Action=INFO", "Command=ALL");
    assertTrue(all.contains("Agent_version:21.3.0.0.0\n") && all.contains("Platform:Linux\n"), all);
    assertTrue(agent.send("Action=INFO", "Command=DISK").startsWith("HTTP/1.0 405 unsupported attribute: DISK"));
    assertTrue(agent.send("Action=VERSION").startsWith("HTTP/1.0 200 Agent version: 21.3.0.0.0"));
  }

  @Test
  void credentialValidationRunsATrivialJobOnce() throws Exception {
    // The first two requests check an OS account: the current user passes and an unknown user
    // fails. The next two check a database login. guest is refused at once by DENY_USERS.
    assertTrue(agent.job("VALIDATE_EXT_CREDENTIAL", "CRED1").contains("Credential_validation:SUCCEEDED"));
    assertTrue(agent.job("VALIDATE_EXT_CREDENTIAL", "CRED2", "Username=nosuchuser")
               .contains("Error_number:27370\nCredential_validation:FAILED"));
    String db = "Database-Id=" + AgentServer.PG;
    assertTrue(agent.job("VALIDATE_DB_CREDENTIAL", "CRED3", "Username=postgres", "Password=postgres", db)
               .contains("Credential_validation:SUCCEEDED"));
    assertTrue(agent.job("VALIDATE_DB_CREDENTIAL", "CRED4", "Username=postgres", "Password=wrong", db)
               .contains("Credential_validation:FAILED"));
    assertTrue(agent.job("VALIDATE_EXT_CREDENTIAL", "CRED5", "Username=guest")
               .startsWith("HTTP/1.0 403 username not allowed: guest"));
    Thread.sleep(2000);
    // The wait leaves room for a resubmit at SUBMIT_RETRY_INTERVAL=1 to show up in the log. split
    // with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences: one
    // occurrence gives two pieces, and the count must be 1.
    assertEquals(1, agent.log().split("Name: TESTER.CRED1 ", -1).length - 1, "the validation job ran more than once");
  }

  @Test
  void unsignedAndWronglySignedRequestsAreRefused() throws Exception {
    assertTrue(agent.send(false, null, "Action=INFO", "Command=ALL").startsWith("HTTP/1.0 403 Unauthorized databases not allowed"));
    assertTrue(agent.send("Action=INFO", "Command=ALL", "Nonce=abc", "Date=today", "Mac=bm90IGEgbWFj")
               .startsWith("HTTP/1.0 403 Invalid signature"));
    // A Source-DB naming a database that never registered is refused even though the request is
    // signed.
    assertTrue(agent.send("Action=INFO", "Command=ALL", "Source-DB=OTHERDB").startsWith("HTTP/1.0 403 Database not registered"));
  }

  @Test
  void aSignedRequestIsTakenOnceAndWhileItsDateIsRecent() throws Exception {
    // The nonce is unique per run. Reusing it, or sending a fresh nonce with a date one hour
    // (3600000 ms) old, both get the same refusal.
    String nonce = "n" + System.nanoTime(), date = new Date().toString();
    assertTrue(signed(nonce, date, "Action=VERSION").startsWith("HTTP/1.0 200 Agent version"));
    assertTrue(signed(nonce, date, "Action=VERSION").startsWith("HTTP/1.0 403 Request already received or out of date"));
    assertTrue(signed(nonce + "b", new Date(System.currentTimeMillis() - 3600000).toString(), "Action=VERSION")
               .startsWith("HTTP/1.0 403 Request already received or out of date"));
  }

  /** Sends a request signed as the database signs it, with the given nonce and date */
  private static String signed(String nonce, String date, String... headers) throws Exception {
    // HMAC-SHA1 under the base64 key the database keeps in db/key, over TESTDB, the nonce and the
    // date joined in that order. The result is sent as the Mac header.
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(Base64.getDecoder().decode(Files.readString(dir.resolve("db/key")).trim()), "HmacSHA1"));
    String sig = Base64.getEncoder().encodeToString(mac.doFinal(("TESTDB" + nonce + date).getBytes(StandardCharsets.UTF_8)));
    List<String> all = new ArrayList<>(List.of(headers));
    all.addAll(List.of("Nonce=" + nonce, "Date=" + date, "Mac=" + sig));
    return agent.send(all.toArray(new String[0]));
  }
}

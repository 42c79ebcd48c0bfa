/*
 * Builds an agent home with jssu, and a sibling oh folder with sqlplus and rman, all copied from
 * stubs/bin. It writes a schagent.conf of defaults followed by the caller's lines. It then starts
 * a SchedulingDatabase, registers the agent with it through -registerdatabase, and starts the
 * agent, reading its port from the output. Tests send header maps through the database object and
 * read back the job results it collects. close aborts the agent and then stops the database.
 * setUpPostgres and pg serve jobs that reach the PostgreSQL server named by the schagent.pg
 * property.
 */
package oracle.scheduler.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scheduling.SchedulingDatabase;

/**
 * An agent server started with -start on a home made in a folder, with the login wrapper, sqlplus
 * and rman stand-ins, registered with a database stand-in run in this JVM.
 */
final class AgentServer implements AutoCloseable {

  /** The PostgreSQL database of the stored procedure and SQL script jobs (host:port/name) */
  static final String PG = System.getProperty("schagent.pg", "localhost:5432/schagent");
  /**
   * The account running the tests, sent as Username in job and file requests.
   */
  static final String USER = System.getProperty("user.name");

  final Path home;
  final Path data;
  final SchedulingDatabase db;
  final int dbPort;
  /**
   * True only when a conf line is exactly NO_SSL=TRUE; it is passed to db.send as its plain flag.
   */
  final boolean plain;
  /**
   * Zero until start parses the port from the -start output.
   */
  int port;

  AgentServer(Path dir, String version, String... confLines) throws Exception {
    home = Files.createDirectories(dir.resolve("home"));
    Path oracleHome = dir.resolve("oh");
    copy("jssu", home.resolve("bin"));
    copy("sqlplus", oracleHome.resolve("bin"));
    copy("rman", oracleHome.resolve("bin"));
    // Caller lines come after these defaults. When the file is read as properties, a caller's line
    // therefore overrides a default with the same key, such as ORACLE_HOME.
    List<String> conf = new ArrayList<>(List.of("PORT=%s_port%", "DENY_USERS=guest", "ORACLE_HOME=" + oracleHome,
                                                "LOGGING_LEVEL=ALL,ERROR_STACKS", "SUBMIT_RETRY_INTERVAL=1"));
    conf.addAll(List.of(confLines));
    AgentProcess.home(home, conf.toArray(new String[0]));
    // 21 is the length of "EXECUTION_AGENT_DATA=". The first such line wins, and without one the
    // data folder is home/data, where log reads agent.log.
    data = conf.stream().filter(l -> l.startsWith("EXECUTION_AGENT_DATA=")).map(l -> Path.of(l.substring(21)))
           .findFirst().orElse(home.resolve("data"));
    plain = conf.contains("NO_SSL=TRUE");
    db = new SchedulingDatabase(dir.resolve("db").toFile(), "secret", version, "TESTDB");
    dbPort = db.start(0);
    // Registration runs before start and answers the password prompt with the database's secret.
    // On failure, both output streams are shown.
    AgentProcess r = AgentProcess.run(home, "secret\n", "-registerdatabase", "localhost", Integer.toString(dbPort));
    assertTrue(r.out.contains("Agent Registration Successful"), r.out + r.err);
    start();
  }

  private static void copy(String standIn, Path bin) throws Exception {
    Files.createDirectories(bin);
    // Files.copy fails if the target already exists, so each AgentServer needs a fresh folder.
    Files.copy(Path.of("stubs", "bin", standIn), bin.resolve(standIn));
    bin.resolve(standIn).toFile().setExecutable(true);
  }

  void start() throws Exception {
    AgentProcess r = AgentProcess.run(home, "", "-start");
    Matcher m = Pattern.compile("Scheduler agent started using port (\\d+)").matcher(r.out);
    assertTrue(m.find(), r.out + r.err);
    port = Integer.parseInt(m.group(1));
  }

  String agent(String... args) throws Exception {
    return AgentProcess.run(home, "", args).out;
  }

  /** Sends a signed request of Name=value headers; returns the agent's answer. */
  String send(String... headers) throws Exception {
    return send(true, null, headers);
  }

  String send(boolean signed, byte[] body, String... headers) throws Exception {
    Map<String, String> map = new LinkedHashMap<>();
    for (String h : headers) {
      map.put(h.substring(0, h.indexOf('=')), h.substring(h.indexOf('=') + 1));
    }
    return db.send("localhost", port, plain, signed, map, body);
  }

  /** Sends a job request of the given action and name, run by this user. */
  String job(String action, String name, String... headers) throws Exception {
    List<String> all = new ArrayList<>(List.of("Action=" + action, "Job-Owner=TESTER", "Job-Name=" + name,
                                               "Username=" + USER, "Password=x", "Request-Id=1"));
    all.addAll(List.of(headers));
    return send(all.toArray(new String[0]));
  }

  /** The results the database stand-in received for the job */
  String result(String jobName) throws Exception {
    // Waits up to 30000 ms for a result block containing job_name=NAME plus a newline. The newline
    // keeps a wait for RUN1 from matching a block for RUN10.
    String block = db.await("job_name=" + jobName + "\n", 30000);
    assertNotNull(block, "no results for " + jobName);
    return block;
  }

  String log() throws Exception {
    return Files.readString(data.resolve("agent.log"), StandardCharsets.UTF_8);
  }

  @Override
  public void close() throws Exception {
    // The agent is aborted first, so no agent process outlives the database it was registered
    // with.
    agent("-abort");
    db.stop();
  }

  /** Makes the PostgreSQL database with a table and a procedure that records its arguments. */
  static void setUpPostgres() throws Exception {
    // For localhost:5432/schagent, server is localhost:5432 and name is schagent. The database is
    // created only when pg_database lacks it, because PostgreSQL's create database has no
    // if-not-exists form.
    String server = PG.substring(0, PG.indexOf('/'));
    String name = PG.substring(PG.indexOf('/') + 1);
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + server + "/postgres", "postgres", "postgres");
         PreparedStatement q = c.prepareStatement("select 1 from pg_database where datname = ?")) {
      q.setString(1, name);
      if (!q.executeQuery().next()) {
        c.createStatement().execute("create database " + name);
      }
    }
    try (Connection c = pg(); Statement s = c.createStatement()) {
      s.execute("create table if not exists calls(a text, b text)");
      // The notice "recorded a b" is what the stored-procedure test expects as the job's output
      // text.
      s.execute("create or replace procedure record_call(a text, b text) language plpgsql as "
                + "$$ begin insert into calls values (a, b); raise notice 'recorded % %', a, b; end $$");
    }
  }

  static Connection pg() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://" + PG, "postgres", "postgres");
  }
}

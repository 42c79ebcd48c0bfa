/*
 * Loads schagent.conf into the system properties, turns those properties into the agent's settings
 * in ExecutionAgent, restarts jobs left pending by an earlier run, and writes the agent log.
 * initConfFileProps has to run before initialize, because initialize reads the loaded properties
 * and writes a chosen port back into confFile. initialize sets the data folder, and log falls back
 * to standard error until it does. recoverPendingJobs reads pendingjobs.dat through the file that
 * initialize names. Job threads share jobQueue and the counters in ExecutionAgent.
 */
package oracle.scheduler.agent;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start-up, logging and helper routines of the agent.
 */
final class Utilities {

  /** Set to write no log at all (for -start and -stop) */
  static boolean skipLogging = false;
  /** The logging level bit mask: 1 overview, 2 warnings, 0x7f all, 0x80 error stacks, 0x100 milliseconds */
  static int loggingLevel = AgentProperty.getDefaultLoggingLevel();
  /** The configuration file in use */
  static File confFile = null;

  /** Sends a signal to every descendant of a process: killchild pid SIGTERM|SIGKILL|-TERM|-KILL */
  private static final String KILLCHILD_TEXT =
  "#!/bin/sh\n" +
  "# kills the processes that descend from process $1 with signal $2\n" +
  "sig=${2#-}\n" +
  "sig=${sig#SIG}\n" +
  "children() {\n" +
  "  for f in /proc/[0-9]*/stat; do\n" +
  "    p=${f#/proc/}\n" +
  "    p=${p%/stat}\n" +
  "    pp=`sed -e 's/^.*) [A-Za-z] \\([0-9]*\\) .*$/\\1/' $f 2>/dev/null`\n" +
  "    [ \"$pp\" = \"$1\" ] && echo $p\n" +
  "  done\n" +
  "}\n" +
  "tree() {\n" +
  "  for c in `children $1`; do\n" +
  "    echo $c\n" +
  "    tree $c\n" +
  "  done\n" +
  "}\n" +
  "pids=`tree $1`\n" +
  "[ -z \"$pids\" ] && exit 0\n" +
  "kill -s $sig $pids\n";

  /**
   * Loads schagent.conf, looked for in EXECUTION_AGENT_DATA and then in the
   * agent home, into the system properties. A property given on the command
   * line keeps its value. Where neither folder is named there is nothing to
   * load.
   */
  static void initConfFileProps() throws IOException {
    // The flag is set only after a successful load, so repeat calls do nothing while a call that
    // failed can be tried again.
    if (ExecutionAgent.areConfFilePropsLoaded) {
      return;
    }
    // An EXECUTION_AGENT_HOME that is null or empty gives way to AGENT_IN_ORACLE_HOME.
    String home = AgentProperty.EXECUTION_AGENT_HOME.get();
    if (!AgentProperty.isANonNullOrEmptyString(home)) {
      home = AgentProperty.AGENT_IN_ORACLE_HOME.get();
    }
    // The data folder is tried first, so its schagent.conf wins over the one in home; a null
    // folder is skipped.
    for (String dir : new String[] { AgentProperty.EXECUTION_AGENT_DATA.get(), home }) {
      if (dir != null && new File(dir, "schagent.conf").isFile()) {
        confFile = new File(dir, "schagent.conf");
        break;
      }
    }
    if (confFile == null && AgentProperty.EXECUTION_AGENT_DATA.get() == null && home == null) {
      // no agent folder named (a job's own agent run): nothing to load
      return;
    } else if (confFile == null) {
      throw new FileNotFoundException("schagent.conf not found in EXECUTION_AGENT_DATA ("
        + AgentProperty.EXECUTION_AGENT_DATA.get() + ") or EXECUTION_AGENT_HOME (" + home + ")");
    }
    Properties props = new Properties();
    // A Reader is used so the file is read as UTF-8; Properties.load on a byte stream would assume
    // ISO-8859-1.
    try (InputStreamReader in = new InputStreamReader(new FileInputStream(confFile), StandardCharsets.UTF_8)) {
      props.load(in);
    }
    for (String name : props.stringPropertyNames()) {
      // A property that is already set, such as one given with -D, keeps its value. Values are
      // trimmed because Properties keeps trailing blanks.
      if (System.getProperty(name) == null) {
        System.setProperty(name, props.getProperty(name).trim());
      }
    }
    ExecutionAgent.areConfFilePropsLoaded = true;
  }

  /** Returns the property's value if it is valid, else its default. */
  private static Object value(AgentProperty property) {
    // A null value returns the default without a warning. A value that is set but invalid is
    // logged at level 2 and then replaced by the default.
    if (property.get() != null && property.isValid()) {
      return property.assign(property.get());
    }
    if (property.get() != null) {
      log("Ignoring invalid " + property + "=" + property.get(), 2);
    }
    return property.getDefault();
  }

  /**
   * The property's value and default must both be Booleans, since the result is unboxed.
   */
  private static boolean flag(AgentProperty property) {
    return (Boolean) value(property);
  }

  /**
   * The set is cleared first, so it is left empty when the property is invalid. Each entry is
   * trimmed and lower-cased, and blank entries are dropped: " Scott, ,ADMIN" gives {scott, admin}.
   */
  private static void addUsers(Set<String> users, AgentProperty property) {
    users.clear();
    if (property.isValid()) {
      for (String user : property.get().split(",")) {
        if (!user.trim().isEmpty()) {
          users.add(user.trim().toLowerCase());
        }
      }
    }
  }

  /**
   * Sets up the agent from its properties: folders, files, port, host name,
   * limits and flags; loads the registered databases; creates the wallet, its
   * password file and the killchild script when they are missing; and
   * registers the loopback entry that -status and -stop use.
   */
  static void initialize() throws Exception {
    String home = AgentProperty.EXECUTION_AGENT_HOME.isValid() ? AgentProperty.EXECUTION_AGENT_HOME.get()
                                                                : AgentProperty.AGENT_IN_ORACLE_HOME.getValid();
    ExecutionAgent.agentHome = home;
    // Without a valid EXECUTION_AGENT_DATA, the data folder is home/data.
    ExecutionAgent.dataDirectory = AgentProperty.EXECUTION_AGENT_DATA.isValid()
                                   ? AgentProperty.EXECUTION_AGENT_DATA.get() : home + File.separator + "data";
    String data = ExecutionAgent.dataDirectory;
    // mkdirs also creates the data folder itself; folders that already exist are left as they are.
    for (String dir : new String[] { "log", "wallet", "tmp" }) {
      new File(data, dir).mkdirs();
    }
    // The logging level is set before the other value() calls, so their warnings about invalid
    // values are filtered by the configured level.
    loggingLevel = (Integer) value(AgentProperty.LOGGING_LEVEL);

    if (AgentProperty.PORT.isValid()) {
      ExecutionAgent.serverPort = Integer.parseInt(AgentProperty.PORT.get());
    } else {
      // keep the port chosen now for later runs
      ExecutionAgent.serverPort = (Integer) AgentProperty.PORT.getDefault();
      AgentProperty.PORT.set(Integer.toString(ExecutionAgent.serverPort));
      // This writes into the confFile found by initConfFileProps, so that method must have run
      // first.
      AgentProperty.PORT.replaceInPropertiesFile(confFile, Integer.toString(ExecutionAgent.serverPort));
    }
    ExecutionAgent.hostName = (String) value(AgentProperty.HOST_NAME);
    ExecutionAgent.agentName = (String) value(AgentProperty.AGENT_NAME);
    Integer number;
    // When value returns null, the ExecutionAgent field keeps the value it already has.
    if ((number = (Integer) value(AgentProperty.MAX_RUNNING_JOBS)) != null) {
      ExecutionAgent.maxRunningJobs = number;
    }
    if ((number = (Integer) value(AgentProperty.MAX_CONNECTIONS)) != null) {
      ExecutionAgent.maxConnections = number;
    }
    if ((number = (Integer) value(AgentProperty.MAX_SPARE_THREADS)) != null) {
      ExecutionAgent.maxSpareThreads = number;
    }
    if ((number = (Integer) value(AgentProperty.NETWORK_TIMEOUT)) != null) {
      ExecutionAgent.networkTimeout = number;
    }
    // Multiplying by 1000L gives long arithmetic, so 30 becomes 30000 ms with no int overflow.
    if ((number = (Integer) value(AgentProperty.SUBMIT_RETRY_INTERVAL)) != null) {
      // in seconds
      ExecutionAgent.submitRetryInterval = number * 1000L;
    }
    if ((number = (Integer) value(AgentProperty.JSSU_TRACE_LEVEL)) != null) {
      ExecutionAgent.jssuTraceLevel = number;
    }
    ExecutionAgent.disablePutFile = flag(AgentProperty.DISABLE_PUT_FILE);
    ExecutionAgent.disableDelFile = flag(AgentProperty.DISABLE_DEL_FILE);
    ExecutionAgent.disableGetFile = flag(AgentProperty.DISABLE_GET_FILE);
    ExecutionAgent.disableJobExecution = flag(AgentProperty.DISABLE_JOB_EXECUTION);
    ExecutionAgent.disableStoredProcedure = flag(AgentProperty.DISABLE_STORED_PROCEDURE);
    ExecutionAgent.noSSL = flag(AgentProperty.NO_SSL);
    ExecutionAgent.secureDatabasesOnly = flag(AgentProperty.SECURE_DATABASES_ONLY);
    ExecutionAgent.keepJobOutput = flag(AgentProperty.KEEP_JOB_OUTPUT);
    ExecutionAgent.nullpwd = flag(AgentProperty.NULLPWD);
    addUsers(ExecutionAgent.allowUsers, AgentProperty.ALLOW_USERS);
    addUsers(ExecutionAgent.denyUsers, AgentProperty.DENY_USERS);
    // Without a valid property, the TNS_ADMIN environment variable is used, which may be null.
    ExecutionAgent.tnsAdmin = AgentProperty.TNS_ADMIN.isValid() ? AgentProperty.TNS_ADMIN.get() : System.getenv("TNS_ADMIN");

    ExecutionAgent.loginWrapper = AgentProperty.EXECUTION_AGENT_LOGIN.isValid() ? AgentProperty.EXECUTION_AGENT_LOGIN.get()
                                  : home + File.separator + "bin" + File.separator + "jssu";
    ExecutionAgent.JREBinPath = (AgentProperty.EXECUTION_AGENT_JRE.isValid() ? AgentProperty.EXECUTION_AGENT_JRE.get()
                                 : System.getProperty("java.home")) + File.separator + "bin";
    ExecutionAgent.agentJarFile = AgentProperty.EXECUTION_AGENT_JAR.isValid() ? AgentProperty.EXECUTION_AGENT_JAR.get()
                                  : System.getProperty("java.class.path");

    String log = data + File.separator + "log" + File.separator;
    String wallet = data + File.separator + "wallet" + File.separator;
    ExecutionAgent.jobIdFile = new File(log + "job_ids");
    ExecutionAgent.jobLogFile = new File(log + "job_log");
    // createNewFile creates the job log only when it is absent, so an existing log keeps its
    // contents.
    ExecutionAgent.jobLogFile.createNewFile();
    ExecutionAgent.pendingJobs = new File(data, "pendingjobs.dat");
    ExecutionAgent.pendingResults = new File(data, "pendingresults.dat");
    ExecutionAgent.pendingFWResults = new File(data, "pendingfwresults.dat");
    ExecutionAgent.fileWatchSources = new File(data, "filewatchsrc.dat");
    ExecutionAgent.databaseFile = new File(wallet + "authdbs.dat");
    ExecutionAgent.databaseLockFile = new File(wallet + "authdbs.lck");

    // The password is made only once: 18 random bytes, which Base64 turns into 24 characters with
    // no padding. The first setReadable call removes read access for everyone; the second gives it
    // back to the owner alone.
    File pwdFile = new File(wallet + ExecutionAgent.keyStorePwdFileName);
    if (!pwdFile.exists()) {
      byte[] pwd = new byte[18];
      new SecureRandom().nextBytes(pwd);
      ZipCreator.createFile(pwdFile, encodeBytes(pwd));
      pwdFile.setReadable(false, false);
      pwdFile.setReadable(true, true);
    }
    // trim drops any line end around the stored password.
    ExecutionAgent.keyStorePassword = new String(Files.readAllBytes(pwdFile.toPath()), StandardCharsets.UTF_8).trim().toCharArray();
    // The suffix is appended straight to the data folder path, so the suffix has to supply any
    // separator.
    File keyStore = new File(data + ExecutionAgent.keyStoreSuffix);
    if (!keyStore.exists()) {
      createKeyStore(keyStore);
    }
    // The killchild script is written once and made executable for all users.
    File killChild = new File(data + File.separator + "tmp" + File.separator + "killchild");
    if (!killChild.exists()) {
      ZipCreator.createFile(killChild, KILLCHILD_TEXT);
      killChild.setExecutable(true, false);
    }

    // With reload false, the list is read from disk only when it is empty.
    DatabaseListManager.loadDBList(ExecutionAgent.databaseList, false);
    if (ExecutionAgent.databaseList.get("$agent_loopback") == null) {
      // The loopback entry uses the serverPort chosen above, so it has to be registered after the
      // port is settled.
      ExecutionAgent.registerDatabase("$agent_loopback", Integer.toString(ExecutionAgent.serverPort));
    }
  }

  /** Creates the agent's key pair and self-signed certificate with the JDK's keytool. */
  private static void createKeyStore(File keyStore) throws IOException, InterruptedException {
    // keytool comes from the running JVM's java.home, not from EXECUTION_AGENT_JRE. The
    // certificate's CN uses hostName, which initialize sets before this call.
    String pwd = new String(ExecutionAgent.keyStorePassword);
    log("Creating agent key store " + keyStore, 1);
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
      "-genkeypair", "-alias", "ExecutionAgentCert", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
      "-dname", "CN=" + ExecutionAgent.hostName, "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
      "-storepass", pwd, "-keypass", pwd).redirectErrorStream(true).start();
    // All of keytool's output, with standard error merged into it, is read before waitFor, so
    // keytool cannot block on a full pipe; the output then becomes the error message.
    String output = new String(keytool.getInputStream().readAllBytes());
    if (keytool.waitFor() != 0) {
      throw new IOException("Could not create the agent key store: " + output);
    }
    // The key store is left readable by its owner only.
    keyStore.setReadable(false, false);
    keyStore.setReadable(true, true);
  }

  /**
   * Runs again the jobs that were received but whose results were never sent,
   * as pendingjobs.dat tells, at most MAX_RUNNING_JOBS at a time.
   */
  static void recoverPendingJobs() {
    Hashtable<String, JobRequest> pending = new Hashtable<String, JobRequest>();
    // File.length is 0 for a missing file as well, so a fresh data folder recovers nothing.
    if (ExecutionAgent.pendingJobs.length() == 0) {
      return;
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ExecutionAgent.pendingJobs))) {
      while (true) {
        JobRequest request = (JobRequest) in.readObject();
        // The key is rebuilt as sourceDB:"owner"."name"."subname", for example
        // DB1:"SCOTT"."J1"."". Records are read in file order, so the last record for a key wins:
        // RECEIVED adds the job and any other state removes it.
        request.jobKey = request.sourceDB + ":\"" + request.jobOwner + "\".\"" + request.jobName + "\".\""
                         + request.jobSubname + "\"";
        if (request.state.equals("RECEIVED")) {
          pending.put(request.jobKey, request);
        } else {
          pending.remove(request.jobKey);
        }
      }
    } catch (EOFException e) {
    } catch (Exception e) {
      // Any other failure stops the reading, but the jobs read before it are still recovered.
      log("Error: corrupt pendingjobs.dat file. " + e + "\nSome jobs may not be run", 0);
    }
    synchronized (ExecutionAgent.jobQueue) {
      for (JobRequest request : pending.values()) {
        log("Recovering pending job " + request.jobKey, 1);
        ExecutionAgent.jobQueue.addElement(request);
      }
    }
    // One thread is started per pending job, up to maxRunningJobs: 5 pending jobs with a limit of
    // 2 start 2 threads, which share the queue between them.
    for (int i = 0; i < Math.min(pending.size(), ExecutionAgent.maxRunningJobs); i++) {
      new Thread(Utilities::runQueuedJobs, "recovered jobs #" + i).start();
    }
  }

  /**
   * A single Worker is reused for every job. Each job is taken from the head of the queue under
   * the lock but run outside it, so the other threads can take jobs meanwhile. numRunningJobs
   * counts the thread for as long as it lives.
   */
  private static void runQueuedJobs() {
    Worker worker = new Worker();
    ExecutionAgent.numRunningJobs.incrementAndGet();
    while (true) {
      synchronized (ExecutionAgent.jobQueue) {
        if (ExecutionAgent.jobQueue.isEmpty()) {
          break;
        }
        worker.myJobRequest = ExecutionAgent.jobQueue.remove(0);
      }
      ExecutionAgent.totalRunJobs.incrementAndGet();
      worker.runRequest(null, null);
    }
    ExecutionAgent.numRunningJobs.decrementAndGet();
  }

  /** The agent's log file, data/agent.log, or null before the data folder is known */
  static String getLogFileName() {
    return ExecutionAgent.dataDirectory == null ? null : ExecutionAgent.dataDirectory + File.separator + "agent.log";
  }

  /**
   * Writes the message to the agent's log if the logging level has one of the
   * bits of level set; level 0 is always written. Before the data folder is
   * known the message goes to standard error.
   */
  static void log(String message, int level) {
    // With loggingLevel 3, a level 2 message is written and a level 4 message is dropped. Level 0
    // is always written, unless skipLogging is set.
    if (skipLogging || (level != 0 && (level & loggingLevel) == 0)) {
      return;
    }
    // Bit 0x100 adds milliseconds to the time stamp.
    String time = new SimpleDateFormat((loggingLevel & 0x100) != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss")
                  .format(new Date());
    String line = time + " " + message;
    String fileName = getLogFileName();
    // The class lock keeps lines from separate threads of this JVM apart. The file is opened in
    // append mode for each line. The return skips standard error, which is used only when there is
    // no file name or the write fails.
    synchronized (Utilities.class) {
      if (fileName != null) {
        try (FileWriter out = new FileWriter(fileName, true)) {
          out.write(line + System.lineSeparator());
          return;
        } catch (IOException e) {
        }
      }
      System.err.println(line);
    }
  }

  static void printStackTrace(Throwable t, int level) {
    if (skipLogging || (level != 0 && (level & loggingLevel) == 0)) {
      return;
    }
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    // The trace is logged at level 0 because the level was already checked above.
    log(trace.toString().trim(), 0);
  }

  static void logException(Exception e) {
    logException(e, "Error", 2);
  }

  static void logException(Exception e, String message) {
    logException(e, message, 2);
  }

  static void logException(Exception e, String message, int level) {
    log(message + ": " + e, level);
    // The stack trace is written only when bit 0x80 is set, whatever the message's level.
    printStackTrace(e, 0x80);
  }

  static String encodeBytes(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Returns the name, trimmed, if it is a qualified SQL name: identifiers,
   * plain or in the database's identifier quotes, joined by dots, with an
   * optional @ and database link. Else an SQLException is thrown.
   */
  static String qualifiedSQLName(Connection con, String name) throws SQLException {
    String quote = Pattern.quote(con.getMetaData().getIdentifierQuoteString().trim());
    String identifier = "(?:[A-Za-z][A-Za-z0-9_$#]*|" + quote + "[^\"\\x00]+?" + quote + ")";
    String qualified = identifier + "(?:\\s*\\.\\s*" + identifier + ")*";
    if (name == null || !name.trim().matches(qualified + "(?:@" + qualified + ")?")) {
      throw new SQLException("Invalid qualified SQL name: " + name);
    }
    return name.trim();
  }

  /** Replaces each line of the file that matches the regular expression. */
  static void replaceInFile(String regex, String replacement, File file) throws IOException {
    // The whole file is read as UTF-8. MULTILINE lets ^ and $ match at line ends. The quoted
    // replacement makes $ and \ literal, and every match is replaced before the file is written
    // back.
    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    Matcher matcher = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
    Files.write(file.toPath(), matcher.replaceAll(Matcher.quoteReplacement(replacement)).getBytes(StandardCharsets.UTF_8));
  }
}

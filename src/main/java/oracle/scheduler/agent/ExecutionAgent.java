package oracle.scheduler.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.rmi.AccessException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The main class for the Remote Execution Agent
 *
 */

class ExecutionAgent {


  /** The default minor number for agent */
  protected static final String agentMinorVersion = "0";
  /** 
   * The RDBMS version
   */
  protected static final String agentRDBMSVersion = "21.3.0.0.0";
  protected static final String agentVersion = new String(agentRDBMSVersion);
  /** The TCP port number to listen for incoming connections/requests */
  protected static int serverPort = 0;
  protected static int networkTimeout = 60000;//one minute
  /** All the spare worker threads */
  protected static Vector<Worker> spareThreads;
  /** The queue of job requests */
  protected static Vector<JobRequest> jobQueue = new Vector<JobRequest>(5);
  /** The number of initial threads to create */
  protected static int maxSpareThreads = 3;
  /** The most concurrent connections handled; further ones are refused. */
  protected static int maxConnections = 10;
  /** The maximum number of jobs we will accept. */
  protected static int maxRunningJobs = 10;

  /** The home directory for agent related files */
  protected static String agentHome;
  /** A string supplied in the configuration file by the user describing the agent */
  protected static String agentName = null;
  /** Whether only secure databases may be registered */
  protected static boolean secureDatabasesOnly = false;
  /** Whether or not to keep copies of the job output */
  protected static boolean keepJobOutput = false; 
  /** Agent data directory*/
  protected static String dataDirectory = null;
  /** Login wrapper */
  protected static String loginWrapper = null;



  /** The files used for storing job specific information across shut-downs */
  protected static File jobIdFile = null;
  protected static File jobLogFile = null;
  /** The file used for storing information about pending (i.e. unstarted) jobs */
  protected static File pendingJobs = null;
  protected static int numPendingJobs = 0;
  /** The file used for storing information regarding databases that we have
   * registered with */
  protected static File databaseFile = null;
  protected static File databaseLockFile = null;
  /** The file used for storing results we were unable to submit to the database */
  protected static File pendingResults = null;
  protected static File pendingFWResults = null;
  /** The file used for storing information regarding file watch sources */
  protected static File fileWatchSources = null;
  /** The timer used for scheduling attempts to resubmit results */
  protected static Timer pendingResultsTimer = null;  
  protected static Timer pendingFWResultsTimer = null;
  /** The smallest interval between running file watchers sources during normal operation.*/
  protected static final long fileWatchRunInterval = 2*60*1000;
  /** The interval between retrying submitting job statuses to the database in case of failure */
  protected static long submitRetryInterval = 60*60*1000; // 1 hour
  /** The longest retry period for job/file watch results in milliseconds (4 days). */
  protected static final int maxResultRetryDelay = 4*24*3600*1000;

  /** The canonical host name for this machine */
  protected static String hostName = null;


  /** ALLOW/DENY FLAGS **/
  /** Flag to disable the put_file action */
  protected static boolean disablePutFile = false;
  /** Flag to disable the del_file action */
  protected static boolean disableDelFile = false;
  /** Flag to disable the get_file action */
  protected static boolean disableGetFile = false;
  /** Flag to disable job execution */
  protected static boolean disableJobExecution = false;
  /** Flag to disable the use of the stored_procedure calling mechanism */
  protected static boolean disableStoredProcedure = false;

  /** The agent key store location */
  protected static final String keyStoreSuffix = File.separator + "wallet" + File.separator + "agent.key";
  // the old keystore location
  protected static final String oldKeyStoreSuffix = (File.separator + "agent.key").toString();
  /** The agent key store password*/
  protected static char []keyStorePassword = null;
  protected static final String keyStorePwdFileName = "keystore.bin";

  /** Whether to turn off SSL and use clear text (for debugging only) */
  public static boolean noSSL = false;
  /** Whether we accept further job requests. */
  public static boolean acceptingRequests = true;
  /** The number of jobs we have started this session */
  protected static final AtomicInteger totalRunJobs = new AtomicInteger(0);
  /** The default size of the incoming request string */
  protected static final int REQUEST_BUFFER_SIZE = 4096;
  /** The longest line allowed */
  protected static final int MAX_LINE_LENGTH = 2048;
  /** The maximum number of request lines before we give up. */
  protected static final int MAX_REQUEST_LINES = 300;
  /** The number of existing connections */
  protected static final AtomicInteger numConnections = new AtomicInteger(0);
  /** The number of actively running jobs */
  protected static final AtomicInteger numRunningJobs = new AtomicInteger(0);
  /** The java path to use when starting jobs*/
  protected static String JREBinPath = null;
  protected static String agentJarFile = null;
  /** The TNS_ADMIN directory from env. variable or property*/
  protected static String tnsAdmin = null;
  /** JSSU internal tracing level **/
  protected static int jssuTraceLevel = 0;

  /** The storage for the vector of file watch information */
  protected static Vector<FileWatcherRun> fileWatchThreads = new Vector<FileWatcherRun>();
  protected static Vector<fileWatchInfo> fwInfo = new Vector<fileWatchInfo>();
  protected static Vector<fileWatchRepos> fwRepos = new Vector<fileWatchRepos>();
  protected static Vector<fileWatchSrcInfo> fwSrc = new Vector<fileWatchSrcInfo>();
  protected static boolean checkedFWSources = false;
  protected static boolean sentResendReqs = false;
  protected static Timer resendFWReqsTimer = null;

  /** A place to store the Process handles of running jobs */
  protected static Hashtable<String, Process> jobProcesses = new Hashtable<String, Process>();
  /** A place to store the child pid file names of running jobs */
  protected static Hashtable<String, String> jobPidFiles = new Hashtable<String, String>();
  /** A place to mark the running jobs that are stored procedures */
  protected static Hashtable<String, String> storedProcedureJobs = new Hashtable<String, String>();
  /** A place to temporarily store information about jobs before they are started */
  protected static Hashtable<String, JobRequest> jobRequestsRunning = new Hashtable<String, JobRequest>();
  /** Information about jobs we have been told to start */
  protected static Hashtable<String, Long> jobRequestsReceived = new Hashtable<String, Long>();
 
   /** Information about jobs we have been told to stop */
  protected static final Set<String> stoppedJobs = new HashSet<String>();

  /** Denied users */
  protected static final Set<String> denyUsers = new HashSet<String>();
  /** Allowed users */
  protected static final Set<String> allowUsers = new HashSet<String>();
  /** The registered databases, by database name */
  protected static Hashtable<String, DatabaseEntry> databaseList = new Hashtable<String, DatabaseEntry>();

  /** The time when the agent was started (for status reporting) */
  protected static Date startDate = new Date();

  protected static boolean areConfFilePropsLoaded = false;
  public static boolean nullpwd = false;

  /**
   * Main Routine.  Initializes the arrays that keep track of threads
   * and connections, and have worker thread variables, reads the housekeeping
   * information from the files, opens the server socket, and then starts
   * the accept loop.
   * 
   * @param args
   *          arguments passed from the command line.
   */

  public static void main(String[] args) {
    // Load the configuration file properties
    try {
        Utilities.initConfFileProps();
    } catch (IOException e) {
        throw new Error("initConfFileProps failed", e);
    }
    ServerSocket listeningSocket = null;
    // special case for when you run the agent to display the version number
    if (args.length > 0
     && (args[0].equals("version")
      || args[0].equals("-v")
      || args[0].equals("-version"))) {
      System.out.println("Oracle Scheduler Agent Version " + agentVersion);
      System.out.println();
      return;
    }
    //special case for when you run the command line to execute put_file <file>
    //<perms> [HTTP]
    if (((args.length == 3) || (args.length == 4)) && args[0].equals("put_file")) {
      boolean http = false;
      if (args.length == 4 && args[3].equals("HTTP")) {
        http = true;
      }
      try {
        putFile(args[1], http, args[2]);
      } catch (IOException e1) {
        throw new Error("put_file failed.", e1);
      } catch (IllegalArgumentException e1) {
        throw new Error("put_file failed.", e1);
      }
      return;
    }
    //special case for when you run the command line to execute del_file <file>
    //[HTTP]
    if (((args.length == 2) || (args.length == 3)) && args[0].equals("del_file")) {
      boolean http = false;
      if (args.length == 3 && args[2].equals("HTTP")) {
        http = true;
      }
      try {
        delFile(args[1], http);
      } catch (IOException e1) {
        throw new Error("del_file failed.", e1);
      }
      return;
    }
    //special case for when you run the command line to execute get_file <file>
    //[HTTP]
    if (((args.length == 2) || (args.length == 3)) && args[0].equals("get_file")) {
      boolean http = false;
      if (args.length == 3 && args[2].equals("HTTP")) {
        http = true;
      }
      try {
        getFile(args[1], http);
      } catch (IOException e1) {
        throw new Error("get_file failed.", e1);
      }
      return;
    }
    //special case for when you run the command line to execute stored_procedure
    if (args.length == 1 && args[0].equals("stored_procedure")) {
      try {
          storedProcedure();
      } catch (SQLException e) {
          throw new Error(e);
      }
      return;
    }
    //special case for when you run the command line to execute check_file <file>
    if (args.length == 2 && (args[0].equals("check_file"))) {
      try {
        checkFile(args[1]);
      } catch (IOException e1) {
        throw new Error("check_file failed.", e1);
      }
      return;
    }
    // Normalize the register/unregister option names
    if(args.length > 0
       && ((args[0].equals("register_database")
           ||(args[0].equals("-registerdatabase"))
           ||(args[0].equals("registerdatabase"))))) {

          if(args.length != 3) {
            System.out.println("Usage: -registerdatabase databaseHost databasePort");
            return;
          }
          else{
              args[0] = new String("register_database");
           }
    }
    else if(args.length > 0
            && ((args[0].equals("unregister_database"))
            ||(args[0].equals("-unregisterdatabase"))
            ||(args[0].equals("unregisterdatabase")))) {

          if(args.length != 3) {
            System.out.println("Usage: -unregisterdatabase databaseHost databasePort\n");
            return;
          }
          else{
              args[0] = new String("unregister_database");
          }
    }
    else if(args.length > 0
            && (args[0].equals("create_agent_zip")
                || args[0].equals("-createagentzip")
                || args[0].equals("createagentzip"))) {
    
        ZipCreator.createAgentZip(args);
        return;
        
    }else{
      // Suppress logging to the console
      // for "-start" and "-stop" option for non-Windows OS
      if (args.length > 0
        && (args[0].equals("-start")
        || args[0].equals("-stop"))
        && !System.getProperty("os.name").toLowerCase().contains("windows")) {
          Utilities.skipLogging = true;
      }
      else
      // "-daemon" is used to be able to get the status/stop an agent that has
      // it in its command line; any other unknown option prints the usage
      if (!((args.length == 1 && args[0].equals("-daemon"))
        // get status from agent option
        || (args.length > 0
        && (args[0].equals("-status") || args[0].equals("status")))
        // get status from agent option (used internally)
        || (args.length > 0
        && (args[0].equals("-istatus") || args[0].equals("istatus")))
        // abort the agent option, (used internally)
        || (args.length > 0
        && (args[0].equals("-abort") || args[0].equals("abort")))
        // print2log the agent option
        || (args.length > 0
        && (args[0].equals("-print2log") || args[0].equals("print2log")))
        )){
         System.out.println("Oracle Scheduler Agent V " + agentVersion
            + " Usage");
         System.out.println();
         System.out.println("-registerdatabase databaseHost databasePort");
         System.out.println("Register with a database.");
         System.out.println();
         System.out.println("-unregisterdatabase databaseHost databasePort");
         System.out.println("Unregister from a database.");
         System.out.println();
         System.out.println("-status");
         System.out.println("Get the current status of this agent");
         System.out.println();
       if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            System.out.println("-start");
            System.out.println("Start the Scheduler agent");
            System.out.println();
            System.out.println("-stop");
            System.out.println("Stop the Scheduler agent gracefully");
            System.out.println();
            System.out.println("-abort");
            System.out.println("Stop the Scheduler agent forcefully");
            System.out.println();
       }
       return; 
      } 
    }

    try {
      Utilities.initialize();

      if (args != null && args.length > 0 && args[0] != null && !args[0].equals("-daemon")) {
        //do nothing because if some command line action is being done, we
        //don't want file watching, running jobs, etc.
      } else {
        if (pendingResults.exists() && pendingResults.length()>0 && pendingResultsTimer == null) {
          // If we can't submit the results before a job finishes we store it in a
          // file.  Then this Timer attempts to resubmit the results every auto
          // submit interval.
          pendingResultsTimer = new Timer();
          pendingResultsTimer.schedule(new TimerTask() {
                                         @Override
                                         public void run() {
                                            retryPendingResults();
                                         }
                                       },
                                       new Date(System.currentTimeMillis()));
        }
        if (pendingFWResults.exists() && pendingFWResults.length()>0 && pendingFWResultsTimer == null) {
          // If we can't submit the results before a file watcher finishes we store it in a
          // file.  Then this Timer attempts to resubmit the results every auto
          // submit interval.
          pendingFWResultsTimer = new Timer();
          pendingFWResultsTimer.schedule(new TimerTask() 
                                           {
                                             @Override
                                             public void run() 
                                             {
                                               retryPendingFWResults();
                                             }
                                           },
                                         new Date(System.currentTimeMillis()));
        }
        /*If the initial attempt to send the requests for missing file watcher sources
          doesn't work, we retry once every (submitRetryInterval) hour*/
        if ((!checkedFWSources || !sentResendReqs) && resendFWReqsTimer == null) {
          resendFWReqsTimer = new Timer();
          resendFWReqsTimer.schedule(new TimerTask() 
                                       {
                                         @Override
                                         public void run() 
                                         {
                                           fetchFWRequests();
                                         }
                                       },
                                       new Date(System.currentTimeMillis()));
        }

        // Resume running pending jobs
        Utilities.recoverPendingJobs();
      }
    } catch(Exception e) {
      System.err.println("Could not initialize execution agent: " + e.toString());
      Utilities.log("Could not initialize execution agent: " + e.toString(), 0);
      Utilities.printStackTrace(e, 0x80);
      System.exit(1);
    }

    if(args.length == 3 && args[0].equals("register_database")) {
      if(!args[1].equals("$agent_loopback"))
        registerDatabase(args[1], args[2]);
      else
        System.out.println("Cannot register the database. $agent_loopback is a restricted database host");
      return;
    }
    else if(args.length == 3 && args[0].equals("unregister_database")) {
      unregisterDatabase(args[1], args[2]);
      return;
    }
    else if ((args.length == 2 && args[0].equals("print2log"))
          || args[0].equals("-print2log")) {
      Utilities.log("Print2Log: " + args[1], 1);
      return;
    }
    else if (args.length > 0 && args[0].equals("-start")) {
      forkAgent();
      return;
    }
    else if ((args.length > 0
      && (args[0].equals("-status") || args[0].equals("status")
      || args[0].equals("-istatus") || args[0].equals("istatus")
      || args[0].equals("-stop") || args[0].equals("stop")))) {
      try {
        agentRequest(args[0]);
        return;
      } catch (IOException ioe) {
        throw new Error("There was an error communicating with the agent", ioe);
      }
    }
    else if ((args.length > 0
            && (args[0].equals("-abort")  || args[0].equals("abort")))) {
      try {
        stopAgent();
      return;
      } catch (Exception e) {
        throw new Error("Scheduler agent stop failed", e);
      }
    }


    spareThreads = new Vector<Worker>(maxSpareThreads);

    Utilities.log("Starting worker threads", 0x10);
    for (int i = 0; i < maxSpareThreads; i++) {
      Worker tempWorker = new Worker();
      (new Thread(tempWorker, "worker #" + i)).start();
      spareThreads.addElement(tempWorker);
      tempWorker = null;
    }

    Utilities.log("Opening listening server port.", 0x20);
    //Open the server port
    if (noSSL) {
      try {
        listeningSocket = new ServerSocket(serverPort);
      } catch (BindException e) {
        System.err.println("Agent is already started or another application is "
          + "already using port " + serverPort);
        Utilities.log("Could not initialize socket: " + e.toString(), 0);
        Utilities.log("Agent is already started or another application is "
          + "already using port " + serverPort, 0);
        Utilities.printStackTrace(e, 0x80);
        System.exit(1);
      } catch (Exception e) {
        System.err.println("Could not initialize socket: " + e.toString());
        Utilities.log("Could not initialize socket: " + e.toString(), 0);
        Utilities.printStackTrace(e, 0x80);
        System.exit(1);
      }
    } else {
      try {
        KeyStore myKeyStore = null;
       
        KeyManagerFactory kmf = KeyManagerFactory.getInstance 
         (KeyManagerFactory.getDefaultAlgorithm());
        
        SSLContext sslc = SSLContext.getInstance("TLS");
                            
        myKeyStore = KeyStore.getInstance("PKCS12");
        myKeyStore.load(new FileInputStream(dataDirectory + keyStoreSuffix), ExecutionAgent.keyStorePassword);
        kmf.init(myKeyStore, ExecutionAgent.keyStorePassword);
        sslc.init(kmf.getKeyManagers(), null, null);

        SSLServerSocketFactory ssf = sslc.getServerSocketFactory();
        SSLServerSocket sslServerSocket = (SSLServerSocket) ssf.createServerSocket(serverPort);
        listeningSocket = sslServerSocket;
        disableUnsafeCipherSuites(sslServerSocket);
      } catch (BindException e) {
          System.err.println("Agent is already started or another application is "
            + "already using port " + serverPort);
          Utilities.log("Could not initialize SSL socket: " + e.toString(), 0);
          Utilities.log("Agent is already started or another application is "
            + "already using port " + serverPort, 0);
          Utilities.printStackTrace(e, 0x80);
          System.exit(1);
      } catch (Exception e) {
        System.err.println("Could not initialize SSL socket: " + e.toString());
        Utilities.log("Could not initialize SSL socket: " + e.toString(),
           0);
        Utilities.printStackTrace(e, 0x80);
        System.exit(1);
      }
    }
    new File(dataDirectory + File.separator + "agent.pid").delete();
    try {
         RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
         ZipCreator.createFile(new File(dataDirectory + File.separator + "agent.pid"),
                               rt.getName().replaceFirst("@.*","") + "\n");         
         Utilities.log("Scheduler agent started with pid " + rt.getName().replaceFirst("@.*",""), 1);
     } catch (Exception e) {
         throw new Error("Could not create agent.pid file", e);
     }
     Utilities.log("Listening for new connections in port " + serverPort, 0x21);
     System.out.println("Scheduler agent started using port " + serverPort);
     while (acceptingRequests) {
      Socket clientSocket;
      try {
        Utilities.log("Accepting connection", 0x20);
        clientSocket = listeningSocket.accept();
      } catch (IOException e) {
        Utilities.log("Could not accept incoming request connection: " + e.getMessage(), 0x22);
        Utilities.printStackTrace(e, 0x80);
        continue;
      }

      Utilities.log("Received connection from " + clientSocket.getRemoteSocketAddress().toString().replace("/", ""), 0x20);

      if (numConnections.get() >= maxConnections) {
        Utilities.log("Too many concurrent connections, refusing this one.", 0x22);
        try {
          clientSocket.close();
        } catch (IOException e) {
          Utilities.log("Couldn't close connection: " + e.getMessage(), 0x22);
        }
        continue;
      }

      synchronized (spareThreads) {
        if (spareThreads.isEmpty()) {
          Utilities.log("Creating new worker thread", 0x10);
          Worker tempWorker = new Worker();
          tempWorker.setSocket(clientSocket);
          (new Thread(tempWorker, "additional worker")).start();
          tempWorker = null;
        } else {
          Utilities.log("Using existing spare worker thread", 0x10);
          Worker tempWorker = spareThreads.remove(spareThreads.size() - 1);
          tempWorker.setSocket(clientSocket);
          tempWorker = null;
        }
      }
    }

    long wait1Min = System.currentTimeMillis();
    // wait up to a minute for running jobs to finish
    while (numRunningJobs.get()!=0 && System.currentTimeMillis() - wait1Min < 60 * 1000) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
    // Deleting agent.pid file after shutdown
    new File(dataDirectory + File.separator + "agent.pid").delete(); 
    System.exit(0);
  }

    
  /**
  * Opens an OCI JDBC connection to the given database as the given user.
  * A database of "0" denotes the local database of ORACLE_HOME and ORACLE_SID,
  * reached through bequeath.
  */
  private static final Connection OracleOci(String db, String un, String pw) 
            throws SQLException {
    try {
        Class.forName("oracle.jdbc.driver.OracleDriver");
    } catch (Exception e) {
        throw new Error("Can't load OracleDriver", e);
    }
    // local database through bequeath
    if ( db.equals ("0")){
         String oraHome = getOraBaseHome (AgentProperty.ORACLE_HOME.get());
         String oraSid  = AgentProperty.ORACLE_SID.get ();
         if (AgentProperty.ORACLE_SID.isValid() && AgentProperty.isANonNullOrEmptyString(oraHome)) {
             db = "(DESCRIPTION=(ADDRESS=(PROTOCOL=beq)" +
                  "(PROGRAM="+oraHome+"/bin/oracle)(ARGV0=oracle"+oraSid+")" +
                  "(ARGS='(DESCRIPTION=(LOCAL=YES)" +
                  "(ADDRESS=(PROTOCOL=beq)))'))" +
                  "(CONNECT_DATA=(SID="+oraSid+")))";
         } else {  
             throw new Error("Can't build sql connect string");
         } 
    }   
 
    Properties connProps = new Properties();
    connProps.put("user", un);

    connProps.put("password", pw);

    if (un.equals("SYS")) {
      connProps.put("internal_logon", "sysdba");
      Utilities.log("Activating SYSDBA database role", 0x08);
    }
    
    try {
      return DriverManager.getConnection("jdbc:oracle:oci:@" + db, connProps);
    } catch (Exception e) {
      Utilities.log("ERROR: getConnection(jdbc:oracle:oci:@" + db + ")", 0);
      throw new Error("getConnection(jdbc:oracle:oci:@" + db + ")", e);
    }
  }

  public static final String retrieve_out_txt = 
      "declare " +
      "out_lines dbmsoutput_linesarray; num_lines integer := 1; out_txt clob; " +
      "begin " +
      "dbms_output.get_lines(out_lines, num_lines); " +
      "IF (num_lines > 0) THEN num_lines := 15; out_txt := empty_clob(); out_txt := out_lines(1); "+
      "WHILE (1=1) "+
      "LOOP dbms_output.get_lines(out_lines, num_lines); "+
      "IF (num_lines = 0) THEN EXIT; END IF; "+
      "FOR i IN 1..num_lines "+
      "LOOP out_txt := out_txt || chr(10) || out_lines(i); "+
      "END LOOP; END LOOP; "+
      "END IF; " + 
      " :outvalue := out_txt; end; ";

/**
 * Retrieves the output of dbms_output.
 */
  private static final void retrieveDBMSOutput(Connection con) 
      throws SQLException {
    String output = null;
    CallableStatement c = con.prepareCall(retrieve_out_txt);
    c.registerOutParameter(1, Types.CLOB);
    c.executeUpdate();
    output = c.getString(1);
    if (output != null){
        System.out.println(output);
    }
    c.close();
  }

  /**
   * Runs a stored procedure or a PL/SQL block described on standard input.
   */
  private static final void storedProcedure() throws SQLException {
    StringBuffer plsqlBlock = new StringBuffer(1024);
    String[] args = new String[255]; 
    String un;
    String pw;
    String db;
    String command;
    String line;
    String storedProcedureName = null;
    int nr_args;
    int flag;
    
    try {     
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        un = stdin.readLine();
        pw = stdin.readLine();
        flag = Integer.parseInt(stdin.readLine());      // output_options
        db = stdin.readLine();
        command = stdin.readLine();
        nr_args = Integer.parseInt(stdin.readLine());
        if (command.trim().equals("0")){
            while( (line = stdin.readLine()) != null )  // PL/SQL block input
              plsqlBlock.append(line).append("\n");
        } else {
            if (nr_args > 0)
               for (int i = 0; i < nr_args; i++)
                  args[i] = stdin.readLine(); 
        }   
    } catch (IOException e) {
        throw new Error ("Can't read username/password/db/command", e);
    } catch (NumberFormatException e) {
        throw new Error ("Can't read nr args", e);
    }

    Connection con = OracleOci(db, un, pw);
    if ((flag & 1) == 1) {
      String outEnQuery = new String ("BEGIN "+
                                      "dbms_output.enable(NULL); " +
                                      "END;");
      Statement pls = con.createStatement();
      pls.executeUpdate (outEnQuery);
      pls.close();
    }              
    try {
       if (!command.equals("0")){
          String sproc = new String("{ call ");

          storedProcedureName = Utilities.qualifiedSQLName(con, command);
          sproc = sproc.concat(storedProcedureName);

          if (nr_args > 0) sproc = sproc.concat("(?");
          int i = 1; while( i++ < nr_args )
             sproc = sproc.concat(",?");
          if (nr_args > 0) sproc = sproc.concat(")");
          sproc = sproc.concat(" }");
          
        
          CallableStatement cproc = con.prepareCall(sproc);
          i = 0; while( i++ < nr_args )
             cproc.setString(i, args[i-1]); 
          cproc.executeUpdate();
             cproc.close();
       } else {
          Statement pls = con.createStatement();
          pls.executeUpdate(plsqlBlock.toString());
             pls.close();
       }
    } catch (SQLException sqle) {
        if ((flag & 1) == 1)
           retrieveDBMSOutput(con);
        throw sqle;
    }       
    if ((flag & 1) == 1)
           retrieveDBMSOutput(con);
    con.close();
  }

  /**
   * Writes standard input into the file named in the command line arguments
   * passed to the agent, and optionally sets its permissions afterwards.
   *
   * @param fileName
   * the name of the file to be created.
   * @param http
   * add a message if this was initiated by http
   * @param permissions
   * octal file permissions, or empty/"null" to leave them unchanged
   */
  private static final void putFile(String fileName, boolean http, String permissions) throws IOException {
    BufferedOutputStream fileOut = null;
    BufferedInputStream stdIn = null;
    byte[] byteBuf = new byte[1024];
    String httperrmsg = null;
    Set<PosixFilePermission> newPerms = null;

    try {

      try{
        boolean setPermissions = !isNullOrEmptyString(permissions);
        if (setPermissions) {
          newPerms = octalToPosixFilePermissions(permissions);

          Set<PosixFilePermission> temporaryPerms = null;
          if (Files.exists(Paths.get(fileName))){
            temporaryPerms = new HashSet<PosixFilePermission>(2);
            temporaryPerms.add(PosixFilePermission.OWNER_READ);
            temporaryPerms.add(PosixFilePermission.OWNER_WRITE);
            setFilePermissions(fileName, temporaryPerms);
          }
        }
        fileName = expandFileName(fileName);
        if (fileName.matches("^/tmp/job_[0-9_]+_script$")) // a job script is a new file, its owner's only
          Files.createFile(Paths.get(fileName), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        fileOut = new BufferedOutputStream(new FileOutputStream(fileName));
        stdIn = new BufferedInputStream(System.in);
      }
      catch(Exception e)
      {
        if (http)
          httperrmsg = e.getMessage();
          throw e;
        } finally {
          if (http && httperrmsg!=null) System.out.println("AGENT-ERROR: " + httperrmsg);
            System.out.println();
        }
      int numRead;
      while((numRead = stdIn.read(byteBuf)) != -1){
        fileOut.write(byteBuf, 0, numRead);
      }

      if(fileOut != null){
        fileOut.close();
      }
            
      if(stdIn != null){
        stdIn.close();
      }
      if (newPerms != null) {
        setFilePermissions(fileName, newPerms);
      }
    } finally {
      if (fileOut != null) {
        fileOut.close();
      }
      if (stdIn != null) {
        stdIn.close();
      }
    }
  }

  private static boolean isNullOrEmptyString(String str) {
     return str.equals(null + "") || str.equals(""); 
  }

  private static void setFilePermissions(String fileName, Set<PosixFilePermission> perms) {
    // job scripts in /tmp are made readable and executable by the owner only
    if (fileName.matches("^/tmp/job_[0-9_]+_script$")) {
      File shebangFile = new File(fileName);
      shebangFile.setExecutable(false, false);
      shebangFile.setExecutable(true);
      shebangFile.setReadable(false, false);
      shebangFile.setReadable(true);
    }
    try {
      Files.setPosixFilePermissions(Paths.get(fileName), perms);
    }catch (UnsupportedOperationException uoe) {
      File file = new File(fileName);
      file.setExecutable(perms.contains(PosixFilePermission.OWNER_EXECUTE), !perms.contains(PosixFilePermission.OTHERS_EXECUTE));
      file.setReadable(perms.contains(PosixFilePermission.OWNER_READ), !perms.contains(PosixFilePermission.OTHERS_READ));
      file.setWritable(perms.contains(PosixFilePermission.OWNER_WRITE), !perms.contains(PosixFilePermission.OTHERS_WRITE));
    }catch (IOException e) {
      Utilities.printStackTrace(e, 1);
    }
          
  }
    
  private static Set<PosixFilePermission> octalToPosixFilePermissions (String octalPermissions){
    // Accepts 3 octal digits, or 4 digits with a leading 0 (special bits are not supported)
    List<Integer> digits = getOctalDigits(octalPermissions);
    if (digits.size() > 4 || digits.size() < 3) {
      throw new IllegalArgumentException("Wrong format for file permissions: " + octalPermissions);
    }
    if (digits.size() == 4){
      if (digits.get(0) != 0) {
        throw new UnsupportedOperationException("Special posix permissions are not supported");
      }
      digits.remove(0);
    }
    Set<PosixFilePermission>  permissions = new HashSet<PosixFilePermission>(PosixFilePermission.values().length);
    PosixFilePermission[] orderedPermissions = {
      PosixFilePermission.OWNER_READ,PosixFilePermission.OWNER_WRITE,PosixFilePermission.OWNER_EXECUTE,
      PosixFilePermission.GROUP_READ,PosixFilePermission.GROUP_WRITE,PosixFilePermission.GROUP_EXECUTE,
      PosixFilePermission.OTHERS_READ,PosixFilePermission.OTHERS_WRITE,PosixFilePermission.OTHERS_EXECUTE
    };
    for (int i = 0; i < orderedPermissions.length; i++) {
      int digit = i/3;
      int bit = i%3;
      PosixFilePermission perm = orderedPermissions[i];
      boolean permEnabled = isBitSet(digits.get(digit),2-bit);
      if (permEnabled){
        permissions .add(perm);
      }
    }
    return permissions;
  }

  private static boolean isBitSet(Integer integer, int bit) {
      return (integer & (1 << bit)) > 0;
  }
   

  private static List<Integer> getOctalDigits(String octalstring){
    // accept also spaces
    if (!octalstring.matches("\\s*[0-7][0-7]*\\s*")){
      throw new NumberFormatException("Not an octal number: " + octalstring);
    }
    String digits = octalstring.trim();
    List<Integer> outDigits = new ArrayList<Integer>(digits.length());
    for (Character  c : digits.toCharArray()) {
      outDigits.add(Integer.parseInt("" + c));
    }
    return outDigits;
  }
  
  /**
   * Delete the file specified in the command line arguments passed to agent.  
   * Failures are reported on standard output.
   *
   * @param fileName
   * the name of the file to be deleted.
   * @param http
   * add a message if this was initiated by http
   */
  private static final void delFile(String fileName, boolean http) 
                               throws IOException {
    try {
      File file = new File(expandFileName(fileName));
      
      if (!file.delete()){
        if (http)
          System.out.print("AGENT-ERROR: ");
        System.out.println("Failed to delete file " + file.getCanonicalPath());
      }
        if(http) System.out.println();
    } catch (IOException e) {
      if (http){
        System.out.println("AGENT-ERROR: " + e.getMessage());
        System.out.println();
      }
    }
  }

  
  /**
   * Print the file specified in the command line arguments passed to agent to
   * standard output stream.  This is used to access remote files through the
   * get_file option.
   *
   * @param fileName
   * the name of the file to be retrieved.
   * @param http
   * add a message if this was initiated by http
   */
  private static final void getFile(String fileName, boolean http) 
                               throws IOException {
    BufferedOutputStream stdOut = null;
    BufferedInputStream fileIn = null;
    byte[] byteBuf = new byte[1024];

    try {
        fileName = expandFileName(fileName);
        fileIn = new BufferedInputStream(new FileInputStream(fileName));
        stdOut = new BufferedOutputStream(System.out);
        if(http) System.out.println();
    } catch (IOException e) {
      if (http){
        System.out.println("AGENT-ERROR: " + e.getMessage());
        System.out.println();
      }
      if (fileIn != null){
        fileIn.close();
      } 
      if (stdOut != null){
         stdOut.close();
      }
      throw e;
    }
    
    int numRead;
    while((numRead = fileIn.read(byteBuf)) != -1){
      stdOut.write(byteBuf, 0, numRead);
    }

    if(fileIn != null){
      fileIn.close();
    }
    if(stdOut != null){
      stdOut.close();
    }
  }
  /**
   * Print out the first 10 bytes of the file passed as an argument
   * to agent to standard output stream. This is used to get auxiliary information 
   * about remote files: 
   * @param fileName
   * the name of the file to be inspected.
   */
  private static final void checkFile(String fileName) throws IOException {
    byte[] byteBuf = new byte[10];
    int numRead;
    BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(fileName));
    BufferedOutputStream stdOut = new BufferedOutputStream(System.out);
    numRead = fileIn.read(byteBuf);
    if (numRead != -1) stdOut.write(byteBuf, 0, numRead);       
    fileIn.close();
    stdOut.close();
  }

  /**
   * Unregisters this agent from a registered database chosen by the user.
   */
  private static final void unregisterDatabase(String databaseHost, String databasePort) {
    String data = new String();
    Long curTime = System.currentTimeMillis();
    String nonce;
    String encodedHash = null;
    URLConnection dbConn = null;
    URL dbURL = null;

    boolean failed = false;
    String line;

    if(databaseList == null || databaseList.size() == 0){
      System.out.println("No registered database v11.2 or higher to be unregistered.");
      return;
    }

    System.out.println();

    Object[] dbs = databaseList.values().toArray();
    int i = 0;
    // Print the registered databases to choose from
    for(i=0; i<dbs.length; i++){
      System.out.println((i+1)+"] "+((DatabaseEntry)dbs[i]).databaseName);
    }

    System.out.println("\nEnter the number of the database being unregistered or 0 to cancel:");
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    int choice = 0;
    try{
      choice = Integer.valueOf(br.readLine()).intValue();
    } catch (IOException ioe){
      Utilities.printStackTrace(ioe, 0x80);
      System.out.println("ERROR: Can't read choice : " + ioe.toString() + "\n");
      return;
    }

    if(choice == 0 || choice > dbs.length) {
      System.out.println("No databases unregistered.\n");
      return;
    } else if(choice < 0 || choice > dbs.length){
      System.out.println("Invalid selection. No databases unregistered.\n");
      return;
    }
    
    byte[] nonceBytes = new byte[16];
    (new SecureRandom()).nextBytes(nonceBytes);
    nonce = Utilities.encodeBytes(nonceBytes);

    String toDigest;

    try{
      toDigest = new String(nonce + curTime + hostName);

      SecretKeySpec sk = new SecretKeySpec(databaseList.get(((DatabaseEntry)dbs[choice-1]).databaseName).secretKey.getEncoded(), "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(sk);
      encodedHash = Utilities.encodeBytes(mac.doFinal(toDigest.getBytes("UTF-8")));
    } catch (NoSuchAlgorithmException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println ("AES algorithm not implemented. " + e.getMessage());
      System.out.println();
      return;
    } catch (UnsupportedEncodingException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("UTF-8 not supported. " + e.getMessage());
      System.out.println();
      return;
    } catch (InvalidKeyException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("Invalid HmacSHA1 key. " + e.getMessage());
      System.out.println();
      return;
    }

    try {
       data += URLEncoder.encode("agent_host", "UTF-8") + "=" +
               URLEncoder.encode(hostName, "UTF-8");
       data += "&" + URLEncoder.encode("agent_name", "UTF-8") + "=";
       if (agentName != null) {
         data += URLEncoder.encode(agentName, "UTF-8");
       }
       data += "&" + URLEncoder.encode("current_date","UTF-8") + "=" +
               URLEncoder.encode(Long.toString(curTime.longValue()), "UTF-8");
       data += "&" + URLEncoder.encode("nonce","UTF-8") + "=" +
               URLEncoder.encode(nonce, "UTF-8");
       data += "&" + URLEncoder.encode("hash", "UTF-8") + "=" +
               URLEncoder.encode(encodedHash, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("UTF-8 not supported. " + e.getMessage());
      System.out.println();
      return;
    }

    try {
      String protocol = verifyServerAndGetProtocol(databaseHost, Integer.parseInt(databasePort));
      
      if (protocol == null) {
          String errmsg = "Database is unavailable at " + databaseHost + ":" + databasePort;
          Utilities.log(errmsg, 0x20);
          System.out.println(errmsg);
          return;
      }
      
      dbURL = new URL(protocol + "://" + databaseHost + ":" + databasePort
                   + "/remote_scheduler_agent/unregister_agent");
    } catch (MalformedURLException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("Invalid database URL: " + dbURL + ". "
                         + e.getMessage());
      System.out.println();
      return;
    }

    // Post the data directly through the URL connection
    try {
      dbConn = dbURL.openConnection();
      dbConn.setConnectTimeout(networkTimeout);
      dbConn.setReadTimeout(networkTimeout);
      dbConn.setDoOutput(true);
      dbConn.setDoInput(true);
      Utilities.log("Connected to :" + dbURL, 0x20);
      OutputStreamWriter cgiWriter =
         new OutputStreamWriter(dbConn.getOutputStream(), "UTF-8");
      cgiWriter.write(data);
      cgiWriter.flush();
      cgiWriter.close();
      Utilities.log("Sent data :\n" + data, 0x20);
      
      BufferedReader cgiReader = new BufferedReader
        (new InputStreamReader(dbConn.getInputStream()));
      while ((line = cgiReader.readLine()) != null) {
         Utilities.log("Received from Database: " + line, 1);
         System.out.println(line);
         if (line.startsWith("Agent Unregistration Failed")) {
            failed = true;
         }
      }
      cgiReader.close();
    } catch (Exception e) {
         Utilities.printStackTrace(e, 0x80);
         Utilities.log("ERROR: Connecting to: " + dbURL + ". " +
                      e.toString(), 0);
         System.out.println("ERROR: Connecting to: " + dbURL + ". " +
                      e.toString());
         System.out.println();
         return;
    }

    try {
        DatabaseEntry thisDB = new DatabaseEntry();
        thisDB.databaseName = ((DatabaseEntry)dbs[choice-1]).databaseName;
        DatabaseListManager.updateDBList(thisDB, true);
    } catch (IOException e) {
        Utilities.printStackTrace(e, 0x80);
        Utilities.log("ERROR: Couldn't remove database from authorized list " +
                      e.toString(), 0);
        System.out.println ("ERROR: Couldn't remove database from authorized list " +
                      e.toString());
        System.out.println();
        return;
    }
   }

   /**
    * Checks to see if you can connect to a host/port combination. The intent is to return as quickly as possible,
    * not to serve any other network utility purpose.
    *
    * @param host host to test
    * @param port port to test
    * @return true if successfully connects to a server running in a given host/port
    */
   protected static final boolean isPortReachable(String host, int port) {
        try (Socket socket = new Socket()) {
          socket.connect((new InetSocketAddress(host, port)));
          return true;
        } catch (IOException e) {
          return false;
        }
   }

   protected static final void sendRequestToDb(URL url, int timeout, Map<String,String> fields, HttpResponseProcessor processor) throws IOException {
        HttpURLConnection conn = null;
        Utilities.log("Sending request to " + url.toString() ,0x20);
        try {
          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          conn.setDoInput(true);
          conn.setUseCaches(true);
          conn.setConnectTimeout(timeout);
          addFieldsToConnection(fields, conn);
          processor.processResponse(conn);
        } catch(ProtocolException e) {
          Utilities.logException(e, "Unsupported Request Method");
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
   }

   private static void addFieldsToConnection (Map<String, String> fields, HttpURLConnection conn)
         throws IOException, UnsupportedEncodingException {
        if (!fields.isEmpty()) {
          conn.setDoOutput(true);
          PrintWriter output = new PrintWriter(conn.getOutputStream());
          boolean firstfield = true;
          for (Map.Entry<String,String> entry:fields.entrySet()) {
            if (!firstfield) {
              output.print("&");
            }
            output.print(entry.getKey() + "=" +  URLEncoder.encode(entry.getValue(), "UTF-8"));
            firstfield = false;
          }
          output.flush();
          output.close();
      }
   }

   private static final Map<String,String> hashMapOf(String ... entries) {
        Map<String, String> ret = new HashMap<String, String>(entries.length/2);
        boolean iskey = true;
        String key = "";
        for (String entry:entries) {
          if (iskey) {
            key = entry;
            iskey = false;
          } else {
            ret.put(key, entry);
            iskey = true;
          }
        }
        return ret;
   }

   public interface HttpResponseProcessor {
        void processResponse(HttpURLConnection resp);
   }

   protected static final class PingHttpResponseProcessor implements HttpResponseProcessor {
        private Exception exception = null;
        private int responseCode = 0;

        public boolean requestSucceeded() {
          return responseCode == 200;
        }
        public Exception getException() {
          return exception;
        }

        public int getResponseCode() {
          return responseCode;
        }
        @Override
        public void processResponse(HttpURLConnection resp) {
          try {
            responseCode = resp.getResponseCode();
          } catch (IOException e) {
            Utilities.logException(e, "Connection to " + resp.getURL().toString() + " Failed", 0x20);
            exception = e;
          }
        }
   }

   protected static final boolean testDbConnection(String protocol, String host, int port) {
        try {
          PingHttpResponseProcessor pingProcessor = new PingHttpResponseProcessor();
          sendRequestToDb(new URL(protocol, host, port, "/remote_scheduler_agent/pingserver"),
          networkTimeout, hashMapOf(), pingProcessor);
          if (!pingProcessor.requestSucceeded()) {
            sendRequestToDb(
                  new URL(protocol, host, port, "/remote_scheduler_agent/register_agent"),
                  networkTimeout, hashMapOf("hostname","","certificate","","current_date","","password_hash",""),
                  pingProcessor);
            return pingProcessor.requestSucceeded();
          } else {
            return true;
          }
        } catch (MalformedURLException e) {
           Utilities.logException(e);
        } catch (IOException e) {
           Utilities.logException(e);
        }
        return false;
   }

   protected static final String getDbProtocol(String host, int port) {
        List<String> protocols = new ArrayList<String>(Arrays.asList("http", "https"));
        if (noSSL) {
          protocols.remove("https");
        }
        for (String protocol:protocols) {
          if (testDbConnection(protocol, host, port)) {
            return protocol;
          }
        }
        return null;
   }

/**
 * The method for registering this agent with a database
 *
 */
   protected static final void registerDatabase(String databaseHost, String databasePort) {
     String encodedCert = null;
     char [] password = null;

     KeyStore myKeyStore = null;

     if(databaseHost.equals("$agent_loopback")) password = "1".toCharArray();
     else if (System.getProperty("os.name").toLowerCase().startsWith("os/400") ||
                System.getProperty("os.name").toLowerCase().startsWith("z/os")) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String input;

        try{
            System.out.print("Agent Registration Password ? ");
            input = in.readLine();
        } catch (IOException ioe) {
          Utilities.printStackTrace(ioe, 0x80);
          System.out.println("Can't read agent registration password. "
                               + ioe.getMessage());
          System.out.println();
          return;
        }

        /* Password */
        if(input == null) input = new String("");

        password = input.toCharArray();
     }

     if(!databaseHost.equals("$agent_loopback")) {
        databaseHost = getCanonicalHostName(databaseHost);
     }
    
     try {
       if (password == null) {
         password = PasswordField.getPassword("Agent Registration Password ?  ");
       }
     } catch (Exception e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("Can't read agent registration password. "
                            + e.toString());
       System.out.println();
       return;
     }

     if (password == null) {
    	 System.out.println("Agent registration password cannot be empty");
         System.out.println();
     	 return;
     }

     System.out.println();

     try{
       myKeyStore = KeyStore.getInstance("PKCS12");
       myKeyStore.load(new FileInputStream(dataDirectory + keyStoreSuffix), ExecutionAgent.keyStorePassword);
       encodedCert = Utilities.encodeBytes(
                       myKeyStore.getCertificate("ExecutionAgentCert").getEncoded());
     } catch (Exception e) {
           Utilities.printStackTrace(e, 0x80);
           System.out.println("Can't load agent SSL key from file. "
                               + e.toString());
           System.out.println();
           return;
     }
     String protocol = "http";
     if (databaseHost.equals("$agent_loopback")) {
        // the loopback database is registered with the 11.2 scheme
        try {
         sendRegistrationRequest(protocol, databaseHost, databasePort, password, encodedCert, "11.2");
         
        } catch (NoSuchAlgorithmException e) {
          Utilities.printStackTrace(e, 0x80);
          System.out.println ("Encryption algorithm not found .An upgrade to java might be required: "+ e.toString());
          System.out.println();
        } catch (UnsupportedEncodingException e) {
              Utilities.printStackTrace(e, 0x80);
              System.out.println ("Encoding not found .An upgrade to java might be required: "+ e.toString());
              System.out.println();
         } catch (InvalidKeySpecException e) {
             Utilities.printStackTrace(e, 0x80);
             System.out.println ("Invalid Key spec. An upgrade to java might be required: "+ e.toString());
             System.out.println();
         }
         return;
     }
     else {
         protocol = verifyServerAndGetProtocol(databaseHost, Integer.parseInt(databasePort));
         if (protocol == null) {
             String errmsg = "Database is unavailable at " + databaseHost + ":" + databasePort;
             Utilities.log(errmsg, 0x20);
             System.out.println(errmsg);
             return;
         }

         try {
             DBRegistrationInfo dbreginfo = DBRegistrationInfo.requestInfo(protocol, databaseHost, databasePort, networkTimeout);
             if(dbreginfo.dbVersion!=null && !dbreginfo.dbVersion.equals("")) {
                //send the registration depending on the db version
                sendRegistrationRequest(protocol, databaseHost, databasePort, password, encodedCert, dbreginfo);
             } else {
                //we were unable to determine the target database's version
                //try both the 12.1.0.2 and the 11.2 registration methods
                System.out.println("Wasn't able to determine the target database's version. Databases\n like this can use either registration methods from versions \n12.1.0.2 or 11.2, so it might take two registration attempts.");
                Utilities.log("Couldn't determine target db's registration version", 0x20);
                //try registration version 12.1.0.2 first
                Utilities.log("Trying registration version 12.1.0.2:", 0x20);
                System.out.println("Trying registration version 12.1.0.2:");
                char clearPwd [] = Arrays.copyOf(password, password.length);
                if(!sendRegistrationRequest(protocol, databaseHost, databasePort, password, encodedCert, "12.1.0.2")) {
                     Utilities.log("Trying registration version 11.2:", 0x20);
                     System.out.println("Trying registration version 11.2:");
                     //couldn't register to 12.1.0.2, try again with 11.2 method
                     password = Arrays.copyOf(clearPwd, clearPwd.length);
                     sendRegistrationRequest(protocol, databaseHost, databasePort, password, encodedCert, "11.2");
                }
            }
         } catch (Exception e) {
           Utilities.printStackTrace(e, 0x80);
           System.out.println("Failed to get agent Registration Info from db: "+ e.getMessage() + ( e.getCause()!=null? " Caused by " + e.getCause() : ""));
           System.out.println();
         }
         return;
       }
   }

  private static String getCanonicalHostName(String host) {
      String canonicalHostName;
      try {
          InetAddress address = InetAddress.getByName(host);
          if (address.isLoopbackAddress()) {
            canonicalHostName= InetAddress.getLocalHost().getCanonicalHostName();
          } else {
            canonicalHostName = address.getCanonicalHostName();
          }
      } catch (UnknownHostException e) {
            Utilities.logException(e, "Unknown database hostname");
            canonicalHostName = host;
      }
      return canonicalHostName;
  }

  // verify server presence and return db protocol to use HTTP or HTTPS
  private static String verifyServerAndGetProtocol(String databaseHost, int databasePort) {
     if (!isPortReachable(databaseHost, databasePort)) {
        String errmsg = "Couldn't reach " + databaseHost + ":" + databasePort;
        System.out.println(errmsg);
        Utilities.log(errmsg,0x20);
        return null;
     }

     String protocol = getDbProtocol(databaseHost, databasePort);
     if (protocol == null) {
        String errmsg = "Neither HTTP nor HTTPS servers are correctly set up in " + databaseHost + ":" + databasePort;
        System.out.println(errmsg);
        Utilities.log(errmsg, 0x20);
        return null;
     }
     return protocol;
  }

  private static final boolean sendRegistrationRequest(String protocol, String databaseHost, String databasePort, char []password,
                                                         String encodedCert, String version) throws NoSuchAlgorithmException,
                                                                                                      UnsupportedEncodingException, InvalidKeySpecException {
      return sendRegistrationRequest(protocol, databaseHost, databasePort, password, encodedCert, new DBRegistrationInfo(version));
  }

  /**
  * Sends the registration request for the target database version.
  *
  * 12.1.0.2 and 12.2.0.1 databases get a SHA-256 hex hashed password, 19 and 21
  * databases a PBKDF2 hashed password with a salt derived from the current year,
  * 11.2 databases the password as given. 18 databases are refused.
  * Over HTTPS the hashed password is also sent along with the other parameters.
  */
  private static final boolean sendRegistrationRequest(String protocol, String databaseHost, String databasePort,
                                                         char []password, String encodedCert, DBRegistrationInfo dbreginfo)
                                                         throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeySpecException {

     String data = new String();
     String data2 = new String();
     Long curTime;
     String nonce;
     String encodedHash = null;
     String encodedHash2 = null;
     URLConnection dbConn = null;
     String databaseName = null;
     URL dbURL = null;
     URL dbURL2 = null;
     boolean failed = false;
     String line;
     char [] hashedPassword = null;
     int startPos = 0;
     String databaseNonce = null;
     String databaseKeyHash = null;
     String fixedSaltString = null;
     byte [] fixedSaltHash = null;
     byte [] fixedSaltByte = new byte [16];
     
     String version = dbreginfo.dbVersion;

     //hash the password based on db version
     if(version.equals("12.1.0.2") || version.equals("12.2.0.1") || version.equals("11.2") 
                                   || version.equals("18.1.0") || version.matches("^18(\\.\\d+)+$")
                                   || version.matches("^19(\\.\\d+)+$") || version.matches("^21(\\.\\d+)+$")
                                   || version.matches("^21(\\.\\d+)+$") ) {
         if(!version.equals("12.1.0.2") && !version.equals("12.2.0.1")) {
             if(version.equals("18.1.0") || version.matches("^18(\\.\\d+)+$") ) {
                 System.out.println("Failed to register database: Unsupported database version. An "
                                     +version+" agent is needed for an "+version+" database.");
                 return false;
             } else if( version.matches("^19(\\.\\d+)+$") || version.matches("^21(\\.\\d+)+$")
                                                           || version.matches("^21(\\.\\d+)+$") ) {
               // PBKDF2 hash with a salt derived from the current year
               fixedSaltString = new String(ExecutionAgent.getFixedSaltString());
               MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
               shaDigest.update(fixedSaltString.getBytes("UTF-8"));
               fixedSaltHash = shaDigest.digest();
               System.arraycopy(fixedSaltHash, 0, fixedSaltByte, 0, fixedSaltByte.length);

               hashedPassword = hashPBKDF2Password(password, fixedSaltByte,
                                     dbreginfo.pwdIterations,
                                     dbreginfo.pwdDerivedKeyLength);
               // overwrite the old password variable
               Arrays.fill(password, '\u0000');
               password = hashedPassword;
           }
         } else {
            hashedPassword = hashSha256Hex(password);
            // overwrite the old password variable
            password = hashedPassword;
         }
     } else {
             System.out.println("Failed to register database: Unsupported database version "+version
                                  +" Upgrading the agent is recommended");
             return false;
     }

     curTime = System.currentTimeMillis();
     
     byte [] secretKeyBytes;
     String encSecretKey;
     String secretKeyMAC;
     try {

       byte []nonceBytes = new byte[16];
       (new SecureRandom()).nextBytes(nonceBytes);
       nonce = Utilities.encodeBytes(nonceBytes);

       MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
       shaDigest.update(new String(new String(password) + nonce + curTime + hostName + serverPort).getBytes("UTF-8"));
       byte[] encryptorBytes = new byte[16];
       System.arraycopy(shaDigest.digest(), 0, encryptorBytes, 0, encryptorBytes.length);

       KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
       aesKeyGen.init(128);
       secretKeyBytes = aesKeyGen.generateKey().getEncoded();

       SecretKeySpec aesKeySpec = new SecretKeySpec(encryptorBytes, "AES");

       Cipher secretKeyEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
       IvParameterSpec ivspec = new IvParameterSpec(nonceBytes);
       secretKeyEncryptor.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivspec);
       byte[] encSecretKeyBytes = secretKeyEncryptor.doFinal(secretKeyBytes);
       encSecretKey = Utilities.encodeBytes(encSecretKeyBytes);

       SecretKeySpec macKeySpec = new SecretKeySpec((new String(password) + nonce).getBytes("UTF-8"), "HmacSHA1");

       Mac mac = Mac.getInstance("HmacSHA1");
       mac.init(macKeySpec);
       secretKeyMAC = Utilities.encodeBytes(mac.doFinal(secretKeyBytes));
     } catch (NoSuchAlgorithmException e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println ("Algorithm not implemented. " + e.getMessage());
       System.out.println();
       return false;
     } catch (UnsupportedEncodingException e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("UTF-8 not supported. " + e.getMessage());
       System.out.println();
       return false;
     } catch (Exception e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("Secret key encryption Exception. " + e.toString());
       e.printStackTrace();
       System.out.println();
       return false;
     }

     try {
       String toDigest = new String(encodedCert +
           new String(password) + curTime + hostName + serverPort);
    
       SecretKeySpec sk = new SecretKeySpec((new String(password)).
           getBytes("UTF-8"), "HmacSHA1");

       SecretKeySpec sk2 = new SecretKeySpec((new String(password) + nonce).getBytes("UTF-8"), "HmacSHA1");

       Mac mac = Mac.getInstance("HmacSHA1");
       mac.init(sk);
       encodedHash = Utilities.encodeBytes(mac.doFinal(toDigest.getBytes("UTF-8")));
       mac.init(sk2);
       encodedHash2 = Utilities.encodeBytes(mac.doFinal(toDigest.getBytes("UTF-8")));
     } catch (NoSuchAlgorithmException e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println ("HmacSHA1 algorithm not implemented. " + e.getMessage());
       System.out.println();
       return false;
     } catch (InvalidKeyException e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("Invalid HmacSHA1 key. " + e.getMessage());
       System.out.println();
       return false;
     } catch (UnsupportedEncodingException e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("UTF-8 not supported. " + e.getMessage());
       System.out.println();
       return false;
     } catch (Exception e) {
       Utilities.printStackTrace(e, 0x80);
       System.out.println("Error hashing password. " + e.toString());
       System.out.println();
       return false;
     }
    Utilities.log("Registration password hash computed", 0x20);

    Utilities.log("Registering database: " + databaseHost + " " + databasePort, 1);

    if (ExecutionAgent.nullpwd) {
            encodedHash = "";
            encodedHash2 = "";
            nonce = "";
    }
    
    try {
       data += URLEncoder.encode("hostname",
                "UTF-8") + "=" + URLEncoder.encode(hostName, "UTF-8");
       data += "&" + URLEncoder.encode("certificate",
                "UTF-8") + "=" + URLEncoder.encode(encodedCert, "UTF-8");
       data += "&" + URLEncoder.encode("current_date","UTF-8") +
               "=" + URLEncoder.encode(Long.toString(curTime.longValue()), "UTF-8");
       data += "&" + URLEncoder.encode("password_hash",
                "UTF-8") + "=" + URLEncoder.encode(encodedHash, "UTF-8");

       data2 += URLEncoder.encode("hostname","UTF-8") + "=" + URLEncoder.encode(hostName, "UTF-8");
       data2 += "&" + URLEncoder.encode("certificate",
                "UTF-8") + "=" + URLEncoder.encode(encodedCert, "UTF-8");
       data2 += "&" + URLEncoder.encode("current_date","UTF-8") +
               "=" + URLEncoder.encode(Long.toString(curTime.longValue()), "UTF-8");
       data2 += "&" + URLEncoder.encode("password_hash","UTF-8") +
                "=" + URLEncoder.encode(encodedHash2, "UTF-8");
       data2 += "&" + URLEncoder.encode("port","UTF-8") + "=" +
                URLEncoder.encode(Integer.toString(serverPort), "UTF-8");
       data2 += "&" + URLEncoder.encode("nonce","UTF-8") + "=" + URLEncoder.encode(nonce, "UTF-8");
       data2 += "&" + URLEncoder.encode("enc_key","UTF-8") + "=" + URLEncoder.encode(encSecretKey, "UTF-8");
       data2 += "&" + URLEncoder.encode("key_hash","UTF-8") + "=" + URLEncoder.encode(secretKeyMAC, "UTF-8");
       if(version.equals("12.2.0.1") || version.equals("18.1.0") || version.matches("^18(\\.\\d+)+$")
                                     || version.matches("^19(\\.\\d+)+$") || version.matches("^21(\\.\\d+)+$")
                                     || version.matches("^21(\\.\\d+)+$") ) {
           data2 += "&" + URLEncoder.encode("agent_version","UTF-8") + "=" +
              URLEncoder.encode(agentVersion, "UTF-8");
       }
       data2 += "&" + URLEncoder.encode("agent_name", "UTF-8") + "=";
       if (agentName != null) {
          data2 += URLEncoder.encode(agentName, "UTF-8");
       }

       if( protocol.equals("https") ) {
           data2 += "&" + URLEncoder.encode("password","UTF-8") + "=" +  URLEncoder.encode(new String(hashedPassword), "UTF-8");
       }
    } catch (UnsupportedEncodingException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("UTF-8 not supported. " + e.getMessage());
      System.out.println();
      return false;
    } 

   try {
      dbURL = new URL(protocol, databaseHost, Integer.parseInt(databasePort),
                      "/remote_scheduler_agent/register_agent");
      // newer databases use register_agent3
      if(version.equals("12.1.0.2") || version.equals("11.2")) {
          dbURL2 = new URL(protocol, databaseHost, Integer.parseInt(databasePort),
                      "/remote_scheduler_agent/register_agent2");
      } else {
          dbURL2 = new URL(protocol, databaseHost, Integer.parseInt(databasePort),
                      "/remote_scheduler_agent/register_agent3");
      }
   } catch (MalformedURLException e) {
      Utilities.printStackTrace(e, 0x80);
      System.out.println("Invalid database URL: " + dbURL + ". "
                          + e.getMessage());
      System.out.println();
      return false;
   }
   // The secure registration is tried first. If the database doesn't have
   // the secure registration URL (file not found), fall back to the 11.1
   // registration scheme, unless only secure databases are allowed.
   String curData = data2;
   while (true) {
     // if we're connecting with a localhost agent then just set the db name
     if(databaseHost.equals("$agent_loopback")) {
        databaseName = "$agent_loopback";
        break;
     }
     try {

      if(curData == data) dbConn = dbURL.openConnection();
      else dbConn = dbURL2.openConnection();
      dbConn.setConnectTimeout(networkTimeout);
      dbConn.setReadTimeout(networkTimeout);
      dbConn.setDoOutput(true);
      dbConn.setDoInput(true);
      if(curData == data) {
        Utilities.log("Connected to :" + dbURL, 0x20);
      }
      else {
        Utilities.log("Connected to :" + dbURL2, 0x20);
      }
      OutputStreamWriter cgiWriter =
         new OutputStreamWriter(dbConn.getOutputStream(), "UTF-8");
      cgiWriter.write(curData);
      cgiWriter.flush();
      cgiWriter.close();
      Utilities.log("Sent registration data", 0x20);
      // At this point the server has filled in the response
      BufferedReader cgiReader = new BufferedReader
        (new InputStreamReader(dbConn.getInputStream()));
      while ((line = cgiReader.readLine()) != null) {
         startPos = line.indexOf(' ') + 1;
         if (line.startsWith("GLOBAL_DB_NAME: ")) {
            databaseName = line.substring(startPos, line.length()).trim();
            Utilities.log("Received from Database: " + line, 0x20);
         } else if (line.startsWith("NONCE: ")) {
            databaseNonce = line.substring(startPos, line.length()).trim();
            Utilities.log("Received from Database: " + line, 0x20);
         } else if (line.startsWith("KEY_HASH: ")) {
            databaseKeyHash = line.substring(startPos, line.length()).trim();
            Utilities.log("Received from Database: " + line, 0x20);
         } else {
            Utilities.log("Received from Database: " + line, 1);
            System.out.println(line);
         }
         if (line.startsWith("Agent Registration Failed")) {
           failed = true;
         }
      }
      cgiReader.close();

      if (failed == false && curData == data2) {
 	 SecretKeySpec macKeySpec = new SecretKeySpec((databaseNonce + new String(password) + nonce).getBytes("UTF-8"),
                                                       "HmacSHA1");

         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(macKeySpec);
         secretKeyMAC = Utilities.encodeBytes(mac.doFinal(secretKeyBytes));
         if (!secretKeyMAC.equals(databaseKeyHash)) {
           throw (new SignatureException("Error: Database returned wrong signature"));
         }
      }

     } catch (FileNotFoundException e) {
        if (curData == data2) {
          if (secureDatabasesOnly) {
            Utilities.log("ERROR: Insecure database cannot be registered." + dbURL, 0);
            System.out.println("ERROR: Insecure database cannot be registered." + dbURL);
            System.out.println();
            return false;
          }
          curData = data;
          System.out.println("WARNING: This is an 11.1 database, job results will not be encrypted. " +
                             databaseHost);
          System.out.println();
          Utilities.log("WARNING: This is an 11.1 database, job results will not be encrypted." +
                             databaseHost, 0x03);
          continue;
        }
        Utilities.printStackTrace(e, 0x80);
        Utilities.log("ERROR: Database not configured for remote jobs." + dbURL, 0);
        System.out.println("ERROR: Database not configured for remote jobs." + dbURL);
        System.out.println();
        return false;
     }  catch (SignatureException e) {
        Utilities.printStackTrace(e, 0x80);
        Utilities.log("ERROR: Database returned wrong signature : " +
                      databaseName, 0);
        System.out.println("ERROR: Database returned wrong signature : " +
                      databaseName);
        System.out.println();
        return false;
     } catch (Exception e) {
        Utilities.printStackTrace(e, 0x80);
        Utilities.log("ERROR: Connecting to: " + dbURL + ". " +
                      e.toString(), 0);
        System.out.println("ERROR: Connecting to: " + dbURL + ". " +
                      e.toString());
        System.out.println();
        return false;
     }
     if (databaseName != null && databaseName.equals("$agent_loopback")) {
        // "$agent_loopback" is not a valid name for a remote database
        Utilities.log ("ERROR: $agent_loopback is a restricted database name", 2);
        System.out.println("ERROR: $agent_loopback is a restricted database name");
        System.out.println();
        return false;
     }
     break;
   }  

   if (failed == false && curData == data2) {
     DatabaseEntry thisDB = new DatabaseEntry();
     thisDB.databaseName = databaseName;
     thisDB.secretKey = new SecretKeySpec(secretKeyBytes, "AES");
     try {
        DatabaseListManager.updateDBList(thisDB, false);
     } catch (IOException e) {
        Utilities.printStackTrace(e, 0x80);
        Utilities.log("ERROR: Couldn't add database to authorized list " +
                      e.toString(), 0);
        System.out.println ("ERROR: Couldn't add database to authorized list " +
                      e.toString());
        System.out.println();
        return false;
     }
   }
   return !failed;
  }

  /**
  * Returns the upper-case hex string of the SHA-256 hash of the password
  * and clears the given password array.
  */
  private static final char [] hashSha256Hex(char []password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
        shaDigest.update(new String(password).getBytes("UTF-8"));
        byte[] sha2pass = shaDigest.digest();

        //turn hashed password byte array into a hex char array
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        Arrays.fill(password, '\u0000');
        password = new char[sha2pass.length * 2];
        for ( int i = 0; i < sha2pass.length; i++ ) {
            int v = sha2pass[i] & 0xFF;
            password[i * 2] = hexArray[v >>> 4];
            password[i * 2 + 1] = hexArray[v & 0x0F];
        }
        Arrays.fill(sha2pass, (byte)0);
        return password;
  }

  /**
  * Encodes the chars with the given encoding and returns one char per
  * resulting byte.
  */
  private static final char []oneBytePerChar(char [] inputString, String encoding) throws UnsupportedEncodingException {
      byte []bytes = new String(inputString).getBytes(encoding);
      char []ret = new char[bytes.length];
      for(int i = 0; i < bytes.length; i++) {
          ret[i] = (char) (bytes[i] & 0xFF);//This makes sure the byte becomes an unsigned byte (makes it the corresponding char)
      }
      return ret;
  }

  /**
  * Returns the Base64 encoding of a <derivedKeyLength> byte key derived
  * from the password with PBKDF2WithHmacSHA512.
  */
  private static final char [] hashPBKDF2Password(char[] password, byte[] salt, int iterations, int derivedKeyLength)
          throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
      char pwd[] = oneBytePerChar(password, "UTF-8");
      // pbkdf2 derived_keylength must be in bits
      KeySpec spec = new PBEKeySpec(pwd, salt, iterations, derivedKeyLength*8);
      SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
      SecretKey sk = f.generateSecret(spec);
      Base64.Encoder enc = Base64.getEncoder();
      return enc.encodeToString(sk.getEncoded()).toCharArray();
  }

  /**
  * Returns a salt made of the start, in seconds since the epoch, of the
  * current 365-day period.
  */
  private static final String getFixedSaltString() {
    long secondsInYear = 31536000;
    long secondsSinceEpoch = System.currentTimeMillis()/1000;
    long yearSecondsSinceEpoch = secondsSinceEpoch/secondsInYear;
    yearSecondsSinceEpoch *= secondsInYear;
    String fixedSalt = Long.toString(yearSecondsSinceEpoch);
    return fixedSalt;
  }

    /**
   * Spawns a child agent process to run in the background.
   */

  private static final void forkAgent() {
    StreamRedirector outputRedirect, errorRedirect;
    Process agentProcess = null;
    String[] args = new String[20];
    String eaHome = AgentProperty.EXECUTION_AGENT_HOME.get();
    String eaOraHome = AgentProperty.AGENT_IN_ORACLE_HOME.get();
    String oraHome = AgentProperty.ORACLE_HOME.get();
    String ojdbc8Jar = new String("");
    int argCount = 0;
    Integer exitValue = 0;
    char[] initialOutput = new char[50];
    char[] initialError = new char[50];
 
    if(AgentProperty.isANonNullOrEmptyString(eaHome) )
       ojdbc8Jar = ":" + AgentProperty.EXECUTION_AGENT_HOME.getValid(eaHome) + File.separator + "jdbc" + File.separator + "lib" + File.separator + "ojdbc8.jar";
    else if(AgentProperty.isANonNullOrEmptyString(eaOraHome) )
       ojdbc8Jar = ":" + AgentProperty.AGENT_IN_ORACLE_HOME.getValid(eaOraHome) +  File.separator + "jdbc" + File.separator + "lib" + File.separator + "ojdbc8.jar";

    args[argCount++] = JREBinPath + File.separator + "java";
    if ((System.getProperty("os.name").toLowerCase().contains("sunos") ||
         System.getProperty("os.name").toLowerCase().contains("hp-ux")) &&
         System.getProperty("sun.arch.data.model").equals("64")) {
        args[argCount++] = "-d64";
    }
    args[argCount++] = "-cp";
    args[argCount++] = agentJarFile + ojdbc8Jar;
    
    if(AgentProperty.isANonNullOrEmptyString(eaHome) )
       args[argCount++] = "-DEXECUTION_AGENT_HOME=" + eaHome;
    else if(AgentProperty.isANonNullOrEmptyString(eaOraHome) )
       args[argCount++] = "-DAGENT_IN_ORACLE_HOME=" + eaOraHome;
    else
       throw new Error("No Execution Agent home specified");
    
    if(AgentProperty.isANonNullOrEmptyString(oraHome))
       args[argCount++] = "-DORACLE_HOME=" + AgentProperty.ORACLE_HOME.getValid(oraHome);
    if(AgentProperty.ORACLE_SID.isValid() )
       args[argCount++] = "-DORACLE_SID=" + AgentProperty.ORACLE_SID.get();
    if(AgentProperty.EXECUTION_AGENT_DATA.isValid() )
       args[argCount++] = "-DEXECUTION_AGENT_DATA=" + AgentProperty.EXECUTION_AGENT_DATA.get();
    if(AgentProperty.EXECUTION_AGENT_JRE.isValid() )
       args[argCount++] = "-DEXECUTION_AGENT_JRE=" + AgentProperty.EXECUTION_AGENT_JRE.get();

    // pass the native library path on to the child
    if(AgentProperty.isANonNullOrEmptyString(System.getProperty("java.library.path")) &&
       AgentProperty.isAValidDirectory(System.getProperty("java.library.path"))) 
       args[argCount++] = "-Djava.library.path=" + System.getProperty("java.library.path");

    String daemonPort = System.getProperty("EXECUTION_AGENT_DEBUG_DAEMON_PORT");
    if (daemonPort != null) {
      try {
          Integer.parseInt(daemonPort);
          System.out.println("Adding debug daemon options");
          args[argCount++] = "-agentlib:jdwp=transport=dt_socket,server=y,address=" + daemonPort;
      }
      catch (NumberFormatException numEx) {
          System.err.println("Daemon port it is not a valid number");
      }
    }
    
    args[argCount++] = "oracle.scheduler.agent.ExecutionAgent";
    args[argCount++] = "-daemon";
    
    String[] actualArgs = new String[argCount];
    
    System.arraycopy(args, 0, actualArgs, 0, argCount);
    
    try {   
      agentProcess = Runtime.getRuntime().exec(actualArgs);
    } catch (Exception e) {
      throw new Error("Spawning Execution Agent failed", e);
    }

    if (System.getProperty("os.name").toLowerCase().startsWith("os/400")) {
       String os_job_file_encoding = System.getProperty("os400.job.file.encoding");

       try{
          errorRedirect =
            new StreamRedirector(
                   new BufferedReader
                   (new InputStreamReader(agentProcess.getErrorStream(), os_job_file_encoding)),
                   new BufferedWriter(new OutputStreamWriter(System.err)), initialError);
      } 
      catch(UnsupportedEncodingException e){
         Utilities.log("forkAgent - error redirection failed with " + os_job_file_encoding, 1);
         throw new Error(e);
      }
    } else {
        errorRedirect =
            new StreamRedirector(
                   new BufferedReader
                   (new InputStreamReader(agentProcess.getErrorStream())),
                   new BufferedWriter(new OutputStreamWriter(System.err)), initialError);
    }
    
    outputRedirect =
          new StreamRedirector(
                 new BufferedReader
                 (new InputStreamReader(agentProcess.getInputStream())),
                 new BufferedWriter(new OutputStreamWriter(System.out)), initialOutput);
    
    outputRedirect.closeOutput = false;
    errorRedirect.closeOutput = false;
    
    outputRedirect.start();
    errorRedirect.start();
    
    while (new String(initialOutput).trim().length() < 23 &&
           new String(initialError).trim().length() < 10) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
      }
    }
    
    if (new String(initialOutput).trim().startsWith("Scheduler agent started")) {
      System.exit(0);
    } else {
        try {
          exitValue = agentProcess.waitFor();        
        } catch (InterruptedException e) {
        }
    } 
    System.exit(1);
  }

  /**
  * returns whether the suite is deemed safe or not.
  */
  private static final boolean isCipherSuiteSafe(final String suite) {
      // suites using 3DES are considered unsafe
      final List<String> unsafeSuitesPatterns = 
                             Arrays.asList(
                               "3DES_EDE_CBC");

      for (String pattern:unsafeSuitesPatterns) {
         if (suite.contains(pattern)) {
            return false;
         }
      }
     return true;
  }

  
          
  private static final void disableUnsafeCipherSuites (SSLServerSocket socket) {
          String [] enabledSuites = socket.getEnabledCipherSuites ();
          List<String> resultSuites = new ArrayList<String>(enabledSuites.length);
          for (String suite: enabledSuites) {
              //print all supported and enabled suites
              Utilities.log("Supported suite " + suite, 1);
              if(isCipherSuiteSafe(suite)) {
                resultSuites.add(suite);
              }
          }
          socket.setEnabledCipherSuites (resultSuites.toArray(new String [] {}));
  }
        
  /**
   * Sends a request to this agent to run certain actions. The output of these
   * actions are then displayed to the shell.
   *
   * @param action
     * the action that should be sent to the agent
   */
  protected static final void agentRequest(String action) throws IOException {
        Socket requestSocket = null;
        PrintStream os = null;
        BufferedReader is = null;
        SecretKey databaseSecretKey = null;
        Mac myMac = null;
        SecretKeySpec macKeySpec = null;
        File pidFile = new File(dataDirectory + File.separator + "agent.pid");
        BufferedReader fileReader = null;
        String line = null;
        long pid = 0;
        String responseLine = null;

        if (!pidFile.exists()) {
           if (action.equals("-istatus") || action.equals("istatus")) {
               System.out.println("(PID=)(VERSION=)(RUNTIME=0)(TOTAL_JOBS=0)(RUNNING_JOBS=0)(PORT=)(HOST=)");
           }
           else{
               System.out.println("Agent not running or agent.pid file removed");
               System.out.println();
           }
           return;
        }
        
        fileReader = new BufferedReader(new FileReader(pidFile));
        
        line = fileReader.readLine();
        
        try {        
          pid = (NumberFormat.getInstance().parse(line).longValue());
          
          if (action.equals("-istatus") || action.equals("istatus")) {
             System.out.print("(PID=" + pid + ")");
          } else {
            System.out.println("Agent running with PID " + pid);       
            System.out.println();
          }
        } catch (Exception e) {
          System.out.println("Unable to read the agent.pid file");          
           return;
        }
        
        fileReader.close();
        
        if (noSSL) {
          try{
            requestSocket = new Socket("localhost", serverPort);
          } catch (IOException e) {
            System.err.println("Could not connect. Agent might not be running");
            Utilities.log("Could not initialize client socket: " + e.toString(), 0);
            System.exit(1);
          }
        } else {
          try {
            KeyStore myKeyStore = null;

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

            SSLContext sslc;
            if (System.getProperty("os.name").toLowerCase().startsWith("os/400") ||
                System.getProperty("os.name").toLowerCase().startsWith("aix") ||
                System.getProperty("os.name").toLowerCase().startsWith("z/os") )
              sslc = SSLContext.getInstance("SSL_TLS");
            else
              sslc = SSLContext.getInstance("TLS");



            myKeyStore = KeyStore.getInstance("PKCS12");
            myKeyStore.load(new FileInputStream(dataDirectory + keyStoreSuffix), ExecutionAgent.keyStorePassword);
            tmf.init(myKeyStore);
            sslc.init(null, tmf.getTrustManagers(), null);

            SocketFactory sf = sslc.getSocketFactory();
            requestSocket = sf.createSocket("localhost", serverPort);
            ((SSLSocket)requestSocket).startHandshake();

          } catch (IOException e) {
            System.err.println("Could not connect. Agent might not be running");
            Utilities.log("Could not initialize SSL socket: " + e.toString(), 0);
            Utilities.log("Agent might not be running", 0);
            Utilities.printStackTrace(e, 0x80);
            System.exit(1);
          } catch (Exception e) {
            System.err.println("Could not initialize SSL socket: " + e.toString());
            Utilities.log("Could not initialize SSL socket: " + e.toString(), 0);
            Utilities.printStackTrace(e, 0x80);
            System.exit(1);
          }
        }

        try {
          os = new PrintStream(requestSocket.getOutputStream(), false, "UTF-8");
          is = new BufferedReader(new InputStreamReader(requestSocket.getInputStream()));
        } catch (Exception e) {
          Utilities.log("Unable to get ntput and outputstreams" + e.toString(), 1);
          return;
        }

        if ((os == null) || (is == null)) {
          System.out.println("Failed to initialize the connection");
          return;
        }

        os.println("GET / http/1.0");
        os.println("Host: localhost");
        os.println("Source: localhost");
        os.println("Source-DB: $agent_loopback");
        if(action.equals("-stop") || action.equals("stop")){
          os.println("Action: STOP_AGENT");
        }
        else if (action.equals("-istatus") || action.equals("istatus")) {
             os.println("Action: INFO_INTERNAL");
             os.println("Command: ALL");
        }
        else if (action.equals("-status") || action.equals("status")) {
          os.println("Action: INFO");
          os.println("Command: ALL");
        }

        String currentDate = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date());
        byte[] nonceBytes = new byte[16];
        (new SecureRandom()).nextBytes(nonceBytes);
        String nonce = Utilities.encodeBytes(nonceBytes);

        databaseSecretKey = databaseList.get("$agent_loopback").secretKey;

        macKeySpec = new SecretKeySpec(databaseSecretKey.getEncoded(), "HmacSHA1");

        try {
          myMac = Mac.getInstance("HmacSHA1");

          myMac.init(macKeySpec);
        } catch (InvalidKeyException e) {
          throw new AccessException("Authorized database list is corrupt");
        } catch (NoSuchAlgorithmException e) {
          throw new AccessException("HmacSHA1 algorithm not supported");
        }

        String myMacString = Utilities.encodeBytes(myMac.doFinal(new String("$agent_loopback" +   
                                            nonce + currentDate).getBytes("UTF-8")));

        os.println("Nonce: " + URLEncoder.encode(nonce, "UTF-8"));
        os.println("Date: " + URLEncoder.encode(currentDate, "UTF-8"));
        os.println("Mac: " + URLEncoder.encode(myMacString, "UTF-8"));

        os.println();

        do {
          try {
            responseLine = is.readLine();
          } catch (Exception e) {
            System.out.println("Could not read line: " + e.toString());
            break;
          }
          if (responseLine != null &&
             (!responseLine.contains("HTTP/1.0") || responseLine.contains("200") ) ) {
            if (!responseLine.contains("HTTP/1.0")) {
              System.out.println(responseLine);
            }
          }
          else {
            System.out.println("There was an error when communicating with the agent");
            break;
          }
        } while (responseLine != null && responseLine.length() > 0);
        try {
        	os.close();
        	is.close();
        } catch (Exception e) {
        	System.out.println(e.toString());
        }
        
        if(action.equals("-stop") || action.equals("stop")) {
        	dummyRequest();
        }
  }

  // Opens one more connection to the agent after a stop request
  private static final void dummyRequest() {
        Socket requestSocket = null;

        if (noSSL) {
          try{
            requestSocket = new Socket("localhost", serverPort);
          } catch (IOException e) {
            Utilities.log("Dummy request" + e.toString(), 0);
            System.exit(1);
          }
        } else {
          try {
            KeyStore myKeyStore = null;

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            SSLContext sslc;
            if (System.getProperty("os.name").toLowerCase().startsWith("os/400") ||
                System.getProperty("os.name").toLowerCase().startsWith("aix") ||
                System.getProperty("os.name").toLowerCase().startsWith("z/os") )
              sslc = SSLContext.getInstance("SSL_TLS");
            else
              sslc = SSLContext.getInstance("TLS");

            myKeyStore = KeyStore.getInstance("PKCS12");
            myKeyStore.load(new FileInputStream(dataDirectory + keyStoreSuffix), ExecutionAgent.keyStorePassword);
            tmf.init(myKeyStore);
            sslc.init(null, tmf.getTrustManagers(), null);
            SocketFactory sf = sslc.getSocketFactory();
            requestSocket = sf.createSocket("localhost", serverPort);
            ((SSLSocket)requestSocket).startHandshake();

          } catch (IOException e) {
            Utilities.log("Dummy request to stop agent " + e.toString(), 0);
            System.exit(1);
          } catch (Exception e) {
            Utilities.log("Could not initialize SSL socket for Dummy Request: " + e.toString(), 0);
            Utilities.printStackTrace(e, 0x80);
          }
        }
  }

  /**
   * Stops a running agent process.
   *
   * @exception Exception
   */
  protected static final void stopAgent() throws Exception {
        File pidFile = new File(dataDirectory + File.separator + "agent.pid");
        BufferedReader fileReader = null;
        String line = null;
        Process jobProcess = null;
        StreamRedirector outputRedirect, errorRedirect;
        char []initialOutput = new char[200];
        char []initialError = new char[200];

        if (!pidFile.exists()) {
           System.out.println("Agent not running or agent.pid file removed");
           return;
        }

        fileReader = new BufferedReader(new FileReader(pidFile));

        line = fileReader.readLine();

        long pid = (NumberFormat.getInstance().parse(line).longValue());

        fileReader.close();

        Utilities.log("Stopping agent with pid " + pid, 0);

        if (System.getProperty("os.name").toLowerCase().startsWith("os/400")) {
          jobProcess = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "kill " + String.valueOf(pid) });
        }
        else {
          jobProcess = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "/bin/kill " + String.valueOf(pid) });
        }
        if (System.getProperty("os.name").toLowerCase().startsWith("os/400")) {
           String os_job_file_encoding = System.getProperty("os400.job.file.encoding");

           try{
                errorRedirect =
                     new StreamRedirector(
                     new BufferedReader
                     (new InputStreamReader(jobProcess.getErrorStream(), os_job_file_encoding)),
                     new BufferedWriter(new OutputStreamWriter(System.err)), initialError);
            }
            catch (UnsupportedEncodingException e){
                  Utilities.log("stopAgent - error redirection failed with " + os_job_file_encoding, 1);
                  throw new Error(e);
            }
        } else
           errorRedirect =
                new StreamRedirector(
                new BufferedReader
                (new InputStreamReader(jobProcess.getErrorStream())),
                new BufferedWriter(new OutputStreamWriter(System.err)), initialError);

        outputRedirect =
             new StreamRedirector(
             new BufferedReader
             (new InputStreamReader(jobProcess.getInputStream())),
             new BufferedWriter(new OutputStreamWriter(System.out)), initialOutput);

        outputRedirect.closeOutput = false;
        errorRedirect.closeOutput = false;

        outputRedirect.start();
        errorRedirect.start();

        int exitValue = jobProcess.waitFor();
        if (exitValue == 0) {
          pidFile.delete();
          System.out.println("Scheduler agent stopped");
          Utilities.log("Agent stopped.", 1);
        }
        else{
          System.out.println("Scheduler agent stop failed with error number: " + exitValue);
          Utilities.log("Scheduler agent stop failed with error number: " + exitValue, 0);
          Utilities.log("Job stop error: " + new String(initialOutput).trim() + " : " +
                                             new String(initialError).trim(), 0);
        }
  }

  /** This function is called after the agent is started to re-generate the lists
    * of sources, their HistoryInfo, and their RequestInfo (which is empty).
    * The Initial list of sources is read from the specified file.
    * Their HistoryInfo come from the repository.
    */

  static final void readFWSourceList() {
     FileInputStream fileStream = null;
     fileWatchSrcInfo srcInfo = null;
     Object resultObject = null;
     ObjectInputStream srcStream = null;
     ArrayList<fileWatchSrcInfo> tmpSources = new ArrayList<fileWatchSrcInfo>();
     String agentData = ExecutionAgent.dataDirectory;
     fileWatchInfo fw_info = null;
     fileWatchHstInfo fwhi = null;
     fileWatchRepos fw_repos = null;
     FileWatcherRun fwRun = null;

     Utilities.log( "Reading file watcher source list from disk", 1);

     if (checkedFWSources) return;
     
     try{
       fileStream = new FileInputStream(fileWatchSources);
     } catch (FileNotFoundException notFound) {
           Utilities.log( "Source list file not found", 4);
           return;
     }
    
     try{
       srcStream = new ObjectInputStream(fileStream);

       Utilities.log("Reading list of file watch sources in " + fileWatchSources, 1);

       while(true){
         resultObject = null;
      
         try {
            resultObject = srcStream.readObject();
         } catch (ClassNotFoundException notFound) {
               throw new Error("Corrupt filewatchsrc.dat file", notFound);
         } catch (EOFException eofe) {
               break;
         }
         if (resultObject.getClass() != fileWatchSrcInfo.class) {
               throw new Error("Corrupt filewatchsrc.dat file");
         }

         // At this point, we have successfully read a source off disk.
         tmpSources.add((fileWatchSrcInfo) resultObject);
       }
     } catch (Exception corrupt){
           if (fileStream != null) {
             try {
                 fileStream.close();
             } catch (IOException e) {
             }
           }

           Utilities.log("Corrupt filewatchsrc.dat file. " + corrupt +
                         "\nSome sources may be ignored", 4);
           Utilities.printStackTrace(corrupt, 128);
           if (System.getProperty("os.name").toLowerCase().contains("windows"))
             System.gc();
           if (!fileWatchSources.delete())
             Utilities.log("Error: deleting filewatchsrc.dat failed.", 4);

           return;
     }
     
     if (tmpSources.size() == 0)
       Utilities.log("Empty source list file", 4);

     for ( int i = 0; i < tmpSources.size(); i++) {
       srcInfo = tmpSources.get(i);

       fwSrc.add(srcInfo);

       fw_repos = new fileWatchRepos();
       fw_repos.srcInfo = srcInfo.deepCopy();

       fwhi = fw_repos.readRepos(agentData);

       fwRepos.add(fw_repos);

       fw_info = new fileWatchInfo();

       fwInfo.add(fw_info);

       fw_info.srcInfo = srcInfo.deepCopy();

       if (fwhi == null) {
         fw_info.fwHst = new fileWatchHstInfo();
         
         fw_info.fwHst.srcInfo = srcInfo.deepCopy();
         
         fw_info.fwHst.fwHstList = new ArrayList<fileWatchHistory>();
       }else
         fw_info.fwHst = fwhi;

       fw_info.fwReq = new fileWatchReqInfo();

       fw_info.fwReq.srcInfo = srcInfo.deepCopy();

       fw_info.fwReq.fwReqList = new ArrayList<fileWatchRequest>();
       fw_info.fwReq.fwCrdList = new ArrayList<fileWatchCred>();

       fwRun = new FileWatcherRun();
       fwRun.srcInfo = srcInfo.deepCopy();
       fileWatchThreads.add(fwRun);
       (new Thread(fwRun)).start();
       
     }
  }

  /** This function writes the vector of fileWatchSrcInfo objects to disk in the
    * specified file (filewatchsrc.dat).
    */
  static final void writeFWSourceList() {
     ObjectOutputStream srcStream = null;
     boolean writeError = false;
     FileOutputStream fos = null;
     fileWatchSrcInfo srcInfo = null;

     Utilities.log("Writing file watcher source list to disk", 1);

     try{
       fos = new FileOutputStream(fileWatchSources, false);
     } catch (FileNotFoundException fne) {
           writeError = true;
           Utilities.log("Unable to open file stream to filewatchsrc.dat file", 4);
     }

     if (!writeError) {
       try{
         srcStream = new ObjectOutputStream(fos);
       }catch (IOException ioe) {
              writeError = true;
              Utilities.log("Unable to open object stream  to filewatchsrc.dat file", 4);
         }

       if (!writeError) {
         for ( int i = 0; i < fwSrc.size(); i++) {
           srcInfo = fwSrc.get(i);

           try{
             srcStream.writeObject(srcInfo);
           } catch (IOException ioe) {
                  writeError = true;
                  Utilities.log("Unable to write to filewatchsrc.dat file", 4);
                  break;
             }
           
         } 
       }
     } 
     try{
       if (fos != null)
         fos.close();
     } catch (IOException ioe) {
            Utilities.log("Unable to close filewatchsrc.dat file", 4);
     }

     if (writeError) 
       if (!fileWatchSources.delete())
         Utilities.log("Error: deleting filewatchsrc.dat failed.", 4);


  }

  /** Reads the file watch sources from disk on first use and asks each source
    * database to resend its file watch requests. Sources the database reports
    * as gone are removed. If not all requests could be sent, a retry is
    * scheduled.
    */
  static final void fetchFWRequests() {

     fileWatchSrcInfo srcInfo = null;
     boolean srcDeleted = false;
     fileWatchRepos fw_repos = null;
     boolean reqs_sent = true;
     FileWatcherRun fwRun = null;
     String agentData = ExecutionAgent.dataDirectory;

     synchronized(fwSrc){
       synchronized(fwInfo){
         if (fwSrc.size() == 0 && !checkedFWSources) {
           readFWSourceList();
           checkedFWSources = true;
           if (fwSrc == null || fwSrc.size() == 0)
             return;
         }

         if (!sentResendReqs) {
           for ( int i = 0; i < fwSrc.size(); i++) {
             srcInfo = fwSrc.get(i);

             if (!srcInfo.reqSent){
               forceFWRequestResend(srcInfo);
               if (!srcInfo.reqSent)    //reqSent will have been set by forceFWRequestResend()
                 reqs_sent = false;
             }
            
             if (srcInfo.deleteSrc) {

               Utilities.log("Removing source", 4);

               Utilities.log("Src size is " +
                              Long.toString(fwSrc.size()), 4);

               Utilities.log("Info size is " +
                              Long.toString(fwInfo.size()), 4);

               Utilities.log("Repos size is " +
                              Long.toString(fwRepos.size()), 4);

               fwSrc.remove(i);
               fwInfo.remove(i);
               
               fw_repos = fwRepos.remove(i);
               
               fw_repos.deleteRepos(agentData);

               fwRun = fileWatchThreads.remove(i);
               fwRun.terminated = true;

               srcDeleted = true;
               i--;
             }
           }
           if (reqs_sent)
             sentResendReqs = true;
         }

         if (srcDeleted)
           writeFWSourceList();

         if (!sentResendReqs) {
           if (resendFWReqsTimer == null)
             resendFWReqsTimer = new Timer();
           resendFWReqsTimer.schedule(new TimerTask() 
                                                               {
                                                                  @Override
                                                                  public void run() 
                                                                  {
                                                                    fetchFWRequests();
                                                                  }
                                                               },
                                      (new Date(System.currentTimeMillis() + submitRetryInterval)));
         }

       }
     }
  }

  /** Adds, updates or removes a file watch request, adding or removing its
    * source as needed. The in-memory lists and the source list on disk are
    * kept up to date.
    */

  static final void handleFileWatchRequest(fileWatchSrcInfo fwSrcInfo, fileWatchCred fwCred, fileWatchRequest fwRequest) {
     int i;
     int j;
     fileWatchSrcInfo srcInfo = null;
     fileWatchInfo fw_info = null;
     fileWatchReqInfo curReqInfo = null;
     fileWatchRequest curReq = null;
     boolean src_modified = false;
     FileWatcherRun fwRun = null;
     fileWatchRepos fw_repos = null;
     String agentData = ExecutionAgent.dataDirectory;

     synchronized(fwSrc){
       synchronized(fwInfo){
         Utilities.log("Handling new file watch request",1);
         Utilities.log(fwSrcInfo.toString(), 4);
         Utilities.log("FileWatch Owner: " + fwRequest.fileWatcherOwner +
                        ", FileWatch Name: " + fwRequest.fileWatcherName +
                        ", Dir Path: " + fwRequest.dirPathName +
                        ", File Name: " + fwRequest.fileName +
                        ", Cred Owner: " + fwRequest.credOwner +
                        ", Cred Name: " + fwRequest.credName +
                        ", Min File Size: " + Long.toString(fwRequest.minFileSize) +
                        ", Steady State Dur: " + Long.toString(fwRequest.steadyStateDur),  4);

         Utilities.log("Src size is " +
                        Long.toString(fwSrc.size()), 4);
         
         Utilities.log("Info size is " +
                        Long.toString(fwInfo.size()), 4);

         Utilities.log("Repos size is " +
                        Long.toString(fwRepos.size()), 4);

         for ( i = 0; i < fwSrc.size(); i++) {
           srcInfo = fwSrc.get(i);

           Utilities.log(srcInfo.toString(), 4);

           if (srcInfo.compare(fwSrcInfo)){
             fw_info = fwInfo.get(i);
             fw_repos = fwRepos.get(i);

             curReqInfo = fw_info.fwReq;

             break;
           }
         }

         if (i < fwSrc.size()) {
           Utilities.log("Found matching file watch source", 4);

           for ( j = 0; j < curReqInfo.fwReqList.size(); j++) {
             curReq = curReqInfo.fwReqList.get(j);

             if (curReq.fileWatcherOwner.equals(fwRequest.fileWatcherOwner) &&
                  curReq.fileWatcherName.equals(fwRequest.fileWatcherName))
               break;
           }

           if (j < curReqInfo.fwReqList.size()) {
             Utilities.log("Found matching file watch request", 4);
             if (fwRequest.fileName != null && !fwRequest.fileName.equals("")) {
               Utilities.log("Updating file watch request", 4);
               curReqInfo.fwReqList.set(j, fwRequest);
               curReqInfo.fwCrdList.set(j, fwCred);
             } else {
               Utilities.log("Removing file watch request", 4);
               curReqInfo.fwReqList.remove(j);
               curReqInfo.fwCrdList.remove(j);
               if (curReqInfo.fwReqList.size() == 0) {
                 Utilities.log("No more requests, removing file watch source", 4);
                 fwSrc.remove(i);
                 fwInfo.remove(i);
                 
                 fw_repos = fwRepos.remove(i);
                 
                 fw_repos.deleteRepos(agentData);

                 fwRun = fileWatchThreads.remove(i);
                 fwRun.terminated = true;

                 src_modified = true;
               }
             }
           } else {
             Utilities.log("New file watch request", 4);
             if (fwRequest.fileName != null && !fwRequest.fileName.equals("")) {
               Utilities.log("Adding file watch request", 4);
               curReqInfo.fwReqList.add(fwRequest);
               curReqInfo.fwCrdList.add(fwCred);
             }
           }
         } else {
           Utilities.log("New file watch source", 4);
           if (fwRequest.fileName != null && !fwRequest.fileName.equals("")) {
             Utilities.log("Adding file watch source and first request", 4);
             fwSrc.add(fwSrcInfo);
             src_modified = true;

             fw_repos = new fileWatchRepos();
             fw_repos.srcInfo = fwSrcInfo.deepCopy();

             fwRepos.add(fw_repos);

             fw_info = new fileWatchInfo();

             fwInfo.add(fw_info);

             fw_info.srcInfo = fwSrcInfo.deepCopy();

             fw_info.fwHst = new fileWatchHstInfo();

             fw_info.fwHst.srcInfo = fwSrcInfo.deepCopy();

             fw_info.fwHst.fwHstList = new ArrayList<fileWatchHistory>();

             fw_info.fwReq = new fileWatchReqInfo();

             fw_info.fwReq.srcInfo = fwSrcInfo.deepCopy();

             fw_info.fwReq.fwReqList = new ArrayList<fileWatchRequest>();
             fw_info.fwReq.fwCrdList = new ArrayList<fileWatchCred>();

             fw_info.fwReq.fwReqList.add(fwRequest);
             fw_info.fwReq.fwCrdList.add(fwCred);

             fwRun = new FileWatcherRun();

             fwRun.srcInfo = fwSrcInfo.deepCopy();

             fileWatchThreads.add(fwRun);

             (new Thread(fwRun)).start();
           }
         }

         if (src_modified) {
           Utilities.log("Updating list of sources on disk", 4);

           writeFWSourceList();
         }
       }
     }
  }

  /** This function causes a source to resend all its unexpired file
    * watch requests to this agent.
    */

  static final void forceFWRequestResend(fileWatchSrcInfo srcInfo) {
     String data = new String();
     URL sourceURL = null;
     URLConnection sourceConn = null;
     BufferedReader cgiReader = null;
     OutputStreamWriter cgiWriter = null;
     String line = null;

     for (int i = 0; i < srcInfo.sourceHosts.size(); i++) {
       try {

          String databaseHost = srcInfo.sourceHosts.get(i);
          int databasePort = srcInfo.sourcePort;
          String protocol = verifyServerAndGetProtocol(databaseHost, databasePort);
          if (protocol == null) {
              String errmsg = "Database is unavailable at " + databaseHost + ":" + databasePort;
              Utilities.log(errmsg, 0x20);
              System.out.println(errmsg);
              continue;
          }
          sourceURL = new URL(protocol + "://" + srcInfo.sourceHosts.get(i) + ":" + srcInfo.sourcePort
                   + "/remote_scheduler_agent/filewatch_request_resend");
       } catch (MalformedURLException e) {
         Utilities.printStackTrace(e, 0x80);
         System.out.println("Invalid database URL: " + sourceURL + ". "
                             + e.getMessage());
         System.out.println();
         return;
       }      

       try {
     
         data = URLEncoder.encode("hostname", "UTF-8") + "=" +
                 URLEncoder.encode(hostName + ":" + Integer.toString(serverPort), "UTF-8");

       } catch (UnsupportedEncodingException e) {
         Utilities.printStackTrace(e, 0x80);
         System.out.println("UTF-8 not supported. " + e.getMessage());
         System.out.println();
         return;
       }

       // Post the data directly through the URL connection
       try {
         sourceConn = sourceURL.openConnection();
         sourceConn.setDoOutput(true);
         sourceConn.setDoInput(true);
            Utilities.log("Connected to :" + srcInfo.sourceHosts.get(i), 0x20);
         cgiWriter = new OutputStreamWriter(sourceConn.getOutputStream(), "UTF-8");
         cgiWriter.write(data);
         cgiWriter.flush();
         cgiWriter.close();
         Utilities.log("Sent data to filewatch_request_resend :" +
                             srcInfo.sourceHosts.get(i), 0x20);

         cgiReader = new BufferedReader
             (new InputStreamReader(sourceConn.getInputStream()));
         while ((line = cgiReader.readLine()) != null) {

            Utilities.log("Received: " + line, 0x20);

            // the source is removed if the database no longer has the file watch
            if (line.startsWith("Request successful"))
            {
              if (line.equals("Request successful, file watch does not exist"))
                srcInfo.deleteSrc = true;
              srcInfo.reqSent = true;
            }
         }
         cgiReader.close();

         break;

       } catch (IOException ioe) {
       
         if (i + 1 < srcInfo.sourceHosts.size())
           continue;
         else
           Utilities.log("Resend request failed", 2);
       }
     }
  }

  /** Sends file watch results to the source database, trying each host of
    * the source. If no host can be reached, the results are stored for a later
    * retry, or an IOException is thrown when throwNetworkError is set.
    */
  static final void returnFileWatchResults(fileWatchResInfo finfo, boolean throwNetworkError)
  	throws MalformedURLException,
             UnsupportedEncodingException,
             IOException {

     String data = new String();
     URLConnection sourceConn = null;
     String line = null;
     URL sourceURL = null;
     OutputStreamWriter cgiWriter = null;
     BufferedReader cgiReader = null; 
     ArrayList<fileWatchResult> fw_res_list = finfo.fwResList;
    
     Utilities.log("Returning file watch results to :" + finfo.srcInfo.toString(), 36);
     
     for (int i = 0; i < fw_res_list.size(); i++) {
       fileWatchResult cur_fw_res = fw_res_list.get(i);
       
       if (i != 0)
         data += "&";
      
       data += URLEncoder.encode("hostname", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_res.hostname, "UTF-8");
       data += "&" + URLEncoder.encode("dirPathName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_res.dirPathName, "UTF-8");
       data += "&" + URLEncoder.encode("fileName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_res.fileName, "UTF-8");
       data += "&" + URLEncoder.encode("fileSize", "UTF-8") + "=" +
       				URLEncoder.encode(Long.toString(cur_fw_res.fileSize), "UTF-8");
       data += "&" + URLEncoder.encode("arrivalTime", "UTF-8") + "=" +
       				URLEncoder.encode(Long.toString(cur_fw_res.arrivalTime), "UTF-8");
       
       for (int j = 0; j < cur_fw_res.matchingRequests.size(); j++){
         fileWatchRequest cur_fw_req = cur_fw_res.matchingRequests.get(j);
      
         data += "&" + URLEncoder.encode("fileWatcherOwner", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.fileWatcherOwner, "UTF-8");
         data += "&" + URLEncoder.encode("fileWatcherName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.fileWatcherName, "UTF-8");
         data += "&" + URLEncoder.encode("dirPathName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.dirPathName, "UTF-8");
         data += "&" + URLEncoder.encode("fileName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.fileName, "UTF-8");
         data += "&" + URLEncoder.encode("credOwner", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.credOwner, "UTF-8");
         data += "&" + URLEncoder.encode("credName", "UTF-8") + "=" +
       				URLEncoder.encode(cur_fw_req.credName, "UTF-8");
         data += "&" + URLEncoder.encode("minFileSize", "UTF-8") + "=" +
       				URLEncoder.encode(Long.toString(cur_fw_req.minFileSize), "UTF-8");
         data += "&" + URLEncoder.encode("steadyStateDur", "UTF-8") + "=" +
       				URLEncoder.encode(Long.toString(cur_fw_req.steadyStateDur), "UTF-8");
      }
    }

    data += "&" + URLEncoder.encode("submit", "UTF-8") + "=" +
       URLEncoder.encode("Submit", "UTF-8");

    Utilities.log("Results: " + data, 4);

    for (int i = 0; i < finfo.srcInfo.sourceHosts.size(); i++) {

      String databaseHost = finfo.srcInfo.sourceHosts.get(i);
      int databasePort = finfo.srcInfo.sourcePort;
      String protocol = verifyServerAndGetProtocol(databaseHost, databasePort);
      if (protocol == null) {
          String errmsg = "Database is unavailable at " + databaseHost + ":" + databasePort;
          Utilities.log(errmsg, 0x20);
          System.out.println(errmsg);
          if (i+1 == finfo.srcInfo.sourceHosts.size()) {
              if (throwNetworkError) {
                 Utilities.log("Could not get any protocol", 2);
                 throw new IOException("Could not get protocol");
              } else {
                 synchronized (pendingFWResults) {
                     Utilities.log("Unable to get protocol, add to pending results", 4);
                     updatePendingFWResults(finfo);
                 }
              }
          }
          continue;
      }
 
      sourceURL = new URL(protocol + "://" + finfo.srcInfo.sourceHosts.get(i) + ":"
                   + finfo.srcInfo.sourcePort + "/remote_scheduler_agent/!submit_filewatch_results");

      Utilities.log("URL: " + sourceURL.toString(), 4);
       // Post the data directly through the URL connection
       try {
  
         sourceConn = sourceURL.openConnection();

         sourceConn.setDoOutput(true);

         sourceConn.setDoInput(true);

         Utilities.log("Connected to :" + finfo.srcInfo.sourceHosts.get(i), 0x20);

         cgiWriter = new OutputStreamWriter(sourceConn.getOutputStream(), "UTF-8");
         
         cgiWriter.write(data);

         cgiWriter.flush();

         cgiWriter.close();

         Utilities.log("Sent data to submit_filewatch_results :" + finfo.srcInfo.sourceHosts.get(i), 0x20);

         cgiReader = new BufferedReader
             (new InputStreamReader(sourceConn.getInputStream()));

         while ((line = cgiReader.readLine()) != null) {

            Utilities.log("Received: " + line, 0x20);

         }
         cgiReader.close();

       } catch (IOException ioe) {

         Utilities.log("Submitting File Watch Results Failed, error is " + ioe.toString(), 0x02);

         if (i+1 < finfo.srcInfo.sourceHosts.size()) {
           Utilities.log("Value of i is " + Long.toString(i) + " Hosts size is " +
                         Long.toString(finfo.srcInfo.sourceHosts.size()), 4);
           continue;
         }
         else {
            if (throwNetworkError) {
              Utilities.log("Throwing network error", 2);
              throw ioe;
            }
            else {
              synchronized (pendingFWResults) {
                 Utilities.log("Updating FW pending results", 4);
                 updatePendingFWResults(finfo);
              }
            }
         }
       }

       Utilities.log("XX Exiting normally after submitting filewatch results ", 4);
       return;
    }
  }


  /**
   * Returns the status of a job run to the database.  If the results can't be
   * submitted, they are stored for a later retry.
   *
   * @param myJobRequest
   * object fully containing all the job details.
   * @param throwNetworkError
   * whether to throw the network error instead of storing the results for a retry
   */
  static final void returnJobResults(JobRequest myJobRequest, boolean throwNetworkError)
  	throws MalformedURLException,
             UnsupportedEncodingException,
             IOException
  {
     String data = new String();
     URL dbURL = null;
     URLConnection dbConn = null;
     OutputStreamWriter cgiWriter = null;
     BufferedReader cgiReader = null;
     String line = null;
     boolean failed = false;
     boolean encrypt_results = false;
     String stdErrString = new String(myJobRequest.stdErr).trim();

     //Cut stderr down to 500 characters.
     stdErrString = stdErrString.length() <= 500 ? stdErrString : stdErrString.substring(0,500);

     data += URLEncoder.encode("job_owner", "UTF-8") + "=" +
       URLEncoder.encode(myJobRequest.jobOwner, "UTF-8");
     data += "&" + URLEncoder.encode("job_name", "UTF-8") + "=" +
       URLEncoder.encode(myJobRequest.jobName, "UTF-8");
     data += "&" + URLEncoder.encode("job_subname", "UTF-8") + "=" +
       URLEncoder.encode(myJobRequest.jobSubname, "UTF-8");
     data += "&" + URLEncoder.encode("start_date", "UTF-8") + "=" +
       URLEncoder.encode(Long.toString(myJobRequest.startDate.getTime()), "UTF-8");
     data += "&" + URLEncoder.encode("run_duration", "UTF-8") + "=" +
       URLEncoder.encode(Long.toString(myJobRequest.runDuration.longValue()), "UTF-8");
     data += "&" + URLEncoder.encode("cpu_used", "UTF-8") + "=";
     data += "&" + URLEncoder.encode("error_number", "UTF-8") + "=" +
       URLEncoder.encode(Integer.toString(myJobRequest.exitValue.intValue()), "UTF-8");

     data += "&" + URLEncoder.encode("error_text", "UTF-8") + "=" +
             URLEncoder.encode(stdErrString, "UTF-8");

     data += "&" + URLEncoder.encode("output_text", "UTF-8") + "=" +
             URLEncoder.encode(new String(myJobRequest.stdOut).trim(), "UTF-8");

     data += "&" + URLEncoder.encode("request_id", "UTF-8") + "=" +
             URLEncoder.encode(new Long(myJobRequest.requestId).toString(), "UTF-8");
     data += "&" + URLEncoder.encode("add_info", "UTF-8") + "=";

     if(myJobRequest.jobLogId != null) 
       data += URLEncoder.encode("EXTERNAL_LOG_ID=\"" + myJobRequest.jobLogId + "\"", "UTF-8");

     if(myJobRequest.osUsername != null) {
       if (myJobRequest.jobLogId != null)
          data += URLEncoder.encode(",\n", "UTF-8");
       data += URLEncoder.encode("USERNAME=\"" + myJobRequest.osUsername + "\"", "UTF-8");
     }
     data += "&" + URLEncoder.encode("submit", "UTF-8") + "=" +
       URLEncoder.encode("Submit", "UTF-8");

     Utilities.log("Results: " + data, 0x08);

     if(databaseList.get(myJobRequest.sourceDB) != null &&
        databaseList.get(myJobRequest.sourceDB).secretKey != null) {
        String data2 = new String();
        String curTime = Long.toString(System.currentTimeMillis());
        encrypt_results = true;
        data += "&" + URLEncoder.encode("logging_level", "UTF-8") + "=" +
                URLEncoder.encode(new Long(myJobRequest.loggingLevel).toString(), "UTF-8");
        data += "&" + URLEncoder.encode("store_output", "UTF-8") + "=" +
                URLEncoder.encode(new Long(myJobRequest.storeOutput).toString(), "UTF-8");
        data += "&" + URLEncoder.encode("std_err_length", "UTF-8") + "=" +
                URLEncoder.encode(new Long(myJobRequest.stdErrLength).toString(), "UTF-8");
        data += "&" + URLEncoder.encode("std_out_length", "UTF-8") + "=" +
                URLEncoder.encode(new Long(myJobRequest.stdOutLength).toString(), "UTF-8");
        Utilities.log("Results with addings: " + data, 0x08);
        String nonce;
        byte[] encJobResults;
        try{
           byte []nonceBytes = new byte[16];
           (new SecureRandom()).nextBytes(nonceBytes);
           nonce = Utilities.encodeBytes(nonceBytes);
           MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
           SecretKey databaseSecretKey = databaseList.get(myJobRequest.sourceDB).secretKey;
           shaDigest.update(new String(Utilities.encodeBytes(databaseSecretKey.getEncoded()) +
                                       nonce + curTime + hostName).getBytes("UTF-8"));

           byte[] encryptorBytes = new byte[16];
           System.arraycopy(shaDigest.digest(), 0, encryptorBytes, 0, encryptorBytes.length);

           SecretKeySpec aesKeySpec = new SecretKeySpec(encryptorBytes, "AES");
           Cipher resultsEncryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
           resultsEncryptor.init(Cipher.ENCRYPT_MODE, aesKeySpec, 
                                        new IvParameterSpec(nonceBytes));

           encJobResults = resultsEncryptor.doFinal(data.getBytes("UTF-8"));

        } catch (GeneralSecurityException e) {
             Utilities.printStackTrace(e, 128);
             Utilities.log("ERROR: Couldn't encrypt job results: " + e, 0);
             throw new IOException("Error: Couldn't encrypt job results:" + e);
        }

        data2 += URLEncoder.encode("agent_host", "UTF-8") + "=" +
                 URLEncoder.encode(hostName, "UTF-8");

        data2 += "&" + URLEncoder.encode("job_results", "UTF-8") + "=" +
                 URLEncoder.encode(Utilities.encodeBytes(encJobResults), "UTF-8");
        data2 += "&" + URLEncoder.encode("nonce", "UTF-8") + "=" +
                 URLEncoder.encode(nonce, "UTF-8");
        data2 += "&" + URLEncoder.encode("current_date", "UTF-8") + "=" +
                 URLEncoder.encode(curTime, "UTF-8");
        data2 += "&" + URLEncoder.encode("agent_name", "UTF-8") + "=";
        if (agentName != null) {
          data2 += URLEncoder.encode(agentName, "UTF-8");
        }
        data2 += "&" + URLEncoder.encode("submit", "UTF-8") + "=" +
                 URLEncoder.encode("Submit", "UTF-8");
        data = data2;
     }

     Vector<String> allHosts = new Vector<String>();
     allHosts.add(myJobRequest.source);
     allHosts.addAll(myJobRequest.racSources);
     
     for (int i = 0; i < allHosts.size(); i++) {

      String databaseHost = allHosts.get(i);
      int databasePort = myJobRequest.sourcePort;
      String protocol = verifyServerAndGetProtocol(databaseHost, databasePort);
      if (protocol == null) {
          String errmsg = "Database is unavailable at " + databaseHost + ":" + databasePort;
          Utilities.log(errmsg, 0x20);
          System.out.println(errmsg);
          if (i+1 == allHosts.size()) {
              if (throwNetworkError)
                 throw new IOException(errmsg);
              synchronized (pendingResults) {
                 updatePendingResults(myJobRequest);
              }
          }
          continue;
      }

      if( encrypt_results) {
         dbURL = new URL(protocol + "://" + allHosts.get(i) + ":" + myJobRequest.sourcePort
              + "/remote_scheduler_agent/submit_job_results2");    
      }
      else{
         dbURL = new URL(protocol + "://" + allHosts.get(i) + ":" + myJobRequest.sourcePort
              + "/remote_scheduler_agent/submit_job_results");
      }
      Utilities.log("Returning job results to :" + dbURL.toString(), 0x28);
      failed = false;
 
       // Post the data directly through the URL connection
       try {
         dbConn = dbURL.openConnection();
         dbConn.setDoOutput(true);
         dbConn.setDoInput(true);
         Utilities.log("Connected to :" + allHosts.get(i), 0x20);
         cgiWriter = new OutputStreamWriter(dbConn.getOutputStream(), "UTF-8");
         cgiWriter.write(data);
         cgiWriter.flush();
         cgiWriter.close();

         Utilities.log("Sent data to submit_job_results :" + allHosts.get(i), 0x20);
         cgiReader = new BufferedReader
             (new InputStreamReader(dbConn.getInputStream()));
         failed = false;
         while ((line = cgiReader.readLine()) != null) {
            if (line.startsWith("Job Run Completion Failed")) failed = true;
            if (failed) {
              Utilities.log("Database Error on Submit: " + line, 0x22);
            } else {
              Utilities.log("Received: " + line, 0x20);
            }
            //
            // REQUEST_ID filter handles AqGetException and the generic 27465 that 
            // has REQUEST_ID in message line
            //
            if (line.startsWith("Error: ORA-27476") || line.startsWith("Error: ORA-27465") && line.contains("REQUEST_ID")){
               failed = false;
               Utilities.log("Not retrying job results submission.", 0x22);
            }          
         }
         cgiReader.close();

         if (failed) {
           throw new IOException("Database returned error");
         }

         jobRequestsReceived.remove(myJobRequest.jobKey);

       } catch (IOException ioe) {  
         if (!failed && i < allHosts.size()-1) {
             Utilities.log("Submitting results failed with error: " + ioe, 0x02);
             continue;
         }

         if (throwNetworkError)
             throw ioe;

         Utilities.log("Submitting results failed with error: " + ioe, 0x02);
            
         synchronized (pendingResults) {
             Utilities.log("Submitting results failed, adding to pendingresults - " + myJobRequest.jobKey, 0x02);
             updatePendingResults(myJobRequest);
         }
       }
       return;
     }

  }

  /**
   * Updates the pending file watch results file with the information passed in by the argument
   * This method is synchronized by the calling methods.
   *
   * @param finfo
   * the file watch results to store.
   */
  private static final void updatePendingFWResults(fileWatchResInfo finfo)  
                                    throws IOException {
     ObjectOutputStream jobStateStream = null;
     FileOutputStream fos = null;

     Utilities.log("Updating pending results", 4);

     fos = new FileOutputStream(pendingFWResults, true);

     if (pendingFWResults.exists() && pendingFWResults.length()>0) {
       // Can't simply append as the ObjectOutputStream embeds type information at the beginning of a stream
       Utilities.log("Appending to output stream", 4);
       jobStateStream = new AppendingObjectOutputStream(fos);
     }
     else
       //First item in the stream, write stream information
       {
       Utilities.log("First item in output stream", 4);
       jobStateStream = new ObjectOutputStream(fos);
       }
     Utilities.log("Writing to file", 4);
     jobStateStream.writeObject(finfo);
     fos.close();

     if (pendingFWResultsTimer == null){
       Utilities.log("Creating new timer", 4);
       pendingFWResultsTimer = new Timer();
       pendingFWResultsTimer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                             retryPendingFWResults();
                                           }
                                         },
                                      new Date(System.currentTimeMillis() + submitRetryInterval));
     }
  }

  /**
   * Updates the pending results file with the information passed in by the argument
   * This method is synchronized by the calling methods.
   *
   * @param myJobRequest
   * object fully containing all the job details.
   */
  private static final void updatePendingResults(JobRequest myJobRequest) 
                                    throws IOException {
     ObjectOutputStream jobStateStream = null;
   
     FileOutputStream fos = new FileOutputStream(pendingResults, true);
     if (pendingResults.exists() && pendingResults.length() > 0) {
       // Can't simply append as the ObjectOutputStream embeds type information
       // at the beginning of a stream
       jobStateStream = new AppendingObjectOutputStream(fos);
     } else
       //First item in the stream, write stream information
       {
       jobStateStream = new ObjectOutputStream(fos);
       }
     jobStateStream.writeObject(myJobRequest);
     fos.close();

     if (pendingResultsTimer == null){
       pendingResultsTimer = new Timer();
       pendingResultsTimer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                             retryPendingResults();
                                           }
                                         },
                                      new Date(System.currentTimeMillis() + submitRetryInterval));
     }
  }


  /**
   * Attempts to resend the file watch results that could not be returned correctly.
   * Once all results have been submitted, or discarded, this method cleans up after
   * itself, disposing of the timer.
   */
  private static final void retryPendingFWResults() {
     fileWatchResInfo curResult = null;
     Object resultObject = null;
     ObjectInputStream resultsStream = null;
     FileInputStream fileStream = null;
     Hashtable<String, fileWatchResInfo> oldPendingResults = new Hashtable<String, fileWatchResInfo>();
     Hashtable<String, fileWatchResInfo> newPendingResults = new Hashtable<String, fileWatchResInfo>();
     boolean needToRewrite = false;
     
     synchronized (pendingFWResults) {
       if (!pendingFWResults.exists() || pendingFWResults.length() == 0) {
         pendingFWResultsTimer = null;
         return;
       }

       try{
           Utilities.log("Opening retry results stream", 4);
           fileStream = new FileInputStream(pendingFWResults);
       } catch (FileNotFoundException notFound) {
            return;
       }
       
       try{
         resultsStream = new ObjectInputStream(fileStream);

         Utilities.log("Retrying submission of pending file watch results in " + pendingFWResults,1);

         while(true){
           resultObject = null;
           try{
             resultObject = resultsStream.readObject();
           }catch (ClassNotFoundException notFound) {
                    throw new Error("Corrupt pendingfwresults.dat file", notFound);
           }catch (EOFException eofe) {
                fileStream.close(); //Truncate the file
                break; //All done
           }

           if (resultObject.getClass() != fileWatchResInfo.class) {
             throw new Error("Corrupt pendingfwresults.dat file");
           }

           // At this point, we have successfully read a result from disk. So we add
           // it to the list of old records.

           curResult =  (fileWatchResInfo) resultObject;
           curResult.FWKey = new String(curResult.srcInfo.sourceDB + ":" +
                                        new Long(curResult.checkTime).toString() );

           Utilities.log("Adding result " + curResult.FWKey + " to old results", 4);

           oldPendingResults.put(curResult.FWKey, curResult);

         }
       }catch (Exception corrupt){
          if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
            }
          }
          Utilities.log("Error: corrupt pendingfwresults.dat file. " + corrupt +
                            "\nSome file watch results may be discarded", 4);
          Utilities.printStackTrace(corrupt, 128);
          if (System.getProperty("os.name").toLowerCase().contains("windows"))
            System.gc();
          if (!pendingFWResults.delete())
            Utilities.log("Error: deleting pendingfwresults.dat failed.", 4);
          pendingFWResultsTimer = null;
          return;
       }
    
       for (fileWatchResInfo pendingResult : oldPendingResults.values()) {
         Utilities.log("Retrying submitting file watch result for " + pendingResult.FWKey, 4);
         try{
           returnFileWatchResults(pendingResult, true);
           needToRewrite = true;
         }catch (IOException ioe){
            if (System.currentTimeMillis() - pendingResult.checkTime > maxResultRetryDelay) {
              Utilities.log("Retrying too long. Discarding file watch results for for - " +
                            pendingResult.FWKey, 1);
              needToRewrite = true;
              continue;
            }
            Utilities.log("Retrying failed, will retry later - " +
                           pendingResult.FWKey, 4);
            Utilities.log("Error is: " + ioe, 4);
           
            newPendingResults.put(pendingResult.FWKey, pendingResult);
         }
       }
       if (needToRewrite || newPendingResults.size() == 0) {
         if (System.getProperty("os.name").toLowerCase().contains("windows"))
           System.gc();
         if (!pendingFWResults.delete())
           Utilities.log("Error: deleting pendingfwresults.dat failed.", 0);
         if (newPendingResults.size() == 0) {
           Utilities.log("All retries succeeded, returning ", 4);
           pendingFWResultsTimer = null;
           return;
         }
         for (fileWatchResInfo pendingResult : newPendingResults.values()) {
           Utilities.log("Readding pending result for " + pendingResult.FWKey, 4);
           try{
             updatePendingFWResults(pendingResult);
           }catch (IOException ioe){
              Utilities.log("Can't write to pendingfwresults.dat file." +
                            " Some job results may be discarded. " + ioe.getMessage(), 0);
              Utilities.printStackTrace(ioe, 128);
              break;
           }
         }
       }

       if (pendingFWResultsTimer == null)
         pendingFWResultsTimer = new Timer();
       pendingFWResultsTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                          retryPendingFWResults();
                                        }
                                      },
                                      new Date(System.currentTimeMillis() + submitRetryInterval));
     }
     return;
  }

  
  /**
   * Attempts to resend the job results that could not be returned correctly.
   * Once all results have been submitted, or discarded, this method cleans up after
   * itself, disposing of the timer.
   */
  private static final void retryPendingResults() {
     JobRequest curRequest = null;
     Object requestObject = null;
     ObjectInputStream resultsStream = null;
     FileInputStream fileStream = null;
 	 Hashtable<String, JobRequest> oldPendingResults = new Hashtable<String, JobRequest>();
     Hashtable<String, JobRequest> newPendingResults = new Hashtable<String, JobRequest>();
     boolean needToRewrite = false;
     
     synchronized (pendingResults) {
       if (!pendingResults.exists() || pendingResults.length() == 0) {
         pendingResultsTimer = null;
         return;
       }

       try{
         fileStream = new FileInputStream(pendingResults);
       } catch (FileNotFoundException notFound) {
           return;
       }
     
       try{
         resultsStream = new ObjectInputStream(fileStream);

         Utilities.log("Retrying submission of pending job results in " + pendingResults,1);
         while(true){
           requestObject = null;
           try{
             requestObject = resultsStream.readObject();
           }catch (ClassNotFoundException notFound) {
                    throw new Error("Corrupt pendingresults.dat file", notFound);
           }catch (EOFException eofe) {
                    fileStream.close(); //Truncate the file
                    break; //All done
           }
       
           if (requestObject.getClass() != JobRequest.class) {
             throw new Error("Corrupt pendingresults.dat file");
           }
       
           // At this point, we have successfully read a job from disk. So we add
           // it to the list of old records.
           curRequest =  (JobRequest) requestObject;
           curRequest.jobKey = new String(curRequest.sourceDB + ":\"" + curRequest.jobOwner +
                                          "\".\"" + curRequest.jobName + "\".\"" +
                                          curRequest.jobSubname + "\"");

           oldPendingResults.put(curRequest.jobKey, curRequest);
         }
       }catch (Exception corrupt){
           if (fileStream != null) {
             try {
                 fileStream.close();
             } catch (IOException e) {
             }
           }
           Utilities.log("Error: corrupt pendingresults.dat file. " + corrupt +
               "\nSome job results may be discarded", 0);
           Utilities.printStackTrace(corrupt, 128);
           if (System.getProperty("os.name").toLowerCase().contains("windows"))
             System.gc();
           if (!pendingResults.delete())
             Utilities.log("Error: deleting pendingresults.dat failed.", 0);
           pendingResultsTimer = null;
           return;
       }

       for (JobRequest pendingResult : oldPendingResults.values()) {
         Utilities.log("Retrying submitting job result for " + pendingResult.jobKey, 0x08);
         try{
           returnJobResults(pendingResult, true);
           needToRewrite = true;
         }catch (IOException ioe){
            if (System.currentTimeMillis() - pendingResult.startDate.getTime() - pendingResult.runDuration > maxResultRetryDelay) {
              Utilities.log("Retrying too long. Discarding job results for for - " +
                            pendingResult.jobKey, 1);
              needToRewrite = true;
              continue;
            }
            Utilities.log("Retrying failed, will retry later - " +
                           pendingResult.jobKey, 0x08);
            Utilities.log("Error is: " + ioe, 0x08);
           
            newPendingResults.put(pendingResult.jobKey, pendingResult);
         }
       }
       if (needToRewrite || newPendingResults.size() == 0) {
         if (System.getProperty("os.name").toLowerCase().contains("windows"))
           System.gc();
         if (!pendingResults.delete())
           Utilities.log("Error: deleting pendingresults.dat failed.", 0);
         if (newPendingResults.size() == 0) {
           pendingResultsTimer = null;
           return;
         }
         for (JobRequest pendingResult : newPendingResults.values()) {
           Utilities.log("Reading pending result for " + pendingResult.jobKey, 0x08);
           try{
             updatePendingResults(pendingResult);
           }catch (IOException ioe){
              Utilities.log("Can't write to pendingresults.dat file." +
                            " Some job results may be discarded. " + ioe.getMessage(), 0);
              Utilities.printStackTrace(ioe, 128);
              break;
           }
         }
       }

       if (pendingResultsTimer == null)
         pendingResultsTimer = new Timer();
       pendingResultsTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                          retryPendingResults();
                                        }
                                      },
                                      new Date(System.currentTimeMillis() + submitRetryInterval));
     }
  }

  
  /** This function updates the list of old records in the specified
    * fileWatchHstInfo structure for the indicated source.
    */
  public static final void saveFileWatchHistory(fileWatchHstInfo fwhi) {
    int i;
    int j;
    fileWatchInfo fwi = null;
    fileWatchHstInfo fwhi2 = null;
    fileWatchHistory fwh = null;
    fileWatchRepos fwr = null;
    String agentData = ExecutionAgent.dataDirectory;

    Utilities.log("Saving file watch history for database " + fwhi.srcInfo.sourceDB, 1);

    synchronized (fwInfo) {
      for (i = 0; i < fwInfo.size(); i++) {
        fwi = fwInfo.get(i);

        if (fwi.srcInfo.compare(fwhi.srcInfo))
          break;
      }

      if (i < fwInfo.size() && fwi != null) {
        fwhi2 = new fileWatchHstInfo();
        fwhi2.srcInfo = fwhi.srcInfo.deepCopy();
        fwhi2.fwHstList = new ArrayList<fileWatchHistory>();

        for (j = 0; j < fwhi.fwHstList.size(); j++) {
          fwh = fwhi.fwHstList.get(j);

          if (!fwh.deleteElem.equals("Y")) {
            fwh.insertElem = "N";
            fwhi2.fwHstList.add(fwh);
          }
        }

        Utilities.log("Saving in-memory copy of file watch history for database " + 
                        fwhi.srcInfo.sourceDB, 4);

        fwi.fwHst = fwhi2.deepCopy();
        
        synchronized (fwRepos) {
          for (i = 0; i < fwRepos.size(); i++) {
            fwr = fwRepos.get(i);

            if (fwr.srcInfo.compare(fwhi.srcInfo))
              break;
          }

          if (i < fwRepos.size()) {
            Utilities.log("Saving disk copy of file watch history for database " + 
                            fwhi.srcInfo.sourceDB, 4);

            fwr.writeRepos(fwhi2, agentData);
          } 
          else
            Utilities.log("History repository information not found for database " + 
                            fwhi.srcInfo.sourceDB, 4);
        }
      } 
      else
        Utilities.log("File watch information not found for database " + 
                        fwhi.srcInfo.sourceDB, 4);
    }
  }

  // Replaces a leading '?' in the file name with the agent home directory
  private static final String expandFileName(String fileName) {
     String sch_home_env;
     StringBuilder expanded_fname;

     if (fileName.charAt(0) != '?')
        return fileName;
     
     //replace ? with home dir if set

     sch_home_env = AgentProperty.EXECUTION_AGENT_HOME.get();
     
     expanded_fname =
            new StringBuilder();

     if(sch_home_env == null || sch_home_env.trim().equals("") || sch_home_env.trim().equals("null"))
        sch_home_env = AgentProperty.AGENT_IN_ORACLE_HOME.get(); 

     if(sch_home_env == null || sch_home_env.trim().equals("") || sch_home_env.trim().equals("null") ) {
        Utilities.log("Scheduler Agent home is not set", 2);
        return fileName;
     }

     expanded_fname.setLength(fileName.length() + sch_home_env.length());
     expanded_fname.append(sch_home_env);
     expanded_fname.append(fileName.substring(1));
     return expanded_fname.toString().trim();
    
  }

  /**
  * Returns the Oracle base home for the given Oracle home through the native
  * orabase library, or null if it can't be determined.
  */
  public static String getOraBaseHome(String oracleHome) {

      String oracleBaseHome = null;
      String orabaseLibPath = null;
      try {
         if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            if (oracleHome != null && !oracleHome.trim().equals("")) {
               orabaseLibPath =
                  oracleHome + File.separator +
                     "bin"   + File.separator +
                     SchdAgntConsts.ORABASE_LIB_PREFIX + "orabase" + SchdAgntConsts.ORABASE_LIB_SUFIX;
               if(Files.exists(Paths.get(orabaseLibPath))){
                  oracleBaseHome = orabase.getOraBaseHome (oracleHome);
               } else {
                  System.err.println(orabaseLibPath+" does not exist");
               }
            } else
               System.err.println("Oracle home is " + oracleHome);
         } else       
            oracleBaseHome = orabase.getOraBaseHome (oracleHome);
      } catch (UnsatisfiedLinkError | SecurityException ex) {
        ex.printStackTrace(System.err);
      }

      return oracleBaseHome;
  }

  /**
  * Returns the Oracle base config for the given Oracle home through the native
  * orabase library, or null if it can't be determined.
  */
  public static String getOraBaseConfig (String oracleHome) {
      String oracleBaseConfig = null;
      String orabaseLibPath = null;
      try {
         if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            if (oracleHome != null && !oracleHome.trim().equals("")) {
               orabaseLibPath =
                  oracleHome + File.separator +
                     "bin"   + File.separator +
                     SchdAgntConsts.ORABASE_LIB_PREFIX + "orabase" + SchdAgntConsts.ORABASE_LIB_SUFIX;
               if(Files.exists(Paths.get(orabaseLibPath))){
                  oracleBaseConfig = orabase.getOraBaseConfig (oracleHome);
               } else {
                  System.err.println(orabaseLibPath+"does not exist");
               }
            } else
               System.err.println("Oracle home is " + oracleHome);
         } else
            oracleBaseConfig = orabase.getOraBaseConfig (oracleHome);
      } catch (UnsatisfiedLinkError | SecurityException ex) {
       ex.printStackTrace(System.err);
      }

      return oracleBaseConfig;
   }
}

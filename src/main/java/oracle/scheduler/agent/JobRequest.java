package oracle.scheduler.agent;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A request received from a database: the job or action to run, who runs it,
 * where its results go, and, once run, its results. Requests are kept in
 * pendingjobs.dat and pendingresults.dat across shut-downs.
 */
final class JobRequest implements Serializable {

  /**
   * Kept fixed so that requests written to pendingjobs.dat by an earlier run can still be read
   * back after compatible changes to this class.
   */
  private static final long serialVersionUID = 1L;

  /** RUN, STOP, STORED_PROCEDURE, EXTERNAL_SCRIPT, PUT_FILE, INFO, ... */
  String action = "";
  /** RECEIVED, then RESULTS_SENT once the results went back to the database */
  String state = "RECEIVED";
  String command = null;
  Vector<String> args = new Vector<String>();

  String jobOwner = null;
  String jobName = null;
  /**
   * Empty rather than null because it goes into the job key between quotes. A job with no subname
   * gets the key ending in .\"\" rather than the text null.
   */
  String jobSubname = "";
  String jobId = null;
  /**
   * Not relied on after a restart: recoverPendingJobs rebuilds it from sourceDB, jobOwner, jobName
   * and jobSubname for each request it reads.
   */
  String jobKey = null;
  /** The name of the job's log files in the data folder (job_<id>...) */
  String jobLogId = null;
  long requestId = 0;

  String userName = null;
  String password = null;
  String domain = null;
  String osUsername = null;
  String connectUserName = null;
  String connectPassword = null;
  String databaseRole = null;
  String credentialOwner = null;
  String credentialName = null;
  String connectCredentialOwner = null;
  String connectCredentialName = null;

  /** The database host to return the results to, its RAC hosts, and its port */
  String source = null;
  Vector<String> racSources = new Vector<String>();
  Integer sourcePort = null;
  /** The global name of the requesting database */
  String sourceDB = null;
  String version = null;
  String databaseId = null;

  String fileName = null;
  String filePermissions = null;
  int contentLength = -1;
  boolean force = false;

  String jobStart = null;
  String jobScheduledStart = null;
  String windowStart = null;
  String windowEnd = null;
  String chainId = null;
  String destinationOwner = null;
  String destinationName = null;
  String jobDestId = null;
  String dbLogId = null;
  long loggingLevel = 0;
  long storeOutput = 0;

  Date startDate = null;
  Long runDuration = null;
  Integer exitValue = null;
  /** The start of the job's standard output and standard error */
  char[] stdOut = new char[512];
  char[] stdErr = new char[1024];
  long stdOutLength = 0;
  long stdErrLength = 0;
}

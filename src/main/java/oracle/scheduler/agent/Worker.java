/*
 * Serves one database connection at a time on a pooled thread. run() waits until setSocket hands
 * it a socket, then receiveRequest parses an HTTP GET whose headers carry the request, checks its
 * signature, user and source, and answers on the socket. Small actions finish inline; a job is
 * left for run() to start, queue or stop. runRequest launches each job or file transfer as a child
 * process through the login wrapper, feeding credentials, flags, command and arguments on its
 * standard input, and records the process in static tables keyed by jobKey so stopRequest and INFO
 * can find it. Job ids, the job log, the pending-jobs file and the nonce cache are shared state,
 * each written under its own lock, and after a request the thread parks in spareThreads or ends
 * when that pool is full.
 */
package oracle.scheduler.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownServiceException;
import java.rmi.AccessException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class Worker extends ExecutionAgent implements Runnable{
	/**
	 * Request header names. receiveRequest compares each name exactly, except RAC-Source and
	 * Argument, which match any name starting with them, so several can be sent and they collect
	 * in arrival order.
	 */
	private static final String JOB_ID = "Job-Id"; 	
	private static final String JOB_NAME = "Job-Name";
	private static final String JOB_SUBNAME = "Job-Subname";
  	private static final String JOB_OWNER = "Job-Owner";
  	private static final String ACTION = "Action";
  	private static final String COMMAND = "Command";
  	private static final String USERNAME = "Username";
  	private static final String PASSWORD = "Password";
  	private static final String DOMAIN = "Domain";
	private static final String SOURCE = "Source";
	private static final String RACSOURCE = "RAC-Source";
	private static final String SOURCE_PORT = "Source-Port";
	private static final String ARGUMENT = "Argument";
	private static final String FILENAME = "File-Name";
  	private static final String FILEPERMISSIONS = "File-Permissions";
  	private static final String SOURCEDB = "Source-DB";
	private static final String FORCE = "Force";
	private static final String REQUEST_ID = "Request-Id";
	private static final String DATABASE_ID = "Database-Id";
	private static final String JOB_SCHEDULED_START = "Job-Scheduled-Start";
	private static final String JOB_START = "Job-Start";
	private static final String WINDOW_START = "Window-Start";
	private static final String WINDOW_END = "Window-End";
	private static final String CHAIN_ID = "Chain-Id";
	private static final String CREDENTIAL_OWNER = "Credential-Owner";
	private static final String CREDENTIAL_NAME = "Credential-Name";
	private static final String DESTINATION_NAME = "Destination-Name";
	private static final String DESTINATION_OWNER = "Destination-Owner";
	private static final String JOB_DEST_ID = "Job-Dest-ID";
	private static final String LOG_ID = "Log-ID";
	private static final String DB_VERSION = "DB-Version";
	private static final String LOGGING_LEVEL = "Logging-Level";
	private static final String STORE_OUTPUT = "Store-Output";
		
	/**
	 * The connect headers feed the connect line that runRequest writes for SQL and backup scripts.
	 */
	private static final String CONNECT_CREDENTIAL_OWNER="Connect-Credential-Owner";
	private static final String CONNECT_CREDENTIAL_NAME="Connect-Credential-Name";
	private static final String CONNECT_USERNAME="Connect-Username";
	private static final String CONNECT_PASSWORD="Connect-Password";
	private static final String DATABASE_ROLE="Database-Role";
  	
  	/**
  	 * The request this thread is handling. It is created fresh for each connection, then replaced
  	 * by each request run() takes from jobQueue.
  	 */
  	JobRequest myJobRequest;
  	/**
  	 * The connection handed over by setSocket. It is null while the thread is idle, and both run
  	 * and setSocket touch it while holding this object's monitor.
  	 */
  	private Socket mySocket = null;
  	
  	/* How long a signed request's date stays recent (ms), and the nonces taken until then */
  	private static final long NONCE_LIFETIME = 15 * 60 * 1000;
  	/**
  	 * Keys are the source database and the nonce joined by a space; each value is the time in ms
  	 * until which the entry is kept. Being static, one cache serves every Worker, and it is
  	 * guarded by locking the map itself.
  	 */
  	private static final HashMap<String, Long> usedNonces = new HashMap<String, Long>();

	/* EA: Execution Agent as a http server:
 	 * It receives requests forwarded from the database.
 	 * 
 	 * Among the actions handled are:
 	 * 		1. RUN: To start a new scheduler job.
 	 * 		2. STOP: To stop a running job.
 	 * 		3. PUT_FILE: To put a file from database onto the EA system.
 	 * 		4. GET_FILE: To get a file or job output file from the EA
 	 * 					 machine to database filesystem.
 	 * 		5. DEL_FILE: To delete a file from EA machine.
 	 * 		6. STORED_PROCEDURE: To start a stored procedure as a scheduler job.
 	 */
	@Override
	public synchronized void run(){
	  boolean skip = false;
	  
	  // Each pass handles one connection; the loop ends only through the return taken when
	  // spareThreads is full.
	  while (true){
	  	// Waits for setSocket's notify; wait releases this monitor so setSocket can enter. The
	  	// loop re-checks mySocket, so a spurious wakeup or an interrupt just waits again.
	  	while (mySocket == null){
		  	try{
		  		wait();
		  	}catch(InterruptedException e){
		  		continue;
		  	}
	  	}
	
	 	/*
	 	 * "skip" variable set to true when something has gone wrong, indicating
	 	 * the job request should be skipped. It may be incomplete, malformed,
	 	 * or otherwise wrong.
	 	 */
	 	skip = false;
	 	Utilities.log("Assigned connection to " + 
	 		mySocket.getRemoteSocketAddress().toString().replace("/", ""), 32);
	 	// A fresh request per connection, so no header value carries over from the previous one.
	 	myJobRequest = new JobRequest();
  
  		/*
  		 * Receive the request from the database.
  		 * 
  		 * Job requests are run by this thread. If the maximum number of running
  		 * jobs has been reached, they are added to the job queue instead.
  		 */
  		int connections = numConnections.incrementAndGet();
  		Utilities.log("Incremented connections to " + connections, 32);
	 	// Any failure sets skip, including a rejection that receiveRequest reports by throwing
	 	// after it has written its HTTP answer, so nothing below runs for this request.
	 	try{
	  	 receiveRequest();
	 	}catch (Exception e){
	 		Utilities.log("Error receiving request : " + e.toString(), 35);
	  		skip = true;
	  		Utilities.printStackTrace(e, 128);
	 	}finally{
	  		// The counter falls and the socket closes even when receiving failed. Jobs started
	  		// below run after the connection is gone, because receiveRequest has already sent
	  		// REQUEST_RECEIVED.
	  		connections = numConnections.decrementAndGet();
	  		Utilities.log("Decremented connections to " + connections, 32);
	  		try{
	  			mySocket.close();
	  		}catch (IOException e){
	  		 	Utilities.log("Couldn't close connection: " + e.getMessage(), 34);	  
	  		}
	   	}
	
  	    // These are the actions that start a job process from run(); file transfers, INFO and the
  	    // remaining actions finish inside receiveRequest.
  	    boolean jobRun = myJobRequest.action.equals("RUN") ||
  	    				 		myJobRequest.action.equals("STORED_PROCEDURE") ||
  	    				 		myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
		 		 				myJobRequest.action.equals("SQL_SCRIPT") ||
		 		 				myJobRequest.action.equals("BACKUP_SCRIPT");
  	    // STOP does not count against maxRunningJobs and is never queued.
  	    if (!skip && myJobRequest.action.equals("STOP")){
  		 	/*
  		 	 * STOP.
  		 	 */
	 	  	try{
	  		 	stopRequest(myJobRequest);
	 	  	}catch (Exception e){
	  			Utilities.log("Error executing stop request: " + e.toString(), 11);
	  			Utilities.printStackTrace(e, 128);
	
	  	}	   
	  	/*	 
	   	 * GET_FILE, DEL_FILE, PUT_FILE, FILE_WATCH, INFO, INFO_INTERNAL, VALIDATE_EXT_CREDENTIAL, etc are non job requests
	   	 */
  	    }else if (!skip && numRunningJobs.get() >= maxRunningJobs && jobRun){
  		 	/*
  		 	 * Maximum running jobs reached.
  		 	 * Add job request to job queue 
  		 	 */
  		 	Utilities.log("Maximum running jobs reached, adding to queue", 72);
	 	 	// Queued requests were already answered with REQUEST_RECEIVED; a thread that finishes
	 	 	// a job takes them from the front, in order.
	 	 	synchronized(jobQueue){
	 	 		jobQueue.addElement(myJobRequest);
	 	 		Utilities.log("New queue size : " + jobQueue.size(), 64);
	 	 	}			  
	   
  		  }else if (!skip && jobRun){
  		 	// The slot taken here is held while this thread drains the queue and is released only
  		 	// when the queue is empty, so numRunningJobs counts busy threads, not queued jobs.
  		 	connections = numRunningJobs.incrementAndGet();
  		 	totalRunJobs.incrementAndGet();
  		 	Utilities.log("Incremented running jobs to " + connections, 8);
  		 	// Runs the current request, then takes the next queued one; continue goes back round
  		 	// the loop, so one thread may run many jobs in a row.
  		 	do{
  		 		try{
  					if (jobRun){
  						// Null streams mean output goes to the job's log files and no request body
  						// is fed in.
  						runRequest(null, null);
						  			
	  			}
  		 		}catch (Exception e){
  		 			Utilities.log("Error executing request: " + e.toString(), 11);
	  				Utilities.printStackTrace(e, 128);
  		 		}
	  		 	/*
	  			 * Request done, check queue.
	  			 * */
	  	 		synchronized (jobQueue){
	  	 			// Checking and removing under the jobQueue lock keeps two finishing threads
	  	 			// from taking the same request.
	  	 			if (jobQueue.size() > 0){
	  	 				Utilities.log("Retrieving job request from job queue", 64);
	  	 				myJobRequest = jobQueue.remove(0);
	  	 				Utilities.log("New queue size : " + jobQueue.size(), 64);
	  	 				continue;
	  	 			}
	  	 		}			  
	  	 		connections = numRunningJobs.decrementAndGet();
			  	Utilities.log("Decremented running jobs to " + connections, 8);
			  	break;
		 	}while (true);
	   
   		 }
   			/*	
			 * Reclaim thread.
			 */
   			mySocket = null; 
   			// With mySocket cleared above, a parked thread blocks in the wait loop until setSocket
   			// gives it the next connection. When maxSpareThreads threads are already parked, this
   			// one returns and ends instead.
   			synchronized (spareThreads){
   				if (spareThreads.size() < maxSpareThreads){
   					Utilities.log("Adding thread to spareThreads", 16);
   					spareThreads.addElement(this);
   				}else{
   					/*
   					 * No more room for spare threads; exit.
   					 */
   					Utilities.log("Exiting thread", 16);
   					return;
   				}
   			}		
	  }
	}
	
	/*
	 * Method "setSocket"
	 */
	synchronized void setSocket(Socket newSocket){
		// Runs under the same monitor as run(), so the waiting thread sees the new socket when
		// notify wakes it.
		mySocket = newSocket;
		notify();	
	}
	
	/*
	 * Method "receiveRequest"
	 * 
	 * inputs:
	 * 
	 * mySocket: The input and output stream's are extracted from the mySocket 
	 * by which the database communicates with EA.
	 */
	void receiveRequest() throws IOException{
		BufferedInputStream socketInput;
		PrintStream socketOutput;
		int numLines = 0;
		String thisLine;
		String username = null;
		
		/* 
		 * fwRequest, fwCred and fwSrcInfo are used only for file watch requests.
		 */
		fileWatchRequest fwRequest;
		fileWatchCred fwCred;
		fileWatchSrcInfo fwSrcInfo;
		String requestDate;
		String requestMac;
		String requestNonce;
		String eaTnsAdmin;
		
		boolean externalJob; // External Jobs like EXTERNAL_SCRIPT, SQL_SCRIPT, run as operating system users. 
		
	    /*
     	 * Initialize variables for this request.
     	 * */
		socketInput = new BufferedInputStream(mySocket.getInputStream());
		// Responses are written in UTF-8 without auto-flush; closing the stream sends them.
		socketOutput = new PrintStream(mySocket.getOutputStream(), false, "UTF-8");
		numLines = 0;
		username = null;
		fwRequest = new fileWatchRequest();
		fwCred = new fileWatchCred();
		fwSrcInfo = new fileWatchSrcInfo();
		requestDate = null;
		requestMac = null;
		requestNonce = null;
		eaTnsAdmin = null;
		
		// The read timeout applies to every header read; a silent peer makes getLine throw, and
		// run() then skips the request.
		mySocket.setSoTimeout(networkTimeout);
		thisLine = getLine(socketInput);
				
		// Only GET is served. The path on the request line is never looked at; everything the
		// request carries arrives in headers.
		if (thisLine != null && thisLine.length() >= 3 && thisLine.substring(0,3).compareToIgnoreCase("GET") == 0){
		
			/*
			 * Process all HTTP header lines.
			 */
			while ((thisLine = getLine(socketInput)) != null && thisLine.length() > 0 && numLines++ < MAX_REQUEST_LINES){
			
			// One header per pass. The loop ends at the empty line that closes the headers, at end
			// of stream, or after MAX_REQUEST_LINES headers, and any body stays unread in
			// socketInput for putFile.
			String value = null;
			
			// The HTTP headers end with an empty line.
						  	
			if (thisLine.equals("")) break;
						 
			// Lines without a colon are skipped silently. The name is everything before the first
			// colon and the value everything after it, both trimmed, so a value may itself hold
			// colons, as a Date header does.
			if (thisLine.indexOf(':') >= 0){
				// headerName exists
				value = thisLine.substring(thisLine.indexOf(':') + 1, thisLine.length()).trim();
				thisLine = thisLine.substring(0, thisLine.indexOf(':')).trim();
				
				// Values arrive URL-encoded. URLDecoder turns '+' into a space and %XX sequences
				// into UTF-8 bytes, so a literal plus must be sent as %2B.
				value = URLDecoder.decode(value, "UTF-8");
				
				if (thisLine.equals(JOB_NAME))
					myJobRequest.jobName = value;
				else if (thisLine.equals(JOB_SUBNAME))
					myJobRequest.jobSubname = value;
				else if (thisLine.equals(JOB_OWNER))
					myJobRequest.jobOwner = value;
				else if (thisLine.equals(ACTION))
					myJobRequest.action = value;
				else if (thisLine.equals(COMMAND))
					myJobRequest.command = value;
			  	else if (thisLine.equals(SOURCE)){
			  		// The primary source also joins the file-watch host list, alongside any
			  		// RAC-Source hosts.
			  		myJobRequest.source = value;
			  		fwSrcInfo.sourceHosts.addElement(value);
			    }
				else if (thisLine.equals(DB_VERSION))							
					myJobRequest.version = value;
				else if (thisLine.startsWith(RACSOURCE)){
					// Every header whose name starts with RAC-Source adds one host.
					myJobRequest.racSources.addElement(value);
					fwSrcInfo.sourceHosts.addElement(value);
				}
			  	else if (thisLine.equals(USERNAME)){
			    	// User, password, domain, file name, source DB and port are copied into the
			    	// file-watch holders as well, because FILE_WATCH passes those objects instead
			    	// of myJobRequest.
			    	myJobRequest.userName = value;
			    	fwCred.userName = value;
			    }
			  	else if (thisLine.equals(CONNECT_USERNAME)){
			    	myJobRequest.connectUserName = value;
			    }
			  	else if (thisLine.equals(PASSWORD)){
			    	myJobRequest.password = value;
			    	fwCred.password = value;
			    }
			  	else if (thisLine.equals(CONNECT_PASSWORD)){
			    	myJobRequest.connectPassword = value;
			    } 
			  	else if (thisLine.equals(DATABASE_ROLE)){
			    	myJobRequest.databaseRole = value;
			    }
			  	else if (thisLine.equals(DOMAIN)){
			    	myJobRequest.domain = value;
			    	fwCred.domain = value;
			    }
			  	else if (thisLine.equals(FILENAME)){
			    	myJobRequest.fileName = value;
			    	fwRequest.fileName = value;
			    }
			  	else if (thisLine.equals(FILEPERMISSIONS))
					myJobRequest.filePermissions = value;
			  	else if (thisLine.equals(SOURCEDB)){
			    	myJobRequest.sourceDB = value;
			    	fwSrcInfo.sourceDB = value;
			    }
			  	else if (thisLine.equals(DATABASE_ID))
			    	myJobRequest.databaseId = value;
			  	else if (thisLine.equals(JOB_START))
			    	myJobRequest.jobStart = value;
			  	else if (thisLine.equals(JOB_SCHEDULED_START))
			    	myJobRequest.jobScheduledStart = value;
			  	else if (thisLine.equals(WINDOW_START))
			    	myJobRequest.windowStart = value;
			  	else if (thisLine.equals(WINDOW_END))
			    	myJobRequest.windowEnd = value;
			  	else if (thisLine.equals(CHAIN_ID))
			    	myJobRequest.chainId = value;
			  	else if (thisLine.equals(JOB_ID))
			    	myJobRequest.jobId = value;
			  	else if (thisLine.equals(DESTINATION_OWNER))							
			    	myJobRequest.destinationOwner = value;
			  	else if (thisLine.equals(DESTINATION_NAME))							
			    	myJobRequest.destinationName = value;
			  	else if (thisLine.equals(CREDENTIAL_OWNER))							
			    	myJobRequest.credentialOwner = value;
			  	else if (thisLine.equals(CREDENTIAL_NAME))							
			    	myJobRequest.credentialName = value;
			  	else if (thisLine.equals(CONNECT_CREDENTIAL_OWNER))							
			    	myJobRequest.connectCredentialOwner = value;
			  	else if (thisLine.equals(CONNECT_CREDENTIAL_NAME))							
			    	myJobRequest.connectCredentialName = value;
			  	else if (thisLine.equals(JOB_DEST_ID))							
			    	myJobRequest.jobDestId = value;
			  	else if (thisLine.equals("Content-Length"))
			    	myJobRequest.contentLength = Integer.parseInt(value);
			  	else if (thisLine.equals(LOG_ID))
			    	myJobRequest.dbLogId = value;
			  	else if (thisLine.equals("Directory-Name"))
			    	fwRequest.dirPathName = value;
			  	else if (thisLine.equals("Cred-Owner"))
			    	fwRequest.credOwner = value;
			  	else if (thisLine.equals("Cred-Name"))
			    	fwRequest.credName = value;
			  	else if (thisLine.equals("File-Watch-Name"))
			    	fwRequest.fileWatcherName = value;
			  	else if (thisLine.equals("File-Watch-Owner"))
			    	fwRequest.fileWatcherOwner = value;
			  	else if (thisLine.equals("Minimum-Size")){
			  		
			  		// A bad number here is logged and the field keeps its previous value, and the
			  		// request goes on. Content-Length, by contrast, is parsed without a catch, so
			  		// a bad value ends the whole request.
			  		try {
			    		fwRequest.minFileSize = Long.parseLong(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting Minimum File Size: " + value, 42);
			    	}
			  	}else if (thisLine.equals("Steady-State-Duration")){
			  		try {
			    		fwRequest.steadyStateDur = Long.parseLong(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting Steady State Duration: " + value, 42);
			    	}
			  	}
			  	else if (thisLine.equals(REQUEST_ID)){
			    	try {
			    		myJobRequest.requestId = Long.parseLong(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting to request ID number: " + thisLine, 42);
			    	}
			  	}else if (thisLine.equals(FORCE))
			    	myJobRequest.force = value.toUpperCase().contains("TRUE");
			  	else if (thisLine.startsWith(ARGUMENT))
		    		myJobRequest.args.addElement(value);
			  	else if (thisLine.equals(SOURCE_PORT)){
			    	try {
			    		// Parsed twice so the job and the file-watch source each get the port. If
			    		// the value fails to parse, neither is set.
			    		myJobRequest.sourcePort = Integer.parseInt(value);
			    		fwSrcInfo.sourcePort = Integer.parseInt(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting to source port number: " + thisLine, 42);
			    	}
			  	}
			  	// For Authorized databases
			  	else if (thisLine.equals("Date")){
			    	// Date, Nonce and Mac are used only by the signature and replay checks below.
			    	requestDate = value;
			  	}
			  	else if (thisLine.equals("Nonce")){
			    	requestNonce = value;
			  	}
			  	else if (thisLine.equals("Mac")){
			    	requestMac = value;
			  	}  
			  	else if (thisLine.equals(LOGGING_LEVEL)){
			    	try {
			    		// loggingLevel and storeOutput decide later which output files are kept
			    		// and whether flag bit 1 is sent to the wrapper.
			    		myJobRequest.loggingLevel = Long.parseLong(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting Logging level: " + value, 42);
			    	}
			  	}else if (thisLine.equals(STORE_OUTPUT)){
			    	try {
			    		myJobRequest.storeOutput = Long.parseLong(value);
			    	}catch(java.lang.NumberFormatException e){
			    		Utilities.log("Error converting Store Output: " + value, 42);
			    	}
			  	}
			  	/*
			  	 * Ignore GET, Accept, User-Agent, Connection
			  	 */
			  	else{
			    /* 
			     * There is one thing for sure -- this is a header we don't
			     * recognize. So, let's ignore it.
			     */	  	
			    	Utilities.log("Ignoring header: " + thisLine + " Value: " + value, 40);
			    	// Nulling the name suppresses the Received log below for headers that were not
			    	// recognized.
			    	thisLine = null;
			  	}
			  	// Passwords are logged as '*'. value is only a local copy, so the stored password
			  	// is unchanged.
			  	if (thisLine != null && (thisLine.equals(PASSWORD) || thisLine.equals(CONNECT_PASSWORD)))
					value = "*";
				if (thisLine != null)
			  		Utilities.log("Received: " + thisLine + " Value: " + value, 40); 
			}
			}// End-of-While
			/*
			 * Security checks.
			 */
			String securityError = null;
			// RUN counts as external as well. External actions later face the job-execution switch
			// and the stricter username character rules.
			externalJob = myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
				 		 myJobRequest.action.equals("SQL_SCRIPT") ||
				 		 myJobRequest.action.equals("BACKUP_SCRIPT") ||
		 		 		 myJobRequest.action.equals("RUN") ||
		 		 		 myJobRequest.action.equals("VALIDATE_EXT_CREDENTIAL");
			
			// A request counts as signed whenever a Nonce header is present; Date and Mac are then
			// checked against it.
			if (requestNonce == null && ExecutionAgent.secureDatabasesOnly){
			    // Authorized databases enabled but request not signed
		    	securityError = new String("Unauthorized databases not allowed");
		    }
			
			// Script and INFO actions are refused unsigned even when unsigned databases are
			// otherwise allowed.
			if (requestNonce == null && (myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
				 		 					 myJobRequest.action.equals("SQL_SCRIPT") ||
				 		 					 myJobRequest.action.equals("BACKUP_SCRIPT") ||
				 		 					 myJobRequest.action.equals("INFO_INTERNAL") ||
				 		 					 myJobRequest.action.equals("INFO"))){
				// These actions require a signed request.
				securityError = new String("Unauthorized databases not allowed");
			}
			
			// Allows one reload of the database list. On entry retries becomes 1. A failure with
			// retries 1 reloads the list, clears the error and loops with retries 2, and a second
			// failure takes the else, making it 3, so the loop ends on the error. On success the
			// else raises retries to 2, and the test 2 < 2 ends the loop.
			int retries = 0;
			
			while ((securityError == null) && (requestNonce != null) && (retries++ < 2)){
				SecretKey databaseSecretKey = null;
				Mac myMac = null;
		
				// Make sure this request is from an authorized database.
				if (ExecutionAgent.databaseList.get(myJobRequest.sourceDB) == null ||
					ExecutionAgent.databaseList.get(myJobRequest.sourceDB).secretKey == null){
			    	// not registered or no secret key
			    	securityError = new String("Database not registered");
				}
				if (securityError == null){
					databaseSecretKey = ExecutionAgent.databaseList.get(myJobRequest.sourceDB).secretKey;
					// The stored key's raw bytes are reused as an HMAC-SHA1 key.
					SecretKeySpec macKeySpec = new SecretKeySpec(databaseSecretKey.getEncoded(), "HmacSHA1");
					try{
						myMac = Mac.getInstance("HmacSHA1");
						myMac.init(macKeySpec);	
					}catch(InvalidKeyException e){
						securityError = new String("Authorized database list is corrupt");
					}catch(NoSuchAlgorithmException e){
						securityError = new String("HmacSHA1 algorithm not supported");
					}
				}
				if (securityError == null){
					// no errors yet, let's compare calculated signature with signature sent in request
					String myMacString = Utilities.encodeBytes(myMac.doFinal(new String(myJobRequest.sourceDB + requestNonce + requestDate).getBytes("UTF-8")));
					if (!myMacString.equals(requestMac)){
				    	// Mac doesn't match -- the request didn't come from an authorized database.
				    	securityError = new String("Invalid signature");
					}else{
						Utilities.log("Database authentication check passed", 32);
					}
				}
				// The reload is tried only after the first failure. It lets a database added to
				// the list since the list was last loaded pass on this same request.
				if (securityError != null && retries == 1){
					// Reload authorized database list and try once more
					DatabaseListManager.loadDBList(ExecutionAgent.databaseList, true);
					// Unset error
					securityError = null;
				}else{
					retries++;
				}
			}
			
			// Runs only after the MAC matched, so only authenticated nonces enter the cache.
			if (securityError == null && requestNonce != null && isReplay(myJobRequest.sourceDB, requestNonce, requestDate)){
				// A signed request is taken once, and only while its date is recent.
				securityError = new String("Request already received or out of date");
			}
			
			// Every rejection follows this pattern: it writes a status line and blank lines,
			// closes both streams and throws, so run() sets skip and starts nothing.
			if (securityError != null){
				socketOutput.println("HTTP/1.0 403 " + securityError);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new AccessException(securityError);
			}
		
			/*
			 * Credential validation: runs a trivial job with the given credential
			 * and reports the result.
			 */ 
			if (myJobRequest.action.equals("VALIDATE_EXT_CREDENTIAL") || 
				myJobRequest.action.equals("VALIDATE_DB_CREDENTIAL")){
			
				Utilities.log("Credential validation request", 8);
				String validateAction = myJobRequest.action;
				
				/*
				 * The user (of domain\\user, the user part) must be allowed before the job runs.
				 */
				username = (myJobRequest.userName == null) ? null :
					myJobRequest.userName.substring(myJobRequest.userName.lastIndexOf('\\') + 1).toLowerCase();
				// username above is the text after the last backslash, lower-cased, so DOM\JDoe
				// gives jdoe and a name without a backslash is kept whole.
				if (!isUserAllowed(username)){
					socketOutput.println("HTTP/1.0 403 username not allowed: " + myJobRequest.userName);
					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					throw new UnknownServiceException("Forbidden username: " + myJobRequest.userName);
				}
				
				// jobKey has the form sourceDB:"owner"."name"."subname", and a missing part
				// appears as the text null. runRequest registers the validation job under this key
				// like any other job.
				myJobRequest.jobKey = new String(myJobRequest.sourceDB + 
					":\"" + myJobRequest.jobOwner +
					"\".\"" + myJobRequest.jobName +
					"\".\"" + myJobRequest.jobSubname + "\"");
				/*
				 * Specific code for external and database credentials:
				 */
				if (myJobRequest.action.equals("VALIDATE_DB_CREDENTIAL")){
					// A database credential is checked by running the empty block begin NULL; end;
					// as a stored procedure; runRequest builds that block because command is "0".
					myJobRequest.action = "STORED_PROCEDURE";
					myJobRequest.command = "0";
					myJobRequest.args.addElement("NULL;");
				}else{
					// An external credential is checked by running echo through the wrapper with
					// the given credentials.
					myJobRequest.action = "EXTERNAL_SCRIPT";
					myJobRequest.command = "echo";
				}
				Utilities.log("VALIDATION started, waiting for return", 8);
			
				// Runs synchronously on this thread while the connection stays open, so the answer
				// below can report the exit value.
				runRequest(null,null);
			
				Utilities.log("VALIDATION returned: " + myJobRequest.exitValue, 8);
				socketOutput.println("HTTP/1.0 200 OK");
				// Exit value 0 means success; any other value is reported as Error_number, and the
				// captured standard error is logged.
				if (myJobRequest.exitValue == 0){
					Utilities.log("Credential validated succesfully.", 8);
					socketOutput.println("Credential_validation:SUCCEEDED");
				}else{
					Utilities.log("Credential validation failed with error number: " 
									+ myJobRequest.exitValue, 8);
					Utilities.log("Credential validation failed with error message: " 
									+ new String(myJobRequest.stdErr), 8) ;
					socketOutput.println("Error_number:" + myJobRequest.exitValue.toString());
					socketOutput.println("Credential_validation:FAILED");
				}
	
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				myJobRequest.action = validateAction; // a validation is no job for run()
				return;
			}
		
			/*
			 * VERSION: returns the agent version.
			 */
		
			if (myJobRequest.action.equals("VERSION")){
				// The version is carried in the status line itself, not in a body.
				socketOutput.println("HTTP/1.0 200 Agent version: " + ExecutionAgent.agentVersion);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				return;
			}
		
			/*
			 * STOP_AGENT: only accepted from the signed loopback source.
			 * Stops all running jobs and stops accepting requests.
			 */
			if (myJobRequest.action.equals("STOP_AGENT")){
				// STOP_AGENT needs the $agent_loopback source and a signed request. Any other
				// caller gets an empty line with no status, and nothing else happens.
				if (!myJobRequest.sourceDB.equals("$agent_loopback") || requestNonce ==null){
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					return;
				}
				
				File agentPidFile = new File(ExecutionAgent.dataDirectory + File.separator + "agent.pid");
				
				// Setting the flag to not to accept any further requests.
				ExecutionAgent.acceptingRequests = false;
				String currentJobRequest = null;
				
				// Every job still in the running table gets a stop request. A job that fails to
				// stop is logged and the loop moves on.
				Enumeration<String> requestKeys = jobRequestsRunning.keys();
				
				Utilities.log("Stopping all jobs runninng", 11);
				/*
			 	 * Stop the jobs executing.
			 	 * */
				while(requestKeys.hasMoreElements()){
					currentJobRequest = requestKeys.nextElement();
					if (currentJobRequest.equals(myJobRequest.jobKey))
						continue;
					try{
			 	 		stopRequest(jobRequestsRunning.get(currentJobRequest));
			 	 		Utilities.log("Stopping job request: " + currentJobRequest, 11);
			  		}catch (Exception e){
			  			Utilities.log("Error executing stop request: " + e.toString(), 11);
			  			Utilities.printStackTrace(e, 128);
			  	  	}	   
				}
				
				Utilities.log("Done stopping running jobs", 11);
				
				// Informing the caller 
				socketOutput.println("HTTP/1.0 200 OK");
				socketOutput.println("Done stopping all running jobs");
				socketOutput.println("Terminating agent gracefully");
				socketOutput.println();
				socketOutput.println();

				socketInput.close();
				socketOutput.close();
				return;
			}
			/*
			 * INFO / INFO_INTERNAL bloc
			 */
		
			if (myJobRequest.action.equals("INFO") || myJobRequest.action.equals("INFO_INTERNAL")){
				/*
			  	 * Return correct response based on the "command" attribute:		  	 
				 * Possible responses:
			  	 * 
			  	 * UPTIME - Agent Running time 
			  	 * VERSION - Agent version
			  	 * NUMBER_OF_RUNNING_JOBS - Currently running jobs from this EA
			  	 * RUNNING_JOBS - List all currently running jobs from this EA
			  	 * PORT - Port the Agent is listening on
			  	 * PLATFORM - Operating system
			  	 * ORACLE_BASE - Oracle Base directory
			  	 * HOST - Host EA is running on
			  	 * 
			  	 */
				boolean internal = myJobRequest.action.equals("INFO_INTERNAL"); /* (KEY=value) output for this action */	
				// Commands outside this list get 405 and a throw; a missing Command header is
				// reported as null.
				if (myJobRequest.command == null || !(
					myJobRequest.command.equals("UPTIME") ||
					myJobRequest.command.equals("VERSION") ||
					myJobRequest.command.equals("NUMBER_OF_RUNNING_JOBS") ||
					myJobRequest.command.equals("RUNNING_JOBS") ||
					myJobRequest.command.equals("TOTAL_JOBS_RUN") ||	
					myJobRequest.command.equals("PORT") ||
					myJobRequest.command.equals("PLATFORM") ||
					myJobRequest.command.equals("ORACLE_BASE") ||
					myJobRequest.command.equals("ORACLE_HOME") ||
					myJobRequest.command.equals("HOST") ||
					myJobRequest.command.equals("TNS_ADMIN") ||
					myJobRequest.command.equals("ORACLE_BASE_HOME") ||
					myJobRequest.command.equals("ORACLE_BASE_CONFIG") ||
					myJobRequest.command.equals("ALL"))){
					if (myJobRequest.command == null)
						myJobRequest.command = "null";
					socketOutput.println("HTTP/1.0 405 unsupported attribute: " + myJobRequest.command);
					socketOutput.println("Unsupported attribute: " + myJobRequest.command);
					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					throw new UnknownServiceException("Unsupported attribute: " + myJobRequest.command);
				}else{
					// Each matching attribute is written in turn, so ALL emits every one in this
					// fixed order. INFO_INTERNAL uses print, so its (KEY=value) items run together
					// on one line; INFO prints one Key:value line per item.
					socketOutput.println("HTTP/1.0 200 OK");
					if (myJobRequest.command.equals("VERSION") || myJobRequest.command.equals("ALL"))
						if (internal){
							socketOutput.print("(AGENT_VERSION=" + ExecutionAgent.agentVersion + ")");
						}else{
							socketOutput.println("Agent_version:" + ExecutionAgent.agentVersion);
						}
					if (myJobRequest.command.equals("UPTIME") || myJobRequest.command.equals("ALL")){
				  	// System.currentTimeMillis() returns time in milliseconds. 	
						long upTime = System.currentTimeMillis() - ExecutionAgent.startDate.getTime();
						upTime = upTime / 1000; // switch to seconds
						// Example: an uptime of 3725 s gives hours 1, minutes 2 and seconds 5,
						// printed as 01:02:05. Past 99 hours the hour field simply grows.
						long hours = upTime / 3600;
						long minutes = (upTime - hours * 3600) / 60;
						long seconds = (upTime - hours * 3600 - minutes * 60);
						String runTimeString;
						if (internal)
							runTimeString = "(RUNNING_TIME=";
						else
							runTimeString = "Running_time:";
						// Each field is padded to two digits with a leading zero.
						if (hours < 10)
				    		runTimeString +="0";
				  		runTimeString += hours + ":";
				  		if (minutes < 10)
				    		runTimeString +="0";
				  		runTimeString += minutes + ":";
				  		if (seconds < 10)
				    		runTimeString +="0";
				 		runTimeString += seconds;
				  		if (internal)
				    		runTimeString +=")";
				  		if (internal)
				    		socketOutput.print(runTimeString);
				  		else
				    		socketOutput.println(runTimeString);
					} 
					if (myJobRequest.command.equals("TOTAL_JOBS_RUN") || myJobRequest.command.equals("ALL"))
				  		if (internal){
				  			socketOutput.print("(TOTAL_JOBS_RUN=" + ExecutionAgent.totalRunJobs.get() + ")");
				  		}else{
				    		socketOutput.println("Total_jobs_run:" + ExecutionAgent.totalRunJobs.get());
				  		}
					if (myJobRequest.command.equals("NUMBER_OF_RUNNING_JOBS") || myJobRequest.command.equals("ALL"))
						if (internal){
				  			socketOutput.print("(RUNNING_JOBS=" + ExecutionAgent.numRunningJobs.get() + ")");
				  		}else{
				    		socketOutput.println("Running_jobs:" + ExecutionAgent.numRunningJobs.get());
				  		}
					if (myJobRequest.command.equals("RUNNING_JOBS") || myJobRequest.command.equals("ALL")){
						Enumeration<String> jobKeys = ExecutionAgent.jobRequestsRunning.keys();
				  		String currentJobRequest = null;
						int i = 1;
						while (jobKeys.hasMoreElements()){
							currentJobRequest = jobKeys.nextElement(); 
							// The loopback source sees every running job; other databases see only
							// keys that start with their own Source-DB name.
							if ((myJobRequest.sourceDB.equals("$agent_loopback")) || (currentJobRequest.substring(0, myJobRequest.sourceDB.length()).equals(myJobRequest.sourceDB))){
						    	// Keys whose subname is empty end in ."", and for these both the
						    	// sourceDB: prefix and that three-character tail are cut. Example:
						    	// for source DB1, DB1:"OWN"."J1"."" is shown as "OWN"."J1".
						    	if (currentJobRequest.matches(".+\\Q.\"\"\\E")){
						    		if (internal){
							      		socketOutput.print("(JOB_" + i + "=" + currentJobRequest.substring(myJobRequest.sourceDB.length() + 1, currentJobRequest.length() - 3) + ")");
							      	}else{
							      		socketOutput.println("Job_" + i + ":" + currentJobRequest.substring(myJobRequest.sourceDB.length() + 1, currentJobRequest.length() - 3));
							      	}
							    }else{
							      	if (internal){
							      		socketOutput.print("(JOB_" + i + "=" + currentJobRequest.substring(myJobRequest.sourceDB.length() + 1) + ")");
							      	}else{
							      		socketOutput.println("Job_" + i + ":" + currentJobRequest.substring(myJobRequest.sourceDB.length() + 1));
							      	}
							    }
								// i counts only the jobs listed, so the numbering has no gaps.
								i++;
						  	}
						}
					}
					if (myJobRequest.command.equals("PLATFORM") || myJobRequest.command.equals("ALL"))
						if (internal){
				  			socketOutput.print("(PLATFORM=" + System.getProperty("os.name") + ")");
				  		}else{
				    		socketOutput.println("Platform:" + System.getProperty("os.name"));
				  		}
					if (myJobRequest.command.equals("ORACLE_HOME") || myJobRequest.command.equals("ALL"))
				  		if (internal){
				  			socketOutput.print("(ORACLE_HOME=" + AgentProperty.ORACLE_HOME.get() + ")");
				  		}else{
				    		socketOutput.println("ORACLE_HOME:" + AgentProperty.ORACLE_HOME.get());
				  		}
					if (myJobRequest.command.equals("ORACLE_BASE") || myJobRequest.command.equals("ALL")){
						if (internal){
							socketOutput.print("(ORACLE_BASE=" + AgentProperty.ORACLE_BASE.get() + ")");
						}else{
							socketOutput.println("ORACLE_BASE:" + AgentProperty.ORACLE_BASE.get());
						}	
					}
					if (myJobRequest.command.equals("PORT") || myJobRequest.command.equals("ALL")){
						if (internal){
							socketOutput.print("(PORT=" + ExecutionAgent.serverPort + ")");
						}else{
							socketOutput.println("Port:" + ExecutionAgent.serverPort);
						}
					}
					if (myJobRequest.command.equals("TNS_ADMIN") || myJobRequest.command.equals("ALL")){
						// A configured tnsAdmin wins over the agent's TNS_ADMIN environment
						// variable. When neither is set, the value prints as null.
						if (ExecutionAgent.tnsAdmin != null)
							eaTnsAdmin = new String(ExecutionAgent.tnsAdmin);
						else
							eaTnsAdmin = System.getenv("TNS_ADMIN");
						
						if (internal){
							socketOutput.print("(TNS_ADMIN=" + eaTnsAdmin + ")");
						}else{
							socketOutput.println("TNS_ADMIN:" + eaTnsAdmin);
						}
					}
					if (myJobRequest.command.equals("ORACLE_BASE_HOME") || myJobRequest.command.equals("ALL")){
						if (internal){
							socketOutput.print("(ORACLE_BASE_HOME=" + getOraBaseHome(AgentProperty.ORACLE_HOME.get()) + ")");
						}else{
							socketOutput.println("ORACLE_BASE_HOME:" + getOraBaseHome(AgentProperty.ORACLE_HOME.get()));
						}
					}
					if (myJobRequest.command.equals("ORACLE_BASE_CONFIG") || myJobRequest.command.equals("ALL")){
						if (internal){
							socketOutput.print("(ORACLE_BASE_CONFIG=" + getOraBaseConfig(AgentProperty.ORACLE_HOME.get()) + ")");
						}else{
							socketOutput.println("ORACLE_BASE_CONFIG:" + getOraBaseConfig(AgentProperty.ORACLE_HOME.get()));
						}
					}	
					if (myJobRequest.command.equals("HOST") || myJobRequest.command.equals("ALL"))
				  		if (internal){
				  			socketOutput.print("(HOST=" + ExecutionAgent.hostName + ")");
				  		}else{
				    		socketOutput.println("Host:" + ExecutionAgent.hostName);
				  		}

					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					return;
				}
			}
			/*
			 * Check for required fields:
			 */
			myJobRequest.jobKey = new String(myJobRequest.sourceDB + 
			  	":\"" + myJobRequest.jobOwner +
			  	"\".\"" + myJobRequest.jobName +
			  	"\".\"" + myJobRequest.jobSubname + "\"");
					
			// Actions outside this list get 405. jobKey is built just above for every remaining
			// action, so STOP and the duplicate check use the same key format that runRequest
			// registers.
			if (myJobRequest.action == null || !(myJobRequest.action.equals("RUN") || 
										 myJobRequest.action.equals("STOP") ||
									 	 myJobRequest.action.equals("STORED_PROCEDURE") ||
									 	 myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
									 	 myJobRequest.action.equals("SQL_SCRIPT") ||
									 	 myJobRequest.action.equals("BACKUP_SCRIPT") ||
									 	 myJobRequest.action.equals("STOP_AGENT") ||
									 	 myJobRequest.action.equals("PUT_FILE") ||
									 	 myJobRequest.action.equals("DEL_FILE") ||
									 	 myJobRequest.action.equals("GET_FILE") ||
									 	 myJobRequest.action.equals("FILE_WATCH") || 
									 	 /*
									 	  * INFO and INFO_INTERNAL actions are handled above
									 	  */
									 	 myJobRequest.action.equals("INFO_INTERNAL") ||
									 	 myJobRequest.action.equals("INFO"))){
									 	 
				// A missing Action header is reported as the text null.
				if (myJobRequest.action == null)
					myJobRequest.action = "null";
				socketOutput.println("HTTP/1.0 405 unsupported action: " + myJobRequest.action);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Unsupported action: " + myJobRequest.action);
			}
			
			/*
			 * Disabled actions
			 */
			
			if (externalJob && ExecutionAgent.disableJobExecution || 
				myJobRequest.action.equals("STORED_PROCEDURE") && ExecutionAgent.disableStoredProcedure ||
				myJobRequest.action.equals("PUT_FILE") && ExecutionAgent.disablePutFile ||
				myJobRequest.action.equals("DEL_FILE") && ExecutionAgent.disableDelFile ||
				myJobRequest.action.equals("GET_FILE") && ExecutionAgent.disableGetFile){
							
				// Each switch disables only its own action; && binds tighter than ||, so each pair
				// in the test above stands alone. RUN is reported as EXTERNAL_JOB_EXECUTION.
				if (myJobRequest.action.equals("RUN"))
					myJobRequest.action = "EXTERNAL_JOB_EXECUTION";
				socketOutput.println("HTTP/1.0 403 action not allowed: " + myJobRequest.action);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Forbidden action: " + myJobRequest.action);
			}

			if (myJobRequest.userName != null && externalJob && 
				System.getProperty("os.name").toLowerCase().contains("windows") && 
				myJobRequest.userName.contains("\\")){
						
				/*
				 * Windows OS, external jobs run as an operating system user given as
				 * domain\\user; validate the user part only.
				 */
				String temp[] = myJobRequest.userName.split("\\\\");
				if (temp.length > 0)
						
					// We will lower case the username that we get as a result of the split operation
					// That will make sure we always match the right user.
					username = temp[temp.length - 1].toLowerCase();
			}else if (myJobRequest.userName != null){
				// Always lowercase the username
				username = myJobRequest.userName.toLowerCase();
			}
					
			if (!isUserAllowed(username)){
				if (myJobRequest.userName == null) 
					myJobRequest.userName = "null";
				socketOutput.println("HTTP/1.0 403 username not allowed: " + myJobRequest.userName);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Forbidden username: " + myJobRequest.userName);
			}
			
			// For external jobs the name must also pass character rules. On Windows it may not
			// hold any of ; : " < > * + = \ | ?, and elsewhere it may hold only letters, digits,
			// '-', '_' and '.'. Example: jdoe.x passes on Unix, while jdoe;id is refused on both.
			if (externalJob && (
		  		(System.getProperty("os.name").toLowerCase().contains("windows") &&
		  		(username.contains(";") || username.contains(":") || username.contains("\"")
		  		|| username.contains("<") || username.contains(">") || username.contains("*")
		  		|| username.contains("+") || username.contains("=") || username.contains("\\")
		  		|| username.contains("|") || username.contains("?")))|| 
		  		(!System.getProperty("os.name").toLowerCase().contains("windows") &&
		  		 !username.matches("^[-a-zA-Z0-9_.]+$")))){
				socketOutput.println("HTTP/1.0 403 username not allowed: " + myJobRequest.userName);
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Forbidden username: " + myJobRequest.userName);
			}
					
			if (myJobRequest.domain != null && myJobRequest.domain.length() > 0 && 
					System.getProperty("os.name").toLowerCase().contains("windows"))
				myJobRequest.osUsername = new String(myJobRequest.domain + "\\" + myJobRequest.userName);
			else	
				myJobRequest.osUsername = myJobRequest.userName;
			
			// Every remaining action needs Source and Source-DB; external jobs and stored
			// procedures also need a nonzero Source-Port.
			if ((myJobRequest.source == null) ||
				(myJobRequest.sourceDB == null) ||
				((externalJob || myJobRequest.action.equals("STORED_PROCEDURE")) &&
					(myJobRequest.sourcePort == null || myJobRequest.sourcePort == 0))){
				socketOutput.println("HTTP/1.0 405 incomplete or missing source");
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Incomplete or missing source");
			}

			/*
			 * Return the response.
			 */
			if ((myJobRequest.action.equals("RUN") || myJobRequest.action.equals("STORED_PROCEDURE")) &&
				(myJobRequest.requestId == 0 && requestNonce ==null)){
				// An unsigned RUN or STORED_PROCEDURE whose requestId is 0 is refused here; a
				// signed one passes without an id.
				socketOutput.println("HTTP/1.0 405 missing or invalid job request id");
				socketOutput.println();
				socketOutput.println();
				socketInput.close();
				socketOutput.close();
				throw new UnknownServiceException("Missing or invalid job request id");
			}
			
			if (myJobRequest.action.equals("PUT_FILE")){
				/*
				 * Perform the PUT_FILE from database to agent machine
				 */
				socketOutput.println("HTTP/1.0 200 FILE_RECEIVED");
				socketOutput.println("Server: Oracle Scheduler Execution Agent");
				socketOutput.println("Date: " + (new Date()));
				socketOutput.println("Content-type: text/html");
				
				// -1 marks an agent error until runRequest stores the child's real exit value.
				myJobRequest.exitValue = -1;
				
				// putFile streams the rest of socketInput, the body after the headers, into the
				// child process.
				putFile(socketOutput, socketInput);
				
				if (myJobRequest.exitValue != null){
					// Switching on an Integer unboxes it, hence the null test first. Exit values
					// 0, -1013, 27370 and 1 add nothing more here; any other value is written as
					// JSSU-STATUS and JSSU-REASON.
					switch (myJobRequest.exitValue){
						case -1: // agent error
							socketOutput.println("AGENT-ERROR: " + new String(myJobRequest.stdErr).trim());
							socketOutput.println();
							break;
						case 0: // No error.
						case -1013: // STOPPED
						case 27370: // jssu error, already reported
						case 1:
							break;
						default:
							socketOutput.println("JSSU-STATUS: " + myJobRequest.exitValue);
							socketOutput.println("JSSU-REASON: " + new String(myJobRequest.stdErr));
							socketOutput.println();
							break;
						
					}
				}
				socketInput.close();
				socketOutput.close();	
			}else if (myJobRequest.action.equals("DEL_FILE")){
				/*
				 * Perform the DEL_FILE on the agent machine
				 */
				socketOutput.println("HTTP/1.0 200 FILE_DELETED");
				socketOutput.println("Server: Oracle Scheduler Execution Agent");
				socketOutput.println("Date: " + (new Date()));
				socketOutput.println("Content-type: text/html");
				
				myJobRequest.exitValue = -1;
				delFile(socketOutput, socketInput);
				
				if (myJobRequest.exitValue != null){
					switch (myJobRequest.exitValue){
						case -1: // agent error
							socketOutput.println("AGENT-ERROR: " + new String(myJobRequest.stdErr).trim());
							socketOutput.println();
							break;
						case 0: // No error.
						case -1013: // STOPPED
						case 27370: // jssu error, already reported
						case 1:
							break;
						default:
							socketOutput.println("JSSU-STATUS: " + myJobRequest.exitValue);
							socketOutput.println("JSSU-REASON: " + new String(myJobRequest.stdErr));
							socketOutput.println();
							break;
						
					}
				}
				socketInput.close();
				socketOutput.close();		
				
			}else if (myJobRequest.action.equals("GET_FILE")){
				/*
				 * Perform the GET_FILE from agent machine to database
				 */				
				socketOutput.println("HTTP/1.0 200 SENDING_FILE");
				socketOutput.println("Server: Oracle Scheduler Execution Agent");
				socketOutput.println("Date: " + (new Date()));
				socketOutput.println("Content-type: text/html");
				
				myJobRequest.exitValue = -1;
				// getFile passes no input stream; the file travels from the child's standard
				// output straight onto the socket.
				getFile(socketOutput);
				
				if (myJobRequest.exitValue != null){
					switch (myJobRequest.exitValue){
						case -1: // agent error
							socketOutput.println("AGENT-ERROR: " + new String(myJobRequest.stdErr).trim());
							socketOutput.println();
							break;
						case 0: // No error.
						case -1013: // STOPPED
						case 27370: // jssu error, already reported
						case 1:
							break;
						default:
							socketOutput.println("JSSU-STATUS: " + myJobRequest.exitValue);
							socketOutput.println("JSSU-REASON: " + new String(myJobRequest.stdErr));
							socketOutput.println();
							break;
						
					}
				}
				socketInput.close();
				socketOutput.close();
				
			}else{
				/*
				 * A STOP needs the job to be running here.
				 */
				if (myJobRequest.action.equals("STOP") && (jobProcesses.get(myJobRequest.jobKey) == null)){
					// Only a job whose process is registered on this agent can be stopped, and the
					// key must match exactly the one its RUN request built.
					socketOutput.println("HTTP/1.0 503 JOB_NOT_RUNNING");
					socketOutput.println("Server: Oracle Scheduler Execution Agent");
					socketOutput.println("Date: " + (new Date()));
					socketOutput.println("Content-type: text/html");
					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					throw new UnknownServiceException("Job not running");
				}
				
				if (myJobRequest.action.equals("FILE_WATCH")){
										
					// FILE_WATCH hands over its three holder objects and answers only after the
					// handler returns.
					handleFileWatchRequest(fwSrcInfo, fwCred, fwRequest);
					
					/*
					 * Respond after handling fileWatch request
					 */
					socketOutput.println("HTTP/1.0 200 FILE_WATCH_RECEIVED");
					socketOutput.println("Server: Oracle Scheduler Execution Agent");
					socketOutput.println("Date: " + (new Date()));
					socketOutput.println("Content-type: text/html");
					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					
				}else{
					/*
					 * Persist RUN and STORED_PROCEDURE requests in the pending jobs file.
					 */
					 
					if (myJobRequest.action.equals("RUN") || myJobRequest.action.equals("STORED_PROCEDURE"))
						updatePendingJobs();
					/*
					 * Send out HTTP response.
					 */
					socketOutput.println("HTTP/1.0 200 REQUEST_RECEIVED");
					socketOutput.println("Server: Oracle Scheduler Execution Agent");
					socketOutput.println("Date: " + (new Date()));
					socketOutput.println("Content-type: text/html");
					socketOutput.println();
					socketOutput.println();
					socketInput.close();
					socketOutput.close();
					
					// Duplicate request check.
					if (jobRequestsReceived.get(myJobRequest.jobKey) != null){
						// This key exists
						if (jobRequestsReceived.get(myJobRequest.jobKey) == myJobRequest.requestId){		    	
							// This is a duplicate request.  Stop job execution.
							throw new UnknownServiceException("Job already running");
						}
					}
					// The stored Long is unboxed when compared with requestId, so ids compare by
					// value. A request re-sent with the id last stored for its key is dropped; a
					// new id for the same key replaces the stored one and runs.
					jobRequestsReceived.put(myJobRequest.jobKey, new Long(myJobRequest.requestId));
				} 
			}		
		}else{
			// The error shows only the method word, for example POST from POST /x HTTP/1.0.
			if (thisLine != null && thisLine.indexOf(' ') >= 0)
				thisLine = thisLine.substring(0, thisLine.indexOf(' '));
			socketOutput.println("HTTP/1.0 405 unsupported method type: " + thisLine);
			socketOutput.println();
			socketOutput.println();
			socketInput.close();
			socketOutput.close();
			throw new UnknownServiceException("Unsupported method type: " + thisLine);
		}
	}

	/*
	 * A user (already lower-cased) may run jobs when it is set, holds no NUL, is named by
	 * ALLOW_USERS when that list is not empty, and is not named by DENY_USERS.
	 */
	private static boolean isUserAllowed(String username){
		// A null username, as when no Username header arrived, or a name containing a NUL
		// character is refused before either list is consulted.
		return username != null && !username.contains("\0") &&
			(ExecutionAgent.allowUsers.size() == 0 || ExecutionAgent.allowUsers.contains(username)) &&
			!ExecutionAgent.denyUsers.contains(username);
	}

	/*
	 * Method "isReplay": true when the nonce of a signed request was already taken from this
	 * database, or when its date, read as the database or the agent writes it, is older than
	 * NONCE_LIFETIME. A nonce is kept until its request is out of date, and for good when its
	 * date cannot be read.
	 */
	private static boolean isReplay(String sourceDB, String nonce, String date){
		long now = System.currentTimeMillis();
		Date sent = null;
		// The first form is what Date.toString prints in US English, the form this agent puts in
		// its own Date headers; the second is the default locale's full date-time style. The first
		// form that parses wins, and a null or unreadable date leaves sent null.
		for (DateFormat format : new DateFormat[]{new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),
												  DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL)}){
			try{
				sent = format.parse(date);
				break;
			}catch(Exception e){
				// not in this form
			}
		}
		// Example: with NONCE_LIFETIME at 900000 ms, a date 960000 ms old is refused. A date in
		// the future passes this test.
		if (sent != null && now - sent.getTime() > NONCE_LIFETIME)
			return true;
		synchronized (usedNonces){
			// Entries whose keep-until time has passed are dropped first, so the map holds only
			// nonces still inside their lifetime.
			usedNonces.values().removeIf(keepUntil -> keepUntil < now);
			// putIfAbsent returns non-null only when this database already used the same nonce,
			// which marks a replay; a first use is stored and passes.
			return usedNonces.putIfAbsent(sourceDB + " " + nonce, sent == null ? Long.MAX_VALUE : sent.getTime() + NONCE_LIFETIME) != null;
		}
	}

	/**
	 * Reads byte by byte, so nothing past the newline is consumed and a request body stays in the
	 * stream for putFile. At end of stream it returns an empty string rather than null, which ends
	 * the header loop like a blank line.
	 */
	private static final String getLine(InputStream in) throws IOException{
		int b;
		int position = 0;
		// Reading stops after MAX_LINE_LENGTH bytes; the byte read when that limit is hit is not
		// kept, and the rest of a longer line comes back from the next call.
		byte[] lineBuf = new byte[MAX_LINE_LENGTH + 1];
		/*
		 * Note that this won't handle multi-line header lines.
		 */
		while (((b = in.read())!= -1) && (position < MAX_LINE_LENGTH) && (b != '\n'))
	  	lineBuf[position++] = (byte)b;

		/*
		 * If there's a carriage return ('\r') at the end of the line, remove
		 * it.
		 */
		if (position > 0 && lineBuf[position - 1] == '\r')
			position--;   
		if (position<0)
	  		position=0;
		return new String(lineBuf, 0, position, "UTF-8");
	}
	
	/**
	 * Runs a put_file child of the agent's own main class through the login wrapper with the
	 * request's credentials. runRequest feeds it the request body from in and copies its output to
	 * out, the socket stream.
	 */
	private void putFile(OutputStream out, BufferedInputStream in) throws IOException{
		
		String execAgentHome = AgentProperty.EXECUTION_AGENT_HOME.get();
		String agentInOracleHome = AgentProperty.AGENT_IN_ORACLE_HOME.get();
		
		String javaLibraryPath = null;
		
		Utilities.log("Put File received. File name: : " + myJobRequest.fileName +
			" Source DB: " + myJobRequest.sourceDB + 
			" Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort,	1);
		
		javaLibraryPath = getJavaLibraryPath(execAgentHome, agentInOracleHome);
		
		// The child uses the same JRE as the agent and gets agentJarFile as its class path.
		myJobRequest.command = new String(JREBinPath + File.separator + "java");
		
		myJobRequest.args.addElement("-cp");
		myJobRequest.args.addElement(agentJarFile);
		myJobRequest.args.addElement("-DEXECUTION_AGENT_HOME=" + execAgentHome);
		myJobRequest.args.addElement("-DAGENT_IN_ORACLE_HOME=" + agentInOracleHome);
		myJobRequest.args.addElement("-Djava.library.path=" + javaLibraryPath);
		myJobRequest.args.addElement("oracle.scheduler.agent.ExecutionAgent");
		myJobRequest.args.addElement("put_file");
		myJobRequest.args.addElement(myJobRequest.fileName);
		myJobRequest.args.addElement(myJobRequest.filePermissions);
		myJobRequest.args.addElement("HTTP"); // Pass extra parameter to sink cmd received by HTTP server


		runRequest(in,out);
		
		
	}
	
	/**
	 * Follows the same pattern as putFile, with a del_file child and no permissions argument;
	 * runRequest forwards a body from in only when Content-Length is nonzero.
	 */
	private void delFile(OutputStream out, BufferedInputStream in) throws IOException{
		
		String execAgentHome = AgentProperty.EXECUTION_AGENT_HOME.get();
		String agentInOracleHome = AgentProperty.AGENT_IN_ORACLE_HOME.get();
		
		String javaLibraryPath = null;

		Utilities.log("Delete File received. File name: : " + myJobRequest.fileName +
			" Source DB: " + myJobRequest.sourceDB + 
			" Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort,	1);
		
		javaLibraryPath = getJavaLibraryPath(execAgentHome, agentInOracleHome);
		
		myJobRequest.command = new String(JREBinPath + File.separator + "java");
		
		myJobRequest.args.addElement("-cp");
		myJobRequest.args.addElement(agentJarFile);
		myJobRequest.args.addElement("-DEXECUTION_AGENT_HOME=" + execAgentHome);
		myJobRequest.args.addElement("-DAGENT_IN_ORACLE_HOME=" + agentInOracleHome);
		myJobRequest.args.addElement("-Djava.library.path=" + javaLibraryPath);
		myJobRequest.args.addElement("oracle.scheduler.agent.ExecutionAgent");
		myJobRequest.args.addElement("del_file");
		myJobRequest.args.addElement(myJobRequest.fileName);
		myJobRequest.args.addElement("HTTP"); // Pass extra parameter to sink cmd received by HTTP server

		
		runRequest(in,out);
		
	}
		
	/**
	 * Job output files are served straight from this agent's log directory; any other name is
	 * fetched by a get_file child whose standard output goes to out.
	 */
	private void getFile(OutputStream out) throws IOException{
		
		String execAgentHome = AgentProperty.EXECUTION_AGENT_HOME.get();
		String agentInOracleHome = AgentProperty.AGENT_IN_ORACLE_HOME.get();
		
		String javaLibraryPath = null;
		
		// Example: job_42_7_stdout matches, which is the form runRequest gives output files when
		// the job had a Job-Id. job_7_stdout, from a job without one, does not match and goes to
		// the child instead.
		if (myJobRequest.fileName.matches("job_[0-9]+_[0-9]+_std(out|err)")){
			/*
			 * This is a file request from this Agent's job log directory.
			 */
			getJobOutputFile(out);
			return;
		}

		Utilities.log("Get File received. File name: : " + myJobRequest.fileName +
			" Source DB: " + myJobRequest.sourceDB + 
			" Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort,	1);
		
		javaLibraryPath = getJavaLibraryPath(execAgentHome, agentInOracleHome);
		
		myJobRequest.command = new String(JREBinPath + File.separator + "java");
		      
		myJobRequest.args.addElement("-cp");
		myJobRequest.args.addElement(agentJarFile);
		myJobRequest.args.addElement("-DEXECUTION_AGENT_HOME=" + execAgentHome);
		myJobRequest.args.addElement("-DAGENT_IN_ORACLE_HOME=" + agentInOracleHome);
		myJobRequest.args.addElement("-Djava.library.path=" + javaLibraryPath);
		myJobRequest.args.addElement("oracle.scheduler.agent.ExecutionAgent");
		myJobRequest.args.addElement("get_file");
		myJobRequest.args.addElement(myJobRequest.fileName);
		myJobRequest.args.addElement("HTTP"); // Pass extra parameter to sink cmd received by HTTP server


		runRequest(null,out);
	}
	
	/**
	 * Returns this JVM's java.library.path. On Windows it appends ';' and the bin directory under
	 * getOraBaseHome of EXECUTION_AGENT_HOME, or of AGENT_IN_ORACLE_HOME when the first is blank
	 * or the text null.
	 */
	private String getJavaLibraryPath(String execAgentHome, String agentInOracleHome) throws IOException{
		
		String javaPath = System.getProperty("java.library.path");
		String javaLibraryPath = null;
		String agentHome = null;
		
		if(System.getProperty("os.name").toLowerCase().contains("windows")) {
		// only need in windows OS
			
			if (execAgentHome != null && !execAgentHome.trim().equals("") && !execAgentHome.trim().equals("null")){
					Utilities.log("execAgentHome " +  execAgentHome, 8);
					agentHome = getOraBaseHome(execAgentHome); 
					Utilities.log("execAgentHome " +  agentHome, 8);
			
			}else if (agentInOracleHome != null && !agentInOracleHome.trim().equals("") && !agentInOracleHome.trim().equals("null")){
				Utilities.log("agentInOracleHome " +  agentInOracleHome, 8);
				agentHome = getOraBaseHome(agentInOracleHome);
				Utilities.log("agentInOracleHome " +  agentHome, 8);
			}
			
			javaLibraryPath = javaPath + ";" + agentHome + File.separator + "bin";
			
		}else{
			javaLibraryPath = javaPath;
		}
		
		return javaLibraryPath;
	}
	
	/**
	 * Copies one job output file from dataDirectory/log to out, but only after the job log shows
	 * that job ran for the requesting Source-DB.
	 */
	private void getJobOutputFile(OutputStream out) throws IOException{
		
		byte[] byteBuf = new byte[1024]; 
		int numRead = 0;
		
		BufferedInputStream fileIn = null;
		BufferedOutputStream stdOut = null;
		String fileName = new String(ExecutionAgent.dataDirectory + File.separator + "log" + File.separator + myJobRequest.fileName);
		String jobLogId = null;
		// Example: job_42_7_stderr gives the log id job_42_7.
		jobLogId = myJobRequest.fileName.replaceAll("_stdout", "");
		jobLogId = jobLogId.replaceAll("_stderr", "");
		
		Utilities.log("Job log get file received. File name: : " + fileName +
			" Job Log Id: " + jobLogId +
			" Source DB: " + myJobRequest.sourceDB + 
			" Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort,	1);
			
		// Scanning under the lock that logJob holds while appending keeps partly written lines out
		// of the search.
		synchronized (jobLogFile){
			BufferedReader input = null;
			String line = null;
			boolean found = false;
			input = new BufferedReader(new FileReader(ExecutionAgent.jobLogFile));
			while (((line = input.readLine()) != null) && !found){
				// logJob starts each line with the log id, a space and the quoted Source-DB, so
				// for DB1 this looks for job_42_7 "DB1" followed by a space. Output of a job
				// logged under another Source-DB is not found.
				if (line.startsWith(jobLogId + " \"" + myJobRequest.sourceDB +"\" ")){
					found = true;
				}
			}
			input.close();
			if (!found){
				String msg = "Can't find job ID " + jobLogId;
				// For file actions the error goes into the response body after the headers already
				// sent; other callers get an exception.
				if (myJobRequest.action.equals("GET_FILE") || myJobRequest.action.equals("DEL_FILE") || myJobRequest.action.equals("PUT_FILE")){
					PrintStream ps = new PrintStream(out);
					ps.println("AGENT-ERROR: " + msg);
					ps.println();
					return;
				}else{
					throw new FileNotFoundException(msg);
				}
			}
		}
		
		try{
			fileIn = new BufferedInputStream(new FileInputStream(fileName));
		}catch (FileNotFoundException fnfe){
			if (myJobRequest.action.equals("GET_FILE") || myJobRequest.action.equals("PUT_FILE")){
				String msg = "Problem reading file " + fileName + ": " + fnfe.getMessage();
				PrintStream ps = new PrintStream(out);
				ps.println("AGENT-ERROR: " + msg);
				ps.println();
				return;
			}else{
				throw fnfe;
			}
		}
		stdOut = new BufferedOutputStream(out);
		// The blank line ends the HTTP headers that receiveRequest already wrote, and exitValue 0
		// keeps receiveRequest's status switch silent.
		if (myJobRequest.action.equals("GET_FILE") || myJobRequest.action.equals("DEL_FILE") || myJobRequest.action.equals("PUT_FILE")){
			PrintStream ps = new PrintStream(stdOut);
			ps.println();
			myJobRequest.exitValue = 0;
		}
		// Copies in 1 KB blocks until end of file. Closing stdOut also closes out, the socket
		// stream.
		while ((numRead = fileIn.read(byteBuf)) != -1)
			stdOut.write(byteBuf, 0, numRead);
		fileIn.close();
		stdOut.close();
		
		/*
		 * Delete the file for 12.1.0 databases unless job output is kept.
		 */
		if (!keepJobOutput && myJobRequest.version != null && myJobRequest.version.matches("12[.]1[.]0.*")){
			// The file is removed once fetched only for versions starting 12.1.0 and only when
			// keepJobOutput is off; any other version, or none, keeps it.
			Utilities.log("Database version 12. Deleting file " + fileName, 1);
			new File(fileName).delete();
		}else{
			Utilities.log("Database version under 12. Keeping file", 1);
		}
	}
	
	/*
	 * Run request. input parameter is usage for "Put File" for http transfer
	 */
	protected void runRequest(InputStream input, OutputStream output){
	
		Process jobProcess = null;
		BufferedWriter stdOut_out;
		BufferedWriter stdErr_out;
		BufferedOutputStream stdIn_out;
		// The flag word sent to the wrapper on standard input; its bits are set further down.
		int jssuFlags = 0;
		
		long jobId = 0;
		String shebangFile = null;
	
		// Reset before any work starts, so a failure anywhere below still leaves a start time,
		// zero duration and exit value -1 for the results.
		myJobRequest.startDate = new Date();
		myJobRequest.runDuration = new Long(0);
	
		/*
		 * Get next job ID.
		 */
		myJobRequest.exitValue = -1;
		try{
			jobId = getNextJobId();
		}catch (Exception e){
			Utilities.log("Error getting next job ID: " + e.toString(), 3);
			Utilities.printStackTrace(e, 128);
			jobId = 0;
		}
		/*
		 * If we weren't able to create a job ID, use the system's current time
		 * instead.
		 */
		if (jobId == 0)
			jobId = System.currentTimeMillis();
		
		// Example: Job-Id 42 and counter value 7 give job_42_7; without a Job-Id the id is job_7.
		// The output and pid files are named from this id.
		if (myJobRequest.jobId == null)
			myJobRequest.jobLogId = new String("job_"  + jobId);
		else
			myJobRequest.jobLogId = new String("job_" + myJobRequest.jobId + "_" + jobId);
		 	 	
		/*
		 * If the platform is Unix-based, and we have an external job in a shebang file,
		 * we need to actually copy the shebang file to the server, under a name no one can
		 * foresee; it is removed after the run.
		 */
		if (!(System.getProperty("os.name").toLowerCase().contains("windows"))
			&& myJobRequest.action.equals("EXTERNAL_SCRIPT")
			&& myJobRequest.command.startsWith("#!")){
			// The script text, held in command, becomes the body of a nested put_file run on a
			// throwaway Worker, written with permissions 700 using the job's credentials.
			JobRequest putJobRequest = new JobRequest();
			BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(myJobRequest.command.getBytes()));
			// Example name: /tmp/job_42_7_, then the unsigned random number, then _script.
			shebangFile = new String("/tmp/" + myJobRequest.jobLogId + "_" + Long.toUnsignedString(new SecureRandom().nextLong()) + "_script");
			Utilities.log("Copying shebang file to " + shebangFile, 1);
			
			putJobRequest.jobOwner = myJobRequest.jobOwner;
			putJobRequest.jobName = myJobRequest.jobName;
			putJobRequest.jobSubname = myJobRequest.jobSubname;
			putJobRequest.sourcePort = myJobRequest.sourcePort;
			putJobRequest.sourceDB = myJobRequest.sourceDB;
			putJobRequest.source = myJobRequest.source;
			putJobRequest.action = new String("RUN");
			putJobRequest.userName = myJobRequest.userName;
			putJobRequest.password = myJobRequest.password;
			putJobRequest.domain = null; // domain not needed with Unix-based so should remain NULL.
			// The shebang file path stands in the subname slot of this key, so the copy's entries
			// in the job tables never clash with the real job's key.
			putJobRequest.jobKey = new String(putJobRequest.sourceDB + 
										  	  ":\"" + putJobRequest.jobOwner +
										  	  "\".\"" + putJobRequest.jobName +
										  	  "\".\"" + shebangFile + "\"");
			putJobRequest.command = new String(JREBinPath + File.separator + "java");
			putJobRequest.args.addElement("-cp");
			putJobRequest.args.addElement(agentJarFile);
			putJobRequest.args.addElement("oracle.scheduler.agent.ExecutionAgent");
			putJobRequest.args.addElement("put_file");
			putJobRequest.args.addElement(shebangFile);
			putJobRequest.args.addElement("700");
			
			Worker tempWorker = new Worker();
			tempWorker.myJobRequest = putJobRequest;
			// Runs to completion on this thread before the real job is launched.
			tempWorker.runRequest(in,null);
			
			/*
			 * Now, replace the contents of command with the name of a file to execute.
			 */
			myJobRequest.command = new String(shebangFile);
		}
		
		if (myJobRequest.action.equals("RUN")
			|| myJobRequest.action.equals("EXTERNAL_SCRIPT")
			|| myJobRequest.action.equals("SQL_SCRIPT")
			|| myJobRequest.action.equals("BACKUP_SCRIPT")
			|| myJobRequest.action.equals("STORED_PROCEDURE")){
			Utilities.log("Log ID: " + myJobRequest.jobLogId +
			  		 ((myJobRequest.jobOwner != null && !myJobRequest.jobOwner.trim().equals("")) ?
			  		 	" Name: " + myJobRequest.jobOwner + "." + myJobRequest.jobName : "")+
			  		 ((myJobRequest.jobSubname != null && !myJobRequest.jobSubname.trim().equals("")) ?
			  		 	("." + myJobRequest.jobSubname) : "") +
			  		 " Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort +
			  		 " Source DB: " + myJobRequest.sourceDB +
			  		 " Command: " + myJobRequest.command, 1);
			for (int i = 1; i <= myJobRequest.args.size(); i++){
				Utilities.log("Argument " + i + " : " + myJobRequest.args.elementAt(i - 1), 8);
			}
		}
	
		try{
			// A failed log write is only reported and the job still runs, but getJobOutputFile
			// will then not find its output.
			logJob(jobId);
		}catch (Exception e){
			Utilities.log("Error logging job: " + e.toString(), 3);
			Utilities.printStackTrace(e, 128);
		}
		 	 	
	  	try{
   		 	
   		 	ProcessBuilder pb = null;
   		 	// Passed to the wrapper as -childpidfile, on Unix only when tracing is on. On Windows,
   		 	// stopRequest reads the process id to stop from this file; it is deleted after the job
   		 	// ends.
   		 	String pidFile = new String(dataDirectory + File.separator + "log" + File.separator + myJobRequest.jobLogId + "_pid");
   		 	String spArgs[] = null; // Arguments for a stored procedure.
   		 	String agentHome = AgentProperty.EXECUTION_AGENT_HOME.get();
   		 	String oracleHome = AgentProperty.ORACLE_HOME.get();
   		 	String oracleSid = AgentProperty.ORACLE_SID.get();
   		 	String javaPath = System.getProperty("java.library.path");
   		 	
			if (myJobRequest.action.equals("STORED_PROCEDURE")){
			
				/*
				 * Build the java command line that runs the stored procedure.
				 */
				String classp = null;
				// There are 20 slots, and at most 10 are filled: java, -d64, -cp, the class path,
				// the library path, three -D settings, the class name and stored_procedure. The
				// used prefix is then copied into spArgs.
				String[] args = new String[20];
				int argPos = 0;
		
				// Initializing all the arguments.
				classp = System.getProperty("java.class.path"); 
				args[argPos++] = JREBinPath + File.separator + "java";
				// 64-bit JVMs on SunOS and HP-UX add -d64 so the child also starts as a 64-bit
				// JVM.
				if (((System.getProperty("os.name").toLowerCase().contains("sunos")) || System.getProperty("os.name").toLowerCase().contains("hp-ux")) && System.getProperty("sun.arch.data.model").equals("64")){
					args[argPos++] = "-d64";
				}
				args[argPos++] = "-cp";
				args[argPos++] = classp;
				
				if(System.getProperty("os.name").toLowerCase().contains("windows")) {
				// only need in windows OS
					
				args[argPos++] = "-Djava.library.path=" + javaPath + ";"+ agentHome + File.separator + "bin";
				
				Utilities.log("STORED PROCEDURE WIN JAVA PATH: " + args[argPos-1], 8);
				
				}else{
					args[argPos++] = "-Djava.library.path=" + javaPath;
					Utilities.log("STORED PROCEDURE JAVA PATH: " + args[argPos-1], 8);
				}
				
				// Each setting is passed only when it is set and not blank.
				if (agentHome != null && !agentHome.trim().equals("")){
					args[argPos++] = "-DEXECUTION_AGENT_HOME=" + agentHome;
				}
				
				if (oracleHome != null && !oracleHome.trim().equals("")){
					args[argPos++] = "-DORACLE_HOME=" + oracleHome;
				}
				
				if ((oracleSid != null) && (!oracleSid.trim().equals(""))){
					args[argPos++] = "-DORACLE_SID=" + oracleSid;
				}
				args[argPos++] = "oracle.scheduler.agent.ExecutionAgent";
				args[argPos++] = "stored_procedure";
				spArgs = new String[argPos];
				System.arraycopy(args, 0, spArgs, 0, argPos);
			}else{
				/*
				 * substitutes agent home into filename.
				 */
				 if (myJobRequest.command.length() > 0 && 
				 	myJobRequest.command.charAt(0) == '?'){
				 	 	
				 	// Example: ?/bin/run.sh becomes the agent home followed by /bin/run.sh. Only a
				 	// leading ? is replaced, and quoteReplacement keeps any $ or \ in the home
				 	// path literal.
				 	myJobRequest.command = myJobRequest.command.replaceFirst("\\?",Matcher.quoteReplacement(ExecutionAgent.agentHome));
				 	Utilities.log("Substituted agent home :" + myJobRequest.command,8);
					
				}
			}
   		 
   		 	 List<String> command = new ArrayList<String>();
   		 	 String[] requiredVars;
			 if (System.getProperty("os.name").toLowerCase().contains("windows")){
			 	  if(myJobRequest.action.equals("STORED_PROCEDURE")){
						/*
						 *  Stored procedures run the agent's java class directly.
						 */
						command.addAll(Arrays.asList(spArgs));
			 	 }else{
			 	 	// Windows launches the wrapper directly as an argument list; the trace options
			 	 	// follow only when jssuTraceLevel is above 0.
			 	 	command.addAll(Arrays.asList(loginWrapper, "-childpidfile", pidFile));
			 	 	if (ExecutionAgent.jssuTraceLevel > 0){
			 	 		command.addAll(Arrays.asList("-trclvl", ExecutionAgent.jssuTraceLevel + "",
						        			    	 "-trcfile", Utilities.getLogFileName()));
			 	 	}
			 	 }
				 // On windows copy over next few environment variables
				 // from parent process to the job.
				 // Others will be set from here
			     requiredVars = new String[]{"SystemDrive", "SystemRoot",
		                            	 "WinDir", "Path", "SystemDirectory",
		                            	 "ComSpec", "programfiles", "OS"};
			 }else{
			 	if (myJobRequest.action.equals("STORED_PROCEDURE")){
		  			/*
		  			 * Stored procedures run the agent's java class directly.
		  			 */
		  			command.addAll(Arrays.asList(spArgs));
				 }else{
	 	  			// On Unix the whole wrapper line is one string run by /bin/sh -c, so the shell
	 	  			// splits it into words at spaces, including any spaces inside the wrapper,
	 	  			// trace file or pid file paths.
	 	  			String comm = loginWrapper;
		  			if (ExecutionAgent.jssuTraceLevel > 0){
		  		   		comm = comm + " " + "-trclvl" + " " + ExecutionAgent.jssuTraceLevel + " " + 
		  		          		      "-trcfile" + " " + Utilities.getLogFileName() + " ";
		  				comm = comm + "-childpidfile" + " " + pidFile;
		  			}
		  			//  on Unix, put loginWrapper command line
		  			//  to be executed into single arg to -c
		  			command.addAll(Arrays.asList("/bin/sh", "-c", comm));
		  				
				 }
			 	// AIX uses LIBPATH where the other Unix systems use LD_LIBRARY_PATH.
			 	if (System.getProperty("os.name").toLowerCase().startsWith("aix")) {
			    	// On aix copy over next few environment variables
			    	// from agent jvm to the job.  Others will be set
			    	// from here.
				    requiredVars = new String[]{"LIBPATH", "TNS_ADMIN", "ORACLE_HOME", "ORACLE_SID"};
	        	}else{
		    		// on other unix platforms, copy over next few environment variables
				    // from agent jvm to the job.  Others will be set
				    // from here.
				    requiredVars = new String[]{"LD_LIBRARY_PATH", "TNS_ADMIN", "ORACLE_HOME", "ORACLE_SID"};
			    }
			 }
		     Utilities.log("Invoking: " + Arrays.toString(command.toArray()), 8);
		     pb = new ProcessBuilder(command);
		     Map<String, String> env = pb.environment();

		     /*
		      *  Save a copy of environment.
		      */
		     Map<String, String> oldEnv = new HashMap<String, String>();
		     // The inherited environment is saved and then cleared, so the child gets only the
		     // listed variables plus logProperty.
		     oldEnv.putAll(env);
		     /*
		      * clean out environment of starting process.
		      */
		     env.clear();
		     /*
		      * Copy selected environnement variables.
		      */
		     for (String var: requiredVars) {
		     	// For each variable the first value found is used: the one chosen in this block,
		     	// then the agent's own environment, then a Java system property of that name. A
		     	// variable with none of these is left out; ORACLE_HOME and ORACLE_SID try the
		     	// system property first.
		     	String old = null;
		        if (!(var.equals("ORACLE_HOME") || var.equals("ORACLE_SID"))){
			        if (var.equals("LD_LIBRARY_PATH")) {
			         	old = javaPath;
			        }
			        else if (var.equals("LIBPATH")) {
			            old = javaPath;
			        }else if (var.equals("PATH") || var.equals("Path")) {
		            	// Windows lists Path, which takes this branch: the agent's library path
		            	// plus the agent home's bin, joined with ';'.
		            	old= javaPath + ";" + agentHome + File.separator + "bin";
			       	}else if (var.equals("TNS_ADMIN")) {
				    	if (ExecutionAgent.tnsAdmin != null)
				           old = new String(ExecutionAgent.tnsAdmin);
					    else
					           old = System.getProperty(var);
					}
		        }else{    
			        // Java system properties take precedence for ORACLE_HOME and ORACLE_SID.
				    old = System.getProperty(var);
				}
		        if (old == null) old = oldEnv.get(var);
		        if (old == null) old = System.getProperty(var);
		        if (old != null) {
		            Utilities.log("Passed " + var + "=" + old, 8);
		            env.put(var, old);
		         }
		     }

		     // logProperty=false is set for every child.
		     env.put("logProperty", "false");
	
	         // All environment is configured.
	         // Let's start the job.
	
		     jobProcess = pb.start();
		     // Everything the wrapper needs arrives on this stream, line by line, in a fixed
		     // order: [domain\]user, password, flags, the database id for stored procedures, the
		     // program, the argument count, the arguments or the PL/SQL block, an optional connect
		     // line, the script text for scripts, and then any request body. Moving or dropping
		     // one line shifts every later one.
		     stdIn_out = new BufferedOutputStream(jobProcess.getOutputStream());
		     
		     String stdOutFile = new String(ExecutionAgent.dataDirectory +
		    								File.separator + "log" + File.separator +
		    								myJobRequest.jobLogId + "_stdout");
			 String stdErrFile = new String(ExecutionAgent.dataDirectory +
											File.separator + "log" + File.separator +
											myJobRequest.jobLogId + "_stderr");
			 // Both log files are created here before the job starts; they are removed later when
			 // small or not wanted.
			 stdOut_out = new BufferedWriter(new FileWriter(stdOutFile));
			 stdErr_out = new BufferedWriter(new FileWriter(stdErrFile));
		
			// The start time is reset to the moment the process started, so runDuration excludes
			// setup.
			myJobRequest.startDate = new Date();
		
		// The domain has no newline; it prefixes the user name, so DOM\ followed by jdoe gives
		// DOM\jdoe on one line.
		if (System.getProperty("os.name").toLowerCase().contains("windows") && 
		        myJobRequest.domain != null && myJobRequest.domain.length() > 0)
			stdIn_out.write(new String(myJobRequest.domain + "\\").getBytes());
		stdIn_out.write(new String(myJobRequest.userName + "\n").getBytes());
		stdIn_out.write(new String(myJobRequest.password + "\n").getBytes());
	
		/*
	 	 * Check if we should gather job log information.
	 	 */
		if (myJobRequest.loggingLevel != 32 && myJobRequest.storeOutput == 1)
			jssuFlags |= 1;
	
		/*
		 * For PUT_FILE, GET_FILE and DEL_FILE operations the output flag is cleared
		 * and the output stream is kept open.
		 */
		boolean closeOutput = true;
		// File actions leave the socket stream open after the child finishes, so receiveRequest
		// can still write its status lines.
		if (myJobRequest.action.equals("GET_FILE") ||
			myJobRequest.action.equals("DEL_FILE") ||
			myJobRequest.action.equals("PUT_FILE")){
			jssuFlags &= ~1;
			closeOutput = false;
		}
		
		// Example: loggingLevel 64 with storeOutput 1 sets bit 1, so with bit 8 the word is 9; a
		// file action clears bit 1 and sends 8.
		jssuFlags |= 8;
		
		Utilities.log("jssu flags " + String.valueOf(jssuFlags), 9);
		
		stdIn_out.write(new String(jssuFlags + "\n").getBytes());
	
		/*
		 * For stored procedures, pass the database id.
		 */
		if (myJobRequest.action.equals("STORED_PROCEDURE")){
			// Sent as received; a missing Database-Id header is written as the text null.
			stdIn_out.write(new String(myJobRequest.databaseId + "\n").getBytes());
		}	
		if (myJobRequest.action.equals("EXTERNAL_SCRIPT")){
			if (System.getProperty("os.name").toLowerCase().contains("windows")){
				/*
				 * On Windows, run scripts with the COMSPEC interpreter
				 */
				stdIn_out.write(System.getenv("COMSPEC").getBytes());
				stdIn_out.write(new String("\n").getBytes());
			}else{
				/*
				 * On Unix, run Unix shell scripts with Bourne shell
				 */
				stdIn_out.write(new String("/bin/sh\n").getBytes());
			}
		}else if (myJobRequest.action.equals("SQL_SCRIPT")){
			/*
			 * Run .sql file using sqlplus from current ORACLE_HOME
			 */
			String oraHome = AgentProperty.ORACLE_HOME.get();
			// SQL and backup scripts run the matching program from the bin directory under
			// ORACLE_HOME.
			stdIn_out.write(new String(oraHome + File.separator + "bin" + 
										File.separator + "sqlplus\n").getBytes());
		}else if (myJobRequest.action.equals("BACKUP_SCRIPT")){
			/*
			 * Run .rman file using RMAN from current ORACLE_HOME 
			 */
			String oraHome = AgentProperty.ORACLE_HOME.get();
			stdIn_out.write(new String(oraHome + File.separator + "bin" + 
										File.separator + "rman\n").getBytes());
		}else{
			Utilities.log("command " + String.valueOf(myJobRequest.command), 9);
			// For RUN and STORED_PROCEDURE the command itself is the program line; a command of
			// "0" also selects the PL/SQL block branch below.
			stdIn_out.write(new String(myJobRequest.command + "\n").getBytes());
		}
	
		if (myJobRequest.action.equals("SQL_SCRIPT")){
			// SQL scripts always get the single argument /NOLOG in place of the request's Argument
			// headers.
			stdIn_out.write(new String("1\n").getBytes());
			stdIn_out.write(new String("/NOLOG\n").getBytes());
		}else{
			Utilities.log("jssu args size " + String.valueOf(myJobRequest.args.size()), 9);
			stdIn_out.write(new String(myJobRequest.args.size() + "\n").getBytes());
		}
		// A command of "0" sends the first argument as a PL/SQL block instead of as argument
		// lines. The block's upper-cased text is searched for each variable name, and only the
		// names found are declared, in the order below.
		if (myJobRequest.command.equals("0")){
			/*
			 * PL/SQL BLOCK
			 * 
			 * Variables referenced in the block (AGENT_NAME$, JOB_NAME, JOB_START, ...)
			 * are declared with the values of this request.
			 */
			String newCommand = new String("<<SCHED$>> DECLARE ");
			String upperCommand = null;
			boolean argAdded = false;
			                
			/*
			 * Find out the argument for the job.
			 */
			upperCommand = new String(myJobRequest.args.elementAt(0).toUpperCase());

			Utilities.log("PSQL BLOCK find target:" + upperCommand, 8);
				
			/*
			 * Use the agent name, if it is populated.
			 */
			if (upperCommand.indexOf("AGENT_NAME$") != -1){
				// Text values are wrapped in quotes with each quote doubled, so a'b becomes
				// 'a''b'.
				if (ExecutionAgent.agentName != null){
					newCommand = new String(newCommand + "AGENT_NAME$ VARCHAR2(128) :=  '" 
						+ ExecutionAgent.agentName.replace("'", "''")  + "';");
				}else{
					/*
					 * Use the host name up to the first dot. 
					 */
					int idx = ExecutionAgent.hostName.indexOf('.');
					// Example: host1.dom gives host1. A dot at index 0 or 1, or no dot at all,
					// keeps the whole host name.
					if (idx > 1)
						newCommand = new String(newCommand + "AGENT_NAME$ VARCHAR2(128) :=  '"
							+ ExecutionAgent.hostName.substring(0,idx) + "';");
					else
						/*
						 * Use the hostname w/o stripping anything.
						 */	
						newCommand = new String(newCommand + "AGENT_NAME$ VARCHAR2(128) :=  '"
							+ ExecutionAgent.hostName + "';");
				}
			
				argAdded = true;
			}
				
			/*
			 * Use the Job Name, if it is populated.
			 */
			if (upperCommand.indexOf("JOB_NAME") != -1){
				// Matches are plain substrings, so any text containing JOB_NAME, even in a comment
				// or a longer identifier, gets this declaration.
				newCommand = new String(newCommand + "JOB_NAME VARCHAR2(128) :=  '" 
					+ myJobRequest.jobName.replace("'", "''")  + "';");
				argAdded = true;
			}
				
			/*
			 * Use the Job Destination Id, if it is populated.
			 */
			if (upperCommand.indexOf("JOB_DEST_ID") != -1){
	
				if (myJobRequest.jobDestId != null && !myJobRequest.jobDestId.trim().equals("")){
					// TO_NUMBER converts the text inside the database; a blank id declares NULL.
					newCommand = new String(newCommand + "JOB_DEST_ID NUMBER :=  TO_NUMBER('"
						+ myJobRequest.jobDestId  + "');");
				}else{
					newCommand = new String(newCommand + "JOB_DEST_ID NUMBER :=  NULL;");   
				}
				argAdded = true;
			}
				
			/*
			 * Use the Credential Owner, if it is populated.
			 */
			if (upperCommand.indexOf("CREDENTIAL_OWNER") != -1){
				newCommand = new String(newCommand + "CREDENTIAL_OWNER VARCHAR2(128) :=  '" 
					+ myJobRequest.credentialOwner.replace("'", "''")  + "';");
				argAdded = true;
			}
				
			/*
			 * Use the Credential Name, if it is populated.
			 */
			if (upperCommand.indexOf("CREDENTIAL_NAME") != -1){
				newCommand = new String(newCommand + "CREDENTIAL_NAME VARCHAR2(128) :=  '" 
					+ myJobRequest.credentialName.replace("'", "''")  + "';");
				argAdded = true;
			}
	
			/*
			 * Use the Destination Owner, if it is populated.
			 */
			if (upperCommand.indexOf("DESTINATION_OWNER") != -1){
				newCommand = new String(newCommand + "DESTINATION_OWNER VARCHAR2(128) :=  '" 
					+ myJobRequest.destinationOwner.replace("'", "''")  + "';");
				argAdded = true;
			}
				
			/*
			 * Use the Destination Name, if it is populated.
			 */
			if (upperCommand.indexOf("DESTINATION_NAME") != -1){
				newCommand = new String(newCommand + "DESTINATION_NAME VARCHAR2(128) :=  '" 
					+ myJobRequest.destinationName.replace("'", "''")  + "';");
				argAdded = true;
			}
				
			/*
			 * Use the Job Owner, if it is populated.
			 */
			if (upperCommand.indexOf("JOB_OWNER") != -1){
				newCommand = new String(newCommand + "JOB_OWNER VARCHAR2(128) :=  '" 
					+ myJobRequest.jobOwner.replace("'", "''")  + "';");
				argAdded = true;
			}
				
			/*
			 * Use the Job Subname, if it is populated.
			 */
			if (upperCommand.indexOf("JOB_SUBNAME") != -1){	
				if (myJobRequest.jobSubname != null && !myJobRequest.jobSubname.trim().equals(""))
					newCommand = new String(newCommand + "JOB_SUBNAME VARCHAR2(128) := '" 
						+ myJobRequest.jobSubname.replace("'",  "''")  + "';");
				else
					newCommand = new String(newCommand + "JOB_SUBNAME VARCHAR2(128) := NULL;");
				argAdded = true;
			}

			/*
			 * Use the Respective Job Start Time.
			 */
			if (upperCommand.indexOf("JOB_START") != -1){
				// Timestamp values are inserted as text and converted by TO_TIMESTAMP_TZ with a
				// mask for a signed year, fractional seconds and time zone.
				newCommand = new String(newCommand + "JOB_START TIMESTAMP with TIME ZONE :=  "
				+ "TO_TIMESTAMP_TZ('" + myJobRequest.jobStart + "','syyyy-mm-dd hh24:mi:ssxfftzr tzd');");
				argAdded = true;
			}
				
			/*
			 * Use the Respective Job Scheduled Start Time.
			 */
			if (upperCommand.indexOf("JOB_SCHEDULED_START") != -1){
				newCommand = new String(newCommand + "JOB_SCHEDULED_START TIMESTAMP with TIME ZONE := "
				+ "TO_TIMESTAMP_TZ('" + myJobRequest.jobScheduledStart + "','syyyy-mm-dd hh24:mi:ssxfftzr tzd');");
				argAdded = true;
			}
	
			/*
			 * Use the Window Start Time
			 */
			if (upperCommand.indexOf("WINDOW_START") != -1){
				if (myJobRequest.windowStart != null && !myJobRequest.windowStart.trim().equals(""))
					newCommand = new String(newCommand + "WINDOW_START TIMESTAMP with TIME ZONE := "
				  	+ "TO_TIMESTAMP_TZ('" + myJobRequest.windowStart + "','syyyy-mm-dd hh24:mi:ssxfftzr tzd');");
				else
					newCommand = new String(newCommand + "WINDOW_START TIMESTAMP with TIME ZONE :=  NULL;");
				argAdded = true;
			}
				
			/*
			 * Use the Window End Time
			 */
			if (upperCommand.indexOf("WINDOW_END") != -1){
				if (myJobRequest.windowEnd != null && !myJobRequest.windowEnd.trim().equals(""))
					newCommand = new String(newCommand + "WINDOW_END TIMESTAMP with TIME ZONE := "
				  	+ "TO_TIMESTAMP_TZ('" + myJobRequest.windowEnd + "','syyyy-mm-dd hh24:mi:ssxfftzr tzd');");
				else
					newCommand = new String(newCommand + "WINDOW_END TIMESTAMP with TIME ZONE :=  NULL;");
				argAdded = true;
			}
	
			/*
			 * Use the Respective Chain Id
			 */
			if (upperCommand.indexOf("CHAIN_ID") != -1){
				// CHAIN_ID is declared as text of at most 28 characters; a blank value declares
				// NULL.
				if (myJobRequest.chainId != null  && !myJobRequest.chainId.trim().equals(""))
					newCommand = new String(newCommand + "CHAIN_ID VARCHAR2(28) := '"
					  	+ myJobRequest.chainId + "';");
				else
					newCommand = new String(newCommand + "CHAIN_ID VARCHAR2(28) := NULL;");
				argAdded = true;
			}
				
			/*
			 * Use the Respective Log Id
			 */
			if (upperCommand.indexOf("LOG_ID") != -1){
				if (myJobRequest.dbLogId != null  && !myJobRequest.dbLogId.trim().equals(""))
					newCommand = new String(newCommand + "LOG_ID NUMBER := TO_NUMBER('"
				  		+ myJobRequest.dbLogId + "');");
				else
					newCommand = new String(newCommand + "LOG_ID NUMBER := NULL;");
				argAdded = true;
			}
			
			/*
			 * No variables referenced: drop the declare section.
			 */
			if (!argAdded)	newCommand = new String ("");	
	
			// Example: for the block x := JOB_NAME; and job J1 this writes <<SCHED$>> DECLARE
			// JOB_NAME VARCHAR2(128) :=  'J1'; begin x := JOB_NAME; end; with no newline. When no
			// names are found, only begin ... end; is sent.
			stdIn_out.write(new String(newCommand + 
									   " begin " +
									   myJobRequest.args.elementAt(0) +
									   " end; ").getBytes());
		} else {
			// Other commands get each argument on its own line, in the order the Argument headers
			// arrived.
			for (int i = 1; i <= myJobRequest.args.size(); i++){
				Utilities.log("jssu args " + String.valueOf(myJobRequest.args.elementAt(i - 1)), 9);
				stdIn_out.write(new String(myJobRequest.args.elementAt(i - 1) + "\n").getBytes());
			}
		}
		if ((myJobRequest.action.equals("SQL_SCRIPT") || myJobRequest.action.equals("BACKUP_SCRIPT")) &&
			((myJobRequest.connectUserName != null && myJobRequest.connectPassword != null)|| myJobRequest.databaseRole != null)){		
			/*
			 * Send over connect if options if either username, password, or role
			 * is specified.
			 */
			String connectString = "connect ";
			// A user part needs both a connect username and a password; a role alone also produces
			// a line. Examples: an SQL script with u1, pw, Database-Id db1 and role r1 gives
			// connect u1/pw@db1 as r1, while a backup with the same values gives connect target
			// u1/pw@db1, since backups never get the role. A role alone gives connect / as r1, and
			// a Database-Id of 0 adds no @ part.
			if (myJobRequest.action != null && myJobRequest.action.equals("BACKUP_SCRIPT"))
				connectString += "target ";
			if (myJobRequest.connectUserName != null && myJobRequest.connectPassword != null)
				connectString += myJobRequest.connectUserName + "/" + myJobRequest.connectPassword;
			else
				connectString += "/"; // a role alone: the connection is authenticated by the operating system
			if (myJobRequest.databaseId != null && !myJobRequest.databaseId.equals("0"))
				connectString += "@" + myJobRequest.databaseId;
			if (myJobRequest.databaseRole != null && !myJobRequest.action.equals("BACKUP_SCRIPT"))
				connectString += " as " + myJobRequest.databaseRole;
			connectString += "\n";
			stdIn_out.write(connectString.getBytes());
		}
		if (myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
			myJobRequest.action.equals("SQL_SCRIPT") ||
			myJobRequest.action.equals("BACKUP_SCRIPT")){
			/*
			 * Send actual script.
			 */
			stdIn_out.write(new String(myJobRequest.command + "\n").getBytes());
		}
	
		StreamRedirector outputRedirect;
		StreamRedirector errorRedirect;
		// With no output stream, stdout is read as text into the stdout file. Otherwise it is
		// copied as raw bytes to output, so files travel unchanged, and the stdout file opened
		// above stays empty.
		if (output == null)
			/*
			 * Redirect the job output to disk.
			 */
	  	 	outputRedirect = new StreamRedirector(	new BufferedReader(new InputStreamReader(jobProcess.getInputStream())),
	  	 											stdOut_out,
	  	 											myJobRequest.stdOut);
	  	else{
	  		/*
	  		 * Copy the job output to the given output stream; it is not saved
	  		 * to disk.
	  		 */
	  		outputRedirect = new StreamRedirector(	new BufferedInputStream(jobProcess.getInputStream()),
	  												new BufferedOutputStream(output),
	  												myJobRequest.stdOut);
	  		stdOut_out.close();
	  	}
	  	/*
		 * On OS/400, read stderr with the job file encoding.
		 */
		if(System.getProperty("os.name").toLowerCase().startsWith("os/400")){  
			// Stderr is decoded with the OS/400 job encoding. An unknown encoding ends the run
			// through the catch at the end of the job block, and results are still sent.
			String os_job_file_encoding = System.getProperty("os400.job.file.encoding");
			Utilities.log("runRequest: redirecting stderr - os400.job.file.encoding = " + os_job_file_encoding, 1);
			try{
				Utilities.log("os400.job.file.encoding = " + os_job_file_encoding, 1);
				errorRedirect = new StreamRedirector(new BufferedReader(new InputStreamReader(jobProcess.getErrorStream(), os_job_file_encoding)), stdErr_out, myJobRequest.stdErr);
			}catch (UnsupportedEncodingException e){	
				Utilities.log("runRequest: redirecting stderr failed when using charset = " + os_job_file_encoding + " -> " + e.getMessage(), 1);
				throw e;
			}
		}else{
			errorRedirect = new StreamRedirector(	new BufferedReader(new InputStreamReader(jobProcess.getErrorStream())),
				 									stdErr_out,
				 									myJobRequest.stdErr);
		}
		outputRedirect.closeOutput = closeOutput;
	
		// Both output streams are drained in their own threads before the request body is fed in,
		// so a child that writes while still reading its input does not stall on a full pipe.
		outputRedirect.start();
		errorRedirect.start();
	
		/*
		 * Add to hash table.
		 */
		jobProcesses.put(myJobRequest.jobKey, jobProcess);
		// Entries are registered under jobKey only after the process has started. STOP, STOP_AGENT
		// and INFO find running jobs through these tables, and a second job with the same key
		// replaces the entries.
		jobRequestsRunning.put(myJobRequest.jobKey, myJobRequest);
		jobPidFiles.put(myJobRequest.jobKey, pidFile);
		if (myJobRequest.action.equals("STORED_PROCEDURE")){
			// Marks the job as a stored procedure, so stopRequest simply destroys its process.
			storedProcedureJobs.put(myJobRequest.jobKey, "X");
		}
			
		/*
	 	 * Send the request body to the job.
	 	 */
		if (input != null && myJobRequest.contentLength != 0){
			/*
			 * If the Content-Length is not -1, read only the specified number of
			 * bytes. If it's -1, read until the end of the input.
			 */
			byte[] byteBuf = new byte[1024];
			int c;
			// Example: with Content-Length 2048 and full reads, two 1024-byte reads bring
			// bytesLeft to 0 and the copy stops; -1 copies to end of stream.
			int bytesLeft = myJobRequest.contentLength;
			boolean contentlimit = (myJobRequest.contentLength != -1);
			try{
				while ((c = input.read(byteBuf)) != -1){
					stdIn_out.write(byteBuf, 0, c);
					if (contentlimit){
						bytesLeft -= c;
						if (bytesLeft <= 0)
							break;
					}
				}
			}catch (IOException e){
				// A broken copy is only logged; the job still gets end-of-input below and is
				// waited for.
				Utilities.log("Error while sending output to job: " + e.toString(), 8);
				Utilities.printStackTrace(e, 128);
			}
		}
		/*
		 * Close the job's standard input.
		 */
		try{
			// Closing signals end of input, which the child needs before it can finish reading its
			// script or file.
			stdIn_out.close();
		}catch (Exception e){
			Utilities.log("Error while closing output to job: " + e.toString(), 8);
			Utilities.printStackTrace(e, 128);
		}
	   
	  	/*
	   	 * Waiting for the job to finish.
	  	 */
	  	myJobRequest.exitValue = jobProcess.waitFor();
	  
	  	/*
	   	 * Check to see if the job was stopped by the user.
	   	 */
	  	if (stoppedJobs.contains(myJobRequest.jobKey)){
		   	// stopRequest adds the key before sending its kill. A stopped job's nonzero exit
		   	// becomes -1013; a stopped job that exits 0 keeps 0 except on Windows.
		   	stoppedJobs.remove(myJobRequest.jobKey);
		   	if (myJobRequest.exitValue != 0)
		     	myJobRequest.exitValue = -1013;
		
		 	if (myJobRequest.exitValue == 0 && System.getProperty("os.name").toLowerCase().contains("windows"))
				//on windows even if the job is cancelled the return code is treated as success.
			  	myJobRequest.exitValue = -1013;
	  	}
         
	    /*
	  	 * Treat RMAN exit code 1 as success.
	  	 */
	  	if (myJobRequest.action.equals("BACKUP_SCRIPT")){
			if (myJobRequest.exitValue == 1)
				myJobRequest.exitValue = 0;
		}
	
		// Duration in ms from the process start recorded above; it is logged in seconds, so 1500
		// ms shows as 1.5.
		myJobRequest.runDuration = (System.currentTimeMillis() - myJobRequest.startDate.getTime());
	
		// Removed before the redirectors are joined, so a STOP arriving from now on finds no
		// running job.
		jobProcesses.remove(myJobRequest.jobKey);
		jobRequestsRunning.remove(myJobRequest.jobKey);
		jobPidFiles.remove(myJobRequest.jobKey);
		storedProcedureJobs.remove(myJobRequest.jobKey);
		new File(pidFile).delete();
	
		if (myJobRequest.exitValue == 0)
		  	Utilities.log("Job terminated successfully." +
						 " Duration: " + myJobRequest.runDuration / 1000.0 + " seconds"
						 , 1);
		else
		  	Utilities.log("Job terminated with error number: " + myJobRequest.exitValue +
						 ". Duration: " + myJobRequest.runDuration / 1000.0 + " seconds"
				         , 1);

	         	// Both redirector threads must finish before stdErr is read below; otherwise its
	         	// text could be incomplete.
	         	outputRedirect.join();
			errorRedirect.join();
	
	        	/*
			* For a failed stored procedure, the exit value becomes the first ORA-
			* error other than ORA-06550 and ORA-06512, or 27370 if there is none.
			*/
				if (myJobRequest.action.equals("STORED_PROCEDURE") && myJobRequest.exitValue == 1){
					// Example: stderr holding ORA-06550: ..., ORA-06512: ... and ORA-01403: ...
					// splits into pieces whose numbers read as 6550, 6512 and 1403. The first two
					// are passed over and exitValue becomes 1403; text before the first ORA- is
					// skipped by starting at index 1.
					String[] java_errs = (new String(myJobRequest.stdErr)).split("ORA-");
					myJobRequest.exitValue = 27370;
					for (int c = 1; c < java_errs.length; c++){
						int e = java_errs[c].indexOf(":");
						if (e > 0){
							Integer i = new Integer(java_errs[c].substring(0, e));
							if (i != 6550 && i != 6512){
								myJobRequest.exitValue = i;
								break;
							}
						}
					}
				}
					try{
						String reason =(new String(myJobRequest.stdErr)).trim();
						// The whole trimmed stderr must be a number between the two markers, for
						// example 3 between them, which selects JssuError index 3.
						if (reason.startsWith("!@#--!@#") && reason.endsWith("#@!--#@!")){
							/*
							 * jssu reported an error number between the markers.
							 * */
							myJobRequest.exitValue = 27370; // An Oracle specific error.
							reason = reason.replace("!@#--!@#","");
							reason = reason.replace("#@!--#@!","");
							int jssuErr = Integer.parseInt(reason);
							JssuError[] errors = JssuError.values();
							// An index outside the enum leaves exitValue at 27370 and keeps the
							// number as the reason.
							if (jssuErr >= 0 && jssuErr < errors.length){
								reason = errors[jssuErr].message;
								if (myJobRequest.action.equals("GET_FILE") ||
									myJobRequest.action.equals("DEL_FILE") ||
									myJobRequest.action.equals("PUT_FILE")){
									// Return JSSU error to caller through standard output
									PrintStream ps = new PrintStream(output);
									// Written straight to the socket stream for file actions,
									// because their HTTP status line was already sent.
									ps.println("JSSU-STATUS:" + jssuErr);
									ps.println("JSSU-REASON:" + reason);
									ps.println();
								}
								reason = "Launching external job failed: " + reason;
								// A killed wrapper counts as a stop: the exit value becomes -1013
								// and the reason is empty.
								if (jssuErr == JssuError.KILLED.ordinal()){
									reason = new String("");//suppress JSSU_12
									myJobRequest.exitValue = -1013;
								}else{
									try{
										// The stderr file is closed and replaced by one holding
										// only the message, written through ZipCreator.createFile.
										stdErr_out.close();
										if (System.getProperty("os.name").toLowerCase().contains("windows"))
											System.gc();
	  								 	new File(stdErrFile).delete();
											ZipCreator.createFile(new File(stdErrFile),reason);
										}catch (Exception e){
									   		Utilities.log("Could not write error file " + stdErrFile, 2);
									   		Utilities.log("Error is : " + reason, 2);
									   		Utilities.printStackTrace(e, 128);
									}
								}
							myJobRequest.stdErr = reason.toCharArray();
							}
						}else if (myJobRequest.action.equals("STORED_PROCEDURE")){
							/* 
							 * Keep the error file from the first ORA- error up to the
							 * agent's main frame.
							 */ 
							try{
								FileInputStream fis = new FileInputStream(stdErrFile);
								DataInputStream in = new DataInputStream(fis);
								BufferedReader br = new BufferedReader(new InputStreamReader(in));
								String line;
								String newErrFileTxt = new String();
								// Keeps the text from the first ORA- on its line up to the next
								// ORA- on that same line, then the following lines until the agent
								// main frame of the stack; lines before the first ORA- are
								// dropped.
								boolean stackFound = false;
								while ((line = br.readLine()) != null){
									if (!stackFound){
										String[] groups = line.split("ORA-");
										if (groups.length > 1){
											newErrFileTxt += "ORA-" + groups[1] + System.getProperty("line.separator");
											stackFound = true;
										}
										continue;
									}else if (line.matches(new String(".*at oracle.scheduler.agent.ExecutionAgent.main.*"))){
										break;
									}
								    newErrFileTxt += line + System.getProperty("line.separator");
								}
								in.close();
								// The file is rewritten only when an ORA- line was found.
								if (stackFound && newErrFileTxt.length() > 0){
									new File(stdErrFile).delete();
									ZipCreator.createFile(new File(stdErrFile),newErrFileTxt);
									myJobRequest.stdErr = newErrFileTxt.toCharArray();
								}
							}catch(Exception e){
								Utilities.log("Could not clean PL/SQL output: " + e.toString(), 2);
							}
							
						}
					}catch(java.lang.NumberFormatException e){
						
					}
					
				myJobRequest.stdErrLength = new File(stdErrFile).length();
	
				// The stderr file is removed when under 500 bytes, when loggingLevel is 32, or
				// when loggingLevel is 128 and the job succeeded. Example: a 300-byte file always
				// goes, while a 2000-byte one at level 64 stays.
				if (myJobRequest.stdErrLength == 0 ||
					myJobRequest.stdErrLength < 500 ||
					myJobRequest.loggingLevel == 32 ||
					(myJobRequest.loggingLevel == 128 &&
					myJobRequest.exitValue == 0)){
					stdErr_out.close();
					if (System.getProperty("os.name").toLowerCase().contains("windows"))
						System.gc();
					if (!(new File(stdErrFile).delete()))
						Utilities.log("Warning: couldn't delete stderr file", 2);
				}
		
				// Sizes and deletion of stdout apply only when output went to disk; the same rules
				// hold, and storeOutput 0 also removes the file.
				if (output == null){
					myJobRequest.stdOutLength = new File(stdOutFile).length();
				}
		
				if (output == null){
					if (myJobRequest.stdOutLength == 0 ||
						myJobRequest.stdOutLength < 500 ||
						myJobRequest.storeOutput == 0 ||
						myJobRequest.loggingLevel == 32 ||
						(myJobRequest.loggingLevel == 128 &&
						myJobRequest.exitValue == 0)){
						stdOut_out.close();
						if (System.getProperty("os.name").toLowerCase().contains("windows"))
							System.gc();
						if (!(new File(stdOutFile).delete()))
							Utilities.log("Warning: couldn't delete stdout file", 2);
				 	}
				}
	
		}catch (Exception e){
			Utilities.log("Error executing job: " + e.toString(), 11);
			Utilities.printStackTrace(e, 1);
	  	}
	  	// The temporary script copy is deleted whether or not the job ran.
	  	if (shebangFile != null)
	  		new File(shebangFile).delete();
	
	 	/*
	   	 * Send the results.
	   	 */
	  	try{
	   		// Only job actions report results to the database; file actions answered on their own
	   		// socket. A second record with state RESULTS_SENT goes into the pending-jobs file,
	   		// which cleanupPendingJobs uses to drop the request.
	   		if (myJobRequest.action.equals("RUN") || 
	   			myJobRequest.action.equals("STORED_PROCEDURE") ||
	   			myJobRequest.action.equals("SQL_SCRIPT") ||
	   			myJobRequest.action.equals("EXTERNAL_SCRIPT") ||
	   			myJobRequest.action.equals("BACKUP_SCRIPT")){
	    		returnJobResults(myJobRequest, false);
	    		myJobRequest.state = "RESULTS_SENT";
	    		updatePendingJobs();
	   		}
	  	}catch (Exception e){
	  		Utilities.log("Error returning job results: " + e.toString(), 11);
	    	Utilities.printStackTrace(e, 128);	
	  	}
	
	}
	
	/**
	 * Hands out ids from a counter file holding the next id, reading and rewriting it under the
	 * jobIdFile lock so two workers never get the same value. Example: a file reading 7 returns 7
	 * and leaves 8; a missing, empty or unreadable file restarts at 1.
	 */
	private long getNextJobId() throws IOException{
		long jobId;
		BufferedWriter fileWriter = null;
		BufferedReader fileReader = null;
		String line = null;
		
		synchronized(jobIdFile){
			if (jobIdFile.exists()){
				fileReader = new BufferedReader(new FileReader(jobIdFile));
				line = fileReader.readLine();
				if (line == null)
	    			jobId = 1;
				else{
					try{
						// Parsed with the default locale's number format.
						jobId = NumberFormat.getInstance().parse(line).longValue();
					}catch (ParseException e){
						jobId = 1;
					}
				}
				fileReader.close();
			}else
	  			jobId = 1;
		
			/*
			 * Update job file id.
			 */
			fileWriter = new BufferedWriter(new FileWriter(jobIdFile));
			fileWriter.write(Long.toString(jobId + 1));
			fileWriter.newLine();
			fileWriter.close();
		}
	
		return jobId;
	}	
	
	/**
	 * Appends one line per launch: the log id, then the quoted Source-DB, source, owner, name,
	 * subname and user, with blank fields as -, then the file action and file name or the quoted
	 * command. getJobOutputFile depends on the id and Source-DB coming first.
	 */
	private void logJob(long jobId)	throws IOException{
		
		BufferedWriter fileWriter = null;
		synchronized(jobLogFile){
			// Opened in append mode under the jobLogFile lock so lines from concurrent workers do
			// not interleave.
			fileWriter = new BufferedWriter(new FileWriter(jobLogFile, true));
			fileWriter.write(myJobRequest.jobLogId + " " +
					(myJobRequest.sourceDB != null && !myJobRequest.sourceDB.trim().equals("") ? ("\"" + myJobRequest.sourceDB + "\"") : "-") + " " +
					(myJobRequest.source != null && !myJobRequest.source.trim().equals("") ?  ("\"" + myJobRequest.source + "\"") : "-") + " " +
					(myJobRequest.jobOwner != null && !myJobRequest.jobOwner.trim().equals("") ? ("\"" + myJobRequest.jobOwner + "\"") : "-") + " " +
					(myJobRequest.jobName != null && !myJobRequest.jobName.trim().equals("") ? ("\"" + myJobRequest.jobName + "\"") : "-") + " " + 
					(myJobRequest.jobSubname != null && !myJobRequest.jobSubname.trim().equals("") ? ("\"" + myJobRequest.jobSubname + "\"") : "-") + " " +
					(myJobRequest.userName != null && !myJobRequest.userName.trim().equals("") ?  ("\"" + myJobRequest.userName + "\"") : "-") + " ");
			if (myJobRequest.action.equals("PUT_FILE"))
				fileWriter.write("PUT_FILE " + myJobRequest.fileName);
			else if (myJobRequest.action.equals("DEL_FILE"))
				fileWriter.write("DEL_FILE " + myJobRequest.fileName);
			else if (myJobRequest.action.equals("GET_FILE"))
				fileWriter.write("GET_FILE " + myJobRequest.fileName);
			else
				fileWriter.write(myJobRequest.command != null && !myJobRequest.command.trim().equals("") ? ("\"" + myJobRequest.command + "\"") : "-");
			fileWriter.newLine();
			fileWriter.close();
		}
		
	}
	
	/**
	 * Stops the running job that the request's jobKey names. Stored procedures are destroyed
	 * directly. Any other job is killed by starting a second wrapper process, with the requester's
	 * credentials, that signals the job's process id; the outcome is that wrapper's exit value.
	 */
	private static void stopRequest(JobRequest myJobRequest) throws Exception{
		
		Process jobProcess = null;
		Process jobProcessToStop = null;
		BufferedOutputStream stdIn_out;
		StreamRedirector outputRedirect;
		StreamRedirector errorRedirect;
		long processId = 0;
		// Passed to the stop process's redirectors; their contents appear only in the failure log.
		char[] initialOutput = new char[200];
		char[] initialError = new char[200];
	
		Utilities.log("Stopping job: " +
			  		 ((myJobRequest.jobOwner != null && !myJobRequest.jobOwner.trim().equals("")) ?
			  		 	" Name: " + myJobRequest.jobOwner + "." + myJobRequest.jobName : "")+
			  		 ((myJobRequest.jobSubname != null && !myJobRequest.jobSubname.trim().equals("")) ?
			  		 	("." + myJobRequest.jobSubname) : "") +
			  		 " Source DB: " + myJobRequest.sourceDB + 
			  		 " Source: " + myJobRequest.source + " : " + myJobRequest.sourcePort, 1);
		
		jobProcessToStop = jobProcesses.get(myJobRequest.jobKey);
	
		/*
	 	 * No process registered for this job: it is not running.
	 	 */
		if (jobProcessToStop == null){
	  		throw new Exception("Job " + myJobRequest.jobKey + " is not running.");
		}
	
		/*
	 	 * Checking for a Remote Database job.
	 	 */
	
	 	if (storedProcedureJobs.get(myJobRequest.jobKey) != null){
	  		/*
	   		 * Remote Database job detected.
	   		 * Will use different logic to stop the job
	   		 */
	  		jobProcessToStop.destroy();
	  		// As we are not getting the return code of a doomed process.
	  		myJobRequest.exitValue = 0;
	  		// Marked stopped after destroy, so runRequest reports -1013 if the process exits with
	  		// a nonzero code.
	  		stoppedJobs.add(myJobRequest.jobKey);
	  		Utilities.log("Remote Db Job stop completed successfully.", 1);
	  		return;
	 	}
	
		/*
	 	 * Read the process id.
	 	 */
		try{
	  		// Process.pid gives the id to signal on Unix; on Windows the id read from the pid file
	  		// replaces it below.
	  		processId = jobProcessToStop.pid();
		}catch (Exception e){
	  		throw new Exception("Job stop not supported on this platform", e);
		}
	
		/*
	 	 * Else, on Unix, start a new jssu process to kill the process
	 	 * ID of the old job.
	 	 * On Windows, we have to get the process ID of the login wrapper
	 	 * from the pid file, not from the process itself as above.
	 	 */
		if (!(System.getProperty("os.name").toLowerCase().contains("windows"))){
		  	// On Unix the wrapper runs under /bin/sh -c with an environment holding only
		  	// logProperty=false.
		  	jobProcess = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", loginWrapper}, new String[]{"logProperty=false"});
		}else{
	  		String pidFileStr = jobPidFiles.get(myJobRequest.jobKey);
	  		// A missing pid file is taken to mean the job already ended; nothing is marked and no
	  		// stop process is started.
	  		if (!(new File(pidFileStr).exists())){
	   			Utilities.log("Job already stopped.", 1);
	   			return;
	  		}else{
	   			BufferedReader fileReader = new BufferedReader(new FileReader(new File(pidFileStr)));
	   			String line = fileReader.readLine();
	   			// The first line of the pid file holds the process id, read with the default
	   			// locale's number format.
	   			processId = NumberFormat.getInstance().parse(line).longValue();
	   			fileReader.close();
	  		}
	  		jobProcess = Runtime.getRuntime().exec(loginWrapper, new String[]{"logProperty=false"});
		}
	
		Utilities.log("Stopping process ID " + processId + " with force=" + (myJobRequest.force ? "TRUE" : "FALSE"), 8);
	
		stdIn_out = new BufferedOutputStream(jobProcess.getOutputStream());
		if (System.getProperty("os.name").toLowerCase().contains("windows") && myJobRequest.domain != null && myJobRequest.domain.length() > 0){
		  	stdIn_out.write(new String(myJobRequest.domain + "\\").getBytes());	
		}
		stdIn_out.write(new String(myJobRequest.userName + "\n").getBytes());
		stdIn_out.write(new String(myJobRequest.password + "\n").getBytes());
	
		int jssuFlags = 0;
		// The stop always sends flags 9, that is bits 1 and 8.
		jssuFlags |= 1;
			
		jssuFlags |= 8;
		
		stdIn_out.write(new String(jssuFlags + "\n").getBytes());
	
		/*
		 * Mark the job as stopped; the mark is removed again if the stop fails.
		 */
	
		stoppedJobs.add(myJobRequest.jobKey);
	
		// The key was marked stopped before the kill is sent, so the job's own runRequest already
		// sees the mark when its process exits.
		if(!System.getProperty("os.name").toLowerCase().contains("windows")){
		 	/*
			 * Stopping on Unix systems
			 */
			stdIn_out.write(new String("/bin/sh\n").getBytes());
			// A Unix stop runs the killchild script from dataDirectory/tmp under /bin/sh with
			// three arguments: the script path, the process id and the signal. force picks KILL
			// and otherwise TERM; SunOS gets -KILL or -TERM, other systems SIGKILL or SIGTERM.
			stdIn_out.write(new String("3\n").getBytes());
			stdIn_out.write(new String(ExecutionAgent.dataDirectory + File.separator + "tmp" + 
										File.separator + "killchild\n").getBytes());
			stdIn_out.write(new String(processId + "\n").getBytes());
			if (System.getProperty("os.name").toLowerCase().contains("sunos")){
			  	if (myJobRequest.force)
					stdIn_out.write(new String("-KILL\n").getBytes());
			  	else
					stdIn_out.write(new String("-TERM\n").getBytes());
			}else{
			  	if (myJobRequest.force)
					stdIn_out.write(new String("SIGKILL\n").getBytes());
	  	  		else
					stdIn_out.write(new String("SIGTERM\n").getBytes());
			}
		}else{
	  		/*
	   		 * Stopping on Windows systems
	   		 */
	  		stdIn_out.write(new String(loginWrapper + "\n").getBytes());
	  		// On Windows the wrapper runs itself with two arguments, -stopjob and the process id.
	  		stdIn_out.write(new String("2\n").getBytes());
	  		stdIn_out.write(new String("-stopjob\n").getBytes());
	  		stdIn_out.write(new String(processId + "\n").getBytes());
		}
	
		errorRedirect = new StreamRedirector(	new BufferedReader(new InputStreamReader(jobProcess.getErrorStream())),
		   										initialError);
		outputRedirect = new StreamRedirector(	new BufferedReader(new InputStreamReader(jobProcess.getInputStream())),
				   								initialOutput);
	
		// Drained in threads so the stop process does not stall on full output pipes.
		outputRedirect.start();
		errorRedirect.start();
	
		// Closing stdin ends the stop process's input; waitFor then returns its exit value.
		stdIn_out.close();
	
		myJobRequest.exitValue = jobProcess.waitFor();
	
		if (myJobRequest.exitValue == 0)
		  	Utilities.log("Job stop completed successfully.", 1);
		else{
	  		Utilities.log("Job stop completed with error number: " + myJobRequest.exitValue, 1);
		  	Utilities.log("Job stop error: " + 
		  	new String(initialOutput).trim() + " : " + new String(initialError).trim(), 1);
		  	/*
		   	 * Take the jobKey out of the stoppedJobs
		   	 */
		  	stoppedJobs.remove(myJobRequest.jobKey);
		
		}
    }
	
	/**
	 * Appends the current request, serialized, to the pending-jobs file; runRequest calls this
	 * again with state RESULTS_SENT after results go out. After 100 RESULTS_SENT records the file
	 * is compacted.
	 */
	private final void updatePendingJobs() throws IOException{
		
	   	// Will append object to a stream.
		ObjectOutputStream jobStateStream = null;
		
	  	/*
	  	** Write to file 1 entry at a time.
	  	*/
	  	synchronized (pendingJobs){
	    	// Opening in append mode creates the file when missing, so the length test below, not
	    	// exists, decides whether a stream header is needed.
	    	FileOutputStream fos = new FileOutputStream(pendingJobs, true);

	    	// A plain ObjectOutputStream writes a stream header when created, and
	    	// cleanupPendingJobs reads the file as one ObjectInputStream, so only an empty file
	    	// gets a header.
	    	if (pendingJobs.exists() && pendingJobs.length() > 0){
		 		/*
		 		 * append mode.
		 		 */
		 		jobStateStream = new AppendingObjectOutputStream(fos);
			}else{
	  			jobStateStream = new ObjectOutputStream(fos);
			}

	    	jobStateStream.writeObject(myJobRequest);
	    	fos.close();

	    	if (myJobRequest.state.equals("RESULTS_SENT")){
	    		// numPendingJobs counts results sent since the last compaction and is changed here
	    		// under the pendingJobs lock.
	    		numPendingJobs++;
	    	}
	    	if (numPendingJobs == 100){
	    		// Compaction runs while the lock is still held, so no append can come between
	    		// reading and rewriting the file.
	    		cleanupPendingJobs();
	    	}
		}

	}

	/**
	 * Rewrites the pending-jobs file so it holds only requests that were received but not yet
	 * answered, then resets the counter.
	 */
	private final void cleanupPendingJobs() throws IOException{
		// Hashtable to match pending job
		Hashtable<String, JobRequest> pendingRequests = new Hashtable<String, JobRequest>();
		JobRequest unfinishedRequest;
		ObjectOutputStream jobStateStream = null;
	
		/*
		 * Recreate pending jobs file
		 */
		FileInputStream fileStream;
		try{
			// No file means there is nothing to compact.
			fileStream = new FileInputStream(ExecutionAgent.pendingJobs);
		}catch (FileNotFoundException notFound){
			return;
		}

		Object requestObject;
		ObjectInputStream requestsStream = new ObjectInputStream(fileStream);
		JobRequest curRequest;

		Utilities.log("Cleaning up " + ExecutionAgent.pendingJobs, 1);

		/*
		 * Read all the entries of pending job state file.
		 */

		while (true){
			try{
				// Reading stops at end of file or at the first unreadable or foreign object;
				// records after that point are not kept.
				requestObject = requestsStream.readObject();
			}catch (ClassNotFoundException notFound){
			  	Utilities.log("Error: unknown object found in pendingjobs.dat file.\n" +
				"Some job results may not be returned", 0);
				break;
			}catch (EOFException eofe){
			  	// just break out of the loop.
			  	break;
			}catch (Exception e){
			  	Utilities.log("Error: corrupt pendingjobs.dat file. " + e + "\n"
				  +"Some job results may not be returned", 0); 
				break;
			}
		
			// An exact class test, so a subclass of JobRequest also counts as foreign.
			if (requestObject.getClass() == JobRequest.class){
			  	curRequest = (JobRequest)requestObject;
			} else {
			  	Utilities.log("Error: wrong object in pendingjobs.dat file. " + requestObject.getClass().getName() + "\n"
				+ "Some job results may not be returned", 0);
				break;
			}
    		// Construct jobKey for hashtable.
			curRequest.jobKey = new String(
			  	curRequest.sourceDB +
			  	":\"" + curRequest.jobOwner + 
			  	"\".\"" + curRequest.jobName +
			  	"\".\"" + curRequest.jobSubname + "\"");	
			/*
			 * If the request was received, and the reply not sent, put on hashtable.
			 * If reply was sent, remove from hashtable if it exists.
			 */
		
			if (curRequest.state.equals("RECEIVED")){
			  	// Later records win: RECEIVED A, RECEIVED B, RESULTS_SENT A leaves only B, and a
			  	// second RECEIVED for the same key replaces the first.
			  	pendingRequests.put(curRequest.jobKey, curRequest);
			}else if (curRequest.state.equals("RESULTS_SENT")){
			  	pendingRequests.remove(curRequest.jobKey);
			}
		}
		fileStream.close();
		// System.gc() runs before the delete on Windows, where a file with an open handle cannot
		// be deleted.
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
		  	System.gc();
		if (!ExecutionAgent.pendingJobs.delete()){
			Utilities.log("Error: deleting pendingjobs.dat failed.", 0);
		}
		/*
		** Now that the pending jobs were got from file, let's re-write them
		** back.
		*/
	
		FileOutputStream fos = new FileOutputStream(pendingJobs, true);
		// A fresh stream writes its header at the start of the new file, so later appends from
		// updatePendingJobs take the appending stream.
		jobStateStream = new ObjectOutputStream(fos);

		Enumeration<JobRequest> e = pendingRequests.elements();
		while (e.hasMoreElements()){
		  	unfinishedRequest = e.nextElement();
		  	Utilities.log("Rewriting pending job request " + unfinishedRequest.jobKey, 8);
		  	jobStateStream.writeObject(unfinishedRequest);
		}
		fos.close();
	
		numPendingJobs = 0;
	}
}

/*
 * Removes or deconfigures an installation home from the command line in two phases, check and
 * clean, whose steps come from a task list that the constructor loads from deinstall.xml in the
 * bootstrap directory. main scans the flags, merges them with the parsed arguments into one
 * Properties object and settles the log directory. It then calls callCheckImpl and callCleanImpl,
 * which look up each listed class by name, invoke its static method with that Properties object
 * and collect the returned summary lines for printing. Check failures gather in a list that, when
 * not empty, suppresses the confirmation prompt and the whole clean phase. State is shared through
 * static flags set during the argument scan and through system properties such as DC_HOME, LOGDIR
 * and ORACLE_HOME_NAME, so the constructor must run before main reads DC_HOME, and setHomeName
 * must run before anything reads the home name.
 */
package oracle.install.db.deinstall.wrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import oracle.install.commons.util.CollectionUtil;
import oracle.install.commons.util.Version;
import oracle.install.driver.oui.OUIMetadata;
import oracle.install.lcm.bean.Home;
import oracle.install.lcm.managers.InstallManager;
import oracle.install.lcm.util.EnvUtil;
import oracle.install.library.crs.CRSInfo;
import oracle.install.library.util.PlatformInfo;
import oracle.ops.util.FatalException;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiip.osd.win32.OiipwClusterWindowsOps;
import oracle.sysman.oii.oiip.osd.win32.OiipwWin32NativeCalls;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * Instance methods mostly read or write system properties and the static fields below, so an
 * instance holds little state of its own apart from bootstrapDir, the prompt strings and the
 * reflective parameter signature.
 */
public class Deinstall {

	private static final String s_ohKey = "ORACLE_HOME";
	private static final String s_propFileLocKey = "USER_PROP_FILE_LOC";
	private static final String silentFlag = "silent";
	private static final String localFlag = "local";
	private static final String giCleanOpt = "-giclean";
	private static final String skipLocalHomeDeletion = "-skipLocalHomeDeletion";
	private static final String skipRemoteHomeDeletion = "-skipRemoteHomeDeletion";
	/**
	 * Printed when the user declines to continue, and used as the message of every FatalException
	 * thrown by callCleanImpl.
	 */
	private static final String s_exitMsg = DeinstallResourceBundle.getString("S_EXITSTRING_MSG");
	/**
	 * Task lists read from deinstall.xml: element 0 is the check list and element 1 the clean
	 * list. Every constructor call replaces this field with a freshly loaded copy, including the
	 * instances created in main and in askUserChoice.
	 */
	private static Vector s_products = new Vector();
	private String yes = DeinstallResourceBundle.getString("S_YES_RESPONSE");
	private String no = DeinstallResourceBundle.getString("S_NO_RESPONSE");
	private String[] msgArgs = { yes, no };
	/**
	 * Prompt shown by askUserChoice, with the localized yes and no words filled in as its
	 * arguments.
	 */
	private String askUser = DeinstallResourceBundle.getString(
			"S_CONTINUE_MSG", msgArgs);
	/**
	 * Directory that holds deinstall.xml, oraInst.loc, the utl lists and bin; it is read from the
	 * BOOTSTRAP_DIR system property when the instance is created.
	 */
	private String bootstrapDir = System.getProperty("BOOTSTRAP_DIR");
	/**
	 * Set by the argument scan when -deConfig is given. It selects the deconfig task set, the
	 * deconfig banners and the version check.
	 */
	private static boolean founddeConfig = false;
	private static boolean bIgnoreVersionCheck = false;
	/**
	 * The platform is tested once, at class load, and every Windows-specific branch below reads
	 * this flag.
	 */
	private static boolean b_isWindows = EnvUtil.isWindows();
	/**
	 * Parameter types used to look up every task method: a single java.util.Properties. It is
	 * filled at the start of both callCheckImpl and callCleanImpl.
	 */
	private Class[] m_oExecuteRuleParams;
	/**
	 * Package-visible and static so that getTopLevelCompVersion and callCleanImpl can see the
	 * -silent flag found by main.
	 */
	static boolean foundSilent = false;
	// One reader for all questions, so that no answer is left in another reader's buffer.
	private static BufferedReader s_stdin = new BufferedReader(new InputStreamReader(System.in));
	/**
	 * Parsed when the class loads, so the HOME_OPT system property must hold an integer or the
	 * class cannot be initialized. It decides where the orabase cleanup list lives (0 keeps it in
	 * the bootstrap directory) and whether the root script passes -home (only when it is 1).
	 */
	static int home_opt = Integer.parseInt(System.getProperty("HOME_OPT"));

	/**
	 * A FatalException from loading the task list has its message printed, and any other exception
	 * is dropped. On failure s_products keeps whatever it held before, and the system properties
	 * below are not set.
	 */
	public Deinstall() {
		try {
			s_products = ParseXMLData.getRacDeinstallDeconfigAttrs(bootstrapDir
					+ File.separator + "deinstall.xml");

			// DC_HOME names the tool's working directory; main, the response file paths and the
			// root script all build paths from it.
			System.setProperty("DC_HOME", bootstrapDir);
			// The inventory pointer starts at the copy in the bootstrap directory; callCleanImpl
			// repoints it to the temp directory when -giclean is given.
			System.setProperty("oracle.installer.invPtrLoc", bootstrapDir
					+ File.separator + "oraInst.loc");

		} catch (FatalException fe) {
			System.out.println(fe.getMessage());
		} catch (Exception e) {
		}

	}

	/**
	 * Order of work: flag scan, response-file precondition, argument parsing, properties merge,
	 * log setup, inventory lock check, version check, check phase, optional prompt, then clean
	 * phase. A FatalException or any other exception inside the try ends with status 1. Several
	 * checks inside the try instead call System.exit with their own codes (-2, -3, 5, or -1 from a
	 * failed check task), which ends the JVM without running the finally block or printing the end
	 * banner.
	 */
	public static void main(String[] args) {
		int argsLen = args.length;
		// Creating an instance here runs the constructor, which sets DC_HOME and loads the task
		// list before the response-file check below reads DC_HOME.
		String className = new Deinstall().getClass().getName();
		String silentOpt = "-silent";
		String savePropOpt = "-o";
		String checkOnlyOpt = "-checkonly";
		String localOpt = "-local";
		String cleanupOBOpt = "-cleanupOBase";
		String cleanupOBNewOpt = "-cleanupOracleBase";
		String deConfig = "-deConfig";
		String strIgnoreVersionCheck = "-ignoreVersionCheck";

		// Flags found on the command line. Each one only turns a setting on, and most are merged
		// below with values that may also come from the parsed arguments.
		boolean foundGiOpt = false;
		boolean propLoc = false;
		boolean chkOnly = false;
		boolean localOnly = false;
		boolean forceCleanOB = false;
		boolean retainLocalHome = false;
		boolean retainRemoteHome = false;

		int exitStatus = 0;

		Hashtable valTab = new Hashtable();

		// Scan the arguments for the known options
		for (int i = 0; i < argsLen; i++) {
			// Matching ignores case, so -SILENT and -silent both count, and repeating a flag
			// changes nothing. Only the flag word is seen here; any value that follows an option
			// such as -o is left for ParseArgs.
			if (args[i].equalsIgnoreCase(silentOpt))
				foundSilent = true;
			if (args[i].equalsIgnoreCase(giCleanOpt))
				foundGiOpt = true;
			if (args[i].equalsIgnoreCase(savePropOpt))
				propLoc = true;
			if (args[i].equalsIgnoreCase(checkOnlyOpt))
				chkOnly = true;
			if (args[i].equalsIgnoreCase(deConfig))
				founddeConfig = true;
			if (args[i].equalsIgnoreCase(cleanupOBOpt)
					|| args[i].equalsIgnoreCase(cleanupOBNewOpt))
				forceCleanOB = true;
			if (args[i].equalsIgnoreCase(localOpt)) {
				localOnly = true;
			}
			if (args[i].equalsIgnoreCase(strIgnoreVersionCheck))
				bIgnoreVersionCheck = true;
			if (args[i].equalsIgnoreCase(skipLocalHomeDeletion))
				retainLocalHome = true;
			if (args[i].equalsIgnoreCase(skipRemoteHomeDeletion))
				retainRemoteHome = true;
		}
		// Without the deconfig or giclean option, the auto-generated
		// response file must already exist; otherwise exit.
		if (!founddeConfig && !foundGiOpt) {
			// With DC_HOME set to /work/deinstall and timestamp T, this gives
			// /work/deinstall/response/deinstall_T.rsp, the same name a deconfig run passes to
			// SetProperties after its checks.
			String defaultRspFile = new StringBuffer(
					System.getProperty("DC_HOME"))
					.append(File.separator)
					.append("response")
					.append(File.separator)
					.append("deinstall_")
					.append(System.getProperty("oracle.installer.timeStamp"))
					.append(".rsp").toString();

			boolean autoGenRspFileExists = DeinstallHelper
					.checkFileExists(defaultRspFile);

			if (!autoGenRspFileExists) {
				System.out.println(DeinstallResourceBundle
						.getString("S_AUTO_RSP_FILE_NOT_PRESENT"));
				System.out.println("############# "
						+ DeinstallResourceBundle.getString("S_TOOL_END_MSG")
						+ " #############");
				// This exit happens before logging starts, so only the console messages above are
				// produced.
				System.exit(-1);
			}
		}

		ParseArgs pa = new ParseArgs(className);

		try {
			String outFileLoc = "";
			String errFileLoc = "";
			String logLoc = "";
			ArrayList checkImplErrList = new ArrayList();

			// A second instance, whose constructor reloads s_products, so the check and clean
			// lists used below are complete copies.
			Deinstall clsDeconfig = new Deinstall();
			clsDeconfig.setUniqId(); // generate an id for this process
			// The returned table maps property names to string values, and every entry is copied
			// into properties below.
			valTab = pa.processArgs(args);

			// Silent, -o and -checkonly runs cannot prompt for the home, so a missing ORACLE_HOME
			// is fatal for them. The other modes rely on processArgs having supplied it before the
			// next line reads it.
			if ((foundSilent || propLoc || chkOnly)
					&& !valTab.containsKey(s_ohKey)) { // check for missing
														// ORACLE_HOME
				// throw an Exception - mandatory parameter missing
				String message = "";
				String mesgKey = "S_MISSING_OH_ERR";
				message = DeinstallResourceBundle.getString(mesgKey);
				throw new FatalException(message);
			}

			String oh = valTab.get(s_ohKey).toString();
			// Publishes ORACLE_HOME_NAME, which createOracleKeyFile, the -checkonly response file
			// name and the Windows root script all read, so it must come before them.
			clsDeconfig.setHomeName(oh);

			if (b_isWindows == true)
				clsDeconfig.createOracleKeyFile();

			Properties properties = new Properties();

			// Set before the argument loop, so an argument of the same name replaces it.
			properties.setProperty("MinimumSupportedVersion", "11.2.0.1.0");

			if (b_isWindows == true)
				properties.setProperty("WindowsRegistryCleanupList", System
						.getProperty("BOOTSTRAP_DIR")
						+ File.separator + "utl" + File.separator
						+ "registry_cleanup.lst");

			// Every parsed argument overrides any default set above. LOGDIR is also copied to a
			// system property so that the log location code below, which reads only system
			// properties, sees it.
			Enumeration props = valTab.keys();
			while (props.hasMoreElements()) {
				String prop_name = (String) props.nextElement();
				String prop_value = (String) valTab.get(prop_name);

				properties.setProperty(prop_name, prop_value);

				if (prop_name.equalsIgnoreCase("LOGDIR")) {
					System.setProperty("LOGDIR", prop_value);
				}

			}
			// Without an argument or response file that gives them, the home type comes from
			// the inventory and the owner (for the root script) is the user running the tool.
			if (properties.getProperty("HOME_TYPE") == null)
				properties.setProperty("HOME_TYPE", clsDeconfig.getHomeType(oh));
			if (properties.getProperty("ORACLE_OWNER") == null)
				properties.setProperty("ORACLE_OWNER", System.getProperty("user.name"));

			// A LOGDIR that does not exist yet is created first. If it is then a writable
			// directory it is used; otherwise setDefaultLogLocation walks its fallback list.
			logLoc = System.getProperty("LOGDIR");

			if ((logLoc != null) && !(new File(logLoc).exists()))
				(new File(logLoc)).mkdirs();

			if (clsDeconfig.isLocationValidAndWritable(logLoc)) {
				// Ensures a trailing separator, so /work/logs becomes /work/logs/ while
				// /work/logs/ is left as it is.
				logLoc += (logLoc.endsWith(File.separator) ? ""
						: File.separator);

				System.out.println(DeinstallResourceBundle
						.getString("S_LOG_LOCATION_MSG")
						+ logLoc);
				System.setProperty("LOGDIR", logLoc);

			} else {
				clsDeconfig.setDefaultLogLocation();
			}
			// Copies the final choice back, so task methods see the fallback location whenever the
			// requested one was rejected.
			properties.setProperty("LOGDIR", System.getProperty("LOGDIR"));

			// Set up only after LOGDIR is settled. The out and err file names are read back here
			// for the location messages printed near the end.
			Logger.setOutputTee();
			Logger.setErrorTee();
			outFileLoc = Logger.getOutFileLoc();
			errFileLoc = Logger.getErrFileLoc();
			String outMsgArg[] = { outFileLoc };
			String errMsgArg[] = { errFileLoc };

			Logger.setUpLogHandler();

			// Check if another OUI / DEINSTALL session is already running
			if (InstallManager.getInventory().conflictingLocksDetected())
				throw new FatalException(
						DeinstallResourceBundle.getString("S_INVENTORY_WRITE_LOCK_ERR"));

			System.out.println();
			if (founddeConfig) {
				System.out.println("############ "
						+ DeinstallResourceBundle.getString("S_TOOL_START_MSG")
						+ " ############");
			} else
				System.out
						.println("############ "
								+ DeinstallResourceBundle
										.getString("S_DEINSTALL_TOOL_START_MSG")
								+ " ############");
			System.out.println();

			// Runs only for -deConfig without -giclean and without -ignoreVersionCheck. The
			// version comes from ORACLE_HOME_VERSION if it parses, else from the inventory, else
			// from the user's answer. A null result, or a nonzero compareTo against
			// VERSION_SUPPORTED with the argument 4, exits with -2.
			if (!bIgnoreVersionCheck) {
				if (founddeConfig && !foundGiOpt) {
					Version ohVersion = null;
					Version versionSupported = InstallConstants.VERSION_SUPPORTED;

					String propertiesVersion = properties
							.getProperty("ORACLE_HOME_VERSION");
					if (propertiesVersion != null) {
						try {
							// A value that fails to parse is reported and leaves ohVersion null,
							// which sends the lookup on to the inventory.
							ohVersion = Version.parseVersion(propertiesVersion);
						} catch (IllegalArgumentException e) {
							System.out.println("Exception occurred:" + e.getMessage());
							e.printStackTrace();
						}
					}
					if (ohVersion == null)
						ohVersion = clsDeconfig
								.getTopLevelCompVersion(properties
										.getProperty("ORACLE_HOME"));

					if (ohVersion == null
							|| (ohVersion.compareTo(versionSupported, 4) != 0)) {
						String[] msgArg = { versionSupported.toString() };
						System.out
								.println(DeinstallResourceBundle
										.getString(
												"S_INVALID_HOME_VERSION_ERR",
												msgArg));
						// System.exit inside the try ends the JVM at once, so neither the finally
						// block nor the end banner runs.
						System.exit(-2);
					} else {

						// set version property so that any further check using
						// this property will succeed.
						properties.setProperty(
								"ORACLE_HOME_VERSION",
								ohVersion.toString());

					}
				}
			}

			// set the property "silent"
			if (foundSilent) {
				// The command-line flag alone decides this value; any silent value that came in
				// through the arguments is overwritten.
				properties.setProperty(silentFlag, "true");
			} else {
				properties.setProperty(silentFlag, "false");
			}

			// Set the local property
			boolean localOnlyRsp = Boolean.valueOf(properties.getProperty(
					localFlag, "false"));
			// Boolean.valueOf accepts only "true", in any case, so a local value of "yes" counts
			// as false. The result is normalized to "true" or "false" for the task methods.
			if (localOnly || localOnlyRsp == true) {
				properties.setProperty(localFlag, "true");
			} else {
				properties.setProperty(localFlag, "false");
			}

			// Set Cleanup Oracle Base property
			if (forceCleanOB) {
				// Like silent, this is decided only by the flag and overwrites any argument value.
				properties.setProperty("CLEANUP_ORACLE_BASE", "true");
			} else {
				properties.setProperty("CLEANUP_ORACLE_BASE", "false");
			}

			// Set Local Home retain option
			boolean retainLocalHomeRsp = Boolean.valueOf(properties
					.getProperty("skipLocalHomeDeletion", Boolean.FALSE
							.toString()));
			// Skipping local deletion is allowed only for SIHA and CRS homes; any other type exits
			// with -3. The message names the option as it was given: "-skipLocalHomeDeletion" when
			// it came from the command line, and "skipLocalHomeDeletion" when it came only from
			// the parsed properties.
			if (retainLocalHome || retainLocalHomeRsp) {
				String homeType = properties.getProperty("HOME_TYPE");

				if (homeType == null || homeType.length() == 0) {
					homeType = clsDeconfig.getHomeType(properties
							.getProperty("ORACLE_HOME"));
				}

				if (homeType != null
						&& !(homeType.equalsIgnoreCase("SIHA") || homeType
								.equalsIgnoreCase("CRS"))) {
					String msgArgs[] = { retainLocalHome ? skipLocalHomeDeletion
							: skipLocalHomeDeletion.substring(1) };
					System.out.println(DeinstallResourceBundle.getString(
							"S_UNSUPPORTED_ARG", msgArgs));
					System.exit(-3);
				}

				properties.setProperty("skipLocalHomeDeletion",
						Boolean.TRUE.toString());
			}

			// Set Remote Home retain option
			boolean retainRemoteHomeRsp = Boolean.valueOf(properties
					.getProperty("skipRemoteHomeDeletion", Boolean.FALSE
							.toString()));
			// Same rule as for local deletion, applied to the remote-home option.
			if (retainRemoteHome || retainRemoteHomeRsp) {
				String homeType = properties.getProperty("HOME_TYPE");

				if (homeType == null || homeType.length() == 0) {
					homeType = clsDeconfig.getHomeType(properties
							.getProperty("ORACLE_HOME"));
				}

				if (homeType != null
						&& !(homeType.equalsIgnoreCase("SIHA") || homeType
								.equalsIgnoreCase("CRS"))) {
					String msgArgs[] = { retainRemoteHome ? skipRemoteHomeDeletion
							: skipRemoteHomeDeletion.substring(1) };
					System.out.println(DeinstallResourceBundle.getString(
							"S_UNSUPPORTED_ARG", msgArgs));
					System.exit(-3);
				}

				properties.setProperty("skipRemoteHomeDeletion",
						Boolean.TRUE.toString());
			}

			// -giclean runs skip the rim node test, the whole check phase and the prompt, and go
			// straight to the clean phase.
			if (!foundGiOpt) {
				// Deinstall of the clusterware home of a flex cluster must
				// not be run from a rim node.
				CRSInfo crsInfo = new CRSInfo();

				// The rim node test applies only when the home being removed is the configured
				// clusterware home, clusterware is running on this node, the cluster is a flex
				// cluster, and the run is not local.
				if (crsInfo.isCRSConfigured()) {
					String crsHome = crsInfo.getCRSHome();
					String oracleHome = properties.getProperty("ORACLE_HOME");

					if ((oracleHome != null)
							&& (crsHome != null)
							&& (oracleHome.equals(crsHome))
							&& (DeinstallHelper
									.isCRSRunningOnLocalNode(crsHome))
							&& crsInfo.isFlexCluster()
							&& !Boolean.valueOf(properties.getProperty(localFlag, "false"))) {

						List<String> rimNodes = crsInfo.getConfiguredRimNodes();
						String localNodeName = crsInfo.getLocalNodeName();
						// The local node name is matched both as it is and lowercased, so a local
						// name of NODE1 also matches a listed node1.
						if (rimNodes != null
								&& (rimNodes.contains(localNodeName) || rimNodes
										.contains(localNodeName.toLowerCase()))) {
							// throw an Exception - local node is a rim node
							String message = "";
							String mesgKey = "S_RIM_NODE_ERR";
							message = DeinstallResourceBundle.getString(mesgKey);
							throw new FatalException(message);
						}
					}
				}

				System.out.println();

				if (founddeConfig) {
					System.out.println("######################### "
							+ DeinstallResourceBundle.getString("S_CHECK_START_MSG")
							+ " #########################");
				}

				ArrayList chkSummaryAryList = new ArrayList();

				// call checkImplementations of mentioned products
				chkSummaryAryList = clsDeconfig.callCheckImpl(properties,
						checkImplErrList);
				// Runs after the checks and before SetProperties below, so the ObaseCleanupPtrLoc
				// entry it adds is already in properties when they are handed over.
				clsDeconfig.checkOradiagUser(properties);

				System.out.println();

				if (founddeConfig) {
					System.out.println("######################### "
							+ DeinstallResourceBundle.getString("S_CHECK_END_MSG")
							+ " #########################");
				}

				System.out.println();
				System.out.println();

				// now print the check implementation summary before continuing
				if (founddeConfig) {
					System.out.println("####################### "
							+ DeinstallResourceBundle
									.getString("S_CHECK_SUMMARY_MSG")
							+ " #######################");
				} else {
					System.out
							.println("####################### "
									+ DeinstallResourceBundle
											.getString("S_DEINSTALL_CHECK_SUMMARY_MSG")
									+ " #######################");
				}

				// The check summary is walked in both modes but printed only in deconfig mode;
				// null results from task methods are skipped.
				for (int i = 0; i < chkSummaryAryList.size(); i++) {
					List SummaryPrintList = (List) chkSummaryAryList.get(i);
					if (SummaryPrintList != null) {
						ListIterator li = SummaryPrintList.listIterator();
						while (li.hasNext()) {
							String litem = (String) li.next();
							if (founddeConfig) {
								System.out.println(litem);
							}
						}
					}
				}
				new SetProperties(properties);

				// Passed with DC_HOME/response and the name deinstall_<timestamp>.rsp, the same
				// path the start-up check looks for when neither -deConfig nor -giclean is given.
				if (founddeConfig && !chkOnly) {
					// only generate in deconfig mode without -checkonly
					String deToolTS = System.getProperty("oracle.installer.timeStamp");
					String deToolHome = System.getProperty("DC_HOME");
					String responseDir = new StringBuffer(deToolHome).append(File.separator).append("response").toString();
					String defaultRspFile = new StringBuffer("deinstall_").append(deToolTS).append(".rsp").toString();

					new SetProperties(properties, responseDir, defaultRspFile);

				}

				// Pairs with callCleanImpl, which in this same case stops right after the CRS
				// clusterware task. The script created here handles the root step and reruns the
				// tool with -giclean for the clean tasks from the CRS module on.
				if (!b_isWindows && foundSilent && founddeConfig) {
					clsDeconfig.createRootDeinstallScript(properties);
				}

				// Only interactive runs without -checkonly reach the prompt. INACTIVE_NODES, when
				// it is set and not empty, is shown first as a warning.
				if (!foundSilent && !chkOnly) {

					// If inactive nodes found, mention them.
					String inactiveNodes = System.getProperty("INACTIVE_NODES");

					if (inactiveNodes == null) {
						inactiveNodes = "";
					}

					if (inactiveNodes.length() > 0) {
						String[] msgArg = { inactiveNodes };
						System.out.println(DeinstallResourceBundle.getString(
								"S_INACTIVE_NODES_WRN_MSG", msgArg));
						System.out.println();
					}

					// The question is asked only in deconfig mode, and only when every check task
					// succeeded. A "no" exits with status 5 before the clean phase, skipping the
					// finally block.
					if (checkImplErrList.isEmpty() && founddeConfig) {
						boolean bContinue = clsDeconfig.askUserChoice();

						if (!bContinue) {
							System.out.println(s_exitMsg);
							System.out.println("############# "
									+ DeinstallResourceBundle
											.getString("S_TOOL_END_MSG")
									+ " #############");
							System.exit(5);
						}
					}
				}
			}

			// Prints where the response file for this home is expected: under USER_PROP_FILE_LOC
			// with -o, else under BOOTSTRAP_DIR/response. For a home named home1 the file name is
			// deinstall_home1.rsp.
			if (chkOnly) {
				String responseLoc = "";
				String responseFileName = "deinstall_"
						+ System.getProperty("ORACLE_HOME_NAME") + ".rsp";
				if (propLoc) {
					responseLoc = System.getProperty("USER_PROP_FILE_LOC")
							+ File.separator + responseFileName;
				} else {
					responseLoc = System.getProperty("BOOTSTRAP_DIR")
							+ File.separator + "response" + File.separator
							+ responseFileName;
				}
				String responseLocArg[] = { responseLoc };
				System.out.println(DeinstallResourceBundle.getString(
						"S_RSP_FILE_LOC_MSG", responseLocArg));
			}
			// print the out and error file locations
			System.out.println(DeinstallResourceBundle.getString(
					"S_LOG_FILE_LOC_MSG", outMsgArg));
			System.out.println(DeinstallResourceBundle.getString(
					"S_ERR_FILE_LOC_MSG", errMsgArg));
			// When check errors exist for a CRS or SIHA home, an error is shown on a full run and
			// a warning with -checkonly. The clean phase below is skipped in both cases because
			// the error list is not empty.
			String s_homeType = "";
			if (!foundGiOpt) {
				if (!checkImplErrList.isEmpty()) {
					s_homeType = properties.getProperty("HOME_TYPE");
					// HOME_TYPE is set by now: from the arguments, the response file, the
					// checks, or else the home's inventory entry.
					if (s_homeType.equalsIgnoreCase("CRS")
							|| s_homeType.equalsIgnoreCase("SIHA")) {
						System.out.println();

						if (!chkOnly) {
							System.out
									.println(DeinstallResourceBundle
											.getString("S_EXISTING_HOMES_ERR"));
						} else {
							System.out
									.println(DeinstallResourceBundle
											.getString("S_EXISTING_HOMES_WARN"));
						}
					}
				}
			}
			// run the clean phase only when not in check-only mode and
			// no check errors occurred
			if (!(chkOnly) && (checkImplErrList.isEmpty())) {
				System.out.println();

				if (founddeConfig) {
					System.out.println("######################## "
							+ DeinstallResourceBundle
									.getString("S_CLEAN_START_MSG")
							+ " ########################");
				} else {
					System.out
							.println("######################## "
									+ DeinstallResourceBundle
											.getString("S_DEINSTALL_CLEAN_START_MSG")
									+ " ########################");
				}

				// Any task failure in callCleanImpl becomes a FatalException, which lands in the
				// catch below with status 1 and skips the summary.
				ArrayList cleanSummaryAryList = new ArrayList();
				System.setProperty("oracle.installer.scratchPath", "");

				// call cleanImplementations of mentioned products
				cleanSummaryAryList = clsDeconfig.callCleanImpl(properties,
						foundGiOpt);

				if (founddeConfig) {
					System.out.println();
					System.out.println("######################### "
							+ DeinstallResourceBundle
									.getString("S_CLEAN_END_MSG")
							+ " #########################");

					System.out.println();
					System.out.println();

					// now print the clean implementation summary
					System.out.println("####################### "
							+ DeinstallResourceBundle
									.getString("S_CLEAN_SUMMARY_MSG")
							+ " #######################");
				} else {
					System.out.println();
					System.out
							.println("######################### "
									+ DeinstallResourceBundle
											.getString("S_DEINSTALL_CLEAN_END_MSG")
									+ " #########################");

					System.out.println();
					System.out.println();

					// now print the clean implementation summary
					System.out
							.println("####################### "
									+ DeinstallResourceBundle
											.getString("S_DEINSTALL_CLEAN_SUMMARY_MSG")
									+ " #######################");
				}

				// Unlike the check summary, clean summary lines are printed in both modes.
				for (int i = 0; i < cleanSummaryAryList.size(); i++) {
					List SummaryPrintList = (List) cleanSummaryAryList.get(i);
					if (SummaryPrintList != null) {
						ListIterator li = SummaryPrintList.listIterator();
						while (li.hasNext()) {
							String litem = (String) li.next();
							System.out.println(litem);
						}
					}
				}

				System.out
						.println("#######################################################################");

				System.out.println();

			}

		} catch (FatalException fe) {
			// A FatalException prints only its message, while any other exception prints a stack
			// trace; both give exit status 1.
			exitStatus = 1;
			System.out.println(fe.getMessage());

		} catch (Exception e) {
			exitStatus = 1;
			e.printStackTrace();

		} finally {

			// Closes the log handler on both the normal and the exception paths; the System.exit
			// calls inside the try bypass it.
			Logger.closeLogHandler();
		}
		System.out.println();
		if (founddeConfig) {
			System.out.println("############# "
					+ DeinstallResourceBundle.getString("S_TOOL_END_MSG")
					+ " #############");
		} else
			System.out.println("############# "
					+ DeinstallResourceBundle
							.getString("S_DEINSTALL_TOOL_END_MSG")
					+ " #############");

		System.out.println();
		// The status is 0 when the try finished and 1 after a caught exception.
		System.exit(exitStatus);
	}

	/**
	 * Publishes the location of the orabase_cleanup.lst file and appends the
	 * oradiag_&lt;user&gt; directory to it when that directory exists under
	 * ORACLE_BASE.
	 * 
	 * @param properties
	 */
	private void checkOradiagUser(Properties properties) {
		// The suffix comes from the USER system property, not user.name. With USER set to dbadmin,
		// the directory name is oradiag_dbadmin.
		String userId = System.getProperty("USER");
		String oraDiag = "oradiag_" + userId;
		String oracleBase = properties.getProperty("ORACLE_BASE");
		String Ohome = properties.getProperty("ORACLE_HOME");
		String cleanupFileName = "orabase_cleanup.lst";
		// utl/orabase_cleanup.lst; looked up relative to the oracle home and
		// the bootstrap directory
		String cleanUpFileRelPath = "utl" + File.separator + cleanupFileName;
		String propVal = "";
		// Whether the home has its own utl list decides which copy is used when home_opt is not 0.
		File cleanUpFile = new File(Ohome + File.separator + cleanUpFileRelPath);
		boolean cleanUpFileExists = cleanUpFile.exists();

		/*
		 * check if a oradiag user directory structure exists. eg
		 * $ORACLE_BASE/oradiag_<user>
		 */
		boolean oraDiagExists = (new File(oracleBase + File.separator + oraDiag)).exists();

		/*
		 * With home_opt 0 the file under the bootstrap directory is used.
		 * Otherwise a copy is made in the temp directory, taken from
		 * oracle_home/utl if present, else from the bootstrap directory.
		 */
		switch (home_opt) {
		// With 0, the bootstrap copy itself is the published list, so the oradiag entry below is
		// appended to that file.
		case 0:
			propVal = bootstrapDir + File.separator + cleanUpFileRelPath;
			break;
		default:
			// Other values use a temp copy. copyFileToDest deletes any earlier copy first, so each
			// run starts from the source list instead of adding to the previous run's output.
			propVal = System.getProperty("java.io.tmpdir") + File.separator + cleanupFileName;
			if (cleanUpFileExists) {
				copyFileToDest(Ohome + File.separator + cleanUpFileRelPath, propVal);
			} else {
				copyFileToDest(bootstrapDir + File.separator + cleanUpFileRelPath, propVal);
			}
			break;
		}

		/*
		 * publish the location as a system property and as a property.
		 */
		System.setProperty("oracle.installer.OBaseCleanupPtrLoc", propVal);
		// The system property and the task property carry the same path under names that differ
		// only in case (OBase and Obase).
		properties.setProperty("ObaseCleanupPtrLoc", propVal);

		/*
		 * Finally if oradiag user exists in ORACLE_BASE dir, append to
		 * orabase_cleanup.lst file.
		 */
		if (oraDiagExists) {
			// A failure to append is reported but is not fatal, and the published location stays
			// the same.
			try {
				// Opens in append mode and starts a new line, so that the name joins no last line
				// that lacks a trailing newline.
				FileWriter outFile = new FileWriter(propVal, true);
				outFile.append(System.lineSeparator() + oraDiag);
				outFile.flush();
				outFile.close();
			} catch (IOException ioe) {
				System.out.println("IOException occurred:  Trying to append " + oraDiag);
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * @param srcLoc
	 * @param destLoc
	 */
	private void copyFileToDest(String srcLoc, String destLoc) {
		// Any existing destination is deleted before the copy. If the source cannot then be
		// opened, the destination is left absent and the error is only printed.
		File tempFile = new File(destLoc);
		if (tempFile.exists()) {
			tempFile.delete();
		}

		/*
		 * before copying to destination, first create the destination
		 * directories.
		 */
		File parent = new File(tempFile.getParent());
		// Creates missing parent directories, so a destination under a new temp subdirectory
		// works.
		parent.mkdirs();

		try {
			FileChannel src = new FileInputStream(srcLoc).getChannel();
			FileChannel dest = new FileOutputStream(destLoc).getChannel();
			// Copies src.size() bytes starting at destination position 0, which is the whole
			// source for a freshly created destination.
			dest.transferFrom(src, 0, src.size());
			src.close();
			dest.close();
		} catch (IOException ioe) {
			System.out.println("IOException occurred: When trying to copy " + srcLoc + " to " + destLoc);
			ioe.printStackTrace();
		}

	}

	/**
	 * A path with no inventory entry gives the name noHomeName, so file names built from it
	 * become, for example, deinstall_noHomeName.rsp.
	 */
	private void setHomeName(String oh) {
		Home home = InstallManager.getInventory().getHome(oh);
		String name = home != null ? home.getName() : "noHomeName";
		System.setProperty("ORACLE_HOME_NAME", name);
	}

	private void setUniqId() {
		String processId = "";
		Random rand = new Random();

		// nextInt(5) yields 0 to 4, stored as a string in the PID system property; it is not the
		// operating system's process id.
		int rid = rand.nextInt(5);
		processId = rid + "";

		System.setProperty("PID", processId);
	}

	/**
	 * Tries, in order: the current LOGDIR; the inventory location plus logs (only on a machine
	 * whose inventory holds more than one home); DC_HOME/logs (not on Windows); user.home/logs;
	 * and temp/logs. Each fallback creates its logs folder only when the parent is writable, and
	 * the next check decides whether it is kept. If every check fails, the temp candidate is still
	 * published.
	 */
	private void setDefaultLogLocation() throws FatalException {

		String invLoc = null;

		// Get the existing LOGDIR Location
		String logLoc = System.getProperty("LOGDIR");
		String defaultlogDir = "logs";

		// A valid and writable path already exists, so mkdirs does nothing here.
		if (isLocationValidAndWritable(logLoc)) {
			(new File(logLoc)).mkdirs();
		} // fall back to inventory location + logs

		else {
			if (InstallManager.getInventory().isCleanMachine() == false) {
				try {
					// On an IOException, invLoc stays null and the candidate becomes "null/logs",
					// which fails the next check and falls through.
					invLoc = OiipgPropertyLoader.getLocationFileLoc();
				} catch (IOException e) {
					System.out.println("Exception occurred:" + e.getMessage());
					e.printStackTrace();
				}

				List<Home> homes = InstallManager.getInventory().getHomes();

				// The inventory candidate is not created here, so it survives only if that folder
				// already exists and is writable. With one home or none, logLoc keeps the rejected
				// value.
				if (homes.size() > 1)
				{
					logLoc = invLoc + File.separator + defaultlogDir;
				}
			}

		}

		// fall back to DC_HOME
		if (!b_isWindows && !isLocationValidAndWritable(logLoc))
		{
			// Example: with DC_HOME /work/deinstall writable, logLoc becomes /work/deinstall/logs
			// and is created, so the following checks pass.
			String workingDir = System.getProperty("DC_HOME");
			logLoc = workingDir + File.separator + defaultlogDir;
			if (isLocationValidAndWritable(workingDir)) {
				(new File(logLoc)).mkdirs();
			}
		}

		// Fall back to USER_HOME
		if (!isLocationValidAndWritable(logLoc)) {
			String userHome = System.getProperty("user.home");
			logLoc = userHome + File.separator + defaultlogDir;
			if (isLocationValidAndWritable(userHome)) {
				(new File(logLoc)).mkdirs();
			}
		}

		// Fall back to temp directory
		if (!isLocationValidAndWritable(logLoc)) {
			
			String tmpLoc = System.getProperty("java.io.tmpdir");			
			logLoc = tmpLoc + File.separator + defaultlogDir;
			if (isLocationValidAndWritable(tmpLoc)) {
				(new File(logLoc)).mkdirs();
			}

		}

		// Ensures a trailing separator, matching the form main uses for a user-given LOGDIR.
		logLoc += (logLoc.endsWith(File.separator) ? "" : File.separator);
		System.out.println(DeinstallResourceBundle
				.getString("S_LOG_LOCATION_MSG")
				+ logLoc);
		System.setProperty("LOGDIR", logLoc);
	}

	/**
	 * check if the given location is Writable and an existing directory
	 * 
	 * @param loc
	 * @return true if loc is an existing, writable directory
	 */
	private boolean isLocationValidAndWritable(String loc) {
		// Null, empty and blank strings are rejected, so "   " returns false. Any other path must
		// be an existing directory that File.canWrite reports as writable.
		if (loc != null && loc.trim().length() != 0) {
			File fileObj = new File(loc);
			if (!fileObj.isDirectory()) {
				// directory does not exist in this location
				return false;
			}

			if (!fileObj.canWrite()) {
				// directory is not writable.
				return false;
			}

			// Location is all good.
			return true;

		}// loc check
		return false;
	}

	/**
	 * Runs the check tasks from s_products element 0. After its leading element is dropped, the
	 * list holds groups of six "key=value" strings: module, class, method, continueOnError,
	 * deconfigTool and task type. A task runs only when its type fits HOME_TYPE and its
	 * deconfigTool value is "true" in deconfig mode or "false" otherwise; each call's return value
	 * is added to the result list.
	 */
	private ArrayList callCheckImpl(Properties properties,
			ArrayList checkImplErrList) {

		ArrayList retAryList = new ArrayList();
		Vector checkTasks = (Vector) s_products.get(0);

		// The removal changes the shared vector itself. The loop then reads positions i to i+5, so
		// the remainder must be a whole number of six-entry groups.
		checkTasks.remove(0);
		Object args[] = { properties };
		String s_homeType = "";

		try {
			this.m_oExecuteRuleParams = new Class[1];
			this.m_oExecuteRuleParams[0] = Class
					.forName("java.util.Properties");
		} catch (ClassNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// Computed once for the whole loop; when it is true, every task whose module is NET is
		// skipped.
		boolean skipNETCA = isClient32OnSolaris(properties);
		for (int i = 0; i < checkTasks.size(); i += 6) {
			// Only the text after the first "=" is kept, so "module=NET" becomes "NET". An entry
			// with no "=" is kept whole, because indexOf gives -1 and the substring starts at 0.
			String moduleName = (String) checkTasks.get(i);
			moduleName = moduleName.substring(moduleName.indexOf("=") + 1, moduleName.length());

			String className = (String) checkTasks.get(i + 1);
			className = className.substring(className.indexOf("=") + 1, className.length());

			String methodName = (String) checkTasks.get(i + 2);
			methodName = methodName.substring(methodName.indexOf("=") + 1, methodName.length());

			String continueOnError = (String) checkTasks.get(i + 3);
			continueOnError = continueOnError.substring(continueOnError.indexOf("=") + 1, continueOnError.length());

			String deconfigTool = (String) checkTasks.get(i + 4);
			deconfigTool = deconfigTool.substring(deconfigTool.indexOf("=") + 1, deconfigTool.length());

			String taskType = (String) checkTasks.get(i + 5);
			taskType = taskType.substring(taskType.indexOf("=") + 1, taskType.length());

			Method methodFromXML = null;
			String modifiedClassName = null;

			if (skipNETCA && moduleName.equalsIgnoreCase("NET")) {
				// skip the network module for 32-bit client homes on Solaris
				continue;
			}

			try {
				// Task types map to home types. "all" runs for any home; tg, gsm and client need
				// the same HOME_TYPE; db needs SIDB or RACDB; clusterware needs CRS or SIHA.
				// Matching ignores case, so the upper-case names from getHomeType match. An
				// unknown task type leaves modifiedClassName null, and nothing runs.
				if (taskType.equalsIgnoreCase("all")) {
					modifiedClassName = className;
				} else if (taskType.equalsIgnoreCase("tg")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("tg")) {
						modifiedClassName = className;
					}
				}		
				else if (taskType.equalsIgnoreCase("gsm")) {
				    s_homeType = properties.getProperty("HOME_TYPE");
				    if (s_homeType.equalsIgnoreCase("gsm")) {
				      modifiedClassName = className;
				    }
				}
				else if (taskType.equalsIgnoreCase("db")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("SIDB") || s_homeType.equalsIgnoreCase("RACDB")) {
						modifiedClassName = className;
					}
				} else if (taskType.equalsIgnoreCase("client")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("client")) {
						modifiedClassName = className;
					}
				} else if (taskType.equalsIgnoreCase("clusterware")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("CRS") || s_homeType.equalsIgnoreCase("SIHA")) {
						modifiedClassName = className;
					}                }

				// invoke is given no target, so each task method must be static. Because
				// getDeclaredMethod does not search superclasses, it must also be declared in the
				// named class itself, with one Properties parameter.
				if (founddeConfig) {
					if (deconfigTool.equalsIgnoreCase("true")
							&& modifiedClassName != null) {
						Class classFromXML = Class.forName(modifiedClassName);
						methodFromXML = classFromXML.getDeclaredMethod(
								methodName, this.m_oExecuteRuleParams);
						retAryList.add(methodFromXML.invoke(null, args));
					}
				} else {
					if (deconfigTool.equalsIgnoreCase("false")
							&& modifiedClassName != null) {
						Class classFromXML = Class.forName(modifiedClassName);
						methodFromXML = classFromXML.getDeclaredMethod(
								methodName, this.m_oExecuteRuleParams);
						retAryList.add(methodFromXML.invoke(null, args));
					}
				}

			} catch (IllegalAccessException e) {
				// Lookup and access failures are printed and the task is skipped without being
				// recorded as a check error, so they do not block the clean phase.
				e.printStackTrace(System.err);
				System.out.println("ERROR: " + e.toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace(System.err);
				System.out.println("ERROR: " + e.toString());
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace(System.err);
				System.out.println("ERROR: " + cnfe.toString());
			} catch (NoSuchMethodException nsmfe) {
				nsmfe.printStackTrace(System.err);
				System.out.println("ERROR: " + nsmfe.toString());
			} catch (NullPointerException e) {
				// ignored, e.g. a missing HOME_TYPE property
			} catch (InvocationTargetException ite) {
				// A task that threw is recorded in checkImplErrList, which later blocks the prompt
				// and the clean phase. Unless continueOnError is "true" in some case, the tool
				// exits with -1 at once; "false", "yes" or an empty value all exit.
				ite.printStackTrace(System.err);
				System.out.println("ERROR: " + ite.getCause().getMessage());
				checkImplErrList.add("ERROR: InvocationTargetException "
						+ methodFromXML.getName());
				if (!Boolean.parseBoolean(continueOnError)) {
					System.exit(-1);
				}
			}
		}

		return retAryList;

	}

	/**
	 * Creates the rootdeinstall script for clusterware and Oracle Restart
	 * homes that deconfigures or unlocks the home and then runs deinstall
	 * with the -giclean option.
	 * 
	 * @param properties
	 */
	private void createRootDeinstallScript(Properties properties) {
		// Writes DC_HOME/rootdeinstall.sh (or .bat), and only for CRS and SIHA homes. The script
		// first runs the home's roothas or rootcrs script: to deconfigure the home when
		// clusterware or HA is configured in it, otherwise to unlock it if that script exists. It
		// then stops on a failing exit status, and finally runs the tool again with -giclean as
		// the home owner.
		String s_homeType = properties.getProperty("HOME_TYPE");

		if (s_homeType.equalsIgnoreCase("CRS")
				|| s_homeType.equalsIgnoreCase("SIHA")) {

			String Ohome = properties.getProperty("ORACLE_HOME");
			String homeOwner = properties.getProperty("ORACLE_OWNER");
			String toolHome = System.getProperty("DC_HOME");
			String fileExt = ".sh";
			String contents = "#!/bin/sh\n\n";
			String exitStatusCmd = "rootcrs_exit_status=$?";
			String deinstallCmd = "deinstall";
			String errorSub = "";
			String gotoEndSub = "";
			String localOpt = Boolean.valueOf(properties.getProperty(localFlag,
					"false")) == true ? " -local " : " ";
			// The owner name is quoted for the shell; on Windows this prefix is cleared.
			String suCommand = "su " + shellQuote(homeOwner) + " -c ";
			String deconfigScript = "";
			String homeFlag = "";
			// SIHA homes use roothas with -hahome, and CRS homes use rootcrs with -crshome.
			if (s_homeType.equalsIgnoreCase("SIHA")) {
				deconfigScript = "roothas";
				homeFlag = "-hahome ";
			} else if (s_homeType.equalsIgnoreCase("CRS")) {
				deconfigScript = "rootcrs";
				homeFlag = "-crshome ";
			}

			// For home /u01/gi and type CRS, this is /u01/gi/crs/install/rootcrs.sh.
			String deConfigScriptPath = Ohome + File.separator + "crs"
					+ File.separator + "install" + File.separator
					+ deconfigScript + fileExt;

			String msgArgs[] = { deconfigScript + fileExt };
			String deconfigscript_exit_msg = DeinstallResourceBundle.getString(
					"S_DECONFIG_SCRIPT_EXIT_MSG", msgArgs);
			String cmdToRun = "";
			boolean isDeconfigCmd = false;
			boolean isUnlockCmd = false;
			/*
			 * If CRS or HA is configured in the home, the command is
			 * -deconfig; otherwise the home is unlocked.
			 */
			if (CRSInfo.getInstance().isCRSConfiguredInHome(Ohome)
					|| CRSInfo.getInstance().isHAConfiguredInHome(Ohome)) {
				cmdToRun = shellQuote(deConfigScriptPath) + " -deconfig -force -paramfile  " + shellQuote(System.getProperty("PARAM_FILE_NAME"));
				isDeconfigCmd = true;
			} else {

				// When nothing is configured and the script file is missing, cmdToRun stays empty
				// and no exit status is captured, so the script only runs the deinstall command.
				if (new File(deConfigScriptPath).exists()) {

					cmdToRun = shellQuote(deConfigScriptPath) + " -unlock " + homeFlag
							+ shellQuote(Ohome);
					isUnlockCmd = true;
				}

			}

			// The Windows branch replaces the extension, header and error handling and drops the
			// su prefix. Whatever the configuration test above chose, it always sets a deconfig
			// command with the response file DC_HOME/response/deinstall_<ORACLE_HOME_NAME>.rsp.
			if (b_isWindows == true) {
				deconfigscript_exit_msg = DeinstallResourceBundle.getString("S_DECONFIG_SCRIPT_EXIT_MSG_FOR_WINDOWS");
				fileExt = ".bat";
				contents = "@echo off\n\ncmd /c call ";
				exitStatusCmd = "IF NOT %ERRORLEVEL% == 0 goto error";
				deinstallCmd = deinstallCmd + fileExt;
				gotoEndSub = "\n\ngoto end";
				errorSub = "\n\n:error\n echo \"" + deconfigscript_exit_msg
						+ "\"\n\n:end\nexit /B %ERRORLEVEL%\n";
				suCommand = "";

				cmdToRun = Ohome + File.separator + "crs" + File.separator
						+ "install" + File.separator + deconfigScript
						+ fileExt + " -deconfig -force -paramfile  \""
						+ toolHome + File.separator + "response"
						+ File.separator + "deinstall_"
						+ System.getProperty("ORACLE_HOME_NAME") + ".rsp\"";

			}
			String rootSh = toolHome + File.separator + "rootdeinstall"
					+ fileExt;
			File fname = new File(rootSh);

			// A CRS deconfig adds -lastnode unless the run is local; unlock commands and SIHA
			// homes end the line plainly.
			if (s_homeType.equalsIgnoreCase("CRS")) {
				String s_lastnode = Boolean.valueOf(properties.getProperty(
						localFlag, "false")) == true ? "\n" : " -lastnode\n";
				contents = contents + cmdToRun
						+ (isDeconfigCmd ? s_lastnode : "\n");
			} else {
				contents = contents + cmdToRun + "\n";
			}
			// The exit status is captured only when a root script command was written.
			contents = contents
					+ ((isUnlockCmd || isDeconfigCmd) ? exitStatusCmd : "")
					+ "\n\n";
			// If the root script failed, the generated script prints the message and exits with
			// that status, so the deinstall command after it does not run.
			if (!b_isWindows && (isUnlockCmd || isDeconfigCmd)) {
				contents = contents + "if [ $rootcrs_exit_status != 0 ];\n"
						+ "then\n" + "   echo \"" + deconfigscript_exit_msg
						+ "\"\n" + "   exit $rootcrs_exit_status \n"
						+ "fi\n\n";
			}
			if (b_isWindows) {
				// Only home_opt 1 passes -home to the rerun; other values omit it.
				if (home_opt == 1) {
					contents = contents + suCommand + "\"" + toolHome
							+ File.separator + deinstallCmd + " -home " + Ohome
							+ localOpt + giCleanOpt + " -paramfile "
							+ System.getProperty("PARAM_FILE_NAME") + " -tmpdir "
							+ System.getProperty("java.io.tmpdir") + "\"";
				} else {
					contents = contents + suCommand + "\"" + toolHome
							+ File.separator + deinstallCmd + localOpt
							+ giCleanOpt + " -paramfile "
							+ System.getProperty("PARAM_FILE_NAME") + " -tmpdir "
							+ System.getProperty("java.io.tmpdir") + "\"";
				}
			} else {
				// The inner command is quoted piece by piece and then quoted again as a whole,
				// because su -c hands the string to a shell that parses it once more. For example,
				// '/t/deinstall' -giclean becomes ''\''/t/deinstall'\'' -giclean' as the argument
				// of -c.
				String deinstallCommand = shellQuote(toolHome + File.separator
						+ deinstallCmd)
						+ (home_opt == 1 ? " -home " + shellQuote(Ohome) : "")
						+ localOpt + giCleanOpt + " -paramfile "
						+ shellQuote(System.getProperty("PARAM_FILE_NAME"))
						+ " -tmpdir "
						+ shellQuote(System.getProperty("java.io.tmpdir"));
				contents = contents + suCommand + shellQuote(deinstallCommand);
			}

			if (b_isWindows) {
				contents = contents + gotoEndSub + errorSub;
			}

			try {
				Writer output = new BufferedWriter(new FileWriter(fname));
				output.write(contents);
				output.close();

				// Make the new file executable
				if (!b_isWindows) {
					// The chmod process is started but not waited for.
					Runtime.getRuntime().exec(new String[] { "chmod", "755", rootSh });
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
				System.out.println("ERROR: " + ioe.toString());
			}
		}
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), so it's becomes 'it'\''s'. A null value becomes 'null' through
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Runs the clean tasks from s_products element 1, with the same six-entry layout and home-type
	 * matching as callCheckImpl. With -giclean, the tasks before the CRS module are dropped and
	 * the deconfigTool "false" tasks run; otherwise the deconfig flag picks the set. Unlike the
	 * check phase, any lookup or task failure throws FatalException, and continueOnError is not
	 * consulted.
	 */
	private ArrayList callCleanImpl(Properties properties, boolean foundGiOpt)
			throws FatalException {
		ArrayList retAryList = new ArrayList();
		boolean breakFromLoop = false;

		Vector cleanTasks = (Vector) s_products.get(1);
		cleanTasks.remove(0);

		// Found after the leading entry is removed, so clearing up to this index drops exactly the
		// groups before the CRS module. For example, an index of 12 drops the first two tasks.
		int indexOfGiClean = cleanTasks.indexOf("module=CRS");

		// The exclude list path is added before any clean task receives the properties.
		if (b_isWindows == true) {
			properties.setProperty("ServiceCleanupExcludeList",
					bootstrapDir + File.separator + "utl" + File.separator
							+ "service_cleanup_exclude.lst");
		}
		// with -giclean, drop all tasks before the CRS module
		if (foundGiOpt == true) {
			// use the inventory pointer in the temp directory
			System.setProperty("oracle.installer.invPtrLoc",
					System.getProperty("java.io.tmpdir") + File.separator
							+ "oraInst.loc");
			cleanTasks.subList(0, indexOfGiClean).clear();
		}

		Object args[] = { properties };

		try {
			this.m_oExecuteRuleParams = new Class[1];
			this.m_oExecuteRuleParams[0] = Class
					.forName("java.util.Properties");
		} catch (ClassNotFoundException e) {
			e.printStackTrace(System.err);
		}

		boolean skipNETCA = isClient32OnSolaris(properties);
		for (int i = 0; i < cleanTasks.size(); i += 6) {
			String moduleName = (String) cleanTasks.get(i);
			moduleName = moduleName.substring(moduleName.indexOf("=") + 1,
					moduleName.length());

			String className = (String) cleanTasks.get(i + 1);
			className = className.substring(className.indexOf("=") + 1,
					className.length());

			String methodName = (String) cleanTasks.get(i + 2);
			methodName = methodName.substring(methodName.indexOf("=") + 1,
					methodName.length());

			String continueOnError = (String) cleanTasks.get(i + 3);
			continueOnError = continueOnError.substring(continueOnError
					.indexOf("=") + 1, continueOnError.length());

			String deconfigTool = (String) cleanTasks.get(i + 4);
			deconfigTool = deconfigTool.substring(deconfigTool.indexOf("=") + 1,
					deconfigTool.length());

			String taskType = (String) cleanTasks.get(i + 5);
			taskType = taskType.substring(taskType.indexOf("=") + 1, taskType
					.length());

			
			// NET tasks are skipped here exactly as in the check phase.
			if( skipNETCA && moduleName != null && 
					moduleName.equalsIgnoreCase("NET") )  {
				continue;
			}

			Method methodFromXML = null;
			String modifiedClassName = null;
			String s_homeType = "";

			try {
				if (taskType.equalsIgnoreCase("all")) {
					modifiedClassName = className;
				} else if (taskType.equalsIgnoreCase("tg")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("tg")) {
						modifiedClassName = className;
					}
				}
				else if (taskType.equalsIgnoreCase("gsm")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("gsm")) {
						modifiedClassName = className;
					}
				}
				else if (taskType.equalsIgnoreCase("db")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("SIDB")
							|| s_homeType.equalsIgnoreCase("RACDB")) {
						modifiedClassName = className;
					}
				} else if (taskType.equalsIgnoreCase("client")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("client")) {
						modifiedClassName = className;
					}
				} else if (taskType.equalsIgnoreCase("clusterware")) {
					s_homeType = properties.getProperty("HOME_TYPE");
					if (s_homeType.equalsIgnoreCase("CRS")
							|| s_homeType.equalsIgnoreCase("SIHA")) {

						modifiedClassName = className;
						// In a silent deconfig run on a non-Windows host, the loop ends after the
						// CRS module's task; the root script written by main carries on from there
						// with -giclean.
						if (!b_isWindows && foundSilent
								&& moduleName.equalsIgnoreCase("CRS")) {
							if (founddeConfig) {
								breakFromLoop = true;
							}
						}
					}
				}

				// A -giclean run takes the deconfigTool "false" tasks even when -deConfig was also
				// given.
				if (foundGiOpt) {

					if (deconfigTool.equalsIgnoreCase("false")
							&& modifiedClassName != null) {
						Class classFromXML = Class.forName(modifiedClassName);
						methodFromXML = classFromXML.getDeclaredMethod(
								methodName, this.m_oExecuteRuleParams);
						retAryList.add(methodFromXML.invoke(null, args));
					}

				} else {
					if (founddeConfig) {
						if (deconfigTool.equalsIgnoreCase("true")
								&& modifiedClassName != null) {
							Class classFromXML = Class
									.forName(modifiedClassName);
							methodFromXML = classFromXML.getDeclaredMethod(
									methodName, this.m_oExecuteRuleParams);
							retAryList.add(methodFromXML.invoke(null, args));
						}
					} else {
						if (deconfigTool.equalsIgnoreCase("false")
								&& modifiedClassName != null) {
							Class classFromXML = Class
									.forName(modifiedClassName);
							methodFromXML = classFromXML.getDeclaredMethod(
									methodName, this.m_oExecuteRuleParams);
							retAryList.add(methodFromXML.invoke(null, args));
						}
					}
				}

			} catch (IllegalAccessException e) {
				// Each failure is printed and turned into a FatalException carrying s_exitMsg,
				// which main reports with status 1.
				e.printStackTrace(System.err);
				System.out.println("ERROR: " + e.toString());
				throw new FatalException(s_exitMsg);
			} catch (IllegalArgumentException e) {
				e.printStackTrace(System.err);
				System.out.println("ERROR: " + e.toString());
				throw new FatalException(s_exitMsg);
			} catch (ClassNotFoundException cnfe) {
				cnfe.printStackTrace(System.err);
				System.out.println("ERROR: " + cnfe.toString());
				throw new FatalException(s_exitMsg);
			} catch (NoSuchMethodException nsmfe) {
				nsmfe.printStackTrace(System.err);
				System.out.println("ERROR: " + nsmfe.toString());
				throw new FatalException(s_exitMsg);
			} catch (NullPointerException e) {
				// ignored, e.g. a missing HOME_TYPE property
			} catch (InvocationTargetException ite) {
				ite.printStackTrace(System.err);
				System.out.println("ERROR: " + ite.getCause().getMessage());
				throw new FatalException(s_exitMsg);
			}
			// The early return comes only after the CRS task has run successfully, since a failure
			// would already have thrown.
			if (breakFromLoop)
				return retAryList;

		}

		return retAryList;

	}

	/**
	 * True only when either Solaris check passes and the inventory marks the home as a client
	 * whose metadata file exists and reports a 32-bit shiphome. Callers use it to skip NET tasks.
	 */
	protected boolean isClient32OnSolaris(Properties properties) {
		if (PlatformInfo.getInstance().isSolaris() || PlatformInfo.getInstance().isIntelSolaris()) {
			// ORACLE_HOME must be present in properties here, since it is trimmed before use.
			String oracleHome = properties.getProperty("ORACLE_HOME").trim();
			File oraclehomePropFile = new File(oracleHome + File.separator + OUIMetadata.ORACLE_HOME_METADATA_FILE_LOC);
			String homeType = getHomeType(oracleHome);			
			// getHomeType returns "CLIENT", so it is the case-insensitive compare that makes this
			// match.
			if (homeType != null && homeType.equalsIgnoreCase("client") && oraclehomePropFile.exists()
					&& OUIMetadata.is32BitShiphome(oraclehomePropFile.getAbsolutePath()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the DEINSTALL registry subkey under HKEY_LOCAL_MACHINE on this machine, then on each
	 * node in REMOTE_NODES. Failures are printed and never thrown.
	 */
	public void deleteOracleKey() {
		String HKLM = "HKEY_LOCAL_MACHINE";
		String subKey = "Software\\Oracle\\DEINSTALL";

		try {
			if (OiipwWin32NativeCalls.RegKeyExists(HKLM, subKey))
				OiipwWin32NativeCalls.RegDeleteKey(HKLM, subKey);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.out.println("ERROR: " + (e.getCause() != null ? e.getCause() : e).getMessage());
		}

		// If this is cluster setup, then also remove from remote nodes.
		String remoteNodes = System.getProperty("REMOTE_NODES");

		if (remoteNodes != null && remoteNodes.trim().length() != 0) {
			// Node names are taken exactly as split on commas, without trimming, so "n1, n2"
			// yields " n2" as the second name.
			String remoteNodeslist[] = remoteNodes.split(",");
			try {
				if (OiipwClusterWindowsOps.registryKeyExistsOnNodes(HKLM + "\\"
						+ subKey, remoteNodeslist)) {
					OiipwClusterWindowsOps.registryDeleteKey(HKLM, subKey,
							remoteNodeslist);
				}
			} catch (Exception e) {
				System.out.println("Exception during Cluster reg cleanup"
						+ e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Repeats the prompt until the answer is yes, no, an empty line or end of input. Only yes, in
	 * any case and with spaces trimmed, returns true; for example, "maybe" asks again and ""
	 * returns false. A false result on Windows also removes the DEINSTALL registry key.
	 */
	private boolean askUserChoice() throws FatalException {
		// Constructing this helper instance reloads s_products, replacing the lists the check
		// phase used before the clean phase reads them.
		Deinstall clsd = new Deinstall();
		boolean bContinue = true;

		try {
			BufferedReader inStream = s_stdin;
			// The writer wraps System.out and is only flushed, never closed, so standard output
			// stays usable afterwards.
			Writer outStream = new BufferedWriter(new OutputStreamWriter(
					System.out));

			outStream.write(askUser);
			outStream.flush();

			String temp = no;

			// Input; end of input counts as an empty answer
			String line = inStream.readLine();
			// End of input becomes an empty answer, which the loop treats as no instead of
			// blocking.
			temp = line == null ? "" : line.trim();

			while (!temp.equalsIgnoreCase(yes)) {
				if (temp.equals("") || temp == null
						|| temp.equalsIgnoreCase(no)) {

					temp = no;
					break;
				}

				outStream.write(askUser);
				outStream.flush();
				line = inStream.readLine();
				temp = line == null ? "" : line.trim();
			}

			if (!temp.equalsIgnoreCase(yes)) {
				if (b_isWindows)
					clsd.deleteOracleKey();
				bContinue = false;
			}

		} catch (IOException ie) {
			// A read failure becomes a FatalException, which main reports with status 1.
			throw new FatalException(ie.getMessage());
		}

		return bContinue;

	}

	/**
	 * On hosts other than Windows, deletes the bootstrap directory while keeping its logs folder,
	 * and also its response folder when CHECKONLY_OPTION is yes and no USER_PROP_FILE_LOC is set.
	 * The kept folders are moved to a sibling with a _new suffix, for example /work/deinstall_new
	 * for /work/deinstall, and that sibling is renamed back once the original is gone. On Windows
	 * nothing is done.
	 */
	public void cleanUpBootStrapLoc() {

		File bootStrapDir = new File(bootstrapDir);
		// Built from the absolute path, so a relative BOOTSTRAP_DIR still gets its sibling in the
		// right parent.
		File bootStrapDir_new = new File(new File(bootStrapDir.getAbsolutePath()).getParent(), bootStrapDir.getName() + "_new");
		String sPropFileLoc = System.getProperty("USER_PROP_FILE_LOC");
		String chkOnlyOptionSpecified = System.getProperty("CHECKONLY_OPTION");
		ArrayList<String> listOfDirs = new ArrayList<String>();

		listOfDirs.add("logs");

		if ((chkOnlyOptionSpecified != null) && (chkOnlyOptionSpecified.equalsIgnoreCase("yes"))
				&& ((sPropFileLoc == null) || (sPropFileLoc.equals("")))) {
			listOfDirs.add("response");
		}

		boolean dirExists = false;
		try {

			// try deleting the directory and refresh the parent directory of
			// core/bootstrap
			if (!b_isWindows) {

				// The sibling is created by an external mkdir, and the code waits for it to
				// finish.
				if (bootStrapDir_new.exists() == false) {
					Process proc0 = Runtime.getRuntime().exec(
							new String[] { "mkdir", bootStrapDir_new.toString() });
					proc0.waitFor();
				}

				// move the log and response directory if present in BOOTSTRAP_DIR
				for (String dir : listOfDirs) {
					File checkFile = new File(bootStrapDir + File.separator + dir);
					if (checkFile.exists()) {
						dirExists = true;
						// The mv is waited for, so it is done before the rm -rf below starts.
						Runtime.getRuntime().exec(new String[] { "mv", checkFile.toString(), bootStrapDir_new.toString() }).waitFor();
					}
				}

				String changeDir = bootStrapDir.getParent();
				// The working directory moves to the parent first, outside the tree that rm -rf
				// removes.
				OiixEnvironmentOps.changeDir(changeDir);

				Process proc0 = Runtime.getRuntime().exec(
						new String[] { "rm", "-rf", bootStrapDir.toString() });
				proc0.waitFor();

				if (dirExists) {
					// On platform 197 the sibling is renamed with File.renameTo; on the others an
					// mv process does it.
					if (OiixPlatform.getCurrentPlatform() == 197) {
						if ((bootStrapDir_new != null)
								&& (bootStrapDir != null)
								&& (bootStrapDir_new.exists())
								&& (bootStrapDir_new.isDirectory())) {
							bootStrapDir_new.renameTo(bootStrapDir);
						}
					} else {
						proc0 = Runtime.getRuntime().exec(new String[] {
								"mv", bootStrapDir_new.toString(),
										bootStrapDir.toString() });
					}
				} else {
					// When nothing was moved, the empty sibling is removed instead.
					proc0 = Runtime.getRuntime().exec(
							new String[] { "rm", "-rf", bootStrapDir_new.toString() });
				}
				// Waits for the last process started, either the mv back or the rm of the sibling;
				// after renameTo it waits on the rm that has already finished.
				proc0.waitFor();

			}

		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
			System.out.println("ERROR: " + ioe.toString());
		} catch (InterruptedException ie) {
			ie.printStackTrace(System.err);
		} catch (Exception e) { // catch the generic
			// exceptions
			System.out.println("Generic exception : " + e.getMessage());
			e.printStackTrace(System.err);
		}

	}

	/**
	 * Writes bin/oracle.key under the bootstrap directory, holding a registry path that ends in
	 * KEY_ plus ORACLE_HOME_NAME, for example KEY_home1. main calls it after setHomeName, on
	 * Windows only. Any existing file is overwritten, and failures are only printed.
	 */
	private void createOracleKeyFile() {
		try {
			String s_oracleKeyFile = bootstrapDir + File.separator + "bin"
					+ File.separator + "oracle.key";
			String s_homeName = System.getProperty("ORACLE_HOME_NAME");
			FileWriter fstream = new FileWriter(s_oracleKeyFile);
			BufferedWriter out = new BufferedWriter(fstream);

			out.write("Software\\Oracle\\KEY_" + s_homeName);
			out.close();

		} catch (Exception e) {
			System.out.println("Exception : " + e.getMessage());
			e.printStackTrace(System.err);
		}

	}
	
	/**
	 * Returns null when neither the inventory nor the user supplies a version, and main then exits
	 * with -2.
	 */
	private Version getTopLevelCompVersion(String oracleHome) {
		Version prodVer = null;

		String version = InstallManager.getInventory().getProductVersion(oracleHome);
		if (version != null) {
			prodVer = Version.parseVersion(version);
		}

		// When the inventory has no version, a "yes" from the user accepts the supported version;
		// a silent run does not ask.
		if (prodVer == null && !foundSilent && askHomeVersion())
			prodVer = InstallConstants.VERSION_SUPPORTED;

		return prodVer;
	}

	/**
	 * Asks only once. Only yes, in any case, returns true; an empty line, end of input, any other
	 * word or a read error all return false.
	 */
	private boolean askHomeVersion() {
		boolean userResp = false;
		BufferedReader breader = s_stdin;
		BufferedWriter bwriter = new BufferedWriter(new OutputStreamWriter(
				System.out));

		try {
			String msg = DeinstallResourceBundle.getString("S_USER_VERIFY_HOME_VERSION", new String[] {InstallConstants.VERSION_SUPPORTED.toString(), yes, no});
			bwriter.write(msg);
			bwriter.flush();

			String line = breader.readLine();
			String response = line == null ? null : line.trim();

			if (response != null && response.length() > 0
					&& response.equalsIgnoreCase(yes)) {
				userResp = true;
			} else {
				userResp = false;
			}
		} catch (IOException ioex) {
			System.err
					.println(ioex.getClass().getName()
							+ " occurred while getting the home version from the user.");
			ioex.printStackTrace(System.err);
		}

		return userResp;
	}
	
  /**
   * Classifies a home from its inventory entry. The node list is tested before the client, tg and
   * dslm checks, so a client home with cluster nodes is reported as RACDB. A home unknown to the
   * inventory, or one with another product name and no nodes, is SIDB.
   */
  private String getHomeType(String oracleHome)
  {
	String componentName = InstallManager.getInventory().getProductName(oracleHome);
    if (componentName != null) {
	    // a clusterware component is CRS with cluster nodes, SIHA otherwise;
	    // any other home with cluster nodes is RACDB.
	    List<String> nodes = InstallManager.getInventory().getNodes(oracleHome);
	    if ("oracle.crs".equals(componentName)) {
	      // Example: oracle.crs with nodes gives CRS, and without nodes gives SIHA.
	      return (!CollectionUtil.isEmpty(nodes)) ? "CRS" : "SIHA";
	    }
	
	    if (!CollectionUtil.isEmpty(nodes)) {
	      return "RACDB";
	    }
	
	    if ("oracle.client".equals(componentName)) {
	      return "CLIENT";
	    }
	    if ("oracle.tg".equals(componentName)) {
	      return "TG";
	    }
	    if ("oracle.dslm".equals(componentName)) {
	        return "GSM";
	      }
	}

	return "SIDB";
  }
}

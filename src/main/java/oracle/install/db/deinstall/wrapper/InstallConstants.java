/*
 * Shared string keys, home type codes, exit codes and the supported version for the deinstall
 * wrapper classes.
 */
package oracle.install.db.deinstall.wrapper;

import oracle.install.commons.util.Version;

public interface InstallConstants
{
  /**
   * StoreToolProperties reads ORACLE_HOME_NAME and writes PARAM_FILE_NAME under the same literal
   * names, not through these constants.
   */
  public static final String S_OHKEY = "ORACLE_HOME";
  public static final String S_INVKEY = "INVENTORY_LOCATION";
  public static final String S_CRSHOMEKEY = "ORA_CRS_HOME";
  public static final String S_CLUSTERNODES = "CLUSTER_NODES";
  public static final String S_REMOTENODES = "REMOTE_NODES";
  public static final String S_LOCALNODE = "LOCAL_NODE";
  public static final String S_CRSDEINSTALLKEY = "CRS_HOME";
  public static final String S_PRIVHOMEKEY = "PREVIOUS_ORACLE_HOME";
  public static final String S_OLDACTIVEHOME = "OLD_ACTIVE_ORACLE_HOME";
  public static final String S_PARAMFILENAME = "PARAM_FILE_NAME";
  public static final String S_LOGDIR = "LOGDIR";
  public static final String S_PID = "PID";
  public static final String S_DC_HOME = "DC_HOME";
  public static final String S_EMPTY_OH = "NOHOME";
  public static final String S_OUILIBRARYLOCKEY = "oracle.installer.library_loc";
  public static final String S_OUILOCKEY = "oracle.installer.oui_loc";
  public static final String S_JRELOCKEY = "oracle.installer.jre_loc";
  /**
   * These two values are camel-case flag names, unlike the upper-case keys around them.
   */
  public static final String SKIP_LOCALHOME_DELETION = "skipLocalHomeDeletion";
  public static final String SKIP_REMOTEHOME_DELETION = "skipRemoteHomeDeletion";
  public static final String S_NOVAL = "NO_VAL";
  /**
   * S_EXITCODE is the reply the S_EXITPROMPT text asks for, and S_NODESDELIMETER separates node
   * names, as in node1,node2.
   */
  public static final String S_EXITCODE = "n";
  public static final String S_NODESDELIMETER = ",";
  public static final String S_EXITPROMPT = " ; Type n to Exit";
  public static final String S_EXITSTRING = "Exited from Program.";
  public static final String S_HOME_NAME = "ORACLE_HOME_NAME";
  public static final String S_INVPTRLOC = "oracle.installer.invPtrLoc";
  public static final String S_CHECKONLY_OPTION = "CHECKONLY_OPTION";
  public static final String S_ORACLE_HOME_VERSION = "ORACLE_HOME_VERSION";
  public static final String S_HOMETYPE = "HOME_TYPE";
  public static final String RAC_HOME = "RACDB";
  public static final String HA_HOME = "SIHA";
  public static final String SI_HOME = "SIDB";

  public static final String CRS_HOME = "CRS";
  public static final String CLIENT = "CLIENT";
  public static final String TG_HOME = "TG";
  public static final String GSM_HOME = "GSM";

  /**
   * Exit codes mix positive and negative values; S_EXIT_AUTO_RSP_NOT_PRESENT equals the -1 that
   * CleanupWrapper sets on any failure, so -1 alone does not say which occurred.
   */
  public static final int S_EXIT_USER_CANCEL_DEINSTALL = 5;

  public static final int S_EXIT_AUTO_RSP_NOT_PRESENT = -1;

  public static final int S_EXIT_FATAL = 1;

  public static final int S_EXIT_VERSION_MISMATCH_ERR = -2;

  public static final int S_EXIT_UNSUPPORTED_ARG = -3;
  /**
   * Parsed once, when the interface's static fields are initialized, not on each use.
   */
  public static final Version VERSION_SUPPORTED = Version.parseVersion("21.0.0.0.0");
}

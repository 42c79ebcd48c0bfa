package oracle.scheduler.agent;

/**
 * Constants of the scheduler agent.
 */
final class SchdAgntConsts {

  /**
   * This is decided once, when the class loads. An os.name of Windows gives "" and ".dll"; Linux
   * gives "lib" and ".so".
   */
  private static final boolean windows = System.getProperty("os.name").toLowerCase().contains("windows");

  /** The file name prefix and suffix of a native library on this platform */
  static final String ORABASE_LIB_PREFIX = windows ? "" : "lib";
  static final String ORABASE_LIB_SUFIX = windows ? ".dll" : ".so";
}

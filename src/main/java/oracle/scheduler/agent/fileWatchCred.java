package oracle.scheduler.agent;

/**
 * The operating system credential given with a file watch request.
 */
final class fileWatchCred {

  /**
   * This class is not Serializable, so an object stream cannot write it to disk.
   */
  String userName = null;
  String password = null;
  String domain = null;
}

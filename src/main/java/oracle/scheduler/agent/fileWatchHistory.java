package oracle.scheduler.agent;

import java.io.Serializable;

/**
 * A file that was reported to a source, so that it is reported once.
 * insertElem is "Y" for an entry that is not saved yet, deleteElem "Y" for one
 * whose file is gone and that is dropped at the next save.
 */
final class fileWatchHistory implements Serializable {

  /**
   * Kept fixed so history files saved by fileWatchRepos stay readable.
   */
  private static final long serialVersionUID = 1L;

  String dirPathName = null;
  String fileName = null;
  long fileSize = 0;
  long arrivalTime = 0;
  /**
   * The flags are the strings "Y" and "N". A new entry starts as not yet saved and not deleted.
   */
  String insertElem = "Y";
  String deleteElem = "N";
}

package oracle.scheduler.agent;

import java.util.ArrayList;

/**
 * The file watch requests of one source, each with its credential at the
 * same index.
 */
final class fileWatchReqInfo {

  fileWatchSrcInfo srcInfo = null;
  /**
   * The two lists run in parallel, so a request and its credential must be added and removed
   * together.
   */
  ArrayList<fileWatchRequest> fwReqList = null;
  ArrayList<fileWatchCred> fwCrdList = null;
}

package oracle.scheduler.agent;

/**
 * All that the agent knows of one file watch source: the source, the files
 * already reported to it, and its requests.
 */
final class fileWatchInfo {

  /**
   * Any of the three parts may be null.
   */
  fileWatchSrcInfo srcInfo = null;
  fileWatchHstInfo fwHst = null;
  fileWatchReqInfo fwReq = null;
}

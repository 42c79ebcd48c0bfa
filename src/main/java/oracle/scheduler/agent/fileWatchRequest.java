package oracle.scheduler.agent;

import java.io.Serializable;

/**
 * A file watch request: the file watcher that asks, the folder to watch, the
 * file name pattern (with * and ? wildcards), the credential to use, and when
 * a file counts as arrived: its minimum size in bytes and the seconds its
 * size must stay unchanged.
 */
final class fileWatchRequest implements Serializable {

  /**
   * Kept fixed because requests are serialized inside results saved in pendingfwresults.dat.
   */
  private static final long serialVersionUID = 1L;

  String fileWatcherOwner = null;
  String fileWatcherName = null;
  String dirPathName = null;
  String fileName = null;
  String credOwner = null;
  String credName = null;
  long minFileSize = 0;
  long steadyStateDur = 0;
}

package oracle.scheduler.agent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The results of one check of a source's folders, to send to the source.
 * Results that could not be sent are kept in pendingfwresults.dat.
 */
final class fileWatchResInfo implements Serializable {

  /**
   * Kept fixed so pendingfwresults.dat stays readable.
   */
  private static final long serialVersionUID = 1L;

  fileWatchSrcInfo srcInfo = null;
  /**
   * Starts empty, not null, so a check with no arrivals yields an empty list.
   */
  ArrayList<fileWatchResult> fwResList = new ArrayList<fileWatchResult>();
  /** The time of the check */
  long checkTime = 0;
  /** Source database and check time, the key of a pending result */
  String FWKey = null;
}

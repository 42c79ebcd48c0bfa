package oracle.scheduler.agent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A file that arrived, with the requests that it meets.
 */
final class fileWatchResult implements Serializable {

  private static final long serialVersionUID = 1L;

  String hostname = null;
  String dirPathName = null;
  String fileName = null;
  long fileSize = 0;
  /** The time the file was last modified, in milliseconds since the epoch */
  long arrivalTime = 0;
  /**
   * Serialized with the result, so each request is saved in full alongside it.
   */
  ArrayList<fileWatchRequest> matchingRequests = new ArrayList<fileWatchRequest>();
}

package oracle.scheduler.agent;

import java.io.Serializable;
import java.util.Vector;

/**
 * A database that sends file watch requests: its global name, its hosts and
 * its port. Sources are kept in filewatchsrc.dat across shut-downs.
 */
final class fileWatchSrcInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  String sourceDB = null;
  Vector<String> sourceHosts = new Vector<String>();
  int sourcePort = 0;
  /** Set once the source was asked to resend its file watch requests */
  transient boolean reqSent = false;
  /** Set when the source no longer has file watches for this agent */
  transient boolean deleteSrc = false;

  fileWatchSrcInfo deepCopy() {
    fileWatchSrcInfo copy = new fileWatchSrcInfo();
    copy.sourceDB = sourceDB;
    // The host list is copied so the copy and the original do not share one Vector.
    copy.sourceHosts = new Vector<String>(sourceHosts);
    copy.sourcePort = sourcePort;
    copy.reqSent = reqSent;
    copy.deleteSrc = deleteSrc;
    return copy;
  }

  /** Whether the other describes the same source */
  boolean compare(fileWatchSrcInfo other) {
    // Two null names count as equal. The hosts must be in the same order, since Vector.equals
    // compares element by element. The transient flags are ignored.
    return other != null && sourcePort == other.sourcePort
        && (sourceDB == null ? other.sourceDB == null : sourceDB.equals(other.sourceDB))
        && sourceHosts.equals(other.sourceHosts);
  }

  @Override
  public String toString() {
    return "Source DB: " + sourceDB + ", Hosts: " + sourceHosts + ", Port: " + sourcePort;
  }
}

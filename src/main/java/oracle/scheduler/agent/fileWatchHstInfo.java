/*
 * Keeps the files already reported to one source, and deepCopy rebuilds the source and each
 * history entry as new objects, so a copy's list and its insertElem and deleteElem flags can
 * change without touching the original.
 */
package oracle.scheduler.agent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The history of one source: the files reported to it.
 */
final class fileWatchHstInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  fileWatchSrcInfo srcInfo = null;
  ArrayList<fileWatchHistory> fwHstList = null;

  fileWatchHstInfo deepCopy() {
    fileWatchHstInfo copy = new fileWatchHstInfo();
    copy.srcInfo = srcInfo == null ? null : srcInfo.deepCopy();
    if (fwHstList != null) {
      copy.fwHstList = new ArrayList<fileWatchHistory>();
      for (fileWatchHistory h : fwHstList) {
        // Each field is copied by hand, so a field added to fileWatchHistory is lost in copies
        // unless it is added here.
        fileWatchHistory c = new fileWatchHistory();
        c.dirPathName = h.dirPathName;
        c.fileName = h.fileName;
        c.fileSize = h.fileSize;
        c.arrivalTime = h.arrivalTime;
        c.insertElem = h.insertElem;
        c.deleteElem = h.deleteElem;
        copy.fwHstList.add(c);
      }
    }
    return copy;
  }
}

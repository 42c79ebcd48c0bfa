package oracle.scheduler.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Watches the folders of one source's file watch requests. Each check looks
 * for files that match a request's name pattern, have at least its minimum
 * size and have not changed for its steady state duration, reports the ones
 * not reported before to the source, and keeps them in the source's history.
 */
final class FileWatcherRun implements Runnable {

  fileWatchSrcInfo srcInfo = null;
  /** Set when the source is removed; the thread then ends */
  volatile boolean terminated = false;

  @Override
  public void run() {
    Utilities.log("File watcher started for " + srcInfo, 4);
    // An interrupt only cuts the sleep short. The loop ends only when terminated is set or check
    // finds the source gone.
    while (!terminated) {
      try {
        if (!check()) {
          break;
        }
      } catch (Exception e) {
        // A failed check is logged and tried again after the interval.
        Utilities.logException(e, "File watch check failed for " + srcInfo.sourceDB, 2);
      }
      // Long.getLong reads a system property. The default turns fileWatchRunInterval from
      // milliseconds into whole seconds: 60000 gives 60, and anything under 1000 gives 0, so there
      // is no pause.
      try {
        // FILE_WATCH_INTERVAL in schagent.conf: seconds between checks
        Thread.sleep(Long.getLong("FILE_WATCH_INTERVAL", ExecutionAgent.fileWatchRunInterval / 1000) * 1000);
      } catch (InterruptedException e) {
      }
    }
    Utilities.log("File watcher ended for " + srcInfo, 4);
  }

  /** Checks the source's folders once. Returns false if the source is gone. */
  private boolean check() throws Exception {
    ArrayList<fileWatchRequest> requests;
    fileWatchHstInfo hst;
    // Requests and history are copied under the lock, so the folder scan runs without holding it.
    // Changes made meanwhile are seen at the next check.
    synchronized (ExecutionAgent.fwInfo) {
      fileWatchInfo info = null;
      // With no break, the last matching entry wins.
      for (fileWatchInfo i : ExecutionAgent.fwInfo) {
        if (i.srcInfo.compare(srcInfo)) {
          info = i;
        }
      }
      if (info == null || terminated) {
        return false;
      }
      requests = new ArrayList<fileWatchRequest>(info.fwReq.fwReqList);
      hst = info.fwHst.deepCopy();
    }
    long now = System.currentTimeMillis();
    Map<String, fileWatchResult> found = new LinkedHashMap<String, fileWatchResult>();
    Set<String> present = new HashSet<String>();
    Set<String> listed = new HashSet<String>();
    for (fileWatchRequest req : requests) {
      File[] files = new File(req.dirPathName).listFiles();
      // A folder that is missing or unreadable is skipped and not added to listed, so its history
      // entries stay.
      if (files == null) {
        Utilities.log("Can't list folder " + req.dirPathName, 2);
        continue;
      }
      listed.add(req.dirPathName);
      Pattern pattern = Pattern.compile(globToRegex(req.fileName));
      for (File file : files) {
        if (!file.isFile() || !pattern.matcher(file.getName()).matches()) {
          continue;
        }
        long size = file.length();
        long modified = file.lastModified();
        // Recorded even for files too small or too fresh, so their history is kept. The key
        // carries the modification time, so a rewritten file counts as a new arrival, for example
        // "/d/a.txt@5000".
        present.add(file.getPath() + "@" + modified);
        // steadyStateDur is in seconds; a value of 30 needs the file to be unchanged for 30000 ms.
        if (size < req.minFileSize || now - modified < req.steadyStateDur * 1000) {
          continue;
        }
        if (inHistory(hst, file, modified)) {
          continue;
        }
        // Results are keyed by path, so a file matching several requests is reported once, with
        // all of those requests. The LinkedHashMap keeps the order in which files were found.
        fileWatchResult res = found.get(file.getPath());
        if (res == null) {
          res = new fileWatchResult();
          res.hostname = ExecutionAgent.hostName;
          res.dirPathName = req.dirPathName;
          res.fileName = file.getName();
          res.fileSize = size;
          res.arrivalTime = modified;
          found.put(file.getPath(), res);
        }
        res.matchingRequests.add(req);
      }
    }
    boolean changed = false;
    // files gone from the folders listed leave the history
    for (fileWatchHistory h : hst.fwHstList) {
      // Only folders listed in this check count. Gone files are marked with deleteElem "Y", not
      // removed from the list.
      if (listed.contains(h.dirPathName) && !present.contains(new File(h.dirPathName, h.fileName).getPath() + "@" + h.arrivalTime)) {
        h.deleteElem = "Y";
        changed = true;
      }
    }
    if (!found.isEmpty()) {
      fileWatchResInfo resInfo = new fileWatchResInfo();
      resInfo.srcInfo = srcInfo.deepCopy();
      resInfo.checkTime = now;
      for (fileWatchResult res : found.values()) {
        Utilities.log("File arrived: " + new File(res.dirPathName, res.fileName) + " size " + res.fileSize, 4);
        resInfo.fwResList.add(res);
        fileWatchHistory h = new fileWatchHistory();
        h.dirPathName = res.dirPathName;
        h.fileName = res.fileName;
        h.fileSize = res.fileSize;
        h.arrivalTime = res.arrivalTime;
        hst.fwHstList.add(h);
      }
      changed = true;
      ExecutionAgent.returnFileWatchResults(resInfo, false);
    }
    if (changed) {
      ExecutionAgent.saveFileWatchHistory(hst);
    }
    return true;
  }

  private static boolean inHistory(fileWatchHstInfo hst, File file, long modified) {
    for (fileWatchHistory h : hst.fwHstList) {
      // A history entry matches only when both the path and the modification time are the same.
      if (h.arrivalTime == modified && new File(h.dirPathName, h.fileName).equals(file)) {
        return true;
      }
    }
    return false;
  }

  /** Turns a file name pattern with * and ? wildcards into a regular expression. */
  private static String globToRegex(String glob) {
    StringBuilder regex = new StringBuilder();
    // Splits before and after each wildcard. For example, "a*.t?t" gives "a", "*", ".t", "?", "t",
    // and so ".*" and "." for the wildcards. Literal parts are quoted, so "." matches only a dot,
    // and the whole name must match.
    for (String part : glob.split("(?=[*?])|(?<=[*?])")) {
      if (part.equals("*")) {
        regex.append(".*");
      } else if (part.equals("?")) {
        regex.append('.');
      } else if (!part.isEmpty()) {
        regex.append(Pattern.quote(part));
      }
    }
    return regex.toString();
  }
}

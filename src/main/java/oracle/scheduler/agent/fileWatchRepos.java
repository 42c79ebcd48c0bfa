package oracle.scheduler.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The history of a source on disk: a file in the given folder named after the
 * source database and port.
 */
final class fileWatchRepos {

  fileWatchSrcInfo srcInfo = null;

  private File reposFile(String dir) {
    // srcInfo must be set before any call. Characters other than letters, digits, _, . and -
    // become _. For example, DB1.WORLD on port 1521 gives filewatch_DB1.WORLD_1521.hst, and a null
    // sourceDB gives filewatch_null_1521.hst.
    return new File(dir, "filewatch_" + String.valueOf(srcInfo.sourceDB).replaceAll("[^A-Za-z0-9_.-]", "_")
                         + "_" + srcInfo.sourcePort + ".hst");
  }

  /** Returns the saved history, or null if there is none. */
  fileWatchHstInfo readRepos(String dir) {
    File file = reposFile(dir);
    if (!file.exists()) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return (fileWatchHstInfo) in.readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      Utilities.logException(new IOException(e), "Could not read file watch history " + file, 4);
      return null;
    }
  }

  void writeRepos(fileWatchHstInfo fwhi, String dir) {
    File file = reposFile(dir);
    // Replaces any earlier history file.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(fwhi);
    } catch (IOException e) {
      // The failure is logged at level 2 and not thrown, so the caller carries on.
      Utilities.logException(e, "Could not write file watch history " + file, 2);
    }
  }

  void deleteRepos(String dir) {
    File file = reposFile(dir);
    // A missing file counts as already deleted.
    if (file.exists() && !file.delete()) {
      Utilities.log("Could not delete file watch history " + file, 2);
    }
  }
}

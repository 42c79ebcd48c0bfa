package oracle.scheduler.agent;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;

/**
 * Keeps the list of registered databases in the wallet folder of the data
 * folder (authdbs.dat), shared by the agent server and the command-line runs
 * that register and unregister databases. A lock file orders the processes.
 */
final class DatabaseListManager {

  /**
   * Adds the database to the stored list, replacing an entry of the same name,
   * or removes it, and makes the agent's list the stored one.
   */
  static synchronized void updateDBList(DatabaseEntry entry, boolean remove) throws IOException {
    // The file lock orders processes, and synchronized orders this JVM's threads. A second
    // overlapping lock from the same JVM would throw OverlappingFileLockException.
    try (FileChannel lockChannel = FileChannel.open(ExecutionAgent.databaseLockFile.toPath(),
                                                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         FileLock lock = lockChannel.lock()) {
      // Read, change and write all happen under the lock, so two processes' changes cannot
      // overwrite each other.
      Hashtable<String, DatabaseEntry> list = readList();
      if (remove) {
        list.remove(entry.databaseName);
      } else {
        list.put(entry.databaseName, entry);
      }
      // The whole list is written to a side file, then renamed over the old one. If the rename
      // fails, both the stored list and the agent's list stay as they were.
      File newFile = new File(ExecutionAgent.databaseFile.getPath() + ".new");
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newFile));
      try {
        for (DatabaseEntry db : list.values()) {
          out.writeObject(db);
        }
      } finally {
        out.close();
      }
      // First clears read permission for everyone, then grants it to the owner alone.
      newFile.setReadable(false, false);
      newFile.setReadable(true, true);
      if (!newFile.renameTo(ExecutionAgent.databaseFile)) {
        throw new IOException("Could not replace " + ExecutionAgent.databaseFile);
      }
      // The agent's list changes only after the stored file has been replaced.
      ExecutionAgent.databaseList.clear();
      ExecutionAgent.databaseList.putAll(list);
      Utilities.log((remove ? "Removed database " : "Added database ") + entry.databaseName, 1);
    }
  }

  /**
   * Fills the given list with the stored databases, unless it holds some
   * already and reload is not set.
   */
  static synchronized void loadDBList(Hashtable<String, DatabaseEntry> dbList, boolean reload) {
    // Without reload, a list that already holds entries is kept and the file is not read.
    if (!reload && !dbList.isEmpty()) {
      return;
    }
    try (FileChannel lockChannel = FileChannel.open(ExecutionAgent.databaseLockFile.toPath(),
                                                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         FileLock lock = lockChannel.lock()) {
      Hashtable<String, DatabaseEntry> list = readList();
      // Cleared only after a successful read, so a read failure leaves the given list as it was.
      dbList.clear();
      dbList.putAll(list);
      Utilities.log("Loaded " + list.size() + " registered databases", 0x20);
    } catch (IOException e) {
      Utilities.logException(e, "Could not read the registered databases from " + ExecutionAgent.databaseFile);
    }
  }

  private static Hashtable<String, DatabaseEntry> readList() throws IOException {
    Hashtable<String, DatabaseEntry> list = new Hashtable<String, DatabaseEntry>();
    // A missing or empty file means no databases are registered.
    if (!ExecutionAgent.databaseFile.exists() || ExecutionAgent.databaseFile.length() == 0) {
      return list;
    }
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(ExecutionAgent.databaseFile));
    try {
      // Entries follow each other with no count in front; the EOFException at the end of the file
      // ends the loop.
      while (true) {
        DatabaseEntry db = (DatabaseEntry) in.readObject();
        list.put(db.databaseName, db);
      }
    } catch (EOFException e) {
      return list;
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException("Corrupt " + ExecutionAgent.databaseFile, e);
    } finally {
      in.close();
    }
  }
}

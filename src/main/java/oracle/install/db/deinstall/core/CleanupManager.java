package oracle.install.db.deinstall.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.install.db.deinstall.api.Cleanup;
import oracle.install.lcm.managers.InstallManager;

/**
 * Removes the home named by ORACLE_HOME: on the remote nodes that REMOTE_NODES names (unless the
 * run is local) it deletes the home's files through ssh; on the local node it detaches the home
 * from the central inventory and deletes its files. skipRemoteHomeDeletion and
 * skipLocalHomeDeletion keep the home on those nodes. With CLEANUP_ORACLE_BASE (-cleanupOBase) the
 * local clean also deletes, under ORACLE_BASE, each entry that the cleanup list ObaseCleanupPtrLoc
 * names, a line each.
 */
public class CleanupManager implements Cleanup
{
  private static final Logger s_logger = Logger.getLogger("oracle.install.db.deinstall");

  private Properties m_props;
  private String m_home;
  private List<String> m_summary = new ArrayList<>();

  public static Cleanup getInstance()
  {
    return new CleanupManager();
  }

  public void initialize(Properties props)
  {
    m_props = props;
    m_home = props.getProperty("ORACLE_HOME");
  }

  public boolean validateInputs()
  {
    // A home of only blanks is refused here, because prepare trims it before resolving it.
    return m_home != null && m_home.trim().length() > 0;
  }

  public void prepare() throws IOException
  {
    // The canonical path, with links and ".." resolved, is used for the inventory lookup and for
    // every deletion below.
    m_home = new File(m_home.trim()).getCanonicalPath();
    // Fails before anything is deleted when the home is not registered.
    if (InstallManager.getInventory().getHome(m_home) == null) {
      throw new IOException(report("The home " + m_home + " is not in the central inventory; nothing was removed."));
    }
  }

  public void cleanRemote() throws IOException, InterruptedException
  {
    // Boolean.parseBoolean makes "true", in any case, set a flag; anything else, or no value,
    // leaves it unset.
    if (isSet("local") || isSet("skipRemoteHomeDeletion")) {
      return;
    }
    // Blank entries, as in "a,,b" or an unset REMOTE_NODES, are skipped.
    for (String node : m_props.getProperty("REMOTE_NODES", "").split(",")) {
      if (node.trim().length() == 0) {
        continue;
      }
      // BatchMode makes ssh fail rather than ask for a password. Each single quote in the path is
      // closed, escaped and reopened, so the remote shell sees the path as one word.
      Process rm = new ProcessBuilder("ssh", "-o", "BatchMode=yes", node.trim(),
          "rm -rf '" + m_home.replace("'", "'\\''") + "'").redirectErrorStream(true).start();
      // The merged output is drained so the remote command cannot stall on a full pipe before
      // waitFor.
      rm.getInputStream().transferTo(OutputStream.nullOutputStream());
      // The first failing node ends the loop; the nodes after it keep their files.
      if (rm.waitFor() != 0) {
        throw new IOException(report("Failed to delete the home's files under " + m_home + " on node " + node.trim() + "."));
      }
      report("Deleted the home's files under " + m_home + " on node " + node.trim() + ".");
    }
  }

  public void cleanLocal() throws IOException
  {
    if (isSet("skipLocalHomeDeletion")) {
      report("Kept the home " + m_home + " on the local node (skipLocalHomeDeletion).");
      return;
    }
    // Detached before the files go, so a failed deletion still leaves the home out of the
    // inventory.
    InstallManager.getInventory().detachHome(m_home);
    report("Detached the home " + m_home + " from the central inventory on the local node.");
    try {
      deleteTree(new File(m_home).toPath());
    }
    catch (IOException e) {
      throw new IOException(report("Failed to delete the home's files under " + m_home + " on the local node: " + e), e);
    }
    report("Deleted the home's files under " + m_home + " on the local node.");
    // Reached only after the home's files were deleted.
    cleanBase();
  }

  /**
   * CLEANUP_ORACLE_BASE is read as a system property: the response file is written without it.
   */
  private void cleanBase() throws IOException
  {
    String base = m_props.getProperty("ORACLE_BASE");
    String list = m_props.getProperty("ObaseCleanupPtrLoc");
    // Boolean.getBoolean is true only when the system property equals "true", in any case.
    if (!Boolean.getBoolean("CLEANUP_ORACLE_BASE") || base == null || base.trim().length() == 0 || list == null) {
      return;
    }
    for (String name : Files.readAllLines(new File(list).toPath())) {
      Path entry = new File(base.trim(), name.trim()).toPath();
      // Blank lines and entries that no longer exist are skipped.
      if (name.trim().length() == 0 || !Files.exists(entry)) {
        continue;
      }
      try {
        deleteTree(entry);
      }
      catch (IOException e) {
        throw new IOException(report("Failed to delete " + entry + " in the base folder: " + e), e);
      }
      report("Deleted " + entry + " in the base folder.");
    }
  }

  /**
   * Drops the inventory read during the cleanup, which no longer matches the files.
   */
  public void dispose()
  {
    InstallManager.reset();
  }

  public List<String> getCleanSummary()
  {
    return m_summary;
  }

  private boolean isSet(String flag)
  {
    return Boolean.parseBoolean(m_props.getProperty(flag));
  }

  private String report(String line)
  {
    // Every line goes into both the summary and the log. It is returned so callers can use it as
    // an exception message.
    m_summary.add(line);
    s_logger.info(line);
    return line;
  }

  private static void deleteTree(Path root) throws IOException
  {
    // A missing root is not an error, so a path that is already gone passes.
    if (!Files.exists(root)) {
      return;
    }
    // Each directory is deleted after its contents. Links are not followed, so a link is removed
    // and its target is kept.
    Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
        // An error while listing a directory ends the walk; what was deleted so far stays deleted.
        if (e != null) {
          throw e;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}

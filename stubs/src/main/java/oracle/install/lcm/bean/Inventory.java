// Stand-in for the installer's central inventory, in this stand-in's own format. The inventory
// folder (inventory_loc in oraInst.loc) holds homes.lst, one home a line:
//   name|location|top-level product|version|cluster nodes, comma-separated
// blank lines and lines starting with # are skipped. A file in the folder's locks/ subfolder is
// a lock held by another installer session.
package oracle.install.lcm.bean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

public class Inventory
{
  private final File m_dir;
  private final List<String> m_lines = new ArrayList<>();
  private final List<Home> m_homes = new ArrayList<>();

  /**
   * Reads the inventory that the pointer file names; without one the machine is clean.
   */
  public Inventory()
  {
    File dir = null;
    try {
      dir = new File(OiipgPropertyLoader.getLocationFileLoc());
      File list = new File(dir, "homes.lst");
      if (list.exists()) {
        m_lines.addAll(Files.readAllLines(list.toPath(), StandardCharsets.UTF_8));
      }
    }
    catch (IOException e) {
      m_lines.clear();
    }
    m_dir = dir;
    for (String line : m_lines) {
      if (line.trim().length() == 0 || line.trim().startsWith("#")) {
        continue;
      }
      String[] f = (line + "||||").split("\\|", -1);
      List<String> nodes = new ArrayList<>();
      for (String node : f[4].split(",")) {
        if (node.trim().length() > 0) {
          nodes.add(node.trim());
        }
      }
      m_homes.add(new Home(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), nodes));
    }
  }

  public List<Home> getHomes()
  {
    return m_homes;
  }

  public Home getHome(String location)
  {
    for (Home home : m_homes) {
      if (samePath(home.getLocation(), location)) {
        return home;
      }
    }
    return null;
  }

  public String getProductName(String location)
  {
    Home home = getHome(location);
    return home == null || home.m_product.length() == 0 ? null : home.m_product;
  }

  public String getProductVersion(String location)
  {
    Home home = getHome(location);
    return home == null || home.m_version.length() == 0 ? null : home.m_version;
  }

  public List<String> getNodes(String location)
  {
    Home home = getHome(location);
    return home == null ? null : home.m_nodes;
  }

  public boolean isCleanMachine()
  {
    return m_homes.isEmpty();
  }

  public boolean conflictingLocksDetected()
  {
    String[] locks = m_dir == null ? null : new File(m_dir, "locks").list();
    return locks != null && locks.length > 0;
  }

  /**
   * Removes the home's line from homes.lst.
   */
  public void detachHome(String location) throws IOException
  {
    Home home = getHome(location);
    if (home == null) {
      throw new IOException("The home " + location + " is not in the central inventory.");
    }
    List<String> kept = new ArrayList<>();
    for (String line : m_lines) {
      String[] f = (line + "|").split("\\|", -1);
      if (line.trim().startsWith("#") || !samePath(f[1].trim(), location)) {
        kept.add(line);
      }
    }
    File list = new File(m_dir, "homes.lst");
    File temp = new File(m_dir, "homes.lst.new");
    Files.write(temp.toPath(), kept, StandardCharsets.UTF_8);
    Files.move(temp.toPath(), list.toPath(), StandardCopyOption.REPLACE_EXISTING);
    m_lines.retainAll(kept);
    m_homes.remove(home);
  }

  private static boolean samePath(String a, String b)
  {
    try {
      return a != null && b != null && new File(a).getCanonicalFile().equals(new File(b.trim()).getCanonicalFile());
    }
    catch (IOException e) {
      return a.equals(b);
    }
  }
}

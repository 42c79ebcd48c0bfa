/*
 * Static queries over the installer inventory's home list, plus file-existence and local
 * clusterware checks used during deinstall.
 */
package oracle.install.db.deinstall.wrapper;

import java.io.File;
import java.util.List;
import java.util.Vector;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.install.lcm.bean.Home;
import oracle.install.lcm.managers.InstallManager;

public class DeinstallHelper
{
  public static boolean last_OH = false;

  public static boolean isLastOracleHome()
  {
    List<Home> homes = InstallManager.getInventory().getHomes();
    // A null home list counts as not last; true needs exactly one registered home.
    return (homes != null) && (homes.size() == 1);
  }

  public static Vector<String> getAllOracleHomeLocations()
  {
    List<Home> homes = InstallManager.getInventory().getHomes();
    Vector<String> retVal = new Vector<>(homes.size());
    for (Home home : homes) {
      retVal.add(home.getLocation());
    }
    return retVal;
  }

  public static boolean checkFileExists(String name) {
    // Leading and trailing whitespace is trimmed before the test, so " /x " checks /x.
    return new File(name.trim()).exists();
  }

  public static boolean isCRSRunningOnLocalNode(String crshome)
  {
    boolean crsRunning = false;
    try
    {
      crsRunning = new ClusterwareInfo().isCRSRunning(crshome);
    }
    catch (Throwable e) {
      System.err.println("Exception during crs running detection" + e.getMessage());
      e.printStackTrace(System.err);
      crsRunning = false;
    }
    return crsRunning;
  }
}

// Stand-in for the installer's install manager: hands out the central inventory (see
// oracle.install.lcm.bean.Inventory), read once until reset.
package oracle.install.lcm.managers;

import oracle.install.lcm.bean.Inventory;

public class InstallManager
{
  private static Inventory s_inventory;

  public static synchronized Inventory getInventory()
  {
    if (s_inventory == null) {
      s_inventory = new Inventory();
    }
    return s_inventory;
  }

  public static synchronized void reset()
  {
    s_inventory = null;
  }
}

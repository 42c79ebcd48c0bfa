// Stand-in for the installer's cluster-wide Windows registry operations. There is no registry on
// this platform: no key exists on any node and there is nothing to delete.
package oracle.sysman.oii.oiip.osd.win32;

public class OiipwClusterWindowsOps
{
  public static boolean registryKeyExistsOnNodes(String key, String[] nodes)
  {
    return false;
  }

  public static void registryDeleteKey(String hive, String subKey, String[] nodes)
  {
  }
}

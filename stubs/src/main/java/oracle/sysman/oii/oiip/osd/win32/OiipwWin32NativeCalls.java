// Stand-in for the installer's Windows registry calls. There is no registry on this platform:
// no key exists and there is nothing to delete.
package oracle.sysman.oii.oiip.osd.win32;

public class OiipwWin32NativeCalls
{
  public static boolean RegKeyExists(String hive, String subKey)
  {
    return false;
  }

  public static void RegDeleteKey(String hive, String subKey)
  {
  }
}

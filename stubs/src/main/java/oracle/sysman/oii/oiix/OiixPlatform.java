// Stand-in for the installer's platform identifiers. The numbers are this stand-in's own:
// 1 Linux, 2 Solaris, 3 Windows, 0 any other system.
package oracle.sysman.oii.oiix;

public class OiixPlatform
{
  public static int getCurrentPlatform()
  {
    String os = System.getProperty("os.name");
    if (os.startsWith("Linux")) {
      return 1;
    }
    if (os.startsWith("SunOS")) {
      return 2;
    }
    return os.startsWith("Windows") ? 3 : 0;
  }
}

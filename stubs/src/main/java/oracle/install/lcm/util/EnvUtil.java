// Stand-in for the installer's environment helpers: tells the platform from the running JVM.
package oracle.install.lcm.util;

public class EnvUtil
{
  public static boolean isWindows()
  {
    return System.getProperty("os.name").startsWith("Windows");
  }
}

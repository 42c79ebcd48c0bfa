// Stand-in for the installer's platform information: read from the running JVM.
package oracle.install.library.util;

public class PlatformInfo
{
  private static final PlatformInfo s_instance = new PlatformInfo();

  public static PlatformInfo getInstance()
  {
    return s_instance;
  }

  public boolean isSolaris()
  {
    return System.getProperty("os.name").startsWith("SunOS") && System.getProperty("os.arch").startsWith("sparc");
  }

  public boolean isIntelSolaris()
  {
    return System.getProperty("os.name").startsWith("SunOS") && !System.getProperty("os.arch").startsWith("sparc");
  }
}

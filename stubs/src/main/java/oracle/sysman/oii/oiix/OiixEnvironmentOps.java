// Stand-in for the installer's native environment operations. A JVM cannot change its working
// folder, so the change is recorded in user.dir, which relative file names are resolved against.
package oracle.sysman.oii.oiix;

import java.io.File;

public class OiixEnvironmentOps
{
  public static void changeDir(String dir)
  {
    System.setProperty("user.dir", new File(dir).getAbsolutePath());
  }
}

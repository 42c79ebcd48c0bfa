// Stand-in for the cluster deployment queries; clusterware is not on this machine. A home's
// stack counts as running while the process whose id is in the home's crs/run/stack.pid lives.
package oracle.cluster.deployment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ClusterwareInfo
{
  public boolean isCRSRunning(String crsHome) throws IOException
  {
    File pidFile = new File(crsHome + File.separator + "crs" + File.separator + "run", "stack.pid");
    if (!pidFile.exists()) {
      return false;
    }
    long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
    return ProcessHandle.of(pid).isPresent();
  }
}

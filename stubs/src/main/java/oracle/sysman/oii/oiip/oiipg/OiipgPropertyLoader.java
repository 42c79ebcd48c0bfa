// Stand-in for the installer's property loader: reads the inventory pointer file (oraInst.loc,
// named by the oracle.installer.invPtrLoc system property, /etc/oraInst.loc by default) and
// returns the central inventory's location, its inventory_loc entry.
package oracle.sysman.oii.oiip.oiipg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OiipgPropertyLoader
{
  public static String getLocationFileLoc() throws IOException
  {
    String pointerFile = System.getProperty("oracle.installer.invPtrLoc", "/etc/oraInst.loc");
    Properties pointer = new Properties();
    try (InputStream in = new FileInputStream(pointerFile)) {
      pointer.load(in);
    }
    String location = pointer.getProperty("inventory_loc");
    if (location == null || location.trim().length() == 0) {
      throw new IOException("No inventory_loc in " + pointerFile);
    }
    return location.trim();
  }
}

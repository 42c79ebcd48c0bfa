// Stand-in for the installer's home metadata: a properties file inside the home that names the
// bitness of the installation it came from (BITNESS=32 or 64).
package oracle.install.driver.oui;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class OUIMetadata
{
  public static final String ORACLE_HOME_METADATA_FILE_LOC = "inventory/homeproperties.properties";

  public static boolean is32BitShiphome(String metadataFile)
  {
    Properties metadata = new Properties();
    try (InputStream in = new FileInputStream(metadataFile)) {
      metadata.load(in);
    }
    catch (IOException e) {
      return false;
    }
    return "32".equals(metadata.getProperty("BITNESS"));
  }
}

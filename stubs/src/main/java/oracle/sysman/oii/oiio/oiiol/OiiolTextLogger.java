// Stand-in for the installer's text logger: writes to the java.util.logging logger "oracle",
// which the tool points at its log file.
package oracle.sysman.oii.oiio.oiiol;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OiiolTextLogger
{
  private static final Logger s_logger = Logger.getLogger("oracle.sysman.oii");

  public static void appendText(String text)
  {
    s_logger.info(text);
  }

  public static void appendException(Throwable e)
  {
    s_logger.log(Level.SEVERE, e.getMessage(), e);
  }
}

/*
 * Runs one deinstall cleanup pass through the shared Cleanup instance and keeps a pass/fail flag
 * for later queries. The instance is initialized from the given properties, and its inputs are
 * validated. Only then do prepare, remote cleanup and local cleanup run, in that order; any
 * failure or missing input sets exit code -1.
 */
package oracle.install.db.deinstall.wrapper;

import java.util.List;
import java.util.Properties;

import oracle.install.db.deinstall.api.Cleanup;
import oracle.install.db.deinstall.core.CleanupManager;
import oracle.install.db.deinstall.util.CleanupLogging;
import oracle.install.lcm.managers.InstallManager;
import oracle.sysman.oii.oiic.OiicExitCode;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

public class CleanupWrapper
{
  /**
   * Starts true and is overwritten by each clean call, so getCleanResult reflects only the most
   * recent pass.
   */
  private static boolean retVal = true;

  public static List<String> clean(Properties props)
  {
    InstallManager.reset();
    Cleanup clean = CleanupManager.getInstance();
    clean.initialize(props);
    try {
      if (clean.validateInputs()) {
        try {
          clean.prepare();
          clean.cleanRemote();
          clean.cleanLocal();
        }
        catch (Exception e) {
          OiiolTextLogger.appendException(e);
          OiicExitCode.setExitCode(-1);
        }
      }
      else {
        OiiolTextLogger.appendText("Cleanup : Mandatory inputs missing");
        OiicExitCode.setExitCode(-1);
      }
    }
    catch (Throwable e) {
      CleanupLogging.logMainFailure(e);
      OiicExitCode.setExitCode(-1);
    }
    clean.dispose();
    // Success is read back from the process exit code, not from which branch ran.
    retVal = (OiicExitCode.getExitCode() == 0);
    return clean.getCleanSummary();
  }

  public static boolean getCleanResult()
  {
    return retVal;
  }

  public static List<Object> checkOUI(Properties props)
  {
    return null;
  }

  public static List<Object> getDisplayWarnings(Properties props)
  {
    return null;
  }
}

package oracle.install.db.deinstall.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupLogging
{
  private static final Logger s_logger = Logger.getLogger("oracle.install.db.deinstall");

  /**
   * Reports a failure that stopped the cleanup on the error stream and in the log.
   */
  public static void logMainFailure(Throwable e)
  {
    // The user sees a one-line reason.
    System.err.println("Cleanup failed: " + e);
    // The log record keeps the stack trace, which the printed line leaves out.
    s_logger.log(Level.SEVERE, "Cleanup failed", e);
  }
}

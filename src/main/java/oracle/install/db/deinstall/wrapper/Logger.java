package oracle.install.db.deinstall.wrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

/**
 * The run's logs in LOGDIR (which ends with a separator once Deinstall has set it up):
 * deinstall<timestamp>.out and .err copy what the tool prints on standard output and error, and
 * deinstall<timestamp>.log gets the java.util.logging records of the "oracle" loggers. Each file
 * is appended to, so the runs of one launcher call share them.
 */
public class Logger
{
  private static String s_outFileLoc;
  private static String s_errFileLoc;
  private static FileHandler s_logHandler;

  public static void setOutputTee() throws IOException
  {
    s_outFileLoc = logFileLoc(".out");
    // Wraps whatever System.out is at the call. Call once: a second call writes each byte to the
    // file twice.
    System.setOut(tee(System.out, s_outFileLoc));
  }

  public static void setErrorTee() throws IOException
  {
    s_errFileLoc = logFileLoc(".err");
    System.setErr(tee(System.err, s_errFileLoc));
  }

  public static String getOutFileLoc()
  {
    return s_outFileLoc;
  }

  public static String getErrFileLoc()
  {
    return s_errFileLoc;
  }

  public static void setUpLogHandler() throws IOException
  {
    // true appends, so a log with the same timestamp is extended, not replaced.
    s_logHandler = new FileHandler(logFileLoc(".log"), true);
    s_logHandler.setFormatter(new SimpleFormatter());
    // The "oracle" records go only to this file, not to the handlers of the parent loggers, such
    // as a console handler.
    java.util.logging.Logger.getLogger("oracle").setUseParentHandlers(false);
    java.util.logging.Logger.getLogger("oracle").addHandler(s_logHandler);
  }

  public static void closeLogHandler()
  {
    if (s_logHandler != null) {
      java.util.logging.Logger.getLogger("oracle").removeHandler(s_logHandler);
      // Detached first, so later records are not sent to it.
      s_logHandler.close();
      s_logHandler = null;
    }
  }

  private static String logFileLoc(String ext)
  {
    // No separator is added: LOGDIR must end with one, e.g. "/tmp/logs/" gives
    // "/tmp/logs/deinstall<timestamp>.out". An unset property shows as "null" in the name.
    return System.getProperty("LOGDIR") + "deinstall" + System.getProperty("oracle.installer.timeStamp") + ext;
  }

  private static PrintStream tee(final PrintStream console, String file) throws IOException
  {
    final OutputStream log = new FileOutputStream(file, true);
    // Autoflush: each println and each array write flushes both streams, so the file keeps up with
    // the console.
    return new PrintStream(new OutputStream() {
      public void write(int b) throws IOException {
        console.write(b);
        log.write(b);
      }

      public void write(byte[] b, int off, int len) throws IOException {
        console.write(b, off, len);
        log.write(b, off, len);
      }

      public void flush() throws IOException {
        console.flush();
        log.flush();
      }
    }, true);
  }
}

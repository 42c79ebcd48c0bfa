/*
 * A static logging front end for the binary session: it writes to a java.util.logging Logger set
 * up through LogFactory and can also echo to standard output. Until a logger is set, info, warning
 * and debug drop their messages, while console and severe still print when console output is
 * enabled. The log file path is fixed by the first setLogFile call and reused after that.
 */
package oracle.opatchauto.core.binary;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.Destination;
import com.oracle.cie.common.util.logging.LogFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class OACLogger {

    public static Logger logger = null;
    public static String binaryLog = null;
    public static String logDir = null;
    private static boolean enableConsole = false;

    /**
     * The directory is chosen in this order: one set earlier, for example by setCustomLogDir, then
     * CUSTOM_LOG_DIR, then <oh>/cfgtoollogs/opatchauto. The file name has the form
     * opatchauto_<yyyy-MM-dd_HH-mm-ss>_binary.log. If the directory cannot be created, the bare
     * name is kept and resolves against the working directory.
     */
    public static void setLogFile(String oh) {
        if (binaryLog != null)
            return;
        if (StringUtil.isNullOrEmpty(logDir)) {
            logDir = System.getenv("CUSTOM_LOG_DIR");
            if (StringUtil.isNullOrEmpty(logDir)) {
                logDir = oh + File.separator + "cfgtoollogs" + File.separator + "opatchauto";
            }
        }
        File logDirectory = new File(logDir);
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        Timestamp ts = new Timestamp(new Date().getTime());
        String timeString = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(ts);
        binaryLog = "opatchauto_" + timeString + "_binary.log";
        if (logDirectory.exists()) {
            binaryLog = logDir + File.separator + binaryLog;

        }
    }

    /**
     * If a logger was already supplied, for example through useLogger, only a file destination at
     * level ALL is added to it. Otherwise a logger named OACLogger is created and set up to write
     * to the file.
     */
    public static boolean setupLogging(String oh) {
        setLogFile(oh);
        if (logger != null) {
            // The logger instance is already initialized outside Binary session.
            // Just add file handler
            Destination dest = Destination.createFileDestination(binaryLog);
            dest.setLevel("ALL");
            LogFactory.getFactory().addDestination(logger, dest);
            info("\nLogger has already been initialized.\n");
            logger.info("\n===============START of Binary Session================\n");
            return true;
        }
        logger = Logger.getLogger("OACLogger");
        LogFactory.getFactory().setupLogging(binaryLog, "ALL",
                                             new String[] { logger.getName() });
        logger.info("\n===============START of Binary Session================\n");
        return (logger != null);
    }

    public static boolean useLogger(Logger outside_logger) {
        logger = outside_logger;
        return (logger != null);
    }

    public static void disableConsoleOutput() {
        enableConsole = false;
    }

    public static void enableConsoleOutput() {
        enableConsole = true;
    }

    /**
     * Takes effect only if called before the first setLogFile call; "opatchauto" is appended to
     * the given directory.
     */
    public static void setCustomLogDir(String dir) {
        logDir = dir + File.separator + "opatchauto";
    }

    /**
     * Unlike info, this also prints to standard output when console output is enabled.
     */
    public static void console(String msg) {
        if (enableConsole) {
            System.out.println(msg + "\n");
        }
        if (logger != null) {
            logger.info("\n" + msg);
        }
    }

    public static void info(String msg) {
        if (logger != null) {
            logger.info("\n" + msg);
        }
    }

    public static void warning(String msg) {
        if (logger != null) {
            logger.warning("\n" + msg);
        }
    }

    public static void severe(String msg) {
        if (logger != null) {
            logger.severe("\n" + msg);
        }
        if (enableConsole) {
            System.out.println(msg + "\n");
        }
    }

    protected static void debug(String msg) {
        if (logger != null) {
            logger.info("\nDEBUG :" + msg + "\n");
        }
    }

    public static void closeLogFiles() throws IOException {
    }

    public static String getLogFile() {
        return binaryLog;
    }

    /**
     * Writes the trace at info level: the exception text, then one frame a line.
     */
    public static void printStackTrace(Throwable t) {
        StackTraceElement stackTrace[] = t.getStackTrace();
        StringBuffer trace = new StringBuffer();
        trace.append(t.toString()).append("\n");
        for (int i = 0; i < stackTrace.length; i++) {
            trace.append(stackTrace[i].toString()).append("\n");
        }
        info(trace.toString());
    }
}

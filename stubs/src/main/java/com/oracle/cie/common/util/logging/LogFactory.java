/* Stand-in for the installer framework's log set-up; hands on to java.util.logging. */
package com.oracle.cie.common.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    private static final LogFactory FACTORY = new LogFactory();

    public static LogFactory getFactory() {
        return FACTORY;
    }

    /** Sends the named loggers to the file only, at the given level. */
    public void setupLogging(String file, String level, String[] loggerNames) {
        for (String name : loggerNames) {
            Logger logger = Logger.getLogger(name);
            Destination destination = Destination.createFileDestination(file);
            destination.setLevel(level);
            logger.setLevel(Level.parse(level));
            logger.setUseParentHandlers(false);
            addDestination(logger, destination);
        }
    }

    public void addDestination(Logger logger, Destination destination) {
        logger.addHandler(destination.handler);
    }
}

/* Stand-in for the installer framework's log destination; hands on to a java.util.logging file
 * handler. */
package com.oracle.cie.common.util.logging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

public class Destination {
    final Handler handler;

    private Destination(Handler handler) {
        this.handler = handler;
    }

    /** A destination appending to the file. */
    public static Destination createFileDestination(String file) {
        try {
            FileHandler handler = new FileHandler(file, true);
            handler.setFormatter(new SimpleFormatter());
            return new Destination(handler);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A level name of java.util.logging, such as ALL or INFO. */
    public void setLevel(String level) {
        handler.setLevel(Level.parse(level));
    }
}

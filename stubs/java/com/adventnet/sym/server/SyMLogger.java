/* Stand-in for the framework's logging helper: java.util.logging with the source class and method. */
package com.adventnet.sym.server;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMLogger {

    public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
        logger.logp(Level.INFO, sourceClass, sourceMethod, message);
    }

    public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
        logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
    }
}

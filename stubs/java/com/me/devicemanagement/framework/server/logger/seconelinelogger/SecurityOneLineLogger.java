/* Stand-in for the framework's security audit log: one line per entry, category and operation first. */
package com.me.devicemanagement.framework.server.logger.seconelinelogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityOneLineLogger {

    private static final Logger LOGGER = Logger.getLogger("SecurityOneLineLogger");

    public static void log(String category, String operation, String message, Level level) {
        LOGGER.log(level, category + " | " + operation + " | " + message.replace('\n', ' '));
    }
}

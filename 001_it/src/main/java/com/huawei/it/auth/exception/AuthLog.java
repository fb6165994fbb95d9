package com.huawei.it.auth.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the authentication and authorization client, on java.util.logging.
 */
public final class AuthLog {
    private static final Logger LOGGER = Logger.getLogger("com.huawei.it.auth");

    private AuthLog() {
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void error(Throwable throwable) {
        LOGGER.log(Level.SEVERE, throwable.getMessage(), throwable);
    }

    public static void StackTrace(Throwable throwable) {
        LOGGER.log(Level.WARNING, "ignored: " + throwable.getMessage(), throwable);
    }
}

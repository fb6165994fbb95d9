/*
 * Logback turbo filter that keeps CR and LF in a log message, or in its String arguments, from
 * splitting one entry over several lines. When either appears, the filter escapes them, writes the
 * entry again through the same logger at the same level, and denies the original event. All other
 * events pass as NEUTRAL.
 */
package com.huawei.it.eip.ump.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;
import org.slf4j.spi.LocationAwareLogger;

public class LoggerFilter extends TurboFilter {
    /**
     * Given as the caller boundary so that location data names the code that called the logger,
     * not this filter.
     */
    private static final String FQCN = Logger.class.getName();

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String message, Object[] objects,
                              Throwable throwable) {
        boolean isInjected = false;
        if (message != null && needInjectPrevent(message)) {
            isInjected = true;
            message = injectPrevent(message);
        }
        // Arguments are escaped in place in the caller's array; only String arguments are checked.
        if (objects != null && objects.length > 0) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof String && needInjectPrevent((String) objects[i])) {
                    objects[i] = injectPrevent((String) objects[i]);
                    isInjected = true;
                }
            }
        }
        if (isInjected) {
            int levelInt = -1;
            // Logback levels (INFO is 20000) and LocationAwareLogger levels (INFO is 20) use
            // different numbers, so each level is mapped. Any other level keeps -1, and the entry
            // is then dropped without being written.
            switch (level.levelInt) {
                case Level.TRACE_INT:
                    levelInt = LocationAwareLogger.TRACE_INT;
                    break;
                case Level.DEBUG_INT:
                    levelInt = LocationAwareLogger.DEBUG_INT;
                    break;
                case Level.INFO_INT:
                    levelInt = LocationAwareLogger.INFO_INT;
                    break;
                case Level.WARN_INT:
                    levelInt = LocationAwareLogger.WARN_INT;
                    break;
                case Level.ERROR_INT:
                    levelInt = LocationAwareLogger.ERROR_INT;
                    break;
                default:
                    break;
            }
            if (levelInt >= 0) {
                // The escaped text holds no CR or LF, so when this filter sees the re-logged entry
                // it returns NEUTRAL and no loop arises.
                logger.log(marker, FQCN, levelInt, message, objects, throwable);
            }
            return FilterReply.DENY;
        }
        return FilterReply.NEUTRAL;
    }

    private boolean needInjectPrevent(String msg) {
        return msg.contains("\n") || msg.contains("\r");
    }

    /**
     * A CR LF pair becomes the four characters \r\n, keeping the text on one line; null is
     * returned unchanged.
     */
    private String injectPrevent(String value) {
        if (null == value) {
            return value;
        }
        String result = value;
        if (value.contains("\n") || value.contains("\r")) {
            result = value.replace("\r", "\\r").replace("\n", "\\n");
        }
        return result;
    }
}

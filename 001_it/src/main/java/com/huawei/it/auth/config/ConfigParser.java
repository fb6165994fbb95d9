/*
 * Loads a properties resource from the context class loader once, while the class initializes, and
 * answers key lookups from it for the rest of the run. If the resource is missing or cannot be
 * read, the static block throws IllegalArgumentException, so the class fails to initialize and its
 * first user gets the error. Lookups of absent keys log a warning and return null.
 */
package com.huawei.it.auth.config;

import com.huawei.it.auth.exception.AuthLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigParser {

    private static final String CONFIG_FILE = "com/huawei/it/auth/config/init.properties";
    /**
     * Filled only by the static block and read by getParameterByName.
     */
    private static Properties parameters = new Properties();

    static {
        InputStream is = null;
        try {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE);
        } catch (SecurityException e) {
            e.printStackTrace();
            // Only a SecurityException aborts here; any other failure is printed and leaves is
            // null, which the check below reports.
            throw new IllegalArgumentException("From resourcefactory initialization: auth properties initialization failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null stream means the resource is not on the class path.
        if (is == null) {
            throw new IllegalArgumentException("From resourcefactory initialization: Load auth properties file failed");
        }
        try {
            parameters.load(is);
        } catch (IOException e) {
            throw new IllegalArgumentException("From resourcefactory initialization: Load auth init.properties failed("
                    + e.getMessage() + ")", e);
        } finally {
            // Closing in finally releases the stream whether load succeeded or threw.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                AuthLog.error(e);
            }
        }

        if (parameters == null) {
            AuthLog.warn("[Auth ConfigParser] WARNING: Failed to get any date from init config.");
        }
    }

    private ConfigParser() {
    }

    /**
     * Returns null for an absent key; callers test with "1".equals, so a missing key reads as
     * switched off.
     */
    public static String getParameterByName(String paraName) {
        String paraValue = parameters.getProperty(paraName);
        if (paraValue == null) {
            AuthLog.warn("[Auth ConfigParser] WARNING: Failed to get parameter(" + paraName + ") from sso config.");
        }
        return paraValue;
    }
}

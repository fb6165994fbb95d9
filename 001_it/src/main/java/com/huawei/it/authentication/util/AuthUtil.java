/*
 * Holds one process-wide environment name in a static field and accepts a new name only after a
 * whitelist check.
 */
package com.huawei.it.authentication.util;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.exception.AuthLog;

/**
 * auth util which used to locating environment
 * 
 */
public final class AuthUtil {
    /**
     * private constructor for utility class
     */
    private AuthUtil() {

    }

    private static String environment;

    public static void setEnvironment(String environment) throws AuthException {
        // Only sit, uat, pro and dev pass. Null or any other value throws and leaves the earlier
        // value in place.
        if ("sit".equals(environment) || "uat".equals(environment) || "pro".equals(environment)
                || "dev".equals(environment)) {
            AuthUtil.environment = environment;
            AuthLog.info(" [INFO] AuthDelegate get environment from xml is ： " + environment);

        } else {
            throw new AuthException("the environment set wrong,must be sit,uat or pro!");
        }

    }
  
    public static String getEnvironment() {
        // Null until setEnvironment succeeds.
        return environment;
    }
    
}

/*
 * Abstract base for web-service clients that works out the service address and decides which
 * errors callers may ignore; subclasses supply the service path and the XML namespace. Class
 * initialization reads three ignore flags from the config ("1" means on) and two domain system
 * properties. An instance address is either set from outside or built lazily from a domain plus
 * the service path, then cached per instance under synchronization. The domain comes from a system
 * property, else a JNDI URL, else an environment name taken from web.xml, a system property or the
 * config, then mapped to a fixed base address. The flags are static and shared by every instance.
 */
package com.huawei.it.auth.delegate;

import com.huawei.it.auth.config.ConfigParser;
import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.exception.AuthLog;
import com.huawei.it.authentication.util.AuthUtil;

import java.net.URL;
import java.rmi.RemoteException;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class AuthDelegate {

    /**
     * Cached address of the normal service; once non-null, getWsaddr() returns it without
     * resolving again.
     */
    private String wsaddr = null;
    /**
     * Cached address of the person service, built from the hq domain rather than the local one.
     */
    private String wsaddrperson = null;

    /**
     * Production base addresses; isProEnv treats any address starting with one of these as
     * production.
     */
    private static final String WSADDR_PRO = "https://auth.corp.example";
    private static final String WSADDR_PRO_OLD = "https://auth.corp.example";
    // UK
    private static final String WSADDR_PRO_UK = "https://auth-uk.corp.example";
    private static final String WSADDR_PRO_BRA = "https://auth-ba.corp.example";
    private static final String WSADDR_PRO_BAH = "https://auth-bh.corp.example";
    private static final String WSADDR_PRO_MEX = "https://auth-mx.corp.example";
    private static final String WSADDR_PRO_JNB = "https://auth-za.corp.example";
    private static final String WSADDR_PRO_RU = "https://auth-ru.corp.example";

    /**
     * Non-production bases, chosen by environment name in getDefaultDomain.
     */
    private static final String WSADDR_UAT = "https://auth-beta.corp.example";
    private static final String WSADDR_UAT_OLD = "https://auth-beta.corp.example";
    private static final String WSADDR_SIT = "http://10.73.198.194:9080";
    private static final String WSADDR_DEV = "http://localhost.corp.example:8888";
    private static final String WSADDR_ODR = "http://10.73.198.138:9080";
    private static final String WSADDR_PRE_PRO = "http://10.72.130.77:29080";
	
    /**
     * Used both as a system property name and as a config key.
     */
    protected static final String KEY_HWENVIRONMENT_SYSTEM_PROPERTY = "hwenvironment";
    protected static final String KEY_LOCALDOMAIN_SYSTEM_PROPERTY = "localdomain";
    protected static final String KEY_HQDOMAIN_SYSTEM_PROPERTY = "hqdomain";

    protected static final String KEY_IS_IGNORED_EXCEPTION_CONFIG = "isignored";

    /**
     * Written only by the static block, apart from the HTTP-connection flag, and shared across all
     * subclasses and instances.
     */
    private static boolean IS_IGNORED_EXCEPTION = false;
    protected static final String IS_IGNORED_ALL_EXCEPTION_CONFIGKEY = "isallignored";
    private static boolean IS_IGNORED_ALL_EXCEPTION = false;

    protected static final String KEY_IS_IGNORED_HTTPCONNECTION_EXCEPTION_CONFIG = "ishttpconnectionignored";
    /**
     * Also cleared by getWsaddr(String) and getWsaddrPerson(String), which switches it off for
     * every instance.
     */
    private static boolean IS_IGNORED_HTTPCONNECTION_EXCEPTION = false;

    private static String WSADDR_LOCALDOMAIN = null;
    private static String WSADDR_HQDOMAIN = null;

    static {
        // Only the exact value "1" turns a flag on; a missing key (null) or anything else leaves
        // it off.
        String isIgnored = ConfigParser.getParameterByName(KEY_IS_IGNORED_EXCEPTION_CONFIG);
        if ("1".equals(isIgnored)) {
            IS_IGNORED_EXCEPTION = true;
            AuthLog.warn(" [WARNING] AuthDelegate " + KEY_IS_IGNORED_EXCEPTION_CONFIG + "：" + IS_IGNORED_EXCEPTION);
        } else {
            IS_IGNORED_EXCEPTION = false;
        }

        String isAllIgnored = ConfigParser.getParameterByName(IS_IGNORED_ALL_EXCEPTION_CONFIGKEY);
        if ("1".equals(isAllIgnored)) {
            IS_IGNORED_ALL_EXCEPTION = true;
            AuthLog.warn(" [WARNING] AuthDelegate " + IS_IGNORED_ALL_EXCEPTION_CONFIGKEY + "：" + IS_IGNORED_ALL_EXCEPTION);
        } else {
            IS_IGNORED_ALL_EXCEPTION = false;
        }

        String isHttpConnectionIgnored = ConfigParser.getParameterByName(KEY_IS_IGNORED_HTTPCONNECTION_EXCEPTION_CONFIG);
        if ("1".equals(isHttpConnectionIgnored)) {
            IS_IGNORED_HTTPCONNECTION_EXCEPTION = true;
        } else {
            IS_IGNORED_HTTPCONNECTION_EXCEPTION = false;
        }

        String localdomain = System.getProperty(KEY_LOCALDOMAIN_SYSTEM_PROPERTY);
        AuthLog.info(" [INFO] AuthDelegate: " + KEY_LOCALDOMAIN_SYSTEM_PROPERTY + " in system property is " + localdomain);
        // Trimming is used only for the check; the stored value keeps the original string, spaces
        // included.
        if ((localdomain != null) && (localdomain.trim().startsWith("http://") || localdomain.trim().startsWith("https://"))) {
            WSADDR_LOCALDOMAIN = localdomain;
        } else {
            WSADDR_LOCALDOMAIN = null;
        }

        String hqdomain = System.getProperty(KEY_HQDOMAIN_SYSTEM_PROPERTY);
        AuthLog.info(" [INFO] AuthDelegate: " + KEY_HQDOMAIN_SYSTEM_PROPERTY + " in system property is " + hqdomain);
        if ((hqdomain != null) && (hqdomain.trim().startsWith("http://") || hqdomain.trim().startsWith("https://"))) {
            WSADDR_HQDOMAIN = hqdomain;
        } else {
            WSADDR_HQDOMAIN = null;
        }
    }

    /*
     * 从外部传入/设置 webservice地址
     */
    public synchronized void setWsaddr(String addr) {
        // Setting null makes the next getWsaddr() resolve the address from the domain chain again.
        this.wsaddr = addr;
    }

    protected abstract String getWsAddrURI();

    protected abstract String getXmlns();

    /*
     * 如果wsaddr未设置，则由localdomain（system property）或默认域名加上服务URI生成webservice地址。
     */
    protected synchronized String getWsaddr() throws AuthException {
        if (wsaddr != null) {
            return wsaddr;
        } else {
            String domain = getLocalDomain();
            if (domain != null) {
                // Caching here means the domain chain, including the JNDI lookup, runs at most
                // once per instance until setWsaddr resets it.
                wsaddr = domain + getWsAddrURI();
                return wsaddr;
            } else {
                AuthLog.warn("  [WARNING]AuthDelegate: Failed to init webservice address.");
                throw new AuthException(
                        "SOAError 28 :soa environment is not set(管控环境变量未初始化):Failed to init webservice address in AuthDelegate.");

            }

        }

    }

    /**
     * Always overwrites the cached address with the trimmed domain plus the service path; a domain
     * without an http(s) scheme throws AuthException, and a null domain throws
     * NullPointerException at trim.
     */
    protected synchronized String getWsaddr(String wasDomain) throws AuthException {
        /*
         * 由传入的域名生成webservice地址
         */
        IS_IGNORED_HTTPCONNECTION_EXCEPTION = false;
        if (!(wasDomain.trim().startsWith("http://") || wasDomain.trim().startsWith("https://"))) {
            AuthLog.warn("  [WARNING]AuthDelegate: Invalid was auth webservice address.");
            throw new AuthException(
                    "SOAError 28 :soa environment is not set(管控环境变量未初始化): Invalid was auth webservice address.");
        } else {
            wsaddr = wasDomain.trim() + getWsAddrURI();
            return wsaddr;
        }
    }

    /*
     * 如果wsaddrperson未设置，则由hqdomain（system property）或默认域名加上服务URI生成webservice地址。
     */
    protected synchronized String getWsaddrPerson() throws AuthException {
        // Resolved lazily and cached; only getWsaddrPerson(String) replaces it once set.
        if (wsaddrperson == null) {
            String domain = getHQDomain();
            if (domain != null) {
                wsaddrperson = domain + getWsAddrURI();
            } else {
                AuthLog.warn("  [WARNING]AuthDelegate: Failed to init person auth webservice address.");
                throw new AuthException(
                        "SOAError 28 :soa environment is not set(管控环境变量未初始化):Failed to init person auth webservice address in AuthDelegate.");
            }
        }

        return wsaddrperson;
    }

    /**
     * Same as getWsaddr(String) but for the person address, including clearing the shared
     * connection flag.
     */
    protected synchronized String getWsaddrPerson(String wasDomain) throws AuthException {
        /*
         * 由传入的域名生成webservice地址
         */
        IS_IGNORED_HTTPCONNECTION_EXCEPTION = false;
        if (!(wasDomain.trim().startsWith("http://") || wasDomain.trim().startsWith("https://"))) {
            AuthLog.warn("  [WARNING]AuthDelegate: Invalid was auth webservice address.");
            throw new AuthException(
                    "SOAError 28 :soa environment is not set(管控环境变量未初始化): Invalid was auth webservice address.");
        } else {
            wsaddrperson = wasDomain.trim() + getWsAddrURI();
            return wsaddrperson;
        }
    }

    /*
     * 直接从init.properties获取 hwenvironment。
     */
    private static String getEnvironmentFromConfig() {
        String envrmt = ConfigParser.getParameterByName(KEY_HWENVIRONMENT_SYSTEM_PROPERTY);
        AuthLog.info(" [INFO] AuthDelegate: " + KEY_HWENVIRONMENT_SYSTEM_PROPERTY + " in config is " + envrmt);
        return envrmt;
    }

    /*
     * 获取环境变量
     */
    private static String getAuthEnvironment() {
        // 取web.xml中设置的环境变量。
        String envrmt = AuthUtil.getEnvironment();
        AuthLog.info(" [INFO] AuthDelegate: environment set from web.xml is " + envrmt);

        // Order is web.xml value, then system property, then config; the web.xml test does not
        // trim, so a blank but non-empty value is kept.
        if ((envrmt == null) || (envrmt.length() <= 0)) {
            // 取System properties中的 hwenvironment。
            envrmt = getEnvironmentFromSys();
            if (envrmt == null || envrmt.trim().length() == 0) {
                // 如果都未取得，则直接从init.properties获取。
                envrmt = getEnvironmentFromConfig();
            }
            AuthLog.info(" [INFO] AuthDelegate: " + KEY_HWENVIRONMENT_SYSTEM_PROPERTY + " is " + envrmt);
        }

        return envrmt;

    }

    /*
     * 获取默认域名：优先取InitialContext中的w3cloud地址，否则按环境变量选择。
     */
    private static String getDefaultDomain() {
        // A JNDI URL takes precedence over any environment name.
        String domain = getURLDomain();
        if (domain != null) {
            return domain;
        } else {
            // 根据不同的环境选择不同的认证服务地址

            String envrmt = getAuthEnvironment();

            // Names match case-insensitively, e.g. "UAT" gives the beta base; any other value is
            // returned as is, so the environment setting can carry a full base address, and null
            // when nothing is set makes the getters throw.
            if ("pro".equalsIgnoreCase(envrmt)) {
                return WSADDR_PRO;
            } else if ("uat".equalsIgnoreCase(envrmt)) {
                return WSADDR_UAT;
            } else if ("sit".equalsIgnoreCase(envrmt)) {
                return WSADDR_SIT;
            } else if ("dev".equalsIgnoreCase(envrmt)) {
                return WSADDR_DEV;
            } else if ("odr".equalsIgnoreCase(envrmt)) {
                return WSADDR_ODR;
            } else if ("prepro".equalsIgnoreCase(envrmt)) {
                return WSADDR_PRE_PRO;
            } else {
                return envrmt;
            }
        }
    }

    private static String getURLDomain() {
        /*
         * 从InitialContext.lookup("url/w3cloud")中获取w3cloud地址。
         */
        String domain = null;
        // Default scheme, replaced by the URL's own protocol when the lookup succeeds.
        String scheme = "http";
        try {
            AuthLog.info(" [INFO] AuthDelegate Initializing: To get w3cloud url from for InitialContext: ");
            InitialContext init = new InitialContext();
            URL url;
            try {
                url = (URL) init.lookup("url/w3cloud");
            } finally {
                // The context is closed in finally so it is released even if the lookup throws.
                init.close();
            }
            scheme = url.getProtocol();
            domain = url.getHost();
            if (url.getPort() > 0 && url.getPort() != 80) {
                domain = domain + ":" + url.getPort();
            }
            AuthLog.info(" [INFO] AuthDelegate w3cloud url：" + domain);
        } catch (NamingException nameEx) {
            AuthLog.warn("  [WARNING]Failed to get w3cloud from InitialContext by AuthDelegate.");
        }
        // Returns null when the lookup failed or the host is empty, letting getDefaultDomain fall
        // back to the environment name.
        if ((domain != null) && (domain.trim().length() >= 1)) {
            return scheme + "://" + domain;
        } else {
            AuthLog.warn("  [WARNING]AuthDelegate: Illegal w3cloud set in InitialContext: " + domain);
            return null;
        }
    }

    /**
     * The hqdomain system property, if valid, wins over the default domain.
     */
    private static String getHQDomain() {
        if (WSADDR_HQDOMAIN != null) {
            return WSADDR_HQDOMAIN;
        } else {
            return getDefaultDomain();
        }
    }

    /**
     * The localdomain system property, if valid, wins over the default domain.
     */
    private static String getLocalDomain() {
        if (WSADDR_LOCALDOMAIN != null) {
            return WSADDR_LOCALDOMAIN;
        } else {
            return getDefaultDomain();
        }
    }

    private static String getEnvironmentFromSys() {
        String envrmt = System.getProperty(KEY_HWENVIRONMENT_SYSTEM_PROPERTY);
        AuthLog.info(" [INFO] AuthDelegate: " + KEY_HWENVIRONMENT_SYSTEM_PROPERTY + " in system property is " + envrmt);
        return envrmt;
    }

    /**
     * True when either the all-ignore or the general ignore flag is on.
     */
    protected boolean isIgnoreException() {
        if (IS_IGNORED_ALL_EXCEPTION) {
            return true;
        }
        if (IS_IGNORED_EXCEPTION) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isIgnoreException; the exception's content plays no part in the result.
     */
    protected boolean isIgnoreRmException(RemoteException rmex) {
        if (IS_IGNORED_ALL_EXCEPTION) {
            return true;
        }
        if (IS_IGNORED_EXCEPTION) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: all-ignore; connection flag with a service-error message on a production
     * address (wsaddr, else wsaddrperson); general flag only if the message lacks "[Auth Failed]".
     * E.g. "connect timed out" with the connection flag on and a production wsaddr gives true,
     * while a "[Auth Failed]" message with only isignored set gives false.
     */
    protected boolean isIgnoreUmException(AuthException ex) {
        if (IS_IGNORED_ALL_EXCEPTION) {
            return true;
        }
        if (IS_IGNORED_HTTPCONNECTION_EXCEPTION && ex != null && ex.getMessage() != null &&
                isAuthServiceError(ex) && isProEnv(wsaddr != null ? wsaddr : wsaddrperson)) {
            AuthLog.warn(" [WARNING] AuthDelegate " + KEY_IS_IGNORED_HTTPCONNECTION_EXCEPTION_CONFIG
                    + "：" + IS_IGNORED_HTTPCONNECTION_EXCEPTION);
            return true;
        }
        if (IS_IGNORED_EXCEPTION && ex != null && ex.getMessage() != null &&
                ex.getMessage().indexOf(ERROR_FAILED_PRE) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Substring match on the message, which must be non-null; isIgnoreUmException checks that
     * first.
     */
    protected boolean isAuthServiceError(AuthException ex) {
        String inputmsg = ex.getMessage();
        if (inputmsg.indexOf(HTTP_CONNECTION_ERROR_FAILED_PRE) >= 0
                || inputmsg.indexOf(AUTH_SERVICE_UNAVIABLE_FAILED_PRE) >= 0
                || inputmsg.indexOf(AUTH_SERVICE_TIMEOUT_FAILED_PRE) >= 0
                || inputmsg.indexOf(HTTP_CONNECTION_TIMEOUT_ERROR_FAILED_PRE) >= 0
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detects a missing environment setting only by the "no protocol" text in the message.
     */
    protected boolean isEnvConfigError(AuthException ex) {
        String inputmsg = ex.getMessage();
        if (inputmsg.indexOf(HWENVIRONMENT_IS_NOT_SET) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefix comparison against every production base listed above.
     */
    protected boolean isProEnv(String wsaddr) {
        if (wsaddr.startsWith(WSADDR_PRO) || wsaddr.startsWith(WSADDR_PRO_OLD) || wsaddr.startsWith(WSADDR_PRO_UK) || wsaddr.startsWith(WSADDR_PRO_BRA) || wsaddr.startsWith(WSADDR_PRO_BAH)
                ||wsaddr.startsWith(WSADDR_PRO_MEX) || wsaddr.startsWith(WSADDR_PRO_JNB) || wsaddr.startsWith(WSADDR_PRO_RU))  {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Markers searched for in exception messages by the isIgnore and is*Error methods.
     */
    protected static final String ERROR_FAILED_PRE = "[Auth Failed]";
    protected static final String HTTP_CONNECTION_ERROR_FAILED_PRE = "http connection error";
    protected static final String AUTH_SERVICE_UNAVIABLE_FAILED_PRE = "[Auth Service Fault]";
    protected static final String AUTH_SERVICE_TIMEOUT_FAILED_PRE = "Read timed out";

    protected static final String HWENVIRONMENT_IS_NOT_SET = "no protocol";

    protected static final String HTTP_CONNECTION_TIMEOUT_ERROR_FAILED_PRE = "connect timed out";
}

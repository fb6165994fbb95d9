package com.huawei.it.authentication.helper;

import com.huawei.it.auth.delegate.AuthDelegate;
import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.exception.AuthLog;
import com.huawei.it.authentication.service.Authentication;
import com.huawei.it.authentication.service.AuthenticationImpl;
import com.huawei.it.authentication.util.AuthenticationConstants;
import com.huawei.it.authentication.util.AuthenticationUtil;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Map;

/**
 * Authentication dispatcher.
 */
public final class AuthenticationDelegate extends AuthDelegate {

    /**
     * Authentication web service path.
     */
    private static final String WSADDR_URI = "/umws4login/services/Authentication";

    /**
     * Authentication web service namespace.
     */
    private static final String WS_XMLNS = "http://service.um.soa.it.corp.example";

    /**
     * Default construction.
     */
    private AuthenticationDelegate() {
    }

    /**
     * application account authentication service.
     */
    private Authentication service = null;

    /**
     * person account authentication service.
     */
    private Authentication personservice = null;

    /**
     * Validate token result with special token:ignore.
     */
    private final static String IGNORED_TOKEN = "tokenignored";

    /**
     * DOMAIN OF WAS.
     */
    private static volatile String WAS_DOMAIN = "";

    /**
     * Authentication client instance.
     */
    private static final AuthenticationDelegate INSTANCE = new AuthenticationDelegate();

    /**
     * Get authentication client instance.
     * 
     * @return AuthenticationDelegate client instance.
     */
    public static AuthenticationDelegate getInstance() {
        // This leaves any domain set earlier through getInstance(String) in place. Calling it does
        // not reset to the default address.
        return INSTANCE;
    }

    /**
     * Get authentication client instance.
     * 
     * @param WAS_DOMAIN
     *            WAS Domain.
     * @return AuthenticationDelegate client instance.
     */
    public static AuthenticationDelegate getInstance(String WAS_DOMAIN) {
        // This sets a static field, so it changes the domain for every holder of INSTANCE, not
        // just this caller. The field is volatile, so the next getService or getPersonService call
        // on any thread sees the new value.
        AuthenticationDelegate.WAS_DOMAIN = WAS_DOMAIN;
        return INSTANCE;
    }

    /**
     * Get application account authentication service.
     * 
     * @return Authentication authentication service of application.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    private synchronized Authentication getService() throws AuthException {
        // The volatile domain is read once into a local, so the address lookup and the log line
        // below use the same value even if another thread changes it during the call.
        String domain = AuthenticationDelegate.WAS_DOMAIN;
        // With an empty domain the service is built once and cached. With any other domain a new
        // service is built on every call and overwrites the field.
        if ("".equals(domain)) {
            if (service == null) {
                service = AuthenticationImpl.getInstance(getWsaddr(), getXmlns());
            }
            // The address is logged on every call, even when the cached instance is reused.
            AuthLog.info("Now is use:" + getWsaddr());
        } else {
            service = AuthenticationImpl.getInstance(getWsaddr(domain), getXmlns());
            AuthLog.info("Now is use:" + getWsaddr(domain));
        }
        return service;

    }

    /**
     * Get person account authentication service.
     * 
     * @return Authentication service.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    private synchronized Authentication getPersonService() throws AuthException {
        // This follows the same rule as getService: the instance is cached only while the domain
        // is empty, and rebuilt on every call otherwise.
        String domain = AuthenticationDelegate.WAS_DOMAIN;
        if ("".equals(domain)) {
            if (personservice == null) {
                personservice = AuthenticationImpl.getInstance(getWsaddrPerson(), getXmlns());
            }
        } else {
            personservice = AuthenticationImpl.getInstance(getWsaddrPerson(domain),
                    getXmlns());
            AuthLog.info("Now is use:" + getWsaddrPerson(domain));
        }
        return personservice;
    }

    /**
     * Validate token by user info service.
     * 
     * @param token
     *            user token.
     * @param userId
     *            user account.
     * @return true if token is valid, false if token is invalid.
     */
    public boolean validateToken(String userId, byte[] token) throws AuthException {
        // A null or zero-length token is rejected here without any remote call or type lookup.
        if ((null == token) || (0 >= token.length)) {
            return false;
        }
        // getService and getPersonService are inside the try, so a failure to build the service
        // goes through the same ignore and mapping logic as a failed remote call.
        try {
            String tokentype = AuthenticationUtil.getTokenType(userId, token);
            // Only the two application token types go to the application service. Every other
            // type, including unrecognised ones, goes to the person service.
            if (tokentype.equals(AuthenticationConstants.TOKEN_TYPE_APP_CREDENTIAL)
                    || tokentype.equals(AuthenticationConstants.TOKEN_TYPE_APP_PWD)) {
                return this.getService().validateToken(userId, token);
            } else {
                // The token type is logged for every call that is routed to the person service.
                AuthLog.info("tokentype " + tokentype + " use hqdomain");
                return this.getPersonService().validateToken(userId, token);
            }

        } catch (RemoteException e) {
            // When the inherited check treats the remote failure as ignorable, the stack trace is
            // logged and the call reports success.
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            // A remote failure that is not ignorable becomes an AuthException, with the cause kept
            // and the message prefixed by the operation name.
            throw new AuthException("[Auth Service]Token validate :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            // Unlike the token and check methods, this does not always rethrow. Service and
            // environment-config errors are rethrown with a mapped message, and any other
            // AuthException is reported as an invalid token.
            if (isAuthServiceError(e) || isEnvConfigError(e))
				throw new AuthException(returnAuthenticationMessage(e), e);
            return false;
        }
    }

    /**
     * generate token by application account information by call authentication service password
     * and check.
     * 
     * @param applicationId
     *            application identify.
     * @param credential
     *            credential of application.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrsMap2Str
     *            other input parameter.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppCredential(String applicationId, byte[] credential, String userId, String sourceIP,
            String attrsMap2Str) throws AuthException {
        try {
            return this.getService().getTokenByAppCredential(applicationId, credential, userId, sourceIP, attrsMap2Str);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                // An ignorable failure returns the special token instead of a service-issued one,
                // so the caller still receives a non-null string.
                return getSpecialToken();
            }
            throw new AuthException("[Auth Service] get apptoken :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            // Outside the ignorable case, every AuthException is rethrown with its message mapped
            // through returnAuthenticationMessage.
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * generate token by application account information by call authentication service password
     * and check.
     * 
     * @param applicationId
     *            application identify.
     * @param credential
     *            credential of application.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrsMap2Str
     *            other input parameter.
     * @param timeout
     *            token timeout.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppCredential(String applicationId, byte[] credential, String userId, String sourceIP,
            String attrsMap2Str, int timeout) throws AuthException {
        // Zero is rejected as well as negative values, so the timeout must be at least 1. The
        // check runs before the attribute string is touched or any service call is made.
        if (0 >= timeout) {
            throw new AuthException("[Auth Service]Invalid token timeout, timeout less than zero");
        }
        // The timeout travels as one more entry in the attribute string, not as a separate service
        // argument.
        String newattrsMap2Str = attrsMapaddtimeout(attrsMap2Str, timeout);
        return getTokenByAppCredential(applicationId, credential, userId, sourceIP, newattrsMap2Str);

    }

    /**
     * generate token by application account information by call authentication service password
     * and check.
     * 
     * @param applicationId
     *            application identify.
     * @param password
     *            application password.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrsMap2Str
     *            other input parameter.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppPwd(String applicationId, byte[] password, String userId, String sourceIP,
            String attrsMap2Str) throws AuthException {
        try {
            // The password is encrypted on the client before the call. An AuthException from that
            // encryption is caught below like a service error.
            return this.getService().getTokenByAppPwdEncrypted(applicationId,
                    AuthenticationUtil.getPwdEncryted(password), userId, sourceIP, attrsMap2Str);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException("[Auth Service] get apptoken by app pwd :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * generate token by application account information with timeout by call authentication
     * service password and check.
     * 
     * @param applicationId
     *            application identify.
     * @param password
     *            password of application.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrsMap2Str
     *            other input parameter.
     * @param timeout
     *            token timeout.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppPwd(String applicationId, byte[] password, String userId, String sourceIP,
            String attrsMap2Str, int timeout) throws AuthException {
        if (0 >= timeout) {
            throw new AuthException("[Auth Service]Invalid token timeout, timeout less than zero");
        }
        String newattrsMap2Str = attrsMapaddtimeout(attrsMap2Str, timeout);
        return getTokenByAppPwd(applicationId, password, userId, sourceIP, newattrsMap2Str);
    }

    /**
     * generate token by person account information by call authentication service password and
     * check.
     * 
     * @param personId
     *            user account.
     * @param password
     *            user password.
     * @param sourceIP
     *            user source ip.
     * @param applicationId
     *            to application identify.
     * @param attrsMap2Str
     *            other input parameter.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserPwd(String personId, byte[] password, String applicationId, String sourceIP,
            String attrsMap2Str) throws AuthException {
        try {
            // Person password tokens go to the person service, while application password tokens
            // go to the application service.
            return this.getPersonService().getTokenByUserPwdEncrypted(personId,
                    AuthenticationUtil.getPwdEncryted(password), applicationId, sourceIP, attrsMap2Str);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException("[Auth Service] get peson token by user pwd :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * generate token by person account information with timeout by call authentication service
     * password and check.
     * 
     * @param personId
     *            user account.
     * @param password
     *            user password.
     * @param sourceIP
     *            user source ip.
     * @param applicationId
     *            to application identify.
     * @param attrsMap2Str
     *            other input parameter.
     * @param timeout
     *            token timeout.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserPwd(String personId, byte[] password, String applicationId, String sourceIP,
            String attrsMap2Str, int timeout) throws AuthException {
        if (0 >= timeout) {
            throw new AuthException("[Auth Service]Invalid token timeout, timeout less than zero");
        }
        String newattrsMap2Str = attrsMapaddtimeout(attrsMap2Str, timeout);
        return getTokenByUserPwd(personId, password, applicationId, sourceIP, newattrsMap2Str);
    }

    /**
     * generate token by person account information by call authentication service sso check.
     * 
     * @param userId
     *            user account.
     * @param credential
     *            credential of single sign on.
     * @param applicationId
     *            to application identify.
     * @param sourceIP
     *            user source ip.
     * @param attrsMap2Str
     *            other input parameter.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserSso(String userId, byte[] credential, String applicationId, String sourceIP,
            String attrsMap2Str) throws AuthException {
        try {
            // The SSO credential is passed to the person service as given, without the encryption
            // applied to passwords.
            return this.getPersonService().getTokenByUserSso(userId, credential, applicationId, sourceIP, attrsMap2Str);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException("[Auth Service] get peson token by user sso :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return getSpecialToken();
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * generate token by person account information with timeout by call authentication service sso
     * check.
     * 
     * @param userId
     *            user account.
     * @param credential
     *            credential of single sign on.
     * @param sourceIP
     *            user source ip.
     * @param applicationId
     *            to application identify.
     * @param attrsMap2Str
     *            other input parameter.
     * @param timeout
     *            token timeout.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserSso(String userId, byte[] credential, String applicationId, String sourceIP,
            String attrsMap2Str, int timeout) throws AuthException {
        if (0 >= timeout) {
            throw new AuthException("[Auth Service]Invalid token timeout, timeout less than zero");
        }
        String newattrsMap2Str = attrsMapaddtimeout(attrsMap2Str, timeout);
        return getTokenByUserSso(userId, credential, applicationId, sourceIP, newattrsMap2Str);
    }

    /**
     * generate token by application account information by call authentication service password
     * and check.
     * 
     * @param applicationId
     *            application identify.
     * @param credential
     *            credential of application.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrs
     *            other input parameter.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppCredential(String applicationId, byte[] credential, String userId, String sourceIP,
            Map<String, String> attrs) throws AuthException {
        // The other Map overloads follow the same rule: a null or empty map becomes "" before the
        // string overload is called.
        String attrsStr = null;
        // A null map and an empty map both become "". This overload adds no timeout entry.
        if (null == attrs || attrs.isEmpty()) {
            attrsStr = "";
        } else {
            // For the standard java.util maps this gives "{k1=v1, k2=v2}", with a space after each
            // comma. Keys and values are not escaped, so '=' or ',' inside them reach the service
            // as written.
            attrsStr = attrs.toString();
        }
        return getTokenByAppCredential(applicationId, credential, userId, sourceIP, attrsStr);
    }

    /**
     * generate token by application account information by call authentication service password
     * and check.
     * 
     * @param applicationId
     *            application identify.
     * @param password
     *            password of application.
     * @param userId
     *            user account.
     * @param sourceIP
     *            user source IP.
     * @param attrs
     *            other input parameter.
     * @return token by application account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByAppPwd(String applicationId, byte[] password, String userId, String sourceIP,
            Map<String, String> attrs) throws AuthException {
        String attrsStr = null;
        if (null == attrs || attrs.isEmpty()) {
            attrsStr = "";
        } else {
            attrsStr = attrs.toString();
        }
        return getTokenByAppPwd(applicationId, password, userId, sourceIP, attrsStr);
    }

    /**
     * generate token by person account information by call authentication service password and
     * check.
     * 
     * @param userId
     *            user account.
     * @param password
     *            user password.
     * @param sourceIP
     *            user source ip.
     * @param applicationId
     *            to application identify.
     * @param attrs
     *            other input parameter.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserPwd(String userId, byte[] password, String applicationId, String sourceIP,
            Map<String, String> attrs) throws AuthException {
        String attrsStr = null;
        if (null == attrs || attrs.isEmpty()) {
            attrsStr = "";
        } else {
            attrsStr = attrs.toString();
        }
        return getTokenByUserPwd(userId, password, applicationId, sourceIP, attrsStr);
    }

    /**
     * generate token by person account information by call authentication service sso check.
     * 
     * @param userId
     *            user account.
     * @param credential
     *            credential of single sign on.
     * @param sourceIP
     *            user source ip.
     * @param applicationId
     *            to application identify.
     * @param attrs
     *            other input parameter.
     * @return token by person account.
     * @throws AuthException
     *             authentication service throw authentication exception.
     */
    public String getTokenByUserSso(String userId, byte[] credential, String applicationId, String sourceIP,
            Map<String, String> attrs) throws AuthException {
        String attrsStr = null;
        if (null == attrs || attrs.isEmpty()) {
            attrsStr = "";
        } else {
            attrsStr = attrs.toString();
        }
        return getTokenByUserSso(userId, credential, applicationId, sourceIP, attrsStr);
    }

    /**
     * check user password.
     * 
     * @param userId
     *            user account.
     * @param password
     *            user password.
     * @param usrType
     *            user type.
     * @return true if password is valid, false if password is invalid.
     */
    public boolean checkPassword(String userId, byte[] password, String usrType) throws AuthException {
        try {
            // User passwords are checked against the person service and encrypted first.
            return this.getPersonService().checkPassword(userId, AuthenticationUtil.getPwdEncryted(password), usrType);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException("[Auth Service] check password :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * check application credential.
     * 
     * @param applicationId
     *            application account.
     * @param credential
     *            credential of application.
     * @return true if credential is valid, false if credential is invalid.
     */
    public boolean checkAppCredential(String applicationId, byte[] credential) throws AuthException {
        try {
            // The application credential is sent as given, unlike the password-based checks, which
            // encrypt first.
            return this.getService().checkAppCredential(applicationId, credential);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException("[Auth Service] check app credential :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * check application exist.
     * 
     * @param applicationId
     *            application account.
     * @param localId
     *            user account.
     * @return true if application is exist, false if application is not exist.
     */
    public boolean isApplicationIdExist(String applicationId, String localId) throws AuthException {
        try {
            return this.getService().isApplicationIdExist(applicationId, localId);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException("[Auth Service] check application exists :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }
    }

    /**
     * checkAppPwd(application password authentication).
     * 
     * @param applicationId
     *            application account.
     * @param pwd
     *            application password.
     * @param localId
     *            user account.
     * @return true if application password is valid, false if application password is invalid.
     */
    public boolean checkAppPwd(String applicationId, byte[] pwd, String localId) throws AuthException {

        try {
            // Application passwords go to the application service in encrypted form.
            return this.getService().checkAppPwdEncryted(applicationId, AuthenticationUtil.getPwdEncryted(pwd),
                    localId);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException("[Auth Service] check app pwd :" + e.getMessage(), e);
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            throw new AuthException(returnAuthenticationMessage(e), e);
        }

    }

    /**
     * get special token: encrypted "tokenignored" followed by the current time in milliseconds.
     * 
     * @return special token.
     * @throws AuthException
     *             authentication exception
     */
    public static String getSpecialToken() throws AuthException {
        // The plain text is "tokenignored" followed by the current epoch milliseconds, so each
        // call yields a different value before encryption. Bytes are taken with the platform
        // default charset.
        return new String(AuthenticationUtil.getPwdEncryted((AuthenticationDelegate.IGNORED_TOKEN + Calendar
                .getInstance().getTimeInMillis()).getBytes()));
    }

    /**
     * get authentication service URI.
     */
    @Override
    protected String getWsAddrURI() {
        return WSADDR_URI;
    }

    /**
     * get authentication service namespace.
     */
    @Override
    protected String getXmlns() {
        return WS_XMLNS;
    }

    /**
     * use to return authentication exception to user information.
     * 
     * @param authenticationException
     *            server exception.
     * @return client exception.
     */
    private static String returnAuthenticationMessage(Exception authenticationException) {
        String errorMessage = authenticationException.getMessage();
        // The exception must carry a message, because indexOf is called on it directly. The checks
        // run in this order and the first match wins, so a message holding two markers gets the
        // earlier code. A message matching none is returned unchanged.
        if (errorMessage.indexOf("http connection error") >= 0) {
            errorMessage = "SOAError 22 :Authentication service http connection exception(认证服务连接异常):"
                    + authenticationException.getMessage();
        } else if (errorMessage.indexOf("[Auth Service Fault]") >= 0) {
            errorMessage = "SOAError 23 :Authentication service is unavliable(认证服务访问异常):"
                    + authenticationException.getMessage();
        } else if (errorMessage.indexOf("Read timed out") >= 0) {
            errorMessage = "SOAError 24 :Authentication service is timeout(认证服务调用超时):"
                    + authenticationException.getMessage();
        } else if (errorMessage.indexOf("no protocol") >= 0) {
            errorMessage = "SOAError 28 :soa environment is not set(管控环境变量未初始化):"
                    + authenticationException.getMessage();
        } else if (errorMessage.indexOf("connect timed out") >= 0) {
            errorMessage = "SOAError 29 :Authentication service connect timed out:"
                    + authenticationException.getMessage();
        }
        return errorMessage;
    }

    /**
     * Appends a timeout entry to the attribute map string, e.g. {a=b} becomes {a=b,timeout=n}.
     * 
     * @param paras
     *            attribute map string such as {key1=value1,key2=value2}.
     * @param timeout
     *            token timeout.
     * @return attribute map string with the timeout entry.
     */
    private static String attrsMapaddtimeout(String paras, int timeout) {

        // Null, blank, or anything of two characters or fewer after trimming, such as "" or "{}",
        // yields only the timeout entry. For example, a null input with timeout 30 gives
        // "{timeout=30}".
        if (paras == null || paras.trim().length() <= 2) {
            return "{timeout=" + timeout + "}";
        }

        // This assumes the first and last characters are the braces and keeps what lies between
        // them. For example, "{a=b}" with timeout 30 gives "{a=b,timeout=30}". An existing timeout
        // entry is not removed, so the result then holds two.
        return "{" + paras.substring(1, (paras.length() - 1)) + ",timeout=" + timeout + "}";
    }
}

package com.huawei.it.authorization.helper;

import com.huawei.it.auth.delegate.AuthDelegate;
import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.exception.AuthLog;
import com.huawei.it.authorization.service.Authorization;
import com.huawei.it.authorization.service.AuthorizationImpl;

import java.rmi.RemoteException;

/**
 * 
 * This is an proxy delegation of Authorization Service.
 * 
 */
public final class AuthorizationDelegate extends AuthDelegate {

    /** The ws addr URI. */
    private static final String WSADDR_URI = "/icca/authorization/services/AuthorizationService";

    /** The ws xmlns. */
    private static final String WS_XMLNS = "http://service.authorization.icca.it.huawei.com";
    /**
     * Cached only while no domain is set; while a domain is set it is replaced on every getService
     * call.
     */
    private Authorization service = null;

    /**
     * Static and volatile, so a domain set by one caller applies to every thread using the shared
     * instance.
     */
    private static volatile String WAS_DOMAIN = "";
    protected String userType;
    protected String scopeType = "";
    /**
     * Created eagerly when the class loads, so getInstance never builds or locks anything.
     */
    private static final AuthorizationDelegate INSTANCE = new AuthorizationDelegate();

    /**
     * Gets the single instance of AuthorizationDelegate.
     * @参数 @return authorizationDelegate
     * @return 返回值 authorizationDelegate
     */
    public static AuthorizationDelegate getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the single instance of AuthorizationDelegate and sets the domain used to build the WS address.
     * @参数 @param domain the domain
     * @参数 @return authorizationDelegate
     * @return 返回值 authorizationDelegate
     */
    public static AuthorizationDelegate getInstance(String domain) {
        // Changes the domain for all later calls, including those made through getInstance()
        // without argument, because the field is static and the instance is shared.
        WAS_DOMAIN = domain;
        return INSTANCE;
    }

    /**
     * Instantiates a new authorization delegate.
     */
    private AuthorizationDelegate() {
    }

    /**
     * Gets the service. Without a domain the service is created once; with a domain it is rebuilt on every call.
     * @参数 @return 参数
     * @return 返回值 返回参数
     * @exception AuthException 异常参数
     */
    private synchronized Authorization getService() throws AuthException {
        // Read the volatile field once so the branch test and the address built below agree even
        // if another thread changes the domain meanwhile. Only "" selects the cached mode; null is
        // not equal to "" and takes the rebuild branch.
        String domain = WAS_DOMAIN;
        if ("".equals(domain)) {
            if (service == null) {
                // Built lazily on first use; the method is synchronized, so concurrent first calls
                // create only one instance.
                service = AuthorizationImpl.getInstance(getWsaddr(), getXmlns());
            }
        }
        else {
            // A new instance on each call, so a domain change takes effect on the very next check.
            service = AuthorizationImpl.getInstance(getWsaddr(domain), getXmlns());
            AuthLog.info("Now is use:" + getWsaddr(domain));
        }
        return service;
    }

    /**
     * This method is used to authorize a uid and relevant parameters by service id.
     * @参数 @param serviceId The id of service
     * @参数 @param uid Uid
     * @参数 @param ip Ip address
     * @参数 @param currentTime Current time
     * @参数 @return True if authorize or false if not
     * @return 返回值 True if authorize or false if not
     * @exception AuthException If a AuthException exception occured
     */
    public boolean authorize(String serviceId, String uid, String ip, long currentTime) throws AuthException {
        try {
            // Every public check below follows the same pattern, so changes to the exception
            // handling here should be repeated in each.
            return getService().authorize(serviceId, uid, ip, currentTime);
        } catch (RemoteException e) {
            // When the inherited test accepts the remote failure, it is logged and the check
            // counts as passed.
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                // Any other remote failure is wrapped with the operation name, so callers see only
                // AuthException.
                throw new AuthException("[Authorization Service] authorize check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            // An AuthException the inherited test accepts is logged and also counts as a pass.
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                // Service and environment errors are rethrown with a message from
                // returnAuthorizationMessage.
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        // Reached only for an AuthException that is neither ignored nor classified above: it is
        // dropped without a log and the check fails.
        return false;
    }

    /**
     * This method is used to authorize a uid, a uri or other relevant parameters.
     * @参数 @param uri The uri of the resource
     * @参数 @param ip Ip address of the client
     * @参数 @param uid Uid
     * @参数 @param currentTime Current time when called
     * @参数 @return True if authorize or false if not
     * @return 返回值 True if authorize or false if not
     * @exception AuthException If a AuthException exception occured
     */
    public boolean authorizeByURI(String uri, String uid, String ip, long currentTime) throws AuthException {
        try {
            // Same handling as authorize: ignored failures return true, other remote failures are
            // wrapped, unclassified AuthExceptions return false.
            return getService().authorizeByURI(uri, uid, ip, currentTime);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] authorizeByURI check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether an IP Address is valid or not by checking the service id.
     * @参数 @param serviceId The id of service.
     * @参数 @param ip Ip address
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isIpValidByServiceId(String serviceId, String ip) throws AuthException {
        try {
            // Same handling as authorize, with this operation's name in the wrapped message.
            return getService().isIpValidByServiceId(serviceId, ip);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isIpValidByServiceId check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether an IP Address is valid or not by checking uri parameters.
     * @参数 @param uri URI of the resource.
     * @参数 @param ip Ip address
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isIpValidByURI(String uri, String ip) throws AuthException {
        try {
            return getService().isIpValidByURI(uri, ip);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isIpValidByURI check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether the current time is valid or not by checking uri parameters.
     * @参数 @param uri URI of the resource.
     * @参数 @param currentTime The current time when called
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isTimeValidByURI(String uri, long currentTime) throws AuthException {
        try {
            return getService().isTimeValidByURI(uri, currentTime);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isTimeValidByURI check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether the current time is valid or not by checking serviceId parameters.
     * @参数 @param serviceId The id of service
     * @参数 @param currentTime Current time
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isTimeValidByServiceId(String serviceId, long currentTime) throws AuthException {
        try {
            return getService().isTimeValidByServiceId(serviceId, currentTime);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isTimeValidByServiceId check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether a uid belongs to a service group or not by checking uri parameters.
     * @参数 @param uri URI of the resource
     * @参数 @param uid Uid
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isServiceGroupMemberByURI(String uri, String uid) throws AuthException {
        try {
            return getService().isServiceGroupMemberByURI(uri, uid);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isServiceGroupMemberByURI check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * This method is used to judge whether a uid belongs to a service group or not by checking serviceId parameters.
     * @参数 @param serviceId The id of service
     * @参数 @param uid Uid
     * @参数 @return True or false
     * @return 返回值 True or false
     * @exception AuthException If a AuthException exception occured
     */
    public boolean isServiceGroupMemberById(String serviceId, String uid) throws AuthException {
        try {
            return getService().isServiceGroupMemberById(serviceId, uid);
        } catch (RemoteException e) {
            if (isIgnoreRmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else {
                throw new AuthException("[Authorization Service] isServiceGroupMemberById check:" + e.getMessage(), e);
            }
        } catch (AuthException e) {
            if (isIgnoreUmException(e)) {
                AuthLog.StackTrace(e);
                return true;
            }
            else if (isAuthServiceError(e) || isEnvConfigError(e)) {
                throw new AuthException(returnAuthorizationMessage(e), e);
            }
        }
        return false;
    }

    /**
     * Gets the ws addr uri.
     * @参数 @return wsAddrUri
     * @return 返回值 wsAddrUri
     */
    @Override
    protected String getWsAddrURI() {
        return WSADDR_URI;
    }

    /**
     * Gets the xmlns.
     * @参数 @return xmlns
     * @return 返回值 xmlns
     */
    @Override
    protected String getXmlns() {
        return WS_XMLNS;
    }

    /**
     * Return authorization message.
     * @参数 @param e the e
     * @参数 @return string
     * @return 返回值 string
     */
    private static String returnAuthorizationMessage(Exception e) {
        // Adds an error code and text in front of the original message; the original text is
        // always kept at the end.
        String eMessage = e.getMessage();
        // The tests run in order and the first match wins, so a message holding both "http
        // connection error" and "Read timed out" gets code 25, not 27.
        if (eMessage.indexOf("http connection error") >= 0) {
            eMessage = "SOAError 25 :Authorization service http connection exception(鉴权服务连接异常):" + e.getMessage();
        }
        else if (eMessage.indexOf("[Auth Service Fault]") >= 0) {
            eMessage = "SOAError 26 :Authorization service is unavliable(鉴权服务访问异常):" + e.getMessage();
        }
        else if (eMessage.indexOf("Read timed out") >= 0) {
            eMessage = "SOAError 27 :Authorization service is timeout(鉴权服务调用超时):" + e.getMessage();
        }
        else if (eMessage.indexOf("no protocol") >= 0) {
            eMessage = "SOAError 28 :soa environment is not set(管控环境变量未初始化):" + e.getMessage();
        }
        else if (eMessage.indexOf("connect timed out") >= 0) {
            eMessage = "SOAError 30 :Authorization service connect timed out:" + e.getMessage();
        }
        // A message matching none of the substrings is returned unchanged.
        return eMessage;
    }
}

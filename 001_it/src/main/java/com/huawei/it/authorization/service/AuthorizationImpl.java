/*
 * AuthorizationImpl turns each Authorization check into one remote boolean call. Every method
 * builds a new map of its arguments, keyed by parameter name, and passes it to callBoolean on the
 * ServiceCaller for the stored address, along with the operation name and the stored namespace.
 * The only state is those two strings, set by getInstance and read on every call. None of the
 * methods catch anything, so any RemoteException or AuthException from the call reaches the caller
 * unchanged.
 */
package com.huawei.it.authorization.service;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.service.helper.ServiceCaller;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This is an implementation of Authoriztaion Service.
 * 
 * @see Authorization
 */
public class AuthorizationImpl implements Authorization {
    /**
     * Endpoint address given to ServiceCaller.getInstance at the start of every call. It is set
     * only in getInstance.
     */
    private String wsaddress;
    /**
     * Namespace passed as the third argument of every callBoolean call.
     */
    private String xmlns;

    /**
     * Creates a new instance bound to the given address and namespace.
     * @param wsaddr the wsaddr
     * @param xmlns the xmlns
     * @return the authorization impl
     */
    public static AuthorizationImpl getInstance(String wsaddr, String xmlns) {
        // A new object is made on each call rather than a shared one, so AuthorizationDelegate's
        // rebuild per call with a domain always gets an instance bound to the latest address.
        AuthorizationImpl impl = new AuthorizationImpl();
        impl.wsaddress = wsaddr;
        impl.xmlns = xmlns;
        return impl;
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#authorize(java.lang.String, java.lang.String,
     * java.lang.String, long)
     */
    public boolean authorize(String serviceId, String uid, String ip, long currentTime) throws RemoteException,
            AuthException {
        // The map keys are the parameter names the remote operation receives, so renaming a key
        // changes the request. currentTime is autoboxed to a Long when it is put in the map.
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("serviceId", serviceId);
        paras.put("uid", uid);
        paras.put("ip", ip);
        paras.put("currentTime", currentTime);
        // The first argument names the remote operation and must match it exactly. The boolean
        // comes back without any further checking.
        return ServiceCaller.getInstance(wsaddress).callBoolean("authorize", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#authorizeByURI(java.lang.String, java.lang.String,
     * java.lang.String, long)
     */
    public boolean authorizeByURI(String uri, String uid, String ip, long currentTime) throws RemoteException,
            AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("uri", uri);
        paras.put("uid", uid);
        paras.put("ip", ip);
        paras.put("currentTime", currentTime);
        // Same shape as authorize, but the resource is identified by uri instead of serviceId.
        return ServiceCaller.getInstance(wsaddress).callBoolean("authorizeByURI", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isIpValidByServiceId(java.lang.String, java.lang.String)
     */
    public boolean isIpValidByServiceId(String serviceId, String ip) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("serviceId", serviceId);
        paras.put("ip", ip);
        // Sends only serviceId and ip, so no time or user check is asked for.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isIpValidByServiceId", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isIpValidByURI(java.lang.String, java.lang.String)
     */
    public boolean isIpValidByURI(String uri, String ip) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("uri", uri);
        paras.put("ip", ip);
        // Same as isIpValidByServiceId, with the resource given by uri.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isIpValidByURI", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isServiceGroupMemberById(java.lang.String, java.lang.String)
     */
    public boolean isServiceGroupMemberById(String serviceId, String uid) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("serviceId", serviceId);
        paras.put("uid", uid);
        // Sends serviceId and uid and asks only about group membership.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isServiceGroupMemberById", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isServiceGroupMemberByURI(java.lang.String,
     * java.lang.String)
     */
    public boolean isServiceGroupMemberByURI(String uri, String uid) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("uri", uri);
        paras.put("uid", uid);
        // Same membership check as isServiceGroupMemberById, with the resource named by uri.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isServiceGroupMemberByURI", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isTimeValidByServiceId(java.lang.String, long)
     */
    public boolean isTimeValidByServiceId(String serviceId, long currentTime) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("serviceId", serviceId);
        paras.put("currentTime", currentTime);
        // Sends only serviceId and currentTime.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isTimeValidByServiceId", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isTimeValidByURI(java.lang.String, long)
     */
    public boolean isTimeValidByURI(String uri, long currentTime) throws RemoteException, AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("uri", uri);
        paras.put("currentTime", currentTime);
        // Same time check as isTimeValidByServiceId, with the resource given by uri.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isTimeValidByURI", paras, xmlns);
    }

    /*
     * (非 Javadoc)
     * @see com.huawei.it.authorization.service.Authorization#isValidByServiceId(java.lang.String, long,
     * java.lang.String)
     */
    public boolean isValidByServiceId(String serviceId, long currentTime, String ip) throws RemoteException,
            AuthException {
        Map<String, Object> paras = new HashMap<String, Object>();
        paras.put("serviceId", serviceId);
        paras.put("currentTime", currentTime);
        paras.put("ip", ip);
        // The only method that sends serviceId, currentTime and ip together, under the operation
        // name isValidByServiceId.
        return ServiceCaller.getInstance(wsaddress).callBoolean("isValidByServiceId", paras, xmlns);
    }
}

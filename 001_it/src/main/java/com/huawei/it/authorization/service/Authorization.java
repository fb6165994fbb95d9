package com.huawei.it.authorization.service;

import com.huawei.it.auth.exception.AuthException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The Interface Authorization.
 */
public interface Authorization extends Remote {
    /**
     * Authorize by uri.
     * @参数 @param uri the uri
     * @参数 @param uid the uid
     * @参数 @param ip the ip
     * @参数 @param currentTime the current time
     * @参数 @return true, if successful
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean authorizeByURI(String uri, String uid, String ip, long currentTime) throws RemoteException, AuthException;

    /**
     * Checks if is service group member by service id.
     * @参数 @param serviceId the service id
     * @参数 @param uid the uid
     * @参数 @return true, if is service group member by service id
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isServiceGroupMemberById(String serviceId, String uid) throws RemoteException, AuthException;

    /**
     * Authorize.
     * @参数 @param serviceId the service id
     * @参数 @param uid the uid
     * @参数 @param ip the ip
     * @参数 @param currentTime the current time
     * @参数 @return true, if successful
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean authorize(String serviceId, String uid, String ip, long currentTime) throws RemoteException, AuthException;

    /**
     * Checks if is ip valid by service id.
     * @参数 @param serviceId the service id
     * @参数 @param ip the ip
     * @参数 @return true, if is ip valid by service id
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isIpValidByServiceId(String serviceId, String ip) throws RemoteException, AuthException;

    /**
     * Checks if is valid by service id.
     * @参数 @param serviceId the service id
     * @参数 @param currentTime the current time
     * @参数 @param ip the ip
     * @参数 @return true, if is valid by service id
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isValidByServiceId(String serviceId, long currentTime, String ip) throws RemoteException, AuthException;

    /**
     * Checks if is time valid by service id.
     * @参数 @param serviceId the service id
     * @参数 @param currentTime the current time
     * @参数 @return true, if is time valid by service id
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isTimeValidByServiceId(String serviceId, long currentTime) throws RemoteException, AuthException;

    /**
     * Checks if is ip valid by uri.
     * @参数 @param uri the uri
     * @参数 @param ip the ip
     * @参数 @return true, if is ip valid by uri
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isIpValidByURI(String uri, String ip) throws RemoteException, AuthException;

    /**
     * Checks if is time valid by uri.
     * @参数 @param uri the uri
     * @参数 @param currentTime the current time
     * @参数 @return true, if is time valid by uri
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isTimeValidByURI(String uri, long currentTime) throws RemoteException, AuthException;

    /**
     * Checks if is service group member by uri.
     * @参数 @param uri the uri
     * @参数 @param uid the uid
     * @参数 @return true, if is service group member by uri
     * @参数 @throws RemoteException the remote exception
     * @参数 @throws AuthException the auth exception
     */
    boolean isServiceGroupMemberByURI(String uri, String uid) throws RemoteException, AuthException;
}

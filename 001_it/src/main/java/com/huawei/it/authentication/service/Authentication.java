package com.huawei.it.authentication.service;

import com.huawei.it.auth.exception.AuthException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * IT认证中心侧新款认证服务
 */
public interface Authentication extends Remote {   
    
    /** checkApp */
    public boolean checkAppCredential(String applicationId, byte[] credential)
            throws RemoteException, AuthException;
    
    /** checkApp */
    public boolean checkAppPassword(String applicationId, byte[] password,String imcapptype)
            throws RemoteException, AuthException;
   
    /** checkApp */
    public boolean checkAppPwdEncryted(String applicationId, byte[] pwdEncryted,String imcapptype)
            throws RemoteException, AuthException;
   
    /** checkUser */
    public boolean checkPassword(String userId, byte[] pwdEncrypted, String usertype)
            throws RemoteException, AuthException;
    
    /** get Token */
    public String getTokenByAppCredential(String applicationId, byte[] credential,
            String userId, String CurLoginIP, String requestToken)
            throws RemoteException, AuthException;
    
    /** get Token */
    public String getTokenByAppPwdEncrypted(String applicationId, byte[] passwordEncrypted,
            String userId, String CurLoginIP, String requestToken)
            throws RemoteException, AuthException;
    
    /** get Token */
    public String getTokenByUserSso(String userId, byte[] ssoToken,
            String applicationId, String CurLoginIP, String requestToken)
            throws RemoteException, AuthException;
    
    /** get Token */
    public String getTokenByUserPwdEncrypted(String userId, byte[] passwordEncrypted,
            String applicationId, String CurLoginIP, String requestToken)
            throws RemoteException, AuthException;
    
    /** valid token **/
    public boolean validateToken(String user, byte[] token)
            throws RemoteException, AuthException;
    
    /** check if app exists **/
    public boolean isApplicationIdExist(String applicationId, String imcapptype)
            throws RemoteException, AuthException;
  
}

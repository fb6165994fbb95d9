/*
 * Client-side implementation of the Authentication interface that forwards every check and token
 * request to a remote web service. Each method packs its arguments into a fresh HashMap keyed by
 * remote parameter names. It turns byte arrays into MIME Base64 strings through
 * AuthenticationUtil.getBase64Binary. It then passes the map, an operation name equal to the
 * method name, and the stored namespace to the ServiceCaller for the stored address. Boolean
 * checks go through callBoolean and token requests through callStr. Both fields are set only in
 * getInstance; there is no other setter.
 */
package com.huawei.it.authentication.service;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.auth.service.helper.ServiceCaller;
import com.huawei.it.authentication.util.AuthenticationUtil;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * IT认证中心侧新款认证服务实现类
 */
public class AuthenticationImpl implements Authentication{
    
    /**
     * Address given to ServiceCaller.getInstance on every call; it stays null if the object was
     * built with new rather than getInstance.
     */
    private String wsaddress;
    /**
     * Namespace sent with every remote call.
     */
    private String xmlns;
    
    /** 创建绑定到指定服务地址和命名空间的新实例 */
    public static AuthenticationImpl getInstance(String wsaddr,String xmlns){
        // Each call returns a new object, so two instances may target different services.
        AuthenticationImpl impl=new AuthenticationImpl();
        impl.wsaddress=wsaddr;
        impl.xmlns=xmlns;
        return impl;
    }
    
    /** 应用身份验证 证书:ApplicationId + Base64(credential) */
    public boolean checkAppCredential(String applicationId, byte[] credential)
        throws RemoteException, AuthException{
        // The map is local to each call. HashMap keeps no order, so the sequence of puts below
        // carries no meaning.
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        // Example: a credential of bytes {1,2,3} is sent as the string "AQID". A null array makes
        // the Base64 encoder throw NullPointerException before any remote call is made.
        paras.put("credential", AuthenticationUtil.getBase64Binary(credential));
        return ServiceCaller.getInstance(wsaddress).callBoolean("checkAppCredential", paras, xmlns);
    }

    /** 应用身份验证 应用密码(原文)：ApplicationId + password(origin password) */
    public boolean checkAppPassword(String applicationId, byte[] password,String imcapptype)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        paras.put("password", AuthenticationUtil.getBase64Binary(password));
        // The imcapptype argument is sent under the key ownerId, as in checkAppPwdEncryted and
        // isApplicationIdExist.
        paras.put("ownerId", imcapptype);
        return ServiceCaller.getInstance(wsaddress).callBoolean("checkAppPassword", paras, xmlns);
    }
    
    /** 应用身份验证 应用密码(加密过的)：ApplicationId + password(encrypted password) */
    public boolean checkAppPwdEncryted(String applicationId, byte[] pwdEncryted,String imcapptype)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        // The key spelling pwdEncryted is the parameter name the service receives, so changing it
        // changes the request.
        paras.put("pwdEncryted", AuthenticationUtil.getBase64Binary(pwdEncryted));
        paras.put("ownerId", imcapptype);
        return ServiceCaller.getInstance(wsaddress).callBoolean("checkAppPwdEncryted", paras, xmlns);
    }

    /** 用户身份验证 用户密码(加密过的)： userId + Base64(pwdEncrypted) */
    public boolean checkPassword(String userId, byte[] pwdEncrypted, String usertype)
            throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("userId", userId);
        paras.put("pwdEncrypted", AuthenticationUtil.getBase64Binary(pwdEncrypted));
        paras.put("userType", usertype);
        return ServiceCaller.getInstance(wsaddress).callBoolean("checkPassword", paras, xmlns);
    }
    
    /**应用证书获取令牌*/
    public String getTokenByAppCredential(String applicationId, byte[] credential,
            String userId, String CurLoginIP, String requestToken)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        paras.put("credential", AuthenticationUtil.getBase64Binary(credential));
        paras.put("userId", userId);
        // All four getToken methods send the login IP under ip and requestToken under
        // attrsMap2Str. Their maps differ only in the key and value of the Base64-encoded secret.
        paras.put("ip", CurLoginIP);
        paras.put("attrsMap2Str", requestToken);
        // The string from callStr is returned unchanged as the token.
        return ServiceCaller.getInstance(wsaddress).callStr("getTokenByAppCredential", paras, xmlns);
    }
    
    /**应用密码获取令牌(加密过的)*/
    public String getTokenByAppPwdEncrypted(String applicationId, byte[] passwordEncrypted,
            String userId, String CurLoginIP, String requestToken)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        paras.put("passwordEncrypted", AuthenticationUtil.getBase64Binary(passwordEncrypted));
        paras.put("userId", userId);
        paras.put("ip", CurLoginIP);
        paras.put("attrsMap2Str", requestToken);
        return ServiceCaller.getInstance(wsaddress).callStr("getTokenByAppPwdEncrypted", paras, xmlns);
    }
    
    /**用户SSO获取令牌*/
    public String getTokenByUserSso(String userId, byte[] ssoToken,
            String applicationId, String CurLoginIP, String requestToken)
    throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("userId", userId);
        // The SSO token is Base64-encoded like the passwords, so the service receives text rather
        // than raw bytes.
        paras.put("ssoToken", AuthenticationUtil.getBase64Binary(ssoToken));
        paras.put("applicationId", applicationId);
        paras.put("ip", CurLoginIP);
        paras.put("attrsMap2Str", requestToken);
        return ServiceCaller.getInstance(wsaddress).callStr("getTokenByUserSso", paras, xmlns);
    }
    
    /**用户密码获取令牌(加密过的)*/
    public String getTokenByUserPwdEncrypted(String userId, byte[] passwordEncrypted,
            String applicationId, String CurLoginIP, String requestToken)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("userId", userId);
        // This method sends the same key set as getTokenByAppPwdEncrypted; the two requests differ
        // only in operation name.
        paras.put("passwordEncrypted", AuthenticationUtil.getBase64Binary(passwordEncrypted));
        paras.put("applicationId", applicationId);
        paras.put("ip", CurLoginIP);
        paras.put("attrsMap2Str", requestToken);
        return ServiceCaller.getInstance(wsaddress).callStr("getTokenByUserPwdEncrypted", paras, xmlns);
    }
    
    /**验证令牌*/
    public boolean validateToken(String user, byte[] token)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("user", user);
        // The token bytes are encoded whole, so any type suffix that
        // AuthenticationUtil.getTokenType would read stays in the value sent.
        paras.put("token", AuthenticationUtil.getBase64Binary(token));
        return ServiceCaller.getInstance(wsaddress).callBoolean("validateToken", paras, xmlns);
    }
    
    
    /**检查应用是否存在*/
    public boolean isApplicationIdExist(String applicationId, String imcapptype)
        throws RemoteException, AuthException{
        Map<String,Object> paras=new HashMap<String,Object>();
        paras.put("applicationId", applicationId);
        // Only the application id and owner type are sent here, with no secret.
        paras.put("ownerId", imcapptype);
        return ServiceCaller.getInstance(wsaddress).callBoolean("isApplicationIdExist", paras, xmlns);
    }
}

package com.huawei.it.authentication.util;

import com.huawei.it.auth.exception.AuthException;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Authentication util which provides authentication utilities
 * 
 */
public final class AuthenticationUtil {
    /**
     * private constructor for utility class
     */
    private AuthenticationUtil() {

    }
    /**
     * judge if a bytes is a token
     * @param user the token owner
     * @param token who will be judged
     * @return true if the token has a known new token type
     * @throws AuthException
     */
    public static boolean isToken (String user, byte[] token) throws AuthException {
    	// A null token is rejected here before getTokenType would reject it anyway, so the message
    	// stays the same.
    	if (null == token) {
    		throw new AuthException("An illegal token that is null to get toke type.");
    	}
    	String tokenType = getTokenType(user, token);
    	// Only types 1, 2, 6 and 7 count as tokens; the old type "0" and any other suffix
    	// character give false.
    	if (AuthenticationConstants.TOKEN_TYPE_APP_CREDENTIAL.equals(tokenType) 
    			|| AuthenticationConstants.TOKEN_TYPE_APP_PWD.equals(tokenType) 
    			|| AuthenticationConstants.TOKEN_TYPE_USER_SSO.equals(tokenType)
    			|| AuthenticationConstants.TOKEN_TYPE_USER_PWD.equals(tokenType)) {
    		return true;
    	} else {
    		return false;
    	}
    }
    /**
     * get token type form the meta of the token
     * @param user who will hold the token
     * @param token who will hold having type 
     * @return type of the token
     * @throws AuthException
     */
    public static String getTokenType(String user, byte[] token) throws AuthException {
    	// Null is rejected up front because new String would throw NullPointerException otherwise.
    	if (null == token) {
    		throw new AuthException("An illegal token that is null to get toke type.");
    	}
    	String str = "";
    	try {
			str = new String(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AuthException("[Auth error]", "string convert to UTF-8 code byte failed:" ,e);
		}
    	// A new token ends in a marker like "xt=6": the last four chars are one char, "t=", and
    	// one alphanumeric type char. Strings of three chars or fewer are old tokens.
    	if (str.length() > 3 && str.substring(str.length() - 4).matches(".{1,}t=[0-9a-zA-Z]{1}")) { 
    		// if it is new token, the last char is the type
    		return str.substring(str.length() - 1);
    	} else {
    		// if it is old token, return type of "0" 
    		return AuthenticationConstants.TOKEN_TYPE_OLD;
    	}
    }
    /**
     * get the token value without its type suffix
     * @param user who will hold the token
     * @param token who will be parsed
     * @return the token string
     * @throws AuthException
     */
    public static String getPureToken(String user, byte[] token) throws AuthException {
    	String tokenType = getTokenType(user, token);
    	String str = "";
    	// old token,return original token bytes
    	if (AuthenticationConstants.TOKEN_TYPE_OLD.equals(tokenType)) {
    		try {
    			// Old tokens are returned whole with no suffix stripping.
    			str = new String(token, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new AuthException("[Auth error]", "string convert to UTF-8 code byte failed:" ,e);
			}
    		return str;
    	}
        // new token,return token meta info removed bytes
    	try {
			str = new String(token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AuthException("[Auth error]", "string convert to UTF-8 code byte failed:" ,e);
		}
		// Removes the three-char "t=X" suffix; for example "abcdt=7" gives "abcd".
		return str.substring(0, str.length() - 3); 
    }
    /**
     * get token info
     * @param user who will hold the info
     * @param token where the info come from
     * @return the token info
     * @throws AuthException
     */
    public static Map<String, String>getTokenInfo(String user, byte[] token) throws AuthException {
    	Map<String, String>tokenInfo = new HashMap<String, String>();
    	// Type and value are both derived from the same bytes, so the token is decoded twice.
    	tokenInfo.put(AuthenticationConstants.TOKEN_INFO_KEY_TYPE, getTokenType(user,
    	        token));
    	tokenInfo.put(AuthenticationConstants.TOKEN_INFO_KEY_VALUE, getPureToken(user,
    	        token));
    	return tokenInfo;
    }
    /**
     * get password encrypted
     * @param pwd the password to encrypt
     * @return encrypted
     * @throws AuthException
     */
    public static byte[] getPwdEncryted(byte[] pwd) throws AuthException {
        // Null is rejected before reaching Encrypt.encrypt.
        if (null == pwd) {
            throw new AuthException("An illegal password to be encrypted.");
        }
        return Encrypt.encrypt(pwd);
    }
    
    /**
     * Object getBase64Binary(byte[]bytes)
     * 将byte[]转化为base64Binary
     * @param bytes an array of bytes
     * @return 字节数组对应的base64Binary
     */
    public static Object getBase64Binary(byte[] bytes) {
        // Uses java.util.Base64's MIME encoder, whose output can contain line breaks on long input.
        return Base64.getMimeEncoder().encodeToString(bytes);
    }
}

/*
 * Shared string constants for the authentication code: token type codes and map keys that
 * AuthenticationUtil reads, plus user, scope and group type names and SOAError message prefixes.
 * AuthenticationUtil.getTokenType returns the last character of a new token, so a type code must
 * stay one alphanumeric character. isToken accepts only 1, 2, 6 and 7, and 0 marks an old token.
 * getTokenInfo stores its results under the tokeType and tokenValue keys.
 */
package com.huawei.it.authentication.util;

/**
 * authentication constants
 *
 */
public interface AuthenticationConstants {

	/*应用身份证书*/
	public static final String TOKEN_TYPE_APP_CREDENTIAL = "1";
	/*应用身份密码(加密过的)*/
	public static final String TOKEN_TYPE_APP_PWD = "2";
	/*用户SSO*/
	public static final String TOKEN_TYPE_USER_SSO = "6";
	/*用户密码(加密过的)*/
	public static final String TOKEN_TYPE_USER_PWD = "7";
	/*老令牌类型0*/
	public static final String TOKEN_TYPE_OLD = "0";
	/*不检验IP的标记值*/
	public static final String TOKEN_ITEM_VALUE_NOIP = "uncheckip";
	/*令牌属性tokeType*/
	public static final String TOKEN_INFO_KEY_TYPE = "tokeType";
	/*令牌属性value*/
	public static final String TOKEN_INFO_KEY_VALUE = "tokenValue";
    /*传输令牌的TokenUsedType字段内容*/
    public static final String TOKEN_USED_TYPE_TRANSMIT = "transmittoken";
	
	/*认证中心用户类型*/
	public static final String HUAWEI = "HUAWEI";
	/**
	 * Each value below is a literal string; code comparing against it sees only the value, not the
	 * constant name.
	 */
	public static final String EXTRANCT_USER = "EXTRANET_USER";
	public static final String EXTRANCT_EMAIL_USER = "EXTRANET_EMAIL_USER";
	public static final String HWSOA_USER = "HWSOA_USER";
	public static final String HWEIP_USER = "HWEIP_USER";
	/*获取字段组ScopeType类型*/
	public static final String SCOPE_TYPE_INTERNET = "inter";
	/**
	 * Scope types use the short codes inter and intra, unlike the full-word user types.
	 */
	public static final String SCOPE_TYPE_INTRANET = "intra";
	/*用户类型*/
	public static final String INTRANET_USER = "INTRANET_USER";
	/**
	 * Intranet user type variants, parallel to the internet ones below.
	 */
	public static final String INTRANET_CORP_USER = "INTRANET_CORP_USER";
	public static final String INTRANET_PARTNER_USER = "INTRANET_PARTNER_USER";
	public static final String INTERNET_USER = "INTERNET_USER";
	public static final String INTERNET_CORP_USER = "INTERNET_CORP_USER";
	public static final String INTERNET_INTER_USER = "INTERNET_INTER_USER";
	
	/*群组类型*/
	public static final String INTRANET_GROUP = "INTRANET_GROUP";
	/**
	 * Internet group types; INTRANET_GROUP above has no extra-group counterpart.
	 */
	public static final String INTERNET_GROUP = "INTERNET_GROUP";
	public static final String INTERNET_EXTRAGROUP = "INTERNET_EXTRAGROUP";
	
	/** 认证异常码SOAError 22 */
    public static final String AUTHERROR_CODE_01 = "SOAError 22 :Authentication service http connection exception(认证服务连接异常):";
    
    /** 认证异常码SOAError 23 */
    public static final String AUTHERROR_CODE_02 = "SOAError 23 :Authentication service is unavliable(认证服务访问异常):";
    
    /** 认证异常码SOAError 24 */
    public static final String AUTHERROR_CODE_03 = "SOAError 24 :Authentication service is timeout(认证服务调用超时):";
    
    /** 鉴权异常码SOAError 25 */
    public static final String AUTHERROR_CODE_04 = "SOAError 25 :Authorization service http connection exception(鉴权服务连接异常):";
    
    /** 鉴权异常码SOAError 26 */
    public static final String AUTHERROR_CODE_05 = "SOAError 26 :Authorization service is unavliable(鉴权服务访问异常):";
    
    /** 鉴权异常码SOAError 27 */
    public static final String AUTHERROR_CODE_06 = "SOAError 27 :Authorization service is timeout(鉴权服务调用超时):";
   
    /** 环境异常码SOAError 28 */
    public static final String AUTHERROR_CODE_07 = "SOAError 28 :soa environment is not set(管控环境变量未初始化):";
    
    
    /** 认证异常码SOAError 29 */
    public static final String AUTHERROR_CODE_08 = "SOAError 29 :Authentication service connect timed out:";
    
    /** 鉴权异常码SOAError 30 */
    public static final String AUTHERROR_CODE_09 = "SOAError 30 :Authorization service connect timed out:";
    
}

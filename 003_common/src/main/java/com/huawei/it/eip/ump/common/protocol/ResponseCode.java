package com.huawei.it.eip.ump.common.protocol;

/**
 * UMP Client 应答码
 *
 */
public class ResponseCode {
	
	/**
	 * success 0
	 */
	public static final int SUCCESS = 0;
	/**
	 * failed -1
	 */
	public static final int FAILED = -1;
	/**
	 * system error -2
	 */
	public static final int SYSTEM_ERROR = -2;
	/**
	 * system busy -3
	 */
	public static final int SYSTEM_BUSY = -3;
	/**
	 * request code not supported -4
	 */
	public static final int REQUEST_CODE_NOT_SUPPORTED = -4;
	/**
	 * authentication failed -5
	 */
	public static final int AUTHENTICATION_FAILED = -5;
	/**
	 * authorization failed -6
	 */
    public static final int AUTHORIZATION_FAILED = -6;
    /**
     * authorization ip locked -10
     */
	public static final int AUTHORIZATION_IPLOCKED = -10;
    
	/**
	 * query not found -7
	 */
	public static final int QUERY_NOT_FOUND = -7;

	/**
	 * routing Failed -8
	 */
	public static final int ROUTING_FAILED = -8;

	/**
	 * create consumer failed -9
	 */
	public static final int CREATE_CONSUMER_FAILED = -9;
	/**
	 * license expired -11
	 */
	public static final int LICENSE_EXPIRED = -11;

	/**
	 * not login in -12
	 */
	public static final int NOT_LOGIN_IN = -12;

}

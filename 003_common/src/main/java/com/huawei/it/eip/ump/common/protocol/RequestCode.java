package com.huawei.it.eip.ump.common.protocol;

/**
 * request code
 */
public class RequestCode {
    /**
     * start producer:1
     */
    public static final int START_PRODUCER = 1;
    /**
     * send message:2
     */
    public static final int SEND_MESSAGE = 2;
    /**
     * start consumer:3
     */
    public static final int START_CONSUMER = 3;
    /**
     * push message:4
     */
    public static final int PUSH_MESSAGE = 4;
    /**
     * heart beat:5
     */
    public static final int HEART_BEAT = 5;
    /**
     * set key value config:6
     */
    public static final int PUT_KV_CONFIG = 6;
    /**
     * get key value config:7
     */
    public static final int GET_KV_CONFIG = 7;
    /**
     * delete key value config:8
     */
    public static final int DELETE_KV_CONFIG = 8;
    /**
     * register connector:9
     */
    public static final int REGISTER_CONNECTOR = 9;
    /**
     * unregister connector:10
     */
    public static final int UNREGISTER_CONNECTOR = 10;

    /**
     * get all connector infomation :11
     */
    public static final int GET_ALL_CONNECTOR_INFO = 11;
    /**
     * get key value config by value:12
     */
    public static final int GET_KV_CONFIG_BY_VALUE = 12;
    /**
     * delete key value config by value:13
     */
    public static final int DELETE_KV_CONFIG_BY_VALUE = 13;
    /**
     * get key value list by name space:14
     */
    public static final int GET_KVLIST_BY_NAMESPACE = 14;
    /**
     * get RocketMQ namesrv address:15
     */
    public static final int GET_ROCKETMQ_NAMESRV = 15;
    /**
     * send aes key:16
     */
    public static final int SEND_AES_KEY = 16;
    /**
     * get public key for rsa:17
     */
    public static final int GET_RSA_PUBLIC_KEY = 17;

    /**
     * consumer authentication or get conn:18
     */
    public static final int CONSUMER_LOGIN = 18;
    /**
     * producer authentication or get conn:19
     */
    public static final int PRODUCER_LOGIN = 19;
    
    /**
     * proxy request code 918
     */
	public static final int PROXY_REQUEST_CODE = 918;

	/**
     * notify client to shutdown 911
     */
    public static final int NOTIFY_CLIENT_TO_SHUTDOWN = 911;

}

/*
 * Shared constants for the UMP modules: size units, default ports, a default timeout and retry
 * count, string separators, and the keys used for message properties, log fields and call types.
 * The class holds only public static final fields, which are read directly without creating an
 * instance.
 */
package com.huawei.it.eip.ump.common.constant;

import java.util.concurrent.TimeUnit;

public class UmpConstants {

    /**
     * 1 shifted left by 10 bits is 1024, so 4 * KB is 4096 bytes.
     */
    public static final int KB = 1 << 10;

    /**
     * 1 shifted left by 20 bits is 1048576, which equals KB * KB.
     */
    public static final int MB = 1 << 20;

    public static final int NAMESRV_PORT = 9776;

    public static final int CONNECTOR_PORT = 20911;

    public static final int HTTPSRV_PORT = 8080;

    /**
     * Ten seconds converted to milliseconds gives 10000.
     */
    public static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    public static final int RETRY_TIMES = 3;

    public static final String EMPTY = "";

    public static final String COLON = ":";

    public static final String SEMICOLON = ";";

    public static final String UNDERSCORE = "_";

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String DEFAULT_TAG = "ump_default_tag";

    public static final String DEFAULT_TOPIC = "ump_default_topic";

    public static final String MQNAMESRV_URLS = "mqnamesrv_urls";

    public static final String DC = "dc";

    public static final String ZONE = "zone";

    public static final String SYS_DC = "sys_dc";

    public static final String SYS_ZONE = "sys_zone";

    public static final String SECURITY_ZONE = "security_zone";

    public static final String SYS_TAGS = "sys_tags";

    public static final String SYS_DESTINATION  = "ump_sys_destination";

    public static final String UMP_MESSAGE_ID       = "message_id";

    /**
     * 消息分组
     */
    public static final String UMP_MESSAGE_GROUP_ID = "ump_message_group_id";

    public static final String UMP_MESSAGE_FLAG     = "ump_message_flag";

    public static final String BUSINESS_ID          = "business_id";

    public static final String CLIENT_IP            = "client_ip_address";

    public static final String INSTANCE_NAME        = "instance_name";

    public static final String CONNECTOR_IP         = "connector_ip_address";

    public static final String APP_ID               = "app_id";

    public static final String UMP_LARGE_BODY_SIZE       = "UmpLargeBodySize";

    public static final String UMP_LARGE_BODY_COMPRESSED = "UmpLargeBodyCompressed";

    /**
     * The two flags use different bits, 1 and 2, so one int can carry both. A value of 3 has both
     * set, and a bitwise AND with each flag tests it on its own.
     */
    public static final int   MsgEncryptFlag          = 1;
    
    public static final int   MsgCompressedFlag       = 2;
    
    /**
     * Three address ranges, each written as start-end and separated by SEMICOLON. Together they
     * cover the IPv4 private blocks 10/8, 172.16/12 and 192.168/16.
     */
    public static final String DEFAULT_SEGMENT         = "10.0.0.0-10.255.255.255;172.16.0.0-172.31.255.255;192.168.0.0-192.168.255.255";
    
    public static final String VERSION         = "20.0.0.SPC7";
    
    public static final String ORG_REQUEST_CODE = "org_rq_code";
    
    public static final String ORG_SERVER_ADDR  = "org_srv_addr";
    
    public static final String MSG_BODY_ENCRYPTED = "msg_bd_encrypted";
    
    public static final String INVOKE_TYPE_KEY = "invoke_type";
    
    /**
     * The three one-letter values here are the choices for the INVOKE_TYPE_KEY property: sync,
     * async and oneway.
     */
    public static final String INVOKE_TYPE_SYNC = "s";
    
    public static final String INVOKE_TYPE_ASYNC = "a";
    
    public static final String INVOKE_TYPE_ONEWAY = "o";
    
    /**
     * UMP NameServer Url
     */
    public static final String umpNamesrvUrls = "";

    public static final String SYS_DESTINATION_DC = "sys_destination_dc";

    public static final String SYS_DESTINATION_ZONE = "sys_destination_zone";

    /**
     * Date-time layout in the standard Java pattern letters, precise to milliseconds.
     */
    public static final String ES_DATE_PATTEN   = "yyyy-MM-dd HH:mm:ss.SSS";
    
    public static final String SYS_TOPIC_LOG = "sys_topic_log";
    
    public static final String UMP_MESSAGE_LOG_STEP = "message_log_step";
    
    public static final String IS_LOG_MESSAGE = "is_log_msg";

    public static final String CONSUMER_GROUP       = "consumer_group";
    
    public static final String CONSUMER_INSTANCE       = "consumer_instance";
    
    public static final String MESSAGE_MODEL        = "message_model";

    public static final String DMZ = "DMZ";

    public static final String EXT = "EXT";

    public static final String INT = "INT";
    
    /**
     * 正常消息缓存下mq消息ID
     */
    public static final String CACHE_MESSAGE_ID = "cacheMsgId";
    
    public static final String CHANNEL_REST_API = "RestAPI";
}

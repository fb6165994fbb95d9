package com.huawei.it.eip.ump.common.constant;

/**
 * UMP日志名称
 * 
 */
public interface LoggerName {
	
    /**
     * Logger name of client
     */
    String CLIENT_LOG_NAME = "UmpClient";

    /**
     * Logger name of message store
     */
    String MESSAGE_LOG_NAME = "UmpMessage";

    /**
     * Logger name of ump connector
     */
    String CONNECTOR_LOG_NAME = "UmpConnector";

    /**
     * Logger name of ump router
     */
    String ROUTER_LOG_NAME = "UmpRouter";

    /**
     * Logger name of common
     */
    String COMMON_LOG_NAME = "UmpCommon";

    /**
     * Logger name of example
     */
    String EXAMPLE_LOG_NAME = "UmpExample";

    /**
     * Logger name of namesrv
     */
    String MANESRV_LOG_NAME = "UmpNamesrv";

    /**
     * logger name of service
     */
    String SERVICE_LOG_NAME = "UmpService";

    /**
     * logger name of auditor
     */
    String AUDITOR_LOG_NAME = "UmpAuditor";

    /**
     * logger name of auditor error log
     */
    String AUDITOR_ERROR_LOG_NAME = "UmpAuditorError";

    /**
     * logger name of test
     */
    String TEST_LOG_NAME = "UmpTest";

    /**
     * logger name of httpConnector
     */
    String HTTPCONNECTOR_LOG_NAME = "UmpHttpConnector";

    /**
     * logger name of http logger
     */
    String HTTP_ACCESS_LOG_NAME = "UmpHttpAccessLog";

    /**
     * Logger name of messageLog
     */
    String LOG_MESSAGE_NAME = "MessageLog";
}

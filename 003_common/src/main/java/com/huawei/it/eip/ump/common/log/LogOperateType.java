/*
 * Kinds of operation that a message log entry records: authentication failures, client startup,
 * sending, forwarding, receiving, storing and pulling.
 */
package com.huawei.it.eip.ump.common.log;

/**
 * Carried in MessageLogBo.logOperateType, so each entry holds one of these values or null.
 */
public enum LogOperateType {
    /**
     * 认证失败
     */
    AUTHENTICATE_FAILED,

    /**
     * 认证appId失败
     */
    AUTHENTICATE_APPID_FAILED,

    /**
     * 启动消费端
     */
    START_CONSUMER,

    /**
     * 启动生产端
     */
    START_PRODUCER,

    /**
     * 发送消息成功
     */
    SEND_SUCCESS,

    /**
     * 消息发送失败
     */
    SEND_ERROR,

    /**
     * 消息转发
     */
    FORWARDING,

    /**
     * 消息接收成功
     */
    RECEIVE_SUCCESS,

    /**
     * 消息接收异常
     */
    RECEIVE_ERROR,

    /**
     * 消息入库成功
     */
    STORE_SUCCESS,

    /**
     * 消息入库异常
     */
    STORE_ERROR,

    /**
     * 消费端拉取消息成功
     */
    PULL_SUCCESS
}

package com.huawei.it.eip.ump.common.message;

import lombok.Getter;
import lombok.Setter;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

/**
 * UMP client request header: who sends, on which topic and tags, and the message ids.
 */
@Getter
@Setter
public class UmpRequestHeader implements CommandCustomHeader {

    /**
     * LogUtils copies topic, app id, client IP, tags and message group id into log records.
     */
    private String topic;

    private String appId;

    private String appSecret;

    private String businessId;

    private String clientIp;

    private String messageId;

    private String tags;

    private String messageGroupId;

    /**
     * No validation here; the server checks the values it needs.
     */
    @Override
    public void checkFields() throws RemotingCommandException {

    }
}

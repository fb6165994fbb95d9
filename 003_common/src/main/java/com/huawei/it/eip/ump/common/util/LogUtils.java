package com.huawei.it.eip.ump.common.util;

import com.alibaba.fastjson.JSON;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.log.MessageLogBo;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * log utils 日志辅助工具类
 *
 */
public class LogUtils {

	protected final static Logger logger = LoggerFactory.getLogger("UmpCommon");

    /**
     * to log bo
     *
     * @param userProperties userProperties
     * @param mqMessageId    mqMessageId
     * @param topic          topic
     * @param operateType    operateType
     * @param connectorIp    connectorIp
     * @param messageSize    messageSize
     * @param msgFlag        msgFlag
     * @param receiveTime    receiveTime
     * @return MessageLogBo
     */
    private static MessageLogBo toLogBo(Map<String, String> userProperties, String mqMessageId, String topic, LogOperateType operateType, String connectorIp, int messageSize, boolean msgFlag, Date receiveTime) {
        MessageLogBo message = new MessageLogBo();
        // Create time is taken when the record is built, not when the message was sent; both times
        // use millisecond precision, for example 2000-01-02 03:04:05.678.
        message.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // A null receive time leaves the field null rather than formatting the current time.
        message.setReceiveTime(receiveTime == null ? null : DateUtil.formatDate(receiveTime, "yyyy-MM-dd HH:mm:ss.SSS"));
        message.setTopicName(topic);

        // Fields are read from the message properties by fixed key names; an absent key leaves the
        // field null, and userProperties itself must not be null.
        message.setAppId(userProperties.get("app_id"));
        message.setBusinessId(userProperties.get("business_id"));
        message.setDc(userProperties.get("sys_dc"));
        message.setZone(userProperties.get("sys_zone"));
        message.setClientIp(userProperties.get("client_ip_address"));
        message.setMessageId(userProperties.get("message_id"));
        message.setTags(userProperties.get("TAGS"));

        message.setLogOperateType(operateType);
        message.setConnectorIp(connectorIp);
        message.setMessageSize(messageSize);
        message.setMessageFlag(msgFlag);
        message.setMqMessageId(mqMessageId);
        message.setMessageGroupId(userProperties.get("ump_message_group_id"));
        message.setConsumerGroup(userProperties.get("consumer_group"));
        message.setConsumerInstance(userProperties.get("consumer_instance"));
        message.setMessageModel(userProperties.get("message_model"));
        message.setSecurityZone(userProperties.get("security_zone"));
        return message;
    }

    /**
     * to log bo
     *
     * @param userProperties userProperties
     * @param mqMessageId    mqMessageId
     * @param topic          topic
     * @param operateType    operateType
     * @param connectorIp    connectorIp
     * @param messageSize    messageSize
     * @param receiveTime    receiveTime
     * @return MessageLogBo
     */
    public static MessageLogBo toLogBo(Map<String, String> userProperties, String mqMessageId, String topic, LogOperateType operateType, String connectorIp, int messageSize, Date receiveTime) {
        // This public form always passes msgFlag as false.
        return toLogBo(userProperties, mqMessageId, topic, operateType, connectorIp, messageSize, false, receiveTime);
    }

    /**
     * to log message
     *
     * @param message MessageLogBo
     * @return Message
     */
    public static Message toLogMessage(MessageLogBo message) {
        Message logMessage = new Message();
        // Every log record, whichever overload built it, goes to the single topic sys_topic_log.
        logMessage.setTopic("sys_topic_log");
        try {
            // On the JVM, UTF-8 is always supported, so the catch should not run; if it did, the
            // message would still be returned with the log topic but no body.
            logMessage.setBody(JSON.toJSONString(message).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	logger.info("method toLogMessage exception.", e);
        }
        return logMessage;
    }

    /**
     * to log message
     *
     * @param mqMessage   Message
     * @param mqMessageId mqMessageId
     * @param operateType operateType
     * @param connectorIp connectorIp
     * @return Message
     */
    public static Message toLogMessage(Message mqMessage, String mqMessageId, LogOperateType operateType, String connectorIp) {
        Map<String, String> userProperties = mqMessage.getProperties();
        // A null body is logged as size 0.
        int messageSize = mqMessage.getBody() == null ? 0 : mqMessage.getBody().length;
        // The properties map is passed on directly, not copied, and no receive time is recorded.
        return toLogMessage(userProperties, mqMessageId, mqMessage.getTopic(), operateType, connectorIp, messageSize, null);
    }

    /**
     * to log message
     *
     * @param userProperties userProperties
     * @param mqMessageId    mqMessageId
     * @param topic          topic
     * @param operateType    operateType
     * @param connectorIp    connectorIp
     * @param messageSize    messageSize
     * @param msgFlag        msgFlag
     * @return Message
     */
	public static Message toLogMessage(Map<String, String> userProperties, String mqMessageId, String topic, LogOperateType operateType, String connectorIp, int messageSize, boolean msgFlag) {
        // Passes a null receive time, so these records never carry one.
        MessageLogBo message = toLogBo(userProperties, mqMessageId, topic, operateType, connectorIp, messageSize, msgFlag, null);
        return toLogMessage(message);
    }

    /**
     * to log message
     *
     * @param userProperties userProperties
     * @param mqMessageId    mqMessageId
     * @param topic          topic
     * @param operateType    operateType
     * @param connectorIp    connectorIp
     * @param messageSize    messageSize
     * @param receiveTime    receiveTime
     * @return Message
     */
    public static Message toLogMessage(Map<String, String> userProperties, String mqMessageId, String topic, LogOperateType operateType, String connectorIp, int messageSize, Date receiveTime) {
        MessageLogBo message = toLogBo(userProperties, mqMessageId, topic, operateType, connectorIp, messageSize, receiveTime);
        return toLogMessage(message);
    }

    /**
     * to log bo
     *
     * @param header        header
     * @param operateType   operateType
     * @param connectorIp   connectorIp
     * @param authFlag      authFlag
     * @param msgFlag       msgFlag
     * @param dc            dc
     * @param zone          zone
     * @param messageSize   messageSize
     * @param securityZone  securityZone
     * @param restApiMsgId  restApiMsgId
     * @return MessageLogBo
     */
    private static MessageLogBo toLogBo(UmpRequestHeader header, LogOperateType operateType, String connectorIp, boolean authFlag, boolean msgFlag, String dc, String zone, int messageSize, String securityZone, String restApiMsgId) {
        MessageLogBo message = new MessageLogBo();
        message.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // The header must not be null; topic, app, client and tag fields come from it, while dc,
        // zone and security zone come from the caller.
        message.setTopicName(header.getTopic());

        message.setAppId(header.getAppId());
        message.setBusinessId(header.getBusinessId());
        message.setDc(dc);
        message.setZone(zone);
        message.setClientIp(header.getClientIp());
        message.setMessageId(header.getMessageId());

        message.setLogOperateType(operateType);
        message.setConnectorIp(connectorIp);
        message.setMessageSize(messageSize);
        message.setAuthFlag(authFlag);
        message.setMessageFlag(msgFlag);
        message.setTags(header.getTags());
        message.setMessageGroupId(header.getMessageGroupId());

        message.setSecurityZone(securityZone);
        // The REST API message id fills the MQ message id field; the plain header overload passes
        // null here, leaving it unset.
        message.setMqMessageId(restApiMsgId);
        return message;
    }

    /**
     * to log message
     *
     * @param header        UmpRequestHeader
     * @param operateType   LogOperateType
     * @param connectorIp   connectorIp
     * @param authFlag      authFlag
     * @param msgFlag       msgFlag
     * @param dc            dc
     * @param zone          zone
     * @param messageSize   messageSize
     * @param securityZone  securityZone
     * @return Message
     */
    public static Message toLogMessage(UmpRequestHeader header, LogOperateType operateType, String connectorIp, boolean authFlag, boolean msgFlag, String dc, String zone, int messageSize, String securityZone) {
        MessageLogBo message = toLogBo(header, operateType, connectorIp, authFlag, msgFlag, dc, zone, messageSize, securityZone, null);
        return toLogMessage(message);
    }


    /**
     * rest api connector to log channel message
     *
     * @param header        header
     * @param operateType   operateType
     * @param connectorIp   connectorIp
     * @param authFlag      authFlag
     * @param msgFlag       msgFlag
     * @param dc            dc
     * @param zone          zone
     * @param messageSize   messageSize
     * @param securityZone  securityZone
     * @param restApiMsgId  restApiMsgId
     * @return Message
     */
    public static Message toRestApiChannelLogMessage(UmpRequestHeader header, LogOperateType operateType, String connectorIp, boolean authFlag, boolean msgFlag, String dc, String zone, int messageSize, String securityZone, String restApiMsgId) {
        MessageLogBo message = toLogBo(header, operateType, connectorIp, authFlag, msgFlag, dc, zone, messageSize, securityZone, restApiMsgId);
        // Set after the shared builder so that only REST API records are marked with this channel.
        message.setChannel("RestAPI");
        return toLogMessage(message);
    }


    /**
     * to log bo
     *
     * @param messageExt messageExt
     * @return  MessageLogBo
     */
    public static MessageLogBo toLogBo(MessageExt messageExt) {
        // Works on a copy of the properties so the lookups below never touch the message's own
        // map.
        Map<String, String> userProperties = CommonUtils.mapCoppy(messageExt.getProperties());
        MessageLogBo message = new MessageLogBo();
        message.setCreateTime(DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        message.setTopicName(messageExt.getTopic());
        message.setAppId(userProperties.get("app_id"));
        message.setBusinessId(userProperties.get("business_id"));
        message.setDc(userProperties.get("sys_dc"));
        message.setZone(userProperties.get("sys_zone"));
        message.setClientIp(userProperties.get("client_ip_address"));
        message.setMessageId(userProperties.get("message_id"));
        // Unlike the other property reads, a missing TAGS value becomes an empty string here
        // rather than null.
        message.setTags(userProperties.get("TAGS") == null ? "" : userProperties.get("TAGS"));
        message.setLogOperateType(LogOperateType.RECEIVE_SUCCESS);
        // This record is built for a consumed message, so there is no connector address; an empty
        // string is stored instead of null.
        message.setConnectorIp("");
        // A null body counts as size 0, so an empty message logs the same as a body of length 0.
        message.setMessageSize(messageExt.getBody() == null ? 0 : messageExt.getBody().length);
        // Receive records always carry the message flag set and the RECEIVE_SUCCESS type, whatever
        // the message holds.
        message.setMessageFlag(true);
        message.setMqMessageId(messageExt.getMsgId());
        message.setMessageGroupId(userProperties.get("ump_message_group_id"));
        message.setConsumerGroup(userProperties.get("consumer_group"));
        message.setConsumerInstance(userProperties.get("consumer_instance"));
        message.setMessageModel(userProperties.get("message_model"));
        message.setSecurityZone(userProperties.get("security_zone"));

        return message;
    }

}

/*
 * Mutable record of one message-log entry: the operation that happened, the message, topic and
 * client it concerned, where it was handled and any error text. Callers fill it through setters
 * and read it through getters. No setter checks or converts its argument, so null and any text are
 * stored as given. toString renders the fields on a single line for logging.
 */
package com.huawei.it.eip.ump.common.log;

/**
 * No equals or hashCode override is present, so two instances with the same field values still
 * compare unequal.
 */
public class MessageLogBo {

    /**
     * 日志操作类型
     */
    private LogOperateType logOperateType;

    /**
     * 系统消息标识
     */
    private boolean        messageFlag;

    /**
     * 生产端或者消息消费处理站点
     */
    private String         dc;

    /**
     * 生产端或者消息消费处理分区
     */
    private String         zone;

    /**
     * 消息发送端或者消费端ID
     */
    private String         messageId;

    /**
     * MQ内部消息ID
     */
    private String         mqMessageId;

    /**
     * 业务消息ID
     */
    private String         businessId;

    /**
     * 消息组ID
     */
    private String         messageGroupId;

    /**
     * 消息主题名称
     */
    private String         topicName;

    /**
     * 消息上传的时间
     */
    private String         createTime;

    /**
     * 消息发送端或者消费端的应用ID
     */
    private String         appId;

    /**
     * 消息发送端或者消费端的IP地址
     */
    private String         clientIp;

    /**
     * 消息经过的connector的服务器IP
     */
    private String         connectorIp;

    /**
     * 异常信息
     */
    private String         exception;

    /**
     * 消息体大小
     */
    private Integer        messageSize;

    /**
     * 是否开启客户端鉴权
     */
    private boolean        authFlag       = false;
    
    /**
     * The fields from here to securityZone are plain Strings with no initial value, so each stays
     * null until its setter is called.
     */
    private String         tags;
    
    private String         channel;
    
    private String         consumerGroup;
    
    private String         consumerInstance;
    
    private String         messageModel;
    
    private String         consumerId;
    
    private String         receiptHandle;
    
    private String         securityZone;

    /**
     * 消息接收的时间
     */
    private String         receiveTime;

    /**
     * Times are kept as Strings, not parsed dates, so their format is whatever the caller
     * supplies.
     */
    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }
    

    /**
     * Getters return the stored reference directly; Strings are immutable, so callers cannot
     * change the bean through a returned value.
     */
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getConnectorIp() {
        return connectorIp;
    }

    public void setConnectorIp(String connectorIp) {
        this.connectorIp = connectorIp;
    }

    public LogOperateType getLogOperateType() {
        return logOperateType;
    }

    /**
     * Accepts null, which toString then prints as logOperateType=null.
     */
    public void setLogOperateType(
        LogOperateType logOperateType) {
        this.logOperateType = logOperateType;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * The boolean properties use the is prefix, so JavaBeans-based mapping sees them as
     * messageFlag and authFlag.
     */
    public boolean isMessageFlag() {
        return messageFlag;
    }

    public void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }

    public String getMqMessageId() {
        return mqMessageId;
    }

    public void setMqMessageId(String mqMessageId) {
        this.mqMessageId = mqMessageId;
    }

    /**
     * messageSize is a boxed Integer, so it stays null until set. Unboxing that result into an int
     * then throws NullPointerException.
     */
    public Integer getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(Integer messageSize) {
        this.messageSize = messageSize;
    }

    /**
     * authFlag starts false, the same as messageFlag's implicit default, so both read false until
     * set.
     */
    public boolean isAuthFlag() {
        return authFlag;
    }

    public void setAuthFlag(boolean authFlag) {
        this.authFlag = authFlag;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerInstance() {
        return consumerInstance;
    }

    public void setConsumerInstance(String consumerInstance) {
        this.consumerInstance = consumerInstance;
    }

    public String getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(String messageModel) {
        this.messageModel = messageModel;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }

    public void setReceiptHandle(String receiptHandle) {
        this.receiptHandle = receiptHandle;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getMessageGroupId() {
        return messageGroupId;
    }

    public void setMessageGroupId(String messageGroupId) {
        this.messageGroupId = messageGroupId;
    }

    public String getSecurityZone() {
        return securityZone;
    }

    public void setSecurityZone(String securityZone) {
        this.securityZone = securityZone;
    }

    /**
     * Field values are inserted as they are, with no escaping. LoggerFilter escapes line breaks in
     * this text only when it reaches the logger as the message or as a String argument, not when
     * the bean itself is passed as an argument.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while the enum, the booleans and messageSize
        // are not. A null String shows as 'null', so a fresh instance begins
        // MessageLogBo{logOperateType=null, messageFlag=false, dc='null'.
        return "MessageLogBo{" + "logOperateType=" + logOperateType + ", messageFlag=" + messageFlag + ", dc='" + dc + '\'' + ", zone='" + zone + '\'' + ", messageId='" + messageId + '\'' +
        ", mqMessageId='" + mqMessageId + '\'' + ", businessId='" + businessId + '\'' + ", topicName='" + topicName + '\'' + ", createTime='" + createTime + '\'' + ", appId='" + appId + '\'' +
        ", clientIp='" + clientIp + '\'' + ", connectorIp='" + connectorIp + '\'' + ", exception='" + exception + '\'' + ", messageSize=" + messageSize + ", authFlag=" + authFlag + ", tags='" +
        tags + '\'' + ", channel='" + channel + '\'' + ", consumerGroup='" + consumerGroup + '\'' + ", consumerInstance='" + consumerInstance + '\'' + ", messageModel='" + messageModel + '\'' +
        ", consumerId='" + consumerId + '\'' + ", receiptHandle='" + receiptHandle + '\'' + ", securityZone='" + securityZone + '\'' + '}';
    }
}

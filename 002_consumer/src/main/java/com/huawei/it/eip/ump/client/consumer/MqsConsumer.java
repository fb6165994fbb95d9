/*
 * Runs an Apache RocketMQ push consumer for one topic and tag expression, configured through the
 * setters on this object before it starts. startClient first builds the large-body helper, then
 * createConsumer derives the group and instance names, registers an orderly or concurrent listener
 * wrapping this object, applies every setting, records the object in ClientConfigMap and starts
 * it. Those listeners can call toUmpMessage and processMessageBeforeConsume, which restores a
 * large body and strips its marker properties. sendLogMessage reuses the running consumer's
 * internal producer. shutdownClient persists offsets before tearing the client down.
 */
package com.huawei.it.eip.ump.client.consumer;

import com.huawei.it.eip.ump.client.AbstractClient;
import com.huawei.it.eip.ump.client.admin.UmpAdmin;
import com.huawei.it.eip.ump.client.config.ClientConfigMap;
import com.huawei.it.eip.ump.client.consumer.listener.MQSMessageListenerConcurrently;
import com.huawei.it.eip.ump.client.consumer.listener.MQSMessageListenerOrderly;
import com.huawei.it.eip.ump.client.http.HttpFsClient;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.log.LogOperateType;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.protocol.RequestCode;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.LogUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageClientExt;
import org.apache.rocketmq.common.message.MessageExt;

public class MqsConsumer extends AbstractClient implements UmpAdmin {

	private MessageModel messageModel = MessageModel.CLUSTERING;

	/**
	 * Defaults to thirty minutes (1000 * 60 * 30 = 1,800,000 ms) before this object was
	 * constructed, not before start. createConsumer passes it on whenever it is non-empty.
	 */
	private String consumeTimestamp = CommonUtils.timeMillisToHumanString3(System.currentTimeMillis() - (1000 * 60 * 30));

	private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;

	private MessageListener messageListener;

	private DefaultMQPushConsumer defaultMQPushConsumer;

	private int consumeThreadMin = 8;

	private int consumeThreadMax = 32;

	private boolean groupWithTags = true;

	/**
	 * Passed to the push consumer as its per-queue limit on cached messages before pulling pauses.
	 */
	private int pullThresholdForQueue = 1000;

	/**
	 * Zero means the next pull is issued without waiting.
	 */
	private long pullInterval = 0L;

	/**
	 * With the default of 1, each listener call receives a single message.
	 */
	private int consumeMessageBatchMaxSize = 1;

	private int pullBatchSize = 32;

	/** 为true时使用MqsOffsetStore记录消费进度 */
	private boolean resetOffset = false;

	/**
	 * Stays null until startClient runs, so processMessageBeforeConsume must not be called before
	 * start.
	 */
	protected ConsumerLargeBodyHelper largeBodyHelper = null;

	/**
	 * Always stored deduplicated and sorted when non-empty, which convertDelayTimeLevel depends
	 * on.
	 */
	private DelayTime[] delayTimeArray;

	/**
	 * Chooses the orderly or concurrent listener in createConsumer and gates whether
	 * maxReconsumeTimes is applied.
	 */
	private boolean orderly;

	/** 当前消息消费失败时暂停当前队列的时间，默认2000毫秒 */
	private int failSuspendCurrentQueueTimeMillis = 2000;

	/** 控制消息重试次数，默认为3次，仅顺序消费时生效 */
	private int maxReconsumeTimes = 3;

	public MqsConsumer() {
		clientLoginCode = RequestCode.CONSUMER_LOGIN;
	}

	/**
	 * Replaces the body with whatever the helper fetches, then removes the two large-body markers
	 * so the listener sees an ordinary message.
	 */
	public Message processMessageBeforeConsume(Message umpMessage) throws UmpException {
		umpMessage.setBody(largeBodyHelper.fetchBody(umpMessage));
		umpMessage.clearProperty("UmpLargeBodySize");
		umpMessage.clearProperty("UmpLargeBodyCompressed");
		return umpMessage;
	}

	/**
	 * Builds a new HTTP client on each call, authenticated with the app id and using the app
	 * secret as its token.
	 */
	public ConsumerLargeBodyHelper createLargeBodyHelper() {
		HttpFsClient httpFsClient = new HttpFsClient();
		httpFsClient.setAppId(getAppId());
		httpFsClient.setToken(getAppSecret());
		return new ConsumerLargeBodyHelper(httpFsClient);
	}

	public int getFailSuspendCurrentQueueTimeMillis() {
		return failSuspendCurrentQueueTimeMillis;
	}

	public void setFailSuspendCurrentQueueTimeMillis(int failSuspendCurrentQueueTimeMillis) {
		this.failSuspendCurrentQueueTimeMillis = failSuspendCurrentQueueTimeMillis;
	}

	public int getMaxReconsumeTimes() {
		return maxReconsumeTimes;
	}

	public void setOrderly(boolean orderly) {
		this.orderly = orderly;
	}

	public void setMaxReconsumeTimes(int maxReconsumeTimes) {
		this.maxReconsumeTimes = maxReconsumeTimes;
	}

	/**
	 * Holds only the caller's suffix until createConsumer overwrites it in place with the full
	 * group name.
	 */
	private String consumerGroup;

	public DefaultMQPushConsumer getDefaultMQPushConsumer() {
		return defaultMQPushConsumer;
	}

	public void setResetOffset(boolean resetOffset) {
		this.resetOffset = resetOffset;
	}

	public void setConsumerGroup(String consumerGroup) {
		this.consumerGroup = consumerGroup;
	}

	/**
	 * Builds the group as formattedAppId_topic[_suffix][_formattedTags]. For example, formatted id
	 * F, topic T, suffix g and formatted tags t give "F_T_g_t". A blank or null suffix gives
	 * "F_T_t".
	 */
	private DefaultMQPushConsumer createConsumer() throws MQClientException {
		String appId = this.getAppId();
		String formatedAppId = CommonUtils.formatAppId(appId);
		String topic = this.getTopic();
		String tags = this.getTags();
		if (null != consumerGroup && !"".equals(consumerGroup.trim())) {
			consumerGroup = formatedAppId + "_" + topic + "_" + consumerGroup;
		} else {
			consumerGroup = formatedAppId + "_" + topic;
		}

		if (this.isGroupWithTags()) {
			String instanceName = CommonUtils.formatTags(tags);
			if (CommonUtils.isNotEmpty(instanceName)) {
				consumerGroup = consumerGroup + "_" + instanceName;
			}
			logger.info("The consumerGroup is {}", consumerGroup);
		}
		defaultMQPushConsumer = new DefaultMQPushConsumer(consumerGroup);

		String instanceName = formatedAppId + "_" + CommonUtils.generateUuid();
		// A null model counts as clustering here, the same way convertMessageModel treats it.
		// Clustering gets a random F_uuid instance name. Broadcasting uses group_instanceName, or
		// group_clientIp when no instance name is set, so the name stays the same across restarts
		// on the same host.
		MessageModel messageModel = this.getMessageModel() == null ? MessageModel.CLUSTERING : this.getMessageModel();
		if (MessageModel.BROADCASTING == messageModel) {
			String clientInstanceName = CommonUtils.isEmpty(this.getInstanceName()) ? this.getClientIp() : this.getInstanceName();
			instanceName = consumerGroup + "_" + clientInstanceName;
		}
		defaultMQPushConsumer.setNamesrvAddr(this.getConnectorUrl());
		defaultMQPushConsumer.setInstanceName(instanceName);
		defaultMQPushConsumer.subscribe(topic, this.getTags());
		// 控制消息重试次数
		if (maxReconsumeTimes > 0 && orderly) {
			defaultMQPushConsumer.setMaxReconsumeTimes(maxReconsumeTimes);
		}
		if (orderly) {
			defaultMQPushConsumer.registerMessageListener(new MQSMessageListenerOrderly(this));
		} else {
			defaultMQPushConsumer.registerMessageListener(new MQSMessageListenerConcurrently(this));
		}
		defaultMQPushConsumer.setMessageModel(this.convertMessageModel(this.getMessageModel()));
		defaultMQPushConsumer.setConsumeFromWhere(this.convertConsumeFromWhere(this.getConsumeFromWhere()));
		if (!CommonUtils.isEmpty(this.getConsumeTimestamp())) {
			defaultMQPushConsumer.setConsumeTimestamp(this.getConsumeTimestamp());
		}
		// 使用自定义的offset存储
		if (resetOffset) {
			defaultMQPushConsumer.setOffsetStore(new MqsOffsetStore(defaultMQPushConsumer, consumerGroup));
		}
		defaultMQPushConsumer.setConsumeThreadMin(this.getConsumeThreadMin());
		defaultMQPushConsumer.setConsumeThreadMax(this.getConsumeThreadMax());
		defaultMQPushConsumer.setPullThresholdForQueue(this.getPullThresholdForQueue());
		defaultMQPushConsumer.setPullInterval(this.getPullInterval());
		defaultMQPushConsumer.setPullBatchSize(this.getPullBatchSize());
		defaultMQPushConsumer.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
		defaultMQPushConsumer.setVipChannelEnabled(false);
		defaultMQPushConsumer.setUseTLS(this.isEncryptTransport());
		// Must come after setInstanceName, because the client id built here includes the instance
		// name. That id is the key others use to find this object.
		ClientConfigMap.put(defaultMQPushConsumer.buildMQClientId(), this);
		return defaultMQPushConsumer;
	}

	@Override
	public Message toUmpMessage(MessageExt mqsMessage) throws UmpException {
		// Adds queue and offset details as string properties. Numeric fields are stringified by
		// concatenation, so a queue id of 3 becomes "3".
		Message umpMessage = super.toUmpMessage(mqsMessage);
		umpMessage.setProperty("queueId", mqsMessage.getQueueId() + "");
		umpMessage.setProperty("queueOffset", mqsMessage.getQueueOffset() + "");
		umpMessage.setProperty("commitLogOffset", mqsMessage.getCommitLogOffset() + "");
		umpMessage.setProperty("reconsumeTimes", mqsMessage.getReconsumeTimes() + "");
		umpMessage.setProperty("topic", mqsMessage.getTopic());
		umpMessage.setProperty("tags", mqsMessage.getTags());

		umpMessage.setProperty("preparedTransactionOffset", mqsMessage.getPreparedTransactionOffset() + "");

		return umpMessage;
	}

	/**
	 * Only stores the listener. It has to be set before start, since checkConfig rejects a null
	 * listener.
	 */
	public void subscribe(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public MessageListener getMessageListener() {
		return messageListener;
	}

	/**
	 * Needs a started consumer, because it reads the group and instance name from
	 * defaultMQPushConsumer. It reports the body length, or the UmpLargeBodySize property when
	 * that parses to more than zero. For example, a 120-byte body with UmpLargeBodySize "5242880"
	 * reports 5242880. Client-side messages report their offset message id instead of the client
	 * id. Send failures are logged, not thrown.
	 */
	public void sendLogMessage(MessageExt mqsMessage, LogOperateType logOperateType) {
		Map<String, String> userProperties = CommonUtils.mapCoppy(mqsMessage.getProperties());
		userProperties.put("app_id", this.getAppId());
		userProperties.put("client_ip_address", this.getClientIp());
		userProperties.put("consumer_group", defaultMQPushConsumer.getConsumerGroup());
		userProperties.put("consumer_instance", defaultMQPushConsumer.getInstanceName());
		userProperties.put("message_model", String.valueOf(getMessageModel()));
		// message size
		int messageSize = mqsMessage.getBody() == null ? 0 : mqsMessage.getBody().length;
		int largeBodySize = getLargeBodySize(userProperties);
		if (largeBodySize > 0) {
			messageSize = largeBodySize;
		}
		String mqMsgId = mqsMessage.getMsgId();
		if (mqsMessage instanceof MessageClientExt) {
			MessageClientExt clientMessage = (MessageClientExt) mqsMessage;
			mqMsgId = clientMessage.getOffsetMsgId();
		}
		org.apache.rocketmq.common.message.Message mqMessage = LogUtils.toLogMessage(userProperties, mqMsgId, mqsMessage.getTopic(), logOperateType, this.getUmpNamesrvUrls(),
				messageSize, new Date());
		try {
			defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getDefaultMQProducer().sendOneway(mqMessage);
		} catch (Exception e) {
			logger.error("Failed to send log message.", e);
		}
	}

	/**
	 * Returns -1 when the property is absent, empty or not an integer. A value of "0" returns 0,
	 * which the caller ignores because only positive sizes override the body length.
	 */
	protected int getLargeBodySize(Map<String, String> userProperties) {

		String largeBodySizeStr = userProperties.get("UmpLargeBodySize");
		if (CommonUtils.isNotEmpty(largeBodySizeStr)) {
			try {
				return Integer.parseInt(largeBodySizeStr);
			} catch (Throwable e) {
				e.getMessage();
			}
		}

		return -1;
	}

	@Override
	protected void startClient() throws MQClientException {
		super.startClient();
		this.largeBodyHelper = this.createLargeBodyHelper();
		DefaultMQPushConsumer consumer = this.createConsumer();
		consumer.start();
	}

	/**
	 * The manual teardown runs only when the impl, factory and scheduler all exist. It then shuts
	 * those parts down in order, and the consume service with a zero-millisecond wait. The outer
	 * shutdown still runs either way, and nulling the field makes a second call do nothing.
	 */
	protected void shutdownClient() {
		if (defaultMQPushConsumer != null) {
			if (defaultMQPushConsumer.getDefaultMQPushConsumerImpl() != null && defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory() != null
					&& defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getScheduledExecutorService() != null) {
				// Consumed offsets are committed while the client can still send them.
				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().persistConsumerOffset();
				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getScheduledExecutorService().shutdown();
				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().unregisterConsumer(defaultMQPushConsumer.getConsumerGroup());
				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().shutdown();

				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().getConsumeMessageService().shutdown(0);
				defaultMQPushConsumer.getDefaultMQPushConsumerImpl().shutdown();
			}
			defaultMQPushConsumer.shutdown();
			defaultMQPushConsumer = null;
		}
	}

	public ConsumeFromWhere getConsumeFromWhere() {
		return consumeFromWhere;
	}

	public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
		this.consumeFromWhere = consumeFromWhere;
	}

	public String getConsumeTimestamp() {
		return consumeTimestamp;
	}

	public void setConsumeTimestamp(String consumeTimestamp) {
		this.consumeTimestamp = consumeTimestamp;
	}

	public MessageModel getMessageModel() {
		return messageModel;
	}

	public void setMessageModel(MessageModel messageModel) {
		this.messageModel = messageModel;
	}

	public int getConsumeThreadMin() {
		return consumeThreadMin;
	}

	public void setConsumeThreadMin(int consumeThreadMin) {
		this.consumeThreadMin = consumeThreadMin;
	}

	public int getConsumeThreadMax() {
		return consumeThreadMax;
	}

	public void setConsumeThreadMax(int consumeThreadMax) {
		this.consumeThreadMax = consumeThreadMax;
	}

	public boolean isGroupWithTags() {
		return groupWithTags;
	}

	public void setGroupWithTags(boolean groupWithTags) {
		this.groupWithTags = groupWithTags;
	}

	public int getPullThresholdForQueue() {
		return pullThresholdForQueue;
	}

	public void setPullThresholdForQueue(int pullThresholdForQueue) {
		this.pullThresholdForQueue = pullThresholdForQueue;
	}

	public long getPullInterval() {
		return pullInterval;
	}

	public void setPullInterval(long pullInterval) {
		this.pullInterval = pullInterval;
	}

	public int getPullBatchSize() {
		return pullBatchSize;
	}

	public void setPullBatchSize(int pullBatchSize) {
		this.pullBatchSize = pullBatchSize;
	}

	/**
	 * Any value other than BROADCASTING, including null, maps to clustering.
	 */
	private org.apache.rocketmq.common.protocol.heartbeat.MessageModel convertMessageModel(MessageModel messageModel) {
		return MessageModel.BROADCASTING == messageModel ? org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING
				: org.apache.rocketmq.common.protocol.heartbeat.MessageModel.CLUSTERING;
	}

	/**
	 * Null and CONSUME_FROM_FIRST_OFFSET both fall through to the first offset.
	 */
	private org.apache.rocketmq.common.consumer.ConsumeFromWhere convertConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
		if (ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET == consumeFromWhere) {
			return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;
		} else if (ConsumeFromWhere.CONSUME_FROM_TIMESTAMP == consumeFromWhere) {
			return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_TIMESTAMP;
		}
		return org.apache.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;
	}

	@Override
	protected void checkConfig() throws UmpException {
		super.checkConfig();

		if (messageListener == null) {
			throw new UmpException("messageListener is required.");
		}
	}

	public DelayTime[] getDelayTimeArray() {
		return delayTimeArray;
	}

	/**
	 * EnumSet drops duplicates, and Arrays.sort orders the result by declaration order. For
	 * example, [B, A, B] becomes [A, B]. Null or empty arrays are stored as given.
	 * convertDelayTimeLevel treats the last element as the highest level, which holds only when
	 * the constants are declared in ascending level.
	 */
	public void setDelayTimeArray(DelayTime[] delayTimeArray) {
		if (delayTimeArray != null && delayTimeArray.length > 0) {
			Set<DelayTime> set = EnumSet.noneOf(DelayTime.class);
			set.addAll(Arrays.asList(delayTimeArray));
			delayTimeArray = set.toArray(new DelayTime[set.size()]);
			Arrays.sort(delayTimeArray);
		}
		this.delayTimeArray = delayTimeArray;
	}

	/**
	 * Returns 0 when nothing is configured and -1 once the input reaches the highest configured
	 * level. Otherwise it returns the first configured level above the input. With levels 3, 5 and
	 * 9, input 0 gives 3, input 4 gives 5 and input 9 gives -1.
	 */
	public int convertDelayTimeLevel(int delayTimeLevel) {
		if (delayTimeArray == null || delayTimeArray.length == 0) {
			return 0;
		}
		int maxLevel = delayTimeArray[delayTimeArray.length - 1].level();

		if (delayTimeLevel >= maxLevel) {
			return -1;
		}

		for (DelayTime delayTime : delayTimeArray) {
			if (delayTimeLevel < delayTime.level()) {
				return delayTime.level();
			}
		}
		return delayTimeLevel;
	}

	@Override
	public String toString() {
		return "Consumer [messageModel=" + messageModel + ", consumeFromWhere=" + consumeFromWhere + ", consumeThreadMin=" + consumeThreadMin + ", consumeThreadMax="
				+ consumeThreadMax + ", groupWithTags=" + groupWithTags + ", consumeTimestamp=" + consumeTimestamp + ", toString()=" + super.toString() + "]";
	}
}

package com.huawei.it.eip.ump.common.message;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

/**
 * 发送消息给namesrv消息类型
 */
public class ConnectorRequestHeader implements CommandCustomHeader {
	private String connectorUrl;//控制地址
	/**
	 * Counts and rates use boxed types, so an unset value stays null rather than zero and callers
	 * must check for null before unboxing.
	 */
	private Long sendMessageCount;//发送消息数
	private Long comsumerCount;//被消费
	private Double cpuRate; //cpu占用
	private Double memoryRate;//内存占用
	/**
	 * This field is kept apart from connectorUrl; the two addresses are set and read on their own,
	 * and nothing here ties one to the other.
	 */
	private String connectorUrl2;//功能地址
	
	/**
	 * checkFields is empty, so a header with any field left null, or with a blank address, passes
	 * validation unchanged.
	 */
	@Override
	public void checkFields() throws RemotingCommandException {
	}

	/**
	 * getter
	 * @return the connectorUrl
	 */
	public String getConnectorUrl() {
		return connectorUrl;
	}

	/**
	 * setter
	 * @param connectorUrl the connectorUrl to set
	 */
	public void setConnectorUrl(String connectorUrl) {
		this.connectorUrl = connectorUrl;
	}

	/**
	 * getter
	 * @return the sendMessageCount
	 */
	public Long getSendMessageCount() {
		return sendMessageCount;
	}

	/**
	 * setter
	 * @param sendMessageCount the sendMessageCount to set
	 */
	public void setSendMessageCount(Long sendMessageCount) {
		this.sendMessageCount = sendMessageCount;
	}

	/**
	 * getter
	 * @return the comsumerCount
	 */
	public Long getComsumerCount() {
		return comsumerCount;
	}

	/**
	 * setter
	 * @param comsumerCount the comsumerCount to set
	 */
	public void setComsumerCount(Long comsumerCount) {
		this.comsumerCount = comsumerCount;
	}

	/**
	 * getter
	 * @return the cpuRate
	 */
	public Double getCpuRate() {
		return cpuRate;
	}

	/**
	 * setter
	 * @param cpuRate the cpuRate to set
	 */
	public void setCpuRate(Double cpuRate) {
		this.cpuRate = cpuRate;
	}

	/**
	 * getter
	 * @return the memoryRate
	 */
	public Double getMemoryRate() {
		return memoryRate;
	}

	/**
	 * setter
	 * @param memoryRate the memoryRate to set
	 */
	public void setMemoryRate(Double memoryRate) {
		this.memoryRate = memoryRate;
	}

	/**
	 * getter
	 * @return the connectorUrl2
	 */
	public String getConnectorUrl2() {
		return connectorUrl2;
	}

	/**
	 * setter
	 * @param connectorUrl2 the connectorUrl2 to set
	 */
	public void setConnectorUrl2(String connectorUrl2) {
		this.connectorUrl2 = connectorUrl2;
	}

}

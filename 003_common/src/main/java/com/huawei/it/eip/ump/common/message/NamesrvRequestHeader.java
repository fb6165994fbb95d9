package com.huawei.it.eip.ump.common.message;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

/**
 * NamesrvRequestHeader namesrv请求消息头<br>
 *
 */
public class NamesrvRequestHeader implements CommandCustomHeader {
	/**
	 * This is a primitive long, so an unset value reads as 0 rather than null; callers cannot tell
	 * "never set" from a real zero.
	 */
	private long lastUpdateTimestamp;// 上次更新时间
	private String connectorAddress;// connector地址
	private String routerAddress;// router地址
	/**
	 * Plain string with no format checks here; null is allowed.
	 */
	private String ns;// connector所在namespace

	/**
	 * No validation is done here, so empty or null addresses and a zero timestamp are all accepted
	 * as they stand.
	 */
	@Override
	public void checkFields() throws RemotingCommandException {

	}

	/**
	 * getter
	 * 
	 * @return the lastUpdateTimestamp
	 */
	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	/**
	 * setter
	 * 
	 * @param lastUpdateTimestamp
	 *            the lastUpdateTimestamp to set
	 */
	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	/**
	 * getter
	 * 
	 * @return the connectorAddress
	 */
	public String getConnectorAddress() {
		return connectorAddress;
	}

	/**
	 * setter
	 * 
	 * @param connectorAddress
	 *            the connectorAddress to set
	 */
	public void setConnectorAddress(String connectorAddress) {
		this.connectorAddress = connectorAddress;
	}

	/**
	 * getter
	 * 
	 * @return the routerAddress
	 */
	public String getRouterAddress() {
		return routerAddress;
	}

	/**
	 * setter
	 * 
	 * @param routerAddress
	 *            the routerAddress to set
	 */
	public void setRouterAddress(String routerAddress) {
		this.routerAddress = routerAddress;
	}

	/**
	 * getter
	 * 
	 * @return the ns
	 */
	public String getNs() {
		return ns;
	}

	/**
	 * setter
	 * 
	 * @param ns
	 *            the ns to set
	 */
	public void setNs(String ns) {
		this.ns = ns;
	}

}

package com.huawei.it.eip.ump.common.protocol.body;

import java.util.HashMap;
import java.util.Map;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

public class ConnectorList extends RemotingSerializable{
	/**
	 * Keyed by connector address, so putting a second entry under the same address replaces the
	 * first. setConnectors swaps in the caller's map, which may be null.
	 */
	private Map<String, ConnectorInfo> connectors = new HashMap<String, ConnectorInfo>();//connector地址--connectorInfo

	/**
	 * getter
	 * @return the connectors
	 */
	public Map<String, ConnectorInfo> getConnectors() {
		return connectors;
	}

	/**
	 * setter
	 * @param connectors the connectors to set
	 */
	public void setConnectors(Map<String, ConnectorInfo> connectors) {
		this.connectors = connectors;
	}

	
	
}

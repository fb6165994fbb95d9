package com.huawei.it.eip.ump.common.protocol.body;

import lombok.Getter;
import lombok.Setter;

/**
 * connector info
 */
@Getter
@Setter
public class ConnectorInfo {
    /**
     * connector url
     */
    private String connectorUrl;
    /**
     * send message count
     */
    private Long sendMessageCount;
    /**
     * consumer count
     */
    private Long consumerCount;
    /**
     * cpu rate
     */
    private Double cpuRate;
    /**
     * memory rate
     */
    private Double memoryRate;
    /**
     * last update time
     */
    private long lastUpdateTimestamp;


    /**
     * constructor
     *
     * @param connectorUrl        connectorUrl
     * @param sendMessageCount    sendMessageCount
     * @param consumerCount       consumerCount
     * @param cpuRate             cpuRate
     * @param memoryRate          memoryRate
     * @param lastUpdateTimestamp lastUpdateTimestamp
     */
    public ConnectorInfo(String connectorUrl, Long sendMessageCount, Long consumerCount, Double cpuRate, Double memoryRate, long lastUpdateTimestamp) {
        // Values are stored as given; null is allowed for every boxed field, so readers must not
        // unbox without a check.
        this.connectorUrl = connectorUrl;
        this.sendMessageCount = sendMessageCount;
        this.consumerCount = consumerCount;
        this.cpuRate = cpuRate;
        this.memoryRate = memoryRate;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    /**
     * constructor
     */
    public ConnectorInfo() {

    }

    /**
     * to string
     *
     * @return String
     */
    @Override
    public String toString() {
        // Boxed counters and rates print as "null" when unset, so a missing value stays
        // distinguishable from zero; the timestamp is a primitive and always prints a number, 0
        // when never set.
        return "ConnectorInfo [connectorUrl=" + connectorUrl + ", sendMessageCount=" + sendMessageCount
                + ", consumerCount=" + consumerCount + ", cpuRate=" + cpuRate + ", memoryRate=" + memoryRate
                + ", lastUpdateTimestamp=" + lastUpdateTimestamp + "]";
    }

}

package com.huawei.it.eip.ump.common.protocol.body;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * connector info wrapper
 */
@Getter
@Setter
public class ConnectorInfoWrapper extends RemotingSerializable {

    /**
     * connector info list
     */
    private List<ConnectorInfo> connectorInfoList = Collections.emptyList();

}

package com.huawei.it.eip.ump.common.protocol.header;

import lombok.Getter;
import lombok.Setter;

import org.apache.rocketmq.remoting.CommandCustomHeader;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;

/**
 * notify client to shutdown request header in ump
 */
@Setter
@Getter
public class NotifyClientToShutdownRequestHeader implements CommandCustomHeader {

    /**
     * notify client to shutdown key
     */
    private String intPointKey;

    /**
     * Accepts every header as is, including a null intPointKey; any validation of the key must
     * happen where the header is read.
     */
    @Override
    public void checkFields() throws RemotingCommandException {

    }

}

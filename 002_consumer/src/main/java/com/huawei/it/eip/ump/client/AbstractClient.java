package com.huawei.it.eip.ump.client;

import com.huawei.it.eip.ump.common.constant.LoggerName;
import com.huawei.it.eip.ump.common.constant.UmpConstants;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;
import com.huawei.it.eip.ump.common.protocol.ResponseCode;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;
import com.huawei.it.eip.ump.common.util.CommonUtils;
import com.huawei.it.eip.ump.common.util.ConvertUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingClient;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the UMP clients: the configuration, the log-in to the UMP name server that yields the
 * connector (RocketMQ name server) address, and the start and shutdown sequence.
 */
public abstract class AbstractClient {

    protected final Logger logger = LoggerFactory.getLogger(LoggerName.CLIENT_LOG_NAME);

    /** Request code of the log-in, set by each kind of client. */
    protected int clientLoginCode;

    private String umpNamesrvUrls;

    private String appId;

    private String appSecret;

    private String topic;

    private String tags;

    private String instanceName;

    private String clientIp = RemotingUtil.getLocalAddress();

    private boolean encryptTransport;

    private String connectorUrl;

    public void start() throws UmpException {
        checkConfig();
        login();
        try {
            startClient();
        } catch (MQClientException e) {
            throw new UmpException("Failed to start " + this + ": " + e.getErrorMessage(), e);
        }
        logger.info("Started {}", this);
    }

    public void shutdown() {
        shutdownClient();
        logger.info("Shut down {}", this);
    }

    protected void startClient() throws MQClientException {
    }

    protected abstract void shutdownClient();

    protected void checkConfig() throws UmpException {
        String[][] required = {{"appId", appId}, {"appSecret", appSecret}, {"topic", topic}, {"umpNamesrvUrls", umpNamesrvUrls}};
        for (String[] item : required) {
            if (CommonUtils.isEmpty(item[1])) {
                throw new UmpException(item[0] + " is required.");
            }
        }
    }

    public Message toUmpMessage(MessageExt mqsMessage) throws UmpException {
        return ConvertUtils.convertMqMessageToUmpMessage(mqsMessage);
    }

    /**
     * Logs in at the first UMP name server that answers; a SUCCESS answer carries the connector
     * address, any other code fails the start.
     */
    private void login() throws UmpException {
        UmpRequestHeader header = new UmpRequestHeader();
        header.setAppId(appId);
        header.setAppSecret(appSecret);
        header.setTopic(topic);
        header.setTags(tags);
        header.setClientIp(clientIp);
        NettyClientConfig config = new NettyClientConfig();
        config.setUseTLS(encryptTransport);
        NettyRemotingClient client = new NettyRemotingClient(config);
        client.start();
        try {
            RemotingCommand response = null;
            Exception lastError = null;
            for (String url : umpNamesrvUrls.split(UmpConstants.SEMICOLON)) {
                try {
                    response = client.invokeSync(url.trim(), RemotingCommand.createRequestCommand(clientLoginCode, header),
                        UmpConstants.TIMEOUT_MILLIS);
                    break;
                } catch (Exception e) {
                    lastError = e;
                    logger.warn("UMP name server {} did not answer: {}", url, e.getMessage());
                }
            }
            if (response == null) {
                throw new UmpException("No UMP name server answered: " + umpNamesrvUrls, lastError);
            }
            if (response.getCode() != ResponseCode.SUCCESS) {
                throw new UmpException("Login refused: " + responseCodeName(response.getCode()) + " " + response.getRemark());
            }
            List<ConnectorInfo> connectors = response.getBody() == null ? null
                : ConnectorInfoWrapper.decode(response.getBody(), ConnectorInfoWrapper.class).getConnectorInfoList();
            if (connectors == null || connectors.isEmpty() || CommonUtils.isEmpty(connectors.get(0).getConnectorUrl())) {
                throw new UmpException("Login answer carries no connector address.");
            }
            connectorUrl = connectors.get(0).getConnectorUrl();
        } finally {
            client.shutdown();
        }
    }

    private static String responseCodeName(int code) {
        for (Field field : ResponseCode.class.getFields()) {
            try {
                if (field.getInt(null) == code) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return String.valueOf(code);
    }

    public String getUmpNamesrvUrls() {
        return umpNamesrvUrls;
    }

    public void setUmpNamesrvUrls(String umpNamesrvUrls) {
        this.umpNamesrvUrls = umpNamesrvUrls;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public boolean isEncryptTransport() {
        return encryptTransport;
    }

    public void setEncryptTransport(boolean encryptTransport) {
        this.encryptTransport = encryptTransport;
    }

    /** The RocketMQ name server address the log-in gave. */
    public String getConnectorUrl() {
        return connectorUrl;
    }

    @Override
    public String toString() {
        return "appId=" + appId + ", topic=" + topic + ", tags=" + tags + ", umpNamesrvUrls=" + umpNamesrvUrls
            + ", instanceName=" + instanceName + ", clientIp=" + clientIp + ", connectorUrl=" + connectorUrl;
    }
}

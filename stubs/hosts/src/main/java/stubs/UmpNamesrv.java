/*
 * Stand-in, not the real service: the UMP name server's consumer log-in on rocketmq-remoting. It
 * answers the log-in with the RocketMQ name-server address when the app id and secret match what
 * it was given, and AUTHENTICATION_FAILED otherwise.
 */
package stubs;

import com.huawei.it.eip.ump.common.message.UmpRequestHeader;
import com.huawei.it.eip.ump.common.protocol.RequestCode;
import com.huawei.it.eip.ump.common.protocol.ResponseCode;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;

import io.netty.channel.ChannelHandlerContext;

import java.io.Closeable;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.rocketmq.remoting.netty.NettyRemotingServer;
import org.apache.rocketmq.remoting.netty.NettyRequestProcessor;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;

public class UmpNamesrv implements Closeable {
    private final NettyRemotingServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String url;

    public UmpNamesrv(int port, String appId, String appSecret, String rocketmqNamesrvAddr) throws Exception {
        NettyServerConfig config = new NettyServerConfig();
        config.setListenPort(port == 0 ? EmbeddedRocketMQ.freePort(false) : port);
        server = new NettyRemotingServer(config);
        server.registerProcessor(RequestCode.CONSUMER_LOGIN, new NettyRequestProcessor() {
            @Override
            public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
                UmpRequestHeader header = (UmpRequestHeader) request.decodeCommandCustomHeader(UmpRequestHeader.class);
                if (!appId.equals(header.getAppId()) || !appSecret.equals(header.getAppSecret())) {
                    return RemotingCommand.createResponseCommand(ResponseCode.AUTHENTICATION_FAILED,
                        "app id or secret is wrong: " + header.getAppId());
                }
                ConnectorInfoWrapper body = new ConnectorInfoWrapper();
                body.setConnectorInfoList(Collections.singletonList(
                    new ConnectorInfo(rocketmqNamesrvAddr, 0L, 0L, 0.0, 0.0, System.currentTimeMillis())));
                RemotingCommand response = RemotingCommand.createResponseCommand(ResponseCode.SUCCESS, null);
                response.setBody(body.encode());
                return response;
            }

            @Override
            public boolean rejectRequest() {
                return false;
            }
        }, executor);
        server.start();
        url = "127.0.0.1:" + config.getListenPort();
    }

    /** The address to give the client as umpNamesrvUrls. */
    public String url() {
        return url;
    }

    @Override
    public void close() {
        server.shutdown();
        executor.shutdownNow();
    }
}

/*
 * Host, not project code: the real RocketMQ name server and broker (rocketmq-namesrv and
 * rocketmq-broker from Maven Central), started in-process on 127.0.0.1 with a temporary store.
 */
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class EmbeddedRocketMQ implements Closeable {
    private final NamesrvController namesrv;
    private final BrokerController broker;
    private final String namesrvAddr;

    public EmbeddedRocketMQ(File dir) throws Exception {
        // as RocketMQ's own start-up does, so the first registration carries the topics
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty("rocketmq.broker.diskSpaceWarningLevelRatio", "0.99");

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort(false));
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        namesrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // the broker also listens on the port two below, its VIP channel
        brokerNetty.setListenPort(freePort(true));
        MessageStoreConfig store = new MessageStoreConfig();
        File storeDir = new File(dir, "store");
        store.setStorePathRootDir(storeDir.getPath());
        store.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
        store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
    }

    public String namesrvAddr() {
        return namesrvAddr;
    }

    @Override
    public void close() {
        broker.shutdown();
        namesrv.shutdown();
    }

    static int freePort(boolean alsoTwoBelow) throws IOException {
        for (int i = 0; i < 50; i++) {
            try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                int port = socket.getLocalPort();
                if (!alsoTwoBelow) {
                    return port;
                }
                try (ServerSocket below = new ServerSocket(port - 2, 50, InetAddress.getLoopbackAddress())) {
                    return port;
                } catch (IOException taken) {
                    // try another
                }
            }
        }
        throw new IOException("no free port");
    }
}

/*
 * Checks three pieces of the common module against real Logback and RocketMQ remoting code. The
 * LoggerFilter turbo filter must escape CR and LF in both the pattern and its arguments, and still
 * deliver each event exactly once. The FixedPermissionLoggerAppender must create its file with
 * mode rw-r----- as soon as setFile is called, even inside a folder that does not exist yet. The
 * connector bodies and the UmpRequestHeader must survive an encode and decode round trip. The
 * tests share only the temporary folder rule.
 */
package com.huawei.it.eip.ump.common;

import static org.junit.Assert.assertEquals;

import com.huawei.it.eip.ump.common.log.FixedPermissionLoggerAppender;
import com.huawei.it.eip.ump.common.log.LoggerFilter;
import com.huawei.it.eip.ump.common.message.UmpRequestHeader;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfo;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorInfoWrapper;
import com.huawei.it.eip.ump.common.protocol.body.ConnectorList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class LoggingAndProtocolTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards, so the permission checks always
     * see newly created files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerFilterWritesEscapedMessageOnce() {
        // This is the process-wide Logback context, so anything added to it can reach other tests
        // in the same JVM.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        LoggerFilter filter = new LoggerFilter();
        filter.start();
        context.addTurboFilter(filter);
        Logger logger = context.getLogger("filter-test");
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        logger.addAppender(appender);
        try {
            logger.info("user {} logged in\r\nfake line", "bob\nadmin");
            logger.info("clean {}", "value");
        } finally {
            // Removes the filter even when logging throws, so later tests log without escaping.
            context.resetTurboFilterList();
        }
        // Two events for two calls shows the filter replaces the message rather than logging the
        // escaped copy beside the original.
        assertEquals(2, appender.list.size());
        // The real line breaks in both the argument and the pattern come out as a backslash
        // followed by n or r, so one call cannot forge a second log line.
        assertEquals("user bob\\nadmin logged in\\r\\nfake line", appender.list.get(0).getFormattedMessage());
        assertEquals("clean value", appender.list.get(1).getFormattedMessage());
    }

    @Test
    public void appenderCreatesItsFileOwnerReadWriteGroupRead() throws Exception {
        File file = new File(folder.getRoot(), "ump.log");
        FixedPermissionLoggerAppender<ILoggingEvent> appender = new FixedPermissionLoggerAppender<ILoggingEvent>();
        appender.setFile(file.getPath());
        // Files.getPosixFilePermissions needs a POSIX file system, so this test cannot pass where
        // none is available.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        // first start: the log folder does not exist yet
        File inNewFolder = new File(folder.getRoot(), "logs/ump.log");
        new FixedPermissionLoggerAppender<ILoggingEvent>().setFile(inNewFolder.getPath());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(inNewFolder.toPath())));
    }

    @Test
    public void bodiesAndHeaderRoundTripThroughRemoting() throws Exception {
        ConnectorInfoWrapper wrapper = new ConnectorInfoWrapper();
        // The positional arguments, as read back below, are the URL, send count 3, a null consumer
        // count, two doubles not checked here, and timestamp 7.
        wrapper.setConnectorInfoList(Collections.singletonList(new ConnectorInfo("127.0.0.1:9876", 3L, null, 0.5, 0.25, 7L)));
        ConnectorInfoWrapper wrapperBack = ConnectorInfoWrapper.decode(wrapper.encode(), ConnectorInfoWrapper.class);
        ConnectorInfo info = wrapperBack.getConnectorInfoList().get(0);
        assertEquals("127.0.0.1:9876", info.getConnectorUrl());
        assertEquals(Long.valueOf(3L), info.getSendMessageCount());
        // A null count must stay null after decoding rather than turning into zero.
        assertEquals(null, info.getConsumerCount());
        assertEquals(7L, info.getLastUpdateTimestamp());

        ConnectorList list = new ConnectorList();
        list.getConnectors().put("c1", new ConnectorInfo("c1", 1L, 2L, 0.1, 0.2, 3L));
        // Runs the same round trip for a map of connectors keyed by name; the third constructor
        // argument comes back as the consumer count.
        assertEquals(Long.valueOf(2L), ConnectorList.decode(list.encode(), ConnectorList.class).getConnectors().get("c1").getConsumerCount());

        UmpRequestHeader header = new UmpRequestHeader();
        header.setAppId("app");
        header.setTopic("T");
        header.setTags("TagA || TagB");
        RemotingCommand request = RemotingCommand.createRequestCommand(18, header);
        ByteBuffer frame = request.encode();
        frame.position(4); // the frame decoder strips the length field before decode
        // slice() makes the new buffer begin at the byte after the length field, which is where
        // decode expects to start.
        RemotingCommand decoded = RemotingCommand.decode(frame.slice());
        // Rebuilds the header from the fields carried with the command; the client IP was never
        // set, so it comes back as null.
        UmpRequestHeader back = (UmpRequestHeader) decoded.decodeCommandCustomHeader(UmpRequestHeader.class);
        assertEquals(18, decoded.getCode());
        assertEquals("app", back.getAppId());
        assertEquals("T", back.getTopic());
        assertEquals("TagA || TagB", back.getTags());
        assertEquals(null, back.getClientIp());
    }
}

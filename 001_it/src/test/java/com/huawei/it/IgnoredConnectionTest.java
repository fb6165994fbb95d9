package com.huawei.it;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.authentication.helper.AuthenticationDelegate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Runs in its own JVM: init.properties and the domains are read when the client loads. */
public class IgnoredConnectionTest {

    @Test
    public void connectionErrorOfAUserTokenIsDecidedOnTheHqAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("hqdomain", "http://127.0.0.1:" + socket.getLocalPort());
        }
        Thread.currentThread().setContextClassLoader(new ClassLoader(getClass().getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream("ishttpconnectionignored=1".getBytes(StandardCharsets.ISO_8859_1));
            }
        });
        try {
            AuthenticationDelegate.getInstance().validateToken("alice", "abct=7".getBytes(StandardCharsets.UTF_8));
            fail("a connection error to an address that is not production is not ignored");
        } catch (AuthException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("SOAError 22"));
        }
    }
}

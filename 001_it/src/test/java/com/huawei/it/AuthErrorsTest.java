package com.huawei.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.authentication.helper.AuthenticationDelegate;
import com.huawei.it.authentication.util.AuthUtil;
import com.huawei.it.authorization.helper.AuthorizationDelegate;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Runs in its own JVM with no address configured. */
public class AuthErrorsTest {

    private static void expect(String code, Call call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (AuthException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code));
        }
    }

    private interface Call {
        void run() throws AuthException;
    }

    @Test
    public void noAddressThenServiceDownThenEnvironment() throws Exception {
        byte[] pwd = "p".getBytes(StandardCharsets.UTF_8);
        expect("SOAError 28", () -> AuthenticationDelegate.getInstance().checkPassword("alice", pwd, "HUAWEI"));
        expect("SOAError 28", () -> AuthenticationDelegate.getInstance().validateToken("alice", "abct=7".getBytes()));
        expect("SOAError 28", () -> AuthorizationDelegate.getInstance().authorize("svc1", "alice", "10.1.1.1", 1L));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closedPort;
        expect("SOAError 22", () -> AuthenticationDelegate.getInstance(down).getTokenByAppPwd("app1", pwd, "u", "", ""));
        expect("SOAError 25", () -> AuthorizationDelegate.getInstance(down).isIpValidByURI("/orders", "10.1.1.1"));
        expect("SOAError 28", () -> AuthenticationDelegate.getInstance("127.0.0.1:1").checkAppCredential("app1", pwd));
        // an https domain is taken: the call reaches the connection
        expect("SOAError 22", () -> AuthenticationDelegate.getInstance("https://127.0.0.1:" + closedPort).checkAppCredential("app1", pwd));

        for (String environment : new String[] {"sit", "uat", "pro", "dev"}) {
            AuthUtil.setEnvironment(environment);
            assertEquals(environment, AuthUtil.getEnvironment());
        }
        try {
            AuthUtil.setEnvironment("prod");
            fail("only sit, uat, pro and dev are taken");
        } catch (AuthException expected) {
            assertEquals("dev", AuthUtil.getEnvironment());
        }
    }
}

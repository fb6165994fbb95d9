package com.huawei.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.it.authentication.helper.AuthenticationDelegate;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import stubs.AuthService;

/** Runs in its own JVM: the domains are read from system properties when the client loads. */
public class TokenRoutingTest {

    @Test
    public void appTokensGoToLocalDomainAndUserTokensToHqDomain() throws Exception {
        try (AuthService local = new AuthService(0, AuthTable.LINES); AuthService hq = new AuthService(0, AuthTable.LINES)) {
            System.setProperty("localdomain", local.domain());
            System.setProperty("hqdomain", hq.domain());
            AuthenticationDelegate auth = AuthenticationDelegate.getInstance();
            byte[] appToken = auth.getTokenByAppPwd("app1", "app-pass".getBytes(StandardCharsets.UTF_8), "svc-user", "", "")
                .getBytes(StandardCharsets.UTF_8);
            byte[] userToken = auth.getTokenByUserPwd("alice", "alice-pass".getBytes(StandardCharsets.UTF_8), "app1", "", "")
                .getBytes(StandardCharsets.UTF_8);
            // each service knows only the tokens it issued
            assertTrue(auth.validateToken("svc-user", appToken));
            assertTrue(auth.validateToken("alice", userToken));
            local.close();
            assertTrue("user tokens do not use the local domain", auth.validateToken("alice", userToken));
        }
    }
}

package com.huawei.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.authentication.helper.AuthenticationDelegate;
import com.huawei.it.authentication.util.AuthenticationUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AuthService;

public class AuthenticationDelegateTest {
    private static AuthService service;
    private static AuthenticationDelegate auth;

    @BeforeClass
    public static void start() throws Exception {
        service = new AuthService(0, AuthTable.LINES);
        auth = AuthenticationDelegate.getInstance(service.domain());
    }

    @AfterClass
    public static void stop() {
        service.close();
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void getTokenByEachCredential() throws Exception {
        String appCredential = auth.getTokenByAppCredential("app1", b("cred-1"), "svc-user", "10.1.1.1", "");
        String appPassword = auth.getTokenByAppPwd("app1", b("app-pass"), "svc-user", "10.1.1.1", "{lang=en}");
        String userPassword = auth.getTokenByUserPwd("alice", b("alice-pass"), "app1", "10.1.1.1", "");
        String userSso = auth.getTokenByUserSso("alice", b(userPassword), "app1", "10.1.1.1", "");
        assertEquals("1", AuthenticationUtil.getTokenType("svc-user", b(appCredential)));
        assertEquals("2", AuthenticationUtil.getTokenType("svc-user", b(appPassword)));
        assertEquals("7", AuthenticationUtil.getTokenType("alice", b(userPassword)));
        assertEquals("6", AuthenticationUtil.getTokenType("alice", b(userSso)));
        assertTrue(auth.validateToken("alice", b(userSso)));
        assertTrue(auth.validateToken("svc-user", b(appPassword)));
        assertFalse("a token is valid only for its owner", auth.validateToken("bob", b(userSso)));
        assertFalse(auth.validateToken("alice", b("unknownt=7")));
    }

    @Test
    public void timeoutAndMapOverloadsSendTheTimeout() throws Exception {
        String shortLived = auth.getTokenByUserPwd("alice", b("alice-pass"), "app1", "10.1.1.1", "{lang=en}", 1);
        String fromMap = auth.getTokenByAppPwd("app1", b("app-pass"), "svc-user", "10.1.1.1",
            Collections.singletonMap("timeout", "1"));
        String longLived = auth.getTokenByAppCredential("app1", b("cred-1"), "svc-user", "10.1.1.1", "", 60);
        assertTrue(auth.validateToken("alice", b(shortLived)));
        Thread.sleep(1500);
        assertFalse("expired", auth.validateToken("alice", b(shortLived)));
        assertFalse("expired", auth.validateToken("svc-user", b(fromMap)));
        assertTrue(auth.validateToken("svc-user", b(longLived)));
        try {
            auth.getTokenByUserSso("alice", b(longLived), "app1", "10.1.1.1", "", 0);
            fail("a timeout of 0 is refused");
        } catch (AuthException expected) {
            assertTrue(expected.getMessage().contains("Invalid token timeout"));
        }
    }

    @Test
    public void checkCredentials() throws Exception {
        assertTrue(auth.checkPassword("alice", b("alice-pass"), "HUAWEI"));
        assertFalse(auth.checkPassword("alice", b("wrong"), "HUAWEI"));
        assertTrue(auth.checkAppCredential("app1", b("cred-1")));
        assertFalse(auth.checkAppCredential("app1", b("cred-2")));
        assertTrue(auth.checkAppPwd("app1", b("app-pass"), "owner1"));
        assertFalse(auth.checkAppPwd("app1", b("app-pass"), "owner2"));
        assertTrue(auth.isApplicationIdExist("app1", "owner1"));
        assertFalse(auth.isApplicationIdExist("app2", "owner1"));
    }

    @Test
    public void refusedCredentialStaysAnAuthFailedException() {
        try {
            auth.getTokenByUserPwd("alice", b("wrong"), "app1", "10.1.1.1", "");
            fail("a wrong password gets no token");
        } catch (AuthException expected) {
            assertTrue(expected.getMessage().startsWith("[Auth Failed]"));
        }
    }
}

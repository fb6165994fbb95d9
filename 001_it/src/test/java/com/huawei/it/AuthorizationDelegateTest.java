package com.huawei.it;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.it.authorization.helper.AuthorizationDelegate;

import org.junit.Test;

import stubs.AuthService;

public class AuthorizationDelegateTest {

    @Test
    public void eightChecksAnswerFromTheRules() throws Exception {
        try (AuthService service = new AuthService(0, AuthTable.LINES)) {
            AuthorizationDelegate authz = AuthorizationDelegate.getInstance(service.domain());
            assertTrue(authz.authorize("svc1", "alice", "10.1.2.3", 1500));
            assertFalse(authz.authorize("svc1", "carol", "10.1.2.3", 1500));
            assertFalse(authz.authorize("svc1", "alice", "10.2.2.3", 1500));
            assertFalse(authz.authorize("svc1", "alice", "10.1.2.3", 2500));
            assertTrue(authz.authorizeByURI("/orders", "bob", "10.1.9.9", 1000));
            assertFalse(authz.authorizeByURI("/invoices", "bob", "10.1.9.9", 1000));
            assertTrue(authz.isIpValidByServiceId("svc1", "10.1.0.1"));
            assertFalse(authz.isIpValidByURI("/orders", "192.168.0.1"));
            assertTrue(authz.isTimeValidByURI("/orders", 2000));
            assertFalse(authz.isTimeValidByServiceId("svc1", 999));
            assertTrue(authz.isServiceGroupMemberByURI("/orders", "alice"));
            assertFalse(authz.isServiceGroupMemberById("svc1", "carol"));
        }
    }
}

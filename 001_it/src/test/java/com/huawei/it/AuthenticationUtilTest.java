package com.huawei.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.it.auth.exception.AuthException;
import com.huawei.it.authentication.util.AuthenticationUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class AuthenticationUtilTest {

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void readsNewAndOldTokensOffline() throws Exception {
        assertTrue(AuthenticationUtil.isToken("u", b("abcdt=7")));
        assertEquals("6", AuthenticationUtil.getTokenType("u", b("abcdt=6")));
        assertEquals("abcd", AuthenticationUtil.getPureToken("u", b("abcdt=6")));
        Map<String, String> info = AuthenticationUtil.getTokenInfo("u", b("xyzt=1"));
        assertEquals("1", info.get("tokeType"));
        assertEquals("xyz", info.get("tokenValue"));

        assertFalse(AuthenticationUtil.isToken("u", b("abcdt=9")));
        assertFalse(AuthenticationUtil.isToken("u", b("old-style-token")));
        assertEquals("0", AuthenticationUtil.getTokenType("u", b("old-style-token")));
        assertEquals("old-style-token", AuthenticationUtil.getPureToken("u", b("old-style-token")));
    }

    @Test
    public void nullIsRejected() {
        try {
            AuthenticationUtil.isToken("u", null);
            fail();
        } catch (AuthException expected) {
            // expected
        }
        try {
            AuthenticationUtil.getPwdEncryted(null);
            fail();
        } catch (AuthException expected) {
            // expected
        }
    }
}

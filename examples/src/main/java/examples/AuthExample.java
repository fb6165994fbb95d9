/*
 * Reads a table from the classpath resource auth-table.txt, starts a local AuthService with it,
 * and calls it the way a client would. It requests one token with an application password and one
 * with a user password, then validates both. It also checks a wrong password and asks whether the
 * user may use a service. Each result is printed, and the service is closed when main ends.
 */
package examples;

import com.huawei.it.authentication.helper.AuthenticationDelegate;
import com.huawei.it.authorization.helper.AuthorizationDelegate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import stubs.AuthService;

/**
 * Starts the authentication and authorization stand-in with the table in auth-table.txt, then uses
 * the client as a caller would.
 */
public class AuthExample {
    public static void main(String[] args) throws Exception {
        List<String> table;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            AuthExample.class.getResourceAsStream("/auth-table.txt"), StandardCharsets.UTF_8))) {
            // Blank and whitespace-only lines are dropped before the table is handed over.
            table = reader.lines().filter(line -> !line.trim().isEmpty()).collect(Collectors.toList());
        }
        try (AuthService service = new AuthService(0, table)) {
            // Both delegates are looked up by the running service's domain.
            AuthenticationDelegate auth = AuthenticationDelegate.getInstance(service.domain());
            // Passwords go in as UTF-8 bytes through the bytes helper.
            String appToken = auth.getTokenByAppPwd("orders-app", bytes("orders-password"), "batch", "127.0.0.1", "");
            System.out.println("app token: " + appToken);
            String userToken = auth.getTokenByUserPwd("alice", bytes("alice-password"), "orders-app", "127.0.0.1", "{lang=en}", 600);
            System.out.println("user token: " + userToken);
            System.out.println("app token valid: " + auth.validateToken("batch", bytes(appToken)));
            System.out.println("user token valid: " + auth.validateToken("alice", bytes(userToken)));
            System.out.println("wrong password accepted: " + auth.checkPassword("alice", bytes("guess"), "HUAWEI"));

            AuthorizationDelegate authz = AuthorizationDelegate.getInstance(service.domain());
            // Passes the current time in milliseconds as the request time.
            System.out.println("alice may use orders-svc: "
                + authz.authorize("orders-svc", "alice", "127.0.0.1", System.currentTimeMillis()));
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * Stand-in, not the real service: one small HTTP server on 127.0.0.1 standing in for the file
 * server, the object storage, the IAM token service, the XDM file API and the store of large
 * message bodies. It serves the files of one folder and computes every answer from the files and
 * the request.
 */
package stubs;

import com.alibaba.fastjson.JSONPath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Paths: {@code /files/NAME} (plain files and object storage, HEAD and GET with Range),
 * {@code POST /v3/auth/tokens} (IAM token), {@code /rdm/basic/api/file/{id}/info} and
 * {@code /rdm/basic/api/file/downloadFile} (XDM, X-Auth-Token required).
 */
public class FileServer implements Closeable {
    private static final DateTimeFormatter EXPIRES =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");

    private final File folder;
    private final String[] iamAccount;
    private final HttpServer server;
    private final Map<String, LocalDateTime> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private final AtomicLong bytesServed = new AtomicLong();
    private final AtomicInteger rangeRequests = new AtomicInteger();
    private volatile long tokenLifetimeSeconds = 3600;
    private volatile long chunkDelayMillis;

    /**
     * @param iamAccount domain, user, password and project that the token endpoint accepts
     */
    public FileServer(File folder, int port, String... iamAccount) throws IOException {
        this.folder = folder;
        this.iamAccount = iamAccount;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", exchange -> handle(exchange, () -> serveFile(exchange,
            exchange.getRequestURI().getPath().substring("/files/".length()))));
        server.createContext("/v3/auth/tokens", exchange -> handle(exchange, () -> issueToken(exchange)));
        server.createContext("/rdm/basic/api/file/", exchange -> handle(exchange, () -> xdm(exchange)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Address of a file of the folder. */
    public String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    public int tokensIssued() {
        return tokensIssued.get();
    }

    public int rangeRequests() {
        return rangeRequests.get();
    }

    public long bytesServed() {
        return bytesServed.get();
    }

    public void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Pause after each 8 KiB written, so a download can be interrupted part-way. */
    public void setChunkDelayMillis(long millis) {
        chunkDelayMillis = millis;
    }

    @Override
    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Action action) {
        try {
            action.run();
        } catch (IOException e) {
            // the client went away; nothing to answer
        } finally {
            exchange.close();
        }
    }

    private File file(String name) {
        File file = new File(folder, name);
        return name.isEmpty() || !file.getName().equals(name) || !file.isFile() ? null : file;
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = file(name);
        if (file == null) {
            send(exchange, 404, "no such file: " + name);
            return;
        }
        long size = file.length();
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        exchange.getResponseHeaders().set("Content-MD5", md5(file));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            rangeRequests.incrementAndGet();
            String[] bounds = range.replace("bytes=", "").split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                out.write(buffer, 0, n);
                out.flush();
                bytesServed.addAndGet(n);
                length -= n;
                if (chunkDelayMillis > 0) {
                    try {
                        Thread.sleep(chunkDelayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String[] given = {
            (String) JSONPath.read(body, "$.auth.identity.password.user.domain.name"),
            (String) JSONPath.read(body, "$.auth.identity.password.user.name"),
            (String) JSONPath.read(body, "$.auth.identity.password.user.password"),
            (String) JSONPath.read(body, "$.auth.scope.project.name")};
        if (!"POST".equals(exchange.getRequestMethod()) || !java.util.Arrays.equals(given, iamAccount)) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"authentication failed\"}}");
            return;
        }
        String token = UUID.randomUUID().toString();
        LocalDateTime expires = LocalDateTime.now(ZoneOffset.UTC).plusSeconds(tokenLifetimeSeconds);
        tokens.put(token, expires);
        tokensIssued.incrementAndGet();
        exchange.getResponseHeaders().set("X-Subject-Token", token);
        send(exchange, 201, "{\"token\":{\"expires_at\":\"" + EXPIRES.format(expires) + "\"}}");
    }

    private boolean validToken(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        LocalDateTime expires = token == null ? null : tokens.get(token);
        return expires != null && expires.isAfter(LocalDateTime.now(ZoneOffset.UTC));
    }

    private void xdm(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/downloadFile")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!validToken(exchange)) {
                send(exchange, 401, "{\"result\":\"FAIL\",\"error\":\"invalid token\"}");
            } else if (!"1".equals(query.get("application_id")) || query.get("model_name") == null
                || query.get("attribute_name") == null || query.get("instance_id") == null) {
                send(exchange, 400, "{\"result\":\"FAIL\",\"error\":\"missing parameter\"}");
            } else {
                serveFile(exchange, query.getOrDefault("file_ids", ""));
            }
            return;
        }
        String id = path.substring("/rdm/basic/api/file/".length(), path.length() - "/info".length());
        File file = path.endsWith("/info") ? file(id) : null;
        if (!validToken(exchange)) {
            send(exchange, 200, "{\"result\":\"FAIL\",\"error\":\"invalid token\"}");
        } else if (file == null) {
            send(exchange, 200, "{\"result\":\"FAIL\",\"error\":\"no such file\"}");
        } else {
            exchange.getResponseHeaders().set("Content-MD5", md5(file));
            send(exchange, 200, "{\"result\":\"SUCCESS\",\"data\":[{\"name\":\"" + file.getName()
                + "\",\"fileSize\":" + file.length() + "}]}");
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(File file) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}

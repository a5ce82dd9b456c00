/*
 * Runs a single loopback HTTP server that hands one set of SRI login data to a browser extension.
 * prepare stores a one-time session (random token, user ids, password, company name) that lasts
 * two minutes, and it returns the port and token to the caller. The extension reads that data from
 * /api/v1/sri-credentials with the token, or from /api/v1/sri-credentials-pending with an agent
 * header. A successful read or an expired session clears the data, so each session is served at
 * most once. The server starts when the shared instance is created: it tries a fixed port range
 * first, then an OS-assigned port. ensureAvailable retries the start after a failure or after
 * close.
 */
package com.pritelor.taxengine.modules.sri.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.Executors;

public final class SriBrowserBridgeServer implements AutoCloseable {
    /**
     * Ports are tried in order from PREFERRED_PORT to MAX_PORT inclusive (11 ports) before the
     * server falls back to an OS-assigned port.
     */
    public static final int PREFERRED_PORT = 17341;
    private static final int MAX_PORT = 17351;
    /**
     * This window starts in prepare. Once it passes, a read clears the session instead of
     * returning the data.
     */
    private static final Duration SESSION_TTL = Duration.ofMinutes(2);

    /**
     * Returned by prepare: the port the server is bound to and the token the caller must send as
     * the token query parameter.
     */
    public record BridgeConfig(int port, String token) { }

    /**
     * Holder idiom: the instance, and with it the first server start, is created on the first
     * call, and class initialization makes that creation thread-safe.
     */
    public static SriBrowserBridgeServer shared() {
        return SharedHolder.INSTANCE;
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private volatile int port = -1;
    /**
     * An empty value means the last start attempt succeeded. available() treats any non-blank
     * value as unusable.
     */
    private volatile String startErrorMessage = "";

    /**
     * The session fields are volatile so that handler threads see what prepare wrote. Empty
     * strings together with an EPOCH expiry mean there is no session.
     */
    private volatile String token = "";
    private volatile String primaryUser = "";
    private volatile String additionalUser = "";
    private volatile String password = "";
    private volatile String companyName = "";
    private volatile Instant expiresAt = Instant.EPOCH;

    /**
     * A start failure is stored in startErrorMessage rather than thrown, so shared() still returns
     * an instance whose available() is false.
     */
    private SriBrowserBridgeServer() {
        startServer();
    }

    /**
     * Each call replaces any earlier session with a new token and restarts the two-minute window,
     * so only the newest token is accepted. The ids are trimmed and the password is stored as
     * given. A server that cannot start raises IllegalStateException, and a blank id or password
     * raises IllegalArgumentException.
     */
    public synchronized BridgeConfig prepare(String companyName, String primaryUser, String additionalUser, String password) {
        if (!ensureAvailable()) throw new IllegalStateException(startErrorMessage.isBlank() ? "No se pudo iniciar el puente local SRI." : startErrorMessage);
        String cleanPrimary = nonNull(primaryUser).trim();
        String cleanPassword = nonNull(password);
        if (cleanPrimary.isBlank()) throw new IllegalArgumentException("RUC / identificación requerido.");
        if (cleanPassword.isBlank()) throw new IllegalArgumentException("No existe una clave SRI disponible para autocompletar.");

        this.token = newToken();
        this.companyName = nonNull(companyName);
        this.primaryUser = cleanPrimary;
        this.additionalUser = nonNull(additionalUser).trim();
        this.password = cleanPassword;
        this.expiresAt = Instant.now().plus(SESSION_TTL);
        return new BridgeConfig(port, token);
    }

    /**
     * After close, server is null and port is -1, so this starts a new server rather than
     * reporting the old one.
     */
    public synchronized boolean ensureAvailable() {
        if (available()) return true;
        startServer();
        return available();
    }

    public boolean available() { return server != null && port > 0 && startErrorMessage.isBlank(); }
    public int port() { return port; }
    public String startError() { return startErrorMessage; }

    private synchronized void startServer() {
        // The guard keeps one server per instance. Clearing the message stops an earlier failure
        // text from outliving a successful retry.
        if (server != null) return;
        StringBuilder errors = new StringBuilder();
        startErrorMessage = "";

        for (int candidate = PREFERRED_PORT; candidate <= MAX_PORT; candidate++) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", candidate), 0);
                registerContexts(created);
                created.start();
                server = created;
                port = candidate;
                return;
            } catch (Exception ex) {
                if (errors.length() > 0) errors.append(" | ");
                errors.append(candidate).append(": ").append(errorMessage(ex));
            }
        }

        // No preferred port was free: fall back to an ephemeral one
        try {
            // Port 0 asks the OS for any free port, so the port actually bound has to be read back
            // from the server address.
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            registerContexts(created);
            created.start();
            server = created;
            port = created.getAddress().getPort();
        } catch (Exception ex) {
            // This is reached only after every port in the range and the dynamic attempt have
            // failed. The message lists each per-port error, separated by " | ".
            port = -1;
            startErrorMessage = "No se pudo iniciar el puente local SRI. " + errors + " | dinámico: " + errorMessage(ex);
        }
    }

    private void registerContexts(HttpServer created) {
        created.createContext("/api/v1/sri-credentials", this::handleCredentials);
        created.createContext("/api/v1/sri-credentials-pending", this::handlePendingCredentials);
        created.createContext("/api/v1/sri-ping", this::handlePing);
        // HttpServer requires the executor to be set before start. The threads are daemons, so
        // handlers never keep the JVM running.
        created.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "pritelor-sri-browser-bridge");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * A CORS preflight OPTIONS request gets 204 with no body (length -1). Every other method gets
     * the status JSON, including the current port.
     */
    private void handlePing(HttpExchange exchange) throws IOException {
        addCorsHeaders(exchange);
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        sendJson(exchange, 200, "{\"ok\":true,\"module\":\"SRI\",\"port\":" + port + "}");
    }

    /**
     * Serves the current session without a token: it requires a GET and an X-PRITELOR-Agent header
     * with the extension prefix. An expired session is reported as available:false with status
     * 200, unlike the 410 sent by the token route.
     */
    private void handlePendingCredentials(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method\"}");
            return;
        }
        String agent = exchange.getRequestHeaders().getFirst("X-PRITELOR-Agent");
        if (agent == null || !agent.startsWith("PRITELOR-SRI-EXTENSION-")) {
            sendJson(exchange, 403, "{\"ok\":false,\"error\":\"agent\"}");
            return;
        }
        if (Instant.now().isAfter(expiresAt)) {
            clearSession();
            sendJson(exchange, 200, "{\"ok\":true,\"available\":false}");
            return;
        }
        if (primaryUser.isBlank() || password.isBlank()) {
            sendJson(exchange, 200, "{\"ok\":true,\"available\":false}");
            return;
        }
        String json = "{\"ok\":true,\"available\":true,"
                + "\"primaryId\":\"" + jsonEscape(primaryUser) + "\","
                + "\"additionalUser\":\"" + jsonEscape(additionalUser) + "\","
                + "\"password\":\"" + jsonEscape(password) + "\","
                + "\"companyName\":\"" + jsonEscape(companyName) + "\"}";
        // The session is cleared before the reply is sent, so the data is handed out once even if
        // the write later fails.
        clearSession();
        sendJson(exchange, 200, json);
    }

    /**
     * The checks run in this order: method, token, expiry, data. Because the token is checked
     * before expiry, a request with a wrong token gets 403 and never clears an expired session.
     */
    private void handleCredentials(HttpExchange exchange) throws IOException {
        addCorsHeaders(exchange);
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false,\"error\":\"method\"}");
            return;
        }
        String requestToken = queryParam(exchange.getRequestURI(), "token");
        // A cleared session has an empty token, so every request gets 403 until prepare runs
        // again.
        if (token.isBlank() || requestToken.isBlank() || !tokenMatches(token, requestToken)) {
            sendJson(exchange, 403, "{\"ok\":false,\"error\":\"token\"}");
            return;
        }
        if (Instant.now().isAfter(expiresAt)) {
            clearSession();
            sendJson(exchange, 410, "{\"ok\":false,\"error\":\"expired\"}");
            return;
        }
        if (primaryUser.isBlank() || password.isBlank()) {
            sendJson(exchange, 200, "{\"ok\":true,\"available\":false}");
            return;
        }
        String json = "{\"ok\":true,\"available\":true,"
                + "\"primaryId\":\"" + jsonEscape(primaryUser) + "\","
                + "\"additionalUser\":\"" + jsonEscape(additionalUser) + "\","
                + "\"password\":\"" + jsonEscape(password) + "\","
                + "\"companyName\":\"" + jsonEscape(companyName) + "\"}";
        // A successful read ends the session, so a repeated request with the same token gets 403.
        clearSession();
        sendJson(exchange, 200, json);
    }

    /**
     * The wildcard origin lets cross-origin callers such as an extension page read the responses.
     * no-store and no-cache keep the responses out of caches.
     */
    private void addCorsHeaders(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET,OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
        exchange.getResponseHeaders().set("Cache-Control", "no-store, max-age=0");
        exchange.getResponseHeaders().set("Pragma", "no-cache");
    }

    /**
     * Content-Length has to be the UTF-8 byte count, not the character count: "ñ" is one character
     * but two bytes. close completes the exchange.
     */
    private void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * Reads the raw query and splits it on "&". The first part whose name equals key wins, and its
     * value is URL-decoded. A name without "=" yields "". Example: "token=a%2Bb&x=1" gives "a+b"
     * for token.
     */
    private String queryParam(URI uri, String key) {
        String query = uri == null ? null : uri.getRawQuery();
        if (query == null || query.isBlank()) return "";
        for (String part : query.split("&", -1)) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            if (!key.equals(name)) continue;
            return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    /**
     * 32 random bytes produce 43 base64url characters with no padding (256 bits / 6 bits per
     * character rounds up to 43). The result is URL-safe, so it can go into a query without
     * escaping.
     */
    private String newToken() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * MessageDigest.isEqual compares in time that does not depend on where the first differing
     * byte is; arrays of different length compare false.
     */
    private boolean tokenMatches(String expected, String received) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), received.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The backslash is escaped first so that the backslashes added for quotes and line breaks are
     * not doubled. Only these four characters are escaped.
     */
    private String jsonEscape(String value) {
        return nonNull(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, so each
     * failed port still leaves a readable entry.
     */
    private String errorMessage(Exception ex) {
        String value = ex == null ? "" : ex.getMessage();
        return value == null || value.isBlank() ? (ex == null ? "error" : ex.getClass().getSimpleName()) : value;
    }

    /**
     * Synchronized so that a reset cannot interleave with prepare writing a new session.
     */
    private synchronized void clearSession() {
        token = "";
        primaryUser = "";
        additionalUser = "";
        password = "";
        companyName = "";
        expiresAt = Instant.EPOCH;
    }

    /**
     * stop(0) shuts the server down without waiting for open exchanges. ensureAvailable can start
     * a new server afterwards.
     */
    @Override
    public synchronized void close() {
        clearSession();
        if (server != null) {
            server.stop(0);
            server = null;
            port = -1;
        }
    }

    private static final class SharedHolder {
        private static final SriBrowserBridgeServer INSTANCE = new SriBrowserBridgeServer();
    }
}

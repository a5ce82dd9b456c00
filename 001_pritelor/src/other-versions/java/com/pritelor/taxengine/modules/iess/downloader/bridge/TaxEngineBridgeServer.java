/*
 * Runs a loopback-only HTTP bridge, one per process, through which a Chrome extension agent reads
 * the current download session, portal credentials and license mode, and posts back its progress.
 * Desktop code calls beginConnection to mint a session token and store credentials, then
 * setDownloadSession to describe a batch, then requestDownload to raise the command id. The agent
 * reads these through GET /session and /credentials and reports through POST /status. Shared state
 * lives in atomic references and volatile fields, and each change swaps a whole immutable record,
 * so handler threads and callers never lock each other. The server binds when the singleton is
 * built and can be rebound with ensureAvailable after close.
 */
package com.pritelor.taxengine.modules.iess.downloader.bridge;

import com.pritelor.taxengine.core.license.LicenseClaims;
import com.pritelor.taxengine.core.license.LicenseValidation;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class TaxEngineBridgeServer implements AutoCloseable {
    /**
     * startServer tries this port first, then each port up to LAST_PORT inclusive (eleven in all),
     * before asking the OS for any free port; port() and the ping reply report the one actually
     * bound.
     */
    public static final int PREFERRED_PORT = 17321;
    private static final int LAST_PORT = 17331;

    /**
     * Immutable snapshot of the current session. A jobId of 0 means connected with no batch
     * prepared, which requestDownload rejects. commandId changes only when requestDownload raises
     * it or beginConnection resets it to 0, so a new value marks a new download order.
     */
    public record SessionConfig(
            long jobId,
            String employerName,
            String employerRuc,
            LocalDate from,
            LocalDate to,
            String filter,
            String downloadSubfolder,
            long commandId
    ) {}

    /**
     * Last status of the agent; updatedAt always comes from this server's clock, never from the
     * agent.
     */
    public record AgentStatus(
            boolean connected,
            boolean running,
            String phase,
            int downloaded,
            int errors,
            String message,
            String currentPage,
            String agentVersion,
            String portalRuc,
            Instant updatedAt
    ) {
        /**
         * Starting and reset state: not connected, not running, zero counts and an EPOCH timestamp
         * that any real update will be later than.
         */
        public static AgentStatus idle() {
            return new AgentStatus(false, false, "idle", 0, 0, "Agente Chrome pendiente", "", "", "", Instant.EPOCH);
        }
    }

    /**
     * Holder idiom: class initialization creates INSTANCE once, on the first shared() call, and
     * the constructor then binds the port.
     */
    private static final class SharedHolder {
        private static final TaxEngineBridgeServer INSTANCE = new TaxEngineBridgeServer();
    }

    public static TaxEngineBridgeServer shared() {
        return SharedHolder.INSTANCE;
    }

    private final AtomicReference<SessionConfig> sessionRef = new AtomicReference<>();
    private final AtomicReference<AgentStatus> statusRef = new AtomicReference<>(AgentStatus.idle());
    private final AtomicLong commandCounter = new AtomicLong(0);
    private final SecureRandom random = new SecureRandom();
    private final ModuleLicenseService licenseService = new ModuleLicenseService();
    /**
     * Token that /session, /credentials and /status require in the session header; while it is
     * blank those endpoints always answer 401.
     */
    private volatile String accessToken = "";
    private volatile String username = "";
    private volatile String password = "";
    /**
     * Non-null only while a server is running; written under the object's lock by startServer and
     * close, but read without it by available().
     */
    private HttpServer httpServer;
    /**
     * Non-blank only after every bind attempt failed; available() treats any text here as not
     * available.
     */
    private volatile String startError = "";
    private volatile int boundPort = -1;

    private TaxEngineBridgeServer() {
        startServer();
    }

    /**
     * Rebinds after close or after a failed start; synchronized so two concurrent callers cannot
     * bind two servers.
     */
    public synchronized boolean ensureAvailable() {
        if (available()) return true;
        startServer();
        return available();
    }

    private synchronized void startServer() {
        // Keeps an already running server; without this a second call would bind a second port.
        if (httpServer != null) return;
        startError = "";
        StringBuilder attempts = new StringBuilder();
        for (int candidate = PREFERRED_PORT; candidate <= LAST_PORT; candidate++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", candidate), 0);
                // Contexts are registered before start so no request can reach an unmapped path.
                registerContexts(server);
                server.start();
                this.httpServer = server;
                this.boundPort = candidate;
                return;
            } catch (Exception ex) {
                // Builds "port: reason" entries joined by " | ", e.g. "17321: Address already in
                // use | 17322: ...", for startError.
                if (!attempts.isEmpty()) attempts.append(" | ");
                attempts.append(candidate).append(": ").append(errorMessage(ex));
            }
        }
        // All preferred ports failed: fall back to an OS-assigned port.
        try {
            // Port 0 lets the OS choose; the real port is read back from the server address.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            registerContexts(server);
            server.start();
            this.httpServer = server;
            this.boundPort = server.getAddress().getPort();
        } catch (Exception ex) {
            // Reached only when every fixed port and the dynamic bind failed; startError then
            // lists each attempt.
            this.boundPort = -1;
            startError = "No se pudo iniciar el puente local. " + attempts + " | dinámico: " + errorMessage(ex);
        }
    }

    private void registerContexts(HttpServer server) {
        server.createContext("/api/v1/ping", this::handlePing);
        server.createContext("/api/v1/session", this::handleSession);
        server.createContext("/api/v1/credentials", this::handleCredentials);
        server.createContext("/api/v1/status", this::handleStatus);
        server.createContext("/api/v1/extension-license", this::handleExtensionLicense);
        // Each server gets its own cached pool of daemon threads, so handlers run concurrently and
        // never keep the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "pritelor-iess-bridge");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public boolean available() { return httpServer != null && boundPort > 0 && startError.isBlank(); }
    public int port() { return boundPort; }
    public String startError() { return startError; }
    public String accessToken() { return accessToken; }
    public SessionConfig sessionConfig() { return sessionRef.get(); }
    public AgentStatus agentStatus() { return statusRef.get(); }
    /**
     * Both values must be non-blank; one blank value makes /credentials answer available false.
     */
    public boolean credentialsAvailable() { return !username.isBlank() && !password.isBlank(); }

    public void beginConnection(String employerName, String employerRuc, String downloadSubfolder, String portalUsername, String portalPassword) {
        this.accessToken = generateToken();
        commandCounter.set(0);
        statusRef.set(AgentStatus.idle());
        this.username = nullToEmpty(portalUsername);
        this.password = nullToEmpty(portalPassword);
        sessionRef.set(new SessionConfig(0, employerName, employerRuc, null, null, "TODOS", downloadSubfolder, 0));
    }

    public void setDownloadSession(long jobId, String employerName, String employerRuc, LocalDate from, LocalDate to, String filter, String downloadSubfolder) {
        // Mints a token when no connection was begun, so the session-protected endpoints can serve
        // this session.
        if (accessToken == null || accessToken.isBlank()) accessToken = generateToken();
        SessionConfig previous = sessionRef.get();
        // Keeps the previous commandId so re-describing a batch does not look like a new order;
        // with no previous session the counter's current value is used.
        long commandId = previous == null ? commandCounter.get() : previous.commandId();
        sessionRef.set(new SessionConfig(jobId, employerName, employerRuc, from, to,
                filter == null || filter.isBlank() ? "TODOS" : filter, downloadSubfolder, commandId));
    }

    /**
     * Issues a new download order and returns its id. After beginConnection the counter is 0, so
     * the first call returns 1 and the next returns 2.
     */
    public long requestDownload() {
        SessionConfig current = sessionRef.get();
        if (current == null || current.jobId() <= 0) throw new IllegalStateException("No existe un lote preparado para descargar.");
        long commandId = commandCounter.incrementAndGet();
        sessionRef.set(new SessionConfig(current.jobId(), current.employerName(), current.employerRuc(),
                current.from(), current.to(), current.filter(), current.downloadSubfolder(), commandId));
        // Keeps connection state and counters but sets running false and phase download-requested
        // until the agent posts its own status.
        statusRef.updateAndGet(old -> new AgentStatus(old.connected(), false, "download-requested", old.downloaded(),
                old.errors(), "Orden de descarga enviada.", old.currentPage(), old.agentVersion(), old.portalRuc(), Instant.now()));
        return commandId;
    }

    /**
     * Drops the session, token and credentials while leaving the server bound; afterwards every
     * session-protected endpoint answers 401.
     */
    public void clearConnection() {
        sessionRef.set(null);
        accessToken = "";
        commandCounter.set(0);
        statusRef.set(AgentStatus.idle());
        username = "";
        password = "";
    }

    private void handlePing(HttpExchange exchange) throws IOException {
        // Needs no session token, only the origin check, and reports the bound port and whether a
        // session exists.
        if (!authorize(exchange, false)) return;
        SessionConfig session = sessionRef.get();

        sendJson(exchange, 200,
                "{\"ok\":true,\"product\":\"" + escapeJson("PRITELOR GESTIÓN 360") + "\",\"version\":\"" + escapeJson("2.2.19") + "\"," +
                "\"module\":\"Novedades IESS\",\"moduleVersion\":\"" + escapeJson("1.0.9") + "\"," +
                "\"port\":" + boundPort + ",\"activeSession\":" + String.valueOf(session != null) + "}");
    }

    private void handleSession(HttpExchange exchange) throws IOException {
        // Preflight requests get 204 with the CORS headers before any token check, because
        // browsers send preflights without custom headers.
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            if (!authorize(exchange, false)) return;
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (!authorize(exchange, true)) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false}");
            return;
        }

        SessionConfig session = sessionRef.get();
        if (session == null) {
            sendJson(exchange, 200, "{\"ok\":false,\"active\":false}");
            return;
        }
        // Any authorized read of an active session marks the agent connected and refreshes
        // updatedAt, leaving all other fields unchanged.
        statusRef.updateAndGet(old -> new AgentStatus(true, old.running(), old.phase(), old.downloaded(),
                old.errors(), old.message(), old.currentPage(), old.agentVersion(), old.portalRuc(), Instant.now()));

        sendJson(exchange, 200,
                "{\"ok\":true,\"active\":true,\"jobId\":" + session.jobId() + "," +
                "\"employerName\":\"" + escapeJson(session.employerName()) + "\",\"employerRuc\":\"" + escapeJson(session.employerRuc()) + "\"," +
                "\"from\":\"" + (session.from() == null ? "" : session.from()) + "\"," +
                "\"to\":\"" + (session.to() == null ? "" : session.to()) + "\"," +
                "\"filter\":\"" + escapeJson(session.filter()) + "\",\"downloadSubfolder\":\"" + escapeJson(session.downloadSubfolder()) + "\"," +
                  "\"credentialsAvailable\":" + String.valueOf(credentialsAvailable()) + "," +
                "\"commandId\":" + session.commandId() + "}");
    }

    private void handleCredentials(HttpExchange exchange) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            if (!authorize(exchange, false)) return;
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (!authorize(exchange, true)) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false}");
            return;
        }
        if (!credentialsAvailable()) {
            sendJson(exchange, 200, "{\"ok\":true,\"available\":false}");
            return;
        }
        sendJson(exchange, 200, "{\"ok\":true,\"available\":true,\"username\":\"" + escapeJson(username)
                + "\",\"password\":\"" + escapeJson(password) + "\"}");
    }

    private void handleExtensionLicense(HttpExchange exchange) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            if (!authorize(exchange, false)) return;
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        // Like ping, this endpoint checks only the origin and needs no session token.
        if (!authorize(exchange, false)) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false}");
            return;
        }

        // Re-evaluates the license on every request, so a change shows up on the next call.
        LicenseValidation licenseValidation = licenseService.refresh();
        // Only these statuses block; any other status leads to FULL or DEMO, depending on whether
        // the module is enabled.
        boolean blocked = switch (licenseValidation.status()) {
            case INVALID_SIGNATURE, WRONG_PRODUCT, WRONG_DEVICE, CLOCK_ROLLBACK,
                 UNSUPPORTED_SCHEMA, INVALID_FORMAT -> true;
            default -> false;
        };
        LicenseClaims claims = licenseValidation.claims();
        // licensed depends only on claims being present and not blocked, while gestionValid
        // reports validity separately.
        boolean licensed = claims != null && !blocked;
        boolean documentsLicensed = !blocked && licenseService.isEnabled("SRI_DOCUMENTOS_EMITIDOS");
        // Precedence is BLOCKED, then FULL (module enabled), then DEMO.
        String mode = blocked ? "BLOCKED" : documentsLicensed ? "FULL" : "DEMO";
        String message;
        if (blocked) {
            message = licenseValidation.message() == null || licenseValidation.message().isBlank()
                    ? "La licencia de PRITELOR GESTIÓN 360 fue bloqueada por seguridad."
                    : licenseValidation.message();
        } else if (documentsLicensed) {
            message = "PRITELOR Documentos Tributarios habilitado. Extensión en modo completo.";
        } else {
            message = "PRITELOR Documentos Tributarios no tiene una licencia vigente. La extensión funciona en modo demostración.";
        }
        String expiryDate = licenseExpiry(claims, "SRI_DOCUMENTOS_EMITIDOS");
        // A blocked license allows no concurrent downloads; otherwise the reply allows 3.
        int maxConcurrentDownloads = blocked ? 0 : 3;

        sendJson(exchange, 200,
                "{\"ok\":true,\"product\":\"SCGTT_GESTION_360\",\"licensed\":" + licensed
                        + ",\"mode\":\"" + mode + "\""
                        + ",\"module\":\"SRI_DOCUMENTOS_EMITIDOS\""
                        + ",\"moduleLicensed\":" + documentsLicensed
                        + ",\"documentsLicensed\":" + documentsLicensed
                        + ",\"gestionValid\":" + licenseValidation.valid()
                        + ",\"maxConcurrentDownloads\":" + maxConcurrentDownloads
                        + (claims == null ? "" : ",\"customerName\":\""
                        + escapeJson(claims.customerName()) + "\",\"licenseId\":\"" + escapeJson(claims.licenseId()) + "\"")
                        + (expiryDate.isBlank() ? "" : ",\"expiresAt\":\"" + escapeJson(expiryDate) + "\"")
                        + ",\"message\":\"" + escapeJson(message) + "\"}");
    }

    /**
     * Returns the last valid local date for a module, or empty when there are no claims or no
     * expiry. Schema 2 and later read the module's own entitlement; older schemas use the
     * license-wide expiry.
     */
    private String licenseExpiry(LicenseClaims claims, String moduleCode) {
        if (claims == null) return "";
        Instant expiresAt = claims.schema() >= 2
                ? claims.entitlement(moduleCode).map(entitlement -> entitlement.expiresAt()).orElse(null)
                : claims.expiresAt();
        if (expiresAt == null) return "";
        // Subtracting one second makes an expiry at local midnight starting day D report day D-1
        // as the last valid day.
        return expiresAt.minusSeconds(1)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .toString();
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            if (!authorize(exchange, false)) return;
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        // Status reports need the session token, unlike ping and license.
        if (!authorize(exchange, true)) return;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, "{\"ok\":false}");
            return;
        }

        // The body is form-encoded. Missing or non-numeric fields default to running false, phase
        // idle and counts 0, and the whole status is replaced with connected true.
        Map<String, String> values = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        AgentStatus status = new AgentStatus(
                true,
                parseBoolean(values.get("running")),
                values.getOrDefault("phase", "idle"),
                parseIntOrZero(values.get("downloaded")),
                parseIntOrZero(values.get("errors")),
                values.getOrDefault("message", ""),
                values.getOrDefault("currentPage", ""),
                values.getOrDefault("agentVersion", ""),
                values.getOrDefault("portalRuc", ""),
                Instant.now()
        );
        statusRef.set(status);
        sendJson(exchange, 200, "{\"ok\":true}");
    }

    private boolean authorize(HttpExchange exchange, boolean requireSession) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Requests that carry no Origin header pass this check; a present Origin must use the
        // chrome-extension scheme or gets 403.
        if (origin != null && !origin.startsWith("chrome-extension://")) {
            sendJson(exchange, 403, "{\"ok\":false,\"error\":\"origin\"}");
            return false;
        }
        if (requireSession) {
            String provided = exchange.getRequestHeaders().getFirst("X-PRITELOR-Session");
            String token = this.accessToken;
            // A blank token, as before beginConnection or after clearConnection, rejects every
            // caller with 401.
            if (token == null || token.isBlank() || provided == null || !constantTimeEquals(token, provided)) {
                sendJson(exchange, 401, "{\"ok\":false,\"error\":\"session-token-required\"}");
                return false;
            }
        }
        if (origin != null) {
            // Echoes the caller's extension origin so the browser accepts the CORS response.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
        }
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, X-PRITELOR-Session");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        return true;
    }

    private String generateToken() {
        // 32 random bytes encode to 43 base64url characters without padding.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * XOR differences are accumulated over all bytes, so running time does not depend on where the
     * first mismatch is; only a length mismatch returns early.
     */
    private boolean constantTimeEquals(String expected, String actual) {
        byte[] expectedBytes = expected.getBytes(StandardCharsets.UTF_8);
        byte[] actualBytes = actual.getBytes(StandardCharsets.UTF_8);
        if (expectedBytes.length != actualBytes.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < expectedBytes.length; i++) {
            diff |= expectedBytes[i] ^ actualBytes[i];
        }
        return diff == 0;
    }

    private void sendJson(HttpExchange exchange, int statusCode, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is known in advance, so the response is sent with a fixed Content-Length, and
        // close ends the exchange.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Example: "a=1&b" gives {a="1", b=""}. Duplicate keys keep the last value, and an empty body
     * gives an empty map, because its single blank piece is skipped.
     */
    private Map<String, String> parseForm(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isBlank()) continue;
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            values.put(urlDecode(key), urlDecode(value));
        }
        return values;
    }

    private String urlDecode(String value) {
        // Turns "+" into a space; a malformed percent escape throws IllegalArgumentException,
        // which propagates out of handleStatus.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * A null value, "abc" or "1.5" all yield 0; "12" yields 12.
     */
    private int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    private boolean parseBoolean(String value) {
        // Accepts "true" in any letter case, or "1"; every other value, including null, is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private String escapeJson(String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled.
        return String.valueOf(value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private String errorMessage(Exception ex) {
        String message = ex.getMessage();
        // Falls back to the exception's simple class name when it has no message.
        return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
    }

    @Override
    public synchronized void close() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
        httpServer = null;
        boundPort = -1;
        username = "";
        password = "";
    }
}

/*
 * Runs a loopback-only HTTP bridge that a browser extension polls for the current download job,
 * stored portal credentials and license mode, and to which it posts its progress. The desktop side
 * calls beginConnection to mint a session token and store credentials, setDownloadSession to
 * describe a job, and requestDownload to raise a command id that the extension reads from the
 * session endpoint; clearConnection or close wipes this state. Session and agent status live in
 * atomic references and the token and credentials in volatile fields, so handler threads and
 * callers share them without locks; only start, ensureAvailable and close synchronize. Every
 * handler first runs allow, which checks the origin and, for three endpoints, the session token.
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

    public static final int PREFERRED_PORT = 17321;
    private static final int MAX_FALLBACK_PORT = 17331;

    /**
     * A null session means no connection is active, which ping and the session endpoint report to
     * the extension.
     */
    private final AtomicReference<SessionConfig> session = new AtomicReference<>();
    private final AtomicReference<AgentStatus> status = new AtomicReference<>(AgentStatus.idle());
    /**
     * Reset to 0 by beginConnection and clearConnection and incremented only by requestDownload,
     * so command ids restart at 1 for each connection.
     */
    private final AtomicLong commandSeq = new AtomicLong(0);
    private final SecureRandom secureRandom = new SecureRandom();
    private final ModuleLicenseService licenseService = new ModuleLicenseService();
    /**
     * While blank, allow rejects every token-protected endpoint with 401.
     */
    private volatile String accessToken = "";
    private volatile String credentialUsername = "";
    private volatile String credentialPassword = "";
    /**
     * Assigned only inside the synchronized start and close, and left null when every bind attempt
     * fails.
     */
    private HttpServer server;
    private volatile String startError = "";
    private volatile int port = -1;

    /**
     * The holder idiom defers construction, and with it binding the socket, to the first call, and
     * the JVM's class initialization makes that happen exactly once.
     */
    public static TaxEngineBridgeServer shared() {
        return Holder.INSTANCE;
    }

    private TaxEngineBridgeServer() {
        start();
    }

    /** Reinicia el puente si no está disponible. */
    public synchronized boolean ensureAvailable() {
        // start returns at once while a server exists, so this only retries after a failed start
        // or a close.
        if (available()) return true;
        start();
        return available();
    }

    private synchronized void start() {
        if (server != null) return;
        startError = "";
        StringBuilder errors = new StringBuilder();
        // Tries each port from the preferred one to the fallback bound inclusive, 11 candidates; a
        // bind failure appends "port: message" to errors and moves on, and the first success
        // returns.
        for (int candidate = PREFERRED_PORT; candidate <= MAX_FALLBACK_PORT; candidate++) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", candidate), 0);
                // Contexts and executor are set before start so no request arrives at an
                // unconfigured server.
                configure(created);
                created.start();
                server = created;
                port = candidate;
                return;
            } catch (Exception ex) {
                if (errors.length() > 0) errors.append(" | ");
                errors.append(candidate).append(": ").append(message(ex));
            }
        }
        // Último intento: el SO elige un puerto libre.
        try {
            // Port 0 lets the OS choose, so the real port must be read back from the bound
            // address.
            HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            configure(created);
            created.start();
            server = created;
            port = created.getAddress().getPort();
        } catch (Exception ex) {
            // server stays null here, so available is false and a later ensureAvailable can retry.
            port = -1;
            startError = "No se pudo iniciar el puente local. " + errors + " | dinámico: " + message(ex);
        }
    }

    private void configure(HttpServer created) {
        created.createContext("/api/v1/ping", this::ping);
        created.createContext("/api/v1/session", this::session);
        created.createContext("/api/v1/credentials", this::credentials);
        created.createContext("/api/v1/status", this::status);
        created.createContext("/api/v1/extension-license", this::extensionLicense);
        // Each created server gets its own cached pool of daemon threads, so handlers run
        // concurrently and never keep the JVM alive.
        created.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pritelor-iess-bridge");
            t.setDaemon(true);
            return t;
        }));
    }

    public boolean available() {
        return server != null && port > 0 && startError.isBlank();
    }

    public int port() { return port; }
    public String startError() { return startError; }

    public String accessToken() { return accessToken; }

    public SessionConfig sessionConfig() {
        return session.get();
    }

    public AgentStatus agentStatus() { return status.get(); }

    public boolean credentialsAvailable() {
        return !credentialUsername.isBlank() && !credentialPassword.isBlank();
    }

    /**
     * A fresh token locks out any extension holding the old one; jobId 0 means no batch is
     * prepared, so requestDownload throws until setDownloadSession supplies a positive job. Null
     * credentials are stored as empty strings.
     */
    public void beginConnection(String employerName, String employerRuc, String downloadSubfolder, String username, String password) {
        accessToken = newToken();
        commandSeq.set(0);
        status.set(AgentStatus.idle());
        credentialUsername = safe(username);
        credentialPassword = safe(password);
        session.set(new SessionConfig(0, employerName, employerRuc, null, null, "TODOS", downloadSubfolder, 0));
    }

    public void setDownloadSession(long jobId, String employerName, String employerRuc, LocalDate from, LocalDate to, String filter, String downloadSubfolder) {
        // An existing token is kept, so an extension already connected stays authorized when the
        // job changes.
        if (accessToken == null || accessToken.isBlank()) accessToken = newToken();
        SessionConfig current = session.get();
        long cmd = current == null ? commandSeq.get() : current.commandId();
        session.set(new SessionConfig(jobId, employerName, employerRuc, from, to, filter == null || filter.isBlank() ? "TODOS" : filter, downloadSubfolder, cmd));
    }

    public long requestDownload() {
        SessionConfig s = session.get();
        if (s == null || s.jobId() <= 0) {
            throw new IllegalStateException("No existe un lote preparado para descargar.");
        }
        // After beginConnection the counter is 0, so the first order returns 1 and the next 2; the
        // extension spots a new order by a changed commandId.
        long cmd = commandSeq.incrementAndGet();
        session.set(new SessionConfig(s.jobId(), s.employerName(), s.employerRuc(), s.from(), s.to(), s.filter(), s.downloadSubfolder(), cmd));
        // Marks the agent not running with phase download-requested while keeping its counters,
        // until the extension posts fresh status.
        status.updateAndGet(old -> new AgentStatus(old.connected(), false, "download-requested", old.downloaded(), old.errors(), "Orden de descarga enviada.", old.currentPage(), old.agentVersion(), old.portalRuc(), Instant.now()));
        return cmd;
    }

    /**
     * Blanking the token makes allow refuse the session, credentials and status endpoints with
     * 401.
     */
    public void clearConnection() {
        session.set(null);
        accessToken = "";
        commandSeq.set(0);
        status.set(AgentStatus.idle());
        credentialUsername = "";
        credentialPassword = "";
    }

    private void ping(HttpExchange x) throws IOException {
        // No token is needed, so the extension can probe ports to find the bridge before it has
        // one.
        if (!allow(x, false)) return;
        SessionConfig s = session.get();
        json(x, 200, "{\"ok\":true,\"product\":\"" + esc("PRITELOR GESTIÓN 360") + "\",\"version\":\"" + esc("2.2.19") + "\",\"module\":\"Novedades IESS\",\"moduleVersion\":\"" + esc("1.0.9") + "\",\"port\":" + port + ",\"activeSession\":" + (s != null) + "}");
    }

    private void session(HttpExchange x) throws IOException {
        // A CORS preflight does not carry X-PRITELOR-Session, so it is checked for origin only.
        // Length -1 sends 204 with no body.
        if ("OPTIONS".equalsIgnoreCase(x.getRequestMethod())) {
            if (allow(x, false)) {
                x.sendResponseHeaders(204, -1);
                x.close();
            }
            return;
        }

        // The actual GET still needs the token, unlike the preflight above.
        if (!allow(x, true)) return;
        if (!"GET".equalsIgnoreCase(x.getRequestMethod())) {
            json(x, 405, "{\"ok\":false}");
            return;
        }

        SessionConfig s = session.get();
        if (s == null) {
            json(x, 200, "{\"ok\":false,\"active\":false}");
            return;
        }

        // Each poll marks the agent connected and refreshes updatedAt, so polling also serves as a
        // heartbeat.
        status.updateAndGet(old -> new AgentStatus(true, old.running(), old.phase(), old.downloaded(), old.errors(), old.message(), old.currentPage(), old.agentVersion(), old.portalRuc(), Instant.now()));
        String body = "{\"ok\":true,\"active\":true,"
                + "\"jobId\":" + s.jobId() + ","
                + "\"employerName\":\"" + esc(s.employerName()) + "\","
                + "\"employerRuc\":\"" + esc(s.employerRuc()) + "\","
                + "\"from\":\"" + String.valueOf(s.from() == null ? "" : s.from()) + "\","
                + "\"to\":\"" + String.valueOf(s.to() == null ? "" : s.to()) + "\","
                + "\"filter\":\"" + esc(s.filter()) + "\","
                + "\"downloadSubfolder\":\"" + esc(s.downloadSubfolder()) + "\","
                + "\"credentialsAvailable\":" + credentialsAvailable() + ","
                + "\"commandId\":" + s.commandId() + "}";
        json(x, 200, body);
    }

    private void credentials(HttpExchange x) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(x.getRequestMethod())) {
            if (allow(x, false)) {
                x.sendResponseHeaders(204, -1);
                x.close();
            }
            return;
        }
        if (!allow(x, true)) return;
        if (!"GET".equalsIgnoreCase(x.getRequestMethod())) {
            json(x, 405, "{\"ok\":false}");
            return;
        }

        if (!credentialsAvailable()) {
            json(x, 200, "{\"ok\":true,\"available\":false}");
            return;
        }

        // Username and password are sent as JSON strings, escaped by esc.
        json(x, 200, "{\"ok\":true,\"available\":true,\"username\":\"" + esc(credentialUsername) + "\",\"password\":\"" + esc(credentialPassword) + "\"}");
    }

    private void extensionLicense(HttpExchange x) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(x.getRequestMethod())) {
            if (allow(x, false)) {
                x.sendResponseHeaders(204, -1);
                x.close();
            }
            return;
        }
        // Only the origin is checked, so the extension can learn its mode before any connection
        // exists.
        if (!allow(x, false)) return;
        if (!"GET".equalsIgnoreCase(x.getRequestMethod())) {
            json(x, 405, "{\"ok\":false}");
            return;
        }

        // The license is revalidated on every request rather than cached here.
        LicenseValidation validation = licenseService.refresh();
        boolean securityBlocked = switch (validation.status()) {
            // These statuses force BLOCKED mode and zero downloads; any other status is not a
            // block, and licensed then depends only on claims being present.
            case INVALID_SIGNATURE, WRONG_PRODUCT, WRONG_DEVICE, CLOCK_ROLLBACK, UNSUPPORTED_SCHEMA, INVALID_FORMAT -> true;
            default -> false;
        };
        LicenseClaims c = validation.claims();
        boolean gestionLicensed = c != null && !securityBlocked;
        boolean moduleLicensed = !securityBlocked && licenseService.isEnabled("SRI_DOCUMENTOS_EMITIDOS");
        // Blocked outranks everything; otherwise an enabled module gives FULL and anything else
        // DEMO.
        String mode = securityBlocked ? "BLOCKED" : moduleLicensed ? "FULL" : "DEMO";
        String message = securityBlocked
                ? (validation.message() == null || validation.message().isBlank() ? "La licencia de PRITELOR GESTIÓN 360 fue bloqueada por seguridad." : validation.message())
                : moduleLicensed
                ? "PRITELOR Documentos Tributarios habilitado. Extensión en modo completo."
                : "PRITELOR Documentos Tributarios no tiene una licencia vigente. La extensión funciona en modo demostración.";
        String expires = moduleExpirationDate(c, "SRI_DOCUMENTOS_EMITIDOS");
        // Any mode other than BLOCKED allows 3 concurrent downloads.
        int maxDownloads = securityBlocked ? 0 : 3;
        json(x, 200, "{\"ok\":true,"
                + "\"product\":\"SCGTT_GESTION_360\","
                + "\"licensed\":" + gestionLicensed + ","
                + "\"mode\":\"" + mode + "\","
                + "\"module\":\"SRI_DOCUMENTOS_EMITIDOS\","
                + "\"moduleLicensed\":" + moduleLicensed + ","
                + "\"documentsLicensed\":" + moduleLicensed + ","
                + "\"gestionValid\":" + validation.valid() + ","
                + "\"maxConcurrentDownloads\":" + maxDownloads
                + (c == null ? "" : ",\"customerName\":\"" + esc(c.customerName()) + "\",\"licenseId\":\"" + esc(c.licenseId()) + "\"")
                + (expires.isBlank() ? "" : ",\"expiresAt\":\"" + esc(expires) + "\"")
                + ",\"message\":\"" + esc(message) + "\"}");
    }

    /**
     * Schema 2 and later read the expiry of the named module's entitlement, older schemas the
     * license-wide expiry; a missing claim or entitlement gives an empty string.
     */
    private String moduleExpirationDate(LicenseClaims claims, String moduleCode) {
        if (claims == null) return "";
        Instant end = claims.schema() >= 2
                ? claims.entitlement(moduleCode).map(entitlement -> entitlement.expiresAt()).orElse(null)
                : claims.expiresAt();
        if (end == null) return "";
        // Subtracting one second turns an exclusive end at local midnight into the prior day,
        // shown as the last valid day in the system time zone.
        return end.minusSeconds(1).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private void status(HttpExchange x) throws IOException {
        if ("OPTIONS".equalsIgnoreCase(x.getRequestMethod())) {
            if (allow(x, false)) {
                x.sendResponseHeaders(204, -1);
                x.close();
            }
            return;
        }

        if (!allow(x, true)) return;
        if (!"POST".equalsIgnoreCase(x.getRequestMethod())) {
            json(x, 405, "{\"ok\":false}");
            return;
        }

        // The body is read whole as UTF-8 form-encoded text.
        String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> f = parseForm(raw);
        // Each post replaces the whole status: phase defaults to "idle", counters to 0 when
        // missing or non-numeric, running is true only for "true" or "1", connected is forced true
        // and the time comes from the server clock.
        AgentStatus next = new AgentStatus(true, bool(f.get("running")), f.getOrDefault("phase", "idle"), integer(f.get("downloaded")), integer(f.get("errors")), f.getOrDefault("message", ""), f.getOrDefault("currentPage", ""), f.getOrDefault("agentVersion", ""), f.getOrDefault("portalRuc", ""), Instant.now());
        status.set(next);
        json(x, 200, "{\"ok\":true}");
    }

    private boolean allow(HttpExchange x, boolean extensionRequired) throws IOException {
        String origin = x.getRequestHeaders().getFirst("Origin");
        // A request without an Origin header passes this check; a present one must use the
        // extension scheme or gets 403.
        if (origin != null && !origin.startsWith("chrome-extension://")) {
            json(x, 403, "{\"ok\":false,\"error\":\"origin\"}");
            return false;
        }

        if (extensionRequired) {
            String supplied = x.getRequestHeaders().getFirst("X-PRITELOR-Session");
            String expected = accessToken;
            // A blank expected token rejects every caller, so protected endpoints fail until
            // beginConnection runs.
            if (expected == null || expected.isBlank() || supplied == null || !constantTimeEquals(expected, supplied)) {
                json(x, 401, "{\"ok\":false,\"error\":\"session-token-required\"}");
                return false;
            }
        }

        // CORS headers echo the origin only after all checks pass, and no-store keeps responses
        // with credentials out of caches.
        if (origin != null) x.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
        x.getResponseHeaders().set("Access-Control-Allow-Methods", "GET,POST,OPTIONS");
        x.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, X-PRITELOR-Session");
        x.getResponseHeaders().set("Cache-Control", "no-store");
        return true;
    }

    private String newToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the token
        // can be sent in a header as is.
        byte[] b = new byte[32];
        secureRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private boolean constantTimeEquals(String a, String b) {
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        if (x.length != y.length) return false;
        int d = 0;
        // OR-ing the XOR of every byte pair makes the loop run the same length wherever the first
        // mismatch is; only a length difference returns early.
        for (int i = 0; i < x.length; i++) d |= x[i] ^ y[i];
        return d == 0;
    }

    private void json(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length counts UTF-8 bytes, not characters, since accented text such as "Ó" takes two
        // bytes.
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * Splits on "&"; a part with no "=" becomes a key with an empty value, a repeated key keeps
     * its last value, and both sides are URL-decoded, so "+" becomes a space.
     */
    private Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            if (part.isBlank()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(dec(k), dec(v));
        }
        return m;
    }

    private String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    /**
     * Integer.parseInt throws on null or non-numeric input, and both cases are caught and yield 0.
     */
    private int integer(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }
    private boolean bool(String s) { return "true".equalsIgnoreCase(s) || "1".equals(s); }
    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled.
     */
    private String esc(String s) { return String.valueOf(s == null ? "" : s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n"); }
    private String safe(String s) { return s == null ? "" : s; }
    /**
     * Falls back to the exception's class name when it carries no message, so startError always
     * names a cause per port.
     */
    private String message(Exception ex) { String m = ex.getMessage(); return m == null || m.isBlank() ? ex.getClass().getSimpleName() : m; }

    @Override
    public synchronized void close() {
        // A delay of 0 stops at once; port and credentials are cleared but token and session are
        // kept, and ensureAvailable can restart since server is null.
        if (server != null) server.stop(0);
        server = null;
        port = -1;
        credentialUsername = "";
        credentialPassword = "";
    }

    private static final class Holder {
        private static final TaxEngineBridgeServer INSTANCE = new TaxEngineBridgeServer();
    }

    /**
     * A jobId of 0 marks a connection without a prepared batch; commandId is what the extension
     * compares to detect new download orders.
     */
    public record SessionConfig(long jobId, String employerName, String employerRuc, LocalDate from, LocalDate to, String filter, String downloadSubfolder, long commandId) {}

    public record AgentStatus(boolean connected, boolean running, String phase, int downloaded, int errors, String message, String currentPage, String agentVersion, String portalRuc, Instant updatedAt) {
        /**
         * An updatedAt of Instant.EPOCH marks a status that no agent has reported yet.
         */
        public static AgentStatus idle() { return new AgentStatus(false, false, "idle", 0, 0, "Agente Chrome pendiente", "", "", "", Instant.EPOCH); }
    }
}

/*
 * Exercises the local HTTP bridge that a browser extension talks to. The shared server is started
 * if needed, then requests check origin filtering, the public ping and licence endpoints, and
 * session endpoints that answer 401 without the current access token. After a connection and a
 * download session are set up, the test reads them back, posts a status update and checks the
 * bridge's state, clearing the connection at the end whatever happens.
 */
package com.pritelor.taxengine.modules.iess.downloader.bridge;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class TaxEngineBridgeServerTest {
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Sends to the loopback address on the shared server's port; a null argument leaves out the
     * Origin header, the session header or the body, and a body makes the request a form-encoded
     * POST, otherwise it is a GET.
     */
    private HttpResponse<String> call(String path, String origin, String token, String postBody) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TaxEngineBridgeServer.shared().port() + path));
        if (origin != null) b.header("Origin", origin);
        if (token != null) b.header("X-PRITELOR-Session", token);
        if (postBody != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(postBody));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void bridgeAnswersPingAndLicenceAndGuardsSessionEndpointsWithTheToken() throws Exception {
        TaxEngineBridgeServer bridge = TaxEngineBridgeServer.shared();
        // ensureAvailable must report the server as up, on PREFERRED_PORT or a higher port.
        assertTrue(bridge.ensureAvailable());
        assertTrue(bridge.port() >= TaxEngineBridgeServer.PREFERRED_PORT);
        // An extension origin, which the bridge accepts; a website origin gets 403 below.
        String ext = "chrome-extension://abcdefghijklmnop";
        try {
            HttpResponse<String> ping = call("/api/v1/ping", ext, null, null);
            assertEquals(200, ping.statusCode());
            assertTrue(ping.body().contains("\"ok\":true") && ping.body().contains("\"port\":" + bridge.port()));
            // CORS must echo the accepted origin itself rather than a wildcard.
            assertEquals(ext, ping.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
            assertEquals(403, call("/api/v1/ping", "https://intruso.example", null, null).statusCode());
            HttpResponse<String> license = call("/api/v1/extension-license", ext, null, null);
            // Without a module licence the endpoint must say so and must not report FULL mode.
            assertTrue(license.body().contains("\"moduleLicensed\":false") && !license.body().contains("\"mode\":\"FULL\""), license.body());

            // Drops any earlier connection so the first token check runs with no session.
            bridge.clearConnection();
            assertEquals(401, call("/api/v1/session", ext, "cualquiera", null).statusCode());
            // The password holds a double quote so the credentials response shows it escaped in
            // JSON.
            bridge.beginConnection("Empleador Puente S.A.", "1790000000001", "iess", "usuario.portal", "clave\"secreta");
            bridge.setDownloadSession(7, "Empleador Puente S.A.", "1790000000001", LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 31), "", "iess");
            String token = bridge.accessToken();
            // A token with one extra character is refused, so the match is exact.
            assertEquals(401, call("/api/v1/session", ext, token + "x", null).statusCode());
            // Credentials requested with no token header at all are refused.
            assertEquals(401, call("/api/v1/credentials", ext, null, null).statusCode());

            HttpResponse<String> session = call("/api/v1/session", ext, token, null);
            // The session JSON must carry the job id, the start of the period and the filter.
            assertTrue(session.body().contains("\"jobId\":7") && session.body().contains("\"from\":\"2024-01-01\"") && session.body().contains("\"filter\":\"TODOS\""), session.body());
            assertTrue(call("/api/v1/credentials", ext, token, null).body().contains("\"password\":\"clave\\\"secreta\""));
            // The form body is URL-decoded: P%C3%A1gina+2 becomes Página 2 in the agent status.
            assertEquals(200, call("/api/v1/status", ext, token, "running=true&phase=downloading&downloaded=3&message=P%C3%A1gina+2").statusCode());
            assertEquals(3, bridge.agentStatus().downloaded());
            assertEquals("Página 2", bridge.agentStatus().message());
            // Without a body the request goes as GET and gets 405, so status accepts only POST.
            assertEquals(405, call("/api/v1/status", ext, token, null).statusCode());
            assertEquals(1, bridge.requestDownload());
        } finally {
            // Clearing in finally drops the token and credentials, which credentialsAvailable
            // confirms afterwards.
            bridge.clearConnection();
        }
        assertFalse(bridge.credentialsAvailable());
    }
}

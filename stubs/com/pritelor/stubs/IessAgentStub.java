/*
 * Stand-in for the IESS browser agent (the Chrome extension "iess_novedades_downloader") together
 * with the IESS employer portal it drives, for the "Novedades IESS · Descargar" job. It is a
 * client of the program's loopback bridge (TaxEngineBridgeServer, /api/v1/...): it reads the
 * session token and bridge port from the fragment of the portal address the program opens
 * ("...#pritelor=<token>&pritelorPort=<port>"), polls the session, takes the stored credentials
 * to "log in" to the portal, reports its status, and when the program orders a download (a new
 * commandId) it delivers the novelty PDFs it was given into ~/Downloads/<downloadSubfolder>, the
 * way Chrome would (a .crdownload file renamed when complete), reporting progress as it goes.
 * The portal's query is the given folder: with a type filter (ENTRADA, SALIDA, VARIACION, OTROS)
 * only the PDFs whose file name names that type are delivered. It stops when the program ends
 * the connection (the bridge then refuses the token). JDK classes only, loopback only.
 *
 * Start: java stubs/com/pritelor/stubs/IessAgentStub.java "<portal address with #pritelor=...>" <folder with novelty PDFs>
 */
package com.pritelor.stubs;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class IessAgentStub implements AutoCloseable {
    public static final String AGENT_VERSION = "0.1.26";
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)");

    private final String token;
    private final String base;
    private final Path pdfSource;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    private volatile boolean running = true;
    private Thread thread;
    private long handledCommand;
    private String loggedInRuc = "";

    public IessAgentStub(URI portalAddress, Path pdfSource) {
        Map<String, String> fragment = form(portalAddress.getRawFragment() == null ? "" : portalAddress.getRawFragment());
        this.token = fragment.getOrDefault("pritelor", "");
        this.base = "http://127.0.0.1:" + fragment.getOrDefault("pritelorPort", "17321") + "/api/v1/";
        this.pdfSource = pdfSource;
        if (token.isBlank()) throw new IllegalArgumentException("La dirección del portal no trae el token del programa (#pritelor=...).");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Uso: java stubs/com/pritelor/stubs/IessAgentStub.java \"<dirección del portal con #pritelor=...>\" <carpeta de PDF de novedades>");
            System.exit(2);
        }
        IessAgentStub agent = new IessAgentStub(URI.create(args[0]), Path.of(args[1])).start();
        agent.thread.join();
    }

    public IessAgentStub start() {
        thread = new Thread(this::loop, "iess-agent-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public boolean isRunning() { return running; }

    @Override
    public void close() { running = false; }

    private void loop() {
        while (running) {
            try {
                poll();
            } catch (Exception ex) {
                System.err.println("Agente IESS: " + (ex.getMessage() == null ? ex : ex.getMessage()));
            }
            try { Thread.sleep(500); } catch (InterruptedException ex) { return; }
        }
    }

    private void poll() throws Exception {
        HttpResponse<String> response = get("session");
        if (response.statusCode() == 401) {
            // The program cleared or replaced the connection: this tab's token is no longer valid.
            running = false;
            return;
        }
        Map<String, String> session = json(response.body());
        if (!"true".equals(session.get("active"))) return;
        String ruc = session.getOrDefault("employerRuc", "");
        if (!ruc.equals(loggedInRuc)) {
            String message;
            if ("true".equals(session.get("credentialsAvailable"))) {
                Map<String, String> credentials = json(get("credentials").body());
                message = "Ingreso automático al portal IESS con el usuario " + credentials.getOrDefault("username", "") + ".";
            } else {
                message = "Ingreso manual al portal IESS.";
            }
            loggedInRuc = ruc;
            postStatus(false, "ready", 0, 0, message, "consultaNovedades", ruc);
        }
        long command = parseLong(session.get("commandId"));
        if (parseLong(session.get("jobId")) > 0 && command > handledCommand) {
            handledCommand = command;
            download(session, ruc);
        }
    }

    private void download(Map<String, String> session, String ruc) throws Exception {
        String filter = session.getOrDefault("filter", "TODOS").toUpperCase(Locale.ROOT);
        // The target folder is always user.home/Downloads plus the session's subfolder in this
        // stub, unlike Chrome, which saves to whatever download folder is set in its settings.
        Path target = Path.of(System.getProperty("user.home"), "Downloads").resolve(session.getOrDefault("downloadSubfolder", ""));
        Files.createDirectories(target);
        List<Path> results;
        try (Stream<Path> files = Files.list(pdfSource)) {
            results = files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf"))
                    .filter(p -> matches(p, filter)).sorted().toList();
        }
        String period = session.getOrDefault("from", "") + " a " + session.getOrDefault("to", "");
        postStatus(true, "downloading", 0, 0, "Consulta " + period + " · " + filter + ": " + results.size() + " novedad(es).", "1", ruc);
        int downloaded = 0, errors = 0;
        for (Path pdf : results) {
            if (!running) return;
            try {
                Path partial = target.resolve(pdf.getFileName() + ".crdownload");
                Files.copy(pdf, partial, StandardCopyOption.REPLACE_EXISTING);
                // A file of the same name already in the target is overwritten here, unlike
                // Chrome, which by default keeps it and saves the new download under a numbered
                // name such as "name (1).pdf".
                Files.move(partial, target.resolve(pdf.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                downloaded++;
            } catch (Exception ex) {
                errors++;
            }
            postStatus(true, "downloading", downloaded, errors, "Descargando " + pdf.getFileName(), String.valueOf(downloaded + errors), ruc);
        }
        postStatus(false, "finished", downloaded, errors, "Descarga terminada: " + downloaded + " PDF" + (errors > 0 ? ", " + errors + " error(es)" : "") + ".", "", ruc);
    }

    private static boolean matches(Path pdf, String filter) {
        String name = Normalizer.normalize(pdf.getFileName().toString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        boolean entry = name.contains("ENTRADA"), exit = name.contains("SALIDA"), change = name.contains("VARIACION");
        return switch (filter) {
            case "ENTRADA" -> entry;
            case "SALIDA" -> exit;
            case "VARIACION" -> change;
            case "OTROS" -> !entry && !exit && !change;
            default -> true;
        };
    }

    private HttpResponse<String> get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(5))
                .header("X-PRITELOR-Session", token).GET().build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private void postStatus(boolean busy, String phase, int downloaded, int errors, String message, String page, String ruc) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("running", String.valueOf(busy));
        fields.put("phase", phase);
        fields.put("downloaded", String.valueOf(downloaded));
        fields.put("errors", String.valueOf(errors));
        fields.put("message", message);
        fields.put("currentPage", page);
        fields.put("agentVersion", AGENT_VERSION);
        fields.put("portalRuc", ruc);
        StringBuilder body = new StringBuilder();
        fields.forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "status")).timeout(Duration.ofSeconds(5))
                .header("X-PRITELOR-Session", token).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        if (http.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 401) running = false;
    }

    private static Map<String, String> json(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = JSON_FIELD.matcher(body == null ? "" : body);
        while (m.find()) {
            values.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2).trim());
        }
        return values;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) values.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static long parseLong(String value) {
        try { return Long.parseLong(value == null ? "" : value.trim()); } catch (NumberFormatException ex) { return 0; }
    }
}

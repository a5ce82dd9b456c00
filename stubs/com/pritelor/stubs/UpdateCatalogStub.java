/*
 * Stand-in for the PRITELOR update catalogue server
 * (https://descargas.example/actualizaciones/gestion360/stable.json), which
 * com.pritelor.taxengine.core.modules.UpdateCatalogService reads over HTTPS.
 *
 * It serves the catalogue JSON file it is given (read again on every request) on
 * https://127.0.0.1:<port>/actualizaciones/gestion360/stable.json. Its certificate is created at
 * start with the JDK's keytool in a temporary folder, together with a trust store (the JDK's
 * cacerts plus this certificate) that the program trusts for that run only through
 * -Djavax.net.ssl.trustStore / -Djavax.net.ssl.trustStorePassword.
 *
 * Start: java stubs/com/pritelor/stubs/UpdateCatalogStub.java <catalogue.json> [port, default 8443]
 * JDK classes only; loopback only.
 */
package com.pritelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a local JSON file over HTTPS on the loopback address, using a key pair and trust store
 * that start builds in a temporary folder by running the JDK's keytool as child processes, each of
 * which must exit with status zero. The server answers a GET for PATH with the file's current
 * bytes as JSON, any other method with 405 and any other path with 404, both without a body. url
 * and trustStore give the values that main prints for the client, and close stops the server and
 * then deletes the folder, deepest entries first, ignoring failures.
 */
public final class UpdateCatalogStub implements AutoCloseable {
    public static final String PATH = "/actualizaciones/gestion360/stable.json";
    public static final String PASSWORD = "changeit";

    private final HttpsServer server;
    private final Path workDir;

    private UpdateCatalogStub(HttpsServer server, Path workDir) {
        this.server = server;
        this.workDir = workDir;
    }

    /** Starts serving the catalogue file on 127.0.0.1:port (0 picks a free port). */
    public static UpdateCatalogStub start(Path catalog, int port) throws Exception {
        if (!Files.isRegularFile(catalog)) throw new IllegalArgumentException("Catalogue file not found: " + catalog);
        Path dir = Files.createTempDirectory("update-catalog-stub-");
        Path keyStore = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        Path trustStore = dir.resolve("truststore.p12");
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        Path cacerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isRegularFile(cacerts)) {
            keytool("-importkeystore", "-noprompt", "-srckeystore", cacerts.toString(), "-srcstorepass", "changeit",
                    "-destkeystore", trustStore.toString(), "-deststoretype", "PKCS12", "-deststorepass", PASSWORD);
        }
        keytool("-importcert", "-noprompt", "-alias", "update-catalog-stub", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(exchange, catalog));
        server.start();
        return new UpdateCatalogStub(server, dir);
    }

    private static void serve(HttpExchange exchange, Path catalog) throws java.io.IOException {
        try (exchange) {
            int status;
            byte[] body;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405; body = new byte[0];
            } else if (!PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404; body = new byte[0];
            } else {
                status = 200; body = Files.readAllBytes(catalog);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort() + PATH; }

    public Path trustStore() { return workDir.resolve("truststore.p12"); }

    @Override
    public void close() {
        server.stop(0);
        try (Stream<Path> walk = Files.walk(workDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception ignored) {}
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/com/pritelor/stubs/UpdateCatalogStub.java <catalogue.json> [port]");
            System.exit(1);
        }
        UpdateCatalogStub stub = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("Update catalogue stand-in serving " + args[0] + " at " + stub.url());
        System.out.println("Point the program at it with:");
        System.out.println("  -Dpritelor.gestion360.updateManifestUrl=" + stub.url()
                + " -Djavax.net.ssl.trustStore=" + stub.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("Stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}

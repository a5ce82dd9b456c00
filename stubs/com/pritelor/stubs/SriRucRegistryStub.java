/*
 * Stand-in for the SRI public RUC registry (catastro de contribuyentes), which
 * com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService asks over HTTP.
 *
 * It answers GET /contribuyentes/<13-digit RUC> from the data file of RUC records it is given
 * (read again on every request): UTF-8 text, tab-separated, whose first line names the fields
 * (ruc first; the program reads razonSocial, estado, tipoContribuyente, regimen,
 * actividadPrincipal, obligadoContabilidad, agenteRetencion, inicioActividades,
 * contribuyenteEspecial, fantasma, transaccionesInexistentes, representantes, establecimientos)
 * and each later line is one taxpayer. A RUC in the file gets HTTP 200 with one "campo=valor"
 * line per field of its record; a RUC not in the file gets 404; anything else gets 400.
 *
 * Start: java stubs/com/pritelor/stubs/SriRucRegistryStub.java <records.tsv> [port, default 8766]
 * Point the program at it: -Dpritelor.sri.rucRegistryUrl=http://127.0.0.1:<port>
 * JDK classes only; loopback only.
 */
package com.pritelor.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class SriRucRegistryStub {
    private static final String PATH = "/contribuyentes/";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Uso: java stubs/com/pritelor/stubs/SriRucRegistryStub.java <registros.tsv> [puerto]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8766);
        System.out.println("Catastro RUC (stand-in) en http://127.0.0.1:" + server.getAddress().getPort()
                + "  (programa: -Dpritelor.sri.rucRegistryUrl=http://127.0.0.1:" + server.getAddress().getPort() + ")");
    }

    /** Port 0 takes a free port; the bound one is server.getAddress().getPort(). */
    public static HttpServer start(Path records, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try (exchange) {
                String ruc = exchange.getRequestURI().getPath().substring(PATH.length());
                int status;
                String body;
                if (!"GET".equals(exchange.getRequestMethod()) || !ruc.matches("[0-9]{13}")) {
                    status = 400; body = "Solicitud inválida: GET " + PATH + "<RUC de 13 dígitos>\n";
                } else {
                    body = find(records, ruc);
                    status = body == null ? 404 : 200;
                    if (body == null) body = "RUC no registrado: " + ruc + "\n";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The record of the RUC as "campo=valor" lines, or null when the file holds no such RUC. */
    static String find(Path records, String ruc) throws IOException {
        List<String> lines = Files.readAllLines(records, StandardCharsets.UTF_8);
        if (lines.isEmpty()) return null;
        String[] header = lines.get(0).replace("\uFEFF", "").split("\t", -1);
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            if (!values[0].strip().equals(ruc)) continue;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < header.length; i++) {
                out.append(header[i].strip()).append('=').append(i < values.length ? values[i].strip() : "").append('\n');
            }
            return out.toString();
        }
        return null;
    }
}

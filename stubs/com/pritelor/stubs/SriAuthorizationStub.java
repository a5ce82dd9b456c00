/*
 * Stand-in for the SRI offline authorization SOAP web service
 * (https://cel.sri.gob.ec/comprobantes-electronicos-ws/AutorizacionComprobantesOffline, operation
 * autorizacionComprobante), which com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryClient
 * queries by the 49-digit access key.
 *
 * It answers from the folder of authorized XML files it is given (read again on every request):
 * each *.xml file is an <autorizacion> envelope with estado, numeroAutorizacion,
 * fechaAutorizacion, ambiente and the comprobante (as CDATA or escaped text). The key asked for in
 * claveAccesoComprobante is matched against the claveAcceso inside each file's comprobante. The
 * authorizations found come back inside RespuestaAutorizacionComprobante with their count in
 * numeroComprobantes; a key no file holds gets the service's "no authorization" answer
 * (numeroComprobantes 0 and an empty autorizaciones). A request without a key gets a SOAP Fault
 * (HTTP 500). Files that are not such envelopes are passed over.
 *
 * Start: java stubs/com/pritelor/stubs/SriAuthorizationStub.java <folder> [port, default 8765]
 * Point the program at it:
 *   -Dpritelor.sri.authorizationUrl=http://127.0.0.1:<port>/comprobantes-electronicos-ws/AutorizacionComprobantesOffline
 * JDK classes only; loopback only.
 */
package com.pritelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SriAuthorizationStub {
    public static final String PATH = "/comprobantes-electronicos-ws/AutorizacionComprobantesOffline";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Uso: java stubs/com/pritelor/stubs/SriAuthorizationStub.java <carpeta de XML autorizados> [puerto]");
            System.exit(2);
        }
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
        System.out.println("Autorización SRI offline (stand-in) en " + url + "  (programa: -Dpritelor.sri.authorizationUrl=" + url + ")");
    }

    /** Port 0 takes a free port; the bound one is server.getAddress().getPort(). */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "");
                    return;
                }
                String key;
                try {
                    key = text(parse(exchange.getRequestBody().readAllBytes()).getDocumentElement(), "claveAccesoComprobante");
                } catch (Exception e) {
                    key = "";
                }
                if (key.isEmpty()) {
                    send(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                            + "Falta claveAccesoComprobante en la solicitud</faultstring></soap:Fault>"));
                    return;
                }
                StringBuilder found = new StringBuilder();
                int count = 0;
                List<Path> files;
                try (Stream<Path> list = Files.list(folder)) {
                    files = list.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".xml")).sorted().toList();
                }
                for (Path file : files) {
                    String authorization = authorizationFor(file, key);
                    if (authorization != null) {
                        found.append(authorization);
                        count++;
                    }
                }
                send(exchange, 200, envelope("<ns2:autorizacionComprobanteResponse xmlns:ns2=\"http://ec.gob.sri.ws.autorizacion\">"
                        + "<RespuestaAutorizacionComprobante><claveAccesoConsultada>" + escape(key) + "</claveAccesoConsultada>"
                        + "<numeroComprobantes>" + count + "</numeroComprobantes>"
                        + (count == 0 ? "<autorizaciones/>" : "<autorizaciones>" + found + "</autorizaciones>")
                        + "</RespuestaAutorizacionComprobante></ns2:autorizacionComprobanteResponse>"));
            }
        });
        server.start();
        return server;
    }

    /** The file's authorization as a SOAP <autorizacion> element when its comprobante carries the key, else null. */
    static String authorizationFor(Path file, String key) {
        try {
            Element root = parse(Files.readAllBytes(file)).getDocumentElement();
            Element authorization = "autorizacion".equals(root.getLocalName()) ? root
                    : (Element) root.getElementsByTagNameNS("*", "autorizacion").item(0);
            if (authorization == null) return null;
            String comprobante = text(authorization, "comprobante");
            if (comprobante.isEmpty()) return null;
            String innerKey = text(parse(comprobante.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "claveAcceso");
            if (!key.equals(innerKey)) return null;
            return "<autorizacion><estado>" + escape(text(authorization, "estado")) + "</estado>"
                    + "<numeroAutorizacion>" + escape(text(authorization, "numeroAutorizacion")) + "</numeroAutorizacion>"
                    + "<fechaAutorizacion>" + escape(text(authorization, "fechaAutorizacion")) + "</fechaAutorizacion>"
                    + "<ambiente>" + escape(text(authorization, "ambiente")) + "</ambiente>"
                    + "<comprobante><![CDATA[" + comprobante.replace("]]>", "]]]]><![CDATA[>") + "]]></comprobante>"
                    + "<mensajes/></autorizacion>";
        } catch (Exception e) {
            return null;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Trimmed text of the first element with that local name at or below the given one, or "". */
    private static String text(Element element, String name) {
        if (name.equals(element.getLocalName())) return element.getTextContent().trim();
        NodeList nodes = element.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

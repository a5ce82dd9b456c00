/*
 * Tests recovery of emitted invoices whose local XML files were lost, against a local
 * authorization server that answers from a folder of per-key response files. Setup writes one
 * authorization response and points SriXmlRecoveryClient at the server through a system property.
 * The main test imports two signed invoices and deletes their files. It reconciles the repository
 * so it sees the files as missing, runs recovery, and checks that only the authorized key is
 * recovered. After the second key is authorized it retries that one. A second test queries one key
 * directly and parses the returned XML with the importer's parser.
 */
package com.pritelor.taxengine.modules.sri.recovery;

import com.pritelor.stubs.SriAuthorizationStub;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriXmlParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SriXmlRecoveryServiceTest {
    private static final String COMPANY = "1791357924001";
    /**
     * The two keys differ only in the sequential; only KEY_KNOWN gets an authorization response at
     * startup.
     */
    private static final String KEY_KNOWN = key("000000701");
    private static final String KEY_LATE = key("000000702");
    @TempDir static Path dir;
    private static HttpServer stub;
    private static Path authorized;

    /**
     * Joins the issue date, document code, company RUC, environment, establishment and point,
     * sequential and fixed digits into a 49-character access key that matches the fields factura
     * writes.
     */
    private static String key(String sequential) {
        return "15012026" + "01" + COMPANY + "2" + "001001" + sequential + "12345678" + "1" + "7";
    }

    /**
     * Minimal invoice for COMPANY dated 15/01/2026: 100.00 base plus 15.00 VAT at code 4 gives
     * 115.00 total.
     */
    private static String factura(String key, String sequential) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura id=\"comprobante\" version=\"1.1.0\"><infoTributaria>"
                + "<ambiente>2</ambiente><tipoEmision>1</tipoEmision><razonSocial>RECUPERA PRUEBAS S.A.</razonSocial><ruc>" + COMPANY + "</ruc>"
                + "<claveAcceso>" + key + "</claveAcceso><codDoc>01</codDoc><estab>001</estab><ptoEmi>001</ptoEmi><secuencial>" + sequential + "</secuencial>"
                + "</infoTributaria><infoFactura><fechaEmision>15/01/2026</fechaEmision><razonSocialComprador>CLIENTE RECUPERA</razonSocialComprador>"
                + "<identificacionComprador>0991357924001</identificacionComprador><totalSinImpuestos>100.00</totalSinImpuestos><totalDescuento>0.00</totalDescuento>"
                + "<totalConImpuestos><totalImpuesto><codigo>2</codigo><codigoPorcentaje>4</codigoPorcentaje><baseImponible>100.00</baseImponible><valor>15.00</valor></totalImpuesto></totalConImpuestos>"
                + "<importeTotal>115.00</importeTotal><moneda>DOLAR</moneda></infoFactura><detalles><detalle><codigoPrincipal>S1</codigoPrincipal><descripcion>Servicio</descripcion>"
                + "<cantidad>1</cantidad><precioUnitario>100.00</precioUnitario><descuento>0</descuento><precioTotalSinImpuesto>100.00</precioTotalSinImpuesto>"
                + "<impuestos><impuesto><codigo>2</codigo><codigoPorcentaje>4</codigoPorcentaje><tarifa>15</tarifa><baseImponible>100.00</baseImponible><valor>15.00</valor></impuesto></impuestos>"
                + "</detalle></detalles></factura>";
    }

    /**
     * Writes the response file named after the key, with the invoice inside CDATA and
     * numeroAutorizacion equal to the key. As the retry shows, a key is answered only once its
     * file exists.
     */
    private static void authorize(String key, String sequential) throws Exception {
        Files.writeString(authorized.resolve(key + ".xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><autorizacion><estado>AUTORIZADO</estado>"
                + "<numeroAutorizacion>" + key + "</numeroAutorizacion><fechaAutorizacion>2026-01-15T10:20:30-05:00</fechaAutorizacion>"
                + "<ambiente>PRODUCCIÓN</ambiente><comprobante><![CDATA[" + factura(key, sequential) + "]]></comprobante></autorizacion>");
    }

    @BeforeAll
    static void startStub() throws Exception {
        Database.get().initialize();
        authorized = Files.createDirectories(dir.resolve("autorizados"));
        authorize(KEY_KNOWN, "000000701");
        stub = SriAuthorizationStub.start(authorized, 0);
        // The endpoint combines the server's chosen port with the authorization path it serves.
        System.setProperty(SriXmlRecoveryClient.ENDPOINT_PROPERTY, "http://127.0.0.1:" + stub.getAddress().getPort() + SriAuthorizationStub.PATH);
    }

    @AfterAll
    static void stopStub() {
        System.clearProperty(SriXmlRecoveryClient.ENDPOINT_PROPERTY);
        stub.stop(0);
    }

    /** Two emitted invoices whose stored XML got lost: verify, recover, list, retry the pending one. */
    @Test
    void recoversMissingXmlAndRetriesPending() throws Exception {
        Path signed = Files.createDirectories(dir.resolve("firmados"));
        Files.writeString(signed.resolve("f701.xml"), factura(KEY_KNOWN, "000000701"));
        Files.writeString(signed.resolve("f702.xml"), factura(KEY_LATE, "000000702"));
        // XML_ONLY imports the signed invoices into the repository without authorization data.
        new SriImportService().importFolder(signed, COMPANY, SriImportMode.XML_ONLY);
        SriDocumentRepository repository = new SriDocumentRepository();
        // The January 2026 range contains the 15/01/2026 issue date, so both invoices are listed.
        List<SriEmittedDocument> docs = repository.listForCompanyPeriod(COMPANY, LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31));
        assertEquals(2, docs.size());
        for (SriEmittedDocument d : docs) Files.delete(Path.of(d.xmlPath()));
        // Reconciling after deleting the files records them as missing, which verifyLocal reports
        // as FALTAN_XML_Y_PDF.
        repository.reconcileFileIntegrity(docs);

        SriXmlRecoveryService service = new SriXmlRecoveryService();
        assertTrue(service.verifyLocal(docs).stream().allMatch(r -> r.status().equals("FALTAN_XML_Y_PDF")));
        Map<String, String> first = byKey(service.execute(docs));
        assertEquals("RECUPERADO", first.get(KEY_KNOWN));
        assertEquals("SIN_RESPUESTA_AUTORIZACION", first.get(KEY_LATE));
        // Results from the run are stored, so latestResults returns the same status per key.
        assertEquals(first, byKey(service.latestResults(docs)));

        SriEmittedDocument recovered = repository.findByAccessKey(KEY_KNOWN).orElseThrow();
        // Recovery replaces the signed copy with the authorized XML and keeps the document as
        // emitted.
        assertEquals("EMITIDO", recovered.direction());
        assertEquals("AUTORIZADO", recovered.authorizationStatus());
        assertTrue(Files.isRegularFile(Path.of(recovered.xmlPath())));

        // Drops keys that are recovered, already present or not evaluated, which leaves only the
        // key with no authorization response.
        List<SriEmittedDocument> pending = docs.stream().filter(d -> !List.of("RECUPERADO", "EXISTENTE", "NO_EVALUADO")
                .contains(service.latestStatus(d.id()))).toList();
        assertEquals(List.of(KEY_LATE), pending.stream().map(SriEmittedDocument::accessKey).toList());
        // Authorizing the late key before the retry lets the second execute recover it.
        authorize(KEY_LATE, "000000702");
        assertEquals("RECUPERADO", service.execute(pending).getFirst().status());
        assertEquals("EMITIDO", repository.findByAccessKey(KEY_LATE).orElseThrow().direction());
    }

    /** The single-key test returns the authorized XML, which the importer's parser reads as authorized. */
    @Test
    void queriesOneKey() throws Exception {
        SriXmlRecoveryClient.Response response = new SriXmlRecoveryClient().query(KEY_KNOWN);
        assertTrue(response.recovered());
        // The authorization number equals the key because authorize writes the key into
        // numeroAutorizacion.
        assertEquals(KEY_KNOWN, response.authorization());
        // The recovered XML is written to disk so that SriXmlParser, which reads a path, can check
        // it.
        Path xml = Files.writeString(dir.resolve("una-clave.xml"), response.xml());
        SriEmittedDocument parsed = new SriXmlParser().parse(xml, "prueba");
        assertEquals("AUTORIZADO", parsed.authorizationStatus());
        assertEquals(KEY_KNOWN, parsed.accessKey());
    }

    /**
     * Collectors.toMap throws on a duplicate key, so each access key must appear once in the
     * results.
     */
    private static Map<String, String> byKey(List<SriXmlRecoveryService.Result> results) {
        return results.stream().collect(Collectors.toMap(SriXmlRecoveryService.Result::key, SriXmlRecoveryService.Result::status));
    }
}

/*
 * Tests how SriImportService.importFolder sorts files for a company and stores what it accepts.
 * Files are counted as scanned, imported, PDF-only, duplicate, ignored or rejected. Other checks
 * cover whether a stored document is emitted or received, the lines and taxes kept in
 * SriAuxRepository, and where stored files live. Separate tests cover a company registered by
 * cedula and how the import mode decides whether PDFs are read and how a second import upgrades
 * integrity.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriImportServiceTest {
    private static final LocalDate DAY = LocalDate.of(2026, 3, 5);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void importsXmlAndPdfFolderForCompany(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        Path folder = dir.resolve("carga");
        // The sale's path is kept so it can be copied as venta-copia.xml, a duplicate of the same
        // document.
        Path sale = SriTestFiles.invoice(folder, "venta.xml", "01", company, "IMPORTADORA UNO", "1790000202001", "CLIENTE DOS", DAY, "000000101", 100.10, 20.00);
        SriTestFiles.invoice(folder, "compra.xml", "01", "1790000303001", "PROVEEDOR TRES", company, "IMPORTADORA UNO", DAY, "000000102", 50.50, 0);
        SriTestFiles.retention(folder, "retencion.xml", company, "IMPORTADORA UNO", "1790000303001", "PROVEEDOR TRES", DAY, "000000103", "312", 50.50, 1.75, DAY);
        // The access key is built from date, type, issuer and sequential 000000104. No XML file
        // carries that key, so the PDF stands alone.
        String pdfKey = SriTestFiles.accessKey(DAY, "01", company, "000000104");
        SriTestFiles.ride(folder, "solo-pdf.pdf", pdfKey, "1790000202001", "CLIENTE DOS", 40.40, 6.06);
        Files.copy(sale, folder.resolve("venta-copia.xml"));
        // Neither the issuer nor the buyer is the company, so this invoice belongs to someone
        // else.
        SriTestFiles.invoice(folder, "ajeno.xml", "01", "1790000303001", "PROVEEDOR TRES", "1790000202001", "CLIENTE DOS", DAY, "000000105", 5.50, 0);
        // XML without a closing tag, which cannot be parsed.
        Files.writeString(folder.resolve("roto.xml"), "<factura><sin-cierre>");

        SriImportResult result = new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);

        // Six XML files are scanned: venta, compra, retencion, venta-copia, ajeno and roto. Four
        // documents are imported: the sale, the purchase, the retention and the PDF-only invoice.
        // The copy counts as a duplicate, ajeno is ignored and roto is rejected.
        assertEquals(6, result.xmlScanned());
        assertEquals(1, result.pdfScanned());
        assertEquals(4, result.imported());
        assertEquals(1, result.pdfOnly());
        assertEquals(1, result.duplicates());
        assertEquals(1, result.ignored());
        assertEquals(1, result.rejected());
        SriDocumentRepository repository = new SriDocumentRepository();
        List<SriEmittedDocument> documents = repository.listForCompany(company);
        assertEquals(4, documents.size());
        SriEmittedDocument emitted = documents.stream().filter(d -> "000000101".equals(d.sequential())).findFirst().orElseThrow();
        SriEmittedDocument received = documents.stream().filter(d -> "000000102".equals(d.sequential())).findFirst().orElseThrow();
        SriEmittedDocument pdfOnly = documents.stream().filter(d -> "000000104".equals(d.sequential())).findFirst().orElseThrow();
        assertEquals("EMITIDO", emitted.direction());
        assertEquals("RECIBIDO", received.direction());
        assertEquals("PDF_ONLY", pdfOnly.integrityStatus());
        // The PDF-only document's tax totals come from the RIDE, so base15 is 40.40.
        assertEquals(40.40, SriVatBreakdown.from(new SriAuxRepository().taxTotals(pdfOnly.id())).base15(), 0.001);
        // The stored XML path points into the managed sri-documents folder, not the temporary load
        // folder.
        assertTrue(emitted.xmlPath().contains("sri-documents") && Files.isRegularFile(Path.of(emitted.xmlPath())));
        SriAuxRepository aux = new SriAuxRepository();
        assertEquals(2, aux.documentLines(emitted.id()).size());
        assertEquals(2, aux.taxTotals(emitted.id()).size());
        assertEquals("Email", aux.additionalInfo(emitted.id()).getFirst().name());
        SriEmittedDocument retention = documents.stream().filter(d -> d.documentType() == SriDocumentType.COMPROBANTE_RETENCION).findFirst().orElseThrow();
        assertEquals(2, aux.retentionLines(retention.id()).size());
        // The sale's 15 percent VAT total is 15.01.
        assertEquals(15.01, SriVatBreakdown.from(aux.taxTotals(emitted.id())).vat15(), 0.001);
    }

    @Test
    void companyRegisteredByCedulaOwnsDocumentsIssuedToItsRuc(@TempDir Path dir) throws Exception {
        String cedula = SriTestFiles.cedula();
        // The buyer id is the cedula followed by "001", while the company is registered under the
        // bare cedula.
        SriTestFiles.invoice(dir, "compra.xml", "01", "1790000303001", "PROVEEDOR", cedula + "001", "PERSONA NATURAL", DAY, "000000301", 10.10, 0);

        SriImportResult result = new SriImportService().importFolder(dir, cedula, SriImportMode.XML_ONLY);

        assertEquals(1, result.imported());
        SriEmittedDocument document = new SriDocumentRepository().listForCompany(cedula).getFirst();
        // The company is matched as the buyer through its cedula, so the document is RECIBIDO.
        assertEquals("RECIBIDO", document.direction());
    }

    @Test
    void modesDecideWhichFilesAreRead(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "F1.xml", "01", company, "MODOS SA", "1790000202001", "CLIENTE", DAY, "000000201", 10.10, 0);
        // The key matches F1.xml's date, type, issuer and sequential, so F1.pdf can pair with that
        // document.
        String key = SriTestFiles.accessKey(DAY, "01", company, "000000201");
        SriTestFiles.ride(folder, "F1.pdf", key, "1790000202001", "CLIENTE", 10.10, 1.52);

        // XML_ONLY never reads the PDF, so no PDF is scanned and the document stays XML_ONLY.
        SriImportResult xmlOnly = new SriImportService().importFolder(folder, company, SriImportMode.XML_ONLY);
        assertEquals(0, xmlOnly.pdfScanned());
        SriDocumentRepository repository = new SriDocumentRepository();
        assertEquals("XML_ONLY", repository.listForCompany(company).getFirst().integrityStatus());

        // Re-importing the same folder with XML_AND_PDF adds no second document. It upgrades the
        // existing one to XML_PDF_OK.
        SriImportResult both = new SriImportService().importFolder(folder, company, SriImportMode.XML_AND_PDF);
        assertEquals(1, both.pdfScanned());
        assertEquals(1, repository.listForCompany(company).size());
        assertEquals("XML_PDF_OK", repository.listForCompany(company).getFirst().integrityStatus());
    }
}

/*
 * Exercises PDF rendering for imported documents. An XML with no PDF gets a RIDE generated under
 * the application folder, its stored record is updated, and the result is parsed back to check its
 * content. The same service then regenerates, exports and clears generated files. A document with
 * neither file is reported as an error instead of being rendered. Database initialization must run
 * first because the import and repository calls use it.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriPdfRenderServiceTest {
    private static final LocalDate DAY = LocalDate.of(2026, 3, 9);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void rendersRideFromXmlAndExportsSelection(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        Path folder = dir.resolve("docs");
        SriTestFiles.invoice(folder, "sin-pdf.xml", "01", company, "RIDE SA", "1790000202001", "CLIENTE RIDE", DAY, "000000701", 100.10, 20.00);
        SriTestFiles.invoice(folder, "con-pdf.xml", "01", company, "RIDE SA", "1790000202001", "CLIENTE RIDE", DAY, "000000702", 10.10, 0);
        SriTestFiles.ride(folder, "con-pdf.pdf", SriTestFiles.accessKey(DAY, "01", company, "000000702"), "1790000202001", "CLIENTE RIDE", 10.10, 1.52);
        new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);
        SriDocumentRepository repository = new SriDocumentRepository();
        // Only sequential 000000701 has no PDF beside it, so it is the document that needs
        // rendering.
        SriEmittedDocument xmlOnly = repository.listForCompany(company).stream().filter(d -> "000000701".equals(d.sequential())).findFirst().orElseThrow();
        SriPdfRenderService service = new SriPdfRenderService();

        Path ride = service.viewablePdf(xmlOnly);

        assertTrue(ride.startsWith(Database.get().appDir().resolve("generated-pdf")));
        SriEmittedDocument stored = repository.findById(xmlOnly.id()).orElseThrow();
        assertEquals("XML_PDF_GENERATED", stored.integrityStatus());
        assertEquals(ride.toString(), stored.pdfPath());
        SriPdfParser.Analysis read = new SriPdfParser().analyze(ride, "test");
        assertEquals(xmlOnly.accessKey(), read.document().accessKey());
        assertEquals("CLIENTE RIDE", read.document().recipientName());
        // 135.11 is 100.10 + 20.00 plus VAT of 15.01, the cent-rounded 15% of 100.10 written by
        // the invoice helper.
        assertEquals(135.11, read.document().total(), 0.001);
        assertEquals(15.01, read.document().vat(), 0.001);

        List<SriEmittedDocument> all = repository.listForCompany(company);
        assertEquals(1, service.regenerateSelected(all.stream().filter(d -> "000000701".equals(d.sequential())).toList()));
        SriPdfRenderService.PdfBatchResult exported = service.exportSelected(all, dir.resolve("salida"));
        // Both documents now have a PDF path, the generated one and the imported RIDE, so both are
        // counted as copied into the output folder.
        assertEquals(2, exported.exported());
        assertEquals(2, exported.copied());
        try (var files = Files.list(dir.resolve("salida"))) {
            assertEquals(2, files.count());
        }

        // Clearing deletes the generated file, so exporting again must render it anew and count it
        // as generated.
        service.clearGeneratedForCompany(company);
        assertFalse(Files.exists(ride));
        SriPdfRenderService.PdfBatchResult again = service.exportSelected(List.of(repository.findById(xmlOnly.id()).orElseThrow()), dir.resolve("salida2"));
        assertEquals(1, again.generated());
    }

    @Test
    void documentWithoutFilesIsReportedNotRendered(@TempDir Path dir) throws Exception {
        // A manual paper record with no XML path and a PDF path to a file that is never created.
        SriEmittedDocument bare = new SriEmittedDocument(null, "0990001101001", "RIDE SA", com.pritelor.taxengine.modules.sri.domain.SriDocumentType.FACTURA,
                "", "", "", "001", "001", "000000009", DAY, "", "", 0.0, 0.0, 0.0, 0.0, "", "", null, null, null, "", "", "FISICO",
                null, dir.resolve("falta.pdf").toString(), "FISICO_MANUAL", "0990001101001", "EMITIDO");
        SriPdfRenderService service = new SriPdfRenderService();

        assertThrows(IllegalStateException.class, () -> service.viewablePdf(bare));
        // Exporting does not throw for the absent file: the document is skipped and its failure is
        // collected in errors.
        SriPdfRenderService.PdfBatchResult result = service.exportSelected(List.of(bare), dir.resolve("out"));
        assertEquals(1, result.skipped());
        assertEquals(1, result.errors().size());
        // Regeneration finds nothing it can render, so zero documents are counted.
        assertEquals(0, service.regenerateSelected(List.of(bare)));
    }
}

/*
 * Tests how declaration box codes and statuses are chosen for one imported invoice, and how the
 * 104/ATS inclusion flag changes the prepare104 draft. The code first comes from a suggestion,
 * then from per-company configuration saved by SriDeclarationConfigService, and finally from a
 * per-document review saved by SriDeclarationRepository. A second test checks that column
 * visibility persists across service instances and that it can be reset.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriDeclarationTest {
    /**
     * The single concept that every codeFor, saveCodes and save call in this class uses.
     */
    private static final SriDeclarationConfigService.Concept BASE15 = SriDeclarationConfigService.Concept.BASE15;

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void classifiesDocumentBoxesAndInclusionFor104(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        LocalDate day = LocalDate.of(2026, 5, 4);
        // One invoice issued by the company, for 100.10 and dated May 2026, is imported XML-only
        // so that exactly one document exists.
        SriTestFiles.invoice(dir, "v.xml", "01", company, "DECLARA SA", "1790000202001", "CLIENTE", day, "000000901", 100.10, 0);
        new SriImportService().importFolder(dir, company, SriImportMode.XML_ONLY);
        SriEmittedDocument document = new SriDocumentRepository().listForCompany(company).getFirst();
        SriDeclarationRepository repository = new SriDeclarationRepository();
        SriDeclarationConfigService config = new SriDeclarationConfigService();

        // With no configuration or review saved yet, codeFor yields "401" and the status is
        // SUGERIDO.
        assertEquals("401", repository.codeFor(document.id(), company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15, config));
        assertEquals("SUGERIDO", repository.statusFor(document.id(), SriDocumentType.FACTURA));
        // Allowed codes are given as "401; 402" and the default as "402". A fresh service reads
        // them back as "401,402", so the list is stored normalized and not only held in the
        // instance.
        config.saveCodes(company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15, "401; 402", "402");
        assertEquals("401,402", new SriDeclarationConfigService().allowedCodes(company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15));
        // The configured default "402" now replaces the earlier suggestion "401".
        assertEquals("402", repository.codeFor(document.id(), company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15, new SriDeclarationConfigService()));
        // The default "411" is not in the allowed list "401", so saveCodes throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> config.saveCodes(company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15, "401", "411"));

        // A code saved for this document with status REVISADO wins over the configured default
        // "402".
        repository.save(document.id(), Map.of(BASE15, "401"), "REVISADO");
        assertEquals("401", repository.codeFor(document.id(), company, 2026, "EMITIDO", SriDocumentType.FACTURA, BASE15, config));
        assertEquals("REVISADO", repository.statusFor(document.id(), SriDocumentType.FACTURA));

        SriTaxDraftService drafts = new SriTaxDraftService();
        List<SriEmittedDocument> documents = List.of(document);
        SriTaxDraftService.Period may = new SriTaxDraftService.Period(2026, 5);
        // For the period 2026/5, the included invoice puts its 100.10 into box 401.
        assertEquals(100.10, drafts.prepare104(documents, company, "DECLARA SA", may, null, null).values().get("401"), 0.001);
        repository.setIncludedFor104Ats(document.id(), false);
        assertFalse(repository.isIncludedFor104Ats(document.id()));
        // Once the document is excluded from 104/ATS, box 401 is still in the values map but drops
        // to 0.0.
        assertEquals(0.0, drafts.prepare104(documents, company, "DECLARA SA", may, null, null).values().get("401"), 0.001);
    }

    @Test
    void remembersVisibleColumns() {
        SriDeclarationConfigService config = new SriDeclarationConfigService();
        // "tip" starts hidden. Reading it through a new instance shows that setColumnVisible
        // persisted the change.
        assertFalse(config.isColumnVisible("tip"));
        config.setColumnVisible("tip", true);
        assertTrue(new SriDeclarationConfigService().isColumnVisible("tip"));
        config.resetColumnsToDefaults();
        assertFalse(new SriDeclarationConfigService().isColumnVisible("tip"));
    }
}

/*
 * Checks that organizing imported documents copies each one's XML and matching PDF into a folder
 * tree built from the company RUC, direction, year, month and document type. The test writes an
 * invoice and its RIDE, imports them, lists the stored documents, organizes a copy under a new
 * folder and inspects what lands there.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriOrganizationServiceTest {
    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void copiesFilesIntoRucDirectionYearMonthTypeTree(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        LocalDate day = LocalDate.of(2026, 3, 3);
        Path folder = dir.resolve("docs");
        SriTestFiles.invoice(folder, "F1.xml", "01", company, "ORGANIZA SA", "1790000202001", "CLIENTE", day, "000000601", 10.10, 0);
        // The RIDE carries the access key built from the same date, type, RUC and sequential as
        // the XML, so the import can pair the two files.
        SriTestFiles.ride(folder, "F1.pdf", SriTestFiles.accessKey(day, "01", company, "000000601"), "1790000202001", "CLIENTE", 10.10, 1.52);
        new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);
        List<SriEmittedDocument> documents = new SriDocumentRepository().listForCompany(company);

        SriOrganizationResult result = new SriOrganizationService().organizeCopy(dir.resolve("orden"), documents);

        assertEquals(1, result.xmlCopied());
        assertEquals(1, result.pdfCopied());
        Path target = dir.resolve("orden").resolve(company).resolve("EMITIDO").resolve("2026").resolve("03").resolve("FACTURA");
        try (var files = Files.list(target)) {
            assertEquals(2, files.count());
        }
        // The source XML must still exist afterwards, because organizing copies the files rather
        // than moving them.
        assertTrue(Files.isRegularFile(Path.of(documents.getFirst().xmlPath())));
    }
}

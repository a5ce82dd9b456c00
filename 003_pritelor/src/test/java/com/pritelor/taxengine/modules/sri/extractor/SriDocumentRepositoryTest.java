/*
 * Tests filtering, paging, summaries, file-integrity reconciliation and deletion in
 * SriDocumentRepository. Each test imports one fixture of five documents for a fresh company: two
 * March sales, one March purchase, one March retention issued by the company, and one April sale.
 * The query helper fixes the range to March 2026, so the April sale appears only when a
 * DocumentQuery is built with null or April dates.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriDocumentRepositoryTest {
    private static final LocalDate MARCH = LocalDate.of(2026, 3, 10);
    private static final LocalDate APRIL = LocalDate.of(2026, 4, 10);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    private static SriDocumentRepository.DocumentQuery query(String company, String search, String direction, String integrity,
                                                             String type, String status, String taxUse, String box, boolean onlyIssues) {
        return new SriDocumentRepository.DocumentQuery(company, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), search,
                direction, integrity, type, status, taxUse, box, null, null, onlyIssues);
    }

    /**
     * Writes the five fixture files into dir/docs and imports them with ALL_SUPPORTED. It returns
     * the company unchanged so callers can use the result directly.
     */
    private static String load(Path dir, String company) throws Exception {
        Path folder = dir.resolve("docs");
        SriTestFiles.invoice(folder, "v1.xml", "01", company, "CONSULTAS SA", "1790000202001", "CLIENTE ALFA", MARCH, "000000301", 100.10, 0);
        SriTestFiles.invoice(folder, "v2.xml", "01", company, "CONSULTAS SA", "1790000505001", "CLIENTE BETA", MARCH, "000000302", 40.40, 10.00);
        SriTestFiles.invoice(folder, "c1.xml", "01", "1790000303001", "PROVEEDOR GAMA", company, "CONSULTAS SA", MARCH, "000000303", 60.60, 0);
        // Retention issued by the company to PROVEEDOR GAMA with code 312, a base of 60.60 and
        // 1.75, dated in March.
        SriTestFiles.retention(folder, "r1.xml", company, "CONSULTAS SA", "1790000303001", "PROVEEDOR GAMA", MARCH, "000000304", "312", 60.60, 1.75, MARCH);
        SriTestFiles.invoice(folder, "v3.xml", "01", company, "CONSULTAS SA", "1790000202001", "CLIENTE ALFA", APRIL, "000000305", 10.10, 0);
        new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);
        return company;
    }

    @Test
    void queriesFiltersPagesAndSummarizesAPeriod(@TempDir Path dir) throws Exception {
        String company = load(dir, SriTestFiles.ruc());
        SriDocumentRepository repository = new SriDocumentRepository();

        // Four March documents match (v1, v2, c1 and r1). The April invoice v3 falls outside the
        // range. Three are emitted (two sales and the retention) and one, c1, is received.
        SriDocumentRepository.QuerySummary summary = repository.summarize(query(company, "", "TODOS", "TODOS", "TODOS", "TODOS", "", "", false));
        assertEquals(4, summary.total());
        assertEquals(3, summary.pageDocuments());
        assertEquals(3, summary.emitted());
        assertEquals(1, summary.received());
        assertEquals(1, summary.retentions());
        // The expected subtotal adds up the three March invoices (100.10, 50.40 and 60.60) and
        // leaves out any retention amount.
        assertEquals(100.10 + 50.40 + 60.60, summary.subtotal(), 0.001);
        // Pages of size 2 at offsets 0 and 2 hold 2 + 1 = 3 rows. That matches pageDocuments, not
        // total.
        List<SriEmittedDocument> first = repository.page(query(company, "", "TODOS", "", "", "", "", "", false), 0, 2);
        List<SriEmittedDocument> second = repository.page(query(company, "", "TODOS", "", "", "", "", "", false), 2, 2);
        assertEquals(2, first.size());
        assertEquals(1, second.size());
        // The lowercase search "beta" finds the single invoice to CLIENTE BETA.
        assertEquals(1, repository.listFiltered(query(company, "beta", "", "", "", "", "", "", false)).size());
        assertEquals(1, repository.listFiltered(query(company, "", "RECIBIDO", "", "", "", "", "", false)).size());
        assertEquals(1, repository.listFiltered(query(company, "", "", "", "COMPROBANTE_RETENCION", "", "", "", false)).size());
        // All four March documents came from XML without a PDF, so each has integrity status
        // XML_ONLY.
        assertEquals(4, repository.listFiltered(query(company, "", "", "XML_ONLY", "", "", "", "", false)).size());
        assertEquals(4, repository.listFiltered(query(company, "", "", "", "", "", "", "", true)).size());

        SriEmittedDocument beta = repository.listFiltered(query(company, "beta", "", "", "", "", "", "", false)).getFirst();
        // Only beta is excluded and reviewed with box 401. The EXCLUDED tax-use filter, the
        // REVISADO status filter and the "casillero 401" box filter must each return beta alone.
        new SriDeclarationRepository().setIncludedFor104Ats(beta.id(), false);
        new SriDeclarationRepository().save(beta.id(), Map.of(SriDeclarationConfigService.Concept.BASE15, "401"), "REVISADO");
        assertEquals(List.of(beta.id()), repository.listFiltered(query(company, "", "", "", "", "", "EXCLUDED", "", false)).stream().map(SriEmittedDocument::id).toList());
        assertEquals(List.of(beta.id()), repository.listFiltered(query(company, "", "", "", "", "REVISADO", "", "", false)).stream().map(SriEmittedDocument::id).toList());
        assertEquals(List.of(beta.id()), repository.listFiltered(query(company, "", "", "", "", "", "", "casillero 401", false)).stream().map(SriEmittedDocument::id).toList());
        // Null dates lift the range, so "alfa" matches both the March invoice v1 and the April
        // invoice v3.
        assertEquals(2, repository.listFiltered(new SriDocumentRepository.DocumentQuery(company, null, null, "alfa", "", "", "", "", "", "",
                null, null, false)).size());
        // A range from APRIL to APRIL selects only v3.
        assertEquals(1, repository.listFiltered(new SriDocumentRepository.DocumentQuery(company, null, null, "", "", "", "", "", "", "",
                APRIL, APRIL, false)).size());
    }

    @Test
    void checksIntegrityAndDeletesSelectedAndWholeLoad(@TempDir Path dir) throws Exception {
        String company = load(dir, SriTestFiles.ruc());
        SriDocumentRepository repository = new SriDocumentRepository();
        List<SriEmittedDocument> documents = repository.listForCompany(company);
        SriEmittedDocument gone = documents.getFirst();
        // Deleting the managed XML file of one document simulates a file that has gone missing.
        Files.delete(Path.of(gone.xmlPath()));

        // reconcileFileIntegrity reports one changed document and marks it ARCHIVO_NO_DISPONIBLE.
        assertEquals(1, repository.reconcileFileIntegrity(documents));
        assertEquals("ARCHIVO_NO_DISPONIBLE", repository.findById(gone.id()).orElseThrow().integrityStatus());

        // Deleting a document also removes its lines in SriAuxRepository.
        repository.delete(List.of(gone.id()));
        assertTrue(repository.findById(gone.id()).isEmpty());
        assertTrue(new SriAuxRepository().documentLines(gone.id()).isEmpty());
        // Five documents were imported and one was deleted, so four remain.
        assertEquals(4, repository.listForCompany(company).size());

        repository.delete(repository.listForCompany(company).stream().map(SriEmittedDocument::id).toList());
        // clearCompany reports a positive count, and afterwards the company's folder under
        // appDir/sri-documents no longer exists.
        assertTrue(new SriManagedFileStore().clearCompany(company) > 0);
        assertTrue(repository.listForCompany(company).isEmpty());
        assertFalse(Files.exists(Database.get().appDir().resolve("sri-documents").resolve(company)));
    }
}

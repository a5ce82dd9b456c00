/*
 * Checks the review of income retention lines on retention vouchers imported from PDFs only. A
 * helper writes a one-page retention PDF with an access key and withheld-party header plus
 * optional table lines, imports it, and returns the stored document. A voucher stays pending while
 * its income retention is unresolved. The tests clear it in three ways: by editing the read line's
 * code and support document, by inserting a manual income line, or by confirming there is none.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriRetentionReviewTest {
    private static final LocalDate DAY = LocalDate.of(2026, 3, 5);
    /**
     * One random RUC is shared by both tests, and distinct sequentials keep their access keys
     * apart.
     */
    private static final String COMPANY = SriTestFiles.ruc();

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    private static SriEmittedDocument importRetentionPdf(Path dir, String sequential, String... table) throws Exception {
        String key = SriTestFiles.accessKey(DAY, "07", COMPANY, sequential);
        // Five fixed header lines come before the table lines, so the array is sized 5 plus their
        // count.
        String[] lines = new String[5 + table.length];
        lines[0] = "COMPROBANTE DE RETENCIÓN";
        lines[1] = "CLAVE DE ACCESO";
        lines[2] = key;
        lines[3] = "Razón Social / Nombres y Apellidos: PROVEEDOR RET";
        lines[4] = "Identificación 1790000303001";
        System.arraycopy(table, 0, lines, 5, table.length);
        // Each voucher gets its own folder so that an import sees only that one PDF.
        Path folder = dir.resolve("ret" + sequential);
        SriTestFiles.pdf(folder, "ret.pdf", lines);
        new SriImportService().importFolder(folder, COMPANY, SriImportMode.ALL_SUPPORTED);
        return new SriDocumentRepository().findByAccessKey(key).orElseThrow();
    }

    @Test
    void reviewsIncomeRetentionReadFromPdf(@TempDir Path dir) throws Exception {
        SriEmittedDocument retention = importRetentionPdf(dir, "000000801",
                "Base Imponible para la Retención Impuesto Porcentaje Valor Retenido",
                "FACTURA 001-001-000000777 05/03/2026 03/2026 60.60 1.75 1.06 Impuesto a la Renta");
        SriAuxRepository aux = new SriAuxRepository();
        List<SriRetentionLine> lines = aux.retentionLines(retention.id());
        assertEquals(1, lines.size());
        // Reading the table alone leaves the voucher pending; the two updates below are what clear
        // it.
        assertTrue(aux.hasPendingIncomeRetention(retention.id()));

        aux.updateRetentionLine(lines.getFirst().id(), "312", 60.60, 1.75, 1.06);
        aux.updateRetentionSupportForDocument(retention.id(), "01", "001", "001", "000000778", "04/03/2026");

        assertFalse(aux.hasPendingIncomeRetention(retention.id()));
        SriRetentionLine edited = aux.retentionLines(retention.id()).getFirst();
        assertEquals("312", edited.retentionCode());
        assertEquals("000000778", edited.supportSequential());
    }

    @Test
    void pdfWithoutIncomeLinesStaysPendingUntilAddedOrConfirmed(@TempDir Path dir) throws Exception {
        SriAuxRepository aux = new SriAuxRepository();
        // With no table lines passed, these vouchers start out pending.
        SriEmittedDocument added = importRetentionPdf(dir, "000000802");
        SriEmittedDocument confirmed = importRetentionPdf(dir, "000000803");
        assertTrue(aux.hasPendingIncomeRetention(added.id()));
        assertTrue(aux.hasPendingIncomeRetention(confirmed.id()));

        aux.insertIncomeRetentionLine(added.id(), "01", "001", "001", "000000001", "01/03/2026", "303", 100.10, 10, 10.01);
        aux.confirmNoIncomeRetention(confirmed.id());

        assertFalse(aux.hasPendingIncomeRetention(added.id()));
        assertEquals("MANUAL_COMPLETED", aux.incomeReviewStatus(added.id()));
        assertFalse(aux.hasPendingIncomeRetention(confirmed.id()));
        assertTrue(aux.isIncomeReviewConfirmedNoIncome(confirmed.id()));
    }
}

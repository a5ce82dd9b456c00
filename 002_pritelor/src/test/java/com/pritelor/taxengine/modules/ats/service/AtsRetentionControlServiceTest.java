/*
 * Tests listing, editing, excluding and including retentions the company received, and grouping
 * received retentions whose support document the company did not issue. One fixture import in
 * @BeforeAll serves both tests: an August invoice to the customer and three retentions from that
 * customer, the last dated 2026-12-12. The first test edits one line and sets its document back to
 * included before it ends.
 */
package com.pritelor.taxengine.modules.ats.service;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AtsRetentionControlServiceTest {
    static final String COMPANY = "1791270001001";
    static final String CUSTOMER = "1791270002001";

    @BeforeAll
    static void data() throws Exception {
        AtsSriFixtures f = new AtsSriFixtures(Files.createTempDirectory("ats-ret"));
        LocalDate day = LocalDate.of(2026, 8, 12);
        f.invoice("01", COMPANY, "EMPRESA RET", CUSTOMER, "CLIENTE RET", "001-001-000000010", day, 100, 0, "20");
        // One retention on an invoice the company issued, two on invoices it never issued.
        f.retention(CUSTOMER, "CLIENTE RET", COMPANY, "EMPRESA RET", "001-001-000000900", day, "001-001-000000010",
                new AtsSriFixtures.Line("1", "312", 100, 2, 2));
        f.retention(CUSTOMER, "CLIENTE RET", COMPANY, "EMPRESA RET", "001-001-000000901", day, "001-001-000000077",
                new AtsSriFixtures.Line("1", "312", 300, 2, 6), new AtsSriFixtures.Line("2", "1", 45, 30, 13.5));
        f.retention(CUSTOMER, "CLIENTE RET", COMPANY, "EMPRESA RET", "001-001-000000902", day.plusMonths(4), "001-001-000000078",
                new AtsSriFixtures.Line("1", "312", 50, 2, 1));
        f.importFor(COMPANY);
    }

    @Test
    void receivedRetentionsAreListedEditedExcludedAndIncluded() throws Exception {
        AtsRetentionControlService control = new AtsRetentionControlService();
        List<AtsRetentionControlService.RetentionControlRow> rows = control.list(COMPANY, 2026, 8, "RECIBIDO");
        // There is one row per retention line: one from 000000900 and two from 000000901, while
        // the December retention falls outside August.
        assertEquals(3, rows.size());
        // substring(8) drops the 001-001- prefix, leaving the sequential 000000010.
        AtsRetentionControlService.RetentionControlRow line = rows.stream().filter(r -> "000000010".equals(r.supportDocument().substring(8))).findFirst().orElseThrow();
        control.updateLine(line, "3440", 100, 3, 3);
        AtsRetentionControlService.RetentionControlRow edited = control.list(COMPANY, 2026, 8, "RECIBIDO").stream()
                .filter(r -> r.lineId() == line.lineId()).findFirst().orElseThrow();
        assertEquals(List.of("3440", 3.0), List.of(edited.retentionCode(), edited.retained()));
        // The generated sale's income retention follows the edit: 3.00 instead of the imported
        // 2.00.
        assertEquals("3.00", generatedIncomeRetention());

        // Inclusion is set per retention document, and the generated ATS then shows 0.00 income
        // retention.
        control.setIncluded(line.documentId(), false);
        assertFalse(control.list(COMPANY, 2026, 8, "RECIBIDO").stream().filter(r -> r.lineId() == line.lineId()).findFirst().orElseThrow().included());
        assertEquals("0.00", generatedIncomeRetention());
        // Included again, so inclusion ends as it was imported.
        control.setIncluded(line.documentId(), true);
        // A hand-built row with blank fields and zero amounts is refused.
        assertThrows(IllegalArgumentException.class, () -> control.updateLine(
                new AtsRetentionControlService.RetentionControlRow(1, 0, true, "RECIBIDO", "", null, "", "", "", "", "", "", "", 0, 0, 0), "312", 1, 1, 1));
    }

    @Test
    void pendingReceivedGroupsOnlyRetentionsCitingDocumentsNotIssuedInThePeriod() {
        List<AtsRetentionControlService.PendingReceivedGroup> groups = new AtsRetentionControlService().pendingReceived(COMPANY, 2026, 8, false);
        // Only 000000901 qualifies in August: 000000900 cites the invoice the company issued, and
        // 000000902 is dated December.
        assertEquals(1, groups.size());
        AtsRetentionControlService.PendingReceivedGroup group = groups.getFirst();
        assertEquals(List.of(CUSTOMER, "01", 1, 1), List.of(group.counterpartyId(), group.supportType(), group.retentionDocuments(), group.supportDocuments()));
        // Both amounts come from the two lines of 000000901: 6 of income tax and 13.5 of VAT.
        assertEquals(6.0, group.retainedIncome(), 1e-9);
        assertEquals(13.5, group.retainedVat(), 1e-9);
        // The July-December semester also takes the December retention.
        assertEquals(2, new AtsRetentionControlService().pendingReceived(COMPANY, 2026, 12, true).getFirst().retentionDocuments());
    }

    /** valorRetRenta of the customer's sale in a freshly generated August ATS. */
    private static String generatedIncomeRetention() throws Exception {
        var ats = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA RET", 2026, 8, 1, false).ats();
        // The company issued only one invoice in August, so the first sale is the customer's.
        return ats.text(ats.sales().getFirst(), "valorRetRenta");
    }
}

/*
 * Imports an invoice, a credit note and a retention for one company into the database. It then
 * checks each summary of SriReportService over those documents: monthly totals by document type,
 * VAT base by rate, counterparties, retentions and retention source codes. preload is called once
 * with the document list before the summary methods are asked.
 */
package com.pritelor.taxengine.modules.sri.reports;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriTestFiles;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SriReportServiceTest {
    private static final LocalDate DAY = LocalDate.of(2026, 1, 20);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void summarizesDocumentsVatCounterpartiesAndRetentions(@TempDir Path dir) throws Exception {
        // Company RUC supplied by the shared test-file helper; the invoices use it as issuer and
        // the retention as receiver.
        String company = SriTestFiles.ruc();
        Path folder = dir.resolve("docs");
        // Invoice amounts 100.10 and 20.00 add up to the 120.10 invoice subtotal asserted below.
        SriTestFiles.invoice(folder, "v.xml", "01", company, "REPORTES SA", "1790000202001", "CLIENTE", DAY, "000000501", 100.10, 20.00);
        // Credit note code 04 with 10.10; it counts negatively, giving a -10.10 subtotal and a 15%
        // VAT base of 100.10 - 10.10 = 90.00.
        SriTestFiles.invoice(folder, "nc.xml", "04", company, "REPORTES SA", "1790000202001", "CLIENTE", DAY, "000000502", 10.10, 0);
        // The retention lists the client first and the company second, the reverse of the
        // invoices, so it is reported as received, with 1.75 retained under code 312.
        SriTestFiles.retention(folder, "r.xml", "1790000202001", "CLIENTE", company, "REPORTES SA", DAY, "000000503", "312", 100.10, 1.75, DAY);
        new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);
        List<SriEmittedDocument> documents = new SriDocumentRepository().listForCompany(company);
        SriReportService service = new SriReportService();
        service.preload(documents);

        List<SriReportService.DocumentMonthlySummary> monthly = service.documentMonthly(documents);
        // Two monthly rows, one for invoices and one for credit notes, found by type name below.
        assertEquals(2, monthly.size());
        SriReportService.DocumentMonthlySummary invoices = monthly.stream().filter(r -> r.type().equals("Factura")).findFirst().orElseThrow();
        assertEquals(120.10, invoices.subtotal(), 0.001);
        SriReportService.DocumentMonthlySummary notes = monthly.stream().filter(r -> r.type().equals("Nota de crédito")).findFirst().orElseThrow();
        assertEquals(-10.10, notes.subtotal(), 0.001);

        SriReportService.VatRateSummary vat15 = service.vatRateSummary(documents).stream().filter(r -> r.category().equals("IVA 15%")).findFirst().orElseThrow();
        assertEquals(90.00, vat15.base(), 0.001);

        List<SriReportService.CounterpartySummary> counterparties = service.counterpartySummary(documents);
        assertEquals(1, counterparties.size());
        // The invoice and credit note share the single counterparty, giving one row with count 2.
        assertEquals(2, counterparties.getFirst().count());

        SriReportService.RetentionMonthlySummary retentions = service.retentionMonthly(documents).getFirst();
        assertEquals("RECIBIDO", retentions.direction());
        assertEquals(1.75, retentions.incomeRetained(), 0.001);
        assertEquals(1, service.retentionRows(documents).size());
        assertEquals("SUPERA PLAZO DE 5 DIAS", service.retentionRows(documents).getFirst().deadlineValidation());
        assertEquals("312", service.sourceSummary(documents).getFirst().code());
    }
}

/*
 * Imports one March 2026 set of purchases, sales and retentions for a company and checks the ATS
 * that AtsSriGeneratorService builds from it. The checks cover purchase and sale rows with their
 * retention fields and payment forms, half-year output, exclusions for the 104, and saved
 * payment-form settings. All tests share the @BeforeAll data, and the tests that change inclusions
 * or settings put them back in finally blocks. The last test uses a separate company whose only
 * document comes from a PDF.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class AtsSriGeneratorServiceTest {
    static final String COMPANY = "1791230001001";
    static final String PROVIDER = "0991230002001";
    static final String CUSTOMER = "1791230003001";

    @BeforeAll
    static void importPeriod() throws Exception {
        AtsSriFixtures f = new AtsSriFixtures(Files.createTempDirectory("ats-gen"));
        LocalDate day = LocalDate.of(2026, 3, 10);
        // A purchase of 1000 taxed at 15 percent (VAT 150) from PROVIDER; the next one is 100 at
        // zero percent with no payment form.
        f.invoice("01", PROVIDER, "PROVEEDOR UNO", COMPANY, "EMPRESA GEN", "001-002-000000152", day, 1000, 0, "19");
        f.invoice("01", "0991230004001", "PROVEEDOR DOS", COMPANY, "EMPRESA GEN", "002-001-000000007", day, 0, 100, null);
        // The company's retention on that purchase: 2 percent of 1000 is 20 of income tax, and 30
        // percent of the 150 VAT is 45.
        f.retention(COMPANY, "EMPRESA GEN", PROVIDER, "PROVEEDOR UNO", "001-001-000000045", day, "001-002-000000152",
                new AtsSriFixtures.Line("1", "312", 1000, 2, 20), new AtsSriFixtures.Line("2", "1", 150, 30, 45));
        // Sales to CUSTOMER: invoices of 200 and 300, then a credit note of 50 and a
        // final-consumer invoice of 10.
        f.invoice("01", COMPANY, "EMPRESA GEN", CUSTOMER, "CLIENTE UNO", "001-001-000000100", day, 200, 0, "20");
        f.invoice("01", COMPANY, "EMPRESA GEN", CUSTOMER, "CLIENTE UNO", "001-001-000000101", day.plusDays(1), 300, 0, "20");
        f.invoice("04", COMPANY, "EMPRESA GEN", CUSTOMER, "CLIENTE UNO", "001-001-000000009", day.plusDays(2), 50, 0, null);
        f.invoice("01", COMPANY, "EMPRESA GEN", "9999999999999", "CONSUMIDOR FINAL", "001-001-000000102", day, 10, 0, "01");
        // The customer's retention on invoice 100: 1.75 percent of 200 is 3.50, and 30 percent of
        // the 30 VAT is 9.
        f.retention(CUSTOMER, "CLIENTE UNO", COMPANY, "EMPRESA GEN", "003-001-000000500", day.plusDays(3), "001-001-000000100",
                new AtsSriFixtures.Line("1", "312", 200, 1.75, 3.50), new AtsSriFixtures.Line("2", "1", 30, 30, 9));
        // Cites an invoice the company never issued: stays for the pending wizard.
        f.retention("1791230005001", "CLIENTE DOS", COMPANY, "EMPRESA GEN", "001-009-000000001", day, "001-001-000009999",
                new AtsSriFixtures.Line("1", "3440", 100, 3, 3));
        f.importFor(COMPANY);
    }

    @Test
    void generatesPurchasesSalesAndRetentionsThatReconcileWithTheSriBase() throws Exception {
        AtsSriGeneratorService.GenerationResult result = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA GEN", 2026, 3, 1, false);
        AtsXmlDocument ats = result.ats();
        assertTrue(result.notes().isEmpty());
        assertEquals(2, ats.purchases().size());
        Element purchase = ats.purchases().stream().filter(p -> PROVIDER.equals(ats.text(p, "idProv"))).findFirst().orElseThrow();
        assertEquals("01", ats.text(purchase, "codSustento"));
        assertEquals("1000.00", ats.text(purchase, "baseImpGrav"));
        assertEquals("150.00", ats.text(purchase, "montoIva"));
        // The 45 VAT retention lands in valorRetBienes.
        assertEquals("45.00", ats.text(purchase, "valorRetBienes"));
        assertEquals("001", ats.text(purchase, "estabRetencion1"));
        // Establishment and sequential come from the retention number 001-001-000000045.
        assertEquals("000000045", ats.text(purchase, "secRetencion1"));
        assertEquals(List.of("19"), ats.values(purchase, "formasDePago", "formaPago"));
        AtsXmlDocument.RetentionRef air = ats.retentions().getFirst();
        // porcentajeAir reads 2 although the fixture XML holds 2.00.
        assertEquals(List.of("312", "1000.00", "2", "20.00"), List.of(ats.text(air.retention(), "codRetAir"),
                ats.text(air.retention(), "baseImpAir"), ats.text(air.retention(), "porcentajeAir"), ats.text(air.retention(), "valRetAir")));
        Element small = ats.purchases().stream().filter(p -> !PROVIDER.equals(ats.text(p, "idProv"))).findFirst().orElseThrow();
        // The zero-rate purchase gets sustento 02; the taxed one gets 01.
        assertEquals("02", ats.text(small, "codSustento"));
        assertTrue(ats.values(small, "formasDePago", "formaPago").isEmpty(), "below the minimum amount no payment form");

        // Customer invoices grouped in one 18 row, the credit note apart, the final consumer apart.
        assertEquals(3, ats.sales().size());
        Element invoices = sale(ats, CUSTOMER, "18");
        // The two invoices add up: base 200 + 300 = 500.00 and VAT 30 + 45 = 75.00, and the
        // received retention's 3.50 and 9.00 sit on this row.
        assertEquals(List.of("04", "2", "500.00", "75.00", "3.50", "9.00", "E"), List.of(ats.text(invoices, "tpIdCliente"),
                ats.text(invoices, "numeroComprobantes"), ats.text(invoices, "baseImpGrav"), ats.text(invoices, "montoIva"),
                ats.text(invoices, "valorRetRenta"), ats.text(invoices, "valorRetIva"), ats.text(invoices, "tipoEmision")));
        assertEquals("50.00", ats.text(sale(ats, CUSTOMER, "04"), "baseImpGrav"));
        // The final-consumer row carries identification type 07 although the fixture wrote 04 for
        // every buyer.
        assertEquals("07", ats.text(sale(ats, "9999999999999", "18"), "tpIdCliente"));
        assertEquals(1, ats.salesByEstablishment().size());
        assertEquals("0.00", ats.header("totalVentas"));

        // Reconciliation may report issues, but only at INFO level.
        assertTrue(new AtsReconciliationService().compare(ats).stream().allMatch(i -> i.severity() == AtsValidationIssue.Severity.INFO));
        List<AtsValidationIssue> errors = new AtsValidator().validate(ats).stream()
                .filter(i -> i.severity() == AtsValidationIssue.Severity.ERROR).toList();
        assertEquals(List.of(), errors);
    }

    @Test
    void semiannualCoversTheHalfYearAndMarksTheRimpeHeader() throws Exception {
        // The June call covers the half year that includes the March data and, with the last flag
        // true, sets regimenMicroempresa to SI.
        AtsXmlDocument ats = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA GEN", 2026, 6, 2, true).ats();
        assertEquals("SI", ats.header("regimenMicroempresa"));
        assertEquals(2, ats.purchases().size());
        assertEquals(2, ats.salesByEstablishment().size());
        // July to December holds none of the imported documents.
        AtsXmlDocument later = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA GEN", 2026, 12, 1, true).ats();
        assertTrue(later.purchases().isEmpty() && later.sales().isEmpty());
    }

    @Test
    void documentsAndReceivedRetentionsExcludedFor104AreLeftOut() throws Exception {
        AtsRetentionControlService control = new AtsRetentionControlService();
        // Listed rows show the support document with hyphens, although the retention XML wrote it
        // without them.
        long receivedId = control.list(COMPANY, 2026, 3, "RECIBIDO").stream()
                .filter(r -> r.supportDocument().equals("001-001-000000100")).findFirst().orElseThrow().documentId();
        // The zero-rate purchase is found by its sequential 000000007.
        long smallPurchase = new SriDocumentRepository().listForCompany(COMPANY).stream()
                .filter(d -> "000000007".equals(d.sequential())).findFirst().orElseThrow().id();
        SriDeclarationRepository declarations = new SriDeclarationRepository();
        try {
            // Excluding the received retention and the small purchase leaves one purchase and 0.00
            // income retention on the customer's row.
            control.setIncluded(receivedId, false);
            declarations.setIncludedFor104Ats(smallPurchase, false);
            AtsXmlDocument ats = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA GEN", 2026, 3, 1, false).ats();
            assertEquals(1, ats.purchases().size());
            assertEquals("0.00", ats.text(sale(ats, CUSTOMER, "18"), "valorRetRenta"));
        } finally {
            // Put back so the other tests see the data as it was imported.
            control.setIncluded(receivedId, true);
            declarations.setIncludedFor104Ats(smallPurchase, true);
        }
    }

    @Test
    void paymentFormsFollowTheSavedGenerationSettings() throws Exception {
        AtsGenerationSettings settings = new AtsGenerationSettings();
        double minimum = settings.purchasePaymentMinimum();
        String fallback = settings.purchasePaymentFallback();
        // A negative minimum is refused, and so is payment form 2.
        assertThrows(IllegalArgumentException.class, () -> settings.save(-1, "20"));
        assertThrows(IllegalArgumentException.class, () -> settings.save(100, "2"));
        try {
            // With a minimum of 50, the 100 purchase, which has no payment form of its own, gets
            // the fallback 16.
            settings.save(50, "16");
            AtsXmlDocument ats = new AtsSriGeneratorService().generate(COMPANY, "EMPRESA GEN", 2026, 3, 1, false).ats();
            Element small = ats.purchases().stream().filter(p -> !PROVIDER.equals(ats.text(p, "idProv"))).findFirst().orElseThrow();
            assertEquals(List.of("16"), ats.values(small, "formasDePago", "formaPago"));
        } finally {
            settings.save(minimum, fallback);
        }
    }

    @Test
    void pdfRetentionWithoutAirCodeOrSupportIsReportedAsBlockingNotes() throws Exception {
        String company = "1791230006001";
        // A separate company whose only document is a retention saved without lines or XML.
        AtsSriFixtures.pdfOnlyIssuedRetention(company, PROVIDER, "001-001-000000077", LocalDate.of(2026, 4, 5));
        List<AtsValidationIssue> notes = new AtsSriGeneratorService().generate(company, "EMPRESA PDF", 2026, 4, 1, false).notes();
        // Two ERROR notes, one for the missing AIR code and one for the missing support document,
        // in that order.
        assertEquals(List.of("codRetAir", "documentoSustento"), notes.stream().map(AtsValidationIssue::reference).toList());
        assertTrue(notes.stream().allMatch(n -> n.severity() == AtsValidationIssue.Severity.ERROR && "Retenciones PDF".equals(n.section())));
    }

    /**
     * Finds the sale row by customer id and document type, and throws when none matches.
     */
    private static Element sale(AtsXmlDocument ats, String customer, String type) {
        return ats.sales().stream().filter(s -> customer.equals(ats.text(s, "idCliente")) && type.equals(ats.text(s, "tipoComprobante")))
                .findFirst().orElseThrow();
    }
}

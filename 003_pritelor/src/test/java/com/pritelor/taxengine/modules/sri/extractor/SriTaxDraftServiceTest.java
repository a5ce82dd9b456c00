/*
 * Builds Form 104 and Form 103 drafts from a fixed set of imported XML documents. The tests check
 * the computed boxes, the handling of manual values and the Excel workbooks written. The load
 * helper imports one sale, one purchase, one credit note and two retentions for a fresh company.
 * The tests then prepare a draft, optionally save manual values or choices, and generate a
 * workbook that boxValue reads back. Generation refuses manual 104 values that break the form's
 * controls, and 103 preparation stops on retention codes that are blank, unknown or need a choice.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriTaxDraftServiceTest {
    private static final LocalDate MARCH = LocalDate.of(2026, 3, 6);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    /** Value written next to a box code in the first sheet of a generated draft. */
    static double boxValue(Path workbookFile, String code) throws Exception {
        try (InputStream in = Files.newInputStream(workbookFile); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Evaluating the value cell gives the computed number even where the cell holds a
            // formula rather than a constant.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // The code is matched against each cell's displayed text after trimming, so
                    // numeric and text labels both match; the value is then taken from the next
                    // column of the same row.
                    if (!code.equals(formatter.formatCellValue(cell).trim())) continue;
                    Cell value = row.getCell(cell.getColumnIndex() + 1);
                    return evaluator.evaluate(value).getNumberValue();
                }
            }
        }
        // Reached only when no cell on the first sheet shows the code.
        throw new AssertionError("Casillero " + code + " no encontrado");
    }

    private static List<SriEmittedDocument> load(Path dir, String company) throws Exception {
        // The company issues this sale with 100.20 at 15% and 20.00 at 0%.
        SriTestFiles.invoice(dir, "venta.xml", "01", company, "BORRADOR SA", "1790000202001", "CLIENTE", MARCH, "000001001", 100.20, 20.00);
        // Here the supplier issues and the company buys, giving a received purchase of 40.40.
        SriTestFiles.invoice(dir, "compra.xml", "01", "1790000303001", "PROVEEDOR", company, "BORRADOR SA", MARCH, "000001002", 40.40, 0);
        // codDoc 04 makes this an issued credit note of 10.20.
        SriTestFiles.invoice(dir, "nc.xml", "04", company, "BORRADOR SA", "1790000202001", "CLIENTE", MARCH, "000001003", 10.20, 0);
        // The company withholds from the supplier: income code 312 at 1.75% on 40.40 gives 0.71,
        // plus the helper's VAT line of 30% on 6.06 giving 1.82.
        SriTestFiles.retention(dir, "ret.xml", company, "BORRADOR SA", "1790000303001", "PROVEEDOR", MARCH, "000001004", "312", 40.40, 1.75, MARCH);
        // Income code 303 at 10% on 60.60 gives 6.06, plus VAT withheld of 30% on 9.09 giving
        // 2.73.
        SriTestFiles.retention(dir, "ret2.xml", company, "BORRADOR SA", "1790000303001", "PROVEEDOR", MARCH, "000001005", "303", 60.60, 10, MARCH);
        new SriImportService().importFolder(dir, company, SriImportMode.XML_ONLY);
        return new SriDocumentRepository().listForCompany(company);
    }

    @Test
    void preparesForm104WithManualValuesAndGeneratesWorkbook(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        List<SriEmittedDocument> documents = load(dir.resolve("docs"), company);
        SriTaxDraftService service = new SriTaxDraftService();
        SriTaxDraftService.Form104Period march = SriTaxDraftService.Form104Period.month(2026, 3);

        SriTaxDraftService.Draft104Data draft = service.prepare104(documents, company, "BORRADOR SA", march, null, null);

        Map<String, Double> values = draft.values();
        // Expected values trace from the loaded files. 411 is 100.20 less the 10.20 note, and 421
        // is 15% of 90.00. 500 and 520 are the 40.40 purchase and its 6.06 VAT, and 601 is 13.50
        // less the 4.97 in 564.
        assertEquals(100.20, values.get("401"), 0.001);
        assertEquals(90.00, values.get("411"), 0.001);
        assertEquals(13.50, values.get("421"), 0.001);
        assertEquals(40.40, values.get("500"), 0.001);
        assertEquals(6.06, values.get("520"), 0.001);
        assertEquals(13.50, values.get("499"), 0.001);
        assertEquals(0.82, values.get("563"), 0.001);
        assertEquals(4.97, values.get("564"), 0.001);
        assertEquals(8.53, values.get("601"), 0.001);
        // 725 and 799 add the two VAT amounts withheld by the retention helper: 1.82 and 2.73.
        assertEquals(1.82 + 2.73, values.get("725"), 0.001);
        assertEquals(1.82 + 2.73, values.get("799"), 0.001);
        assertEquals(1, draft.salesDocuments());
        // A semester period that takes in the same March documents must give the same 401 total.
        assertEquals(values.get("401"), service.prepare104(documents, company, "BORRADOR SA",
                SriTaxDraftService.Form104Period.semester(2026, 1), null, null).values().get("401"), 0.001);

        SriForm104AuditRepository audit = new SriForm104AuditRepository();
        audit.saveManualValues(company, march, Map.of("605", 2.20));
        Map<String, Double> manual = audit.loadManualValues(company, march);
        SriForm104LayoutService.Snapshot snapshot = new SriForm104LayoutService().prepare(draft, manual);
        // A manual value for 411 is ignored and the computed 90.00 kept, while the saved 605 is
        // marked manual and 499 stays a total.
        SriForm104LayoutService.Snapshot ignored = new SriForm104LayoutService().prepare(draft, Map.of("411", 1.11));
        assertEquals(90.00, ignored.values().get("411"), 0.001);
        assertEquals(SriForm104LayoutService.FieldMode.SUGGESTED, snapshot.modes().get("615"));
        assertEquals(SriForm104LayoutService.FieldMode.MANUAL, snapshot.modes().get("605"));
        assertEquals(2.20, snapshot.values().get("605"), 0.001);
        assertEquals(SriForm104LayoutService.FieldMode.TOTAL, snapshot.modes().get("499"));

        // manual.keySet() is passed as the set of boxes entered by hand, separate from the merged
        // snapshot values.
        Path output = service.generate104(dir.resolve("f104.xlsx"), draft, snapshot.values(), manual.keySet());
        audit.logGenerated(company, march, output, manual.size());

        assertEquals(90.00, boxValue(output, "411"), 0.001);
        assertEquals(2.20, boxValue(output, "605"), 0.001);
        assertEquals(8.53, boxValue(output, "601"), 0.001);
        // 859 equals 601 plus the 4.55 of 799.
        assertEquals(8.53 + 4.55, boxValue(output, "859"), 0.001);
    }

    @Test
    void receivedPurchaseSettlementGoesToTheSalesBox(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        Path docs = dir.resolve("docs");
        // A purchase settlement issued by another party to the company, which must still count in
        // sales box 401.
        SriTestFiles.invoice(docs, "liquidacion.xml", "03", "1790000303001", "COMPRADOR", company, "BORRADOR SA", MARCH, "000001006", 50.00, 0);
        new SriImportService().importFolder(docs, company, SriImportMode.XML_ONLY);

        Map<String, Double> values = new SriTaxDraftService().prepare104(new SriDocumentRepository().listForCompany(company),
                company, "BORRADOR SA", SriTaxDraftService.Form104Period.month(2026, 3), null, null).values();

        assertEquals(50.00, values.get("401"), 0.001);
    }

    @Test
    void refuses104WorkbookWhoseControlsDisagree(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        List<SriEmittedDocument> documents = load(dir.resolve("docs"), company);
        SriTaxDraftService service = new SriTaxDraftService();
        SriTaxDraftService.Draft104Data draft = service.prepare104(documents, company, "BORRADOR SA",
                SriTaxDraftService.Form104Period.month(2026, 3), null, null);

        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> service.generate104(dir.resolve("f104.xlsx"), draft, Map.of("601", 50.50), Set.of("601")));

        assertTrue(refused.getMessage().contains("601"));
    }

    @Test
    void form103StopsOnPendingOrUnmappedRetentionAndSkipsExcludedCode(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        List<SriEmittedDocument> documents = load(dir.resolve("docs"), company);
        SriTaxDraftService service = new SriTaxDraftService();
        SriTaxDraftService.Period march = new SriTaxDraftService.Period(2026, 3);
        SriAuxRepository aux = new SriAuxRepository();
        SriEmittedDocument retention = documents.stream().filter(d -> "000001005".equals(d.sequential())).findFirst().orElseThrow();
        // The income line is the one with tax code "1", as written by the retention helper; its
        // other line carries code 2.
        SriRetentionLine income = aux.retentionLines(retention.id()).stream().filter(l -> "1".equals(l.taxCode())).findFirst().orElseThrow();

        // Each update keeps base 60.60, rate 10 and 6.06 retained and changes only the code. A
        // blank code must stop with a pending message, 9999 must stop with a message naming the
        // code, and 327 must be left out.
        aux.updateRetentionLine(income.id(), "", 60.60, 10, 6.06);
        assertTrue(assertThrows(IllegalStateException.class, () -> service.prepare103(documents, company, "BORRADOR SA", march))
                .getMessage().contains("pendiente"));
        aux.updateRetentionLine(income.id(), "9999", 60.60, 10, 6.06);
        assertTrue(assertThrows(IllegalStateException.class, () -> service.prepare103(documents, company, "BORRADOR SA", march))
                .getMessage().contains("9999"));
        aux.updateRetentionLine(income.id(), "327", 60.60, 10, 6.06);
        SriTaxDraftService.Draft103Data draft = service.prepare103(documents, company, "BORRADOR SA", march);
        // With 327 excluded, only the 312 line from the first retention remains.
        assertEquals(List.of("312"), draft.lines().stream().map(SriTaxDraftService.Draft103Line::baseCode).toList());
    }

    @Test
    void preparesForm103AskingConditionalCodeAndGeneratesWorkbook(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        List<SriEmittedDocument> documents = load(dir.resolve("docs"), company);
        SriTaxDraftService service = new SriTaxDraftService();
        SriTaxDraftService.Period march = new SriTaxDraftService.Period(2026, 3);
        SriAuxRepository aux = new SriAuxRepository();
        SriEmittedDocument retention = documents.stream().filter(d -> "000001005".equals(d.sequential())).findFirst().orElseThrow();
        SriRetentionLine income = aux.retentionLines(retention.id()).stream().filter(l -> "1".equals(l.taxCode())).findFirst().orElseThrow();
        // Code 343A at 1% gives 0.61 retained on 60.60 and requires a choice between candidate
        // codes.
        aux.updateRetentionLine(income.id(), "343A", 60.60, 1, 0.61);

        SriTaxDraftService.ConditionalSelectionRequiredException ask = assertThrows(
                SriTaxDraftService.ConditionalSelectionRequiredException.class,
                () -> service.prepare103(documents, company, "BORRADOR SA", march));
        assertEquals(List.of("343", "344"), ask.candidates());
        // The choice is stored against the line, code and period that the exception reported, so
        // the next prepare can proceed.
        service.saveConditional103Selection(ask.retentionLineId(), ask.airCode(), "343", ask.periodDate());
        SriTaxDraftService.Draft103Data draft = service.prepare103(documents, company, "BORRADOR SA", march);

        assertEquals(2, draft.lines().size());
        SriTaxDraftService.Draft103Line transfer = draft.lines().stream().filter(l -> "312".equals(l.baseCode())).findFirst().orElseThrow();
        assertEquals("362", transfer.retainedCode());
        // 0.71 is 40.40 times 1.75% rounded to cents.
        assertEquals(0.71, transfer.retained(), 0.001);
        SriTaxDraftService.Draft103Line chosen = draft.lines().stream().filter(l -> "343".equals(l.baseCode())).findFirst().orElseThrow();
        assertEquals("393", chosen.retainedCode());

        new SriForm103ManualRepository().save(company, march, true, 500.50, 20.02);
        SriForm103ManualRepository.ManualValues manual = new SriForm103ManualRepository().load(company, march);
        List<SriTaxDraftService.Draft103Line> lines = new java.util.ArrayList<>(draft.lines());
        // Boxes 302 and 352 come only from the saved manual values and are appended by hand before
        // generating.
        lines.add(new SriTaxDraftService.Draft103Line("302", "352", 0, manual.base302(), manual.retained352()));
        Path output = service.generate103(dir.resolve("f103.xlsx"), draft, lines);

        assertEquals(500.50, boxValue(output, "302"), 0.001);
        assertEquals(0.71, boxValue(output, "362"), 0.001);
        // 399 and 999 sum the manual 20.02 with the 0.71 and 0.61 retained amounts.
        assertEquals(20.02 + 0.71 + 0.61, boxValue(output, "399"), 0.001);
        assertEquals(20.02 + 0.71 + 0.61, boxValue(output, "999"), 0.001);
        assertTrue(service.f103BoxDescription("312", LocalDate.of(2026, 3, 31)).startsWith("Transferencia"));
    }
}

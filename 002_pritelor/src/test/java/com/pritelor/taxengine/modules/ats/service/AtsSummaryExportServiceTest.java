/*
 * Runs one February purchase with an income retention through generation, draft storage, XML
 * export and the summary workbook. It checks that a reopened draft keeps the retention value and
 * that the summary totals match the imported amounts.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AtsSummaryExportServiceTest {

    @Test
    void generatedAtsIsSavedAsDraftReopenedAndExportedWithItsSummaryWorkbook() throws Exception {
        AtsSriFixtures f = new AtsSriFixtures(Files.createTempDirectory("ats-summary"));
        String company = "1791290001001";
        f.invoice("01", "0991290002001", "PROVEEDOR RESUMEN", company, "EMPRESA RESUMEN", "001-001-000000001",
                java.time.LocalDate.of(2026, 2, 3), 1000, 0, "20");
        // 3 percent of 1000 gives the 30 that the totals check at the end.
        f.retention(company, "EMPRESA RESUMEN", "0991290002001", "PROVEEDOR RESUMEN", "001-001-000000002",
                java.time.LocalDate.of(2026, 2, 3), "001-001-000000001", new AtsSriFixtures.Line("1", "3440", 1000, 3, 30));
        f.importFor(company);
        AtsXmlDocument ats = new AtsSriGeneratorService().generate(company, "EMPRESA RESUMEN", 2026, 2, 1, false).ats();

        AtsDraftStorage drafts = new AtsDraftStorage();
        drafts.save(ats);
        // Drafts are found by company, year and month; January has none, so the load returns null.
        AtsXmlDocument reopened = drafts.load(company, 2026, 2);
        assertEquals(ats.text(ats.retentions().getFirst().retention(), "valRetAir"), reopened.text(reopened.retentions().getFirst().retention(), "valRetAir"));
        assertNull(drafts.load(company, 2026, 1));

        // xmlFileName gives AT022026.xml: AT, then the two-digit month and the year.
        Path xml = Files.createTempDirectory("ats-export").resolve(reopened.xmlFileName());
        reopened.saveXml(xml);
        AtsSummaryExportService export = new AtsSummaryExportService(new AtsCatalogService());
        // The validator's issues for the reopened ATS are passed into the exported workbook.
        Path summary = export.export(reopened, new AtsValidator().validate(reopened), xml.resolveSibling("RESUMEN_ATS_2026_02.xlsx"));
        assertEquals("AT022026.xml", xml.getFileName().toString());
        try (Workbook workbook = WorkbookFactory.create(summary.toFile())) {
            assertTrue(workbook.getNumberOfSheets() >= 5);
        }
        AtsSummaryService.SummaryTotals totals = export.summarize(reopened, List.of());
        assertEquals(List.of(1, 30.0, 1000.0), List.of(totals.purchases(), totals.airRetained(), totals.purchaseBaseTotal()));
    }
}

/*
 * Imports four documents for one company and exports them with SriExcelExporter: an invoice it
 * issued, a second issued document of type "04", a purchase from a supplier, and a retention it
 * issued. It then reopens the workbook with Apache POI and checks the row counts of the document
 * sheets, that the tax and retention sheets exist, and the content and number format of the first
 * IMPUESTOS data row.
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

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SriExcelExporterTest {
    private static final LocalDate DAY = LocalDate.of(2026, 2, 12);

    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    @Test
    void exportsVerifiedWorkbookOfCompanyDocuments(@TempDir Path dir) throws Exception {
        String company = SriTestFiles.ruc();
        Path folder = dir.resolve("docs");
        SriTestFiles.invoice(folder, "v.xml", "01", company, "EXCEL SA", "1790000202001", "CLIENTE", DAY, "000000401", 100.10, 20.00);
        // Second document issued by the company, with type code "04" and an amount of 10.10.
        SriTestFiles.invoice(folder, "nc.xml", "04", company, "EXCEL SA", "1790000202001", "CLIENTE", DAY, "000000402", 10.10, 0);
        SriTestFiles.invoice(folder, "c.xml", "01", "1790000303001", "PROVEEDOR", company, "EXCEL SA", DAY, "000000403", 30.30, 0);
        SriTestFiles.retention(folder, "r.xml", company, "EXCEL SA", "1790000303001", "PROVEEDOR", DAY, "000000404", "312", 30.30, 1.75, DAY);
        new SriImportService().importFolder(folder, company, SriImportMode.ALL_SUPPORTED);
        List<SriEmittedDocument> documents = new SriDocumentRepository().listForCompany(company);

        Path report = dir.resolve("reporte.xlsx");
        new SriExcelExporter().export(report, documents);

        try (InputStream in = Files.newInputStream(report); Workbook workbook = WorkbookFactory.create(in)) {
            // getLastRowNum is zero-based, so 2 means a header plus two data rows in DOC EMITIDOS,
            // and 1 means a header plus one row in DOC RECIBIDOS.
            assertEquals(2, workbook.getSheet("DOC EMITIDOS").getLastRowNum());
            assertEquals(1, workbook.getSheet("DOC RECIBIDOS").getLastRowNum());
            assertNotNull(workbook.getSheet("IMPUESTOS"));
            assertNotNull(workbook.getSheet("RETENCIONES"));
            Row taxes = workbook.getSheet("IMPUESTOS").getRow(1);
            // DataFormatter with Locale.ROOT renders the displayed cell text no matter what the
            // default locale is. The first column of the first data row shows 2026.
            assertEquals("2026", new DataFormatter(Locale.ROOT).formatCellValue(taxes.getCell(0)));
            // Column index 11 uses a number format with two decimals and thousands separators.
            // Negatives show red in parentheses and zero shows as a dash.
            assertEquals("#,##0.00;[Red](#,##0.00);-", taxes.getCell(11).getCellStyle().getDataFormatString());
        }
    }
}

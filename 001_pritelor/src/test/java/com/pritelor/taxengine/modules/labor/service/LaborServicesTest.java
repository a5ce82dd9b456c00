/*
 * Feeds one company from a generated IESS consolidated workbook before any test runs, then checks
 * the labor services built on those stored rows. The checks cover import counts, the ten-sheet
 * report, thirteenth and fourteenth salary CSVs and templates, profit sharing, a liquidation
 * workbook, Word and PDF documents, and payroll runs. The first worker has 24 months across two
 * years at 900; the second has 12 months of the second year at 600. Every test reads the same
 * stored data, so none may remove rows the others rely on.
 */
package com.pritelor.taxengine.modules.labor.service;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.extractor.PdfTextExtractor;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Labor services behind Utilitarios laborales, on a company fed from an IESS consolidated workbook. */
class LaborServicesTest {
    private static final String COMPANY = "1799311220001";
    private static final String ANA = "1715550001";
    private static final String LUIS = "1715550002";
    private static LaborRepository repository;
    private static LaborCalculationService calculations;
    /**
     * The import result is kept so the first test can assert its counts.
     */
    private static IessConsolidatedImporter.Result imported;

    @TempDir static Path temp;

    /** A consolidated workbook: title row, header row, one row per worker and month, a total row. */
    static Path consolidated(Workbook workbook, Path file, String company, String... workers) throws Exception {
        // Writes a title in row 0, leaves row 1 empty, puts headers in row 2 and data from row 3,
        // and ends with a TOTAL row. Each worker spec reads "id;name;salary;first yyyy-MM;last
        // yyyy-MM" with an optional relation code, which defaults to 101, and expands to one row
        // per month. The caller's workbook class decides between .xlsx and .xls; the workbook is
        // closed after writing.
        Sheet sheet = workbook.createSheet("Consolidado");
        sheet.createRow(0).createCell(0).setCellValue("CONSOLIDADO DE PLANILLAS " + company);
        String[] headers = {"Período", "Cédula", "Nombre", "Rel. Trabajo", "Sueldo", "Aporte Patronal", "Aporte Individual", "Total Aporte"};
        Row header = sheet.createRow(2);
        for (int i = 0; i < headers.length; i++) header.createCell(i).setCellValue(headers[i]);
        int r = 3;
        for (String worker : workers) {
            String[] w = worker.split(";");
            // The !isAfter test makes the last month inclusive: 2025-01 through 2025-12 gives 12
            // rows.
            for (YearMonth p = YearMonth.parse(w[3]); !p.isAfter(YearMonth.parse(w[4])); p = p.plusMonths(1)) {
                Row row = sheet.createRow(r++);
                double salary = Double.parseDouble(w[2]);
                row.createCell(0).setCellValue(p.toString());
                row.createCell(1).setCellValue(w[0]);
                row.createCell(2).setCellValue(w[1]);
                row.createCell(3).setCellValue(w.length > 5 ? w[5] : "101");
                row.createCell(4).setCellValue(salary);
                // The contributions are fixed fractions of the salary; for 600 they are 66.90,
                // 56.70 and 123.60.
                row.createCell(5).setCellValue(salary * 0.1115);
                row.createCell(6).setCellValue(salary * 0.0945);
                row.createCell(7).setCellValue(salary * 0.206);
            }
        }
        // The closing TOTAL row must not count as a data row; 36 rows saved means it was skipped.
        sheet.createRow(r).createCell(0).setCellValue("TOTAL");
        try (OutputStream out = Files.newOutputStream(file)) { workbook.write(out); }
        workbook.close();
        return file;
    }

    @BeforeAll
    static void importConsolidated() throws Exception {
        Database.get().initialize();
        repository = new LaborRepository();
        calculations = new LaborCalculationService(repository);
        // 24 monthly rows for ANA plus 12 for LUIS gives the 36 rows checked below.
        Path xlsx = consolidated(new XSSFWorkbook(), temp.resolve("consolidado.xlsx"), COMPANY,
                ANA + ";MORENO TAPIA ANA;900;2024-01;2025-12", LUIS + ";SALAZAR VEGA LUIS;600;2025-01;2025-12");
        imported = new IessConsolidatedImporter(repository).importFile(xlsx, COMPANY);
    }

    @Test
    void importsTheConsolidatedWorkbookFromXlsxAndXls() throws Exception {
        assertEquals(36, imported.rowsSaved());
        assertEquals(2, imported.employeesTouched());
        assertEquals(YearMonth.of(2024, 1), imported.firstPeriod());
        // Each worker has 12 rows in the second year, so 2025 holds 24.
        assertEquals(24, repository.iessRows(COMPANY, YearMonth.of(2025, 1), YearMonth.of(2025, 12)).size());
        assertEquals(List.of(ANA, LUIS), repository.employees(COMPANY).stream().map(LaborRepository.Employee::nationalId).sorted().toList());

        String other = "1799311230001";
        // A second company goes through the older .xls format, with two months at 700. The
        // employee's current salary must then be 700.
        Path xls = consolidated(new HSSFWorkbook(), temp.resolve("consolidado.xls"), other, "1715550009;PARRA DIAZ JOSE;700;2025-05;2025-06");
        assertEquals(2, new IessConsolidatedImporter(repository).importFile(xls, other).rowsSaved());
        assertEquals(700, repository.employee(other, "1715550009").orElseThrow().currentSalary(), 0.001);
    }

    @Test
    void writesTheTenSheetLaborReport() throws Exception {
        Path report = new LaborExcelReportService(repository, calculations)
                .export(temp.resolve("reporte.xlsx"), COMPANY, "Ferreteria Pichincha Demo", 2025, YearMonth.of(2025, 6), 1000);
        try (InputStream in = Files.newInputStream(report); Workbook workbook = WorkbookFactory.create(in)) {
            assertEquals(10, workbook.getNumberOfSheets());
            // getLastRowNum is zero-based, so an index of 36 means 37 rows in the sheet.
            assertEquals(36, workbook.getSheet("IESS_CONSOLIDADO").getLastRowNum());
        }
    }

    @Test
    void exportsThirteenthAndFourteenthCsvAndOfficialTemplate() throws Exception {
        LaborComplianceExportService export = new LaborComplianceExportService();
        List<LaborCalculationService.BenefitRow> thirteenth = calculations.thirteenth(COMPANY, 2025);
        LaborCalculationService.BenefitRow ana = thirteenth.stream().filter(r -> ANA.equals(r.id())).findFirst().orElseThrow();
        // Twelve months at 900 earn 10800 in total, and 10800 / 12 gives the 900 entitlement.
        assertEquals(900, ana.entitlement(), 0.001);
        Path backup = temp.resolve("d13.csv");
        export.exportBenefitCsv(backup, "D13", 2025, thirteenth);
        List<String> lines = Files.readAllLines(backup, StandardCharsets.UTF_8);
        // Three lines for the two workers.
        assertEquals(3, lines.size());
        // Fields are separated by semicolons and start with the benefit code, the year, the ID and
        // the name.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("DECIMO_TERCERO;2025;" + ANA + ";MORENO TAPIA ANA;") && l.contains(";900.00;")), lines.toString());

        List<LaborCalculationService.BenefitRow> fourteenth = calculations.fourteenth(COMPANY, 2025);
        Path fourteenthCsv = temp.resolve("d14.csv");
        export.exportBenefitCsv(fourteenthCsv, "D14", 2025, fourteenth);
        assertTrue(Files.readString(fourteenthCsv).contains("DECIMO_CUARTO;2025;" + LUIS));

        Charset ansi = Charset.forName("windows-1252");
        Path template = temp.resolve("plantilla_d13.csv");
        // The template is in windows-1252 with CRLF line ends, accented headers and one sample
        // row. The header must come back unchanged and CÓDIGO INTERNO must be reported as
        // unmapped. For ANA, the profile supplies the surnames and first names that fill the split
        // name columns; the unmapped column stays empty.
        Files.writeString(template, "CÉDULA;NOMBRES;APELLIDOS;TOTAL GANADO;VALOR A PAGAR;CÓDIGO INTERNO\r\n1;EJEMPLO;;0;0;X\r\n", ansi);
        LaborComplianceExportService.CsvExportResult result = export.exportBenefitCsvFromTemplate(template, temp.resolve("oficial.csv"), "D13", 2025,
                thirteenth, Map.of(ANA, new LaborRepository.MinistryProfile(COMPANY, ANA, ANA, "MORENO TAPIA", "ANA", "M", "", "P", false, 0, false, "", 0, 0, 0, 0, 0, 0, 0)));
        assertEquals(List.of("CÓDIGO INTERNO"), result.unmappedHeaders());
        List<String> official = Files.readAllLines(temp.resolve("oficial.csv"), ansi);
        assertEquals("CÉDULA;NOMBRES;APELLIDOS;TOTAL GANADO;VALOR A PAGAR;CÓDIGO INTERNO", official.get(0));
        assertTrue(official.contains(ANA + ";ANA;MORENO TAPIA;10800.00;900.00;"), official.toString());
    }

    @Test
    void exportsProfitSharingIntoItsTemplate() throws Exception {
        // The dependent is added only when none is eligible, so reruns against the same database
        // keep exactly one.
        if (repository.eligibleDependents(COMPANY, ANA, 2025) == 0) repository.addDependent(COMPANY, ANA, 2025, "MORENO LUIS", "Hijo", LocalDate.of(2015, 3, 1), false, true);
        // From 10000, the 10% pool of 1000 is split by days worked; both workers have 360, so each
        // gets 500. The 5% pool of 500 is split by dependents: ANA has one and LUIS none, so ANA
        // gets 500 and LUIS 0.00.
        List<LaborCalculationService.ProfitRow> rows = calculations.profits(COMPANY, 2025, 10000);
        Path template = temp.resolve("utilidades.csv");
        Files.writeString(template, "cedula,nombres,cargas,dias laborados,valor 10%,valor 5%\n");
        LaborComplianceExportService.CsvExportResult result = new LaborComplianceExportService()
                .exportProfitCsvFromTemplate(template, temp.resolve("utilidades_out.csv"), rows, repository.ministryProfiles(COMPANY));
        assertTrue(result.unmappedHeaders().isEmpty(), result.unmappedHeaders().toString());
        List<String> lines = Files.readAllLines(temp.resolve("utilidades_out.csv"));
        // The output follows the template's comma separator.
        assertTrue(lines.contains(ANA + ",MORENO TAPIA ANA,1,360,500.00,500.00"), lines.toString());
        assertTrue(lines.contains(LUIS + ",SALAZAR VEGA LUIS,0,360,500.00,0.00"), lines.toString());
    }

    @Test
    void exportsTheSeveranceLiquidation() throws Exception {
        LaborRepository.Employee luis = repository.employee(COMPANY, LUIS).orElseThrow();
        // LUIS's resignation at the end of the year is exported, and the workbook total is checked
        // against result.total().
        LaborCalculationService.LiquidationResult result = calculations.liquidation(COMPANY, luis, LocalDate.of(2025, 12, 31), "Renuncia", 100, 0, 20);
        Path xlsx = temp.resolve("liquidacion.xlsx");
        new LaborComplianceExportService().exportLiquidationXlsx(xlsx, COMPANY, "Ferreteria Pichincha Demo", result);
        try (InputStream in = Files.newInputStream(xlsx); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheet("LIQUIDACION");
            Row total = null;
            // The loop keeps the last row whose first cell reads TOTAL A RECIBIR.
            for (Row row : sheet) if ("TOTAL A RECIBIR".equals(row.getCell(0).getStringCellValue())) total = row;
            assertNotNull(total);
            assertEquals(result.total(), total.getCell(1).getNumericCellValue(), 0.001);
        }
    }

    @Test
    void writesContractsAndCertificatesAsWordAndPdf() throws Exception {
        LaborDocumentService documents = new LaborDocumentService();
        SriCompanyRepository.Company company = new SriCompanyRepository.Company(COMPANY, "Ferreteria Pichincha Demo", "", false);
        LaborRepository.Employee ana = repository.employee(COMPANY, ANA).orElseThrow();
        // Uses the first listed contract type. The employee's name must appear in both the Word
        // paragraphs and the PDF text.
        LaborDocumentService.GeneratedFiles contract = documents.generateContract(company, ana, documents.contractTypes().getFirst(),
                LocalDate.of(2024, 1, 1), null, null, temp.resolve("contratos"));
        try (InputStream in = Files.newInputStream(contract.docx()); XWPFDocument word = new XWPFDocument(in)) {
            assertTrue(word.getParagraphs().stream().anyMatch(p -> p.getText().contains("MORENO TAPIA ANA")));
        }
        assertTrue(new PdfTextExtractor().extract(contract.pdf()).contains("MORENO TAPIA ANA"));
        // The certificate PDF must show the company name, and its Word file must not be empty.
        LaborDocumentService.GeneratedFiles certificate = documents.generateCertificate(company, ana, documents.certificateTypes().getFirst(), temp.resolve("certificados"));
        assertTrue(new PdfTextExtractor().extract(certificate.pdf()).contains("Ferreteria Pichincha Demo"));
        assertTrue(Files.size(certificate.docx()) > 0);
    }

    @Test
    void writesPayrollRunsAndProvisionsToExcelAndPdf() throws Exception {
        YearMonth month = YearMonth.of(2025, 6);
        LaborCalculationService.PayrollPackage run = calculations.payrollPackage(COMPANY, month, 0);
        // The run is saved and then read back from the repository; two rows, one per worker.
        repository.savePayrollRun(COMPANY, month, run.rows(), run.lines(), "Responsable Demo");
        List<LaborCalculationService.PayrollRow> rows = repository.payrollRun(COMPANY, month);
        assertEquals(2, rows.size());
        LaborPayrollFormatService format = new LaborPayrollFormatService();
        Path global = format.payrollGlobalXlsx(temp.resolve("rol.xlsx"), COMPANY, "Ferreteria Pichincha Demo", month, rows);
        try (InputStream in = Files.newInputStream(global); Workbook workbook = WorkbookFactory.create(in)) {
            // The global payroll sheet must reach at least row index 7.
            assertTrue(workbook.getSheetAt(0).getLastRowNum() >= 7);
        }
        assertTrue(new PdfTextExtractor().extract(format.payrollGlobalPdf(temp.resolve("rol.pdf"), COMPANY, "Ferreteria Pichincha Demo", month, rows)).contains("MORENO TAPIA ANA"));
        LaborCalculationService.PayrollRow ana = rows.stream().filter(r -> ANA.equals(r.id())).findFirst().orElseThrow();
        LaborRepository.Employee employee = repository.employee(COMPANY, ANA).orElseThrow();
        // The individual slip is built from the saved run lines for ANA, and its PDF text must
        // include the employee's name.
        String slip = new PdfTextExtractor().extract(format.payrollIndividualPdf(temp.resolve("rol_ana.pdf"), COMPANY, "Ferreteria Pichincha Demo", month, employee, ana,
                repository.payrollRunLines(COMPANY, month, ANA), "", "Responsable Demo"));
        assertTrue(slip.contains("MORENO TAPIA ANA"), slip);
        assertTrue(Files.size(format.payrollIndividualXlsx(temp.resolve("rol_ana.xlsx"), COMPANY, "Ferreteria Pichincha Demo", month, employee, ana)) > 0);
        List<LaborCalculationService.ProvisionRow> provisions = calculations.provisions(COMPANY, month);
        assertTrue(Files.size(format.provisionsXlsx(temp.resolve("prov.xlsx"), COMPANY, "Ferreteria Pichincha Demo", month, provisions)) > 0);
        // The provisions are exported to Excel and to PDF, and the PDF text must include the
        // second worker's name.
        assertTrue(new PdfTextExtractor().extract(format.provisionsPdf(temp.resolve("prov.pdf"), COMPANY, "Ferreteria Pichincha Demo", month, provisions)).contains("SALAZAR VEGA LUIS"));
    }
}

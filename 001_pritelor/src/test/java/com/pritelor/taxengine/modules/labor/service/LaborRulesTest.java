/*
 * Checks edge rules in the labor services for one company and one worker, who is saved once before
 * all tests. The tests cover the consolidated IESS workbook reader, severance by exit cause,
 * profit sharing after a loss, and CSV export from a ministry template. The temp folder is static,
 * so all tests share it for the whole class.
 */
package com.pritelor.taxengine.modules.labor.service;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules under the labor jobs: consolidated workbook layouts, code 109, liquidation causes, profit pools, template CSV formats. */
class LaborRulesTest {
    private static final String COMPANY = "1799311240001";
    private static LaborRepository repository;
    private static LaborCalculationService calculations;
    /**
     * The liquidation test depends on this worker's hire date and salary of 1000.
     */
    private static final LaborRepository.Employee worker = new LaborRepository.Employee(COMPANY, "1716660003", "QUIROZ LEON IVAN", "101",
            LocalDate.of(2020, 1, 1), true, null, "Bodeguero", 1000, LaborRepository.Region.SIERRA_AMAZONIA,
            LaborRepository.PaymentMode.MONTHLY, LaborRepository.PaymentMode.MONTHLY, LaborRepository.ReserveMode.IESS_ACCUMULATED, "Indefinido", "", "ACTIVO");

    @TempDir static Path temp;

    @BeforeAll
    static void setUp() {
        Database.get().initialize();
        repository = new LaborRepository();
        calculations = new LaborCalculationService(repository);
        repository.saveEmployee(worker);
    }

    @Test
    void consolidatedWorkbookReadsMonthFirstPeriodsFlagsCode109AndRejectsUnknownLayouts() throws Exception {
        // Periods are written month first as MM/yyyy and the rows are out of order, so the
        // earliest period comes from the third data row. The test expects one worker's thirteenth
        // mode to be NOT_APPLICABLE and the other's ACCUMULATED. In each case this matches the
        // relation code of that worker's latest month: 109 for the first worker, 101 for the
        // second.
        Path file = temp.resolve("mes_primero.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Hoja");
            String[][] rows = {
                    {"Mes", "Identificación", "Afiliado", "Relación", "Remuneración"},
                    {"11/2024", "1716660001", "ORTIZ VELA NORA", "101", "800"},
                    {"12/2024", "1716660001", "ORTIZ VELA NORA", "109", "800"},
                    {"10/2024", "1716660002", "PAZMIÑO RIOS HUGO", "109", "500"},
                    {"12/2024", "1716660002", "PAZMIÑO RIOS HUGO", "101", "500"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            workbook.write(out);
        }
        IessConsolidatedImporter.Result result = new IessConsolidatedImporter(repository).importFile(file, COMPANY);
        assertEquals(YearMonth.of(2024, 10), result.firstPeriod());
        assertEquals(YearMonth.of(2024, 12), result.lastPeriod());
        assertEquals(LaborRepository.PaymentMode.NOT_APPLICABLE, repository.employee(COMPANY, "1716660001").orElseThrow().thirteenthMode());
        assertEquals(LaborRepository.PaymentMode.ACCUMULATED, repository.employee(COMPANY, "1716660002").orElseThrow().thirteenthMode());
        // The first worker's thirteenth-salary entitlement for the following year is expected to
        // be zero.
        LaborCalculationService.BenefitRow nora = calculations.thirteenth(COMPANY, 2025).stream().filter(r -> "1716660001".equals(r.id())).findFirst().orElseThrow();
        assertEquals(0, nora.entitlement());

        Path other = temp.resolve("otro.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(other)) {
            // A sheet with only a title cell and no recognizable columns is rejected with
            // IllegalArgumentException.
            workbook.createSheet("Hoja").createRow(0).createCell(0).setCellValue("Reporte sin columnas");
            workbook.write(out);
        }
        assertThrows(IllegalArgumentException.class, () -> new IessConsolidatedImporter(repository).importFile(other, COMPANY));
    }

    @Test
    void liquidationFollowsTheExitCause() {
        LocalDate end = LocalDate.of(2024, 3, 31);
        // The cause is matched despite its lower case and double space. The service counted 1552
        // days, from the hire date to the day after the end date; divided by 365.25 that is about
        // 4.249 years. The desahucio is then 1000 × 0.25 × 4.249 ≈ 1062.28.
        LaborCalculationService.LiquidationResult dismissal = calculations.liquidation(COMPANY, worker, end, "despido  intempestivo", 0, 0, 0);
        double years = (java.time.temporal.ChronoUnit.DAYS.between(worker.hireDate(), end.plusDays(1))) / 365.25;
        assertEquals(LaborMoney.round(1000 * 0.25 * years), dismissal.desahucio(), 0.01);
        // The dismissal payment is expected to be 5000, five times the monthly salary of 1000.
        assertEquals(5000, dismissal.dismissal(), 0.01);
        LaborCalculationService.LiquidationResult resignation = calculations.liquidation(COMPANY, worker, end, "Renuncia", 0, 0, 0);
        assertEquals(0, resignation.desahucio() + resignation.dismissal());
        // A cause the service does not recognize produces a warning instead of an exception.
        assertTrue(calculations.liquidation(COMPANY, worker, end, "Jubilación", 0, 0, 0).warning().contains("Causal no parametrizada"));
        // An end date before the hire date is rejected.
        assertThrows(IllegalArgumentException.class, () -> calculations.liquidation(COMPANY, worker, LocalDate.of(2019, 12, 31), "Renuncia", 0, 0, 0));
    }

    @Test
    void aLossSharesNothing() {
        // A negative profit still yields rows, and every total in them is zero.
        List<LaborCalculationService.ProfitRow> rows = calculations.profits(COMPANY, 2024, -5000);
        assertFalse(rows.isEmpty());
        assertTrue(rows.stream().allMatch(r -> r.total() == 0));
    }

    @Test
    void templatesKeepTheirBomSeparatorAndQuotingAndRejectAnEmptyHeader() throws Exception {
        // The template starts with a UTF-8 BOM, uses commas as separators and has a quoted header
        // that contains a comma. The output must keep all three features and map every header.
        Path template = temp.resolve("bom.csv");
        byte[] header = "cedula,\"apellidos, nombres\",mensualiza el pago,valor\n".getBytes(StandardCharsets.UTF_8);
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        Files.write(template, concat(bom, header));
        List<LaborCalculationService.BenefitRow> rows = List.of(
                new LaborCalculationService.BenefitRow("1716660004", "ROSALES, ANA", "Mensualizado", "", 5400, 450, 450, 0, ""));
        Path output = temp.resolve("bom_out.csv");
        LaborComplianceExportService.CsvExportResult result = new LaborComplianceExportService()
                .exportBenefitCsvFromTemplate(template, output, "D13", 2025, rows, Map.of());
        assertTrue(result.unmappedHeaders().isEmpty(), result.unmappedHeaders().toString());
        byte[] written = Files.readAllBytes(output);
        assertArrayEquals(bom, java.util.Arrays.copyOf(written, 3));
        // With no profiles passed, the quoted name column stays empty. The Mensualizado row writes
        // X in the monthly-payment column and 450.00 as the value.
        assertEquals("cedula,\"apellidos, nombres\",mensualiza el pago,valor\n1716660004,,X,450.00\n",
                new String(written, 3, written.length - 3, StandardCharsets.UTF_8));

        // A template whose only line is empty has no header and is rejected.
        Files.writeString(temp.resolve("vacia.csv"), "\n");
        assertThrows(IllegalArgumentException.class, () -> new LaborComplianceExportService()
                .exportProfitCsvFromTemplate(temp.resolve("vacia.csv"), temp.resolve("x.csv"), List.of(), Map.of()));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a into a larger array, then appends b after it.
        byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}

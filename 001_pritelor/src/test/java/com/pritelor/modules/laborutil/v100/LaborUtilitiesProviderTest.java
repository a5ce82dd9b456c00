/*
 * Drives the labor utilities view the way a user would. Each test opens the provider's view
 * through LaborFx and seeds a company, its SBU settings, workers and IESS rows directly through
 * LaborRepository. It then presses buttons in a named tab and checks that tab's first table, or
 * reads the repository back. Buttons that open a dialog are fired with fireLater, and the dialog
 * is filled once waitDialog finds it, so the test thread is never held by a modal wait. Several
 * tests also pass rows taken from the view to the calculation and export services, then check the
 * files those services write. Each test uses its own RUC, so rows seeded for one test do not
 * appear in another test's tables.
 */
package com.pritelor.modules.laborutil.v100;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborComplianceExportService;
import com.pritelor.taxengine.modules.labor.service.LaborDocumentService;
import com.pritelor.taxengine.modules.labor.service.LaborExcelReportService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.labor.service.LaborRepository.Employee;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs of the "Utilitarios laborales" tab, driven through the provider's view. */
class LaborUtilitiesProviderTest {
    /**
     * Taken from the clock, so hire dates, periods and the "sbu.<year>" keys all move with the
     * current year, and expected values are built from it.
     */
    private static final int YEAR = LocalDate.now().getYear();
    /**
     * Runs once before any test of the class, ahead of the first repository call.
     */
    @BeforeAll
    static void initializeDatabase() {
        com.pritelor.taxengine.core.db.Database.get().initialize();
    }

    /**
     * Seeds the rows the view later shows and reads back what dialogs saved. The ministry-profile
     * and settings checks rely on both sides seeing the same stored data.
     */
    private final LaborRepository repository = new LaborRepository();

    /**
     * A fresh folder for each test; every exported workbook, CSV and document is written here.
     */
    @TempDir Path dir;

    /** Opens the view with a fresh made-up company holding the given workers, and selects it. */
    private Node openWith(String ruc, Employee... employees) throws Exception {
        // The view is opened before the company exists. It only reaches the selector when
        // selectCompany presses "Refrescar empresas".
        Node view = LaborFx.open(new LaborUtilitiesProvider());
        new SriCompanyRepository().save(ruc, "Utilitarios " + ruc, null);
        // SBU is 500 for this year and the next, so the benefit year used by any test has a base.
        // The fourteenth test's 250 comes from 500 × 180 / 360.
        repository.setSetting(ruc, "sbu." + YEAR, "500");
        repository.setSetting(ruc, "sbu." + (YEAR + 1), "500");
        for (Employee employee : employees) repository.saveEmployee(employee);
        // Runs after all seeding, so the reloaded company list and the tables filled on selection
        // already hold the seeded data.
        LaborFx.selectCompany(view, ruc);
        return view;
    }

    /**
     * Every worker earns 600, is active, has both benefits on ACCUMULATED and the reserve on
     * IESS_ACCUMULATED. Only the RUC, ID, name, hire date and region vary between tests.
     */
    private static Employee worker(String ruc, String id, String name, LocalDate hired, LaborRepository.Region region) {
        return new Employee(ruc, id, name, "RELACIÓN LABORAL", hired, true, null, "Analista", 600, region,
                LaborRepository.PaymentMode.ACCUMULATED, LaborRepository.PaymentMode.ACCUMULATED,
                LaborRepository.ReserveMode.IESS_ACCUMULATED, "Indefinido", "", "ACTIVO");
    }

    /**
     * Builds one IESS row from a salary: two amounts of salary / 10 and one of salary / 5. For 600
     * these are 60, 60 and 120; the remaining amounts are zero.
     */
    private void iess(String ruc, YearMonth period, String id, double salary) {
        repository.upsertIess(new LaborRepository.IessRow(ruc, period, id, "Afiliado " + id, "RELACION", salary,
                salary / 10, salary / 10, 0, 0, 0, 0, salary / 5, "prueba.xlsx"));
    }

    /**
     * Starts with no company selected; the company is created through the view's own dialogs.
     */
    @Test
    void newCompanyIsCreatedListedAndLoaded() throws Exception {
        Node view = LaborFx.open(new LaborUtilitiesProvider());
        // Fired later because the button opens the first of two input dialogs in turn.
        LaborFx.fireLater(view, "Nueva empresa");
        // Order matters: the first dialog receives the RUC and the second the name. Each pass
        // waits for the next dialog before typing into its first text field.
        for (String value : List.of("0990001110001", "Comercial Laboral Nueva")) {
            DialogPane dialog = LaborFx.waitDialog();
            FxTestSupport.run(() -> {
                FxTestSupport.first(dialog, TextField.class, f -> true).setText(value);
                ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            });
        }
        // answer presses OK on the closing message and returns its text.
        assertTrue(LaborFx.answer(ButtonType.OK).startsWith("Empresa creada"));
        LaborFx.selectCompany(view, "0990001110001");
        // After selection, the status text names the new company and its RUC.
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(view))
                .contains("Datos actualizados para Comercial Laboral Nueva · 0990001110001."));
    }

    /**
     * Seeds February with one row of 600 and March with two rows, 600 and 900.
     */
    @Test
    void iessSummaryGroupsPeriodsNewestFirstAndReportHasTenSheets() throws Exception {
        String ruc = "0990001110002";
        YearMonth month = YearMonth.of(YEAR, 3);
        Node view = openWith(ruc, worker(ruc, "0911111111", "Ana Ruiz", LocalDate.of(YEAR - 1, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA));
        iess(ruc, month.minusMonths(1), "0911111111", 600);
        iess(ruc, month, "0911111111", 600);
        iess(ruc, month, "0922222222", 900);
        // Reloads the summary before the table is read.
        FxTestSupport.run(() -> FxTestSupport.button(LaborFx.tab(view, "Resumen IESS"), "Actualizar todo").fire());
        TableView<Object> summary = FxTestSupport.call(() -> LaborFx.<Object>table(view, "Resumen IESS"));
        // The row is checked through its toString, which prints field=value pairs. The newest
        // period must come first: March, with salary 600 + 900 = 1500.0 and days=2. February is
        // the second and last group, so the size is 2.
        String first = FxTestSupport.call(() -> summary.getItems().getFirst().toString());
        assertEquals(2, FxTestSupport.call(() -> summary.getItems().size()));
        assertTrue(first.contains("period=" + month) && first.contains("days=2") && first.contains("salary=1500.0"), first);

        // Built directly on the same repository; the workbook must hold exactly ten sheets.
        Path report = new LaborExcelReportService(repository, new LaborCalculationService(repository))
                .export(dir.resolve("reporte.xlsx"), ruc, "Utilitarios", YEAR, month, 1000);
        try (var workbook = WorkbookFactory.create(report.toFile())) {
            assertEquals(10, workbook.getNumberOfSheets());
        }
    }

    /**
     * Imports through the service, then only refreshes the view.
     */
    @Test
    void iessConsolidatedWorkbookFillsWorkersAndPeriods() throws Exception {
        String ruc = "0990001110010";
        Node view = openWith(ruc);
        Path workbook = dir.resolve("consolidado.xlsx");
        // Both the workbook and the stream are closed before the importer reads the file.
        try (var book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(); var out = Files.newOutputStream(workbook)) {
            var sheet = book.createSheet("Consolidado");
            // A title row sits above the data. With the header at row 2, rows 0 and 1 are not part
            // of the table.
            sheet.createRow(0).createCell(0).setCellValue("CONSOLIDADO DE PLANILLAS");
            // Header, three worker rows and a TOTAL row; only the three worker rows are expected
            // to be saved.
            String[][] rows = {{"Período", "Cédula", "Nombre", "Rel. Trabajo", "Sueldo", "Total aporte"},
                    {"2025-01", "0914141414", "Julia Ortiz", "RELACION", "700.00", "144.20"},
                    {"2025-02", "0914141414", "Julia Ortiz", "RELACION", "700.00", "144.20"},
                    {"2025-02", "0915151515", "Kevin Ruiz", "109", "500.00", "103.00"},
                    {"TOTAL", "", "", "", "1900.00", ""}};
            for (int r = 0; r < rows.length; r++) {
                // Offsets by two, leaving row 1 blank between the title and the header.
                var row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            book.write(out);
        }
        var result = new com.pritelor.taxengine.modules.labor.service.IessConsolidatedImporter(repository).importFile(workbook, ruc);
        // Three rows saved means the title, header and TOTAL rows were all skipped.
        assertEquals(3, result.rowsSaved());
        // "Refrescar vista" reloads the tab's table from stored rows; the import itself does not
        // touch the view.
        FxTestSupport.run(() -> FxTestSupport.button(LaborFx.tab(view, "Importar Consolidado IESS"), "Refrescar vista").fire());
        assertEquals(3, FxTestSupport.call(() -> LaborFx.table(view, "Importar Consolidado IESS").getItems().size()));
        // The import also creates the workers. Kevin, whose relation column is "109", gets
        // NOT_APPLICABLE for the thirteenth.
        Employee kevin = repository.employee(ruc, "0915151515").orElseThrow();
        assertEquals(LaborRepository.PaymentMode.NOT_APPLICABLE, kevin.thirteenthMode());
        // Julia's hire date is taken as the first day of her earliest period, 2025-01.
        assertEquals(LocalDate.of(2025, 1, 1), repository.employee(ruc, "0914141414").orElseThrow().hireDate());
    }

    @Test
    void thirteenthTakesIessBaseManualEntryReplacesRowAndCsvsAreWritten() throws Exception {
        String ruc = "0990001110003";
        Node view = openWith(ruc, worker(ruc, "0933333333", "Bruno Vera", LocalDate.of(YEAR - 2, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA));
        // Twelve months, from December of last year through November of this year, at 600 each.
        for (YearMonth m = YearMonth.of(YEAR - 1, 12); !m.isAfter(YearMonth.of(YEAR, 11)); m = m.plusMonths(1)) iess(ruc, m, "0933333333", 600);
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Décimo tercero"));
        TableView<LaborCalculationService.BenefitRow> table = FxTestSupport.call(() -> LaborFx.<LaborCalculationService.BenefitRow>table(view, "Décimo tercero"));
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Recalcular").fire());
        LaborCalculationService.BenefitRow row = FxTestSupport.call(() -> table.getItems().getFirst());
        // The base is the IESS salaries of those twelve months, 12 × 600 = 7200. The entitlement
        // is 7200 / 12 = 600.
        assertEquals(7200, row.base(), 0.001);
        assertEquals(600, row.entitlement(), 0.001);

        // The row must be selected first; the manual entry applies to the selected worker.
        FxTestSupport.run(() -> table.getSelectionModel().select(0));
        LaborFx.fireLater(tab, "Ingreso manual");
        DialogPane dialog = LaborFx.waitDialog();
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(dialog, "Pagado / estimado:")).setText("250");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        // The dialog was confirmed after fireLater, so the row is replaced only after the test
        // thread has moved on. Waiting on the "MANUAL" note avoids reading the old row.
        FxTestSupport.waitUntil(() -> table.getItems().getFirst().note().startsWith("MANUAL"));
        LaborCalculationService.BenefitRow manual = FxTestSupport.call(() -> table.getItems().getFirst());
        // The balance is the entitlement less the amount entered: 600 − 250 = 350.
        assertEquals(350, manual.balance(), 0.001);

        LaborComplianceExportService export = new LaborComplianceExportService();
        // Copied on the FX thread so the exports get a stable list.
        List<LaborCalculationService.BenefitRow> rows = FxTestSupport.call(() -> List.copyOf(table.getItems()));
        // The plain export writes semicolon-separated lines that start with the benefit name,
        // year, ID and worker name.
        export.exportBenefitCsv(dir.resolve("d13.csv"), "D13", YEAR, rows);
        assertTrue(Files.readString(dir.resolve("d13.csv")).contains("DECIMO_TERCERO;" + YEAR + ";0933333333;Bruno Vera"));
        // Three headers the exporter can map and one it cannot.
        Files.writeString(dir.resolve("plantilla.csv"), "Cedula;Nombres;Valor decimo tercero;Columna rara\n");
        var result = export.exportBenefitCsvFromTemplate(dir.resolve("plantilla.csv"), dir.resolve("oficial.csv"),
                "D13", YEAR, rows, repository.ministryProfiles(ruc));
        // Only the unknown header is reported; the others are filled from the rows and ministry
        // profiles.
        assertEquals(List.of("Columna rara"), result.unmappedHeaders());
        assertTrue(Files.readString(dir.resolve("oficial.csv")).contains("0933333333"));
    }

    @Test
    void fourteenthProratesTheYearSbuOverTheRegionPeriod() throws Exception {
        String ruc = "0990001110004";
        // Sierra runs August to July: hired on 1 February of the benefit year gives 180 days. The
        // coast runs March to February, so a hire on 1 March falls in the next benefit year, and a
        // whole coast period ending on 28 February counts 360 days.
        Node view = openWith(ruc,
                worker(ruc, "0944444444", "Carla Mena", LocalDate.of(YEAR, 2, 1), LaborRepository.Region.SIERRA_AMAZONIA),
                worker(ruc, "0955555555", "Diego Paz", LocalDate.of(YEAR, 3, 1), LaborRepository.Region.COSTA_INSULAR),
                worker(ruc, "0933333333", "Elsa Vera", LocalDate.of(YEAR - 2, 3, 1), LaborRepository.Region.COSTA_INSULAR));
        // Recalculates for the tab's current year with the SBU seeded at 500.
        FxTestSupport.run(() -> FxTestSupport.button(LaborFx.tab(view, "Décimo cuarto"), "Recalcular").fire());
        TableView<LaborCalculationService.BenefitRow> table = FxTestSupport.call(() -> LaborFx.<LaborCalculationService.BenefitRow>table(view, "Décimo cuarto"));
        // toMap would throw on a repeated ID, so each worker appears at most once.
        Map<String, Double> byId = FxTestSupport.call(() -> table.getItems().stream()
                .collect(java.util.stream.Collectors.toMap(LaborCalculationService.BenefitRow::id, LaborCalculationService.BenefitRow::entitlement)));
        // Diego has no row because his hire falls in the next benefit year. Carla gets 500 × 180 /
        // 360 = 250, and Elsa gets the full 500.
        assertEquals(Map.of("0944444444", 250.0, "0933333333", 500.0), byId);
    }

    @Test
    void profitSharesTenPercentByDaysAndFiveByDaysTimesDependents() throws Exception {
        String ruc = "0990001110005";
        // A past year, so both hire dates fall inside it. Elena is hired the year before it and
        // works 360 days; Fabian, hired on 1 July, works 180.
        int year = YEAR - 1;
        Node view = openWith(ruc,
                worker(ruc, "0966666666", "Elena Rios", LocalDate.of(year - 1, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA),
                worker(ruc, "0977777777", "Fabian Soto", LocalDate.of(year, 7, 1), LaborRepository.Region.SIERRA_AMAZONIA));
        Node dependents = FxTestSupport.call(() -> LaborFx.tab(view, "Cargas familiares"));
        // Sets the year and refreshes before picking Elena, so the dependents added below go to
        // her for that year.
        FxTestSupport.run(() -> {
            ((ComboBox<Integer>) LaborFx.after(dependents, "Año:")).setValue(year);
            FxTestSupport.button(dependents, "Refrescar").fire();
            @SuppressWarnings("unchecked")
            ComboBox<Employee> employee = (ComboBox<Employee>) LaborFx.after(dependents, "Trabajador:");
            employee.setValue(employee.getItems().stream().filter(e -> e.nationalId().equals("0966666666")).findFirst().orElseThrow());
        });
        // Each addition opens its own dialog, which is filled with a name and confirmed. The next
        // button is not fired until that dialog is closed.
        for (String child : List.of("Hijo Uno", "Hija Dos")) {
            LaborFx.fireLater(dependents, "Agregar carga familiar");
            DialogPane dialog = LaborFx.waitDialog();
            FxTestSupport.run(() -> {
                ((TextField) LaborFx.after(dialog, "Nombre:")).setText(child);
                ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            });
        }
        // Both children are listed, giving Elena two dependents.
        assertEquals(2, FxTestSupport.call(() -> LaborFx.table(view, "Cargas familiares").getItems().size()));

        Node profits = FxTestSupport.call(() -> LaborFx.tab(view, "Utilidades"));
        // Profit base 10000: 10% is 1000, split by days 360 : 180 into 666.67 and 333.33. 5% is
        // 500, split by days × dependents, 360 × 2 against 180 × 0.
        FxTestSupport.run(() -> {
            ((ComboBox<Integer>) LaborFx.after(profits, "Año:")).setValue(year);
            ((TextField) LaborFx.after(profits, "Utilidad base:")).setText("10000");
            FxTestSupport.button(profits, "Calcular utilidades").fire();
        });
        TableView<LaborCalculationService.ProfitRow> table = FxTestSupport.call(() -> LaborFx.<LaborCalculationService.ProfitRow>table(view, "Utilidades"));
        Map<String, Double> totals = FxTestSupport.call(() -> table.getItems().stream()
                .collect(java.util.stream.Collectors.toMap(LaborCalculationService.ProfitRow::id, LaborCalculationService.ProfitRow::total)));
        // 360 and 180 days share 1000; only Elena has dependents, so she takes the whole 500.
        assertEquals(Map.of("0966666666", 1166.67, "0977777777", 333.33), totals);

        // The ministry dialog works on the selected profit row, so Elena's row is selected first.
        FxTestSupport.run(() -> table.getSelectionModel().select(
                table.getItems().stream().filter(r -> r.id().equals("0966666666")).findFirst().orElseThrow()));
        LaborFx.fireLater(profits, "Datos Ministerio");
        DialogPane ministry = LaborFx.waitDialog();
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(ministry, "Apellidos:")).setText("Rios Vega");
            ((Button) ministry.lookupButton(ButtonType.OK)).fire();
        });
        // The surname typed in the dialog is stored per company and worker.
        assertEquals("Rios Vega", repository.ministryProfile(ruc, "0966666666").surnames());

        // All seven headers are mappable, so nothing may be left unmapped.
        Files.writeString(dir.resolve("utilidades.csv"), "Cedula;Apellidos;Dias laborados;Cargas;Valor 10%;Valor 5%;Total\n");
        var result = new LaborComplianceExportService().exportProfitCsvFromTemplate(dir.resolve("utilidades.csv"),
                dir.resolve("salida.csv"), FxTestSupport.call(() -> List.copyOf(table.getItems())), repository.ministryProfiles(ruc));
        assertTrue(result.unmappedHeaders().isEmpty(), result.unmappedHeaders().toString());
        // Values are written with two decimals, and the ministry surname is joined in from the
        // stored profile.
        assertTrue(Files.readString(dir.resolve("salida.csv")).contains("0966666666;Rios Vega;360;2;666.67;500.00;1166.67"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void liquidationIsCalculatedOnPickingTheWorkerAndExportedToExcel() throws Exception {
        String ruc = "0990001110006";
        Node view = openWith(ruc, worker(ruc, "0988888888", "Gina Lara", LocalDate.of(YEAR - 3, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Liquidaciones"));
        // The employee list is refreshed and the cause set before the worker is picked. Picking
        // the worker is what fills the table, and that result must carry the chosen cause.
        FxTestSupport.run(() -> {
            FxTestSupport.button(tab, "Refrescar empleados").fire();
            ((ComboBox<String>) LaborFx.after(tab, "Causa:")).setValue("Despido intempestivo");
            ComboBox<Employee> employee = (ComboBox<Employee>) LaborFx.after(tab, "Trabajador:");
            employee.setValue(employee.getItems().getFirst());
        });
        TableView<LaborCalculationService.LiquidationResult> table = FxTestSupport.call(() -> LaborFx.<LaborCalculationService.LiquidationResult>table(view, "Liquidaciones"));
        LaborCalculationService.LiquidationResult result = FxTestSupport.call(() -> table.getItems().getFirst());
        assertEquals("Despido intempestivo", result.cause());
        // Three years of service at 600 must give a positive total for this cause.
        assertTrue(result.total() > 0);

        // The result taken from the view is exported as is; the first sheet must be named
        // LIQUIDACION.
        new LaborComplianceExportService().exportLiquidationXlsx(dir.resolve("liq.xlsx"), ruc, "Utilitarios", result);
        try (var workbook = WorkbookFactory.create(dir.resolve("liq.xlsx").toFile())) {
            assertEquals("LIQUIDACION", workbook.getSheetAt(0).getSheetName());
        }
    }

    @Test
    void contractsAreGeneratedStoredAndAlertedWithinTheConfiguredDays() throws Exception {
        String ruc = "0990001110007";
        Employee employee = worker(ruc, "0912121212", "Hugo Leon", LocalDate.of(YEAR - 1, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA);
        Node view = openWith(ruc, employee);
        LaborDocumentService documents = new LaborDocumentService();
        var company = new SriCompanyRepository.Company(ruc, "Utilitarios " + ruc, "", false);
        // Uses the first contract and certificate types offered. Each generation writes a DOCX and
        // a PDF into the temp folder.
        String type = documents.contractTypes().getFirst();
        var contract = documents.generateContract(company, employee, type, LocalDate.now(), LocalDate.now().plusDays(30),
                documents.contractTemplate(type), dir);
        var certificate = documents.generateCertificate(company, employee, documents.certificateTypes().getFirst(), dir);
        // All four files must exist and be non-empty.
        for (Path file : List.of(contract.docx(), contract.pdf(), certificate.docx(), certificate.pdf())) assertTrue(Files.size(file) > 0);
        // Two contracts: one ending in 30 days with the generated file paths, and one ending in 90
        // days with empty paths.
        repository.addContract(ruc, employee.nationalId(), type, LocalDate.now(), LocalDate.now().plusDays(30),
                "Analista", 600, "VIGENTE", contract.docx().toString(), contract.pdf().toString());
        repository.addContract(ruc, employee.nationalId(), type, LocalDate.now(), LocalDate.now().plusDays(90),
                "Analista", 600, "VIGENTE", "", "");

        Node alerts = FxTestSupport.call(() -> LaborFx.tab(view, "Alertas"));
        FxTestSupport.run(() -> FxTestSupport.button(alerts, "Actualizar alertas").fire());
        // With the default setting, only the contract ending in 30 days is alerted.
        assertEquals(1, FxTestSupport.call(() -> LaborFx.table(view, "Alertas").getItems().size()));
        // The setting is read again on refresh, so raising it to 120 days brings in the 90-day
        // contract without reopening the view.
        repository.setSetting(ruc, "contract_alert_days", "120");
        FxTestSupport.run(() -> FxTestSupport.button(alerts, "Actualizar alertas").fire());
        assertEquals(2, FxTestSupport.call(() -> LaborFx.table(view, "Alertas").getItems().size()));
        FxTestSupport.run(() -> FxTestSupport.button(LaborFx.tab(view, "Contratos"), "Refrescar").fire());
        // The contracts tab lists both stored contracts.
        assertEquals(2, FxTestSupport.call(() -> LaborFx.table(view, "Contratos").getItems().size()));
    }

    @Test
    void reconciliationJoinsIessContributionsWithProvisions() throws Exception {
        String ruc = "0990001110008";
        // The current month, so the row falls in the period the reconciliation shows.
        YearMonth month = YearMonth.now();
        Node view = openWith(ruc, worker(ruc, "0913131313", "Ines Mora", LocalDate.of(YEAR - 2, 1, 1), LaborRepository.Region.SIERRA_AMAZONIA));
        iess(ruc, month, "0913131313", 600);
        FxTestSupport.run(() -> FxTestSupport.button(LaborFx.tab(view, "Conciliación contable"), "Recalcular conciliación").fire());
        TableView<Object> table = FxTestSupport.call(() -> LaborFx.<Object>table(view, "Conciliación contable"));
        String row = FxTestSupport.call(() -> table.getItems().getFirst().toString());
        // For a salary of 600, the IESS total is 120.0 and the thirteenth provision is 600 / 12 =
        // 50.0.
        assertTrue(row.contains("totalContribution=120.0") && row.contains("thirteenth=50.0"), row);
    }

    @Test
    void settingsAreSavedPerCompanyAndLoadedBack() throws Exception {
        String ruc = "0990001110009";
        Node view = openWith(ruc);
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Configuración"));
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(tab, "SBU " + YEAR + ":")).setText("510");
            ((TextField) LaborFx.after(tab, "IESS individual %:")).setText("9.45");
            ((TextField) LaborFx.after(tab, "IESS patronal %:")).setText("12.15");
            ((TextField) LaborFx.after(tab, "Alerta contratos (días):")).setText("45");
            ((TextField) LaborFx.after(tab, "Responsable / representante para roles:")).setText("María Responsable");
            // Saves for the selected company.
            FxTestSupport.button(tab, "Guardar configuración").fire();
            // Blanks the tab's first text field before loading, so the checks below read stored
            // values, not what was typed.
            FxTestSupport.first(tab, TextField.class, f -> true).setText("");
            FxTestSupport.button(tab, "Cargar").fire();
        });
        // The SBU comes back as a decimal number, so "510" is shown as "510.0".
        assertEquals("510.0", FxTestSupport.call(() -> ((TextField) LaborFx.after(tab, "SBU " + YEAR + ":")).getText()));
        // The calculation service reads the same stored SBU, 510.
        assertEquals(510, new LaborCalculationService(repository).sbu(ruc, YEAR), 0.001);
        // The employer percentage, alert days and payroll responsible are stored under the keys
        // checked here.
        assertEquals("12.15", repository.setting(ruc, "iess.employer_pct", ""));
        assertEquals("45", repository.setting(ruc, "contract_alert_days", ""));
        assertEquals("María Responsable", repository.payrollResponsible(ruc));
    }
}

/*
 * Exercises the payroll module end to end: each test opens the provider's view through LaborFx,
 * stores a company, its sbu settings and its workers with LaborRepository, then drives tabs,
 * dialogs and buttons through FxTestSupport and checks both the visible tables and what the
 * repository stored. Buttons that lead to a dialog are fired with fireLater, and the dialog is
 * then handled with waitDialog or answer; waitUntil polls wherever the saved state is checked
 * after a dialog. Each test uses its own company RUC, so records that one test leaves in the
 * shared database do not show up in another.
 */
package com.pritelor.modules.laborutil.v100;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborPayrollFormatService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.labor.service.LaborRepository.Employee;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs of the payroll module (Gestión Laboral), driven through its provider's view. */
class GestionLaboralProviderTest {
    /**
     * All dates below are relative to the current year, so hire and leave dates stay the same
     * distance from today whenever the suite runs.
     */
    private static final int YEAR = LocalDate.now().getYear();
    @BeforeAll
    static void initializeDatabase() {
        // Runs once, before the repositories below touch the database.
        com.pritelor.taxengine.core.db.Database.get().initialize();
    }

    /**
     * Used both to seed data and to check what the view saved.
     */
    private final LaborRepository repository = new LaborRepository();

    /**
     * A fresh folder for each test, holding the exported files whose sizes are checked.
     */
    @TempDir Path dir;

    /**
     * The view opens first, then the company, settings and workers are stored, and the company is
     * selected last, after all the seed data is in place.
     */
    private Node openWith(String ruc, Employee... employees) throws Exception {
        Node view = LaborFx.open(new GestionLaboralProvider());
        new SriCompanyRepository().save(ruc, "Nómina " + ruc, null);
        // An sbu setting of 500 for each year from two years back to next year, four keys in all,
        // covering every date the tests use.
        for (int year = YEAR - 2; year <= YEAR + 1; year++) repository.setSetting(ruc, "sbu." + year, "500");
        for (Employee employee : employees) repository.saveEmployee(employee);
        LaborFx.selectCompany(view, ruc);
        return view;
    }

    /**
     * An active worker under a labor relation in the SIERRA_AMAZONIA region, with both extra
     * salaries ACCUMULATED and the reserve fund MONTHLY; a non-null leave date records when the
     * worker left.
     */
    private static Employee worker(String ruc, String id, String name, LocalDate hired, LocalDate left, double salary) {
        return new Employee(ruc, id, name, "RELACIÓN LABORAL", hired, true, left, "Operario", salary,
                LaborRepository.Region.SIERRA_AMAZONIA, LaborRepository.PaymentMode.ACCUMULATED,
                LaborRepository.PaymentMode.ACCUMULATED, LaborRepository.ReserveMode.MONTHLY, "Indefinido", "", "ACTIVO");
    }

    /**
     * Reads the label that follows 'Estado:' on the payroll tab, on the FX thread.
     */
    private static String status(Node view) throws Exception {
        return FxTestSupport.call(() -> ((Label) LaborFx.after(LaborFx.tab(view, "Roles de pago"), "Estado:")).getText());
    }

    @Test
    void employeesAreAddedFilteredEditedAndReentered() throws Exception {
        String ruc = "0990002220001";
        // This worker left last year, which is why the list shown after the new worker is added
        // holds only the new one.
        Node view = openWith(ruc, worker(ruc, "0921212121", "Laura Paz", LocalDate.of(YEAR - 3, 1, 1), LocalDate.of(YEAR - 1, 6, 30), 700));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Empleados"));
        LaborFx.fireLater(tab, "Nuevo trabajador");
        DialogPane add = LaborFx.waitDialog();
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(add, "Cédula / ID:")).setText("0922222223");
            ((TextField) LaborFx.after(add, "Nombre:")).setText("Mario Andrade");
            ((TextField) LaborFx.after(add, "Sueldo de ingreso:")).setText("650");
            ((Button) add.lookupButton(ButtonType.OK)).fire();
        });
        TableView<Employee> table = FxTestSupport.call(() -> LaborFx.table(view, "Empleados"));
        assertEquals(List.of("0922222223"), FxTestSupport.call(() -> table.getItems().stream().map(Employee::nationalId).toList()));
        assertEquals(650, repository.employee(ruc, "0922222223").orElseThrow().currentSalary(), 0.001);

        FxTestSupport.run(() -> {
            ((ComboBox<String>) LaborFx.after(tab, "Estado:")).setValue("TODOS");
            ((TextField) LaborFx.after(tab, "Buscar:")).setText("laura");
        });
        assertEquals(List.of("0921212121"), FxTestSupport.call(() -> table.getItems().stream().map(Employee::nationalId).toList()));

        FxTestSupport.run(() -> table.getSelectionModel().select(0));
        LaborFx.fireLater(tab, "Editar trabajador");
        DialogPane edit = LaborFx.waitDialog();
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(edit, "Cargo:")).setText("Supervisora");
            ((Button) edit.lookupButton(ButtonType.OK)).fire();
        });
        // The edit is checked in the repository by polling, since it is stored after the dialog's
        // OK is fired.
        FxTestSupport.waitUntil(() -> "Supervisora".equals(repository.employee(ruc, "0921212121").orElseThrow().position()));

        FxTestSupport.run(() -> table.getSelectionModel().select(0));
        LaborFx.fireLater(tab, "Registrar reingreso");
        // The first answer confirms the rehire; the second returns the text of the message that
        // follows.
        LaborFx.answer(ButtonType.OK);
        assertTrue(LaborFx.answer(ButtonType.OK).startsWith("Reingreso registrado"));
        // The rehire adds a second employment relation and sets the worker ACTIVO again.
        assertEquals(2, repository.employmentRelations(ruc, "0921212121").size());
        assertEquals("ACTIVO", repository.employee(ruc, "0921212121").orElseThrow().status());
    }

    @Test
    @SuppressWarnings("unchecked")
    void code109WorkersGetNoBenefitsAndBulkChangesTouchOnlyMarkedWorkers() throws Exception {
        String ruc = "0990002220009";
        Node view = openWith(ruc,
                worker(ruc, "0932323232", "Ximena Cruz", LocalDate.of(YEAR - 1, 1, 1), null, 600),
                worker(ruc, "0933333334", "Yolanda Vera", LocalDate.of(YEAR - 1, 1, 1), null, 600));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Empleados"));
        LaborFx.fireLater(tab, "Nuevo trabajador");
        DialogPane add = LaborFx.waitDialog();
        FxTestSupport.run(() -> {
            ((TextField) LaborFx.after(add, "Cédula / ID:")).setText("0934343434");
            ((TextField) LaborFx.after(add, "Nombre:")).setText("Zoila Mora");
            ((TextField) LaborFx.after(add, "Relación:")).setText("109 - Trabajo no remunerado del hogar");
            ((Button) add.lookupButton(ButtonType.OK)).fire();
        });
        // Typing relation code 109 in the dialog is enough for the saved worker to get
        // NOT_APPLICABLE thirteenth and reserve modes, as checked next.
        FxTestSupport.waitUntil(() -> repository.employee(ruc, "0934343434").isPresent());
        Employee code109 = repository.employee(ruc, "0934343434").orElseThrow();
        assertEquals(LaborRepository.PaymentMode.NOT_APPLICABLE, code109.thirteenthMode());
        assertEquals(LaborRepository.ReserveMode.NOT_APPLICABLE, code109.reserveMode());

        TableView<Employee> table = FxTestSupport.call(() -> LaborFx.table(view, "Empleados"));
        FxTestSupport.run(() -> {
            // Laying out the table creates its cells, so the row check boxes can be looked up.
            table.layout();
            // Picks the check box whose cell shows the second seeded worker, the only one marked.
            javafx.scene.control.CheckBox mark = (javafx.scene.control.CheckBox) table.lookupAll(".check-box").stream()
                    .filter(n -> n.getParent() instanceof javafx.scene.control.TableCell<?, ?> cell && cell.getItem() instanceof Employee e
                            && e.nationalId().equals("0933333334")).findFirst().orElseThrow();
            mark.fire();
            ((ComboBox<LaborRepository.Region>) LaborFx.after(tab, "Región:")).setValue(LaborRepository.Region.COSTA_INSULAR);
        });
        // The region combo now holds COSTA_INSULAR; the bulk change is confirmed with YES.
        LaborFx.fireLater(tab, "Aplicar a marcados");
        LaborFx.answer(ButtonType.YES);
        FxTestSupport.waitUntil(() -> repository.employee(ruc, "0933333334").orElseThrow().region() == LaborRepository.Region.COSTA_INSULAR);
        // The unmarked worker keeps the original region.
        assertEquals(LaborRepository.Region.SIERRA_AMAZONIA, repository.employee(ruc, "0932323232").orElseThrow().region());
    }

    @Test
    void payrollRunIsSavedClosedAndExportedToExcelAndPdf() throws Exception {
        String ruc = "0990002220002";
        YearMonth month = YearMonth.now();
        Node view = openWith(ruc, worker(ruc, "0923232323", "Nora Vega", LocalDate.of(YEAR - 2, 1, 1), null, 800));
        repository.setPayrollResponsible(ruc, "Pedro Responsable");
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Roles de pago"));
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Nuevo rol de pago").fire());
        // A new run starts as BORRADOR and is stored at once, as the assertion on the repository
        // below shows.
        assertEquals("BORRADOR", status(view));
        // The run's table is taken as the last TableView on the tab.
        TableView<LaborCalculationService.PayrollRow> table = FxTestSupport.call(() -> FxTestSupport.all(tab, TableView.class, t -> true).getLast());
        LaborCalculationService.PayrollRow row = FxTestSupport.call(() -> table.getItems().getFirst());
        assertEquals(800, row.salary(), 0.001);
        assertEquals(List.of(row), repository.payrollRun(ruc, month));

        // Closing goes through here because a responsible person was set beforehand.
        LaborFx.fireLater(tab, "Cerrar período");
        LaborFx.answer(ButtonType.YES);
        FxTestSupport.waitUntil(() -> "CERRADO".equals(repository.payrollStatus(ruc, month)));
        // The responsible name is kept with the closed run.
        assertEquals("Pedro Responsable", repository.payrollRunResponsible(ruc, month));

        // The format service is called directly with the stored rows; each file only has to be
        // non-empty.
        LaborPayrollFormatService formats = new LaborPayrollFormatService();
        List<LaborCalculationService.PayrollRow> rows = new ArrayList<>(repository.payrollRun(ruc, month));
        formats.payrollGlobalXlsx(dir.resolve("global.xlsx"), ruc, "Nómina", month, rows);
        formats.payrollGlobalPdf(dir.resolve("global.pdf"), ruc, "Nómina", month, rows);
        formats.payrollIndividualPdf(dir.resolve("individual.pdf"), ruc, "Nómina", month,
                repository.employee(ruc, row.id()).orElseThrow(), row, repository.payrollRunLines(ruc, month, row.id()),
                "", repository.payrollRunResponsible(ruc, month));
        for (String file : List.of("global.xlsx", "global.pdf", "individual.pdf")) assertTrue(Files.size(dir.resolve(file)) > 0, file);
    }

    @Test
    void payrollPeriodsFollowTheClosingRules() throws Exception {
        String ruc = "0990002220003";
        // Last month is used so that the current month can serve as the month after it.
        YearMonth month = YearMonth.now().minusMonths(1);
        Node view = openWith(ruc, worker(ruc, "0924242424", "Olga Ruiz", LocalDate.of(YEAR - 2, 1, 1), null, 600));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Roles de pago"));
        FxTestSupport.run(() -> {
            ((ComboBox<YearMonth>) LaborFx.after(tab, "Mes:")).setValue(month);
            FxTestSupport.button(tab, "Nuevo rol de pago").fire();
        });
        // A run cannot be closed until a responsible person is configured.
        LaborFx.fireLater(tab, "Cerrar período");
        assertTrue(LaborFx.answer(ButtonType.OK).startsWith("Configure primero el Responsable"));

        // The next month waits for this one to be closed.
        FxTestSupport.run(() -> ((ComboBox<YearMonth>) LaborFx.after(tab, "Mes:")).setValue(month.plusMonths(1)));
        LaborFx.fireLater(tab, "Nuevo rol de pago");
        assertTrue(LaborFx.answer(ButtonType.OK).contains("debe existir y estar CERRADO"));
        // The refused month leaves no run behind.
        assertTrue(repository.payrollRun(ruc, month.plusMonths(1)).isEmpty());

        // A closed month is not replaced until it is reopened.
        repository.setPayrollResponsible(ruc, "Pedro Responsable");
        // Closed directly in the repository, without the dialog.
        repository.closePayrollRun(ruc, month);
        FxTestSupport.run(() -> ((ComboBox<YearMonth>) LaborFx.after(tab, "Mes:")).setValue(month));
        LaborFx.fireLater(tab, "Nuevo rol de pago");
        assertTrue(LaborFx.answer(ButtonType.OK).contains("está CERRADO"));
        LaborFx.fireLater(tab, "Eliminar rol borrador");
        // A closed run cannot be deleted either, and the status label still reads CERRADO.
        assertTrue(LaborFx.answer(ButtonType.OK).contains("no puede eliminarse"));
        assertEquals("CERRADO", status(view));
    }

    @Test
    void provisionsListWorkersActiveInTheMonthAndExport() throws Exception {
        String ruc = "0990002220004";
        Node view = openWith(ruc,
                worker(ruc, "0925252525", "Pablo Mena", LocalDate.of(YEAR - 2, 1, 1), null, 600),
                worker(ruc, "0926262626", "Rita Lugo", LocalDate.of(YEAR - 3, 1, 1), LocalDate.of(YEAR - 2, 12, 31), 600));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Roles de provisiones"));
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Recalcular").fire());
        TableView<LaborCalculationService.ProvisionRow> table = FxTestSupport.call(() -> LaborFx.table(view, "Roles de provisiones"));
        List<LaborCalculationService.ProvisionRow> rows = FxTestSupport.call(() -> List.copyOf(table.getItems()));
        assertEquals(List.of("0925252525"), rows.stream().map(LaborCalculationService.ProvisionRow::id).toList());
        // Thirteenth salary provision for the remaining worker: 600 / 12 = 50.
        assertEquals(50, rows.getFirst().thirteenth(), 0.001);

        LaborPayrollFormatService formats = new LaborPayrollFormatService();
        formats.provisionsXlsx(dir.resolve("prov.xlsx"), ruc, "Nómina", YearMonth.now(), rows);
        formats.provisionsPdf(dir.resolve("prov.pdf"), ruc, "Nómina", YearMonth.now(), rows);
        assertTrue(Files.size(dir.resolve("prov.xlsx")) > 0 && Files.size(dir.resolve("prov.pdf")) > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void overtimeIsRecordedForAnActiveWorkerAndDeleted() throws Exception {
        String ruc = "0990002220005";
        Node view = openWith(ruc, worker(ruc, "0927272727", "Saul Ortiz", LocalDate.of(YEAR - 2, 1, 1), null, 480));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Horas suplementarias / extraordinarias"));
        FxTestSupport.run(() -> {
            // Refreshing fills the active-worker combo before its first entry is chosen.
            FxTestSupport.button(tab, "Refrescar").fire();
            ComboBox<Employee> employee = (ComboBox<Employee>) LaborFx.after(tab, "Trabajador activo:");
            employee.setValue(employee.getItems().getFirst());
            ((TextField) LaborFx.after(tab, "Horas 50%:")).setText("4");
            ((TextField) LaborFx.after(tab, "Horas 100%:")).setText("2");
            // Four hours at 50% and two at 100% are recorded for the only active worker.
            FxTestSupport.button(tab, "Registrar").fire();
        });
        TableView<LaborRepository.Overtime> table = FxTestSupport.call(() -> LaborFx.table(view, "Horas suplementarias / extraordinarias"));
        LaborRepository.Overtime row = FxTestSupport.call(() -> table.getItems().getFirst());
        // The 50% hours are stored as supplementary hours, and the base salary is the worker's
        // 480.
        assertEquals(4, row.supplementaryHours(), 0.001);
        assertEquals(480, row.baseSalary(), 0.001);

        FxTestSupport.run(() -> table.getSelectionModel().select(0));
        LaborFx.fireLater(tab, "Eliminar seleccionado");
        LaborFx.answer(ButtonType.YES);
        FxTestSupport.waitUntil(() -> table.getItems().isEmpty());
        // Deleting from the table also removes the record from the repository for the current
        // month.
        assertTrue(repository.overtime(ruc, YearMonth.now(), YearMonth.now()).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void takenVacationDaysReduceTheBalance() throws Exception {
        String ruc = "0990002220006";
        Node view = openWith(ruc, worker(ruc, "0928282828", "Tania Rios", LocalDate.of(YEAR - 2, 1, 1), null, 600));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Control y cálculo de vacaciones"));
        TableView<LaborCalculationService.VacationRow> summary = FxTestSupport.call(() -> LaborFx.table(view, "Control y cálculo de vacaciones"));
        // Recalculated first, so that the balance read before the entry is current.
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Recalcular").fire());
        double before = FxTestSupport.call(() -> summary.getItems().getFirst().balance());
        FxTestSupport.run(() -> {
            ComboBox<Employee> employee = (ComboBox<Employee>) LaborFx.after(tab, "Trabajador activo:");
            employee.setValue(employee.getItems().getFirst());
            ((TextField) LaborFx.after(tab, "Días:")).setText("3");
            FxTestSupport.button(tab, "Registrar vacaciones gozadas").fire();
        });
        // Three days taken lower the balance by exactly three and leave one vacation record.
        assertEquals(before - 3, FxTestSupport.call(() -> summary.getItems().getFirst().balance()), 0.001);
        assertEquals(1, repository.vacationsForEmployee(ruc, "0928282828").size());
    }

    @Test
    void reserveFundsStartAfterTheFirstYearAndAreTotalled() throws Exception {
        String ruc = "0990002220007";
        YearMonth month = YearMonth.now();
        // One worker hired two years ago and one hired three months before the start of this
        // month.
        Node view = openWith(ruc,
                worker(ruc, "0929292929", "Ulises Paz", LocalDate.of(YEAR - 2, 1, 1), null, 600),
                worker(ruc, "0930303030", "Vilma Soto", month.atDay(1).minusMonths(3), null, 600));
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Fondos de reserva"));
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Consultar").fire());
        TableView<LaborCalculationService.ReserveRow> table = FxTestSupport.call(() -> LaborFx.table(view, "Fondos de reserva"));
        List<LaborCalculationService.ReserveRow> rows = FxTestSupport.call(() -> List.copyOf(table.getItems()));
        double ulises = rows.stream().filter(r -> r.id().equals("0929292929")).mapToDouble(LaborCalculationService.ReserveRow::reserve).sum();
        double vilma = rows.stream().filter(r -> r.id().equals("0930303030")).mapToDouble(LaborCalculationService.ReserveRow::reserve).sum();
        // 49.98 is 8.33 percent of the 600 salary; the newer worker, under a year in service, gets
        // nothing.
        assertEquals(49.98, ulises, 0.001);
        assertEquals(0, vilma, 0.001);
        // The tab's total label shows the same sum.
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(tab)).contains("Total fondo: 49.98"));
    }

    @Test
    void salaryHistoryKeepsEntryAndLaterSalaries() throws Exception {
        String ruc = "0990002220008";
        Node view = openWith(ruc, worker(ruc, "0931313131", "Walter Lema", LocalDate.of(YEAR - 2, 1, 1), null, 600));
        // A raise to 650 from the start of last year is recorded on top of the entry salary of
        // 600.
        repository.recordSalary(ruc, "0931313131", LocalDate.of(YEAR - 1, 1, 1), 650, "Aumento");
        Node tab = FxTestSupport.call(() -> LaborFx.tab(view, "Historial salarial"));
        FxTestSupport.run(() -> FxTestSupport.button(tab, "Refrescar").fire());
        TableView<LaborRepository.SalaryHistory> table = FxTestSupport.call(() -> LaborFx.table(view, "Historial salarial"));
        // The salaries are sorted before comparing, so the table's order does not matter.
        List<Double> salaries = FxTestSupport.call(() -> table.getItems().stream().map(LaborRepository.SalaryHistory::salary).sorted().toList());
        assertEquals(List.of(600.0, 650.0), salaries);
    }
}

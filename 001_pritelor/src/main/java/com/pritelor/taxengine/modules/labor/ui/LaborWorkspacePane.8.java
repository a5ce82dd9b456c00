/*
 * Builds a JavaFX vertical pane for a labor module in which many tables each show one kind of
 * record from LaborRepository or one kind of computed row from LaborCalculationService. Each setup
 * method replaces one table's columns with columns built by createColumn, which wraps a
 * row-to-value function and sizes the column from its title. applyTableDefaults then gives every
 * table the same resize and column-menu behaviour. Both data sources are created once per pane and
 * share one repository instance. refreshProvisionSummary reads the IESS rows and provision rows
 * for the month in periodBox and merges them by worker ID into the provision summary table.
 */
package com.pritelor.taxengine.modules.labor.ui;
import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * Extends VBox so the pane can be placed straight into a scene graph. Every table is a final field
 * created with the pane, so each TableView instance lasts as long as the pane and only its columns
 * and items are replaced.
 */
public final class LaborWorkspacePane extends VBox {
    /**
     * Declared before calculationService on purpose: Java runs field initializers in textual
     * order, so this instance already exists when the service is built from it, and the pane and
     * the service then read through the same repository object.
     */
    private final LaborRepository repository = new LaborRepository();
    /**
     * Built from the pane's own repository rather than a separate one, so calculations such as
     * provisions and overtimeValue use the same data source as the raw reads in this class.
     */
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);

    /**
     * Per-period IESS totals as IessPeriodSummary rows; its columns come from setupPeriodColumns.
     */
    private final TableView<IessPeriodSummary> iessSummaryTable = new TableView<>();
    private final TableView<LaborRepository.IessRow> iessImportTable = new TableView<>();
    private final TableView<LaborRepository.Employee> employeeTable = new TableView<>();
    private final TableView<LaborCalculationService.ProfitRow> profitTable = new TableView<>();
    private final TableView<LaborRepository.Dependent> dependentTable = new TableView<>();
    private final TableView<LaborCalculationService.LiquidationResult> liquidationTable = new TableView<>();
    private final TableView<LaborCalculationService.VacationRow> vacationTable = new TableView<>();
    private final TableView<LaborCalculationService.ProvisionRow> provisionTable = new TableView<>();
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    private final TableView<LaborRepository.Overtime> overtimeTable = new TableView<>();
    private final TableView<LaborCalculationService.ReserveRow> reserveTable = new TableView<>();
    private final TableView<LaborRepository.SalaryHistory> salaryHistoryTable = new TableView<>();
    private final TableView<LaborRepository.Contract> contractTable = new TableView<>();
    /**
     * Holds the same Contract type as contractTable but gets a shorter column set from
     * setupContractExpiryColumns, so the two tables can show different subsets of the same
     * records.
     */
    private final TableView<LaborRepository.Contract> alertContractTable = new TableView<>();
    private final TableView<LaborRepository.PayrollConcept> conceptTable = new TableView<>();
    private final TableView<LaborRepository.PayrollAdjustment> adjustmentTable = new TableView<>();
    private final TableView<LaborRepository.PayrollSchedule> scheduleTable = new TableView<>();
    private final TableView<LaborRepository.AbsenceEvent> absenceTable = new TableView<>();
    private final TableView<LaborCalculationService.VacationPeriodRow> vacationPeriodTable = new TableView<>();
    private final TableView<LaborRepository.VacationEvent> vacationEventTable = new TableView<>();
    private final TableView<LaborRepository.EmploymentRelation> relationTable = new TableView<>();
    /**
     * Mixed dated movements as CalendarEntry rows, shown with only date, type and description
     * columns.
     */
    private final TableView<CalendarEntry> fullHistoryTable = new TableView<>();
    /**
     * Filled only by refreshProvisionSummary, which replaces all of its items each time it runs
     * with a selected company.
     */
    private final TableView<EmployeeCost> provisionSummaryTable = new TableView<>();

    /**
     * The selected month. refreshProvisionSummary reads its value and uses it as both the start
     * and the end of the IESS query range.
     */
    private final ComboBox<YearMonth> periodBox = createPeriodBox();

    /**
     * Per-period totals of IESS payroll amounts. iessSummaryTable formats every double field with
     * formatMoney and shows period and the int field directly.
     */
    private record IessPeriodSummary(YearMonth period, int days, double salary,
                                     double employerContribution, double individualContribution,
                                     double additionalContribution, double severance, double total) {
    }

    /**
     * A generic dated movement whose type and description are free text, so entries of different
     * kinds can share one table and one column layout.
     */
    private record CalendarEntry(LocalDate date, String type, String description) {
    }

    /**
     * One row of the provision summary. The IESS fields are copied from an IessRow, and the
     * provision fields come from the ProvisionRow with the same ID. The provision fields are all
     * zero when no provision row matches that worker.
     */
    private record EmployeeCost(String id,
                                String name,
                                double salary,
                                double employerIess,
                                double individualIess,
                                double totalContribution,
                                double thirteenth,
                                double fourteenth,
                                double vacation,
                                double reserve,
                                double totalProvision) {
    }

    // Joins the IESS contributions of the selected period with the labor provisions of each worker.
    private void refreshProvisionSummary() {
        // Returns before any read when no company is selected, so the summary table keeps whatever
        // rows it showed before instead of being cleared.
        if (!hasSelectedCompany()) {
            return;
        }
        // The same month is passed as both ends of the range, which limits the IESS rows to that
        // single period.
        YearMonth period = periodBox.getValue();
        List<LaborRepository.IessRow> iessRows = repository.iessRows(companyId(), period, period);
        List<LaborCalculationService.ProvisionRow> provisionRows = calculationService.provisions(companyId(), period);
        // Indexing provisions by ID turns each IESS row's lookup into one hash access instead of a
        // scan of the list. If two provision rows share an ID, put keeps the later one.
        Map<String, LaborCalculationService.ProvisionRow> provisionById = new HashMap<>();
        for (LaborCalculationService.ProvisionRow row : provisionRows) {
            provisionById.put(row.id(), row);
        }
        List<EmployeeCost> rows = new ArrayList<>();
        // Output rows follow the IESS list and keep its order. A worker with an IESS row but no
        // provision still appears with zero provisions. A provision whose ID has no IESS row in
        // the period is dropped.
        for (LaborRepository.IessRow row : iessRows) {
            // The IESS nationalId must equal the ProvisionRow id exactly, format included;
            // otherwise get returns null and the zero defaults below apply.
            LaborCalculationService.ProvisionRow provision = provisionById.get(row.nationalId());
            double thirteenth = provision == null ? 0 : provision.thirteenth();
            double fourteenth = provision == null ? 0 : provision.fourteenth();
            double vacation = provision == null ? 0 : provision.vacation();
            double reserve = provision == null ? 0 : provision.reserve();
            // totalProvision takes the provision's own total instead of adding the four parts
            // here, so it matches whatever the service puts in that total. For example, thirteenth
            // 40, fourteenth 38, vacation 20 and reserve 0 give 98 here only if total() returns
            // 98.
            double net = provision == null ? 0 : provision.total();
            rows.add(new EmployeeCost(row.nationalId(), row.fullName(), row.salary(),
                    row.employerContribution(), row.individualContribution(),
                    row.totalContribution(), thirteenth, fourteenth, vacation, reserve, net));
        }
        // setAll swaps the whole item list in one change, so rows from an earlier period or
        // company never stay mixed with the new ones.
        provisionSummaryTable.getItems().setAll(rows);
    }

    private void setupPeriodColumns() {
        // setAll replaces any existing columns, so calling a setup method again rebuilds the
        // column set instead of appending duplicate columns.
        iessSummaryTable.getColumns().setAll(
                createColumn("Período", IessPeriodSummary::period),
                createColumn("Trabajadores", IessPeriodSummary::days),
                createColumn("Sueldos", row -> formatMoney(row.salary())),
                createColumn("Aporte patronal", row -> formatMoney(row.employerContribution())),
                createColumn("Aporte individual", row -> formatMoney(row.individualContribution())),
                createColumn("Aporte adicional", row -> formatMoney(row.additionalContribution())),
                createColumn("Cesantía", row -> formatMoney(row.severance())),
                createColumn("Total planilla", row -> formatMoney(row.total()))
        );
        applyTableDefaults(iessSummaryTable);
    }

    private void setupIessColumns() {
        iessImportTable.getColumns().setAll(
                createColumn("Período", LaborRepository.IessRow::period),
                createColumn("Cédula", LaborRepository.IessRow::nationalId),
                createColumn("Nombre", LaborRepository.IessRow::fullName),
                createColumn("Rel. trabajo", LaborRepository.IessRow::relationType),
                createColumn("Sueldo", row -> formatMoney(row.salary())),
                createColumn("Patronal", row -> formatMoney(row.employerContribution())),
                createColumn("Individual", row -> formatMoney(row.individualContribution())),
                createColumn("Adicional", row -> formatMoney(row.additionalContribution())),
                createColumn("Cesantía", row -> formatMoney(row.severance())),
                createColumn("% CCC", row -> formatMoney(row.cccPercent())),
                createColumn("Valor CCC", row -> formatMoney(row.cccValue())),
                createColumn("Total aporte", row -> formatMoney(row.totalContribution()))
        );
        applyTableDefaults(iessImportTable);
    }

    private void setupEmployeeColumns() {
        // Built by hand rather than through createColumn, because it needs Boolean values from
        // markCellValue and its own cell factory, and createColumn only sets an Object value
        // factory and a width.
        TableColumn<LaborRepository.Employee, Boolean> markColumn = new TableColumn<>("Marcar");
        // A fixed width of 70 overrides the title-based rule, which would give this six-letter
        // title max(95, 54) = 95.
        markColumn.setPrefWidth(70);
        markColumn.setCellValueFactory(features -> markCellValue(features));
        markColumn.setCellFactory(column -> createCell(column));

        // The Sueldo ingreso cell calls repository.entrySalary with the current company ID and the
        // employee's national ID each time its value is produced. That amount is therefore read
        // through the repository rather than taken from the Employee row, unlike Sueldo actual.
        employeeTable.getColumns().setAll(
                markColumn,
                createColumn("Cédula", LaborRepository.Employee::nationalId),
                createColumn("Nombre", LaborRepository.Employee::fullName),
                createColumn("Rel. IESS", LaborRepository.Employee::relationType),
                createColumn("Ingreso vigente", LaborRepository.Employee::hireDate),
                createColumn("Salida", LaborRepository.Employee::terminationDate),
                createColumn("Cargo", LaborRepository.Employee::position),
                createColumn("Sueldo ingreso", employee -> formatMoney(repository.entrySalary(companyId(), employee.nationalId()))),
                createColumn("Sueldo actual", employee -> formatMoney(employee.currentSalary())),
                createColumn("13ro", LaborRepository.Employee::thirteenthMode),
                createColumn("14to", LaborRepository.Employee::fourteenthMode),
                createColumn("Fondos", LaborRepository.Employee::reserveMode),
                createColumn("Tipo contrato", LaborRepository.Employee::contractType),
                createColumn("Región", LaborRepository.Employee::region),
                createColumn("Estado", LaborRepository.Employee::status)
        );
        applyTableDefaults(employeeTable);
        employeeTable.setRowFactory(table -> createRow(table));
    }

    private void setupRelationColumns() {
        relationTable.getColumns().setAll(
                createColumn("Ingreso", LaborRepository.EmploymentRelation::start),
                createColumn("Salida", LaborRepository.EmploymentRelation::end),
                createColumn("Contrato", LaborRepository.EmploymentRelation::contractType),
                createColumn("Cargo", LaborRepository.EmploymentRelation::position),
                createColumn("Sueldo ingreso", row -> formatMoney(row.entrySalary())),
                createColumn("Estado", LaborRepository.EmploymentRelation::status),
                createColumn("Observación", LaborRepository.EmploymentRelation::note)
        );
        applyTableDefaults(relationTable);
    }

    private void setupMovementColumns() {
        fullHistoryTable.getColumns().setAll(
                createColumn("Fecha", CalendarEntry::date),
                createColumn("Movimiento", CalendarEntry::type),
                createColumn("Detalle", CalendarEntry::description)
        );
        applyTableDefaults(fullHistoryTable);
    }

    /**
     * Takes the target table as a parameter, so the same benefit column layout can be installed on
     * any TableView of BenefitRow.
     */
    private void setupBenefitColumns(TableView<LaborCalculationService.BenefitRow> table) {
        table.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.BenefitRow::id),
                createColumn("Nombre", LaborCalculationService.BenefitRow::name),
                createColumn("Modalidad", LaborCalculationService.BenefitRow::mode),
                createColumn("Región", LaborCalculationService.BenefitRow::region),
                createColumn("Base", row -> formatMoney(row.base())),
                createColumn("Derecho", row -> formatMoney(row.entitlement())),
                createColumn("Pagado/estimado", row -> formatMoney(row.estimatedPaid())),
                createColumn("Saldo", row -> formatMoney(row.balance())),
                createColumn("Observación", LaborCalculationService.BenefitRow::note)
        );
        applyTableDefaults(table);
    }

    private void setupProfitColumns() {
        profitTable.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.ProfitRow::id),
                createColumn("Nombre", LaborCalculationService.ProfitRow::name),
                createColumn("Días", LaborCalculationService.ProfitRow::days),
                createColumn("Cargas", LaborCalculationService.ProfitRow::dependents),
                createColumn("Factor", row -> formatMoney(row.factor())),
                createColumn("10%", row -> formatMoney(row.share10())),
                createColumn("5%", row -> formatMoney(row.share5())),
                createColumn("Total", row -> formatMoney(row.total()))
        );
        applyTableDefaults(profitTable);
    }

    private void setupDependentColumns() {
        // The disability and eligible flags are turned into Sí or No text, so these columns sort
        // and display as strings rather than booleans.
        dependentTable.getColumns().setAll(
                createColumn("Cédula trabajador", LaborRepository.Dependent::nationalId),
                createColumn("Año", LaborRepository.Dependent::year),
                createColumn("Carga familiar", LaborRepository.Dependent::name),
                createColumn("Parentesco", LaborRepository.Dependent::relationship),
                createColumn("Nacimiento", LaborRepository.Dependent::birthDate),
                createColumn("Discapacidad", dependent -> dependent.disability() ? "Sí" : "No"),
                createColumn("Elegible", dependent -> dependent.eligible() ? "Sí" : "No")
        );
        applyTableDefaults(dependentTable);
    }

    private void setupLiquidationColumns() {
        // The TOTAL column shows the result's own total() value. The table does not add up the
        // earning and deduction columns before it.
        liquidationTable.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.LiquidationResult::id),
                createColumn("Nombre", LaborCalculationService.LiquidationResult::name),
                createColumn("Ingreso", LaborCalculationService.LiquidationResult::hireDate),
                createColumn("Salida", LaborCalculationService.LiquidationResult::endDate),
                createColumn("Causa", LaborCalculationService.LiquidationResult::cause),
                createColumn("Sueldo", row -> formatMoney(row.lastSalary())),
                createColumn("Pendiente", row -> formatMoney(row.pendingSalary())),
                createColumn("13ro", row -> formatMoney(row.thirteenth())),
                createColumn("14to", row -> formatMoney(row.fourteenth())),
                createColumn("Vacaciones", row -> formatMoney(row.vacation())),
                createColumn("Fondos", row -> formatMoney(row.reserve())),
                createColumn("Desahucio", row -> formatMoney(row.desahucio())),
                createColumn("Indemnización", row -> formatMoney(row.dismissal())),
                createColumn("Otros", row -> formatMoney(row.otherIncome())),
                createColumn("Descuentos", row -> formatMoney(row.deductions())),
                createColumn("TOTAL", row -> formatMoney(row.total()))
        );
        applyTableDefaults(liquidationTable);
    }

    private void setupVacationColumns() {
        vacationTable.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.VacationRow::id),
                createColumn("Nombre", LaborCalculationService.VacationRow::name),
                createColumn("Ingreso", LaborCalculationService.VacationRow::hireDate),
                createColumn("Devengados", row -> formatMoney(row.accrued())),
                createColumn("Gozados", row -> formatMoney(row.used())),
                createColumn("Saldo días", row -> formatMoney(row.balance())),
                createColumn("Valor estimado", row -> formatMoney(row.estimatedValue())),
                createColumn("Control", LaborCalculationService.VacationRow::note)
        );
        applyTableDefaults(vacationTable);
    }

    private void setupProvisionColumns() {
        provisionTable.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.ProvisionRow::id),
                createColumn("Nombre", LaborCalculationService.ProvisionRow::name),
                createColumn("Sueldo", row -> formatMoney(row.salary())),
                createColumn("Base IESS", row -> formatMoney(row.iessBase())),
                createColumn("Base D13", row -> formatMoney(row.d13Base())),
                createColumn("Base vac.", row -> formatMoney(row.vacationBase())),
                createColumn("Base fondos", row -> formatMoney(row.reserveBase())),
                createColumn("13ro", row -> formatMoney(row.thirteenth())),
                createColumn("14to", row -> formatMoney(row.fourteenth())),
                createColumn("Vacaciones", row -> formatMoney(row.vacation())),
                createColumn("Fondos", row -> formatMoney(row.reserve())),
                createColumn("IESS patronal", row -> formatMoney(row.employerIess())),
                createColumn("Total provisión", row -> formatMoney(row.total()))
        );
        applyTableDefaults(provisionTable);
    }

    private void setupPayrollColumns() {
        payrollTable.getColumns().setAll(
                createColumn("Cédula", LaborCalculationService.PayrollRow::id),
                createColumn("Nombre", LaborCalculationService.PayrollRow::name),
                createColumn("Días", row -> formatMoney(row.workedDays())),
                createColumn("Sueldo", row -> formatMoney(row.salary())),
                createColumn("Horas extra", row -> formatMoney(row.overtime())),
                createColumn("13ro", row -> formatMoney(row.thirteenth())),
                createColumn("14to", row -> formatMoney(row.fourteenth())),
                createColumn("Fondos", row -> formatMoney(row.reserve())),
                createColumn("Otros ingresos", row -> formatMoney(row.otherIncome())),
                createColumn("Ingresos", row -> formatMoney(row.gross())),
                createColumn("Base IESS", row -> formatMoney(row.iessBase())),
                createColumn("Base D13", row -> formatMoney(row.d13Base())),
                createColumn("Base vac.", row -> formatMoney(row.vacationBase())),
                createColumn("Base fondos", row -> formatMoney(row.reserveBase())),
                createColumn("IESS individual", row -> formatMoney(row.individualIess())),
                createColumn("Otros descuentos", row -> formatMoney(row.otherDeductions())),
                createColumn("Neto", row -> formatMoney(row.net()))
        );
        applyTableDefaults(payrollTable);
        // The listener runs on every change of the selected payroll row and passes the old and new
        // rows to onPayrollRowChanged. The new value is null when the selection is cleared,
        // because a JavaFX selection model reports no selection as null.
        payrollTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onPayrollRowChanged(observable, oldValue, newValue));
    }

    private void setupConceptColumns() {
        // Every boolean flag of a concept is rendered as Sí or No, except systemConcept, which
        // shows SISTEMA when true and Personalizado otherwise.
        conceptTable.getColumns().setAll(
                createColumn("Código", LaborRepository.PayrollConcept::code),
                createColumn("Concepto", LaborRepository.PayrollConcept::name),
                createColumn("Tipo", LaborRepository.PayrollConcept::type),
                createColumn("Base IESS", row -> row.baseIess() ? "Sí" : "No"),
                createColumn("D13", row -> row.affectsD13() ? "Sí" : "No"),
                createColumn("Vacaciones", row -> row.affectsVacation() ? "Sí" : "No"),
                createColumn("Fondos", row -> row.affectsReserve() ? "Sí" : "No"),
                createColumn("Rol", row -> row.visibleRole() ? "Sí" : "No"),
                createColumn("Fijo/variable", LaborRepository.PayrollConcept::fixedVariable),
                createColumn("Usado", row -> row.used() ? "Sí" : "No"),
                createColumn("Protección", row -> row.systemConcept() ? "SISTEMA" : "Personalizado"),
                createColumn("Activo", row -> row.active() ? "Sí" : "No")
        );
        applyTableDefaults(conceptTable);
    }

    private void setupAdjustmentColumns() {
        // Cuota shows installment progress only for adjustments with a positive scheduleId. For
        // example, installmentNo 3 and installments 12 give 3/12. An adjustment with scheduleId 0
        // or below shows a dash.
        adjustmentTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.PayrollAdjustment::nationalId),
                createColumn("Código", LaborRepository.PayrollAdjustment::conceptCode),
                createColumn("Concepto", LaborRepository.PayrollAdjustment::conceptName),
                createColumn("Tipo", LaborRepository.PayrollAdjustment::type),
                createColumn("Valor", row -> formatMoney(row.amount())),
                createColumn("Origen", LaborRepository.PayrollAdjustment::source),
                createColumn("Cuota", row -> row.scheduleId() > 0 ? row.installmentNo() + "/" + row.installments() : "-"),
                createColumn("Nota", LaborRepository.PayrollAdjustment::note),
                createColumn("Actualizado", LaborRepository.PayrollAdjustment::updatedAt)
        );
        applyTableDefaults(adjustmentTable);
    }

    private void setupScheduleColumns() {
        // The Estado column derives its text from the active flag alone: ACTIVO when true,
        // CANCELADO when false.
        scheduleTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.PayrollSchedule::nationalId),
                createColumn("Código", LaborRepository.PayrollSchedule::conceptCode),
                createColumn("Concepto", LaborRepository.PayrollSchedule::conceptName),
                createColumn("Valor cuota", row -> formatMoney(row.amount())),
                createColumn("Desde", LaborRepository.PayrollSchedule::startPeriod),
                createColumn("Cuotas", LaborRepository.PayrollSchedule::installments),
                createColumn("Estado", row -> row.active() ? "ACTIVO" : "CANCELADO"),
                createColumn("Detalle", LaborRepository.PayrollSchedule::note)
        );
        applyTableDefaults(scheduleTable);
    }

    private void setupAbsenceColumns() {
        absenceTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.AbsenceEvent::nationalId),
                createColumn("Desde", LaborRepository.AbsenceEvent::from),
                createColumn("Hasta", LaborRepository.AbsenceEvent::to),
                createColumn("Tipo", LaborRepository.AbsenceEvent::type),
                createColumn("Días", row -> formatMoney(row.days())),
                createColumn("Observación", LaborRepository.AbsenceEvent::note),
                createColumn("Registrado por", LaborRepository.AbsenceEvent::user)
        );
        applyTableDefaults(absenceTable);
    }

    private void setupVacationPeriodColumns() {
        vacationPeriodTable.getColumns().setAll(
                createColumn("#", LaborCalculationService.VacationPeriodRow::periodNo),
                createColumn("Desde", LaborCalculationService.VacationPeriodRow::from),
                createColumn("Hasta", LaborCalculationService.VacationPeriodRow::to),
                createColumn("Derecho", row -> formatMoney(row.entitlement())),
                createColumn("Gozado", row -> formatMoney(row.used())),
                createColumn("Saldo", row -> formatMoney(row.balance())),
                createColumn("Estado", LaborCalculationService.VacationPeriodRow::status)
        );
        applyTableDefaults(vacationPeriodTable);
    }

    private void setupVacationEventColumns() {
        vacationEventTable.getColumns().setAll(
                createColumn("Fecha", LaborRepository.VacationEvent::date),
                createColumn("Tipo", LaborRepository.VacationEvent::type),
                createColumn("Días", row -> formatMoney(row.days())),
                createColumn("Observación", LaborRepository.VacationEvent::note)
        );
        applyTableDefaults(vacationEventTable);
    }

    private void setupOvertimeColumns() {
        // Valor calculado is not stored on the Overtime row. It is computed by
        // calculationService.overtimeValue from the row's base salary and its 50% and 100% hours
        // each time the cell value is produced, so it follows the service's current formula.
        overtimeTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.Overtime::nationalId),
                createColumn("Fecha", LaborRepository.Overtime::date),
                createColumn("Horas 50%", row -> formatMoney(row.supplementaryHours())),
                createColumn("Horas 100%", row -> formatMoney(row.extraordinaryHours())),
                createColumn("Sueldo base", row -> formatMoney(row.baseSalary())),
                createColumn("Valor calculado", row -> formatMoney(calculationService.overtimeValue(row.baseSalary(), row.supplementaryHours(), row.extraordinaryHours()))),
                createColumn("Nota", LaborRepository.Overtime::note)
        );
        applyTableDefaults(overtimeTable);
    }

    private void setupReserveColumns() {
        // Eligibility is shown as Sí or No next to the reserve amount, so a worker with a zero
        // reserve can be told apart from a worker who is not eligible only through this column.
        reserveTable.getColumns().setAll(
                createColumn("Período", LaborCalculationService.ReserveRow::period),
                createColumn("Cédula", LaborCalculationService.ReserveRow::id),
                createColumn("Nombre", LaborCalculationService.ReserveRow::name),
                createColumn("Sueldo rol", row -> formatMoney(row.salary())),
                createColumn("Base fondos", row -> formatMoney(row.reserveBase())),
                createColumn("Elegible", row -> row.eligible() ? "Sí" : "No"),
                createColumn("Modalidad", LaborCalculationService.ReserveRow::mode),
                createColumn("Fondo 8,33%", row -> formatMoney(row.reserve()))
        );
        applyTableDefaults(reserveTable);
    }

    private void setupSalaryHistoryColumns() {
        salaryHistoryTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.SalaryHistory::nationalId),
                createColumn("Vigente desde", LaborRepository.SalaryHistory::effectiveFrom),
                createColumn("Sueldo", row -> formatMoney(row.salary())),
                createColumn("Fuente", LaborRepository.SalaryHistory::source)
        );
        applyTableDefaults(salaryHistoryTable);
    }

    private void setupContractColumns() {
        // The Word and PDF columns show the stored document paths as plain text.
        contractTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.Contract::nationalId),
                createColumn("Tipo", LaborRepository.Contract::type),
                createColumn("Inicio", LaborRepository.Contract::start),
                createColumn("Fin", LaborRepository.Contract::end),
                createColumn("Cargo", LaborRepository.Contract::position),
                createColumn("Sueldo", row -> formatMoney(row.salary())),
                createColumn("Estado", LaborRepository.Contract::status),
                createColumn("Word", LaborRepository.Contract::docxPath),
                createColumn("PDF", LaborRepository.Contract::pdfPath)
        );
        applyTableDefaults(contractTable);
    }

    private void setupContractExpiryColumns() {
        // Uses the same Contract accessors as contractTable but labels the end date Vence and
        // leaves out salary and the document paths.
        alertContractTable.getColumns().setAll(
                createColumn("Cédula", LaborRepository.Contract::nationalId),
                createColumn("Tipo", LaborRepository.Contract::type),
                createColumn("Inicio", LaborRepository.Contract::start),
                createColumn("Vence", LaborRepository.Contract::end),
                createColumn("Cargo", LaborRepository.Contract::position),
                createColumn("Estado", LaborRepository.Contract::status)
        );
        applyTableDefaults(alertContractTable);
    }

    private void setupProvisionSummaryColumns() {
        // The column order follows the EmployeeCost fields: IESS amounts first, then the four
        // provisions and their total as built in refreshProvisionSummary.
        provisionSummaryTable.getColumns().setAll(
                createColumn("Cédula", EmployeeCost::id),
                createColumn("Nombre", EmployeeCost::name),
                createColumn("Sueldo IESS", row -> formatMoney(row.salary())),
                createColumn("IESS patronal", row -> formatMoney(row.employerIess())),
                createColumn("IESS individual", row -> formatMoney(row.individualIess())),
                createColumn("Total planilla", row -> formatMoney(row.totalContribution())),
                createColumn("Prov. 13ro", row -> formatMoney(row.thirteenth())),
                createColumn("Prov. 14to", row -> formatMoney(row.fourteenth())),
                createColumn("Prov. vacaciones", row -> formatMoney(row.vacation())),
                createColumn("Prov. fondos", row -> formatMoney(row.reserve())),
                createColumn("Total prov. laboral", row -> formatMoney(row.totalProvision()))
        );
        applyTableDefaults(provisionSummaryTable);
    }

    /**
     * Generic over the row type, so one helper serves every table here. Accessors that return
     * primitives, such as an int or a boolean turned into text, fit Function<T, Object> through
     * autoboxing or because they already return an object.
     */
    private <T> TableColumn<T, Object> createColumn(String title, Function<T, Object> valueFactory) {
        TableColumn<T, Object> column = new TableColumn<>(title);
        // For each cell, the row-to-value function is handed to createCellValue together with the
        // cell features, which carry the row being rendered.
        column.setCellValueFactory(features -> createCellValue(valueFactory, features));
        // Width grows with the title at nine units per character, with a floor of 95. For example,
        // Total prov. laboral has 19 characters and gets 171, while Cédula has 6 and gets max(95,
        // 54) = 95.
        column.setPrefWidth(Math.max(95, title.length() * 9));
        return column;
    }

    /**
     * Shared by every setup method so all tables get the same resize and menu behaviour.
     */
    private static void applyTableDefaults(TableView<?> table) {
        // With the unconstrained policy, columns keep their preferred widths and the table scrolls
        // sideways. The wide tables such as payroll and liquidation therefore do not squeeze their
        // columns to fit the pane.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Shows the table's corner menu button, which lets the user hide or show individual
        // columns.
        table.setTableMenuButtonVisible(true);
    }

    private Tab createTab(String title, Node content) {
        Tab tab = new Tab(title, content);
        // Tabs cannot be closed by the user, so a tab built here stays in its tab pane until code
        // removes it.
        tab.setClosable(false);
        return tab;
    }

}

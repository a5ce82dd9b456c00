/*
 * Builds one of two labor screens, chosen by WorkspaceMode, and keeps its tables in step with the
 * company picked in companyBox. A single LaborRepository is shared with LaborCalculationService,
 * so stored rows and computed rows come from the same store. reloadCompanies fills the company
 * list, restores the earlier pick by primaryId and then calls refreshAll, which reloads only the
 * tables of the current mode. Each refresh method reads its own filter controls (year, month or
 * date pickers, search fields), asks the repository or the service for rows and swaps a table's
 * items with setAll. Dialog handlers write through the repository and then rerun only the
 * refreshes whose tables the write changes.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

// JavaFX workspace for labor management: employees, payroll, benefits, vacations, contracts and
// reserves of the selected company.
public final class LaborWorkspacePane extends VBox {
    /**
     * Set as the owner of every dialog opened here through initOwner.
     */
    private final Stage owner;

    /**
     * Decides which group of refresh calls refreshAll runs; the two groups touch different tables,
     * so a table outside the current mode is never reloaded.
     */
    private final WorkspaceMode mode;

    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final LaborRepository repository = new LaborRepository();
    /**
     * Field initializers run in declaration order, so repository is already built when it is
     * handed to the service; both then work on the same repository instance.
     */
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);
    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    private final Label statusLabel = new Label("Seleccione una empresa.");
    /**
     * Raised only while reloadCompanies replaces the company items and reset in its finally block,
     * so it cannot stay true after a failed reload.
     */
    private boolean refreshing = false;

    private final TableView<IessPeriodSummary> iessSummaryTable = new TableView<>();
    private final TableView<LaborRepository.IessRow> iessImportTable = new TableView<>();
    private final TableView<LaborRepository.Employee> employeeTable = new TableView<>();
    private final TableView<LaborCalculationService.BenefitRow> decimoTercerTable = new TableView<>();
    private final TableView<LaborCalculationService.BenefitRow> decimoCuartoTable = new TableView<>();
    private final TableView<LaborCalculationService.ProfitRow> profitTable = new TableView<>();
    private final TableView<LaborRepository.Dependent> dependentTable = new TableView<>();

    private final TableView<LaborCalculationService.VacationRow> vacationTable = new TableView<>();
    private final TableView<LaborCalculationService.ProvisionRow> provisionTable = new TableView<>();
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    private final TableView<LaborRepository.Overtime> overtimeTable = new TableView<>();
    private final TableView<LaborCalculationService.ReserveRow> reserveTable = new TableView<>();
    private final TableView<LaborRepository.SalaryHistory> salaryHistoryTable = new TableView<>();
    private final TableView<LaborRepository.Contract> contractTable = new TableView<>();
    private final TableView<LaborRepository.Contract> alertContractTable = new TableView<>();
    private final TableView<LaborCalculationService.VacationPeriodRow> vacationPeriodTable = new TableView<>();
    private final TableView<LaborRepository.VacationEvent> vacationEventTable = new TableView<>();
    private final TableView<LaborRepository.EmploymentRelation> relationTable = new TableView<>();

    private final ComboBox<Integer> decimoTercerYearCombo = yearCombo();
    private final ComboBox<Integer> decimoCuartoYearCombo = yearCombo();
    private final ComboBox<Integer> yearBox = yearCombo();
    private final TextField profitBaseField = new TextField("0.00");
    private final ComboBox<Integer> dependentYearBox = yearCombo();
    private final ComboBox<YearMonth> provisionPeriodBox = monthCombo();
    private final ComboBox<YearMonth> payrollPeriodBox = monthCombo();
    private final ComboBox<YearMonth> overtimeMonthBox = monthCombo();
    private final ComboBox<YearMonth> reserveFromBox = monthCombo();
    private final ComboBox<YearMonth> reserveToBox = monthCombo();
    private final Label reserveTotalLabel = new Label("Total fondo: 0.00");
    private final DatePicker asOfPicker = new DatePicker(LocalDate.now());
    private final TextField searchField = new TextField();

    private final TextField positionField = new TextField();
    private final ComboBox<String> statusCombo = new ComboBox<>();
    private final ComboBox<String> contractTypeBox = new ComboBox<>();
    private final DatePicker dateFrom = new DatePicker();
    private final DatePicker dateTo = new DatePicker();
    private final DatePicker exitFromPicker = new DatePicker();
    private final DatePicker endDate = new DatePicker();

    private final ComboBox<String> vacationStatusBox = new ComboBox<>();

    private final ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>();
    private final ComboBox<LaborRepository.Employee> employeeBox2 = new ComboBox<>();

    public enum WorkspaceMode {
        GESTION_LABORAL, UTILITARIOS_LABORALES
    }

    /**
     * One summary row per period; affiliates counts distinct national IDs, while every money
     * column is the plain sum of that period's rows.
     */
    private record IessPeriodSummary(YearMonth period, int affiliates, double salary,
            double employerContribution, double individualContribution, double additionalContribution,
            double severance, double total) {
    }

    private record PayrollBundle(LaborCalculationService.PayrollRow payrollRow,
            List<LaborRepository.PayrollLine> lines) {
    }

    private record CalendarEntry(LocalDate date, String type, String detail) {
    }

    private record EmployeeCost(String id, String name, double salary, double employerIess, double individualIess,
            double thirteenth, double fourteenth, double profit, double vacation, double reserve, double total) {
    }

    /**
     * Takes the worker from the given combo rather than a fixed field, so either employee combo
     * can drive it; with no worker it warns and opens no dialog.
     */
    private void addDependent(ComboBox<LaborRepository.Employee> employeeBoxRef) {
        LaborRepository.Employee employee = employeeBoxRef.getValue();
        if (employee == null) {
            showWarning("Seleccione un trabajador.");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Agregar carga familiar");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane pane = new GridPane();
        pane.setHgap(8);
        pane.setVgap(8);
        TextField fullName = new TextField();
        TextField relationship = new TextField();
        DatePicker birthDate = new DatePicker();
        CheckBox disability = new CheckBox("Discapacidad");
        CheckBox eligible = new CheckBox("Elegible para reparto 5%");
        eligible.setSelected(true);
        pane.addRow(0, new Label("Nombre:"), fullName);
        pane.addRow(1, new Label("Parentesco:"), relationship);
        pane.addRow(2, new Label("Nacimiento:"), birthDate);
        pane.addRow(3, disability, eligible);
        dialog.getDialogPane().setContent(pane);
        Optional<ButtonType> result = dialog.showAndWait();
        // Nothing is stored on Cancel, on closing the dialog or when the name is blank;
        // relationship and birth date may be empty and are passed as they are.
        if (result.isPresent() && result.get() == ButtonType.OK && !fullName.getText().isBlank()) {
            // The dependent is filed under the year shown in dependentYearBox, not a year taken
            // from the birth date.
            repository.addDependent(companyId(), employee.nationalId(), dependentYearBox.getValue(),
                    fullName.getText(), relationship.getText(), birthDate.getValue(), disability.isSelected(),
                    eligible.isSelected());
            // Profits are recomputed right after the dependents table, so the profit table is
            // rebuilt once the new dependent is stored.
            refreshDependents();
            refreshProfits();
        }
    }

    /**
     * The current pick is kept before the items are replaced, because setAll with a fresh list can
     * drop the old selection.
     */
    private void reloadCompanies() {
        SriCompanyRepository.Company previous = companyBox.getValue();
        try {
            refreshing = true;
            List<SriCompanyRepository.Company> companies = companyRepository.listActive();
            companyBox.getItems().setAll(companies);
            // Selection and value are cleared first, so when the earlier company is no longer
            // active the box ends up empty instead of holding an item missing from the list.
            companyBox.getSelectionModel().clearSelection();
            companyBox.setValue(null);
            // The match is made on primaryId, since the reloaded list holds new Company objects;
            // with two entries sharing an ID the first wins.
            if (previous != null) {
                companies.stream().filter(company -> company.primaryId().equals(previous.primaryId())).findFirst()
                        .ifPresent(companyBox::setValue);
            }
            companyBox.setPromptText("Seleccione una empresa");
            statusLabel.setText(companies.isEmpty()
                    ? "No existen empresas activas. Cree una empresa desde ATS/Documentos Tributarios o aquí."
                    : "Empresas actualizadas: " + companies.size()
                            + ". Seleccione una empresa para cargar su información.");
        } catch (Exception exception) {
            // A failed listing is reported but does not stop the method; refreshAll still runs
            // below.
            showError("No fue posible refrescar las empresas", exception);
        } finally {
            refreshing = false;
        }
        // Called outside the try, after refreshing is back to false; it returns at once when no
        // company is selected.
        refreshAll();
    }

    /**
     * Public entry point for callers outside this pane; it does exactly what reloadCompanies does.
     */
    public void refreshSharedCompanies() {
        reloadCompanies();
    }

    /**
     * Without a company the combo is emptied and its value left as it was; otherwise the list is
     * reloaded and the previous worker restored by nationalId, or the value stays null if that
     * worker is gone.
     */
    private void reloadEmployees(ComboBox<LaborRepository.Employee> employeeBoxRef) {
        if (!hasCompany()) {
            employeeBoxRef.getItems().clear();
            return;
        }
        LaborRepository.Employee previous = employeeBoxRef.getValue();
        employeeBoxRef.getItems().setAll(repository.employees(companyId()));
        employeeBoxRef.getSelectionModel().clearSelection();
        employeeBoxRef.setValue(null);
        if (previous != null) {
            employeeBoxRef.getItems().stream().filter(employee -> employee.nationalId().equals(previous.nationalId()))
                    .findFirst().ifPresent(employeeBoxRef::setValue);
        }
        employeeBoxRef.setPromptText("Seleccione trabajador");
    }

    private void reloadActiveEmployees(ComboBox<LaborRepository.Employee> employeeBoxRef, LocalDate referenceDate) {
        if (!hasCompany()) {
            employeeBoxRef.getItems().clear();
            return;
        }
        LaborRepository.Employee previous = employeeBoxRef.getValue();
        employeeBoxRef.getItems()
                .setAll(repository.activeEmployeesOnDate(companyId(), referenceDate == null ? LocalDate.now() : referenceDate));
        employeeBoxRef.getSelectionModel().clearSelection();
        employeeBoxRef.setValue(null);
        if (previous != null) {
            employeeBoxRef.getItems().stream().filter(employee -> employee.nationalId().equals(previous.nationalId()))
                    .findFirst().ifPresent(employeeBoxRef::setValue);
        }
        employeeBoxRef.setPromptText("Seleccione trabajador activo");
    }

    /**
     * Opens a form prefilled from the row selected in the given table, so editing an existing row
     * means selecting it first; with no selection the fields start at blank or 0 and the mode at
     * Acumulado.
     */
    private void addManualBenefit(String kind, int year,
            TableView<LaborCalculationService.BenefitRow> table) {
        if (!requireCompany()) {
            return;
        }
        LaborCalculationService.BenefitRow selected = table.getSelectionModel().getSelectedItem();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(("D13".equals(kind) ? "Décimo tercero" : "Décimo cuarto") + " · ingreso manual");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Amounts are prefilled with String.valueOf, so a double such as 450.0 shows as "450.0";
        // parseAmount reads them back on save.
        TextField nationalId = new TextField(selected == null ? "" : selected.id());
        TextField fullName = new TextField(selected == null ? "" : selected.name());
        TextField base = new TextField(selected == null ? "0" : String.valueOf(selected.base()));
        TextField entitlement = new TextField(selected == null ? "0" : String.valueOf(selected.entitlement()));
        TextField paid = new TextField(selected == null ? "0" : String.valueOf(selected.estimatedPaid()));
        TextField note = new TextField();
        ComboBox<String> mode = new ComboBox<>(FXCollections.observableArrayList("Acumulado", "Mensualizado", "No aplica / revisar"));
        mode.setValue(selected == null ? "Acumulado" : selected.mode());
        ComboBox<String> region = new ComboBox<>(FXCollections.observableArrayList("", "Costa / Insular", "Sierra / Amazonía"));
        region.setValue(selected == null ? "" : selected.region());

        GridPane pane = new GridPane();
        pane.setHgap(8);
        pane.setVgap(8);
        pane.setPadding(new Insets(10));
        pane.addRow(0, new Label("Identificación:"), nationalId);
        pane.addRow(1, new Label("Nombre:"), fullName);
        pane.addRow(2, new Label("Modalidad:"), mode);
        pane.addRow(3, new Label("Región:"), region);
        pane.addRow(4, new Label("Base:"), base);
        pane.addRow(5, new Label("Derecho:"), entitlement);
        pane.addRow(6, new Label("Pagado / estimado:"), paid);
        pane.addRow(7, new Label("Observación:"), note);
        dialog.getDialogPane().setContent(pane);

        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            // "No aplica" entries are stored with zero amounts
            boolean notApplicable = "No aplica / revisar".equalsIgnoreCase(mode.getValue());
            // The kind and year come from the caller, not from the form, so a save always goes to
            // the benefit and year the table was showing.
            repository.saveManualBenefit(companyId(), new LaborRepository.ManualBenefit(kind, year, nationalId.getText(),
                    fullName.getText(), mode.getValue(), region.getValue(),
                    notApplicable ? 0.0 : parseAmount(base.getText()),
                    notApplicable ? 0.0 : parseAmount(entitlement.getText()),
                    notApplicable ? 0.0 : parseAmount(paid.getText()), note.getText()));
            // Any kind other than "D13" refreshes the fourteenth table.
            if ("D13".equals(kind)) {
                refreshThirteenth();
            } else {
                refreshFourteenth();
            }
        }
    }

    /**
     * Deletes by the selected row's id; the same call runs whether that row came from a manual
     * entry or from the calculation.
     */
    private void removeManualBenefit(String kind, int year,
            TableView<LaborCalculationService.BenefitRow> table) {
        if (!requireCompany()) {
            return;
        }
        LaborCalculationService.BenefitRow selected = table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showWarning("Seleccione un registro.");
            return;
        }
        // Once the manual entry is gone, mergeBenefits has nothing to replace, so any calculated
        // row for that worker shows again after the refresh.
        repository.deleteManualBenefit(companyId(), kind, year, selected.id());
        if ("D13".equals(kind)) {
            refreshThirteenth();
        } else {
            refreshFourteenth();
        }
    }

    /**
     * With no company selected nothing is refreshed and the status label keeps its last text.
     */
    private void refreshAll() {
        if (!hasCompany()) {
            return;
        }
        try {
            // All refreshes of a mode share one try block, so the first exception skips the rest
            // of that mode's refreshes and shows a single error naming the mode.
            if (mode == WorkspaceMode.GESTION_LABORAL) {
                refreshEmployeeTable();
                refreshVacations();
                refreshProvisions();
                reloadPayrollView();
                refreshOvertime();
                refreshReserves();
                refreshSalaryHistory();
            } else {
                refreshIessSummaries();
                refreshIessRows();
                refreshThirteenth();
                refreshFourteenth();
                refreshProfits();
                refreshDependents();
                reloadEmployees(employeeBox);
                reloadEmployees(employeeBox2);
                refreshContracts();
                refreshExpiringContracts();
                refreshProvisionSummary();
            }
            // Reached only when every refresh of the mode finished without throwing.
            statusLabel.setText("Datos actualizados para " + selectedCompany()
                    + ".");
        } catch (Exception exception) {
            showError("No fue posible refrescar " + (mode == WorkspaceMode.GESTION_LABORAL
                    ? "Gestión Laboral" : "Utilitarios Laborales"), exception);
        }
    }

    private void refreshIessSummaries() {
        if (!hasCompany()) {
            return;
        }
        // Newest period first
        Map<YearMonth, List<LaborRepository.IessRow>> grouped = new TreeMap<>(Comparator.reverseOrder());
        for (LaborRepository.IessRow row : repository.allIessRows(companyId())) {
            // computeIfAbsent starts a list the first time a period appears, so rows sharing a
            // period land in one group whatever order they are read in.
            grouped.computeIfAbsent(row.period(), ignored -> new ArrayList<>()).add(row);
        }
        List<IessPeriodSummary> summaries = new ArrayList<>();
        for (Map.Entry<YearMonth, List<LaborRepository.IessRow>> entry : grouped.entrySet()) {
            // A set is used so a worker with several rows in one period counts once; rows with IDs
            // A, A and B give 2 affiliates, while salary sums all three rows.
            Set<String> affiliates = new HashSet<>();
            double salary = 0;
            double employer = 0;
            double individual = 0;
            double additional = 0;
            double severance = 0;
            double total = 0;
            for (LaborRepository.IessRow row : entry.getValue()) {
                affiliates.add(row.nationalId());
                salary += row.salary();
                employer += row.employerContribution();
                individual += row.individualContribution();
                additional += row.additionalContribution();
                severance += row.severance();
                total += row.totalContribution();
            }
            // Summaries are added in the map's order, so the table lists the newest period first
            // without sorting again.
            summaries.add(new IessPeriodSummary(entry.getKey(), affiliates.size(), salary, employer,
                    individual, additional, severance, total));
        }
        iessSummaryTable.getItems().setAll(summaries);
    }

    /**
     * Reads every IESS row of the company again, separately from the summary pass above.
     */
    private void refreshIessRows() {
        if (hasCompany()) {
            iessImportTable.getItems().setAll(repository.allIessRows(companyId()));
        }
    }

    /**
     * Filters are combined with AND: a worker is shown only if every filter that is set lets it
     * through, and an empty field or null picker adds no condition.
     */
    private void refreshEmployeeTable() {
        if (!hasCompany()) {
            employeeTable.getItems().clear();
            relationTable.getItems().clear();
            return;
        }
        List<LaborRepository.Employee> all = repository.employees(companyId());
        // Text filters are trimmed and lower-cased with Locale.ROOT so matching does not depend on
        // the machine's locale.
        String search = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        String position = positionField.getText() == null ? "" : positionField.getText().trim().toLowerCase(Locale.ROOT);
        String status = statusCombo.getValue();
        String contract = contractTypeBox.getValue();
        LocalDate hireFrom = dateFrom.getValue();
        LocalDate hireTo = dateTo.getValue();
        LocalDate exitFrom = exitFromPicker.getValue();
        LocalDate exitTo = endDate.getValue();
        List<LaborRepository.Employee> filtered = all.stream().filter(employee -> {
            // The search text is matched as a substring of the ID and name joined by a space, so
            // part of an ID or of a name both match.
            String combined = (employee.nationalId() + " " + employee.fullName()).toLowerCase(Locale.ROOT);
            if (!search.isBlank() && !combined.contains(search)) {
                return false;
            }
            if (!position.isBlank() && (employee.position() == null
                    || !employee.position().toLowerCase(Locale.ROOT).contains(position))) {
                return false;
            }
            // Only "ACTIVOS" and "PASIVOS" filter; any other value, including null, shows workers
            // of every status.
            if ("ACTIVOS".equals(status) && !"ACTIVO".equalsIgnoreCase(employee.status())) {
                return false;
            }
            if ("PASIVOS".equals(status) && !"PASIVO".equalsIgnoreCase(employee.status())) {
                return false;
            }
            if (contract != null && !"TODOS".equals(contract) && !Objects.equals(contract, employee.contractType())) {
                return false;
            }
            // Date bounds are inclusive, since only dates strictly before the start or after the
            // end are dropped; once a bound is set, a worker without that date is hidden.
            if (hireFrom != null && (employee.hireDate() == null || employee.hireDate().isBefore(hireFrom))) {
                return false;
            }
            if (hireTo != null && (employee.hireDate() == null || employee.hireDate().isAfter(hireTo))) {
                return false;
            }
            if (exitFrom != null && (employee.terminationDate() == null || employee.terminationDate().isBefore(exitFrom))) {
                return false;
            }
            if (exitTo != null && (employee.terminationDate() == null || employee.terminationDate().isAfter(exitTo))) {
                return false;
            }
            return true;
        }).toList();
        employeeTable.getItems().setAll(filtered);
        // Reports how many rows passed the filters against the full list; with 12 workers and 3
        // shown it reads "Trabajadores: 3 visibles de 12.".
        statusLabel.setText("Trabajadores: " + filtered.size() + " visibles de " + all.size() + ".");
    }

    private void refreshThirteenth() {
        if (hasCompany()) {
            // Calculated rows for the year are merged with the manual D13 entries of the same year
            // picked in the combo.
            decimoTercerTable.getItems().setAll(mergeBenefits(
                    calculationService.thirteenth(companyId(), decimoTercerYearCombo.getValue()),
                    repository.manualBenefits(companyId(), "D13", decimoTercerYearCombo.getValue())));
        }
    }

    private void refreshFourteenth() {
        if (hasCompany()) {
            decimoCuartoTable.getItems().setAll(mergeBenefits(
                    calculationService.fourteenth(companyId(), decimoCuartoYearCombo.getValue()),
                    repository.manualBenefits(companyId(), "D14", decimoCuartoYearCombo.getValue())));
        }
    }

    // Manual entries replace the calculated row of the same worker.
    private List<LaborCalculationService.BenefitRow> mergeBenefits(
            List<LaborCalculationService.BenefitRow> base,
            List<LaborRepository.ManualBenefit> manualRows) {
        // Works on a copy, so the list returned by the service is left unchanged.
        List<LaborCalculationService.BenefitRow> merged = new ArrayList<>(base);
        for (LaborRepository.ManualBenefit manual : manualRows) {
            // removeIf also drops a manual row added earlier in this loop, so when two manual
            // entries share an ID the later one wins.
            merged.removeIf(row -> row.id().equals(manual.nationalId()));
            // The pending amount is entitlement minus paid, rounded to cents: 500.456 − 200 gives
            // 300.456, times 100 is 30045.6, Math.round gives 30046, and dividing by 100 gives
            // 300.46.
            merged.add(new LaborCalculationService.BenefitRow(manual.nationalId(), manual.fullName(),
                    manual.mode(), manual.region(), manual.base(), manual.entitlement(), manual.paid(),
                    Math.round((manual.entitlement() - manual.paid()) * 100.0) / 100.0,
                    "MANUAL · " + (manual.note() == null ? "" : manual.note())));
        }
        // Sorting by name ignoring case mixes manual and calculated rows into one alphabetical
        // list instead of placing manual rows at the end.
        merged.sort(Comparator.comparing(LaborCalculationService.BenefitRow::name, String.CASE_INSENSITIVE_ORDER));
        return merged;
    }

    private void refreshProfits() {
        if (hasCompany()) {
            // The profit base is read from free text on each refresh, so changing the field takes
            // effect only on the next refresh.
            profitTable.getItems().setAll(
                    calculationService.profits(companyId(), yearBox.getValue(), parseAmount(profitBaseField.getText())));
        }
    }

    private void refreshDependents() {
        if (hasCompany()) {
            dependentTable.getItems().setAll(repository.dependents(companyId(), dependentYearBox.getValue()));
        }
    }

    private void refreshVacations() {
        if (!hasCompany()) {
            vacationTable.getItems().clear();
            return;
        }
        String status = vacationStatusBox.getValue();
        LocalDate asOf = asOfPicker.getValue();
        List<LaborCalculationService.VacationRow> rows = calculationService.vacations(companyId(), asOf);
        if ("ACTIVOS".equals(status)) {
            // Active state is checked per row at the as-of date, which means one repository call
            // for each vacation row.
            rows = rows.stream().filter(row -> repository.activeOnDate(companyId(), row.id(), asOf)).toList();
        } else if ("PASIVOS".equals(status)) {
            rows = rows.stream().filter(row -> !repository.activeOnDate(companyId(), row.id(), asOf)).toList();
        }
        vacationTable.getItems().setAll(rows);
    }

    /**
     * Clears the period table when no worker is passed, so a stale worker's periods never stay on
     * screen.
     */
    private void refreshVacationPeriods(LaborRepository.Employee employee) {
        if (!hasCompany() || employee == null) {
            vacationPeriodTable.getItems().clear();
            return;
        }
        vacationPeriodTable.getItems().setAll(
                calculationService.vacationPeriods(companyId(), employee.nationalId(), asOfPicker.getValue()));
    }

    /**
     * Lists the stored vacation events of the one worker passed in; without a company or worker
     * the table is cleared.
     */
    private void refreshEmployeeVacations(LaborRepository.Employee employee) {
        if (!hasCompany() || employee == null) {
            vacationEventTable.getItems().clear();
            return;
        }
        vacationEventTable.getItems().setAll(repository.vacationsForEmployee(companyId(), employee.nationalId()));
    }

    private void refreshProvisions() {
        if (hasCompany()) {
            // Provisions are computed for the single month picked in provisionPeriodBox.
            provisionTable.getItems().setAll(calculationService.provisions(companyId(), provisionPeriodBox.getValue()));
        }
    }

    /**
     * The collection limit is given by the caller and passed to the service unchanged; this method
     * does not read it from a control.
     */
    private void refreshPayroll(double collectionLimit) {
        if (hasCompany()) {
            payrollTable.getItems().setAll(
                    calculationService.payroll(companyId(), payrollPeriodBox.getValue(), collectionLimit));
        }
    }

    private void refreshOvertime() {
        if (!hasCompany()) {
            return;
        }
        // The selected month is passed as both start and end, so the query covers that one month.
        overtimeTable.getItems().setAll(
                repository.overtime(companyId(), overtimeMonthBox.getValue(), overtimeMonthBox.getValue()));
    }

    private void refreshReserves() {
        if (!hasCompany()) {
            return;
        }
        // Has its own try block, so a failure here shows its own message and, when run from
        // refreshAll, does not stop the refreshes after it.
        try {
            List<LaborCalculationService.ReserveRow> rows = calculationService.reserves(companyId(), reserveFromBox.getValue(),
                    reserveToBox.getValue());
            reserveTable.getItems().setAll(rows);
            // The total is summed from the rows just loaded, so the label always matches the table
            // contents.
            double total = rows.stream().mapToDouble(LaborCalculationService.ReserveRow::reserve).sum();
            reserveTotalLabel.setText("Total fondo: " + formatMoney(total));
        } catch (Exception exception) {
            showError("No fue posible consultar fondos de reserva", exception);
        }
    }

    private void refreshSalaryHistory() {
        if (hasCompany()) {
            salaryHistoryTable.getItems().setAll(repository.salaryHistory(companyId()));
        }
    }

    private void refreshContracts() {
        if (hasCompany()) {
            contractTable.getItems().setAll(repository.contracts(companyId()));
        }
    }

    // Contracts ending between today and the configured number of alert days ahead.
    private void refreshExpiringContracts() {
        if (!hasCompany()) {
            return;
        }
        // Read as a double with 60 as the default and cast to int, which drops any fraction: a
        // setting of 45.9 gives 45 days.
        int alertDays = (int) repository.settingDouble(companyId(), "contract_alert_days", 60.0);
        LocalDate today = LocalDate.now();
        // A negative setting is clamped to zero, which leaves only contracts ending today.
        LocalDate limit = today.plusDays(Math.max(0, alertDays));
        // Both ends are inclusive, so a contract ending today or exactly on the limit is shown;
        // contracts with no end date are never listed.
        alertContractTable.getItems().setAll(repository.contracts(companyId()).stream()
                .filter(contract -> contract.end() != null && !contract.end().isBefore(today)
                        && !contract.end().isAfter(limit))
                .toList());
    }

}

/*
 * A JavaFX pane that gathers one company's labor data: employees, IESS payroll imports, profit
 * sharing, liquidations, provisions, payroll runs and vacations. Every service is built around a
 * single LaborRepository, so data written by one service is what the others read back. Most
 * handlers follow the same order: check that a company is selected, refresh or load the relevant
 * table, ask for a file with a FileChooser, then call a service inside a try block and report the
 * outcome through showMessage or showError. The tables and period combo boxes hold the shared
 * state, and the exports read their current items and values instead of recalculating from
 * scratch.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.IessConsolidatedImporter;
import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborComplianceExportService;
import com.pritelor.taxengine.modules.labor.service.LaborExcelReportService;
import com.pritelor.taxengine.modules.labor.service.LaborPayrollFormatService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Extends VBox, so the pane is itself the layout container placed in the window, and the stage
 * field serves as the owner for its file choosers and dialogs.
 */
public final class LaborWorkspacePane extends VBox {
    private final Stage stage;
    /**
     * Company list source, and createCompany saves new companies through it; it is separate from
     * the labor repository below.
     */
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final LaborRepository repository = new LaborRepository();
    /**
     * The importer, calculation service and Excel report service all receive the same repository
     * instance, so rows saved by an import are immediately visible to calculations and reports.
     */
    private final IessConsolidatedImporter iessImporter = new IessConsolidatedImporter(repository);
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);
    private final LaborExcelReportService excelReportService = new LaborExcelReportService(repository, calculationService);
    private final LaborComplianceExportService complianceExportService = new LaborComplianceExportService();
    private final LaborPayrollFormatService payrollFormatService = new LaborPayrollFormatService();

    /**
     * createCompany clears this selection after saving, so no company stays selected until the
     * user picks one again.
     */
    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    private final Label statusLabel = new Label("Seleccione una empresa.");
    /**
     * The result tables double as state: the exports copy their current items rather than asking
     * the services to compute the rows again.
     */
    private final TableView<LaborCalculationService.ProfitRow> profitTable = new TableView<>();
    private final TableView<LaborCalculationService.LiquidationResult> liquidationTable = new TableView<>();
    private final TableView<LaborCalculationService.ProvisionRow> provisionTable = new TableView<>();
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    private final TableView<LaborRepository.VacationEvent> vacationEventTable = new TableView<>();
    private final TableView<LaborRepository.EmploymentRelation> relationTable = new TableView<>();
    private final TableView<CalendarEntry> fullHistoryTable = new TableView<>();
    /**
     * Its value goes only into the suggested name of the profit CSV, for example
     * UTILIDADES_MINISTERIO_ followed by the selected year and .csv.
     */
    private final ComboBox<Integer> yearBox = yearOptions();
    /**
     * Holds the profit base as text, starting at "0.00"; exportLaborReport passes it through
     * parseAmount before handing it to the report service.
     */
    private final TextField profitBaseField = new TextField("0.00");
    /**
     * The provision period both names the provision files and chooses the period the provision
     * exports and the labor report use.
     */
    private final ComboBox<YearMonth> provisionPeriodBox = periodOptions();
    /**
     * Every payroll export and loadPayrollBundle read this period, so changing it changes which
     * stored run or recalculation is used.
     */
    private final ComboBox<YearMonth> payrollPeriodBox = periodOptions();

    /**
     * The filter controls from here to endDate are all reset together by clearFilters.
     */
    private final TextField searchField = new TextField();
    private final TextField positionField = new TextField();
    private final ComboBox<String> statusCombo = new ComboBox<>();
    private final ComboBox<String> contractTypeBox = new ComboBox<>();
    private final DatePicker dateFrom = new DatePicker();
    private final DatePicker dateTo = new DatePicker();
    private final DatePicker exitFromPicker = new DatePicker();
    private final DatePicker endDate = new DatePicker();
    /**
     * Shows either the selection prompt or a one-line summary of the chosen employee built by
     * showEmployeeDetails.
     */
    private final Label historyHintLabel = new Label("Seleccione un trabajador.");

    /**
     * Exports the profit rows into a copy of a template chosen by the user, with two dialogs in
     * order: first the template to open, then the file to save. Cancelling either dialog returns
     * without a message.
     */
    private void exportProfitCsv() {
        if (!requireCompany()) return;
        // Refreshes before the emptiness check, so the check and the export both see rows freshly
        // loaded for the current selection instead of whatever the table held before.
        refreshProfits();
        if (profitTable.getItems().isEmpty()) {
            showMessage("No existen filas de utilidades para exportar.");
            return;
        }
        FileChooser templateChooser = new FileChooser();
        templateChooser.setTitle("Seleccionar plantilla CSV oficial del Ministerio");
        templateChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File templateFile = templateChooser.showOpenDialog(stage);
        // showOpenDialog returns null when the user cancels.
        if (templateFile == null) return;

        FileChooser saveChooser = new FileChooser();
        saveChooser.setTitle("Guardar CSV de utilidades");
        saveChooser.setInitialFileName("UTILIDADES_MINISTERIO_" + yearBox.getValue() + ".csv");
        saveChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File saveFile = saveChooser.showSaveDialog(stage);
        if (saveFile == null) return;
        try {
            // The table items are copied into a new ArrayList, so the service gets a list separate
            // from the observable list behind the table. The ministry profiles for the company are
            // passed alongside it.
            var result = complianceExportService.exportProfitCsvFromTemplate(
                    templateFile.toPath(), saveFile.toPath(), new ArrayList<>(profitTable.getItems()),
                    repository.ministryProfiles(companyId()));
            String message = "CSV generado conservando el encabezado de la plantilla seleccionada:\n"
                    + saveFile;
            // Template headers the service could not match are listed, joined with " | ", after
            // the path of the saved file, so the user checks them before uploading.
            if (!result.unmappedHeaders().isEmpty()) {
                message += "\n\nRevise estas columnas no reconocidas antes de cargar: "
                        + String.join(" | ", result.unmappedHeaders());
            }
            showMessage(message);
        } catch (Exception e) {
            showError("No fue posible generar el CSV del Ministerio", e);
        }
    }

    /**
     * Exports the first row of the liquidation table as the liquidation to back up. An empty table
     * produces a prompt to calculate one first. Unlike most handlers, this one does not call
     * requireCompany.
     */
    private void exportLiquidationXlsx() {
        var result = liquidationTable.getItems().isEmpty() ? null : liquidationTable.getItems().get(0);
        if (result == null) {
            showMessage("Primero calcule una liquidación.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar respaldo de liquidación");
        // The suggested name joins the liquidation id and its end date, for example LIQUIDACION_
        // then the id, an underscore, the end date and .xlsx.
        chooser.setInitialFileName("LIQUIDACION_" + result.id() + "_" + result.endDate() + ".xlsx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel XLSX", "*.xlsx"));
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try {
            complianceExportService.exportLiquidationXlsx(file.toPath(), companyId(),
                    selectedCompany().name(), result);
            showMessage("Respaldo Excel generado:\n" + file);
        } catch (Exception e) {
            showError("No fue posible exportar la liquidación", e);
        }
    }

    /**
     * Imports an IESS consolidated workbook (.xls or .xlsx) for the selected company, then
     * refreshes every view so all tables reflect the saved rows.
     */
    private void importIessConsolidated() {
        if (!requireCompany()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccionar Consolidado de Planillas IESS");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel IESS", "*.xls", "*.xlsx"));
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try {
            var result = iessImporter.importFile(file.toPath(), companyId());
            refreshAll();
            // An import that found no period shows "sin período"; otherwise the text reads first
            // period " a " last period.
            String period = result.firstPeriod() == null ? "sin período"
                    : result.firstPeriod() + " a " + result.lastPeriod();
            statusLabel.setText("IESS importado: " + result.rowsSaved()
                    + " filas · " + result.employeesTouched() + " trabajadores · " + period);
            // Warnings do not stop the import. The rows are already saved and the status is
            // updated, and the warnings then appear in a single dialog, one per line.
            if (!result.warnings().isEmpty()) {
                showMessage(String.join("\n", result.warnings()));
            }
        } catch (Exception e) {
            showError("No fue posible importar el consolidado IESS", e);
        }
    }

    private void clearFilters() {
        searchField.clear();
        positionField.clear();
        statusCombo.setValue("ACTIVOS");
        contractTypeBox.setValue("TODOS");
        dateFrom.setValue(null);
        dateTo.setValue(null);
        exitFromPicker.setValue(null);
        endDate.setValue(null);
        refreshEmployeeTable();
    }

    private void showEmployeeDetails(LaborRepository.Employee employee) {
        // A null employee and a false canShowDetails() are handled the same way: both tables are
        // emptied and the prompt is restored.
        if (employee == null || !canShowDetails()) {
            historyHintLabel.setText("Seleccione un trabajador.");
            relationTable.getItems().clear();
            fullHistoryTable.getItems().clear();
            return;
        }
        // The employment relations are read from the repository here, and buildTimeline reads them
        // again for its ingress and exit entries.
        relationTable.getItems().setAll(repository.employmentRelations(companyId(), employee.nationalId()));
        fullHistoryTable.getItems().setAll(buildTimeline(employee));
        // Missing text values appear as "-" through orDash, and a null hire date is also shown as
        // "-". The entry salary comes from a separate repository call, while the current salary is
        // read from the employee record.
        historyHintLabel.setText("Estado: " + employee.status()
                + "  ·  Ingreso vigente: " + (employee.hireDate() == null ? "-" : employee.hireDate())
                + "  ·  Contrato: " + orDash(employee.contractType())
                + "  ·  Cargo: " + orDash(employee.position())
                + "  ·  Sueldo de ingreso: $" + formatAmount(repository.entrySalary(companyId(), employee.nationalId()))
                + "  ·  Sueldo actual: $" + formatAmount(employee.currentSalary()));
    }

    /**
     * Merges four sources into one dated list for the history table: employment relations (a start
     * entry and an optional exit entry each), salary changes, vacation events and contracts. The
     * salary-history and contract queries return the whole company, so they are filtered here by
     * comparing national ids.
     */
    private List<CalendarEntry> buildTimeline(LaborRepository.Employee employee) {
        List<CalendarEntry> entries = new ArrayList<>();
        for (LaborRepository.EmploymentRelation relation : repository.employmentRelations(companyId(), employee.nationalId())) {
            // Start and exit entries are added independently, so a relation with a start but no
            // end produces only the INGRESO / REINGRESO entry.
            if (relation.start() != null) entries.add(new CalendarEntry(relation.start(), "INGRESO / REINGRESO",
                    "Contrato: " + orDash(relation.contractType()) + " · Cargo: " + orDash(relation.position())
                            + " · Sueldo ingreso: $" + formatAmount(relation.entrySalary())
                            + (orDash(relation.note()).equals("-") ? "" : " · " + relation.note())));
            if (relation.end() != null) entries.add(new CalendarEntry(relation.end(), "SALIDA",
                    "Cierre de relación iniciada el " + relation.start()));
        }
        for (LaborRepository.SalaryHistory history : repository.salaryHistory(companyId())) {
            // The comparison is called on the employee's id, so history rows whose id is null
            // simply do not match.
            if (employee.nationalId().equals(history.nationalId())) {
                entries.add(new CalendarEntry(history.effectiveFrom(), "SUELDO",
                        "$" + formatAmount(history.salary()) + " · " + orDash(history.source())));
            }
        }
        for (LaborRepository.VacationEvent event : repository.vacationsForEmployee(companyId(), employee.nationalId())) {
            entries.add(new CalendarEntry(event.date(), "VACACIONES", formatAmount(event.days())
                    + " días · " + orDash(event.type()) + (orDash(event.note()).equals("-") ? "" : " · " + event.note())));
        }
        for (LaborRepository.Contract contract : repository.contracts(companyId())) {
            // Contracts without a start date are skipped, because the timeline needs a date to
            // place them.
            if (employee.nationalId().equals(contract.nationalId()) && contract.start() != null) {
                entries.add(new CalendarEntry(contract.start(), "CONTRATO",
                        orDash(contract.type()) + " · " + orDash(contract.position())
                        + " · $" + formatAmount(contract.salary())));
            }
        }
        // Sorts newest first and puts entries with a null date at the end. Entries on the same day
        // are ordered by type text, so CONTRATO comes before INGRESO / REINGRESO, then SALIDA,
        // SUELDO and VACACIONES.
        entries.sort(Comparator.comparing(CalendarEntry::date, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(CalendarEntry::type));
        return entries;
    }

    /**
     * Deletes only the vacation row selected in the events table, after a yes/no confirmation. The
     * employee argument is used only for the two refreshes that follow the deletion.
     */
    private void confirmDeleteVacation(LaborRepository.Employee employee) {
        var selected = vacationEventTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showMessage("Seleccione en 'Registros de vacaciones' el movimiento que desea eliminar.");
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminará únicamente este registro de vacaciones. No se elimina el trabajador ni su historial laboral.",
                ButtonType.YES, ButtonType.NO);
        alert.initOwner(stage);
        alert.setHeaderText("¿Eliminar registro del " + selected.date() + " por "
                + formatAmount(selected.days()) + " días?");
        // orElse(ButtonType.NO) treats closing the dialog without a choice as a refusal, so
        // nothing is deleted.
        if (alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
            try {
                repository.deleteVacation(companyId(), selected.id());
                // The three refreshes update the company-wide events, the employee's vacation
                // periods and their vacation list, so no view still shows the deleted row.
                refreshVacations();
                refreshVacationPeriods(employee);
                refreshEmployeeVacations(employee);
            } catch (Exception e) {
                showError("No fue posible eliminar el registro", e);
            }
        }
    }

    /**
     * Exports the global payroll as Excel. ensurePayrollLoaded calculates rows only when the table
     * is empty; otherwise the rows already shown are exported as they are.
     */
    private void exportGlobalPayrollXlsx() {
        if (!requireCompany()) return;
        ensurePayrollLoaded();
        // YearMonth prints as year-month with a dash, so the suggested name is ROL_GLOBAL_, the
        // company id, an underscore, that period and .xlsx.
        File file = chooseSaveFile("Exportar rol global a Excel",
                "ROL_GLOBAL_" + companyId() + "_" + payrollPeriodBox.getValue() + ".xlsx",
                "Excel XLSX", "*.xlsx");
        if (file == null) return;
        try {
            payrollFormatService.payrollGlobalXlsx(file.toPath(), companyId(),
                    selectedCompany().name(), payrollPeriodBox.getValue(), new ArrayList<>(payrollTable.getItems()));
            showMessage("Rol global Excel generado:\n" + file);
        } catch (Exception e) { showError("No fue posible exportar el rol global", e); }
    }

    /**
     * Exports the selected worker's payroll slip. Its row and lines come from loadPayrollBundle,
     * so a closed period uses stored data and an open one uses a fresh calculation.
     */
    private void exportIndividualPayrollXlsx() {
        if (!requireCompany()) return;
        var selected = payrollTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showMessage("Seleccione un trabajador en el rol."); return; }
        File file = chooseSaveFile("Exportar rol individual a Excel",
                "ROL_INDIVIDUAL_" + selected.id() + "_" + payrollPeriodBox.getValue() + ".xlsx",
                "Excel XLSX", "*.xlsx");
        if (file == null) return;
        try {
            // If the worker is not in the stored run or the recalculation, loadPayrollBundle
            // throws IllegalStateException, and the catch below passes it to showError.
            var bundle = loadPayrollBundle(selected.id());
            String extraObservations = repository.payrollObservation(companyId(), payrollPeriodBox.getValue(), selected.id());
            String responsible = repository.payrollRunResponsible(companyId(), payrollPeriodBox.getValue());
            // When the repository has no employee for the id, orElse(null) passes null to the
            // format service instead of stopping the export.
            payrollFormatService.payrollIndividualXlsx(file.toPath(), companyId(), selectedCompany().name(),
                    payrollPeriodBox.getValue(), repository.employee(companyId(), selected.id()).orElse(null),
                    bundle.payrollRow(), bundle.payrollLines(), extraObservations, responsible);
            showMessage("Rol individual Excel generado:\n" + file);
        } catch (Exception e) { showError("No fue posible exportar el rol individual", e); }
    }

    /**
     * The PDF twin of exportGlobalPayrollXlsx, with the same empty-table loading and the same
     * period in the name.
     */
    private void exportGlobalPayrollPdf() {
        if (!requireCompany()) return;
        ensurePayrollLoaded();
        File file = chooseSaveFile("Generar rol global PDF",
                "ROL_GLOBAL_" + companyId() + "_" + payrollPeriodBox.getValue() + ".pdf", "PDF", "*.pdf");
        if (file == null) return;
        try {
            payrollFormatService.payrollGlobalPdf(file.toPath(), companyId(), selectedCompany().name(),
                    payrollPeriodBox.getValue(), new ArrayList<>(payrollTable.getItems()));
            showMessage("Rol global PDF generado:\n" + file);
        } catch (Exception e) { showError("No fue posible generar el rol global", e); }
    }

    /**
     * The PDF twin of exportIndividualPayrollXlsx. It reads the same bundle, observation and
     * responsible person before the format service writes the file.
     */
    private void exportIndividualPayrollPdf() {
        if (!requireCompany()) return;
        var selected = payrollTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showMessage("Seleccione un trabajador en el rol."); return; }
        File file = chooseSaveFile("Generar rol individual PDF",
                "ROL_INDIVIDUAL_" + selected.id() + "_" + payrollPeriodBox.getValue() + ".pdf", "PDF", "*.pdf");
        if (file == null) return;
        try {
            var bundle = loadPayrollBundle(selected.id());
            String extraObservations = repository.payrollObservation(companyId(), payrollPeriodBox.getValue(), selected.id());
            String responsible = repository.payrollRunResponsible(companyId(), payrollPeriodBox.getValue());
            payrollFormatService.payrollIndividualPdf(file.toPath(), companyId(), selectedCompany().name(),
                    payrollPeriodBox.getValue(), repository.employee(companyId(), selected.id()).orElse(null),
                    bundle.payrollRow(), bundle.payrollLines(), extraObservations, responsible);
            showMessage("Rol individual PDF generado:\n" + file);
        } catch (Exception e) { showError("No fue posible generar el rol individual", e); }
    }

    /**
     * Unlike the payroll exports, provisions are always refreshed before the file dialog opens, so
     * the PDF reflects the current provision period.
     */
    private void exportProvisionsPdf() {
        if (!requireCompany()) return;
        refreshProvisions();
        File file = chooseSaveFile("Generar provisiones PDF",
                "PROVISIONES_" + companyId() + "_" + provisionPeriodBox.getValue() + ".pdf", "PDF", "*.pdf");
        if (file == null) return;
        try { payrollFormatService.provisionsPdf(file.toPath(), companyId(), selectedCompany().name(),
                provisionPeriodBox.getValue(), new ArrayList<>(provisionTable.getItems()));
            showMessage("Provisiones PDF generado:\n" + file);
        } catch (Exception e) { showError("No fue posible generar provisiones", e); }
    }

    /**
     * The Excel twin of exportProvisionsPdf, which also refreshes first.
     */
    private void exportProvisionsXlsx() {
        if (!requireCompany()) return;
        refreshProvisions();
        File file = chooseSaveFile("Exportar provisiones a Excel",
                "PROVISIONES_" + companyId() + "_" + provisionPeriodBox.getValue() + ".xlsx", "Excel XLSX", "*.xlsx");
        if (file == null) return;
        try { payrollFormatService.provisionsXlsx(file.toPath(), companyId(), selectedCompany().name(),
                provisionPeriodBox.getValue(), new ArrayList<>(provisionTable.getItems()));
            showMessage("Provisiones Excel generado:\n" + file);
        } catch (Exception e) { showError("No fue posible exportar provisiones", e); }
    }

    // A closed period reads the stored run; otherwise the payroll is recalculated.
    private PayrollBundle loadPayrollBundle(String employeeId) {
        YearMonth period = payrollPeriodBox.getValue();
        // Both checks must pass. A stored run that is still open is ignored and recalculated, the
        // same as a period with no run at all.
        if (repository.hasPayrollRun(companyId(), period) && repository.isPayrollClosed(companyId(), period)) {
            // The stored row is matched by id; a worker absent from the closed run raises an
            // exception instead of falling back to a recalculation.
            var row = repository.payrollRun(companyId(), period).stream()
                    .filter(item -> item.id().equals(employeeId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Trabajador no encontrado en el rol cerrado."));
            var lines = repository.payrollRunLines(companyId(), period, employeeId);
            return new PayrollBundle(row, lines);
        }
        // Recalculates the whole period, not just one worker, passing 0.0 as the third argument,
        // the same value ensurePayrollLoaded gives refreshPayroll.
        var package0 = calculationService.payrollPackage(companyId(), period, 0.0);
        var row = package0.rows().stream().filter(item -> item.id().equals(employeeId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Trabajador no encontrado en el cálculo actual."));
        // A worker who has a row but no entry in the lines map gets an empty immutable list, so
        // the exports still receive a list.
        return new PayrollBundle(row, package0.lines().getOrDefault(employeeId, List.of()));
    }

    /**
     * Loads a full bundle just to return its lines, so for an open period each call repeats the
     * whole payroll calculation.
     */
    private List<LaborRepository.PayrollLine> payrollLinesFor(LaborCalculationService.PayrollRow row) {
        return loadPayrollBundle(row.id()).payrollLines();
    }

    /**
     * Loads the payroll only when the table has no rows; a table that already has rows, for
     * whatever period, is left untouched.
     */
    private void ensurePayrollLoaded() {
        if (payrollTable.getItems().isEmpty()) refreshPayroll(0.0);
    }

    /**
     * Shared save dialog with one extension filter. It returns null on cancel, and every caller
     * checks for that and returns.
     */
    private File chooseSaveFile(String title, String name, String description, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialFileName(name);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extension));
        return chooser.showSaveDialog(stage);
    }

    /**
     * Null, empty and whitespace-only values all become "-", for example "  " gives "-" while "A"
     * is returned unchanged.
     */
    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Builds the full labor report. The year is taken from the system clock rather than yearBox,
     * the period comes from provisionPeriodBox and the profit base from profitBaseField. The
     * message shows the value the service returns, not the chosen file.
     */
    private void exportLaborReport() {
        if (!requireCompany()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar reporte laboral");
        chooser.setInitialFileName("REPORTE_LABORAL_" + companyId() + "_" + YearMonth.now() + ".xlsx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel XLSX", "*.xlsx"));
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try {
            var generated = excelReportService.export(file.toPath(), companyId(), selectedCompany().name(),
                    LocalDate.now().getYear(), provisionPeriodBox.getValue(), parseAmount(profitBaseField.getText()));
            showMessage("Reporte generado:\n" + generated);
        } catch (Exception e) {
            showError("No fue posible exportar el reporte laboral", e);
        }
    }

    /**
     * Asks for the RUC and then the company name, and cancelling either dialog stops without
     * saving. Pressing OK on an empty field yields an empty string, which is passed to save as is.
     */
    private void createCompany() {
        TextInputDialog rucDialog = new TextInputDialog();
        rucDialog.initOwner(stage);
        rucDialog.setTitle("Nueva empresa");
        rucDialog.setHeaderText("RUC / identificación de empresa");
        rucDialog.setContentText("RUC:");
        Optional<String> ruc = rucDialog.showAndWait();
        if (ruc.isEmpty()) return;

        TextInputDialog nameDialog = new TextInputDialog();
        nameDialog.initOwner(stage);
        nameDialog.setTitle("Nueva empresa");
        nameDialog.setHeaderText("Razón social");
        nameDialog.setContentText("Nombre:");
        Optional<String> name = nameDialog.showAndWait();
        if (name.isEmpty()) return;

        try {
            companyRepository.save(ruc.get(), name.get(), null);
            // The selection is cleared before the list is reloaded, which is why the message asks
            // the user to select the company again.
            companyBox.setValue(null);
            reloadCompanies();
            showMessage("Empresa creada. Selecciónela en la lista para cargar su información.");
        } catch (Exception e) {
            showError("No fue posible crear la empresa", e);
        }
    }

    /**
     * Keeps a payroll row and its lines from the same source, either the stored closed run or one
     * recalculation, so an individual export never mixes the two.
     */
    private record PayrollBundle(LaborCalculationService.PayrollRow payrollRow,
                                 List<LaborRepository.PayrollLine> payrollLines) {
    }

    private record IessPeriodSummary(YearMonth period, int days, double salary,
                                     double employerContribution, double individualContribution,
                                     double additionalContribution, double severance, double total) {
    }

    /**
     * The type text is both the label shown in the history table and the tie-breaker used when
     * sorting entries that fall on the same date.
     */
    private record CalendarEntry(LocalDate date, String type, String description) {
    }

    private record EmployeeCost(String id, String name, double salary, double employerIess,
                                double individualIess, double thirteenth, double fourteenth,
                                double profitShare, double vacation, double reserve,
                                double netTotal) {
    }
}

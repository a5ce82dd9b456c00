/*
 * Builds a JavaFX workspace for labor administration. It covers contract and certificate document
 * generation, contract expiry alerts, a provision reconciliation view, per-company labor settings
 * and the monthly payroll lifecycle. Every action reads the selected company and, for payroll, the
 * month in payrollPeriodBox, then calls LaborRepository or LaborCalculationService and reports the
 * outcome in statusLabel or a dialog. A payroll run moves through a fixed order: it is calculated
 * and saved as a draft, then closed. A closed run must be reopened before it can be replaced, and
 * only an open draft can be deleted.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborDocumentService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * Vertical container holding the labor sections. Its state is the shared repository, the services,
 * the tables and the period selectors that the handlers below read and refresh.
 */
public final class LaborWorkspacePane extends VBox {

    private final Stage stage;
    /**
     * One repository instance serves the whole pane and is also passed to the calculation service,
     * so calculations and saves use the same store.
     */
    private final LaborRepository repository = new LaborRepository();
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);
    private final LaborDocumentService documentService = new LaborDocumentService();

    /**
     * General feedback line; most successful actions overwrite it with a summary of what was done.
     */
    private final Label statusLabel = new Label("Seleccione una empresa.");
    /**
     * Shows the stored status of the selected payroll month, "SIN ROL" when no company or month is
     * selected, or "SIN DATOS" when the lookup throws.
     */
    private final Label payrollStatusLabel = new Label("SIN ROL");

    /**
     * Shows either freshly calculated rows (preview or generate) or rows loaded from a saved run;
     * its selected row drives the observation panel.
     */
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    private final TableView<LaborRepository.Contract> contractTable = new TableView<>();
    private final TableView<LaborRepository.Contract> alertContractTable = new TableView<>();
    private final TableView<LaborRepository.PayrollConcept> conceptTable = new TableView<>();
    private final TableView<EmployeeCost> provisionSummaryTable = new TableView<>();
    /**
     * Two separate selectors built by the same factory, so the payroll month and the
     * reconciliation month are chosen independently.
     */
    private final ComboBox<YearMonth> payrollPeriodBox = createPeriodOptions();
    private final ComboBox<YearMonth> periodBox = createPeriodOptions();

    /**
     * Observation text for the payroll row selected in payrollTable; it is disabled and emptied
     * while no row, month or company is selected.
     */
    private final TextArea observationArea = new TextArea();
    private final Label hintLabel = new Label("Seleccione un trabajador del rol.");
    /**
     * Kept as a field, not a local, so the contract pane's handlers and refresh button reload the
     * same combo box.
     */
    private final ComboBox<LaborRepository.Employee> employeeBox2 = new ComboBox<>();

    // Monthly amounts of one employee: salary, provisions, severance and total.
    private record SettlementRow(YearMonth period, int workedDays, double salary, double thirteenthSalary,
            double fourteenthSalary, double vacation, double severance, double total) {
    }

    // Dated entry with a type and a description.
    private record TimelineEntry(LocalDate date, String type, String detail) {
    }

    /**
     * Assembles the contract generation form. The employee, contract type and dates are combined
     * with the editable template text into Word and PDF files, and each generated contract is then
     * recorded in the repository and listed in contractTable.
     */
    private Node createContractPane() {
        setupContractColumns();
        employeeBox2.setPrefWidth(330);
        ComboBox<String> contractTypeBox =
                new ComboBox<>(FXCollections.observableArrayList(documentService.contractTypes()));
        contractTypeBox.getSelectionModel().selectFirst();

        // Start date defaults to today; the end picker starts empty because the end date is
        // optional and may be passed on as null.
        DatePicker startPicker = new DatePicker(LocalDate.now());
        DatePicker endPicker = new DatePicker();
        // The template is first filled from the contract type chosen by selectFirst above, so the
        // two agree before any change event fires.
        TextArea templateArea =
                new TextArea(documentService.contractTemplate(contractTypeBox.getValue()));
        templateArea.setPrefRowCount(10);
        templateArea.setWrapText(true);

        reloadEmployees(employeeBox2);
        // Changing the type hands the template area to the handler, which can replace the editable
        // text for the new type.
        contractTypeBox.setOnAction(event ->
                onContractTypeChanged(templateArea, contractTypeBox, event)
        );
        // Picking an employee hands both date pickers to the handler, which can propose that
        // employee's dates.
        employeeBox2.setOnAction(event ->
                onEmployeeChanged(startPicker, endPicker, event)
        );

        // Both a company and an employee are required. Cancelling the folder chooser aborts
        // silently, and any exception during file generation or storage is reported through
        // showError instead of propagating.
        Button generateButton = createButton("Generar Word + PDF", () -> {
            try {
                LaborRepository.Employee employee = employeeBox2.getValue();
                SriCompanyRepository.Company company = selectedCompany();
                if (employee == null || company == null) {
                    showMessage("Seleccione empresa y trabajador.");
                    return;
                }
                Path folder = chooseFolder("Elegir carpeta para guardar el contrato");
                if (folder == null) {
                    return;
                }
                // The text actually in templateArea is used, so user edits to the template reach
                // the generated documents.
                LaborDocumentService.GeneratedFiles files = documentService.generateContract(
                        company,
                        employee,
                        contractTypeBox.getValue(),
                        startPicker.getValue(),
                        endPicker.getValue(),
                        templateArea.getText(),
                        folder
                );
                // The contract is recorded only after both files are produced, with status
                // "VIGENTE". It stores the paths of the two files and copies the employee's
                // current position and salary at generation time.
                repository.addContract(
                        companyId(),
                        employee.nationalId(),
                        contractTypeBox.getValue(),
                        startPicker.getValue(),
                        endPicker.getValue(),
                        employee.position(),
                        employee.currentSalary(),
                        "VIGENTE",
                        files.docx().toString(),
                        files.pdf().toString()
                );
                // Reloads the contract table so the new record appears immediately.
                refreshContracts();
                showMessage("Contrato generado:\n" + files.docx() + "\n" + files.pdf());
            } catch (Exception e) {
                showError("No fue posible generar el contrato", e);
            }
        });

        // Refresh covers both the employee list and the contract list, matching the hint label
        // shown under the form.
        Button refreshButton = createButton("Refrescar", () -> {
            reloadEmployees(employeeBox2);
            refreshContracts();
        });

        FlowPane formPane = new FlowPane(
                8, 8,
                new Label("Trabajador:"), employeeBox2,
                new Label("Tipo:"), contractTypeBox,
                new Label("Inicio:"), startPicker,
                new Label("Fin opcional:"), endPicker,
                generateButton,
                refreshButton
        );

        VBox container = createSectionBox();
        container.getChildren().addAll(
                createTitle("Generación de contratos"),
                formPane,
                new Label("Al refrescar se recargan trabajadores y contratos. "
                        + "La selección del trabajador propone sus fechas vigentes para facilitar el seguimiento."),
                new Label("Plantilla editable con variables "
                        + "{EMPRESA}, {RUC}, {TRABAJADOR}, {CEDULA}, {CARGO}, {SUELDO}, "
                        + "{FECHA_INGRESO}, {FECHA_FIN}, {TIPO_CONTRATO}, {REGION}"),
                templateArea,
                contractTable
        );
        VBox.setVgrow(contractTable, Priority.ALWAYS);
        return container;
    }

    /**
     * Builds the expiry alert view; the table content comes only from refreshExpiringContracts,
     * which the button triggers.
     */
    private Node createContractAlertsPane() {
        setupContractExpiryColumns();
        // The note's 60-day default matches the default that the settings pane loads for
        // "contract_alert_days".
        Button refreshAlertsButton = createButton("Actualizar alertas", this::refreshExpiringContracts);
        Label note = new Label(
                "Muestra contratos con fecha de fin dentro del rango configurado. "
                        + "El rango predeterminado es 60 días.");
        note.setWrapText(true);

        VBox container = createSectionBox();
        container.getChildren().addAll(
                createTitle("Alertas de vencimiento de contratos"),
                note,
                refreshAlertsButton,
                alertContractTable
        );
        VBox.setVgrow(alertContractTable, Priority.ALWAYS);
        return container;
    }

    private Node createCertificatesPane() {
        // Unlike the contract pane, this combo box is local, so only this section's own refresh
        // button reloads it.
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>();
        employeeBox.setPrefWidth(370);
        ComboBox<String> certificateTypeBox =
                new ComboBox<>(FXCollections.observableArrayList(documentService.certificateTypes()));
        certificateTypeBox.getSelectionModel().selectFirst();
        reloadEmployees(employeeBox);
        Button refreshEmployeesButton = createButton("Refrescar empleados", () -> reloadEmployees(employeeBox));

        // Follows the same guard sequence as contract generation: company and employee are
        // required, a cancelled folder choice returns quietly, and errors go to showError.
        // Certificates produce files only and nothing is written to the repository.
        Button generateButton = createButton("Generar certificado Word + PDF", () -> {
            try {
                LaborRepository.Employee employee = employeeBox.getValue();
                SriCompanyRepository.Company company = selectedCompany();
                if (employee == null || company == null) {
                    showMessage("Seleccione empresa y trabajador.");
                    return;
                }
                Path folder = chooseFolder("Elegir carpeta para guardar el certificado");
                if (folder == null) {
                    return;
                }
                LaborDocumentService.GeneratedFiles files = documentService.generateCertificate(
                        company,
                        employee,
                        certificateTypeBox.getValue(),
                        folder
                );
                showMessage("Certificado generado:\n" + files.docx() + "\n" + files.pdf());
            } catch (Exception e) {
                showError("No fue posible generar el certificado", e);
            }
        });

        VBox container = createSectionBox();
        container.getChildren().addAll(
                createTitle("Certificados laborales"),
                new HBox(
                        8,
                        new Label("Trabajador:"),
                        employeeBox,
                        new Label("Tipo:"),
                        certificateTypeBox,
                        refreshEmployeesButton,
                        generateButton
                ),
                new Label("Los datos provienen del maestro de empleados y deben revisarse antes de entregar el documento.")
        );
        return container;
    }

    /**
     * Builds the reconciliation view, which compares amounts per employee for the month in
     * periodBox via refreshProvisionSummary.
     */
    private Node createReconciliationPane() {
        setupProvisionSummaryColumns();
        Button recalculateButton = createButton("Recalcular conciliación", this::refreshProvisionSummary);
        // periodBox belongs to this section only; changing the payroll month does not change it.
        HBox monthRow = new HBox(8, new Label("Mes:"), periodBox, recalculateButton);
        Label note = new Label(
                "Control gerencial que cruza sueldo y aportes del consolidado IESS "
                        + "con provisiones calculadas en Gestión Laboral.");
        note.setWrapText(true);

        VBox container = createSectionBox();
        container.getChildren().addAll(
                createTitle("Conciliación contable"),
                note,
                monthRow,
                provisionSummaryTable
        );
        VBox.setVgrow(provisionSummaryTable, Priority.ALWAYS);
        return container;
    }

    /**
     * Builds the per-company settings form; nothing is shown until Cargar is pressed with a
     * company selected.
     */
    private Node createSettingsPane() {
        TextField sbuField = new TextField();
        TextField alertDaysField = new TextField();
        TextField individualPctField = new TextField();
        TextField employerPctField = new TextField();
        TextField responsibleField = new TextField();
        sbuField.setPrefWidth(120);
        alertDaysField.setPrefWidth(80);
        individualPctField.setPrefWidth(80);
        employerPctField.setPrefWidth(80);
        responsibleField.setPrefWidth(300);

        // Captured once when the pane is built, so the SBU label, the read and the "sbu." key all
        // use that year even if the application runs across a year change.
        int year = LocalDate.now().getYear();
        // Load reads every field for the selected company; the three string arguments are the
        // values shown when no setting is stored.
        Button loadButton = createButton("Cargar", () -> {
            if (!isCompanySelected()) {
                return;
            }
            // The SBU value comes from the calculation service for the year, not from a raw
            // setting, so it shows the amount the calculations would use.
            sbuField.setText(Double.toString(calculationService.sbu(companyId(), year)));
            alertDaysField.setText(repository.setting(companyId(), "contract_alert_days", "60"));
            individualPctField.setText(repository.setting(companyId(), "iess.individual_pct", "9.45"));
            employerPctField.setText(repository.setting(companyId(), "iess.employer_pct", "11.15"));
            responsibleField.setText(repository.payrollResponsible(companyId()));
        });

        Button saveButton = createButton("Guardar configuración", () -> {
            if (!isCompanySelected()) {
                return;
            }
            // The SBU is saved under a year-specific key, for example "sbu.2025" when year is
            // 2025, while the other settings use fixed keys.
            repository.setSetting(companyId(), "sbu." + year, sbuField.getText());
            repository.setSetting(companyId(), "contract_alert_days", alertDaysField.getText());
            repository.setSetting(companyId(), "iess.individual_pct", individualPctField.getText());
            repository.setSetting(companyId(), "iess.employer_pct", employerPctField.getText());
            // The responsible name is stored separately; generatePayroll reads it when saving a
            // run, and closing a period requires it to be non-blank.
            repository.setPayrollResponsible(companyId(), responsibleField.getText());
            statusLabel.setText("Configuración laboral guardada para " + companyId() + ".");
            // Refreshes every section so views depending on the changed parameters recalculate.
            refreshAll();
        });

        Label note = new Label(
                "Responsable / representante para roles se imprime en la firma izquierda "
                        + "del rol individual. Al cerrar un período, el nombre queda congelado "
                        + "y cambios posteriores no modifican ese rol histórico.");
        note.setWrapText(true);

        FlowPane formPane = new FlowPane(
                8, 8,
                new Label("SBU " + year + ":"), sbuField,
                new Label("IESS individual %:"), individualPctField,
                new Label("IESS patronal %:"), employerPctField,
                new Label("Alerta contratos (días):"), alertDaysField,
                new Label("Responsable / representante para roles:"), responsibleField,
                loadButton,
                saveButton
        );

        VBox container = createSectionBox();
        container.getChildren().addAll(
                createTitle("Parámetros laborales"),
                note,
                formPane
        );
        return container;
    }

    /**
     * Calculates and saves the payroll for the selected month. It checks eligibility and closed
     * status first, asks before replacing an existing run and warns about negative net amounts.
     * Only after all confirmations does it persist the rows, the calculated lines and the current
     * responsible name.
     */
    private void generatePayroll(TextField field) {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            showMessage("Seleccione el mes del rol.");
            return;
        }
        try {
            // Any exception thrown by this check lands in the catch below and is reported, so
            // nothing is calculated for a month the repository rejects.
            repository.assertCanProcessPayroll(companyId(), period);
            // The closed check runs before the replace prompt, so a closed month is never offered
            // for replacement; it must be reopened first.
            if (repository.isPayrollClosed(companyId(), period)) {
                showMessage("El período " + period
                        + " está CERRADO. Reábralo de forma explícita antes de reemplazar el rol histórico.");
                refreshPayrollStatus();
                return;
            }
            if (repository.hasPayrollRun(companyId(), period)) {
                Alert alert = new Alert(
                        Alert.AlertType.CONFIRMATION,
                        "Ya existe un rol guardado para " + period
                                + ". ¿Desea reemplazarlo con el cálculo actual?",
                        ButtonType.YES,
                        ButtonType.NO
                );
                alert.initOwner(stage);
                alert.setHeaderText("Rol existente");
                // Closing the dialog without a choice yields an empty result, which orElse maps to
                // NO, so only an explicit YES continues.
                if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                    return;
                }
            }
            // The text of the given field is converted with parseAmount and passed as the third
            // argument; the package returns both the rows shown and the lines that are saved with
            // them.
            var payrollPackage = calculationService.payrollPackage(
                    companyId(),
                    period,
                    parseAmount(field.getText())
            );
            var rows = payrollPackage.rows();
            // An empty result stops before saving, so no empty run is stored.
            if (rows.isEmpty()) {
                showMessage("No existen trabajadores activos para generar el rol.");
                return;
            }
            var negativeRows = rows.stream()
                    .filter(row -> row.net() < 0)
                    .toList();
            if (!negativeRows.isEmpty()) {
                // At most eight names are listed. With ten negative rows, only the first eight
                // appear, each with its formatted net amount.
                String text = negativeRows.stream()
                        .limit(8)
                        .map(row -> row.name() + " (" + formatAmount(row.net()) + ")")
                        .collect(Collectors.joining("\n"));
                Alert alert = new Alert(
                        Alert.AlertType.WARNING,
                        "Se detectaron netos negativos:\n"
                                + text
                                + "\n\n¿Desea guardar el rol de todos modos?",
                        ButtonType.YES,
                        ButtonType.NO
                );
                alert.initOwner(stage);
                alert.setHeaderText("Advertencia de neto negativo");
                if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                    return;
                }
            }
            // The responsible name is read at save time, so the stored run keeps the name
            // configured at that moment.
            repository.savePayrollRun(
                    companyId(),
                    period,
                    rows,
                    payrollPackage.lines(),
                    repository.payrollResponsible(companyId())
            );
            // The table shows the rows just saved, and the status refresh then reloads period data
            // for the same month.
            payrollTable.getItems().setAll(rows);
            refreshPayrollStatus();
            statusLabel.setText("Rol de pago " + period + " guardado"
                    + " · " + rows.size() + " trabajadores.");
        } catch (Exception e) {
            showError("No fue posible crear el rol de pago", e);
        }
    }

    /**
     * Calculates rows for display only. Unlike generatePayroll it never saves and asks nothing,
     * and it reports negative nets as a count in the status line.
     */
    private void previewPayroll(TextField field) {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            repository.assertCanProcessPayroll(companyId(), period);
            // Uses payroll rather than payrollPackage because the lines are needed only when
            // saving.
            var rows = calculationService.payroll(
                    companyId(),
                    period,
                    parseAmount(field.getText())
            );
            payrollTable.getItems().setAll(rows);
            // With three rows whose net is below zero, the status ends with "ADVERTENCIA: 3
            // neto(s) negativo(s)"; with none, that part is empty.
            long negativeCount = rows.stream()
                    .filter(row -> row.net() < 0)
                    .count();
            statusLabel.setText("Vista previa " + period
                    + " · " + rows.size() + " trabajadores"
                    + (negativeCount > 0
                    ? " · ADVERTENCIA: " + negativeCount + " neto(s) negativo(s)"
                    : "")
                    + ". No modifica el rol guardado.");
            refreshPayrollStatus();
        } catch (Exception e) {
            showError("No fue posible calcular la vista previa", e);
        }
    }

    /**
     * Loads the stored rows of the selected month into the table. It does not recalculate, so the
     * table shows exactly what was saved.
     */
    private void openSavedPayroll() {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            var savedRows = repository.payrollRun(companyId(), period);
            // An empty result is treated as no saved run; the table keeps its previous contents
            // and the status label is still refreshed.
            if (savedRows.isEmpty()) {
                showMessage("No existe un rol guardado para " + period
                        + ". Use “Nuevo rol de pago” para crearlo.");
                refreshPayrollStatus();
                return;
            }
            payrollTable.getItems().setAll(savedRows);
            refreshPayrollStatus();
            statusLabel.setText("Rol guardado abierto: " + period
                    + " · " + savedRows.size() + " trabajadores · "
                    + repository.payrollStatus(companyId(), period) + ".");
        } catch (Exception e) {
            showError("No fue posible abrir el rol guardado", e);
        }
    }

    /**
     * Closes the selected month's run after three checks: a run exists, it is not already closed,
     * and a responsible name is configured. The user must then confirm.
     */
    private void closePayrollPeriod() {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showMessage("Primero guarde un rol para " + period + ".");
                return;
            }
            if (repository.isPayrollClosed(companyId(), period)) {
                showMessage("El período " + period + " ya está cerrado.");
                refreshPayrollStatus();
                return;
            }
            // This check requires the responsible name to be non-blank before the run can be
            // frozen with it.
            if (repository.payrollResponsible(companyId()).isBlank()) {
                showMessage("Configure primero el Responsable / representante "
                        + "para roles en la pestaña Configuración.");
                return;
            }
            Alert alert = new Alert(
                    Alert.AlertType.CONFIRMATION,
                    "Cerrar " + period
                            + " congela el rol, el responsable y el tratamiento de conceptos. "
                            + "¿Desea continuar?",
                    ButtonType.YES,
                    ButtonType.NO
            );
            alert.initOwner(stage);
            alert.setHeaderText("Cerrar período laboral");
            if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
            repository.closePayrollRun(companyId(), period);
            refreshPayrollStatus();
            statusLabel.setText("Período laboral cerrado: " + period + ".");
        } catch (Exception e) {
            showError("No fue posible cerrar el período", e);
        }
    }

    /**
     * Reopens a closed month after confirmation. The stored snapshot changes only if the run is
     * later saved again through generatePayroll.
     */
    private void reopenPayrollPeriod() {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showMessage("No existe un rol guardado para " + period + ".");
                return;
            }
            // Reopening an open month does nothing except report it and refresh the status label.
            if (!repository.isPayrollClosed(companyId(), period)) {
                showMessage("El período " + period + " ya está abierto.");
                refreshPayrollStatus();
                return;
            }
            Alert alert = new Alert(
                    Alert.AlertType.CONFIRMATION,
                    "Reabrir " + period
                            + " permitirá ajustes. El snapshot histórico sólo cambiará "
                            + "si vuelve a guardar el rol. ¿Desea continuar?",
                    ButtonType.YES,
                    ButtonType.NO
            );
            alert.initOwner(stage);
            alert.setHeaderText("Reabrir período laboral");
            if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
            repository.reopenPayrollRun(companyId(), period);
            refreshPayrollStatus();
            statusLabel.setText("Período laboral reabierto: " + period + ".");
        } catch (Exception e) {
            showError("No fue posible reabrir el período", e);
        }
    }

    /**
     * Deletes the saved draft run of the selected month; closed months are refused. Per the
     * confirmation text, related period inputs are kept so the run can be recalculated.
     */
    private void deleteDraftPayroll() {
        if (!isCompanySelected()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showMessage("No existe un rol guardado para " + period + ".");
                return;
            }
            if (repository.isPayrollClosed(companyId(), period)) {
                showMessage("El período " + period
                        + " está CERRADO y no puede eliminarse.");
                return;
            }
            Alert alert = new Alert(
                    Alert.AlertType.CONFIRMATION,
                    "Se eliminará únicamente el rol BORRADOR guardado de " + period
                            + ".\n\nSe conservan horas extra, ausencias, cuotas y conceptos "
                            + "aplicados para que pueda recalcularlos.\n¿Desea continuar?",
                    ButtonType.YES,
                    ButtonType.NO
            );
            alert.initOwner(stage);
            alert.setHeaderText("Eliminar rol borrador");
            if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
                return;
            }
            repository.deleteDraftPayrollRun(companyId(), period);
            // The table is emptied because its rows belonged to the deleted run; the observation
            // panel is refreshed since the selection disappears with them.
            payrollTable.getItems().clear();
            refreshPayrollStatus();
            refreshObservationPanel();
            statusLabel.setText("Rol borrador eliminado: " + period
                    + ". Ya puede generarlo nuevamente.");
        } catch (Exception e) {
            showError("No fue posible eliminar el rol borrador", e);
        }
    }

    /**
     * Deletes the concept selected in conceptTable. System concepts and concepts marked as used
     * are refused, and the user must confirm before deletion.
     */
    private void deletePayrollConcept() {
        LaborRepository.PayrollConcept selectedConcept = conceptTable.getSelectionModel().getSelectedItem();
        if (selectedConcept == null) {
            showMessage("Seleccione el concepto de prueba que desea eliminar.");
            return;
        }
        if (selectedConcept.systemConcept()) {
            showMessage("Los conceptos de SISTEMA están protegidos.");
            return;
        }
        if (selectedConcept.used()) {
            showMessage("El concepto " + selectedConcept.code()
                    + " ya tiene movimientos o programación. No puede eliminarse; puede desactivarlo.");
            return;
        }
        Alert alert = new Alert(
                Alert.AlertType.CONFIRMATION,
                "Se eliminará definitivamente el concepto sin uso:\n"
                        + selectedConcept.code() + " · " + selectedConcept.name()
                        + "\n\n¿Desea continuar?",
                ButtonType.YES,
                ButtonType.NO
        );
        alert.initOwner(stage);
        alert.setHeaderText("Eliminar concepto sin uso");
        if (alert.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        try {
            repository.deletePayrollConcept(companyId(), selectedConcept.id());
            // Reloads period data so the concept table and dependent views no longer show the
            // deleted concept.
            reloadPeriodData();
            statusLabel.setText("Concepto eliminado: " + selectedConcept.code() + ".");
        } catch (Exception e) {
            showError("No fue posible eliminar el concepto", e);
        }
    }

    /**
     * Syncs the observation area with the selected payroll row. It loads the stored observation
     * for that row's id, the company and the selected month, or disables the area when any of
     * these is missing.
     */
    private void refreshObservationPanel() {
        LaborCalculationService.PayrollRow selectedRow =
                payrollTable.getSelectionModel().getSelectedItem();
        YearMonth period = payrollPeriodBox.getValue();
        if (selectedRow == null || period == null || !hasCompany()) {
            hintLabel.setText("Seleccione un trabajador del rol.");
            observationArea.clear();
            observationArea.setDisable(true);
            return;
        }
        observationArea.setDisable(false);
        hintLabel.setText(selectedRow.name() + " · " + selectedRow.id()
                + " · " + period);
        // The text is reloaded from the repository on every call, so unsaved edits in the area are
        // replaced when the selection changes.
        observationArea.setText(
                repository.payrollObservation(companyId(), period, selectedRow.id())
        );
    }

    /**
     * Stores the observation area's text for the selected row and month; the row's id is the key,
     * together with the company and period.
     */
    private void savePayrollObservation() {
        if (!isCompanySelected()) {
            return;
        }
        LaborCalculationService.PayrollRow selectedRow =
                payrollTable.getSelectionModel().getSelectedItem();
        YearMonth period = payrollPeriodBox.getValue();
        if (selectedRow == null || period == null) {
            showMessage("Seleccione primero un trabajador en el rol.");
            return;
        }
        try {
            repository.savePayrollObservation(
                    companyId(),
                    period,
                    selectedRow.id(),
                    observationArea.getText()
            );
            statusLabel.setText("Observación guardada para "
                    + selectedRow.name() + " · " + period + ".");
        } catch (Exception e) {
            showError("No fue posible guardar la observación", e);
        }
    }

    /**
     * Updates the status label for the selected month and then reloads period data. Both steps
     * share one try, so a failure in either shows "SIN DATOS".
     */
    private void refreshPayrollStatus() {
        if (!hasCompany() || payrollPeriodBox.getValue() == null) {
            payrollStatusLabel.setText("SIN ROL");
            return;
        }
        try {
            payrollStatusLabel.setText(
                    repository.payrollStatus(companyId(), payrollPeriodBox.getValue())
            );
            // Called here so every status refresh after generate, open, close, reopen or delete
            // also reloads data for the same month.
            reloadPeriodData();
        } catch (Exception e) {
            payrollStatusLabel.setText("SIN DATOS");
        }
    }

    /**
     * Shows the saved run of the selected month, or an empty table when none exists, then
     * refreshes the status and the observation panel in that order.
     */
    private void reloadPayrollView() {
        if (!hasCompany() || payrollPeriodBox.getValue() == null) {
            return;
        }
        try {
            YearMonth period = payrollPeriodBox.getValue();
            if (repository.hasPayrollRun(companyId(), period)) {
                payrollTable.getItems().setAll(repository.payrollRun(companyId(), period));
            } else {
                payrollTable.getItems().clear();
            }
            refreshPayrollStatus();
            refreshObservationPanel();
        } catch (Exception e) {
            showError("No fue posible actualizar la vista del rol", e);
        }
    }

    /**
     * Asks for a target directory and returns null when the user cancels; callers treat null as a
     * silent abort.
     */
    private Path chooseFolder(String title) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        try {
            // The home directory comes from the "user.home" property, with "." as fallback, and is
            // used only if it is an existing directory.
            Path home = Path.of(System.getProperty("user.home", "."));
            if (Files.isDirectory(home)) {
                chooser.setInitialDirectory(home.toFile());
            }
        } catch (Exception ignored) {
            // Sin directorio personal accesible, el selector usa su carpeta inicial por defecto.
        }
        // The dialog is owned by the pane's stage so it stays in front of that window.
        File file = chooser.showDialog(stage);
        return file == null ? null : file.toPath();
    }
}

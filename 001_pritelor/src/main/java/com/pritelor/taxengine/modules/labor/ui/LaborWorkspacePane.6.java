/*
 * Provides the JavaFX workspace where a company's workers are registered, edited, re-hired,
 * terminated, given salary changes or bulk-updated, and where the thirteenth and fourteenth
 * benefit tables are exported to CSV. Each action first checks for an active company or a selected
 * table row, then collects input in a modal dialog owned by the stage. It writes the result
 * through the LaborRepository instance and refreshes the views. The employee table's selection,
 * the checkbox-marked IDs and the status label are shared by all actions, and each action ends by
 * refreshing so later actions read current rows.
 */
package com.pritelor.taxengine.modules.labor.ui;
import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborComplianceExportService;
import com.pritelor.taxengine.modules.labor.service.LaborDocumentService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;

import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class LaborWorkspacePane extends VBox {
    /**
     * Owner of every dialog, alert and template chooser built here, so each one opens modal over
     * the workspace window.
     */
    private final Stage stage;
    /**
     * One repository per pane; every save, update and lookup below goes through it, scoped by
     * companyId().
     */
    private final LaborRepository repository = new LaborRepository();
    /**
     * Supplies the contract type list for the add, edit and re-entry dialogs, whose combos default
     * to its first entry.
     */
    private final LaborDocumentService documentService = new LaborDocumentService();
    /**
     * Writes both the plain backup CSV and the template-based official CSV for the benefit tables.
     */
    private final LaborComplianceExportService complianceExportService = new LaborComplianceExportService();
    /**
     * Holds the outcome of the last successful action; failures are reported through showError
     * instead.
     */
    private final Label statusLabel = new Label("Seleccione una empresa.");
    /**
     * editEmployee and registerReentry read its selected row once at the start and work from that
     * record for the whole dialog.
     */
    private final TableView<LaborRepository.Employee> employeeTable = new TableView<>();
    /** IDs marcados con checkbox en la grilla de trabajadores (selección masiva). */
    final Set<String> markedIds = new LinkedHashSet<>();

    /**
     * One period's line of a settlement: days counted, the salary, and each benefit component next
     * to a total.
     */
    private record SettlementLine(YearMonth period, int days, double salary, double thirteenth, double fourteenth,
            double reserveFund, double severance, double total) {
    }

    /**
     * One dated entry of a worker's labor history, with a free-text type and description.
     */
    private record HistoryEvent(LocalDate date, String type, String description) {
    }

    /**
     * Registers a worker typed in by hand and seeds a matching ministry profile, refreshing only
     * the employee table afterwards.
     */
    private void addEmployee() {
        if (!hasCompany()) return;
        Dialog<LaborRepository.Employee> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Nuevo trabajador");
        dialog.setHeaderText("Registrar trabajador sin depender del Consolidado IESS");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane form = new GridPane();
        form.setHgap(8); form.setVgap(8); form.setPadding(new Insets(10));
        TextField idField = new TextField();
        TextField nameField = new TextField();
        // Prefilled but editable, so a relation text other than the default can be entered.
        TextField iessRelationNew = new TextField("RELACIÓN LABORAL");
        TextField positionField = new TextField();
        TextField salaryField = new TextField("0.00");
        TextField emailField = new TextField();
        ComboBox<String> contractTypeNew = new ComboBox<>(FXCollections.observableArrayList(documentService.contractTypes()));
        contractTypeNew.setPrefWidth(280);
        contractTypeNew.getSelectionModel().selectFirst();
        // Hire date defaults to today and is marked confirmed, so the user only has to change it
        // for back-dated hires.
        DatePicker hireDatePicker = new DatePicker(LocalDate.now());
        CheckBox hireConfirmedCheckBox = new CheckBox("Fecha de ingreso confirmada");
        hireConfirmedCheckBox.setSelected(true);
        ComboBox<LaborRepository.Region> regionBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.Region.values()));
        regionBox.setValue(LaborRepository.Region.SIERRA_AMAZONIA);
        ComboBox<LaborRepository.PaymentMode> thirteenthModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        thirteenthModeBox.setValue(LaborRepository.PaymentMode.ACCUMULATED);
        ComboBox<LaborRepository.PaymentMode> fourteenthModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        fourteenthModeBox.setValue(LaborRepository.PaymentMode.ACCUMULATED);
        ComboBox<LaborRepository.ReserveMode> reserveModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.ReserveMode.values()));
        reserveModeBox.setValue(LaborRepository.ReserveMode.IESS_ACCUMULATED);
        CheckBox partialPermanentBox = new CheckBox("Jornada parcial permanente");
        TextField partialHoursField = new TextField("0");
        partialHoursField.setPromptText("Horas semanales");
        // The status is display-only; no status control is handed to buildNewEmployeeResult.
        Label statusValueLabel = new Label("ACTIVO (automático)");
        // Parallel to controls: index i becomes grid row i. A blank label puts a checkbox in its
        // own row with no caption, e.g. index 4 places the confirmation box right under the hire
        // date picker.
        String[] labels = {"Cédula / ID", "Nombre", "Relación", "Ingreso", "", "Cargo", "Sueldo de ingreso",
                "Región", "Décimo 13", "Décimo 14", "Fondos reserva", "", "Horas jornada parcial",
                "Tipo contrato", "Correo", "Estado"};
        Node[] controls = {idField, nameField, iessRelationNew, hireDatePicker, hireConfirmedCheckBox,
                positionField, salaryField, regionBox, thirteenthModeBox, fourteenthModeBox,
                reserveModeBox, partialPermanentBox, partialHoursField, contractTypeNew, emailField, statusValueLabel};
        // Relies on both arrays having the same length; a control without a label entry would
        // throw on labels[i].
        for (int i = 0; i < controls.length; i++) {
            if (!labels[i].isBlank()) form.add(new Label(labels[i] + ":"), 0, i);
            form.add(controls[i], 1, i);
        }
        dialog.getDialogPane().setContent(form);
        // The converter gets the pressed button type, so buildNewEmployeeResult can tell OK from
        // CANCEL when building the record.
        dialog.setResultConverter(value -> buildNewEmployeeResult(idField, nameField, hireDatePicker,
                partialPermanentBox, partialHoursField, iessRelationNew, hireConfirmedCheckBox,
                positionField, salaryField, regionBox, thirteenthModeBox, fourteenthModeBox,
                reserveModeBox, contractTypeNew, emailField, value));
        try {
            // The save branch runs only when the converter produced a value; closing with no
            // result skips both writes.
            dialog.showAndWait().ifPresent(employee -> {
                repository.saveEmployee(employee);
                // Ministry ID reuses the national ID, names takes the full name, and surnames,
                // gender and occupation code stay blank. Payment type is "P", disability is false
                // and all seven amounts are zero; only the partial-time flag and hours come from
                // the form.
                repository.saveMinistryProfile(new LaborRepository.MinistryProfile(companyId(), employee.nationalId(),
                        employee.nationalId(), "", employee.fullName(), "", "", "P",
                        partialPermanentBox.isSelected(), parseAmount(partialHoursField.getText()),
                        false, "", 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
                refreshEmployeeTable();
                statusLabel.setText("Trabajador registrado manualmente: " + employee.fullName() + ".");
            });
        } catch (Exception error) {
            showError("No fue posible registrar al trabajador", error);
        }
    }

    /**
     * Edits the selected worker and saves the salary with the validity date from the dialog, then
     * copies the ministry profile back with only its partial-time fields changed.
     */
    private void editEmployee() {
        LaborRepository.Employee selected = employeeTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showMessage("Seleccione un trabajador."); return; }
        Dialog<LaborRepository.Employee> dialog = new Dialog<>();
        dialog.initOwner(stage); dialog.setTitle("Editar trabajador");
        dialog.setHeaderText("Estado calculado por fecha de salida. Los cambios salariales conservan vigencia histórica.");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane form = new GridPane(); form.setHgap(8); form.setVgap(8); form.setPadding(new Insets(10));
        TextField nameField = new TextField(selected.fullName());
        TextField iessRelationEdit = new TextField(selected.relationType());
        TextField positionField = new TextField(selected.position());
        // Uses Double.toString rather than formatAmount, so 460.0 appears as "460.0".
        TextField salaryField = new TextField(Double.toString(selected.currentSalary()));
        TextField emailField = new TextField(selected.email());
        ComboBox<String> contractTypeEdit = new ComboBox<>(FXCollections.observableArrayList(documentService.contractTypes()));
        contractTypeEdit.setPrefWidth(280);
        contractTypeEdit.setValue(selected.contractType());
        // Only a null stored contract type falls back to the first option.
        if (contractTypeEdit.getValue() == null) contractTypeEdit.getSelectionModel().selectFirst();
        DatePicker hireDatePicker = new DatePicker(selected.hireDate());
        DatePicker terminationDatePicker = new DatePicker(selected.terminationDate());
        // Prefilled with the current salary's validity date, and passed to updateEmployee even
        // when the salary was not changed.
        DatePicker effectiveFromDatePicker = new DatePicker(repository.currentSalaryEffectiveDate(companyId(), selected.nationalId()));
        CheckBox hireConfirmedCheckBox = new CheckBox("Fecha de ingreso confirmada");
        hireConfirmedCheckBox.setSelected(selected.hireConfirmed());
        ComboBox<LaborRepository.Region> regionBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.Region.values()));
        regionBox.setValue(selected.region());
        ComboBox<LaborRepository.PaymentMode> thirteenthModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        thirteenthModeBox.setValue(selected.thirteenthMode());
        ComboBox<LaborRepository.PaymentMode> fourteenthModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        fourteenthModeBox.setValue(selected.fourteenthMode());
        ComboBox<LaborRepository.ReserveMode> reserveModeBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.ReserveMode.values()));
        reserveModeBox.setValue(selected.reserveMode());
        // Read before the dialog opens; the same record both fills the partial-time fields and
        // supplies every untouched field when the profile is written back.
        LaborRepository.MinistryProfile ministryProfile = repository.ministryProfile(companyId(), selected.nationalId());
        CheckBox partialPermanentBox = new CheckBox("Jornada parcial permanente");
        partialPermanentBox.setSelected(ministryProfile.partialPermanent());
        TextField partialHoursField = new TextField(formatAmount(ministryProfile.partialHours()));
        // Entry salary is shown as a read-only label; only the current salary is editable here.
        Label entrySalaryLabel = new Label(formatAmount(repository.entrySalary(companyId(), selected.nationalId())));
        // Initial status follows the stored termination date; the listener then changes it live as
        // the user picks or clears a departure date.
        Label statusValueLabel = new Label(selected.terminationDate() == null ? "ACTIVO" : "PASIVO");
        terminationDatePicker.valueProperty().addListener((obs, oldValue, newValue) ->
                updateStatusLabel(statusValueLabel, obs, oldValue, newValue));
        // Eighteen rows, parallel to controls; the entry salary label sits under "Sueldo de
        // ingreso" and the editable field under "Sueldo actual".
        String[] labels = {"Nombre", "Relación IESS", "Ingreso", "", "Salida", "Cargo", "Sueldo de ingreso",
                "Sueldo actual", "Sueldo vigente desde", "Región", "Décimo 13", "Décimo 14",
                "Fondos reserva", "", "Horas jornada parcial",
                "Tipo contrato", "Correo", "Estado automático"};
        Node[] controls = {nameField, iessRelationEdit, hireDatePicker, hireConfirmedCheckBox,
                terminationDatePicker, positionField, entrySalaryLabel, salaryField, effectiveFromDatePicker,
                regionBox, thirteenthModeBox, fourteenthModeBox, reserveModeBox, partialPermanentBox,
                partialHoursField, contractTypeEdit, emailField, statusValueLabel};
        for (int i = 0; i < controls.length; i++) {
            if (!labels[i].isBlank()) form.add(new Label(labels[i] + ":"), 0, i);
            form.add(controls[i], 1, i);
        }
        // Wrapped in a scroll pane because eighteen rows exceed a normal dialog height; 600 caps
        // the visible viewport.
        ScrollPane scrollPane = new ScrollPane(form); scrollPane.setFitToWidth(true); scrollPane.setPrefViewportHeight(600); dialog.getDialogPane().setContent(scrollPane);
        dialog.setResultConverter(value -> buildEditResult(hireDatePicker, terminationDatePicker, partialPermanentBox, partialHoursField, iessRelationEdit, selected, nameField, hireConfirmedCheckBox, positionField, salaryField, regionBox, thirteenthModeBox, fourteenthModeBox, reserveModeBox, contractTypeEdit, emailField, value));
        try {
            dialog.showAndWait().ifPresent(employee -> {
                // The validity date is read from the picker at save time, so a change made in the
                // dialog applies to the new salary.
                repository.updateEmployee(employee, effectiveFromDatePicker.getValue());
                // Rebuilds the profile field by field from the record read earlier, replacing only
                // partialPermanent and partialHours.
                repository.saveMinistryProfile(new LaborRepository.MinistryProfile(
                        companyId(), employee.nationalId(), ministryProfile.ministryId(),
                        ministryProfile.surnames(), ministryProfile.names(), ministryProfile.gender(),
                        ministryProfile.occupationCode(), ministryProfile.paymentType(),
                        partialPermanentBox.isSelected(), parseAmount(partialHoursField.getText()),
                        ministryProfile.disability(), ministryProfile.complementaryRuc(),
                        ministryProfile.salaryReceived(), ministryProfile.reservePaid(),
                        ministryProfile.commissions(), ministryProfile.additionalBenefits(),
                        ministryProfile.profitAdvance(), ministryProfile.judicialRetention(),
                        ministryProfile.taxRetention()));
                // refreshAll runs before showEmployeeDetails, so the detail view is opened after
                // the other views are reloaded.
                refreshAll();
                showEmployeeDetails(employee);
                statusLabel.setText("Trabajador actualizado. Sueldo actual vigente desde "
                        + effectiveFromDatePicker.getValue() + ".");
            });
        } catch (Exception error) { showError("No fue posible actualizar al trabajador", error); }
    }

    /**
     * Opens a new labor relation for a worker whose previous one is closed, leaving the old
     * relation to the repository's history.
     */
    private void registerReentry() {
        LaborRepository.Employee selected = employeeTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showMessage("Seleccione el trabajador que reingresa."); return; }
        // Only a worker whose status is PASIVO, in any letter case, may re-enter; an active worker
        // is refused before the dialog opens.
        if (!"PASIVO".equalsIgnoreCase(selected.status())) {
            showMessage("El trabajador debe tener una relación anterior cerrada antes de registrar un reingreso.");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Registrar reingreso");
        dialog.setHeaderText(selected.fullName() + " · " + selected.nationalId());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        DatePicker reentryDatePicker = new DatePicker(LocalDate.now());
        ComboBox<String> contractTypeCombo = new ComboBox<>(FXCollections.observableArrayList(documentService.contractTypes()));
        contractTypeCombo.getSelectionModel().selectFirst();
        TextField positionTextField = new TextField(selected.position());
        // Position and salary are prefilled from the last relation; the contract type starts at
        // the first option, not at the stored one.
        TextField salaryTextField = new TextField(Double.toString(selected.currentSalary()));
        TextField noteTextField = new TextField(); noteTextField.setPromptText("Observación del reingreso");
        GridPane form = new GridPane(); form.setHgap(8); form.setVgap(8); form.setPadding(new Insets(10));
        form.addRow(0, new Label("Fecha reingreso:"), reentryDatePicker);
        form.addRow(1, new Label("Tipo contrato:"), contractTypeCombo);
        form.addRow(2, new Label("Cargo:"), positionTextField);
        form.addRow(3, new Label("Sueldo de ingreso:"), salaryTextField);
        form.addRow(4, new Label("Observación:"), noteTextField);
        dialog.getDialogPane().setContent(form);
        Optional<ButtonType> result = dialog.showAndWait();
        // Any result other than OK, including closing the window, ends without writing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // parseAmount runs inside the try, so unreadable salary text is reported through
                // showError like a repository failure.
                repository.registerReentry(companyId(), selected.nationalId(), reentryDatePicker.getValue(),
                        contractTypeCombo.getValue(), positionTextField.getText(),
                        parseAmount(salaryTextField.getText()), noteTextField.getText());
                refreshAll();
                showMessage("Reingreso registrado. La relación anterior se conserva en el historial.");
            } catch (Exception error) { showError("No fue posible registrar el reingreso", error); }
        }
    }

    /** Indica si el texto corresponde al código 109, solo o seguido de un separador. */
    private static boolean isCode109(String value) {
        // A null value never matches.
        if (value == null) return false;
        // Trimming and upper-casing with the root locale make " 109 " equal to "109" whatever the
        // system locale.
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // The first four checks catch "109" and its common separators quickly. The word-boundary
        // regex also accepts 109 anywhere as a whole token, so "COD 109" is true. "1090" and
        // "A109" are false because the neighbouring character is a word character.
        return normalized.equals("109") || normalized.startsWith("109 ") || normalized.startsWith("109-")
                || normalized.startsWith("109/") || normalized.matches(".*\\b109\\b.*");
    }


    /**
     * Cambio masivo: aplica solo a los trabajadores marcados con checkbox.
     * Los parámetros nulos se conservan sin cambio.
     */
    private void applyBulkModes(LaborRepository.Region region,
                                 LaborRepository.PaymentMode thirteenthMode,
                                 LaborRepository.PaymentMode fourteenthMode,
                                 LaborRepository.ReserveMode reserveMode) {
        // Without an active company the call does nothing, not even a message.
        if (!hasCompany()) return;
        // Marks come only from the first-column checkboxes; the table's row selection is not used
        // here.
        if (markedIds.isEmpty()) {
            showMessage("Marque uno o más trabajadores en la primera columna.");
            return;
        }
        // A null argument means "keep the current value", so four nulls would change nothing and
        // the call is stopped.
        if (region == null && thirteenthMode == null && fourteenthMode == null && reserveMode == null) {
            showMessage("Seleccione al menos un cambio para aplicar.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Se aplicarán los cambios a "
                + markedIds.size() + " trabajador(es) marcados. Los campos en 'Sin cambio' se conservarán.",
                ButtonType.YES, ButtonType.NO);
        confirm.initOwner(stage);
        confirm.setHeaderText("Confirmar cambio masivo");
        // Closing the alert without answering counts as NO.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        // List.copyOf gives the repository a fixed snapshot in marking order; the LinkedHashSet
        // already excludes duplicate IDs.
        repository.setEmployeeModes(companyId(), List.copyOf(markedIds),
                region, thirteenthMode, fourteenthMode, reserveMode);
        refreshAll();
        // Reports markedIds.size() as read after refreshAll, e.g. 3 when three workers stay
        // marked.
        statusLabel.setText("Cambios masivos aplicados a " + markedIds.size() + " trabajador(es).");
    }

    /**
     * Closes the current relation by setting a departure date and forcing status PASIVO; every
     * other field is copied unchanged.
     */
    private void registerTermination(LaborRepository.Employee selected) {
        if (selected == null || !hasCompany()) return;
        // Prefills an existing departure date so it can be corrected; otherwise today.
        DatePicker d = new DatePicker(selected.terminationDate() == null ? LocalDate.now() : selected.terminationDate());
        Dialog<ButtonType> dlg = new Dialog<>(); dlg.initOwner(stage);
        dlg.setTitle("Registrar salida · " + selected.fullName());
        dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        VBox box = new VBox(8, new Label("Fecha de salida:"), d,
                new Label("La salida cierra el estado vigente; el historial laboral y salarial se conserva."));
        box.setPadding(new Insets(10)); dlg.getDialogPane().setContent(box);
        // Anything but OK, including closing the window, leaves the worker untouched.
        if (dlg.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            // The status is set to "PASIVO" explicitly here and not derived from the date.
            LaborRepository.Employee updated = new LaborRepository.Employee(
                    selected.companyId(), selected.nationalId(), selected.fullName(), selected.relationType(),
                    selected.hireDate(), selected.hireConfirmed(), d.getValue(), selected.position(), selected.currentSalary(),
                    selected.region(), selected.thirteenthMode(), selected.fourteenthMode(), selected.reserveMode(), selected.contractType(), selected.email(), "PASIVO");
            // Reuses the current salary's validity date so the termination update does not move
            // it.
            repository.updateEmployee(updated, repository.currentSalaryEffectiveDate(companyId(), selected.nationalId()));
            refreshAll();
        } catch (Exception e) { showError("No fue posible registrar la salida", e); }
    }

    /**
     * Records a new salary with its own validity date, leaving all other fields as stored.
     */
    private void registerSalaryChange(LaborRepository.Employee selected) {
        if (selected == null || !hasCompany()) return;
        // Prefilled with formatAmount, unlike the Double.toString text used in the edit dialog.
        TextField salaryField = new TextField(formatAmount(selected.currentSalary()));
        DatePicker effectiveFromDatePicker = new DatePicker(LocalDate.now());
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(stage);
        dialog.setTitle("Cambio de sueldo · " + selected.fullName());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane form = new GridPane(); form.setHgap(8); form.setVgap(8); form.setPadding(new Insets(10));
        form.addRow(0, new Label("Nuevo sueldo:"), salaryField);
        form.addRow(1, new Label("Vigente desde:"), effectiveFromDatePicker);
        dialog.getDialogPane().setContent(form);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            double salary = parseAmount(salaryField.getText());
            // Zero or negative amounts are thrown inside the try so they reach the same showError
            // path as repository failures; e.g. "0" is rejected.
            if (salary <= 0) throw new IllegalArgumentException("El sueldo debe ser mayor que cero.");
            // Only the salary differs from the selected record; status and termination date are
            // carried over as they are.
            LaborRepository.Employee updated = new LaborRepository.Employee(
                    selected.companyId(), selected.nationalId(), selected.fullName(), selected.relationType(),
                    selected.hireDate(), selected.hireConfirmed(), selected.terminationDate(), selected.position(), salary,
                    selected.region(), selected.thirteenthMode(), selected.fourteenthMode(), selected.reserveMode(), selected.contractType(), selected.email(), selected.status());
            repository.updateEmployee(updated, effectiveFromDatePicker.getValue());
            refreshAll();
        } catch (Exception error) { showError("No fue posible registrar el cambio de sueldo", error); }
    }

    /**
     * Writes the benefit table's rows to a backup CSV after refreshing the table for the active
     * company.
     */
    private void exportBenefitCsv(String benefit, int year, TableView<LaborCalculationService.BenefitRow> table) {
        if (!hasCompany()) return;
        // The table is reloaded first so the emptiness check and the export see current data. Any
        // benefit code other than "D13" is treated as the fourteenth.
        if ("D13".equals(benefit)) refreshThirteenth(); else refreshFourteenth();
        if (table.getItems().isEmpty()) { showMessage("No existen registros para exportar."); return; }
        String name = "D13".equals(benefit) ? "DECIMO_TERCERO" : "DECIMO_CUARTO";
        // The suggested name combines the benefit, company and year, e.g.
        // DECIMO_TERCERO_<company>_<year>.csv for "D13".
        File outputFile = chooseSaveFile("Guardar CSV de " + name, name + "_" + companyId() + "_" + year + ".csv", "CSV", "*.csv");
        // Cancelling the save dialog ends silently.
        if (outputFile == null) return;
        try {
            // The items are copied into a new list so the export receives its own list rather than
            // the table's live one.
            complianceExportService.exportBenefitCsv(outputFile.toPath(), benefit, year, new ArrayList<>(table.getItems()));
            showMessage("CSV de respaldo generado:\n" + outputFile);
        } catch (Exception error) { showError("No fue posible generar el CSV", error); }
    }

    /**
     * Fills a user-chosen official CSV template with the benefit rows and the company's ministry
     * profiles, keeping the template's format.
     */
    private void exportOfficialBenefitCsv(String benefit, int year, TableView<LaborCalculationService.BenefitRow> table) {
        if (!hasCompany()) return;
        if ("D13".equals(benefit)) refreshThirteenth(); else refreshFourteenth();
        if (table.getItems().isEmpty()) { showMessage("No existen registros para exportar."); return; }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccionar plantilla CSV oficial vigente");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        // The template is chosen before the output file; cancelling either chooser ends without a
        // message.
        File templateFile = chooser.showOpenDialog(stage);
        if (templateFile == null) return;
        String name = "D13".equals(benefit) ? "DECIMO_TERCERO" : "DECIMO_CUARTO";
        File outputFile = chooseSaveFile("Guardar CSV oficial de " + name, name + "_MINISTERIO_" + year + ".csv", "CSV", "*.csv");
        if (outputFile == null) return;
        try {
            LaborComplianceExportService.CsvExportResult result = complianceExportService.exportBenefitCsvFromTemplate(
                    templateFile.toPath(), outputFile.toPath(), benefit, year,
                    new ArrayList<>(table.getItems()), repository.ministryProfiles(companyId()));
            String message = "CSV generado conservando el formato de la plantilla:\n" + outputFile;
            // Headers the export could not map are appended to the message, joined with " | ",
            // e.g. "A | B" for two unmapped columns.
            if (!result.unmappedHeaders().isEmpty()) {
                message += "\n\nRevise columnas no reconocidas: " + String.join(" | ", result.unmappedHeaders());
            }
            showMessage(message);
        } catch (Exception error) { showError("No fue posible generar el CSV oficial", error); }
    }
}

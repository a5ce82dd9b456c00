/*
 * Provides the labor workspace for one company, built with JavaFX: tables of payroll concepts,
 * period adjustments, installment schedules, absences, payroll rows and profit rows, plus a month
 * selector that scopes the per-period data. Every read and write goes through one LaborRepository,
 * keyed by companyId() and usually by the month selected in payrollPeriodBox. Each editing action
 * opens a modal dialog owned by the stage. The dialog's result converter performs the save. After
 * showAndWait returns, the action calls reloadPeriodData, and refreshPayroll(0) when payroll
 * amounts can change. Exceptions thrown during the dialog or the reload are caught and passed to
 * showError instead of propagating.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import java.time.LocalDate;
import java.time.YearMonth;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public final class LaborWorkspacePane extends VBox {
    private final Stage stage;
    /**
     * The pane creates this repository itself, so all tables read from the same instance and every
     * action writes through it.
     */
    private final LaborRepository repository = new LaborRepository();
    /**
     * This is the initial prompt. editPayrollObservation later overwrites this label directly,
     * while other feedback goes through showStatus.
     */
    private final Label statusLabel = new Label("Seleccione una empresa.");
    /**
     * The placeholder count is replaced in reloadPeriodData by the toString of the repository's
     * novelty summary for the selected period.
     */
    private final Label iessNoveltyCountLabel = new Label("0 novedades IESS");
    /**
     * Rows come from the calculation service rather than the repository. editMinistryData reads
     * the selected row's id and name from this table.
     */
    private final TableView<LaborCalculationService.ProfitRow> profitTable = new TableView<>();
    /**
     * Selecting a row here identifies the employee and name whose per-period observation
     * editPayrollObservation edits.
     */
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    /**
     * Filled with company-wide concepts. showConceptDetail and togglePayrollConceptActive act on
     * the row selected here.
     */
    private final TableView<LaborRepository.PayrollConcept> conceptTable = new TableView<>();
    /**
     * Holds the concepts applied in the selected period. Rows with a positive scheduleId come from
     * installment schedules.
     */
    private final TableView<LaborRepository.PayrollAdjustment> adjustmentTable = new TableView<>();
    private final TableView<LaborRepository.PayrollSchedule> scheduleTable = new TableView<>();
    private final TableView<LaborRepository.AbsenceEvent> absenceTable = new TableView<>();
    /**
     * The selected month is the period for adjustments, absences and novelties. Its item list also
     * seeds the start choices in scheduleInstallments.
     */
    private final ComboBox<YearMonth> payrollPeriodBox = createPeriodBox();

    /**
     * Returns early with no company or no period, so the tables keep their previous rows. Concepts
     * and schedules are loaded company-wide with a false flag, while adjustments, absences and the
     * novelty summary follow the selected month. setAll replaces the rows, so calling this
     * repeatedly never duplicates entries.
     */
    private void reloadPeriodData() {
        if (!hasCompany() || payrollPeriodBox.getValue() == null) return;
        conceptTable.getItems().setAll(repository.payrollConcepts(companyId(), false));
        adjustmentTable.getItems().setAll(repository.payrollAdjustments(companyId(), payrollPeriodBox.getValue()));
        scheduleTable.getItems().setAll(repository.payrollSchedules(companyId(), false));
        absenceTable.getItems().setAll(repository.absences(companyId(), payrollPeriodBox.getValue()));
        iessNoveltyCountLabel.setText(repository.noveltySummary(companyId(), payrollPeriodBox.getValue()).toString());
    }

    /**
     * A null argument opens an empty form for a new concept; a non-null one pre-fills the form
     * from that concept. Returns without a dialog when canEditCompany() is false.
     */
    private void editConcept(LaborRepository.PayrollConcept existing) {
        if (!canEditCompany()) return;
        // System concepts are read-only: only their details are shown.
        if (existing != null && existing.systemConcept()) { showConceptDetail(); return; }
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle(existing == null ? "Nuevo concepto de nómina" : "Editar concepto de nómina");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField codeField = new TextField(existing == null ? "" : existing.code());
        TextField nameField = new TextField(existing == null ? "" : existing.name());
        // New concepts default to print order 100. Existing ones show their stored sortOrder as
        // text, and the text is parsed later in saveConceptResult.
        TextField sortField = new TextField(existing == null ? "100" : Integer.toString(existing.sortOrder()));
        // The code field is disabled when editing, so an existing concept keeps its code and only
        // the other attributes can change.
        if (existing != null) codeField.setDisable(true);
        ComboBox<String> typeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList("INGRESO", "DESCUENTO"));
        typeBox.setValue(existing == null ? "INGRESO" : existing.type());
        ComboBox<String> fixedBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList("FIJO", "VARIABLE"));
        fixedBox.setValue(existing == null ? "VARIABLE" : existing.fixedVariable());
        CheckBox baseIessBox = new CheckBox("Forma parte de base IESS");
        CheckBox d13Box = new CheckBox("Afecta Décimo Tercero");
        CheckBox vacationBox = new CheckBox("Afecta Vacaciones");
        CheckBox reserveBox = new CheckBox("Afecta Fondos de Reserva");
        CheckBox visibilityBox = new CheckBox("Visible en rol");
        CheckBox editableBox = new CheckBox("Permite edición / carga manual en rol");
        // Visibility and manual editing both default to checked for a new concept. The four base
        // flags stay unchecked unless copied from an existing concept just below.
        visibilityBox.setSelected(existing == null || existing.visibleRole());
        editableBox.setSelected(existing == null || existing.editable());
        if (existing != null) {
            baseIessBox.setSelected(existing.baseIess());
            d13Box.setSelected(existing.affectsD13());
            vacationBox.setSelected(existing.affectsVacation());
            reserveBox.setSelected(existing.affectsReserve());
        }
        // Base flags only apply to income concepts.
        Runnable updateFlags = () -> {
            // Any value other than INGRESO, including DESCUENTO, counts as not income.
            boolean income = "INGRESO".equals(typeBox.getValue());
            baseIessBox.setDisable(!income); d13Box.setDisable(!income);
            vacationBox.setDisable(!income); reserveBox.setDisable(!income);
            // The base flags are cleared as well as disabled, so a discount is saved with all four
            // false. For example, switching an INGRESO with the IESS base checked to DESCUENTO
            // unchecks it, and switching back to INGRESO does not restore it.
            if (!income) { baseIessBox.setSelected(false); d13Box.setSelected(false); vacationBox.setSelected(false); reserveBox.setSelected(false); }
        };
        // updateFlags runs once right away so the checkboxes match the initial type before the
        // user changes anything. It then runs again on every type change through runOnAction.
        typeBox.setOnAction(event -> runOnAction(updateFlags, event)); updateFlags.run();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10));
        // Using a running counter lets the optional lock notice land directly under the last row
        // without a fixed index.
        int row = 0;
        grid.addRow(row++, new Label("Código:"), codeField);
        grid.addRow(row++, new Label("Nombre:"), nameField);
        grid.addRow(row++, new Label("Tipo:"), typeBox);
        grid.addRow(row++, new Label("Comportamiento:"), fixedBox);
        grid.addRow(row++, new Label("Orden impresión:"), sortField);
        grid.addRow(row++, new Label("Bases:"), new VBox(5, baseIessBox, d13Box, vacationBox, reserveBox));
        grid.addRow(row++, new Label("Uso:"), new VBox(5, visibilityBox, editableBox));
        // The notice spans both columns and is shown only for concepts already marked as used. The
        // form controls above stay enabled here.
        if (existing != null && existing.used()) { Label lock = new Label("Este código ya tiene uso: el tratamiento de cálculo está bloqueado. Puede cambiar nombre, visibilidad u orden, pero no su comportamiento."); lock.setWrapText(true); grid.add(lock, 0, row++, 2, 1); }
        dialog.getDialogPane().setContent(grid);
        // The converter receives every control plus the pressed button. saveConceptResult
        // therefore decides from the button whether to save, and it reads the controls' final
        // values.
        dialog.setResultConverter(result -> saveConceptResult(existing, codeField, nameField, typeBox, baseIessBox, d13Box,
                vacationBox, reserveBox, visibilityBox, fixedBox, editableBox, sortField, result));
        // The reload runs whichever button closed the dialog. An exception thrown from the
        // converter during showAndWait is caught here, and the reload is skipped.
        try { dialog.showAndWait(); reloadPeriodData(); } catch (Exception exception) { showError("No fue posible guardar el concepto", exception); }
    }

    /**
     * Reads the concept selected in conceptTable, not any concept passed to editConcept. The
     * result is one multi-line status text joined with newlines, with Sí/No for the editable and
     * used flags and SISTEMA or Personalizado for protection.
     */
    private void showConceptDetail() {
        LaborRepository.PayrollConcept concept = conceptTable.getSelectionModel().getSelectedItem();
        if (concept == null) { showStatus("Seleccione un concepto."); return; }
        showStatus(concept.code() + " · " + concept.name() + "\n"
                + "Tipo: " + concept.type() + "\n" + concept.treatment() + "\n"
                + "Comportamiento: " + concept.fixedVariable() + "\n"
                + "Carga manual: " + (concept.editable() ? "Sí" : "No") + "\n"
                + "Usado: " + (concept.used() ? "Sí · tratamiento bloqueado" : "No") + "\n"
                + "Protección: " + (concept.systemConcept() ? "SISTEMA" : "Personalizado"));
    }

    /**
     * Sends the negation of the selected concept's current active flag: an active concept is sent
     * false, an inactive one true. The table then reloads so the new state shows.
     */
    private void togglePayrollConceptActive() {
        LaborRepository.PayrollConcept concept = conceptTable.getSelectionModel().getSelectedItem();
        if (concept == null) { showStatus("Seleccione un concepto."); return; }
        try { repository.setPayrollConceptActive(companyId(), concept.id(), !concept.active()); reloadPeriodData(); }
        catch (Exception exception) { showError("No fue posible cambiar el estado del concepto", exception); }
    }

    /**
     * Needs edit permission and a selected period. It refuses when the period is closed, before
     * any dialog is built.
     */
    private void applyConceptToPeriod() {
        if (!canEditCompany()) return;
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) return;
        if (repository.isPayrollClosed(companyId(), period)) { showStatus("El período está CERRADO. Reábralo antes de aplicar conceptos."); return; }
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Aplicar concepto al período");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only employees active in the selected period are offered, so the applied amount always
        // targets someone on that month's payroll.
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.employeesActiveInPeriod(companyId(), period))); employeeBox.setPrefWidth(330);
        // Manual-use concepts are filtered again to those marked editable, so concepts whose
        // editable flag is off never appear in the list.
        ComboBox<LaborRepository.PayrollConcept> conceptBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.payrollConceptsForManualUse(companyId()).stream().filter(LaborRepository.PayrollConcept::editable).toList())); conceptBox.setPrefWidth(380);
        // The amount starts as the text 0.00. Both fields are handed as raw text to
        // applyConceptResult along with the captured period.
        TextField amountField = new TextField("0.00"); TextField noteField = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10));
        grid.addRow(0, new Label("Trabajador:"), employeeBox); grid.addRow(1, new Label("Concepto:"), conceptBox); grid.addRow(2, new Label("Valor:"), amountField); grid.addRow(3, new Label("Nota:"), noteField);
        dialog.getDialogPane().setContent(grid); dialog.setResultConverter(result -> applyConceptResult(employeeBox, conceptBox, period, amountField, noteField, result));
        // refreshPayroll(0) follows the reload so the payroll table reflects the applied value as
        // well as the adjustments list.
        try { dialog.showAndWait(); reloadPeriodData(); refreshPayroll(0); } catch (Exception exception) { showError("No fue posible aplicar el concepto", exception); }
    }

    /**
     * Deletes only manual adjustments from the selected period. Nothing is removed without a
     * selected row.
     */
    private void deleteAdjustment() {
        LaborRepository.PayrollAdjustment adjustment = adjustmentTable.getSelectionModel().getSelectedItem();
        if (adjustment == null) { showStatus("Seleccione un concepto aplicado."); return; }
        // Installment values are removed by cancelling their schedule.
        if (adjustment.scheduleId() > 0) { showStatus("Este valor proviene de cuotas programadas. Use 'Cancelar cuotas futuras'. Los períodos ya cerrados conservan su fotografía histórica."); return; }
        // The deletion is keyed by company, the selected period and the adjustment id. The payroll
        // is then recalculated through refreshPayroll(0).
        try { repository.deletePayrollAdjustment(companyId(), payrollPeriodBox.getValue(), adjustment.id()); reloadPeriodData(); refreshPayroll(0); }
        catch (Exception exception) { showError("No fue posible eliminar el concepto", exception); }
    }

    /**
     * Unlike applyConceptToPeriod, this action offers all company employees, not only those active
     * in the selected period. It also does not check whether the period is closed.
     */
    private void scheduleInstallments() {
        if (!canEditCompany()) return;
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Programar préstamo / anticipo / descuento por cuotas");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.employees(companyId()))); employeeBox.setPrefWidth(330);
        // Only DESCUENTO concepts are offered, compared case-insensitively, so loans and advances
        // are always recorded as deductions.
        ComboBox<LaborRepository.PayrollConcept> conceptBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.payrollConceptsForManualUse(companyId()).stream().filter(c -> "DESCUENTO".equalsIgnoreCase(c.type())).toList())); conceptBox.setPrefWidth(380);
        // The start choices are a copy of the period selector's items, and the default is the
        // month currently selected there.
        ComboBox<YearMonth> startBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(payrollPeriodBox.getItems())); startBox.setValue(payrollPeriodBox.getValue());
        // Defaults are a per-installment value of 0.00 and one installment. With 3 installments of
        // 50.00, the detail is whatever saveScheduleResult builds from these texts.
        TextField installmentAmount = new TextField("0.00"); TextField installments = new TextField("1"); TextField note = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10));
        int row=0; grid.addRow(row++, new Label("Trabajador:"), employeeBox); grid.addRow(row++, new Label("Concepto descuento:"), conceptBox); grid.addRow(row++, new Label("Valor por cuota:"), installmentAmount); grid.addRow(row++, new Label("Desde:"), startBox); grid.addRow(row++, new Label("Número de cuotas:"), installments); grid.addRow(row++, new Label("Detalle:"), note);
        dialog.getDialogPane().setContent(grid);
        dialog.setResultConverter(result -> saveScheduleResult(employeeBox, conceptBox, installmentAmount, startBox, installments, note, result));
        // Only the period data reloads here. refreshPayroll is not called, unlike after applying a
        // single concept.
        try { dialog.showAndWait(); reloadPeriodData(); } catch (Exception exception) { showError("No fue posible programar las cuotas", exception); }
    }

    /**
     * Cancellation is keyed by company and schedule id only, independent of the selected period.
     */
    private void cancelSchedule() {
        LaborRepository.PayrollSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) { showStatus("Seleccione una programación de cuotas."); return; }
        try { repository.cancelPayrollSchedule(companyId(), schedule.id()); reloadPeriodData(); }
        catch (Exception exception) { showError("No fue posible cancelar las cuotas", exception); }
    }

    /**
     * Follows the same permission, period and closed-period checks as applyConceptToPeriod, in the
     * same order, before building the dialog.
     */
    private void registerAbsence() {
        if (!canEditCompany()) return;
        YearMonth period = payrollPeriodBox.getValue(); if (period == null) return;
        if (repository.isPayrollClosed(companyId(), period)) { showStatus("El período está CERRADO."); return; }
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Registrar ausencia");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.employeesActiveInPeriod(companyId(), period))); employeeBox.setPrefWidth(330);
        // Both pickers start on the first day of the selected month. For a March period, both show
        // the 1st of March until the user changes them.
        DatePicker fromDate = new DatePicker(period.atDay(1)); DatePicker toDate = new DatePicker(period.atDay(1));
        // New absences default to unpaid (NO_REMUNERADA).
        ComboBox<String> type = new ComboBox<>(javafx.collections.FXCollections.observableArrayList("REMUNERADA","NO_REMUNERADA")); type.setValue("NO_REMUNERADA");
        // A day count of 0, the default, asks for automatic calculation according to the field's
        // label. The text is parsed in saveAbsenceResult.
        TextField days = new TextField("0"); TextField note = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10)); int row=0;
        grid.addRow(row++, new Label("Trabajador:"), employeeBox); grid.addRow(row++, new Label("Desde:"), fromDate); grid.addRow(row++, new Label("Hasta:"), toDate); grid.addRow(row++, new Label("Tipo:"), type); grid.addRow(row++, new Label("Días (0 = cálculo automático):"), days); grid.addRow(row++, new Label("Observación:"), note);
        dialog.getDialogPane().setContent(grid); dialog.setResultConverter(result -> saveAbsenceResult(employeeBox, fromDate, toDate, type, days, note, result));
        // The payroll is refreshed after an absence is registered, since absences can change the
        // period's payroll rows.
        try { dialog.showAndWait(); reloadPeriodData(); refreshPayroll(0); } catch (Exception exception) { showError("No fue posible registrar la ausencia", exception); }
    }

    private void deleteAbsence() {
        LaborRepository.AbsenceEvent absence = absenceTable.getSelectionModel().getSelectedItem();
        if (absence == null) { showStatus("Seleccione una ausencia."); return; }
        // Deletion is keyed by the selected period and the absence id, then both the tables and
        // the payroll refresh.
        try { repository.deleteAbsence(companyId(), payrollPeriodBox.getValue(), absence.id()); reloadPeriodData(); refreshPayroll(0); }
        catch (Exception exception) { showError("No fue posible eliminar la ausencia", exception); }
    }

    /**
     * Edits free text stored per company, period and employee. It saves only when OK is pressed.
     */
    private void editPayrollObservation() {
        if (!canEditCompany()) return;
        LaborCalculationService.PayrollRow row = payrollTable.getSelectionModel().getSelectedItem();
        if (row == null) { showStatus("Seleccione un trabajador en el rol."); return; }
        YearMonth period = payrollPeriodBox.getValue(); if (period == null) return;
        // The area is pre-filled with the stored observation for this employee and month, so
        // saving replaces the previous text.
        TextArea observations = new TextArea(repository.payrollObservation(companyId(), period, row.id())); observations.setWrapText(true); observations.setPrefRowCount(5);
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Observaciones del rol · " + row.name()); dialog.setHeaderText("Observación exclusiva del trabajador y período " + period);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL); dialog.getDialogPane().setContent(observations);
        // With no result converter, the dialog's result is the pressed button. Closing the dialog
        // yields an empty Optional, which orElse treats as CANCEL, so nothing is saved.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) try { repository.savePayrollObservation(companyId(), period, row.id(), observations.getText()); statusLabel.setText("Observación guardada para " + row.name() + " · " + period + "."); } catch (Exception exception) { showError("No fue posible guardar la observación", exception); }
    }

    /**
     * Works from the profit table's selection. It loads the employee's ministry profile before
     * building one field per profile attribute.
     */
    private void editMinistryData() {
        if (!canEditCompany()) return;
        LaborCalculationService.ProfitRow selected = profitTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showStatus("Seleccione un trabajador en la tabla de utilidades."); return; }
        LaborRepository.MinistryProfile profile = repository.ministryProfile(companyId(), selected.id());
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Datos Ministerio · " + selected.name());
        dialog.setHeaderText("Datos complementarios para completar la plantilla CSV oficial");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField ministryIdField=new TextField(profile.ministryId()); TextField surnamesField=new TextField(profile.surnames()); TextField namesField=new TextField(profile.names());
        // Partial hours are shown with Double.toString, while the monetary values below use
        // formatAmount. The two kinds of field therefore can differ in how their text looks.
        TextField occupationField=new TextField(profile.occupationCode()); TextField partialHoursField=new TextField(Double.toString(profile.partialHours())); TextField rucField=new TextField(profile.complementaryRuc());
        // Both combo boxes are editable, so a value typed outside the listed codes is kept as
        // entered and passed to the converter.
        ComboBox<String> genderBox=new ComboBox<>(javafx.collections.FXCollections.observableArrayList("M","F")); genderBox.setEditable(true); genderBox.setValue(profile.gender());
        ComboBox<String> paymentTypeBox=new ComboBox<>(javafx.collections.FXCollections.observableArrayList("P","A","E","D")); paymentTypeBox.setEditable(true); paymentTypeBox.setValue(profile.paymentType());
        CheckBox partialPermanentBox=new CheckBox("Jornada parcial permanente"); partialPermanentBox.setSelected(profile.partialPermanent());
        CheckBox disabilityBox=new CheckBox("Trabajador con discapacidad"); disabilityBox.setSelected(profile.disability());
        TextField salaryReceivedField=new TextField(formatAmount(profile.salaryReceived())); TextField reservePaidField=new TextField(formatAmount(profile.reservePaid())); TextField commissionsField=new TextField(formatAmount(profile.commissions())); TextField additionalBenefitsField=new TextField(formatAmount(profile.additionalBenefits()));
        TextField profitAdvanceField=new TextField(formatAmount(profile.profitAdvance())); TextField judicialRetentionField=new TextField(formatAmount(profile.judicialRetention())); TextField taxRetentionField=new TextField(formatAmount(profile.taxRetention()));
        GridPane grid=new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10)); int row=0;
        grid.addRow(row++,new Label("Identificación para Ministerio:"),ministryIdField); grid.addRow(row++,new Label("Apellidos:"),surnamesField); grid.addRow(row++,new Label("Nombres:"),namesField); grid.addRow(row++,new Label("Género:"),genderBox); grid.addRow(row++,new Label("Código ocupación sectorial:"),occupationField); grid.addRow(row++,new Label("Tipo de pago (P/A/E/D):"),paymentTypeBox); grid.addRow(row++,new Label("Jornada parcial:"),partialPermanentBox); grid.addRow(row++,new Label("Horas semanales parcial:"),partialHoursField); grid.addRow(row++,new Label("Discapacidad:"),disabilityBox); grid.addRow(row++,new Label("RUC complementaria/unificación:"),rucField); grid.addRow(row++,new Label("Salarios percibidos:"),salaryReceivedField); grid.addRow(row++,new Label("Fondos de reserva:"),reservePaidField); grid.addRow(row++,new Label("Comisiones:"),commissionsField); grid.addRow(row++,new Label("Beneficios adicionales:"),additionalBenefitsField); grid.addRow(row++,new Label("Anticipo utilidad:"),profitAdvanceField); grid.addRow(row++,new Label("Retención judicial:"),judicialRetentionField); grid.addRow(row++,new Label("Impuesto retención:"),taxRetentionField);
        // The 17 rows are wrapped in a scroll pane with a viewport height of 560 so the dialog
        // fits on screen. Fit-to-width stretches the grid horizontally.
        ScrollPane scrollPane=new ScrollPane(grid); scrollPane.setFitToWidth(true); scrollPane.setPrefViewportHeight(560); dialog.getDialogPane().setContent(scrollPane);
        dialog.setResultConverter(result -> saveMinistryProfileResult(selected, ministryIdField, surnamesField, namesField, genderBox,
                occupationField, paymentTypeBox, partialPermanentBox, partialHoursField, disabilityBox, rucField,
                salaryReceivedField, reservePaidField, commissionsField, additionalBenefitsField, profitAdvanceField,
                judicialRetentionField, taxRetentionField, result));
        // Saving happens inside saveMinistryProfileResult. This method does not reload any table
        // and does not catch exceptions after the dialog closes.
        dialog.showAndWait();
    }

    /**
     * Holds one period's IESS figures: days, salary, employer, individual and additional
     * contributions, severance and total. The explicit accessors return the components unchanged,
     * just like the implicit record accessors.
     */
    private record IessPeriodSummary(YearMonth period, int days, double salary,
                                     double employerContribution, double individualContribution,
                                     double additionalContribution, double severance, double total) {
        public YearMonth period() { return period; }
        public int days() { return days; }
        public double salary() { return salary; }
        public double employerContribution() { return employerContribution; }
        public double individualContribution() { return individualContribution; }
        public double additionalContribution() { return additionalContribution; }
        public double severance() { return severance; }
        public double total() { return total; }
    }

    /**
     * Pairs a calendar date with a type and a description. The accessors return the components as
     * stored.
     */
    private record CalendarEntry(LocalDate date, String type, String description) {
        public LocalDate date() { return date; }
        public String type() { return type; }
        public String description() { return description; }
    }
}

/*
 * A JavaFX workspace for labor and payroll management, built as a vertical box that holds a
 * company selector, an employee table, employee combo boxes, a LaborRepository and a
 * LaborDocumentService. Dialog result converters read their controls, check the entries and either
 * build LaborRepository records or write straight through the repository under the selected
 * company's id. Small adapter methods turn listener and event-handler signatures into plain
 * Runnable calls or refresh calls, so controls can trigger refreshes. The refreshing flag and
 * markedIds are state shared across refresh calls. A company should be chosen first, because
 * companyId() falls back to an empty string that the save methods pass on unchanged.
 */
package com.pritelor.taxengine.modules.labor.ui;
import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborDocumentService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import java.net.URL;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Vertical layout root of the labor workspace; every helper below reads or writes the controls and
 * services held in its fields.
 */
public final class LaborWorkspacePane extends VBox {
    /**
     * Classpath resource added to every alert's dialog pane; when it cannot be found, alerts keep
     * the default look.
     */
    private static final String ALERTS_CSS = "/com/pritelor/taxengine/app.css";

    public enum WorkspaceMode {
        GESTION_LABORAL,
        UTILITARIOS_LABORALES
    }

    private final Stage stage;
    /**
     * One repository per pane; every save method below writes through this instance.
     */
    private final LaborRepository repository = new LaborRepository();
    private final LaborDocumentService documentService = new LaborDocumentService();
    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    /**
     * resetAndRefresh does nothing while this is true, so an action fired during a refresh neither
     * clears markedIds nor starts another refreshAll.
     */
    private boolean refreshing = false;

    private final TabPane tabPane = new TabPane();
    private final TableView<LaborRepository.Employee> employeeTable = new TableView<>();
    /**
     * LinkedHashSet keeps ids in the order they were marked and ignores duplicates;
     * resetAndRefresh empties it before refreshAll.
     */
    final Set<String> markedIds = new LinkedHashSet<>();
    /**
     * runIfEmployeeSelected only runs its action when this box has a value.
     */
    private final ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>();
    /**
     * fillDatesFromEmployee reads its employee from this box.
     */
    private final ComboBox<LaborRepository.Employee> employeeBox2 = new ComboBox<>();

    /**
     * Pairs one computed payroll row with the repository lines that belong to it.
     */
    private record PayrollBundle(LaborCalculationService.PayrollRow payrollRow,
                                 List<LaborRepository.PayrollLine> payrollLines) {
    }

    /**
     * Per-month IESS totals: worked days, salary, each contribution amount, severance and their
     * total.
     */
    private record IessPeriodSummary(YearMonth period, int days, double salary, double employerContribution,
                                     double individualContribution, double additionalContribution,
                                     double severance, double total) {
    }

    private VBox createPaneBox() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(12));
        box.setFillWidth(true);
        return box;
    }

    private Label sectionTitle(String value) {
        Label label = new Label(value);
        label.getStyleClass().add("section-title");
        return label;
    }

    private Button createButton(String text, Runnable action) {
        Button button = new Button(text);
        button.setOnAction(e -> action.run());
        return button;
    }

    /**
     * If the current year is Y, the items are Y-4 through Y+2, seven entries, with Y preselected.
     */
    private static ComboBox<Integer> createYearBox() {
        ComboBox<Integer> box = new ComboBox<>();
        int current = LocalDate.now().getYear();
        for (int year = current - 4; year <= current + 2; year++) {
            box.getItems().add(year);
        }
        box.setValue(current);
        return box;
    }

    /**
     * Offers 37 months, from 24 months back to 12 months ahead, with the current month
     * preselected.
     */
    private static ComboBox<YearMonth> createMonthBox() {
        ComboBox<YearMonth> box = new ComboBox<>();
        YearMonth current = YearMonth.now();
        for (int offset = -24; offset <= 12; offset++) {
            box.getItems().add(current.plusMonths(offset));
        }
        box.setValue(current);
        return box;
    }

    private SriCompanyRepository.Company selectedCompany() {
        return companyBox.getValue();
    }

    /**
     * Returns an empty string when no company is selected; the save methods below pass this value
     * to the repository without checking it.
     */
    private String companyId() {
        return selectedCompany() == null ? "" : selectedCompany().primaryId();
    }

    /**
     * Shows a blocking info alert and returns false when no company is chosen, so callers can stop
     * early.
     */
    private boolean requireCompany() {
        if (selectedCompany() == null) {
            showInfo("Seleccione o cree una empresa.");
            return false;
        }
        return true;
    }

    private boolean hasCompany() {
        return selectedCompany() != null;
    }

    /**
     * Removes dollar signs and spaces and turns commas into dots, so "$ 1,5" becomes "1.5" and
     * parses to 1.5. Null is read as "0", and blank or unparsable text returns 0.0 instead of
     * throwing.
     */
    private static double parseMoney(String value) {
        try {
            String normalized = value == null ? "0" : value.trim().replace("$", "").replace(" ", "").replace(',', '.');
            return Double.parseDouble(normalized);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Locale.US forces a dot decimal separator, so the output parses back through parseMoney; for
     * example 1234.5 gives "1234.50", with two decimals and no grouping.
     */
    private static String formatMoney(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Modal and owned by the stage, so it blocks the caller until OK is pressed.
     */
    private void showInfo(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.initOwner(stage);
        alert.setHeaderText("Gestión 360");
        applyStyles(alert);
        alert.showAndWait();
    }

    /**
     * Shows the throwable's message and falls back to a generic text when the error or its message
     * is null.
     */
    private void showError(String message, Throwable error) {
        String detail = error == null || error.getMessage() == null ? "No fue posible completar la operación." : error.getMessage();
        Alert alert = new Alert(Alert.AlertType.ERROR, detail, ButtonType.OK);
        alert.initOwner(stage);
        alert.setHeaderText("No se pudo completar la operación");
        applyStyles(alert);
        alert.showAndWait();
    }

    /**
     * Any failure while loading the stylesheet is swallowed, so styling can never stop an alert
     * from showing.
     */
    private void applyStyles(Alert alert) {
        try {
            URL css = LaborWorkspacePane.class.getResource(ALERTS_CSS);
            if (css != null) {
                alert.getDialogPane().getStylesheets().add(css.toExternalForm());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Wraps the mapped value in a fixed read-only property; the value is computed when the cell
     * data is requested and is not observed afterwards.
     */
    private static <S, T> ObservableValue<T> cellValue(Function<S, T> mapper, TableColumn.CellDataFeatures<S, T> features) {
        return new ReadOnlyObjectWrapper<>(mapper.apply(features.getValue()));
    }

    /**
     * Fits the change-listener signature; the previous and current rows are ignored and the
     * observation panel is simply refreshed.
     */
    private void payrollRowChanged(ObservableValue<?> ignored,
                                   LaborCalculationService.PayrollRow previous,
                                   LaborCalculationService.PayrollRow current) {
        refreshObservationPanel();
    }

    /**
     * Each employee row gets a context menu for editing, registering an exit or recording a salary
     * change, and each action uses the row's current item.
     */
    private TableRow<LaborRepository.Employee> createContextRow(TableView<LaborRepository.Employee> table) {
        TableRow<LaborRepository.Employee> row = new TableRow<>();
        MenuItem edit = new MenuItem("Editar trabajador");
        MenuItem exit = new MenuItem("Registrar salida");
        MenuItem salary = new MenuItem("Cambio de sueldo");
        edit.setOnAction(e -> {
            // Selects the clicked employee first, so the table selection matches the row before
            // editEmployee runs.
            employeeTable.getSelectionModel().select(row.getItem());
            editEmployee();
        });
        exit.setOnAction(e -> registerTermination(row.getItem()));
        salary.setOnAction(e -> registerSalaryChange(row.getItem()));
        ContextMenu menu = new ContextMenu(edit, exit, salary);
        // Empty rows get no context menu.
        row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(menu));
        return row;
    }

    /**
     * Cells are reused while scrolling, so empty cells clear both text and graphic; a null value
     * is shown as empty text and anything else through String.valueOf.
     */
    private <T> TableCell<LaborRepository.Employee, T> createEmployeeCell(TableColumn<LaborRepository.Employee, T> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(T tableValue, boolean empty) {
                super.updateItem(tableValue, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                setText(tableValue == null ? "" : String.valueOf(tableValue));
                setGraphic(null);
            }
        };
    }

    /**
     * Passes the whole employee record as the cell value, leaving the formatting to the cell
     * factory.
     */
    private static ObservableValue<LaborRepository.Employee> employeeCellValue(TableColumn.CellDataFeatures<LaborRepository.Employee, LaborRepository.Employee> features) {
        return new ReadOnlyObjectWrapper<>(features.getValue());
    }

    /**
     * Dialog result converter for editing an existing employee: the company and national id always
     * come from current, and the other fields come from the controls.
     */
    private static LaborRepository.Employee buildEditedEmployee(DatePicker hireDate, DatePicker exitDate, CheckBox partTime, TextField weeklyHours, TextField code, LaborRepository.Employee current,
                                                                TextField name, CheckBox iess, TextField email,
                                                                TextField salary, ComboBox<LaborRepository.Region> region,
                                                                ComboBox<LaborRepository.PaymentMode> payment,
                                                                ComboBox<LaborRepository.PaymentMode> reservePayment,
                                                                ComboBox<LaborRepository.ReserveMode> reserve,
                                                                ComboBox<String> position, TextField notes,
                                                                ButtonType result) {
        // Any button other than OK returns null, which reports the dialog as cancelled.
        if (result != ButtonType.OK) {
            return null;
        }
        // Applies only when both dates are set; an exit date on the hire date is allowed.
        if (hireDate.getValue() != null && exitDate.getValue() != null && exitDate.getValue().isBefore(hireDate.getValue())) {
            throw new IllegalArgumentException("La fecha de salida no puede ser anterior al ingreso.");
        }
        // Part-time hours must be in the range (0, 40]: "40" passes, while "0", "41" or
        // non-numeric text (which parses to 0) throw.
        if (partTime.isSelected() && (parseMoney(weeklyHours.getText()) <= 0 || parseMoney(weeklyHours.getText()) > 40)) {
            throw new IllegalArgumentException("Para jornada parcial indique horas semanales mayores a 0 y hasta 40.");
        }
        // For code 109 the payment, reserve payment and reserve modes are forced to
        // NOT_APPLICABLE, whatever the combo boxes show.
        boolean code109 = isCode109(code.getText());
        // The status is derived rather than entered: PASIVO when an exit date is set, otherwise
        // ACTIVO.
        return new LaborRepository.Employee(
                current.companyId(),
                current.nationalId(),
                name.getText(),
                code.getText(),
                hireDate.getValue(),
                iess.isSelected(),
                exitDate.getValue(),
                email.getText(),
                parseMoney(salary.getText()),
                region.getValue(),
                code109 ? LaborRepository.PaymentMode.NOT_APPLICABLE : payment.getValue(),
                code109 ? LaborRepository.PaymentMode.NOT_APPLICABLE : reservePayment.getValue(),
                code109 ? LaborRepository.ReserveMode.NOT_APPLICABLE : reserve.getValue(),
                position.getValue(),
                notes.getText(),
                exitDate.getValue() == null ? "ACTIVO" : "PASIVO");
    }

    /**
     * Applies the same ACTIVO/PASIVO rule as buildEditedEmployee while the exit date changes, so
     * the label matches what will be saved.
     */
    private static void updateStatusLabel(Label statusLabel, ObservableValue<? extends LocalDate> value, LocalDate previous, LocalDate current) {
        statusLabel.setText(current == null ? "ACTIVO" : "PASIVO");
    }

    /**
     * Result converter for a new employee under the currently selected company; the national id
     * and name are trimmed, there is no exit date and the status always starts as ACTIVO.
     */
    private LaborRepository.Employee buildNewEmployee(TextField nationalId, TextField name, DatePicker hireDate, CheckBox partTime, TextField weeklyHours, TextField code, CheckBox iess, TextField email,
                                                      TextField salary, ComboBox<LaborRepository.Region> region,
                                                      ComboBox<LaborRepository.PaymentMode> payment,
                                                      ComboBox<LaborRepository.PaymentMode> reservePayment,
                                                      ComboBox<LaborRepository.ReserveMode> reserve,
                                                      ComboBox<String> position, TextField notes,
                                                      ButtonType result) {
        if (result != ButtonType.OK) {
            return null;
        }
        // A blank national id or name returns null silently, like a cancel, while a missing hire
        // date below throws an error.
        if (nationalId.getText().isBlank() || name.getText().isBlank()) {
            return null;
        }
        if (hireDate.getValue() == null) {
            throw new IllegalArgumentException("Ingrese la fecha de ingreso.");
        }
        if (partTime.isSelected() && (parseMoney(weeklyHours.getText()) <= 0 || parseMoney(weeklyHours.getText()) > 40)) {
            throw new IllegalArgumentException("Para jornada parcial indique horas semanales mayores a 0 y hasta 40.");
        }
        boolean code109 = isCode109(code.getText());
        return new LaborRepository.Employee(
                companyId(),
                nationalId.getText().trim(),
                name.getText().trim(),
                code.getText(),
                hireDate.getValue(),
                iess.isSelected(),
                null,
                email.getText(),
                parseMoney(salary.getText()),
                region.getValue(),
                code109 ? LaborRepository.PaymentMode.NOT_APPLICABLE : payment.getValue(),
                code109 ? LaborRepository.PaymentMode.NOT_APPLICABLE : reservePayment.getValue(),
                code109 ? LaborRepository.ReserveMode.NOT_APPLICABLE : reserve.getValue(),
                position.getValue(),
                notes.getText(),
                "ACTIVO");
    }

    /**
     * Cancel returns false; otherwise the profile is saved under the current company and
     * ministry.id(), with every numeric field read through parseMoney, so blank fields are stored
     * as 0.
     */
    private Boolean saveMinistryDialogResult(LaborCalculationService.ProfitRow ministry, TextField ministryName, TextField ministryRuc, TextField ministryAddress, ComboBox<String> ministryCanton, TextField ministryPostal, ComboBox<String> ministryProvince, CheckBox ministryActive, TextField representativeSalary, CheckBox ministryUtilityArticle, TextField ministryNotes, TextField individualBase, TextField individualLimit, TextField additionalContribution, TextField iessGrossIncomeLimit, TextField iessContribution, TextField iessAdditionalContribution, TextField iessSeveranceContribution, ButtonType result) {
        if (result != ButtonType.OK) {
            return false;
        }
        repository.saveMinistryProfile(new LaborRepository.MinistryProfile(
                companyId(),
                ministry.id(),
                ministryName.getText(),
                ministryRuc.getText(),
                ministryAddress.getText(),
                ministryCanton.getValue(),
                ministryPostal.getText(),
                ministryProvince.getValue(),
                ministryActive.isSelected(),
                parseMoney(representativeSalary.getText()),
                ministryUtilityArticle.isSelected(),
                ministryNotes.getText(),
                parseMoney(individualBase.getText()),
                parseMoney(individualLimit.getText()),
                parseMoney(additionalContribution.getText()),
                parseMoney(iessGrossIncomeLimit.getText()),
                parseMoney(iessContribution.getText()),
                parseMoney(iessAdditionalContribution.getText()),
                parseMoney(iessSeveranceContribution.getText())));
        return true;
    }

    /**
     * Saves nothing unless OK is pressed and an employee is chosen; days go through parseMoney, so
     * "0,5" is stored as 0.5.
     */
    private Boolean saveAbsenceDialogResult(ComboBox<LaborRepository.Employee> employee, DatePicker startDate, DatePicker endDate, ComboBox<String> type, TextField days, TextField description, ButtonType result) {
        if (result != ButtonType.OK || employee.getValue() == null) {
            return false;
        }
        repository.saveAbsence(companyId(), employee.getValue().nationalId(), startDate.getValue(), endDate.getValue(),
                type.getValue(), parseMoney(days.getText()), description.getText());
        return true;
    }

    /**
     * Needs both an employee and a concept; installments are parsed as money and then cast, so
     * "3,7" becomes 3.
     */
    private Boolean savePayrollScheduleResult(ComboBox<LaborRepository.Employee> scheduledEmployee, ComboBox<LaborRepository.PayrollConcept> scheduledConcept, TextField amount, ComboBox<YearMonth> startPeriod, TextField installments, TextField notes, ButtonType result) {
        if (result != ButtonType.OK || scheduledEmployee.getValue() == null || scheduledConcept.getValue() == null) {
            return false;
        }
        repository.savePayrollSchedule(companyId(), scheduledEmployee.getValue().nationalId(),
                scheduledConcept.getValue().id(), parseMoney(amount.getText()), startPeriod.getValue(),
                (int) parseMoney(installments.getText()), notes.getText());
        return true;
    }

    /**
     * The adjustment is stored for the month passed in by the caller, not for one picked inside
     * the dialog.
     */
    private Boolean savePayrollAdjustmentResult(ComboBox<LaborRepository.Employee> adjustmentEmployee, ComboBox<LaborRepository.PayrollConcept> adjustmentConcept, YearMonth selectedMonth, TextField adjustmentAmount, TextField adjustmentNotes, ButtonType result) {
        if (result != ButtonType.OK || adjustmentEmployee.getValue() == null || adjustmentConcept.getValue() == null) {
            return false;
        }
        repository.savePayrollAdjustment(companyId(), selectedMonth, adjustmentEmployee.getValue().nationalId(),
                adjustmentConcept.getValue().id(), parseMoney(adjustmentAmount.getText()), adjustmentNotes.getText());
        return true;
    }

    /**
     * A null concept sends id 0L to the repository; the display order is truncated to an int like
     * the installments above.
     */
    private Boolean savePayrollConceptResult(LaborRepository.PayrollConcept concept, TextField code, TextField name, ComboBox<String> type, CheckBox taxable, CheckBox iess, CheckBox reserve, CheckBox thirteenth, CheckBox fourteenth, ComboBox<String> manual, CheckBox active, TextField order, ButtonType result) {
        if (result != ButtonType.OK) {
            return false;
        }
        repository.savePayrollConcept(companyId(), concept == null ? 0L : concept.id(), code.getText(), name.getText(),
                type.getValue(), taxable.isSelected(), iess.isSelected(), reserve.isSelected(),
                thirteenth.isSelected(), fourteenth.isSelected(), manual.getValue(), active.isSelected(),
                (int) parseMoney(order.getText()));
        return true;
    }

    /**
     * Adapts an ActionEvent handler signature to a plain Runnable and ignores the event; the
     * similarly named adapters below work the same way.
     */
    private static void runAction(Runnable action, ActionEvent ignored) {
        action.run();
    }

    /**
     * The start date is the hire date, or today when none is recorded; the end date is replaced
     * only when a termination date exists, otherwise the user's value stays.
     */
    private void fillDatesFromEmployee(DatePicker liquidationStart, DatePicker liquidationEnd, ActionEvent ignored) {
        LaborRepository.Employee employee = employeeBox2.getValue();
        if (employee != null) {
            liquidationStart.setValue(employee.hireDate() == null ? LocalDate.now() : employee.hireDate());
            if (employee.terminationDate() != null) {
                liquidationEnd.setValue(employee.terminationDate());
            }
        }
    }

    /**
     * Fills the text area with the template for the selected contract type, replacing anything
     * already there.
     */
    private void showContractTemplate(TextArea templateArea, ComboBox<String> contractTypeBox, ActionEvent e) {
        templateArea.setText(documentService.contractTemplate(contractTypeBox.getValue()));
    }

    private static void runOnDateChange(Runnable action, ObservableValue<? extends LocalDate> value, LocalDate previous, LocalDate current) {
        action.run();
    }

    /**
     * Reloads the payroll view before refreshing the observation panel.
     */
    private void reloadAll(ActionEvent e) {
        reloadPayrollView();
        refreshObservationPanel();
    }

    /**
     * Any date change refreshes the vacation list and then the periods of the employee currently
     * in the given box.
     */
    private void refreshOnDateChange(ComboBox<LaborRepository.Employee> vacationEmployeeBox, ObservableValue<? extends LocalDate> value, LocalDate previous, LocalDate current) {
        refreshVacations();
        refreshVacationPeriods(vacationEmployeeBox.getValue());
    }

    private void refreshVacationsAction(ActionEvent e) {
        refreshVacations();
    }

    private static void runOnDateChange2(Runnable action, ObservableValue<? extends LocalDate> value, LocalDate previous, LocalDate current) {
        action.run();
    }

    /**
     * Refreshes periods before the employee's vacations, both for the same box value, which may be
     * null.
     */
    private void refreshEmployeeOnAction(ComboBox<LaborRepository.Employee> vacationEmployeeBox, ActionEvent e) {
        refreshVacationPeriods(vacationEmployeeBox.getValue());
        refreshEmployeeVacations(vacationEmployeeBox.getValue());
    }

    /**
     * Does nothing when no employee is selected in employeeBox.
     */
    private void runIfEmployeeSelected(Runnable action, ActionEvent e) {
        if (employeeBox.getValue() != null) {
            action.run();
        }
    }

    private void refreshDependentsAction(ActionEvent e) {
        refreshDependents();
    }

    /**
     * current is null when the selection is cleared, and it is passed on as is.
     */
    private void onEmployeeSelected(ObservableValue<? extends LaborRepository.Employee> value, LaborRepository.Employee previous, LaborRepository.Employee current) {
        showEmployeeDetails(current);
    }

    private static void runOnDateChange3(Runnable action, ObservableValue<? extends LocalDate> value, LocalDate previous, LocalDate current) {
        action.run();
    }

    private static void runAction2(Runnable action, ActionEvent e) {
        action.run();
    }

    private static void runAction3(Runnable action, ActionEvent e) {
        action.run();
    }

    /**
     * Ignores the old and new text, so every text change, down to a single keystroke, runs the
     * action.
     */
    private static void runOnTextChange(Runnable action, ObservableValue<? extends String> value, String previous, String current) {
        action.run();
    }

    private static void runOnTextChange2(Runnable action, ObservableValue<? extends String> value, String previous, String current) {
        action.run();
    }

    private void selectTab(Tab tab, ActionEvent e) {
        tabPane.getSelectionModel().select(tab);
    }

    /**
     * Skipped while a refresh is running; otherwise the marked ids are cleared before refreshAll,
     * so marks never carry over into the reloaded data.
     */
    private void resetAndRefresh(ActionEvent ignored) {
        if (!refreshing) {
            markedIds.clear();
            refreshAll();
        }
    }

    /**
     * A dated calendar entry with a type and a description.
     */
    private record CalendarEntry(LocalDate date, String type, String description) {
    }

    /**
     * Per-employee cost breakdown: salary, both IESS shares, the thirteenth and fourteenth
     * amounts, profit share, vacation, reserve and the net total.
     */
    private record EmployeeCost(String id, String name, double salary, double employerIess, double individualIess,
                                double thirteenth, double fourteenth, double profitShare, double vacation,
                                double reserve, double netTotal) {
    }
}

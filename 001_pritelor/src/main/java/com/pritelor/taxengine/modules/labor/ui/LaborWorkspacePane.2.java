/*
 * Builds the labor workspace as a vertical JavaFX pane with one section each for profit sharing,
 * family dependents, severance liquidation, vacations, provisions, payroll, overtime, reserve
 * funds and salary history. Each build method sets up its table columns, creates its controls, and
 * wires buttons and selectors to handler methods. It then returns a section box holding a title,
 * the controls and a table that grows vertically. The tables, period selectors and the liquidation
 * employee selector are fields, so handlers can refill the same controls the build methods placed.
 * All reads and writes go through one repository, which the calculation service also uses.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The pane keeps the owning stage, used as owner for its confirmation dialogs, plus one repository
 * and calculation service built with the pane. Tab builders only lay out controls and hand work to
 * handler methods.
 */
public final class LaborWorkspacePane extends VBox {
    private final Stage stage;
    private final LaborRepository repository = new LaborRepository();
    /**
     * The service gets this same repository instance. Calculations therefore see the same data
     * that the pane's own record and delete calls change.
     */
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);
    /**
     * Shared status line that liquidation and overtime deletion overwrite with their latest
     * message.
     */
    private final Label statusLabel = new Label("Seleccione una empresa.");
    private final Label payrollStatusLabel = new Label("SIN ROL");
    private final Label iessNoveltyCountLabel = new Label("0 novedades IESS");

    /**
     * Each table is a field rather than a local, so refresh, export and delete handlers can read
     * its selection or replace its items after the tab is built.
     */
    private final TableView<LaborCalculationService.ProfitRow> profitTable = new TableView<>();
    private final TableView<LaborRepository.Dependent> dependentTable = new TableView<>();
    private final TableView<LaborCalculationService.LiquidationResult> liquidationTable = new TableView<>();
    private final TableView<LaborCalculationService.VacationRow> vacationTable = new TableView<>();
    private final TableView<LaborCalculationService.ProvisionRow> provisionTable = new TableView<>();
    private final TableView<LaborCalculationService.PayrollRow> payrollTable = new TableView<>();
    private final TableView<LaborRepository.Overtime> overtimeTable = new TableView<>();
    private final TableView<LaborCalculationService.ReserveRow> reserveTable = new TableView<>();
    private final TableView<LaborRepository.SalaryHistory> salaryHistoryTable = new TableView<>();
    private final TableView<LaborRepository.PayrollConcept> conceptTable = new TableView<>();
    private final TableView<LaborRepository.PayrollAdjustment> adjustmentTable = new TableView<>();
    private final TableView<LaborRepository.PayrollSchedule> scheduleTable = new TableView<>();
    private final TableView<LaborRepository.AbsenceEvent> absenceTable = new TableView<>();
    private final TableView<LaborCalculationService.VacationPeriodRow> vacationPeriodTable = new TableView<>();
    private final TableView<LaborRepository.VacationEvent> vacationEventTable = new TableView<>();

    /**
     * The profit year and the dependent year use separate selectors, so changing one tab's year
     * does not move the other. Only the dependent selector gets a change handler here.
     */
    private final ComboBox<Integer> yearBox = yearSelector();
    private final TextField profitBaseField = new TextField("0.00");
    private final ComboBox<Integer> dependentYearBox = yearSelector();
    private final ComboBox<YearMonth> provisionPeriodBox = monthSelector();
    private final ComboBox<YearMonth> payrollPeriodBox = monthSelector();
    private final ComboBox<YearMonth> overtimeMonthBox = monthSelector();
    /**
     * The reserve range starts and ends on the current month, set in buildReserveTab. A first
     * query therefore covers exactly one month.
     */
    private final ComboBox<YearMonth> reserveFromBox = monthSelector();
    private final ComboBox<YearMonth> reserveToBox = monthSelector();
    private final Label reserveTotalLabel = new Label("Total fondo: 0.00");
    /**
     * The as-of date for the vacation summary is a field, because its listener also needs the
     * employee selector that is local to the vacation tab.
     */
    private final DatePicker asOfPicker = new DatePicker(LocalDate.now());
    private final ComboBox<String> vacationStatusBox = new ComboBox<>();
    private final TextArea observationArea = new TextArea();
    private final Label hintLabel = new Label("Seleccione un trabajador del rol.");
    /**
     * The only employee selector kept as a field, used by the liquidation tab. Other tabs create
     * their own local selectors and reload them separately.
     */
    private final ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>();

    /**
     * One month of a per-period breakdown: worked days, salary, each accrued benefit and their
     * total.
     */
    private record PeriodBreakdownRow(YearMonth period, int days, double salary, double thirteenth, double fourteenth,
            double vacation, double severance, double total) {}

    private record CalendarEntry(LocalDate date, String type, String description) {}

    /**
     * Per-employee cost line combining salary, employer and individual IESS shares, benefits,
     * overtime and reserve into a total.
     */
    private record EmployeeCostRow(String id, String name, double salary, double employerIess, double individualIess,
            double thirteenth, double fourteenth, double overtime, double vacation, double reserve, double total) {}

    /**
     * The calculate, ministry-data and CSV buttons all act on the shared year selector and
     * base-profit field. The field starts at "0.00" and is 130 pixels wide.
     */
    private Node buildProfitTab() {
        setupProfitColumns();
        Button calculate = actionButton("Calcular utilidades", this::refreshProfits);
        Button ministry = actionButton("Datos Ministerio", this::editMinistryData);
        Button csv = actionButton("Generar CSV desde plantilla oficial", this::exportProfitCsv);
        profitBaseField.setPrefWidth(130);
        Label guidance = new Label("Ingrese la utilidad líquida/base a distribuir. El sistema distribuye 10% por tiempo y 5% por tiempo × cargas elegibles. Para el CSV, descargue primero el archivo ejemplo vigente del sistema de Salarios del Ministerio; GESTIÓN 360 conserva ese encabezado y completa las columnas reconocidas.");
        guidance.setWrapText(true);
        // FlowPane wraps the controls onto new lines when the pane is narrow, with 8-pixel gaps
        // both ways.
        FlowPane controls = new FlowPane(8,8, new Label("Año:"), yearBox, new Label("Utilidad base:"), profitBaseField, calculate, ministry, csv);
        // Vgrow lets the profit table take all spare height below the controls.
        VBox box = sectionBox(); box.getChildren().addAll(sectionTitle("Participación de utilidades"), guidance, controls, profitTable); VBox.setVgrow(profitTable, Priority.ALWAYS); return box;
    }
    private Node buildDependentTab() {
        // The employee selector is local to this tab, so only this tab's add and refresh buttons,
        // which capture it, can reload or read it.
        setupDependentColumns(); ComboBox<LaborRepository.Employee> employee=new ComboBox<>(); employee.setPrefWidth(340);
        // Refresh reloads the employee list before refreshing dependents, so newly added workers
        // appear in the selector along with the updated table. The year selector's change handler
        // is set here, once, when the tab is built.
        dependentYearBox.setOnAction(e -> onDependentYearChanged(e)); Button add=actionButton("Agregar carga familiar",()->addDependent(employee)); Button refresh=actionButton("Refrescar",()->{reloadEmployees(employee);refreshDependents();});
        reloadEmployees(employee); HBox filter=new HBox(8,new Label("Año:"),dependentYearBox,new Label("Trabajador:"),employee,add,refresh); filter.setAlignment(Pos.CENTER_LEFT); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Cargas familiares por trabajador y año"),filter,dependentTable); VBox.setVgrow(dependentTable, Priority.ALWAYS); return box;
    }
    private Node buildLiquidationTab() {
        // The leaving date defaults to today and is read only when a calculation runs.
        setupLiquidationColumns(); employeeBox.setPrefWidth(330); DatePicker date=new DatePicker(LocalDate.now());
        // The termination causes are a fixed list, and the first one, "Renuncia", is preselected.
        // A calculation therefore never starts with an empty cause.
        ComboBox<String> cause=new ComboBox<>(FXCollections.observableArrayList("Renuncia","Desahucio","Despido intempestivo","Mutuo acuerdo","Fin de contrato","Liquidación del negocio con aviso","Liquidación del negocio sin aviso","Otra causa / revisión manual")); cause.getSelectionModel().selectFirst();
        // Pending salary, other income and deductions start at "0", so an untouched form passes
        // zero for each.
        TextField pending=new TextField("0"), other=new TextField("0"), discount=new TextField("0"); for(TextField f:List.of(pending,other,discount)) f.setPrefWidth(90);
        // Checks first that an employee is selected. It then parses the three amount fields and
        // asks the service for a single result, which replaces all table rows. The result's
        // warning becomes the status text. Any exception, including a parse failure from a bad
        // amount, is shown as an error, and the table keeps its previous contents.
        Runnable calculate=()->{ if(employeeBox.getValue()==null){warn("Seleccione un trabajador.");return;} try{LaborCalculationService.LiquidationResult r=calculationService.liquidation(companyId(),employeeBox.getValue(),date.getValue(),cause.getValue(),parseAmount(pending.getText()),parseAmount(other.getText()),parseAmount(discount.getText()));liquidationTable.getItems().setAll(r);statusLabel.setText(r.warning());}catch(Exception ex){showError("No fue posible calcular la liquidación",ex);}};
        Button refresh=actionButton("Refrescar empleados",()->reloadEmployees(employeeBox)); Button calculateButton=actionButton("Calcular liquidación",calculate); Button xlsx=actionButton("Exportar respaldo Excel",this::exportLiquidationXlsx);
        // The calculate runnable is handed to the selection handler. Per the on-screen note,
        // picking a worker recalculates right away, using whatever date, cause and amounts are on
        // the form.
        employeeBox.setOnAction(e->onLiquidationEmployeeChanged(calculate,e));
        // The employee list is loaded once while the tab is built. Later changes to staff need the
        // "Refrescar empleados" button.
        reloadEmployees(employeeBox); FlowPane controls=new FlowPane(8,8,new Label("Trabajador:"),employeeBox,refresh,new Label("Salida:"),date,new Label("Causa:"),cause,new Label("Sueldo pendiente:"),pending,new Label("Otros ingresos:"),other,new Label("Descuentos:"),discount,calculateButton,xlsx); Label warning=new Label("La liquidación se recalcula al seleccionar trabajador. Las causales están parametrizadas de forma explícita; el resultado continúa siendo referencial y debe revisarse antes del acta de finiquito."); warning.setWrapText(true); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Liquidación de haberes"),warning,controls,liquidationTable); VBox.setVgrow(liquidationTable, Priority.ALWAYS); return box;
    }
    private Node buildVacationTab() {
        setupVacationColumns(); setupVacationPeriodColumns(); setupVacationEventColumns();
        // A local selector holding only employees who are active on the chosen date. Inactive
        // workers are reached through the status filter instead.
        ComboBox<LaborRepository.Employee> employee=new ComboBox<>(); employee.setPrefWidth(330);
        DatePicker date=new DatePicker(LocalDate.now());
        TextField days=new TextField("1"); days.setPrefWidth(70);
        TextField note=new TextField(); note.setPromptText("Observación"); note.setPrefWidth(240);
        // The status filter offers active, inactive or all workers and starts on "ACTIVOS".
        vacationStatusBox.setItems(FXCollections.observableArrayList("ACTIVOS","PASIVOS","TODOS")); vacationStatusBox.setValue("ACTIVOS");
        // Rebuilds the active-employee list for the date currently in the picker. It reads the
        // picker each time it runs, not once when created.
        Runnable reloadActive=()->reloadActiveEmployees(employee,date.getValue());
        // Changing the record date hands reloadActive to the listener, so the selectable workers
        // can follow the new date. Selecting a worker goes to a handler that is given that
        // selector.
        employee.setOnAction(e->onVacationEmployeeChanged(employee,e)); date.valueProperty().addListener((o,v,n)->onVacationDateChanged(reloadActive,o,v,n));
        vacationStatusBox.setOnAction(e->onVacationStatusChanged(e)); asOfPicker.valueProperty().addListener((o,v,n)->onVacationAsOfChanged(employee,o,v,n));
        // Records enjoyed days with type "GOZADO", using the day count parsed from the text field
        // and the note. It then refreshes the summary, the period detail and the event list, in
        // that order, so all three show the new record. A missing worker stops before any write,
        // and any failure is shown as an error.
        Button saveDays=actionButton("Registrar vacaciones gozadas",()->{try{if(employee.getValue()==null){warn("Seleccione un trabajador activo en la fecha indicada.");return;}repository.addVacation(companyId(),employee.getValue().nationalId(),date.getValue(),"GOZADO",parseAmount(days.getText()),note.getText());refreshVacations();refreshVacationPeriods(employee.getValue());refreshEmployeeVacations(employee.getValue());}catch(Exception ex){showError("No fue posible registrar vacaciones",ex);}});
        // Deletion is passed the current worker, which can be null when none is selected.
        Button deleteSelected=actionButton("Eliminar registro seleccionado",()->confirmDeleteVacation(employee.getValue()));
        // Recalculate refreshes the summary and reloads the active list before refreshing the
        // detail for the worker still selected.
        Button recalculate=actionButton("Recalcular",()->{refreshVacations();reloadActive.run();refreshVacationPeriods(employee.getValue());refreshEmployeeVacations(employee.getValue());});
        // Fills the active-employee selector once before the tab is shown.
        reloadActive.run();
        FlowPane controls=new FlowPane(8,8,new Label("Al:"),asOfPicker,new Label("Estado:"),vacationStatusBox,recalculate,new Label("Trabajador activo:"),employee,new Label("Fecha:"),date,new Label("Días:"),days,note,saveDays,deleteSelected);
        Label rule=new Label("El registro de nuevas vacaciones sólo permite trabajadores activos en la fecha seleccionada. Los trabajadores pasivos permanecen disponibles para consulta histórica mediante el filtro de estado."); rule.setWrapText(true); rule.getStyleClass().add("muted");
        VBox periodsBox=new VBox(6,sectionTitle("Detalle por períodos acumulados"),vacationPeriodTable);
        VBox eventsBox=new VBox(6,sectionTitle("Registros de vacaciones del trabajador"),vacationEventTable);
        // With a divider at 0.58, the periods table takes about 58% of the detail width and the
        // event list the rest.
        SplitPane detailSplit=new SplitPane(periodsBox,eventsBox); detailSplit.setDividerPositions(.58);
        // The vertical split gives the summary table the top 48% and the rule text with the detail
        // split the remaining 52%.
        SplitPane split=new SplitPane(vacationTable,new VBox(6,rule,detailSplit)); split.setOrientation(Orientation.VERTICAL); split.setDividerPositions(.48); VBox.setVgrow(split,Priority.ALWAYS); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Vacaciones"),controls,split); return box;
    }
    private Node buildProvisionTab() {
        // Recalculate, PDF and Excel all act on the month chosen in the shared provision selector.
        setupProvisionColumns(); Button refresh=actionButton("Recalcular",this::refreshProvisions); Button pdf=actionButton("PDF provisiones",this::exportProvisionsPdf); Button xlsx=actionButton("Excel provisiones",this::exportProvisionsXlsx); HBox controls=new HBox(8,new Label("Mes:"),provisionPeriodBox,refresh,pdf,xlsx); Label rule=new Label("Sólo se incluyen trabajadores que estuvieron laboralmente activos dentro del período seleccionado."); rule.setWrapText(true); rule.getStyleClass().add("muted"); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Provisiones laborales"),rule,controls,provisionTable); VBox.setVgrow(provisionTable, Priority.ALWAYS); return box;
    }
    private Node buildPayrollTab() {
        setupPayrollColumns(); setupConceptColumns(); setupAdjustmentColumns(); setupScheduleColumns(); setupAbsenceColumns();
        // An optional discount applied to the whole payroll. Both generate and preview read this
        // field when clicked.
        TextField discount=new TextField("0"); discount.setPrefWidth(90);
        Button generate=actionButton("Nuevo rol de pago",()->generatePayroll(discount)); generate.getStyleClass().add("primary-button");
        Button preview=actionButton("Vista previa / recalcular",()->previewPayroll(discount));
        Button open=actionButton("Abrir rol guardado",this::openSavedPayroll);
        Button deleteDraft=actionButton("Eliminar rol borrador",this::deleteDraftPayroll);
        Button close=actionButton("Cerrar período",this::closePayrollPeriod);
        Button reopen=actionButton("Reabrir período",this::reopenPayrollPeriod);
        Button gxlsx=actionButton("Excel rol global",this::exportGlobalPayrollXlsx),ixlsx=actionButton("Excel rol individual",this::exportIndividualPayrollXlsx),gpdf=actionButton("PDF rol global",this::exportGlobalPayrollPdf),ipdf=actionButton("PDF rol individual",this::exportIndividualPayrollPdf);
        // Passes null to editConcept from the button for a new concept. The cast fixes which
        // editConcept overload receives it.
        Button newConcept=actionButton("Nuevo concepto",() -> editConcept((LaborRepository.PayrollConcept) null));
        // Passes the selected catalog row, which is null when nothing is selected.
        Button editConcept=actionButton("Editar concepto",() -> editConcept(conceptTable.getSelectionModel().getSelectedItem()));
        Button seeConcept=actionButton("Ver tratamiento",this::showConceptDetail);
        Button toggleConcept=actionButton("Activar / desactivar",this::togglePayrollConceptActive);
        Button deleteConcept=actionButton("Eliminar concepto sin uso",this::deletePayrollConcept);
        Button applyConcept=actionButton("Aplicar concepto",this::applyConceptToPeriod);
        Button removeConcept=actionButton("Eliminar concepto aplicado",this::deleteAdjustment);
        Button schedule=actionButton("Programar cuotas",this::scheduleInstallments);
        Button cancelFuture=actionButton("Cancelar cuotas futuras",this::cancelSchedule);
        Button registerAbsence=actionButton("Registrar ausencia",this::registerAbsence);
        Button deleteAbsence=actionButton("Eliminar ausencia",this::deleteAbsence);
        observationArea.setWrapText(true); observationArea.setPrefRowCount(2); observationArea.setPrefWidth(680);
        observationArea.setPromptText("Seleccione un trabajador del rol y escriba aquí la observación que saldrá únicamente en su rol individual.");
        Button saveObservation=actionButton("Guardar observación",this::savePayrollObservation);
        payrollStatusLabel.getStyleClass().add("muted"); iessNoveltyCountLabel.getStyleClass().add("muted");
        // Changing the payroll month goes to onPayrollPeriodChanged. That handler is the single
        // entry point for per-month updates of this tab.
        payrollPeriodBox.setOnAction(e->onPayrollPeriodChanged(e));
        Label rule=new Label("Control secuencial: después del primer rol, no se procesa un período nuevo mientras el mes inmediato anterior no esté CERRADO. Un BORRADOR puede eliminarse o reemplazarse; un CERRADO conserva su fotografía histórica.");
        rule.setWrapText(true);
        FlowPane controls=new FlowPane(8,8,new Label("Mes:"),payrollPeriodBox,new Label("Estado:"),payrollStatusLabel,new Label("Control Novedades:"),iessNoveltyCountLabel,new Label("Descuento general opcional:"),discount,generate,preview,open,deleteDraft,close,reopen);
        FlowPane reports=new FlowPane(8,8,new Label("Formatos:"),gxlsx,ixlsx,gpdf,ipdf);
        // The hint label sits above the observation area and is kept as a field, so it can change
        // with the selected payroll row.
        HBox observationBox=new HBox(8,new VBox(3,new Label("Observación del trabajador seleccionado · solo rol individual"),hintLabel),observationArea,saveObservation);
        observationBox.setAlignment(Pos.CENTER_LEFT); HBox.setHgrow(observationArea,Priority.ALWAYS);
        FlowPane conceptToolbar=new FlowPane(8,8,newConcept,editConcept,seeConcept,toggleConcept,deleteConcept,applyConcept,removeConcept);
        SplitPane conceptSplit=new SplitPane(new VBox(6,sectionTitle("Catálogo de conceptos"),conceptTable),new VBox(6,sectionTitle("Conceptos / novedades del período"),adjustmentTable));
        conceptSplit.setDividerPositions(.5); conceptSplit.setPrefHeight(260); VBox conceptBox=new VBox(6,conceptToolbar,conceptSplit);
        VBox scheduleBox=new VBox(6,new HBox(8,schedule,cancelFuture),scheduleTable); VBox absenceBox=new VBox(6,new HBox(8,registerAbsence,deleteAbsence),new Label("REMUNERADA conserva el sueldo. NO_REMUNERADA reduce días/sueldo del período; el rol cerrado no permite cambios."),absenceTable);
        TitledPane conceptsPane=new TitledPane("Conceptos y novedades del período",conceptBox); TitledPane schedulePane=new TitledPane("Cuotas / préstamos",scheduleBox); TitledPane absencePane=new TitledPane("Ausencias",absenceBox);
        // The concept, installment and absence panels start collapsed, leaving height for the
        // payroll table, which grows to fill the box.
        for(TitledPane pane:List.of(conceptsPane,schedulePane,absencePane)) pane.setExpanded(false);
        VBox accessoryActions=new VBox(5,conceptsPane,schedulePane,absencePane); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Roles de pago"),rule,controls,reports,observationBox,accessoryActions,payrollTable); VBox.setVgrow(payrollTable, Priority.ALWAYS); return box;
    }
    private Node buildOvertimeTab() {
        // Overtime is recorded only for a worker active on the chosen date. The salary passed is
        // the one the repository returns for that worker and date, so later salary changes are not
        // taken from the current master. Hour fields start at "0". Deletion needs a selected row
        // and a confirmation. If the dialog is closed without a choice, showAndWait is empty and
        // orElse turns that into NO, so nothing is deleted. Refresh reloads the active list before
        // refreshing the table.
        setupOvertimeColumns(); ComboBox<LaborRepository.Employee> employee=new ComboBox<>(); employee.setPrefWidth(320); DatePicker date=new DatePicker(LocalDate.now()); TextField s50=new TextField("0"), s100=new TextField("0"), note=new TextField(); s50.setPrefWidth(65); s100.setPrefWidth(65); note.setPrefWidth(220); Runnable reloadActive=()->reloadActiveEmployees(employee,date.getValue()); date.valueProperty().addListener((o,v,n)->onOvertimeDateChanged(reloadActive,o,v,n)); reloadActive.run(); Button add=actionButton("Registrar",()->{LaborRepository.Employee e=employee.getValue();if(e==null){warn("Seleccione un trabajador activo en la fecha.");return;}repository.addOvertime(companyId(),e.nationalId(),date.getValue(),parseAmount(s50.getText()),parseAmount(s100.getText()),repository.salaryAt(companyId(),e.nationalId(),date.getValue()),note.getText());refreshOvertime();}); Button deleteOvertime=actionButton("Eliminar seleccionado",()->{LaborRepository.Overtime row=overtimeTable.getSelectionModel().getSelectedItem();if(row==null){warn("Seleccione la línea de horas extra que desea eliminar.");return;}Alert alert=new Alert(Alert.AlertType.CONFIRMATION,"Se eliminará la línea del "+row.date()+" · "+formatAmount(row.supplementaryHours())+" h 50% · "+formatAmount(row.extraordinaryHours())+" h 100%. ¿Continuar?",ButtonType.YES,ButtonType.NO);alert.initOwner(stage);alert.setHeaderText("Eliminar horas extra");if(alert.showAndWait().orElse(ButtonType.NO)!=ButtonType.YES)return;try{repository.deleteOvertime(companyId(),row.id());refreshOvertime();statusLabel.setText("Registro de horas extra eliminado.");}catch(Exception ex){showError("No fue posible eliminar horas extra",ex);}}); Button refresh=actionButton("Refrescar",()->{reloadActive.run();refreshOvertime();}); FlowPane controls=new FlowPane(8,8,new Label("Mes:"),overtimeMonthBox,refresh,new Label("Trabajador activo:"),employee,new Label("Fecha:"),date,new Label("Horas 50%:"),s50,new Label("Horas 100%:"),s100,note,add,deleteOvertime); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Horas suplementarias / extraordinarias"),controls,overtimeTable); VBox.setVgrow(overtimeTable, Priority.ALWAYS); return box;
    }
    private Node buildReserveTab() {
        // Both range ends start on the current month. Consultar reads the range and updates the
        // table and the running-total label.
        setupReserveColumns(); reserveFromBox.setValue(YearMonth.now()); reserveToBox.setValue(YearMonth.now()); Button refresh=actionButton("Consultar",this::refreshReserves); Label rule=new Label("Permite revisar uno o varios meses. Si existe un rol guardado, usa sus bases históricas; de lo contrario calcula con el maestro salarial y conceptos vigentes."); rule.setWrapText(true); FlowPane controls=new FlowPane(8,8,new Label("Desde:"),reserveFromBox,new Label("Hasta:"),reserveToBox,refresh,reserveTotalLabel); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Fondos de reserva"),rule,controls,reserveTable); VBox.setVgrow(reserveTable, Priority.ALWAYS); return box;
    }
    private Node buildSalaryHistoryTab() {
        // A single refresh button reloads the salary history table, which takes all remaining
        // height.
        setupSalaryHistoryColumns(); Button refresh=actionButton("Refrescar",this::refreshSalaryHistory); VBox box=sectionBox(); box.getChildren().addAll(sectionTitle("Historial salarial"),refresh,salaryHistoryTable); VBox.setVgrow(salaryHistoryTable, Priority.ALWAYS); return box;
    }
}

/*
 * Builds the JavaFX panel for the labor module, a VBox that shows one of two fixed tab sets
 * depending on the WorkspaceMode given at construction: payroll management or labor utilities. The
 * constructor builds the tabs first, then the header and the overflow tab menu, and finally loads
 * the company list; the menu depends on that order because it reads the tab list only once. Every
 * tab binds a TableView field and a set of selectors to action methods that call the labor
 * services. All of those services share one LaborRepository instance. The employee tab adds a
 * marked-ID set that bulk edits read separately from the table's own row selection.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.IessConsolidatedImporter;
import com.pritelor.taxengine.modules.labor.service.LaborCalculationService;
import com.pritelor.taxengine.modules.labor.service.LaborComplianceExportService;
import com.pritelor.taxengine.modules.labor.service.LaborDocumentService;
import com.pritelor.taxengine.modules.labor.service.LaborExcelReportService;
import com.pritelor.taxengine.modules.labor.service.LaborPayrollFormatService;
import com.pritelor.taxengine.modules.labor.service.LaborRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Panel del módulo laboral. Según el modo muestra las pestañas de gestión
 * laboral (nómina) o las de utilitarios laborales.
 */
public final class LaborWorkspacePane extends VBox {
    /**
     * Classpath resource added to every alert's dialog pane; when it cannot be found, alerts keep
     * the default look.
     */
    private static final String ALERTS_CSS = "/com/pritelor/taxengine/app.css";

    private final Stage stage;
    /**
     * May be null. Both the header button and the Novedades IESS tab check for null before running
     * it, so with null those buttons do nothing and raise no error.
     */
    private final Runnable openNoveltiesAction;

    /**
     * Divide el módulo laboral en dos experiencias: gestión de nómina y
     * utilitarios laborales.
     */
    public enum WorkspaceMode {
        /**
         * Selects the eight payroll tabs. It is also the fallback when a null mode is passed to
         * the constructor.
         */
        GESTION_LABORAL,
        /**
         * Selects the thirteen utility tabs and adds an "Abrir Novedades IESS" button to the
         * header's company row.
         */
        UTILITARIOS_LABORALES
    }

    /**
     * Fixed for the life of the pane, so the tab set and header text cannot switch after
     * construction; changing modes means building a new pane.
     */
    private final WorkspaceMode mode;
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    /**
     * Single repository instance handed to the importer, the calculation service and the Excel
     * report service, so data imported or saved through one is read from the same store by the
     * others.
     */
    private final LaborRepository repository = new LaborRepository();
    private final IessConsolidatedImporter iessImporter = new IessConsolidatedImporter(repository);
    private final LaborCalculationService calculationService = new LaborCalculationService(repository);
    private final LaborDocumentService documentService = new LaborDocumentService();
    /**
     * Receives both the shared repository and the same calculationService instance the tabs use,
     * so exported figures come from the same calculator as the on-screen tables.
     */
    private final LaborExcelReportService excelReportService = new LaborExcelReportService(repository, calculationService);
    /**
     * This service and the payroll format service below are built without the repository, so any
     * data they need must be passed to them per call.
     */
    private final LaborComplianceExportService complianceExportService = new LaborComplianceExportService();
    private final LaborPayrollFormatService payrollFormatService = new LaborPayrollFormatService();

    private final ComboBox<SriCompanyRepository.Company> companyBox = new ComboBox<>();
    private final Label statusLabel = new Label("Seleccione una empresa.");
    private final Label payrollStatusLabel = new Label("SIN ROL");
    private final Label iessNoveltyCountLabel = new Label("0 novedades IESS");
    private boolean refreshing = false;

    /**
     * Filled exactly once by buildTabs; the overflow menu built afterwards mirrors whatever tabs
     * it contains at that moment.
     */
    private final TabPane tabPane = new TabPane();
    private final TableView<IessPeriodSummary> iessSummaryTable = new TableView<>();
    private final TableView<LaborRepository.IessRow> iessImportTable = new TableView<>();
    private final TableView<LaborRepository.Employee> employeeTable = new TableView<>();
    private final TableView<LaborCalculationService.BenefitRow> decimoTercerTable = new TableView<>();
    private final TableView<LaborCalculationService.BenefitRow> decimoCuartoTable = new TableView<>();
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
     * Has the same row type as contractTable but is a separate view, so the Contratos and Alertas
     * tabs keep independent contents and selections.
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
     * Rows are the local CalendarEntry record (date, type, description) shown under the "Historial
     * completo" sub-tab of the employee history.
     */
    private final TableView<CalendarEntry> fullHistoryTable = new TableView<>();
    /**
     * Rows are the local EmployeeCost record, one per employee, combining salary, IESS
     * contributions, benefits, reserve and a net total.
     */
    private final TableView<EmployeeCost> provisionSummaryTable = new TableView<>();
    /**
     * Each year selector is created by its own createYearBox call, so the two benefit tabs and
     * the other year-based views keep separate selections.
     */
    private final ComboBox<Integer> decimoTercerYearCombo = createYearBox();
    private final ComboBox<Integer> decimoCuartoYearCombo = createYearBox();
    private final ComboBox<Integer> yearBox = createYearBox();
    /**
     * Starts as the text "0.00", so the profit base is a formatted string that has to be parsed
     * before use.
     */
    private final TextField profitBaseField = new TextField("0.00");
    private final ComboBox<Integer> dependentYearBox = createYearBox();
    private final ComboBox<YearMonth> provisionPeriodBox = createMonthBox();
    private final ComboBox<YearMonth> payrollPeriodBox = createMonthBox();
    private final ComboBox<YearMonth> overtimeMonthBox = createMonthBox();
    private final ComboBox<YearMonth> reserveFromBox = createMonthBox();
    private final ComboBox<YearMonth> reserveToBox = createMonthBox();
    private final Label reserveTotalLabel = new Label("Total fondo: 0.00");
    private final ComboBox<YearMonth> periodBox = createMonthBox();
    /**
     * LocalDate.now() is evaluated once when the pane is constructed; the default date does not
     * move forward if the panel stays open past midnight.
     */
    private final DatePicker asOfPicker = new DatePicker(LocalDate.now());
    private final TextField searchField = new TextField();
    private final TextField positionField = new TextField();
    private final ComboBox<String> statusCombo = new ComboBox<>();
    private final ComboBox<String> contractTypeBox = new ComboBox<>();
    /**
     * This and the next three pickers start with a null value, so by default the hire and exit
     * date filters are unset; each one triggers the employee refresh when it changes.
     */
    private final DatePicker dateFrom = new DatePicker();
    private final DatePicker dateTo = new DatePicker();
    private final DatePicker exitFromPicker = new DatePicker();
    private final DatePicker endDate = new DatePicker();
    private final Label historyHintLabel = new Label("Seleccione un trabajador.");
    private final ComboBox<String> vacationStatusBox = new ComboBox<>();
    private final TextArea observationArea = new TextArea();
    private final Label hintLabel = new Label("Seleccione un trabajador del rol.");
    /**
     * Holds national IDs, so marking the same worker twice counts once. For example, marking 5
     * visible rows and then marking again after filtering to 3 of them still leaves 5.
     * LinkedHashSet keeps the order in which workers were marked.
     */
    final Set<String> markedIds = new LinkedHashSet<>();
    private final ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>();
    private final ComboBox<LaborRepository.Employee> contractEmployeeBox = new ComboBox<>();

    /** Abre el panel en modo de gestión laboral. */
    public LaborWorkspacePane(Stage stage, Runnable openNoveltiesAction) {
        // Delegates with GESTION_LABORAL, so the two-argument form always opens the payroll tab
        // set.
        this(stage, openNoveltiesAction, WorkspaceMode.GESTION_LABORAL);
    }

    public LaborWorkspacePane(Stage stage, Runnable openNoveltiesAction, WorkspaceMode mode) {
        this.stage = stage;
        this.openNoveltiesAction = openNoveltiesAction;
        // A null mode falls back to payroll management, so later mode checks never see null.
        this.mode = mode == null ? WorkspaceMode.GESTION_LABORAL : mode;
        tabPane.getStyleClass().add("tabs-clean");

        setSpacing(12);
        setPadding(new Insets(16));
        // Zero minimum sizes let this pane shrink inside its parent below its children's preferred
        // sizes instead of forcing the window to grow.
        setMinWidth(0);
        setMinHeight(0);

        // Must run before buildTabMenu, which reads tabPane's tabs only once; tabs added after
        // that call would be missing from the "Más" menu.
        buildTabs();
        // Stacking order: header with company selector, overflow menu row, tabs, and the shared
        // status label at the bottom.
        getChildren().addAll(buildHeader(), buildTabMenu(), tabPane, statusLabel);
        // Gives all extra vertical space to the tab area, so the header and status label keep
        // their preferred heights.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // Runs last, after buildHeader has attached resetAndRefresh to companyBox, so any
        // selection change made while reloading reaches that handler.
        reloadCompanies();
    }

    private Node buildHeader() {
        VBox box = new VBox(10);

        // This flag alone chooses the title, the subtitle and whether the extra "Abrir Novedades
        // IESS" button is added.
        boolean utilities = mode == WorkspaceMode.UTILITARIOS_LABORALES;
        Label title = new Label(utilities ? "UTILITARIOS LABORALES" : "GESTIÓN LABORAL");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label(utilities
                ? "Herramientas complementarias: Novedades IESS, Consolidado IESS, décimos, utilidades, cargas familiares, liquidaciones, contratos, certificados, alertas y conciliaciones."
                : "Núcleo operativo de nómina: maestro de trabajadores, roles de pago, provisiones, horas suplementarias/extraordinarias, vacaciones, fondos de reserva e historial salarial. Puede trabajar de forma manual aunque no exista un Consolidado IESS.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        companyBox.setPrefWidth(390);
        // The company selector drives the whole pane: a change is routed to resetAndRefresh,
        // which the tabs depend on for the active company.
        companyBox.setOnAction(this::resetAndRefresh);
        Button refreshCompaniesButton = createButton("Refrescar empresas", this::reloadCompanies);
        Button newCompanyButton = createButton("Nueva empresa", this::createCompany);

        HBox companyRow = new HBox(8, new Label("Empresa:"), companyBox, refreshCompaniesButton, newCompanyButton);
        if (utilities) {
            // Added only in utilities mode; payroll mode has no direct way to open Novedades IESS
            // from the header.
            companyRow.getChildren().add(createButton("Abrir Novedades IESS", () -> {
                if (openNoveltiesAction != null) {
                    openNoveltiesAction.run();
                }
            }));
        }
        companyRow.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(title, subtitle, companyRow);
        return box;
    }

    /**
     * Menú con todas las pestañas; con más de siete pestañas solo se muestra
     * cuando el panel es más angosto que 1250 px.
     */
    private Node buildTabMenu() {
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_RIGHT);
        MenuButton menu = new MenuButton("Más ▾");
        menu.getStyleClass().addAll("secondary-button", "overflow-menu");
        // Builds one menu item per tab, captured per iteration, so each item activates its own tab
        // through selectTab.
        for (Tab tab : tabPane.getTabs()) {
            MenuItem item = new MenuItem(tab.getText());
            item.setOnAction(e -> selectTab(tab, e));
            menu.getItems().add(item);
        }
        row.getChildren().add(menu);
        // Payroll mode has 8 tabs and utilities mode has 13, so both take this branch and the else
        // branch is not reached with the current tab sets.
        if (tabPane.getTabs().size() > 7) {
            // Bound to this pane's width, not the TabPane's, and re-evaluated on every resize. For
            // example, at 1200 px the menu shows, and at 1300 px it hides.
            row.visibleProperty().bind(widthProperty().lessThan(1250));
            // Binding managed to visible removes the hidden row from layout, so it leaves no empty
            // strip above the tabs.
            row.managedProperty().bind(row.visibleProperty());
        } else {
            row.setVisible(false);
            row.setManaged(false);
        }
        return row;
    }

    private void buildTabs() {
        // Only one branch runs, so createSettingsPane is called once per pane even though both
        // modes include a "Configuración" tab.
        if (mode == WorkspaceMode.GESTION_LABORAL) {
            tabPane.getTabs().addAll(
                    createTab("Empleados", buildEmployeesTab()),
                    createTab("Roles de pago", buildPayrollTab()),
                    createTab("Roles de provisiones", buildProvisionTab()),
                    createTab("Horas suplementarias / extraordinarias", buildOvertimeTab()),
                    createTab("Control y cálculo de vacaciones", buildVacationTab()),
                    createTab("Fondos de reserva", buildReserveTab()),
                    createTab("Historial salarial", buildSalaryHistoryTab()),
                    createTab("Configuración", createSettingsPane()));
            // Stops payroll mode from also receiving the utility tabs appended below.
            return;
        }
        tabPane.getTabs().addAll(
                createTab("Novedades IESS", buildNoveltiesTab()),
                createTab("Resumen IESS", buildIessSummaryTab()),
                createTab("Importar Consolidado IESS", buildIessImportTab()),
                createTab("Décimo tercero", buildDecimoTercerTab()),
                createTab("Décimo cuarto", buildDecimoCuartoTab()),
                createTab("Utilidades", buildProfitTab()),
                createTab("Cargas familiares", buildDependentTab()),
                createTab("Liquidaciones", buildLiquidationTab()),
                createTab("Contratos", createContractPane()),
                createTab("Alertas", createContractAlertsPane()),
                createTab("Certificados", createCertificatesPane()),
                createTab("Conciliación contable", createReconciliationPane()),
                createTab("Configuración", createSettingsPane()));
    }

    /**
     * The tab holds no data of its own; its only action is running openNoveltiesAction, with the
     * same null check as the header button.
     */
    private Node buildNoveltiesTab() {
        VBox box = createPaneBox();
        Label info = new Label("Novedades IESS forma parte de Utilitarios Laborales y puede utilizarse de manera totalmente independiente para control, consulta y reportería. No requiere que la empresa maneje roles de pago y no modifica ningún rol histórico guardado. Los roles solo cambian mediante una acción explícita dentro de Gestión Laboral.");
        info.setWrapText(true);
        Button open = createButton("Abrir Novedades IESS", () -> {
            if (openNoveltiesAction != null) {
                openNoveltiesAction.run();
            }
        });
        box.getChildren().addAll(sectionTitle("Novedades IESS"), info, open);
        return box;
    }

    private Node buildIessSummaryTab() {
        // Columns are configured before the table is placed in the layout, and only once, since
        // each tab builder runs once per pane.
        setupPeriodColumns();
        VBox box = createPaneBox();
        Label info = new Label("El Consolidado IESS y Novedades pueden usarse solo como control y reportería. Si además se utiliza Gestión Laboral para nómina, los datos importados sirven como referencia para comparar cálculos; un rol ya guardado conserva su fotografía histórica y un período cerrado no se recalcula automáticamente.");
        info.setWrapText(true);
        Label note = new Label("Control: la primera fecha detectada en IESS se marca como referencial. Confírmela en Empleados antes de liquidaciones, vacaciones o cálculos proporcionales.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        // Both buttons act on whole-company data (full refresh and Excel report), not on the
        // summary table's selection.
        Button refresh = createButton("Actualizar todo", this::refreshAll);
        Button excelReport = createButton("Exportar reporte laboral Excel", this::exportLaborReport);
        box.getChildren().addAll(sectionTitle("Resumen del Consolidado IESS"), info, note,
                new HBox(8, refresh, excelReport), iessSummaryTable);
        VBox.setVgrow(iessSummaryTable, Priority.ALWAYS);
        return box;
    }

    private Node buildIessImportTab() {
        // Sets the columns for iessImportTable. Importing and refreshing are separate buttons, so
        // the view changes only when one of the two is pressed.
        setupIessColumns();
        Button importButton = createButton("Importar Consolidado IESS (.xls/.xlsx)", this::importIessConsolidated);
        Button refresh = createButton("Refrescar vista", this::refreshIessRows);

        VBox box = createPaneBox();
        box.getChildren().addAll(
                sectionTitle("Consolidado de Planillas IESS"),
                new HBox(8, importButton, refresh),
                iessImportTable
        );
        VBox.setVgrow(iessImportTable, Priority.ALWAYS);
        return box;
    }

    private Node buildEmployeesTab() {
        // Configures the employee table and both history sub-tables up front, because the
        // selection listener added below fills the history tables as rows are chosen.
        setupEmployeeColumns();
        setupRelationColumns();
        setupMovementColumns();
        // Multiple row selection is independent of markedIds; per the on-screen hint, bulk mode
        // changes apply only to marked workers, not to selected rows.
        employeeTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        searchField.setPromptText("Cédula o nombre");
        searchField.setPrefWidth(210);
        positionField.setPromptText("Cargo");
        positionField.setPrefWidth(150);
        statusCombo.setItems(FXCollections.observableArrayList("ACTIVOS", "PASIVOS", "TODOS"));
        statusCombo.setValue("ACTIVOS");
        List<String> contractOptions = new ArrayList<>();
        contractOptions.add("TODOS");
        contractOptions.addAll(documentService.contractTypes());
        contractTypeBox.setItems(FXCollections.observableArrayList(contractOptions));
        contractTypeBox.setValue("TODOS");
        contractTypeBox.setPrefWidth(220);

        // One Runnable is shared by every filter listener, so any change to text, status, contract
        // type or date re-runs the same full table refresh.
        Runnable refresh = this::refreshEmployeeTable;
        searchField.textProperty().addListener((o, a, b) -> runOnTextChange(refresh, o, a, b));
        positionField.textProperty().addListener((o, a, b) -> runOnTextChange(refresh, o, a, b));
        statusCombo.setOnAction(event -> runAction(refresh, event));
        contractTypeBox.setOnAction(event -> runAction(refresh, event));
        // The four date pickers share one listener type, so clearing any of them also refreshes
        // the table.
        for (DatePicker picker : List.of(dateFrom, dateTo, exitFromPicker, endDate)) {
            picker.valueProperty().addListener((o, a, b) -> runOnDateChange(refresh, o, a, b));
        }

        // These bulk selectors are local and start with no value; a selector left on its "Sin
        // cambio" prompt passes null to applyBulkModes for that setting.
        ComboBox<LaborRepository.Region> bulkRegionBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.Region.values()));
        bulkRegionBox.setPromptText("Sin cambio");
        ComboBox<LaborRepository.PaymentMode> bulkThirteenthBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        bulkThirteenthBox.setPromptText("Sin cambio");
        ComboBox<LaborRepository.PaymentMode> bulkFourteenthBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.PaymentMode.values()));
        bulkFourteenthBox.setPromptText("Sin cambio");
        ComboBox<LaborRepository.ReserveMode> bulkReserveBox = new ComboBox<>(FXCollections.observableArrayList(LaborRepository.ReserveMode.values()));
        bulkReserveBox.setPromptText("Sin cambio");

        // Marks only the rows currently in the table, that is, the result of the active filters,
        // and adds to any marks already present.
        Button markVisibleButton = createButton("Marcar visibles", () -> {
            for (LaborRepository.Employee employee : employeeTable.getItems()) {
                markedIds.add(employee.nationalId());
            }
            // markedIds is a plain set that the table does not observe, so an explicit refresh is
            // needed to redraw the mark column.
            employeeTable.refresh();
            statusLabel.setText("Marcados: " + markedIds.size() + " trabajador(es).");
        });
        // Unlike marking, clearing does not update statusLabel, so the last "Marcados" count can
        // stay on screen after every mark is removed.
        Button unmarkAllButton = createButton("Desmarcar todos", () -> {
            markedIds.clear();
            employeeTable.refresh();
        });
        // The four selector values are read when the button is clicked, not when the tab is built.
        Button applyBulkButton = createButton("Aplicar a marcados", () -> applyBulkModes(bulkRegionBox.getValue(), bulkThirteenthBox.getValue(), bulkFourteenthBox.getValue(), bulkReserveBox.getValue()));
        Button newEmployeeButton = createButton("Nuevo trabajador", this::addEmployee);
        Button editEmployeeButton = createButton("Editar trabajador", this::editEmployee);
        Button reentryButton = createButton("Registrar reingreso", this::registerReentry);
        Button clearFiltersButton = createButton("Limpiar filtros", this::clearFilters);
        Button refreshButton = createButton("Refrescar", this::refreshEmployeeTable);

        // Fires on every change of the focused row, including a change to null when the selection
        // is cleared or the items are replaced.
        employeeTable.getSelectionModel().selectedItemProperty().addListener(this::onEmployeeSelected);

        FlowPane filters = new FlowPane(8, 8,
                new Label("Buscar:"), searchField,
                new Label("Estado:"), statusCombo,
                new Label("Contrato:"), contractTypeBox,
                new Label("Cargo:"), positionField,
                new Label("Ingreso desde:"), dateFrom, new Label("hasta:"), dateTo,
                new Label("Salida desde:"), exitFromPicker, new Label("hasta:"), endDate,
                clearFiltersButton);
        FlowPane actions = new FlowPane(8, 8,
                newEmployeeButton, reentryButton, editEmployeeButton, markVisibleButton, unmarkAllButton,
                new Label("Región:"), bulkRegionBox,
                new Label("13ro:"), bulkThirteenthBox,
                new Label("14to:"), bulkFourteenthBox,
                new Label("Fondos:"), bulkReserveBox,
                applyBulkButton,
                refreshButton);
        Label actionHint = new Label("Los cambios masivos se aplican únicamente a trabajadores marcados en la primera columna. Deje un selector en 'Sin cambio' para conservar su valor actual.");
        actionHint.setWrapText(true);
        actionHint.getStyleClass().add("muted");

        historyHintLabel.setWrapText(true);
        historyHintLabel.getStyleClass().add("muted");
        TabPane historyTabs = new TabPane();
        // Closing is disabled so the two history sub-tabs cannot be removed, since they are
        // created only once here.
        historyTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        historyTabs.getTabs().addAll(
                new Tab("Relaciones laborales", relationTable),
                new Tab("Historial completo", fullHistoryTable));
        VBox historyBox = new VBox(6, sectionTitle("Historial del trabajador"), historyHintLabel, historyTabs);
        VBox.setVgrow(historyTabs, Priority.ALWAYS);
        // Vertical split with the employee table taking the top 60% and the history pane the rest.
        SplitPane split = new SplitPane(employeeTable, historyBox);
        split.setOrientation(Orientation.VERTICAL);
        split.setDividerPositions(0.60);

        VBox box = createPaneBox();
        box.getChildren().addAll(sectionTitle("Maestro de empleados"), filters, actions, actionHint, split);
        VBox.setVgrow(split, Priority.ALWAYS);
        return box;
    }

    /**
     * Every action on this tab passes the code "D13" and reads the year selector at click time, so
     * changing the year redirects the next action without a recalculation.
     */
    private Node buildDecimoTercerTab() {
        setupBenefitColumns(decimoTercerTable);
        Button calculate = createButton("Recalcular", this::refreshThirteenth);
        Button manual = createButton("Ingreso manual", () -> addManualBenefit("D13", decimoTercerYearCombo.getValue(), decimoTercerTable));
        Button removeManual = createButton("Eliminar manual", () -> removeManualBenefit("D13", decimoTercerYearCombo.getValue(), decimoTercerTable));
        Button backupCsv = createButton("CSV respaldo", () -> exportBenefitCsv("D13", decimoTercerYearCombo.getValue(), decimoTercerTable));
        Button officialCsv = createButton("CSV desde plantilla oficial", () -> exportOfficialBenefitCsv("D13", decimoTercerYearCombo.getValue(), decimoTercerTable));
        FlowPane toolbar = new FlowPane(8, 8,
                new Label("Año de pago:"), decimoTercerYearCombo, calculate, manual, removeManual, backupCsv, officialCsv);
        Label info = new Label("Puede crear/corregir valores manuales y generar CSV. Para carga al Ministerio use el archivo modelo vigente: GESTIÓN 360 conserva su encabezado, orden y codificación y reporta columnas no reconocidas.");
        info.setWrapText(true);
        info.getStyleClass().add("muted");
        VBox box = createPaneBox();
        box.getChildren().addAll(sectionTitle("Décimo tercero"), info, toolbar, decimoTercerTable);
        VBox.setVgrow(decimoTercerTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Mirrors the thirteenth-salary tab with the code "D14" and its own year selector and table.
     */
    private Node buildDecimoCuartoTab() {
        setupBenefitColumns(decimoCuartoTable);
        Button calculate = createButton("Recalcular", this::refreshFourteenth);
        Button manual = createButton("Ingreso manual", () -> addManualBenefit("D14", decimoCuartoYearCombo.getValue(), decimoCuartoTable));
        Button removeManual = createButton("Eliminar manual", () -> removeManualBenefit("D14", decimoCuartoYearCombo.getValue(), decimoCuartoTable));
        Button backupCsv = createButton("CSV respaldo", () -> exportBenefitCsv("D14", decimoCuartoYearCombo.getValue(), decimoCuartoTable));
        Button officialCsv = createButton("CSV desde plantilla oficial", () -> exportOfficialBenefitCsv("D14", decimoCuartoYearCombo.getValue(), decimoCuartoTable));
        FlowPane toolbar = new FlowPane(8, 8,
                new Label("Año de pago:"), decimoCuartoYearCombo, calculate, manual, removeManual, backupCsv, officialCsv);
        Label info = new Label("Puede crear/corregir valores manuales y generar CSV. Para carga al Ministerio use el archivo modelo vigente: GESTIÓN 360 conserva su encabezado, orden y codificación y reporta columnas no reconocidas.");
        info.setWrapText(true);
        info.getStyleClass().add("muted");
        VBox box = createPaneBox();
        box.getChildren().addAll(sectionTitle("Décimo cuarto"), info, toolbar, decimoCuartoTable);
        VBox.setVgrow(decimoCuartoTable, Priority.ALWAYS);
        return box;
    }

    /**
     * The calculate, ministry-data and CSV buttons all act on the shared year selector and
     * base-profit field. The field starts at "0.00" and is 130 pixels wide.
     */
    private Node buildProfitTab() {
        setupProfitColumns();
        Button calculate = createButton("Calcular utilidades", this::refreshProfits);
        Button ministry = createButton("Datos Ministerio", this::editMinistryData);
        Button csv = createButton("Generar CSV desde plantilla oficial", this::exportProfitCsv);
        profitBaseField.setPrefWidth(130);
        Label guidance = new Label("Ingrese la utilidad líquida/base a distribuir. El sistema distribuye 10% por tiempo y 5% por tiempo × cargas elegibles. Para el CSV, descargue primero el archivo ejemplo vigente del sistema de Salarios del Ministerio; GESTIÓN 360 conserva ese encabezado y completa las columnas reconocidas.");
        guidance.setWrapText(true);
        // FlowPane wraps the controls onto new lines when the pane is narrow, with 8-pixel gaps
        // both ways.
        FlowPane controls = new FlowPane(8,8, new Label("Año:"), yearBox, new Label("Utilidad base:"), profitBaseField, calculate, ministry, csv);
        // Vgrow lets the profit table take all spare height below the controls.
        VBox box = createPaneBox(); box.getChildren().addAll(sectionTitle("Participación de utilidades"), guidance, controls, profitTable); VBox.setVgrow(profitTable, Priority.ALWAYS); return box;
    }
    private Node buildDependentTab() {
        // The employee selector is local to this tab, so only this tab's add and refresh buttons,
        // which capture it, can reload or read it.
        setupDependentColumns(); ComboBox<LaborRepository.Employee> employee=new ComboBox<>(); employee.setPrefWidth(340);
        // Refresh reloads the employee list before refreshing dependents, so newly added workers
        // appear in the selector along with the updated table. The year selector's change handler
        // is set here, once, when the tab is built.
        dependentYearBox.setOnAction(e -> refreshDependentsAction(e)); Button add=createButton("Agregar carga familiar",()->addDependent(employee)); Button refresh=createButton("Refrescar",()->{reloadEmployees(employee);refreshDependents();});
        reloadEmployees(employee); HBox filter=new HBox(8,new Label("Año:"),dependentYearBox,new Label("Trabajador:"),employee,add,refresh); filter.setAlignment(Pos.CENTER_LEFT); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Cargas familiares por trabajador y año"),filter,dependentTable); VBox.setVgrow(dependentTable, Priority.ALWAYS); return box;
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
        Runnable calculate=()->{ if(employeeBox.getValue()==null){showInfo("Seleccione un trabajador.");return;} try{LaborCalculationService.LiquidationResult r=calculationService.liquidation(companyId(),employeeBox.getValue(),date.getValue(),cause.getValue(),parseMoney(pending.getText()),parseMoney(other.getText()),parseMoney(discount.getText()));liquidationTable.getItems().setAll(r);statusLabel.setText(r.warning());}catch(Exception ex){showError("No fue posible calcular la liquidación",ex);}};
        Button refresh=createButton("Refrescar empleados",()->reloadEmployees(employeeBox)); Button calculateButton=createButton("Calcular liquidación",calculate); Button xlsx=createButton("Exportar respaldo Excel",this::exportLiquidationXlsx);
        // The calculate runnable is handed to the selection handler. Per the on-screen note,
        // picking a worker recalculates right away, using whatever date, cause and amounts are on
        // the form.
        employeeBox.setOnAction(e->runIfEmployeeSelected(calculate,e));
        // The employee list is loaded once while the tab is built. Later changes to staff need the
        // "Refrescar empleados" button.
        reloadEmployees(employeeBox); FlowPane controls=new FlowPane(8,8,new Label("Trabajador:"),employeeBox,refresh,new Label("Salida:"),date,new Label("Causa:"),cause,new Label("Sueldo pendiente:"),pending,new Label("Otros ingresos:"),other,new Label("Descuentos:"),discount,calculateButton,xlsx); Label warning=new Label("La liquidación se recalcula al seleccionar trabajador. Las causales están parametrizadas de forma explícita; el resultado continúa siendo referencial y debe revisarse antes del acta de finiquito."); warning.setWrapText(true); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Liquidación de haberes"),warning,controls,liquidationTable); VBox.setVgrow(liquidationTable, Priority.ALWAYS); return box;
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
        employee.setOnAction(e->refreshEmployeeOnAction(employee,e)); date.valueProperty().addListener((o,v,n)->runOnDateChange(reloadActive,o,v,n));
        vacationStatusBox.setOnAction(e->refreshVacationsAction(e)); asOfPicker.valueProperty().addListener((o,v,n)->refreshOnDateChange(employee,o,v,n));
        // Records enjoyed days with type "GOZADO", using the day count parsed from the text field
        // and the note. It then refreshes the summary, the period detail and the event list, in
        // that order, so all three show the new record. A missing worker stops before any write,
        // and any failure is shown as an error.
        Button saveDays=createButton("Registrar vacaciones gozadas",()->{try{if(employee.getValue()==null){showInfo("Seleccione un trabajador activo en la fecha indicada.");return;}repository.addVacation(companyId(),employee.getValue().nationalId(),date.getValue(),"GOZADO",parseMoney(days.getText()),note.getText());refreshVacations();refreshVacationPeriods(employee.getValue());refreshEmployeeVacations(employee.getValue());}catch(Exception ex){showError("No fue posible registrar vacaciones",ex);}});
        // Deletion is passed the current worker, which can be null when none is selected.
        Button deleteSelected=createButton("Eliminar registro seleccionado",()->confirmDeleteVacation(employee.getValue()));
        // Recalculate refreshes the summary and reloads the active list before refreshing the
        // detail for the worker still selected.
        Button recalculate=createButton("Recalcular",()->{refreshVacations();reloadActive.run();refreshVacationPeriods(employee.getValue());refreshEmployeeVacations(employee.getValue());});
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
        SplitPane split=new SplitPane(vacationTable,new VBox(6,rule,detailSplit)); split.setOrientation(Orientation.VERTICAL); split.setDividerPositions(.48); VBox.setVgrow(split,Priority.ALWAYS); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Vacaciones"),controls,split); return box;
    }
    private Node buildProvisionTab() {
        // Recalculate, PDF and Excel all act on the month chosen in the shared provision selector.
        setupProvisionColumns(); Button refresh=createButton("Recalcular",this::refreshProvisions); Button pdf=createButton("PDF provisiones",this::exportProvisionsPdf); Button xlsx=createButton("Excel provisiones",this::exportProvisionsXlsx); HBox controls=new HBox(8,new Label("Mes:"),provisionPeriodBox,refresh,pdf,xlsx); Label rule=new Label("Sólo se incluyen trabajadores que estuvieron laboralmente activos dentro del período seleccionado."); rule.setWrapText(true); rule.getStyleClass().add("muted"); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Provisiones laborales"),rule,controls,provisionTable); VBox.setVgrow(provisionTable, Priority.ALWAYS); return box;
    }
    private Node buildPayrollTab() {
        setupPayrollColumns(); setupConceptColumns(); setupAdjustmentColumns(); setupScheduleColumns(); setupAbsenceColumns();
        // An optional discount applied to the whole payroll. Both generate and preview read this
        // field when clicked.
        TextField discount=new TextField("0"); discount.setPrefWidth(90);
        Button generate=createButton("Nuevo rol de pago",()->generatePayroll(discount)); generate.getStyleClass().add("primary-button");
        Button preview=createButton("Vista previa / recalcular",()->previewPayroll(discount));
        Button open=createButton("Abrir rol guardado",this::openSavedPayroll);
        Button deleteDraft=createButton("Eliminar rol borrador",this::deleteDraftPayroll);
        Button close=createButton("Cerrar período",this::closePayrollPeriod);
        Button reopen=createButton("Reabrir período",this::reopenPayrollPeriod);
        Button gxlsx=createButton("Excel rol global",this::exportGlobalPayrollXlsx),ixlsx=createButton("Excel rol individual",this::exportIndividualPayrollXlsx),gpdf=createButton("PDF rol global",this::exportGlobalPayrollPdf),ipdf=createButton("PDF rol individual",this::exportIndividualPayrollPdf);
        // Passes null to editConcept from the button for a new concept. The cast fixes which
        // editConcept overload receives it.
        Button newConcept=createButton("Nuevo concepto",() -> editConcept((LaborRepository.PayrollConcept) null));
        // Passes the selected catalog row, which is null when nothing is selected.
        Button editConcept=createButton("Editar concepto",() -> editConcept(conceptTable.getSelectionModel().getSelectedItem()));
        Button seeConcept=createButton("Ver tratamiento",this::showConceptDetail);
        Button toggleConcept=createButton("Activar / desactivar",this::togglePayrollConceptActive);
        Button deleteConcept=createButton("Eliminar concepto sin uso",this::deletePayrollConcept);
        Button applyConcept=createButton("Aplicar concepto",this::applyConceptToPeriod);
        Button removeConcept=createButton("Eliminar concepto aplicado",this::deleteAdjustment);
        Button schedule=createButton("Programar cuotas",this::scheduleInstallments);
        Button cancelFuture=createButton("Cancelar cuotas futuras",this::cancelSchedule);
        Button registerAbsence=createButton("Registrar ausencia",this::registerAbsence);
        Button deleteAbsence=createButton("Eliminar ausencia",this::deleteAbsence);
        observationArea.setWrapText(true); observationArea.setPrefRowCount(2); observationArea.setPrefWidth(680);
        observationArea.setPromptText("Seleccione un trabajador del rol y escriba aquí la observación que saldrá únicamente en su rol individual.");
        Button saveObservation=createButton("Guardar observación",this::savePayrollObservation);
        payrollStatusLabel.getStyleClass().add("muted"); iessNoveltyCountLabel.getStyleClass().add("muted");
        // Changing the payroll month goes to reloadAll. That handler is the single
        // entry point for per-month updates of this tab.
        payrollPeriodBox.setOnAction(e->reloadAll(e));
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
        VBox accessoryActions=new VBox(5,conceptsPane,schedulePane,absencePane); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Roles de pago"),rule,controls,reports,observationBox,accessoryActions,payrollTable); VBox.setVgrow(payrollTable, Priority.ALWAYS); return box;
    }
    private Node buildOvertimeTab() {
        // Overtime is recorded only for a worker active on the chosen date. The salary passed is
        // the one the repository returns for that worker and date, so later salary changes are not
        // taken from the current master. Hour fields start at "0". Deletion needs a selected row
        // and a confirmation. If the dialog is closed without a choice, showAndWait is empty and
        // orElse turns that into NO, so nothing is deleted. Refresh reloads the active list before
        // refreshing the table.
        setupOvertimeColumns(); ComboBox<LaborRepository.Employee> employee=new ComboBox<>(); employee.setPrefWidth(320); DatePicker date=new DatePicker(LocalDate.now()); TextField s50=new TextField("0"), s100=new TextField("0"), note=new TextField(); s50.setPrefWidth(65); s100.setPrefWidth(65); note.setPrefWidth(220); Runnable reloadActive=()->reloadActiveEmployees(employee,date.getValue()); date.valueProperty().addListener((o,v,n)->runOnDateChange(reloadActive,o,v,n)); reloadActive.run(); Button add=createButton("Registrar",()->{LaborRepository.Employee e=employee.getValue();if(e==null){showInfo("Seleccione un trabajador activo en la fecha.");return;}repository.addOvertime(companyId(),e.nationalId(),date.getValue(),parseMoney(s50.getText()),parseMoney(s100.getText()),repository.salaryAt(companyId(),e.nationalId(),date.getValue()),note.getText());refreshOvertime();}); Button deleteOvertime=createButton("Eliminar seleccionado",()->{LaborRepository.Overtime row=overtimeTable.getSelectionModel().getSelectedItem();if(row==null){showInfo("Seleccione la línea de horas extra que desea eliminar.");return;}Alert alert=new Alert(Alert.AlertType.CONFIRMATION,"Se eliminará la línea del "+row.date()+" · "+formatMoney(row.supplementaryHours())+" h 50% · "+formatMoney(row.extraordinaryHours())+" h 100%. ¿Continuar?",ButtonType.YES,ButtonType.NO);alert.initOwner(stage);alert.setHeaderText("Eliminar horas extra");if(alert.showAndWait().orElse(ButtonType.NO)!=ButtonType.YES)return;try{repository.deleteOvertime(companyId(),row.id());refreshOvertime();statusLabel.setText("Registro de horas extra eliminado.");}catch(Exception ex){showError("No fue posible eliminar horas extra",ex);}}); Button refresh=createButton("Refrescar",()->{reloadActive.run();refreshOvertime();}); FlowPane controls=new FlowPane(8,8,new Label("Mes:"),overtimeMonthBox,refresh,new Label("Trabajador activo:"),employee,new Label("Fecha:"),date,new Label("Horas 50%:"),s50,new Label("Horas 100%:"),s100,note,add,deleteOvertime); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Horas suplementarias / extraordinarias"),controls,overtimeTable); VBox.setVgrow(overtimeTable, Priority.ALWAYS); return box;
    }
    private Node buildReserveTab() {
        // Both range ends start on the current month. Consultar reads the range and updates the
        // table and the running-total label.
        setupReserveColumns(); reserveFromBox.setValue(YearMonth.now()); reserveToBox.setValue(YearMonth.now()); Button refresh=createButton("Consultar",this::refreshReserves); Label rule=new Label("Permite revisar uno o varios meses. Si existe un rol guardado, usa sus bases históricas; de lo contrario calcula con el maestro salarial y conceptos vigentes."); rule.setWrapText(true); FlowPane controls=new FlowPane(8,8,new Label("Desde:"),reserveFromBox,new Label("Hasta:"),reserveToBox,refresh,reserveTotalLabel); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Fondos de reserva"),rule,controls,reserveTable); VBox.setVgrow(reserveTable, Priority.ALWAYS); return box;
    }
    private Node buildSalaryHistoryTab() {
        // A single refresh button reloads the salary history table, which takes all remaining
        // height.
        setupSalaryHistoryColumns(); Button refresh=createButton("Refrescar",this::refreshSalaryHistory); VBox box=createPaneBox(); box.getChildren().addAll(sectionTitle("Historial salarial"),refresh,salaryHistoryTable); VBox.setVgrow(salaryHistoryTable, Priority.ALWAYS); return box;
    }

    /**
     * Assembles the contract generation form. The employee, contract type and dates are combined
     * with the editable template text into Word and PDF files, and each generated contract is then
     * recorded in the repository and listed in contractTable.
     */
    private Node createContractPane() {
        setupContractColumns();
        contractEmployeeBox.setPrefWidth(330);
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

        reloadEmployees(contractEmployeeBox);
        // Changing the type hands the template area to the handler, which can replace the editable
        // text for the new type.
        contractTypeBox.setOnAction(event ->
                showContractTemplate(templateArea, contractTypeBox, event)
        );
        // Picking an employee hands both date pickers to the handler, which can propose that
        // employee's dates.
        contractEmployeeBox.setOnAction(event ->
                fillDatesFromEmployee(startPicker, endPicker, event)
        );

        // Both a company and an employee are required. Cancelling the folder chooser aborts
        // silently, and any exception during file generation or storage is reported through
        // showError instead of propagating.
        Button generateButton = createButton("Generar Word + PDF", () -> {
            try {
                LaborRepository.Employee employee = contractEmployeeBox.getValue();
                SriCompanyRepository.Company company = selectedCompany();
                if (employee == null || company == null) {
                    showInfo("Seleccione empresa y trabajador.");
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
                showInfo("Contrato generado:\n" + files.docx() + "\n" + files.pdf());
            } catch (Exception e) {
                showError("No fue posible generar el contrato", e);
            }
        });

        // Refresh covers both the employee list and the contract list, matching the hint label
        // shown under the form.
        Button refreshButton = createButton("Refrescar", () -> {
            reloadEmployees(contractEmployeeBox);
            refreshContracts();
        });

        FlowPane formPane = new FlowPane(
                8, 8,
                new Label("Trabajador:"), contractEmployeeBox,
                new Label("Tipo:"), contractTypeBox,
                new Label("Inicio:"), startPicker,
                new Label("Fin opcional:"), endPicker,
                generateButton,
                refreshButton
        );

        VBox container = createPaneBox();
        container.getChildren().addAll(
                sectionTitle("Generación de contratos"),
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

        VBox container = createPaneBox();
        container.getChildren().addAll(
                sectionTitle("Alertas de vencimiento de contratos"),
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
                    showInfo("Seleccione empresa y trabajador.");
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
                showInfo("Certificado generado:\n" + files.docx() + "\n" + files.pdf());
            } catch (Exception e) {
                showError("No fue posible generar el certificado", e);
            }
        });

        VBox container = createPaneBox();
        container.getChildren().addAll(
                sectionTitle("Certificados laborales"),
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

        VBox container = createPaneBox();
        container.getChildren().addAll(
                sectionTitle("Conciliación contable"),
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
            if (!requireCompany()) {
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
            if (!requireCompany()) {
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

        VBox container = createPaneBox();
        container.getChildren().addAll(
                sectionTitle("Parámetros laborales"),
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
        if (!requireCompany()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            showInfo("Seleccione el mes del rol.");
            return;
        }
        try {
            // Any exception thrown by this check lands in the catch below and is reported, so
            // nothing is calculated for a month the repository rejects.
            repository.assertCanProcessPayroll(companyId(), period);
            // The closed check runs before the replace prompt, so a closed month is never offered
            // for replacement; it must be reopened first.
            if (repository.isPayrollClosed(companyId(), period)) {
                showInfo("El período " + period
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
            // The text of the given field is converted with parseMoney and passed as the third
            // argument; the package returns both the rows shown and the lines that are saved with
            // them.
            var payrollPackage = calculationService.payrollPackage(
                    companyId(),
                    period,
                    parseMoney(field.getText())
            );
            var rows = payrollPackage.rows();
            // An empty result stops before saving, so no empty run is stored.
            if (rows.isEmpty()) {
                showInfo("No existen trabajadores activos para generar el rol.");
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
                        .map(row -> row.name() + " (" + formatMoney(row.net()) + ")")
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
        if (!requireCompany()) {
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
                    parseMoney(field.getText())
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
        if (!requireCompany()) {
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
                showInfo("No existe un rol guardado para " + period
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
        if (!requireCompany()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showInfo("Primero guarde un rol para " + period + ".");
                return;
            }
            if (repository.isPayrollClosed(companyId(), period)) {
                showInfo("El período " + period + " ya está cerrado.");
                refreshPayrollStatus();
                return;
            }
            // This check requires the responsible name to be non-blank before the run can be
            // frozen with it.
            if (repository.payrollResponsible(companyId()).isBlank()) {
                showInfo("Configure primero el Responsable / representante "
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
        if (!requireCompany()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showInfo("No existe un rol guardado para " + period + ".");
                return;
            }
            // Reopening an open month does nothing except report it and refresh the status label.
            if (!repository.isPayrollClosed(companyId(), period)) {
                showInfo("El período " + period + " ya está abierto.");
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
        if (!requireCompany()) {
            return;
        }
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) {
            return;
        }
        try {
            if (!repository.hasPayrollRun(companyId(), period)) {
                showInfo("No existe un rol guardado para " + period + ".");
                return;
            }
            if (repository.isPayrollClosed(companyId(), period)) {
                showInfo("El período " + period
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
            showInfo("Seleccione el concepto de prueba que desea eliminar.");
            return;
        }
        if (selectedConcept.systemConcept()) {
            showInfo("Los conceptos de SISTEMA están protegidos.");
            return;
        }
        if (selectedConcept.used()) {
            showInfo("El concepto " + selectedConcept.code()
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
        if (!requireCompany()) {
            return;
        }
        LaborCalculationService.PayrollRow selectedRow =
                payrollTable.getSelectionModel().getSelectedItem();
        YearMonth period = payrollPeriodBox.getValue();
        if (selectedRow == null || period == null) {
            showInfo("Seleccione primero un trabajador en el rol.");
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
     * from that concept. Returns without a dialog when requireCompany() is false.
     */
    private void editConcept(LaborRepository.PayrollConcept existing) {
        if (!requireCompany()) return;
        // System concepts are read-only: only their details are shown.
        if (existing != null && existing.systemConcept()) { showConceptDetail(); return; }
        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle(existing == null ? "Nuevo concepto de nómina" : "Editar concepto de nómina");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField codeField = new TextField(existing == null ? "" : existing.code());
        TextField nameField = new TextField(existing == null ? "" : existing.name());
        // New concepts default to print order 100. Existing ones show their stored sortOrder as
        // text, and the text is parsed later in savePayrollConceptResult.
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
        // user changes anything. It then runs again on every type change through runAction.
        typeBox.setOnAction(event -> runAction(updateFlags, event)); updateFlags.run();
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
        // The converter receives every control plus the pressed button. savePayrollConceptResult
        // therefore decides from the button whether to save, and it reads the controls' final
        // values.
        dialog.setResultConverter(result -> savePayrollConceptResult(existing, codeField, nameField, typeBox, baseIessBox, d13Box,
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
        if (concept == null) { showInfo("Seleccione un concepto."); return; }
        showInfo(concept.code() + " · " + concept.name() + "\n"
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
        if (concept == null) { showInfo("Seleccione un concepto."); return; }
        try { repository.setPayrollConceptActive(companyId(), concept.id(), !concept.active()); reloadPeriodData(); }
        catch (Exception exception) { showError("No fue posible cambiar el estado del concepto", exception); }
    }

    /**
     * Needs edit permission and a selected period. It refuses when the period is closed, before
     * any dialog is built.
     */
    private void applyConceptToPeriod() {
        if (!requireCompany()) return;
        YearMonth period = payrollPeriodBox.getValue();
        if (period == null) return;
        if (repository.isPayrollClosed(companyId(), period)) { showInfo("El período está CERRADO. Reábralo antes de aplicar conceptos."); return; }
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Aplicar concepto al período");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only employees active in the selected period are offered, so the applied amount always
        // targets someone on that month's payroll.
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.employeesActiveInPeriod(companyId(), period))); employeeBox.setPrefWidth(330);
        // Manual-use concepts are filtered again to those marked editable, so concepts whose
        // editable flag is off never appear in the list.
        ComboBox<LaborRepository.PayrollConcept> conceptBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.payrollConceptsForManualUse(companyId()).stream().filter(LaborRepository.PayrollConcept::editable).toList())); conceptBox.setPrefWidth(380);
        // The amount starts as the text 0.00. Both fields are handed as raw text to
        // savePayrollAdjustmentResult along with the captured period.
        TextField amountField = new TextField("0.00"); TextField noteField = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10));
        grid.addRow(0, new Label("Trabajador:"), employeeBox); grid.addRow(1, new Label("Concepto:"), conceptBox); grid.addRow(2, new Label("Valor:"), amountField); grid.addRow(3, new Label("Nota:"), noteField);
        dialog.getDialogPane().setContent(grid); dialog.setResultConverter(result -> savePayrollAdjustmentResult(employeeBox, conceptBox, period, amountField, noteField, result));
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
        if (adjustment == null) { showInfo("Seleccione un concepto aplicado."); return; }
        // Installment values are removed by cancelling their schedule.
        if (adjustment.scheduleId() > 0) { showInfo("Este valor proviene de cuotas programadas. Use 'Cancelar cuotas futuras'. Los períodos ya cerrados conservan su fotografía histórica."); return; }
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
        if (!requireCompany()) return;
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
        // 50.00, the detail is whatever savePayrollScheduleResult builds from these texts.
        TextField installmentAmount = new TextField("0.00"); TextField installments = new TextField("1"); TextField note = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10));
        int row=0; grid.addRow(row++, new Label("Trabajador:"), employeeBox); grid.addRow(row++, new Label("Concepto descuento:"), conceptBox); grid.addRow(row++, new Label("Valor por cuota:"), installmentAmount); grid.addRow(row++, new Label("Desde:"), startBox); grid.addRow(row++, new Label("Número de cuotas:"), installments); grid.addRow(row++, new Label("Detalle:"), note);
        dialog.getDialogPane().setContent(grid);
        dialog.setResultConverter(result -> savePayrollScheduleResult(employeeBox, conceptBox, installmentAmount, startBox, installments, note, result));
        // Only the period data reloads here. refreshPayroll is not called, unlike after applying a
        // single concept.
        try { dialog.showAndWait(); reloadPeriodData(); } catch (Exception exception) { showError("No fue posible programar las cuotas", exception); }
    }

    /**
     * Cancellation is keyed by company and schedule id only, independent of the selected period.
     */
    private void cancelSchedule() {
        LaborRepository.PayrollSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) { showInfo("Seleccione una programación de cuotas."); return; }
        try { repository.cancelPayrollSchedule(companyId(), schedule.id()); reloadPeriodData(); }
        catch (Exception exception) { showError("No fue posible cancelar las cuotas", exception); }
    }

    /**
     * Follows the same permission, period and closed-period checks as applyConceptToPeriod, in the
     * same order, before building the dialog.
     */
    private void registerAbsence() {
        if (!requireCompany()) return;
        YearMonth period = payrollPeriodBox.getValue(); if (period == null) return;
        if (repository.isPayrollClosed(companyId(), period)) { showInfo("El período está CERRADO."); return; }
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Registrar ausencia");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ComboBox<LaborRepository.Employee> employeeBox = new ComboBox<>(javafx.collections.FXCollections.observableArrayList(repository.employeesActiveInPeriod(companyId(), period))); employeeBox.setPrefWidth(330);
        // Both pickers start on the first day of the selected month. For a March period, both show
        // the 1st of March until the user changes them.
        DatePicker fromDate = new DatePicker(period.atDay(1)); DatePicker toDate = new DatePicker(period.atDay(1));
        // New absences default to unpaid (NO_REMUNERADA).
        ComboBox<String> type = new ComboBox<>(javafx.collections.FXCollections.observableArrayList("REMUNERADA","NO_REMUNERADA")); type.setValue("NO_REMUNERADA");
        // A day count of 0, the default, asks for automatic calculation according to the field's
        // label. The text is parsed in saveAbsenceDialogResult.
        TextField days = new TextField("0"); TextField note = new TextField();
        GridPane grid = new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10)); int row=0;
        grid.addRow(row++, new Label("Trabajador:"), employeeBox); grid.addRow(row++, new Label("Desde:"), fromDate); grid.addRow(row++, new Label("Hasta:"), toDate); grid.addRow(row++, new Label("Tipo:"), type); grid.addRow(row++, new Label("Días (0 = cálculo automático):"), days); grid.addRow(row++, new Label("Observación:"), note);
        dialog.getDialogPane().setContent(grid); dialog.setResultConverter(result -> saveAbsenceDialogResult(employeeBox, fromDate, toDate, type, days, note, result));
        // The payroll is refreshed after an absence is registered, since absences can change the
        // period's payroll rows.
        try { dialog.showAndWait(); reloadPeriodData(); refreshPayroll(0); } catch (Exception exception) { showError("No fue posible registrar la ausencia", exception); }
    }

    private void deleteAbsence() {
        LaborRepository.AbsenceEvent absence = absenceTable.getSelectionModel().getSelectedItem();
        if (absence == null) { showInfo("Seleccione una ausencia."); return; }
        // Deletion is keyed by the selected period and the absence id, then both the tables and
        // the payroll refresh.
        try { repository.deleteAbsence(companyId(), payrollPeriodBox.getValue(), absence.id()); reloadPeriodData(); refreshPayroll(0); }
        catch (Exception exception) { showError("No fue posible eliminar la ausencia", exception); }
    }

    /**
     * Edits free text stored per company, period and employee. It saves only when OK is pressed.
     */
    private void editPayrollObservation() {
        if (!requireCompany()) return;
        LaborCalculationService.PayrollRow row = payrollTable.getSelectionModel().getSelectedItem();
        if (row == null) { showInfo("Seleccione un trabajador en el rol."); return; }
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
        if (!requireCompany()) return;
        LaborCalculationService.ProfitRow selected = profitTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showInfo("Seleccione un trabajador en la tabla de utilidades."); return; }
        LaborRepository.MinistryProfile profile = repository.ministryProfile(companyId(), selected.id());
        Dialog<Boolean> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Datos Ministerio · " + selected.name());
        dialog.setHeaderText("Datos complementarios para completar la plantilla CSV oficial");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField ministryIdField=new TextField(profile.ministryId()); TextField surnamesField=new TextField(profile.surnames()); TextField namesField=new TextField(profile.names());
        // Partial hours are shown with Double.toString, while the monetary values below use
        // formatMoney. The two kinds of field therefore can differ in how their text looks.
        TextField occupationField=new TextField(profile.occupationCode()); TextField partialHoursField=new TextField(Double.toString(profile.partialHours())); TextField rucField=new TextField(profile.complementaryRuc());
        // Both combo boxes are editable, so a value typed outside the listed codes is kept as
        // entered and passed to the converter.
        ComboBox<String> genderBox=new ComboBox<>(javafx.collections.FXCollections.observableArrayList("M","F")); genderBox.setEditable(true); genderBox.setValue(profile.gender());
        ComboBox<String> paymentTypeBox=new ComboBox<>(javafx.collections.FXCollections.observableArrayList("P","A","E","D")); paymentTypeBox.setEditable(true); paymentTypeBox.setValue(profile.paymentType());
        CheckBox partialPermanentBox=new CheckBox("Jornada parcial permanente"); partialPermanentBox.setSelected(profile.partialPermanent());
        CheckBox disabilityBox=new CheckBox("Trabajador con discapacidad"); disabilityBox.setSelected(profile.disability());
        TextField salaryReceivedField=new TextField(formatMoney(profile.salaryReceived())); TextField reservePaidField=new TextField(formatMoney(profile.reservePaid())); TextField commissionsField=new TextField(formatMoney(profile.commissions())); TextField additionalBenefitsField=new TextField(formatMoney(profile.additionalBenefits()));
        TextField profitAdvanceField=new TextField(formatMoney(profile.profitAdvance())); TextField judicialRetentionField=new TextField(formatMoney(profile.judicialRetention())); TextField taxRetentionField=new TextField(formatMoney(profile.taxRetention()));
        GridPane grid=new GridPane(); grid.setHgap(8); grid.setVgap(8); grid.setPadding(new Insets(10)); int row=0;
        grid.addRow(row++,new Label("Identificación para Ministerio:"),ministryIdField); grid.addRow(row++,new Label("Apellidos:"),surnamesField); grid.addRow(row++,new Label("Nombres:"),namesField); grid.addRow(row++,new Label("Género:"),genderBox); grid.addRow(row++,new Label("Código ocupación sectorial:"),occupationField); grid.addRow(row++,new Label("Tipo de pago (P/A/E/D):"),paymentTypeBox); grid.addRow(row++,new Label("Jornada parcial:"),partialPermanentBox); grid.addRow(row++,new Label("Horas semanales parcial:"),partialHoursField); grid.addRow(row++,new Label("Discapacidad:"),disabilityBox); grid.addRow(row++,new Label("RUC complementaria/unificación:"),rucField); grid.addRow(row++,new Label("Salarios percibidos:"),salaryReceivedField); grid.addRow(row++,new Label("Fondos de reserva:"),reservePaidField); grid.addRow(row++,new Label("Comisiones:"),commissionsField); grid.addRow(row++,new Label("Beneficios adicionales:"),additionalBenefitsField); grid.addRow(row++,new Label("Anticipo utilidad:"),profitAdvanceField); grid.addRow(row++,new Label("Retención judicial:"),judicialRetentionField); grid.addRow(row++,new Label("Impuesto retención:"),taxRetentionField);
        // The 17 rows are wrapped in a scroll pane with a viewport height of 560 so the dialog
        // fits on screen. Fit-to-width stretches the grid horizontally.
        ScrollPane scrollPane=new ScrollPane(grid); scrollPane.setFitToWidth(true); scrollPane.setPrefViewportHeight(560); dialog.getDialogPane().setContent(scrollPane);
        dialog.setResultConverter(result -> saveMinistryDialogResult(selected, ministryIdField, surnamesField, namesField, genderBox,
                occupationField, paymentTypeBox, partialPermanentBox, partialHoursField, disabilityBox, rucField,
                salaryReceivedField, reservePaidField, commissionsField, additionalBenefitsField, profitAdvanceField,
                judicialRetentionField, taxRetentionField, result));
        // Saving happens inside saveMinistryDialogResult. This method does not reload any table
        // and does not catch exceptions after the dialog closes.
        dialog.showAndWait();
    }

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
            showInfo("No existen filas de utilidades para exportar.");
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
            showInfo(message);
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
            showInfo("Primero calcule una liquidación.");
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
            showInfo("Respaldo Excel generado:\n" + file);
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
                showInfo(String.join("\n", result.warnings()));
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
        // A null employee and a false hasCompany() are handled the same way: both tables are
        // emptied and the prompt is restored.
        if (employee == null || !hasCompany()) {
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
                + "  ·  Sueldo de ingreso: $" + formatMoney(repository.entrySalary(companyId(), employee.nationalId()))
                + "  ·  Sueldo actual: $" + formatMoney(employee.currentSalary()));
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
                            + " · Sueldo ingreso: $" + formatMoney(relation.entrySalary())
                            + (orDash(relation.note()).equals("-") ? "" : " · " + relation.note())));
            if (relation.end() != null) entries.add(new CalendarEntry(relation.end(), "SALIDA",
                    "Cierre de relación iniciada el " + relation.start()));
        }
        for (LaborRepository.SalaryHistory history : repository.salaryHistory(companyId())) {
            // The comparison is called on the employee's id, so history rows whose id is null
            // simply do not match.
            if (employee.nationalId().equals(history.nationalId())) {
                entries.add(new CalendarEntry(history.effectiveFrom(), "SUELDO",
                        "$" + formatMoney(history.salary()) + " · " + orDash(history.source())));
            }
        }
        for (LaborRepository.VacationEvent event : repository.vacationsForEmployee(companyId(), employee.nationalId())) {
            entries.add(new CalendarEntry(event.date(), "VACACIONES", formatMoney(event.days())
                    + " días · " + orDash(event.type()) + (orDash(event.note()).equals("-") ? "" : " · " + event.note())));
        }
        for (LaborRepository.Contract contract : repository.contracts(companyId())) {
            // Contracts without a start date are skipped, because the timeline needs a date to
            // place them.
            if (employee.nationalId().equals(contract.nationalId()) && contract.start() != null) {
                entries.add(new CalendarEntry(contract.start(), "CONTRATO",
                        orDash(contract.type()) + " · " + orDash(contract.position())
                        + " · $" + formatMoney(contract.salary())));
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
            showInfo("Seleccione en 'Registros de vacaciones' el movimiento que desea eliminar.");
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminará únicamente este registro de vacaciones. No se elimina el trabajador ni su historial laboral.",
                ButtonType.YES, ButtonType.NO);
        alert.initOwner(stage);
        alert.setHeaderText("¿Eliminar registro del " + selected.date() + " por "
                + formatMoney(selected.days()) + " días?");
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
            showInfo("Rol global Excel generado:\n" + file);
        } catch (Exception e) { showError("No fue posible exportar el rol global", e); }
    }

    /**
     * Exports the selected worker's payroll slip. Its row and lines come from loadPayrollBundle,
     * so a closed period uses stored data and an open one uses a fresh calculation.
     */
    private void exportIndividualPayrollXlsx() {
        if (!requireCompany()) return;
        var selected = payrollTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showInfo("Seleccione un trabajador en el rol."); return; }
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
            showInfo("Rol individual Excel generado:\n" + file);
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
            showInfo("Rol global PDF generado:\n" + file);
        } catch (Exception e) { showError("No fue posible generar el rol global", e); }
    }

    /**
     * The PDF twin of exportIndividualPayrollXlsx. It reads the same bundle, observation and
     * responsible person before the format service writes the file.
     */
    private void exportIndividualPayrollPdf() {
        if (!requireCompany()) return;
        var selected = payrollTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showInfo("Seleccione un trabajador en el rol."); return; }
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
            showInfo("Rol individual PDF generado:\n" + file);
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
            showInfo("Provisiones PDF generado:\n" + file);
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
            showInfo("Provisiones Excel generado:\n" + file);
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
                    LocalDate.now().getYear(), provisionPeriodBox.getValue(), parseMoney(profitBaseField.getText()));
            showInfo("Reporte generado:\n" + generated);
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
            showInfo("Empresa creada. Selecciónela en la lista para cargar su información.");
        } catch (Exception e) {
            showError("No fue posible crear la empresa", e);
        }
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
        // The status is display-only; no status control is handed to buildNewEmployee.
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
        // The converter gets the pressed button type, so buildNewEmployee can tell OK from
        // CANCEL when building the record.
        dialog.setResultConverter(value -> buildNewEmployee(idField, nameField, hireDatePicker,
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
                        partialPermanentBox.isSelected(), parseMoney(partialHoursField.getText()),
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
        if (selected == null) { showInfo("Seleccione un trabajador."); return; }
        Dialog<LaborRepository.Employee> dialog = new Dialog<>();
        dialog.initOwner(stage); dialog.setTitle("Editar trabajador");
        dialog.setHeaderText("Estado calculado por fecha de salida. Los cambios salariales conservan vigencia histórica.");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane form = new GridPane(); form.setHgap(8); form.setVgap(8); form.setPadding(new Insets(10));
        TextField nameField = new TextField(selected.fullName());
        TextField iessRelationEdit = new TextField(selected.relationType());
        TextField positionField = new TextField(selected.position());
        // Uses Double.toString rather than formatMoney, so 460.0 appears as "460.0".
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
        TextField partialHoursField = new TextField(formatMoney(ministryProfile.partialHours()));
        // Entry salary is shown as a read-only label; only the current salary is editable here.
        Label entrySalaryLabel = new Label(formatMoney(repository.entrySalary(companyId(), selected.nationalId())));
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
        dialog.setResultConverter(value -> buildEditedEmployee(hireDatePicker, terminationDatePicker, partialPermanentBox, partialHoursField, iessRelationEdit, selected, nameField, hireConfirmedCheckBox, positionField, salaryField, regionBox, thirteenthModeBox, fourteenthModeBox, reserveModeBox, contractTypeEdit, emailField, value));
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
                        partialPermanentBox.isSelected(), parseMoney(partialHoursField.getText()),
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
        if (selected == null) { showInfo("Seleccione el trabajador que reingresa."); return; }
        // Only a worker whose status is PASIVO, in any letter case, may re-enter; an active worker
        // is refused before the dialog opens.
        if (!"PASIVO".equalsIgnoreCase(selected.status())) {
            showInfo("El trabajador debe tener una relación anterior cerrada antes de registrar un reingreso.");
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
                // parseMoney runs inside the try, so unreadable salary text is reported through
                // showError like a repository failure.
                repository.registerReentry(companyId(), selected.nationalId(), reentryDatePicker.getValue(),
                        contractTypeCombo.getValue(), positionTextField.getText(),
                        parseMoney(salaryTextField.getText()), noteTextField.getText());
                refreshAll();
                showInfo("Reingreso registrado. La relación anterior se conserva en el historial.");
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
            showInfo("Marque uno o más trabajadores en la primera columna.");
            return;
        }
        // A null argument means "keep the current value", so four nulls would change nothing and
        // the call is stopped.
        if (region == null && thirteenthMode == null && fourteenthMode == null && reserveMode == null) {
            showInfo("Seleccione al menos un cambio para aplicar.");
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
        // Prefilled with formatMoney, unlike the Double.toString text used in the edit dialog.
        TextField salaryField = new TextField(formatMoney(selected.currentSalary()));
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
            double salary = parseMoney(salaryField.getText());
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
        if (table.getItems().isEmpty()) { showInfo("No existen registros para exportar."); return; }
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
            showInfo("CSV de respaldo generado:\n" + outputFile);
        } catch (Exception error) { showError("No fue posible generar el CSV", error); }
    }

    /**
     * Fills a user-chosen official CSV template with the benefit rows and the company's ministry
     * profiles, keeping the template's format.
     */
    private void exportOfficialBenefitCsv(String benefit, int year, TableView<LaborCalculationService.BenefitRow> table) {
        if (!hasCompany()) return;
        if ("D13".equals(benefit)) refreshThirteenth(); else refreshFourteenth();
        if (table.getItems().isEmpty()) { showInfo("No existen registros para exportar."); return; }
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
            showInfo(message);
        } catch (Exception error) { showError("No fue posible generar el CSV oficial", error); }
    }

    /**
     * Takes the worker from the given combo rather than a fixed field, so either employee combo
     * can drive it; with no worker it warns and opens no dialog.
     */
    private void addDependent(ComboBox<LaborRepository.Employee> employeeBoxRef) {
        LaborRepository.Employee employee = employeeBoxRef.getValue();
        if (employee == null) {
            showInfo("Seleccione un trabajador.");
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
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
        dialog.initOwner(stage);
        dialog.setTitle(("D13".equals(kind) ? "Décimo tercero" : "Décimo cuarto") + " · ingreso manual");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Amounts are prefilled with String.valueOf, so a double such as 450.0 shows as "450.0";
        // parseMoney reads them back on save.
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
                    notApplicable ? 0.0 : parseMoney(base.getText()),
                    notApplicable ? 0.0 : parseMoney(entitlement.getText()),
                    notApplicable ? 0.0 : parseMoney(paid.getText()), note.getText()));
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
            showInfo("Seleccione un registro.");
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
                reloadEmployees(contractEmployeeBox);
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
                    calculationService.profits(companyId(), yearBox.getValue(), parseMoney(profitBaseField.getText())));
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

    // Joins the IESS contributions of the selected period with the labor provisions of each worker.
    private void refreshProvisionSummary() {
        // Returns before any read when no company is selected, so the summary table keeps whatever
        // rows it showed before instead of being cleared.
        if (!hasCompany()) {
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
        // Built by hand rather than through createColumn, because it needs the whole employee from
        // employeeCellValue and its own cell factory, and createColumn only sets an Object value
        // factory and a width.
        TableColumn<LaborRepository.Employee, LaborRepository.Employee> markColumn = new TableColumn<>("Marcar");
        // A fixed width of 70 overrides the title-based rule, which would give this six-letter
        // title max(95, 54) = 95.
        markColumn.setPrefWidth(70);
        markColumn.setCellValueFactory(features -> employeeCellValue(features));
        markColumn.setCellFactory(column -> new SelectionCell(this));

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
        employeeTable.setRowFactory(table -> createContextRow(table));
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
        // rows to payrollRowChanged. The new value is null when the selection is cleared,
        // because a JavaFX selection model reports no selection as null.
        payrollTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> payrollRowChanged(observable, oldValue, newValue));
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
        // For each cell, the row-to-value function is handed to cellValue together with the
        // cell features, which carry the row being rendered.
        column.setCellValueFactory(features -> cellValue(valueFactory, features));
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
    private void fillDatesFromEmployee(DatePicker contractStart, DatePicker contractEnd, ActionEvent ignored) {
        LaborRepository.Employee employee = contractEmployeeBox.getValue();
        if (employee != null) {
            contractStart.setValue(employee.hireDate() == null ? LocalDate.now() : employee.hireDate());
            if (employee.terminationDate() != null) {
                contractEnd.setValue(employee.terminationDate());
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

    /**
     * Ignores the old and new text, so every text change, down to a single keystroke, runs the
     * action.
     */
    private static void runOnTextChange(Runnable action, ObservableValue<? extends String> value, String previous, String current) {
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

    // Tipos auxiliares ----------------------------------------------------

    private record PayrollBundle(LaborCalculationService.PayrollRow payrollRow,
                                 List<LaborRepository.PayrollLine> payrollLines) {}

    /**
     * One month of a per-period breakdown: worked days, salary, each accrued benefit and their
     * total.
     */
    private record PeriodBreakdownRow(YearMonth period, int days, double salary, double thirteenth, double fourteenth,
            double vacation, double severance, double total) {}

    /**
     * One row per IESS period in the summary table; total sits beside the individual amounts as
     * its own field rather than being computed by the record.
     */
    private record IessPeriodSummary(YearMonth period,
                                     int days,
                                     double salary,
                                     double employerContribution,
                                     double individualContribution,
                                     double additionalContribution,
                                     double severance,
                                     double total) {}

    /**
     * A single dated history line with free-text type and description, used to merge different
     * events into one chronological table.
     */
    private record CalendarEntry(LocalDate date, String type, String description) {}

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
}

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
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Panel del módulo laboral. Según el modo muestra las pestañas de gestión
 * laboral (nómina) o las de utilitarios laborales.
 */
public final class LaborWorkspacePane extends VBox {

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
     * Each year selector is created by its own createYearCombo call, so the two benefit tabs and
     * the other year-based views keep separate selections.
     */
    private final ComboBox<Integer> decimoTercerYearCombo = createYearCombo();
    private final ComboBox<Integer> decimoCuartoYearCombo = createYearCombo();
    private final ComboBox<Integer> yearBox = createYearCombo();
    /**
     * Starts as the text "0.00", so the profit base is a formatted string that has to be parsed
     * before use.
     */
    private final TextField profitBaseField = new TextField("0.00");
    private final ComboBox<Integer> dependentYearBox = createYearCombo();
    private final ComboBox<YearMonth> provisionPeriodBox = createMonthCombo();
    private final ComboBox<YearMonth> payrollPeriodBox = createMonthCombo();
    private final ComboBox<YearMonth> overtimeMonthBox = createMonthCombo();
    private final ComboBox<YearMonth> reserveFromBox = createMonthCombo();
    private final ComboBox<YearMonth> reserveToBox = createMonthCombo();
    private final Label reserveTotalLabel = new Label("Total fondo: 0.00");
    private final ComboBox<YearMonth> periodBox = createMonthCombo();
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
    private final ComboBox<LaborRepository.Employee> employeeBox2 = new ComboBox<>();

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

        // Runs last, after buildHeader has attached onCompanyChanged to companyBox, so any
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
        // The company selector drives the whole pane: a change is routed to onCompanyChanged,
        // which the tabs depend on for the active company.
        companyBox.setOnAction(this::onCompanyChanged);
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
        // through onTabMenuItemSelected.
        for (Tab tab : tabPane.getTabs()) {
            MenuItem item = new MenuItem(tab.getText());
            item.setOnAction(e -> onTabMenuItemSelected(tab, e));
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
        VBox box = createSectionBox();
        Label info = new Label("Novedades IESS forma parte de Utilitarios Laborales y puede utilizarse de manera totalmente independiente para control, consulta y reportería. No requiere que la empresa maneje roles de pago y no modifica ningún rol histórico guardado. Los roles solo cambian mediante una acción explícita dentro de Gestión Laboral.");
        info.setWrapText(true);
        Button open = createButton("Abrir Novedades IESS", () -> {
            if (openNoveltiesAction != null) {
                openNoveltiesAction.run();
            }
        });
        box.getChildren().addAll(createSectionTitle("Novedades IESS"), info, open);
        return box;
    }

    private Node buildIessSummaryTab() {
        // Columns are configured before the table is placed in the layout, and only once, since
        // each tab builder runs once per pane.
        setupPeriodColumns();
        VBox box = createSectionBox();
        Label info = new Label("El Consolidado IESS y Novedades pueden usarse solo como control y reportería. Si además se utiliza Gestión Laboral para nómina, los datos importados sirven como referencia para comparar cálculos; un rol ya guardado conserva su fotografía histórica y un período cerrado no se recalcula automáticamente.");
        info.setWrapText(true);
        Label note = new Label("Control: la primera fecha detectada en IESS se marca como referencial. Confírmela en Empleados antes de liquidaciones, vacaciones o cálculos proporcionales.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        // Both buttons act on whole-company data (full refresh and Excel report), not on the
        // summary table's selection.
        Button refresh = createButton("Actualizar todo", this::refreshAll);
        Button excelReport = createButton("Exportar reporte laboral Excel", this::exportLaborReport);
        box.getChildren().addAll(createSectionTitle("Resumen del Consolidado IESS"), info, note,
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

        VBox box = createSectionBox();
        box.getChildren().addAll(
                createSectionTitle("Consolidado de Planillas IESS"),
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
        searchField.textProperty().addListener((o, a, b) -> onSearchTextChanged(refresh, o, a, b));
        positionField.textProperty().addListener((o, a, b) -> onPositionTextChanged(refresh, o, a, b));
        statusCombo.setOnAction(event -> onStatusChanged(refresh, event));
        contractTypeBox.setOnAction(event -> onContractTypeChanged(refresh, event));
        // The four date pickers share one listener type, so clearing any of them also refreshes
        // the table.
        for (DatePicker picker : List.of(dateFrom, dateTo, exitFromPicker, endDate)) {
            picker.valueProperty().addListener((o, a, b) -> onDateFilterChanged(refresh, o, a, b));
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
        employeeTable.getSelectionModel().selectedItemProperty().addListener(this::onEmployeeSelectionChanged);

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
        VBox historyBox = new VBox(6, createSectionTitle("Historial del trabajador"), historyHintLabel, historyTabs);
        VBox.setVgrow(historyTabs, Priority.ALWAYS);
        // Vertical split with the employee table taking the top 60% and the history pane the rest.
        SplitPane split = new SplitPane(employeeTable, historyBox);
        split.setOrientation(Orientation.VERTICAL);
        split.setDividerPositions(0.60);

        VBox box = createSectionBox();
        box.getChildren().addAll(createSectionTitle("Maestro de empleados"), filters, actions, actionHint, split);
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
        VBox box = createSectionBox();
        box.getChildren().addAll(createSectionTitle("Décimo tercero"), info, toolbar, decimoTercerTable);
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
        VBox box = createSectionBox();
        box.getChildren().addAll(createSectionTitle("Décimo cuarto"), info, toolbar, decimoCuartoTable);
        VBox.setVgrow(decimoCuartoTable, Priority.ALWAYS);
        return box;
    }

    // Tipos auxiliares ----------------------------------------------------

    private record PayrollBundle(LaborCalculationService.PayrollRow payrollRow,
                                 List<LaborRepository.PayrollLine> payrollLines) {}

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
     * Per-employee cost breakdown for provisionSummaryTable; id and name identify the worker and
     * the doubles hold each cost component plus netTotal.
     */
    private record EmployeeCost(String id, String name, double salary, double employerIess, double individualIess,
                                double thirteenth, double fourteenth, double profitShare, double vacation,
                                double reserve, double netTotal) {}
}

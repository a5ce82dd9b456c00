/*
 * Builds the JavaFX screen for browsing a company's tax documents: a company and period header
 * with import controls, a search and filter bar, a collapsible tax-preparation action strip, and a
 * tabbed area for documents, retentions and reports. The constructor builds the layout first and
 * only then creates columns and tabs, loads companies, wires bindings and sets the initial state.
 * Every control hands its event to a dedicated handler method. Filter edits go through a shared
 * 280 ms debounce timer, and collapsed or expanded states for some sections are read from per-user
 * Preferences. Repositories, services, lookup maps and counters are fields shared by all of these
 * handlers.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.settings.TaxPeriodPolicy;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentMeta;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriExcelExporter;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriManagedFileStore;
import com.pritelor.taxengine.modules.sri.extractor.SriOrganizationService;
import com.pritelor.taxengine.modules.sri.extractor.SriPdfRenderService;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class SriHistoryPane extends VBox {

    /**
     * Groups the seven result lists the report service produces, so they can be carried together
     * as one value and then split across the report tables.
     */
    private record ReportData(
            List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterpartySummaries,
            List<SriReportService.VatRateSummary> vatRateSummaries,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat
    ) {}

    /**
     * Row type of the RUC table: one row holds a whole list of strings rather than named columns.
     */
    record ValueList(List<String> values) {}

    /**
     * Row type of the authorizations table; every field, including dates and totals, is already a
     * display string, so the table does no formatting or numeric sorting of its own.
     */
    private record DocumentRow(
            String type,
            String document,
            String ruc,
            String issueDate,
            String issuedAt,
            String total,
            String status
    ) {}

    /**
     * Per-user preference node that stores the expanded or collapsed state of the sections named
     * by the keys below; it is static, so every instance of this pane reads and writes the same
     * node.
     */
    private static final Preferences PREFERENCES =
            Preferences.userRoot().node("com/pritelor/gestion360/documentos/ui");
    private static final String IMPORT_SECTION_KEY = "importSectionExpanded";
    private static final String PERIOD_SECTION_KEY = "periodSectionExpanded";
    private static final String FILTERS_SECTION_KEY = "documentFiltersExpanded";

    /**
     * Window that owns this pane, kept for use by the dialog and file-chooser handlers.
     */
    private final Stage ownerStage;

    /**
     * Each pane creates its own repository and service instances through no-arg constructors; this
     * repository has package visibility rather than private.
     */
    final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final AtsCatalogService atsCatalogService = new AtsCatalogService();
    private final SriImportService importService = new SriImportService();
    private final SriExcelExporter excelExporter = new SriExcelExporter();
    private final SriOrganizationService organizationService = new SriOrganizationService();
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final SriPdfRenderService pdfRenderService = new SriPdfRenderService();
    private final SriManagedFileStore managedFileStore = new SriManagedFileStore();
    private final SriReportService reportService = new SriReportService();
    private final SriDeclarationConfigService declarationConfigService = new SriDeclarationConfigService();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

    /**
     * Company chooser; its selection change goes to onCompanyChanged, and companySelected starts
     * false until a company is picked.
     */
    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
    private final ComboBox<SriImportMode> importModeCombo = new ComboBox<>();
    private final TextField folderField = new TextField();

    private final TextField searchField = new TextField();
    private final ComboBox<String> directionCombo = new ComboBox<>();
    private final ComboBox<String> categoryCombo = new ComboBox<>();
    private final ComboBox<String> documentTypeCombo = new ComboBox<>();
    private final ComboBox<String> declarationStatusCombo = new ComboBox<>();
    private final TextField box104Field = new TextField();
    private final ComboBox<String> taxStatusCombo = new ComboBox<>();
    private final DatePicker fromDatePicker = new DatePicker();
    private final DatePicker toDatePicker = new DatePicker();

    private final ComboBox<Integer> yearCombo = new ComboBox<>();
    private final ComboBox<String> monthCombo = new ComboBox<>();
    private final ComboBox<String> viewCombo = new ComboBox<>();
    /**
     * Semester index, 1 or 2; starts at 1 and is reset in buildImportSection from the current
     * month, which runs during construction before any handler can fire.
     */
    private int periodMode = 1;
    private final Label statusLabel = new Label();
    /**
     * Horizontal and vertical gaps of 6 px between the month entries placed in this strip.
     */
    private final FlowPane monthStrip = new FlowPane(6, 6);
    /**
     * This constructor text is replaced in buildFilterSection, so the label actually shown is the
     * one set there.
     */
    private final CheckBox pendingOnlyCheck = new CheckBox("Solo pendientes / inconsistencias");

    /**
     * Offers 100, 180 or 250 rows per page; the constructor selects 180.
     */
    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();
    private final Label pageInfoLabel = new Label();
    /**
     * One timer shared by all filter inputs; each restart pushes the 280 ms deadline forward, so
     * onFilterDebounceFinished runs once after typing pauses instead of once per keystroke.
     */
    private final PauseTransition debounceTimer = new PauseTransition(Duration.millis(280));

    /**
     * Zero-based current page; generation and the two pending flags start at 0 and true for a new
     * pane.
     */
    private int pageIndex = 0;
    private long generation = 0;
    /**
     * Both start true, so reports and retentions are marked as needing a load from the start.
     */
    private boolean reportsPending = true;
    private boolean retentionsPending = true;

    private final Label infoLabel = new Label();
    private final Label detailLabel = new Label();

    private final TableView<DocumentRow> authorizationsTable = new TableView<>();
    private final TableView<ValueList> rucTable = new TableView<>();

    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    private final TableView<SriDocumentLine> documentLineTable = new TableView<>();
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();
    private final Tab itemsTab = new Tab("Ítems");
    private final Tab additionalInfoTab = new Tab("Información adicional (0)");
    private final TabPane detailTabs = new TabPane();

    private final TitledPane collapsiblePane = new TitledPane();
    /**
     * Package-visible, unlike most other tables here.
     */
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final Label retentionMessageLabel = new Label();
    /**
     * Starts as an immutable empty list rather than null, so it can be read before any retention
     * data is loaded.
     */
    private List<SriRetentionReportRow> retentionRows = List.of();
    private final Map<Long, String> documentNames = new HashMap<>();
    private final TableView<SriRetentionLine> retentionLineTable = new TableView<>();
    private final TableView<SriReportService.DocumentMonthlySummary> documentMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionMonthlySummary> retentionMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionSourceSummary> retentionSourceTable = new TableView<>();
    private final TableView<SriReportService.RetentionVatSummary> retentionVatTable = new TableView<>();
    private final TableView<SriReportService.VatRateSummary> vatRateTable = new TableView<>();
    private final TableView<SriReportService.CounterpartySummary> counterpartyTable = new TableView<>();
    /**
     * Per-document lookup caches keyed by document id.
     */
    private final Map<Long, SriVatBreakdown> vatBreakdownByDocument = new HashMap<>();
    private final Map<Long, SriDocumentMeta> documentMetaById = new HashMap<>();

    /**
     * Keyed by object identity, so each table maps to its scroll bar no matter how equals or
     * hashCode behave.
     */
    private final Map<TableView<?>, ScrollBar> scrollBarByTable = new IdentityHashMap<>();
    private final Map<Long, String> statusByDocument = new HashMap<>();
    private final Map<Long, Map<SriDeclarationConfigService.Concept, String>> assignmentsByDocument = new HashMap<>();
    /**
     * Document ids held as a set, so adding the same id twice keeps a single entry.
     */
    private final Set<Long> excludedDocumentIds = new HashSet<>();
    /**
     * LinkedHashMap keeps columns in insertion order, so iterating it gives the columns in the
     * order they were registered.
     */
    private final Map<String, TableColumn<SriEmittedDocument, ?>> columnsByKey = new LinkedHashMap<>();

    private final TabPane tabPane = new TabPane();
    private final Tab documentsTab = new Tab("Comprobantes / físicos / NC / ND / liquidaciones / guías");
    private final Tab retentionTab = new Tab("Retenciones");
    private final Tab reportsTab = new Tab("Reportes");

    /**
     * Null until a query is built; the summary starts as EMPTY so summary reads never see null.
     */
    private SriDocumentRepository.DocumentQuery currentQuery;
    private SriDocumentRepository.QuerySummary querySummary = SriDocumentRepository.QuerySummary.EMPTY;
    private long queryVersion = 0;

    private boolean companySelected = false;
    private long loadGeneration = 0;

    /**
     * Builds the pane in a fixed order: the sections must exist before buildColumns and buildTabs
     * fill the tables and tabs they contain, and the companies must load before the bindings and
     * initial state are applied. Finally the results are reset with a prompt to choose a company.
     */
    public SriHistoryPane(Stage ownerStage) {
        this.ownerStage = ownerStage;
        tabPane.getStyleClass().add("tabs-clean");
        detailTabs.getStyleClass().add("tabs-clean");
        setSpacing(10);
        setPadding(new Insets(14));
        Label title = new Label("Documentos Tributarios · comprobantes, retenciones y formularios");
        title.getStyleClass().addAll("page-title", "sri-compact-page-title");
        Label subtitle = new Label("Seleccione una empresa y el período que desea revisar. Puede importar sus comprobantes electrónicos o agregar documentos físicos; PRITELOR los clasifica automáticamente como emitidos o recibidos.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");
        // The vertical order of the screen follows the order these nodes are added.
        getChildren().addAll(title, subtitle, buildImportSection(), buildFilterSection(), buildPreparationSection(), buildDocumentsSection());
        buildColumns();
        buildTabs();
        pageSizeCombo.getItems().setAll(100, 180, 250);
        pageSizeCombo.setValue(180);
        pageSizeCombo.setPrefWidth(95);
        // Page size and debounce handlers are attached after the layout exists, so they cannot
        // fire while the sections are still being built.
        pageSizeCombo.setOnAction(event -> onPageSizeChanged(event));
        debounceTimer.setOnFinished(event -> onFilterDebounceFinished(event));
        reloadCompanies();
        initializeBindings();
        initializeState();
        resetResults("Seleccione una empresa para consultar sus documentos.");
    }

    /**
     * Builds the company header: a company row, then side-by-side collapsible panels for import
     * and for the query period. Both panels start collapsed unless a stored preference says
     * otherwise.
     */
    private Node buildImportSection() {
        VBox section = createInfoPanel();
        Label heading = sectionTitle("Empresa");
        heading.getStyleClass().add("sri-section-ribbon");

        // The year list and default year come from TaxPeriodPolicy, while the default month and
        // semester come from LocalDate.now().
        int currentYear = TaxPeriodPolicy.currentYear();
        yearCombo.getItems().setAll(TaxPeriodPolicy.selectableYears());
        yearCombo.setValue(currentYear);
        yearCombo.setPrefWidth(105);
        yearCombo.setOnAction(event -> onYearChanged(event));
        // Thirteen entries: twelve months and a final whole-year option at index 12.
        monthCombo.getItems().setAll("01 · Enero", "02 · Febrero", "03 · Marzo", "04 · Abril",
                "05 · Mayo", "06 · Junio", "07 · Julio", "08 · Agosto", "09 · Septiembre",
                "10 · Octubre", "11 · Noviembre", "12 · Diciembre", "Año completo");
        // Month values 1 to 12 map to indexes 0 to 11; for example, a current month of 3 selects
        // index 2, "03 · Marzo". The whole-year entry is never chosen by default.
        monthCombo.getSelectionModel().select(LocalDate.now().getMonthValue() - 1);
        monthCombo.setPrefWidth(175);
        monthCombo.setOnAction(event -> onMonthChanged(event));
        viewCombo.getItems().setAll("Mes", "Semestre", "Año");
        viewCombo.setValue("Mes");
        viewCombo.setPrefWidth(125);
        // First or second semester of the current date
        periodMode = LocalDate.now().getMonthValue() <= 6 ? 1 : 2;
        viewCombo.setOnAction(event -> onViewChanged(event));
        statusLabel.getStyleClass().add("section-help");

        companyCombo.setPrefWidth(390);
        companyCombo.setPromptText("Seleccione una empresa");
        companyCombo.setOnAction(event -> onCompanyChanged(event));

        Button refreshCompaniesButton = secondaryButton("Refrescar empresas");
        refreshCompaniesButton.setOnAction(event -> onRefreshCompanies(event));
        HBox companyRow = new HBox(10, new Label("Empresa"), companyCombo, refreshCompaniesButton);
        companyRow.setAlignment(Pos.CENTER_LEFT);
        companyRow.setFillHeight(true);

        FlowPane importControls = new FlowPane(10, 8);
        importControls.setAlignment(Pos.CENTER_LEFT);
        importControls.setPrefWrapLength(470);
        folderField.setEditable(false);
        folderField.setPromptText("Carpeta con documentos SRI");
        folderField.setPrefWidth(350);
        importModeCombo.getItems().setAll(SriImportMode.values());
        // Defaults to ALL_SUPPORTED, which matches the tooltip's description of a recursive
        // import.
        importModeCombo.setValue(SriImportMode.ALL_SUPPORTED);
        importModeCombo.setTooltip(new Tooltip("Importa recursivamente todos los XML y PDF compatibles de la carpeta seleccionada y sus subcarpetas."));
        Button browseButton = secondaryButton("Seleccionar carpeta");
        browseButton.setOnAction(event -> onChooseFolder(event));
        Button importButton = primaryButton("Importar / leer");
        // The button itself is passed along with the event, so the handler can act on the button
        // that triggered the import.
        importButton.setOnAction(event -> onImport(importButton, event));
        Button deleteCompanyButton = dangerButton("Borrar carga de empresa");
        deleteCompanyButton.setTooltip(new Tooltip("Elimina los documentos cargados de la empresa seleccionada. Los archivos originales no se borrarán."));
        deleteCompanyButton.setOnAction(event -> onDeleteCompanyDocuments(event));
        importControls.getChildren().addAll(new Label("Modo"), importModeCombo, folderField, browseButton, importButton, deleteCompanyButton);
        Label importanceLabel = new Label("Se importan los documentos compatibles de todos los períodos encontrados en la carpeta.");
        importanceLabel.setWrapText(true);
        importanceLabel.getStyleClass().add("section-help");
        // The final false is the default used when no preference is stored under the key, so a new
        // user sees this panel collapsed.
        Node importPanel = collapsibleSection("Importación", new VBox(8, importControls, importanceLabel), IMPORT_SECTION_KEY, false);
        HBox periodControls = new HBox(10, new Label("Período"), yearCombo, new Label("Vista"), viewCombo);
        periodControls.setAlignment(Pos.CENTER_LEFT);
        monthStrip.getStyleClass().add("month-strip");
        monthStrip.setPrefWrapLength(470);
        Node periodPanel = collapsibleSection("Período de consulta", new VBox(8, periodControls, monthStrip, statusLabel), PERIOD_SECTION_KEY, false);
        HBox panels = new HBox(12, importPanel, periodPanel);
        panels.setAlignment(Pos.TOP_LEFT);
        HBox.setHgrow(importPanel, Priority.ALWAYS);
        HBox.setHgrow(periodPanel, Priority.ALWAYS);
        // collapsibleSection returns a plain Node, so the sizing is applied only when it is a
        // Region. A minimum width of 0 lets each panel shrink below its content width, and an
        // unbounded maximum width lets Hgrow ALWAYS split the spare width between the two panels.
        if (importPanel instanceof Region importRegion) {
            importRegion.setMinWidth(0);
            importRegion.setMaxWidth(Double.MAX_VALUE);
        }
        if (periodPanel instanceof Region periodRegion) {
            periodRegion.setMinWidth(0);
            periodRegion.setMaxWidth(Double.MAX_VALUE);
        }
        panels.getStyleClass().add("sri-import-period-columns");
        section.getChildren().addAll(heading, companyRow, panels);
        return section;
    }



    /**
     * Builds the search row and a hidden-by-default panel of advanced filters. Every input is
     * wired to its own handler; the text fields use property listeners, so edits are reported as
     * they are typed.
     */
    private Node buildFilterSection() {
        VBox section = createInfoPanel();
        Label heading = sectionTitle("Buscar y filtrar documentos");
        heading.getStyleClass().add("sri-section-ribbon");

        searchField.setPromptText("Buscar por RUC/CI, cliente o proveedor, documento, clave de acceso, autorización o archivo");
        searchField.setPrefWidth(430);
        searchField.setMinWidth(300);
        searchField.setMaxWidth(520);

        Button clearButton = secondaryButton("Limpiar filtros");
        clearButton.setOnAction(event -> onClearFilters(event));
        directionCombo.getItems().setAll("Todos", "Emitidos", "Recibidos");
        directionCombo.getSelectionModel().selectFirst();
        directionCombo.setPrefWidth(180);

        categoryCombo.getItems().setAll(
                "Todos",
                "XML + PDF verificado",
                "XML + PDF generado",
                "Solo XML",
                "Solo PDF",
                "Documento físico / manual",
                "PDF sin identificar",
                "Archivo no disponible"
        );
        categoryCombo.getSelectionModel().selectFirst();
        categoryCombo.setPrefWidth(180);

        documentTypeCombo.getItems().setAll("Todos");
        for (SriDocumentType documentType : SriDocumentType.values()) {
            if (documentType != SriDocumentType.DESCONOCIDO) {
                documentTypeCombo.getItems().add(documentType.display());
            }
        }
        documentTypeCombo.getSelectionModel().selectFirst();
        documentTypeCombo.setPrefWidth(180);

        declarationStatusCombo.getItems().setAll("Todos");
        // The declaration-status choices come from the repository's STATUSES list, so this filter
        // stays in step with the values the repository defines.
        declarationStatusCombo.getItems().addAll(SriDeclarationRepository.STATUSES);
        declarationStatusCombo.getSelectionModel().selectFirst();
        declarationStatusCombo.setPrefWidth(180);

        box104Field.setPromptText("Ej.: 401");
        box104Field.setPrefWidth(180);
        taxStatusCombo.getItems().setAll("Todos", "Considerados 104 / ATS", "Omitidos 104 / ATS");
        taxStatusCombo.getSelectionModel().selectFirst();
        taxStatusCombo.setPrefWidth(180);
        fromDatePicker.setPromptText("dd/mm/aaaa");
        fromDatePicker.setPrefWidth(180);
        toDatePicker.setPromptText("dd/mm/aaaa");
        toDatePicker.setPrefWidth(180);
        pendingOnlyCheck.setText("Solo pendientes o inconsistencias");

        FlowPane advancedFilters = new FlowPane(12, 8,
                labelledControl("Sentido", directionCombo),
                labelledControl("Tipo de documento", documentTypeCombo),
                labelledControl("Integridad", categoryCombo),
                labelledControl("Estado declaración", declarationStatusCombo),
                labelledControl("Casillero 104", box104Field),
                labelledControl("Uso tributario", taxStatusCombo),
                labelledControl("Fecha desde", fromDatePicker),
                labelledControl("Fecha hasta", toDatePicker),
                pendingOnlyCheck
        );
        advancedFilters.setAlignment(Pos.BOTTOM_LEFT);
        advancedFilters.setPrefWrapLength(1450);

        // Defaults to collapsed when no preference has been stored.
        boolean filtersExpanded = readPreference(FILTERS_SECTION_KEY, false);
        ToggleButton toggleAdvancedFilters = new ToggleButton();
        toggleAdvancedFilters.getStyleClass().add("collapsible-toggle");
        toggleAdvancedFilters.setAlignment(Pos.CENTER_LEFT);
        toggleAdvancedFilters.setSelected(filtersExpanded);
        advancedFilters.getStyleClass().add("collapsible-content");
        // Visible and managed are set together, so a collapsed panel is hidden and also takes no
        // space in the layout.
        advancedFilters.setVisible(filtersExpanded);
        advancedFilters.setManaged(filtersExpanded);
        updateToggleText(toggleAdvancedFilters, "Filtros avanzados", filtersExpanded);
        // Passes the panel and the toggle to the handler, which then shows or hides the panel when
        // the toggle changes.
        toggleAdvancedFilters.selectedProperty().addListener((observable, previous, expanded) ->
                onAdvancedFiltersToggled(advancedFilters, toggleAdvancedFilters, observable, previous, expanded));

        HBox searchRow = new HBox(10, searchField, clearButton, toggleAdvancedFilters);
        searchRow.setAlignment(Pos.CENTER_LEFT);

        // The text listeners are registered after the prompt text is set and before any user
        // input, so only real edits reach the handlers.
        searchField.textProperty().addListener((observable, previous, value) -> onSearchTextChanged(observable, previous, value));
        box104Field.textProperty().addListener((observable, previous, value) -> onBox104TextChanged(observable, previous, value));
        directionCombo.setOnAction(event -> onDirectionChanged(event));
        categoryCombo.setOnAction(event -> onIntegrityChanged(event));
        documentTypeCombo.setOnAction(event -> onDocumentTypeChanged(event));
        declarationStatusCombo.setOnAction(event -> onDeclarationStatusChanged(event));
        taxStatusCombo.setOnAction(event -> onTaxUsageChanged(event));
        fromDatePicker.setOnAction(event -> onFromDateChanged(event));
        toDatePicker.setOnAction(event -> onToDateChanged(event));
        pendingOnlyCheck.setOnAction(event -> onPendingOnlyChanged(event));
        section.getChildren().addAll(heading, searchRow, advancedFilters);
        return section;
    }

    /**
     * Wraps infoLabel in a padded HBox styled as an info panel.
     */
    private Node buildInfoPanel() {
        HBox infoPanel = new HBox(18);
        infoPanel.setPadding(new Insets(14, 18, 14, 18));
        infoPanel.getStyleClass().add("info-panel");

        infoLabel.getStyleClass().add("section-title");
        infoPanel.getChildren().add(infoLabel);

        return infoPanel;
    }

    /**
     * Builds the action strip for preparing Forms 104 and 103 and for including or omitting
     * purchases in 104 / ATS. It sits in a TitledPane that starts collapsed and is not animated.
     */
    private Node buildPreparationSection() {
        Button form104Button = secondaryButton("Revisar / generar Formulario 104");
        form104Button.setOnAction(event -> onReviewForm104(event));
        Button form103Button = secondaryButton("Revisar / generar Formulario 103");
        form103Button.setOnAction(event -> onReviewForm103(event));
        Button fieldConfigButton = secondaryButton("Editar campos de declaración");
        fieldConfigButton.setOnAction(event -> onEditDeclarationFields(event));
        Button ignoreButton = secondaryButton("Omitir compras con cédula de 104 / ATS");
        ignoreButton.setOnAction(event -> onOmitIdentificationPurchases(event));
        Button includeButton = secondaryButton("Considerar todos en 104 / ATS");
        includeButton.setOnAction(event -> onIncludeAllPurchases(event));
        // Wraps at 1450 px, so the five buttons stay on one line on wide windows and wrap onto new
        // lines on narrow ones.
        FlowPane actions = new FlowPane(10, 8, form104Button, form103Button, fieldConfigButton, ignoreButton, includeButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setPrefWrapLength(1450);
        actions.setPadding(new Insets(8, 8, 8, 8));
        TitledPane section = new TitledPane("Preparación tributaria · 103 mensual / 104 mensual o semestral", actions);
        section.setExpanded(false);
        section.setAnimated(false);
        section.setCollapsible(true);
        // An unbounded maximum width lets the pane stretch across the whole parent VBox.
        section.setMaxWidth(Double.MAX_VALUE);
        section.getStyleClass().add("document-detail-section");
        return section;
    }

    /**
     * Builds the action row for the documents table above the main tab pane. Both the panel and
     * the tab pane grow vertically to fill the space left in the screen.
     */
    private Node buildDocumentsSection() {
        Button addPhysicalDocumentButton = primaryButton("Agregar documento físico");
        addPhysicalDocumentButton.setOnAction(event -> onAddPhysicalDocument(event));
        ComboBox<String> columnJumpCombo = createColumnJumpCombo();
        Button configureViewButton = secondaryButton("Configurar vista");
        configureViewButton.setTooltip(new Tooltip("Mostrar, ocultar o restaurar las columnas del lector de comprobantes."));
        configureViewButton.setOnAction(event -> onConfigureView(event));
        Button taxConfigurationButton = secondaryButton("Configuración tributaria");
        taxConfigurationButton.setOnAction(event -> onTaxConfiguration(event));
        HBox tableActions = new HBox(8, addPhysicalDocumentButton, taxConfigurationButton, configureViewButton, columnJumpCombo);
        tableActions.setAlignment(Pos.CENTER_RIGHT);
        tableActions.setPadding(new Insets(2, 10, 2, 0));
        // Only visible while the documents tab is selected
        tableActions.visibleProperty().bind(tabPane.getSelectionModel().selectedItemProperty().isEqualTo(documentsTab));
        // Managed follows visible, so when another tab is selected the hidden row also gives up
        // its height.
        tableActions.managedProperty().bind(tableActions.visibleProperty());
        VBox documentsPanel = new VBox(4, tableActions, tabPane);
        // Both grow settings are needed: the tab pane grows inside documentsPanel, and
        // documentsPanel grows inside this pane.
        VBox.setVgrow(tabPane, Priority.ALWAYS);
        VBox.setVgrow(documentsPanel, Priority.ALWAYS);
        return documentsPanel;
    }

}

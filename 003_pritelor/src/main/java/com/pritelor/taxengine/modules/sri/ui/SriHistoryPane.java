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
import com.pritelor.taxengine.modules.sri.extractor.EcuadorIdMatcher;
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
import com.pritelor.taxengine.modules.sri.extractor.SriImportResult;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriManagedFileStore;
import com.pritelor.taxengine.modules.sri.extractor.SriOrganizationResult;
import com.pritelor.taxengine.modules.sri.extractor.SriOrganizationService;
import com.pritelor.taxengine.modules.sri.extractor.SriPdfRenderService;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryClient;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryService;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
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
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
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
     * Row shape for the later-month authorizations table; every field is already a display string,
     * and each is read by exactly one column created in buildReportsTab.
     */
    private record DocumentRow(String type, String document, String ruc, String issuerName, String issueDate,
                               String authorizationDate, String status) {
    }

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
     * onSearch runs once after typing pauses instead of once per keystroke.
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
    private long matchedDocumentCount = 0;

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
        getChildren().addAll(title, subtitle, buildImportSection(), buildFilterSection(), buildInfoPanel(), buildPreparationSection(), buildDocumentsSection());
        buildColumns();
        buildTabs();
        pageSizeCombo.getItems().setAll(100, 180, 250);
        pageSizeCombo.setValue(DEFAULT_PAGE_SIZE);
        pageSizeCombo.setPrefWidth(95);
        // Page size and debounce handlers are attached after the layout exists, so they cannot
        // fire while the sections are still being built.
        pageSizeCombo.setOnAction(event -> onRefresh(event));
        debounceTimer.setOnFinished(event -> onSearch(event));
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
        yearCombo.setOnAction(event -> onYearSelected(event));
        // Thirteen entries: twelve months and a final whole-year option at index 12.
        monthCombo.getItems().setAll("01 · Enero", "02 · Febrero", "03 · Marzo", "04 · Abril",
                "05 · Mayo", "06 · Junio", "07 · Julio", "08 · Agosto", "09 · Septiembre",
                "10 · Octubre", "11 · Noviembre", "12 · Diciembre", "Año completo");
        // Month values 1 to 12 map to indexes 0 to 11; for example, a current month of 3 selects
        // index 2, "03 · Marzo". The whole-year entry is never chosen by default.
        monthCombo.getSelectionModel().select(LocalDate.now().getMonthValue() - 1);
        monthCombo.setPrefWidth(175);
        monthCombo.setOnAction(event -> onMonthSelected(event));
        viewCombo.getItems().setAll("Mes", "Semestre", "Año");
        viewCombo.setValue("Mes");
        viewCombo.setPrefWidth(125);
        // First or second semester of the current date
        periodMode = LocalDate.now().getMonthValue() <= 6 ? 1 : 2;
        viewCombo.setOnAction(event -> onYearSelected(event));
        statusLabel.getStyleClass().add("section-help");

        companyCombo.setPrefWidth(390);
        companyCombo.setPromptText("Seleccione una empresa");
        companyCombo.setOnAction(event -> onCompanySelected(event));

        Button refreshCompaniesButton = secondaryButton("Refrescar empresas");
        refreshCompaniesButton.setOnAction(event -> onReloadCompanies(event));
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
        browseButton.setOnAction(event -> chooseFolder());
        Button importButton = primaryButton("Importar / leer");
        // The button itself is passed along with the event, so the handler can act on the button
        // that triggered the import.
        importButton.setOnAction(event -> onImport(importButton, event));
        Button deleteCompanyButton = dangerButton("Borrar carga de empresa");
        deleteCompanyButton.setTooltip(new Tooltip("Elimina los documentos cargados de la empresa seleccionada. Los archivos originales no se borrarán."));
        deleteCompanyButton.setOnAction(event -> clearCompanyUpload());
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
                labeled("Sentido", directionCombo),
                labeled("Tipo de documento", documentTypeCombo),
                labeled("Integridad", categoryCombo),
                labeled("Estado declaración", declarationStatusCombo),
                labeled("Casillero 104", box104Field),
                labeled("Uso tributario", taxStatusCombo),
                labeled("Fecha desde", fromDatePicker),
                labeled("Fecha hasta", toDatePicker),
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
        box104Field.textProperty().addListener((observable, previous, value) -> onSearchTextChanged(observable, previous, value));
        directionCombo.setOnAction(event -> onSearch(event));
        categoryCombo.setOnAction(event -> onSearch(event));
        documentTypeCombo.setOnAction(event -> onTypeFilterChanged(event));
        declarationStatusCombo.setOnAction(event -> onStatusFilterChanged(event));
        taxStatusCombo.setOnAction(event -> onSearch(event));
        fromDatePicker.setOnAction(event -> onIssueDateFromChanged(event));
        toDatePicker.setOnAction(event -> onIssueDateToChanged(event));
        pendingOnlyCheck.setOnAction(event -> onSearch(event));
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
        form104Button.setOnAction(event -> prepareForm104());
        Button form103Button = secondaryButton("Revisar / generar Formulario 103");
        form103Button.setOnAction(event -> prepareForm103());
        Button fieldConfigButton = secondaryButton("Editar campos de declaración");
        fieldConfigButton.setOnAction(event -> editSelectedDeclaration());
        Button ignoreButton = secondaryButton("Omitir compras con cédula de 104 / ATS");
        ignoreButton.setOnAction(event -> omitCedulaPurchases());
        Button includeButton = secondaryButton("Considerar todos en 104 / ATS");
        includeButton.setOnAction(event -> includeAllTaxDocuments());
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
        addPhysicalDocumentButton.setOnAction(event -> addPhysicalDocument());
        ComboBox<String> columnJumpCombo = createColumnJumpCombo();
        Button configureViewButton = secondaryButton("Configurar vista");
        configureViewButton.setTooltip(new Tooltip("Mostrar, ocultar o restaurar las columnas del lector de comprobantes."));
        configureViewButton.setOnAction(event -> onOpenViewSettings(event));
        Button taxConfigurationButton = secondaryButton("Configuración tributaria");
        taxConfigurationButton.setOnAction(event -> onOpenDocumentSettings(event));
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

    /**
     * The combo starts with no items; they are filled only when its popup opens, and picking one
     * hands the combo to onSortColumnSelected.
     */
    private void initializeBindings() {
        // Retenciones and Reportes load their data when they are first shown after a change.
        tabPane.getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, selected) -> onTabChanged(observable, previous, selected));
    }

    /**
     * Applies the configured column visibility and draws the period chips for the initial year and
     * view.
     */
    private void initializeState() {
        applyColumnVisibility();
        rebuildPeriodChips();
    }

    private ComboBox<String> createColumnJumpCombo() {
        ComboBox<String> combo = new ComboBox<>();
        combo.setPromptText("Ir a columna...");
        combo.setPrefWidth(200);
        combo.setMinHeight(28);
        combo.setPrefHeight(28);

        // Lists only the currently visible document columns, keeping the previous choice if still present
        Runnable refresh = () -> {
            String current = combo.getValue();
            List<String> labels = new ArrayList<>();
            for (TableColumn<?, ?> column : documentTable.getColumns()) {
                // Hidden columns are skipped so the jump list never offers a column the user
                // cannot see in the table.
                if (column.isVisible()) {
                    labels.add(column.getText());
                }
            }
            combo.getItems().setAll(labels);
            if (current != null && combo.getItems().contains(current)) {
                combo.setValue(current);
            }
        };
        // Rebuilding on each showing makes the list follow column visibility changes made after
        // construction, rather than a snapshot taken once.
        combo.setOnShowing(event -> refresh.run());
        combo.setOnAction(event -> onSortColumnSelected(combo, event));
        return combo;
    }

    /**
     * Tab contents are built before the tabs are added to the pane, and all three tabs are made
     * non-closable, so the identity checks in the selection listener always find the same tab
     * objects.
     */
    private void buildTabs() {
        documentsTab.setClosable(false);
        retentionTab.setClosable(false);
        reportsTab.setClosable(false);
        documentsTab.setContent(buildDocumentsTab());
        retentionTab.setContent(buildRetentionsTab());
        reportsTab.setContent(buildReportsTab());
        tabPane.getTabs().addAll(documentsTab, retentionTab, reportsTab);
        // A minimum of 360 with a preferred 650, plus ALWAYS vertical grow, lets the tab pane take
        // the spare height of this VBox while staying usable in small windows.
        tabPane.setMinHeight(360);
        tabPane.setPrefHeight(650);
        VBox.setVgrow(tabPane, javafx.scene.layout.Priority.ALWAYS);
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            // Loading happens only while the target table has no items. For example, the first
            // visit to Retenciones loads the report; later visits with rows present do nothing. An
            // empty result leaves the table empty, so the next visit tries again.
            if (selected == retentionTab && retentionReportTable.getItems().isEmpty()) {
                loadReports(false);
            } else if (selected == reportsTab && documentMonthlyTable.getItems().isEmpty()) {
                loadReports(true);
            }
        });
    }

    private Node buildDocumentsTab() {
        // The table is wrapped together with a pager node, and the wrapper rather than the bare
        // table is what grows inside the container.
        Node documentsTable = wrapTableWithNode(documentTable, "Columnas del comprobante",
                    buildPager());
            // A minimum height of zero lets the table shrink below its preferred 520 so the action
            // bar under it stays on screen in short windows.
            documentTable.setMinHeight(0);
            documentTable.setPrefHeight(520);
            documentTable.setTooltip(new Tooltip("Doble clic: ver detalle. Clic derecho: ver ítems, información adicional, XML o RIDE PDF."));
            Node actions = buildDocumentActions();

            VBox container = new VBox(6, documentsTable, actions);
            // Items and additional information of the selected document, filled by
            // showDocumentDetails when the selection changes.
            itemsTab.setClosable(false);
            itemsTab.setContent(documentLineTable);
            additionalInfoTab.setClosable(false);
            additionalInfoTab.setContent(additionalFieldsTable);
            detailTabs.getTabs().setAll(itemsTab, additionalInfoTab);
            detailTabs.setPrefHeight(220);
            collapsiblePane.setText("Detalle del comprobante seleccionado");
            collapsiblePane.setContent(detailTabs);
            collapsiblePane.setAnimated(false);
            collapsiblePane.getStyleClass().add("document-detail-section");
            container.getChildren().add(collapsiblePane);
            container.setPadding(new Insets(4, 0, 4, 0));
            VBox.setVgrow(documentsTable, javafx.scene.layout.Priority.ALWAYS);
            return container;
    }

    private Node buildRetentionsTab() {
        VBox layout = new VBox(10);
        Label intro = new Label("Consulte las retenciones recibidas y emitidas. Las obtenidas desde PDF conservan base, porcentaje y valor retenido; si el RIDE no informa el código AIR, Gestión 360 las marca para revisión antes de ATS/Formulario 103.");
        intro.setWrapText(true);
        intro.getStyleClass().add("section-help");
        // Items are set before the value so "Todas", the unrestricted option, is both listed and
        // preselected.
        statusFilter.getItems().setAll("Todas", "Completas", "Pendientes",
                "Pendientes de código", "Pendientes de documento sustento", "Pendientes de revisar");
        statusFilter.setValue("Todas");
        statusFilter.setPrefWidth(245);
        // Every filter change reloads explicitly, bypassing the empty-table check used by the tab
        // listener, so rows always match the chosen status.
        statusFilter.setOnAction(event -> loadReports(false));
        retentionMessageLabel.getStyleClass().add("section-help");
        Button review = secondaryButton("Revisar / completar retención");
        review.setOnAction(event -> reviewSelectedRetention());
        Button retentionBtn = secondaryButton("Agregar retención de fuente");
        retentionBtn.setOnAction(event -> recoverSelectedRetention());
        Button supportBtn = secondaryButton("Vincular documento sustento");
        supportBtn.setOnAction(event -> linkSelectedSupport());
        FlowPane controls = new FlowPane(10, 8);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.getChildren().addAll(new Label("Estado"), statusFilter, review, retentionBtn, supportBtn, retentionMessageLabel);
        // Only the report table grows vertically; the detail line table keeps its preferred 190
        // below the section title.
        VBox.setVgrow(retentionReportTable, javafx.scene.layout.Priority.ALWAYS);
        retentionReportTable.setPrefHeight(330);
        retentionLineTable.setPrefHeight(190);
        Label details = sectionTitle("Detalle de la retención seleccionada");
        layout.getChildren().addAll(intro, controls, retentionReportTable, details, retentionLineTable);
        return layout;
    }

    private Node buildReportsTab() {
            VBox layout = new VBox(10);
            Label intro = new Label("Los reportes se separan por tema para aprovechar mejor la ventana. El Excel general funciona como base de compras, ventas, retenciones y análisis; los formularios 103/104 se preparan por mes desde una pantalla de revisión independiente.");
            intro.setWrapText(true);
            intro.getStyleClass().add("section-help");


            // Nested sub-tabs keep each report in its own full-height area; the closing policy
            // UNAVAILABLE stops the user from removing any of them.
            TabPane reportTabs = new TabPane();
            reportTabs.getStyleClass().add("tabs-clean");
            reportTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            reportTabs.setPrefHeight(510);
            VBox.setVgrow(reportTabs, javafx.scene.layout.Priority.ALWAYS);

            // Each summary table gets a preferred 430 and ALWAYS grow inside its own box, so every
            // sub-tab fills the same height.
            VBox monthlyBox = new VBox(8, sectionTitle("Resumen mensual de comprobantes"), documentMonthlyTable);
            documentMonthlyTable.setPrefHeight(430);
            VBox.setVgrow(documentMonthlyTable, javafx.scene.layout.Priority.ALWAYS);
            VBox vatBox = new VBox(8, sectionTitle("IVA por tarifa / categoría"), vatRateTable);
            vatRateTable.setPrefHeight(430);
            VBox.setVgrow(vatRateTable, javafx.scene.layout.Priority.ALWAYS);
            VBox counterpartyBox = new VBox(8, sectionTitle("Resumen por cliente / proveedor"), counterpartyTable);
            counterpartyTable.setPrefHeight(430);
            VBox.setVgrow(counterpartyTable, javafx.scene.layout.Priority.ALWAYS);
            VBox retentionSummaryBox = new VBox(8);
            retentionMonthlyTable.setPrefHeight(190);
            retentionSourceTable.setPrefHeight(150);
            retentionVatTable.setPrefHeight(150);
            TabPane retentionResume = new TabPane();
            retentionResume.getStyleClass().add("tabs-clean");
            retentionResume.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // Source and VAT retention summaries sit in a second nested tab pane under the monthly
            // retention table, giving three tab levels for these two tables.
            VBox sourceBox = new VBox(6, sectionTitle("Retenciones en la fuente"), retentionSourceTable); VBox vatRetentionBox = new VBox(6, sectionTitle("Retenciones de IVA"), retentionVatTable); retentionResume.getTabs().addAll(new Tab("Fuente", sourceBox), new Tab("IVA", vatRetentionBox)); retentionResume.setPrefHeight(215); VBox.setVgrow(retentionResume, javafx.scene.layout.Priority.ALWAYS);
            retentionSummaryBox.getChildren().addAll(sectionTitle("Resumen mensual de retenciones"), retentionMonthlyTable, retentionResume);
            reportTabs.getTabs().addAll(
                    new Tab("Comprobantes", monthlyBox),
                    new Tab("IVA por tarifa", vatBox),
                    new Tab("Clientes / proveedores", counterpartyBox),
                    new Tab("Retenciones", retentionSummaryBox));

            // Shows documents authorized in a later month than issued; the buttons only delegate,
            // and the table columns are added right after the box is assembled.
            VBox authBox = new VBox(8, sectionTitle("Comprobantes autorizados en un mes posterior a su emisión"));
            Button analyzeAuthBtn = secondaryButton("Analizar período");
            analyzeAuthBtn.setOnAction(event -> loadLateAuthorizations());
            Button exportAuthBtn = secondaryButton("Exportar Excel");
            exportAuthBtn.setOnAction(event -> exportLateAuthorizations());
            authBox.getChildren().addAll(new HBox(8, analyzeAuthBtn, exportAuthBtn),
                    authorizationsTable);
            // Each column reads one DocumentRow accessor; the widths sum to 1100, with the issuer
            // name widest at 200.
            authorizationsTable.getColumns().add(createColumn("Tipo", DocumentRow::type, 145));
            authorizationsTable.getColumns().add(createColumn("Documento", DocumentRow::document, 170));
            authorizationsTable.getColumns().add(createColumn("RUC emisor", DocumentRow::ruc, 145));
            authorizationsTable.getColumns().add(createColumn("Emisor", DocumentRow::issuerName, 200));
            authorizationsTable.getColumns().add(createColumn("Emisión", DocumentRow::issueDate, 115));
            authorizationsTable.getColumns().add(createColumn("Autorización", DocumentRow::authorizationDate, 185));
            authorizationsTable.getColumns().add(createColumn("Estado", DocumentRow::status, 140));
            authorizationsTable.setPrefHeight(390); VBox.setVgrow(authorizationsTable, javafx.scene.layout.Priority.ALWAYS); reportTabs.getTabs().add(new Tab("Autorizaciones posteriores", authBox));
            VBox rucBox = new VBox(8, sectionTitle("Auditoría de RUC del período (incluye Fantasma y Transacciones inexistentes)"));
            Button loadRucBtn = secondaryButton("Consultar RUC del mes (SRI)");
            loadRucBtn.setOnAction(event -> runOfficialRucQuery());
            Button verifyBtn = secondaryButton("Registrar consulta oficial");
            verifyBtn.setOnAction(event -> recordManualEvidence());
            Button manualRucBtn = secondaryButton("Consulta RUC Manual");
            manualRucBtn.setOnAction(event -> lookupManualRuc());
            Button exportBtn = secondaryButton("Exportar Excel completo");
            exportBtn.setOnAction(event -> exportRucAudit());
            rucBox.getChildren().addAll(new Label("Consulta por lote o manual del SRI. Se muestra progreso y los campos no informados constan como NO DISPONIBLE."),
                    new HBox(8, loadRucBtn, manualRucBtn, verifyBtn, exportBtn), rucTable);
            // One table column is created per entry of RucAuditStore.COLUMNS, in the same order,
            // and each cell reads the row's value at that column's index. The order of each row's
            // values must therefore match COLUMNS.
            for (int c = 0; c < RucAuditStore.COLUMNS.size(); c++) {
                // A final copy of the loop index is required for the lambda below, since c itself
                // changes on each pass.
                final int column = c;
                TableColumn<ValueList, String> table = new TableColumn<>(RucAuditStore.COLUMNS.get(c));
                // Columns 1 and 5 hold longer text and get more room
                table.setPrefWidth(c == 1 || c == 5 ? 225 : 155);
                table.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().values().get(column)));
                rucTable.getColumns().add(table);
            }
            // Row creation is delegated to createRucRow, so per-row behavior for the audit
            // table lives there rather than in the cell factories.
            rucTable.setRowFactory(table -> createRucRow(table));
            rucTable.setPrefHeight(380);
            VBox.setVgrow(rucTable, javafx.scene.layout.Priority.ALWAYS);
            reportTabs.getTabs().add(new Tab("Consulta RUC", rucBox));
            layout.getChildren().addAll(intro, reportTabs);
            return layout;
    }

    /**
     * Three frequent actions are direct buttons; the rest go in one menu. Separators split the
     * menu into viewing or export, XML verification and SRI recovery, and deletion, which is
     * placed last apart from the others.
     */
    private Node buildDocumentActions() {
        Button excel = secondaryButton("Exportar reporte Excel");
        excel.setOnAction(event -> exportReport());
        Button editPhysical = secondaryButton("Editar documento físico");
        editPhysical.setOnAction(event -> editPhysicalDocument());
        Button ridePdf = secondaryButton("Ver / generar RIDE PDF");
        ridePdf.setOnAction(event -> openSelectedPdf());
        MenuItem viewXml = new MenuItem("Abrir XML");
        viewXml.setOnAction(event -> openSelectedXml());
        MenuItem generatePdf = new MenuItem("Exportar seleccionados a PDF");
        generatePdf.setOnAction(event -> exportSelectedPdfs());
        MenuItem organize = new MenuItem("Organizar copia XML/PDF");
        organize.setOnAction(event -> organizeXmlPdfCopies());
        MenuItem validate = new MenuItem("Verificar / completar período");
        validate.setOnAction(event -> verifyPeriod());
        MenuItem integrity = new MenuItem("Verificar integridad de XML");
        integrity.setOnAction(event -> verifyLocalXml());
        MenuItem testKey = new MenuItem("Probar una clave SOAP (sin modificar base)");
        testKey.setOnAction(event -> runSingleSoapTest());
        MenuItem recover = new MenuItem("Recuperar XML faltantes (SRI)");
        recover.setOnAction(event -> runManualRecovery(false));
        MenuItem retry = new MenuItem("Reintentar pendientes (manual)");
        retry.setOnAction(event -> runManualRecovery(true));
        MenuItem lookup = new MenuItem("Consultar resultados de recuperación");
        lookup.setOnAction(event -> showHistoricalRecovery());
        MenuItem delete = new MenuItem("Borrar seleccionados");
        delete.setOnAction(event -> deleteSelectedDocuments());
        MenuButton more = new MenuButton("Más acciones ▾");
        more.getStyleClass().add("secondary-button");
        more.getItems().addAll(viewXml, generatePdf, organize, validate, new SeparatorMenuItem(), integrity,
                testKey, recover, retry, lookup, new SeparatorMenuItem(), delete);
        HBox buttons = new HBox(10, excel, editPhysical, ridePdf, more);
        buttons.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the bar never shrinks below its
        // preferred height. MAX_VALUE width lets it span the container.
        buttons.setPadding(new Insets(2, 0, 4, 0)); buttons.setMinHeight(Double.NEGATIVE_INFINITY); buttons.setMaxWidth(Double.MAX_VALUE);
        return buttons;
    }
    /**
     * A triple of RUC, name and reason for one company. ImportOutcome uses it as the element type
     * of its rejections list.
     */
    record CompanyIssue(String ruc, String name, String reason) {
        public String ruc() { return ruc; }
        public String name() { return name; }
        public String reason() { return reason; }
    }
    /**
     * Holds the result of an import: how many items were imported and skipped, free-text warnings,
     * and per-company rejections as CompanyIssue entries.
     */
    private record ImportOutcome(int importedCount, int skippedCount, List<String> warnings, List<CompanyIssue> rejections) {
        public int importedCount() { return importedCount; }
        public int skippedCount() { return skippedCount; }
        public List<String> warnings() { return warnings; }
        public List<CompanyIssue> rejections() { return rejections; }
    }
    /**
     * Sets up every table in one pass. The order is: document table settings and keyed columns,
     * then selection binding and row factory, then line, additional-field, retention and summary
     * tables. Each column factory receives a header, a value extractor and a preferred width in
     * pixels.
     */
    private void buildColumns() {
        // Multiple selection lets the user pick several documents at once; the selection model
        // still exposes a single selected item alongside the full list.
        documentTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // With the unconstrained policy, each column keeps the width given below and the table
        // scrolls horizontally. The preferred widths here add up to several thousand pixels.
        documentTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // JavaFX only lets a cell enter edit mode when both the table and the column are editable.
        // This sets the table half of that rule; include_tax is the one column built by a
        // different factory from the text and number columns.
        documentTable.setEditable(true);
        // The first keyed column. Unlike the others, it comes from createIncludedColumn instead of
        // emittedTextColumn or emittedNumberColumn.
        addDocumentColumn("include_tax", createIncludedColumn());
        // A null issue date is shown as an empty string rather than passed to toString, which
        // would throw. Otherwise the cell uses the date's own toString form.
        addDocumentColumn("issue_date", emittedTextColumn("Fecha", d -> d.issueDate() == null ? "" : d.issueDate().toString(), 90));
        addDocumentColumn("direction", emittedTextColumn("Sentido", SriEmittedDocument::direction, 90));
        addDocumentColumn("integrity", emittedTextColumn("Integridad", SriEmittedDocument::integrityStatus, 135));
        // The type label comes from documentType().display(). Unlike the issue date, there is no
        // null guard on documentType here.
        addDocumentColumn("type", emittedTextColumn("Tipo", d -> d.documentType().display(), 150));
        addDocumentColumn("document", emittedTextColumn("Documento", SriEmittedDocument::documentNumber, 135));
        addDocumentColumn("establishment", emittedTextColumn("Establecimiento", SriEmittedDocument::establishment, 85));
        addDocumentColumn("issue_point", emittedTextColumn("Punto emisión", SriEmittedDocument::issuePoint, 85));
        addDocumentColumn("sequential", emittedTextColumn("Secuencial", SriEmittedDocument::sequential, 105));
        // Many columns from here on read fields through documentMeta(d), which is called again for
        // every cell of every such column.
        addDocumentColumn("xml_version", emittedTextColumn("Versión XML", d -> documentMeta(d).xmlVersion(), 85));
        addDocumentColumn("authorization_status", emittedTextColumn("Estado autorización", SriEmittedDocument::authorizationStatus, 125));
        addDocumentColumn("authorization_number", emittedTextColumn("Nº autorización", SriEmittedDocument::authorizationNumber, 280));
        addDocumentColumn("authorization_date", emittedTextColumn("Fecha/hora autorización", d -> documentMeta(d).authorizationDate(), 155));
        addDocumentColumn("environment", emittedTextColumn("Ambiente", d -> documentMeta(d).environment(), 85));
        addDocumentColumn("emission_type", emittedTextColumn("Tipo emisión", d -> documentMeta(d).emissionType(), 90));
        addDocumentColumn("issuer_ruc", emittedTextColumn("RUC emisor", SriEmittedDocument::issuerRuc, 120));
        addDocumentColumn("issuer_name", emittedTextColumn("Emisor", SriEmittedDocument::issuerName, 220));
        addDocumentColumn("commercial_name", emittedTextColumn("Nombre comercial", d -> documentMeta(d).commercialName(), 200));
        addDocumentColumn("recipient_id_type", emittedTextColumn("Tipo ID receptor", d -> documentMeta(d).subjectIdType(), 105));
        addDocumentColumn("recipient_id", emittedTextColumn("ID receptor", SriEmittedDocument::recipientId, 120));
        addDocumentColumn("recipient_name", emittedTextColumn("Cliente / proveedor", SriEmittedDocument::recipientName, 220));
        addDocumentColumn("recipient_address", emittedTextColumn("Dirección receptor", d -> documentMeta(d).recipientAddress(), 250));
        addDocumentColumn("matrix_address", emittedTextColumn("Dir. matriz", d -> documentMeta(d).matrixAddress(), 250));
        addDocumentColumn("establishment_address", emittedTextColumn("Dir. establecimiento", d -> documentMeta(d).establishmentAddress(), 250));
        addDocumentColumn("special_taxpayer", emittedTextColumn("Contribuyente especial", d -> documentMeta(d).specialTaxpayer(), 125));
        addDocumentColumn("retention_agent", emittedTextColumn("Agente retención", d -> documentMeta(d).retentionAgent(), 115));
        addDocumentColumn("rimpe", emittedTextColumn("Régimen RIMPE", d -> documentMeta(d).rimpeRegime(), 190));
        addDocumentColumn("obliged_accounting", emittedTextColumn("Obligado contabilidad", d -> documentMeta(d).obligedAccounting(), 125));
        addDocumentColumn("currency", emittedTextColumn("Moneda", SriEmittedDocument::currency, 80));
        addDocumentColumn("payment_methods", emittedTextColumn("Forma de pago", d -> documentMeta(d).paymentMethods(), 120));
        addDocumentColumn("related_document", emittedTextColumn("Documento relacionado", d -> documentMeta(d).relatedDocument(), 145));
        addDocumentColumn("related_date", emittedTextColumn("Fecha doc. relacionado", d -> documentMeta(d).relatedDate(), 125));
        addDocumentColumn("reason", emittedTextColumn("Motivo", d -> documentMeta(d).reason(), 220));
        // Subtotal, discount, total and the IVA total read SriEmittedDocument directly. The
        // per-rate amounts go through vatBreakdown(d).
        addDocumentColumn("subtotal", emittedNumberColumn("Subtotal", SriEmittedDocument::subtotal, 95));
        addDocumentColumn("discount", emittedNumberColumn("Descuento", SriEmittedDocument::discount, 90));
        // Each tax base column is followed by a "Cas." column. That column shows conceptCode for
        // the matching SriDeclarationConfigService.Concept: BASE0, NO_OBJECT, EXEMPT, BASE5,
        // BASE8, BASE12 and BASE15.
        addDocumentColumn("base0", emittedNumberColumn("Base 0%", d -> vatBreakdown(d).base0(), 85));
        addDocumentColumn("cell_base0", emittedTextColumn("Cas. Base 0%", d -> conceptCode(d, SriDeclarationConfigService.Concept.BASE0), 90));
        addDocumentColumn("no_object", emittedNumberColumn("No objeto IVA", d -> vatBreakdown(d).noObjectBase(), 100));
        addDocumentColumn("cell_no_object", emittedTextColumn("Cas. No objeto", d -> conceptCode(d, SriDeclarationConfigService.Concept.NO_OBJECT), 95));
        addDocumentColumn("exempt", emittedNumberColumn("Exento IVA", d -> vatBreakdown(d).exemptBase(), 90));
        addDocumentColumn("cell_exempt", emittedTextColumn("Cas. Exenta", d -> conceptCode(d, SriDeclarationConfigService.Concept.EXEMPT), 85));
        addDocumentColumn("base5", emittedNumberColumn("Base 5%", d -> vatBreakdown(d).base5(), 85));
        addDocumentColumn("cell_base5", emittedTextColumn("Cas. 5%", d -> conceptCode(d, SriDeclarationConfigService.Concept.BASE5), 75));
        // The IVA amount columns (vat5, vat8, vat12, vat15) have no concept-status column of their
        // own; only the bases are paired with a Concept.
        addDocumentColumn("vat5", emittedNumberColumn("IVA 5%", d -> vatBreakdown(d).vat5(), 80));
        addDocumentColumn("base8", emittedNumberColumn("Base 8%", d -> vatBreakdown(d).base8(), 85));
        addDocumentColumn("cell_base8", emittedTextColumn("Cas. 8%", d -> conceptCode(d, SriDeclarationConfigService.Concept.BASE8), 75));
        addDocumentColumn("vat8", emittedNumberColumn("IVA 8%", d -> vatBreakdown(d).vat8(), 80));
        addDocumentColumn("base12", emittedNumberColumn("Base 12%", d -> vatBreakdown(d).base12(), 90));
        addDocumentColumn("cell_base12", emittedTextColumn("Cas. 12%", d -> conceptCode(d, SriDeclarationConfigService.Concept.BASE12), 80));
        addDocumentColumn("vat12", emittedNumberColumn("IVA 12%", d -> vatBreakdown(d).vat12(), 85));
        addDocumentColumn("base15", emittedNumberColumn("Base 15%", d -> vatBreakdown(d).base15(), 90));
        addDocumentColumn("cell_base15", emittedTextColumn("Cas. 15%", d -> conceptCode(d, SriDeclarationConfigService.Concept.BASE15), 80));
        addDocumentColumn("vat15", emittedNumberColumn("IVA 15%", d -> vatBreakdown(d).vat15(), 85));
        // Bases and VAT at other rates are shown as single totals, with no concept-status column.
        addDocumentColumn("other_base", emittedNumberColumn("Base otras tarifas", d -> vatBreakdown(d).otherBase(), 105));
        addDocumentColumn("other_vat", emittedNumberColumn("IVA otras tarifas", d -> vatBreakdown(d).otherVat(), 105));
        // The IVA total comes from the document's own vat value, not from adding up the breakdown
        // columns. The two can therefore be compared by eye.
        addDocumentColumn("vat_total", emittedNumberColumn("IVA total", SriEmittedDocument::vat, 85));
        addDocumentColumn("tip", emittedNumberColumn("Propina", d -> documentMeta(d).tip(), 80));
        addDocumentColumn("total", emittedNumberColumn("Total", SriEmittedDocument::total, 95));
        // The declaration status text is computed for each row by declarationStatus(d), kept apart
        // from the authorization status column.
        addDocumentColumn("declaration_status", emittedTextColumn("Estado declaración", d -> declarationStatus(d), 115));
        addDocumentColumn("validation", emittedTextColumn("Validación", SriEmittedDocument::validationMessage, 190));
        addDocumentColumn("source_format", emittedTextColumn("Formato fuente", SriEmittedDocument::sourceFormat, 105));
        addDocumentColumn("original_file", emittedTextColumn("Archivo original", SriEmittedDocument::originalFile, 230));
        // Like issue_date, a null import time is shown as an empty string.
        addDocumentColumn("imported_at", emittedTextColumn("Fecha importación", d -> d.importedAt() == null ? "" : d.importedAt().toString(), 155));
        addDocumentColumn("sha256", emittedTextColumn("SHA-256 XML", SriEmittedDocument::sha256, 330));
        // The presence flags become a check mark or a dash. For example, a document with XML but
        // no PDF shows ✓ in the XML column and — in the PDF column.
        addDocumentColumn("xml", emittedTextColumn("XML", d -> d.hasXml() ? "✓" : "—", 45));
        addDocumentColumn("pdf", emittedTextColumn("PDF", d -> d.hasPdf() ? "✓" : "—", 45));
        addDocumentColumn("access_key", emittedTextColumn("Clave de acceso", SriEmittedDocument::accessKey, 310));
        // Called only after every keyed document column has been registered through addDocumentColumn.
        bindDocumentSelection();
        // Each visible row of the document table is created by createDocumentRow, which receives the
        // table itself.
        documentTable.setRowFactory(table -> createDocumentRow(table));
        // The line table has unkeyed columns added in a fixed order, using the unconstrained
        // policy so the widths below are kept.
        documentLineTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        documentLineTable.getColumns().add(lineTextColumn("Código", SriDocumentLine::mainCode, 100));
        documentLineTable.getColumns().add(lineTextColumn("Auxiliar", SriDocumentLine::auxiliaryCode, 100));
        documentLineTable.getColumns().add(lineTextColumn("Descripción", SriDocumentLine::description, 300));
        documentLineTable.getColumns().add(lineNumberColumn("Cantidad", SriDocumentLine::quantity, 85));
        documentLineTable.getColumns().add(lineNumberColumn("P. unitario", SriDocumentLine::unitPrice, 90));
        documentLineTable.getColumns().add(lineNumberColumn("Descuento", SriDocumentLine::discount, 90));
        documentLineTable.getColumns().add(lineNumberColumn("Subtotal / base", SriDocumentLine::subtotal, 100));
        documentLineTable.getColumns().add(lineTextColumn("Cód. % IVA", SriDocumentLine::vatPercentageCode, 85));
        documentLineTable.getColumns().add(lineTextColumn("Categoría IVA", SriDocumentLine::vatCategory, 130));
        documentLineTable.getColumns().add(lineNumberColumn("% IVA", SriDocumentLine::vatRate, 75));
        documentLineTable.getColumns().add(lineNumberColumn("IVA", SriDocumentLine::vatAmount, 85));

        // With this policy, the last column (Valor) takes up any width left over or given up, so
        // the field-name column keeps its preferred width.
        additionalFieldsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        additionalFieldsTable.setPlaceholder(new Label("El comprobante seleccionado no contiene información adicional."));
        TableColumn<SriAdditionalField, String> fieldColumn = new TableColumn<>("Campo");
        // Both columns get their text from helpers that take the whole cell-data features object,
        // not a method reference to the item.
        fieldColumn.setCellValueFactory(cell -> additionalFieldName(cell));
        fieldColumn.setMinWidth(180); fieldColumn.setPrefWidth(280);
        TableColumn<SriAdditionalField, String> valueColumn = new TableColumn<>("Valor");
        valueColumn.setCellValueFactory(cell -> additionalFieldValue(cell));
        // The minimum widths, 180 for Campo and 420 for Valor, add up to 600 pixels for the table
        // before any shrinking stops.
        valueColumn.setMinWidth(420); valueColumn.setPrefWidth(900);
        // The value column also has a custom cell factory, so how a value is displayed is decided
        // by createAdditionalFieldCell rather than by the default text cell.
        valueColumn.setCellFactory(column -> createAdditionalFieldCell(column));
        additionalFieldsTable.getColumns().addAll(fieldColumn, valueColumn);
        // One click handler for the whole table rather than one per cell; onAdditionalFieldClicked
        // receives the raw mouse event.
        additionalFieldsTable.setOnMouseClicked(event -> onAdditionalFieldClicked(event));

        // Multiple selection is enabled, as on the document table.
        retentionReportTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        retentionReportTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        retentionReportTable.getColumns().add(retentionTextColumn("Archivo", SriRetentionReportRow::fileName, 180));
        retentionReportTable.getColumns().add(retentionTextColumn("Agente RUC", SriRetentionReportRow::agentId, 120));
        retentionReportTable.getColumns().add(retentionTextColumn("Versión XML", SriRetentionReportRow::xmlVersion, 85));
        retentionReportTable.getColumns().add(retentionTextColumn("Agente retención", SriRetentionReportRow::agentName, 210));
        retentionReportTable.getColumns().add(retentionTextColumn("Sujeto ID", SriRetentionReportRow::subjectId, 120));
        retentionReportTable.getColumns().add(retentionTextColumn("Tipo ID", SriRetentionReportRow::subjectIdType, 75));
        retentionReportTable.getColumns().add(retentionTextColumn("Sujeto retenido", SriRetentionReportRow::subjectName, 210));
        // The document number is joined from its three parts with dashes. For example, 001, 002
        // and 000000123 give 001-002-000000123. Java string concatenation turns a null part into
        // the text null.
        retentionReportTable.getColumns().add(retentionTextColumn("Documento", r -> r.establishment() + "-" + r.issuePoint() + "-" + r.sequential(), 140));
        // The supporting document is built the same way from supportEstablishment,
        // supportIssuePoint and supportSequential.
        retentionReportTable.getColumns().add(retentionTextColumn("Documento sustento", r -> r.supportEstablishment() + "-" + r.supportIssuePoint() + "-" + r.supportSequential(), 155));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha sustento", SriRetentionReportRow::supportDate, 100));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha emisión", SriRetentionReportRow::issueDate, 95));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha autorización", SriRetentionReportRow::authorizationDate, 150));
        retentionReportTable.getColumns().add(retentionTextColumn("Control plazo", SriRetentionReportRow::deadlineValidation, 155));
        retentionReportTable.getColumns().add(retentionTextColumn("Período fiscal", SriRetentionReportRow::fiscalPeriod, 90));
        // The review status is looked up by the row's documentId through computeDocumentStatus
        // each time the cell value is requested, rather than read from the row.
        retentionReportTable.getColumns().add(retentionTextColumn("Estado revisión", r -> computeDocumentStatus(r.documentId()), 170));
        // There are two income retention slots, each with code, base, percentage and amount. Then
        // come two VAT slots, each with a base and six retained amounts, one per percentage
        // column.
        retentionReportTable.getColumns().add(retentionTextColumn("Cód Ret 1", SriRetentionReportRow::incomeCode1, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base Ret 1", SriRetentionReportRow::incomeBase1, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("% Ret 1", SriRetentionReportRow::incomePct1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("$ Ret 1", SriRetentionReportRow::incomeValue1, 85));
        retentionReportTable.getColumns().add(retentionTextColumn("Cód Ret 2", SriRetentionReportRow::incomeCode2, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base Ret 2", SriRetentionReportRow::incomeBase2, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("% Ret 2", SriRetentionReportRow::incomePct2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("$ Ret 2", SriRetentionReportRow::incomeValue2, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base IVA 1", SriRetentionReportRow::vatBase1, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 10%", SriRetentionReportRow::vat10_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 20%", SriRetentionReportRow::vat20_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 30%", SriRetentionReportRow::vat30_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 50%", SriRetentionReportRow::vat50_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 70%", SriRetentionReportRow::vat70_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 100%", SriRetentionReportRow::vat100_1, 80));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base IVA 2", SriRetentionReportRow::vatBase2, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 10%", SriRetentionReportRow::vat10_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 20%", SriRetentionReportRow::vat20_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 30%", SriRetentionReportRow::vat30_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 50%", SriRetentionReportRow::vat50_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 70%", SriRetentionReportRow::vat70_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 100%", SriRetentionReportRow::vat100_2, 80));
        // The listener passes the observable, the old item and the new item through to
        // onRetentionSelected. In multiple-selection mode, selectedItem tracks the most
        // recently selected row, and it becomes null when the selection is cleared.
        retentionReportTable.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> onRetentionSelected(obs, old, selected));
        // Rows of the retention report are created by createRetentionRow, in the same way createDocumentRow is
        // used for documents.
        retentionReportTable.setRowFactory(table -> createRetentionRow(table));
        retentionLineTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        retentionLineTable.getColumns().add(retentionLineTextColumn("Sustento", SriRetentionLine::supportType, 80));
        // The supporting document number is joined with dashes, in the same format as the
        // retention report's Documento sustento column.
        retentionLineTable.getColumns().add(retentionLineTextColumn("Documento sustento", l -> l.supportEstablishment() + "-" + l.supportIssuePoint() + "-" + l.supportSequential(), 150));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Fecha sustento", SriRetentionLine::supportDate, 100));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Impuesto", SriRetentionLine::taxName, 80));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Código retención", SriRetentionLine::retentionCode, 100));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("Base", SriRetentionLine::baseAmount, 95));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("%", SriRetentionLine::percentage, 70));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("Retenido", SriRetentionLine::retainedValue, 95));
        // The status text for each retention line is computed by lineStatus rather than read from
        // a field.
        retentionLineTable.getColumns().add(retentionLineTextColumn("Estado", l -> lineStatus(l), 185));

        // Monthly document summary. Year and month use the count-column helper, so they are shown
        // as numbers and not as formatted amounts.
        documentMonthlyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Año", SriReportService.DocumentMonthlySummary::year, 65));
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Mes", SriReportService.DocumentMonthlySummary::month, 55));
        documentMonthlyTable.getColumns().add(monthlyTextColumn("Sentido", SriReportService.DocumentMonthlySummary::direction, 90));
        documentMonthlyTable.getColumns().add(monthlyTextColumn("Tipo", SriReportService.DocumentMonthlySummary::type, 170));
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Cantidad", SriReportService.DocumentMonthlySummary::count, 75));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Subtotal", SriReportService.DocumentMonthlySummary::subtotal, 100));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 0%", SriReportService.DocumentMonthlySummary::base0, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("No objeto IVA", SriReportService.DocumentMonthlySummary::noObjectBase, 105));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Exento IVA", SriReportService.DocumentMonthlySummary::exemptBase, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 5%", SriReportService.DocumentMonthlySummary::base5, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 5%", SriReportService.DocumentMonthlySummary::vat5, 85));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 8%", SriReportService.DocumentMonthlySummary::base8, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 8%", SriReportService.DocumentMonthlySummary::vat8, 85));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 12%", SriReportService.DocumentMonthlySummary::base12, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 12%", SriReportService.DocumentMonthlySummary::vat12, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 15%", SriReportService.DocumentMonthlySummary::base15, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 15%", SriReportService.DocumentMonthlySummary::vat15, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA total", SriReportService.DocumentMonthlySummary::vat, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Total", SriReportService.DocumentMonthlySummary::total, 100));
        // No resize policy is set for this table, so it keeps JavaFX's default, the unconstrained
        // policy. The same is true of the retention source and retention VAT tables.
        vatRateTable.getColumns().add(vatRateCountColumn("Año", SriReportService.VatRateSummary::year, 65));
        vatRateTable.getColumns().add(vatRateCountColumn("Mes", SriReportService.VatRateSummary::month, 55));
        vatRateTable.getColumns().add(vatRateTextColumn("Sentido", SriReportService.VatRateSummary::direction, 90));
        vatRateTable.getColumns().add(vatRateTextColumn("Categoría IVA", SriReportService.VatRateSummary::category, 140));
        // The rate percentage uses the amount-column helper, just like the base and VAT amounts.
        vatRateTable.getColumns().add(vatRateAmountColumn("Tarifa %", SriReportService.VatRateSummary::rate, 80));
        vatRateTable.getColumns().add(vatRateAmountColumn("Base imponible", SriReportService.VatRateSummary::base, 110));
        vatRateTable.getColumns().add(vatRateAmountColumn("IVA", SriReportService.VatRateSummary::vat, 90));

        // Flex-last-column policy: Total retenido, the last column, absorbs any width left over.
        // This differs from the unconstrained document summary table.
        retentionMonthlyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Año", SriReportService.RetentionMonthlySummary::year, 65));
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Mes", SriReportService.RetentionMonthlySummary::month, 55));
        retentionMonthlyTable.getColumns().add(retentionMonthlyTextColumn("Sentido", SriReportService.RetentionMonthlySummary::direction, 90));
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Cantidad", SriReportService.RetentionMonthlySummary::count, 80));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Base renta", SriReportService.RetentionMonthlySummary::incomeBase, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Ret. renta", SriReportService.RetentionMonthlySummary::incomeRetained, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Base IVA", SriReportService.RetentionMonthlySummary::vatBase, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Ret. IVA", SriReportService.RetentionMonthlySummary::vatRetained, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Total retenido", SriReportService.RetentionMonthlySummary::totalRetained, 115));
        // Retention totals by retention code and percentage within each year and month.
        retentionSourceTable.getColumns().add(retentionSourceCountColumn("Año", SriReportService.RetentionSourceSummary::year, 65));
        retentionSourceTable.getColumns().add(retentionSourceCountColumn("Mes", SriReportService.RetentionSourceSummary::month, 55));
        retentionSourceTable.getColumns().add(retentionSourceTextColumn("Cód. Ret.", SriReportService.RetentionSourceSummary::code, 90));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("%", SriReportService.RetentionSourceSummary::percentage, 70));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("Base", SriReportService.RetentionSourceSummary::base, 100));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("Valor retenido", SriReportService.RetentionSourceSummary::retained, 110));
        // Retention VAT totals grouped by year, month and percentage only. It has no code or
        // direction column, unlike the source and monthly retention tables.
        retentionVatTable.getColumns().add(retentionVatCountColumn("Año", SriReportService.RetentionVatSummary::year, 65));
        retentionVatTable.getColumns().add(retentionVatCountColumn("Mes", SriReportService.RetentionVatSummary::month, 55));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("%", SriReportService.RetentionVatSummary::percentage, 70));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("Base", SriReportService.RetentionVatSummary::base, 100));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("Valor retenido", SriReportService.RetentionVatSummary::retained, 110));
        // Per-counterparty totals by direction and RUC/CI. The amount columns follow the same
        // order as the monthly document summary, from subtotal through total.
        counterpartyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        counterpartyTable.getColumns().add(counterpartyTextColumn("Sentido", SriReportService.CounterpartySummary::direction, 85));
        counterpartyTable.getColumns().add(counterpartyTextColumn("RUC/CI", SriReportService.CounterpartySummary::id, 120));
        counterpartyTable.getColumns().add(counterpartyTextColumn("Cliente / proveedor", SriReportService.CounterpartySummary::name, 260));
        counterpartyTable.getColumns().add(counterpartyCountColumn("Cantidad", SriReportService.CounterpartySummary::count, 75));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Subtotal", SriReportService.CounterpartySummary::subtotal, 100));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 0%", SriReportService.CounterpartySummary::base0, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("No objeto IVA", SriReportService.CounterpartySummary::noObjectBase, 105));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Exento IVA", SriReportService.CounterpartySummary::exemptBase, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 5%", SriReportService.CounterpartySummary::base5, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 5%", SriReportService.CounterpartySummary::vat5, 85));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 8%", SriReportService.CounterpartySummary::base8, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 8%", SriReportService.CounterpartySummary::vat8, 85));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 12%", SriReportService.CounterpartySummary::base12, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 12%", SriReportService.CounterpartySummary::vat12, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 15%", SriReportService.CounterpartySummary::base15, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 15%", SriReportService.CounterpartySummary::vat15, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA total", SriReportService.CounterpartySummary::vat, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Total", SriReportService.CounterpartySummary::total, 100));
    }

    /**
     * Shows the items and additional information of the selected document in the detail tabs.
     */
    private void bindDocumentSelection() {
        documentTable.getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, selected) -> showDocumentDetails(selected));
    }

    private static final String ALL = "Todos";
    /**
     * Rows per page whenever pageSizeCombo has no value. For example, 400 matching documents at
     * 180 rows give (400 + 179) / 180 = 3 pages.
     */
    private static final int DEFAULT_PAGE_SIZE = 180;

    /**
     * Refills the combo with active companies and reselects the previous choice by matching
     * primaryId rather than the object, so a fresh object for the same company is still found.
     */
    private void reloadCompanies() {
        try {
            SriCompanyRepository.Company selected = companyCombo.getValue();
            List<SriCompanyRepository.Company> companies = companyRepository.listActive();
            companyCombo.getItems().setAll(companies);
            // Clearing before reselecting leaves the combo empty when the previous company is no
            // longer in the active list.
            companyCombo.getSelectionModel().clearSelection();
            companyCombo.setValue(null);
            if (selected != null) {
                companies.stream()
                        .filter(candidate -> candidate.primaryId().equals(selected.primaryId()))
                        .findFirst()
                        .ifPresent(companyCombo::setValue);
            }
            if (selected == null) {
                companyCombo.setPromptText("Seleccione una empresa");
            }
        } catch (Exception ex) {
            // If listActive throws, setAll is never reached, so the combo keeps its old items.
            showAlert(Alert.AlertType.ERROR, "No fue posible cargar empresas: " + ex.getMessage());
        }
    }

    /**
     * Public entry point to reloadCompanies for code outside this class. It follows the same
     * reselection rules.
     */
    public void refreshSharedCompanies() {
        reloadCompanies();
    }

    /**
     * Returns the pane to its no-company state. It bumps both counters, drops the query, summary
     * and caches, clears every table, and lets refreshPage show the empty pager. A null message
     * blanks the status label.
     */
    private void resetResults(String message) {
        generation++;
        loadGeneration++;
        companySelected = false;
        currentQuery = null;
        querySummary = SriDocumentRepository.QuerySummary.EMPTY;
        matchedDocumentCount = 0;
        pageIndex = 0;
        clearCaches();
        reportsPending = true;
        retentionsPending = true;
        retentionRows = List.of();
        documentNames.clear();
        documentTable.getItems().clear();
        retentionReportTable.getItems().clear();
        documentMonthlyTable.getItems().clear();
        counterpartyTable.getItems().clear();
        vatRateTable.getItems().clear();
        retentionMonthlyTable.getItems().clear();
        retentionSourceTable.getItems().clear();
        retentionVatTable.getItems().clear();
        retentionLineTable.getItems().clear();
        documentLineTable.getItems().clear();
        additionalFieldsTable.getItems().clear();
        // Because currentQuery is now null, refreshPage takes its early return and makes no
        // repository call.
        refreshPage();
        showSummary(SriDocumentRepository.QuerySummary.EMPTY);
        statusLabel.setText(message == null ? "" : message);
    }

    /**
     * Only fills the folder field. A cancelled dialog returns null and leaves the previous path in
     * place.
     */
    private void chooseFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta con XML / PDF del SRI");
        File folder = chooser.showDialog(ownerStage);
        if (folder != null) {
            folderField.setText(folder.getAbsolutePath());
        }
    }

    /**
     * Validates the company and folder on the UI thread, then runs importFolder on a daemon thread
     * named pritelor-sri-import. The button is disabled when the import starts and is passed to both
     * completion handlers. The company captured here is what the success handler receives, even if
     * the combo changes while the import runs.
     */
    private void startImport(Button importButton) {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa.");
            return;
        }
        // Whitespace-only text counts as no folder. Any other text goes to Path.of, which throws
        // InvalidPathException for a malformed path before any task is created.
        if (folderField.getText().isBlank()) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una carpeta.");
            return;
        }
        Path folder = Path.of(folderField.getText());
        // Read here on the UI thread so the worker never reads JavaFX controls. A null mode is
        // passed on as is.
        SriImportMode importMode = importModeCombo.getValue();
        if (importButton != null) importButton.setDisable(true);
        statusLabel.setText("Importando documentos en segundo plano…");
        Task<SriImportResult> task = new Task<>() {
            @Override
            protected SriImportResult call() {
                return importService.importFolder(folder, company.primaryId(), importMode);
            }
        };
        task.setOnSucceeded(done -> onImportDone(importButton, task, company, done));
        task.setOnFailed(done -> onImportFailed(importButton, task, done));
        Thread thread = new Thread(task, "pritelor-sri-import");
        // A daemon thread does not keep the JVM alive, so an unfinished import cannot block
        // application exit. The other tasks use the same setting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reacts to the combo's current value. It first invalidates pending loads and caches. For null
     * it shows the empty state. Otherwise it marks the company as selected, calls
     * rebuildPeriodChips, and queries the period.
     */
    private void applyCompanyChange() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        generation++;
        loadGeneration++;
        pageIndex = 0;
        reportsPending = true;
        retentionsPending = true;
        clearCaches();

        if (company == null) {
            companySelected = false;
            currentQuery = null;
            querySummary = SriDocumentRepository.QuerySummary.EMPTY;
            matchedDocumentCount = 0;
            statusLabel.setText("");
            refreshPage();
            showSummary(querySummary);
            return;
        }

        // Must be set before runQuery, which only produces the empty state while this flag is
        // false.
        companySelected = true;
        rebuildPeriodChips();
        statusLabel.setText("Consultando " + periodLabel() + "…");
        runQuery();
    }

    /**
     * Resets every filter combo to its first item and empties the text fields, dates and pending
     * check, then queries once. With no company selected, runQuery still just shows the empty
     * state.
     */
    private void clearFilters() {
        searchField.clear();
        directionCombo.getSelectionModel().selectFirst();
        categoryCombo.getSelectionModel().selectFirst();
        documentTypeCombo.getSelectionModel().selectFirst();
        declarationStatusCombo.getSelectionModel().selectFirst();
        taxStatusCombo.getSelectionModel().selectFirst();
        box104Field.clear();
        fromDatePicker.setValue(null);
        toDatePicker.setValue(null);
        pendingOnlyCheck.setSelected(false);
        runQuery();
    }

    /**
     * Builds the query, fetches its summary, and resets paging and all report and detail tables so
     * nothing from the previous filter remains. documentTable is refilled by refreshPage rather
     * than cleared here. If the Retenciones or Reportes tab is showing, its data is reloaded
     * immediately; other tabs keep their pending flag set.
     */
    private void runQuery() {
        if (!companySelected || companyCombo.getValue() == null) {
            currentQuery = null;
            querySummary = SriDocumentRepository.QuerySummary.EMPTY;
            matchedDocumentCount = 0;
            pageIndex = 0;
            refreshPage();
            showSummary(querySummary);
            return;
        }
        currentQuery = buildQuery();
        try {
            // If summarize throws, the catch keeps currentQuery but zeroes matchedDocumentCount, so later
            // refreshPage calls show the empty state instead of paging a failed query.
            querySummary = documentRepository.summarize(currentQuery);
            matchedDocumentCount = querySummary.pageDocuments();
            pageIndex = 0;
            reportsPending = true;
            retentionsPending = true;
            // Bumped so report tasks started for the previous query carry an older snapshot than
            // the current one.
            loadGeneration++;
            retentionReportTable.getItems().clear();
            documentMonthlyTable.getItems().clear();
            counterpartyTable.getItems().clear();
            vatRateTable.getItems().clear();
            retentionMonthlyTable.getItems().clear();
            retentionSourceTable.getItems().clear();
            retentionVatTable.getItems().clear();
            retentionLineTable.getItems().clear();
            documentLineTable.getItems().clear();
            additionalFieldsTable.getItems().clear();
            refreshPage();
            showSummary(querySummary);
            statusLabel.setText("Período listo: " + querySummary.total() + " documentos · " + periodLabel());
            // Retenciones needs only the retention rows (false), and Reportes only the summaries
            // (true).
            if (tabPane.getSelectionModel().getSelectedItem() == retentionTab) {
                loadReports(false);
            } else if (tabPane.getSelectionModel().getSelectedItem() == reportsTab) {
                loadReports(true);
            }
        } catch (Exception ex) {
            querySummary = SriDocumentRepository.QuerySummary.EMPTY;
            matchedDocumentCount = 0;
            documentTable.getItems().clear();
            pageInfoLabel.setText("Sin resultados");
            statusLabel.setText("No fue posible consultar el período.");
            showAlert(Alert.AlertType.ERROR, "No fue posible aplicar los filtros: " + ex.getMessage());
        }
    }

    private SriDocumentRepository.DocumentQuery buildQuery() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        LocalDate[] period = selectedRange();
        String documentType = "TODOS";
        String selectedType = documentTypeCombo.getValue();
        if (selectedType != null && !ALL.equals(selectedType)) {
            for (SriDocumentType type : SriDocumentType.values()) {
                if (selectedType.equals(type.display())) {
                    documentType = type.name();
                    break;
                }
            }
        }
        // A String switch on null throws NullPointerException, so a missing value is first
        // replaced by ALL, which falls to the default branch.
        String taxStatus = switch (taxStatusCombo.getValue() == null ? ALL : taxStatusCombo.getValue()) {
            case "Considerados 104 / ATS" -> "INCLUDED";
            case "Omitidos 104 / ATS" -> "EXCLUDED";
            default -> "TODOS";
        };
        // With no company the id is an empty string. The search text is trimmed, and box 104 keeps
        // only digits, so '4 01-a' becomes '401'.
        return new SriDocumentRepository.DocumentQuery(
                company == null ? "" : company.primaryId(),
                period[0],
                period[1],
                orEmpty(searchField.getText()).trim(),
                directionFilter(directionCombo.getValue()),
                toStatusCode(categoryCombo.getValue()),
                documentType,
                declarationStatusCombo.getValue() == null ? ALL : declarationStatusCombo.getValue(),
                taxStatus,
                orEmpty(box104Field.getText()).replaceAll("\\D", ""),
                fromDatePicker.getValue(),
                toDatePicker.getValue(),
                pendingOnlyCheck.isSelected());
    }

    /**
     * Called before every page load and on each reset, so no cached values from another page or
     * company remain.
     */
    private void clearCaches() {
        documentMetaById.clear();
        vatBreakdownByDocument.clear();
        statusByDocument.clear();
        assignmentsByDocument.clear();
        excludedDocumentIds.clear();
        documentNames.clear();
    }

    /**
     * Unlike refreshPage, returns every matching document without paging. A null query gives an
     * empty list without touching the repository.
     */
    private List<SriEmittedDocument> listCurrentDocuments() {
        return currentQuery == null
                ? List.of()
                : documentRepository.listFiltered(currentQuery);
    }

    /**
     * Null is treated as EMPTY. The counts come straight from the summary, and detailLabel is
     * blanked.
     */
    private void showSummary(SriDocumentRepository.QuerySummary summary) {
        SriDocumentRepository.QuerySummary current = summary == null
                ? SriDocumentRepository.QuerySummary.EMPTY
                : summary;
        infoLabel.setText("Período: " + current.total()
                + " visibles · Emitidos: " + current.emitted()
                + " · Recibidos: " + current.received()
                + " · Físicos/manuales: " + current.physical()
                + " · Retenciones: " + current.retentions()
                + " · 104/ATS: " + current.taxIncluded() + " considerados / "
                + current.taxExcluded() + " omitidos");
        detailLabel.setText("");
    }

    /**
     * Wires the four navigation buttons to the page handlers and lays them out beside the
     * page-size combo and pageInfoLabel, which refreshPage keeps current.
     */
    private Node buildPager() {
        Button first = quietButton("⏮");
        first.setTooltip(new Tooltip("Primera página"));
        first.setOnAction(event -> onFirstPage(event));
        Button previous = quietButton("◀");
        previous.setTooltip(new Tooltip("Página anterior"));
        previous.setOnAction(event -> onPreviousPage(event));
        Button next = quietButton("▶");
        next.setTooltip(new Tooltip("Página siguiente"));
        next.setOnAction(event -> onNextPage(event));
        Button last = quietButton("⏭");
        last.setTooltip(new Tooltip("Última página"));
        last.setOnAction(event -> onLastPage(event));
        pageInfoLabel.getStyleClass().add("section-help");
        FlowPane pager = new FlowPane(8, 6,
                new Label("Filas por página:"), pageSizeCombo, first, previous, next, last, pageInfoLabel);
        pager.setAlignment(Pos.CENTER_LEFT);
        pager.setPrefWrapLength(1180);
        pager.getStyleClass().add("document-pager");
        return pager;
    }

    /**
     * Ceiling division of matchedDocumentCount by the page size, never below 1. For example, 361 rows at
     * 180 per page give (361 + 179) / 180 = 3 pages, and zero rows still give 1. The Math.max on
     * the combo value keeps a zero or negative size from dividing by zero.
     */
    private int pageCount() {
        int size = pageSizeCombo.getValue() == null ? DEFAULT_PAGE_SIZE : Math.max(1, pageSizeCombo.getValue());
        return Math.max(1, (int) ((matchedDocumentCount + size - 1) / size));
    }

    /**
     * Loads the current page. It clamps pageIndex, fetches only that slice, refills the
     * per-document caches for its ids, and only then sets the table items, so the caches already
     * hold the page's ids when the rows appear.
     */
    private void refreshPage() {
        int visibleRows = pageSizeCombo.getValue() == null ? DEFAULT_PAGE_SIZE : Math.max(1, pageSizeCombo.getValue());
        int pages = pageCount();
        // Clamping matters when the page size grows or the row count shrinks. For example, index 5
        // with only 3 pages becomes 2.
        pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));
        if (currentQuery == null || matchedDocumentCount <= 0) {
            clearCaches();
            documentTable.getItems().clear();
            pageInfoLabel.setText("Sin comprobantes visibles");
            return;
        }

        int offset = pageIndex * visibleRows;
        List<SriEmittedDocument> page = documentRepository.page(currentQuery, offset, visibleRows);
        // The loaders below skip ids already cached, so clearing here forces fresh values for a
        // document that was also on an earlier page.
        clearCaches();
        loadDocumentMeta(page);
        loadVatBreakdowns(page);
        loadStatuses(page);
        loadAssignments(page);
        // The 104/ATS exclusion set is rebuilt from the repository for this page's non-null ids.
        excludedDocumentIds.addAll(declarationRepository.excludedFor104Ats(
                page.stream().map(SriEmittedDocument::id).filter(Objects::nonNull).toList()));
        documentTable.getItems().setAll(page);
        // Caps the last row number at the total. For example, index 2 at 180 rows with 400
        // documents gives offset 360 and the label 'mostrando 361–400 de 400'.
        long last = Math.min(matchedDocumentCount, offset + (long) page.size());
        pageInfoLabel.setText(page.isEmpty()
                ? "Sin comprobantes visibles"
                : "Página " + (pageIndex + 1) + " de " + pages
                        + " · mostrando " + (offset + 1) + "–" + last
                        + " de " + matchedDocumentCount);
    }

    /**
     * Fetches metadata in one batch for ids not yet cached. Null ids and duplicates are dropped,
     * and an empty id list makes no repository call.
     */
    private void loadDocumentMeta(Collection<SriEmittedDocument> documents) {
        if (documents == null || documents.isEmpty()) return;
        List<Long> ids = documents.stream()
                .map(SriEmittedDocument::id)
                .filter(Objects::nonNull)
                .filter(id -> !documentMetaById.containsKey(id))
                .distinct()
                .toList();
        if (!ids.isEmpty()) {
            documentMetaById.putAll(auxRepository.documentMetaForDocuments(ids));
        }
    }

    /**
     * Same batch-and-skip pattern as loadDocumentMeta, applied to VAT breakdowns.
     */
    private void loadVatBreakdowns(Collection<SriEmittedDocument> documents) {
        if (documents == null || documents.isEmpty()) return;
        List<Long> ids = documents.stream()
                .map(SriEmittedDocument::id)
                .filter(Objects::nonNull)
                .filter(id -> !vatBreakdownByDocument.containsKey(id))
                .distinct()
                .toList();
        if (!ids.isEmpty()) {
            vatBreakdownByDocument.putAll(auxRepository.vatBreakdownsForDocuments(ids));
        }
    }

    /**
     * Only documents whose type reports isTaxDocument get a declaration status. Documents with a
     * null type are skipped, so statusByDocument has no entry for them.
     */
    private void loadStatuses(Collection<SriEmittedDocument> documents) {
        if (documents == null || documents.isEmpty()) return;
        List<Long> ids = documents.stream()
                .filter(document -> document.documentType() != null && document.documentType().isTaxDocument())
                .map(SriEmittedDocument::id)
                .filter(Objects::nonNull)
                .filter(id -> !statusByDocument.containsKey(id))
                .distinct()
                .toList();
        if (!ids.isEmpty()) {
            statusByDocument.putAll(declarationRepository.statusesForDocuments(ids));
        }
    }

    /**
     * Same filter as loadStatuses, so per-concept assignments exist only for tax documents.
     */
    private void loadAssignments(Collection<SriEmittedDocument> documents) {
        if (documents == null || documents.isEmpty()) return;
        List<Long> ids = documents.stream()
                .filter(document -> document.documentType() != null && document.documentType().isTaxDocument())
                .map(SriEmittedDocument::id)
                .filter(Objects::nonNull)
                .filter(id -> !assignmentsByDocument.containsKey(id))
                .distinct()
                .toList();
        if (!ids.isEmpty()) {
            assignmentsByDocument.putAll(declarationRepository.assignmentsForDocuments(ids));
        }
    }

    /**
     * On a daemon thread, computes either every summary (reports true) or only the retention
     * rows (false), over the full unpaged result of the query. The pending flag for that kind is
     * cleared before the task starts, so any check of it already sees the load as begun.
     */
    private void loadReports(boolean reports) {
        // Snapshot of the load generation so that results of an outdated query can be recognised.
        final long loadGen = loadGeneration;
        // Captured so that a later runQuery replacing currentQuery does not change what this task
        // reads.
        final SriDocumentRepository.DocumentQuery query = currentQuery;
        if (query == null) {
            return;
        }
        if (reports) {
            reportsPending = false;
        } else {
            retentionsPending = false;
        }
        statusLabel.setText("Calculando " + (reports ? "reportes" : "retenciones") + " del período…");
        Task<ReportData> task = new Task<>() {
            @Override
            protected ReportData call() {
                List<SriEmittedDocument> rows = documentRepository.listFiltered(query);
                // A new service for each task, preloaded with the full document list before any
                // summary is computed.
                SriReportService reportService = new SriReportService();
                reportService.preload(rows);
                if (reports) {
                    // The side not requested is filled with empty lists, so no ReportData
                    // component is ever null.
                    return new ReportData(
                            List.of(),
                            reportService.documentMonthly(rows),
                            reportService.counterpartySummary(rows),
                            reportService.vatRateSummary(rows),
                            reportService.retentionMonthly(rows),
                            reportService.sourceSummary(rows),
                            reportService.vatSummary(rows));
                }
                return new ReportData(
                        reportService.retentionRows(rows),
                        List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
            }
        };
        task.setOnSucceeded(done -> onReportsLoaded(loadGen, task, reports, done));
        task.setOnFailed(done -> onReportsFailed(loadGen, reports, task, done));
        Thread thread = new Thread(task, reports ? "pritelor-sri-reports" : "pritelor-sri-retentions");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rechecks every document of the company's period and ignores the current filters. The count
     * from reconcileFileIntegrity is the starting result, and each successful re-read from a file
     * adds one. It warns and stops when there is no loaded period or the period has no documents.
     */
    private void verifyPeriod() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "No hay un período cargado.");
            return;
        }
        LocalDate[] period = selectedRange();
        // The document list is read on the UI thread. Only the integrity check and the
        // re-extraction run in the background.
        List<SriEmittedDocument> documents = documentRepository.listForCompanyPeriod(
                company.primaryId(), period[0], period[1]);
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No hay documentos en el período seleccionado.");
            return;
        }
        statusLabel.setText("Verificando los documentos del período…");
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                int result = documentRepository.reconcileFileIntegrity(documents);
                for (SriEmittedDocument document : documents) {
                    // A document without an id cannot be matched to aux data, so it is skipped.
                    if (document.id() == null) continue;
                    // XML takes priority. A document with XML never reaches the PDF branch, even
                    // when its XML file is missing. The PDF branch applies only to emitted
                    // documents that have no aux data, or to retention vouchers that have no
                    // retention lines.
                    if (document.hasXml()) {
                        try {
                            Path xml = Path.of(document.xmlPath());
                            // isRegularFile is false for a missing path or a directory, so such
                            // documents are skipped without being counted.
                            if (Files.isRegularFile(xml)) {
                                auxRepository.replaceFromXml(document.id(), xml);
                                result++;
                            }
                        } catch (Exception ignored) {
                            // A document whose XML cannot be re-read is skipped.
                        }
                    } else if (document.hasPdf() && "EMITIDO".equalsIgnoreCase(document.direction())
                            && (!auxRepository.hasAuxData(document.id())
                                || (document.documentType() == SriDocumentType.COMPROBANTE_RETENCION
                                        && auxRepository.retentionLines(document.id()).isEmpty()))) {
                        try {
                            Path pdf = Path.of(document.pdfPath());
                            if (Files.isRegularFile(pdf)) {
                                auxRepository.replaceFromPdf(document.id(), pdf);
                                result++;
                            }
                        } catch (Exception ignored) {
                            // Re-extraction from the PDF is best effort.
                        }
                    }
                }
                return result;
            }
        };
        task.setOnSucceeded(done -> onMaintenanceSucceeded(task, done));
        task.setOnFailed(done -> onMaintenanceFailed(task, done));
        Thread thread = new Thread(task, "pritelor-sri-period-maintenance");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends exactly one SOAP query for one access key and changes no stored data. The key is
     * prefilled from the selection, checked for 49 digits and confirmed before a background task
     * calls SriXmlRecoveryClient.query.
     */
    private void runSingleSoapTest() {
        List<SriEmittedDocument> selected = selectedDocuments();
        // The prefill is used only when exactly one document is selected and it has a key; for
        // example, two selected rows give an empty field.
        String suggestion = selected.size() == 1 && selected.get(0).accessKey() != null
                ? selected.get(0).accessKey() : "";
        TextInputDialog input = new TextInputDialog(suggestion);
        input.initOwner(ownerStage);
        input.setTitle("Prueba SOAP individual - SRI producción");
        input.setHeaderText("Una sola consulta, sin reintentos automáticos");
        input.setContentText("Clave de acceso (49 dígitos):");
        Optional<String> answer = input.showAndWait();
        if (answer.isEmpty()) {
            return;
        }
        // Surrounding spaces are stripped before validation, so a pasted key with spaces still
        // passes, while 48 digits or any letter gets a warning and no query is sent.
        String key = answer.get().strip();
        if (!key.matches("[0-9]{49}")) {
            showAlert(Alert.AlertType.WARNING, "La clave debe contener exactamente 49 dígitos.");
            return;
        }
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se consultará al SRI una sola vez la clave:\n" + key
                        + "\n\nLa base y los documentos no se modificarán. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Consulta SOAP individual - autorización manual");
        // Closing the dialog without a button yields empty, which maps to NO and aborts.
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        statusLabel.setText("Consultando SOAP para una sola clave…");
        // The query runs off the FX thread so the window stays responsive; the handlers below run
        // on the FX thread.
        Task<SriXmlRecoveryClient.Response> task = new Task<>() {
            @Override protected SriXmlRecoveryClient.Response call() throws Exception {
                return new SriXmlRecoveryClient().query(key);
            }
        };
        task.setOnSucceeded(eventWrapper -> onSingleQuerySucceeded(task, key, eventWrapper));
        task.setOnFailed(eventWrapper -> onSingleQueryFailed(task, eventWrapper));
        // A daemon thread does not keep the JVM alive if the window closes while the query is
        // still pending.
        Thread thread = new Thread(task, "pritelor-soap-single-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null, never an empty list, whenever the caller must stop: no company or period,
     * scope dialog cancelled, or an empty scope. The warning is already shown here, so callers
     * only check for null and return.
     */
    private java.util.List<SriEmittedDocument> selectedDocumentsForOperation() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una empresa y un período cargado.");
            return null;
        }
        ButtonType selectedOnly = new ButtonType("Filas seleccionadas");
        ButtonType allFiltered = new ButtonType("Todos los filtrados");
        Alert scope = new Alert(Alert.AlertType.CONFIRMATION,
                "Seleccione el alcance. Las casillas 'Considerar 104/ATS' no se alterarán.",
                selectedOnly, allFiltered, ButtonType.CANCEL);
        scope.initOwner(ownerStage);
        scope.setHeaderText("Alcance de la operación manual");
        // Closing the scope dialog counts as CANCEL.
        ButtonType selected = scope.showAndWait().orElse(ButtonType.CANCEL);
        if (selected == ButtonType.CANCEL) {
            return null;
        }
        java.util.List<SriEmittedDocument> documents = selected == selectedOnly
                ? selectedDocuments()
                : documentRepository.listFiltered(currentQuery);
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No hay comprobantes en el alcance elegido.");
            return null;
        }
        return documents;
    }

    /**
     * Checks the chosen documents' XML and RIDE files locally without contacting the SRI, then
     * shows the results without the verify-period button.
     */
    private void verifyLocalXml() {
        java.util.List<SriEmittedDocument> documents = selectedDocumentsForOperation();
        if (documents == null) {
            return;
        }
        Task<java.util.List<SriXmlRecoveryService.Result>> task = new Task<>() {
            @Override protected java.util.List<SriXmlRecoveryService.Result> call() {
                // File integrity is reconciled first so verifyLocal works on the updated integrity
                // state; both steps run on the background thread.
                documentRepository.reconcileFileIntegrity(documents);
                return new SriXmlRecoveryService().verifyLocal(documents);
            }
        };
        task.setOnSucceeded(event -> showRecoveryResults(task.getValue(),
                "Verificación local de XML/RIDE - sin consulta al SRI", false));
        task.setOnFailed(event -> {
            Throwable ex = task.getException();
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-xml-local-verification");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs synchronously on the FX thread and only reads stored recovery results; any exception is
     * shown as an error alert.
     */
    private void showHistoricalRecovery() {
        java.util.List<SriEmittedDocument> documents = selectedDocumentsForOperation();
        if (documents == null) {
            return;
        }
        try {
            showRecoveryResults(new SriXmlRecoveryService().latestResults(documents),
                    "Resultados HISTÓRICOS de recuperación (no ejecuta consulta SRI)", false);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, ex.getMessage());
        }
    }

    /**
     * Summarises and lists recovery results in a read-only dialog that can export them as CSV and,
     * when allowVerify is true, start verifyPeriod.
     */
    private void showRecoveryResults(
            java.util.List<SriXmlRecoveryService.Result> results,
            String title, boolean allowVerify) {
        // For example, with 10 results of which 3 are RECUPERADO, 2 EXISTENTE and 1 XML_LOCAL, the
        // header reads Recuperados 3, Existentes 3, Otros 4.
        long recovered = results.stream().filter(x -> "RECUPERADO".equals(x.status())).count();
        long existing = results.stream()
                .filter(x -> "EXISTENTE".equals(x.status()) || "XML_LOCAL".equals(x.status())).count();
        StringBuilder text = new StringBuilder();
        text.append("Procesados: ").append(results.size()).append(" | Recuperados: ")
                .append(recovered).append(" | Existentes: ").append(existing)
                .append(" | Otros: ").append(results.size() - recovered - existing).append("\n\n");
        for (SriXmlRecoveryService.Result result : results) {
            text.append(result.document()).append(" | ").append(result.status())
                    .append(" | ").append(result.detail()).append('\n');
        }
        TextArea area = new TextArea(text.toString());
        area.setEditable(false);
        area.setPrefColumnCount(95);
        area.setPrefRowCount(20);
        Alert result = new Alert(Alert.AlertType.INFORMATION);
        result.initOwner(ownerStage);
        result.setHeaderText(title);
        result.getDialogPane().setContent(area);
        ButtonType exportResults = new ButtonType("Exportar resultados CSV");
        ButtonType verify = new ButtonType("Verificar / completar período");
        // Only runManualRecovery passes true, so the verify button appears only after a live
        // recovery.
        if (allowVerify) {
            result.getButtonTypes().setAll(exportResults, verify, ButtonType.CLOSE);
        } else {
            result.getButtonTypes().setAll(exportResults, ButtonType.CLOSE);
        }
        // The ButtonType instances are created in this call, so comparison by reference matches
        // only this dialog's buttons; closing the dialog maps to CLOSE.
        ButtonType chosen = result.showAndWait().orElse(ButtonType.CLOSE);
        if (chosen == verify) {
            verifyPeriod();
        } else if (chosen == exportResults) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Exportar resultado de recuperación XML");
            chooser.setInitialFileName("pritelor_xml_recuperacion.csv");
            // Null means the save dialog was cancelled and nothing is written.
            var file = chooser.showSaveDialog(ownerStage);
            if (file != null) {
                try {
                    StringBuilder csv = new StringBuilder("Documento;Clave;Estado;Detalle\n");
                    for (SriXmlRecoveryService.Result xmlResult : results) {
                        // List.of rejects null elements, which is why key and detail are mapped to
                        // empty strings before quoting.
                        for (String field : java.util.List.of(
                                xmlResult.document(),
                                xmlResult.key() == null ? "" : xmlResult.key(),
                                xmlResult.status(),
                                xmlResult.detail() == null ? "" : xmlResult.detail())) {
                            // Each field is quoted with inner quotes doubled and followed by a
                            // semicolon, so ab"c becomes "ab""c"; and every row ends with a
                            // trailing separator.
                            csv.append('"').append(field.replace("\"", "\"\"")).append('"')
                                    .append(';');
                        }
                        csv.append('\n');
                    }
                    // A byte order mark is prepended so readers that check for one decode the
                    // accented text as UTF-8.
                    Files.writeString(file.toPath(), "\uFEFF" + csv,
                            StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    showAlert(Alert.AlertType.ERROR,
                            "Error exportando resultados: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs a live SRI recovery for the chosen scope after one confirmation. With
     * retryFailedDocumentsOnly, documents whose latest status already counts as done are dropped
     * first, and the results dialog then offers the verify-period step.
     */
    private void runManualRecovery(boolean retryFailedDocumentsOnly) {
        java.util.List<SriEmittedDocument> selectedDocuments =
                selectedDocumentsForOperation();
        if (selectedDocuments == null) {
            return;
        }
        java.util.List<SriEmittedDocument> documents = selectedDocuments;
        if (retryFailedDocumentsOnly) {
            SriXmlRecoveryService inspector = new SriXmlRecoveryService();
            // Keeps every document whose latest status is not RECUPERADO, EXISTENTE or
            // NO_EVALUADO, including a null status, so documents with no recorded status are
            // retried too.
            documents = documents.stream()
                    .filter(document -> {
                        String status = inspector.latestStatus(document.id());
                        return !"RECUPERADO".equals(status)
                                && !"EXISTENTE".equals(status)
                                && !"NO_EVALUADO".equals(status);
                    })
                    .toList();
            if (documents.isEmpty()) {
                showAlert(Alert.AlertType.INFORMATION,
                        "No se encontraron intentos pendientes en este alcance.");
                return;
            }
        }
        // Only counts for the confirmation text and excludes nothing. For example, 5 documents
        // with one FISICO_MANUAL and one non-manual document with a blank xmlPath give missingXml
        // = 1.
        long missingXml = documents.stream()
                .filter(document -> !"FISICO_MANUAL".equalsIgnoreCase(
                        document.integrityStatus()))
                .filter(document -> document.xmlPath() == null
                        || document.xmlPath().isBlank()
                        || !Files.isRegularFile(java.nio.file.Path.of(document.xmlPath())))
                .count();
        Alert warning = new Alert(Alert.AlertType.CONFIRMATION,
                "Se revisarán " + documents.size() + " documentos; " + missingXml
                        + " no tienen XML disponible en la ruta registrada.\n\n"
                        + "Las consultas al SRI se ejecutarán solamente ahora. "
                        + "No existen reintentos automáticos.\nEl resultado quedará en la "
                        + "bitácora de recuperación. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        warning.initOwner(ownerStage);
        warning.setHeaderText("Recuperación manual desde SRI - producción");
        if (warning.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        statusLabel.setText("Recuperación de XML iniciada manualmente…");
        // An immutable copy is handed to the background thread so the task works on a fixed list.
        java.util.List<SriEmittedDocument> documentSnapshot = java.util.List.copyOf(documents);
        Task<java.util.List<SriXmlRecoveryService.Result>> task = new Task<>() {
            @Override
            protected java.util.List<SriXmlRecoveryService.Result> call() {
                return new SriXmlRecoveryService().execute(documentSnapshot);
            }
        };
        // true enables the "Verificar / completar período" button in the results dialog.
        task.setOnSucceeded(event -> showRecoveryResults(
                task.getValue(), "Recuperación XML manual finalizada", true));
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            statusLabel.setText("Recuperación manual sin resultado.");
            showAlert(Alert.AlertType.ERROR,
                    error == null ? "Error desconocido." : error.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-sri-xml-recovery-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads a stored audit row and returns an issue only when position 9 or 10 equals "SI",
     * ignoring case; shorter or null rows give null. For example, "si" at 9 and "NO" at 10 give
     * reason "Contribuyente fantasma", with RUC and name taken from positions 0 and 1.
     */
    static CompanyIssue buildRiskEntry(java.util.List<String> values) {
        if (values == null || values.size() < 11) {
            return null;
        }
        boolean ghost = "SI".equalsIgnoreCase(values.get(9));
        boolean noTxn = "SI".equalsIgnoreCase(values.get(10));
        if (!ghost && !noTxn) {
            return null;
        }
        String reason = ghost && noTxn
                ? "Contribuyente fantasma y transacciones inexistentes"
                : ghost ? "Contribuyente fantasma" : "Transacciones inexistentes";
        return new CompanyIssue(values.get(0), values.get(1), reason);
    }

    /**
     * Warns about flagged taxpayers, listing at most 15 and summarising the rest, and can jump to
     * the documents tab; a null or empty list shows nothing.
     */
    private void showRiskAlert(java.util.List<CompanyIssue> rejected) {
        if (rejected == null || rejected.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("El SRI reporta al menos un indicador de riesgo con valor SI.\n\n");
        text.append("REVISAR LAS FACTURAS Y DEMÁS COMPROBANTES de estos "
                + "contribuyentes antes de utilizarlos en registros, deducciones, "
                + "crédito tributario o declaraciones.\n\n");
        // With 20 issues, 15 are listed and the text ends with "Y 5 contribuyentes adicionales".
        for (int index = 0; index < Math.min(15, rejected.size()); index++) {
            CompanyIssue issue = rejected.get(index);
            text.append("• ").append(issue.ruc()).append(" — ")
                    .append(issue.name()).append('\n')
                    .append("   ").append(issue.reason()).append('\n');
        }
        if (rejected.size() > 15) {
            text.append('\n').append("Y ").append(rejected.size() - 15)
                    .append(" contribuyentes adicionales (consultar tabla y Excel).\n");
        }
        text.append('\n')
                .append("Esta alerta requiere revisión documental; no determina por ")
                .append("sí sola el tratamiento tributario de cada factura.");
        ButtonType inspect = new ButtonType("Revisar facturas",
                ButtonBar.ButtonData.OK_DONE);
        ButtonType stay = new ButtonType("Permanecer en Consulta RUC",
                ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.WARNING, text.toString(), inspect, stay);
        alert.initOwner(ownerStage);
        alert.setTitle("ALERTA SRI — Revisión de comprobantes requerida");
        alert.setHeaderText("Atención: " + rejected.size()
                + " contribuyente(s) con indicadores de riesgo");
        alert.setResizable(true);
        alert.getDialogPane().setPrefWidth(790);
        // Closing the alert counts as the stay button, so the tab changes only on an explicit
        // "Revisar facturas".
        if (alert.showAndWait().orElse(stay).equals(inspect)) {
            tabPane.getSelectionModel().select(documentsTab);
        }
    }

    /**
     * Rebuilds the RUC table for the current company and period without any network call. Every
     * distinct 13-digit issuer or recipient ID gets its latest stored audit values, or a
     * placeholder row when none exists.
     */
    private void loadRucReport() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período.");
            return;
        }
        // The first two elements bound the date range passed to listForCompanyPeriod.
        LocalDate[] period = selectedRange();
        rucTable.setPlaceholder(new Label("Cargando RUC del período..."));
        Task<java.util.List<ValueList>> task = new Task<>() {
            @Override protected java.util.List<ValueList> call() {
                // The TreeMap sorts rows by RUC, and putIfAbsent keeps the first name seen for a
                // RUC that appears on several documents.
                java.util.Map<String, String> rucs = new java.util.TreeMap<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(
                        company.primaryId(), period[0], period[1])) {
                    if (document.issuerRuc() != null && document.issuerRuc().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.issuerRuc(), orEmpty(document.issuerName()));
                    }
                    if (document.recipientId() != null && document.recipientId().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.recipientId(), orEmpty(document.recipientName()));
                    }
                }
                RucAuditStore store = new RucAuditStore();
                java.util.List<ValueList> rows = new java.util.ArrayList<>();
                for (java.util.Map.Entry<String, String> ruc : rucs.entrySet()) {
                    java.util.Optional<RucAuditStore.Entry> latest =
                            store.latest(ruc.getKey());
                    if (latest.isPresent()) {
                        rows.add(new ValueList(latest.get().values()));
                    } else {
                        // The placeholder holds 16 values with "NO DISPONIBLE" at positions 6 to
                        // 10, so buildRiskEntry would return null for it because positions 9 and
                        // 10 are not "SI".
                        rows.add(new ValueList(java.util.List.of(ruc.getKey(), ruc.getValue(),
                                "NO CONSULTADO", "", "", "", "NO DISPONIBLE", "NO DISPONIBLE",
                                "NO DISPONIBLE", "NO DISPONIBLE", "NO DISPONIBLE", "", "", "", "", "")));
                    }
                }
                return rows;
            }
        };
        task.setOnSucceeded(event -> {
            rucTable.getItems().setAll(task.getValue());
            // The placeholder text is set after the items, so it shows only when the period yields
            // no 13-digit IDs.
            rucTable.setPlaceholder(new Label(
                    "Sin RUC consultados del período. Use un"
                            + " Excel importado o "
                            + "Consultar RUC al SRI."));
        });
        task.setOnFailed(event -> {
            Throwable ex = task.getException();
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-ruc-report-background");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queries the official RUC service once for each distinct RUC of the period, in ascending
     * order. Each successful answer is stored as an audit entry and checked for risk flags. A
     * progress dialog bound to the task allows cancelling between RUCs, and at the end the table
     * is reloaded and a summary and risk alert are shown.
     */
    private void runOfficialRucQuery() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período primero.");
            return;
        }
        LocalDate[] period = selectedRange();
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se consultarán al SRI los RUC distintos de comprobantes emitidos y recibidos "
                        + "del período. La consulta es manual, se ejecuta una sola vez y "
                        + "guarda evidencia por RUC. Los campos que la fuente no entregue "
                        + "permanecerán NO DISPONIBLE. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Consulta oficial de RUC del mes");
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        // The company ID is read on the FX thread before the task starts, so call() does not touch
        // companyCombo.
        String companyId = company.primaryId();
        Task<ImportOutcome> task = new Task<>() {
            @Override protected ImportOutcome call() {
                java.util.Map<String, String> rucs = new java.util.TreeMap<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(
                        companyId, period[0], period[1])) {
                    if (document.issuerRuc() != null && document.issuerRuc().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.issuerRuc(), orEmpty(document.issuerName()));
                    }
                    if (document.recipientId() != null && document.recipientId().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.recipientId(), orEmpty(document.recipientName()));
                    }
                }
                int succeeded = 0;
                java.util.List<String> errors = new java.util.ArrayList<>();
                java.util.List<CompanyIssue> rejected = new java.util.ArrayList<>();
                int processed = 0;
                RucAuditStore store = new RucAuditStore();
                FactivaRucLookupService officialService = new FactivaRucLookupService();
                for (String ruc : rucs.keySet()) {
                    // Cancellation is checked only before each RUC, so the lookup already in
                    // flight completes and is stored.
                    if (isCancelled()) {
                        break;
                    }
                    processed++;
                    updateMessage("Consultando " + processed + " de " + rucs.size()
                            + " · RUC " + ruc
                            + " · Exitosos: " + succeeded + " · Errores: " + errors.size());
                    // Progress is reported before and after each lookup; with 4 RUCs, the third
                    // goes from 2/4 to 3/4. Math.max keeps the total at least 1.
                    updateProgress(processed - 1, Math.max(1, rucs.size()));
                    try {
                        // Each entry is stored right after its lookup succeeds, so a later failure
                        // or cancellation keeps the earlier entries. Any exception is recorded as
                        // "RUC | message" and the loop continues.
                        RucAuditStore.Entry audit = RucAuditStore.fromOfficial(
                                officialService.lookupAudit(ruc));
                        store.add(audit);
                        CompanyIssue issue = buildRiskEntry(audit.values());
                        if (issue != null) {
                            rejected.add(issue);
                        }
                        succeeded++;
                    } catch (Exception ex) {
                        errors.add(ruc + " | " + ex.getMessage());
                    }
                    updateProgress(processed,
                            Math.max(1, rucs.size()));
                }
                // importedCount receives the number of distinct RUCs and skippedCount the number
                // of successful lookups; the handlers below read them that way.
                return new ImportOutcome(rucs.size(), succeeded, errors, rejected);
            }
        };
        Dialog<Void> progress = new Dialog<>();
        progress.initOwner(ownerStage);
        progress.setTitle("Consulta RUC del mes — progreso");
        progress.setHeaderText("Consulta de RUC al SRI en curso");
        Label status = new Label("Preparando lista de RUC...");
        status.setWrapText(true);
        // Both this label and statusLabel are bound to the task's message, so statusLabel must be
        // unbound in every terminal handler before setText, because JavaFX rejects setting a bound
        // property.
        status.textProperty().bind(task.messageProperty());
        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.progressProperty().bind(task.progressProperty());
        ButtonType cancelQueries = new ButtonType(
                "Cancelar consultas pendientes", ButtonBar.ButtonData.CANCEL_CLOSE);
        progress.getDialogPane().getButtonTypes().setAll(cancelQueries);
        progress.getDialogPane().setContent(new VBox(12, status, bar,
                new Label("La consulta actual puede tardar en responder; no se detendrá la interfaz.")));
        progress.getDialogPane().setPrefWidth(510);
        // Closing the window does not dismiss the dialog; it only requests cancellation, and the
        // task's handlers close the dialog.
        progress.setOnCloseRequest(event -> {
            event.consume();
            task.cancel();
        });
        // Pressing the cancel button also cancels the task; the dialog returns no result.
        progress.setResultConverter(buttonType -> {
            if (buttonType == cancelQueries) {
                task.cancel();
            }
            return null;
        });
        // show() does not block, so the task's thread starts while the dialog is open.
        progress.show();
        statusLabel.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            ImportOutcome outcome = task.getValue();
            // Reloads the table so the newly stored entries replace "NO CONSULTADO" placeholders.
            loadRucReport();
            statusLabel.setText("Consulta oficial guardada. RUC exitosos: "
                    + outcome.skippedCount());
            StringBuilder text = new StringBuilder()
                    .append("RUC únicos detectados: ").append(outcome.importedCount()).append('\n')
                    .append("Consultas exitosas: ").append(outcome.skippedCount()).append('\n')
                    .append("Errores: ").append(outcome.warnings().size());
            // At most 10 error lines are listed, followed by a count of the rest.
            if (!outcome.warnings().isEmpty()) {
                text.append('\n').append('\n')
                        .append(String.join("\n", outcome.warnings().subList(
                                0, Math.min(10, outcome.warnings().size()))));
                if (outcome.warnings().size() > 10) {
                    text.append("\n... y ").append(outcome.warnings().size() - 10)
                            .append(" más");
                }
            }
            Alert result = new Alert(Alert.AlertType.INFORMATION, text.toString(), ButtonType.OK);
            result.initOwner(ownerStage);
            result.setHeaderText("Consulta oficial de RUC finalizada");
            result.showAndWait();
            // The risk alert opens only after the summary alert is closed.
            showRiskAlert(outcome.rejections());
        });
        // Entries stored before cancellation remain, because each lookup is stored as it
        // completes.
        task.setOnCancelled(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            statusLabel.setText("Consulta de RUC cancelada. Se conservó lo ya guardado.");
        });
        task.setOnFailed(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            Throwable ex = task.getException();
            statusLabel.setText("La consulta oficial de RUC falló.");
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-sri-ruc-month-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Prompts for a RUC, then shows a progress dialog while FactivaRucLookupService.lookupAudit
     * runs on a daemon thread. The dialog and the task can each end the other: closing or
     * cancelling the dialog cancels a running task, and any task outcome closes the dialog.
     */
    private void lookupManualRuc() {
        TextInputDialog input = new TextInputDialog("");
        input.initOwner(ownerStage);
        input.setTitle("Consulta RUC Manual");
        input.setHeaderText("Consultar un contribuyente en el SRI");
        input.setContentText("RUC (13 dígitos):");

        Optional<String> answer = input.showAndWait();
        if (answer.isEmpty()) {
            return;
        }
        String ruc = answer.get().trim();
        // Needs exactly 13 ASCII digits after trimming. Twelve digits or a hyphen is rejected
        // here, before any dialog or thread is created.
        if (!ruc.matches("[0-9]{13}")) {
            showAlert(Alert.AlertType.WARNING, "Ingrese un RUC válido de 13 dígitos numéricos.");
            return;
        }

        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Consulta RUC Manual");
        dialog.setHeaderText("Consultando información oficial: " + ruc);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(38, 38);
        Label status = new Label("Consultando 1 de 1 · RUC " + ruc);
        dialog.getDialogPane().setContent(new HBox(12, progress, status));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        Task<FactivaRucLookupService.AuditResult> task = new Task<>() {
            @Override
            protected FactivaRucLookupService.AuditResult call() throws Exception {
                return new FactivaRucLookupService().lookupAudit(ruc);
            }
        };
        // Runs when the window is closed. If the task is still running it is cancelled with
        // interruption, so the background call does not keep running after the dialog is gone.
        dialog.setOnCloseRequest(event -> {
            if (!task.isDone()) {
                task.cancel(true);
                statusLabel.setText("Consulta manual cancelada. No se guardó información incompleta.");
            }
        });
        // Covers the Cancel button path. It always returns null because the dialog carries no
        // useful result, and a task that is already done is not touched.
        dialog.setResultConverter(type -> {
            if (type == ButtonType.CANCEL && !task.isDone()) {
                task.cancel(true);
                statusLabel.setText("Consulta manual cancelada.");
            }
            return null;
        });

        // Task handlers run on the FX thread, so closing the dialog and setting the label here
        // need no Platform.runLater.
        task.setOnSucceeded(event -> applyManualRucResult(dialog, task, ruc, event));
        task.setOnFailed(event -> {
            dialog.setResult(null);
            dialog.close();
            statusLabel.setText("La consulta al SRI no se completó. No se incluyeron datos incompletos.");
            showAlert(Alert.AlertType.WARNING, "No se pudo consultar el RUC " + ruc + ": " + task.getException().getMessage());
        });
        // Reached after either dismissal path calls cancel. The isShowing guard avoids closing a
        // dialog that the user has already closed.
        task.setOnCancelled(event -> {
            if (dialog.isShowing()) {
                dialog.setResult(null);
                dialog.close();
            }
        });
        // The non-blocking show() is required: showAndWait() would block here until the dialog
        // closed, and the thread that finishes the task would never start.
        dialog.show();

        Thread thread = new Thread(task, "pritelor-ruc-manual");
        // Daemon so that a slow or hung lookup cannot keep the JVM alive after the application
        // window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same lookup as the manual path, but the RUC comes from column 0 of the selected RUC table
     * row and must pass a confirmation. No progress dialog is shown; only statusLabel reports the
     * start and the outcome.
     */
    private void lookupSelectedRuc() {
        ValueList selected = rucTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero un RUC de la tabla."); return; }
        String ruc = selected.values().get(0);
        if (!ruc.matches("[0-9]{13}")) { showAlert(Alert.AlertType.WARNING, "El identificador no corresponde a un RUC de 13 dígitos."); return; }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Consultar al catastro público del SRI el RUC " + ruc + "?\nLos indicadores Fantasma y Transacciones inexistentes se conservarán como NO DISPONIBLE si no son informados.", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(ownerStage);
        // Closing the confirmation without choosing counts as NO, so only an explicit YES starts
        // the lookup.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        statusLabel.setText("Consultando RUC " + ruc + " en el SRI...");
        Task<FactivaRucLookupService.AuditResult> task = new Task<>() {
            @Override protected FactivaRucLookupService.AuditResult call() throws Exception {
                return new FactivaRucLookupService().lookupAudit(ruc);
            }
        };
        task.setOnSucceeded(event -> statusLabel.setText("RUC consultado: " + ruc));
        task.setOnFailed(event -> {
            statusLabel.setText("La consulta al SRI no se completó. No se incluyeron datos incompletos.");
            showAlert(Alert.AlertType.WARNING, "No se pudo consultar el RUC " + ruc + ": " + task.getException().getMessage());
        });
        Thread thread = new Thread(task, "pritelor-ruc-selected-official");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens a 14-field form prefilled from the selected RUC row. When Guardar evidencia is
     * pressed, saveAuditEntry stores the entered values; a risk they flag is shown through
     * showRiskAlert after the dialog closes.
     */
    private void recordManualEvidence() {
        ValueList selected = rucTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero un RUC del reporte."); return; }
        // Requires RucAuditStore.COLUMNS to have at least 14 entries and the selected row to have
        // at least 14 values. The loop below reads values 0 to 13 by index and would throw on a
        // shorter row.
        String[] labels = RucAuditStore.COLUMNS.subList(0, 14).toArray(String[]::new);
        String[] values = new String[labels.length];
        List<TextField> fields = new ArrayList<>();
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Registro manual de consulta oficial SRI");
        dialog.setHeaderText("RUC " + selected.values().get(0) + " · Registre los datos observados en la consulta oficial");
        ButtonType save = new ButtonType("Guardar evidencia", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        GridPane form = new GridPane();
        form.setHgap(8); form.setVgap(7); form.setPadding(new Insets(12));
        for (int i = 0; i < labels.length; i++) {
            TextField field = new TextField(selected.values().get(i));
            field.setPrefWidth(350);
            // The RUC field is read-only because it identifies the row the evidence belongs to.
            if (i == 0) field.setEditable(false);
            // Columns 9 and 10 take three states. Any prefilled value other than exactly "SI" or
            // "NO" (including blank or lowercase "si") is replaced with "NO DISPONIBLE", so an
            // unknown value is never shown as a negative answer.
            if ((i == 9 || i == 10) && !"SI".equals(field.getText()) && !"NO".equals(field.getText())) field.setText("NO DISPONIBLE");
            fields.add(field);
            form.addRow(i, new Label(labels[i]), field);
        }
        Button open = secondaryButton("Abrir portal y copiar RUC");
        open.setOnAction(e -> openSriRucPage(selected, e));
        VBox content = new VBox(8, new Label("Los datos se transcriben desde el SRI. SI, NO y NO DISPONIBLE son estados distintos."), open, new ScrollPane(form));
        dialog.getDialogPane().setContent(content); dialog.getDialogPane().setPrefWidth(780);
        // A one-element array so the button's event filter, a lambda that can only capture
        // effectively final locals, can hand its result back to code that runs after showAndWait
        // returns.
        final CompanyIssue[] risk = new CompanyIssue[1];
        // An event filter on the save button runs before the dialog closes, so the field texts are
        // still read from live controls. Cancel and window close never reach it, which leaves
        // risk[0] null and skips the risk alert.
        dialog.getDialogPane().lookupButton(save).addEventFilter(ActionEvent.ACTION, event -> saveAuditEntry(new ArrayList<>(fields), risk, event));
        dialog.showAndWait(); if (risk[0] != null) showRiskAlert(List.of(risk[0]));
    }

    /**
     * Writes every row currently in the RUC table, not just the selection, under
     * RucAuditStore.COLUMNS headers. It runs on the FX thread, and any failure, including a write
     * error, becomes an error alert.
     */
    private void exportRucAudit() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar auditoría RUC a Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Libro Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_CONSULTA_RUC.xlsx");
        File target = chooser.showSaveDialog(ownerStage);
        if (target == null) return;
        try {
            List<List<String>> rows = new ArrayList<>();
            for (ValueList row : rucTable.getItems()) rows.add(row.values());
            writeWorkbook(target.toPath(), "Consulta RUC", RucAuditStore.COLUMNS, rows);
            showAlert(Alert.AlertType.INFORMATION, "Consulta RUC exportada a Excel: " + target);
        } catch (Exception e) { showAlert(Alert.AlertType.ERROR, "No se pudo exportar RUC: " + e.getMessage()); }
    }

    /**
     * Builds a read-only string column. Each cell value is a fresh SimpleStringProperty computed
     * from the row by getter, so the cell reflects the row's value when the cell is rendered.
     */
    private TableColumn<DocumentRow, String> createColumn(
            String title, Function<DocumentRow, String> getter, int width) {
        TableColumn<DocumentRow, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new SimpleStringProperty(getter.apply(data.getValue())));
        return column;
    }

    /**
     * Lists documents of the selected company and period whose authorization month is later than
     * their issue month. Queries run on a background thread and the table is replaced in one
     * setAll when they finish.
     */
    private void loadLateAuthorizations() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) { showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período."); return; }
        // selectedRange supplies the start and end dates, used at index 0 and 1. They are captured
        // here on the FX thread before the task starts.
        LocalDate[] bounds = selectedRange();
        Task<List<DocumentRow>> task = new Task<>() {
            @Override protected List<DocumentRow> call() {
                List<DocumentRow> rows = new ArrayList<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(company.primaryId(), bounds[0], bounds[1])) {
                    // Documents without an issue date or id are skipped, since the month
                    // comparison needs the date and the metadata lookups need the id.
                    if (document.issueDate() == null || document.id() == null) continue;
                    String auth = auxRepository.documentMeta(document.id()).authorizationDate();
                    // For retention vouchers, a non-blank authorization date from the retention
                    // metadata replaces the generic document metadata date. A blank value keeps
                    // the generic date.
                    if (document.documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        String retentionAuth = auxRepository.retentionMeta(document.id()).authorizationDate();
                        if (retentionAuth != null && !retentionAuth.isBlank()) auth = retentionAuth;
                    }
                    LocalDate authorized = parseAuthorizationDate(auth);
                    // Compares whole months, not days. A document issued on the last day of one
                    // month and authorized the next morning is listed; one authorized weeks later
                    // in the same month is not; one with an unparseable or missing date is not.
                    if (authorized != null && YearMonth.from(authorized).isAfter(YearMonth.from(document.issueDate()))) {
                        rows.add(new DocumentRow(document.documentType().display(), document.documentNumber(), document.issuerRuc(), document.issuerName(), document.issueDate().toString(), auth, document.authorizationStatus()));
                    }
                }
                return rows;
            }
        };
        task.setOnSucceeded(event -> { authorizationsTable.getItems().setAll(task.getValue()); statusLabel.setText(authorizationsTable.getItems().size() + " autorización(es) posterior(es) al período encontradas."); });
        task.setOnFailed(event -> showAlert(Alert.AlertType.ERROR, "No se pudieron consultar autorizaciones: " + task.getException().getMessage()));
        Thread thread = new Thread(task, "pritelor-late-authorizations"); thread.setDaemon(true); thread.start();
    }

    /**
     * Tries each pattern in turn and requires each to match the whole string. Patterns containing
     * hour fields parse as date-time and keep only the date, so time of day and any offset are
     * dropped without shifting the day. For example "dd/MM/yyyy HH:mm:ss" text and bare
     * "yyyy-MM-dd" text both yield their written date.
     */
    private static LocalDate parseAuthorizationDate(String value) {
        if (value == null || value.isBlank()) return null;
        for (String pattern : List.of("dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy")) {
            try { return pattern.contains("H") ? LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern)).toLocalDate() : LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern)); } catch (Exception ignored) {}
        }
        // A last attempt with the ISO offset format, for forms such as timestamps with fractional
        // seconds and an offset. Anything still unparsed returns null, which the caller treats as
        // not late.
        try { return OffsetDateTime.parse(value).toLocalDate(); } catch (Exception ignored) { return null; }
    }

    private void exportLateAuthorizations() {
        FileChooser chooser = new FileChooser(); chooser.setTitle("Exportar autorizaciones posteriores a Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Libro Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_AUTORIZACIONES_POSTERIORES.xlsx"); File target = chooser.showSaveDialog(ownerStage); if (target == null) return;
        // The order of values in each row must match the header list passed alongside, because
        // writeWorkbook places values by position.
        try { List<List<String>> rows=new ArrayList<>(); for(DocumentRow row:authorizationsTable.getItems()) rows.add(Arrays.asList(row.type(),row.document(),row.ruc(),row.issuerName(),row.issueDate(),row.authorizationDate(),row.status())); writeWorkbook(target.toPath(),"Autorizaciones posteriores",List.of("Tipo","Documento","RUC emisor","Emisor","Fecha emisión","Fecha autorización","Estado"),rows); showAlert(Alert.AlertType.INFORMATION,"Autorizaciones posteriores exportadas a Excel: "+target); }
        catch(Exception e){ showAlert(Alert.AlertType.ERROR,"No se pudo exportar autorizaciones: "+e.getMessage()); }
    }

    /**
     * Row 0 holds bold headers. Each data row gets one cell per header: missing trailing values
     * and nulls become empty strings, and values beyond the header count are dropped.
     */
    private static void writeWorkbook(
            Path path, String sheetName, List<String> columns, List<List<String>> rows)
            throws IOException {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            CellStyle header = workbook.createCellStyle();
            org.apache.poi.ss.usermodel.Font bold = workbook.createFont(); bold.setBold(true); header.setFont(bold);
            Row head = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) { Cell cell = head.createCell(i); cell.setCellValue(columns.get(i)); cell.setCellStyle(header); }
            int r = 1; for (List<String> values : rows) { Row row = sheet.createRow(r++); for (int i=0;i<columns.size();i++) row.createCell(i).setCellValue(i < values.size() && values.get(i) != null ? values.get(i) : ""); }
            // Freezes the header row. The autofilter range always spans at least rows 0 to 1, so
            // an export with no data rows still gets a filter over the header.
            sheet.createFreezePane(0,1); sheet.setAutoFilter(new CellRangeAddress(0,Math.max(1,rows.size()),0,columns.size()-1));
            // Width in 1/256-character units: header length times 330, clamped to 3800–11000. A
            // 10-character header gives 3300, raised to 3800; an 18-character header gives 5940.
            for(int i=0;i<columns.size();i++) sheet.setColumnWidth(i,Math.min(11000,Math.max(3800,columns.get(i).length()*330)));
            // Files.newOutputStream creates the file or truncates an existing one. Both the stream
            // and the workbook are closed by try-with-resources, even on failure.
            try(OutputStream out=Files.newOutputStream(path)) { workbook.write(out); }
        }
    }

    /**
     * With the retention tab active, each selected report row is resolved by documentId through
     * the repository, and rows whose document is not found are skipped. Otherwise the document
     * table selection is used. A new list is returned either way, so callers can change it without
     * touching the selection model.
     */
    private List<SriEmittedDocument> selectedDocuments() {
        if (tabPane.getSelectionModel().getSelectedItem() == retentionTab) {
            List<SriEmittedDocument> documents = new ArrayList<>();
            for (SriRetentionReportRow row : retentionReportTable.getSelectionModel().getSelectedItems())
                documentRepository.findById(row.documentId()).ifPresent(documents::add);
            return documents;
        }
        return new ArrayList<>(documentTable.getSelectionModel().getSelectedItems());
    }

    /**
     * Shows a warning and returns null when nothing is selected, so callers must check for null
     * before using the result.
     */
    private SriEmittedDocument firstSelectedDocument() {
        List<SriEmittedDocument> selected = selectedDocuments();
        if (selected.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Seleccione un comprobante.");
            return null;
        }
        return selected.get(0);
    }

    private void showSelectedDetail() {
        SriEmittedDocument document = firstSelectedDocument();
        if (document != null) {
            showDetail(document);
        }
    }

    /**
     * Builds one read-only text block from the document, its metadata, its VAT breakdown and the
     * per-concept declaration cases. Optional fields go through orEmpty or nullToZero, and the
     * text area has no wrapping and a zero minimum size so it can shrink inside the popup.
     */
    final void showDetail(SriEmittedDocument document) {
        SriDocumentMeta meta = documentMeta(document);
                SriVatBreakdown breakdown = vatBreakdown(document); String text="Tipo: "+document.documentType().display()+"\nSentido: "+orEmpty(document.direction())+"\nIntegridad: " +orEmpty(document.integrityStatus())+"\nEstado declaración: "+declarationStatus(document)+"\nConsiderar 104 / ATS: "+(isIncludedFor104Ats(document)?"SÍ":"NO")+"\nDocumento: "+document.documentNumber()+"\nFecha: "+document.issueDate()+"\nRUC emisor: "+orEmpty(document.issuerRuc())+"\nEmisor: "+orEmpty(document.issuerName())+"\nNombre comercial: "+orEmpty(meta.commercialName())+"\nReceptor: "+orEmpty(document.recipientId())+" · "+orEmpty(document.recipientName())+"\nDirección receptor: "+orEmpty(meta.recipientAddress())+"\nClave: "+orEmpty(document.accessKey())+"\nAutorización: "+orEmpty(document.authorizationNumber())+"\nFecha autorización: "+orEmpty(meta.authorizationDate())+"\nVersión XML: "+orEmpty(meta.xmlVersion())+"\nAmbiente / Tipo emisión: "+orEmpty(meta.environment())+" / "+orEmpty(meta.emissionType())+"\nRIMPE: "+orEmpty(meta.rimpeRegime())+"\nAgente de retención: "+orEmpty(meta.retentionAgent())+"\nContribuyente especial: "+orEmpty(meta.specialTaxpayer())+"\nObligado contabilidad: "+orEmpty(meta.obligedAccounting())+"\nDocumento relacionado: "+orEmpty(meta.relatedDocument())+"\nFecha relacionada: "+orEmpty(meta.relatedDate())+"\nMotivo: "+orEmpty(meta.reason())+"\nForma de pago: "+orEmpty(meta.paymentMethods())+"\nSubtotal: "+nullToZero(document.subtotal())+"\nBase 0%: "+breakdown.base0()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.BASE0)+"\nBase no objeto IVA: "+breakdown.noObjectBase()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.NO_OBJECT)+"\nBase exenta IVA: "+breakdown.exemptBase()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.EXEMPT)+"\nBase 5% / IVA 5%: "+breakdown.base5()+" / "+breakdown.vat5()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.BASE5)+"\nBase 8% / IVA 8%: "+breakdown.base8()+" / "+breakdown.vat8()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.BASE8)+"\nBase 12% / IVA 12%: "+breakdown.base12()+" / "+breakdown.vat12()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.BASE12)+"\nBase 15% / IVA 15%: "+breakdown.base15()+" / "+breakdown.vat15()+" · Cas. "+conceptCode(document, SriDeclarationConfigService.Concept.BASE15)+"\nIVA total: "+nullToZero(document.vat())+"\nTotal: "+nullToZero(document.total())+"\nXML: "+orEmpty(document.xmlPath())+"\nPDF: "+orEmpty(document.pdfPath())+"\nValidación: "+orEmpty(document.validationMessage()); TextArea area=new TextArea(text); area.setEditable(false); area.setWrapText(false); area.setPrefColumnCount(100); area.setPrefRowCount(28); area.setMinSize(0,0); showPopupWindow("Detalle del comprobante · "+orEmpty(document.documentNumber()),document.documentType().display()+" · CTRL + rueda para zoom",area,900,520);
    }
/**
 * Takes only the first selected row and does nothing when none is selected; multi-row actions use
 * selectedDocuments instead.
 */
private void openSelectedXml() { SriEmittedDocument document = firstSelectedDocument(); if (document != null) openXml(document); }
    /**
     * xmlPath is turned into a Path only after hasXml passes; otherwise a warning is shown and
     * nothing opens.
     */
    private void openXml(SriEmittedDocument document) {
        if (document == null) return;
        if (!document.hasXml()) { showAlert(Alert.AlertType.WARNING, "El registro no tiene XML."); return; }
        openPdf(Path.of(document.xmlPath()));
    }
    private void openSelectedPdf() { SriEmittedDocument document = firstSelectedDocument(); if (document != null) openPdf(document); }
    /**
     * A physical document without a PDF stops with an information alert before the render service
     * is called. Every other case, including a physical document that does have a PDF, goes to
     * viewablePdf, whose returned path is opened. Any exception from rendering, applyCompanyChange
     * or opening ends in one error alert carrying the exception message.
     */
    final void openPdf(SriEmittedDocument document) {
        if (document == null) return;
        if (isPhysicalDocument(document) && !document.hasPdf()) {
            showAlert(Alert.AlertType.INFORMATION, "Este documento fue ingresado manualmente como comprobante f\u00edsico y no tiene un PDF asociado.");
            return;
        }
        try {
            Path pdf = pdfRenderService.viewablePdf(document);
            // Runs after viewablePdf has returned and before the file opens; if viewablePdf
            // throws, neither this nor openPdf runs.
            applyCompanyChange();
            openPdf(pdf);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible mostrar/generar el PDF: " + ex.getMessage());
        }
    }
    /**
     * Works on every selected row; the count returned by regenerateSelected picks the message, and
     * 0 is reported as no selected document having an XML on disk.
     */
    private void regenerateSelectedRides() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione uno o m\u00e1s comprobantes."); return; }
        try {
            int regenerated = pdfRenderService.regenerateSelected(selected);
            // Called even when the count is 0, and always before the result alert.
            applyCompanyChange();
            if (regenerated == 0) showAlert(Alert.AlertType.WARNING, "Ning\u00fan comprobante seleccionado tiene un XML disponible en disco. Reimporte el XML para recuperar la copia administrada por ACMETAX.");
            else showAlert(Alert.AlertType.INFORMATION, "RIDE regenerados desde XML: " + regenerated + ".\n\nSe reemplaz\u00f3 la referencia a representaciones ACMETAX antiguas; los PDF originales descargados del SRI no se eliminan.");
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible regenerar los RIDE: " + ex.getMessage());
        }
    }
    /**
     * The selection is checked before the folder chooser appears, and cancelling the chooser
     * returns silently. The batch result reports exported, copied, generated and skipped counts
     * separately, plus one error text per problem.
     */
    private void exportSelectedPdfs() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione uno o m\u00e1s comprobantes."); return; }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta para PDF seleccionados");
        File target = chooser.showDialog(ownerStage);
        if (target == null) return;
        try {
            SriPdfRenderService.PdfBatchResult result = pdfRenderService.exportSelected(selected, target.toPath());
            StringBuilder message = new StringBuilder("PDF exportados: ").append(result.exported())
                    .append("\nCopiados: ").append(result.copied())
                    .append("\nGenerados desde XML: ").append(result.generated())
                    .append("\nOmitidos: ").append(result.skipped())
                    .append("\nCarpeta: ").append(target);
            // The detail heading appears only when there are errors; each error then becomes its
            // own bullet line.
            if (!result.errors().isEmpty()) message.append("\n\nDetalle de omitidos:\n");
            for (String error : result.errors()) message.append("\u2022 ").append(error).append("\n");
            // Information when at least one PDF was exported, warning when exported is 0. For
            // example, if every selected document was skipped, the warning shows even though no
            // exception occurred.
            showAlert(result.exported() > 0 ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING, message.toString());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible exportar los PDF: " + ex.getMessage());
        }
    }
    /**
     * Removes every loaded record of the selected company, not just the visible period, because
     * listForCompany takes only the primary id. An empty company ends with an information alert
     * before any confirmation is asked.
     */
    private void clearCompanyUpload() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        var documents = documentRepository.listForCompany(company.primaryId());
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "La empresa seleccionada no tiene documentos cargados.");
            return;
        }
        ButtonType accept = new ButtonType("Borrar y empezar desde cero", ButtonBar.ButtonData.OK_DONE);
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminar\u00e1n " + documents.size() + " documentos cargados de " + company.name()
                        + ".\n\nLos archivos XML y PDF originales permanecer\u00e1n sin cambios.",
                accept, ButtonType.CANCEL);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Borrar carga de la empresa");
        // Closing the dialog yields CANCEL through orElse, and only the custom accept button,
        // compared by identity, lets the deletion proceed.
        if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != accept) return;
        // Null ids are dropped and duplicates collapsed before the delete. The records go first,
        // then the managed file copies, then the generated PDFs for the same primaryId.
        documentRepository.delete(documents.stream().map(SriEmittedDocument::id).filter(Objects::nonNull).distinct().toList());
        managedFileStore.clearCompany(company.primaryId());
        pdfRenderService.clearGeneratedForCompany(company.primaryId());
        // resetResults replaces the usual applyCompanyChange here, with a message asking the user
        // to pick the period again.
        resetResults("Carga eliminada. Seleccione nuevamente el per\u00edodo.");
        showAlert(Alert.AlertType.INFORMATION, "La carga de la empresa fue eliminada. Ya puede volver a importar sus documentos.");
    }
    /**
     * Deletes only the selected records, skipping rows whose id is null. In the YES/NO dialog,
     * closing the window counts as NO; after a confirmed delete, applyCompanyChange runs.
     */
    private void deleteSelectedDocuments() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione los documentos que desea borrar."); return; }

        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminar\u00e1n " + selected.size() + " documentos cargados.\n\nLos archivos XML y PDF originales permanecer\u00e1n sin cambios.",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Confirmar borrado");
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        documentRepository.delete(selected.stream().map(SriEmittedDocument::id).filter(Objects::nonNull).toList());

        applyCompanyChange();
    }
    /**
     * Returns true with no side effect in month view; otherwise it warns with the given form name
     * and returns false so the caller aborts.
     */
    private boolean requireMonthlyView(String formName) {
        if (isMonthView()) return true;
        showAlert(Alert.AlertType.WARNING,
                "El Formulario " + formName + " se prepara por mes. Cambie Vista a Mes y seleccione el per\u00edodo que desea declarar.");
        return false;
    }
    /**
     * Accepts the month and semester views only, and needs at least one document in the period.
     * For example, in the semester view with the year combo empty and periodMode 2, the period
     * becomes semester(current year, 2). In the month view it becomes month(year,
     * selectedMonth()).
     */
    private void prepareForm104() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        if (!isMonthView() && !isSemesterView()) {
            showAlert(Alert.AlertType.WARNING, "El Formulario 104 se prepara de forma mensual o semestral. Cambie Vista a Mes o Semestre y seleccione el per\u00edodo que desea declarar.");
            return;
        }
        try {
            // dates[0] and dates[1] are the start and end passed to listForCompanyPeriod.
            LocalDate[] dates = selectedRange();
            var documents = documentRepository.listForCompanyPeriod(company.primaryId(), dates[0], dates[1]);
            if (documents.isEmpty()) { showAlert(Alert.AlertType.WARNING, "La empresa no tiene documentos cargados en el per\u00edodo seleccionado."); return; }
            int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
            var period = isSemesterView()
                    ? SriTaxDraftService.Form104Period.semester(year, periodMode)
                    : SriTaxDraftService.Form104Period.month(year, selectedMonth());
            // Exceptions from the period lookup, the repository or the dialog are caught below and
            // shown with their message.
            SriTaxDraftDialog.show104(ownerStage, company, documents, period);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible preparar el Formulario 104: " + ex.getMessage());
        }
    }
    /**
     * Allowed in month view only, and confirmPendingBeforeForm103 can still cancel after the
     * documents are loaded. Unlike Form 104, an empty document list does not stop the dialog when
     * a month is chosen.
     */
    private void prepareForm103() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        if (!requireMonthlyView("103")) return;
        try {
            LocalDate[] dates = selectedRange();
            var documents = documentRepository.listForCompanyPeriod(company.primaryId(), dates[0], dates[1]);
            if (!confirmPendingBeforeForm103(documents)) return;
            int month = selectedMonth();
            // A positive month opens the dialog even with no documents. For example, month 3 with
            // the year combo empty opens show103 with Period(current year, 3). A month of 0 or
            // less uses the overload without a period, but only when documents exist; otherwise a
            // warning is shown.
            if (month > 0) {
                int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
                SriTaxDraftDialog.show103(ownerStage, company, documents, new SriTaxDraftService.Period(year, month));
            } else if (!documents.isEmpty()) {
                SriTaxDraftDialog.show103(ownerStage, company, documents);
            } else {
                showAlert(Alert.AlertType.WARNING, "Seleccione un mes para preparar el Formulario 103, incluso si solo ingresar\u00e1 valores de relaci\u00f3n de dependencia.");
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible preparar el Formulario 103: " + ex.getMessage());
        }
    }
    /**
     * Needs a query with a nonzero total. It offers a save dialog filtered to .xlsx and suggests a
     * default file name.
     */
    private void exportReport() {
        if (currentQuery == null || querySummary.total() == 0) { showAlert(Alert.AlertType.WARNING, "No hay documentos visibles para exportar."); return; }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar reporte SRI");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("ACMETAX_DOCUMENTOS_TRIBUTARIOS_REPORTE.xlsx");
        File file = chooser.showSaveDialog(ownerStage);
        if (file == null) return;
        Path path = file.toPath();
        // The check ignores case through Locale.ROOT, so "Reporte.XLSX" is kept as is while
        // "reporte" becomes "reporte.xlsx" in the same folder through resolveSibling.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx")) path = path.resolveSibling(path.getFileName() + ".xlsx");
        // Exports listCurrentDocuments, so the file follows the current query rather than the
        // table selection.
        try { excelExporter.export(path, listCurrentDocuments()); showAlert(Alert.AlertType.INFORMATION, "Reporte generado y validado:\n" + path); }
        catch (Exception ex) { showAlert(Alert.AlertType.ERROR, "No fue posible exportar: " + ex.getMessage()); }
    }

    /**
     * Only documents with an XML or a PDF are passed on, so physical entries without files drop
     * out. If none remain, a warning is shown before any folder is asked for.
     */
    private void organizeXmlPdfCopies() {
        if (currentQuery == null || querySummary.total() == 0) { showAlert(Alert.AlertType.WARNING, "No hay XML/PDF visibles para organizar."); return; }
        var documents = listCurrentDocuments().stream().filter(document -> document.hasXml() || document.hasPdf()).toList();
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No hay XML/PDF visibles para organizar. Los documentos f\u00edsicos manuales permanecen en la base y no requieren copia de archivo.");
            return;
        }

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta ra\u00edz para organizar XML/PDF");
        File root = chooser.showDialog(ownerStage);
        if (root == null) return;
        try {
            // organizeCopy receives the chosen root folder and the filtered list; its counts for
            // documents, XML copies, PDF copies and errors are shown as they are returned.
            SriOrganizationResult result = organizationService.organizeCopy(root.toPath(), documents);
            showAlert(Alert.AlertType.INFORMATION,
                    "Organizaci\u00f3n terminada.\n\nComprobantes: " + result.documents()
                            + "\nXML copiados: " + result.xmlCopied()
                            + "\nPDF copiados: " + result.pdfCopied()
                            + "\nErrores: " + result.errors());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible organizar: " + ex.getMessage());
        }
    }

    /**
     * Builds a new menu for each row and document; every handler receives the row, the document
     * and the event, so it acts on the row that was right-clicked.
     */
    private ContextMenu createRowMenu(TableRow<SriEmittedDocument> row, SriEmittedDocument document) {
        MenuItem openDetail = new MenuItem("Ver detalle del comprobante");
        MenuItem viewItems = new MenuItem("Ver \u00EDtems");
        MenuItem viewAdditional = new MenuItem("Ver informaci\u00F3n adicional");
        MenuItem editDeclaration = new MenuItem("Editar campos de declaraci\u00F3n");
        MenuItem xml = new MenuItem("Abrir XML");
        MenuItem pdf = new MenuItem("Ver / generar RIDE PDF");

        openDetail.setOnAction(event -> menuShowDetail(row, document, event));
        viewItems.setOnAction(event -> menuShowItems(row, document, event));
        viewAdditional.setOnAction(event -> menuShowAdditionalInfo(row, document, event));
        // documentType is tested for null first, so isTaxDocument is never called on null; the
        // item is disabled for null or non-tax types.
        editDeclaration.setDisable(document.documentType() == null || !document.documentType().isTaxDocument());
        editDeclaration.setOnAction(event -> editDeclaration(document));
        xml.setOnAction(event -> menuOpenXml(row, document, event));
        pdf.setOnAction(event -> menuOpenPdf(row, document, event));

        ContextMenu menu = new ContextMenu(openDetail, viewItems, viewAdditional, editDeclaration,
                new SeparatorMenuItem(), xml, pdf);
        menu.getStyleClass().add("document-context-menu");
        return menu;
    }

    /**
     * Ignores a null or empty row. An unselected row replaces the whole selection, while a row
     * that is already selected keeps a multi-row selection intact.
     */
    private void selectRowIfNeeded(TableRow<SriEmittedDocument> row) {
        if (row == null || row.isEmpty()) return;
        if (!row.isSelected()) {
            documentTable.getSelectionModel().clearSelection();
            documentTable.getSelectionModel().select(row.getIndex());
        }
    }

    /**
     * Needs a non-null id. The pixel widths add up to 1305, which is wider than the 900-pixel
     * window, and the unconstrained policy keeps those widths, so the table scrolls sideways
     * instead of squeezing columns.
     */
    private void showItems(SriEmittedDocument document) {
        if (document == null || document.id() == null) return;

        var lines = auxRepository.documentLines(document.id());
        TableView<SriDocumentLine> view = new TableView<>();
        view.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        view.setPlaceholder(new Label("El comprobante seleccionado no contiene \u00EDtems."));

        view.getColumns().add(lineTextColumn("C\u00F3digo", SriDocumentLine::mainCode, 100));
        view.getColumns().add(lineTextColumn("Auxiliar", SriDocumentLine::auxiliaryCode, 100));
        view.getColumns().add(lineTextColumn("Descripci\u00F3n", SriDocumentLine::description, 320));
        view.getColumns().add(lineNumberColumn("Cantidad", SriDocumentLine::quantity, 90));
        view.getColumns().add(lineNumberColumn("P. unitario", SriDocumentLine::unitPrice, 95));
        view.getColumns().add(lineNumberColumn("Descuento", SriDocumentLine::discount, 95));
        view.getColumns().add(lineNumberColumn("Subtotal / base", SriDocumentLine::subtotal, 110));
        view.getColumns().add(lineTextColumn("C\u00F3d. % IVA", SriDocumentLine::vatPercentageCode, 90));
        view.getColumns().add(lineTextColumn("Categor\u00EDa IVA", SriDocumentLine::vatCategory, 135));
        view.getColumns().add(lineNumberColumn("% IVA", SriDocumentLine::vatRate, 80));
        view.getColumns().add(lineNumberColumn("IVA", SriDocumentLine::vatAmount, 90));

        // An empty list shows the placeholder, and the subtitle then reads "Ítems encontrados: 0".
        view.getItems().setAll(lines);
        showPopupWindow("\u00CDtems del comprobante \u00B7 " + orEmpty(document.documentNumber()),
                "\u00CDtems encontrados: " + lines.size(), view, 900, 500);
    }

    /**
     * Needs a non-null id. Rows are typed as Object and read through additionalFieldName and
     * additionalFieldValue; the flex-last-column policy gives spare width to the value column.
     * Value cells come from createAdditionalFieldCell, and every mouse click on the table is passed to
     * showAdditionalFieldOnClick.
     */
    private void showAdditionalInfo(SriEmittedDocument document) {
        if (document == null || document.id() == null) return;

        var rows = auxRepository.additionalInfo(document.id());
        TableView<SriAdditionalField> view = new TableView<>();
        view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        view.setPlaceholder(new Label("El comprobante seleccionado no contiene informaci\u00F3n adicional."));

        TableColumn<SriAdditionalField, String> fieldColumn = new TableColumn<>("Campo");
        fieldColumn.setCellValueFactory(features -> additionalFieldName(features));
        fieldColumn.setMinWidth(180);
        fieldColumn.setPrefWidth(280);

        TableColumn<SriAdditionalField, String> valueColumn = new TableColumn<>("Valor");
        valueColumn.setCellValueFactory(features -> additionalFieldValue(features));
        valueColumn.setMinWidth(420);
        valueColumn.setPrefWidth(820);
        valueColumn.setCellFactory(column -> createAdditionalFieldCell(column));

        view.getColumns().addAll(fieldColumn, valueColumn);
        view.getItems().setAll(rows);
        view.setOnMouseClicked(event -> showAdditionalFieldOnClick(view, event));
        showPopupWindow("Informaci\u00F3n adicional \u00B7 " + orEmpty(document.documentNumber()),
                "Campos encontrados: " + rows.size() + " \u00B7 Doble clic para abrir un valor extenso.", view, 860, 480);
    }

    /**
     * Opens a resizable window owned by ownerStage that is not modal. The preferred size subtracts
     * twice the 14-pixel padding, so 900 by 500 becomes 872 by 472. The container sits in a Group
     * inside a ScrollPane; a Group's bounds include its children's transforms, so scaling the
     * container changes the scrollable size and the scrollbars follow the zoom.
     */
    private void showPopupWindow(String titleText, String subtitleText, Node body, double width, double height) {
        Stage popup = new Stage();
        popup.initOwner(ownerStage);
        popup.setTitle("ACMETAX \u00B7 " + titleText);
        popup.setResizable(true);
        popup.setMaximized(false);
        popup.setFullScreen(false);

        Label title = new Label(titleText);
        title.getStyleClass().add("page-title");
        Label subtitle = new Label(subtitleText);
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("section-help");
        Label zoomHint = new Label("Zoom 100% \u00B7 CTRL + rueda: acercar / alejar \u00B7 ESC: cerrar");
        zoomHint.getStyleClass().add("section-help");

        VBox container = new VBox(10, title, subtitle, body, zoomHint);
        container.setPadding(new Insets(14));
        container.setPrefSize(width - 28, height - 28);
        VBox.setVgrow(body, Priority.ALWAYS);

        Group zoomGroup = new Group(container);
        ScrollPane scrollPane = new ScrollPane(zoomGroup);
        // With fitting turned off, the scroll pane does not resize the scaled content back to the
        // viewport, which would undo the zoom.
        scrollPane.setFitToWidth(false);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.getStyleClass().add("document-popup-viewport");

        // The pivot at 0,0 makes zooming grow right and down from the top-left corner, keeping the
        // content origin fixed inside the Group.
        Scale zoomScale = new Scale(1.0, 1.0, 0.0, 0.0);
        container.getTransforms().add(zoomScale);
        StackPane viewport = new StackPane(scrollPane);
        Scene scene = new Scene(viewport, width, height);
        // Copied once at creation; if the owner has no scene, the popup keeps default styling.
        if (ownerStage.getScene() != null)
            scene.getStylesheets().addAll(ownerStage.getScene().getStylesheets());
        // current zoom factor, shared with the scroll handler
        double[] zoom = {1.0};
        // These are scene event filters, so they see every scroll and key press before the table
        // or scroll pane handlers do; the zoom hint label and the Group are passed in so the
        // handler can update them.
        scene.addEventFilter(ScrollEvent.SCROLL, event -> zoomOnControlScroll(zoom, zoomScale, zoomHint, zoomGroup, event));
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeOnEscape(popup, event));

        popup.setScene(scene);
        popup.setMinWidth(640);
        popup.setMinHeight(360);
        // Position is set after show(), when the popup size is known. Each axis is offset by at
        // least 20 pixels: for an owner at x 100 and 800 wide with a 900-pixel popup, (800 − 900)
        // / 2 = −50, raised to 20, gives x 120.
        popup.show();
        popup.setX(ownerStage.getX() + Math.max(20, (ownerStage.getWidth() - popup.getWidth()) / 2.0));
        popup.setY(ownerStage.getY() + Math.max(20, (ownerStage.getHeight() - popup.getHeight()) / 2.0));
    }
    /**
     * These five values are the labels shown in statusFilter. applyFilter maps each label to one
     * of the stored status values declared after them.
     */
    private static final String RETENTION_STATUS_FILTER_COMPLETE = "Completas";
    private static final String RETENTION_STATUS_FILTER_PENDING = "Pendientes";
    private static final String RETENTION_STATUS_FILTER_PENDING_CODE = "Pendientes de código";
    private static final String RETENTION_STATUS_FILTER_PENDING_LINK = "Pendientes de documento sustento";
    private static final String RETENTION_STATUS_FILTER_PENDING_REVIEW = "Pendientes de revisar";
    /**
     * These four values are the statuses that computeDocumentStatus can return. Filters and counts
     * compare against these exact strings.
     */
    static final String RETENTION_STATUS_COMPLETE = "COMPLETA";
    private static final String RETENTION_STATUS_PENDING_CODE = "PENDIENTE DE CÓDIGO";
    private static final String RETENTION_STATUS_PENDING_LINK = "PENDIENTE DE VINCULAR";
    private static final String RETENTION_STATUS_PENDING_REVIEW = "PENDIENTE DE REVISAR";

    /**
     * Fills the item and additional-info tables for the chosen document and updates both tab
     * captions with their counts.
     */
    private void showDocumentDetails(SriEmittedDocument document) {
        // A null document, or one that was never saved and has no id, clears both tables and
        // resets the captions to zero instead of querying the repository.
        if (document == null || document.id() == null) {
            documentLineTable.getItems().clear();
            additionalFieldsTable.getItems().clear();
            additionalInfoTab.setText("Información adicional (0)");
            itemsTab.setText("Ítems (0)");
            return;
        }
        List<SriDocumentLine> lines = auxRepository.documentLines(document.id());
        List<SriAdditionalField> fields = auxRepository.additionalInfo(document.id());
        documentLineTable.getItems().setAll(lines);
        additionalFieldsTable.getItems().setAll(fields);
        // Takes up to three trimmed, non-blank field names joined by " · ". For example, the names
        // " Email ", null, "", "Dirección", "Teléfono" and "Obs" produce "Email · Dirección ·
        // Teléfono".
        String names = fields.stream()
                .map(SriAdditionalField::name)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(text -> !text.isBlank())
                .limit(3)
                .reduce((a, b) -> a + " · " + b)
                .orElse("");
        itemsTab.setText("Ítems (" + lines.size() + ")");
        // The count in the caption is fields.size(), so fields with blank names are counted even
        // though their names are left out of the preview.
        additionalInfoTab.setText("Información adicional (" + fields.size() + ")" + (names.isBlank() ? "" : " · " + names));
        // Avoids leaving the user on an empty tab: if the additional-info tab is selected and
        // there are no fields, the view switches to the items tab.
        if (fields.isEmpty() && detailTabs.getSelectionModel().getSelectedItem() == additionalInfoTab) {
            detailTabs.getSelectionModel().select(itemsTab);
        }
    }

    private void applyFilter() {
        // A null selection is treated as "Todas". Any value that matches none of the five labels
        // falls to the default branch and shows every row.
        String filter = statusFilter.getValue() == null ? "Todas" : statusFilter.getValue();
        List<SriRetentionReportRow> source = retentionRows == null ? List.of() : retentionRows;
        // "Pendientes" keeps every row whose status is not COMPLETA, so it is the union of the
        // three specific pending filters.
        List<SriRetentionReportRow> filtered = switch (filter) {
            case RETENTION_STATUS_FILTER_COMPLETE ->
                    source.stream().filter(row -> RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING ->
                    source.stream().filter(row -> !RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_CODE ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_CODE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_LINK ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_LINK.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_REVIEW ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_REVIEW.equals(computeDocumentStatus(row.documentId()))).toList();
            default ->
                    source;
        };
        // Only the table receives the filtered list. The counts below are always taken over the
        // full source.
        retentionReportTable.getItems().setAll(filtered);
        // Each row may compute its status up to three times in this method. After the first call,
        // the documentNames cache answers without touching the repositories. Rows that share a
        // document id also share one cache entry.
        long pending = source.stream().filter(row -> !RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).count();
        long pendingLinks = source.stream().filter(row -> RETENTION_STATUS_PENDING_LINK.equals(computeDocumentStatus(row.documentId()))).count();
        // For example, 5 rows with 2 not complete, one of them pending link, give "⚠ 2
        // comprobante(s) requieren revisión · 1 sin documento sustento". Zero pending shows the
        // all-clear text.
        retentionMessageLabel.setText(pending == 0 ? "Sin retenciones pendientes" : "⚠ " + pending + " comprobante(s) requieren revisión" + (pendingLinks > 0 ? " · " + pendingLinks + " sin documento sustento" : ""));
    }

    /**
     * Returns the cached status or computes it once. The checks run in priority order: pending
     * code, then pending review, then pending link, then complete. If the computation throws,
     * nothing is stored, and the next call tries again.
     */
    String computeDocumentStatus(long documentId) {
        return documentNames.computeIfAbsent(documentId, id -> {
            List<SriRetentionLine> lines = auxRepository.retentionLines(id);
            // Una línea RENTA (taxCode=1) sin código de retención deja el comprobante pendiente de código.
            if (lines.stream().anyMatch(line -> "1".equals(line.taxCode()) && orEmpty(line.retentionCode()).isBlank())) {
                return RETENTION_STATUS_PENDING_CODE;
            }
            // A retention with no RENTA line at all is what can trigger the review status below.
            boolean hasIncomeRetention = lines.stream().anyMatch(line -> "1".equals(line.taxCode()));
            SriEmittedDocument retentionDocument = documentRepository.findById(id).orElse(null);
            // Review applies only to a retention receipt whose integrity status is PDF_ONLY
            // (compared case-insensitively), that has no RENTA line, and that has not been
            // confirmed as having no income retention. For example, a PDF-only receipt with only
            // IVA lines stays in review until that confirmation is recorded.
            if (retentionDocument != null && retentionDocument.documentType() == SriDocumentType.COMPROBANTE_RETENCION
                    && "PDF_ONLY".equalsIgnoreCase(orEmpty(retentionDocument.integrityStatus()))
                    && !hasIncomeRetention
                    && !auxRepository.isIncomeReviewConfirmedNoIncome(id)) {
                return RETENTION_STATUS_PENDING_REVIEW;
            }
            // Only documents with direction EMITIDO can be pending link. For other directions, or
            // when there are no lines, unlinked support data does not hold the document back.
            if (retentionDocument != null
                    && "EMITIDO".equalsIgnoreCase(orEmpty(retentionDocument.direction()))
                    && !lines.isEmpty()
                    && lines.stream().anyMatch(line -> !isLineLinked(line))) {
                return RETENTION_STATUS_PENDING_LINK;
            }
            // Also reached when the document is not found in documentRepository, provided no RENTA
            // line lacks a code.
            return RETENTION_STATUS_COMPLETE;
        });
    }

    /**
     * Gives the status for a single line using only the code and link checks. Unlike
     * computeDocumentStatus, it ignores direction and the PDF_ONLY review rule, and it returns an
     * empty string for null.
     */
    private String lineStatus(SriRetentionLine line) {
        if (line == null) {
            return "";
        }
        if ("1".equals(line.taxCode()) && orEmpty(line.retentionCode()).isBlank()) {
            return RETENTION_STATUS_PENDING_CODE;
        }
        if (!isLineLinked(line)) {
            return RETENTION_STATUS_PENDING_LINK;
        }
        return RETENTION_STATUS_COMPLETE;
    }

    /**
     * A line counts as linked only when the support establishment, issue point and sequential each
     * keep at least one digit after non-digits are removed. For example, "001", "-" and "123"
     * fail, because "-" becomes empty.
     */
    private boolean isLineLinked(SriRetentionLine line) {
        if (line == null) {
            return false;
        }
        return !digitsOnly(line.supportEstablishment()).isBlank()
                && !digitsOnly(line.supportIssuePoint()).isBlank()
                && !digitsOnly(line.supportSequential()).isBlank();
    }

    /**
     * Removes every non-digit character, so "001-A" becomes "001".
     */
    private String digitsOnly(String value) {
        return orEmpty(value).replaceAll("\\D", "");
    }

    /**
     * Runs the review action on the selected retention row, or warns when nothing is selected.
     */
    private void reviewSelectedRetention() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        reviewRetention(row);
    }

    /**
     * Runs the recovery action on the selected retention row, or warns when nothing is selected.
     */
    private void recoverSelectedRetention() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        recoverRetention(row);
    }

    /**
     * Runs the linking action on the selected retention row, or warns when nothing is selected.
     */
    private void linkSelectedSupport() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        linkSupportDocument(row);
    }

    /**
     * Muestra un selector de comprobantes ya importados y vincula uno solo
     * a todas las líneas RENTA/IVA del comprobante de retención.
     */
    private boolean linkSupportDocument(SriRetentionReportRow row) {
        // Returns true only when a support document was chosen and the repository update finished.
        // Every early exit returns false and writes nothing.
        if (row == null) {
            return false;
        }
        // Linking needs existing lines, because the update below rewrites the support fields on
        // the lines already stored for this document.
        if (auxRepository.retentionLines(row.documentId()).isEmpty()) {
            showAlert(Alert.AlertType.WARNING,
                    "El comprobante todavía no tiene líneas de retención para vincular. "
                            + "Primero agregue o recupere la retención de RENTA/IVA.");
            return false;
        }
        // A null result means no candidates were found (the user was already warned) or the dialog
        // was cancelled.
        SriEmittedDocument selected = pickSupportDocument(row);
        if (selected == null) {
            return false;
        }
        // A document with no type is linked as type "01".
        String supportType = selected.documentType() == null ? "01" : selected.documentType().code();
        // LocalDate.toString gives ISO yyyy-MM-dd. A missing date is stored as an empty string.
        String supportDate = selected.issueDate() == null ? "" : selected.issueDate().toString();
        try {
            auxRepository.updateRetentionSupportForDocument(
                    row.documentId(),
                    supportType,
                    orEmpty(selected.establishment()),
                    orEmpty(selected.issuePoint()),
                    orEmpty(selected.sequential()),
                    supportDate
            );
            // The cache entry must be removed before the reload, or the row would keep its old
            // pending-link status.
            documentNames.remove(row.documentId());
            reportsPending = true;
            retentionsPending = true;
            // Reloading runs only after the update, so the views read the new support fields.
            loadRetentionLines(row);
            loadReports(false);
            showAlert(Alert.AlertType.INFORMATION,
                    "Documento sustento vinculado correctamente.\n\n"
                            + selected.documentNumber() + " · "
                            + (selected.issueDate() == null ? "sin fecha" : selected.issueDate()) + "\n"
                            + orEmpty(selected.issuerName())
                            + "\n\nTodas las líneas de esta retención quedaron asociadas al mismo documento "
                            + "para que RENTA e IVA pasen a la compra correspondiente en el ATS.");
            return true;
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible vincular el documento sustento: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Opens a modal picker of possible support documents for a retention. Returns the chosen
     * document, or null when there are no candidates or the user cancels.
     */
    private SriEmittedDocument pickSupportDocument(SriRetentionReportRow row) {
        SriEmittedDocument retention = documentRepository.findById(row.documentId()).orElse(null);
        // The company selected in the combo box takes priority over the agent id stored on the row
        // when choosing whose documents to list.
        String agentId = companyCombo.getValue() != null
                ? orEmpty(companyCombo.getValue().primaryId())
                : orEmpty(row.agentId());
        // The retention's subject, matched against the supplier of each candidate.
        String subjectRuc = orEmpty(row.subjectId());
        // Taken from the retention's own issue date. It is null when the retention or its date is
        // missing, which turns off both the period filter and the closeness ranking below.
        LocalDate period = retention == null ? null : retention.issueDate();

        // Only tax documents with an id can be candidates. The list is built once, and the dialog
        // filters only narrow it, never query again.
        List<SriEmittedDocument> fullCandidates = documentRepository.listForCompany(agentId)
                .stream()
                .filter(doc -> doc != null && doc.id() != null)
                .filter(doc -> doc.documentType() != null && doc.documentType().isTaxDocument())
                .filter(doc -> {
                    // For received documents, the supplier is the issuer, so
                    // EcuadorIdMatcher.matches compares the subject against issuerRuc.
                    if ("RECIBIDO".equalsIgnoreCase(orEmpty(doc.direction()))) {
                        return EcuadorIdMatcher.matches(subjectRuc, doc.issuerRuc());
                    }
                    // For a purchase liquidation the company issued itself, the supplier is the
                    // recipient, so the subject is compared against recipientId.
                    if ("EMITIDO".equalsIgnoreCase(orEmpty(doc.direction()))
                            && doc.documentType() == SriDocumentType.LIQUIDACION_COMPRA) {
                        return EcuadorIdMatcher.matches(subjectRuc, doc.recipientId());
                    }
                    // Every other combination of direction and type is excluded, even when the ids
                    // would match.
                    return false;
                })
                .toList();

        // An empty list is reported before the dialog is built, and null is returned at once.
        if (fullCandidates.isEmpty()) {
            showAlert(Alert.AlertType.WARNING,
                    "No se encontraron facturas recibidas ni liquidaciones de compra emitidas del sujeto "
                            + subjectRuc + " en Documentos Tributarios.\n\n"
                            + "Importe primero el documento sustento o revise que la identificación del proveedor coincida.");
            return null;
        }

        Dialog<SriEmittedDocument> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Tributa · Seleccionar documento sustento");
        ButtonType attachButton = new ButtonType("Vincular documento", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(attachButton, ButtonType.CANCEL);
        // A zero minimum size lets the pane shrink below the preferred size of its content.
        dialog.getDialogPane().setPrefSize(1030, 650);
        dialog.getDialogPane().setMinSize(0, 0);

        Label title = new Label("Seleccione el documento sustento de la retención " + row.establishment() + "-" + row.issuePoint() + "-" + row.sequential());
        title.getStyleClass().add("page-title");
        Label help = new Label("Se muestran facturas recibidas y liquidaciones de compra emitidas vinculadas al mismo proveedor. Por defecto se priorizan los documentos del mismo período. Contafácil no vincula automáticamente: confirme el comprobante correcto.");
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        CheckBox allPeriods = new CheckBox("Mostrar todos los períodos");
        CheckBox allTypes = new CheckBox("Mostrar otros tipos de sustento");
        TextField search = new TextField();
        search.setPromptText("Buscar por número, proveedor o RUC…");
        search.setPrefWidth(430);

        TableView<SriEmittedDocument> table = new TableView<>();
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No hay documentos que coincidan con el filtro."));
        TableColumn<SriEmittedDocument, String> date = new TableColumn<>("Fecha");
        date.setCellValueFactory(cell -> issueDateText(cell));
        date.setPrefWidth(95);
        TableColumn<SriEmittedDocument, String> num = new TableColumn<>("Documento");
        num.setCellValueFactory(cell -> documentNumberText(cell));
        num.setPrefWidth(155);
        TableColumn<SriEmittedDocument, String> type = new TableColumn<>("Tipo");
        type.setCellValueFactory(cell -> documentTypeText(cell));
        type.setPrefWidth(145);
        TableColumn<SriEmittedDocument, String> ruc = new TableColumn<>("RUC proveedor");
        ruc.setCellValueFactory(cell -> counterpartyIdValue(cell));
        ruc.setPrefWidth(120);
        TableColumn<SriEmittedDocument, String> provider = new TableColumn<>("Proveedor");
        provider.setCellValueFactory(cell -> counterpartyNameValue(cell));
        provider.setPrefWidth(240);
        TableColumn<SriEmittedDocument, String> base = new TableColumn<>("Base / subtotal");
        base.setCellValueFactory(cell -> amountSubtotalText(cell));
        base.setPrefWidth(105);
        TableColumn<SriEmittedDocument, String> iva = new TableColumn<>("IVA");
        iva.setCellValueFactory(cell -> amountVatText(cell));
        iva.setPrefWidth(90);
        TableColumn<SriEmittedDocument, String> total = new TableColumn<>("Total");
        total.setCellValueFactory(cell -> amountTotalText(cell));
        total.setPrefWidth(100);
        table.getColumns().addAll(date, num, type, ruc, provider, base, iva, total);

        // Rebuilds the table from fullCandidates on every change, so the three filters combine
        // freshly each time. The search looks only at documentNumber, issuerRuc and issuerName,
        // lowercased with Locale.ROOT.
        Runnable applyFilters = () -> {
            String text = orEmpty(search.getText()).trim().toLowerCase(Locale.ROOT);
            List<SriEmittedDocument> filtered = fullCandidates.stream()
                    .filter(doc -> allPeriods.isSelected() || period == null
                            || (doc.issueDate() != null && YearMonth.from(doc.issueDate()).equals(YearMonth.from(period))))
                    .filter(doc -> allTypes.isSelected() || doc.documentType() == SriDocumentType.FACTURA
                            || doc.documentType() == SriDocumentType.LIQUIDACION_COMPRA)
                    .filter(doc -> text.isBlank()
                            || (orEmpty(doc.documentNumber()) + " " + orEmpty(doc.issuerRuc()) + " " + orEmpty(doc.issuerName())).toLowerCase(Locale.ROOT).contains(text))
                    // Primero el mismo período, luego la fecha más cercana y al final la más reciente.
                    .sorted((a, b) -> {
                        // When a period is known, documents from the same year and month come
                        // first. Next come documents closest in days, for example 2 days away
                        // before 10 days away. Documents without a date get distance
                        // Long.MAX_VALUE, which puts them last.
                        if (period != null) {
                            boolean aSamePeriod = a.issueDate() != null && YearMonth.from(a.issueDate()).equals(YearMonth.from(period));
                            boolean bSamePeriod = b.issueDate() != null && YearMonth.from(b.issueDate()).equals(YearMonth.from(period));
                            if (aSamePeriod != bSamePeriod) {
                                return aSamePeriod ? -1 : 1;
                            }
                            long ad = a.issueDate() == null ? Long.MAX_VALUE : Math.abs(a.issueDate().toEpochDay() - period.toEpochDay());
                            long bd = b.issueDate() == null ? Long.MAX_VALUE : Math.abs(b.issueDate().toEpochDay() - period.toEpochDay());
                            if (ad != bd) {
                                return Long.compare(ad, bd);
                            }
                        }
                        // Remaining ties, and every comparison when the period is null, sort
                        // newest first. A missing date is treated as LocalDate.MIN, so it sorts to
                        // the end.
                        LocalDate da = a.issueDate() == null ? LocalDate.MIN : a.issueDate();
                        LocalDate db = b.issueDate() == null ? LocalDate.MIN : b.issueDate();
                        return db.compareTo(da);
                    })
                    .toList();
            table.getItems().setAll(filtered);
            // When exactly one document is left, it is selected for the user, which also enables
            // the attach button.
            if (filtered.size() == 1) {
                table.getSelectionModel().select(0);
            }
        };
        // Every change to the search box or either checkbox hands applyFilters to its handler.
        search.textProperty().addListener((obs, oldValue, newValue) -> runOnTextChange(applyFilters, obs, oldValue, newValue));
        allPeriods.setOnAction(event -> runPrimaryAction(applyFilters, event));
        allTypes.setOnAction(event -> runSecondaryAction(applyFilters, event));
        // Fills the table once before the dialog is shown, so the same-period and main-type
        // defaults apply right away.
        applyFilters.run();

        HBox filters = new HBox(12, new Label("Buscar"), search, allPeriods, allTypes);
        filters.setAlignment(Pos.CENTER_LEFT);
        Label bottomHelp = new Label("Consejo: revise fecha, número y valores de la factura. Al vincular, el mismo documento sustento se aplicará a todas las líneas RENTA/IVA de este comprobante de retención.");
        bottomHelp.setWrapText(true);
        bottomHelp.getStyleClass().add("section-help");
        VBox content = new VBox(10, title, help, filters, table, bottomHelp);
        content.setPadding(new Insets(12));
        VBox.setVgrow(table, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        Node okButton = dialog.getDialogPane().lookupButton(attachButton);
        // The attach button stays disabled while no row is selected, so the attach path always has
        // a table selection to use.
        okButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        table.setOnMouseClicked(event -> fireOnDoubleClick(table, okButton, event));
        // selectedDocumentOnConfirm receives the pressed button and the table. An empty Optional from
        // showAndWait becomes null below, which the caller treats as a cancel.
        dialog.setResultConverter(button -> selectedDocumentOnConfirm(attachButton, table, button));
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Returns the supplier id: the recipient for an emitted purchase liquidation, otherwise the
     * issuer. A null document goes down the issuer branch with a null value.
     */
    private String counterpartyId(SriEmittedDocument document) {
        if (document != null && document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                && "EMITIDO".equalsIgnoreCase(orEmpty(document.direction()))) {
            return orEmpty(document.recipientId());
        }
        return orEmpty(document == null ? null : document.issuerRuc());
    }

    /**
     * Returns the supplier name using the same rule as counterpartyId.
     */
    private String counterpartyName(SriEmittedDocument document) {
        if (document != null && document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                && "EMITIDO".equalsIgnoreCase(orEmpty(document.direction()))) {
            return orEmpty(document.recipientName());
        }
        return orEmpty(document == null ? null : document.issuerName());
    }

    /**
     * Builds a template RENTA line for recovery: a zero id, taxCode "1", an empty retention code
     * and zero numeric values.
     */
    private SriRetentionLine buildRetentionLine(SriRetentionReportRow row) {
        List<SriRetentionLine> existingLines = auxRepository.retentionLines(row.documentId());
        // The support fields come from the first stored line when one exists, so a recovered line
        // keeps the link already made. Otherwise they come from the report row.
        SriRetentionLine first = existingLines.isEmpty() ? null : existingLines.get(0);
        // Each field falls back separately on the same source choice, so the five support values
        // always come from one place, either the first line or the row.
        String supportType = first != null ? orEmpty(first.supportType()) : orEmpty(row.supportType());
        String supportEstablishment = first != null ? orEmpty(first.supportEstablishment()) : orEmpty(row.supportEstablishment());
        String supportIssuePoint = first != null ? orEmpty(first.supportIssuePoint()) : orEmpty(row.supportIssuePoint());
        String supportSequential = first != null ? orEmpty(first.supportSequential()) : orEmpty(row.supportSequential());
        String supportDate = first != null ? orEmpty(first.supportDate()) : orEmpty(row.supportDate());

        // With taxCode "1" and a blank retention code, this line would make computeDocumentStatus
        // return PENDIENTE DE CÓDIGO until a code is set.
        return new SriRetentionLine(
                0L,
                row.documentId(),
                0,
                supportType,
                supportEstablishment,
                supportIssuePoint,
                supportSequential,
                supportDate,
                "1",
                "",
                0.0d,
                0.0d,
                0.0d
        );
    }

    private void recoverRetention(SriRetentionReportRow initialRow) {
        if (initialRow == null) {
            return;
        }
        // The template line is passed to classifyRetentionLine, and its boolean result decides
        // whether anything was recovered.
        boolean recovered = classifyRetentionLine(initialRow, buildRetentionLine(initialRow));
        // The cache entry is removed and the views reloaded only after a successful recovery, in
        // the same order as the linking path. A false result leaves the cache and views as they
        // were.
        if (recovered) {
            documentNames.remove(initialRow.documentId());
            reportsPending = true;
            retentionsPending = true;
            loadRetentionLines(initialRow);
            loadReports(false);
        }
    }

    /**
     * Called with a retention report row; does nothing for null. With no code-"1" line it runs the
     * no-income confirmation flow, otherwise it opens the classification dialog for the lines that
     * still need a code.
     */
    private void reviewRetention(SriRetentionReportRow row) {
        if (row == null) {
            return;
        }

        // All lines of the voucher are fetched once and reused below both for the code-"1" filter
        // and for the unlinked-support checks.
        List<SriRetentionLine> lines = auxRepository.retentionLines(row.documentId());

        // Only lines whose taxCode is exactly "1" count; a null taxCode never matches because the
        // constant is the receiver of equals.
        List<SriRetentionLine> renta = lines.stream()
                .filter(line -> "1".equals(line.taxCode()))
                .toList();

        if (renta.isEmpty()) {
            /*
             * Caso especial:
             * el PDF/RIDE trae la retención, pero el sistema no pudo construir la línea RENTA.
             *
             * Si el usuario ya revisó este comprobante y lo confirmó como
             * "Sin RENTA / solo IVA", no volvemos a abrir la advertencia.
             */
            if (auxRepository.isIncomeReviewConfirmedNoIncome(row.documentId())) {
                // An earlier confirmation skips the warning entirely: if any line still lacks a
                // support document the linking flow opens, otherwise only a notice is shown. With
                // no lines at all anyMatch is false, so the notice appears.
                if (lines.stream().anyMatch(line -> !isLineLinked(line))) {
                    linkSupportDocument(row);
                } else {
                    showAlert(Alert.AlertType.INFORMATION,
                            "Esta retención ya fue revisada: no contiene retención en la fuente y su documento sustento está vinculado.");
                }
                return;
            }

            ButtonType recoverRetentionButton = new ButtonType(
                    "Agregar retención de fuente",
                    ButtonBar.ButtonData.YES
            );

            ButtonType confirmNoIncomeButton = new ButtonType(
                    "Confirmar: no tiene fuente",
                    ButtonBar.ButtonData.NO
            );

            ButtonType cancelButton = new ButtonType(
                    "Cancelar",
                    ButtonBar.ButtonData.CANCEL_CLOSE
            );
            Alert confirmation = new Alert(
                    Alert.AlertType.WARNING,
                    "El PDF/RIDE permitió recuperar información del comprobante, pero Gestión 360 no pudo construir una línea de retención en la fuente.\n\n"
                            + "Si el documento sí tiene retención en la fuente, agréguela manualmente indicando base, código AIR, porcentaje y valor retenido.\n\n"
                            + "Si revisa el PDF y confirma que este comprobante realmente solo tiene retención de IVA, puede marcarlo como revisado. "
                            + "Después deberá vincular el documento sustento para que la retención pueda pasar correctamente al ATS.",
                    recoverRetentionButton,
                    confirmNoIncomeButton,
                    cancelButton
            );
            confirmation.initOwner(ownerStage);
            confirmation.setHeaderText("Retención de fuente pendiente de revisión");

            // Closing the alert without choosing yields an empty Optional, which is treated as
            // Cancel, so nothing is written.
            ButtonType selected = confirmation.showAndWait().orElse(cancelButton);

            if (selected == recoverRetentionButton) {
                recoverRetention(row);
            } else if (selected == confirmNoIncomeButton) {
                // The confirmation is stored first and caches are invalidated and reloaded before
                // linking, so the support-document step starts from refreshed report data.
                auxRepository.confirmNoIncomeRetention(row.documentId());

                documentNames.remove(row.documentId());
                reportsPending = true;
                retentionsPending = true;
                loadReports(false);

                // Reuses the lines read at the top of the method; linking is offered only when at
                // least one of them has no support document.
                if (lines.stream().anyMatch(line -> !isLineLinked(line))) {
                    linkSupportDocument(row);
                }
            }
            return;
        }

        /*
         * Se clasifican en orden las líneas RENTA sin código AIR; si el usuario
         * cancela una, se detiene. Si todas tienen código, se abre la primera.
         */
        List<SriRetentionLine> withoutCode = renta.stream()
                .filter(line -> orEmpty(line.retentionCode()).isBlank())
                .toList();
        // When every code-"1" line already has a code, only the first one is reopened for editing;
        // otherwise each codeless line is shown in list order.
        List<SriRetentionLine> toClassify = withoutCode.isEmpty() ? List.of(renta.get(0)) : withoutCode;

        boolean saved = false;
        // For codeless lines the loop stops at the first dialog that returns false (cancel,
        // missing concept or bad number). Example: three codeless lines, user saves the first and
        // cancels the second; the third is never shown, but saved is true.
        for (SriRetentionLine line : toClassify) {
            if (classifyRetentionLine(row, line)) {
                saved = true;
                continue;
            }
            if (!withoutCode.isEmpty()) {
                break;
            }
        }
        // The refresh runs once after the whole loop rather than per line, and only if at least
        // one dialog actually wrote to the repository.
        if (saved) {
            documentNames.remove(row.documentId());
            reportsPending = true;
            retentionsPending = true;
            loadRetentionLines(row);
            loadReports(false);
        }
    }


    /**
     * Clasifica una línea RENTA.
     * En modo agregar, se crea una nueva línea RENTA para el mismo comprobante.
     * En modo completar, actualiza la línea seleccionada.
     */
    private boolean classifyRetentionLine(SriRetentionReportRow row, SriRetentionLine initialLine) {
        SriRetentionLine line = initialLine;

        // A line id of zero or less means the line is not stored yet, so saving inserts a new line
        // instead of updating an existing one.
        boolean addingNewLine = line.id() <= 0L;

        SriEmittedDocument retentionDocument = documentRepository.findById(row.documentId()).orElse(null);
        // The catalog date is the voucher's issue date; if the voucher is not found or has no
        // date, today is used instead.
        LocalDate retentionDate = retentionDocument != null && retentionDocument.issueDate() != null
                ? retentionDocument.issueDate()
                : LocalDate.now();

        // All later filtering, searching and preselection work on this one list of AIR concepts
        // valid on retentionDate.
        List<AtsCatalogService.AirConcept> concepts = atsCatalogService.airConcepts(retentionDate);

        String percentageKey = String.format(Locale.US, "%.4f", line.percentage())
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");

        List<AtsCatalogService.AirConcept> suggested = line.percentage() > 0.0
                ? concepts.stream()
                .filter(concept -> atsCatalogService.rateMatches(concept, percentageKey))
                .toList()
                : List.of();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle(addingNewLine
                ? "TaxDesk · Agregar retención de fuente"
                : "TaxDesk · Completar / clasificar retención");

        ButtonType saveAndNext = new ButtonType(
                "Guardar y agregar otro código de fuente",
                ButtonBar.ButtonData.APPLY
        );

        dialog.getDialogPane().getButtonTypes().addAll(
                ButtonType.OK,
                saveAndNext,
                ButtonType.CANCEL
        );

        dialog.getDialogPane().setPrefSize(900, 610);
        dialog.getDialogPane().setMinSize(0, 0);

        Label title = new Label((addingNewLine
                ? "Agregar retención en la fuente · "
                : "Retención ")
                + row.establishment() + "-" + row.issuePoint() + "-" + row.sequential());
        title.getStyleClass().add("page-title");

        Label info = new Label(addingNewLine
                ? "Ingreso manual: complete los valores que constan en el PDF/RIDE. Gestión 360 no inventará el código AIR; seleccione el concepto correcto del catálogo vigente. Si este mismo comprobante tiene otra retención en la fuente, use ‘Guardar y agregar otro código de fuente’. La retención de IVA se conserva por separado."
                : "Datos recuperados del PDF/RIDE. Gestión 360 no asigna automáticamente un código AIR cuando el PDF no lo informa; seleccione el concepto correcto. Si este mismo comprobante tiene otra retención en la fuente, use ‘Guardar y agregar otro código de fuente’. La retención de IVA se conserva por separado.");
        info.setWrapText(true);

        info.getStyleClass().add("section-help");

        TextField searchField = new TextField();
        searchField.setPromptText("Buscar código o descripción…");
        searchField.setPrefWidth(650);

        CheckBox showAllConcepts = new CheckBox("Mostrar todos los códigos vigentes");

        ComboBox<AtsCatalogService.AirConcept> conceptCombo = new ComboBox<>();
        conceptCombo.setPrefWidth(650);
        conceptCombo.setVisibleRowCount(18);

        TextField baseField = new TextField(String.format(Locale.US, "%.2f", line.baseAmount()));
        TextField pctField = new TextField(String.format(Locale.US, "%.2f", line.percentage()));
        TextField valueField = new TextField(String.format(Locale.US, "%.2f", line.retainedValue()));

        Label suggestionHint = new Label();
        suggestionHint.setWrapText(true);
        suggestionHint.getStyleClass().add("section-help");

        // Rebuilds the concept list from the current percentage text, search text and the show-all
        // checkbox; it is called once below and again on every change to any of the three.
        Runnable refreshConcepts = () -> {
            // A comma is accepted as the decimal separator. Text that fails to parse, including an
            // empty field, counts as 0, which turns off rate suggestions.
            String pctText = orEmpty(pctField.getText()).trim().replace(',', '.');

            double pct = 0.0;
            try {
                pct = Double.parseDouble(pctText);
            } catch (Exception ignored) {
                pct = 0.0;
            }

            // The raw percentage text, not the parsed number, is handed to rateMatches, so what
            // matches depends on how the user typed the rate.
            List<AtsCatalogService.AirConcept> currentSuggested = pct > 0.0
                    ? concepts.stream()
                    .filter(concept -> atsCatalogService.rateMatches(concept, pctText))
                    .toList()
                    : List.of();

            // Falls back to the full catalog when show-all is ticked or no concept matches the
            // rate, so the combo is never emptied just because the rate is unknown.
            List<AtsCatalogService.AirConcept> base =
                    showAllConcepts.isSelected() || currentSuggested.isEmpty()
                            ? concepts
                            : currentSuggested;

            // Search is a case-insensitive substring match on code, description or rate label,
            // applied on top of whichever base list was chosen.
            String filter = orEmpty(searchField.getText()).toLowerCase(Locale.ROOT);

            List<AtsCatalogService.AirConcept> filtered = filter.isBlank()
                    ? base
                    : base.stream()
                    .filter(concept ->
                            concept.code().toLowerCase(Locale.ROOT).contains(filter)
                                    || concept.description().toLowerCase(Locale.ROOT).contains(filter)
                                    || concept.rateLabel().toLowerCase(Locale.ROOT).contains(filter)
                    )
                    .toList();

            // The current choice is read before setAll replaces the items, and is re-applied only
            // if it is still among the filtered items.
            AtsCatalogService.AirConcept current = conceptCombo.getValue();

            conceptCombo.getItems().setAll(filtered);

            if (current != null && filtered.contains(current)) {
                conceptCombo.setValue(current);
            }

            // The hint explains which list is shown: no rate entered, a rate with no match (full
            // catalog), or the number of matching concepts.
            if (pct <= 0.0) {
                suggestionHint.setText("Ingrese el porcentaje para filtrar códigos compatibles o busque directamente por código/descripción.");
            } else if (currentSuggested.isEmpty()) {
                suggestionHint.setText("No se encontraron conceptos filtrables por " + pctText + "%; se muestran todos los códigos vigentes.");
            } else {
                suggestionHint.setText("Se muestran primero " + currentSuggested.size()
                        + " concepto(s) compatibles con " + pctText
                        + "%. Active “Mostrar todos” si necesita otro código.");
            }
        };

        searchField.textProperty().addListener((obs, oldValue, newValue) -> refreshConcepts.run());
        pctField.textProperty().addListener((obs, oldValue, newValue) -> refreshConcepts.run());
        showAllConcepts.setOnAction(event -> refreshConcepts.run());

        // Runs once before the dialog opens so the combo and hint are filled from the line's
        // stored percentage.
        refreshConcepts.run();

        // Preselects the line's existing code with a case-insensitive comparison. If the rate
        // filter hid that concept, show-all is ticked and the list rebuilt first so the value can
        // be set.
        if (!orEmpty(line.retentionCode()).isBlank()) {
            concepts.stream()
                    .filter(concept -> concept.code().equalsIgnoreCase(line.retentionCode()))
                    .findFirst()
                    .ifPresent(concept -> {
                        if (!conceptCombo.getItems().contains(concept)) {
                            showAllConcepts.setSelected(true);
                            refreshConcepts.run();
                        }
                        conceptCombo.setValue(concept);
                    });
        }

        Button openBtn = secondaryButton("Abrir PDF / RIDE");
        // Disabled when the voucher was not found or has no PDF; the handler checks the same
        // conditions again before opening.
        openBtn.setDisable(retentionDocument == null || !retentionDocument.hasPdf());
        openBtn.setOnAction(event -> {
            if (retentionDocument != null && retentionDocument.hasPdf()) {
                openPdf(Path.of(retentionDocument.pdfPath()));
            }
        });

        /*
         * Documento sustento:
         * la retención hace referencia a una factura u otro comprobante.
         * Aquí el usuario puede vincular manualmente ese documento.
         */
        final SriEmittedDocument[] selectedSupport = new SriEmittedDocument[]{null};

        // An unlinked line shows a warning text; a linked line shows its support establishment,
        // point and sequential plus the support date.
        Label supportLabel = new Label(
                isLineLinked(line)
                        ? line.supportEstablishment() + "-" + line.supportIssuePoint() + "-" + line.supportSequential()
                        + " · " + orEmpty(line.supportDate())
                        : "⚠ PENDIENTE DE VINCULAR"
        );
        supportLabel.setWrapText(true);

        Button selectSupportBtn = secondaryButton(
                isLineLinked(line)
                        ? "Cambiar documento sustento"
                        : "Seleccionar documento sustento"
        );
        // The chosen support document is kept in the one-element selectedSupport array, because
        // the lambda cannot assign a local variable; a null result from the chooser leaves the
        // earlier choice in place.
        selectSupportBtn.setOnAction(event -> {
            SriEmittedDocument selected = pickSupportDocument(row);

            if (selected != null) {
                selectedSupport[0] = selected;

                supportLabel.setText(
                        selected.establishment()
                                + "-"
                                + selected.issuePoint()
                                + "-"
                                + selected.sequential()
                                + " · "
                                + (selected.issueDate() == null ? "" : selected.issueDate())
                );

                selectSupportBtn.setText("Cambiar documento sustento");
            }
        });

        HBox supportBox = new HBox(10, supportLabel, selectSupportBtn);
        supportBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(supportLabel, Priority.ALWAYS);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);

        // The post-increment moves to the next grid row after each label/field pair; the PDF
        // button shares the final row index without advancing it.
        int rowIndex = 0;
        grid.add(new Label("Documento sustento"), 0, rowIndex);
        grid.add(supportBox, 1, rowIndex++);

        grid.add(new Label("Impuesto"), 0, rowIndex);
        grid.add(new Label("RENTA"), 1, rowIndex++);

        grid.add(new Label("Base imponible"), 0, rowIndex);
        grid.add(baseField, 1, rowIndex++);

        grid.add(new Label("Porcentaje"), 0, rowIndex);
        grid.add(pctField, 1, rowIndex++);

        grid.add(new Label("Valor retenido"), 0, rowIndex);
        grid.add(valueField, 1, rowIndex++);

        grid.add(new Label("Buscar concepto"), 0, rowIndex);
        grid.add(searchField, 1, rowIndex++);

        grid.add(new Label("Código / concepto AIR"), 0, rowIndex);
        grid.add(conceptCombo, 1, rowIndex++);

        grid.add(showAllConcepts, 1, rowIndex++);
        // The hint spans both columns (column span 2, row span 1) so long messages wrap across the
        // full dialog width.
        grid.add(suggestionHint, 0, rowIndex++, 2, 1);

        grid.add(openBtn, 1, rowIndex);

        VBox content = new VBox(10, title, info, grid);
        content.setPadding(new Insets(12));

        dialog.getDialogPane().setContent(content);

        // Closing the dialog maps to CANCEL, so only OK or the save-and-add button lead to
        // validation and a write.
        ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);

        if (response == ButtonType.OK || response == saveAndNext) {
            AtsCatalogService.AirConcept concept = conceptCombo.getValue();

            // A missing concept returns false, which also stops the caller's loop over remaining
            // codeless lines.
            if (concept == null) {
                showAlert(Alert.AlertType.WARNING, "Seleccione el código / concepto de retención SRI.");
                return false;
            }

            // Parse errors, the negative-value check and repository failures all land in the same
            // catch, show an error and return false.
            try {
                double base = Double.parseDouble(baseField.getText().trim().replace(',', '.'));
                double pct = Double.parseDouble(pctField.getText().trim().replace(',', '.'));
                double value = Double.parseDouble(valueField.getText().trim().replace(',', '.'));

                if (base < 0 || pct < 0 || value < 0) {
                    throw new IllegalArgumentException("Base, porcentaje y valor retenido no pueden ser negativos.");
                }

                // When the percentage is left at 0 but base and value are given, it is derived:
                // base 200, value 5 gives (5 / 200) × 100 = 2.5.
                if (pct == 0.0 && base > 0.0 && value > 0.0) {
                    pct = (value / base) * 100.0;
                }

                SriEmittedDocument support = selectedSupport[0];

                // Without a newly chosen support, the values already on the line are kept. A
                // chosen document with no type falls back to "01".
                String supportType = support == null
                        ? orEmpty(line.supportType())
                        : support.documentType() == null ? "01" : support.documentType().code();

                String supportEstab = support == null
                        ? orEmpty(line.supportEstablishment())
                        : orEmpty(support.establishment());

                String supportPoint = support == null
                        ? orEmpty(line.supportIssuePoint())
                        : orEmpty(support.issuePoint());

                String supportSequential = support == null
                        ? orEmpty(line.supportSequential())
                        : orEmpty(support.sequential());

                String supportDate = support == null
                        ? orEmpty(line.supportDate())
                        : (support.issueDate() == null ? "" : support.issueDate().toString());

                // The support values are written with the line only when inserting; an update of
                // an existing line changes just code, base, percentage and value.
                if (addingNewLine) {
                    auxRepository.insertIncomeRetentionLine(
                            row.documentId(),
                            supportType,
                            supportEstab,
                            supportPoint,
                            supportSequential,
                            supportDate,
                            concept.code(),
                            base,
                            pct,
                            value
                    );
                } else {
                    auxRepository.updateRetentionLine(
                            line.id(),
                            concept.code(),
                            base,
                            pct,
                            value
                    );
                }

                /*
                 * Cuando el usuario vincula un documento sustento,
                 * se actualiza también el sustento registrado para toda la retención.
                 */
                if (support != null) {
                    // A newly chosen support document is written for the whole voucher, not just
                    // this line, so sibling lines share the same support.
                    auxRepository.updateRetentionSupportForDocument(
                            row.documentId(),
                            supportType,
                            supportEstab,
                            supportPoint,
                            supportSequential,
                            supportDate
                    );
                }

                // Save-and-add opens a fresh dialog recursively on a line built for the same
                // voucher. Its result is ignored, and this call still returns true because its own
                // line was already saved.
                if (response == saveAndNext) {
                    SriRetentionLine nextLine = buildRetentionLine(row);
                    classifyRetentionLine(row, nextLine);
                }

                return true;
            } catch (Exception ex) {
                showAlert(Alert.AlertType.ERROR, "No fue posible guardar la clasificación: " + ex.getMessage());
                return false;
            }
        }

        // Reached on cancel; nothing was written, so the caller does not refresh.
        return false;
    }

    /**
     * The counts come from every document of the company in the selected period, not only the ones
     * just imported, so older pending vouchers also trigger the review prompt.
     */
    private void showImportResult(SriCompanyRepository.Company company, SriImportResult result) {
        LocalDate[] period = selectedRange();

        List<SriEmittedDocument> importedOrExisting = documentRepository.listForCompanyPeriod(
                company.primaryId(),
                period[0],
                period[1]
        );

        long pendingIncome = countPendingIncome(importedOrExisting);
        long missingSupport = countUnlinkedSupports(importedOrExisting);

        String summary = "Importación finalizada.\n\n"
                + "Archivos revisados\n"
                + "• XML: " + result.xmlScanned() + "\n"
                + "• PDF / RIDE: " + result.pdfScanned() + "\n\n"
                + "Resultado\n"
                + "• Documentos nuevos: " + result.imported() + "\n"
                + "• XML y PDF relacionados: " + result.paired() + "\n"
                + "• Solo PDF / RIDE: " + result.pdfOnly() + "\n"
                + "• Duplicados: " + result.duplicates() + "\n"
                + "• Ignorados por pertenecer a otra empresa: " + result.ignored() + "\n"
                + "• Rechazados: " + result.rejected();

        // With nothing pending, only the plain summary is shown and the pane state is left
        // untouched.
        if (pendingIncome <= 0L && missingSupport <= 0L) {
            showAlert(Alert.AlertType.INFORMATION, summary);
            return;
        }

        ButtonType reviewButton = new ButtonType("Revisar pendientes", ButtonBar.ButtonData.YES);
        ButtonType laterButton = new ButtonType("Más tarde", ButtonBar.ButtonData.CANCEL_CLOSE);

        String warning = summary
                + "\n\nRevisión necesaria"
                + (pendingIncome > 0L
                ? "\n• " + pendingIncome + " retención(es) requieren completar/confirmar la retención en la fuente."
                : "")
                + (missingSupport > 0L
                ? "\n• " + missingSupport + " retención(es) no tienen documento sustento vinculado."
                : "")
                + "\n\nEl Formulario 103 requiere que la retención de RENTA esté clasificada. "
                + "Para el ATS, además, debe quedar vinculada a la factura/documento sustento correspondiente.";

        Alert alert = new Alert(
                Alert.AlertType.WARNING,
                warning,
                reviewButton,
                laterButton
        );
        alert.initOwner(ownerStage);
        alert.setHeaderText("Retenciones pendientes de revisión");

        // Closing the alert counts as "Más tarde"; only the review button changes the filter,
        // switches tabs and reloads.
        ButtonType selected = alert.showAndWait().orElse(laterButton);

        if (selected == reviewButton) {
            statusFilter.setValue("Pendientes");
            tabPane.getSelectionModel().select(retentionTab);
            retentionsPending = true;
            loadReports(false);
        }
    }

    /**
     * Counts only documents with an id that are retention vouchers whose direction is "EMITIDO"
     * (case-insensitive). Each remaining document costs one repository query; a null collection
     * gives 0.
     */
    private long countPendingIncome(Collection<SriEmittedDocument> documents) {
        if (documents == null) {
            return 0L;
        }

        return documents.stream()
                .filter(document -> document != null && document.id() != null)
                .filter(document -> document.documentType() == SriDocumentType.COMPROBANTE_RETENCION)
                .filter(document -> "EMITIDO".equalsIgnoreCase(orEmpty(document.direction())))
                .filter(document -> auxRepository.hasPendingIncomeRetention(document.id()))
                .count();
    }

    /**
     * Applies the same voucher and direction filter as countPendingIncome, then reads each
     * voucher's lines. A voucher with no lines is not counted; one with any unlinked line counts
     * once.
     */
    private long countUnlinkedSupports(Collection<SriEmittedDocument> documents) {
        if (documents == null) {
            return 0L;
        }

        return documents.stream()
                .filter(document -> document != null && document.id() != null)
                .filter(document -> document.documentType() == SriDocumentType.COMPROBANTE_RETENCION)
                .filter(document -> "EMITIDO".equalsIgnoreCase(orEmpty(document.direction())))
                .filter(document -> {
                    List<SriRetentionLine> lines = auxRepository.retentionLines(document.id());
                    return !lines.isEmpty() && lines.stream().anyMatch(line -> !isLineLinked(line));
                })
                .count();
    }

    /**
     * Returns true only when none of the given documents is pending. Otherwise it always returns
     * false, even after the user chooses to review, so the caller must not continue preparing the
     * form.
     */
    private boolean confirmPendingBeforeForm103(List<SriEmittedDocument> visible) {
        long pending = countPendingIncome(visible);
        if (pending <= 0L) {
            return true;
        }

        ButtonType reviewButton = new ButtonType("Revisar pendientes", ButtonBar.ButtonData.YES);
        ButtonType cancelButton = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert warning = new Alert(
                Alert.AlertType.WARNING,
                "Existen " + pending + " comprobante(s) de retención emitidos que todavía requieren revisión.\n\n"
                        + "Puede tratarse de una línea de RENTA recuperada sin código AIR, o de un PDF/RIDE donde se recuperó IVA pero no fue posible determinar si existe retención en la fuente.\n\n"
                        + "Complete la información o confirme que el comprobante no tiene retención en la fuente antes de preparar el Formulario 103.",
                reviewButton,
                cancelButton
        );
        warning.initOwner(ownerStage);
        warning.setHeaderText("Formulario 103 · retenciones pendientes");

        ButtonType selected = warning.showAndWait().orElse(cancelButton);

        if (selected == reviewButton) {
            statusFilter.setValue("Pendientes");
            tabPane.getSelectionModel().select(retentionTab);
            retentionsPending = true;
            loadReports(false);
        }

        return false;
    }

    /**
     * Replaces the table contents in one setAll call; a null row clears the table.
     */
    private void loadRetentionLines(SriRetentionReportRow row) {
        retentionLineTable.getItems().setAll(row == null
                ? List.of()
                : auxRepository.retentionLines(row.documentId()));
    }

    private void openPdf(Path path) {
        try {
            // A missing or non-regular file is turned into an exception so it reaches the same
            // error alert as failures from the desktop integration.
            if (!Files.isRegularFile(path)) {
                throw new IllegalStateException("El archivo no existe en la ruta registrada.");
            }
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible abrir: " + ex.getMessage());
        }
    }

    final boolean isIncludedFor104Ats(SriEmittedDocument document) {
        // A null document, or one without an id, is reported as included because it cannot appear
        // in the exclusion set.
        return document == null || document.id() == null || !excludedDocumentIds.contains(document.id());
    }

    /**
     * Persists the flag first, then mirrors it in excludedDocumentIds. The redraw and summary
     * refresh come last so they see the new state. Documents without an id are ignored.
     */
    private void setIncludedFor104Ats(SriEmittedDocument document, boolean included) {
        if (document == null || document.id() == null) return;
        declarationRepository.setIncludedFor104Ats(document.id(), included);
        if (included) {
            excludedDocumentIds.remove(document.id());
        } else {
            excludedDocumentIds.add(document.id());
        }
        documentTable.refresh();
        refreshDeclarationSummary();
    }

    /** Recipient identified by a 10-digit cédula or by subject id type "05". */
    private boolean isIssuedToCedula(SriEmittedDocument document) {
        if (document == null) return false;
        // Non-digits are stripped before the length test. For example, "12-345-678-90" becomes ten
        // digits and matches even when the subject type is blank.
        String recipient = orEmpty(document.recipientId()).replaceAll("\\D", "");
        // Reads the subject id type from cached metadata. A document without an id gets the blank
        // placeholder meta, so it can only match through the recipient length.
        String buyerType = orEmpty(documentMeta(document).subjectIdType()).replaceAll("\\D", "");
        return recipient.length() == 10 || "05".equals(buyerType);
    }

    private void omitCedulaPurchases() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa y cargue el período.");
            return;
        }
        LocalDate[] range = selectedRange();
        // Re-queries the full selected range rather than the visible page. It keeps received tax
        // documents issued to a cédula, and distinct() removes repeated ids.
        List<Long> ids = documentRepository.listForCompanyPeriod(company.primaryId(), range[0], range[1]).stream()
                .filter(document -> document.id() != null
                && "RECIBIDO".equalsIgnoreCase(orEmpty(document.direction()))
                && isTaxDocument(document) && isIssuedToCedula(document))
                .map(SriEmittedDocument::id).distinct().toList();
        if (ids.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No se encontraron compras recibidas emitidas a una cédula en el período seleccionado.");
            return;
        }
        ButtonType omit = new ButtonType("Omitir " + ids.size() + " documentos",
                ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Se desmarcarán " + ids.size()
                + " compras recibidas identificadas con cédula. Dejarán de participar en el Formulario 104 y en "
                + "la base automática del ATS. Los documentos y XML permanecerán registrados y podrán volver a "
                + "activarse con su casilla.", omit, ButtonType.CANCEL);
        alert.initOwner(ownerStage);
        alert.setHeaderText("Omitir compras con cédula de 104 / ATS");
        // Closing the dialog or pressing Cancel both resolve to CANCEL. Only the custom omit
        // button proceeds.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != omit) {
            return;
        }
        // All matched ids are written as excluded in one repository call, and then the declaration
        // summary is recomputed.
        declarationRepository.setIncludedFor104Ats(ids, false);
        refreshDeclarationSummary();
        showAlert(Alert.AlertType.INFORMATION, "Documentos omitidos de 104 / ATS: " + ids.size() + ".");
    }

    private void includeAllTaxDocuments() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa y cargue el período.");
            return;
        }
        LocalDate[] range = selectedRange();
        List<Long> ids = documentRepository.listForCompanyPeriod(company.primaryId(), range[0], range[1]).stream()
                .filter(document -> document.id() != null && isTaxDocument(document))
                .map(SriEmittedDocument::id).distinct().toList();
        // An empty period returns silently, unlike the omit action, which shows an information
        // alert.
        if (ids.isEmpty()) {
            return;
        }
        // Re-includes every tax document in the range, including any the user had omitted one by
        // one.
        declarationRepository.setIncludedFor104Ats(ids, true);
        refreshDeclarationSummary();
        showAlert(Alert.AlertType.INFORMATION, "Todos los comprobantes comerciales del período quedaron considerados para Formulario 104 y ATS.");
    }

    final boolean isTaxDocument(SriEmittedDocument document) {
        return document != null && document.documentType() != null
                && document.documentType().isTaxDocument();
    }

    private TableColumn<SriEmittedDocument, Boolean> createIncludedColumn() {
        TableColumn<SriEmittedDocument, Boolean> column = new TableColumn<>("Considerar 104 / ATS");
        column.setPrefWidth(130);
        // Both the value and the cell rendering are delegated, so the checkbox state and its
        // toggling stay in those helpers.
        column.setCellValueFactory(features -> includedCellValue(features));
        column.setCellFactory(col -> createIncludedCell(col));
        return column;
    }

    private ObservableValue<Boolean> includedCellValue(TableColumn.CellDataFeatures<SriEmittedDocument, Boolean> features) {
        SriEmittedDocument document = features.getValue();
        SimpleBooleanProperty included = new SimpleBooleanProperty(isIncludedFor104Ats(document));
        included.addListener((observable, previous, value) -> setIncludedFor104Ats(document, value));
        return included;
    }

    private TableCell<SriEmittedDocument, Boolean> createIncludedCell(TableColumn<SriEmittedDocument, Boolean> column) {
        CheckBoxTableCell<SriEmittedDocument, Boolean> cell = new CheckBoxTableCell<>();
        cell.setAlignment(Pos.CENTER);
        return cell;
    }

    /**
     * Recounts the query after a 104/ATS change and reloads the current page, so the summary and
     * the checkboxes show the stored state.
     */
    private void refreshDeclarationSummary() {
        if (currentQuery == null) {
            return;
        }
        querySummary = documentRepository.summarize(currentQuery);
        showSummary(querySummary);
        refreshPage();
    }

    private void editSelectedDeclaration() {
        // The selection is read from documentTable, so another tab being open would make the
        // selection meaningless to the user.
        if (tabPane.getSelectionModel().getSelectedItem() != documentsTab) {
            showAlert(Alert.AlertType.WARNING, "Abra la pestaña de comprobantes y seleccione un solo documento.");
            return;
        }
        List<SriEmittedDocument> selected = new ArrayList<>(
                documentTable.getSelectionModel().getSelectedItems());
        if (selected.size() != 1) {
            showAlert(Alert.AlertType.WARNING,
                    "Seleccione exactamente un comprobante para editar sus campos de declaración.");
            return;
        }
        editDeclaration(selected.get(0));
    }

    private void editDeclaration(SriEmittedDocument document) {
        if (document == null) {
            return;
        }
        // Non-tax types have no 104 classification, so the dialog is never opened for them.
        if (document.documentType() == null || !document.documentType().isTaxDocument()) {
            showAlert(Alert.AlertType.WARNING,
                    "Este tipo de documento no usa la clasificación del Formulario 104.");
            return;
        }
        // The dialog result is true only when changes were saved. Status and assignments are then
        // evicted so they reload, while the VAT breakdown and metadata stay cached.
        if (SriDeclarationEditDialog.show(ownerStage, document, vatBreakdown(document))) {
            statusByDocument.remove(document.id());
            assignmentsByDocument.remove(document.id());
            documentTable.refresh();
            refreshDeclarationSummary();
        }
    }

    private SriVatBreakdown vatBreakdown(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            return SriVatBreakdown.ZERO;
        }
        // The first call per id queries the tax totals and converts them. Later calls return the
        // stored breakdown.
        return vatBreakdownByDocument.computeIfAbsent(document.id(),
                id -> SriVatBreakdown.from(auxRepository.taxTotals(id)));
    }

    private SriDocumentMeta documentMeta(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            // Placeholder with id 0 and blank text fields, so callers can read fields without null
            // checks. It is built fresh each time and never cached.
            return new SriDocumentMeta(0L, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0d);
        }
        return documentMetaById.computeIfAbsent(document.id(), auxRepository::documentMeta);
    }

    private String declarationStatus(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            return "PENDIENTE";
        }
        if (document.documentType() == null || !document.documentType().isTaxDocument()) {
            return "NO APLICA";
        }
        // Tax documents look up their status once per id and reuse it until editDeclaration or
        // clearCaches drops it.
        return statusByDocument.computeIfAbsent(document.id(),
                id -> declarationRepository.statusFor(id, document.documentType()));
    }

    /** Assigned code for the concept, or the configured default; empty when the concept has no base. */
    private String conceptCode(SriEmittedDocument document, SriDeclarationConfigService.Concept concept) {
        // Bases at or below 1e-7 count as zero, so a base of 0.00000005 yields "" and skips the
        // assignment lookup entirely.
        if (document == null || document.id() == null || conceptBase(vatBreakdown(document), concept) <= 0.0000001d) {
            return "";
        }
        Map<SriDeclarationConfigService.Concept, String> assignments = assignmentsByDocument.get(document.id());
        // Loads assignments on demand for this one document when no earlier batch load covered it.
        if (assignments == null) {
            loadAssignments(List.of(document));
            assignments = assignmentsByDocument.get(document.id());
        }
        String value = assignments == null ? null : assignments.get(concept);
        // A blank stored value falls through to the configured default, just like a missing one.
        if (value != null && !value.isBlank()) {
            return value;
        }
        // The default code depends on the year. A document without an issue date uses the current
        // year.
        int year = document.issueDate() == null ? LocalDate.now().getYear() : document.issueDate().getYear();
        return declarationConfigService.defaultCode(
                orEmpty(document.companyRuc()), year, orEmpty(document.direction()),
                document.documentType(), concept);
    }

    private double conceptBase(SriVatBreakdown taxes, SriDeclarationConfigService.Concept concept) {
        // Exhaustive switch over Concept: each concept reads its matching base from the breakdown,
        // and conceptCode uses that base to decide whether a code applies.
        return switch (concept) {
            case BASE0 -> taxes.base0();
            case NO_OBJECT -> taxes.noObjectBase();
            case EXEMPT -> taxes.exemptBase();
            case BASE5 -> taxes.base5();
            case BASE8 -> taxes.base8();
            case BASE12 -> taxes.base12();
            case BASE15 -> taxes.base15();
            case OTHER -> taxes.otherBase();
        };
    }

    private void addDocumentColumn(String key, TableColumn<SriEmittedDocument, ?> column) {
        // Registering under a key lets applyColumnVisibility show or hide the column from
        // configuration.
        columnsByKey.put(key, column);
        documentTable.getColumns().add(column);
    }

    private void applyColumnVisibility() {
        // Reloads configuration before reading visibility so settings saved elsewhere take effect
        // on this call.
        declarationConfigService.reload();
        for (var entry : columnsByKey.entrySet()) {
            entry.getValue().setVisible(declarationConfigService.isColumnVisible(entry.getKey()));
        }
        documentTable.refresh();
        documentTable.requestLayout();
    }

    private void addPhysicalDocument() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa.");
            return;
        }
        // A null id opens the dialog for a new document. It returns the month of the saved
        // document, or null when nothing was saved.
        LocalDate month = SriPhysicalDocumentDialog.show(ownerStage, company, null);
        if (month != null) {
            // Jumps the selectors to the saved document's month before reloading, so the new or
            // edited row is in range.
            showPeriodOf(month);
            applyCompanyChange();
        }
    }

    private void editPhysicalDocument() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        SriEmittedDocument selected = firstSelectedDocument();
        if (company == null || selected == null) {
            return;
        }
        // Only manually entered documents can be changed in this dialog. Rows imported from files
        // are rejected with a warning.
        if (!isPhysicalDocument(selected)) {
            showAlert(Alert.AlertType.WARNING,
                    "El registro seleccionado proviene de XML/PDF y no se edita como documento físico.");
            return;
        }
        LocalDate month = SriPhysicalDocumentDialog.show(ownerStage, company, selected.id());
        if (month != null) {
            showPeriodOf(month);
            applyCompanyChange();
        }
    }

    private boolean isPhysicalDocument(SriEmittedDocument document) {
        String source = orEmpty(document == null ? null : document.sourceFormat()).toUpperCase(Locale.ROOT);
        // Accepts the source spelled with or without the accent. The uppercasing uses Locale.ROOT
        // so the result does not depend on the user's locale.
        return source.contains("FISICO") || source.contains("FÍSICO")
                || "FISICO_MANUAL".equalsIgnoreCase(orEmpty(document == null ? null : document.integrityStatus()));
    }

    public void dispose() {
        // Counters are bumped and the timer stopped before any state is cleared.
        generation++;
        loadGeneration++;
        debounceTimer.stop();
        companySelected = false;
        currentQuery = null;
        querySummary = SriDocumentRepository.QuerySummary.EMPTY;
        matchedDocumentCount = 0L;
        pageIndex = 0;

        // Cached lookups are emptied before the tables so that no redraw can refill them from
        // stale rows.
        clearCaches();
        documentTable.getItems().clear();
        documentLineTable.getItems().clear();
        additionalFieldsTable.getItems().clear();
        retentionReportTable.getItems().clear();
        retentionLineTable.getItems().clear();
        documentMonthlyTable.getItems().clear();
        retentionMonthlyTable.getItems().clear();
        retentionSourceTable.getItems().clear();
        retentionVatTable.getItems().clear();
        vatRateTable.getItems().clear();
        counterpartyTable.getItems().clear();

        // The company selection is cleared last and companySelected is already false, so bulk
        // actions stay blocked after disposal.
        companyCombo.getSelectionModel().clearSelection();
        companyCombo.setValue(null);
    }

    private void selectLatestPeriod() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) {
            return;
        }
        // Moves to the company's latest period with data, or to the current month if there is
        // none. Month index is month minus one, so August selects index 7 and sets periodMode 2.
        documentRepository.latestPeriodForCompany(company.primaryId())
                .ifPresentOrElse(period -> {
                    viewCombo.setValue("Mes");
                    yearCombo.setValue(period.getYear());
                    monthCombo.getSelectionModel().select(period.getMonthValue() - 1);
                    periodMode = period.getMonthValue() <= 6 ? 1 : 2;
                }, () -> {
                    viewCombo.setValue("Mes");
                    yearCombo.setValue(LocalDate.now().getYear());
                    monthCombo.getSelectionModel().select(LocalDate.now().getMonthValue() - 1);
                    periodMode = LocalDate.now().getMonthValue() <= 6 ? 1 : 2;
                });
    }

    private void showPeriodOf(LocalDate month) {
        if (month == null) {
            return;
        }
        viewCombo.setValue("Mes");
        yearCombo.setValue(month.getYear());
        monthCombo.getSelectionModel().select(month.getMonthValue() - 1);
        periodMode = month.getMonthValue() <= 6 ? 1 : 2;
        // Unlike selectLatestPeriod, this method rebuilds the chips itself so the counts and
        // highlight match the new year.
        rebuildPeriodChips();
    }

    // --- Selector de Tiempo: Año + Mes + Semestre ---------------------------------------------

    private boolean isMonthView() {
        return "Mes".equals(viewCombo.getValue());
    }

    private boolean isSemesterView() {
        return "Semestre".equals(viewCombo.getValue());
    }

    /** Rebuilds the period chips with the number of non-retention documents per month of the year. */
    private void rebuildPeriodChips() {
        if (monthStrip == null) {
            return;
        }
        // With no year chosen, the current year is used, just as in selectedRange and periodLabel.
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        final String[] MONTHS = {"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
        long[] counts = new long[12];
        long total = 0L;
        SriCompanyRepository.Company c = companyCombo.getValue();
        try {
            if (c != null) {
                // Makes one query for the whole year and buckets it by month in memory, rather
                // than making twelve period queries.
                List<SriEmittedDocument> all = documentRepository.listForCompanyPeriod(c.primaryId(), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
                for (SriEmittedDocument d : all) {
                    // Retention receipts and documents without an issue date are left out of every
                    // count.
                    if (d == null || d.documentType() == SriDocumentType.COMPROBANTE_RETENCION) continue;
                    LocalDate dt = d.issueDate();
                    if (dt == null) continue;
                    int mi = dt.getMonthValue() - 1;
                    if (mi < 0 || mi > 11) continue;
                    counts[mi]++;
                    total++;
                }
            }
        } catch (Throwable ignored) {
        }
        List<Button> chips = new ArrayList<>();
        if (isMonthView()) {
            for (int m = 1; m <= 12; m++) {
                final int mm = m;
                Button btn = new Button(String.format(Locale.ROOT, "%02d · %s (%d)", m, MONTHS[m - 1], counts[m - 1]));
                btn.getStyleClass().add("month-chip");
                // User data keys take the form "M:n", "S:1"/"S:2" or "Y". highlightSelectedChip
                // compares against these exact strings.
                btn.setUserData("M:" + m);
                btn.setOnAction(ev -> onMonthSelected(mm, ev));
                chips.add(btn);
            }
        } else if (isSemesterView()) {
            // Calcular subtotales por semestre
            long first = 0L;
            long second = 0L;
            // Semester totals are sums of the monthly buckets. For example, counts 3, 0, 2, 0, 0,
            // 1 for January to June show 6 on the first chip.
            for (int i = 0; i < 6; i++) {
                first += counts[i];
            }
            for (int i = 6; i < 12; i++) {
                second += counts[i];
            }
            Button b1 = new Button("SEM 06 · ENE–JUN (" + first + ")");
            b1.getStyleClass().add("month-chip");
            b1.setUserData("S:1");
            b1.setOnAction(ev -> onPeriodFirstHalf(ev));
            Button b2 = new Button("SEM 12 · JUL–DIC (" + second + ")");
            b2.getStyleClass().add("month-chip");
            b2.setUserData("S:2");
            b2.setOnAction(ev -> onPeriodSecondHalf(ev));
            chips.add(b1);
            chips.add(b2);
        } else {
            // Any view other than Mes or Semestre, including a null view, shows a single
            // whole-year chip.
            Button b = new Button("AÑO COMPLETO (" + total + ")");
            b.getStyleClass().add("month-chip");
            b.setUserData("Y");
            b.setOnAction(ev -> onPeriodAll(ev));
            chips.add(b);
        }
        // setAll replaces the old chips in one change instead of appending to them.
        monthStrip.getChildren().setAll(chips);
        highlightSelectedChip();
    }

    private void highlightSelectedChip() {
        String selectedKey;
        if (isMonthView()) {
            // selectedMonth returns 0 for an unreadable label, giving "M:0", which matches no
            // chip, so nothing is highlighted.
            selectedKey = "M:" + selectedMonth();
        } else if (isSemesterView()) {
            selectedKey = "S:" + periodMode;
        } else {
            selectedKey = "Y";
        }
        for (Node n : monthStrip.getChildren()) {
            if (n instanceof Button b) {
                // The selected style is removed from every chip first so at most one chip carries
                // it.
                b.getStyleClass().remove("month-chip-selected");
                if (Objects.equals(b.getUserData(), selectedKey)) {
                    b.getStyleClass().add("month-chip-selected");
                }
            }
        }
    }

    private int selectedMonth() {
        if (!isMonthView()) {
            return 0;
        }
        String label = monthCombo.getValue();
        // The first two characters must be digits, so a label starting "03" yields 3. A label
        // without leading digits yields 0.
        if (label == null || !label.matches("^\\d{2}.*")) {
            return 0;
        }
        try {
            return Integer.parseInt(label.substring(0, 2));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns a two-element array of start and end dates, both inclusive.
     */
    private LocalDate[] selectedRange() {
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        // The semester view uses only periodMode: mode 1 covers January 1 to June 30, and any
        // other value covers July 1 to December 31.
        if (isSemesterView()) {
            return periodMode == 1
                    ? new LocalDate[]{LocalDate.of(year, 1, 1), LocalDate.of(year, 6, 30)}
                    : new LocalDate[]{LocalDate.of(year, 7, 1), LocalDate.of(year, 12, 31)};
        }
        int month = selectedMonth();
        // A month of 0 means the year view or an unreadable label, and both cover the whole year.
        if (month <= 0) {
            return new LocalDate[]{LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31)};
        }
        // YearMonth handles month lengths, so month 2 of a leap year ends on day 29.
        YearMonth ym = YearMonth.of(year, month);
        return new LocalDate[]{ym.atDay(1), ym.atEndOfMonth()};
    }

    private String periodLabel() {
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        if (isSemesterView()) {
            return periodMode == 1 ? "Semestre 06 · Ene–Jun " + year : "Semestre 12 · Jul–Dic " + year;
        }
        int month = selectedMonth();
        // The month is zero-padded, so month 3 renders as the year followed by "-03". Month 0
        // falls back to the year label.
        return month <= 0 ? "Año " + year : String.format(Locale.ROOT, "%04d-%02d", year, month);
    }

    private VBox labeled(String text, Control control) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        VBox box = new VBox(4, label, control);
        box.setFillWidth(true);
        // An unset preferred width is negative, so the 120 px floor applies. Wider controls keep
        // their own preferred width.
        box.setMinWidth(Math.max(120, control.getPrefWidth()));
        return box;
    }

    private String directionFilter(String tipo) {
        return switch (orEmpty(tipo)) {
            case "Emitidos" -> "EMITIDO";
            case "Recibidos" -> "RECIBIDO";
            default -> "TODOS";
        };
    }

    private String toStatusCode(String localizedStatus) {
        return switch (orEmpty(localizedStatus)) {
            case "XML + PDF verificado" -> "XML_PDF_OK";
            case "XML + PDF generado" -> "XML_PDF_GENERATED";
            case "Solo XML" -> "XML_ONLY";
            case "Solo PDF" -> "PDF_ONLY";
            case "Documento físico / manual" -> "FISICO_MANUAL";
            case "PDF sin identificar" -> "PDF_NO_IDENTIFICADO";
            case "Archivo no disponible" -> "ARCHIVO_NO_DISPONIBLE";
            default -> "TODOS";
        };
    }

    /**
     * Puts the table first and the optional node below it with a 2-pixel gap; with a null node the
     * container holds only the table.
     */
    private <T> Node wrapTableWithNode(TableView<T> table, String title, Node node) {
        VBox container = new VBox(2, table);
        container.setFillWidth(true);
        // A minimum height of zero lets the parent shrink the container below the table's
        // preferred height instead of overflowing.
        container.setMinHeight(0);
        if (node != null) {
            // Adds a 1-pixel margin above and below the extra node only.
            VBox.setMargin(node, new Insets(1, 0, 1, 0));
            container.getChildren().add(node);
        }
        // The table, not the extra node, takes any spare vertical space.
        VBox.setVgrow(table, Priority.ALWAYS);
        return container;
    }

    /**
     * Resolves a position among the visible top-level columns only (nested child columns are not
     * counted) and hands that column to highlightColumn. With no visible columns it does nothing.
     */
    private <T> void scrollToVisibleColumn(TableView<T> table, int requestedVisibleIndex) {
        List<TableColumn<T, ?>> visibleColumns = new ArrayList<>();
        for (TableColumn<T, ?> column : table.getColumns()) {
            if (column.isVisible()) {
                visibleColumns.add(column);
            }
        }
        if (visibleColumns.isEmpty()) {
            return;
        }
        // Clamps into range: with 5 visible columns, a request of 7 gives 4, -3 gives 0, and
        // Integer.MAX_VALUE gives the last column, which plain clamping would also produce.
        int safeIndex = requestedVisibleIndex == Integer.MAX_VALUE
                ? visibleColumns.size() - 1
                : Math.max(0, Math.min(requestedVisibleIndex, visibleColumns.size() - 1));
        TableColumn<T, ?> target = visibleColumns.get(safeIndex);
        highlightColumn(table, target);
    }

    /**
     * Marks one column with the "column-target" style class for about 2.2 seconds and brings it
     * into view. A null target is ignored before any style is touched.
     */
    private <T> void highlightColumn(TableView<T> table, TableColumn<T, ?> target) {
        if (target == null) {
            return;
        }

        // Clears the class from every top-level column first, so at most one column carries the
        // highlight after this call.
        for (TableColumn<T, ?> column : table.getColumns()) {
            column.getStyleClass().remove("column-target");
        }
        target.getStyleClass().add("column-target");

        // The timer captures this call's target, so when it finishes it removes the class only
        // from that column.
        PauseTransition removeHighlight = new PauseTransition(Duration.seconds(2.2));
        removeHighlight.setOnFinished(event -> target.getStyleClass().remove("column-target"));
        removeHighlight.playFromStart();

        // Deferred so the scroll work runs on the FX thread after pending changes. applyCss and
        // layout then make sure the skin and its scroll bars exist before they are looked up.
        Platform.runLater(() -> {
            try {
                table.applyCss();
                table.layout();

                try {
                    // Looks up scrollToColumn reflectively. If it exists and runs, the method
                    // returns here. Any exception, including a missing method, drops through to
                    // the manual scroll-bar path below.
                    TableView.class.getMethod("scrollToColumn", TableColumn.class).invoke(table, target);
                    return;
                } catch (Exception ignored) {
                    // Sin scrollToColumn disponible: se mueve la barra horizontal según la posición de la columna.
                }

                List<TableColumn<T, ?>> visibleColumns = new ArrayList<>();
                for (TableColumn<T, ?> column : table.getColumns()) {
                    if (column.isVisible()) {
                        visibleColumns.add(column);
                    }
                }
                int targetIndex = visibleColumns.indexOf(target);
                if (targetIndex < 0) {
                    return;
                }
                // Turns the column's position into a fraction of the scroll range. For example,
                // target index 2 of 5 visible columns gives 2 / 4 = 0.5; a single visible column
                // gives 0.
                double percentage = visibleColumns.size() <= 1
                        ? 0
                        : (double) targetIndex / (double) (visibleColumns.size() - 1);

                ScrollBar ownedScrollBar = scrollBarByTable.get(table);
                if (ownedScrollBar != null) {
                    // An owned bar receives the fraction on a 0–100 scale, so 0.5 becomes 50.
                    ownedScrollBar.setValue(percentage * 100.0);
                }

                // Only the first horizontal bar with a positive range is moved. With min 0, max
                // 800 and a fraction of 0.5 the value becomes 400; bars with a zero range are
                // skipped.
                for (Node node : table.lookupAll(".scroll-bar")) {
                    if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.HORIZONTAL) {
                        double min = bar.getMin();
                        double max = bar.getMax();
                        if (max > min) {
                            bar.setValue(min + ((max - min) * percentage));
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
                // El desplazamiento es opcional; los errores se ignoran.
            }
        });
    }

    /**
     * Scrolls to a fraction of the width, clamped to 0–1 first, so 1.7 acts as 1.0 and -0.2 as
     * 0.0. It prefers a horizontal scroll bar with a positive range. Without one it picks the
     * visible column nearest that fraction and scrolls to it through reflection.
     */
    private void scrollHorizontally(TableView<?> table, double percentage) {
        double safePercentage = Math.max(0.0, Math.min(1.0, percentage));
        Platform.runLater(() -> {
            try {
                table.applyCss();
                table.layout();
                for (Node node : table.lookupAll(".scroll-bar")) {
                    if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.HORIZONTAL) {
                        double min = bar.getMin();
                        double max = bar.getMax();
                        if (max > min) {
                            bar.setValue(min + ((max - min) * safePercentage));
                            return;
                        }
                    }
                }

                // The raw cast is needed only to hold columns of an unknown row type in one list;
                // the columns are only read here.
                List<TableColumn<Object, ?>> visibleColumns = new ArrayList<>();
                for (TableColumn<?, ?> rawColumn : table.getColumns()) {
                    @SuppressWarnings("unchecked")
                    TableColumn<Object, ?> column = (TableColumn<Object, ?>) rawColumn;
                    if (column.isVisible()) {
                        visibleColumns.add(column);
                    }
                }
                if (visibleColumns.isEmpty()) {
                    return;
                }
                // Picks the nearest visible column: a fraction of 0.5 with 4 visible columns gives
                // round(1.5) = 2. The clamp makes index at most size - 1.
                int index = (int) Math.round(safePercentage * (visibleColumns.size() - 1));
                TableColumn<Object, ?> column = visibleColumns.get(Math.max(0, Math.min(index, visibleColumns.size() - 1)));
                try {
                    TableView.class.getMethod("scrollToColumn", TableColumn.class).invoke(table, column);
                } catch (NoSuchMethodException ignored) {
                    // Tried only when scrollToColumn is missing. It receives the position among
                    // visible columns; any exception it throws is swallowed by the outer catch.
                    TableView.class.getMethod("scrollToColumnIndex", int.class).invoke(table, index);
                }
            } catch (Exception ignored) {
                // El desplazamiento es opcional; los errores se ignoran.
            }
        });
    }

    /**
     * Replaces the column's cells with right-aligned monospaced cells and returns the same column,
     * so the factories below can wrap and return it in one expression.
     */
    private <T> TableColumn<T, Number> alignNumericCells(TableColumn<T, Number> column) {
        column.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing text and graphic matters because cells are reused while scrolling;
                // without it an empty or null row would keep a previous row's value.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // No number formatting is applied, so a value of 1234.5 shows as "1234.5" and a
                // whole double such as 10.0 shows as "10.0".
                setText(String.valueOf(item));
                // Keeps the size the cell already has from CSS and changes only the family, so the
                // digits line up in columns.
                setFont(Font.font("Consolas", FontWeight.NORMAL, getFont().getSize()));
                setAlignment(Pos.CENTER_RIGHT);
                setStyle("-fx-alignment: CENTER-RIGHT; -fx-padding: 0 14 0 8;");
            }
        });
        return column;
    }

    /**
     * Builds a toggle header above the content. The starting state comes from the stored
     * preference, or defaultExpanded when nothing is stored or the read fails. Content that is
     * hidden is also unmanaged, so it takes no layout space rather than leaving a gap.
     */
    private Node collapsibleSection(String title, Node content, String preferenceKey, boolean defaultExpanded) {
        boolean expanded = readPreference(preferenceKey, defaultExpanded);
        ToggleButton toggle = new ToggleButton();
        toggle.getStyleClass().add("collapsible-toggle");
        toggle.setMaxWidth(Double.MAX_VALUE);
        toggle.setAlignment(Pos.CENTER_LEFT);
        toggle.setSelected(expanded);
        content.getStyleClass().add("collapsible-content");
        content.setVisible(expanded);
        content.setManaged(expanded);

        // Runs on every toggle change. It updates the arrow text and the content's visibility and
        // managed state, then stores the new state under preferenceKey.
        Runnable refresh = () -> {
            boolean isOpen = toggle.isSelected();
            updateToggleText(toggle, title, isOpen);
            content.setVisible(isOpen);
            content.setManaged(isOpen);
            savePreference(preferenceKey, isOpen);
        };
        // The label has to be set by hand here because the listener fires only on changes after it
        // is attached.
        updateToggleText(toggle, title, expanded);
        // Attached after setSelected, so building the section never writes a preference; only user
        // toggles do.
        toggle.selectedProperty().addListener((obs, oldValue, newValue) -> refresh.run());

        VBox section = new VBox(4, toggle, content);
        section.getStyleClass().add("collapsible-subsection");
        section.setMaxWidth(Double.MAX_VALUE);
        return section;
    }

    private void updateToggleText(ToggleButton toggle, String title, boolean expanded) {
        // Shows a down arrow when open and a right arrow when closed, before the title.
        toggle.setText((expanded ? "▾ " : "▸ ") + title);
    }

    /**
     * Returns the stored boolean. Preferences.getBoolean gives defaultValue when the key is
     * missing or holds neither "true" nor "false"; any exception also falls back to it.
     */
    private boolean readPreference(String key, boolean defaultValue) {
        try {
            return PREFERENCES.getBoolean(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * A failed write is dropped, so the section still toggles for the current session but may
     * reopen in its default state later.
     */
    private void savePreference(String key, boolean value) {
        try {
            PREFERENCES.putBoolean(key, value);
        } catch (Exception ignored) {
            // Si la preferencia no se puede guardar, se ignora.
        }
    }

    /**
     * These four button builders differ only in the CSS class they add; the look comes entirely
     * from the stylesheet.
     */
    private Button primaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        return button;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        return button;
    }

    private Button quietButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("quiet-button");
        return button;
    }

    private Button dangerButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("danger-button");
        return button;
    }

    /**
     * Shows one additional field's value as the dialog text and blocks until it is closed. The
     * header is the field name, or a generic label when the name is null or blank.
     */
    private void showAdditionalField(SriAdditionalField field) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, orEmpty(field.value()), ButtonType.OK);
        alert.initOwner(ownerStage);
        alert.setTitle("EJEMPLO GESTIÓN 360 · Documentos Tributarios");
        alert.setHeaderText(orEmpty(field.name()).isBlank() ? "Información adicional" : orEmpty(field.name()));
        alert.getDialogPane().setPrefWidth(760);
        // The stylesheet is looked up on the classpath for each dialog and added only when found;
        // otherwise the dialog keeps the default look.
        java.net.URL css = SriHistoryPane.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) {
            alert.getDialogPane().getStylesheets().add(css.toExternalForm());
        }
        alert.showAndWait();
    }

    /**
     * Returns an empty, padded panel with 10-pixel spacing and the "info-panel" style class;
     * callers add its children.
     */
    private VBox createInfoPanel() {
        VBox panel = new VBox(10);
        panel.setPadding(new Insets(16));
        panel.getStyleClass().add("info-panel");
        return panel;
    }

    private Label sectionTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("section-title");
        return label;
    }

    /**
     * Modal message owned by the stage. The header depends on the alert type: ERROR and WARNING
     * each get their own heading, and every other type gets a generic one.
     */
    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type, message, ButtonType.OK);
        alert.initOwner(ownerStage);
        alert.setHeaderText(type == Alert.AlertType.ERROR ? "No se pudo completar la operación"
                : type == Alert.AlertType.WARNING ? "Atención requerida" : "Gestión 360");
        java.net.URL css = SriHistoryPane.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) {
            alert.getDialogPane().getStylesheets().add(css.toExternalForm());
        }
        alert.showAndWait();
    }

    /**
     * Used by every text column, so a null getter result shows as an empty cell instead of
     * failing.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns 0.0 for a null boxed Double and unboxes anything else.
     */
    private static double nullToZero(Double value) {
        return value == null ? 0.0 : value;
    }

    /**
     * Each cell value is built on demand from the row through the extractor and wrapped in a
     * read-only property. Nulls become "", so no text cell ever holds null.
     */
    private TableColumn<SriEmittedDocument, String> emittedTextColumn(
            String title,
            Function<SriEmittedDocument, String> extractor,
            double width) {
        TableColumn<SriEmittedDocument, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    /**
     * A null amount stays null in the property, and alignNumericCells then renders that cell blank
     * rather than as zero.
     */
    private TableColumn<SriEmittedDocument, Number> emittedNumberColumn(
            String title,
            Function<SriEmittedDocument, Double> extractor,
            double width) {
        TableColumn<SriEmittedDocument, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * Same pattern as the emitted-document columns, applied to retention report rows.
     */
    private TableColumn<SriRetentionReportRow, String> retentionTextColumn(
            String title,
            Function<SriRetentionReportRow, String> extractor,
            double width) {
        TableColumn<SriRetentionReportRow, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriRetentionReportRow, Number> retentionNumberColumn(
            String title,
            Function<SriRetentionReportRow, Double> extractor,
            double width) {
        TableColumn<SriRetentionReportRow, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * Column factories for document detail lines follow the same text and number pattern.
     */
    private TableColumn<SriDocumentLine, String> lineTextColumn(
            String title,
            Function<SriDocumentLine, String> extractor,
            double width) {
        TableColumn<SriDocumentLine, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriDocumentLine, Number> lineNumberColumn(
            String title,
            Function<SriDocumentLine, Double> extractor,
            double width) {
        TableColumn<SriDocumentLine, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * Column factories for retention detail lines follow the same text and number pattern.
     */
    private TableColumn<SriRetentionLine, String> retentionLineTextColumn(
            String title,
            Function<SriRetentionLine, String> extractor,
            double width) {
        TableColumn<SriRetentionLine, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriRetentionLine, Number> retentionLineNumberColumn(
            String title,
            Function<SriRetentionLine, Double> extractor,
            double width) {
        TableColumn<SriRetentionLine, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * Count columns skip alignNumericCells, so they use the default table cell with its default
     * alignment and font, unlike the amount columns.
     */
    private TableColumn<SriReportService.DocumentMonthlySummary, Number> monthlyCountColumn(
            String title,
            Function<SriReportService.DocumentMonthlySummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.DocumentMonthlySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.DocumentMonthlySummary, String> monthlyTextColumn(
            String title,
            Function<SriReportService.DocumentMonthlySummary, String> extractor,
            double width) {
        TableColumn<SriReportService.DocumentMonthlySummary, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    /**
     * Amount columns accept Double getters and use the right-aligned numeric cell.
     */
    private TableColumn<SriReportService.DocumentMonthlySummary, Number> monthlyAmountColumn(
            String title,
            Function<SriReportService.DocumentMonthlySummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.DocumentMonthlySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * The monthly retention summary factories repeat the count, text and amount split used for
     * document summaries.
     */
    private TableColumn<SriReportService.RetentionMonthlySummary, Number> retentionMonthlyCountColumn(
            String title,
            Function<SriReportService.RetentionMonthlySummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.RetentionMonthlySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.RetentionMonthlySummary, String> retentionMonthlyTextColumn(
            String title,
            Function<SriReportService.RetentionMonthlySummary, String> extractor,
            double width) {
        TableColumn<SriReportService.RetentionMonthlySummary, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriReportService.RetentionMonthlySummary, Number> retentionMonthlyAmountColumn(
            String title,
            Function<SriReportService.RetentionMonthlySummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.RetentionMonthlySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * The retention source summary factories repeat the same count, text and amount split.
     */
    private TableColumn<SriReportService.RetentionSourceSummary, Number> retentionSourceCountColumn(
            String title,
            Function<SriReportService.RetentionSourceSummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.RetentionSourceSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.RetentionSourceSummary, String> retentionSourceTextColumn(
            String title,
            Function<SriReportService.RetentionSourceSummary, String> extractor,
            double width) {
        TableColumn<SriReportService.RetentionSourceSummary, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriReportService.RetentionSourceSummary, Number> retentionSourceAmountColumn(
            String title,
            Function<SriReportService.RetentionSourceSummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.RetentionSourceSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * The counterparty summary factories repeat the same split, with text, count and amount
     * columns.
     */
    private TableColumn<SriReportService.CounterpartySummary, String> counterpartyTextColumn(
            String title,
            Function<SriReportService.CounterpartySummary, String> extractor,
            double width) {
        TableColumn<SriReportService.CounterpartySummary, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriReportService.CounterpartySummary, Number> counterpartyCountColumn(
            String title,
            Function<SriReportService.CounterpartySummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.CounterpartySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.CounterpartySummary, Number> counterpartyAmountColumn(
            String title,
            Function<SriReportService.CounterpartySummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.CounterpartySummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * The VAT rate summary factories repeat the same count, text and amount split.
     */
    private TableColumn<SriReportService.VatRateSummary, Number> vatRateCountColumn(
            String title,
            Function<SriReportService.VatRateSummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.VatRateSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.VatRateSummary, String> vatRateTextColumn(
            String title,
            Function<SriReportService.VatRateSummary, String> extractor,
            double width) {
        TableColumn<SriReportService.VatRateSummary, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(orEmpty(extractor.apply(data.getValue()))));
        return column;
    }

    private TableColumn<SriReportService.VatRateSummary, Number> vatRateAmountColumn(
            String title,
            Function<SriReportService.VatRateSummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.VatRateSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * Retention VAT summaries get only count and amount factories here, with no text column.
     */
    private TableColumn<SriReportService.RetentionVatSummary, Number> retentionVatCountColumn(
            String title,
            Function<SriReportService.RetentionVatSummary, Number> extractor,
            double width) {
        TableColumn<SriReportService.RetentionVatSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return column;
    }

    private TableColumn<SriReportService.RetentionVatSummary, Number> retentionVatAmountColumn(
            String title,
            Function<SriReportService.RetentionVatSummary, Double> extractor,
            double width) {
        TableColumn<SriReportService.RetentionVatSummary, Number> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<Number>(extractor.apply(data.getValue())));
        return alignNumericCells(column);
    }

    /**
     * The value-factory helpers below apply a getter to the cell's row object and wrap the result
     * in a read-only property. The cell shows a snapshot that is computed again whenever the table
     * asks for the value. The text variants usually pass the result through orEmpty; a few hand
     * back the raw getter result.
     */
    private static ObservableValue<Number> counterpartyNumberValue(
        Function<SriReportService.CounterpartySummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.CounterpartySummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> counterpartyTextValue(
        Function<SriReportService.CounterpartySummary, String> getter,
        TableColumn.CellDataFeatures<SriReportService.CounterpartySummary, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> retentionSourceNumberValue(
        Function<SriReportService.RetentionSourceSummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionSourceSummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> retentionSourceTextValue(
        Function<SriReportService.RetentionSourceSummary, String> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionSourceSummary, String> features
    ) {
        return new ReadOnlyStringWrapper(getter.apply(features.getValue()));
    }

    private static ObservableValue<Number> retentionSourceTotalValue(
        Function<SriReportService.RetentionSourceSummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionSourceSummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<Number> retentionMonthlyNumberValue(
        Function<SriReportService.RetentionMonthlySummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionMonthlySummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> retentionMonthlyTextValue(
        Function<SriReportService.RetentionMonthlySummary, String> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionMonthlySummary, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> retentionMonthlyTotalValue(
        Function<SriReportService.RetentionMonthlySummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.RetentionMonthlySummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<Number> documentMonthlyNumberValue(
        Function<SriReportService.DocumentMonthlySummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.DocumentMonthlySummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> documentMonthlyTextValue(
        Function<SriReportService.DocumentMonthlySummary, String> getter,
        TableColumn.CellDataFeatures<SriReportService.DocumentMonthlySummary, String> features
    ) {
        return new ReadOnlyStringWrapper(getter.apply(features.getValue()));
    }

    private static ObservableValue<Number> documentMonthlyTotalValue(
        Function<SriReportService.DocumentMonthlySummary, Number> getter,
        TableColumn.CellDataFeatures<SriReportService.DocumentMonthlySummary, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<Number> retentionLineNumberValue(
        Function<SriRetentionLine, Number> getter,
        TableColumn.CellDataFeatures<SriRetentionLine, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> retentionLineTextValue(
        Function<SriRetentionLine, String> getter,
        TableColumn.CellDataFeatures<SriRetentionLine, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> documentLineNumberValue(
        Function<SriDocumentLine, Number> getter,
        TableColumn.CellDataFeatures<SriDocumentLine, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> documentLineTextValue(
        Function<SriDocumentLine, String> getter,
        TableColumn.CellDataFeatures<SriDocumentLine, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> retentionRowNumberValue(
        Function<SriRetentionReportRow, Number> getter,
        TableColumn.CellDataFeatures<SriRetentionReportRow, Number> features
    ) {
        return new ReadOnlyObjectWrapper<>(getter.apply(features.getValue()));
    }

    private static ObservableValue<String> retentionRowTextValue(
        Function<SriRetentionReportRow, String> getter,
        TableColumn.CellDataFeatures<SriRetentionReportRow, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> emittedAmountValue(
        Function<SriEmittedDocument, Double> getter,
        TableColumn.CellDataFeatures<SriEmittedDocument, Number> features
    ) {
        // The raw Double goes through amount before it is wrapped. The explicit Number type
        // argument makes the wrapper fit the column's Number cell type.
        return new ReadOnlyObjectWrapper<Number>(nullToZero(getter.apply(features.getValue())));
    }

    private static ObservableValue<String> emittedTextValue(
        Function<SriEmittedDocument, String> getter,
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(getter.apply(features.getValue())));
    }

    /**
     * Removing a style class that is not present leaves the list unchanged, so this can run
     * whether or not the column was highlighted.
     */
    private static void clearColumnHighlight(TableColumn<SriEmittedDocument, ?> column, ActionEvent event) {
        column.getStyleClass().remove("column-target");
    }

    /**
     * Unlike the half-year handlers, this one leaves periodMode as it is and only resynchronises
     * the selection and refilters.
     */
    private void onPeriodAll(ActionEvent event) {
        highlightSelectedChip();
        applyCompanyChange();
    }

    private void onPeriodSecondHalf(ActionEvent event) {
        periodMode = 2;
        highlightSelectedChip();
        applyCompanyChange();
    }

    private void onPeriodFirstHalf(ActionEvent event) {
        periodMode = 1;
        highlightSelectedChip();
        applyCompanyChange();
    }

    /**
     * Setting managed along with visible means a hidden node also gives up its layout space
     * instead of leaving a gap. The new state is written to the toggle text and saved under
     * preferenceKey, so it carries over later.
     */
    private void syncToggleVisibility(
        Node node, ToggleButton toggleButton, String label, String preferenceKey,
        ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue
    ) {
        node.setVisible(newValue);
        node.setManaged(newValue);
        updateToggleText(toggleButton, label, newValue.booleanValue());
        savePreference(preferenceKey, newValue.booleanValue());
    }

    /**
     * Numeric cells are formatted with two decimals in Locale.ROOT, so 1234.5 displays as 1234.50,
     * always with a dot. Each update also marks the column that is first in the sort order with
     * the column-target style class.
     */
    private TableCell<SriEmittedDocument, Number> numericCellFactory(TableColumn<SriEmittedDocument, Number> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty or null cells must clear their text
                // or they would keep an old value.
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                setText(String.format(Locale.ROOT, "%.2f", item.doubleValue()));
                TableColumn<SriEmittedDocument, ?> selected = getTableView().getSortOrder().stream()
                    .findFirst()
                    .orElse(null);
                // All cells of a column share one style-class list. Removing the class before the
                // conditional add keeps the list free of duplicates and drops the highlight when
                // the sort moves to another column.
                getTableColumn().getStyleClass().remove("column-target");
                if (selected == getTableColumn()) {
                    getTableColumn().getStyleClass().add("column-target");
                }
            }
        };
    }

    /**
     * month is 1-based, so it is shifted to a 0-based combo index. For example, month 7 selects
     * index 6 and sets periodMode to 2, because 7 is greater than 6.
     */
    private void onMonthSelected(int month, ActionEvent event) {
        monthCombo.getSelectionModel().select(month - 1);
        periodMode = month <= 6 ? 1 : 2;
        highlightSelectedChip();
        applyCompanyChange();
    }

    private TableCell<SriEmittedDocument, String> emittedCellFactory(TableColumn<SriEmittedDocument, String> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                setText(item);
                TableColumn<SriEmittedDocument, ?> selected = getTableView().getSortOrder().stream()
                    .findFirst()
                    .orElse(null);
                getTableColumn().getStyleClass().remove("column-target");
                if (selected == getTableColumn()) {
                    getTableColumn().getStyleClass().add("column-target");
                }
            }
        };
    }

    /**
     * support is a one-element holder that the surrounding dialog reads after this handler has
     * run. If the picker returns null, the earlier choice, label and button text all stay as they
     * were.
     */
    private void chooseSupportDocument(
        SriRetentionReportRow row, SriEmittedDocument[] support, Label value, Button button,
        ActionEvent event
    ) {
        SriEmittedDocument selected = pickSupportDocument(row);
        if (selected != null) {
            support[0] = selected;
            // The label reads number · date · counterparty, and shows "sin fecha" when the issue
            // date is null.
            value.setText(
                selected.documentNumber()
                    + " · "
                    + (selected.issueDate() == null ? "sin fecha" : selected.issueDate())
                    + " · "
                    + counterpartyName(selected)
            );
            button.setText("Cambiar documento sustento");
        }
    }

    private void openDocumentPdf(SriEmittedDocument document, ActionEvent event) {
        if (document != null) {
            openPdf(document);
        }
    }

    /**
     * The static run adapters below let a Runnable fit the signature of an event handler or change
     * listener. They ignore the event and the old and new values.
     */
    private static void runAction(Runnable runnable, ActionEvent event) {
        runnable.run();
    }

    private static void runOnTextChange(Runnable runnable, ObservableValue<? extends String> observable,
                                        String oldValue, String newValue) {
        runnable.run();
    }

    private static void runOnComboChange(Runnable runnable, ObservableValue<? extends String> observable,
                                         String oldValue, String newValue) {
        runnable.run();
    }

    /**
     * Used as a dialog result converter. It returns the selected document only when the pressed
     * button is the confirm type. Any other button, or no selection, gives null.
     */
    private static SriEmittedDocument selectedDocumentOnConfirm(
        ButtonType type, TableView<SriEmittedDocument> documentsTable, ButtonType buttonType
    ) {
        return buttonType == type ? documentsTable.getSelectionModel().getSelectedItem() : null;
    }

    /**
     * A double-click acts like pressing the confirm button, but only when a row is selected and
     * the node really is a ButtonBase, so fire() can be called on it.
     */
    private static void fireOnDoubleClick(TableView<SriEmittedDocument> documentsTable, Node button, MouseEvent event) {
        if (event.getClickCount() == 2
            && documentsTable.getSelectionModel().getSelectedItem() != null
            && button instanceof ButtonBase buttonBase) {
            buttonBase.fire();
        }
    }

    private static void runPrimaryAction(Runnable primaryAction, ActionEvent event) {
        primaryAction.run();
    }

    private static void runSecondaryAction(Runnable secondaryAction, ActionEvent event) {
        secondaryAction.run();
    }

    private static void runOnSelectionChange(Runnable runnable,
                                             ObservableValue<? extends String> observable,
                                             String oldValue,
                                             String newValue) {
        runnable.run();
    }

    /**
     * The amount text helpers format with Locale.US and two decimals, so a subtotal of 10 displays
     * as 10.00.
     */
    private static ObservableValue<String> amountTotalText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            String.format(Locale.US, "%.2f", nullToZero(features.getValue().total()))
        );
    }

    private static ObservableValue<String> amountVatText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            String.format(Locale.US, "%.2f", nullToZero(features.getValue().vat()))
        );
    }

    private static ObservableValue<String> amountSubtotalText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            String.format(Locale.US, "%.2f", nullToZero(features.getValue().subtotal()))
        );
    }

    private ObservableValue<String> counterpartyNameValue(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(counterpartyName(features.getValue()));
    }

    private ObservableValue<String> counterpartyIdValue(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(counterpartyId(features.getValue()));
    }

    private static ObservableValue<String> documentTypeText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            features.getValue().documentType() != null
                ? features.getValue().documentType().display()
                : ""
        );
    }

    private static ObservableValue<String> documentNumberText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(features.getValue().documentNumber());
    }

    private static ObservableValue<String> issueDateText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            features.getValue().issueDate() != null ? features.getValue().issueDate().toString() : ""
        );
    }

    /**
     * Consuming Escape closes the popup without letting the key reach other handlers.
     */
    private static void closeOnEscape(Stage popup, KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE) {
            popup.close();
            event.consume();
        }
    }

    /**
     * levels[0] holds the current zoom factor between calls. Each Ctrl+wheel notch moves it by
     * 0.1, clamped to the range 0.60 to 1.60. For example, 1.0 scrolled up becomes 1.1 and the
     * label shows Zoom 110%. Scrolling without Ctrl, or with a near-zero delta, is ignored so
     * normal scrolling still works.
     */
    private static void zoomOnControlScroll(
        double[] levels,
        Scale scale, Label label, Group zoomLayer, ScrollEvent event
    ) {
        if (!event.isControlDown() || Math.abs(event.getDeltaY()) < 0.01) {
            return;
        }
        double requested = levels[0] + (event.getDeltaY() > 0 ? 0.1 : -0.1);
        double updated = Math.max(0.60, Math.min(1.60, requested));
        // At a limit, such as 1.60 scrolled up, the clamped value equals the current one. The
        // method then returns without consuming the event or relabelling.
        if (Math.abs(updated - levels[0]) < 0.0001) {
            return;
        }
        levels[0] = updated;
        scale.setX(updated);
        scale.setY(updated);
        label.setText(
            "Zoom " + Math.round(updated * 100) + "% · CTRL + rueda: acercar / alejar · ESC: cerrar"
        );
        zoomLayer.requestLayout();
        event.consume();
    }

    /**
     * Only a double-click on a selected row opens the full field. Single clicks keep normal
     * selection behaviour.
     */
    private void showAdditionalFieldOnClick(
        TableView<SriAdditionalField> fieldsTable, MouseEvent event
    ) {
        if (event.getClickCount() == 2) {
            SriAdditionalField selected = fieldsTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                showAdditionalField(selected);
            }
        }
    }

    /**
     * The tooltip repeats the cell text so long values can be read even when the column cuts them
     * off. It is cleared on empty cells so reused cells don't show stale tooltips.
     */
    private TableCell<SriAdditionalField, String> additionalFieldCellFactory(
        TableColumn<SriAdditionalField, String> column
    ) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setTooltip(null);
                    return;
                }
                setText(value);
                setTooltip(new Tooltip(value));
            }
        };
    }

    private static ObservableValue<String> additionalFieldValueText(
        TableColumn.CellDataFeatures<SriAdditionalField, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(features.getValue().value()));
    }

    private static ObservableValue<String> additionalFieldNameText(
        TableColumn.CellDataFeatures<SriAdditionalField, String> features
    ) {
        return new ReadOnlyStringWrapper(orEmpty(features.getValue().name()));
    }

    /**
     * Each context-menu action first makes sure the clicked row is selected and then acts on that
     * row's document, so the selection matches what is being opened.
     */
    private void menuOpenPdf(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                             ActionEvent event) {
        selectRowIfNeeded(row);
        openPdf(document);
    }

    private void menuOpenXml(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                             ActionEvent event) {
        selectRowIfNeeded(row);
        openXml(document);
    }

    private void menuShowAdditionalInfo(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                                        ActionEvent event) {
        selectRowIfNeeded(row);
        showAdditionalInfo(document);
    }

    private void menuShowItems(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                               ActionEvent event) {
        selectRowIfNeeded(row);
        showItems(document);
    }

    private void menuShowDetail(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                                ActionEvent event) {
        selectRowIfNeeded(row);
        showDetail(document);
    }

    private void showAuthorizationError(Task<List<DocumentRow>> task, WorkerStateEvent event) {
        showAlert(Alert.AlertType.ERROR,
            "No se pudo analizar autorizaciones: " + task.getException().getMessage());
    }

    /**
     * setAll replaces the whole list, so the results of an earlier analysis never mix with the new
     * ones.
     */
    private void setAuthorizationItems(Task<List<DocumentRow>> task, WorkerStateEvent event) {
        authorizationsTable.getItems().setAll(task.getValue());
    }

    private static ObservableValue<String> documentRowText(
        Function<DocumentRow, String> getter, TableColumn.CellDataFeatures<DocumentRow, String> features
    ) {
        return new ReadOnlyStringWrapper(getter.apply(features.getValue()));
    }

    /**
     * Reads the first 14 controls as TextFields, trimmed, in the order the audit store expects.
     * The entry is stored, the risk result is placed in risk[0] for the caller, and the report is
     * reloaded. Any failure, including a wrong control type or too few fields, consumes the event
     * so later handlers of this action don't run, and then shows an error.
     */
    private void saveAuditEntry(
        List<Control> fields, CompanyIssue[] risk, ActionEvent event
    ) {
        try {
            // one text field per audit column
            String[] values = new String[14];
            for (int i = 0; i < 14; i++) {
                values[i] = ((TextField) fields.get(i)).getText().trim();
            }
            RucAuditStore.Entry entry = RucAuditStore.create(values);
            new RucAuditStore().add(entry);
            risk[0] = buildRiskEntry(entry.values());
            loadRucReport();
        } catch (Exception err) {
            event.consume();
            showAlert(Alert.AlertType.ERROR,
                "No se guardó auditoría: " + err.getMessage());
        }
    }

    private void openSriRucPage(
        ValueList row, ActionEvent event
    ) {
        try {
            // The RUC, held in values[0], is copied to the system clipboard before the SRI
            // consultation page opens, so the user can paste it into the page's search.
            ClipboardContent clip = new ClipboardContent();
            clip.putString(row.values().get(0));
            Clipboard.getSystemClipboard().setContent(clip);

            String url = "https://srienlinea.sri.gob.ec/sri-en-linea/SriRucWeb/ConsultaRuc/Consultas/consultaRuc";
            // Desktop browsing can fail when the platform does not support it. The catch turns any
            // such failure into a warning instead of an exception.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception err) {
            showAlert(Alert.AlertType.WARNING,
                "No se pudo abrir navegador: " + err.getMessage());
        }
    }

    private void showRucLookupFailure(
        String ruc, Task<FactivaRucLookupService.AuditResult> task, WorkerStateEvent event
    ) {
        statusLabel.setText("No se pudo consultar RUC " + ruc);
        showAlert(Alert.AlertType.WARNING,
            "Sin datos oficiales del RUC: " + task.getException().getMessage());
    }

    /**
     * The result is persisted first and the report is reloaded before any alert appears, so the
     * table is already current when the user sees the outcome. A risk issue shows the risk alert;
     * otherwise an information note says which indicators stay unavailable.
     */
    private void saveOfficialRucResult(
        Task<FactivaRucLookupService.AuditResult> task, String ruc, WorkerStateEvent event
    ) {
        try {
            RucAuditStore.Entry entry = RucAuditStore.fromOfficial(task.getValue());
            new RucAuditStore().add(entry);
            loadRucReport();
            statusLabel.setText("Consulta RUC guardada: " + ruc);
            CompanyIssue pending = buildRiskEntry(entry.values());
            if (pending != null) {
                showRiskAlert(List.of(pending));
            } else {
                showAlert(Alert.AlertType.INFORMATION,
                    "Datos de RUC consultados y registrados desde el SRI.\n"
                    + "Los indicadores de riesgo no proporcionados quedan NO DISPONIBLE.");
            }
        } catch (Exception err) {
            showAlert(Alert.AlertType.ERROR,
                "No se pudo guardar auditoría del RUC: " + err.getMessage());
        }
    }

    private static void closeDialogOnDone(Dialog<Void> status, WorkerStateEvent event) { status.close(); }

    private void showOfficialRucMissing(
        Dialog<Void> status, String ruc, Task<FactivaRucLookupService.AuditResult> task, WorkerStateEvent event
    ) {
        status.close();
        showAlert(Alert.AlertType.WARNING,
            "El SRI no devolvió información del RUC " + ruc + ": "
                + task.getException().getMessage());
    }

    /**
     * Updates rucTable in place rather than reloading it. The first row whose RUC matches is
     * replaced; if none matches, the entry is appended. ruc must not be null, because equals is
     * called on it.
     */
    private void applyManualRucResult(
        Dialog<Void> status, Task<FactivaRucLookupService.AuditResult> task, String ruc, WorkerStateEvent event
    ) {
        status.close();
        try {
            RucAuditStore.Entry entry = RucAuditStore.fromOfficial(task.getValue());
            new RucAuditStore().add(entry);
            boolean replaced = false;
            for (int i = 0; i < rucTable.getItems().size(); i++) {
                if (ruc.equals(rucTable.getItems().get(i).values().get(0))) {
                    rucTable.getItems().set(i, new ValueList(entry.values()));
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                rucTable.getItems().add(new ValueList(entry.values()));
            }
            // This works even though it is a new object, because record equality matches it to the
            // row that was just inserted.
            rucTable.getSelectionModel().select(new ValueList(entry.values()));
            statusLabel.setText("Consulta RUC Manual completada: " + ruc);
            CompanyIssue pending = buildRiskEntry(entry.values());
            if (pending != null) {
                showRiskAlert(List.of(pending));
            } else {
                showAlert(Alert.AlertType.INFORMATION,
                    "Información del RUC consultada y añadida al reporte: " + ruc
                        + "\nRazón social: " + entry.name()
                        + "\nEstado: " + entry.state());
            }
        } catch (Exception err) {
            showAlert(Alert.AlertType.ERROR,
                "Consulta obtenida, pero no se pudo guardar: " + err.getMessage());
        }
    }

    /**
     * Cancels on any button, then passes the button type through unchanged.
     */
    private static ButtonType cancelTaskOnButton(Task<?> task, ButtonType type) {
        task.cancel();
        return type;
    }

    private static void cancelTaskOnClose(Task<?> task, DialogEvent event) {
        task.cancel();
    }

    private void showMonthRucError(
        Dialog<Void> status, Task<ImportOutcome> task, WorkerStateEvent event
    ) {
        status.close();
        // The label may be bound to the task's message. Setting a bound property throws, so it is
        // unbound first.
        statusLabel.textProperty().unbind();
        statusLabel.setText("Error en consulta de RUC del mes");
        showAlert(Alert.AlertType.ERROR,
            "No se completó la consulta de RUC: " + task.getException().getMessage());
    }

    private void finishMonthRucCancelled(Dialog<Void> status, WorkerStateEvent event) {
        status.close();
        statusLabel.textProperty().unbind();
        statusLabel.setText("Consulta RUC cancelada por el usuario; "
            + "los resultados procesados ya quedaron registrados.");
        // Lookups finished before the cancel are already stored, so the report is reloaded to show
        // them.
        loadRucReport();
    }

    private void showMonthRucResult(
        Dialog<Void> status, Task<ImportOutcome> task, WorkerStateEvent event
    ) {
        status.close();
        statusLabel.textProperty().unbind();
        ImportOutcome outcome = task.getValue();
        // The status line and report label outcome.imported as the unique RUCs and outcome.skipped
        // as the successful lookups. The warnings are the RUCs still pending.
        statusLabel.setText("RUC del mes: " + outcome.skippedCount()
            + " consultados de " + outcome.importedCount() + "; "
            + outcome.warnings().size() + " pendientes");
        loadRucReport();
        StringBuilder report = new StringBuilder()
            .append("RUC únicos: ").append(outcome.importedCount())
            .append("\nConsultas satisfactorias: ").append(outcome.skippedCount())
            .append("\nPendientes: ").append(outcome.warnings().size());
        if (!outcome.warnings().isEmpty()) {
            report.append("\n\nRUC pendientes (nuevo intento solamente manual):\n");
            for (String warning : outcome.warnings()) {
                report.append(warning).append('\n');
            }
        }
        // The alert is a warning when any RUC is still pending, and an information alert
        // otherwise.
        Alert summary = new Alert(
            outcome.warnings().isEmpty()
                ? Alert.AlertType.INFORMATION
                : Alert.AlertType.WARNING,
            report.toString(),
            ButtonType.OK
        );
        summary.initOwner(ownerStage);
        summary.setTitle("Resultado de consulta RUC del mes");
        summary.setHeaderText("Auditoría RUC ejecutada");
        summary.setResizable(true);
        summary.getDialogPane().setPrefWidth(720);
        // showAndWait blocks until the summary is closed, so the risk alert for rejections always
        // comes after it.
        summary.showAndWait();
        showRiskAlert(outcome.rejections());
    }

    /**
     * Cancels only when the pressed button matches type. In every case it returns the pressed
     * button.
     */
    private static ButtonType cancelOnConfirm(
        ButtonType type, Task<?> task, ButtonType buttonType
    ) {
        if (buttonType == type) {
            task.cancel();
        }
        return buttonType;
    }

    private static void cancelOnDialogClose(Task<?> task, DialogEvent event) {
        task.cancel();
    }

    private void showAuditLoadError(Task<List<ValueList>> task, WorkerStateEvent event) {
        // The placeholder shows while the table has no rows, so the load failure stays visible
        // after the alert is closed.
        rucTable.setPlaceholder(new Label("No fue posible consultar el período."));
        showAlert(Alert.AlertType.ERROR,
            "No se pudo cargar auditoría RUC: " + task.getException().getMessage());
    }

    /**
     * Re-enables the start button first, so it becomes usable again even if a later step throws;
     * startButton may be null. The company is passed in from when the import began, so the summary
     * names that company even if the combo selection has changed since. applyCompanyChange runs
     * before showImportResult so the tables already hold the imported data while the summary is on
     * screen.
     */
    private void onImportDone(Button startButton, Task<SriImportResult> task, SriCompanyRepository.Company capturedCompany, javafx.concurrent.WorkerStateEvent e) {
        if (startButton != null) startButton.setDisable(false);
        SriImportResult r = task.getValue();
        applyCompanyChange();
        showImportResult(capturedCompany, r);
    }

    @SuppressWarnings("unchecked")
    private void onRucListLoaded(SriCompanyRepository.Company company, Task task, WorkerStateEvent event) {
        // Only apply the result if the same company is still selected.
        if (companyCombo.getValue() != null
                && companyCombo.getValue().primaryId().equals(company.primaryId())) {
            rucTable.getItems().setAll((Collection<ValueList>) task.getValue());
            // The placeholder is only visible when the list just set is empty, so its text
            // describes an empty period.
            rucTable.setPlaceholder(new Label("No hay RUC en el período seleccionado."));
        }
    }

    /**
     * Refreshes the company view before reporting the error, so the tables show what is stored now
     * rather than the state from before recovery started.
     */
    private void onRecoveryFailed(Task task, WorkerStateEvent event) {
        applyCompanyChange();
        showAlert(Alert.AlertType.ERROR, "Recuperación incompleta: " + task.getException().getMessage());
    }

    @SuppressWarnings("unchecked")
    private void onRecoverySucceeded(Task task, WorkerStateEvent event) {
        // Lists per-document results with the flag set to true, where the local integrity check
        // passes false, and then reloads the company view.
        showRecoveryResults((List) task.getValue(), "Recuperación XML terminada - resultados por documento", true);
        applyCompanyChange();
    }

    private void onIntegrityCheckFailed(Task task, WorkerStateEvent event) {
        showAlert(Alert.AlertType.ERROR, "Error al verificar integridad: " + task.getException().getMessage());
    }

    @SuppressWarnings("unchecked")
    private void onIntegrityCheckSucceeded(Task task, WorkerStateEvent event) {
        applyCompanyChange();
        showRecoveryResults((List) task.getValue(), "Verificación local terminada (sin consultas al SRI)", false);
    }

    /**
     * Only warns: per the message, a failed single query neither marks the document invalid nor
     * changes the database.
     */
    private void onSingleQueryFailed(Task task, WorkerStateEvent event) {
        statusLabel.setText("Consulta SOAP individual terminada con error.");
        Throwable exception = task.getException();
        showAlert(Alert.AlertType.WARNING,
                "El SRI no entregó un comprobante recuperable.\nDiagnóstico: "
                + (exception == null ? "Sin detalles" : exception.getMessage())
                + "\nEl documento no se declara inválido y no se modificó la base.");
    }

    /**
     * The accessKey is captured when the query starts and is used both in the report text and in
     * the suggested file name.
     */
    private void onSingleQuerySucceeded(Task task, String accessKey, WorkerStateEvent event) {
        statusLabel.setText("Consulta SOAP individual finalizada.");
        SriXmlRecoveryClient.Response response = (SriXmlRecoveryClient.Response) task.getValue();
        String text = "Clave consultada: " + accessKey + "\nEstado: " + response.status() + "\nNúmero autorización: "
                + response.authorization() + "\nFecha autorización: " + response.authorizedAt() + "\nAmbiente: "
                + response.environment() + "\nComprobante XML devuelto: " + (response.recovered() ? "SI" : "NO")
                + "\nDetalle: " + response.message();
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(ownerStage);
        alert.setHeaderText("Resultado de la consulta SOAP individual");
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefWidth(650.0);
        area.setPrefHeight(240.0);
        alert.getDialogPane().setContent(area);
        // The save button is offered only when response.recovered() is true, so the save path
        // below only runs for a response carrying XML.
        ButtonType saveType = new ButtonType("Guardar XML recuperado…");
        if (response.recovered()) {
            alert.getButtonTypes().setAll(saveType, ButtonType.CLOSE);
        } else {
            alert.getButtonTypes().setAll(ButtonType.CLOSE);
        }
        // Closing the dialog without choosing a button yields an empty Optional, which orElse maps
        // to CLOSE, so nothing is saved.
        if (alert.showAndWait().orElse(ButtonType.CLOSE) == saveType) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Guardar XML original recuperado");
            chooser.setInitialFileName("sri_recuperado_" + accessKey + ".xml");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML", "*.xml"));
            File file = chooser.showSaveDialog(ownerStage);
            if (file != null) {
                try {
                    // An existing file is refused with a warning instead of being replaced.
                    if (Files.exists(file.toPath())) {
                        showAlert(Alert.AlertType.WARNING,
                                "El archivo seleccionado ya existe. Elija una ruta diferente para evitar sobrescritura.");
                    } else {
                        // CREATE_NEW makes the write itself fail if a file appears at that path
                        // after the existence check; that exception is caught below and shown as
                        // an error.
                        Files.writeString(file.toPath(), response.xml(), StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE_NEW);
                        showAlert(Alert.AlertType.INFORMATION, "XML guardado. No se alteró la base de datos.");
                    }
                } catch (Exception e) {
                    showAlert(Alert.AlertType.ERROR, "No fue posible guardar el XML: " + e.getMessage());
                }
            }
        }
    }

    private void onMaintenanceFailed(Task task, WorkerStateEvent event) {
        Throwable exception = task.getException();
        statusLabel.setText("Mantenimiento no completado.");
        showAlert(Alert.AlertType.ERROR,
                "No fue posible verificar el período: "
                + (exception == null ? "error desconocido" : exception.getMessage()));
    }

    /**
     * String.valueOf renders the task's count, and would show "null" if the task returned no
     * value.
     */
    private void onMaintenanceSucceeded(Task task, WorkerStateEvent event) {
        applyCompanyChange();
        showAlert(Alert.AlertType.INFORMATION,
                "Revisión terminada. Documentos verificados o completados: "
                + String.valueOf(task.getValue()) + ".");
    }

    /**
     * The reports flag says which tab's load failed. Only that tab's pending flag is set back to
     * true, so selecting it again retries.
     */
    private void onReportsFailed(long generation, boolean reports, Task task, WorkerStateEvent event) {
        // Ignore results of an outdated load.
        if (generation != loadGeneration) {
            return;
        }
        if (reports) {
            reportsPending = true;
        } else {
            retentionsPending = true;
        }
        Throwable exception = task.getException();
        // The status text says the period itself is ready and only the detailed analysis failed,
        // since the document query is separate from this load.
        statusLabel.setText("Período listo; el análisis detallado no pudo completarse.");
        showAlert(Alert.AlertType.ERROR,
                "No fue posible calcular " + (reports ? "los reportes" : "las retenciones") + ": "
                + (exception == null ? "error desconocido" : exception.getMessage()));
    }

    private void onReportsLoaded(long generation, Task task, boolean reports, WorkerStateEvent event) {
        // Ignore results of an outdated load.
        if (generation != loadGeneration) {
            return;
        }
        // A single ReportData type carries both kinds of result; each branch reads only the lists
        // that belong to its tab.
        ReportData data = (ReportData) task.getValue();
        if (reports) {
            // setAll replaces every table's contents, so rows from an earlier period never mix
            // with new ones.
            documentMonthlyTable.getItems().setAll(data.documentMonthly());
            counterpartyTable.getItems().setAll(data.counterpartySummaries());
            vatRateTable.getItems().setAll(data.vatRateSummaries());
            retentionMonthlyTable.getItems().setAll(data.retentionMonthly());
            retentionSourceTable.getItems().setAll(data.retentionSources());
            retentionVatTable.getItems().setAll(data.retentionVat());
            reportsPending = false;
        } else {
            retentionRows = List.copyOf(data.retentionRows());
            documentNames.clear();
            applyFilter();
            retentionsPending = false;
        }
        // Runs after either branch and combines the query's document count with periodLabel().
        statusLabel.setText("Período listo: " + querySummary.total() + " documentos · " + periodLabel());
    }

    /**
     * With pageCount() at 5 this selects index 4; at 0 pages, Math.max turns -1 into 0 so the
     * index never goes negative.
     */
    private void onLastPage(ActionEvent event) {
        pageIndex = Math.max(0, pageCount() - 1);
        refreshPage();
    }

    /**
     * With pageIndex 4 and 5 pages, 5 < 5 is false, so nothing changes and no refresh is made.
     */
    private void onNextPage(ActionEvent event) {
        int pageCount = pageCount();
        if (pageIndex + 1 < pageCount) {
            pageIndex++;
            refreshPage();
        }
    }

    /**
     * Does nothing on the first page, so the index never drops below 0.
     */
    private void onPreviousPage(ActionEvent event) {
        if (pageIndex > 0) {
            pageIndex--;
            refreshPage();
        }
    }

    private void onFirstPage(ActionEvent event) {
        pageIndex = 0;
        refreshPage();
    }

    /**
     * Mirrors onImportDone: the button, if any, is re-enabled before the error is shown.
     */
    private void onImportFailed(Button button, Task task, WorkerStateEvent event) {
        if (button != null) {
            button.setDisable(false);
        }
        Throwable exception = task.getException();
        statusLabel.setText("Importación no completada.");
        showAlert(Alert.AlertType.ERROR,
                "No fue posible importar: " + (exception == null ? "error desconocido" : exception.getMessage()));
    }

    /**
     * Row factory for the retention table; each row gets this pane so it can call back into it.
     */
    private TableRow createRetentionRow(TableView view) {
        return new RetentionTableRow(this);
    }

    /**
     * The new selection may be null when the selection is cleared, and it is passed on unchanged.
     */
    private void onRetentionSelected(ObservableValue observable, SriRetentionReportRow previous, SriRetentionReportRow selected) {
        loadRetentionLines(selected);
    }

    /**
     * Only a double click opens the field; the null check ignores double clicks that select
     * nothing.
     */
    private void onAdditionalFieldClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            SriAdditionalField selectedItem = additionalFieldsTable.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                showAdditionalField(selectedItem);
            }
        }
    }

    private TableCell createAdditionalFieldCell(TableColumn column) {
        return new AdditionalFieldCell(this);
    }

    /**
     * orEmpty shows a missing value as an empty cell instead of passing null to the cell.
     */
    private static ObservableValue<String> additionalFieldValue(TableColumn.CellDataFeatures<SriAdditionalField, String> features) {
        return new ReadOnlyStringWrapper(orEmpty(features.getValue().value()));
    }

    private static ObservableValue<String> additionalFieldName(TableColumn.CellDataFeatures<SriAdditionalField, String> features) {
        return new ReadOnlyStringWrapper(orEmpty(features.getValue().name()));
    }

    /**
     * Table rows are reused for different items as the table scrolls, so the context menu is
     * rebuilt whenever the row's item changes. An empty row gets no menu at all.
     */
    private TableRow createDocumentRow(TableView view) {
        TableRow<SriEmittedDocument> row = new TableRow<>();
        row.setOnMouseClicked(event -> onDocumentRowClicked(row, event));
        row.itemProperty()
                .addListener((observable, previous, current) -> onDocumentRowItemChanged(row, observable, previous, current));
        return row;
    }

    private void onDocumentRowItemChanged(TableRow<SriEmittedDocument> row, ObservableValue observable, SriEmittedDocument previous,
            SriEmittedDocument current) {
        row.setContextMenu(current == null ? null : createRowMenu(row, current));
    }

    private void onDocumentRowClicked(TableRow<SriEmittedDocument> row, MouseEvent event) {
        // isEmpty skips double clicks on filler rows that hold no document.
        if (event.getClickCount() == 2 && !row.isEmpty()) {
            showDetail(row.getItem());
        }
    }

    private void onExportReport(ActionEvent event) {
        exportReport();
    }

    private void onVerifyIntegrity(ActionEvent event) {
        verifyLocalXml();
    }

    private void onRecoverXmlAll(ActionEvent event) {
        runManualRecovery(false);
    }

    private void onRecoverXmlPending(ActionEvent event) {
        runManualRecovery(true);
    }

    private void onQuerySingleDocument(ActionEvent event) {
        runSingleSoapTest();
    }

    private void onVerifyPeriod(ActionEvent event) {
        verifyPeriod();
    }

    private void onDeleteSelected(ActionEvent event) {
        deleteSelectedDocuments();
    }

    private void onOpenXml(ActionEvent event) {
        openSelectedXml();
    }

    private void onOpenPdf(ActionEvent event) {
        openSelectedPdf();
    }

    private void onExportPdfs(ActionEvent event) {
        exportSelectedPdfs();
    }

    private void onOrganizeCopies(ActionEvent event) {
        organizeXmlPdfCopies();
    }

    private TableRow createRucRow(TableView view) {
        return new RucTableRow(this);
    }

    /**
     * Each RUC column is bound with its own fixed index, so column 0 shows values().get(0), and so
     * on.
     */
    private static ObservableValue<String> rucCellValue(int index, TableColumn.CellDataFeatures<ValueList, String> features) {
        return new ReadOnlyStringWrapper(features.getValue().values().get(index));
    }

    private void onExportRucList(ActionEvent event) {
        exportRucAudit();
    }

    private void onRefreshRucList(ActionEvent event) {
        loadRucReport();
    }

    private void onRenderRetentionRows(ActionEvent event) {
        applyFilter();
    }

    /**
     * Switching to a tab whose data is still current loads nothing.
     */
    private void onTabChanged(ObservableValue observable, Tab previousTab, Tab selected) {
        // Tabs are loaded lazily the first time they are shown after a change.
        if (selected == retentionTab && retentionsPending) {
            loadReports(false);
        } else if (selected == reportsTab && reportsPending) {
            loadReports(true);
        }
    }

    /**
     * Matches the chosen text against the headers of visible columns only and jumps to the first
     * match; hidden columns are never picked.
     */
    private void onSortColumnSelected(ComboBox<String> box, ActionEvent event) {
        String value = box.getValue();
        if (value == null) {
            return;
        }
        for (TableColumn<SriEmittedDocument, ?> column : documentTable.getColumns()) {
            if (column.isVisible() && value.equals(column.getText())) {
                highlightColumn(documentTable, column);
                break;
            }
        }
    }

    /**
     * After the dialog closes, the column settings are applied before the table is refreshed and
     * queried again, so the new query fills columns that are already set up.
     */
    private void onOpenDocumentSettings(ActionEvent event) {
        SriDocumentSettingsDialog.show(ownerStage, companyCombo.getValue(), () -> {
            applyColumnVisibility();
            documentTable.refresh();
            runQuery();
        });
    }

    private void onOpenViewSettings(ActionEvent event) {
        SriDocumentSettingsDialog.showViewSettings(ownerStage, () -> {
            applyColumnVisibility();
            documentTable.refresh();
            runQuery();
        });
    }

    private void onTypeFilterChanged(ActionEvent event) {
        runQuery();
    }

    private void onStatusFilterChanged(ActionEvent event) {
        runQuery();
    }

    private void onCounterpartyFilterChanged(ActionEvent event) {
        runQuery();
    }

    private void onSeriesFilterChanged(ActionEvent event) {
        runQuery();
    }

    private void onIssueDateFromChanged(ActionEvent event) {
        runQuery();
    }

    private void onIssueDateToChanged(ActionEvent event) {
        runQuery();
    }

    private void onAmountFilterChanged(ActionEvent event) {
        runQuery();
    }

    private void onSortOrderChanged(ActionEvent event) {
        runQuery();
    }

    /**
     * Restarts the debounce instead of querying on each keystroke.
     */
    private void onSearchTextChanged(ObservableValue observable, String previous, String current) {
        debounceTimer.playFromStart();
    }

    private void onCounterpartyTextChanged(ObservableValue observable, String previous, String current) {
        debounceTimer.playFromStart();
    }

    /**
     * setManaged along with setVisible makes a hidden pane give up its layout space; the expanded
     * state is saved so it can be restored.
     */
    private void onAdvancedFiltersToggled(FlowPane pane, ToggleButton button, ObservableValue observable, Boolean previous, Boolean expanded) {
        pane.setVisible(expanded);
        pane.setManaged(expanded);
        updateToggleText(button, "Filtros avanzados", expanded.booleanValue());
        savePreference("documentFiltersExpanded", expanded.booleanValue());
    }

    private void onClearFilters(ActionEvent event) {
        clearFilters();
    }

    private void onImport(Button button, ActionEvent event) {
        startImport(button);
    }

    /**
     * Reloading the company list resets the period and recomputes its range before
     * applyCompanyChange, so the reload uses a valid period for the company now selected.
     */
    private void onReloadCompanies(ActionEvent event) {
        reloadCompanies();
        selectLatestPeriod();
        rebuildPeriodChips();
        applyCompanyChange();
    }

    private void onCompanySelected(ActionEvent event) {
        selectLatestPeriod();
        rebuildPeriodChips();
        applyCompanyChange();
    }

    /**
     * Without a selected company only the period range is updated and no data is loaded.
     */
    private void onYearSelected(ActionEvent event) {
        rebuildPeriodChips();
        if (companyCombo.getValue() != null) {
            applyCompanyChange();
        }
    }

    private void onMonthSelected(ActionEvent event) {
        rebuildPeriodChips();
        if (companyCombo.getValue() != null) {
            applyCompanyChange();
        }
    }

    private void onSearch(ActionEvent event) {
        runQuery();
    }

    /**
     * Unlike the filter handlers, which call runQuery, this returns to page 0 and redraws through
     * refreshPage.
     */
    private void onRefresh(ActionEvent event) {
        pageIndex = 0;
        refreshPage();
    }
}

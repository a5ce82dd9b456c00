/*
 * Runs the JavaFX workspace for one ATS at a time. The document field holds the open
 * AtsXmlDocument, which is created empty, generated from stored SRI documents, parsed from XML/ZIP
 * or Excel, or loaded from a draft. Every table shows that document's live DOM elements. Edits
 * change those elements in place, and refreshTables then refilters rows, recomputes the KPI labels
 * and repaints. savedHash compared with contentSha256 marks unsaved work, and confirmLeave runs
 * before anything replaces the document. Received retentions and period-control PDFs load on
 * background threads only when their tabs show, cached by a company/period key.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.core.settings.TaxPeriodPolicy;
import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsDraftStorage;
import com.pritelor.taxengine.modules.ats.service.AtsExcelTemplateService;
import com.pritelor.taxengine.modules.ats.service.AtsPeriodControlService;
import com.pritelor.taxengine.modules.ats.service.AtsPeriodControlStorage;
import com.pritelor.taxengine.modules.ats.service.AtsReconciliationService;
import com.pritelor.taxengine.modules.ats.service.AtsReferenceCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsRetentionControlService;
import com.pritelor.taxengine.modules.ats.service.AtsSriGeneratorService;
import com.pritelor.taxengine.modules.ats.service.AtsSummaryExportService;
import com.pritelor.taxengine.modules.ats.service.AtsValidator;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriPdfRenderService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.w3c.dom.Element;

/**
 * Espacio de trabajo ATS:
 * 1) Crear ATS desde documentos SRI importados.
 * 2) Importar XML ATS existente.
 * 3) Validar y conciliar antes de exportar.
 * 4) Exportar XML ATS.
 */
public final class AtsWorkspacePane extends VBox {

    /**
     * Owner window passed to every alert, dialog and file chooser opened by the pane. Only
     * showAtsSettingsDialog checks it for null before calling initOwner.
     */
    private final Stage stage;

    /**
     * Supplies companyCombo through listActive at construction and in refreshCompanies. It also
     * stores the companies created in showNewCompanyDialog.
     */
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    /**
     * The services below are built once with the pane and shared by all actions. summaryExport
     * receives this same catalogService instance, so the exported summary and the on-screen
     * document descriptions read one catalog.
     */
    private final AtsSriGeneratorService sriGenerator = new AtsSriGeneratorService();
    private final AtsValidator validator = new AtsValidator();
    private final AtsReconciliationService reconciliation = new AtsReconciliationService();
    /**
     * Stores and lists drafts per company primaryId and year/month. saveDraftInternal writes
     * through it, and openDraft lists entries and loads the chosen one back.
     */
    private final AtsDraftStorage draftStorage = new AtsDraftStorage();
    /**
     * Backs the received-retentions tab and the pending-group checks. Its inclusion flags and
     * edited lines are kept outside the open document, so those changes reach the ATS only when it
     * is generated again.
     */
    private final AtsRetentionControlService retentionControl = new AtsRetentionControlService();
    /**
     * periodStorage keeps the imported 103/104 PDFs per company, year and month. periodControl
     * analyzes each stored file against the open document inside the background task of
     * refreshPeriodControl.
     */
    private final AtsPeriodControlStorage periodStorage = new AtsPeriodControlStorage();
    private final AtsPeriodControlService periodControl = new AtsPeriodControlService();
    private final AtsReferenceCatalogService referenceCatalog = new AtsReferenceCatalogService();
    private final AtsCatalogService catalogService = new AtsCatalogService();
    private final AtsSummaryExportService summaryExport = new AtsSummaryExportService(catalogService);

    /**
     * When no document is open, the selected company supplies the RUC for received retentions,
     * period control and drafts. Once a document is open, its IdInformante header takes precedence
     * for the lazy tabs and the pending checks.
     */
    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
    private final ComboBox<Integer> yearCombo = new ComboBox<>();
    private final ComboBox<Integer> monthCombo = new ComboBox<>();
    private final ComboBox<String> periodicityCombo = new ComboBox<>();
    /**
     * Parsed with parseIntOr, falling back to 1. ATS creation rejects values outside 1..999.
     * pushControlsToDocument writes the value to numEstabRuc zero-padded to three digits.
     */
    private final TextField establishmentsField = new TextField("1");
    /**
     * Describes how the current document was obtained. resolvePendingReceived appends to its
     * existing text instead of replacing it.
     */
    private final Label activeAtsLabel = new Label("Sin ATS abierto");
    private final Label compatibilityLabel = new Label();
    private final Label statusLabel = new Label();
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    /**
     * Visible only while setStatus holds a non-blank message. The background loaders set the
     * message when they start and clear it on success or failure.
     */
    private final HBox infoBar = new HBox(10, progressIndicator, statusLabel);

    /**
     * KPI labels rewritten by refreshTables from the full, unfiltered document lists.
     * observationsLabel is also rewritten by runValidation with a broader issue count.
     */
    private final Label purchaseCountLabel = new Label("0");
    private final Label salesCountLabel = new Label("0");
    private final Label retentionCountLabel = new Label("0");
    private final Label observationsLabel = new Label("0");
    private final Label purchaseBaseLabel = new Label("$ 0.00");
    private final Label salesBaseLabel = new Label("$ 0.00");
    private final Label totalSalesLabel = new Label("$ 0.00");

    /**
     * Items are the document's own Element nodes, so an editor that changes a selected row changes
     * the document directly. The list itself is the filtered subset built by matchesPurchase.
     */
    private final TableView<Element> purchasesTable = new TableView<>();
    private final TableView<Element> salesTable = new TableView<>();
    /**
     * Each RetentionRef pairs a retention element with its parent purchase. This is what lets the
     * Compra column and the retention search read purchase fields.
     */
    private final TableView<AtsXmlDocument.RetentionRef> retentionsTable = new TableView<>();
    /**
     * Filled lazily by refreshReceivedRetentions or synchronously by reloadReceivedRetentions. Its
     * rows come from retentionControl, not from the open document.
     */
    private final TableView<AtsRetentionControlService.RetentionControlRow> receivedRetentionsTable = new TableView<>();
    private final TableView<AtsPeriodControlService.ControlRecord> periodControlTable = new TableView<>();
    private final TableView<AtsXmlDocument.ReimbursementRef> reimbursementsTable = new TableView<>();
    private final TableView<Element> cancelledTable = new TableView<>();
    private final TableView<Element> establishmentsTable = new TableView<>();
    private final TableView<Element> foreignPaymentsTable = new TableView<>();
    /**
     * Holds the last issue list from runValidation. While it is empty, refreshTables seeds it with
     * the generation or import warnings.
     */
    private final TableView<AtsValidationIssue> validationTable = new TableView<>();

    private final TabPane tabs = new TabPane();

    private final TextField purchaseSearchField = new TextField();
    private final ComboBox<String> documentTypeCombo = new ComboBox<>();
    private final TextField salesSearchField = new TextField();
    private final TextField retentionSearchField = new TextField();

    /**
     * The single open ATS. It stays null until a create, import or open action succeeds, and every
     * editing action checks requireDocument first.
     */
    private AtsXmlDocument document;
    /**
     * Content hash recorded at the last draft save or draft open. Null means the document has
     * never been saved, so hasUnsavedChanges reports true without hashing.
     */
    private String savedHash;
    private final Label draftStatusLabel = new Label("");
    /**
     * Notes from generation or Excel import. They come first in every validation list and are
     * reset to empty whenever another document is loaded.
     */
    private List<AtsValidationIssue> warnings = List.of();
    /**
     * Keys of pending received-retention groups that pendingReceivedGroups skips. The set is
     * cleared on every document change and passed to the pending wizard as the same mutable
     * instance.
     */
    private final Set<String> ignoredGroupKeys = new HashSet<>();
    /**
     * receivedRetentionsTab and periodControlTab are compared by identity in refreshTables and in
     * the tab listener to decide when the lazy loaders run.
     */
    private Tab receivedRetentionsTab;
    private Tab periodControlTab;
    /**
     * Cache keys of the last successful background load. The loaders skip work when the new key
     * equals the stored one, and an empty value forces the next load.
     */
    private String lastReceivedKey = "";
    private String lastPeriodKey = "";

    /**
     * Label/path pairs for a purchase form. A path with a slash addresses a child of pagoExterior.
     * "#formasDePago" is a pseudo-path that editFields treats as a comma-separated list of
     * formaPago values.
     */
    private static final ColumnSpec[] purchaseSpecs = {
            spec("Código sustento", "codSustento"), spec("Tipo ID proveedor", "tpIdProv"),
            spec("Identificación proveedor", "idProv"), spec("Tipo comprobante", "tipoComprobante"),
            spec("Tipo proveedor", "tipoProv"), spec("Denominación proveedor", "denoProv"),
            spec("Parte relacionada (SI/NO)", "parteRel"), spec("Fecha registro dd/mm/aaaa", "fechaRegistro"),
            spec("Establecimiento", "establecimiento"), spec("Punto emisión", "puntoEmision"),
            spec("Secuencial", "secuencial"), spec("Fecha emisión dd/mm/aaaa", "fechaEmision"),
            spec("Autorización", "autorizacion"), spec("Base no objeto IVA", "baseNoGraIva"),
            spec("Base tarifa 0%", "baseImponible"), spec("Base gravada IVA", "baseImpGrav"),
            spec("Base exenta IVA", "baseImpExe"), spec("ICE", "montoIce"), spec("IVA", "montoIva"),
            spec("Ret. IVA 10%", "valRetBien10"), spec("Ret. IVA 20%", "valRetServ20"),
            spec("Ret. IVA 30%", "valorRetBienes"), spec("Ret. IVA 50%", "valRetServ50"),
            spec("Ret. IVA 70%", "valorRetServicios"), spec("Ret. IVA 100%", "valRetServ100"),
            spec("Bases reembolso", "totbasesImpReemb"), spec("Pago local/exterior", "pagoExterior/pagoLocExt"),
            spec("Tipo régimen exterior", "pagoExterior/tipoRegi"), spec("País régimen general", "pagoExterior/paisEfecPagoGen"),
            spec("País pago", "pagoExterior/paisEfecPago"), spec("Aplica convenio doble tributación", "pagoExterior/aplicConvDobTrib"),
            spec("Pago exterior sujeto retención", "pagoExterior/pagExtSujRetNorLeg"),
            spec("Formas de pago (separadas por coma)", "#formasDePago"),
            spec("Estab. retención", "estabRetencion1"), spec("Pto. retención", "ptoEmiRetencion1"),
            spec("Sec. retención", "secRetencion1"), spec("Aut. retención", "autRetencion1"),
            spec("Fecha retención", "fechaEmiRet1"), spec("Documento modificado - tipo", "docModificado"),
            spec("Documento modificado - estab.", "estabModificado"), spec("Documento modificado - pto.", "ptoEmiModificado"),
            spec("Documento modificado - sec.", "secModificado"), spec("Documento modificado - autorización", "autModificado")
    };

    /**
     * Label/path pairs for a sales summary row, using the same conventions as purchaseSpecs,
     * including the "#formasDePago" pseudo-path.
     */
    private static final ColumnSpec[] salesSpecs = {
            spec("Tipo ID cliente", "tpIdCliente"), spec("Identificación cliente", "idCliente"),
            spec("Parte relacionada (SI/NO)", "parteRelVtas"), spec("Tipo cliente (condicional)", "tipoCliente"),
            spec("Denominación cliente (condicional)", "DenoCli"), spec("Tipo comprobante", "tipoComprobante"),
            spec("Tipo emisión", "tipoEmision"), spec("Número comprobantes", "numeroComprobantes"),
            spec("Base no objeto IVA", "baseNoGraIva"), spec("Base tarifa 0%", "baseImponible"),
            spec("Base gravada IVA", "baseImpGrav"), spec("IVA", "montoIva"), spec("ICE", "montoIce"),
            spec("IVA retenido por clientes", "valorRetIva"), spec("Renta retenida por clientes", "valorRetRenta"),
            spec("Formas de pago (separadas por coma)", "#formasDePago")
    };

    /**
     * Label/path pairs for one AIR retention line inside a purchase.
     */
    private static final ColumnSpec[] retentionSpecs = {
            spec("Código retención renta", "codRetAir"), spec("Base imponible", "baseImpAir"),
            spec("Porcentaje", "porcentajeAir"), spec("Valor retenido", "valRetAir")
    };

    /**
     * Form fields for a reimbursement element, edited through editFields by addReimbursement and
     * editReimbursement.
     */
    private static final ColumnSpec[] reimbursementSpecs = {
            spec("Tipo comprobante reembolso", "tipoComprobanteReemb"), spec("Tipo ID proveedor reembolso", "tpIdProvReemb"),
            spec("Identificación proveedor reembolso", "idProvReemb"), spec("Establecimiento", "establecimientoReemb"),
            spec("Punto emisión", "puntoEmisionReemb"), spec("Secuencial", "secuencialReemb"),
            spec("Fecha emisión", "fechaEmisionReemb"), spec("Autorización", "autorizacionReemb"),
            spec("Base 0%", "baseImponibleReemb"), spec("Base gravada", "baseImpGravReemb"),
            spec("No objeto", "baseNoGraIvaReemb"), spec("Exenta", "baseImpExeReemb"),
            spec("ICE", "montoIceRemb"), spec("IVA", "montoIvaRemb")
    };

    /**
     * Form fields for a cancelled-range element, used by addAnulled and editAnulled.
     */
    private static final ColumnSpec[] cancelledSpecs = {
            spec("Tipo comprobante", "tipoComprobante"), spec("Establecimiento", "establecimiento"),
            spec("Punto emisión", "puntoEmision"), spec("Secuencial inicio", "secuencialInicio"),
            spec("Secuencial fin", "secuencialFin"), spec("Autorización", "autorizacion")
    };

    /**
     * Form fields for a sales-per-establishment element, used by addEstablishment and
     * editEstablishment.
     */
    private static final ColumnSpec[] establishmentSpecs = {
            spec("Código establecimiento", "codEstab"), spec("Ventas establecimiento", "ventasEstab"),
            spec("IVA computado", "ivaComp")
    };

    /**
     * Builds the pane with no document open. All tables start empty; only the company list, the
     * period combos and the filter options carry values.
     */
    public AtsWorkspacePane(Stage stage) {
        this.stage = stage;
        setSpacing(12);
        setPadding(new Insets(16));
        // El contenedor ATS nunca se expande por la altura natural de sus tablas.
        // Solo tabs recibe el crecimiento vertical real, por lo que el resto queda fijo.
        setMinHeight(0);
        // initFilters runs first so the combos hold values before any refresh reads them. initTabs
        // must precede bindTabListener because the listener compares against the tab fields that
        // initTabs assigns.
        initFilters();
        initColumns();
        initRowFactories();
        initTabs();
        tabs.getStyleClass().add("tabs-clean");
        bindTabListener();

        Label title = new Label("ATS · Anexo Transaccional Simplificado");
        title.getStyleClass().add("page-title");
        title.setStyle("-fx-font-size: 22px;");

        Label subtitle = new Label("Prepare, revise y genere su ATS de forma más simple. Puede crear el anexo desde sus documentos, importar un archivo existente, revisar la información y exportar el XML final.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        compatibilityLabel.setText("Compatibilidad basada en la estructura y catálogos vigentes del SRI.");
        compatibilityLabel.getStyleClass().add("muted");
        progressIndicator.setPrefSize(18, 18);
        infoBar.setAlignment(Pos.CENTER_LEFT);
        infoBar.setPadding(new Insets(10, 14, 10, 14));
        infoBar.getStyleClass().add("info-panel");
        statusLabel.getStyleClass().add("muted");
        // Hides the info bar until a background load sets a message.
        setStatus(null);

        getChildren().addAll(
                title, subtitle, compatibilityLabel,
                buildCompanyPanel(), buildActionBar(), buildActiveBar(), infoBar,
                tabs,
                infoPanel("Revisión preventiva", "El sistema realiza controles internos para ayudar a detectar diferencias o posibles errores antes de exportar el ATS. La validación final siempre debe confirmarse en el portal oficial del SRI.")
        );

        // Only the tab pane gets extra vertical space; the title, panels and info boxes keep their
        // preferred height.
        VBox.setVgrow(tabs, Priority.ALWAYS);
        refreshTables();
    }

    private void initFilters() {
        // The company list is read once here. Later repository changes appear only after
        // refreshCompanies.
        companyCombo.getItems().setAll(companyRepository.listActive());
        companyCombo.setPrefWidth(330);
        companyCombo.setPromptText("Seleccione una empresa");

        int currentYear = TaxPeriodPolicy.currentYear();
        yearCombo.getItems().setAll(TaxPeriodPolicy.selectableYears());
        // The year defaults to TaxPeriodPolicy.currentYear and the month to the current calendar
        // month. A new ATS therefore targets the current month unless the user changes the Período
        // pane.
        yearCombo.setValue(currentYear);
        yearCombo.setPrefWidth(120);

        for (int i = 1; i <= 12; i++) monthCombo.getItems().add(i);
        monthCombo.setValue(LocalDate.now().getMonthValue());
        monthCombo.setPrefWidth(110);

        periodicityCombo.getItems().setAll("Mensual", "Semestral RIMPE");
        periodicityCombo.setValue("Mensual");
        periodicityCombo.setPrefWidth(180);
        // Switching periodicity first rebuilds the month options (only 6 and 12 in the semiannual
        // mode). It then drops the cached received and control rows, because both depend on the
        // period.
        periodicityCombo.valueProperty().addListener((obs, oldValue, newValue) -> {
            refreshMonthOptions();
            resetReceivedAndControl();
        });

        // Any company, year or month change invalidates the lazy caches and empties their tables,
        // so the next visit to those tabs reloads for the new selection.
        companyCombo.valueProperty().addListener((obs, oldValue, newValue) -> resetReceivedAndControl());
        yearCombo.valueProperty().addListener((obs, oldValue, newValue) -> resetReceivedAndControl());
        monthCombo.valueProperty().addListener((obs, oldValue, newValue) -> resetReceivedAndControl());

        establishmentsField.setPrefWidth(90);

        purchaseSearchField.setPromptText("Buscar documento, RUC/ID, proveedor, autorización…");
        purchaseSearchField.setPrefWidth(430);
        documentTypeCombo.setPromptText("Tipo de documento");
        documentTypeCombo.setPrefWidth(245);
        documentTypeCombo.getItems().setAll("Todos");
        documentTypeCombo.setValue("Todos");

        salesSearchField.setPromptText("Buscar ID, cliente, tipo de comprobante o emisión…");
        salesSearchField.setPrefWidth(470);

        retentionSearchField.setPromptText("Buscar documento, proveedor o código AIR…");
        retentionSearchField.setPrefWidth(470);

        // Search changes go through applyFilters, which refilters only purchases, sales and issued
        // retentions and leaves the KPI counts untouched.
        purchaseSearchField.textProperty().addListener((obs, oldValue, newValue) -> applyFilters());
        documentTypeCombo.setOnAction(event -> applyFilters());
        salesSearchField.textProperty().addListener((obs, oldValue, newValue) -> applyFilters());
        retentionSearchField.textProperty().addListener((obs, oldValue, newValue) -> applyFilters());
    }

    /**
     * Company selector with create and refresh buttons, above a collapsed Período pane that holds
     * the year, periodicity, month and establishment inputs.
     */
    private Node buildCompanyPanel() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(16));
        box.getStyleClass().add("info-panel");

        Label companyLabel = new Label("Empresa");
        companyLabel.getStyleClass().add("field-label");

        Button newCompanyBtn = secondaryButton("Nueva empresa", this::showNewCompanyDialog);
        Button refreshButton = secondaryButton("Refrescar empresas", this::refreshCompanies);

        HBox companyRow = new HBox(10, companyLabel, companyCombo, newCompanyBtn, refreshButton);
        companyRow.setAlignment(Pos.CENTER_LEFT);
        companyRow.setMinWidth(0);
        companyCombo.setMaxWidth(330);

        GridPane periodGrid = new GridPane();
        periodGrid.setHgap(12);
        periodGrid.setVgap(10);
        periodGrid.setPadding(new Insets(8, 0, 0, 0));
        periodGrid.add(new Label("Año ATS"), 0, 0); periodGrid.add(yearCombo, 1, 0);
        periodGrid.add(new Label("Periodicidad"), 2, 0); periodGrid.add(periodicityCombo, 3, 0);
        periodGrid.add(new Label("Mes / semestre"), 4, 0); periodGrid.add(monthCombo, 5, 0);
        periodGrid.add(new Label("Establecimientos"), 6, 0); periodGrid.add(establishmentsField, 7, 0);

        Label periodNote = new Label("Seleccione el período del ATS según corresponda. Use 01 a 12 para períodos mensuales, 06 para enero-junio y 12 para julio-diciembre. Al importar un ATS, el sistema reconoce automáticamente su estructura.");
        periodNote.setWrapText(true);
        periodNote.getStyleClass().add("muted");
        periodGrid.add(periodNote, 0, 1, 8, 1);

        // Collapsed by default, so the period defaults set in initFilters apply unless the user
        // expands the pane and changes them.
        TitledPane periodPane = new TitledPane("Período", periodGrid);
        periodPane.setExpanded(false);
        periodPane.setCollapsible(true);

        box.getChildren().addAll(companyRow, periodPane);
        return box;
    }

    /**
     * Main actions sit in a wrapping FlowPane. Maintenance actions and the template import/export
     * live in the Más menu.
     */
    private Node buildActionBar() {
        FlowPane actions = new FlowPane(9, 9);
        actions.setAlignment(Pos.CENTER_LEFT);

        Button newButton = secondaryButton("Crear nuevo ATS", this::createNewAts);
        Button createButton = primaryButton("Crear desde módulo Doc. SRI", this::createFromSri);
        Button importButton = secondaryButton("Importar ATS desde XML", this::importAtsXml);

        MenuItem emptyTemplate = new MenuItem("Descargar plantilla vacía ATS");
        emptyTemplate.setOnAction(e -> exportEmptyTemplate());
        MenuItem exampleTemplate = new MenuItem("Descargar plantilla ATS con ejemplos");
        exampleTemplate.setOnAction(e -> exportExampleTemplate());
        MenuItem importTemplate = new MenuItem("Importar ATS desde Excel");
        importTemplate.setOnAction(e -> importExcelTemplate());
        Button openDraftButton = secondaryButton("Abrir borrador", this::openDraft);
        Button saveButton = secondaryButton("Guardar borrador", this::saveDraft);
        Button summaryTalon = secondaryButton("Generar talón resumen", this::showSummaryTalon);
        Button exportButton = secondaryButton("Exportar XML ATS", this::exportXml);

        MenuButton more = new MenuButton("Más ▾");
        more.getStyleClass().addAll("secondary-button", "overflow-menu");
        MenuItem pendingMenu = new MenuItem("Resolver pendientes ATS");
        pendingMenu.setOnAction(e -> resolvePendingReceived());
        MenuItem validateMenu = new MenuItem("Validar y conciliar");
        validateMenu.setOnAction(e -> runValidation());
        MenuItem informantMenu = new MenuItem("Editar datos del informante");
        informantMenu.setOnAction(e -> editInformant());
        MenuItem settingsMenu = new MenuItem("Configuración ATS");
        settingsMenu.setOnAction(e -> openAtsSettings());
        MenuItem catalogMenu = new MenuItem("Abrir catálogo ATS vigente");
        catalogMenu.setOnAction(e -> openActiveCatalog());
        more.getItems().addAll(pendingMenu, validateMenu, informantMenu, settingsMenu, new SeparatorMenuItem(), importTemplate, emptyTemplate, exampleTemplate, new SeparatorMenuItem(), catalogMenu);

        // Orden de acciones:
        // 1) Acciones de creación / apertura.
        // 2) Guardado y salida al SRI.
        // 3) Mantenimiento avanzado dentro de Más▾.
        actions.getChildren().addAll(
                newButton, createButton, importButton,
                openDraftButton, saveButton, summaryTalon, exportButton,
                more
        );
        return actions;
    }

    private Node buildActiveBar() {
        HBox box = new HBox(10);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(10, 14, 10, 14));
        box.getStyleClass().add("info-panel");
        Label label = new Label("ATS activo:");
        label.getStyleClass().add("field-label");
        activeAtsLabel.setWrapText(true);
        draftStatusLabel.getStyleClass().add("muted");
        box.getChildren().addAll(label, activeAtsLabel, draftStatusLabel);
        return box;
    }

    private void initTabs() {
        // Tab closing is disabled because several methods reach tabs by position or identity.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        receivedRetentionsTab = new Tab("Retenciones recibidas", buildReceivedRetentionsTab());
        periodControlTab = new Tab("Control del período", buildPeriodControlTab());
        // Order matters: runValidation selects the last tab expecting Validaciones, and
        // openSelectedIssue finds Compras by its text, falling back to the first tab.
        tabs.getTabs().addAll(
                new Tab("Resumen", buildSummaryTab()),
                new Tab("Compras", buildTableTab(purchasesTable, this::addPurchase, this::editSelectedPurchase, this::deleteSelectedPurchase)),
                new Tab("Ventas", buildTableTab(salesTable, this::addSale, this::editSale, this::deleteSale)),
                new Tab("Retenciones emitidas (AIR)", buildRetentionsIssuedTab()),
                receivedRetentionsTab,
                new Tab("Reembolsos", buildReimbursementsTab()),
                new Tab("Exterior", buildForeignTab()),
                new Tab("Anulados", buildTableTab(cancelledTable, this::addAnulled, this::editAnulled, this::deleteAnulled)),
                new Tab("Establecimientos", buildTableTab(establishmentsTable, this::addEstablishment, this::editEstablishment, this::deleteEstablishment)),
                periodControlTab,
                new Tab("Validaciones", buildValidationTab())
        );
    }

    /**
     * KPI cards, a totalVentas recalculation button and a step guide. The value labels are the
     * shared fields that refreshTables rewrites.
     */
    private Node buildSummaryTab() {
        VBox box = new VBox(14);
        box.setPadding(new Insets(16));

        HBox kpis = new HBox(12);
        kpis.getChildren().addAll(
                kpiCard("Comprobantes de compra", purchaseCountLabel),
                kpiCard("Registros de venta ATS", salesCountLabel),
                kpiCard("Líneas de retención AIR", retentionCountLabel),
                kpiCard("Observaciones por revisar", observationsLabel)
        );

        HBox bases = new HBox(12);
        bases.getChildren().addAll(
                kpiCard("Bases de compras", purchaseBaseLabel),
                kpiCard("Bases de ventas", salesBaseLabel),
                kpiCard("Total de ventas ATS", totalSalesLabel)
        );

        // Recalculates totalVentas on the open document and refreshes, so totalSalesLabel shows
        // the new header value.
        Button recalculateBtn = primaryButton("Recalcular totalVentas", () -> {
            if (!requireDocument()) return;
            document.recalculateTotalVentas();
            refreshTables();
            activeAtsLabel.setText("Total de ventas recalculado · " + periodLabel());
        });
        recalculateBtn.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        VBox guide = infoPanel("Pasos sugeridos para trabajar el ATS",
                "1. Seleccione o registre una empresa.  2. Despliegue Período y defina año, periodicidad y mes/semestre.  "
                        + "3. Use Crear nuevo ATS, Crear desde módulo Doc. SRI, Importar ATS desde XML o Abrir borrador.  "
                        + "4. Revise compras, ventas y retenciones; para pendientes y conciliación, utilice Más.  5. Guarde el borrador, genere el talón resumen si corresponde y exporte el XML ATS.");
                box.getChildren().addAll(kpis, bases, recalculateBtn, guide);
        return box;
    }

    /**
     * Shared layout for the purchases, sales, cancelled and establishments tables. The search bar
     * appears only for purchases and sales, chosen by comparing the table instance.
     */
    private Node buildTableTab(TableView<Element> table, Runnable add, Runnable edit, Runnable delete) {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Button addButton = secondaryButton("Agregar", add);
        Button editButton = secondaryButton("Editar seleccionado", edit);
        Button deleteButton = dangerButton("Eliminar seleccionado", delete);
        HBox actions = new HBox(8, addButton, editButton, deleteButton);

        TextField searchField = table == purchasesTable ? purchaseSearchField : table == salesTable ? salesSearchField : null;
        if (searchField != null) {
            Button clearButton = quietButton("Limpiar búsqueda", () -> {
                searchField.clear();
                if (table == purchasesTable) documentTypeCombo.setValue("Todos");
            });
            HBox searchBar = table == purchasesTable
                    ? new HBox(8, new Label("Buscar"), searchField, new Label("Tipo de documento"), documentTypeCombo, clearButton)
                    : new HBox(8, new Label("Buscar"), searchField, clearButton);
            searchBar.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().add(searchBar);
        }

        box.getChildren().addAll(actions, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        return box;
    }

    /**
     * Issued AIR retentions. The search field filters through matchesRetention, which checks the
     * parent purchase fields and the retention code.
     */
    private Node buildRetentionsIssuedTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Button add = secondaryButton("Agregar retención AIR", this::addRetention);
        Button edit = secondaryButton("Editar seleccionado", this::editRetention);
        Button delete = dangerButton("Eliminar seleccionado", this::deleteRetention);
        Label note = new Label("Retenciones AIR emitidas por la empresa. El código y el porcentaje se validan según el período ATS y el catálogo oficial vigente.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        HBox searchBar = new HBox(8, new Label("Buscar"), retentionSearchField,
                quietButton("Limpiar búsqueda", () -> retentionSearchField.clear()));
        searchBar.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(searchBar, new HBox(8, add, edit, delete), note, retentionsTable);
        VBox.setVgrow(retentionsTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Received retentions. Rows come from retentionControl, and the refresh button forces a
     * background reload past the cache key.
     */
    private Node buildReceivedRetentionsTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Label note = new Label(
                "Retenciones RECIBIDAS de clientes. Su carga se ejecuta bajo demanda para abrir ATS más rápido. Si no existe la venta cargada, use Resolver pendientes ATS para aplicarlas a una venta existente o crear un resumen mínimo sin reconstruir toda la factura.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        Button refresh = secondaryButton("Refrescar retenciones recibidas", () -> refreshReceivedRetentions(true));
        Button pending = primaryButton("Resolver pendientes ATS", this::resolvePendingReceived);
        Button edit = secondaryButton("Editar seleccionada", this::editReceivedRetention);
        Button toggle = dangerButton("Excluir / incluir en ATS", this::toggleRetentionIncluded);
        box.getChildren().addAll(new HBox(8, refresh, pending, edit, toggle), note, receivedRetentionsTable);
        VBox.setVgrow(receivedRetentionsTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Period-control tab. The refresh button forces a reload, while simply entering the tab
     * reloads only when the cache key has changed.
     */
    private Node buildPeriodControlTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Label note = new Label(
                "Cargue las declaraciones PDF 103/104 ya presentadas del período. CONTAPRO identifica formulario, RUC y período, las guarda como respaldo y ejecuta el control preventivo cuando usted lo solicite o al entrar en esta pestaña. Así ATS abre más rápido y el análisis del período queda bajo demanda.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        FlowPane controls = new FlowPane(8, 8, secondaryButton("Cargar declaraciones 103/104", this::importPeriodPdfs),
                secondaryButton("Refrescar control del período", () -> refreshPeriodControl(true)),
                secondaryButton("Abrir PDF seleccionado", this::openControlPdf), secondaryButton("Abrir catálogo ATS vigente", this::openActiveCatalog));
        controls.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(controls, note, periodControlTable);
        VBox.setVgrow(periodControlTable, Priority.ALWAYS);
        return box;
    }

    private Node buildReimbursementsTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Button add = secondaryButton("Agregar reembolso", this::addReimbursement);
        Button edit = secondaryButton("Editar seleccionado", this::editReimbursement);
        Button delete = secondaryButton("Eliminar seleccionado", this::deleteReimbursement);
        box.getChildren().addAll(new HBox(8, add, edit, delete), reimbursementsTable);
        VBox.setVgrow(reimbursementsTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Foreign payments. The edit button opens the purchase editor on the selected element and does
     * nothing when no row is selected.
     */
    private Node buildForeignTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Label note = new Label("Muestra compras marcadas como pago al exterior o con datos de país/régimen. Use Editar para completar los campos vigentes del ATS.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        Button edit = secondaryButton("Editar compra seleccionada", () -> {
            Element selected = foreignPaymentsTable.getSelectionModel().getSelectedItem();
            if (selected != null) editPurchase(selected);
        });
        box.getChildren().addAll(note, new HBox(8, edit), foreignPaymentsTable);
        VBox.setVgrow(foreignPaymentsTable, Priority.ALWAYS);
        return box;
    }

    /**
     * Validation tab. Its table rows support double-click to jump to the purchase behind an issue.
     */
    private Node buildValidationTab() {
        VBox box = new VBox(9);
        box.setPadding(new Insets(12));
        Button validate = primaryButton("Ejecutar validación y conciliación", this::runValidation);
        Button open = secondaryButton("Abrir y corregir seleccionado", this::openSelectedIssue);
        Label note = new Label("Doble clic sobre una advertencia de compras, o seleccione Abrir y corregir. ERROR = corregir, ADVERTENCIA = revisar, INFO = control.");
        note.getStyleClass().add("muted");
        box.getChildren().addAll(new HBox(8, validate, open), note, validationTable);
        VBox.setVgrow(validationTable, Priority.ALWAYS);
        return box;
    }

    /**
     * purchaseColumn is used for every Element-based table, not only purchases. Each getter reads
     * a path through text, so missing elements show as empty cells.
     */
    private void initColumns() {
        configureTable(purchasesTable);
        purchasesTable.getColumns().addAll(
                purchaseColumn("Sustento", x -> text(x, "codSustento"), 75),
                purchaseColumn("Proveedor", x -> text(x, "idProv"), 120),
                purchaseColumn("Tipo", x -> text(x, "tipoComprobante"), 65),
                purchaseColumn("Fecha", x -> text(x, "fechaEmision"), 95),
                purchaseColumn("Documento", this::documentNumber, 160),
                purchaseColumn("Base 0%", x -> text(x, "baseImponible"), 90),
                purchaseColumn("Base gravada", x -> text(x, "baseImpGrav"), 100),
                purchaseColumn("No objeto", x -> text(x, "baseNoGraIva"), 90),
                purchaseColumn("Exenta", x -> text(x, "baseImpExe"), 85),
                purchaseColumn("IVA", x -> text(x, "montoIva"), 85)
        );

        configureTable(salesTable);
        salesTable.getColumns().addAll(
                purchaseColumn("Tipo ID", x -> text(x, "tpIdCliente"), 70),
                purchaseColumn("Cliente", x -> text(x, "idCliente"), 130),
                purchaseColumn("Comprobante", x -> text(x, "tipoComprobante"), 85),
                purchaseColumn("Cantidad", x -> text(x, "numeroComprobantes"), 75),
                purchaseColumn("Base 0%", x -> text(x, "baseImponible"), 90),
                purchaseColumn("Base gravada", x -> text(x, "baseImpGrav"), 100),
                purchaseColumn("No objeto", x -> text(x, "baseNoGraIva"), 90),
                purchaseColumn("IVA", x -> text(x, "montoIva"), 85),
                purchaseColumn("Ret. IVA", x -> text(x, "valorRetIva"), 85),
                purchaseColumn("Ret. renta", x -> text(x, "valorRetRenta"), 90)
        );

        configureTable(cancelledTable);
        cancelledTable.getColumns().addAll(
                purchaseColumn("Tipo", x -> text(x, "tipoComprobante"), 75),
                purchaseColumn("Estab.", x -> text(x, "establecimiento"), 70),
                purchaseColumn("Pto.", x -> text(x, "puntoEmision"), 70),
                purchaseColumn("Desde", x -> text(x, "secuencialInicio"), 100),
                purchaseColumn("Hasta", x -> text(x, "secuencialFin"), 100),
                purchaseColumn("Autorización", x -> text(x, "autorizacion"), 320)
        );

        configureTable(establishmentsTable);
        establishmentsTable.getColumns().addAll(
                purchaseColumn("Establecimiento", x -> text(x, "codEstab"), 110),
                purchaseColumn("Ventas", x -> text(x, "ventasEstab"), 130),
                purchaseColumn("IVA", x -> text(x, "ivaComp"), 110)
        );

        configureTable(foreignPaymentsTable);
        foreignPaymentsTable.getColumns().addAll(
                purchaseColumn("Proveedor", x -> text(x, "idProv"), 130),
                purchaseColumn("Documento", this::documentNumber, 160),
                purchaseColumn("Local / exterior", x -> text(x, "pagoExterior/pagoLocExt"), 110),
                purchaseColumn("Régimen", x -> text(x, "pagoExterior/tipoRegi"), 90),
                purchaseColumn("País general", x -> text(x, "pagoExterior/paisEfecPagoGen"), 100),
                purchaseColumn("País pago", x -> text(x, "pagoExterior/paisEfecPago"), 100),
                purchaseColumn("Convenio", x -> text(x, "pagoExterior/aplicConvDobTrib"), 90)
        );

        // Issued retentions read the code and amounts from the retention element and the document
        // number from its parent purchase.
        retentionsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        retentionsTable.setPrefHeight(520);
        retentionsTable.getColumns().addAll(
                retentionColumn("Compra", ref -> documentNumber(ref.purchase()), 160),
                retentionColumn("Código", ref -> text(ref.retention(), "codRetAir"), 90),
                retentionColumn("Base", ref -> text(ref.retention(), "baseImpAir"), 100),
                retentionColumn("%", ref -> text(ref.retention(), "porcentajeAir"), 70),
                retentionColumn("Retenido", ref -> text(ref.retention(), "valRetAir"), 100)
        );


        receivedRetentionsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        receivedRetentionsTable.setPrefHeight(520);
        receivedRetentionsTable.getColumns().addAll(
                receivedColumn("Reportar", row -> row.included() ? "SÍ" : "NO", 75),
                receivedColumn("Retención", AtsRetentionControlService.RetentionControlRow::retentionDocument, 150),
                receivedColumn("Fecha", row -> row.issueDate() == null ? ""
                        : row.issueDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), 95),
                receivedColumn("Cliente / agente", AtsRetentionControlService.RetentionControlRow::counterpartyId, 130),
                receivedColumn("Nombre", AtsRetentionControlService.RetentionControlRow::counterpartyName, 220),
                receivedColumn("Documento sustento", AtsRetentionControlService.RetentionControlRow::supportDocument, 160),
                receivedColumn("Impuesto", AtsRetentionControlService.RetentionControlRow::tax, 90),
                receivedColumn("Código", AtsRetentionControlService.RetentionControlRow::retentionCode, 80),
                receivedColumn("Base", row -> AtsXmlDocument.money(row.base()), 95),
                receivedColumn("%", row -> AtsXmlDocument.money(row.percentage()), 70),
                receivedColumn("Retenido", row -> AtsXmlDocument.money(row.retained()), 95)
        );

        periodControlTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        periodControlTable.setPrefHeight(520);
        periodControlTable.getColumns().addAll(
                controlColumn("Archivo", AtsPeriodControlService.ControlRecord::fileName, 260),
                controlColumn("Formulario", AtsPeriodControlService.ControlRecord::form, 90),
                controlColumn("RUC detectado", AtsPeriodControlService.ControlRecord::ruc, 145),
                controlColumn("Período detectado", AtsPeriodControlService.ControlRecord::period, 120),
                controlColumn("Estado", AtsPeriodControlService.ControlRecord::status, 95),
                controlColumn("Control preventivo", AtsPeriodControlService.ControlRecord::detail, 620)
        );

        // Double-click selects the row before opening, because openControlPdf reads the table
        // selection rather than the clicked item.
        periodControlTable.setRowFactory(tv -> {
            TableRow<AtsPeriodControlService.ControlRecord> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    periodControlTable.getSelectionModel().select(row.getItem());
                    openControlPdf();
                }
            });
            return row;
        });

        reimbursementsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        reimbursementsTable.setPrefHeight(520);
        reimbursementsTable.getColumns().addAll(
                reimbursementColumn("Compra padre", ref -> documentNumber(ref.purchase()), 150),
                reimbursementColumn("Tipo", ref -> text(ref.reimbursement(), "tipoComprobanteReemb"), 75),
                reimbursementColumn("Proveedor", ref -> text(ref.reimbursement(), "idProvReemb"), 130),
                reimbursementColumn("Documento", this::reimbursementNumber, 160),
                reimbursementColumn("Fecha", ref -> text(ref.reimbursement(), "fechaEmisionReemb"), 95),
                reimbursementColumn("Base 0%", ref -> text(ref.reimbursement(), "baseImponibleReemb"), 90),
                reimbursementColumn("Base gravada", ref -> text(ref.reimbursement(), "baseImpGravReemb"), 100),
                reimbursementColumn("No objeto", ref -> text(ref.reimbursement(), "baseNoGraIvaReemb"), 90),
                reimbursementColumn("Exenta", ref -> text(ref.reimbursement(), "baseImpExeReemb"), 85),
                reimbursementColumn("IVA", ref -> text(ref.reimbursement(), "montoIvaRemb"), 85)
        );

        validationTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        validationTable.setPrefHeight(520);
        validationTable.getColumns().addAll(
                issueColumn("Nivel", issue -> issue.severity().name(), 110),
                issueColumn("Sección", AtsValidationIssue::section, 160),
                issueColumn("Referencia", AtsValidationIssue::reference, 190),
                issueColumn("Detalle", AtsValidationIssue::message, 520)
        );
        // The same select-then-open order is needed here, since openSelectedIssue works from the
        // selection model.
        validationTable.setRowFactory(tv -> {
            TableRow<AtsValidationIssue> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    validationTable.getSelectionModel().select(row.getItem());
                    openSelectedIssue();
                }
            });
            return row;
        });
        // TableView recycles rows, so the context menu is rebuilt whenever a row's item changes
        // and removed when the row becomes empty.
        purchasesTable.setRowFactory(tv -> {
            TableRow<Element> row = new TableRow<>();
            row.itemProperty().addListener((obs, old, item) ->
                    row.setContextMenu(item == null ? null : buildRowMenu(item, false)));
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    purchasesTable.getSelectionModel().select(row.getItem()); editSelectedPurchase();
                }
            });
            return row;
        });
        // Sales rows get no document menu; the electronic-document lookup handles only purchase
        // and reimbursement fields.
        salesTable.setRowFactory(tv -> {
            TableRow<Element> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) { salesTable.getSelectionModel().select(row.getItem()); editSale(); }
            });
            return row;
        });
        retentionsTable.setRowFactory(tv -> {
            TableRow<AtsXmlDocument.RetentionRef> row = new TableRow<>();
            row.itemProperty().addListener((obs, old, item) ->
                    row.setContextMenu(item == null ? null : buildRowMenu(item.purchase(), false)));
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) { retentionsTable.getSelectionModel().select(row.getItem()); editRetention(); }
            });
            return row;
        });
    }

    /**
     * Row factories for tables whose only row behavior is a context menu that opens the linked
     * electronic document.
     */
    private void initRowFactories() {
        // Menús contextuales para abrir el comprobante electrónico vinculado.
        reimbursementsTable.setRowFactory(tv -> {
            TableRow<AtsXmlDocument.ReimbursementRef> row = new TableRow<>();
            row.itemProperty().addListener((obs, old, item) ->
                    row.setContextMenu(item == null ? null : buildRowMenu(item.reimbursement(), true)));
            return row;
        });
        foreignPaymentsTable.setRowFactory(tv -> {
            TableRow<Element> row = new TableRow<>();
            row.itemProperty().addListener((obs, old, item) ->
                    row.setContextMenu(item == null ? null : buildRowMenu(item, false)));
            return row;
        });
        // Received retentions carry their own documentId, so their menu opens the document by id
        // instead of searching by access key and RUC.
        receivedRetentionsTable.setRowFactory(tv -> {
            TableRow<AtsRetentionControlService.RetentionControlRow> row = new TableRow<>();
            row.itemProperty().addListener((obs, oldValue, item) -> {
                if (item == null) {
                    row.setContextMenu(null);
                    return;
                }
                MenuItem ride = new MenuItem("Ver RIDE / PDF");
                MenuItem xml = new MenuItem("Ver XML electrónico");
                ride.setOnAction(e -> openRetentionDocument(item.documentId(), true));
                xml.setOnAction(e -> openRetentionDocument(item.documentId(), false));
                row.setContextMenu(new ContextMenu(ride, xml));
            });
            return row;
        });
    }

    /**
     * Looks the document up by id in a fresh repository. A missing record is reported as a
     * warning; an exception is reported as an error.
     */
    private void openRetentionDocument(long documentId, boolean pdf) {
        try {
            SriEmittedDocument document = new SriDocumentRepository().findById(documentId).orElse(null);
            if (document == null) {
                warn("El documento electrónico asociado a la retención no está disponible.");
                return;
            }
            openDocumentFile(document, pdf);
        } catch (Exception e) {
            showError("No fue posible abrir el comprobante de retención.", e);
        }
    }


    /**
     * Both menu items share the row and the flag; they differ only in whether the RIDE/PDF or the
     * stored XML is opened.
     */
    private ContextMenu buildRowMenu(Element row, boolean reimbursement) {
        MenuItem pdf = new MenuItem("Ver RIDE / PDF");
        MenuItem xml = new MenuItem("Ver XML electrónico");
        pdf.setOnAction(e -> openPurchaseDocument(row, reimbursement, true));
        xml.setOnAction(e -> openPurchaseDocument(row, reimbursement, false));
        return new ContextMenu(pdf, xml);
    }

    /**
     * A null result from findEmittedDocument covers both no match and more than one match, which
     * is why a single warning mentions both importing the document and keeping the correct key and
     * RUC.
     */
    private void openPurchaseDocument(Element row, boolean reimbursement, boolean pdf) {
        try {
            SriEmittedDocument document = findEmittedDocument(row, reimbursement);
            if (document == null) {
                warn("No se encontró un comprobante electrónico inequívoco en Documentos Tributarios para este registro ATS. Compruebe que esté importado y que conserve la clave de acceso y el RUC correctos.");
                return;
            }
            openDocumentFile(document, pdf);
        } catch (Exception e) {
            showError("No fue posible localizar o abrir el comprobante electrónico.", e);
        }
    }

    /**
     * Requires desktop support. For the PDF view, a document with only XML still qualifies,
     * because SriPdfRenderService.viewablePdf produces the viewable file from it; the XML view
     * requires stored XML. Either path must be an existing regular file before the system viewer
     * is called.
     */
    private void openDocumentFile(SriEmittedDocument document, boolean pdf) throws Exception {
        if (!java.awt.Desktop.isDesktopSupported()) {
            warn("Este equipo no permite abrir archivos mediante el visor del sistema.");
            return;
        }
        final Path file;
        if (pdf) {
            if (!document.hasPdf() && !document.hasXml()) {
                warn("El comprobante no tiene PDF ni XML disponible para generar RIDE.");
                return;
            }
            file = new SriPdfRenderService().viewablePdf(document);
        } else {
            if (!document.hasXml()) {
                warn("El comprobante vinculado no tiene XML electrónico almacenado.");
                return;
            }
            file = Path.of(document.xmlPath());
        }
        if (!Files.isRegularFile(file)) {
            warn("El archivo del comprobante no está disponible en la ubicación registrada: " + file);
            return;
        }
        java.awt.Desktop.getDesktop().open(file.toFile());
    }

    /**
     * Finds the single emitted document behind a purchase or reimbursement row. Access key, issuer
     * RUC and document number must be non-blank, and the open document must name an informant. SQL
     * narrows candidates by key and issuer; each candidate is then loaded and kept only if its
     * normalized number equals the row's. Two different ids matching returns null.
     */
    private SriEmittedDocument findEmittedDocument(Element row, boolean reimbursement) throws Exception {
        if (row == null || document == null) return null;
        String accessKey = text(row, reimbursement ? "autorizacionReemb" : "autorizacion").trim();
        String issuerRuc = text(row, reimbursement ? "idProvReemb" : "idProv").trim();
        String documentNumber = reimbursement
                ? text(row, "establecimientoReemb") + "-" + text(row, "puntoEmisionReemb") + "-" + text(row, "secuencialReemb")
                : documentNumber(row);
        if (accessKey.isBlank() || issuerRuc.isBlank() || documentNumber.isBlank()) return null;
        String informantRuc = document.header("IdInformante");
        if (informantRuc.isBlank()) return null;

        // El RUC aparece dos veces porque la búsqueda abarca comprobantes emitidos o recibidos.
        final java.util.List<Long> ids = new java.util.ArrayList<>();
        final String sql = """
                SELECT id FROM sri_emitted_documents
                 WHERE (access_key=? OR authorization_number=?)
                   AND issuer_ruc=?
                   AND (company_ruc=? OR recipient_id=?)
                """;
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The same access key is bound to the first two placeholders because a stored row may
            // carry it in either access_key or authorization_number.
            ps.setString(1, accessKey); ps.setString(2, accessKey);
            ps.setString(3, issuerRuc); ps.setString(4, informantRuc); ps.setString(5, informantRuc);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) ids.add(rs.getLong(1)); }
        }
        SriEmittedDocument found = null;
        SriDocumentRepository repository = new SriDocumentRepository();
        for (Long id : ids) {
            SriEmittedDocument candidate = repository.findById(id).orElse(null);
            if (candidate == null) continue;
            // Comparing normalized numbers lets "001-002-000000152" on the row match a stored
            // number written with other separators or extra leading zeros.
            if (!normalizeDocumentNumber(candidate.documentNumber()).equals(normalizeDocumentNumber(documentNumber))) continue;
            if (found != null && !Objects.equals(found.id(), candidate.id())) return null; // nunca abrir por aproximación
            found = candidate;
        }
        return found;
    }

    /**
     * Keeps digits only and strips leading zeros, leaving one zero if nothing else remains.
     * "001-002-000000152" becomes "1002000000152", "000" becomes "0", and null becomes an empty
     * string.
     */
    private String normalizeDocumentNumber(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "").replaceFirst("^0+(?!$)", "");
    }

    /**
     * Requires a company and 1..999 establishments before asking to leave the current document, so
     * invalid input never triggers the save prompt.
     */
    private void createNewAts() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { warn("Seleccione o registre una empresa."); return; }
        int stores = parseIntOr(establishmentsField.getText(), 1);
        if (stores < 1 || stores > 999) { warn("Ingrese entre 1 y 999 establecimientos."); return; }
        if (document != null && !canLeave()) return;
        try {
            // The new document takes year and month from the combos. syncRimpeHeader then adds or
            // removes regimenMicroempresa to match the periodicity choice.
            document = AtsXmlDocument.create(company.primaryId(), company.name(),
                    yearCombo.getValue(), monthCombo.getValue(), stores);
            ignoredGroupKeys.clear();
            syncRimpeHeader();
            document.setGeneratedFromSri(false);
            warnings = List.of();
            activeAtsLabel.setText("Nuevo trabajo · " + company.primaryId() + " · " + periodLabel());
            // savedHash is set to null so the new document counts as unsaved until a draft is
            // written.
            savedHash = null; updateDraftStatus(); refreshTables(); tabs.getSelectionModel().selectFirst();
        } catch (Exception exception) {
            showError("No fue posible crear el nuevo trabajo ATS.", exception);
        }
    }

    /**
     * Reloads the active companies and reselects the previous one by primaryId, since the new list
     * holds new Company instances that the old value would not match.
     */
    private void refreshCompanies() {
        String selectedRuc = companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        companyCombo.getItems().setAll(companyRepository.listActive());
        // Obliga sincronización completa del ListView interno y evita mantener
        // una instancia antigua celeste/seleccionada después de editar una empresa.
        companyCombo.getSelectionModel().clearSelection();
        companyCombo.setValue(null);
        if (!selectedRuc.isBlank()) {
            for (var company : companyCombo.getItems()) {
                if (selectedRuc.equals(company.primaryId())) { companyCombo.setValue(company); break; }
            }
        }
        companyCombo.setPromptText("Seleccione una empresa");
        // A refreshed company list may change the selected RUC, so the lazy caches are dropped.
        resetReceivedAndControl();
    }

    /** Punto de refresco externo; este panel no requiere ninguna acción. */
    public void refreshSharedCompanies() { }

    /**
     * Saves a company with an optional document folder, which is null when left blank.
     * companyCombo is cleared before refreshCompanies, so no company is reselected afterwards and
     * the user must pick one.
     */
    private void showNewCompanyDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Nueva empresa · maestro compartido SRI/ATS");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane(); grid.setPadding(new Insets(14)); grid.setHgap(10); grid.setVgap(8);
        TextField rucField = new TextField();
        TextField nameField = new TextField();
        TextField folderField = new TextField();
        folderField.setEditable(false);
        Button browse = new Button("Seleccionar carpeta");
        browse.getStyleClass().add("secondary-button");
        browse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Carpeta de documentos SRI");
            java.io.File dir = chooser.showDialog(stage);
            if (dir != null) folderField.setText(dir.getAbsolutePath());
        });
        grid.add(new Label("RUC / identificación"), 0, 0); grid.add(rucField, 1, 0);
        grid.add(new Label("Razón social"), 0, 1); grid.add(nameField, 1, 1);
        grid.add(new Label("Carpeta documentos (opcional)"), 0, 2); grid.add(folderField, 1, 2); grid.add(browse, 2, 2);
        dialog.getDialogPane().setContent(grid); styleDialog(dialog);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            Path folder = folderField.getText().isBlank() ? null : Path.of(folderField.getText());
            companyRepository.save(rucField.getText(), nameField.getText(), folder);
            companyCombo.setValue(null);
            refreshCompanies();
            info("Empresa guardada. Selecciónela en la lista antes de iniciar un trabajo ATS.");
        } catch (Exception exception) {
            showError("No fue posible guardar la empresa.", exception);
        }
    }


    /**
     * Synchronous reload used after toggling or editing a received retention. Header values of the
     * open document override the combos, and parse failures fall back to the combo values.
     */
    private void reloadReceivedRetentions() {
        String companyRuc = document != null ? document.header("IdInformante") :
                companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        int year = document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue();
        int month = document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue();
        boolean semiannual = document != null ? document.isSemiannual() : isSemiannual();
        receivedRetentionsTable.setItems(FXCollections.observableArrayList(
                retentionControl.list(companyRuc, year, month, "RECIBIDO", semiannual)));
    }

    /**
     * Flips the inclusion flag stored by retentionControl for the whole document id. The open ATS
     * is not touched, which is why the message asks the user to regenerate.
     */
    private void toggleRetentionIncluded() {
        var row = receivedRetentionsTable.getSelectionModel().getSelectedItem();
        if (row == null) { warn("Seleccione una retención recibida."); return; }
        boolean nextInclusion = !row.included();
        if (!confirm("Se va a " + (nextInclusion ? "incluir" : "excluir") +
                " del ATS el comprobante " + row.retentionDocument() +
                ". El XML fuente no será eliminado. ¿Continuar?")) return;
        try {
            retentionControl.setIncluded(row.documentId(), nextInclusion);
            reloadReceivedRetentions();
            info("Retención " + (nextInclusion ? "incluida en" : "excluida del") +
                    " ATS. Vuelva a generar el anexo para aplicar el cambio.");
        } catch (Exception exception) {
            showError("No fue posible cambiar la inclusión de la retención.", exception);
        }
    }

    /**
     * Lines with a non-positive lineId are treated as not editable. The three amount fields are
     * parsed with AtsXmlDocument.num before updateLine stores them.
     */
    private void editReceivedRetention() {
        var selected = receivedRetentionsTable.getSelectionModel().getSelectedItem();
        if (selected == null) { warn("Seleccione una retención recibida."); return; }
        if (selected.lineId() <= 0) { warn("La retención seleccionada no contiene una línea editable."); return; }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage); dialog.setTitle("Editar retención recibida");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField code = new TextField(selected.retentionCode());
        TextField base = new TextField(AtsXmlDocument.money(selected.base()));
        TextField pct = new TextField(AtsXmlDocument.money(selected.percentage()));
        TextField retained = new TextField(AtsXmlDocument.money(selected.retained()));
        GridPane grid = new GridPane(); grid.setPadding(new Insets(14)); grid.setHgap(10); grid.setVgap(8);
        grid.addRow(0,new Label("Código:"),code); grid.addRow(1,new Label("Base:"),base);
        grid.addRow(2,new Label("Porcentaje:"),pct); grid.addRow(3,new Label("Valor retenido:"),retained);
        dialog.getDialogPane().setContent(grid); styleDialog(dialog);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            retentionControl.updateLine(selected, code.getText(), AtsXmlDocument.num(base.getText()),
                    AtsXmlDocument.num(pct.getText()), AtsXmlDocument.num(retained.getText()));
            reloadReceivedRetentions();
            info("Retención actualizada. Vuelva a generar el ATS para aplicar los valores.");
        } catch (Exception exception) { showError("No fue posible editar la retención recibida.", exception); }
    }


    /**
     * Stores the chosen PDFs under the current company and period, then clears the caches and
     * forces a background analysis so the new files appear.
     */
    private void importPeriodPdfs() {
        String companyRuc = document != null ? document.header("IdInformante")
                : companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        if (companyRuc.isBlank()) { warn("Seleccione una empresa o abra un ATS."); return; }
        int year = document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue();
        int month = document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Cargar declaraciones PDF 103/104");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Formularios SRI PDF", "*.pdf"));
        var selected = chooser.showOpenMultipleDialog(stage);
        if (selected == null || selected.isEmpty()) return;
        try {
            periodStorage.importFiles(companyRuc, year, month, selected.stream().map(java.io.File::toPath).toList());
            resetReceivedAndControl();
            refreshPeriodControl(true);
            info("PDF cargados correctamente. El análisis del período se ejecutará en segundo plano.");
        } catch (Exception exception) {
            showError("No fue posible guardar/analizar las declaraciones del período.", exception);
        }
    }

    /**
     * Forces a period-control reload regardless of the cache key.
     */
    private void refreshPeriodControlNow() {
        refreshPeriodControl(true);
    }

    /**
     * Opens the selected control PDF with the system viewer, or shows its path when the desktop
     * API is unavailable.
     */
    private void openControlPdf() {
        var selected = periodControlTable.getSelectionModel().getSelectedItem();
        if (selected == null || selected.file() == null) { warn("Seleccione un PDF de control."); return; }
        try {
            if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().open(selected.file().toFile());
            else info("Archivo: " + selected.file());
        } catch (Exception exception) { showError("No fue posible abrir el PDF de control.", exception); }
    }

    /**
     * Platform.runLater queues the dialog on the FX thread to run after the current menu event has
     * finished.
     */
    private void openAtsSettings() {
        javafx.application.Platform.runLater(this::showAtsSettingsDialog);
    }

    /**
     * Shows the settings dialog and refreshes the tables afterwards, since catalog changes can
     * alter document descriptions and validation counts.
     */
    private void showAtsSettingsDialog() {
        try {
            new AtsSettingsDialog(stage, catalogService, referenceCatalog).show();
            refreshTables();
        } catch (Throwable throwable) {
            // Without a message the full class name is shown; otherwise the simple class name
            // prefixes the message.
            String message = throwable.getMessage() == null
                    ? throwable.getClass().getName()
                    : throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    "No fue posible abrir Configuración ATS.\n\nDetalle: " + message,
                    ButtonType.OK);
            if (stage != null) alert.initOwner(stage);
            alert.setTitle("Configuración ATS");
            alert.setHeaderText("No se pudo abrir Configuración ATS");
            applyStylesheet(alert);
            alert.showAndWait();
        }
    }

    private void openActiveCatalog() {
        try {
            // The period comes from the document headers when one is open, otherwise from the
            // combos. An invalid month makes LocalDate.of throw, and the outer catch reports it.
            LocalDate period = LocalDate.of(document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue(),
                    document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue(), 1);
            // The catalog is chosen for the last day of the period month; for example, month 4
            // resolves to day 30 of that month.
            LocalDate reference = period.withDayOfMonth(period.lengthOfMonth());
            // An imported catalog active on that day wins. Otherwise the bundled reference catalog
            // is materialized; its checked exception is wrapped so the lambda compiles, and the
            // outer catch reports it.
            Path path = catalogService.activeImportedCatalog(reference)
                    .orElseGet(() -> {
                        try { return referenceCatalog.materialize(); }
                        catch (Exception exception) { throw new RuntimeException(exception); }
                    });
            if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop().open(path.toFile());
            else info("Catálogo disponible en: " + path);
        } catch (Exception exception) {
            showError("No fue posible abrir el catálogo ATS vigente.", exception);
        }
    }

    /**
     * Generates a fresh ATS from stored SRI documents for the selected company and period. The
     * semiannual flag comes from the periodicity combo.
     */
    private void createFromSri() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { warn("Seleccione una empresa registrada en Gestión 360."); return; }
        int stores = parseIntOr(establishmentsField.getText(), 1);
        if (stores < 1 || stores > 999) { warn("Ingrese entre 1 y 999 establecimientos."); return; }
        // canLeave runs only after the inputs pass, and it returns true immediately when no
        // document is open.
        if (!canLeave()) return;
        try {
            AtsSriGeneratorService.GenerationResult result = sriGenerator.generate(company.primaryId(), company.name(),
                    yearCombo.getValue(), monthCombo.getValue(), stores, isSemiannual());
            document = result.ats();
            ignoredGroupKeys.clear();
            // Generator notes become the warnings list, so they head every later validation list.
            warnings = result.notes(); activeAtsLabel.setText("Generado desde la base SRI · " + company.primaryId() + " · " + periodLabel());
            savedHash = null; updateDraftStatus(); refreshTables(); tabs.getSelectionModel().selectFirst();
            // Al generar solo se advierte que existen pendientes.
            long pdfAirIssues = warnings.stream()
                    .filter(issue -> issue.severity() == AtsValidationIssue.Severity.ERROR
                            && "Retenciones PDF".equalsIgnoreCase(issue.section()))
                    .count();
            long pendingReceived = pendingReceivedGroups().size();
            // ERROR issues in the "Retenciones PDF" section and unresolved received groups are
            // counted separately so the warning can list each kind. The generated draft stays open
            // either way.
            if (pdfAirIssues > 0 || pendingReceived > 0) {
                warn("El borrador ATS fue construido con controles pendientes."
                        + (pdfAirIssues > 0 ? "\n• " + pdfAirIssues + " control(es) de retenciones emitidas PDF/RIDE por completar." : "")
                        + (pendingReceived > 0 ? "\n• " + pendingReceived + " grupo(s) de retenciones recibidas sin venta cargada. Use Resolver pendientes ATS para incorporarlas sin reconstruir toda la factura." : "")
                        + "\n\nPuede guardar el borrador; la exportación definitiva volverá a comprobar estos pendientes.");
            }
        } catch (Exception exception) { showError("No fue posible construir el ATS desde los documentos SRI.", exception); }
    }

    private void importAtsXml() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar ATS existente");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("ATS XML o ZIP", "*.xml", "*.zip"),
                new FileChooser.ExtensionFilter("Todos", "*.*"));
        java.io.File file = chooser.showOpenDialog(stage);
        // The file is chosen before canLeave, so cancelling the chooser never shows the save
        // prompt.
        if (file == null || !canLeave()) return;
        try {
            // parseAny accepts XML or ZIP input, and the generated-from-SRI flag is cleared for
            // imported files.
            document = AtsXmlDocument.parseAny(file.toPath());
            ignoredGroupKeys.clear();
            document.setGeneratedFromSri(false);
            // syncControlsFromDocument moves the combos to the imported period and company. That
            // also fires their listeners, which reset the lazy caches.
            warnings = List.of(); syncControlsFromDocument();
            activeAtsLabel.setText("Importado para edición · " + file.getAbsolutePath());
            savedHash = null; updateDraftStatus(); refreshTables(); tabs.getSelectionModel().selectFirst();
        } catch (Exception exception) {
            showError("No fue posible importar el ATS. Verifique que el archivo tenga raíz <iva>.", exception);
        }
    }

    /**
     * Writes an empty Excel template through AtsExcelTemplateService to the chosen path.
     */
    private void exportEmptyTemplate() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar plantilla vacía ATS");
        chooser.setInitialFileName("PLANTILLA_ATS_CONTAPRO.xlsx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        java.io.File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try { new AtsExcelTemplateService().exportEmpty(file.toPath());
            info("Plantilla ATS creada: " + file.getAbsolutePath()
                    + "\n\nComplete INFORMANTE, COMPRAS, RETENCIONES AIR, VENTAS y demás secciones aplicables. Conserve los encabezados y los códigos como texto.");
        } catch (Exception exception) { showError("No fue posible crear la plantilla vacía ATS.", exception); }
    }

    /**
     * Same flow as exportEmptyTemplate, but the workbook carries example rows.
     */
    private void exportExampleTemplate() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar plantilla ATS con datos de ejemplo");
        chooser.setInitialFileName("PLANTILLA_ATS_CONTAPRO_EJEMPLOS.xlsx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        java.io.File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try { new AtsExcelTemplateService().exportExample(file.toPath());
            info("Plantilla ATS con ejemplos creada: " + file.getAbsolutePath()
                    + "\n\nLos datos son ficticios. Antes de importar, sustituya el RUC del informante por el de una empresa activa y complete los datos reales. Conserve los encabezados y los códigos como texto.");
        } catch (Exception exception) { showError("No fue posible crear la plantilla ATS con ejemplos.", exception); }
    }

    /**
     * Loads the workbook into a preview first. Nothing in the pane changes unless the informant
     * RUC belongs to an active company, matches any selected company, and the user confirms.
     */
    private void importExcelTemplate() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar plantilla ATS completada");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        java.io.File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try {
            AtsExcelTemplateService.Preview preview = new AtsExcelTemplateService().load(file.toPath());
            // When no company is selected, only the active-company check applies and the owner
            // found by RUC becomes the selection.
            SriCompanyRepository.Company selected = companyCombo.getValue();
            SriCompanyRepository.Company owner = companyCombo.getItems().stream()
                    .filter(company -> company.primaryId().equals(preview.ats().header("IdInformante")))
                    .findFirst().orElse(null);
            if (owner == null) {
                warn("El RUC informante del Excel no está registrado como empresa activa. Registre o refresque la empresa antes de importar.");
                return;
            }
            if (selected != null && !selected.primaryId().equals(preview.ats().header("IdInformante"))) {
                warn("El RUC de la plantilla no corresponde al contribuyente seleccionado. No se importó ningún registro.");
                return;
            }
            // At most eight preview warnings are shown. The join places bullets only between
            // items, so the first item has none.
            String notes = preview.warnings().isEmpty() ? "Sin observaciones previas."
                    : String.join("\n• ", preview.warnings().stream().limit(8).toList());
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Vista previa: " + preview.summary() + "\n\n" + notes
                            + "\n\n¿Cargar estos registros en ATS para revisar y validar?",
                    ButtonType.YES, ButtonType.NO);
            confirm.initOwner(stage);
            confirm.setHeaderText("Importación ATS · " + preview.ats().header("IdInformante") + " · "
                    + preview.ats().header("Anio") + "/" + preview.ats().header("Mes"));
            // The confirmation comes before canLeave, so a declined preview never prompts to save
            // the current work.
            if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES || !canLeave()) return;

            // The owner company is selected before the document is replaced, so the listener's
            // cache reset runs against the new selection.
            companyCombo.setValue(owner);
            document = preview.ats();
            ignoredGroupKeys.clear();
            // Each preview warning becomes an ADVERTENCIA issue under "Plantilla Excel" so that it
            // shows in the validation table.
            warnings = preview.warnings().stream()
                    .map(message -> new AtsValidationIssue(AtsValidationIssue.Severity.ADVERTENCIA,
                            "Plantilla Excel", "Importación", message))
                    .toList();
            syncControlsFromDocument();
            savedHash = null;
            activeAtsLabel.setText("Importado de plantilla Excel · " + file.getName());
            updateDraftStatus();
            refreshTables();
            tabs.getSelectionModel().selectFirst();
        } catch (Exception exception) {
            showError("No fue posible importar la plantilla ATS. Revise los encabezados, fechas, importes y relaciones entre compras y retenciones.", exception);
        }
    }
    /**
     * Lists the drafts of the selected company and loads the chosen year/month. A draft removed
     * between listing and loading is reported as missing.
     */
    private void openDraft() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { warn("Seleccione una empresa."); return; }
        if (!canLeave()) return;
        try {
            List<AtsDraftStorage.DraftInfo> drafts = draftStorage.list(company.primaryId());
            if (drafts.isEmpty()) { info("No existen borradores guardados para el contribuyente seleccionado."); return; }
            // The first listed draft is preselected; cancelling the choice leaves the current
            // document open.
            ChoiceDialog<AtsDraftStorage.DraftInfo> dialog = new ChoiceDialog<>(drafts.get(0), drafts);
            dialog.initOwner(stage); dialog.setTitle("Abrir borrador ATS");
            dialog.setHeaderText("Borradores disponibles · " + company.name());
            dialog.setContentText("Año y mes:"); styleDialog(dialog);
            Optional<AtsDraftStorage.DraftInfo> selected = dialog.showAndWait();
            if (selected.isEmpty()) return;
            AtsDraftStorage.DraftInfo info = selected.get();
            AtsXmlDocument loaded = draftStorage.load(company.primaryId(), info.year(), info.month());
            if (loaded == null) { warn("El borrador seleccionado ya no existe."); return; }
            document = loaded;
            ignoredGroupKeys.clear();
            warnings = List.of(); syncControlsFromDocument();
            activeAtsLabel.setText("Borrador local · " + info.year() + "-" + String.format("%02d", info.month()));
            // savedHash is taken from the loaded content, so a freshly opened draft counts as
            // saved until it is edited.
            savedHash = currentHash(); updateDraftStatus(); refreshTables(); tabs.getSelectionModel().selectFirst();
        } catch (Exception exception) { showError("No fue posible abrir el borrador.", exception); }
    }

    /**
     * Returns true when there is no document, so confirmLeave can proceed. Header values are
     * pushed from the combos before saving, and a failure returns false so the caller keeps the
     * document open.
     */
    private boolean saveDraftInternal() {
        if (document == null) return true;
        try {
            pushControlsToDocument();
            Path path = draftStorage.save(document);
            savedHash = currentHash();
            activeAtsLabel.setText("Borrador guardado · " + path);
            updateDraftStatus();
            return true;
        } catch (Exception exception) {
            showError("No fue posible guardar el borrador. El trabajo permanece abierto.", exception);
            return false;
        }
    }

    private void saveDraft() {
        if (!requireDocument()) return;
        if (saveDraftInternal()) info("Borrador ATS guardado correctamente.");
    }

    /**
     * Hash failures are rethrown as IllegalStateException, which confirmLeave catches in order to
     * cancel the leave.
     */
    private String currentHash() {
        if (document == null) return "";
        try { return document.contentSha256(); }
        catch (Exception exception) { throw new IllegalStateException("No fue posible comprobar los cambios del ATS", exception); }
    }

    /**
     * A null savedHash means unsaved without computing a hash. Otherwise any content difference
     * counts, including header values pushed from the combos.
     */
    private boolean hasUnsavedChanges() {
        if (document == null) return false;
        return savedHash == null || !savedHash.equals(currentHash());
    }

    /**
     * The label tests only whether savedHash is set, so it shows "Guardado" after any successful
     * save or draft open rather than comparing content live.
     */
    private void updateDraftStatus() {
        draftStatusLabel.setText(document == null ? "" :
                savedHash == null ? "● Cambios sin guardar" : "✓ Guardado");
    }

    /**
     * Every action that replaces the document calls this before assigning the new one.
     */
    private boolean canLeave() {
        return confirmLeave();
    }

    /** Confirma si se puede abandonar el ATS activo, ofreciendo guardar los cambios pendientes. */
    public boolean confirmLeave() {
        // No document means nothing to lose. A hash failure cancels the leave rather than risk
        // dropping work.
        if (document == null) return true;
        try {
            if (!hasUnsavedChanges()) return true;
        } catch (Exception exception) {
            showError("No se pudo comprobar si el ATS tiene cambios pendientes; se cancela la salida para proteger el trabajo.", exception);
            return false;
        }

        // These custom ButtonTypes are compared by identity below, so the answer must be checked
        // against these same instances.
        ButtonType saveExit = new ButtonType("Sí, guardar borrador", ButtonBar.ButtonData.YES);
        ButtonType exitWithoutSaving = new ButtonType("No guardar", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Existen cambios en el ATS que no están guardados. ¿Desea guardar el trabajo antes de salir?",
                saveExit, exitWithoutSaving, ButtonType.CANCEL);
        alert.initOwner(stage);
        alert.setTitle("Salir del módulo ATS");
        alert.setHeaderText("Cambios pendientes de guardar");
        applyStylesheet(alert);
        // There are three outcomes. Save returns whether the draft write succeeded. Cancel or
        // closing the window keeps the document. "No guardar" needs a second OK before the caller
        // may discard the work.
        ButtonType answer = alert.showAndWait().orElse(ButtonType.CANCEL);
        if (answer == saveExit) return saveDraftInternal();
        if (answer != exitWithoutSaving) return false;

        Alert confirmExit = new Alert(Alert.AlertType.WARNING,
                "Si sale sin guardar, perderá los cambios no guardados.", ButtonType.OK, ButtonType.CANCEL);
        confirmExit.initOwner(stage);
        confirmExit.setTitle("Confirmar salida sin guardar");
        confirmExit.setHeaderText("¿Está seguro de salir sin guardar?");
        applyStylesheet(confirmExit);
        return confirmExit.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
    }

    /**
     * Opens the purchase editor for the issue selected in the validation table. Only issues whose
     * lowercased section contains "compra" or "retencion" are handled, so "Retenciones PDF"
     * qualifies.
     */
    private void openSelectedIssue() {
        AtsValidationIssue issue = validationTable.getSelectionModel().getSelectedItem();
        if (issue == null) { warn("Seleccione primero una validación."); return; }
        if (document == null) { warn("No existe un ATS abierto."); return; }
        String section = issue.section() == null ? "" : issue.section().toLowerCase(Locale.ROOT);
        if (!section.contains("compra") && !section.contains("retencion")) {
            info("La advertencia seleccionada no identifica una compra individual editable.");
            return;
        }
        String reference = issue.reference() == null ? "" : issue.reference();
        Element target = null;
        List<Element> matches = new ArrayList<>();
        // A purchase matches when its number equals the reference, or the reference starts with
        // the number plus a space (for example "001-002-152 codRetAir" for "001-002-152"), or the
        // message contains "número ", the number and a space. Exactly one match is required.
        for (Element row : document.purchases()) {
            String documentNumber = documentNumber(row);
            if (documentNumber.isBlank()) continue;
            // La referencia exacta evita seleccionar documentos cuyo número sea solo subcadena de otro.
            if (reference.equals(documentNumber) || reference.startsWith(documentNumber + " ")
                    || reference.startsWith(documentNumber + " cod")
                    || (issue.message() != null && issue.message().contains("número " + documentNumber + " "))) {
                matches.add(row);
            }
        }
        if (matches.size() == 1) {
            target = matches.get(0);
        }
        if (target == null) {
            warn(matches.isEmpty()
                    ? "No se encontró el documento que originó la advertencia. Revise la referencia y el ATS activo."
                    : "Se encontraron varias coincidencias. No se abrirá un documento ambiguo.");
            return;
        }
        // The Compras tab is found by its text; if no tab has that text, the first tab is selected
        // instead.
        tabs.getSelectionModel().select(tabs.getTabs().stream()
                .filter(tab -> "Compras".equals(tab.getText())).findFirst()
                .orElse(tabs.getTabs().get(0)));
        purchasesTable.getSelectionModel().select(target);
        purchasesTable.scrollTo(target);
        // After a confirmed edit, the tables refresh and validation runs again, which moves the
        // view to the last tab.
        if (editPurchase(target)) {
            refreshTables();
            runValidation();
        }
    }

    /**
     * Pushes combo values into the headers, then lists issues in a fixed order: stored warnings,
     * pending received groups, validator output and reconciliation.
     */
    private void runValidation() {
        if (!requireDocument()) return;
        pushControlsToDocument();
        List<AtsValidationIssue> issues = new ArrayList<>(warnings);
        issues.addAll(pendingIssues());
        issues.addAll(validator.validate(document));
        issues.addAll(reconciliation.compare(document));
        validationTable.setItems(FXCollections.observableArrayList(issues));
        // Counts every issue except INFO, so this figure can exceed the validator-only count that
        // refreshTables shows.
        observationsLabel.setText(Long.toString(issues.stream().filter(x -> x.severity() != AtsValidationIssue.Severity.INFO).count()));
        tabs.getSelectionModel().select(tabs.getTabs().get(tabs.getTabs().size() - 1));
    }

    /**
     * Builds the same issue list as runValidation without touching the UI. With no document, only
     * the stored warnings remain.
     */
    private List<AtsValidationIssue> collectIssues() {
        List<AtsValidationIssue> issues = new ArrayList<>(warnings);
        if (document != null) { issues.addAll(pendingIssues()); issues.addAll(validator.validate(document)); issues.addAll(reconciliation.compare(document)); }
        return issues;
    }

    /**
     * Collapses all pending groups into one ERROR with summed amounts. For example, two groups
     * retaining 10.00 and 5.50 of income yield "Ret. Renta pendiente: $15.50".
     */
    private List<AtsValidationIssue> pendingIssues() {
        List<AtsRetentionControlService.PendingReceivedGroup> pending = pendingReceivedGroups();
        if (pending.isEmpty()) return List.of();
        double income = pending.stream().mapToDouble(AtsRetentionControlService.PendingReceivedGroup::retainedIncome).sum();
        double vat = pending.stream().mapToDouble(AtsRetentionControlService.PendingReceivedGroup::retainedVat).sum();
        return List.of(new AtsValidationIssue(AtsValidationIssue.Severity.ERROR, "Ventas / retenciones recibidas", "Pendientes ATS",
                "Existen " + pending.size() + " grupo(s) de retenciones recibidas sin venta cargada o resumen ATS resuelto. Ret. Renta pendiente: $" + AtsXmlDocument.money(income) + " · Ret. IVA pendiente: $" + AtsXmlDocument.money(vat) + ". Use Resolver pendientes ATS."));
    }

    /**
     * Shows the summary dialog after pushing headers and recalculating totalVentas. Both tables
     * are rebuilt from the document each time refreshView runs. The chosen footer button triggers
     * the Excel or PDF export only after the dialog closes.
     */
    private void showSummaryTalon() {
        if (!requireDocument()) return;
        pushControlsToDocument();
        document.recalculateTotalVentas();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("CONTAPRO GESTIÓN 360 · Talón ATS");
        dialog.setHeaderText("TALÓN ATS · " + periodLabel());
        ButtonType excelButton = new ButtonType("Exportar resumen Excel", ButtonBar.ButtonData.OTHER);
        ButtonType saveButton = new ButtonType("Guardar / imprimir PDF", ButtonBar.ButtonData.OTHER);
        // Both export buttons use ButtonData.OTHER and are told apart by instance after
        // showAndWait returns.
        dialog.getDialogPane().getButtonTypes().addAll(excelButton, saveButton, ButtonType.CLOSE);

        TableView<SummaryRow> summaryTable = new TableView<>();
        summaryTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        summaryTable.setPrefHeight(410);
        summaryTable.getColumns().addAll(
                summaryColumn("Cód.", SummaryRow::code, 80),
                summaryColumn("Transacción", SummaryRow::description, 250),
                summaryColumn("No. registros", row -> Integer.toString(row.count()), 120),
                summaryColumn("BI tarifa 0%", row -> money(row.base0()), 145),
                summaryColumn("BI tarifa diferente 0%", row -> money(row.baseNonZero()), 185),
                summaryColumn("BI No objeto IVA", row -> money(row.baseNoTax()), 160),
                summaryColumn("BI exenta", row -> money(row.baseExempt()), 135),
                summaryColumn("Valor IVA", row -> money(row.vat()), 135)
        );

        TableView<DetailRow> detailTable = new TableView<>();
        detailTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        detailTable.setPrefHeight(430);
        detailTable.getColumns().addAll(
                detailColumn("Fecha", DetailRow::date, 110),
                detailColumn("Origen", DetailRow::origin, 95),
                detailColumn("Identificación", DetailRow::identification, 145),
                detailColumn("Proveedor / cliente", DetailRow::name, 250),
                detailColumn("Tipo", DetailRow::type, 90),
                detailColumn("Documento / resumen", DetailRow::document, 185),
                detailColumn("Base 0%", row -> money(row.base0()), 120),
                detailColumn("Base gravada", row -> money(row.baseTaxed()), 130),
                detailColumn("No objeto", row -> money(row.baseNoTax()), 120),
                detailColumn("Exenta", row -> money(row.baseExempt()), 110),
                detailColumn("IVA", row -> money(row.vat()), 110),
                detailColumn("Ret. AIR/Renta", row -> money(row.retainedIncome()), 130),
                detailColumn("Ret. IVA", row -> money(row.retainedVat()), 120),
                detailColumn("Total base + IVA", row -> money(row.total()), 145)
        );

        GridPane detailPanel = new GridPane();
        detailPanel.setHgap(10); detailPanel.setVgap(5); detailPanel.setPadding(new Insets(10));
        detailPanel.getStyleClass().add("info-panel");

        // Selecting the first detail row fires the selection listener, which fills the detail
        // panel. With no rows, the panel receives the placeholder directly.
        Runnable refreshView = () -> {
            summaryTable.setItems(FXCollections.observableArrayList(buildSummaryRows()));
            detailTable.setItems(FXCollections.observableArrayList(buildDetailRows()));
            if (!detailTable.getItems().isEmpty()) detailTable.getSelectionModel().selectFirst();
            else showDetail(detailPanel, null);
        };
        Runnable updateDetail = () -> showDetail(detailPanel, detailTable.getSelectionModel().getSelectedItem());
        detailTable.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> updateDetail.run());

        // Refreshing recalculates totals and the main tables as well as the dialog, so edits made
        // elsewhere appear here.
        Button refreshButton = secondaryButton("Refrescar vista", () -> {
            document.recalculateTotalVentas();
            refreshTables();
            refreshView.run();
        });
        Button editButton = primaryButton("Editar documento seleccionado", () -> {
            DetailRow selected = detailTable.getSelectionModel().getSelectedItem();
            if (selected == null) { warn("Seleccione un documento del detalle."); return; }
            // Purchases go through the purchase editor and sales through AtsSaleEditDialog. Any
            // accepted change recalculates totals and rebuilds both the dialog tables and the main
            // tables.
            boolean changed = selected.isPurchase()
                    ? editPurchase(selected.element())
                    : com.pritelor.taxengine.modules.ats.ui.AtsSaleEditDialog.showSaleEditDialog(
                    stage, document, selected.element(), catalogService, "Editar venta ATS");
            if (changed) {
                document.recalculateTotalVentas();
                refreshTables();
                refreshView.run();
            }
        });

        detailTable.setRowFactory(tv -> {
            TableRow<DetailRow> row = new TableRow<>();
            row.itemProperty().addListener((obs, old, item) ->
                    row.setContextMenu(item == null || !item.isPurchase() ? null : buildRowMenu(item.element(), false)));
            // Double-click delegates to the edit button so that both paths share the same refresh
            // logic.
            row.setOnMouseClicked(e -> { if (e.getClickCount() == 2 && !row.isEmpty()) editButton.fire(); });
            return row;
        });

        VBox summaryPane = new VBox(10, new Label("RESUMEN HORIZONTAL POR TIPO DE DOCUMENTO"), summaryTable);
        summaryPane.setPadding(new Insets(10));
        VBox.setVgrow(summaryTable, Priority.ALWAYS);

        HBox actions = new HBox(8, editButton, refreshButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        VBox detailPane = new VBox(10, new Label("DETALLE VERTICAL POR DOCUMENTO / RESUMEN"), actions, detailTable, detailPanel);
        detailPane.setPadding(new Insets(10));
        VBox.setVgrow(detailTable, Priority.ALWAYS);

        // This local tabs shadows the pane's field inside this method; the dialog layout below
        // uses the local pane.
        TabPane tabs = new TabPane(new Tab("Resumen horizontal", summaryPane), new Tab("Detalle por documento", detailPane));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Label footer = new Label("RUC: " + document.header("IdInformante") + "   ·   "
                + document.header("razonSocial") + "   ·   Catálogo AIR: "
                + catalogService.activeCatalogLabel(periodEndDate()));
        footer.setWrapText(true); footer.getStyleClass().add("muted");
        VBox root = new VBox(10, footer, tabs);
        root.setPadding(new Insets(12));
        VBox.setVgrow(tabs, Priority.ALWAYS);
        dialog.getDialogPane().setContent(root);
        // The dialog is at most 1110x690 pixels and shrinks to 78% and 73% of the primary screen's
        // visible bounds on smaller screens.
        dialog.getDialogPane().setPrefSize(Math.min(1110, Screen.getPrimary().getVisualBounds().getWidth() * .78),
                Math.min(690, Screen.getPrimary().getVisualBounds().getHeight() * .73));
        dialog.setResizable(true);
        // The app stylesheet is added when the resource exists; without it the dialog keeps
        // default styling.
        java.net.URL css = AtsWorkspacePane.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) dialog.getDialogPane().getStylesheets().add(css.toExternalForm());

        refreshView.run();
        // Button style classes are added once the dialog is shown, through lookupButton on the
        // dialog pane.
        dialog.setOnShown(e -> {
            Node excel = dialog.getDialogPane().lookupButton(excelButton);
            if (excel != null) excel.getStyleClass().add("primary-button");
            Node pdf = dialog.getDialogPane().lookupButton(saveButton);
            if (pdf != null) pdf.getStyleClass().add("primary-button");
            Node close = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
            if (close != null) close.getStyleClass().add("secondary-button");
        });
        // Export runs after the dialog closes; CLOSE or a missing result does nothing.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == excelButton) exportSummaryExcel();
        else if (result.isPresent() && result.get() == saveButton) exportTalonPdf();
    }

    /**
     * Writes the summary PDF through AtsTalonPdfService, then offers to open it.
     */
    private void exportTalonPdf() {
        if (!requireDocument()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar talón resumen ATS en PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Documento PDF", "*.pdf"));
        chooser.setInitialFileName("CONTAPRO_Talon_ATS_" + document.header("IdInformante")
                + "_" + document.header("Anio") + "_" + document.header("Mes") + ".pdf");
        java.io.File selected = chooser.showSaveDialog(stage);
        if (selected == null) return;
        try {
            new AtsTalonPdfService().export(selected.toPath(), document);
            Alert opened = new Alert(Alert.AlertType.CONFIRMATION,
                    "Se generó el talón ATS en PDF. ¿Desea abrirlo para imprimirlo?\n\n" + selected.getAbsolutePath(),
                    ButtonType.YES, ButtonType.NO);
            opened.initOwner(stage); opened.setTitle("Talón ATS PDF"); opened.setHeaderText("Archivo PDF generado");
            applyStylesheet(opened);
            if (opened.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                // The file is opened only when the desktop supports the OPEN action; otherwise the
                // path is shown for manual printing.
                if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
                    java.awt.Desktop.getDesktop().open(selected);
                } else {
                    info("Abra el archivo PDF desde su lector para imprimirlo.\n" + selected.getAbsolutePath());
                }
            }
        } catch (Exception exception) {
            showError("No fue posible generar el talón PDF.", exception);
        }
    }

    /**
     * Groups purchases and sales by normalized tipoComprobante under keys prefixed "C|" or "V|",
     * so a code used on both sides forms two rows. LinkedHashMap keeps first-seen order, with
     * purchases before sales, and a TOTAL row with a blank code comes last. For example, a type 01
     * purchase with base0 100 and a type 04 purchase with base0 30 give rows 100 and -30 and a
     * TOTAL of 70.
     */
    private List<SummaryRow> buildSummaryRows() {
        if (document == null) return List.of();
        Map<String, GroupAccumulator> groups = new LinkedHashMap<>();
        for (Element row : document.purchases()) {
            String code = AtsCatalogService.normalizeDocumentCode(text(row, "tipoComprobante"));
            GroupAccumulator group = groups.computeIfAbsent("C|" + code, key -> new GroupAccumulator(code, "COMPRA · " + documentDescription(code)));
            group.accumulate(row, true);
        }
        for (Element row : document.sales()) {
            String code = AtsCatalogService.normalizeDocumentCode(text(row, "tipoComprobante"));
            GroupAccumulator group = groups.computeIfAbsent("V|" + code, key -> new GroupAccumulator(code, "VENTA · " + documentDescription(code)));
            group.accumulate(row, false);
        }
        List<SummaryRow> rows = new ArrayList<>();
        GroupAccumulator total = new GroupAccumulator("", "TOTAL");
        for (GroupAccumulator group : groups.values()) { rows.add(group.toSummaryRow()); total.addTotals(group); }
        rows.add(total.toSummaryRow());
        return rows;
    }

    /**
     * Builds one detail row per purchase and per sales summary; rows with code 04 carry negated
     * amounts. Totals add bases and IVA only, so ICE and retentions stay out of them.
     */
    private List<DetailRow> buildDetailRows() {
        if (document == null) return List.of();
        List<DetailRow> rows = new ArrayList<>();
        for (Element row : document.purchases()) {
            double sign = signOf(text(row, "tipoComprobante"));
            // A purchase's AIR retention sums valRetAir over the retentions whose parent is this
            // exact element, compared by reference.
            double financialIncome = sign * document.retentions().stream()
                    .filter(ref -> ref.purchase() == row)
                    .mapToDouble(ref -> num(ref.retention(), "valRetAir")).sum();
            // IVA retained is the sum of the six percentage fields; for example, 10.00 in
            // valRetBien10 plus 6.00 in valRetServ20 gives 16.00.
            double vatRetained = sign * (num(row, "valRetBien10") + num(row, "valRetServ20")
                    + num(row, "valorRetBienes") + num(row, "valRetServ50")
                    + num(row, "valorRetServicios") + num(row, "valRetServ100"));
            double base0 = sign * num(row, "baseImponible");
            double baseTaxed = sign * num(row, "baseImpGrav");
            double baseNoTax = sign * num(row, "baseNoGraIva");
            double baseExempt = sign * num(row, "baseImpExe");
            double vat = sign * num(row, "montoIva");
            rows.add(new DetailRow(row, true, text(row, "fechaEmision"), "COMPRA", text(row, "idProv"),
                    text(row, "denoProv"), text(row, "tipoComprobante"), documentNumber(row),
                    base0, baseTaxed, baseNoTax, baseExempt, vat, financialIncome, vatRetained,
                    base0 + baseTaxed + baseNoTax + baseExempt + vat));
        }
        for (Element row : document.sales()) {
            double sign = signOf(text(row, "tipoComprobante"));
            double base0 = sign * num(row, "baseImponible");
            double baseTaxed = sign * num(row, "baseImpGrav");
            double baseNoTax = sign * num(row, "baseNoGraIva");
            double vat = sign * num(row, "montoIva");
            // Sales rows have no date and no exempt base; this column describes the summary by its
            // numeroComprobantes value. This local String shadows the document field only from its
            // declaration to the end of the loop body.
            String document = "Resumen · " + text(row, "numeroComprobantes") + " comprobante(s)";
            rows.add(new DetailRow(row, false, "", "VENTA", text(row, "idCliente"), text(row, "DenoCli"),
                    text(row, "tipoComprobante"), document, base0, baseTaxed, baseNoTax, 0,
                    vat, sign * num(row, "valorRetRenta"), sign * num(row, "valorRetIva"),
                    base0 + baseTaxed + baseNoTax + vat));
        }
        return rows;
    }

    /**
     * Labels and values are parallel arrays of 14 entries each, so adding a field means adding it
     * to both at the same index.
     */
    private void showDetail(GridPane panel, DetailRow row) {
        panel.getChildren().clear();
        if (row == null) {
            panel.add(new Label("Seleccione un registro para ver su detalle."), 0, 0);
            return;
        }
        String[] labels = {"Origen", "Fecha", "Identificación", "Proveedor / cliente", "Tipo comprobante",
                "Documento / resumen", "Base 0%", "Base gravada", "No objeto IVA", "Base exenta",
                "IVA", "Ret. AIR / Renta", "Ret. IVA", "Total"};
        String[] values = {row.origin(), row.date(), row.identification(), row.name(), row.type(),
                row.document(), money(row.base0()), money(row.baseTaxed()), money(row.baseNoTax()),
                money(row.baseExempt()), money(row.vat()), money(row.retainedIncome()),
                money(row.retainedVat()), money(row.total())};
        for (int i = 0; i < labels.length; i++) {
            Label key = new Label(labels[i]); key.getStyleClass().add("field-label");
            Label value = new Label(values[i]); value.setWrapText(true);
            panel.add(key, 0, i); panel.add(value, 1, i);
        }
    }

    /**
     * Non-static so it can call the pane's text, num, parseIntOr and signOf helpers. There is one
     * instance per group plus one for the TOTAL row.
     */
    private final class GroupAccumulator {
        final String type;
        final String description;
        int count;
        double base0;
        double baseTaxed;
        double baseNoTax;
        double baseExempt;
        double vat;

        GroupAccumulator(String type, String description) { this.type = type; this.description = description; }

        void accumulate(Element row, boolean purchase) {
            // Each purchase counts as one document. A sales row counts its numeroComprobantes, at
            // least 1, so "5" adds 5 while "0" or unparsable text adds 1.
            int quantity = purchase ? 1 : Math.max(1, parseIntOr(text(row, "numeroComprobantes"), 1));
            count += quantity;
            // The sign comes from the group's type code, so every row in a code 04 group
            // subtracts.
            double sign = signOf(type);
            base0 += sign * num(row, "baseImponible");
            baseTaxed += sign * num(row, "baseImpGrav");
            baseNoTax += sign * num(row, "baseNoGraIva");
            // Sales have no exempt base, so only purchases add to it.
            if (purchase) baseExempt += sign * num(row, "baseImpExe");
            vat += sign * num(row, "montoIva");
        }

        /**
         * Adds group totals that are already signed, so the TOTAL row nets the negative groups.
         */
        void addTotals(GroupAccumulator other) {
            count += other.count; base0 += other.base0; baseTaxed += other.baseTaxed;
            baseNoTax += other.baseNoTax; baseExempt += other.baseExempt; vat += other.vat;
        }

        SummaryRow toSummaryRow() {
            return new SummaryRow(type, description, count, base0, baseTaxed, baseNoTax, baseExempt, vat);
        }
    }

    /**
     * Normalized code "04" yields -1 and every other code +1. Both the summary and the detail rows
     * multiply their amounts by it.
     */
    private double signOf(String documentType) {
        return "04".equals(AtsCatalogService.normalizeDocumentCode(documentType)) ? -1.0 : 1.0;
    }

    /**
     * Looks the code up in the DOCUMENT catalog valid at the period end; unknown codes read "Tipo
     * " plus the code.
     */
    private String documentDescription(String code) {
        return catalogService.options(AtsCatalogService.Category.DOCUMENT, periodEndDate()).stream()
                .filter(option -> option.code().equals(code))
                .map(AtsCatalogService.Option::description)
                .findFirst().orElse("Tipo " + code);
    }

    private String money(double value) { return AtsXmlDocument.money(value); }

    private TableColumn<SummaryRow, String> summaryColumn(String title, Function<SummaryRow, String> getter, double width) {
        TableColumn<SummaryRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(nullToEmpty(getter.apply(cell.getValue()))));
        column.setPrefWidth(width);
        return column;
    }

    private TableColumn<DetailRow, String> detailColumn(String title, Function<DetailRow, String> getter, double width) {
        TableColumn<DetailRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(nullToEmpty(getter.apply(cell.getValue()))));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * These grid helpers each place one row and return the next free row index, so calls can be
     * chained.
     */
    private int addSectionRow(GridPane grid, int rowIndex, String title) {
        Label label = new Label(title);
        label.getStyleClass().add("section-title");
        label.setMaxWidth(Double.MAX_VALUE);
        label.setPadding(new Insets(9, 6, 5, 6));
        grid.add(label, 0, rowIndex, 2, 1);
        return rowIndex + 1;
    }

    private int addTextRow(GridPane grid, int rowIndex, String title, String value) {
        Label key = new Label(title); key.getStyleClass().add("field-label");
        Label text = new Label(value == null ? "" : value); text.setWrapText(true);
        grid.add(key, 0, rowIndex); grid.add(text, 1, rowIndex);
        return rowIndex + 1;
    }

    private int addCountRow(GridPane grid, int rowIndex, String title, long count) {
        return addTextRow(grid, rowIndex, title, Long.toString(count));
    }

    /**
     * Money rows render as "$ " plus AtsXmlDocument.money, in bold.
     */
    private int addMoneyRow(GridPane grid, int rowIndex, String title, double amount) {
        Label key = new Label(title); key.getStyleClass().add("field-label");
        Label text = new Label("$ " + AtsXmlDocument.money(amount)); text.setStyle("-fx-font-weight: bold;");
        grid.add(key, 0, rowIndex); grid.add(text, 1, rowIndex);
        return rowIndex + 1;
    }

    /**
     * Document headers win over the combos. A month outside 1..12 makes LocalDate.of throw, and
     * today's date is returned instead.
     */
    private LocalDate periodEndDate() {
        int year = parseIntOr(document == null ? null : document.header("Anio"), yearCombo.getValue());
        int month = parseIntOr(document == null ? null : document.header("Mes"), monthCombo.getValue());
        try { LocalDate first = LocalDate.of(year, month, 1); return first.withDayOfMonth(first.lengthOfMonth()); }
        catch (Exception ignored) { return LocalDate.now(); }
    }

    /**
     * Exports the control summary with the full issue list from collectIssues, including pending
     * received groups. The file name pads the month to two digits, so Mes "7" yields "_07.xlsx".
     */
    private void exportSummaryExcel() {
        if (!requireDocument()) return;
        pushControlsToDocument();
        List<AtsValidationIssue> issues = collectIssues();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar resumen de control ATS");
        chooser.setInitialFileName("RESUMEN_ATS_" + document.header("Anio") + "_"
                + String.format("%02d", parseIntOr(document.header("Mes"), monthCombo.getValue())) + ".xlsx");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        java.io.File destination = chooser.showSaveDialog(stage);
        if (destination == null) return;
        try {
            summaryExport.export(document, issues, destination.toPath());
            info("Resumen ATS generado y validado correctamente: " + destination.getName());
        } catch (Exception exception) {
            showError("No fue posible generar o validar el resumen ATS.", exception);
        }
    }
    /**
     * Takes the RUC from the informant header or the selected company, and the semiannual mode
     * from the regimenMicroempresa header or the combo, then runs the pending wizard with
     * ignoredGroupKeys as the shared set.
     */
    private void resolvePendingReceived() {
        if (!requireDocument()) return;
        String companyRuc = nullToEmpty(document.header("IdInformante"));
        if (companyRuc.isBlank() && companyCombo.getValue() != null) companyRuc = companyCombo.getValue().primaryId();
        int year = parseIntOr(document.header("Anio"), yearCombo.getValue());
        int month = parseIntOr(document.header("Mes"), monthCombo.getValue());
        // Either source turns on the semiannual mode, so a document marked SI is treated as
        // semiannual even while the combo says Mensual.
        boolean semiannual = "SI".equalsIgnoreCase(document.header("regimenMicroempresa")) || isSemiannual();
        if (companyRuc.isBlank()) { warn("No se pudo determinar el RUC de la empresa para revisar las retenciones recibidas."); return; }
        if (PendingReceivedDialogs.showPendingReceivedWizard(stage, document, retentionControl, catalogService,
                companyRuc, year, month, semiannual, ignoredGroupKeys)) {
            // Totals are recalculated and the label extended only when the wizard reports a
            // change, so repeated successful runs append the suffix again.
            document.recalculateTotalVentas(); refreshTables();
            activeAtsLabel.setText(activeAtsLabel.getText() + " · pendientes ATS revisados");
        }
    }

    /**
     * Returns the unresolved received-retention groups for the document's company and period: the
     * groups listed by retentionControl, minus ignored keys, minus groups whose amounts the loaded
     * sales already cover.
     */
    private List<AtsRetentionControlService.PendingReceivedGroup> pendingReceivedGroups() {
        if (document == null) return List.of();
        String companyRuc = nullToEmpty(document.header("IdInformante"));
        if (companyRuc.isBlank() && companyCombo.getValue() != null) companyRuc = companyCombo.getValue().primaryId();
        if (companyRuc.isBlank()) return List.of();
        int year = parseIntOr(document.header("Anio"), yearCombo.getValue());
        int month = parseIntOr(document.header("Mes"), monthCombo.getValue());
        boolean semiannual = "SI".equalsIgnoreCase(document.header("regimenMicroempresa")) || isSemiannual();
        return retentionControl.pendingReceived(companyRuc, year, month, semiannual).stream()
                .filter(group -> !ignoredGroupKeys.contains(group.key()))
                .filter(group -> !isGroupResolved(group))
                .toList();
    }

    /**
     * Sums income and IVA retentions over every sale to the group's counterparty. The group is
     * resolved only if at least one such sale exists and both sums reach the group amounts within
     * 0.005. For example, sales totalling 12.496 cover a group of 12.50, since 12.501 is at least
     * 12.50.
     */
    private boolean isGroupResolved(AtsRetentionControlService.PendingReceivedGroup group) {
        if (document == null) return false;
        double income = 0, vat = 0; boolean found = false;
        for (Element sale : document.sales()) {
            if (group.counterpartyId().equals(text(sale, "idCliente"))) {
                found = true;
                // Suma las retenciones de todas las ventas del mismo cliente.
                income += num(sale, "valorRetRenta"); vat += num(sale, "valorRetIva");
            }
        }
        return found && income + .005 >= group.retainedIncome() && vat + .005 >= group.retainedVat();
    }

    /**
     * Pushes headers and recalculates totals before the readiness gates, so the checks see the
     * final values. The XML is written first and the summary afterwards, so a summary failure
     * leaves the XML already saved.
     */
    private void exportXml() {
        if (!requireDocument()) return;
        pushControlsToDocument();
        document.recalculateTotalVentas();
        if (!confirmExportReady()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar XML ATS");
        chooser.setInitialFileName(document.xmlFileName());
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML ATS", "*.xml"));
        java.io.File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try {
            document.saveXml(file.toPath());
            // This list leaves out pendingIssues, because confirmExportReady has already required
            // the pending groups to be empty.
            List<AtsValidationIssue> issues = new ArrayList<>(warnings);
            issues.addAll(validator.validate(document));
            issues.addAll(reconciliation.compare(document));
            // The summary is written beside the XML as RESUMEN_ATS_<Anio>_<MM>.xlsx.
            Path summaryPath = file.toPath().resolveSibling("RESUMEN_ATS_" + document.header("Anio") + "_"
                    + String.format("%02d", parseIntOr(document.header("Mes"), monthCombo.getValue())) + ".xlsx");
            summaryExport.export(document, issues, summaryPath);
            activeAtsLabel.setText("XML exportado · " + file.getAbsolutePath());
            info("XML ATS generado: " + file.getName() + "\nResumen de control: " + summaryPath.getFileName());
        } catch (Exception exception) { showError("No fue posible exportar el XML/resumen.", exception); }
    }

    /**
     * Applies three gates. Unresolved received groups block export even after the offered wizard,
     * and incomplete PDF/RIDE retentions block it outright. Any other ERROR issues only ask for
     * confirmation. Reconciliation issues are not checked here.
     */
    private boolean confirmExportReady() {
        List<AtsRetentionControlService.PendingReceivedGroup> pending = pendingReceivedGroups();
        if (!pending.isEmpty()) {
            // Declining or closing this alert skips the wizard, but the recheck below still blocks
            // the export.
            ButtonType resolve = new ButtonType("Resolver pendientes", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancel = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "Existen " + pending.size() + " grupo(s) de retenciones RECIBIDAS que no encuentran una venta cargada. "
                            + "No se exportará el ATS silenciosamente sin esos valores. Puede aplicarlas a una venta existente o crear un resumen ATS mínimo.",
                    resolve, cancel);
            alert.initOwner(stage); alert.setHeaderText("ATS · retenciones recibidas sin venta");
            if (alert.showAndWait().orElse(cancel) == resolve) {
                resolvePendingReceived();
            }
            // Rechecked after the wizard, so export continues only when every group is resolved or
            // ignored.
            if (!pendingReceivedGroups().isEmpty()) return false;
        }
        List<AtsValidationIssue> current = new ArrayList<>(warnings);
        current.addAll(validator.validate(document));
        // && binds tighter than ||, so this counts ERRORs that are either in "Retenciones" with a
        // reference containing codRetAir, or in "Retenciones PDF" with a reference equal to
        // codRetAir.
        long incompleteAirRetentions = current.stream()
                .filter(issue -> issue.severity() == AtsValidationIssue.Severity.ERROR
                        && ("Retenciones".equalsIgnoreCase(issue.section())
                        && issue.reference() != null && issue.reference().contains("codRetAir")
                        || "Retenciones PDF".equalsIgnoreCase(issue.section())
                        && "codRetAir".equalsIgnoreCase(issue.reference())))
                .count();
        long supportlessPdfRetentions = current.stream()
                .filter(issue -> issue.severity() == AtsValidationIssue.Severity.ERROR
                        && "Retenciones PDF".equalsIgnoreCase(issue.section())
                        && "documentoSustento".equalsIgnoreCase(issue.reference()))
                .count();
        // With no blocking retention issues, zero errors export directly and any other count asks
        // YES/NO; closing the alert counts as NO.
        if (incompleteAirRetentions <= 0 && supportlessPdfRetentions <= 0) {
            long errors = current.stream().filter(i -> i.severity() == AtsValidationIssue.Severity.ERROR).count();
            if (errors == 0) return true;
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "La validación preventiva detecta " + errors + " error(es). "
                            + "Puede exportar para continuar trabajando, pero el archivo podría ser rechazado por el SRI. ¿Exportar de todos modos?",
                    ButtonType.YES, ButtonType.NO);
            alert.initOwner(stage);
            return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
        }
        String details = (incompleteAirRetentions > 0
                ? "• " + incompleteAirRetentions + " control(es) con código AIR pendiente.\n" : "")
                + (supportlessPdfRetentions > 0
                ? "• " + supportlessPdfRetentions + " control(es) sin documento sustento vinculado al período ATS.\n" : "");
        Alert alert = new Alert(Alert.AlertType.WARNING,
                "Existen retenciones recuperadas desde PDF/RIDE que todavía no están completas:\n\n"
                        + details
                        + "\nRevise y complete estas retenciones antes de exportar el XML definitivo. Puede corregir el ATS directamente; si también tiene Documentos Tributarios, puede completar allí la información fuente.",
                ButtonType.OK);
        alert.initOwner(stage);
        alert.setHeaderText("ATS · retenciones pendientes");
        alert.showAndWait();
        return false;
    }

    /**
     * Edits eight raw header values with no validation. On OK, all of them are written back even
     * when unchanged, and the combos then follow the new headers.
     */
    private void editInformant() {
        if (!requireDocument()) return;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Datos del informante ATS");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane(); grid.setPadding(new Insets(14)); grid.setHgap(10); grid.setVgap(8);
        String[] headers = {"TipoIDInformante", "IdInformante", "razonSocial", "Anio", "Mes", "numEstabRuc", "totalVentas", "codigoOperativo"};
        Map<String, TextField> fields = new LinkedHashMap<>();
        int row = 0;
        for (String header : headers) {
            TextField field = new TextField(document.header(header));
            field.setPrefWidth(330);
            fields.put(header, field);
            grid.add(new Label(header), 0, row); grid.add(field, 1, row++);
        }
        dialog.getDialogPane().setContent(grid); styleDialog(dialog);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        fields.forEach((header, field) -> document.setHeader(header, field.getText()));
        syncControlsFromDocument(); refreshTables();
    }

    /**
     * The purchase element is created and given defaults first, so the editor works on it in
     * place. Cancelling, or an exception while opening the editor, removes it again.
     */
    private void addPurchase() {
        if (!requireDocument()) return;
        Element row = document.addPurchase(); applyPurchaseDefaults(row);
        try {
            if (!editPurchase(row)) document.remove(row);
        } catch (Throwable throwable) {
            document.remove(row);
            showError("No fue posible abrir el editor de compra ATS.", throwable);
        }
        refreshTables();
    }
    /**
     * Refreshes whether or not the editor reports a change.
     */
    private void editSelectedPurchase() { Element row = purchasesTable.getSelectionModel().getSelectedItem(); if (row != null) { editPurchase(row); refreshTables(); } }
    /**
     * The prompt appears only when a row is selected; the removal itself is delegated to
     * document.remove.
     */
    private void deleteSelectedPurchase() {
        Element row = purchasesTable.getSelectionModel().getSelectedItem();
        if (row != null && confirm("Eliminar la compra seleccionada y sus retenciones/reembolsos asociados?")) {
            document.remove(row); refreshTables();
        }
    }

    /**
     * Returns the editor's result; callers treat false as cancelled.
     */
    private boolean editPurchase(Element row) {
        return AtsPurchaseEditDialog.editPurchase(stage, document, row, catalogService);
    }

    /**
     * totalVentas is recalculated whether the new sale was kept or removed.
     */
    private void addSale() {
        if (!requireDocument()) return;
        Element row = document.addSale();
        applySaleDefaults(row);
        if (!com.pritelor.taxengine.modules.ats.ui.AtsSaleEditDialog.showSaleEditDialog(stage, document, row, catalogService, "Agregar venta ATS")) {
            document.remove(row);
        }
        document.recalculateTotalVentas();
        refreshTables();
    }
    /**
     * Each sale action recalculates totalVentas, because sales amounts feed that header.
     */
    private void editSale() { Element row = salesTable.getSelectionModel().getSelectedItem(); if (row != null) { com.pritelor.taxengine.modules.ats.ui.AtsSaleEditDialog.showSaleEditDialog(stage, document, row, catalogService, "Editar venta ATS"); document.recalculateTotalVentas(); refreshTables(); } }
    private void deleteSale() { Element row = salesTable.getSelectionModel().getSelectedItem(); if (row != null && confirm("Eliminar el resumen de venta seleccionado?")) { document.remove(row); document.recalculateTotalVentas(); refreshTables(); } }

    /**
     * Cancelled ranges and establishments follow the addPurchase pattern: create the element, edit
     * it through editFields, and remove it if the form is cancelled.
     */
    private void addAnulled() { if (!requireDocument()) return; Element row = document.addAnulled(); if (!editFields("Agregar comprobante anulado", row, cancelledSpecs)) document.remove(row); refreshTables(); }
    private void editAnulled() { Element row = cancelledTable.getSelectionModel().getSelectedItem(); if (row != null) { editFields("Editar comprobante anulado", row, cancelledSpecs); refreshTables(); } }
    private void deleteAnulled() { Element row = cancelledTable.getSelectionModel().getSelectedItem(); if (row != null && confirm("Eliminar el rango anulado seleccionado?")) { document.remove(row); refreshTables(); } }

    private void addEstablishment() { if (!requireDocument()) return; Element row = document.addSalesEstablishment(); if (!editFields("Agregar ventas por establecimiento", row, establishmentSpecs)) document.remove(row); refreshTables(); }
    private void editEstablishment() { Element row = establishmentsTable.getSelectionModel().getSelectedItem(); if (row != null) { editFields("Editar ventas por establecimiento", row, establishmentSpecs); refreshTables(); } }
    private void deleteEstablishment() { Element row = establishmentsTable.getSelectionModel().getSelectedItem(); if (row != null && confirm("Eliminar este resumen de establecimiento?")) { document.remove(row); refreshTables(); } }

    /**
     * A retention needs a parent purchase chosen through selectPurchase. The new element is
     * created under that purchase and removed if its editor is cancelled.
     */
    private void addRetention() {
        if (!requireDocument()) return;
        Element purchase = selectPurchase("Seleccione la compra a la que pertenece la retención");
        if (purchase == null) return;
        Element row = document.addRetention(purchase);
        if (!AtsRetentionEditDialog.editRetention(stage, document, row, catalogService)) document.remove(row);
        refreshTables();
    }
    private void editRetention() {
        AtsXmlDocument.RetentionRef selected = retentionsTable.getSelectionModel().getSelectedItem();
        if (selected != null) { AtsRetentionEditDialog.editRetention(stage, document, selected.retention(), catalogService); refreshTables(); }
    }
    private void deleteRetention() {
        AtsXmlDocument.RetentionRef selected = retentionsTable.getSelectionModel().getSelectedItem();
        if (selected != null && confirm("Eliminar la línea de retención seleccionada?")) { document.remove(selected.retention()); refreshTables(); }
    }

    /**
     * Same create-edit-remove flow as addRetention, using the generic form with
     * reimbursementSpecs.
     */
    private void addReimbursement() {
        if (!requireDocument()) return;
        Element purchase = selectPurchase("Seleccione la compra padre del reembolso");
        if (purchase == null) return;
        Element row = document.addReimbursement(purchase);
        if (!editFields("Agregar reembolso ATS", row, reimbursementSpecs)) document.remove(row);
        refreshTables();
    }
    private void editReimbursement() {
        AtsXmlDocument.ReimbursementRef selected = reimbursementsTable.getSelectionModel().getSelectedItem();
        if (selected != null) { editFields("Editar reembolso ATS", selected.reimbursement(), reimbursementSpecs); refreshTables(); }
    }
    private void deleteReimbursement() {
        AtsXmlDocument.ReimbursementRef selected = reimbursementsTable.getSelectionModel().getSelectedItem();
        if (selected != null && confirm("Eliminar el reembolso seleccionado?")) { document.remove(selected.reimbursement()); refreshTables(); }
    }

    /**
     * Lets the user pick one purchase from a searchable table. Returns null when the document has
     * no purchases or the dialog is cancelled.
     */
    private Element selectPurchase(String message) {
        List<Element> purchases = document.purchases();
        if (purchases.isEmpty()) { warn("Primero agregue una compra."); return null; }
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(stage);
        dialog.setTitle("Seleccionar compra ATS"); dialog.setHeaderText(message);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(1080, 650);

        TextField search = new TextField();
        search.setPromptText("Buscar por secuencial (ej. 152), documento, RUC/ID, proveedor o autorización…");
        search.setPrefWidth(820);
        TableView<Element> picker = new TableView<>();
        picker.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        picker.getColumns().addAll(
                purchaseColumn("Documento", this::documentNumber, 180),
                purchaseColumn("Fecha", x -> text(x, "fechaEmision"), 95),
                purchaseColumn("RUC / ID proveedor", x -> text(x, "idProv"), 145),
                purchaseColumn("Proveedor", x -> nullToEmpty(text(x, "denoProv")), 230),
                purchaseColumn("Base + IVA", x -> AtsXmlDocument.money(num(x, "baseNoGraIva") + num(x, "baseImponible")
                        + num(x, "baseImpGrav") + num(x, "baseImpExe") + num(x, "montoIva") + num(x, "montoIce")), 105),
                purchaseColumn("Autorización", x -> text(x, "autorizacion"), 285)
        );
        picker.setItems(FXCollections.observableArrayList(purchases));
        // The first row starts selected, so OK is enabled as soon as the dialog opens.
        if (!purchases.isEmpty()) picker.getSelectionModel().selectFirst();

        Runnable applySearch = () -> {
            String needle = search.getText() == null ? "" : search.getText().trim().toLowerCase(Locale.ROOT);
            // Every whitespace-separated term must appear in the row's combined text. For example,
            // "1790 152" matches a row whose supplier id contains 1790 and whose number contains
            // 152.
            String[] terms = needle.isBlank() ? new String[0] : needle.split("\\s+");
            List<Element> filtered = purchases.stream().filter(row -> {
                String hay = (documentNumber(row) + " " + text(row, "fechaEmision") + " "
                        + text(row, "idProv") + " " + nullToEmpty(text(row, "denoProv")) + " "
                        + text(row, "autorizacion") + " " + text(row, "secuencial")).toLowerCase(Locale.ROOT);
                for (String term : terms) if (!hay.contains(term)) return false;
                return true;
            }).toList();
            picker.setItems(FXCollections.observableArrayList(filtered));
            if (!filtered.isEmpty()) picker.getSelectionModel().selectFirst();
        };
        search.textProperty().addListener((obs, old, value) -> applySearch.run());
        picker.setRowFactory(tv -> {
            TableRow<Element> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Double-click fires the OK button, which is disabled while nothing is selected.
                if (event.getClickCount() == 2 && !row.isEmpty()
                        && dialog.getDialogPane().lookupButton(ButtonType.OK) instanceof ButtonBase ok) ok.fire();
            });
            return row;
        });

        Label help = new Label("Puede escribir solo el secuencial, por ejemplo 152, o combinar datos como RUC + secuencial. La lista se filtra mientras escribe.");
        help.setWrapText(true); help.getStyleClass().add("muted");
        VBox box = new VBox(10, new Label("Buscar compra"), search, help, picker);
        box.setPadding(new Insets(14)); VBox.setVgrow(picker, Priority.ALWAYS);
        dialog.getDialogPane().setContent(box);
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK stays disabled until a row is selected, so an OK result always carries a selected
        // purchase.
        if (okButton != null) okButton.disableProperty().bind(picker.getSelectionModel().selectedItemProperty().isNull());
        styleDialog(dialog); dialog.setOnShown(e -> search.requestFocus());
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return null;
        return picker.getSelectionModel().getSelectedItem();
    }

    /**
     * Generic editor with one text field per spec, prefilled from the row. Cancel returns false
     * without touching the element; OK writes every field back, changed or not.
     */
    private boolean editFields(String title, Element row, ColumnSpec[] specs) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage); dialog.setTitle(title);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        GridPane grid = new GridPane(); grid.setPadding(new Insets(12)); grid.setHgap(10); grid.setVgap(7);
        Map<ColumnSpec, TextField> fields = new LinkedHashMap<>();
        int rowIndex = 0;
        for (ColumnSpec spec : specs) {
            // "#formasDePago" shows all formaPago values under formasDePago, joined by ", ".
            TextField field = new TextField("#formasDePago".equals(spec.path)
                    ? String.join(", ", document.values(row, "formasDePago", "formaPago"))
                    : document.text(row, spec.path));
            field.setPrefWidth(360); fields.put(spec, field);
            Label label = new Label(spec.label); label.setWrapText(true);
            grid.add(label, 0, rowIndex); grid.add(field, 1, rowIndex++);
        }
        ScrollPane scroll = new ScrollPane(grid); scroll.setFitToWidth(true); scroll.setPrefViewportHeight(600); scroll.setPrefViewportWidth(610);
        dialog.getDialogPane().setContent(scroll); styleDialog(dialog);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;
        for (var entry : fields.entrySet()) {
            String value = entry.getValue().getText().trim();
            if ("#formasDePago".equals(entry.getKey().path)) {
                LinkedHashSet<String> methods = new LinkedHashSet<>();
                // Payment methods are split on commas, semicolons, pipes or spaces and kept in
                // first-seen order without duplicates, so "01, 20;01" stores 01 and 20.
                for (String method : value.split("[,;| ]+")) if (!method.isBlank()) methods.add(method.trim());
                document.replaceValues(row, "formasDePago", "formaPago", methods);
            } else {
                // Any path containing tipocomprobante, ignoring case, is stored in normalized code
                // form.
                if (entry.getKey().path.toLowerCase(Locale.ROOT).contains("tipocomprobante")) {
                    value = AtsCatalogService.normalizeDocumentCode(value);
                }
                document.set(row, entry.getKey().path, value);
            }
        }
        // Only repaints cells; callers rebuild the table lists themselves with refreshTables.
        refreshViews();
        return true;
    }

    /**
     * Every amount starts as the text "0.00", so the editor and the num parser see explicit zeros
     * instead of missing nodes.
     */
    private void applyPurchaseDefaults(Element row) {
        String[] numbers = {"baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce",
                "montoIva", "valRetBien10", "valRetServ20", "valorRetBienes", "valRetServ50",
                "valorRetServicios", "valRetServ100", "totbasesImpReemb"};
        document.set(row, "codSustento", "01");
        document.set(row, "parteRel", "NO");
        for (String key : numbers) document.set(row, key, "0.00");
        // Valores por defecto para una compra nacional; no se agregan reembolsos ni formas de pago.
        document.set(row, "pagoExterior/pagoLocExt", "01");
        document.set(row, "pagoExterior/tipoRegi", "01");
        document.set(row, "pagoExterior/paisEfecPagoGen", "NA");
        document.set(row, "pagoExterior/paisEfecPago", "NA");
        document.set(row, "pagoExterior/aplicConvDobTrib", "NA");
        document.set(row, "pagoExterior/pagExtSujRetNorLeg", "NA");
    }

    /**
     * Sales start with parteRelVtas NO, tipoEmision E, one comprobante and "0.00" in each amount.
     */
    private void applySaleDefaults(Element row) {
        document.set(row, "parteRelVtas", "NO"); document.set(row, "tipoEmision", "E");
        document.set(row, "numeroComprobantes", "1");
        for (String key : new String[]{"baseNoGraIva", "baseImponible", "baseImpGrav", "montoIva", "montoIce", "valorRetIva", "valorRetRenta"}) document.set(row, key, "0.00");
    }

    /**
     * Central refresh after any change. It rebuilds the type filter options, refilters purchases,
     * sales and retentions, reloads the unfiltered tables, recomputes counts and bases from the
     * full lists, and reruns the validator for the observation count.
     */
    private void refreshTables() {
        List<Element> purchases = document == null ? List.of() : document.purchases();
        List<Element> sales = document == null ? List.of() : document.sales();
        syncDocumentTypes(purchases);
        List<Element> purchaseRows = purchases.stream().filter(this::matchesPurchase).toList();
        List<Element> saleRows = sales.stream().filter(this::matchesSale).toList();
        List<AtsXmlDocument.RetentionRef> allRetentions = document == null ? List.of() : document.retentions();
        List<AtsXmlDocument.RetentionRef> retentionRows = allRetentions.stream().filter(this::matchesRetention).toList();
        purchasesTable.setItems(FXCollections.observableArrayList(purchaseRows));
        salesTable.setItems(FXCollections.observableArrayList(saleRows));
        retentionsTable.setItems(FXCollections.observableArrayList(retentionRows));
        reimbursementsTable.setItems(FXCollections.observableArrayList(document == null ? List.of() : document.reimbursements()));
        cancelledTable.setItems(FXCollections.observableArrayList(document == null ? List.of() : document.anulled()));
        establishmentsTable.setItems(FXCollections.observableArrayList(document == null ? List.of() : document.salesByEstablishment()));
        // Foreign payments are taken from the full purchase list, so the purchase search does not
        // hide them.
        foreignPaymentsTable.setItems(FXCollections.observableArrayList(document == null ? List.of() : purchases.stream().filter(this::isForeign).toList()));
        purchaseCountLabel.setText(Integer.toString(purchases.size())); salesCountLabel.setText(Integer.toString(sales.size())); retentionCountLabel.setText(Integer.toString(allRetentions.size()));
        // Purchase bases include the exempt base and sales bases do not, matching the fields each
        // row type carries.
        double purchaseBase = 0, salesBase = 0; for (Element r : purchases) purchaseBase += num(r, "baseNoGraIva") + num(r, "baseImponible") + num(r, "baseImpGrav") + num(r, "baseImpExe");
        for (Element r : sales) salesBase += num(r, "baseNoGraIva") + num(r, "baseImponible") + num(r, "baseImpGrav");
        purchaseBaseLabel.setText("$ " + AtsXmlDocument.money(purchaseBase)); salesBaseLabel.setText("$ " + AtsXmlDocument.money(salesBase)); totalSalesLabel.setText("$ " + (document == null ? "0.00" : document.header("totalVentas")));
        List<AtsValidationIssue> docIssues = document == null ? List.of() : validator.validate(document);
        // Counts only non-INFO validator issues. A later runValidation replaces this with a count
        // that also includes warnings, pending groups and reconciliation.
        observationsLabel.setText(Long.toString(docIssues.stream().filter(x -> x.severity() != AtsValidationIssue.Severity.INFO).count()));
        // The validation table is seeded with warnings only while it is empty, so an earlier
        // runValidation result stays visible.
        if (validationTable.getItems().isEmpty() && document != null) validationTable.setItems(FXCollections.observableArrayList(warnings));
        // Lazy tabs reload only while visible, and their cache key makes the call do nothing when
        // company and period are unchanged.
        if (tabs.getSelectionModel().getSelectedItem() == receivedRetentionsTab) refreshReceivedRetentions(false);
        if (tabs.getSelectionModel().getSelectedItem() == periodControlTab) refreshPeriodControl(false);
        refreshViews();
    }

    private void bindTabListener() {
        // Entering a lazy tab triggers a cached load rather than a forced one.
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, old, tab) -> {
            if (tab == receivedRetentionsTab) refreshReceivedRetentions(false);
            if (tab == periodControlTab) refreshPeriodControl(false);
        });
    }

    private void setStatus(String message) {
        boolean active = message != null && !message.isBlank();
        statusLabel.setText(active ? message : "");
        // Visibility and managed state change together, so the hidden bar also gives up its layout
        // space.
        infoBar.setVisible(active); infoBar.setManaged(active);
    }

    private void resetReceivedAndControl() {
        // An empty key never equals a computed key, so the next non-forced refresh reloads.
        lastReceivedKey = ""; lastPeriodKey = "";
        receivedRetentionsTable.getItems().clear();
        periodControlTable.getItems().clear();
    }

    /**
     * Builds "company|year|month|S or M", for example "<RUC>|<year>|6|S". Company and period
     * prefer the document headers, while the periodicity letter always comes from the combo.
     */
    private String cacheKey() {
        String company = document != null ? document.header("IdInformante")
                : companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        int year = document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue();
        int month = document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue();
        return company + "|" + year + "|" + month + "|" + (isSemiannual() ? "S" : "M");
    }

    /**
     * Reads company, period and mode on the FX thread, then lists received retentions on a daemon
     * thread. JavaFX runs the succeeded and failed handlers on the FX thread, so the table updates
     * there are allowed.
     */
    private void refreshReceivedRetentions(boolean force) {
        String companyRuc = document != null ? document.header("IdInformante") : companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        if (companyRuc.isBlank()) { receivedRetentionsTable.getItems().clear(); return; }
        int year = document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue();
        int month = document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue();
        boolean semiannual = document != null ? document.isSemiannual() : isSemiannual();
        String key = "RET|" + cacheKey();
        if (!force && key.equals(lastReceivedKey)) return;
        Task<List<AtsRetentionControlService.RetentionControlRow>> task = new Task<>() {
            protected List<AtsRetentionControlService.RetentionControlRow> call() {
                return retentionControl.list(companyRuc, year, month, "RECIBIDO", semiannual);
            }
        };
        setStatus("Cargando información ATS...");
        task.setOnSucceeded(e -> {
            // The key is stored only after success, so a failed load is retried on the next visit.
            lastReceivedKey = key;
            receivedRetentionsTable.setItems(FXCollections.observableArrayList(task.getValue()));
            receivedRetentionsTable.refresh();
            setStatus(null);
        });
        task.setOnFailed(e -> {
            setStatus(null);
            showError("No fue posible cargar las retenciones recibidas del período.", task.getException());
        });
        // A daemon thread does not keep the JVM alive if the window closes during a load.
        Thread worker = new Thread(task, "ats-received-retentions"); worker.setDaemon(true); worker.start();
    }

    /**
     * Lists the stored files for the period, keeps names ending in .pdf in any case, and analyzes
     * each one against the open document on a daemon thread. Results and the cache key are applied
     * only on success.
     */
    private void refreshPeriodControl(boolean force) {
        String companyRuc = document != null ? document.header("IdInformante") : companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
        if (companyRuc.isBlank()) { periodControlTable.getItems().clear(); return; }
        int year = document != null ? parseIntOr(document.header("Anio"), yearCombo.getValue()) : yearCombo.getValue();
        int month = document != null ? parseIntOr(document.header("Mes"), monthCombo.getValue()) : monthCombo.getValue();
        String key = "CTRL|" + cacheKey();
        if (!force && key.equals(lastPeriodKey)) return;
        Task<List<AtsPeriodControlService.ControlRecord>> task = new Task<>() {
            protected List<AtsPeriodControlService.ControlRecord> call() {
                return periodStorage.list(companyRuc, year, month).stream()
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf"))
                        .map(p -> periodControl.analyze(p, companyRuc, year, month, document)).toList();
            }
        };
        setStatus("Cargando información ATS...");
        task.setOnSucceeded(e -> {
            lastPeriodKey = key;
            periodControlTable.setItems(FXCollections.observableArrayList(task.getValue()));
            periodControlTable.refresh();
            setStatus(null);
        });
        task.setOnFailed(e -> {
            setStatus(null);
            showError("No fue posible analizar el control del período ATS.", task.getException());
        });
        Thread worker = new Thread(task, "ats-period-control"); worker.setDaemon(true); worker.start();
    }

    /**
     * Cell values are computed from the elements at render time, so in-place edits need refresh to
     * repaint even when the item lists are unchanged.
     */
    private void refreshViews() {
        purchasesTable.refresh(); salesTable.refresh(); retentionsTable.refresh(); receivedRetentionsTable.refresh(); reimbursementsTable.refresh();
        cancelledTable.refresh(); establishmentsTable.refresh(); foreignPaymentsTable.refresh(); validationTable.refresh(); periodControlTable.refresh();
    }

    /**
     * Refilters the three searchable tables from the document; with no document they are simply
     * emptied.
     */
    private void applyFilters() {
        if (document == null) {
            purchasesTable.getItems().clear();
            salesTable.getItems().clear();
            retentionsTable.getItems().clear();
            return;
        }
        purchasesTable.setItems(FXCollections.observableArrayList(document.purchases().stream().filter(this::matchesPurchase).toList()));
        salesTable.setItems(FXCollections.observableArrayList(document.sales().stream().filter(this::matchesSale).toList()));
        retentionsTable.setItems(FXCollections.observableArrayList(document.retentions().stream().filter(this::matchesRetention).toList()));
    }

    private void syncDocumentTypes(List<Element> purchases) {
        String selected = documentTypeCombo.getValue();
        List<String> options = new ArrayList<>(); options.add("Todos");
        purchases.stream().map(x -> AtsCatalogService.normalizeDocumentCode(text(x, "tipoComprobante")))
                .filter(x -> !x.isBlank()).distinct().sorted()
                .forEach(x -> options.add(x + " · " + documentDescription(x)));
        documentTypeCombo.getItems().setAll(options);
        documentTypeCombo.setValue(selected != null && options.contains(selected) ? selected : "Todos");
    }

    private boolean matchesPurchase(Element row) {
        String selected = documentTypeCombo.getValue();
        if (selected != null && !selected.equals("Todos")) {
            // The code is the text before " · ", so "01 · <description>" selects rows whose
            // normalized tipoComprobante is 01. A bare code without the separator is used as it
            // stands.
            String code = selected.contains(" · ") ? selected.substring(0, selected.indexOf(" · ")) : selected;
            if (!code.equals(AtsCatalogService.normalizeDocumentCode(text(row, "tipoComprobante")))) return false;
        }
        String query = normalizedText(purchaseSearchField);
        // After the type check, a non-blank query must appear in at least one of the listed
        // fields.
        if (query.isBlank()) return true;
        return containsAny(query, text(row, "codSustento"), text(row, "tpIdProv"), text(row, "idProv"),
                text(row, "denoProv"), text(row, "tipoComprobante"), text(row, "fechaEmision"),
                documentNumber(row), text(row, "autorizacion"));
    }

    private boolean matchesSale(Element row) {
        String query = normalizedText(salesSearchField);
        if (query.isBlank()) return true;
        return containsAny(query, text(row, "tpIdCliente"), text(row, "idCliente"), text(row, "DenoCli"),
                text(row, "tipoComprobante"), text(row, "tipoEmision"));
    }

    private boolean matchesRetention(AtsXmlDocument.RetentionRef row) {
        String query = normalizedText(retentionSearchField);
        if (query.isBlank()) return true;
        return containsAny(query, documentNumber(row.purchase()), text(row.purchase(), "idProv"),
                text(row.purchase(), "denoProv"), text(row.purchase(), "autorizacion"), text(row.retention(), "codRetAir"));
    }

    private String normalizedText(TextField field) {
        return field.getText() == null ? "" : field.getText().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The query is already lowercased. Null values are skipped, and the first field that contains
     * the query decides.
     */
    private boolean containsAny(String query, String... values) {
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    /**
     * A row is foreign when pagoLocExt is set to anything but 01, or either country field is
     * neither blank nor NA. For example, pagoLocExt 02 qualifies, while 01 with both countries NA
     * does not.
     */
    private boolean isForeign(Element row) {
        return !text(row, "pagoExterior/pagoLocExt").isBlank() && !"01".equals(text(row, "pagoExterior/pagoLocExt"))
                || !Set.of("", "NA").contains(text(row, "pagoExterior/paisEfecPagoGen"))
                || !Set.of("", "NA").contains(text(row, "pagoExterior/paisEfecPago"));
    }

    /**
     * Moves the combos and the establishments field to the document's headers. An unknown year is
     * added to the list, and periodicity is set before the month because refreshMonthOptions
     * rebuilds the month items. The month is clamped to 1..12, and the company is matched by RUC
     * and left unchanged if not listed.
     */
    private void syncControlsFromDocument() {
        if (document == null) return;
        int year = parseIntOr(document.header("Anio"), yearCombo.getValue());
        int month = parseIntOr(document.header("Mes"), monthCombo.getValue());
        if (!yearCombo.getItems().contains(year)) yearCombo.getItems().add(year);
        yearCombo.setValue(year);
        periodicityCombo.setValue(document.isSemiannual() ? "Semestral RIMPE" : "Mensual");
        refreshMonthOptions();
        monthCombo.setValue(Math.max(1, Math.min(12, month)));
        establishmentsField.setText(Integer.toString(parseIntOr(document.header("numEstabRuc"), 1)));
        String ruc = document.header("IdInformante");
        for (SriCompanyRepository.Company company : companyCombo.getItems()) {
            if (company.primaryId().equals(ruc)) { companyCombo.setValue(company); break; }
        }
    }

    /**
     * Writes the period and establishment count only when the selected company is the document's
     * informant, so combos set for another company never overwrite an imported period. Month 7
     * becomes Mes "07" and 1 becomes numEstabRuc "001".
     */
    private void pushControlsToDocument() {
        if (document == null) return;
        SriCompanyRepository.Company selected = companyCombo.getValue();
        if (selected != null && selected.primaryId().equals(document.header("IdInformante"))) {
            document.setHeader("Anio", Integer.toString(yearCombo.getValue()));
            document.setHeader("Mes", String.format("%02d", monthCombo.getValue()));
            document.setHeader("numEstabRuc", String.format("%03d", parseIntOr(establishmentsField.getText(), 1)));
            syncRimpeHeader();
        }
    }

    private boolean isSemiannual() {
        return "Semestral RIMPE".equals(periodicityCombo.getValue());
    }

    /**
     * The semiannual mode offers only 6 and 12, keeping a previous 6 or 12 or picking by the
     * current half-year. The monthly mode keeps a valid previous month or uses the current one.
     */
    private void refreshMonthOptions() {
        Integer previous = monthCombo.getValue();
        monthCombo.getItems().clear();
        if (isSemiannual()) {
            monthCombo.getItems().addAll(6, 12);
            if (previous != null && (previous == 6 || previous == 12)) monthCombo.setValue(previous);
            else monthCombo.setValue(LocalDate.now().getMonthValue() <= 6 ? 6 : 12);
        } else {
            for (int i = 1; i <= 12; i++) monthCombo.getItems().add(i);
            monthCombo.setValue(previous != null && previous >= 1 && previous <= 12 ? previous : LocalDate.now().getMonthValue());
        }
    }

    /**
     * regimenMicroempresa is present with SI only in the semiannual mode and removed otherwise.
     */
    private void syncRimpeHeader() {
        if (document == null) return;
        if (isSemiannual()) document.setHeader("regimenMicroempresa", "SI");
        else document.removeHeader("regimenMicroempresa");
    }

    private String periodLabel() {
        String base = String.format(Locale.ROOT, "%04d-%02d", yearCombo.getValue(), monthCombo.getValue());
        if (!isSemiannual()) return base + " · mensual";
        return monthCombo.getValue() == 6 ? base + " · I semestre RIMPE" : base + " · II semestre RIMPE";
    }

    /**
     * Warns and returns false when no document is open.
     */
    private boolean requireDocument() {
        if (document != null) return true;
        warn("Primero cree un ATS desde documentos SRI, importe un ATS existente o abra un borrador.");
        return false;
    }

    /**
     * Closing the alert counts as NO.
     */
    private boolean confirm(String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.initOwner(stage); alert.setHeaderText("Confirme antes de continuar"); applyStylesheet(alert);
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
    }

    private void warn(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.initOwner(stage); alert.setHeaderText("Atención requerida"); applyStylesheet(alert);
        alert.showAndWait();
    }

    private void info(String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.initOwner(stage); alert.setHeaderText("Gestión 360"); applyStylesheet(alert); alert.showAndWait();
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private void showError(String message, Throwable throwable) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message + "\n\nDetalle: "
                + (throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage()), ButtonType.OK);
        alert.initOwner(stage); alert.setHeaderText("No se pudo completar la operación"); applyStylesheet(alert); alert.showAndWait();
    }

    /**
     * Adds the app stylesheet when the resource exists; a missing resource leaves default styling.
     */
    private void applyStylesheet(Alert alert) {
        java.net.URL css = AtsWorkspacePane.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) alert.getDialogPane().getStylesheets().add(css.toExternalForm());
    }

    /**
     * Adds card style classes to the shared label passed in, which refreshTables later updates by
     * its field reference.
     */
    private VBox kpiCard(String title, Label value) {
        VBox box = new VBox(5); box.setPadding(new Insets(14)); box.setPrefWidth(190);
        box.getStyleClass().addAll("metric-card", "kpi-card");
        Label t = new Label(title); t.getStyleClass().addAll("muted", "kpi-label"); value.getStyleClass().addAll("metric-value", "kpi-value");
        box.getChildren().addAll(t, value); return box;
    }

    private VBox infoPanel(String title, String body) {
        VBox box = new VBox(6); box.setPadding(new Insets(14)); box.getStyleClass().add("info-panel");
        Label t = new Label(title); t.getStyleClass().add("section-title");
        Label b = new Label(body); b.setWrapText(true); box.getChildren().addAll(t, b); return box;
    }

    /**
     * The four button factories differ only in the style class they add.
     */
    private Button primaryButton(String text, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("primary-button"); button.setOnAction(event -> action.run()); return button;
    }

    private Button secondaryButton(String text, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("secondary-button"); button.setOnAction(event -> action.run()); return button;
    }

    private Button dangerButton(String text, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("danger-button"); button.setOnAction(event -> action.run()); return button;
    }

    private Button quietButton(String text, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("quiet-button"); button.setOnAction(event -> action.run()); return button;
    }

    /**
     * Adds the stylesheet once per dialog pane and styles OK and Cancel through the dialog's
     * onShown handler.
     */
    private void styleDialog(Dialog<?> dialog) {
        java.net.URL css = AtsWorkspacePane.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null && !dialog.getDialogPane().getStylesheets().contains(css.toExternalForm())) {
            dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
        }
        dialog.setOnShown(event -> {
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK); if (ok != null) ok.getStyleClass().add("primary-button");
            Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL); if (cancel != null) cancel.getStyleClass().add("secondary-button");
        });
    }

    /**
     * Element tables use unconstrained resizing, so wide column sets keep their preferred widths
     * instead of being squeezed to fit.
     */
    private void configureTable(TableView<Element> table) { table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY); table.setPrefHeight(520); }

    /**
     * Null getter results display as empty strings.
     */
    private TableColumn<Element, String> purchaseColumn(String title, Function<Element, String> getter, double width) {
        TableColumn<Element, String> column = new TableColumn<>(title); column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue())))); column.setPrefWidth(width); return column;
    }

    private TableColumn<AtsXmlDocument.RetentionRef, String> retentionColumn(String title, Function<AtsXmlDocument.RetentionRef, String> getter, double width) {
        TableColumn<AtsXmlDocument.RetentionRef, String> column = new TableColumn<>(title); column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue())))); column.setPrefWidth(width); return column;
    }


    private TableColumn<AtsRetentionControlService.RetentionControlRow, String> receivedColumn(
            String title,
            Function<AtsRetentionControlService.RetentionControlRow, String> getter,
            double width) {
        TableColumn<AtsRetentionControlService.RetentionControlRow, String> column =
                new TableColumn<>(title);
        column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue()))));
        column.setPrefWidth(width);
        return column;
    }


    private TableColumn<AtsPeriodControlService.ControlRecord, String> controlColumn(
            String title,
            Function<AtsPeriodControlService.ControlRecord, String> getter,
            double width) {
        TableColumn<AtsPeriodControlService.ControlRecord, String> column = new TableColumn<>(title);
        column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue()))));
        column.setPrefWidth(width);
        return column;
    }

    private TableColumn<AtsXmlDocument.ReimbursementRef, String> reimbursementColumn(String title, Function<AtsXmlDocument.ReimbursementRef, String> getter, double width) {
        TableColumn<AtsXmlDocument.ReimbursementRef, String> column = new TableColumn<>(title); column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue())))); column.setPrefWidth(width); return column;
    }

    private TableColumn<AtsValidationIssue, String> issueColumn(String title, Function<AtsValidationIssue, String> getter, double width) {
        TableColumn<AtsValidationIssue, String> column = new TableColumn<>(title); column.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(getter.apply(c.getValue())))); column.setPrefWidth(width); return column;
    }

    /**
     * Returns empty text when no document is open; otherwise the path lookup is delegated to the
     * document.
     */
    private String text(Element row, String path) { return document == null ? "" : document.text(row, path); }
    /**
     * Joins establishment, point and sequential with dashes and trims dashes at the ends only.
     * "001", "002" and "152" give "001-002-152", all blank gives "", and a blank point gives
     * "001--152".
     */
    private String documentNumber(Element row) { return (text(row, "establecimiento") + "-" + text(row, "puntoEmision") + "-" + text(row, "secuencial")).replaceAll("^-+|-+$", ""); }
    private String reimbursementNumber(AtsXmlDocument.ReimbursementRef ref) { Element r = ref.reimbursement(); return (text(r, "establecimientoReemb") + "-" + text(r, "puntoEmisionReemb") + "-" + text(r, "secuencialReemb")).replaceAll("^-+|-+$", ""); }
    private double num(Element row, String path) { return AtsXmlDocument.num(text(row, path)); }
    /**
     * Null or non-numeric text throws inside the try and yields the fallback. Surrounding spaces
     * are trimmed, so " 7 " gives 7.
     */
    private int parseIntOr(String text, int fallback) { try { return Integer.parseInt(text.trim()); } catch (Exception ignored) { return fallback; } }
    private String nullToEmpty(String value) { return value == null ? "" : value; }
    private static ColumnSpec spec(String label, String path) { return new ColumnSpec(label, path); }
    /**
     * Used as a LinkedHashMap key in editFields. Records compare by label and path, so two
     * identical specs in one array would share one field.
     */
    private record ColumnSpec(String label, String path) { }
    /**
     * One row of the horizontal summary; code is blank for the TOTAL row.
     */
    private record SummaryRow(String code, String description, int count, double base0, double baseNonZero,
                              double baseNoTax, double baseExempt, double vat) { }
    /**
     * One detail row. element and isPurchase let the edit button and the context menu reach the
     * underlying purchase or sale.
     */
    private record DetailRow(Element element, boolean isPurchase, String date, String origin,
                             String identification, String name, String type, String document,
                             double base0, double baseTaxed, double baseNoTax, double baseExempt,
                             double vat, double retainedIncome, double retainedVat, double total) {
        public Element element() { return element; }
        public boolean isPurchase() { return isPurchase; }
    }
}

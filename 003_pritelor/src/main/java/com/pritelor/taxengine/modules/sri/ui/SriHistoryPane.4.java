/*
 * Builds a JavaFX pane where a user picks an active company, imports a folder of SRI XML/PDF
 * files, and browses that company's documents through filters and paged tables. Each filter change
 * becomes a DocumentQuery. Its summary supplies the row count for paging, and refreshPage then
 * fetches one page and refills per-document caches for exactly those rows. Import, report
 * computation and period verification run as Task objects on daemon threads and pass their results
 * to completion handlers. Resets and company changes bump counters and set pending flags so later
 * loads start from a cleared state.
 */
package com.pritelor.taxengine.modules.sri.ui;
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
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportResult;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public final class SriHistoryPane extends VBox {

    private static final String ALL = "Todos";
    /**
     * Rows per page whenever pageSizeCombo has no value. For example, 400 matching documents at
     * 180 rows give (400 + 179) / 180 = 3 pages.
     */
    private static final int DEFAULT_PAGE_SIZE = 180;

    private final Stage ownerStage;

    /**
     * Used from the UI thread and also from the worker threads started by loadReports and
     * verifyPeriod.
     */
    final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriImportService importService = new SriImportService();
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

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
    private final Label statusLabel = new Label();
    private final CheckBox pendingOnlyCheck = new CheckBox("Solo pendientes / inconsistencias");

    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();
    private final Label pageInfoLabel = new Label();
    /**
     * Zero-based page shown in documentTable. refreshPage clamps it into 0..pageCount()-1 before
     * using it.
     */
    private int pageIndex = 0;
    private long generation = 0;
    /**
     * True while the Reportes data for the current query has not been requested. loadReports(true)
     * clears it, and every new query, company change or reset sets it again. retentionsPending
     * does the same for the Retenciones tab with loadReports(false).
     */
    private boolean reportsPending = true;
    private boolean retentionsPending = true;

    private final Label infoLabel = new Label();
    private final Label detailLabel = new Label();
    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    private final TableView<SriDocumentLine> documentLineTable = new TableView<>();
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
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
     * Per-document caches keyed by id. refreshPage empties them before loading a page, so
     * afterwards they hold only that page's ids.
     */
    private final Map<Long, SriVatBreakdown> vatBreakdownByDocument = new HashMap<>();
    private final Map<Long, SriDocumentMeta> documentMetaById = new HashMap<>();
    private final Map<Long, String> statusByDocument = new HashMap<>();
    private final Map<Long, Map<SriDeclarationConfigService.Concept, String>> assignmentsByDocument = new HashMap<>();
    private final Set<Long> excludedDocumentIds = new HashSet<>();

    private final TabPane tabPane = new TabPane();
    private final Tab retentionTab = new Tab("Retenciones");
    private final Tab reportsTab = new Tab("Reportes");

    /**
     * Null means no company period is loaded. refreshPage, listCurrentDocuments and loadReports
     * all treat null as nothing to show.
     */
    private SriDocumentRepository.DocumentQuery currentQuery;
    private SriDocumentRepository.QuerySummary querySummary = SriDocumentRepository.QuerySummary.EMPTY;
    /**
     * Row count used for paging, taken from querySummary.pageDocuments(). Zero or less makes
     * refreshPage show the empty state.
     */
    private long queryVersion = 0;
    /**
     * Set to true only by applyCompanyChange when a company is chosen. runQuery and verifyPeriod
     * refuse to work while it is false, even if the combo holds a value.
     */
    private boolean companySelected = false;
    /**
     * Incremented by resetResults, applyCompanyChange and each successful summarize in runQuery.
     * loadReports hands its completion handlers the value that was current when the task began.
     */
    private long loadGeneration = 0;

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
        queryVersion = 0;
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
        task.setOnSucceeded(done -> onImportSucceeded(importButton, task, company, done));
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
     * prepareCompanyContext, and queries the period.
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
            queryVersion = 0;
            statusLabel.setText("");
            refreshPage();
            showSummary(querySummary);
            return;
        }

        // Must be set before runQuery, which only produces the empty state while this flag is
        // false.
        companySelected = true;
        prepareCompanyContext();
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
            queryVersion = 0;
            pageIndex = 0;
            refreshPage();
            showSummary(querySummary);
            return;
        }
        currentQuery = buildQuery();
        try {
            // If summarize throws, the catch keeps currentQuery but zeroes queryVersion, so later
            // refreshPage calls show the empty state instead of paging a failed query.
            querySummary = documentRepository.summarize(currentQuery);
            queryVersion = querySummary.pageDocuments();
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
            queryVersion = 0;
            documentTable.getItems().clear();
            pageInfoLabel.setText("Sin resultados");
            statusLabel.setText("No fue posible consultar el período.");
            showAlert(Alert.AlertType.ERROR, "No fue posible aplicar los filtros: " + ex.getMessage());
        }
    }

    private SriDocumentRepository.DocumentQuery buildQuery() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        LocalDate[] period = periodDates();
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
                toDirectionCode(directionCombo.getValue()),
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
     * Wires the four navigation buttons to the goTo handlers and lays them out beside the
     * page-size combo and pageInfoLabel, which refreshPage keeps current.
     */
    private Node buildPager() {
        Button first = quietButton("⏮");
        first.setTooltip(new Tooltip("Primera página"));
        first.setOnAction(event -> goToFirstPage(event));
        Button previous = quietButton("◀");
        previous.setTooltip(new Tooltip("Página anterior"));
        previous.setOnAction(event -> goToPreviousPage(event));
        Button next = quietButton("▶");
        next.setTooltip(new Tooltip("Página siguiente"));
        next.setOnAction(event -> goToNextPage(event));
        Button last = quietButton("⏭");
        last.setTooltip(new Tooltip("Última página"));
        last.setOnAction(event -> goToLastPage(event));
        pageInfoLabel.getStyleClass().add("section-help");
        FlowPane pager = new FlowPane(8, 6,
                new Label("Filas por página:"), pageSizeCombo, first, previous, next, last, pageInfoLabel);
        pager.setAlignment(Pos.CENTER_LEFT);
        pager.setPrefWrapLength(1180);
        pager.getStyleClass().add("document-pager");
        return pager;
    }

    /**
     * Ceiling division of queryVersion by the page size, never below 1. For example, 361 rows at
     * 180 per page give (361 + 179) / 180 = 3 pages, and zero rows still give 1. The Math.max on
     * the combo value keeps a zero or negative size from dividing by zero.
     */
    private int pageCount() {
        int size = pageSizeCombo.getValue() == null ? DEFAULT_PAGE_SIZE : Math.max(1, pageSizeCombo.getValue());
        return Math.max(1, (int) ((queryVersion + size - 1) / size));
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
        if (currentQuery == null || queryVersion <= 0) {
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
        long last = Math.min(queryVersion, offset + (long) page.size());
        pageInfoLabel.setText(page.isEmpty()
                ? "Sin comprobantes visibles"
                : "Página " + (pageIndex + 1) + " de " + pages
                        + " · mostrando " + (offset + 1) + "–" + last
                        + " de " + queryVersion);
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
     * On a daemon thread, computes either every summary (budgetDetails true) or only the retention
     * rows (false), over the full unpaged result of the query. The pending flag for that kind is
     * cleared before the task starts, so any check of it already sees the load as begun.
     */
    private void loadReports(boolean budgetDetails) {
        // Snapshot of the load generation so that results of an outdated query can be recognised.
        final long loadGen = loadGeneration;
        // Captured so that a later runQuery replacing currentQuery does not change what this task
        // reads.
        final SriDocumentRepository.DocumentQuery query = currentQuery;
        if (query == null) {
            return;
        }
        if (budgetDetails) {
            reportsPending = false;
        } else {
            retentionsPending = false;
        }
        statusLabel.setText("Calculando " + (budgetDetails ? "reportes" : "retenciones") + " del período…");
        Task<ReportData> task = new Task<>() {
            @Override
            protected ReportData call() {
                List<SriEmittedDocument> rows = documentRepository.listFiltered(query);
                // A new service for each task, preloaded with the full document list before any
                // summary is computed.
                SriReportService reportService = new SriReportService();
                reportService.preload(rows);
                if (budgetDetails) {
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
        task.setOnSucceeded(done -> onReportsLoaded(loadGen, task, budgetDetails, done));
        task.setOnFailed(done -> onReportsFailed(loadGen, budgetDetails, task, done));
        Thread thread = new Thread(task, budgetDetails ? "pritelor-sri-reports" : "pritelor-sri-retentions");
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
        LocalDate[] period = periodDates();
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
     * Carries one task's results back to the UI thread. Only one side is filled per run: either
     * retentionRows or the six summary lists.
     */
    private record ReportData(
            List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterpartySummaries,
            List<SriReportService.VatRateSummary> vatRateSummaries,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat) {}

    record ValueList(List<String> values) {}

    /**
     * One company-related problem, given as RUC, name and reason text.
     */
    record CompanyIssue(String ruc, String name, String reason) {}

    /**
     * Counts of imported and skipped items, together with their warnings and company rejections.
     */
    private record ImportOutcome(int importedCount, int skippedCount,
                                 List<String> warnings, List<CompanyIssue> rejections) {}

    /**
     * One document as display strings only, with two issue-date columns.
     */
    private record DocumentRow(String type, String document, String ruc,
                               String issueDate, String issueDate2,
                               String amount, String status) {}
}

/*
 * Builds a JavaFX screen that imports IESS PDF files from a chosen folder and browses the stored
 * records in a filterable table. It can also delete or reprocess stored records, export them to
 * Excel, and organize or rename their files. Rows come from one of two sources, picked with the
 * source combo. One is the list returned by the last import, held in memory. The other is a window
 * of the repository limited to one employer, one year and optionally one month. Every action
 * follows the same order: set the source, reset or rebuild the filter options, then call
 * applyFilters, which fills visibleDocuments and refreshes the counters. Slow work runs in Task
 * objects on virtual threads; their success and failure handlers update the UI and then repeat
 * that same refresh order.
 */
package com.pritelor.taxengine.modules.iess.ui;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.IessDocumentType;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;
import com.pritelor.taxengine.modules.iess.extractor.IessDocumentRepository;
import com.pritelor.taxengine.modules.iess.extractor.IessExcelExporter;
import com.pritelor.taxengine.modules.iess.extractor.IessImportService;
import com.pritelor.taxengine.modules.iess.extractor.IessOrganizationService;
import com.pritelor.taxengine.modules.iess.extractor.IessRenameService;

import java.io.File;
import java.nio.file.Path;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class ExtractorPane extends BorderPane {

    /**
     * These display strings double as sentinel values: the filter code compares combo values
     * against them with equals. Editing the text changes the visible label and the matching
     * together, and no stored data depends on it.
     */
    private static final String CURRENT_SOURCE_OPTION = "Carga actual";
    private static final String HISTORY_SOURCE_OPTION = "Base histórica";
    private static final String ALL_EMPLOYERS = "Todas las empresas";
    private static final String ALL_YEARS = "Todos los años";
    private static final String ALL_MONTHS = "Todos los meses";
    private static final String ALL_TYPES = "Todos los tipos";
    private static final String ALL_STATUSES = "Todos los estados";

    private final Stage stage;
    /**
     * Rows currently shown in the table. Only applyFilters replaces its content, and the table's
     * selection, the counters and every export or organize action read from it.
     */
    private final ObservableList<IessDocument> visibleDocuments = FXCollections.observableArrayList();
    /**
     * Result of the last import, the rows of the "current load" source. It is replaced as a whole
     * on a successful import, emptied when the history is cleared, and updated in place by
     * refreshLoadedDocuments after operations that change stored rows.
     */
    private final List<IessDocument> loadedDocuments = new ArrayList<>();
    private final IessImportService importService = new IessImportService();
    private final IessDocumentRepository repository = new IessDocumentRepository();

    private final Label statusLabel = new Label("Listo");
    private final ProgressBar progressBar = new ProgressBar(0);
    private final TableView<IessDocument> documentTable = new TableView<>();
    private final Label historyCountLabel = createMetricValue();
    private final Label filteredCountLabel = createMetricValue();
    private final Label selectedCountLabel = createMetricValue();
    private final Label reviewCountLabel = createMetricValue();

    private final ComboBox<String> sourceCombo = new ComboBox<>();
    private final ComboBox<String> employerCombo = new ComboBox<>();
    private final ComboBox<String> yearCombo = new ComboBox<>();
    private final ComboBox<String> monthCombo = new ComboBox<>();
    private final ComboBox<String> typeCombo = new ComboBox<>();
    private final ComboBox<String> statusCombo = new ComboBox<>();
    private final Label summaryLabel = new Label();
    /**
     * Folder chosen for the next import. It holds at most one path, and it is emptied after a
     * successful import so that pressing Cargar again requires choosing a folder again.
     */
    private final List<Path> selectedPaths = new ArrayList<>();
    private final Label bannerLabel = new Label("Seleccione una carpeta con los PDF del IESS y luego pulse Cargar.");

    /**
     * Maps each employer combo label to its key: "RUC:<ruc>" or, for current-load rows with no
     * RUC, "NOMBRE:<upper-case name>". selectedRuc and the employer filter resolve the chosen
     * label through this map, so the map must be rebuilt together with the combo items.
     */
    private final Map<String, String> filterKeys = new LinkedHashMap<>();
    /**
     * Set while code changes combo values itself. ComboBox.setValue fires the combo's action
     * handler, and this flag makes those handlers return early, so a programmatic change never
     * triggers a nested refresh or a second query.
     */
    private boolean updatingFilters = false;

    /**
     * The combo items and handlers are set before the layout is built. The table is configured
     * after, and loadInitialState runs last, so the first repository query happens only once every
     * control exists.
     */
    public ExtractorPane(Stage stage) {
        this.stage = stage;
        configureFilters();

        setPadding(new Insets(26));
        setTop(buildTopSection());
        setCenter(buildCenterSection());
        setBottom(buildBottomBar());

        configureTable();
        loadInitialState();
    }

    private VBox buildTopSection() {
        Label title = new Label("Cargar y organizar novedades");
        title.getStyleClass().add("page-title");

        Label subtitle = new Label("Cargue los PDF desde una carpeta y consulte la base histórica por empresa y período. La pantalla no carga todos los años a la vez: solo trae la ventana de trabajo seleccionada para mantener el módulo ágil con bases grandes.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        Label uploadEyebrow = createEyebrow("CARGA DE DOCUMENTOS");

        FlowPane uploadPane = new FlowPane(10, 8);
        uploadPane.setAlignment(Pos.CENTER_LEFT);

        // The "select folder" button only records a path. Nothing is read or stored until "Cargar"
        // calls startImport.
        Button selectFolderButton = secondaryButton("Seleccionar carpeta", this::chooseSourceFolder);
        Button loadButton = primaryButton("Cargar", this::startImport);

        uploadPane.getChildren().addAll(selectFolderButton, loadButton);

        Label historyEyebrow = createEyebrow("BASE HISTÓRICA");

        FlowPane historyPane = new FlowPane(10, 8);
        historyPane.setAlignment(Pos.CENTER_LEFT);

        // The query button reuses loadInitialState, which switches back to the history source and
        // reloads the repository window for the current employer and period combos.
        Button queryButton = secondaryButton("Consultar base por período", this::loadInitialState);
        Button reprocessButton = secondaryButton("Reprocesar documentos", this::reprocessDocuments);
        Button clearButton = dangerButton("Limpiar base", this::clearHistory);

        historyPane.getChildren().addAll(queryButton, reprocessButton, clearButton);

        Label reportsEyebrow = createEyebrow("DOCUMENTOS Y REPORTES");

        FlowPane reportsPane = new FlowPane(10, 8);
        reportsPane.setAlignment(Pos.CENTER_LEFT);

        Button exportButton = secondaryButton("Exportar Excel", this::exportExcel);
        Button organizeButton = secondaryButton("Organizar documentos", this::organizeDocuments);
        // Both rename buttons share runRename. The flag selects between copying into a chosen
        // folder (false) and renaming the original files in place (true).
        Button copyRenameButton = secondaryButton("Copiar y renombrar", () -> runRename(false));
        Button renameOriginalsButton = secondaryButton("Renombrar originales", () -> runRename(true));

        reportsPane.getChildren().addAll(exportButton, organizeButton, copyRenameButton, renameOriginalsButton);

        VBox actionGroups = new VBox(7, uploadEyebrow, uploadPane, historyEyebrow, historyPane, reportsEyebrow, reportsPane);
        actionGroups.getStyleClass().add("action-groups");

        bannerLabel.getStyleClass().add("selection-banner");
        bannerLabel.setWrapText(true);

        VBox topSection = new VBox(14, title, subtitle, actionGroups, bannerLabel, buildFilterSection());
        topSection.setPadding(new Insets(0, 0, 18, 0));
        return topSection;
    }

    private Label createEyebrow(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("eyebrow");
        return label;
    }

    /**
     * Holds the six filter combos and the buttons that act on the filter or the selection. The
     * summary label beneath them is rewritten by updateFilterSummary after every filter pass.
     */
    private Node buildFilterSection() {
        Label filterEyebrow = new Label("FILTRAR DOCUMENTOS");
        filterEyebrow.getStyleClass().add("eyebrow");

        FlowPane filterPane = new FlowPane(10, 8);
        filterPane.setAlignment(Pos.CENTER_LEFT);
        filterPane.getChildren().addAll(
                buildFilterField("Origen", sourceCombo),
                buildFilterField("Empresa", employerCombo),
                buildFilterField("Año", yearCombo),
                buildFilterField("Mes", monthCombo),
                buildFilterField("Tipo", typeCombo),
                buildFilterField("Estado", statusCombo)
        );

        Button applyButton = secondaryButton("Aplicar filtros", this::applyFilters);
        Button clearButton = secondaryButton("Limpiar filtros", this::clearFilters);
        Button selectVisibleButton = secondaryButton("Seleccionar visibles", this::selectVisibleRows);
        // Clearing the selection is enough here: the listener added in configureTable refreshes
        // the "selected" counter.
        Button clearSelectionButton = secondaryButton("Limpiar selección", () -> documentTable.getSelectionModel().clearSelection());

        HBox actionRow = new HBox(8, applyButton, clearButton, selectVisibleButton, clearSelectionButton);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        summaryLabel.getStyleClass().add("muted");

        VBox filterSection = new VBox(8, filterEyebrow, filterPane, actionRow, summaryLabel);
        filterSection.setPadding(new Insets(12));
        filterSection.getStyleClass().add("metric-card");
        return filterSection;
    }

    private VBox buildFilterField(String text, Control control) {
        Label label = new Label(text);
        label.getStyleClass().add("eyebrow");
        return new VBox(4, label, control);
    }

    /**
     * The table gets Priority.ALWAYS so it takes the spare vertical space, and the metrics row
     * keeps its natural height.
     */
    private Node buildCenterSection() {
        VBox centerBox = new VBox(12);
        centerBox.getChildren().addAll(buildMetricsRow(), documentTable);
        VBox.setVgrow(documentTable, Priority.ALWAYS);
        return centerBox;
    }

    private HBox buildMetricsRow() {
        HBox metricsRow = new HBox(10);
        metricsRow.getChildren().addAll(
                buildMetricCard("Base histórica", historyCountLabel),
                buildMetricCard("Vista filtrada", filteredCountLabel),
                buildMetricCard("Seleccionados", selectedCountLabel),
                buildMetricCard("Revisar", reviewCountLabel)
        );
        return metricsRow;
    }

    private VBox buildMetricCard(String text, Label value) {
        Label titleLabel = new Label(text);
        titleLabel.getStyleClass().add("eyebrow");
        VBox card = new VBox(4, titleLabel, value);
        card.setPadding(new Insets(12, 18, 12, 18));
        card.getStyleClass().add("metric-card");
        return card;
    }

    /**
     * Static so the final Label fields can call it in their initializers before the constructor
     * runs. Each counter starts at "0" until refreshMetrics runs.
     */
    private static Label createMetricValue() {
        Label label = new Label("0");
        label.getStyleClass().add("metric-value");
        return label;
    }

    private HBox buildBottomBar() {
        progressBar.setPrefWidth(220);
        // The bar stays hidden until a background task starts. Each task shows it and hides it
        // again in both its success and failure handlers.
        progressBar.setVisible(false);

        HBox bar = new HBox(12, statusLabel, progressBar);
        bar.setPadding(new Insets(12, 0, 0, 0));
        bar.setAlignment(Pos.CENTER_LEFT);
        statusLabel.getStyleClass().add("muted");
        return bar;
    }

    private void configureFilters() {
        // The history source is the default, so the first screen shows stored data rather than an
        // empty current load.
        sourceCombo.getItems().setAll(CURRENT_SOURCE_OPTION, HISTORY_SOURCE_OPTION);
        sourceCombo.setValue(HISTORY_SOURCE_OPTION);
        sourceCombo.setPrefWidth(150);
        employerCombo.setPrefWidth(330);
        yearCombo.setPrefWidth(120);
        monthCombo.setPrefWidth(150);
        typeCombo.setPrefWidth(190);
        statusCombo.setPrefWidth(150);

        // Changing the source rebuilds every option list, because the current load and the history
        // use different option sets: "all" entries in one case, repository-driven years and months
        // in the other.
        sourceCombo.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            refreshFilterOptions();
            applyFilters();
        });

        // In history mode the available years and months depend on the chosen employer, so the
        // option lists are rebuilt and the repository window is re-queried. In current-load mode
        // this handler does nothing, and the employer filter takes effect on the next applyFilters
        // call.
        employerCombo.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            if (HISTORY_SOURCE_OPTION.equals(sourceCombo.getValue())) {
                refreshFilterOptions();
                applyFilters();
            }
        });
        // A new year in history mode changes which months exist, so the month list is rebuilt
        // before the query.
        yearCombo.setOnAction(e -> {
            if (updatingFilters) {
                return;
            }
            if (HISTORY_SOURCE_OPTION.equals(sourceCombo.getValue())) {
                refreshFilterOptions();
                applyFilters();
            }
        });
        // Month, type and status only narrow an existing option set, so a plain filter pass is
        // enough. In history mode, applyFilters re-queries the repository with the new month.
        monthCombo.setOnAction(e -> {
            if (!updatingFilters) {
                applyFilters();
            }
        });
        typeCombo.setOnAction(e -> {
            if (!updatingFilters) {
                applyFilters();
            }
        });
        statusCombo.setOnAction(e -> {
            if (!updatingFilters) {
                applyFilters();
            }
        });
    }

    /**
     * Multiple selection feeds the selection-based actions (export of selected rows and both
     * rename modes). The listener keeps the "selected" counter in step with any selection change,
     * including clearSelection inside applyFilters.
     */
    private void configureTable() {
        documentTable.setItems(visibleDocuments);
        documentTable.setMinHeight(320);
        documentTable.setPrefHeight(430);
        documentTable.setMaxHeight(Double.MAX_VALUE);
        documentTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        documentTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener<IessDocument>) c -> refreshMetrics());
        documentTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        documentTable.getColumns().add(createColumn("Estado", IessDocument::displayStatus, 90));
        documentTable.getColumns().add(createColumn("Empresa", this::employerLabel, 230));
        documentTable.getColumns().add(createColumn("Período", ExtractorPane::documentPeriod, 90));
        documentTable.getColumns().add(createColumn("Tipo", IessDocument::displayType, 170));
        documentTable.getColumns().add(createColumn("Afiliado", IessDocument::affiliateName, 220));
        documentTable.getColumns().add(createColumn("Cédula", IessDocument::affiliateId, 105));
        // Documents without an effective date show an empty cell; otherwise the date prints in
        // LocalDate's ISO form.
        documentTable.getColumns().add(createColumn("Fecha", d -> d.effectiveDate() == null ? "" : d.effectiveDate().toString(), 100));
        documentTable.getColumns().add(createColumn("Novedad", IessDocument::noveltyNumber, 100));
        documentTable.getColumns().add(createColumn("Archivo", IessDocument::originalFile, 215));
        documentTable.getColumns().add(createColumn("Observación", IessDocument::validationMessage, 280));
        documentTable.setPlaceholder(new Label("No existen documentos para el alcance y filtros seleccionados."));
    }

    /**
     * Each call wraps the function's current result in a new property, with null turned into "".
     * Nothing is bound to the document, so new values appear only when the table items are
     * replaced.
     */
    private TableColumn<IessDocument, String> createColumn(String title, Function<IessDocument, String> function, double width) {
        TableColumn<IessDocument, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new SimpleStringProperty(orEmpty(function.apply(data.getValue()))));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * A cancelled chooser returns null and leaves any earlier folder in place. Choosing a folder
     * replaces the earlier one, because selectedPaths holds a single path.
     */
    private void chooseSourceFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Seleccionar carpeta IESS");
        File folder = chooser.showDialog(stage);
        if (folder == null) return;
        selectedPaths.clear();
        selectedPaths.add(folder.toPath());
        bannerLabel.setText("Carpeta preparada: " + folder.getAbsolutePath() + " · Pulse Cargar para leer sus PDF y alimentar la base.");
        statusLabel.setText("Carpeta seleccionada · la base todavía no ha sido modificada");
    }

    private void startImport() {
        if (selectedPaths.isEmpty()) {
            showInfo("Seleccione una carpeta", "Primero seleccione la carpeta que contiene los PDF del IESS. Después pulse Cargar.");
            return;
        }
        // A copy of the paths is passed so that clearing selectedPaths later on the FX thread
        // cannot change the list the background task iterates.
        runImport(new ArrayList<>(selectedPaths));
    }

    private void runImport(List<Path> paths) {
        Task<List<IessDocument>> task = new Task<>() {
            // importPaths runs on the virtual thread started below, so the UI stays responsive.
            // The UI is touched only in the succeeded and failed handlers, which JavaFX runs on
            // the application thread.
            @Override protected List<IessDocument> call() {
                return importService.importPaths(paths);
            }
        };
        // The bar follows the task's progress while it runs. Both handlers unbind it before hiding
        // it, so the bar is free for the next task.
        progressBar.progressProperty().bind(task.progressProperty());
        progressBar.setVisible(true);
        statusLabel.setText("Procesando documentos…");

        task.setOnSucceeded(e -> {
            progressBar.progressProperty().unbind();
            progressBar.setVisible(false);
            List<IessDocument> imported = task.getValue();
            // Duplicates stay in the returned list with status DUPLICATE. They are only counted
            // here for the status message and are still shown in the current-load view.
            long duplicates = imported.stream().filter(d -> d.processingStatus() == ProcessingStatus.DUPLICATE).count();
            loadedDocuments.clear();
            loadedDocuments.addAll(imported);
            // The source is switched before resetFilters, because resetFilters clears employer,
            // year and month only when the source is the current load. The option lists are then
            // rebuilt, and the final filter pass fills the table.
            setSource(CURRENT_SOURCE_OPTION);
            resetFilters();
            refreshFilterOptions();
            applyFilters();
            selectedPaths.clear();
            bannerLabel.setText("Carga finalizada. Seleccione otra carpeta cuando necesite incorporar un nuevo lote.");
            // The history total comes from a fresh repository.count() call, so it includes the
            // rows this import may have added.
            statusLabel.setText("Carga actual · " + imported.size() + " archivos revisados · " + duplicates + " duplicados omitidos · Base histórica: " + repository.count());
        });
        task.setOnFailed(e -> {
            progressBar.progressProperty().unbind();
            progressBar.setVisible(false);
            // Only the exception message is shown. The current load and the chosen folder stay as
            // they were, so pressing Cargar again retries the same folder.
            statusLabel.setText("Error: " + task.getException().getMessage());
        });
        Thread.startVirtualThread(task);
    }

    /**
     * The status text is set after applyFilters, so it replaces the window message that
     * applyFilters writes in history mode.
     */
    private void loadInitialState() {
        setSource(HISTORY_SOURCE_OPTION);
        refreshFilterOptions();
        applyFilters();
        statusLabel.setText("Base histórica optimizada · se carga únicamente la empresa y el período seleccionados");
    }

    /**
     * selectScope returns null when the repository is empty, when no row has a RUC, when the user
     * cancels, or when the chosen scope counts zero records. In each case nothing is deleted.
     */
    private void clearHistory() {
        ScopeSummary scope = selectScope(
                "Limpiar base",
                "Eliminar una carga incorrecta de forma controlada",
                "Registros que se eliminarían"
        );
        if (scope == null) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.WARNING,
                "Se eliminarán " + scope.count() + " registro(s) de la base para:\n\n"
                        + scope.describe()
                        + "\n\nLos PDF físicos NO se borrarán. Después puede seleccionar la carpeta correcta y volver a pulsar Cargar.",
                ButtonType.CANCEL, ButtonType.OK);
        alert.setTitle("Confirmar limpieza de base");
        alert.setHeaderText("Esta acción modifica la base histórica");
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        // The scope decides between two deletes. With a period, only that month of that RUC is
        // deleted; otherwise every record of the RUC is. Any exception from the repository is
        // shown in a dialog, and the view is left as it was.
        try {
            int deleted = scope.hasPeriod()
                    ? repository.deleteByEmployerRucAndPeriod(scope.ruc(), scope.period())
                    : repository.deleteByEmployerRuc(scope.ruc());
            // The in-memory current load is dropped so that it cannot keep showing rows that were
            // just deleted. The view then returns to the history source with reset filters.
            loadedDocuments.clear();
            setSource(HISTORY_SOURCE_OPTION);
            resetFilters();
            refreshFilterOptions();
            applyFilters();
            statusLabel.setText("Base limpiada · " + deleted + " registro(s) eliminados · los PDF físicos se conservaron");
        } catch (Exception ex) {
            showInfo("No se pudo limpiar la base", ex.getMessage());
        }
    }

    private void reprocessDocuments() {
        ScopeSummary scope = selectScope(
                "Reprocesar documentos",
                "Volver a leer PDF ya registrados con el lector actual",
                "Documentos que se volverán a leer"
        );
        if (scope == null) {
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Se volverán a leer " + scope.count() + " documento(s) para:\n\n"
                        + scope.describe()
                        + "\n\nNo se agregan documentos nuevos ni se borran registros. Si un PDF ya no existe en su ruta, el registro actual se conserva sin cambios.",
                ButtonType.CANCEL, ButtonType.OK);
        confirm.setTitle("Reprocesar documentos");
        confirm.setHeaderText("Actualizar la lectura sin modificar los PDF");
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        // The documents in scope are read on the FX thread before the task starts. The background
        // thread therefore receives a fixed list and never queries the repository itself.
        List<IessDocument> scopeDocuments = repository.listByEmployerScope(scope.ruc(), scope.period());
        Task<IessImportService.ReprocessResult> task = new Task<>() {
            @Override protected IessImportService.ReprocessResult call() {
                return importService.reprocessStored(scopeDocuments);
            }
        };
        progressBar.progressProperty().bind(task.progressProperty());
        progressBar.setVisible(true);
        statusLabel.setText("Reprocesando documentos · " + scope.describe() + "…");

        task.setOnSucceeded(e -> {
            progressBar.progressProperty().unbind();
            progressBar.setVisible(false);
            IessImportService.ReprocessResult result = task.getValue();
            // After reprocessing, refreshLoadedDocuments reloads the current load by id, so rows
            // changed by the reader show their new values even when the current-load source is
            // selected.
            refreshLoadedDocuments();
            refreshFilterOptions();
            applyFilters();
            statusLabel.setText("Reprocesamiento terminado · " + result.updated() + " actualizados · "
                    + result.missing() + " PDF no disponibles (sin cambios) · " + result.errors() + " errores");
        });
        task.setOnFailed(e -> {
            progressBar.progressProperty().unbind();
            progressBar.setVisible(false);
            statusLabel.setText("Error al reprocesar: " + orEmpty(task.getException().getMessage()));
        });
        Thread.startVirtualThread(task);
    }

    /**
     * Shows a modal dialog to choose an employer (by RUC) and either one period or the whole
     * employer. It returns the choice with a fresh record count. The repository is queried on
     * every change inside the dialog, and again after the dialog closes.
     */
    private ScopeSummary selectScope(String title, String header, String countText) {
        List<IessDocumentRepository.EmployerSummary> employers = repository.listEmployerSummaries();
        if (employers.isEmpty()) {
            showInfo("Base vacía", "No existen registros en la base histórica.");
            return null;
        }

        // Summaries with a blank RUC are skipped, because every scope operation works by RUC.
        // putIfAbsent keeps the first label when the repository lists the same trimmed RUC more
        // than once. The LinkedHashMap keeps the repository's order for the combo.
        Map<String, String> employerMap = new LinkedHashMap<>();
        for (IessDocumentRepository.EmployerSummary employer : employers) {
            String ruc = orEmpty(employer.ruc()).trim();
            if (ruc.isBlank()) {
                continue;
            }
            employerMap.putIfAbsent(ruc,
                    orEmpty(employer.name()).isBlank() ? ruc : ruc + " · " + employer.name());
        }
        if (employerMap.isEmpty()) {
            showInfo("Sin empresas identificadas",
                    "La base no contiene registros con RUC identificado para realizar esta operación.");
            return null;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header);

        ComboBox<String> employerBox = new ComboBox<>();
        employerBox.getItems().addAll(employerMap.values());
        employerBox.setPrefWidth(430);
        // The employerMap.isEmpty check above guarantees that item 0 exists.
        employerBox.setValue(employerBox.getItems().get(0));

        ComboBox<String> scopeBox = new ComboBox<>();
        scopeBox.getItems().addAll("Empresa + período", "Empresa completa");
        scopeBox.setValue("Empresa + período");
        scopeBox.setPrefWidth(220);

        ComboBox<String> periodBox = new ComboBox<>();
        periodBox.setPrefWidth(180);

        Label info = new Label();
        info.getStyleClass().add("section-help");

        // The flag lives in a one-element array because the lambda can only capture effectively
        // final variables. It stops re-entry: periodBox.setValue inside refresh fires periodBox's
        // action handler, which would otherwise call refresh again.
        boolean[] guard = {false};
        Runnable refresh = () -> {
            if (guard[0]) {
                return;
            }
            guard[0] = true;
            try {
                String employerValue = employerBox.getValue();
                // The RUC is found by scanning for the entry whose label equals the chosen label.
                // This works because each label begins with its own RUC.
                String ruc = employerMap.entrySet().stream()
                        .filter(e -> Objects.equals(e.getValue(), employerValue))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("");
                List<String> periods = repository.listPeriods(ruc).stream()
                        .map(YearMonth::toString)
                        .toList();
                String previousPeriod = periodBox.getValue();
                periodBox.getItems().setAll(periods);
                // The previous period is kept when the new employer also has it; otherwise the
                // first listed period is chosen. If the employer has no periods, the box keeps its
                // old value and the count below falls back to the whole employer.
                if (previousPeriod != null && periods.contains(previousPeriod)) {
                    periodBox.setValue(previousPeriod);
                } else if (!periods.isEmpty()) {
                    periodBox.setValue(periods.get(0));
                }

                boolean byPeriod = "Empresa + período".equals(scopeBox.getValue());
                periodBox.setDisable(!byPeriod);
                // Example: with "Empresa + período" and a chosen period, the count is for that RUC
                // and month; with "Empresa completa", the period box is disabled and the count
                // covers the whole RUC.
                int count = byPeriod && periodBox.getValue() != null
                        ? repository.countByEmployerRucAndPeriod(ruc, YearMonth.parse(periodBox.getValue()))
                        : repository.countByEmployerRuc(ruc);
                info.setText(countText + ": " + count + ". Los PDF físicos no se eliminarán.");
            } finally {
                guard[0] = false;
            }
        };

        employerBox.setOnAction(e -> refresh.run());
        scopeBox.setOnAction(e -> refresh.run());
        periodBox.setOnAction(e -> refresh.run());
        refresh.run();

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.addRow(0, new Label("Empresa:"), employerBox);
        grid.addRow(1, new Label("Alcance:"), scopeBox);
        grid.addRow(2, new Label("Período:"), periodBox);
        grid.add(info, 0, 3, 2, 1);
        dialog.getDialogPane().setContent(grid);
        ButtonType continueButton = new ButtonType("Continuar", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(continueButton, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != continueButton) {
            return null;
        }

        // The RUC, period and count are computed again from the final control values instead of
        // reusing the dialog's last count, so the confirmation message and the delete use the
        // current figures.
        String employer = employerBox.getValue();
        String ruc = employerMap.entrySet().stream()
                .filter(e -> Objects.equals(e.getValue(), employer))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");
        // A null period means "whole employer". This includes the case where "Empresa + período"
        // was chosen but the employer had no periods to list.
        YearMonth period = "Empresa + período".equals(scopeBox.getValue()) && periodBox.getValue() != null
                ? YearMonth.parse(periodBox.getValue())
                : null;
        int count = period != null
                ? repository.countByEmployerRucAndPeriod(ruc, period)
                : repository.countByEmployerRuc(ruc);
        // A zero count stops the operation here, so the confirmation dialogs that follow never
        // announce an empty action.
        if (count <= 0) {
            showInfo("Sin registros", "No existen registros para el alcance seleccionado.");
            return null;
        }
        return new ScopeSummary(ruc, employer, period, count);
    }

    /**
     * Rebuilds the option lists of all filter combos for the current source and then tries to keep
     * each previous value. When a previous value no longer exists, a default is chosen instead.
     * The updatingFilters flag is held for the whole method, because every setValue and items
     * change here would otherwise fire the combo handlers and start nested rebuilds.
     */
    private void refreshFilterOptions() {
        updatingFilters = true;
        try {
            String selectedEmployer = employerCombo.getValue();
            String selectedYear = yearCombo.getValue();
            String selectedMonth = monthCombo.getValue();
            String selectedType = typeCombo.getValue();
            String selectedStatus = statusCombo.getValue();

            filterKeys.clear();
            if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())) {
                // Current-load options are taken only from the loaded documents, so each combo
                // offers just the values that are present, plus an "all" entry.
                List<IessDocument> source = new ArrayList<>(loadedDocuments);

                // The TreeMap is keyed by filterKey, so RUC-keyed employers sort before name-keyed
                // ones and each key appears once. The first document seen for a key supplies its
                // label.
                Map<String, String> employers = new TreeMap<>();
                for (IessDocument doc : source) {
                    employers.putIfAbsent(filterKey(doc), employerText(doc));
                }
                employerCombo.getItems().setAll(ALL_EMPLOYERS);
                for (Map.Entry<String, String> entry : employers.entrySet()) {
                    employerCombo.getItems().add(entry.getValue());
                    filterKeys.put(entry.getValue(), entry.getKey());
                }

                // Documents without a date add no year. Years are listed newest first after the
                // "all years" entry.
                List<Integer> years = source.stream()
                        .filter(d -> d.effectiveDate() != null)
                        .map(d -> d.effectiveDate().getYear())
                        .distinct()
                        .sorted(Comparator.reverseOrder())
                        .toList();
                yearCombo.getItems().setAll(ALL_YEARS);
                years.forEach(year -> yearCombo.getItems().add(String.valueOf(year)));

                // All twelve months are offered whatever the data holds, each formatted by
                // monthOption as a two-digit number, " - ", and the Spanish month name.
                monthCombo.getItems().setAll(ALL_MONTHS);
                for (int month = 1; month <= 12; month++) {
                    monthCombo.getItems().add(monthOption(month));
                }

                List<String> types = source.stream()
                        .map(IessDocument::displayType)
                        .filter(value -> !orEmpty(value).isBlank())
                        .distinct()
                        .sorted()
                        .toList();
                typeCombo.getItems().setAll(ALL_TYPES);
                typeCombo.getItems().addAll(types);

                employerCombo.setValue(employerCombo.getItems().contains(selectedEmployer)
                        ? selectedEmployer : ALL_EMPLOYERS);
                yearCombo.setValue(yearCombo.getItems().contains(selectedYear)
                        ? selectedYear : ALL_YEARS);
                monthCombo.setValue(monthCombo.getItems().contains(selectedMonth)
                        ? selectedMonth : ALL_MONTHS);
            } else {
                // History options have no "all employers" or "all years" entry. currentDocuments
                // needs one RUC and one year to query a window of the repository.
                List<IessDocumentRepository.EmployerSummary> employers = repository.listEmployerSummaries();
                employerCombo.getItems().clear();
                for (IessDocumentRepository.EmployerSummary employer : employers) {
                    String text = orEmpty(employer.name()).isBlank()
                            ? employer.ruc()
                            : employer.ruc() + " · " + employer.name();
                    employerCombo.getItems().add(text);
                    // The key uses the trimmed RUC while the label shows it as stored, so
                    // selectedRuc always yields a trimmed RUC for the repository calls.
                    filterKeys.put(text, "RUC:" + orEmpty(employer.ruc()).trim());
                }
                if (selectedEmployer != null && employerCombo.getItems().contains(selectedEmployer)) {
                    employerCombo.setValue(selectedEmployer);
                } else if (!employerCombo.getItems().isEmpty()) {
                    employerCombo.setValue(employerCombo.getItems().get(0));
                } else {
                    employerCombo.setValue(null);
                }

                // Ordering matters here: selectedRuc reads the employer value and the filterKeys
                // entries just set, and selectedYear further down reads the year value set in the
                // next block.
                String ruc = selectedRuc();
                List<Integer> years = ruc.isBlank() ? List.of() : repository.listYears(ruc);
                yearCombo.getItems().clear();
                years.forEach(year -> yearCombo.getItems().add(String.valueOf(year)));
                if (selectedYear != null && yearCombo.getItems().contains(selectedYear)) {
                    yearCombo.setValue(selectedYear);
                } else if (!yearCombo.getItems().isEmpty()) {
                    yearCombo.setValue(yearCombo.getItems().get(0));
                } else {
                    yearCombo.setValue(null);
                }

                Integer year = selectedYear();
                // Without a RUC or a year, no month query is made and only the "all months" entry
                // remains.
                List<Integer> months = ruc.isBlank() || year == null
                        ? List.of()
                        : repository.listMonths(ruc, year);
                monthCombo.getItems().setAll(ALL_MONTHS);
                for (Integer month : months) {
                    monthCombo.getItems().add(monthOption(month));
                }
                if (selectedMonth != null && monthCombo.getItems().contains(selectedMonth)) {
                    monthCombo.setValue(selectedMonth);
                } else if (monthCombo.getItems().size() > 1) {
                    monthCombo.setValue(monthCombo.getItems().get(1));
                } else {
                    monthCombo.setValue(ALL_MONTHS);
                }

                // History type options come from every IessDocumentType label rather than from the
                // loaded rows, because the rows are not read until applyFilters queries the
                // window.
                typeCombo.getItems().setAll(ALL_TYPES);
                for (IessDocumentType type : IessDocumentType.values()) {
                    typeCombo.getItems().add(type.label());
                }
            }

            // The status list is fixed in both modes. Type and status are restored after the
            // branch because both branches rebuild typeCombo and neither touches statusCombo
            // earlier.
            statusCombo.getItems().setAll(ALL_STATUSES, "Correcto", "Revisar", "Duplicado", "Error");
            typeCombo.setValue(typeCombo.getItems().contains(selectedType)
                    ? selectedType : ALL_TYPES);
            statusCombo.setValue(statusCombo.getItems().contains(selectedStatus)
                    ? selectedStatus : ALL_STATUSES);
        } finally {
            updatingFilters = false;
        }
    }

    /**
     * Fetches the rows for the current source and keeps those that match the filters. The
     * selection is cleared because the rows it referred to may have been replaced. The counters
     * and the summary are refreshed afterwards. In history mode the status line reports the window
     * queried and how many records came back before type and status filtering.
     */
    private void applyFilters() {
        List<IessDocument> source = currentDocuments();
        List<IessDocument> filtered = source.stream()
                .filter(this::matchesFilters)
                .toList();
        visibleDocuments.setAll(filtered);
        documentTable.getSelectionModel().clearSelection();
        refreshMetrics();
        updateFilterSummary();
        if (HISTORY_SOURCE_OPTION.equals(sourceCombo.getValue())) {
            if (selectedRuc().isBlank() || selectedYear() == null) {
                statusLabel.setText("Seleccione empresa y año para cargar la base histórica.");
            } else {
                statusLabel.setText("Base histórica cargada por ventana · "
                        + orEmpty(employerCombo.getValue()) + " · "
                        + orEmpty(yearCombo.getValue()) + " · "
                        + orEmpty(monthCombo.getValue()) + " · "
                        + source.size() + " registros consultados");
            }
        }
    }

    /**
     * Employer, year and month are tested in memory only for the current load. In history mode,
     * currentDocuments has already limited the query to the selected RUC, year and month. Type and
     * status are always tested in memory, as plain string matches on displayType and
     * displayStatus.
     */
    private boolean matchesFilters(IessDocument doc) {
        String employer = employerCombo.getValue();
        if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())
                && employer != null && !ALL_EMPLOYERS.equals(employer)) {
            // The label is resolved through filterKeys and compared with the row's own filterKey.
            // A label that is missing from the map matches no row.
            String expected = filterKeys.get(employer);
            if (expected == null || !expected.equals(filterKey(doc))) {
                return false;
            }
        }

        String year = yearCombo.getValue();
        if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())
                && year != null && !ALL_YEARS.equals(year)) {
            if (doc.effectiveDate() == null || doc.effectiveDate().getYear() != Integer.parseInt(year)) {
                return false;
            }
        }

        String month = monthCombo.getValue();
        if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())
                && month != null && !ALL_MONTHS.equals(month)) {
            // Month options start with two digits, so characters 0–1 give the month number: an
            // option beginning "07 - " becomes 7.
            int selectedMonth = Integer.parseInt(month.substring(0, 2));
            if (doc.effectiveDate() == null || doc.effectiveDate().getMonthValue() != selectedMonth) {
                return false;
            }
        }

        String type = typeCombo.getValue();
        if (type != null && !ALL_TYPES.equals(type)
                && !type.equals(doc.displayType())) {
            return false;
        }

        String status = statusCombo.getValue();
        return status == null || ALL_STATUSES.equals(status)
                || status.equals(doc.displayStatus());
    }

    /**
     * In history mode the employer and year stay selected, because the window query needs them.
     * Month goes back to "all months", which widens the next query to the whole chosen year. The
     * current-load path resets all filters and then rebuilds the options.
     */
    private void clearFilters() {
        if (HISTORY_SOURCE_OPTION.equals(sourceCombo.getValue())) {
            updatingFilters = true;
            try {
                typeCombo.setValue(ALL_TYPES);
                statusCombo.setValue(ALL_STATUSES);
                monthCombo.setValue(ALL_MONTHS);
            } finally {
                updatingFilters = false;
            }
            applyFilters();
            return;
        }
        resetFilters();
        refreshFilterOptions();
        applyFilters();
    }

    /**
     * Employer, year and month are reset only for the current load; in history mode those combos
     * always hold concrete values. Type and status are reset in both modes.
     */
    private void resetFilters() {
        updatingFilters = true;
        try {
            if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())) {
                employerCombo.setValue(ALL_EMPLOYERS);
                yearCombo.setValue(ALL_YEARS);
                monthCombo.setValue(ALL_MONTHS);
            }
            typeCombo.setValue(ALL_TYPES);
            statusCombo.setValue(ALL_STATUSES);
        } finally {
            updatingFilters = false;
        }
    }

    /**
     * Empty combos print as empty segments, so the summary always keeps its seven parts in the
     * same order.
     */
    private void updateFilterSummary() {
        String source = orEmpty(sourceCombo.getValue());
        String employer = orEmpty(employerCombo.getValue());
        String year = orEmpty(yearCombo.getValue());
        String month = orEmpty(monthCombo.getValue());
        String type = orEmpty(typeCombo.getValue());
        String status = orEmpty(statusCombo.getValue());
        summaryLabel.setText("Vista: " + source + " · " + employer + " · " + year + " · " + month + " · " + type + " · " + status + " · " + visibleDocuments.size() + " registros");
    }

    /**
     * Changing the source with the flag set skips sourceCombo's own handler. Callers run
     * refreshFilterOptions and applyFilters themselves, in the order they need.
     */
    private void setSource(String source) {
        updatingFilters = true;
        try {
            sourceCombo.setValue(source);
        } finally {
            updatingFilters = false;
        }
    }

    /**
     * Current load: a copy, so later changes to loadedDocuments do not affect the caller's list.
     * History: without a RUC or a year, the result is empty and no repository call is made;
     * otherwise the window is queried, with a null month when "all months" is chosen.
     */
    private List<IessDocument> currentDocuments() {
        if (CURRENT_SOURCE_OPTION.equals(sourceCombo.getValue())) {
            return new ArrayList<>(loadedDocuments);
        }
        String ruc = selectedRuc();
        Integer year = selectedYear();
        if (ruc.isBlank() || year == null) {
            return List.of();
        }
        Integer month = selectedMonth();
        return repository.listForEmployerWindow(ruc, year, month);
    }

    /**
     * Only "RUC:" keys yield a value. For example "RUC:0990" gives "0990", while a "NOMBRE:" key
     * from the current load, a null value or an unknown label gives "".
     */
    private String selectedRuc() {
        String selected = employerCombo.getValue();
        String key = selected == null ? "" : filterKeys.getOrDefault(selected, "");
        return key.startsWith("RUC:") ? key.substring(4) : "";
    }

    /**
     * Returns null for "all years", for an empty or null value, and for any text that does not
     * parse as an integer. Callers treat null as "no year chosen".
     */
    private Integer selectedYear() {
        String selected = yearCombo.getValue();
        if (selected == null || selected.isBlank() || ALL_YEARS.equals(selected)) {
            return null;
        }
        try {
            return Integer.parseInt(selected);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the two-digit prefix of the month option, so "03 - …" gives 3. "All months", a missing
     * value or a value that fails to parse gives null.
     */
    private Integer selectedMonth() {
        String selected = monthCombo.getValue();
        if (selected == null || selected.isBlank() || ALL_MONTHS.equals(selected)) {
            return null;
        }
        try {
            return Integer.parseInt(selected.substring(0, 2));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Runs on every selection change as well as after each filter pass. Each run makes one
     * repository.count() call for the history total, and "Revisar" counts the visible rows whose
     * status is REVIEW.
     */
    private void refreshMetrics() {
        historyCountLabel.setText(String.valueOf(repository.count()));
        filteredCountLabel.setText(String.valueOf(visibleDocuments.size()));
        selectedCountLabel.setText(String.valueOf(documentTable.getSelectionModel().getSelectedItems().size()));
        reviewCountLabel.setText(String.valueOf(visibleDocuments.stream()
                .filter(d -> d.processingStatus() == ProcessingStatus.REVIEW)
                .count()));
    }

    private void selectVisibleRows() {
        if (visibleDocuments.isEmpty()) {
            showInfo("Sin datos", "No existen filas visibles para seleccionar.");
            return;
        }
        // selectAll covers the rows currently in the table, which are the filtered view.
        documentTable.getSelectionModel().selectAll();
        refreshMetrics();
        statusLabel.setText(visibleDocuments.size() + " filas visibles seleccionadas · Ctrl/Shift también permite selección múltiple manual");
    }

    /**
     * Exports the filtered view, or the selected rows when a selection exists and the user picks
     * them. A confirmation with the filters and content comes first, then a save dialog. The
     * exporter runs on the FX thread, and any exception is shown in an information dialog.
     */
    private void exportExcel() {
        if (visibleDocuments.isEmpty()) {
            showInfo("Sin datos", "No hay registros en la vista filtrada para exportar.");
            return;
        }

        // Both lists are copied before the dialogs open, so the rows that get exported are fixed
        // before any dialog can run.
        List<IessDocument> filteredVisible = new ArrayList<>(visibleDocuments);
        List<IessDocument> selectedRows = new ArrayList<>(documentTable.getSelectionModel().getSelectedItems());
        List<IessDocument> exportedRows = filteredVisible;
        String scope = "Vista filtrada";

        if (!selectedRows.isEmpty()) {
            List<String> options = List.of(
                    "Vista filtrada (" + filteredVisible.size() + ")",
                    "Filas seleccionadas (" + selectedRows.size() + ")"
            );
            ChoiceDialog<String> chooser = new ChoiceDialog<>(options.get(0), options);
            chooser.setTitle("Qué desea exportar");
            chooser.setHeaderText("Defina el alcance final del Excel");
            String choice = chooser.showAndWait().orElse(null);
            if (choice == null) {
                return;
            }
            // The options are told apart by their prefix, because each label ends with a count
            // that changes from call to call.
            if (choice.startsWith("Filas")) {
                exportedRows = selectedRows;
                scope = "Filas seleccionadas";
            }
        }

        Alert preview = new Alert(Alert.AlertType.CONFIRMATION,
                buildExportSummary(scope, exportedRows),
                ButtonType.CANCEL, ButtonType.OK);
        preview.setTitle("Confirmar exportación IESS");
        preview.setHeaderText("Revise empresa, período y contenido antes de generar");
        if (preview.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar IESS");
        chooser.setInitialFileName(buildExportFileName(exportedRows));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        try {
            Map<String, String> metadata = buildExportMetadata(scope, exportedRows);
            new IessExcelExporter().export(file.toPath(), exportedRows, metadata);
            statusLabel.setText("Excel generado: " + file.getName() + " · " + exportedRows.size() + " registros · " + scope);
        } catch (Exception ex) {
            showInfo("No se pudo exportar", ex.getMessage());
        }
    }

    /**
     * Lists the active filter values next to what the rows actually contain. A filter of "all" can
     * still produce a file that covers a single employer or period, and the other way round.
     */
    private String buildExportSummary(String scope, List<IessDocument> rows) {
        return "Origen: " + orEmpty(sourceCombo.getValue())
                + "\nAlcance: " + scope
                + "\nFiltro empresa: " + orEmpty(employerCombo.getValue())
                + "\nFiltro año: " + orEmpty(yearCombo.getValue())
                + "\nFiltro mes: " + orEmpty(monthCombo.getValue())
                + "\nFiltro tipo: " + orEmpty(typeCombo.getValue())
                + "\nFiltro estado: " + orEmpty(statusCombo.getValue())
                + "\n\nContenido real: " + describeContent(rows)
                + "\nRegistros a exportar: " + rows.size();
    }

    /**
     * Holds the same facts as the confirmation summary. The LinkedHashMap passes them to the
     * exporter in insertion order.
     */
    private Map<String, String> buildExportMetadata(String scope, List<IessDocument> rows) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("Origen", orEmpty(sourceCombo.getValue()));
        metadata.put("Alcance", scope);
        metadata.put("Empresa", orEmpty(employerCombo.getValue()));
        metadata.put("Año", orEmpty(yearCombo.getValue()));
        metadata.put("Mes", orEmpty(monthCombo.getValue()));
        metadata.put("Tipo", orEmpty(typeCombo.getValue()));
        metadata.put("Estado", orEmpty(statusCombo.getValue()));
        metadata.put("Contenido real", describeContent(rows));
        metadata.put("Registros", String.valueOf(rows.size()));
        return metadata;
    }

    /**
     * Each part shows the single value when every row shares it, and otherwise a count. For
     * example, two employers, one period and three types give "2 empresas · <period> · 3 tipos".
     */
    private String describeContent(List<IessDocument> rows) {
        Set<String> employers = rows.stream()
                .map(this::employerLabel)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> periods = rows.stream()
                .map(ExtractorPane::documentPeriod)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> types = rows.stream()
                .map(IessDocument::displayType)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String employerPart = employers.size() == 1 ? employers.iterator().next() : employers.size() + " empresas";
        String periodPart = periods.size() == 1 ? periods.iterator().next() : periods.size() + " períodos";
        String typePart = types.size() == 1 ? types.iterator().next() : types.size() + " tipos";
        return employerPart + " · " + periodPart + " · " + typePart;
    }

    /**
     * Each name part comes from the rows when they share one value. A single RUC is used as is; no
     * RUC gives "SIN_RUC"; several give "VARIAS_EMPRESAS". One year-month prints as "YYYY-MM";
     * otherwise periodLabel falls back on the year and month combos. Rows with no date or a blank
     * RUC are left out of those sets.
     */
    private String buildExportFileName(List<IessDocument> rows) {
        Set<String> rucs = rows.stream()
                .map(IessDocument::employerRuc)
                .map(ExtractorPane::orEmpty)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<YearMonth> periods = rows.stream()
                .filter(d -> d.effectiveDate() != null)
                .map(d -> YearMonth.from(d.effectiveDate()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<String> types = rows.stream()
                .map(IessDocument::displayType)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String employer = rucs.size() == 1 ? rucs.iterator().next() : (rucs.isEmpty() ? "SIN_RUC" : "VARIAS_EMPRESAS");
        String period = periods.size() == 1 ? periods.iterator().next().toString() : periodLabel();
        String type = types.size() == 1 ? sanitizeToken(types.iterator().next()) : "VARIAS_NOVEDADES";
        return "ACMECO_IESS_" + sanitizeToken(employer) + "_" + sanitizeToken(period) + "_" + type + ".xlsx";
    }

    private String periodLabel() {
        String year = yearCombo.getValue();
        String month = monthCombo.getValue();
        if (year != null && !ALL_YEARS.equals(year) && month != null && !ALL_MONTHS.equals(month)) {
            // Uses the two-digit prefix of the month option, so a chosen year and a month starting
            // "05" give "<year>-05".
            return year + "-" + month.substring(0, 2);
        }
        if (year != null && !ALL_YEARS.equals(year)) {
            return year;
        }
        return "VARIOS_PERIODOS";
    }

    /**
     * Organizes the filtered view, not the selection, either as copies or by moving the original
     * files. Only moves write to the repository: each moved file's new location is stored, and
     * then the view is reloaded. The work runs on the FX thread until organize returns.
     */
    private void organizeDocuments() {
        if (visibleDocuments.isEmpty()) {
            showInfo("Sin documentos", "No existen registros en la vista filtrada para organizar.");
            return;
        }
        List<IessDocument> rows = new ArrayList<>(visibleDocuments);
        ChoiceDialog<String> modeDialog = new ChoiceDialog<>(
                "Crear copias organizadas",
                "Crear copias organizadas",
                "Mover y organizar los archivos originales"
        );
        modeDialog.setTitle("Organizar documentos");
        modeDialog.setHeaderText("¿Qué desea hacer con los archivos de la vista filtrada?");
        modeDialog.setContentText("Modo:");
        String selectedMode = modeDialog.showAndWait().orElse(null);
        if (selectedMode == null) {
            return;
        }

        // The mode is read from the label prefix. Any choice other than the "Mover" one makes
        // copies.
        boolean moveOriginals = selectedMode.startsWith("Mover");
        if (moveOriginals) {
            Alert warning = new Alert(Alert.AlertType.WARNING,
                    "Se moverán los PDF ORIGINALES de " + rows.size()
                            + " registro(s) visibles a una estructura por Empresa / Año / Mes / Tipo."
                            + "\n\nLa base actualizará la ruta de cada archivo movido. Los registros sin archivo disponible o no guardados se omitirán.",
                    ButtonType.CANCEL, ButtonType.OK);
            warning.setTitle("Organizar archivos originales");
            warning.setHeaderText("Esta acción cambia la ubicación física de los PDF");
            if (warning.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
        }

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(moveOriginals
                ? "Carpeta raíz para organizar originales"
                : "Carpeta raíz para organizar copias");
        File root = chooser.showDialog(stage);
        if (root == null) return;

        IessOrganizationService.Mode mode = moveOriginals
                ? IessOrganizationService.Mode.MOVE_ORIGINALS
                : IessOrganizationService.Mode.COPY;
        IessOrganizationService.Result result = new IessOrganizationService()
                .organize(rows, root.toPath(), mode);

        // Copies leave the repository untouched, so only moves update the stored source path and
        // refresh the current load and the view.
        if (moveOriginals) {
            for (IessOrganizationService.MovedFile moved : result.moved()) {
                repository.updateSourceAfterRename(moved.documentId(), moved.destination(), moved.renamedFile());
            }
            refreshLoadedDocuments();
            refreshFilterOptions();
            applyFilters();
        }

        String message = (moveOriginals ? "Originales organizados" : "Copias organizadas")
                + " · " + result.success() + " correctos · " + result.skipped()
                + " omitidos · " + result.errors() + " errores";
        statusLabel.setText(message);
        if (!result.messages().isEmpty()) {
            showInfo("Organización terminada con observaciones",
                    message + "\n\n" + String.join("\n", result.messages()));
        }
    }

    /**
     * Renames the selected rows, never the whole view, in a background task. The pattern and the
     * optional template are asked first, then either a confirmation (originals) or a target folder
     * (copies). Each document is handled on its own: a failure raises the error count and the loop
     * moves on.
     */
    private void runRename(boolean originals) {
        List<IessDocument> selected = new ArrayList<>(documentTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showInfo("Seleccione documentos",
                    "Seleccione una o varias filas. Puede usar Ctrl/Shift o el botón «Seleccionar visibles» antes de " +
                            (originals ? "renombrar los originales." : "copiar y renombrar."));
            return;
        }

        IessRenameService.Pattern pattern = choosePattern();
        if (pattern == null) return;
        // askCustomTemplate returns "" for the built-in patterns and null only when the user
        // cancels or leaves the template blank. A null therefore always means "stop".
        String customTemplate = askCustomTemplate(pattern);
        if (customTemplate == null) return;

        IessRenameService renameService = new IessRenameService();
        // Stays null when renaming originals. That path never reads it, and copyRenamed is called
        // only when a target folder has been chosen.
        Path targetRoot = null;

        if (originals) {
            Alert confirm = new Alert(Alert.AlertType.WARNING,
                    "Se intentará cambiar el nombre de " + selected.size() + " PDF ORIGINAL(ES) en sus carpetas actuales."
                            + "\n\nLa base actualizará las rutas activas. Los elementos no guardados o no disponibles se omitirán.",
                    ButtonType.CANCEL, ButtonType.OK);
            confirm.setTitle("Renombrar originales");
            confirm.setHeaderText("Acción masiva sobre archivos originales");
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        } else {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Carpeta destino para las copias renombradas");
            File target = chooser.showDialog(stage);
            if (target == null) return;
            targetRoot = target.toPath();
        }

        final Path finalTargetRoot = targetRoot;
        Task<BatchResult> task = new Task<>() {
            @Override protected BatchResult call() {
                int ok = 0;
                int skipped = 0;
                int errors = 0;
                List<String> messages = new ArrayList<>();
                for (IessDocument doc : selected) {
                    try {
                        // An original without an id has no stored record whose path could be
                        // updated, so it is counted as skipped rather than renamed.
                        if (originals && doc.id() == null) {
                            skipped++;
                            continue;
                        }
                        if (originals) {
                            renameService.renameOriginal(doc, pattern, customTemplate);
                        } else {
                            renameService.copyRenamed(doc, finalTargetRoot, pattern, customTemplate);
                        }
                        ok++;
                    } catch (Exception ex) {
                        errors++;
                        // At most five error messages are kept for the final dialog; any further
                        // errors only raise the count.
                        if (messages.size() < 5) {
                            messages.add(orEmpty(doc.originalFile()) + ": " + orEmpty(ex.getMessage()));
                        }
                    }
                }
                return new BatchResult(ok, skipped, errors, messages);
            }
        };
        progressBar.setVisible(true);
        // -1 makes the bar indeterminate. Nothing is bound here, so both handlers reset it to 0
        // directly.
        progressBar.setProgress(-1);
        statusLabel.setText((originals ? "Renombrando originales" : "Creando copias renombradas") + " · " + selected.size() + " seleccionados…");
        task.setOnSucceeded(e -> {
            progressBar.setVisible(false);
            progressBar.setProgress(0);
            BatchResult result = task.getValue();
            // The current load is reloaded by id, then the view, so renamed originals show the
            // paths the rename service stored. Copies may leave the stored rows unchanged, and the
            // reload is then harmless.
            refreshLoadedDocuments();
            refreshFilterOptions();
            applyFilters();
            String message = (originals ? "Renombrado" : "Copia y renombrado") + " terminado · "
                    + result.success() + " correctos · " + result.skipped() + " omitidos · "
                    + result.errors() + " errores";
            statusLabel.setText(message);
            if (!result.messages().isEmpty()) {
                showInfo("Proceso terminado con observaciones", message + "\n\n" + String.join("\n", result.messages()));
            }
        });
        task.setOnFailed(e -> {
            progressBar.setVisible(false);
            progressBar.setProgress(0);
            showInfo("No se pudo completar", orEmpty(task.getException().getMessage()));
        });
        Thread.startVirtualThread(task);
    }

    /**
     * TYPE_NAME is preselected. Cancelling returns null, which runRename treats as "stop".
     */
    private IessRenameService.Pattern choosePattern() {
        ChoiceDialog<IessRenameService.Pattern> dialog = new ChoiceDialog<>(
                IessRenameService.Pattern.TYPE_NAME,
                IessRenameService.Pattern.values()
        );
        dialog.setTitle("Formato de renombrado");
        dialog.setHeaderText("El mismo formato se aplicará a todos los archivos seleccionados");
        return dialog.showAndWait().orElse(null);
    }

    private String askCustomTemplate(IessRenameService.Pattern pattern) {
        if (pattern != IessRenameService.Pattern.CUSTOM) return "";
        // The default template shows the placeholder syntax. The header lists every variable that
        // the dialog offers.
        TextInputDialog dialog = new TextInputDialog("{CEDULA}_{EMPLEADO}_{TIPO}_{FECHA}");
        dialog.setHeaderText("Variables: {CEDULA} {EMPLEADO} {TIPO} {FECHA} {RUC} {NOVEDAD}");
        String value = dialog.showAndWait().orElse(null);
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Replaces loaded documents by their current stored versions, matched by id and kept in their
     * original order. Example: loaded ids [1, 2, null] and a repository answer holding only id 1
     * give [fresh 1, null row]. Row 2 is dropped as no longer stored, and the row without an id is
     * kept unchanged. When several rows share an id, toMap keeps the first.
     */
    private void refreshLoadedDocuments() {
        if (loadedDocuments.isEmpty()) return;
        List<Long> ids = loadedDocuments.stream().map(IessDocument::id).filter(Objects::nonNull).toList();
        Map<Long, IessDocument> refreshed = repository.listByIds(ids).stream()
                .filter(d -> d.id() != null)
                .collect(Collectors.toMap(IessDocument::id, d -> d, (first, second) -> first));
        loadedDocuments.removeIf(d -> d.id() != null && !refreshed.containsKey(d.id()));
        for (int i = 0; i < loadedDocuments.size(); i++) {
            IessDocument current = loadedDocuments.get(i);
            if (current.id() != null && refreshed.containsKey(current.id())) {
                loadedDocuments.set(i, refreshed.get(current.id()));
            }
        }
    }

    /**
     * Either part may be missing. The RUC goes first when present, and "SIN EMPRESA" appears only
     * when both are blank.
     */
    private String employerLabel(IessDocument doc) {
        String ruc = orEmpty(doc.employerRuc()).trim();
        String name = orEmpty(doc.employerName()).trim();
        if (ruc.isBlank()) {
            return name.isBlank() ? "SIN EMPRESA" : name;
        }
        return name.isBlank() ? ruc : ruc + " · " + name;
    }
    private String employerText(IessDocument doc) {
        return employerLabel(doc);
    }
    /**
     * RUC-based keys win whenever a RUC is present. Otherwise the upper-cased name is used, so
     * "abc" and "ABC" fall into the same group "NOMBRE:ABC". Rows with neither part share
     * "NOMBRE:SIN EMPRESA".
     */
    private String filterKey(IessDocument doc) {
        String ruc = orEmpty(doc.employerRuc()).trim();
        if (!ruc.isBlank()) {
            return "RUC:" + ruc;
        }
        String name = orEmpty(doc.employerName()).trim().toUpperCase(Locale.ROOT);
        return "NOMBRE:" + (name.isBlank() ? "SIN EMPRESA" : name);
    }
    /**
     * Prints YearMonth's "YYYY-MM" form. Rows without a date share the label "SIN FECHA", which
     * counts as one period in describeContent.
     */
    private static String documentPeriod(IessDocument doc) {
        return doc.effectiveDate() == null ? "SIN FECHA" : YearMonth.from(doc.effectiveDate()).toString();
    }
    /**
     * The zero-padded prefix is what selectedMonth, matchesFilters and periodLabel parse back, so
     * the number must stay in the first two characters.
     */
    private static String monthOption(int month) {
        return String.format("%02d - %s", month,
                Month.of(month).getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es-EC")));
    }

    /**
     * Upper-cases the text, collapses each run of characters outside A–Z, 0–9, '.', '_' and '-'
     * into one '_', and then trims any leading or trailing '_'. Accented letters also count as
     * outside the set. For example "Alta / Baja" becomes "ALTA_BAJA", and "Período" becomes
     * "PER_ODO".
     */
    private static String sanitizeToken(String value) {
        return orEmpty(value).toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9._-]+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private Button primaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        button.setOnAction(e -> action.run());
        return button;
    }

    private Button secondaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        button.setOnAction(e -> action.run());
        return button;
    }

    private Button dangerButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("danger-button");
        button.setOnAction(e -> action.run());
        return button;
    }

    /**
     * A null message is shown as empty text. The title is also used as the header, and the dialog
     * blocks until it is closed.
     */
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message == null ? "" : message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * The scope chosen in selectScope. The label is the employer text shown to the user, and a
     * null period means every period of that RUC. The count is the record total taken when the
     * dialog closed.
     */
    private record ScopeSummary(String ruc, String label, YearMonth period, int count) {
        boolean hasPeriod() {
            return period != null;
        }

        String describe() {
            return hasPeriod()
                    ? label + " · " + period
                    : label + " · TODOS LOS PERÍODOS";
        }
    }

    /**
     * Totals from one rename batch; messages holds at most five entries, as capped in runRename.
     */
    private record BatchResult(int success, int skipped, int errors, List<String> messages) {}
}

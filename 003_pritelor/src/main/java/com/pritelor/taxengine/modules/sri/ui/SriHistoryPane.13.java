/*
 * Shows a company's stored SRI documents for a chosen period in a JavaFX VBox and turns user
 * actions into background Task work. Button, selection and tab handlers call helpers such as
 * runQuery, refreshPage, applyCompanyChange and loadReports. Each task reports back through a
 * paired succeeded/failed callback, which reads the task's value or exception and then updates
 * tables, the status label or an alert. Shared state includes the selected company, the page
 * index, the pending flags for the lazily loaded report and retention tabs, and loadGeneration,
 * which lets late report results be dropped. Edits in text fields restart a 280 ms PauseTransition
 * rather than querying directly.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportResult;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryClient;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Final and extends VBox, so an instance is itself the layout node placed in the window.
 */
public final class SriHistoryPane extends VBox {

    /**
     * Groups an import's imported and skipped counts with its warning messages and the companies
     * rejected, each as a CompanyIssue.
     */
    private record ImportOutcome(
            int importedCount,
            int skippedCount,
            List<String> warnings,
            List<CompanyIssue> rejections) {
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
    /**
     * One rejected company, identified by RUC and name, with the reason it was rejected.
     */
    record CompanyIssue(String ruc, String name, String reason) {
    }
    /**
     * One row of the RUC table. rucCellValue reads each column by position, so every list must
     * have at least as many entries as the table has columns.
     */
    record ValueList(List<String> values) {
    }

    /**
     * Used as the owner of every alert and file chooser opened by this pane.
     */
    private final Stage ownerStage; 
    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
    private final Label statusLabel = new Label();  
    /**
     * playFromStart restarts the 280 ms wait on every keystroke, so the timer only runs to its end
     * after 280 ms without further edits.
     */
    private final PauseTransition debounceTimer = new PauseTransition(Duration.millis(280.0));
    
    /**
     * Zero-based page of the document table; the navigation handlers keep it between 0 and
     * pageCount() - 1, and onRefresh and onFirstPage set it back to 0.
     */
    private int pageIndex = 0;
   
    /**
     * Both flags start true, so the first visit to each tab triggers a load. A successful load
     * sets the flag false, and a failure sets it true again so the next tab switch retries.
     */
    private boolean reportsPending = true;
    private boolean retentionsPending = true;
   
    private final TableView<ValueList> rucTable = new TableView<>();
    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();
    /**
     * Replaced with an immutable copy each time retention data arrives; renderRetentionRows
     * redraws from it.
     */
    private List<SriRetentionReportRow> retentionRows = List.of();
    /**
     * Cleared whenever retention rows are replaced, so entries from an earlier load are never
     * reused with new rows.
     */
    private final Map<Long, String> documentNames = new HashMap<>();
    private final TableView<SriReportService.DocumentMonthlySummary> documentMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionMonthlySummary> retentionMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionSourceSummary> retentionSourceTable = new TableView<>();
    private final TableView<SriReportService.RetentionVatSummary> retentionVatTable = new TableView<>();
    private final TableView<SriReportService.VatRateSummary> vatRateTable = new TableView<>();
    private final TableView<SriReportService.CounterpartySummary> counterpartyTable = new TableView<>();
    private final Tab retentionTab = new Tab("Retenciones");
    private final Tab reportsTab = new Tab("Reportes");
    /**
     * Starts as EMPTY; its total() feeds the "Período listo" status text after reports load.
     */
    private SriDocumentRepository.QuerySummary querySummary = SriDocumentRepository.QuerySummary.EMPTY;
    /**
     * Compared with the generation captured by each report load; a callback whose captured value
     * differs returns without touching the UI.
     */
    private long loadGeneration = 0;

    /**
     * A document flattened to seven display strings, from type and number through to status.
     */
    private record DocumentRow(
            String type,
            String document,
            String ruc,
            String issueDate,
            String total,
            String detail,
            String status) {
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
            renderRetentionRows();
            retentionsPending = false;
        }
        // Runs after either branch and combines the query's document count with formatTotals().
        statusLabel.setText("Período listo: " + querySummary.total() + " documentos · " + formatTotals());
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
        showRetentionDetail(selected);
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
        row.setContextMenu(current == null ? null : buildDocumentContextMenu(row, current));
    }

    private void onDocumentRowClicked(TableRow<SriEmittedDocument> row, MouseEvent event) {
        // isEmpty skips double clicks on filler rows that hold no document.
        if (event.getClickCount() == 2 && !row.isEmpty()) {
            openDocumentDetail(row.getItem());
        }
    }

    private void onExportReport(ActionEvent event) {
        exportReport();
    }

    private void onVerifyIntegrity(ActionEvent event) {
        verifyIntegrity();
    }

    private void onRecoverXmlAll(ActionEvent event) {
        recoverXml(true);
    }

    private void onRecoverXmlPending(ActionEvent event) {
        recoverXml(false);
    }

    private void onQuerySingleDocument(ActionEvent event) {
        querySingleDocument();
    }

    private void onVerifyPeriod(ActionEvent event) {
        verifyPeriod();
    }

    private void onShowMaintenanceOptions(ActionEvent event) {
        showMaintenanceOptions();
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

    private void onCopyAlphabetically(ActionEvent event) {
        copyDocumentsAlphabetically();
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

    private void onClearRucList(ActionEvent event) {
        clearRucList();
    }

    private void onExportRucList(ActionEvent event) {
        exportRucList();
    }

    private void onCopyRucList(ActionEvent event) {
        copyRucList();
    }

    private void onRefreshRucList(ActionEvent event) {
        refreshRucList();
    }

    private void onExportDocumentReview(ActionEvent event) {
        exportDocumentReview();
    }

    private void onReviewDocuments(ActionEvent event) {
        reviewDocuments();
    }

    private void onOpenRetentionDocument(ActionEvent event) {
        openRetentionDocument();
    }

    private void onCopyRetentionSummary(ActionEvent event) {
        copyRetentionSummary();
    }

    private void onExportRetentions(ActionEvent event) {
        exportRetentions();
    }

    private void onRenderRetentionRows(ActionEvent event) {
        renderRetentionRows();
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
     * Matches the chosen text against the headers of visible columns only and sorts by the first
     * match; hidden columns are never picked.
     */
    private void onSortColumnSelected(ComboBox<String> box, ActionEvent event) {
        String value = box.getValue();
        if (value == null) {
            return;
        }
        for (TableColumn<SriEmittedDocument, ?> column : documentTable.getColumns()) {
            if (column.isVisible() && value.equals(column.getText())) {
                sortBy(documentTable, column);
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
            applyColumnSettings();
            documentTable.refresh();
            runQuery();
        });
    }

    private void onOpenViewSettings(ActionEvent event) {
        SriDocumentSettingsDialog.showViewSettings(ownerStage, () -> {
            applyColumnSettings();
            documentTable.refresh();
            runQuery();
        });
    }

    private void onShowDeclarationSettings(ActionEvent event) {
        showDeclarationSettings();
    }

    private void onExportDocumentList(ActionEvent event) {
        exportDocumentList();
    }

    private void onExportVatReport(ActionEvent event) {
        exportVatReport();
    }

    private void onPrepareDeclaration(ActionEvent event) {
        prepareDeclaration();
    }

    private void onCopyAccessKeys(ActionEvent event) {
        copySelectedAccessKeys();
    }

    private void onExportAccessKeys(ActionEvent event) {
        exportAccessKeys();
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

    private void onOpenImportSettings(ActionEvent event) {
        openImportSettings();
    }

    private void onImport(Button button, ActionEvent event) {
        importDocuments(button);
    }

    private void onDownloadFromSri(ActionEvent event) {
        downloadFromSri();
    }

    /**
     * Reloading the company list resets the period and recomputes its range before
     * applyCompanyChange, so the reload uses a valid period for the company now selected.
     */
    private void onReloadCompanies(ActionEvent event) {
        reloadCompanies();
        resetPeriodSelection();
        updatePeriodRange();
        applyCompanyChange();
    }

    private void onCompanySelected(ActionEvent event) {
        resetPeriodSelection();
        updatePeriodRange();
        applyCompanyChange();
    }

    /**
     * Without a selected company only the period range is updated and no data is loaded.
     */
    private void onYearSelected(ActionEvent event) {
        updatePeriodRange();
        if (companyCombo.getValue() != null) {
            applyCompanyChange();
        }
    }

    private void onTogglePeriodMode(ActionEvent event) {
        togglePeriodMode();
    }

    private void onMonthSelected(ActionEvent event) {
        updatePeriodRange();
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

    /**
     * Holds the output of one report load. Retention loads fill retentionRows, and report loads
     * fill the six summary lists.
     */
    private record ReportData(
            List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterpartySummaries,
            List<SriReportService.VatRateSummary> vatRateSummaries,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat) {
    }
}

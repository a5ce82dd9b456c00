/*
 * A JavaFX pane for browsing issued tax documents, retention reports and RUC audit results, built
 * from many small handlers that are wired in as method references. Period handlers update
 * periodMode and the month combo, then call syncPeriodSelection and applyPeriodFilter, in that
 * order. Document dialogs and context-menu entries select the clicked row and then open a PDF,
 * XML, authorization or detail view. RUC lookups run as background Tasks. Their success, failure
 * and cancel handlers close any status dialog, save results through RucAuditStore, refresh
 * rucTable or reload the report, update statusLabel and show alerts.
 */
package com.pritelor.taxengine.modules.sri.ui;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

public final class SriHistoryPane extends VBox {
    /**
     * Used as the owner of the month RUC summary alert, so that alert stays attached to the main
     * window.
     */
    private final Stage ownerStage;
    private final ComboBox<String> monthCombo = new ComboBox<>();
    /**
     * Half-year selector: the handlers set 1 for months one to six and 2 for months seven to
     * twelve. It starts at 1.
     */
    private int periodMode = 1;
    /**
     * Shared status line. Background RUC runs may bind its text, so handlers that write to it
     * directly unbind it first.
     */
    private final Label statusLabel = new Label();
    private final TableView<DocumentRow> authorizationsTable = new TableView<>();
    /**
     * Each row holds one audit entry's values. Index 0 is the RUC, which is the key used to find
     * and replace rows.
     */
    private final TableView<ValueList> rucTable = new TableView<>();

    /**
     * Groups every list one report build produces, so they travel together as a single result.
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
     * A row of plain strings. Record equality compares the lists element by element, so a fresh
     * ValueList with the same values counts as equal to the one already in a table.
     */
    record ValueList(List<String> values) {}
    /**
     * One RUC that needs attention, with the company name and the reason. These feed
     * showRiskAlert.
     */
    record CompanyIssue(String ruc, String name, String reason) {}

    /**
     * The value-factory helpers below apply a getter to the cell's row object and wrap the result
     * in a read-only property. The cell shows a snapshot that is computed again whenever the table
     * asks for the value. The text variants usually pass the result through nonBlank; a few hand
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
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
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
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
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
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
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
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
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
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
    }

    private static ObservableValue<Number> emittedAmountValue(
        Function<SriEmittedDocument, Double> getter,
        TableColumn.CellDataFeatures<SriEmittedDocument, Number> features
    ) {
        // The raw Double goes through amount before it is wrapped. The explicit Number type
        // argument makes the wrapper fit the column's Number cell type.
        return new ReadOnlyObjectWrapper<Number>(amount(getter.apply(features.getValue())));
    }

    private static ObservableValue<String> emittedTextValue(
        Function<SriEmittedDocument, String> getter,
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(nonBlank(getter.apply(features.getValue())));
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
        syncPeriodSelection();
        applyPeriodFilter();
    }

    private void onPeriodSecondHalf(ActionEvent event) {
        periodMode = 2;
        syncPeriodSelection();
        applyPeriodFilter();
    }

    private void onPeriodFirstHalf(ActionEvent event) {
        periodMode = 1;
        syncPeriodSelection();
        applyPeriodFilter();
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
        syncPeriodSelection();
        applyPeriodFilter();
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

    private ObservableValue<?> documentIndicatorValue(
        TableColumn.CellDataFeatures<SriEmittedDocument, ?> features
    ) {
        return new ReadOnlyObjectWrapper<>(documentIndicator(features.getValue()));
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
            String.format(Locale.US, "%.2f", amount(features.getValue().total()))
        );
    }

    private static ObservableValue<String> amountVatText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            String.format(Locale.US, "%.2f", amount(features.getValue().vat()))
        );
    }

    private static ObservableValue<String> amountSubtotalText(
        TableColumn.CellDataFeatures<SriEmittedDocument, String> features
    ) {
        return new ReadOnlyStringWrapper(
            String.format(Locale.US, "%.2f", amount(features.getValue().subtotal()))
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
        return new ReadOnlyStringWrapper(nonBlank(features.getValue().value()));
    }

    private static ObservableValue<String> additionalFieldNameText(
        TableColumn.CellDataFeatures<SriAdditionalField, String> features
    ) {
        return new ReadOnlyStringWrapper(nonBlank(features.getValue().name()));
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

    private void menuOpenAuthorization(TableRow<SriEmittedDocument> row, SriEmittedDocument document,
                                       ActionEvent event) {
        selectRowIfNeeded(row);
        openAuthorization(document);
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
        statusLabel.setText("RUC del mes: " + outcome.skipped()
            + " consultados de " + outcome.imported() + "; "
            + outcome.warnings().size() + " pendientes");
        loadRucReport();
        StringBuilder report = new StringBuilder()
            .append("RUC únicos: ").append(outcome.imported())
            .append("\nConsultas satisfactorias: ").append(outcome.skipped())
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
     * The result of a month RUC run: counts, pending RUC messages, and the companies flagged for
     * the risk alert.
     */
    private record ImportOutcome(int imported, int skipped, List<String> warnings, List<CompanyIssue> rejections) {}
    /**
     * One authorization analysis row, with every column kept as display text.
     */
    private record DocumentRow(
        String type, String document, String ruc, String issueDate,
        String authorization, String generatedAt, String status
    ) {}
}

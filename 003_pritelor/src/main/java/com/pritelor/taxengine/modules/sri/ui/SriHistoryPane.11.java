/*
 * Builds JavaFX table and layout helpers for a vertical pane of tax document history and reports.
 * Typed column factories turn each row type's fields into table cells: text getters are
 * null-guarded to empty strings, and decimal amounts go through a shared right-aligned monospaced
 * cell. Collapsible sections show or hide their content and store the open state as booleans in a
 * user preferences node, so the choice survives restarts. Column highlighting and horizontal
 * scrolling are deferred to the FX thread after a CSS and layout pass, and swallow any failure.
 * Alerts are owned by the stage and load the application stylesheet when it is found.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class SriHistoryPane extends VBox {
    /**
     * One preferences node shared by every instance of this pane, so two sections built with the
     * same key read and write the same stored value.
     */
    private static final Preferences PREFERENCES = Preferences.userRoot().node("com/pritelor/gestion360/documentos/ui");
    /**
     * Set as the owner of every alert shown here, so dialogs belong to this window rather than
     * floating on their own.
     */
    private final Stage ownerStage;
    /**
     * Looked up by reference identity. When a table has an entry, highlightColumn also sets that
     * bar's value to the column position scaled to 0–100, so the bar is expected to use that
     * range.
     */
    private final Map<TableView<?>, ScrollBar> scrollBarByTable = new IdentityHashMap<>();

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
     * Holds the retention rows and the six summary lists together as one value, so they can be
     * handled as a single set of report data.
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

    /**
     * Package-private, unlike most records here, so code elsewhere in this package can build and
     * read it. It records a company by RUC and name together with a reason.
     */
    record CompanyIssue(String ruc, String name, String reason) {
    }

    /**
     * Import result: counts of imported and skipped items, plus the warnings and company
     * rejections collected along the way.
     */
    private record ImportOutcome(
            int importedCount,
            int skippedCount,
            List<String> warnings,
            List<CompanyIssue> rejections) {
    }

    /**
     * Package-private wrapper around a list of strings.
     */
    record ValueList(List<String> values) {
    }

    /**
     * Every column is a String, including the issue date and total, so values are held as
     * ready-to-display text rather than typed numbers or dates.
     */
    private record DocumentRow(
            String type,
            String document,
            String ruc,
            String issueDate,
            String counterparty,
            String total,
            String status) {
    }
}

/*
 * Builds a JavaFX screen that lists how AIR withholding codes map to Form 103 boxes, using data
 * from SriForm103EquivalenceService. The list is filtered by a reference date, a search text and
 * two checkboxes, and the screen lets the user add, re-date, delete, export and import custom
 * equivalences. pane builds all the content, and show wraps it in a window that is modal to its
 * owner. One refresh Runnable, held in a one-element array, recomputes the rows, the summary and
 * the status line whenever a filter changes or an edit succeeds. editEntryDialog writes to the
 * equivalence service and, when a rate is given, to the ATS catalog.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.sri.extractor.SriForm103EquivalenceService;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Static-only holder for the screen. Every member is static, and the private constructor keeps it
 * from being instantiated.
 */
public final class SriForm103EquivalenceDialog {
    /**
     * Shared by every date shown in the table, the summary and the history line: zero-padded day
     * and month, then a four-digit year.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private SriForm103EquivalenceDialog() {
    }

    /**
     * Opens the screen in its own window that is modal to the owner. showAndWait blocks the caller
     * until the window is closed by the button, by Escape or by the window frame.
     */
    public static void show(Stage owner) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("ACME GESTIÓN 360 · Equivalencias Formulario 103");

        // The new stage, not the caller's owner, is passed in. Alerts, file choosers and edit
        // dialogs opened from the pane are therefore parented to this modal window and stay above
        // it.
        BorderPane root = pane(stage);

        Button closeButton = createSecondaryButton("Cerrar");
        closeButton.setOnAction(event -> stage.close());
        Label titleLabel = new Label("Equivalencias AIR → Formulario 103");
        titleLabel.getStyleClass().add("dialog-title");
        Region spacer = new Region();
        // The growing spacer pushes the Escape hint and the close button to the right edge of the
        // header.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, titleLabel, spacer, new Label("ESC · cerrar"), closeButton);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(12));

        VBox layout = new VBox(8, header, root);
        // Lets the pane take all leftover height, so the table grows when the window is resized.
        VBox.setVgrow(root, Priority.ALWAYS);
        Scene scene = new Scene(layout, 1260, 720);
        // A filter runs in the capture phase, before the focused search field or date picker can
        // handle the key. Escape therefore closes the window from anywhere, and consuming the
        // event stops it from reaching those controls.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
                event.consume();
            }
        });
        applySceneStylesheet(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Builds the whole screen around a fresh service instance. Every listener and button closes
     * over these local controls. The owner is used only to parent dialogs, alerts and file
     * choosers. The caller decides where the returned root is placed.
     */
    public static BorderPane pane(Stage owner) {
        SriForm103EquivalenceService service = new SriForm103EquivalenceService();

        // Starts at today. The picker can be cleared to null, so the refresh, the status text, the
        // summary and the export name all fall back to today.
        DatePicker datePicker = new DatePicker(LocalDate.now());
        datePicker.setPrefWidth(145.0);
        TextField searchField = new TextField();
        searchField.setPromptText("Buscar código AIR, concepto o casillero…");
        searchField.setPrefWidth(320.0);
        CheckBox hideDirectCheckBox = new CheckBox("Mostrar solo equivalencias");
        // Starts checked, so rows whose AIR code equals their F103 box are hidden on first
        // display.
        hideDirectCheckBox.setSelected(true);
        CheckBox historyCheckBox = new CheckBox("Mostrar historial de vigencias");
        Tooltip.install(hideDirectCheckBox, new Tooltip("Oculta los códigos cuyo código AIR y casillero F103 son iguales. Las reglas condicionales y personalizadas permanecen visibles."));

        TableView<SriForm103EquivalenceService.Entry> table = new TableView<>();
        table.getStyleClass().add("table-modern");
        // Unconstrained resizing keeps the preferred widths. These add up to 1210 with all columns
        // shown and 1105 with the "hasta" column hidden. With the 12-pixel side margins, the
        // 1260-wide scene leaves 1236.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(455);

        TableColumn<SriForm103EquivalenceService.Entry, String> codeColumn = createColumn(
                "Código AIR", SriForm103EquivalenceService.Entry::airCode, 90);
        TableColumn<SriForm103EquivalenceService.Entry, String> conceptColumn = createColumn(
                "Concepto", SriForm103EquivalenceService.Entry::description, 355);
        TableColumn<SriForm103EquivalenceService.Entry, String> baseColumn = createColumn(
                "Se declara en F103", entry -> baseBoxLabel(entry), 135);
        TableColumn<SriForm103EquivalenceService.Entry, String> retainedColumn = createColumn(
                "Se declara retención en casillero", entry -> retainedBoxLabel(entry), 190);
        TableColumn<SriForm103EquivalenceService.Entry, String> fromColumn = createColumn(
                "Vigente desde", entry -> entry.effectiveDate() == null ? "" : dateFormatter.format(entry.effectiveDate()), 105);
        TableColumn<SriForm103EquivalenceService.Entry, String> untilColumn = createColumn(
                "Vigente hasta", entry -> service.effectiveUntil(entry).map(dateFormatter::format).orElse("Vigente"), 105);
        untilColumn.setVisible(false);
        // The status text depends on the picker date and the history checkbox, which the cell
        // value factory reads at render time. This is why the refresh ends with table.refresh().
        TableColumn<SriForm103EquivalenceService.Entry, String> statusColumn = createStatusColumn(
                service, datePicker, historyCheckBox, 120);
        TableColumn<SriForm103EquivalenceService.Entry, String> originColumn = createColumn(
                "Origen", SriForm103EquivalenceService.Entry::originLabel, 110);
        table.getColumns().addAll(codeColumn, conceptColumn, baseColumn, retainedColumn, fromColumn, untilColumn, statusColumn, originColumn);

        Label helpLabel = new Label("Gestión 360 aplica estas equivalencias automáticamente al generar el Formulario 103. "
                + "Intervenga únicamente cuando una operación requiera selección o cuando necesite crear una vigencia personalizada. "
                + "Ejemplo desde agosto 2026: AIR 332E → base F103 310 → retención F103 360.");
        helpLabel.setWrapText(true);
        helpLabel.getStyleClass().add("section-help");
        Label summaryLabel = new Label();
        summaryLabel.setWrapText(true);
        summaryLabel.getStyleClass().add("section-help");
        Label statusLabel = new Label("Seleccione una fila para ver cómo se aplicará al Formulario 103.");
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().addAll("section-help", "semantic-summary");

        // Holder so the listeners below can trigger a refresh of the table
        Runnable[] actionRef = new Runnable[1];
        // Order of the refresh: resolve the date and search text, fetch rows for the current mode,
        // narrow them, replace the table items, then rewrite the summary and status labels.
        // Listeners and buttons declared later call it through the array slot.
        actionRef[0] = () -> {
            LocalDate selectedDate = datePicker.getValue() == null ? LocalDate.now() : datePicker.getValue();
            // The text is trimmed and lower-cased with the root locale, and every compared field
            // is lower-cased the same way, so matching ignores case. Whitespace inside the text is
            // kept.
            String searchText = trimOrEmpty(searchField.getText()).toLowerCase(Locale.ROOT);
            List<SriForm103EquivalenceService.Entry> rows = historyCheckBox.isSelected()
                    ? service.history()
                    : service.rowsAt(selectedDate);
            if (historyCheckBox.isSelected()) {
                // History mode keeps entries with no effective date or one on or before the
                // selected date. A later entry survives only when the search text contains its AIR
                // code. For example, typing "332e" keeps a future 332E row, while an empty search
                // drops it.
                rows = rows.stream()
                        .filter(entry -> entry.effectiveDate() == null || !entry.effectiveDate().isAfter(selectedDate) || searchText.contains(entry.airCode().toLowerCase(Locale.ROOT)))
                        .toList();
            }

            // Counts the direct AIR=F103 rows; the result is not used
            rows.stream()
                    .filter(entry -> entry.rule() == SriForm103EquivalenceService.Rule.DIRECT
                            && entry.airCode().equals(entry.baseBox()) && !entry.custom())
                    .count();
            final boolean hideDirectRows = hideDirectCheckBox.isSelected();
            // An empty search passes every row. Otherwise a row matches when its code,
            // description, base-box label and retained-box label, joined with spaces, contain the
            // search text. This lets a search such as "310 " span the base label and the next
            // field.
            List<SriForm103EquivalenceService.Entry> filteredRows = rows.stream()
                    .filter(entry -> !hideDirectRows || isNonDirect(entry))
                    .filter(entry -> searchText.isBlank()
                            || (entry.airCode() + " " + entry.description() + " "
                            + baseBoxLabel(entry) + " " + retainedBoxLabel(entry))
                            .toLowerCase(Locale.ROOT).contains(searchText))
                    .toList();

            // Each run builds a new list and replaces the table items instead of changing the old
            // list in place.
            table.setItems(FXCollections.observableArrayList(filteredRows));
            untilColumn.setVisible(historyCheckBox.isSelected());
            // The count is of rows after both filters. The template label comes from the service
            // for the same resolved date, so it follows the picker, including the fallback to
            // today.
            summaryLabel.setText((historyCheckBox.isSelected() ? "Historial consultado al " : "Configuración activa al ")
                    + dateFormatter.format(selectedDate) + ": "
                    + filteredRows.size() + " registro(s) mostrado(s) · plantilla: "
                    + service.templateLabel(selectedDate)
                    + (hideDirectCheckBox.isSelected()
                    ? " · equivalencias directas AIR=F103 ocultas."
                    : "."));
            // Rebuilds the status line for the current selection with the new date. This keeps it
            // from describing a date the table no longer shows.
            updateSummary(statusLabel, table.getSelectionModel().getSelectedItem(), service,
                    selectedDate);
            // Forces the cells to recompute, because the status column reads the picker and
            // checkbox directly instead of observing them.
            table.refresh();
        };
        // Every filter change runs the full refresh. In the search field this happens on each
        // keystroke.
        datePicker.valueProperty().addListener((obs, oldValue, newValue) -> actionRef[0].run());
        searchField.textProperty().addListener((obs, oldValue, newValue) -> actionRef[0].run());
        hideDirectCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> actionRef[0].run());
        historyCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> actionRef[0].run());
        // A selection change updates only the status line; the table is left as is. The raw picker
        // value may be null, which updateSummary accepts.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) ->
                updateSummary(statusLabel, newValue, service, datePicker.getValue()));

        Button addButton = createPrimaryButton("+ Agregar equivalencia personalizada");
        // A null entry opens the dialog for a brand-new code. The table refreshes only when the
        // dialog reports a successful save.
        addButton.setOnAction(event -> {
            if (editEntryDialog(owner, service, null, datePicker.getValue())) {
                actionRef[0].run();
            }
        });
        Button customButton = createSecondaryButton("Crear vigencia personalizada");
        // Prefills the dialog from the selected row, so the user can give the same code a new
        // start date. No row selected means a warning and no dialog.
        customButton.setOnAction(event -> {
            SriForm103EquivalenceService.Entry selected = table.getSelectionModel().getSelectedItem();
            if (selected == null) {
                showError(owner, "Seleccione una equivalencia", "Seleccione primero el código sobre el que desea crear una nueva vigencia personalizada.");
                return;
            }
            if (editEntryDialog(owner, service, selected, datePicker.getValue())) {
                actionRef[0].run();
            }
        });
        Button deleteButton = createDangerButton("Eliminar personalizada");
        // Only custom rows can be deleted. Base rows are rejected before any confirmation is
        // shown.
        deleteButton.setOnAction(event -> {
            SriForm103EquivalenceService.Entry selected = table.getSelectionModel().getSelectedItem();
            if (selected == null) {
                showError(owner, "Seleccione una equivalencia", "Seleccione primero la equivalencia personalizada que desea eliminar.");
                return;
            }
            if (!selected.custom()) {
                showError(owner, "No se puede eliminar esta equivalencia",
                        "Esta equivalencia forma parte de la configuración base de Gestión 360 y no puede eliminarse. "
                                + "Si necesita aplicar otro tratamiento, cree una equivalencia personalizada con la vigencia correspondiente.");
                return;
            }
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    "Se eliminará únicamente esta equivalencia personalizada. La configuración base permanecerá sin cambios.",
                    ButtonType.YES, ButtonType.NO);
            confirmation.initOwner(owner);
            confirmation.setHeaderText("¿Eliminar equivalencia personalizada?");
            applyAlertStylesheet(confirmation);
            // Closing the confirmation without choosing counts as NO, so nothing is removed.
            if (!confirmation.showAndWait().orElse(ButtonType.NO).equals(ButtonType.YES)) return;
            try {
                // The custom row is identified by its AIR code and effective date. On failure the
                // table is not refreshed, and the exception message is shown.
                service.removeCustom(selected.airCode(), selected.effectiveDate());
                actionRef[0].run();
            } catch (Exception exception) {
                showError(owner, "No se pudo eliminar la equivalencia", exception.getMessage());
            }
        });
        MenuButton moreButton = new MenuButton("Más ▾");
        moreButton.getStyleClass().addAll("secondary-button", "overflow-menu");
        MenuItem exportExcelItem = new MenuItem("Exportar Excel");
        exportExcelItem.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Exportar equivalencias F103");
            // The suggested name uses LocalDate's ISO text, year-month-day, of the picker date or
            // today. This differs from the day-first format shown on screen.
            chooser.setInitialFileName("Equivalencias_F103_" + (datePicker.getValue() == null ? LocalDate.now() : datePicker.getValue()) + ".xlsx");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
            File target = chooser.showSaveDialog(owner);
            // A null file means the user cancelled the chooser, so nothing is written.
            if (target == null) return;
            try {
                // Exporting does not refresh the table. The summary shows the confirmation until
                // the next refresh overwrites it.
                service.exportMatrixExcel(target.toPath(), datePicker.getValue());
                summaryLabel.setText("Equivalencias exportadas: " + target.getName());
            } catch (Exception exception) {
                showError(owner, "No se pudo exportar el archivo", exception.getMessage());
            }
        });
        MenuItem exportCustomItem = new MenuItem("Exportar configuración personalizada");
        exportCustomItem.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Exportar configuración de equivalencias F103");
            chooser.setInitialFileName("ACME_F103_EQUIVALENCIAS.scgttf103");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Configuración Gestión 360 F103", "*.scgttf103"));
            File target = chooser.showSaveDialog(owner);
            if (target == null) return;
            try {
                // Writes the service's custom equivalences to the chosen file. The rows shown are
                // unchanged, so no refresh is needed.
                service.exportCustomPackage(target.toPath());
                summaryLabel.setText("Configuración personalizada exportada: " + target.getName());
            } catch (Exception exception) {
                showError(owner, "No se pudo exportar la configuración", exception.getMessage());
            }
        });
        MenuItem importCustomItem = new MenuItem("Importar configuración personalizada");
        importCustomItem.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Importar configuración de equivalencias F103");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Configuración Gestión 360 F103", "*.scgttf103"));
            File source = chooser.showOpenDialog(owner);
            if (source == null) return;
            try {
                // The refresh runs first because it rewrites the summary label. Setting the import
                // count afterwards keeps that message visible.
                int imported = service.importCustomPackage(source.toPath());
                actionRef[0].run();
                summaryLabel.setText("Se importaron " + imported + " equivalencia(s) personalizadas.");
            } catch (Exception exception) {
                showError(owner, "No se pudo importar la configuración", exception.getMessage());
            }
        });
        moreButton.getItems().addAll(exportExcelItem, exportCustomItem, importCustomItem);

        // FlowPane wraps the filter controls onto extra lines when the window is narrow.
        FlowPane filters = new FlowPane(10, 8, new Label("Consultar vigencia al"), datePicker,
                new Label("Buscar"), searchField, hideDirectCheckBox, historyCheckBox);
        filters.setAlignment(Pos.CENTER_LEFT);
        FlowPane actions = new FlowPane(8, 8, addButton, customButton, deleteButton, moreButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        VBox top = new VBox(8, helpLabel, filters, actions, summaryLabel);
        top.setPadding(new Insets(12));

        VBox center = new VBox(7, table, statusLabel);
        VBox.setVgrow(table, Priority.ALWAYS);
        BorderPane root = new BorderPane(center);
        root.setTop(top);
        BorderPane.setMargin(center, new Insets(0, 12, 12, 12));
        // The first refresh runs after all controls and listeners exist, so the table, summary and
        // status line are filled before the pane is first shown.
        actionRef[0].run();

        return root;
    }

    /**
     * Creates the "Estado" column. Its text comes from statusText using the live picker and
     * checkbox values, and each value is drawn as a styled badge.
     */
    private static TableColumn<SriForm103EquivalenceService.Entry, String> createStatusColumn(
            SriForm103EquivalenceService service, DatePicker datePicker, CheckBox historyCheckBox, double width) {
        TableColumn<SriForm103EquivalenceService.Entry, String> column = new TableColumn<>("Estado");
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new SimpleStringProperty(statusText(data.getValue(), service,
                datePicker.getValue(), historyCheckBox.isSelected())));
        column.setCellFactory(ignored -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty or null cells must clear both graphic
                // and text. Otherwise a stale badge would show on a blank row.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                // A new badge Label is made on each update. Its colour class is chosen from the
                // text itself by statusStyleClass.
                Label badge = new Label(item);
                badge.getStyleClass().addAll("status-badge", statusStyleClass(item));
                setGraphic(badge);
                setText(null);
            }
        });
        return column;
    }

    /**
     * Order matters. In history mode, an entry whose end date falls before the selected date (or
     * today) shows "Histórica", even if it is custom. Otherwise custom rows show "Personalizada",
     * and all other rows show the service's label for their rule. Outside history mode,
     * "Histórica" is never returned.
     */
    private static String statusText(SriForm103EquivalenceService.Entry entry,
                                     SriForm103EquivalenceService service, LocalDate selectedDate,
                                     boolean historyMode) {
        if (entry == null) return "";
        if (historyMode && service.effectiveUntil(entry)
                .map(until -> until.isBefore(selectedDate == null ? LocalDate.now() : selectedDate))
                .orElse(false)) {
            return "Histórica";
        }
        if (entry.custom()) return "Personalizada";
        return SriForm103EquivalenceService.ruleLabel(entry.rule());
    }

    /**
     * Chooses a badge class by keyword on the trimmed, lower-cased text, and the first match wins.
     * "Requiere selección" gives warning, "Personalizada" gives primary, and text containing both
     * "pendiente" and "error" gives warning. Null or unmatched text gives neutral.
     */
    static String statusStyleClass(String text) {
        String normalized = trimOrEmpty(text).toLowerCase(Locale.ROOT);
        if (normalized.contains("requiere") || normalized.contains("pendiente")) {
            return "status-warning";
        }
        if (normalized.contains("error") || normalized.contains("inválid")) {
            return "status-danger";
        }
        if (normalized.contains("personal")) {
            return "status-primary";
        }
        if (normalized.contains("autom") || normalized.contains("vigente")) {
            return "status-success";
        }
        return "status-neutral";
    }

    /**
     * Returns true for custom rows, for rules other than DIRECT, and for DIRECT rows whose base
     * box differs from the AIR code. So only base DIRECT rows such as AIR 303 → box 303 are hidden
     * by the checkbox.
     */
    private static boolean isNonDirect(SriForm103EquivalenceService.Entry entry) {
        return entry.custom()
                || entry.rule() != SriForm103EquivalenceService.Rule.DIRECT
                || !entry.airCode().equals(entry.baseBox());
    }

    /**
     * EXCLUDE rows show "No aplica". CONDITIONAL rows hold several boxes in baseBox, which the
     * service formats as a list. Any other rule shows the trimmed box, and a null box becomes "".
     */
    private static String baseBoxLabel(SriForm103EquivalenceService.Entry entry) {
        if (entry.rule() == SriForm103EquivalenceService.Rule.EXCLUDE) {
            return "No aplica";
        }
        return entry.rule() == SriForm103EquivalenceService.Rule.CONDITIONAL
                ? SriForm103EquivalenceService.formatBoxList(entry.baseBox())
                : trimOrEmpty(entry.baseBox());
    }

    /**
     * EXCLUDE rows show "No aplica". For CONDITIONAL rows, the choice rests on the description:
     * one containing "no sujet" (for example "no sujeto") gives "No aplica", and any other gives
     * "Según selección". Otherwise a blank retained box reads "Según plantilla", and a non-blank
     * one is returned untrimmed.
     */
    private static String retainedBoxLabel(SriForm103EquivalenceService.Entry entry) {
        if (entry.rule() == SriForm103EquivalenceService.Rule.EXCLUDE) {
            return "No aplica";
        }
        if (entry.rule() == SriForm103EquivalenceService.Rule.CONDITIONAL) {
            String description = entry.description().toLowerCase(Locale.ROOT);
            return description.contains("no sujet") ? "No aplica" : "Según selección";
        }
        String retained = trimOrEmpty(entry.retainedBox());
        return retained.isBlank() ? "Según plantilla" : entry.retainedBox();
    }

    /**
     * Writes two lines into the label. The first explains how the entry applies for its rule. The
     * second lists every period for the same AIR code from the service, oldest first, each with
     * its end date and base-box label.
     */
    private static void updateSummary(Label target, SriForm103EquivalenceService.Entry entry,
                                      SriForm103EquivalenceService service, LocalDate selectedDate) {
        if (entry == null) {
            target.setText("Seleccione una fila para ver cómo se aplicará al Formulario 103.");
            return;
        }
        LocalDate date = selectedDate == null ? LocalDate.now() : selectedDate;
        String from = entry.effectiveDate() == null ? "" : dateFormatter.format(entry.effectiveDate());
        String until = service.effectiveUntil(entry).map(dateFormatter::format).orElse("vigente");
        String application;
        // DIRECT rows show both boxes and the validity range. A blank retained box is described as
        // following the current template.
        if (entry.rule() == SriForm103EquivalenceService.Rule.DIRECT) {
            application = "Aplicación seleccionada: AIR " + entry.airCode()
                    + " → base en casillero " + entry.baseBox()
                    + " → retención en casillero "
                    + (entry.retainedBox().isBlank() ? "según plantilla vigente" : entry.retainedBox())
                    + " · vigencia: " + from + " a " + until + " · " + entry.originLabel() + ".";
        } else if (entry.rule() == SriForm103EquivalenceService.Rule.EXCLUDE) {
            application = "Aplicación seleccionada: AIR " + entry.airCode()
                    + " no se incorpora automáticamente al Formulario 103 en esta vigencia · "
                    + entry.originLabel() + ".";
        } else {
            // Covers CONDITIONAL and any other non-DIRECT, non-EXCLUDE rule. The base box text is
            // shown as the list of boxes the user will choose from.
            application = "Aplicación seleccionada: AIR " + entry.airCode()
                    + " requiere selección por operación entre: "
                    + SriForm103EquivalenceService.formatBoxList(entry.baseBox())
                    + ". Gestión 360 solicitará la elección al generar el F103 y la guardará únicamente para esa transacción.";
        }

        StringBuilder history = new StringBuilder("Historial de ").append(entry.airCode()).append(": ");
        // Sorted by the natural order of effective dates. Periods with no end date read "vigente".
        service.historyForCode(entry.airCode()).stream()
                .sorted(Comparator.comparing(SriForm103EquivalenceService.Entry::effectiveDate))
                .forEach(historyEntry -> {
                    String historyUntil = service.effectiveUntil(historyEntry).map(dateFormatter::format).orElse("vigente");
                    history.append(dateFormatter.format(historyEntry.effectiveDate())).append(" a ")
                            .append(historyUntil).append(" → F103 ").append(baseBoxLabel(historyEntry)).append("; ");
                });
        target.setText(application + "\n" + history);
    }

    /**
     * Returns true only when the user pressed OK and both writes finished without an exception.
     * Cancel returns false silently, and a failure shows a warning and returns false. A null entry
     * starts with empty fields. A non-null entry prefills code, description, rate and boxes for a
     * new period.
     */
    private static boolean editEntryDialog(Stage owner, SriForm103EquivalenceService service,
                                           SriForm103EquivalenceService.Entry entry, LocalDate selectedDate) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(entry == null ? "Agregar equivalencia personalizada F103" : "Crear vigencia personalizada F103");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(790, 565);
        // A catalog service instance is created per dialog and used for three things: the rate
        // prefill, the existence check and the catalog write.
        AtsCatalogService atsCatalogService = new AtsCatalogService();
        LocalDate initialDate = selectedDate == null ? LocalDate.now() : selectedDate;

        TextField codeField = new TextField(entry == null ? "" : entry.airCode());
        TextField descriptionField = new TextField(entry == null ? "" : entry.description());
        DatePicker effectiveDatePicker = new DatePicker(initialDate);
        // The rate is prefilled from the ATS concept for the entry's code at the initial date. If
        // there is no concept, or no entry, the field stays blank.
        TextField rateField = new TextField(entry == null ? "" : atsCatalogService
                .airConcept(entry.airCode(), initialDate)
                .map(AtsCatalogService.AirConcept::rateExpression)
                .orElse(""));
        // Prefilled with the display label, not the raw box. On OK the field's current text is
        // what gets saved.
        TextField baseBoxField = new TextField(entry == null ? "" : baseBoxLabel(entry));
        TextField retainedBoxField = new TextField(entry == null ? "" : entry.retainedBox());
        ComboBox<String> ruleCombo = new ComboBox<>(FXCollections.observableArrayList(
                "Automática – un solo casillero", "Requiere selección", "No aplica F103"));
        // Maps the entry's rule to the combo text. A new entry, or a DIRECT one, starts as the
        // automatic single-box option.
        ruleCombo.setValue(entry != null && entry.rule() == SriForm103EquivalenceService.Rule.CONDITIONAL
                ? "Requiere selección"
                : entry != null && entry.rule() == SriForm103EquivalenceService.Rule.EXCLUDE
                ? "No aplica F103"
                : "Automática – un solo casillero");

        codeField.setPrefWidth(480);
        descriptionField.setPrefWidth(480);
        baseBoxField.setPrefWidth(300);
        retainedBoxField.setPrefWidth(220);
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(14));
        grid.setHgap(10);
        grid.setVgap(9);
        // Each row places a label in column 0 and its input in column 1. The counter is
        // incremented after each input.
        int row = 0;
        grid.add(new Label("Código de retención AIR"), 0, row);
        grid.add(codeField, 1, row++);
        grid.add(new Label("Descripción / concepto"), 0, row);
        grid.add(descriptionField, 1, row++);
        grid.add(new Label("Aplicar desde"), 0, row);
        grid.add(effectiveDatePicker, 1, row++);
        grid.add(new Label("Porcentaje / expresión AIR"), 0, row);
        grid.add(rateField, 1, row++);
        grid.add(new Label("Se declara base en casillero(s) F103"), 0, row);
        grid.add(baseBoxField, 1, row++);
        grid.add(new Label("Se declara retención en casillero"), 0, row);
        grid.add(retainedBoxField, 1, row++);
        grid.add(new Label("Tipo de equivalencia"), 0, row);
        grid.add(ruleCombo, 1, row++);
        Label rulePreview = new Label();
        rulePreview.setWrapText(true);
        rulePreview.getStyleClass().add("semantic-summary");
        // The preview reads the live field values each time it runs. For a conditional rule, it
        // formats the comma-separated box text the same way the table does.
        Runnable updateRulePreview = () -> {
            String tipo = ruleCombo.getValue();
            if ("Requiere selección".equals(tipo)) {
                rulePreview.setText("Resultado: AIR " + trimOrEmpty(codeField.getText())
                        + " solicitará al usuario elegir entre "
                        + SriForm103EquivalenceService.formatBoxList(baseBoxField.getText()) + " para cada operación.");
            } else if ("No aplica F103".equals(tipo)) {
                rulePreview.setText("Resultado: AIR " + trimOrEmpty(codeField.getText())
                        + " no se incorporará automáticamente al Formulario 103 desde esta vigencia.");
            } else {
                String retained = trimOrEmpty(retainedBoxField.getText());
                rulePreview.setText("Resultado: AIR " + trimOrEmpty(codeField.getText())
                        + " → base " + trimOrEmpty(baseBoxField.getText())
                        + " → retención " + (retained.isBlank() ? "según plantilla vigente" : retained) + ".");
            }
        };
        codeField.textProperty().addListener((obs, oldValue, newValue) -> updateRulePreview.run());
        baseBoxField.textProperty().addListener((obs, oldValue, newValue) -> updateRulePreview.run());
        retainedBoxField.textProperty().addListener((obs, oldValue, newValue) -> updateRulePreview.run());
        ruleCombo.valueProperty().addListener((obs, oldValue, newValue) -> updateRulePreview.run());
        // Run once up front so the preview is filled before the user edits anything.
        updateRulePreview.run();
        grid.add(rulePreview, 0, row++, 2, 1);

        Label note = new Label("AIR y F103 comparten el mismo código y vigencia. Aquí puede crear una retención nueva o definir su equivalencia para el Formulario 103. El porcentaje/expresión alimenta el catálogo ATS; los casilleros alimentan el F103. Para una regla que requiere selección, escriba los casilleros separados por coma (ej.: 411, 422, 432).");
        note.setWrapText(true);
        grid.add(note, 0, row, 2, 1);
        dialog.getDialogPane().setContent(grid);
        applyDialogStylesheet(dialog);
        // Anything other than OK, including closing the dialog, returns without writing.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;
        try {
            // Maps the combo text back to a rule. The strings must match the combo items exactly,
            // and anything else falls back to DIRECT.
            SriForm103EquivalenceService.Rule rule = "Requiere selección".equals(ruleCombo.getValue())
                    ? SriForm103EquivalenceService.Rule.CONDITIONAL
                    : "No aplica F103".equals(ruleCombo.getValue())
                    ? SriForm103EquivalenceService.Rule.EXCLUDE
                    : SriForm103EquivalenceService.Rule.DIRECT;
            String airCode = trimOrEmpty(codeField.getText());
            String description = trimOrEmpty(descriptionField.getText());
            String rateExpression = trimOrEmpty(rateField.getText());
            LocalDate effectiveDate = effectiveDatePicker.getValue();
            // If a code is unknown to ATS at the chosen date, a rate is required. A new code
            // without one is rejected before anything is written.
            boolean exists = atsCatalogService.airConcept(airCode, effectiveDate).isPresent();
            if (!exists && rateExpression.isBlank()) {
                throw new IllegalArgumentException("El código AIR no existe todavía en ATS. Ingrese el porcentaje o expresión AIR para crearlo en el catálogo compartido.");
            }
            // The box fields are passed as raw, untrimmed text, unlike the code and description.
            // Any exception from the service ends up in the error alert.
            service.upsertCustom(airCode, description, effectiveDate, baseBoxField.getText(),
                    retainedBoxField.getText(), rule);
            // A blank rate leaves the ATS catalog untouched. That is allowed only when the code
            // already exists there.
            if (!rateExpression.isBlank()) {
                // True when the text has no digits anywhere, or when it contains VARIABLE in any
                // case. For example, "10%" gives false, "Variable 2%" gives true, and "según
                // tabla" gives true.
                boolean updated = !rateExpression.matches(".*\\d+(?:[.,]\\d+)?.*")
                        || rateExpression.toUpperCase(Locale.ROOT).contains("VARIABLE");
                atsCatalogService.upsertCustomAir(airCode, description, effectiveDate, rateExpression, updated);
            }
            return true;
        } catch (Exception exception) {
            showError(owner, "No se pudo guardar la equivalencia", exception.getMessage());
            return false;
        }
    }

    /**
     * Each cell gets a read-only string property. A null extractor result shows as an empty cell.
     */
    private static <T> TableColumn<T, String> createColumn(String title, Function<T, String> extractor, double width) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new SimpleStringProperty(Optional.ofNullable(extractor.apply(data.getValue())).orElse("")));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * The classpath stylesheet is added only when the resource exists. Button classes are added
     * when the dialog is shown, and any missing OK or Cancel button is skipped.
     */
    private static void applyDialogStylesheet(Dialog<?> dialog) {
        var resource = SriForm103EquivalenceDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (resource != null) dialog.getDialogPane().getStylesheets().add(resource.toExternalForm());
        dialog.setOnShown(event -> {
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (ok != null) ok.getStyleClass().add("primary-button");
            Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (cancel != null) cancel.getStyleClass().add("secondary-button");
        });
    }

    private static Button createPrimaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        return button;
    }

    private static Button createSecondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        return button;
    }

    private static Button createDangerButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("danger-button");
        return button;
    }

    /**
     * Blocks until dismissed. A null exception message becomes an empty body, so the alert still
     * opens.
     */
    private static void showError(Stage owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message == null ? "" : message, ButtonType.OK);
        alert.initOwner(owner);
        alert.setHeaderText(title);
        applyAlertStylesheet(alert);
        alert.showAndWait();
    }

    private static void applyAlertStylesheet(Alert alert) {
        var resource = SriForm103EquivalenceDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (resource != null) alert.getDialogPane().getStylesheets().add(resource.toExternalForm());
    }

    private static void applySceneStylesheet(Scene scene) {
        var resource = SriForm103EquivalenceDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (resource != null) scene.getStylesheets().add(resource.toExternalForm());
    }

    /**
     * Treats null as empty, so callers can trim and compare text without null checks.
     */
    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}

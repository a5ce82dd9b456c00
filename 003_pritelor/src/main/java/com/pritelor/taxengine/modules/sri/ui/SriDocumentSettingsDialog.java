/*
 * Builds two window-modal JavaFX dialogs for the SRI module. One dialog has two tabs: a Form 104
 * editor for the allowed and suggested box codes of each tax concept, and the F103 equivalence
 * pane. The other dialog turns reader columns on or off. Each dialog creates its own
 * SriDeclarationConfigService, wires ESC and the close button to close the stage, and blocks in
 * showAndWait until the user closes it. Column checkboxes write to the service on every toggle,
 * while code fields are written only when save is pressed. The optional refreshOwner callback lets
 * the caller redraw its view after changes.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;

import java.net.URL;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Ventanas modales para la configuracion del modulo SRI.
 */
public final class SriDocumentSettingsDialog {
    /**
     * Private constructor, because the class only exposes static entry points.
     */
    private SriDocumentSettingsDialog() {
    }

    /**
     * Blocks the caller until the dialog closes. A null activeCompany leaves only the general
     * scope to edit. The stage itself is passed to the F103 pane so that pane can use it as an
     * owner.
     */
    public static void show(Stage owner, SriCompanyRepository.Company activeCompany, Runnable refreshOwner) {
        SriDeclarationConfigService service = new SriDeclarationConfigService();

        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("PRITELOR GESTIÓN 360 · Configuración Documentos Tributarios");
        stage.setMinWidth(760);
        stage.setMinHeight(500);

        TabPane tabs = new TabPane();
        tabs.getStyleClass().add("tabs-clean");
        // Tabs cannot be closed, so both configuration tabs stay available for the life of the
        // dialog.
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        Tab f104 = new Tab("Formulario 104", buildDocumentPane(service, activeCompany, refreshOwner));
        Tab f103 = new Tab("Equivalencias F103", SriForm103EquivalenceDialog.pane(stage));
        tabs.getTabs().addAll(f104, f103);

        Button btnClose = secondaryButton("Cerrar");
        btnClose.setOnAction(e -> stage.close());
        Label escHint = helpText("ESC · cerrar");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, dialogTitle("Configuración tributaria · Documentos Tributarios"), spacer, escHint,
                btnClose);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(10, header, tabs);
        root.setPadding(new Insets(14));
        // Zero minimum sizes let the root and the tab pane shrink below their content's preferred
        // size. The stage minimum then limits the window instead of the content forcing it taller.
        root.setMinSize(0, 0);
        tabs.setMinHeight(0);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        Scene scene = new Scene(root, 1040, 650);
        // An event filter runs in the capture phase, so ESC closes the dialog even when a focused
        // control would otherwise handle the key. Consuming the event stops it from going any
        // further.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, kevt -> {
            if (kevt.getCode() == KeyCode.ESCAPE) {
                stage.close();
                kevt.consume();
            }
        });
        // Styling is added only if the resource is found, so a missing stylesheet leaves default
        // looks but still opens the dialog.
        addStylesheet(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Column-visibility dialog; it needs no company because column choices are not scoped per
     * company here. It follows the same modal, ESC and blocking pattern as show.
     */
    public static void showViewSettings(Stage owner, Runnable refreshOwner) {
        SriDeclarationConfigService service = new SriDeclarationConfigService();

        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("PRITELOR GESTIÓN 360 · Configurar vista");
        stage.setMinWidth(760);
        stage.setMinHeight(500);

        Button btnClose = secondaryButton("Cerrar");
        btnClose.setOnAction(e -> stage.close());
        Label escHint = helpText("ESC · cerrar");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, dialogTitle("Configurar vista · Documentos Tributarios"), spacer, escHint,
                btnClose);
        header.setAlignment(Pos.CENTER_LEFT);

        // The scroll pane is the only growing child, so extra window height goes to the column
        // list.
        ScrollPane content = buildColumnsPane(service, refreshOwner);
        VBox root = new VBox(10, header, content);
        root.setPadding(new Insets(14));
        root.setMinSize(0, 0);
        VBox.setVgrow(content, Priority.ALWAYS);

        Scene scene = new Scene(root, 980, 610);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, kevt -> {
            if (kevt.getCode() == KeyCode.ESCAPE) {
                stage.close();
                kevt.consume();
            }
        });
        addStylesheet(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Lays out one checkbox per ColumnDef in the order the service returns them, three per row.
     * Item i goes to column i % 3, row i / 3; for example, the seventh def (i = 6) lands at column
     * 0, row 2. Every toggle is written to the service at once, so the refresh button only re-runs
     * refreshOwner and saves nothing.
     */
    private static ScrollPane buildColumnsPane(SriDeclarationConfigService service, Runnable refreshOwner) {
        VBox box = new VBox(12);
        box.setPadding(new Insets(14));
        Label hint = helpText("Seleccione las columnas que desea mostrar en Facturas / NC / ND / Liquidaciones / Guías. "
                + "La selección controla únicamente la vista del lector; la información almacenada y el XML original permanecen sin cambios.");
        box.getChildren().add(hint);
        GridPane columns = new GridPane();
        columns.setHgap(18);
        columns.setVgap(8);
        // Keyed by column key so the defaults handler can find the checkbox for each def;
        // insertion order follows the service list.
        Map<String, CheckBox> boxes = new LinkedHashMap<>();
        int i = 0;
        for (SriDeclarationConfigService.ColumnDef def : service.columns()) {
            CheckBox chk = new CheckBox(def.label());
            chk.setSelected(service.isColumnVisible(def.key()));
            // The listener also fires when the defaults handler sets a checkbox, so each reset
            // value passes through setColumnVisible again.
            chk.selectedProperty()
                    .addListener((obs, old, now) -> service.setColumnVisible(def.key(), now));
            boxes.put(def.key(), chk);
            columns.add(chk, i % 3, i / 3);
            GridPane.setHgrow(chk, Priority.ALWAYS);
            i++;
        }
        Label status = helpText("");
        Button refresh = primaryButton("Refrescar vista");
        refresh.setOnAction(e -> {
            if (refreshOwner != null) {
                refreshOwner.run();
            }
            status.setText("La vista del lector se actualizó con la selección vigente.");
        });
        Button defaults = secondaryButton("Vista por default");
        // Resets in the service first, then syncs each checkbox to its def's defaultVisible. Defs
        // without a checkbox are skipped. The owner is refreshed so the reader shows the restored
        // columns right away.
        defaults.setOnAction(e -> {
            service.resetColumnsToDefaults();
            for (SriDeclarationConfigService.ColumnDef def : service.columns()) {
                CheckBox chk = boxes.get(def.key());
                if (chk != null) {
                    chk.setSelected(def.defaultVisible());
                }
            }
            if (refreshOwner != null) {
                refreshOwner.run();
            }
            status.setText("Se restauró la configuración inicial recomendada de columnas.");
        });
        HBox actions = new HBox(10, refresh, defaults);
        actions.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(columns, actions, status);

        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        return scroll;
    }

    /**
     * Four selectors (scope, year, direction, document type) form the key whose codes are shown.
     * The reload runnable rebuilds the grid from the service for the current key. Save writes
     * every concept's two fields back under that same key.
     */
    private static BorderPane buildDocumentPane(SriDeclarationConfigService service,
                                                SriCompanyRepository.Company activeCompany,
                                                Runnable refreshOwner) {
        ComboBox<Integer> year = new ComboBox<>();
        year.getItems().setAll(service.selectableYears());
        // Preselects the second entry of selectableYears, so that list must hold at least two
        // years or get(1) throws.
        year.setValue(service.selectableYears().get(1));
        year.setPrefWidth(110);
        ComboBox<String> direction = new ComboBox<>();
        direction.getItems().setAll("EMITIDO", "RECIBIDO");
        direction.setValue("EMITIDO");
        direction.setPrefWidth(125);
        ComboBox<SriDocumentType> docType = new ComboBox<>();
        docType.getItems().setAll(SriDocumentType.physicalEntryTypes());
        docType.setValue(SriDocumentType.FACTURA);
        docType.setPrefWidth(210);
        // Index 0 is always the general scope. Index 1 exists only when a company is active, and
        // selectedScopeId relies on that position.
        ComboBox<String> scope = new ComboBox<>();
        scope.getItems().add("GENERAL PRITELOR");
        if (activeCompany != null) {
            scope.getItems().add("EMPRESA · " + activeCompany.name() + " · " + activeCompany.primaryId());
        }
        scope.getSelectionModel().select(activeCompany == null ? 0 : 1);
        scope.setPrefWidth(390);
        // Both the drop-down cells and the button cell show display() instead of toString(). Empty
        // or null cells are cleared so reused cells keep no stale text.
        docType.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(SriDocumentType item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.display());
            }
        });
        docType.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(SriDocumentType item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.display());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(7);
        grid.setPadding(new Insets(10));
        // EnumMaps keyed by Concept hold the fields of the rows currently shown, so save can read
        // them. They are emptied and refilled on every reload.
        Map<SriDeclarationConfigService.Concept, TextField> codeFields = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        Map<SriDeclarationConfigService.Concept, TextField> defaultFields = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        // Clears the grid and both maps, puts the headers in row 0, then adds one row per Concept
        // in enum order from row 1. The fields are filled from the service for the current
        // selector values, so any unsaved edits are dropped when a selector changes.
        Runnable reload = () -> {
            grid.getChildren().clear();
            codeFields.clear();
            defaultFields.clear();
            grid.add(sectionHeader("Concepto tributario"), 0, 0);
            grid.add(sectionHeader("Casilleros disponibles (separados por coma)"), 1, 0);
            grid.add(sectionHeader("Casillero sugerido"), 2, 0);
            int row = 1;
            String scopeId = selectedScopeId(scope, activeCompany);
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                Label label = new Label(concept.label());
                label.getStyleClass().add("field-label");
                TextField codes = new TextField(service.allowedCodes(scopeId, year.getValue(),
                        direction.getValue(), docType.getValue(), concept));
                TextField def = new TextField(service.defaultCode(scopeId, year.getValue(),
                        direction.getValue(), docType.getValue(), concept));
                codes.setPrefWidth(360);
                def.setPrefWidth(160);
                codes.setPromptText("Ej.: 401,402");
                def.setPromptText("Ej.: 401");
                codeFields.put(concept, codes);
                defaultFields.put(concept, def);
                grid.add(label, 0, row);
                grid.add(codes, 1, row);
                grid.add(def, 2, row);
                row++;
            }
        };
        // Any change to a selector reloads the grid for the new key. The direct call below fills
        // the grid for the initial selection.
        year.setOnAction(e -> reload.run());
        direction.setOnAction(e -> reload.run());
        docType.setOnAction(e -> reload.run());
        scope.setOnAction(e -> reload.run());
        reload.run();

        Button save = primaryButton("Guardar configuración");
        Label status = helpText("");
        // Calls saveCodes once per concept with the raw text of both fields. If one call throws,
        // the loop stops at that concept, the calls already made for earlier concepts stand, the
        // owner is not refreshed, and the exception message is shown in the status label.
        save.setOnAction(e -> {
            try {
                String scopeId = selectedScopeId(scope, activeCompany);
                for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                    service.saveCodes(scopeId, year.getValue(), direction.getValue(), docType.getValue(), concept,
                            codeFields.get(concept).getText(), defaultFields.get(concept).getText());
                }
                if (refreshOwner != null) {
                    refreshOwner.run();
                }
                // The confirmation repeats the scope text, year, direction and document display
                // name, so the user can see which key was written.
                status.setText("Configuración guardada: " + scope.getValue() + " · " + year.getValue()
                        + " · " + direction.getValue() + " · " + docType.getValue().display() + ".");
            } catch (Exception ex) {
                status.setText("No se pudo guardar la configuración: " + ex.getMessage());
            }
        });

        Label info = helpText("Defina los casilleros disponibles y el casillero sugerido para cada concepto. "
                + "La configuración se conserva por vigencia, sentido (EMITIDO/RECIBIDO), tipo de documento y, "
                + "cuando corresponda, por empresa. La configuración de empresa prevalece sobre la general y la "
                + "clasificación individual de un comprobante prevalece sobre ambas. Los campos de compras quedan "
                + "disponibles desde esta pantalla para su parametrización.");
        FlowPane toolbar = new FlowPane(10, 8, labeledField("Alcance", scope), labeledField("Vigencia", year),
                labeledField("Sentido", direction), labeledField("Documento", docType));
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(10, 0, 4, 0));
        // El bot\u00f3n de guardar es acci\u00f3n terminal y queda anclado fuera del scroll.
        VBox footer = new VBox(8, save, status);
        footer.setPadding(new Insets(10));

        // Only the concept grid scrolls; the info text and toolbar at the top and the save footer
        // at the bottom stay fixed.
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        BorderPane pane = new BorderPane(scroll);
        pane.setTop(new VBox(8, info, toolbar));
        pane.setBottom(footer);
        // The margin is set after setTop so it targets the VBox that is actually installed as the
        // top node.
        BorderPane.setMargin(pane.getTop(), new Insets(10));
        return pane;
    }

    /**
     * Returns the company's primaryId only when the second entry is selected and a company exists.
     * Otherwise it returns an empty id, which is what the general entry passes to the service.
     */
    private static String selectedScopeId(ComboBox<String> scope, SriCompanyRepository.Company activeCompany) {
        return scope.getSelectionModel().getSelectedIndex() == 1 && activeCompany != null ? activeCompany.primaryId() : "";
    }

    /**
     * Stacks a styled caption above a control; used for each toolbar selector.
     */
    private static VBox labeledField(String text, Control control) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return new VBox(4, label, control);
    }

    /**
     * Unbounded max width lets the header fill its grid cell, so the styled background spans the
     * whole column.
     */
    private static Label sectionHeader(String text) {
        Label header = new Label(text);
        header.setMaxWidth(Double.MAX_VALUE);
        header.setPadding(new Insets(8));
        header.getStyleClass().add("settings-header");
        return header;
    }

    private static Label dialogTitle(String text) {
        Label title = new Label(text);
        title.getStyleClass().add("dialog-title");
        return title;
    }

    /**
     * Wrapping lets long hints fit the dialog width. Status labels are created empty and filled
     * later by the button handlers.
     */
    private static Label helpText(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("section-help");
        return label;
    }

    private static Button primaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        return button;
    }

    private static Button secondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        return button;
    }

    /**
     * Looks the stylesheet up on the classpath by absolute path; when it is not found, the scene
     * keeps default styling.
     */
    private static void addStylesheet(Scene scene) {
        URL stylesheet = SriDocumentSettingsDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (stylesheet != null) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }
    }
}

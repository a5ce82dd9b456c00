/*
 * A JavaFX window for browsing the ATS reference catalogs for a chosen month and year, maintaining
 * custom AIR retention entries, and storing the payment-form defaults used for purchases. The
 * constructor fills the period, category and search controls and adds the fixed table columns.
 * show() builds four tabs around those shared fields and registers listeners, so changing the
 * year, month, category or search text refreshes the matching tables. Every catalog read goes
 * through AtsCatalogService using the last day of the selected month as its reference date. Each
 * successful change (upsert, remove, import) is followed by reloadAll, so the tables, the AIR date
 * columns and the status label show the new state.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsGenerationSettings;
import com.pritelor.taxengine.modules.ats.service.AtsReferenceCatalogService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Consulta los catálogos ATS oficiales por vigencia y permite al contador registrar
 * códigos o fechas adicionales sin modificar los archivos oficiales conservados.
 */
public final class AtsSettingsDialog {

    /**
     * Owner for every dialog, alert and file chooser opened from here, so they all open over the
     * same stage.
     */
    private final Stage ownerStage;
    private final AtsCatalogService catalogService;
    private final AtsReferenceCatalogService referenceCatalogService;
    /**
     * Year and month together define the consultation period; selectedPeriodEnd unboxes both, so
     * neither may be left without a value before a reload.
     */
    private final ComboBox<Integer> yearCombo = new ComboBox<>();
    private final ComboBox<Integer> monthCombo = new ComboBox<>();
    private final Label statusLabel = new Label();
    private final TextField searchField = new TextField();
    /**
     * Its columns are not fixed: refreshAirRows rebuilds them on every refresh because the
     * effective-date columns come from the catalog.
     */
    private final TableView<AtsCatalogService.AirHistoryRow> airTable = new TableView<>();
    private final TableView<AtsCatalogService.VatRetention> vatTable = new TableView<>();
    /**
     * Chooses which general catalog optionTable lists; refreshOptions reads it.
     */
    private final ComboBox<AtsCatalogService.Category> categoryCombo = new ComboBox<>();
    private final TableView<AtsCatalogService.Option> optionTable = new TableView<>();
    /**
     * Null when loading AtsGenerationSettings threw; buildPurchaseTab then shows defaults, and the
     * save action creates it again.
     */
    private AtsGenerationSettings settings;

    /**
     * Must complete before show(): it gives the combos their first values and adds the option and
     * VAT columns that never change afterwards.
     */
    public AtsSettingsDialog(Stage ownerStage,
                             AtsCatalogService catalogService,
                             AtsReferenceCatalogService referenceCatalogService) {
        this.ownerStage = ownerStage;
        this.catalogService = catalogService;
        this.referenceCatalogService = referenceCatalogService;

        // The period starts at today's year and month, so the first load shows the present period.
        int currentYear = LocalDate.now().getYear();
        yearCombo.getItems().setAll(com.pritelor.taxengine.core.settings.TaxPeriodPolicy.selectableYears());
        yearCombo.setValue(currentYear);
        yearCombo.setPrefWidth(105);
        // Plain month numbers 1 to 12, the same numbering LocalDate.of expects in
        // selectedPeriodEnd.
        for (int month = 1; month <= 12; month++) {
            monthCombo.getItems().add(month);
        }
        monthCombo.setValue(LocalDate.now().getMonthValue());
        monthCombo.setPrefWidth(85);

        categoryCombo.getItems().setAll(AtsCatalogService.Category.values());
        // A category is preselected so refreshOptions has a value on the first reloadAll and does
        // not return early.
        categoryCombo.setValue(AtsCatalogService.Category.SUPPORT);
        categoryCombo.setPrefWidth(340);

        searchField.setPromptText("Buscar código, concepto o porcentaje AIR…");
        searchField.setPrefWidth(430);
        // Catching Throwable means a settings load failure of any kind leaves settings null
        // instead of keeping the dialog from being built.
        try {
            this.settings = new AtsGenerationSettings();
        } catch (Throwable ignored) {
            this.settings = null;
        }
        configureTables();
    }

    /**
     * Builds a new window on each call and blocks until it is closed; the only button is CLOSE,
     * and the Void dialog returns nothing.
     */
    public void show() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Configuración ATS · Catálogos oficiales SRI");
        // Preferred size is capped by the screen: on a 1280 by 800 visual area the width is
        // min(1050, 998.4) = 998.4 and the height is min(640, 560) = 560.
        double maxWidth = Screen.getPrimary().getVisualBounds().getWidth();
        double maxHeight = Screen.getPrimary().getVisualBounds().getHeight();
        dialog.getDialogPane().setPrefSize(Math.min(1050, maxWidth * 0.78), Math.min(640, maxHeight * 0.70));
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox root = new VBox(12);
        root.setPadding(new Insets(16));
        Label title = new Label("Catálogos ATS por vigencia");
        title.getStyleClass().add("section-title");
        Label help = new Label("Los catálogos oficiales se conservan intactos por vigencia. En Retenciones AIR puede agregar códigos o nuevas vigencias personalizadas sin modificar el archivo oficial, y exportarlas/importarlas para reutilizarlas en otras instalaciones PRITELOR.");
        help.setWrapText(true);
        help.getStyleClass().add("muted");

        HBox period = new HBox(8, new Label("Período de consulta"), yearCombo, new Label("Mes"), monthCombo);
        period.setAlignment(Pos.CENTER_LEFT);
        Button importButton = createButton("Importar catálogo oficial SRI", this::importOfficialCatalog);
        Button openButton = createButton("Abrir catálogo activo", this::openActiveCatalog);
        HBox actions = new HBox(8, importButton, openButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        statusLabel.getStyleClass().add("muted");

        // Each tab is built through createSafeTab, so an exception in one builder replaces only
        // that tab's content with an error label and the other tabs still load.
        TabPane tabs = new TabPane(
            createSafeTab("Generación de compras", this::buildPurchaseTab),
            createSafeTab("Catálogos generales", this::buildCatalogsTab),
            createSafeTab("Retenciones AIR", this::buildAirTab),
            createSafeTab("Retenciones IVA", this::buildVatTab)
        );
        tabs.getStyleClass().add("tabs-clean");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        root.getChildren().addAll(title, help, period, statusLabel, actions, tabs);
        // fitToWidth makes the content follow the window width; the vertical bar appears only when
        // the window is shorter than the content.
        ScrollPane scrollPane = new ScrollPane(root);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dialog.getDialogPane().setContent(scrollPane);
        // The stylesheet is optional; when the resource is not found the dialog opens unstyled.
        URL css = AtsSettingsDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) dialog.getDialogPane().getStylesheets().add(css.toExternalForm());

        // Listeners are registered before the first load. A period change reloads every table, a
        // category change reloads only the options, and typing reloads only the AIR rows.
        yearCombo.valueProperty().addListener((obs, oldValue, newValue) -> reloadAll());
        monthCombo.valueProperty().addListener((obs, oldValue, newValue) -> reloadAll());
        categoryCombo.valueProperty().addListener((obs, oldValue, newValue) -> refreshOptions());
        searchField.textProperty().addListener((obs, oldValue, newValue) -> refreshAirRows());
        // The first load also fills statusLabel, which otherwise stays empty.
        reloadAll();
        // Must come before showAndWait because styleDialog works through the onShown handler.
        styleDialog(dialog);
        dialog.showAndWait();
    }

    /**
     * Falls back to 500.00 and payment code "20" for each value that is missing, either because
     * settings is null or because its getter throws.
     */
    private Tab buildPurchaseTab() {
        double minimum = 500.0;
        String fallback = "20";
        if (this.settings != null) {
            try {
                minimum = this.settings.purchasePaymentMinimum();
            } catch (Throwable ignored) {
                minimum = 500.0;
            }
            try {
                fallback = this.settings.purchasePaymentFallback();
            } catch (Throwable ignored) {
                fallback = "20";
            }
        }
        // Locale.US forces a dot decimal, so 500 shows as "500.00", a form the save action parses
        // back unchanged.
        TextField minimumField = new TextField(String.format(Locale.US, "%.2f", minimum));
        minimumField.setPrefWidth(150);
        ComboBox<AtsCatalogService.Option> paymentCombo = new ComboBox<>();
        // Payment forms are loaded once, for the period selected when the tab is built. If the
        // catalog throws, the combo stays empty and the tab still opens.
        try {
            paymentCombo.getItems().setAll(catalogService.options(AtsCatalogService.Category.PAYMENT_FORM,
                selectedPeriodEnd()));
        } catch (Throwable ignored) {
            // El combo queda vacío si el catálogo no está disponible; no impide abrir el diálogo.
        }
        paymentCombo.setPrefWidth(520);
        // An effectively final copy is needed because the lambda below captures it.
        final String fallbackCode = fallback;
        // Preselects the option whose code equals the stored fallback. With no match the first
        // option is chosen. With no options the value stays null, and the save action rejects
        // that.
        paymentCombo.getItems().stream()
            .filter(item -> item.code().equals(fallbackCode))
            .findFirst()
            .ifPresent(paymentCombo::setValue);
        if (paymentCombo.getValue() == null && !paymentCombo.getItems().isEmpty()) {
            paymentCombo.setValue(paymentCombo.getItems().get(0));
        }

        Button save = createButton("Guardar configuración", () -> {
            try {
                // Recreates the settings when the constructor could not, so the user can still
                // save after a load failure.
                if (this.settings == null) {
                    this.settings = new AtsGenerationSettings();
                }
                // A comma is accepted as the decimal mark: "750,25" becomes "750.25" and parses to
                // 750.25. Text that still cannot be parsed throws NumberFormatException, which the
                // catch below reports.
                double amount = Double.parseDouble(minimumField.getText().trim().replace(',', '.'));
                if (paymentCombo.getValue() == null) {
                    throw new IllegalArgumentException("Seleccione una forma de pago.");
                }
                // Only the option's code is persisted, not its description.
                this.settings.save(amount, paymentCombo.getValue().code());
                showInfo("Configuración ATS", "Configuración guardada. Se aplicará al generar nuevamente el ATS.");
            } catch (Throwable ex) {
                showError(ex.getMessage() == null
                    ? "No fue posible guardar la configuración."
                    : ex.getMessage());
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        grid.setPadding(new Insets(16));
        Label amountLabel = new Label("Monto mínimo para informar forma de pago en compras");
        amountLabel.setWrapText(true);
        Label paymentLabel = new Label("Forma de pago para compras que deban reportar y no tengan");
        paymentLabel.setWrapText(true);
        grid.addRow(0, amountLabel, minimumField);
        grid.addRow(1, paymentLabel, paymentCombo);
        // Column 1, row 2 puts the button under the input fields.
        grid.add(save, 1, 2);
        Label note = new Label("La forma de pago se incluirá únicamente en compras cuyo total sea igual o superior al monto indicado. Si el comprobante no contiene una forma de pago, se utilizará la opción seleccionada.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");
        VBox content = new VBox(10, note, grid);
        content.setPadding(new Insets(12));
        return new Tab("Generación de compras", content);
    }

    /**
     * Places the shared optionTable; its rows come from refreshOptions, not from this builder.
     */
    private Tab buildCatalogsTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(12));
        HBox category = new HBox(8, new Label("Tabla"), categoryCombo);
        category.setAlignment(Pos.CENTER_LEFT);
        Label helper = new Label("Las listas se filtran por la vigencia seleccionada. En campos de país, el editor admite además un código oficial válido que no esté en la lista rápida.");
        helper.setWrapText(true); helper.getStyleClass().add("muted");
        content.getChildren().addAll(category, helper, optionTable);
        VBox.setVgrow(optionTable, Priority.ALWAYS);
        return new Tab("Catálogos generales", content);
    }

    /**
     * Places the shared searchField and airTable; their rows and columns are filled by
     * refreshAirRows.
     */
    private Tab buildAirTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(12));
        Label help = new Label("Cada columna corresponde a una vigencia oficial del SRI. Para el período de trabajo, PRITELOR toma la columna vigente más reciente. Un porcentaje único se aplica automáticamente; varias alternativas se muestran en lista y las reglas especiales se identifican como VARIABLE.");
        help.setWrapText(true); help.getStyleClass().add("muted");
        Label period = new Label();
        period.getStyleClass().add("muted");
        // %02d/%04d pads the month to two digits (3 prints as 03) and the year to four.
        period.setText("Período seleccionado: " + String.format(Locale.ROOT, "%02d/%04d", monthCombo.getValue(), yearCombo.getValue()));
        // These listeners belong to this tab's label and run alongside the reload listeners that
        // show registers, keeping the text in step with the combos.
        yearCombo.valueProperty().addListener((obs, oldValue, newValue) -> period.setText("Período seleccionado: " + String.format(Locale.ROOT, "%02d/%04d", monthCombo.getValue(), yearCombo.getValue())));
        monthCombo.valueProperty().addListener((obs, oldValue, newValue) -> period.setText("Período seleccionado: " + String.format(Locale.ROOT, "%02d/%04d", monthCombo.getValue(), yearCombo.getValue())));
        Button add = createButton("+ Agregar código / vigencia", this::addAirEntry);
        Button edit = createButton("Editar seleccionado", this::editAirEntry);
        Button remove = createButton("Eliminar vigencia personalizada", this::removeCustomAir);
        Button exportExcel = createButton("Exportar Excel", this::exportAirExcel);
        Button exportPackage = createButton("Exportar configuración PRITELOR", this::exportAirPackage);
        Button importPackage = createButton("Importar configuración PRITELOR", this::importAirPackage);
        // FlowPane wraps the six buttons onto more lines when the tab is narrow.
        FlowPane actions = new FlowPane(8, 8, add, edit, remove, exportExcel, exportPackage, importPackage);
        Label fingerprint = new Label("Las filas oficiales no se borran. Agregar/editar crea una capa de configuración por código y fecha de vigencia; una nueva fecha aparece automáticamente como nueva columna de la matriz AIR.");
        fingerprint.setWrapText(true);
        fingerprint.getStyleClass().add("muted");
        content.getChildren().addAll(searchField, help, period, actions, fingerprint, airTable);
        VBox.setVgrow(airTable, Priority.ALWAYS);
        return new Tab("Retenciones AIR", content);
    }

    /**
     * Places the shared vatTable; reloadAll sets its rows for the selected period.
     */
    private Tab buildVatTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(12));
        Label help = new Label("Porcentajes de retención de IVA vigentes para el período seleccionado, conforme al catálogo ATS del SRI.");
        help.setWrapText(true); help.getStyleClass().add("muted");
        content.getChildren().addAll(help, vatTable);
        VBox.setVgrow(vatTable, Priority.ALWAYS);
        return new Tab("Retenciones IVA", content);
    }

    /**
     * Only the option and VAT tables get fixed columns here. The AIR table's date columns depend
     * on the catalog and are built in refreshAirColumns.
     */
    private void configureTables() {
        optionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        optionTable.setPrefHeight(500);
        optionTable.getColumns().addAll(
            optionColumn("Código", AtsCatalogService.Option::code, 120),
            optionColumn("Descripción", AtsCatalogService.Option::description, 760)
        );
        // The unconstrained policy lets the many date columns run past the view with horizontal
        // scrolling instead of shrinking to fit.
        airTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        airTable.setPrefHeight(530);
        vatTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        vatTable.setPrefHeight(520);
        vatTable.getColumns().addAll(
            vatColumn("Código SRI", AtsCatalogService.VatRetention::code, 140),
            vatColumn("Porcentaje", row -> row.percentage() + "%", 150),
            vatColumn("Vigencia desde", row -> row.start().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), 180)
        );
    }

    /**
     * Clears and rebuilds the columns in a fixed order: code, concept, then one column per date
     * from airHistoryDates in the order returned. Each date cell shows row.valueAt for that
     * column's date.
     */
    private void refreshAirColumns() {
        airTable.getColumns().clear();
        TableColumn<AtsCatalogService.AirHistoryRow, String> code = airColumn("Código", AtsCatalogService.AirHistoryRow::code, 105);
        TableColumn<AtsCatalogService.AirHistoryRow, String> description = airColumn(
            "Concepto Retención en la Fuente de Impuesto a la Renta",
            AtsCatalogService.AirHistoryRow::description,
            470
        );
        code.setSortable(true);
        description.setSortable(true);
        airTable.getColumns().addAll(code, description);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // Each iteration's effectiveDate is captured by its own column lambda, so every column
        // reads its own date.
        for (LocalDate effectiveDate : catalogService.airHistoryDates()) {
            TableColumn<AtsCatalogService.AirHistoryRow, String> column = airColumn(
                "Desde " + effectiveDate.format(formatter),
                row -> row.valueAt(effectiveDate),
                150
            );
            airTable.getColumns().add(column);
        }
    }

    /**
     * Computes the period end once and uses it for the status label, the options and the VAT rows.
     * refreshAirRows does not use it because the AIR matrix shows every effective date.
     */
    private void reloadAll() {
        LocalDate end = selectedPeriodEnd();
        statusLabel.setText("Referencia activa: " + catalogService.activeCatalogLabel(end)
            + " · período " + String.format(Locale.ROOT, "%02d/%04d", end.getMonthValue(), end.getYear()));
        refreshOptions();
        refreshAirRows();
        vatTable.setItems(FXCollections.observableArrayList(catalogService.vatRetentions(end)));
    }

    /**
     * With no category selected the option table keeps its current rows.
     */
    private void refreshOptions() {
        if (categoryCombo.getValue() == null) return;
        optionTable.setItems(FXCollections.observableArrayList(catalogService.options(
            categoryCombo.getValue(), selectedPeriodEnd())));
    }

    /**
     * Rebuilds the columns first so a date added by an upsert or import shows up as a column. The
     * filter is trimmed and lower-cased with Locale.ROOT. A row stays if its code, its concept or
     * any version label contains the filter, so "2" keeps code 312 as well as any row with a 2 in
     * a rate label. A blank filter keeps every row.
     */
    private void refreshAirRows() {
        refreshAirColumns();
        // Null search text counts as empty, which shows all rows.
        String filter = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        List<AtsCatalogService.AirHistoryRow> rows = catalogService.airHistoryRows();
        if (!filter.isBlank()) {
            rows = rows.stream()
                .filter(row -> row.code().toLowerCase(Locale.ROOT).contains(filter)
                    || row.description().toLowerCase(Locale.ROOT).contains(filter)
                    || row.versions().values().stream().anyMatch(version ->
                        version.label().toLowerCase(Locale.ROOT).contains(filter)))
                .toList();
        }
        airTable.setItems(FXCollections.observableArrayList(rows));
    }

    /**
     * Builds the first of the chosen month, then moves to its last day with lengthOfMonth: month 2
     * gives day 29 in a leap year and 28 otherwise, and month 4 gives 30.
     */
    private LocalDate selectedPeriodEnd() {
        LocalDate start = LocalDate.of(yearCombo.getValue(), monthCombo.getValue(), 1);
        return start.withDayOfMonth(start.lengthOfMonth());
    }

    /**
     * A null initial entry opens an empty form titled for adding.
     */
    private void addAirEntry() {
        showAirEntryDialog(null);
    }

    /**
     * Edits the custom entry for the selected code (compared without case) whose effective date is
     * the first day of the selected month. If none exists, the form is prefilled as a new entry
     * for that month.
     */
    private void editAirEntry() {
        AtsCatalogService.AirHistoryRow selected = airTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showInfo("Retenciones AIR", "Seleccione primero un código AIR.");
            return;
        }
        AtsCatalogService.CustomAirEntry existing = catalogService.customAirEntries().stream()
            .filter(entry -> entry.code().equalsIgnoreCase(selected.code())
                && entry.effectiveDate().equals(selectedPeriodEnd().withDayOfMonth(1)))
            .findFirst().orElse(null);
        // The prefilled rate is whatever valueAt returns for the period end, and the variable flag
        // starts unchecked.
        showAirEntryDialog(existing == null
            ? new AtsCatalogService.CustomAirEntry(selected.code(), selected.description(),
                selectedPeriodEnd().withDayOfMonth(1), selected.valueAt(selectedPeriodEnd()), false)
            : existing);
    }

    /**
     * A null initial entry means "add". On OK, the AIR entry is stored and then the Form 103
     * equivalence service is checked for the same code and date.
     */
    private void showAirEntryDialog(AtsCatalogService.CustomAirEntry initial) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle(initial == null ? "Agregar AIR por vigencia" : "Editar AIR por vigencia");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        TextField code = new TextField(initial == null ? "" : initial.code());
        TextField description = new TextField(initial == null ? "" : initial.description());
        // A new entry defaults to the first day of the selected month, the same date editAirEntry
        // uses to find existing entries.
        DatePicker date = new DatePicker(initial == null ? selectedPeriodEnd().withDayOfMonth(1) : initial.effectiveDate());
        TextField rate = new TextField(initial == null ? "" : initial.rateExpression());
        CheckBox variable = new CheckBox("Regla VARIABLE / varias alternativas");
        variable.setSelected(initial != null && initial.variable());
        code.setPromptText("Ej. 312");
        description.setPromptText("Concepto de retención");
        rate.setPromptText("Ej. 2  /  1,75 o 2  /  VARIABLE");
        GridPane form = new GridPane();
        form.setHgap(10);
        form.setVgap(10);
        form.addRow(0, new Label("Código AIR"), code);
        form.addRow(1, new Label("Concepto"), description);
        form.addRow(2, new Label("Vigencia desde"), date);
        form.addRow(3, new Label("Porcentaje / expresión"), rate);
        form.add(variable, 1, 4);
        form.setPadding(new Insets(14));
        ColumnConstraints labels = new ColumnConstraints(170);
        ColumnConstraints fields = new ColumnConstraints(470); fields.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().addAll(labels, fields);
        dialog.getDialogPane().setContent(form);
        styleDialog(dialog);
        // Any result other than OK, including closing the window, returns without saving; orElse
        // covers a dialog that closes with no result.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            // The raw texts are passed on unvalidated; errors thrown by upsertCustomAir are shown
            // by the catch below.
            catalogService.upsertCustomAir(code.getText(), description.getText(), date.getValue(),
                rate.getText(), variable.isSelected());
            // Only when resolve finds nothing for this code and date is a placeholder mapping with
            // empty fields and Rule.EXCLUDE stored; an equivalence that already resolves is left
            // untouched by this code.
            com.pritelor.taxengine.modules.sri.extractor.SriForm103EquivalenceService form103 =
                new com.pritelor.taxengine.modules.sri.extractor.SriForm103EquivalenceService();
            if (form103.resolve(code.getText(), date.getValue()).isEmpty()) {
                form103.upsertCustom(code.getText(), description.getText(), date.getValue(), "", "",
                    com.pritelor.taxengine.modules.sri.extractor.SriForm103EquivalenceService.Rule.EXCLUDE);
            }
            // Reloading adds the new date column and refreshes the status label.
            reloadAll();
            showInfo("Retenciones AIR",
                "Configuración guardada. La misma retención ya está disponible en Documentos "
                    + "Tributarios para definir su equivalencia del Formulario 103.");
        } catch (Exception ex) {
            showError("No fue posible guardar la configuración AIR.\n\n"
                + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
    }

    /**
     * Offers only custom entries for the selected code; official rows are never candidates.
     */
    private void removeCustomAir() {
        AtsCatalogService.AirHistoryRow selected = airTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showInfo("Retenciones AIR", "Seleccione primero un código AIR.");
            return;
        }
        List<AtsCatalogService.CustomAirEntry> candidates = catalogService.customAirEntries().stream()
            .filter(entry -> entry.code().equalsIgnoreCase(selected.code()))
            .toList();
        if (candidates.isEmpty()) {
            showInfo("Retenciones AIR", "El código seleccionado solo contiene vigencias oficiales. Esas vigencias no se eliminan desde PRITELOR.");
            return;
        }
        // Each label is "effective date · rate expression". The last candidate is preselected, and
        // labels map back to candidates by position.
        List<String> labels = candidates.stream().map(entry -> entry.effectiveDate() + " · " + entry.rateExpression()).toList();
        ChoiceDialog<String> choice = new ChoiceDialog<>(labels.get(labels.size() - 1), labels);
        choice.initOwner(ownerStage); choice.setTitle("Eliminar vigencia personalizada");
        choice.setHeaderText("Seleccione la vigencia personalizada que desea eliminar"); choice.setContentText("Vigencia:");
        Optional<String> answer = choice.showAndWait();
        if (answer.isEmpty()) return;
        // indexOf returns the first matching label, so a chosen label always maps to a candidate
        // in the same position.
        int index = labels.indexOf(answer.get());
        if (index < 0) return;
        AtsCatalogService.CustomAirEntry entry = candidates.get(index);
        try {
            catalogService.removeCustomAir(entry.code(), entry.effectiveDate());
            reloadAll();
        } catch (Exception ex) {
            showError("No fue posible eliminar la vigencia.\n\n" + ex.getMessage());
        }
    }

    /**
     * Adds ".xlsx" when the chosen name lacks it, compared without case: "config" becomes
     * "config.xlsx", while "CONFIG.XLSX" is kept.
     */
    private void exportAirExcel() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar configuración AIR a Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_ATS_AIR_CONFIG.xlsx");
        var selected = chooser.showSaveDialog(ownerStage); if (selected == null) return;
        var path = selected.toPath();
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            path = path.resolveSibling(path.getFileName() + ".xlsx");
        }
        try {
            catalogService.exportCustomAirExcel(path);
            showInfo("Retenciones AIR", "Archivo exportado:\n" + path);
        } catch (Exception ex) { showError("No fue posible exportar Excel.\n\n" + ex.getMessage()); }
    }

    /**
     * Works like the Excel export, using the ".scgttair" extension: a name without it gets the
     * suffix added next to the chosen file.
     */
    private void exportAirPackage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar configuración PRITELOR AIR");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Configuración PRITELOR", "*.scgttair"));
        chooser.setInitialFileName("PRITELOR_ATS_AIR_CONFIG.scgttair");
        var selected = chooser.showSaveDialog(ownerStage); if (selected == null) return;
        var path = selected.toPath();
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".scgttair")) {
            path = path.resolveSibling(path.getFileName() + ".scgttair");
        }
        try {
            catalogService.exportCustomConfigPackage(path);
            showInfo("Retenciones AIR", "Paquete de configuración exportado:\n" + path);
        } catch (Exception ex) { showError("No fue posible exportar la configuración.\n\n" + ex.getMessage()); }
    }

    /**
     * Accepts .scgttair or .zip files. The count shown is the number returned by
     * importCustomConfigPackage, and the tables reload before the message so they are already
     * current.
     */
    private void importAirPackage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar configuración PRITELOR AIR");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Configuración PRITELOR", "*.scgttair", "*.zip"));
        var selected = chooser.showOpenDialog(ownerStage); if (selected == null) return;
        try {
            int count = catalogService.importCustomConfigPackage(selected.toPath());
            reloadAll();
            showInfo("Retenciones AIR", "Configuración importada. Registros procesados: " + count + ".");
        } catch (Exception ex) { showError("No fue posible importar la configuración.\n\n" + ex.getMessage()); }
    }

    /**
     * Two steps, in order: pick the file, then confirm an effective date that defaults to today.
     * Cancelling either step imports nothing. The result dialog lists the recognized AIR and VAT
     * counts and the service's notes.
     */
    private void importOfficialCatalog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Importar Catálogo ATS oficial SRI");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Catálogo ATS Excel", "*.xls", "*.xlsx"));
        File selected = chooser.showOpenDialog(ownerStage); if (selected == null) return;
        DatePicker date = new DatePicker(LocalDate.now()); date.setPromptText("Fecha de vigencia");
        Dialog<ButtonType> question = new Dialog<>(); question.initOwner(ownerStage); question.setTitle("Vigencia del catálogo ATS");
        question.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        VBox box = new VBox(10, new Label("Archivo: " + selected.getName()), new Label("Fecha desde la cual esta versión oficial debe considerarse publicada/vigente:"), date);
        box.setPadding(new Insets(14)); question.getDialogPane().setContent(box); styleDialog(question);
        if (question.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            var result = catalogService.importOfficialCatalog(selected.toPath(), date.getValue());
            showInfo("Catálogo importado", "Se conservó una copia completa por vigencia.\n"
                + "AIR reconocidos: " + result.airConcepts() + "\nRetenciones IVA reconocidas: " + result.vatRates()
                + "\n\n" + String.join("\n", result.notes()));
            reloadAll();
        } catch (Exception ex) {
            showError("No fue posible importar el catálogo.\n\n" + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
    }

    /**
     * Walks the imported catalogs and reads each one's sibling properties file. A candidate
     * qualifies when its effective_date is on or before the period end, and a later qualifying
     * candidate in list order replaces an earlier one. When none qualifies, the reference catalog
     * is materialized and opened instead.
     */
    private void openActiveCatalog() {
        try {
            java.nio.file.Path selected = null;
            LocalDate end = selectedPeriodEnd();
            for (java.nio.file.Path candidate : catalogService.importedCatalogs()) {
                // The metadata file name is the catalog file name with ".properties" appended, so
                // "ats.xlsx" pairs with "ats.xlsx.properties"; catalogs without that file are
                // skipped.
                Path metadata = candidate.resolveSibling(candidate.getFileName() + ".properties");
                if (!Files.isRegularFile(metadata)) continue;
                Properties properties = new Properties();
                try (java.io.InputStream stream = Files.newInputStream(metadata)) { properties.load(stream); }
                // isAfter is false for the same day, so a catalog effective on the last day of the
                // month still qualifies. A missing or malformed date throws, and the outer catch
                // reports it.
                if (!LocalDate.parse(properties.getProperty("effective_date")).isAfter(end)) selected = candidate;
            }
            if (selected == null) selected = referenceCatalogService.materialize();
            // When the desktop API is unavailable, the path is shown so the user can open the file
            // by hand.
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(selected.toFile());
            } else {
                showInfo("Catálogo ATS", "Archivo disponible en:\n" + selected);
            }
        } catch (Exception ex) {
            showError("No fue posible abrir el catálogo ATS.\n\n" + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
    }

    /**
     * Evita que un fallo de carga de una pestaña provoque el cierre de toda la ventana.
     */
    private Tab createSafeTab(String title, java.util.function.Supplier<Tab> factory) {
        try {
            return factory.get();
        } catch (Throwable ex) {
            String message = ex.getMessage() == null
                ? ex.getClass().getName()
                : ex.getClass().getSimpleName() + ": " + ex.getMessage();
            Label label = new Label("Esta sección no pudo cargarse.\n\n" + message);
            label.setWrapText(true);
            label.getStyleClass().add("muted");
            VBox box = new VBox(10, label);
            box.setPadding(new Insets(18));
            return new Tab(title, box);
        }
    }

    /**
     * Every button built here gets the secondary style and runs the given action on click.
     */
    private Button createButton(String text, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("secondary-button"); button.setOnAction(event -> action.run()); return button;
    }

    /**
     * Deferred to onShown so it sees whatever button types the caller added. lookupButton returns
     * null for a type the dialog does not have, and that type is skipped.
     */
    private void styleDialog(Dialog<?> dialog) {
        dialog.setOnShown(event -> {
            var ok = dialog.getDialogPane().lookupButton(ButtonType.OK); if (ok != null) ok.getStyleClass().add("primary-button");
            var cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL); if (cancel != null) cancel.getStyleClass().add("secondary-button");
            var close = dialog.getDialogPane().lookupButton(ButtonType.CLOSE); if (close != null) close.getStyleClass().add("secondary-button");
        });
    }


    /**
     * Blocks until the user closes the alert; the header is always the fixed product name.
     */
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.initOwner(ownerStage); alert.setTitle(title); alert.setHeaderText("Gestión 360");
        applyStylesheet(alert); alert.showAndWait();
    }
    /**
     * Uses a fixed title and header; only the message varies between callers.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.initOwner(ownerStage); alert.setTitle("Configuración ATS"); alert.setHeaderText("No se pudo completar la operación");
        applyStylesheet(alert); alert.showAndWait();
    }
    /**
     * Any styling failure is swallowed so the alert still appears.
     */
    private void applyStylesheet(Alert alert) {
        try { URL css = AtsSettingsDialog.class.getResource("/com/pritelor/taxengine/app.css"); if (css != null) alert.getDialogPane().getStylesheets().add(css.toExternalForm()); }
        catch (Exception ignored) { /* El estilo no debe impedir mostrar el aviso. */ }
    }

    /**
     * Each time a cell asks for its value, mapper's result is wrapped in a new
     * SimpleStringProperty, so cells show a snapshot and do not track later changes in the row.
     */
    private TableColumn<AtsCatalogService.Option, String> optionColumn(
        String title, Function<AtsCatalogService.Option, String> mapper, double width) {
        TableColumn<AtsCatalogService.Option, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(mapper.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * Builds AIR columns in the same way; refreshAirColumns calls it for both the fixed and the
     * date columns.
     */
    private TableColumn<AtsCatalogService.AirHistoryRow, String> airColumn(
        String title, Function<AtsCatalogService.AirHistoryRow, String> mapper, double width) {
        TableColumn<AtsCatalogService.AirHistoryRow, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(mapper.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * Builds VAT columns in the same way; configureTables uses it once for each of the three VAT
     * columns.
     */
    private TableColumn<AtsCatalogService.VatRetention, String> vatColumn(
        String title, Function<AtsCatalogService.VatRetention, String> mapper, double width) {
        TableColumn<AtsCatalogService.VatRetention, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new SimpleStringProperty(mapper.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }
}

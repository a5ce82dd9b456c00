/*
 * Shows a modal window where a user can reassign which Form 104 box each VAT concept of one
 * document is declared under. Amounts from the XML breakdown are only displayed. One combo box per
 * concept lists the codes the config service allows for the document's company, year, direction
 * and type, and it starts on the code the repository has stored. A reset button refills the boxes
 * with the config defaults. Codes and review status are written to the repository only when the
 * user confirms with the save button.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;

import java.net.URL;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Modal editor for the Form 104 boxes used by the selected XML document. */
public final class SriDeclarationEditDialog {

    private SriDeclarationEditDialog() {}

    /**
     * Returns true only when the user saved. It returns false at once for a null or unsaved
     * document, and false on cancel or close.
     */
    public static boolean show(Stage owner, SriEmittedDocument document, SriVatBreakdown breakdown) {
        if (document == null || document.id() == null) return false;
        SriDeclarationConfigService config = new SriDeclarationConfigService();
        SriDeclarationRepository repository = new SriDeclarationRepository();
        // The issue year chooses the code catalog, so a document dated 2023-12-31 that is edited
        // in 2024 still uses the 2023 codes. The current year is used only when the date is
        // missing.
        int year = document.issueDate() == null ? LocalDate.now().getYear() : document.issueDate().getYear();
        // Null becomes an empty string, so the config and repository lookups always receive a
        // non-null direction.
        String direction = document.direction() == null ? "" : document.direction();
        Map<SriDeclarationConfigService.Concept, Double> amounts = conceptAmounts(breakdown);
        // The boxes are kept by concept so the reset action and the result converter can read them
        // after the grid is built.
        Map<SriDeclarationConfigService.Concept, ComboBox<String>> boxes = new EnumMap<>(SriDeclarationConfigService.Concept.class);

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(5);
        grid.setPadding(new Insets(10));
        grid.add(createHeaderLabel("Concepto"), 0, 0);
        grid.add(createHeaderLabel("Valor XML"), 1, 0);
        grid.add(createHeaderLabel("Casillero declaración"), 2, 0);

        int row = 1;
        // Rows follow the enum's declaration order and start at 1, because row 0 holds the header
        // labels.
        for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
            ComboBox<String> box = new ComboBox<>();
            box.getItems().setAll(config.allowedCodeList(document.companyRuc(), year, direction, document.documentType(), concept));
            String current = repository.codeFor(document.id(), document.companyRuc(), year, direction, document.documentType(), concept, config);
            // A stored code that is no longer in the allowed list is appended, so the saved choice
            // stays visible and selectable instead of being lost.
            if (!current.isBlank() && !box.getItems().contains(current)) box.getItems().add(current);
            box.setValue(current);
            box.setPrefWidth(180);
            boxes.put(concept, box);
            grid.add(new Label(concept.label()), 0, row);
            // A concept with no amount shows 0.00. Locale.US forces a dot as the decimal separator
            // whatever the system locale.
            grid.add(new Label(String.format(Locale.US, "%.2f", amounts.getOrDefault(concept, 0.0))), 1, row);
            grid.add(box, 2, row);
            row++;
        }

        ComboBox<String> status = new ComboBox<>();
        status.getItems().setAll(SriDeclarationRepository.STATUSES);
        status.setValue(repository.statusFor(document.id(), document.documentType()));
        Button suggested = new Button("Restablecer sugerencia Fiscora");
        suggested.getStyleClass().add("secondary-button");
        // This only changes the on-screen values. Nothing is saved until the save button is
        // pressed, and Cancel still discards the reset.
        suggested.setOnAction(e -> {
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                boxes.get(concept).setValue(config.defaultCode(document.companyRuc(), year, direction, document.documentType(), concept));
            }
            status.setValue("SUGERIDO");
        });

        Label intro = new Label("Documento seleccionado: " + document.documentType().display() + " " + document.documentNumber()
                + " · " + (document.issueDate() == null ? "" : document.issueDate()) + "\n"
                + "Los valores obtenidos del XML son de solo lectura. Esta ventana modifica únicamente la clasificación de casilleros del Formulario 104.");
        intro.setWrapText(true);
        intro.getStyleClass().add("section-help");

        Dialog<Boolean> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle("Editar campos para declaración");
        dialog.setHeaderText("Clasificación tributaria del comprobante seleccionado");
        ButtonType save = new ButtonType("Guardar clasificación", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        URL stylesheet = SriDeclarationEditDialog.class.getResource("/com/pritelor/taxengine/app.css");
        // A missing stylesheet is skipped, so the dialog opens unstyled rather than failing.
        if (stylesheet != null) dialog.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
        // lookupButton works only after the button types have been added. The null checks leave
        // the buttons unstyled if either one is missing.
        Node saveButton = dialog.getDialogPane().lookupButton(save);
        if (saveButton != null) saveButton.getStyleClass().add("primary-button");
        Node cancelButton = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancelButton != null) cancelButton.getStyleClass().add("secondary-button");
        Label statusLabel = new Label("Estado de revisión");
        statusLabel.getStyleClass().add("field-label");
        dialog.getDialogPane().setContent(new VBox(12, intro, grid, new HBox(10, statusLabel, status, suggested)));
        dialog.getDialogPane().setPrefWidth(760);

        // This runs once when the dialog closes. Any button other than save, including Cancel,
        // yields false and writes nothing.
        dialog.setResultConverter(button -> {
            if (button != save) return false;
            Map<SriDeclarationConfigService.Concept, String> codes = new EnumMap<>(SriDeclarationConfigService.Concept.class);
            for (SriDeclarationConfigService.Concept concept : SriDeclarationConfigService.Concept.values()) {
                // A combo box with no selection is saved as an empty code, so the map always has
                // an entry for every concept.
                codes.put(concept, boxes.get(concept).getValue() == null ? "" : boxes.get(concept).getValue());
            }
            repository.save(document.id(), codes, status.getValue());
            return true;
        });
        // showAndWait blocks until the dialog closes. An empty result becomes false.
        return dialog.showAndWait().orElse(false);
    }

    /**
     * Maps each concept to the breakdown base it shows in the Valor XML column. A null breakdown
     * falls back to ZERO so every row still has a number.
     */
    private static Map<SriDeclarationConfigService.Concept, Double> conceptAmounts(SriVatBreakdown b) {
        Map<SriDeclarationConfigService.Concept, Double> values = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        SriVatBreakdown safe = b == null ? SriVatBreakdown.ZERO : b;
        values.put(SriDeclarationConfigService.Concept.BASE0, safe.base0());
        values.put(SriDeclarationConfigService.Concept.NO_OBJECT, safe.noObjectBase());
        values.put(SriDeclarationConfigService.Concept.EXEMPT, safe.exemptBase());
        values.put(SriDeclarationConfigService.Concept.BASE5, safe.base5());
        values.put(SriDeclarationConfigService.Concept.BASE8, safe.base8());
        values.put(SriDeclarationConfigService.Concept.BASE12, safe.base12());
        values.put(SriDeclarationConfigService.Concept.BASE15, safe.base15());
        values.put(SriDeclarationConfigService.Concept.OTHER, safe.otherBase());
        return values;
    }

    private static Label createHeaderLabel(String text) {
        Label label = new Label(text);
        // An unbounded max width lets the header fill its grid cell, so the styled background
        // spans the whole column.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setPadding(new Insets(8));
        label.getStyleClass().add("settings-header");
        return label;
    }
}

/*
 * Shows a modal dialog for editing one income-tax retention (AIR) element of an ATS document, and
 * writes the changes back only after OK and a passing check. The concept list comes from the
 * catalog for the last day of the declared period, and a text box filters it by code, description
 * or rate label. A code in the XML that the catalog does not know is kept as a placeholder entry,
 * so the original value stays visible. Picking a concept runs a refresh that rebuilds the rate
 * choices and the warnings. A button fills the retained value as base times percent.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.w3c.dom.Element;

final class AtsRetentionEditDialog {
    private AtsRetentionEditDialog() {}

    /**
     * Returns true only when the four retention fields were written; cancel, no concept or a blank
     * rate leave the element unchanged and return false.
     */
    static boolean editRetention(Stage owner, AtsXmlDocument document, Element retention, AtsCatalogService catalogService) {
        LocalDate periodEnd = periodEnd(document);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Editar retención en la fuente (AIR)");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(1040, 650);
        dialog.getDialogPane().setMinSize(0, 0);

        List<AtsCatalogService.AirConcept> options = catalogService.airConcepts(periodEnd);
        TextField search = new TextField();
        search.setPromptText("Buscar código o descripción AIR…");
        search.setPrefWidth(720);
        ComboBox<AtsCatalogService.AirConcept> concept = new ComboBox<>();
        concept.setPrefWidth(720);
        concept.setVisibleRowCount(18);
        concept.getItems().setAll(options);
        // Rebuilds the items on every keystroke and then restores the previous choice, so a
        // selected concept, even the placeholder, stays selected when the filter hides it.
        search.textProperty().addListener((obs, oldValue, newValue) -> {
            String normalized = newValue == null ? "" : newValue.trim().toLowerCase(Locale.ROOT);
            List<AtsCatalogService.AirConcept> filtered = normalized.isBlank()
                    ? options
                    : options.stream()
                    .filter(option -> option.code().toLowerCase(Locale.ROOT).contains(normalized)
                            || option.description().toLowerCase(Locale.ROOT).contains(normalized)
                            || option.rateLabel().toLowerCase(Locale.ROOT).contains(normalized))
                    .toList();
            AtsCatalogService.AirConcept selected = concept.getValue();
            concept.setItems(FXCollections.observableArrayList(filtered));
            if (selected != null) {
                concept.setValue(selected);
            }
        });

        TextField base = new TextField(document.text(retention, "baseImpAir"));
        base.setPrefWidth(240);
        ComboBox<String> rate = new ComboBox<>();
        rate.setPrefWidth(240);
        TextField retained = new TextField(document.text(retention, "valRetAir"));
        retained.setPrefWidth(240);
        Label info = new Label();
        info.setWrapText(true);
        Label warning = new Label();
        warning.setWrapText(true);
        warning.getStyleClass().add("warning-text");

        String originalCode = document.text(retention, "codRetAir");
        String originalRate = document.text(retention, "porcentajeAir");
        // Computed before any placeholder is added, so it records whether the catalog itself knows
        // the code; refresh uses it to choose the warning.
        boolean unknownOriginal = !originalCode.isBlank() && catalogService.airConcept(originalCode, periodEnd).isEmpty();
        AtsCatalogService.AirConcept initial = catalogService.airConcept(originalCode, periodEnd).orElse(null);
        if (initial == null && !originalCode.isBlank()) {
            // The placeholder keeps the original code with an empty rate list, so saving it needs
            // a rate picked or typed by the user.
            initial = new AtsCatalogService.AirConcept(
                    originalCode,
                    "Código existente del XML - no reconocido para el período",
                    "REVISAR",
                    List.of(),
                    true,
                    periodEnd,
                    null
            );
            // Added to the first item list only; once the filter replaces the items it appears
            // only as the current value.
            concept.getItems().add(0, initial);
        }
        if (initial != null) concept.setValue(initial);

        // Clears the rate choices, editability and both messages before filling them, so nothing
        // from the previously selected concept carries over.
        Runnable refresh = () -> {
            AtsCatalogService.AirConcept selected = concept.getValue();
            rate.getItems().clear();
            rate.setEditable(false);
            info.setText("");
            warning.setText("");
            if (selected == null) return;
            info.setText("Regla vigente: " + selected.rateLabel());
            rate.getItems().setAll(selected.rates());
            if (selected.variable()) {
                rate.setEditable(true);
                rate.setPromptText("VARIABLE · ingrese/seleccione % válido");
            }
            // A single allowed rate is chosen automatically; with several, the original rate is
            // matched by number, so "2,00" picks option "2".
            if (selected.rates().size() == 1) {
                rate.setValue(selected.rates().get(0));
            } else if (!originalRate.isBlank()) {
                for (String option : selected.rates()) {
                    if (ratesEqual(option, originalRate)) {
                        rate.setValue(option);
                        break;
                    }
                }
                // For a variable concept whose original rate is not among the options, the
                // original text is put in the editor so it is kept as typed.
                if (rate.getValue() == null && selected.variable()) {
                    rate.getEditor().setText(originalRate);
                }
            }
            // The unknown-code warning takes priority; the rate-mismatch check runs only when it
            // does not apply.
            if (unknownOriginal && selected.code().equalsIgnoreCase(originalCode)) {
                warning.setText("REVISAR: el código AIR existente (" + originalCode + ") no está reconocido por el catálogo activo para "
                        + String.format("%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear())
                        + ". El dato original se conserva hasta que el usuario seleccione una opción y guarde.");
            } else if (!originalRate.isBlank() && !catalogService.rateMatches(selected, originalRate)) {
                warning.setText("REVISAR: el porcentaje existente (" + originalRate + "%) no coincide con las opciones inferidas del catálogo para "
                        + String.format("%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear())
                        + ". El valor original no se cambia hasta guardar.");
            }
        };
        concept.valueProperty().addListener((obs, oldValue, newValue) -> refresh.run());
        // Run once by hand because the listener fires only on later changes, and the initial
        // selection was set before the listener was attached.
        refresh.run();

        Button calculate = new Button("Calcular valor retenido");
        calculate.getStyleClass().add("secondary-button");
        calculate.setOnAction(event -> {
            try {
                // Base 150,00 at rate "2" gives 150 × 2 / 100 = 3.0, which is formatted by
                // AtsXmlDocument.money; any parse failure puts a message in the warning label and
                // overwrites the refresh warning there.
                double baseValue = Double.parseDouble(base.getText().replace(',', '.'));
                double percent = Double.parseDouble(selectedRate(rate).replace(',', '.'));
                retained.setText(AtsXmlDocument.money(baseValue * percent / 100.0));
            } catch (Exception ignored) {
                warning.setText("Ingrese una base y porcentaje numéricos para calcular el valor retenido.");
            }
        });

        GridPane form = new GridPane();
        form.setPadding(new Insets(16));
        form.setHgap(12);
        form.setVgap(11);
        // The row counter goes up after each labelled row; the search and concept rows span
        // columns 1–2, and info and warning span all three columns.
        int row = 0;
        form.add(new Label("Buscar concepto"), 0, row); form.add(search, 1, row++, 2, 1);
        form.add(new Label("Código / concepto AIR"), 0, row); form.add(concept, 1, row++, 2, 1);
        form.add(new Label("Base imponible"), 0, row); form.add(base, 1, row++);
        form.add(new Label("Porcentaje"), 0, row); form.add(rate, 1, row++);
        form.add(new Label("Valor retenido"), 0, row); form.add(retained, 1, row); form.add(calculate, 2, row++);
        form.add(info, 0, row++, 3, 1);
        form.add(warning, 0, row, 3, 1);

        VBox content = new VBox(8, new Label("Período ATS: " + String.format("%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear()) + " · " + catalogService.activeCatalogLabel(periodEnd)), form);
        content.setPadding(new Insets(10));
        dialog.getDialogPane().setContent(content);
        styleDialogButtons(dialog);
        // A dialog closed without a result is treated as cancel.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;

        AtsCatalogService.AirConcept selected = concept.getValue();
        if (selected == null) return false;
        String selectedRate = selectedRate(rate);
        if (selectedRate.isBlank()) {
            showWarning(owner, "Seleccione o ingrese el porcentaje aplicable.");
            return false;
        }
        // Base and retained value are stored as typed, only trimmed, so a value the user edited
        // after Calculate is saved unchanged.
        document.set(retention, "codRetAir", selected.code());
        document.set(retention, "baseImpAir", base.getText().trim());
        document.set(retention, "porcentajeAir", selectedRate);
        document.set(retention, "valRetAir", retained.getText().trim());
        return true;
    }

    /**
     * For an editable combo, text being typed may not yet be committed to the value, so non-blank
     * editor text is used first, before the selected value.
     */
    private static String selectedRate(ComboBox<String> combo) {
        if (combo.isEditable()) {
            String editorText = combo.getEditor().getText();
            if (editorText != null && !editorText.isBlank()) return editorText.trim();
        }
        String value = combo.getValue();
        return value == null ? "" : value.trim();
    }

    /**
     * Compares rates as numbers within 0.0001 after turning commas into dots; if either is not
     * numeric, it falls back to exact string equality.
     */
    private static boolean ratesEqual(String left, String right) {
        try {
            double a = Double.parseDouble(left.replace(',', '.'));
            double b = Double.parseDouble(right.replace(',', '.'));
            return Math.abs(a - b) < 0.0001d;
        } catch (Exception ignored) {
            return Objects.equals(left, right);
        }
    }

    /**
     * Uses the current year or month when the header fields are missing or invalid, and clamps the
     * month to 1–12, so Mes "13" becomes 12 and the day becomes 31.
     */
    private static LocalDate periodEnd(AtsXmlDocument document) {
        int year = parseIntOrDefault(document.header("Anio"), LocalDate.now().getYear());
        int month = Math.max(1, Math.min(12, parseIntOrDefault(document.header("Mes"), LocalDate.now().getMonthValue())));
        return LocalDate.of(year, month, 1).withDayOfMonth(LocalDate.of(year, month, 1).lengthOfMonth());
    }

    /**
     * Null input throws inside the try and returns the fallback.
     */
    private static int parseIntOrDefault(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Style classes are added on shown, after the pane has created the OK and Cancel button nodes
     * that lookupButton returns.
     */
    private static void styleDialogButtons(Dialog<?> dialog) {
        dialog.setOnShown(event -> {
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (ok != null) ok.getStyleClass().add("primary-button");
            Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (cancel != null) cancel.getStyleClass().add("secondary-button");
        });
    }

    private static void showWarning(Stage owner, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.initOwner(owner);
        alert.showAndWait();
    }
}

/*
 * Shows a modal JavaFX form for one sale element of an ATS XML document, fills it from that
 * element, and writes the edited values back only when the user confirms with OK. The reporting
 * month in the document header decides which catalog options are offered. Each row helper records
 * its control in a shared map keyed by XML field name. After OK that map is walked to store text
 * or combo codes through document.set. Payment forms are handled separately through a multi-select
 * list and replaceValues.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.w3c.dom.Element;

final class AtsSaleEditDialog {
    private AtsSaleEditDialog() {
    }

    /**
     * Blocks until the dialog closes. Returns true after OK, once every mapped field has been
     * overwritten, untouched ones included. Returns false on Cancel or when the window is closed,
     * and then the sale element is not modified.
     */
    static boolean showSaleEditDialog(Stage owner, AtsXmlDocument document, Element sale, AtsCatalogService catalogService, String title) {
        // The last day of the reporting month is the date used to pick catalog entries valid for
        // that period.
        LocalDate periodDate = periodEndDate(document);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(1040, 650);
        dialog.getDialogPane().setMinSize(0, 0);

        // Insertion order follows the grid rows, so values are written back in the same order the
        // fields appear.
        Map<String, Control> fields = new LinkedHashMap<>();
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(14));
        grid.setHgap(12);
        grid.setVgap(9);
        int row = 0;
        addComboBoxRow(grid, row++, "Tipo ID cliente", "tpIdCliente", catalogService.options(AtsCatalogService.Category.SALE_ID, periodDate), document, sale, fields, false);
        addTextFieldRow(grid, row++, "Identificación cliente", "idCliente", document, sale, fields);
        addYesNoRow(grid, row++, "Parte relacionada", "parteRelVtas", document, sale, fields);
        // Editable so a value outside the catalog can be typed; on save it still passes through
        // extractCode.
        addComboBoxRow(grid, row++, "Tipo cliente (condicional)", "tipoCliente", catalogService.options(AtsCatalogService.Category.PROVIDER_TYPE, periodDate), document, sale, fields, true);
        addTextFieldRow(grid, row++, "Denominación cliente (condicional)", "DenoCli", document, sale, fields);
        addComboBoxRow(grid, row++, "Tipo comprobante", "tipoComprobante", catalogService.saleDocumentTypes(periodDate), document, sale, fields, false);
        addComboBoxRow(grid, row++, "Tipo emisión", "tipoEmision", catalogService.options(AtsCatalogService.Category.EMISSION_TYPE, periodDate), document, sale, fields, false);
        addTextFieldRow(grid, row++, "Número comprobantes", "numeroComprobantes", document, sale, fields);
        // Each pair is {label, XML field name}; amounts are plain text fields, stored trimmed
        // exactly as typed, with no numeric check here.
        for (String[] item : new String[][]{{"Base no objeto IVA", "baseNoGraIva"}, {"Base tarifa 0%", "baseImponible"}, {"Base gravada IVA", "baseImpGrav"}, {"IVA", "montoIva"}, {"ICE", "montoIce"}, {"IVA retenido por clientes", "valorRetIva"}, {"Renta retenida por clientes", "valorRetRenta"}}) {
            addTextFieldRow(grid, row++, item[0], item[1], document, sale, fields);
        }
        ListView<AtsCatalogService.Option> formasPago = new ListView<>();
        formasPago.getItems().setAll(catalogService.options(AtsCatalogService.Category.PAYMENT_FORM, periodDate));
        formasPago.getSelectionModel().setSelectionMode(javafx.scene.control.SelectionMode.MULTIPLE);
        // A set of the stored formaPago codes under formasDePago; a stored code absent from the
        // catalog has no item to select, so it is not among the values written back on OK.
        Set<String> selected = new HashSet<>(document.values(sale, "formasDePago", "formaPago"));
        for (AtsCatalogService.Option option : formasPago.getItems()) {
            if (selected.contains(option.code())) {
                formasPago.getSelectionModel().select(option);
            }
        }
        formasPago.setPrefHeight(120);
        // The period is shown zero-padded, e.g. month 7 of year 2000 becomes "07/2000".
        VBox content = new VBox(10, new Label("Período ATS: " + String.format("%02d/%04d", periodDate.getMonthValue(), periodDate.getYear()) + " · " + catalogService.activeCatalogLabel(periodDate)), grid, new Label("Formas de pago"), formasPago);
        content.setPadding(new Insets(12));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        dialog.getDialogPane().setContent(scroll);
        styleDialogButtons(dialog);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return false;
        }

        for (Map.Entry<String, Control> field : fields.entrySet()) {
            String value;
            Control control = field.getValue();
            if (control instanceof TextField textField) {
                value = textField.getText().trim();
            } else if (control instanceof ComboBox<?> combo) {
                Object selection = combo.getValue();
                value = selection == null ? "" : selection.toString();
                // Only catalog combos hold "code - description" text and are cut to their code;
                // the SI/NO combo stores its text as is.
                if (Set.of("tpIdCliente", "tipoCliente", "tipoComprobante", "tipoEmision").contains(field.getKey())) {
                    value = extractCode(value);
                }
                if ("tipoComprobante".equals(field.getKey())) {
                    // Stored in normalized form, the same form addComboBoxRow compares against
                    // when matching the current value.
                    value = AtsCatalogService.normalizeDocumentCode(value);
                }
            } else {
                value = "";
            }
            document.set(sale, field.getKey(), value);
        }
        // All formaPago children are replaced by the selected codes; an empty selection passes an
        // empty list.
        document.replaceValues(sale, "formasDePago", "formaPago", formasPago.getSelectionModel().getSelectedItems().stream().map(AtsCatalogService.Option::code).toList());
        return true;
    }

    private static void addTextFieldRow(GridPane grid, int row, String label, String field, AtsXmlDocument document, Element sale, Map<String, Control> fields) {
        TextField textField = new TextField(document.text(sale, field));
        textField.setPrefWidth(440);
        fields.put(field, textField);
        grid.add(new Label(label), 0, row);
        grid.add(textField, 1, row);
    }

    private static void addYesNoRow(GridPane grid, int row, String label, String field, AtsXmlDocument document, Element sale, Map<String, Control> fields) {
        ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList("SI", "NO"));
        combo.setPrefWidth(440);
        String value = document.text(sale, field);
        // A blank stored value shows as NO, so saving writes NO even if the element had no value
        // before.
        combo.setValue(value.isBlank() ? "NO" : value);
        fields.put(field, combo);
        grid.add(new Label(label), 0, row);
        grid.add(combo, 1, row);
    }

    private static void addComboBoxRow(GridPane grid, int row, String label, String field, List<AtsCatalogService.Option> options, AtsXmlDocument document, Element sale, Map<String, Control> fields, boolean editable) {
        ComboBox<String> combo = new ComboBox<>();
        for (AtsCatalogService.Option option : options) {
            combo.getItems().add(option.toString());
        }
        combo.setPrefWidth(440);
        combo.setEditable(editable);
        String value = document.text(sale, field);
        // Matching against both the raw and the normalized code lets a stored tipoComprobante in
        // either form select its catalog entry.
        String displayValue = "tipoComprobante".equals(field) ? AtsCatalogService.normalizeDocumentCode(value) : value;
        for (String item : combo.getItems()) {
            if (extractCode(item).equals(value) || extractCode(item).equals(displayValue)) {
                combo.setValue(item);
                break;
            }
        }
        // Keep a stored value that is not in the catalog visible and selectable
        if (combo.getValue() == null && !value.isBlank()) {
            // The suffix follows " - ", so extractCode strips it on save and the original value is
            // written back unchanged, e.g. "X9 - Valor existente..." gives "X9".
            String item = value + " - Valor existente del ATS / revisar catálogo";
            combo.getItems().add(0, item);
            combo.setValue(item);
        }
        fields.put(field, combo);
        grid.add(new Label(label), 0, row);
        grid.add(combo, 1, row);
    }

    // Returns the code part of a "code - description" entry
    private static String extractCode(String value) {
        if (value == null) {
            return "";
        }
        int separator = value.indexOf(" - ");
        // A separator at index 0 is not used, so " - A" returns "- A"; "A1 - text" returns "A1"
        // and a bare "A1" is returned trimmed.
        return separator > 0 ? value.substring(0, separator).trim() : value.trim();
    }

    private static LocalDate periodEndDate(AtsXmlDocument document) {
        // Missing or non-numeric Anio or Mes fall back to today's year or month, and the month is
        // clamped to 1..12, e.g. Mes "13" becomes 12 and "0" becomes 1.
        LocalDate first = LocalDate.of(parseIntOrDefault(document.header("Anio"), LocalDate.now().getYear()), Math.max(1, Math.min(12, parseIntOrDefault(document.header("Mes"), LocalDate.now().getMonthValue()))), 1);
        // Moves to the last day of that month, e.g. month 2 gives day 28 or 29 depending on the
        // year.
        return first.withDayOfMonth(first.lengthOfMonth());
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Catches every exception, so both a null header (the trim call fails) and non-numeric
            // text return the default.
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private static void styleDialogButtons(Dialog<?> dialog) {
        // Runs when the dialog is shown; a button missing from the pane is skipped.
        dialog.setOnShown(event -> {
            Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (ok != null) {
                ok.getStyleClass().add("primary-button");
            }
            Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (cancel != null) {
                cancel.getStyleClass().add("secondary-button");
            }
        });
    }

}

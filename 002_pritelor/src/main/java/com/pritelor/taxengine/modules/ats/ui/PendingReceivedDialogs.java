/*
 * Shows a modal wizard that lists groups of received retentions the retention service reports as
 * pending for a period. Groups whose key is already in the caller's resolvedKeys set, or whose
 * amounts are already carried by that customer's sales in the ATS document, are left out. Picking
 * a group opens a dialog that either adds its retained amounts to an existing sale of the same
 * customer or creates a new summarized sale from bases the user types in. After a successful
 * resolution the group's key is added to resolvedKeys, the sales totals are recalculated and the
 * list is rebuilt. The wizard returns whether anything was resolved.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsRetentionControlService;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.w3c.dom.Element;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class PendingReceivedDialogs {
    private PendingReceivedDialogs() {}

    /**
     * Blocks until the window closes and returns true only if at least one group was resolved. A
     * null document returns false without opening anything. resolvedKeys must be mutable, because
     * resolved keys are added to it in place and so stay filtered out on later calls that pass the
     * same set.
     */
    static boolean showPendingReceivedWizard(Stage owner, AtsXmlDocument document, AtsRetentionControlService retentionService,
                                             AtsCatalogService catalogService, String environment, int year, int month, boolean closedPeriod, Set<String> resolvedKeys) {
        if (document == null) return false;
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("CONTAPRO SUITE · Asistente de pendientes ATS");
        TableView<AtsRetentionControlService.PendingReceivedGroup> table = new TableView<>();
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.getColumns().addAll(
                textColumn("Cliente / RUC", AtsRetentionControlService.PendingReceivedGroup::counterpartyId, 145),
                textColumn("Nombre", AtsRetentionControlService.PendingReceivedGroup::counterpartyName, 250),
                textColumn("Origen", AtsRetentionControlService.PendingReceivedGroup::originLabel, 170),
                textColumn("Retenciones", group -> Integer.toString(group.retentionDocuments()), 90),
                textColumn("Sustentos detectados", group -> Integer.toString(group.supportDocuments()), 120),
                textColumn("Ret. Renta", group -> AtsXmlDocument.money(group.retainedIncome()), 100),
                textColumn("Ret. IVA", group -> AtsXmlDocument.money(group.retainedVat()), 100)
        );
        Label status = new Label();
        status.setWrapText(true);
        status.getStyleClass().add("section-help");
        // A one-element array is used because lambdas can only capture effectively final locals,
        // and the resolve handler has to flip this flag.
        boolean[] changed = {false};
        // Queries the service again on every run, then drops keys resolved so far and groups
        // already covered by existing sales, so a group disappears right after it is resolved.
        Runnable refresh = () -> {
            List<AtsRetentionControlService.PendingReceivedGroup> groups =
                    retentionService.pendingReceived(environment, year, month, closedPeriod).stream()
                            .filter(item -> !resolvedKeys.contains(item.key()))
                            .filter(item -> !isRetentionCovered(document, item))
                            .toList();
            table.setItems(FXCollections.observableArrayList(groups));
            status.setText(groups.isEmpty()
                    ? "✓ No existen retenciones recibidas pendientes de resolver para este ATS."
                    : "Se encontraron " + groups.size() + " grupo(s) de retenciones recibidas sin una venta cargada que permita incorporarlas automáticamente al resumen de ventas ATS.");
        };
        Button resolve = createPrimaryButton("Resolver seleccionada");
        resolve.setOnAction(e -> {
            AtsRetentionControlService.PendingReceivedGroup selected = table.getSelectionModel().getSelectedItem();
            if (selected == null) { showWarning(stage, "Seleccione un cliente/retención pendiente."); return; }
            // Runs only when the dialog confirmed a change to the document. The key is recorded
            // and the totals recalculated before refresh, so the rebuilt list and the document
            // agree.
            if (resolveReceivedGroup(stage, document, catalogService, selected)) {
                resolvedKeys.add(selected.key());
                changed[0] = true;
                document.recalculateTotalVentas();
                refresh.run();
            }
        });
        Button refreshButton = createSecondaryButton("Refrescar");
        refreshButton.setOnAction(e -> refresh.run());
        Button close = createSecondaryButton("Cerrar");
        close.setOnAction(e -> stage.close());
        Label help = new Label("Este asistente no crea facturas ni exige tener contratado Documentos Tributarios. Si la venta ya existe en el ATS, puede sumar allí las retenciones. Si no existe, puede crear un resumen ATS mínimo con RUC/ID, tipo de comprobante, bases e IVA. Los valores retenidos se toman de los comprobantes recibidos seleccionados.");
        help.setWrapText(true); help.getStyleClass().add("section-help");
        HBox buttons = new HBox(8, resolve, refreshButton); buttons.setAlignment(Pos.CENTER_LEFT);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(10, createTitleLabel("Asistente de pendientes ATS"), spacer, new Label("ESC · cerrar"), close); top.setAlignment(Pos.CENTER_LEFT);
        VBox root = new VBox(10, top, help, buttons, status, table); root.setPadding(new Insets(14)); VBox.setVgrow(table, Priority.ALWAYS);
        // An event filter runs in the capture phase, before the focused table sees the key, so
        // Escape always closes the window; consuming it stops further handling.
        Scene scene = new Scene(root, 1180, 680); scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> { if (e.getCode() == KeyCode.ESCAPE) { stage.close(); e.consume(); } });
        // The stylesheet is optional, and a missing resource just leaves the default look.
        URL css = PendingReceivedDialogs.class.getResource("/com/pritelor/taxengine/app.css"); if (css != null) scene.getStylesheets().add(css.toExternalForm());
        // Filling the table before showAndWait means the list is populated on open; the changed
        // flag is read only after the window closes.
        stage.setScene(scene); refresh.run(); stage.showAndWait(); return changed[0];
    }

    /**
     * Returns true only when the document was modified. Cancel, closing the dialog or an empty set
     * of bases returns false and leaves the document untouched.
     */
    private static boolean resolveReceivedGroup(Stage owner, AtsXmlDocument document, AtsCatalogService catalogService, AtsRetentionControlService.PendingReceivedGroup group) {
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(owner); dialog.setTitle("Resolver retención recibida sin venta");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL); dialog.getDialogPane().setPrefSize(900, 650);
        // Catalog lookups use the last day of the document's period, so only options valid at that
        // date are offered.
        LocalDate periodEnd = periodEndDate(document);
        // Sales match by exact string equality between idCliente and the group's counterpartyId.
        List<Element> matchingSales = document.sales().stream().filter(sale -> group.counterpartyId().equals(document.text(sale, "idCliente"))).toList();
        // Index 0 always means "create". Only existing-sale labels go into the map, and
        // LinkedHashMap keeps them in sale order.
        ComboBox<String> sourceCombo = new ComboBox<>(); Map<String, Element> saleByOption = new LinkedHashMap<>();
        sourceCombo.getItems().add("Crear venta resumida ATS");
        int n = 1;
        for (Element sale : matchingSales) {
            // The running number n keeps labels unique, so two sales with the same type and base
            // still map to different elements. The shown base is baseImponible plus baseImpGrav
            // plus baseNoGraIva; for example 100, 50 and 0 show as 150.
            String option = "Aplicar retenciones a venta existente " + n++ + " · tipo " + document.text(sale, "tipoComprobante") + " · base $" + AtsXmlDocument.money(AtsXmlDocument.num(document.text(sale, "baseImponible")) + AtsXmlDocument.num(document.text(sale, "baseImpGrav")) + AtsXmlDocument.num(document.text(sale, "baseNoGraIva")));
            sourceCombo.getItems().add(option); saleByOption.put(option, sale);
        }
        sourceCombo.getSelectionModel().selectFirst(); sourceCombo.setPrefWidth(620);
        ComboBox<String> type = new ComboBox<>(); List<AtsCatalogService.Option> saleTypes = catalogService.saleDocumentTypes(periodEnd);
        for (AtsCatalogService.Option option : saleTypes) type.getItems().add(option.toString());
        String preferred = matchSupportCode(group.supportType(), saleTypes);
        // Options are matched by the code before " - ", not by the full label.
        for (String value : type.getItems()) if (extractCode(value).equals(preferred)) { type.setValue(value); break; }
        // If no label carries the preferred code, the first catalog entry is used; an empty
        // catalog leaves the type unset.
        if (type.getValue() == null && !type.getItems().isEmpty()) type.getSelectionModel().selectFirst(); type.setPrefWidth(500);
        ComboBox<String> issueType = new ComboBox<>(FXCollections.observableArrayList("E - Facturación electrónica", "F - Facturación física")); issueType.setValue("E - Facturación electrónica");
        ComboBox<String> paymentCombo = new ComboBox<>();
        for (AtsCatalogService.Option option : catalogService.options(AtsCatalogService.Category.PAYMENT_FORM, periodEnd)) paymentCombo.getItems().add(option.toString());
        // Payment code "20" is preferred. If the catalog lacks it, a literal entry is inserted at
        // the top and selected, so the combo is never empty.
        for (String value : paymentCombo.getItems()) if ("20".equals(extractCode(value))) { paymentCombo.setValue(value); break; }
        if (paymentCombo.getValue() == null) { paymentCombo.getItems().add(0, "20 - Otros con utilización del sistema financiero"); paymentCombo.getSelectionModel().selectFirst(); }
        paymentCombo.setPrefWidth(500);
        // Defaults to the number of detected support documents, raised to 1 when it is zero.
        TextField count = new TextField(Integer.toString(Math.max(1, group.supportDocuments())));
        TextField base12 = createAmountField(); TextField base0 = createAmountField(); TextField notVat = createAmountField(); TextField vat = createAmountField(); TextField ice = createAmountField();
        count.setPrefWidth(120);
        // Retained amounts come only from the group and are shown as labels, so the user cannot
        // edit them.
        Label renta = new Label("$ " + AtsXmlDocument.money(group.retainedIncome())); Label ivaRet = new Label("$ " + AtsXmlDocument.money(group.retainedVat()));
        renta.setStyle("-fx-font-weight:bold;"); ivaRet.setStyle("-fx-font-weight:bold;");
        GridPane form = new GridPane(); form.setPadding(new Insets(12)); form.setHgap(12); form.setVgap(9); int row = 0;
        addFormRow(form, row++, "Acción", sourceCombo); addFormRow(form, row++, "Cliente / RUC", new Label(group.counterpartyId() + " · " + group.counterpartyName())); addFormRow(form, row++, "Documento origen detectado", new Label(group.originLabel() + (group.supportType().isBlank()?"":" · código " + group.supportType())));
        addFormRow(form, row++, "Tipo de comprobante ATS", type); addFormRow(form, row++, "Tipo emisión", issueType); addFormRow(form, row++, "Forma de pago", paymentCombo); addFormRow(form, row++, "Número de comprobantes", count);
        addFormRow(form, row++, "Base no objeto IVA", notVat); addFormRow(form, row++, "Base tarifa 0%", base0); addFormRow(form, row++, "Base gravada IVA", base12); addFormRow(form, row++, "IVA", vat); addFormRow(form, row++, "ICE", ice); addFormRow(form, row++, "Retención Renta recuperada", renta); addFormRow(form, row++, "Retención IVA recuperada", ivaRet);
        Label help = new Label("Si selecciona una venta existente, ContaPro Suite solo suma los valores retenidos al resumen elegido y conserva sus bases actuales. Si crea una venta resumida, complete únicamente las bases/IVA necesarias para el ATS; no se solicita autorización, clave de acceso, establecimiento ni secuencial.");
        help.setWrapText(true); help.getStyleClass().add("section-help"); VBox layout = new VBox(10, help, form); layout.setPadding(new Insets(10));
        ScrollPane scroll = new ScrollPane(layout); scroll.setFitToWidth(true); dialog.getDialogPane().setContent(scroll); applyButtonStyles(dialog);
        // Summary fields are only editable when creating a new summarized sale
        Runnable updateMode = () -> { boolean create = sourceCombo.getSelectionModel().getSelectedIndex() == 0; for (Control c : new Control[]{type, issueType, paymentCombo, count, notVat, base0, base12, vat, ice}) c.setDisable(!create); };
        sourceCombo.setOnAction(e -> updateMode.run()); updateMode.run();
        // Any result other than OK, including closing the window, ends here before the document is
        // touched.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return false;
        // Null when "Crear venta resumida ATS" is selected, since that label is never put in
        // saleByOption.
        Element target = saleByOption.get(sourceCombo.getValue());
        if (target != null) {
            // Adds to the sale's current values instead of overwriting them, and leaves its bases
            // alone; e.g. an existing valorRetRenta of 10.00 plus a retainedIncome of 2.50 becomes
            // 12.50.
            document.set(target, "valorRetRenta", AtsXmlDocument.money(AtsXmlDocument.num(document.text(target, "valorRetRenta")) + group.retainedIncome()));
            document.set(target, "valorRetIva", AtsXmlDocument.money(AtsXmlDocument.num(document.text(target, "valorRetIva")) + group.retainedVat()));
            return true;
        }
        // Unparseable entries count as 0.0, so a typo in a base field reads as zero rather than
        // failing.
        double parsedNotVat = parseAmount(notVat); double parsedZero = parseAmount(base0); double parsedTax = parseAmount(base12); double parsedIva = parseAmount(vat); double parsedIce = parseAmount(ice);
        // Only the three bases count; IVA or ICE alone is not enough. The check comes before
        // addSale, so rejecting here adds nothing to the document.
        if (parsedNotVat + parsedZero + parsedTax <= 0) { showWarning(owner, "Para crear el resumen ATS ingrese al menos una base de venta. Las retenciones se incorporan automáticamente, pero el ATS requiere valores de la operación."); return false; }
        Element sale = document.addSale();
        String customer = group.counterpartyId();
        // tpIdCliente is derived from the shape of the id, and the related-party flag is always
        // written as "NO".
        document.set(sale, "tpIdCliente", identificationTypeCode(customer)); document.set(sale, "idCliente", customer); document.set(sale, "parteRelVtas", "NO"); document.set(sale, "DenoCli", group.counterpartyName());
        // An invalid count falls back to 1, and anything below 1 is raised to 1.
        document.set(sale, "tipoComprobante", extractCode(type.getValue())); document.set(sale, "tipoEmision", extractCode(issueType.getValue())); document.set(sale, "numeroComprobantes", Integer.toString(Math.max(1, parseIntOrDefault(count.getText(), 1))));
        document.set(sale, "baseNoGraIva", AtsXmlDocument.money(parsedNotVat)); document.set(sale, "baseImponible", AtsXmlDocument.money(parsedZero)); document.set(sale, "baseImpGrav", AtsXmlDocument.money(parsedTax)); document.set(sale, "montoIva", AtsXmlDocument.money(parsedIva)); document.set(sale, "montoIce", AtsXmlDocument.money(parsedIce));
        document.set(sale, "valorRetIva", AtsXmlDocument.money(group.retainedVat())); document.set(sale, "valorRetRenta", AtsXmlDocument.money(group.retainedIncome()));
        // formasDePago is written only when a non-blank code could be extracted from the
        // selection.
        String paymentCode = extractCode(paymentCombo.getValue()); if (!paymentCode.isBlank()) document.replaceValues(sale, "formasDePago", "formaPago", List.of(paymentCode));
        // A new sale also needs establishment "001" to be listed in the per-establishment section;
        // an existing entry is left as is.
        ensureSalesEstablishment(document, "001"); return true;
    }

    /**
     * A null or blank code becomes "001", and other codes are trimmed. When no existing entry has
     * that codEstab, one is added with zero sales and IVA totals.
     */
    private static void ensureSalesEstablishment(AtsXmlDocument document, String code) {
        String establishment = code == null || code.isBlank() ? "001" : code.trim();
        for (Element item : document.salesByEstablishment()) if (establishment.equals(document.text(item, "codEstab"))) return;
        Element electronic = document.addSalesEstablishment(); document.set(electronic, "codEstab", establishment); document.set(electronic, "ventasEstab", "0.00"); document.set(electronic, "ivaComp", "0.00");
    }
    // A group counts as covered when the customer's existing sales already carry at least the retained amounts (half-cent tolerance)
    private static boolean isRetentionCovered(AtsXmlDocument document, AtsRetentionControlService.PendingReceivedGroup group) {
        // Null input counts as not covered, so the group stays listed.
        if (document == null || group == null) return false;
        double atsRenta = 0.0;
        double atsIva = 0.0;
        boolean exists = false;
        for (Element item : document.sales()) {
            if (!group.counterpartyId().equals(document.text(item, "idCliente"))) continue;
            exists = true;
            atsRenta += AtsXmlDocument.num(document.text(item, "valorRetRenta"));
            atsIva += AtsXmlDocument.num(document.text(item, "valorRetIva"));
        }
        // A customer with no sales is never covered, even when the retained amounts are zero.
        // Example: sales carrying 9.996 of income retention against a group's 10.00 give 9.996 +
        // 0.005 = 10.001, which is at least 10.00, so the group counts as covered.
        return exists && atsRenta + 0.005 >= group.retainedIncome() && atsIva + 0.005 >= group.retainedVat();
    }
    /**
     * Returns the group's own code if the catalog offers it, else "18" if offered, else some
     * available code in HashSet iteration order, else "" for an empty catalog.
     */
    private static String matchSupportCode(String supportType, List<AtsCatalogService.Option> options) {
        String code = extractCode(supportType); Set<String> available = new HashSet<>(); for (AtsCatalogService.Option option : options) available.add(option.code());
        if (available.contains(code)) return code; return available.contains("18") ? "18" : available.stream().findFirst().orElse("");
    }
    // 07 final consumer, 04 RUC (13 digits), 05 national ID (10 digits), 06 anything else
    private static String identificationTypeCode(String value) {
        // Non-alphanumeric characters are stripped first, so "09123-45678" becomes ten digits and
        // yields "05"; a null value yields "06".
        String id = value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
        if ("9999999999999".equals(id)) return "07"; if (id.matches("\\d{13}")) return "04"; if (id.matches("\\d{10}")) return "05"; return "06";
    }
    private static LocalDate periodEndDate(AtsXmlDocument document) {
        // Year and month come from the Anio and Mes headers, falling back to the current year and
        // month when missing or unparseable. The month is clamped to 1–12, and the date is moved
        // to the month's last day, e.g. day 29 for month 2 of a leap year.
        LocalDate d = LocalDate.of(parseIntOrDefault(document.header("Anio"), LocalDate.now().getYear()), Math.max(1, Math.min(12, parseIntOrDefault(document.header("Mes"), LocalDate.now().getMonthValue()))), 1); return d.withDayOfMonth(d.lengthOfMonth());
    }
    private static TextField createAmountField() { TextField field = new TextField("0.00"); field.setPrefWidth(180); return field; }
    /**
     * A comma is treated as the decimal mark, so "12,50" reads as 12.5. A value like "1.234,50"
     * turns into "1.234.50", fails to parse, and gives 0.0.
     */
    private static double parseAmount(TextField field) { try { return Double.parseDouble(field.getText().trim().replace(",", ".")); } catch (Exception ex) { return 0.0; } }
    /**
     * Catching Exception also covers a null value, which yields the fallback.
     */
    private static int parseIntOrDefault(String value, int fallback) { try { return Integer.parseInt(value.trim()); } catch (Exception ex) { return fallback; } }
    private static void addFormRow(GridPane form, int row, String label, Node control) { Label text = new Label(label); text.getStyleClass().add("field-label"); form.add(text, 0, row); form.add(control, 1, row); }
    /**
     * Takes the text before the first " - " only when the separator is not at position 0, so "20 -
     * Otros" gives "20". A value without a separator comes back trimmed and whole.
     */
    private static String extractCode(String value) { if (value == null) return ""; String trimmed = value.trim(); int separator = trimmed.indexOf(" - "); return separator > 0 ? trimmed.substring(0, separator).trim() : trimmed; }
    /**
     * A null from the getter is shown as an empty cell.
     */
    private static <T> TableColumn<T, String> textColumn(String title, Function<T, String> getter, double width) { TableColumn<T, String> column = new TableColumn<>(title); column.setCellValueFactory(value -> new SimpleStringProperty(Optional.ofNullable(getter.apply(value.getValue())).orElse(""))); column.setPrefWidth(width); return column; }
    private static Label createTitleLabel(String text) { Label label = new Label(text); label.getStyleClass().add("dialog-title"); return label; }
    private static Button createPrimaryButton(String text) { Button button = new Button(text); button.getStyleClass().add("primary-button"); return button; }
    private static Button createSecondaryButton(String text) { Button button = new Button(text); button.getStyleClass().add("secondary-button"); return button; }
    /**
     * Lookups are deferred to onShown, when the dialog's buttons have been created; the null
     * checks skip a button that is missing.
     */
    private static void applyButtonStyles(Dialog<?> dialog) { dialog.setOnShown(event -> { Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK); if (ok != null) ok.getStyleClass().add("primary-button"); Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL); if (cancel != null) cancel.getStyleClass().add("secondary-button"); }); }
    private static void showWarning(Stage owner, String message) { Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK); alert.initOwner(owner); alert.showAndWait(); }
}

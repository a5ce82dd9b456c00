/*
 * Runs a modal JavaFX editor for one purchase element of an AtsXmlDocument. It loads every field
 * from the element, lets the user change it, and writes it back only when OK passes validation.
 * Form controls are registered by XML field path in the shared controls map, which fieldValue,
 * validationMessage and saveToDocument all read. IVA retention rows, reimbursement drafts and
 * payment-form selections are held in memory until saveToDocument writes them. AIR retentions
 * instead take effect on the document immediately through AtsRetentionEditDialog, independent of
 * the final OK or Cancel. Callers use editPurchase, which returns true only after the purchase has
 * been saved.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsGenerationSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.w3c.dom.Element;

/**
 * Package-private with a private constructor, so instances come only from editPurchase; each
 * instance serves one showing of the dialog and its state is not reset between uses.
 */
final class AtsPurchaseEditDialog {
    /**
     * Used both to parse stored dates and to write them back, so 5 March 2024 round-trips as
     * 05/03/2024; text in any other shape parses to null in parseDate and in the picker converter.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    // Catalog code, percentage and ATS element for each supported IVA retention.
    private static final List<VatField> VAT_FIELDS = List.of(new VatField("9", "10", "valRetBien10"),
            new VatField("10", "20", "valRetServ20"), new VatField("1", "30", "valorRetBienes"),
            new VatField("11", "50", "valRetServ50"), new VatField("2", "70", "valorRetServicios"),
            new VatField("3", "100", "valRetServ100"));

    /**
     * Owner window for this dialog, the nested reimbursement dialog, the AIR retention editor and
     * every warning alert.
     */
    private final Stage stage;
    /**
     * AIR retentions and reimbursement elements are found in this document by comparing their
     * purchase against purchaseElement by identity.
     */
    final AtsXmlDocument document;
    /**
     * All field reads and writes use paths relative to this element, and the == checks in
     * airSection, reimbursementSection and writeReimbursements compare against this exact object.
     */
    private final Element purchaseElement;
    final AtsCatalogService catalogService;
    /**
     * Last day of the header period, computed once; every catalog lookup receives it, so the codes
     * offered match that period.
     */
    final LocalDate periodEnd;
    /**
     * Maps an XML field path such as pagoExterior/tipoRegi to its editing control. Being a
     * LinkedHashMap, it makes saveToDocument write fields in the order the add helpers registered
     * them. Paths never registered read as empty in fieldValue, and validationMessage casts the
     * fechaRegistro and fechaEmision entries to DatePicker, so they must stay date fields.
     */
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /**
     * Multi-select list of payment-form options; stored and selected entries are matched by
     * Option.code(), not by display text.
     */
    private final ListView<AtsCatalogService.Option> paymentForms = new ListView<>();
    /**
     * Supplies the purchase amount threshold and the fallback payment code that refreshPaymentHint
     * and saveToDocument both apply.
     */
    private final AtsGenerationSettings settings = new AtsGenerationSettings();
    private final Label paymentHint = new Label();
    private final Label ivaHint = new Label();
    /**
     * Kept in step with vatRows: every VatEditorRow has its HBox here, and addVatRow and its
     * remove handler always update both together.
     */
    private final VBox vatRowsBox = new VBox(8);
    private final List<VatEditorRow> vatRows = new ArrayList<>();
    /**
     * Working copies of this purchase's reimbursement documents; the document's reimbursement
     * elements are rewritten from this list only in writeReimbursements, after OK.
     */
    private final ObservableList<ReimbursementDraft> reimbursements = FXCollections.observableArrayList();
    private final TableView<ReimbursementDraft> reimbursementTable = new TableView<>();

    private AtsPurchaseEditDialog(Stage stage, AtsXmlDocument document, Element purchaseElement,
            AtsCatalogService catalogService) {
        this.stage = stage;
        this.document = document;
        this.purchaseElement = purchaseElement;
        this.catalogService = catalogService;
        // Assigned in the constructor because showEditor and every section builder pass periodEnd
        // to catalog lookups.
        this.periodEnd = periodEndDate(document);
    }

    /**
     * Builds a one-shot editor and returns true only when the user confirmed with OK and the
     * purchase was written back; on false the purchase fields, VAT values, reimbursements and
     * payment forms are left as they were.
     */
    static boolean editPurchase(Stage stage, AtsXmlDocument document, Element element,
            AtsCatalogService catalogService) {
        return new AtsPurchaseEditDialog(stage, document, element, catalogService).showEditor();
    }

    /**
     * Builds the nine sections in a fixed order, wires the listeners, shows the dialog modally and
     * saves on OK. Listeners are attached after the add helpers run because they look controls up
     * in the controls map, and a missing entry would read as empty.
     */
    private boolean showEditor() {

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Editar compra ATS");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(1040, 650);
        dialog.getDialogPane().setMinSize(0, 0);

        VBox dialogRoot = new VBox(12);
        dialogRoot.setPadding(new Insets(14));

        // Shows month and year of periodEnd, e.g. 03/2024, with Locale.ROOT keeping the digits
        // plain, followed by the catalog label active on that date.
        Label periodLabel = new Label("Período ATS: "
                + String.format(Locale.ROOT, "%02d/%04d", periodEnd.getMonthValue(), periodEnd.getYear())
                + " · " + catalogService.activeCatalogLabel(periodEnd));
        periodLabel.getStyleClass().add("muted");

        GridPane providerGrid = grid();
        addCatalogCombo(providerGrid, 0, "Código sustento", "codSustento",
                AtsCatalogService.Category.SUPPORT, false);
        addCatalogCombo(providerGrid, 1, "Tipo ID proveedor", "tpIdProv",
                AtsCatalogService.Category.PURCHASE_ID, false);
        addTextField(providerGrid, 2, "Identificación proveedor", "idProv");
        addCatalogCombo(providerGrid, 3, "Tipo proveedor", "tipoProv",
                AtsCatalogService.Category.PROVIDER_TYPE, true);
        addTextField(providerGrid, 4, "Denominación proveedor", "denoProv");
        addYesNoField(providerGrid, 5, "Parte relacionada", "parteRel");
        // Provider type and name only apply to foreign identifications (type 03).
        Runnable refreshProviderVisibility = () -> {
            // stripDescription reduces a selection such as "03 - text" to "03", so the check works
            // for both catalog items and raw values shown by selectOrAddOption.
            boolean foreignId = "03".equals(stripDescription(fieldValue("tpIdProv")));
            setRowVisible(providerGrid, 3, controls.get("tipoProv"), foreignId);
            setRowVisible(providerGrid, 4, controls.get("denoProv"), foreignId);
        };
        // tpIdProv is built non-editable, so in practice only the value listener is attached; the
        // editor-text listener covers the case where it is made editable.
        Control providerIdControl = controls.get("tpIdProv");
        if (providerIdControl instanceof ComboBox<?> providerIdCombo) {
            @SuppressWarnings("unchecked")
            ComboBox<String> typedCombo = (ComboBox<String>) providerIdCombo;
            typedCombo.valueProperty().addListener((o, a, b) -> refreshProviderVisibility.run());
            if (typedCombo.isEditable())
                typedCombo.getEditor().textProperty().addListener((o, a, b) -> refreshProviderVisibility.run());
        }
        // Run once before showing so the provider rows match the stored ID type from the start.
        refreshProviderVisibility.run();

        GridPane documentGrid = grid();
        addDateField(documentGrid, 0, "Fecha registro", "fechaRegistro");
        addDocumentTypeCombo(documentGrid, 1, "Tipo comprobante", "tipoComprobante", false);
        addTextField(documentGrid, 2, "Establecimiento", "establecimiento");
        addTextField(documentGrid, 3, "Punto emisión", "puntoEmision");
        addTextField(documentGrid, 4, "Secuencial", "secuencial");
        addDateField(documentGrid, 5, "Fecha emisión", "fechaEmision");
        addTextField(documentGrid, 6, "Autorización", "autorizacion");

        GridPane amountGrid = grid();
        addTextField(amountGrid, 0, "Base no objeto IVA", "baseNoGraIva");
        addTextField(amountGrid, 1, "Base tarifa 0%", "baseImponible");
        addTextField(amountGrid, 2, "Base gravada IVA", "baseImpGrav");
        addTextField(amountGrid, 3, "Base exenta IVA", "baseImpExe");
        addTextField(amountGrid, 4, "ICE", "montoIce");
        addTextField(amountGrid, 5, "IVA", "montoIva");
        addTextField(amountGrid, 6, "Bases reembolso", "totbasesImpReemb");
        ivaHint.setWrapText(true);
        ivaHint.getStyleClass().add("muted");
        // The seven amount fields fill grid rows 0 to 3 (index 6 lands on row 3, column 0), so the
        // hint takes row 4 and spans all four columns.
        amountGrid.add(ivaHint, 0, 4, 4, 1);
        // The IVA hint depends only on the taxed base and the IVA amount, so only those two fields
        // trigger a recalculation.
        for (String fieldName : List.of("baseImpGrav", "montoIva")) {
            Control control = controls.get(fieldName);
            if (control instanceof TextField field)
                field.textProperty().addListener((o, a, b) -> updateIvaHint());
        }
        // Initial hint for the stored values, since the listeners fire only on later edits.
        updateIvaHint();

        // Each builder reads this purchase's existing data from the document while constructing
        // its controls.
        VBox vat = vatSection();
        VBox air = airSection();
        VBox reimbursement = reimbursementSection();

        GridPane foreign = grid();
        addCatalogCombo(foreign, 0, "Pago residente / no residente", "pagoExterior/pagoLocExt",
                AtsCatalogService.Category.PAYMENT_RESIDENCY, false);
        addCatalogCombo(foreign, 1, "Tipo régimen fiscal", "pagoExterior/tipoRegi",
                AtsCatalogService.Category.FISCAL_REGIME, true);
        addCatalogCombo(foreign, 2, "País régimen general", "pagoExterior/paisEfecPagoGen",
                AtsCatalogService.Category.COUNTRY, true);
        addCatalogCombo(foreign, 3, "País efectivo de pago", "pagoExterior/paisEfecPago",
                AtsCatalogService.Category.COUNTRY, true);
        addNaYesNoField(foreign, 4, "Aplica convenio doble tributación", "pagoExterior/aplicConvDobTrib");
        addNaYesNoField(foreign, 5, "Pago exterior sujeto a retención", "pagoExterior/pagExtSujRetNorLeg");

        // Called after the amount fields exist, because refreshPaymentHint sums them through
        // fieldValue.
        loadPaymentForms();
        // These are the same six fields purchaseSubtotal adds, so the hint and list enablement
        // follow every amount change.
        for (String fieldName : List.of("baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce", "montoIva")) {
            Control control = controls.get(fieldName);
            if (control instanceof TextField field)
                field.textProperty().addListener((o, a, b) -> refreshPaymentHint());
        }
        paymentHint.setWrapText(true);
        paymentHint.getStyleClass().add("muted");
        VBox payment = new VBox(7, new Label("Formas de pago"), paymentHint, paymentForms);
        payment.setPadding(new Insets(8));
        // The payment list is disabled and emptied by refreshPaymentHint whenever the subtotal is
        // below the configured minimum.
        paymentForms.setPrefHeight(125);

        GridPane retentionDocument = grid();
        addTextField(retentionDocument, 0, "Estab. retención", "estabRetencion1");
        addTextField(retentionDocument, 1, "Pto. retención", "ptoEmiRetencion1");
        addTextField(retentionDocument, 2, "Sec. retención", "secRetencion1");
        addTextField(retentionDocument, 3, "Aut. retención", "autRetencion1");
        addDateField(retentionDocument, 4, "Fecha retención", "fechaEmiRet1");

        GridPane modifiedDocument = grid();
        addCatalogCombo(modifiedDocument, 0, "Documento modificado - tipo", "docModificado",
                AtsCatalogService.Category.DOCUMENT, true);
        addTextField(modifiedDocument, 1, "Documento modificado - estab.", "estabModificado");
        addTextField(modifiedDocument, 2, "Documento modificado - pto.", "ptoEmiModificado");
        addTextField(modifiedDocument, 3, "Documento modificado - sec.", "secModificado");
        addTextField(modifiedDocument, 4, "Documento modificado - autorización", "autModificado");

        // Held in a variable so the visibility listener below can show or hide this one section.
        VBox reimbursementSection = section("4. Documentos que sustentan el reembolso", reimbursement);
        VBox content = new VBox(12,
                section("1. Proveedor", providerGrid),
                section("2. Comprobante", documentGrid),
                section("3. Bases e impuestos", amountGrid),
                reimbursementSection,
                section("5. Retenciones IVA", vat),
                section("6. Retenciones AIR", air),
                section("7. Pago y exterior", new VBox(8, foreign, payment)),
                section("8. Comprobante de retención", retentionDocument),
                section("9. Documento modificado", modifiedDocument));

        // Only runs for a ComboBox; addDocumentTypeCombo always registers one for tipoComprobante.
        Control documentControl = controls.get("tipoComprobante");
        if (documentControl instanceof ComboBox<?> documentCombo) {
            @SuppressWarnings("unchecked")
            ComboBox<String> typedCombo = (ComboBox<String>) documentCombo;
            // The reimbursement section is shown for document type 41 or when reimbursements already exist.
            Runnable refreshReimbursementVisibility = () -> {
                // The stripped code goes through AtsCatalogService.normalizeDocumentCode before
                // comparison with 41, the same normalization saveToDocument applies. The section
                // also stays visible when drafts exist under another type, which keeps them
                // reachable for removal; validationMessage rejects saving that combination.
                boolean visible = "41".equals(AtsCatalogService
                        .normalizeDocumentCode(stripDescription(fieldValue("tipoComprobante")))) || !reimbursements.isEmpty();
                reimbursementSection.setVisible(visible);
                // setManaged together with setVisible makes a hidden section take no layout space
                // in the scroll content.
                reimbursementSection.setManaged(visible);
            };
            typedCombo.valueProperty().addListener((o, oldValue, newValue) -> refreshReimbursementVisibility.run());
            if (typedCombo.isEditable())
                typedCombo.getEditor().textProperty().addListener((o, oldValue, newValue) -> refreshReimbursementVisibility.run());
            refreshReimbursementVisibility.run();
        }

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        dialogRoot.getChildren().addAll(periodLabel, scroll);
        dialog.getDialogPane().setContent(dialogRoot);
        // Attaches the OK validation filter once the dialog is shown; without it the dialog would
        // close and save unchecked values.
        styleDialogButtons(dialog);
        // Any outcome other than OK, including closing the window, returns false without writing
        // anything.
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK)
            return false;
        // Runs only after validationMessage has passed, because the OK filter consumes the action
        // while a message is pending.
        saveToDocument();
        return true;
    }

    /**
     * Creates one editor row for each VAT_FIELDS element holding a nonzero or unparseable amount.
     * For example, valRetServ20 = 12.50 yields a row with code 10 preselected. If the period
     * catalog lacks code 10, a VatRetention built from the VAT_FIELDS entry is passed instead, and
     * addVatRow inserts it at the top of that row's list.
     */
    private VBox vatSection() {
        Label help = new Label(
                "Seleccione el porcentaje/código SRI vigente y registre el valor retenido. "
                        + "Puede agregar varias retenciones IVA cuando correspondan. "
                        + "Los códigos disponibles dependen del período ATS.");
        help.setWrapText(true);
        help.getStyleClass().add("muted");
        Button addButton = secondaryButton("Agregar retención IVA", () -> addVatRow(null, ""));
        HBox actions = new HBox(8, addButton);
        actions.setAlignment(Pos.CENTER_LEFT);

        for (VatField field : VAT_FIELDS) {
            String value = document.text(purchaseElement, field.fieldName());
            // hasAmount treats 0.00 or blank as absent, so those retentions produce no row.
            if (hasAmount(value))
                addVatRow(
                        findVatRetention(field.code()).orElse(new AtsCatalogService.VatRetention(
                                field.code(), field.percentage(), periodEnd, null)),
                        value);
        }
        // Guarantees one empty row so the user always has a place to enter a retention.
        if (vatRows.isEmpty()) addVatRow(null, "");
        return new VBox(8, help, actions, vatRowsBox);
    }

    /**
     * Appends one row to both vatRows and vatRowsBox. Each row gets its own copy of the period
     * catalog, so inserting an out-of-catalog entry affects only that row.
     */
    private void addVatRow(AtsCatalogService.VatRetention selected, String value) {
        ComboBox<AtsCatalogService.VatRetention> retentionBox = new ComboBox<>();
        retentionBox.setPrefWidth(270);
        retentionBox.getItems().setAll(catalogService.vatRetentions(periodEnd));
        if (selected != null) {
            // Inserted at the top only when no catalog entry has the same code, so a stored
            // retention still displays even after the catalog changed.
            if (retentionBox.getItems().stream().noneMatch(item -> item.code().equals(selected.code())))
                retentionBox.getItems().add(0, selected);
            // Selection matches by code rather than object equality, so the catalog's own entry is
            // chosen over the passed instance whenever it exists.
            retentionBox.getItems().stream().filter(item -> item.code().equals(selected.code())).findFirst()
                    .ifPresent(retentionBox::setValue);
        }
        TextField valueField = new TextField(value == null ? "" : value);
        valueField.setPromptText("Valor retenido");
        valueField.setPrefWidth(180);
        // Starts with an empty action because the real handler needs editorRow and row, which
        // exist only after this; it is replaced in setOnAction below.
        Button removeButton = quietButton("Quitar", () -> {});
        HBox row = new HBox(10, new Label("Porcentaje / código"), retentionBox,
                new Label("Valor retenido"), valueField, removeButton);
        row.setAlignment(Pos.CENTER_LEFT);
        VatEditorRow editorRow = new VatEditorRow(row, retentionBox, valueField);
        vatRows.add(editorRow);
        vatRowsBox.getChildren().add(row);
        // Removing the last row adds a blank one, keeping at least one row on screen.
        removeButton.setOnAction(event -> {
            vatRows.remove(editorRow);
            vatRowsBox.getChildren().remove(row);
            if (vatRows.isEmpty()) addVatRow(null, "");
        });
    }

    /**
     * Returns the first catalog entry for the period with that code, or empty when the period has
     * no such code.
     */
    private Optional<AtsCatalogService.VatRetention> findVatRetention(String code) {
        return catalogService.vatRetentions(periodEnd).stream()
                .filter(item -> item.code().equals(code)).findFirst();
    }

    /**
     * Maps a retention code to its purchase element, e.g. 11 to valRetServ50; an empty result
     * marks a code with no element, which saveVatRetentions skips and validationMessage reports.
     */
    private String vatFieldName(String code) {
        for (VatField field : VAT_FIELDS)
            if (field.code().equals(code)) return field.fieldName();
        return "";
    }

    /**
     * AIR retentions are not buffered: add, edit and delete act on the document at once, and
     * reloadList rebuilds the list by filtering document.retentions() for this purchase by
     * identity.
     */
    private VBox airSection() {
        ListView<AtsXmlDocument.RetentionRef> list = new ListView<>();
        list.setPrefHeight(145);
        list.setCellFactory(view -> new ListCell<>() {
            @Override protected void updateItem(AtsXmlDocument.RetentionRef item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty cell must clear text left by a
                // previous item.
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                String code = document.text(item.retention(), "codRetAir");
                String percent = document.text(item.retention(), "porcentajeAir");
                String base = document.text(item.retention(), "baseImpAir");
                String value = document.text(item.retention(), "valRetAir");
                // The concept description is looked up for periodEnd; a code missing from that
                // period's catalog shows a fixed notice instead of failing.
                String concept = catalogService.airConcept(code, periodEnd)
                        .map(AtsCatalogService.AirConcept::description)
                        .orElse("Código no reconocido para el período");
                setText(code + " · " + concept + " · Base " + base + " · " + percent + "% · Retenido " + value);
            }
        });
        Runnable reloadList = () -> list.setItems(FXCollections.observableArrayList(document.retentions().stream()
                .filter(item -> item.purchase() == purchaseElement).toList()));
        // The retention element is created before its editor opens; if the editor returns false
        // the element is removed again, so cancelling leaves no blank retention behind.
        Button addButton = secondaryButton("Agregar retención AIR", () -> {
            Element retention = document.addRetention(purchaseElement);
            if (!AtsRetentionEditDialog.editRetention(stage, document, retention, catalogService))
                document.remove(retention);
            reloadList.run();
        });
        // The editor's return value is ignored here; the list is reloaded either way to pick up
        // whatever the editor wrote.
        Button editButton = secondaryButton("Editar seleccionada", () -> {
            AtsXmlDocument.RetentionRef selected = list.getSelectionModel().getSelectedItem();
            if (selected != null) {
                AtsRetentionEditDialog.editRetention(stage, document, selected.retention(), catalogService);
                reloadList.run();
            }
        });
        // Removes the element from the document immediately, without a confirmation step.
        Button deleteButton = quietButton("Eliminar seleccionada", () -> {
            AtsXmlDocument.RetentionRef selected = list.getSelectionModel().getSelectedItem();
            if (selected != null) {
                document.remove(selected.retention());
                reloadList.run();
            }
        });
        Label help = new Label(
                "Agregue o edite aquí las retenciones AIR de esta compra. Los códigos y porcentajes disponibles se toman del catálogo ATS vigente para la fecha del período.");
        help.setWrapText(true);
        help.getStyleClass().add("muted");
        HBox actions = new HBox(8, addButton, editButton, deleteButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        reloadList.run();
        return new VBox(8, help, actions, list);
    }


    /**
     * Loads this purchase's reimbursement elements into drafts once, builds a ten-column read-only
     * table and wires buttons that change only the in-memory list.
     */
    private VBox reimbursementSection() {
        for (AtsXmlDocument.ReimbursementRef ref : document.reimbursements()) {
            if (ref.purchase() == purchaseElement) reimbursements.add(draftFrom(ref.reimbursement()));
        }
        // The table is bound to the observable list, so adds and removals appear without
        // reloading.
        reimbursementTable.setItems(reimbursements);
        reimbursementTable.setPrefHeight(190);
        // Unconstrained resizing keeps each column at its preferred width and lets the table
        // scroll horizontally instead of squeezing columns.
        reimbursementTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // The Documento column is derived by documentNumber, e.g. 001, 002 and 123 display as
        // 001-002-123.
        reimbursementTable.getColumns().addAll(
                textColumn("Tipo", ReimbursementDraft::type, 70),
                textColumn("Proveedor", ReimbursementDraft::providerId, 130),
                textColumn("Documento", this::documentNumber, 155),
                textColumn("Fecha", ReimbursementDraft::issueDate, 95),
                textColumn("Base 0%", ReimbursementDraft::base0, 85),
                textColumn("Base gravada", ReimbursementDraft::baseTaxed, 95),
                textColumn("No objeto", ReimbursementDraft::baseNotTaxed, 85),
                textColumn("Exenta", ReimbursementDraft::baseExempt, 80),
                textColumn("IVA", ReimbursementDraft::iva, 80),
                textColumn("Autorización", ReimbursementDraft::authorization, 210));

        Label help = new Label(
                "Para el tipo de comprobante 41 registre aquí cada factura/comprobante que sustenta el reembolso. "
                        + "Puede existir más de un documento. Estos datos alimentan el bloque <reembolsos> del ATS.");
        help.setWrapText(true);
        help.getStyleClass().add("muted");
        // A null draft means the nested dialog was cancelled, and nothing is added.
        Button addButton = secondaryButton("Agregar sustento de reembolso", () -> {
            ReimbursementDraft draft = editReimbursement(null);
            if (draft != null) {
                reimbursements.add(draft);
                refreshReimbursementTotal();
            }
        });
        // Drafts are immutable records, so the edited copy replaces the selected one at its index.
        // indexOf uses record equality, so with two identical drafts the first is replaced, which
        // leaves the same list contents.
        Button editButton = secondaryButton("Editar seleccionado", () -> {
            ReimbursementDraft selected = reimbursementTable.getSelectionModel().getSelectedItem();
            if (selected == null) return;
            ReimbursementDraft updated = editReimbursement(selected);
            if (updated != null) {
                int index = reimbursements.indexOf(selected);
                reimbursements.set(index, updated);
                refreshReimbursementTotal();
            }
        });
        // remove also uses record equality and removes the first matching draft.
        Button removeButton = quietButton("Eliminar seleccionado", () -> {
            ReimbursementDraft selected = reimbursementTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                reimbursements.remove(selected);
                refreshReimbursementTotal();
            }
        });
        HBox actions = new HBox(8, addButton, editButton, removeButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        // Overwrites the totbasesImpReemb text field with the sum from the loaded drafts; with no
        // drafts it shows AtsXmlDocument.money(0) whatever value the purchase held.
        refreshReimbursementTotal();
        return new VBox(8, help, actions, reimbursementTable);
    }

    /**
     * Wraps the extractor result in a read-only property, so cells cannot be edited in place and
     * every change goes through the nested dialog.
     */
    private TableColumn<ReimbursementDraft, String> textColumn(String title,
            Function<ReimbursementDraft, String> extractor, double width) {
        TableColumn<ReimbursementDraft, String> column = new TableColumn<>(title);
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(extractor.apply(cell.getValue())));
        column.setPrefWidth(width);
        return column;
    }

    /**
     * Element names read here must match those written in writeReimbursements, or saved values
     * would not load back.
     */
    private ReimbursementDraft draftFrom(Element element) {
        return new ReimbursementDraft(
                document.text(element, "tipoComprobanteReemb"),
                document.text(element, "tpIdProvReemb"),
                document.text(element, "idProvReemb"),
                document.text(element, "establecimientoReemb"),
                document.text(element, "puntoEmisionReemb"),
                document.text(element, "secuencialReemb"),
                document.text(element, "fechaEmisionReemb"),
                document.text(element, "autorizacionReemb"),
                document.text(element, "baseImponibleReemb"),
                document.text(element, "baseImpGravReemb"),
                document.text(element, "baseNoGraIvaReemb"),
                document.text(element, "baseImpExeReemb"),
                document.text(element, "montoIceRemb"),
                document.text(element, "montoIvaRemb"));
    }

    /**
     * Shows a nested form and returns a new draft on OK or null on cancel; the existing draft is
     * never changed. Amount fields start at 0.00 so a new entry passes the non-negative amount
     * checks.
     */
    private ReimbursementDraft editReimbursement(ReimbursementDraft existing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle(existing == null ? "Agregar sustento de reembolso" : "Editar sustento de reembolso");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setPrefSize(850, 560);
        GridPane grid = grid();

        // Options are listed as their toString text; the stored value is later reduced to its code
        // with stripDescription.
        ComboBox<String> documentType = new ComboBox<>();
        for (AtsCatalogService.Option option : catalogService.purchaseDocumentTypes(periodEnd))
            documentType.getItems().add(option.toString());
        documentType.setPrefWidth(270);
        ComboBox<String> providerIdType = new ComboBox<>();
        for (AtsCatalogService.Option option : catalogService.options(AtsCatalogService.Category.PURCHASE_ID, periodEnd))
            providerIdType.getItems().add(option.toString());
        providerIdType.setPrefWidth(270);
        TextField providerId = new TextField();
        TextField establishment = new TextField();
        TextField emission = new TextField();
        TextField sequential = new TextField();
        TextField authorization = new TextField();
        DatePicker issueDate = new DatePicker();
        issueDate.setConverter(dateConverter());

        TextField base0 = new TextField("0.00");
        TextField baseTaxed = new TextField("0.00");
        TextField baseNotTaxed = new TextField("0.00");
        TextField baseExempt = new TextField("0.00");
        TextField ice = new TextField("0.00");
        TextField iva = new TextField("0.00");
        for (Control control : List.of(providerId, establishment, emission, sequential, authorization,
                issueDate, base0, baseTaxed, baseNotTaxed, baseExempt, ice, iva))
            control.setPrefWidth(270);

        if (existing != null) {
            // Non-editable combos, so a stored type not in the catalog is added as a visible extra
            // item.
            selectOrAddOption(documentType, existing.type(), false);
            selectOrAddOption(providerIdType, existing.providerIdType(), false);
            providerId.setText(existing.providerId());
            establishment.setText(existing.establishment());
            emission.setText(existing.emissionPoint());
            sequential.setText(existing.sequential());
            // A stored date that does not match dd/MM/yyyy leaves the picker empty, and
            // reimbursementError then asks for a valid date.
            issueDate.setValue(parseDate(existing.issueDate()));
            authorization.setText(existing.authorization());
            // Blank stored amounts become 0.00 so the form opens with values that pass validation.
            base0.setText(amountOrZero(existing.base0()));
            baseTaxed.setText(amountOrZero(existing.baseTaxed()));
            baseNotTaxed.setText(amountOrZero(existing.baseNotTaxed()));
            baseExempt.setText(amountOrZero(existing.baseExempt()));
            ice.setText(amountOrZero(existing.ice()));
            iva.setText(amountOrZero(existing.iva()));
        }

        addFormRow(grid, 0, "Tipo comprobante", documentType);
        addFormRow(grid, 1, "Tipo ID proveedor", providerIdType);
        addFormRow(grid, 2, "Identificación proveedor", providerId);
        addFormRow(grid, 3, "Establecimiento", establishment);
        addFormRow(grid, 4, "Punto emisión", emission);
        addFormRow(grid, 5, "Secuencial", sequential);
        addFormRow(grid, 6, "Fecha emisión", issueDate);
        addFormRow(grid, 7, "Autorización", authorization);
        addFormRow(grid, 8, "Base 0%", base0);
        addFormRow(grid, 9, "Base gravada", baseTaxed);
        addFormRow(grid, 10, "No objeto", baseNotTaxed);
        addFormRow(grid, 11, "Exenta", baseExempt);
        addFormRow(grid, 12, "ICE", ice);
        addFormRow(grid, 13, "IVA", iva);

        Label help = new Label(
                "Ingrese los datos tal como constan en los comprobantes que sustentan el reembolso. Puede agregar varios documentos para una misma compra tipo 41.");
        help.setWrapText(true);
        help.getStyleClass().add("muted");
        VBox content = new VBox(10, help, grid);
        content.setPadding(new Insets(12));
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        dialog.getDialogPane().setContent(scroll);

        // An event filter runs before the dialog's own OK handling, so consuming the event keeps
        // the dialog open with its fields intact. The draft is checked with raw text, and index 1
        // only labels the message.
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (okButton != null) {
            okButton.addEventFilter(ActionEvent.ACTION, event -> {
                String message = reimbursementError(new ReimbursementDraft(
                        stripDescription(comboValue(documentType)),
                        stripDescription(comboValue(providerIdType)),
                        fieldText(providerId), fieldText(establishment), fieldText(emission), fieldText(sequential),
                        issueDate.getValue() == null ? "" : DATE_FORMATTER.format(issueDate.getValue()),
                        fieldText(authorization), fieldText(base0), fieldText(baseTaxed), fieldText(baseNotTaxed),
                        fieldText(baseExempt), fieldText(ice), fieldText(iva)), 1);
                if (!message.isBlank()) {
                    Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
                    alert.initOwner(stage);
                    alert.setTitle("Revisar sustento de reembolso");
                    alert.showAndWait();
                    event.consume();
                }
            });
        }

        // On OK, codes are stripped of their description and amounts normalized with formatAmount,
        // so 12,5 is stored as AtsXmlDocument.money(12.5).
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return null;
        return new ReimbursementDraft(
                stripDescription(comboValue(documentType)),
                stripDescription(comboValue(providerIdType)),
                fieldText(providerId), fieldText(establishment), fieldText(emission), fieldText(sequential),
                issueDate.getValue() == null ? "" : DATE_FORMATTER.format(issueDate.getValue()),
                fieldText(authorization),
                formatAmount(fieldText(base0)),
                formatAmount(fieldText(baseTaxed)),
                formatAmount(fieldText(baseNotTaxed)),
                formatAmount(fieldText(baseExempt)),
                formatAmount(fieldText(ice)),
                formatAmount(fieldText(iva)));
    }

    /**
     * Checks in a fixed order and returns the first problem, or an empty string when the draft is
     * valid; index only numbers the message. Establishment and emission point must be exactly
     * three digits, so 001 passes and 1 fails, and the sequential must have one to nine digits.
     */
    private String reimbursementError(ReimbursementDraft draft, int index) {
        String prefix = "Sustento de reembolso #" + index + ": ";
        if (draft.type().isBlank()) return prefix + "seleccione el tipo de comprobante.";
        if (draft.providerIdType().isBlank()) return prefix + "seleccione el tipo de identificación del proveedor.";
        if (draft.providerId().isBlank()) return prefix + "ingrese la identificación del proveedor.";
        if (!draft.establishment().matches("\\d{3}")) return prefix + "el establecimiento debe tener 3 dígitos.";
        if (!draft.emissionPoint().matches("\\d{3}")) return prefix + "el punto de emisión debe tener 3 dígitos.";
        if (!draft.sequential().matches("\\d{1,9}")) return prefix + "el secuencial debe tener de 1 a 9 dígitos.";
        if (parseDate(draft.issueDate()) == null) return prefix + "ingrese una fecha de emisión válida.";
        if (draft.authorization().isBlank()) return prefix + "ingrese la autorización.";
        // A comma is accepted as the decimal separator, so 10,50 parses as 10.5, but 1,000.50
        // becomes 1.000.50 and is rejected. Blank text throws NumberFormatException and is
        // rejected like a negative value.
        for (String[] amount : new String[][]{
                {"Base 0%", draft.base0()}, {"Base gravada", draft.baseTaxed()},
                {"No objeto", draft.baseNotTaxed()}, {"Exenta", draft.baseExempt()},
                {"ICE", draft.ice()}, {"IVA", draft.iva()}}) {
            try {
                if (Double.parseDouble(amount[1].replace(',', '.')) < 0)
                    return prefix + "revise " + amount[0] + ".";
            } catch (Exception e) {
                return prefix + "revise " + amount[0] + ".";
            }
        }
        return "";
    }

    /**
     * Deletes and recreates all reimbursement elements for this purchase from the draft list.
     * Existing elements are gathered into a separate list first so removals do not run while
     * document.reimbursements() is being iterated.
     */
    private void writeReimbursements() {
        List<Element> existing = new ArrayList<>();
        for (AtsXmlDocument.ReimbursementRef ref : document.reimbursements())
            if (ref.purchase() == purchaseElement) existing.add(ref.reimbursement());
        for (Element element : existing) document.remove(element);
        for (ReimbursementDraft draft : reimbursements) {
            Element target = document.addReimbursement(purchaseElement);
            // The document type is normalized here because drafts store it only stripped of its
            // description.
            document.set(target, "tipoComprobanteReemb", AtsCatalogService.normalizeDocumentCode(draft.type()));
            document.set(target, "tpIdProvReemb", draft.providerIdType());
            document.set(target, "idProvReemb", draft.providerId());
            document.set(target, "establecimientoReemb", draft.establishment());
            document.set(target, "puntoEmisionReemb", draft.emissionPoint());
            document.set(target, "secuencialReemb", draft.sequential());
            document.set(target, "fechaEmisionReemb", draft.issueDate());
            document.set(target, "autorizacionReemb", draft.authorization());
            document.set(target, "baseImponibleReemb", formatAmount(draft.base0()));
            document.set(target, "baseImpGravReemb", formatAmount(draft.baseTaxed()));
            document.set(target, "baseNoGraIvaReemb", formatAmount(draft.baseNotTaxed()));
            document.set(target, "baseImpExeReemb", formatAmount(draft.baseExempt()));
            document.set(target, "montoIceRemb", formatAmount(draft.ice()));
            document.set(target, "montoIvaRemb", formatAmount(draft.iva()));
        }
        // The total adds only the four bases, not ICE or IVA; drafts with bases 100 and 50 plus
        // another with 20 give 170, and an unparseable amount adds 0.
        document.set(purchaseElement, "totbasesImpReemb", AtsXmlDocument.money(reimbursements.stream()
                .mapToDouble(row -> parseDoubleOrZero(row.base0()) + parseDoubleOrZero(row.baseTaxed())
                        + parseDoubleOrZero(row.baseNotTaxed()) + parseDoubleOrZero(row.baseExempt()))
                .sum()));
    }

    /**
     * Applies the same four-base sum as writeReimbursements to the on-screen field, then refreshes
     * the table so replaced drafts redraw.
     */
    private void refreshReimbursementTotal() {
        Control total = controls.get("totbasesImpReemb");
        if (total instanceof TextField field)
            field.setText(AtsXmlDocument.money(reimbursements.stream()
                    .mapToDouble(row -> parseDoubleOrZero(row.base0()) + parseDoubleOrZero(row.baseTaxed())
                            + parseDoubleOrZero(row.baseNotTaxed()) + parseDoubleOrZero(row.baseExempt()))
                    .sum()));
        reimbursementTable.refresh();
    }

    private String documentNumber(ReimbursementDraft draft) {
        return draft.establishment() + "-" + draft.emissionPoint() + "-" + draft.sequential();
    }

    /**
     * Null or unparseable text counts as zero, so a bad amount adds nothing to a total instead of
     * throwing.
     */
    private static double parseDoubleOrZero(String value) {
        try {
            return Double.parseDouble((value == null ? "0" : value).replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For an editable combo with no committed value, falls back to the typed editor text; never
     * returns null.
     */
    private static String comboValue(ComboBox<String> combo) {
        String value = combo.getValue();
        if (value == null && combo.isEditable()) value = combo.getEditor().getText();
        return value == null ? "" : value;
    }

    private static String fieldText(TextField field) {
        return field.getText() == null ? "" : field.getText().trim();
    }

    private static String amountOrZero(String value) {
        return value == null || value.isBlank() ? "0.00" : value;
    }

    /**
     * Initial text comes from the purchase element; the field is registered under its path so
     * saveToDocument writes it back to the same place.
     */
    private void addTextField(GridPane grid, int index, String label, String fieldName) {
        TextField field = new TextField(document.text(purchaseElement, fieldName));
        field.setPrefWidth(270);
        controls.put(fieldName, field);
        addFormRow(grid, index, label, field);
    }

    /**
     * Stored text not in dd/MM/yyyy leaves the picker empty, which validationMessage then reports
     * for the two required dates.
     */
    private void addDateField(GridPane grid, int index, String label, String fieldName) {
        DatePicker picker = new DatePicker(parseDate(document.text(purchaseElement, fieldName)));
        picker.setPrefWidth(270);
        picker.setConverter(dateConverter());
        controls.put(fieldName, picker);
        addFormRow(grid, index, label, picker);
    }

    /**
     * Blank stored values default to NO; any other stored text is set as the value even if it is
     * neither SI nor NO.
     */
    private void addYesNoField(GridPane grid, int index, String label, String fieldName) {
        ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList("SI", "NO"));
        combo.setPrefWidth(270);
        combo.setValue(document.text(purchaseElement, fieldName).isBlank()
                ? "NO" : document.text(purchaseElement, fieldName));
        controls.put(fieldName, combo);
        addFormRow(grid, index, label, combo);
    }

    /**
     * Blank stored values default to NA, the first choice; other stored text is kept as is.
     */
    private void addNaYesNoField(GridPane grid, int index, String label, String fieldName) {
        ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList("NA", "SI", "NO"));
        combo.setPrefWidth(270);
        String value = document.text(purchaseElement, fieldName);
        combo.setValue(value.isBlank() ? "NA" : value);
        controls.put(fieldName, combo);
        addFormRow(grid, index, label, combo);
    }

    /**
     * Items are Option.toString() text for the period's catalog; saveToDocument strips them to the
     * code because isCodeField lists every path built here.
     */
    private void addCatalogCombo(GridPane grid, int index, String label, String fieldName,
            AtsCatalogService.Category category, boolean editable) {
        ComboBox<String> combo = new ComboBox<>();
        for (AtsCatalogService.Option option : catalogService.options(category, periodEnd))
            combo.getItems().add(option.toString());
        combo.setPrefWidth(270);
        combo.setEditable(editable);
        selectOrAddOption(combo, document.text(purchaseElement, fieldName), editable);
        controls.put(fieldName, combo);
        addFormRow(grid, index, label, combo);
    }

    /**
     * Uses the purchase document-type list instead of a Category, which editReimbursement also
     * uses for its own type combo.
     */
    private void addDocumentTypeCombo(GridPane grid, int index, String label, String fieldName,
            boolean editable) {
        ComboBox<String> combo = new ComboBox<>();
        for (AtsCatalogService.Option option : catalogService.purchaseDocumentTypes(periodEnd))
            combo.getItems().add(option.toString());
        combo.setPrefWidth(270);
        combo.setEditable(editable);
        selectOrAddOption(combo, document.text(purchaseElement, fieldName), editable);
        controls.put(fieldName, combo);
        addFormRow(grid, index, label, combo);
    }

    // Lays out fields two per row: even indexes on the left, odd indexes on the right.
    private void addFormRow(GridPane grid, int index, String label, Control field) {
        // Index 5, for example, gives column 2 and row 2, the right-hand pair of the third row.
        int column = (index % 2) * 2;
        int row = index / 2;
        Label fieldLabel = new Label(label);
        fieldLabel.setWrapText(true);
        fieldLabel.setMaxWidth(230);
        grid.add(fieldLabel, column, row);
        grid.add(field, column + 1, row);
    }

    /**
     * Applies the same column and row formula as addFormRow to find the label, then toggles only
     * Label nodes in that cell; the field itself is toggled directly. A missing row or column
     * index counts as 0, GridPane's default.
     */
    private void setRowVisible(GridPane grid, int index, Control field, boolean visible) {
        int column = (index % 2) * 2;
        int row = index / 2;
        if (field != null) {
            field.setVisible(visible);
            field.setManaged(visible);
        }
        for (Node child : grid.getChildren()) {
            Integer childRow = GridPane.getRowIndex(child);
            Integer childColumn = GridPane.getColumnIndex(child);
            int actualRow = childRow == null ? 0 : childRow;
            int actualColumn = childColumn == null ? 0 : childColumn;
            if (actualRow == row && actualColumn == column && child instanceof Label) {
                child.setVisible(visible);
                child.setManaged(visible);
            }
        }
    }

    /**
     * Four columns alternate label and field; only the field columns grow, so labels stay between
     * 155 and 200 wide.
     */
    private GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        ColumnConstraints labelLeft = new ColumnConstraints(155, 175, 200);
        ColumnConstraints fieldLeft = new ColumnConstraints(220, 270, Double.MAX_VALUE);
        ColumnConstraints labelRight = new ColumnConstraints(155, 175, 200);
        ColumnConstraints fieldRight = new ColumnConstraints(220, 270, Double.MAX_VALUE);
        fieldLeft.setHgrow(Priority.ALWAYS);
        fieldRight.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelLeft, fieldLeft, labelRight, fieldRight);
        return grid;
    }

    private VBox section(String title, Node content) {
        Label label = new Label(title);
        label.getStyleClass().add("section-title");
        VBox box = new VBox(8, label, content);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("info-panel");
        return box;
    }

    /**
     * Lists the period's payment forms and preselects those whose code appears among the stored
     * formaPago values under formasDePago. A stored code missing from the period's catalog cannot
     * be selected here, and saveToDocument writes only the selected codes or the fallback.
     */
    private void loadPaymentForms() {
        paymentForms.getItems().setAll(catalogService.options(
                AtsCatalogService.Category.PAYMENT_FORM, periodEnd));
        paymentForms.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        Set<String> existing = new HashSet<>(document.values(purchaseElement, "formasDePago", "formaPago"));
        for (AtsCatalogService.Option option : paymentForms.getItems())
            if (existing.contains(option.code()))
                paymentForms.getSelectionModel().select(option);
        // May clear the selections just made when the stored amounts fall below the minimum.
        refreshPaymentHint();
    }

    /**
     * Adds all six amount fields, ICE and IVA included; 100, 0, 200, 0, 0 and 30 give 330.
     * Unparseable fields count as zero.
     */
    private double purchaseSubtotal() {
        return parseTrimmedAmount(fieldValue("baseNoGraIva"))
                + parseTrimmedAmount(fieldValue("baseImponible"))
                + parseTrimmedAmount(fieldValue("baseImpGrav"))
                + parseTrimmedAmount(fieldValue("baseImpExe"))
                + parseTrimmedAmount(fieldValue("montoIce"))
                + parseTrimmedAmount(fieldValue("montoIva"));
    }

    private double parseTrimmedAmount(String value) {
        try {
            return Double.parseDouble((value == null ? "" : value.trim()).replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Compares montoIva with 15 % of baseImpGrav rounded half-up to two decimals, allowing a
     * difference of 0.01. Base 100.10 gives 15.015, rounded to 15.02, so IVA 15.01 matches while
     * 15.00 differs by 0.02 and gets the informative message. The hint never blocks saving.
     */
    private void updateIvaHint() {
        // Periods before 2025 get a generic reminder and no calculation.
        if (periodEnd.getYear() < 2025) {
            ivaHint.setText("IVA: revise la tarifa vigente a la fecha del comprobante y los impuestos de su XML original.");
            return;
        }
        try {
            // A blank field makes new BigDecimal throw NumberFormatException, which shows the
            // prompt to complete numeric values.
            BigDecimal base = new BigDecimal(fieldValue("baseImpGrav").replace(',', '.'));
            BigDecimal iva = new BigDecimal(fieldValue("montoIva").replace(',', '.'));
            BigDecimal expected = base.multiply(new BigDecimal("0.15")).setScale(2, RoundingMode.HALF_UP);
            if (base.signum() <= 0) {
                ivaHint.setText("IVA: sin base gravada positiva para calcular una referencia.");
            } else if (iva.subtract(expected).abs().compareTo(new BigDecimal("0.01")) > 0) {
                ivaHint.setText("INFORMATIVO: el valor del casillero IVA (" + iva.setScale(2, RoundingMode.HALF_UP)
                        + ") no corresponde con el esperado (" + expected
                        + ") al aplicar una referencia del 15 % sobre la base gravada. Revise la tarifa real, descuentos y desglose de impuestos del XML. Esto no impide guardar.");
            } else {
                ivaHint.setText("IVA: coincide con la referencia del 15 % sobre la base gravada. Confirme la tarifa aplicable al comprobante.");
            }
        } catch (NumberFormatException e) {
            ivaHint.setText("IVA: complete valores numéricos para consultar el cálculo referencial.");
        }
    }

    private void refreshPaymentHint() {
        double subtotal = purchaseSubtotal();
        double minimum = settings.purchasePaymentMinimum();
        // The 1e-6 tolerance lets a subtotal that lands a hair below the minimum through double
        // rounding still count as reaching it.
        boolean applies = subtotal + 1e-6 >= minimum;
        paymentForms.setDisable(!applies);
        paymentHint.setText(applies
                ? "Esta compra alcanza el monto mínimo configurado ("
                        + AtsXmlDocument.money(minimum)
                        + "). Si no selecciona una forma de pago, se aplicará automáticamente "
                        + settings.purchasePaymentFallback() + "."
                : "Esta compra no alcanza el monto mínimo configurado ("
                        + AtsXmlDocument.money(minimum)
                        + "). No se generará el bloque <formasDePago>, aunque el XML fuente contenga una forma de pago.");
        // Below the minimum the selection is cleared as well as disabled, so nothing stale is
        // saved.
        if (!applies) paymentForms.getSelectionModel().clearSelection();
    }

    /**
     * Writes every registered control in map order; combo text is stripped to its code for code
     * fields and normalized for document-code fields. Provider type and name are skipped and
     * removed unless the ID type is 03. VAT values, reimbursements and payment forms follow, and
     * writeReimbursements recomputes totbasesImpReemb after this loop, so the value in that text
     * field is replaced.
     */
    private void saveToDocument() {
        boolean foreignId = "03".equals(stripDescription(fieldValue("tpIdProv")));
        for (Map.Entry<String, Control> entry : controls.entrySet()) {
            String fieldName = entry.getKey();
            if (!foreignId && (fieldName.equals("tipoProv") || fieldName.equals("denoProv")))
                continue;
            Control control = entry.getValue();
            String value = "";
            if (control instanceof TextField field) value = field.getText().trim();
            else if (control instanceof DatePicker picker)
                value = picker.getValue() == null ? "" : DATE_FORMATTER.format(picker.getValue());
            else if (control instanceof ComboBox<?> comboBox) {
                ComboBox<?> combo = (ComboBox<?>) comboBox;
                Object selected = combo.getValue();
                if (selected != null) value = selected.toString().trim();
                else if (combo.isEditable()) value = combo.getEditor().getText().trim();
                // The out-of-catalog suffix added by selectOrAddOption sits after " - ", so only
                // the code part is written.
                if (isCodeField(fieldName)) value = stripDescription(value);
                if (isDocumentCodeField(fieldName)) value = AtsCatalogService.normalizeDocumentCode(value);
            }
            document.set(purchaseElement, fieldName, value);
        }
        // Removing the paths, not just skipping them, drops values that were present before the ID
        // type changed.
        if (!foreignId) {
            document.removePath(purchaseElement, "tipoProv");
            document.removePath(purchaseElement, "denoProv");
        }
        saveVatRetentions();
        writeReimbursements();

        // Same rule as refreshPaymentHint: at or above the minimum, an empty selection is replaced
        // by the fallback code; below it, the payment block is emptied.
        double subtotal = purchaseSubtotal();
        List<String> selectedCodes = paymentForms.getSelectionModel().getSelectedItems().stream()
                .map(AtsCatalogService.Option::code).toList();
        if (subtotal + 1e-6 >= settings.purchasePaymentMinimum()) {
            if (selectedCodes.isEmpty()) selectedCodes = List.of(settings.purchasePaymentFallback());
            document.replaceValues(purchaseElement, "formasDePago", "formaPago", selectedCodes);
        } else {
            document.replaceValues(purchaseElement, "formasDePago", "formaPago", List.of());
        }
    }

    /**
     * Resets all six VAT elements to 0.00 first so that removed rows clear their values; each row
     * with a selected code then writes its amount, with a blank amount stored as 0.00. Rows
     * without a selection, or with a code missing from VAT_FIELDS, are skipped.
     */
    private void saveVatRetentions() {
        for (VatField vatField : VAT_FIELDS) document.set(purchaseElement, vatField.fieldName(), "0.00");
        for (VatEditorRow row : vatRows) {
            AtsCatalogService.VatRetention retention = row.retentionBox().getValue();
            String value = row.valueField().getText() == null ? "" : row.valueField().getText().trim();
            if (retention == null && value.isBlank()) continue;
            if (retention == null) continue;
            String fieldName = vatFieldName(retention.code());
            if (fieldName.isBlank()) continue;
            document.set(purchaseElement, fieldName, value.isBlank() ? "0.00" : formatAmount(value));
        }
    }

    // Selects the item whose code matches the stored value, or adds the stored value as a new first item.
    private void selectOrAddOption(ComboBox<String> combo, String value, boolean editable) {
        // A blank stored value leaves the combo unselected.
        if (value == null || value.isBlank()) return;
        String current = value.trim();
        String normalizedCurrent = AtsCatalogService.normalizeDocumentCode(current);
        for (String item : combo.getItems()) {
            String itemCode = stripDescription(item);
            // Compares case-insensitively against both the raw and the normalized stored value, so
            // stored 01 selects an item beginning with 01.
            if (itemCode.equalsIgnoreCase(current)
                    || itemCode.equalsIgnoreCase(normalizedCurrent)) {
                combo.setValue(item);
                return;
            }
        }
        // An unmatched stored value is kept by adding it with a review note as the first item, so
        // opening and saving does not discard it.
        String display = current + " - Valor existente del ATS / revisar catálogo";
        combo.getItems().add(0, display);
        combo.setValue(display);
        if (editable) combo.getEditor().setText(display);
    }

    /**
     * Fields whose combo text is reduced to its leading code on save; the SI/NO and NA fields hold
     * plain values and are not listed.
     */
    private boolean isCodeField(String fieldName) {
        return Set.of("codSustento", "tpIdProv", "tipoProv", "tipoComprobante", "docModificado",
                        "pagoExterior/pagoLocExt", "pagoExterior/tipoRegi",
                        "pagoExterior/paisEfecPagoGen", "pagoExterior/paisEfecPago")
                .contains(fieldName);
    }

    /**
     * Only these two fields also pass through normalizeDocumentCode on save, after stripping.
     */
    private boolean isDocumentCodeField(String fieldName) {
        return Set.of("tipoComprobante", "docModificado").contains(fieldName);
    }

    // Returns the code part of a "code - description" option.
    private static String stripDescription(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        int separator = trimmed.indexOf(" - ");
        // For example, "03 - X" yields 03, "ABC" stays ABC, and null yields an empty string.
        return separator > 0 ? trimmed.substring(0, separator).trim() : trimmed;
    }

    /**
     * Blank or unparseable text returns null instead of throwing, which callers treat as no date.
     */
    private LocalDate parseDate(String value) {
        try {
            return value == null || value.isBlank() ? null : LocalDate.parse(value, DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * The converter returns null for unparseable typed text instead of throwing, so the picker
     * ends up empty and validation reports a missing date.
     */
    private StringConverter<LocalDate> dateConverter() {
        return new StringConverter<>() {
            @Override public String toString(LocalDate date) {
                return date == null ? "" : DATE_FORMATTER.format(date);
            }

            @Override public LocalDate fromString(String text) {
                try {
                    return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), DATE_FORMATTER);
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    /**
     * Reads the Anio and Mes headers, falling back to the current year or month when either is
     * missing or not a number. The month is clamped to 1 to 12, so Anio 2024 and Mes 2 give
     * 2024-02-29, and Mes 13 becomes December 31.
     */
    private static LocalDate periodEndDate(AtsXmlDocument document) {
        int year = parseIntOrDefault(document.header("Anio"), LocalDate.now().getYear());
        int month = Math.max(1, Math.min(12, parseIntOrDefault(document.header("Mes"), LocalDate.now().getMonthValue())));
        LocalDate start = LocalDate.of(year, month, 1);
        return start.withDayOfMonth(start.lengthOfMonth());
    }

    /**
     * A null value throws inside the try and yields the fallback like any other parse failure.
     */
    private static int parseIntOrDefault(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); }
        catch (Exception e) { return fallback; }
    }

    private Button secondaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        button.setOnAction(event -> action.run());
        return button;
    }

    private Button quietButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("quiet-button");
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * The OK button is looked up once the dialog is shown, when its pane is in place. The filter
     * vetoes closing whenever validationMessage reports a problem.
     */
    private void styleDialogButtons(Dialog<?> dialog) {
        dialog.setOnShown(event -> {
            Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
            if (okButton != null) {
                okButton.getStyleClass().add("primary-button");
                okButton.addEventFilter(ActionEvent.ACTION, actionEvent -> {
                    String message = validationMessage();
                    if (!message.isBlank()) {
                        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
                        alert.initOwner(stage);
                        alert.setTitle("Revisar compra ATS");
                        alert.showAndWait();
                        actionEvent.consume();
                    }
                });
            }
            Node cancelButton = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (cancelButton != null)
                cancelButton.getStyleClass().add("secondary-button");
        });
    }

    /**
     * Returns the first failing rule's message, or an empty string when everything passes. ID type
     * 01 needs 13 digits, 02 needs 10 digits, and 03 needs 3 to 13 characters plus provider type
     * and name. The authorization must be 3 to 60 letters or digits.
     */
    private String validationMessage() {
        String idType = stripDescription(fieldValue("tpIdProv"));
        String idValue = fieldValue("idProv");
        if ("01".equals(idType) && !idValue.matches("\\d{13}"))
            return "Para Tipo ID 01, el RUC del proveedor debe contener 13 dígitos.";
        if ("02".equals(idType) && !idValue.matches("\\d{10}"))
            return "Para Tipo ID 02, la cédula del proveedor debe contener 10 dígitos.";
        if ("03".equals(idType) && (idValue.length() < 3 || idValue.length() > 13))
            return "La identificación del exterior debe contener entre 3 y 13 caracteres.";
        if ("03".equals(idType)) {
            if (stripDescription(fieldValue("tipoProv")).isBlank())
                return "Para pasaporte / identificación del exterior, seleccione el Tipo proveedor.";
            if (fieldValue("denoProv").isBlank())
                return "Para pasaporte / identificación del exterior, ingrese la Denominación proveedor.";
        }
        if (!fieldValue("establecimiento").matches("\\d{3}"))
            return "El establecimiento debe contener exactamente 3 dígitos.";
        if (!fieldValue("puntoEmision").matches("\\d{3}"))
            return "El punto de emisión debe contener exactamente 3 dígitos.";
        if (!fieldValue("secuencial").matches("\\d{1,9}"))
            return "El secuencial debe contener de 1 a 9 dígitos.";
        String authorization = fieldValue("autorizacion");
        if (authorization.isBlank() || !authorization.matches("[A-Za-z0-9]{3,60}"))
            return "Revise el número de autorización del comprobante.";
        // The casts rely on these paths being registered by addDateField.
        if (((DatePicker) controls.get("fechaRegistro")).getValue() == null)
            return "Ingrese una fecha de registro válida en formato dd/mm/aaaa.";
        if (((DatePicker) controls.get("fechaEmision")).getValue() == null)
            return "Ingrese una fecha de emisión válida en formato dd/mm/aaaa.";
        // Every amount, including the reimbursement total, must be non-blank, numeric and
        // non-negative; a comma counts as the decimal point.
        for (String amountField : List.of("baseNoGraIva", "baseImponible", "baseImpGrav", "baseImpExe", "montoIce", "montoIva", "totbasesImpReemb")) {
            String value = fieldValue(amountField);
            try {
                if (value.isBlank() || Double.parseDouble(value.replace(',', '.')) < 0)
                    return "Revise el campo numérico: " + amountField;
            } catch (Exception e) {
                return "Revise el campo numérico: " + amountField;
            }
        }
        // Type 41 needs at least one draft, and each draft must pass reimbursementError; any other
        // type must have no drafts.
        String purchaseDocumentCode = AtsCatalogService.normalizeDocumentCode(stripDescription(fieldValue("tipoComprobante")));
        if ("41".equals(purchaseDocumentCode)) {
            if (reimbursements.isEmpty())
                return "El tipo de comprobante 41 requiere registrar al menos un documento que sustente el reembolso.";
            for (int i = 0; i < reimbursements.size(); i++) {
                String reimbursementMessage = reimbursementError(reimbursements.get(i), i + 1);
                if (!reimbursementMessage.isBlank()) return reimbursementMessage;
            }
        } else if (!reimbursements.isEmpty()) {
            return "Los documentos de sustento de reembolso solo deben informarse cuando el tipo de comprobante de la compra es 41.";
        }
        // Tracks codes already seen so two rows with the same code are rejected, since each code
        // maps to a single purchase element.
        Set<String> usedCodes = new HashSet<>();
        for (VatEditorRow row : vatRows) {
            AtsCatalogService.VatRetention retention = row.retentionBox().getValue();
            String value = row.valueField().getText() == null ? "" : row.valueField().getText().trim();
            if (retention == null && value.isBlank()) continue;
            if (retention == null)
                return "Seleccione el porcentaje/código SRI de cada retención IVA registrada.";
            if (vatFieldName(retention.code()).isBlank())
                return "El código de retención IVA " + retention.code() + " no tiene un campo ATS asociado en este esquema. Revise el catálogo/esquema vigente.";
            if (!usedCodes.add(retention.code()))
                return "No repita el mismo porcentaje/código de retención IVA. Registre un único valor por código.";
            try {
                if (value.isBlank() || Double.parseDouble(value.replace(',', '.')) < 0)
                    return "Ingrese un valor retenido válido para " + retention.display() + ".";
            } catch (Exception e) {
                return "Ingrese un valor retenido numérico para " + retention.display() + ".";
            }
        }
        return "";
    }

    /**
     * Returns the trimmed text of a registered control, a date in dd/MM/yyyy, or an empty string
     * for unknown paths and empty controls, so callers never see null.
     */
    private String fieldValue(String fieldName) {
        Control control = controls.get(fieldName);
        if (control instanceof TextField field) return field.getText() == null ? "" : field.getText().trim();
        if (control instanceof DatePicker picker) return picker.getValue() == null ? "" : DATE_FORMATTER.format(picker.getValue());
        if (control instanceof ComboBox<?> comboBox) {
            ComboBox<?> combo = (ComboBox<?>) comboBox;
            Object value = combo.getValue();
            if (value != null) return value.toString().trim();
            if (combo.isEditable() && combo.getEditor().getText() != null)
                return combo.getEditor().getText().trim();
        }
        return "";
    }

    /**
     * Unparseable text counts as an amount so vatSection still shows it for correction; 0.00 gives
     * false, -3 and abc give true.
     */
    private static boolean hasAmount(String value) {
        if (value == null || value.isBlank()) return false;
        try { return Math.abs(Double.parseDouble(value.replace(',', '.'))) > 0.0000001; }
        catch (Exception e) { return true; }
    }

    /**
     * Unparseable text is returned trimmed as is, so validation, not this method, catches bad
     * input.
     */
    private static String formatAmount(String value) {
        try { return AtsXmlDocument.money(Double.parseDouble(value.replace(',', '.'))); }
        catch (Exception e) { return value.trim(); }
    }

    /**
     * Links a retention code and percentage to the purchase element that stores its amount.
     */
    private record VatField(String code, String percentage, String fieldName) {}
    /**
     * The HBox is kept with the row so the row and its controls can be removed together.
     */
    private record VatEditorRow(HBox box, ComboBox<AtsCatalogService.VatRetention> retentionBox, TextField valueField) {}

    /**
     * Holds reimbursement values as text; amounts may be unformatted until editReimbursement or
     * writeReimbursements passes them through formatAmount.
     */
    private record ReimbursementDraft(String type, String providerIdType, String providerId, String establishment,
            String emissionPoint, String sequential, String issueDate, String authorization,
            String base0, String baseTaxed, String baseNotTaxed, String baseExempt,
            String ice, String iva) {}
}

/*
 * Builds a JavaFX pane of tables for SRI tax documents and their reports: emitted documents, the
 * lines and additional fields of a document, retention report rows, retention lines, and several
 * summary views grouped by month, VAT rate, retention code or counterparty. The fields create
 * every table empty, and buildColumns then sets each table's selection mode, resize policy and
 * column set. Document columns go through addColumn with a string key, while the other tables get
 * their columns added straight to getColumns. Two hooks carry selection onward:
 * bindDocumentSelection for the document table, and a selected-item listener that calls
 * retentionSelectionChanged for the retention report table. The nested records are plain value
 * holders, and ReportData bundles one list per report table.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.util.List;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * A VBox subclass, so the tables and other nodes are laid out as vertically stacked children; the
 * class is final and cannot be subclassed.
 */
public final class SriHistoryPane extends VBox {

    /**
     * The main table of emitted documents. It is the only table set to be editable, and it has a
     * custom row factory and keyed columns that addColumn registers.
     */
    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    /**
     * Holds SriDocumentLine items: codes, description, quantity, prices, discount and VAT data.
     * Its columns are fixed at build time and have no keys.
     */
    private final TableView<SriDocumentLine> documentLineTable = new TableView<>();
    /**
     * A two-column Campo/Valor view of SriAdditionalField items. It shows a placeholder message
     * when its item list is empty.
     */
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();
    /**
     * Package-private, unlike the other tables, so other classes in this package can reach this
     * table directly. It allows multiple selection and reports its selected item to
     * retentionSelectionChanged.
     */
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    /**
     * Detail rows of type SriRetentionLine. The last column shows a status string that lineStatus
     * computes for each line.
     */
    private final TableView<SriRetentionLine> retentionLineTable = new TableView<>();
    /**
     * Each of the following summary tables is typed on a nested summary type of SriReportService,
     * one table per summary kind.
     */
    private final TableView<SriReportService.DocumentMonthlySummary> documentMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionMonthlySummary> retentionMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionSourceSummary> retentionSourceTable = new TableView<>();
    private final TableView<SriReportService.RetentionVatSummary> retentionVatTable = new TableView<>();
    private final TableView<SriReportService.VatRateSummary> vatRateTable = new TableView<>();
    private final TableView<SriReportService.CounterpartySummary> counterpartyTable = new TableView<>();
    /**
     * Bundles the seven report lists that line up with the retention report table and the six
     * summary tables. The accessors below are declared explicitly but return each component
     * unchanged, so they behave like the implicit record accessors.
     */
    private record ReportData(List<SriRetentionReportRow> retentionRows, List<SriReportService.DocumentMonthlySummary> documentMonthly, List<SriReportService.CounterpartySummary> counterpartySummaries, List<SriReportService.VatRateSummary> vatRateSummaries, List<SriReportService.RetentionMonthlySummary> retentionMonthly, List<SriReportService.RetentionSourceSummary> retentionSources, List<SriReportService.RetentionVatSummary> retentionVat) {
        public List<SriRetentionReportRow> retentionRows() { return retentionRows; }
        public List<SriReportService.DocumentMonthlySummary> documentMonthly() { return documentMonthly; }
        public List<SriReportService.CounterpartySummary> counterpartySummaries() { return counterpartySummaries; }
        public List<SriReportService.VatRateSummary> vatRateSummaries() { return vatRateSummaries; }
        public List<SriReportService.RetentionMonthlySummary> retentionMonthly() { return retentionMonthly; }
        public List<SriReportService.RetentionSourceSummary> retentionSources() { return retentionSources; }
        public List<SriReportService.RetentionVatSummary> retentionVat() { return retentionVat; }
    }
    /**
     * Wraps a single list of strings. The explicit accessor returns the component as stored.
     */
    record ValueList(List<String> values) {
        public List<String> values() { return values; }
    }
    /**
     * A triple of RUC, name and reason for one company. ImportOutcome uses it as the element type
     * of its rejections list.
     */
    record CompanyIssue(String ruc, String name, String reason) {
        public String ruc() { return ruc; }
        public String name() { return name; }
        public String reason() { return reason; }
    }
    /**
     * Holds the result of an import: how many items were imported and skipped, free-text warnings,
     * and per-company rejections as CompanyIssue entries.
     */
    private record ImportOutcome(int importedCount, int skippedCount, List<String> warnings, List<CompanyIssue> rejections) {
        public int importedCount() { return importedCount; }
        public int skippedCount() { return skippedCount; }
        public List<String> warnings() { return warnings; }
        public List<CompanyIssue> rejections() { return rejections; }
    }
    /**
     * A row made only of strings, with two separate issue-date fields (issueDate and issueDate2).
     * Every value is already text, so no formatting is needed when it is shown.
     */
    private record DocumentRow(String type, String document, String ruc, String issueDate, String issueDate2, String amount, String status) {
        public String type() { return type; }
        public String document() { return document; }
        public String ruc() { return ruc; }
        public String issueDate() { return issueDate; }
        public String issueDate2() { return issueDate2; }
        public String amount() { return amount; }
        public String status() { return status; }
    }
    /**
     * Sets up every table in one pass. The order is: document table settings and keyed columns,
     * then selection binding and row factory, then line, additional-field, retention and summary
     * tables. Each column factory receives a header, a value extractor and a preferred width in
     * pixels.
     */
    private void buildColumns() {
        // Multiple selection lets the user pick several documents at once; the selection model
        // still exposes a single selected item alongside the full list.
        documentTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // With the unconstrained policy, each column keeps the width given below and the table
        // scrolls horizontally. The preferred widths here add up to several thousand pixels.
        documentTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // JavaFX only lets a cell enter edit mode when both the table and the column are editable.
        // This sets the table half of that rule; include_tax is the one column built by a
        // different factory from the text and number columns.
        documentTable.setEditable(true);
        // The first keyed column. Unlike the others, it comes from includeTaxColumn instead of
        // emittedTextColumn or emittedNumberColumn.
        addColumn("include_tax", includeTaxColumn());
        // A null issue date is shown as an empty string rather than passed to toString, which
        // would throw. Otherwise the cell uses the date's own toString form.
        addColumn("issue_date", emittedTextColumn("Fecha", d -> d.issueDate() == null ? "" : d.issueDate().toString(), 90));
        addColumn("direction", emittedTextColumn("Sentido", SriEmittedDocument::direction, 90));
        addColumn("integrity", emittedTextColumn("Integridad", SriEmittedDocument::integrityStatus, 135));
        // The type label comes from documentType().display(). Unlike the issue date, there is no
        // null guard on documentType here.
        addColumn("type", emittedTextColumn("Tipo", d -> d.documentType().display(), 150));
        addColumn("document", emittedTextColumn("Documento", SriEmittedDocument::documentNumber, 135));
        addColumn("establishment", emittedTextColumn("Establecimiento", SriEmittedDocument::establishment, 85));
        addColumn("issue_point", emittedTextColumn("Punto emisión", SriEmittedDocument::issuePoint, 85));
        addColumn("sequential", emittedTextColumn("Secuencial", SriEmittedDocument::sequential, 105));
        // Many columns from here on read fields through documentMeta(d), which is called again for
        // every cell of every such column.
        addColumn("xml_version", emittedTextColumn("Versión XML", d -> documentMeta(d).xmlVersion(), 85));
        addColumn("authorization_status", emittedTextColumn("Estado autorización", SriEmittedDocument::authorizationStatus, 125));
        addColumn("authorization_number", emittedTextColumn("Nº autorización", SriEmittedDocument::authorizationNumber, 280));
        addColumn("authorization_date", emittedTextColumn("Fecha/hora autorización", d -> documentMeta(d).authorizationDate(), 155));
        addColumn("environment", emittedTextColumn("Ambiente", d -> documentMeta(d).environment(), 85));
        addColumn("emission_type", emittedTextColumn("Tipo emisión", d -> documentMeta(d).emissionType(), 90));
        addColumn("issuer_ruc", emittedTextColumn("RUC emisor", SriEmittedDocument::issuerRuc, 120));
        addColumn("issuer_name", emittedTextColumn("Emisor", SriEmittedDocument::issuerName, 220));
        addColumn("commercial_name", emittedTextColumn("Nombre comercial", d -> documentMeta(d).commercialName(), 200));
        addColumn("recipient_id_type", emittedTextColumn("Tipo ID receptor", d -> documentMeta(d).subjectIdType(), 105));
        addColumn("recipient_id", emittedTextColumn("ID receptor", SriEmittedDocument::recipientId, 120));
        addColumn("recipient_name", emittedTextColumn("Cliente / proveedor", SriEmittedDocument::recipientName, 220));
        addColumn("recipient_address", emittedTextColumn("Dirección receptor", d -> documentMeta(d).recipientAddress(), 250));
        addColumn("matrix_address", emittedTextColumn("Dir. matriz", d -> documentMeta(d).matrixAddress(), 250));
        addColumn("establishment_address", emittedTextColumn("Dir. establecimiento", d -> documentMeta(d).establishmentAddress(), 250));
        addColumn("special_taxpayer", emittedTextColumn("Contribuyente especial", d -> documentMeta(d).specialTaxpayer(), 125));
        addColumn("retention_agent", emittedTextColumn("Agente retención", d -> documentMeta(d).retentionAgent(), 115));
        addColumn("rimpe", emittedTextColumn("Régimen RIMPE", d -> documentMeta(d).rimpeRegime(), 190));
        addColumn("obliged_accounting", emittedTextColumn("Obligado contabilidad", d -> documentMeta(d).obligedAccounting(), 125));
        addColumn("currency", emittedTextColumn("Moneda", SriEmittedDocument::currency, 80));
        addColumn("payment_methods", emittedTextColumn("Forma de pago", d -> documentMeta(d).paymentMethods(), 120));
        addColumn("related_document", emittedTextColumn("Documento relacionado", d -> documentMeta(d).relatedDocument(), 145));
        addColumn("related_date", emittedTextColumn("Fecha doc. relacionado", d -> documentMeta(d).relatedDate(), 125));
        addColumn("reason", emittedTextColumn("Motivo", d -> documentMeta(d).reason(), 220));
        // Subtotal, discount, total and the IVA total read SriEmittedDocument directly. The
        // per-rate amounts go through vatBreakdown(d).
        addColumn("subtotal", emittedNumberColumn("Subtotal", SriEmittedDocument::subtotal, 95));
        addColumn("discount", emittedNumberColumn("Descuento", SriEmittedDocument::discount, 90));
        // Each tax base column is followed by a "Cas." column. That column shows conceptStatus for
        // the matching SriDeclarationConfigService.Concept: BASE0, NO_OBJECT, EXEMPT, BASE5,
        // BASE8, BASE12 and BASE15.
        addColumn("base0", emittedNumberColumn("Base 0%", d -> vatBreakdown(d).base0(), 85));
        addColumn("cell_base0", emittedTextColumn("Cas. Base 0%", d -> conceptStatus(d, SriDeclarationConfigService.Concept.BASE0), 90));
        addColumn("no_object", emittedNumberColumn("No objeto IVA", d -> vatBreakdown(d).noObjectBase(), 100));
        addColumn("cell_no_object", emittedTextColumn("Cas. No objeto", d -> conceptStatus(d, SriDeclarationConfigService.Concept.NO_OBJECT), 95));
        addColumn("exempt", emittedNumberColumn("Exento IVA", d -> vatBreakdown(d).exemptBase(), 90));
        addColumn("cell_exempt", emittedTextColumn("Cas. Exenta", d -> conceptStatus(d, SriDeclarationConfigService.Concept.EXEMPT), 85));
        addColumn("base5", emittedNumberColumn("Base 5%", d -> vatBreakdown(d).base5(), 85));
        addColumn("cell_base5", emittedTextColumn("Cas. 5%", d -> conceptStatus(d, SriDeclarationConfigService.Concept.BASE5), 75));
        // The IVA amount columns (vat5, vat8, vat12, vat15) have no concept-status column of their
        // own; only the bases are paired with a Concept.
        addColumn("vat5", emittedNumberColumn("IVA 5%", d -> vatBreakdown(d).vat5(), 80));
        addColumn("base8", emittedNumberColumn("Base 8%", d -> vatBreakdown(d).base8(), 85));
        addColumn("cell_base8", emittedTextColumn("Cas. 8%", d -> conceptStatus(d, SriDeclarationConfigService.Concept.BASE8), 75));
        addColumn("vat8", emittedNumberColumn("IVA 8%", d -> vatBreakdown(d).vat8(), 80));
        addColumn("base12", emittedNumberColumn("Base 12%", d -> vatBreakdown(d).base12(), 90));
        addColumn("cell_base12", emittedTextColumn("Cas. 12%", d -> conceptStatus(d, SriDeclarationConfigService.Concept.BASE12), 80));
        addColumn("vat12", emittedNumberColumn("IVA 12%", d -> vatBreakdown(d).vat12(), 85));
        addColumn("base15", emittedNumberColumn("Base 15%", d -> vatBreakdown(d).base15(), 90));
        addColumn("cell_base15", emittedTextColumn("Cas. 15%", d -> conceptStatus(d, SriDeclarationConfigService.Concept.BASE15), 80));
        addColumn("vat15", emittedNumberColumn("IVA 15%", d -> vatBreakdown(d).vat15(), 85));
        // Bases and VAT at other rates are shown as single totals, with no concept-status column.
        addColumn("other_base", emittedNumberColumn("Base otras tarifas", d -> vatBreakdown(d).otherBase(), 105));
        addColumn("other_vat", emittedNumberColumn("IVA otras tarifas", d -> vatBreakdown(d).otherVat(), 105));
        // The IVA total comes from the document's own vat value, not from adding up the breakdown
        // columns. The two can therefore be compared by eye.
        addColumn("vat_total", emittedNumberColumn("IVA total", SriEmittedDocument::vat, 85));
        addColumn("tip", emittedNumberColumn("Propina", d -> documentMeta(d).tip(), 80));
        addColumn("total", emittedNumberColumn("Total", SriEmittedDocument::total, 95));
        // The declaration status text is computed for each row by declarationStatus(d), kept apart
        // from the authorization status column.
        addColumn("declaration_status", emittedTextColumn("Estado declaración", d -> declarationStatus(d), 115));
        addColumn("validation", emittedTextColumn("Validación", SriEmittedDocument::validationMessage, 190));
        addColumn("source_format", emittedTextColumn("Formato fuente", SriEmittedDocument::sourceFormat, 105));
        addColumn("original_file", emittedTextColumn("Archivo original", SriEmittedDocument::originalFile, 230));
        // Like issue_date, a null import time is shown as an empty string.
        addColumn("imported_at", emittedTextColumn("Fecha importación", d -> d.importedAt() == null ? "" : d.importedAt().toString(), 155));
        addColumn("sha256", emittedTextColumn("SHA-256 XML", SriEmittedDocument::sha256, 330));
        // The presence flags become a check mark or a dash. For example, a document with XML but
        // no PDF shows ✓ in the XML column and — in the PDF column.
        addColumn("xml", emittedTextColumn("XML", d -> d.hasXml() ? "✓" : "—", 45));
        addColumn("pdf", emittedTextColumn("PDF", d -> d.hasPdf() ? "✓" : "—", 45));
        addColumn("access_key", emittedTextColumn("Clave de acceso", SriEmittedDocument::accessKey, 310));
        // Called only after every keyed document column has been registered through addColumn.
        bindDocumentSelection();
        // Each visible row of the document table is created by documentRow, which receives the
        // table itself.
        documentTable.setRowFactory(table -> documentRow(table));
        // The line table has unkeyed columns added in a fixed order, using the unconstrained
        // policy so the widths below are kept.
        documentLineTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        documentLineTable.getColumns().add(lineTextColumn("Código", SriDocumentLine::mainCode, 100));
        documentLineTable.getColumns().add(lineTextColumn("Auxiliar", SriDocumentLine::auxiliaryCode, 100));
        documentLineTable.getColumns().add(lineTextColumn("Descripción", SriDocumentLine::description, 300));
        documentLineTable.getColumns().add(lineNumberColumn("Cantidad", SriDocumentLine::quantity, 85));
        documentLineTable.getColumns().add(lineNumberColumn("P. unitario", SriDocumentLine::unitPrice, 90));
        documentLineTable.getColumns().add(lineNumberColumn("Descuento", SriDocumentLine::discount, 90));
        documentLineTable.getColumns().add(lineNumberColumn("Subtotal / base", SriDocumentLine::subtotal, 100));
        documentLineTable.getColumns().add(lineTextColumn("Cód. % IVA", SriDocumentLine::vatPercentageCode, 85));
        documentLineTable.getColumns().add(lineTextColumn("Categoría IVA", SriDocumentLine::vatCategory, 130));
        documentLineTable.getColumns().add(lineNumberColumn("% IVA", SriDocumentLine::vatRate, 75));
        documentLineTable.getColumns().add(lineNumberColumn("IVA", SriDocumentLine::vatAmount, 85));

        // With this policy, the last column (Valor) takes up any width left over or given up, so
        // the field-name column keeps its preferred width.
        additionalFieldsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        additionalFieldsTable.setPlaceholder(new Label("El comprobante seleccionado no contiene información adicional."));
        TableColumn<SriAdditionalField, String> fieldColumn = new TableColumn<>("Campo");
        // Both columns get their text from helpers that take the whole cell-data features object,
        // not a method reference to the item.
        fieldColumn.setCellValueFactory(cell -> additionalFieldName(cell));
        fieldColumn.setMinWidth(180); fieldColumn.setPrefWidth(280);
        TableColumn<SriAdditionalField, String> valueColumn = new TableColumn<>("Valor");
        valueColumn.setCellValueFactory(cell -> additionalFieldValue(cell));
        // The minimum widths, 180 for Campo and 420 for Valor, add up to 600 pixels for the table
        // before any shrinking stops.
        valueColumn.setMinWidth(420); valueColumn.setPrefWidth(900);
        // The value column also has a custom cell factory, so how a value is displayed is decided
        // by additionalValueCell rather than by the default text cell.
        valueColumn.setCellFactory(column -> additionalValueCell(column));
        additionalFieldsTable.getColumns().addAll(fieldColumn, valueColumn);
        // One click handler for the whole table rather than one per cell; additionalFieldClicked
        // receives the raw mouse event.
        additionalFieldsTable.setOnMouseClicked(event -> additionalFieldClicked(event));

        // Multiple selection is enabled, as on the document table.
        retentionReportTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        retentionReportTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        retentionReportTable.getColumns().add(retentionTextColumn("Archivo", SriRetentionReportRow::fileName, 180));
        retentionReportTable.getColumns().add(retentionTextColumn("Agente RUC", SriRetentionReportRow::agentId, 120));
        retentionReportTable.getColumns().add(retentionTextColumn("Versión XML", SriRetentionReportRow::xmlVersion, 85));
        retentionReportTable.getColumns().add(retentionTextColumn("Agente retención", SriRetentionReportRow::agentName, 210));
        retentionReportTable.getColumns().add(retentionTextColumn("Sujeto ID", SriRetentionReportRow::subjectId, 120));
        retentionReportTable.getColumns().add(retentionTextColumn("Tipo ID", SriRetentionReportRow::subjectIdType, 75));
        retentionReportTable.getColumns().add(retentionTextColumn("Sujeto retenido", SriRetentionReportRow::subjectName, 210));
        // The document number is joined from its three parts with dashes. For example, 001, 002
        // and 000000123 give 001-002-000000123. Java string concatenation turns a null part into
        // the text null.
        retentionReportTable.getColumns().add(retentionTextColumn("Documento", r -> r.establishment() + "-" + r.issuePoint() + "-" + r.sequential(), 140));
        // The supporting document is built the same way from supportEstablishment,
        // supportIssuePoint and supportSequential.
        retentionReportTable.getColumns().add(retentionTextColumn("Documento sustento", r -> r.supportEstablishment() + "-" + r.supportIssuePoint() + "-" + r.supportSequential(), 155));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha sustento", SriRetentionReportRow::supportDate, 100));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha emisión", SriRetentionReportRow::issueDate, 95));
        retentionReportTable.getColumns().add(retentionTextColumn("Fecha autorización", SriRetentionReportRow::authorizationDate, 150));
        retentionReportTable.getColumns().add(retentionTextColumn("Control plazo", SriRetentionReportRow::deadlineValidation, 155));
        retentionReportTable.getColumns().add(retentionTextColumn("Período fiscal", SriRetentionReportRow::fiscalPeriod, 90));
        // The review status is looked up by the row's documentId through computeDocumentStatus
        // each time the cell value is requested, rather than read from the row.
        retentionReportTable.getColumns().add(retentionTextColumn("Estado revisión", r -> computeDocumentStatus(r.documentId()), 170));
        // There are two income retention slots, each with code, base, percentage and amount. Then
        // come two VAT slots, each with a base and six retained amounts, one per percentage
        // column.
        retentionReportTable.getColumns().add(retentionTextColumn("Cód Ret 1", SriRetentionReportRow::incomeCode1, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base Ret 1", SriRetentionReportRow::incomeBase1, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("% Ret 1", SriRetentionReportRow::incomePct1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("$ Ret 1", SriRetentionReportRow::incomeValue1, 85));
        retentionReportTable.getColumns().add(retentionTextColumn("Cód Ret 2", SriRetentionReportRow::incomeCode2, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base Ret 2", SriRetentionReportRow::incomeBase2, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("% Ret 2", SriRetentionReportRow::incomePct2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("$ Ret 2", SriRetentionReportRow::incomeValue2, 85));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base IVA 1", SriRetentionReportRow::vatBase1, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 10%", SriRetentionReportRow::vat10_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 20%", SriRetentionReportRow::vat20_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 30%", SriRetentionReportRow::vat30_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 50%", SriRetentionReportRow::vat50_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 70%", SriRetentionReportRow::vat70_1, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA 100%", SriRetentionReportRow::vat100_1, 80));
        retentionReportTable.getColumns().add(retentionNumberColumn("Base IVA 2", SriRetentionReportRow::vatBase2, 90));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 10%", SriRetentionReportRow::vat10_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 20%", SriRetentionReportRow::vat20_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 30%", SriRetentionReportRow::vat30_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 50%", SriRetentionReportRow::vat50_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 70%", SriRetentionReportRow::vat70_2, 75));
        retentionReportTable.getColumns().add(retentionNumberColumn("IVA2 100%", SriRetentionReportRow::vat100_2, 80));
        // The listener passes the observable, the old item and the new item through to
        // retentionSelectionChanged. In multiple-selection mode, selectedItem tracks the most
        // recently selected row, and it becomes null when the selection is cleared.
        retentionReportTable.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> retentionSelectionChanged(obs, old, selected));
        // Rows of the retention report are created by retentionRow, in the same way documentRow is
        // used for documents.
        retentionReportTable.setRowFactory(table -> retentionRow(table));
        retentionLineTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        retentionLineTable.getColumns().add(retentionLineTextColumn("Sustento", SriRetentionLine::supportType, 80));
        // The supporting document number is joined with dashes, in the same format as the
        // retention report's Documento sustento column.
        retentionLineTable.getColumns().add(retentionLineTextColumn("Documento sustento", l -> l.supportEstablishment() + "-" + l.supportIssuePoint() + "-" + l.supportSequential(), 150));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Fecha sustento", SriRetentionLine::supportDate, 100));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Impuesto", SriRetentionLine::taxName, 80));
        retentionLineTable.getColumns().add(retentionLineTextColumn("Código retención", SriRetentionLine::retentionCode, 100));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("Base", SriRetentionLine::baseAmount, 95));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("%", SriRetentionLine::percentage, 70));
        retentionLineTable.getColumns().add(retentionLineNumberColumn("Retenido", SriRetentionLine::retainedValue, 95));
        // The status text for each retention line is computed by lineStatus rather than read from
        // a field.
        retentionLineTable.getColumns().add(retentionLineTextColumn("Estado", l -> lineStatus(l), 185));

        // Monthly document summary. Year and month use the count-column helper, so they are shown
        // as numbers and not as formatted amounts.
        documentMonthlyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Año", SriReportService.DocumentMonthlySummary::year, 65));
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Mes", SriReportService.DocumentMonthlySummary::month, 55));
        documentMonthlyTable.getColumns().add(monthlyTextColumn("Sentido", SriReportService.DocumentMonthlySummary::direction, 90));
        documentMonthlyTable.getColumns().add(monthlyTextColumn("Tipo", SriReportService.DocumentMonthlySummary::type, 170));
        documentMonthlyTable.getColumns().add(monthlyCountColumn("Cantidad", SriReportService.DocumentMonthlySummary::count, 75));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Subtotal", SriReportService.DocumentMonthlySummary::subtotal, 100));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 0%", SriReportService.DocumentMonthlySummary::base0, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("No objeto IVA", SriReportService.DocumentMonthlySummary::noObjectBase, 105));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Exento IVA", SriReportService.DocumentMonthlySummary::exemptBase, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 5%", SriReportService.DocumentMonthlySummary::base5, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 5%", SriReportService.DocumentMonthlySummary::vat5, 85));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 8%", SriReportService.DocumentMonthlySummary::base8, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 8%", SriReportService.DocumentMonthlySummary::vat8, 85));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 12%", SriReportService.DocumentMonthlySummary::base12, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 12%", SriReportService.DocumentMonthlySummary::vat12, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Base 15%", SriReportService.DocumentMonthlySummary::base15, 95));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA 15%", SriReportService.DocumentMonthlySummary::vat15, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("IVA total", SriReportService.DocumentMonthlySummary::vat, 90));
        documentMonthlyTable.getColumns().add(monthlyAmountColumn("Total", SriReportService.DocumentMonthlySummary::total, 100));
        // No resize policy is set for this table, so it keeps JavaFX's default, the unconstrained
        // policy. The same is true of the retention source and retention VAT tables.
        vatRateTable.getColumns().add(vatRateCountColumn("Año", SriReportService.VatRateSummary::year, 65));
        vatRateTable.getColumns().add(vatRateCountColumn("Mes", SriReportService.VatRateSummary::month, 55));
        vatRateTable.getColumns().add(vatRateTextColumn("Sentido", SriReportService.VatRateSummary::direction, 90));
        vatRateTable.getColumns().add(vatRateTextColumn("Categoría IVA", SriReportService.VatRateSummary::category, 140));
        // The rate percentage uses the amount-column helper, just like the base and VAT amounts.
        vatRateTable.getColumns().add(vatRateAmountColumn("Tarifa %", SriReportService.VatRateSummary::rate, 80));
        vatRateTable.getColumns().add(vatRateAmountColumn("Base imponible", SriReportService.VatRateSummary::base, 110));
        vatRateTable.getColumns().add(vatRateAmountColumn("IVA", SriReportService.VatRateSummary::vat, 90));

        // Flex-last-column policy: Total retenido, the last column, absorbs any width left over.
        // This differs from the unconstrained document summary table.
        retentionMonthlyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Año", SriReportService.RetentionMonthlySummary::year, 65));
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Mes", SriReportService.RetentionMonthlySummary::month, 55));
        retentionMonthlyTable.getColumns().add(retentionMonthlyTextColumn("Sentido", SriReportService.RetentionMonthlySummary::direction, 90));
        retentionMonthlyTable.getColumns().add(retentionMonthlyCountColumn("Cantidad", SriReportService.RetentionMonthlySummary::count, 80));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Base renta", SriReportService.RetentionMonthlySummary::incomeBase, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Ret. renta", SriReportService.RetentionMonthlySummary::incomeRetained, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Base IVA", SriReportService.RetentionMonthlySummary::vatBase, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Ret. IVA", SriReportService.RetentionMonthlySummary::vatRetained, 105));
        retentionMonthlyTable.getColumns().add(retentionMonthlyAmountColumn("Total retenido", SriReportService.RetentionMonthlySummary::totalRetained, 115));
        // Retention totals by retention code and percentage within each year and month.
        retentionSourceTable.getColumns().add(retentionSourceCountColumn("Año", SriReportService.RetentionSourceSummary::year, 65));
        retentionSourceTable.getColumns().add(retentionSourceCountColumn("Mes", SriReportService.RetentionSourceSummary::month, 55));
        retentionSourceTable.getColumns().add(retentionSourceTextColumn("Cód. Ret.", SriReportService.RetentionSourceSummary::code, 90));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("%", SriReportService.RetentionSourceSummary::percentage, 70));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("Base", SriReportService.RetentionSourceSummary::base, 100));
        retentionSourceTable.getColumns().add(retentionSourceAmountColumn("Valor retenido", SriReportService.RetentionSourceSummary::retained, 110));
        // Retention VAT totals grouped by year, month and percentage only. It has no code or
        // direction column, unlike the source and monthly retention tables.
        retentionVatTable.getColumns().add(retentionVatCountColumn("Año", SriReportService.RetentionVatSummary::year, 65));
        retentionVatTable.getColumns().add(retentionVatCountColumn("Mes", SriReportService.RetentionVatSummary::month, 55));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("%", SriReportService.RetentionVatSummary::percentage, 70));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("Base", SriReportService.RetentionVatSummary::base, 100));
        retentionVatTable.getColumns().add(retentionVatAmountColumn("Valor retenido", SriReportService.RetentionVatSummary::retained, 110));
        // Per-counterparty totals by direction and RUC/CI. The amount columns follow the same
        // order as the monthly document summary, from subtotal through total.
        counterpartyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        counterpartyTable.getColumns().add(counterpartyTextColumn("Sentido", SriReportService.CounterpartySummary::direction, 85));
        counterpartyTable.getColumns().add(counterpartyTextColumn("RUC/CI", SriReportService.CounterpartySummary::id, 120));
        counterpartyTable.getColumns().add(counterpartyTextColumn("Cliente / proveedor", SriReportService.CounterpartySummary::name, 260));
        counterpartyTable.getColumns().add(counterpartyCountColumn("Cantidad", SriReportService.CounterpartySummary::count, 75));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Subtotal", SriReportService.CounterpartySummary::subtotal, 100));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 0%", SriReportService.CounterpartySummary::base0, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("No objeto IVA", SriReportService.CounterpartySummary::noObjectBase, 105));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Exento IVA", SriReportService.CounterpartySummary::exemptBase, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 5%", SriReportService.CounterpartySummary::base5, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 5%", SriReportService.CounterpartySummary::vat5, 85));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 8%", SriReportService.CounterpartySummary::base8, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 8%", SriReportService.CounterpartySummary::vat8, 85));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 12%", SriReportService.CounterpartySummary::base12, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 12%", SriReportService.CounterpartySummary::vat12, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Base 15%", SriReportService.CounterpartySummary::base15, 95));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA 15%", SriReportService.CounterpartySummary::vat15, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("IVA total", SriReportService.CounterpartySummary::vat, 90));
        counterpartyTable.getColumns().add(counterpartyAmountColumn("Total", SriReportService.CounterpartySummary::total, 100));
    }

}

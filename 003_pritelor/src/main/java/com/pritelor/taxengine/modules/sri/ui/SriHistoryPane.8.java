/*
 * Builds a JavaFX pane that shows tax documents and their retention receipts, and lets the user
 * link a retention to the purchase document it supports. Retention rows are classified into
 * statuses by computeDocumentStatus, which reads retention lines and document data from the
 * repositories and caches each result per document id in documentNames. applyFilter uses those
 * cached statuses to fill the retention table and its summary label. After any write, such as
 * linking a support document or recovering a line, the cache entry for that document is removed
 * and both pending flags are set before the views are reloaded, so the next status lookup reads
 * fresh data.
 */
package com.pritelor.taxengine.modules.sri.ui;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.EcuadorIdMatcher;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A VBox that owns its repositories and all its controls. Every method reads or writes the shared
 * fields below, so each call must run on the JavaFX application thread.
 */
public final class SriHistoryPane extends VBox {
    /**
     * These five values are the labels shown in statusFilter. applyFilter maps each label to one
     * of the stored status values declared after them.
     */
    private static final String RETENTION_STATUS_FILTER_COMPLETE = "Completas";
    private static final String RETENTION_STATUS_FILTER_PENDING = "Pendientes";
    private static final String RETENTION_STATUS_FILTER_PENDING_CODE = "Pendientes de código";
    private static final String RETENTION_STATUS_FILTER_PENDING_LINK = "Pendientes de documento sustento";
    private static final String RETENTION_STATUS_FILTER_PENDING_REVIEW = "Pendientes de revisar";
    /**
     * These four values are the statuses that computeDocumentStatus can return. Filters and counts
     * compare against these exact strings.
     */
    private static final String RETENTION_STATUS_COMPLETE = "COMPLETA";
    private static final String RETENTION_STATUS_PENDING_CODE = "PENDIENTE DE CÓDIGO";
    private static final String RETENTION_STATUS_PENDING_LINK = "PENDIENTE DE VINCULAR";
    private static final String RETENTION_STATUS_PENDING_REVIEW = "PENDIENTE DE REVISAR";

    private final Stage ownerStage;
    final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
    /**
     * Set back to true whenever a retention's support data or lines change.
     */
    private boolean reportsPending = true;

    /**
     * Raised together with reportsPending after every successful link or recovery.
     */
    private boolean retentionsPending = true;
    private final TableView<SriDocumentLine> documentLineTable = new TableView<>();
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();
    private final Tab itemsTab = new Tab("Ítems");
    private final Tab additionalInfoTab = new Tab("Información adicional (0)");
    private final TabPane detailTabs = new TabPane();
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final Label retentionMessageLabel = new Label();
    /**
     * Holds the unfiltered rows. applyFilter always derives both the table contents and the counts
     * from this list, never from the table itself.
     */
    private List<SriRetentionReportRow> retentionRows = List.of();
    /**
     * Despite its name, this map caches the status string per retention document id. Entries live
     * until something removes them, so every write path must call remove for the affected id, or
     * the old status keeps showing.
     */
    private final Map<Long, String> documentNames = new HashMap<>();

    /**
     * Groups every report list so that they can be passed around as one value.
     */
    private record ReportData(
            List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterpartySummaries,
            List<SriReportService.VatRateSummary> vatRateSummaries,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat
    ) {}

    record ValueList(List<String> values) {}
    record PartyReason(String ruc, String name, String reason) {}

    /**
     * Summary of an import run: how many documents were imported and skipped, plus warnings and
     * rejected parties.
     */
    private record ImportOutcome(
            int importedCount,
            int skippedCount,
            List<String> warnings,
            List<PartyReason> rejections
    ) {}

    /**
     * A flat, all-text view of one document, with two issue-date fields kept side by side.
     */
    private record DocumentRow(String type, String document, String ruc, String issueDate,
                               String issueDate2, String amount, String status) {}

    /**
     * Fills the item and additional-info tables for the chosen document and updates both tab
     * captions with their counts.
     */
    private void showDocumentDetails(SriEmittedDocument document) {
        // A null document, or one that was never saved and has no id, clears both tables and
        // resets the captions to zero instead of querying the repository.
        if (document == null || document.id() == null) {
            documentLineTable.getItems().clear();
            additionalFieldsTable.getItems().clear();
            additionalInfoTab.setText("Información adicional (0)");
            itemsTab.setText("Ítems (0)");
            return;
        }
        List<SriDocumentLine> lines = auxRepository.documentLines(document.id());
        List<SriAdditionalField> fields = auxRepository.additionalInfo(document.id());
        documentLineTable.getItems().setAll(lines);
        additionalFieldsTable.getItems().setAll(fields);
        // Takes up to three trimmed, non-blank field names joined by " · ". For example, the names
        // " Email ", null, "", "Dirección", "Teléfono" and "Obs" produce "Email · Dirección ·
        // Teléfono".
        String names = fields.stream()
                .map(SriAdditionalField::name)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(text -> !text.isBlank())
                .limit(3)
                .reduce((a, b) -> a + " · " + b)
                .orElse("");
        itemsTab.setText("Ítems (" + lines.size() + ")");
        // The count in the caption is fields.size(), so fields with blank names are counted even
        // though their names are left out of the preview.
        additionalInfoTab.setText("Información adicional (" + fields.size() + ")" + (names.isBlank() ? "" : " · " + names));
        // Avoids leaving the user on an empty tab: if the additional-info tab is selected and
        // there are no fields, the view switches to the items tab.
        if (fields.isEmpty() && detailTabs.getSelectionModel().getSelectedItem() == additionalInfoTab) {
            detailTabs.getSelectionModel().select(itemsTab);
        }
    }

    private void applyFilter() {
        // A null selection is treated as "Todas". Any value that matches none of the five labels
        // falls to the default branch and shows every row.
        String filter = statusFilter.getValue() == null ? "Todas" : statusFilter.getValue();
        List<SriRetentionReportRow> source = retentionRows == null ? List.of() : retentionRows;
        // "Pendientes" keeps every row whose status is not COMPLETA, so it is the union of the
        // three specific pending filters.
        List<SriRetentionReportRow> filtered = switch (filter) {
            case RETENTION_STATUS_FILTER_COMPLETE ->
                    source.stream().filter(row -> RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING ->
                    source.stream().filter(row -> !RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_CODE ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_CODE.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_LINK ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_LINK.equals(computeDocumentStatus(row.documentId()))).toList();
            case RETENTION_STATUS_FILTER_PENDING_REVIEW ->
                    source.stream().filter(row -> RETENTION_STATUS_PENDING_REVIEW.equals(computeDocumentStatus(row.documentId()))).toList();
            default ->
                    source;
        };
        // Only the table receives the filtered list. The counts below are always taken over the
        // full source.
        retentionReportTable.getItems().setAll(filtered);
        // Each row may compute its status up to three times in this method. After the first call,
        // the documentNames cache answers without touching the repositories. Rows that share a
        // document id also share one cache entry.
        long pending = source.stream().filter(row -> !RETENTION_STATUS_COMPLETE.equals(computeDocumentStatus(row.documentId()))).count();
        long pendingLinks = source.stream().filter(row -> RETENTION_STATUS_PENDING_LINK.equals(computeDocumentStatus(row.documentId()))).count();
        // For example, 5 rows with 2 not complete, one of them pending link, give "⚠ 2
        // comprobante(s) requieren revisión · 1 sin documento sustento". Zero pending shows the
        // all-clear text.
        retentionMessageLabel.setText(pending == 0 ? "Sin retenciones pendientes" : "⚠ " + pending + " comprobante(s) requieren revisión" + (pendingLinks > 0 ? " · " + pendingLinks + " sin documento sustento" : ""));
    }

    /**
     * Returns the cached status or computes it once. The checks run in priority order: pending
     * code, then pending review, then pending link, then complete. If the computation throws,
     * nothing is stored, and the next call tries again.
     */
    private String computeDocumentStatus(long documentId) {
        return documentNames.computeIfAbsent(documentId, id -> {
            List<SriRetentionLine> lines = auxRepository.retentionLines(id);
            // Una línea RENTA (taxCode=1) sin código de retención deja el comprobante pendiente de código.
            if (lines.stream().anyMatch(line -> "1".equals(line.taxCode()) && orEmpty(line.retentionCode()).isBlank())) {
                return RETENTION_STATUS_PENDING_CODE;
            }
            // A retention with no RENTA line at all is what can trigger the review status below.
            boolean hasIncomeRetention = lines.stream().anyMatch(line -> "1".equals(line.taxCode()));
            SriEmittedDocument retentionDocument = documentRepository.findById(id).orElse(null);
            // Review applies only to a retention receipt whose integrity status is PDF_ONLY
            // (compared case-insensitively), that has no RENTA line, and that has not been
            // confirmed as having no income retention. For example, a PDF-only receipt with only
            // IVA lines stays in review until that confirmation is recorded.
            if (retentionDocument != null && retentionDocument.documentType() == SriDocumentType.COMPROBANTE_RETENCION
                    && "PDF_ONLY".equalsIgnoreCase(orEmpty(retentionDocument.integrityStatus()))
                    && !hasIncomeRetention
                    && !auxRepository.isIncomeReviewConfirmedNoIncome(id)) {
                return RETENTION_STATUS_PENDING_REVIEW;
            }
            // Only documents with direction EMITIDO can be pending link. For other directions, or
            // when there are no lines, unlinked support data does not hold the document back.
            if (retentionDocument != null
                    && "EMITIDO".equalsIgnoreCase(orEmpty(retentionDocument.direction()))
                    && !lines.isEmpty()
                    && lines.stream().anyMatch(line -> !isLineLinked(line))) {
                return RETENTION_STATUS_PENDING_LINK;
            }
            // Also reached when the document is not found in documentRepository, provided no RENTA
            // line lacks a code.
            return RETENTION_STATUS_COMPLETE;
        });
    }

    /**
     * Gives the status for a single line using only the code and link checks. Unlike
     * computeDocumentStatus, it ignores direction and the PDF_ONLY review rule, and it returns an
     * empty string for null.
     */
    private String lineStatus(SriRetentionLine line) {
        if (line == null) {
            return "";
        }
        if ("1".equals(line.taxCode()) && orEmpty(line.retentionCode()).isBlank()) {
            return RETENTION_STATUS_PENDING_CODE;
        }
        if (!isLineLinked(line)) {
            return RETENTION_STATUS_PENDING_LINK;
        }
        return RETENTION_STATUS_COMPLETE;
    }

    /**
     * A line counts as linked only when the support establishment, issue point and sequential each
     * keep at least one digit after non-digits are removed. For example, "001", "-" and "123"
     * fail, because "-" becomes empty.
     */
    private boolean isLineLinked(SriRetentionLine line) {
        if (line == null) {
            return false;
        }
        return !digitsOnly(line.supportEstablishment()).isBlank()
                && !digitsOnly(line.supportIssuePoint()).isBlank()
                && !digitsOnly(line.supportSequential()).isBlank();
    }

    /**
     * Removes every non-digit character, so "001-A" becomes "001".
     */
    private String digitsOnly(String value) {
        return orEmpty(value).replaceAll("\\D", "");
    }

    /**
     * Runs the review action on the selected retention row, or warns when nothing is selected.
     */
    private void reviewSelectedRetention() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        reviewRetention(row);
    }

    /**
     * Runs the recovery action on the selected retention row, or warns when nothing is selected.
     */
    private void recoverSelectedRetention() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        recoverRetention(row);
    }

    /**
     * Runs the linking action on the selected retention row, or warns when nothing is selected.
     */
    private void linkSelectedSupport() {
        SriRetentionReportRow row = retentionReportTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una retención.");
            return;
        }
        linkSupportDocument(row);
    }

    /**
     * Muestra un selector de comprobantes ya importados y vincula uno solo
     * a todas las líneas RENTA/IVA del comprobante de retención.
     */
    private boolean linkSupportDocument(SriRetentionReportRow row) {
        // Returns true only when a support document was chosen and the repository update finished.
        // Every early exit returns false and writes nothing.
        if (row == null) {
            return false;
        }
        // Linking needs existing lines, because the update below rewrites the support fields on
        // the lines already stored for this document.
        if (auxRepository.retentionLines(row.documentId()).isEmpty()) {
            showAlert(Alert.AlertType.WARNING,
                    "El comprobante todavía no tiene líneas de retención para vincular. "
                            + "Primero agregue o recupere la retención de RENTA/IVA.");
            return false;
        }
        // A null result means no candidates were found (the user was already warned) or the dialog
        // was cancelled.
        SriEmittedDocument selected = pickSupportDocument(row);
        if (selected == null) {
            return false;
        }
        // A document with no type is linked as type "01".
        String supportType = selected.documentType() == null ? "01" : selected.documentType().code();
        // LocalDate.toString gives ISO yyyy-MM-dd. A missing date is stored as an empty string.
        String supportDate = selected.issueDate() == null ? "" : selected.issueDate().toString();
        try {
            auxRepository.updateRetentionSupportForDocument(
                    row.documentId(),
                    supportType,
                    orEmpty(selected.establishment()),
                    orEmpty(selected.issuePoint()),
                    orEmpty(selected.sequential()),
                    supportDate
            );
            // The cache entry must be removed before the reload, or the row would keep its old
            // pending-link status.
            documentNames.remove(row.documentId());
            reportsPending = true;
            retentionsPending = true;
            // Reloading runs only after the update, so the views read the new support fields.
            loadRetentionLines(row);
            loadReports(false);
            showAlert(Alert.AlertType.INFORMATION,
                    "Documento sustento vinculado correctamente.\n\n"
                            + selected.documentNumber() + " · "
                            + (selected.issueDate() == null ? "sin fecha" : selected.issueDate()) + "\n"
                            + orEmpty(selected.issuerName())
                            + "\n\nTodas las líneas de esta retención quedaron asociadas al mismo documento "
                            + "para que RENTA e IVA pasen a la compra correspondiente en el ATS.");
            return true;
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible vincular el documento sustento: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Opens a modal picker of possible support documents for a retention. Returns the chosen
     * document, or null when there are no candidates or the user cancels.
     */
    private SriEmittedDocument pickSupportDocument(SriRetentionReportRow row) {
        SriEmittedDocument retention = documentRepository.findById(row.documentId()).orElse(null);
        // The company selected in the combo box takes priority over the agent id stored on the row
        // when choosing whose documents to list.
        String agentId = companyCombo.getValue() != null
                ? orEmpty(companyCombo.getValue().primaryId())
                : orEmpty(row.agentId());
        // The retention's subject, matched against the supplier of each candidate.
        String subjectRuc = orEmpty(row.subjectId());
        // Taken from the retention's own issue date. It is null when the retention or its date is
        // missing, which turns off both the period filter and the closeness ranking below.
        LocalDate period = retention == null ? null : retention.issueDate();

        // Only tax documents with an id can be candidates. The list is built once, and the dialog
        // filters only narrow it, never query again.
        List<SriEmittedDocument> fullCandidates = documentRepository.listForCompany(agentId)
                .stream()
                .filter(doc -> doc != null && doc.id() != null)
                .filter(doc -> doc.documentType() != null && doc.documentType().isTaxDocument())
                .filter(doc -> {
                    // For received documents, the supplier is the issuer, so
                    // EcuadorIdMatcher.matches compares the subject against issuerRuc.
                    if ("RECIBIDO".equalsIgnoreCase(orEmpty(doc.direction()))) {
                        return EcuadorIdMatcher.matches(subjectRuc, doc.issuerRuc());
                    }
                    // For a purchase liquidation the company issued itself, the supplier is the
                    // recipient, so the subject is compared against recipientId.
                    if ("EMITIDO".equalsIgnoreCase(orEmpty(doc.direction()))
                            && doc.documentType() == SriDocumentType.LIQUIDACION_COMPRA) {
                        return EcuadorIdMatcher.matches(subjectRuc, doc.recipientId());
                    }
                    // Every other combination of direction and type is excluded, even when the ids
                    // would match.
                    return false;
                })
                .toList();

        // An empty list is reported before the dialog is built, and null is returned at once.
        if (fullCandidates.isEmpty()) {
            showAlert(Alert.AlertType.WARNING,
                    "No se encontraron facturas recibidas ni liquidaciones de compra emitidas del sujeto "
                            + subjectRuc + " en Documentos Tributarios.\n\n"
                            + "Importe primero el documento sustento o revise que la identificación del proveedor coincida.");
            return null;
        }

        Dialog<SriEmittedDocument> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Tributa · Seleccionar documento sustento");
        ButtonType attachButton = new ButtonType("Vincular documento", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(attachButton, ButtonType.CANCEL);
        // A zero minimum size lets the pane shrink below the preferred size of its content.
        dialog.getDialogPane().setPrefSize(1030, 650);
        dialog.getDialogPane().setMinSize(0, 0);

        Label title = new Label("Seleccione el documento sustento de la retención " + row.establishment() + "-" + row.issuePoint() + "-" + row.sequential());
        title.getStyleClass().add("page-title");
        Label help = new Label("Se muestran facturas recibidas y liquidaciones de compra emitidas vinculadas al mismo proveedor. Por defecto se priorizan los documentos del mismo período. Contafácil no vincula automáticamente: confirme el comprobante correcto.");
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        CheckBox allPeriods = new CheckBox("Mostrar todos los períodos");
        CheckBox allTypes = new CheckBox("Mostrar otros tipos de sustento");
        TextField search = new TextField();
        search.setPromptText("Buscar por número, proveedor o RUC…");
        search.setPrefWidth(430);

        TableView<SriEmittedDocument> table = new TableView<>();
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No hay documentos que coincidan con el filtro."));
        TableColumn<SriEmittedDocument, String> date = new TableColumn<>("Fecha");
        date.setCellValueFactory(cell -> dateCellValue(cell));
        date.setPrefWidth(95);
        TableColumn<SriEmittedDocument, String> num = new TableColumn<>("Documento");
        num.setCellValueFactory(cell -> documentCellValue(cell));
        num.setPrefWidth(155);
        TableColumn<SriEmittedDocument, String> type = new TableColumn<>("Tipo");
        type.setCellValueFactory(cell -> typeCellValue(cell));
        type.setPrefWidth(145);
        TableColumn<SriEmittedDocument, String> ruc = new TableColumn<>("RUC proveedor");
        ruc.setCellValueFactory(cell -> rucCellValue(cell));
        ruc.setPrefWidth(120);
        TableColumn<SriEmittedDocument, String> provider = new TableColumn<>("Proveedor");
        provider.setCellValueFactory(cell -> providerCellValue(cell));
        provider.setPrefWidth(240);
        TableColumn<SriEmittedDocument, String> base = new TableColumn<>("Base / subtotal");
        base.setCellValueFactory(cell -> baseCellValue(cell));
        base.setPrefWidth(105);
        TableColumn<SriEmittedDocument, String> iva = new TableColumn<>("IVA");
        iva.setCellValueFactory(cell -> vatCellValue(cell));
        iva.setPrefWidth(90);
        TableColumn<SriEmittedDocument, String> total = new TableColumn<>("Total");
        total.setCellValueFactory(cell -> totalCellValue(cell));
        total.setPrefWidth(100);
        table.getColumns().addAll(date, num, type, ruc, provider, base, iva, total);

        // Rebuilds the table from fullCandidates on every change, so the three filters combine
        // freshly each time. The search looks only at documentNumber, issuerRuc and issuerName,
        // lowercased with Locale.ROOT.
        Runnable applyFilters = () -> {
            String text = orEmpty(search.getText()).trim().toLowerCase(Locale.ROOT);
            List<SriEmittedDocument> filtered = fullCandidates.stream()
                    .filter(doc -> allPeriods.isSelected() || period == null
                            || (doc.issueDate() != null && YearMonth.from(doc.issueDate()).equals(YearMonth.from(period))))
                    .filter(doc -> allTypes.isSelected() || doc.documentType() == SriDocumentType.FACTURA
                            || doc.documentType() == SriDocumentType.LIQUIDACION_COMPRA)
                    .filter(doc -> text.isBlank()
                            || (orEmpty(doc.documentNumber()) + " " + orEmpty(doc.issuerRuc()) + " " + orEmpty(doc.issuerName())).toLowerCase(Locale.ROOT).contains(text))
                    // Primero el mismo período, luego la fecha más cercana y al final la más reciente.
                    .sorted((a, b) -> {
                        // When a period is known, documents from the same year and month come
                        // first. Next come documents closest in days, for example 2 days away
                        // before 10 days away. Documents without a date get distance
                        // Long.MAX_VALUE, which puts them last.
                        if (period != null) {
                            boolean aSamePeriod = a.issueDate() != null && YearMonth.from(a.issueDate()).equals(YearMonth.from(period));
                            boolean bSamePeriod = b.issueDate() != null && YearMonth.from(b.issueDate()).equals(YearMonth.from(period));
                            if (aSamePeriod != bSamePeriod) {
                                return aSamePeriod ? -1 : 1;
                            }
                            long ad = a.issueDate() == null ? Long.MAX_VALUE : Math.abs(a.issueDate().toEpochDay() - period.toEpochDay());
                            long bd = b.issueDate() == null ? Long.MAX_VALUE : Math.abs(b.issueDate().toEpochDay() - period.toEpochDay());
                            if (ad != bd) {
                                return Long.compare(ad, bd);
                            }
                        }
                        // Remaining ties, and every comparison when the period is null, sort
                        // newest first. A missing date is treated as LocalDate.MIN, so it sorts to
                        // the end.
                        LocalDate da = a.issueDate() == null ? LocalDate.MIN : a.issueDate();
                        LocalDate db = b.issueDate() == null ? LocalDate.MIN : b.issueDate();
                        return db.compareTo(da);
                    })
                    .toList();
            table.getItems().setAll(filtered);
            // When exactly one document is left, it is selected for the user, which also enables
            // the attach button.
            if (filtered.size() == 1) {
                table.getSelectionModel().select(0);
            }
        };
        // Every change to the search box or either checkbox hands applyFilters to its handler.
        search.textProperty().addListener((obs, oldValue, newValue) -> onSupportSearchChanged(applyFilters, obs, oldValue, newValue));
        allPeriods.setOnAction(event -> onAllPeriodsToggled(applyFilters, event));
        allTypes.setOnAction(event -> onAllTypesToggled(applyFilters, event));
        // Fills the table once before the dialog is shown, so the same-period and main-type
        // defaults apply right away.
        applyFilters.run();

        HBox filters = new HBox(12, new Label("Buscar"), search, allPeriods, allTypes);
        filters.setAlignment(Pos.CENTER_LEFT);
        Label bottomHelp = new Label("Consejo: revise fecha, número y valores de la factura. Al vincular, el mismo documento sustento se aplicará a todas las líneas RENTA/IVA de este comprobante de retención.");
        bottomHelp.setWrapText(true);
        bottomHelp.getStyleClass().add("section-help");
        VBox content = new VBox(10, title, help, filters, table, bottomHelp);
        content.setPadding(new Insets(12));
        VBox.setVgrow(table, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        Node okButton = dialog.getDialogPane().lookupButton(attachButton);
        // The attach button stays disabled while no row is selected, so the attach path always has
        // a table selection to use.
        okButton.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());
        table.setOnMouseClicked(event -> onSupportTableClicked(table, okButton, event));
        // supportDocumentResult receives the pressed button and the table. An empty Optional from
        // showAndWait becomes null below, which the caller treats as a cancel.
        dialog.setResultConverter(button -> supportDocumentResult(attachButton, table, button));
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Returns the supplier id: the recipient for an emitted purchase liquidation, otherwise the
     * issuer. A null document goes down the issuer branch with a null value.
     */
    private String counterpartyId(SriEmittedDocument document) {
        if (document != null && document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                && "EMITIDO".equalsIgnoreCase(orEmpty(document.direction()))) {
            return orEmpty(document.recipientId());
        }
        return orEmpty(document == null ? null : document.issuerRuc());
    }

    /**
     * Returns the supplier name using the same rule as counterpartyId.
     */
    private String counterpartyName(SriEmittedDocument document) {
        if (document != null && document.documentType() == SriDocumentType.LIQUIDACION_COMPRA
                && "EMITIDO".equalsIgnoreCase(orEmpty(document.direction()))) {
            return orEmpty(document.recipientName());
        }
        return orEmpty(document == null ? null : document.issuerName());
    }

    /**
     * Builds a template RENTA line for recovery: a zero id, taxCode "1", an empty retention code
     * and zero numeric values.
     */
    private SriRetentionLine buildRetentionLine(SriRetentionReportRow row) {
        List<SriRetentionLine> existingLines = auxRepository.retentionLines(row.documentId());
        // The support fields come from the first stored line when one exists, so a recovered line
        // keeps the link already made. Otherwise they come from the report row.
        SriRetentionLine first = existingLines.isEmpty() ? null : existingLines.get(0);
        // Each field falls back separately on the same source choice, so the five support values
        // always come from one place, either the first line or the row.
        String supportType = first != null ? orEmpty(first.supportType()) : orEmpty(row.supportType());
        String supportEstablishment = first != null ? orEmpty(first.supportEstablishment()) : orEmpty(row.supportEstablishment());
        String supportIssuePoint = first != null ? orEmpty(first.supportIssuePoint()) : orEmpty(row.supportIssuePoint());
        String supportSequential = first != null ? orEmpty(first.supportSequential()) : orEmpty(row.supportSequential());
        String supportDate = first != null ? orEmpty(first.supportDate()) : orEmpty(row.supportDate());

        // With taxCode "1" and a blank retention code, this line would make computeDocumentStatus
        // return PENDIENTE DE CÓDIGO until a code is set.
        return new SriRetentionLine(
                0L,
                row.documentId(),
                0,
                supportType,
                supportEstablishment,
                supportIssuePoint,
                supportSequential,
                supportDate,
                "1",
                "",
                0.0d,
                0.0d,
                0.0d
        );
    }

    private void recoverRetention(SriRetentionReportRow initialRow) {
        if (initialRow == null) {
            return;
        }
        // The template line is passed to classifyRetentionLine, and its boolean result decides
        // whether anything was recovered.
        boolean recovered = classifyRetentionLine(initialRow, buildRetentionLine(initialRow));
        // The cache entry is removed and the views reloaded only after a successful recovery, in
        // the same order as the linking path. A false result leaves the cache and views as they
        // were.
        if (recovered) {
            documentNames.remove(initialRow.documentId());
            reportsPending = true;
            retentionsPending = true;
            loadRetentionLines(initialRow);
            loadReports(false);
        }
    }

}

/*
 * Shows a company's SRI document history for a chosen year, month or semester as a JavaFX VBox. It
 * also lets the user mark which commercial documents count toward Formulario 104 and the ATS. The
 * year, month and view combos, plus periodMode, together decide the date range used by every
 * period query and the chip strip that shows per-month document counts. Lookups of VAT breakdowns,
 * document metadata, declaration status and concept assignments are cached per document id. Edits
 * clear the affected cache entries, and dispose clears everything. Bulk omit and include actions
 * need a company to be chosen and companySelected to be true.
 */
package com.pritelor.taxengine.modules.sri.ui;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentMeta;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The pane owns its repositories and tables for its whole life. dispose resets its state instead
 * of rebuilding the node.
 */
public final class SriHistoryPane extends VBox {

    private final Stage ownerStage;
    final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriDeclarationConfigService declarationConfigService = new SriDeclarationConfigService();
    private final SriDeclarationRepository declarationRepository = new SriDeclarationRepository();

    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();

    private final ComboBox<Integer> yearCombo = new ComboBox<>();
    private final ComboBox<String> monthCombo = new ComboBox<>();
    private final ComboBox<String> viewCombo = new ComboBox<>();
    /**
     * Semester selector used by selectedRange, periodLabel and the chip highlight. Month
     * selections also update it, so switching to the Semestre view lands on the half that contains
     * the last chosen month.
     */
    private int periodMode = 1; // 1 = 01-06, 2 = 07-12
    private final FlowPane monthStrip = new FlowPane(6, 6);

    /**
     * Waits 280 ms after the last restart before firing. dispose stops it so a pending run does
     * not fire after teardown.
     */
    private final PauseTransition debounceTimer = new PauseTransition(Duration.millis(280));
    private int pageIndex = 0;
    /**
     * dispose increments this together with loadGeneration, so any value captured before disposal
     * no longer matches the current counter.
     */
    private long generation = 0L;

    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    private final TableView<SriDocumentLine> documentLineTable = new TableView<>();
    private final TableView<SriAdditionalField> additionalFieldsTable = new TableView<>();

    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    private final TableView<SriRetentionLine> retentionLineTable = new TableView<>();

    private final TableView<SriReportService.DocumentMonthlySummary> documentMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionMonthlySummary> retentionMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionSourceSummary> retentionSourceTable = new TableView<>();
    private final TableView<SriReportService.RetentionVatSummary> retentionVatTable = new TableView<>();
    private final TableView<SriReportService.VatRateSummary> vatRateTable = new TableView<>();
    private final TableView<SriReportService.CounterpartySummary> counterpartyTable = new TableView<>();

    /**
     * Filled lazily through computeIfAbsent in vatBreakdown. A document's tax totals are fetched
     * at most once until clearCaches runs.
     */
    private final Map<Long, SriVatBreakdown> vatBreakdownByDocument = new HashMap<>();
    private final Map<Long, SriDocumentMeta> documentMetaById = new HashMap<>();
    /**
     * Holds declaration status text per document. editDeclaration drops an entry after a
     * successful save so the next render reads the stored status again.
     */
    private final Map<Long, String> statusByDocument = new HashMap<>();
    private final Map<Long, Map<SriDeclarationConfigService.Concept, String>> assignmentsByDocument = new HashMap<>();
    /**
     * Ids the user has unticked for 104/ATS. isIncludedFor104Ats reads only this set, so anything
     * absent from it counts as included.
     */
    private final Set<Long> excludedDocumentIds = new HashSet<>();

    /**
     * Insertion order is kept so applyColumnVisibility visits columns in the order they were added
     * to the table.
     */
    private final Map<String, TableColumn<SriEmittedDocument, ?>> columnsByKey = new LinkedHashMap<>();

    private final TabPane tabPane = new TabPane();
    private final Tab documentsTab = new Tab("Comprobantes / físicos / NC / ND / liquidaciones / guías");

    private SriDocumentRepository.DocumentQuery currentQuery;
    /**
     * Reset to EMPTY rather than null by dispose, so readers never have to null-check it.
     */
    private SriDocumentRepository.QuerySummary querySummary = SriDocumentRepository.QuerySummary.EMPTY;
    private long queryVersion = 0L;
    /**
     * Guards the bulk 104/ATS actions. They refuse to run until a period has been loaded for the
     * chosen company.
     */
    private boolean companySelected = false;
    private long loadGeneration = 0L;

    /**
     * Bundles every report list into one value so all report tables can be filled from a single
     * result.
     */
    private record ReportData(List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterparties,
            List<SriReportService.VatRateSummary> vatRates,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat) {
    }

    private record DocumentRow(String type, String document, String ruc, String counterparty, String issueDate,
            String detail, String status) {
    }

    record ValueList(List<String> values) {
    }

    record CompanyIssue(String ruc, String name, String reason) {
    }

    final boolean isIncludedFor104Ats(SriEmittedDocument document) {
        // A null document, or one without an id, is reported as included because it cannot appear
        // in the exclusion set.
        return document == null || document.id() == null || !excludedDocumentIds.contains(document.id());
    }

    /**
     * Persists the flag first, then mirrors it in excludedDocumentIds. The redraw and summary
     * refresh come last so they see the new state. Documents without an id are ignored.
     */
    private void setIncludedFor104Ats(SriEmittedDocument document, boolean included) {
        if (document == null || document.id() == null) return;
        declarationRepository.setIncludedFor104Ats(document.id(), included);
        if (included) {
            excludedDocumentIds.remove(document.id());
        } else {
            excludedDocumentIds.add(document.id());
        }
        documentTable.refresh();
        refreshDeclarationSummary();
    }

    /** Recipient identified by a 10-digit cédula or by subject id type "05". */
    private boolean isIssuedToCedula(SriEmittedDocument document) {
        if (document == null) return false;
        // Non-digits are stripped before the length test. For example, "12-345-678-90" becomes ten
        // digits and matches even when the subject type is blank.
        String recipient = orEmpty(document.recipientId()).replaceAll("\\D", "");
        // Reads the subject id type from cached metadata. A document without an id gets the blank
        // placeholder meta, so it can only match through the recipient length.
        String buyerType = orEmpty(documentMeta(document).subjectIdType()).replaceAll("\\D", "");
        return recipient.length() == 10 || "05".equals(buyerType);
    }

    private void omitCedulaPurchases() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa y cargue el período.");
            return;
        }
        LocalDate[] range = selectedRange();
        // Re-queries the full selected range rather than the visible page. It keeps received tax
        // documents issued to a cédula, and distinct() removes repeated ids.
        List<Long> ids = documentRepository.listForCompanyPeriod(company.primaryId(), range[0], range[1]).stream()
                .filter(document -> document.id() != null
                && "RECIBIDO".equalsIgnoreCase(orEmpty(document.direction()))
                && isTaxDocument(document) && isIssuedToCedula(document))
                .map(SriEmittedDocument::id).distinct().toList();
        if (ids.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "No se encontraron compras recibidas emitidas a una cédula en el período seleccionado.");
            return;
        }
        ButtonType omit = new ButtonType("Omitir " + ids.size() + " documentos",
                ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Se desmarcarán " + ids.size()
                + " compras recibidas identificadas con cédula. Dejarán de participar en el Formulario 104 y en "
                + "la base automática del ATS. Los documentos y XML permanecerán registrados y podrán volver a "
                + "activarse con su casilla.", omit, ButtonType.CANCEL);
        alert.initOwner(ownerStage);
        alert.setHeaderText("Omitir compras con cédula de 104 / ATS");
        // Closing the dialog or pressing Cancel both resolve to CANCEL. Only the custom omit
        // button proceeds.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) != omit) {
            return;
        }
        // All matched ids are written as excluded in one repository call, and then the declaration
        // summary is recomputed.
        declarationRepository.setIncludedFor104Ats(ids, false);
        refreshDeclarationSummary();
        showAlert(Alert.AlertType.INFORMATION, "Documentos omitidos de 104 / ATS: " + ids.size() + ".");
    }

    private void includeAllTaxDocuments() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa y cargue el período.");
            return;
        }
        LocalDate[] range = selectedRange();
        List<Long> ids = documentRepository.listForCompanyPeriod(company.primaryId(), range[0], range[1]).stream()
                .filter(document -> document.id() != null && isTaxDocument(document))
                .map(SriEmittedDocument::id).distinct().toList();
        // An empty period returns silently, unlike the omit action, which shows an information
        // alert.
        if (ids.isEmpty()) {
            return;
        }
        // Re-includes every tax document in the range, including any the user had omitted one by
        // one.
        declarationRepository.setIncludedFor104Ats(ids, true);
        refreshDeclarationSummary();
        showAlert(Alert.AlertType.INFORMATION, "Todos los comprobantes comerciales del período quedaron considerados para Formulario 104 y ATS.");
    }

    final boolean isTaxDocument(SriEmittedDocument document) {
        return document != null && document.documentType() != null
                && document.documentType().isTaxDocument();
    }

    private TableColumn<SriEmittedDocument, Boolean> createIncludedColumn() {
        TableColumn<SriEmittedDocument, Boolean> column = new TableColumn<>("Considerar 104 / ATS");
        column.setPrefWidth(130);
        // Both the value and the cell rendering are delegated, so the checkbox state and its
        // toggling stay in those helpers.
        column.setCellValueFactory(features -> includedCellValue(features));
        column.setCellFactory(col -> createIncludedCell(col));
        return column;
    }

    private void editSelectedDeclaration() {
        // The selection is read from documentTable, so another tab being open would make the
        // selection meaningless to the user.
        if (tabPane.getSelectionModel().getSelectedItem() != documentsTab) {
            showAlert(Alert.AlertType.WARNING, "Abra la pestaña de comprobantes y seleccione un solo documento.");
            return;
        }
        List<SriEmittedDocument> selected = new ArrayList<>(
                documentTable.getSelectionModel().getSelectedItems());
        if (selected.size() != 1) {
            showAlert(Alert.AlertType.WARNING,
                    "Seleccione exactamente un comprobante para editar sus campos de declaración.");
            return;
        }
        editDeclaration(selected.get(0));
    }

    private void editDeclaration(SriEmittedDocument document) {
        if (document == null) {
            return;
        }
        // Non-tax types have no 104 classification, so the dialog is never opened for them.
        if (document.documentType() == null || !document.documentType().isTaxDocument()) {
            showAlert(Alert.AlertType.WARNING,
                    "Este tipo de documento no usa la clasificación del Formulario 104.");
            return;
        }
        // The dialog result is true only when changes were saved. Status and assignments are then
        // evicted so they reload, while the VAT breakdown and metadata stay cached.
        if (SriDeclarationEditDialog.show(ownerStage, document, vatBreakdown(document))) {
            statusByDocument.remove(document.id());
            assignmentsByDocument.remove(document.id());
            documentTable.refresh();
            refreshDeclarationSummary();
        }
    }

    private SriVatBreakdown vatBreakdown(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            return SriVatBreakdown.ZERO;
        }
        // The first call per id queries the tax totals and converts them. Later calls return the
        // stored breakdown.
        return vatBreakdownByDocument.computeIfAbsent(document.id(),
                id -> SriVatBreakdown.from(auxRepository.taxTotals(id)));
    }

    private SriDocumentMeta documentMeta(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            // Placeholder with id 0 and blank text fields, so callers can read fields without null
            // checks. It is built fresh each time and never cached.
            return new SriDocumentMeta(0L, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 0d);
        }
        return documentMetaById.computeIfAbsent(document.id(), auxRepository::documentMeta);
    }

    private String declarationStatus(SriEmittedDocument document) {
        if (document == null || document.id() == null) {
            return "PENDIENTE";
        }
        if (document.documentType() == null || !document.documentType().isTaxDocument()) {
            return "NO APLICA";
        }
        // Tax documents look up their status once per id and reuse it until editDeclaration or
        // clearCaches drops it.
        return statusByDocument.computeIfAbsent(document.id(),
                id -> declarationRepository.statusFor(id, document.documentType()));
    }

    /** Assigned code for the concept, or the configured default; empty when the concept has no base. */
    private String conceptCode(SriEmittedDocument document, SriDeclarationConfigService.Concept concept) {
        // Bases at or below 1e-7 count as zero, so a base of 0.00000005 yields "" and skips the
        // assignment lookup entirely.
        if (document == null || document.id() == null || conceptBase(vatBreakdown(document), concept) <= 0.0000001d) {
            return "";
        }
        Map<SriDeclarationConfigService.Concept, String> assignments = assignmentsByDocument.get(document.id());
        // Loads assignments on demand for this one document when no earlier batch load covered it.
        if (assignments == null) {
            loadAssignments(List.of(document));
            assignments = assignmentsByDocument.get(document.id());
        }
        String value = assignments == null ? null : assignments.get(concept);
        // A blank stored value falls through to the configured default, just like a missing one.
        if (value != null && !value.isBlank()) {
            return value;
        }
        // The default code depends on the year. A document without an issue date uses the current
        // year.
        int year = document.issueDate() == null ? LocalDate.now().getYear() : document.issueDate().getYear();
        return declarationConfigService.defaultCode(
                orEmpty(document.companyRuc()), year, orEmpty(document.direction()),
                document.documentType(), concept);
    }

    private double conceptBase(SriVatBreakdown taxes, SriDeclarationConfigService.Concept concept) {
        // Exhaustive switch over Concept: each concept reads its matching base from the breakdown,
        // and conceptCode uses that base to decide whether a code applies.
        return switch (concept) {
            case BASE0 -> taxes.base0();
            case NO_OBJECT -> taxes.noObjectBase();
            case EXEMPT -> taxes.exemptBase();
            case BASE5 -> taxes.base5();
            case BASE8 -> taxes.base8();
            case BASE12 -> taxes.base12();
            case BASE15 -> taxes.base15();
            case OTHER -> taxes.otherBase();
        };
    }

    private void addDocumentColumn(String key, TableColumn<SriEmittedDocument, ?> column) {
        // Registering under a key lets applyColumnVisibility show or hide the column from
        // configuration.
        columnsByKey.put(key, column);
        documentTable.getColumns().add(column);
    }

    private void applyColumnVisibility() {
        // Reloads configuration before reading visibility so settings saved elsewhere take effect
        // on this call.
        declarationConfigService.reload();
        for (var entry : columnsByKey.entrySet()) {
            entry.getValue().setVisible(declarationConfigService.isColumnVisible(entry.getKey()));
        }
        documentTable.refresh();
        documentTable.requestLayout();
    }

    private void addPhysicalDocument() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) {
            showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa.");
            return;
        }
        // A null id opens the dialog for a new document. It returns the month of the saved
        // document, or null when nothing was saved.
        LocalDate month = SriPhysicalDocumentDialog.show(ownerStage, company, null);
        if (month != null) {
            // Jumps the selectors to the saved document's month before reloading, so the new or
            // edited row is in range.
            showPeriodOf(month);
            reloadPeriod();
        }
    }

    private void editPhysicalDocument() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        SriEmittedDocument selected = selectedDocument();
        if (company == null || selected == null) {
            return;
        }
        // Only manually entered documents can be changed in this dialog. Rows imported from files
        // are rejected with a warning.
        if (!isPhysicalDocument(selected)) {
            showAlert(Alert.AlertType.WARNING,
                    "El registro seleccionado proviene de XML/PDF y no se edita como documento físico.");
            return;
        }
        LocalDate month = SriPhysicalDocumentDialog.show(ownerStage, company, selected.id());
        if (month != null) {
            showPeriodOf(month);
            reloadPeriod();
        }
    }

    private boolean isPhysicalDocument(SriEmittedDocument document) {
        String source = orEmpty(document == null ? null : document.sourceFormat()).toUpperCase(Locale.ROOT);
        // Accepts the source spelled with or without the accent. The uppercasing uses Locale.ROOT
        // so the result does not depend on the user's locale.
        return source.contains("FISICO") || source.contains("FÍSICO")
                || "FISICO_MANUAL".equalsIgnoreCase(orEmpty(document == null ? null : document.integrityStatus()));
    }

    public void dispose() {
        // Counters are bumped and the timer stopped before any state is cleared.
        generation++;
        loadGeneration++;
        debounceTimer.stop();
        companySelected = false;
        currentQuery = null;
        querySummary = SriDocumentRepository.QuerySummary.EMPTY;
        queryVersion = 0L;
        pageIndex = 0;

        // Cached lookups are emptied before the tables so that no redraw can refill them from
        // stale rows.
        clearCaches();
        documentTable.getItems().clear();
        documentLineTable.getItems().clear();
        additionalFieldsTable.getItems().clear();
        retentionReportTable.getItems().clear();
        retentionLineTable.getItems().clear();
        documentMonthlyTable.getItems().clear();
        retentionMonthlyTable.getItems().clear();
        retentionSourceTable.getItems().clear();
        retentionVatTable.getItems().clear();
        vatRateTable.getItems().clear();
        counterpartyTable.getItems().clear();

        // The company selection is cleared last and companySelected is already false, so bulk
        // actions stay blocked after disposal.
        companyCombo.getSelectionModel().clearSelection();
        companyCombo.setValue(null);
    }

    private void selectLatestPeriod() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) {
            return;
        }
        // Moves to the company's latest period with data, or to the current month if there is
        // none. Month index is month minus one, so August selects index 7 and sets periodMode 2.
        documentRepository.latestPeriodForCompany(company.primaryId())
                .ifPresentOrElse(period -> {
                    viewCombo.setValue("Mes");
                    yearCombo.setValue(period.getYear());
                    monthCombo.getSelectionModel().select(period.getMonthValue() - 1);
                    periodMode = period.getMonthValue() <= 6 ? 1 : 2;
                }, () -> {
                    viewCombo.setValue("Mes");
                    yearCombo.setValue(LocalDate.now().getYear());
                    monthCombo.getSelectionModel().select(LocalDate.now().getMonthValue() - 1);
                    periodMode = LocalDate.now().getMonthValue() <= 6 ? 1 : 2;
                });
    }

    private void showPeriodOf(LocalDate month) {
        if (month == null) {
            return;
        }
        viewCombo.setValue("Mes");
        yearCombo.setValue(month.getYear());
        monthCombo.getSelectionModel().select(month.getMonthValue() - 1);
        periodMode = month.getMonthValue() <= 6 ? 1 : 2;
        // Unlike selectLatestPeriod, this method rebuilds the chips itself so the counts and
        // highlight match the new year.
        rebuildPeriodChips();
    }

    // --- Selector de Tiempo: Año + Mes + Semestre ---------------------------------------------

    private boolean isMonthView() {
        return "Mes".equals(viewCombo.getValue());
    }

    private boolean isSemesterView() {
        return "Semestre".equals(viewCombo.getValue());
    }

    /** Rebuilds the period chips with the number of non-retention documents per month of the year. */
    private void rebuildPeriodChips() {
        if (monthStrip == null) {
            return;
        }
        // With no year chosen, the current year is used, just as in selectedRange and periodLabel.
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        final String[] MONTHS = {"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
        long[] counts = new long[12];
        long total = 0L;
        SriCompanyRepository.Company c = companyCombo.getValue();
        try {
            if (c != null) {
                // Makes one query for the whole year and buckets it by month in memory, rather
                // than making twelve period queries.
                List<SriEmittedDocument> all = documentRepository.listForCompanyPeriod(c.primaryId(), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
                for (SriEmittedDocument d : all) {
                    // Retention receipts and documents without an issue date are left out of every
                    // count.
                    if (d == null || d.documentType() == SriDocumentType.COMPROBANTE_RETENCION) continue;
                    LocalDate dt = d.issueDate();
                    if (dt == null) continue;
                    int mi = dt.getMonthValue() - 1;
                    if (mi < 0 || mi > 11) continue;
                    counts[mi]++;
                    total++;
                }
            }
        } catch (Throwable ignored) {
        }
        List<Button> chips = new ArrayList<>();
        if (isMonthView()) {
            for (int m = 1; m <= 12; m++) {
                final int mm = m;
                Button btn = new Button(String.format(Locale.ROOT, "%02d · %s (%d)", m, MONTHS[m - 1], counts[m - 1]));
                btn.getStyleClass().add("month-chip");
                // User data keys take the form "M:n", "S:1"/"S:2" or "Y". highlightSelectedChip
                // compares against these exact strings.
                btn.setUserData("M:" + m);
                btn.setOnAction(ev -> onMonthChipSelected(mm, ev));
                chips.add(btn);
            }
        } else if (isSemesterView()) {
            // Calcular subtotales por semestre
            long first = 0L;
            long second = 0L;
            // Semester totals are sums of the monthly buckets. For example, counts 3, 0, 2, 0, 0,
            // 1 for January to June show 6 on the first chip.
            for (int i = 0; i < 6; i++) {
                first += counts[i];
            }
            for (int i = 6; i < 12; i++) {
                second += counts[i];
            }
            Button b1 = new Button("SEM 06 · ENE–JUN (" + first + ")");
            b1.getStyleClass().add("month-chip");
            b1.setUserData("S:1");
            b1.setOnAction(ev -> onFirstSemesterChipSelected(ev));
            Button b2 = new Button("SEM 12 · JUL–DIC (" + second + ")");
            b2.getStyleClass().add("month-chip");
            b2.setUserData("S:2");
            b2.setOnAction(ev -> onSecondSemesterChipSelected(ev));
            chips.add(b1);
            chips.add(b2);
        } else {
            // Any view other than Mes or Semestre, including a null view, shows a single
            // whole-year chip.
            Button b = new Button("AÑO COMPLETO (" + total + ")");
            b.getStyleClass().add("month-chip");
            b.setUserData("Y");
            b.setOnAction(ev -> onFullYearChipSelected(ev));
            chips.add(b);
        }
        // setAll replaces the old chips in one change instead of appending to them.
        monthStrip.getChildren().setAll(chips);
        highlightSelectedChip();
    }

    private void highlightSelectedChip() {
        String selectedKey;
        if (isMonthView()) {
            // selectedMonth returns 0 for an unreadable label, giving "M:0", which matches no
            // chip, so nothing is highlighted.
            selectedKey = "M:" + selectedMonth();
        } else if (isSemesterView()) {
            selectedKey = "S:" + periodMode;
        } else {
            selectedKey = "Y";
        }
        for (Node n : monthStrip.getChildren()) {
            if (n instanceof Button b) {
                // The selected style is removed from every chip first so at most one chip carries
                // it.
                b.getStyleClass().remove("month-chip-selected");
                if (Objects.equals(b.getUserData(), selectedKey)) {
                    b.getStyleClass().add("month-chip-selected");
                }
            }
        }
    }

    private int selectedMonth() {
        if (!isMonthView()) {
            return 0;
        }
        String label = monthCombo.getValue();
        // The first two characters must be digits, so a label starting "03" yields 3. A label
        // without leading digits yields 0.
        if (label == null || !label.matches("^\\d{2}.*")) {
            return 0;
        }
        try {
            return Integer.parseInt(label.substring(0, 2));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns a two-element array of start and end dates, both inclusive.
     */
    private LocalDate[] selectedRange() {
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        // The semester view uses only periodMode: mode 1 covers January 1 to June 30, and any
        // other value covers July 1 to December 31.
        if (isSemesterView()) {
            return periodMode == 1
                    ? new LocalDate[]{LocalDate.of(year, 1, 1), LocalDate.of(year, 6, 30)}
                    : new LocalDate[]{LocalDate.of(year, 7, 1), LocalDate.of(year, 12, 31)};
        }
        int month = selectedMonth();
        // A month of 0 means the year view or an unreadable label, and both cover the whole year.
        if (month <= 0) {
            return new LocalDate[]{LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31)};
        }
        // YearMonth handles month lengths, so month 2 of a leap year ends on day 29.
        YearMonth ym = YearMonth.of(year, month);
        return new LocalDate[]{ym.atDay(1), ym.atEndOfMonth()};
    }

    private String periodLabel() {
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        if (isSemesterView()) {
            return periodMode == 1 ? "Semestre 06 · Ene–Jun " + year : "Semestre 12 · Jul–Dic " + year;
        }
        int month = selectedMonth();
        // The month is zero-padded, so month 3 renders as the year followed by "-03". Month 0
        // falls back to the year label.
        return month <= 0 ? "Año " + year : String.format(Locale.ROOT, "%04d-%02d", year, month);
    }

    private VBox labeled(String text, Control control) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        VBox box = new VBox(4, label, control);
        box.setFillWidth(true);
        // An unset preferred width is negative, so the 120 px floor applies. Wider controls keep
        // their own preferred width.
        box.setMinWidth(Math.max(120, control.getPrefWidth()));
        return box;
    }

    private String directionFilter(String tipo) {
        return switch (orEmpty(tipo)) {
            case "Emitidos" -> "EMITIDO";
            case "Recibidos" -> "RECIBIDO";
            default -> "TODOS";
        };
    }
}

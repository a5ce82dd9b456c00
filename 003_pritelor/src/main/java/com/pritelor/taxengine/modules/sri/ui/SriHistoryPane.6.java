/*
 * A JavaFX pane for reviewing emitted SRI documents, with RUC lookups and Excel exports of table
 * contents. Repository queries and official RUC lookups run on daemon background threads through
 * Task, and their succeeded, failed and cancelled handlers update statusLabel and the tables on
 * the FX thread. The RUC table's ValueList rows and the late-authorization DocumentRow rows both
 * reach writeWorkbook, which turns a header list and positional string rows into a one-sheet .xlsx
 * file. selectedDocuments decides which table supplies the current selection, based on whether the
 * retention tab is active, and feeds the detail popup.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentMeta;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class SriHistoryPane extends VBox {

    /**
     * Groups the retention rows and the monthly, counterparty, VAT-rate and retention summary
     * lists from SriReportService into one immutable value.
     */
    private record ReportData(List<SriRetentionReportRow> retentionRows, List<SriReportService.DocumentMonthlySummary> documentMonthly, List<SriReportService.CounterpartySummary> counterpartySummaries, List<SriReportService.VatRateSummary> vatRateSummaries, List<SriReportService.RetentionMonthlySummary> retentionMonthly, List<SriReportService.RetentionSourceSummary> retentionSources, List<SriReportService.RetentionVatSummary> retentionVat) { }

    /**
     * One RUC table row as positional strings: index 0 is the RUC, and the columns follow
     * RucAuditStore.COLUMNS, since the export writes them under those headers and the
     * manual-evidence form labels them that way.
     */
    record ValueList(List<String> values) {
    }

    /**
     * Owner window for every dialog, alert and file chooser opened here, so they stay modal to and
     * centred on it.
     */
    private final Stage ownerStage;
    final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
    private final Label statusLabel = new Label();
    private final TableView<DocumentRow> authorizationsTable = new TableView<>();
    private final TableView<ValueList> rucTable = new TableView<>();
    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    private final TabPane tabPane = new TabPane();
    /**
     * Compared by identity in selectedDocuments to decide whether the selection comes from the
     * retention report or the document table.
     */
    private final Tab retentionTab = new Tab("Retenciones");
    /**
     * loadLateAuthorizations refuses to run unless this is true, even when the combo already holds
     * a company.
     */
    private boolean companySelected = false;

    /**
     * Prompts for a RUC, then shows a progress dialog while FactivaRucLookupService.lookupAudit
     * runs on a daemon thread. The dialog and the task can each end the other: closing or
     * cancelling the dialog cancels a running task, and any task outcome closes the dialog.
     */
    private void lookupManualRuc() {
        TextInputDialog input = new TextInputDialog("");
        input.initOwner(ownerStage);
        input.setTitle("Consulta RUC Manual");
        input.setHeaderText("Consultar un contribuyente en el SRI");
        input.setContentText("RUC (13 dígitos):");

        Optional<String> answer = input.showAndWait();
        if (answer.isEmpty()) {
            return;
        }
        String ruc = answer.get().trim();
        // Needs exactly 13 ASCII digits after trimming. Twelve digits or a hyphen is rejected
        // here, before any dialog or thread is created.
        if (!ruc.matches("[0-9]{13}")) {
            showAlert(Alert.AlertType.WARNING, "Ingrese un RUC válido de 13 dígitos numéricos.");
            return;
        }

        Dialog<FactivaRucLookupService.AuditResult> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Consulta RUC Manual");
        dialog.setHeaderText("Consultando información oficial: " + ruc);
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(38, 38);
        Label status = new Label("Consultando 1 de 1 · RUC " + ruc);
        dialog.getDialogPane().setContent(new HBox(12, progress, status));
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        Task<FactivaRucLookupService.AuditResult> task = new Task<>() {
            @Override
            protected FactivaRucLookupService.AuditResult call() throws Exception {
                return new FactivaRucLookupService().lookupAudit(ruc);
            }
        };
        // Runs when the window is closed. If the task is still running it is cancelled with
        // interruption, so the background call does not keep running after the dialog is gone.
        dialog.setOnCloseRequest(event -> {
            if (!task.isDone()) {
                task.cancel(true);
                statusLabel.setText("Consulta manual cancelada. No se guardó información incompleta.");
            }
        });
        // Covers the Cancel button path. It always returns null because the dialog carries no
        // useful result, and a task that is already done is not touched.
        dialog.setResultConverter(type -> {
            if (type == ButtonType.CANCEL && !task.isDone()) {
                task.cancel(true);
                statusLabel.setText("Consulta manual cancelada.");
            }
            return null;
        });

        // Task handlers run on the FX thread, so closing the dialog and setting the label here
        // need no Platform.runLater.
        task.setOnSucceeded(event -> {
            dialog.setResult(null);
            dialog.close();
            statusLabel.setText("RUC consultado: " + ruc);
        });
        task.setOnFailed(event -> {
            dialog.setResult(null);
            dialog.close();
            statusLabel.setText("La consulta al SRI no se completó. No se incluyeron datos incompletos.");
            showAlert(Alert.AlertType.WARNING, "No se pudo consultar el RUC " + ruc + ": " + task.getException().getMessage());
        });
        // Reached after either dismissal path calls cancel. The isShowing guard avoids closing a
        // dialog that the user has already closed.
        task.setOnCancelled(event -> {
            if (dialog.isShowing()) {
                dialog.setResult(null);
                dialog.close();
            }
        });
        // The non-blocking show() is required: showAndWait() would block here until the dialog
        // closed, and the thread that finishes the task would never start.
        dialog.show();

        Thread thread = new Thread(task, "pritelor-ruc-manual");
        // Daemon so that a slow or hung lookup cannot keep the JVM alive after the application
        // window closes.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same lookup as the manual path, but the RUC comes from column 0 of the selected RUC table
     * row and must pass a confirmation. No progress dialog is shown; only statusLabel reports the
     * start and the outcome.
     */
    private void lookupSelectedRuc() {
        ValueList selected = rucTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero un RUC de la tabla."); return; }
        String ruc = selected.values().get(0);
        if (!ruc.matches("[0-9]{13}")) { showAlert(Alert.AlertType.WARNING, "El identificador no corresponde a un RUC de 13 dígitos."); return; }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Consultar al catastro público del SRI el RUC " + ruc + "?\nLos indicadores Fantasma y Transacciones inexistentes se conservarán como NO DISPONIBLE si no son informados.", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(ownerStage);
        // Closing the confirmation without choosing counts as NO, so only an explicit YES starts
        // the lookup.
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        statusLabel.setText("Consultando RUC " + ruc + " en el SRI...");
        Task<FactivaRucLookupService.AuditResult> task = new Task<>() {
            @Override protected FactivaRucLookupService.AuditResult call() throws Exception {
                return new FactivaRucLookupService().lookupAudit(ruc);
            }
        };
        task.setOnSucceeded(event -> statusLabel.setText("RUC consultado: " + ruc));
        task.setOnFailed(event -> {
            statusLabel.setText("La consulta al SRI no se completó. No se incluyeron datos incompletos.");
            showAlert(Alert.AlertType.WARNING, "No se pudo consultar el RUC " + ruc + ": " + task.getException().getMessage());
        });
        Thread thread = new Thread(task, "pritelor-ruc-selected-official");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens a 14-field form prefilled from the selected RUC row. When Guardar evidencia is
     * pressed, the RUC, the name and field 13 become a CompanyIssue shown through showRiskAlert
     * after the dialog closes.
     */
    private void recordManualEvidence() {
        ValueList selected = rucTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero un RUC del reporte."); return; }
        // Requires RucAuditStore.COLUMNS to have at least 14 entries and the selected row to have
        // at least 14 values. The loop below reads values 0 to 13 by index and would throw on a
        // shorter row.
        String[] labels = RucAuditStore.COLUMNS.subList(0, 14).toArray(String[]::new);
        String[] values = new String[labels.length];
        List<TextField> fields = new ArrayList<>();
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle("Registro manual de consulta oficial SRI");
        dialog.setHeaderText("RUC " + selected.values().get(0) + " · Registre los datos observados en la consulta oficial");
        ButtonType save = new ButtonType("Guardar evidencia", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        GridPane form = new GridPane();
        form.setHgap(8); form.setVgap(7); form.setPadding(new Insets(12));
        for (int i = 0; i < labels.length; i++) {
            TextField field = new TextField(selected.values().get(i));
            field.setPrefWidth(350);
            // The RUC field is read-only because it identifies the row the evidence belongs to.
            if (i == 0) field.setEditable(false);
            // Columns 9 and 10 take three states. Any prefilled value other than exactly "SI" or
            // "NO" (including blank or lowercase "si") is replaced with "NO DISPONIBLE", so an
            // unknown value is never shown as a negative answer.
            if ((i == 9 || i == 10) && !"SI".equals(field.getText()) && !"NO".equals(field.getText())) field.setText("NO DISPONIBLE");
            fields.add(field);
            form.addRow(i, new Label(labels[i]), field);
        }
        Button open = secondaryButton("Abrir portal y copiar RUC");
        // Only copies the RUC to the system clipboard.
        open.setOnAction(e -> {
            ClipboardContent clip = new ClipboardContent();
            clip.putString(selected.values().get(0));
            Clipboard.getSystemClipboard().setContent(clip);
        });
        VBox content = new VBox(8, new Label("Los datos se transcriben desde el SRI. SI, NO y NO DISPONIBLE son estados distintos."), open, new ScrollPane(form));
        dialog.getDialogPane().setContent(content); dialog.getDialogPane().setPrefWidth(780);
        // A one-element array so the button's event filter, a lambda that can only capture
        // effectively final locals, can hand its result back to code that runs after showAndWait
        // returns.
        final CompanyIssue[] risk = new CompanyIssue[1];
        // An event filter on the save button runs before the dialog closes, so the field texts are
        // still read from live controls. Cancel and window close never reach it, which leaves
        // risk[0] null and skips the risk alert.
        dialog.getDialogPane().lookupButton(save).addEventFilter(ActionEvent.ACTION, event -> {
            List<String> entered = new ArrayList<>();
            for (TextField field : fields) entered.add(field.getText().trim());
            risk[0] = new CompanyIssue(entered.get(0), entered.get(1), entered.get(13));
        });
        dialog.showAndWait(); if (risk[0] != null) showRiskAlert(List.of(risk[0]));
    }

    /**
     * Writes every row currently in the RUC table, not just the selection, under
     * RucAuditStore.COLUMNS headers. It runs on the FX thread, and any failure, including a write
     * error, becomes an error alert.
     */
    private void exportRucAudit() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar auditoría RUC a Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Libro Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_CONSULTA_RUC.xlsx");
        File target = chooser.showSaveDialog(ownerStage);
        if (target == null) return;
        try {
            List<List<String>> rows = new ArrayList<>();
            for (ValueList row : rucTable.getItems()) rows.add(row.values());
            writeWorkbook(target.toPath(), "Consulta RUC", RucAuditStore.COLUMNS, rows);
            showAlert(Alert.AlertType.INFORMATION, "Consulta RUC exportada a Excel: " + target);
        } catch (Exception e) { showAlert(Alert.AlertType.ERROR, "No se pudo exportar RUC: " + e.getMessage()); }
    }

    /**
     * Builds a read-only string column. Each cell value is a fresh SimpleStringProperty computed
     * from the row by getter, so the cell reflects the row's value when the cell is rendered.
     */
    private TableColumn<DocumentRow, String> createColumn(
            String title, Function<DocumentRow, String> getter, int width) {
        TableColumn<DocumentRow, String> column = new TableColumn<DocumentRow, String>(title);
        column.setPrefWidth((double) width);
        column.setCellValueFactory(data -> {
            // Raw cast from the generic CellDataFeatures, so getValue() is cast back to
            // DocumentRow by hand.
            TableColumn.CellDataFeatures cs = (TableColumn.CellDataFeatures) data;
            return new SimpleStringProperty((String) getter.apply((DocumentRow) cs.getValue()));
        });
        return column;
    }

    /**
     * Lists documents of the selected company and period whose authorization month is later than
     * their issue month. Queries run on a background thread and the table is replaced in one
     * setAll when they finish.
     */
    private void loadLateAuthorizations() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) { showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período."); return; }
        // periodBounds supplies the start and end dates, used at index 0 and 1. They are captured
        // here on the FX thread before the task starts.
        LocalDate[] bounds = periodBounds();
        Task<List<DocumentRow>> task = new Task<>() {
            @Override protected List<DocumentRow> call() {
                List<DocumentRow> rows = new ArrayList<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(company.primaryId(), bounds[0], bounds[1])) {
                    // Documents without an issue date or id are skipped, since the month
                    // comparison needs the date and the metadata lookups need the id.
                    if (document.issueDate() == null || document.id() == null) continue;
                    String auth = auxRepository.documentMeta(document.id()).authorizationDate();
                    // For retention vouchers, a non-blank authorization date from the retention
                    // metadata replaces the generic document metadata date. A blank value keeps
                    // the generic date.
                    if (document.documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                        String retentionAuth = auxRepository.retentionMeta(document.id()).authorizationDate();
                        if (retentionAuth != null && !retentionAuth.isBlank()) auth = retentionAuth;
                    }
                    LocalDate authorized = parseAuthorizationDate(auth);
                    // Compares whole months, not days. A document issued on the last day of one
                    // month and authorized the next morning is listed; one authorized weeks later
                    // in the same month is not; one with an unparseable or missing date is not.
                    if (authorized != null && YearMonth.from(authorized).isAfter(YearMonth.from(document.issueDate()))) {
                        rows.add(new DocumentRow(document.documentType().display(), document.documentNumber(), document.issuerRuc(), document.issuerName(), document.issueDate().toString(), auth, document.authorizationStatus()));
                    }
                }
                return rows;
            }
        };
        task.setOnSucceeded(event -> { authorizationsTable.getItems().setAll(task.getValue()); statusLabel.setText(authorizationsTable.getItems().size() + " autorización(es) posterior(es) al período encontradas."); });
        task.setOnFailed(event -> showAlert(Alert.AlertType.ERROR, "No se pudieron consultar autorizaciones: " + task.getException().getMessage()));
        Thread thread = new Thread(task, "pritelor-late-authorizations"); thread.setDaemon(true); thread.start();
    }

    /**
     * Tries each pattern in turn and requires each to match the whole string. Patterns containing
     * hour fields parse as date-time and keep only the date, so time of day and any offset are
     * dropped without shifting the day. For example "dd/MM/yyyy HH:mm:ss" text and bare
     * "yyyy-MM-dd" text both yield their written date.
     */
    private static LocalDate parseAuthorizationDate(String value) {
        if (value == null || value.isBlank()) return null;
        for (String pattern : List.of("dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy")) {
            try { return pattern.contains("H") ? LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern)).toLocalDate() : LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern)); } catch (Exception ignored) {}
        }
        // A last attempt with the ISO offset format, for forms such as timestamps with fractional
        // seconds and an offset. Anything still unparsed returns null, which the caller treats as
        // not late.
        try { return OffsetDateTime.parse(value).toLocalDate(); } catch (Exception ignored) { return null; }
    }

    private void exportLateAuthorizations() {
        FileChooser chooser = new FileChooser(); chooser.setTitle("Exportar autorizaciones posteriores a Excel");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Libro Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("PRITELOR_AUTORIZACIONES_POSTERIORES.xlsx"); File target = chooser.showSaveDialog(ownerStage); if (target == null) return;
        // The order of values in each row must match the header list passed alongside, because
        // writeWorkbook places values by position.
        try { List<List<String>> rows=new ArrayList<>(); for(DocumentRow row:authorizationsTable.getItems()) rows.add(Arrays.asList(row.type(),row.document(),row.ruc(),row.issuerName(),row.issueDate(),row.authorizationDate(),row.status())); writeWorkbook(target.toPath(),"Autorizaciones posteriores",List.of("Tipo","Documento","RUC emisor","Emisor","Fecha emisión","Fecha autorización","Estado"),rows); showAlert(Alert.AlertType.INFORMATION,"Autorizaciones posteriores exportadas a Excel: "+target); }
        catch(Exception e){ showAlert(Alert.AlertType.ERROR,"No se pudo exportar autorizaciones: "+e.getMessage()); }
    }

    /**
     * Row 0 holds bold headers. Each data row gets one cell per header: missing trailing values
     * and nulls become empty strings, and values beyond the header count are dropped.
     */
    private static void writeWorkbook(
            Path path, String sheetName, List<String> columns, List<List<String>> rows)
            throws IOException {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            CellStyle header = workbook.createCellStyle();
            Font bold = workbook.createFont(); bold.setBold(true); header.setFont(bold);
            Row head = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) { Cell cell = head.createCell(i); cell.setCellValue(columns.get(i)); cell.setCellStyle(header); }
            int r = 1; for (List<String> values : rows) { Row row = sheet.createRow(r++); for (int i=0;i<columns.size();i++) row.createCell(i).setCellValue(i < values.size() && values.get(i) != null ? values.get(i) : ""); }
            // Freezes the header row. The autofilter range always spans at least rows 0 to 1, so
            // an export with no data rows still gets a filter over the header.
            sheet.createFreezePane(0,1); sheet.setAutoFilter(new CellRangeAddress(0,Math.max(1,rows.size()),0,columns.size()-1));
            // Width in 1/256-character units: header length times 330, clamped to 3800–11000. A
            // 10-character header gives 3300, raised to 3800; an 18-character header gives 5940.
            for(int i=0;i<columns.size();i++) sheet.setColumnWidth(i,Math.min(11000,Math.max(3800,columns.get(i).length()*330)));
            // Files.newOutputStream creates the file or truncates an existing one. Both the stream
            // and the workbook are closed by try-with-resources, even on failure.
            try(OutputStream out=Files.newOutputStream(path)) { workbook.write(out); }
        }
    }

    /**
     * With the retention tab active, each selected report row is resolved by documentId through
     * the repository, and rows whose document is not found are skipped. Otherwise the document
     * table selection is used. A new list is returned either way, so callers can change it without
     * touching the selection model.
     */
    private List<SriEmittedDocument> selectedDocuments() {
        if (tabPane.getSelectionModel().getSelectedItem() == retentionTab) {
            List<SriEmittedDocument> documents = new ArrayList<>();
            for (SriRetentionReportRow row : retentionReportTable.getSelectionModel().getSelectedItems())
                documentRepository.findById(row.documentId()).ifPresent(documents::add);
            return documents;
        }
        return new ArrayList<>(documentTable.getSelectionModel().getSelectedItems());
    }

    /**
     * Shows a warning and returns null when nothing is selected, so callers must check for null
     * before using the result.
     */
    private SriEmittedDocument firstSelectedDocument() {
        List<SriEmittedDocument> selected = selectedDocuments();
        if (selected.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "Seleccione un comprobante.");
            return null;
        }
        return selected.get(0);
    }

    private void showSelectedDetail() {
        SriEmittedDocument document = firstSelectedDocument();
        if (document != null) {
            showDetail(document);
        }
    }

    /**
     * Builds one read-only text block from the document, its metadata, its VAT breakdown and the
     * per-concept declaration cases. Optional fields go through orEmpty or nullToZero, and the
     * text area has no wrapping and a zero minimum size so it can shrink inside the popup.
     */
    final void showDetail(SriEmittedDocument document) {
        SriDocumentMeta meta = documentMetaOf(document);
                SriVatBreakdown breakdown = vatBreakdownOf(document); String text="Tipo: "+document.documentType().display()+"\nSentido: "+orEmpty(document.direction())+"\nIntegridad: " +orEmpty(document.integrityStatus())+"\nEstado declaración: "+declarationStatusOf(document)+"\nConsiderar 104 / ATS: "+(isConsidered104Ats(document)?"SÍ":"NO")+"\nDocumento: "+document.documentNumber()+"\nFecha: "+document.issueDate()+"\nRUC emisor: "+orEmpty(document.issuerRuc())+"\nEmisor: "+orEmpty(document.issuerName())+"\nNombre comercial: "+orEmpty(meta.commercialName())+"\nReceptor: "+orEmpty(document.recipientId())+" · "+orEmpty(document.recipientName())+"\nDirección receptor: "+orEmpty(meta.recipientAddress())+"\nClave: "+orEmpty(document.accessKey())+"\nAutorización: "+orEmpty(document.authorizationNumber())+"\nFecha autorización: "+orEmpty(meta.authorizationDate())+"\nVersión XML: "+orEmpty(meta.xmlVersion())+"\nAmbiente / Tipo emisión: "+orEmpty(meta.environment())+" / "+orEmpty(meta.emissionType())+"\nRIMPE: "+orEmpty(meta.rimpeRegime())+"\nAgente de retención: "+orEmpty(meta.retentionAgent())+"\nContribuyente especial: "+orEmpty(meta.specialTaxpayer())+"\nObligado contabilidad: "+orEmpty(meta.obligedAccounting())+"\nDocumento relacionado: "+orEmpty(meta.relatedDocument())+"\nFecha relacionada: "+orEmpty(meta.relatedDate())+"\nMotivo: "+orEmpty(meta.reason())+"\nForma de pago: "+orEmpty(meta.paymentMethods())+"\nSubtotal: "+nullToZero(document.subtotal())+"\nBase 0%: "+breakdown.base0()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.BASE0)+"\nBase no objeto IVA: "+breakdown.noObjectBase()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.NO_OBJECT)+"\nBase exenta IVA: "+breakdown.exemptBase()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.EXEMPT)+"\nBase 5% / IVA 5%: "+breakdown.base5()+" / "+breakdown.vat5()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.BASE5)+"\nBase 8% / IVA 8%: "+breakdown.base8()+" / "+breakdown.vat8()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.BASE8)+"\nBase 12% / IVA 12%: "+breakdown.base12()+" / "+breakdown.vat12()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.BASE12)+"\nBase 15% / IVA 15%: "+breakdown.base15()+" / "+breakdown.vat15()+" · Cas. "+conceptCase(document, SriDeclarationConfigService.Concept.BASE15)+"\nIVA total: "+nullToZero(document.vat())+"\nTotal: "+nullToZero(document.total())+"\nXML: "+orEmpty(document.xmlPath())+"\nPDF: "+orEmpty(document.pdfPath())+"\nValidación: "+orEmpty(document.validationMessage()); TextArea area=new TextArea(text); area.setEditable(false); area.setWrapText(false); area.setPrefColumnCount(100); area.setPrefRowCount(28); area.setMinSize(0,0); showPopupWindow("Detalle del comprobante · "+orEmpty(document.documentNumber()),document.documentType().display()+" · CTRL + rueda para zoom",area,900,520);
    }

    /** Document whose authorization date falls in a later month than its issue date. */
    private record DocumentRow(
            String type,
            String document,
            String ruc,
            String issuerName,
            String issueDate,
            String authorizationDate,
            String status) {
    }

    /**
     * Built in recordManualEvidence from the entered RUC, name and field 13, and passed to
     * showRiskAlert.
     */
    record CompanyIssue(String ruc, String name, String reason) {}
}

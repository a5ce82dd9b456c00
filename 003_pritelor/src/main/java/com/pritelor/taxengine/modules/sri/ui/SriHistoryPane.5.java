/*
 * A JavaFX pane that runs manual operations on a company's stored SRI documents for the chosen
 * period. It can verify local XML, show past recovery results, recover XML from the SRI, send one
 * SOAP test query, list the period's RUCs and query their official status with a risk alert. Every
 * network or repository job runs in a javafx Task on a daemon thread, and its succeeded, failed or
 * cancelled handlers show the dialogs and update statusLabel. Most operations first pass through
 * selectedDocumentsForOperation or the companyCombo/companySelected check. The RUC query then
 * refreshes the RUC table through loadRucReport.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryClient;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryService;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The operations below read the shared company, query and table state, so they should start only
 * after a company and period have been loaded.
 */
public final class SriHistoryPane extends VBox {

    private final Stage ownerStage;
    /**
     * Package-private and used both on the FX thread and inside background tasks, such as
     * listFiltered during scope selection and reconcileFileIntegrity and listForCompanyPeriod
     * inside Task.call.
     */
    final SriDocumentRepository documentRepository = new SriDocumentRepository();

    private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();

    private final Label statusLabel = new Label();

    private long generation = 0L;
    /**
     * Each row is a ValueList holding one RUC's column values; loadRucReport replaces all rows at
     * once.
     */
    private final TableView<ValueList> rucTable = new TableView<>();
    private final TabPane tabPane = new TabPane();
    /**
     * showRiskAlert switches tabPane to this tab when the user picks "Revisar facturas".
     */
    private final Tab documentsTab =
            new Tab("Comprobantes / físicos / NC / ND / liquidaciones / guías");

    private SriDocumentRepository.DocumentQuery currentQuery;
    /**
     * Checked together with a non-null companyCombo value before any operation runs, so a company
     * shown in the combo is not enough on its own.
     */
    private boolean companySelected = false;

    /**
     * Sends exactly one SOAP query for one access key and changes no stored data. The key is
     * prefilled from the selection, checked for 49 digits and confirmed before a background task
     * calls SriXmlRecoveryClient.query.
     */
    private void runSingleSoapTest() {
        List<SriEmittedDocument> selected = selectedDocuments();
        // The prefill is used only when exactly one document is selected and it has a key; for
        // example, two selected rows give an empty field.
        String suggestion = selected.size() == 1 && selected.get(0).accessKey() != null
                ? selected.get(0).accessKey() : "";
        TextInputDialog input = new TextInputDialog(suggestion);
        input.initOwner(ownerStage);
        input.setTitle("Prueba SOAP individual - SRI producción");
        input.setHeaderText("Una sola consulta, sin reintentos automáticos");
        input.setContentText("Clave de acceso (49 dígitos):");
        Optional<String> answer = input.showAndWait();
        if (answer.isEmpty()) {
            return;
        }
        // Surrounding spaces are stripped before validation, so a pasted key with spaces still
        // passes, while 48 digits or any letter gets a warning and no query is sent.
        String key = answer.get().strip();
        if (!key.matches("[0-9]{49}")) {
            showAlert(Alert.AlertType.WARNING, "La clave debe contener exactamente 49 dígitos.");
            return;
        }
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se consultará al SRI una sola vez la clave:\n" + key
                        + "\n\nLa base y los documentos no se modificarán. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Consulta SOAP individual - autorización manual");
        // Closing the dialog without a button yields empty, which maps to NO and aborts.
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        statusLabel.setText("Consultando SOAP para una sola clave…");
        // The query runs off the FX thread so the window stays responsive; the handlers below run
        // on the FX thread.
        Task<SriXmlRecoveryClient.Response> task = new Task<>() {
            @Override protected SriXmlRecoveryClient.Response call() throws Exception {
                return new SriXmlRecoveryClient().query(key);
            }
        };
        task.setOnSucceeded(eventWrapper -> {
            SriXmlRecoveryClient.Response response = task.getValue();
            // response.ok() selects INFORMATION or WARNING, but the same fields are listed in both
            // cases.
            Alert alert = new Alert(response.ok()
                    ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING,
                    "Clave: " + response.accessKey()
                            + "\nHTTP SOAP: " + response.httpStatus()
                            + "\nEstado: " + response.status()
                            + "\nNúmero: " + response.authorizationNumber()
                            + "\n" + response.detail()
                            + "\n\nXML procesado localmente. No se registró como XML excepcional de contingencia.",
                    ButtonType.OK);
            alert.initOwner(ownerStage);
            statusLabel.setText("Consulta SOAP individual finalizada.");
            alert.showAndWait();
        });
        task.setOnFailed(eventWrapper -> {
            // getException can be null, so a generic text replaces the message in that case.
            Throwable error = task.getException();
            statusLabel.setText("Consulta SOAP individual sin respuesta válida.");
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    (error == null ? "Error desconocido." : error.getMessage())
                            + "\nNo se ejecutaron reintentos ni consultas adicionales.", ButtonType.OK);
            alert.initOwner(ownerStage);
            alert.showAndWait();
        });
        // A daemon thread does not keep the JVM alive if the window closes while the query is
        // still pending.
        Thread thread = new Thread(task, "pritelor-soap-single-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null, never an empty list, whenever the caller must stop: no company or period,
     * scope dialog cancelled, or an empty scope. The warning is already shown here, so callers
     * only check for null and return.
     */
    private java.util.List<SriEmittedDocument> selectedDocumentsForOperation() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione una empresa y un período cargado.");
            return null;
        }
        ButtonType selectedOnly = new ButtonType("Filas seleccionadas");
        ButtonType allFiltered = new ButtonType("Todos los filtrados");
        Alert scope = new Alert(Alert.AlertType.CONFIRMATION,
                "Seleccione el alcance. Las casillas 'Considerar 104/ATS' no se alterarán.",
                selectedOnly, allFiltered, ButtonType.CANCEL);
        scope.initOwner(ownerStage);
        scope.setHeaderText("Alcance de la operación manual");
        // Closing the scope dialog counts as CANCEL.
        ButtonType selected = scope.showAndWait().orElse(ButtonType.CANCEL);
        if (selected == ButtonType.CANCEL) {
            return null;
        }
        java.util.List<SriEmittedDocument> documents = selected == selectedOnly
                ? selectedDocuments()
                : documentRepository.listFiltered(currentQuery);
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No hay comprobantes en el alcance elegido.");
            return null;
        }
        return documents;
    }

    /**
     * Checks the chosen documents' XML and RIDE files locally without contacting the SRI, then
     * shows the results without the verify-period button.
     */
    private void verifyLocalXml() {
        java.util.List<SriEmittedDocument> documents = selectedDocumentsForOperation();
        if (documents == null) {
            return;
        }
        Task<java.util.List<SriXmlRecoveryService.Result>> task = new Task<>() {
            @Override protected java.util.List<SriXmlRecoveryService.Result> call() {
                // File integrity is reconciled first so verifyLocal works on the updated integrity
                // state; both steps run on the background thread.
                documentRepository.reconcileFileIntegrity(documents);
                return new SriXmlRecoveryService().verifyLocal(documents);
            }
        };
        task.setOnSucceeded(event -> showRecoveryResults(task.getValue(),
                "Verificación local de XML/RIDE - sin consulta al SRI", false));
        task.setOnFailed(event -> {
            Throwable ex = task.getException();
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-xml-local-verification");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs synchronously on the FX thread and only reads stored recovery results; any exception is
     * shown as an error alert.
     */
    private void showHistoricalRecovery() {
        java.util.List<SriEmittedDocument> documents = selectedDocumentsForOperation();
        if (documents == null) {
            return;
        }
        try {
            showRecoveryResults(new SriXmlRecoveryService().latestResults(documents),
                    "Resultados HISTÓRICOS de recuperación (no ejecuta consulta SRI)", false);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, ex.getMessage());
        }
    }

    /**
     * Summarises and lists recovery results in a read-only dialog that can export them as CSV and,
     * when allowVerify is true, start verifyPeriod.
     */
    private void showRecoveryResults(
            java.util.List<SriXmlRecoveryService.Result> results,
            String title, boolean allowVerify) {
        // For example, with 10 results of which 3 are RECUPERADO, 2 EXISTENTE and 1 XML_LOCAL, the
        // header reads Recuperados 3, Existentes 3, Otros 4.
        long recovered = results.stream().filter(x -> "RECUPERADO".equals(x.status())).count();
        long existing = results.stream()
                .filter(x -> "EXISTENTE".equals(x.status()) || "XML_LOCAL".equals(x.status())).count();
        StringBuilder text = new StringBuilder();
        text.append("Procesados: ").append(results.size()).append(" | Recuperados: ")
                .append(recovered).append(" | Existentes: ").append(existing)
                .append(" | Otros: ").append(results.size() - recovered - existing).append("\n\n");
        for (SriXmlRecoveryService.Result result : results) {
            text.append(result.document()).append(" | ").append(result.status())
                    .append(" | ").append(result.detail()).append('\n');
        }
        TextArea area = new TextArea(text.toString());
        area.setEditable(false);
        area.setPrefColumnCount(95);
        area.setPrefRowCount(20);
        Alert result = new Alert(Alert.AlertType.INFORMATION);
        result.initOwner(ownerStage);
        result.setHeaderText(title);
        result.getDialogPane().setContent(area);
        ButtonType exportResults = new ButtonType("Exportar resultados CSV");
        ButtonType verify = new ButtonType("Verificar / completar período");
        // Only runManualRecovery passes true, so the verify button appears only after a live
        // recovery.
        if (allowVerify) {
            result.getButtonTypes().setAll(exportResults, verify, ButtonType.CLOSE);
        } else {
            result.getButtonTypes().setAll(exportResults, ButtonType.CLOSE);
        }
        // The ButtonType instances are created in this call, so comparison by reference matches
        // only this dialog's buttons; closing the dialog maps to CLOSE.
        ButtonType chosen = result.showAndWait().orElse(ButtonType.CLOSE);
        if (chosen == verify) {
            verifyPeriod();
        } else if (chosen == exportResults) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Exportar resultado de recuperación XML");
            chooser.setInitialFileName("pritelor_xml_recuperacion.csv");
            // Null means the save dialog was cancelled and nothing is written.
            var file = chooser.showSaveDialog(ownerStage);
            if (file != null) {
                try {
                    StringBuilder csv = new StringBuilder("Documento;Clave;Estado;Detalle\n");
                    for (SriXmlRecoveryService.Result xmlResult : results) {
                        // List.of rejects null elements, which is why key and detail are mapped to
                        // empty strings before quoting.
                        for (String field : java.util.List.of(
                                xmlResult.document(),
                                xmlResult.key() == null ? "" : xmlResult.key(),
                                xmlResult.status(),
                                xmlResult.detail() == null ? "" : xmlResult.detail())) {
                            // Each field is quoted with inner quotes doubled and followed by a
                            // semicolon, so ab"c becomes "ab""c"; and every row ends with a
                            // trailing separator.
                            csv.append('"').append(field.replace("\"", "\"\"")).append('"')
                                    .append(';');
                        }
                        csv.append('\n');
                    }
                    // A byte order mark is prepended so readers that check for one decode the
                    // accented text as UTF-8.
                    Files.writeString(file.toPath(), "\uFEFF" + csv,
                            StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    showAlert(Alert.AlertType.ERROR,
                            "Error exportando resultados: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs a live SRI recovery for the chosen scope after one confirmation. With
     * retryFailedDocumentsOnly, documents whose latest status already counts as done are dropped
     * first, and the results dialog then offers the verify-period step.
     */
    private void runManualRecovery(boolean retryFailedDocumentsOnly) {
        java.util.List<SriEmittedDocument> selectedDocuments =
                selectedDocumentsForOperation();
        if (selectedDocuments == null) {
            return;
        }
        java.util.List<SriEmittedDocument> documents = selectedDocuments;
        if (retryFailedDocumentsOnly) {
            SriXmlRecoveryService inspector = new SriXmlRecoveryService();
            // Keeps every document whose latest status is not RECUPERADO, EXISTENTE or
            // NO_EVALUADO, including a null status, so documents with no recorded status are
            // retried too.
            documents = documents.stream()
                    .filter(document -> {
                        String status = inspector.latestStatus(document.id());
                        return !"RECUPERADO".equals(status)
                                && !"EXISTENTE".equals(status)
                                && !"NO_EVALUADO".equals(status);
                    })
                    .toList();
            if (documents.isEmpty()) {
                showAlert(Alert.AlertType.INFORMATION,
                        "No se encontraron intentos pendientes en este alcance.");
                return;
            }
        }
        // Only counts for the confirmation text and excludes nothing. For example, 5 documents
        // with one FISICO_MANUAL and one non-manual document with a blank xmlPath give missingXml
        // = 1.
        long missingXml = documents.stream()
                .filter(document -> !"FISICO_MANUAL".equalsIgnoreCase(
                        document.integrityStatus()))
                .filter(document -> document.xmlPath() == null
                        || document.xmlPath().isBlank()
                        || !Files.isRegularFile(java.nio.file.Path.of(document.xmlPath())))
                .count();
        Alert warning = new Alert(Alert.AlertType.CONFIRMATION,
                "Se revisarán " + documents.size() + " documentos; " + missingXml
                        + " no tienen XML disponible en la ruta registrada.\n\n"
                        + "Las consultas al SRI se ejecutarán solamente ahora. "
                        + "No existen reintentos automáticos.\nEl resultado quedará en la "
                        + "bitácora de recuperación. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        warning.initOwner(ownerStage);
        warning.setHeaderText("Recuperación manual desde SRI - producción");
        if (warning.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        statusLabel.setText("Recuperación de XML iniciada manualmente…");
        // An immutable copy is handed to the background thread so the task works on a fixed list.
        java.util.List<SriEmittedDocument> documentSnapshot = java.util.List.copyOf(documents);
        Task<java.util.List<SriXmlRecoveryService.Result>> task = new Task<>() {
            @Override
            protected java.util.List<SriXmlRecoveryService.Result> call() {
                return new SriXmlRecoveryService().execute(documentSnapshot);
            }
        };
        // true enables the "Verificar / completar período" button in the results dialog.
        task.setOnSucceeded(event -> showRecoveryResults(
                task.getValue(), "Recuperación XML manual finalizada", true));
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            statusLabel.setText("Recuperación manual sin resultado.");
            showAlert(Alert.AlertType.ERROR,
                    error == null ? "Error desconocido." : error.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-sri-xml-recovery-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /** Tables and summaries of one period report. */
    private record ReportBundle(
            java.util.List<SriRetentionReportRow> retentionRows,
            java.util.List<SriReportService.DocumentMonthlySummary> documentMonthly,
            java.util.List<SriReportService.CounterpartySummary> counterparties,
            java.util.List<SriReportService.VatRateSummary> vatRates,
            java.util.List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            java.util.List<SriReportService.RetentionSourceSummary> retentionSources,
            java.util.List<SriReportService.RetentionVatSummary> retentionVat) {}

    /** Outcome of the monthly RUC query: RUC count, successful queries, errors and risk entries. */
    private record ImportOutcome(
            int importedCount,
            int skippedCount,
            java.util.List<String> warnings,
            java.util.List<CompanyIssue> rejections) {}

    /**
     * One flagged taxpayer shown in the risk alert: RUC, name and the reason text built by
     * buildRiskEntry.
     */
    record CompanyIssue(String ruc, String name, String reason) {}

    /**
     * Reads a stored audit row and returns an issue only when position 9 or 10 equals "SI",
     * ignoring case; shorter or null rows give null. For example, "si" at 9 and "NO" at 10 give
     * reason "Contribuyente fantasma", with RUC and name taken from positions 0 and 1.
     */
    static CompanyIssue buildRiskEntry(java.util.List<String> values) {
        if (values == null || values.size() < 11) {
            return null;
        }
        boolean ghost = "SI".equalsIgnoreCase(values.get(9));
        boolean noTxn = "SI".equalsIgnoreCase(values.get(10));
        if (!ghost && !noTxn) {
            return null;
        }
        String reason = ghost && noTxn
                ? "Contribuyente fantasma y transacciones inexistentes"
                : ghost ? "Contribuyente fantasma" : "Transacciones inexistentes";
        return new CompanyIssue(values.get(0), values.get(1), reason);
    }

    /**
     * Warns about flagged taxpayers, listing at most 15 and summarising the rest, and can jump to
     * the documents tab; a null or empty list shows nothing.
     */
    private void showRiskAlert(java.util.List<CompanyIssue> rejected) {
        if (rejected == null || rejected.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("El SRI reporta al menos un indicador de riesgo con valor SI.\n\n");
        text.append("REVISAR LAS FACTURAS Y DEMÁS COMPROBANTES de estos "
                + "contribuyentes antes de utilizarlos en registros, deducciones, "
                + "crédito tributario o declaraciones.\n\n");
        // With 20 issues, 15 are listed and the text ends with "Y 5 contribuyentes adicionales".
        for (int index = 0; index < Math.min(15, rejected.size()); index++) {
            CompanyIssue issue = rejected.get(index);
            text.append("• ").append(issue.ruc()).append(" — ")
                    .append(issue.name()).append('\n')
                    .append("   ").append(issue.reason()).append('\n');
        }
        if (rejected.size() > 15) {
            text.append('\n').append("Y ").append(rejected.size() - 15)
                    .append(" contribuyentes adicionales (consultar tabla y Excel).\n");
        }
        text.append('\n')
                .append("Esta alerta requiere revisión documental; no determina por ")
                .append("sí sola el tratamiento tributario de cada factura.");
        ButtonType inspect = new ButtonType("Revisar facturas",
                ButtonBar.ButtonData.OK_DONE);
        ButtonType stay = new ButtonType("Permanecer en Consulta RUC",
                ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.WARNING, text.toString(), inspect, stay);
        alert.initOwner(ownerStage);
        alert.setTitle("ALERTA SRI — Revisión de comprobantes requerida");
        alert.setHeaderText("Atención: " + rejected.size()
                + " contribuyente(s) con indicadores de riesgo");
        alert.setResizable(true);
        alert.getDialogPane().setPrefWidth(790);
        // Closing the alert counts as the stay button, so the tab changes only on an explicit
        // "Revisar facturas".
        if (alert.showAndWait().orElse(stay).equals(inspect)) {
            tabPane.getSelectionModel().select(documentsTab);
        }
    }

    /**
     * Rebuilds the RUC table for the current company and period without any network call. Every
     * distinct 13-digit issuer or recipient ID gets its latest stored audit values, or a
     * placeholder row when none exists.
     */
    private void loadRucReport() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período.");
            return;
        }
        // The first two elements bound the date range passed to listForCompanyPeriod.
        LocalDate[] period = periodBounds();
        rucTable.setPlaceholder(new Label("Cargando RUC del período..."));
        Task<java.util.List<ValueList>> task = new Task<>() {
            @Override protected java.util.List<ValueList> call() {
                // The TreeMap sorts rows by RUC, and putIfAbsent keeps the first name seen for a
                // RUC that appears on several documents.
                java.util.Map<String, String> rucs = new java.util.TreeMap<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(
                        company.primaryId(), period[0], period[1])) {
                    if (document.issuerRuc() != null && document.issuerRuc().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.issuerRuc(), orEmpty(document.issuerName()));
                    }
                    if (document.recipientId() != null && document.recipientId().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.recipientId(), orEmpty(document.recipientName()));
                    }
                }
                RucAuditStore store = new RucAuditStore();
                java.util.List<ValueList> rows = new java.util.ArrayList<>();
                for (java.util.Map.Entry<String, String> ruc : rucs.entrySet()) {
                    java.util.Optional<RucAuditStore.Entry> latest =
                            store.latest(ruc.getKey());
                    if (latest.isPresent()) {
                        rows.add(new ValueList(latest.get().values()));
                    } else {
                        // The placeholder holds 16 values with "NO DISPONIBLE" at positions 6 to
                        // 10, so buildRiskEntry would return null for it because positions 9 and
                        // 10 are not "SI".
                        rows.add(new ValueList(java.util.List.of(ruc.getKey(), ruc.getValue(),
                                "NO CONSULTADO", "", "", "", "NO DISPONIBLE", "NO DISPONIBLE",
                                "NO DISPONIBLE", "NO DISPONIBLE", "NO DISPONIBLE", "", "", "", "", "")));
                    }
                }
                return rows;
            }
        };
        task.setOnSucceeded(event -> {
            rucTable.getItems().setAll(task.getValue());
            // The placeholder text is set after the items, so it shows only when the period yields
            // no 13-digit IDs.
            rucTable.setPlaceholder(new Label(
                    "Sin RUC consultados del período. Use un"
                            + " Excel importado o "
                            + "Consultar RUC al SRI."));
        });
        task.setOnFailed(event -> {
            Throwable ex = task.getException();
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-ruc-report-background");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Queries the official RUC service once for each distinct RUC of the period, in ascending
     * order. Each successful answer is stored as an audit entry and checked for risk flags. A
     * progress dialog bound to the task allows cancelling between RUCs, and at the end the table
     * is reloaded and a summary and risk alert are shown.
     */
    private void runOfficialRucQuery() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null || !companySelected) {
            showAlert(Alert.AlertType.WARNING, "Seleccione empresa y período primero.");
            return;
        }
        LocalDate[] period = periodBounds();
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se consultarán al SRI los RUC distintos de comprobantes emitidos y recibidos "
                        + "del período. La consulta es manual, se ejecuta una sola vez y "
                        + "guarda evidencia por RUC. Los campos que la fuente no entregue "
                        + "permanecerán NO DISPONIBLE. ¿Continuar?",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Consulta oficial de RUC del mes");
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        // The company ID is read on the FX thread before the task starts, so call() does not touch
        // companyCombo.
        String companyId = company.primaryId();
        Task<ImportOutcome> task = new Task<>() {
            @Override protected ImportOutcome call() {
                java.util.Map<String, String> rucs = new java.util.TreeMap<>();
                for (SriEmittedDocument document : documentRepository.listForCompanyPeriod(
                        companyId, period[0], period[1])) {
                    if (document.issuerRuc() != null && document.issuerRuc().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.issuerRuc(), orEmpty(document.issuerName()));
                    }
                    if (document.recipientId() != null && document.recipientId().matches("[0-9]{13}")) {
                        rucs.putIfAbsent(document.recipientId(), orEmpty(document.recipientName()));
                    }
                }
                int succeeded = 0;
                java.util.List<String> errors = new java.util.ArrayList<>();
                java.util.List<CompanyIssue> rejected = new java.util.ArrayList<>();
                int processed = 0;
                RucAuditStore store = new RucAuditStore();
                FactivaRucLookupService officialService = new FactivaRucLookupService();
                for (String ruc : rucs.keySet()) {
                    // Cancellation is checked only before each RUC, so the lookup already in
                    // flight completes and is stored.
                    if (isCancelled()) {
                        break;
                    }
                    processed++;
                    updateMessage("Consultando " + processed + " de " + rucs.size()
                            + " · RUC " + ruc
                            + " · Exitosos: " + succeeded + " · Errores: " + errors.size());
                    // Progress is reported before and after each lookup; with 4 RUCs, the third
                    // goes from 2/4 to 3/4. Math.max keeps the total at least 1.
                    updateProgress(processed - 1, Math.max(1, rucs.size()));
                    try {
                        // Each entry is stored right after its lookup succeeds, so a later failure
                        // or cancellation keeps the earlier entries. Any exception is recorded as
                        // "RUC | message" and the loop continues.
                        RucAuditStore.Entry audit = RucAuditStore.fromOfficial(
                                officialService.lookupAudit(ruc));
                        store.add(audit);
                        CompanyIssue issue = buildRiskEntry(audit.values());
                        if (issue != null) {
                            rejected.add(issue);
                        }
                        succeeded++;
                    } catch (Exception ex) {
                        errors.add(ruc + " | " + ex.getMessage());
                    }
                    updateProgress(processed,
                            Math.max(1, rucs.size()));
                }
                // importedCount receives the number of distinct RUCs and skippedCount the number
                // of successful lookups; the handlers below read them that way.
                return new ImportOutcome(rucs.size(), succeeded, errors, rejected);
            }
        };
        Dialog<Void> progress = new Dialog<>();
        progress.initOwner(ownerStage);
        progress.setTitle("Consulta RUC del mes — progreso");
        progress.setHeaderText("Consulta de RUC al SRI en curso");
        Label status = new Label("Preparando lista de RUC...");
        status.setWrapText(true);
        // Both this label and statusLabel are bound to the task's message, so statusLabel must be
        // unbound in every terminal handler before setText, because JavaFX rejects setting a bound
        // property.
        status.textProperty().bind(task.messageProperty());
        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.progressProperty().bind(task.progressProperty());
        ButtonType cancelQueries = new ButtonType(
                "Cancelar consultas pendientes", ButtonBar.ButtonData.CANCEL_CLOSE);
        progress.getDialogPane().getButtonTypes().setAll(cancelQueries);
        progress.getDialogPane().setContent(new VBox(12, status, bar,
                new Label("La consulta actual puede tardar en responder; no se detendrá la interfaz.")));
        progress.getDialogPane().setPrefWidth(510);
        // Closing the window does not dismiss the dialog; it only requests cancellation, and the
        // task's handlers close the dialog.
        progress.setOnCloseRequest(event -> {
            event.consume();
            task.cancel();
        });
        // Pressing the cancel button also cancels the task; the dialog returns no result.
        progress.setResultConverter(buttonType -> {
            if (buttonType == cancelQueries) {
                task.cancel();
            }
            return null;
        });
        // show() does not block, so the task's thread starts while the dialog is open.
        progress.show();
        statusLabel.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            ImportOutcome outcome = task.getValue();
            // Reloads the table so the newly stored entries replace "NO CONSULTADO" placeholders.
            loadRucReport();
            statusLabel.setText("Consulta oficial guardada. RUC exitosos: "
                    + outcome.skippedCount());
            StringBuilder text = new StringBuilder()
                    .append("RUC únicos detectados: ").append(outcome.importedCount()).append('\n')
                    .append("Consultas exitosas: ").append(outcome.skippedCount()).append('\n')
                    .append("Errores: ").append(outcome.warnings().size());
            // At most 10 error lines are listed, followed by a count of the rest.
            if (!outcome.warnings().isEmpty()) {
                text.append('\n').append('\n')
                        .append(String.join("\n", outcome.warnings().subList(
                                0, Math.min(10, outcome.warnings().size()))));
                if (outcome.warnings().size() > 10) {
                    text.append("\n... y ").append(outcome.warnings().size() - 10)
                            .append(" más");
                }
            }
            Alert result = new Alert(Alert.AlertType.INFORMATION, text.toString(), ButtonType.OK);
            result.initOwner(ownerStage);
            result.setHeaderText("Consulta oficial de RUC finalizada");
            result.showAndWait();
            // The risk alert opens only after the summary alert is closed.
            showRiskAlert(outcome.rejections());
        });
        // Entries stored before cancellation remain, because each lookup is stored as it
        // completes.
        task.setOnCancelled(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            statusLabel.setText("Consulta de RUC cancelada. Se conservó lo ya guardado.");
        });
        task.setOnFailed(event -> {
            progress.close();
            statusLabel.textProperty().unbind();
            Throwable ex = task.getException();
            statusLabel.setText("La consulta oficial de RUC falló.");
            showAlert(Alert.AlertType.ERROR,
                    ex == null ? "Error desconocido." : ex.getMessage());
        });
        Thread thread = new Thread(task, "pritelor-sri-ruc-month-manual");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One table row: the column values of a stored audit entry or of a placeholder.
     */
    record ValueList(java.util.List<String> values) {}
}

/*
 * Lists a company's emitted SRI documents and runs actions on them: opening XML or PDF,
 * regenerating or exporting RIDE PDFs, deleting loaded records, preparing Forms 103 and 104,
 * exporting an Excel report and copying XML/PDF files into a folder tree. Each action reads the
 * company and year combos, periodMode and the table selection, and checks that input with a
 * warning alert. It then hands the work to one of the repository or service fields created with
 * the pane. Outcomes and exceptions reach the user only through alerts owned by ownerStage.
 * currentQuery and querySummary hold the last query and gate the report and organize actions, and
 * the item and additional-info views share one zoomable popup builder.
 */
package com.pritelor.taxengine.modules.sri.ui;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentLine;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriExcelExporter;
import com.pritelor.taxengine.modules.sri.extractor.SriManagedFileStore;
import com.pritelor.taxengine.modules.sri.extractor.SriOrganizationResult;
import com.pritelor.taxengine.modules.sri.extractor.SriOrganizationService;
import com.pritelor.taxengine.modules.sri.extractor.SriPdfRenderService;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Being a VBox, the pane is its own layout root; every alert, chooser and popup it opens is tied
 * to ownerStage so it stays in front of the main window.
 */
public final class SriHistoryPane extends VBox {
/**
 * Used as the owner of every dialog; popups also copy its scene stylesheets and are centred from
 * its x, y, width and height.
 */
private final Stage ownerStage;
/**
 * Unlike the other services this field is package-private; here it lists documents by company or
 * by company and period, and deletes them by id.
 */
final SriDocumentRepository documentRepository = new SriDocumentRepository();
/**
 * Source of line items and additional-info rows, both looked up by document id.
 */
private final SriAuxRepository auxRepository = new SriAuxRepository();
private final SriExcelExporter excelExporter = new SriExcelExporter();
private final SriOrganizationService organizationService = new SriOrganizationService();
private final SriPdfRenderService pdfRenderService = new SriPdfRenderService();
/**
 * Only clearCompany is called on it, when a company's whole upload is removed.
 */
private final SriManagedFileStore managedFileStore = new SriManagedFileStore();
/**
 * Its primaryId keys every repository lookup; a null value stops clearing and form preparation
 * with a warning.
 */
private final ComboBox<SriCompanyRepository.Company> companyCombo = new ComboBox<>();
/**
 * When empty, both form preparations fall back to the current year from LocalDate.now().
 */
private final ComboBox<Integer> yearCombo = new ComboBox<>();
/**
 * Starts at 1 and is passed unchanged as the second argument of Form104Period.semester when the
 * semester view is active.
 */
private int periodMode = 1;
private final TableView<SriEmittedDocument> documentTable = new TableView<>();
/**
 * Null until a query has run; exportReport and organizeXmlPdfCopies refuse to act while it is
 * null.
 */
private SriDocumentRepository.DocumentQuery currentQuery;
/**
 * Starts as EMPTY rather than null, so total() can be read before any query; a total of 0 also
 * blocks export and organize.
 */
private SriDocumentRepository.QuerySummary querySummary = SriDocumentRepository.QuerySummary.EMPTY;
/**
 * Takes only the first selected row and does nothing when none is selected; multi-row actions use
 * selectedDocuments instead.
 */
private void openSelectedXml() { SriEmittedDocument document = firstSelectedDocument(); if (document != null) openXml(document); }
    /**
     * xmlPath is turned into a Path only after hasXml passes; otherwise a warning is shown and
     * nothing opens.
     */
    private void openXml(SriEmittedDocument document) {
        if (document == null) return;
        if (!document.hasXml()) { showAlert(Alert.AlertType.WARNING, "El registro no tiene XML."); return; }
        openFile(Path.of(document.xmlPath()));
    }
    private void openSelectedPdf() { SriEmittedDocument document = firstSelectedDocument(); if (document != null) openPdf(document); }
    /**
     * A physical document without a PDF stops with an information alert before the render service
     * is called. Every other case, including a physical document that does have a PDF, goes to
     * viewablePdf, whose returned path is opened. Any exception from rendering, applyCompanyChange
     * or opening ends in one error alert carrying the exception message.
     */
    final void openPdf(SriEmittedDocument document) {
        if (document == null) return;
        if (isPhysicalDocument(document) && !document.hasPdf()) {
            showAlert(Alert.AlertType.INFORMATION, "Este documento fue ingresado manualmente como comprobante f\u00edsico y no tiene un PDF asociado.");
            return;
        }
        try {
            Path pdf = pdfRenderService.viewablePdf(document);
            // Runs after viewablePdf has returned and before the file opens; if viewablePdf
            // throws, neither this nor openFile runs.
            applyCompanyChange();
            openFile(pdf);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible mostrar/generar el PDF: " + ex.getMessage());
        }
    }
    /**
     * Works on every selected row; the count returned by regenerateSelected picks the message, and
     * 0 is reported as no selected document having an XML on disk.
     */
    private void regenerateSelectedRides() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione uno o m\u00e1s comprobantes."); return; }
        try {
            int regenerated = pdfRenderService.regenerateSelected(selected);
            // Called even when the count is 0, and always before the result alert.
            applyCompanyChange();
            if (regenerated == 0) showAlert(Alert.AlertType.WARNING, "Ning\u00fan comprobante seleccionado tiene un XML disponible en disco. Reimporte el XML para recuperar la copia administrada por ACMETAX.");
            else showAlert(Alert.AlertType.INFORMATION, "RIDE regenerados desde XML: " + regenerated + ".\n\nSe reemplaz\u00f3 la referencia a representaciones ACMETAX antiguas; los PDF originales descargados del SRI no se eliminan.");
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible regenerar los RIDE: " + ex.getMessage());
        }
    }
    /**
     * The selection is checked before the folder chooser appears, and cancelling the chooser
     * returns silently. The batch result reports exported, copied, generated and skipped counts
     * separately, plus one error text per problem.
     */
    private void exportSelectedPdfs() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione uno o m\u00e1s comprobantes."); return; }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta para PDF seleccionados");
        File target = chooser.showDialog(ownerStage);
        if (target == null) return;
        try {
            SriPdfRenderService.PdfBatchResult result = pdfRenderService.exportSelected(selected, target.toPath());
            StringBuilder message = new StringBuilder("PDF exportados: ").append(result.exported())
                    .append("\nCopiados: ").append(result.copied())
                    .append("\nGenerados desde XML: ").append(result.generated())
                    .append("\nOmitidos: ").append(result.skipped())
                    .append("\nCarpeta: ").append(target);
            // The detail heading appears only when there are errors; each error then becomes its
            // own bullet line.
            if (!result.errors().isEmpty()) message.append("\n\nDetalle de omitidos:\n");
            for (String error : result.errors()) message.append("\u2022 ").append(error).append("\n");
            // Information when at least one PDF was exported, warning when exported is 0. For
            // example, if every selected document was skipped, the warning shows even though no
            // exception occurred.
            showAlert(result.exported() > 0 ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING, message.toString());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible exportar los PDF: " + ex.getMessage());
        }
    }
    /**
     * Removes every loaded record of the selected company, not just the visible period, because
     * listForCompany takes only the primary id. An empty company ends with an information alert
     * before any confirmation is asked.
     */
    private void clearCompanyUpload() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        var documents = documentRepository.listForCompany(company.primaryId());
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "La empresa seleccionada no tiene documentos cargados.");
            return;
        }
        ButtonType accept = new ButtonType("Borrar y empezar desde cero", ButtonBar.ButtonData.OK_DONE);
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminar\u00e1n " + documents.size() + " documentos cargados de " + company.name()
                        + ".\n\nLos archivos XML y PDF originales permanecer\u00e1n sin cambios.",
                accept, ButtonType.CANCEL);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Borrar carga de la empresa");
        // Closing the dialog yields CANCEL through orElse, and only the custom accept button,
        // compared by identity, lets the deletion proceed.
        if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != accept) return;
        // Null ids are dropped and duplicates collapsed before the delete. The records go first,
        // then the managed file copies, then the generated PDFs for the same primaryId.
        documentRepository.delete(documents.stream().map(SriEmittedDocument::id).filter(Objects::nonNull).distinct().toList());
        managedFileStore.clearCompany(company.primaryId());
        pdfRenderService.clearGeneratedForCompany(company.primaryId());
        // resetResults replaces the usual applyCompanyChange here, with a message asking the user
        // to pick the period again.
        resetResults("Carga eliminada. Seleccione nuevamente el per\u00edodo.");
        showAlert(Alert.AlertType.INFORMATION, "La carga de la empresa fue eliminada. Ya puede volver a importar sus documentos.");
    }
    /**
     * Deletes only the selected records, skipping rows whose id is null. In the YES/NO dialog,
     * closing the window counts as NO; after a confirmed delete, applyCompanyChange runs.
     */
    private void deleteSelectedDocuments() {
        var selected = selectedDocuments();
        if (selected.isEmpty()) { showAlert(Alert.AlertType.WARNING, "Seleccione los documentos que desea borrar."); return; }

        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                "Se eliminar\u00e1n " + selected.size() + " documentos cargados.\n\nLos archivos XML y PDF originales permanecer\u00e1n sin cambios.",
                ButtonType.YES, ButtonType.NO);
        confirmation.initOwner(ownerStage);
        confirmation.setHeaderText("Confirmar borrado");
        if (confirmation.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        documentRepository.delete(selected.stream().map(SriEmittedDocument::id).filter(Objects::nonNull).toList());

        applyCompanyChange();
    }
    /**
     * Returns true with no side effect in month view; otherwise it warns with the given form name
     * and returns false so the caller aborts.
     */
    private boolean requireMonthlyView(String formName) {
        if (isMonthView()) return true;
        showAlert(Alert.AlertType.WARNING,
                "El Formulario " + formName + " se prepara por mes. Cambie Vista a Mes y seleccione el per\u00edodo que desea declarar.");
        return false;
    }
    /**
     * Accepts the month and semester views only, and needs at least one document in the period.
     * For example, in the semester view with the year combo empty and periodMode 2, the period
     * becomes semester(current year, 2). In the month view it becomes month(year,
     * selectedMonth()).
     */
    private void prepareForm104() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        if (!isMonthView() && !isSemesterView()) {
            showAlert(Alert.AlertType.WARNING, "El Formulario 104 se prepara de forma mensual o semestral. Cambie Vista a Mes o Semestre y seleccione el per\u00edodo que desea declarar.");
            return;
        }
        try {
            // dates[0] and dates[1] are the start and end passed to listForCompanyPeriod.
            LocalDate[] dates = selectedPeriodDates();
            var documents = documentRepository.listForCompanyPeriod(company.primaryId(), dates[0], dates[1]);
            if (documents.isEmpty()) { showAlert(Alert.AlertType.WARNING, "La empresa no tiene documentos cargados en el per\u00edodo seleccionado."); return; }
            int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
            var period = isSemesterView()
                    ? SriTaxDraftService.Form104Period.semester(year, periodMode)
                    : SriTaxDraftService.Form104Period.month(year, selectedMonth());
            // Exceptions from the period lookup, the repository or the dialog are caught below and
            // shown with their message.
            SriTaxDraftDialog.show104(ownerStage, company, documents, period);
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible preparar el Formulario 104: " + ex.getMessage());
        }
    }
    /**
     * Allowed in month view only, and confirmPendingBeforeForm103 can still cancel after the
     * documents are loaded. Unlike Form 104, an empty document list does not stop the dialog when
     * a month is chosen.
     */
    private void prepareForm103() {
        SriCompanyRepository.Company company = companyCombo.getValue();
        if (company == null) { showAlert(Alert.AlertType.WARNING, "Seleccione primero la empresa."); return; }
        if (!requireMonthlyView("103")) return;
        try {
            LocalDate[] dates = selectedPeriodDates();
            var documents = documentRepository.listForCompanyPeriod(company.primaryId(), dates[0], dates[1]);
            if (!confirmPendingBeforeForm103(documents)) return;
            int month = selectedMonth();
            // A positive month opens the dialog even with no documents. For example, month 3 with
            // the year combo empty opens show103 with Period(current year, 3). A month of 0 or
            // less uses the overload without a period, but only when documents exist; otherwise a
            // warning is shown.
            if (month > 0) {
                int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
                SriTaxDraftDialog.show103(ownerStage, company, documents, new SriTaxDraftService.Period(year, month));
            } else if (!documents.isEmpty()) {
                SriTaxDraftDialog.show103(ownerStage, company, documents);
            } else {
                showAlert(Alert.AlertType.WARNING, "Seleccione un mes para preparar el Formulario 103, incluso si solo ingresar\u00e1 valores de relaci\u00f3n de dependencia.");
            }
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible preparar el Formulario 103: " + ex.getMessage());
        }
    }
    /**
     * Needs a query with a nonzero total. It offers a save dialog filtered to .xlsx and suggests a
     * default file name.
     */
    private void exportReport() {
        if (currentQuery == null || querySummary.total() == 0) { showAlert(Alert.AlertType.WARNING, "No hay documentos visibles para exportar."); return; }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar reporte SRI");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"));
        chooser.setInitialFileName("ACMETAX_DOCUMENTOS_TRIBUTARIOS_REPORTE.xlsx");
        File file = chooser.showSaveDialog(ownerStage);
        if (file == null) return;
        Path path = file.toPath();
        // The check ignores case through Locale.ROOT, so "Reporte.XLSX" is kept as is while
        // "reporte" becomes "reporte.xlsx" in the same folder through resolveSibling.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx")) path = path.resolveSibling(path.getFileName() + ".xlsx");
        // Exports listCurrentDocuments, so the file follows the current query rather than the
        // table selection.
        try { excelExporter.export(path, listCurrentDocuments()); showAlert(Alert.AlertType.INFORMATION, "Reporte generado y validado:\n" + path); }
        catch (Exception ex) { showAlert(Alert.AlertType.ERROR, "No fue posible exportar: " + ex.getMessage()); }
    }

    /**
     * Only documents with an XML or a PDF are passed on, so physical entries without files drop
     * out. If none remain, a warning is shown before any folder is asked for.
     */
    private void organizeXmlPdfCopies() {
        if (currentQuery == null || querySummary.total() == 0) { showAlert(Alert.AlertType.WARNING, "No hay XML/PDF visibles para organizar."); return; }
        var documents = listCurrentDocuments().stream().filter(document -> document.hasXml() || document.hasPdf()).toList();
        if (documents.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No hay XML/PDF visibles para organizar. Los documentos f\u00edsicos manuales permanecen en la base y no requieren copia de archivo.");
            return;
        }

        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta ra\u00edz para organizar XML/PDF");
        File root = chooser.showDialog(ownerStage);
        if (root == null) return;
        try {
            // organizeCopy receives the chosen root folder and the filtered list; its counts for
            // documents, XML copies, PDF copies and errors are shown as they are returned.
            SriOrganizationResult result = organizationService.organizeCopy(root.toPath(), documents);
            showAlert(Alert.AlertType.INFORMATION,
                    "Organizaci\u00f3n terminada.\n\nComprobantes: " + result.documents()
                            + "\nXML copiados: " + result.xmlCopied()
                            + "\nPDF copiados: " + result.pdfCopied()
                            + "\nErrores: " + result.errors());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible organizar: " + ex.getMessage());
        }
    }

    /**
     * Builds a new menu for each row and document; every handler receives the row, the document
     * and the event, so it acts on the row that was right-clicked.
     */
    private ContextMenu createRowMenu(TableRow<SriEmittedDocument> row, SriEmittedDocument document) {
        MenuItem openDetail = new MenuItem("Ver detalle del comprobante");
        MenuItem viewItems = new MenuItem("Ver \u00EDtems");
        MenuItem viewAdditional = new MenuItem("Ver informaci\u00F3n adicional");
        MenuItem editDeclaration = new MenuItem("Editar campos de declaraci\u00F3n");
        MenuItem xml = new MenuItem("Abrir XML");
        MenuItem pdf = new MenuItem("Ver / generar RIDE PDF");

        openDetail.setOnAction(event -> showDetail(row, document, event));
        viewItems.setOnAction(event -> showItemsAction(row, document, event));
        viewAdditional.setOnAction(event -> showAdditionalAction(row, document, event));
        // documentType is tested for null first, so isTaxDocument is never called on null; the
        // item is disabled for null or non-tax types.
        editDeclaration.setDisable(document.documentType() == null || !document.documentType().isTaxDocument());
        editDeclaration.setOnAction(event -> editDeclarationAction(row, document, event));
        xml.setOnAction(event -> openXmlAction(row, document, event));
        pdf.setOnAction(event -> openPdfAction(row, document, event));

        ContextMenu menu = new ContextMenu(openDetail, viewItems, viewAdditional, editDeclaration,
                new SeparatorMenuItem(), xml, pdf);
        menu.getStyleClass().add("document-context-menu");
        return menu;
    }

    /**
     * Ignores a null or empty row. An unselected row replaces the whole selection, while a row
     * that is already selected keeps a multi-row selection intact.
     */
    private void selectRowIfNeeded(TableRow<SriEmittedDocument> row) {
        if (row == null || row.isEmpty()) return;
        if (!row.isSelected()) {
            documentTable.getSelectionModel().clearSelection();
            documentTable.getSelectionModel().select(row.getIndex());
        }
    }

    /**
     * Needs a non-null id. The pixel widths add up to 1305, which is wider than the 900-pixel
     * window, and the unconstrained policy keeps those widths, so the table scrolls sideways
     * instead of squeezing columns.
     */
    private void showItems(SriEmittedDocument document) {
        if (document == null || document.id() == null) return;

        var lines = auxRepository.documentLines(document.id());
        TableView<SriDocumentLine> view = new TableView<>();
        view.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        view.setPlaceholder(new Label("El comprobante seleccionado no contiene \u00EDtems."));

        view.getColumns().add(lineTextColumn("C\u00F3digo", SriDocumentLine::mainCode, 100));
        view.getColumns().add(lineTextColumn("Auxiliar", SriDocumentLine::auxiliaryCode, 100));
        view.getColumns().add(lineTextColumn("Descripci\u00F3n", SriDocumentLine::description, 320));
        view.getColumns().add(lineNumberColumn("Cantidad", SriDocumentLine::quantity, 90));
        view.getColumns().add(lineNumberColumn("P. unitario", SriDocumentLine::unitPrice, 95));
        view.getColumns().add(lineNumberColumn("Descuento", SriDocumentLine::discount, 95));
        view.getColumns().add(lineNumberColumn("Subtotal / base", SriDocumentLine::subtotal, 110));
        view.getColumns().add(lineTextColumn("C\u00F3d. % IVA", SriDocumentLine::vatPercentageCode, 90));
        view.getColumns().add(lineTextColumn("Categor\u00EDa IVA", SriDocumentLine::vatCategory, 135));
        view.getColumns().add(lineNumberColumn("% IVA", SriDocumentLine::vatRate, 80));
        view.getColumns().add(lineNumberColumn("IVA", SriDocumentLine::vatAmount, 90));

        // An empty list shows the placeholder, and the subtitle then reads "Ítems encontrados: 0".
        view.getItems().setAll(lines);
        showPopupWindow("\u00CDtems del comprobante \u00B7 " + orEmpty(document.documentNumber()),
                "\u00CDtems encontrados: " + lines.size(), view, 900, 500);
    }

    /**
     * Needs a non-null id. Rows are typed as Object and read through additionalFieldName and
     * additionalFieldValue; the flex-last-column policy gives spare width to the value column.
     * Value cells come from wrapValueCell, and every mouse click on the table is passed to
     * openLongValue.
     */
    private void showAdditionalInfo(SriEmittedDocument document) {
        if (document == null || document.id() == null) return;

        var rows = auxRepository.additionalInfo(document.id());
        TableView<Object> view = new TableView<>();
        view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        view.setPlaceholder(new Label("El comprobante seleccionado no contiene informaci\u00F3n adicional."));

        TableColumn<Object, String> fieldColumn = new TableColumn<>("Campo");
        fieldColumn.setCellValueFactory(features -> additionalFieldName(features));
        fieldColumn.setMinWidth(180);
        fieldColumn.setPrefWidth(280);

        TableColumn<Object, String> valueColumn = new TableColumn<>("Valor");
        valueColumn.setCellValueFactory(features -> additionalFieldValue(features));
        valueColumn.setMinWidth(420);
        valueColumn.setPrefWidth(820);
        valueColumn.setCellFactory(column -> wrapValueCell(column));

        view.getColumns().addAll(fieldColumn, valueColumn);
        view.getItems().setAll(rows);
        view.setOnMouseClicked(event -> openLongValue(view, event));
        showPopupWindow("Informaci\u00F3n adicional \u00B7 " + orEmpty(document.documentNumber()),
                "Campos encontrados: " + rows.size() + " \u00B7 Doble clic para abrir un valor extenso.", view, 860, 480);
    }

    /**
     * Opens a resizable window owned by ownerStage that is not modal. The preferred size subtracts
     * twice the 14-pixel padding, so 900 by 500 becomes 872 by 472. The container sits in a Group
     * inside a ScrollPane; a Group's bounds include its children's transforms, so scaling the
     * container changes the scrollable size and the scrollbars follow the zoom.
     */
    private void showPopupWindow(String titleText, String subtitleText, Node body, double width, double height) {
        Stage popup = new Stage();
        popup.initOwner(ownerStage);
        popup.setTitle("ACMETAX \u00B7 " + titleText);
        popup.setResizable(true);
        popup.setMaximized(false);
        popup.setFullScreen(false);

        Label title = new Label(titleText);
        title.getStyleClass().add("page-title");
        Label subtitle = new Label(subtitleText);
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("section-help");
        Label zoomHint = new Label("Zoom 100% \u00B7 CTRL + rueda: acercar / alejar \u00B7 ESC: cerrar");
        zoomHint.getStyleClass().add("section-help");

        VBox container = new VBox(10, title, subtitle, body, zoomHint);
        container.setPadding(new Insets(14));
        container.setPrefSize(width - 28, height - 28);
        VBox.setVgrow(body, Priority.ALWAYS);

        Group zoomGroup = new Group(container);
        ScrollPane scrollPane = new ScrollPane(zoomGroup);
        // With fitting turned off, the scroll pane does not resize the scaled content back to the
        // viewport, which would undo the zoom.
        scrollPane.setFitToWidth(false);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.getStyleClass().add("document-popup-viewport");

        // The pivot at 0,0 makes zooming grow right and down from the top-left corner, keeping the
        // content origin fixed inside the Group.
        Scale zoomScale = new Scale(1.0, 1.0, 0.0, 0.0);
        container.getTransforms().add(zoomScale);
        StackPane viewport = new StackPane(scrollPane);
        Scene scene = new Scene(viewport, width, height);
        // Copied once at creation; if the owner has no scene, the popup keeps default styling.
        if (ownerStage.getScene() != null)
            scene.getStylesheets().addAll(ownerStage.getScene().getStylesheets());
        // current zoom factor, shared with the scroll handler
        double[] zoom = {1.0};
        // These are scene event filters, so they see every scroll and key press before the table
        // or scroll pane handlers do; the zoom hint label and the Group are passed in so the
        // handler can update them.
        scene.addEventFilter(ScrollEvent.SCROLL, event -> zoomOnScroll(zoom, zoomScale, zoomHint, zoomGroup, event));
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeOnEscape(popup, event));

        popup.setScene(scene);
        popup.setMinWidth(640);
        popup.setMinHeight(360);
        // Position is set after show(), when the popup size is known. Each axis is offset by at
        // least 20 pixels: for an owner at x 100 and 800 wide with a 900-pixel popup, (800 − 900)
        // / 2 = −50, raised to 20, gives x 120.
        popup.show();
        popup.setX(ownerStage.getX() + Math.max(20, (ownerStage.getWidth() - popup.getWidth()) / 2.0));
        popup.setY(ownerStage.getY() + Math.max(20, (ownerStage.getHeight() - popup.getHeight()) / 2.0));
    }

    /**
     * Groups the retention rows and six summary lists from SriReportService into one value; each
     * accessor returns its stored component list as it is, without copying.
     */
    private record ReportData(
            List<SriRetentionReportRow> retentionRows,
            List<SriReportService.DocumentMonthlySummary> documentMonthly,
            List<SriReportService.CounterpartySummary> counterpartySummaries,
            List<SriReportService.VatRateSummary> vatRateSummaries,
            List<SriReportService.RetentionMonthlySummary> retentionMonthly,
            List<SriReportService.RetentionSourceSummary> retentionSources,
            List<SriReportService.RetentionVatSummary> retentionVat
    ) {
        public List<SriRetentionReportRow> retentionRows() {
            return retentionRows;
        }

        public List<SriReportService.DocumentMonthlySummary> documentMonthly() {
            return documentMonthly;
        }

        public List<SriReportService.CounterpartySummary> counterpartySummaries() {
            return counterpartySummaries;
        }

        public List<SriReportService.VatRateSummary> vatRateSummaries() {
            return vatRateSummaries;
        }

        public List<SriReportService.RetentionMonthlySummary> retentionMonthly() {
            return retentionMonthly;
        }

        public List<SriReportService.RetentionSourceSummary> retentionSources() {
            return retentionSources;
        }

        public List<SriReportService.RetentionVatSummary> retentionVat() {
            return retentionVat;
        }
    }

}

/*
 * Provides the review workflow for emitted SRI retention vouchers inside a JavaFX pane.
 * reviewRetention takes a selected report row and takes one of two routes. If the row has no line
 * with tax code "1", it offers to add one or to record that none exists. Otherwise it opens
 * classifyRetentionLine, which edits or inserts a line through auxRepository and can link a
 * support document. After any write, the document's entry in documentNames is dropped, both
 * pending flags are raised and loadReports(false) is called. The import summary and the Formulario
 * 103 gate count pending vouchers and can switch to the retention tab with the "Pendientes"
 * filter.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportResult;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Creates its own repositories and catalog service when constructed, so every method reads and
 * writes through these same instances.
 */
public final class SriHistoryPane extends VBox {

    /**
     * Passed to initOwner on every alert and dialog so they are attached to this window rather
     * than floating free.
     */
    private final Stage ownerStage;

    final SriDocumentRepository documentRepository = new SriDocumentRepository();

    private final SriAuxRepository auxRepository = new SriAuxRepository();

    private final AtsCatalogService atsCatalogService = new AtsCatalogService();

    /**
     * Starts true and is set to true again on every save, confirmation or review path, always just
     * before loadReports(false) is called.
     */
    private boolean reportsPending = true;

    /**
     * Raised together with reportsPending after a retention changes, and alone when a prompt jumps
     * to the retention tab.
     */
    private boolean retentionsPending = true;

    private final ComboBox<String> statusFilter = new ComboBox<>();

    /**
     * Keyed by document id; a document's entry is removed whenever its retention lines or review
     * state are written, so the name is not served from the old value.
     */
    private final Map<Long, String> documentNames = new HashMap<>();

    /**
     * Refilled by loadRetentionLines with the lines of one voucher, or emptied when no row is
     * given.
     */
    private final TableView<SriRetentionLine> retentionLineTable = new TableView<>();

    private final TabPane tabPane = new TabPane();

    /**
     * Selected programmatically by the import summary and the Formulario 103 prompt when the user
     * chooses to review pending items.
     */
    private final Tab retentionTab = new Tab("Retenciones");

    private record ReportData(List<SriRetentionReportRow> retentionRows,
                              List<SriReportService.DocumentMonthlySummary> documentMonthly,
                              List<SriReportService.CounterpartySummary> counterpartySummaries,
                              List<SriReportService.VatRateSummary> vatRateSummaries,
                              List<SriReportService.RetentionMonthlySummary> retentionMonthly,
                              List<SriReportService.RetentionSourceSummary> retentionSources,
                              List<SriReportService.RetentionVatSummary> retentionVat) {
    }

    record ValueList(List<String> values) {
    }

    record CompanyIssue(String ruc, String name, String reason) {

    }

    private record ImportOutcome(int importedCount,
                                 int skippedCount,
                                 List<String> warnings,
                                 List<CompanyIssue> rejections) {
    }

    private record DocumentRow(String type, String document, String ruc, String issueDate, String issueDate2,
                               String amount, String status) {
    }

    /**
     * Called with a retention report row; does nothing for null. With no code-"1" line it runs the
     * no-income confirmation flow, otherwise it opens the classification dialog for the lines that
     * still need a code.
     */
    private void reviewRetention(SriRetentionReportRow row) {
        if (row == null) {
            return;
        }

        // All lines of the voucher are fetched once and reused below both for the code-"1" filter
        // and for the unlinked-support checks.
        List<SriRetentionLine> lines = auxRepository.retentionLines(row.documentId());

        // Only lines whose taxCode is exactly "1" count; a null taxCode never matches because the
        // constant is the receiver of equals.
        List<SriRetentionLine> renta = lines.stream()
                .filter(line -> "1".equals(line.taxCode()))
                .toList();

        if (renta.isEmpty()) {
            /*
             * Caso especial:
             * el PDF/RIDE trae la retención, pero el sistema no pudo construir la línea RENTA.
             *
             * Si el usuario ya revisó este comprobante y lo confirmó como
             * "Sin RENTA / solo IVA", no volvemos a abrir la advertencia.
             */
            if (auxRepository.isIncomeReviewConfirmedNoIncome(row.documentId())) {
                // An earlier confirmation skips the warning entirely: if any line still lacks a
                // support document the linking flow opens, otherwise only a notice is shown. With
                // no lines at all anyMatch is false, so the notice appears.
                if (lines.stream().anyMatch(line -> !isLineLinked(line))) {
                    linkSupportDocument(row);
                } else {
                    showAlert(Alert.AlertType.INFORMATION,
                            "Esta retención ya fue revisada: no contiene retención en la fuente y su documento sustento está vinculado.");
                }
                return;
            }

            ButtonType recoverRetentionButton = new ButtonType(
                    "Agregar retención de fuente",
                    ButtonBar.ButtonData.YES
            );

            ButtonType confirmNoIncomeButton = new ButtonType(
                    "Confirmar: no tiene fuente",
                    ButtonBar.ButtonData.NO
            );

            ButtonType cancelButton = new ButtonType(
                    "Cancelar",
                    ButtonBar.ButtonData.CANCEL_CLOSE
            );
            Alert confirmation = new Alert(
                    Alert.AlertType.WARNING,
                    "El PDF/RIDE permitió recuperar información del comprobante, pero Gestión 360 no pudo construir una línea de retención en la fuente.\n\n"
                            + "Si el documento sí tiene retención en la fuente, agréguela manualmente indicando base, código AIR, porcentaje y valor retenido.\n\n"
                            + "Si revisa el PDF y confirma que este comprobante realmente solo tiene retención de IVA, puede marcarlo como revisado. "
                            + "Después deberá vincular el documento sustento para que la retención pueda pasar correctamente al ATS.",
                    recoverRetentionButton,
                    confirmNoIncomeButton,
                    cancelButton
            );
            confirmation.initOwner(ownerStage);
            confirmation.setHeaderText("Retención de fuente pendiente de revisión");

            // Closing the alert without choosing yields an empty Optional, which is treated as
            // Cancel, so nothing is written.
            ButtonType selected = confirmation.showAndWait().orElse(cancelButton);

            if (selected == recoverRetentionButton) {
                recoverRetention(row);
            } else if (selected == confirmNoIncomeButton) {
                // The confirmation is stored first and caches are invalidated and reloaded before
                // linking, so the support-document step starts from refreshed report data.
                auxRepository.confirmNoIncomeRetention(row.documentId());

                documentNames.remove(row.documentId());
                reportsPending = true;
                retentionsPending = true;
                loadReports(false);

                // Reuses the lines read at the top of the method; linking is offered only when at
                // least one of them has no support document.
                if (lines.stream().anyMatch(line -> !isLineLinked(line))) {
                    linkSupportDocument(row);
                }
            }
            return;
        }

        /*
         * Se clasifican en orden las líneas RENTA sin código AIR; si el usuario
         * cancela una, se detiene. Si todas tienen código, se abre la primera.
         */
        List<SriRetentionLine> withoutCode = renta.stream()
                .filter(line -> orEmpty(line.retentionCode()).isBlank())
                .toList();
        // When every code-"1" line already has a code, only the first one is reopened for editing;
        // otherwise each codeless line is shown in list order.
        List<SriRetentionLine> toClassify = withoutCode.isEmpty() ? List.of(renta.get(0)) : withoutCode;

        boolean saved = false;
        // For codeless lines the loop stops at the first dialog that returns false (cancel,
        // missing concept or bad number). Example: three codeless lines, user saves the first and
        // cancels the second; the third is never shown, but saved is true.
        for (SriRetentionLine line : toClassify) {
            if (classifyRetentionLine(row, line)) {
                saved = true;
                continue;
            }
            if (!withoutCode.isEmpty()) {
                break;
            }
        }
        // The refresh runs once after the whole loop rather than per line, and only if at least
        // one dialog actually wrote to the repository.
        if (saved) {
            documentNames.remove(row.documentId());
            reportsPending = true;
            retentionsPending = true;
            loadRetentionLines(row);
            loadReports(false);
        }
    }


    /**
     * Clasifica una línea RENTA.
     * En modo agregar, se crea una nueva línea RENTA para el mismo comprobante.
     * En modo completar, actualiza la línea seleccionada.
     */
    private boolean classifyRetentionLine(SriRetentionReportRow row, SriRetentionLine initialLine) {
        SriRetentionLine line = initialLine;

        // A line id of zero or less means the line is not stored yet, so saving inserts a new line
        // instead of updating an existing one.
        boolean addingNewLine = line.id() <= 0L;

        SriEmittedDocument retentionDocument = documentRepository.findById(row.documentId()).orElse(null);
        // The catalog date is the voucher's issue date; if the voucher is not found or has no
        // date, today is used instead.
        LocalDate retentionDate = retentionDocument != null && retentionDocument.issueDate() != null
                ? retentionDocument.issueDate()
                : LocalDate.now();

        // All later filtering, searching and preselection work on this one list of AIR concepts
        // valid on retentionDate.
        List<AtsCatalogService.AirConcept> concepts = atsCatalogService.airConcepts(retentionDate);

        String percentageKey = String.format(Locale.US, "%.4f", line.percentage())
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");

        List<AtsCatalogService.AirConcept> suggested = line.percentage() > 0.0
                ? concepts.stream()
                .filter(concept -> atsCatalogService.rateMatches(concept, percentageKey))
                .toList()
                : List.of();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(ownerStage);
        dialog.setTitle(addingNewLine
                ? "TaxDesk · Agregar retención de fuente"
                : "TaxDesk · Completar / clasificar retención");

        ButtonType saveAndNext = new ButtonType(
                "Guardar y agregar otro código de fuente",
                ButtonBar.ButtonData.APPLY
        );

        dialog.getDialogPane().getButtonTypes().addAll(
                ButtonType.OK,
                saveAndNext,
                ButtonType.CANCEL
        );

        dialog.getDialogPane().setPrefSize(900, 610);
        dialog.getDialogPane().setMinSize(0, 0);

        Label title = new Label((addingNewLine
                ? "Agregar retención en la fuente · "
                : "Retención ")
                + row.establishment() + "-" + row.issuePoint() + "-" + row.sequential());
        title.getStyleClass().add("page-title");

        Label info = new Label(addingNewLine
                ? "Ingreso manual: complete los valores que constan en el PDF/RIDE. Gestión 360 no inventará el código AIR; seleccione el concepto correcto del catálogo vigente. Si este mismo comprobante tiene otra retención en la fuente, use ‘Guardar y agregar otro código de fuente’. La retención de IVA se conserva por separado."
                : "Datos recuperados del PDF/RIDE. Gestión 360 no asigna automáticamente un código AIR cuando el PDF no lo informa; seleccione el concepto correcto. Si este mismo comprobante tiene otra retención en la fuente, use ‘Guardar y agregar otro código de fuente’. La retención de IVA se conserva por separado.");
        info.setWrapText(true);

        info.getStyleClass().add("section-help");

        TextField searchField = new TextField();
        searchField.setPromptText("Buscar código o descripción…");
        searchField.setPrefWidth(650);

        CheckBox showAllConcepts = new CheckBox("Mostrar todos los códigos vigentes");

        ComboBox<AtsCatalogService.AirConcept> conceptCombo = new ComboBox<>();
        conceptCombo.setPrefWidth(650);
        conceptCombo.setVisibleRowCount(18);

        TextField baseField = new TextField(String.format(Locale.US, "%.2f", line.baseAmount()));
        TextField pctField = new TextField(String.format(Locale.US, "%.2f", line.percentage()));
        TextField valueField = new TextField(String.format(Locale.US, "%.2f", line.retainedValue()));

        Label suggestionHint = new Label();
        suggestionHint.setWrapText(true);
        suggestionHint.getStyleClass().add("section-help");

        // Rebuilds the concept list from the current percentage text, search text and the show-all
        // checkbox; it is called once below and again on every change to any of the three.
        Runnable refreshConcepts = () -> {
            // A comma is accepted as the decimal separator. Text that fails to parse, including an
            // empty field, counts as 0, which turns off rate suggestions.
            String pctText = orEmpty(pctField.getText()).trim().replace(',', '.');

            double pct = 0.0;
            try {
                pct = Double.parseDouble(pctText);
            } catch (Exception ignored) {
                pct = 0.0;
            }

            // The raw percentage text, not the parsed number, is handed to rateMatches, so what
            // matches depends on how the user typed the rate.
            List<AtsCatalogService.AirConcept> currentSuggested = pct > 0.0
                    ? concepts.stream()
                    .filter(concept -> atsCatalogService.rateMatches(concept, pctText))
                    .toList()
                    : List.of();

            // Falls back to the full catalog when show-all is ticked or no concept matches the
            // rate, so the combo is never emptied just because the rate is unknown.
            List<AtsCatalogService.AirConcept> base =
                    showAllConcepts.isSelected() || currentSuggested.isEmpty()
                            ? concepts
                            : currentSuggested;

            // Search is a case-insensitive substring match on code, description or rate label,
            // applied on top of whichever base list was chosen.
            String filter = orEmpty(searchField.getText()).toLowerCase(Locale.ROOT);

            List<AtsCatalogService.AirConcept> filtered = filter.isBlank()
                    ? base
                    : base.stream()
                    .filter(concept ->
                            concept.code().toLowerCase(Locale.ROOT).contains(filter)
                                    || concept.description().toLowerCase(Locale.ROOT).contains(filter)
                                    || concept.rateLabel().toLowerCase(Locale.ROOT).contains(filter)
                    )
                    .toList();

            // The current choice is read before setAll replaces the items, and is re-applied only
            // if it is still among the filtered items.
            AtsCatalogService.AirConcept current = conceptCombo.getValue();

            conceptCombo.getItems().setAll(filtered);

            if (current != null && filtered.contains(current)) {
                conceptCombo.setValue(current);
            }

            // The hint explains which list is shown: no rate entered, a rate with no match (full
            // catalog), or the number of matching concepts.
            if (pct <= 0.0) {
                suggestionHint.setText("Ingrese el porcentaje para filtrar códigos compatibles o busque directamente por código/descripción.");
            } else if (currentSuggested.isEmpty()) {
                suggestionHint.setText("No se encontraron conceptos filtrables por " + pctText + "%; se muestran todos los códigos vigentes.");
            } else {
                suggestionHint.setText("Se muestran primero " + currentSuggested.size()
                        + " concepto(s) compatibles con " + pctText
                        + "%. Active “Mostrar todos” si necesita otro código.");
            }
        };

        searchField.textProperty().addListener((obs, oldValue, newValue) -> refreshConcepts.run());
        pctField.textProperty().addListener((obs, oldValue, newValue) -> refreshConcepts.run());
        showAllConcepts.setOnAction(event -> refreshConcepts.run());

        // Runs once before the dialog opens so the combo and hint are filled from the line's
        // stored percentage.
        refreshConcepts.run();

        // Preselects the line's existing code with a case-insensitive comparison. If the rate
        // filter hid that concept, show-all is ticked and the list rebuilt first so the value can
        // be set.
        if (!orEmpty(line.retentionCode()).isBlank()) {
            concepts.stream()
                    .filter(concept -> concept.code().equalsIgnoreCase(line.retentionCode()))
                    .findFirst()
                    .ifPresent(concept -> {
                        if (!conceptCombo.getItems().contains(concept)) {
                            showAllConcepts.setSelected(true);
                            refreshConcepts.run();
                        }
                        conceptCombo.setValue(concept);
                    });
        }

        Button openBtn = secondaryButton("Abrir PDF / RIDE");
        // Disabled when the voucher was not found or has no PDF; the handler checks the same
        // conditions again before opening.
        openBtn.setDisable(retentionDocument == null || !retentionDocument.hasPdf());
        openBtn.setOnAction(event -> {
            if (retentionDocument != null && retentionDocument.hasPdf()) {
                openPdf(retentionDocument.pdfPath());
            }
        });

        /*
         * Documento sustento:
         * la retención hace referencia a una factura u otro comprobante.
         * Aquí el usuario puede vincular manualmente ese documento.
         */
        final SriEmittedDocument[] selectedSupport = new SriEmittedDocument[]{null};

        // An unlinked line shows a warning text; a linked line shows its support establishment,
        // point and sequential plus the support date.
        Label supportLabel = new Label(
                isLineLinked(line)
                        ? line.supportEstablishment() + "-" + line.supportIssuePoint() + "-" + line.supportSequential()
                        + " · " + orEmpty(line.supportDate())
                        : "⚠ PENDIENTE DE VINCULAR"
        );
        supportLabel.setWrapText(true);

        Button selectSupportBtn = secondaryButton(
                isLineLinked(line)
                        ? "Cambiar documento sustento"
                        : "Seleccionar documento sustento"
        );
        // The chosen support document is kept in the one-element selectedSupport array, because
        // the lambda cannot assign a local variable; a null result from the chooser leaves the
        // earlier choice in place.
        selectSupportBtn.setOnAction(event -> {
            SriEmittedDocument selected = selectPurchaseSupportDocument(row);

            if (selected != null) {
                selectedSupport[0] = selected;

                supportLabel.setText(
                        selected.establishment()
                                + "-"
                                + selected.issuePoint()
                                + "-"
                                + selected.sequential()
                                + " · "
                                + (selected.issueDate() == null ? "" : selected.issueDate())
                );

                selectSupportBtn.setText("Cambiar documento sustento");
            }
        });

        HBox supportBox = new HBox(10, supportLabel, selectSupportBtn);
        supportBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(supportLabel, Priority.ALWAYS);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);

        // The post-increment moves to the next grid row after each label/field pair; the PDF
        // button shares the final row index without advancing it.
        int rowIndex = 0;
        grid.add(new Label("Documento sustento"), 0, rowIndex);
        grid.add(supportBox, 1, rowIndex++);

        grid.add(new Label("Impuesto"), 0, rowIndex);
        grid.add(new Label("RENTA"), 1, rowIndex++);

        grid.add(new Label("Base imponible"), 0, rowIndex);
        grid.add(baseField, 1, rowIndex++);

        grid.add(new Label("Porcentaje"), 0, rowIndex);
        grid.add(pctField, 1, rowIndex++);

        grid.add(new Label("Valor retenido"), 0, rowIndex);
        grid.add(valueField, 1, rowIndex++);

        grid.add(new Label("Buscar concepto"), 0, rowIndex);
        grid.add(searchField, 1, rowIndex++);

        grid.add(new Label("Código / concepto AIR"), 0, rowIndex);
        grid.add(conceptCombo, 1, rowIndex++);

        grid.add(showAllConcepts, 1, rowIndex++);
        // The hint spans both columns (column span 2, row span 1) so long messages wrap across the
        // full dialog width.
        grid.add(suggestionHint, 0, rowIndex++, 2, 1);

        grid.add(openBtn, 1, rowIndex);

        VBox content = new VBox(10, title, info, grid);
        content.setPadding(new Insets(12));

        dialog.getDialogPane().setContent(content);

        // Closing the dialog maps to CANCEL, so only OK or the save-and-add button lead to
        // validation and a write.
        ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);

        if (response == ButtonType.OK || response == saveAndNext) {
            AtsCatalogService.AirConcept concept = conceptCombo.getValue();

            // A missing concept returns false, which also stops the caller's loop over remaining
            // codeless lines.
            if (concept == null) {
                showAlert(Alert.AlertType.WARNING, "Seleccione el código / concepto de retención SRI.");
                return false;
            }

            // Parse errors, the negative-value check and repository failures all land in the same
            // catch, show an error and return false.
            try {
                double base = Double.parseDouble(baseField.getText().trim().replace(',', '.'));
                double pct = Double.parseDouble(pctField.getText().trim().replace(',', '.'));
                double value = Double.parseDouble(valueField.getText().trim().replace(',', '.'));

                if (base < 0 || pct < 0 || value < 0) {
                    throw new IllegalArgumentException("Base, porcentaje y valor retenido no pueden ser negativos.");
                }

                // When the percentage is left at 0 but base and value are given, it is derived:
                // base 200, value 5 gives (5 / 200) × 100 = 2.5.
                if (pct == 0.0 && base > 0.0 && value > 0.0) {
                    pct = (value / base) * 100.0;
                }

                SriEmittedDocument support = selectedSupport[0];

                // Without a newly chosen support, the values already on the line are kept. A
                // chosen document with no type falls back to "01".
                String supportType = support == null
                        ? orEmpty(line.supportType())
                        : support.documentType() == null ? "01" : support.documentType().code();

                String supportEstab = support == null
                        ? orEmpty(line.supportEstablishment())
                        : orEmpty(support.establishment());

                String supportPoint = support == null
                        ? orEmpty(line.supportIssuePoint())
                        : orEmpty(support.issuePoint());

                String supportSequential = support == null
                        ? orEmpty(line.supportSequential())
                        : orEmpty(support.sequential());

                String supportDate = support == null
                        ? orEmpty(line.supportDate())
                        : (support.issueDate() == null ? "" : support.issueDate().toString());

                // The support values are written with the line only when inserting; an update of
                // an existing line changes just code, base, percentage and value.
                if (addingNewLine) {
                    auxRepository.insertIncomeRetentionLine(
                            row.documentId(),
                            supportType,
                            supportEstab,
                            supportPoint,
                            supportSequential,
                            supportDate,
                            concept.code(),
                            base,
                            pct,
                            value
                    );
                } else {
                    auxRepository.updateRetentionLine(
                            line.id(),
                            concept.code(),
                            base,
                            pct,
                            value
                    );
                }

                /*
                 * Cuando el usuario vincula un documento sustento,
                 * se actualiza también el sustento registrado para toda la retención.
                 */
                if (support != null) {
                    // A newly chosen support document is written for the whole voucher, not just
                    // this line, so sibling lines share the same support.
                    auxRepository.updateRetentionSupportForDocument(
                            row.documentId(),
                            supportType,
                            supportEstab,
                            supportPoint,
                            supportSequential,
                            supportDate
                    );
                }

                // Save-and-add opens a fresh dialog recursively on a line built for the same
                // voucher. Its result is ignored, and this call still returns true because its own
                // line was already saved.
                if (response == saveAndNext) {
                    SriRetentionLine nextLine = buildRetentionLine(row);
                    classifyRetentionLine(row, nextLine);
                }

                return true;
            } catch (Exception ex) {
                showAlert(Alert.AlertType.ERROR, "No fue posible guardar la clasificación: " + ex.getMessage());
                return false;
            }
        }

        // Reached on cancel; nothing was written, so the caller does not refresh.
        return false;
    }

    /**
     * The counts come from every document of the company in the selected period, not only the ones
     * just imported, so older pending vouchers also trigger the review prompt.
     */
    private void showImportResult(SriCompanyRepository.Company company, SriImportResult result) {
        LocalDate[] period = periodDates();

        List<SriEmittedDocument> importedOrExisting = documentRepository.listForCompanyPeriod(
                company.primaryId(),
                period[0],
                period[1]
        );

        long pendingIncome = countPendingIncome(importedOrExisting);
        long missingSupport = countUnlinkedSupports(importedOrExisting);

        String summary = "Importación finalizada.\n\n"
                + "Archivos revisados\n"
                + "• XML: " + result.xmlScanned() + "\n"
                + "• PDF / RIDE: " + result.pdfScanned() + "\n\n"
                + "Resultado\n"
                + "• Documentos nuevos: " + result.imported() + "\n"
                + "• XML y PDF relacionados: " + result.paired() + "\n"
                + "• Solo PDF / RIDE: " + result.pdfOnly() + "\n"
                + "• Duplicados: " + result.duplicates() + "\n"
                + "• Ignorados por pertenecer a otra empresa: " + result.ignored() + "\n"
                + "• Rechazados: " + result.rejected();

        // With nothing pending, only the plain summary is shown and the pane state is left
        // untouched.
        if (pendingIncome <= 0L && missingSupport <= 0L) {
            showAlert(Alert.AlertType.INFORMATION, summary);
            return;
        }

        ButtonType reviewButton = new ButtonType("Revisar pendientes", ButtonBar.ButtonData.YES);
        ButtonType laterButton = new ButtonType("Más tarde", ButtonBar.ButtonData.CANCEL_CLOSE);

        String warning = summary
                + "\n\nRevisión necesaria"
                + (pendingIncome > 0L
                ? "\n• " + pendingIncome + " retención(es) requieren completar/confirmar la retención en la fuente."
                : "")
                + (missingSupport > 0L
                ? "\n• " + missingSupport + " retención(es) no tienen documento sustento vinculado."
                : "")
                + "\n\nEl Formulario 103 requiere que la retención de RENTA esté clasificada. "
                + "Para el ATS, además, debe quedar vinculada a la factura/documento sustento correspondiente.";

        Alert alert = new Alert(
                Alert.AlertType.WARNING,
                warning,
                reviewButton,
                laterButton
        );
        alert.initOwner(ownerStage);
        alert.setHeaderText("Retenciones pendientes de revisión");

        // Closing the alert counts as "Más tarde"; only the review button changes the filter,
        // switches tabs and reloads.
        ButtonType selected = alert.showAndWait().orElse(laterButton);

        if (selected == reviewButton) {
            statusFilter.setValue("Pendientes");
            tabPane.getSelectionModel().select(retentionTab);
            retentionsPending = true;
            loadReports(false);
        }
    }

    /**
     * Counts only documents with an id that are retention vouchers whose direction is "EMITIDO"
     * (case-insensitive). Each remaining document costs one repository query; a null collection
     * gives 0.
     */
    private long countPendingIncome(Collection<SriEmittedDocument> documents) {
        if (documents == null) {
            return 0L;
        }

        return documents.stream()
                .filter(document -> document != null && document.id() != null)
                .filter(document -> document.documentType() == SriDocumentType.COMPROBANTE_RETENCION)
                .filter(document -> "EMITIDO".equalsIgnoreCase(orEmpty(document.direction())))
                .filter(document -> auxRepository.hasPendingIncomeRetention(document.id()))
                .count();
    }

    /**
     * Applies the same voucher and direction filter as countPendingIncome, then reads each
     * voucher's lines. A voucher with no lines is not counted; one with any unlinked line counts
     * once.
     */
    private long countUnlinkedSupports(Collection<SriEmittedDocument> documents) {
        if (documents == null) {
            return 0L;
        }

        return documents.stream()
                .filter(document -> document != null && document.id() != null)
                .filter(document -> document.documentType() == SriDocumentType.COMPROBANTE_RETENCION)
                .filter(document -> "EMITIDO".equalsIgnoreCase(orEmpty(document.direction())))
                .filter(document -> {
                    List<SriRetentionLine> lines = auxRepository.retentionLines(document.id());
                    return !lines.isEmpty() && lines.stream().anyMatch(line -> !isLineLinked(line));
                })
                .count();
    }

    /**
     * Returns true only when none of the given documents is pending. Otherwise it always returns
     * false, even after the user chooses to review, so the caller must not continue preparing the
     * form.
     */
    private boolean confirmPendingBeforeForm103(List<SriEmittedDocument> visible) {
        long pending = countPendingIncome(visible);
        if (pending <= 0L) {
            return true;
        }

        ButtonType reviewButton = new ButtonType("Revisar pendientes", ButtonBar.ButtonData.YES);
        ButtonType cancelButton = new ButtonType("Cancelar", ButtonBar.ButtonData.CANCEL_CLOSE);

        Alert warning = new Alert(
                Alert.AlertType.WARNING,
                "Existen " + pending + " comprobante(s) de retención emitidos que todavía requieren revisión.\n\n"
                        + "Puede tratarse de una línea de RENTA recuperada sin código AIR, o de un PDF/RIDE donde se recuperó IVA pero no fue posible determinar si existe retención en la fuente.\n\n"
                        + "Complete la información o confirme que el comprobante no tiene retención en la fuente antes de preparar el Formulario 103.",
                reviewButton,
                cancelButton
        );
        warning.initOwner(ownerStage);
        warning.setHeaderText("Formulario 103 · retenciones pendientes");

        ButtonType selected = warning.showAndWait().orElse(cancelButton);

        if (selected == reviewButton) {
            statusFilter.setValue("Pendientes");
            tabPane.getSelectionModel().select(retentionTab);
            retentionsPending = true;
            loadReports(false);
        }

        return false;
    }

    /**
     * Replaces the table contents in one setAll call; a null row clears the table.
     */
    private void loadRetentionLines(SriRetentionReportRow row) {
        retentionLineTable.getItems().setAll(row == null
                ? List.of()
                : auxRepository.retentionLines(row.documentId()));
    }

    private void openPdf(Path path) {
        try {
            // A missing or non-regular file is turned into an exception so it reaches the same
            // error alert as failures from the desktop integration.
            if (!Files.isRegularFile(path)) {
                throw new IllegalStateException("El archivo no existe en la ruta registrada.");
            }
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception ex) {
            showAlert(Alert.AlertType.ERROR, "No fue posible abrir: " + ex.getMessage());
        }
    }

}

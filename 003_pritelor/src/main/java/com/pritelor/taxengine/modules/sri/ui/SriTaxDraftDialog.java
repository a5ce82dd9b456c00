/*
 * Builds the modal review windows for two tax forms, 104 and 103, on top of the draft, layout,
 * configuration and persistence services held in the static fields. For form 104, show104 opens a
 * maximised window and prepares the draft on a daemon thread. It renders the layout snapshot as a
 * grid of editable and read-only boxes and lets the user recalculate, reset from documents or
 * write an .xlsx file; every one of these actions shares one set of field, mode, default and
 * manual-value maps. For form 103, show103 first resolves any pending per-transaction treatment
 * choices, then shows the retention lines with live totals and writes the file directly on the
 * JavaFX thread. Each window blocks its caller until it is closed.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriForm103ManualRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriForm104AuditRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriForm104LayoutService;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Static-only holder of the dialog builders; the private constructor below keeps it from being
 * instantiated, so all state for one window lives in local variables and lambdas inside show104 or
 * show103 rather than in fields.
 */
public final class SriTaxDraftDialog {
    /**
     * One draft service instance shared by every window opened from this class; package-private,
     * so classes in the same package can use the same instance.
     */
    static final SriTaxDraftService draftService = new SriTaxDraftService();
    /**
     * Supplies the configured box codes per document type and concept, read by the horizontal
     * sales grid through allowedCodeList.
     */
    private static final SriDeclarationConfigService configService = new SriDeclarationConfigService();
    /**
     * Turns a prepared 104 draft plus a map of manual values into the row and field snapshot that
     * buildFormFields renders; package-private like draftService.
     */
    static final SriForm104LayoutService layoutService = new SriForm104LayoutService();
    /**
     * Persists and audits the 104 manual values per taxpayer id and period: loaded when the window
     * opens, saved on recalculate and generate, reset on refresh, and logged after each
     * recalculation or generation.
     */
    private static final SriForm104AuditRepository auditRepository = new SriForm104AuditRepository();
    /**
     * Stores the 103 dependency answer and the values for boxes 302 and 352 per taxpayer id and
     * period.
     */
    private static final SriForm103ManualRepository manualRepository = new SriForm103ManualRepository();

    /**
     * Fixed list of 104 box codes, each with its section name and a short concept text. Order
     * matters: buildSalesSections keeps this order both for the leftover sales entries and for
     * grouping the other sections in first-seen order, so a new entry should be placed inside its
     * section's block.
     */
    private static final List<CatalogEntry> catalog = List.of(
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "401", "Ventas locales gravadas tarifa diferente de cero · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "402", "Ventas activos fijos gravadas tarifa diferente de cero · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "411", "Ventas locales gravadas tarifa diferente de cero · neto (bruto - NC)"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "412", "Ventas activos fijos gravadas tarifa diferente de cero · neto (bruto - NC)"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "421", "IVA generado ventas locales tarifa diferente de cero"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "422", "IVA generado ventas activos fijos tarifa diferente de cero"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "423", "Ajuste IVA por diferencia de tarifa · a pagar"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "424", "Ajuste IVA por diferencia de tarifa · a favor"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "403", "Ventas 0% sin derecho a crédito · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "404", "Ventas activos fijos 0% sin derecho · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "413", "Ventas 0% sin derecho · neto (bruto - NC)"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "414", "Ventas activos fijos 0% sin derecho · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "405", "Ventas 0% con derecho a crédito · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "406", "Ventas activos fijos 0% con derecho · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "415", "Ventas 0% con derecho · neto (bruto - NC)"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "416", "Ventas activos fijos 0% con derecho · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "407", "Exportaciones de bienes · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "408", "Exportaciones de servicios · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "417", "Exportaciones de bienes · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "418", "Exportaciones de servicios · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "410", "Ventas tarifa variable / especial configurada · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "420", "Ventas tarifa variable / especial configurada · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "430", "IVA generado tarifa variable / especial"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "425", "Ventas gravadas 5% · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "435", "Ventas gravadas 5% · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "445", "IVA generado 5%"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "431", "Transferencias no objeto / exentas · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "441", "Transferencias no objeto / exentas · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "442", "NC tarifa 0% por compensar próximo mes"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "443", "NC tarifa diferente de cero por compensar próximo mes"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "453", "IVA de NC por compensar próximo mes"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "409", "TOTAL VENTAS · bruto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "419", "TOTAL VENTAS · neto"),
            new CatalogEntry("VENTAS Y OTRAS OPERACIONES", "429", "TOTAL IVA GENERADO"),
            new CatalogEntry("COMPROBANTES", "111", "Total comprobantes de venta emitidos"),
            new CatalogEntry("COMPROBANTES", "113", "Total comprobantes de venta anulados"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "500", "Compras tarifa general con derecho · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "510", "Compras tarifa general con derecho · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "520", "IVA compras con derecho"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "502", "Compras tarifa general sin derecho · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "512", "Compras tarifa general sin derecho · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "522", "IVA compras sin derecho"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "540", "Compras tarifa 5% · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "550", "Compras tarifa 5% · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "560", "IVA compras 5%"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "533", "Compras tarifa variable 8% · base neta"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "534", "IVA compras 8%"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "507", "Compras tarifa 0% · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "517", "Compras tarifa 0% · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "531", "Compras no objeto IVA · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "541", "Compras no objeto IVA · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "532", "Compras exentas IVA · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "542", "Compras exentas IVA · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "509", "TOTAL ADQUISICIONES · bruto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "519", "TOTAL ADQUISICIONES · neto"),
            new CatalogEntry("ADQUISICIONES Y PAGOS", "529", "IVA TOTAL ADQUISICIONES"),
            new CatalogEntry("COMPROBANTES", "115", "Comprobantes recibidos por adquisiciones"),
            new CatalogEntry("COMPROBANTES", "117", "Notas de crédito recibidas"),
            new CatalogEntry("COMPROBANTES", "119", "Liquidaciones de compra emitidas"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "499", "TOTAL IMPUESTO A LIQUIDAR EN ESTE MES"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "563", "Factor de proporcionalidad"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "564", "Crédito tributario aplicable"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "565", "IVA no considerado como crédito tributario"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "601", "Impuesto causado"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "602", "Crédito tributario aplicable en el período"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "609", "(-) Retenciones de IVA que le han sido efectuadas EN ESTE PERÍODO"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "620", "SUBTOTAL A PAGAR"),
            new CatalogEntry("LIQUIDACIÓN DEL IVA", "699", "TOTAL IMPUESTO A PAGAR POR PERCEPCIÓN"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "721", "Retención IVA 10%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "723", "Retención IVA 20%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "725", "Retención IVA 30%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "727", "Retención IVA 50%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "729", "Retención IVA 70%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "731", "Retención IVA 100%"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "799", "TOTAL IMPUESTO RETENIDO"),
            new CatalogEntry("AGENTE DE RETENCIÓN DEL IVA", "801", "TOTAL IMPUESTO A PAGAR POR RETENCIÓN"),
            new CatalogEntry("TOTALES", "859", "TOTAL CONSOLIDADO IVA"),
            new CatalogEntry("TOTALES", "898", "(-) IMPUESTO IMPUTADO A PAGO PREVIO"),
            new CatalogEntry("TOTALES", "902", "TOTAL IMPUESTO A PAGAR · 859 - 898"),
            new CatalogEntry("TOTALES", "999", "TOTAL PAGADO")
    );

    private SriTaxDraftDialog() {
    }

    /**
     * Entry point when no period is chosen yet: offers the periods the service finds in the
     * documents and returns quietly if the list is empty or the chooser is cancelled.
     */
    public static void show104(Stage owner, SriCompanyRepository.Company company, List<SriEmittedDocument> documents) {
        SriTaxDraftService.Period period = choosePeriod(owner, "Formulario 104",
                draftService.periodsFor104(documents));
        if (period == null) {
            return;
        }
        // The picked month is wrapped as a monthly 104 period and handed to the full overload,
        // which does all the window work.
        show104(owner, company, documents, SriTaxDraftService.Form104Period.month(period));
    }

    /**
     * Opens the 104 review window for one taxpayer and period. It builds the header and buttons
     * and wires three actions that share the field maps and the manual-value map. It schedules the
     * first draft preparation and then blocks in fitToScreen until the window closes. A null
     * period is rejected before any window is created.
     */
    public static void show104(Stage owner, SriCompanyRepository.Company company,
                               List<SriEmittedDocument> documents,
                               SriTaxDraftService.Form104Period formPeriod) {
        if (formPeriod == null) {
            throw new IllegalArgumentException("Período 104 requerido.");
        }
        Stage stage = createStage(owner, "Formulario 104 · Revisión del período");
        Rectangle2D screen = visualBounds(owner);
        // Compact mode tightens spacing and padding when the owner's monitor is under 800 px high
        // or 1450 px wide; for example, a 1366×768 screen is compact on both counts.
        boolean compact = screen.getHeight() < 800 || screen.getWidth() < 1450;

        VBox header = new VBox(compact ? 6 : 9);
        header.setPadding(new Insets(compact ? 8 : 14));
        VBox body = new VBox(0);
        body.setPadding(new Insets(0, compact ? 8 : 14, compact ? 8 : 14, compact ? 8 : 14));
        Label title = bannerLabel("FORMULARIO 104 · REVISIÓN DEL PERÍODO");
        Label help = new Label("La distribución reproduce el formato 104 configurado en PRITELOR. Blanco/gris: automático o fórmula; verde: ingreso manual; azul: fórmula sugerida editable; amarillo: total calculado. Los valores se recalculan sin alterar los documentos fuente.");
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        HBox details = new HBox(12,
                pillLabel("Periodicidad: " + (formPeriod.isSemester() ? "Semestral" : "Mensual")),
                pillLabel("Período: " + formPeriod.displayLabel()),
                pillLabel("RUC: " + company.primaryId()),
                pillLabel(company.name()));
        details.setAlignment(Pos.CENTER_LEFT);

        // The purchase credit treatment is fixed here and passed unchanged to every prepareBundle
        // call made by this window, both on open and on refresh.
        SriTaxDraftService.PurchaseCreditTreatment purchaseCreditTreatment =
                SriTaxDraftService.PurchaseCreditTreatment.WITH_CREDIT;
        VBox content = new VBox(0);
        content.setFillWidth(false);
        Label loadingLabel = new Label("Preparando borrador 104…");
        loadingLabel.getStyleClass().add("section-help");
        ProgressIndicator loadingIndicator = new ProgressIndicator();
        loadingIndicator.setMaxSize(34, 34);
        VBox loading = new VBox(8, loadingIndicator, loadingLabel);
        loading.setAlignment(Pos.CENTER);
        loading.setPadding(new Insets(36));
        // The content box shows only the spinner until the first bundle arrives; buildFormFields
        // later clears it and replaces it with the form.
        content.getChildren().setAll(loading);

        // These three maps are keyed by box code and are refilled by buildFormFields on every
        // render. fields holds the text boxes, modes holds how each box may be edited, and
        // defaults holds the reference value that edits are compared with.
        Map<String, TextField> fields = new LinkedHashMap<>();
        Map<String, SriForm104LayoutService.FieldMode> modes = new LinkedHashMap<>();
        Map<String, Double> defaults = new LinkedHashMap<>();
        // Manual values already saved for this taxpayer and period are copied into a mutable map.
        // The first render therefore reapplies earlier edits, and copyEditedValues keeps adding to
        // this same map.
        Map<String, Double> manualValues = new LinkedHashMap<>(auditRepository.loadManualValues(
                company.primaryId(), formPeriod));
        // Single-element arrays let the event-handler lambdas replace the current draft and
        // snapshot, which a captured local variable could not do.
        SriTaxDraftService.Draft104Data[] currentDraft = new SriTaxDraftService.Draft104Data[1];
        SriForm104LayoutService.Snapshot[] currentSnapshot = new SriForm104LayoutService.Snapshot[1];
        // Records which manual values produced currentSnapshot. The generate action compares
        // against it to decide whether the stored snapshot can be reused or has to be prepared
        // again.
        Map<String, Double>[] appliedManualValues = new Map[]{Map.copyOf(manualValues)};

        Label status = new Label("Abriendo formulario…");
        status.setWrapText(true);
        status.getStyleClass().add("section-help");
        Button recalculateValues = createSecondaryButton("Recalcular valores");
        Button refreshValues = createSecondaryButton("Recalcular desde documentos");
        Button generate = createPrimaryButton("Generar Excel 104");
        Button close = createSecondaryButton("Cerrar");
        close.setOnAction(event -> stage.close());
        // All three actions stay disabled until renderBundle runs for the first time, because they
        // read currentDraft[0] and the field maps, which are empty before then.
        recalculateValues.setDisable(true);
        refreshValues.setDisable(true);
        generate.setDisable(true);

        // Toggles the three action buttons and the spinner together so that no second background
        // task can be started while one is running; every success and failure path sets it back to
        // false.
        Consumer<Boolean> setBusy = busy -> {
            recalculateValues.setDisable(busy);
            refreshValues.setDisable(busy);
            generate.setDisable(busy);
            loadingIndicator.setVisible(busy);
            loadingLabel.setVisible(busy);
        };

        // Runs on the JavaFX thread after a task succeeds. It stores the new draft and snapshot,
        // records a copy of the manual values it reflects, rebuilds every box and re-enables the
        // buttons. Handlers that want a different status message must set it after calling this.
        Consumer<ReportBundle> renderBundle = bundle -> {
            currentDraft[0] = bundle.data();
            currentSnapshot[0] = bundle.snapshot();
            appliedManualValues[0] = Map.copyOf(manualValues);
            buildFormFields(content, fields, modes, defaults, bundle.snapshot(), bundle.data());
            setBusy.accept(false);
            status.setText("Borrador preparado en " + bundle.elapsedMillis()
                    + " ms. Excel se prepara únicamente cuando pulse Generar Excel 104.");
        };

        // Reads the edited boxes into manualValues and may show the over-suggestion warning. It
        // then saves and logs the values before starting the task, and rebuilds only the layout
        // snapshot from the draft already in memory, without reading the source documents again.
        recalculateValues.setOnAction(event -> {
            try {
                copyEditedValues(fields, modes, defaults, manualValues);
                warnOnEditedControls(owner, fields, defaults);
                auditRepository.saveManualValues(company.primaryId(), formPeriod, manualValues);
                auditRepository.logRecalculated(company.primaryId(), formPeriod, manualValues.size());
                // An immutable copy is handed to the background thread so later edits on the
                // JavaFX thread cannot change the values being calculated.
                Map<String, Double> valuesSnapshot = Map.copyOf(manualValues);
                setBusy.accept(true);
                status.setText("Recalculando valores del formulario…");
                Task<ReportBundle> task = new Task<>() {
                    @Override
                    protected ReportBundle call() {
                        long started = System.nanoTime();
                        // Reuses currentDraft[0]; only the layout step runs, so the recalculation
                        // is faster than a full refresh.
                        SriForm104LayoutService.Snapshot snapshot = layoutService.prepare(currentDraft[0], valuesSnapshot);
                        return new ReportBundle(currentDraft[0], snapshot, (System.nanoTime() - started) / 1_000_000L);
                    }
                };
                task.setOnSucceeded(e -> {
                    // Replaces the shared map with exactly the values used, so appliedManualValues
                    // set by renderBundle matches what the snapshot was built from.
                    manualValues.clear();
                    manualValues.putAll(valuesSnapshot);
                    renderBundle.accept(task.getValue());
                    status.setText("Valores recalculados en " + task.getValue().elapsedMillis()
                            + " ms y guardados, conservando 903, 904 y demás campos manuales.");
                });
                task.setOnFailed(e -> {
                    setBusy.accept(false);
                    showError(owner, "No fue posible recalcular: " + task.getException().getMessage());
                });
                startDaemon(task, "pritelor-f104-recalc");
            } catch (Exception ex) {
                setBusy.accept(false);
                showError(owner, "No fue posible recalcular: " + ex.getMessage());
            }
        });

        // Discards every manual value, both in memory and in the audit repository, before the task
        // starts; this happens even if the later preparation fails. The draft is then rebuilt from
        // the source documents.
        refreshValues.setOnAction(event -> {
            try {
                manualValues.clear();
                auditRepository.resetManualValues(company.primaryId(), formPeriod);
                // An empty map makes the layout service produce purely automatic values, matching
                // the reset already applied to the stored values.
                Map<String, Double> manualSnapshot = Map.of();
                setBusy.accept(true);
                status.setText("Actualizando desde Documentos Tributarios…");
                Task<ReportBundle> task = new Task<>() {
                    @Override
                    protected ReportBundle call() {
                        return prepareBundle(documents, company, formPeriod, purchaseCreditTreatment, manualSnapshot);
                    }
                };
                task.setOnSucceeded(e -> {
                    renderBundle.accept(task.getValue());
                    status.setText("Valores automáticos actualizados desde Documentos Tributarios en "
                            + task.getValue().elapsedMillis() + " ms.");
                });
                task.setOnFailed(e -> {
                    setBusy.accept(false);
                    showError(owner, "No fue posible restablecer el Formulario 104: " + task.getException().getMessage());
                });
                startDaemon(task, "pritelor-f104-refresh");
            } catch (Exception ex) {
                setBusy.accept(false);
                showError(owner, "No fue posible restablecer el Formulario 104: " + ex.getMessage());
            }
        });

        // Copies the edits, may warn, and asks for a target path. The file itself is written on a
        // background thread. Cancelling the save chooser returns before the manual values are
        // saved or the buttons are disabled.
        generate.setOnAction(event -> {
            try {
                copyEditedValues(fields, modes, defaults, manualValues);
                warnOnEditedControls(owner, fields, defaults);
                Path output = chooseSavePath(stage, "Guardar Formulario 104",
                        draftService.draft104FileName(company.primaryId(), formPeriod));
                if (output == null) {
                    status.setText("Generación cancelada: no se guardó ningún archivo.");
                    return;
                }
                // Taken after copyEditedValues, so it includes the edits made since the last
                // recalculation.
                Map<String, Double> manualSnapshot = Map.copyOf(manualValues);
                auditRepository.saveManualValues(company.primaryId(), formPeriod, manualValues);
                setBusy.accept(true);
                status.setText("Generando Excel 104…");
                Task<Path> task = new Task<>() {
                    @Override
                    protected Path call() throws Exception {
                        // If no manual value changed since the last render, the displayed snapshot
                        // is written as is. Otherwise a fresh snapshot is prepared from the
                        // current draft, so the file matches the edited boxes even without
                        // pressing recalculate first.
                        SriForm104LayoutService.Snapshot snapshot = appliedManualValues[0].equals(manualSnapshot)
                                ? currentSnapshot[0]
                                : layoutService.prepare(currentDraft[0], manualSnapshot);
                        return draftService.generate104(output, currentDraft[0], snapshot.values(), manualSnapshot.keySet());
                    }
                };
                task.setOnSucceeded(e -> {
                    setBusy.accept(false);
                    // Logging happens only after the workbook has been written successfully; a
                    // failed write leaves no generation entry.
                    auditRepository.logGenerated(company.primaryId(), formPeriod, output, manualValues.size());
                    status.setText("Archivo generado y auditado: " + output);
                    openFile(output);
                });
                task.setOnFailed(e -> {
                    setBusy.accept(false);
                    showError(owner, "No fue posible generar el Formulario 104: " + task.getException().getMessage());
                });
                startDaemon(task, "pritelor-f104-excel");
            } catch (Exception ex) {
                setBusy.accept(false);
                showError(owner, "No fue posible generar el Formulario 104: " + ex.getMessage());
            }
        });

        // Permite ajustar la visualización sin cambiar la tabla interna.
        javafx.scene.transform.Scale zoom = new javafx.scene.transform.Scale(0.90, 0.90, 0, 0);
        // The scale uses a pivot at 0,0, so zooming grows the body towards the right and
        // downwards, away from its top-left corner.
        body.getTransforms().add(zoom);
        ComboBox<String> viewSize = new ComboBox<>();
        viewSize.getItems().setAll("80 %", "90 %", "100 %", "110 %");
        viewSize.setValue("90 %");
        viewSize.setPrefWidth(95);
        viewSize.setOnAction(event -> {
            // The default branch covers "90 %" and any other text, so the zoom factor is always
            // one of the four listed values.
            double factor = switch (viewSize.getValue()) {
                case "80 %" -> 0.80;
                case "100 %" -> 1.00;
                case "110 %" -> 1.10;
                default -> 0.90;
            };
            zoom.setX(factor);
            zoom.setY(factor);
        });

        // The legend row also holds the zoom selector and all action buttons; with a wrap length
        // of 1450 it breaks into several lines on narrower windows.
        FlowPane legend = new FlowPane(12, 8);
        legend.setAlignment(Pos.CENTER_LEFT);
        legend.setPrefWrapLength(1450);
        legend.getChildren().addAll(
                legendItem("Automático / fórmula", "tax-legend-auto"),
                legendItem("Ingreso manual", "tax-legend-manual"),
                legendItem("Fórmula sugerida editable · azul", "tax-legend-suggested"),
                legendItem("Total calculado", "tax-legend-total"),
                new Label("Tamaño:"), viewSize, recalculateValues, refreshValues, generate, close);
        header.getChildren().addAll(title, help, details, legend, status);

        body.getChildren().add(content);

        ScrollPane scroll = new ScrollPane(body);
        // The form grid has a fixed width of about 1330 px, so it is not stretched to the
        // viewport; horizontal scrolling is used instead, and both bars are always shown.
        scroll.setFitToWidth(false);
        scroll.setPannable(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        BorderPane root = new BorderPane();
        root.setTop(header);
        root.setCenter(scroll);

        // 1510×900 is only the initial scene size; fitToScreen then resizes and maximises the
        // stage to the monitor's visible area.
        Scene scene = new Scene(root, 1510, 900);
        applySceneStylesheet(scene);
        bindEscapeToClose(scene, stage);
        stage.setScene(scene);

        // Scheduled before fitToScreen, which blocks in showAndWait; the nested event loop of
        // showAndWait runs this runnable, so the first preparation starts once the window is being
        // shown.
        Platform.runLater(() -> {
            Task<ReportBundle> task = new Task<>() {
                @Override
                protected ReportBundle call() {
                    // Passes the live manualValues map to the background thread; nothing edits it
                    // at this point because all three action buttons are still disabled.
                    return prepareBundle(documents, company, formPeriod, purchaseCreditTreatment, manualValues);
                }
            };
            task.setOnSucceeded(e -> renderBundle.accept(task.getValue()));
            task.setOnFailed(e -> {
                setBusy.accept(false);
                // On failure the spinner is replaced by a plain message and the buttons stay
                // disabled, because currentDraft[0] was never set.
                content.getChildren().setAll(new Label("No fue posible preparar el Formulario 104."));
                showError(owner, "No fue posible preparar el Formulario 104: " + task.getException().getMessage());
            });
            startDaemon(task, "pritelor-f104-open");
        });

        // Blocks until the user closes the window, so show104 returns only after the review has
        // ended.
        fitToScreen(stage, owner, 1510, 900);
    }

    /**
     * Builds the draft from the source documents and then the layout snapshot in one call, and
     * times both. Sales at zero rate are always prepared without credit here, while the purchase
     * treatment comes from the caller.
     */
    private static ReportBundle prepareBundle(List<SriEmittedDocument> documents,
                                              SriCompanyRepository.Company company,
                                              SriTaxDraftService.Form104Period period,
                                              SriTaxDraftService.PurchaseCreditTreatment creditTreatment,
                                              Map<String, Double> manualValues) {
        long started = System.nanoTime();
        SriTaxDraftService.Draft104Data data = draftService.prepare104(
                documents,
                company.primaryId(),
                company.name(),
                period,
                SriTaxDraftService.ZeroSalesTreatment.WITHOUT_CREDIT,
                creditTreatment);
        // The layout step needs the draft from the line above; the manual values are applied only
        // at this stage, so the draft itself never contains them.
        SriForm104LayoutService.Snapshot snapshot = layoutService.prepare(data, manualValues);
        // Elapsed nanoseconds are divided by one million and truncated; for example, 2,345,678 ns
        // reports as 2 ms.
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        return new ReportBundle(data, snapshot, elapsed);
    }

    /**
     * Runs a JavaFX task on a new named thread. Marking it as a daemon means an unfinished
     * preparation or write does not keep the JVM alive after the application exits.
     */
    private static Thread startDaemon(Task<?> task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }


    /**
     * Result of one preparation: the draft, the snapshot rendered from it, and how long the
     * preparation took in milliseconds.
     */
    record ReportBundle(SriTaxDraftService.Draft104Data data,
                        SriForm104LayoutService.Snapshot snapshot,
                        long elapsedMillis) {
    }

    /**
     * Convenience overload that always shows the period chooser.
     */
    public static void show103(Stage owner, SriCompanyRepository.Company company,
                               List<SriEmittedDocument> documents) {
        show103(owner, company, documents, null);
    }

    /**
     * Opens the 103 review window. It first obtains a complete draft, asking the user for any
     * treatment the service cannot decide, then builds the dependency section, the retention grid,
     * live totals and the save and generate buttons. It blocks in fitToScreen until the window
     * closes.
     */
    public static void show103(Stage owner, SriCompanyRepository.Company company,
                               List<SriEmittedDocument> documents,
                               SriTaxDraftService.Period preselectedPeriod) {
        List<SriTaxDraftService.Period> periods = draftService.periodsFor103(documents);
        // A preselected period skips the chooser entirely; otherwise cancelling the chooser, or
        // having no periods, ends the call.
        SriTaxDraftService.Period period = preselectedPeriod != null ? preselectedPeriod
                : choosePeriod(owner, "Borrador Formulario 103", periods);
        if (period == null) return;
        SriTaxDraftService.Draft103Data prepared;
        // Retries the preparation until it succeeds. Each ConditionalSelectionRequiredException
        // names one retention line that needs a box choice; the choice is saved and the loop tries
        // again, so several such lines lead to several prompts. Cancelling any prompt, or a
        // failure to save, abandons the whole window.
        while (true) {
            try {
                prepared = draftService.prepare103(documents, company.primaryId(), company.name(), period);
                break;
            } catch (SriTaxDraftService.ConditionalSelectionRequiredException ex) {
                String selected = askConditionalTreatment(owner, ex);
                if (selected == null) return;
                try {
                    // The choice is stored for that retention line, AIR code and period date, so
                    // the next prepare103 call finds it and moves on.
                    draftService.saveConditional103Selection(ex.retentionLineId(), ex.airCode(), selected, ex.periodDate());
                } catch (Exception e) {
                    showError(owner, "No se pudo guardar la selección del Formulario 103: " + e.getMessage());
                    return;
                }
            }
        }
        // A final copy is needed because the generate handler lambda captures the draft.
        final SriTaxDraftService.Draft103Data draft = prepared;
        Stage stage = createStage(owner, "Formulario 103 · Revisión previa");

        VBox content = new VBox(12);
        content.setPadding(new Insets(16));

        Label help = new Label("Se muestran las retenciones de Impuesto a la Renta emitidas por la empresa en el período seleccionado. Los valores de relación de dependencia pueden incorporarse manualmente cuando correspondan.");
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        HBox details = new HBox(12,
                pillLabel("Período: " + period),
                pillLabel("RUC: " + company.primaryId()),
                pillLabel(company.name()));

        content.getChildren().addAll(
                bannerLabel("FORMULARIO 103 · RETENCIONES EN LA FUENTE"),
                help,
                details);

        CheckBox hasDependency = new CheckBox("¿La empresa posee valores de retención por relación de dependencia en este período?");
        hasDependency.setWrapText(true);

        VBox dependencyBox = new VBox(8);
        dependencyBox.setPadding(new Insets(10));
        dependencyBox.getStyleClass().add("info-panel");

        Label dependencyHelp = new Label("Si la respuesta es Sí, ingrese la base imponible del casillero 302 y el impuesto retenido del casillero 352. El instructivo del Formulario 103 identifica estos casilleros para relación de dependencia.");
        dependencyHelp.setWrapText(true);
        dependencyHelp.getStyleClass().add("section-help");

        // Boxes 302 and 352 are entered in these two fields rather than in the grid below; a 302
        // line from the draft only prefills them.
        TextField base302Field = numberField(0);
        TextField retained352Field = numberField(0);
        base302Field.setPrefWidth(170);
        retained352Field.setPrefWidth(170);
        // Saved manual values win over the draft: when a dependency answer was stored, its amounts
        // are shown with two decimals and the 302 line below does not overwrite them.
        SriForm103ManualRepository.ManualValues manualValues = manualRepository.load(company.primaryId(), period);
        if (manualValues.hasDependency()) {
            hasDependency.setSelected(true);
            base302Field.setText(String.format(java.util.Locale.US, "%.2f", manualValues.base302()));
            retained352Field.setText(String.format(java.util.Locale.US, "%.2f", manualValues.retained352()));
        }

        GridPane dependencyGrid = new GridPane();
        dependencyGrid.setHgap(10);
        dependencyGrid.setVgap(8);
        dependencyGrid.add(new Label("Base imponible · 302"), 0, 0);
        dependencyGrid.add(base302Field, 1, 0);
        dependencyGrid.add(new Label("Impuesto retenido · 352"), 2, 0);
        dependencyGrid.add(retained352Field, 3, 0);

        dependencyBox.getChildren().addAll(dependencyHelp, dependencyGrid);
        dependencyBox.setVisible(hasDependency.isSelected());
        dependencyBox.setManaged(hasDependency.isSelected());
        // setManaged follows setVisible so the hidden box also gives up its layout space instead
        // of leaving a gap.
        hasDependency.selectedProperty().addListener((obs, old, selected) -> {
            dependencyBox.setVisible(selected);
            dependencyBox.setManaged(selected);
        });
        content.getChildren().addAll(hasDependency, dependencyBox);

        GridPane grid = new GridPane();
        grid.setHgap(0);
        grid.setVgap(0);

        addHeaderCell(grid, 0, "Concepto / código", 0);
        addHeaderCell(grid, 1, "Base imponible", 1);
        addHeaderCell(grid, 2, "%", 2);
        addHeaderCell(grid, 3, "Valor retenido", 3);

        List<FormLine> lines = new ArrayList<>();
        int row = 1;
        for (SriTaxDraftService.Draft103Line line : draft.lines()) {
            // The 302 line never gets a grid row. Its base and retained amounts go into the 302
            // and 352 fields, and the checkbox is ticked, but only when nothing was saved before
            // for this period.
            if ("302".equals(line.baseCode())) {
                if (!manualValues.hasDependency()) {
                    base302Field.setText(String.format(java.util.Locale.US, "%.2f", line.base()));
                    retained352Field.setText(String.format(java.util.Locale.US, "%.2f", line.retained()));
                    hasDependency.setSelected(true);
                }
                continue;
            }
            TextField baseField = numberField(line.base());
            TextField percentField = numberField(line.percentage());
            TextField retainedField = numberField(line.retained());

            // Shows the source AIR codes when the line carries them, falling back to the form box
            // code when they are null or blank.
            String airCode = line.sourceCodes() == null || line.sourceCodes().isBlank()
                    ? line.baseCode()
                    : line.sourceCodes();
            Label conceptLabel = new Label("AIR " + airCode + " → casillero F103 " + line.baseCode());
            conceptLabel.setMaxWidth(Double.MAX_VALUE);
            conceptLabel.setPadding(new Insets(8));
            conceptLabel.getStyleClass().add("tax-grid-cell");

            Label baseCodeLabel = new Label(line.baseCode());
            baseCodeLabel.setMinWidth(60);
            baseCodeLabel.setAlignment(Pos.CENTER);
            baseCodeLabel.getStyleClass().add("tax-grid-code");

            HBox conceptBox = new HBox(conceptLabel, baseCodeLabel);
            HBox.setHgrow(conceptLabel, Priority.ALWAYS);
            grid.add(conceptBox, 0, row);
            grid.add(baseField, 1, row);
            grid.add(percentField, 2, row);
            grid.add(retainedField, 3, row);
            GridPane.setHgrow(conceptBox, Priority.ALWAYS);

            lines.add(new FormLine(line.baseCode(), line.retainedCode(), baseField, percentField, retainedField));
            row++;
        }
        // True when the draft has no lines or only a 302 line; the message then spans all four
        // columns of the first data row.
        if (draft.lines().stream().noneMatch(line -> !"302".equals(line.baseCode()))) {
            Label empty = new Label("No existen otras retenciones de Impuesto a la Renta emitidas para este período. Puede generar el 103 únicamente con relación de dependencia si corresponde.");
            empty.setPadding(new Insets(20));
            grid.add(empty, 0, 1, 4, 1);
        }

        // The four percentages add up to 100, so the grid divides its whole width among concept,
        // base, rate and retained.
        ColumnConstraints concept = new ColumnConstraints();
        concept.setHgrow(Priority.ALWAYS);
        concept.setPercentWidth(55);

        ColumnConstraints base = new ColumnConstraints();
        base.setPercentWidth(17);

        ColumnConstraints percent = new ColumnConstraints();
        percent.setPercentWidth(10);

        ColumnConstraints retained = new ColumnConstraints();
        retained.setPercentWidth(18);

        grid.getColumnConstraints().addAll(concept, base, percent, retained);

        Label manualStatus = new Label();
        manualStatus.getStyleClass().add("section-help");
        if (manualValues.hasDependency()) {
            manualStatus.setText("✓ Valores de relación de dependencia guardados para este RUC y período.");
        }

        Label badge = new Label();
        Label supplierBadge = new Label();
        Label totalBadge = new Label();
        for (Label item : List.of(badge, supplierBadge, totalBadge)) {
            item.getStyleClass().add("state-pill");
            item.setWrapText(true);
        }
        // Rebuilds the lines from the text fields and asks the service for the totals shown in the
        // three badges. The 302/352 line is included only while the checkbox is ticked. Any parse
        // error is swallowed, so the badges keep their last totals while a user is still typing an
        // incomplete number.
        Runnable refresh = () -> {
            try {
                List<SriTaxDraftService.Draft103Line> currentLines = new ArrayList<>();
                if (hasDependency.isSelected()) {
                    currentLines.add(new SriTaxDraftService.Draft103Line(
                            "302", "352", 0, parseAmount(base302Field), parseAmount(retained352Field)));
                }
                for (FormLine line : lines) {
                    currentLines.add(new SriTaxDraftService.Draft103Line(
                            line.baseCode(),
                            line.retainedCode(),
                            parseAmount(line.percentField()),
                            parseAmount(line.baseField()),
                            parseAmount(line.retainedField())
                    ));
                }
                SriTaxDraftService.Draft103Totals summary = draftService.summarize103(currentLines);
                badge.setText("País · base 349: " + formatAmount(summary.baseCountry())
                        + " · retenido 399: " + formatAmount(summary.retainedCountry()));
                supplierBadge.setText("Exterior · base 497: " + formatAmount(summary.baseForeign())
                        + " · retenido 498: " + formatAmount(summary.retainedForeign()));
                totalBadge.setText("Total retención 499: " + formatAmount(summary.totalRetained()));
            } catch (Exception ignored) {
            }
        };
        // Totals follow edits to 302, 352, the checkbox and each line's base and retained fields.
        base302Field.textProperty().addListener((obs, old, value) -> refresh.run());
        retained352Field.textProperty().addListener((obs, old, value) -> refresh.run());
        hasDependency.selectedProperty().addListener((obs, old, value) -> refresh.run());
        for (FormLine line : lines) {
            line.baseField().textProperty().addListener((obs, old, value) -> refresh.run());
            line.retainedField().textProperty().addListener((obs, old, value) -> refresh.run());
        }
        HBox status = new HBox(8, badge, supplierBadge, totalBadge);
        status.setAlignment(Pos.CENTER_LEFT);
        status.setFillHeight(true);
        // Run once so the badges show the draft totals before any edit.
        refresh.run();

        Button equivalences = createSecondaryButton("Equivalencias F103");
        equivalences.setOnAction(e -> SriForm103EquivalenceDialog.show(stage));
        Button preview = createSecondaryButton("Guardar valores manuales");
        // Saves only the dependency answer. When unchecked, the period is stored as having no
        // dependency, with 0 for both amounts, whatever the fields still contain.
        preview.setOnAction(e -> {
            try {
                double saveBase302 = hasDependency.isSelected() ? parseAmount(base302Field) : 0;
                double saveRetained352 = hasDependency.isSelected() ? parseAmount(retained352Field) : 0;
                manualRepository.save(company.primaryId(), period, hasDependency.isSelected(), saveBase302, saveRetained352);
                manualStatus.setText(hasDependency.isSelected()
                        ? "✓ Valores de relación de dependencia guardados para este RUC y período."
                        : "✓ Se guardó que este período no registra relación de dependencia.");
            } catch (Exception ex) {
                showError(owner, "No fue posible guardar los valores manuales del Formulario 103: " + ex.getMessage());
            }
        });
        Button generate = createPrimaryButton("Generar Excel 103");
        // Saves the dependency values first, then rebuilds the lines the same way refresh does and
        // writes the workbook on the JavaFX thread. An amount that cannot be parsed stops the
        // action with an error dialog before the file chooser opens.
        generate.setOnAction(e -> {
            try {
                double saveBase302 = hasDependency.isSelected() ? parseAmount(base302Field) : 0;
                double saveRetained352 = hasDependency.isSelected() ? parseAmount(retained352Field) : 0;
                // The save happens before the empty check and the file chooser, so the dependency
                // values are stored even if generation is then refused or cancelled.
                manualRepository.save(company.primaryId(), period, hasDependency.isSelected(), saveBase302, saveRetained352);
                List<SriTaxDraftService.Draft103Line> currentLines = new ArrayList<>();
                if (hasDependency.isSelected()) {
                    currentLines.add(new SriTaxDraftService.Draft103Line(
                            "302", "352", 0, parseAmount(base302Field), parseAmount(retained352Field)));
                }
                for (FormLine line : lines) {
                    currentLines.add(new SriTaxDraftService.Draft103Line(
                            line.baseCode(),
                            line.retainedCode(),
                            parseAmount(line.percentField()),
                            parseAmount(line.baseField()),
                            parseAmount(line.retainedField())
                    ));
                }
                // Empty only when the box is unchecked and the draft had no other retention lines.
                if (currentLines.isEmpty()) {
                    showError(owner, "No existen valores para generar el Formulario 103. Registre relación de dependencia o retenciones emitidas.");
                    return;
                }
                Path output = chooseSavePath(stage, "Guardar Formulario 103", draftService.draft103FileName(company.primaryId(), period));
                if (output == null) {
                    manualStatus.setText("Generación cancelada: no se guardó ningún archivo.");
                    return;
                }
                // Receives both the prepared draft and the lines rebuilt from the fields, so the
                // written amounts reflect the user's edits.
                draftService.generate103(output, draft, currentLines);
                manualStatus.setText("Archivo generado: " + output);
                openFile(output);
            } catch (Exception ex) {
                showError(owner, "No fue posible generar el Formulario 103: " + ex.getMessage());
            }
        });
        Button closeButton = createSecondaryButton("Cerrar");
        closeButton.setOnAction(e -> stage.close());

        HBox buttons = new HBox(10, equivalences, preview, generate, closeButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        content.getChildren().addAll(grid, status, manualStatus, buttons);
        addZoomControl(content);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        Scene scene = new Scene(scroll, 1120, 780);
        applySceneStylesheet(scene);
        bindEscapeToClose(scene, stage);
        stage.setScene(scene);
        fitToScreen(stage, owner, 1120, 780);
    }

    /**
     * Modal chooser for one conditional retention. It offers the exception's candidate boxes with
     * their descriptions for the period date and returns the chosen code, or null when the user
     * cancels or closes the dialog.
     */
    private static String askConditionalTreatment(Stage owner,
                                                  SriTaxDraftService.ConditionalSelectionRequiredException exception) {
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle("Tratamiento requerido · Formulario 103");

        ButtonType saveButton = new ButtonType("Guardar selección", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);

        VBox content = new VBox(10);
        content.setPadding(new Insets(14));
        Label title = new Label("Tratamiento requerido para código AIR " + exception.airCode());
        title.getStyleClass().add("dialog-title");
        Label detail = new Label("Documento: "
                + (exception.documentNumber() == null ? "" : exception.documentNumber()) + "\n"
                + exception.description() + "\n"
                + "Seleccione el tratamiento aplicable para esta operación. La decisión se guardará solo para esta transacción y no modificará la configuración general.");
        detail.setWrapText(true);
        detail.getStyleClass().add("section-help");

        ToggleGroup group = new ToggleGroup();
        VBox options = new VBox(8);
        // Each radio button carries its box code as user data; the result converter reads it back
        // as the return value.
        for (String code : exception.candidates()) {
            RadioButton option = new RadioButton("Casillero " + code + " — "
                    + draftService.f103BoxDescription(code, exception.periodDate()));
            option.setUserData(code);
            option.setToggleGroup(group);
            option.setWrapText(true);
            options.getChildren().add(option);
        }

        Label warning = new Label("Ninguna opción se selecciona automáticamente. Confirme el tratamiento que corresponda antes de continuar.");
        warning.setWrapText(true);
        warning.getStyleClass().addAll("status-badge", "status-warning");

        content.getChildren().addAll(title, detail, options, warning);
        dialog.getDialogPane().setContent(content);
        URL stylesheet = SriTaxDraftDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (stylesheet != null) {
            dialog.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
        }

        Node ok = dialog.getDialogPane().lookupButton(saveButton);
        // The save button stays disabled until an option is picked, because no option is
        // preselected.
        ok.disableProperty().bind(group.selectedToggleProperty().isNull());
        ok.getStyleClass().add("primary-button");
        Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancel.getStyleClass().add("secondary-button");

        // Returns a value only for the save button with a selected toggle; any other way of
        // closing the dialog yields null.
        dialog.setResultConverter(button -> {
            if (button == saveButton && group.getSelectedToggle() != null) {
                return String.valueOf(group.getSelectedToggle().getUserData());
            }
            return null;
        });
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Rebuilds the 104 form from a snapshot. It clears the three shared maps, lays out one grid
     * row per non-title row with up to three code/value slot pairs, and fills the maps with each
     * box's text field, mode and reference value. It also adds the previous-period credit-note
     * panel and the draft warning.
     */
    private static void buildFormFields(VBox content,
                                        Map<String, TextField> fields,
                                        Map<String, SriForm104LayoutService.FieldMode> modes,
                                        Map<String, Double> defaults,
                                        SriForm104LayoutService.Snapshot snapshot,
                                        SriTaxDraftService.Draft104Data draft) {
        // Clearing all three maps first means a box that no longer appears in the new snapshot is
        // no longer read by copyEditedValues.
        content.getChildren().clear();
        fields.clear();
        modes.clear();
        defaults.clear();

        GridPane grid = new GridPane();
        grid.setHgap(2);
        grid.setVgap(2);
        // Matches the fixed columns: 670 for the description plus three slots of 70 and 145 gives
        // 1315, and six horizontal gaps of 2 give 1327.
        grid.setMinWidth(1330);
        grid.setPrefWidth(1330);

        ColumnConstraints descriptionColumn = new ColumnConstraints(670);
        descriptionColumn.setMinWidth(670);
        descriptionColumn.setPrefWidth(670);
        descriptionColumn.setMaxWidth(670);
        grid.getColumnConstraints().add(descriptionColumn);
        for (int i = 0; i < 3; i++) {
            ColumnConstraints code = new ColumnConstraints(70);
            code.setMinWidth(70);
            code.setPrefWidth(70);
            code.setMaxWidth(70);
            ColumnConstraints value = new ColumnConstraints(145);
            value.setMinWidth(145);
            value.setPrefWidth(145);
            value.setMaxWidth(145);
            grid.getColumnConstraints().addAll(code, value);
        }

        int rowIndex = 0;
        for (SriForm104LayoutService.Row row : snapshot.rows()) {
            // Title rows are never shown; section and header rows span all seven columns.
            if (row.kind() == SriForm104LayoutService.RowKind.TITLE) {
                continue;
            }
            // A section row with a blank description shows its header texts joined by three spaces
            // instead.
            if (row.kind() == SriForm104LayoutService.RowKind.SECTION) {
                Label label = new Label(row.description().isBlank()
                        ? String.join("   ", row.headerTexts())
                        : row.description());
                label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                label.setMinHeight(38);
                label.setWrapText(true);
                label.getStyleClass().add("tax-template-section");
                grid.add(label, 0, rowIndex, 7, 1);
                rowIndex++;
                continue;
            }
            // Header rows prefer their header texts joined by a bar separator and fall back to the
            // description when there are none.
            if (row.kind() == SriForm104LayoutService.RowKind.HEADER) {
                String headerText = row.headerTexts().isEmpty()
                        ? row.description()
                        : String.join("     |     ", row.headerTexts());
                Label label = new Label(headerText);
                label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                label.setMinHeight(38);
                label.setWrapText(true);
                label.getStyleClass().add("tax-template-header");
                grid.add(label, 0, rowIndex, 7, 1);
                rowIndex++;
                continue;
            }

            Label description = new Label(row.description());
            description.setWrapText(true);
            description.setMinHeight(36);
            description.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            GridPane.setValignment(description, VPos.CENTER);
            description.getStyleClass().add(row.kind() == SriForm104LayoutService.RowKind.TOTAL
                    ? "tax-template-total-label"
                    : "tax-template-description");
            grid.add(description, 0, rowIndex);

            // Fields are indexed by slot so that each of the three slot positions can be filled or
            // left as an empty placeholder; a second field with the same slot replaces the first.
            Map<Integer, SriForm104LayoutService.Field> bySlot = new HashMap<>();
            for (var field : row.fields()) {
                bySlot.put(field.slot(), field);
            }

            // Las fórmulas sugeridas pueden aparecer como ayuda discreta dentro
            // de la columna de valores correspondiente, conservándolas editables.
            SriForm104LayoutService.Field formulaHint = row.fields().stream()
                    .filter(field -> Set.of("564", "615", "617").contains(field.code()))
                    .findFirst()
                    .orElse(null);

            // Every row always produces all three slot pairs, so the seven grid columns stay
            // aligned even for rows with fewer fields.
            for (int slot = 0; slot < 3; slot++) {
                var activeField = bySlot.get(slot);
                // Slot 0 uses columns 1 and 2, slot 1 columns 3 and 4, slot 2 columns 5 and 6;
                // column 0 holds the description.
                int codeColumn = 1 + slot * 2;
                if (activeField == null) {
                    Label emptyCode = new Label("");
                    emptyCode.getStyleClass().add("tax-template-empty");
                    grid.add(emptyCode, codeColumn, rowIndex);
                    Label empty = new Label("");
                    empty.getStyleClass().add("tax-template-empty");
                    // The suggestion appears in the empty value cell one slot to the left of the
                    // hint field, or in slot 0 when the hint itself sits in slot 0. For example, a
                    // hint in slot 2 is shown in slot 1 if slot 1 has no field.
                    if (formulaHint != null && slot == Math.max(0, formulaHint.slot() - 1)) {
                        String visible = formulaHint.suggestedValue().isBlank()
                                ? formatAmount(formulaHint.value()) : formulaHint.suggestedValue();
                        empty.setText("Sugerido: " + visible);
                        empty.getStyleClass().add("tax-visible-suggestion");
                    }
                    grid.add(empty, codeColumn + 1, rowIndex);
                } else {
                    Label code = codeCell(activeField.code());
                    code.getStyleClass().add("tax-template-code");
                    if (activeField.mode() == SriForm104LayoutService.FieldMode.TOTAL) {
                        code.getStyleClass().add("tax-template-total-code");
                    }
                    grid.add(code, codeColumn, rowIndex);

                    TextField value = numberField(activeField.value());
                    value.setPrefWidth(145);
                    value.setMinWidth(145);
                    value.setMaxWidth(145);
                    value.getStyleClass().add("tax-template-value");
                    // MANUAL and SUGGESTED boxes are editable and later read by copyEditedValues;
                    // TOTAL and AUTO boxes are read-only and never copied into the manual values.
                    switch (activeField.mode()) {
                        case MANUAL -> {
                            value.setEditable(true);
                            value.getStyleClass().add("tax-manual-field");
                            value.setTooltip(new Tooltip("Ingreso manual · casillero " + activeField.code()));
                        }
                        case SUGGESTED -> {
                            value.setEditable(true);
                            value.getStyleClass().add("tax-suggested-field");
                            String formula = activeField.suggestedValue().isBlank()
                                    ? formatAmount(activeField.value()) : activeField.suggestedValue();
                            value.setTooltip(new Tooltip("Fórmula sugerida: " + formula
                                    + " · el valor puede revisarse manualmente"));
                        }
                        case TOTAL -> {
                            value.setEditable(false);
                            value.getStyleClass().add("tax-total-field");
                            value.setTooltip(new Tooltip("Total calculado por el Formulario 104"));
                        }
                        case AUTO -> {
                            value.setEditable(false);
                            value.getStyleClass().add("tax-auto-field");
                            value.setTooltip(new Tooltip(activeField.formula().isBlank()
                                    ? "Valor automático desde Documentos Tributarios" : "Fórmula automática del Formulario 104"));
                        }
                    }
                    // Registered under the box code, so the action handlers and the 565 listener
                    // below find the text field by that code.
                    fields.put(activeField.code(), value);
                    modes.put(activeField.code(), activeField.mode());
                    // For boxes 564, 615, 617, 618 and 619 with a non-blank suggestion, the parsed
                    // suggestion becomes the reference value rather than the field value. The
                    // over-suggestion warning and the change detection both compare against it.
                    double referenceValue = Set.of("564", "615", "617", "618", "619").contains(activeField.code())
                            && !activeField.suggestedValue().isBlank()
                            ? parseAmountText(activeField.suggestedValue()) : activeField.value();
                    defaults.put(activeField.code(), referenceValue);
                    grid.add(value, codeColumn + 1, rowIndex);
                }
            }
            rowIndex++;
        }

        // El casillero 565 se recalcula cuando cambian 529 o 564.
        TextField purchaseIv529 = fields.get("529");
        TextField creditCash564 = fields.get("564");
        TextField noCredit565 = fields.get("565");
        if (purchaseIv529 != null && creditCash564 != null && noCredit565 != null) {
            // Box 565 becomes 529 minus 564, floored at zero and rounded to cents; for example,
            // 529 = 120.50 and 564 = 100 give 20.50, while 564 = 150 gives 0. Text in 529 or 564
            // that cannot be parsed makes the listener throw.
            Runnable updateVatSplit = () -> noCredit565.setText(formatAmount(Math.round(Math.max(0,
                            parseAmount(purchaseIv529) - parseAmount(creditCash564)) * 100.0) / 100.0));
            purchaseIv529.textProperty().addListener((obs, oldValue, newValue) -> updateVatSplit.run());
            creditCash564.textProperty().addListener((obs, oldValue, newValue) -> updateVatSplit.run());
            updateVatSplit.run();
        }

        TitledPane previousCredit = new TitledPane();
        previousCredit.setText("Notas de crédito pendientes de compensación del período anterior");
        GridPane previousGrid = new GridPane();
        previousGrid.setHgap(12);
        previousGrid.setVgap(9);
        previousGrid.setPadding(new Insets(12));
        // These keys are not printed box codes. They are registered like manual boxes, so
        // copyEditedValues stores them in the manual values and the layout service receives them
        // as well.
        String[] previousCodes = {"NC_PREV_0", "NC_PREV_BASE", "NC_PREV_IVA"};
        String[] previousLabels = {
                "Saldo anterior NC tarifa 0 % (casillero 543)",
                "Saldo anterior NC tarifa diferente de cero (544)",
                "IVA de NC pendiente del período anterior (554)"
        };
        for (int i = 0; i < previousCodes.length; i++) {
            String code = previousCodes[i];
            TextField field = numberField(snapshot.values().getOrDefault(code, 0D));
            field.setPrefWidth(175);
            previousGrid.add(new Label(previousLabels[i]), 0, i);
            previousGrid.add(field, 1, i);
            fields.put(code, field);
            // Marked MANUAL with the snapshot value, or 0, as the default, so only a change from
            // that default is recorded as a manual value.
            modes.put(code, SriForm104LayoutService.FieldMode.MANUAL);
            defaults.put(code, snapshot.values().getOrDefault(code, 0D));
        }
        Label previousHint = new Label("Ingrese exclusivamente los valores por compensar de la declaración anterior. Los saldos de NC actuales se calculan desde comprobantes; no se mezclan con el crédito tributario anterior (605).");
        previousHint.setWrapText(true);
        previousGrid.add(previousHint, 0, 3, 2, 1);
        previousCredit.setContent(previousGrid);
        previousCredit.setExpanded(false);
        previousCredit.setCollapsible(true);

        Label warning = new Label(draft.warning());
        warning.setWrapText(true);
        warning.setPadding(new Insets(10));
        warning.getStyleClass().add("tax-warning");
        warning.setMaxWidth(1330);
        content.getChildren().addAll(previousCredit, grid, warning);
    }

    /**
     * Small legend entry: a colour swatch styled by the given class, followed by its text.
     */
    private static HBox legendItem(String text, String styleClass) {
        Label sample = new Label("  ");
        sample.setMinSize(22, 16);
        sample.setPrefSize(22, 16);
        sample.getStyleClass().add(styleClass);
        Label label = new Label(text);
        label.getStyleClass().add("section-help");
        HBox item = new HBox(6, sample, label);
        item.setAlignment(Pos.CENTER_LEFT);
        return item;
    }

    /**
     * Copies only MANUAL and SUGGESTED boxes into the target map. A box is written when it is
     * already in the map or when its value differs from the reference value. A text that cannot be
     * parsed throws, which the calling handler turns into an error dialog.
     */
    private static void copyEditedValues(Map<String, TextField> fields,
                                         Map<String, SriForm104LayoutService.FieldMode> modes,
                                         Map<String, Double> defaults,
                                         Map<String, Double> target) {
        for (Map.Entry<String, TextField> entry : fields.entrySet()) {
            SriForm104LayoutService.FieldMode mode = modes.get(entry.getKey());
            if (mode != SriForm104LayoutService.FieldMode.MANUAL
                    && mode != SriForm104LayoutService.FieldMode.SUGGESTED) {
                continue;
            }
            double value = parseAmount(entry.getValue());
            double original = defaults.getOrDefault(entry.getKey(), 0D);
            // Once a code is in the map it keeps being updated. For example, with a default of 10,
            // typing 12 stores 12; typing 10 again later still stores 10 rather than removing the
            // entry, until refresh clears the map.
            if (target.containsKey(entry.getKey()) || Math.abs(value - original) > 0.000001d) {
                target.put(entry.getKey(), value);
            }
        }
    }

    /**
     * Shows a single warning listing boxes 564, 615 and 617 whose typed value is above the
     * reference value. The value is kept either way; the dialog only blocks until it is
     * acknowledged.
     */
    private static void warnOnEditedControls(Stage owner,
                                             Map<String, TextField> fields,
                                             Map<String, Double> defaults) {
        List<String> changed = new ArrayList<>();
        for (String code : List.of("564", "615", "617")) {
            TextField field = fields.get(code);
            if (field == null) {
                continue;
            }
            double current = parseAmount(field);
            double original = defaults.getOrDefault(code, 0D);
            // The 0.005 margin ignores rounding noise: with a suggestion of 100.00, 100.004 passes
            // silently while 100.01 triggers the warning. Values below the suggestion never warn.
            if (current > original + 0.005d) {
                changed.add("Casillero " + code + ": ingresado "
                        + String.format(Locale.US, "%.2f", current) + " · sugerido "
                        + String.format(Locale.US, "%.2f", original));
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.WARNING,
                String.join("\n", changed)
                        + "\n\nEl valor se conservará porque estos casilleros son editables. "
                        + "Revise los saldos antes de continuar con la declaración.",
                ButtonType.OK);
        alert.initOwner(owner);
        alert.setTitle("Formulario 104");
        alert.setHeaderText("Revise los valores antes de continuar");
        applyAlertStylesheet(alert);
        alert.showAndWait();
    }

    /**
     * Shows a fixed help text describing how several boxes are derived, in a dialog at least 720
     * px wide that blocks until it is closed.
     */
    private static void showFillGuide(Stage owner) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle("Guía de llenado · Formulario 104");
        alert.setHeaderText("Casilleros revisados en PRITELOR GESTIÓN 360");
        alert.setContentText("""
530: total bruto de compras con tarifa variable.

533: total neto después de restar las notas de crédito.

534: IVA neto de esas compras.

605 y 606: saldos del mes anterior. Primero se utiliza el 605 para compensar el impuesto causado y luego el 606.

615: saldo por adquisiciones para el próximo mes. Incluye el crédito del 602 y el excedente del 605.

617: saldo por retenciones para el próximo mes. Incluye las retenciones del período y el excedente del 606.

618 y 619: trasladan los valores registrados en 607 y 608, respectivamente.

Los valores sugeridos pueden revisarse antes de generar el archivo. Compare siempre el resultado con la información disponible en el portal del SRI.""");
        alert.getDialogPane().setMinWidth(720);
        alert.showAndWait();
    }

    /**
     * Alternative sales layout driven by the catalog. It shows a horizontal grid of configured
     * sales boxes, then cards for the sales catalog entries not already in that grid, then cards
     * for each remaining catalog section, and finally the draft warning.
     */
    private static void buildSalesSections(VBox content, Map<String, TextField> fields,
                                           SriTaxDraftService.Draft104Data draft) {
        content.getChildren().clear();
        fields.clear();
        // The returned codes are the ones already shown in the horizontal grid; they are filtered
        // out below so no sales box appears twice.
        Set<String> groupedTableCodes = buildHorizontalGrid(content, fields, draft);
        List<CatalogEntry> salesWithoutHorizontalBox = catalog.stream()
                .filter(entry -> "VENTAS Y OTRAS OPERACIONES".equals(entry.section())
                        && !groupedTableCodes.contains(entry.code()))
                .toList();
        if (!salesWithoutHorizontalBox.isEmpty()) {
            addCatalogSection(content, "Totales y ajustes de ventas", salesWithoutHorizontalBox, fields, draft);
        }

        // A LinkedHashMap keeps the sections in the order they first appear in the catalog.
        LinkedHashMap<String, List<CatalogEntry>> groups = new LinkedHashMap<>();
        for (CatalogEntry entry : catalog) {
            if ("VENTAS Y OTRAS OPERACIONES".equals(entry.section())) continue;
            groups.computeIfAbsent(entry.section(), ignored -> new ArrayList<>()).add(entry);
        }
        for (Map.Entry<String, List<CatalogEntry>> group : groups.entrySet()) {
            addCatalogSection(content, group.getKey(), group.getValue(), fields, draft);
        }

        Label warning = new Label(draft.warning());
        warning.setWrapText(true);
        warning.setPadding(new Insets(10));
        warning.getStyleClass().add("tax-warning");
        warning.setMaxWidth(1420);
        content.getChildren().add(warning);
    }

    /**
     * Builds the horizontal sales grid with one column group per tax concept and two bands of
     * rows, one for invoices and debit notes and one for credit notes. It returns every base and
     * VAT code it placed.
     */
    private static Set<String> buildHorizontalGrid(VBox content, Map<String, TextField> fields,
                                                   SriTaxDraftService.Draft104Data draft) {
        Label title = sectionHeader("VENTAS Y OTRAS OPERACIONES · VISTA HORIZONTAL");
        Label detail = new Label("Los casilleros mostrados provienen de la configuración vigente. "
                + "FACTURAS / NOTAS DE DÉBITO muestran los casilleros positivos configurados; "
                + "NOTAS DE CRÉDITO muestra los casilleros de disminución correspondientes.");
        detail.setWrapText(true);
        detail.getStyleClass().add("section-help");
        detail.setMaxWidth(1420);
        content.getChildren().addAll(title, detail);

        List<SriDeclarationConfigService.Concept> concepts = List.of(
                SriDeclarationConfigService.Concept.BASE0,
                SriDeclarationConfigService.Concept.NO_OBJECT,
                SriDeclarationConfigService.Concept.EXEMPT,
                SriDeclarationConfigService.Concept.BASE5,
                SriDeclarationConfigService.Concept.BASE8,
                SriDeclarationConfigService.Concept.BASE12,
                SriDeclarationConfigService.Concept.BASE15,
                SriDeclarationConfigService.Concept.OTHER
        );

        GridPane grid = new GridPane();
        grid.setHgap(0);
        grid.setVgap(0);
        grid.setMinWidth(2140);
        grid.add(groupHeader("Documento"), 0, 0, 1, 2);
        int column = 1;
        Map<SriDeclarationConfigService.Concept, Integer> startColumn = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        // The three concepts without VAT take two columns each and the five with VAT take three,
        // so with the Documento column the grid has 1 + 6 + 15 = 22 columns.
        for (SriDeclarationConfigService.Concept concept : concepts) {
            startColumn.put(concept, column);
            int span = hasIvaColumn(concept) ? 3 : 2;
            grid.add(groupHeader(concept.label()), column, 0, span, 1);
            grid.add(subHeader("CASILLERO"), column, 1);
            grid.add(subHeader(concept.label()), column + 1, 1);
            if (hasIvaColumn(concept)) {
                grid.add(subHeader(ivaLabel(concept)), column + 2, 1);
            }
            column += span;
        }

        // Insertion-ordered so the returned codes follow their on-screen order.
        Set<String> fieldCodes = new LinkedHashSet<>();
        int row = 2;
        Map<SriDeclarationConfigService.Concept, List<String>> invoicePlan = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        Map<SriDeclarationConfigService.Concept, List<String>> creditNotePlan = new EnumMap<>(SriDeclarationConfigService.Concept.class);
        for (SriDeclarationConfigService.Concept concept : concepts) {
            // Invoice codes merge every emitted tax document type except credit notes and purchase
            // settlements, while the credit-note band uses only the credit-note configuration.
            invoicePlan.put(concept, allowedCodesFor(draft.companyRuc(), draft.period().year(), concept));
            creditNotePlan.put(concept, configService.allowedCodeList(draft.companyRuc(), draft.period().year(),
                    "EMITIDO", SriDocumentType.NOTA_CREDITO, concept));
        }
        row = addDocumentRows(grid, row, "FACTURAS / NOTAS DE DÉBITO", invoicePlan, false, concepts, fields, draft, fieldCodes);
        addDocumentRows(grid, row, "NOTAS DE CRÉDITO", creditNotePlan, true, concepts, fields, draft, fieldCodes);

        content.getChildren().add(grid);
        return fieldCodes;
    }

    /**
     * Writes one band of rows for a document group and returns the first free row after it. Row i
     * shows the i-th configured code of each concept, and empty cells fill in where a concept has
     * fewer codes.
     */
    private static int addDocumentRows(GridPane grid, int firstRow, String documentLabel,
                                       Map<SriDeclarationConfigService.Concept, List<String>> plan,
                                       boolean creditNote,
                                       List<SriDeclarationConfigService.Concept> concepts,
                                       Map<String, TextField> fields,
                                       SriTaxDraftService.Draft104Data draft,
                                       Set<String> fieldCodes) {
        // The band is as tall as the longest code list, with at least one row; for example, if
        // BASE15 has two codes and the others one, the band has two rows and the label spans both.
        int maxRows = 1;
        for (SriDeclarationConfigService.Concept concept : concepts) {
            maxRows = Math.max(maxRows, plan.getOrDefault(concept, List.of()).size());
        }
        Label docCell = new Label(documentLabel);
        docCell.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        docCell.setAlignment(Pos.CENTER);
        docCell.getStyleClass().add("tax-grid-row-label");
        grid.add(docCell, 0, firstRow, 1, maxRows);

        for (int i = 0; i < maxRows; i++) {
            int column = 1;
            for (SriDeclarationConfigService.Concept concept : concepts) {
                List<String> codes = plan.getOrDefault(concept, List.of());
                String baseCode = i < codes.size() ? codes.get(i) : "";
                grid.add(codeCell(baseCode), column++, firstRow + i);
                if (baseCode.isBlank()) {
                    grid.add(emptyCell(), column++, firstRow + i);
                } else {
                    fieldCodes.add(baseCode);
                    grid.add(valueField(fields, draft, baseCode), column++, firstRow + i);
                }
                if (hasIvaColumn(concept)) {
                    // The VAT box is derived from the base code by adding 20 for invoices or 10
                    // for credit notes; for example, 410 gives 430. A code that is not numeric
                    // yields an empty cell.
                    String ivaCode = baseCode.isBlank() ? "" : shiftCode(baseCode, creditNote ? 10 : 20);
                    if (ivaCode.isBlank()) {
                        grid.add(emptyCell(), column++, firstRow + i);
                    } else {
                        fieldCodes.add(ivaCode);
                        TextField field = valueField(fields, draft, ivaCode);
                        field.setTooltip(new Tooltip("Casillero IVA " + ivaCode));
                        grid.add(field, column++, firstRow + i);
                    }
                }
            }
        }
        return firstRow + maxRows;
    }

    /**
     * Unions the allowed codes of all qualifying document types in first-seen order, dropping
     * duplicates so a code configured for several types appears once.
     */
    private static List<String> allowedCodesFor(String ruc, int year,
                                                SriDeclarationConfigService.Concept concept) {
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        for (SriDocumentType type : SriDocumentType.values()) {
            if (type.isTaxDocument() && type != SriDocumentType.NOTA_CREDITO
                    && type != SriDocumentType.LIQUIDACION_COMPRA) {
                codes.addAll(configService.allowedCodeList(ruc, year, "EMITIDO", type, concept));
            }
        }
        return new ArrayList<>(codes);
    }

    /**
     * Adds a section header and a four-column grid of cards, each holding the box code, its
     * concept text and a value field shared through valueField.
     */
    private static void addCatalogSection(VBox content, String sectionName, List<CatalogEntry> entries,
                                          Map<String, TextField> fields,
                                          SriTaxDraftService.Draft104Data draft) {
        content.getChildren().add(sectionHeader(sectionName));
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(2, 0, 4, 0));
        grid.setMinWidth(1180);
        int columns = 4;
        for (int i = 0; i < entries.size(); i++) {
            CatalogEntry entry = entries.get(i);
            VBox card = new VBox(5);
            card.setPadding(new Insets(10));
            card.getStyleClass().add("tax-field-card");
            Label code = new Label("Casillero " + entry.code());
            code.getStyleClass().add("tax-field-code");
            Label concept = new Label(entry.concept());
            concept.setWrapText(true);
            concept.getStyleClass().add("section-help");
            concept.setMinHeight(34);
            TextField value = valueField(fields, draft, entry.code());
            card.getChildren().addAll(code, concept, value);
            card.setPrefWidth(275);
            // Cards fill rows left to right: entry 5 (index 5) lands in column 1 of row 1.
            grid.add(card, i % columns, i / columns);
        }
        content.getChildren().add(grid);
    }

    /**
     * The first request for a code creates and registers the field with the draft value or 0.
     * Later requests return a new field bound bidirectionally to that first one, so the same box
     * shown in two places stays in sync while the map keeps a single entry.
     */
    private static TextField valueField(Map<String, TextField> fields,
                                        SriTaxDraftService.Draft104Data draft,
                                        String code) {
        TextField source = fields.get(code);
        if (source == null) {
            TextField createdField = numberField(draft.values().getOrDefault(code, 0.0));
            createdField.setPrefWidth(105);
            createdField.setTooltip(new Tooltip("Casillero " + code));
            fields.put(code, createdField);
            return createdField;
        }
        TextField copy = numberField(draft.values().getOrDefault(code, 0.0));
        copy.setPrefWidth(105);
        // Binding bidirectionally first copies the source text into the new field, replacing the
        // initial value set on the line above.
        copy.textProperty().bindBidirectional(source.textProperty());
        copy.setTooltip(new Tooltip("Casillero " + code));
        return copy;
    }

    private static Label groupHeader(String text) {
        Label label = new Label(text);
        label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        label.getStyleClass().add("tax-grid-group-header");
        return label;
    }

    /**
     * Box-code headers, whose text begins with "CAS", get a narrower minimum width of 78, matching
     * codeCell; other headers get 100.
     */
    private static Label subHeader(String text) {
        Label label = new Label(text);
        label.setMinWidth(text.startsWith("CAS") ? 78 : 100);
        label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        label.setWrapText(true);
        label.getStyleClass().add("tax-grid-sub-header");
        return label;
    }

    /**
     * 78 px minimum width keeps code columns aligned with the "CASILLERO" sub-headers.
     */
    private static Label codeCell(String text) {
        Label label = new Label(text.isBlank() ? "" : text);
        label.setMinWidth(78);
        label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        label.getStyleClass().add("tax-grid-code");
        return label;
    }

    /**
     * Same minimum width as value columns, so an empty cell keeps the grid shape of a missing box.
     */
    private static Label emptyCell() {
        Label label = new Label("");
        label.setMinWidth(100);
        label.setMinHeight(32);
        label.getStyleClass().add("tax-grid-cell");
        return label;
    }

    private static Label sectionHeader(String text) {
        Label label = new Label(text);
        label.setMaxWidth(1420);
        label.setPadding(new Insets(9));
        label.getStyleClass().add("tax-section-header");
        return label;
    }

    /**
     * Stacks a styled caption above any control with 4 px spacing.
     */
    private static VBox labeledField(String text, javafx.scene.control.Control field) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return new VBox(4, label, field);
    }

    /**
     * Only these five concepts get a third, VAT column in the horizontal grid; the others show
     * base amounts only.
     */
    private static boolean hasIvaColumn(SriDeclarationConfigService.Concept concept) {
        return concept == SriDeclarationConfigService.Concept.BASE5
                || concept == SriDeclarationConfigService.Concept.BASE8
                || concept == SriDeclarationConfigService.Concept.BASE12
                || concept == SriDeclarationConfigService.Concept.BASE15
                || concept == SriDeclarationConfigService.Concept.OTHER;
    }

    private static String ivaLabel(SriDeclarationConfigService.Concept concept) {
        return switch (concept) {
            case BASE5 -> "IVA 5%";
            case BASE8 -> "IVA 8%";
            case BASE12 -> "IVA 12%";
            case BASE15 -> "IVA 15%";
            case OTHER -> "IVA otras tarifas";
            default -> "IVA";
        };
    }

    /**
     * Numeric shift of a box code; any text that is not an integer returns an empty string instead
     * of throwing.
     */
    private static String shiftCode(String baseCode, int offset) {
        try {
            return Integer.toString(Integer.parseInt(baseCode) + offset);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Places a sub-header cell in row 0 of the given column.
     */
    private static void addHeaderCell(GridPane grid, int column, String text, int index) {
        grid.add(subHeader(text), column, 0);
    }

    /**
     * Right-aligned text field that starts with the amount formatted by formatAmount.
     */
    private static TextField numberField(double value) {
        TextField field = new TextField(formatAmount(value));
        field.setAlignment(Pos.CENTER_RIGHT);
        field.getStyleClass().add("tax-number-field");
        return field;
    }

    /**
     * Whole numbers are shown without decimals and everything else with two, always with a dot:
     * 1500.0 becomes "1500" and 12.5 becomes "12.50".
     */
    private static String formatAmount(double value) {
        if (Math.rint(value) == value) {
            return String.format(java.util.Locale.US, "%.0f", value);
        }
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    /**
     * Accepts a comma as the decimal mark when no dot is present ("1 234,5" becomes 1234.5) and
     * treats commas as thousands separators when a dot is present ("1,234.50" becomes 1234.5).
     * Blank or null text is 0; anything else that is not numeric throws NumberFormatException.
     */
    private static double parseAmount(TextField field) {
        String value = field.getText() == null ? "" : field.getText().trim().replace(" ", "");
        if (value.isBlank()) {
            return 0;
        }
        if (value.contains(",") && !value.contains(".")) {
            value = value.replace(',', '.');
        } else if (value.contains(",") && value.contains(".")) {
            value = value.replace(",", "");
        }
        return Double.parseDouble(value);
    }

    /**
     * Same normalisation as parseAmount but for plain text, returning 0 instead of throwing when
     * the text cannot be parsed.
     */
    private static double parseAmountText(String text) {
        String value = text == null ? "" : text.trim().replace(" ", "");
        if (value.isBlank()) {
            return 0d;
        }
        if (value.contains(",") && !value.contains(".")) {
            value = value.replace(',', '.');
        } else if (value.contains(",") && value.contains(".")) {
            value = value.replace(",", "");
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return 0d;
        }
    }

    /**
     * Parses every field into an insertion-ordered map by code; unlike copyEditedValues it ignores
     * modes and throws on the first value it cannot parse.
     */
    private static Map<String, Double> readValues(Map<String, TextField> fields) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (Map.Entry<String, TextField> entry : fields.entrySet()) {
            values.put(entry.getKey(), parseAmount(entry.getValue()));
        }
        return values;
    }

    /**
     * Asks for one period from the given list and returns it, or null on cancel. An empty or null
     * list shows an error and returns null without opening the chooser.
     */
    private static SriTaxDraftService.Period choosePeriod(Stage owner, String title,
                                                          List<SriTaxDraftService.Period> periods) {
        if (periods == null || periods.isEmpty()) {
            showError(owner, "No existen períodos disponibles para preparar este formulario con la información cargada.");
            return null;
        }
        Dialog<SriTaxDraftService.Period> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setHeaderText("Seleccione el año y mes que desea revisar");

        ComboBox<SriTaxDraftService.Period> combo = new ComboBox<>();
        combo.getItems().setAll(periods);
        // The last period in the list is preselected.
        combo.setValue(periods.get(periods.size() - 1));
        combo.setPrefWidth(220);

        VBox box = new VBox(8, new Label("Períodos disponibles"), combo);
        dialog.getDialogPane().setContent(box);
        ButtonType okType = new ButtonType("Revisar borrador", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);
        URL stylesheet = SriTaxDraftDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (stylesheet != null) {
            dialog.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
        }
        Node okButton = dialog.getDialogPane().lookupButton(okType);
        if (okButton != null) okButton.getStyleClass().add("primary-button");
        Node cancelButton = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancelButton != null) cancelButton.getStyleClass().add("secondary-button");

        dialog.setResultConverter(button -> button == okType ? combo.getValue() : null);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Every form window is modal to its owner only, so other application windows stay usable.
     */
    private static Stage createStage(Stage owner, String title) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("PRITELOR GESTIÓN 360 · " + title);
        return stage;
    }

    /** Obtiene el área visible del monitor donde está la ventana actual. */
    private static Rectangle2D visualBounds(Stage owner) {
        if (owner != null) {
            javafx.collections.ObservableList<Screen> screens = Screen.getScreensForRectangle(
                    owner.getX(), owner.getY(), Math.max(1, owner.getWidth()), Math.max(1, owner.getHeight()));
            if (!screens.isEmpty()) {
                return screens.get(0).getVisualBounds();
            }
        }
        return Screen.getPrimary().getVisualBounds();
    }

    /** Ocupa el área visible del monitor del propietario, maximiza la ventana y la muestra de forma modal. */
    private static void fitToScreen(Stage stage, Stage owner, double requestedWidth, double requestedHeight) {
        Rectangle2D screen = visualBounds(owner);
        stage.setResizable(true);
        stage.setFullScreen(false);
        stage.setX(screen.getMinX());
        stage.setY(screen.getMinY());
        stage.setWidth(screen.getWidth());
        stage.setHeight(screen.getHeight());
        stage.setMaximized(true);
        // showAndWait blocks until the window is closed, which is why show104 and show103 schedule
        // their work before calling this.
        stage.showAndWait();
    }

    /** Cierra la ventana al pulsar Escape. */
    private static void bindEscapeToClose(Scene scene, Stage stage) {
        // Escape closes the window from anywhere in the scene; the field state is simply
        // discarded, with no prompt.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });
    }

    /**
     * Adds a zoom selector at the top of the 103 content and scales the content around its
     * top-left corner, starting at 90 %, with any unlisted value treated as 0.90.
     */
    private static void addZoomControl(VBox content) {
        javafx.scene.transform.Scale zoom = new javafx.scene.transform.Scale(0.90, 0.90, 0, 0);
        content.getTransforms().add(zoom);

        ComboBox<String> viewSize = new ComboBox<>();
        viewSize.getItems().setAll("80 %", "90 %", "100 %", "110 %");
        viewSize.setValue("90 %");
        viewSize.setPrefWidth(95);
        HBox bar = new HBox(8, new Label("Tamaño de vista:"), viewSize);
        bar.setAlignment(Pos.CENTER_RIGHT);
        viewSize.setOnAction(e -> {
            double factor = switch (viewSize.getValue()) {
                case "80 %" -> 0.80;
                case "100 %" -> 1.00;
                case "110 %" -> 1.10;
                default -> 0.90;
            };
            zoom.setX(factor);
            zoom.setY(factor);
        });
        // Inserted at index 0 so the selector sits above the banner added earlier; it is part of
        // the scaled content, so it zooms with it.
        content.getChildren().add(0, bar);
    }

    private static Label bannerLabel(String text) {
        Label label = new Label(text);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        label.setPadding(new Insets(13));
        label.getStyleClass().add("form-banner");
        return label;
    }

    private static Label pillLabel(String text) {
        Label label = new Label(text);
        label.setPadding(new Insets(6, 10, 6, 10));
        label.getStyleClass().add("state-pill");
        return label;
    }

    private static Button createPrimaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        return button;
    }

    private static Button createSecondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        return button;
    }

    /**
     * Adds the application stylesheet when it is found on the classpath; when it is missing the
     * scene keeps default styling without any error.
     */
    private static void applySceneStylesheet(Scene scene) {
        URL stylesheet = SriTaxDraftDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (stylesheet != null) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }
    }

    /**
     * Save dialog limited to .xlsx files; it returns null on cancel and otherwise a path that is
     * sure to end in .xlsx.
     */
    private static Path chooseSavePath(Stage owner, String title, String defaultFileName) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialFileName(defaultFileName);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Libro de Excel (*.xlsx)", "*.xlsx"));
        File file = chooser.showSaveDialog(owner);
        if (file == null) return null;
        Path path = file.toPath();
        // The check ignores case, so "F104.XLSX" is kept as is while "f104" becomes "f104.xlsx" in
        // the same folder.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
            path = path.resolveSibling(path.getFileName() + ".xlsx");
        }
        return path;
    }

    /**
     * Tries to open the written file with the desktop's default handler; when desktop support is
     * missing or opening fails, nothing happens and no error is shown.
     */
    private static void openFile(Path path) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(path.toFile());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Modal error alert over the owner; it blocks until dismissed, so the code after each
     * showError call runs only then.
     */
    private static void showError(Stage owner, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.initOwner(owner);
        alert.setHeaderText("No se pudo completar la operación");
        applyAlertStylesheet(alert);
        alert.showAndWait();
    }

    /**
     * Styling failures are swallowed so that showing the alert never fails because of the
     * stylesheet.
     */
    private static void applyAlertStylesheet(Alert alert) {
        try {
            URL stylesheet = SriTaxDraftDialog.class.getResource("/com/pritelor/taxengine/app.css");
            if (stylesheet != null) {
                alert.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * One catalog line: the section it is grouped under, its box code and the concept text shown
     * on its card.
     */
    private record CatalogEntry(String section, String code, String concept) {
    }

    /**
     * Keeps the three editable fields of one 103 grid row together with its base and retained box
     * codes, so refresh and generate can rebuild the line from the current text.
     */
    private record FormLine(String baseCode,
                            String retainedCode,
                            TextField baseField,
                            TextField percentField,
                            TextField retainedField) {
    }
}

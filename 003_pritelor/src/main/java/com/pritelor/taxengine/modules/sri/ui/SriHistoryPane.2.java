/*
 * Builds a JavaFX history pane with three fixed tabs. The first is the document table with a
 * column-jump combo, a pager and an action bar. The second lists retentions with a status filter
 * and review buttons. The third holds report sub-tabs for monthly, VAT, counterparty and retention
 * summaries, later-month authorizations and a RUC audit table. The tables are fields created once,
 * so the builder methods that lay them out and the load methods triggered by tab changes, filters
 * and buttons all work on the same instances. buildTabs must run after the builders' dependencies
 * exist, and it wires lazy loading on tab selection.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.reports.SriReportService;
import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Each table below is created with its field, before any builder runs, so layouts, listeners and
 * loaders all refer to one instance per table for the pane's lifetime.
 */
public final class SriHistoryPane extends VBox {

    private final TableView<DocumentRow> authorizationsTable = new TableView<>();
    private final TableView<ValueList> rucTable = new TableView<>();
    private final TableView<SriEmittedDocument> documentTable = new TableView<>();
    /**
     * Unlike the other tables, this one has package access, so classes in the same package can
     * read or fill it directly.
     */
    final TableView<SriRetentionReportRow> retentionReportTable = new TableView<>();
    /**
     * Options and the default value are set in buildRetentionsTab; until then the combo is empty.
     */
    private final ComboBox<String> statusFilter = new ComboBox<>();
    /**
     * Placed last in the retention controls flow, so a message wraps after the buttons when the
     * row is narrow.
     */
    private final Label retentionMessageLabel = new Label();
    private final TableView<SriRetentionLine> retentionLineTable = new TableView<>();
    private final TableView<SriReportService.DocumentMonthlySummary> documentMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionMonthlySummary> retentionMonthlyTable = new TableView<>();
    private final TableView<SriReportService.RetentionSourceSummary> retentionSourceTable = new TableView<>();
    private final TableView<SriReportService.RetentionVatSummary> retentionVatTable = new TableView<>();
    private final TableView<SriReportService.VatRateSummary> vatRateTable = new TableView<>();
    private final TableView<SriReportService.CounterpartySummary> counterpartyTable = new TableView<>();

    private final TabPane tabPane = new TabPane();
    /**
     * Tab titles are fixed Spanish labels; the selection listener in buildTabs compares tabs by
     * identity, not by these titles.
     */
    private final Tab documentsTab = new Tab("Comprobantes / físicos / NC / ND / liquidaciones / guías");
    private final Tab retentionTab = new Tab("Retenciones");
    private final Tab reportsTab = new Tab("Reportes");

    /**
     * Groups seven lists whose element types match the report tables' item types, so one value can
     * carry a full set of rows for the retention and summary tables together.
     */
    private record ReportData(List<SriRetentionReportRow> retentionRows,
                              List<SriReportService.DocumentMonthlySummary> documentMonthly,
                              List<SriReportService.CounterpartySummary> counterpartySummaries,
                              List<SriReportService.VatRateSummary> vatRateSummaries,
                              List<SriReportService.RetentionMonthlySummary> retentionMonthly,
                              List<SriReportService.RetentionSourceSummary> retentionSources,
                              List<SriReportService.RetentionVatSummary> retentionVat) {
    }

    /**
     * Row shape for the later-month authorizations table; every field is already a display string,
     * and each is read by exactly one column created in buildReportsTab.
     */
    private record DocumentRow(String type, String document, String ruc, String issuerName, String issueDate,
                               String authorizationDate, String status) {
    }

    /**
     * The combo starts with no items; they are filled only when its popup opens, and picking one
     * hands the combo to jumpToTableColumn.
     */
    private ComboBox<String> createColumnJumpCombo() {
        ComboBox<String> combo = new ComboBox<>();
        combo.setPromptText("Ir a columna...");
        combo.setPrefWidth(200);
        combo.setMinHeight(28);
        combo.setPrefHeight(28);

        // Lists only the currently visible document columns, keeping the previous choice if still present
        Runnable refresh = () -> {
            String current = combo.getValue();
            List<String> labels = new ArrayList<>();
            for (TableColumn<?, ?> column : documentTable.getColumns()) {
                // Hidden columns are skipped so the jump list never offers a column the user
                // cannot see in the table.
                if (column.isVisible()) {
                    labels.add(column.getText());
                }
            }
            combo.getItems().setAll(labels);
            if (current != null && combo.getItems().contains(current)) {
                combo.setValue(current);
            }
        };
        // Rebuilding on each showing makes the list follow column visibility changes made after
        // construction, rather than a snapshot taken once.
        combo.setOnShowing(event -> refresh.run());
        combo.setOnAction(event -> jumpToTableColumn(combo));
        return combo;
    }

    /**
     * Tab contents are built before the tabs are added to the pane, and all three tabs are made
     * non-closable, so the identity checks in the selection listener always find the same tab
     * objects.
     */
    private void buildTabs() {
        documentsTab.setClosable(false);
        retentionTab.setClosable(false);
        reportsTab.setClosable(false);
        documentsTab.setContent(buildDocumentsTab());
        retentionTab.setContent(buildRetentionsTab());
        reportsTab.setContent(buildReportsTab());
        tabPane.getTabs().addAll(documentsTab, retentionTab, reportsTab);
        // A minimum of 360 with a preferred 650, plus ALWAYS vertical grow, lets the tab pane take
        // the spare height of this VBox while staying usable in small windows.
        tabPane.setMinHeight(360);
        tabPane.setPrefHeight(650);
        VBox.setVgrow(tabPane, javafx.scene.layout.Priority.ALWAYS);
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            // Loading happens only while the target table has no items. For example, the first
            // visit to Retenciones loads the report; later visits with rows present do nothing. An
            // empty result leaves the table empty, so the next visit tries again.
            if (selected == retentionTab && retentionReportTable.getItems().isEmpty()) {
                loadRetentionReportAsync();
            } else if (selected == reportsTab && documentMonthlyTable.getItems().isEmpty()) {
                loadReportsAsync();
            }
        });
    }

    private Node buildDocumentsTab() {
        // The table is wrapped together with a pager node, and the wrapper rather than the bare
        // table is what grows inside the container.
        Node documentsTable = wrapTableWithNode(documentTable, "Columnas del comprobante",
                    buildPager());
            // A minimum height of zero lets the table shrink below its preferred 520 so the action
            // bar under it stays on screen in short windows.
            documentTable.setMinHeight(0);
            documentTable.setPrefHeight(520);
            documentTable.setTooltip(new Tooltip("Doble clic: ver detalle. Clic derecho: ver ítems, información adicional, XML o RIDE PDF."));
            Node actions = buildDocumentActions();

            VBox container = new VBox(6, documentsTable, actions);
            container.setPadding(new Insets(4, 0, 4, 0));
            VBox.setVgrow(documentsTable, javafx.scene.layout.Priority.ALWAYS);
            return container;
    }

    private Node buildRetentionsTab() {
        VBox layout = new VBox(10);
        Label intro = new Label("Consulte las retenciones recibidas y emitidas. Las obtenidas desde PDF conservan base, porcentaje y valor retenido; si el RIDE no informa el código AIR, Gestión 360 las marca para revisión antes de ATS/Formulario 103.");
        intro.setWrapText(true);
        intro.getStyleClass().add("section-help");
        // Items are set before the value so "Todas", the unrestricted option, is both listed and
        // preselected.
        statusFilter.getItems().setAll("Todas", "Completas", "Pendientes",
                "Pendientes de código", "Pendientes de documento sustento", "Pendientes de revisar");
        statusFilter.setValue("Todas");
        statusFilter.setPrefWidth(245);
        // Every filter change reloads explicitly, bypassing the empty-table check used by the tab
        // listener, so rows always match the chosen status.
        statusFilter.setOnAction(event -> loadRetentionReportAsync());
        retentionMessageLabel.getStyleClass().add("section-help");
        Button review = secondaryButton("Revisar / completar retención");
        review.setOnAction(event -> openRetentionReviewDialog());
        Button retentionBtn = secondaryButton("Agregar retención de fuente");
        retentionBtn.setOnAction(event -> openRetentionDialog());
        Button supportBtn = secondaryButton("Vincular documento sustento");
        supportBtn.setOnAction(event -> openSupportDocumentDialog());
        FlowPane controls = new FlowPane(10, 8);
        controls.setAlignment(Pos.CENTER_LEFT);
        controls.getChildren().addAll(new Label("Estado"), statusFilter, review, retentionBtn, supportBtn, retentionMessageLabel);
        // Only the report table grows vertically; the detail line table keeps its preferred 190
        // below the section title.
        VBox.setVgrow(retentionReportTable, javafx.scene.layout.Priority.ALWAYS);
        retentionReportTable.setPrefHeight(330);
        retentionLineTable.setPrefHeight(190);
        Label details = sectionTitle("Detalle de la retención seleccionada");
        layout.getChildren().addAll(intro, controls, retentionReportTable, details, retentionLineTable);
        return layout;
    }

    private Node buildReportsTab() {
            VBox layout = new VBox(10);
            Label intro = new Label("Los reportes se separan por tema para aprovechar mejor la ventana. El Excel general funciona como base de compras, ventas, retenciones y análisis; los formularios 103/104 se preparan por mes desde una pantalla de revisión independiente.");
            intro.setWrapText(true);
            intro.getStyleClass().add("section-help");


            // Nested sub-tabs keep each report in its own full-height area; the closing policy
            // UNAVAILABLE stops the user from removing any of them.
            TabPane reportTabs = new TabPane();
            reportTabs.getStyleClass().add("tabs-clean");
            reportTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            reportTabs.setPrefHeight(510);
            VBox.setVgrow(reportTabs, javafx.scene.layout.Priority.ALWAYS);

            // Each summary table gets a preferred 430 and ALWAYS grow inside its own box, so every
            // sub-tab fills the same height.
            VBox monthlyBox = new VBox(8, sectionTitle("Resumen mensual de comprobantes"), documentMonthlyTable);
            documentMonthlyTable.setPrefHeight(430);
            VBox.setVgrow(documentMonthlyTable, javafx.scene.layout.Priority.ALWAYS);
            VBox vatBox = new VBox(8, sectionTitle("IVA por tarifa / categoría"), vatRateTable);
            vatRateTable.setPrefHeight(430);
            VBox.setVgrow(vatRateTable, javafx.scene.layout.Priority.ALWAYS);
            VBox counterpartyBox = new VBox(8, sectionTitle("Resumen por cliente / proveedor"), counterpartyTable);
            counterpartyTable.setPrefHeight(430);
            VBox.setVgrow(counterpartyTable, javafx.scene.layout.Priority.ALWAYS);
            VBox retentionSummaryBox = new VBox(8);
            retentionMonthlyTable.setPrefHeight(190);
            retentionSourceTable.setPrefHeight(150);
            retentionVatTable.setPrefHeight(150);
            TabPane retentionResume = new TabPane();
            retentionResume.getStyleClass().add("tabs-clean");
            retentionResume.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // Source and VAT retention summaries sit in a second nested tab pane under the monthly
            // retention table, giving three tab levels for these two tables.
            VBox sourceBox = new VBox(6, sectionTitle("Retenciones en la fuente"), retentionSourceTable); VBox vatRetentionBox = new VBox(6, sectionTitle("Retenciones de IVA"), retentionVatTable); retentionResume.getTabs().addAll(new Tab("Fuente", sourceBox), new Tab("IVA", vatRetentionBox)); retentionResume.setPrefHeight(215); VBox.setVgrow(retentionResume, javafx.scene.layout.Priority.ALWAYS);
            retentionSummaryBox.getChildren().addAll(sectionTitle("Resumen mensual de retenciones"), retentionMonthlyTable, retentionResume);
            reportTabs.getTabs().addAll(
                    new Tab("Comprobantes", monthlyBox),
                    new Tab("IVA por tarifa", vatBox),
                    new Tab("Clientes / proveedores", counterpartyBox),
                    new Tab("Retenciones", retentionSummaryBox));

            // Shows documents authorized in a later month than issued; the buttons only delegate,
            // and the table columns are added right after the box is assembled.
            VBox authBox = new VBox(8, sectionTitle("Comprobantes autorizados en un mes posterior a su emisión"));
            Button analyzeAuthBtn = secondaryButton("Analizar período");
            analyzeAuthBtn.setOnAction(event -> analyzeLaterMonthAuthorizations());
            Button exportAuthBtn = secondaryButton("Exportar Excel");
            exportAuthBtn.setOnAction(event -> exportLaterMonthAuthorizationsReport());
            authBox.getChildren().addAll(new HBox(8, analyzeAuthBtn, exportAuthBtn),
                    authorizationsTable);
            // Each column reads one DocumentRow accessor; the widths sum to 1100, with the issuer
            // name widest at 200.
            authorizationsTable.getColumns().add(createColumn("Tipo", DocumentRow::type, 145));
            authorizationsTable.getColumns().add(createColumn("Documento", DocumentRow::document, 170));
            authorizationsTable.getColumns().add(createColumn("RUC emisor", DocumentRow::ruc, 145));
            authorizationsTable.getColumns().add(createColumn("Emisor", DocumentRow::issuerName, 200));
            authorizationsTable.getColumns().add(createColumn("Emisión", DocumentRow::issueDate, 115));
            authorizationsTable.getColumns().add(createColumn("Autorización", DocumentRow::authorizationDate, 185));
            authorizationsTable.getColumns().add(createColumn("Estado", DocumentRow::status, 140));
            authorizationsTable.setPrefHeight(390); VBox.setVgrow(authorizationsTable, javafx.scene.layout.Priority.ALWAYS); reportTabs.getTabs().add(new Tab("Autorizaciones posteriores", authBox));
            VBox rucBox = new VBox(8, sectionTitle("Auditoría de RUC del período (incluye Fantasma y Transacciones inexistentes)"));
            Button loadRucBtn = secondaryButton("Consultar RUC del mes (SRI)");
            loadRucBtn.setOnAction(event -> openRucAuditDialog());
            Button verifyBtn = secondaryButton("Registrar consulta oficial");
            verifyBtn.setOnAction(event -> verifyRucOfficially());
            Button manualRucBtn = secondaryButton("Consulta RUC Manual");
            manualRucBtn.setOnAction(event -> showManualRucLookup());
            Button exportBtn = secondaryButton("Exportar Excel completo");
            exportBtn.setOnAction(event -> exportRucReport());
            rucBox.getChildren().addAll(new Label("Consulta por lote o manual del SRI. Se muestra progreso y los campos no informados constan como NO DISPONIBLE."),
                    new HBox(8, loadRucBtn, manualRucBtn, verifyBtn, exportBtn), rucTable);
            // One table column is created per entry of RucAuditStore.COLUMNS, in the same order,
            // and each cell reads the row's value at that column's index. The order of each row's
            // values must therefore match COLUMNS.
            for (int c = 0; c < RucAuditStore.COLUMNS.size(); c++) {
                // A final copy of the loop index is required for the lambda below, since c itself
                // changes on each pass.
                final int column = c;
                TableColumn<ValueList, String> table = new TableColumn<>(RucAuditStore.COLUMNS.get(c));
                // Columns 1 and 5 hold longer text and get more room
                table.setPrefWidth(c == 1 || c == 5 ? 225 : 155);
                table.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().values().get(column)));
                rucTable.getColumns().add(table);
            }
            // Row creation is delegated to createRucAuditRow, so per-row behavior for the audit
            // table lives there rather than in the cell factories.
            rucTable.setRowFactory(table -> createRucAuditRow(table));
            rucTable.setPrefHeight(380);
            VBox.setVgrow(rucTable, javafx.scene.layout.Priority.ALWAYS);
            reportTabs.getTabs().add(new Tab("Consulta RUC", rucBox));
            layout.getChildren().addAll(intro, reportTabs);
            return layout;
    }

    /**
     * Three frequent actions are direct buttons; the rest go in one menu. Separators split the
     * menu into viewing or export, XML verification and SRI recovery, and deletion, which is
     * placed last apart from the others.
     */
    private Node buildDocumentActions() {
        Button excel = secondaryButton("Exportar reporte Excel");
        excel.setOnAction(event -> exportMonthlyExcelReport());
        Button editPhysical = secondaryButton("Editar documento físico");
        editPhysical.setOnAction(event -> editSelectedPhysicalDocument());
        Button udcPdf = secondaryButton("Ver / generar RIDE PDF");
        udcPdf.setOnAction(event -> showSelectedRide());
        MenuItem viewXml = new MenuItem("Abrir XML");
        viewXml.setOnAction(event -> showSelectedXml());
        MenuItem generatePdf = new MenuItem("Exportar seleccionados a PDF");
        generatePdf.setOnAction(event -> generatePdfForSelected());
        MenuItem organize = new MenuItem("Organizar copia XML/PDF");
        organize.setOnAction(event -> organizeSelectedToFolder());
        MenuItem validate = new MenuItem("Verificar / completar período");
        validate.setOnAction(event -> validateCurrentPeriod());
        MenuItem integrity = new MenuItem("Verificar integridad de XML");
        integrity.setOnAction(event -> verifySelectedXmlIntegrity());
        MenuItem testKey = new MenuItem("Probar una clave SOAP (sin modificar base)");
        testKey.setOnAction(event -> testSingleAccessKey());
        MenuItem recover = new MenuItem("Recuperar XML faltantes (SRI)");
        recover.setOnAction(event -> recoverMissingXmls());
        MenuItem retry = new MenuItem("Reintentar pendientes (manual)");
        retry.setOnAction(event -> retryPendingDocuments());
        MenuItem lookup = new MenuItem("Consultar resultados de recuperación");
        lookup.setOnAction(event -> lookupPendingDocuments());
        MenuItem delete = new MenuItem("Borrar seleccionados");
        delete.setOnAction(event -> deleteSelected());
        MenuButton more = new MenuButton("Más acciones ▾");
        more.getStyleClass().add("secondary-button");
        more.getItems().addAll(viewXml, generatePdf, organize, validate, new SeparatorMenuItem(), integrity,
                testKey, recover, retry, lookup, new SeparatorMenuItem(), delete);
        HBox buttons = new HBox(10, excel, editPhysical, udcPdf, more);
        buttons.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the bar never shrinks below its
        // preferred height. MAX_VALUE width lets it span the container.
        buttons.setPadding(new Insets(2, 0, 4, 0)); buttons.setMinHeight(Double.NEGATIVE_INFINITY); buttons.setMaxWidth(Double.MAX_VALUE);
        return buttons;
    }

}

/*
 * Drives SriHistoryPane through its visible controls, covering period views, import, filtering,
 * column settings, detail windows, 104/ATS inclusion, retentions, reports, deletion, maintenance,
 * physical documents, form buttons and declaration fields. Each test generates documents for its
 * own RUC in a temporary folder, imports them through load, opens a fresh pane with openPane and
 * selects the company, so tests share the database but not their data. Controls are found by
 * prompt, caption, header or tooltip text through FxTestSupport, and every read or change of them
 * runs on the FX thread through run or call. Actions that open modal dialogs are started with
 * fireLater, and the test thread then answers the dialogs with answerDialog or classify.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriTestFiles;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriRetentionLine;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs of the "Documentos y declaraciones" tab, driven through the pane the provider builds. */
class SriHistoryPaneTest {
    /**
     * March and May fall in different months of the first semester, so documents dated with them
     * give separate month chips but one semester chip.
     */
    private static final LocalDate MARCH = LocalDate.of(2025, 3, 5);
    private static final LocalDate MAY = LocalDate.of(2025, 5, 12);

    @BeforeAll
    static void initializeDatabase() {
        // All tests read and write the shared database, so it is initialized once before any of
        // them runs.
        Database.get().initialize();
    }

    /** Registers the company and imports its made-up documents through the import service. */
    private static void load(String ruc, String name, Path folder) {
        new SriCompanyRepository().save(ruc, name, null);
        // Imports with ALL_SUPPORTED mode; the import test below uses XML_ONLY instead.
        new SriImportService().importFolder(folder, ruc, SriImportMode.ALL_SUPPORTED);
    }

    /**
     * Shows a pane on a new stage with no company selected; callers choose one with selectCompany.
     */
    private static SriHistoryPane openPane() throws Exception {
        return FxTestSupport.call(() -> {
            Stage stage = new Stage();
            StackPane root = new StackPane();
            stage.setScene(new Scene(root, 1280, 900));
            SriHistoryPane pane = new SriHistoryPane(stage);
            root.getChildren().add(pane);
            stage.show();
            return pane;
        });
    }

    @SuppressWarnings("unchecked")
    private static void selectCompany(SriHistoryPane pane, String ruc) throws Exception {
        FxTestSupport.run(() -> {
            ComboBox<SriCompanyRepository.Company> combo = FxTestSupport.first(pane, ComboBox.class,
                    c -> "Seleccione una empresa".equals(c.getPromptText()));
            // orElseThrow fails the test if the company saved by load is not among the combo
            // items.
            combo.setValue(combo.getItems().stream().filter(c -> ruc.equals(c.primaryId())).findFirst().orElseThrow());
        });
    }

    @SuppressWarnings("unchecked")
    private static TableView<SriEmittedDocument> documents(SriHistoryPane pane) {
        // The documents table is the one whose tooltip starts with Doble clic, which keeps it
        // apart from the other tables of the pane.
        return FxTestSupport.first(pane, TableView.class,
                t -> t.getTooltip() != null && t.getTooltip().getText().startsWith("Doble clic"));
    }

    /**
     * The prefixes used include the document count in parentheses, so finding a chip also checks
     * its count.
     */
    private static Button chip(SriHistoryPane pane, String prefix) {
        return FxTestSupport.first(pane, Button.class, b -> b.getText() != null && b.getText().startsWith(prefix));
    }

    @SuppressWarnings("unchecked")
    private static void chooseView(SriHistoryPane pane, String view) throws Exception {
        // The view combo is the one that offers Semestre.
        FxTestSupport.run(() -> FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains("Semestre")).setValue(view));
    }

    private static String info(SriHistoryPane pane) throws Exception {
        // The summary label is found by its Período: prefix and read whole, so callers match its
        // start or end.
        return FxTestSupport.call(() -> FxTestSupport.first(pane, Label.class,
                l -> l.getText() != null && l.getText().startsWith("Período: ")).getText());
    }

    /**
     * Presses the button of the open dialog whose text matches (the first one for null) and
     * returns the dialog text.
     */
    private static String answerDialog(SriHistoryPane pane, String buttonText) throws Exception {
        DialogPane dialog = SriUiFx.waitDialog(owner(pane));
        return FxTestSupport.call(() -> {
            // Long reports come inside a TextArea, so the text is read from the area; other
            // dialogs use the plain content text.
            String text = dialog.getContent() instanceof TextArea area ? area.getText() : dialog.getContentText();
            ButtonType chosen = dialog.getButtonTypes().stream()
                    .filter(type -> buttonText == null || type.getText().equals(buttonText)).findFirst().orElseThrow();
            ((Button) dialog.lookupButton(chosen)).fire();
            return text;
        });
    }

    private static Window owner(SriHistoryPane pane) throws Exception {
        return FxTestSupport.call(() -> pane.getScene().getWindow());
    }

    /** Starts an action that opens a modal dialog without waiting for it on the FX thread. */
    private static void fireLater(Runnable action) {
        Platform.runLater(action);
    }

    private static MenuItem menuItem(SriHistoryPane pane, String text) throws Exception {
        // Returns the item without firing it, so the caller can fire it later on the FX thread
        // when it opens a modal dialog.
        return FxTestSupport.call(() -> FxTestSupport.first(pane, MenuButton.class, m -> true).getItems().stream()
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow());
    }

    private static int rows(SriHistoryPane pane) throws Exception {
        return FxTestSupport.call(() -> documents(pane).getItems().size());
    }

    @SuppressWarnings("unchecked")
    private static TableView<Object> table(SriHistoryPane pane, String... headers) {
        return FxTestSupport.first(pane, TableView.class, t -> {
            // Tables with fewer columns than headers are rejected before indexing, so
            // getColumns().get(i) stays within range.
            if (t.getColumns().size() < headers.length) return false;
            for (int i = 0; i < headers.length; i++) {
                if (!headers[i].equals(((TableColumn<?, ?>) t.getColumns().get(i)).getText())) return false;
            }
            return true;
        });
    }

    @Test
    void companyPeriodViewsAndChipsShowCountsAndDocuments(@TempDir Path dir) throws Exception {
        String ruc = "0991111101001";
        Path folder = dir.resolve("carga");
        // Two March invoices and one May invoice give chip counts of 2 and 1, a semester count of
        // 3 and a year count of 3.
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "CHIPS UNO SA", "1790000202001", "CLIENTE A", MARCH, "000000001", 10, 0);
        SriTestFiles.invoice(folder, "b.xml", "01", ruc, "CHIPS UNO SA", "1790000202001", "CLIENTE B", MARCH, "000000002", 20, 0);
        SriTestFiles.invoice(folder, "c.xml", "01", ruc, "CHIPS UNO SA", "1790000202001", "CLIENTE C", MAY, "000000003", 30, 0);
        load(ruc, "CHIPS UNO SA", folder);
        SriHistoryPane pane = openPane();

        selectCompany(pane, ruc);

        // The company opens on its latest month with documents.
        assertEquals(1, FxTestSupport.call(() -> documents(pane).getItems().size()));
        // Chip text is month number, abbreviation and count; month-chip-selected marks May as the
        // opening month.
        assertTrue(FxTestSupport.call(() -> chip(pane, "05 · MAY (1)").getStyleClass().contains("month-chip-selected")));
        FxTestSupport.run(() -> chip(pane, "03 · MAR (2)").fire());
        assertEquals(2, FxTestSupport.call(() -> documents(pane).getItems().size()));
        chooseView(pane, "Semestre");
        // The semester chip covers January to June, so all three documents are listed.
        FxTestSupport.run(() -> chip(pane, "SEM 06 · ENE–JUN (3)").fire());
        assertEquals(3, FxTestSupport.call(() -> documents(pane).getItems().size()));
        chooseView(pane, "Año");
        assertEquals(3, FxTestSupport.call(() -> documents(pane).getItems().size()));
        assertTrue(FxTestSupport.call(() -> chip(pane, "AÑO COMPLETO (3)") != null));
        // The summary reports three visible documents, all issued.
        assertTrue(info(pane).startsWith("Período: 3 visibles · Emitidos: 3"), info(pane));
    }

    @Test
    @SuppressWarnings("unchecked")
    void importsFolderWithChosenModeAndShowsSummary(@TempDir Path dir) throws Exception {
        String ruc = "0991111201001";
        new SriCompanyRepository().save(ruc, "IMPORTA DOS SA", null);
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "f1.xml", "01", ruc, "IMPORTA DOS SA", "1790000202001", "CLIENTE", MARCH, "000000011", 10, 0);
        SriTestFiles.invoice(folder, "f2.xml", "01", ruc, "IMPORTA DOS SA", "1790000202001", "CLIENTE", MARCH, "000000012", 12, 0);
        // Two XML invoices plus one RIDE PDF for a third sequential; with XML_ONLY the PDF must be
        // skipped.
        SriTestFiles.ride(folder, "solo.pdf", SriTestFiles.accessKey(MARCH, "01", ruc, "000000013"), "1790000202001", "CLIENTE", 5, 0.75);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        FxTestSupport.run(() -> {
            FxTestSupport.first(pane, TextField.class, f -> "Carpeta con documentos SRI".equals(f.getPromptText())).setText(folder.toString());
            FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains(SriImportMode.XML_ONLY)).setValue(SriImportMode.XML_ONLY);
            FxTestSupport.button(pane, "Importar / leer").fire();
        });
        // The summary dialog's first button closes it, and its text is kept for the checks below.
        String summary = answerDialog(pane, null);

        // A PDF count of 0 shows the chosen mode took effect, and both XML files count as new
        // documents.
        assertTrue(summary.contains("• XML: 2") && summary.contains("• PDF / RIDE: 0"), summary);
        assertTrue(summary.contains("• Documentos nuevos: 2"), summary);
        // Year and month are chosen explicitly before counting rows.
        FxTestSupport.run(() -> FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains(2025)).setValue(2025));
        FxTestSupport.run(() -> chip(pane, "03 · MAR (2)").fire());
        assertEquals(2, rows(pane));
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchFiltersAndPagesTheDocuments(@TempDir Path dir) throws Exception {
        String ruc = "0991111301001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "FILTROS SA", "1790000202001", "CLIENTE NORTE", MARCH, "000000021", 10, 0);
        SriTestFiles.invoice(folder, "b.xml", "01", ruc, "FILTROS SA", "1790000505001", "CLIENTE SUR", MARCH, "000000022", 20, 0);
        // Two sales to different clients and one purchase from a supplier, all in March, for three
        // rows in total.
        SriTestFiles.invoice(folder, "c.xml", "01", "1790000606001", "PROVEEDOR OESTE", ruc, "FILTROS SA", MARCH, "000000023", 30, 0);
        load(ruc, "FILTROS SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        assertEquals(3, rows(pane));

        // The page-size combo is the one offering 180; a page size of 2 splits three rows into
        // pages of 2 and 1.
        FxTestSupport.run(() -> FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains(180)).setValue(2));
        assertEquals(2, rows(pane));
        FxTestSupport.run(() -> FxTestSupport.button(pane, "▶").fire());
        assertEquals(1, rows(pane));
        // Page 2 shows only the third of three rows, hence 3–3 of 3.
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(pane).contains("Página 2 de 2 · mostrando 3–3 de 3")));

        // The direction filter Recibidos leaves only the purchase.
        FxTestSupport.run(() -> FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains("Recibidos")).setValue("Recibidos"));
        assertEquals(1, rows(pane));
        assertEquals("RECIBIDO", FxTestSupport.call(() -> documents(pane).getItems().getFirst().direction()));
        FxTestSupport.run(() -> FxTestSupport.button(pane, "Limpiar filtros").fire());
        // Two rows, not three, remain after clearing the filters, which shows the page size of 2
        // is kept.
        assertEquals(2, rows(pane));

        FxTestSupport.run(() -> FxTestSupport.first(pane, TextField.class, f -> f.getPromptText() != null
                && f.getPromptText().startsWith("Buscar por RUC/CI")).setText("NORTE"));
        // The test waits for the filter instead of reading the rows right after the text change.
        FxTestSupport.waitUntil(() -> documents(pane).getItems().size() == 1);
        assertEquals("CLIENTE NORTE", FxTestSupport.call(() -> documents(pane).getItems().getFirst().recipientName()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void viewSettingsHideAColumnAndJumpTargetsOnlyVisibleColumns(@TempDir Path dir) throws Exception {
        String ruc = "0991111401001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "COLUMNAS SA", "1790000202001", "CLIENTE", MARCH, "000000031", 10, 0);
        load(ruc, "COLUMNAS SA", folder);
        SriDeclarationConfigService config = new SriDeclarationConfigService();
        // Column visibility is stored configuration, so the original value is saved and restored
        // in the finally block for the other tests.
        boolean original = config.isColumnVisible("sha256");
        config.setColumnVisible("sha256", true);
        try {
            SriHistoryPane pane = openPane();
            selectCompany(pane, ruc);
            fireLater(() -> FxTestSupport.button(pane, "Configurar vista").fire());
            // The settings window is found among the pane's owned windows by its title suffix.
            Stage settings = SriUiFx.waitWindow(owner(pane), s -> s.getTitle() != null && s.getTitle().endsWith("Configurar vista"));
            FxTestSupport.run(() -> {
                // Unticks the SHA-256 column and applies the change with the refresh button.
                FxTestSupport.first(settings.getScene().getRoot(), CheckBox.class, c -> "SHA-256 XML".equals(c.getText())).setSelected(false);
                FxTestSupport.button(settings.getScene().getRoot(), "Refrescar vista").fire();
            });
            FxTestSupport.run(() -> {
                TableView<SriEmittedDocument> table = documents(pane);
                assertFalse(table.getColumns().stream().filter(c -> "SHA-256 XML".equals(c.getText())).findFirst().orElseThrow().isVisible());
                ComboBox<String> jump = FxTestSupport.first(pane, ComboBox.class, c -> "Ir a columna...".equals(c.getPromptText()));
                // The jump list is opened as a user would before its items are checked, and it
                // must not offer the hidden column.
                jump.show();
                assertFalse(jump.getItems().contains("SHA-256 XML"));
                jump.hide();
                // Choosing Total in the jump list marks that column with the column-target style
                // class.
                jump.setValue("Total");
                assertTrue(table.getColumns().stream().filter(c -> "Total".equals(c.getText())).findFirst().orElseThrow()
                        .getStyleClass().contains("column-target"));
            });
            FxTestSupport.run(settings::close);
        } finally {
            config.setColumnVisible("sha256", original);
        }
    }

    @Test
    void selectionShowsDetailsAndDoubleClickOpensTheDetailWindow(@TempDir Path dir) throws Exception {
        String ruc = "0991111501001";
        Path folder = dir.resolve("carga");
        // A base of 10 at 15% gives an IVA of 1.5, the figure the detail window has to show.
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "DETALLE SA", "1790000202001", "CLIENTE", MARCH, "000000041", 10, 5);
        load(ruc, "DETALLE SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        FxTestSupport.run(() -> documents(pane).getSelectionModel().select(0));

        String tabs = FxTestSupport.call(() -> {
            TabPane details = FxTestSupport.first(pane, TabPane.class, t -> t.getTabs().stream().anyMatch(tab -> tab.getText().startsWith("Ítems")));
            return details.getTabs().stream().map(Tab::getText).reduce((a, b) -> a + " | " + b).orElse("");
        });
        // The detail tabs carry counts: two items and three additional-information entries, with
        // an Email tag.
        assertTrue(tabs.startsWith("Ítems (2) | Información adicional (3) · Email"), tabs);
        FxTestSupport.run(() -> {
            TableView<SriEmittedDocument> table = documents(pane);
            // layout creates the row cells, so row 0 can be looked up before the event is fired.
            table.layout();
            TableRow<?> row = (TableRow<?>) table.lookupAll(".table-row-cell").stream()
                    .filter(node -> ((TableRow<?>) node).getIndex() == 0).findFirst().orElseThrow();
            // A MOUSE_CLICKED event with click count 2 and the primary button down acts as a
            // double click on row 0.
            row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, false, false, false, null));
        });
        // The window title carries the formatted number 001-001-000000041 of the clicked invoice.
        Stage popup = SriUiFx.waitWindow(owner(pane), s -> s.getTitle() != null && s.getTitle().contains("Detalle del comprobante · 001-001-000000041"));
        assertTrue(FxTestSupport.call(() -> FxTestSupport.all(popup.getScene().getRoot(), TextArea.class, a -> a.getText().contains("Base 15% / IVA 15%: 10.0 / 1.5")).size() == 1));
        FxTestSupport.run(popup::close);
    }

    @Test
    @SuppressWarnings("unchecked")
    void purchasesAreOmittedAndIncludedFor104Ats(@TempDir Path dir) throws Exception {
        String ruc = "0991111601001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", "1790000707001", "PROVEEDOR UNO", ruc, "INCLUSION SA", MARCH, "000000051", 10, 0);
        // Two purchases from different suppliers, both counted for 104/ATS when loaded.
        SriTestFiles.invoice(folder, "b.xml", "01", "1790000808001", "PROVEEDOR DOS", ruc, "INCLUSION SA", MARCH, "000000052", 20, 0);
        load(ruc, "INCLUSION SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        assertTrue(info(pane).endsWith("104/ATS: 2 considerados / 0 omitidos"), info(pane));

        FxTestSupport.run(() -> {
            TableColumn<SriEmittedDocument, ?> include = documents(pane).getColumns().stream()
                    .filter(c -> "Considerar 104 / ATS".equals(c.getText())).findFirst().orElseThrow();
            ((BooleanProperty) include.getCellObservableValue(0)).set(false);
        });
        assertTrue(info(pane).endsWith("104/ATS: 1 considerados / 1 omitidos"), info(pane));
        Long omitted = FxTestSupport.call(() -> documents(pane).getItems().getFirst().id());
        // The repository must list exactly the unticked document as excluded from 104/ATS.
        assertEquals(java.util.Set.of(omitted), java.util.Set.copyOf(new com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository()
                .excludedFor104Ats(java.util.List.of(omitted))));

        fireLater(() -> FxTestSupport.button(pane, "Considerar todos en 104 / ATS").fire());
        // The bulk action asks for confirmation, answered with its first button, after which both
        // documents count again.
        answerDialog(pane, null);
        assertTrue(info(pane).endsWith("104/ATS: 2 considerados / 0 omitidos"), info(pane));
    }

    @Test
    @SuppressWarnings("unchecked")
    void retentionsTabFiltersByStatusAndShowsLinesOfTheSelection(@TempDir Path dir) throws Exception {
        String ruc = "0991111701001";
        Path folder = dir.resolve("carga");
        SriTestFiles.retention(folder, "r1.xml", ruc, "RETENCIONES SA", "1790000909001", "PROVEEDOR", MARCH, "000000061", "312", 100, 1.75, MARCH);
        // The second voucher has an empty AIR code, so it is the one that needs review.
        SriTestFiles.retention(folder, "r2.xml", ruc, "RETENCIONES SA", "1790000909001", "PROVEEDOR", MARCH, "000000062", "", 200, 2.75, MARCH);
        load(ruc, "RETENCIONES SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        FxTestSupport.run(() -> FxTestSupport.first(pane, TabPane.class, t -> t.getTabs().stream().anyMatch(tab -> "Retenciones".equals(tab.getText())))
                .getSelectionModel().select(1));
        // retentionReportTable is read directly; the wait covers the tab loading its rows after
        // selection.
        FxTestSupport.waitUntil(() -> pane.retentionReportTable.getItems().size() == 2);
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(pane).contains("⚠ 1 comprobante(s) requieren revisión")));
        ComboBox<String> status = FxTestSupport.call(() -> FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains("Pendientes de código")));
        FxTestSupport.run(() -> status.setValue("Pendientes de código"));
        // The Pendientes de código status leaves only voucher 000000062, the one without a code.
        FxTestSupport.waitUntil(() -> pane.retentionReportTable.getItems().size() == 1);
        assertEquals("000000062", FxTestSupport.call(() -> pane.retentionReportTable.getItems().getFirst().sequential()));
        FxTestSupport.run(() -> pane.retentionReportTable.getSelectionModel().select(0));
        // The line table, found by its Sustento and Documento sustento headers, shows two lines
        // for the selected voucher.
        assertEquals(2, FxTestSupport.call(() -> table(pane, "Sustento", "Documento sustento").getItems().size()));
    }

    @Test
    void reportsTabSummarizesThePeriodAndFindsLateAuthorizations(@TempDir Path dir) throws Exception {
        String ruc = "0991111801001";
        Path folder = dir.resolve("carga");
        LocalDate february = LocalDate.of(2026, 2, 27);
        // Two February 2026 invoices to different clients in one month.
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "REPORTES SA", "1790000202001", "CLIENTE UNO", february, "000000071", 100, 50);
        SriTestFiles.invoice(folder, "b.xml", "01", ruc, "REPORTES SA", "1790000505001", "CLIENTE DOS", february, "000000072", 200, 0);
        load(ruc, "REPORTES SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        FxTestSupport.run(() -> FxTestSupport.first(pane, TabPane.class, t -> t.getTabs().stream().anyMatch(tab -> "Reportes".equals(tab.getText())))
                .getSelectionModel().select(2));
        FxTestSupport.waitUntil(() -> !table(pane, "Año", "Mes", "Sentido", "Tipo").getItems().isEmpty());
        // Both invoices share year, month, direction and type, so the type summary has one row,
        // while the IVA-category and per-RUC summaries have two each.
        assertEquals(1, FxTestSupport.call(() -> table(pane, "Año", "Mes", "Sentido", "Tipo").getItems().size()));
        assertEquals(2, FxTestSupport.call(() -> table(pane, "Año", "Mes", "Sentido", "Categoría IVA").getItems().size()));
        assertEquals(2, FxTestSupport.call(() -> table(pane, "Sentido", "RUC/CI").getItems().size()));

        FxTestSupport.run(() -> FxTestSupport.button(pane, "Analizar período").fire());
        // The period analysis lists one row for each of the two invoices.
        FxTestSupport.waitUntil(() -> table(pane, "Tipo", "Documento", "RUC emisor").getItems().size() == 2);
    }

    @Test
    void deletesSelectedDocumentsAndTheCompanyLoad(@TempDir Path dir) throws Exception {
        String ruc = "0991111901001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "BORRADO SA", "1790000202001", "CLIENTE", MARCH, "000000081", 10, 0);
        SriTestFiles.invoice(folder, "b.xml", "01", ruc, "BORRADO SA", "1790000202001", "CLIENTE", MARCH, "000000082", 20, 0);
        load(ruc, "BORRADO SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        FxTestSupport.run(() -> documents(pane).getSelectionModel().select(0));

        MenuItem delete = menuItem(pane, "Borrar seleccionados");
        fireLater(delete::fire);
        // Deleting the selected document asks for confirmation with YES, leaving one of the two
        // documents.
        answerDialog(pane, ButtonType.YES.getText());
        FxTestSupport.waitUntil(() -> documents(pane).getItems().size() == 1);

        fireLater(() -> FxTestSupport.button(pane, "Borrar carga de empresa").fire());
        // Deleting the company load asks twice: first the button that starts over from scratch,
        // then a closing notice.
        answerDialog(pane, "Borrar y empezar desde cero");
        answerDialog(pane, null);
        // The repository holds no documents for the RUC, and the pane's table is empty as well.
        assertTrue(new SriDocumentRepository().listForCompany(ruc).isEmpty());
        assertEquals(0, rows(pane));
    }

    @Test
    void maintenanceVerifiesThePeriodAndChecksXmlLocally(@TempDir Path dir) throws Exception {
        String ruc = "0991112001001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "MANTENIMIENTO SA", "1790000202001", "CLIENTE", MARCH, "000000091", 10, 0);
        load(ruc, "MANTENIMIENTO SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        MenuItem verify = menuItem(pane, "Verificar / completar período");
        fireLater(verify::fire);
        // The verification job reports its result in a dialog whose text starts with the count of
        // checked documents.
        assertTrue(answerDialog(pane, null).startsWith("Revisión terminada. Documentos verificados o completados: "));

        MenuItem integrity = menuItem(pane, "Verificar integridad de XML");
        fireLater(integrity::fire);
        // The integrity check first asks for a scope, then shows a report that must cover the one
        // invoice.
        answerDialog(pane, "Todos los filtrados");
        String results = answerDialog(pane, ButtonType.CLOSE.getText());
        assertTrue(results.startsWith("Procesados: 1 |"), results);
        assertTrue(results.contains("001-001-000000091"), results);
    }

    /** Opens the Retenciones tab of the company and selects its only retention voucher. */
    private static SriHistoryPane openRetention(String ruc) throws Exception {
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        FxTestSupport.run(() -> FxTestSupport.first(pane, TabPane.class, t -> t.getTabs().stream().anyMatch(tab -> "Retenciones".equals(tab.getText())))
                .getSelectionModel().select(1));
        // Waits for the voucher list to load before selecting its only row.
        FxTestSupport.waitUntil(() -> pane.retentionReportTable.getItems().size() == 1);
        FxTestSupport.run(() -> pane.retentionReportTable.getSelectionModel().select(0));
        return pane;
    }

    private static List<SriRetentionLine> incomeLines(String ruc) {
        // Takes the first retention voucher of the company and keeps its lines with tax code 1,
        // the lines this test treats as income retentions.
        SriEmittedDocument voucher = new SriDocumentRepository().listForCompany(ruc).stream()
                .filter(d -> d.documentType() == SriDocumentType.COMPROBANTE_RETENCION).findFirst().orElseThrow();
        return new SriAuxRepository().retentionLines(voucher.id()).stream().filter(line -> "1".equals(line.taxCode())).toList();
    }

    /** Picks the AIR concept with the code in the open classification dialog and saves it. */
    @SuppressWarnings("unchecked")
    private static void classify(SriHistoryPane pane, String code, String... amounts) throws Exception {
        // Fills the text fields without a prompt in order with the given amounts, ticks the option
        // that lists every valid code, then picks the concept with that code and saves. The
        // concept combo is the first one whose items are AirConcept values, and ticking the box
        // first ensures the code is in the list.
        DialogPane dialog = SriUiFx.waitDialog(owner(pane));
        FxTestSupport.run(() -> {
            ComboBox<AtsCatalogService.AirConcept> concepts = FxTestSupport.first(dialog, ComboBox.class,
                    c -> !c.getItems().isEmpty() && c.getItems().getFirst() instanceof AtsCatalogService.AirConcept);
            List<TextField> numbers = FxTestSupport.all(dialog, TextField.class, f -> f.getPromptText() == null || f.getPromptText().isBlank());
            for (int i = 0; i < amounts.length; i++) numbers.get(i).setText(amounts[i]);
            FxTestSupport.first(dialog, CheckBox.class, box -> "Mostrar todos los códigos vigentes".equals(box.getText())).fire();
            concepts.setValue(concepts.getItems().stream().filter(c -> code.equals(c.code())).findFirst().orElseThrow());
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
    }

    @Test
    void reviewCompletesAPendingRetentionWithItsAirCode(@TempDir Path dir) throws Exception {
        String ruc = "0991112101001";
        Path folder = dir.resolve("carga");
        SriTestFiles.retention(folder, "r.xml", ruc, "REVISION SA", "1790000909001", "PROVEEDOR", MARCH, "000000101", "", 100, 1.75, MARCH);
        load(ruc, "REVISION SA", folder);
        SriHistoryPane pane = openRetention(ruc);

        fireLater(() -> FxTestSupport.button(pane, "Revisar / completar retención").fire());
        classify(pane, "312");

        // The pending line now carries code 312, and the pane's notice changes to none pending.
        FxTestSupport.waitUntil(() -> "312".equals(incomeLines(ruc).getFirst().retentionCode()));
        FxTestSupport.waitUntil(() -> FxTestSupport.texts(pane).contains("Sin retenciones pendientes"));
    }

    @Test
    void addsAnIncomeRetentionLineToTheVoucher(@TempDir Path dir) throws Exception {
        String ruc = "0991112201001";
        Path folder = dir.resolve("carga");
        SriTestFiles.retention(folder, "r.xml", ruc, "AGREGAR SA", "1790000909001", "PROVEEDOR", MARCH, "000000111", "312", 100, 1.75, MARCH);
        load(ruc, "AGREGAR SA", folder);
        SriHistoryPane pane = openRetention(ruc);

        fireLater(() -> FxTestSupport.button(pane, "Agregar retención de fuente").fire());
        // Base 50 at 1.75% is 0.875, rounded to the 0.88 typed as the retained value.
        classify(pane, "312", "50.00", "1.75", "0.88");

        FxTestSupport.waitUntil(() -> incomeLines(ruc).size() == 2);
        // The new line is told apart from the original one by its base of 50 against 100.
        SriRetentionLine added = incomeLines(ruc).stream().filter(line -> line.baseAmount() == 50.0).findFirst().orElseThrow();
        assertEquals("312", added.retentionCode());
        assertEquals(0.88, added.retainedValue(), 0.001);
    }

    @Test
    void linksTheSupportDocumentToTheRetention(@TempDir Path dir) throws Exception {
        String ruc = "0991112301001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "compra.xml", "01", "1790000909001", "PROVEEDOR", ruc, "VINCULO SA", MARCH, "000000555", 100, 0);
        // A purchase invoice from the same supplier as the retention gives the link dialog a
        // support document to offer.
        SriTestFiles.retention(folder, "r.xml", ruc, "VINCULO SA", "1790000909001", "PROVEEDOR", MARCH, "000000121", "312", 100, 1.75, MARCH);
        load(ruc, "VINCULO SA", folder);
        SriHistoryPane pane = openRetention(ruc);

        fireLater(() -> FxTestSupport.button(pane, "Vincular documento sustento").fire());
        answerDialog(pane, "Vincular documento");
        // The first dialog confirms the link and the second reports success.
        assertTrue(answerDialog(pane, null).startsWith("Documento sustento vinculado correctamente."));

        // The income line now refers to the purchase invoice's sequential.
        assertEquals("000000555", incomeLines(ruc).getFirst().supportSequential());
    }

    /** The control right of the caption in the same grid row of the physical document form. */
    private static <T extends Node> T field(DialogPane pane, String caption, Class<T> type) {
        Label label = FxTestSupport.first(pane, Label.class, l -> caption.equals(l.getText()));
        GridPane grid = (GridPane) label.getParent();
        // Unlike the helper of the equivalence test, the control is taken from the column just
        // right of the label rather than from a fixed column.
        return grid.getChildren().stream()
                .filter(n -> GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))
                        && GridPane.getColumnIndex(n) == GridPane.getColumnIndex(label) + 1)
                .map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void physicalDocumentAddedAndEditedFromThePaneShowsInItsMonth(@TempDir Path dir) throws Exception {
        String ruc = "0991112401001";
        Path folder = dir.resolve("carga");
        // The only imported invoice is dated in May, so the pane opens on May before the physical
        // document is added.
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "FISICOS SA", "1790000202001", "CLIENTE", MAY, "000000241", 10, 0);
        load(ruc, "FISICOS SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);

        fireLater(() -> FxTestSupport.button(pane, "Agregar documento físico").fire());
        DialogPane form = SriUiFx.waitDialog(owner(pane));
        FxTestSupport.run(() -> {
            field(form, "Fecha de emisión", DatePicker.class).setValue(LocalDate.of(2025, 3, 14));
            field(form, "Identificación del tercero", TextField.class).setText("1791112223001");
            field(form, "Nombre del tercero", TextField.class).setText("PROVEEDOR PAPEL");
            field(form, "Secuencial", TextField.class).setText("000000245");
            field(form, "Base 15%", TextField.class).setText("100");
            field(form, "IVA 15%", TextField.class).setText("15");
            ((Button) form.lookupButton(form.getButtonTypes().getFirst())).fire();
        });
        // The new document is dated 14 March, so the view moves to March, where it is the only
        // row.
        FxTestSupport.waitUntil(() -> documents(pane).getItems().size() == 1
                && "000000245".equals(documents(pane).getItems().getFirst().sequential()));
        assertTrue(FxTestSupport.call(() -> chip(pane, "03 · MAR (1)").getStyleClass().contains("month-chip-selected")));

        FxTestSupport.run(() -> documents(pane).getSelectionModel().select(0));
        fireLater(() -> FxTestSupport.button(pane, "Editar documento físico").fire());
        DialogPane edit = SriUiFx.waitDialog(owner(pane));
        FxTestSupport.run(() -> {
            field(edit, "Base 15%", TextField.class).setText("200");
            field(edit, "IVA 15%", TextField.class).setText("30");
            ((Button) edit.lookupButton(edit.getButtonTypes().getFirst())).fire();
        });
        // The edited total is 200 + 30 = 230, and the document stays the only row of March.
        FxTestSupport.waitUntil(() -> documents(pane).getItems().size() == 1 && documents(pane).getItems().getFirst().total() == 230.0);
    }

    @Test
    void formButtonsOpenTheDraftForTheViewPeriodAndForm103AsksForAMonth(@TempDir Path dir) throws Exception {
        String ruc = "0991112501001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "FORMULARIOS SA", "1790000202001", "CLIENTE", MARCH, "000000251", 100, 0);
        load(ruc, "FORMULARIOS SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        // The semester view is set first, so Form 103, which is prepared per month, refuses with a
        // notice.
        chooseView(pane, "Semestre");

        fireLater(() -> FxTestSupport.button(pane, "Revisar / generar Formulario 103").fire());
        assertTrue(answerDialog(pane, null).startsWith("El Formulario 103 se prepara por mes."));

        fireLater(() -> FxTestSupport.button(pane, "Revisar / generar Formulario 104").fire());
        Stage review = SriUiFx.waitWindow(owner(pane), s -> s.getTitle() != null && s.getTitle().endsWith("Formulario 104 · Revisión del período"));
        // Form 104 opens a review window for the semester view, reporting a semiannual period.
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(review.getScene().getRoot()).contains("Periodicidad: Semestral")));
        FxTestSupport.run(review::close);
    }

    @Test
    @SuppressWarnings("unchecked")
    void declarationFieldsSavedFromThePaneShowInTheStatusColumn(@TempDir Path dir) throws Exception {
        String ruc = "0991112601001";
        Path folder = dir.resolve("carga");
        SriTestFiles.invoice(folder, "a.xml", "01", ruc, "DECLARA SA", "1790000202001", "CLIENTE", MARCH, "000000261", 100, 0);
        load(ruc, "DECLARA SA", folder);
        SriHistoryPane pane = openPane();
        selectCompany(pane, ruc);
        FxTestSupport.run(() -> documents(pane).getSelectionModel().select(0));

        fireLater(() -> FxTestSupport.button(pane, "Editar campos de declaración").fire());
        DialogPane dialog = SriUiFx.waitDialog(owner(pane));
        FxTestSupport.run(() -> {
            // The status combo is the one offering REVISADO; the first button of the dialog saves.
            FxTestSupport.first(dialog, ComboBox.class, c -> c.getItems().contains("REVISADO")).setValue("REVISADO");
            ((Button) dialog.lookupButton(dialog.getButtonTypes().getFirst())).fire();
        });

        // Polled until row 0 of the declaration status column shows the saved value.
        FxTestSupport.waitUntil(() -> "REVISADO".equals(documents(pane).getColumns().stream()
                .filter(c -> "Estado declaración".equals(c.getText())).findFirst().orElseThrow().getCellData(0)));
    }
}

/*
 * Imports three novelty PDFs for one employer, opens the organize screen and narrows its table
 * with the employer, month and type combo boxes. The expected row counts are three, two and one.
 * All widget work runs inside a single FxTestSupport.call, so every value change and table read
 * happens on the FX thread; the counts come back as an array. Controls are located by their items
 * through DownloaderPaneTest.nodes, not by ids.
 */
package com.pritelor.taxengine.modules.iess.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.extractor.IessDocumentRepository;
import com.pritelor.taxengine.modules.iess.extractor.IessImportService;
import com.pritelor.taxengine.modules.iess.extractor.IessNoveltyOrganizeTest;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Novedades IESS · organizar on the screen: the stored history queried by employer, month and type. */
class ExtractorPaneTest {
    private static final String RUC = "1799456130001";

    @TempDir Path temp;

    @BeforeAll
    static void setUp() {
        Database.get().initialize();
        FxTestSupport.start();
    }

    @SuppressWarnings("unchecked")
    static ComboBox<String> combo(ExtractorPane pane, String item) {
        return DownloaderPaneTest.nodes(pane).stream()
                .filter(n -> n instanceof ComboBox<?> c && c.getItems().stream().anyMatch(i -> String.valueOf(i).startsWith(item)))
                .map(n -> (ComboBox<String>) n).findFirst().orElseThrow();
    }

    @Test
    void historyIsQueriedByEmployerMonthAndType() throws Exception {
        // Clearing the RUC first keeps the three expected rows exact across runs.
        new IessDocumentRepository().deleteByEmployerRuc(RUC);
        Path source = Files.createDirectories(temp.resolve("lote"));
        // One February entry, one March entry and one March exit: three rows in total, two in
        // March and one March exit.
        IessNoveltyOrganizeTest.writeNovelty(source.resolve("e1.pdf"), RUC, "5600001", "AVISO DE ENTRADA", "1733333331", "CEVALLOS RUIZ MARTA", "03/02/2026");
        IessNoveltyOrganizeTest.writeNovelty(source.resolve("e2.pdf"), RUC, "5600002", "AVISO DE ENTRADA", "1733333332", "DUQUE MENA PABLO", "10/03/2026");
        IessNoveltyOrganizeTest.writeNovelty(source.resolve("s1.pdf"), RUC, "5600003", "AVISO DE SALIDA", "1733333333", "ESPIN LARA ROSA", "20/03/2026");
        new IessImportService().importPaths(List.of(source));

        int[] rows = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            ExtractorPane pane = new ExtractorPane(stage);
            stage.setScene(new Scene(pane, 1300, 900));
            stage.show();
            TableView<?> table = (TableView<?>) DownloaderPaneTest.nodes(pane).stream().filter(n -> n instanceof TableView<?>).findFirst().orElseThrow();
            ComboBox<String> employer = combo(pane, RUC);
            // Employer items start with the RUC followed by more text, so the item is chosen by
            // prefix.
            employer.setValue(employer.getItems().stream().filter(i -> i.startsWith(RUC)).findFirst().orElseThrow());
            ComboBox<String> month = combo(pane, "Todos los meses");
            month.setValue("Todos los meses");
            // The table is read right after setValue, which relies on the pane refreshing the
            // table synchronously on each change.
            int all = table.getItems().size();
            // The month item is chosen by its "03" prefix.
            month.setValue(month.getItems().stream().filter(i -> i.startsWith("03")).findFirst().orElseThrow());
            int march = table.getItems().size();
            ComboBox<String> type = combo(pane, "Todos los tipos");
            // The type filter applies on top of the March filter, leaving only the exit notice.
            type.setValue("Avisos de Salida");
            int marchExits = table.getItems().size();
            stage.close();
            return new int[] {all, march, marchExits};
        });
        assertArrayEquals(new int[] {3, 2, 1}, rows);
    }
}

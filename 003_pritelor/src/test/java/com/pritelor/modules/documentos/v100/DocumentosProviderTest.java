/*
 * Checks that DocumentosProvider builds a two-tab view, that onOpen reloads companies into both
 * tabs, and that releaseHeavyData stops later refreshes. The test puts the TabPane from createView
 * into a shown stage. It then reads the download and history panes out of each tab's ScrollPane.
 * It saves a company through SriCompanyRepository, calls onOpen, and looks for that company in the
 * panes' combo boxes. All JavaFX work runs inside FxTestSupport.run, after the database has been
 * initialized once for the class.
 */
package com.pritelor.modules.documentos.v100;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.ui.SriDownloadPane;
import com.pritelor.taxengine.modules.sri.ui.SriHistoryPane;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocumentosProviderTest {

    /**
     * Runs once for the class, so the database is initialized before the test saves any company
     * through SriCompanyRepository.
     */
    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    /**
     * Depth-first walk that collects node itself, if it matches, and then every matching
     * descendant. Only Parent nodes are descended, through getChildrenUnmodifiable, so a leaf
     * contributes at most itself.
     */
    private static <T extends Node> List<T> find(Node node, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(node)) out.add(type.cast(node));
        if (node instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(find(child, type));
        return out;
    }

    /**
     * True when any ComboBox under pane holds a SriCompanyRepository.Company whose primaryId
     * equals ruc. The pattern match skips items of any other type.
     */
    private static boolean listsCompany(Node pane, String ruc) {
        return find(pane, ComboBox.class).stream().anyMatch(combo -> combo.getItems().stream()
                .anyMatch(item -> item instanceof SriCompanyRepository.Company c && c.primaryId().equals(ruc)));
    }

    @Test
    void createViewBuildsBothTabsAndOnOpenRefreshesTheirCompanies() throws Exception {
        DocumentosProvider provider = new DocumentosProvider();
        FxTestSupport.run(() -> {
            Stage stage = new Stage();
            // The scene gets a StackPane root of 1200x800, and the provider's TabPane is added to
            // that root. The stage is then shown before any assertion reads the tabs.
            stage.setScene(new Scene(new javafx.scene.layout.StackPane(), 1200, 800));
            TabPane tabs = (TabPane) provider.createView(stage);
            ((javafx.scene.layout.StackPane) stage.getScene().getRoot()).getChildren().add(tabs);
            stage.show();

            assertEquals(List.of("Empresas y calendario SRI", "Documentos y declaraciones"),
                    tabs.getTabs().stream().map(t -> t.getText()).toList());
            // Each tab's content is a ScrollPane, so the pane under test is that ScrollPane's
            // content. These references are kept and reused after releaseHeavyData.
            Node download = ((ScrollPane) tabs.getTabs().get(0).getContent()).getContent();
            Node history = ((ScrollPane) tabs.getTabs().get(1).getContent()).getContent();
            assertInstanceOf(SriDownloadPane.class, download);
            assertInstanceOf(SriHistoryPane.class, history);

            // A company saved elsewhere (another module or tab) appears in both tabs on onOpen.
            new SriCompanyRepository().save("0996667778001", "Servicios Guamote Documentos", null);
            // The company is saved before onOpen runs. Both combo boxes can therefore list it only
            // if onOpen reloads them.
            provider.onOpen();
            assertTrue(listsCompany(download, "0996667778001"));
            assertTrue(listsCompany(history, "0996667778001"));

            // The reader button of the first tab jumps to the second.
            find(download, Button.class).stream().filter(b -> "Lector XML/PDF y reportes".equals(b.getText()))
                    .findFirst().orElseThrow().fire();
            // Index 1 is the second tab, "Documentos y declaraciones".
            assertEquals(1, tabs.getSelectionModel().getSelectedIndex());

            // Leaving the module: the host's releaseHeavyData reaches dispose, which lets the panes go,
            // so a later onOpen refreshes nothing.
            provider.releaseHeavyData();
            new SriCompanyRepository().save("0996667779001", "Servicios Guamote Segunda", null);
            // The download reference still points to the pane shown earlier. assertFalse confirms
            // that this onOpen did not push the second company into it.
            provider.onOpen();
            assertFalse(listsCompany(download, "0996667779001"));
            stage.close();
        });
    }
}

/*
 * Plugs a labor-utilities module into the host by supplying its identity strings and a three-tab
 * view. createView must run first: it builds the workspace, extractor and downloader panes and
 * keeps them in fields, which onOpen and dispose then use. The workspace and downloader panes both
 * get a callback that jumps to the extractor tab, so their work can continue in the organizer.
 */
package com.pritelor.modules.laborutil.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.modules.iess.ui.DownloaderPane;
import com.pritelor.taxengine.modules.iess.ui.ExtractorPane;
import com.pritelor.taxengine.modules.labor.ui.LaborWorkspacePane;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

/**
 * Utilitarios Laborales v1.0.9.
 *
 *   Tab 1 → Todos los utilitarios laborales
 *   Tab 2 → Novedades IESS: organizar PDFs existentes
 *   Tab 3 → Novedades IESS: descargar desde portal
 */
public final class LaborUtilitiesProvider implements PritelorModuleProvider {

    public static final String VERSION = "1.0.9";

    private LaborWorkspacePane workspacePane;
    private ExtractorPane      extractorPane;
    private DownloaderPane     downloaderPane;
    private TabPane            tabPane;

    @Override public String moduleId() { return "PRITELOR-UTILITARIOS-LABORALES"; }

    @Override public String name() { return "Utilitarios Laborales"; }

    @Override public String version() { return VERSION; }

    @Override public String licenseCode() { return "LABOR_UTILITARIOS"; }

    @Override
    public Node createView(Stage owner) {
        tabPane = new TabPane();
        tabPane.getStyleClass().add("tabs-clean");
        // Tabs cannot be closed, so all three panes stay reachable for the life of the view.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Tab workspaceTab  = new Tab("Utilitarios laborales");
        Tab extractorTab  = new Tab("Novedades IESS · organizar");
        Tab downloaderTab = new Tab("Novedades IESS · descargar");

        // The callback reads the tabPane field when it runs, not when it is built, and then
        // selects the extractor tab.
        workspacePane  = new LaborWorkspacePane(owner,
                () -> tabPane.getSelectionModel().select(extractorTab),
                LaborWorkspacePane.WorkspaceMode.UTILITARIOS_LABORALES);
        extractorPane  = new ExtractorPane(owner);
        // A zero minimum height lets the extractor shrink inside its scroll pane instead of
        // holding to its own computed minimum.
        extractorPane.setMinHeight(0);
        downloaderPane = new DownloaderPane(owner,
                () -> tabPane.getSelectionModel().select(extractorTab));

        workspaceTab.setContent(wrapInScrollPane(workspacePane));
        extractorTab.setContent(wrapInScrollPane(extractorPane));
        downloaderTab.setContent(wrapInScrollPane(downloaderPane));

        tabPane.getTabs().addAll(workspaceTab, extractorTab, downloaderTab);
        return tabPane;
    }

    @Override
    public void onOpen() {
        // Does nothing until createView has built the workspace pane.
        if (workspacePane != null) workspacePane.refreshSharedCompanies();
    }

    @Override
    public void dispose() {
        // Only the downloader pane gets a dispose call; the other references are simply dropped.
        if (downloaderPane != null) downloaderPane.dispose();
        workspacePane = null; extractorPane = null; downloaderPane = null; tabPane = null;
    }

    private ScrollPane wrapInScrollPane(javafx.scene.Node content) {
        ScrollPane sp = new ScrollPane(content);
        // Content is stretched to the viewport width, and the pannable setting lets the user drag
        // to scroll.
        sp.setFitToWidth(true); sp.setPannable(true);
        return sp;
    }
}

/*
 * Builds the screen for the tax documents module. It creates two tabs, one for downloads and one
 * for history, and wraps each pane in a scroll pane. The download pane gets a callback that
 * switches the view to the history tab. onOpen refreshes the company lists in both panes. dispose
 * releases the history pane and clears every reference. onOpen only has an effect between a
 * createView call and the next dispose.
 */
package com.pritelor.modules.documentos.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.modules.sri.ui.SriDownloadPane;
import com.pritelor.taxengine.modules.sri.ui.SriHistoryPane;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

public final class DocumentosProvider implements PritelorModuleProvider {
    /**
     * These are kept as fields so that onOpen and dispose can reach what createView built. All of
     * them stay null until createView runs and become null again after dispose.
     */
    private SriDownloadPane downloadPane;
    private SriHistoryPane historyPane;
    private ScrollPane downloadScroll;
    private ScrollPane historyScroll;
    private TabPane tabPane;

    @Override public String moduleId() { return "PRITELOR-DOCUMENTOS"; }
    @Override public String name() { return "Documentos Tributarios"; }
    @Override public String version() { return "1.1.6"; }
    @Override public String licenseCode() { return "SRI_DOCUMENTOS_EMITIDOS"; }

    @Override
    public Node createView(Stage ownerStage) {
        tabPane = new TabPane();
        tabPane.getStyleClass().add("tabs-clean");
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Tab downloadTab = new Tab("Empresas y calendario SRI");
        Tab historyTab = new Tab("Documentos y declaraciones");

        // The callback captures historyTab and the tabPane field, so the download pane can bring
        // the history tab to the front without holding either one itself.
        downloadPane = new SriDownloadPane(ownerStage, () -> tabPane.getSelectionModel().select(historyTab));
        historyPane = new SriHistoryPane(ownerStage);

        downloadScroll = wrapInScroll(downloadPane);
        historyScroll = wrapInScroll(historyPane);

        downloadTab.setContent(downloadScroll);
        historyTab.setContent(historyScroll);
        tabPane.getTabs().addAll(downloadTab, historyTab);
        return tabPane;
    }

    @Override
    public void onOpen() {
        // The null checks make onOpen do nothing when it is called before createView or after
        // dispose.
        if (downloadPane != null) downloadPane.refreshSharedCompanies();
        if (historyPane != null) historyPane.refreshSharedCompanies();
    }

    @Override
    public void dispose() {
        // The history pane is the only one given an explicit dispose call here; everything else is
        // released by dropping the references.
        if (historyPane != null) historyPane.dispose();
        downloadPane = null;
        historyPane = null;
        downloadScroll = null;
        historyScroll = null;
        tabPane = null;
    }

    /**
     * fitToWidth makes the content follow the viewport width, so the AS_NEEDED horizontal bar
     * appears only when the content cannot shrink further. setPannable also allows scrolling by
     * dragging.
     */
    private ScrollPane wrapInScroll(Node node) {
        ScrollPane scrollPane = new ScrollPane(node);
        scrollPane.setFitToWidth(true);
        scrollPane.setPannable(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        return scrollPane;
    }
}

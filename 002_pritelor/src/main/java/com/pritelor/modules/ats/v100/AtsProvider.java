/*
 * Registers the ATS workspace with the module host through fixed identity strings, a view factory
 * and lifecycle hooks. createView keeps the workspace it wraps, which canNavigateAway then
 * consults and dispose releases.
 */
package com.pritelor.modules.ats.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.modules.ats.ui.AtsWorkspacePane;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;

public final class AtsProvider implements PritelorModuleProvider {
    private AtsWorkspacePane workspace;

    @Override public String moduleId() {
        return "PRITELOR-ATS";
    }

    @Override public String name() {
        return "ATS";
    }

    @Override public String version() {
        return "1.0.9";
    }

    @Override public String licenseCode() {
        return "SRI_ATS";
    }

    @Override public Node createView(Stage ownerStage) {
        workspace = new AtsWorkspacePane(ownerStage);
        ScrollPane scrollPane = new ScrollPane(workspace);
        // Content is stretched to the viewport width, so scrolling is mainly vertical.
        scrollPane.setFitToWidth(true);
        scrollPane.setPannable(true);
        return scrollPane;
    }

    @Override public void onOpen() {
    }

    @Override public boolean canNavigateAway() {
        // With no workspace, before createView or after dispose, leaving needs no confirmation.
        return workspace == null || workspace.confirmLeave();
    }

    @Override public void dispose() {
        workspace = null;
    }
}

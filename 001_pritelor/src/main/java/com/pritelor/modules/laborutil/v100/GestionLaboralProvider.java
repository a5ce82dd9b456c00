/*
 * Plugs the payroll module into the host: the labor workspace in its GESTION_LABORAL mode.
 */
package com.pritelor.modules.laborutil.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.core.settings.ModuleVersions;
import com.pritelor.taxengine.modules.labor.ui.LaborWorkspacePane;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.stage.Stage;

/**
 * Gestión Laboral: empleados, roles de pago, provisiones, horas extra, vacaciones, fondos de
 * reserva e historial salarial.
 */
public final class GestionLaboralProvider implements PritelorModuleProvider {

    private LaborWorkspacePane workspacePane;

    @Override public String moduleId() { return "PRITELOR-GESTION-LABORAL"; }

    @Override public String name() { return "Gestión Laboral"; }

    @Override public String version() { return ModuleVersions.GESTION_LABORAL; }

    @Override public String licenseCode() { return "LABOR_GESTION"; }

    @Override
    public Node createView(Stage owner) {
        workspacePane = new LaborWorkspacePane(owner, null, LaborWorkspacePane.WorkspaceMode.GESTION_LABORAL);
        ScrollPane sp = new ScrollPane(workspacePane);
        sp.setFitToWidth(true); sp.setPannable(true);
        return sp;
    }

    @Override
    public void onOpen() {
        if (workspacePane != null) workspacePane.refreshSharedCompanies();
    }

    @Override
    public void dispose() {
        workspacePane = null;
    }
}

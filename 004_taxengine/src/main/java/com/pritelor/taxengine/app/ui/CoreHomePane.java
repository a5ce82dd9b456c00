/*
 * Builds a home dashboard once, at construction. It counts installed modules, how many of them the
 * license enables, and the backup state, then shows these as metric cards above a panel whose
 * button runs the supplied callback. None of the values are refreshed after the pane is built.
 */
package com.pritelor.taxengine.app.ui;

import com.pritelor.taxengine.core.backup.BackupScheduleService;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.InstalledModule;
import com.pritelor.taxengine.core.modules.ModuleManager;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class CoreHomePane extends VBox {
    /**
     * Formats backup times in the machine's default time zone.
     */
    private static final DateTimeFormatter DT=DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    public CoreHomePane(ModuleLicenseService license, Runnable openManager) {
        setSpacing(18); setPadding(new Insets(30));
        Label title=new Label("PRITELOR GESTIÓN 360"); title.getStyleClass().add("page-title");
        Label sub=new Label("Resumen general de la plataforma"); sub.getStyleClass().add("page-subtitle");
        ModuleManager manager=new ModuleManager();
        // Modules are keyed by upper-cased id, so two ids that differ only by case count once, and
        // the later one in the list replaces the earlier.
        Map<String,InstalledModule> installed=new HashMap<>(); for(InstalledModule x:manager.installed()) installed.put(x.manifest().moduleId().toUpperCase(Locale.ROOT),x);
        // Active modules are counted over the de-duplicated map, so the active count never exceeds
        // the installed count.
        int installedCount=installed.size(); int active=0; for(InstalledModule x:installed.values()) if(license.isEnabled(x.manifest().licenseCode())) active++;
        // The application's startup services thread also starts this shared service. With no
        // recorded success the card shows "Pendiente", and an overdue schedule shows "Revisar"
        // instead of "Protegido".
        BackupScheduleService b=BackupScheduleService.global(); b.start(); String backup=b.lastSuccess()==null?"Pendiente":DT.format(b.lastSuccess()); String backupState=b.overdue()?"Revisar":"Protegido";
        // The updates card shows fixed text rather than a checked value.
        HBox metrics=new HBox(14,
                metric("Módulos instalados",Integer.toString(installedCount),"Disponibles en este equipo"),
                metric("Módulos activos",Integer.toString(active),"Según su licencia"),
                metric("Respaldo",backupState,"Último: "+backup),
                metric("Actualizaciones","Al día","Instale únicamente actualizaciones PRITELOR"));
        metrics.setAlignment(Pos.CENTER_LEFT);
        VBox panel=new VBox(12); panel.setPadding(new Insets(18)); panel.getStyleClass().add("info-panel");
        Label pt=new Label("Accesos rápidos"); pt.getStyleClass().add("section-title");
        Label help=new Label("Seleccione un módulo desde el menú izquierdo. Gestión 360 no abre automáticamente empresas ni períodos de trabajo."); help.setWrapText(true); help.getStyleClass().add("muted");
        Button managerButton=new Button("Licencia, módulos y respaldos"); managerButton.getStyleClass().add("secondary-button"); managerButton.setOnAction(e->openManager.run());
        panel.getChildren().addAll(pt,help,managerButton);
        getChildren().addAll(title,sub,metrics,panel);
    }

    /**
     * Builds one card of three stacked labels with a fixed preferred width of 220; only the helper
     * text wraps.
     */
    private VBox metric(String label,String value,String helper){ VBox v=new VBox(5); v.setPadding(new Insets(16)); v.setPrefWidth(220); v.getStyleClass().add("metric-card"); Label l=new Label(label); l.getStyleClass().add("metric-label"); Label val=new Label(value); val.getStyleClass().add("metric-value"); Label h=new Label(helper); h.setWrapText(true); h.getStyleClass().add("metric-helper"); v.getChildren().addAll(l,val,h); return v; }
}

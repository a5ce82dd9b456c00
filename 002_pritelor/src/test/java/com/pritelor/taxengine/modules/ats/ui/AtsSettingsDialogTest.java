/*
 * Opens the ATS settings dialog over a shown stage and, through queued AtsFx answers, adds a
 * custom AIR code and then removes it. Row counts taken inside the dialog prove that the add and
 * the removal both reach the table. After the dialog closes, the test checks that the catalog no
 * longer holds the code and that no dialog handler failed.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsReferenceCatalogService;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AtsSettingsDialogTest {

    @Test
    void airMatrixEntryIsAddedAndRemovedFromTheSettingsScreen() throws Exception {
        Database.get().initialize();
        AtsCatalogService catalog = new AtsCatalogService();
        FxTestSupport.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 300, 200));
            stage.show();
            // An array lets the dialog lambda record counts: the count before the add, after the
            // add, and after the removal.
            int[] rows = new int[3];
            // This answer's fill runs the whole add-and-remove sequence inside the settings dialog
            // and then closes it with CANCEL_CLOSE. Poll reschedules itself before running a fill,
            // so the dialogs opened by these presses are answered by the answers queued below, in
            // order.
            AtsFx.answer("CANCEL_CLOSE", settings -> {
                Tab air = AtsFx.find(settings.getContent(), TabPane.class).getTabs().stream()
                        .filter(tab -> "Retenciones AIR".equals(tab.getText())).findFirst().orElseThrow();
                TableView<AtsCatalogService.AirHistoryRow> table = AtsFx.find(air.getContent(), TableView.class);
                rows[0] = table.getItems().size();
                AtsFx.press((javafx.scene.Parent) air.getContent(), "+ Agregar código / vigencia");
                rows[1] = table.getItems().size();
                // "997z" was typed into the entry form, but the row is found as "997Z", so the
                // test expects the code to be stored in upper case.
                table.getSelectionModel().select(table.getItems().stream().filter(r -> "997Z".equals(r.code())).findFirst().orElseThrow());
                AtsFx.press((javafx.scene.Parent) air.getContent(), "Eliminar vigencia personalizada");
                rows[2] = table.getItems().size();
            });
            // Fills the entry form by position: code, concept, and the last field.
            AtsFx.answer("OK_DONE", entry -> {
                List<TextField> fields = AtsFx.textFields(entry);
                fields.get(0).setText("997z");
                fields.get(1).setText("Concepto de prueba de pantalla");
                fields.get(fields.size() - 1).setText("4");
            });
            // Two more dialogs that follow are confirmed, in the order they appear.
            AtsFx.answer("OK_DONE");
            AtsFx.answer("OK_DONE");
            new AtsSettingsDialog(stage, catalog, new AtsReferenceCatalogService()).show();
            // These assertions rely on show() returning only after the settings dialog has been
            // answered and closed.
            assertEquals(rows[0] + 1, rows[1]);
            assertEquals(rows[0], rows[2]);
            assertFalse(AtsFx.pendingAnswers());
        });
        // Checked against the catalog service itself, outside the FX run.
        assertTrue(catalog.customAirEntries().stream().noneMatch(e -> "997Z".equals(e.code())));
        assertEquals(List.of(), AtsFx.failures);
    }
}

/*
 * Drives the Form 103 equivalence pane on a real JavaFX stage. The tests check that custom AIR
 * equivalences can be added, found by a case-insensitive search and removed, and that base rows
 * and codes unknown to ATS are refused. Each test builds the pane through
 * SriForm103EquivalenceDialog.pane and reads or changes its controls on the FX thread through
 * FxTestSupport. Outcomes are confirmed both in the table and through a fresh
 * SriForm103EquivalenceService. Buttons that open modal dialogs are fired with Platform.runLater,
 * so the test thread can wait for the dialog instead of blocking inside it.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.extractor.SriForm103EquivalenceService;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriForm103EquivalenceDialogTest {

    @BeforeAll
    static void initializeDatabase() {
        // Both tests read and write the shared database, so it is initialized once before either
        // runs.
        Database.get().initialize();
    }

    @SuppressWarnings("unchecked")
    private static TableView<SriForm103EquivalenceService.Entry> table(BorderPane pane) {
        // The predicate accepts any table, so this relies on the equivalence table being the first
        // TableView under the pane.
        return FxTestSupport.first(pane, TableView.class, t -> true);
    }

    private static TextField search(BorderPane pane) {
        // The search field is found by the start of its prompt text, so changing that prompt
        // breaks every lookup that uses it.
        return FxTestSupport.first(pane, TextField.class, f -> f.getPromptText() != null && f.getPromptText().startsWith("Buscar código AIR"));
    }

    /**
     * Finds the control paired with a caption in the dialog's form grid. It takes the Label with
     * exactly that text, then the child of the same GridPane in column 1 of the label's row, cast
     * to the requested type, and throws if no child matches.
     */
    private static <T extends javafx.scene.Node> T field(DialogPane dialog, String caption, Class<T> type) {
        Label label = FxTestSupport.first(dialog, Label.class, l -> caption.equals(l.getText()));
        GridPane grid = (GridPane) label.getParent();
        return grid.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) != null && GridPane.getColumnIndex(n) == 1
                && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void listsAddsAndRemovesCustomEquivalences() throws Exception {
        // The one-element array lets the lambda run on the FX thread hand the new stage back to
        // the test thread, which later uses it as the owner when waiting for dialogs.
        Stage[] stage = new Stage[1];
        BorderPane pane = FxTestSupport.call(() -> {
            stage[0] = new Stage();
            BorderPane root = SriForm103EquivalenceDialog.pane(stage[0]);
            stage[0].setScene(new Scene(root, 1260, 760));
            stage[0].show();
            // The first DatePicker of the pane is set to 31 May 2025, the same date later passed
            // to resolve and later than the custom row's 1 January 2025 start.
            FxTestSupport.first(root, DatePicker.class, d -> true).setValue(LocalDate.of(2025, 5, 31));
            return root;
        });
        // The conditional AIR 343A is listed with its two candidate boxes.
        List<String> conditional = FxTestSupport.call(() -> {
            search(pane).setText("343a");
            // Each item is rendered as code:rule, so one assertion checks both the filter result
            // and the rule kind; the lowercase 343a matching 343A shows that the search ignores
            // case.
            return table(pane).getItems().stream().map(e -> e.airCode() + ":" + e.rule()).toList();
        });
        assertEquals(List.of("343A:CONDITIONAL"), conditional);

        // The button opens a modal dialog that would block a synchronous call, so it is fired
        // later and waitDialog then finds the dialog by its owner stage.
        Platform.runLater(() -> FxTestSupport.button(pane, "+ Agregar equivalencia personalizada").fire());
        DialogPane dialog = SriUiFx.waitDialog(stage[0]);
        FxTestSupport.run(() -> {
            field(dialog, "Código de retención AIR", TextField.class).setText("3991Q");
            field(dialog, "Descripción / concepto", TextField.class).setText("Servicio de prueba Quilotoa");
            field(dialog, "Aplicar desde", DatePicker.class).setValue(LocalDate.of(2025, 1, 1));
            field(dialog, "Porcentaje / expresión AIR", TextField.class).setText("3%");
            field(dialog, "Se declara base en casillero(s) F103", TextField.class).setText("346");
            @SuppressWarnings("unchecked") ComboBox<String> rule = field(dialog, "Tipo de equivalencia", ComboBox.class);
            // The combo is read before OK, which pins the default rule of a new row to the
            // single-box automatic kind.
            assertEquals("Automática – un solo casillero", rule.getValue());
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        // The search text is set again on every poll so the filter is reapplied until the saved
        // row appears.
        FxTestSupport.waitUntil(() -> {
            search(pane).setText("3991q");
            return table(pane).getItems().size() == 1;
        });
        // Checks persistence apart from the pane: resolving 3991Q on 31 May must give base box
        // 346, as typed in the form.
        assertEquals("346", new SriForm103EquivalenceService().resolve("3991Q", LocalDate.of(2025, 5, 31)).orElseThrow().baseBox());

        Platform.runLater(() -> {
            table(pane).getSelectionModel().select(0);
            FxTestSupport.button(pane, "Eliminar personalizada").fire();
        });
        DialogPane confirm = SriUiFx.waitDialog(stage[0]);
        // The removal asks for confirmation, and YES is the button that carries it out.
        FxTestSupport.run(() -> ((Button) confirm.lookupButton(ButtonType.YES)).fire());
        FxTestSupport.waitUntil(() -> table(pane).getItems().isEmpty());
        // After deletion the service no longer resolves the code for the same date.
        assertTrue(new SriForm103EquivalenceService().resolve("3991Q", LocalDate.of(2025, 5, 31)).isEmpty());
        FxTestSupport.run(() -> stage[0].close());
    }

    @Test
    void refusesDeletingBaseRowsAndUnknownCodesWithoutRate() throws Exception {
        Stage[] stage = new Stage[1];
        BorderPane pane = FxTestSupport.call(() -> {
            stage[0] = new Stage();
            BorderPane root = SriForm103EquivalenceDialog.pane(stage[0]);
            stage[0].setScene(new Scene(root, 1260, 760));
            stage[0].show();
            // Filtering to 343A before any selection makes row 0 a base-configuration row, which
            // the delete button must refuse.
            search(root).setText("343a");
            return root;
        });
        Platform.runLater(() -> {
            table(pane).getSelectionModel().select(0);
            FxTestSupport.button(pane, "Eliminar personalizada").fire();
        });
        DialogPane refused = SriUiFx.waitDialog(stage[0]);
        assertTrue(FxTestSupport.call(refused::getContentText).startsWith("Esta equivalencia forma parte de la configuración base"));
        FxTestSupport.run(() -> ((Button) refused.lookupButton(ButtonType.OK)).fire());

        Platform.runLater(() -> FxTestSupport.button(pane, "+ Agregar equivalencia personalizada").fire());
        DialogPane dialog = SriUiFx.waitDialog(stage[0]);
        FxTestSupport.run(() -> {
            // Only the code and the base box are filled and the percentage is left empty; for a
            // code not yet in ATS the save must stop with an error.
            field(dialog, "Código de retención AIR", TextField.class).setText("3992Q");
            field(dialog, "Se declara base en casillero(s) F103", TextField.class).setText("346");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
        });
        DialogPane error = SriUiFx.waitDialog(stage[0]);
        assertTrue(FxTestSupport.call(error::getContentText).startsWith("El código AIR no existe todavía en ATS."));
        FxTestSupport.run(() -> ((Button) error.lookupButton(ButtonType.OK)).fire());
        // Resolving with today's date confirms that nothing was stored for 3992Q.
        assertTrue(new SriForm103EquivalenceService().resolve("3992Q", LocalDate.now()).isEmpty());
        FxTestSupport.run(() -> stage[0].close());
    }
}

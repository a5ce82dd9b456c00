/*
 * Tests the dialog that assigns declaration boxes and a review status to one imported sale. Setup
 * imports one invoice for RUC and shows an owner stage on the FX thread. open() launches the
 * dialog with runLater and returns a future holding the dialog's result. The test finds the dialog
 * with waitDialog and drives its grid cells on the FX thread. It first saves a different box for
 * BASE15 plus the REVISADO status and checks the repository. It then reopens, resets to the
 * suggested code, cancels, and checks that the stored choice is unchanged.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriAuxRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriTestFiles;
import com.pritelor.taxengine.modules.sri.extractor.SriVatBreakdown;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriDeclarationEditDialogTest {
    private static final String RUC = "0998889990001";
    private static Stage owner;
    private static SriEmittedDocument sale;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        Database.get().initialize();
        // One sale dated 8 July 2025 with amounts 100 and 0; the BASE15 amount cell later shows
        // 100.00.
        SriTestFiles.invoice(dir, "venta.xml", "01", RUC, "CONFECCIONES SALASACA", "1790000606001", "CLIENTE SALASACA",
                LocalDate.of(2025, 7, 8), "000000401", 100, 0);
        new SriImportService().importFolder(dir, RUC, SriImportMode.ALL_SUPPORTED);
        // Only this invoice is imported for RUC, so the first listed document is the sale.
        sale = new SriDocumentRepository().listForCompany(RUC).getFirst();
        owner = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            stage.show();
            return stage;
        });
    }

    /**
     * The VAT breakdown is built from stored tax totals on the calling thread, then the dialog is
     * shown on the FX thread. The future completes with the value show returns once the dialog
     * closes.
     */
    private static CompletableFuture<Boolean> open() {
        SriVatBreakdown breakdown = SriVatBreakdown.from(new SriAuxRepository().taxTotals(sale.id()));
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(SriDeclarationEditDialog.show(owner, sale, breakdown)));
        return result;
    }

    /** The cell of the given column in the row of the concept's label. */
    private static javafx.scene.Node cell(DialogPane pane, SriDeclarationConfigService.Concept concept, int column) {
        Label label = FxTestSupport.first(pane, Label.class, l -> concept.label().equals(l.getText()));
        GridPane grid = (GridPane) label.getParent();
        return grid.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == column
                && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    @Test
    void savesTheChosenBoxesAndReviewStatus() throws Exception {
        CompletableFuture<Boolean> result = open();
        DialogPane pane = SriUiFx.waitDialog(owner);
        String chosen = FxTestSupport.call(() -> {
            assertEquals("100.00", ((Label) cell(pane, SriDeclarationConfigService.Concept.BASE15, 1)).getText());
            ComboBox<String> box = (ComboBox<String>) cell(pane, SriDeclarationConfigService.Concept.BASE15, 2);
            // Picks any code other than the current one so that saving is a real change; this
            // fails if the combo offers only one code.
            String other = box.getItems().stream().filter(code -> !code.equals(box.getValue())).findFirst().orElseThrow();
            box.setValue(other);
            // The review-status combo is recognised as the one whose items include REVISADO.
            FxTestSupport.first(pane, ComboBox.class, c -> c.getItems().contains("REVISADO")).setValue("REVISADO");
            ((Button) pane.lookupButton(pane.getButtonTypes().getFirst())).fire();
            return other;
        });
        assertTrue(result.get(10, TimeUnit.SECONDS));
        // Reads the saved assignment back from the repository, not from the dialog.
        Map<SriDeclarationConfigService.Concept, String> stored = new SriDeclarationRepository().assignments(sale.id());
        assertEquals(chosen, stored.get(SriDeclarationConfigService.Concept.BASE15));
        assertEquals("REVISADO", new SriDeclarationRepository().statusFor(sale.id(), sale.documentType()));

        // Resetting to the suggestion and cancelling writes nothing.
        CompletableFuture<Boolean> cancelled = open();
        DialogPane again = SriUiFx.waitDialog(owner);
        String suggested = FxTestSupport.call(() -> {
            ComboBox<String> box = (ComboBox<String>) cell(again, SriDeclarationConfigService.Concept.BASE15, 2);
            // The reopened dialog starts from the stored choice, not the suggestion.
            assertEquals(chosen, box.getValue());
            // The reset button puts the suggested code back into the combo; it is read before
            // cancelling.
            FxTestSupport.button(again, "Restablecer sugerencia Fiscora").fire();
            String value = box.getValue();
            ((Button) again.lookupButton(ButtonType.CANCEL)).fire();
            return value;
        });
        assertFalse(cancelled.get(10, TimeUnit.SECONDS));
        // The suggestion must equal the default code for this RUC, the sale's year 2025, direction
        // EMITIDO and the sale's type.
        assertEquals(new SriDeclarationConfigService().defaultCode(RUC, 2025, "EMITIDO", sale.documentType(),
                SriDeclarationConfigService.Concept.BASE15), suggested);
        assertEquals(chosen, new SriDeclarationRepository().assignments(sale.id()).get(SriDeclarationConfigService.Concept.BASE15));
    }
}

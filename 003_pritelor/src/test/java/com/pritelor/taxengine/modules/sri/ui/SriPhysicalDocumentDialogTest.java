/*
 * Drives the physical-document dialog end to end against an initialized database, with one shared
 * company and one visible owner stage created before any test. Each test opens the dialog through
 * open, waits for its pane with SriUiFx.waitDialog, fills controls found by their caption labels
 * on the FX thread, and presses dialog buttons. It then checks the date returned through the
 * future and the rows stored for the company. The future completes only when show returns, so a
 * future that is still pending shows that the dialog stayed open after a rejected save.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriPhysicalDocumentService;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriPhysicalDocumentDialogTest {
    private static SriCompanyRepository.Company company;
    private static Stage owner;

    @BeforeAll
    static void setUp() throws Exception {
        // The database must be initialized before the repository can save the company that every
        // test uses.
        Database.get().initialize();
        company = new SriCompanyRepository().save("0993334445001", "Comercial Pujilí Físicos", null);
        // The owner stage is built and shown on the FX thread, and each dialog is opened against
        // it.
        owner = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            stage.show();
            return stage;
        });
    }

    /**
     * The show call is queued on the FX application thread, and its return value completes the
     * future, so the caller returns at once and later waits with a bounded get.
     */
    private static CompletableFuture<LocalDate> open(Long id) {
        CompletableFuture<LocalDate> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(SriPhysicalDocumentDialog.show(owner, company, id)));
        return result;
    }

    /** The control in the column right of the caption, in the same grid row. */
    private static <T extends Node> T field(DialogPane pane, String caption, Class<T> type) {
        // The caption must match a label's text exactly, and that label's parent must be a
        // GridPane, or the cast fails.
        Label label = FxTestSupport.first(pane, Label.class, l -> caption.equals(l.getText()));
        GridPane grid = (GridPane) label.getParent();
        // The control is the child in the same row and the next column, cast to the requested
        // type; orElseThrow fails the test when no such child exists.
        return grid.getChildren().stream()
                .filter(n -> GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))
                        && GridPane.getColumnIndex(n) == GridPane.getColumnIndex(label) + 1)
                .map(type::cast).findFirst().orElseThrow();
    }

    /**
     * These amounts give a computed total of 125: 10 at 0%, 100 at 15% and 15 of IVA.
     */
    private static void fillNewInvoice(DialogPane pane, String sequential) {
        field(pane, "Fecha de emisión", DatePicker.class).setValue(LocalDate.of(2025, 3, 14));
        field(pane, "Identificación del tercero", TextField.class).setText("1791112223001");
        field(pane, "Nombre del tercero", TextField.class).setText("Proveedor Papel Pujilí");
        field(pane, "Secuencial", TextField.class).setText(sequential);
        field(pane, "Base 0%", TextField.class).setText("10");
        // A comma decimal separator is entered here to show that the dialog accepts it.
        field(pane, "Base 15%", TextField.class).setText("100,00");
        field(pane, "IVA 15%", TextField.class).setText("15");
    }

    /**
     * Matches on the sequential only, among all documents listed for the shared company.
     */
    private static List<SriEmittedDocument> physical(String sequential) {
        return new SriDocumentRepository().listForCompany(company.primaryId()).stream()
                .filter(d -> sequential.equals(d.sequential())).toList();
    }

    @Test
    void addsAndEditsPhysicalDocument() throws Exception {
        CompletableFuture<LocalDate> added = open(null);
        DialogPane pane = SriUiFx.waitDialog(owner);
        FxTestSupport.run(() -> {
            fillNewInvoice(pane, "000000045");
            ((Button) pane.lookupButton(pane.getButtonTypes().getFirst())).fire();
        });
        // The issue date 2025-03-14 comes back as 2025-03-01, the first day of its month.
        assertEquals(LocalDate.of(2025, 3, 1), added.get(10, TimeUnit.SECONDS));
        SriEmittedDocument saved = physical("000000045").getFirst();
        assertEquals(125.0, saved.total(), 0.001);
        assertEquals("RECIBIDO", saved.direction());

        // Passing the saved id opens the dialog in edit mode, prefilled from the stored document.
        CompletableFuture<LocalDate> edited = open(saved.id());
        DialogPane editPane = SriUiFx.waitDialog(owner);
        FxTestSupport.run(() -> {
            assertEquals("Proveedor Papel Pujilí", field(editPane, "Nombre del tercero", TextField.class).getText());
            // The "100,00" entered earlier is shown back with a dot and two decimals.
            assertEquals("100.00", field(editPane, "Base 15%", TextField.class).getText());
            // The stored total equals the computed one, so it is shown as 0 and recalculated.
            assertEquals("0.00", field(editPane, "Total documento (0 = calculado)", TextField.class).getText());
            field(editPane, "Base 15%", TextField.class).setText("200");
            field(editPane, "IVA 15%", TextField.class).setText("30");
            ((Button) editPane.lookupButton(editPane.getButtonTypes().getFirst())).fire();
        });
        assertEquals(LocalDate.of(2025, 3, 1), edited.get(10, TimeUnit.SECONDS));
        // Saving the edit updates the existing row and does not add a second one with the same
        // sequential.
        assertEquals(1, physical("000000045").size());
        SriPhysicalDocumentService.ManualDocumentData reloaded = new SriPhysicalDocumentService()
                .load(saved.id(), company.primaryId()).orElseThrow();
        assertEquals(200.0, reloaded.base15(), 0.001);
        // With the total still at 0, it is recalculated as 10 + 200 + 30 = 240.
        assertEquals(240.0, physical("000000045").getFirst().total(), 0.001);
    }

    @Test
    void rejectedSaveKeepsDialogOpenWithTheReason() throws Exception {
        CompletableFuture<LocalDate> result = open(null);
        DialogPane pane = SriUiFx.waitDialog(owner);
        String blank = FxTestSupport.call(() -> {
            // An empty sequential is rejected, and the reason appears in the pane's texts.
            fillNewInvoice(pane, "");
            ((Button) pane.lookupButton(pane.getButtonTypes().getFirst())).fire();
            return FxTestSupport.texts(pane);
        });
        assertTrue(blank.contains("Ingrese el secuencial o número del documento."), blank);
        String badAmount = FxTestSupport.call(() -> {
            field(pane, "Secuencial", TextField.class).setText("000000046");
            // A value with a thousands dot and a decimal comma, "1.234,50", is rejected for ICE
            // even though the sequential is now valid.
            field(pane, "ICE", TextField.class).setText("1.234,50");
            ((Button) pane.lookupButton(pane.getButtonTypes().getFirst())).fire();
            return FxTestSupport.texts(pane);
        });
        assertTrue(badAmount.contains("Valor no válido en ICE"), badAmount);
        // A pending future and no stored row show that both rejections kept the dialog open
        // without saving.
        assertFalse(result.isDone());
        assertTrue(physical("000000046").isEmpty());
        // Cancelling after the errors makes show return null.
        FxTestSupport.run(() -> ((Button) pane.lookupButton(ButtonType.CANCEL)).fire());
        assertNull(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void unknownDocumentIdWarnsAndReturnsNull() throws Exception {
        // No document has this negative id, so a warning replaces the form, and closing it with OK
        // yields null.
        CompletableFuture<LocalDate> result = open(-4242L);
        DialogPane warning = SriUiFx.waitDialog(owner);
        assertEquals("No se encontró el documento físico seleccionado.", FxTestSupport.call(warning::getContentText));
        FxTestSupport.run(() -> ((Button) warning.lookupButton(ButtonType.OK)).fire());
        assertNull(result.get(10, TimeUnit.SECONDS));
    }
}

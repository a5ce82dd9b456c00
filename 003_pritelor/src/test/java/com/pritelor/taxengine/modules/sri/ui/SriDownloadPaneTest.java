/*
 * Tests SriDownloadPane, which each test builds in a new stage and drives on the FX thread through
 * FxTestSupport. The tests save, select and remove a registered company, and build a yearly tax
 * calendar from the RUC's ninth digit. They also handle the extension-store button whether a
 * browser opens or not, and refuse a company without a valid identification. When an action opens
 * a modal dialog it is fired with runLater, so the test thread stays free to find the dialog with
 * SriUiFx.waitDialog and press its button.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.browser.SriPortalService;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriDownloadPaneTest {
    @BeforeAll
    static void initializeDatabase() {
        Database.get().initialize();
    }

    /**
     * Each call makes its own stage and pane with a no-op refresh callback, so tests share no UI
     * state.
     */
    private SriDownloadPane openPane() throws Exception {
        return FxTestSupport.call(() -> {
            Stage stage = new Stage();
            StackPane root = new StackPane();
            stage.setScene(new Scene(root, 1100, 800));
            SriDownloadPane pane = new SriDownloadPane(stage, () -> { });
            root.getChildren().add(pane);
            stage.show();
            return pane;
        });
    }

    /**
     * The owner window is read on the FX thread; waitDialog needs it to find dialogs the pane
     * opens.
     */
    private static javafx.stage.Window window(SriDownloadPane pane) throws Exception {
        return FxTestSupport.call(() -> pane.getScene().getWindow());
    }

    private static TextField field(SriDownloadPane pane, String prompt) {
        return FxTestSupport.first(pane, TextField.class, f -> prompt.equals(f.getPromptText()));
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<SriCompanyRepository.Company> companies(SriDownloadPane pane) {
        return FxTestSupport.first(pane, ComboBox.class, c -> "Seleccione una empresa registrada".equals(c.getPromptText()));
    }

    /**
     * Matches either the computed calendar hint or the message shown when the calendar cannot be
     * worked out; && binds tighter than ||, so each prefix check has its own null guard.
     */
    private static String calendarHint(SriDownloadPane pane) {
        return FxTestSupport.first(pane, Label.class, l -> l.getText() != null && l.getText().startsWith("Calendario ")
                || l.getText() != null && l.getText().startsWith("No fue posible determinar")).getText();
    }

    @Test
    void savesListsAndHidesCompanyProfile() throws Exception {
        SriDownloadPane pane = openPane();
        FxTestSupport.run(() -> {
            FxTestSupport.button(pane, "Nueva empresa").fire();
            field(pane, "RUC / identificación").setText("0992223334001");
            field(pane, "Razón social / nombre").setText("Ferretería Umiña Descargas");
            FxTestSupport.button(pane, "Guardar / actualizar empresa").fire();
        });
        // The saved company is read from the combo's items, which shows the pane refreshed its
        // list after saving.
        SriCompanyRepository.Company saved = FxTestSupport.call(() -> companies(pane).getItems().stream()
                .filter(c -> c.primaryId().equals("0992223334001")).findFirst().orElseThrow());
        assertEquals("Ferretería Umiña Descargas", saved.name());

        FxTestSupport.run(() -> companies(pane).setValue(saved));
        // Selecting a company loads its RUC back into the identification field.
        assertEquals("0992223334001", FxTestSupport.call(() -> field(pane, "RUC / identificación").getText()));

        // Fired with runLater because the confirmation dialog would otherwise hold up the test
        // thread.
        Platform.runLater(() -> FxTestSupport.button(pane, "Quitar del listado").fire());
        DialogPane confirm = SriUiFx.waitDialog(window(pane));
        FxTestSupport.run(() -> ((javafx.scene.control.Button) confirm.lookupButton(ButtonType.YES)).fire());
        // Polls until the combo drops the company, then checks that the repository no longer lists
        // it as active and that the form is cleared.
        FxTestSupport.waitUntil(() -> companies(pane).getItems().stream().noneMatch(c -> c.primaryId().equals("0992223334001")));
        assertTrue(new SriCompanyRepository().listActive().stream().noneMatch(c -> c.primaryId().equals("0992223334001")));
        assertEquals("", FxTestSupport.call(() -> field(pane, "RUC / identificación").getText()));
    }

    @Test
    void buildsAnnualCalendarFromNinthDigitOfRuc() throws Exception {
        SriDownloadPane pane = openPane();
        String cards = FxTestSupport.call(() -> {
            field(pane, "RUC / identificación").setText("1790012345001");
            // The year combo is the first combo whose first item is an Integer.
            ComboBox<?> years = FxTestSupport.first(pane, ComboBox.class, c -> !c.getItems().isEmpty() && c.getItems().getFirst() instanceof Integer);
            @SuppressWarnings("unchecked") ComboBox<Integer> yearCombo = (ComboBox<Integer>) years;
            yearCombo.setValue(2025);
            return FxTestSupport.texts(pane);
        });
        // In 1790012345001 the ninth digit is 4, which gives base day 16.
        assertEquals("Calendario 2025 · RUC 1790012345001 · noveno dígito 4 · día base SRI 16.", FxTestSupport.call(() -> calendarHint(pane)));
        // Four TitledPane cards are built for the year.
        assertEquals(4, FxTestSupport.call(() -> FxTestSupport.all(pane, TitledPane.class, p -> true).size()));
        assertTrue(cards.contains("• IVA mensual · fecha base 16/04/2025"), cards);
        // 16/03/2025 is a Sunday: the date stays and a note asks to check the move.
        assertTrue(cards.contains("16/03/2025 · fecha base en fin de semana"), cards);
    }

    @Test
    void calendarRulesForDigitZeroAndShortIds() throws Exception {
        SriDownloadPane pane = openPane();
        String cards = FxTestSupport.call(() -> {
            // With the dashes removed the RUC is 1790012300001, whose ninth digit is 0.
            field(pane, "RUC / identificación").setText("1790-0123-00001");
            @SuppressWarnings("unchecked") ComboBox<Integer> years = FxTestSupport.first(pane, ComboBox.class,
                    c -> !c.getItems().isEmpty() && c.getItems().getFirst() instanceof Integer);
            years.setValue(2024);
            return FxTestSupport.texts(pane);
        });
        // Ninth digit 0 gives day 28; dashes typed in the RUC do not count.
        assertTrue(FxTestSupport.call(() -> calendarHint(pane)).contains("RUC 1790012300001 · noveno dígito 0 · día base SRI 28"));
        // Digit 0 gives day 28, so the monthly VAT base date for February 2024 is 28/02/2024.
        assertTrue(cards.contains("• IVA mensual · fecha base 28/02/2024"), cards);

        FxTestSupport.run(() -> {
            // A 10-digit identification gives no calendar: the hint asks for a 13-digit RUC and no
            // cards are shown.
            field(pane, "RUC / identificación").setText("1790012345");
            @SuppressWarnings("unchecked") ComboBox<Integer> years = FxTestSupport.first(pane, ComboBox.class,
                    c -> !c.getItems().isEmpty() && c.getItems().getFirst() instanceof Integer);
            years.setValue(2025);
        });
        assertEquals("Calendario 2025 disponible al registrar un RUC ecuatoriano de 13 dígitos.", FxTestSupport.call(() -> calendarHint(pane)));
        assertEquals(0, FxTestSupport.call(() -> FxTestSupport.all(pane, TitledPane.class, p -> true).size()));
    }

    @Test
    void extensionLinkUsesTheSriExtensionId() throws Exception {
        SriDownloadPane pane = openPane();
        // Either a status line confirms the store page opened, or a dialog owned by the pane's
        // window appears. The wait accepts whichever comes first.
        Platform.runLater(() -> FxTestSupport.button(pane, "Abrir extensión TRIBUTA SRI").fire());
        // Either the browser opened the store page, or the error shows the address to type in.
        FxTestSupport.waitUntil(() -> FxTestSupport.texts(pane).contains("Se abrió Chrome Web Store")
                || javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing() && w instanceof Stage s
                        && s.getOwner() == pane.getScene().getWindow() && w.getScene().getRoot() instanceof DialogPane));
        if (!FxTestSupport.call(() -> FxTestSupport.texts(pane).contains("Se abrió Chrome Web Store"))) {
            // In the dialog case, its text must contain the store address built with
            // SRI_EXTENSION_ID so the user can type it in.
            DialogPane error = SriUiFx.waitDialog(window(pane));
            String text = FxTestSupport.call(error::getContentText);
            FxTestSupport.run(() -> ((javafx.scene.control.Button) error.lookupButton(ButtonType.OK)).fire());
            assertTrue(text.contains("https://chromewebstore.google.com/detail/tributa-documentos/"
                    + SriPortalService.SRI_EXTENSION_ID + "?hl=es-419"), text);
        }
        // In both cases the pane never shows the bare token EXTENSION_ID.
        assertFalse(FxTestSupport.call(() -> FxTestSupport.texts(pane).contains("EXTENSION_ID")));
    }

    @Test
    void refusesCompanyWithoutValidIdentification() throws Exception {
        SriDownloadPane pane = openPane();
        Platform.runLater(() -> {
            FxTestSupport.button(pane, "Nueva empresa").fire();
            // "09-9" is not a valid identification, so saving must open an error dialog instead of
            // storing the company.
            field(pane, "RUC / identificación").setText("09-9");
            field(pane, "Razón social / nombre").setText("Empresa Sin Identificación Válida");
            FxTestSupport.button(pane, "Guardar / actualizar empresa").fire();
        });
        DialogPane error = SriUiFx.waitDialog(window(pane));
        assertEquals("Ingrese un RUC / C.I. / Pasaporte válido.", FxTestSupport.call(error::getContentText));
        FxTestSupport.run(() -> ((javafx.scene.control.Button) error.lookupButton(ButtonType.OK)).fire());
        // After the error is dismissed, no active company carries the rejected name.
        assertTrue(new SriCompanyRepository().listActive().stream().noneMatch(c -> "Empresa Sin Identificación Válida".equals(c.name())));
    }
}

/*
 * Tests the two settings windows opened from SriDocumentSettingsDialog, each found by its title
 * after being launched with runLater. The first test enters Form 104 codes for a company's BASE15
 * row and checks that an invalid suggested code is refused without calling the refresh callback. A
 * valid save calls it once and is visible through SriDeclarationConfigService. The second test
 * toggles the visibility of a reader column and restores the default view. Both windows are closed
 * through their Cerrar button.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDeclarationConfigService;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriDocumentSettingsDialogTest {
    private static Stage owner;
    /**
     * JUnit builds a new test instance per method by default, so each test starts this refresh
     * counter at zero.
     */
    private final AtomicInteger refreshed = new AtomicInteger();

    @BeforeAll
    static void setUp() throws Exception {
        Database.get().initialize();
        owner = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            stage.show();
            return stage;
        });
    }

    /**
     * Only labels whose parent is a GridPane are matched; in the BASE15 row column 1 holds the
     * allowed codes and column 2 the suggested code.
     */
    private static TextField codeField(Stage window, SriDeclarationConfigService.Concept concept, int column) {
        Label label = FxTestSupport.first(window.getScene().getRoot(), Label.class, l -> concept.label().equals(l.getText())
                && l.getParent() instanceof GridPane);
        GridPane grid = (GridPane) label.getParent();
        return (TextField) grid.getChildren().stream().filter(n -> GridPane.getColumnIndex(n) == column
                && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).findFirst().orElseThrow();
    }

    @Test
    void savesCompanyBoxCodesForForm104() throws Exception {
        SriCompanyRepository.Company company = new SriCompanyRepository.Company("0991112220001", "AGRICOLA TIGUA", "", false);
        Platform.runLater(() -> SriDocumentSettingsDialog.show(owner, company, refreshed::incrementAndGet));
        Stage window = SriUiFx.waitWindow(owner, s -> "PRITELOR GESTIÓN 360 · Configuración Documentos Tributarios".equals(s.getTitle()));
        String refused = FxTestSupport.call(() -> {
            // The dialog must show exactly these two tabs, in this order.
            assertEquals(java.util.List.of("Formulario 104", "Equivalencias F103"), FxTestSupport.first(window.getScene().getRoot(), TabPane.class, t -> true)
                    .getTabs().stream().map(t -> t.getText()).toList());
            // A comma-separated entry; it is stored as the list 401, 402 checked at the end.
            codeField(window, SriDeclarationConfigService.Concept.BASE15, 1).setText("401, 402");
            // 411 is not in the allowed list, so this save must be refused.
            codeField(window, SriDeclarationConfigService.Concept.BASE15, 2).setText("411");
            FxTestSupport.button(window.getScene().getRoot(), "Guardar configuración").fire();
            return FxTestSupport.texts(window.getScene().getRoot());
        });
        // A suggested box outside the available list is refused and the owner is not refreshed.
        assertTrue(refused.contains("No se pudo guardar la configuración: El casillero sugerido debe constar en la lista de casilleros disponibles."), refused);
        // A refused save must not call the owner's refresh callback.
        assertEquals(0, refreshed.get());

        String saved = FxTestSupport.call(() -> {
            codeField(window, SriDeclarationConfigService.Concept.BASE15, 2).setText("402");
            FxTestSupport.button(window.getScene().getRoot(), "Guardar configuración").fire();
            return FxTestSupport.texts(window.getScene().getRoot());
        });
        assertTrue(saved.contains("Configuración guardada: EMPRESA · AGRICOLA TIGUA · 0991112220001"), saved);
        // The successful save calls the refresh callback once.
        assertEquals(1, refreshed.get());
        // The stored values are read for the year at index 1 of selectableYears, so this assumes
        // at least two selectable years.
        int year = new SriDeclarationConfigService().selectableYears().get(1);
        SriDeclarationConfigService service = new SriDeclarationConfigService();
        assertEquals("402", service.defaultCode("0991112220001", year, "EMITIDO", SriDocumentType.FACTURA, SriDeclarationConfigService.Concept.BASE15));
        // The comma-separated text comes back as separate codes in the order typed.
        assertEquals(java.util.List.of("401", "402"), service.allowedCodeList("0991112220001", year, "EMITIDO", SriDocumentType.FACTURA, SriDeclarationConfigService.Concept.BASE15));
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Cerrar").fire());
    }

    @Test
    void viewSettingsToggleAndRestoreReaderColumns() throws Exception {
        Platform.runLater(() -> SriDocumentSettingsDialog.showViewSettings(owner, refreshed::incrementAndGet));
        Stage window = SriUiFx.waitWindow(owner, s -> "PRITELOR GESTIÓN 360 · Configurar vista".equals(s.getTitle()));
        // The first configured column is used; the test makes no assumption about its default
        // visibility.
        SriDeclarationConfigService.ColumnDef first = new SriDeclarationConfigService().columns().getFirst();
        FxTestSupport.run(() -> {
            CheckBox box = FxTestSupport.first(window.getScene().getRoot(), CheckBox.class, c -> first.label().equals(c.getText()));
            // Flipping the checkbox away from the default saves at once; the next assertion reads
            // the setting with no save button pressed.
            box.setSelected(!first.defaultVisible());
        });
        assertEquals(!first.defaultVisible(), new SriDeclarationConfigService().isColumnVisible(first.key()));
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Vista por default").fire());
        assertEquals(first.defaultVisible(), new SriDeclarationConfigService().isColumnVisible(first.key()));
        // After both the toggle and the restore, the callback has run exactly once.
        assertEquals(1, refreshed.get());
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Cerrar").fire());
    }
}

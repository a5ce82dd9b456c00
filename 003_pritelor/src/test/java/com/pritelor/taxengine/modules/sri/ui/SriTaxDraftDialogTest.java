/*
 * Drives the tax draft dialogs end to end. Each test writes sample XML invoices or retentions into
 * a temporary folder, imports them for a company and opens the 104 or 103 review window from one
 * shared owner stage. It then reads the values shown in the form grids and checks the totals
 * before and after manual edits, closing each window with its Cerrar button. The file chooser
 * behind the generate buttons is not driven: the test calls the dialog's own draftService and
 * layoutService directly with the same reviewed values and checks that the written workbook is not
 * empty. A last test checks that empty input yields explanations instead of files.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriForm104LayoutService;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;
import com.pritelor.taxengine.modules.sri.extractor.SriTestFiles;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SriTaxDraftDialogTest {
    /**
     * Every sample document carries this day, so all of them land in the single period each test
     * reviews.
     */
    private static final LocalDate DAY = LocalDate.of(2025, 5, 6);
    /**
     * Owner of every dialog the tests open; SriUiFx matches windows by this owner.
     */
    private static Stage owner;

    @BeforeAll
    static void setUp() throws Exception {
        // The database must be initialised before any repository below reads or writes.
        Database.get().initialize();
        // The owner is built and shown on the FX thread, and the stage is handed back to the test
        // thread.
        owner = FxTestSupport.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 400, 300));
            stage.show();
            return stage;
        });
    }

    /**
     * Registers the company, imports the folder's documents under its RUC in ALL_SUPPORTED mode
     * and returns the repository's list for that company, which is what the dialogs receive.
     */
    private static List<SriEmittedDocument> load(Path folder, String ruc, String name) {
        new SriCompanyRepository().save(ruc, name, null);
        new SriImportService().importFolder(folder, ruc, SriImportMode.ALL_SUPPORTED);
        return new SriDocumentRepository().listForCompany(ruc);
    }

    /** Box code to shown value, read from the code cell left of each value field of the form grid. */
    private static Map<String, String> boxes(Stage window) {
        // A TreeMap keeps the codes sorted; if a code appeared twice, the later field would
        // overwrite the earlier one.
        Map<String, String> values = new TreeMap<>();
        // Only fields placed directly in a GridPane with an explicit column index are considered,
        // which leaves out fields outside the form grid.
        for (TextField field : FxTestSupport.all(window.getScene().getRoot(), TextField.class,
                f -> f.getParent() instanceof GridPane && GridPane.getColumnIndex(f) != null)) {
            GridPane grid = (GridPane) field.getParent();
            // The code is the Label in the column just left of the field on the same row; a field
            // without such a label is skipped.
            grid.getChildren().stream()
                    .filter(n -> n instanceof Label && GridPane.getColumnIndex(n) != null
                            && GridPane.getColumnIndex(n) == GridPane.getColumnIndex(field) - 1
                            && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(field)))
                    .findFirst().ifPresent(code -> values.put(((Label) code).getText(), field.getText()));
        }
        return values;
    }

    /**
     * The window is found by title suffix among the owner's windows, then the test waits until the
     * named generate button is enabled, which marks the review as loaded.
     */
    private static Stage openForm(String titleEnd, String readyButton) throws Exception {
        Stage window = SriUiFx.waitWindow(owner, s -> s.getTitle() != null && s.getTitle().endsWith(titleEnd));
        FxTestSupport.waitUntil(() -> !FxTestSupport.button(window.getScene().getRoot(), readyButton).isDisabled());
        return window;
    }

    /**
     * Presses the dialog's first button type, for example to accept the proposed period in the
     * chooser.
     */
    private static void pressFirst(DialogPane dialog) throws Exception {
        FxTestSupport.run(() -> ((Button) dialog.lookupButton(dialog.getButtonTypes().getFirst())).fire());
    }

    @Test
    void reviewsForm104AndGeneratesFromTheReviewedValues(@TempDir Path dir) throws Exception {
        String ruc = "0994445556001";
        // A sale of 1000 issued by the company, with 0 as the last argument.
        SriTestFiles.invoice(dir, "venta.xml", "01", ruc, "DISTRIBUIDORA CAYAMBE", "1790000202001", "CLIENTE CAYAMBE", DAY, "000000201", 1000, 0);
        // A purchase of 200 billed to the company by a supplier.
        SriTestFiles.invoice(dir, "compra.xml", "01", "1790000303001", "PROVEEDOR CAYAMBE", ruc, "DISTRIBUIDORA CAYAMBE", DAY, "000000202", 200, 0);
        List<SriEmittedDocument> documents = load(dir, ruc, "DISTRIBUIDORA CAYAMBE");
        SriCompanyRepository.Company company = new SriCompanyRepository.Company(ruc, "DISTRIBUIDORA CAYAMBE", "", false);

        // Queued on the FX thread without waiting, so this thread can poll for the dialog it
        // opens.
        Platform.runLater(() -> SriTaxDraftDialog.show104(owner, company, documents));
        // Accepts the period chooser, which opens the review window.
        pressFirst(SriUiFx.waitDialog(owner));
        Stage window = openForm("Formulario 104 · Revisión del período", "Generar Excel 104");
        Map<String, String> values = FxTestSupport.call(() -> boxes(window));
        // 150 and 30 are each 15% of 1000 and 200, and box 902 holds their difference: 150 − 30 =
        // 120.
        assertEquals("1000", values.get("401"));
        assertEquals("150", values.get("421"));
        assertEquals("200", values.get("500"));
        assertEquals("30", values.get("520"));
        assertEquals("120", values.get("902"));

        // A manual refund request above the period's refund is suggested into 615 once recalculated.
        FxTestSupport.run(() -> {
            // Typing alone does not update box 615; only the recalculation does.
            manualField(window, "605").setText("200");
            FxTestSupport.button(window.getScene().getRoot(), "Recalcular valores").fire();
        });
        // The status text is awaited before reading the boxes, so the recalculated values are the
        // ones read.
        FxTestSupport.waitUntil(() -> FxTestSupport.texts(window.getScene().getRoot()).contains("Valores recalculados"));
        // 80 is the typed 200 less the 120 of box 902.
        assertEquals("80", FxTestSupport.call(() -> boxes(window).get("615")));
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Cerrar").fire());

        // The generate button writes, behind its file chooser, the reviewed snapshot through generate104.
        SriTaxDraftService.Draft104Data draft = SriTaxDraftDialog.draftService.prepare104(documents, ruc, company.name(),
                SriTaxDraftService.Form104Period.month(2025, 5), SriTaxDraftService.ZeroSalesTreatment.WITHOUT_CREDIT,
                SriTaxDraftService.PurchaseCreditTreatment.WITH_CREDIT);
        // Repeats the UI edit as a manual value for box 605 on top of a draft prepared with the
        // same month and treatments.
        Map<String, Double> manual = Map.of("605", 200.0);
        SriForm104LayoutService.Snapshot snapshot = SriTaxDraftDialog.layoutService.prepare(draft, manual);
        // The snapshot's values and the set of manually typed codes go into the workbook.
        Path output = SriTaxDraftDialog.draftService.generate104(dir.resolve("f104.xlsx"), draft, snapshot.values(), manual.keySet());
        assertTrue(Files.size(output) > 0);
        // The layout service computes the same 80 on its own, with no window involved.
        assertEquals(80.0, snapshot.values().get("615"), 0.001);
    }

    /**
     * Finds the Label with the code inside a GridPane and returns the TextField one column to its
     * right on the same row; it throws when either is absent.
     */
    private static TextField manualField(Stage window, String code) {
        GridPane grid = (GridPane) FxTestSupport.first(window.getScene().getRoot(), Label.class, l -> code.equals(l.getText())
                && l.getParent() instanceof GridPane).getParent();
        Label label = (Label) grid.getChildren().stream().filter(n -> n instanceof Label l && code.equals(l.getText())).findFirst().orElseThrow();
        return (TextField) grid.getChildren().stream().filter(n -> n instanceof TextField
                && GridPane.getColumnIndex(n) == GridPane.getColumnIndex(label) + 1
                && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label))).findFirst().orElseThrow();
    }

    @Test
    void reviewsForm103WithConditionalBoxChoiceAndManualValues(@TempDir Path dir) throws Exception {
        String ruc = "0995556667001";
        // Retention under AIR 343A on a base of 500 at 1, giving 5.
        SriTestFiles.retention(dir, "ret1.xml", ruc, "TALLERES OTAVALO", "1790000404001", "PROVEEDOR OTAVALO", DAY, "000000301", "343A", 500, 1, DAY);
        // Retention under AIR 303 on a base of 300 at 10, giving 30; together with the first this
        // makes the 35 of box 499.
        SriTestFiles.retention(dir, "ret2.xml", ruc, "TALLERES OTAVALO", "1790000505001", "ABOGADO OTAVALO", DAY, "000000302", "303", 300, 10, DAY);
        List<SriEmittedDocument> documents = load(dir, ruc, "TALLERES OTAVALO");
        SriCompanyRepository.Company company = new SriCompanyRepository.Company(ruc, "TALLERES OTAVALO", "", false);

        Platform.runLater(() -> SriTaxDraftDialog.show103(owner, company, documents));
        pressFirst(SriUiFx.waitDialog(owner));
        // AIR 343A needs a box choice before the draft can be built.
        DialogPane choice = SriUiFx.waitDialog(owner);
        // Selects box 344 for AIR 343A; without a selection the draft cannot be built.
        FxTestSupport.run(() -> FxTestSupport.first(choice, javafx.scene.control.RadioButton.class,
                r -> r.getText().startsWith("Casillero 344")).setSelected(true));
        pressFirst(choice);
        // This title differs from the 104 one, so openForm cannot pick up a leftover 104 window.
        Stage window = openForm("Formulario 103 · Revisión previa", "Generar Excel 103");
        String shown = FxTestSupport.call(() -> FxTestSupport.texts(window.getScene().getRoot()));
        assertTrue(shown.contains("AIR 343A → casillero F103 344"), shown);
        assertTrue(shown.contains("AIR 303 → casillero F103 303"), shown);
        assertTrue(shown.contains("Total retención 499: 35"), shown);

        String afterManual = FxTestSupport.call(() -> {
            var root = window.getScene().getRoot();
            // Ticking the checkbox comes first; the next two lines then rely on the first two text
            // fields of the window being the 302 base and the 352 retained value.
            FxTestSupport.first(root, javafx.scene.control.CheckBox.class, c -> c.getText().startsWith("¿La empresa posee")).setSelected(true);
            TextField base302 = FxTestSupport.all(root, TextField.class, f -> true).get(0);
            TextField retained352 = FxTestSupport.all(root, TextField.class, f -> true).get(1);
            base302.setText("1500");
            // The comma decimal is accepted as 12.50.
            retained352.setText("12,50");
            FxTestSupport.button(root, "Guardar valores manuales").fire();
            return FxTestSupport.texts(root);
        });
        // 35 from the two retentions plus the manual 12.50 gives 47.50.
        assertTrue(afterManual.contains("Total retención 499: 47.50"), afterManual);
        assertTrue(afterManual.contains("✓ Valores de relación de dependencia guardados para este RUC y período."), afterManual);
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Cerrar").fire());

        // Reopening the period brings back the stored choice (no prompt) and the manual values.
        Platform.runLater(() -> SriTaxDraftDialog.show103(owner, company, documents, new SriTaxDraftService.Period(2025, 5)));
        // With an explicit period there is no period chooser, and the stored 344 choice means the
        // box prompt does not appear either, so the form opens directly.
        Stage again = openForm("Formulario 103 · Revisión previa", "Generar Excel 103");
        String reopened = FxTestSupport.call(() -> FxTestSupport.texts(again.getScene().getRoot()));
        assertTrue(reopened.contains("AIR 343A → casillero F103 344") && reopened.contains("Total retención 499: 47.50"), reopened);
        FxTestSupport.run(() -> FxTestSupport.button(again.getScene().getRoot(), "Cerrar").fire());

        // Behind the generate button's file chooser: the draft and the edited lines go to generate103.
        SriTaxDraftService.Draft103Data draft = SriTaxDraftDialog.draftService.prepare103(documents, ruc, company.name(), new SriTaxDraftService.Period(2025, 5));
        // Copied into a new list so the manual line can be appended.
        List<SriTaxDraftService.Draft103Line> lines = new java.util.ArrayList<>(draft.lines());
        // The same line the UI stored: AIR 302, box 352, a 0 argument, base 1500 and 12.5
        // retained.
        lines.add(new SriTaxDraftService.Draft103Line("302", "352", 0, 1500, 12.5));
        Path output = SriTaxDraftDialog.draftService.generate103(dir.resolve("f103.xlsx"), draft, lines);
        assertTrue(Files.size(output) > 0);
    }

    @Test
    void formsWithoutDataExplainInsteadOfGenerating() throws Exception {
        // A company with no imported documents.
        SriCompanyRepository.Company company = new SriCompanyRepository.Company("0997778889001", "COMERCIAL SIN MOVIMIENTO", "", false);
        // No documents: the 104 period chooser is not offered.
        Platform.runLater(() -> SriTaxDraftDialog.show104(owner, company, List.of()));
        // Instead of a period chooser, an information dialog appears.
        DialogPane noPeriods = SriUiFx.waitDialog(owner);
        assertEquals("No existen períodos disponibles para preparar este formulario con la información cargada.",
                FxTestSupport.call(noPeriods::getContentText));
        pressFirst(noPeriods);

        // A 103 with no retentions and no dependency values is refused before the file chooser.
        Platform.runLater(() -> SriTaxDraftDialog.show103(owner, company, List.of(), new SriTaxDraftService.Period(2025, 4)));
        // With an explicit period, the 103 form opens even with no data.
        Stage window = openForm("Formulario 103 · Revisión previa", "Generar Excel 103");
        assertTrue(FxTestSupport.call(() -> FxTestSupport.texts(window.getScene().getRoot()))
                .contains("No existen otras retenciones de Impuesto a la Renta emitidas para este período."));
        // Fired through runLater rather than run, so this thread is free to wait for the refusal
        // dialog.
        Platform.runLater(() -> FxTestSupport.button(window.getScene().getRoot(), "Generar Excel 103").fire());
        DialogPane refused = SriUiFx.waitDialog(owner);
        assertEquals("No existen valores para generar el Formulario 103. Registre relación de dependencia o retenciones emitidas.",
                FxTestSupport.call(refused::getContentText));
        pressFirst(refused);
        FxTestSupport.run(() -> FxTestSupport.button(window.getScene().getRoot(), "Cerrar").fire());
    }
}

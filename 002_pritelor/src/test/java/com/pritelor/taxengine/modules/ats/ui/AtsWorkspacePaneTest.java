/*
 * Covers two paths through the ATS screen. The first test registers a new company, creates an
 * empty ATS, answers the unsaved-changes question, saves a draft and reopens it. The second test
 * creates the ATS from SRI documents for a company whose May 2026 data includes a retention that
 * exists only as a PDF. That retention should raise a warning, block the export and appear among
 * the validation issues. Fixtures are built once, and each test queues AtsFx answers before the
 * action that opens a dialog.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.modules.ats.v100.AtsProvider;
import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsDraftStorage;
import com.pritelor.taxengine.modules.ats.service.AtsSriFixtures;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

class AtsWorkspacePaneTest {
    static final String PROVIDER = "0991240002001";

    @AfterEach
    void noDialogFailed() {
        assertEquals(List.of(), AtsFx.failures);
    }

    @BeforeAll
    static void data() throws Exception {
        AtsSriFixtures f = new AtsSriFixtures(Files.createTempDirectory("ats-ui"));
        f.invoice("01", PROVIDER, "PROVEEDOR UI", "1791240001001", "EMPRESA UI", "001-002-000000300", LocalDate.of(2026, 5, 4), 800, 0, null);
        f.importFor("1791240001001");
        new SriCompanyRepository().save("1791240001001", "EMPRESA UI", null);
        // A retention known only as a PDF. It is what triggers the PDF/RIDE warning, the refused
        // export and the "Retenciones PDF" issues below.
        AtsSriFixtures.pdfOnlyIssuedRetention("1791240001001", PROVIDER, "001-001-000000031", LocalDate.of(2026, 5, 6));
    }

    /**
     * Keeps the provider, which answers canNavigateAway, together with the pane it created.
     */
    private record Screen(AtsProvider provider, AtsWorkspacePane pane) {}

    /**
     * Shows the screen without choosing a company or period; tests do that afterwards.
     */
    private static Screen open() {
        Stage stage = new Stage();
        AtsProvider provider = new AtsProvider();
        ScrollPane view = (ScrollPane) provider.createView(stage);
        stage.setScene(new Scene(view, 1200, 800));
        stage.show();
        return new Screen(provider, (AtsWorkspacePane) view.getContent());
    }

    @SuppressWarnings("unchecked")
    private static void selectPeriod(AtsWorkspacePane pane, String ruc, int month) throws Exception {
        ComboBox<SriCompanyRepository.Company> company = AtsFx.field(pane, "companyCombo");
        company.setValue(company.getItems().stream().filter(c -> ruc.equals(c.primaryId())).findFirst().orElseThrow());
        ((ComboBox<Integer>) AtsFx.field(pane, "yearCombo")).setValue(2026);
        ((ComboBox<Integer>) AtsFx.field(pane, "monthCombo")).setValue(month);
    }

    @Test
    void newCompanyAndNewAtsThenLeavingWithUnsavedChangesAsksFirst() throws Exception {
        FxTestSupport.run(() -> {
            Screen screen = open();
            // The first two fields of the new-company form are the RUC and the name. The following
            // OK_DONE confirms the next dialog shown.
            AtsFx.answer("OK_DONE", pane -> {
                List<TextField> fields = AtsFx.textFields(pane);
                fields.get(0).setText("1791240009001");
                fields.get(1).setText("EMPRESA NUEVA UI");
            });
            AtsFx.answer("OK_DONE");
            AtsFx.press(screen.pane(), "Nueva empresa");
            selectPeriod(screen.pane(), "1791240009001", 2);
            AtsFx.press(screen.pane(), "Crear nuevo ATS");
            AtsXmlDocument document = AtsFx.field(screen.pane(), "document");
            assertEquals(List.of("1791240009001", "EMPRESA NUEVA UI", "2026", "02"), List.of(document.header("IdInformante"),
                    document.header("razonSocial"), document.header("Anio"), document.header("Mes")));

            // With unsaved changes, CANCEL_CLOSE keeps the user on the screen and YES lets them
            // leave. The third call is asked nothing, since no answer is queued for it and none is
            // left over at the end.
            AtsFx.answer("CANCEL_CLOSE");
            assertFalse(screen.provider().canNavigateAway());
            AtsFx.answer("YES");
            assertTrue(screen.provider().canNavigateAway());
            assertTrue(screen.provider().canNavigateAway(), "saved: no question");
            // Opening a draft shows one dialog, confirmed with OK_DONE. The reloaded document must
            // hold month 02 again.
            AtsFx.answer("OK_DONE");
            AtsFx.press(screen.pane(), "Abrir borrador");
            assertEquals("02", ((AtsXmlDocument) AtsFx.field(screen.pane(), "document")).header("Mes"));
            assertTrue(screen.provider().canNavigateAway(), "a reopened draft counts as saved");
            assertFalse(AtsFx.pendingAnswers());
        });
        // Read from draft storage after the FX run, to prove the draft was saved with month 2.
        assertEquals(2, new AtsDraftStorage().list("1791240009001").getFirst().month());
    }

    @Test
    void createFromSriListsThePurchasesAndExportIsRefusedWhilePdfRetentionsArePending() throws Exception {
        FxTestSupport.run(() -> {
            Screen screen = open();
            selectPeriod(screen.pane(), "1791240001001", 5);
            // Confirms the notice shown after creation, whose text must mention the PDF/RIDE
            // retentions.
            AtsFx.answer("OK_DONE");
            AtsFx.press(screen.pane(), "Crear desde módulo Doc. SRI");
            assertTrue(AtsFx.seen.getLast().contains("retenciones emitidas PDF/RIDE"));
            TableView<Element> purchases = AtsFx.field(screen.pane(), "purchasesTable");
            assertEquals(1, purchases.getItems().size());

            // confirmExportReady shows the pending-retentions dialog and returns false.
            AtsFx.answer("OK_DONE");
            assertFalse((Boolean) AtsFx.invoke(screen.pane(), "confirmExportReady"));
            assertTrue(AtsFx.seen.getLast().startsWith("ATS · retenciones pendientes"));

            AtsFx.menu(screen.pane(), "Validar y conciliar");
            TableView<AtsValidationIssue> issues = AtsFx.field(screen.pane(), "validationTable");
            assertTrue(issues.getItems().stream().anyMatch(i -> "Retenciones PDF".equals(i.section())));
            assertTrue(issues.getItems().stream().anyMatch(i -> i.section().startsWith("Conciliación")));
        });
    }
}

/*
 * Each test opens the ATS screen and generates a June 2026 ATS from a shared fixture of made-up
 * SRI documents. The fixture holds a purchase invoice, a retention the company issued on it, and a
 * two-line retention received from a customer. The tests then drive the editing dialogs through
 * AtsFx. Answers are queued before each call that opens a modal dialog, and private fields and
 * methods of the pane are reached by reflection. Results are read back from the pane's
 * AtsXmlDocument. Every test runs on the FX thread through FxTestSupport, and an after-each check
 * asserts that no dialog handler failed.
 */
package com.pritelor.taxengine.modules.ats.ui;

import com.pritelor.modules.ats.v100.AtsProvider;
import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;
import com.pritelor.taxengine.modules.ats.service.AtsCatalogService;
import com.pritelor.taxengine.modules.ats.service.AtsRetentionControlService;
import com.pritelor.taxengine.modules.ats.service.AtsSriFixtures;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriPdfRenderService;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.*;

/** Editing jobs on an ATS generated from made-up SRI documents, driven through the ATS screen. */
class AtsWorkspaceEditingTest {
    /**
     * These three RUCs tie the fixtures together: COMPANY is the informant, PROVIDER is the
     * purchase counterpart, and CUSTOMER issues the received retention.
     */
    static final String COMPANY = "1791310001001";
    static final String PROVIDER = "0991310002001";
    static final String CUSTOMER = "1791310003001";

    @AfterEach
    void noDialogFailed() {
        assertEquals(List.of(), AtsFx.failures);
    }

    @BeforeAll
    static void data() throws Exception {
        AtsSriFixtures f = new AtsSriFixtures(Files.createTempDirectory("ats-edit"));
        LocalDate day = LocalDate.of(2026, 6, 8);
        // The purchase invoice 001-001-000000321 from PROVIDER to COMPANY. Later tests find it as
        // the first purchase and as the SRI document behind it.
        f.invoice("01", PROVIDER, "PROVEEDOR EDIT", COMPANY, "EMPRESA EDIT", "001-001-000000321", day, 600, 0, null);
        // The retention COMPANY issued on that invoice. Its line has an empty second value, and
        // issueWithoutAirCodeOpensThePurchaseBehindIt expects a codRetAir issue from it.
        f.retention(COMPANY, "EMPRESA EDIT", PROVIDER, "PROVEEDOR EDIT", "001-001-000000011", day, "001-001-000000321",
                new AtsSriFixtures.Line("1", "", 600, 2, 12));
        // The retention received from CUSTOMER, with tax codes "1" and "2". Its rows make up the
        // pending group that the wizard test resolves into a sale.
        f.retention(CUSTOMER, "CLIENTE EDIT", COMPANY, "EMPRESA EDIT", "002-001-000000050", day, "001-001-000000999",
                new AtsSriFixtures.Line("1", "312", 400, 2, 8), new AtsSriFixtures.Line("2", "1", 60, 30, 18));
        f.importFor(COMPANY);
        // Saving the company makes it appear in the screen's company combo.
        new SriCompanyRepository().save(COMPANY, "EMPRESA EDIT", null);
    }

    /**
     * Opens the screen, selects COMPANY for June 2026, and creates the ATS from the SRI module.
     * The OK_DONE answer is queued before the press, because the press blocks on the dialog it
     * opens.
     */
    private static AtsWorkspacePane generated() throws Exception {
        Stage stage = new Stage();
        ScrollPane view = (ScrollPane) new AtsProvider().createView(stage);
        stage.setScene(new Scene(view, 1200, 800));
        stage.show();
        AtsWorkspacePane pane = (AtsWorkspacePane) view.getContent();
        ComboBox<SriCompanyRepository.Company> company = AtsFx.field(pane, "companyCombo");
        company.setValue(company.getItems().stream().filter(c -> COMPANY.equals(c.primaryId())).findFirst().orElseThrow());
        ((ComboBox<Integer>) AtsFx.field(pane, "yearCombo")).setValue(2026);
        ((ComboBox<Integer>) AtsFx.field(pane, "monthCombo")).setValue(6);
        AtsFx.answer("OK_DONE");
        AtsFx.press(pane, "Crear desde módulo Doc. SRI");
        return pane;
    }

    @Test
    void purchaseEditorSavesAndAppliesTheFallbackPaymentFromTheMinimumAmount() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            Element purchase = document.purchases().getFirst();
            // Generation gave the purchase payment form "20". Clearing the list next makes the
            // editor's fallback visible.
            assertEquals(List.of("20"), document.values(purchase, "formasDePago", "formaPago"));
            document.replaceValues(purchase, "formasDePago", "formaPago", List.of());
            // A cancelled editor returns false and leaves the emptied payment list untouched.
            AtsFx.answer("CANCEL_CLOSE");
            assertFalse(AtsPurchaseEditDialog.editPurchase(AtsFx.field(pane, "stage"), document, purchase, new AtsCatalogService()));
            assertTrue(document.values(purchase, "formasDePago", "formaPago").isEmpty());
            // A confirmed editor returns true and writes "20" back into the empty payment list.
            AtsFx.answer("OK_DONE");
            assertTrue(AtsPurchaseEditDialog.editPurchase(AtsFx.field(pane, "stage"), document, purchase, new AtsCatalogService()));
            assertEquals(List.of("20"), document.values(purchase, "formasDePago", "formaPago"));
            // Base plus montoIva is formatted to two decimals before it is compared.
            assertEquals("690.00", AtsXmlDocument.money(AtsXmlDocument.num(document.text(purchase, "baseImpGrav"))
                    + AtsXmlDocument.num(document.text(purchase, "montoIva"))));
        });
    }

    @Test
    void voidedRangeInformantAndEstablishmentAreEditedThroughTheirForms() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            // The voided-range form is filled by field position.
            AtsFx.answer("OK_DONE", dialog -> {
                List<TextField> fields = AtsFx.textFields(dialog);
                String[] values = {"1", "001", "002", "15", "20", "1234567890"};
                for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
            });
            // Called by reflection because no button is looked up for this action.
            AtsFx.invoke(pane, "addAnulled");
            // "000000015".substring(7) is "15", so the test expects the start sequence stored as
            // typed, while tipoComprobante "1" comes back as "01".
            assertEquals(List.of("01", "000000015".substring(7)), List.of(document.text(document.anulled().getFirst(), "tipoComprobante"),
                    document.text(document.anulled().getFirst(), "secuencialInicio")));
            // The third text field of the informant form holds razonSocial.
            AtsFx.answer("OK_DONE", dialog -> AtsFx.textFields(dialog).get(2).setText("EMPRESA EDITADA"));
            AtsFx.menu(pane, "Editar datos del informante");
            assertEquals("EMPRESA EDITADA", document.header("razonSocial"));
            // The establishment form is cancelled, so the count stays at 1, the establishment
            // already present after generation.
            AtsFx.answer("CANCEL_CLOSE");
            AtsFx.invoke(pane, "addEstablishment");
            assertEquals(1, document.salesByEstablishment().size(), "cancelled form adds nothing");
        });
    }

    @Test
    void saleAirRetentionAndReimbursementEditorsWriteBackIntoTheAts() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            AtsFx.answer("OK_DONE");
            AtsFx.invoke(pane, "addSale");
            assertEquals(1, document.sales().size(), "confirmed sale form keeps the new sale");
            // Cancelling a second sale form must not add a sale.
            AtsFx.answer("CANCEL_CLOSE");
            AtsFx.invoke(pane, "addSale");
            assertEquals(1, document.sales().size());

            TableView<AtsXmlDocument.RetentionRef> retentions = AtsFx.field(pane, "retentionsTable");
            // editRetention acts on the selected row, so a row is selected before its single
            // OK_DONE answer is queued.
            retentions.getSelectionModel().selectFirst();
            AtsFx.answer("OK_DONE");
            AtsFx.invoke(pane, "editRetention");
            // addReimbursement opens two dialogs in turn. The first is confirmed as shown and the
            // second is the form filled by position.
            AtsFx.answer("OK_DONE");
            AtsFx.answer("OK_DONE", dialog -> {
                List<TextField> fields = AtsFx.textFields(dialog);
                String[] values = {"01", "01", "0991310009001", "001", "001", "000000004", "05/06/2026", "", "50.00"};
                for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
            });
            AtsFx.invoke(pane, "addReimbursement");
            AtsXmlDocument.ReimbursementRef reimbursement = document.reimbursements().getFirst();
            // The reimbursement must hang under the generated purchase, checked by identity.
            assertSame(document.purchases().getFirst(), reimbursement.purchase());
            assertEquals("0991310009001", document.text(reimbursement.reimbursement(), "idProvReemb"));
        });
    }

    @Test
    void issueWithoutAirCodeOpensThePurchaseBehindIt() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            // Fills validationTable. The issue picked is the one in section Retenciones whose
            // reference ends in codRetAir.
            AtsFx.menu(pane, "Validar y conciliar");
            TableView<AtsValidationIssue> issues = AtsFx.field(pane, "validationTable");
            AtsValidationIssue missingCode = issues.getItems().stream()
                    .filter(i -> "Retenciones".equals(i.section()) && i.reference().endsWith("codRetAir")).findFirst().orElseThrow();
            issues.getSelectionModel().select(missingCode);
            AtsFx.answer("CANCEL_CLOSE");
            AtsFx.invoke(pane, "openSelectedIssue");
            // The purchase editor has no header text, so its recorded text begins with "null".
            assertTrue(AtsFx.seen.getLast().startsWith("null"), "the purchase editor was shown");
            TabPane tabs = AtsFx.field(pane, "tabs");
            assertEquals("Compras", tabs.getSelectionModel().getSelectedItem().getText());
            TableView<Element> purchases = AtsFx.field(pane, "purchasesTable");
            assertSame(document.purchases().getFirst(), purchases.getSelectionModel().getSelectedItem());
        });
    }

    @Test
    void receivedRetentionIsEditedThenResolvedIntoASummarySaleWithTheWizard() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            // This answers the dialog confirmExportReady shows while the received group is
            // pending. The call returns false.
            AtsFx.answer("CANCEL_CLOSE");
            assertFalse((Boolean) AtsFx.invoke(pane, "confirmExportReady"), "pending received group blocks the export");
            AtsFx.invoke(pane, "reloadReceivedRetentions");
            TableView<AtsRetentionControlService.RetentionControlRow> received = AtsFx.field(pane, "receivedRetentionsTable");
            // One row per line of the customer's retention.
            assertEquals(2, received.getItems().size());
            received.getSelectionModel().select(received.getItems().stream().filter(r -> "1".equals(r.taxCode())).findFirst().orElseThrow());
            // The fourth field of the edit form is the retained value, set to 9.00. The second
            // OK_DONE confirms the dialog that follows.
            AtsFx.answer("OK_DONE", dialog -> AtsFx.textFields(dialog).get(3).setText("9.00"));
            AtsFx.answer("OK_DONE");
            AtsFx.invoke(pane, "editReceivedRetention");
            assertTrue(received.getItems().stream().anyMatch(r -> r.retained() == 9.0));

            // The wizard is a Stage rather than a dialog, so it is matched by title. Queue order
            // is: select and resolve the group, fill the resulting form with base 400.00, then
            // close the wizard.
            AtsFx.onStage("CONTAPRO SUITE · Asistente de pendientes ATS", wizard -> {
                TableView<?> groups = AtsFx.find(wizard.getScene().getRoot(), TableView.class);
                assertEquals(1, groups.getItems().size());
                groups.getSelectionModel().selectFirst();
                AtsFx.press(wizard.getScene().getRoot(), "Resolver seleccionada");
            });
            AtsFx.answer("OK_DONE", dialog -> AtsFx.textFields(dialog).get(3).setText("400.00"));
            AtsFx.onStage("CONTAPRO SUITE · Asistente de pendientes ATS", wizard -> AtsFx.press(wizard.getScene().getRoot(), "Cerrar"));
            AtsFx.menu(pane, "Resolver pendientes ATS");
            // The summary sale for CUSTOMER must carry the edited 9.00, the fixture's 18.00 and
            // the entered 400.00 base.
            Element sale = document.sales().stream().filter(s -> CUSTOMER.equals(document.text(s, "idCliente"))).findFirst().orElseThrow();
            assertEquals(List.of("9.00", "18.00", "400.00"), List.of(document.text(sale, "valorRetRenta"),
                    document.text(sale, "valorRetIva"), document.text(sale, "baseImpGrav")));
            assertTrue(((List<?>) AtsFx.invoke(pane, "pendingReceivedGroups")).isEmpty());
        });
    }

    @Test
    void talonSettingsAndTheSriDocumentBehindAPurchase() throws Exception {
        FxTestSupport.run(() -> {
            AtsWorkspacePane pane = generated();
            AtsXmlDocument document = AtsFx.field(pane, "document");
            // The talón dialog must list at least one row before it is cancelled.
            AtsFx.answer("CANCEL_CLOSE", dialog -> assertFalse(AtsFx.find(dialog.getContent(), TableView.class).getItems().isEmpty()));
            AtsFx.press(pane, "Generar talón resumen");
            Path pdf = Files.createTempDirectory("ats-talon").resolve("talon.pdf");
            new AtsTalonPdfService().export(pdf, document);
            // ISO-8859-1 maps every byte to a character, so the PDF header can be checked without
            // decoding errors.
            assertTrue(Files.readString(pdf, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));

            AtsFx.answer("CANCEL_CLOSE", dialog -> {
                TabPane tabs = AtsFx.find(dialog.getContent(), TabPane.class);
                assertEquals(List.of("Generación de compras", "Catálogos generales", "Retenciones AIR", "Retenciones IVA"),
                        tabs.getTabs().stream().map(t -> t.getText()).toList());
                // Every settings tab must contain a TableView, or else a Button.
                tabs.getTabs().forEach(tab -> assertNotNull(AtsFx.find(tab.getContent(), TableView.class) == null
                        ? AtsFx.find(tab.getContent(), Button.class) : AtsFx.find(tab.getContent(), TableView.class)));
            });
            AtsFx.menu(pane, "Configuración ATS");

            // A private method with an (Element, boolean) signature, called with false. It must
            // return the provider's invoice behind the first purchase.
            Method find = AtsWorkspacePane.class.getDeclaredMethod("findEmittedDocument", Element.class, boolean.class);
            find.setAccessible(true);
            SriEmittedDocument behind = (SriEmittedDocument) find.invoke(pane, document.purchases().getFirst(), false);
            assertEquals(List.of(PROVIDER, "000000321"), List.of(behind.issuerRuc(), behind.sequential()));
            // The renderer must produce an existing regular file for that document.
            assertTrue(Files.isRegularFile(new SriPdfRenderService().viewablePdf(behind)));
        });
    }
}

/*
 * Exercises the RUC audit and SRI authorization jobs of SriHistoryPane end to end, with the
 * taxpayer registry and the authorization endpoint served by local HTTP servers. startStubs writes
 * a one-row taxpayer register and creates a folder of authorized XML, starts both servers on free
 * ports and points the lookup clients at them through system properties, which stopStubs clears
 * again. Each test saves a company, imports a folder of generated documents and opens the pane on
 * a new stage. It then fires buttons or menu items and answers the resulting dialogs in order,
 * matching each dialog by its header. Results are checked in dialog text, in RucAuditStore and in
 * the document repository.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.stubs.SriAuthorizationStub;
import com.pritelor.stubs.SriRucRegistryStub;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriDocumentRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriImportMode;
import com.pritelor.taxengine.modules.sri.extractor.SriImportService;
import com.pritelor.taxengine.modules.sri.extractor.SriTestFiles;
import com.pritelor.taxengine.modules.sri.recovery.FactivaRucLookupService;
import com.pritelor.taxengine.modules.sri.recovery.RucAuditStore;
import com.pritelor.taxengine.modules.sri.recovery.SriXmlRecoveryClient;
import com.pritelor.taxengine.testsupport.FxTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RUC audit and SRI authorization jobs of the documents pane, run against the stand-ins. */
class SriHistoryPaneSriServicesTest {
    /**
     * Issue date shared by every generated document; SriTestFiles.accessKey is built from the same
     * date, so keys computed in the tests match those of the imported files.
     */
    private static final LocalDate MARCH = LocalDate.of(2025, 3, 5);
    /**
     * The only RUC in the register written at start-up; its row carries SI in the fantasma column,
     * and the risk-warning dialogs are expected to name it.
     */
    private static final String PHANTOM = "1792468035001";
    @TempDir
    static Path dir;
    /**
     * Folder the authorization server answers from; tests place XML in it before querying.
     */
    private static Path authorized;
    private static HttpServer rucStub;
    private static HttpServer authorizationStub;

    @BeforeAll
    static void startStubs() throws Exception {
        Database.get().initialize();
        // The first line names fourteen tab-separated columns and the second fills them in the
        // same order for PHANTOM.
        Path records = Files.writeString(dir.resolve("catastro.tsv"), String.join("\t", "ruc", "razonSocial", "estado",
                "tipoContribuyente", "regimen", "actividadPrincipal", "obligadoContabilidad", "agenteRetencion",
                "inicioActividades", "contribuyenteEspecial", "fantasma", "transaccionesInexistentes", "representantes",
                "establecimientos") + "\n" + String.join("\t", PHANTOM, "PROVEEDOR FANTASMA S.A.", "ACTIVO", "SOCIEDAD",
                "GENERAL", "VENTA AL POR MAYOR", "SI", "NO", "2019-05-02", "NO", "SI", "NO", "LOPEZ LUIS (0912345678)",
                "001 MATRIZ GUAYAQUIL") + "\n");
        // Port 0 lets the system pick a free port; the actual port is read back from the server
        // address to build the base URL.
        rucStub = SriRucRegistryStub.start(records, 0);
        System.setProperty(FactivaRucLookupService.BASE_URL_PROPERTY, "http://127.0.0.1:" + rucStub.getAddress().getPort());
        authorized = Files.createDirectories(dir.resolve("autorizados"));
        authorizationStub = SriAuthorizationStub.start(authorized, 0);
        // The endpoint is the server's host and port followed by the stub's request path.
        System.setProperty(SriXmlRecoveryClient.ENDPOINT_PROPERTY,
                "http://127.0.0.1:" + authorizationStub.getAddress().getPort() + SriAuthorizationStub.PATH);
    }

    @AfterAll
    static void stopStubs() {
        // Clearing the properties keeps later code in the same JVM from using addresses whose
        // servers are about to stop.
        System.clearProperty(FactivaRucLookupService.BASE_URL_PROPERTY);
        System.clearProperty(SriXmlRecoveryClient.ENDPOINT_PROPERTY);
        rucStub.stop(0);
        authorizationStub.stop(0);
    }

    /**
     * Saves the company, imports every supported file of the folder, then builds the pane on a new
     * stage and selects the company in the combo found by its prompt. orElseThrow fails the test
     * if the company is missing from the combo items.
     */
    private static SriHistoryPane openCompany(String ruc, String name, Path folder) throws Exception {
        new SriCompanyRepository().save(ruc, name, null);
        new SriImportService().importFolder(folder, ruc, SriImportMode.ALL_SUPPORTED);
        return FxTestSupport.call(() -> {
            Stage stage = new Stage();
            StackPane root = new StackPane();
            stage.setScene(new Scene(root, 1280, 900));
            SriHistoryPane pane = new SriHistoryPane(stage);
            root.getChildren().add(pane);
            stage.show();
            @SuppressWarnings("unchecked")
            ComboBox<SriCompanyRepository.Company> combo = FxTestSupport.first(pane, ComboBox.class,
                    c -> "Seleccione una empresa".equals(c.getPromptText()));
            combo.setValue(combo.getItems().stream().filter(c -> ruc.equals(c.primaryId())).findFirst().orElseThrow());
            return pane;
        });
    }

    /** Waits for the dialog whose header starts with the text, presses the button and returns its text. */
    private static String answer(SriHistoryPane pane, String header, String buttonText) throws Exception {
        Window owner = FxTestSupport.call(() -> pane.getScene().getWindow());
        // Waits for any window owned by the pane's stage whose scene root is a DialogPane with a
        // header starting with the given text; matching by header lets one job's successive
        // dialogs be answered in order.
        DialogPane dialog = (DialogPane) SriUiFx.waitWindow(owner, s -> s.getScene() != null
                && s.getScene().getRoot() instanceof DialogPane root && root.getHeaderText() != null
                && root.getHeaderText().startsWith(header)).getScene().getRoot();
        return FxTestSupport.call(() -> {
            // Report dialogs put their text in a TextArea, so that text is read from the area;
            // other dialogs use the plain content text.
            String text = dialog.getContent() instanceof TextArea area ? area.getText() : dialog.getContentText();
            // A null button text selects the first button type of the dialog.
            ButtonType chosen = dialog.getButtonTypes().stream()
                    .filter(type -> buttonText == null || type.getText().equals(buttonText)).findFirst().orElseThrow();
            ((Button) dialog.lookupButton(chosen)).fire();
            return text;
        });
    }

    private static void fireMenu(SriHistoryPane pane, String text) {
        // The first MenuButton found in the pane is the one holding the job items; the item is
        // fired later because it opens modal dialogs.
        Platform.runLater(() -> FxTestSupport.first(pane, MenuButton.class, m -> true).getItems().stream()
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow().fire());
    }

    private static void openReports(SriHistoryPane pane) throws Exception {
        // Selects index 2 of the tab pane that contains a Reportes tab, so this relies on Reportes
        // being the third tab.
        FxTestSupport.run(() -> FxTestSupport.first(pane, TabPane.class, t -> t.getTabs().stream()
                .anyMatch(tab -> "Reportes".equals(tab.getText()))).getSelectionModel().select(2));
    }

    @SuppressWarnings("unchecked")
    private static TableView<SriHistoryPane.ValueList> rucTable(SriHistoryPane pane) {
        // Identifies the RUC audit table by its layout: the same column count as
        // RucAuditStore.COLUMNS and a first header equal to its first entry.
        return FxTestSupport.first(pane, TableView.class, t -> !t.getColumns().isEmpty()
                && RucAuditStore.COLUMNS.get(0).equals(((javafx.scene.control.TableColumn<?, ?>) t.getColumns().get(0)).getText())
                && t.getColumns().size() == RucAuditStore.COLUMNS.size());
    }

    @Test
    void monthRucQueryStoresTheRegistryAnswersAndWarnsOfRisk() throws Exception {
        String ruc = "0991113101001";
        Path folder = dir.resolve("ruc-mes");
        // A purchase from PHANTOM, so the month holds two distinct RUCs: the company as buyer and
        // PHANTOM as issuer.
        SriTestFiles.invoice(folder, "compra.xml", "01", PHANTOM, "PROVEEDOR FANTASMA S.A.", ruc, "RUC MES SA", MARCH, "000000131", 40, 0);
        SriHistoryPane pane = openCompany(ruc, "RUC MES SA", folder);
        openReports(pane);

        Platform.runLater(() -> FxTestSupport.button(pane, "Consultar RUC del mes (SRI)").fire());
        answer(pane, "Consulta oficial de RUC del mes", ButtonType.YES.getText());
        String summary = answer(pane, "Consulta oficial de RUC finalizada", null);
        // Two unique RUCs give one success and one error, since only PHANTOM is in the register
        // written at start-up.
        assertTrue(summary.startsWith("RUC únicos detectados: 2\nConsultas exitosas: 1\nErrores: 1"), summary);
        // The risk warning must name PHANTOM; the chosen button keeps the user on the RUC query
        // view.
        assertTrue(answer(pane, "Atención: ", "Permanecer en Consulta RUC").contains(PHANTOM));

        // The store now holds the name the registry returned for PHANTOM.
        assertEquals("PROVEEDOR FANTASMA S.A.", new RucAuditStore().latest(PHANTOM).orElseThrow().name());
        // Polled because the table fills after the dialogs close.
        FxTestSupport.waitUntil(() -> rucTable(pane).getItems().stream().anyMatch(row -> row.values().get(0).equals(PHANTOM)
                && row.values().get(1).equals("PROVEEDOR FANTASMA S.A.")));
    }

    @Test
    void manualRucLookupAddsTheTaxpayerAndAnOfficialRecordCanBeRegistered() throws Exception {
        String ruc = "0991113201001";
        Path folder = dir.resolve("ruc-manual");
        SriTestFiles.invoice(folder, "venta.xml", "01", ruc, "RUC MANUAL SA", "1790000202001", "CLIENTE", MARCH, "000000141", 40, 0);
        SriHistoryPane pane = openCompany(ruc, "RUC MANUAL SA", folder);
        openReports(pane);

        Platform.runLater(() -> FxTestSupport.button(pane, "Consulta RUC Manual").fire());
        DialogPane input = SriUiFx.waitDialog(FxTestSupport.call(() -> pane.getScene().getWindow()));
        FxTestSupport.run(() -> {
            // The input dialog holds one text field, so the first one takes the RUC.
            FxTestSupport.first(input, TextField.class, f -> true).setText(PHANTOM);
            ((Button) input.lookupButton(ButtonType.OK)).fire();
        });
        answer(pane, "Atención: ", "Permanecer en Consulta RUC");
        // The lookup leaves PHANTOM's row selected, and the registration button below acts on that
        // selection.
        assertEquals(PHANTOM, FxTestSupport.call(() -> rucTable(pane).getSelectionModel().getSelectedItem().values().get(0)));

        Platform.runLater(() -> FxTestSupport.button(pane, "Registrar consulta oficial").fire());
        DialogPane form = (DialogPane) SriUiFx.waitWindow(FxTestSupport.call(() -> pane.getScene().getWindow()), s -> "Registro manual de consulta oficial SRI".equals(s.getTitle()))
                .getScene().getRoot();
        FxTestSupport.run(() -> {
            List<TextField> fields = FxTestSupport.all(form, TextField.class, f -> true);
            // Fields are addressed by position: index 2 takes the state and index 9 the phantom
            // flag, as the assertions on state() and phantom() show; reordering the form fields
            // breaks this.
            fields.get(2).setText("SUSPENDIDO");
            fields.get(9).setText("NO");
            ((Button) form.lookupButton(form.getButtonTypes().getFirst())).fire();
        });
        // Polled because the record is saved after the form closes; the latest entry must now
        // carry the manually entered values.
        FxTestSupport.waitUntil(() -> "SUSPENDIDO".equals(new RucAuditStore().latest(PHANTOM).orElseThrow().state()));
        assertEquals("NO", new RucAuditStore().latest(PHANTOM).orElseThrow().phantom());
    }

    @Test
    void singleSoapTestReportsTheAuthorizationWithoutChangingTheDatabase() throws Exception {
        String ruc = "0991113301001";
        Path folder = dir.resolve("soap");
        Path invoice = SriTestFiles.invoice(folder, "venta.xml", "01", ruc, "SOAP SA", "1790000202001", "CLIENTE", MARCH, "000000151", 40, 0);
        // A copy of the imported invoice in the authorized folder lets the server return that
        // invoice for its key.
        Files.copy(invoice, authorized.resolve("soap-151.xml"));
        SriHistoryPane pane = openCompany(ruc, "SOAP SA", folder);
        // Selects the first row of the documents table, found by its tooltip, so the single-key
        // test has a document to query.
        FxTestSupport.run(() -> ((TableView<?>) FxTestSupport.first(pane, TableView.class, t -> t.getTooltip() != null
                && t.getTooltip().getText().startsWith("Doble clic"))).getSelectionModel().select(0));

        fireMenu(pane, "Probar una clave SOAP (sin modificar base)");
        // The job asks three things in turn: scope (OK for one key), confirmation (YES) and the
        // result report (CLOSE).
        answer(pane, "Una sola consulta", ButtonType.OK.getText());
        answer(pane, "Consulta SOAP individual - autorización manual", ButtonType.YES.getText());
        String result = answer(pane, "Resultado de la consulta SOAP individual", ButtonType.CLOSE.getText());

        // The key is rebuilt from the invoice's own inputs, so it equals the key the pane queried.
        String key = SriTestFiles.accessKey(MARCH, "01", ruc, "000000151");
        assertTrue(result.startsWith("Clave consultada: " + key + "\nEstado: AUTORIZADO"), result);
        assertTrue(result.contains("Comprobante XML devuelto: SI"), result);
    }

    @Test
    void recoversTheMissingXmlAndListsPastResults() throws Exception {
        String ruc = "0991113401001";
        Path folder = dir.resolve("recupera");
        String key = SriTestFiles.accessKey(MARCH, "01", ruc, "000000161");
        // Only a RIDE PDF is imported, so the document exists without XML; the matching XML is
        // placed only in the authorized folder.
        SriTestFiles.ride(folder, "solo.pdf", key, "1790000202001", "CLIENTE", 40, 6);
        SriTestFiles.invoice(authorized, "recupera-161.xml", "01", ruc, "RECUPERA SA", "1790000202001", "CLIENTE", MARCH, "000000161", 40, 0);
        SriHistoryPane pane = openCompany(ruc, "RECUPERA SA", folder);

        fireMenu(pane, "Recuperar XML faltantes (SRI)");
        // Both recovery and history ask for a scope first, answered here with every filtered
        // document.
        answer(pane, "Alcance de la operación manual", "Todos los filtrados");
        answer(pane, "Recuperación manual desde SRI", ButtonType.YES.getText());
        String results = answer(pane, "Recuperación XML manual finalizada", ButtonType.CLOSE.getText());
        // One document without XML was processed and recovered.
        assertTrue(results.startsWith("Procesados: 1 | Recuperados: 1"), results);
        SriEmittedDocument document = new SriDocumentRepository().listForCompany(ruc).getFirst();
        // The document now has an XML path that points to an existing file.
        assertTrue(document.hasXml() && Files.isRegularFile(Path.of(document.xmlPath())));

        fireMenu(pane, "Consultar resultados de recuperación");
        answer(pane, "Alcance de la operación manual", "Todos los filtrados");
        String past = answer(pane, "Resultados HISTÓRICOS de recuperación", ButtonType.CLOSE.getText());
        // The history report lists the earlier recovery with status RECUPERADO.
        assertTrue(past.contains("| RECUPERADO |"), past);
    }
}

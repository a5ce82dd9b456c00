/*
 * Tests the update catalogue: reading it over HTTPS into the module manager's table, refusing to
 * prepare a download whose link is not on the expected host, and rejecting catalogues with the
 * wrong product, channel, scheme or trailing text. The first test starts a local HTTPS stub that
 * serves the catalogue, makes the JVM trust the stub's certificate by replacing the default
 * SSLContext, and points the service at the stub through a system property, restoring both in
 * finally. The table is polled from the test thread because it fills only after the button handler
 * has returned.
 */
package com.pritelor.taxengine.core.modules.ui;

import com.pritelor.stubs.UpdateCatalogStub;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.UpdateCatalogService;
import com.pritelor.taxengine.core.modules.UpdateInstallerService;
import com.pritelor.taxengine.testsupport.FxTestSupport;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

class ModuleManagerPaneTest {
    /**
     * JSON template: %1$s fills every sha256 field and %2$s is the base of the module's download
     * and signature links, while the core links stay on the example host.
     */
    private static final String CATALOG = """
            {"schema_version":1,"product_id":"PRITELOR-GESTION-360","channel":"stable",
             "core":{"id":"PRITELOR-CORE","version":"2.3.0","available":true,
               "download_url":"https://descargas.example/g360/core.zip","signature_url":"https://descargas.example/g360/core.zip.sig",
               "sha256":"%1$s","size_bytes":10},
             "modules":[{"id":"PRITELOR-ATS","name":"ATS","version":"1.2.0","min_core":"2.2.0","available":true,
               "download_url":"%2$s/ats.zip","signature_url":"%2$s/ats.zip.sig","sha256":"%1$s","size_bytes":10}]}
            """;

    @Test
    void searchForUpdatesShowsTheCatalogueVersionsAndDownloadsAreRefusedOffThePublisherHost(@TempDir Path dir) throws Exception {
        // The ATS links are put on the local loopback host, not on the example host.
        Path catalog = Files.writeString(dir.resolve("stable.json"), CATALOG.formatted("a".repeat(64), "https://127.0.0.1"));
        // Kept so it can be restored, because setDefault changes TLS for the whole JVM.
        SSLContext previous = SSLContext.getDefault();
        try (UpdateCatalogStub stub = UpdateCatalogStub.start(catalog, 0)) {
            // What -Djavax.net.ssl.trustStore does for a run of the program, set for this test only.
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // The stub's certificate comes from a PKCS12 trust store opened with the stub's
            // password.
            try (InputStream in = Files.newInputStream(stub.trustStore())) { trust.load(in, UpdateCatalogStub.PASSWORD.toCharArray()); }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers and random source take the defaults; only the trust side is
            // replaced.
            ssl.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            // Points the catalogue service at the stub's URL.
            System.setProperty(UpdateCatalogService.URL_PROPERTY, stub.url());

            // Builds the pane on the FX thread, presses search and hands the table back so the
            // test thread can poll it.
            TableView<?> table = FxTestSupport.call(() -> {
                ModuleManagerPane pane = new ModuleManagerPane(new Stage(), new ModuleLicenseService(), () -> {});
                new Scene(pane);
                pane.applyCss();
                pane.lookupAll(".button").stream().filter(n -> "Buscar actualizaciones".equals(((Button) n).getText()))
                        .map(Button.class::cast).findFirst().orElseThrow().fire();
                return (TableView<?>) pane.lookup(".table-view");
            });
            // Polls every 100 ms for up to 20 seconds; each check reads the table on the FX thread
            // and returns the index of the row with ATS at version 1.2.0, or -1.
            long deadline = System.currentTimeMillis() + 20_000;
            int ats = -1;
            while (ats < 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                ats = FxTestSupport.call(() -> {
                    for (int i = 0; i < table.getItems().size(); i++)
                        if ("ATS".equals(table.getColumns().get(0).getCellData(i)) && "1.2.0".equals(table.getColumns().get(2).getCellData(i))) return i;
                    return -1;
                });
            }
            assertTrue(ats >= 0, "the catalogue version of ATS is not shown");
            assertTrue(FxTestSupport.call(() -> table.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(n -> ((Label) n).getText().equals("Última versión: 2.3.0"))));
            // The catalogue lists one module, yet the table must still hold six rows.
            assertEquals(6, table.getItems().size());

            // Fetches the catalogue again, straight from the stub, to get the ATS package entry.
            UpdateCatalogService.PackageInfo pkg = UpdateCatalogService.fetch().find("PRITELOR-ATS");
            assertTrue(pkg.downloadable());
            // prepare must refuse the loopback link with an IOException whose message names the
            // expected download host.
            IOException refused = assertThrows(IOException.class, () -> UpdateInstallerService.prepare(pkg));
            assertTrue(refused.getMessage().contains("descargas.example"));
        } finally {
            // Restores the JVM-wide TLS default and removes the property so other tests are
            // unaffected.
            SSLContext.setDefault(previous);
            System.clearProperty(UpdateCatalogService.URL_PROPERTY);
        }
    }

    @Test
    void catalogueReaderRefusesForeignOrMalformedCatalogues() {
        // A catalogue with all links on the example host is accepted; each case below breaks one
        // rule.
        String good = CATALOG.formatted("a".repeat(64), "https://descargas.example");
        assertDoesNotThrow(() -> UpdateCatalogService.fromJson(good));
        // Wrong product id.
        assertThrows(IOException.class, () -> UpdateCatalogService.fromJson(good.replace("PRITELOR-GESTION-360", "OTRO")));
        // A channel other than stable.
        assertThrows(IOException.class, () -> UpdateCatalogService.fromJson(good.replace("\"stable\"", "\"beta\"")));
        // The ATS download link lowered to plain http.
        assertThrows(IOException.class, () -> UpdateCatalogService.fromJson(good.replace("https://descargas.example/ats.zip\"", "http://descargas.example/ats.zip\"")));
        // Text after the JSON object.
        assertThrows(IOException.class, () -> UpdateCatalogService.fromJson(good + "x"));
        // strictHttps rejects a URL that carries user info.
        assertThrows(IOException.class, () -> UpdateCatalogService.strictHttps("https://user@descargas.example/x"));
        // Dot segments are removed and the normalized URI is returned.
        assertEquals(URI.create("https://h/b"), assertDoesNotThrow(() -> UpdateCatalogService.strictHttps("https://h/a/../b")));
    }
}

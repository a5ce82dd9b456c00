/*
 * Drives the downloader screen on the JavaFX thread against a stub browser agent. It follows the
 * whole flow: recovered employer access, connect, download, finish, disconnect. Static helpers
 * walk the scene graph recursively to find buttons by text, metric cards by title and labels by
 * prefix; ExtractorPaneTest reuses nodes. Reads and clicks go through FxTestSupport so they run on
 * the FX thread, while waitFor polls from the test thread. user.home points at the temporary
 * folder for the duration of the test and is restored in finally.
 */
package com.pritelor.taxengine.modules.iess.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.stubs.IessAgentStub;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.downloader.IessDownloaderEngine;
import com.pritelor.taxengine.modules.iess.downloader.IessPortalService;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Novedades IESS · descargar, driven on the screen: employer, stored access, connect, download through the agent, finish, disconnect. */
class DownloaderPaneTest {
    private static final String RUC = "1799654330001";

    @TempDir Path temp;

    @BeforeAll
    static void setUp() {
        Database.get().initialize();
        FxTestSupport.start();
    }

    /**
     * Depth-first list of the root and every descendant. It uses getChildrenUnmodifiable, so the
     * internal children of controls are included; a leaf contributes only itself.
     */
    static List<Node> nodes(Node root) {
        List<Node> out = new ArrayList<>(List.of(root));
        if (root instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) out.addAll(nodes(child));
        return out;
    }

    /**
     * Returns the first Button whose text matches exactly. If none matches, orElseThrow throws
     * NoSuchElementException.
     */
    static Button button(Node root, String text) {
        return nodes(root).stream().filter(n -> n instanceof Button b && text.equals(b.getText())).map(Button.class::cast).findFirst().orElseThrow();
    }

    /**
     * A metric card is a VBox whose first child is a Label holding the title. The value is read
     * from the second child, which must exist and be a Label, or the cast or index fails.
     */
    static String metric(Node root, String title) {
        VBox card = nodes(root).stream().filter(n -> n instanceof VBox box && !box.getChildren().isEmpty()
                && box.getChildren().getFirst() instanceof Label l && title.equals(l.getText())).map(VBox.class::cast).findFirst().orElseThrow();
        return ((Label) card.getChildren().get(1)).getText();
    }

    /**
     * Matches a prefix on any Labeled, which includes buttons as well as labels. Nodes with null
     * text are skipped.
     */
    static boolean showsText(Node root, String prefix) {
        return nodes(root).stream().anyMatch(n -> n instanceof Labeled l && l.getText() != null && l.getText().startsWith(prefix));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition on the FX thread every 200 ms and fails after 20 seconds. The
        // condition runs before the deadline check, so a final slow check that returns true still
        // passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!FxTestSupport.call(condition)) {
            if (System.currentTimeMillis() > end) fail("Tiempo de espera agotado");
            Thread.sleep(200);
        }
    }

    /** Answers the information dialogs the screen left open. */
    static List<String> closeDialogs() throws Exception {
        return FxTestSupport.call(() -> {
            List<String> texts = new ArrayList<>();
            // Iterates a copy of the window list, because firing OK closes the dialog and changes
            // Window.getWindows() during the loop. The returned texts let callers assert that no
            // dialog was open.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane dialog) {
                    texts.add(dialog.getContentText());
                    ((Button) dialog.lookupButton(ButtonType.OK)).fire();
                }
            }
            return texts;
        });
    }

    @Test
    void downloadsNoveltiesThroughTheAgentFromTheScreen() throws Exception {
        String home = System.getProperty("user.home");
        // Everything the screen resolves under the home folder, including Downloads, now lands in
        // the temporary directory.
        System.setProperty("user.home", temp.toString());
        try {
            Path folder = temp.resolve("Downloads").resolve("novedades");
            IessDownloaderEngine setup = new IessDownloaderEngine();
            // The employer, the credentials and the last-used RUC are saved before the pane is
            // built, so it opens showing recovered access.
            setup.saveEmployer(RUC, "Lacteos Chimborazo Demo", folder);
            setup.saveCredentials(RUC, "0601234567", "clave-portal");
            setup.settings().setLastEmployerRuc(RUC);
            Path portal = Files.createDirectories(temp.resolve("portal"));
            for (String name : new String[] {"AVISO_ENTRADA_7001.pdf", "AVISO_SALIDA_7002.pdf", "VARIACION_SUELDO_7003.pdf"}) {
                // Each fake portal file starts with a PDF header and ends with its own name. The
                // stub agent serves these files as the downloads.
                Files.writeString(portal.resolve(name), "%PDF-1.4 " + name);
            }

            // A one-element array lets the lambda assign the stage so it can be closed at the end.
            Stage[] stage = new Stage[1];
            DownloaderPane pane = FxTestSupport.call(() -> {
                stage[0] = new Stage();
                DownloaderPane view = new DownloaderPane(stage[0]);
                stage[0].setScene(new Scene(view, 1200, 1000));
                stage[0].show();
                return view;
            });
            assertTrue(FxTestSupport.call(() -> showsText(pane, "Acceso recuperado de este equipo")));

            TaxEngineBridgeServer bridge = TaxEngineBridgeServer.shared();
            // Fired with runLater and not waited on, because the click can leave a dialog open
            // that would hold up a blocking call.
            Platform.runLater(() -> button(pane, "Abrir y conectar IESS").fire());
            waitFor(() -> !bridge.accessToken().isBlank());
            // The extra pause gives the information dialog time to appear before closeDialogs
            // answers it.
            Thread.sleep(500);
            // This machine has no browser: the screen says so; the agent gets the portal address here.
            closeDialogs();
            assertTrue(bridge.credentialsAvailable());

            // The portal address carries the bridge token and port in its fragment, the form the
            // agent reads to find the bridge.
            URI address = URI.create(IessPortalService.NOVELTIES_URI + "#pritelor=" + bridge.accessToken() + "&pritelorPort=" + bridge.port());
            try (IessAgentStub agent = new IessAgentStub(address, portal).start()) {
                waitFor(() -> !button(pane, "Iniciar descarga").isDisabled() && showsText(pane, "Agente Chrome: conectado · RUC " + RUC));
                FxTestSupport.run(() -> button(pane, "Iniciar descarga").fire());
                // An empty list means starting the download opened no dialog.
                assertTrue(closeDialogs().isEmpty());
                // Three portal files, so both metric cards must reach 3, and the employer's folder
                // must hold three PDFs.
                waitFor(() -> "3".equals(metric(pane, "Descargados")) && "3".equals(metric(pane, "PDF detectados")));
                try (var files = Files.list(folder)) {
                    assertEquals(3, files.filter(f -> f.toString().endsWith(".pdf")).count());
                }

                FxTestSupport.run(() -> button(pane, "Finalizar descarga").fire());
                assertTrue(FxTestSupport.call(() -> showsText(pane, "Descarga finalizada")));
                FxTestSupport.run(() -> button(pane, "Desconectar IESS").fire());
                assertTrue(closeDialogs().isEmpty());
                // Disconnecting clears the bridge token, and the stub agent is expected to stop
                // running.
                assertTrue(bridge.accessToken().isBlank());
                waitFor(() -> !agent.isRunning());
            }
            // The pane is disposed before its stage closes, still on the FX thread.
            FxTestSupport.run(() -> { pane.dispose(); stage[0].close(); });
        } finally {
            System.setProperty("user.home", home);
        }
    }
}

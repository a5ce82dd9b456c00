/*
 * Starts the application on a fresh stage and checks its whole lifecycle. It sees the loading
 * label, waits up to 30 seconds for a ControlledZoomHost root, and checks the database file and
 * the six home module cards. It then waits up to 10 seconds for the bridge server. A close request
 * must leave the bridge unavailable, after which ensureAvailable restores it for the other tests
 * of this JVM.
 */
package com.pritelor.taxengine.app;

import com.pritelor.taxengine.app.ui.ControlledZoomHost;
import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;
import com.pritelor.taxengine.testsupport.FxTestSupport;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class TaxEngineAppTest {
    @Test
    void startShowsLoadingThenWorkspaceAndClosingReleasesResources() throws Exception {
        Stage stage = FxTestSupport.call(() -> {
            Stage s = new Stage();
            // The single-instance lock goes under user.home: keep it in the test data folder (logs).
            String home = System.getProperty("user.home");
            // The original user.home is restored in finally, even when start throws.
            System.setProperty("user.home", DataPaths.get().logsDir().toString());
            try { new TaxEngineApp().start(s); } finally { System.setProperty("user.home", home); }
            // start() lets the toolkit exit with its last window; the other tests of this JVM need it.
            Platform.setImplicitExit(false);
            // The loading label must be visible right after start returns, before the workspace
            // replaces it.
            assertTrue(s.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(n -> ((Label) n).getText().startsWith("Iniciando PRITELOR")));
            return s;
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (!FxTestSupport.call(() -> stage.getScene().getRoot() instanceof ControlledZoomHost)) {
            assertTrue(System.currentTimeMillis() < deadline, "the main window did not replace the loading screen");
            Thread.sleep(100);
        }
        assertTrue(Files.isRegularFile(DataPaths.get().databaseFile()));
        assertEquals(6, FxTestSupport.call(() -> {
            // applyCss creates any pending control skins, so their children exist for lookupAll.
            stage.getScene().getRoot().applyCss();
            return stage.getScene().getRoot().lookupAll(".home-module-card").size();
        }));
        deadline = System.currentTimeMillis() + 10_000;
        while (!TaxEngineBridgeServer.shared().available() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        assertTrue(TaxEngineBridgeServer.shared().available());

        FxTestSupport.run(() -> {
            // A synthetic close request runs the application's handler but does not close the
            // window, so the stage is hidden explicitly.
            Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.hide();
        });
        assertFalse(TaxEngineBridgeServer.shared().available());
        // Restarts the shared server that the close request stopped.
        TaxEngineBridgeServer.shared().ensureAvailable();
    }
}

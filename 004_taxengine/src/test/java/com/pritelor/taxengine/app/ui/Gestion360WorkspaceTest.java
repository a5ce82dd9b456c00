/*
 * Drives the main workspace on the JavaFX thread through FxTestSupport and checks what its pages
 * show. The helpers find nodes by style class: shows gives the workspace a scene and runs CSS so
 * labels built by skins exist, navButton and system fire navigation entries, and choose walks a
 * menu button's items and submenus. One test writes an installed module manifest to disk before
 * opening the workspace and deletes that module's folder afterwards. The other saves the
 * appearance preferences first and writes them back in a finally block, so the user's own settings
 * survive the run.
 */
package com.pritelor.taxengine.app.ui;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.license.DeviceIdentity;
import com.pritelor.taxengine.core.modules.ModuleManifest;
import com.pritelor.taxengine.core.ui.UiDensityManager;
import com.pritelor.taxengine.testsupport.FxTestSupport;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Comparator;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;

class Gestion360WorkspaceTest {
    /** Pages sit in scroll panes, whose content joins the scene graph once skins are built. */
    private static boolean shows(Node root, String text) {
        // A node outside any scene has no skins, so lookupAll would miss labels inside scroll
        // panes; a throwaway Scene fixes that, and the cast means only a workspace root may be
        // passed here.
        if (root.getScene() == null) new Scene((Gestion360Workspace) root);
        // applyCss builds the skins at once, since the test holds the FX thread and no pulse runs
        // in between.
        root.applyCss();
        // The whole label text must match exactly; a label that merely contains the text does not
        // count.
        return root.lookupAll(".label").stream().anyMatch(n -> n instanceof Labeled l && text.equals(l.getText()));
    }

    private static Button navButton(Node root, String name) {
        // A button whose text only begins with the name is enough, the first one in lookup order
        // wins, and orElseThrow fails the test when none exists.
        return root.lookupAll(".nav-button").stream().filter(n -> n instanceof Button b && b.getText().startsWith(name))
                .map(Button.class::cast).findFirst().orElseThrow();
    }

    private static void system(Node root, String item) {
        // Only the top-level items of the MenuButton styled system-menu are searched, by exact
        // text.
        MenuButton menu = (MenuButton) root.lookup(".system-menu");
        menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
    }

    private static void choose(MenuButton button, String menu, String item) {
        for (MenuItem m : button.getItems()) {
            // A null menu selects a top-level item by exact text and stops once it is fired.
            if (menu == null && item.equals(m.getText())) { m.fire(); return; }
            // Otherwise the item is searched inside each submenu whose text equals menu; the loop
            // does not stop after firing, and a missing item in a matching submenu throws.
            if (m instanceof Menu sub && sub.getText().equals(menu))
                sub.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
        }
    }

    @Test
    void openingModulesShowsNotInstalledOrActivationRequired() throws Exception {
        // The manifest goes under installed, then the module id, then the version, in the modules
        // folder; with no licence written, the workspace is expected to ask for activation rather
        // than report the module missing.
        Path scvs = DataPaths.get().modulesDir().resolve("installed").resolve("PRITELOR-SCVS").resolve("1.1.2");
        // Manifest for SCVS, written below as canonical text with no signature file beside it.
        ModuleManifest m = new ModuleManifest(2, ModuleManifest.PRODUCT_CODE, "PRITELOR-SCVS", "SCVS", "Societario", "1.1.2",
                "SCVS_FINANCIERO", "2.2.19", "scvs.jar", "0".repeat(64), "com.example.Scvs", Instant.parse("2026-01-01T00:00:00Z"));
        Files.createDirectories(scvs);
        Files.writeString(scvs.resolve("manifest.pritelor"), m.canonicalText());
        try {
            FxTestSupport.run(() -> {
                Gestion360Workspace w = new Gestion360Workspace(new Stage());
                assertTrue(shows(w, "Accede a tus módulos"));
                // The home page must hold exactly six nodes styled home-module-card.
                assertEquals(6, w.lookupAll(".home-module-card").size());
                navButton(w, "ATS").fire();
                // ATS has no manifest on disk, so its page must report it as not installed.
                assertTrue(shows(w, "Módulo no instalado"));
                navButton(w, "SCVS").fire();
                assertTrue(shows(w, "Activación requerida"));
                // The activation page must show this computer's installation id in one of its text
                // fields.
                assertTrue(w.lookupAll(".text-field").stream().anyMatch(n -> DeviceIdentity.installationId().equals(((TextField) n).getText())));
            });
        } finally {
            // Deletes the module id folder, not only the version folder, walking in reverse order
            // so files are removed before their directories.
            try (var walk = Files.walk(scvs.getParent())) { walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        }
    }

    @Test
    void appearanceChoicesAreKeptForTheNextRunAndSystemPagesShow() throws Exception {
        // Reads the same preference node the workspace writes to and remembers the zoom and theme
        // values so finally can put them back.
        Preferences prefs = Preferences.userNodeForPackage(Gestion360Workspace.class);
        double zoom = prefs.getDouble("r730_zc_zoom", 1.0);
        boolean classic = prefs.getBoolean("r730_zc_theme", false);
        // The current density is kept as well and saved back in finally.
        UiDensityManager.Density density = UiDensityManager.current();
        try {
            FxTestSupport.run(() -> {
                Stage stage = new Stage();
                Gestion360Workspace w = new Gestion360Workspace(stage);
                system(w, "Apariencia y visualización");
                assertTrue(shows(w, "Apariencia y visualización"));
                MenuButton appearance = (MenuButton) w.lookupAll(".menu-button").stream()
                        .filter(n -> "Apariencia".equals(((MenuButton) n).getText())).findFirst().orElseThrow();
                // Choosing 110 % must store 1.1 under the zoom key, as checked below.
                choose(appearance, "Zoom global", "110 %");
                choose(appearance, "Tema visual", "Clásica");
                choose((MenuButton) w.lookup(".density-menu"), null, "Compacta");
                // Theme and density choices take effect as style classes on the workspace root.
                assertTrue(w.getStyleClass().containsAll(java.util.List.of("zc-classic", "density-compact")));
                assertEquals(1.1, prefs.getDouble("r730_zc_zoom", 1.0), 1e-9);
                // A second workspace built from scratch must read the saved theme and density
                // back.
                Gestion360Workspace next = new Gestion360Workspace(stage);
                assertTrue(next.getStyleClass().containsAll(java.util.List.of("zc-classic", "density-compact")));

                system(w, "Acerca de");
                // The about page must show the core version line.
                assertTrue(shows(w, "Core 2.2.19"));
                assertTrue(w.lookupAll(".text-field").stream().anyMatch(n -> DeviceIdentity.installationId().equals(((TextField) n).getText())));
                system(w, "Ayuda y soporte");
                assertTrue(shows(w, "Canales de atención"));
            });
        } finally {
            // Restores the user's settings even when an assertion above failed.
            prefs.putDouble("r730_zc_zoom", zoom);
            prefs.putBoolean("r730_zc_theme", classic);
            UiDensityManager.save(density);
        }
    }
}

package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.util.function.Predicate;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/** Finds nodes and open windows of the SRI screens from tests; run the finders on the FX thread. */
final class SriUiFx {
    private SriUiFx() {}

    /**
     * Waits for a showing window of the given owner that matches and returns it. Filtering by owner
     * keeps windows left open by other test classes of the same JVM out of the way.
     */
    static Stage waitWindow(Window owner, Predicate<Stage> match) throws Exception {
        for (int i = 0; i < 300; i++) {
            Stage stage = FxTestSupport.call(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                    .filter(s -> s.getOwner() == owner).filter(match).reduce((a, b) -> b).orElse(null));
            if (stage != null) return stage;
            Thread.sleep(100);
        }
        fail("window did not open");
        return null;
    }

    /** Waits for an open dialog (Alert or Dialog) of the given owner and returns its pane. */
    static DialogPane waitDialog(Window owner) throws Exception {
        return (DialogPane) waitWindow(owner, s -> s.getScene() != null && s.getScene().getRoot() instanceof DialogPane)
                .getScene().getRoot();
    }

    /** Waits for a showing window that matches, whoever owns it, and returns it. */
    static Stage waitWindow(Predicate<Stage> match) throws Exception {
        for (int i = 0; i < 300; i++) {
            Stage stage = FxTestSupport.call(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                    .filter(match).findFirst().orElse(null));
            if (stage != null) return stage;
            Thread.sleep(100);
        }
        fail("window did not open");
        return null;
    }

    /** Waits for an open dialog (Alert or Dialog), whoever owns it, and returns its pane. */
    static DialogPane waitDialog() throws Exception {
        return (DialogPane) waitWindow(s -> s.getScene() != null && s.getScene().getRoot() instanceof DialogPane)
                .getScene().getRoot();
    }
}

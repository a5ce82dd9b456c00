package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.testsupport.FxTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/** Finds nodes and open windows of the SRI screens from tests; run the finders on the FX thread. */
final class SriUiFx {
    private SriUiFx() {}

    static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> match) {
        List<T> out = new ArrayList<>();
        collect(root, type, match, out);
        return out;
    }

    static <T extends Node> T first(Node root, Class<T> type, Predicate<T> match) {
        List<T> found = all(root, type, match);
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " found");
        return found.getFirst();
    }

    static Button button(Node root, String text) {
        return first(root, Button.class, b -> text.equals(b.getText()));
    }

    private static <T extends Node> void collect(Node node, Class<T> type, Predicate<T> match, List<T> out) {
        if (node == null) return;
        if (type.isInstance(node) && match.test(type.cast(node))) out.add(type.cast(node));
        if (node instanceof TitledPane pane) collect(pane.getContent(), type, match, out);
        if (node instanceof ScrollPane pane) collect(pane.getContent(), type, match, out);
        if (node instanceof TabPane pane) for (Tab tab : pane.getTabs()) collect(tab.getContent(), type, match, out);
        if (node instanceof DialogPane pane) {
            collect(pane.getContent(), type, match, out);
            for (var buttonType : pane.getButtonTypes()) collect(pane.lookupButton(buttonType), type, match, out);
        }
        if (node instanceof Parent parent && !(node instanceof TitledPane) && !(node instanceof ScrollPane) && !(node instanceof TabPane)) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, type, match, out);
        }
    }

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

    /** Polls the FX thread until the condition holds. */
    static void waitUntil(FxCondition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (FxTestSupport.call(condition::test)) return;
            Thread.sleep(100);
        }
        fail("condition not reached");
    }

    static String texts(Node root) {
        StringBuilder sb = new StringBuilder();
        for (Labeled l : all(root, Labeled.class, x -> true)) sb.append(l.getText()).append('\n');
        return sb.toString();
    }

    interface FxCondition { boolean test() throws Exception; }
}

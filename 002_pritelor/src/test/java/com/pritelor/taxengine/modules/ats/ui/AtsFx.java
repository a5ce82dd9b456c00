/*
 * Drives the FX UI from tests through a FIFO queue of answers that is drained by a
 * self-rescheduling poll on the FX thread. A test queues its answers first and then triggers the
 * action that opens a modal dialog. While that dialog blocks the caller, the poll keeps running in
 * the dialog's event loop, answers the dialog and lets the caller resume. All state is static and
 * shared across tests: the queue, the polling flag, the set of panes already answered, the seen
 * texts and the captured failures. Tree-search helpers find controls by type, including inside
 * tab, titled and scroll panes. Reflection helpers read private fields and call private no-arg
 * methods of the screen.
 */
package com.pritelor.taxengine.modules.ats.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the ATS screen from a test on the FX thread: presses buttons and menu items by their text
 * and answers the modal dialogs they open, in order, by button text or button data name.
 */
final class AtsFx {
    /**
     * A dialog answer uses button and fill. A window answer uses stageTitle and onStage. A
     * non-null stageTitle is what selects window mode.
     */
    record Answer(String button, Consumer<DialogPane> fill, String stageTitle, Consumer<Stage> onStage) {}

    /** Texts (header and content) of the dialogs answered so far. */
    static final List<String> seen = new ArrayList<>();
    /**
     * Answers are consumed strictly in queue order, so the order of answer calls must match the
     * order in which dialogs and windows appear.
     */
    private static final Deque<Answer> answers = new ArrayDeque<>();
    /**
     * Compared by identity, so a pane that is still showing on a later poll is never answered a
     * second time.
     */
    private static final java.util.Set<DialogPane> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Keeps at most one poll chain scheduled at a time. poll clears it when the queue runs empty,
     * so the next answer call starts a new chain.
     */
    private static boolean polling;
    /** Failures inside dialog handlers, which would otherwise be lost on the FX thread. */
    static final List<Throwable> failures = new ArrayList<>();

    private AtsFx() {}

    static void answer(String button) { answer(button, null); }

    static void answer(String button, Consumer<DialogPane> fill) {
        answers.add(new Answer(button, fill, null, null));
        // Only starts a chain when none is running. Answers added while polling are picked up by
        // the chain already in progress.
        if (!polling) { polling = true; Platform.runLater(AtsFx::poll); }
    }

    /** Acts on the next shown window (not a dialog) with this title. */
    static void onStage(String title, Consumer<Stage> action) {
        answers.add(new Answer(null, null, title, action));
        if (!polling) { polling = true; Platform.runLater(AtsFx::poll); }
    }

    /**
     * Tests assert this is false at the end to prove that every queued answer was consumed.
     */
    static boolean pendingAnswers() { return !answers.isEmpty(); }

    private static void poll() {
        if (answers.isEmpty()) { polling = false; return; }
        // Scheduled first, so dialogs opened by this answer's action are answered too.
        Platform.runLater(AtsFx::poll);
        // A handler that throws is caught here so the poll chain keeps going. Its exception is
        // kept in failures for the test to assert on.
        try { answerShownWindow(); } catch (Throwable failure) { failures.add(failure); failure.printStackTrace(); }
    }

    /**
     * Handles at most one answer per call. It walks a copy of the window list because firing a
     * button can open or close windows while the loop runs.
     */
    private static void answerShownWindow() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (!window.isShowing() || window.getScene() == null) continue;
            // In window mode, windows are skipped until one is a Stage with the exact title. If
            // none matches yet, the answer stays queued for a later poll.
            if (answers.peek().stageTitle() != null) {
                if (window instanceof Stage stage && answers.peek().stageTitle().equals(stage.getTitle())) {
                    answers.poll().onStage().accept(stage);
                    break;
                }
                continue;
            }
            DialogPane pane = find(window.getScene().getRoot(), DialogPane.class);
            // Skips windows that hold no DialogPane and panes that were already answered.
            if (pane == null || !answered.add(pane)) continue;
            Answer answer = answers.poll();
            // A dialog without header text is recorded as "null | ...", and tests use that prefix
            // to recognise it.
            seen.add(pane.getHeaderText() + " | " + pane.getContentText());
            if (answer.fill() != null) answer.fill().accept(pane);
            // Matches either the button text or the ButtonData name, such as "OK_DONE" or
            // "CANCEL_CLOSE". If nothing matches, the answer is still consumed but no button is
            // fired.
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(answer.button()) || type.getButtonData().name().equals(answer.button())) {
                    ((Button) pane.lookupButton(type)).fire();
                    break;
                }
            }
            break;
        }
    }

    /**
     * Fires the first Button, in tree order, whose text equals the given text. It fails with an
     * AssertionError when there is none.
     */
    static void press(Parent root, String text) {
        Button button = findAll(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text));
        button.fire();
    }

    /**
     * Searches the items of every MenuButton under root and fires the first item whose text
     * matches.
     */
    static void menu(Parent root, String text) {
        for (MenuButton menu : findAll(root, MenuButton.class))
            for (MenuItem item : menu.getItems())
                if (text.equals(item.getText())) { item.fire(); return; }
        throw new AssertionError("No menu item " + text);
    }

    /**
     * Fields come back in depth-first tree order, which is what tests rely on when they pick
     * fields by index.
     */
    static List<TextField> textFields(DialogPane pane) {
        return findAll(pane.getContent(), TextField.class);
    }

    /**
     * Returns the first match in pre-order, or null when there is none.
     */
    static <T> T find(Node root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.getFirst();
    }

    static <T> List<T> findAll(Node root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    /**
     * Adds the node before visiting its descendants. Tab, TitledPane and ScrollPane contents are
     * visited explicitly, so content held through those properties is searched as well as the
     * plain child list.
     */
    private static <T> void collect(Node node, Class<T> type, List<T> out) {
        if (node == null) return;
        if (type.isInstance(node)) out.add(type.cast(node));
        if (node instanceof javafx.scene.control.TabPane tabs) tabs.getTabs().forEach(tab -> collect(tab.getContent(), type, out));
        if (node instanceof javafx.scene.control.TitledPane titled) collect(titled.getContent(), type, out);
        if (node instanceof javafx.scene.control.ScrollPane scroll) collect(scroll.getContent(), type, out);
        if (node instanceof Parent parent) parent.getChildrenUnmodifiable().forEach(child -> collect(child, type, out));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    @SuppressWarnings("unchecked")
    static <T> T invoke(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return (T) method.invoke(target);
    }
}

/*
 * Gives tests one JavaFX toolkit per JVM and a way to run code on its thread from a test thread,
 * blocking until the result or the failure comes back. The finders walk a node tree by hand: for
 * scroll, titled, tab, split and dialog panes they follow the content, which appears among a
 * pane's children only once skins exist, and they collect nodes of a given type that match a
 * predicate. waitUntil polls a condition on the FX thread for UI work that finishes later.
 */
package com.pritelor.taxengine.testsupport;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the JavaFX toolkit once per test JVM, runs work on its thread, and finds the nodes of a
 * view (run the finders on the FX thread).
 */
public final class FxTestSupport {
    /**
     * Read and written only inside the synchronized start, under the class lock.
     */
    private static boolean started;

    private FxTestSupport() {}

    public static synchronized void start() {
        if (started) return;
        try {
            // startup throws IllegalStateException when the toolkit is already running, and that
            // case is caught below.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
            // Another test class of this JVM started it first.
        }
        // Keeps the toolkit alive after the last window closes, so later tests can still use it.
        Platform.setImplicitExit(false);
        started = true;
    }

    /**
     * Queues the work with runLater and waits up to 60 seconds; a failure in the work comes back
     * wrapped in ExecutionException, and a timeout as TimeoutException. Calling it on the FX
     * thread itself would block that thread while the queued work waits behind it.
     */
    public static <T> T call(Callable<T> work) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Catches Throwable so assertion errors thrown on the FX thread also reach the waiting
            // caller.
            try { result.complete(work.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(ThrowingRunnable work) throws Exception {
        // Turns a void action into a call with a null result.
        call(() -> { work.run(); return null; });
    }

    /**
     * Depth-first: each node is tested before its contents, and containers are walked in their own
     * order.
     */
    public static <T extends Node> List<T> all(Node root, Class<T> type, java.util.function.Predicate<T> match) {
        List<T> out = new ArrayList<>();
        collect(root, type, match, out);
        return out;
    }

    public static <T extends Node> T first(Node root, Class<T> type, java.util.function.Predicate<T> match) {
        List<T> found = all(root, type, match);
        // Fails with an AssertionError naming the type when nothing matches; otherwise the first
        // match in walk order is returned.
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " found");
        return found.getFirst();
    }

    public static Button button(Node root, String text) {
        // The button text must match exactly.
        return first(root, Button.class, b -> text.equals(b.getText()));
    }

    private static <T extends Node> void collect(Node node, Class<T> type, java.util.function.Predicate<T> match, List<T> out) {
        // Null occurs for a pane with no content and for a button type that lookupButton cannot
        // resolve.
        if (node == null) return;
        if (type.isInstance(node) && match.test(type.cast(node))) out.add(type.cast(node));
        // Only one branch is followed per node: the first matching pane type decides, and the
        // children of a Parent are walked only for nodes that are none of these panes, so a
        // TitledPane's header is not searched.
        if (node instanceof TitledPane pane) collect(pane.getContent(), type, match, out);
        else if (node instanceof ScrollPane pane) collect(pane.getContent(), type, match, out);
        else if (node instanceof TabPane pane) for (Tab tab : pane.getTabs()) collect(tab.getContent(), type, match, out);
        else if (node instanceof SplitPane pane) for (Node item : pane.getItems()) collect(item, type, match, out);
        else if (node instanceof DialogPane pane) {
            collect(pane.getContent(), type, match, out);
            // Dialog buttons sit outside the content, so each button type is resolved to its
            // button node.
            for (ButtonType buttonType : pane.getButtonTypes()) collect(pane.lookupButton(buttonType), type, match, out);
        } else if (node instanceof Parent parent) for (Node child : parent.getChildrenUnmodifiable()) collect(child, type, match, out);
    }

    /** Polls the FX thread until the condition holds. */
    public static void waitUntil(FxCondition condition) throws Exception {
        // Up to 300 checks 100 ms apart, about 30 seconds in all, each run on the FX thread
        // through call.
        for (int i = 0; i < 300; i++) {
            if (call(condition::test)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condition not reached");
    }

    public static String texts(Node root) {
        StringBuilder sb = new StringBuilder();
        // Each Labeled text on its own line in walk order; a null text is appended as the word
        // null.
        for (Labeled l : all(root, Labeled.class, x -> true)) sb.append(l.getText()).append('\n');
        return sb.toString();
    }

    /**
     * Lets run accept lambdas that throw checked exceptions.
     */
    public interface ThrowingRunnable { void run() throws Exception; }

    /**
     * A condition for waitUntil that may throw.
     */
    public interface FxCondition { boolean test() throws Exception; }
}

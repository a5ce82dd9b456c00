package com.pritelor.taxengine.testsupport;

import javafx.application.Platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Starts the JavaFX toolkit once per test JVM and runs work on its thread. */
public final class FxTestSupport {
    private static boolean started;

    private FxTestSupport() {}

    public static synchronized void start() {
        if (started) return;
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
            // Another test class of this JVM started it first.
        }
        Platform.setImplicitExit(false);
        started = true;
    }

    public static <T> T call(Callable<T> work) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { result.complete(work.call()); } catch (Throwable t) { result.completeExceptionally(t); }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(ThrowingRunnable work) throws Exception {
        call(() -> { work.run(); return null; });
    }

    public interface ThrowingRunnable { void run() throws Exception; }
}

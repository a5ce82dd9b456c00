/*
 * Hooks into the global JavaFX window list so that secondary Stages are resized and centered just
 * before they show. install registers a listener that passes each added window to configure, which
 * attaches a WINDOW_SHOWING handler once per stage; that handler clears full-screen, adds
 * Escape-to-close and computes bounds from the stage's natural size, its owner and the visible
 * screen area. Weak sets track configured windows and scenes so closed ones can be collected, and
 * the primary stage is left untouched.
 */
package com.pritelor.taxengine.core.ui;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Centralized JavaFX window polish for secondary windows.
 *
 * <p>All secondary windows open with a predictable, non-maximized bounds policy. Large dialogs
 * may still be resized locally by the user, but their initial size is always limited to the
 * visible screen area.</p>
 */
public final class ResponsiveWindowGuard {
    private static final double LARGE_WIDTH = 760;
    private static final double LARGE_HEIGHT = 560;
    private static final double STANDARD_EDITOR_WIDTH = 1040;
    private static final double STANDARD_EDITOR_HEIGHT = 650;

    private static final Set<Window> CONFIGURED = Collections.newSetFromMap(new WeakHashMap<>());
    /** Scenes that already carry the Escape filter, so each scene gets it only once. */
    private static final Set<Scene> ESCAPE_SCENES = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Doubles as the installed flag: once set, later install calls return without replacing
     * primary or adding a second listener.
     */
    private static ListChangeListener<Window> listener;
    private static Stage primary;

    private ResponsiveWindowGuard() { }

    public static synchronized void install(Stage primaryStage) {
        if (listener != null) return;
        primary = primaryStage;
        listener = change -> {
            while (change.next()) {
                if (!change.wasAdded()) continue;
                change.getAddedSubList().forEach(ResponsiveWindowGuard::configure);
            }
        };
        Window.getWindows().addListener(listener);
        // Windows created before install never fire the listener, so the current list is
        // configured directly.
        Window.getWindows().forEach(ResponsiveWindowGuard::configure);
    }

    private static void configure(Window window) {
        // Skips non-Stage windows, the primary stage and any window already in CONFIGURED, so the
        // handler is added only once per stage.
        if (!(window instanceof Stage stage) || window == primary || !CONFIGURED.add(window)) return;
        stage.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> adjustBeforeShow(stage));
    }

    private static void adjustBeforeShow(Stage stage) {
        if (stage == null) return;
        stage.setFullScreen(false);
        stage.setResizable(true);
        installEscapeToClose(stage);

        // Maximized windows keep their bounds.
        if (stage.isMaximized()) return;

        Window owner = stage.getOwner() != null ? stage.getOwner() : primary;
        Rectangle2D area = screenArea(owner);
        // Sizing to the scene first makes getWidth and getHeight report the content's preferred
        // size before any limits apply.
        try { if (stage.getScene() != null) stage.sizeToScene(); } catch (Exception ignored) { }

        double naturalWidth = Double.isNaN(stage.getWidth()) ? 1 : Math.max(1, stage.getWidth());
        double naturalHeight = Double.isNaN(stage.getHeight()) ? 1 : Math.max(1, stage.getHeight());
        // After NaN is mapped to 1, a width or height of 2 or less is treated as unset and
        // replaced by the scene's size.
        if (naturalWidth <= 2 && stage.getScene() != null) naturalWidth = Math.max(1, stage.getScene().getWidth());
        if (naturalHeight <= 2 && stage.getScene() != null) naturalHeight = Math.max(1, stage.getScene().getHeight());
        boolean large = naturalWidth >= LARGE_WIDTH || naturalHeight >= LARGE_HEIGHT;
        boolean dialogWindow = stage.getScene() != null && stage.getScene().getRoot() instanceof DialogPane;
        if (large) prepareLargeContent(stage);

        // Large windows may use 92% by 88% of the screen area, others 86% by 82%.
        double maxWidth = large ? area.getWidth() * 0.92 : area.getWidth() * 0.86;
        double maxHeight = large ? area.getHeight() * 0.88 : area.getHeight() * 0.82;
        double width;
        double height;
        // On a 1366 by 728 area a large dialog gets min(1040, 1256.72) by min(650, 640.64), that
        // is 1040 by 640.64.
        if (large && dialogWindow) {
            // Large dialogs open at the standard editor size, limited to the screen area.
            width = Math.min(STANDARD_EDITOR_WIDTH, maxWidth);
            height = Math.min(STANDARD_EDITOR_HEIGHT, maxHeight);
        } else {
            width = Math.min(Math.max(320, naturalWidth), maxWidth);
            height = Math.min(Math.max(180, naturalHeight), maxHeight);
            if (large) {
                // Large non-dialog windows are raised to at least 760 by 500 where the screen
                // allows, so a natural 700 by 600 becomes 760 by 600.
                width = Math.max(Math.min(LARGE_WIDTH, maxWidth), width);
                height = Math.max(Math.min(500, maxHeight), height);
            }
        }

        // Lowers a minimum that exceeds the chosen size, capped at 640 by 420, so the stage can
        // actually take that size.
        if (stage.getMinWidth() > width) stage.setMinWidth(Math.min(640, width));
        if (stage.getMinHeight() > height) stage.setMinHeight(Math.min(420, height));

        // Centers on the owner only when it is showing with a real size; otherwise centers on the
        // screen area, then clamps back inside it.
        boolean ownerReady = owner != null && owner.isShowing() && owner.getWidth() > 0 && owner.getHeight() > 0;
        double x = ownerReady ? owner.getX() + (owner.getWidth() - width) / 2.0
                : area.getMinX() + (area.getWidth() - width) / 2.0;
        double y = ownerReady ? owner.getY() + (owner.getHeight() - height) / 2.0
                : area.getMinY() + (area.getHeight() - height) / 2.0;
        x = clamp(x, area.getMinX(), area.getMaxX() - width);
        y = clamp(y, area.getMinY(), area.getMaxY() - height);

        // Apply the resolved geometry before the window is shown.
        stage.setX(x);
        stage.setY(y);
        stage.setWidth(width);
        stage.setHeight(height);
    }

    private static void installEscapeToClose(Stage stage) {
        Scene scene = stage.getScene();
        if (scene == null || !ESCAPE_SCENES.add(scene)) return;
        // A scene-level filter sees Escape before focused controls can consume it.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stage.close();
                event.consume();
            }
        });
    }

    private static void prepareLargeContent(Window window) {
        Scene scene = window.getScene();
        if (scene == null) return;
        Parent root = scene.getRoot();
        if (root instanceof Region rootRegion) rootRegion.setMinSize(0, 0);

        if (root instanceof DialogPane dialogPane) {
            dialogPane.setMinSize(0, 0);
            Node content = dialogPane.getContent();
            if (content instanceof Region contentRegion) contentRegion.setMinSize(0, 0);
            // Once wrapped, the content is a ScrollPane, so later showings do not wrap it again.
            if (content != null && !(content instanceof ScrollPane)) {
                ScrollPane scroll = new ScrollPane(content);
                scroll.setFitToWidth(true);
                scroll.setPannable(true);
                scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                dialogPane.setContent(scroll);
            }
        }
    }

    private static Rectangle2D screenArea(Window owner) {
        if (owner != null) {
            // Uses the first screen overlapping the owner's bounds, falling back to the primary
            // screen when there is no owner or no overlap.
            ObservableList<Screen> screens = Screen.getScreensForRectangle(owner.getX(), owner.getY(),
                    Math.max(1, owner.getWidth()), Math.max(1, owner.getHeight()));
            if (!screens.isEmpty()) return screens.get(0).getVisualBounds();
        }
        return Screen.getPrimary().getVisualBounds();
    }

    private static double clamp(double value, double min, double max) {
        // When the window is wider or taller than the area, max falls below min and the window is
        // pinned to the left or top edge.
        if (max < min) return min;
        return Math.max(min, Math.min(value, max));
    }
}

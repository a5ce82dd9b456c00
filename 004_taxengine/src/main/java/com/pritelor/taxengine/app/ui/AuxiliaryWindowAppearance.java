package com.pritelor.taxengine.app.ui;

import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Applies the classic modular-workspace styling and zoom factor to auxiliary windows and dialogs. */
public final class AuxiliaryWindowAppearance {
    /**
     * Weakly held so closed windows can be reclaimed; Window keeps identity equals, so each instance registers once.
     */
    private static final Set<Window> watched = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds the Scale added to each dialog's DialogPane. The entry is dropped when the stage
     * hides.
     */
    private static final Map<Window, Scale> dialogs = new IdentityHashMap<>();
    private static Stage primary;
    private static boolean installed;
    private static boolean classic;
    private static double zoom = 1.0;
    private static final String STYLE = "/com/pritelor/taxengine/zc-classic.css";

    private AuxiliaryWindowAppearance() {}

    /** Installs the window listeners once and records the primary workspace stage. */
    public static void install(Stage main, double initialZoom, boolean initialClassic) {
        primary = main;
        zoom = normalize(initialZoom);
        classic = initialClassic;
        if (!installed) {
            installed = true;
            Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                while (change.next()) if (change.wasAdded()) for (Window w : change.getAddedSubList()) watch(w);
            });
        }
        // Picks up windows that were already open before install.
        for (Window w : Window.getWindows()) watch(w);
    }

    private static void watch(Window w) {
        if (w == primary) return;
        if (!(w instanceof Stage stage)) return;
        // A false return means the stage is already watched, which prevents duplicate listeners.
        if (!watched.add(w)) return;
        stage.showingProperty().addListener((obs, was, now) -> {
            // Deferred to a later FX turn so the scene content is in place when styled.
            if (now) Platform.runLater(() -> configure(stage)); else {
                Scale old = dialogs.remove(stage);
                if (old != null && stage.getScene() != null && stage.getScene().getRoot() != null) stage.getScene().getRoot().getTransforms().remove(old);
            }
        });
        stage.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null && stage.isShowing()) Platform.runLater(() -> configure(stage));
        });
        if (stage.isShowing()) Platform.runLater(() -> configure(stage));
    }

    private static void configure(Stage stage) {
        // The stage may have hidden before the deferred call runs.
        if (stage == primary || !stage.isShowing()) return;
        Scene scene = stage.getScene();
        if (scene == null || scene.getRoot() == null) return;
        Parent root = scene.getRoot();
        URL styleUrl = AuxiliaryWindowAppearance.class.getResource(STYLE);
        if (styleUrl != null) {
            String url = styleUrl.toExternalForm();
            // Checked first so repeated configure calls do not stack the stylesheet.
            if (!scene.getStylesheets().contains(url)) scene.getStylesheets().add(url);
        } else {
            System.err.println("PRITELOR GESTION 360: recurso visual ausente: " + STYLE);
        }
        if (root instanceof DialogPane dialog) {
            // Native JavaFX dialogs do not pass through the main workspace host.
            // Therefore the theme class and the zoom control must be applied
            // to the dialog root itself, not only to a child panel.
            applyClassic(dialog);
            Scale scale = dialogs.computeIfAbsent(stage, k -> {
                Scale tr = new Scale(1, 1, 0, 0);
                dialog.getTransforms().add(tr);
                return tr;
            });
            scale.setX(zoom);
            scale.setY(zoom);
        } else if (root instanceof ControlledZoomHost host) {
            host.setZoom(zoom);
            if (!host.getChildren().isEmpty()) applyClassic(host.getChildren().get(0));
        } else if (root instanceof Region region) {
            // A plain Region root is wrapped once. Later calls take the ControlledZoomHost branch.
            ControlledZoomHost host = new ControlledZoomHost(region, zoom);
            scene.setRoot(host);
            applyClassic(region);
        } else {
            applyClassic(root);
        }
    }

    private static void applyClassic(Node node) {
        // Removing first prevents a duplicate class and clears it when the classic profile is off.
        node.getStyleClass().remove("zc-classic");
        if (classic) node.getStyleClass().add("zc-classic");
    }

    /** Propagates a visual profile change to every auxiliary window already open. */
    public static void changeTheme(boolean selected) {
        classic = selected;
        for (Window w : Window.getWindows()) if (w != primary && w instanceof Stage s && s.isShowing()) configure(s);
    }

    /** Applies the controlled zoom factor to every auxiliary window already open. */
    public static void changeZoom(double requested) {
        zoom = normalize(requested);
        for (Window w : Window.getWindows()) if (w != primary && w instanceof Stage s && s.isShowing()) configure(s);
    }

    /**
     * Clamps to 0.8–1.20, so 1.5 becomes 1.20 and 0.5 becomes 0.8. NaN or infinity becomes 1.0.
     */
    private static double normalize(double z) { return Double.isFinite(z) ? Math.max(0.8, Math.min(1.20, z)) : 1.0; }
}

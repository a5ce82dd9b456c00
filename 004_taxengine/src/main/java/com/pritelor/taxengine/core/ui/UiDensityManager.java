/*
 * Stores the chosen interface density in per-user Java Preferences and turns it into CSS style
 * classes on a root node.
 */
package com.pritelor.taxengine.core.ui;

import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.scene.Node;

/** Preferencia local de densidad visual de la interfaz. */
public final class UiDensityManager {
    private UiDensityManager() { }

    public enum Density {
        AUTO("Automática"),
        COMPACT("Compacta"),
        STANDARD("Estándar"),
        SPACIOUS("Amplia");

        private final String label;
        Density(String label) { this.label = label; }
        public String label() { return label; }
    }

    private static final Preferences PREFS = Preferences.userNodeForPackage(UiDensityManager.class);
    private static final String KEY = "uiDensity";

    public static Density current() {
        // The stored text is trimmed and uppercased before valueOf, so "compact" still matches;
        // anything unknown yields AUTO.
        String raw = PREFS.get(KEY, Density.AUTO.name());
        try { return Density.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { return Density.AUTO; }
    }

    /**
     * Null is stored as AUTO.
     */
    public static void save(Density density) { PREFS.put(KEY, (density == null ? Density.AUTO : density).name()); }

    public static void apply(Node root, boolean automaticCompact) {
        if (root == null) return;
        // Removing every density class first keeps repeated apply calls from stacking classes left
        // by earlier settings.
        root.getStyleClass().removeAll("density-auto", "density-compact", "density-standard", "density-spacious", "compact-ui", "compact-height");
        Density d = current();
        switch (d) {
            case COMPACT -> root.getStyleClass().addAll("density-compact", "compact-ui", "compact-height");
            case STANDARD -> root.getStyleClass().add("density-standard");
            case SPACIOUS -> root.getStyleClass().add("density-spacious");
            // AUTO adds the compact classes only when the caller passes automaticCompact, so each
            // call site decides the automatic case.
            case AUTO -> {
                root.getStyleClass().add("density-auto");
                if (automaticCompact) root.getStyleClass().addAll("compact-ui", "compact-height");
            }
        }
    }
}

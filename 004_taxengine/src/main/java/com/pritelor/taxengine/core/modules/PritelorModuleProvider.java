package com.pritelor.taxengine.core.modules;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * What a module's entry class offers the host: its identity, its view and the lifecycle hooks
 * Gestion360Workspace calls while the module is open.
 */
public interface PritelorModuleProvider {
    String moduleId();
    String name();
    String version();
    String licenseCode();
    Node createView(Stage ownerStage);
    void onOpen();
    /** Asked before the host leaves the module or closes; true lets it go. */
    default boolean canNavigateAway() { return true; }
    void dispose();
    /** Called by the host when the module is left; by default the provider is disposed. */
    default void releaseHeavyData() { dispose(); }
}

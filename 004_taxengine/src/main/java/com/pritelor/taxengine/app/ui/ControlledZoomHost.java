/*
 * Hosts one region under a scale transform and lays it out at the host size divided by the zoom,
 * so once scaled it exactly fills the host. A clip bound to the host size hides anything drawn
 * past its edges.
 */
package com.pritelor.taxengine.app.ui;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

/** Controlled zoom host that scales the workspace while keeping it sized to the available area. */
public final class ControlledZoomHost extends Pane {
    private final Region workspace;
    private final Scale transform = new Scale(1.0, 1.0, 0.0, 0.0);
    private final Rectangle clipRegion = new Rectangle();
    private double zoom = 1.0;

    public ControlledZoomHost(Region workspace, double initialZoom) {
        this.workspace = workspace;
        getChildren().add(workspace);
        workspace.getTransforms().add(transform);
        clipRegion.widthProperty().bind(widthProperty());
        clipRegion.heightProperty().bind(heightProperty());
        setClip(clipRegion);
        setZoom(initialZoom);
    }

    public void setZoom(double factor) {
        // Non-finite or out-of-range factors are ignored and keep the current zoom; a factor equal
        // within 0.00001 skips the relayout.
        if (!Double.isFinite(factor) || factor < 0.80 || factor > 1.20) return;
        if (Math.abs(factor - zoom) < 0.00001) return;
        zoom = factor;
        transform.setX(factor);
        transform.setY(factor);
        requestLayout();
    }

    public double getZoom() { return zoom; }

    @Override
    protected void layoutChildren() {
        // A 1200-wide host at zoom 1.2 lays the workspace out 1000 wide, which scales back to
        // 1200. Resizing only on a difference above half a pixel avoids repeated relayouts.
        double width = Math.max(1.0, getWidth() / zoom);
        double height = Math.max(1.0, getHeight() / zoom);
        if (Math.abs(workspace.getLayoutBounds().getWidth() - width) > 0.5
                || Math.abs(workspace.getLayoutBounds().getHeight() - height) > 0.5) {
            workspace.resizeRelocate(0, 0, width, height);
        }
    }
}

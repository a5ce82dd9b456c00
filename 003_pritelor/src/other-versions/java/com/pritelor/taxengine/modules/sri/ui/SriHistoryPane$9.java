/*
 * Untyped cell that prints a Number with two decimals and a dot separator whatever the default
 * locale, so 1234.5 becomes 1234.50; empty rows show blank.
 */
package com.pritelor.taxengine.modules.sri.ui;

import java.util.Locale;

import javafx.scene.control.TableCell;

class SriHistoryPane$9 extends TableCell {
    SriHistoryPane$9(SriHistoryPane pane) {
        super();
    }

    /**
     * Formatea montos con punto decimal invariante y celda vacía sin datos.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? "" : String.format(Locale.US, "%.2f", ((Number) item).doubleValue()));
    }
}

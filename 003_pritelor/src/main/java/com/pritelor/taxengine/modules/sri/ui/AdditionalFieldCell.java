/*
 * Value cell for SriAdditionalField rows that shows the text through one Label, wrapped and capped
 * at 860 pixels, so long values break across lines instead of overflowing.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

class AdditionalFieldCell extends TableCell<SriAdditionalField, String> {
    private final Label label = new Label();

    /**
     * Inicializa la celda de valor y el ajuste visual de texto.
     */
    {
        label.setWrapText(true);
        label.setMaxWidth(860);
    }

    AdditionalFieldCell(SriHistoryPane pane) {
        super();
    }

    /**
     * Muestra el valor largo con ajuste de línea dentro de la celda.
     */
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Clears both graphic and text so a reused cell never shows a stale value.
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            return;
        }
        label.setText(item);
        setGraphic(label);
        setText(null);
    }
}

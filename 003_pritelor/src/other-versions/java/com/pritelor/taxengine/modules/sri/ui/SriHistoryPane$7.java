/*
 * Value cell for SriAdditionalField rows that wraps text at 760 pixels. Each cell creates its
 * Label once and each update only swaps the label's text, so scrolling creates no new nodes.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.extractor.SriAdditionalField;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

class SriHistoryPane$7 extends TableCell<SriAdditionalField, String> {
    private final Label label = new Label();

    /**
     * Inicializa la celda de valor y el ajuste visual de texto.
     */
    {
        label.setWrapText(true);
        label.setMaxWidth(760);
    }

    SriHistoryPane$7(SriHistoryPane pane) {
        super();
    }

    /**
     * Actualiza el contenido conforme JavaFX recicla la celda.
     * Usa Label con wrapText para que el valor largo no sobresalga
     * de los límites de la celda.
     */
    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            return;
        }
        label.setText(item);
        // Text is set to null so only the label renders and the value never appears twice.
        setGraphic(label);
        setText(null);
    }
}

/*
 * Styles each history-table row from its ValueList. When buildRiskEntry returns a CompanyIssue for
 * the row's values, the row gets the alert colours and a tooltip with the reason; otherwise it is
 * reset to default.
 */
package com.pritelor.taxengine.modules.sri.ui;

import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;

class RucTableRow extends TableRow<SriHistoryPane.ValueList> {
    RucTableRow(SriHistoryPane pane) {
        super();
    }

    /**
     * Resalta en naranja los contribuyentes marcados como alerta en el historial.
     */
    @Override
    protected void updateItem(SriHistoryPane.ValueList item, boolean empty) {
        super.updateItem(item, empty);
        // JavaFX reuses rows, so style and tooltip are cleared here; a recycled row would
        // otherwise keep the previous item's alert.
        if (empty || item == null) {
            setStyle("");
            setTooltip(null);
            return;
        }
        SriHistoryPane.CompanyIssue issue = SriHistoryPane.buildRiskEntry(item.values());
        if (issue != null) {
            setStyle("-fx-background-color: #fff0d8; -fx-text-fill: #773900;");
            setTooltip(new Tooltip("ALERTA SRI: " + issue.reason() + ". Revisar las facturas de este contribuyente."));
            return;
        }
        setStyle("");
        setTooltip(null);
    }
}

/*
 * Styles each retention-table row from the status of its voucher. A voucher that is not complete
 * (pending code, support document or review) gets the alert colours and a tooltip with its status;
 * otherwise the row is reset to default.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.reports.SriRetentionReportRow;

import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;

class RetentionTableRow extends TableRow<SriRetentionReportRow> {
    private final SriHistoryPane pane;

    RetentionTableRow(SriHistoryPane pane) {
        super();
        this.pane = pane;
    }

    /**
     * Resalta las retenciones pendientes de código, sustento o revisión.
     */
    @Override
    protected void updateItem(SriRetentionReportRow item, boolean empty) {
        super.updateItem(item, empty);
        // Rows are reused, so style and tooltip are cleared for empty rows.
        if (empty || item == null) {
            setStyle("");
            setTooltip(null);
            return;
        }
        String status = pane.computeDocumentStatus(item.documentId());
        if (!SriHistoryPane.RETENTION_STATUS_COMPLETE.equals(status)) {
            setStyle("-fx-background-color: #fff0d8; -fx-text-fill: #773900;");
            setTooltip(new Tooltip(status));
            return;
        }
        setStyle("");
        setTooltip(null);
    }
}

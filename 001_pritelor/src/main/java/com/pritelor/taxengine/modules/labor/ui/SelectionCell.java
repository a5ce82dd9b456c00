/*
 * Shows a checkbox per employee row, writing clicks into the pane's shared markedIds set and
 * reading that set back on each update.
 */
package com.pritelor.taxengine.modules.labor.ui;

import com.pritelor.taxengine.modules.labor.service.LaborRepository;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/**
 * Checkbox cell that keeps its check state in sync with
 * {@link LaborWorkspacePane#markedIds}.
 */
final class SelectionCell extends TableCell<LaborRepository.Employee, LaborRepository.Employee> {

    private final CheckBox cb = new CheckBox();
    private final LaborWorkspacePane pane;

    SelectionCell(LaborWorkspacePane pane) {
        Objects.requireNonNull(pane);
        this.pane = pane;
        // One checkbox serves the cell for its lifetime, so getItem is read at click time to act
        // on the current row.
        cb.setOnAction((ActionEvent e) -> {
            LaborRepository.Employee emp = getItem();
            if (emp == null) {
                return;
            }
            if (cb.isSelected()) {
                pane.markedIds.add(emp.nationalId());
            } else {
                pane.markedIds.remove(emp.nationalId());
            }
        });
    }

    @Override
    protected void updateItem(LaborRepository.Employee item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        // Cells are recycled, so the check is reset from the set each update; otherwise another
        // row's state would carry over.
        cb.setSelected(pane.markedIds.contains(item.nationalId()));
        setGraphic(cb);
    }
}

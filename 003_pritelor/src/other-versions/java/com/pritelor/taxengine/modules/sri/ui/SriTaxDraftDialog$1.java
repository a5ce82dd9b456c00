/*
 * Runs the 104 layout preparation off the UI thread for the first draft in the shared array. It
 * returns the draft, its snapshot and the time taken.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.extractor.SriForm104LayoutService;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;

import java.util.Map;

import javafx.concurrent.Task;

/**
 * Prepara en segundo plano el snapshot del layout del 104 y mide cuánto tarda.
 */
class SriTaxDraftDialog$1 extends Task<SriTaxDraftDialog.PreparedDraft> {
    /**
     * One-slot holder; only index 0 is read, and only when call runs.
     */
    final SriTaxDraftService.Draft104Data[] draftData;
    final Map valueMap;

    SriTaxDraftDialog$1(SriTaxDraftService.Draft104Data[] draftData, Map valueMap) {
        super();
        this.draftData = draftData;
        this.valueMap = valueMap;
    }

    @Override
    protected SriTaxDraftDialog.PreparedDraft call() throws Exception {
        long started = System.nanoTime();
        SriForm104LayoutService.Snapshot snapshot = SriTaxDraftDialog.form104LayoutService.prepare(draftData[0], valueMap);
        // Nanoseconds divided by 1,000,000 give whole milliseconds, truncated, so 2,500,000 ns
        // becomes 2.
        return new SriTaxDraftDialog.PreparedDraft(draftData[0], snapshot, (System.nanoTime() - started) / 1_000_000L);
    }
}

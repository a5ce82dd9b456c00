/*
 * Writes the 104 file to path from the first draft. It reuses the cached snapshot when its source
 * map matches the current one, otherwise it prepares a new snapshot, then passes the snapshot
 * values and the map's keys to generate104.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.extractor.SriForm104LayoutService;
import com.pritelor.taxengine.modules.sri.extractor.SriTaxDraftService;

import java.nio.file.Path;
import java.util.Map;

import javafx.concurrent.Task;

/**
 * Genera el archivo del 104, reutilizando el snapshot previo si los valores no cambiaron.
 */
class SriTaxDraftDialog$3 extends Task<Path> {
    /**
     * One-slot holders, read only at index 0 when call runs.
     */
    final SriForm104LayoutService.Snapshot[] snapshots;
    final Map[] valueMaps;
    final Map valueMap;
    final SriTaxDraftService.Draft104Data[] datas;
    final Path path;

    SriTaxDraftDialog$3(SriForm104LayoutService.Snapshot[] snapshots, Map[] valueMaps, Map valueMap,
            SriTaxDraftService.Draft104Data[] datas, Path path) {
        super();
        this.snapshots = snapshots;
        this.valueMaps = valueMaps;
        this.valueMap = valueMap;
        this.datas = datas;
        this.path = path;
    }

    @Override
    protected Path call() throws Exception {
        // The cache is used only if a snapshot exists and valueMaps[0] equals the current map by
        // content; any edited value forces a fresh prepare.
        SriForm104LayoutService.Snapshot snap = snapshots[0] != null && valueMaps[0].equals(valueMap)
                ? snapshots[0]
                : SriTaxDraftDialog.form104LayoutService.prepare(datas[0], valueMap);
        return SriTaxDraftDialog.draftService.generate104(path, datas[0], snap.values(), valueMap.keySet());
    }
}

/*
 * Lists the three import choices; each constant carries a display label that toString returns, so
 * pickers show the label.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public enum SriImportMode {
    ALL_SUPPORTED("Todo compatible · XML + PDF · subcarpetas"),
    XML_ONLY("Solo XML"),
    XML_AND_PDF("XML + PDF / RIDE · PDF emitidos");
    private final String label;
    SriImportMode(String label) { this.label = label; }
    @Override public String toString() { return label; }
}

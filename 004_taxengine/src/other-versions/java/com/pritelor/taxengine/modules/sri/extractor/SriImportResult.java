/*
 * Counts from one import run; scanned() adds XML and PDF files scanned.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriImportResult(int xmlScanned, int pdfScanned, int imported, int paired, int pdfOnly, int duplicates, int ignored, int rejected) {
    public int scanned() { return xmlScanned + pdfScanned; }
}

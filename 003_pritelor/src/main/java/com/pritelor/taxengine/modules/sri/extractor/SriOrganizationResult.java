/*
 * Holds one organizeCopy run's tallies: documents seen, XML and PDF files copied, and documents
 * that failed.
 */
package com.pritelor.taxengine.modules.sri.extractor;

/**
 * Resultado de una organización copiada para archivo local.
 */
public record SriOrganizationResult(int documentCount, int xmlCopiedCount, int pdfCopiedCount, int errorCount) {
    public int documents() { return documentCount; }
    public int xmlCopied() { return xmlCopiedCount; }
    public int pdfCopied() { return pdfCopiedCount; }
    public int errors() { return errorCount; }
}

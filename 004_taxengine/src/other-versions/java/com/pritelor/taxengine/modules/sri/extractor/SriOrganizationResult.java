/*
 * Counts returned by organizeCopy: documents seen, XML and PDF copies, and errors.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriOrganizationResult(int documents, int xmlCopied, int pdfCopied, int errors) {}

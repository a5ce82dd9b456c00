/*
 * Holds one tax line of a document: its codes, rate, taxable base and tax value.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriTaxTotal(long documentId, int lineNo, String taxCode, String percentageCode,
                          double rate, double taxableBase, double value) {
}

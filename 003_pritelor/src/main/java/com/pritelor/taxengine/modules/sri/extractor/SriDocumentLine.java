/*
 * Immutable value for one item line of an SRI document, linked to its document by documentId and
 * numbered by lineNo. It carries quantity, price, discount and subtotal as doubles, together with
 * the VAT percentage code, its rate and the VAT amount.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriDocumentLine(
        long documentId, int lineNo, String mainCode, String auxiliaryCode, String description,
        double quantity, double unitPrice, double discount, double subtotal,
        String vatPercentageCode, double vatRate, double vatAmount) {
    /**
     * Derives a category label from the VAT code and rate through SriVatBreakdown.categoryLabel.
     * Nothing is cached, so each call computes it again.
     */
    public String vatCategory() {
        return SriVatBreakdown.categoryLabel(vatPercentageCode, vatRate);
    }

    public long documentId() {
        return documentId;
    }

    public int lineNo() {
        return lineNo;
    }

    public String mainCode() {
        return mainCode;
    }

    public String auxiliaryCode() {
        return auxiliaryCode;
    }

    public String description() {
        return description;
    }

    public double quantity() {
        return quantity;
    }

    public double unitPrice() {
        return unitPrice;
    }

    public double discount() {
        return discount;
    }

    public double subtotal() {
        return subtotal;
    }

    public String vatPercentageCode() {
        return vatPercentageCode;
    }

    public double vatRate() {
        return vatRate;
    }

    public double vatAmount() {
        return vatAmount;
    }
}

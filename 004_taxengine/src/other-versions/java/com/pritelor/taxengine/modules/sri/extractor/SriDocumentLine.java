/*
 * One detail line of an SRI document with item codes, quantities, amounts and VAT data;
 * vatCategory derives a label from the VAT percentage code and rate.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriDocumentLine(long documentId,int lineNo,String mainCode,String auxiliaryCode,
        String description,double quantity,double unitPrice,double discount,double subtotal,
        String vatPercentageCode,double vatRate,double vatAmount) {
    public String vatCategory(){ return SriVatBreakdown.categoryLabel(vatPercentageCode, vatRate); }
}

/*
 * One withholding line of a retention document: the supporting document's number and date, the tax
 * and retention codes, the base, percentage and retained value.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriRetentionLine(
        long id,
        long documentId,
        int lineNo,
        String supportType,
        String supportEstablishment,
        String supportIssuePoint,
        String supportSequential,
        String supportDate,
        String taxCode,
        String retentionCode,
        double baseAmount,
        double percentage,
        double retainedValue
) {
    /**
     * Codes 1, 2 and 6 map to names. Any other code, with null treated as empty, gives IMPUESTO
     * followed by the code.
     */
    public String taxName() {
        return switch (taxCode == null ? "" : taxCode) {
            case "1" -> "RENTA";
            case "2" -> "IVA";
            case "6" -> "ISD";
            default -> "IMPUESTO " + (taxCode == null ? "" : taxCode);
        };
    }
}

/*
 * Holds one retention line of a retention document, tied to its document by documentId and to the
 * supported voucher by the support fields.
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
    public String taxName() {
        // Unknown or null codes fall back to IMPUESTO plus the code, e.g. 9 gives "IMPUESTO 9".
        return switch (taxCode == null ? "" : taxCode) {
            case "1" -> "RENTA";
            case "2" -> "IVA";
            case "6" -> "ISD";
            default -> "IMPUESTO " + (taxCode == null ? "" : taxCode);
        };
    }
}

/*
 * Totals every amount column of an ATS document's purchases, sales and income-tax retentions, and
 * tallies the validation issues by severity, for a single summary record. Purchases and sales each
 * use a per-row sign, so rows whose normalized type code is "04" are subtracted rather than added.
 * Every amount goes through one lenient parser that turns missing or non-numeric text into zero,
 * so one bad field never stops the summary. The record also carries row counts, the header's
 * declared sales total for comparison elsewhere, and three derived sums.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.modules.ats.domain.AtsValidationIssue;
import com.pritelor.taxengine.modules.ats.domain.AtsXmlDocument;

import java.util.List;

import org.w3c.dom.Element;

public final class AtsSummaryService {
    /**
     * Throws when there is no document, but a null issue list only leaves the three issue counts
     * at zero.
     */
    public SummaryTotals summarize(AtsXmlDocument document, List<AtsValidationIssue> issues) {
        if (document == null) {
            throw new IllegalArgumentException("No existe un ATS activo.");
        }
        double purchaseWithoutIva = 0;
        double purchaseBase0 = 0;
        double purchaseTaxable = 0;
        double purchaseExempt = 0;
        double purchaseIce = 0;
        double purchaseIva = 0;
        double vatRet10 = 0;
        double vatRet20 = 0;
        double vatRet30 = 0;
        double vatRet50 = 0;
        double vatRet70 = 0;
        double vatRet100 = 0;
        // Each purchase adds its six base and tax amounts and six VAT retention buckets once,
        // scaled by its sign; for example, a row typed "04" with montoIva "12,00" takes 12.0 off
        // purchaseIva.
        for (Element purchase : document.purchases()) {
            double sign = documentSign(document.text(purchase, "tipoComprobante"));
            purchaseWithoutIva += sign * parseAmount(document.text(purchase, "baseNoGraIva"));
            purchaseBase0 += sign * parseAmount(document.text(purchase, "baseImponible"));
            purchaseTaxable += sign * parseAmount(document.text(purchase, "baseImpGrav"));
            purchaseExempt += sign * parseAmount(document.text(purchase, "baseImpExe"));
            purchaseIce += sign * parseAmount(document.text(purchase, "montoIce"));
            purchaseIva += sign * parseAmount(document.text(purchase, "montoIva"));
            vatRet10 += sign * parseAmount(document.text(purchase, "valRetBien10"));
            vatRet20 += sign * parseAmount(document.text(purchase, "valRetServ20"));
            // The 30 and 70 buckets read valorRetBienes and valorRetServicios, while the other
            // buckets read fields named valRet…
            vatRet30 += sign * parseAmount(document.text(purchase, "valorRetBienes"));
            vatRet50 += sign * parseAmount(document.text(purchase, "valRetServ50"));
            vatRet70 += sign * parseAmount(document.text(purchase, "valorRetServicios"));
            vatRet100 += sign * parseAmount(document.text(purchase, "valRetServ100"));
        }
        double saleWithoutIva = 0;
        double saleBase0 = 0;
        double saleTaxable = 0;
        double saleIce = 0;
        double saleIva = 0;
        double saleVatRetention = 0;
        double saleIncomeRetention = 0;
        long numericDocuments = 0;
        // The sign rule here matches documentSign, but it is written inline.
        for (Element sale : document.sales()) {
            // numeroComprobantes is added as reported, unsigned and clamped at zero, so the
            // document count can differ from the number of sale rows.
            numericDocuments += parseCount(document.text(sale, "numeroComprobantes"));
            String type = AtsCatalogService.normalizeDocumentCode(document.text(sale, "tipoComprobante"));
            double sign = "04".equals(type) ? -1 : 1;
            saleWithoutIva += sign * parseAmount(document.text(sale, "baseNoGraIva"));
            saleBase0 += sign * parseAmount(document.text(sale, "baseImponible"));
            saleTaxable += sign * parseAmount(document.text(sale, "baseImpGrav"));
            saleIce += sign * parseAmount(document.text(sale, "montoIce"));
            saleIva += sign * parseAmount(document.text(sale, "montoIva"));
            saleVatRetention += sign * parseAmount(document.text(sale, "valorRetIva"));
            saleIncomeRetention += sign * parseAmount(document.text(sale, "valorRetRenta"));
        }
        double retBase = 0;
        double retValue = 0;
        // Retention amounts are summed without any sign, whatever the type of their parent
        // document.
        for (AtsXmlDocument.RetentionRef ref : document.retentions()) {
            retBase += parseAmount(document.text(ref.retention(), "baseImpAir"));
            retValue += parseAmount(document.text(ref.retention(), "valRetAir"));
        }
        long errors = 0;
        long warnings = 0;
        long info = 0;
        if (issues != null) {
            for (AtsValidationIssue issue : issues) {
                if (issue.severity() == AtsValidationIssue.Severity.ERROR) {
                    errors++;
                } else if (issue.severity() == AtsValidationIssue.Severity.ADVERTENCIA) {
                    warnings++;
                } else {
                    info++;
                }
            }
        }
        return new SummaryTotals(
                document.purchases().size(),
                document.sales().size(),
                numericDocuments,
                document.retentions().size(),
                document.anulled().size(),
                purchaseWithoutIva,
                purchaseBase0,
                purchaseTaxable,
                purchaseExempt,
                purchaseIce,
                purchaseIva,
                vatRet10,
                vatRet20,
                vatRet30,
                vatRet50,
                vatRet70,
                vatRet100,
                saleWithoutIva,
                saleBase0,
                saleTaxable,
                saleIce,
                saleIva,
                saleVatRetention,
                saleIncomeRetention,
                retBase,
                retValue,
                parseAmount(document.header("totalVentas")),
                errors,
                warnings,
                info
        );
    }

    /**
     * Normalizes the code before comparing, so any spelling that normalizes to "04" gives -1 and
     * everything else, including null, gives +1.
     */
    private static double documentSign(String type) {
        return "04".equals(AtsCatalogService.normalizeDocumentCode(type)) ? -1 : 1;
    }

    /**
     * Accepts a decimal comma, so "12,50" gives 12.5; null, blank or unparsable text gives 0
     * instead of throwing.
     */
    private static double parseAmount(String value) {
        try {
            return Double.parseDouble((value == null ? "" : value).replace(",", "."));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Trims before parsing and clamps negatives, so " 7 " gives 7, "-3" gives 0 and "abc" or null
     * gives 0.
     */
    private static long parseCount(String value) {
        try {
            return Math.max(0, Long.parseLong((value == null ? "" : value).trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Field order must match the constructor call in summarize, since most components share the
     * double type and a swap would still compile.
     */
    public record SummaryTotals(
            int purchases,
            int sales,
            long saleDocuments,
            int retentions,
            int anulled,
            double purchaseNoObject,
            double purchaseBase0,
            double purchaseGrav,
            double purchaseExempt,
            double purchaseIce,
            double purchaseIva,
            double retVat10,
            double retVat20,
            double retVat30,
            double retVat50,
            double retVat70,
            double retVat100,
            double saleNoObject,
            double saleBase0,
            double saleGrav,
            double saleIce,
            double saleIva,
            double saleRetIva,
            double saleRetRenta,
            double airBase,
            double airRetained,
            double totalVentasHeader,
            long errors,
            long warnings,
            long info
    ) {
        /**
         * Adds all four purchase base columns, the exempt one included.
         */
        public double purchaseBaseTotal() {
            return purchaseNoObject + purchaseBase0 + purchaseGrav + purchaseExempt;
        }
        /**
         * Sales have no exempt column, so only three bases are added.
         */
        public double saleBaseTotal() { return saleNoObject + saleBase0 + saleGrav; }
        public double retVatTotal() { return retVat10 + retVat20 + retVat30 + retVat50 + retVat70 + retVat100; }
    }
}

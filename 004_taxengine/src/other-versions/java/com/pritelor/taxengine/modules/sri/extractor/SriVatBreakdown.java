/*
 * Summarizes a document's tax lines into VAT buckets by rate. from filters the lines, resolves
 * each one's rate through effectiveRate and adds its base and value to a single bucket.
 * categoryLabel and the is* helpers apply the same code and rate rules to one line, so labels
 * agree with the buckets.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.util.List;
import java.util.Locale;

public record SriVatBreakdown(double base0, double noObjectBase, double exemptBase,
                               double base5, double vat5,
                               double base8, double vat8,
                               double base12, double vat12,
                               double base15, double vat15,
                               double otherBase, double otherVat,
                               double vatTotal) {
    /**
     * Returned for null or empty input, so callers always get an instance.
     */
    public static final SriVatBreakdown ZERO = new SriVatBreakdown(0,0,0,0,0,0,0,0,0,0,0,0,0,0);

    public static SriVatBreakdown from(List<SriTaxTotal> taxes) {
        if (taxes == null || taxes.isEmpty()) return ZERO;
        double b0=0,noObj=0,ex=0,b5=0,i5=0,b8=0,i8=0,b12=0,i12=0,b15=0,i15=0,bo=0,io=0,total=0;
        for (SriTaxTotal t : taxes) {
            // Only lines whose tax code is "2" are counted; all others add nothing, not even to
            // vatTotal.
            if (!"2".equals(n(t.taxCode()))) continue;
            String code = n(t.percentageCode()).trim();
            double base = t.taxableBase(), value = t.value();
            double rate = effectiveRate(code, t.rate(), base, value);
            // vatTotal adds the value of every counted line, including code 6 and 7 lines, before
            // bucketing.
            total += value;
            // Codes 6 and 7 are checked before any rate, and the zero rate before the rate
            // matches. Rates match within 0.001, so 12.0004 lands in base12 while 12.5 goes to the
            // other buckets.
            if ("6".equals(code)) noObj += base;
            else if ("7".equals(code)) ex += base;
            else if (isZeroRate(code, rate)) b0 += base;
            else if (close(rate, 5)) { b5 += base; i5 += value; }
            else if (close(rate, 8)) { b8 += base; i8 += value; }
            else if (close(rate, 12)) { b12 += base; i12 += value; }
            else if (close(rate, 15)) { b15 += base; i15 += value; }
            else {
                // Las tarifas no reconocidas se acumulan como otras bases.
                bo += base; io += value;
            }
        }
        return new SriVatBreakdown(b0,noObj,ex,b5,i5,b8,i8,b12,i12,b15,i15,bo,io,total);
    }

    /**
     * Passes zero base and value to effectiveRate, so no rate is derived from amounts. An
     * unmatched positive rate is printed, so 7.5 gives "IVA 7.5%", and a non-positive rate with a
     * non-blank code gives the code itself. SIN CLASIFICAR is reached only with a blank code and a
     * negative rate.
     */
    public static String categoryLabel(String percentageCode, double rate) {
        String code = n(percentageCode).trim();
        if ("6".equals(code)) return "NO OBJETO DE IVA";
        if ("7".equals(code)) return "EXENTO DE IVA";
        rate = effectiveRate(code, rate, 0, 0);
        if (isZeroRate(code, rate)) return "IVA 0%";
        if (close(rate, 5)) return "IVA 5%";
        if (close(rate, 8)) return "IVA 8%";
        if (close(rate, 12)) return "IVA 12%";
        if (close(rate, 15)) return "IVA 15%";
        if (rate > 0) return "IVA " + trim(rate) + "%";
        return code.isBlank() ? "SIN CLASIFICAR" : "CÓDIGO IVA " + code;
    }

    public static boolean isNoObject(String percentageCode) { return "6".equals(n(percentageCode).trim()); }
    public static boolean isExempt(String percentageCode) { return "7".equals(n(percentageCode).trim()); }
    /**
     * Returns false for codes 6 and 7 even when targetRate is 0; otherwise it compares the
     * resolved rate within 0.001.
     */
    public static boolean isRate(String percentageCode, double actualRate, double targetRate) {
        if (isNoObject(percentageCode) || isExempt(percentageCode)) return false;
        return close(effectiveRate(n(percentageCode).trim(), actualRate, 0, 0), targetRate);
    }

    /**
     * Resolution order: codes 6, 7 and 0 always give 0; a positive explicit rate wins over the
     * code; then the fixed code-to-rate table applies; then the rate implied by value over base;
     * otherwise the explicit rate is returned unchanged. For example, code "4" with rate 0 gives
     * 15, code "4" with rate 12 gives 12, and an unknown code with base 200 and value 30 gives 15.
     */
    public static double effectiveRate(String percentageCode, double explicitRate, double taxableBase, double taxValue) {
        String code = n(percentageCode).trim();
        if ("6".equals(code) || "7".equals(code) || "0".equals(code)) return 0;
        if (explicitRate > 0.000001) return explicitRate;
        double mapped = switch (code) {
            case "2" -> 12;
            case "3" -> 14;
            case "4" -> 15;
            case "5" -> 5;
            case "8" -> 8;
            default -> -1;
        };
        if (mapped >= 0) return mapped;
        // Derivation needs both amounts to be nonzero, and the absolute ratio must be above zero
        // and below 100; otherwise the explicit rate, zero or negative at this point, is returned.
        if (Math.abs(taxableBase) > 0.000001 && Math.abs(taxValue) > 0.000001) {
            double derived = Math.abs(taxValue / taxableBase * 100);
            if (derived > 0.000001 && derived < 100) return derived;
        }
        return explicitRate;
    }

    private static boolean isZeroRate(String code, double rate) {
        // A blank code counts as zero only when its rate is near 0; any code other than "0" goes
        // on to the rate checks.
        return "0".equals(code) || (code.isBlank() && close(rate, 0));
    }
    private static boolean close(double a, double b) { return Math.abs(a-b) < 0.001; }
    private static String n(String s) { return s == null ? "" : s; }
    /**
     * Whole numbers print without decimals. Other values are formatted to two places with a dot,
     * under Locale.US, and then trailing zeros and a bare dot are stripped, so 7.5 gives "7.5" and
     * 7.25 gives "7.25".
     */
    private static String trim(double v) {
        if (Math.rint(v) == v) return Long.toString(Math.round(v));
        return String.format(Locale.US, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}

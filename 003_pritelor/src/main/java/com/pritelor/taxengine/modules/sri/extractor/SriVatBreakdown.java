/*
 * Sums a document's tax lines into fixed VAT columns. from keeps only lines with tax code "2",
 * resolves each line's rate with effectiveRate, and adds its base and value to the non-object,
 * exempt, 0%, 5%, 8%, 12%, 15% or other bucket. categoryLabel, isRate, isNoObject and isExempt
 * apply the same code and rate rules to single lines.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.util.List;
import java.util.Locale;

public record SriVatBreakdown(
        double base0,
        double noObjectBase,
        double exemptBase,
        double base5,
        double vat5,
        double base8,
        double vat8,
        double base12,
        double vat12,
        double base15,
        double vat15,
        double otherBase,
        double otherVat,
        double vatTotal
) {
    /**
     * Returned for null or empty input, so callers always get a breakdown.
     */
    public static final SriVatBreakdown ZERO = new SriVatBreakdown(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    );

    public static SriVatBreakdown from(List<SriTaxTotal> lines) {
        if (lines == null || lines.isEmpty()) {
            return ZERO;
        }

        double base0 = 0;
        double noObjectBase = 0;
        double exemptBase = 0;
        double base5 = 0;
        double vat5 = 0;
        double base8 = 0;
        double vat8 = 0;
        double base12 = 0;
        double vat12 = 0;
        double base15 = 0;
        double vat15 = 0;
        double otherBase = 0;
        double otherVat = 0;
        double vatTotal = 0;

        // vatTotal takes every tax-code-2 line, including non-object, exempt and other lines, so
        // it may differ from the sum of the per-rate VAT fields.
        for (SriTaxTotal line : lines) {
            if (!"2".equals(nullToEmpty(line.taxCode()))) {
                continue;
            }

            String code = nullToEmpty(line.percentageCode()).trim();
            double base = line.taxableBase();
            double value = line.value();
            double rate = effectiveRate(code, line.rate(), base, value);
            vatTotal += value;

            // Codes are checked before rates, so code 6 or 7 lines only ever add to a base bucket.
            if ("6".equals(code)) {
                noObjectBase += base;
            } else if ("7".equals(code)) {
                exemptBase += base;
            } else if (isZeroRate(code, rate)) {
                base0 += base;
            } else if (approxEquals(rate, 5)) {
                base5 += base;
                vat5 += value;
            } else if (approxEquals(rate, 8)) {
                base8 += base;
                vat8 += value;
            } else if (approxEquals(rate, 12)) {
                base12 += base;
                vat12 += value;
            } else if (approxEquals(rate, 15)) {
                base15 += base;
                vat15 += value;
            } else {
                otherBase += base;
                otherVat += value;
            }
        }

        return new SriVatBreakdown(
                base0, noObjectBase, exemptBase, base5, vat5,
                base8, vat8, base12, vat12, base15, vat15,
                otherBase, otherVat, vatTotal
        );
    }

    /**
     * effectiveRate gets zero base and value here, so no rate is inferred from amounts. Code "3"
     * with rate 0 gives "IVA 14%", code "9" with rate 0 gives "CÓDIGO IVA 9", and a blank code
     * with rate 0 gives "IVA 0%".
     */
    public static String categoryLabel(String code, double rate) {
        String normalizedCode = nullToEmpty(code).trim();
        if ("6".equals(normalizedCode)) return "NO OBJETO DE IVA";
        if ("7".equals(normalizedCode)) return "EXENTO DE IVA";

        double effectiveRate = effectiveRate(normalizedCode, rate, 0, 0);
        // && binds tighter than ||, so this means code "0", or a blank code with a zero rate.
        if ("0".equals(normalizedCode) || normalizedCode.isBlank() && approxEquals(effectiveRate, 0)) {
            return "IVA 0%";
        }
        if (approxEquals(effectiveRate, 5)) return "IVA 5%";
        if (approxEquals(effectiveRate, 8)) return "IVA 8%";
        if (approxEquals(effectiveRate, 12)) return "IVA 12%";
        if (approxEquals(effectiveRate, 15)) return "IVA 15%";
        if (effectiveRate > 0) return "IVA " + formatRate(effectiveRate) + "%";
        return normalizedCode.isBlank() ? "SIN CLASIFICAR" : "CÓDIGO IVA " + normalizedCode;
    }

    public static boolean isNoObject(String code) {
        return "6".equals(nullToEmpty(code).trim());
    }

    public static boolean isExempt(String code) {
        return "7".equals(nullToEmpty(code).trim());
    }

    /**
     * Non-object and exempt codes match no rate, not even 0.
     */
    public static boolean isRate(String code, double rate, double targetRate) {
        if (isNoObject(code) || isExempt(code)) {
            return false;
        }
        return approxEquals(effectiveRate(nullToEmpty(code).trim(), rate, 0, 0), targetRate);
    }

    /**
     * Resolves the rate in steps. Codes 6, 7 and 0 give 0, and a positive stated rate wins.
     * Otherwise a known percentage code supplies its rate, or else the rate is inferred from
     * value/base: code "9", rate 0, base 200, value 16 gives 8.0. When nothing applies, the stated
     * rate comes back unchanged.
     */
    public static double effectiveRate(String code, double rate, double base, double value) {
        String normalizedCode = nullToEmpty(code).trim();
        if ("6".equals(normalizedCode) || "7".equals(normalizedCode) || "0".equals(normalizedCode)) {
            return 0;
        }
        if (rate > 0.000001) {
            return rate;
        }

        // Tarifa vacía o cero: se deduce del código de porcentaje.
        double sriRate = switch (normalizedCode) {
            case "5" -> 5.0;
            case "2" -> 12.0;
            case "3" -> 14.0;
            case "4" -> 15.0;
            case "8" -> 8.0;
            default -> -1.0;
        };
        if (sriRate >= 0) {
            return sriRate;
        }

        // The absolute value lets negative amounts still yield a positive rate (base -100, value
        // -15 gives 15); results of 100 or more are rejected.
        if (Math.abs(base) > 0.000001 && Math.abs(value) > 0.000001) {
            double inferred = Math.abs(value / base * 100.0);
            if (inferred > 0.000001 && inferred < 100.0) {
                return inferred;
            }
        }

        return rate;
    }

    /**
     * Called only from from, where code is already trimmed and non-null.
     */
    private static boolean isZeroRate(String code, double rate) {
        return "0".equals(code) || code.isBlank() && approxEquals(rate, 0);
    }

    private static boolean approxEquals(double actual, double expected) {
        return Math.abs(actual - expected) < 0.001;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whole rates print without decimals (14.0 gives "14"). Other rates are rounded to two
     * decimals with trailing zeros and a bare point stripped, so 13.5 gives "13.5" and 13.456
     * gives "13.46".
     */
    private static String formatRate(double rate) {
        if (Math.rint(rate) == rate) {
            return Long.toString(Math.round(rate));
        }
        return String.format(Locale.US, "%.2f", rate).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}

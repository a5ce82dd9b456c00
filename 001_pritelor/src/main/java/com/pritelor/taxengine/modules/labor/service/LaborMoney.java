/*
 * Rounds to two decimals half-up through BigDecimal, returning zero for NaN or infinity; 2.345
 * becomes 2.35.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class LaborMoney {
    private LaborMoney() {}

    public static double round(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return 0d;
        }
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

/*
 * Bounds the user-selectable years from 2020 to one year past the current system-clock year,
 * rereading the clock on every call.
 */
package com.pritelor.taxengine.core.settings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Reglas compartidas para los a\u00f1os operativos seleccionables por el usuario. */
public final class TaxPeriodPolicy {
    public static final int HISTORICAL_START_YEAR = 2020;

    private TaxPeriodPolicy() {}

    public static List<Integer> selectableYears() {
        int current = LocalDate.now().getYear();
        List<Integer> years = new ArrayList<>();
        // With a clock year of 2025 the loop adds 2020 through 2026, seven years, and copyOf makes
        // the returned list unmodifiable.
        for (int y = HISTORICAL_START_YEAR; y <= current + 1; y++) years.add(y);
        return List.copyOf(years);
    }

    public static int currentYear() {
        return LocalDate.now().getYear();
    }

    public static int futureLimitYear() {
        return currentYear() + 1;
    }

    public static boolean selectable(int year) {
        return year >= HISTORICAL_START_YEAR && year <= futureLimitYear();
    }
}

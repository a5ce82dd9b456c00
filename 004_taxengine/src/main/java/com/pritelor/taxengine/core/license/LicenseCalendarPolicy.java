package com.pritelor.taxengine.core.license;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * All checks compare civil dates in the system default zone, so a module is enabled for whole
 * local days. Changing the system zone can move a start or end by one day.
 */
public final class LicenseCalendarPolicy {
    private LicenseCalendarPolicy() {}

    /**
     * Convierte un instante firmado a la fecha civil de uso del equipo.
     * Cada módulo se habilita/bloquea según la fecha local del día en que
     * la persona trabaja, no según la zona horaria del instante.
     */
    public static LocalDate localDate(Instant value) {
        if (value == null) return null;
        return value.atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * A null now means the current clock.
     */
    public static LocalDate today(Instant now) {
        return localDate(now == null ? Instant.now() : now);
    }

    public static LocalDate startDate(Instant notBefore) {
        return localDate(notBefore);
    }

    /** El vencimiento firmado es exclusivo; el último día vigente es el del instante anterior. */
    public static LocalDate endDateInclusive(Instant expiresAt) {
        // An expiry at local midnight that starts day D makes D minus one the last valid day.
        return expiresAt == null ? null : localDate(expiresAt.minusNanos(1L));
    }

    /**
     * A null bound is open: a null notBefore has no start limit and a null expiresAt has no end.
     */
    public static boolean active(Instant notBefore, Instant expiresAt, Instant now) {
        LocalDate d = today(now);
        LocalDate from = startDate(notBefore);
        LocalDate to = endDateInclusive(expiresAt);
        return (from == null || !d.isBefore(from))
                && (to == null || !d.isAfter(to));
    }

    public static boolean future(Instant notBefore, Instant now) {
        LocalDate from = startDate(notBefore);
        return from != null && today(now).isBefore(from);
    }

    public static boolean expired(Instant expiresAt, Instant now) {
        LocalDate to = endDateInclusive(expiresAt);
        return to != null && today(now).isAfter(to);
    }
}

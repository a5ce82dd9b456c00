/*
 * One module's code with an optional validity window, normalized and checked when it is built; the
 * three time tests pass these bounds to LicenseCalendarPolicy.
 */
package com.pritelor.taxengine.core.license;

import java.time.Instant;
import java.util.Locale;

public record ModuleEntitlement(String code, Instant notBefore, Instant expiresAt) {
    public ModuleEntitlement {
        // Trimmed and upper-cased with Locale.ROOT, so " iess_novedades " and "IESS_NOVEDADES"
        // become equal. Null turns into an empty string and is then rejected.
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        if (code.isBlank()) throw new IllegalArgumentException("Código de módulo vacío.");
        // Either bound may be null for an open end. When both are given, the start must be
        // strictly before the end, so equal instants are rejected.
        if (notBefore != null && expiresAt != null && !notBefore.isBefore(expiresAt)) {
            throw new IllegalArgumentException("Vigencia inválida para " + code);
        }
    }
    public boolean activeAt(Instant now) { return LicenseCalendarPolicy.active(notBefore, expiresAt, now); }
    public boolean futureAt(Instant now) { return LicenseCalendarPolicy.future(notBefore, now); }
    public boolean expiredAt(Instant now) { return LicenseCalendarPolicy.expired(expiresAt, now); }
}

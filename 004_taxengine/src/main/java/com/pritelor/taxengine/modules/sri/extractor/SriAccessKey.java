/*
 * Splits a 49-digit SRI access key by fixed positions into date, type code, issuer RUC,
 * environment, establishment, issue point and sequential; validShape reports whether those parts
 * were filled.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Clave de acceso del SRI de 49 dígitos, descompuesta en sus partes. */
public record SriAccessKey(String raw, LocalDate issueDate, SriDocumentType type, String issuerRuc,
                           String environment, String establishment, String issuePoint, String sequential) {
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("ddMMyyyy");
    public static SriAccessKey parse(String key) {
        String k = key == null ? "" : key.replaceAll("\\D", "");
        // After non-digits are removed, any length other than 49 yields DESCONOCIDO with empty
        // parts and a null date, keeping the stripped digits in raw.
        if (k.length() != 49) return new SriAccessKey(k, null, SriDocumentType.DESCONOCIDO, "", "", "", "", "");
        LocalDate date = null;
        // An impossible date leaves issueDate null while the other parts are still read.
        try { date = LocalDate.parse(k.substring(0,8), DMY); } catch (Exception ignored) {}
        return new SriAccessKey(k, date, SriDocumentType.fromCode(k.substring(8,10)), k.substring(10,23),
                k.substring(23,24), k.substring(24,27), k.substring(27,30), k.substring(30,39));
    }
    public boolean validShape() { return raw != null && raw.length() == 49; }
}

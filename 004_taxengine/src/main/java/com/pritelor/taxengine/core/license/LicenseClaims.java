/*
 * Holds license content and converts it to and from a canonical key=value text whose UTF-8 bytes
 * form the payload. The compact constructor normalizes both collections into sorted, unmodifiable
 * copies, so `canonicalText` emits modules and entitlements in a stable order whatever the input
 * order. `parseCanonical` is the reverse path. It splits lines, requires the mandatory keys and
 * decodes the Base64 text fields. For schema 2 and above it also rebuilds per-module entitlements,
 * giving open-ended ones to listed modules that lack their own line.
 */
package com.pritelor.taxengine.core.license;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Contenido de una licencia, con su representación canónica para firma
 * y vigencias independientes por módulo a partir del esquema 2.
 */
public record LicenseClaims(
        int schema,
        String product,
        String licenseId,
        String customerName,
        String customerTaxId,
        String deviceId,
        String packageCode,
        int maxDevices,
        Instant issuedAt,
        Instant notBefore,
        Instant expiresAt,
        Set<String> modules,
        SortedMap<String, ModuleEntitlement> entitlements) {

    public static final String PRODUCT_CODE = "PRITELOR_GESTION_360";

    /**
     * Null collections become empty. Entitlements are re-keyed by each value's own `code()`, so
     * the incoming map keys are ignored and null values are dropped. When two values share a code,
     * the later one in iteration order wins.
     */
    public LicenseClaims {
        modules = modules == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(modules));
        TreeMap<String, ModuleEntitlement> sorted = new TreeMap<>();
        if (entitlements != null) {
            entitlements.forEach((k, v) -> { if (v != null) sorted.put(v.code(), v); });
        }
        entitlements = Collections.unmodifiableSortedMap(sorted);
    }

    public boolean perpetual() { return expiresAt == null; }

    /**
     * Returns false for schema 1 and for schema 2 or later claims that carry no entitlements.
     */
    public boolean hasPerModuleValidity() { return schema >= 2 && !entitlements.isEmpty(); }

    /**
     * Lookup codes are trimmed and uppercased, matching the uppercase keys that `parseCanonical`
     * builds. Entitlements stored under other casing through the constructor are therefore not
     * found.
     */
    public Optional<ModuleEntitlement> entitlement(String code) {
        if (code == null) return Optional.empty();
        return Optional.ofNullable(entitlements.get(code.trim().toUpperCase(Locale.ROOT)));
    }

    /** Payload canónico, ordenado y con campos de texto codificados. */
    public byte[] canonicalPayload() { return canonicalText().getBytes(StandardCharsets.UTF_8); }

    /**
     * The TreeMap emits keys in alphabetical order, so the text does not depend on the order of
     * the puts below. Free-text customer fields and the entitlement block are Base64url-encoded,
     * so newlines or `=` inside them cannot break the line format. Every line, including the last,
     * ends with `\n`. `issuedAt` and `notBefore` must be non-null, since `toString` is called on
     * them.
     */
    public String canonicalText() {
        Map<String, String> values = new TreeMap<>();
        values.put("customer_name_b64", b64(customerName));
        values.put("customer_tax_id_b64", b64(customerTaxId));
        values.put("device_id", safe(deviceId));
        // Only schema 2 and above carry this key, so schema 1 payloads contain no entitlement data
        // at all.
        if (schema >= 2) values.put("entitlements_b64", b64(entitlementsText()));
        // A perpetual license writes an empty value, which `parseCanonical` reads back as null.
        values.put("expires_at", expiresAt == null ? "" : expiresAt.toString());
        values.put("issued_at", issuedAt.toString());
        values.put("license_id", safe(licenseId));
        values.put("max_devices", Integer.toString(maxDevices));
        values.put("modules", String.join(",", modules));
        values.put("not_before", notBefore.toString());
        values.put("package_code", safe(packageCode));
        values.put("product", safe(product));
        values.put("schema", Integer.toString(schema));
        StringBuilder out = new StringBuilder();
        values.forEach((k, v) -> out.append(k).append('=').append(v).append('\n'));
        return out.toString();
    }

    /**
     * Writes one line per entitlement in code order, as CODE|notBefore|expiresAt, with empty
     * fields for null instants. A module with a start but no end gives CODE|start| followed by an
     * empty field.
     */
    private String entitlementsText() {
        StringBuilder out = new StringBuilder();
        for (ModuleEntitlement e : entitlements.values()) {
            out.append(e.code()).append('|')
                    .append(e.notBefore() == null ? "" : e.notBefore()).append('|')
                    .append(e.expiresAt() == null ? "" : e.expiresAt()).append('\n');
        }
        return out.toString();
    }

    /**
     * Accepts any line separator and skips blank lines. A repeated key keeps its last value.
     * Missing or blank required keys throw IllegalArgumentException. Malformed numbers, instants
     * or Base64 make the corresponding parser throw.
     */
    public static LicenseClaims parseCanonical(String text) {
        Map<String, String> p = new HashMap<>();
        for (String line : text.split("\\R")) {
            if (line.isBlank()) continue;
            int pos = line.indexOf('=');
            // Rejects lines with no `=` (pos -1) and lines with an empty key (pos 0). The value
            // may be empty.
            if (pos <= 0) throw new IllegalArgumentException("Payload de licencia inválido");
            p.put(line.substring(0, pos), line.substring(pos + 1));
        }
        int schema = Integer.parseInt(required(p, "schema"));
        String product = required(p, "product");
        String licenseId = required(p, "license_id");
        String customerName = unb64(required(p, "customer_name_b64"));
        // The tax id is optional: a missing key decodes to an empty string instead of failing.
        String customerTaxId = unb64(p.getOrDefault("customer_tax_id_b64", ""));
        String deviceId = required(p, "device_id");
        String packageCode = required(p, "package_code");
        int maxDevices = Integer.parseInt(required(p, "max_devices"));
        Instant issuedAt = Instant.parse(required(p, "issued_at"));
        Instant notBefore = Instant.parse(required(p, "not_before"));
        String exp = p.getOrDefault("expires_at", "").trim();
        // A blank or absent expires_at means perpetual, mirroring the empty value written by
        // `canonicalText`.
        Instant expiresAt = exp.isBlank() ? null : Instant.parse(exp);
        Set<String> modules = new TreeSet<>();
        String mod = p.getOrDefault("modules", "");
        if (!mod.isBlank()) {
            for (String item : mod.split(",")) {
                if (!item.isBlank()) modules.add(item.trim());
            }
        }
        TreeMap<String, ModuleEntitlement> entitlements = new TreeMap<>();
        if (schema >= 2) {
            String encoded = p.getOrDefault("entitlements_b64", "").trim();
            if (!encoded.isBlank()) {
                String decoded = unb64(encoded);
                for (String line : decoded.split("\\R")) {
                    if (line.isBlank()) continue;
                    // The -1 limit keeps trailing empty fields. Without it, A|start| would split
                    // into two parts and be rejected by the length check.
                    String[] parts = line.split("\\|", -1);
                    if (parts.length != 3) {
                        throw new IllegalArgumentException("Vigencia por módulo inválida: " + line);
                    }
                    String code = parts[0].trim().toUpperCase(Locale.ROOT);
                    Instant start = parts[1].isBlank() ? null : Instant.parse(parts[1].trim());
                    Instant end = parts[2].isBlank() ? null : Instant.parse(parts[2].trim());
                    ModuleEntitlement e = new ModuleEntitlement(code, start, end);
                    entitlements.put(code, e);
                }
            }
            // Listed modules without an explicit line get an entitlement with null dates.
            // `putIfAbsent` makes explicit lines take precedence.
            for (String code : modules) {
                entitlements.putIfAbsent(code, new ModuleEntitlement(code, null, null));
            }
        }
        // Goes through the compact constructor, which re-sorts the collections and wraps them as
        // unmodifiable.
        return new LicenseClaims(schema, product, licenseId, customerName, customerTaxId, deviceId,
                packageCode, maxDevices, issuedAt, notBefore, expiresAt, modules, entitlements);
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta campo de licencia: " + key);
        }
        // Returns the value trimmed, so surrounding spaces in the payload never reach the claims.
        return value.trim();
    }

    private static String b64(String value) {
        // Null becomes an empty string and text is trimmed before encoding. The URL-safe alphabet
        // without padding keeps `=` out of the encoded value.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(safe(value).getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private static String safe(String value) { return value == null ? "" : value.trim(); }
}

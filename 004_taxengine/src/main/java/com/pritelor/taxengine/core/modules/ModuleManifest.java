/*
 * Immutable module manifest whose canonical text is the exact byte form returned by
 * canonicalPayload. canonicalText writes sorted key=value lines, with name and category as
 * unpadded URL-safe Base64. parseCanonical reads such text, rebuilds it from the parsed values,
 * and rejects any input that does not reproduce it exactly. executable decides whether the
 * manifest describes a loadable jar.
 */
package com.pritelor.taxengine.core.modules;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public record ModuleManifest(
        int schema,
        String product,
        String moduleId,
        String name,
        String category,
        String version,
        String licenseCode,
        String minCoreVersion,
        String payloadFile,
        String payloadSha256,
        String entryClass,
        Instant issuedAt
) {
    public static final String PRODUCT_CODE = "PRITELOR_GESTION_360";

    public byte[] canonicalPayload() {
        return canonicalText().getBytes(StandardCharsets.UTF_8);
    }

    public String canonicalText() {
        // TreeMap sorts the keys, so lines always run alphabetically from category_b64 to version.
        Map<String, String> values = new TreeMap<>();
        values.put("category_b64", b64(category));
        // Schema 1 text has no entry_class line, so a schema 1 manifest that includes one fails
        // the canonical check.
        if (schema >= 2) values.put("entry_class", safe(entryClass));
        values.put("issued_at", issuedAt == null ? "" : issuedAt.toString());
        values.put("license_code", safe(licenseCode));
        values.put("min_core_version", safe(minCoreVersion));
        values.put("module_id", safe(moduleId));
        values.put("name_b64", b64(name));
        values.put("payload_file", safe(payloadFile));
        // Lower-casing the hash keeps hex letter case from changing the text.
        values.put("payload_sha256", safe(payloadSha256).toLowerCase());
        values.put("product", safe(product));
        values.put("schema", Integer.toString(schema));
        values.put("version", safe(version));
        StringBuilder out = new StringBuilder();
        // Every line, including the last, ends with '\n', so parsed input must end with a newline
        // to match.
        values.forEach((k, v) -> out.append(k).append('=').append(v).append('\n'));
        return out.toString();
    }

    public static ModuleManifest parseCanonical(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("El manifiesto está vacío.");
        String normalized = text.replace("\r", "");
        Map<String, String> values = new HashMap<>();
        // Blank lines are skipped here, but the final equality check still rejects them because
        // canonical text has none.
        for (String raw : normalized.split("\n")) {
            if (raw.isBlank()) continue;
            int eq = raw.indexOf('=');
            // Rejects lines with no '=' or with '=' as the first character.
            if (eq <= 0) throw new IllegalArgumentException("Línea inválida en manifiesto.");
            String key = raw.substring(0, eq).trim();
            // Values are not trimmed: "version= 1.0.9" gets past this point but fails the
            // canonical check, since safe() trims to "1.0.9".
            String val = raw.substring(eq + 1);
            // Duplicate keys are rejected; unknown extra keys survive parsing but fail the
            // canonical check.
            if (values.putIfAbsent(key, val) != null) throw new IllegalArgumentException("Campo duplicado: " + key);
        }
        try {
            // A non-numeric schema throws NumberFormatException, which is an
            // IllegalArgumentException and is rethrown unwrapped below.
            int schema = Integer.parseInt(req(values, "schema"));
            String entryClass = schema >= 2 ? req(values, "entry_class") : "";
            ModuleManifest m = new ModuleManifest(
                    schema,
                    req(values, "product"),
                    req(values, "module_id"),
                    unb64(req(values, "name_b64")),
                    unb64(req(values, "category_b64")),
                    req(values, "version"),
                    req(values, "license_code"),
                    req(values, "min_core_version"),
                    req(values, "payload_file"),
                    req(values, "payload_sha256").toLowerCase(),
                    entryClass,
                    Instant.parse(req(values, "issued_at"))
            );
            // Rebuilding and comparing the whole text rejects any reordering, extra keys,
            // untrimmed values or uppercase hash.
            if (!m.canonicalText().equals(normalized)) throw new IllegalArgumentException("El manifiesto no está en formato canónico PRITELOR.");
            return m;
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException("No fue posible interpretar el manifiesto: " + ex.getMessage(), ex);
        }
    }

    /**
     * The extension check ignores case, so a payload named "app.JAR" counts.
     */
    public boolean executable() {
        return schema >= 2 && entryClass != null && !entryClass.isBlank()
                && payloadFile != null && payloadFile.toLowerCase().endsWith(".jar");
    }

    private static String req(Map<String, String> values, String key) {
        String v = values.get(key);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("Falta el campo " + key + ".");
        return v;
    }
    private static String b64(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(safe(value).getBytes(StandardCharsets.UTF_8));
    }
    private static String unb64(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}

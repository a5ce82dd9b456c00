/*
 * Holds a signed license as raw payload and signature bytes and converts it to and from a text
 * form. That form is a header line followed by payload= and signature= lines in URL-safe Base64.
 * encode writes this form, and decode checks the header, collects the key=value lines and rebuilds
 * the same bytes.
 */
package com.pritelor.taxengine.core.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public record LicenseEnvelope(byte[] payload, byte[] signature) {
    public static final String HEADER = "PRITELOR-LICENSE-V1";

    public String encode() {
        // Padding is left off on output; the URL decoder used in decode accepts unpadded input, so
        // the round trip still works.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return HEADER + "\n" +
           "payload=" + b64.encodeToString(payload) + "\n" +
           "signature=" + b64.encodeToString(signature) + "\n";
    }

    public static LicenseEnvelope decode(String text) {
        // Carriage returns are removed only for this check, so a file saved with CRLF endings
        // still passes; the header must be the very first line.
        if (text == null || !text.replace("\r", "").startsWith(HEADER + "\n")) {
            throw new IllegalArgumentException("Archivo de licencia no reconocido");
        }
        Map<String, String> values = new HashMap<>();
        // \R matches any line break, so CRLF and LF files split alike. Lines with no '=' or
        // starting with '=' are skipped, and a repeated key keeps its last value.
        for (String line : text.split("\\R")) {
            int p = line.indexOf('=');
            if (p > 0) values.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
        }
        Base64.Decoder b64 = Base64.getUrlDecoder();
        // Bad Base64 makes the decoder throw IllegalArgumentException, the same type as the errors
        // above, so callers see every decoding problem as one kind of failure.
        return new LicenseEnvelope(b64.decode(required(values, "payload")), b64.decode(required(values, "signature")));
    }

    public String payloadText() { return new String(payload, StandardCharsets.UTF_8); }
    /**
     * Rejects a key that is absent or has only whitespace after its '='.
     */
    private static String required(Map<String, String> values, String key) {
        String v = values.get(key);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("Licencia incompleta: " + key);
        return v;
    }
}

/*
 * Orders dotted version strings numerically per part and ignores trailing text.
 */
package com.pritelor.taxengine.core.modules;

/** Compares dotted versions part by part; a missing or non-numeric part counts as 0. */
public final class VersionUtil {
    private VersionUtil() {}

    public static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Keeps only the leading digits: "10b" reads as 10 and "b2" as 0, so "1.10" sorts after
        // "1.9" and "1.2" equals "1.2.0".
        try { return Integer.parseInt(parts[i].replaceAll("\\D.*$", "")); } catch (NumberFormatException ex) { return 0; }
    }
}

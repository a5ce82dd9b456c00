/*
 * Decides whether two Ecuadorian identification numbers denote the same taxpayer. Both inputs are
 * reduced to digits and compared directly, then through equivalents, which links a valid 10-digit
 * cédula with the 13-digit form made by appending 001. validCedula gates that link, so a 10-digit
 * number that fails the check is not widened.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import java.util.LinkedHashSet;
import java.util.Set;

/** Homologación fiscal de identificadores ecuatorianos. */
public final class EcuadorIdMatcher {
    private EcuadorIdMatcher() {}

    public static boolean matches(String registeredId, String documentId) {
        String registered = digits(registeredId);
        String document = digits(documentId);
        if (registered.isBlank() || document.isBlank()) return false;
        if (registered.equals(document)) return true;
        Set<String> registeredEquivalents = equivalents(registered);
        Set<String> documentEquivalents = equivalents(document);
        for (String candidate : registeredEquivalents) {
            if (documentEquivalents.contains(candidate)) return true;
        }
        return false;
    }

    public static Set<String> equivalents(String raw) {
        String id = digits(raw);
        Set<String> out = new LinkedHashSet<>();
        if (id.isBlank()) return out;
        out.add(id);
        if (id.length() == 10 && validCedula(id)) out.add(id + "001");
        // A 13-digit number ending in 001 also yields its first ten digits, but only when those
        // form a valid cédula, making the link work from either side.
        if (id.length() == 13 && id.endsWith("001")) {
            String ced = id.substring(0, 10);
            if (validCedula(ced)) out.add(ced);
        }
        return out;
    }

    /**
     * Requires a province code from 01 to 24, a third digit below 6, and a matching mod-10 check
     * digit. Digits at even indexes are doubled, minus 9 when above 9, and odd indexes are added
     * as they are; if the nine digits sum to 25, the check digit must be (10 - 5) % 10 = 5.
     */
    public static boolean validCedula(String raw) {
        String cedula = digits(raw);
        if (cedula.length() != 10) return false;
        int third = cedula.charAt(2) - '0';
        if (third < 0 || third >= 6) return false;
        int province;
        try { province = Integer.parseInt(cedula.substring(0, 2)); } catch (Exception ex) { return false; }
        if (province < 1 || province > 24) return false;
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            int d = cedula.charAt(i) - '0';
            if (i % 2 == 0) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        int check = (10 - (sum % 10)) % 10;
        return check == cedula.charAt(9) - '0';
    }

    private static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }
}

/*
 * Stores two ATS generator preferences in a per-user Preferences node: a minimum purchase amount
 * and a two-digit fallback payment code. The readers replace a missing or invalid stored value
 * with 500 or "20", and save validates both inputs before writing either key.
 */
package com.pritelor.taxengine.modules.ats.service;

import java.util.prefs.Preferences;

/** Preferencias globales propias del generador ATS. */
public final class AtsGenerationSettings {
    private static final Preferences preferences = Preferences.userRoot()
            .node("com/pritelor/gestion360/ats/generation");
    private static final String purchasePaymentMinimumKey = "purchase_payment_minimum";
    private static final String purchasePaymentFallbackKey = "purchase_payment_fallback";

    /** Monto mínimo configurado para la forma de pago de compras; nunca negativo. */
    public double purchasePaymentMinimum() {
        // A missing or unparseable value gives 500, and a stored negative gives 0.
        return Math.max(0, preferences.getDouble(purchasePaymentMinimumKey, 500));
    }

    /** Forma de pago de respaldo; "20" si lo guardado no es un código de dos dígitos. */
    public String purchasePaymentFallback() {
        String code = preferences.get(purchasePaymentFallbackKey, "20").trim();
        // Stored " 01 " is trimmed to "01" and returned, while "1" or "ABC" gives "20".
        return code.matches("\\d{2}") ? code : "20";
    }

    public void save(double minimumAmount, String paymentCode) {
        // NaN and infinity are rejected along with negative amounts.
        if (!Double.isFinite(minimumAmount) || minimumAmount < 0) {
            throw new IllegalArgumentException("El monto mínimo debe ser un número mayor o igual a cero.");
        }
        String normalizedCode = paymentCode == null ? "" : paymentCode.trim();
        if (!normalizedCode.matches("\\d{2}")) {
            throw new IllegalArgumentException("Seleccione una forma de pago válida.");
        }
        // Both keys are written only after both checks pass, so a failed save changes neither.
        preferences.putDouble(purchasePaymentMinimumKey, minimumAmount);
        preferences.put(purchasePaymentFallbackKey, normalizedCode);
    }
}

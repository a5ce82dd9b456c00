/*
 * Maps SRI voucher types between three forms: the two-digit code, the visible Spanish label and a
 * fixed storage key. Types are resolved from a code (fromCode), a document root name (fromRoot),
 * or a persisted value plus access key (fromStored). Each of these returns DESCONOCIDO on no match
 * rather than throwing or returning null. fromStored chains the other lookups, so changing a code,
 * label or root pattern also changes how stored rows are read back.
 */
package com.pritelor.taxengine.modules.sri.domain;

import java.util.List;
import java.util.Locale;

/** Tipos de comprobantes admitidos por el flujo SRI. */
public enum SriDocumentType {
    FACTURA("Factura", "01"),
    NOTA_VENTA("Nota de venta", "02"),
    LIQUIDACION_COMPRA("Liquidación de compra", "03"),
    NOTA_CREDITO("Nota de crédito", "04"),
    NOTA_DEBITO("Nota de débito", "05"),
    GUIA_REMISION("Guía de remisión", "06"),
    COMPROBANTE_RETENCION("Comprobante de retención", "07"),
    BOLETO_ESPECTACULO("Boleto / entrada a espectáculo público", "08"),
    TIQUETE_MAQUINA_REGISTRADORA("Tiquete / vale de máquina registradora", "09"),
    PASAJE_AVIACION("Pasaje / ticket aéreo", "11"),
    DOCUMENTO_FINANCIERO("Documento de institución financiera", "12"),
    COMPROBANTE_VENTA_EXTERIOR("Comprobante de venta emitido en el exterior", "15"),
    DOCUMENTO_ADUANERO("Documento aduanero / FUE / DAU / DAV", "16"),
    OTRO_DOCUMENTO_AUTORIZADO("Otro documento autorizado", "18"),
    COMPROBANTE_CUOTAS_APORTES("Comprobante de cuotas / aportes", "19"),
    /**
     * DESCONOCIDO has an empty code, so fromCode matches it only for a blank input, which still
     * yields DESCONOCIDO.
     */
    DESCONOCIDO("Otro comprobante", "");

    private final String display;
    private final String code;

    SriDocumentType(String display, String code) {
        this.display = display;
        this.code = code;
    }

    public String display() { return display; }
    public String code() { return code; }

    /** Valor estable para persistencia SQL, independiente del texto visible en pantalla. */
    public String storageKey() {
        // Returns the constant's own name, spelled out so that renaming a constant or changing its
        // label does not change what is persisted; fromStored reads these exact strings back. The
        // switch has no default, so a new constant will not compile until it gets a key here.
        return switch (this) {
            case FACTURA -> "FACTURA";
            case NOTA_VENTA -> "NOTA_VENTA";
            case LIQUIDACION_COMPRA -> "LIQUIDACION_COMPRA";
            case NOTA_CREDITO -> "NOTA_CREDITO";
            case NOTA_DEBITO -> "NOTA_DEBITO";
            case GUIA_REMISION -> "GUIA_REMISION";
            case COMPROBANTE_RETENCION -> "COMPROBANTE_RETENCION";
            case BOLETO_ESPECTACULO -> "BOLETO_ESPECTACULO";
            case TIQUETE_MAQUINA_REGISTRADORA -> "TIQUETE_MAQUINA_REGISTRADORA";
            case PASAJE_AVIACION -> "PASAJE_AVIACION";
            case DOCUMENTO_FINANCIERO -> "DOCUMENTO_FINANCIERO";
            case COMPROBANTE_VENTA_EXTERIOR -> "COMPROBANTE_VENTA_EXTERIOR";
            case DOCUMENTO_ADUANERO -> "DOCUMENTO_ADUANERO";
            case OTRO_DOCUMENTO_AUTORIZADO -> "OTRO_DOCUMENTO_AUTORIZADO";
            case COMPROBANTE_CUOTAS_APORTES -> "COMPROBANTE_CUOTAS_APORTES";
            case DESCONOCIDO -> "DESCONOCIDO";
        };
    }

    /**
     * True for every type except GUIA_REMISION, COMPROBANTE_RETENCION and DESCONOCIDO, which is
     * exactly the set physicalEntryTypes returns, so the two must be edited together.
     */
    public boolean isTaxDocument() {
        return switch (this) {
            case FACTURA, NOTA_VENTA, LIQUIDACION_COMPRA, NOTA_CREDITO, NOTA_DEBITO,
                 BOLETO_ESPECTACULO,
                 TIQUETE_MAQUINA_REGISTRADORA,
                 PASAJE_AVIACION,
                 DOCUMENTO_FINANCIERO,
                 COMPROBANTE_VENTA_EXTERIOR, DOCUMENTO_ADUANERO, OTRO_DOCUMENTO_AUTORIZADO,
                 COMPROBANTE_CUOTAS_APORTES -> true;
            default -> false;
        };
    }

    /**
     * The list is immutable and follows declaration order.
     */
    public static List<SriDocumentType> physicalEntryTypes() {
        return List.of(
                FACTURA,
                NOTA_VENTA,
                LIQUIDACION_COMPRA,
                NOTA_CREDITO,
                NOTA_DEBITO,
                BOLETO_ESPECTACULO,
                TIQUETE_MAQUINA_REGISTRADORA,
                PASAJE_AVIACION,
                DOCUMENTO_FINANCIERO,
                COMPROBANTE_VENTA_EXTERIOR,
                DOCUMENTO_ADUANERO,
                OTRO_DOCUMENTO_AUTORIZADO,
                COMPROBANTE_CUOTAS_APORTES
        );
    }

    /**
     * Lower-cases the input and drops every character outside a to z, so "notaCredito" and
     * "nota_credito" both become "notacredito" and give NOTA_CREDITO. Patterns are tested by
     * substring in the order shown and the first hit wins; null or unmatched input gives
     * DESCONOCIDO.
     */
    public static SriDocumentType fromRoot(String root) {
        String normalized = root == null ? "" : root.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (normalized.contains("factura")) return FACTURA;
        if (normalized.contains("notaventa")) return NOTA_VENTA;
        if (normalized.contains("liquidacioncompra")) return LIQUIDACION_COMPRA;
        if (normalized.contains("notacredito")) return NOTA_CREDITO;
        if (normalized.contains("notadebito")) return NOTA_DEBITO;
        if (normalized.contains("guiaremision")) return GUIA_REMISION;
        if (normalized.contains("comprobanteretencion")) return COMPROBANTE_RETENCION;
        return DESCONOCIDO;
    }

    /**
     * Compares the trimmed input with each constant's code, so " 04 " yields NOTA_CREDITO; null or
     * an unknown code yields DESCONOCIDO.
     */
    public static SriDocumentType fromCode(String code) {
        if (code != null) for (SriDocumentType t : values()) if (t.code.equals(code.trim())) return t;
        return DESCONOCIDO;
    }

    /**
     * Tries, in order, the storage key ignoring case, the two-digit code, the display label
     * ignoring case, and the root-name patterns; for example "Nota de crédito" matches on the
     * label and "04" on the code.
     */
    public static SriDocumentType fromStored(String raw, String accessKey) {
        String trimmed = raw == null ? "" : raw.trim();
        if (!trimmed.isBlank()) {
            String key = trimmed.toUpperCase(Locale.ROOT);
            switch (key) {
                case "FACTURA" -> { return FACTURA; }
                case "NOTA_VENTA" -> { return NOTA_VENTA; }
                case "LIQUIDACION_COMPRA" -> { return LIQUIDACION_COMPRA; }
                case "NOTA_CREDITO" -> { return NOTA_CREDITO; }
                case "NOTA_DEBITO" -> { return NOTA_DEBITO; }
                case "GUIA_REMISION" -> { return GUIA_REMISION; }
                case "COMPROBANTE_RETENCION" -> { return COMPROBANTE_RETENCION; }
                case "BOLETO_ESPECTACULO" -> { return BOLETO_ESPECTACULO; }
                case "TIQUETE_MAQUINA_REGISTRADORA" -> { return TIQUETE_MAQUINA_REGISTRADORA; }
                case "PASAJE_AVIACION" -> { return PASAJE_AVIACION; }
                case "DOCUMENTO_FINANCIERO" -> { return DOCUMENTO_FINANCIERO; }
                case "COMPROBANTE_VENTA_EXTERIOR" -> { return COMPROBANTE_VENTA_EXTERIOR; }
                case "DOCUMENTO_ADUANERO" -> { return DOCUMENTO_ADUANERO; }
                case "OTRO_DOCUMENTO_AUTORIZADO" -> { return OTRO_DOCUMENTO_AUTORIZADO; }
                case "COMPROBANTE_CUOTAS_APORTES" -> { return COMPROBANTE_CUOTAS_APORTES; }
                // A stored DESCONOCIDO returns at once, so the access key is not consulted.
                case "DESCONOCIDO" -> { return DESCONOCIDO; }
                default -> {
                    SriDocumentType byCode = fromCode(trimmed);
                    if (byCode != DESCONOCIDO) return byCode;
                    for (SriDocumentType t : values()) if (t.display.equalsIgnoreCase(trimmed)) return t;
                    SriDocumentType byRoot = fromRoot(trimmed);
                    if (byRoot != DESCONOCIDO) return byRoot;
                }
            }
        }
        // Reached when raw is blank or nothing above matched: the digits at indexes 8 and 9 of the
        // access key, after removing non-digits, are read as a type code, so "01" there gives
        // FACTURA. Keys with fewer than ten digits skip this step.
        String digits = accessKey == null ? "" : accessKey.replaceAll("\\D", "");
        if (digits.length() >= 10) {
            SriDocumentType byAccessKey = fromCode(digits.substring(8, 10));
            if (byAccessKey != DESCONOCIDO) return byAccessKey;
        }
        return DESCONOCIDO;
    }

    /**
     * Returns the label, not the constant name; write storageKey, not toString, to the database.
     */
    @Override public String toString() { return display; }
}

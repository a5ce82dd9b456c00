/*
 * Stores view settings and tax-code settings for SRI documents in an AppSettings store. A fixed
 * catalogue of table columns keeps each column's visibility under "sri.view.column." plus its key.
 * For each year, direction, document type and Concept, the class resolves a comma-separated list
 * of allowed codes and one default code. A lookup tries a company-scoped key when a RUC with
 * digits is given, then the year-wide key, then the built-in tables picked by resolveCodes, and
 * saveCodes writes to whichever of the two keys the RUC selects. The overloads without a RUC pass
 * "", so they always use the unscoped keys.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.settings.AppSettings;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class SriDeclarationConfigService {
    /**
     * Each instance holds its own AppSettings, and every read and write in this class goes through
     * it; reload() refreshes it from its backing store.
     */
    private final AppSettings settings = new AppSettings();
    
    /**
     * A column's key is appended to the "sri.view.column." prefix to form its settings key, and
     * defaultVisible is the value used when nothing has been stored for it.
     */
    public record ColumnDef(String key, String label, boolean defaultVisible) {}

    /**
     * List.of makes this catalogue immutable, so the list that columns() returns cannot be changed
     * by callers; its order is the order columns are offered.
     */
    private static final List<ColumnDef> COLUMNS = List.of(
        new ColumnDef("include_tax", "Considerar 104 / ATS", true),
        new ColumnDef("issue_date", "Fecha", true),
        new ColumnDef("direction", "Sentido", true),
        new ColumnDef("integrity", "Integridad", true),
        new ColumnDef("type", "Tipo", true),
        new ColumnDef("document", "Documento", true),
        new ColumnDef("establishment", "Establecimiento", false),
        new ColumnDef("issue_point", "Punto emisión", false),
        new ColumnDef("sequential", "Secuencial", false),
        new ColumnDef("xml_version", "Versión XML", true),
        new ColumnDef("authorization_status", "Estado autorización", true),
        new ColumnDef("authorization_number", "Nº autorización", true),
        new ColumnDef("authorization_date", "Fecha/hora autorización", true),
        new ColumnDef("environment", "Ambiente", true),
        new ColumnDef("emission_type", "Tipo emisión", true),
        new ColumnDef("issuer_ruc", "RUC emisor", true),
        new ColumnDef("issuer_name", "Emisor", true),
        new ColumnDef("commercial_name", "Nombre comercial", true),
        new ColumnDef("recipient_id_type", "Tipo ID receptor", true),
        new ColumnDef("recipient_id", "ID receptor", true),
        new ColumnDef("recipient_name", "Cliente / proveedor", true),
        new ColumnDef("recipient_address", "Dirección receptor", false),
        new ColumnDef("matrix_address", "Dir. matriz", false),
        new ColumnDef("establishment_address", "Dir. establecimiento", false),
        new ColumnDef("special_taxpayer", "Contribuyente especial", true),
        new ColumnDef("retention_agent", "Agente retención", true),
        new ColumnDef("rimpe", "Régimen RIMPE", true),
        new ColumnDef("obliged_accounting", "Obligado contabilidad", true),
        new ColumnDef("currency", "Moneda", true),
        new ColumnDef("payment_methods", "Forma de pago", true),
        new ColumnDef("related_document", "Documento relacionado", true),
        new ColumnDef("related_date", "Fecha doc. relacionado", true),
        new ColumnDef("reason", "Motivo", true),
        new ColumnDef("subtotal", "Subtotal", true),
        new ColumnDef("discount", "Descuento", true),
        new ColumnDef("base0", "Base 0%", true),
        new ColumnDef("cell_base0", "Cas. Base 0%", true),
        new ColumnDef("no_object", "No objeto IVA", true),
        new ColumnDef("cell_no_object", "Cas. No objeto", true),
        new ColumnDef("exempt", "Exento IVA", true),
        new ColumnDef("cell_exempt", "Cas. Exenta", true),
        new ColumnDef("base5", "Base 5%", true),
        new ColumnDef("cell_base5", "Cas. 5%", true),
        new ColumnDef("vat5", "IVA 5%", true),
        new ColumnDef("base8", "Base 8%", true),
        new ColumnDef("cell_base8", "Cas. 8%", true),
        new ColumnDef("vat8", "IVA 8%", true),
        new ColumnDef("base12", "Base 12%", true),
        new ColumnDef("cell_base12", "Cas. 12%", true),
        new ColumnDef("vat12", "IVA 12%", true),
        new ColumnDef("base15", "Base 15%", true),
        new ColumnDef("cell_base15", "Cas. 15%", true),
        new ColumnDef("vat15", "IVA 15%", true),
        new ColumnDef("other_base", "Base otras tarifas", false),
        new ColumnDef("other_vat", "IVA otras tarifas", false),
        new ColumnDef("vat_total", "IVA total", true),
        new ColumnDef("tip", "Propina", false),
        new ColumnDef("total", "Total", true),
        new ColumnDef("declaration_status", "Estado declaración", true),
        new ColumnDef("validation", "Validación", true),
        new ColumnDef("source_format", "Formato fuente", false),
        new ColumnDef("original_file", "Archivo original", false),
        new ColumnDef("imported_at", "Fecha importación", false),
        new ColumnDef("sha256", "SHA-256 XML", false),
        new ColumnDef("xml", "XML", true),
        new ColumnDef("pdf", "PDF", true),
        new ColumnDef("access_key", "Clave de acceso", true)
    );

    public void reload() { settings.reload(); }

    public List<ColumnDef> columns() { return COLUMNS; }

    /**
     * The catalogue default is passed as the fallback value, so a column shows its defaultVisible
     * until a choice is saved. A key that is not in the catalogue counts as visible. Any stored
     * text other than "true", in any letter case, reads as hidden.
     */
    public boolean isColumnVisible(String key) {
        boolean defaultValue = COLUMNS.stream().filter(c -> c.key().equals(key)).findFirst().map(ColumnDef::defaultVisible).orElse(true);
        return Boolean.parseBoolean(settings.get("sri.view.column." + key, Boolean.toString(defaultValue)));
    }

    /**
     * The key is not checked against the catalogue, so any key gets stored.
     */
    public void setColumnVisible(String key, boolean visible) {
        settings.put("sri.view.column." + key, Boolean.toString(visible));
    }

    /**
     * Writes an explicit value for every catalogue column rather than removing the stored keys, so
     * afterwards each column has a saved value equal to its default.
     */
    public void resetColumnsToDefaults() {
        for (ColumnDef col : COLUMNS) {
            setColumnVisible(col.key(), col.defaultVisible());
        }
    }

    /**
     * With the current year Y this always yields [Y-1, Y, Y+1], in that order.
     */
    public List<Integer> selectableYears() {
        int current = LocalDate.now().getYear();
        return List.of(current - 1, current, current + 1);
    }

    public String allowedCodes(int year, String direction, SriDocumentType type, Concept concept) {
        return allowedCodes("", year, direction, type, concept);
    }

    /**
     * Non-digits are removed from the RUC first, so "179-001" and "179001" share one scoped key. A
     * scoped value that is blank (never saved) falls through to the year-wide key, and a blank
     * year-wide value falls through to the built-in table. Example: EMITIDO, NOTA_CREDITO, BASE15
     * with nothing stored yields "411,412".
     */
    public String allowedCodes(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        String ruc = orEmpty(companyRuc).replaceAll("\\D", "");
        if (!ruc.isBlank()) {
            String scoped = settings.get(settingKey("allowed", ruc, year, direction, type, concept), "");
            // "__EMPTY__" marks a list the user cleared on purpose, so no fallback applies
            if ("__EMPTY__".equals(scoped)) return "";
            if (!scoped.isBlank()) return scoped;
        }
        String stored = settings.get(settingKey("allowed", year, direction, type, concept), "");
        if ("__EMPTY__".equals(stored)) return "";
        return stored.isBlank() ? resolveCodes(direction, type, concept).allowed() : stored;
    }

    public String defaultCode(int year, String direction, SriDocumentType type, Concept concept) {
        return defaultCode("", year, direction, type, concept);
    }

    /**
     * Each candidate is used only if it is in the current allowed list, so a default saved before
     * the list changed is skipped. Order: company-scoped default, year-wide default, built-in
     * suggestion, then the first allowed code. Example: stored "402", allowed "401", suggestion
     * "401" gives "401". If the allowed list was cleared, the result is "".
     */
    public String defaultCode(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        String ruc = orEmpty(companyRuc).replaceAll("\\D", "");
        String allowed = allowedCodes(ruc, year, direction, type, concept);
        if (!ruc.isBlank()) {
            // This is read only when the RUC has digits; with a blank RUC the year-wide default is
            // the first one tried.
            String scopedDefault = settings.get(settingKey("default", ruc, year, direction, type, concept), "");
            if (!scopedDefault.isBlank() && parseCodes(allowed).contains(scopedDefault.trim())) return scopedDefault.trim();
        }
        String stored = settings.get(settingKey("default", year, direction, type, concept), "");
        String defaultValue = resolveCodes(direction, type, concept).suggested();
        if (!stored.isBlank() && parseCodes(allowed).contains(stored.trim())) return stored.trim();
        if (!defaultValue.isBlank() && parseCodes(allowed).contains(defaultValue)) return defaultValue;
        return parseCodes(allowed).stream().findFirst().orElse("");
    }

    public void saveCodes(int year, String direction, SriDocumentType type, Concept concept, String allowedCodes, String defaultCode) {
        saveCodes("", year, direction, type, concept, allowedCodes, defaultCode);
    }

    /**
     * The allowed text is normalised by joinCodes and the default is reduced to its digits before
     * the check, so a default of "4-02" counts as "402". If it is not in the list, the method
     * throws before writing anything. An empty list is stored as "__EMPTY__" so later reads do not
     * fall back to the built-in codes. A blank default is stored as "", so defaultCode falls back
     * to its later candidates.
     */
    public void saveCodes(String companyRuc, int year, String direction, SriDocumentType type, Concept concept, String allowedCodes, String defaultCode) {
        String allowed = joinCodes(allowedCodes);
        String suggested = defaultCode == null ? "" : defaultCode.replaceAll("\\D", "");
        if (!suggested.isBlank() && !parseCodes(allowed).contains(suggested)) throw new IllegalArgumentException("El casillero sugerido debe constar en la lista de casilleros disponibles.");
        String ruc = orEmpty(companyRuc).replaceAll("\\D", "");
        settings.put(ruc.isBlank() ? settingKey("allowed", year, direction, type, concept) : settingKey("allowed", ruc, year, direction, type, concept), allowed.isBlank() ? "__EMPTY__" : allowed);
        settings.put(ruc.isBlank() ? settingKey("default", year, direction, type, concept) : settingKey("default", ruc, year, direction, type, concept), suggested);
    }

    public List<String> allowedCodeList(int year, String direction, SriDocumentType type, Concept concept) {
        return allowedCodeList("", year, direction, type, concept);
    }

    /**
     * Returns the same codes as allowedCodes, split by parseCodes, so a cleared list gives an
     * empty list.
     */
    public List<String> allowedCodeList(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        return parseCodes(allowedCodes(companyRuc, year, direction, type, concept));
    }

    /**
     * Each constant selects one row of the built-in code tables in invoiceCodes and
     * settlementCodes. Its name forms part of every code settings key, and its label is display
     * text only.
     */
    public enum Concept {
        BASE0("Base 0%"), NO_OBJECT("Base no objeto IVA"), EXEMPT("Base exenta IVA"),
        BASE5("Base 5%"), BASE8("Base 8%"), BASE12("Base 12%"), BASE15("Base 15%"),
        OTHER("Base otras tarifas IVA");
        private final String label;
        Concept(String label) { this.label = label; }
        public String label() { return label; }
    }

    /**
     * allowed is a comma-separated list, and suggested is one code taken from it or "" when no
     * table applies.
     */
    private record Codes(String allowed, String suggested) {}

    /**
     * Direction is compared in upper case, so "emitido" matches. NOTA_CREDITO and
     * LIQUIDACION_COMPRA are tested before the general isTaxDocument check, so they get their own
     * tables. The two directions use mirrored tables: an issued NOTA_CREDITO uses the invoice
     * credit table, while a received one uses the settlement credit table. Any other direction, a
     * null type or a non-tax type gives empty codes, which defaultCode turns into "".
     */
    private Codes resolveCodes(String directionValue, SriDocumentType type, Concept concept) {
        String direction = orEmpty(directionValue).toUpperCase(Locale.ROOT);
        if ("EMITIDO".equals(direction)) {
            if (type == SriDocumentType.NOTA_CREDITO) return invoiceCodes(true, concept);
            if (type == SriDocumentType.LIQUIDACION_COMPRA) return settlementCodes(false, concept);
            if (type != null && type.isTaxDocument()) return invoiceCodes(false, concept);
        }
        if ("RECIBIDO".equals(direction)) {
            if (type == SriDocumentType.LIQUIDACION_COMPRA) return invoiceCodes(false, concept);
            if (type == SriDocumentType.NOTA_CREDITO) return settlementCodes(true, concept);
            if (type != null && type.isTaxDocument()) return settlementCodes(false, concept);
        }
        return new Codes("", "");
    }

    /**
     * The switches cover every Concept with no default branch. With credit set, BASE0 gives
     * "413,414,415,416,417,418" with "413" suggested, and otherwise "403,...,408" with "403".
     */
    private Codes invoiceCodes(boolean credit, Concept concept) {
        if (credit) return switch (concept) {
            case BASE0 -> new Codes("413,414,415,416,417,418", "413");
            case NO_OBJECT, EXEMPT -> new Codes("441", "441");
            case BASE5 -> new Codes("435", "435");
            case BASE8, BASE12 -> new Codes("420", "420");
            case BASE15 -> new Codes("411,412", "411");
            case OTHER -> new Codes("420", "420");
        };
        return switch (concept) {
            case BASE0 -> new Codes("403,404,405,406,407,408", "403");
            case NO_OBJECT, EXEMPT -> new Codes("431", "431");
            case BASE5 -> new Codes("425", "425");
            case BASE8, BASE12 -> new Codes("410", "410");
            case BASE15 -> new Codes("401,402", "401");
            case OTHER -> new Codes("410", "410");
        };
    }

    /**
     * Unlike the invoice tables, NO_OBJECT and EXEMPT get separate codes here, while BASE12,
     * BASE15 and OTHER share one six-code list. Example: a received NOTA_CREDITO with BASE0 gives
     * "517,518" with "517" suggested.
     */
    private Codes settlementCodes(boolean credit, Concept concept) {
        if (credit) return switch (concept) {
            case BASE0 -> new Codes("517,518", "517");
            case NO_OBJECT -> new Codes("541", "541");
            case EXEMPT -> new Codes("542", "542");
            case BASE5 -> new Codes("550", "550");
            case BASE8 -> new Codes("533", "533");
            case BASE12, BASE15, OTHER -> new Codes("510,511,512,513,514,515", "510");
        };
        return switch (concept) {
            case BASE0 -> new Codes("507,508", "507");
            case NO_OBJECT -> new Codes("531", "531");
            case EXEMPT -> new Codes("532", "532");
            case BASE5 -> new Codes("540", "540");
            case BASE8 -> new Codes("530", "530");
            case BASE12, BASE15, OTHER -> new Codes("500,501,502,503,504,505", "500");
        };
    }

    private String settingKey(String what, int year, String direction, SriDocumentType type, Concept concept) {
        // The direction is upper-cased just as resolveCodes does it, so "recibido" and "RECIBIDO"
        // share one key. The full key has the form
        // sri.104.<year>.<DIRECTION>.<TYPE>.<CONCEPT>.<what>, where what is "allowed" or
        // "default".
        return "sri.104." + year + "." + orEmpty(direction).toUpperCase(Locale.ROOT) + "." + type.name() + "." + concept.name() + "." + what;
    }
    // Same key as above, scoped to a single company RUC
    private String settingKey(String what, String ruc, int year, String direction, SriDocumentType type, Concept concept) {
        return "sri.104.company." + ruc + "." + year + "." + orEmpty(direction).toUpperCase(Locale.ROOT) + "." + type.name() + "." + concept.name() + "." + what;
    }
    /**
     * Example: "401; 402,401" becomes "401,402".
     */
    private static String joinCodes(String codes) { return String.join(",", parseCodes(codes)); }
    // Splits on commas, semicolons or whitespace, keeps digits only and drops duplicates in order
    private static List<String> parseCodes(String codes) {
        if (codes == null || codes.isBlank()) return List.of();
        LinkedHashSet<String> out = new LinkedHashSet<>();
        // Example: "401 x;402" splits into "401", "x" and "402". The "x" is left with no digits
        // and is skipped, so the result is [401, 402].
        for (String part : codes.split("[,;\\s]+")) {
            String c = part.replaceAll("\\D", "");
            if (!c.isBlank()) out.add(c);
        }
        return new ArrayList<>(out);
    }
    private static String orEmpty(String s) { return s == null ? "" : s; }
}

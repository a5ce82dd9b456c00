/*
 * Resolves, per company, year, direction, document type and tax concept, which declaration form
 * codes may be used and which one is suggested, and keeps per-column visibility for the document
 * table. Every value lives in one AppSettings instance under dotted keys. A code lookup tries a
 * company-specific key, then a global key for the year, then a built-in table chosen by direction
 * and type. saveCodes writes the same keys the lookups read, using the marker "__EMPTY__" so that
 * a list deliberately emptied does not fall back to the built-in codes. Column visibility falls
 * back to each ColumnDef's defaultVisible flag when nothing is stored.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.settings.AppSettings;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Each instance holds its own settings object, so values written through one instance may not be
 * seen by another until reload is called.
 */
public final class SriDeclarationConfigService {

    /**
     * The key becomes the suffix of the visibility setting "sri.view.column.<key>", and
     * defaultVisible is the value used when that setting is absent.
     */
    public record ColumnDef(String key, String label, boolean defaultVisible) {
    }

    /**
     * The label is only returned by label(); the lookups below use name() as part of the settings
     * key.
     */
    public enum Concept {
        BASE0("Base 0%"),
        NO_OBJECT("Base no objeto IVA"),
        EXEMPT("Base exenta IVA"),
        BASE5("Base 5%"),
        BASE8("Base 8%"),
        BASE12("Base 12%"),
        BASE15("Base 15%"),
        OTHER("Base otras tarifas IVA");

        private final String label;

        Concept(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Backs every read and write in this class; reload() refreshes it.
     */
    private final AppSettings settings = new AppSettings();

    /**
     * Keys must stay unique, because isColumnVisible uses the first definition with a matching
     * key.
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

    /**
     * Call after settings were changed elsewhere so that later lookups see the new values.
     */
    public void reload() {
        settings.reload();
    }

    /**
     * The list comes from List.of, so callers cannot add, remove or reorder columns through it.
     */
    public List<ColumnDef> columns() {
        return COLUMNS;
    }

    /**
     * Linear search over COLUMNS; an unknown key has no definition and so defaults to visible. For
     * "tip", defaultVisible is false, so it reads as hidden until "true" is stored. parseBoolean
     * treats any stored text other than "true" (in any letter case) as false.
     */
    public boolean isColumnVisible(String key) {
        ColumnDef d = COLUMNS.stream().filter(x -> x.key().equals(key)).findFirst().orElse(null);
        boolean fallback = d == null || d.defaultVisible();
        return Boolean.parseBoolean(settings.get("sri.view.column." + key, Boolean.toString(fallback)));
    }

    /**
     * The key is not checked against COLUMNS, so any suffix can be stored.
     */
    public void setColumnVisible(String key, boolean visible) {
        settings.put("sri.view.column." + key, Boolean.toString(visible));
    }

    /**
     * Writes an explicit value for every column instead of removing the stored ones, so later
     * reads no longer depend on the fallback.
     */
    public void resetColumnsToDefaults() {
        for (ColumnDef d : COLUMNS) {
            setColumnVisible(d.key(), d.defaultVisible());
        }
    }

    /**
     * Uses the system clock in the default time zone: the previous, current and next year, in that
     * order.
     */
    public List<Integer> selectableYears() {
        int y = LocalDate.now().getYear();
        return List.of(y - 1, y, y + 1);
    }

    /**
     * Passing "" skips the company layer and resolves only the global and built-in codes.
     */
    public String allowedCodes(int year, String direction, SriDocumentType type, Concept concept) {
        return allowedCodes("", year, direction, type, concept);
    }

    /**
     * Only digits of the company id are kept, so "12-34" and "1234" share settings. A stored
     * "__EMPTY__" at either level returns "" at once and stops the fallback; a blank or absent
     * value moves on to the next level. The built-in table ignores the year.
     */
    public String allowedCodes(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        String company = n(companyRuc).replaceAll("\\D", "");
        if (!company.isBlank()) {
            String specific = settings.get(companyKey("allowed", company, year, direction, type, concept), "");
            if ("__EMPTY__".equals(specific)) {
                return "";
            }
            if (!specific.isBlank()) {
                return specific;
            }
        }
        String configured = settings.get(key("allowed", year, direction, type, concept), "");
        if ("__EMPTY__".equals(configured)) {
            return "";
        }
        return configured.isBlank() ? builtIn(direction, type, concept).allowed() : configured;
    }

    /**
     * Same as the company overload with no company, so only global and built-in defaults apply.
     */
    public String defaultCode(int year, String direction, SriDocumentType type, Concept concept) {
        return defaultCode("", year, direction, type, concept);
    }

    /**
     * Each candidate is accepted only if it appears in the allowed list resolved for the same
     * arguments. Order: company default, global default, built-in default, first allowed code,
     * then "". Example: allowed "403,404", global default "410": 410 is rejected, built-in "403"
     * is listed, so "403" is returned. If the allowed list is "__EMPTY__", the result is "".
     */
    public String defaultCode(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        String company = n(companyRuc).replaceAll("\\D", "");
        String allowed = allowedCodes(company, year, direction, type, concept);
        if (!company.isBlank()) {
            String specific = settings.get(companyKey("default", company, year, direction, type, concept), "");
            if (!specific.isBlank() && splitCodes(allowed).contains(specific.trim())) {
                return specific.trim();
            }
        }
        String configured = settings.get(key("default", year, direction, type, concept), "");
        String fallback = builtIn(direction, type, concept).def();
        if (!configured.isBlank() && splitCodes(allowed).contains(configured.trim())) {
            return configured.trim();
        }
        if (!fallback.isBlank() && splitCodes(allowed).contains(fallback)) {
            return fallback;
        }
        return splitCodes(allowed).stream().findFirst().orElse("");
    }

    /**
     * Writes the global keys for the year.
     */
    public void saveCodes(int year, String direction, SriDocumentType type, Concept concept, String allowed, String def) {
        saveCodes("", year, direction, type, concept, allowed, def);
    }

    /**
     * The allowed list is cleaned and de-duplicated, and non-digits are stripped from the default:
     * "403; 404 403" becomes "403,404" and "4-03" becomes "403". The check throws before any
     * write, so a rejected call leaves both keys unchanged.
     */
    public void saveCodes(String companyRuc, int year, String direction, SriDocumentType type, Concept concept, String allowed, String def) {
        String normalized = normalizeCodes(allowed);
        String d = def == null ? "" : def.replaceAll("\\D", "");
        if (!d.isBlank() && !splitCodes(normalized).contains(d)) {
            throw new IllegalArgumentException("El casillero sugerido debe constar en la lista de casilleros disponibles.");
        }
        String company = n(companyRuc).replaceAll("\\D", "");
        // "__EMPTY__" marks an explicitly empty list, so the built-in defaults are not used
        settings.put(company.isBlank() ? key("allowed", year, direction, type, concept) : companyKey("allowed", company, year, direction, type, concept),
                normalized.isBlank() ? "__EMPTY__" : normalized);
        // A blank default is stored as "", which makes defaultCode fall through to the next level.
        settings.put(company.isBlank() ? key("default", year, direction, type, concept) : companyKey("default", company, year, direction, type, concept), d);
    }

    /**
     * Global and built-in lookup only, returned as separate codes.
     */
    public List<String> allowedCodeList(int year, String direction, SriDocumentType type, Concept concept) {
        return allowedCodeList("", year, direction, type, concept);
    }

    /**
     * Splits whatever allowedCodes resolves, so stored text with separators or stray characters
     * still yields clean digit codes.
     */
    public List<String> allowedCodeList(String companyRuc, int year, String direction, SriDocumentType type, Concept concept) {
        return splitCodes(allowedCodes(companyRuc, year, direction, type, concept));
    }

    /**
     * Allowed is a comma-separated code list; def is the suggested code, which is always the first
     * code in that list.
     */
    private record Codes(String allowed, String def) {
    }

    /**
     * Direction is compared case-insensitively. Issued and received documents mirror each other:
     * an issued credit note takes the sales credit-note codes, a received one the purchase
     * credit-note codes, and a purchase settlement (LIQUIDACION_COMPRA) takes purchase codes when
     * issued and sales codes when received. Other types use the tables only when isTaxDocument()
     * is true.
     */
    private Codes builtIn(String direction, SriDocumentType type, Concept c) {
        String dir = n(direction).toUpperCase(Locale.ROOT);
        if ("EMITIDO".equals(dir)) {
            if (type == SriDocumentType.NOTA_CREDITO) {
                return salesDefaults(true, c);
            }
            if (type == SriDocumentType.LIQUIDACION_COMPRA) {
                return purchaseDefaults(false, c);
            }
            if (type != null && type.isTaxDocument()) {
                return salesDefaults(false, c);
            }
        }
        if ("RECIBIDO".equals(dir)) {
            if (type == SriDocumentType.LIQUIDACION_COMPRA) {
                return salesDefaults(false, c);
            }
            if (type == SriDocumentType.NOTA_CREDITO) {
                return purchaseDefaults(true, c);
            }
            if (type != null && type.isTaxDocument()) {
                return purchaseDefaults(false, c);
            }
        }
        // Any other direction, a null type or a type that is not a tax document gets empty codes,
        // so allowedCodes returns "" unless settings supply a list.
        return new Codes("", "");
    }

    /**
     * BASE8, BASE12 and OTHER share one code, as do NO_OBJECT and EXEMPT; credit notes use a
     * separate set of codes.
     */
    private Codes salesDefaults(boolean creditNote, Concept c) {
        if (creditNote) {
            return switch (c) {
                case BASE0 -> new Codes("413,414,415,416,417,418", "413");
                case NO_OBJECT, EXEMPT -> new Codes("441", "441");
                case BASE5 -> new Codes("435", "435");
                case BASE8, BASE12 -> new Codes("420", "420");
                case BASE15 -> new Codes("411,412", "411");
                case OTHER -> new Codes("420", "420");
            };
        }
        return switch (c) {
            case BASE0 -> new Codes("403,404,405,406,407,408", "403");
            case NO_OBJECT, EXEMPT -> new Codes("431", "431");
            case BASE5 -> new Codes("425", "425");
            case BASE8, BASE12 -> new Codes("410", "410");
            case BASE15 -> new Codes("401,402", "401");
            case OTHER -> new Codes("410", "410");
        };
    }

    /**
     * Unlike sales, NO_OBJECT and EXEMPT get separate codes, while BASE12, BASE15 and OTHER share
     * one six-code list.
     */
    private Codes purchaseDefaults(boolean creditNote, Concept c) {
        if (creditNote) {
            return switch (c) {
                case BASE0 -> new Codes("517,518", "517");
                case NO_OBJECT -> new Codes("541", "541");
                case EXEMPT -> new Codes("542", "542");
                case BASE5 -> new Codes("550", "550");
                case BASE8 -> new Codes("533", "533");
                case BASE12, BASE15, OTHER -> new Codes("510,511,512,513,514,515", "510");
            };
        }
        return switch (c) {
            case BASE0 -> new Codes("507,508", "507");
            case NO_OBJECT -> new Codes("531", "531");
            case EXEMPT -> new Codes("532", "532");
            case BASE5 -> new Codes("540", "540");
            case BASE8 -> new Codes("530", "530");
            case BASE12, BASE15, OTHER -> new Codes("500,501,502,503,504,505", "500");
        };
    }

    /**
     * Type and concept must be non-null because name() is called on them. Example: ("allowed",
     * year, "emitido", NOTA_CREDITO, BASE0) gives
     * "sri.104.<year>.EMITIDO.NOTA_CREDITO.BASE0.allowed".
     */
    private String key(String kind, int year, String direction, SriDocumentType type, Concept concept) {
        return "sri.104." + year + "." + n(direction).toUpperCase(Locale.ROOT) + "." + type.name() + "." + concept.name() + "." + kind;
    }

    /**
     * The "company.<digits>" segment keeps company keys apart from the global keys built by key().
     */
    private String companyKey(String kind, String company, int year, String direction, SriDocumentType type, Concept concept) {
        return "sri.104.company." + company + "." + year + "." + n(direction).toUpperCase(Locale.ROOT) + "." + type.name() + "." + concept.name() + "." + kind;
    }

    /**
     * Null or blank input gives "", which saveCodes stores as "__EMPTY__".
     */
    private static String normalizeCodes(String raw) {
        return String.join(",", splitCodes(raw));
    }

    /**
     * Splits on commas, semicolons and whitespace, strips non-digits from each piece and drops
     * pieces left empty. The LinkedHashSet removes repeats but keeps the order in which codes
     * first appear: "401, 402;401 x" gives [401, 402].
     */
    private static List<String> splitCodes(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String x : raw.split("[,;\\s]+")) {
            String d = x.replaceAll("\\D", "");
            if (!d.isBlank()) {
                out.add(d);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Turns null into "" so later calls such as replaceAll and toUpperCase can run on it.
     */
    private static String n(String x) {
        return x == null ? "" : x;
    }
}

/*
 * Holds a fixed, unmodifiable list of six module descriptors together with license and module code
 * constants, and answers case-insensitive lookups by module id. A legacy analysis id is redirected
 * to the tax utilities descriptor, and two predicates classify license codes for callers.
 */
package com.pritelor.taxengine.core.modules;

import java.util.List;
import java.util.Optional;

public final class ModuleCatalog {
    // Códigos de licencia.
    public static final String LICENSE_SRI_DOCUMENTOS_EMITIDOS = "SRI_DOCUMENTOS_EMITIDOS";
    public static final String LICENSE_SRI_ATS = "SRI_ATS";
    public static final String LICENSE_UTILITARIOS_TRIBUTARIOS = "UTIL_TRIBUTARIOS";
    public static final String LICENSE_ANALISIS_103_104 = "ANALISIS_103_104";
    public static final String LICENSE_OTROS_ANEXOS = "UTIL_TRIB_OTROS_ANEXOS";
    public static final String LICENSE_REBEFICS = "UTIL_TRIB_REBEFICS";
    public static final String LICENSE_REDEP = "UTIL_TRIB_REDEP";
    public static final String LICENSE_API_TRIBUTARIO = "UTIL_TRIB_API";
    public static final String LICENSE_SCVS = "SCVS_FINANCIERO";
    public static final String LICENSE_GESTION_LABORAL = "LABOR_GESTION";
    public static final String LICENSE_UTILITARIOS_LABORALES = "LABOR_UTILITARIOS";
    public static final String LICENSE_IESS_NOVEDADES = "IESS_NOVEDADES";

    // Identificadores de módulo.
    public static final String MODULE_DOCUMENTOS = "PRITELOR-DOCUMENTOS";
    public static final String MODULE_ATS = "PRITELOR-ATS";
    public static final String MODULE_UTILITARIOS_TRIBUTARIOS = "PRITELOR-UTILITARIOS-TRIBUTARIOS";
    public static final String LEGACY_MODULE_ANALISIS_103_104 = "PRITELOR-ANALISIS-103-104";
    public static final String MODULE_SCVS = "PRITELOR-SCVS";
    public static final String MODULE_GESTION_LABORAL = "PRITELOR-GESTION-LABORAL";
    public static final String MODULE_UTILITARIOS_LABORALES = "PRITELOR-UTILITARIOS-LABORALES";

    /**
     * All six entries have licenseRequired true and bundled false, so in ModuleManager.install the
     * bundled filter finds nothing and the baseline version for every catalog module is "0.0.0".
     */
    private static final List<ModuleDescriptor> MODULES = List.of(
            new ModuleDescriptor(MODULE_DOCUMENTOS, "Documentos Tributarios", "Tributación / SRI", "1.1.6", LICENSE_SRI_DOCUMENTOS_EMITIDOS, true, false, "2.2.19"),
            new ModuleDescriptor(MODULE_ATS, "ATS", "Tributación / SRI", "1.0.9", LICENSE_SRI_ATS, true, false, "2.2.19"),
            new ModuleDescriptor(MODULE_UTILITARIOS_TRIBUTARIOS, "Utilitarios Tributarios", "Tributación / Utilitarios", "1.0.9", LICENSE_UTILITARIOS_TRIBUTARIOS, true, false, "2.2.19"),
            new ModuleDescriptor(MODULE_SCVS, "SCVS", "Societario / Financiero", "1.1.2", LICENSE_SCVS, true, false, "2.2.19"),
            new ModuleDescriptor(MODULE_GESTION_LABORAL, "Gestión Laboral", "Laboral / Nómina", "1.2.5", LICENSE_GESTION_LABORAL, true, false, "2.2.19"),
            new ModuleDescriptor(MODULE_UTILITARIOS_LABORALES, "Utilitarios Laborales", "Laboral / Utilitarios", "1.0.9", LICENSE_UTILITARIOS_LABORALES, true, false, "2.2.19")
    );

    private ModuleCatalog() {}

    public static List<ModuleDescriptor> all() { return MODULES; }
    /**
     * Returns the same list as all(), with no filtering for the menu.
     */
    public static List<ModuleDescriptor> mainMenu() { return MODULES; }

    /**
     * A null id gives empty. The legacy id recurses once with the tax utilities id, so
     * "pritelor-analisis-103-104" resolves to the Utilitarios Tributarios descriptor; the legacy
     * id itself has no entry in MODULES.
     */
    public static Optional<ModuleDescriptor> find(String id) {
        if (id == null) return Optional.empty();
        if (LEGACY_MODULE_ANALISIS_103_104.equalsIgnoreCase(id)) return find(MODULE_UTILITARIOS_TRIBUTARIOS);
        return MODULES.stream().filter(m -> id.equalsIgnoreCase(m.id())).findFirst();
    }

    /**
     * No trimming here, unlike taxUtilitiesChildLicense: " IESS_NOVEDADES" gives false, and null
     * gives false through equalsIgnoreCase.
     */
    public static boolean legacyLaborCode(String code) {
        return LICENSE_IESS_NOVEDADES.equalsIgnoreCase(code);
    }

    public static boolean taxUtilitiesChildLicense(String code) {
        if (code == null) return false;
        // Trims and upper-cases before the exact comparisons, so " util_trib_api " matches
        // LICENSE_API_TRIBUTARIO.
        String x = code.trim().toUpperCase();
        return LICENSE_ANALISIS_103_104.equals(x)
                || LICENSE_OTROS_ANEXOS.equals(x)
                || LICENSE_REBEFICS.equals(x)
                || LICENSE_REDEP.equals(x)
                || LICENSE_API_TRIBUTARIO.equals(x);
    }
}

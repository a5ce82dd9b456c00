package com.pritelor.taxengine.core.settings;

/** Versiones funcionales expuestas dentro de cada m\u00f3dulo y sus ventanas hijas. */
public final class ModuleVersions {
    /**
     * CORE and BASELINE follow ProductConfig.VERSION. The other module versions are fixed here.
     */
    public static final String CORE = ProductConfig.VERSION;
    public static final String DOCUMENTOS = "1.1.6";
    public static final String ATS = "1.0.9";
    public static final String UTILITARIOS_TRIBUTARIOS = "1.0.9";
    public static final String ANALISIS_TRIBUTARIO = "1.0.9";
    public static final String OTROS_ANEXOS = "1.1.0";
    public static final String REBEFICS = "0.0.0";
    public static final String REDEP = "0.1.0";
    public static final String API_TRIBUTARIO = "0.0.0";
    public static final String SCVS = "1.1.2";
    public static final String GESTION_LABORAL = "1.2.5";
    public static final String UTILITARIOS_LABORALES = "1.0.9";
    public static final String BASELINE = ProductConfig.VERSION;
    public static final String NOVEDADES_IESS = "1.0.9";
    public static final String IESS_CARGAR_ORGANIZAR = "1.0.9";
    public static final String IESS_DESCARGADOR = "1.0.9";
    /**
     * The IESS extension folder is built from IESS_AGENTE_CHROME_MANIFEST, not from this value.
     * Today it is "iess_novedades_downloader_0.1.26-alpha".
     */
    public static final String IESS_AGENTE_CHROME = "1.0.9";
    /**
     * Versi\u00f3n funcional de la extensi\u00f3n propia de Chrome para el IESS (independiente
     * de la versi\u00f3n del PRODUCTO).
     */
    public static final String IESS_AGENTE_CHROME_MANIFEST = "0.1.26";
    /** Carpeta \u00fanica de la extensi\u00f3n de Chrome para el IESS. */
    public static final String IESS_AGENTE_CHROME_FOLDER =
            "iess_novedades_downloader_" + IESS_AGENTE_CHROME_MANIFEST + "-alpha";
    public static final String SRI_DOCUMENTOS_EMITIDOS = "1.1.6";
    public static final String SRI_DESCARGADOR = "1.1.6";
    public static final String SRI_HISTORIAL = "1.1.6";
    public static final String SRI_ATS = "1.0.9";
    public static final String SRI_AGENTE_CHROME = "1.7.5";
    /**
     * The folder name carries the agent version, giving "PRITELOR_Descargas_SRI_1.7.5". Raising
     * SRI_AGENTE_CHROME also renames the expected folder.
     */
    public static final String SRI_AGENTE_CHROME_FOLDER = "PRITELOR_Descargas_SRI_" + SRI_AGENTE_CHROME;

    private ModuleVersions() {}
}

/*
 * Central constants for product identity, contact details and bundled image resource paths, plus a
 * helper that builds window titles from them.
 */
package com.pritelor.taxengine.core.settings;

/** Identidad institucional centralizada. */
public final class ProductConfig {
    public static final String PRODUCT_NAME = "ACME GESTIÓN 360";
    public static final String VERSION = "2.2.19";
    public static final String COMPANY_NAME = "ACME S.A.S.";
    public static final String COMPANY_DESCRIPTOR = "Servicios Ejemplo de Gestión";
    public static final String WEBSITE = "www.acme.example";
    public static final String WEBSITE_URL = "https://www.acme.example";
    public static final String EMAIL = "info@acme.example";
    public static final String PHONE = "+593 0 0000 0000";
    public static final String LOGO_RESOURCE = "/com/pritelor/taxengine/assets/pritelor_logo.png";
    public static final String WEBSITE_RESOURCE = "/com/pritelor/taxengine/assets/pritelor_website.png";

    private ProductConfig() {}

    /**
     * Joins the parts with middle dots and a v prefix, so module "ATS" at "1.0.9" gives a title
     * ending in " · ATS · v1.0.9".
     */
    public static String windowTitle(String moduleName, String moduleVersion) {
        return PRODUCT_NAME + " · " + moduleName + " · v" + moduleVersion;
    }
}

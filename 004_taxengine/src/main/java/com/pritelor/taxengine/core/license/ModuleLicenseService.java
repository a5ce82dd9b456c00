/*
 * Decides whether a program module may be used under the installed license, and builds the status
 * and date texts shown for it. The last verification result is kept in a volatile field, which is
 * filled by refresh when the service is built and again after installLicense. Each query turns a
 * module name into its license code and, for schema 2, checks that module's window against the
 * time from TrustedLicenseClock. Some codes are also granted by related submodule codes, so the
 * fallback lists in isEnabled, schema1HasEntitlement and the two entitlement helpers must be kept
 * in step.
 */
package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.core.modules.ModuleCatalog;
import com.pritelor.taxengine.core.modules.ModuleDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Servicio de autorización de módulos según la licencia instalada. */
public final class ModuleLicenseService {
    /**
     * Dates use the machine's default zone. Expiry instants are printed one second earlier, so an
     * end at the first instant of a day is shown as the previous day, the last day covered.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());
    private final LicenseStorage storage = new LicenseStorage();
    private final LicenseVerifier verifier = new LicenseVerifier();
    /**
     * Set by refresh under the lock and also directly by isEnabled when the clock check fails;
     * volatile lets readers see the latest value without locking.
     */
    private volatile LicenseValidation current;

    public ModuleLicenseService() { refresh(); }

    /**
     * Reads storage again and re-verifies it, so a license changed on disk is seen only after this
     * call.
     */
    public synchronized LicenseValidation refresh() {
        current = verifier.verify(storage.read());
        return current;
    }

    public LicenseValidation validation() {
        LicenseValidation v = current;
        return v == null ? refresh() : v;
    }

    public boolean isEnabled(String moduleOrLicenseCode) {
        if (moduleOrLicenseCode == null) return false;
        // The clock is checked before the stored result is used. A failure therefore disables the
        // module even if the stored validation was VALID, and it replaces the stored result, so
        // status texts report the rollback until the next refresh.
        TrustedLicenseClock.ClockCheck clock = TrustedLicenseClock.checkAndRecord();
        if (!clock.valid()) {
            current = LicenseValidation.of(LicenseStatus.CLOCK_ROLLBACK, validation().claims(), clock.message());
            return false;
        }
        LicenseValidation v = validation();
        if (!v.valid() || v.claims() == null) return false;
        // Callers may pass either a module name or a license code; both end up as a normalized
        // license code.
        String licenseCode = resolveCode(moduleOrLicenseCode);
        if (isCodeActive(v.claims(), licenseCode, clock.now())) return true;
        if ("LABOR_UTILITARIOS".equals(licenseCode) && isCodeActive(v.claims(), "IESS_NOVEDADES", clock.now())) return true;
        // The umbrella code is enabled when any of its five submodule codes is active.
        // UTIL_TRIB_OTROS_ANEXOS below accepts the other four in the same way, so a license with
        // only UTIL_TRIB_API active enables both codes.
        if ("UTIL_TRIBUTARIOS".equals(licenseCode)) {
            return isCodeActive(v.claims(), "ANALISIS_103_104", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_OTROS_ANEXOS", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_REBEFICS", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_REDEP", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_API", clock.now());
        }
        if ("UTIL_TRIB_OTROS_ANEXOS".equals(licenseCode)) {
            return isCodeActive(v.claims(), "ANALISIS_103_104", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_REBEFICS", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_REDEP", clock.now())
                    || isCodeActive(v.claims(), "UTIL_TRIB_API", clock.now());
        }
        return false;
    }

    /**
     * Applies the same fallbacks as isEnabled, but only checks whether a schema-1 module list
     * names the code, without looking at any dates or at validity.
     */
    private boolean schema1HasEntitlement(LicenseClaims c, String code) {
        if (c.modules().contains(code)) return true;
        if ("LABOR_UTILITARIOS".equals(code) && c.modules().contains("IESS_NOVEDADES")) return true;
        if ("UTIL_TRIBUTARIOS".equals(code)) {
            return c.modules().contains("ANALISIS_103_104")
                    || c.modules().contains("UTIL_TRIB_OTROS_ANEXOS")
                    || c.modules().contains("UTIL_TRIB_REBEFICS")
                    || c.modules().contains("UTIL_TRIB_REDEP")
                    || c.modules().contains("UTIL_TRIB_API");
        }
        if ("UTIL_TRIB_OTROS_ANEXOS".equals(code)) {
            return c.modules().contains("ANALISIS_103_104")
                    || c.modules().contains("UTIL_TRIB_REBEFICS")
                    || c.modules().contains("UTIL_TRIB_REDEP")
                    || c.modules().contains("UTIL_TRIB_API");
        }
        return false;
    }

    private boolean isCodeActive(LicenseClaims c, String code, Instant now) {
        String normalized = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // Schema 2 needs an entitlement for the code that is active now, and a code missing from
        // the claims counts as inactive. Schema 1 depends only on the module list, because its
        // dates are checked license-wide by the verifier.
        if (c.schema() >= 2) return c.entitlement(normalized).map(e -> e.activeAt(now)).orElse(false);
        return c.modules().contains(normalized);
    }

    /**
     * Unlike isEnabled, this still reports on the claims of a rejected validation. For example, an
     * expired schema-1 license shows NO ACTIVO for its listed modules rather than SIN LICENCIA.
     */
    public String moduleStatus(String moduleOrLicenseCode) {
        TrustedLicenseClock.ClockCheck clock = TrustedLicenseClock.checkAndRecord();
        if (!clock.valid()) return "FECHA/HORA INVÁLIDA";
        LicenseValidation v = validation();
        if (v.claims() == null) return "SIN LICENCIA";
        String code = resolveCode(moduleOrLicenseCode);
        LicenseClaims c = v.claims();
        Instant now = clock.now();
        if (c.schema() < 2) return schema1HasEntitlement(c, code) ? (v.valid() ? "ACTIVO" : "NO ACTIVO") : "NO CONTRATADO";
        // For the two umbrella codes, any active submodule gives ACTIVO at once. Otherwise the
        // helpers below choose the submodule whose dates are reported.
        if (("UTIL_TRIBUTARIOS".equals(code) || "UTIL_TRIB_OTROS_ANEXOS".equals(code)) && isEnabled(code)) return "ACTIVO";
        ModuleEntitlement e = c.entitlement(code).orElse(null);
        if (e == null && "LABOR_UTILITARIOS".equals(code)) e = c.entitlement("IESS_NOVEDADES").orElse(null);
        if (e == null && "UTIL_TRIBUTARIOS".equals(code)) e = taxUtilitiesEntitlement(c, now);
        if (e == null && "UTIL_TRIB_OTROS_ANEXOS".equals(code)) e = otherAnnexesEntitlement(c, now);
        if (e == null) return "NO CONTRATADO";
        if (e.activeAt(now)) return "ACTIVO";
        // A window that has not started shows its start date, and one that has ended shows its
        // last covered day. NO ACTIVO is left for a window that matches none of the three tests.
        if (e.futureAt(now)) return "DESDE " + DATE.format(e.notBefore());
        if (e.expiredAt(now)) return "VENCIDO " + DATE.format(e.expiresAt().minusSeconds(1));
        return "NO ACTIVO";
    }

    /**
     * Gives the window as "from · to" text, shown as open on a side whose bound is null; schema 1
     * uses the license-wide expiry or Permanente. It returns an empty string when there are no
     * claims or nothing is contracted.
     */
    public String moduleValidityText(String moduleOrLicenseCode) {
        LicenseValidation v = validation();
        if (v.claims() == null) return "";
        String code = resolveCode(moduleOrLicenseCode);
        LicenseClaims c = v.claims();
        if (c.schema() < 2) {
            if (!schema1HasEntitlement(c, code)) return "";
            return c.perpetual() ? "Permanente" : "Hasta " + DATE.format(c.expiresAt().minusSeconds(1));
        }
        ModuleEntitlement e = c.entitlement(code).orElse(null);
        if (e == null && "LABOR_UTILITARIOS".equals(code)) e = c.entitlement("IESS_NOVEDADES").orElse(null);
        if (e == null && "UTIL_TRIBUTARIOS".equals(code)) e = taxUtilitiesEntitlement(c, TrustedLicenseClock.checkAndRecord().now());
        if (e == null && "UTIL_TRIB_OTROS_ANEXOS".equals(code)) e = otherAnnexesEntitlement(c, TrustedLicenseClock.checkAndRecord().now());
        if (e == null) return "";
        String from = e.notBefore() == null ? "sin límite inicial" : "desde " + DATE.format(e.notBefore());
        String to = e.expiresAt() == null ? "permanente" : "hasta " + DATE.format(e.expiresAt().minusSeconds(1));
        return from + " · " + to;
    }

    /**
     * Uses the same lookup as moduleValidityText but returns only the last covered day, or a dash
     * when nothing applies. UTIL_TRIBUTARIOS gets no single date: it returns "Por submódulo" when
     * enabled and a dash otherwise.
     */
    public String moduleExpirationDateText(String moduleOrLicenseCode) {
        LicenseValidation v = validation();
        if (v.claims() == null) return "—";
        String code = resolveCode(moduleOrLicenseCode);
        LicenseClaims c = v.claims();
        if (c.schema() < 2) {
            if (!schema1HasEntitlement(c, code)) return "—";
            return c.perpetual() ? "Permanente" : DATE.format(c.expiresAt().minusSeconds(1));
        }
        if ("UTIL_TRIBUTARIOS".equals(code)) return isEnabled(code) ? "Por submódulo" : "—";
        ModuleEntitlement e = c.entitlement(code).orElse(null);
        if (e == null && "LABOR_UTILITARIOS".equals(code)) e = c.entitlement("IESS_NOVEDADES").orElse(null);
        if (e == null && "UTIL_TRIBUTARIOS".equals(code)) e = taxUtilitiesEntitlement(c, TrustedLicenseClock.checkAndRecord().now());
        if (e == null && "UTIL_TRIB_OTROS_ANEXOS".equals(code)) e = otherAnnexesEntitlement(c, TrustedLicenseClock.checkAndRecord().now());
        if (e == null) return "—";
        return e.expiresAt() == null ? "Permanente" : DATE.format(e.expiresAt().minusSeconds(1));
    }


    /**
     * Vigencia que representa a "UTIL_TRIBUTARIOS": la del primer submódulo activo
     * o, si ninguno lo está, la del primer submódulo contratado.
     */
    private ModuleEntitlement taxUtilitiesEntitlement(LicenseClaims c, Instant now) {
        // For example, if UTIL_TRIB_REDEP is active and ANALISIS_103_104 has expired, the first
        // loop returns REDEP. If both have expired, the second loop returns ANALISIS_103_104
        // because it comes first in the list.
        for (String code : new String[]{"ANALISIS_103_104", "UTIL_TRIB_OTROS_ANEXOS", "UTIL_TRIB_REBEFICS", "UTIL_TRIB_REDEP", "UTIL_TRIB_API"}) {
            ModuleEntitlement e = c.entitlement(code).orElse(null);
            if (e != null && e.activeAt(now)) return e;
        }
        for (String code : new String[]{"ANALISIS_103_104", "UTIL_TRIB_OTROS_ANEXOS", "UTIL_TRIB_REBEFICS", "UTIL_TRIB_REDEP", "UTIL_TRIB_API"}) {
            ModuleEntitlement e = c.entitlement(code).orElse(null);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Makes the same two-pass choice as taxUtilitiesEntitlement, over the four submodules that
     * grant UTIL_TRIB_OTROS_ANEXOS; that code itself is not in the list.
     */
    private ModuleEntitlement otherAnnexesEntitlement(LicenseClaims c, Instant now) {
        for (String code : new String[]{"ANALISIS_103_104", "UTIL_TRIB_REBEFICS", "UTIL_TRIB_REDEP", "UTIL_TRIB_API"}) {
            ModuleEntitlement e = c.entitlement(code).orElse(null);
            if (e != null && e.activeAt(now)) return e;
        }
        for (String code : new String[]{"ANALISIS_103_104", "UTIL_TRIB_REBEFICS", "UTIL_TRIB_REDEP", "UTIL_TRIB_API"}) {
            ModuleEntitlement e = c.entitlement(code).orElse(null);
            if (e != null) return e;
        }
        return null;
    }

    private String resolveCode(String moduleOrLicenseCode) {
        // A name found in ModuleCatalog is mapped to its license code, and anything else is used
        // as given. The result is then trimmed and upper-cased, the same way ModuleEntitlement
        // stores codes.
        return ModuleCatalog.find(moduleOrLicenseCode).map(ModuleDescriptor::licenseCode)
                .orElse(moduleOrLicenseCode).trim().toUpperCase(Locale.ROOT);
    }

    public void requireEnabled(String moduleOrLicenseCode) {
        if (!isEnabled(moduleOrLicenseCode))
            throw new IllegalStateException("El módulo no está habilitado por la licencia de este equipo o está fuera de su vigencia.");
    }

    /**
     * The file is verified before it is copied into storage, so a rejected file never replaces the
     * installed license. The value returned comes from re-reading storage, and it shares the lock
     * with refresh.
     */
    public synchronized LicenseValidation installLicense(Path file) {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            LicenseValidation candidate = verifier.verify(text);
            if (!candidate.valid()) return candidate;
            storage.install(file);
            return refresh();
        } catch (Exception ex) {
            return LicenseValidation.of(LicenseStatus.INVALID_FORMAT, null,
                    "No fue posible leer la licencia seleccionada: " + ex.getMessage());
        }
    }

    /**
     * Schema 2 shows no single date because its validity is per module. Schema 1 shows the
     * license-wide end or permanente, and a result that is not valid shows its short status label.
     */
    public String statusText() {
        LicenseValidation v = validation();
        if (v.valid() && v.claims() != null) {
            LicenseClaims c = v.claims();
            if (c.schema() >= 2) return "LICENCIA VÁLIDA · " + c.customerName() + " · vigencia por módulo";
            String expiry = c.perpetual() ? "permanente" : "hasta " + DATE.format(c.expiresAt().minusSeconds(1));
            return "LICENCIA ACTIVA · " + c.customerName() + " · " + expiry;
        }
        return "SIN LICENCIA · " + shortStatus(v.status());
    }

    public String detailedStatus() {
        LicenseValidation v = validation();
        if (v.valid() && v.claims() != null && v.claims().schema() >= 2) return "VÁLIDA · POR MÓDULO";
        return v.valid() ? "ACTIVA" : shortStatus(v.status());
    }

    public String installationId() { return DeviceIdentity.installationId(); }
    public String deviceName() { return DeviceIdentity.deviceName(); }

    private String shortStatus(LicenseStatus status) {
        // The switch lists every LicenseStatus constant and has no default, so adding a new
        // constant stops this from compiling until it is given a label.
        return switch (status) {
            case MISSING -> "NO INSTALADA";
            case INVALID_SIGNATURE -> "FIRMA INVÁLIDA";
            case WRONG_DEVICE -> "OTRO EQUIPO";
            case EXPIRED -> "VENCIDA";
            case CLOCK_ROLLBACK -> "FECHA/HORA INVÁLIDA";
            case NOT_YET_VALID -> "AÚN NO VIGENTE";
            case WRONG_PRODUCT -> "OTRO PRODUCTO";
            case UNSUPPORTED_SCHEMA -> "FORMATO NO COMPATIBLE";
            case INVALID_FORMAT -> "ARCHIVO INVÁLIDO";
            case VALID -> "ACTIVA";
        };
    }
}

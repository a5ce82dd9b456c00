/*
 * Decides whether a license text is accepted on this machine, and if not, why. verify decodes the
 * envelope and checks its Ed25519 signature with a public key that is loaded once per instance
 * from a classpath resource. It then parses the claims and checks schema, product, device and
 * clock in that order, stopping at the first failure. Inside verify, every outcome, including
 * exceptions, is returned as a LicenseValidation instead of being thrown.
 */
package com.pritelor.taxengine.core.license;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

public final class LicenseVerifier {
    private static final String PUBLIC_KEY_RESOURCE = "/com/pritelor/taxengine/license/public_key.b64";
    /**
     * Loaded during construction, so a missing or unreadable key makes creating a verifier throw
     * IllegalStateException instead of failing later inside verify.
     */
    private final PublicKey publicKey = loadPublicKey();

    public LicenseValidation verify(String licenseText) {
        if (licenseText == null || licenseText.isBlank()) {
            return LicenseValidation.of(LicenseStatus.MISSING, null, "No existe una licencia instalada.");
        }
        try {
            LicenseEnvelope envelope = LicenseEnvelope.decode(licenseText);
            // A new Signature object for each call means calls share no mutable state. The payload
            // is parsed only after this signature check succeeds.
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(publicKey);
            sig.update(envelope.payload());
            boolean signatureOk;
            // A malformed signature may make verify throw instead of returning false; both cases
            // end as INVALID_SIGNATURE, not as the generic format error.
            try {
                signatureOk = sig.verify(envelope.signature());
            } catch (Exception invalidSignature) {
                return LicenseValidation.of(LicenseStatus.INVALID_SIGNATURE, null, "La firma digital de la licencia no es válida.");
            }
            if (!signatureOk) {
                return LicenseValidation.of(LicenseStatus.INVALID_SIGNATURE, null, "La firma digital de la licencia no es válida.");
            }
            LicenseClaims claims = LicenseClaims.parseCanonical(envelope.payloadText());
            // Only schemas 1 and 2 are accepted. Schema 2 has per-module dates and skips the
            // license-wide date checks below.
            if (claims.schema() != 1 && claims.schema() != 2) {
                return LicenseValidation.of(LicenseStatus.UNSUPPORTED_SCHEMA, claims, "La versión del formato de licencia no es compatible.");
            }
            if (!"PRITELOR_GESTION_360".equals(claims.product())) {
                return LicenseValidation.of(LicenseStatus.WRONG_PRODUCT, claims, "La licencia corresponde a otro producto PRITELOR.");
            }
            // Compared without regard to letter case, so the same id written in different case
            // still matches this installation.
            if (!DeviceIdentity.installationId().equalsIgnoreCase(claims.deviceId())) {
                return LicenseValidation.of(LicenseStatus.WRONG_DEVICE, claims, "La licencia fue emitida para otro computador.");
            }
            // The instant returned here is the one used for every date comparison that follows.
            TrustedLicenseClock.ClockCheck clock = TrustedLicenseClock.checkAndRecord();
            if (!clock.valid()) {
                return LicenseValidation.of(LicenseStatus.CLOCK_ROLLBACK, claims, clock.message());
            }
            Instant now = clock.now();
            // This allows 600 seconds of tolerance. For a license issued at 10:05, a clock reading
            // 09:56 passes (09:56 + 10 min = 10:06 is not before 10:05). A clock reading 09:54 is
            // rejected, since 10:04 is before 10:05.
            if (claims.issuedAt() != null && now.plusSeconds(600).isBefore(claims.issuedAt())) {
                return LicenseValidation.of(LicenseStatus.CLOCK_ROLLBACK, claims,
                        "La fecha/hora del equipo es anterior a la fecha de emisión de la licencia. Corrija Windows y vuelva a intentar.");
            }
            // Schema 2 licenses have no license-wide window to check here; ModuleLicenseService
            // checks each module's own dates when a module is queried.
            if (claims.schema() == 1) {
                if (LicenseCalendarPolicy.future(claims.notBefore(), now)) {
                    return LicenseValidation.of(LicenseStatus.NOT_YET_VALID, claims, "La licencia todavía no se encuentra vigente.");
                }
                if (LicenseCalendarPolicy.expired(claims.expiresAt(), now)) {
                    return LicenseValidation.of(LicenseStatus.EXPIRED, claims, "La licencia ha vencido.");
                }
            }
            return LicenseValidation.of(LicenseStatus.VALID, claims,
                    claims.schema() >= 2 ? "Licencia válida con vigencia por módulo." : "Licencia válida.");
        } catch (IllegalArgumentException ex) {
            return LicenseValidation.of(LicenseStatus.INVALID_FORMAT, null, ex.getMessage());
        } catch (Exception ex) {
            return LicenseValidation.of(LicenseStatus.INVALID_FORMAT, null, "No fue posible validar la licencia: " + ex.getMessage());
        }
    }

    /**
     * Reads Base64 text and removes all whitespace, so wrapped or newline-terminated files still
     * decode. It then builds an X.509-encoded Ed25519 key and rethrows any failure as
     * IllegalStateException with the cause attached.
     */
    private PublicKey loadPublicKey() {
        try (InputStream in = LicenseVerifier.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) throw new IllegalStateException("No se encontró la clave pública PRITELOR.");
            String b64 = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("\\s+", "");
            byte[] der = Base64.getDecoder().decode(b64);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible cargar la clave pública de licenciamiento PRITELOR", ex);
        }
    }
}

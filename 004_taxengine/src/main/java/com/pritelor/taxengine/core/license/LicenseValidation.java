/*
 * Pairs a status with the parsed claims, when parsing got that far, and a user-facing message. A
 * result can carry claims and still be rejected.
 */
package com.pritelor.taxengine.core.license;

public record LicenseValidation(LicenseStatus status, LicenseClaims claims, String message) {
    public boolean valid() { return status == LicenseStatus.VALID; }
    public static LicenseValidation of(LicenseStatus status, LicenseClaims claims, String message) {
        return new LicenseValidation(status, claims, message);
    }
}

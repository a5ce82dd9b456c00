/*
 * Outcomes of checking a license; LicenseValidation.valid() accepts only VALID.
 */
package com.pritelor.taxengine.core.license;

public enum LicenseStatus {
    VALID, MISSING, INVALID_FORMAT, INVALID_SIGNATURE, WRONG_PRODUCT, WRONG_DEVICE,
    NOT_YET_VALID, EXPIRED, CLOCK_ROLLBACK, UNSUPPORTED_SCHEMA
}

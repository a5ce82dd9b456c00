/*
 * Value-equal map key pairing the trimmed counterparty id and support type for grouping.
 */
package com.pritelor.taxengine.modules.ats.service;

record GroupKey(String counterpartyId, String supportType) {
}

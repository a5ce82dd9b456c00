/*
 * Carries header data for one retention document, keyed by documentId.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriRetentionMeta(
    long documentId,
    String xmlVersion,
    String authorizationDate,
    String subjectIdType,
    String fiscalPeriod
) {}

/*
 * Retention header values for one document, keyed by the document's id.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriRetentionMeta(
        long documentId,
        String xmlVersion,
        String authorizationDate,
        String subjectIdType,
        String fiscalPeriod
) {}

/*
 * Groups descriptive data of one SRI document: XML version, authorization date, related document,
 * addresses, taxpayer regime flags, payment methods, environment, emission type and tip.
 */
package com.pritelor.taxengine.modules.sri.extractor;

public record SriDocumentMeta(long documentId,String xmlVersion,String authorizationDate,
        String subjectIdType,String relatedDocument,String relatedDate,String reason,
        String commercialName,String recipientAddress,String matrixAddress,String establishmentAddress,
        String specialTaxpayer,String retentionAgent,String rimpeRegime,String obligedAccounting,
        String paymentMethods,String environment,String emissionType,double tip) {}

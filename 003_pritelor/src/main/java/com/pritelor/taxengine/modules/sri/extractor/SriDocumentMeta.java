/*
 * Immutable value holding the header attributes of one SRI document, keyed by documentId. Apart
 * from documentId and the numeric tip, every attribute is plain text, including dates such as
 * authorizationDate and relatedDate and paymentMethods. This type does no parsing or checking of
 * any of them.
 */
package com.pritelor.taxengine.modules.sri.extractor;

/**
 * The record adds no validation, so null text values pass through the accessors unchanged.
 */
public record SriDocumentMeta(
        long documentId, String xmlVersion, String authorizationDate, String subjectIdType,
        String relatedDocument, String relatedDate, String reason,
        String commercialName, String recipientAddress, String matrixAddress,
        String establishmentAddress, String specialTaxpayer, String retentionAgent,
        String rimpeRegime, String obligedAccounting, String paymentMethods,
        String environment, String emissionType, double tip) {
    public long documentId() {
        return documentId;
    }

    public String xmlVersion() {
        return xmlVersion;
    }

    public String authorizationDate() {
        return authorizationDate;
    }

    public String subjectIdType() {
        return subjectIdType;
    }

    public String relatedDocument() {
        return relatedDocument;
    }

    public String relatedDate() {
        return relatedDate;
    }

    public String reason() {
        return reason;
    }

    public String commercialName() {
        return commercialName;
    }

    public String recipientAddress() {
        return recipientAddress;
    }

    public String matrixAddress() {
        return matrixAddress;
    }

    public String establishmentAddress() {
        return establishmentAddress;
    }

    public String specialTaxpayer() {
        return specialTaxpayer;
    }

    public String retentionAgent() {
        return retentionAgent;
    }

    public String rimpeRegime() {
        return rimpeRegime;
    }

    public String obligedAccounting() {
        return obligedAccounting;
    }

    public String paymentMethods() {
        return paymentMethods;
    }

    public String environment() {
        return environment;
    }

    public String emissionType() {
        return emissionType;
    }

    public double tip() {
        return tip;
    }
}

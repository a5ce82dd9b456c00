/*
 * Holds one normalized SRI voucher as an immutable record and derives a printable document number
 * and presence flags for its XML and PDF files from its own fields.
 */
package com.pritelor.taxengine.modules.sri.domain;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** Documento SRI ya normalizado para UI, búsqueda y persistencia. */
public record SriEmittedDocument(Long id, String issuerRuc, String issuerName, SriDocumentType documentType, String accessKey,
                                 String authorizationNumber, String authorizationStatus, String establishment, String issuePoint,
                                 String sequential, LocalDate issueDate, String recipientId, String recipientName,
                                 Double subtotal, Double discount, Double vat, Double total, String currency,
                                 String originalFile, Path sourcePath, String relatedPdf, LocalDateTime importedAt,
                                 String sha256, String validationMessage,
                                 String sourceFormat, String xmlPath, String pdfPath, String integrityStatus,
                                 String companyRuc, String direction) {
    /**
     * Joins establishment, issue point and sequential with dashes, treating null parts as empty,
     * then strips only leading and trailing dashes: "001", null, "000000123" gives
     * "001--000000123", "001" with both others null gives "001", and all null gives an empty
     * string.
     */
    public String documentNumber() {
        String a = establishment == null ? "" : establishment;
        String b = issuePoint == null ? "" : issuePoint;
        String c = sequential == null ? "" : sequential;
        return (a + "-" + b + "-" + c).replaceAll("^-+|-+$", "");
    }
    public boolean hasXml() { return xmlPath != null && !xmlPath.isBlank(); }
    public boolean hasPdf() { return pdfPath != null && !pdfPath.isBlank(); }
}

/*
 * Holds one processed IESS novelty document with its employer and affiliate details, its source
 * and renamed file, its hash and business key, and the processing outcome with its message. The
 * two display methods turn the type and status enums into Spanish labels.
 */
package com.pritelor.taxengine.modules.iess.domain;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Representa un documento IESS procesado.
 */
public record IessDocument(
        Long id,
        String employerName,
        String employerRuc,
        String branch,
        String noveltyNumber,
        IessDocumentType documentType,
        String affiliateName,
        String affiliateId,
        String affiliateAddress,
        LocalDate effectiveDate,
        String employmentRelation,
        String sectorActivity,
        String currentPosition,
        Double salaryOrExtra,
        String contributionPercent,
        Double workedDays,
        String exitCause,
        String observation,
        String hasFine,
        LocalDate registrationDate,
        String approvalStatus,
        LocalDate approvalDate,
        String originalFile,
        Path sourcePath,
        String renamedFile,
        LocalDateTime importedAt,
        String sha256,
        String businessKey,
        ProcessingStatus processingStatus,
        String validationMessage
) {
    /**
     * Throws NullPointerException when documentType is null.
     */
    public String displayType() {
        return documentType.label();
    }

    public String displayStatus() {
        // A null processingStatus makes this switch throw NullPointerException, and every enum
        // constant has a case, so no default is needed.
        return switch (processingStatus) {
            case OK -> "Correcto";
            case REVIEW -> "Revisar";
            case DUPLICATE -> "Duplicado";
            case ERROR -> "Error";
        };
    }
}

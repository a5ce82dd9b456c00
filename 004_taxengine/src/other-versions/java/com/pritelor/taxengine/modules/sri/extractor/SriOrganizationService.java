/*
 * Copies each document's managed XML and PDF into destination/ruc/direction/year/month/type,
 * leaving the sources in place. A document whose copy fails counts as an error, and the loop moves
 * on to the next one.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** Organiza los documentos administrados mediante copias. No mueve ni borra los archivos originales. */
public final class SriOrganizationService {
    public SriOrganizationResult organizeCopy(Path destination, List<SriEmittedDocument> documents) {
        if (destination == null) throw new IllegalArgumentException("Seleccione la carpeta de organización.");
        int docs=0, xml=0, pdf=0, errors=0;
        try { Files.createDirectories(destination); } catch (Exception ex) { throw new IllegalStateException("No fue posible crear la carpeta destino.", ex); }
        for (SriEmittedDocument d : documents) {
            docs++;
            try {
                // The folder uses the company RUC when it is set, otherwise the issuer RUC, and
                // "SIN_RUC" when both are blank.
                String ruc = safeSegment(d.companyRuc()==null || d.companyRuc().isBlank() ? d.issuerRuc() : d.companyRuc(), "SIN_RUC");
                String year = d.issueDate()==null ? "SIN_FECHA" : String.valueOf(d.issueDate().getYear());
                // Months are zero-padded, so March gives "03". A missing date gives SIN_FECHA/00.
                String month = d.issueDate()==null ? "00" : String.format("%02d", d.issueDate().getMonthValue());
                String direction = safeSegment(d.direction(), "SIN_CLASIFICAR");
                // A null document type throws here and is counted in errors.
                String type = safeSegment(d.documentType().display().toUpperCase(), "OTROS");
                Path targetDir = destination.resolve(ruc).resolve(direction).resolve(year).resolve(month).resolve(type);
                Files.createDirectories(targetDir);
                // A missing or non-file path is skipped without counting an error, and a
                // same-named file already in the folder is overwritten.
                if (d.xmlPath()!=null && !d.xmlPath().isBlank()) { Path x=Path.of(d.xmlPath()); if (Files.isRegularFile(x)) { Files.copy(x, targetDir.resolve(x.getFileName()), StandardCopyOption.REPLACE_EXISTING); xml++; } }
                if (d.pdfPath()!=null && !d.pdfPath().isBlank()) { Path p=Path.of(d.pdfPath()); if (Files.isRegularFile(p)) { Files.copy(p, targetDir.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING); pdf++; } }
            } catch (Exception ex) { errors++; }
        }
        return new SriOrganizationResult(docs, xml, pdf, errors);
    }
    /**
     * Replaces only characters invalid in file names, and falls back when the value is blank
     * before or after cleaning.
     */
    private String safeSegment(String value, String fallback) {
        if (value==null || value.isBlank()) return fallback;
        String cleaned = value.trim().replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ");
        return cleaned.isBlank() ? fallback : cleaned;
    }
}

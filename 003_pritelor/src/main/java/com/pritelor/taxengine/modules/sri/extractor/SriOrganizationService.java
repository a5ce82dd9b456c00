/*
 * Copies each document's XML and PDF into a browsable tree of
 * destination/company/direction/year/month/type, without touching the source files. Each
 * document's failure only adds to the error count, while a destination that cannot be created
 * stops the whole run. A missing or blank file path is skipped silently, so the copy counts can be
 * lower than the document count.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class SriOrganizationService {
    public SriOrganizationResult organizeCopy(Path destinationRoot, List<SriEmittedDocument> documents) {
        if (destinationRoot == null) {
            throw new IllegalArgumentException("Seleccione la carpeta de organización.");
        }
        int total = 0;
        int xmlCopied = 0;
        int pdfCopied = 0;
        int errors = 0;

        try {
            Files.createDirectories(destinationRoot);
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible crear la carpeta destino.", ex);
        }

        for (SriEmittedDocument document : documents) {
            total++;
            try {
                // The company folder uses companyRuc, then falls back to the issuer RUC, then to
                // "SIN_RUC".
                String companyRuc = sanitizeOrDefault(document.companyRuc() != null && !document.companyRuc().isBlank()
                        ? document.companyRuc()
                        : document.issuerRuc(), "SIN_RUC");

                // A document without an issue date goes to SIN_FECHA/00. A March date gives the
                // month folder "03".
                String year = document.issueDate() == null ? "SIN_FECHA" : String.valueOf(document.issueDate().getYear());
                String month = document.issueDate() == null ? "00" : String.format("%02d", document.issueDate().getMonthValue());
                String direction = sanitizeOrDefault(document.direction(), "SIN_CLASIFICAR");
                // toUpperCase here uses the default locale, so type folder names can differ
                // between machines with different locale settings.
                String documentType = sanitizeOrDefault(document.documentType().display().toUpperCase(), "OTROS");

                Path targetFolder = destinationRoot.resolve(companyRuc)
                        .resolve(direction)
                        .resolve(year)
                        .resolve(month)
                        .resolve(documentType);

                Files.createDirectories(targetFolder);

                if (document.xmlPath() != null && !document.xmlPath().isBlank()) {
                    Path xml = Path.of(document.xmlPath());
                    if (Files.isRegularFile(xml)) {
                        // The stored file name is kept. A file with the same name already in that
                        // folder is overwritten, and the XML and PDF of one document land side by
                        // side.
                        Files.copy(xml, targetFolder.resolve(xml.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        xmlCopied++;
                    }
                }

                if (document.pdfPath() != null && !document.pdfPath().isBlank()) {
                    Path pdf = Path.of(document.pdfPath());
                    if (Files.isRegularFile(pdf)) {
                        Files.copy(pdf, targetFolder.resolve(pdf.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        pdfCopied++;
                    }
                }
            } catch (Exception ex) {
                errors++;
            }
        }

        return new SriOrganizationResult(total, xmlCopied, pdfCopied, errors);
    }

    /**
     * Trims first, then turns each character that is illegal in file names into "_" and collapses
     * runs of whitespace, so "a/b  c" becomes "a_b c". A value that ends up blank gets the
     * default.
     */
    private String sanitizeOrDefault(String value, String defaultValue) {
        if (value == null || value.isBlank()) return defaultValue;
        String clean = value.trim().replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ");
        return clean.isBlank() ? defaultValue : clean;
    }
}

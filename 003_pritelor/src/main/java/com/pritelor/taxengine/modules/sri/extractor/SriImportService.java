/*
 * Imports SRI electronic documents for one company from a folder tree in two passes over the same
 * sorted file list, and returns the tallies in SriImportResult. The XML pass copies each XML into
 * managed storage and hashes it. A record already holding that hash only gets files and auxiliary
 * data attached. Any other XML is parsed, classified as issued or received, and saved or merged by
 * access key, together with a PDF found beside it. The PDF pass, skipped in XML_ONLY mode, handles
 * PDFs the same way, but only PDFs the company issued create new records.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.hash.Hashing;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public final class SriImportService {
    private final SriDocumentRepository documentRepository = new SriDocumentRepository();
    private final SriAuxRepository auxRepository = new SriAuxRepository();
    private final SriXmlParser xmlParser = new SriXmlParser();
    private final SriPdfParser pdfParser = new SriPdfParser();
    /**
     * Building this store reads the application directory from Database, so Database must already
     * be available when SriImportService is constructed.
     */
    private final SriManagedFileStore fileStore = new SriManagedFileStore();

    /**
     * Fails fast on a missing folder or blank RUC. After that, a failure on one file only adds to
     * errorFiles and the loop goes on. Only a failure to walk the tree aborts the whole import.
     */
    public SriImportResult importFolder(Path folder, String companyRuc, SriImportMode importMode) {
        if (folder == null || !Files.isDirectory(folder)) {
            throw new IllegalArgumentException("Seleccione una carpeta válida.");
        }
        if (companyRuc == null || companyRuc.isBlank()) {
            throw new IllegalArgumentException("Seleccione primero la empresa que se analizará.");
        }

        // A null mode is treated as ALL_SUPPORTED, the same as the two-argument overload.
        SriImportMode mode = importMode == null ? SriImportMode.ALL_SUPPORTED : importMode;

        int processedXml = 0;
        int processedPdf = 0;
        int importedNew = 0;
        int importedUpdated = 0;
        int pdfOnlyImported = 0;
        int duplicateFiles = 0;
        int ignoredFiles = 0;
        int errorFiles = 0;

        // The walk recurses into subfolders. Sorting by path gives a stable processing order, and
        // the list is built once so both passes see exactly the same files.
        try (Stream<Path> stream = Files.walk(folder)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .sorted()
                    .toList();

            for (Path file : files) {
                // The extension test ignores case, so "A.XML" is processed. Every other file,
                // including PDFs, waits for the second pass.
                if (!isXmlFile(file)) continue;

                processedXml++;
                try {
                    String fileSha = Hashing.sha256(file);
                    // The copy into storage happens before any check, so duplicate, foreign or
                    // unclassifiable XMLs still leave a stored copy. Parsing reads that copy, not
                    // the original.
                    Path storedXml = fileStore.storeXml(file, companyRuc, fileSha);

                    // A hash hit means these exact bytes are already on a record. If that record
                    // names the company neither as issuer nor as recipient, the file is counted as
                    // ignored.
                    Optional<SriEmittedDocument> existingBySha = documentRepository.findBySha(fileSha);
                    if (existingBySha.isPresent()) {
                        SriEmittedDocument existing = existingBySha.get();
                        if (!belongsToCompany(existing, companyRuc)) {
                            ignoredFiles++;
                            continue;
                        }
                        // Counted as a duplicate even when the record has no id and nothing else
                        // is done with it.
                        duplicateFiles++;
                        if (existing.id() != null) {
                            documentRepository.attachImportedXml(existing.id(), storedXml, fileSha);
                            // Auxiliary data is rebuilt from the XML only when it is missing or
                            // the repository flags its VAT categories for refresh. Otherwise the
                            // existing lines are kept.
                            if (!auxRepository.hasAuxData(existing.id()) || auxRepository.needsVatCategoryRefresh(existing.id())) {
                                auxRepository.replaceFromXml(existing.id(), storedXml);
                            }

                            if (mode != SriImportMode.XML_ONLY) {
                                // The PDF is searched for beside the original file, not in
                                // storage. A duplicate XML with a matching PDF therefore adds to
                                // both duplicateFiles and importedUpdated.
                                Path matchingPdf = findMatchingPdf(file, existing.accessKey());
                                if (matchingPdf != null) {
                                    String pdfSha = Hashing.sha256(matchingPdf);
                                    Path storedPdf = fileStore.storePdf(matchingPdf, companyRuc, pdfSha);
                                    documentRepository.attachImportedPdf(existing.id(), storedPdf, pdfSha);
                                    importedUpdated++;
                                }
                            }
                        }
                        continue;
                    }

                    // The parser's output is rebuilt with the company RUC and a direction.
                    // SIN_CLASIFICAR means the company is neither issuer nor recipient, so the
                    // file is skipped.
                    SriEmittedDocument parsed = classifyDirection(xmlParser.parse(storedXml, fileSha), companyRuc);
                    if ("SIN_CLASIFICAR".equals(parsed.direction())) {
                        ignoredFiles++;
                        continue;
                    }

                    Optional<SriEmittedDocument> existingByKey = documentRepository.findByAccessKey(parsed.accessKey());
                    SriEmittedDocument saved;
                    // A record with the same access key is merged only when it belongs to this
                    // company. A key held by another company's record leads to a new save instead.
                    if (existingByKey.isPresent() && belongsToCompany(existingByKey.get(), companyRuc)) {
                        saved = documentRepository.merge(existingByKey.get().id(), parsed, fileSha);
                        importedUpdated++;
                    } else {
                        saved = documentRepository.save(parsed);
                        importedNew++;
                    }

                    if (saved.id() != null) {
                        // Auxiliary data is replaced from the stored XML on every new save or
                        // merge, so it follows the latest XML.
                        auxRepository.replaceFromXml(saved.id(), storedXml);
                    }

                    if (mode != SriImportMode.XML_ONLY) {
                        Path matchingPdf = findMatchingPdf(file, parsed.accessKey());
                        if (matchingPdf != null) {
                            String pdfSha = Hashing.sha256(matchingPdf);
                            Path storedPdf = fileStore.storePdf(matchingPdf, companyRuc, pdfSha);
                            if (saved.id() != null) {
                                // When the PDF's hash is already known, it is only attached.
                                // Otherwise its parsed fields are merged into the saved record.
                                // Either way importedUpdated grows by one.
                                if (documentRepository.existsSha(pdfSha)) {
                                    documentRepository.attachImportedPdf(saved.id(), storedPdf, pdfSha);
                                    importedUpdated++;
                                } else {
                                    SriEmittedDocument pdfParsed = classifyDirection(pdfParser.parse(storedPdf, pdfSha), companyRuc);
                                    documentRepository.merge(saved.id(), pdfParsed, pdfSha);
                                    importedUpdated++;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Files stored before the failure stay in storage. The counters already raised
                    // for this file are not rolled back.
                    errorFiles++;
                }
            }

            // The PDF pass runs after all XMLs, so records created or merged above can be matched
            // here by hash or access key.
            if (mode != SriImportMode.XML_ONLY) {
                for (Path file : files) {
                    if (!isPdfFile(file)) continue;

                    processedPdf++;
                    try {
                        String pdfSha = Hashing.sha256(file);
                        Path storedPdf = fileStore.storePdf(file, companyRuc, pdfSha);

                        Optional<SriEmittedDocument> existingBySha = documentRepository.findBySha(pdfSha);
                        if (existingBySha.isPresent()) {
                            SriEmittedDocument existing = existingBySha.get();

                            if (!belongsToCompany(existing, companyRuc)) {
                                ignoredFiles++;
                                continue;
                            }

                            duplicateFiles++;
                            if (existing.id() != null) {
                                documentRepository.attachImportedPdf(existing.id(), storedPdf, pdfSha);
                                // Auxiliary data is taken from a PDF only for issued documents
                                // that have no XML. A withholding voucher that already has
                                // retention lines only gets its missing support filled in.
                                // Otherwise the data is replaced from the PDF.
                                if (!existing.hasXml() && "EMITIDO".equalsIgnoreCase(existing.direction())) {
                                    if (!auxRepository.hasAuxData(existing.id())
                                            || (existing.documentType() == SriDocumentType.COMPROBANTE_RETENCION
                                            && auxRepository.retentionLines(existing.id()).isEmpty())) {
                                        auxRepository.replaceFromPdf(existing.id(), storedPdf);
                                    } else if (existing.documentType() == SriDocumentType.COMPROBANTE_RETENCION) {
                                        auxRepository.fillMissingPdfRetentionSupport(existing.id(), storedPdf);
                                    }
                                }
                            }
                            continue;
                        }

                        SriEmittedDocument parsed = classifyDirection(pdfParser.parse(storedPdf, pdfSha), companyRuc);
                        Optional<SriEmittedDocument> existingByKey = documentRepository.findByAccessKey(parsed.accessKey());

                        // A blank access key never merges, even if findByAccessKey returned a
                        // record for it. Such a PDF falls through to the save-or-ignore step
                        // below.
                        if (existingByKey.isPresent()
                                && belongsToCompany(existingByKey.get(), companyRuc)
                                && !parsed.accessKey().isBlank()) {
                            SriEmittedDocument existing = existingByKey.get();
                            SriEmittedDocument saved = documentRepository.merge(existing.id(), parsed, pdfSha);
                            importedUpdated++;
                            // hasXml is read from the record as it was before the merge, while the
                            // direction is read from the merged result. When an XML exists, the
                            // auxiliary data from that XML is left untouched.
                            if (!existing.hasXml() && "EMITIDO".equalsIgnoreCase(saved.direction())) {
                                if (existing.documentType() == SriDocumentType.COMPROBANTE_RETENCION
                                        && !auxRepository.retentionLines(existing.id()).isEmpty()) {
                                    auxRepository.fillMissingPdfRetentionSupport(existing.id(), storedPdf);
                                } else {
                                    auxRepository.replaceFromPdf(existing.id(), storedPdf);
                                }
                            }
                            continue;
                        }

                        // Only PDFs issued by the company become new PDF-only records. Received or
                        // unclassified PDFs without an XML are counted as ignored.
                        if ("EMITIDO".equalsIgnoreCase(parsed.direction())) {
                            SriEmittedDocument saved = documentRepository.save(parsed);
                            importedNew++;
                            pdfOnlyImported++;
                            if (saved.id() != null) {
                                auxRepository.replaceFromPdf(saved.id(), storedPdf);
                            }
                        } else {
                            ignoredFiles++;
                        }
                    } catch (Exception ex) {
                        errorFiles++;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while walking the folder, or one not caught per file, discards the
            // counters gathered so far.
            throw new IllegalStateException("No fue posible recorrer la carpeta seleccionada", ex);
        }

        return new SriImportResult(
                processedXml,
                processedPdf,
                importedNew,
                importedUpdated,
                pdfOnlyImported,
                duplicateFiles,
                ignoredFiles,
                errorFiles
        );
    }

    public SriImportResult importFolder(Path folder, String companyRuc) {
        return importFolder(folder, companyRuc, SriImportMode.ALL_SUPPORTED);
    }

    /**
     * The issuer is checked first, so a document where the company is both issuer and recipient
     * becomes EMITIDO. Every other field is copied unchanged. The company RUC is replaced with its
     * letters and digits only, for example "17-90.01" becomes "179001".
     */
    private SriEmittedDocument classifyDirection(SriEmittedDocument document, String companyRuc) {
        String direction = "SIN_CLASIFICAR";
        if (EcuadorIdMatcher.matches(companyRuc, document.issuerRuc())) {
            direction = "EMITIDO";
        } else if (EcuadorIdMatcher.matches(companyRuc, document.recipientId())) {
            direction = "RECIBIDO";
        }

        return new SriEmittedDocument(
                document.id(),
                document.issuerRuc(),
                document.issuerName(),
                document.documentType(),
                document.accessKey(),
                document.authorizationNumber(),
                document.authorizationStatus(),
                document.establishment(),
                document.issuePoint(),
                document.sequential(),
                document.issueDate(),
                document.recipientId(),
                document.recipientName(),
                document.subtotal(),
                document.discount(),
                document.vat(),
                document.total(),
                document.currency(),
                document.originalFile(),
                document.sourcePath(),
                document.relatedPdf(),
                document.importedAt(),
                document.sha256(),
                document.validationMessage(),
                document.sourceFormat(),
                document.xmlPath(),
                document.pdfPath(),
                document.integrityStatus(),
                alphanumericOnly(companyRuc),
                direction
        );
    }

    /**
     * Ownership ignores the stored direction: a match on either the issuer or the recipient is
     * enough.
     */
    private boolean belongsToCompany(SriEmittedDocument document, String companyRuc) {
        return EcuadorIdMatcher.matches(companyRuc, document.issuerRuc())
                || EcuadorIdMatcher.matches(companyRuc, document.recipientId());
    }

    /**
     * Looks only in the XML's own folder. For "F001.xml" it accepts "f001.PDF" or "F001_RIDE.pdf"
     * regardless of case, or any PDF whose name contains the access key, which is matched with
     * case. The first match in Files.list order wins, and any listing error returns null as if no
     * PDF existed.
     */
    private Path findMatchingPdf(Path xmlFile, String accessKey) {
        Path parent = xmlFile.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return null;
        }

        String xmlName = xmlFile.getFileName().toString();
        int dot = xmlName.lastIndexOf('.');
        // A name that starts with its only dot, such as ".xml", keeps the whole name as the base.
        String base = dot > 0 ? xmlName.substring(0, dot) : xmlName;

        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(this::isPdfFile)
                    .filter(pdf -> {
                        String name = pdf.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        return lower.equals((base + ".pdf").toLowerCase(Locale.ROOT))
                                || lower.equals((base + "_ride.pdf").toLowerCase(Locale.ROOT))
                                || (accessKey != null && !accessKey.isBlank() && name.contains(accessKey));
                    })
                    .findFirst()
                    .orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    private boolean isXmlFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    private boolean isPdfFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    private String alphanumericOnly(String value) {
        return String.valueOf(value == null ? "" : value).replaceAll("[^A-Za-z0-9]", "");
    }
}

/*
 * Turns input paths into stored IessDocument records and can re-run parsing over records already
 * stored. importPaths expands folders, ZIP archives and single files into a sorted list of PDFs.
 * importFile then hashes each one, skips exact byte duplicates by SHA-256, extracts the text,
 * parses it and checks the business key against the repository before saving. Every input PDF
 * yields exactly one returned document, including unsaved placeholders marked DUPLICATE or ERROR,
 * so callers can report per-file outcomes. reprocessStored re-reads each stored file and
 * overwrites the parsed fields in place.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.core.hash.Hashing;
import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.IessDocumentType;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IessImportService {
    private final PdfTextExtractor pdfExtractor = new PdfTextExtractor();
    private final IessParser parser = new LegacyCompatibleIessParser();
    private final IessDocumentRepository repository = new IessDocumentRepository();

    public record ReprocessResult(int total, int updated, int missing, int errors) {}

    public List<IessDocument> importPaths(List<Path> inputs) {
        List<Path> pdfs = collectPdfPaths(inputs);
        List<IessDocument> result = new ArrayList<>();
        // importFile catches every exception, so one bad PDF never stops the batch, and the result
        // list follows the sorted path order.
        for (Path pdf : pdfs) result.add(importFile(pdf));
        return result;
    }


    /** Reprocesa la base existente con el parser vigente sin pedir rutas ni crear duplicados. */
    public ReprocessResult reprocessStored() {
        return reprocessStored(repository.listAll());
    }

    /**
     * Works on a copy so that changes to the caller's list don't affect the loop. Null counts as
     * empty and returns all zeros.
     */
    public ReprocessResult reprocessStored(List<IessDocument> documents) {
        List<IessDocument> source = documents == null ? List.of() : List.copyOf(documents);
        int updated = 0, missing = 0, errors = 0;
        for (IessDocument stored : source) {
            try {
                Path path = stored.sourcePath();
                // Files moved or deleted since import count as missing and leave the stored record
                // untouched.
                if (path == null || !Files.isRegularFile(path)) { missing++; continue; }
                String hash = Hashing.sha256(path);
                String text = pdfExtractor.extract(path);
                IessDocument parsed = parser.parse(path, text, hash);
                // Id, original name, source path, renamed name and import time come from the
                // stored record. The new hash, business key, status, message and all parsed data
                // come from this parse, so the repository updates the same row instead of adding
                // one.
                IessDocument reparsed = new IessDocument(
                        stored.id(), parsed.employerName(), parsed.employerRuc(), parsed.branch(), parsed.noveltyNumber(),
                        parsed.documentType(), parsed.affiliateName(), parsed.affiliateId(), parsed.affiliateAddress(),
                        parsed.effectiveDate(), parsed.employmentRelation(), parsed.sectorActivity(), parsed.currentPosition(),
                        parsed.salaryOrExtra(), parsed.contributionPercent(), parsed.workedDays(), parsed.exitCause(),
                        parsed.observation(), parsed.hasFine(), parsed.registrationDate(), parsed.approvalStatus(),
                        parsed.approvalDate(), stored.originalFile(), stored.sourcePath(), stored.renamedFile(),
                        stored.importedAt(), hash, parsed.businessKey(), parsed.processingStatus(), parsed.validationMessage()
                );
                repository.updateParsed(reparsed);
                updated++;
            } catch (Exception ex) { errors++; }
        }
        return new ReprocessResult(source.size(), updated, missing, errors);
    }

    private IessDocument importFile(Path pdf) {
        try {
            String sha = Hashing.sha256(pdf);
            // A file identical by content hash is never parsed or saved again. The returned
            // placeholder only reports the duplicate.
            if (repository.existsSha(sha)) {
                return createDuplicateDocument(pdf, sha, "Duplicado exacto: el archivo ya fue procesado");
            }
            String text = pdfExtractor.extract(pdf);
            IessDocument document = parser.parse(pdf, text, sha);
            Optional<IessDocument> existing = repository.findByBusinessKey(document.businessKey());
            if (existing.isPresent()) {
                // Same business key with equal relevant fields is returned as DUPLICATE without
                // saving. Same key with differing fields is saved but flagged REVIEW.
                if (isLogicalDuplicate(existing.get(), document)) {
                    return withStatus(document, ProcessingStatus.DUPLICATE, appendMessage(document.validationMessage(),
                            "Duplicado lógico: misma novedad y mismos datos relevantes"));
                }
                document = withStatus(document, ProcessingStatus.REVIEW, appendMessage(document.validationMessage(),
                        "Posible modificación de una novedad existente"));
            }
            return repository.save(document);
        } catch (Exception ex) {
            // This placeholder has a null id and ERROR status and is returned without being saved.
            // The exception message becomes its validation message.
            return new IessDocument(null, "", "", "", "", IessDocumentType.NO_RECONOCIDO, "", "", "", null,
                    "", "", "", 0.0, "", 0.0, "", "", "", null, "", null, pdf.getFileName().toString(), pdf,
                    "", LocalDateTime.now(), "", "", ProcessingStatus.ERROR, ex.getMessage());
        }
    }

    private List<Path> collectPdfPaths(List<Path> inputs) {
        List<Path> pdfs = new ArrayList<>();
        for (Path input : inputs) {
            try {
                if (Files.isDirectory(input)) {
                    try (Stream<Path> stream = Files.walk(input)) {
                        // Walks the directory tree recursively and keeps regular files whose names
                        // end in .pdf in any letter case.
                        stream.filter(Files::isRegularFile).filter(this::isPdf).forEach(pdfs::add);
                    }
                } else if (isZip(input)) {
                    pdfs.addAll(extractZip(input));
                } else if (isPdf(input)) {
                    pdfs.add(input);
                }
            } catch (Exception ignored) {}
        }
        // distinct drops a PDF that was given twice, for example on its own and again inside its
        // folder, and sorting gives a stable import order.
        return pdfs.stream().distinct().sorted().toList();
    }

    private List<Path> extractZip(Path zip) throws IOException {
        Path dir = Files.createTempDirectory("pritelor-iess-zip-");
        List<Path> files = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only the file name is kept, and anything resolving outside the temp dir is skipped
                Path output = dir.resolve(Path.of(entry.getName()).getFileName().toString()).normalize();
                if (!output.startsWith(dir)) continue;
                // Entries that share a file name in different ZIP folders land on the same path,
                // so the later entry replaces the earlier one.
                Files.copy(zis, output, StandardCopyOption.REPLACE_EXISTING);
                // Non-PDF entries are still written to the temp folder but are not returned.
                if (isPdf(output)) files.add(output);
            }
        }
        return files;
    }

    private boolean isPdf(Path path) { return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf"); }
    private boolean isZip(Path path) { return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"); }

    /**
     * Compares employer RUC, novelty number, type, affiliate id and effective date. Salary must
     * match within 0.001, with null treated as 0. Exit cause and observation are compared ignoring
     * case and spacing, so "renuncia  voluntaria " matches "RENUNCIA VOLUNTARIA".
     */
    private static boolean isLogicalDuplicate(IessDocument a, IessDocument b) {
        return Objects.equals(a.employerRuc(), b.employerRuc())
                && Objects.equals(a.noveltyNumber(), b.noveltyNumber())
                && a.documentType() == b.documentType()
                && Objects.equals(a.affiliateId(), b.affiliateId())
                && Objects.equals(a.effectiveDate(), b.effectiveDate())
                && Math.abs((a.salaryOrExtra() == null ? 0.0 : a.salaryOrExtra().doubleValue())
                - (b.salaryOrExtra() == null ? 0.0 : b.salaryOrExtra().doubleValue())) < 0.001
                && Objects.equals(normalizeForCompare(a.exitCause()), normalizeForCompare(b.exitCause()))
                && Objects.equals(normalizeForCompare(a.observation()), normalizeForCompare(b.observation()));
    }

    private static String normalizeForCompare(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    private static IessDocument createDuplicateDocument(Path pdf, String sha, String message) {
        return new IessDocument(null, "", "", "", "", IessDocumentType.NO_RECONOCIDO, "", "", "",
                null, "", "", "", 0.0, "", 0.0, "", "", "", null, "", null,
                pdf.getFileName().toString(), pdf, "", LocalDateTime.now(), sha, "",
                ProcessingStatus.DUPLICATE, message);
    }

    /**
     * Returns a copy of the record with only the status and message replaced.
     */
    private static IessDocument withStatus(IessDocument d, ProcessingStatus status, String message) {
        return new IessDocument(d.id(), d.employerName(), d.employerRuc(), d.branch(), d.noveltyNumber(), d.documentType(),
                d.affiliateName(), d.affiliateId(), d.affiliateAddress(), d.effectiveDate(), d.employmentRelation(),
                d.sectorActivity(), d.currentPosition(), d.salaryOrExtra(), d.contributionPercent(), d.workedDays(),
                d.exitCause(), d.observation(), d.hasFine(), d.registrationDate(), d.approvalStatus(), d.approvalDate(),
                d.originalFile(), d.sourcePath(), d.renamedFile(), d.importedAt(), d.sha256(), d.businessKey(), status, message);
    }

    /**
     * Joins with "; " so earlier parser warnings stay ahead of the new note. A null or blank
     * current value gives just the new text.
     */
    private static String appendMessage(String current, String add) {
        return current == null || current.isBlank() ? add : current + "; " + add;
    }
}

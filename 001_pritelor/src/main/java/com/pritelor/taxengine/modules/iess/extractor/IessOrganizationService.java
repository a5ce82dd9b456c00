/*
 * Sorts document PDFs into a folder tree under a root: employer (RUC and name), then year, then
 * "MM MONTH" in Spanish, then document type. Each document is handled on its own as skipped,
 * success or error, and Result returns the totals plus up to eight error messages. In
 * MOVE_ORIGINALS mode the original leaves its path. The MovedFile list then gives the new location
 * for each document id, so the caller can update stored paths.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class IessOrganizationService {
    public enum Mode { COPY, MOVE_ORIGINALS }

    public record MovedFile(Long documentId, Path destination, String renamedFile) {}
    public record Result(int success, int skipped, int errors, List<MovedFile> moved, List<String> messages) {}

    public Result organize(List<IessDocument> documents, Path root, Mode mode) {
        int ok=0, skipped=0, errors=0;
        List<MovedFile> moved = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        for (IessDocument doc : documents) {
            try {
                // Without an existing file or an effective date there is nowhere to file the
                // document, so it counts as skipped rather than as an error.
                if (doc.sourcePath() == null || !Files.isRegularFile(doc.sourcePath()) || doc.effectiveDate() == null) { skipped++; continue; }
                // A moved file without an id can't be tied back to a stored record, so it is
                // skipped.
                if (mode == Mode.MOVE_ORIGINALS && doc.id() == null) { skipped++; continue; }
                String employer = normalizeName(doc.employerName());
                String ruc = normalizeName(doc.employerRuc());
                // RUC "123" and name "Ñandú S.A." give "123 - Nandu S.A.". If only one part is
                // present, that part alone is used, and with neither the folder is SIN_EMPRESA.
                String employerFolder = ruc.isBlank() ? employer : (employer.isBlank() ? ruc : ruc + " - " + employer);
                if (employerFolder.isBlank()) employerFolder = "SIN_EMPRESA";
                // The month number is padded to two digits and followed by the upper-cased Spanish
                // month name. Month 3 gives "03 MARZO", so folders sort in calendar order.
                String monthFolder = String.format("%02d %s", doc.effectiveDate().getMonthValue(),
                        doc.effectiveDate().getMonth().getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es-EC")).toUpperCase(Locale.ROOT));
                Path target = root.resolve(employerFolder)
                        .resolve(String.valueOf(doc.effectiveDate().getYear()))
                        .resolve(normalizeName(monthFolder))
                        .resolve(normalizeName(doc.displayType()));
                Files.createDirectories(target);
                // Keeps the source file name, adding " (2)", " (3)" and so on if that name is
                // taken.
                Path output = uniqueTarget(target.resolve(doc.sourcePath().getFileName()));
                if (mode == Mode.MOVE_ORIGINALS) {
                    Files.move(doc.sourcePath(), output);
                    moved.add(new MovedFile(doc.id(), output, doc.renamedFile()));
                } else {
                    Files.copy(doc.sourcePath(), output);
                }
                ok++;
            } catch (Exception ex) {
                errors++;
                // Every failure counts in errors, but only the first eight failures get a message.
                if (messages.size() < 8) {
                    String label = doc.originalFile() == null || doc.originalFile().isBlank() ? "Documento" : doc.originalFile();
                    messages.add(label + ": " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
                }
            }
        }
        return new Result(ok, skipped, errors, List.copyOf(moved), List.copyOf(messages));
    }

    private static String normalizeName(String value) {
        // Strips accents by decomposing to NFD and dropping combining marks. It then replaces
        // characters that Windows forbids in file names with "-" and collapses whitespace; letter
        // case is kept.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replaceAll("[\\\\/:*?\"<>|]", "-").replaceAll("\\s+", " ").trim();
    }

    private static Path uniqueTarget(Path path) {
        // For example, "a.pdf" becomes "a (2).pdf". A name whose only dot is its first character,
        // like ".pdf", is treated as having no extension.
        if (!Files.exists(path)) return path;
        String filename = path.getFileName().toString();
        int dot=filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0,dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";
        int i=2;
        while (true) {
            Path candidate = path.getParent().resolve(base + " (" + i + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
            i++;
        }
    }
}

/*
 * Renames document PDFs from their data, either as a renamed copy in another folder or by renaming
 * the original in place, and records the new name in the repository. Both entry points run
 * validateRequest first, then buildName to form the base name, then uniqueTarget so an existing
 * file is never overwritten. The resulting names are upper-cased, free of accents and free of path
 * characters.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class IessRenameService {
    public enum Pattern { TYPE_NAME, NAME_TYPE_DATE, TYPE_DATE, CUSTOM }

    private final IessDocumentRepository repository = new IessDocumentRepository();

    public Path copyRenamed(IessDocument doc, Path destination, Pattern pattern, String customFormat) throws Exception {
        validateRequest(doc, pattern, customFormat);
        Files.createDirectories(destination);
        // The copy's name is saved as the renamed file, while the stored source path stays the
        // original.
        Path target = uniqueTarget(destination.resolve(buildName(doc, pattern, customFormat) + ".pdf"));
        Files.copy(doc.sourcePath(), target);
        repository.updateRenamed(doc.id(), target.getFileName().toString());
        return target;
    }

    public Path renameOriginal(IessDocument doc, Pattern pattern, String customFormat) throws Exception {
        validateRequest(doc, pattern, customFormat);
        if (doc.sourcePath() == null || !Files.isRegularFile(doc.sourcePath())) {
            throw new IllegalStateException("El archivo original ya no está disponible en la ruta registrada.");
        }
        Path current = doc.sourcePath();
        String base = buildName(doc, pattern, customFormat);
        Path target = current.getParent().resolve(base + ".pdf");
        // The comparison ignores case, so a target differing only in letter case leaves the file
        // and repository untouched. This also keeps a rename to the file's current name from
        // producing "X (2).pdf".
        if (current.getFileName().toString().equalsIgnoreCase(target.getFileName().toString())) return current;
        target = uniqueTarget(target);
        Files.move(current, target);
        // Both the new path and the new name are saved so later operations find the moved file.
        repository.updateSourceAfterRename(doc.id(), target, target.getFileName().toString());
        return target;
    }

    private static String buildName(IessDocument doc, Pattern pattern, String customFormat) {
        String base = switch (pattern) {
            case TYPE_NAME -> normalizeName(doc.displayType()) + " - " + normalizeName(doc.affiliateName());
            case NAME_TYPE_DATE -> normalizeName(doc.affiliateName()) + " - " + normalizeName(doc.displayType()) + " - " + formatEffectiveDate(doc);
            case TYPE_DATE -> normalizeName(doc.displayType()) + " - " + formatEffectiveDate(doc);
            case CUSTOM -> buildCustomName(doc, customFormat);
        };
        // Removes separators left by empty parts: a blank type in TYPE_NAME gives " - AFILIADO",
        // which becomes "AFILIADO". If nothing remains, the name falls back to IESS_DOCUMENTO.
        String cleaned = base.replaceAll("(?:\\s*-\\s*)+$", "").replaceAll("^\\s*-\\s*", "").trim();
        return cleaned.isBlank() ? "IESS_DOCUMENTO" : cleaned;
    }

    private static void validateRequest(IessDocument doc, Pattern pattern, String customFormat) {
        if (doc == null) throw new IllegalArgumentException("No existe un documento seleccionado.");
        if (doc.sourcePath() == null || !Files.isRegularFile(doc.sourcePath())) {
            throw new IllegalStateException("El PDF de origen no está disponible.");
        }
        // Patterns that use the affiliate name or the date refuse to run without them, so
        // "SIN-FECHA" can only appear through CUSTOM with {FECHA}.
        if ((pattern == Pattern.TYPE_NAME || pattern == Pattern.NAME_TYPE_DATE) && nullToEmpty(doc.affiliateName()).isBlank()) {
            throw new IllegalStateException("No se puede renombrar con nombre de afiliado porque ese dato todavía no fue identificado. Actualice la base o revise el documento.");
        }
        if ((pattern == Pattern.NAME_TYPE_DATE || pattern == Pattern.TYPE_DATE) && doc.effectiveDate() == null) {
            throw new IllegalStateException("No se puede usar la fecha en el nombre porque la fecha de afectación no fue identificada.");
        }
        // Because blank CUSTOM formats are rejected here, buildCustomName's default format is
        // never reached from the public methods.
        if (pattern == Pattern.CUSTOM && (customFormat == null || customFormat.isBlank())) {
            throw new IllegalArgumentException("El formato personalizado está vacío.");
        }
    }

    private static String buildCustomName(IessDocument doc, String pattern) {
        String format = pattern == null || pattern.isBlank() ? "{CEDULA}_{EMPLEADO}_{TIPO}_{FECHA}" : pattern;
        // Each placeholder is replaced wherever it appears, and unknown braces stay as literal
        // text. The result is normalized afterwards, so "/" in a value or in the format turns into
        // "-" and can't create subfolders.
        String value = format
                .replace("{CEDULA}", nullToEmpty(doc.affiliateId()))
                .replace("{EMPLEADO}", nullToEmpty(doc.affiliateName()))
                .replace("{TIPO}", doc.displayType())
                .replace("{FECHA}", formatEffectiveDate(doc))
                .replace("{RUC}", nullToEmpty(doc.employerRuc()))
                .replace("{NOVEDAD}", nullToEmpty(doc.noveltyNumber()));
        return normalizeName(value);
    }

    private static String formatEffectiveDate(IessDocument doc) {
        // Uses the ISO year-month-day form, which sorts correctly as text.
        return doc.effectiveDate() == null ? "SIN-FECHA" : doc.effectiveDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String normalizeName(String value) {
        // Unlike IessOrganizationService.normalizeName, this version also upper-cases the text.
        return Normalizer.normalize(nullToEmpty(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("[\\\\/:*?\"<>|]", "-")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Uses the same numbering as for copies: the first free name among " (2)", " (3)" and so on,
     * placed before the extension.
     */
    private static Path uniqueTarget(Path path) {
        if (!Files.exists(path)) return path;
        String filename = path.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";
        int i = 2;
        while (true) {
            Path candidate = path.getParent().resolve(base + " (" + i + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
            i++;
        }
    }
}

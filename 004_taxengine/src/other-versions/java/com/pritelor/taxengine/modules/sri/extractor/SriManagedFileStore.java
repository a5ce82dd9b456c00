/*
 * Keeps app-managed copies of SRI files under root/company/xml or root/company/pdf. Each copy is
 * named from the sanitized original stem plus up to 24 hash characters. The same content under the
 * same name therefore reuses one target and is overwritten, while different content with the same
 * name gets its own file. clearCompany removes one company's subtree.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Almacena copias locales de los documentos SRI, separadas por empresa. */
public final class SriManagedFileStore {
    /**
     * The root is resolved once, when the store is constructed.
     */
    private final Path root = Database.get().appDir().resolve("sri-documents");

    public Path storeXml(Path source, String companyId, String sha) throws Exception { return store(source, companyId, "xml", sha, ".xml"); }
    public Path storePdf(Path source, String companyId, String sha) throws Exception { return store(source, companyId, "pdf", sha, ".pdf"); }

    /**
     * For "Factura 1.XML" the stem is "Factura 1", because the extension check ignores case, and
     * the target is "Factura 1_" plus the first 24 hash characters plus ".xml".
     */
    private Path store(Path source, String companyId, String bucket, String sha, String extension) throws Exception {
        if (source == null || !Files.isRegularFile(source)) throw new IllegalArgumentException("Archivo SRI no disponible: " + source);
        String company = safe(companyId);
        String hash = safe(sha); if (hash.length() > 24) hash = hash.substring(0,24);
        String original = source.getFileName() == null ? ("documento" + extension) : source.getFileName().toString();
        String stem = original.toLowerCase(Locale.ROOT).endsWith(extension) ? original.substring(0, original.length() - extension.length()) : original;
        // A blank stem becomes "documento", and a blank hash adds no suffix.
        String fileName = safeFileName(stem); if (fileName.isBlank()) fileName = "documento"; if (!hash.isBlank()) fileName += "_" + hash;
        Path dir = root.resolve(company.isBlank() ? "SIN_EMPRESA" : company).resolve(bucket); Files.createDirectories(dir);
        Path target = dir.resolve(fileName + extension).toAbsolutePath().normalize();
        Path normalizedSource = source.toAbsolutePath().normalize();
        // Skips the copy when the source already is the managed target, for example when
        // re-importing from the store itself.
        if (!normalizedSource.equals(target)) Files.copy(normalizedSource, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Deletes in reverse path order so files go before their folders. It counts only regular
     * files, ignores per-path failures, and returns 0 if the walk itself fails.
     */
    public int clearCompany(String companyId) {
        Path dir = root.resolve(safe(companyId).isBlank() ? "SIN_EMPRESA" : safe(companyId));
        if (!Files.exists(dir)) return 0; int[] files={0};
        java.util.List<Path> paths; try (Stream<Path> walk=Files.walk(dir)) { paths=walk.sorted(Comparator.reverseOrder()).toList(); } catch(Exception ignored) { return 0; }
        for (Path p : paths) { try { if (Files.isRegularFile(p)) files[0]++; Files.deleteIfExists(p); } catch(Exception ignored) {} }
        return files[0];
    }
    private static String safe(String value) { return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", ""); }
    /**
     * Unlike safe, keeps spaces and punctuation, replacing only characters that are invalid in
     * file names and collapsing whitespace.
     */
    private static String safeFileName(String value) { return value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim(); }
}

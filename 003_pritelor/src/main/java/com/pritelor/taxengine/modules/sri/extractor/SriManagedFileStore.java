/*
 * Keeps the application's own copies of imported SRI files under "sri-documents" in the
 * application directory, laid out as company/kind/name. The company folder is the RUC's letters
 * and digits, or SIN_EMPRESA. The kind is xml or pdf. The name is the sanitized original name plus
 * the first 24 hash characters. Re-importing the same file under the same name therefore
 * overwrites its earlier copy. clearCompany removes one company's folder.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.db.Database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Copia de los XML/PDF importados del SRI dentro de la carpeta de datos de la aplicación.
 */
public final class SriManagedFileStore {
    /**
     * Resolved once, when the store is constructed.
     */
    private final Path storageRoot = Database.get().appDir().resolve("sri-documents");

    public Path storeXml(Path source, String companyRuc, String sha256) throws Exception {
        return storeFile(source, companyRuc, "xml", sha256, ".xml");
    }

    public Path storePdf(Path source, String companyRuc, String sha256) throws Exception {
        return storeFile(source, companyRuc, "pdf", sha256, ".pdf");
    }

    private Path storeFile(Path source, String companyRuc, String kind, String sha256, String expectedExtension) throws Exception {
        if (source == null || !Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Archivo SRI no disponible: " + source);
        }
        String companyFolder = alphanumericOnly(companyRuc);
        String sha = alphanumericOnly(sha256);
        // Only the first 24 hash characters go into the name. Two files collide only if they share
        // both the base name and that prefix.
        if (sha.length() > 24) {
            sha = sha.substring(0, 24);
        }

        String fileName = source.getFileName() == null ? "documento" + expectedExtension : source.getFileName().toString();
        String baseName = fileName;
        // The extension is stripped regardless of case and added back in lower case, so
        // "Factura.XML" is stored as "Factura_<hash>.xml".
        if (baseName.toLowerCase(Locale.ROOT).endsWith(expectedExtension)) {
            baseName = baseName.substring(0, baseName.length() - expectedExtension.length());
        }
        baseName = sanitizeFileName(baseName);
        if (baseName.isBlank()) {
            // A name made only of spaces or removed characters falls back to "documento".
            baseName = "documento";
        }
        if (!sha.isBlank()) {
            baseName = baseName + "_" + sha;
        }

        Path directory = storageRoot.resolve(companyFolder.isBlank() ? "SIN_EMPRESA" : companyFolder).resolve(kind);
        Files.createDirectories(directory);
        Path target = directory.resolve(baseName + expectedExtension).toAbsolutePath().normalize();

        Path normalizedSource = source.toAbsolutePath().normalize();
        // When the source already is the stored file, the copy is skipped and the same path is
        // returned.
        if (!normalizedSource.equals(target)) {
            Files.copy(normalizedSource, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Borra los respaldos locales de una empresa. La carpeta original elegida por el usuario no se toca. */
    public int clearCompany(String companyRuc) {
        // Uses the same company folder rule as storeFile, so it removes exactly what storeFile
        // wrote for that RUC.
        Path target = storageRoot.resolve(alphanumericOnly(companyRuc).isBlank()
                ? "SIN_EMPRESA" : alphanumericOnly(companyRuc));
        if (!Files.exists(target)) {
            return 0;
        }
        int[] removedFiles = {0};
        try (Stream<Path> stream = Files.walk(target)) {
            // Reverse path order deletes files before the folders that contain them. A file is
            // counted before its delete is tried, so a file that cannot be deleted is still
            // counted.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    if (Files.isRegularFile(path)) {
                        removedFiles[0]++;
                    }
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                    // Best-effort: un archivo que no se puede borrar no detiene la limpieza.
                }
            });
        } catch (Exception ignored) {
        }
        return removedFiles[0];
    }

    private static String alphanumericOnly(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    private static String sanitizeFileName(String value) {
        return value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
    }
}

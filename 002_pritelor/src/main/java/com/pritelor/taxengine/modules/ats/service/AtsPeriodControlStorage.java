/*
 * Keeps the PDFs used for period control in a folder per RUC and month under the application data
 * directory. directory builds the path shared by importFiles and list, so files copied in are the
 * ones listed later. Imports never overwrite: a name clash gets a numbered or time-stamped copy
 * instead.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.data.DataPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class AtsPeriodControlStorage {
    public Path directory(String ruc, int year, int month) {
        // A null RUC goes to SIN_RUC, and other values keep only letters and digits. For example,
        // '1790012345-001' becomes '1790012345001', and the month folder looks like '2025-03'.
        String safeRuc = ruc == null ? "SIN_RUC" : ruc.replaceAll("[^A-Za-z0-9]", "");
        return DataPaths.get().dataDir().resolve("ats").resolve("control-periodo")
                .resolve(safeRuc).resolve("%04d-%02d".formatted(year, month));
    }

    public List<Path> importFiles(String ruc, int year, int month, List<Path> sources) throws Exception {
        Path directory = directory(ruc, year, month);
        // The folder is created even when sources is null or empty.
        Files.createDirectories(directory);
        List<Path> imported = new ArrayList<>();
        if (sources == null) return imported;
        for (Path source : sources) {
            // Null entries, folders and missing files are skipped silently.
            if (source == null || !Files.isRegularFile(source)) continue;
            Path target = uniqueDestination(directory.resolve(source.getFileName().toString()));
            // COPY_ATTRIBUTES keeps the source file's attributes such as timestamps; the target
            // name was chosen free by uniqueDestination.
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            imported.add(target);
        }
        return imported;
    }

    public List<Path> list(String ruc, int year, int month) {
        Path directory = directory(ruc, year, month);
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> stream = Files.list(directory)) {
            // Files are sorted by lower-cased name. Any error while listing yields an empty list.
            return stream.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
                    .toList();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private Path uniqueDestination(Path destination) {
        if (!Files.exists(destination)) return destination;
        String name = destination.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // For example, 'report.pdf' becomes 'report (2).pdf', then 'report (3).pdf'. A dot at
        // position 0, as in '.pdf', counts as part of the base, so the suffix goes at the end.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; i < 10_000; i++) {
            Path candidate = destination.getParent().resolve(base + " (" + i + ")" + extension);
            if (!Files.exists(candidate)) return candidate;
        }
        // After candidates 2 to 9999 are all taken, a millisecond timestamp prefix is used
        // instead.
        return destination.getParent().resolve(System.currentTimeMillis() + "_" + name);
    }
}

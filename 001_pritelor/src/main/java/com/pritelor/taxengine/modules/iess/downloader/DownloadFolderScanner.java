/*
 * Finds finished PDF downloads in a folder by reading only sizes and timestamps. scan yields the
 * stable PDFs oldest first, and snapshot pairs each one with its size and time under a canonical
 * path so later scans can be compared against it.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/** Lee la carpeta del agente sin modificarla. */
public final class DownloadFolderScanner {
    public record FileStamp(long size, FileTime modified) { }

    public List<Path> scan(Path folder) throws Exception {
        // A null or non-directory folder yields an empty list rather than an error.
        if (folder == null || !Files.isDirectory(folder)) return List.of();
        // Files.walk descends into subfolders, so PDFs anywhere below the folder are found.
        try (Stream<Path> stream = Files.walk(folder)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(this::isPdfCandidate)
                    .filter(this::isStableFile)
                    .sorted((a, b) -> {
                        try {
                            return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b));
                        } catch (Exception ignored) {
                            // If a timestamp cannot be read, the two paths are compared by name,
                            // ignoring case.
                            return a.toString().compareToIgnoreCase(b.toString());
                        }
                    })
                    .toList();
        }
    }

    public Map<Path, FileStamp> snapshot(Path folder) throws Exception {
        Map<Path, FileStamp> out = new LinkedHashMap<>();
        for (Path file : scan(folder)) out.put(canonical(file), stamp(file));
        return out;
    }

    public FileStamp stamp(Path file) throws Exception {
        return new FileStamp(Files.size(file), Files.getLastModifiedTime(file));
    }

    public Path canonical(Path path) {
        // toRealPath resolves links and fails for missing files; the fallback still gives an
        // absolute, normalized path, so map keys stay comparable.
        try { return path.toRealPath(); }
        catch (Exception ignored) { return path.toAbsolutePath().normalize(); }
    }

    private boolean isPdfCandidate(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".pdf") && !name.endsWith(".crdownload") && !name.endsWith(".part");
    }

    private boolean isStableFile(Path path) {
        try {
            if (Files.size(path) <= 0) return false;
            // Empty files and files modified within the last 600 ms are skipped as still being
            // written: one touched 400 ms ago is left out, and one touched 700 ms ago is kept.
            return Files.getLastModifiedTime(path).toInstant().isBefore(Instant.now().minusMillis(600));
        } catch (Exception ignored) { return false; }
    }
}

/*
 * Tracks one download session at a time over a folder. start takes a baseline snapshot and opens
 * an audit row. newFiles then reports PDFs that are absent from the baseline or whose size or time
 * changed, and pendingFiles drops those already passed to markSent. finish writes the final count
 * and resets all state.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** Detecta archivos nuevos o modificados después de iniciar una sesión. */
public final class DownloadSessionService {
    public record Session(long id, LocalDateTime startedAt, String employerRuc, String employerName,
                          LocalDate from, LocalDate to, String noveltyFilter, Path folder,
                          int baselineCount) { }

    private final DownloadFolderScanner folderScanner = new DownloadFolderScanner();
    private final IessDownloadJobRepository jobRepository = new IessDownloadJobRepository();
    private final Map<Path, DownloadFolderScanner.FileStamp> baseline = new LinkedHashMap<>();
    private final Set<Path> sentFiles = new HashSet<>();
    private Session session;
    /**
     * -1 means no session is open; start sets it to 0.
     */
    private int lastReportedCount = -1;

    public Session start(Path folder, String employerRuc, String employerName, LocalDate from,
                         LocalDate to, String filter) throws Exception {
        if (folder == null) throw new IllegalArgumentException("Seleccione la carpeta de descargas.");
        // Non-digits are stripped before counting, so a RUC written with separators passes if it
        // holds 13 digits, while one with 12 digits is rejected.
        if (employerRuc == null || employerRuc.replaceAll("\\D", "").length() != 13) {
            throw new IllegalArgumentException("Seleccione una empresa con RUC válido.");
        }
        if (session != null) {
            // An open session is closed as replaced before its baseline and sent set are
            // overwritten.
            jobRepository.finish(session.id(), Math.max(0, lastReportedCount), "REEMPLAZADO",
                    "La sesión fue reemplazada por una nueva sesión de descarga.");
        }
        // The folder is created before the snapshot, so a missing folder is accepted and starts
        // with an empty baseline.
        Files.createDirectories(folder);
        baseline.clear();
        baseline.putAll(folderScanner.snapshot(folder));
        sentFiles.clear();
        lastReportedCount = 0;
        long id = jobRepository.create(employerRuc, employerName, from, to, filter, folder, baseline.size());
        session = new Session(id, LocalDateTime.now(), employerRuc, employerName, from, to,
                filter == null || filter.isBlank() ? "TODOS" : filter,
                folder.toAbsolutePath().normalize(), baseline.size());
        return session;
    }

    public boolean active() { return session != null; }

    public Session current() { return session; }

    public List<Path> newFiles() throws Exception {
        if (session == null) return List.of();
        List<Path> changed = new ArrayList<>();
        for (Path file : folderScanner.scan(session.folder())) {
            Path canonical = folderScanner.canonical(file);
            DownloadFolderScanner.FileStamp before = baseline.get(canonical);
            DownloadFolderScanner.FileStamp after = folderScanner.stamp(file);
            boolean alreadyExisted = before != null;
            // Example: a.pdf, 100 bytes in the baseline and 120 bytes now, counts as modified;
            // b.pdf, absent from the baseline, counts as new; an unchanged a.pdf is left out.
            boolean modifiedAfterBaseline = alreadyExisted && (!Objects.equals(before.modified(), after.modified())
                    || before.size() != after.size());
            if (!alreadyExisted || modifiedAfterBaseline) changed.add(file);
        }
        // The audit row is written only when the count changes, so repeated polling with no new
        // files issues no update.
        if (changed.size() != lastReportedCount) {
            lastReportedCount = changed.size();
            jobRepository.update(session.id(), changed.size(), "Archivos nuevos detectados en la sesión: " + changed.size());
        }
        return changed;
    }

    public List<Path> pendingFiles() throws Exception {
        return newFiles().stream().filter(file -> !sentFiles.contains(folderScanner.canonical(file))).toList();
    }

    public void markSent(Collection<Path> files) {
        if (files == null) return;
        // Null collections are ignored, and paths are stored canonically so that different
        // spellings of one file match.
        for (Path file : files) sentFiles.add(folderScanner.canonical(file));
    }

    public boolean wasSent(Path file) {
        return sentFiles.contains(folderScanner.canonical(file));
    }

    /**
     * Counts every path marked since start, including ones no longer among newFiles.
     */
    public int sentCount() { return sentFiles.size(); }

    public boolean hasPartialDownloads() throws Exception {
        if (session == null || !Files.isDirectory(session.folder())) return false;
        // Files.list looks only at the folder's top level, and only for .crdownload names, unlike
        // the recursive scan.
        try (Stream<Path> stream = Files.list(session.folder())) {
            return stream.anyMatch(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".crdownload"));
        }
    }

    public void finish() throws Exception {
        if (session == null) return;
        // Recounting through newFiles may also update the audit row before it is closed as
        // FINALIZADO.
        int count = newFiles().size();
        jobRepository.finish(session.id(), count, "FINALIZADO",
                "Sesión finalizada. PDF nuevos detectados: " + count);
        session = null;
        baseline.clear();
        sentFiles.clear();
        lastReportedCount = -1;
    }
}

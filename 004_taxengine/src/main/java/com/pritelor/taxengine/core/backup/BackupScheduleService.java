/*
 * Runs automatic backups on one daemon thread. After start(), checkQuietly first runs after 60
 * seconds and then 15 minutes after each run ends; it reloads settings and calls createAuto when
 * backups are enabled and the last success is at least frequencyHours old. createAuto writes to
 * the configured folder, falls back to the default backups folder, stores the success time in
 * settings and prunes old backups in the folder it used. All settings go through one AppSettings
 * instance owned by this object, and createAuto and configure are synchronized on it.
 */
package com.pritelor.taxengine.core.backup;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.settings.AppSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Creates periodic automatic backups while the application is running. */
public final class BackupScheduleService implements AutoCloseable {
    private static final BackupScheduleService GLOBAL = new BackupScheduleService();
    public static BackupScheduleService global() { return GLOBAL; }

    public static final String KEY_ENABLED = "backup.auto.enabled";
    public static final String KEY_HOURS = "backup.auto.hours";
    public static final String KEY_DEST = "backup.auto.destination";
    public static final String KEY_RETENTION = "backup.auto.retention.days";
    public static final String KEY_LAST = "backup.auto.last.success";

    private final AppSettings settings = new AppSettings();
    private final BackupManager backups = new BackupManager();
    /**
     * The thread is a daemon, so a pending run doesn't keep the JVM alive; close() stops the
     * executor.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pritelor-backup-auto"); t.setDaemon(true); return t; });
    private volatile String lastMessage = "";
    private volatile boolean started = false;

    /**
     * A second call returns without scheduling again. After close(), the shut-down executor
     * rejects the schedule.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        scheduler.scheduleWithFixedDelay(this::checkQuietly, 60, 900, TimeUnit.SECONDS);
    }

    public void checkNow() { checkQuietly(); }
    /**
     * Backups are on by default when the key is missing.
     */
    public boolean enabled() { return Boolean.parseBoolean(settings.get(KEY_ENABLED, "true")); }
    /**
     * Defaults to 24 hours and is clamped to 6..168; for example, "2" reads as 6 and "abc" as 24.
     */
    public int frequencyHours() { return clamp(parseInt(settings.get(KEY_HOURS, "24"), 24), 6, 168); }
    /**
     * A value of 0 turns pruning off.
     */
    public int retentionDays() { return clamp(parseInt(settings.get(KEY_RETENTION, "30"), 30), 0, 3650); }
    public Path configuredDestination() {
        String raw = settings.get(KEY_DEST, "").trim();
        return raw.isBlank() ? DataPaths.get().backupsDir() : Path.of(raw).toAbsolutePath().normalize();
    }
    public Instant lastSuccess() {
        String raw = settings.get(KEY_LAST, "").trim();
        if (raw.isBlank()) return null;
        try { return Instant.parse(raw); } catch (DateTimeParseException ex) { return null; }
    }
    /**
     * With no recorded or parseable success, a backup is due at once.
     */
    public Instant nextDue() {
        Instant last = lastSuccess();
        return last == null ? Instant.now() : last.plus(Duration.ofHours(frequencyHours()));
    }
    /**
     * Due once now has reached nextDue: with a last success at 10:00 and 24 hours, it is due from
     * 10:00 the next day.
     */
    public boolean overdue() { return enabled() && !nextDue().isAfter(Instant.now()); }
    public String lastMessage() { return lastMessage; }

    /**
     * Values are clamped with the same bounds the readers use. A null destination leaves the
     * stored folder unchanged.
     */
    public synchronized void configure(boolean enabled, int hours, Path destination, int retentionDays) {
        settings.put(KEY_ENABLED, Boolean.toString(enabled));
        settings.put(KEY_HOURS, Integer.toString(clamp(hours, 6, 168)));
        if (destination != null) settings.put(KEY_DEST, destination.toAbsolutePath().normalize().toString());
        settings.put(KEY_RETENTION, Integer.toString(clamp(retentionDays, 0, 3650)));
        settings.reload();
    }

    public Path createManualAutoBackup() { return createAuto("AUTOMATICO_MANUAL"); }

    /**
     * Catches Throwable because, with scheduleWithFixedDelay, an exception that escapes would
     * cancel every later run.
     */
    private void checkQuietly() {
        try {
            settings.reload();
            if (!enabled()) return;
            if (overdue()) createAuto("AUTOMATICO_PROGRAMADO");
        } catch (Throwable ex) {
            lastMessage = "Respaldo automático pendiente: " + safe(ex.getMessage());
        }
    }

    /**
     * When the configured folder fails, it retries once in the default folder. If that also fails,
     * the exception reaches the caller and no success time is stored.
     */
    private synchronized Path createAuto(String reason) {
        Path requested = configuredDestination();
        Path result;
        try {
            result = backups.createBackup(reason, requested);
            lastMessage = "Último respaldo creado correctamente: " + result.getFileName();
        } catch (Exception primary) {
            result = backups.createBackup(reason + "_DESTINO_LOCAL", DataPaths.get().backupsDir());
            lastMessage = "La ubicación configurada no estuvo disponible; se creó una copia local.";
        }
        settings.put(KEY_LAST, Instant.now().toString());
        settings.reload();
        // Only the folder that received this backup is pruned. Every PRITELOR_BACKUP_ file there
        // counts, including manual and pre-restore backups.
        prune(result.getParent());
        return result;
    }

    /**
     * Deletes each regular file whose name has the backup prefix and whose last-modified time is
     * more than retentionDays ago, whatever its extension or reason. For example, with 30 days, a
     * manual backup from 31 days ago is deleted too. Errors on single files are ignored.
     */
    private void prune(Path dir) {
        int days = retentionDays();
        if (days <= 0 || dir == null || !Files.isDirectory(dir)) return;
        Instant cutoff = Instant.now().minus(Duration.ofDays(days));
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.filter(Files::isRegularFile).filter(x -> x.getFileName().toString().startsWith("PRITELOR_BACKUP_")).sorted(Comparator.naturalOrder()).toList()) {
                try {
                    if (Files.getLastModifiedTime(p).toInstant().isBefore(cutoff)) Files.deleteIfExists(p);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    private static int parseInt(String raw, int fallback) { try { return Integer.parseInt(raw); } catch (Exception ex) { return fallback; } }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static String safe(String s) { return s == null ? "" : s; }

    @Override public void close() { scheduler.shutdownNow(); }
}

/*
 * Keeps a record of the latest trusted instant and reports when the system clock has moved back by
 * at least one calendar day. checkAndRecord reads two signed copies of that instant: a file under
 * the data directory and, on Windows only, two registry values handled through the reg command. It
 * takes the later of the copies that verify, compares calendar days in the system zone, and when
 * no rollback is found writes the result back to both stores. Each copy is checked against a
 * SHA-256 hash of a salt, the installation id and the instant text, so a copy that fails the check
 * reads as absent. A 30-second cache held in static volatile fields lets repeated calls skip the
 * disk and registry reads.
 */
package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Reloj de confianza local para detectar el retroceso de fecha/hora del equipo.
 *
 * <p>Conserva dos copias firmadas del último instante válido observado (registro de
 * Windows y archivo .dat en el directorio de datos). Si el reloj actual cae en un día
 * anterior al registrado, la verificación se marca como inválida.</p>
 */
public final class TrustedLicenseClock {

    private static final String REG_KEY = "HKCU\\Software\\SCGTT\\Gestion360";
    private static final String REG_VALUE_TIME = "LastTrustedUtc";
    private static final String REG_VALUE_SIG = "LastTrustedSig";
    private static final String FILE_NAME = "license-clock.dat";
    private static final String SALT = "PRITELOR-G360-CLOCK-V1";
    /**
     * Compared against differences of System.nanoTime, which changing the wall clock does not
     * move, so resetting the date cannot stretch or shorten the cache window. 30_000_000_000 ns is
     * 30 s.
     */
    private static final long FAST_CACHE_NANOS = 30_000_000_000L; // 30 s

    /**
     * now is the wall-clock time of the check, lastTrusted is the stored instant it was compared
     * with, and valid is simply the negation of rollbackDetected.
     */
    public record ClockCheck(Instant now, Instant lastTrusted, boolean rollbackDetected, String message) {
        public boolean valid() { return !rollbackDetected; }
    }

    /**
     * Both fields are written together, and only inside the synchronized checkAndRecord, so
     * cachedAtNanos always belongs to the cachedCheck stored with it.
     */
    private static volatile ClockCheck cachedCheck;
    private static volatile long cachedAtNanos;

    private TrustedLicenseClock() {}

    /**
     * Synchronized so that two threads cannot interleave the read, compare and write steps on the
     * file and registry copies.
     */
    public static synchronized ClockCheck checkAndRecord() {
        Instant now = Instant.now();
        long nanos = System.nanoTime();
        ClockCheck cached = cachedCheck;
        // Inside the window the stored copies are neither read nor written, and the comparison
        // uses the cached lastTrusted. A valid fast-path result is not cached, so the window still
        // counts from the last full check: with a full check at t, a call at t+29 s reuses it and
        // a call at t+31 s reads both stores again.
        if (cached != null && nanos - cachedAtNanos < FAST_CACHE_NANOS) {
            Instant last = cached.lastTrusted();
            if (isPreviousCalendarDay(now, last)) {
                ClockCheck blocked = new ClockCheck(now, last, true, rollbackMessage(last));
                cachedCheck = blocked; cachedAtNanos = nanos; return blocked;
            }
            return new ClockCheck(now, last, false, "Reloj local válido.");
        }
        Instant fileLast = readFileState();
        Instant registryLast = readRegistryState();
        // If both copies are missing or fail verification, last is null, isPreviousCalendarDay
        // returns false, and the current instant becomes the trusted value.
        Instant last = max(fileLast, registryLast);
        if (isPreviousCalendarDay(now, last)) {
            ClockCheck blocked = new ClockCheck(now, last, true, rollbackMessage(last));
            cachedCheck = blocked; cachedAtNanos = nanos; return blocked;
        }
        // The stored value never moves backwards. If now is earlier than last on the same calendar
        // day, for example last at 10:00 and now at 09:00, last is kept and written again.
        Instant trusted = last == null || now.isAfter(last) ? now : last;
        writeFileState(trusted); writeRegistryState(trusted);
        ClockCheck ok = new ClockCheck(now, trusted, false, "Reloj local válido.");
        cachedCheck = ok; cachedAtNanos = nanos; return ok;
    }

    /**
     * Detecta un retroceso de día calendario en la zona horaria del sistema.
     */
    static boolean isPreviousCalendarDay(Instant now, Instant lastTrusted) {
        if (now == null || lastTrusted == null) return false;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate current = now.atZone(zone).toLocalDate();
        LocalDate last = lastTrusted.atZone(zone).toLocalDate();
        return current.isBefore(last);
    }

    /**
     * Adds the last trusted date, converted to the system zone, to the message when it is known.
     */
    private static String rollbackMessage(Instant lastTrusted) {
        LocalDate last = lastTrusted == null ? null
                : lastTrusted.atZone(ZoneId.systemDefault()).toLocalDate();
        return "Se detectó que la fecha del equipo retrocedió respecto de la última fecha válida registrada"
                + (last == null ? "" : " (" + last + ")")
                + ". Corrija la fecha y hora de Windows y vuelva a abrir Gestión 360. Si el aviso continúa, contacte a PRITELOR.";
    }

    /**
     * Returns the other argument when one is null, and b when the two are equal.
     */
    private static Instant max(Instant a, Instant b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.isAfter(b) ? a : b;
    }

    /**
     * Called on every read and write. It makes sure the data structure and its state subdirectory
     * exist. A failure to create the directory is ignored here, and the read or write that follows
     * then fails and is swallowed.
     */
    private static Path stateFile() {
        DataPaths paths = DataPaths.get(); paths.ensureStructure();
        Path dir = paths.dataDir().resolve("state"); try { Files.createDirectories(dir); } catch (Exception ignored) { }
        return dir.resolve(FILE_NAME);
    }

    /**
     * The file holds "instant|hex signature". Splitting with -1 keeps an empty trailing field, so
     * a missing signature still gives two parts and then fails the case-insensitive comparison.
     * Any exception returns null.
     */
    private static Instant readFileState() {
        try {
            Path path = stateFile();
            if (!Files.isRegularFile(path)) return null;
            String[] parts = Files.readString(path, StandardCharsets.US_ASCII).trim().split("\\|", -1);
            if (parts.length != 2 || !signature(parts[0]).equalsIgnoreCase(parts[1])) return null;
            return Instant.parse(parts[0]);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Writes a temporary sibling first and then moves it over the real file. An atomic move is
     * tried first so a reader never sees half-written content; if that fails, a plain replacing
     * move is used. All errors are swallowed.
     */
    private static void writeFileState(Instant value) {
        try {
            Path path = stateFile(); Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            String raw = value.toString();
            Files.writeString(tmp, raw + "|" + signature(raw), StandardCharsets.US_ASCII);
            try { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception ignored) { Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING); }
        } catch (Exception ignored) { }
    }

    /**
     * Returns null on platforms other than Windows, so there the file copy alone decides.
     */
    private static Instant readRegistryState() {
        if (!isWindows()) return null;
        try {
            String raw = queryRegistry(REG_VALUE_TIME); String sig = queryRegistry(REG_VALUE_SIG);
            if (raw == null || sig == null || !signature(raw).equalsIgnoreCase(sig)) return null;
            return Instant.parse(raw);
        } catch (Exception ignored) { return null; }
    }

    /**
     * The value and its signature are written by two separate reg processes, each awaited, with /f
     * overwriting without a prompt. If only the first succeeds, the pair no longer verifies and
     * readRegistryState returns null.
     */
    private static void writeRegistryState(Instant value) {
        if (!isWindows()) return;
        try {
            String raw = value.toString();
            new ProcessBuilder("reg", "add", REG_KEY, "/v", REG_VALUE_TIME, "/t", "REG_SZ", "/d", raw, "/f")
                    .redirectErrorStream(true).start().waitFor();
            new ProcessBuilder("reg", "add", REG_KEY, "/v", REG_VALUE_SIG, "/t", "REG_SZ", "/d", signature(raw), "/f")
                    .redirectErrorStream(true).start().waitFor();
        } catch (Exception ignored) { }
    }

    /**
     * Parses reg query output. The first line that starts with the value name, ignoring case, is
     * split into at most three whitespace-separated tokens: name, type and data. The data token is
     * returned. Null is returned when no such line exists or an error occurs.
     */
    private static String queryRegistry(String value) {
        try {
            Process process = new ProcessBuilder("reg", "query", REG_KEY, "/v", value).redirectErrorStream(true).start();
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase(Locale.ROOT).startsWith(value.toLowerCase(Locale.ROOT))) {
                        String[] parts = line.split("\\s+", 3);
                        if (parts.length >= 3) return parts[2].trim();
                    }
                }
            }
            process.waitFor();
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Produces lowercase hex of SHA-256 over salt, installation id and the raw text. Because the
     * installation id is part of the input, copies taken from another installation do not verify
     * here.
     */
    private static String signature(String raw) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String material = SALT + "|" + DeviceIdentity.installationId() + "|" + raw;
            return HexFormat.of().formatHex(md.digest(material.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Matches any os.name containing "win", ignoring case.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}

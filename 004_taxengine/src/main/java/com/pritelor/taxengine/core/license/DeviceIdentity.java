/*
 * Derives a stable, network-free installation identifier for the local machine and exposes a
 * display name for it. `installationId` builds the value lazily and caches it. `detectMachineId`
 * takes the first available source: the Windows MachineGuid from the registry, then a Unix
 * machine-id file, then a random seed stored in the data directory. It tags that source, and
 * `buildInstallationId` hashes it with SHA-256, truncates it and splits it into dash-separated hex
 * blocks after a fixed prefix. Equal source strings give equal identifiers, so the identifier
 * changes only when the detected source changes.
 */
package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Identidad estable de una estación/equipo para licenciar.
 * No depende de la red, no solicita datos al usuario y genera un identificador
 * corto, legible para soporte, derivado de forma determinística del equipo.
 */
public final class DeviceIdentity {
    private static final String PREFIX = "PRITELOR-G360";
    /**
     * Volatile, so that the unsynchronized read in `installationId` sees a value fully published
     * by the write made inside the lock.
     */
    private static volatile String cached;

    private DeviceIdentity() {
    }

    /**
     * Double-checked locking: the fast path reads the field once into a local, and only callers
     * that see null take the lock. The null check is repeated inside the lock so that concurrent
     * first callers build the value once. If the build throws, nothing is cached and the next call
     * tries again.
     */
    public static String installationId() {
        String value = cached;
        if (value != null) return value;
        synchronized (DeviceIdentity.class) {
            if (cached == null) {
                cached = buildInstallationId();
            }
            return cached;
        }
    }

    /**
     * Returns the first non-blank value among the COMPUTERNAME and HOSTNAME environment variables,
     * otherwise the user.name property (or EQUIPO when it is absent), trimmed. A set but blank
     * user.name comes back as an empty string. This name is not part of the hashed identifier.
     */
    public static String deviceName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) name = System.getenv("HOSTNAME");
        if (name == null || name.isBlank()) name = System.getProperty("user.name", "EQUIPO");
        return name.trim();
    }

    private static String buildInstallationId() {
        try {
            String machine = detectMachineId();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The tagged source, for example WIN|<guid>, is hashed as UTF-8 after a literal
            // prefix. Any exception here surfaces as IllegalStateException and leaves the cache
            // empty.
            byte[] digest = md.digest(("PRITELOR-G360|" + machine).getBytes(StandardCharsets.UTF_8));
            // Only the first 12 of the 32 digest bytes are kept. That gives 24 uppercase hex
            // digits, which group() splits into six blocks of 4, as in
            // PRITELOR-G360-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.
            String hex = HexFormat.of().withUpperCase().formatHex(digest, 0, 12);
            return PREFIX + "-" + group(hex, 4);
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible generar el Installation ID del equipo", ex);
        }
    }

    /**
     * On Windows the registry GUID is tried first. If the OS is not Windows, or no GUID is found,
     * the two machine-id paths are tried in order, and only then the persisted seed. The WIN, UNIX
     * and FALLBACK tags make equal raw values from different sources hash differently.
     */
    private static String detectMachineId() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String windows = windowsMachineGuid();
            if (windows != null) return "WIN|" + windows;
        }
        List<Path> linuxFiles = List.of(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));
        for (Path p : linuxFiles) {
            try {
                if (Files.isRegularFile(p)) {
                    String value = Files.readString(p, StandardCharsets.UTF_8).trim();
                    // Unreadable, missing or blank files are skipped silently so that the next
                    // source is tried.
                    if (!value.isBlank()) return "UNIX|" + value;
                }
            } catch (Exception ignored) {
            }
        }
        return "FALLBACK|" + persistedSeed();
    }

    private static String windowsMachineGuid() {
        try {
            // Error output is merged into standard output, so one reader consumes everything the
            // command prints. Any failure, including a missing command, ends in the null return
            // below.
            Process p = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.toLowerCase(Locale.ROOT).startsWith("machineguid")) {
                        String[] parts = trimmed.split("\\s+");
                        // A matching line such as `MachineGuid    REG_SZ    <value>` splits on
                        // whitespace into name, type and value, so the last token is the GUID.
                        // Lines with fewer than three tokens are ignored.
                        if (parts.length >= 3) return parts[parts.length - 1].trim();
                    }
                }
            }
            p.waitFor();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads device.seed from the data directory. On first use it writes a random UUID there, so
     * later runs hash the same seed. If anything fails, it returns user.name and os.arch joined by
     * `|`, which is not written anywhere.
     */
    private static String persistedSeed() {
        try {
            DataPaths paths = DataPaths.get();
            paths.ensureStructure();
            Path file = paths.dataDir().resolve("device.seed");
            if (Files.isRegularFile(file)) {
                String seed = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!seed.isBlank()) return seed;
            }
            String seed = UUID.randomUUID().toString();
            Files.writeString(file, seed, StandardCharsets.UTF_8);
            return seed;
        } catch (Exception ex) {
            return System.getProperty("user.name", "user") + "|" + System.getProperty("os.arch", "arch");
        }
    }

    /**
     * Joins chunks of `size` characters with dashes and keeps a shorter last chunk as is. For
     * example, ABCDEFGHIJ with 4 gives ABCD-EFGH-IJ, and an empty string gives an empty result.
     */
    private static String group(String value, int size) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i += size) {
            if (out.length() > 0) out.append('-');
            out.append(value, i, Math.min(i + size, value.length()));
        }
        return out.toString();
    }
}

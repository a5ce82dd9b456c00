/*
 * Builds zip backups that hold a checked copy of the SQLite database, selected files from the data
 * folder and a text manifest, and restores them by replacing only the database and those data
 * files. createBackup snapshots the database into a temporary folder under the backups directory,
 * integrity-checks the copy, writes the zip and then reads it back with verify. restoreData
 * verifies the zip, takes a safety backup of the current state, stages and swaps in the database
 * file, copies the allowed data entries, and then lets Database.initialize bring the schema up to
 * date. Both paths delete their temporary folder in finally and wrap any failure in
 * IllegalStateException.
 */
package com.pritelor.taxengine.core.backup;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.core.modules.ModuleCatalog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Creates and restores data-only backups; the installed program is never replaced by importing a backup. */
public final class BackupManager {
    /**
     * Timestamps in zip names go down to the second; when two backups land in the same second,
     * unique() keeps them apart.
     */
    private static final DateTimeFormatter FILE_TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Written as schema= in every manifest; restoreData treats any lower value as legacy, and a
     * manifest with no readable schema counts as 1.
     */
    private static final int CURRENT_BACKUP_SCHEMA = 5;

    /**
     * One listed backup, filled from the manifest's created.at, reason and core.version keys
     * (empty string when absent) plus the zip size; toString yields file name, creation time and
     * reason on one line.
     */
    public record BackupInfo(Path file, String createdAt, String reason, String coreVersion, long sizeBytes) {
        @Override public String toString() { return file.getFileName() + " · " + createdAt + " · " + reason; }
    }

    /**
     * safetyBackup is the zip taken just before anything is overwritten; restoreData always sets
     * migrated to true, because every successful restore has run Database.initialize.
     */
    public record RestoreResult(Path source, Path safetyBackup, boolean legacyBackup, String sourceCoreVersion, boolean migrated, String message) {}

    public Path createBackup(String reason) { return createBackup(reason, DataPaths.get().backupsDir()); }

    /**
     * Returns the path of the zip after it has passed verify. A null destination, or one that
     * can't be created or written, falls back to the backups folder through normalizeDestination.
     * The temporary work folder is always made under the backups folder, whatever the destination.
     */
    public Path createBackup(String reason, Path destinationDir) {
        DataPaths paths = DataPaths.get();
        paths.ensureStructure();
        Path work = null;
        try {
            Path dest = normalizeDestination(destinationDir, paths.backupsDir());
            Files.createDirectories(dest);
            work = Files.createTempDirectory(paths.backupsDir(), ".backup-");
            Path dbCopy = work.resolve("gestion360.db");
            // The snapshot goes through Database.backupTo, and the copy is integrity-checked
            // before the zip is opened, so a damaged snapshot stops the backup before any zip file
            // exists.
            Database.get().backupTo(dbCopy);
            validateSqlite(dbCopy);
            String stamp = LocalDateTime.now().format(FILE_TS);
            // When the stamped name is already taken, unique() tries _1, _2 and so on before the
            // .zip suffix.
            Path zip = unique(dest.resolve("PRITELOR_BACKUP_" + stamp + ".zip"));
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zip)))) {
                addFile(out, dbCopy, "databases/gestion360.db");
                // True when at least one data-folder file went in; the value is written to the
                // manifest as includes.managed.data.
                boolean hasManagedData = addManagedData(out, paths);
                // The manifest is key=value text that is read back with Properties. clean() turns
                // line breaks in the reason into spaces, so a reason can't split into extra keys.
                StringBuilder manifest = new StringBuilder()
                        .append("schema=").append(CURRENT_BACKUP_SCHEMA).append('\n')
                        .append("backup.type=DATA_ONLY\n")
                        .append("restore.policy=DATA_ONLY\n")
                        .append("product=").append("PRITELOR GESTIÓN 360").append('\n')
                        .append("core.version=").append("2.2.19").append('\n')
                        .append("created.at=").append(LocalDateTime.now()).append('\n')
                        .append("reason=").append(clean(reason == null ? "MANUAL" : reason)).append('\n')
                        .append("includes.database=true\n")
                        .append("includes.settings=false\n")
                        .append("includes.modules=false\n")
                        .append("includes.license=false\n")
                        .append("includes.device.identity=false\n")
                        .append("includes.managed.data=").append(hasManagedData).append('\n');
                // Writes one source.module.<id>=<version> line per catalog module; metadata() does
                // not read these keys back.
                ModuleCatalog.all().forEach(m -> manifest.append("source.module.").append(m.id()).append('=').append(m.version()).append('\n'));
                addBytes(out, manifest.toString().getBytes(StandardCharsets.UTF_8), "backup.properties");
            }
            // Reopens the finished zip, so a zip that can't be read back, or that lacks its
            // entries, fails the call.
            verify(zip);
            return zip;
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible crear el respaldo de información de PRITELOR GESTIÓN 360", ex);
        } finally {
            // Runs on success and on failure, so the uncompressed database copy doesn't outlive
            // the call.
            if (work != null) deleteTree(work);
        }
    }

    /**
     * A null path or a path that isn't a regular file is rejected first. The zip must then contain
     * both the database entry and the manifest, the database entry must start with the SQLite
     * header, and the manifest's product must match when present and non-blank; a missing product
     * key is accepted. This does not run the integrity check; restoreData runs it after
     * extraction.
     */
    public void verify(Path zip) throws IOException {
        if (zip == null || !Files.isRegularFile(zip)) throw new IOException("Seleccione un respaldo válido.");
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry db = file.getEntry("databases/gestion360.db");
            ZipEntry manifest = file.getEntry("backup.properties");
            if (db == null || manifest == null) throw new IOException("El respaldo no contiene los elementos requeridos.");
            try (InputStream in = file.getInputStream(db)) {
                // Reads at most 16 bytes, so a shorter entry fails the header test.
                String sqlite = new String(in.readNBytes(16), StandardCharsets.US_ASCII);
                if (!sqlite.startsWith("SQLite format 3")) throw new IOException("La base incluida no es válida.");
            }
            Properties p = properties(file, manifest);
            String product = p.getProperty("product", "");
            if (!product.isBlank() && !"PRITELOR GESTIÓN 360".equals(product))
                throw new IOException("El respaldo pertenece a otro producto.");
        }
    }

    /** The flag is ignored; settings/modules/licenses are never overwritten. */
    public RestoreResult restore(Path zip, boolean restoreSettings) { return restoreData(zip); }

    /** The flags are ignored; settings/modules/licenses are never overwritten. */
    public RestoreResult restore(Path zip, boolean restoreSettings, boolean restoreModules) { return restoreData(zip); }

    /**
     * The steps run in a set order. verify runs before the safety backup, so a rejected zip leaves
     * no extra backup file behind. The safety backup runs before anything is overwritten, and if
     * it fails, the restore stops with the live database untouched.
     */
    public RestoreResult restoreData(Path zip) {
        DataPaths paths = DataPaths.get();
        paths.ensureStructure();
        Path work = null;
        try {
            verify(zip);
            BackupMetadata metadata = metadata(zip);
            // Legacy means any of these: a schema below 5, a type other than DATA_ONLY (a missing
            // type reads as FULL), or a claim to include modules or settings. For example,
            // schema=3 with type DATA_ONLY is legacy. The flag changes only the message and the
            // legacyBackup field.
            boolean legacy = metadata.schema < CURRENT_BACKUP_SCHEMA
                    || !"DATA_ONLY".equalsIgnoreCase(metadata.type)
                    || metadata.includesModules
                    || metadata.includesSettings;

            // The safety backup goes to the default backups folder, and its reason carries the
            // source zip's file name.
            Path safety = createBackup("ANTES_RESTAURACION_" + zip.getFileName());
            work = Files.createTempDirectory(paths.backupsDir(), ".restore-");

            try (ZipFile z = new ZipFile(zip.toFile())) {
                ZipEntry dbEntry = z.getEntry("databases/gestion360.db");
                Path extracted = work.resolve("gestion360.db");
                // verify has already made sure this entry exists, so dbEntry is not null here.
                try (InputStream in = z.getInputStream(dbEntry)) {
                    Files.copy(in, extracted, StandardCopyOption.REPLACE_EXISTING);
                }
                // The extracted copy is integrity-checked before the live database is touched.
                validateSqlite(extracted);

                Path target = paths.databaseFile();
                Files.createDirectories(target.toAbsolutePath().normalize().getParent());
                // The file is staged next to the target, so the move stays within one folder and
                // can be atomic where the file system supports it; otherwise it falls back to a
                // plain replacing move.
                Path staged = target.resolveSibling(target.getFileName() + ".restore.tmp");
                Files.copy(extracted, staged, StandardCopyOption.REPLACE_EXISTING);
                validateSqlite(staged);
                try {
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Removes the old database's WAL and shared-memory side files, so SQLite does not
                // pair them with the restored file.
                Files.deleteIfExists(Path.of(target + "-wal"));
                Files.deleteIfExists(Path.of(target + "-shm"));

                // Data files are copied after the database swap, so a failure here is reported as
                // a failed restore even though the database has already been replaced; the safety
                // backup holds the state from before.
                restoreManagedDataSafe(z, paths.dataDir());
            }

            // Bring the restored database to the current structure without touching the Core or modules.
            Database.get().initialize();
            // Re-checks the file after initialize has changed it.
            validateSqlite(paths.databaseFile());

            String message;
            if (legacy) {
                message = "Información restaurada desde un respaldo anterior y actualizada para la versión actual de Gestión 360. "
                        + "Se conservaron el Core, los módulos instalados, la licencia y las preferencias actuales; "
                        + "cualquier módulo o configuración visual incluidos en el respaldo antiguo fueron ignorados. "
                        + "Reinicie Gestión 360 antes de continuar.";
            } else {
                message = "Información restaurada correctamente. La versión instalada de Gestión 360, sus módulos, "
                        + "la licencia y las preferencias del equipo no fueron modificadas. Reinicie Gestión 360 antes de continuar.";
            }
            return new RestoreResult(zip, safety, legacy, metadata.coreVersion, true, message);
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible restaurar la información del respaldo seleccionado.", ex);
        } finally {
            if (work != null) deleteTree(work);
        }
    }

    public List<BackupInfo> listBackups() { return listBackups(DataPaths.get().backupsDir()); }

    /**
     * Lists every file ending in .zip (any case) that passes verify. Zips that can't be read, or
     * that belong to another product, are skipped silently. A missing folder gives an empty list,
     * and a listing failure keeps whatever was collected before it.
     */
    public List<BackupInfo> listBackups(Path dir) {
        List<BackupInfo> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.filter(Files::isRegularFile).filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")).toList()) {
                try {
                    verify(p);
                    try (ZipFile z = new ZipFile(p.toFile())) {
                        Properties pr = properties(z, z.getEntry("backup.properties"));
                        out.add(new BackupInfo(p, pr.getProperty("created.at", ""), pr.getProperty("reason", ""), pr.getProperty("core.version", ""), Files.size(p)));
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // Newest first for PRITELOR_BACKUP_ names, because their yyyyMMdd_HHmmss stamp sorts as text.
        // Other names sort by plain text.
        out.sort(Comparator.comparing((BackupInfo x) -> x.file().getFileName().toString()).reversed());
        return out;
    }

    private record BackupMetadata(int schema, String type, String coreVersion, boolean includesSettings, boolean includesModules) {}

    /**
     * Absent keys get defaults: schema 1, type FULL, core version "desconocida", and both include
     * flags false. So a manifest without these keys is always classed as legacy.
     */
    private BackupMetadata metadata(Path zip) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            Properties p = properties(z, z.getEntry("backup.properties"));
            return new BackupMetadata(
                    parseInt(p.getProperty("schema"), 1),
                    p.getProperty("backup.type", "FULL"),
                    p.getProperty("core.version", "desconocida"),
                    Boolean.parseBoolean(p.getProperty("includes.settings", "false")),
                    Boolean.parseBoolean(p.getProperty("includes.modules", "false")));
        }
    }

    /**
     * Trims the text first; null, blank or non-numeric text returns fallback. For example, " 5 "
     * gives 5 and "v5" gives the fallback.
     */
    private int parseInt(String raw, int fallback) {
        try { return Integer.parseInt(raw == null ? "" : raw.trim()); } catch (Exception ex) { return fallback; }
    }

    /**
     * Creates the requested folder and returns it as an absolute, normalized path. Any exception,
     * or a folder that isn't writable, returns fallback instead, so a caller learns which folder
     * was used only from the returned zip path.
     */
    private Path normalizeDestination(Path requested, Path fallback) {
        if (requested == null) return fallback;
        try {
            Path p = requested.toAbsolutePath().normalize();
            Files.createDirectories(p);
            if (!Files.isWritable(p)) return fallback;
            return p;
        } catch (Exception ignored) { return fallback; }
    }

    /**
     * Reads the manifest as UTF-8, the same encoding createBackup writes with.
     * Properties.load(InputStream) on its own would decode it as ISO-8859-1.
     */
    private Properties properties(ZipFile z, ZipEntry e) throws IOException {
        Properties p = new Properties();
        try (InputStream in = z.getInputStream(e)) { p.load(new InputStreamReader(in, StandardCharsets.UTF_8)); }
        return p;
    }

    /**
     * Tries _1, _2 and so on until it finds a name that doesn't exist. A name that lacks .zip
     * still gets .zip appended in its suffixed form.
     */
    private Path unique(Path p) {
        if (!Files.exists(p)) return p;
        String n = p.getFileName().toString();
        String base = n.endsWith(".zip") ? n.substring(0, n.length() - 4) : n;
        int i = 1;
        while (true) { Path q = p.resolveSibling(base + "_" + i++ + ".zip"); if (!Files.exists(q)) return q; }
    }

    private static String clean(String x) { return x == null ? "" : x.replace('\n', ' ').replace('\r', ' ').trim(); }

    private void addFile(ZipOutputStream out, Path source, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(source, out);
        out.closeEntry();
    }

    private void addBytes(ZipOutputStream out, byte[] data, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** Backup remains data-only, but includes ordinary managed user data files. */
    private boolean addManagedData(ZipOutputStream out, DataPaths paths) throws IOException {
        Path root = paths.dataDir().toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) return false;
        boolean any = false;
        List<Path> excludedRoots = List.of(
                paths.credentialsDir().toAbsolutePath().normalize(),
                paths.licensesDir().toAbsolutePath().normalize(),
                paths.backupsDir().toAbsolutePath().normalize(),
                paths.logsDir().toAbsolutePath().normalize(),
                paths.modulesDir().toAbsolutePath().normalize(),
                root.resolve("state").normalize(),
                root.resolve("ats").resolve("referencias").normalize()
        );
        Path db = paths.databaseFile().toAbsolutePath().normalize();
        Path settings = paths.settingsFile().toAbsolutePath().normalize();
        Path deviceSeed = root.resolve("device.seed").normalize();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                Path n = f.toAbsolutePath().normalize();
                if (n.equals(db) || n.equals(settings) || n.equals(deviceSeed)) continue;
                if (n.getFileName().toString().endsWith("-wal") || n.getFileName().toString().endsWith("-shm")) continue;
                boolean excluded = false;
                for (Path er : excludedRoots) if (n.startsWith(er)) { excluded = true; break; }
                if (excluded) continue;
                // Backslashes become forward slashes, so entry names are the same on every
                // platform and match the forward-slash checks in allowedManagedRelativePath.
                String rel = root.relativize(n).toString().replace('\\', '/');
                addFile(out, n, "data/" + rel);
                any = true;
            }
        }
        return any;
    }

    /** Restore data files while preserving installed modules, license, device identity and preferences. */
    private void restoreManagedDataSafe(ZipFile z, Path dataRoot) throws IOException {
        Path root = dataRoot.toAbsolutePath().normalize();
        // Only non-directory entries under data/ are handled here; the database and the manifest
        // are dealt with elsewhere.
        for (ZipEntry e : z.stream().filter(x -> !x.isDirectory() && x.getName().startsWith("data/")).toList()) {
            String rel = e.getName().substring("data/".length()).replace('\\', '/');
            Path t = root.resolve(rel).normalize();
            // The filter sees the normalized relative path. For example,
            // data/reports/../settings.properties normalizes to settings.properties and is
            // skipped.
            if (!allowedManagedRelativePath(root.relativize(t).toString())) continue;
            // An entry such as data/../x normalizes to ../x, passes the filter, and stops the
            // restore here with an IOException.
            if (!t.startsWith(root)) throw new IOException("Ruta de respaldo no segura.");
            Files.createDirectories(t.getParent());
            // Existing files are overwritten; files in the data folder that aren't in the backup
            // are left as they are.
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
        }
    }

    /**
     * Case-insensitive counterpart, on relative paths, to the exclusions in addManagedData; it
     * also refuses a top-level tax-engine.db. Blank or null paths are refused.
     */
    private boolean allowedManagedRelativePath(String rel) {
        if (rel == null || rel.isBlank()) return false;
        String n = rel.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (n.equals("settings.properties")) return false;
        if (n.equals("device.seed")) return false;
        if (n.equals("gestion360.db") || n.equals("tax-engine.db")) return false;
        if (n.endsWith("-wal") || n.endsWith("-shm")) return false;
        if (n.startsWith("modules/") || n.startsWith("licenses/") || n.startsWith("credentials/") || n.startsWith("backups/") || n.startsWith("logs/") || n.startsWith("state/")) return false;
        if (n.startsWith("ats/referencias/")) return false;
        return true;
    }

    private void validateSqlite(Path db) throws IOException {
        if (db == null || !Files.isRegularFile(db)) throw new IOException("La base incluida no es válida.");
        try (InputStream in = Files.newInputStream(db)) {
            String sqlite = new String(in.readNBytes(16), StandardCharsets.US_ASCII);
            if (!sqlite.startsWith("SQLite format 3")) throw new IOException("La base incluida no es válida.");
        }
        String url = "jdbc:sqlite:" + db.toAbsolutePath().normalize();
        try (Connection c = DriverManager.getConnection(url);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
            if (!rs.next() || !"ok".equalsIgnoreCase(rs.getString(1))) throw new IOException("La base del respaldo no superó la verificación de integridad.");
        } catch (IOException ex) { throw ex; } catch (Exception ex) { throw new IOException("No fue posible verificar la integridad de la base del respaldo.", ex); }
    }

    /**
     * Sorting in reverse puts children before their parents (work/gestion360.db before work), so
     * each folder is already empty when it is deleted. Failures on single paths are ignored and
     * may leave files behind.
     */
    private void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) return;
        try (Stream<Path> w = Files.walk(root)) {
            w.sorted(Comparator.reverseOrder()).forEach(x -> { try { Files.deleteIfExists(x); } catch (Exception ignored) {} });
        } catch (Exception ignored) {}
    }
}

/*
 * Packs one functional module's SQLite tables and data folders into a zip archive with a
 * properties manifest, and later merges such an archive back into the local database and data
 * directory. ModuleScope decides which tables belong to a module, by exact name or by name prefix,
 * and which folders under the data directory go with it. create copies the matching tables into a
 * temporary SQLite file, zips it with the folders and writes the manifest last, then checks the
 * result with verify. restore runs verify, takes a safety backup, merges rows, copies files and
 * then rewrites stored paths from the source machine's data root to the local one. Temporary work
 * folders are made under the backups directory and deleted when either operation ends, even on
 * failure.
 */
package com.pritelor.taxengine.core.backup;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.db.Database;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Respaldo funcional para migración entre computadoras.
 *
 * <p>Esta clase genera respaldos por módulo independiente. Cada respaldo contiene exclusivamente las tablas
 * SQLite y archivos de datos pertenecientes a un dominio funcional:
 * los cuatro módulos tributarios, gestión laboral y utilitarios laborales.</p>
 */
public final class PortableBackupManager {

    /**
     * Timestamp used in archive file names, e.g. 20240305_141500; the manifest's created.at uses
     * the ISO LocalDateTime text instead.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Each constant carries a display label, a module id, table-name prefixes, exact table names
     * and data folder names relative to the data directory. Scopes can overlap: labor_employees
     * matches both the labor_ prefix of GESTION_LABORAL and the exact list of
     * UTILITARIOS_LABORALES, and sri_companies matches both the sri_ prefix and an exact entry.
     */
    public enum ModuleScope {
        DOCUMENTOS_TRIBUTARIOS("Documentos Tributarios", "PRITELOR-DOCUMENTOS",
                List.of("sri_"), List.of(), List.of("sri-documents")),
        ATS("ATS", "PRITELOR-ATS",
                List.of("ats_"), List.of(), List.of("ats")),
        UTILITARIOS_TRIBUTARIOS("Utilitarios Tributarios", "PRITELOR-UTILITARIOS-TRIBUTARIOS",
                List.of("analysis_", "tax_analysis_", "tax_annex_", "tax_rdep_", "tribut_", "util_tax_", "sri_analysis_"),
                List.of("sri_companies", "sri_form104_period_values", "sri_form104_audit"),
                List.of("tributarios", "analysis")),
        SCVS("SCVS", "PRITELOR-SCVS",
                List.of("scvs_"), List.of(), List.of("scvs")),
        GESTION_LABORAL("Gestión Laboral", "PRITELOR-GESTION-LABORAL",
                List.of("labor_"), List.of(), List.of("labor")),
        UTILITARIOS_LABORALES("Utilitarios Laborales", "PRITELOR-UTILITARIOS-LABORALES",
                List.of("iess_"), List.of("labor_employees", "labor_dependents", "labor_ministry_profiles", "labor_settings"), List.of("iess", "labor-documents"));

        private final String label;
        private final String id;
        private final List<String> prefixes;
        private final List<String> exactTables;
        private final List<String> dataDirs;
        ModuleScope(String label, String id, List<String> prefixes, List<String> exactTables, List<String> dataDirs) {
            this.label = label; this.id = id; this.prefixes = prefixes; this.exactTables = exactTables; this.dataDirs = dataDirs;
        }
        public String label() { return label; }
        public String moduleId() { return id; }
        public List<String> prefixes() { return prefixes; }
        public List<String> exactTables() { return exactTables; }
        public List<String> dataDirs() { return dataDirs; }
        /**
         * Each case returns the constant's own name; the value goes into the archive file name and
         * the manifest's module.scope.
         */
        public String storageKey() { return switch (this) {
            case DOCUMENTOS_TRIBUTARIOS -> "DOCUMENTOS_TRIBUTARIOS";
            case ATS -> "ATS";
            case UTILITARIOS_TRIBUTARIOS -> "UTILITARIOS_TRIBUTARIOS";
            case SCVS -> "SCVS";
            case GESTION_LABORAL -> "GESTION_LABORAL";
            case UTILITARIOS_LABORALES -> "UTILITARIOS_LABORALES";
        }; }
        /**
         * Maps manifest values back to a scope, accepting either a matching storage key or a
         * module id that matches ignoring case.
         */
        public static ModuleScope fromStored(String raw, String moduleId) {
            // Null becomes an empty string so the comparison below does not fail; trimming and
            // upper-casing let " ats " match ATS.
            String s = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
            // Constants are checked in declaration order and the first match on either key wins;
            // equalsIgnoreCase returns false for a null moduleId, so a null id can only match
            // through the key.
            for (ModuleScope x : values()) if (x.storageKey().equals(s) || x.moduleId().equalsIgnoreCase(moduleId)) return x;
            throw new IllegalArgumentException("Módulo de respaldo no reconocido");
        }
        @Override public String toString() { return label; }
    }

    /**
     * Chooses whether restore only adds rows or first empties this module's tables; restore treats
     * a null mode as INTEGRAR.
     */
    public enum RestoreMode {
        INTEGRAR("Integrar sin eliminar información existente"),
        REEMPLAZAR_MODULO("Reemplazar únicamente los datos de este módulo");
        private final String label; RestoreMode(String x) { label = x; }
        @Override public String toString() { return label; }
    }

    /**
     * Result of verify: tables comes from the manifest's table.count, sizeBytes is the archive's
     * size on disk and sourceCore is the manifest's core.version.
     */
    public record PortableInfo(Path file, ModuleScope module, String createdAt, int tables, long sizeBytes, String sourceCore) {}
    /**
     * insertedRows is the total reported by mergeDatabase and copiedFiles is the number of archive
     * entries written under the data directory.
     */
    public record RestoreResult(Path source, Path safetyBackup, ModuleScope module, int insertedRows, int copiedFiles, List<String> warnings, String message) {}

    /**
     * Every failure, including a failed verify, is wrapped in IllegalStateException with the
     * module label.
     */
    public Path create(ModuleScope scope, Path destinationDir) {
        Objects.requireNonNull(scope, "Módulo requerido");
        DataPaths paths = DataPaths.get();
        paths.ensureStructure();
        Path work = null;
        try {
            // A null destination falls back to the backups directory; otherwise the given path is
            // made absolute and normalized.
            Path dest = destinationDir == null ? paths.backupsDir() : destinationDir.toAbsolutePath().normalize();
            Files.createDirectories(dest);
            // The working folder is created inside the backups directory with a leading dot, and
            // the finally block deletes it.
            work = Files.createTempDirectory(paths.backupsDir(), ".portable-");
            Path portableDb = work.resolve("module.sqlite");
            // Runs before the archive is opened, so the temporary SQLite file is complete and
            // closed when it is zipped.
            List<String> tables = exportTables(scope, portableDb);
            String stamp = LocalDateTime.now().format(TS);
            // unique appends _1, _2 and so on if a backup with the same name and second already
            // exists.
            Path out = unique(dest.resolve("PRITELOR_" + scope.storageKey() + "_" + stamp + ".scgbak"));
            // The zip must be fully closed before verify below, because ZipFile reads the central
            // directory written on close.
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
                addFile(zip, portableDb, "data/module.sqlite");
                int files = 0;
                // Each module folder is stored under files/<folder>; a missing folder adds nothing
                // and counts zero.
                for (String dir : scope.dataDirs()) files += addDirectory(zip, paths.dataDir().resolve(dir), "files/" + dir);
                // The manifest is written last so that the table and file counts are already
                // known.
                Properties p = new Properties();
                p.setProperty("schema", "1");
                p.setProperty("backup.type", "PORTABLE_MODULE");
                p.setProperty("product", "PRITELOR GESTIÓN 360");
                p.setProperty("core.version", "2.2.19");
                p.setProperty("module.scope", scope.storageKey());
                p.setProperty("module.id", scope.moduleId());
                p.setProperty("module.name", scope.label());
                p.setProperty("created.at", LocalDateTime.now().toString());
                // Recorded so that restore can replace this absolute prefix in stored file paths
                // with the target machine's data root.
                p.setProperty("source.data.root", paths.dataDir().toAbsolutePath().normalize().toString());
                p.setProperty("table.count", Integer.toString(tables.size()));
                p.setProperty("file.count", Integer.toString(files));
                // Comma-joined names of the tables actually exported, in listTables order.
                p.setProperty("tables", String.join(",", tables));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Written through a UTF-8 writer; properties() reads it back with UTF-8, which
                // keeps accented values such as the product name intact.
                try (OutputStreamWriter w = new OutputStreamWriter(buffer, StandardCharsets.UTF_8)) { p.store(w, "PRITELOR portable module backup"); }
                addBytes(zip, buffer.toByteArray(), "portable.properties");
            }
            // Re-opens the finished archive as a check; its PortableInfo is discarded.
            verify(out);
            return out;
        } catch (Exception ex) { throw new IllegalStateException("No fue posible crear el respaldo portable de " + scope.label() + ".", ex); }
        finally { if (work != null) deleteTree(work); }
    }

    /**
     * Throws IOException when the file is missing, lacks either required entry, names another
     * backup type or product, has an unknown module, or its database does not start with the
     * SQLite header.
     */
    public PortableInfo verify(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) throw new IOException("Seleccione un respaldo portable válido.");
        try (ZipFile z = new ZipFile(file.toFile())) {
            ZipEntry manifestEntry = z.getEntry("portable.properties");
            ZipEntry db = z.getEntry("data/module.sqlite");
            // Both entries must exist; create always writes data/module.sqlite and
            // portable.properties.
            if (manifestEntry == null || db == null) throw new IOException("El archivo no corresponde a un respaldo portable PRITELOR.");
            Properties p = properties(z, manifestEntry);
            if (!"PORTABLE_MODULE".equals(p.getProperty("backup.type"))) throw new IOException("Tipo de respaldo no compatible.");
            if (!"PRITELOR GESTIÓN 360".equals(p.getProperty("product"))) throw new IOException("El respaldo pertenece a otro producto.");
            ModuleScope scope;
            // The IllegalArgumentException from fromStored is turned into an IOException so
            // callers see one exception type.
            try { scope = ModuleScope.fromStored(p.getProperty("module.scope"), p.getProperty("module.id")); }
            catch (Exception ex) { throw new IOException("Módulo del respaldo no reconocido."); }
            try (InputStream in = z.getInputStream(db)) {
                // A SQLite file begins with the 16-byte text "SQLite format 3" plus a NUL;
                // readNBytes returns fewer bytes for a shorter entry, and then the prefix test
                // fails.
                String h = new String(in.readNBytes(16), StandardCharsets.US_ASCII);
                if (!h.startsWith("SQLite format 3")) throw new IOException("La base portable no es SQLite válida.");
            }
            // A missing or non-numeric table.count yields 0.
            int tables = parseInt(p.getProperty("table.count"), 0);
            return new PortableInfo(file, scope, p.getProperty("created.at", ""), tables, Files.size(file), p.getProperty("core.version", ""));
        }
    }

    /**
     * The steps run in order: check, safety backup, database merge, file copy, path rewrite. A
     * failure in a later step leaves the earlier ones applied.
     */
    public RestoreResult restore(Path file, RestoreMode mode) {
        DataPaths paths = DataPaths.get();
        paths.ensureStructure();
        Path work = null;
        try {
            PortableInfo info = verify(file);
            // Called before any local data is changed; its returned path is reported as
            // safetyBackup.
            Path safety = new BackupManager().createBackup("ANTES_RESTAURACION_PORTABLE_" + info.module().name());
            work = Files.createTempDirectory(paths.backupsDir(), ".portable-restore-");
            Path portableDb = work.resolve("module.sqlite");
            Properties meta;
            try (ZipFile z = new ZipFile(file.toFile())) {
                // Both entries are known to exist because verify has just checked them.
                meta = properties(z, z.getEntry("portable.properties"));
                try (InputStream in = z.getInputStream(z.getEntry("data/module.sqlite"))) { Files.copy(in, portableDb, StandardCopyOption.REPLACE_EXISTING); }
            }
            // The database is extracted to a temporary file first so it can be opened through a
            // JDBC SQLite URL.
            int rows = mergeDatabase(info.module(), portableDb, mode == null ? RestoreMode.INTEGRAR : mode);
            int files = restoreFiles(file, info.module());
            // Runs after the merge so that imported rows holding source-machine paths are
            // rewritten as well.
            rewritePortablePaths(info.module(), meta.getProperty("source.data.root", ""), paths.dataDir().toAbsolutePath().normalize().toString());
            return new RestoreResult(file, safety, info.module(), rows, files, List.of(), "Respaldo portable restaurado. Revise el módulo antes de continuar con trabajo productivo.");
        } catch (Exception ex) { throw new IllegalStateException("No fue posible restaurar el respaldo portable.", ex); }
        finally { if (work != null) deleteTree(work); }
    }

    /**
     * Creates each table that belongs to the scope in the new database from its original CREATE
     * statement, copies all rows, then adds the table's indexes, all in one transaction.
     */
    private List<String> exportTables(ModuleScope scope, Path targetDb) throws Exception {
        List<String> selected = new ArrayList<>();
        try (Connection source = Database.get().connect();
             Connection target = DriverManager.getConnection("jdbc:sqlite:" + targetDb.toAbsolutePath())) {
            // Turning off auto-commit makes the whole export one transaction, committed below.
            target.setAutoCommit(false);
            for (String table : listTables(source)) {
                if (!belongs(scope, table)) continue;
                String ddl = createSql(source, "table", table);
                // A table whose stored SQL is null or blank is skipped and not listed in the
                // manifest.
                if (ddl == null || ddl.isBlank()) continue;
                target.createStatement().execute(ddl);
                // ignore is false: the new table starts empty, so plain INSERT is used.
                copyRows(source, target, table, false);
                selected.add(table);
            }
            // Indexes are created after the rows are copied; an index statement that raises
            // SQLException is skipped and the export continues.
            for (String table : selected) for (String ddl : indexSql(source, table)) try { target.createStatement().execute(ddl); } catch (SQLException ignored) {}
            target.commit();
        }
        return selected;
    }

    /**
     * Returns rows deleted in replace mode plus rows submitted for insertion, counted together.
     */
    private int mergeDatabase(ModuleScope scope, Path portableDb, RestoreMode mode) throws Exception {
        int total = 0;
        try (Connection source = DriverManager.getConnection("jdbc:sqlite:" + portableDb.toAbsolutePath());
             Connection target = Database.get().connect()) {
            try (Statement st = target.createStatement()) { st.execute("PRAGMA foreign_keys=OFF"); }
            target.setAutoCommit(false);
            List<String> tables = listTables(source);
            // Only module tables that exist both in the archive and locally are emptied; module
            // tables absent from the archive keep their rows.
            if (mode == RestoreMode.REEMPLAZAR_MODULO) {
                List<String> reverse = new ArrayList<>(tables); Collections.reverse(reverse);
                // Tables are emptied in reverse alphabetical order of the archive's table list.
                for (String t : reverse) if (belongs(scope, t) && tableExists(target, t)) try (Statement st = target.createStatement()) { total += st.executeUpdate("DELETE FROM \"" + safeId(t) + "\""); }
            }
            for (String table : tables) {
                if (!belongs(scope, table)) continue;
                // A module table missing locally is created from the archive's CREATE statement
                // before rows are copied.
                if (!tableExists(target, table)) {
                    String ddl = createSql(source, "table", table);
                    if (ddl != null && !ddl.isBlank()) target.createStatement().execute(ddl);
                }
                // ignore is true: INSERT OR IGNORE keeps existing rows when an archived row
                // conflicts with a unique or primary key.
                total += copyRows(source, target, table, true);
            }
            // Foreign keys are switched back on only on this success path, after the commit and
            // with auto-commit restored.
            target.commit();
            target.setAutoCommit(true);
            try (Statement st = target.createStatement()) { st.execute("PRAGMA foreign_keys=ON"); }
        }
        return total;
    }

    /**
     * Copies only columns present in both tables, so extra columns on either side are dropped or
     * left to their defaults. The returned count is rows read and batched, which includes rows
     * that INSERT OR IGNORE skips.
     */
    private int copyRows(Connection source, Connection target, String table, boolean ignore) throws SQLException {
        try (Statement st = source.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"" + safeId(table) + "\"")) {
            ResultSetMetaData md = rs.getMetaData(); Set<String> targetCols = new HashSet<>();
            // Local column names are lower-cased so that Amount and amount match.
            for (String c : columns(target, table)) targetCols.add(c.toLowerCase(Locale.ROOT));
            List<Integer> indexes = new ArrayList<>(); List<String> names = new ArrayList<>();
            // Source column positions and names are kept in step, so parameter i+1 receives the
            // value from source column indexes.get(i).
            for (int i=1;i<=md.getColumnCount();i++) { String n = md.getColumnName(i); if (targetCols.contains(n.toLowerCase(Locale.ROOT))) { indexes.add(i); names.add(n); } }
            // With no shared column no statement is built and 0 is returned.
            if (names.isEmpty()) return 0;
            // Table and column names go through safeId because they are concatenated into SQL;
            // values are bound as parameters.
            StringBuilder sql = new StringBuilder(ignore ? "INSERT OR IGNORE INTO " : "INSERT INTO ").append('"').append(safeId(table)).append("\" (");
            for (int i=0;i<names.size();i++) { if (i>0) sql.append(','); sql.append('"').append(safeId(names.get(i))).append('"'); }
            sql.append(") VALUES (");
            for (int i=0;i<names.size();i++) { if (i>0) sql.append(','); sql.append('?'); }
            sql.append(')');
            // Batches are sent every 500 rows; for 1,201 rows two batches of 500 run in the loop
            // and the last 201 run after it.
            int count=0, pending=0;
            try (PreparedStatement ps = target.prepareStatement(sql.toString())) {
                while (rs.next()) {
                    for (int i=0;i<indexes.size();i++) ps.setObject(i+1, rs.getObject(indexes.get(i)));
                    ps.addBatch(); count++;
                    if (++pending >= 500) { ps.executeBatch(); pending=0; }
                }
                if (pending > 0) ps.executeBatch();
            }
            return count;
        }
    }

    private List<String> columns(Connection c, String table) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(\"" + safeId(table) + "\")")) {
            while (rs.next()) out.add(rs.getString("name"));
        }
        return out;
    }

    /**
     * Does nothing when the source root is unknown or equal to the local one; errors are
     * swallowed, so a failed rewrite does not fail the restore.
     */
    private void rewritePortablePaths(ModuleScope scope, String sourceRoot, String targetRoot) {
        if (sourceRoot == null || sourceRoot.isBlank() || sourceRoot.equals(targetRoot)) return;
        // Sustituye la raíz de datos de origen por la local en columnas de texto que parecen rutas de archivo.
        try (Connection c = Database.get().connect()) {
            c.setAutoCommit(false);
            for (String table : listTables(c)) {
                if (!belongs(scope, table)) continue;
                for (String col : textColumns(c, table)) {
                    String lc = col.toLowerCase(Locale.ROOT);
                    // Only columns whose lower-cased name contains path, ruta, file or archivo are
                    // touched.
                    if (!(lc.contains("path") || lc.contains("ruta") || lc.contains("file") || lc.contains("archivo"))) continue;
                    // SQLite's substr is 1-based, so with source root "C:/data" (7 characters)
                    // substr(col, 8) keeps "/ats/a.xml" from "C:/data/ats/a.xml", and the new root
                    // is put in front of it.
                    String sql = "UPDATE \"" + safeId(table) + "\" SET \"" + safeId(col) + "\" = ? || substr(\"" + safeId(col) + "\", ?) WHERE \"" + safeId(col) + "\" LIKE ?";
                    // Rows are selected by LIKE on the source root followed by %, so only values
                    // starting with that root change; a statement that raises SQLException is
                    // skipped for that column.
                    try (PreparedStatement ps = c.prepareStatement(sql)) { ps.setString(1, targetRoot); ps.setInt(2, sourceRoot.length()+1); ps.setString(3, sourceRoot + "%"); ps.executeUpdate(); } catch (SQLException ignored) {}
                }
            }
            c.commit();
        } catch (Exception ignored) {}
    }

    /**
     * Writes each files/ entry that falls inside one of the module's folders over any existing
     * file, and returns the number written.
     */
    private int restoreFiles(Path file, ModuleScope scope) throws IOException {
        int count=0; Path root = DataPaths.get().dataDir().toAbsolutePath().normalize();
        try (ZipFile z = new ZipFile(file.toFile())) {
            // data/ and the manifest are ignored; only non-directory entries under files/ are
            // restored.
            for (ZipEntry e : z.stream().filter(x -> !x.isDirectory() && x.getName().startsWith("files/")).toList()) {
                String rel = e.getName().substring("files/".length());
                // A name that resolves outside the data root, such as "files/ats/../../x", aborts
                // the restore; the others are limited to the module's data folders after
                // normalizing, so "files/ats/../modules/x" is skipped.
                Path t = root.resolve(rel).normalize(); if (!t.startsWith(root)) throw new IOException("Ruta portable no segura.");
                // Backslashes are turned into slashes so the folder check below works with the
                // Windows separator.
                String inside = root.relativize(t).toString().replace('\\', '/');
                // A folder must match as a whole path segment: "ats/x" and "ats" pass, "atsx/y"
                // does not.
                boolean allowed = scope.dataDirs().stream().anyMatch(d -> inside.equals(d) || inside.startsWith(d + "/"));
                if (!allowed) continue;
                // Parent folders are created as needed; t is inside the data root after the check
                // above.
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
                count++;
            }
        }
        return count;
    }

    /**
     * Matching is case-insensitive, and exact names are checked before prefixes.
     */
    private boolean belongs(ModuleScope scope, String table) {
        // SQLite's own internal tables, named sqlite_..., never belong to any module.
        String t = table.toLowerCase(Locale.ROOT); if (t.startsWith("sqlite_")) return false;
        for (String e : scope.exactTables()) if (t.equals(e.toLowerCase(Locale.ROOT))) return true;
        for (String p : scope.prefixes()) if (t.startsWith(p.toLowerCase(Locale.ROOT))) return true;
        return false;
    }
    /**
     * Lists user tables alphabetically; the LIKE also excludes SQLite's internal tables.
     */
    private List<String> listTables(Connection c) throws SQLException { List<String> out=new ArrayList<>(); try (PreparedStatement ps=c.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name"); ResultSet rs=ps.executeQuery()) { while(rs.next()) out.add(rs.getString(1)); } return out; }
    /**
     * Returns the stored CREATE statement, or null when no object of that type and name exists.
     */
    private String createSql(Connection c, String type, String name) throws SQLException { try (PreparedStatement ps=c.prepareStatement("SELECT sql FROM sqlite_master WHERE type=? AND name=?")) { ps.setString(1,type); ps.setString(2,name); try (ResultSet rs=ps.executeQuery()) { return rs.next()?rs.getString(1):null; } } }
    /**
     * Only indexes with stored SQL are returned; SQLite's automatic indexes have a null sql.
     */
    private List<String> indexSql(Connection c, String table) throws SQLException { List<String> out=new ArrayList<>(); try (PreparedStatement ps=c.prepareStatement("SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name=? AND sql IS NOT NULL")) { ps.setString(1,table); try (ResultSet rs=ps.executeQuery()) { while(rs.next()) out.add(rs.getString(1)); } } return out; }
    /**
     * A column counts as text when its declared type contains CHAR, TEXT or CLOB, or has no
     * declared type, since such a column can hold text in SQLite.
     */
    private List<String> textColumns(Connection c, String table) throws SQLException { List<String> out=new ArrayList<>(); try (Statement st=c.createStatement(); ResultSet rs=st.executeQuery("PRAGMA table_info(\"" + safeId(table) + "\")")) { while(rs.next()) { String type=rs.getString("type"); if (type==null || type.isBlank() || type.toUpperCase(Locale.ROOT).contains("CHAR") || type.toUpperCase(Locale.ROOT).contains("TEXT") || type.toUpperCase(Locale.ROOT).contains("CLOB")) out.add(rs.getString("name")); } } return out; }
    /**
     * Used before emptying or creating a table, so a module table missing locally is created
     * instead of failing.
     */
    private boolean tableExists(Connection c, String table) throws SQLException { try (PreparedStatement ps=c.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")) { ps.setString(1,table); try (ResultSet rs=ps.executeQuery()) { return rs.next(); } } }

    /**
     * Adds every regular file under root, at any depth, with entry names prefix/relative/path, and
     * returns how many were added.
     */
    private int addDirectory(ZipOutputStream zip, Path root, String prefix) throws IOException {
        if (root == null || !Files.isDirectory(root)) return 0;
        int count=0;
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                // Zip entry names use forward slashes, so Windows separators are replaced.
                String rel = root.relativize(f).toString().replace('\\', '/');
                addFile(zip, f, prefix + "/" + rel); count++;
            }
        }
        return count;
    }
    /**
     * Streams the file into the current entry without buffering the whole file in memory.
     */
    private void addFile(ZipOutputStream zip, Path source, String name) throws IOException { zip.putNextEntry(new ZipEntry(name)); Files.copy(source, zip); zip.closeEntry(); }
    private void addBytes(ZipOutputStream zip, byte[] data, String name) throws IOException { zip.putNextEntry(new ZipEntry(name)); zip.write(data); zip.closeEntry(); }
    /**
     * Reads the manifest as UTF-8, matching how create wrote it.
     */
    private Properties properties(ZipFile z, ZipEntry e) throws IOException { Properties p=new Properties(); try (InputStream in=z.getInputStream(e); InputStreamReader r=new InputStreamReader(in, StandardCharsets.UTF_8)) { p.load(r); } return p; }
    /**
     * If the name is taken, a counter is added before the extension, e.g.
     * "PRITELOR_ATS_<stamp>.scgbak" becomes "PRITELOR_ATS_<stamp>_1.scgbak". The 7 removed characters
     * are ".scgbak".
     */
    private Path unique(Path p) { if (!Files.exists(p)) return p; String n=p.getFileName().toString(); String base=n.endsWith(".scgbak")?n.substring(0,n.length()-7):n; int i=1; Path q; do { q=p.resolveSibling(base+"_"+(i++)+".scgbak"); } while (Files.exists(q)); return q; }
    /**
     * Allows only ASCII letters, digits and underscore; any other name, or null, throws
     * IllegalArgumentException before it reaches SQL text.
     */
    private static String safeId(String x) { if (x == null || !x.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Identificador SQLite no válido: " + x); return x; }
    /**
     * Null or non-numeric input returns the default, since Integer.parseInt throws
     * NumberFormatException for both.
     */
    private static int parseInt(String s, int d) { try { return Integer.parseInt(s); } catch (Exception ex) { return d; } }
    /**
     * Paths are sorted in reverse so children come before their parent folders and each folder is
     * empty when it is deleted; failures are ignored so cleanup never hides the original error.
     */
    private void deleteTree(Path root) { if (root == null || !Files.exists(root)) return; try (Stream<Path> w = Files.walk(root)) { w.sorted(Comparator.reverseOrder()).forEach(x -> { try { Files.deleteIfExists(x); } catch (Exception ignored) {} }); } catch (Exception ignored) {} }
}

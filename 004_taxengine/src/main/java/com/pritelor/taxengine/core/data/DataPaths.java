/*
 * Resolves the one local data folder and database file name used by the program, and derives every
 * other local path from that folder. The constructor makes the choice once, and the legacyLocation
 * flag it sets decides which database file name databaseFile returns. ensureStructure creates the
 * folder and four of its subfolders on request. settingsFile and credentialsDir only resolve paths
 * and create nothing.
 */
package com.pritelor.taxengine.core.data;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Ruta local única para todo el software.
 */
public final class DataPaths {

    /**
     * Built eagerly when the class loads, so the property, the environment variable and the
     * existing files are checked once; later changes to any of them do not move the data folder.
     */
    private static final DataPaths INSTANCE = new DataPaths();

    private final Path dataDir;
    private final boolean legacyLocation;

    /**
     * Order is the system property, then PRITELOR_DATA_DIR, then the home folder. A configured folder
     * always uses gestion360.db, even if it only holds a tax-engine.db.
     */
    private DataPaths() {
        // Trimming before isBlank makes a value of only spaces count as unset, so the environment
        // variable is tried next.
        String configured = System.getProperty("pritelor.data.dir", "").trim();
        if (configured.isBlank()) configured = System.getenv().getOrDefault("PRITELOR_DATA_DIR", "").trim();
        if (!configured.isBlank()) {
            this.dataDir = Path.of(configured).toAbsolutePath().normalize();
            this.legacyLocation = false;
            return;
        }

        Path home = Path.of(System.getProperty("user.home"));
        Path modern = home.resolve(".pritelor-gestion360");
        Path legacy = home.resolve(".pritelor-tax-engine");
        Path modernDb = modern.resolve("gestion360.db");
        Path legacyDb = legacy.resolve("tax-engine.db");

        // The modern file wins when both exist. Example: a home folder holding only
        // .pritelor-tax-engine/tax-engine.db selects that folder, and databaseFile then resolves
        // tax-engine.db.
        if (Files.isRegularFile(modernDb)) {
            this.dataDir = modern.toAbsolutePath().normalize();
            this.legacyLocation = false;
        } else if (Files.isRegularFile(legacyDb)) {
            this.dataDir = legacy.toAbsolutePath().normalize();
            this.legacyLocation = true;
        } else {
            // When neither database exists, the modern folder is chosen even if it is missing;
            // ensureStructure creates it.
            this.dataDir = modern.toAbsolutePath().normalize();
            this.legacyLocation = false;
        }
    }

    public static DataPaths get() { return INSTANCE; }

    /**
     * createDirectories does nothing for folders that already exist, so repeated calls are
     * harmless; any failure is rethrown unchecked with the cause attached.
     */
    public void ensureStructure() {
        try {
            Files.createDirectories(dataDir);
            Files.createDirectories(backupsDir());
            Files.createDirectories(logsDir());
            Files.createDirectories(modulesDir());
            Files.createDirectories(licensesDir());
        } catch (Exception ex) {
            throw new IllegalStateException("No fue posible preparar las carpetas locales de PRITELOR GESTIÓN 360", ex);
        }
    }

    public Path dataDir() { return dataDir; }
    public Path databaseFile() { return dataDir.resolve(legacyLocation ? "tax-engine.db" : "gestion360.db"); }
    public Path settingsFile() { return dataDir.resolve("settings.properties"); }
    public Path credentialsDir() { return dataDir.resolve("credentials"); }
    public Path backupsDir() { return dataDir.resolve("backups"); }
    public Path logsDir() { return dataDir.resolve("logs"); }
    public Path modulesDir() { return dataDir.resolve("modules"); }
    public Path licensesDir() { return dataDir.resolve("licenses"); }
    public boolean usingLegacyLocation() { return legacyLocation; }
}

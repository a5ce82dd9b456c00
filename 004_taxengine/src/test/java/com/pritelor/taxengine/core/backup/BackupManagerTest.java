/*
 * Checks backup and restore against the application's own database and data folder, not a
 * temporary copy. The first test writes a company row and a data file, backs up, changes both,
 * restores and sees the originals come back. The second configures the global backup schedule with
 * a temporary destination, makes a backup due at once and checks that pruning by age removes only
 * files with the backup name pattern. It then resets the schedule to 24 hours in the usual backups
 * folder.
 */
package com.pritelor.taxengine.core.backup;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.core.settings.AppSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class BackupManagerTest {
    /**
     * Company id shared by the insert, the delete and the lookup in the first test.
     */
    private static final String RUC = "1790000000001";

    /**
     * Opens a new connection for each statement and binds every argument as a string in order; it
     * runs executeUpdate, so it suits only statements that change data.
     */
    private static void sql(String sql, String... args) throws Exception {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    private static boolean companyExists() throws Exception {
        try (Connection c = Database.get().connect(); PreparedStatement ps = c.prepareStatement("SELECT 1 FROM sri_companies WHERE primary_id=?")) {
            ps.setString(1, RUC);
            // True when at least one row has the id.
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    @Test
    void backupHoldsDatabaseAndDataFilesAndRestoreBringsThemBack() throws Exception {
        // Called before any statement touches sri_companies.
        Database.get().initialize();
        // INSERT OR REPLACE keeps the test repeatable when an earlier run left the same row
        // behind.
        sql("INSERT OR REPLACE INTO sri_companies(primary_id,name,updated_at) VALUES(?,?,datetime('now'))", RUC, "Respaldo de Prueba S.A.");
        Path dataFile = DataPaths.get().dataDir().resolve("backup-test").resolve("nota.txt");
        Files.createDirectories(dataFile.getParent());
        Files.writeString(dataFile, "original");
        // A file in the licences folder must be left out of the archive, as the null entry check
        // below shows.
        Files.writeString(DataPaths.get().licensesDir().resolve("backup-test.scglic"), "no se respalda");

        BackupManager backups = new BackupManager();
        Path zip = backups.createBackup("PRUEBA");
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Archive layout: the database under databases, a backup.properties entry, and data
            // files under data with their relative paths.
            assertNotNull(z.getEntry("databases/gestion360.db"));
            assertNotNull(z.getEntry("backup.properties"));
            assertNotNull(z.getEntry("data/backup-test/nota.txt"));
            assertNull(z.getEntry("data/licenses/backup-test.scglic"));
        }
        // The reason given to createBackup must be read back from the listing for the same file.
        assertTrue(backups.listBackups().stream().anyMatch(b -> b.file().equals(zip) && b.reason().equals("PRUEBA")));

        sql("DELETE FROM sri_companies WHERE primary_id=?", RUC);
        Files.writeString(dataFile, "cambiado");
        // The result must mark the archive as not legacy, since createBackup just made it, and
        // point to a safety backup file that exists.
        BackupManager.RestoreResult result = backups.restoreData(zip);
        assertFalse(result.legacyBackup());
        assertTrue(Files.isRegularFile(result.safetyBackup()));
        assertTrue(companyExists());
        assertEquals("original", Files.readString(dataFile));
        // Removes the licence file written above so it does not stay in the real licences folder.
        Files.delete(DataPaths.get().licensesDir().resolve("backup-test.scglic"));

        Path notBackup = Files.writeString(DataPaths.get().dataDir().resolve("backup-test").resolve("x.zip"), "x");
        // A file named .zip that is not a backup archive is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> backups.restoreData(notBackup));
    }

    @Test
    void schedulerWritesADueBackupAndPrunesOldOnes(@TempDir Path dest) throws Exception {
        Database.get().initialize();
        BackupScheduleService schedule = BackupScheduleService.global();
        // A file with the backup name pattern, made forty days old, which is older than the
        // retention value of 30 set below, so pruning must remove it.
        Path old = Files.writeString(dest.resolve("PRITELOR_BACKUP_20000101_000000.zip"), "viejo");
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(40))));
        // Same age but a name outside the pattern, so pruning must leave it alone.
        Path otherFile = Files.writeString(dest.resolve("otro.zip"), "no es respaldo");
        Files.setLastModifiedTime(otherFile, FileTime.from(Instant.now().minus(Duration.ofDays(40))));
        try {
            // Enabled, every 12 hours, into the temporary folder, with 30 as the retention value.
            schedule.configure(true, 12, dest, 30);
            // No backup recorded yet: one is due at once.
            new AppSettings().put(BackupScheduleService.KEY_LAST, "");
            schedule.checkNow();
            assertFalse(schedule.overdue(), schedule.lastMessage());
            assertEquals(12, schedule.frequencyHours());
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(otherFile));
            // Only the new backup is listed in the destination: the old one was pruned and
            // otro.zip is not counted.
            assertEquals(1, new BackupManager().listBackups(dest).size());
        } finally {
            // Points the global schedule back at the usual folder so later tests do not use the
            // deleted temporary one.
            schedule.configure(true, 24, DataPaths.get().backupsDir(), 30);
        }
    }
}

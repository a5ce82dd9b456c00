/*
 * Checks the IESS downloader's employer store, its portal connection checks and the
 * download-session file tracking. Before each test, user.home is pointed at the JUnit temp folder.
 * After each test the engine is disconnected, then the real home is restored. The connection test
 * reads the shared bridge server's state, prepared even when no browser can be opened.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import static org.junit.jupiter.api.Assertions.*;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the IESS download rests on: employers, what reaches the agent, the order of steps, and what counts as downloaded. */
class IessDownloaderEngineTest {
    /**
     * Thirteen digits. A twelve-digit value is rejected, and a dashed form of the same digits is
     * accepted as this RUC.
     */
    private static final String RUC = "1799654310001";

    @TempDir Path temp;
    private String home;
    private final IessDownloaderEngine engine = new IessDownloaderEngine();

    @BeforeAll
    static void database() {
        Database.get().initialize();
    }

    @BeforeEach
    void homeInTemp() {
        home = System.getProperty("user.home");
        // The engine runs under the temp folder as its home for the whole test.
        System.setProperty("user.home", temp.toString());
    }

    @AfterEach
    void restoreHome() throws Exception {
        // Disconnects while the temp home is still set, before the real home is restored.
        engine.disconnectIess();
        System.setProperty("user.home", home);
    }

    @Test
    void employersAreValidatedAndASaveUndoesAHide() {
        assertThrows(IllegalArgumentException.class, () -> engine.saveEmployer("179965431000", "Corta Demo", null));
        engine.saveEmployer(RUC, "Imprenta Ambato Demo", null);
        engine.saveCredentials(RUC, "1801112223", "clave");
        // Deleting hides the employer and also removes its saved credentials.
        engine.deleteEmployer(RUC, "Imprenta Ambato Demo");
        assertTrue(engine.employers().stream().noneMatch(e -> RUC.equals(e.ruc())));
        assertFalse(engine.hasSavedCredentials(RUC));
        // Saving again with dashes brings the hidden employer back under the plain RUC.
        engine.saveEmployer("179-965431-0001", "Imprenta Ambato Demo", null);
        assertTrue(engine.employers().stream().anyMatch(e -> RUC.equals(e.ruc())));
    }

    @Test
    void connectingChecksTheFolderAndSendsOnlyStoredCredentials() throws Exception {
        IessEmployerRepository.Employer employer = engine.saveEmployer(RUC, "Imprenta Ambato Demo", null);
        Path before = engine.settings().downloadFolder();
        // "fuera" is not inside the Downloads folder, so it is refused and the stored download
        // folder stays as it was.
        assertThrows(IllegalArgumentException.class, () -> engine.connectPortal(temp.resolve("fuera"), employer));
        assertEquals(before, engine.settings().downloadFolder());

        // A download cannot start before a connection is made.
        assertThrows(IllegalStateException.class, () -> engine.startDownloadPeriod(temp.resolve("Downloads"), employer,
                LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31), "TODOS"));

        // With no credentials stored, the bridge must report none available.
        engine.deleteCredentials(RUC);
        try {
            engine.connectPortal(temp.resolve("Downloads").resolve("imprenta"), employer);
        } catch (UnsupportedOperationException noBrowser) {
            // No browser on this machine; the bridge is prepared before the portal is opened.
        }
        TaxEngineBridgeServer bridge = TaxEngineBridgeServer.shared();
        assertFalse(bridge.accessToken().isBlank());
        assertFalse(bridge.credentialsAvailable());
        // The session's subfolder is the last element of the chosen folder.
        assertEquals("imprenta", bridge.sessionConfig().downloadSubfolder());
        // Without an agent reporting, no download can start.
        IllegalStateException noAgent = assertThrows(IllegalStateException.class, () -> engine.startDownloadPeriod(
                temp.resolve("Downloads").resolve("imprenta"), employer, LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31), "TODOS"));
        assertTrue(noAgent.getMessage().contains("agente"));
    }

    @Test
    void aSessionCountsOnlyNewOrChangedFinishedPdfs() throws Exception {
        Path folder = Files.createDirectories(temp.resolve("Downloads").resolve("sesion"));
        Path old = Files.writeString(folder.resolve("previo.pdf"), "%PDF previo");
        Path untouched = Files.writeString(folder.resolve("intacto.pdf"), "%PDF intacto");
        // Both files are dated a minute back, before the session starts; "intacto.pdf" is never
        // touched again.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minusSeconds(60)));
        Files.setLastModifiedTime(untouched, FileTime.from(Instant.now().minusSeconds(60)));
        DownloadSessionService sessions = new DownloadSessionService();
        // The start takes a snapshot of the folder; later files are judged against it.
        sessions.start(folder, RUC, "Imprenta Ambato Demo", null, null, null);

        Path fresh = Files.writeString(folder.resolve("nuevo.pdf"), "%PDF nuevo");
        // The .crdownload file is an unfinished download. It is not counted, but it makes
        // hasPartialDownloads true.
        Files.writeString(folder.resolve("parcial.pdf.crdownload"), "%PDF");
        Files.writeString(old, "%PDF previo, version corregida");
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minusSeconds(5)));
        Files.setLastModifiedTime(fresh, FileTime.from(Instant.now().minusSeconds(5)));
        List<Path> found = sessions.newFiles();
        // Counts the new file and the rewritten older one, but not the unchanged one. Reverse name
        // order puts "previo.pdf" first.
        assertEquals(List.of("previo.pdf", "nuevo.pdf"), found.stream().map(p -> p.getFileName().toString()).sorted(java.util.Comparator.reverseOrder()).toList());
        assertTrue(sessions.hasPartialDownloads());
        // Marks only the new file as sent, so the rewritten file is the only one still pending.
        sessions.markSent(List.of(fresh));
        // Compared as real paths so differences in path form do not matter.
        assertEquals(List.of(old.toRealPath()), sessions.pendingFiles().stream().map(p -> {
            try { return p.toRealPath(); } catch (Exception e) { throw new RuntimeException(e); }
        }).toList());
        sessions.finish();
        assertFalse(sessions.active());
    }
}

/*
 * Keeps string preferences in a properties file under the application directory, read at
 * construction and rewritten in full on every put. All access to the shared Properties object goes
 * through synchronized methods, and the typed accessors map fixed keys onto get and put with their
 * own fallbacks.
 */
package com.pritelor.taxengine.core.settings;

import com.pritelor.taxengine.core.db.Database;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class AppSettings {
    private final Path file = Database.get().appDir().resolve("settings.properties");
    private final Properties p = new Properties();

    public AppSettings() { load(); }
    /**
     * Clears first so reload drops keys deleted from disk; a missing file leaves no entries, and
     * read errors are swallowed rather than thrown.
     */
    private synchronized void load() {
        p.clear();
        if (!Files.isRegularFile(file)) return;
        try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        catch (Exception ignored) {}
    }
    private synchronized void save() {
        try { Files.createDirectories(file.getParent()); try (OutputStream out = Files.newOutputStream(file)) { p.store(out, "ACME - preferencias locales no sensibles"); } }
        catch (Exception ex) { throw new IllegalStateException("No fue posible guardar las preferencias locales", ex); }
    }
    public synchronized void reload() { load(); }
    public synchronized String get(String key, String fallback) { return p.getProperty(key, fallback); }
    /**
     * Null or blank removes the key, so get returns the fallback again; a failed save throws
     * IllegalStateException after the in-memory value has already changed.
     */
    public synchronized void put(String key, String value) {
        if (value == null || value.isBlank()) p.remove(key); else p.setProperty(key, value);
        save();
    }

    public Path downloadFolder() {
        String def = Path.of(System.getProperty("user.home"), "Downloads", "IESS_Novedades").toString();
        return Path.of(get("iess.download.folder", def));
    }
    public void setDownloadFolder(Path path) {
        if (path != null) put("iess.download.folder", path.toAbsolutePath().normalize().toString());
    }

    public String lastEmployerRuc() {
        return get("iess.last.employer.ruc", "");
    }

    public void setLastEmployerRuc(String ruc) {
        put("iess.last.employer.ruc", ruc);
    }
}

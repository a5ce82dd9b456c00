/*
 * Keeps, in a properties file under the data directory's f103 folder, the AIR code and the base
 * and retained boxes chosen for individual retention lines, with the time of each choice. Each
 * entry is stored as four keys prefixed "line.<id>.", e.g. "line.42.base_box". Every call re-reads
 * the whole file. save and remove rewrite all of it through a temporary file that is then moved
 * over the original. save and remove are synchronized on the instance; load is not.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * Persiste la elección explícita del usuario para retenciones condicionadas del Formulario 103,
 * indexada por el ID de la línea de retención.
 */
public final class SriForm103ConditionalRepository {

    public record Selection(long retentionLineId, String airCode, String baseBox, String retainedBox,
                            String updatedAt) {
        public long retentionLineId() {
            return retentionLineId;
        }

        public String airCode() {
            return airCode;
        }

        public String baseBox() {
            return baseBox;
        }

        public String retainedBox() {
            return retainedBox;
        }

        public String updatedAt() {
            return updatedAt;
        }
    }

    private final Path selectionsFile;

    /**
     * Ensures the data structure exists and creates the f103 directory, throwing
     * IllegalStateException if the directory cannot be made. The properties file itself is first
     * written by save or remove.
     */
    public SriForm103ConditionalRepository() {
        DataPaths.get().ensureStructure();
        Path directory = DataPaths.get().dataDir().resolve("f103");
        try {
            Files.createDirectories(directory);
        } catch (IOException exception) {
            throw new IllegalStateException("No fue posible preparar la configuración del Formulario 103.", exception);
        }
        this.selectionsFile = directory.resolve("selecciones_condicionales.properties");
    }

    /**
     * Returns empty for a non-positive id and for an entry without a non-blank base_box, so a line
     * that has only an air_code counts as unselected. Other missing keys come back as empty
     * strings.
     */
    public Optional<Selection> load(long retentionLineId) {
        if (retentionLineId <= 0) {
            return Optional.empty();
        }
        Properties properties = loadProperties();
        String prefix = "line." + retentionLineId + '.';
        String baseBox = trimOrEmpty(properties.getProperty(prefix + "base_box"));
        if (baseBox.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new Selection(
                retentionLineId,
                trimOrEmpty(properties.getProperty(prefix + "air_code")),
                baseBox,
                trimOrEmpty(properties.getProperty(prefix + "retained_box")),
                trimOrEmpty(properties.getProperty(prefix + "updated_at"))));
    }

    /**
     * Rejects non-positive ids. It trims every value and upper-cases the AIR code with the root
     * locale, so " ab1 " is stored as "AB1". updated_at is stamped with the current OffsetDateTime
     * text. Saving the same line again overwrites its four keys.
     */
    public synchronized void save(long retentionLineId, String airCode, String baseBox, String retainedBox)
            throws IOException {
        if (retentionLineId <= 0) {
            throw new IllegalArgumentException("No se pudo identificar la línea de retención que requiere selección.");
        }
        Properties properties = loadPropertiesForUpdate();
        String prefix = "line." + retentionLineId + '.';
        properties.setProperty(prefix + "air_code", trimOrEmpty(airCode).toUpperCase(Locale.ROOT));
        properties.setProperty(prefix + "base_box", trimOrEmpty(baseBox));
        properties.setProperty(prefix + "retained_box", trimOrEmpty(retainedBox));
        properties.setProperty(prefix + "updated_at", OffsetDateTime.now().toString());
        saveProperties(properties);
    }

    /**
     * Deletes every key carrying the line's prefix; the trailing dot keeps remove(4) from touching
     * "line.42." keys. The matching names are collected with toList before removal, so the
     * Properties is not changed while it is being streamed. The file is rewritten even when
     * nothing matched.
     */
    public synchronized void remove(long retentionLineId) throws IOException {
        Properties properties = loadPropertiesForUpdate();
        String prefix = "line." + retentionLineId + '.';
        properties.stringPropertyNames().stream().filter(key -> key.startsWith(prefix))
                .toList().forEach(properties::remove);
        saveProperties(properties);
    }

    /**
     * Returns an empty Properties when the file is missing. The catch also gives an empty set when
     * the file cannot be opened or parsed.
     */
    private Properties loadProperties() {
        Properties properties = new Properties();
        if (!Files.isRegularFile(selectionsFile)) {
            return properties;
        }
        try (InputStream stream = Files.newInputStream(selectionsFile)) {
            properties.load(stream);
        } catch (Exception ignored) {
            // Un archivo ilegible se trata como vacío.
        }
        return properties;
    }

    /**
     * Like loadProperties, but a file that cannot be opened or parsed throws, so save and remove
     * never rewrite it from an empty or partial set.
     */
    private Properties loadPropertiesForUpdate() throws IOException {
        Properties properties = new Properties();
        if (!Files.isRegularFile(selectionsFile)) {
            return properties;
        }
        try (InputStream stream = Files.newInputStream(selectionsFile)) {
            properties.load(stream);
        } catch (IllegalArgumentException exception) {
            throw new IOException("No fue posible leer las selecciones del Formulario 103.", exception);
        }
        return properties;
    }

    /**
     * Writes the full property set to "<name>.tmp" next to the target and then moves it over the
     * target. The target is therefore replaced in one step rather than being truncated and
     * refilled.
     */
    private void saveProperties(Properties properties) throws IOException {
        Path temporary = selectionsFile.resolveSibling(selectionsFile.getFileName() + ".tmp");
        try (OutputStream stream = Files.newOutputStream(temporary)) {
            properties.store(stream, "EXAMPLECO F103 conditional transaction selections");
        }
        try {
            Files.move(temporary, selectionsFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // Used when the file system cannot move atomically; this is a plain replacing move.
            Files.move(temporary, selectionsFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}

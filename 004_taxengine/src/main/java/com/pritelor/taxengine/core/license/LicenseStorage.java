package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.core.data.DataPaths;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The installed licence file, kept in the data folder's licences directory. */
final class LicenseStorage {
    private static final String FILE_NAME = "license.scglic";

    private Path file() { return DataPaths.get().licensesDir().resolve(FILE_NAME); }

    /** The installed licence text, or null when none is installed or it cannot be read. */
    String read() {
        try {
            Path f = file();
            return Files.isRegularFile(f) ? Files.readString(f, StandardCharsets.UTF_8) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    void install(Path source) throws Exception {
        DataPaths.get().ensureStructure();
        Path tmp = file().resolveSibling(FILE_NAME + ".tmp");
        Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}

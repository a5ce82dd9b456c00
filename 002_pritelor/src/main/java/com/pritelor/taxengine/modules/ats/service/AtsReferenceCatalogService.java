/*
 * Copies the ATS reference catalogue bundled on the classpath into the application data folder and
 * returns its path. Each call to materialize overwrites any earlier copy. It fails with
 * IllegalStateException when the bundled resource cannot be found.
 */
package com.pritelor.taxengine.modules.ats.service;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class AtsReferenceCatalogService {
    public static final String RESOURCE = "/com/pritelor/taxengine/ats/Catalogo_ATS_2026-08-06.xls";

    public Path materialize() throws Exception {
        Path directory = DataPaths.get().dataDir().resolve("ats").resolve("referencias");
        Files.createDirectories(directory);
        Path target = directory.resolve("Catalogo_ATS_SRI_2026-08-06.xls");
        try (InputStream input = AtsReferenceCatalogService.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("No se encontró el catálogo ATS incorporado.");
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}

/*
 * Runs Launcher in a child JVM with --install-module on a text file named like a module package,
 * and expects exit code 2 with the verifier's not-a-package message in the combined output.
 */
package com.pritelor.taxengine.app;

import com.pritelor.taxengine.core.data.DataPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class LauncherTest {
    @Test
    void installModuleCommandPrintsTheRefusalAndExitsWithTwo(@TempDir Path dir) throws Exception {
        Path made = Files.writeString(dir.resolve("inventado.scgmod"), "PK no es un paquete");
        // The test runner's class path, plus the folders holding the core's classes and resources.
        Path key = Path.of(Launcher.class.getResource("/com/pritelor/taxengine/license/public_key.b64").toURI());
        // Five getParent calls climb from public_key.b64 up its five resource path segments to the
        // resources root.
        String cp = String.join(java.io.File.pathSeparator, System.getProperty("java.class.path"),
                Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                key.getParent().getParent().getParent().getParent().getParent().toString());
        // The child gets the test's data folder through the system property, so it writes nowhere
        // else.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                "-Dpritelor.data.dir=" + DataPaths.get().dataDir(),
                Launcher.class.getName(), "--install-module", made.toString())
                .redirectErrorStream(true).start();
        // Output is read to its end before waiting, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(2, p.exitValue(), out);
        assertTrue(out.contains("El archivo no es un paquete de módulo PRITELOR."), out);
    }
}

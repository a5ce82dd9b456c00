/*
 * Tests the checks on module packages and installed modules. A package must be a zip holding
 * manifest.pritelor, manifest.sig and the payload named in the manifest, the manifest text must be
 * canonical, and the signature must verify. The signatures here come from a freshly generated
 * Ed25519 key, so every signed case must fail at the signature step, both on install and when
 * ModuleRuntime loads a folder already in place. A last test fixes how entry names are normalized
 * and how versions compare.
 */
package com.pritelor.taxengine.core.modules;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.hash.Hashing;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ModulePackageVerifierTest {
    /**
     * JUnit gives each test a new temporary folder for the packages it builds.
     */
    @TempDir Path dir;

    /**
     * Only the id, licence code and payload hash vary; the hash must match the bytes stored at
     * lib/module.jar so the payload check passes and the signature is what fails.
     */
    private static ModuleManifest manifest(String moduleId, String licenseCode, String sha) {
        return new ModuleManifest(2, ModuleManifest.PRODUCT_CODE, moduleId, "Módulo de prueba", "Pruebas", "9.0.1",
                licenseCode, "2.2.19", "lib/module.jar", sha, "com.example.Entry", Instant.parse("2026-01-02T03:04:05Z"));
    }

    /** Signs with a throw-away key: the product's key pair is not available to anyone. */
    private static byte[] foreignSignature(byte[] payload) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        s.update(payload);
        // Base64 text of the raw signature, the form written to the manifest.sig entry.
        return Base64.getEncoder().encode(s.sign());
    }

    /**
     * Builds a package zip, leaving out each entry whose argument is null so each missing-part
     * case can be made; entries go in manifest, signature, payload order.
     */
    private Path zip(String name, String manifest, byte[] sig, byte[] payload) throws Exception {
        Path p = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(p))) {
            if (manifest != null) { out.putNextEntry(new ZipEntry("manifest.pritelor")); out.write(manifest.getBytes(StandardCharsets.UTF_8)); out.closeEntry(); }
            if (sig != null) { out.putNextEntry(new ZipEntry("manifest.sig")); out.write(sig); out.closeEntry(); }
            if (payload != null) { out.putNextEntry(new ZipEntry("lib/module.jar")); out.write(payload); out.closeEntry(); }
        }
        return p;
    }

    @Test
    void installRefusesMalformedAndUnsignedPackagesWithTheirReason() throws Exception {
        ModuleManager manager = new ModuleManager();
        byte[] payload = "jar".getBytes(StandardCharsets.UTF_8);
        Path payloadFile = Files.write(dir.resolve("p.bin"), payload);
        ModuleManifest m = manifest("PRITELOR-SCVS", "SCVS_FINANCIERO", Hashing.sha256(payloadFile));

        // Plain text in a .scgmod file is rejected as not being a package at all.
        Path notZip = Files.writeString(dir.resolve("x.scgmod"), "no es un zip");
        assertEquals("El archivo no es un paquete de módulo PRITELOR.", manager.install(notZip).message());
        // Without manifest.sig the message names the missing entry.
        assertTrue(manager.install(zip("nosig.scgmod", m.canonicalText(), null, payload)).message().contains("manifest.sig"));
        // An extra key appended makes the text differ from canonicalText, so it is refused as not
        // canonical even though the signature covers the canonical payload.
        assertTrue(manager.install(zip("bad.scgmod", m.canonicalText() + "extra=1\n", foreignSignature(m.canonicalPayload()), payload)).message().contains("canónico"));
        // Correct layout and matching hash, but the signature comes from an unrelated key.
        ModuleInstallResult forged = manager.install(zip("forged.scgmod", m.canonicalText(), foreignSignature(m.canonicalPayload()), payload));
        assertFalse(forged.success());
        assertEquals("La firma digital del módulo no es válida.", forged.message());
        // No refused package may leave version 9.0.1 among the installed modules.
        assertTrue(manager.installed().stream().noneMatch(x -> x.manifest().version().equals("9.0.1")));
    }

    @Test
    void installedModuleWithForeignSignatureIsNotLoaded() throws Exception {
        // Writes an installed module straight into the modules folder without going through
        // install, so the check done at load time is tested.
        Path version = DataPaths.get().modulesDir().resolve("installed").resolve("PRITELOR-TEST-RUNTIME").resolve("9.0.1");
        try {
            Files.createDirectories(version.resolve("lib"));
            Path jar = Files.writeString(version.resolve("lib/module.jar"), "jar");
            ModuleManifest m = manifest("PRITELOR-TEST-RUNTIME", "TEST_RUNTIME", Hashing.sha256(jar));
            Files.writeString(version.resolve("manifest.pritelor"), m.canonicalText());
            Files.write(version.resolve("manifest.sig"), foreignSignature(m.canonicalPayload()));

            ModuleManager manager = new ModuleManager();
            // The folder is still found, so rejection happens when it is verified, not when it is
            // listed.
            InstalledModule installed = manager.latestInstalled("PRITELOR-TEST-RUNTIME").orElseThrow();
            assertEquals("La firma digital del módulo no es válida.", new ModulePackageVerifier().verifyInstalled(installed).message());
            // The runtime must offer no provider for a module whose signature fails;
            // try-with-resources closes it afterwards.
            try (ModuleRuntime runtime = new ModuleRuntime(new ModuleLicenseService())) {
                assertTrue(runtime.provider("PRITELOR-TEST-RUNTIME").isEmpty());
            }
        } finally {
            // Deletes the module id folder with its version folder inside, children before
            // parents.
            try (var walk = Files.walk(version.getParent())) { walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        }
    }

    @Test
    void entryNamesAndVersionsAreNormalized() {
        // Surrounding spaces are trimmed, backslashes become slashes and the leading separator is
        // dropped.
        assertEquals("lib/module.jar", ModulePackageVerifier.normalizeEntry(" \\lib\\module.jar "));
        // A blank entry name is rejected.
        assertThrows(IllegalArgumentException.class, () -> ModulePackageVerifier.normalizeEntry(" "));
        // Missing parts count as equal to zero and parts compare as numbers, so 1.10.0 ranks above
        // 1.9.9 and 2.2.19 below 2.3.
        assertEquals(0, VersionUtil.compare("1.2", "1.2.0"));
        assertTrue(VersionUtil.compare("1.10.0", "1.9.9") > 0);
        assertTrue(VersionUtil.compare("2.2.19", "2.3") < 0);
    }
}

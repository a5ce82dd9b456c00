/*
 * Installs module packages into one folder per module and version under modules/installed, and
 * reports what is installed. install runs the package verifier, checks the manifest's license code
 * against the catalog, requires an executable manifest and compares versions with installed
 * copies. It then extracts the manifest, signature and payload into a temporary folder and moves
 * that folder into place. installed() scans the tree for manifest.pritelor files and caches the
 * list for five seconds; a successful install clears that cache. latestInstalled and its two
 * wrappers pick the highest version per id, folding the legacy analysis id into tax utilities.
 */
package com.pritelor.taxengine.core.modules;

import com.pritelor.taxengine.core.backup.BackupManager;
import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.license.ModuleLicenseService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ModuleManager {
    private final ModulePackageVerifier verifier = new ModulePackageVerifier();
    /**
     * Immutable snapshot; installedCacheAt holds the System.nanoTime() reading taken when it was
     * built.
     */
    private volatile List<InstalledModule> installedCache;
    private volatile long installedCacheAt;
    /**
     * 5_000_000_000 nanoseconds is five seconds.
     */
    private static final long INSTALLED_CACHE_NANOS = 5_000_000_000L;

    /**
     * Calls ensureStructure every time before resolving the folder.
     */
    public Path installedRoot() { DataPaths.get().ensureStructure(); return DataPaths.get().modulesDir().resolve("installed"); }
    /**
     * The license service argument is discarded, so installing never checks activation.
     */
    public ModuleInstallResult install(Path packageFile, ModuleLicenseService ignoredLicense) { return install(packageFile); }
    public ModuleInstallResult install(Path packageFile) {
        ModulePackageValidation validation = verifier.verify(packageFile);
        // A result marked valid but lacking a manifest is also rejected, with the verifier's
        // message.
        if (!validation.valid() || validation.manifest() == null) return ModuleInstallResult.fail(validation.message());
        ModuleManifest m = validation.manifest();
        Optional<ModuleDescriptor> catalog = ModuleCatalog.find(m.moduleId());
        // Module ids missing from the catalog skip the license comparison entirely.
        if (catalog.isPresent()) {
            ModuleDescriptor d = catalog.get();
            boolean compatible = d.licenseCode().equalsIgnoreCase(m.licenseCode());
            // A tax utilities package may carry the analysis 103/104 license code instead of its
            // own.
            if (ModuleCatalog.MODULE_UTILITARIOS_TRIBUTARIOS.equalsIgnoreCase(d.id()) && ModuleCatalog.LICENSE_ANALISIS_103_104.equalsIgnoreCase(m.licenseCode())) compatible = true;
            if (!compatible) return ModuleInstallResult.fail("El paquete no corresponde al derecho de licencia definido para " + d.name() + ".");
        }
        if (!m.executable()) return ModuleInstallResult.fail("Se requiere un módulo ejecutable PRITELOR schema 2 (.jar firmado).");

        // The baseline is the bundled catalog version if one exists, otherwise "0.0.0", then
        // raised to the highest installed version found in the loop.
        String currentVersion = catalog.filter(ModuleDescriptor::bundled).map(ModuleDescriptor::version).orElse("0.0.0");
        InstalledModule sameInstalled = null;
        for (InstalledModule x : installed()) {
            if (m.moduleId().equalsIgnoreCase(x.manifest().moduleId())) {
                // Exact string equality picks the folder that a same-version reinstall would
                // replace.
                if (m.version().equals(x.manifest().version())) sameInstalled = x;
                if (VersionUtil.compare(x.manifest().version(), currentVersion) > 0) currentVersion = x.manifest().version();
            }
        }
        // A repeated version whose installed copy still verifies and whose payload hash matches
        // (case-insensitive) returns ok without touching disk. A mismatched hash falls through and
        // is reinstalled over the existing folder.
        if (VersionUtil.compare(m.version(), currentVersion) == 0 && sameInstalled != null) {
            ModulePackageValidation installedValidation = verifier.verifyInstalled(sameInstalled);
            if (installedValidation.valid()) {
                String installedHash = sameInstalled.manifest().payloadSha256();
                String incomingHash = m.payloadSha256();
                if (installedHash != null && incomingHash != null && installedHash.equalsIgnoreCase(incomingHash)) {
                    return ModuleInstallResult.ok(m, "La versión " + m.version() + " de " + m.name() + " ya está instalada y su payload firmado es idéntico. No fue necesario reemplazarla.");
                }
            }
        }
        // Downgrades fail: incoming 1.0.8 against installed 1.0.9 gives compare < 0.
        if (VersionUtil.compare(m.version(), currentVersion) < 0) return ModuleInstallResult.fail("Ya existe la versión " + currentVersion + " de " + m.name() + " o una superior.");

        // safeDir throws here, before the try, so an invalid id or version reaches the caller as
        // an exception rather than as a fail result.
        Path moduleDir = installedRoot().resolve(safeDir(m.moduleId()));
        Path target = moduleDir.resolve(safeDir(m.version()));
        Path temp = moduleDir.resolve(".install-" + System.nanoTime());
        try {
            // The backup runs before any file changes; if it fails, the catch returns a failure
            // and nothing is extracted.
            new BackupManager().createBackup("ANTES_MODULO_" + m.moduleId() + "_" + m.version());
            Files.createDirectories(temp);
            try (ZipFile zip = new ZipFile(packageFile.toFile(), StandardCharsets.UTF_8)) {
                copyEntry(zip, "manifest.pritelor", temp.resolve("manifest.pritelor"));
                copyEntry(zip, "manifest.sig", temp.resolve("manifest.sig"));
                String payload = ModulePackageVerifier.normalizeEntry(m.payloadFile());
                Path payloadTarget = temp.resolve(payload).normalize();
                // After normalize, a payload name that climbs out with ".." no longer starts with
                // temp and is rejected.
                if (!payloadTarget.startsWith(temp)) throw new IllegalArgumentException("Ruta de payload fuera del directorio del módulo.");
                Files.createDirectories(payloadTarget.getParent());
                copyEntry(zip, payload, payloadTarget);
            }
            Files.writeString(temp.resolve("INSTALLATION.txt"), "PRITELOR GESTIÓN 360\nMódulo: " + m.moduleId() + "\nVersión: " + m.version() + "\nCódigo licencia: " + m.licenseCode() + "\nEstado comercial: INSTALADO (activación independiente)\n", StandardCharsets.UTF_8);
            // Removes an existing same-version folder so the move does not collide with it.
            if (Files.exists(target)) deleteTree(target);
            Files.createDirectories(moduleDir);
            // Tries an atomic move first, then falls back to a plain move with REPLACE_EXISTING.
            try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception ex) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
            // The next installed() call rescans the disk and sees the new version at once instead
            // of waiting out the cache.
            invalidateInstalledCache();
            return ModuleInstallResult.ok(m, "Módulo firmado instalado correctamente. La activación depende de la licencia del equipo. Reinicie Gestión 360 para cargar la versión " + m.version() + ".");
        } catch (Exception ex) {
            // Cleanup errors are swallowed so the original failure message is the one returned.
            try { deleteTree(temp); } catch (Exception ignored) {}
            return ModuleInstallResult.fail("No fue posible instalar el módulo: " + ex.getMessage());
        }
    }

    /**
     * Depth 3 covers root/module/version/manifest.pritelor. Unreadable or non-canonical manifests are
     * skipped silently.
     */
    public synchronized List<InstalledModule> installed() {
        long now = System.nanoTime();
        List<InstalledModule> cached = installedCache;
        // Callers always get a fresh mutable copy, never the cached list itself.
        if (cached != null && now - installedCacheAt < INSTALLED_CACHE_NANOS) return new ArrayList<>(cached);
        List<InstalledModule> out = new ArrayList<>();
        Path root = installedRoot();
        if (Files.isDirectory(root)) {
            // If the walk itself throws, whatever was collected so far is kept and cached like a
            // full scan.
            try (Stream<Path> walk = Files.walk(root, 3)) {
                walk.filter(p -> p.getFileName().toString().equals("manifest.pritelor")).forEach(p -> {
                    try {
                        String text = Files.readString(p, StandardCharsets.UTF_8).replace("\r", "");
                        ModuleManifest m = ModuleManifest.parseCanonical(text);
                        out.add(new InstalledModule(m, p.getParent()));
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }
        out.sort(Comparator.comparing(x -> x.manifest().name()));
        installedCache = List.copyOf(out);
        installedCacheAt = now;
        return new ArrayList<>(out);
    }

    /**
     * Synchronized like installed(), so clearing cannot interleave with a rebuild.
     */
    private synchronized void invalidateInstalledCache() {
        installedCache = null;
        installedCacheAt = 0L;
    }

    public Optional<InstalledModule> latestInstalled(String moduleId) {
        if (moduleId == null) return Optional.empty();
        // El identificador heredado de análisis 103/104 se resuelve como Utilitarios Tributarios.
        String lookup = ModuleCatalog.LEGACY_MODULE_ANALISIS_103_104.equalsIgnoreCase(moduleId) ? ModuleCatalog.MODULE_UTILITARIOS_TRIBUTARIOS : moduleId;
        // Matches the lookup id, or a legacy-id manifest when looking up tax utilities, and
        // returns the highest version by VersionUtil.compare; empty if nothing matches.
        return installed().stream().filter(x -> lookup.equalsIgnoreCase(x.manifest().moduleId()) || (ModuleCatalog.MODULE_UTILITARIOS_TRIBUTARIOS.equalsIgnoreCase(lookup) && ModuleCatalog.LEGACY_MODULE_ANALISIS_103_104.equalsIgnoreCase(x.manifest().moduleId()))).max(Comparator.comparing(x -> x.manifest().version(), VersionUtil::compare));
    }
    public boolean isInstalled(String moduleId) { return latestInstalled(moduleId).isPresent(); }
    public String installedVersion(String moduleId) { return latestInstalled(moduleId).map(x -> x.manifest().version()).orElse(""); }

    private static void copyEntry(ZipFile zip, String name, Path target) throws Exception {
        ZipEntry e = zip.getEntry(name);
        // A missing entry or a directory entry fails the install through the caller's catch.
        if (e == null || e.isDirectory()) throw new IllegalArgumentException("Falta " + name + " en el paquete.");
        Files.createDirectories(target.getParent());
        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING); }
    }
    /**
     * Null becomes an empty string, which fails the 1-to-80-character pattern.
     */
    private static String safeDir(String raw) { String s = raw == null ? "" : raw.trim(); if (!s.matches("[A-Za-z0-9._-]{1,80}")) throw new IllegalArgumentException("Identificador de carpeta inválido."); return s; }
    /**
     * Reverse path order deletes children before their parent directories.
     */
    private static void deleteTree(Path root) throws Exception { if (root == null || !Files.exists(root)) return; try (Stream<Path> walk = Files.walk(root)) { for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p); } }
}

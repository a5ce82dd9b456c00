/*
 * Gives the host a running provider for a module id. The first request checks the licence when the
 * catalog requires one, takes the latest installed version, verifies it again and loads its
 * payload jar in its own class loader. It then instantiates the entry class and keeps both the
 * loader and the provider. Later requests hit the cache, and close() drops the cache and closes
 * every loader. Both methods are synchronized, so two callers cannot load the same module twice.
 */
package com.pritelor.taxengine.core.modules;

import com.pritelor.taxengine.core.license.ModuleLicenseService;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Loads installed module jars: the latest installed version is verified again, its payload jar is
 * loaded with the core's class loader as parent and the manifest's entry class is instantiated
 * once and cached. Any failure gives Optional.empty().
 */
public final class ModuleRuntime implements AutoCloseable {
    private final ModuleLicenseService license;
    private final ModuleManager manager = new ModuleManager();
    private final ModulePackageVerifier verifier = new ModulePackageVerifier();
    /**
     * Keyed by the trimmed, upper-cased id, so " abc " and "ABC" share one entry.
     */
    private final Map<String, PritelorModuleProvider> providers = new HashMap<>();
    /**
     * Kept open while their providers are in use; close() releases them.
     */
    private final List<URLClassLoader> loaders = new ArrayList<>();

    public ModuleRuntime(ModuleLicenseService license) { this.license = license; }

    public synchronized Optional<PritelorModuleProvider> provider(String moduleId) {
        if (moduleId == null) return Optional.empty();
        String key = moduleId.trim().toUpperCase(Locale.ROOT);
        PritelorModuleProvider cached = providers.get(key);
        if (cached != null) return Optional.of(cached);
        Optional<ModuleDescriptor> descriptor = ModuleCatalog.find(moduleId);
        // A module missing from the catalog skips the licence check.
        if (descriptor.isPresent() && descriptor.get().licenseRequired() && !license.isEnabled(descriptor.get().licenseCode())) return Optional.empty();
        InstalledModule installed = manager.latestInstalled(moduleId).orElse(null);
        if (installed == null || !verifier.verifyInstalled(installed).valid() || !installed.manifest().executable()) return Optional.empty();
        ModuleManifest m = installed.manifest();
        URLClassLoader loader = null;
        try {
            Path jar = installed.installDir().resolve(ModulePackageVerifier.normalizeEntry(m.payloadFile())).normalize();
            if (!jar.startsWith(installed.installDir()) || !Files.isRegularFile(jar)) return Optional.empty();
            // The core's loader as parent lets module classes see the host's types, including
            // PritelorModuleProvider.
            loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ModuleRuntime.class.getClassLoader());
            Object instance = Class.forName(m.entryClass().trim(), true, loader).getDeclaredConstructor().newInstance();
            // A class of the wrong type, or one reporting another module id, is rejected and its
            // loader closed at once.
            if (!(instance instanceof PritelorModuleProvider provider) || !m.moduleId().equalsIgnoreCase(provider.moduleId())) {
                loader.close();
                return Optional.empty();
            }
            loaders.add(loader);
            providers.put(key, provider);
            return Optional.of(provider);
        } catch (Throwable ex) {
            try { if (loader != null) loader.close(); } catch (Exception ignored) {}
            return Optional.empty();
        }
    }

    @Override
    public synchronized void close() {
        providers.clear();
        for (URLClassLoader loader : loaders) {
            try { loader.close(); } catch (Exception ignored) {}
        }
        loaders.clear();
    }
}

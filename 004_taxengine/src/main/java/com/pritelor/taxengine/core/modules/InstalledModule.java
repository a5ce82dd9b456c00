package com.pritelor.taxengine.core.modules;

import java.nio.file.Path;

/**
 * Pairs a parsed manifest with the version folder that held its manifest.pritelor.
 */
public record InstalledModule(ModuleManifest manifest, Path installDir) {}

/*
 * Verification outcome: ok carries the parsed manifest with a fixed success message, while fail
 * carries only a message and a null manifest.
 */
package com.pritelor.taxengine.core.modules;

public record ModulePackageValidation(boolean valid, ModuleManifest manifest, String message) {
    public static ModulePackageValidation ok(ModuleManifest manifest) {
        return new ModulePackageValidation(true, manifest, "Paquete de módulo PRITELOR válido.");
    }
    public static ModulePackageValidation fail(String message) {
        return new ModulePackageValidation(false, null, message);
    }
}

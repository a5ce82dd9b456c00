/*
 * Install outcome: a success flag, the manifest on success, and a user-facing message.
 */
package com.pritelor.taxengine.core.modules;

public record ModuleInstallResult(boolean success, ModuleManifest manifest, String message) {
    public static ModuleInstallResult ok(ModuleManifest m, String message) { return new ModuleInstallResult(true, m, message); }
    /**
     * A failure never carries a manifest.
     */
    public static ModuleInstallResult fail(String message) { return new ModuleInstallResult(false, null, message); }
}

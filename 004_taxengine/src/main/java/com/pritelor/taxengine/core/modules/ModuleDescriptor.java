/*
 * Immutable catalog entry describing one module and its license requirements.
 */
package com.pritelor.taxengine.core.modules;

public record ModuleDescriptor(String id, String name, String category, String version, String licenseCode, boolean licenseRequired, boolean bundled, String minCoreVersion) {}

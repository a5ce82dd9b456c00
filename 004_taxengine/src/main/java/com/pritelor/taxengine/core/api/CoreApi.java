/*
 * Static entry point that gives modules the API version, a fixed core version string, whatever
 * DataPaths.get() returns, and a new license service and module manager on every call.
 */
package com.pritelor.taxengine.core.api;

import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.ModuleManager;

/** Entry point used by PRITELOR modules. */
public final class CoreApi {
    public static final String API_VERSION = "1.0";

    private CoreApi() {}

    public static String coreVersion() { return "2.2.19"; }
    public static DataPaths dataPaths() { return DataPaths.get(); }
    public static ModuleLicenseService licenses() { return new ModuleLicenseService(); }
    public static ModuleManager modules() { return new ModuleManager(); }
}

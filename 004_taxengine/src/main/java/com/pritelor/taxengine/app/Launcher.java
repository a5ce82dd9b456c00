package com.pritelor.taxengine.app;

import com.pritelor.taxengine.core.modules.ModuleInstallResult;
import com.pritelor.taxengine.core.modules.ModuleManager;

import java.nio.file.Path;

/**
 * Executable entry point. Handles the {@code --install-module} maintenance
 * command with its own exit code; otherwise starts the JavaFX application.
 */
public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) {
        // Needs both the command and a module path. With fewer arguments the GUI starts instead.
        // The command name matches case-insensitively.
        if (args != null && args.length >= 2 && "--install-module".equalsIgnoreCase(args[0])) {
            ModuleInstallResult result = new ModuleManager().install(Path.of(args[1]));
            System.out.println(result.message());
            // Exit code 0 on success and 2 on failure. JavaFX is never launched in this mode.
            System.exit(result.success() ? 0 : 2);
            return;
        }
        TaxEngineApp.main(args);
    }
}

/*
 * Opens the SRI profile page and the popup page of the bundled browser extension, and finds that
 * extension's folder on disk. On Windows, both open methods go through launchChrome first. That
 * method tries Chrome at its standard install paths, taken from environment variables, and then
 * through the shell "start" command. The portal page can also fall back to the system default
 * browser; the extension page cannot. extensionFolder looks for the extension folder in the
 * working directory and then in its parent.
 */
package com.pritelor.taxengine.modules.sri.browser;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Apertura del portal SRI y de la UI de PRITELOR Descargas SRI. */
public final class SriPortalService {
    /**
     * The fixed SRI page that openSriPortal opens.
     */
    public static final URI PROFILE_URI = URI.create("https://srienlinea.sri.gob.ec/sri-en-linea/contribuyente/perfil");
    public static final String SRI_EXTENSION_ID = "kjndpophikgbldfdnahakjgcpajcbeoe";
    public static final String SRI_EXTENSION_UI = "chrome-extension://" + SRI_EXTENSION_ID + "/popup.html";

    public void openSriPortal() throws Exception {
        String safeUrl = PROFILE_URI.toString();
        // Chrome is tried only on Windows. If launchChrome returns false there, or on any other
        // OS, the default browser is used through Desktop.
        if (System.getProperty("os.name","").toLowerCase().contains("win") && launchChrome(safeUrl)) return;
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(PROFILE_URI);
            return;
        }
        throw new UnsupportedOperationException("No fue posible abrir Google Chrome ni el navegador predeterminado desde la aplicación.");
    }

    /**
     * Candidates are tried in this order: per-user install, Program Files, Program Files (x86).
     * The first existing file whose process starts wins. true means a process was launched, not
     * that the page loaded.
     */
    private boolean launchChrome(String url) {
        List<Path> candidates = new ArrayList<>();
        addChromePath(candidates, System.getenv("LOCALAPPDATA"));
        addChromePath(candidates, System.getenv("ProgramFiles"));
        addChromePath(candidates, System.getenv("ProgramFiles(x86)"));
        for (Path path : candidates) {
            if (!Files.isRegularFile(path)) continue;
            try {
                new ProcessBuilder(path.toString(), "--new-tab", url).start();
                return true;
            } catch (Exception ignored) { }
        }
        try {
            // The empty argument fills the window-title slot of "start", so "chrome.exe" is taken
            // as the program to run.
            new ProcessBuilder("cmd", "/c", "start", "", "chrome.exe", "--new-tab", url).start();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Unset or blank variables are skipped, so a relative path is never built.
     */
    private void addChromePath(List<Path> candidates, String base) {
        if (base == null || base.isBlank()) return;
        candidates.add(Path.of(base, "Google", "Chrome", "Application", "chrome.exe"));
    }

    /**
     * There is no default-browser fallback, because a chrome-extension URL can only be opened by
     * Chrome.
     */
    public void openExtensionUi() throws Exception {
        if (System.getProperty("os.name","").toLowerCase().contains("win") && launchChrome(SRI_EXTENSION_UI)) return;
        throw new UnsupportedOperationException("No fue posible abrir directamente PRITELOR Descargas SRI en Google Chrome. Verifique que la extensión incluida esté instalada y habilitada.");
    }

    /**
     * If neither the working-directory candidate nor the parent candidate exists, the
     * working-directory path is still returned, so the caller always gets a path, which may not
     * exist.
     */
    public Path extensionFolder() {
        Path current = Path.of(System.getProperty("user.dir"));
        Path candidate = current.resolve("browser-extension").resolve("PRITELOR_Descargas_SRI_1.7.5");
        if (Files.isDirectory(candidate)) return candidate.toAbsolutePath().normalize();
        Path parent = current.getParent();
        if (parent != null) {
            Path parentCandidate = parent.resolve("browser-extension").resolve("PRITELOR_Descargas_SRI_1.7.5");
            if (Files.isDirectory(parentCandidate)) return parentCandidate.toAbsolutePath().normalize();
        }
        return candidate.toAbsolutePath().normalize();
    }
}

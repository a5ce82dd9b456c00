/*
 * Opens IESS and Chrome-related locations from the desktop app: the novelties portal, Chrome's
 * extensions page, and the local browser-extension folder. The two browser-opening methods share
 * one fallback chain: on Windows, try to start Chrome directly, then use the default browser
 * through java.awt.Desktop, and otherwise throw UnsupportedOperationException. The portal URL can
 * carry the selected RUC and a local port in its fragment, which stays in the browser and is not
 * sent to the server.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class IessPortalService {
    public static final URI NOVELTIES_URI = URI.create("https://www.iess.gob.ec/empleador-web/pages/novedades/consultaNovedades.jsf");

    public void openNoveltiesPortal(String companyRuc, int bridgePort) throws Exception {
        String target = NOVELTIES_URI.toString();
        if (companyRuc != null && !companyRuc.isBlank()) {
            // The RUC is URL-encoded. For example, RUC 1790012345001 and port 8765 produce
            // "#pritelor=1790012345001&pritelorPort=8765".
            target += "#pritelor=" + URLEncoder.encode(companyRuc, StandardCharsets.UTF_8)
                    + "&pritelorPort=" + bridgePort;
        }
        // On Windows, prefer launching Chrome directly; otherwise fall back to the default browser.
        if (System.getProperty("os.name", "").toLowerCase().contains("win") && tryLaunchChrome(target)) {
            return;
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(target));
            return;
        }
        throw new UnsupportedOperationException("No fue posible abrir Google Chrome ni el navegador predeterminado desde la aplicación.");
    }

    /**
     * Returns true as soon as a process starts, which does not confirm that Chrome actually opened
     * the page.
     */
    private boolean tryLaunchChrome(String uri) {
        // Per-user install first, then both Program Files roots.
        List<Path> candidates = new ArrayList<>();
        addChromeCandidate(candidates, System.getenv("LOCALAPPDATA"));
        addChromeCandidate(candidates, System.getenv("ProgramFiles"));
        addChromeCandidate(candidates, System.getenv("ProgramFiles(x86)"));
        for (Path chrome : candidates) {
            if (!Files.isRegularFile(chrome)) continue;
            try {
                // A start failure falls through to the next candidate instead of aborting.
                new ProcessBuilder(chrome.toString(), uri).start();
                return true;
            } catch (Exception ignored) { }
        }
        try {
            // Let Windows resolve chrome.exe itself; '&' must be escaped for cmd.
            new ProcessBuilder("cmd", "/c", "start", "", "chrome.exe", uri.replace("&", "^&")).start(); return true;
        } catch (Exception ignored) { return false; }
    }

    private void addChromeCandidate(List<Path> candidates, String root) {
        // Unset environment variables, such as ProgramFiles(x86) on 32-bit systems, add no
        // candidate.
        if (root == null || root.isBlank()) return;
        candidates.add(Path.of(root, "Google", "Chrome", "Application", "chrome.exe"));
    }

    public void openChromeExtensionsPage() throws Exception {
        if (System.getProperty("os.name", "").toLowerCase().contains("win") && tryLaunchChrome("chrome://extensions/")) return;
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create("chrome://extensions/")); return;
        }
        throw new UnsupportedOperationException("Abra manualmente chrome://extensions/ en Google Chrome.");
    }

    /**
     * Looks in the working directory, then in its parent. If neither holds the folder, it returns
     * the working-directory path anyway, so callers can report where the folder was expected.
     */
    public Path extensionFolder() {
        Path workingDir = Path.of(System.getProperty("user.dir"));
        Path versioned = workingDir.resolve("browser-extension")
                .resolve("iess_novedades_downloader_0.1.26-alpha");
        if (Files.isDirectory(versioned)) return versioned.toAbsolutePath().normalize();
        Path parent = workingDir.getParent();
        if (parent != null) {
            Path parentVersioned = parent.resolve("browser-extension").resolve("iess_novedades_downloader_0.1.26-alpha");
            if (Files.isDirectory(parentVersioned)) return parentVersioned.toAbsolutePath().normalize();
        }
        return versioned.toAbsolutePath().normalize();
    }

    public void openExtensionFolder() throws Exception {
        Path folder = extensionFolder();
        // The existence check is needed here because extensionFolder may return a path that does
        // not exist.
        if (!Files.isDirectory(folder)) throw new IllegalStateException("No se encontró la carpeta del agente Chrome: " + folder);
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(folder.toFile()); return;
        }
        throw new UnsupportedOperationException("Este equipo no permite abrir carpetas desde la aplicación.");
    }
}

/*
 * Ties together the parts of the IESS download flow for the UI: employers, stored credentials,
 * settings, the local bridge server that talks to the browser agent, and one download session. The
 * expected order is connectPortal, which hands the employer and target folder to the bridge and
 * opens the portal, then startDownloadPeriod, which checks that the agent is live and on the right
 * company before it starts a session and requests the download. completeCurrentDownloadJob or
 * disconnectIess close the session.
 */
package com.pritelor.taxengine.modules.iess.downloader;

import com.pritelor.taxengine.core.security.IessCredentialVault;
import com.pritelor.taxengine.core.settings.AppSettings;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

/**
 * Motor/fachada de descarga IESS.
 */
public final class IessDownloaderEngine {
    private final IessPortalService portalService = new IessPortalService();
    private final DownloadSessionService sessionService = new DownloadSessionService();
    private final IessEmployerRepository employerRepository = new IessEmployerRepository();
    private final IessCredentialVault credentialVault = new IessCredentialVault();
    private final AppSettings settings = new AppSettings();
    /**
     * Taken from TaxEngineBridgeServer.shared() rather than created here, unlike the other
     * collaborators.
     */
    private final TaxEngineBridgeServer bridgeServer = TaxEngineBridgeServer.shared();

    public List<IessEmployerRepository.Employer> employers() {
        return employerRepository.listAll();
    }

    public IessEmployerRepository.Employer saveEmployer(String ruc, String name, Path folder) {
        return employerRepository.save(ruc, name, folder);
    }

    public void deleteEmployer(String ruc, String name) {
        // Hides the employer, deletes its stored credentials, and clears the remembered last
        // employer if it was this RUC; a null RUC skips that last check.
        employerRepository.hide(ruc, name);
        credentialVault.delete(ruc);
        if (ruc != null && ruc.equals(settings.lastEmployerRuc())) settings.setLastEmployerRuc("");
    }

    public AppSettings settings() { return settings; }

    public boolean secureCredentialStorageAvailable() {
        return credentialVault.supportsPersistentStorage();
    }

    public boolean hasSavedCredentials(String ruc) {
        return credentialVault.exists(ruc);
    }

    public Optional<IessCredentialVault.Credential> loadCredentials(String ruc) {
        return credentialVault.load(ruc);
    }

    public void saveCredentials(String ruc, String username, String password) {
        credentialVault.save(ruc, username, password);
    }

    public void deleteCredentials(String ruc) {
        credentialVault.delete(ruc);
    }

    private String toDownloadsRelativePath(Path folder) {
        // Example: with home /home/u, the folder /home/u/Downloads/iess/acme becomes iess/acme,
        // and a folder outside home/Downloads is rejected. Backslashes become forward slashes so
        // that Windows paths give the same form.
        Path downloadsRoot = Path.of(System.getProperty("user.home"), "Downloads")
                .toAbsolutePath().normalize();
        Path target = folder.toAbsolutePath().normalize();
        if (!target.startsWith(downloadsRoot)) {
            throw new IllegalArgumentException("La carpeta del agente debe estar dentro de "
                    + downloadsRoot + " porque Chrome solo permite descargas relativas a Descargas.");
        }
        return downloadsRoot.relativize(target).toString().replace('\\', '/');
    }

    public void connectPortal(Path folder, IessEmployerRepository.Employer employer,
                              String username, String password, boolean credentialsWereLoaded) throws Exception {
        if (employer == null) throw new IllegalArgumentException("Seleccione primero la empresa.");
        if (!bridgeServer.ensureAvailable()) {
            throw new IllegalStateException("El servicio local de conexión con Chrome no está disponible: "
                    + bridgeServer.startError());
        }
        // The folder is checked before anything is saved, so a folder outside Downloads leaves the
        // settings and the employer record untouched.
        String relativeFolder = toDownloadsRelativePath(folder);
        settings.setDownloadFolder(folder.toAbsolutePath().normalize());
        settings.setLastEmployerRuc(employer.ruc());
        employerRepository.save(employer.ruc(), employer.name(), folder.toAbsolutePath().normalize());

        // Las credenciales solo se envían al agente si se indicó incluirlas.
        bridgeServer.beginConnection(employer.name(), employer.ruc(), relativeFolder,
                credentialsWereLoaded ? String.valueOf(username == null ? "" : username) : "",
                credentialsWereLoaded ? String.valueOf(password == null ? "" : password) : "");
        // Runs after beginConnection and passes the bridge's access token and port to the portal
        // opener.
        portalService.openNoveltiesPortal(bridgeServer.accessToken(), bridgeServer.port());
    }

    public void connectPortal(Path folder, IessEmployerRepository.Employer employer) throws Exception {
        // Without saved credentials, empty strings are passed with the flag false, so nothing is
        // sent to the agent. A null employer reaches the other overload and is rejected there.
        var credentials = employer == null ? null : credentialVault.load(employer.ruc()).orElse(null);
        connectPortal(folder, employer,
                credentials == null ? "" : credentials.username(),
                credentials == null ? "" : credentials.password(),
                credentials != null);
    }

    public DownloadSessionService.Session startDownloadPeriod(Path folder,
                                                              IessEmployerRepository.Employer employer,
                                                              LocalDate from, LocalDate to,
                                                              String filter) throws Exception {
        if (employer == null) throw new IllegalArgumentException("Seleccione primero la empresa.");
        if (!bridgeServer.ensureAvailable() || bridgeServer.accessToken() == null
                || bridgeServer.accessToken().isBlank()) {
            throw new IllegalStateException("Primero abra y conecte el portal IESS.");
        }
        TaxEngineBridgeServer.AgentStatus status = bridgeServer.agentStatus();
        // The agent counts as live only if it is connected and its status changed less than 10
        // seconds ago in either direction: 3 s ago passes, 12 s ago fails.
        boolean agentAlive = status.connected() && Duration.between(status.updatedAt(), Instant.now()).abs().toSeconds() < 10;
        if (!agentAlive) {
            throw new IllegalStateException("El agente Chrome todavía no está conectado al portal. "
                    + "Abra/conecte IESS e ingrese manualmente si el portal solicita credenciales.");
        }
        // The company check runs only when the portal reports a RUC; a blank one lets any employer
        // through.
        if (status.portalRuc() != null && !status.portalRuc().isBlank()
                && !employer.ruc().equals(status.portalRuc())) {
            throw new IllegalStateException("La empresa activa en el portal IESS (" + status.portalRuc()
                    + ") no coincide con la empresa seleccionada (" + employer.ruc() + ").");
        }
        // Any open session is finished before the folder is validated, so a rejected folder still
        // ends the previous session.
        if (sessionService.active()) sessionService.finish();
        String relativeFolder = toDownloadsRelativePath(folder);
        settings.setDownloadFolder(folder.toAbsolutePath().normalize());
        var session = sessionService.start(folder.toAbsolutePath().normalize(), employer.ruc(), employer.name(),
                from, to, filter);
        // The bridge gets the new session id and the Downloads-relative folder, and only then is
        // the download requested.
        bridgeServer.setDownloadSession(session.id(), employer.name(), employer.ruc(), from, to, filter, relativeFolder);
        bridgeServer.requestDownload();
        return session;
    }

    public void openExtensionFolder() throws Exception {
        portalService.openExtensionFolder();
    }

    public void openChromeExtensionsPage() throws Exception {
        portalService.openChromeExtensionsPage();
    }

    public java.nio.file.Path extensionFolder() {
        return portalService.extensionFolder();
    }

    public boolean bridgeAvailable() { return bridgeServer.available(); }

    public boolean ensureBridgeAvailable() { return bridgeServer.ensureAvailable(); }

    public int bridgePort() { return bridgeServer.port(); }

    public String bridgeError() { return bridgeServer.startError(); }

    public TaxEngineBridgeServer.AgentStatus agentStatus() { return bridgeServer.agentStatus(); }

    public boolean hasSession() { return sessionService.active(); }

    public DownloadSessionService.Session currentSession() { return sessionService.current(); }

    /**
     * Each call rescans the folder and may update the audit row when the count has changed.
     */
    public java.util.List<java.nio.file.Path> sessionFiles() throws Exception {
        return sessionService.newFiles();
    }

    public void completeCurrentDownloadJob() throws Exception {
        if (sessionService.active()) sessionService.finish();
    }

    public void disconnectIess() throws Exception {
        // The session is closed before the bridge connection is cleared.
        if (sessionService.active()) sessionService.finish();
        bridgeServer.clearConnection();
    }

    public String automationState() {
        // Reports the port when the bridge is up, otherwise its start error.
        return bridgeServer.available()
                ? "Servicio local activo · puerto " + bridgeServer.port() + " · Agente 1.0.9"
                : "Puente local no disponible: " + bridgeServer.startError();
    }

}

/*
 * Starts the desktop window in two phases. First it claims a per-user file lock so only one copy
 * runs, and shows a full-screen loading scene. It then initializes the database on a daemon thread
 * and hands control back to the FX thread to build the workspace scene. Each step appends a
 * timestamped line to a diagnostic log in the temp folder, and a failure in either phase is logged
 * with its stack trace and shown in an error alert. Closing the window or stopping the application
 * runs one guarded shutdown that closes the workspace, the background services and the instance
 * lock.
 */
package com.pritelor.taxengine.app;

import com.pritelor.taxengine.app.ui.ControlledZoomHost;
import com.pritelor.taxengine.app.ui.Gestion360Workspace;
import com.pritelor.taxengine.core.backup.BackupScheduleService;
import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.core.settings.ProductConfig;
import com.pritelor.taxengine.core.ui.ResponsiveWindowGuard;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * PRITELOR GESTIÓN 360 — unified modular workspace native startup.
 *
 * <p>The stage is made visible immediately with a neutral loading screen. The
 * database is initialized on a daemon thread, and the real application
 * content is attached only after that initialization path has completed without
 * an uncaught error. Startup failures are shown on the FX Application Thread
 * and written to a diagnostic log.</p>
 */
public class TaxEngineApp extends Application {

    /**
     * Stays null until the database phase succeeds and openWorkspace runs, so a close during
     * loading skips the workspace confirmation and goes straight to shutdown.
     */
    private Gestion360Workspace workspace;
    /**
     * Volatile because shutdownResources sets it while the startup and services threads read it to
     * skip work once closing has begun.
     */
    private volatile boolean shuttingDown;
    /**
     * The channel and lock stay open for the life of the process; releasing them in
     * shutdownResources lets another instance start.
     */
    private FileChannel instanceChannel;
    private FileLock instanceLock;

    /**
     * Serializes appends from the FX thread and the startup thread so their log lines do not
     * interleave.
     */
    private static final Object STARTUP_LOG_LOCK = new Object();

    @Override
    public void start(Stage stage) {
        // A second launch finds the lock held, shows a notice and exits before any loading screen
        // is built.
        if (!acquireSingleInstance()) {
            new Alert(Alert.AlertType.INFORMATION,
                    "PRITELOR GESTIÓN 360 ya se encuentra ejecutándose.").showAndWait();
            Platform.exit();
            return;
        }
        Rectangle2D area = Screen.getPrimary().getVisualBounds();
        stage.setTitle(ProductConfig.windowTitle("Plataforma", "2.2.19"));
        // If the icon resource is missing, creating the image throws; the exception is swallowed
        // so startup continues without an icon.
        try { stage.getIcons().add(new Image(getClass().getResourceAsStream("/com/pritelor/taxengine/assets/pritelor_logo.png"))); } catch (Exception ignored) {}

        VBox loading = new VBox(16, new ProgressIndicator(), new Label("Iniciando PRITELOR GESTIÓN 360…"));
        loading.setAlignment(Pos.CENTER);
        loading.setStyle("-fx-background-color:#F4F6F5;-fx-font-size:15px;-fx-font-weight:bold;-fx-text-fill:#2C3E3B;");
        stage.setScene(new Scene(loading, area.getWidth(), area.getHeight()));
        // When a workspace exists it may veto the close, and consuming the event keeps the window
        // open; otherwise resources are released before the window goes.
        stage.setOnCloseRequest(event -> {
            if (workspace != null && !workspace.confirmClose()) {
                event.consume();
                return;
            }
            shutdownResources();
        });
        Platform.setImplicitExit(true);
        // Position and size are set to the primary screen's visual bounds as well as the maximized
        // flag, so the window covers that area either way.
        stage.setX(area.getMinX());
        stage.setY(area.getMinY());
        stage.setWidth(area.getWidth());
        stage.setHeight(area.getHeight());
        stage.setMaximized(true);
        stage.show();
        // The previous run's log is deleted only after the stage is visible, so each run's log
        // starts fresh from this point.
        try { Files.deleteIfExists(startupLogPath()); } catch (Exception ignored) {}
        recordStartup("CORE 2.2.19: pantalla inicial visible");

        // Database initialization runs off the FX thread so the loading screen stays responsive.
        // UI work is posted back with runLater only on success, and any Throwable from either
        // phase reaches failStartup on the FX thread, where alerts must be created.
        Thread boot = new Thread(() -> {
            try {
                recordStartup("BASE_DATOS: iniciando");
                Database.get().initialize();
                recordStartup("BASE_DATOS: inicialización terminada");
                Platform.runLater(() -> {
                    try {
                        recordStartup("INTERFAZ: construyendo ventana principal");
                        openWorkspace(stage, area);
                        recordStartup("INTERFAZ: ventana principal creada");
                    } catch (Throwable ex) {
                        failStartup(stage, "INTERFAZ", ex);
                    }
                });
            } catch (Throwable ex) {
                Platform.runLater(() -> failStartup(stage, "BASE_DATOS", ex));
            }
        }, "pritelor-database-startup");
        // Daemon, so a stalled initialization does not keep the JVM alive after the window closes.
        boot.setDaemon(true);
        boot.start();
    }

    /**
     * Uses TEMP when it is set and non-blank, else java.io.tmpdir; deletion, appends and the error
     * message all use this same path.
     */
    private static Path startupLogPath() {
        String temp = System.getenv("TEMP");
        if (temp == null || temp.isBlank()) temp = System.getProperty("java.io.tmpdir");
        return Path.of(temp, "GESTION360_INICIO_218_DIAGNOSTICO.log");
    }

    /**
     * Each call opens, appends with CREATE and APPEND, and closes the file; I/O failures are
     * ignored so logging never interrupts startup. Each line holds a timestamp, the thread name in
     * brackets and the message.
     */
    private static void recordStartup(String message) {
        synchronized (STARTUP_LOG_LOCK) {
            try {
                Files.writeString(startupLogPath(), LocalDateTime.now() + " ["
                        + Thread.currentThread().getName() + "] " + message + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the FX thread and leaves the loading scene in place. It logs the full stack trace,
     * then shows a non-blocking alert owned by the stage that points to the log; if the alert
     * itself fails, that failure is logged instead.
     */
    private static void failStartup(Stage stage, String phase, Throwable ex) {
        StringWriter buffer = new StringWriter();
        ex.printStackTrace(new PrintWriter(buffer));
        recordStartup("ERROR " + phase + ": " + buffer);
        try {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.initOwner(stage);
            error.setTitle("PRITELOR GESTIÓN 360 - Error de inicio");
            error.setHeaderText("No se pudo completar la inicialización (" + phase + ")");
            error.setContentText("Se generó un registro de diagnóstico en:\n"
                    + startupLogPath() + "\n\nLa información de usuario no ha sido eliminada.");
            error.show();
        } catch (Throwable alertError) {
            recordStartup("No se pudo mostrar aviso: " + alertError);
        }
    }

    private void openWorkspace(Stage stage, Rectangle2D area) {
        // A close requested while the database was initializing leaves shuttingDown true, so no
        // workspace is built.
        if (shuttingDown) return;
        recordStartup("INTERFAZ: creando Gestion360Workspace");
        workspace = new Gestion360Workspace(stage);
        recordStartup("INTERFAZ: Gestion360Workspace creado");
        // The saved zoom defaults to 1.0. ControlledZoomHost ignores factors outside 0.80–1.20, so
        // a stored 1.5 leaves the zoom at 1.0.
        double initialZoom = Preferences.userNodeForPackage(Gestion360Workspace.class)
                .getDouble("r730_zc_zoom", 1.0);
        Scene scene = new Scene(new ControlledZoomHost(workspace, initialZoom), area.getWidth(), area.getHeight());
        // getResource returns null for a missing stylesheet, so toExternalForm throws and the
        // error reaches failStartup through the INTERFAZ catch.
        scene.getStylesheets().add(getClass().getResource("/com/pritelor/taxengine/app.css").toExternalForm());
        scene.getStylesheets().add(getClass().getResource("/com/pritelor/taxengine/zc-classic.css").toExternalForm());
        recordStartup("INTERFAZ: Scene y CSS cargados");
        // The minimum is the smaller of the fixed floor and 72% of the area. For a 1280x720 area
        // that gives min(980, 921.6)=921.6 wide and min(620, 518.4)=518.4 high.
        stage.setMinWidth(Math.min(980, area.getWidth() * 0.72));
        stage.setMinHeight(Math.min(620, area.getHeight() * 0.72));
        ResponsiveWindowGuard.install(stage);
        stage.setScene(scene);
        stage.setX(area.getMinX());
        stage.setY(area.getMinY());
        stage.setWidth(area.getWidth());
        stage.setHeight(area.getHeight());
        stage.setMaximized(true);
        recordStartup("INTERFAZ: Stage configurado");
        // Deferred to a later pulse. The guard skips the marker if closing began, the scene was
        // replaced or no workspace exists.
        Platform.runLater(() -> {
            if (shuttingDown || stage.getScene() != scene || workspace == null) {
                return;
            }
            // Writes a startup-complete marker in the user's local application-data
            // folder once the workspace scene is installed and one UI turn has passed.
            try {
                // Without LOCALAPPDATA no marker is written; unlike the lock folder, there is no
                // user.home fallback here.
                String local = System.getenv("LOCALAPPDATA");
                if (local == null || local.isBlank()) {
                    return;
                }
                Path readyDir = Path.of(local, "PRITELOR", "Gestion360");
                Files.createDirectories(readyDir);
                Path marker = readyDir.resolve("startup-ready-2.2.19.txt");
                // TRUNCATE_EXISTING rewrites the marker on each successful start instead of
                // appending to it.
                Files.writeString(marker,
                        "CORE=2.2.19\nSTATUS=WORKSPACE_READY\n",
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                recordStartup("INTERFAZ: indicador de inicio correcto escrito");
            } catch (Exception ex) {
                recordStartup("ADVERTENCIA: no se pudo escribir indicador de inicio: " + ex);
            }
        });
        // Backup scheduling and the bridge server start on their own daemon thread so the FX
        // thread is not blocked. shuttingDown is checked before each call, so a close in between
        // skips what remains.
        Thread services = new Thread(() -> {
            if (shuttingDown) return;
            BackupScheduleService.global().start();
            if (!shuttingDown) TaxEngineBridgeServer.shared().ensureAvailable();
        }, "pritelor-startup-services");
        services.setDaemon(true);
        services.start();
        // runLater runs tasks in posting order, so the license prompt comes after the marker task
        // queued above, with the workspace scene already installed.
        Platform.runLater(workspace::promptForLicenseIfNeeded);
    }

    /**
     * Returns false only when tryLock finds the file locked by another holder. It prefers
     * LOCALAPPDATA, else user.home; if creating the folder, opening the file or locking throws,
     * the channel is closed and startup proceeds without a lock.
     */
    private boolean acquireSingleInstance() {
        try {
            String base = System.getenv("LOCALAPPDATA");
            if (base == null || base.isBlank()) base = System.getProperty("user.home");
            Path dir = Path.of(base, "PRITELOR", "Gestion360");
            Files.createDirectories(dir);
            instanceChannel = FileChannel.open(dir.resolve("gestion360.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            instanceLock = instanceChannel.tryLock();
            return instanceLock != null;
        } catch (Exception ex) {
            try { if (instanceChannel != null) instanceChannel.close(); } catch (Exception ignored) {}
            instanceChannel = null;
            return true;
        }
    }

    /**
     * Synchronized and flag-guarded, so when the close handler and then stop() both call it, the
     * work runs once. Each step is wrapped separately so one failure does not skip the rest, and
     * the lock is released before its channel closes.
     */
    private synchronized void shutdownResources() {
        if (shuttingDown) return;
        shuttingDown = true;
        try { if (workspace != null) workspace.shutdown(); } catch (Exception ignored) {}
        try { TaxEngineBridgeServer.shared().close(); } catch (Exception ignored) {}
        try { BackupScheduleService.global().close(); } catch (Exception ignored) {}
        try { if (instanceLock != null) instanceLock.release(); } catch (Exception ignored) {}
        try { if (instanceChannel != null) instanceChannel.close(); } catch (Exception ignored) {}
        instanceLock = null; instanceChannel = null;
    }

    /**
     * JavaFX calls stop when the application exits, which also covers exits such as Platform.exit
     * that bypass the close handler.
     */
    @Override
    public void stop() {
        shutdownResources();
    }

    public static void main(String[] args) { launch(args); }

}

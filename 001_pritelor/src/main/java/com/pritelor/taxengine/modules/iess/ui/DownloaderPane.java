/*
 * Builds a three-step JavaFX screen that picks an employer by RUC, keeps its IESS login, opens the
 * portal through a local bridge and a Chrome agent, and asks that agent to download novelty PDFs
 * for one month and one filter. Every action goes to a single IessDownloaderEngine, which holds
 * the settings, the saved employers, the stored credentials, the bridge and agent status and the
 * current download session. A one-second Timeline polls the engine and rewrites the status labels,
 * counters and progress bar, and it is the only code that enables the start button. Typed
 * credentials are kept in an in-memory map keyed by RUC and are flushed there, and optionally
 * stored, when the selection changes or dispose() runs.
 */
package com.pritelor.taxengine.modules.iess.ui;

import com.pritelor.taxengine.core.security.IessCredentialVault;
import com.pritelor.taxengine.modules.iess.downloader.DownloadSessionService;
import com.pritelor.taxengine.modules.iess.downloader.IessDownloaderEngine;
import com.pritelor.taxengine.modules.iess.downloader.IessEmployerRepository;
import com.pritelor.taxengine.modules.iess.downloader.bridge.TaxEngineBridgeServer;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/** Local IESS workflow driven by the Tax Engine Chrome agent companion. */
public final class DownloaderPane extends VBox {
    private final Stage ownerStage;
    /**
     * Run by the “Cargar y organizar” button; the one-argument constructor passes a no-op, so the
     * button then does nothing.
     */
    private final Runnable loadAction;
    /**
     * One engine per pane: the employer list, settings, credential storage, bridge, agent status
     * and download session are all read from and written to this instance.
     */
    private final IessDownloaderEngine engine = new IessDownloaderEngine();

    private final ComboBox<IessEmployerRepository.Employer> employerBox = new ComboBox<>();
    private final Label rucLabel = new Label("—");
    private final TextField usernameField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final CheckBox rememberCheck = new CheckBox("Recordar acceso de esta empresa en este equipo");
    private final CheckBox autoLoginCheck = new CheckBox("Completar el ingreso al IESS automáticamente");
    private final Label accessStatusLabel = new Label("Sin acceso guardado");

    private final ComboBox<PeriodOption> periodBox = new ComboBox<>();
    private final ComboBox<NoveltyType> noveltyTypeBox = new ComboBox<>();
    private final TextField downloadFolderField = new TextField();
    private final Label bridgeStatusLabel = new Label();
    private final Label agentStatusLabel = new Label("Agente Chrome: esperando conexión");
    private final Label sessionStateLabel = new Label("Descarga: no iniciada");
    private final Label detectedCountLabel = new Label("0");
    private final Label downloadedCountLabel = new Label("0");
    private final Label errorCountLabel = new Label("0");
    private final Label messageLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(0);
    private final Button startButton = new Button("Iniciar descarga");

    /**
     * Started in the constructor and stopped only by dispose(); until then it keeps calling
     * refreshStatus every second.
     */
    private final Timeline pollTimeline;
    /**
     * Maps RUC to a two-element array, index 0 the trimmed username and index 1 the password, for
     * the life of this pane; entries here win over stored credentials when an employer is selected
     * again.
     */
    private final Map<String, String[]> credentialCache = new HashMap<>();
    /**
     * RUC whose credentials are currently in the text fields, or empty when no employer is
     * selected; rememberTypedCredentials files the typed values under this key.
     */
    private String selectedRuc = "";
    /**
     * Set only while applySelectedEmployer runs, so a combo-box action fired during that run is
     * ignored instead of re-entering it.
     */
    private boolean refreshing = false;

    public DownloaderPane(Stage ownerStage) {
        this(ownerStage, () -> {});
    }

    public DownloaderPane(Stage ownerStage, Runnable loadAction) {
        this.ownerStage = ownerStage;
        this.loadAction = loadAction;
        setSpacing(18);
        setPadding(new Insets(26));
        getStyleClass().add("downloader-page");

        // Handlers, defaults and items are set before the section builders place the controls.
        configureControls();
        // KeyFrame handlers run on the JavaFX application thread, so refreshStatus can update
        // labels and buttons directly.
        pollTimeline = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), event -> refreshStatus()));
        pollTimeline.setCycleCount(Animation.INDEFINITE);
        pollTimeline.play();

        Label title = new Label("Descargar novedades del IESS");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label(
            "Trabaje en tres pasos: seleccione la empresa, abra el IESS y luego indique el período y tipo "
                + "de novedad que desea descargar. Antes de descargar, el usuario puede elegir la carpeta "
                + "de destino. Los PDF solo pasan a la base cuando usted los carga desde “Cargar y organizar”."
        );
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        getChildren().addAll(
            title,
            subtitle,
            buildEmployerSection(),
            buildAccessSection(),
            buildDownloadSection()
        );

        // Runs after the sections are attached, so the employer, RUC, credentials and folder
        // fields are filled before the screen first shows.
        reloadEmployers();
        // An immediate refresh, so the labels do not stay on their initial text until the first
        // one-second tick.
        refreshStatus();
    }

    private void configureControls() {
        employerBox.setPrefWidth(520);
        // Changing the value, by the user or by setValue in reloadEmployers, fires this handler.
        employerBox.setOnAction(event -> applySelectedEmployer());
        // The list is refilled from the engine each time it opens, so employers saved elsewhere
        // show up without rebuilding the pane.
        employerBox.setOnShowing(event -> reloadEmployers());

        usernameField.setPromptText("Cédula / usuario IESS");
        passwordField.setPromptText("Contraseña IESS");
        usernameField.setPrefWidth(240);
        passwordField.setPrefWidth(240);
        // “Remember” is on by default only when the engine reports secure storage; otherwise the
        // box is also disabled and relabelled, so it cannot be switched on.
        rememberCheck.setSelected(engine.secureCredentialStorageAvailable());
        autoLoginCheck.setSelected(true);
        if (!engine.secureCredentialStorageAvailable()) {
            rememberCheck.setSelected(false);
            rememberCheck.setDisable(true);
            rememberCheck.setText("Guardar credenciales (disponible en Windows)");
        }

        periodBox.setPrefWidth(270);
        periodBox.getItems().setAll(buildPeriodOptions());
        // Preselects the current month, which buildPeriodOptions always includes at offset 0.
        periodBox.getItems().stream()
            .filter(period -> YearMonth.now().equals(period.getPeriod()))
            .findFirst()
            .ifPresent(periodBox::setValue);
        // Fallback: the first item, which is the newest month because the list is sorted in
        // descending order.
        if (periodBox.getValue() == null && !periodBox.getItems().isEmpty()) {
            periodBox.setValue(periodBox.getItems().get(0));
        }

        noveltyTypeBox.setPrefWidth(250);
        noveltyTypeBox.getItems().addAll(
            new NoveltyType("ENTRADA", "Avisos de Entrada"),
            new NoveltyType("SALIDA", "Avisos de Salida"),
            new NoveltyType("VARIACION", "Variación de Sueldo"),
            new NoveltyType("TODOS", "Todos"),
            new NoveltyType("OTROS", "Otros")
        );
        noveltyTypeBox.getItems().stream()
            .filter(type -> "TODOS".equals(type.getFilterCode()))
            .findFirst()
            .ifPresent(noveltyTypeBox::setValue);

        // Starts from the global folder in settings; applySelectedEmployer replaces it when the
        // chosen employer has its own folder.
        downloadFolderField.setText(engine.settings().downloadFolder().toString());
        // Read-only, so the path changes only through chooseDownloadFolder or an employer's stored
        // folder.
        downloadFolderField.setEditable(false);
        progressBar.setPrefWidth(420);
        messageLabel.setWrapText(true);
        messageLabel.getStyleClass().add("muted");
        // Initial text only; refreshStatus rewrites it each second and also appends the bridge
        // error when there is one.
        bridgeStatusLabel.setText(
            engine.bridgeAvailable()
                ? "Servicio local: activo · puerto " + engine.bridgePort()
                : "Servicio local: no disponible"
        );
    }

    private Node buildEmployerSection() {
        VBox box = createPanel();
        Label heading = sectionTitle("1 · Empresa de trabajo");
        Label help = new Label(
            "Seleccione la empresa con la que va a trabajar. Cada RUC conserva de forma independiente su acceso "
                + "local y su carpeta de descargas, evitando mezclar información entre empleadores."
        );
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        Button manage = new Button("Administrar empresa");
        manage.getStyleClass().add("secondary-button");
        manage.setOnAction(event -> manageEmployers());

        VBox companyField = labeledField("Empresa", employerBox);
        VBox rucField = labeledField("RUC", rucLabel);
        HBox row = new HBox(12, companyField, rucField, manage);
        row.setAlignment(Pos.BOTTOM_LEFT);
        // Only the employer column grows, so extra width goes to the combo box while the RUC label
        // and button keep their size.
        HBox.setHgrow(companyField, Priority.ALWAYS);
        box.getChildren().addAll(heading, help, row);
        return box;
    }

    private Node buildAccessSection() {
        VBox box = createPanel();
        Label heading = sectionTitle("2 · Acceso IESS");
        Label help = new Label(
            "Ingrese el usuario y la contraseña una sola vez por empresa. Si activa “Recordar acceso”, se guardan "
                + "cifrados únicamente en este computador y se recuperan automáticamente al volver a seleccionar el "
                + "mismo RUC. Chrome recibe el acceso solo durante la conexión y no lo conserva."
        );
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        HBox credentialsRow = new HBox(12, labeledField("Usuario / cédula", usernameField), labeledField("Contraseña", passwordField));
        credentialsRow.setAlignment(Pos.BOTTOM_LEFT);

        HBox optionsRow = new HBox(18, rememberCheck, autoLoginCheck);
        optionsRow.setAlignment(Pos.CENTER_LEFT);

        Button saveAccess = new Button("Guardar acceso");
        saveAccess.getStyleClass().add("secondary-button");
        saveAccess.setOnAction(event -> saveCredentials());

        Button openPortal = new Button("Abrir y conectar IESS");
        openPortal.getStyleClass().add("primary-button");
        openPortal.setOnAction(event -> openPortal());

        Button deleteAccess = new Button("Eliminar acceso guardado");
        deleteAccess.getStyleClass().add("quiet-button");
        deleteAccess.setOnAction(event -> deleteCredentials());

        Button openExtensions = new Button("Revisar agente Chrome");
        openExtensions.getStyleClass().add("secondary-button");
        openExtensions.setOnAction(event -> openExtensionSettings());

        HBox actions = new HBox(10, saveAccess, openPortal, openExtensions, deleteAccess);
        actions.setAlignment(Pos.CENTER_LEFT);

        accessStatusLabel.getStyleClass().add("state-pill");
        bridgeStatusLabel.getStyleClass().add("state-pill");
        agentStatusLabel.getStyleClass().add("state-pill");
        // A FlowPane wraps the three status pills onto a new line when the panel is narrow.
        FlowPane status = new FlowPane(10, 8, accessStatusLabel, bridgeStatusLabel, agentStatusLabel);

        box.getChildren().addAll(heading, help, credentialsRow, optionsRow, actions, status);
        return box;
    }

    private Node buildDownloadSection() {
        VBox box = createPanel();
        Label heading = sectionTitle("3 · Descarga de novedades");
        Label help = new Label(
            "Elija el período, el tipo de novedad y la carpeta donde desea guardar los PDF. La ruta queda "
                + "visible antes de iniciar y puede cambiarla en cualquier momento. Después puede abrir esa carpeta "
                + "o pasar a “Cargar y organizar” cuando decida alimentar la base."
        );
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        HBox selectRow = new HBox(14,
            labeledField("Período", periodBox),
            labeledField("Tipo de novedad", noveltyTypeBox)
        );
        selectRow.setAlignment(Pos.BOTTOM_LEFT);

        Button chooseFolder = new Button("Elegir carpeta de descarga...");
        chooseFolder.getStyleClass().add("secondary-button");
        chooseFolder.setOnAction(event -> chooseDownloadFolder());

        HBox folderRow = new HBox(10,
            labeledField("Carpeta de descargas", downloadFolderField),
            chooseFolder
        );
        folderRow.setAlignment(Pos.BOTTOM_LEFT);
        // Child 0 is the labeled folder box, so the path field takes the extra width and the
        // button stays at its natural size.
        HBox.setHgrow(folderRow.getChildren().get(0), Priority.ALWAYS);

        startButton.getStyleClass().add("primary-button");
        startButton.setOnAction(event -> startDownload());
        // Disabled at first; only refreshStatus enables it, and only once a recent agent report
        // with an accepted version arrives.
        startButton.setDisable(true);

        Button openFolder = new Button("Abrir descargas");
        openFolder.getStyleClass().add("secondary-button");
        // The path is read at click time, so it follows the latest chosen or employer-specific
        // folder.
        openFolder.setOnAction(event -> openFolder(currentDownloadPath()));

        Button loadToBase = new Button("Cargar y organizar");
        loadToBase.getStyleClass().add("secondary-button");
        loadToBase.setOnAction(event -> loadAction.run());

        HBox actionRow = new HBox(10, startButton, openFolder, loadToBase);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button finishSession = new Button("Finalizar descarga");
        finishSession.getStyleClass().add("quiet-button");
        finishSession.setOnAction(event -> finishDownload());
        Button disconnect = new Button("Desconectar IESS");
        disconnect.getStyleClass().add("quiet-button");
        disconnect.setOnAction(event -> disconnect());
        HBox sessionRow = new HBox(8, finishSession, disconnect);
        sessionRow.setAlignment(Pos.CENTER_LEFT);

        sessionStateLabel.getStyleClass().add("session-state");
        HBox metrics = new HBox(12,
            metricCard("PDF detectados", detectedCountLabel, "Nuevos en esta descarga"),
            metricCard("Descargados", downloadedCountLabel, "Reportados por el agente"),
            metricCard("Errores", errorCountLabel, "Requieren revisión")
        );
        metrics.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(
            heading,
            help,
            selectRow,
            folderRow,
            actionRow,
            sessionRow,
            sessionStateLabel,
            progressBar,
            metrics,
            messageLabel
        );
        return box;
    }

    /**
     * Refills the combo box from the engine, restores the last used RUC when it is still listed,
     * otherwise falls back to the first employer, and then syncs the fields to whatever is
     * selected.
     */
    private void reloadEmployers() {
        String lastRuc = engine.settings().lastEmployerRuc();
        List<IessEmployerRepository.Employer> employers = engine.employers();
        employerBox.getItems().setAll(employers);
        // A blank saved RUC skips the lookup; a RUC that is no longer listed leaves the value
        // unchanged.
        if (!lastRuc.isBlank()) {
            employers.stream().filter(employer -> lastRuc.equals(employer.ruc())).findFirst().ifPresent(employerBox::setValue);
        }
        // Both branches call applySelectedEmployer, so the RUC label, credentials and folder
        // always match the final value, including the empty-list case where the value is null.
        if (employerBox.getValue() == null && !employers.isEmpty()) {
            employerBox.setValue(employers.get(0));
            applySelectedEmployer();
        } else {
            applySelectedEmployer();
        }
    }

    /**
     * Switches the form to the selected employer: it files the previous employer's typed login,
     * clears the fields, then fills them from the in-memory cache, else from stored credentials,
     * and applies the employer's folder.
     */
    private void applySelectedEmployer() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            // Must run before the new value is read: it still uses the previous selectedRuc, so
            // the typed login is filed under the employer it was typed for and not lost or filed
            // under the new one.
            rememberTypedCredentials();
            IessEmployerRepository.Employer employer = employerBox.getValue();
            // Cleared first, so one employer's login never stays visible under another RUC when
            // nothing is cached or stored for the new one.
            usernameField.clear();
            passwordField.clear();
            if (employer == null) {
                selectedRuc = "";
                rucLabel.setText("—");
                accessStatusLabel.setText("Sin empresa seleccionada");
                return;
            }

            selectedRuc = employer.ruc();
            rucLabel.setText(employer.ruc());
            // Stored so the next reloadEmployers reselects this employer.
            engine.settings().setLastEmployerRuc(employer.ruc());

            // The cache is checked first; the length check guards against a malformed entry before
            // indexes 0 and 1 are read.
            String[] credential = credentialCache.get(employer.ruc());
            if (credential != null && credential.length >= 2) {
                usernameField.setText(credential[0]);
                passwordField.setText(credential[1]);
                accessStatusLabel.setText("Acceso disponible para esta empresa");
            } else {
                Optional<IessCredentialVault.Credential> saved = engine.loadCredentials(employer.ruc());
                if (saved.isPresent()) {
                    IessCredentialVault.Credential value = saved.get();
                    usernameField.setText(value.username());
                    passwordField.setText(value.password());
                    // Caches the stored login so later switches back to this RUC do not hit
                    // storage again.
                    credentialCache.put(employer.ruc(), new String[] {value.username(), value.password()});
                    // Reflects that this RUC already has a stored login.
                    rememberCheck.setSelected(true);
                    accessStatusLabel.setText("Acceso recuperado de este equipo");
                } else {
                    accessStatusLabel.setText("Sin acceso guardado para esta empresa");
                }
            }

            // A null or blank employer folder leaves the current folder in place, so the previous
            // employer's path carries over.
            if (employer.downloadFolder() != null && !employer.downloadFolder().isBlank()) {
                downloadFolderField.setText(employer.downloadFolder());
            }
        } finally {
            // The guard is reset in finally, so the early return for a null employer and any
            // exception both leave the method callable again.
            refreshing = false;
        }
    }

    /**
     * Copies the typed login into the cache under selectedRuc and, when “remember” is on and
     * storage is available, stores it too; nothing happens with no selected RUC or when either
     * field is blank.
     */
    private void rememberTypedCredentials() {
        if (selectedRuc == null || selectedRuc.isBlank()) {
            return;
        }
        // Usernames are trimmed but passwords are kept exactly as typed, so leading or trailing
        // spaces in a password are preserved.
        String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
        String password = passwordField.getText() == null ? "" : passwordField.getText();
        if (username.isBlank() || password.isBlank()) {
            return;
        }
        credentialCache.put(selectedRuc, new String[] {username, password});
        // A storage failure does not undo the cache entry; the login still works for this session
        // and the reason goes to the message label, not a dialog.
        if (rememberCheck.isSelected() && engine.secureCredentialStorageAvailable()) {
            try {
                engine.saveCredentials(selectedRuc, username, password);
            } catch (Exception exception) {
                messageLabel.setText(
                    "El acceso quedó disponible durante esta sesión, pero Windows no pudo actualizar "
                        + "el guardado local: " + exception.getMessage()
                );
            }
        }
    }

    /**
     * Explicit save button: it stores the fields for the selected employer whether or not
     * “remember” is ticked, then ticks it; any error from the engine is shown in a dialog and
     * leaves the cache unchanged.
     */
    private void saveCredentials() {
        IessEmployerRepository.Employer employer = employerBox.getValue();
        if (employer == null) {
            showMessage("Acceso IESS", "Seleccione primero la empresa.");
            return;
        }
        try {
            engine.saveCredentials(employer.ruc(), usernameField.getText(), passwordField.getText());
            // The cache is updated only after the engine call returns, so a failed save leaves no
            // cache entry behind.
            credentialCache.put(employer.ruc(), new String[] {usernameField.getText().trim(), passwordField.getText()});
            rememberCheck.setSelected(true);
            accessStatusLabel.setText("Acceso guardado localmente");
            messageLabel.setText("El acceso quedó guardado de forma cifrada y asociado a esta empresa en este computador.");
        } catch (Exception exception) {
            showMessage("No se pudo guardar el acceso", exception.getMessage());
        }
    }

    /**
     * Removes the stored login for the selected employer after confirmation; without an employer
     * it returns silently.
     */
    private void deleteCredentials() {
        IessEmployerRepository.Employer employer = employerBox.getValue();
        if (employer == null) {
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
            "¿Desea eliminar el acceso guardado localmente para " + employer.name() + "?",
            ButtonType.CANCEL,
            ButtonType.OK
        );
        confirm.setHeaderText("Eliminar acceso guardado");
        // Closing the dialog without a button yields an empty result, which orElse treats as
        // CANCEL.
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        try {
            engine.deleteCredentials(employer.ruc());
            // Also dropped from the cache; otherwise applySelectedEmployer would refill the fields
            // from memory the next time this RUC is selected.
            credentialCache.remove(employer.ruc());
            usernameField.clear();
            passwordField.clear();
            accessStatusLabel.setText("Sin acceso guardado");
            messageLabel.setText("El acceso local de la empresa fue eliminado.");
        } catch (Exception exception) {
            showMessage("No se pudo eliminar el acceso", exception.getMessage());
        }
    }

    /**
     * Connects the agent to the portal for the selected employer, first storing the typed login
     * when “remember” is ticked.
     */
    private void openPortal() {
        IessEmployerRepository.Employer employer = employerBox.getValue();
        if (employer == null) {
            showMessage("Abrir IESS", "Seleccione primero la empresa.");
            return;
        }
        // Blank fields block the connection only when automatic login is on; with it off the user
        // logs in by hand and empty fields are passed.
        if (autoLoginCheck.isSelected()
            && (usernameField.getText().isBlank() || passwordField.getText().isBlank())) {
            showMessage("Acceso IESS", "Ingrese usuario y contraseña, o desactive el ingreso automático.");
            return;
        }
        String status = "";
        // Storage runs before connecting, and its failure is not fatal: the text is kept in status
        // and replaces the success message below.
        if (rememberCheck.isSelected()
            && !usernameField.getText().isBlank()
            && !passwordField.getText().isBlank()) {
            try {
                engine.saveCredentials(employer.ruc(), usernameField.getText(), passwordField.getText());
                credentialCache.put(employer.ruc(), new String[] {usernameField.getText().trim(), passwordField.getText()});
                accessStatusLabel.setText("Acceso guardado localmente");
            } catch (Exception exception) {
                status = "No se pudo actualizar el guardado local; las credenciales se usarán solo durante esta conexión. " + exception.getMessage();
                accessStatusLabel.setText("Acceso solo para esta conexión");
            }
        }
        try {
            // currentDownloadPath throws on a blank folder; that exception and any engine failure
            // end in the dialog below, and the message label is then left unchanged.
            engine.connectPortal(
                currentDownloadPath(),
                employer,
                usernameField.getText(),
                passwordField.getText(),
                autoLoginCheck.isSelected()
            );
            messageLabel.setText(status.isBlank()
                ? (autoLoginCheck.isSelected()
                    ? "Portal abierto. El agente recibió el acceso de esta empresa y completará Cédula/Clave si el IESS muestra la pantalla de ingreso."
                    : "Portal abierto. El ingreso se realizará manualmente.")
                : status);
        } catch (Exception exception) {
            showMessage("No se pudo abrir el IESS", exception.getMessage());
        }
    }

    /**
     * Asks the engine to start a download session for the selected employer, the whole chosen
     * month and the filter code, then shows the session in the state label.
     */
    private void startDownload() {
        IessEmployerRepository.Employer employer = employerBox.getValue();
        PeriodOption period = periodBox.getValue();
        NoveltyType noveltyType = noveltyTypeBox.getValue();
        if (employer == null) {
            showMessage("Iniciar descarga", "Seleccione primero la empresa.");
            return;
        }
        if (period == null || noveltyType == null) {
            showMessage("Iniciar descarga", "Seleccione período y tipo de novedad.");
            return;
        }
        try {
            // The range covers the whole month: a 30-day month gives day 1 to day 30, and a
            // non-leap February gives day 1 to day 28.
            DownloadSessionService.Session session = engine.startDownloadPeriod(
                currentDownloadPath(),
                employer,
                period.getPeriod().atDay(1),
                period.getPeriod().atEndOfMonth(),
                noveltyType.getFilterCode()
            );
            // Indeterminate until the poller sees the agent report that it is not running or that
            // it has finished.
            progressBar.setProgress(-1.0);
            sessionStateLabel.setText("Descarga #" + session.id() + " · " + period.label() + " · " + noveltyType.label());
            messageLabel.setText(
                "Orden enviada. El agente aplicará " + period.getPeriod() + " en Desde/Hasta, Tipo "
                    + noveltyType.label() + ", Estado Todas y ejecutará la consulta."
            );
        } catch (Exception exception) {
            showMessage("No se pudo iniciar la descarga", exception.getMessage());
        }
    }

    /**
     * Builds 61 month options, from 48 months before the current month to 12 months after it,
     * labelled with the month name in upper case followed by the year.
     */
    private List<PeriodOption> buildPeriodOptions() {
        List<PeriodOption> values = new ArrayList<>();
        YearMonth base = YearMonth.now();
        for (int offset = -48; offset <= 12; offset++) {
            YearMonth value = base.plusMonths(offset);
            // Month names come from the es-EC locale; upper-casing with Locale.ROOT keeps the
            // result the same whatever the default locale.
            String monthName = value.getMonth()
                .getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es-EC"))
                .toUpperCase(Locale.ROOT);
            values.add(new PeriodOption(value, monthName + " " + value.getYear()));
        }
        // Reversed so the newest month comes first: the list starts 12 months ahead and ends 48
        // months back.
        values.sort((first, second) -> second.getPeriod().compareTo(first.getPeriod()));
        return values;
    }

    /**
     * Poll step: updates the bridge label, decides whether the agent is fresh enough to allow a
     * download, and when a session exists refreshes its label, counters, progress and message.
     */
    private void refreshStatus() {
        try {
            bridgeStatusLabel.setText(
                engine.bridgeAvailable()
                    ? "Servicio local: activo · puerto " + engine.bridgePort()
                    : "Servicio local: no disponible" + (engine.bridgeError().isBlank() ? "" : " · " + engine.bridgeError())
            );
            TaxEngineBridgeServer.AgentStatus status = engine.agentStatus();
            // Fresh means connected with a report less than 8 seconds old, measured as an absolute
            // difference so a timestamp ahead of the local clock also counts; a report 5 s old is
            // fresh, one 9 s old is not.
            boolean fresh = status.connected()
                && java.time.Duration.between(status.updatedAt(), Instant.now()).abs().toSeconds() < 8;

            // Only an agent reporting version 0.1.26 (or no version) may start a download.
            String agentVersion = status.agentVersion() == null ? "" : status.agentVersion().trim();
            boolean agentVersionSupported = agentVersion.isBlank() || "0.1.26".equals(agentVersion);
            // The button is enabled only when both conditions hold, so a stale agent disables it
            // again within a poll or two.
            startButton.setDisable(!fresh || !agentVersionSupported);
            if (fresh) {
                // Shows the RUC the agent reports for the portal, or a generic text when it
                // reports none.
                String portal = status.portalRuc() == null || status.portalRuc().isBlank()
                    ? "portal abierto" : "RUC " + status.portalRuc();
                agentStatusLabel.setText(
                    "Agente Chrome: conectado · " + portal
                        + (agentVersion.isBlank() ? "" : " · v" + agentVersion)
                );
            } else {
                agentStatusLabel.setText("Agente Chrome: esperando conexión");
            }
            // The error count is updated on every poll, even without a fresh agent or an active
            // session.
            errorCountLabel.setText(String.valueOf(status.errors()));
            if (fresh && !agentVersion.isBlank() && !"0.1.26".equals(agentVersion)) {
                messageLabel.setText("Actualice el Agente Chrome a la versión 1.0.9.");
            }

            // Without a session the state label, counters and progress keep whatever the last
            // action or poll left there.
            if (engine.hasSession()) {
                DownloadSessionService.Session session = engine.currentSession();
                sessionStateLabel.setText("Descarga #" + session.id() + " · " + session.employerRuc()
                    + " · " + session.from() + " a " + session.to() + " · " + noveltyLabel(session.noveltyFilter()));
                List<?> files = engine.sessionFiles();
                detectedCountLabel.setText(String.valueOf(files.size()));
                // Takes the larger of the agent's count and the files in the session: an agent
                // reporting 3 while 5 files are seen shows 5.
                downloadedCountLabel.setText(String.valueOf(Math.max(status.downloaded(), files.size())));
                // Running means indeterminate, a “finished” phase (any case) means full, and
                // otherwise only an indeterminate bar is reset to empty, so a bar set to full
                // stays full.
                if (status.running()) {
                    progressBar.setProgress(-1.0);
                } else if ("finished".equalsIgnoreCase(status.phase())) {
                    progressBar.setProgress(1.0);
                } else if (progressBar.getProgress() < 0.0) {
                    progressBar.setProgress(0.0);
                }
                // A non-blank agent message overwrites whatever the message label held, including
                // text set by the buttons.
                if (status.message() != null && !status.message().isBlank()) {
                    messageLabel.setText(status.message());
                }
            }
        } catch (Exception exception) {
            // Failures go to the message label rather than a dialog, so a lasting failure does not
            // open a modal window every second.
            messageLabel.setText("Control de descarga: " + exception.getMessage());
        }
    }

    private String noveltyLabel(String filter) {
        return switch (filter == null ? "TODOS" : filter.toUpperCase(Locale.ROOT)) {
            case "ENTRADA" -> "Avisos de Entrada";
            case "SALIDA" -> "Avisos de Salida";
            case "VARIACION" -> "Variación de Sueldo";
            case "OTROS" -> "Otros";
            default -> "Todos";
        };
    }

    /**
     * Asks the engine to close the current download job and resets the progress bar; the PDFs stay
     * in the folder.
     */
    private void finishDownload() {
        try {
            engine.completeCurrentDownloadJob();
            sessionStateLabel.setText("Descarga finalizada · conexión IESS disponible");
            messageLabel.setText(
                "La descarga quedó cerrada. Los PDF permanecen en Descargas; cuando desee incorporarlos "
                    + "a la base use “Cargar y organizar” → Seleccionar carpeta → Cargar."
            );
            progressBar.setProgress(0);
        } catch (Exception exception) {
            showMessage("No se pudo finalizar la descarga", exception.getMessage());
        }
    }

    /**
     * Ends the local IESS connection through the engine and resets the session and agent labels;
     * the next poll rewrites them from the agent's status.
     */
    private void disconnect() {
        try {
            engine.disconnectIess();
            sessionStateLabel.setText("Descarga: no iniciada");
            agentStatusLabel.setText("Agente Chrome: desconectado");
            messageLabel.setText("La conexión local fue finalizada. La pestaña del IESS puede cerrarse manualmente.");
            progressBar.setProgress(0);
        } catch (Exception exception) {
            showMessage("No se pudo desconectar", exception.getMessage());
        }
    }

    /**
     * Modal dialog to add, edit or remove an employer: it opens on the selected employer, “Nueva
     * empresa” clears it for a new RUC, save stores it with the current download folder, and
     * delete asks a second confirmation first.
     */
    private void manageEmployers() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Administrar empresas");
        dialog.setHeaderText("Crear, actualizar o quitar una empresa del listado");
        TextField ruc = new TextField();
        TextField name = new TextField();
        ruc.setPromptText("13 dígitos");
        name.setPromptText("Razón social");
        IessEmployerRepository.Employer selectedEmployer = employerBox.getValue();
        if (selectedEmployer != null) {
            ruc.setText(selectedEmployer.ruc());
            name.setText(selectedEmployer.name());
        }
        Label modeLabel = new Label(selectedEmployer == null ? "Nueva empresa" : "Editando: " + selectedEmployer.name());
        modeLabel.getStyleClass().add("state-pill");
        Label help = new Label(
            "Use “Nueva empresa” para limpiar el formulario y registrar otro RUC. Eliminar una empresa solo "
                + "la quita del selector y elimina su acceso local; las novedades históricas y los PDF no se borran."
        );
        help.setWrapText(true);
        help.getStyleClass().add("section-help");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.add(modeLabel, 0, 0, 2, 1);
        grid.addRow(1, new Label("RUC:"), ruc);
        grid.addRow(2, new Label("Razón social:"), name);
        grid.add(help, 0, 3, 2, 1);
        dialog.getDialogPane().setContent(grid);

        ButtonType newButtonType = new ButtonType("Nueva empresa", ButtonBar.ButtonData.LEFT);
        // The save button's text depends on whether the dialog opened with an employer; the
        // new-employer filter switches it to the “new” text.
        ButtonType saveButtonType = new ButtonType(selectedEmployer == null ? "Guardar empresa" : "Guardar cambios", ButtonBar.ButtonData.OK_DONE);
        ButtonType deleteButtonType = new ButtonType("Eliminar empresa", ButtonBar.ButtonData.NO);
        dialog.getDialogPane().getButtonTypes().add(newButtonType);
        if (selectedEmployer != null) {
            // The delete button exists only when an employer was selected, which is why
            // deleteButton can be null below.
            dialog.getDialogPane().getButtonTypes().add(deleteButtonType);
        }
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);
        Button newButton = (Button) dialog.getDialogPane().lookupButton(newButtonType);
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveButtonType);
        Button deleteButton = selectedEmployer == null
            ? null
            : (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // An event filter that consumes the action keeps the dialog open, so this button only
        // resets the form instead of closing the dialog with a result.
        newButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            ruc.clear();
            name.clear();
            ruc.requestFocus();
            modeLabel.setText("Nueva empresa");
            saveButton.setText("Guardar empresa");
            if (deleteButton != null) {
                deleteButton.setDisable(true);
            }
            event.consume();
        });

        // Closing the window counts as CANCEL.
        ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        // The null check stays because deleteButtonType is created even when no employer was
        // selected.
        if (result == deleteButtonType && selectedEmployer != null) {
            Alert confirm = new Alert(Alert.AlertType.WARNING,
                "Se quitará " + selectedEmployer.name() + " del selector y se eliminará el acceso guardado "
                    + "en este computador.\n\nLos documentos y registros históricos de la base NO se borrarán.",
                ButtonType.CANCEL,
                ButtonType.OK
            );
            confirm.setHeaderText("Eliminar empresa del listado");
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            try {
                engine.deleteEmployer(selectedEmployer.ruc(), selectedEmployer.name());
                credentialCache.remove(selectedEmployer.ruc());
                // Cleared before reloadEmployers, so rememberTypedCredentials does not write the
                // deleted employer's login back into the cache.
                selectedRuc = "";
                usernameField.clear();
                passwordField.clear();
                reloadEmployers();
                messageLabel.setText("Empresa eliminada del listado. Su historial documental se conserva.");
            } catch (Exception exception) {
                showMessage("No se pudo eliminar la empresa", exception.getMessage());
            }
            return;
        }

        // Cancel and any other result leave everything unchanged.
        if (result != saveButtonType) {
            return;
        }
        try {
            // The new or edited employer takes the current download folder; a blank folder throws
            // before the engine is called and ends in the dialog below.
            IessEmployerRepository.Employer employer = engine.saveEmployer(
                ruc.getText(), name.getText(), currentDownloadPath()
            );
            reloadEmployers();
            // Selects the saved employer explicitly after the reload, which fires the combo-box
            // action and loads its fields.
            employerBox.setValue(employer);
            messageLabel.setText("Empresa guardada correctamente. Ya puede registrar o recuperar su acceso IESS.");
        } catch (Exception exception) {
            showMessage("No se guardó la empresa", exception.getMessage());
        }
    }

    /**
     * Lets the user pick the download folder, then stores it both as the global setting and on the
     * selected employer.
     */
    private void chooseDownloadFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Carpeta de descargas IESS");
        // currentDownloadPath throws when the field is blank, so that case, like a missing folder,
        // just opens the chooser with no starting folder.
        try {
            Path current = currentDownloadPath();
            if (Files.isDirectory(current)) {
                chooser.setInitialDirectory(current.toFile());
            }
        } catch (Exception ignored) {
            // No usable folder configured; open the chooser without an initial directory.
        }
        File selected = chooser.showDialog(ownerStage);
        // A cancelled chooser returns null and leaves the folder unchanged.
        if (selected != null) {
            downloadFolderField.setText(selected.getAbsolutePath());
            engine.settings().setDownloadFolder(selected.toPath());
            IessEmployerRepository.Employer employer = employerBox.getValue();
            if (employer != null) {
                // Stores the folder on the employer, so selecting this RUC again restores it
                // through applySelectedEmployer.
                engine.saveEmployer(employer.ruc(), employer.name(), selected.toPath());
            }
        }
    }

    /**
     * Opens the Chrome extensions page and then the agent folder through the engine; a failure in
     * the first call skips the second.
     */
    private void openExtensionSettings() {
        try {
            engine.openChromeExtensionsPage();
            engine.openExtensionFolder();
            messageLabel.setText("Cargue o actualice la carpeta iess_novedades_downloader_0.1.26-alpha en chrome://extensions.");
        } catch (Exception exception) {
            showMessage("No se pudo abrir la configuración del agente", exception.getMessage());
        }
    }

    /**
     * Opens the folder in the system file manager, creating it and any missing parents first so a
     * new folder can be opened; any failure shows a dialog.
     */
    private void openFolder(Path path) {
        try {
            Files.createDirectories(path);
            if (!Desktop.isDesktopSupported()) {
                throw new IllegalStateException("El sistema no permite abrir carpetas.");
            }
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception exception) {
            showMessage("No se pudo abrir la carpeta", exception.getMessage());
        }
    }

    /**
     * Must be called when the pane is discarded: it files the typed login, storing it if
     * “remember” is on, and stops the poller, which otherwise keeps running.
     */
    public void dispose() {
        rememberTypedCredentials();
        pollTimeline.stop();
    }

    /**
     * The one place the folder text becomes a Path; a blank field throws IllegalArgumentException,
     * and each caller catches it in its own try block.
     */
    private Path currentDownloadPath() {
        if (downloadFolderField.getText().isBlank()) {
            throw new IllegalArgumentException("Configure la carpeta de descargas.");
        }
        return Path.of(downloadFolderField.getText());
    }

    /**
     * Size in kibibytes with one decimal: 1536 bytes gives 1.5 KB; String.format uses the default
     * locale, so the decimal mark can be a comma, and an unreadable file gives an empty string.
     */
    private String formatFileSize(Path path) {
        try {
            long bytes = Files.size(path);
            return String.format("%.1f KB", bytes / 1024.0);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Last-modified time in the system time zone as year-month-day and 24-hour time with seconds;
     * an unreadable file gives an empty string.
     */
    private String formatModifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path)
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ignored) {
            return "";
        }
    }

    private VBox createPanel() {
        VBox box = new VBox(12);
        box.setPadding(new Insets(20));
        box.getStyleClass().add("info-panel");
        return box;
    }

    private Label sectionTitle(String value) {
        Label label = new Label(value);
        label.getStyleClass().add("section-title");
        return label;
    }

    /**
     * Stacks a caption over a control; raising a Control's max width lets it fill its column when
     * the parent box grows it.
     */
    private VBox labeledField(String labelText, Node control) {
        Label label = new Label(labelText);
        label.getStyleClass().add("field-label");
        VBox box = new VBox(5, label, control);
        if (control instanceof Control input) {
            input.setMaxWidth(Double.MAX_VALUE);
        }
        return box;
    }

    /**
     * The caller passes its own value label, so later setText calls on that field update the card
     * directly.
     */
    private VBox metricCard(String title, Label value, String help) {
        value.getStyleClass().add("metric-value");
        Label label = new Label(title);
        label.getStyleClass().add("metric-label");
        Label helper = new Label(help);
        helper.getStyleClass().add("metric-helper");
        VBox card = new VBox(3, label, value, helper);
        card.setPrefWidth(190);
        card.setPadding(new Insets(12, 16, 12, 16));
        card.getStyleClass().add("metric-card");
        return card;
    }

    /**
     * Blocking information dialog; a null content, such as an exception with no message, is shown
     * as empty text.
     */
    private void showMessage(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, content == null ? "" : content, ButtonType.OK);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /**
     * Month option for the period combo box; toString returns the label, because the combo box
     * shows an item's toString.
     */
    private record PeriodOption(YearMonth period, String label) {
        @Override
        public String toString() {
            return label;
        }

        public YearMonth getPeriod() {
            return period;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Novelty filter option: filterCode goes to the engine and the agent, while label is what the
     * combo box and messages show.
     */
    private record NoveltyType(String filterCode, String label) {
        @Override
        public String toString() {
            return label;
        }

        public String getFilterCode() {
            return filterCode;
        }

        public String label() {
            return label;
        }
    }
}

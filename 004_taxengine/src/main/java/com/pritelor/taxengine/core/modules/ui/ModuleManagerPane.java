/*
 * Builds a JavaFX pane that hosts two views of one screen: license status with the module table
 * and online updates, and data backups with local data cleanup. The constructor builds every
 * control once, starts the shared backup scheduler and calls refresh. refresh re-reads the
 * license, the installed modules, the catalog, the backup list, the backup status and the company
 * list. An online check fetches a catalog on a background thread and stores it in remoteCatalog,
 * which the update column, the core bar and promptUpdate read to decide what can be offered.
 * Backup, restore, cleanup and install actions confirm through modal dialogs owned by the window
 * and call refresh after they finish.
 */
package com.pritelor.taxengine.core.modules.ui;

import com.pritelor.taxengine.core.backup.BackupManager;
import com.pritelor.taxengine.core.backup.BackupScheduleService;
import com.pritelor.taxengine.core.backup.PortableBackupManager;
import com.pritelor.taxengine.core.data.DataPaths;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.maintenance.DataCleanupService;
import com.pritelor.taxengine.core.maintenance.MaintenanceCompanyRepository;
import com.pritelor.taxengine.core.modules.InstalledModule;
import com.pritelor.taxengine.core.modules.ModuleCatalog;
import com.pritelor.taxengine.core.modules.ModuleDescriptor;
import com.pritelor.taxengine.core.modules.ModuleInstallResult;
import com.pritelor.taxengine.core.modules.ModuleManager;
import com.pritelor.taxengine.core.modules.UpdateCatalogService;
import com.pritelor.taxengine.core.modules.UpdateInstallerService;
import com.pritelor.taxengine.core.modules.VersionUtil;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Both sections stay in the children list for the pane's whole life and are only shown or hidden,
 * so a chosen company, period or fetched catalog survives a section switch.
 */
public final class ModuleManagerPane extends VBox {

    /** Secciones que comparten esta vista: licencias/módulos y respaldos. */
    public enum Section { LICENSES, BACKUPS }

    /**
     * Window that owns every alert and file or folder chooser opened here, so they open modal over
     * it.
     */
    private final Stage owner;
    private final ModuleLicenseService license;
    /**
     * Supplies the installed modules read by refresh and installs the packages chosen in
     * installPackage.
     */
    private final ModuleManager manager = new ModuleManager();
    private final TableView<Row> table = new TableView<>();
    private final Label licenseStatus = new Label();
    private final Label updateStatus = new Label("Actualizaciones: sin consultar");
    private final Label coreLatest = new Label("Última versión: sin consultar");
    private final Button coreUpdateButton = new Button("↓ Actualizar Core");
    /**
     * Last catalog fetched online on the stable channel, or null before a fetch succeeds or after
     * another channel is rejected; readers copy it into a local first so one call works with a
     * single catalog.
     */
    private volatile UpdateCatalogService.Catalog remoteCatalog;

    /**
     * Rebuilt on each refresh and keyed by the catalog id as written; rows for installed modules
     * missing from the catalog are not entered here.
     */
    private final Map<String, Row> moduleRowsById = new HashMap<>();

    private final BackupManager backups = new BackupManager();
    /**
     * Shared global scheduler whose state feeds the backup status line and the automatic backup
     * dialog.
     */
    private final BackupScheduleService schedule = BackupScheduleService.global();
    private final PortableBackupManager portable = new PortableBackupManager();
    private final ListView<BackupManager.BackupInfo> backupList = new ListView<>();
    private final Label backupStatus = new Label();
    private final DataCleanupService cleanup = new DataCleanupService();
    private final MaintenanceCompanyRepository companyRepo = new MaintenanceCompanyRepository();
    private final ComboBox<MaintenanceCompanyRepository.Company> cleanupCompany = new ComboBox<>();
    private final ComboBox<DataCleanupService.Scope> cleanupScope = new ComboBox<>();
    private final ComboBox<String> cleanupPeriod = new ComboBox<>();

    /**
     * Nodes of the licenses and modules section, toggled as a group by showSection.
     */
    private final List<Node> licensingNodes = new ArrayList<>();
    /**
     * Nodes of the backups and maintenance section, toggled opposite to licensingNodes.
     */
    private final List<Node> backupNodes = new ArrayList<>();
    /**
     * Callback from the caller that opens the license view; the pane only runs it and then
     * refreshes.
     */
    private final Runnable openLicense;

    public ModuleManagerPane(Stage owner, ModuleLicenseService license, Runnable openLicense) {
        this.owner = owner; this.license = license; this.openLicense = openLicense;
        setSpacing(18);
        setPadding(new Insets(26));
        // The columns and combo boxes are set up before the scheduler starts, and the first
        // refresh then fills the table and reads the scheduler's status.
        build();
        schedule.start();
        refresh();
    }

    private void build() {
        Label h1 = new Label("Licencia y módulos");
        h1.getStyleClass().add("page-title");
        Label intro = new Label("Administre los módulos contratados, sus vigencias, actualizaciones, respaldos y mantenimiento local.");
        intro.getStyleClass().add("page-subtitle");

        VBox licenseBox = new VBox(8);
        licenseBox.setPadding(new Insets(16));
        licenseBox.getStyleClass().add("info-panel");
        Label cap = new Label("LICENCIA DEL EQUIPO");
        cap.getStyleClass().add("eyebrow");
        TextField installationId = new TextField(license.installationId());
        installationId.setEditable(false);
        installationId.setFocusTraversable(false);
        licenseStatus.getStyleClass().add("field-label");
        Button licenseButton = new Button("Ver / actualizar licencia");
        licenseButton.getStyleClass().add("primary-button");
        // refresh runs right after the callback returns, so the license status label and the
        // module states are read again after any change made there.
        licenseButton.setOnAction(event -> { openLicense.run(); refresh(); });
        licenseBox.getChildren().addAll(cap, installationId, licenseStatus, licenseButton);

        Label moduleTitle = new Label("Módulos");
        moduleTitle.getStyleClass().add("section-title");

        TableColumn<Row, String> name = new TableColumn<>("Módulo");
        name.setCellValueFactory(x -> x.getValue().nameProperty());
        name.setPrefWidth(340);

        TableColumn<Row, String> version = new TableColumn<>("Versión");
        version.setCellValueFactory(x -> x.getValue().versionProperty());
        version.setPrefWidth(160);

        TableColumn<Row, String> latest = new TableColumn<>("Última versión");
        latest.setCellValueFactory(x -> x.getValue().latestProperty());
        latest.setPrefWidth(140);

        TableColumn<Row, String> update = new TableColumn<>("Actualización");
        update.setPrefWidth(155);
        // The latest version is the cell value so the cell is redrawn when that value changes; the
        // cell shows only a button as its graphic, never the text.
        update.setCellValueFactory(x -> x.getValue().latestProperty());
        update.setCellFactory(c -> new TableCell<>() {
            // Cells are reused across rows, so the button reads its row when clicked instead of
            // holding one fixed row.
            private final Button download = new Button("↓ Actualizar");
            {
                download.getStyleClass().add("secondary-button");
                download.setOnAction(event -> {
                    Row row = getTableRow() == null ? null : getTableRow().getItem();
                    if (row != null) promptUpdate(row.moduleId);
                });
            }
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                Row row = getTableRow() == null ? null : getTableRow().getItem();
                // Worked each time the cell is redrawn: with no catalog canOffer returns false, so
                // every button stays disabled until a fetch succeeds and table.refresh redraws the
                // cells.
                boolean enabled = !empty && row != null && canOffer(row.moduleId, row.version.get());
                download.setDisable(!enabled);
                setGraphic(empty ? null : download);
            }
        });

        TableColumn<Row, String> status = new TableColumn<>("Estado");
        status.setCellValueFactory(x -> x.getValue().statusProperty());
        status.setPrefWidth(220);

        TableColumn<Row, String> validity = new TableColumn<>("Vigencia");
        validity.setCellValueFactory(x -> x.getValue().validityProperty());
        validity.setPrefWidth(310);
        table.getColumns().setAll(name, version, latest, update, status, validity);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setPrefHeight(340);
        table.setPlaceholder(new Label("No existen módulos disponibles."));
        status.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // A reused cell may carry the class of its previous row, so all four status
                // classes are cleared before one is added.
                getStyleClass().removeAll("status-active", "status-future", "status-expired", "status-off");
                if (!empty && item != null) {
                    // Checks run in order: "ACTIVO" maps to active, "PRÓXIMO A INICIAR · x" to
                    // future, "VENCIDO…" to expired, and "NO INSTALADO" or "NO CONTRATADO" fall
                    // through to off, since neither contains the earlier words.
                    String u = item.toUpperCase(Locale.ROOT);
                    if (u.contains("ACTIVO")) getStyleClass().add("status-active");
                    else if (u.contains("DESDE") || u.contains("PRÓXIMO")) getStyleClass().add("status-future");
                    else if (u.contains("VENCIDO")) getStyleClass().add("status-expired");
                    else getStyleClass().add("status-off");
                }
            }
        });

        Button install = new Button("Instalar actualización");
        install.getStyleClass().add("primary-button");
        install.setOnAction(event -> installPackage());
        Button reload = new Button("Actualizar lista");
        reload.getStyleClass().add("secondary-button");
        reload.setOnAction(event -> refresh());
        Button checkOnline = new Button("Buscar actualizaciones");
        checkOnline.getStyleClass().add("secondary-button");
        checkOnline.setOnAction(event -> checkOnline(checkOnline));

        coreUpdateButton.getStyleClass().add("secondary-button");
        // Starts disabled; updateCoreDisplay turns it on only when canOffer accepts the core
        // package.
        coreUpdateButton.setDisable(true);
        // The core id takes the catalog's core entry in canOffer and promptUpdate instead of a
        // module lookup.
        coreUpdateButton.setOnAction(event -> promptUpdate("PRITELOR-CORE"));
        // The same version string is passed as the installed core version in updateCoreDisplay and
        // compared against each package's minimum core in canOffer.
        Label coreInstalled = new Label("Core instalado: 2.2.19");
        HBox coreBar = new HBox(12, coreInstalled, coreLatest, coreUpdateButton, checkOnline);
        coreBar.setAlignment(Pos.CENTER_LEFT);
        VBox updateBox = new VBox(8, new Label("Centro de Actualizaciones PRITELOR"), coreBar, updateStatus);
        updateBox.setPadding(new Insets(12)); updateBox.getStyleClass().add("info-panel");

        HBox actions = new HBox(10, install, reload);
        actions.setAlignment(Pos.CENTER_LEFT);

        Label backupTitle = new Label("Respaldos y seguridad");
        backupTitle.getStyleClass().add("section-title");
        backupStatus.getStyleClass().add("backup-summary");
        backupList.setPrefHeight(160);
        Button createBackup = new Button("Crear respaldo de datos");
        createBackup.getStyleClass().add("primary-button");
        createBackup.setOnAction(event -> createBackup());
        Button restoreBackup = new Button("Restaurar información");
        restoreBackup.getStyleClass().add("secondary-button");
        restoreBackup.setOnAction(event -> restoreExternalBackup());
        Button configure = new Button("Configurar respaldo automático");
        configure.getStyleClass().add("quiet-button");
        configure.setOnAction(event -> configureAutomatic());
        Label backupPolicy = new Label("El respaldo protege la información de todas las empresas y módulos sin copiar la versión instalada, licencias ni preferencias visuales. Antes de restaurar se crea automáticamente una copia preventiva del estado actual.");
        backupPolicy.setWrapText(true);
        backupPolicy.getStyleClass().add("section-help");
        HBox backupActions1 = new HBox(10, createBackup);
        backupActions1.setAlignment(Pos.CENTER_LEFT);
        HBox backupActions2 = new HBox(10, restoreBackup, configure);
        backupActions2.setAlignment(Pos.CENTER_LEFT);
        VBox backupBox = new VBox(10, backupPolicy, backupStatus, backupList, backupActions1, backupActions2);
        backupBox.setPadding(new Insets(16));
        backupBox.getStyleClass().add("info-panel");

        Label maintenanceTitle = new Label("Mantenimiento de datos");
        maintenanceTitle.getStyleClass().add("section-title");
        Label maintenanceHelp = new Label("Elimine información local por empresa, alcance y período cuando necesite depurar o reiniciar un trabajo. Antes de eliminar, Gestión 360 crea automáticamente un respaldo de datos de seguridad.");
        maintenanceHelp.setWrapText(true); maintenanceHelp.getStyleClass().add("muted");
        cleanupCompany.setPrefWidth(330);
        cleanupScope.getItems().setAll(DataCleanupService.Scope.values());
        // Tax documents are the default scope, so a cleanup can start without touching the scope
        // box.
        cleanupScope.getSelectionModel().select(DataCleanupService.Scope.DOCUMENTOS_TRIBUTARIOS);
        cleanupScope.setPrefWidth(220);
        cleanupPeriod.setPrefWidth(180);
        cleanupPeriod.getItems().add("Todo el historial");
        // Lists months from December of next year down to January seven years back: for current
        // year Y that is Y+1 through Y-7, nine years of twelve, so 108 entries after the first.
        for (int y = LocalDate.now().getYear() + 1; y >= LocalDate.now().getYear() - 7; y--)
            for (int m = 12; m >= 1; m--) cleanupPeriod.getItems().add(String.format("%04d-%02d", y, m));
        // Whole history is selected by default.
        cleanupPeriod.getSelectionModel().selectFirst();
        Button executeCleanup = new Button("Eliminar datos seleccionados");
        executeCleanup.getStyleClass().add("primary-button"); executeCleanup.setOnAction(event -> executeCleanup());
        GridPane cleanupGrid = new GridPane(); cleanupGrid.setHgap(10); cleanupGrid.setVgap(10);
        cleanupGrid.add(new Label("Empresa"), 0, 0); cleanupGrid.add(cleanupCompany, 1, 0);
        cleanupGrid.add(new Label("Alcance"), 2, 0); cleanupGrid.add(cleanupScope, 3, 0);
        cleanupGrid.add(new Label("Período"), 0, 1); cleanupGrid.add(cleanupPeriod, 1, 1); cleanupGrid.add(executeCleanup, 3, 1);
        VBox maintenanceBox = new VBox(10, maintenanceHelp, cleanupGrid);
        maintenanceBox.setPadding(new Insets(16)); maintenanceBox.getStyleClass().add("info-panel");

        licensingNodes.addAll(List.of(licenseBox, moduleTitle, updateBox, table, actions));
        backupNodes.addAll(List.of(backupTitle, backupBox, maintenanceTitle, maintenanceBox));
        // The title and intro must stay at indexes 0 and 1, because showSection finds them by
        // position to rewrite their text.
        getChildren().addAll(h1, intro);
        getChildren().addAll(licensingNodes);
        getChildren().addAll(backupNodes);
        // Starts on the licenses view; the caller switches with showSection.
        showSection(Section.LICENSES);
    }

    /** Muestra sólo la sección requerida y ajusta título e introducción. */
    public void showSection(Section section) {
        boolean backup = section == Section.BACKUPS;
        // setManaged(false) takes the hidden nodes out of layout so they leave no blank space;
        // visibility alone would keep their room.
        for (Node n : licensingNodes) { n.setVisible(!backup); n.setManaged(!backup); }
        for (Node n : backupNodes) { n.setVisible(backup); n.setManaged(backup); }
        // Pattern checks guard the positional lookup, so a changed child order skips the text
        // update instead of failing on a cast.
        if (getChildren().size() > 1 && getChildren().get(0) instanceof Label h && getChildren().get(1) instanceof Label intro) {
            h.setText(backup ? "Respaldos y mantenimiento" : "Licencias y módulos");
            intro.setText(backup ? "Gestione sus copias de seguridad, recuperación y mantenimiento de datos."
                    : "Consulte sus módulos contratados, licencias, vigencias y actualizaciones oficiales.");
        }
    }

    public void refresh() {
        // The license is re-read first so the status text and every module state below come from
        // current data.
        license.refresh();
        licenseStatus.setText(license.statusText());
        Map<String, InstalledModule> installed = new HashMap<>();
        for (InstalledModule x : manager.installed()) {
            // Ids are upper-cased so the same module installed under different letter case folds
            // into one entry.
            String id = x.manifest().moduleId().toUpperCase(Locale.ROOT);
            InstalledModule old = installed.get(id);
            // When one id is installed more than once, the copy that VersionUtil.compare ranks
            // higher wins; equal versions keep the first copy found.
            if (old == null || VersionUtil.compare(x.manifest().version(), old.manifest().version()) > 0) installed.put(id, x);
        }
        List<Row> rows = new ArrayList<>();
        // Cleared before rebuilding so a module that is no longer listed does not keep a stale
        // row.
        moduleRowsById.clear();
        for (ModuleDescriptor d : ModuleCatalog.all()) {
            InstalledModule x = installed.get(d.id().toUpperCase(Locale.ROOT));
            String moduleVersion = x == null ? "—" : x.manifest().version();
            // The license code comes from the installed manifest when present, otherwise from the
            // catalog default, so validity can be shown even for a module that is not installed.
            String code = x == null ? d.licenseCode() : x.manifest().licenseCode();
            // A module that is not installed always reads NO INSTALADO, whatever its license says.
            String state = x == null ? "NO INSTALADO" : commercialStatus(license.moduleStatus(code));
            String validity = license.moduleValidityText(code);
            // The em dash is the shared placeholder; canOffer treats it in the version column as
            // not installed.
            if (validity == null || validity.isBlank()) validity = "—";
            Row row = new Row(d.id(), d.name(), moduleVersion, state, validity);
            // Filled from the stored catalog so a plain refresh keeps the latest-version column
            // after a fetch.
            applyRemote(row);
            rows.add(row);
            moduleRowsById.put(d.id(), row);
        }
        // Installed modules unknown to the catalog are still listed from their manifests;
        // applyRemote is not called for them, so their latest column keeps its initial text.
        for (InstalledModule x : installed.values()) {
            if (ModuleCatalog.find(x.manifest().moduleId()).isEmpty()) {
                String code = x.manifest().licenseCode();
                rows.add(new Row(x.manifest().moduleId(), x.manifest().name(), x.manifest().version(), commercialStatus(license.moduleStatus(code)), blank(license.moduleValidityText(code))));
            }
        }
        table.setItems(FXCollections.observableArrayList(rows));
        updateCoreDisplay();
        // Backup list, backup status and companies reload on every refresh, so each action that
        // refreshes also updates the backup section.
        refreshBackups(); refreshBackupStatus(); refreshCompanies();
    }

    private void refreshCompanies() {
        try {
            // The old selection is kept so the same company can be chosen again after the list is
            // reloaded with new objects.
            MaintenanceCompanyRepository.Company current = cleanupCompany.getValue();
            List<MaintenanceCompanyRepository.Company> companies = companyRepo.listActive();
            // Clears any error prompt left from an earlier failed load.
            cleanupCompany.setPromptText(null);
            cleanupCompany.setItems(FXCollections.observableArrayList(companies));
            if (current != null) {
                // Matched by primary id with the null-safe Objects.equals; the early return keeps
                // that match instead of the first entry.
                for (MaintenanceCompanyRepository.Company c : companies) if (Objects.equals(c.primaryId(), current.primaryId())) { cleanupCompany.setValue(c); return; }
            }
            // With no earlier match the first company is chosen; an empty list leaves none, and
            // executeCleanup then asks for a company.
            if (!companies.isEmpty()) cleanupCompany.getSelectionModel().selectFirst();
        } catch (Exception ex) {
            // On failure the list is emptied and the error is shown as prompt text, falling back
            // to toString when the exception has no message.
            cleanupCompany.setItems(FXCollections.observableArrayList());
            cleanupCompany.setPromptText("No fue posible cargar las empresas: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }

    /**
     * Maps a raw license status to table text: null or blank gives "NO CONTRATADO", "activo…"
     * gives "ACTIVO", "DESDE x" gives "PRÓXIMO A INICIAR · x", and "VENCIDO…" or any other text is
     * returned as it came.
     */
    private String commercialStatus(String raw) {
        if (raw == null || raw.isBlank()) return "NO CONTRATADO";
        String u = raw.toUpperCase(Locale.ROOT);
        if (u.startsWith("ACTIVO")) return "ACTIVO";
        // substring(6) drops the five letters of the prefix and one separator, keeping the
        // original case of the rest.
        if (u.startsWith("DESDE")) return "PRÓXIMO A INICIAR · " + raw.substring(6);
        if (u.startsWith("VENCIDO")) return raw;
        if (u.contains("NO CONTRATADO")) return "NO CONTRATADO";
        return raw;
    }
    /**
     * Turns null or blank text into the em dash placeholder used across the table.
     */
    private String blank(String x) { return x == null || x.isBlank() ? "—" : x; }

    /**
     * Replaces the list with whatever the backup manager reports right now.
     */
    private void refreshBackups() { backupList.setItems(FXCollections.observableArrayList(backups.listBackups())); }
    private void refreshBackupStatus() {
        // Builds one summary line: overdue flag, last success or a not-yet note, next due time or
        // "Desactivado" when disabled, and the frequency in hours, with dates in the dd/MM/yyyy
        // HH:mm form.
        String last = schedule.lastSuccess() == null ? "Aún no se registra un respaldo automático" : DATE_TIME.format(schedule.lastSuccess());
        String next = schedule.enabled() ? DATE_TIME.format(schedule.nextDue()) : "Desactivado";
        backupStatus.setText((schedule.overdue() ? "⚠ Respaldo pendiente" : "✓ Protección activa") +
                "   ·   Último: " + last + "   ·   Próximo: " + next + "   ·   Frecuencia: " + schedule.frequencyHours() + " h");
    }

    private void createBackup() {
        // refresh runs before the dialog so the new file is already listed while the path is
        // shown; any failure goes to the error dialog.
        try { Path p = backups.createBackup("MANUAL"); refresh(); info("Respaldo creado", "El respaldo de datos se creó correctamente. La versión instalada, los módulos y la licencia no forman parte del archivo.\n\n" + p); }
        catch (Exception ex) { error("No fue posible crear el respaldo", ex); }
    }
    private void createPortable() {
        ComboBox<PortableBackupManager.ModuleScope> module = new ComboBox<>(FXCollections.observableArrayList(PortableBackupManager.ModuleScope.values()));
        module.getSelectionModel().selectFirst(); module.setMaxWidth(Double.MAX_VALUE);
        DirectoryChooser dc = new DirectoryChooser(); Button folder = new Button("Elegir carpeta");
        Label selected = new Label(DataPaths.get().backupsDir().toString());
        Path[] destination = {DataPaths.get().backupsDir()};
        folder.setOnAction(event -> { File f = dc.showDialog(owner); if (f != null) { destination[0] = f.toPath(); selected.setText(destination[0].toString()); } });
        VBox content = new VBox(10, new Label("Módulo a respaldar"), module, new Label("Carpeta de destino"), new HBox(8, folder, selected));
        content.setPadding(new Insets(8));
        Alert a = new Alert(Alert.AlertType.CONFIRMATION); a.initOwner(owner); a.setHeaderText("Crear respaldo portable por módulo");
        a.getDialogPane().setContent(content); a.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        if (a.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        try {
            Path p = portable.create(module.getValue(), destination[0]);
            info("Respaldo portable creado", "El respaldo de " + module.getValue().label() + " quedó listo para trasladarse a otra instalación.\n\n" + p);
        } catch (Exception ex) { error("No fue posible crear el respaldo portable", ex); }
    }
    private void restorePortable() {
        FileChooser fc = new FileChooser(); fc.setTitle("Seleccionar respaldo portable");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Respaldo portable PRITELOR (*.scgbak)", "*.scgbak"));
        File f = fc.showOpenDialog(owner); if (f == null) return;
        try {
            PortableBackupManager.PortableInfo pinfo = portable.verify(f.toPath());
            InstalledModule target = manager.installed().stream().filter(x -> pinfo.module().moduleId().equalsIgnoreCase(x.manifest().moduleId()))
                    .max((a,b)->VersionUtil.compare(a.manifest().version(), b.manifest().version())).orElse(null);
            if (target == null) { info("Módulo requerido", "Instale " + pinfo.module().label() + " antes de restaurar este respaldo."); return; }
            if (!license.isEnabled(target.manifest().licenseCode())) { info("Licencia requerida", "La licencia de este equipo debe autorizar " + pinfo.module().label() + " antes de restaurar sus datos."); return; }
            ComboBox<PortableBackupManager.RestoreMode> mode = new ComboBox<>(FXCollections.observableArrayList(PortableBackupManager.RestoreMode.values())); mode.getSelectionModel().select(PortableBackupManager.RestoreMode.INTEGRAR);
            VBox box = new VBox(9, new Label("Módulo: " + pinfo.module().label()), new Label("Versión de origen del Core: " + pinfo.sourceCore()), new Label("Creado: " + pinfo.createdAt()), new Label("Modo de restauración"), mode, new Label("Antes de restaurar se creará un respaldo de datos de seguridad."));
            Alert c = new Alert(Alert.AlertType.CONFIRMATION); c.initOwner(owner); c.setHeaderText("Restaurar respaldo portable"); c.getDialogPane().setContent(box); c.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            if (c.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
            var r = portable.restore(f.toPath(), mode.getValue()); refresh(); info("Restauración completada", r.message() + "\nFilas procesadas: " + r.insertedRows() + "\nArchivos recuperados: " + r.copiedFiles() + "\nRespaldo preventivo: " + r.safetyBackup());
        } catch (Exception ex) { error("No fue posible restaurar el respaldo portable", ex); }
    }
    /**
     * Edits the automatic backup settings in a dialog prefilled from the scheduler; cancelling
     * leaves every setting as it was.
     */
    private void configureAutomatic() {
        CheckBox enabled = new CheckBox("Activar respaldo automático"); enabled.setSelected(schedule.enabled());
        // Frequency choices are offered in hours, and the current frequency is preselected.
        ComboBox<Integer> hours = new ComboBox<>(FXCollections.observableArrayList(6, 12, 24, 48, 72, 168)); hours.setValue(schedule.frequencyHours());
        // Retention choices in days; the current value from the scheduler is preselected.
        ComboBox<Integer> retention = new ComboBox<>(FXCollections.observableArrayList(7, 15, 30, 60, 90, 0)); retention.setValue(schedule.retentionDays());
        // A one-element array lets the folder button's lambda replace the destination, since a
        // lambda may only capture effectively final locals.
        Label folderLabel = new Label(schedule.configuredDestination().toString()); Path[] folder={schedule.configuredDestination()};
        Button folderButton = new Button("Elegir carpeta"); folderButton.setOnAction(event -> { DirectoryChooser dc=new DirectoryChooser(); File f=dc.showDialog(owner); if (f!=null){folder[0]=f.toPath(); folderLabel.setText(folder[0].toString());}});
        GridPane g=new GridPane(); g.setHgap(10); g.setVgap(10); g.add(enabled,0,0,2,1); g.add(new Label("Frecuencia"),0,1); g.add(hours,1,1); g.add(new Label("Conservar por días"),0,2); g.add(retention,1,2); g.add(new Label("Destino"),0,3); g.add(new HBox(8,folderButton,folderLabel),1,3);
        Label help=new Label("Recomendado: cada 24 horas y conservar 30 días. Si el destino no está disponible, Gestión 360 crea una copia local."); help.setWrapText(true); VBox content=new VBox(10,g,help);
        Alert a=new Alert(Alert.AlertType.CONFIRMATION); a.initOwner(owner); a.setHeaderText("Respaldo automático"); a.getDialogPane().setContent(content); a.getButtonTypes().setAll(ButtonType.OK,ButtonType.CANCEL);
        // On OK the settings are saved, checkNow runs at once with them, and only the status line
        // is redrawn.
        if (a.showAndWait().orElse(ButtonType.CANCEL)!=ButtonType.OK) return; schedule.configure(enabled.isSelected(), hours.getValue(), folder[0], retention.getValue()); schedule.checkNow(); refreshBackupStatus();
    }
    /**
     * Restores a full data backup from a chosen zip after a yes or no confirmation.
     */
    private void restoreExternalBackup() {
        FileChooser chooser = new FileChooser(); chooser.setTitle("Seleccionar respaldo de información"); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Respaldo PRITELOR (*.zip)", "*.zip"));
        File f = chooser.showOpenDialog(owner); if (f == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Se restaurarán empresas, documentos y demás datos incluidos en el respaldo.\n\n"
                + "La versión instalada de Gestión 360, sus módulos, la licencia y las preferencias visuales NO se modificarán. "
                + "Si el archivo fue creado con una versión anterior, Gestión 360 recuperará únicamente sus datos y los actualizará a la estructura actual.\n\n"
                + "Antes de continuar se creará automáticamente un respaldo preventivo del estado actual.", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(owner); confirm.setHeaderText("Restaurar información");
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        try {
            // refresh runs before the result dialog so the restored companies and backups already
            // show on screen.
            BackupManager.RestoreResult r = backups.restoreData(f.toPath());
            refresh();
            // A missing or blank source version reads "desconocida" in the legacy note.
            String source = r.sourceCoreVersion() == null || r.sourceCoreVersion().isBlank() ? "desconocida" : r.sourceCoreVersion();
            // The compatibility note is added only when the result marks the file as a legacy
            // backup.
            String legacy = r.legacyBackup()
                    ? "\n\nCompatibilidad: respaldo anterior detectado (Core " + source + ")."
                      + " Se ignoraron módulos y preferencias antiguas." : "";
            info("Información restaurada", r.message() + legacy + "\n\nRespaldo preventivo: " + r.safetyBackup());
        } catch (Exception ex) { error("No fue posible restaurar el respaldo", ex); }
    }

    /**
     * Deletes local data for one company, scope and period after checks and a confirmation.
     */
    private void executeCleanup() {
        MaintenanceCompanyRepository.Company company = cleanupCompany.getValue();
        // Company and scope are checked in turn, each with its own message, before any dialog or
        // deletion.
        if (company == null) { info("Mantenimiento de datos", "Seleccione una empresa."); return; }
        DataCleanupService.Scope scope = cleanupScope.getValue(); if (scope == null) { info("Mantenimiento de datos", "Seleccione el alcance."); return; }
        // A null value or the whole-history entry gives a null period; any other entry is parsed
        // as yyyy-MM.
        String raw = cleanupPeriod.getValue(); YearMonth period = raw == null || raw.startsWith("Todo") ? null : YearMonth.parse(raw);
        String periodLabel = period == null ? "TODO EL HISTORIAL" : period.toString();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Se eliminarán datos locales de:\n" + company + "\n\nAlcance: " + scope + "\nPeríodo: " + periodLabel + "\n\nAntes de eliminar se creará un respaldo automático. La operación solo puede revertirse restaurando ese respaldo.", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(owner); confirm.setHeaderText("Confirmar eliminación de datos");
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) return;
        try {
            // The call gets the company's primary id, the scope and a period that may be null;
            // refresh then reloads companies and backups.
            DataCleanupService.CleanupResult result = cleanup.cleanup(company.primaryId(), scope, period);
            refresh();
            info("Mantenimiento completado", result.detail() + "\nRegistros/archivos afectados: " + result.affected() + "\nRespaldo previo: " + result.backup());
        } catch (Exception ex) { error("No fue posible eliminar los datos seleccionados", ex); }
    }

    /**
     * Installs a local module package after making a safety backup first.
     */
    private void installPackage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccionar actualización PRITELOR");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Actualización PRITELOR", "*.scgmod"));
        File selected = chooser.showOpenDialog(owner);
        if (selected == null) return;
        // If the safety backup fails the install never starts, and the cause is wrapped so the
        // dialog says the preventive backup could not be made.
        try { backups.createBackup("ANTES_ACTUALIZACION_MODULO"); }
        catch (Exception ex) { error("No se instaló la actualización", new IllegalStateException("No fue posible crear el respaldo preventivo.", ex)); return; }
        // Success or failure comes back as a result rather than an exception, so the dialog picks
        // its type and text from result.success().
        ModuleInstallResult result = manager.install(Path.of(selected.toURI()), license);
        Alert a = new Alert(result.success() ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR);
        a.initOwner(owner);
        a.setHeaderText(result.success() ? "Actualización instalada" : "Actualización no instalada");
        a.setContentText(result.success() ? "La actualización se instaló correctamente. Reinicie Gestión 360 para aplicarla." : result.message());
        styleAlert(a); a.showAndWait();
        // Runs after either outcome so the table reflects what is now installed.
        refresh();
    }

    /**
     * A null or blank header falls back to the application name.
     */
    private void info(String header, String text) { Alert a = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK); a.initOwner(owner); a.setHeaderText(header == null || header.isBlank() ? "Gestión 360" : header); styleAlert(a); a.showAndWait(); }
    /**
     * The text falls back from the exception message to toString, and to a generic message when no
     * exception is given.
     */
    private void error(String header, Throwable ex) { Alert a = new Alert(Alert.AlertType.ERROR, ex == null ? "No fue posible completar la operación." : (ex.getMessage() == null ? ex.toString() : ex.getMessage()), ButtonType.OK); a.initOwner(owner); a.setHeaderText(header == null || header.isBlank() ? "No se pudo completar la operación" : header); styleAlert(a); a.showAndWait(); }
    /**
     * Adds the app stylesheet when the resource exists; any failure is ignored so styling never
     * stops a dialog from opening.
     */
    private void styleAlert(Alert a) { try { var css = ModuleManagerPane.class.getResource("/com/pritelor/taxengine/app.css"); if (css != null) a.getDialogPane().getStylesheets().add(css.toExternalForm()); } catch (Exception ignored) {} }

    /**
     * The zone lets the formatter print values that carry no zone of their own, using the
     * machine's zone.
     */
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    /**
     * True only with a catalog, a downloadable package, an installed version and a newer remote
     * version; modules also need the fixed core version to reach the package's minimum core.
     * Example: installed module 1.2, remote 1.3 downloadable, min core at or below the core
     * version gives true; an installed "—" gives false.
     */
    private boolean canOffer(String moduleId, String installedVersion) {
        UpdateCatalogService.Catalog catalog = remoteCatalog;
        if (catalog == null) return false;
        UpdateCatalogService.PackageInfo p = "PRITELOR-CORE".equals(moduleId)
                ? catalog.core() : catalog.find(moduleId);
        return p != null && p.downloadable() && !"—".equals(installedVersion)
                && VersionUtil.compare(p.version(), installedVersion) > 0
                && ("PRITELOR-CORE".equals(moduleId)
                || VersionUtil.compare("2.2.19", p.minCore()) >= 0);
    }

    /**
     * Sets the latest column from the catalog, or "Sin consultar" when there is no catalog or the
     * module is not in it.
     */
    private void applyRemote(Row row) {
        UpdateCatalogService.Catalog catalog = remoteCatalog;
        UpdateCatalogService.PackageInfo p = catalog == null ? null : catalog.find(row.moduleId);
        row.latest.set(p == null ? "Sin consultar" : p.version());
    }

    /**
     * Shows the core's latest version and enables the core button only when canOffer accepts it.
     */
    private void updateCoreDisplay() {
        UpdateCatalogService.Catalog catalog = remoteCatalog;
        UpdateCatalogService.PackageInfo core = catalog == null ? null : catalog.core();
        coreLatest.setText(core == null ? "Última versión: sin consultar" : "Última versión: " + core.version());
        coreUpdateButton.setDisable(!canOffer("PRITELOR-CORE", "2.2.19"));
    }

    /**
     * Fetches the catalog on a daemon thread so the window stays responsive and the thread does
     * not keep the app alive; Task runs both handlers back on the FX thread.
     */
    private void checkOnline(Button sourceButton) {
        // Disabled until the fetch ends, so only one fetch runs at a time from this button.
        sourceButton.setDisable(true);
        updateStatus.setText("Consultando versiones oficiales de PRITELOR…");
        Task<UpdateCatalogService.Catalog> task = new Task<>() {
            @Override protected UpdateCatalogService.Catalog call() throws Exception { return UpdateCatalogService.fetch(); }
        };
        task.setOnSucceeded(event -> {
            remoteCatalog = task.getValue();
            // A catalog on any other channel is discarded at once, so canOffer and promptUpdate
            // offer nothing from it.
            if (!"stable".equals(remoteCatalog.channel())) {
                remoteCatalog = null;
                updateStatus.setText("Canal no permitido: esta versión consulta solo actualizaciones estables.");
                sourceButton.setDisable(false);
                return;
            }
            // Counts core and modules that are available but not downloadable; the core adds 1
            // when that holds.
            long pendingVerification = (remoteCatalog.core().available() && !remoteCatalog.core().downloadable() ? 1 : 0)
                    + remoteCatalog.modules().values().stream().filter(p -> p.available() && !p.downloadable()).count();
            // Counts packages that are not available at all, core included.
            long disabled = (remoteCatalog.core().available() ? 0 : 1)
                    + remoteCatalog.modules().values().stream().filter(p -> !p.available()).count();
            // Incomplete packages take priority: with 1 incomplete and 1 unavailable, only the
            // incomplete count is shown; the all-clear text appears only when both counts are 0.
            updateStatus.setText(pendingVerification > 0
                    ? "Catálogo recibido · " + pendingVerification + " paquete(s) incompletos: falta firma, URL o hash."
                    : disabled > 0
                    ? "Catálogo recibido · " + disabled + " paquete(s) sin descarga habilitada en PRITELOR."
                    : "Catálogo recibido · Canal " + remoteCatalog.channel() + " · Descargas firmadas disponibles, instalar solo con confirmación");
            sourceButton.setDisable(false);
            // refresh rebuilds the rows with applyRemote, and table.refresh makes every cell rerun
            // updateItem so the update buttons get enabled.
            refresh();
            table.refresh();
        });
        task.setOnFailed(event -> {
            sourceButton.setDisable(false);
            Throwable failure = task.getException();
            // The status line shows the failure message, or a generic text when no exception is
            // recorded.
            updateStatus.setText("No fue posible consultar versiones: " + (failure == null ? "error desconocido" : failure.getMessage()));
        });
        Thread thread = new Thread(task, "pritelor-gestion360-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks, downloads, verifies and hands off to the installer; with no catalog or no downloadable
     * package it returns without a word.
     */
    private void promptUpdate(String id) {
        UpdateCatalogService.Catalog catalog = remoteCatalog;
        if (catalog == null) {
            return;
        }
        UpdateCatalogService.PackageInfo p = "PRITELOR-CORE".equals(id)
                ? catalog.core() : catalog.find(id);
        if (p == null || !p.downloadable()) {
            return;
        }
        // First confirmation, before anything is downloaded.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Se descargará y verificará el paquete oficial "
                + p.name() + " " + p.version() + ".\n\nGESTIÓN 360 se cerrará antes de iniciar el instalador. "
                + "Conserve un respaldo actualizado de sus datos. ¿Continuar?", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(owner);
        confirm.setTitle("PRITELOR · Actualización asistida");
        confirm.setHeaderText("Instalar actualización oficial de " + p.name());
        styleAlert(confirm);
        if (confirm.showAndWait().orElse(ButtonType.NO) != ButtonType.YES) {
            return;
        }
        updateStatus.setText("Descargando y comprobando firma PRITELOR de " + p.name() + "…");
        // Preparation runs off the FX thread because it downloads and verifies the package.
        Task<UpdateInstallerService.Prepared> task = new Task<>() {
            @Override protected UpdateInstallerService.Prepared call() throws Exception {
                return UpdateInstallerService.prepare(p);
            }
        };
        task.setOnSucceeded(event -> {
            UpdateInstallerService.Prepared prepared = task.getValue();
            updateStatus.setText("Descarga firmada y verificada: " + p.version());
            // Second confirmation after verification; declining keeps the prepared package and
            // leaves the app running.
            Alert ready = new Alert(Alert.AlertType.CONFIRMATION, "Se verificaron la integridad y firma "
                    + "del ZIP oficial. Para instalar, GESTIÓN 360 debe cerrarse. ¿Iniciar ahora?", ButtonType.YES, ButtonType.NO);
            ready.initOwner(owner);
            ready.setHeaderText("Paquete listo: " + p.name() + " " + p.version());
            styleAlert(ready);
            if (ready.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
                try {
                    // The installer is scheduled first and the app exits only after that succeeds;
                    // if scheduling throws, the error shows and the app stays open.
                    UpdateInstallerService.launchWhenClosed(prepared);
                    javafx.application.Platform.exit();
                } catch (Exception ex) {
                    error("No se pudo iniciar el actualizador", ex);
                }
            }
        });
        task.setOnFailed(event -> {
            // On failure nothing was installed, so the status says the current version is kept.
            updateStatus.setText("La actualización no se instaló; se conserva la versión actual.");
            error("Descarga o verificación fallida", task.getException());
        });
        Thread t = new Thread(task, "pritelor-gestion360-assisted-update");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One table row; moduleId is never shown and links the update button to the catalog, and the
     * update cell reads version directly.
     */
    private static final class Row {
        private final String moduleId;
        private final SimpleStringProperty name, version, status, validity;
        /**
         * Starts as "Sin consultar" until applyRemote sets a version from the catalog.
         */
        private final SimpleStringProperty latest = new SimpleStringProperty("Sin consultar");
        Row(String id, String n, String v, String s, String val) {
            this.moduleId = id;
            name = new SimpleStringProperty(n); version = new SimpleStringProperty(v); status = new SimpleStringProperty(s); validity = new SimpleStringProperty(val);
        }
        StringProperty nameProperty(){return name;} StringProperty versionProperty(){return version;}
        StringProperty latestProperty(){return latest;} StringProperty statusProperty(){return status;} StringProperty validityProperty(){return validity;}
    }
}

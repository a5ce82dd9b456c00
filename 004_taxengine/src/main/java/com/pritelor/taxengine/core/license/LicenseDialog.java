/*
 * JavaFX modal window that shows the machine's identifier, the current license state and
 * per-module validity. It lets the user save a license request, install a license file or install
 * a module package. The constructor builds the layout once and keeps the value labels and the
 * module list as fields. `refreshView` queries the ModuleLicenseService again and rewrites them;
 * it runs at construction and after a successful license install. After either kind of successful
 * install the `onChanged` callback runs. Failures are reported in alerts and return before any
 * refresh.
 */
package com.pritelor.taxengine.core.license;

import com.pritelor.taxengine.core.modules.ModuleCatalog;
import com.pritelor.taxengine.core.modules.ModuleInstallResult;
import com.pritelor.taxengine.core.modules.ModuleManager;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Pantalla de estado, solicitud y activación de licencia. */
public final class LicenseDialog extends Stage {
    /**
     * The zone is required because the formatter is applied to an Instant. A pattern-only
     * formatter cannot resolve day, month and year from an Instant and would throw.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());

    private final ModuleLicenseService service;
    private final Runnable onChanged;
    /**
     * The labels are created once and placed in the grid. Each refresh only replaces their text.
     */
    private final Label status = new Label();
    private final Label customer = new Label();
    private final Label licenseId = new Label();
    private final Label packageCode = new Label();
    private final Label expiry = new Label();
    /**
     * Cleared and refilled with one label per license code on every refresh.
     */
    private final VBox modules = new VBox(7);

    public LicenseDialog(Window owner, ModuleLicenseService service, Runnable onChanged) {
        this.service = service;
        // A null callback becomes a no-op, so the install handlers can call `run()` without a
        // check.
        this.onChanged = onChanged == null ? () -> { } : onChanged;
        initOwner(owner);
        // Application modality blocks input to the application's other windows until this one
        // closes.
        initModality(Modality.APPLICATION_MODAL);
        setTitle("PRITELOR GESTIÓN 360 · Licencia");
        setMinWidth(720);
        setMinHeight(600);

        BorderPane root = new BorderPane();
        root.getStyleClass().add("license-window");
        root.setPadding(new Insets(22));

        VBox body = new VBox(16);
        Label title = new Label("Licencia y activación");
        title.getStyleClass().add("page-title");
        Label help = new Label(
                "Este computador se activa mediante una licencia offline firmada por PRITELOR. "
          + "Cada módulo puede tener su propia fecha de inicio y finalización, controlada por la licencia firmada de este equipo.");
        help.setWrapText(true);
        help.getStyleClass().add("page-subtitle");

        VBox installation = panel("IDENTIFICACIÓN DEL EQUIPO");
        Label device = new Label("Equipo: " + service.deviceName());
        device.getStyleClass().add("field-label");
        // Read-only but still a text field, so the user can select the identifier as well as copy
        // it with the button.
        TextField installationId = new TextField(service.installationId());
        installationId.setEditable(false);
        installationId.setFocusTraversable(false);
        Button copy = new Button("Copiar Installation ID");
        copy.getStyleClass().add("secondary-button");
        // Asks the service for the identifier again at click time instead of reusing the field
        // text.
        copy.setOnAction(event -> copy(service.installationId()));
        Button request = new Button("Guardar solicitud .scgreq");
        request.getStyleClass().add("secondary-button");
        request.setOnAction(event -> saveRequest());
        HBox idActions = new HBox(8, copy, request);
        installation.getChildren().addAll(device, installationId, idActions);

        VBox license = panel("ESTADO DE LICENCIA");
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(8);
        addRow(grid, 0, "Estado", status);
        addRow(grid, 1, "Cliente", customer);
        addRow(grid, 2, "Licencia", licenseId);
        addRow(grid, 3, "Paquete", packageCode);
        addRow(grid, 4, "Vigencia", expiry);
        license.getChildren().add(grid);

        VBox modulePanel = panel("MÓDULOS AUTORIZADOS Y VIGENCIA");
        modulePanel.getChildren().add(modules);

        HBox actions = new HBox(10);
        actions.setAlignment(Pos.CENTER_RIGHT);
        Button install = new Button("Instalar / actualizar licencia");
        install.getStyleClass().add("primary-button");
        install.setOnAction(event -> importLicense());
        Button installModule = new Button("Agregar / actualizar módulo");
        installModule.getStyleClass().add("secondary-button");
        installModule.setOnAction(event -> importModule());
        Button close = new Button("Cerrar");
        close.getStyleClass().add("secondary-button");
        close.setOnAction(event -> close());
        actions.getChildren().addAll(installModule, install, close);
        body.getChildren().addAll(title, help, installation, license, modulePanel, actions);

        ScrollPane scroll = new ScrollPane(body);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("module-scroll");
        root.setCenter(scroll);

        Scene scene = new Scene(root, 760, 660);
        scene.getStylesheets().add(getClass()
                .getResource("/com/pritelor/taxengine/app.css").toExternalForm());
        setScene(scene);
        // Runs last, after every label is in the scene graph, so the window opens already filled.
        refreshView();
    }

    /**
     * Returns a styled box whose first child is the heading. Callers append their content after
     * it.
     */
    private VBox panel(String heading) {
        VBox box = new VBox(9);
        box.setPadding(new Insets(15));
        box.getStyleClass().add("info-panel");
        Label label = new Label(heading);
        label.getStyleClass().add("eyebrow");
        box.getChildren().add(label);
        return box;
    }

    /**
     * The key goes in column 0 and the value in column 1. The value column grows to take the extra
     * width so that wrapped text uses it.
     */
    private void addRow(GridPane grid, int row, String name, Label value) {
        Label key = new Label(name + ":");
        key.getStyleClass().add("field-label");
        value.setWrapText(true);
        grid.add(key, 0, row);
        grid.add(value, 1, row);
        GridPane.setHgrow(value, Priority.ALWAYS);
    }

    /**
     * `service.refresh()` supplies the validation whose `valid()`, `claims()` and `message()`
     * drive the header. The status label is set in every case. The other header fields come from
     * the claims only when the validation is valid and carries claims; otherwise they show a dash,
     * and the validation message goes in the validity row.
     */
    private void refreshView() {
        var validation = service.refresh();
        status.setText(service.detailedStatus());
        modules.getChildren().clear();
        if (validation.valid() && validation.claims() != null) {
            LicenseClaims c = validation.claims();
            customer.setText(c.customerName() + (c.customerTaxId().isBlank()
                    ? "" : " · " + c.customerTaxId()));
            licenseId.setText(c.licenseId());
            packageCode.setText(c.packageCode() + " · " + c.maxDevices() + " equipo(s) contratado(s)");
            // Schema 2 and later report per-module validity. For schema 1 without an expiry it
            // shows Permanente. Otherwise it shows the date one second before expiry, so an
            // expiresAt at local midnight displays the preceding day.
            expiry.setText(c.schema() >= 2 ? "Independiente por módulo"
                    : (c.perpetual() ? "Permanente" : "Hasta " + DATE.format(c.expiresAt().minusSeconds(1L))));
        } else {
            customer.setText("—");
            licenseId.setText("—");
            packageCode.setText("—");
            expiry.setText(validation.message());
        }

        // LinkedHashMap keeps catalog order. `putIfAbsent` keeps the first module name for each
        // license code, so catalog modules sharing a code produce a single row.
        Map<String, String> rights = new LinkedHashMap<>();
        ModuleCatalog.all().forEach(m -> rights.putIfAbsent(m.licenseCode(), m.name()));
        rights.forEach((code, name) -> {
            boolean enabled = service.isEnabled(code);
            String state = service.moduleStatus(code);
            String validity = service.moduleValidityText(code);
            // Enabled modules always get the check mark. Otherwise the status text decides: NO
            // CONTRATADO gets the lock, a status starting with DESDE gets the hourglass, and
            // anything else gets the stop sign.
            String icon = enabled ? "✓  " : "NO CONTRATADO".equals(state) ? "🔒  "
                    : state.startsWith("DESDE") ? "⏳  " : "⛔  ";
            // The second line, with status and validity, appears only when the validity text is
            // non-blank.
            Label item = new Label(icon + name + "  [" + code + "]"
                    + (validity.isBlank() ? "" : "\n    " + state + " · " + validity));
            item.setWrapText(true);
            item.getStyleClass().add(enabled ? "license-module-on" : "license-module-off");
            modules.getChildren().add(item);
        });
    }

    /**
     * The suggested name drops the identifier's fixed prefix and keeps only the grouped hex.
     * `Files.writeString` with default options creates or truncates the target, so an existing
     * file is overwritten.
     */
    private void saveRequest() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar solicitud de licencia PRITELOR");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Solicitud PRITELOR (*.scgreq)", "*.scgreq"));
        chooser.setInitialFileName("PRITELOR_REQUEST_"
                + service.installationId().replace("PRITELOR-G360-", "") + ".scgreq");
        File selected = chooser.showSaveDialog(this);
        if (selected == null) return;
        try {
            Path out = selected.toPath();
            if (!out.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".scgreq")) {
                // A name lacking .scgreq in any letter case gets the extension appended in the
                // same folder; for example, request becomes request.scgreq.
                out = out.resolveSibling(out.getFileName() + ".scgreq");
            }
            Files.writeString(out, LicenseRequest.currentRequestText(), StandardCharsets.UTF_8);
            alert(Alert.AlertType.INFORMATION, "Solicitud guardada",
                    "Entregue este archivo únicamente a PRITELOR para emitir la licencia de este computador.");
        } catch (Exception ex) {
            // Every write error is shown with its own message, and the dialog stays open.
            alert(Alert.AlertType.ERROR, "No se pudo guardar", ex.getMessage());
        }
    }

    private void importLicense() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccionar licencia PRITELOR");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Licencia PRITELOR (*.scglic)", "*.scglic"));
        File selected = chooser.showOpenDialog(this);
        if (selected == null) return;
        // Validation and installation are left entirely to the service. An invalid result stops
        // here with the view untouched.
        var result = service.installLicense(selected.toPath());
        if (!result.valid()) {
            alert(Alert.AlertType.ERROR, "Licencia no instalada", result.message());
            return;
        }
        // The view refreshes and then `onChanged` runs, both before the blocking confirmation
        // alert, so this window and the owner already show the new license when the alert appears.
        refreshView();
        onChanged.run();
        alert(Alert.AlertType.INFORMATION, "Licencia instalada",
                "La licencia fue validada e instalada correctamente. Cada módulo se habilitará únicamente dentro de su vigencia firmada.");
    }

    private void importModule() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Agregar / actualizar módulo PRITELOR");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Módulo PRITELOR (*.scgmod)", "*.scgmod"));
        File selected = chooser.showOpenDialog(this);
        if (selected == null) return;
        // A new ModuleManager receives this dialog's service for the install. The view is not
        // refreshed here; only `onChanged` runs on success, and the result message is shown
        // whether or not the install succeeded.
        ModuleInstallResult result = new ModuleManager().install(selected.toPath(), service);
        if (!result.success()) {
            alert(Alert.AlertType.ERROR, "Módulo no instalado", result.message());
            return;
        }
        onChanged.run();
        alert(Alert.AlertType.INFORMATION, "Módulo agregado / actualizado", result.message());
    }

    /**
     * Replaces the whole system clipboard content with the plain string.
     */
    private void copy(String value) {
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * The alert is owned by this modal window. Its header depends only on whether the type is
     * ERROR.
     */
    private void alert(Alert.AlertType type, String title, String text) {
        Alert alert = new Alert(type, text, ButtonType.OK);
        alert.initOwner(this);
        alert.setTitle(title);
        alert.setHeaderText(type == Alert.AlertType.ERROR
                ? "No se pudo completar la operación" : "Gestión 360");
        try {
            // The stylesheet is added only when the resource is found, and any failure is ignored
            // so that the alert is still shown. `showAndWait` then blocks until the user dismisses
            // it.
            URL css = LicenseDialog.class.getResource("/com/pritelor/taxengine/app.css");
            if (css != null) alert.getDialogPane().getStylesheets().add(css.toExternalForm());
        } catch (Exception ignored) { }
        alert.showAndWait();
    }
}

/*
 * Builds the main window shell for the IESS module: a top bar with a licence status button, a
 * sidebar with a collapsible module menu, and a central area that shows one view at a time. Every
 * way into the module's views first checks that the licence service enables the LABOR_UTILITARIOS
 * feature; otherwise it opens the licence dialog or shows an activation page instead. The two work
 * panes are created lazily on first use and then reused, so their state survives navigation. The
 * licence dialog calls back into the shell, which refreshes the licence state and redraws the
 * button, the menu label and the home page.
 */
package com.pritelor.taxengine.modules.iess.ui;

import com.pritelor.taxengine.core.license.LicenseDialog;
import com.pritelor.taxengine.core.license.ModuleLicenseService;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public final class IessWorkspace extends BorderPane {

    private final Stage stage;
    /**
     * Always holds exactly one child, because showContent replaces its children rather than adding
     * to them.
     */
    private final StackPane contentPane = new StackPane();
    private final ModuleLicenseService licenseService = new ModuleLicenseService();
    /**
     * The pane and scroll fields stay null until the matching view is first opened, and are then
     * kept for the life of the window.
     */
    private ExtractorPane extractorPane;
    private DownloaderPane downloaderPane;
    private ScrollPane extractorScroll;
    private ScrollPane downloaderScroll;
    private VBox submenu;
    private Button moduleButton;
    private Button licenseButton;
    private Label versionLabel;
    /**
     * Mirrors the submenu's visibility and picks the ▾ or ▸ arrow on the module button; change it
     * only through setSubmenuExpanded so the two stay in step.
     */
    private boolean submenuExpanded = false;

    /**
     * The build order matters because buildTopBar and buildSidebar assign the label and button
     * fields that later updates write to. onLicenseChanged runs last, so it refreshes the licence
     * and redraws the home page from the refreshed state.
     */
    public IessWorkspace(Stage stage) {
        this.stage = stage;
        getStyleClass().add("root-shell");
        setTop(buildTopBar());
        setLeft(buildSidebar());
        setCenter(contentPane);
        showHome();
        onLicenseChanged();
    }

    private Node buildTopBar() {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10, 20, 10, 20));
        header.getStyleClass().add("top-bar");

        ImageView logo = loadLogo("/com/pritelor/taxengine/assets/pritelor_logo.png", 42, 42);
        Label brand = new Label("NEXORA GESTIÓN 360");
        brand.getStyleClass().add("brand");
        Label launcher = new Label("Core 2.2.19");
        launcher.getStyleClass().add("muted");
        versionLabel = new Label("Novedades IESS\nVersión 1.0.9");
        versionLabel.getStyleClass().add("module-version");

        // The growing spacer pushes the licence button to the right edge of the bar.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        licenseButton = new Button(licenseService.statusText());
        licenseButton.getStyleClass().add("license-pill");
        licenseButton.setOnAction(event -> showLicenseDialog());

        header.getChildren().addAll(logo, brand, launcher, versionLabel, spacer, licenseButton);
        return header;
    }

    private Node buildSidebar() {
        VBox sidebar = new VBox(6);
        sidebar.setPadding(new Insets(20, 12, 14, 12));
        sidebar.setPrefWidth(235);
        sidebar.getStyleClass().add("sidebar");

        Label title = new Label("MÓDULOS");
        title.getStyleClass().add("sidebar-title");

        moduleButton = new Button("Novedades IESS  ▸");
        moduleButton.setMaxWidth(Double.MAX_VALUE);
        moduleButton.getStyleClass().addAll("nav-button", "nav-group-button");
        moduleButton.setTooltip(new Tooltip("Módulo v1.0.9"));
        // When the feature is disabled, this opens the licence dialog and neither navigates nor
        // toggles. Otherwise it returns to the home page and flips the submenu, for example from
        // collapsed ▸ to expanded ▾.
        moduleButton.setOnAction(event -> {
            if (!licenseService.isEnabled("LABOR_UTILITARIOS")) {
                showLicenseDialog();
                return;
            }
            showHome();
            setSubmenuExpanded(!submenuExpanded);
        });

        Button loadButton = createSubButton("Cargar y organizar", this::showExtractor);
        loadButton.setTooltip(new Tooltip("Componente v1.0.9"));
        Button downloadButton = createSubButton("Descargar del IESS", this::showDownloader);
        downloadButton.setTooltip(new Tooltip("Componente v1.0.9"));

        submenu = new VBox(3, loadButton, downloadButton);
        submenu.getStyleClass().add("nav-submenu");
        // With managed set to false, the hidden submenu takes no layout space, so the separator
        // sits directly under the module button until the submenu is expanded.
        submenu.setVisible(false);
        submenu.setManaged(false);

        Separator separator = new Separator();
        Label note = new Label("Próximos módulos\nPlanillas · Aportes · Conciliación");
        note.getStyleClass().add("sidebar-note");

        // The growing spacer pushes the brand footer to the bottom of the sidebar.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        sidebar.getChildren().addAll(title, moduleButton, submenu, separator, note, spacer, buildBrandFooter());
        return sidebar;
    }

    private Node buildBrandFooter() {
        VBox footer = new VBox(4);
        footer.getStyleClass().add("brand-footer");
        footer.setAlignment(Pos.CENTER_LEFT);

        HBox identity = new HBox(10);
        identity.setAlignment(Pos.CENTER_LEFT);
        ImageView logo = loadLogo("/com/pritelor/taxengine/assets/pritelor_logo.png", 40, 40);
        VBox nameBlock = new VBox(1);
        Label name = new Label("NEXORA S.A.S.");
        name.getStyleClass().add("brand-footer-title");
        Label tradeName = new Label("Gestión · Tecnología · Talento");
        tradeName.getStyleClass().add("brand-footer-muted");
        nameBlock.getChildren().addAll(name, tradeName);
        identity.getChildren().addAll(logo, nameBlock);

        Hyperlink website = new Hyperlink("www.nexora.example".toUpperCase(java.util.Locale.ROOT));
        website.getStyleClass().add("brand-footer-website");
        website.setTooltip(new Tooltip("Abrir www.nexora.example en el navegador"));
        website.setOnAction(event -> openWebsite());

        Label email = new Label("info@nexora.example");
        email.getStyleClass().add("brand-footer-link");
        Label phone = new Label("+000 0 0000 0000");
        phone.getStyleClass().add("brand-footer-link");

        footer.getChildren().addAll(identity, website, email, phone);
        return footer;
    }

    /**
     * Tries the desktop browse action first. If it is unavailable, the method picks a launcher
     * command by a substring of os.name: Windows uses rundll32, macOS uses open, and anything else
     * uses xdg-open.
     */
    private void openWebsite() {
        try {
            URI uri = URI.create("https://www.nexora.example");
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
                return;
            }
            String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (operatingSystem.contains("win")) {
                // start() only launches the command and does not wait; the exit status is never
                // checked, so only a failure to launch reaches the catch below.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            } else if (operatingSystem.contains("mac")) {
                new ProcessBuilder("open", uri.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", uri.toString()).start();
            }
        } catch (Exception exception) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                    "No fue posible abrir el navegador automáticamente. Ingrese www.nexora.example en su navegador.",
                    ButtonType.OK);
            alert.initOwner(stage);
            alert.setHeaderText("Sitio web NEXORA");
            alert.showAndWait();
        }
    }

    /**
     * Decodes the image already scaled to fit w by h with its ratio kept. If the resource is
     * missing, getResourceAsStream yields null and the Image constructor throws; the catch then
     * returns an empty view of the same fit size, so the layout keeps its space.
     */
    private ImageView loadLogo(String path, double w, double h) {
        try {
            Image image = new Image(getClass().getResourceAsStream(path), w, h, true, true);
            ImageView view = new ImageView(image);
            view.setPreserveRatio(true);
            view.setFitWidth(w);
            view.setFitHeight(h);
            view.setSmooth(true);
            return view;
        } catch (Exception e) {
            ImageView placeholder = new ImageView();
            placeholder.setFitWidth(w);
            placeholder.setFitHeight(h);
            return placeholder;
        }
    }

    /**
     * Guards against a null submenu, so it is harmless if called before the sidebar exists. It
     * always refreshes the module button text afterwards.
     */
    private void setSubmenuExpanded(boolean expanded) {
        submenuExpanded = expanded;
        if (submenu != null) {
            submenu.setVisible(expanded);
            submenu.setManaged(expanded);
        }
        updateModuleButtonText();
    }

    private Button createSubButton(String text, Runnable action) {
        Button button = new Button(text);
        button.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().addAll("nav-button", "nav-sub-button");
        // Checks the licence again at click time rather than relying on the button being visible.
        // It expands the submenu if collapsed before running the action, so the highlighted
        // section stays shown.
        button.setOnAction(event -> {
            if (!licenseService.isEnabled("LABOR_UTILITARIOS")) {
                showLicenseDialog();
                return;
            }
            if (!submenuExpanded) {
                setSubmenuExpanded(true);
            }
            action.run();
        });
        return button;
    }

    /**
     * The header is updated before the licence check, so even the activation page shows the module
     * title. A fresh page is built on every call, and it is never cached.
     */
    private void showHome() {
        updateHeader("Novedades IESS", "1.0.9");
        if (!licenseService.isEnabled("LABOR_UTILITARIOS")) {
            showActivationRequired();
            return;
        }
        VBox page = new VBox(20);
        page.setPadding(new Insets(32));
        Label title = new Label("Novedades IESS");
        title.getStyleClass().add("page-title");
        Label subtitle = new Label("Gestione el proceso en dos pasos claros: primero descargue los documentos desde el portal y luego cárguelos, revíselos, organícelos o expórtelos desde la base histórica.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        HBox cards = new HBox(18);
        cards.getChildren().addAll(
                createModuleCard("CARGAR Y ORGANIZAR", "Base de novedades",
                        "Cargar una carpeta, revisar registros, depurar la base, renombrar, organizar y exportar.", this::showExtractor),
                createModuleCard("DESCARGAR DEL IESS", "Portal IESS",
                        "Seleccionar empresa, acceso, período y tipo de novedad para descargar los PDF sin alimentarlos automáticamente a la base.", this::showDownloader)
        );
        page.getChildren().addAll(title, subtitle, cards, buildUsageInfo());
        showContent(page);
    }

    /**
     * Shown in place of the home page while the feature is disabled; it has no other navigation,
     * only a button that opens the licence dialog.
     */
    private void showActivationRequired() {
        VBox page = new VBox(18);
        page.setPadding(new Insets(32));
        Label title = new Label("Activación requerida");
        title.getStyleClass().add("page-title");
        Label message = new Label("Novedades IESS está instalado, pero este computador necesita una licencia emitida por NEXORA que autorice el módulo.");
        message.setWrapText(true);
        message.getStyleClass().add("page-subtitle");

        VBox panel = new VBox(10);
        panel.setPadding(new Insets(18));
        panel.getStyleClass().add("info-panel");
        Label idLabel = new Label("INSTALLATION ID");
        idLabel.getStyleClass().add("eyebrow");
        // The read-only field lets the user select and copy the installation ID without editing
        // it.
        TextField installationId = new TextField(licenseService.installationId());
        installationId.setEditable(false);
        Label status = new Label("Estado: " + licenseService.detailedStatus());
        status.getStyleClass().add("field-label");
        Button installButton = new Button("Instalar licencia NEXORA");
        installButton.getStyleClass().add("primary-button");
        installButton.setOnAction(event -> showLicenseDialog());
        panel.getChildren().addAll(idLabel, installationId, status, installButton);

        page.getChildren().addAll(title, message, panel);
        showContent(page);
    }

    /**
     * Returns at once without touching the header or submenu when unlicensed. The pane is built
     * only on the first call; later calls redisplay the same instance, so its data persists.
     */
    private void showExtractor() {
        if (!ensureLicensed()) return;
        updateHeader("Cargar y organizar", "1.0.9");
        setSubmenuExpanded(true);
        if (extractorPane == null) {
            extractorPane = new ExtractorPane(stage);
            extractorPane.setMinHeight(0);
            extractorScroll = new ScrollPane(extractorPane);
            extractorScroll.setFitToWidth(true);
            extractorScroll.setPannable(true);
            extractorScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // Fit-to-width with no horizontal bar means the pane follows the viewport width and
            // scrolls only vertically.
            extractorScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            extractorScroll.getStyleClass().add("module-scroll");
        }
        showContent(extractorScroll);
    }

    private void showDownloader() {
        if (!ensureLicensed()) return;
        updateHeader("Descargar del IESS", "1.0.9");
        setSubmenuExpanded(true);
        if (downloaderPane == null) {
            // The downloader receives showExtractor as a callback, which lets it switch the window
            // to the load view, licence check included.
            downloaderPane = new DownloaderPane(stage, this::showExtractor);
            downloaderScroll = new ScrollPane(downloaderPane);
            downloaderScroll.setFitToWidth(true);
            downloaderScroll.setPannable(true);
            downloaderScroll.getStyleClass().add("module-scroll");
        }
        showContent(downloaderScroll);
    }

    /**
     * Returns true when the feature is enabled. Otherwise it opens the licence dialog and returns
     * false, and callers must stop there.
     */
    private boolean ensureLicensed() {
        if (licenseService.isEnabled("LABOR_UTILITARIOS")) return true;
        showLicenseDialog();
        return false;
    }

    /**
     * Builds a home-page card whose Abrir button runs the given action, which is showExtractor or
     * showDownloader, each doing its own licence check.
     */
    private Node createModuleCard(String heading, String eyebrow, String text, Runnable action) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(22));
        card.setPrefWidth(390);
        card.getStyleClass().add("module-card");
        Label tag = new Label(eyebrow);
        tag.getStyleClass().add("eyebrow");
        Label titleLabel = new Label(heading);
        titleLabel.getStyleClass().add("card-title");
        Label description = new Label(text);
        description.setWrapText(true);
        description.getStyleClass().add("muted");
        Button button = new Button("Abrir");
        button.getStyleClass().add("primary-button");
        button.setOnAction(event -> action.run());
        card.getChildren().addAll(tag, titleLabel, description, button);
        return card;
    }

    private Node buildUsageInfo() {
        VBox panel = new VBox(8);
        panel.setPadding(new Insets(18));
        panel.getStyleClass().add("info-panel");
        Label title = new Label("Cómo se usa");
        title.getStyleClass().add("section-title");
        Label help = new Label("Descargar del IESS obtiene los PDF. Cargar y organizar decide cuándo esos documentos ingresan a la base. Esta separación evita cargas accidentales y mantiene el historial bajo control.");
        help.setWrapText(true);
        panel.getChildren().addAll(title, help);
        return panel;
    }

    /**
     * Tests overall licence validity rather than the module feature flag, so a valid licence that
     * lacks this feature does not open the dialog here.
     */
    public void promptForLicenseIfNeeded() {
        if (!licenseService.validation().valid()) {
            showLicenseDialog();
        }
    }

    /**
     * The dialog is modal and blocks until closed; it receives onLicenseChanged to call when the
     * licence changes.
     */
    private void showLicenseDialog() {
        new LicenseDialog(stage, licenseService, this::onLicenseChanged).showAndWait();
    }

    /**
     * refresh must run first so that statusText and isEnabled read the new state. showHome then
     * replaces whatever view was open, so a licence change always lands the user on the home or
     * activation page, while cached panes stay in their fields.
     */
    private void onLicenseChanged() {
        licenseService.refresh();
        if (licenseButton != null) licenseButton.setText(licenseService.statusText());
        updateModuleButtonText();
        showHome();
    }

    /**
     * Returns quietly before the sidebar is built. A disabled feature shows a lock and no arrow,
     * whatever the submenu state.
     */
    private void updateModuleButtonText() {
        if (moduleButton == null) return;
        if (!licenseService.isEnabled("LABOR_UTILITARIOS")) {
            moduleButton.setText("🔒 Novedades IESS");
        } else {
            moduleButton.setText(submenuExpanded ? "Novedades IESS  ▾" : "Novedades IESS  ▸");
        }
    }

    /**
     * Writes a two-line label, for example "Cargar y organizar" with "Versión 1.0.9" below it; it
     * is skipped while the top bar does not yet exist.
     */
    private void updateHeader(String workspace, String version) {
        if (versionLabel != null) {
            versionLabel.setText(workspace + "\nVersión " + version);
        }
    }

    /**
     * setAll removes the previous view from the scene before adding the new one.
     */
    private void showContent(Node node) {
        contentPane.getChildren().setAll(node);
    }

    /**
     * Only the downloader pane is disposed, and only if it was ever created; the extractor pane
     * has no cleanup call here.
     */
    public void shutdown() {
        if (downloaderPane != null) {
            downloaderPane.dispose();
        }
    }
}

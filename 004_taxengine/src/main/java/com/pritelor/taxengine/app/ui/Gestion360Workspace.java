/*
 * Builds the main Gestión 360 window as a BorderPane, with a sidebar of catalog modules and system
 * pages on the left and one page at a time in the centre content pane. Opening a module runs a
 * fixed chain: ask the current provider whether it can be left, check installation, refresh and
 * check the license, resolve a provider from the runtime, release the old page, then create and
 * show the new view. The activeModuleId and activeProvider fields are shared by every navigation
 * path and drive the button highlighting. Zoom, theme, sidebar and hero-banner choices persist in
 * user preferences and are re-applied when the window is rebuilt.
 */
package com.pritelor.taxengine.app.ui;

import com.pritelor.taxengine.core.license.LicenseDialog;
import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.ModuleCatalog;
import com.pritelor.taxengine.core.modules.ModuleDescriptor;
import com.pritelor.taxengine.core.modules.ModuleManager;
import com.pritelor.taxengine.core.modules.ModuleRuntime;
import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.core.modules.ui.ModuleManagerPane;
import com.pritelor.taxengine.core.ui.UiDensityManager;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;

/** Workspace de Gestión 360. */
public final class Gestion360Workspace extends BorderPane {

    /**
     * Window that owns every alert and dialog raised here; it is also passed to module views and
     * to the module manager pane.
     */
    private final Stage stage;
    /**
     * Single license service instance shared by the runtime, the license dialog, the module
     * manager pane and every status text, so a refresh here is seen everywhere.
     */
    private final ModuleLicenseService license = new ModuleLicenseService();
    private final ModuleManager manager = new ModuleManager();
    /**
     * Resolves provider objects by module id and is built on the same license service; shutdown
     * closes it.
     */
    private final ModuleRuntime runtime = new ModuleRuntime(license);
    /**
     * Centre host that always holds at most one page; setContent replaces its children and
     * releaseActiveModule empties it.
     */
    private final StackPane content = new StackPane();
    /**
     * Sidebar buttons keyed by catalog id in insertion order; updateModuleButtons looks them up by
     * id and skips catalog entries that have no button.
     */
    private final Map<String, Button> moduleButtons = new LinkedHashMap<>();
    private Label moduleNameLabel;
    private Label moduleVersionLabel;
    private Button licenseButton;
    private Button homeButton;
    private MenuButton systemMenu;
    /**
     * Built inside sidebar() only when the catalog contains the documents module; its toggle
     * lambda reads this field at click time, after it has been assigned.
     */
    private VBox documentosSubmenu;
    /**
     * Created lazily on the first licenses or backups visit and reused afterwards, except that
     * releaseActiveModule drops it when leaving a page whose id starts with "SYSTEM_".
     */
    private ModuleManagerPane moduleManagerPane;
    /**
     * Provider of the module whose view is on screen, or null for home, system pages, status pages
     * or after a failed open; canLeaveCurrentModule consults it before any navigation.
     */
    private PritelorModuleProvider activeProvider;
    /**
     * Id of the page shown: empty for home, a catalog id for a module or its status page, or a
     * "SYSTEM_" id for system pages. Comparisons with catalog ids ignore case.
     */
    private String activeModuleId = "";
    /**
     * Fixed at construction from the screen size; every layout size that differs between dense and
     * regular mode reads this flag.
     */
    private final boolean compactUi;
    /**
     * Preferences node tied to this class's package, so the stored choices outlive the window and
     * are read again when the next workspace is built.
     */
    private static final Preferences UI_PREFS =
            Preferences.userNodeForPackage(Gestion360Workspace.class);
    private static final String PREF_HOME_HERO_COLLAPSED = "homeHeroCollapsed";
    private static final String PREF_SIDEBAR_COLLAPSED = "sidebarCollapsed";
    private static final String PREF_ZC_ZOOM = "r730_zc_zoom";
    private static final String PREF_ZC_THEME = "r730_zc_theme";

    /**
     * Order matters here: the theme classes and the auxiliary window appearance are set before any
     * node is built, and the sidebar is built before showHome, which highlights homeButton and the
     * module buttons.
     */
    public Gestion360Workspace(Stage stage) {
        this.stage = stage;
        // Picks the screen that holds the stage's current bounds, and falls back to the primary
        // screen when none matches. Width and height are clamped to at least 1, so a stage that
        // has not been sized yet still gives a valid rectangle.
        Rectangle2D screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
                        Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight())).stream()
                .findFirst().map(javafx.stage.Screen::getVisualBounds).orElse(Screen.getPrimary().getVisualBounds());
        // Either limit alone turns on compact mode. Example: a 1366×768 visual area gives true on
        // both counts, and a 1920×1080 area gives false.
        compactUi = screen.getHeight() <= 800 || screen.getWidth() <= 1400;
        getStyleClass().add("root-shell");
        // Applies the saved density preference to this root; the compact flag is passed along with
        // it.
        UiDensityManager.apply(this, compactUi);
        installSystemThemeBinding();
        // Both calls read the same saved theme flag, with default false for the current look, so
        // the main window and auxiliary windows start with the same theme.
        setClassicTheme(UI_PREFS.getBoolean(PREF_ZC_THEME, false));
        AuxiliaryWindowAppearance.install(stage, UI_PREFS.getDouble(PREF_ZC_ZOOM, 1.0),
                UI_PREFS.getBoolean(PREF_ZC_THEME, false));
        // A minimum size of zero lets the centre shrink below the preferred size of its page, so a
        // wide page scrolls or clips instead of forcing the window wider.
        content.setMinSize(0, 0);
        content.setPadding(new Insets(0, 0, 8, 0));
        setLeft(sidebar());
        setCenter(content);
        // The centre pane is the only place pages appear; the bottom region is cleared explicitly.
        setBottom(null);
        showHome();
    }

    /**
     * Builds the status strip: brand text, a growing spacer that pushes the remaining controls to
     * the right, current module name and version, core version, the density and appearance menus,
     * and the license pill. It also assigns moduleNameLabel, moduleVersionLabel and licenseButton,
     * which setModuleVersion and refreshLicenseUi update later.
     */
    private Node bottomBar() {
        HBox bar = new HBox(12);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(7, 18, 7, 18));
        bar.getStyleClass().add("bottom-status-bar");
        Label brand = new Label("PRITELOR GESTIÓN 360");
        brand.getStyleClass().add("bottom-brand");
        Label descriptor = new Label("|  Soluciones Corporativas en Gestión, Tecnología y Talento");
        descriptor.getStyleClass().add("bottom-descriptor");
        moduleNameLabel = new Label("Inicio");
        moduleNameLabel.getStyleClass().add("module-name");
        moduleVersionLabel = new Label("");
        moduleVersionLabel.getStyleClass().add("module-version-clean");
        VBox moduleInfo = new VBox(0, moduleNameLabel, moduleVersionLabel);
        moduleInfo.setAlignment(Pos.CENTER_LEFT);
        moduleInfo.getStyleClass().add("module-info");
        Label productVersion = new Label("Core 2.2.19");
        productVersion.getStyleClass().add("bottom-core-version");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The pill shows the license service's status text; refreshLicenseUi updates it after the
        // license dialog changes something.
        licenseButton = new Button(license.statusText());
        licenseButton.getStyleClass().add("license-pill");
        licenseButton.setOnAction(event -> openLicense());
        bar.getChildren().addAll(brand, descriptor, spacer, moduleInfo, productVersion, densityMenu(), appearanceMenu(), licenseButton);
        return bar;
    }


    /**
     * Creates one radio item per density value, with the saved density preselected. Choosing an
     * item saves it first and then re-applies density to this root, so the new value is already
     * stored when apply runs.
     */
    private MenuButton densityMenu() {
        UiDensityManager.Density selected = UiDensityManager.current();
        MenuButton button = new MenuButton("Vista: " + selected.label());
        button.getStyleClass().add("density-menu");
        ToggleGroup group = new ToggleGroup();
        for (UiDensityManager.Density density : UiDensityManager.Density.values()) {
            RadioMenuItem item = new RadioMenuItem(density.label());
            item.setToggleGroup(group);
            item.setSelected(density == selected);
            // Updates the button caption too, because the text was fixed from the old selection
            // when the menu was built.
            item.setOnAction(event -> {
                UiDensityManager.save(density);
                UiDensityManager.apply(this, compactUi);
                button.setText("Vista: " + density.label());
            });
            button.getItems().add(item);
        }
        button.setTooltip(new Tooltip("Ajusta el espacio entre controles sin cambiar el tamaño del texto ni la lógica de los módulos."));
        return button;
    }

    /**
     * Each call builds new menu instances, so the footer and the appearance settings page own
     * separate controls that both read their selection from the preferences.
     */
    private MenuButton appearanceMenu() {
        MenuButton button = new MenuButton("Apariencia");
        button.getStyleClass().add("secondary-button");
        button.setTooltip(new Tooltip("Pruebas aisladas R7.30: zoom y color no alteran módulos ni desplazamiento"));

        Menu zoomMenu = new Menu("Zoom global");
        ToggleGroup zoomGroup = new ToggleGroup();
        double selectedZoom = UI_PREFS.getDouble(PREF_ZC_ZOOM, 1.0);
        // Fixed zoom steps: each percent is stored as a factor, for example 110 becomes 1.1.
        for (int percent : new int[]{80, 90, 100, 110, 120}) {
            RadioMenuItem item = new RadioMenuItem(percent + " %");
            item.setToggleGroup(zoomGroup);
            // The stored value is a double, so it is matched within 0.001 rather than with ==. A
            // saved zoom that matches no step leaves no item selected.
            item.setSelected(Math.abs(selectedZoom - percent / 100.0) < 0.001);
            // The zoom is saved, pushed to auxiliary windows, and applied to the main scene only
            // when the scene root implements ControlledZoomHost. With any other root the change is
            // only stored and passed on.
            item.setOnAction(event -> {
                double zoom = percent / 100.0;
                UI_PREFS.putDouble(PREF_ZC_ZOOM, zoom);
                AuxiliaryWindowAppearance.changeZoom(zoom);
                if (stage.getScene() != null && stage.getScene().getRoot() instanceof ControlledZoomHost host) {
                    host.setZoom(zoom);
                }
            });
            zoomMenu.getItems().add(item);
        }
        button.getItems().add(zoomMenu);

        Menu themeMenu = new Menu("Tema visual");
        ToggleGroup themeGroup = new ToggleGroup();
        boolean classicSelected = UI_PREFS.getBoolean(PREF_ZC_THEME, false);
        // Two fixed items: false is the current look ("Actual") and true is the classic look
        // ("Clásica").
        for (boolean classic : new boolean[]{false, true}) {
            RadioMenuItem item = new RadioMenuItem(classic ? "Clásica" : "Actual");
            item.setToggleGroup(themeGroup);
            item.setSelected(classic == classicSelected);
            // Stores the choice before styling, so the next workspace starts with the same theme.
            item.setOnAction(event -> {
                UI_PREFS.putBoolean(PREF_ZC_THEME, classic);
                setClassicTheme(classic);
            });
            themeMenu.getItems().add(item);
        }
        button.getItems().add(themeMenu);
        return button;
    }

    /**
     * Removing the class first means repeated calls never stack duplicates, and false always
     * leaves it absent. Auxiliary windows receive the same flag.
     */
    private void setClassicTheme(boolean classic) {
        getStyleClass().remove("zc-classic");
        if (classic && !getStyleClass().contains("zc-classic")) {
            getStyleClass().add("zc-classic");
        }
        AuxiliaryWindowAppearance.changeTheme(classic);
    }



    /**
     * Builds the left navigation: logo plate, home button, one button per main-menu catalog entry,
     * a separator, a growing filler and the system menu at the bottom. The column is wrapped in an
     * HBox beside a narrow rail whose button hides or shows it. The rail stays visible while the
     * column is hidden, so the menu can always be brought back.
     */
    private Node sidebar() {
        VBox box = new VBox(compactUi ? 4 : 6);
        box.setPadding(compactUi ? new Insets(10, 10, 10, 10) : new Insets(18, 12, 14, 12));
        box.setPrefWidth(compactUi ? 242 : 245);
        box.getStyleClass().add("sidebar");
        // Logo size depends on compactUi; image() returns an empty view of the same fit size if
        // loading throws, so the layout does not change.
        ImageView identity = image("/com/pritelor/taxengine/assets/pritelor_gestion360_logo_horizontal.png",
                compactUi ? 207 : 211, compactUi ? 78 : 82);
        identity.setAccessibleText("PRITELOR GESTIÓN 360 — Soluciones Corporativas en Gestión, Tecnología y Talento");
        StackPane logoPlate = new StackPane(identity);
        logoPlate.getStyleClass().add("sidebar-horizontal-logo-plate");
        // Minimum width equals the preferred width and the maximum is pinned too, so the plate
        // keeps its width when the sidebar is squeezed.
        logoPlate.setMinWidth(Region.USE_PREF_SIZE);
        logoPlate.setPrefWidth(compactUi ? 214 : 219);
        logoPlate.setMaxWidth(compactUi ? 214 : 219);
        logoPlate.setPrefHeight(compactUi ? 89 : 96);
        VBox identityBox = new VBox(logoPlate);
        identityBox.setAlignment(Pos.CENTER);
        // Min, preferred and max heights are equal, so the identity block keeps a fixed height and
        // the buttons below do not move.
        identityBox.setMinHeight(compactUi ? 124 : 153);
        identityBox.setPrefHeight(compactUi ? 124 : 153);
        identityBox.setMaxHeight(compactUi ? 124 : 153);
        identityBox.getStyleClass().add("sidebar-identity");
        homeButton = groupButton("Inicio", this::showHome);
        homeButton.setGraphic(moduleIcon("HOME", 18));
        homeButton.getStyleClass().add("home-nav-button");
        Label title = new Label("SOLUCIONES GESTIÓN 360");
        title.getStyleClass().add("sidebar-title");
        title.setWrapText(true);
        box.getChildren().addAll(identityBox, homeButton, title);
        for (ModuleDescriptor d : ModuleCatalog.mainMenu()) {
            // The documents entry is the only one that gets an expandable submenu instead of
            // opening directly. Its button toggles visibility and managed state together, so the
            // hidden submenu leaves no gap.
            if ("PRITELOR-DOCUMENTOS".equals(d.id())) {
                    Button documents = groupButton(d.name(), () -> {
                        boolean show = !documentosSubmenu.isVisible();
                        documentosSubmenu.setVisible(show);
                        documentosSubmenu.setManaged(show);
                    });
                    documents.setGraphic(moduleIcon(d.id(), 18));
                moduleButtons.put(d.id(), documents);
                // Each child opens the documents module if needed and then selects a tab: 0 for
                // companies and calendar, 1 for documents and declarations.
                Button accounts = groupButton("Empresas y calendario", () -> openDocumentsTab(d, 0));
                Button documentsTab = groupButton("Documentos y declaraciones", () -> openDocumentsTab(d, 1));
                accounts.getStyleClass().add("documents-submenu-button");
                documentsTab.getStyleClass().add("documents-submenu-button");
                documentosSubmenu = new VBox(3, accounts, documentsTab);
                documentosSubmenu.getStyleClass().add("documents-submenu");
                // Starts collapsed and unmanaged, so the sidebar first shows only the parent
                // entry.
                documentosSubmenu.setVisible(false);
                documentosSubmenu.setManaged(false);
                box.getChildren().addAll(documents, documentosSubmenu);
                // Skips the generic button below, so this entry is not added twice.
                continue;
            }
            // Every other catalog entry opens its module directly. updateModuleButtons rewrites
            // the button text later to add an installation or license badge.
            Button b = groupButton(d.name(), () -> openModule(d));
            b.setGraphic(moduleIcon(d.id(), 18));
            moduleButtons.put(d.id(), b);
            box.getChildren().add(b);
        }
        Separator sep = new Separator();
        systemMenu = new MenuButton("SISTEMA  ▾");
        systemMenu.setMaxWidth(Double.MAX_VALUE);
        // Se usa el mismo recipiente visual del menú principal y también el mismo estado activo.
        systemMenu.getStyleClass().addAll("nav-button", "nav-group-button", "system-menu");
        systemMenu.setGraphic(moduleIcon("KEY", 18));
        MenuItem licenses = new MenuItem("Licencias y módulos");
        // The licenses and backups items both open the module manager pane; the flag picks the
        // section and also the "SYSTEM_" id that highlights this menu.
        licenses.setOnAction(event -> showModuleManager(false));
        MenuItem appearance = new MenuItem("Apariencia y visualización");
        appearance.setOnAction(event -> showAppearanceSettings());
        MenuItem backups = new MenuItem("Respaldos y mantenimiento");
        backups.setOnAction(event -> showModuleManager(true));
        MenuItem about = new MenuItem("Acerca de");
        about.setOnAction(event -> showAbout());
        MenuItem support = new MenuItem("Ayuda y soporte");
        support.setOnAction(event -> showSupport());
        systemMenu.getItems().addAll(licenses, appearance, backups, new SeparatorMenuItem(), about, support);
        // Empuja el menú del sistema al final de la barra lateral.
        Region grow = new Region(); VBox.setVgrow(grow, Priority.ALWAYS);
        box.getChildren().addAll(sep, grow, systemMenu);

        Button collapse = new Button();
        collapse.getStyleClass().add("secondary-button");
        collapse.setMinWidth(34);
        collapse.setPrefWidth(34);
        collapse.setMaxWidth(34);
        VBox collapseRail = new VBox(collapse);
        collapseRail.setAlignment(Pos.TOP_CENTER);
        collapseRail.setPadding(new Insets(10, 4, 0, 4));
        HBox shell = new HBox(0, box, collapseRail);
        shell.setAlignment(Pos.TOP_LEFT);
        // The flag lives in a one-element array because the lambdas below must capture an
        // effectively final variable but still need to flip it. Its start value comes from the
        // saved preference.
        boolean[] collapsed = new boolean[]{UI_PREFS.getBoolean(PREF_SIDEBAR_COLLAPSED, false)};
        // Hides and unmanages only the navigation column, so the collapsed sidebar shrinks to the
        // rail width; the arrow, tooltip and accessible text are switched together.
        Runnable applySidebarState = () -> {
            boolean c = collapsed[0];
            box.setVisible(!c); box.setManaged(!c);
            collapse.setText(c ? "▶" : "◀");
            String tip = c ? "Desplegar menú" : "Recoger menú";
            collapse.setTooltip(new Tooltip(tip)); collapse.setAccessibleText(tip);
        };
        collapse.setOnAction(event -> {
            collapsed[0] = !collapsed[0];
            // Saves the new state before applying it, so it is kept even if the window closes
            // right after.
            UI_PREFS.putBoolean(PREF_SIDEBAR_COLLAPSED, collapsed[0]);
            applySidebarState.run();
        });
        // Runs once at build time, so a saved collapsed state is shown from the start.
        applySidebarState.run();
        return shell;
    }

    /**
     * Shows the home page. If the active module refuses to be left, nothing changes. Otherwise the
     * module is released and activeModuleId is set empty, which makes updateModuleButtons
     * highlight only homeButton.
     */
    private void showHome() {
        if (!canLeaveCurrentModule()) return;
        releaseActiveModule();
        activeModuleId = ""; setModuleVersion("Inicio", "2.2.19");
        VBox page = new VBox(compactUi ? 10 : 18);
        page.setPadding(compactUi ? new Insets(0, 14, 14, 14) : new Insets(0, 22, 28, 22));
        page.setMinWidth(0);
        // Loaded at the full banner size and then fitted with preserved ratio: 1040×320 in compact
        // mode, 1320×380 otherwise.
        ImageView hero = image("/com/pritelor/taxengine/assets/pritelor_home_hero.png", 1600, 533);
        hero.setSmooth(true); hero.setPreserveRatio(true);
        StackPane heroWrapper = new StackPane();
        heroWrapper.setMinWidth(0);
        heroWrapper.setAlignment(Pos.TOP_CENTER);
        heroWrapper.getStyleClass().add("home-hero");
        hero.setFitHeight(compactUi ? 320 : 380); hero.setFitWidth(compactUi ? 1040 : 1320);
        Label collapsedHeroTitle = new Label("PRITELOR GESTIÓN 360  ·  Automatiza  ·  Organiza  ·  Cumple");
        collapsedHeroTitle.getStyleClass().add("home-hero-collapsed");
        collapsedHeroTitle.setMaxWidth(Double.MAX_VALUE);
        StackPane.setAlignment(collapsedHeroTitle, Pos.CENTER_LEFT);
        StackPane.setMargin(collapsedHeroTitle, new Insets(0, 150, 0, 18));
        Button heroToggle = new Button();
        heroToggle.getStyleClass().add("home-hero-toggle");
        StackPane.setAlignment(heroToggle, Pos.TOP_RIGHT);
        StackPane.setMargin(heroToggle, new Insets(10, 12, 0, 0));
        heroWrapper.getChildren().addAll(hero, collapsedHeroTitle, heroToggle);
        // Same single-element array pattern as the sidebar: the toggle mutates it and the saved
        // preference gives its start value.
        boolean[] heroCollapsed = new boolean[]{UI_PREFS.getBoolean(PREF_HOME_HERO_COLLAPSED, false)};
        // The full image and the one-line title are swapped by visibility and managed state. The
        // wrapper height is pinned on min, preferred and max, to 48 when collapsed or 320/380 when
        // expanded, so the cards below move up or down by that difference.
        Runnable applyHeroState = () -> {
            boolean c = heroCollapsed[0];
            hero.setVisible(!c); hero.setManaged(!c);
            collapsedHeroTitle.setVisible(c); collapsedHeroTitle.setManaged(c);
            heroToggle.setText(c ? "▾" : "▴");
            String tip = c ? "Mostrar presentación" : "Ocultar presentación";
            heroToggle.setTooltip(new Tooltip(tip)); heroToggle.setAccessibleText(tip);
            double height = c ? 48 : (compactUi ? 320 : 380);
            heroWrapper.setPrefHeight(height); heroWrapper.setMinHeight(height); heroWrapper.setMaxHeight(height);
            // The collapsed style class is added only if missing and removed when expanded, so
            // repeated toggles never duplicate it.
            if (c && !heroWrapper.getStyleClass().contains("home-hero-is-collapsed")) heroWrapper.getStyleClass().add("home-hero-is-collapsed");
            if (!c) heroWrapper.getStyleClass().remove("home-hero-is-collapsed");
        };
        heroToggle.setOnAction(event -> {
            heroCollapsed[0] = !heroCollapsed[0];
            UI_PREFS.putBoolean(PREF_HOME_HERO_COLLAPSED, heroCollapsed[0]);
            applyHeroState.run();
        });
        applyHeroState.run();
        Label t = new Label("Accede a tus módulos");
        t.getStyleClass().add("section-title");
        HBox accessRow = new HBox(t); accessRow.setAlignment(Pos.CENTER_LEFT);
        VBox grid = moduleCardsGrid();
        page.getChildren().addAll(heroWrapper, accessRow, grid);
        // Fit-to-width plus no horizontal bar makes the page reflow to the viewport width and
        // scroll only vertically.
        ScrollPane scroll = new ScrollPane(page); scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED); scroll.setPannable(true);
        setContent(scroll); updateModuleButtons();
    }

    /**
     * Groups the main-menu cards into centred rows of three: a new row starts whenever the running
     * index is a multiple of 3. For example, seven modules give rows of 3, 3 and 1. The first pass
     * always has index 0, so current is set before it is used.
     */
    private VBox moduleCardsGrid() {
        VBox rows = new VBox(compactUi ? 14 : 16); rows.setAlignment(Pos.TOP_CENTER); rows.getStyleClass().add("home-card-grid");
        HBox current = null; int i = 0;
        for (ModuleDescriptor d : ModuleCatalog.mainMenu()) {
            if (i % 3 == 0) { current = new HBox(compactUi ? 14 : 16); current.setAlignment(Pos.CENTER); rows.getChildren().add(current); }
            current.getChildren().add(moduleCard(d, i++));
        }
        return rows;
    }

    /**
     * Builds one home card with fixed outer and inner sizes, so every card lines up in the grid
     * whatever the text length. The status and validity lines come from the installation and
     * license state.
     */
    private Node moduleCard(ModuleDescriptor d, int index) {
        // Dimensiones fijas para que los textos largos tengan una caja propia
        // y la versión y el botón ocupen siempre el mismo espacio inferior.
        final double CARD_W = compactUi ? 226 : 245;
        final double CARD_H = compactUi ? 206 : 228;
        final double TITLE_H = compactUi ? 34 : 38;
        final double DESC_H = compactUi ? 34 : 38;
        final double STATUS_H = compactUi ? 16 : 17;
        final double VALIDITY_H = compactUi ? 15 : 16;
        final double FOOTER_H = compactUi ? 31 : 34;
        final double ICON_SIZE = compactUi ? 30 : 32;

        BorderPane card = new BorderPane();
        card.setPadding(compactUi ? new Insets(10, 12, 8, 12) : new Insets(12, 14, 9, 14));
        card.setPrefSize(CARD_W, CARD_H);
        card.setMinSize(CARD_W, CARD_H);
        card.setMaxSize(CARD_W, CARD_H);
        // The colour class cycles through six variants from the card index: index 0 gets
        // home-card-1, index 5 gets home-card-6 and index 6 wraps to home-card-1.
        card.getStyleClass().addAll("home-module-card", "home-card-" + (index % 6 + 1));

        Node icon = moduleIcon(d.id(), compactUi ? 28 : 32, Color.web("#2D7A6F"));
        icon.getStyleClass().addAll("home-module-icon", "home-card-icon-wrap");
        // When the icon is a StackPane, each glyph inside gets an extra style class so card icons
        // can be styled apart from sidebar icons.
        if (icon instanceof StackPane stack) for (Node glyph : stack.getChildren()) glyph.getStyleClass().add("zc-card-glyph");

        // Alto fijo con elipsis: evita que un nombre largo invada el pie de control.
        Label name = new Label(d.name());
        name.setWrapText(true);
        name.setTextOverrun(OverrunStyle.ELLIPSIS);
        name.setMinHeight(TITLE_H); name.setPrefHeight(TITLE_H); name.setMaxHeight(TITLE_H);
        // Width is the card width minus the horizontal padding (12+12 or 14+14), so the text wraps
        // inside the card instead of overflowing it.
        name.setMaxWidth(CARD_W - (compactUi ? 24 : 28));
        name.getStyleClass().add("home-card-title");
        name.setTooltip(new Tooltip(d.name()));

        Label detail = new Label(moduleDescription(d));
        detail.setWrapText(true);
        detail.setTextOverrun(OverrunStyle.ELLIPSIS);
        detail.setMinHeight(DESC_H); detail.setPrefHeight(DESC_H); detail.setMaxHeight(DESC_H);
        detail.setMaxWidth(CARD_W - (compactUi ? 24 : 28));
        detail.getStyleClass().add("home-card-description");
        // The tooltip repeats the full description, because the label may cut it with an ellipsis.
        detail.setTooltip(new Tooltip(moduleDescription(d)));

        boolean installed = manager.isInstalled(d.id());
        // A module counts as enabled only when it is installed and either needs no license or its
        // license code is enabled. An installed licensed module without a valid license is locked.
        boolean enabled = installed && (!d.licenseRequired() || license.isEnabled(d.licenseCode()));
        String status;
        // Three states: not installed, active, or installed but locked with the license service's
        // status for its code.
        if (!installed) status = "○ NO INSTALADO";
        else if (enabled) status = "✓ ACTIVO";
        else status = "🔒 " + license.moduleStatus(d.licenseCode());
        Label statusLabel = new Label(status);
        statusLabel.setMinHeight(STATUS_H); statusLabel.setPrefHeight(STATUS_H); statusLabel.setMaxHeight(STATUS_H);
        statusLabel.setMaxWidth(CARD_W - (compactUi ? 24 : 28));
        statusLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        statusLabel.getStyleClass().add("home-card-status");
        statusLabel.setTooltip(new Tooltip(!installed ? "Módulo no instalado"
                : (enabled ? "Módulo activo" : "Módulo instalado, pendiente de licencia")));

        // The validity line shows an expiry date only for enabled modules that require a license.
        // Enabled modules without a license requirement get an empty line, which still keeps its
        // fixed height.
        String validityText;
        if (!installed) validityText = "Disponible";
        else if (enabled && d.licenseRequired()) validityText = "Vigente hasta " + license.moduleExpirationDateText(d.licenseCode());
        else if (!enabled) validityText = "Instalado";
        else validityText = "";
        Label validity = new Label(validityText);
        validity.setMinHeight(VALIDITY_H); validity.setPrefHeight(VALIDITY_H); validity.setMaxHeight(VALIDITY_H);
        validity.setMaxWidth(CARD_W - (compactUi ? 24 : 28));
        validity.setTextOverrun(OverrunStyle.ELLIPSIS);
        validity.getStyleClass().add("home-card-validity");

        VBox body = new VBox(compactUi ? 3 : 4, icon, name, detail, statusLabel, validity);
        body.setAlignment(Pos.TOP_LEFT);
        body.setFillWidth(true);
        BorderPane.setAlignment(body, Pos.TOP_LEFT);
        card.setCenter(body);

        // Shows the installed version when present; otherwise it shows the version listed in the
        // catalog.
        String versionText = "v" + (installed ? manager.installedVersion(d.id()) : d.version());
        Label version = new Label(versionText);
        version.getStyleClass().add("home-card-version");
        Button go = new Button("➜");
        go.getStyleClass().add("home-card-open");
        go.setMinSize(ICON_SIZE, ICON_SIZE);
        go.setPrefSize(ICON_SIZE, ICON_SIZE);
        go.setMaxSize(ICON_SIZE, ICON_SIZE);
        // The arrow button runs the same openModule chain as the sidebar button, including all
        // license and installation checks.
        go.setOnAction(event -> openModule(d));
        Region space = new Region(); HBox.setHgrow(space, Priority.ALWAYS);
        HBox bottom = new HBox(8, version, space, go); bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setMinHeight(FOOTER_H); bottom.setPrefHeight(FOOTER_H); bottom.setMaxHeight(FOOTER_H);
        bottom.getStyleClass().add("home-card-footer");
        BorderPane.setAlignment(bottom, Pos.BOTTOM_CENTER);
        card.setBottom(bottom);

        return card;
    }


    /**
     * Forces the light theme class: any dark class is removed and the light class is added only if
     * absent.
     */
    private void installSystemThemeBinding() {
        getStyleClass().remove("theme-dark");
        if (!getStyleClass().contains("theme-light")) getStyleClass().add("theme-light");
    }

    /**
     * Makes sure the documents module is open, then selects a tab in its view. The second id check
     * stops here when openModule refused or failed, for example when the module is locked. The tab
     * switch only happens when the first child of content is a TabPane with more than tabIndex
     * tabs.
     */
    private void openDocumentsTab(ModuleDescriptor descriptor, int tabIndex) {
        if (!descriptor.id().equalsIgnoreCase(activeModuleId) || activeProvider == null) {
            openModule(descriptor);
        }
        if (!descriptor.id().equalsIgnoreCase(activeModuleId)) return;
        if (!content.getChildren().isEmpty() && content.getChildren().get(0) instanceof TabPane tabs
                && tabs.getTabs().size() > tabIndex) {
            tabs.getSelectionModel().select(tabIndex);
        }
    }


    /**
     * Early exits happen in this order: null descriptor, module already open with a live provider,
     * current module refuses to leave, not installed, license disabled, no provider. Each of the
     * last three shows its own status page. The license is refreshed just before the check, so a
     * license installed moments ago is seen.
     */
    private void openModule(ModuleDescriptor d) {
        if (d == null) return;
        // Reopening the module already on screen does nothing. After a failed open the provider is
        // null, so a second click retries.
        if (d.id().equalsIgnoreCase(activeModuleId) && activeProvider != null) return;
        if (!canLeaveCurrentModule()) return;
        if (!manager.isInstalled(d.id())) { showNotInstalled(d); return; }
        license.refresh();
        if (d.licenseRequired() && !license.isEnabled(d.licenseCode())) { showModuleLocked(d); return; }
        Optional<PritelorModuleProvider> provider = runtime.provider(d.id());
        if (provider.isEmpty()) { showInvalidInstallation(d); return; }
        // The previous module is released only after every check has passed. A refused navigation
        // therefore leaves the old view in place.
        releaseActiveModule();
        activeModuleId = d.id();
        activeProvider = provider.get();
        try {
            // The view is created before onOpen is called. If either throws, the provider is
            // dropped and an error alert appears; activeModuleId keeps the new id.
            Node view = activeProvider.createView(stage);
            activeProvider.onOpen();
            setModuleVersion(activeProvider.name(), activeProvider.version());
            setContent(view); updateModuleButtons();
        } catch (Exception ex) {
            activeProvider = null;
            moduleError(d.name(), ex);
        }
    }

    /**
     * Status page for a catalog module whose files are missing. It sets activeModuleId so the
     * sidebar highlights the entry, and its text changes depending on whether the license code is
     * already enabled.
     */
    private void showNotInstalled(ModuleDescriptor d) {
        releaseActiveModule(); activeModuleId = d.id();
        setModuleVersion(d.name(), d.version());
        VBox page = new VBox(16); page.setPadding(new Insets(32));
        Label h = new Label("Módulo no instalado"); h.getStyleClass().add("page-title");
        boolean entitled = license.isEnabled(d.licenseCode());
        Label intro = new Label(d.name() + " forma parte del catálogo de Gestión 360, pero sus archivos no están instalados en este equipo.");
        intro.setWrapText(true); intro.getStyleClass().add("page-subtitle");
        VBox panel = info("Estado comercial", entitled
                ? "✓ Este equipo ya tiene una licencia vigente para el módulo. Ejecute el instalador comercial de " + d.name() + " y reinicie Gestión 360."
                : "El módulo puede instalarse ahora o posteriormente. La instalación no concede licencia; PRITELOR habilita el derecho comercial de forma independiente.");
        page.getChildren().addAll(h, intro, panel);
        setContent(page); updateModuleButtons();
    }

    /**
     * Status page for an installed module without a valid license. It shows the installation id in
     * a read-only field and a button that opens the license dialog.
     */
    private void showModuleLocked(ModuleDescriptor d) {
        releaseActiveModule(); activeModuleId = d.id();
        setModuleVersion(d.name(), manager.installedVersion(d.id()));
        VBox page = new VBox(18); page.setPadding(new Insets(32));
        Label h = new Label("Activación requerida"); h.getStyleClass().add("page-title");
        Label intro = new Label(d.name() + " está instalado, pero este computador no tiene una licencia vigente que autorice su uso.");
        intro.setWrapText(true); intro.getStyleClass().add("page-subtitle");
        VBox panel = new VBox(10); panel.setPadding(new Insets(18)); panel.getStyleClass().add("info-panel");
        Label idTitle = new Label("INSTALLATION ID"); idTitle.getStyleClass().add("eyebrow");
        TextField id = new TextField(license.installationId()); id.setEditable(false);
        Label status = new Label("Estado: " + license.moduleStatus(d.licenseCode()) + " · " + license.moduleValidityText(d.licenseCode()));
        Button activate = new Button("Instalar / ampliar licencia PRITELOR"); activate.getStyleClass().add("primary-button");
        activate.setOnAction(event -> openLicense());
        panel.getChildren().addAll(idTitle, id, status, activate);
        page.getChildren().addAll(h, intro, panel);
        setContent(page); updateModuleButtons();
    }

    /**
     * Shown when the module is installed but the runtime returned no provider for its id.
     */
    private void showInvalidInstallation(ModuleDescriptor d) {
        releaseActiveModule(); activeModuleId = d.id();
        setModuleVersion(d.name(), manager.installedVersion(d.id()));
        VBox page = new VBox(16); page.setPadding(new Insets(32));
        Label h = new Label("Módulo temporalmente no disponible"); h.getStyleClass().add("page-title");
        Label txt = new Label("Gestión 360 detectó " + d.name() + ", pero no pudo abrirlo correctamente. Reintente la operación. Si el problema continúa, use Licencia y módulos para reinstalar o actualizar el módulo.");
        txt.setWrapText(true); page.getChildren().addAll(h, txt);
        setContent(page); updateModuleButtons();
    }

    /**
     * Builds a one-line status: not installed, installed without a license requirement, active
     * with validity text, or locked with the license status.
     */
    private String statusText(ModuleDescriptor d) {
        boolean installed = manager.isInstalled(d.id());
        if (!installed) return "○ NO INSTALADO";
        if (!d.licenseRequired()) return "✓ INSTALADO";
        if (license.isEnabled(d.licenseCode())) return "✓ INSTALADO · ACTIVO · " + license.moduleValidityText(d.licenseCode());
        return "🔒 INSTALADO · " + license.moduleStatus(d.licenseCode());
    }

    /**
     * Recomputes every navigation highlight from activeModuleId. An empty id highlights home; a
     * "SYSTEM_" id highlights the system menu. Each module button is highlighted when its id
     * matches ignoring case, and its text is rebuilt with a badge: a circle when not installed, a
     * lock when its license code is disabled, nothing otherwise.
     */
    private void updateModuleButtons() {
        setNavActive(homeButton, activeModuleId.isBlank());
        if (systemMenu != null) {
            boolean active = activeModuleId.startsWith("SYSTEM_");
            if (active && !systemMenu.getStyleClass().contains("nav-button-active")) systemMenu.getStyleClass().add("nav-button-active");
            else if (!active) systemMenu.getStyleClass().remove("nav-button-active");
        }
        for (ModuleDescriptor d : ModuleCatalog.mainMenu()) {
            Button b = moduleButtons.get(d.id());
            if (b == null) continue;
            String badge = !manager.isInstalled(d.id()) ? "  ○"
                    : (license.isEnabled(d.licenseCode()) ? ""
                            : "  🔒");
            b.setText(d.name() + badge + "  ▸");
            setNavActive(b, d.id().equalsIgnoreCase(activeModuleId));
        }
    }

    private void showModuleManager() { showModuleManager(false); }

    /**
     * The release runs while activeModuleId still holds the previous page. Coming from another
     * system page therefore discards the cached pane and builds a new one, while coming from home
     * or a module reuses it after a refresh.
     */
    private void showModuleManager(boolean backupsOnly) {
        if (!canLeaveCurrentModule()) return;
        releaseActiveModule(); activeModuleId = backupsOnly ? "SYSTEM_BACKUPS" : "SYSTEM_LICENSES";
        // The pane receives the shared license service and a callback that opens the same license
        // dialog used elsewhere.
        if (moduleManagerPane == null) moduleManagerPane = new ModuleManagerPane(stage, license, this::openLicense);
        else moduleManagerPane.refresh();
        moduleManagerPane.showSection(backupsOnly ? ModuleManagerPane.Section.BACKUPS : ModuleManagerPane.Section.LICENSES);
        ScrollPane scroll = new ScrollPane(moduleManagerPane); scroll.setFitToWidth(true); scroll.setPannable(true);
        setContent(scroll); updateModuleButtons();
    }

    /**
     * Builds the common frame for system pages, a title and a wrapped subtitle; callers add their
     * own panels below.
     */
    private VBox systemPage(String title, String description) {
        VBox page = new VBox(16); page.setPadding(new Insets(26)); page.setFillWidth(true);
        Label h = new Label(title); h.getStyleClass().add("page-title");
        Label p = new Label(description); p.getStyleClass().add("page-subtitle"); p.setWrapText(true);
        page.getChildren().addAll(h, p);
        return page;
    }

    /**
     * Shared exit for system pages: it honours the leave check, releases the active module,
     * records the "SYSTEM_" id and shows the page in a vertical-only scroll pane. The caller
     * builds the page first, so a refused navigation throws that page away.
     */
    private void showSystemPage(String id, VBox page) {
        if (!canLeaveCurrentModule()) return;
        releaseActiveModule(); activeModuleId = id;
        ScrollPane scroll = new ScrollPane(page); scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); setContent(scroll); updateModuleButtons();
    }

    /**
     * Puts new instances of the appearance and density menus on a page. They read and write the
     * same preferences as the other copies, so a choice made here is stored and applied in the
     * same way.
     */
    private void showAppearanceSettings() {
        VBox page = systemPage("Apariencia y visualización", "Configure la escala, los colores y la distribución sin modificar datos ni módulos.");
        VBox controls = new VBox(16); controls.setPadding(new Insets(20)); controls.getStyleClass().add("info-panel");
        Label zoomTitle = new Label("Zoom de la interfaz y de ventanas auxiliares"); zoomTitle.getStyleClass().add("section-title");
        Label themeTitle = new Label("Tema actual (verde) o clásico 2.2.6"); themeTitle.getStyleClass().add("section-title");
        Label density = new Label("Distribución de controles"); density.getStyleClass().add("section-title");
        controls.getChildren().addAll(zoomTitle, appearanceMenu(), density, densityMenu());
        page.getChildren().add(controls);
        showSystemPage("SYSTEM_APPEARANCE", page);
    }

    /**
     * Support page with fixed contact texts. The mail and chat buttons go through openUri, and the
     * website button goes through openWebsite.
     */
    private void showSupport() {
        VBox page = systemPage("Ayuda y soporte", "¿Necesita asistencia con GESTIÓN 360? Comuníquese con nuestro equipo de soporte PRITELOR.");
        VBox card = new VBox(14); card.setPadding(new Insets(20)); card.getStyleClass().add("info-panel");
        Label h = new Label("Canales de atención"); h.getStyleClass().add("section-title");
        Label email = new Label("Correo: info@soporte.example");
        Label phone = new Label("WhatsApp / Teléfono: +000 0 0000 0000");
        Label web = new Label("Sitio web: www.soporte.example");
        Button mail = new Button("Escribir por correo"); mail.getStyleClass().add("secondary-button");
        mail.setOnAction(event -> openUri("mailto:info@soporte.example"));
        Button chat = new Button("Contactar por WhatsApp"); chat.getStyleClass().add("primary-button");
        chat.setOnAction(event -> openUri("https://wa.me/000000000000"));
        Button site = new Button("Visitar sitio web"); site.getStyleClass().add("secondary-button");
        site.setOnAction(event -> openWebsite());
        HBox actions = new HBox(10, chat, mail, site); actions.setAlignment(Pos.CENTER_LEFT); actions.setFillHeight(true);
        card.getChildren().addAll(h, email, phone, web, actions);
        page.getChildren().add(card); showSystemPage("SYSTEM_SUPPORT", page);
    }

    /**
     * About page: banner image above a two-by-two grid of product version, license status,
     * installation id with a copy button, and contact details.
     */
    private void showAbout() {
        VBox page = systemPage("Acerca de PRITELOR GESTIÓN 360", "Información de producto, instalación, licencia y soporte técnico.");
        ImageView hero = image("/com/pritelor/taxengine/assets/pritelor_home_hero.png", 980, 270); hero.setSmooth(true); hero.setPreserveRatio(true);
        StackPane heroBox = new StackPane(hero); heroBox.getStyleClass().add("info-panel");
        VBox v = new VBox(10); v.getStyleClass().add("info-panel"); v.setPadding(new Insets(20));
        Label t = new Label("Versión"); t.getStyleClass().add("section-title");
        v.getChildren().addAll(t, new Label("PRITELOR GESTIÓN 360"), new Label("Core 2.2.19"), new Label("Soluciones Corporativas en Gestión, Tecnología y Talento"));
        VBox l = new VBox(10); l.getStyleClass().add("info-panel"); l.setPadding(new Insets(20));
        Label lt = new Label("Licencia"); lt.getStyleClass().add("section-title");
        Label licenseStatus = new Label(license.statusText()); licenseStatus.setWrapText(true);
        l.getChildren().addAll(lt, licenseStatus, new Label("Vigencia: por módulo"));
        VBox i = new VBox(10); i.getStyleClass().add("info-panel"); i.setPadding(new Insets(20));
        Label idt = new Label("Installation ID"); idt.getStyleClass().add("section-title");
        TextField id = new TextField(license.installationId()); id.setEditable(false); id.setFocusTraversable(false);
        Button copy = new Button("Copiar identificador"); copy.getStyleClass().add("secondary-button");
        // Copies the id straight from the license service instead of from the read-only field.
        copy.setOnAction(event -> { ClipboardContent data = new ClipboardContent(); data.putString(license.installationId()); Clipboard.getSystemClipboard().setContent(data); });
        i.getChildren().addAll(idt, id, copy);
        VBox contact = new VBox(10); contact.getStyleClass().add("info-panel"); contact.setPadding(new Insets(20));
        Label ct = new Label("Contacto / Soporte"); ct.getStyleClass().add("section-title");
        Button contactSupport = new Button("Abrir Ayuda y soporte"); contactSupport.getStyleClass().add("secondary-button");
        contactSupport.setOnAction(event -> showSupport());
        contact.getChildren().addAll(ct, new Label("info@soporte.example"), new Label("+000 0 0000 0000"), new Label("www.soporte.example"), contactSupport);
        // Two columns at 50% each keep the four panels the same width at any window size.
        GridPane grid = new GridPane(); grid.setHgap(14); grid.setVgap(14);
        ColumnConstraints c1 = new ColumnConstraints(); c1.setPercentWidth(50);
        ColumnConstraints c2 = new ColumnConstraints(); c2.setPercentWidth(50);
        grid.getColumnConstraints().addAll(c1, c2);
        grid.add(v, 0, 0); grid.add(l, 1, 0); grid.add(i, 0, 1); grid.add(contact, 1, 1);
        page.getChildren().addAll(heroBox, grid);
        showSystemPage("SYSTEM_ABOUT", page);
    }

    /**
     * Opens a link in three steps. A mailto URI goes to the desktop mail handler when supported,
     * any URI goes to the browser when supported, and otherwise an OS command is picked from the
     * os.name property.
     */
    private void openUri(String uriText) {
        try {
            URI uri = URI.create(uriText);
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if ("mailto".equalsIgnoreCase(uri.getScheme()) && desktop.isSupported(Desktop.Action.MAIL)) {
                    desktop.mail(uri);
                    return;
                }
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                    return;
                }
            }
            // The os.name value is lowercased with the root locale, so the "win" and "mac" checks
            // do not depend on the user's locale.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", uri.toString()).start();
            else new ProcessBuilder("xdg-open", uri.toString()).start();
        } catch (Exception ex) {
            Alert a = new Alert(Alert.AlertType.INFORMATION, "No se pudo abrir el enlace. Puede usar: " + uriText, ButtonType.OK);
            a.initOwner(stage); a.showAndWait();
        }
    }

    public void promptForLicenseIfNeeded() {
    }

    /**
     * Opens the license dialog modally. Its callback refreshes the license UI without navigating
     * away from the current page.
     */
    private void openLicense() {
        LicenseDialog d = new LicenseDialog(stage, license, () -> refreshLicenseUi(false)); d.showAndWait();
    }

    /**
     * Re-reads the license state and then updates every part that shows it: the pill, the sidebar
     * badges and the cached manager pane. It shows home only when asked to.
     */
    private void refreshLicenseUi(boolean showHomePage) {
        license.refresh();
        if (licenseButton != null) licenseButton.setText(license.statusText());
        updateModuleButtons();
        if (moduleManagerPane != null) moduleManagerPane.refresh();
        if (showHomePage) showHome();
    }

    /**
     * Nothing open means navigation is always allowed. Otherwise the provider decides, and an
     * exception from it counts as a refusal after an error alert, so unsaved work is not dropped
     * silently.
     */
    private boolean canLeaveCurrentModule() {
        if (activeProvider == null) return true;
        try {
            return activeProvider.canNavigateAway();
        } catch (Exception ex) {
            Alert warning = new Alert(Alert.AlertType.ERROR,
                    "No fue posible confirmar el guardado del módulo actual. Se canceló la navegación para proteger su trabajo.",
                    ButtonType.OK);
            warning.initOwner(stage); warning.showAndWait();
            return false;
        }
    }

    /**
     * Clears the centre first and then lets the provider free its data. A throwing release is
     * ignored, so navigation still goes on, and the provider reference is dropped either way.
     */
    private void releaseActiveModule() {
        content.getChildren().clear();
        if (activeProvider != null) {
            try { activeProvider.releaseHeavyData(); } catch (Exception ignored) {}
            activeProvider = null;
        }
        // Decided from the id that is still current, so the cached manager pane is discarded only
        // when the page being left is a system page.
        if (activeModuleId.startsWith("SYSTEM_")) moduleManagerPane = null;
    }

    /**
     * setAll replaces every child, which keeps the one-page rule of the content pane.
     */
    private void setContent(Node n) { content.getChildren().setAll(n); }

    /**
     * Does nothing while the footer labels do not exist. A null or blank name shows the product
     * name. The home and "Licencia y módulos" screens hide the version line, and a missing version
     * shows a dash.
     */
    private void setModuleVersion(String moduleName, String moduleVersion) {
        if (moduleNameLabel == null || moduleVersionLabel == null) {
            return;
        }
        String cleanName = moduleName == null || moduleName.isBlank()
                ? "PRITELOR GESTIÓN 360"
                : moduleName;
        moduleNameLabel.setText(cleanName);
        boolean coreScreen = "Inicio".equalsIgnoreCase(cleanName)
                || "Licencia y módulos".equalsIgnoreCase(cleanName);
        moduleVersionLabel.setText(coreScreen ? "" : "Versión " + (moduleVersion == null || moduleVersion.isBlank() ? "—" : moduleVersion));
        // The version line is managed and visible only when it has text, so a hidden line leaves
        // no empty space under the module name.
        moduleVersionLabel.setManaged(!moduleVersionLabel.getText().isBlank());
        moduleVersionLabel.setVisible(!moduleVersionLabel.getText().isBlank());
    }

    /**
     * Adds the active class only when missing, so repeated updates never stack it; null buttons
     * are ignored.
     */
    private void setNavActive(Button b, boolean active) {
        if (b == null) return;
        if (active) {
            if (!b.getStyleClass().contains("nav-button-active")) b.getStyleClass().add("nav-button-active");
        } else {
            b.getStyleClass().remove("nav-button-active");
        }
    }


    /**
     * Every navigation button gets the same arrow suffix and stretches to the sidebar width.
     * updateModuleButtons later rebuilds this text with the same suffix.
     */
    private Button groupButton(String text, Runnable action) {
        Button b = new Button(text + "  ▸"); b.setMaxWidth(Double.MAX_VALUE); b.getStyleClass().addAll("nav-button", "nav-group-button");
        b.setOnAction(event -> action.run()); return b;
    }

    private Node moduleIcon(String moduleId, double size) {
        return moduleIcon(moduleId, size, Color.WHITE);
    }

    /**
     * Path data is drawn in a 24-unit box and scaled to the requested size, for example 18/24 =
     * 0.75. Unknown ids get a plain square. The wrapper has min, preferred and max set to the same
     * size, so the layout reserves the requested square even though scaling does not change layout
     * bounds.
     */
    private Node moduleIcon(String moduleId, double size, Color color) {
        String path = switch (moduleId) {
            case "HOME" -> "M3 10.5 12 3l9 7.5V21h-6v-6H9v6H3z";
            case "PRITELOR-DOCUMENTOS" -> "M6 2h9l5 5v15H6zm8 2v5h5M9 13h8M9 17h8";
            case "PRITELOR-ATS" -> "M6 2h9l5 5v15H6zm8 2v5h5M9 13h8M9 17h5";
            case "PRITELOR-UTILITARIOS-TRIBUTARIOS" -> "M5 2h14v20H5zm3 3h8v4H8zm0 7h2v2H8zm3 0h2v2h-2zm3 0h2v2h-2zM8 16h2v2H8zm3 0h2v2h-2zm3 0h2v2h-2z";
            case "PRITELOR-SCVS" -> "M4 22V8l5-3v17zm6 0V2l6 3v17zm7 0V10l4 2v10z";
            case "PRITELOR-GESTION-LABORAL" -> "M16 11c1.7 0 3-1.3 3-3s-1.3-3-3-3-3 1.3-3 3 1.3 3 3 3zM8 11c1.7 0 3-1.3 3-3S9.7 5 8 5 5 6.3 5 8s1.3 3 3 3zm8 2c-2 0-6 1-6 3v4h12v-4c0-2-4-3-6-3zM8 13c-2.3 0-6 1.1-6 3.2V20h6v-4c0-1.1.5-2.1 1.4-2.8-.5-.1-1-.2-1.4-.2z";
            case "PRITELOR-UTILITARIOS-LABORALES" -> "M14.7 6.3a5 5 0 0 0-6.4 6.4L3 18l3 3 5.3-5.3a5 5 0 0 0 6.4-6.4l-3 3-3-3zM18 2l4 4-3 3-4-4z";
            case "KEY" -> "M7 14a5 5 0 1 1 4.6-7H22v4h-2v3h-3v3h-5.4A5 5 0 0 1 7 14zm0-2a2 2 0 1 0 0 4 2 2 0 0 0 0-4z";
            default -> "M5 5h14v14H5z";
        };
        SVGPath svg = new SVGPath(); svg.setContent(path); svg.setFill(color); svg.setStroke(color);
        // Only the documents and ATS glyphs get a 1.2 stroke; every other glyph is drawn with fill
        // only.
        svg.setStrokeWidth(moduleId.equals("PRITELOR-DOCUMENTOS") || moduleId.equals("PRITELOR-ATS") ? 1.2 : 0);
        double scale = size / 24.0; svg.setScaleX(scale); svg.setScaleY(scale);
        StackPane box = new StackPane(svg); box.setMinSize(size, size); box.setPrefSize(size, size); box.setMaxSize(size, size); return box;
    }

    /**
     * Fixed descriptions for known ids; any other module falls back to its catalog category.
     */
    private String moduleDescription(ModuleDescriptor d) {
        return switch (d.id()) {
            case "PRITELOR-DOCUMENTOS" -> "Gestión y análisis de comprobantes electrónicos.";
            case "PRITELOR-ATS" -> "Preparación, validación y generación del ATS.";
            case "PRITELOR-UTILITARIOS-TRIBUTARIOS" -> "Herramientas para facilitar el cumplimiento tributario.";
            case "PRITELOR-SCVS" -> "Presentación y seguimiento de información societaria.";
            case "PRITELOR-GESTION-LABORAL" -> "Nómina, novedades y reportes laborales.";
            case "PRITELOR-UTILITARIOS-LABORALES" -> "Herramientas complementarias para tu equipo.";
            default -> d.category();
        };
    }

    /**
     * Builds a titled info panel with wrapped body text; the not-installed page uses it for its
     * commercial status message.
     */
    private VBox info(String title, String body) {
        VBox v = new VBox(8); v.setPadding(new Insets(18)); v.getStyleClass().add("info-panel");
        Label t = new Label(title); t.getStyleClass().add("section-title"); Label x = new Label(body); x.setWrapText(true);
        v.getChildren().addAll(t, x); return v;
    }

    /**
     * Error alert for a failed module open. The detail line uses the exception message, or the
     * exception's simple class name when the message is null. The app stylesheet is added only
     * when the resource exists.
     */
    private void moduleError(String name, Exception ex) {
        Alert a = new Alert(Alert.AlertType.ERROR, "No se pudo abrir " + name + ". Reintente la operación y, si el problema continúa, revise el módulo desde Licencia y módulos.\n\nDetalle: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()), ButtonType.OK);
        a.initOwner(stage); a.setHeaderText("Módulo temporalmente no disponible");
        URL css = Gestion360Workspace.class.getResource("/com/pritelor/taxengine/app.css");
        if (css != null) a.getDialogPane().getStylesheets().add(css.toExternalForm());
        a.showAndWait();
    }

    private void openWebsite() { openUri("https://www.soporte.example"); }

    /**
     * Loads a classpath image scaled down to fit w×h with preserved ratio and smoothing. If
     * building the image throws, an empty view with the same fit size is returned instead, so the
     * surrounding layout keeps its shape.
     */
    private ImageView image(String path, double w, double h) {
        try {
            ImageView v = new ImageView(new Image(getClass().getResourceAsStream(path), w, h, true, true));
            v.setPreserveRatio(true); v.setFitWidth(w); v.setFitHeight(h); v.setSmooth(true);
            return v;
        } catch (Exception e) { ImageView empty = new ImageView(); empty.setFitWidth(w); empty.setFitHeight(h); return empty; }
    }

    /**
     * Lets the caller closing the window ask the open module first; a false result means close
     * should be cancelled.
     */
    public boolean confirmClose() { return canLeaveCurrentModule(); }

    /**
     * Releases the current module and then closes the runtime that provided it.
     */
    public void shutdown() { releaseActiveModule(); runtime.close(); }
}

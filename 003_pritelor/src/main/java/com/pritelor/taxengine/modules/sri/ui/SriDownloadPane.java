/*
 * Builds a JavaFX page with three stacked sections: company profiles, an annual tax calendar and
 * workflow shortcuts. Profiles come from SriCompanyRepository and fill a combo box, and choosing
 * one copies its RUC and name into the form fields. The calendar is rebuilt from the RUC field's
 * text and the selected year whenever either changes. The updatingSelection flag brackets every
 * programmatic change to the combo, so its action handler does not reload the fields while the
 * code is already setting them. The workflow buttons delegate to SriPortalService, the desktop
 * browser and a caller-supplied reader action.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.core.settings.TaxPeriodPolicy;
import com.pritelor.taxengine.modules.sri.browser.SriPortalService;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository.Company;

import java.awt.Desktop;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Self-contained page: it creates its own repository and portal service, so every instance reads
 * the shared company store independently and can be refreshed from outside through
 * refreshSharedCompanies.
 */
public final class SriDownloadPane extends VBox {
    /**
     * Used only as the owner of the confirmation and error dialogs, so they stay attached to the
     * calling window.
     */
    private final Stage ownerStage;
    private final SriCompanyRepository companyRepository = new SriCompanyRepository();
    private final SriPortalService portalService = new SriPortalService();

    private final ComboBox<Company> companyCombo = new ComboBox<>();
    private final TextField rucField = new TextField();
    private final TextField nameField = new TextField();
    private final Label statusLabel = new Label("Seleccione o registre una empresa para comenzar.");
    private final Label calendarHintLabel = new Label("Seleccione una empresa con RUC para calcular el calendario.");
    private final ComboBox<Integer> yearCombo = new ComboBox<>();
    private final VBox calendarBox = new VBox(8);
    /**
     * Re-entrancy guard. It is true while code sets the combo value, so the combo's action handler
     * returns early instead of overwriting the fields or rebuilding twice.
     */
    private boolean updatingSelection;

    /**
     * openReaderAction is stored only inside the reader button's handler and runs on each click; a
     * null value would only fail when that button is pressed.
     */
    public SriDownloadPane(Stage ownerStage, Runnable openReaderAction) {
        this.ownerStage = ownerStage;
        setSpacing(18);
        setPadding(new Insets(28));

        Label title = new Label("Empresas y gestión SRI");
        title.getStyleClass().addAll("page-title", "sri-compact-page-title");
        Label subtitle = new Label("Gestione sus empresas de forma simple y ordenada. Aquí puede revisar su información principal y preparar el trabajo tributario de cada contribuyente.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        // The sections are built before configureControls runs, so the shared controls they place
        // are styled and wired after being added. Ordering does not matter for JavaFX properties.
        getChildren().addAll(title, subtitle, buildCompanySection(), buildCalendarSection(), buildWorkflowSection(openReaderAction));
        configureControls();
        // Loading runs last because it clears fields and rebuilds the calendar, which needs the
        // year combo to already hold its default value.
        reloadCompanies();
    }

    private void configureControls() {
        companyCombo.setPrefWidth(460);
        companyCombo.setPromptText("Seleccione una empresa registrada");
        companyCombo.setOnAction(event -> onCompanySelected());
        rucField.setPromptText("RUC / identificación");
        nameField.setPromptText("Razón social / nombre");
        calendarHintLabel.setWrapText(true);
        calendarHintLabel.getStyleClass().add("muted");
        // The year list and default come from TaxPeriodPolicy. If the current year were missing
        // from that list, the combo would still show it as its value.
        int defaultYear = TaxPeriodPolicy.currentYear();
        yearCombo.getItems().setAll(TaxPeriodPolicy.selectableYears());
        yearCombo.setValue(defaultYear);
        // Changing the year only redraws the calendar; the company fields are untouched.
        yearCombo.setOnAction(event -> rebuildCalendar());
        yearCombo.setPrefWidth(110);
        calendarBox.setFillWidth(true);
    }

    private Node buildCompanySection() {
        VBox box = createSectionBox();
        Label title = createSectionTitle("1. Empresa / perfil SRI");
        GridPane form = createFormGrid();
        form.add(new Label("Empresa registrada"), 0, 0);
        // The combo and the name field span two columns, while the RUC field uses one, leaving the
        // third column empty beside it.
        form.add(companyCombo, 1, 0, 2, 1);
        form.add(new Label("RUC / identificación"), 0, 1);
        form.add(rucField, 1, 1);
        form.add(new Label("Nombre / razón social"), 0, 2);
        form.add(nameField, 1, 2, 2, 1);

        Button newButton = secondaryButton("Nueva empresa");
        newButton.setOnAction(event -> startNewCompany());
        Button saveButton = primaryButton("Guardar / actualizar empresa");
        saveButton.setOnAction(event -> saveCompany());
        Button refreshButton = secondaryButton("Refrescar empresas");
        refreshButton.setOnAction(event -> reloadCompanies());
        Button removeButton = dangerButton("Quitar del listado");
        removeButton.setOnAction(event -> removeCompany());

        HBox buttons = new HBox(10, newButton, saveButton, refreshButton, removeButton);
        buttons.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(title, form, buttons);
        return box;
    }

    private Node buildCalendarSection() {
        VBox box = createSectionBox();
        Label title = createSectionTitle("2. Calendario tributario anual");
        Label note = new Label("Consulte sus obligaciones del año de forma ordenada por trimestres. Las fechas son referenciales y pueden variar según RUC, feriados o disposiciones especiales.");
        note.setWrapText(true);
        note.getStyleClass().add("muted");

        Button expandAll = secondaryButton("Expandir todo");
        expandAll.setOnAction(event -> setAllPanesExpanded(true));
        Button collapseAll = secondaryButton("Contraer todo");
        collapseAll.setOnAction(event -> setAllPanesExpanded(false));
        HBox controls = new HBox(10, new Label("Período fiscal"), yearCombo, expandAll, collapseAll);
        controls.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(title, note, controls, calendarHintLabel, calendarBox);
        return box;
    }

    /**
     * Acts only on TitledPane children, which are the four quarter panes added by rebuildCalendar,
     * so the expand and collapse buttons do nothing while no valid RUC is entered.
     */
    private void setAllPanesExpanded(boolean expanded) {
        for (Node node : calendarBox.getChildren()) {
            if (node instanceof TitledPane pane) {
                pane.setExpanded(expanded);
            }
        }
    }

    private Node buildWorkflowSection(Runnable openReaderAction) {
        VBox box = createSectionBox();
        Label title = createSectionTitle("Flujo de trabajo");
        FlowPane actions = new FlowPane(10, 8);
        Button openSri = primaryButton("Abrir SRI en Línea");
        openSri.setOnAction(event -> openSriPortal());
        Button openExtension = secondaryButton("Abrir extensión TRIBUTA SRI");
        openExtension.setOnAction(event -> openChromeWebStore());
        Button readerButton = secondaryButton("Lector XML/PDF y reportes");
        // The click is handed straight to the caller, so this pane has no knowledge of the reader
        // screen.
        readerButton.setOnAction(event -> openReaderAction.run());
        actions.getChildren().addAll(openSri, openExtension, readerButton);

        Label hint = new Label("El portal SRI se abre sin autocompletar usuario ni contraseña. El botón de la extensión abre su ficha oficial en Chrome Web Store.");
        hint.setWrapText(true);
        hint.getStyleClass().add("muted");
        statusLabel.setWrapText(true);
        statusLabel.getStyleClass().add("muted");
        box.getChildren().addAll(title, actions, hint, statusLabel);
        return box;
    }

    /**
     * Reloads the active companies and tries to keep the current selection by matching primaryId,
     * since the reloaded items are new objects. When no match exists, the selection, fields and
     * calendar are cleared.
     */
    private void reloadCompanies() {
        try {
            // The ID is captured before setAll replaces the items, because replacing them can
            // clear the combo's value.
            String selectedId = companyCombo.getValue() == null ? "" : companyCombo.getValue().primaryId();
            List<Company> companies = companyRepository.listActive();
            companyCombo.getItems().setAll(companies);
            // A blank or missing ID gives null. If a company was hidden or renamed to another ID,
            // it also yields null, and the form is then reset.
            Company selected = selectedId.isBlank() ? null : companies.stream().filter(c -> selectedId.equals(c.primaryId())).findFirst().orElse(null);
            if (selected != null) {
                // The guard is raised so that setValue does not re-enter onCompanySelected.
                // fillFromCompany rebuilds the calendar itself.
                updatingSelection = true;
                try {
                    companyCombo.setValue(selected);
                    fillFromCompany(selected);
                } finally {
                    updatingSelection = false;
                }
            } else {
                updatingSelection = true;
                try {
                    companyCombo.getSelectionModel().clearSelection();
                    companyCombo.setValue(null);
                    clearCompanyFields();
                    rebuildCalendar();
                } finally {
                    updatingSelection = false;
                }
            }
        } catch (Exception ex) {
            // Any repository failure leaves the previous items in place and only shows a dialog.
            showError("No fue posible cargar las empresas SRI: " + ex.getMessage());
        }
    }

    /** Refresca el selector de perfiles SRI desde la base compartida sin recrear el panel. */
    public void refreshSharedCompanies() {
        reloadCompanies();
    }

    /**
     * Handles user picks from the combo. A null value, for example after clearSelection, only
     * redraws the calendar from whatever text remains in the RUC field.
     */
    private void onCompanySelected() {
        if (updatingSelection) return;
        Company selected = companyCombo.getValue();
        if (selected == null) {
            rebuildCalendar();
            return;
        }
        // The guard is set around the fill, so any combo events fired during it are ignored.
        updatingSelection = true;
        try {
            fillFromCompany(selected);
        } finally {
            updatingSelection = false;
        }
    }

    /**
     * Copies the profile into the editable fields, reports it in the status line and redraws the
     * calendar from the new RUC. A null company changes nothing.
     */
    private void fillFromCompany(Company company) {
        if (company == null) return;
        rucField.setText(company.primaryId());
        nameField.setText(company.name());
        statusLabel.setText("Empresa seleccionada: " + company.name() + " · " + company.primaryId());
        rebuildCalendar();
    }

    /**
     * Clears the combo and both fields under the guard, so the cleared value does not trigger a
     * reload. Focus then moves to the RUC field for typing.
     */
    private void startNewCompany() {
        updatingSelection = true;
        try {
            companyCombo.getSelectionModel().clearSelection();
            companyCombo.setValue(null);
            clearCompanyFields();
            statusLabel.setText("Nueva empresa: ingrese RUC / identificación y razón social, luego pulse Guardar / actualizar empresa.");
            rucField.requestFocus();
        } finally {
            updatingSelection = false;
        }
    }

    /**
     * Saves whatever text is in the two fields. Validation and failures come from the repository,
     * and their message is shown in the error dialog.
     */
    private void saveCompany() {
        try {
            companyRepository.save(rucField.getText(), nameField.getText(), null);
            updatingSelection = true;
            try {
                // The value is cleared first, so reloadCompanies finds no ID to keep and resets
                // the form. The user then has to pick the saved company from the list, as the
                // status text says.
                companyCombo.setValue(null);
            } finally {
                updatingSelection = false;
            }
            reloadCompanies();
            statusLabel.setText("Empresa guardada correctamente. Selecciónela en la lista para iniciar el trabajo.");
            // Because reloadCompanies has already cleared the fields, this rebuild shows the
            // "needs a 13-digit RUC" hint rather than a calendar.
            rebuildCalendar();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Hides the selected company instead of deleting it, and only after the user confirms. Closing
     * the dialog without a choice counts as NO.
     */
    private void removeCompany() {
        Company selected = companyCombo.getValue();
        if (selected == null) {
            showError("Seleccione una empresa.");
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Se quitará del selector, pero no se borrará su historial documental.", ButtonType.YES, ButtonType.NO);
        confirm.initOwner(ownerStage);
        confirm.setHeaderText("Quitar empresa");
        // After hiding, the reload cannot find the hidden ID among the active companies, so the
        // form and calendar are reset.
        if (confirm.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
            companyRepository.hide(selected.primaryId());
            reloadCompanies();
        }
    }

    /**
     * The status text is only updated if the portal service returns without throwing; otherwise
     * the exception message goes to the error dialog.
     */
    private void openSriPortal() {
        try {
            portalService.openSriPortal();
            statusLabel.setText("SRI en Línea abierto en Google Chrome. El ingreso de credenciales se realiza manualmente en el portal.");
        } catch (Exception ex) {
            showError("No fue posible abrir SRI en Línea: " + ex.getMessage());
        }
    }

    /**
     * Opens the extension's store page through java.awt.Desktop when browsing is supported, and
     * otherwise through the platform's URL opener.
     */
    private void openChromeWebStore() {
        final String url = "https://chromewebstore.google.com/detail/tributa-documentos/" + SriPortalService.SRI_EXTENSION_ID + "?hl=es-419";
        try {
            URI uri = URI.create(url);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                // The fallback chooses rundll32's URL handler on any os.name containing "win", and
                // xdg-open everywhere else.
                boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("win");
                if (windows) new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                else new ProcessBuilder("xdg-open", url).start();
            }
            statusLabel.setText("Se abrió Chrome Web Store para instalar o actualizar la extensión TRIBUTA SRI.");
        } catch (Exception ex) {
            // ProcessBuilder.start only confirms that the process launched, so the success message
            // can appear even if the opener later fails. Any thrown error shows the address for
            // manual entry.
            showError("No se pudo abrir Chrome Web Store automáticamente. Ingrese esta dirección en su navegador: " + url);
        }
    }

    /**
     * Redraws the calendar from scratch on every call, so earlier panes and their expanded state
     * are discarded. Each of the four quarter panes starts collapsed.
     */
    private void rebuildCalendar() {
        calendarBox.getChildren().clear();
        // Non-digits are stripped, so spacing or dashes typed in the RUC field still count toward
        // the 13-digit check.
        String ruc = digitsOnly(rucField.getText());
        // If the year combo has no value, the current calendar year is used.
        int year = yearCombo.getValue() == null ? LocalDate.now().getYear() : yearCombo.getValue();
        // Any length other than 13 leaves calendarBox empty and only updates the hint. For
        // example, a 10-digit identification produces no panes.
        if (ruc.length() != 13) {
            calendarHintLabel.setText("Calendario " + year + " disponible al registrar un RUC ecuatoriano de 13 dígitos.");
            return;
        }
        // Index 8 is the ninth digit. For 1790012345001 it is '4', which gives base day 16 below.
        char ninthDigit = ruc.charAt(8);
        int baseDay = baseDayFor(ninthDigit);
        if (baseDay <= 0) {
            calendarHintLabel.setText("No fue posible determinar el noveno dígito del RUC.");
            return;
        }
        calendarHintLabel.setText("Calendario " + year + " · RUC " + ruc + " · noveno dígito " + ninthDigit + " · día base SRI " + baseDay + ".");

        String[] titles = {
                "1.er trimestre · ENERO – MARZO",
                "2.º trimestre · ABRIL – JUNIO",
                "3.er trimestre · JULIO – SEPTIEMBRE",
                "4.º trimestre · OCTUBRE – DICIEMBRE"
        };
        // quarter 0..3 maps to startMonth 1, 4, 7 and 10, and each quarter places its three months
        // in columns 0..2.
        for (int quarter = 0; quarter < 4; quarter++) {
            GridPane quarterGrid = new GridPane();
            quarterGrid.setHgap(12);
            quarterGrid.setVgap(12);
            // Three equal percentage columns make the month cards in every quarter the same width.
            for (int c = 0; c < 3; c++) {
                javafx.scene.layout.ColumnConstraints cc = new javafx.scene.layout.ColumnConstraints();
                cc.setPercentWidth(33.333);
                cc.setHgrow(Priority.ALWAYS);
                quarterGrid.getColumnConstraints().add(cc);
            }
            int startMonth = quarter * 3 + 1;
            for (int col = 0; col < 3; col++) {
                int monthValue = startMonth + col;
                YearMonth month = YearMonth.of(year, monthValue);
                // Every month uses the same base day, clamped to that month's length.
                LocalDate sriDate = dateOfMonth(month, baseDay);
                Node card = buildMonthCard(month, sriDate);
                quarterGrid.add(card, col, 0);
                GridPane.setHgrow(card, Priority.ALWAYS);
                GridPane.setVgrow(card, Priority.ALWAYS);
            }
            TitledPane pane = new TitledPane(titles[quarter], quarterGrid);
            // Animation is turned off, so the expand-all and collapse-all buttons change every
            // pane immediately.
            pane.setExpanded(false);
            pane.setAnimated(false);
            pane.setMaxWidth(Double.MAX_VALUE);
            calendarBox.getChildren().add(pane);
        }
    }

    private Node buildMonthCard(YearMonth month, LocalDate sriDate) {
        // The month name is localized and upper-cased with the es-EC locale, giving for example
        // "MARZO".
        String monthName = month.getMonth().getDisplayName(TextStyle.FULL, new Locale("es", "EC")).toUpperCase(new Locale("es", "EC"));
        Label titleLabel = new Label(monthName);
        titleLabel.getStyleClass().add("calendar-month-title");
        Label body = new Label(monthDescription(month.getYear(), month.getMonthValue(), sriDate));
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        body.getStyleClass().add("calendar-month-body");

        VBox card = new VBox(8, titleLabel, body);
        card.setPadding(new Insets(14));
        // The fixed minimum height keeps cards with short descriptions level with the longest ones
        // in the same row.
        card.setMinHeight(265);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("calendar-month-card");
        return card;
    }

    /**
     * Builds the card text as sections for each institution, separated by blank lines. The SRI
     * lines are shared by every month, followed by month-specific items from the switch, IESS for
     * every month, and municipal notes for months 1–3 and 5–6.
     */
    private String monthDescription(int year, int monthValue, LocalDate sriDate) {
        DateTimeFormatter full = DateTimeFormatter.ofPattern("dd/MM/yyyy", new Locale("es", "EC"));
        // Only a note is added when the date falls on a weekend. The date itself is not moved.
        String sriDateText = sriDate.getDayOfWeek() == DayOfWeek.SATURDAY || sriDate.getDayOfWeek() == DayOfWeek.SUNDAY
                ? " · fecha base en fin de semana; verificar traslado aplicable"
                : "";
        StringBuilder sb = new StringBuilder();
        sb.append("SRI\n");
        // July alone adds the semestral VAT line before the monthly items.
        if (monthValue == 7) sb.append("• IVA semestral (si corresponde)\n");
        sb.append("• IVA mensual · fecha base ").append(sriDate.format(full)).append(sriDateText).append("\n");
        sb.append("• Retenciones en la fuente mensual · ").append(sriDate.format(full)).append("\n");
        sb.append("• Autorretenciones grandes contribuyentes (si aplica)\n");
        sb.append("• ICE (si aplica)\n");
        sb.append("• ATS\n");
        // Month 11 falls to the empty default, so November shows only the shared SRI and IESS
        // lines.
        switch (monthValue) {
            case 1 -> {
                sb.append("• Impuesto a la renta personas naturales (según obligación/calendario)\n\n");
                sb.append("SCVS\n• Beneficiario final de compañías extranjeras (si aplica)\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Proyección de gastos personales\n• Registro de contratos\n");
            }
            case 2 -> {
                sb.append("• REBEFICS / anexos especiales (si aplica)\n");
                sb.append("• Anexo de gastos personales\n");
                sb.append("• RDEP / ampliaciones cuando correspondan\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Actualización de obligaciones laborales aplicables\n");
            }
            case 3 -> {
                sb.append("• Impuesto a la renta personas naturales\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Décimo cuarto sueldo Costa–Galápagos\n");
            }
            case 4 -> {
                sb.append("• Impuesto a la renta sociedades\n\n");
                sb.append("SCVS\n• Presentación de estados financieros según calendario\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Participación laboral en utilidades\n");
            }
            case 5 -> {
                sb.append("• Declaración patrimonial (si aplica)\n");
                sb.append("• Anexo de dividendos (si aplica)\n");
            }
            case 6 -> {
                sb.append("• Anexo ODP (si aplica)\n");
                sb.append("• Informe de precios de transferencia (si aplica)\n");
            }
            case 7 -> {
                sb.append("• Informe de cumplimiento tributario / ISD anual (si aplica)\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Ajuste de proyección de gastos personales\n");
            }
            case 8 -> {
                sb.append("• Anticipo sobre utilidades no distribuidas / obligaciones especiales (si aplica)\n\n");
                sb.append("MINISTERIO DEL TRABAJO\n• Décimo cuarto sueldo Sierra–Amazonía\n");
            }
            case 9 -> {
                sb.append("• Obligaciones especiales sobre utilidades no distribuidas (si aplica)\n\n");
                sb.append("SCVS\n• Contratos de auditoría externa / contribución societaria según calendario\n");
            }
            case 10 -> {
                sb.append("• Obligaciones especiales sobre utilidades no distribuidas (si aplica)\n\n");
                sb.append("SCVS\n• Buenas prácticas corporativas (si aplica)\n");
            }
            // December has no extra SRI item, so the leading newline starts the labor section
            // right after ATS.
            case 12 -> sb.append("\nMINISTERIO DEL TRABAJO\n• Décimo tercer sueldo\n");
            default -> {
            }
        }
        sb.append("\nIESS\n• Aportes patronales y obligaciones mensuales\n");
        if (monthValue <= 3) {
            sb.append("\nMUNICIPIOS · QUITO / GUAYAQUIL / CUENCA\n• Impuesto predial anual; descuentos/recargos según cada municipio\n");
        }
        if (monthValue == 5 || monthValue == 6) {
            sb.append("\nMUNICIPIOS · QUITO / GUAYAQUIL / CUENCA\n• Patente municipal y/o impuesto 1,5 por mil sobre activos totales según calendario de cada cantón\n");
        }
        // trim removes the final newline left by the last appended section.
        return sb.toString().trim();
    }

    private LocalDate dateOfMonth(YearMonth month, int day) {
        // Clamps the day to the month's length. Base days never exceed 28, so for example day 28
        // in a 28-day February stays 28.
        return month.atDay(Math.min(day, month.lengthOfMonth()));
    }

    // Día base de vencimiento SRI según el noveno dígito del RUC; -1 si no es un dígito.
    private int baseDayFor(char ninthDigit) {
        // The nine digits '1' to '9' map to 10, 12 … 26, which is 8 plus twice the digit. '0' maps
        // to 28.
        return switch (ninthDigit) {
            case '1' -> 10;
            case '2' -> 12;
            case '3' -> 14;
            case '4' -> 16;
            case '5' -> 18;
            case '6' -> 20;
            case '7' -> 22;
            case '8' -> 24;
            case '9' -> 26;
            case '0' -> 28;
            default -> -1;
        };
    }

    private String digitsOnly(String value) {
        // \D matches anything other than ASCII 0–9, so only those digits survive, and null becomes
        // the empty string.
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private Button primaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("primary-button");
        return button;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        return button;
    }

    private Button dangerButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().add("danger-button");
        return button;
    }

    /**
     * Rebuilding after clearing always shows the RUC hint and an empty calendar.
     */
    private void clearCompanyFields() {
        rucField.clear();
        nameField.clear();
        rebuildCalendar();
    }

    /**
     * The dialog is modal through showAndWait, so the calling handler resumes only after the user
     * closes it.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.initOwner(ownerStage);
        alert.setHeaderText("TRIBUTA · SRI");
        alert.showAndWait();
    }

    private VBox createSectionBox() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(18));
        box.getStyleClass().add("info-panel");
        return box;
    }

    private Label createSectionTitle(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("section-title");
        return label;
    }

    /**
     * Three columns: a label column at least 150 wide and two input columns that share the extra
     * width.
     */
    private GridPane createFormGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        javafx.scene.layout.ColumnConstraints label = new javafx.scene.layout.ColumnConstraints();
        label.setMinWidth(150);
        javafx.scene.layout.ColumnConstraints first = new javafx.scene.layout.ColumnConstraints();
        first.setHgrow(Priority.ALWAYS);
        javafx.scene.layout.ColumnConstraints second = new javafx.scene.layout.ColumnConstraints();
        second.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(label, first, second);
        return grid;
    }
}

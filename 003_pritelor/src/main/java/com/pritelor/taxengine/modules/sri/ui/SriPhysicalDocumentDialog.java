/*
 * Shows a modal form to add or edit a paper (non-electronic) tax document of one company. The
 * form is filled from SriPhysicalDocumentService.load when an id is given and written through
 * SriPhysicalDocumentService.save when the user presses save. A rejected save keeps the dialog
 * open and shows the service's message.
 */
package com.pritelor.taxengine.modules.sri.ui;

import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.modules.sri.extractor.SriPhysicalDocumentService;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Modal form for a physical document that is declared in 104 / ATS. */
public final class SriPhysicalDocumentDialog {

    /**
     * The class has no instances; its only entry point is the static show.
     */
    private SriPhysicalDocumentDialog() {}

    /**
     * Returns the first day of the saved document's month, or null when nothing was saved. A
     * non-null id opens that manual record for editing; an id that is not a manual record shows a
     * warning and returns null.
     */
    public static LocalDate show(Stage owner, SriCompanyRepository.Company company, Long documentIdOrNull) {
        // A null company returns null without showing anything. Loading uses the company's primary
        // id together with the document id, and an empty result is treated as a missing record.
        if (company == null) return null;
        SriPhysicalDocumentService service = new SriPhysicalDocumentService();
        SriPhysicalDocumentService.ManualDocumentData current = documentIdOrNull == null ? null
                : service.load(documentIdOrNull, company.primaryId()).orElse(null);
        if (documentIdOrNull != null && current == null) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "No se encontró el documento físico seleccionado.", ButtonType.OK);
            alert.initOwner(owner);
            alert.showAndWait();
            return null;
        }

        ComboBox<String> direction = new ComboBox<>();
        direction.getItems().setAll("RECIBIDO", "EMITIDO");
        // The stored direction is uppercased so it matches one of the two combo items; "recibido"
        // selects RECIBIDO.
        direction.setValue(current == null ? "RECIBIDO" : current.direction().toUpperCase(Locale.ROOT));
        ComboBox<SriDocumentType> documentType = new ComboBox<>();
        documentType.getItems().setAll(SriDocumentType.physicalEntryTypes());
        documentType.setValue(current == null ? SriDocumentType.FACTURA : current.documentType());
        // The list shows each type as "code · name".
        documentType.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(SriDocumentType item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item.code() + " · " + item.display());
            }
        });
        // The button cell comes from the same factory, so the closed combo shows the same text as
        // the list. The factory ignores its list-view argument, so null is passed.
        documentType.setButtonCell(documentType.getCellFactory().call(null));
        // A new document starts with today's date, establishment and issue point 001 and support
        // code 01, and all other text blank.
        DatePicker issueDate = new DatePicker(current == null ? LocalDate.now() : current.issueDate());
        TextField thirdPartyId = textField(current == null ? "" : current.thirdPartyId(), "RUC, cédula o pasaporte");
        TextField thirdPartyName = textField(current == null ? "" : current.thirdPartyName(), "Razón social");
        TextField establishment = textField(current == null ? "001" : current.establishment(), "001");
        TextField issuePoint = textField(current == null ? "001" : current.issuePoint(), "001");
        TextField sequential = textField(current == null ? "" : current.sequential(), "000000123");
        TextField authorization = textField(current == null ? "" : current.authorization(), "Número de autorización");
        TextField supportCode = textField(current == null ? "01" : current.supportCode(), "01");
        TextField paymentMethods = textField(current == null ? "" : current.paymentMethods(), "Ej.: 01,20");
        TextField notes = textField(current == null ? "" : current.notes(), "Observación");

        // Keyed by the caption shown beside each amount; the order is the order of the form.
        Map<String, TextField> amounts = new LinkedHashMap<>();
        // For a new document, every amount starts at 0.00.
        amounts.put("Base 0%", amountField(current == null ? 0 : current.base0()));
        amounts.put("Base no objeto de IVA", amountField(current == null ? 0 : current.noObjectBase()));
        amounts.put("Base exenta de IVA", amountField(current == null ? 0 : current.exemptBase()));
        amounts.put("Base 5%", amountField(current == null ? 0 : current.base5()));
        amounts.put("IVA 5%", amountField(current == null ? 0 : current.vat5()));
        amounts.put("Base 8%", amountField(current == null ? 0 : current.base8()));
        amounts.put("IVA 8%", amountField(current == null ? 0 : current.vat8()));
        amounts.put("Base 12%", amountField(current == null ? 0 : current.base12()));
        amounts.put("IVA 12%", amountField(current == null ? 0 : current.vat12()));
        amounts.put("Base 15%", amountField(current == null ? 0 : current.base15()));
        amounts.put("IVA 15%", amountField(current == null ? 0 : current.vat15()));
        amounts.put("Otra base", amountField(current == null ? 0 : current.otherBase()));
        amounts.put("Otra tarifa %", amountField(current == null ? 0 : current.otherRate()));
        amounts.put("Otro IVA", amountField(current == null ? 0 : current.otherVat()));
        amounts.put("ICE", amountField(current == null ? 0 : current.ice()));
        // The total field shows enteredTotal, so 0 here means the total is calculated on save.
        amounts.put("Total documento (0 = calculado)", amountField(current == null ? 0 : enteredTotal(current)));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.setPadding(new Insets(10));
        int row = 0;
        // The row counter runs through 12 identification rows in columns 0 and 1.
        grid.addRow(row++, fieldLabel("Sentido"), direction);
        grid.addRow(row++, fieldLabel("Tipo de comprobante"), documentType);
        grid.addRow(row++, fieldLabel("Fecha de emisión"), issueDate);
        grid.addRow(row++, fieldLabel("Identificación del tercero"), thirdPartyId);
        grid.addRow(row++, fieldLabel("Nombre del tercero"), thirdPartyName);
        grid.addRow(row++, fieldLabel("Establecimiento"), establishment);
        grid.addRow(row++, fieldLabel("Punto de emisión"), issuePoint);
        grid.addRow(row++, fieldLabel("Secuencial"), sequential);
        grid.addRow(row++, fieldLabel("Autorización"), authorization);
        grid.addRow(row++, fieldLabel("Código sustento ATS"), supportCode);
        grid.addRow(row++, fieldLabel("Forma(s) de pago ATS"), paymentMethods);
        grid.addRow(row++, fieldLabel("Observación"), notes);
        // Amounts go in a second pair of columns beside the identification fields.
        int amountRow = 0;
        for (Map.Entry<String, TextField> entry : amounts.entrySet()) {
            // The 16 amount rows occupy columns 2 and 3 from the top, so this side runs longer
            // than the identification side.
            grid.add(fieldLabel(entry.getKey()), 2, amountRow);
            grid.add(entry.getValue(), 3, amountRow++);
        }

        Label intro = new Label("Empresa: " + company.name() + " · " + company.primaryId() + "\n"
                + "Registre los valores del comprobante físico tal como constan en el documento. Revise la clasificación 104/ATS antes de presentar.");
        intro.setWrapText(true);
        intro.getStyleClass().add("section-help");
        Label status = new Label("");
        status.setWrapText(true);
        status.getStyleClass().add("section-help");

        Dialog<LocalDate> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(current == null ? "Agregar documento físico" : "Editar documento físico");
        dialog.setHeaderText("Documento físico / no electrónico");
        ButtonType save = new ButtonType("Guardar documento", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        // If the stylesheet resource is missing, the dialog keeps default styling.
        URL stylesheet = SriPhysicalDocumentDialog.class.getResource("/com/pritelor/taxengine/app.css");
        if (stylesheet != null) dialog.getDialogPane().getStylesheets().add(stylesheet.toExternalForm());
        // The save button node is needed both for its style class and for the event filter below.
        Node saveButton = dialog.getDialogPane().lookupButton(save);
        saveButton.getStyleClass().add("primary-button");
        Node cancelButton = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancelButton != null) cancelButton.getStyleClass().add("secondary-button");
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        dialog.getDialogPane().setContent(new VBox(10, intro, scroll, status));
        dialog.getDialogPane().setPrefWidth(860);

        // The save runs in the button's filter, so a rejected document consumes the event and the
        // dialog stays open with the message; only a stored document reaches the result.
        LocalDate[] savedMonth = new LocalDate[1];
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                // The record is rebuilt from the whole form on every press. An invalid amount
                // throws from parseAmount before save, and it takes the same catch path as a
                // rejection by the service.
                SriPhysicalDocumentService.ManualDocumentData data = new SriPhysicalDocumentService.ManualDocumentData(
                        documentIdOrNull,
                        direction.getValue(),
                        documentType.getValue(),
                        issueDate.getValue(),
                        thirdPartyId.getText(),
                        thirdPartyName.getText(),
                        establishment.getText(),
                        issuePoint.getText(),
                        sequential.getText(),
                        authorization.getText(),
                        supportCode.getText(),
                        paymentMethods.getText(),
                        parseAmount(amounts, "Base 0%"),
                        parseAmount(amounts, "Base no objeto de IVA"),
                        parseAmount(amounts, "Base exenta de IVA"),
                        parseAmount(amounts, "Base 5%"),
                        parseAmount(amounts, "IVA 5%"),
                        parseAmount(amounts, "Base 8%"),
                        parseAmount(amounts, "IVA 8%"),
                        parseAmount(amounts, "Base 12%"),
                        parseAmount(amounts, "IVA 12%"),
                        parseAmount(amounts, "Base 15%"),
                        parseAmount(amounts, "IVA 15%"),
                        parseAmount(amounts, "Otra base"),
                        parseAmount(amounts, "Otra tarifa %"),
                        parseAmount(amounts, "Otro IVA"),
                        parseAmount(amounts, "ICE"),
                        parseAmount(amounts, "Total documento (0 = calculado)"),
                        notes.getText());
                SriEmittedDocument saved = service.save(company, data);
                // The month comes from the date the service returned, falling back to the form's
                // date. A document dated on the 17th gives the 1st of that month.
                LocalDate date = saved.issueDate() == null ? data.issueDate() : saved.issueDate();
                savedMonth[0] = date.withDayOfMonth(1);
            } catch (Exception ex) {
                status.setText("No se pudo guardar el documento físico: " + ex.getMessage());
                // Consuming the action keeps the dialog open, so the user can correct the form and
                // press save again.
                event.consume();
            }
        });
        // Only the save button yields the saved month; cancelling or closing yields null.
        dialog.setResultConverter(button -> button == save ? savedMonth[0] : null);
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Blank text counts as zero; a comma is read as the decimal separator, so "1.234,50" is not
     * accepted but "1234,50" and "1234.50" are.
     */
    private static double parseAmount(Map<String, TextField> amounts, String caption) {
        String text = amounts.get(caption).getText() == null ? "" : amounts.get(caption).getText().trim().replace(',', '.');
        if (text.isBlank()) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            // The message names the caption and the raw text, and show displays it in the status
            // label.
            throw new IllegalArgumentException("Valor no válido en " + caption + ": " + amounts.get(caption).getText());
        }
    }

    /**
     * The stored total is shown only when it was typed in, that is when it differs from the sum
     * save computes; otherwise the field shows 0, so an edited amount recalculates the total.
     */
    private static double enteredTotal(SriPhysicalDocumentService.ManualDocumentData data) {
        // The sum covers every base, IVA and ICE amount. It leaves out otherRate, which is a
        // percentage rather than an amount.
        double calculated = data.base0() + data.noObjectBase() + data.exemptBase() + data.base5() + data.base8()
                + data.base12() + data.base15() + data.otherBase() + data.vat5() + data.vat8() + data.vat12()
                + data.vat15() + data.otherVat() + data.ice();
        // A difference under half a cent counts as equal. A stored 115.00 whose parts sum to
        // 114.999 shows as 0.
        return Math.abs(data.totalDocument() - calculated) < 0.005 ? 0.0 : data.totalDocument();
    }

    private static TextField textField(String value, String prompt) {
        TextField field = new TextField(value == null ? "" : value);
        field.setPromptText(prompt);
        field.setPrefWidth(260);
        return field;
    }

    private static TextField amountField(double value) {
        // Two decimals with a point under Locale.US give text that parseAmount reads back
        // unchanged.
        TextField field = new TextField(String.format(Locale.US, "%.2f", value));
        field.setPrefWidth(120);
        return field;
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return label;
    }
}

package com.pritelor.modules.laborutil.v100;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;
import com.pritelor.taxengine.testsupport.FxTestSupport;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import static com.pritelor.taxengine.testsupport.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.fail;

/** Opens a provider's view and finds its nodes and dialogs from tests; finders run on the FX thread. */
final class LaborFx {
    private LaborFx() {}

    /** Builds the provider's view in a shown stage, as the host does after the licence gate. */
    static Node open(com.pritelor.taxengine.core.modules.PritelorModuleProvider provider) throws Exception {
        Database.get().initialize();
        return FxTestSupport.call(() -> {
            Stage stage = new Stage();
            Node view = provider.createView(stage);
            stage.setScene(new Scene((Parent) view, 1300, 900));
            stage.show();
            return view;
        });
    }

    /** The content of the tab with this title (tab titles are unique across the view). */
    static Node tab(Node root, String title) {
        for (TabPane pane : all(root, TabPane.class, p -> true))
            for (Tab tab : pane.getTabs()) if (title.equals(tab.getText())) return tab.getContent();
        throw new AssertionError("No tab " + title);
    }

    /** Fires the button later, so a dialog it opens does not block the test thread. */
    static void fireLater(Node root, String text) throws Exception {
        Button button = FxTestSupport.call(() -> button(root, text));
        Platform.runLater(button::fire);
    }

    /** Waits for an open dialog (Alert or Dialog) and returns its pane. */
    static DialogPane waitDialog() throws Exception {
        for (int i = 0; i < 300; i++) {
            DialogPane pane = FxTestSupport.call(LaborFx::openDialog);
            if (pane != null) return pane;
            Thread.sleep(100);
        }
        fail("dialog did not open");
        return null;
    }

    static DialogPane openDialog() {
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot() instanceof DialogPane).map(w -> (DialogPane) w.getScene().getRoot())
                .findFirst().orElse(null);
    }

    /** Presses a button of the open dialog and returns the dialog's text. */
    static String answer(ButtonType type) throws Exception {
        DialogPane pane = waitDialog();
        return FxTestSupport.call(() -> {
            String text = pane.getContentText() == null ? "" : pane.getContentText();
            ((Button) pane.lookupButton(type)).fire();
            return text;
        });
    }

    /** Selects the company in the pane's selector after reloading the list, as a user does. */
    @SuppressWarnings("unchecked")
    static void selectCompany(Node view, String ruc) throws Exception {
        FxTestSupport.run(() -> {
            button(view, "Refrescar empresas").fire();
            ComboBox<SriCompanyRepository.Company> box = first(view, ComboBox.class,
                    c -> "Seleccione una empresa".equals(c.getPromptText()));
            box.setValue(box.getItems().stream().filter(c -> c.primaryId().equals(ruc)).findFirst().orElseThrow());
        });
    }

    /** The first table of a tab. */
    @SuppressWarnings("unchecked")
    static <T> TableView<T> table(Node view, String tab) {
        return first(tab(view, tab), TableView.class, t -> true);
    }

    /** The control placed right after the label with this text. */
    static Node after(Node root, String label) {
        Label found = first(root, Label.class, l -> label.equals(l.getText()));
        var siblings = found.getParent().getChildrenUnmodifiable();
        return siblings.get(siblings.indexOf(found) + 1);
    }
}

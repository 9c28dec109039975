/*
 * Asks the user for a username and password for an EPG source and writes them into the source's
 * URL by replacing two fixed placeholder tokens. The source is changed in place through setUrl;
 * nothing is saved or returned here, so the caller handles the updated source.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EpgSourceUsernamePassword {

    public EpgSourceUsernamePassword(EpgSource source) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgSourceCreds"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);
        // The prompt text is formatted with the source's display name bound to the "source"
        // variable.
        Label label = new Label(new TextFormatter().setVariable("source", source.getDisplayName()).format("dialogs.enterCreds"));

        Label passwordLabel = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();

        //HBox for Password text field.
        HBox addGroup = new HBox(passwordLabel, password);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);

        Label usernameLabel = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();

        //HBox for Username text field.
        HBox usernameBox = new HBox(usernameLabel, username);
        usernameBox.setSpacing(10);
        usernameBox.setAlignment(Pos.CENTER_LEFT);

        // Username is placed above password in the layout, although the password row is built
        // first.
        VBox contentBox = new VBox(label, usernameBox, addGroup);
        contentBox.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);

        Platform.runLater(username::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Only the username is checked: an empty password is still substituted, which replaces
            // its token with an empty string.
            if (!username.getText().isEmpty()) {
                // Substitute the credential placeholders in the source URL
                String url = source.getUrl();
                // String.replace swaps every occurrence of the token; if the URL does not contain
                // a token, that call leaves the URL unchanged.
                url = url.replace("abc123xyz", username.getText());
                url = url.replace("efd345uvw", password.getText());
                source.setUrl(url);
            }
        }
    }
}

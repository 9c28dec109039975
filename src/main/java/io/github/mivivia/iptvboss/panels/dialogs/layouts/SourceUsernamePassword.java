/*
 * Prompts for a username and password for one source and, when OK is pressed with a non-empty
 * username, writes them into that source in place. All the work runs in the constructor, which
 * blocks in showAndWait until the dialog closes. XC sources only get the two fields set; M3U
 * sources also have two fixed substrings in their URL replaced. Any other Source type is left
 * unchanged. Cancelling, closing the window or leaving the username empty changes nothing.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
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

public class SourceUsernamePassword {

    public SourceUsernamePassword(Source source) {
        Dialog<ButtonType> dialog = new Dialog<ButtonType>();
        // Any input event on the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.sourceCreds"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        Label label = new Label(new TextFormatter().setVariable("source",source.getName()).format("dialogs.enterSourceCreds"));
        Label username_label = new Label(new TextFormatter().format("dialogs.password"));
        TextField password = new TextField();
        HBox password_box = new HBox(username_label, password);
        password_box.setSpacing(10);
        password_box.setAlignment(Pos.CENTER_LEFT);
        Label password_label = new Label(new TextFormatter().format("dialogs.username"));
        TextField username = new TextField();
        HBox username_box = new HBox(password_label, username);
        username_box.setSpacing(10);
        username_box.setAlignment(Pos.CENTER_LEFT);
        VBox container_box = new VBox(label, username_box, password_box);
        container_box.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(container_box);

        // Deferred so focus goes to the username field once the dialog is showing.
        Platform.runLater(username::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Only an empty username is rejected, so a username of spaces alone is still written
            // to the source.
            if (!username.getText().isEmpty()) {
                if (source instanceof XCSource) {
                    source.setUsername(username.getText());
                    source.setPassword(password.getText());
                } else if (source instanceof M3USource) {
                    // Every occurrence of "abc123xyz" becomes the username and every "efd345uvw"
                    // the password; the URL is rewritten before the two fields are stored.
                    String url = source.getUrl();
                    url = url.replace("abc123xyz", username.getText());
                    url = url.replace("efd345uvw", password.getText());
                    source.setUrl(url);
                    source.setPassword(password.getText());
                    source.setUsername(username.getText());
                }
            }
        }
    }
}

/*
 * Shows a dialog with a bundled image and two buttons. One opens the database restore dialog and
 * the other opens the PRO unlock dialog. Each button queues its dialog with Platform.runLater and
 * then closes this one, so the next dialog is built outside the button handler. Clicking the image
 * opens a web page through Utils.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.restore.RestoreBackup;
import io.github.mivivia.iptvboss.panels.dialogs.settings.IPTVBossProDialog;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ProAd {
    public ProAd() {

        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
                IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.getPro"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // requireNonNull fails at once with a NullPointerException if the resource can't be found
        // next to the IPTVBoss class.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("advertisement.png")));
        ImageView splash = new ImageView(image);
        // The view is sized to the image's own width and height.
        splash.setFitWidth(image.getWidth());
        splash.setFitHeight(image.getHeight());

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

        Label label1 = new Label("Need to Restore?");
        Button button1 = new Button("Restore Database Backup");
        button1.setOnAction(e -> {
            // The restore dialog is queued rather than built here, so this dialog finishes closing
            // first.
            Platform.runLater(RestoreBackup::new);
            dialog.close();
        });

        Label label = new Label("Already have PRO? ");
        Button button = new Button("Unlock PRO");
        button.setOnAction(e -> {
            Platform.runLater(IPTVBossProDialog::new);
            dialog.close();
        });


        HBox hbox = new HBox(label, button);
        hbox.setAlignment(Pos.CENTER);
        hbox.setSpacing(10.0);

        HBox hbox1 = new HBox(label1, button1);
        hbox1.setAlignment(Pos.CENTER);
        hbox1.setSpacing(10.0);

        HBox bothBox = new HBox(hbox1, hbox);
        bothBox.setAlignment(Pos.CENTER);
        bothBox.setSpacing(25);


        VBox vBox = new VBox(splash, bothBox);
        vBox.setSpacing(10.0);

        dialog.getDialogPane().setContent(vBox);

        splash.setOnMouseClicked(event -> {
            // A MalformedURLException from toURL is ignored, which leaves the click without
            // effect.
            try {
                URL url = URI.create("https://pro-upgrade.example").toURL();
                Utils.openWebpage(url);
            } catch (MalformedURLException ignored) {
            }
        });

        Platform.runLater(splash::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // OK is the only button type on this dialog, so this branch runs whenever OK is pressed.
        if (result.isPresent() && result.get() == ButtonType.OK){
            dialog.close();
        }


    }
}

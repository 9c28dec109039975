/*
 * Shows a modal warning dialog with formatted text and a single OK button; constructing the object
 * displays it and blocks until it is dismissed.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SeriesWarning {

    public SeriesWarning() {
        Dialog<ButtonType> d = new Dialog<>();
        IPTVBoss.initDialogOwner(d);
        // Any input inside the dialog restarts the application's transition from its start.
        d.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        d.setTitle("WARNING");

        d.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // The text comes from the "dialogs.seriesWarning" key, and wrapping at 400 keeps it inside
        // the dialog's width.
        Text text1 = new Text(new TextFormatter().format("dialogs.seriesWarning"));
        text1.setWrappingWidth(400);

        HBox hBox = new HBox(text1);
        hBox.setAlignment(Pos.CENTER);
        VBox vBox = new VBox(hBox);
        vBox.setAlignment(Pos.CENTER);

        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        d.getDialogPane().setMinWidth(300);
        d.getDialogPane().setMinHeight(100);
        d.getDialogPane().setContent(vBox);

        d.showAndWait();
    }
}

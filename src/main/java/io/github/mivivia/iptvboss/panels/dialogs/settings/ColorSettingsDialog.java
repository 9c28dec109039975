/*
 * Builds a dialog for choosing the colour theme and the highlight colours used for disabled, new,
 * removed, missing-EPG and missing-logo channels. Choosing a theme previews it at once by swapping
 * the stylesheet on this dialog and on the whole application. Each colour has a light and a dark
 * picker, both filled from the shared config. On OK, the result converter writes the theme name
 * and all ten colours into that config object and returns it. On Cancel or close it returns null
 * and leaves the colour values unchanged.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorSettingsDialog {

    public ColorSettingsDialog() {
        Dialog<Config> dialog = new Dialog<Config>();
        IPTVBoss.initDialogOwner(dialog);
        // Every key or mouse event inside the pane restarts the application's shared transition
        // from its beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.themeSettings"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label themeLabel = new Label(new TextFormatter().format("dialogs.colorTheme"));
        ComboBox<Theme> themesBox = new ComboBox<>();
        themesBox.getItems().addAll(Theme.values());

        HBox themeBox = new HBox(themeLabel, themesBox);
        // Theme.valueOf needs the stored string to match an enum constant name exactly, or it
        // throws IllegalArgumentException.
        Theme theme = Theme.valueOf(IPTVBoss.getConfig().getTheme());
        // The initial theme is selected before the listener is added, so opening the dialog does
        // not trigger a preview.
        themesBox.getSelectionModel().select(theme);

        // Preview the selected theme immediately
        themesBox.valueProperty().addListener((observable, oldTheme, newTheme) -> {
            if (newTheme != null) {
                // The old sheet is cleared first so only one theme applies. setStyleSheet must run
                // before getStyleSheet, which then returns the new theme's sheet.
                dialog.getDialogPane().getStylesheets().clear();
                IPTVBoss.setStyleSheet(newTheme);
                dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                // Applies the chosen theme to the rest of the application while the dialog is
                // still open.
                IPTVBoss.updateTheme(newTheme);
            }
        });

        Label disabledChannelColorLabel = new Label(new TextFormatter().format("dialogs.disabledChannel"));
        // The light value comes from the theme-parameterised getter with Theme.LIGHT, and the dark
        // value from its own getter. Color.valueOf throws if a stored string cannot be parsed as a
        // colour.
        ColorPicker colorPickerDisabledChannel = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(Theme.LIGHT)));
        ColorPicker colorPickerDisabledChannelDark = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColorDark()));
        // Each row holds the label, then the light picker, then the dark picker.
        HBox colorPickerDisabledChannelBox = new HBox(disabledChannelColorLabel, colorPickerDisabledChannel, colorPickerDisabledChannelDark);
        colorPickerDisabledChannelBox.setSpacing(5);
        colorPickerDisabledChannelBox.setAlignment(Pos.CENTER_LEFT);

        Label newChannelColorLabel = new Label(new TextFormatter().format("dialogs.newChannel"));
        ColorPicker colorPickerNewChannel = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(Theme.LIGHT)));
        ColorPicker colorPickerNewChannelDark = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getNewChannelColorDark()));
        HBox colorPickerNewChannelBox = new HBox(newChannelColorLabel, colorPickerNewChannel, colorPickerNewChannelDark);
        colorPickerNewChannelBox.setSpacing(5);
        colorPickerNewChannelBox.setAlignment(Pos.CENTER_LEFT);

        Label removedChannelColorLabel = new Label(new TextFormatter().format("dialogs.removedChannel"));
        ColorPicker colorPickerRemovedChannel = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(Theme.LIGHT)));
        ColorPicker colorPickerRemovedChannelDark = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColorDark()));
        HBox colorPickerRemovedChannelBox = new HBox(removedChannelColorLabel, colorPickerRemovedChannel, colorPickerRemovedChannelDark);
        colorPickerRemovedChannelBox.setSpacing(5);
        colorPickerRemovedChannelBox.setAlignment(Pos.CENTER_LEFT);

        Label missingEpgColorLabel = new Label(new TextFormatter().format("dialogs.missingEpg"));
        ColorPicker colorPickerMissingEpg = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(Theme.LIGHT)));
        ColorPicker colorPickerMissingEpgDark = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColorDark()));
        HBox colorPickerMissingEpgBox = new HBox(missingEpgColorLabel, colorPickerMissingEpg, colorPickerMissingEpgDark);
        colorPickerMissingEpgBox.setSpacing(5);
        colorPickerMissingEpgBox.setAlignment(Pos.CENTER_LEFT);
        
        Label missingLogoColorLabel = new Label(new TextFormatter().format("dialogs.missingLogo"));
        ColorPicker colorPickerMissingLogo = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(Theme.LIGHT)));
        ColorPicker colorPickerMissingLogoDark = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColorDark()));
        HBox colorPickerMissingLogoBox = new HBox(missingLogoColorLabel, colorPickerMissingLogo, colorPickerMissingLogoDark);
        colorPickerMissingLogoBox.setSpacing(5);
        colorPickerMissingLogoBox.setAlignment(Pos.CENTER_LEFT);        

        VBox box = new VBox(themeBox, colorPickerDisabledChannelBox, colorPickerNewChannelBox, colorPickerRemovedChannelBox, colorPickerMissingEpgBox, colorPickerMissingLogoBox);
        box.setSpacing(15);

        StackPane panel = new StackPane(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(panel);
        // The focus request is deferred so it runs once the dialog is showing rather than while it
        // is still being built.
        Platform.runLater(colorPickerDisabledChannel::requestFocus);
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                // The theme is stored with toString, so reading it back with valueOf above works
                // only while toString returns the constant name.
                config.setTheme(themesBox.getSelectionModel().getSelectedItem().toString());
                // Color.toString gives a form such as "0xff0000ff" that Color.valueOf accepts, so
                // these strings load back into the pickers next time.
                config.setDisabledChannelColor(colorPickerDisabledChannel.getValue().toString());
                config.setNewChannelColor(colorPickerNewChannel.getValue().toString());
                config.setRemovedChannelColor(colorPickerRemovedChannel.getValue().toString());
                config.setMissingEpgColor(colorPickerMissingEpg.getValue().toString());
                config.setMissingLogoColor(colorPickerMissingLogo.getValue().toString());
                config.setDisabledChannelColorDark(colorPickerDisabledChannelDark.getValue().toString());
                config.setNewChannelColorDark(colorPickerNewChannelDark.getValue().toString());
                config.setRemovedChannelColorDark(colorPickerRemovedChannelDark.getValue().toString());
                config.setMissingEpgColorDark(colorPickerMissingEpgDark.getValue().toString());
                config.setMissingLogoColorDark(colorPickerMissingLogoDark.getValue().toString());
                // The shared config instance is changed in place, so its new values hold even
                // though the dialog's result is not used here.
                return config;
            }

            // Cancel or close returns null without writing any picker values to the config.
            return null;
        });

        dialog.showAndWait();
    }
}

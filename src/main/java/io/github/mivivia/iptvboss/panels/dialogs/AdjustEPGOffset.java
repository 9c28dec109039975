/*
 * Lets the user pick one EPG time offset for a group of channels and, on OK, writes that offset to
 * every channel and saves each through the database. The constructor builds the dialog, preselects
 * from the first channel's offset and blocks until the dialog closes. A deferred task focuses the
 * combo box and scrolls its popup list to the selection through scrollComboBox. The channel list
 * must hold at least one entry, because its first element seeds the selection.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AdjustEPGOffset {

    /**
     * Shared between the constructor and scrollComboBox, which reaches into this box's skin.
     */
    ComboBox<Double> offset;

    public AdjustEPGOffset(ArrayList<EpgRealChannel> channels) {
        // Create the custom dialog.
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input event inside the dialog restarts the transition from IPTVBoss.getTransition().
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgOffset"));

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label offsetLabel = new Label(new TextFormatter().format("dialogs.epgOffset"));
        HBox offsetLabelBox = new HBox(offsetLabel);

        offset = new ComboBox<>();
        VBox offsetBox = new VBox(offsetLabelBox, offset);

        ArrayList<Double> values = new ArrayList<>();
        // Half-unit steps from -12.0 to 12.0: i = -24 gives -12.0, i = 1 gives 0.5, 49 entries in
        // all.
        for (int i = -24; i <= 24; i++) {
            double newValue = (double) i * 0.5;
            values.add(newValue);
        }
        offset.setItems(FXCollections.observableList(values));
        offset.getSelectionModel().select(channels.get(0).getOffset());

        VBox pane = new VBox(offsetBox);
        pane.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        // Runs after showAndWait has put the dialog on screen, so the combo box has a skin for the
        // scroll to act on.
        Platform.runLater(() -> {
            offset.requestFocus();
            scrollComboBox(offset.getSelectionModel().getSelectedItem());
        });
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The single selected value is applied to every channel, and each channel is saved
            // separately.
            for (EpgRealChannel channel : channels) {
                channel.setOffset(offset.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().updateEpgChannel(channel);
            }
        }
    }

    /**
     * Scrolls the combo box's popup list by reflection on its skin so the entry equal to value is
     * in view. It first tries getListView on the skin class under com.sun.javafx, then
     * getPopupContent on the class under javafx.scene.control.skin; if neither lookup works,
     * nothing scrolls.
     */
    private void scrollComboBox(double value) {
        try {
            Class<?> comboListSkin = Class.forName("com.sun.javafx.scene.control.skin.ComboBoxListViewSkin");
            Method method = comboListSkin.getMethod("getListView");
            @SuppressWarnings("unchecked")
            // The skin's list view holds the same Double items as the ComboBox<Double>.
            ListView<Double> listview = (ListView<Double>) method.invoke(offset.getSkin());
            int index = listview.getItems().indexOf(value);
            listview.scrollTo(index);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                 ClassNotFoundException ex) {
            try {
                Class<?> comboListSkin = Class.forName("javafx.scene.control.skin.ComboBoxListViewSkin");
                Method method = comboListSkin.getMethod("getPopupContent");
                @SuppressWarnings("unchecked")
                // The skin's list view holds the same Double items as the ComboBox<Double>.
                ListView<Double> listview = (ListView<Double>) method.invoke(offset.getSkin());
                int index = listview.getItems().indexOf(value);
                listview.scrollTo(index);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                     ClassNotFoundException ignored) {

            }
        }
    }
}

/*
 * Lists channels detected as deleted in a multi-select table of names and groups. Depending on the
 * button pressed, it passes either all of them or only the selected rows to the given source's
 * removedDeletedChannels. Cancel or closing the dialog changes nothing.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class ShowDeletedChannels {

    /**
     * Unlike the added-channels dialog, all channels here are handled through the single Source
     * passed in, not looked up by source id.
     */
    public ShowDeletedChannels(Source list, ArrayList<Channel> deleted) {

        Dialog<ButtonType> d = new Dialog<>();
        IPTVBoss.initDialogOwner(d);
        d.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        d.setTitle(new TextFormatter().format("source.deletedChannels"));

        d.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        TableView<Channel> tableView = new TableView<>();
        TableColumn<Channel, String> firstNameCol = new TableColumn<>("Channel Name");
        firstNameCol.setCellValueFactory(new PropertyValueFactory<>("channelname"));
        TableColumn<Channel, String> lastNameCol = new TableColumn<>("Channel Group");
        lastNameCol.setCellValueFactory(new PropertyValueFactory<>("groupTitle"));

        tableView.getColumns().add(firstNameCol);
        tableView.getColumns().add(lastNameCol);

        tableView.getItems().addAll(deleted);
        // Multiple selection lets "clear selected" pass several rows at once.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        VBox vbox = new VBox(tableView);

        ButtonType clearAll = new ButtonType(new TextFormatter().setVariable("type", "Removed").format("dialogs.clearAll"), ButtonBar.ButtonData.NEXT_FORWARD);
        ButtonType clearSelected = new ButtonType(new TextFormatter().setVariable("type", "Removed").format("dialogs.clearSelected"), ButtonBar.ButtonData.NEXT_FORWARD);

        d.getDialogPane().getButtonTypes().addAll(clearAll, clearSelected, ButtonType.CANCEL);
        d.getDialogPane().setMinWidth(500);
        d.getDialogPane().setContent(vbox);
        Optional<ButtonType> buttonResult = d.showAndWait();
        if (buttonResult.isPresent() && buttonResult.get() == clearAll) {
            // The list passed in is the same one shown in the table, so "clear all" covers every
            // row.
            list.removedDeletedChannels(deleted);
        } else if (buttonResult.isPresent() && buttonResult.get() == clearSelected) {
            // A copy of the selection is passed, not the live selection list.
            ArrayList<Channel> selected = new ArrayList<>(tableView.getSelectionModel().getSelectedItems());
            list.removedDeletedChannels(selected);
        }
    }

}

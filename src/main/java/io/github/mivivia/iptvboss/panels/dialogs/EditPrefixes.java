/*
 * Shows a modal dialog for maintaining the shared list of text fragments to strip from names, and
 * can apply that list to every loaded channel. The table is backed by the source manager's prefix
 * list, so add and remove change that list and the database at once. In-place edits only touch the
 * Prefix objects until OK writes each one back with updatePrefix. When the update box is ticked,
 * channel renames are gathered into one batch event for the selected layout, while series episode
 * titles are rewritten directly and their channel is saved. Everything runs inside the
 * constructor, which blocks in showAndWait until the dialog closes.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.panels.listcells.PrefixCell;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditPrefixes {

    public EditPrefixes() {
        final Dialog<ButtonType> dialog = new Dialog<ButtonType>();
        // Any input inside the dialog restarts the application's shared transition, the same
        // filter the tag dialog below installs.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.prefixMenu"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        IPTVBoss.initDialogOwner(dialog);

        final TableView<Prefix> tableView = new TableView<>();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setPrefHeight(250);
        // observableList wraps the manager's list rather than copying it, so the table shows and
        // edits the same Prefix instances that the stripping loop below reads.
        tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));

        TableColumn<Prefix, String> col1 = new TableColumn<>("Prefix");

        tableView.setEditable(true);
        col1.setCellValueFactory(new PropertyValueFactory<Prefix, String>("prefix"));
        col1.setEditable(true);
        col1.setCellFactory(param -> new PrefixCell());
        // A commit writes the new text straight into the row's Prefix object, which keeps it
        // whichever button later closes the dialog; the database sees it only when OK is pressed.
        col1.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setPrefix(t.getNewValue()));
        tableView.getColumns().add(col1);

        final CheckBox update = new CheckBox(new TextFormatter().format("dialogs.updatePrefixes"));

        final Button addButton = new Button(new TextFormatter().format("dialogs.addPrefix"));
        addButton.setOnAction(event -> {
            // The new prefix is stored in the database first with a fixed starting text, which the
            // user can then overwrite by editing the cell, and only then appended to the shared
            // list.
            final Prefix prefix = IPTVBoss.getDatabase().addNewPrefix("abc123xyz");
            IPTVBoss.getSourceManager().getPrefixesToRemove().add(prefix);
            tableView.getSelectionModel().clearSelection();
            // Items are wrapped again because appending to the underlying list bypasses the
            // observable wrapper, so the table would not be notified; the new row is then selected
            // and scrolled into view.
            tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));
            tableView.getSelectionModel().select(prefix);
            tableView.scrollTo(prefix);
        });

        final Button removeButton = new Button(new TextFormatter().format("dialogs.removePrefix"));
        removeButton.setOnAction(event -> {
            // With no selection the click does nothing. Both the list removal and the database
            // delete read the item from the selection model, so they must run before the selection
            // is cleared.
            if (tableView.getSelectionModel().getSelectedItem() != null) {
                IPTVBoss.getSourceManager().getPrefixesToRemove().remove(tableView.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().removePrefix(tableView.getSelectionModel().getSelectedItem());
                tableView.getSelectionModel().clearSelection();
                tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));
            }
        });

        HBox buttons = new HBox(addButton, removeButton);
        buttons.setAlignment(Pos.CENTER_LEFT);
        buttons.setSpacing(10);

        VBox layout = new VBox(buttons, tableView, update);
        layout.setSpacing(20);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        tableView.setMaxHeight(Double.MAX_VALUE);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().setContent(layout);

        Optional<ButtonType> buttonResult = dialog.showAndWait();

        if (buttonResult.isPresent() && (buttonResult.get() == ButtonType.OK)) {

            // Every row, edited or not, is written back on OK.
            for (Prefix prefix : tableView.getItems()) {
                IPTVBoss.getDatabase().updatePrefix(prefix);
            }

            if (update.isSelected()) {
                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                for (final Source source : IPTVBoss.getSourceManager().getSources()) {
                    for (final Category category : source.getCategories()) {
                        for (final Channel chan : category.getChannels(source)) {
                            String prefixFreeName = chan.getChannelname();
                            if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                                // Each occurrence of each prefix anywhere in the name is removed
                                // by String.replace, trimming after every prefix; for example "UK:
                                // BBC One" with prefix "UK:" becomes "BBC One".
                                for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                    prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                                }
                            }
                            // A rename event is made only when the stripped name differs. With an
                            // empty prefix list the name is compared with its own trimmed form, so
                            // surrounding spaces alone still produce a rename.
                            if (!chan.getChannelname().equals(prefixFreeName.trim())) {
                                String[] values = Utils.getArrayValues(chan.getChannelname(), prefixFreeName.trim());
                                // The event carries only the NAME component, with the old and new
                                // names packed by Utils.getArrayValues.
                                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                                toChange.put(LayoutChannelComponent.NAME, values);
                                events.add(new LayoutChannelModifyEvent(chan, toChange));
                            }
                            // Episode titles of series categories are stripped the same way but
                            // changed in place instead of through events, and the channel is saved
                            // once, only if at least one title changed.
                            if (category.getType().equals(Category.Type.SERIES)) {
                                boolean changes = false;
                                for (Channel.Episode episode : chan.getEpisodes()) {
                                    String prefixFreeEpisodeName = episode.getTitle();
                                    if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                                        for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                            prefixFreeEpisodeName = prefixFreeEpisodeName.replace(prefix.getPrefix(), "").trim();
                                        }
                                    }
                                    if (!episode.getTitle().equals(prefixFreeEpisodeName)) {
                                        episode.setTitle(prefixFreeEpisodeName);
                                        changes = true;
                                    }
                                }
                                if (changes) {
                                    IPTVBoss.getDatabase().updateChannel(chan);
                                }
                            }
                        }
                    }
                }
                // All renames go out as one LayoutBatchEvent tagged with the layout currently
                // selected in the layouts editor; when nothing was renamed, no event is sent.
                if (!events.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, null, null, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getValue().getLayoutId()));
                }
            }
        }
    }

}

/*
 * Shows a blocking form for a channel's name, URL, tvg-id and logo, then writes the result into
 * the custom source and asks the parent dialog to refresh its channel list. In edit mode it
 * changes the channel selected in channelsList and passes it to updateChannel. Otherwise it builds
 * a new LIVE channel in the selected category and passes it to addNewChannel. All the work happens
 * in the constructor, which returns without showing anything when a needed selection is missing.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.GridPane;

/** Adds a channel to the selected category of a custom source, or edits the selected channel. */
public class EditChannel {

    /**
     * The constructor is the whole action; the object keeps no state once it returns.
     */
    public EditChannel(EditCustomSource parent, ListView<Category> categoriesList, ListView<Channel> channelsList,
                       CustomSource source, boolean edit) {
        Category category = categoriesList.getSelectionModel().getSelectedItem();
        Channel channel = edit ? channelsList.getSelectionModel().getSelectedItem() : null;
        // Adding needs a source and a selected category; editing also needs a selected channel.
        if (source == null || category == null || (edit && channel == null)) {
            return;
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any key or mouse event inside the dialog restarts IPTVBoss's transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(edit ? "Edit Channel" : new TextFormatter().format("dialogs.addChannel"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        TextField name = new TextField(edit ? channel.getChannelname() : "");
        TextField url = new TextField(edit ? channel.getChannelUrl() : "");
        TextField tvgId = new TextField(edit ? channel.getTvgid() : "");
        TextField logo = new TextField(edit ? channel.getTvglogo() : "");
        url.setPrefColumnCount(30);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label(new TextFormatter().format("dialogs.name")), name);
        grid.addRow(1, new Label("URL"), url);
        grid.addRow(2, new Label("tvg-id"), tvgId);
        grid.addRow(3, new Label("tvg-logo"), logo);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(grid);
        // OK stays disabled while the name or URL field is empty; the check uses the raw text,
        // before any trimming.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(name.textProperty().isEmpty().or(url.textProperty().isEmpty()));
        // Deferred so the focus request runs after the dialog has been shown.
        Platform.runLater(name::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel or closing the window leaves the source untouched and skips the list refresh.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }
        if (edit) {
            // Editing changes only the current values; the original name, tvg-id and logo stored
            // on the channel stay as they were.
            channel.setChannelName(name.getText().trim());
            channel.setChannelUrl(url.getText().trim());
            channel.setTvgid(tvgId.getText().trim());
            channel.setTvglogo(logo.getText().trim());
            source.updateChannel(channel);
        } else {
            Channel created = new Channel();
            // A random UUID serves as the key of the user-created channel.
            created.setChannelKey(UUID.randomUUID().toString());
            created.setSourceId(source.getSourceId());
            created.setType(Category.Type.LIVE);
            created.setCategoryId(category.getId());
            // The original fields get the same values as the current ones, so the new channel
            // starts out unmodified.
            created.setOriginalCategoryId(category.getId());
            created.setChannelName(name.getText().trim());
            created.setOrginalChannelName(name.getText().trim());
            created.setChannelUrl(url.getText().trim());
            created.setTvgid(tvgId.getText().trim());
            created.setOrgTvgid(tvgId.getText().trim());
            created.setTvglogo(logo.getText().trim());
            created.setOrgLogo(logo.getText().trim());
            created.setEpgSourceId(EpgSourceIds.NO_EPG);
            // The order is the number of LIVE channels already in the category, so with 5 channels
            // the new one gets order 5 and is placed after orders 0 to 4.
            created.setChannelOrder(source.getChannels(SelectionType.CATEGORY, category.getId(), Category.Type.LIVE).size());
            created.setUserCreated(true);
            created.setLastSync(source.getLastSync());
            created.setAddedToBoss(System.currentTimeMillis());
            source.addNewChannel(created);
        }
        // Runs after both edit and add so the parent's channel list shows the change.
        parent.updateChannelList();
    }
}

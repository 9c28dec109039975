/*
 * Shows a modal dialog for matching one layout channel to an EPG channel and records the chosen
 * match as a layout edit. The search text comes from the caller's custom text or the channel's
 * name, and its results fill a combo box whose cells show source and channel. The constructor
 * blocks until the dialog closes. With a custom search entered on OK, it opens a new instance with
 * that text. Otherwise the selected match becomes a single LayoutChannelModifyEvent. In multi mode
 * a Skip button lets the caller move on, and Cancel ends the multi search through the layouts
 * editor pane.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Window;
import javafx.util.Callback;

public class EpgSearchResults {
    public EpgSearchResults(LayoutChannel layoutChan, String customSearch, boolean multi) {
        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);

        Dialog<ButtonType> dialog = new Dialog<>();
        Window dialogOwner = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, dialogOwner);
        // Any keyboard or mouse event inside the dialog restarts IPTVBoss's transition from the
        // start.
        dialog.getDialogPane().addEventFilter(
                InputEvent.ANY,
                evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.epgSearch"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        String channel = customSearch;
        // An empty custom search falls back to the channel's own name, and common prefixes are
        // stripped from either one before searching.
        if (customSearch.isEmpty()) channel = chan.getChannelname();
        channel = Utils.getChannelNameWithoutCommonPrefixes(channel);
        // The search uses both the cleaned name and the channel's original name, and the result
        // list backs the combo box directly.
        ArrayList<EpgChannel> chans = IPTVBoss.getEpgManger().getCloseChannels(channel, chan.getOrginalChannelName(), null);
        Label channelName = new Label(chan.getChannelname());
        HBox nameBox = new HBox(channelName);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        Label matches = new Label(new TextFormatter().format("dialogs.possibleMatches") + " ");
        ComboBox<EpgChannel> channels = new ComboBox<>(FXCollections.observableList(chans));
        Text channelNames = new Text();
        channelNames.setId("defaulttext");
        // The preview starts with the first match's names because the combo's action handler only
        // fires on a later selection change.
        if(!chans.isEmpty()) {
            String names = getNames(chans.get(0));
            channelNames.setText(names);
        }
        // Each new selection refreshes the preview line with up to three of that EPG channel's
        // names.
        channels.setOnAction(e -> {
            String names = getNames(channels.getSelectionModel().getSelectedItem());
            channelNames.setText(names);
        });
        HBox channelNamesBox = new HBox(channelNames);
        channelNamesBox.setAlignment(Pos.CENTER);

        // A single factory builds both the drop-down cells and the button cell, and its parameter
        // is never read, so the call with null works.
        Callback<ListView<EpgChannel>, ListCell<EpgChannel>> cellFactory = new Callback<ListView<EpgChannel>, ListCell<EpgChannel>>() {
            @Override
            public ListCell<EpgChannel> call(ListView<EpgChannel> param) {
                return new ListCell<EpgChannel>() {
                    @Override
                    protected void updateItem(EpgChannel item, boolean empty) {
                        super.updateItem(item, empty);
                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            // Prefixing the source's display name tells apart channels with the
                            // same name from different EPG sources.
                            setText(item.getSource().getDisplayName() + " - " + item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
            }
        };
        channels.setButtonCell(cellFactory.call(null));
        channels.setCellFactory(cellFactory);

        HBox matchesBox = new HBox(matches, channels);
        matchesBox.setSpacing(5);
        matchesBox.setAlignment(Pos.CENTER_LEFT);
        Label customLabel = new Label(new TextFormatter().format("dialogs.customSearch") + " ");
        TextField custom = new TextField();
        HBox customBox = new HBox(customLabel, custom);
        customBox.setSpacing(5);
        customBox.setAlignment(Pos.CENTER_LEFT);
        VBox result;
        if (chans.isEmpty()) {
            Label notFound = new Label(new TextFormatter().format("dialogs.noMatch"));
            Label instructions = new Label(new TextFormatter().format("dialogs.customSearch1"));
            result = new VBox(nameBox, notFound, instructions, customBox);
        } else {
            // Preselecting the first match means that pressing OK at once applies it.
            channels.getSelectionModel().select(0);
            Label instructions = new Label(new TextFormatter().format("dialogs.customSearch2"));
            result = new VBox(nameBox, matchesBox, channelNamesBox, instructions, customBox);
        }
        result.setSpacing(15d);

        if (multi) {
            // Skip is offered only when matching several channels in a row, and choosing it falls
            // through both result branches below without making any change.
            ButtonType skip = new ButtonType(new TextFormatter().format("dialogs.skip"), ButtonBar.ButtonData.NEXT_FORWARD);
           dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, skip, ButtonType.CANCEL);
           dialog.getDialogPane().setMinWidth(500);
        } else {
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        }

        dialog.getDialogPane().setContent(result);
        // Focus is queued with runLater so it applies once showAndWait has shown the dialog: the
        // custom field when nothing matched, otherwise the combo.
        if (chans.isEmpty()) {
            Platform.runLater(custom::requestFocus);
        } else {
            Platform.runLater(channels::requestFocus);
        }

        Optional<ButtonType> buttonResult = dialog.showAndWait();
        if (buttonResult.isPresent() && buttonResult.get() == ButtonType.OK) {
            // Text in the custom field takes precedence over any combo selection.
            if (custom.getText().isEmpty()) {
                if (channels.getSelectionModel().getSelectedItem() != null) {
                    // tvg-id, epgsource, tvg-logo, magic mapped
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();

                    // Only components whose value differs from the channel's current one go into
                    // the map, and each entry holds the current and new values built by
                    // Utils.getArrayValues.
                    if (!chan.getTvgid().equals(channels.getSelectionModel().getSelectedItem().getOutputId())) {
                        String[] values = Utils.getArrayValues(chan.getTvgid(), channels.getSelectionModel().getSelectedItem().getOutputId());
                        toChange.put(LayoutChannelComponent.TVGID, values);
                    }
                    if (chan.getEpgSourceId() != channels.getSelectionModel().getSelectedItem().getSourceId()) {
                        // The source ids are concatenated into strings because the change map
                        // holds only string arrays.
                        String[] values = Utils.getArrayValues("" + chan.getEpgSourceId(), "" + channels.getSelectionModel().getSelectedItem().getSourceId());
                        toChange.put(LayoutChannelComponent.EPGSOURCE, values);
                    }
                    String tvgLogo = channels.getSelectionModel().getSelectedItem().getLogo();
                    // When the source uses a logo template, the template's entry for the channel's
                    // original id replaces the EPG logo, but only if that entry is non-empty.
                    if (channels.getSelectionModel().getSelectedItem().getSource().isUseLogoTemplate()) {
                        String tvgLogoFromTemplate = channels.getSelectionModel().getSelectedItem().getSource().getLogoTemplate().get(channels.getSelectionModel().getSelectedItem().getOriginalId());
                        if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                            tvgLogo = tvgLogoFromTemplate;
                        }
                    }
                    // The logo is changed only when the automatic EPG logo option is on and a
                    // non-empty logo was resolved.
                    if (IPTVBoss.getConfig().isUseEpgLogoAuto() && tvgLogo != null && !tvgLogo.isEmpty()) {
                        if (!chan.getTvglogo().equals(tvgLogo)) {
                            String[] values = Utils.getArrayValues(chan.getTvglogo(), tvgLogo);
                            toChange.put(LayoutChannelComponent.TVGLOGO, values);
                        }
                    }
                    // A manual pick clears the magic-mapped flag, recorded as a change from true
                    // to false.
                    if (chan.isMagicMapped()) {
                        String[] values = Utils.getArrayValues("" + chan.isMagicMapped(), "" + Boolean.FALSE);
                        toChange.put(LayoutChannelComponent.MAGICMAPPED, values);
                    }
                    // All changes travel in one event, which is queued even when the map is empty.
                    IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(layoutChan, toChange));
                }
            } else {
                // The new instance blocks until its own dialog closes. It uses the same layout
                // channel and multi flag, so the user can search repeatedly.
                new EpgSearchResults (layoutChan, custom.getText(), multi);
            }
        } else if (buttonResult.isPresent() && buttonResult.get() == ButtonType.CANCEL) {
            // Cancel ends the whole multi-channel run, while a single search just closes.
            if (multi) IPTVBoss.getLayoutsEditorPane().cancelEpgMultiSearch();
        }
    }

    /**
     * Joins at most the first three names with commas. The loop breaks right after appending index
     * 2, so names A, B, C, D give "A, B, C", and an empty list gives "".
     */
    private String getNames(EpgChannel channel) {
        StringBuilder builder = new StringBuilder();
        if (!channel.getNames().isEmpty()) {
            builder.append(channel.getNames().get(0));
            for (int i = 1; i < channel.getNames().size(); i++) {
                builder.append(", ").append(channel.getNames().get(i));
                if (i > 1) break;
            }
        }
        return builder.toString();
    }


}

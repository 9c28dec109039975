/*
 * Asks for a text and whether to put it before or after the name of each given layout channel,
 * then posts the renames to the event handler as one batch. On OK, updateChannel resolves each
 * channel's base name, builds the new name and adds one modify event for each channel it changes.
 * The events are wrapped in a LayoutBatchEvent together with the layout's id and the view state.
 * Cancel, closing the dialog, a blank text or no chosen option posts nothing.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PrefixSuffix {

    public PrefixSuffix(ArrayList<LayoutChannel> channels, Layout layout, LayoutEditorGUI.ViewState viewState) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
            IPTVBoss.getTransition().playFromStart());
        dialog.setTitle(new TextFormatter().format("dialogs.addPrefixSuffix"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label prefixSuffixLabel =  new Label(new TextFormatter().format("dialogs.prefixSuffix") + ":");
        TextField prefixSuffix = new TextField();

        HBox prefixSuffixBox = new HBox(prefixSuffixLabel, prefixSuffix);
        prefixSuffixBox.setSpacing(10.0);
        prefixSuffixBox.setAlignment(Pos.CENTER_LEFT);

        Label selection = new Label(new TextFormatter().format("dialogs.option"));

        CheckBox prefix = new CheckBox(new TextFormatter().format("dialogs.prefix"));
        CheckBox suffix = new CheckBox(new TextFormatter().format("dialogs.suffix"));
        HBox checkboxes = new HBox(prefix, suffix);
        checkboxes.setSpacing(10.0);

        VBox optionBox = new VBox(selection, checkboxes);

        // The two boxes keep each other opposite. Clicking prefix selects it and clears suffix,
        // and clicking it again clears it and selects suffix. Neither box is selected at the
        // start.
        prefix.setOnAction(e -> {
            suffix.setSelected(!prefix.isSelected());
        });

        suffix.setOnAction(e -> {
            prefix.setSelected(!suffix.isSelected());

        });

        VBox pane = new VBox(prefixSuffixBox, optionBox);
        pane.setSpacing(15.0);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        Platform.runLater(prefixSuffix::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        // Only OK applies changes; the result must be checked for both presence and type.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();

            for (LayoutChannel layoutChannel: channels) {
                // The source channel is looked up for each layout channel and passed to the name
                // resolver along with it.
                Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                updateChannel(layoutChannel, chan, prefixSuffix, prefix.isSelected(), suffix.isSelected(), events);
            }

            // Skipped when no channel changes, so an empty batch is never posted. The batch
            // carries an empty group list and the full channel list, including channels left
            // unchanged.
            if (!events.isEmpty()) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<LayoutGroup>(), channels, layout.getLayoutId(), viewState));
            }
        }
    }

    /**
     * Adds at most one modify event to events. The text is trimmed and joined to the base name
     * with one space, and prefix is checked before suffix. For example, text " HD " with base
     * "News" gives "HD News" as a prefix or "News HD" as a suffix.
     */
    private void updateChannel(LayoutChannel layoutChannel, Channel chan, TextField prefixSuffix, boolean prefix, boolean suffix, ArrayList<IPTVBossEvent> events) {
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        String pOrS = prefixSuffix.getText().trim();
        String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, chan);

        String newName = "";
        if (prefix && !pOrS.isEmpty()) {
            newName = pOrS + " " + currentName;
        } else if (suffix && !pOrS.isEmpty()) {
            newName =  currentName + " " + pOrS;
        }
        // An empty newName means no option was chosen or the text was blank. Each event gets its
        // own map holding only the NAME component, with the old and new names paired by
        // Utils.getArrayValues.
        if (!newName.isEmpty() && !currentName.equals(newName.trim())) {
            String[] values = Utils.getArrayValues(currentName, newName.trim());
            toChange.put(LayoutChannelComponent.NAME, values);

            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
    }
}

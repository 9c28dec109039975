/*
 * Shows the same search and replace dialog for channel names. For each layout channel, the
 * constructor looks up its source Channel, renders the replacement (numbering it when it holds a
 * sequential placeholder) and hands both to updateChannel. updateChannel takes the base name from
 * LayoutChannelNameResolver.resolveBase, replaces text in it and adds a NAME modify event when the
 * trimmed result differs. The events are posted as one batch event with an empty group list, the
 * channels, the layout id and the view state.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class BatchReplaceName {

    /**
     * Read by updateChannel after the dialog closes, to switch between regex and literal
     * replacement.
     */
    private final CheckBox regex;

    public BatchReplaceName(ArrayList<LayoutChannel> channels, Layout layout, LayoutEditorGUI.ViewState viewState) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any input inside the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.batchReplace"));
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label toReplaceLabel = new Label(new TextFormatter().format("dialogs.searchFor"));
        TextField toReplace = new TextField();
        HBox toReplaceBox = new HBox(toReplaceLabel, toReplace);
        toReplaceBox.setSpacing(10);
        toReplaceBox.setAlignment(Pos.CENTER_LEFT);

        Label replaceWithLabel = new Label(new TextFormatter().format("dialogs.replaceWith"));
        TextField replaceWith = new TextField();
        HBox replaceWithBox = new HBox(replaceWithLabel, replaceWith);
        replaceWithBox.setSpacing(10);
        replaceWithBox.setAlignment(Pos.CENTER_LEFT);

        regex = new CheckBox(new TextFormatter().format("dialogs.useRegex"));
        regex.setSelected(false);

        VBox pane = new VBox(toReplaceBox, replaceWithBox, regex);
        pane.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        // The focus request is queued to run once the dialog's event loop has started, so the
        // search field is focused on open.
        Platform.runLater(toReplace::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        String replacementText = replaceWith.getText();
        // Changes apply only when OK is pressed. A cancelled or closed dialog produces no events.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // Each channel gets the next number when the replacement contains a sequential placeholder
            Optional<Utils.SequentialPlaceholder> sequentialPlaceholder = Utils.findSequentialPlaceholder(replacementText);
            // The first number comes from the placeholder, or is 1 when there is none. The counter
            // is only read when a placeholder exists.
            int startingNumber = sequentialPlaceholder
                    .map(Utils.SequentialPlaceholder::startingNumber)
                    .orElse(1);
            AtomicInteger counter = new AtomicInteger(startingNumber);
            for (LayoutChannel layoutChannel : channels) {
                // The source channel is looked up so the resolver can work from both the layout
                // channel and its source channel.
                Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                // Numbers follow the order of the channels list and advance for every channel. For
                // example, a start of 10 gives the third channel 12, even if an earlier channel
                // was unchanged.
                String replaceW = sequentialPlaceholder
                        .map(placeholder -> placeholder.render(replacementText, counter.getAndIncrement()))
                        .orElse(replacementText);
                updateChannel(layoutChannel, chan, replaceW, toReplace, events);
            }
            if (!events.isEmpty()) {
                IPTVBoss.getEventHandler()
                        .addEvent(new LayoutBatchEvent(events, new ArrayList<LayoutGroup>(), channels, layout.getLayoutId(), viewState));
            }
        }
    }

    /**
     * Replaces text in one channel's resolved base name and queues a NAME modify event when the
     * trimmed result differs. Any exception, such as bad regex syntax, is reported and skips only
     * this channel.
     */
    private void updateChannel(LayoutChannel layoutChannel, Channel chan, String replaceWith, TextField toReplace, ArrayList<IPTVBossEvent> events) {
        try {
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            String tReplace = toReplace.getText();
            // The resolved base name is used both as the text that gets searched and as the old
            // value in the event, so the comparison and the event use the same starting point.
            String currentName = LayoutChannelNameResolver.resolveBase(layoutChannel, chan);
            String newName;
            if (regex.isSelected()) {
                // In regex mode the replacement may use capture groups. For example, "(\d+) (.*)"
                // with "$2 $1" turns "5 News" into "News 5".
                newName = currentName.replaceAll(tReplace, replaceWith);
            } else {
                // Quoting both sides keeps regex characters literal. For example, replacing "+"
                // with "$" works on the plain characters instead of failing as a pattern or a
                // group reference.
                newName = currentName.replaceAll(Pattern.quote(tReplace), Matcher.quoteReplacement(replaceWith));
            }

            // Comparing against the trimmed result ignores edits that only change surrounding
            // whitespace, and only the trimmed name is stored.
            if (!currentName.equals(newName.trim())) {
                String[] values = Utils.getArrayValues(currentName, newName.trim());
                toChange.put(LayoutChannelComponent.NAME, values);
                events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
            }
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError("Error in Channel Name Replacement",
                    "An error occured updating channel names", e);
        }
    }
}

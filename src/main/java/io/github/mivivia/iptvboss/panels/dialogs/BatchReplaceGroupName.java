/*
 * Shows a modal dialog that asks for search text, replacement text and whether to use a regex,
 * then renames the given layout groups. On OK, the constructor renders the replacement for each
 * group (numbering it when the replacement holds a sequential placeholder) and passes it to
 * updateLayoutGroup. updateLayoutGroup appends one modify event for each group whose name really
 * changes. All of those events go to the event handler together as one batch event. The
 * constructor blocks until the dialog closes, and the regex checkbox is kept as a field so the
 * per-group step can read it afterwards.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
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

public class BatchReplaceGroupName {

    /**
     * Read by updateLayoutGroup after the dialog has closed, to choose between regex and literal
     * matching.
     */
    private final CheckBox regex;

    public BatchReplaceGroupName(ArrayList<LayoutGroup> groups, ArrayList<LayoutChannel> channels, Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        // Any key, mouse or other input inside the dialog restarts the application's shared
        // transition from the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("Batch Replace Group Names");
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

        // The focus request is queued so it runs once showAndWait has started the dialog's event
        // loop, which leaves the search field focused when the dialog appears.
        Platform.runLater(toReplace::requestFocus);
        // This blocks until the dialog closes. An empty result (closed without a button) or CANCEL
        // skips all changes.
        Optional<ButtonType> result = dialog.showAndWait();

        String replacementText = replaceWith.getText();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // Each group gets the next number when the replacement contains a sequential placeholder
            Optional<Utils.SequentialPlaceholder> sequentialPlaceholder = Utils.findSequentialPlaceholder(replacementText);
            // The counter starts at the placeholder's own starting number, or at 1 when there is
            // no placeholder. Without a placeholder the counter is never read.
            int startingNumber = sequentialPlaceholder
                    .map(Utils.SequentialPlaceholder::startingNumber)
                    .orElse(1);
            AtomicInteger counter = new AtomicInteger(startingNumber);
            for (LayoutGroup layoutGroup : groups) {
                // getAndIncrement runs only when a placeholder exists, so groups are numbered in
                // list order. For example, a start of 5 gives three groups 5, 6 and 7. The number
                // advances for every group, even one whose name ends up unchanged.
                String replaceW = sequentialPlaceholder
                        .map(placeholder -> placeholder.render(replacementText, counter.getAndIncrement()))
                        .orElse(replacementText);
                updateLayoutGroup(layoutGroup, replaceW, toReplace, events);
            }
            // A run that changed no names posts nothing, so no empty batch reaches the event
            // handler.
            if (!events.isEmpty()) {
                IPTVBoss.getEventHandler()
                        .addEvent(new LayoutBatchEvent(events, groups, channels, layout.getLayoutId()));
            }
        }
    }

    /**
     * Computes one group's new name and adds a NAME modify event when the trimmed result differs.
     * Any exception, such as a PatternSyntaxException from bad regex input, is reported through
     * the error handler. In that case only this group is skipped and the loop in the constructor
     * continues.
     */
    private void updateLayoutGroup(LayoutGroup layoutGroup, String replaceWith, TextField toReplace, ArrayList<IPTVBossEvent> events) {
        try {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            String tReplace = toReplace.getText();
            String newName;
            if (regex.isSelected()) {
                // In regex mode the search text is a pattern and the replacement may refer to
                // capture groups. For example, "^UK (.*)" with "$1" turns "UK Sports" into
                // "Sports".
                newName = layoutGroup.getName().replaceAll(tReplace, replaceWith);
            } else {
                // Both strings are quoted so that characters such as "." in the search text and
                // "$" or "\" in the replacement count literally. An empty search string matches at
                // every position, so the replacement is inserted around each character.
                newName = layoutGroup.getName().replaceAll(Pattern.quote(tReplace), java.util.regex.Matcher.quoteReplacement(replaceWith));
            }


            // Only the trimmed result is compared and stored. Removing "HD" from "Movies HD" gives
            // "Movies ", which trims to "Movies" and counts as a change.
            if (!layoutGroup.getName().equals(newName.trim())) {
                // The old and new names are combined by Utils.getArrayValues, and the resulting
                // array is what the modify event records for the NAME component.
                String[] values = Utils.getArrayValues(layoutGroup.getName(), newName.trim());
                toChange.put(LayoutGroupComponent.NAME, values);
                events.add(new LayoutGroupModifyEvent(layoutGroup, toChange, null));
            }
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError("Error in Group Name Replacement",
                    "An error occured updating group names", e);
        }
    }
}

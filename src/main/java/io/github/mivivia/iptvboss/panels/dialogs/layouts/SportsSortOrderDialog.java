/*
 * Builds and shows a modal dialog for a layout group's sports options: five behaviour checkboxes,
 * a keyword exclusion list with its own on/off box, and an ordered list of sort buckets that each
 * carry an enabled flag. Edits are made on working copies: copied buckets, a fresh exclusions list
 * and the checkbox states. The group itself is not changed while the dialog is open. On OK, each
 * setting is compared with the group's current value, and only those that differ go into a map of
 * old/new values, which is posted as one LayoutGroupModifyEvent. Any result other than OK drops
 * every edit.
 */
package io.github.mivivia.iptvboss.panels.dialogs.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Holds no fields; all state lives in locals of the constructor that its event handlers capture.
 */
public class SportsSortOrderDialog {

    /**
     * Construction blocks in showAndWait until the dialog closes. channelList is not read here; it
     * is only passed to the modify event.
     */
    public SportsSortOrderDialog(LayoutGroup layoutGroup, ArrayList<LayoutChannel> channelList) {
        Dialog<ButtonType> dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog);
        dialog.setTitle("Sports Settings");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // Buckets are copied with copy(), so checkbox toggles in the cells and Move Up/Down act on
        // these copies rather than on the group's own list.
        ObservableList<LayoutGroup.SportsSortOption> buckets = FXCollections.observableArrayList(
                copyOptions(layoutGroup.getSportsSortOptions()));
        ListView<LayoutGroup.SportsSortOption> sortList = new ListView<>(buckets);
        sortList.setPrefHeight(220.0);
        // Selecting the first row gives the move buttons a target at once; with no buckets nothing
        // is selected and moveSelectedItem returns early.
        sortList.getSelectionModel().selectFirst();
        // Each cell gets the ListView so that ticking a bucket's checkbox can also select that
        // row.
        sortList.setCellFactory(listView -> new SportsSortOptionCell(sortList));

        Label settingsLabel = new Label("Custom Sports Settings");
        CheckBox removeNoEvents = new CheckBox("Remove Channels without Events");
        removeNoEvents.setSelected(layoutGroup.isRemoveInactiveChannels());
        CheckBox sortByTime = new CheckBox("Sort by Time");
        sortByTime.setSelected(layoutGroup.isSortByStartTime());
        CheckBox endedEventsLast = new CheckBox("When sorting by time, move ended events to the bottom");
        endedEventsLast.setSelected(layoutGroup.isEndedEventsLast());
        CheckBox onlyTodaysEvents = new CheckBox("Only Daily Events");
        onlyTodaysEvents.setSelected(layoutGroup.isOnlyTodaysEvents());
        CheckBox treatTeamChannelsAsEvents = new CheckBox("Treat Team-Based Channels as Event Channels");
        treatTeamChannelsAsEvents.setSelected(layoutGroup.isTreatTeamChannelsAsEvents());
        // The ended-events option only applies when sorting by time, so it is disabled now and on
        // each toggle. Its checked state is kept and still saved while disabled.
        endedEventsLast.setDisable(!sortByTime.isSelected());
        sortByTime.setOnAction(event -> endedEventsLast.setDisable(!sortByTime.isSelected()));

        HBox settingsLabelBox = Utils.getToolTipHelper("Custom Sports lets you control which channels stay visible and how sports channels get grouped and sorted.", 320, settingsLabel);
        HBox removeNoEventsBox = Utils.getToolTipHelperCheckBox("Hide channels that do not currently have a matching event. Turn this off to keep them in the No Event bucket.", 320, removeNoEvents);
        HBox sortByTimeBox = Utils.getToolTipHelperCheckBox("Sort sports channels by event start time instead of keeping their normal channel order.", 320, sortByTime);
        HBox endedEventsLastBox = Utils.getToolTipHelperCheckBox("When time sorting is on, finished events stay in their bucket but move below live and upcoming events.", 320, endedEventsLast);
        HBox onlyTodaysEventsBox = Utils.getToolTipHelperCheckBox("Limit Custom Sports to events happening today in the channel output timezone.", 320, onlyTodaysEvents);
        HBox treatTeamChannelsAsEventsBox = Utils.getToolTipHelperCheckBox("Treat team-based channels like event channels for Custom Sports sorting. This lets them follow event buckets and options like Only Daily Events.", 320, treatTeamChannelsAsEvents);

        Label instructions = new Label("Checked buckets move to the top in this order. Unchecked buckets keep original channel order at the bottom.");
        Button moveUp = new Button("Move Up");
        Button moveDown = new Button("Move Down");
        Button resetDefaults = new Button("Reset Defaults");

        HBox instructionsBox = Utils.getToolTipHelper("Enable the buckets you want prioritized. Disabled buckets still stay in the group, but keep their original channel order at the bottom.", 320, instructions);
        sortList.setTooltip(createTooltip("Choose which buckets go first. Use Move Up and Move Down to set the order."));
        moveUp.setTooltip(createTooltip("Move the selected bucket higher in the Custom Sports order."));
        moveDown.setTooltip(createTooltip("Move the selected bucket lower in the Custom Sports order."));
        resetDefaults.setTooltip(createTooltip("Restore the default bucket order for this sports sorting mode."));

        moveUp.setOnAction(event -> moveSelectedItem(sortList, -1));
        moveDown.setOnAction(event -> moveSelectedItem(sortList, 1));
        resetDefaults.setOnAction(event -> {
            // Parsing an empty order yields the preset's default buckets
            buckets.setAll(copyOptions(LayoutGroup.parseSportsSortOrder("", layoutGroup.getSportsSortPreset())));
            // setAll replaces every item, so the first row is selected again to keep the move
            // buttons working.
            sortList.getSelectionModel().selectFirst();
        });

        HBox buttons = new HBox(moveUp, moveDown, resetDefaults);
        buttons.setSpacing(10.0);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox settingsBox = new VBox(settingsLabelBox, removeNoEventsBox, sortByTimeBox, endedEventsLastBox, onlyTodaysEventsBox, treatTeamChannelsAsEventsBox);
        settingsBox.setSpacing(5.0);

        CheckBox enableExclusions = new CheckBox("Enable exclusions");
        enableExclusions.setSelected(layoutGroup.isSportsExclusionsEnabled());

        // A separate observable copy that the add and remove buttons edit; it is written back only
        // on OK.
        ObservableList<String> exclusions = FXCollections.observableArrayList(layoutGroup.getSportsExclusions());
        ListView<String> exclusionsList = new ListView<>(exclusions);
        exclusionsList.getStyleClass().add("sports-exclusions-list");
        exclusionsList.setPrefSize(290.0, 105.0);
        exclusionsList.setMinHeight(80.0);
        exclusionsList.setPlaceholder(new Label("No exclusions"));
        exclusionsList.setTooltip(createTooltip("Exclude channels whose original provider name contains any listed keyword or phrase. Matching ignores case."));

        Button addExclusion = Utils.getSvgButton("svg_icons/add.svg", "add.png", 16, false, "Add exclusion");
        Button removeExclusion = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 16, false, "Remove selected exclusion");
        addExclusion.setAccessibleText("Add exclusion");
        removeExclusion.setAccessibleText("Remove selected exclusion");
        // Remove stays disabled while nothing is selected, so the selected index used on click is
        // never -1.
        removeExclusion.disableProperty().bind(exclusionsList.getSelectionModel().selectedItemProperty().isNull());
        removeExclusion.setOnAction(event -> exclusions.remove(exclusionsList.getSelectionModel().getSelectedIndex()));
        addExclusion.setOnAction(event -> {
            TextInputDialog prompt = new TextInputDialog();
            // Owned by this dialog's window, so the prompt opens over it. The window exists
            // because the button can only be clicked while the dialog is showing.
            prompt.initOwner(dialog.getDialogPane().getScene().getWindow());
            prompt.setTitle("Add exclusion");
            prompt.setHeaderText("Enter a keyword or phrase");
            prompt.setContentText("Exclusion:");
            prompt.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            // OK is disabled for blank text or a case-insensitive duplicate. For example, with
            // "NFL" listed, typing " nfl " trims to "nfl", matches, and OK stays disabled.
            prompt.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(
                    Bindings.createBooleanBinding(() -> {
                        String text = prompt.getEditor().getText().trim();
                        return text.isEmpty() || exclusions.stream().anyMatch(text::equalsIgnoreCase);
                    }, prompt.getEditor().textProperty()));

            prompt.showAndWait().ifPresent(value -> {
                String phrase = value.trim();
                // The same trim, blank and duplicate check guards the add, so the list never holds
                // two entries that differ only in case.
                if (!phrase.isEmpty() && exclusions.stream().noneMatch(phrase::equalsIgnoreCase)) {
                    exclusions.add(phrase);
                    // select(phrase) picks the first equal item, which is the new one since
                    // duplicates are refused.
                    exclusionsList.getSelectionModel().select(phrase);
                    exclusionsList.scrollTo(phrase);
                }
            });
        });

        Region exclusionSpacer = new Region();
        HBox.setHgrow(exclusionSpacer, Priority.ALWAYS);
        HBox exclusionToolbar = new HBox(5.0, enableExclusions, exclusionSpacer, addExclusion, removeExclusion);
        exclusionToolbar.setAlignment(Pos.CENTER_LEFT);

        VBox exclusionsBox = new VBox(5.0, new Label("Exclusions"), exclusionToolbar, exclusionsList);
        exclusionsBox.setMinWidth(270.0);
        HBox.setHgrow(exclusionsBox, Priority.ALWAYS);

        HBox settingsRow = new HBox(12.0, settingsBox, exclusionsBox);
        VBox box = new VBox(settingsRow, new Separator(), instructionsBox, sortList, buttons);
        box.setSpacing(10.0);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);
        // Focus is deferred with runLater because showAndWait below blocks and the list is not yet
        // in a showing window.
        Platform.runLater(sortList::requestFocus);

        // Passes the pressed ButtonType through unchanged so it can be compared with OK.
        dialog.setResultConverter(buttonType -> buttonType);
        dialog.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                // Keyed by the setting that changed; each value is built by Utils.getArrayValues
                // from the old and the new string.
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                addBooleanChange(toChange, LayoutGroupComponent.NOEVENTS, layoutGroup.isRemoveInactiveChannels(), removeNoEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.SORTBYTIME, layoutGroup.isSortByStartTime(), sortByTime.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.ENDEDEVENTSLAST, layoutGroup.isEndedEventsLast(), endedEventsLast.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.ONLYTODAY, layoutGroup.isOnlyTodaysEvents(), onlyTodaysEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.TEAMCHANNELSASEVENTS, layoutGroup.isTreatTeamChannelsAsEvents(), treatTeamChannelsAsEvents.isSelected());
                addBooleanChange(toChange, LayoutGroupComponent.SPORTSEXCLUSIONSENABLED, layoutGroup.isSportsExclusionsEnabled(), enableExclusions.isSelected());

                // Exclusions are compared as one newline-joined string; for example ["nfl",
                // "replay"] becomes "nfl\nreplay". Order therefore counts, so removing a phrase
                // and adding it back at the end counts as a change.
                String newExclusions = String.join("\n", exclusions);
                if (!layoutGroup.getSportsExclusionsString().equals(newExclusions)) {
                    toChange.put(LayoutGroupComponent.SPORTSEXCLUSIONS, Utils.getArrayValues(
                            layoutGroup.getSportsExclusionsString(), newExclusions));
                }

                String oldValue = layoutGroup.getSportsSortOrderString();
                // The edited buckets, in their current order, are serialized and compared with the
                // group's stored string; a change is recorded only if the two differ.
                String newValue = LayoutGroup.serializeSportsSortOrder(List.copyOf(buckets));
                if (!oldValue.equals(newValue)) {
                    String[] values = Utils.getArrayValues(oldValue, newValue);
                    toChange.put(LayoutGroupComponent.SPORTSSORTORDER, values);
                }

                // Nothing is posted when no setting changed, so OK without edits leaves the group
                // as it was.
                if (!toChange.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(layoutGroup, toChange, channelList));
                }
            }
        });
    }

    /**
     * Records a boolean setting only when it changed, with both values as "true"/"false" strings.
     * For example, old false and new true gives values built from "false" and "true".
     */
    private void addBooleanChange(HashMap<LayoutGroupComponent, String[]> toChange,
            LayoutGroupComponent component, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            toChange.put(component, Utils.getArrayValues(Boolean.toString(oldValue), Boolean.toString(newValue)));
        }
    }

    /**
     * Wraps at 320 px, the same width passed to the Utils tooltip helpers above.
     */
    private Tooltip createTooltip(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(320.0);
        return tooltip;
    }

    /**
     * Copies each option in order; an empty list gives an empty list.
     */
    private List<LayoutGroup.SportsSortOption> copyOptions(List<LayoutGroup.SportsSortOption> options) {
        ArrayList<LayoutGroup.SportsSortOption> copies = new ArrayList<>();
        for (LayoutGroup.SportsSortOption option : options) {
            copies.add(option.copy());
        }
        return copies;
    }

    /**
     * direction is -1 for up and +1 for down. With four buckets, moving index 3 down targets 4 and
     * is ignored, moving index 0 up targets -1 and is ignored, and no selection gives -1 and is
     * ignored. Otherwise the bucket is removed and reinserted at the target. It is then selected
     * again, so repeated clicks keep moving the same bucket.
     */
    private void moveSelectedItem(ListView<LayoutGroup.SportsSortOption> sortList, int direction) {
        int selectedIndex = sortList.getSelectionModel().getSelectedIndex();
        int targetIndex = selectedIndex + direction;
        if (selectedIndex < 0 || targetIndex < 0 || targetIndex >= sortList.getItems().size()) {
            return;
        }
        LayoutGroup.SportsSortOption bucket = sortList.getItems().remove(selectedIndex);
        sortList.getItems().add(targetIndex, bucket);
        sortList.getSelectionModel().select(targetIndex);
    }

    /**
     * Each cell builds its checkbox, label and box once and rebinds them to whichever bucket
     * updateItem hands it.
     */
    private static class SportsSortOptionCell extends ListCell<LayoutGroup.SportsSortOption> {
        private final CheckBox enabledCheck = new CheckBox();
        private final Label label = new Label();
        private final Region spacer = new Region();
        private final HBox box = new HBox(enabledCheck, label, spacer);
        private final ListView<LayoutGroup.SportsSortOption> sortList;

        private SportsSortOptionCell(ListView<LayoutGroup.SportsSortOption> sortList) {
            this.sortList = sortList;
            HBox.setHgrow(spacer, Priority.ALWAYS);
            box.setSpacing(10.0);
            box.setAlignment(Pos.CENTER_LEFT);
            // Writes the flag straight to the bucket copy and selects the row, so Move Up/Down
            // then act on the bucket just toggled.
            enabledCheck.setOnAction(event -> {
                LayoutGroup.SportsSortOption item = getItem();
                if (item != null) {
                    item.setEnabled(enabledCheck.isSelected());
                    sortList.getSelectionModel().select(getIndex());
                }
            });
        }

        @Override
        protected void updateItem(LayoutGroup.SportsSortOption item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells clear their graphic so a reused cell shows no stale checkbox.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                enabledCheck.setSelected(item.isEnabled());
                label.setText(item.toString());
                // Disabled buckets are dimmed to 60% opacity.
                label.setOpacity(item.isEnabled() ? 1.0 : 0.6);
                // Text is cleared because the label inside the graphic already shows the bucket.
                setText(null);
                setGraphic(box);
            }
        }
    }
}

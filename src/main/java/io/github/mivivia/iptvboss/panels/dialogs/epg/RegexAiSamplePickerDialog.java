/*
 * Builds a modal dialog where the user picks a layout, then one of its live groups, then one or
 * more channels from that group. Pressing Add Samples returns the distinct request names of the
 * selected channels. Listeners chain the pickers together: a layout change rebuilds the group
 * list, a group change rebuilds the channel list, and a channel selection change refreshes the
 * preview and the Add button. Channels in a linked group are read from the group it points to in
 * another layout. Callers construct the dialog and then call showAndWait.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class RegexAiSamplePickerDialog {

    /**
     * The result is the list of request channel names for the Add button, or null for any other
     * way of closing.
     */
    private final Dialog<List<String>> dialog = new Dialog<>();
    private final SearchableComboBox<Layout> layoutComboBox = new SearchableComboBox<>(240);
    private final SearchableComboBox<LayoutGroup> groupComboBox = new SearchableComboBox<>(260);
    private final ListView<Channel> channelListView = new ListView<>();
    private final TextArea selectedChannelsPreview = new TextArea();
    /**
     * Disabled whenever no channel is selected, so the dialog can only return a non-empty
     * selection through this button.
     */
    private final Button addButton;

    public RegexAiSamplePickerDialog(Window owner, Layout initialLayout, LayoutGroup initialGroup) {
        IPTVBoss.initDialogOwner(dialog, owner);
        // Window modality is set only when the dialog ended up with an owner after
        // initDialogOwner.
        if (dialog.getOwner() != null) {
            dialog.initModality(Modality.WINDOW_MODAL);
        }

        dialog.setTitle("Add AI Samples");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Any input event on the pane restarts the shared IPTVBoss transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        ButtonType addButtonType = new ButtonType("Add Samples", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(addButtonType, ButtonType.CANCEL);
        // lookupButton only finds buttons whose types are already on the pane, so this must follow
        // the addAll above.
        addButton = (Button) dialog.getDialogPane().lookupButton(addButtonType);

        layoutComboBox.setItemLabelProvider(layout -> layout == null ? "" : layout.getName());
        layoutComboBox.setSearchPromptText("Filter layouts...");
        groupComboBox.setItemLabelProvider(this::getGroupLabel);
        groupComboBox.setSearchPromptText("Filter groups...");

        Label layoutLabel = new Label("Layout");
        Label groupLabel = new Label("Group");

        HBox selectorRow = new HBox(createPickerBox(layoutLabel, layoutComboBox), createPickerBox(groupLabel, groupComboBox));
        selectorRow.setSpacing(10);

        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelListView.setPrefHeight(260);
        channelListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or null item must reset the text rather than leave
                // the previous channel's label.
                setText(empty || item == null ? "" : getChannelLabel(item));
            }
        });

        selectedChannelsPreview.setEditable(false);
        selectedChannelsPreview.setWrapText(true);
        selectedChannelsPreview.setPrefRowCount(6);
        selectedChannelsPreview.setPromptText("Selected sample channel names will appear here.");

        // These three listeners form the cascade: selecting a layout can select a group inside
        // updateGroupList, which in turn fires updateChannelList.
        layoutComboBox.selectedItemProperty().addListener((observable, oldValue, newValue) -> updateGroupList());
        groupComboBox.selectedItemProperty().addListener((observable, oldValue, newValue) -> updateChannelList());
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Channel>) change -> updateSelectedChannelsPreview());

        VBox content = new VBox(createSection("Sample Picker", selectorRow, channelListView, selectedChannelsPreview));
        content.setSpacing(12);
        content.setPadding(new Insets(12));
        dialog.getDialogPane().setContent(content);

        // Only the Add Samples button yields names; Cancel maps to null, which showAndWait turns
        // into an empty Optional.
        dialog.setResultConverter(dialogButton -> dialogButton == addButtonType ? getSelectedChannelNames() : null);

        // Runs after the listeners are attached so the initial selections cascade through them.
        populateLayouts(initialLayout, initialGroup);
        // Explicit calls cover the case where no selection changed and no listener fired, such as
        // when there are no layouts; the Add button starts enabled until this disables it.
        updateSelectedChannelsPreview();
        updateAddButtonState();
    }

    public Optional<List<String>> showAndWait() {
        return dialog.showAndWait();
    }

    /**
     * Wraps the children under a styled title in a bordered, rounded box.
     */
    private VBox createSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");
        VBox box = new VBox(titleLabel);
        box.getChildren().addAll(children);
        box.setSpacing(8);
        box.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return box;
    }

    private VBox createPickerBox(Label label, SearchableComboBox<?> comboBox) {
        VBox box = new VBox(label, comboBox);
        box.setSpacing(6);
        // Letting each picker column grow makes the layout and group pickers share the row's extra
        // width.
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    private void populateLayouts(Layout initialLayout, LayoutGroup initialGroup) {
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        // Sorts layouts by name, ignoring case, with null names placed last.
        layouts.sort(Comparator.comparing(Layout::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        layoutComboBox.setItems(FXCollections.observableArrayList(layouts));

        // Without a requested layout, the first layout in alphabetical order is selected.
        if (initialLayout != null) {
            layoutComboBox.setSelectedItem(initialLayout);
        } else if (!layouts.isEmpty()) {
            layoutComboBox.setSelectedItem(layouts.get(0));
        }

        // Called directly because the listener does not fire when the selected layout is
        // unchanged, for example when it was already selected.
        updateGroupList();
        if (initialGroup != null) {
            groupComboBox.setSelectedItem(initialGroup);
        } else if (!groupComboBox.getItems().isEmpty()) {
            groupComboBox.setSelectedItem(groupComboBox.getItems().get(0));
        }
        // Also called directly, for the same reason, when setting the group causes no change
        // event.
        updateChannelList();
    }

    private void updateGroupList() {
        Layout selectedLayout = layoutComboBox.getSelectedItem();
        if (selectedLayout == null) {
            groupComboBox.setItems(FXCollections.observableArrayList());
            channelListView.getItems().clear();
            updateSelectedChannelsPreview();
            return;
        }

        // Only LIVE groups are offered as sources of samples.
        ArrayList<LayoutGroup> groups = selectedLayout.getLayoutGroups(Category.Type.LIVE);
        ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
        // The natural sort comes first, and the order comparator second; List.sort is stable, so
        // groups the order comparator ranks equal keep their natural order.
        Collections.sort(sortedGroups);
        sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);
        groupComboBox.setItems(FXCollections.observableArrayList(sortedGroups));

        // A previous selection survives only if it is still in the new list; otherwise it is
        // cleared and the first group is chosen.
        if (!groupComboBox.getItems().contains(groupComboBox.getSelectedItem())) {
            groupComboBox.clearSelection();
        }
        if (groupComboBox.getSelectedItem() == null && !groupComboBox.getItems().isEmpty()) {
            groupComboBox.setSelectedItem(groupComboBox.getItems().get(0));
        }
    }

    private void updateChannelList() {
        LayoutGroup selectedGroup = groupComboBox.getSelectedItem();
        // Clears the selection before replacing the items so that old selected indices do not
        // carry over onto the new channels.
        channelListView.getSelectionModel().clearSelection();
        channelListView.getItems().setAll(getGroupChannels(selectedGroup));
        updateSelectedChannelsPreview();
    }

    private List<Channel> getGroupChannels(LayoutGroup group) {
        if (group == null) {
            return List.of();
        }

        ArrayList<LayoutChannel> layoutChannels;
        // A linked group shows the channels of the group it references; if the linked layout or
        // group id no longer resolves, the list is empty.
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            if (linkedLayout == null || linkedLayoutGroup == null) {
                return List.of();
            }
            layoutChannels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
        } else {
            layoutChannels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
        }

        // Filtering builds a new list, so the sort below orders that copy and not the list
        // returned by getChannels.
        layoutChannels = removeDisabledChannels(layoutChannels);
        layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);

        // Keyed by request name, so channels that resolve to the same name appear once, keeping
        // the earliest one in the sorted order.
        LinkedHashMap<String, Channel> channelsByName = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            // Layout channels with no matching source channel are skipped.
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            // Channels whose request name is empty are left out, because they could not be
            // returned as samples.
            if (!channelName.isEmpty()) {
                channelsByName.putIfAbsent(channelName, channel);
            }
        }
        return new ArrayList<>(channelsByName.values());
    }

    /**
     * Returns a new list of the entries that are non-null and enabled, in their original order.
     */
    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> enabledChannels = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel != null && channel.isEnabled()) {
                enabledChannels.add(channel);
            }
        }
        return enabledChannels;
    }

    private void updateSelectedChannelsPreview() {
        List<String> channelNames = getSelectedChannelNames();
        // Shows one name per line, the same list the dialog would return.
        selectedChannelsPreview.setText(String.join("\n", channelNames));
        // The preview and the button state are refreshed together on every selection change.
        updateAddButtonState();
    }

    private void updateAddButtonState() {
        addButton.setDisable(channelListView.getSelectionModel().getSelectedItems().isEmpty());
    }

    private List<String> getSelectedChannelNames() {
        // A LinkedHashSet keeps the selection order and drops repeated names; empty names are left
        // out.
        LinkedHashSet<String> channelNames = new LinkedHashSet<>();
        for (Channel channel : channelListView.getSelectionModel().getSelectedItems()) {
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                channelNames.add(channelName);
            }
        }
        return new ArrayList<>(channelNames);
    }

    /**
     * Builds the group's label: for a linked group whose layout resolves, the linked layout's name
     * is appended, e.g. "Sports | Linked: Main".
     */
    private String getGroupLabel(LayoutGroup group) {
        if (group == null) {
            return "";
        }
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            return linkedLayout == null ? group.getName() : group.getName() + " | Linked: " + linkedLayout.getName();
        }
        return group.getName();
    }

    /**
     * Builds the channel's label. When the request name differs from the original name ignoring
     * case, both are shown, e.g. "ESPN HD -> ESPN". Otherwise, when the trimmed output channel
     * name differs, the label is "original | output". If neither differs, only the original name
     * is shown.
     */
    private String getChannelLabel(Channel channel) {
        if (channel == null) {
            return "";
        }
        String channelName = RegexAiChannelNameResolver.getOriginalChannelName(channel);
        String resolvedChannelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
        if (!resolvedChannelName.isEmpty() && !resolvedChannelName.equalsIgnoreCase(channelName)) {
            return channelName + " -> " + resolvedChannelName;
        }
        String outputName = channel.getChannelname() == null ? "" : channel.getChannelname().trim();
        if (!outputName.isEmpty() && !outputName.equalsIgnoreCase(channelName)) {
            return channelName + " | " + outputName;
        }
        return channelName;
    }
}

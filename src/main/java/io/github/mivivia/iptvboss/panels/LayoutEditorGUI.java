/*
 * Builds and drives the layout editor screen: a layout picker, a multi-select group list, a
 * multi-select channel list narrowed by a search box and an optional health focus, and a details
 * form for one selected channel. Selection flows downward. Choosing a layout rebuilds the groups,
 * the group selection rebuilds the channels, and the channel selection fills the form, with each
 * public refresh first moving onto the JavaFX thread. Channel and group edits become modify,
 * remove or batch events queued on the application's event handler, usually followed by
 * reassigning the layout's channel numbers. Selections are remembered as group ids and as
 * layout-and-channel-id keys so they survive list rebuilds, and ViewState captures the same data
 * so it can be restored later.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupComponent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupModifyEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.AdjustEPGOffset;
import io.github.mivivia.iptvboss.panels.dialogs.AedRefreshResultsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceGroupName;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceLogo;
import io.github.mivivia.iptvboss.panels.dialogs.BatchReplaceName;
import io.github.mivivia.iptvboss.panels.dialogs.ChannelInfoDialog;
import io.github.mivivia.iptvboss.panels.dialogs.PrefixSuffix;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSearchResults;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.AddLayoutGroup;
import io.github.mivivia.iptvboss.panels.listcells.LayoutChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.LayoutGroupCell;
import io.github.mivivia.iptvboss.panels.listcells.ProgrammeCell;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.ImageDownloader;
import io.github.mivivia.iptvboss.utils.LayoutEditorLogoSize;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** The layout editor: the groups and channels of one layout, with the selected channel's details. */
public class LayoutEditorGUI {

    /** What the editor shows, so that it can be put back after a change or when the user comes back. */
    public record ViewState(int layoutId, List<Integer> groupIds, List<String> channelKeys, int channelScrollIndex,
                            String search) {
    }

    /** What one row of the channel list shows. */
    public record ChannelRowPresentation(String channelNumber, String groupPrefix, String displayName, String textColor,
                                         boolean catchupEnabled) {
    }

    private final StackPane stackPane = new StackPane();
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ListView<LayoutGroup> groupsList = new ListView<>();
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final TextField search = new TextField();
    /**
     * Range 0.5 to 1.0, starting at 0.8, with tick labels every 0.1. Nothing in this class reads
     * it except getSensitivity.
     */
    private final Slider sensitivity = new Slider(0.5, 1.0, 0.8);
    private final Label focusLabel = new Label();
    private final HBox focusBox = new HBox(8);
    private final TextField nameField = new TextField();
    private final TextField tvgIdField = new TextField();
    private final TextField logoField = new TextField();
    private final TextField numberField = new TextField();
    private final ComboBox<EpgSource> epgSourceBox = new ComboBox<>();
    private final CheckBox enabledBox = new CheckBox("Enabled");
    private final Label channelTitle = new Label();
    private final ImageView logoView = new ImageView();
    private final Button loadLogo = new Button("Load Logo");
    private final Button preview = new Button("Preview");
    private final ListView<Programme> programmes = new ListView<>();
    /**
     * The most recent logo download. It is kept so that the next logo request can cancel it before
     * starting its own.
     */
    private ImageDownloader imageDownloader;
    /**
     * Filled by copy and by cut, and read by paste. Each copy or cut replaces the whole list, and
     * paste leaves it as it is, so one copy can be pasted several times.
     */
    private List<LayoutChannel> channelClipboard = new ArrayList<>();
    /**
     * Null means no filter. When set, updateGroupList and updateChannelList keep only entries that
     * match it, saveGroupsOrder refuses to run, and order editing is refused unless the value is
     * ALL.
     */
    private LayoutHealthPresentation.Focus healthFocus;
    /**
     * Raised while updateChannel fills the form, so the change listeners fired by those
     * programmatic setText and select calls do not mark the form as edited.
     */
    private boolean loadingDetails;
    /**
     * Raised while updateGroupList replaces and reselects groups. Each select call on a
     * multi-select model fires the selection listener, so this flag keeps the channel list from
     * being rebuilt once per group; it is rebuilt once at the end instead.
     */
    private boolean updatingGroups;
    /**
     * Set by user edits in the form. Cleared by updateChannel and by saveChannelDetails once the
     * number passes validation, and read by confirmLeaveIfNeeded.
     */
    private boolean detailsDirty;
    /**
     * Volatile, so a write made by cancelEpgMultiSearch on any thread is seen by the EPG Search
     * loop, which checks the flag before each dialog.
     */
    private volatile boolean epgMultiSearchCancelled;

    /**
     * Wires the listeners, lays out the top bar, the focus strip and the three-pane split, and
     * then applies the saved config for logo size, preview button and programme list.
     * updateLayoutList runs last, so every listener it triggers is already in place.
     */
    public LayoutEditorGUI() {
        selectedLayout.setMaxWidth(Double.MAX_VALUE);
        selectedLayout.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            // Acts only when the layout id really changes. Reselecting a layout with the same id
            // after updateLayoutList swaps in fresh items keeps the focus and the group selection.
            // On a real change the focus strip is hidden and the first group is selected.
            if (newValue != null && (oldValue == null || oldValue.getLayoutId() != newValue.getLayoutId())) {
                healthFocus = null;
                focusBox.setVisible(false);
                focusBox.setManaged(false);
                updateGroupList();
                if (!groupsList.getItems().isEmpty()) {
                    groupsList.getSelectionModel().clearAndSelect(0);
                }
            }
        });

        groupsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        groupsList.setCellFactory(listView -> new LayoutGroupCell());
        groupsList.setEditable(true);
        groupsList.getSelectionModel().getSelectedItems().addListener(
                (javafx.collections.ListChangeListener<LayoutGroup>) change -> {
                    // updateGroupList raises updatingGroups and calls updateChannelList itself
                    // afterwards, so this listener only rebuilds channels for selections the user
                    // makes.
                    if (!updatingGroups) {
                        updateChannelList();
                    }
                });

        channelList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelList.setCellFactory(listView -> new LayoutChannelCell());
        channelList.setEditable(true);
        channelList.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> updateChannel());
        // Delete removes the selected channels and shortcut+C copies them at any time. Shortcut+X
        // and shortcut+V act only when canCutOrPasteChannels allows, and paste inserts in front of
        // the selection model's selected item.
        channelList.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                removeSelectedChannels();
            } else if (event.isShortcutDown() && event.getCode() == KeyCode.C) {
                copySelectedChannels();
            } else if (event.isShortcutDown() && event.getCode() == KeyCode.X && canCutOrPasteChannels()) {
                cutSelectedChannels();
            } else if (event.isShortcutDown() && event.getCode() == KeyCode.V && canCutOrPasteChannels()) {
                pasteSelection(channelList.getSelectionModel().getSelectedItem());
            }
        });

        search.setPromptText("Search channels");
        // Every keystroke rebuilds the channel list. With no group selected, a non-blank search
        // covers every group in the list (see updateChannelList).
        search.textProperty().addListener((obs, oldValue, newValue) -> updateChannelList());
        sensitivity.setShowTickLabels(true);
        sensitivity.setMajorTickUnit(0.1);

        Button clearFocus = new Button("Show All");
        // Unlike a layout change, this keeps the group selection, because updateGroupList
        // reselects groups by id after clearing the focus.
        clearFocus.setOnAction(event -> {
            healthFocus = null;
            focusBox.setVisible(false);
            focusBox.setManaged(false);
            updateGroupList();
        });
        focusBox.getChildren().addAll(focusLabel, clearFocus);
        focusBox.setAlignment(Pos.CENTER_LEFT);
        focusBox.setVisible(false);
        focusBox.setManaged(false);

        Button importButton = new Button("Import");
        importButton.setOnAction(event -> IPTVBoss.getBossMenuBar().openImportDialogWindow());
        Button addGroup = new Button("Add");
        addGroup.setOnAction(event -> {
            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            if (layout != null) {
                // The dialog gets copies of the current channel and group selections and the
                // number of groups shown. Nothing opens without a selected layout.
                new AddLayoutGroup(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()),
                        getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), layout, groupsList.getItems().size());
            }
        });
        Button removeGroups = new Button("Remove");
        removeGroups.setOnAction(event -> removeSelectedGroups());
        Button toggleGroups = new Button("Enable/Disable");
        toggleGroups.setOnAction(event -> toggleSelectedGroups());
        Button renameGroups = new Button("Rename");
        renameGroups.setOnAction(event -> {
            if (!groupsList.getSelectionModel().getSelectedItems().isEmpty()) {
                new BatchReplaceGroupName(getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()),
                        getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()),
                        selectedLayout.getSelectionModel().getSelectedItem());
            }
        });

        Button renameChannels = new Button("Rename");
        renameChannels.setOnAction(event -> {
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                new BatchReplaceName(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()),
                        selectedLayout.getSelectionModel().getSelectedItem(), captureViewState());
            }
        });
        Button prefixSuffix = new Button("Prefix/Suffix");
        prefixSuffix.setOnAction(event -> {
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                new PrefixSuffix(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()),
                        selectedLayout.getSelectionModel().getSelectedItem(), captureViewState());
            }
        });
        Button replaceLogos = new Button("Logos");
        replaceLogos.setOnAction(event -> {
            if (!channelList.getSelectionModel().getSelectedItems().isEmpty()) {
                new BatchReplaceLogo(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()),
                        selectedLayout.getSelectionModel().getSelectedItem(), captureViewState());
            }
        });
        Button epgSearchAll = new Button("EPG Search");
        epgSearchAll.setOnAction(event -> {
            // The flag is reset first so that an earlier cancel does not block a new run. One
            // search dialog opens per selected channel that still exists in its source, in the
            // order of the selection list, and a cancel stops the loop before the next dialog.
            epgMultiSearchCancelled = false;
            for (LayoutChannel channel : getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())) {
                if (epgMultiSearchCancelled) {
                    break;
                }
                if (IPTVBoss.getSourceManager().getChannel(channel) != null) {
                    new EpgSearchResults(channel, "", true);
                }
            }
        });

        HBox topBar = new HBox(8, new Label("Layout:"), selectedLayout, importButton, search, new Label("Match Sensitivity:"), sensitivity);
        topBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(search, Priority.ALWAYS);
        FlowPane groupButtons = new FlowPane(5, 5, addGroup, removeGroups, toggleGroups, renameGroups);
        FlowPane channelButtons = new FlowPane(5, 5, renameChannels, prefixSuffix, replaceLogos, epgSearchAll);
        VBox groupsBox = new VBox(5, new Label("Groups"), groupButtons, groupsList);
        VBox channelsBox = new VBox(5, new Label("Channels"), channelButtons, channelList);
        VBox.setVgrow(groupsList, Priority.ALWAYS);
        VBox.setVgrow(channelList, Priority.ALWAYS);

        VBox details = buildDetails();
        SplitPane split = new SplitPane(groupsBox, channelsBox, details);
        // The groups pane takes the first 25% of the width, the channels pane runs to 62%, and the
        // details pane gets the remaining 38%.
        split.setDividerPositions(0.25, 0.62);
        VBox main = new VBox(8, topBar, focusBox, split);
        main.setPadding(new Insets(10));
        VBox.setVgrow(split, Priority.ALWAYS);
        stackPane.getChildren().add(main);

        // Applies the stored settings exactly as the later apply calls would.
        // applyLayoutEditorEpgProgrammeCards calls updateChannel, which is harmless here because
        // nothing is selected yet.
        applyLayoutEditorLogoSize(IPTVBoss.getConfig().getLayoutEditorLogoSize());
        applyLayoutEditorFullPreviewSettings(IPTVBoss.getConfig().isLayoutEditorFullPreviewOverlays(),
                IPTVBoss.getConfig().isLayoutEditorInlineFullPreview(), IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        applyLayoutEditorEpgProgrammeCards(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        updateLayoutList();
    }

    /**
     * Builds the details pane. The fields are not bound to a channel; updateChannel copies values
     * in and saveChannelDetails compares them against the model to build a change set.
     */
    private VBox buildDetails() {
        logoView.setPreserveRatio(true);
        logoView.setSmooth(true);
        channelTitle.setStyle("-fx-font-weight: bold;");
        epgSourceBox.setMaxWidth(Double.MAX_VALUE);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);
        grid.addRow(0, new Label("Name:"), nameField);
        grid.addRow(1, new Label("tvg-id:"), tvgIdField);
        grid.addRow(2, new Label("EPG Source:"), epgSourceBox);
        grid.addRow(3, new Label("Logo:"), logoField);
        grid.addRow(4, new Label("Channel Number:"), numberField);
        grid.add(enabledBox, 1, 5);
        GridPane.setHgrow(nameField, Priority.ALWAYS);
        // Any text change marks the form as edited, and Enter in any field saves the whole form,
        // not only that field.
        for (TextField field : List.of(nameField, tvgIdField, logoField, numberField)) {
            field.textProperty().addListener((obs, oldValue, newValue) -> markDirty());
            field.setOnAction(event -> saveChannelDetails());
        }
        // A blank number field means no custom number. saveChannelDetails stores it as -1, and
        // updateChannel shows -1 as blank.
        numberField.setPromptText("automatic");
        epgSourceBox.valueProperty().addListener((obs, oldValue, newValue) -> markDirty());
        enabledBox.selectedProperty().addListener((obs, oldValue, newValue) -> markDirty());

        Button save = new Button("Save");
        save.setOnAction(event -> saveChannelDetails());
        Button epgSearch = new Button("EPG Search");
        epgSearch.setOnAction(event -> {
            LayoutChannel channel = channelList.getSelectionModel().getSelectedItem();
            if (channel != null && IPTVBoss.getSourceManager().getChannel(channel) != null) {
                new EpgSearchResults(channel, "", false);
            }
        });
        Button info = new Button("Info");
        info.setOnAction(event -> {
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
            if (channel != null) {
                new ChannelInfoDialog(channel);
            }
        });
        preview.setOnAction(event -> {
            LayoutChannel channel = channelList.getSelectionModel().getSelectedItem();
            // Does nothing when no player opener is available.
            if (channel != null && IPTVBoss.getVlcOpen() != null) {
                IPTVBoss.getVlcOpen().OpenStream(channel);
            }
        });
        loadLogo.setOnAction(event -> loadSelectedLogo());
        HBox buttons = new HBox(5, save, epgSearch, info, preview, loadLogo);
        programmes.setCellFactory(listView -> new ProgrammeCell());
        programmes.setPrefHeight(220);
        VBox details = new VBox(8, channelTitle, grid, buttons, logoView, programmes);
        details.setPadding(new Insets(0, 0, 0, 8));
        return details;
    }

    /**
     * Ignores changes made while updateChannel loads the form, so only user edits set the flag.
     */
    private void markDirty() {
        if (!loadingDetails) {
            detailsDirty = true;
        }
    }

    public StackPane getStackPane() {
        return stackPane;
    }

    public ComboBox<Layout> getSelectedLayout() {
        return selectedLayout;
    }

    public ListView<LayoutGroup> getGroupsList() {
        return groupsList;
    }

    public ListView<LayoutChannel> getChannelList() {
        return channelList;
    }

    public List<LayoutChannel> getChannelClipboard() {
        return channelClipboard;
    }

    public double getSensitivity() {
        return sensitivity.getValue();
    }

    /**
     * Copies a live selection list, so later selection changes or list rebuilds during an edit do
     * not change the collection being processed.
     */
    public ArrayList<LayoutChannel> getLayoutChannelArray(ObservableList<LayoutChannel> channels) {
        return new ArrayList<>(channels);
    }

    public ArrayList<LayoutGroup> getLayoutGroupArray(ObservableList<LayoutGroup> groups) {
        return new ArrayList<>(groups);
    }

    /** The group whose channels a (possibly linked) group shows. */
    public LayoutGroup getEffectiveGroup(LayoutGroup group) {
        // A linked group holds no channels of its own. Its channels are read from the group it
        // points to in another layout, and the result is null when that layout cannot be found.
        if (group instanceof LinkedLayoutGroup linked) {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
            return layout == null ? null : layout.getLayoutGroup(linked.getLinkedGroupId());
        }
        return group;
    }

    /**
     * Paired with getEffectiveGroup to read channels from the layout where they are stored. For a
     * linked group this is the linked layout, otherwise the group's own layout, and null input
     * gives null.
     */
    public Layout getEffectiveLayout(LayoutGroup group) {
        if (group == null) {
            return null;
        }
        return IPTVBoss.getLayoutManager().getLayout(group instanceof LinkedLayoutGroup linked
                ? linked.getLinkedLayoutId() : group.getLayoutId());
    }

    public boolean confirmLinkedGroupImport(LayoutGroup visibleGroup, int channelCount) {
        // Plain groups pass without a prompt. For a linked group only OK returns true, and closing
        // the dialog counts as a refusal. Example: 5 channels dropped on a group linked to layout
        // X reads "5 channel(s) will be added to the group in the layout X".
        if (!(visibleGroup instanceof LinkedLayoutGroup)) {
            return true;
        }
        Layout layout = getEffectiveLayout(visibleGroup);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Linked Group");
        alert.setHeaderText("Add to the linked template group?");
        alert.setContentText(channelCount + " channel(s) will be added to the group in the layout "
                + (layout == null ? "" : layout.getName()) + ", and every layout linked to it will show them.");
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    private List<LayoutGroup> selectedGroups() {
        return new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
    }

    private boolean linkedGroupSelected() {
        // Guard used by remove, cut, paste, move and drop: channels of a linked group are not
        // edited through the linked view.
        return selectedGroups().stream().anyMatch(LinkedLayoutGroup.class::isInstance);
    }

    private boolean searchActive() {
        return !search.getText().isBlank();
    }

    public boolean isChannelOrderEditingAllowed() {
        // A focus of ALL counts as no focus here. Whatever the helper decides, a selected linked
        // group always blocks reordering.
        return LayoutEditorChannelSupport.isOrderEditingAllowed(selectedGroups().size(), searchActive(),
                healthFocus != null && healthFocus != LayoutHealthPresentation.Focus.ALL) && !linkedGroupSelected();
    }

    public boolean canCutOrPasteChannels() {
        return LayoutEditorChannelSupport.canCutOrPaste(selectedGroups().size(), linkedGroupSelected());
    }

    public boolean canDropImportsOnChannelRows() {
        // Drops onto rows are allowed only with exactly one plain group selected, so a drop has
        // one unambiguous target group.
        return selectedGroups().size() == 1 && !linkedGroupSelected();
    }

    public boolean canMoveSelectedChannelsToGroup() {
        return !channelList.getSelectionModel().getSelectedItems().isEmpty() && !linkedGroupSelected();
    }

    public void updateLayoutList() {
        // Public refresh methods may be called from other threads. They repost themselves to the
        // JavaFX thread and return at once, so the work runs later, after the call has returned.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateLayoutList);
            return;
        }
        Layout current = selectedLayout.getSelectionModel().getSelectedItem();
        selectedLayout.setItems(FXCollections.observableArrayList(IPTVBoss.getLayoutManager().getLayouts()));
        // The previous layout is looked up again by id, because the manager's list may hold new
        // objects. If it has gone, the first layout is used, and with no layouts nothing is
        // selected.
        Layout select = current == null ? null : IPTVBoss.getLayoutManager().getLayout(current.getLayoutId());
        if (select == null && !selectedLayout.getItems().isEmpty()) {
            select = selectedLayout.getItems().getFirst();
        }
        if (select != null) {
            selectedLayout.getSelectionModel().select(select);
        }
        // Called even when the combo selection did not change, so edits within the same layout
        // still show. After a real layout change the listener has already rebuilt once, and this
        // rebuilds again.
        updateGroupList();
    }

    /**
     * Rebuilds the group list from the selected layout, applying the health focus and sorting with
     * the group order comparator. Previously selected groups are reselected by id. Example: groups
     * 3 and 7 selected, then group 7 deleted, leaves only 3 selected. With no layout the list
     * becomes empty.
     */
    public void updateGroupList() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateGroupList);
            return;
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        Set<Integer> selectedIds = ids(selectedGroups());
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        if (layout != null) {
            for (LayoutGroup group : layout.getLayoutGroups()) {
                if (healthFocus == null || LayoutHealthPresentation.matchesGroupFocus(layout, group, healthFocus)) {
                    groups.add(group);
                }
            }
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        }
        // Channel keys are captured before the items are replaced. They are reapplied after the
        // rebuild, and keys with no row left are skipped.
        Set<String> selectedChannels = channelKeys(channelList.getSelectionModel().getSelectedItems());
        updatingGroups = true;
        try {
            groupsList.getItems().setAll(groups);
            for (LayoutGroup group : groups) {
                if (selectedIds.contains(group.getGroupId())) {
                    groupsList.getSelectionModel().select(group);
                }
            }
        } finally {
            updatingGroups = false;
        }
        updateChannelList();
        selectChannels(selectedChannels);
    }

    /**
     * Only adds to the current selection and never clears it. Callers that want an exact selection
     * clear it first, as restoreViewState and restoreEditorSelection do.
     */
    private void selectChannels(Set<String> keys) {
        for (LayoutChannel channel : channelList.getItems()) {
            if (keys.contains(channelKey(channel))) {
                channelList.getSelectionModel().select(channel);
            }
        }
    }

    public void sortGroupsList() {
        FXCollections.sort(groupsList.getItems(), LayoutGroup.LayoutGroupOrderComparator);
    }

    public void refreshGroupList() {
        groupsList.refresh();
    }

    public void refreshChannelList() {
        channelList.refresh();
    }

    /**
     * Rebuilds the channel rows. Channel numbers are reassigned first. Groups are walked in group
     * order and each group's channels in channel order, linked groups read from their target
     * layout, and the health focus drops non-matching channels. Finally the selection is restored
     * by key and the details form is refreshed.
     */
    public void updateChannelList() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateChannelList);
            return;
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        Set<String> selectedKeys = channelKeys(channelList.getSelectionModel().getSelectedItems());
        List<LayoutGroup> groups = selectedGroups();
        // With a search typed and no group selected, every listed group is searched, so the search
        // works across the whole layout.
        if (groups.isEmpty() && searchActive()) {
            groups = new ArrayList<>(groupsList.getItems());
        }
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        if (layout != null) {
            layout.assignChannelNumbers();
            // Selected items come in selection order, so they are sorted to keep rows in layout
            // order whatever order the groups were clicked in.
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                LayoutGroup effective = getEffectiveGroup(group);
                Layout effectiveLayout = getEffectiveLayout(group);
                // Skips linked groups whose target layout or group can no longer be found, instead
                // of failing.
                if (effective == null || effectiveLayout == null) {
                    continue;
                }
                ArrayList<LayoutChannel> groupChannels = effectiveLayout.getChannels(SelectionType.CATEGORY, effective);
                groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
                for (LayoutChannel channel : groupChannels) {
                    if (healthFocus == null || LayoutHealthPresentation.matchesChannelFocus(channel, healthFocus)) {
                        channels.add(channel);
                    }
                }
            }
        }
        ObservableList<LayoutChannel> items = FXCollections.observableArrayList(channels);
        if (searchActive()) {
            // Case-insensitive substring match on the shown name. Locale.ROOT keeps lowercasing
            // independent of the user's locale. Example: "bbc" matches "BBC One HD".
            String text = search.getText().toLowerCase(Locale.ROOT);
            channelList.setItems(new FilteredList<>(items, channel -> displayName(channel).toLowerCase(Locale.ROOT).contains(text)));
        } else {
            channelList.setItems(items);
        }
        selectChannels(selectedKeys);
        updateChannel();
    }

    /**
     * Falls back to the layout channel's key when the source channel is gone, so such rows can
     * still be found by search.
     */
    private String displayName(LayoutChannel channel) {
        Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
        return raw == null ? channel.getChannelKey() : LayoutChannelNameResolver.resolve(channel, raw);
    }

    public ChannelRowPresentation getChannelRowPresentation(int index) {
        // Returns null for an index outside the current, possibly filtered, items.
        if (index < 0 || index >= channelList.getItems().size()) {
            return null;
        }
        LayoutChannel channel = channelList.getItems().get(index);
        Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
        String groupPrefix = "";
        // Unless exactly one group is selected, rows from several groups mix, so each row is
        // prefixed with its group name. Example: a channel in News shows "[News] ".
        if (selectedGroups().size() != 1) {
            LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(channel);
            groupPrefix = group == null ? "" : "[" + group.getName() + "] ";
        }
        String number = LayoutEditorChannelSupport.channelNumber(channel, IPTVBoss.getConfig().isUseChannelNumbers());
        // A channel missing from its source shows its key in the removed-channel colour, with
        // catchup off.
        if (raw == null) {
            return new ChannelRowPresentation(number, groupPrefix, channel.getChannelKey(),
                    IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme()), false);
        }
        return new ChannelRowPresentation(number, groupPrefix, LayoutChannelNameResolver.resolve(channel, raw),
                textColor(raw, channel), raw.catchupEnabled());
    }

    /**
     * Picks the row colour by priority. First comes removed: the source is gone, or the channel's
     * last sync is not in the same cycle as its source's last sync. Then disabled. For live
     * channels with missing-EPG highlighting on, the order is missing EPG, then missing logo, then
     * dummy EPG, then the EPG source colour. Otherwise a missing logo wins. The fallback is the
     * source colour, or the new-channel colour for channels added after the previous GUI open.
     */
    private String textColor(Channel channel, LayoutChannel item) {
        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source == null || !MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), source.getLastSync())) {
            return IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme());
        }
        if (!item.isEnabled()) {
            return IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme());
        }
        String color = source.getColor(IPTVBoss.getTheme());
        // The new-channel colour replaces only the source colour. The EPG and logo checks below
        // can still override it.
        if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
            color = IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme());
        }
        boolean missingLogo = channel.getTvglogo() == null || channel.getTvglogo().isEmpty();
        if (IPTVBoss.getConfig().isHighlightMissingEpg() && channel.getType().equals(Category.Type.LIVE)) {
            EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            // Missing EPG means one of three things: no EPG source is found, except for the
            // channel-name dummy; the id is explicitly NO_EPG; or, for anything but the
            // channel-name dummy, the database has no key for the channel's tvg-id.
            if ((epgSource == null && channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY) || channel.getEpgSourceId() == EpgSourceIds.NO_EPG
                    || (channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid()))) {
                return IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme());
            } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && missingLogo) {
                return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
            } else if (EpgSourceIds.isDummy(channel.getEpgSourceId())) {
                return IPTVBoss.getConfig().getDummyEpgColor();
            } else if (epgSource != null) {
                return epgSource.getColor(IPTVBoss.getTheme());
            }
        } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && missingLogo) {
            return IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme());
        }
        return color;
    }

    /** Shows the selected channel in the details pane. */
    public void updateChannel() {
        // Reloads the form from the model, so any unsaved edits in the form are overwritten. The
        // EPG source list is re-read each time, so sources added since the last call can be
        // chosen.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::updateChannel);
            return;
        }
        LayoutChannel channel = channelList.getSelectionModel().getSelectedItem();
        Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
        loadingDetails = true;
        ArrayList<EpgSource> sources = new ArrayList<>(IPTVBoss.getEpgManger().getEpgSources());
        epgSourceBox.setItems(FXCollections.observableList(sources));
        if (raw == null) {
            channelTitle.setText(channel == null ? "No channel selected" : "Channel missing from its source");
            for (TextField field : List.of(nameField, tvgIdField, logoField, numberField)) {
                field.setText("");
            }
            epgSourceBox.getSelectionModel().clearSelection();
            enabledBox.setSelected(false);
            logoView.setImage(null);
            programmes.getItems().clear();
        } else {
            channelTitle.setText(raw.getOrginalChannelName());
            nameField.setText(LayoutChannelNameResolver.resolveBase(channel, raw));
            // For the NAMED_PROVIDER name mode the name field is locked, and saveChannelDetails
            // then leaves the name alone.
            nameField.setDisable(channel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER);
            tvgIdField.setText(raw.getTvgid());
            logoField.setText(raw.getTvglogo());
            // -1 stands for no custom number and shows as an empty field, e.g. 7 shows "7" and -1
            // shows "".
            numberField.setText(channel.getCustomChannelNumber() == -1 ? "" : "" + channel.getCustomChannelNumber());
            epgSourceBox.getSelectionModel().select(IPTVBoss.getEpgManger().getSourceById(raw.getEpgSourceId()));
            enabledBox.setSelected(channel.isEnabled());
            // Clears the previous channel's logo right away, so it does not linger while a
            // download runs or when auto-load is off.
            logoView.setImage(null);
            if (IPTVBoss.getConfig().isAutoLoadLogos()) {
                loadSelectedLogo();
            }
            loadProgrammes(channel, raw);
        }
        loadingDetails = false;
        detailsDirty = false;
    }

    /**
     * Cancels any running logo download, then starts a new one on a daemon thread, so it cannot
     * keep the JVM alive at exit. With a null or blank logo URL it only cancels.
     */
    private void loadSelectedLogo() {
        LayoutChannel channel = channelList.getSelectionModel().getSelectedItem();
        Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
        if (imageDownloader != null) {
            imageDownloader.cancelDownload();
        }
        if (raw != null && raw.getTvglogo() != null && !raw.getTvglogo().isBlank()) {
            ImageDownloader downloader = new ImageDownloader();
            imageDownloader = downloader;
            Thread thread = new Thread(() -> downloader.downloadImage(raw.getTvglogo(), logoView, raw, null));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Clears the programme list, then loads programmes in the background. Nothing is loaded when
     * the list is hidden, when the EPG source is missing or is a dummy, or when it is NO_EPG.
     */
    private void loadProgrammes(LayoutChannel channel, Channel raw) {
        programmes.getItems().clear();
        EpgSource source = IPTVBoss.getEpgManger().getSourceById(raw.getEpgSourceId());
        if (!programmes.isVisible() || source == null || EpgSourceIds.isDummy(raw.getEpgSourceId())
                || source.getSourceid() == EpgSourceIds.NO_EPG) {
            return;
        }
        // The start time is taken once on the JavaFX thread: now minus one hour in epoch seconds.
        // For example, a call at 12:00 asks from 11:00.
        long start = Instant.now().minus(1, ChronoUnit.HOURS).getEpochSecond();
        Thread thread = new Thread(() -> {
            // A custom source's programme store is built on first use (as the EPG browser does) and after each sync
            if (source instanceof EpgSourceCustom custom && !custom.isCreatedCustomDatabase()
                    && !IPTVBoss.getEpgParser().getEpgProgrammes(source)) {
                return;
            }
            ArrayList<Programme> loaded = source.getProgrammes(channel, start, 20);
            Platform.runLater(() -> {
                // Applies the result only while the same channel is still selected, so a slow load
                // for an earlier channel cannot overwrite the list. A null result is ignored.
                if (channel.equals(channelList.getSelectionModel().getSelectedItem()) && loaded != null) {
                    programmes.getItems().setAll(loaded);
                }
            });
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds a map from each changed component to an old/new pair and queues one modify event for
     * it. Nothing happens when the selected channel is missing from its source, and an unchanged
     * form queues nothing.
     */
    private void saveChannelDetails() {
        LayoutChannel channel = channelList.getSelectionModel().getSelectedItem();
        Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
        if (raw == null) {
            return;
        }
        HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
        String name = LayoutChannelNameResolver.resolveBase(channel, raw);
        // The name is compared with the resolved base name shown in the form. A blank or locked
        // name field never counts as a change.
        if (!nameField.isDisabled() && !nameField.getText().isBlank() && !nameField.getText().equals(name)) {
            changes.put(LayoutChannelComponent.NAME, Utils.getArrayValues(name, nameField.getText()));
        }
        putChange(changes, LayoutChannelComponent.TVGID, raw.getTvgid(), tvgIdField.getText());
        putChange(changes, LayoutChannelComponent.TVGLOGO, raw.getTvglogo(), logoField.getText());
        EpgSource epgSource = epgSourceBox.getValue();
        if (epgSource != null) {
            // EPG sources are compared by id as strings. An empty combo selection leaves the
            // source unchanged.
            putChange(changes, LayoutChannelComponent.EPGSOURCE, "" + raw.getEpgSourceId(), "" + epgSource.getSourceid());
        }
        putChange(changes, LayoutChannelComponent.ENABLED, "" + channel.isEnabled(), "" + enabledBox.isSelected());
        // Examples: " 12 " becomes "12", an empty field becomes "-1", and "12a" fails the pattern.
        // On failure an error is shown, nothing is saved, and detailsDirty stays true, which
        // confirmLeaveIfNeeded relies on.
        String number = numberField.getText().isBlank() ? "-1" : numberField.getText().trim();
        if (!number.matches("-?\\d+")) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            alert.setContentText("The channel number must be a whole number.");
            alert.showAndWait();
            return;
        }
        // Compared as text, so a stored 5 against an entry of "05" counts as a change.
        putChange(changes, LayoutChannelComponent.NUMBER, "" + channel.getCustomChannelNumber(), number);
        detailsDirty = false;
        if (!changes.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channel, changes, raw));
            Layout layout = IPTVBoss.getLayoutManager().getLayout(channel);
            // Only number or enabled changes trigger renumbering and a row refresh here.
            if (layout != null && (changes.containsKey(LayoutChannelComponent.NUMBER) || changes.containsKey(LayoutChannelComponent.ENABLED))) {
                layout.assignChannelNumbers();
                channelList.refresh();
            }
        }
    }

    /**
     * Records a change only when the values differ, with a null old value read as empty. Example:
     * a null tvg-id against an empty field adds nothing, and null against "abc" adds the pair "",
     * "abc".
     */
    private static void putChange(HashMap<LayoutChannelComponent, String[]> changes, LayoutChannelComponent component,
                                  String oldValue, String newValue) {
        String old = oldValue == null ? "" : oldValue;
        if (!old.equals(newValue)) {
            changes.put(component, Utils.getArrayValues(old, newValue));
        }
    }

    /**
     * Returns true when there is nothing to save. Otherwise Save saves and returns false if the
     * save failed validation. Discard reloads the form from the model. Cancel or closing the
     * dialog returns false.
     */
    public boolean confirmLeaveIfNeeded() {
        if (!detailsDirty) {
            return true;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Unsaved Changes");
        alert.setHeaderText("The selected channel has unsaved changes.");
        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.YES);
        ButtonType discard = new ButtonType("Discard", ButtonBar.ButtonData.NO);
        alert.getButtonTypes().setAll(save, discard, ButtonType.CANCEL);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() == ButtonType.CANCEL) {
            return false;
        }
        if (result.get() == save) {
            saveChannelDetails();
            if (detailsDirty) {
                return false;
            }
        } else {
            updateChannel();
        }
        return true;
    }

    public void handleLogoButton() {
        // With auto-load on, the button is hidden and the logo loads at once. With it off, the
        // button appears and loading waits for a click.
        boolean auto = IPTVBoss.getConfig().isAutoLoadLogos();
        loadLogo.setVisible(!auto);
        loadLogo.setManaged(!auto);
        if (auto) {
            loadSelectedLogo();
        }
    }

    public void applyLayoutEditorLogoSize(LayoutEditorLogoSize size) {
        // A null size falls back to LARGE.
        logoView.setFitWidth((size == null ? LayoutEditorLogoSize.LARGE : size).getWidth());
        handleLogoButton();
    }

    /** The video preview opens in the player window; the editor offers it unless the preview is switched off. */
    public void applyLayoutEditorFullPreviewSettings(boolean overlays, boolean inline, LayoutEditorPreviewSize size) {
        // The button shows when either overlays or inline preview is on; the size argument is not
        // read here.
        preview.setVisible(overlays || inline);
        preview.setManaged(overlays || inline);
    }

    public void applyLayoutEditorEpgProgrammeCards(boolean show) {
        // Setting managed along with visible lets a hidden list give up its space. updateChannel
        // then reloads, so programmes appear or stop loading at once.
        programmes.setVisible(show);
        programmes.setManaged(show);
        updateChannel();
    }

    public void cancelEpgMultiSearch() {
        epgMultiSearchCancelled = true;
    }

    public ViewState captureViewState() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        // The index of the selected row, or 0 when nothing is selected (indexOf gives -1, raised
        // to 0) or the list is empty. The layout id is -1 when no layout is selected.
        int scroll = channelList.getItems().isEmpty() ? 0
                : Math.max(0, channelList.getItems().indexOf(channelList.getSelectionModel().getSelectedItem()));
        return new ViewState(layout == null ? -1 : layout.getLayoutId(), new ArrayList<>(ids(selectedGroups())),
                new ArrayList<>(channelKeys(channelList.getSelectionModel().getSelectedItems())), scroll, search.getText());
    }

    /**
     * Does nothing for a null state or a layout that no longer exists. Group ids not found in the
     * layout are dropped.
     */
    public void restoreViewState(ViewState state) {
        if (state == null) {
            return;
        }
        Layout layout = IPTVBoss.getLayoutManager().getLayout(state.layoutId());
        if (layout == null) {
            return;
        }
        List<LayoutGroup> groups = state.groupIds().stream().map(layout::getLayoutGroup).filter(group -> group != null).toList();
        // The search text is set first. Its listener rebuilds the channel list, so the filter is
        // in place before groups and channels are reselected.
        search.setText(state.search() == null ? "" : state.search());
        selectIn(layout, groups);
        channelList.getSelectionModel().clearSelection();
        selectChannels(new HashSet<>(state.channelKeys()));
        if (!channelList.getItems().isEmpty()) {
            // The scroll index is clamped to the last row. Example: index 40 with 25 rows scrolls
            // to 24.
            channelList.scrollTo(Math.min(state.channelScrollIndex(), channelList.getItems().size() - 1));
        }
    }

    /**
     * Selects the given groups and the channels matching by key. When no channel matches, the
     * fallback index is used, clamped to the rows. Example: fallback 30 with 12 rows selects row
     * 11. Null groups or channels count as empty.
     */
    public void restoreEditorSelection(int layoutId, List<LayoutGroup> groups, List<LayoutChannel> channels, Integer fallbackIndex) {
        Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutId);
        if (layout == null) {
            return;
        }
        selectIn(layout, groups == null ? List.of() : groups);
        channelList.getSelectionModel().clearSelection();
        Set<String> wanted = channelKeys(channels == null ? List.of() : channels);
        int first = -1;
        for (int i = 0; i < channelList.getItems().size(); i++) {
            if (wanted.contains(channelKey(channelList.getItems().get(i)))) {
                channelList.getSelectionModel().select(i);
                first = first < 0 ? i : first;
            }
        }
        if (first < 0 && fallbackIndex != null && !channelList.getItems().isEmpty()) {
            first = Math.max(0, Math.min(fallbackIndex, channelList.getItems().size() - 1));
            channelList.getSelectionModel().select(first);
        }
        if (first >= 0) {
            // Scrolls three rows above the first selected row so it has context above it. Example:
            // first 10 scrolls to 7, first 1 to 0.
            channelList.scrollTo(Math.max(0, first - 3));
        }
    }

    /**
     * Switches to the layout only when its id differs. The combo items are reloaded if the layout
     * object is not among them, then the groups are rebuilt and selected.
     */
    private void selectIn(Layout layout, Collection<LayoutGroup> groups) {
        Layout current = selectedLayout.getSelectionModel().getSelectedItem();
        if (current == null || current.getLayoutId() != layout.getLayoutId()) {
            if (!selectedLayout.getItems().contains(layout)) {
                selectedLayout.setItems(FXCollections.observableArrayList(IPTVBoss.getLayoutManager().getLayouts()));
            }
            selectedLayout.getSelectionModel().select(layout);
        }
        updateGroupList();
        Set<Integer> wanted = new HashSet<>();
        for (LayoutGroup group : groups) {
            if (group != null && group.getLayoutId() == layout.getLayoutId()) {
                wanted.add(group.getGroupId());
            }
        }
        // When none of the groups belong to this layout, they are matched to the shown linked
        // groups whose target is one of them. This lets a target-layout group be selected through
        // its linked view.
        if (wanted.isEmpty() && !groups.isEmpty()) {
            for (LayoutGroup shown : groupsList.getItems()) {
                for (LayoutGroup group : groups) {
                    if (group != null && group.equals(getEffectiveGroup(shown))) {
                        wanted.add(shown.getGroupId());
                    }
                }
            }
        }
        groupsList.getSelectionModel().clearSelection();
        for (int i = 0; i < groupsList.getItems().size(); i++) {
            if (wanted.contains(groupsList.getItems().get(i).getGroupId())) {
                groupsList.getSelectionModel().select(i);
            }
        }
        // With no groups asked for, the first group is selected. When groups were asked for but
        // none is shown, nothing is selected.
        if (groups.isEmpty() && !groupsList.getItems().isEmpty()) {
            groupsList.getSelectionModel().select(0);
        }
        int firstGroup = groupsList.getSelectionModel().getSelectedIndex();
        if (firstGroup >= 0) {
            groupsList.scrollTo(Math.max(0, firstGroup - 3));
        }
    }

    /** True when the channel sits in what the editor shows now, so the view can stay as it is. */
    public boolean shouldPreserveViewForChannel(LayoutChannel channel) {
        // Looks at the first selected group whose effective group holds the channel. It returns
        // true only when several groups are selected, a search is active, or that group is linked.
        // A single plain group with no search gives false, as does a channel in none of the
        // selected groups.
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (channel == null || layout == null) {
            return false;
        }
        for (LayoutGroup group : selectedGroups()) {
            LayoutGroup effective = getEffectiveGroup(group);
            if (effective != null && effective.getLayoutId() == channel.getLayoutId() && effective.getGroupId() == channel.getGroupId()) {
                return selectedGroups().size() > 1 || searchActive() || group instanceof LinkedLayoutGroup;
            }
        }
        return false;
    }

    public void focusLayoutHealth(Layout layout, LayoutHealthPresentation.Focus focus) {
        // Moves to the layout with its first group selected, then applies the focus. ALL is stored
        // as null, so it filters nothing and leaves the strip hidden.
        restoreEditorSelection(layout.getLayoutId(), List.of(), List.of(), null);
        healthFocus = focus == LayoutHealthPresentation.Focus.ALL ? null : focus;
        // The constant name is shown with underscores as spaces in lower case. Example: A_B shows
        // "Showing: a b".
        focusLabel.setText("Showing: " + (focus == null ? "" : focus.name().replace('_', ' ').toLowerCase(Locale.ROOT)));
        focusBox.setVisible(healthFocus != null);
        focusBox.setManaged(healthFocus != null);
        updateGroupList();
        // All remaining groups are selected, so the channel list shows every channel that matches
        // the focus.
        groupsList.getSelectionModel().selectAll();
    }

    /**
     * Writes each shown group's position as its order. It refuses under a health focus, because
     * the list is then filtered and positions would not cover every group.
     */
    public void saveGroupsOrder(List<LayoutGroup> movedGroups) {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null || healthFocus != null) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        HashMap<Category.Type, Integer> next = new HashMap<>();
        for (LayoutGroup group : groupsList.getItems()) {
            // Orders are counted separately per group type, since merge returns the new count.
            // Example: LIVE a, LIVE b, MOVIE c, LIVE d gives a 0, b 1, c 0, d 2.
            int order = next.merge(group.getType(), 1, Integer::sum) - 1;
            if (group.getOrder() != order) {
                HashMap<LayoutGroupComponent, String[]> change = new HashMap<>();
                change.put(LayoutGroupComponent.ORDER, Utils.getArrayValues("" + group.getOrder(), "" + order));
                events.add(new LayoutGroupModifyEvent(group, change, new ArrayList<>()));
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(movedGroups), new ArrayList<>(), layout.getLayoutId()));
        layout.assignChannelNumbers();
    }

    /**
     * Each row's position in the shown list becomes its order, and only rows whose order differs
     * get an event. Channels missing from their source are skipped.
     */
    public void saveChannelOrder(List<LayoutChannel> movedChannels) {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        List<LayoutChannel> items = new ArrayList<>(channelList.getItems());
        for (int i = 0; i < items.size(); i++) {
            LayoutChannel channel = items.get(i);
            Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
            if (channel.getOrder() != i && raw != null) {
                HashMap<LayoutChannelComponent, String[]> change = new HashMap<>();
                change.put(LayoutChannelComponent.ORDER, Utils.getArrayValues("" + channel.getOrder(), "" + i));
                events.add(new LayoutChannelModifyEvent(channel, change, raw));
            }
        }
        addChannelBatch(events, movedChannels);
    }

    /**
     * Queues one batch with the selected groups, the given channels, the layout id and a view
     * state captured now, then renumbers and repaints. With no events it does nothing.
     */
    private void addChannelBatch(ArrayList<IPTVBossEvent> events, List<LayoutChannel> channels) {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout == null || events.isEmpty()) {
            return;
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(selectedGroups()),
                new ArrayList<>(channels), layout.getLayoutId(), captureViewState()));
        layout.assignChannelNumbers();
        channelList.refresh();
    }

    public void moveSelectedChannelsToTop() {
        moveSelected(true);
    }

    public void moveSelectedChannelsToBottom() {
        moveSelected(false);
    }

    /**
     * Reorders the shown list first, then saves the positions as orders. Example: rows A, B, C, D
     * with B and D selected, moved to the bottom, become A, C, B, D.
     */
    private void moveSelected(boolean top) {
        if (!isChannelOrderEditingAllowed()) {
            return;
        }
        ArrayList<LayoutChannel> selected = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        channelList.getItems().removeAll(selected);
        channelList.getItems().addAll(top ? 0 : channelList.getItems().size(), selected);
        saveChannelOrder(selected);
    }

    /**
     * Moves channels into a plain group of the same layout and type, giving them orders from
     * nextOrder upward. Example: nextOrder 12 for three channels gives 12, 13, 14. Channels
     * missing from their source, from another layout, of another type or already in the group are
     * skipped.
     */
    public void moveSelectedChannelsToGroup(LayoutGroup target) {
        if (target == null || target instanceof LinkedLayoutGroup) {
            return;
        }
        ArrayList<LayoutChannel> selected = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        Layout layout = IPTVBoss.getLayoutManager().getLayout(target.getLayoutId());
        int order = LayoutEditorChannelSupport.nextOrder(layout.getChannels(SelectionType.CATEGORY, target));
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : selected) {
            Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
            if (raw == null || channel.getLayoutId() != target.getLayoutId() || channel.getType() != target.getType()
                    || channel.getGroupId() == target.getGroupId()) {
                continue;
            }
            HashMap<LayoutChannelComponent, String[]> change = new HashMap<>();
            change.put(LayoutChannelComponent.GROUP, Utils.getArrayValues("" + channel.getGroupId(), "" + target.getGroupId()));
            change.put(LayoutChannelComponent.ORDER, Utils.getArrayValues("" + channel.getOrder(), "" + order++));
            events.add(new LayoutChannelModifyEvent(channel, change, raw));
        }
        addChannelBatch(events, selected);
    }

    /**
     * Queues one removal per selected channel as a single batch. It is ignored while a linked
     * group is selected, and does nothing without a layout or a selection.
     */
    public void removeSelectedChannels() {
        if (linkedGroupSelected()) {
            return;
        }
        ArrayList<LayoutChannel> selected = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : selected) {
            events.add(new RemoveLayoutChannelEvent(channel, false));
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout != null && !events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(selectedGroups()), selected, layout.getLayoutId()));
            layout.assignChannelNumbers();
        }
    }

    /**
     * Toggles toward the opposite of the first selected channel's state. Example: first enabled
     * means every selected channel is disabled. Only channels whose state differs get an event.
     */
    public void disableSelectedChannels() {
        ArrayList<LayoutChannel> selected = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            return;
        }
        boolean enable = !selected.getFirst().isEnabled();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : selected) {
            Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
            if (raw != null && channel.isEnabled() != enable) {
                HashMap<LayoutChannelComponent, String[]> change = new HashMap<>();
                change.put(LayoutChannelComponent.ENABLED, Utils.getArrayValues("" + channel.isEnabled(), "" + enable));
                events.add(new LayoutChannelModifyEvent(channel, change, raw));
            }
        }
        addChannelBatch(events, selected);
    }

    /** Opens Adjust EPG Offset for the EPG channels the selected channels are mapped to. */
    public void adjustEpgOffsetOfSelectedChannels() {
        ArrayList<EpgRealChannel> epgChannels = new ArrayList<>();
        for (LayoutChannel channel : getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())) {
            Channel raw = IPTVBoss.getSourceManager().getChannel(channel);
            EpgSource source = raw == null ? null : IPTVBoss.getEpgManger().getSourceById(raw.getEpgSourceId());
            if (source != null && source.getEgpChannelFromOutputId(raw.getTvgid()) instanceof EpgRealChannel epgChannel
                    && !epgChannels.contains(epgChannel)) {
                epgChannels.add(epgChannel);
            }
        }
        if (!epgChannels.isEmpty()) {
            new AdjustEPGOffset(epgChannels);
            updateChannel();
        }
    }

    public void copySelectedChannels() {
        channelClipboard = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
    }

    public void cutSelectedChannels() {
        // Fills the clipboard and queues removals passing true, which is the only difference from
        // a plain remove. The clipboard is refilled before any check on the layout.
        if (!canCutOrPasteChannels()) {
            return;
        }
        channelClipboard = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : channelClipboard) {
            events.add(new RemoveLayoutChannelEvent(channel, true));
        }
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        if (layout != null && !events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(selectedGroups()),
                    new ArrayList<>(channelClipboard), layout.getLayoutId()));
            layout.assignChannelNumbers();
        }
    }

    /** Pastes the clipboard into the selected group, in front of the given channel (at the end when it is null). */
    public void pasteSelection(LayoutChannel at) {
        // The target group is the selection model's selected item. Only clipboard channels of that
        // group's type are pasted. The insert index is the row's position in the shown list, or -1
        // when no row is given or it is not shown.
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        if (layout == null || group == null || !canCutOrPasteChannels() || channelClipboard.isEmpty()) {
            return;
        }
        List<LayoutChannel> sameType = channelClipboard.stream().filter(channel -> channel.getType() == group.getType()).toList();
        int index = at == null ? -1 : channelList.getItems().indexOf(at);
        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(group.getGroupId(), sameType,
                layout, false, index, group.getType(), false);
        if (!events.isEmpty()) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(List.of(group)), new ArrayList<>(),
                    layout.getLayoutId(), captureViewState()));
            layout.assignChannelNumbers();
            updateChannelList();
        }
    }

    /**
     * Removes the groups after confirmation, with closing the dialog counting as no. Each group
     * also gets removal events for every group linked to it. The current channel selection is
     * passed along with each event.
     */
    private void removeSelectedGroups() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (layout == null || groups.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle("Remove Group(s)");
        alert.setHeaderText("Remove " + groups.size() + " group(s) and their channels from " + layout.getName() + "?");
        if (alert.showAndWait().filter(ButtonType.OK::equals).isEmpty()) {
            return;
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        for (LayoutGroup group : groups) {
            events.add(new RemoveLayoutGroupEvent(group, groups, channels));
            for (LayoutGroup linked : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                events.add(new RemoveLayoutGroupEvent(linked, groups, channels));
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, layout.getLayoutId()));
        layout.assignChannelNumbers();
    }

    private void toggleSelectedGroups() {
        Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (layout == null || groups.isEmpty()) {
            return;
        }
        // Toggles toward the opposite of the first selected group's state. Only groups whose state
        // differs get a change event.
        boolean enable = !groups.getFirst().isEnabled();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : groups) {
            if (group.isEnabled() != enable) {
                HashMap<LayoutGroupComponent, String[]> change = new HashMap<>();
                change.put(LayoutGroupComponent.ENABLED, Utils.getArrayValues("" + group.isEnabled(), "" + enable));
                events.add(new LayoutGroupModifyEvent(group, change, new ArrayList<>()));
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, new ArrayList<>(), layout.getLayoutId()));
        layout.assignChannelNumbers();
    }

    public AedRefreshCoordinator.TargetRefreshResult refreshAllAEDs(AedRefreshCoordinator.TargetOperationHandle ownership) {
        // Refreshes every layout target through the coordinator under the caller's ownership
        // handle. A wait for sports data readiness is passed as the preparation step, and the
        // progress callback does nothing.
        return AedRefreshCoordinator.refreshTargets(AedRefreshCoordinator.selectAllLayoutTargets(), "Layout Editor: refresh all AEDs",
                isCancelled -> IPTVBoss.awaitAedSportsDataReadyForOutput("Layout Editor AED refresh"), progress -> {
                }, ownership);
    }

    public void finishManualAedRefresh(AedRefreshCoordinator.TargetRefreshResult result) {
        // The channel rows are rebuilt so refreshed data shows. The summary appears only when
        // there is a result.
        updateChannelList();
        if (result != null) {
            showManualAedRefreshSummary(result);
        }
    }

    public void showManualAedRefreshSummary(AedRefreshCoordinator.TargetRefreshResult result) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showManualAedRefreshSummary(result));
            return;
        }
        AedRefreshResultsDialog.create(null, result, "").show();
    }

    private static Set<Integer> ids(Collection<LayoutGroup> groups) {
        Set<Integer> ids = new HashSet<>();
        for (LayoutGroup group : groups) {
            ids.add(group.getGroupId());
        }
        return ids;
    }

    /**
     * Combines layout id and channel id, e.g. layout 4 channel 17 gives "4:17". Channels with the
     * same id from different layouts, as a linked group can show, therefore get different keys.
     */
    private static String channelKey(LayoutChannel channel) {
        return channel.getLayoutId() + ":" + channel.getId();
    }

    private static Set<String> channelKeys(Collection<LayoutChannel> channels) {
        Set<String> keys = new HashSet<>();
        for (LayoutChannel channel : channels) {
            keys.add(channelKey(channel));
        }
        return keys;
    }
}

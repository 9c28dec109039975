/*
 * Builds a JavaFX scene for copying whole layouts, layout groups or single channels from existing
 * layouts into the layout currently selected in the layout editor. Three multi-select lists are
 * chained: selected layouts feed the group list, which is narrowed by the type combo box and skips
 * linked groups, and selected groups feed the channel list. Every selection change queues list
 * rebuilds and button enabling with Platform.runLater. Each import button hands its work to
 * ProgressWait, posts a LayoutBatchEvent when the layout manager returns events, then refreshes
 * the editor and hides the stage unless keep-open is ticked.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutCell;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.Strings;

/**
 * Holds every control of the import scene, plus the two FilteredList fields that the search boxes
 * work through.
 */
public class ImportFromLayoutScene {

    private final ListView<Layout> sourceListView;
    private final ListView<LayoutGroup> categoryListView;
    private final ListView<LayoutChannel> channelListView;
    /**
     * Replaced with a new instance on every channel list rebuild, and filterChannels sets its
     * predicate on whichever instance is current. A search therefore changes the view only while
     * the list view's items are this instance. It starts as an empty list so a search typed before
     * any rebuild has something to filter.
     */
    private FilteredList<LayoutChannel> filteredChannelList = new FilteredList<>(FXCollections.observableList(new ArrayList<>()));
    /**
     * Group-side counterpart of filteredChannelList, replaced on every group list rebuild and
     * filtered by filterGroups.
     */
    private FilteredList<LayoutGroup> filteredGroupList = new FilteredList<>(FXCollections.observableList(new ArrayList<>()));
    private final TextField searchChannelList, searchGroupList;
    private final CheckBox selectChannels, selectGroups;
    private final Scene importFromSourceScene;
    private final Stage importStage;
    private final ComboBox<Category.Type> types;
    private final StackPane mainContent;
    /**
     * Each text here comes from a TextFormatter key that updateStrings sets again with the same
     * key, so a changed key must be changed in both places.
     */
    private final Label sourceLabel = new Label(new TextFormatter().format("dialogs.layout"));
    private final CheckBox keepOpen = new CheckBox(new TextFormatter().format("dialogs.keepOpen"));
    private final CheckBox linkedLayout = new CheckBox(new TextFormatter().format("dialogs.linkedGroup"));
    private final CheckBox dontAllowCopies = new CheckBox(new TextFormatter().format("dialogs.noDupes"));
    private final Label groupsLabel = new Label(new TextFormatter().format("dialogs.groups"));
    private final Button sourceButton = new Button(new TextFormatter().format("dialogs.importLayouts"));
    private final Button categoryButton = new Button(new TextFormatter().format("dialogs.importGroups"));
    private final Button channelButton = new Button(new TextFormatter().format("dialogs.importChannels"));
    private final Button cancelButton = new Button(new TextFormatter().format("dialogs.cancel"));
    private final Button switchButton = new Button(new TextFormatter().format("dialogs.switchToSource"));
    private final Label searchChannelsLabel = new Label(new TextFormatter().format("dialogs.search"));
    private final Label searchGroupsLabel = new Label(new TextFormatter().format("dialogs.search"));
    private final CheckBox alphabetizeGroupList = new CheckBox(new TextFormatter().format("layoutEditor.aTozTooltip"));
    private final CheckBox alphabetizeChannelList = new CheckBox(new TextFormatter().format("layoutEditor.aTozTooltip"));
    private final Label channelsLabel = new Label(new TextFormatter().format("dialogs.channels"));

    public ImportFromLayoutScene(Stage stage) {

        importStage = stage;

        mainContent = new StackPane();

        sourceListView = new ListView<>();
        // The items wrap the layout manager's own list rather than a copy. Selecting index 0
        // happens before the listener is attached, so it fires nothing; on an empty list it
        // selects nothing.
        sourceListView.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (sourceListView.getSelectionModel() != null) {
            sourceListView.getSelectionModel().select(0);
        }
        sourceListView.setCellFactory(listView -> new ImportLayoutCell());
        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each refresh is queued rather than run inline so the selection change has finished
        // first. The queue order matters: groups are rebuilt, then channels are rebuilt from the
        // group selection, then the buttons are enabled from the result.
        sourceListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Layout>) c -> {
            Platform.runLater(this::updateGroupList);
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        keepOpen.setMinHeight(25);

        linkedLayout.setMinHeight(25);

        dontAllowCopies.setMinHeight(25);
        dontAllowCopies.setSelected(false);

        categoryListView = new ListView<>();
        categoryListView.setCellFactory(listView -> new ImportLayoutGroupCell());
        categoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A group selection change rebuilds only the channel list and the buttons; the group list
        // itself stays as it is.
        categoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<LayoutGroup>) c -> {
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        selectGroups = new CheckBox("");
        // selectAll acts on whatever items the list view holds. While a search is active that is
        // the filtered list, so only the matching groups get selected.
        selectGroups.setOnAction(e -> {
            if (selectGroups.isSelected()) {
                categoryListView.getSelectionModel().selectAll();
            } else {
                categoryListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });
        // Any click in the group list unticks the select-all box but leaves the selection as the
        // click made it, so the box no longer claims that everything is selected.
        categoryListView.setOnMouseClicked(event -> {
            selectGroups.setSelected(false);
        });

        channelListView = new ListView<>();
        channelListView.setCellFactory(listView -> new ImportLayoutChannelCell());
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<LayoutChannel>) c -> {
            Platform.runLater(this::updateButtons);
        });
        selectChannels = new CheckBox("");
        selectChannels.setOnAction(e -> {
            if (selectChannels.isSelected()) {
                channelListView.getSelectionModel().selectAll();
            } else {
                channelListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });

        // Both sort boxes default to ticked and rebuild their list at once, not through runLater.
        // Their state is also passed to the layout manager as sort flags through
        // alphabetizeGroups() and alphabetize().
        alphabetizeGroupList.setSelected(true);
        alphabetizeGroupList.setOnAction(e -> {
            updateGroupList();
        });

        alphabetizeChannelList.setSelected(true);
        alphabetizeChannelList.setOnAction(e -> {
            updateChannelList();
        });

        searchGroupList = new TextField();
        Button serachGroupClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachGroupClearButton.setOnAction(event -> {
            searchGroupList.setText("");
        });
        serachGroupClearButton.setVisible(false);
        // Clearing the text rebuilds the full group list, which also unticks select-all. Any other
        // text sets the predicate on the current filteredGroupList. List equals compares elements,
        // so the list view is switched to the filtered list only when the rows it shows differ
        // from the filtered rows.
        searchGroupList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachGroupClearButton.setVisible(false);
                updateGroupList();
            } else {
                filterGroups(newValue);
                serachGroupClearButton.setVisible(true);
                if (!categoryListView.getItems().equals(filteredGroupList)) {
                    categoryListView.setItems(filteredGroupList);
                }
            }
        });
        HBox searchGroups = new HBox(searchGroupsLabel, searchGroupList, serachGroupClearButton);
        searchGroups.setAlignment(Pos.CENTER_LEFT);
        searchGroups.setSpacing(5);

        searchChannelList = new TextField();
        Button serachChannelClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachChannelClearButton.setOnAction(event -> {
            searchChannelList.setText("");
        });
        serachChannelClearButton.setVisible(false);
        // Same handling as the group search: empty text rebuilds the whole channel list, and other
        // text filters filteredChannelList and shows it if the shown rows differ.
        searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachChannelClearButton.setVisible(false);
                updateChannelList();
            } else {
                filterChannels(newValue);
                serachChannelClearButton.setVisible(true);
                if (!channelListView.getItems().equals(filteredChannelList)) {
                    channelListView.setItems(filteredChannelList);
                }
            }
        });

        HBox searchChannels = new HBox(searchChannelsLabel, searchChannelList, serachChannelClearButton);
        searchChannels.setAlignment(Pos.CENTER_LEFT);
        searchChannels.setSpacing(5);

        // Offers every Category.Type value and starts on LIVE. getCategoriesFromSources reads the
        // chosen type, and a change rebuilds only the group list; the channel list is left as it
        // was.
        types = new ComboBox<>();
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        types.setOnAction(e -> {
            updateGroupList();
        });

        HBox groupsLabelBox = new HBox(selectGroups, groupsLabel, types, alphabetizeGroupList);
        groupsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
        groupsLabelBox.setSpacing(3);
        groupsLabelBox.setAlignment(Pos.CENTER_LEFT);

        VBox topGroupsSection = new VBox(groupsLabelBox, categoryListView);
        topGroupsSection.setSpacing(3);

        HBox channelsLabelBox = new HBox(selectChannels, channelsLabel, alphabetizeChannelList);
        channelsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
        channelsLabelBox.setSpacing(3);

        VBox topChannelsSection = new VBox(channelsLabelBox, channelListView);
        topChannelsSection.setSpacing(3);

        VBox topSourcesSection = new VBox(sourceLabel, sourceListView);
        topSourcesSection.setSpacing(3);

        VBox sourcesSection = new VBox(topSourcesSection, keepOpen, linkedLayout, dontAllowCopies);
        sourcesSection.setSpacing(5);
        sourceListView.setMaxHeight(Double.MAX_VALUE);

        VBox groupsSection = new VBox(topGroupsSection, searchGroups);
        groupsSection.setSpacing(5);

        VBox channelsSection = new VBox(topChannelsSection, searchChannels);
        channelsSection.setSpacing(5);

        // The sources, groups and channels sections are placed side by side as columns in one box.
        HBox topBox = ImportPaneResizeSupport.createColumns(sourcesSection, groupsSection, channelsSection);

        // Hands control back to the menu bar's import dialog so it shows its source scene in place
        // of this one.
        switchButton.setOnAction(e -> {
            IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToSourceScene();
        });

        // Imports each selected layout in turn into the layout selected in the editor, reading
        // that target again for every source. Each source whose import returns events gets its own
        // LayoutBatchEvent, and an empty result posts nothing. The editor refresh and the optional
        // hide run even when nothing was selected.
        sourceButton.setOnAction(event -> {
            Runnable runnable = () -> {

                if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                    for (Layout source : sourceListView.getSelectionModel().getSelectedItems()) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), isLinkedLayout(), dontAllowCopies.isSelected(), alphabetizeGroups(), alphabetize());
                        if (!events.isEmpty()) {
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                        }
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout(s)", "Error Importing Layout");
        });

        // Copies the selected groups into a new list and imports them all in one manager call, so
        // at most one batch event is posted. The linked flag is read straight from the checkbox,
        // just as isLinkedLayout() reads it.
        categoryButton.setOnAction(event -> {
            Runnable runnable = () -> {

                if (categoryListView.getSelectionModel().getSelectedItem() != null) {
                    ArrayList<LayoutGroup> categories = new ArrayList<>(categoryListView.getSelectionModel().getSelectedItems());
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(categories, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), linkedLayout.isSelected(), dontAllowCopies.isSelected(), alphabetizeGroups(), alphabetize());
                    if (!events.isEmpty()) {
                        IPTVBoss.getMainLogger().write("     Firing Layout Group Import Events", LogLevel.VERBOSE);
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout Group(s)", "Error Importing Layout Group");
        });

        // Every check here runs on the click, before any work is queued. The editor must have
        // exactly one group selected. That visible group is resolved to the effective group and
        // layout that will actually receive the channels. The view state and the channel selection
        // are captured at this point, and a null target or a declined linked-group confirmation
        // cancels the import.
        channelButton.setOnAction(event -> {
            if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItems().size() != 1) {
                return;
            }
            LayoutGroup visibleGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
            LayoutGroup targetGroup = IPTVBoss.getLayoutsEditorPane().getEffectiveGroup(visibleGroup);
            Layout targetLayout = IPTVBoss.getLayoutsEditorPane().getEffectiveLayout(visibleGroup);
            ArrayList<LayoutChannel> channels = new ArrayList<>(channelListView.getSelectionModel().getSelectedItems());
            LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
            if (targetGroup == null || targetLayout == null || !IPTVBoss.getLayoutsEditorPane().confirmLinkedGroupImport(visibleGroup, channels.size())) {
                return;
            }
            Runnable runnable = () -> {

                // The import goes ahead only if a group is still selected in this dialog's group
                // list. It uses the channels captured at click time, passes -1 as the position and
                // takes the group type from the effective target group. The event carries the
                // captured view state and its layout id.
                if (categoryListView.getSelectionModel().getSelectedItem() != null) {
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(targetGroup.getGroupId(), channels, targetLayout, dontAllowCopies.isSelected(), -1, targetGroup.getType(), alphabetize());
                    if (!events.isEmpty()) {
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), viewState.layoutId(), viewState));
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
        });

        // Cancel only hides the stage; the selections and search text stay as they were for the
        // next time it is shown.
        cancelButton.setOnAction(event -> {
            importStage.hide();
        });

        HBox buttonsBox = new HBox(switchButton, Utils.createHorizontalSpacer(), sourceButton, categoryButton, channelButton, cancelButton);
        buttonsBox.setSpacing(10);
        buttonsBox.setAlignment(Pos.BOTTOM_RIGHT);

        VBox content = new VBox(topBox, buttonsBox);

        // Lets the three list views and their enclosing boxes take up any extra window height.
        VBox.setVgrow(categoryListView, Priority.ALWAYS);
        VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(channelListView, Priority.ALWAYS);
        VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(sourceListView, Priority.ALWAYS);
        VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
        VBox.setVgrow(sourcesSection, Priority.ALWAYS);
        VBox.setVgrow(topBox, Priority.ALWAYS);

        content.setSpacing(15);

        // The focus request is queued so it runs once the content belongs to the scene.
        Platform.runLater(content::requestFocus);

        // Fills the group list from the layout selected at index 0. No channel list rebuild is run
        // here, so the channel list stays empty until a group is selected.
        updateGroupList();
        updateButtons();

        content.setPadding(new Insets(12, 12, 12, 12));

        mainContent.getChildren().add(content);

        importFromSourceScene = new Scene(mainContent);
        importFromSourceScene.getStylesheets().add(IPTVBoss.getStyleSheet());
        // Without pro membership the linked-group option is shown locked and disabled from the
        // start.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }

    }

    /**
     * Rebuilds the group list only when at least one layout is selected; otherwise the old rows
     * stay shown, but select-all is still unticked. Groups are sorted by their natural order when
     * alphabetizing and by LayoutGroupOrderComparator otherwise. The new FilteredList and the
     * plain observable list both wrap the same sorted ArrayList. When search text is present, the
     * filter is applied again so the new rows honour it.
     */
    private void updateGroupList() {
        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = getCategoriesFromSources();
            if (alphabetizeGroupList.isSelected()) {
                Collections.sort(groups);
            } else {
                groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            }
            filteredGroupList = new FilteredList<>(FXCollections.observableList(groups));
            if (searchGroupList.getText().isEmpty()) {
                categoryListView.setItems(FXCollections.observableList(groups));
            } else {
                categoryListView.setItems(filteredGroupList);
                filterGroups(searchGroupList.getText());
            }
            categoryListView.refresh();
        }
        selectGroups.setSelected(false);
    }

    /**
     * Rebinds the layout list to the manager's current layouts, or to an empty list, and then
     * re-evaluates the buttons. It does not rebuild groups or channels; update() chains those
     * calls.
     */
    public void updateSourceList() {
        if (!IPTVBoss.getLayoutManager().getLayouts().isEmpty()) {
            sourceListView.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        } else {
            sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
        updateButtons();
    }

    /**
     * Collects groups from the selected layouts in selection order. A group is kept only if it is
     * not a LinkedLayoutGroup and its type equals the combo box's choice. Groups from different
     * layouts are all kept, so similar groups from two layouts both appear.
     */
    private ArrayList<LayoutGroup> getCategoriesFromSources() {
        ArrayList<LayoutGroup> categories = new ArrayList<>();
        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            for (Layout source : sourceListView.getSelectionModel().getSelectedItems()) {
                if (source != null) {
                    for (LayoutGroup layoutGroup : source.getLayoutGroups()) {
                        if (!(layoutGroup instanceof LinkedLayoutGroup) && layoutGroup.getType().equals(types.getSelectionModel().getSelectedItem())) {
                            categories.add(layoutGroup);
                        }
                    }
                }
            }
        }
        return categories;
    }

    /**
     * Builds the channel list from the groups selected in this dialog, and only while some layout
     * is selected; otherwise the list is set empty. Natural order is used when alphabetizing, and
     * LayoutChannelOrderComparatorWithGroup otherwise. The new FilteredList starts with a
     * predicate that accepts every channel until a search narrows it.
     */
    private void updateChannelList() {
        ObservableList<LayoutGroup> layoutGroups = categoryListView.getSelectionModel().getSelectedItems();
        if (layoutGroups != null) {
            if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                ArrayList<LayoutChannel> channels = getLayoutChannelsFromLayoutGroups(layoutGroups);
                if (alphabetizeChannelList.isSelected()) {
                    Collections.sort(channels);
                } else {
                    channels.sort(LayoutGroup.LayoutChannelOrderComparatorWithGroup);
                }
                filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), data -> true);
                if (searchChannelList.getText().isEmpty()) {
                    channelListView.setItems(FXCollections.observableList(channels));
                } else {
                    channelListView.setItems(filteredChannelList);
                    filterChannels(searchChannelList.getText());
                }
                channelListView.refresh();
            } else {
                channelListView.setItems(FXCollections.observableList(new ArrayList<>()));
            }
        } else {
            channelListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
        selectChannels.setSelected(false);
    }

    /**
     * For each group, finds the owning layout in the manager by the group's layout id and takes
     * that layout's channels for the group's id and type. Results are appended group by group, in
     * the order of the selected groups.
     */
    private ArrayList<LayoutChannel> getLayoutChannelsFromLayoutGroups(ObservableList<LayoutGroup> layoutGroups) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        for (LayoutGroup group : layoutGroups) {
            channels.addAll(IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()));
        }
        return channels;
    }

    /**
     * Each import button is enabled exactly when its own list has a selection. The editor's target
     * layout or group is checked only when a button is clicked.
     */
    private void updateButtons() {
        sourceButton.setDisable(sourceListView.getSelectionModel().getSelectedItem() == null);
        categoryButton.setDisable(categoryListView.getSelectionModel().getSelectedItem() == null);
        channelButton.setDisable(channelListView.getSelectionModel().getSelectedItem() == null);
    }

    /**
     * Matches on the name of the source channel found through the source manager, compared
     * case-insensitively. Layout channels with no matching source channel are hidden while search
     * text is present.
     */
    private void filterChannels(String newValue) {
        filteredChannelList.setPredicate(data -> {
            var channel = IPTVBoss.getSourceManager().getChannel(data);
            return channel != null && Strings.CI.contains(channel.getChannelname(), newValue);
        });
    }

    /**
     * Keeps groups whose name contains the search text, ignoring case.
     */
    private void filterGroups(String newValue) {
        filteredGroupList.setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
    }

    public Scene getScene() {
        return importFromSourceScene;
    }

    /**
     * This and the other public flag accessors read their checkbox at the time of the call, so the
     * import handlers always see the current ticks.
     */
    public boolean isLinkedLayout() {
        return linkedLayout.isSelected();
    }

    public boolean dontAllowCopies() {
        return dontAllowCopies.isSelected();
    }

    /**
     * Refreshes in dependency order: layouts first, then groups from the layout selection, then
     * channels from the group selection.
     */
    public void update() {
        updateSourceList();
        updateGroupList();
        updateChannelList();
    }

    public StackPane getStackPane() {
        return mainContent;
    }

    public boolean alphabetize() {
        return alphabetizeChannelList.isSelected();
    }

    public boolean alphabetizeGroups() {
        return alphabetizeGroupList.isSelected();
    }

    /**
     * Restores the plain label and enables the linked-group option.
     */
    public void unlockPro() {
        linkedLayout.setText(new TextFormatter().format("dialogs.linkedGroup"));
        linkedLayout.setDisable(false);
    }

    /**
     * Also unticks the option, so a tick made before locking cannot reach an import.
     */
    public void lockPro() {
        linkedLayout.setText("🔒 " + new TextFormatter().format("dialogs.linkedGroup"));
        linkedLayout.setSelected(false);
        linkedLayout.setDisable(true);
    }

    /**
     * Resets every translated text from the same keys used in the field initialisers. The pro
     * check has to stay last, because it puts the lock prefix back on the linked-group label that
     * was just reset.
     */
    public void updateStrings() {
        sourceLabel.setText(new TextFormatter().format("dialogs.layout"));
        keepOpen.setText(new TextFormatter().format("dialogs.keepOpen"));
        linkedLayout.setText(new TextFormatter().format("dialogs.linkedGroup"));
        dontAllowCopies.setText(new TextFormatter().format("dialogs.noDupes"));
        groupsLabel.setText(new TextFormatter().format("dialogs.groups"));
        sourceButton.setText(new TextFormatter().format("dialogs.importLayouts"));
        categoryButton.setText(new TextFormatter().format("dialogs.importGroups"));
        channelButton.setText(new TextFormatter().format("dialogs.importChannels"));
        cancelButton.setText(new TextFormatter().format("dialogs.cancel"));
        switchButton.setText(new TextFormatter().format("dialogs.switchToSource"));
        searchChannelsLabel.setText(new TextFormatter().format("dialogs.search"));
        searchGroupsLabel.setText(new TextFormatter().format("dialogs.search"));
        alphabetizeGroupList.setText(new TextFormatter().format("layoutEditor.aTozTooltip"));
        alphabetizeChannelList.setText(new TextFormatter().format("layoutEditor.aTozTooltip"));
        channelsLabel.setText(new TextFormatter().format("dialogs.channels"));
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }
}

/*
 * Builds a JavaFX scene where the user picks sources, then groups of one chosen type from those
 * sources, then channels from those groups, and imports the chosen items into the layout that is
 * selected in the layout editor. Selection listeners chain the three lists: a source change
 * rebuilds the groups and channels, a group change rebuilds the channels, and every change
 * re-evaluates which import buttons are enabled. All of this is deferred with Platform.runLater.
 * Each import button hands a Runnable to ProgressWait over the main StackPane. The Runnable
 * records the returned events as a LayoutBatchEvent, then refreshes the editor's channel list and
 * hides the stage unless keep-open is checked. Other code reads the option check boxes through the
 * public getters and calls update or updateStrings to refresh contents and labels.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportCategoryCell;
import io.github.mivivia.iptvboss.panels.listcells.ImportChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.ImportSourceCell;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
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
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.Strings;

/**
 * One instance builds its whole scene once in the constructor. Hiding the stage keeps the scene,
 * its selections and its search text for the next time the stage is shown.
 */
public class ImportFromSourceScene {

    private final ComboBox<Category.Type> types;
    /**
     * This starts as an empty placeholder and is replaced by a new instance on each
     * updateGroupList run. filterGroups and the search listener always act on whichever instance
     * is current.
     */
    private FilteredList<Category> filteredGroupList = new FilteredList<>(FXCollections.observableArrayList());
    /**
     * This is the channel counterpart of filteredGroupList. updateChannelList replaces it on each
     * rebuild, and filterChannels sets the predicate on the current instance.
     */
    private FilteredList<Channel> filteredChannelList = new FilteredList<>(FXCollections.observableArrayList());
    private final TextField searchChannelList;
    private final TextField searchGroupList;
    private final CheckBox selectChannels;
    private final CheckBox selectGroups;
    private final Scene importFromSourceScene;
    /**
     * These null initializers are overwritten at the start of the constructor. The later null
     * checks inside the import Runnables therefore always pass once construction has finished.
     */
    private ListView<Source> sourceListView = null;
    private ListView<Category> categoryListView = null;
    private ListView<Channel> channelListView = null;
    private final Stage importStage;
    private final StackPane mainContent;

    private final Label sourceLabel = new Label(new TextFormatter().format("dialogs.source"));
    private final Button sourceButton = new Button(new TextFormatter().format("dialogs.importSources"));
    private final Button categoryButton = new Button(new TextFormatter().format("dialogs.importGroups"));
    private final Button channelButton = new Button(new TextFormatter().format("dialogs.importChannels"));
    private final Button cancelButton = new Button(new TextFormatter().format("dialogs.cancel"));
    private final Button switchButton = new Button(new TextFormatter().format("dialogs.switchToLayout"));
    private final Label searchChannelsLabel = new Label(new TextFormatter().format("dialogs.search"));
    private final Label searchGroupsLabel = new Label(new TextFormatter().format("dialogs.search"));
    private final CheckBox alphabetizeGroupList = new CheckBox(new TextFormatter().format("layoutEditor.aTozTooltip"));
    private final CheckBox alphabetizeChannelList = new CheckBox(new TextFormatter().format("layoutEditor.aTozTooltip"));
    private final Label channelsLabel =  new Label(new TextFormatter().format("dialogs.channels"));
    private final CheckBox keepOpen = new CheckBox(new TextFormatter().format("dialogs.keepOpen"));
    private final CheckBox autoMappedNewChannels = new CheckBox(new TextFormatter().format("dialogs.includedCategories"));
    private final CheckBox dontAllowCopies = new CheckBox(new TextFormatter().format("dialogs.noDupes"));
    private final Label groupsLabel =  new Label(new TextFormatter().format("dialogs.groups"));

    public ImportFromSourceScene(Stage stage) {

        importStage = stage;
        mainContent = new StackPane();

        sourceListView = new ListView<>();
        // The cast through List<?> re-types the source manager's list so it can be shown as Source
        // items. FXCollections.observableList wraps that list rather than copying it.
        sourceListView.setItems(FXCollections.observableList((List<Source>) (List<?>) IPTVBoss.getSourceManager().getSources()));
        // The first source is selected before the selection listener is attached below, so no
        // rebuild fires here. The initial group list comes from the explicit updateGroupList call
        // near the end of the constructor.
        if (sourceListView.getSelectionModel() != null) {
            sourceListView.getSelectionModel().select(0);
        }
        sourceListView.setCellFactory(listView -> new ImportSourceCell());
        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each update is queued separately, and runLater keeps their order. The group list is
        // rebuilt first, then the channel list from the new group selection, then the buttons. All
        // three run after the current selection change has finished.
        sourceListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Source>) c -> {
            Platform.runLater(this::updateGroupList);
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        keepOpen.setMinHeight(25);
        autoMappedNewChannels.setMinHeight(25);
        // Defaults: new channels are auto-mapped, and duplicate imports are allowed. Both flags
        // are read at click time by the import actions and by the public getters.
        autoMappedNewChannels.setSelected(true);
        dontAllowCopies.setMinHeight(25);
        dontAllowCopies.setSelected(false);

        categoryListView = new ListView<>();
        categoryListView.setCellFactory(listView -> new ImportCategoryCell());
        categoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A group selection change does not touch the source list. It only rebuilds the channels
        // gathered from the selected groups and re-evaluates the buttons.
        categoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Category>) c -> {
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        // This text-less check box toggles select-all and clear-all for the group list. It is
        // reset to unchecked by a mouse click on the list and by every updateGroupList run, so it
        // never stays checked after the contents change.
        selectGroups = new CheckBox("");
        selectGroups.setOnAction(event -> {
            if (selectGroups.isSelected()) {
                categoryListView.getSelectionModel().selectAll();
            } else {
                categoryListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });

        // Only mouse clicks uncheck the select-all box. Selection changes made with the keyboard
        // leave it as it is.
        categoryListView.setOnMouseClicked(event -> selectGroups.setSelected(false));
        channelListView = new ListView<>();
        channelListView.setCellFactory(listView -> new ImportChannelCell());
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Channel selection feeds nothing downstream; it only decides whether the channel import
        // button is enabled.
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Channel>) c -> Platform.runLater(this::updateButtons));

        selectChannels = new CheckBox("");
        selectChannels.setOnAction(event -> {
            if (selectChannels.isSelected()) {
                channelListView.getSelectionModel().selectAll();
            } else {
                channelListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });

        alphabetizeGroupList.setSelected(true);
        // Toggling alphabetical order rebuilds the list at once, not through runLater. The same
        // flag also controls the sort order used when the selected groups are imported.
        alphabetizeGroupList.setOnAction(e -> updateGroupList());

        alphabetizeChannelList.setSelected(true);
        alphabetizeChannelList.setOnAction(e -> updateChannelList());

        searchGroupList = new TextField();
        // Clearing sets the text to empty. That fires the search listener, which hides this button
        // again and restores the full list.
        Button serachGroupClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachGroupClearButton.setOnAction(event -> searchGroupList.setText(""));
        serachGroupClearButton.setVisible(false);
        // An empty search rebuilds the unfiltered list through updateGroupList. A non-empty search
        // sets the predicate on the current FilteredList first and then shows it. List equality
        // here is element-wise, so if the filter keeps every item, the unfiltered list stays in
        // place with identical visible content.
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
        // This button works like the group clear button: it empties the channel search, which
        // restores the full channel list through the listener.
        Button serachChannelClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachChannelClearButton.setOnAction(event -> searchChannelList.setText(""));
        serachChannelClearButton.setVisible(false);
        // The logic mirrors the group search but calls updateChannelList, which rebuilds channels
        // from the currently selected groups rather than from the sources.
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

        types = new ComboBox<>();
        // Every Category.Type is offered, and LIVE is selected by default. Changing the type
        // rebuilds the group list, because getCategoriesFromSources asks each source for enabled
        // categories of the selected type only.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        types.setOnAction(e -> updateGroupList());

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

        VBox sourcesSection = new VBox(topSourcesSection, keepOpen, autoMappedNewChannels, dontAllowCopies);
        sourcesSection.setSpacing(5);

        VBox groupsSection = new VBox(topGroupsSection, searchGroups);
        groupsSection.setSpacing(5);

        VBox channelsSection = new VBox(topChannelsSection, searchChannels);
        channelsSection.setSpacing(5);

        // The three column sections are handed to ImportPaneResizeSupport.createColumns, and the
        // HBox it returns becomes the top row of the content.
        HBox topBox = ImportPaneResizeSupport.createColumns(sourcesSection, groupsSection, channelsSection);

        // This switches the menu bar's import channel dialog to its layout scene instead of
        // importing anything from here.
        switchButton.setOnAction(event -> IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToLayoutScene());

        // Each selected source is imported separately into the layout selected in the editor,
        // using the current option flags and a fixed -1 argument. Each source produces its own
        // LayoutBatchEvent. Whether or not anything was imported, the editor refresh and the
        // conditional hide are then queued on the FX thread.
        sourceButton.setOnAction(event -> {
            Runnable runnable = () -> {
                if (sourceListView != null) {
                    if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                        ArrayList<IPTVBossEvent> events;
                        for (Source source : sourceListView.getSelectionModel().getSelectedItems()) {
                            events = IPTVBoss.getLayoutManager().addSourceToLayout(
                                    source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                    autoMappedNewChannels.isSelected(), dontAllowCopies.isSelected(), -1, alphabetizeGroupList.isSelected(), alphabetizeChannelList.isSelected());
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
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
            new ProgressWait(mainContent, runnable, "Importing Sources(s)", "Error Importing Source");
        });

        categoryButton.setOnAction(event -> {
            Runnable runnable = () -> {
                if (categoryListView != null) {
                    if (categoryListView.getSelectionModel().getSelectedItem() != null) {
                        ArrayList<IPTVBossEvent> events;
                        // The selected groups are copied and then sorted with the same rule used
                        // to display them: natural order when alphabetized, M3U order otherwise.
                        // All of them go to addGroupsToLayout in one call and are recorded as one
                        // batch event.
                        ArrayList<Category> categories = new ArrayList<>(categoryListView.getSelectionModel().getSelectedItems());
                        if (alphabetizeGroupList.isSelected()) {
                            Collections.sort(categories);
                        } else {
                            categories.sort(Category.M3UCategoryOrderComparator);
                        }
                        events = IPTVBoss.getLayoutManager().addGroupsToLayout(
                                categories, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                autoMappedNewChannels.isSelected(), dontAllowCopies.isSelected(), -1, alphabetizeGroupList.isSelected(), alphabetizeChannelList.isSelected());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Category(s)", "Error Importing Category");
        });

        channelButton.setOnAction(event -> {
            // Channels can only be imported when exactly one group is selected in the layout
            // editor's group list. Zero groups or several groups lead to the warning alert below.
            if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItems().size() == 1) {
                LayoutGroup visibleGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                // The target group and layout are resolved through the editor from the visible
                // group rather than taken directly from it. If either resolves to null, the import
                // stops before any work is queued.
                LayoutGroup targetGroup = IPTVBoss.getLayoutsEditorPane().getEffectiveGroup(visibleGroup);
                Layout targetLayout = IPTVBoss.getLayoutsEditorPane().getEffectiveLayout(visibleGroup);
                // The channels and the editor's view state are captured at click time. Selection
                // changes made while ProgressWait runs therefore do not change what is imported or
                // which view the batch event stores.
                ArrayList<Channel> channels = new ArrayList<>(channelListView.getSelectionModel().getSelectedItems());
                LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
                // confirmLinkedGroupImport receives the channel count. A declined confirmation
                // returns before ProgressWait is created, so the stage stays open and nothing is
                // refreshed.
                if (targetGroup == null || targetLayout == null || !IPTVBoss.getLayoutsEditorPane().confirmLinkedGroupImport(visibleGroup, channels.size())) {
                    return;
                }
                Runnable runnable = () -> {
                    if (categoryListView != null) {
                        // The import proceeds only while a group is still selected in this window,
                        // even though the channels were captured earlier. Unlike the source and
                        // group imports, an empty event list records no batch event.
                        if (categoryListView.getSelectionModel().getSelectedItem() != null) {
                            ArrayList<IPTVBossEvent> events;
                            events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                                    targetGroup.getGroupId(), channels, targetLayout,
                                    dontAllowCopies.isSelected(), -1, targetGroup.getType(), alphabetizeChannelList.isSelected());
                            if (!events.isEmpty()) {
                                // This batch event takes its layout id from the captured view
                                // state, not from the editor's current selection, and also carries
                                // the view state itself.
                                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                        viewState.layoutId(), viewState));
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
                new ProgressWait(mainContent, runnable, "Importing Channel(s)", "Error Importing Channel");

            } else {
                // The warning is owned by the import stage and is window-modal, so it blocks that
                // window until the user dismisses it.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                IPTVBoss.initDialogOwner(alert, importStage);
                alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                alert.setTitle("No Group Selected");
                alert.setHeaderText("No Group Selected");
                alert.setContentText("Please select a group in the layout editor before adding channels");
                alert.initModality(Modality.WINDOW_MODAL);
                alert.showAndWait();
            }
        });

        // Cancel only hides the stage. Selections, search text and option check boxes are kept.
        cancelButton.setOnAction(event -> importStage.hide());

        // The spacer pushes the three import buttons and Cancel to the right, leaving the switch
        // button alone on the left.
        HBox buttonsBox = new HBox(switchButton, Utils.createHorizontalSpacer(), sourceButton, categoryButton, channelButton, cancelButton);
        buttonsBox.setSpacing(10);
        buttonsBox.setAlignment(Pos.BOTTOM_RIGHT);

        VBox content = new VBox(topBox, buttonsBox);
        content.setSpacing(15);

        // The growth priorities let the three lists absorb extra window height instead of leaving
        // empty space below the buttons.
        VBox.setVgrow(categoryListView, Priority.ALWAYS);
        VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(channelListView, Priority.ALWAYS);
        VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(sourceListView, Priority.ALWAYS);
        VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
        VBox.setVgrow(sourcesSection, Priority.ALWAYS);
        VBox.setVgrow(topBox, Priority.ALWAYS);
        // The focus request is deferred until the content is attached to the scene created further
        // down. This keeps focus off the search fields when the scene first appears.
        Platform.runLater(content::requestFocus);

        // This fills the groups for the source selected earlier, because that selection happened
        // before any listener existed. The channel list stays empty at this point because no group
        // is selected yet.
        updateGroupList();
        updateButtons();
        content.setPadding(new Insets(12, 12, 12, 12));
        mainContent.getChildren().add(content);

        importFromSourceScene = new Scene(mainContent);
        importFromSourceScene.getStylesheets().add(IPTVBoss.getStyleSheet());
    }

    /**
     * The list is rebuilt only when at least one source is selected; otherwise the current items
     * stay. A new accept-all FilteredList is built over the same category ArrayList. The plain
     * list is shown when the search is empty; otherwise the filtered one is shown and the search
     * is reapplied. The select-all box is reset in both cases.
     */
    private void updateGroupList() {
        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            ArrayList<Category> categories = getCategoriesFromSources();
            if (alphabetizeGroupList.isSelected()) {
                Collections.sort(categories);
            } else {
                categories.sort(Category.M3UCategoryOrderComparator);
            }
            filteredGroupList = new FilteredList<>(FXCollections.observableList(categories),
                    data -> true);
            if (searchGroupList.getText().isEmpty()) {
                categoryListView.setItems(FXCollections.observableList(categories));
            } else {
                categoryListView.setItems(filteredGroupList);
                filterGroups(searchGroupList.getText());
            }
            categoryListView.refresh();
        }
        selectGroups.setSelected(false);
    }

    @SuppressWarnings("Unchecked")
    public void updateSourceList() {
        if (!IPTVBoss.getSourceManager().getSources().isEmpty()) {
            Platform.runLater(() -> {
                try {
                    //noinspection unchecked
                    sourceListView.setItems(FXCollections.observableList((List<Source>) (List<?>) IPTVBoss.getSourceManager().getSources()));
                } catch (IndexOutOfBoundsException e) {
                    sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
                }
            });
        } else {
            sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
        updateButtons();
    }

    /**
     * Enabled categories of the selected type are concatenated from every selected source in
     * selection order, with null entries skipped. Categories from different sources are not
     * merged, so two sources with a group named "News" contribute two entries. The result is empty
     * when no source is selected.
     */
    private ArrayList<Category> getCategoriesFromSources() {
        ArrayList<Category> categories = new ArrayList<>();
        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            for (Source source : sourceListView.getSelectionModel().getSelectedItems()) {
                if (source != null) {
                    categories.addAll(source.getEnabledCategories(types.getSelectionModel().getSelectedItem()));
                }
            }
        }
        return categories;
    }

    @SuppressWarnings("Unchecked")
    private void updateChannelList() {
        ObservableList<Category> categories = categoryListView.getSelectionModel().getSelectedItems();
        if (categories != null) {
            if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                ArrayList<Channel> channels = getChannelsFromCategories(categories);
                if (alphabetizeChannelList.isSelected()) {
                    // A failure during the alphabetical sort is logged at INFO level and not
                    // rethrown. The list is then shown in whatever order the failed sort left it.
                    try {
                        Collections.sort(channels);
                    } catch (Exception e) {
                        IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                    }
                } else {
                    channels.sort(Category.M3UChannelOrderComparator);
                }
                filteredChannelList = new FilteredList<>(FXCollections.observableList(channels),
                        data -> true
                );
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
     * For each non-null category, the source is looked up by the category's source id and passed
     * to the category to get its channels. The result concatenates them in the order the groups
     * were selected.
     */
    private ArrayList<Channel> getChannelsFromCategories(ObservableList<Category> categories) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (Category category : categories) {
            if (category != null) {
                channels.addAll(category.getChannels(IPTVBoss.getSourceManager().getSource(category.getSourceId())));
            }
        }

        return channels;
    }

    /**
     * Each import button is enabled exactly when its own list has a selected item. The channel
     * button does not check the layout editor's group selection; that check happens on click.
     */
    private void updateButtons() {
        sourceButton.setDisable(sourceListView.getSelectionModel().getSelectedItem() == null);
        categoryButton.setDisable(categoryListView.getSelectionModel().getSelectedItem() == null);
        channelButton.setDisable(channelListView.getSelectionModel().getSelectedItem() == null);
    }

    /**
     * The match is a case-insensitive substring test on the channel name through Commons Lang
     * Strings.CI. For example, "news" matches "BBC NEWS HD".
     */
    private void filterChannels(String newValue) {
        filteredChannelList
                .setPredicate(data -> Strings.CI.contains(data.getChannelname(), newValue));
    }

    /**
     * Groups use the same case-insensitive substring test, applied to the category name.
     */
    private void filterGroups(String newValue) {
        filteredGroupList
                .setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
    }

    public Scene getScene() {
        return importFromSourceScene;
    }

    /**
     * This returns the auto-map check box, which is the same flag the source and group imports
     * pass to the layout manager.
     */
    public boolean isLinkNewChannels() {
        return autoMappedNewChannels.isSelected();
    }

    public boolean dontAllowCopies() {
        return dontAllowCopies.isSelected();
    }

    /**
     * Sources are refreshed first, then groups and channels are rebuilt. Because the source list
     * replacement may be deferred, the rebuilds use the selection as it stands at call time.
     */
    public void update() {
        updateSourceList();
        updateGroupList();
        updateChannelList();
    }

    public StackPane getStackPane() {
        return mainContent;
    }

    /**
     * This reports the channel list's alphabetical toggle. The group toggle is reported separately
     * by alphabetizeGroups.
     */
    public boolean alphabetize() {
        return alphabetizeChannelList.isSelected();
    }

    public boolean alphabetizeGroups() {
        return alphabetizeGroupList.isSelected();
    }

    /**
     * Each label is re-read from the same text key used at construction. The two text-less
     * select-all boxes and the clear buttons are left unchanged.
     */
    public void updateStrings() {
        sourceLabel.setText(new TextFormatter().format("dialogs.source"));
        sourceButton.setText(new TextFormatter().format("dialogs.importSources"));
        categoryButton.setText(new TextFormatter().format("dialogs.importGroups"));
        channelButton.setText(new TextFormatter().format("dialogs.importChannels"));
        cancelButton.setText(new TextFormatter().format("dialogs.cancel"));
        switchButton.setText(new TextFormatter().format("dialogs.switchToLayout"));
        searchChannelsLabel.setText(new TextFormatter().format("dialogs.search"));
        searchGroupsLabel.setText(new TextFormatter().format("dialogs.search"));
        alphabetizeGroupList.setText(new TextFormatter().format("layoutEditor.aTozTooltip"));
        alphabetizeChannelList.setText(new TextFormatter().format("layoutEditor.aTozTooltip"));
        channelsLabel.setText(new TextFormatter().format("dialogs.channels"));
        keepOpen.setText(new TextFormatter().format("dialogs.keepOpen"));
        autoMappedNewChannels.setText(new TextFormatter().format("dialogs.includedCategories"));
        dontAllowCopies.setText(new TextFormatter().format("dialogs.noDupes"));
        groupsLabel.setText(new TextFormatter().format("dialogs.groups"));

    }

}

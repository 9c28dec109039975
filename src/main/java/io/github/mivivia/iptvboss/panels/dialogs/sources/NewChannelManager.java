/*
 * Lets the user pick which source categories feed each layout group's new-channel list, and edit
 * per-category settings, in one modal dialog. The type combo filters both the layout-group list on
 * the left and the category list on the right, and it applies to the linked-category list in the
 * middle. Categories dropped onto the middle list, or removed from it with a right click, are
 * written to the selected layout group and saved through updateLayoutGroup. The checkboxes and the
 * default-EPG combo write to every selected category and save each one through updateCategory. All
 * saving happens in listeners while the dialog is open, so nothing is done with the dialog's
 * result.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.listcells.AddLayoutCategoryCell;
import io.github.mivivia.iptvboss.panels.listcells.CategoryCell;
import io.github.mivivia.iptvboss.panels.listcells.LayoutGroupSimpleCell;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.Strings;

/**
 * The whole dialog is built and shown inside the constructor, so creating an instance blocks until
 * the dialog closes. The fields hold the controls and flags that the listeners and the update
 * methods share.
 */
public class NewChannelManager {

	private final ComboBox<Source> selectedSource = new ComboBox<>();
	private final ComboBox<Layout> selectedLayout = new ComboBox<>();
	private final ComboBox<Category.Type> types;
	/**
	 * Lists the enabled categories of the selected source for the selected type. Its selection
	 * drives the checkboxes and the default-EPG combo.
	 */
	private ListView<Category> catgoryListView = null;
	/**
	 * Shows the new-channel categories of the selected layout group. Every edit made here is
	 * copied back into that group and saved.
	 */
	private ListView<Category> addToListView = null;
	private ListView<LayoutGroup> layoutGroupListView = null;
	/**
	 * Rebuilt on each updateCategoryList call, so any earlier search predicate is lost and must be
	 * applied again to the new instance.
	 */
	private FilteredList<Category> filteredCategoryList;
	private final TextField searchCategoriesList;
	private final CheckBox autoClearDeletedChannels;
	private final CheckBox ignoreNameChanges;
	private final ComboBox<EpgSource> tvgsource;
	/**
	 * Set when a click on the default-EPG label unlocks the combo. It is cleared again on every
	 * category selection change, so each selection allows one unlock.
	 */
	private boolean mulitEditEnabled = false;
	/**
	 * Kept false while the category selection listener refills and reselects the EPG combo, so
	 * those programmatic changes are not saved to the categories. It is set back to true when the
	 * listener finishes.
	 */
	private boolean editmode = false;
	// Placeholder entry used when a category has no default EPG source
	private final EpgSource blank = new EpgSourceBoss(EpgSourceIds.NO_EPG, "NO EPG", "NOEPG", new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), 0, "", 0.0, "#0000FF", "#00FFFF", -1, new ArrayList<String>(), "", false, "",0, false);
    /**
     * Rebuilt on each updateLayoutGroupList call, in the same way as filteredCategoryList.
     */
    private FilteredList<LayoutGroup> filteredGroupList;
    private final TextField searchLayoutGroupsList;

	
	/**
	 * If layout is non-null it is preselected; otherwise the first available layout is chosen. The
	 * call returns only after the user closes the dialog.
	 */
	public NewChannelManager(Layout layout) {
		final Dialog<ButtonType> dialog = new Dialog<>();
        // Registered as an event filter so every input anywhere in the dialog restarts the shared
        // transition, even input that a child control consumes.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle(new TextFormatter().format("dialogs.newChannelManager"));
		dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		IPTVBoss.initDialogOwner(dialog);
		
		Label addToListLabel = new Label(new TextFormatter().format("dialogs.includedCategories2"));
		addToListView = new ListView<>();
		addToListView.setCellFactory(listView -> new AddLayoutCategoryCell(this));
		addToListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// A right click removes the selected linked categories. The remaining items are copied
		// into a new list, stored on the selected group and saved. Nothing happens unless a layout
		// group is selected.
		addToListView.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.SECONDARY)) {
				if (addToListView.getSelectionModel().getSelectedItems() != null
						&& layoutGroupListView.getSelectionModel().getSelectedItem() != null) {
	                addToListView.getItems().removeAll(addToListView.getSelectionModel().getSelectedItems());
	                ArrayList<Category> categories = new ArrayList<>(addToListView.getItems());
	                layoutGroupListView.getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
	
					IPTVBoss.getDatabase().updateLayoutGroup(layoutGroupListView.getSelectionModel().getSelectedItem());
				}
			}
		});
		
		Label typeLabel = new Label(new TextFormatter().format("layoutEditor.type"));
        types= new ComboBox<>();
        // Offers every Category.Type and starts on LIVE, so the first lists shown contain only
        // LIVE groups and categories.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        // Layout groups and categories both depend on the type, so all three lists are rebuilt
        // whenever it changes.
        types.setOnAction(e -> {
        	updateLayoutGroupList();
			updateCategoryList();
			updateAddToList();
        });
        HBox typeBox = new HBox(typeLabel, types);
        typeBox.setSpacing(5);
        typeBox.setAlignment(Pos.CENTER_LEFT);
        
        // Looked up once, when the dialog is built, so the format must already be registered by
        // then. Every drag handler below checks for content in this format.
        DataFormat categoriesFormat = DataFormat.lookupMimeType("Categories");
        // A MOVE is accepted only when a layout group is selected, the linked list is currently
        // empty, and the dragboard carries category content.
        addToListView.setOnDragOver(event -> {
            if (event.getGestureSource() != this && layoutGroupListView.getSelectionModel().getSelectedItem() != null && addToListView.getItems().isEmpty()
                    && event.getDragboard().getContent(categoriesFormat) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        
        // Dims the list to 0.3 opacity under the same conditions that drag-over uses to accept the
        // drop, so the user can see the drop target.
        addToListView.setOnDragEntered(event -> {
            if (event.getGestureSource() != this && layoutGroupListView.getSelectionModel().getSelectedItem() != null && addToListView.getItems().isEmpty()
                    && event.getDragboard().getContent(categoriesFormat) != null) {
                addToListView.setOpacity(0.3);
            }
        });
        
        // Restores full opacity when any category drag leaves the list, whether or not it had been
        // dimmed.
        addToListView.setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(categoriesFormat) != null) {
                addToListView.setOpacity(1);
            }
        });
        
        // If the content cannot be cast, the error is reported and the handler returns without
        // calling setDropCompleted. Null content is treated as an empty list.
        addToListView.setOnDragDropped(event -> {
            boolean success = false;
            if (layoutGroupListView.getSelectionModel().getSelectedItem() != null) {
                Dragboard db = event.getDragboard();
                if (db.getContent(categoriesFormat) != null) {
                	ArrayList<Category> groupsToAdd;
                	try {
						groupsToAdd = (ArrayList<Category>) db.getContent(categoriesFormat);
					} catch (Exception exception) {
						IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", exception);
						return;
					}
                	if (groupsToAdd == null) {
                		groupsToAdd = new ArrayList<>();
                	}
                	
                	ObservableList<Category> items = addToListView.getItems();
                	// Dropped categories that are already linked are skipped, and new ones go to
                	// the end. For example, a list of [A] with a drop of [A, B] becomes [A, B].
                	for (Category group : groupsToAdd) {
                		if (!items.contains(group)) {
                			items.add(group);
                		}
                	}
                	
                	// A copy of the displayed items is stored on the group and then saved.
                	ArrayList<Category> categories = new ArrayList<>(items);
                	
                    layoutGroupListView.getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
                    IPTVBoss.getDatabase().updateLayoutGroup(layoutGroupListView.getSelectionModel().getSelectedItem());
                }
            }
            // The drop is reported complete even when no group was selected and nothing was added.
            success = true;
            event.setDropCompleted(success);
        });
        addToListView.setOnDragDone(Event::consume);
		
		
        Label layoutGroupsLabel = new Label(new TextFormatter().format("dialogs.layoutGroups"));
        layoutGroupListView = new ListView<>();
        layoutGroupListView.setCellFactory(listView -> new LayoutGroupSimpleCell());
        layoutGroupListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Deferred with runLater so updateAddToList reads the selection after the selection model
        // has finished updating. Clearing the group selection leaves the previous group's
        // categories on screen.
        layoutGroupListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<LayoutGroup>) c -> Platform.runLater(this::updateAddToList));

        Label searchLayoutGroupsLabel = new Label(new TextFormatter().format("dialogs.search"));
        searchLayoutGroupsList = new TextField();
        Button serachLayoutGroupsClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachLayoutGroupsClearButton.setOnAction(event -> searchLayoutGroupsList.setText(""));
        serachLayoutGroupsClearButton.setVisible(false);
		// When the search text is empty, the full list is rebuilt and restored. Otherwise the
		// predicate is applied, and the view switches to the filtered list only when its items
		// differ, because List.equals compares elements rather than identity.
		searchLayoutGroupsList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                updateLayoutGroupList();
                serachLayoutGroupsClearButton.setVisible(false);
            } else {
                filterGroups(newValue);
                serachLayoutGroupsClearButton.setVisible(true);
                if (!layoutGroupListView.getItems().equals(filteredGroupList)) {
                    layoutGroupListView.setItems(filteredGroupList);
                }
            }
        });

        Label layoutLabel = new Label(new TextFormatter().format("epgBrowser.Layout"));
		selectedLayout.setPrefWidth(155);
        selectedLayout.setOnAction(event -> updateLayoutGroupList());
        // The search field was created above, so updateLayoutGroupList can read its text here.
        // With no layouts available, the group list stays empty.
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (!selectedLayout.getItems().isEmpty()) {
        	if (layout != null) {
        		selectedLayout.getSelectionModel().select(layout);
        	} else {
        		selectedLayout.getSelectionModel().select(0);
        	}
        	updateLayoutGroupList();
        }
        HBox selectedLayoutBox = new HBox(layoutLabel, selectedLayout);
		selectedLayoutBox.setSpacing(5);
		selectedLayoutBox.setAlignment(Pos.CENTER_LEFT);
        
		Label searchCategoriesLabel = new Label(new TextFormatter().format("dialogs.search"));
		searchCategoriesList = new TextField();
        Button serachCategoriesClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachCategoriesClearButton.setOnAction(event -> searchCategoriesList.setText(""));
        serachCategoriesClearButton.setVisible(false);
		// Works the same way as the layout-group search, but applies to the category list.
		searchCategoriesList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachCategoriesClearButton.setVisible(false);
                updateCategoryList();
            } else {
                filterCategories(newValue);
                serachCategoriesClearButton.setVisible(true);
                if (!catgoryListView.getItems().equals(filteredCategoryList)) {
                    catgoryListView.setItems(filteredCategoryList);
                }
            }
        });
		
		autoClearDeletedChannels = new CheckBox("Auto Clear Deleted Channels");
		// Applies the checkbox state to every selected category, even though the checkbox only
		// showed the value of the item returned by getSelectedItem.
		autoClearDeletedChannels.setOnAction(event -> {
			if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
				for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
					category.setAutoClearDeletedChannels(autoClearDeletedChannels.isSelected());
					IPTVBoss.getDatabase().updateCategory(category);
				}
			}
		});
		
		ignoreNameChanges = new CheckBox("Ignore Name Changes");
		// Works the same way as the auto-clear checkbox, but sets the ignore-name-changes flag on
		// each selected category.
		ignoreNameChanges.setOnAction(event -> {
			if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
				for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
					category.setIgnoreNameChanges(ignoreNameChanges.isSelected());
					IPTVBoss.getDatabase().updateCategory(category);
				}
			}
		});
		
		Button clearAllLinks = new Button(new TextFormatter().format("dialogs.clearLinkedCats"));
		// The clearing step runs through ConfirmAction and is wrapped in runLater, so it happens
		// on the FX thread. It clears only the groups currently shown, which is the filtered set
		// while a search is active, and then redraws the middle list.
		clearAllLinks.setOnAction(event -> {
			Runnable runnable = () -> Platform.runLater(() -> {
				for (LayoutGroup group : layoutGroupListView.getItems()) {
					group.clearLinkedCategories();
				}
				updateAddToList();
			});
			new ConfirmAction(new TextFormatter().format("dialogs.clearLinkedCats"), new TextFormatter().format("dialogs.confirmClear"), runnable, "Error Clearing Categories");
		});
		
		Label tvgSourceLabel = new Label(new TextFormatter().format("dialogs.defaultEpg"));
		HBox tvgSourceLabelBox = Utils.getToolTipHelper(new TextFormatter().format("dialogs.defaultEpgTooltip"), 350, tvgSourceLabel);

		tvgsource = new ComboBox<>();

		// Clicking the label unlocks a disabled combo once per selection. The resulting change to
		// the disabled state triggers the listener below, which saves the source currently shown.
		tvgSourceLabel.setOnMouseClicked(e -> {
			if (!mulitEditEnabled) {
				if (tvgsource.isDisable()) {
					tvgsource.setDisable(false);
					mulitEditEnabled = true;
				}
			}
		});
		
		// Starts disabled until a single category is selected or the label is clicked.
		tvgsource.setDisable(true);
		// Saves the chosen source id to every selected category, but only while editmode is true.
		// The selection listener's own reselection therefore writes nothing.
		tvgsource.valueProperty().addListener((observable, oldEpgSource, newEpgSource) -> {
			if (newEpgSource != null && editmode) {
				if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
					for (Category category: catgoryListView.getSelectionModel().getSelectedItems()) {
						category.setDefaultEpgSource(newEpgSource.getSourceid());
						IPTVBoss.getDatabase().updateCategory(category);
					}
				}
			}
		});

		// Fires when the combo becomes enabled. The selection listener enables it while editmode
		// is still false, so that saves nothing. A label click happens with editmode true, so the
		// current source is pushed to all selected categories, for example three categories all
		// set to the one source shown.
		tvgsource.disabledProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				EpgSource epgSource = tvgsource.getSelectionModel().getSelectedItem();
				if (epgSource != null && editmode) {
					if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
						for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
							category.setDefaultEpgSource(epgSource.getSourceid());
							IPTVBoss.getDatabase().updateCategory(category);
						}
					}
				}
			}
		});

		VBox tvgSourceBox = new VBox(tvgSourceLabelBox, tvgsource);
		
		Label categoryLabel = new Label(new TextFormatter().format("dialogs.categories"));
        catgoryListView = new ListView<>();
        catgoryListView.setCellFactory(listView -> new CategoryCell());
        catgoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Runs later on the FX thread. It turns edit mode off, loads the checkboxes from the item
        // returned by getSelectedItem (or clears them when there is none), refills the EPG
        // sources, selects the matching source, sets whether the combo is enabled, and then turns
        // edit mode back on.
        catgoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Category>) c -> Platform.runLater(() -> {
			editmode = false;
			mulitEditEnabled = false;
			if (catgoryListView.getSelectionModel().getSelectedItem() != null) {
				autoClearDeletedChannels.setSelected(catgoryListView.getSelectionModel().getSelectedItem().isAutoClearDeletedChannels());
				ignoreNameChanges.setSelected(catgoryListView.getSelectionModel().getSelectedItem().isIgnoreNameChanges());
			} else {
				autoClearDeletedChannels.setSelected(false);
				ignoreNameChanges.setSelected(false);
			}

			tvgsource.getSelectionModel().clearSelection();
			tvgsource.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
			// The contains check stops the NO EPG entry from being added twice.
			if (!tvgsource.getItems().contains(blank)) {
				tvgsource.getItems().add(blank);
			}

			// A category whose default is NO_EPG, or whose source id is no longer found, shows the
			// NO EPG entry.
			if (catgoryListView.getSelectionModel().getSelectedItem() != null && catgoryListView.getSelectionModel().getSelectedItem().getDefaultEpgSource() != EpgSourceIds.NO_EPG) {
				EpgSource source = IPTVBoss.getEpgManger().getSourceById(catgoryListView.getSelectionModel().getSelectedItem().getDefaultEpgSource());
				tvgsource.getSelectionModel().select(Objects.requireNonNullElse(source, blank));
			} else {
				tvgsource.getSelectionModel().select(blank);
			}

			// Disabled when more than one category is selected. For example, three selected
			// categories disable the combo, and one enables it.
			tvgsource.setDisable(catgoryListView.getSelectionModel().getSelectedItems().size() > 1);
			editmode = true;
		}));
        
        Label SourceLabel = new Label(new TextFormatter().format("dialogs.source"));
		selectedSource.setPrefWidth(155);
        // The linked list in the middle is refreshed here, along with the categories, whenever the
        // source changes.
        selectedSource.setOnAction(event -> {
            updateCategoryList();
			updateAddToList();
        });
        selectedSource.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        if (!selectedSource.getItems().isEmpty()) {
            selectedSource.getSelectionModel().select(0);
        }
        HBox selectedSourceBox = new HBox(SourceLabel, selectedSource);
		selectedSourceBox.setSpacing(5);
		selectedSourceBox.setAlignment(Pos.CENTER_LEFT);
        
		HBox searchGroups = new HBox(searchLayoutGroupsLabel, searchLayoutGroupsList, serachLayoutGroupsClearButton);
		searchGroups.setAlignment(Pos.CENTER_LEFT);
		searchGroups.setSpacing(5);
		
		HBox searchCategories = new HBox(searchCategoriesLabel, searchCategoriesList, serachCategoriesClearButton);
		searchCategories.setAlignment(Pos.CENTER_LEFT);
		searchCategories.setSpacing(5);
		
		VBox topGroupsSection = new VBox(typeBox, addToListLabel, addToListView);
		topGroupsSection.setSpacing(3);
		VBox middleGroupsSection = new VBox(layoutGroupsLabel, layoutGroupListView);
		middleGroupsSection.setSpacing(3);
		VBox topChannelsSection = new VBox(selectedLayoutBox, middleGroupsSection);
		topChannelsSection.setSpacing(5);
		VBox middleSourcesSection = new VBox(categoryLabel, catgoryListView);
		middleSourcesSection.setSpacing(3);
		VBox topSourcesSection = new VBox(selectedSourceBox, middleSourcesSection);
		topSourcesSection.setSpacing(5);
		
		VBox additionsSection = new VBox(topGroupsSection);
		additionsSection.setSpacing(5);
		VBox layoutGroupsSection = new VBox(topChannelsSection, searchGroups, clearAllLinks);
		layoutGroupsSection.setSpacing(5);
		VBox sourcesSection = new VBox(topSourcesSection, searchCategories, autoClearDeletedChannels, ignoreNameChanges, tvgSourceBox);
		sourcesSection.setSpacing(5);
		// Lays out three columns from left to right: layout groups, the linked categories with the
		// type selector, and the source categories with their setting editors.
		HBox content = new HBox(layoutGroupsSection, additionsSection, sourcesSection);
		content.setSpacing(10);
		
		VBox.setVgrow(addToListView, Priority.ALWAYS);
		VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
		VBox.setVgrow(layoutGroupListView, Priority.ALWAYS);
		VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
		VBox.setVgrow(catgoryListView, Priority.ALWAYS);
		VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
		VBox.setVgrow(sourcesSection, Priority.ALWAYS);
		VBox.setVgrow(middleGroupsSection, Priority.ALWAYS);
		VBox.setVgrow(middleSourcesSection, Priority.ALWAYS);
		
		HBox.setHgrow(addToListView, Priority.ALWAYS);
		HBox.setHgrow(layoutGroupListView, Priority.ALWAYS);
		HBox.setHgrow(addToListView, Priority.ALWAYS);
		HBox.setHgrow(sourcesSection, Priority.ALWAYS);
		HBox.setHgrow(layoutGroupsSection, Priority.ALWAYS);
		HBox.setHgrow(topGroupsSection, Priority.ALWAYS);
		VBox.setVgrow(topSourcesSection, Priority.ALWAYS);

		// Deferred so that focus is requested after the dialog is shown.
		Platform.runLater(content::requestFocus);
		
		// Fills the category list once all controls exist. The method does nothing if no source is
		// selected.
		updateCategoryList();

		content.setPadding(new Insets(12, 12, 12, 12));
		dialog.getDialogPane().setContent(content);
		
		dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

		// Blocks until the dialog closes. Every change has already been saved by the listeners, so
		// the result is not used.
		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent()) {
		}
	}

	
	/**
	 * Shows the selected group's new-channel categories. When no group is selected, the previously
	 * shown items stay in place.
	 */
	private void updateAddToList() {
		if (layoutGroupListView.getSelectionModel().getSelectedItem() != null) {
			addToListView.setItems(FXCollections.observableList(layoutGroupListView.getSelectionModel().getSelectedItem().getNewChannelCategories()));
		}
	}
	
	
	/**
	 * Wraps the same category list twice: once plainly for an empty search, and once as a
	 * FilteredList that the current search text is applied to again. refresh forces the cells to
	 * redraw. If no source is selected, the view is left unchanged.
	 */
	public void updateCategoryList() {
		if (selectedSource.getSelectionModel().getSelectedItem() != null) {
            ArrayList<Category> categories = selectedSource.getSelectionModel().getSelectedItem().getEnabledCategories(types.getSelectionModel().getSelectedItem());
			filteredCategoryList = new FilteredList<>(FXCollections.observableList(categories), data -> true);
			if (searchCategoriesList.getText().isEmpty()) {
				catgoryListView.setItems(FXCollections.observableList(categories));
			} else {
				catgoryListView.setItems(filteredCategoryList);
                filterCategories(searchCategoriesList.getText());
			}
			catgoryListView.refresh();
		}
	}
	
	
	/**
	 * Sorts the groups in place with LayoutGroupOrderComparator before wrapping them, and
	 * reapplies any current search text. With no layout selected, the view shows an empty list.
	 */
	private void updateLayoutGroupList() {
		if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroups(types.getSelectionModel().getSelectedItem());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
			filteredGroupList = new FilteredList<>(FXCollections.observableList(groups), data -> true);
			if (searchLayoutGroupsList.getText().isEmpty()) {
				layoutGroupListView.setItems(FXCollections.observableList(groups));
			} else {
				layoutGroupListView.setItems(filteredGroupList);
                filterGroups(searchLayoutGroupsList.getText());
			}
			layoutGroupListView.refresh();
		} else {
			layoutGroupListView.setItems(FXCollections.observableList(new ArrayList<>()));
		}
	}
	
	
	/**
	 * Keeps groups whose name contains the text, ignoring case. For example, "news" matches "World
	 * NEWS", and a null name never matches.
	 */
	private void filterGroups(String newValue) {
        filteredGroupList.setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
	}
	
	
	/**
	 * Uses the same case-insensitive containment test for category names.
	 */
	private void filterCategories(String newValue) {
		filteredCategoryList.setPredicate(data -> Strings.CI.contains(data.getName(), newValue));
	}
	
	
	/**
	 * Exposes the layout-group list view to code outside this class.
	 */
	public ListView<LayoutGroup> getLayoutGroupListView() {
		return layoutGroupListView;
	}

}

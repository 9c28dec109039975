/*
 * Provides a single-choice picker: a button showing the current choice that opens a popup with a
 * filter field and a list of matching items. selectedItem holds the choice; its listener keeps the
 * button caption in step, and refreshListView rebuilds the filtered list and highlights the choice
 * when visible. Mouse clicks, Enter and Space all commit through setSelectedItem, which swaps in
 * the equal instance from items or, only when a custom item factory is set, accepts a value
 * outside the list. Optional hooks run before the popup opens and after Enter commits.
 */
package io.github.mivivia.iptvboss.components;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Compact searchable single-select combo box with a closed button and an open popup list.
 */
public class SearchableComboBox<T> extends StackPane {

    private final Button comboButton;
    private final TextField searchField;
    private final ListView<T> listView;
    private final ContextMenu contextMenu;

    private final ObservableList<T> items;
    /**
     * Holds an instance taken from items or, with a custom factory set, a value not in items.
     */
    private final ObjectProperty<T> selectedItem;

    private Function<T, String> itemLabelProvider;
    /**
     * When set, turns typed filter text into a new item and lets setSelectedItem accept values
     * outside items.
     */
    private Function<String, T> customItemFactory;
    private Runnable openingHandler;
    private Runnable enterPressedHandler;
    // Set after a mouse pick so the next Enter on the closed button runs the enter handler
    private boolean mouseSelectionArmed;
    private String searchPromptText = "Filter...";

    public SearchableComboBox(double minWidth) {
        items = FXCollections.observableArrayList();
        selectedItem = new SimpleObjectProperty<>();
        itemLabelProvider = item -> item == null ? "" : item.toString();

        comboButton = new Button("Select Option");
        comboButton.setMaxWidth(Double.MAX_VALUE);
        comboButton.getStyleClass().add("searchable-combo-button");

        contextMenu = new ContextMenu();

        searchField = new TextField();
        searchField.setPromptText(searchPromptText);
        searchField.getStyleClass().add("searchable-combo-search-field");
        searchField.textProperty().addListener((observable, oldValue, newValue) -> refreshListView());

        listView = new ListView<>();
        listView.getStyleClass().add("searchable-combo-list");
        // Cells are reused, so each update clears the graphic and blanks empty rows rather than
        // leaving an earlier label behind.
        listView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                setText(empty || item == null ? "" : getItemLabel(item));
            }
        });
        // A primary click commits the row the list has selected, closes the popup and arms the
        // next Enter on the button; the enter handler itself does not run here.
        listView.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                T item = listView.getSelectionModel().getSelectedItem();
                if (item != null) {
                    setSelectedItem(item);
                    mouseSelectionArmed = true;
                    hidePopupAndRestoreFocus();
                }
            }
        });
        // Enter commits the highlighted row, or the first visible one if none, and runs the enter
        // handler; Space commits only a highlighted row, without the handler. Both keys are
        // consumed.
        listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                commitKeyboardSelection(true, true);
                event.consume();
            } else if (event.getCode() == KeyCode.SPACE) {
                commitKeyboardSelection(false, false);
                event.consume();
            }
        });
        // Example: with "BBC Two" chosen and filter "bbc" still showing it, Enter keeps "BBC Two"
        // because refreshListView highlighted it; if the filter hides it, the first visible match
        // is taken.
        searchField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                commitKeyboardSelection(true, true);
                event.consume();
            }
        });

        VBox wrapper = new VBox(searchField, new StackPane(listView));
        wrapper.setSpacing(6);
        wrapper.setMinWidth(minWidth);
        wrapper.setPrefWidth(minWidth);
        wrapper.setMaxWidth(minWidth);
        VBox.setVgrow(wrapper.getChildren().get(1), Priority.ALWAYS);

        listView.prefWidthProperty().bind(wrapper.widthProperty());
        listView.minWidthProperty().bind(wrapper.widthProperty());
        listView.maxWidthProperty().bind(wrapper.widthProperty());
        listView.setMinHeight(200);
        listView.setPrefHeight(260);

        CustomMenuItem customMenuItem = new CustomMenuItem(wrapper);
        customMenuItem.setHideOnClick(false);
        contextMenu.getItems().add(customMenuItem);

        // Opening disarms the mouse flag and runs the opening hook before the refresh, so changes
        // the hook makes to items appear in the popup.
        comboButton.setOnAction(event -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
            } else {
                mouseSelectionArmed = false;
                if (openingHandler != null) {
                    openingHandler.run();
                }
                refreshListView();
                contextMenu.show(comboButton, Side.BOTTOM, 0, 0);
                searchField.requestFocus();
            }
        });
        // An event filter sees Enter before the button's own handlers; it acts only while the
        // popup is closed, and clearing the flag limits it to once per mouse pick.
        comboButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER && !contextMenu.isShowing() && mouseSelectionArmed && enterPressedHandler != null) {
                mouseSelectionArmed = false;
                enterPressedHandler.run();
                event.consume();
            }
        });

        selectedItem.addListener((observable, oldValue, newValue) -> updateSelectedItemText());
        // Sets the caption for the initial null value, since the listener fires only on later
        // changes.
        updateSelectedItemText();

        getChildren().add(comboButton);
    }

    public ObservableList<T> getItems() {
        return items;
    }

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    public T getSelectedItem() {
        return selectedItem.get();
    }

    /**
     * Null clears. Otherwise the equal instance from items is stored. An unknown value is stored
     * as given only when a custom factory exists; without one it is ignored and the old choice
     * stays.
     */
    public void setSelectedItem(T item) {
        if (item == null) {
            clearSelection();
            return;
        }

        T resolvedItem = resolveItem(item);
        if (resolvedItem == null) {
            if (customItemFactory != null) {
                selectedItem.set(item);
                refreshListView();
            }
            return;
        }

        selectedItem.set(resolvedItem);
        refreshListView();
    }

    /**
     * The old choice is looked up again in the new list; with no equal item it becomes null, a
     * custom value included.
     */
    public void setItems(ObservableList<T> newItems) {
        T previouslySelected = selectedItem.get();
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }

        if (previouslySelected != null) {
            selectedItem.set(resolveItem(previouslySelected));
        } else if (selectedItem.get() != null && !items.contains(selectedItem.get())) {
            selectedItem.set(null);
        }

        refreshListView();
    }

    public void clearSelection() {
        selectedItem.set(null);
        refreshListView();
    }

    public void setItemLabelProvider(Function<T, String> itemLabelProvider) {
        this.itemLabelProvider = itemLabelProvider == null
                ? item -> item == null ? "" : item.toString()
                : itemLabelProvider;
        updateSelectedItemText();
        refreshListView();
    }

    public void setCustomItemFactory(Function<String, T> customItemFactory) {
        this.customItemFactory = customItemFactory;
    }

    public void setOnOpening(Runnable openingHandler) {
        this.openingHandler = openingHandler;
    }

    public void setOnEnterPressed(Runnable enterPressedHandler) {
        this.enterPressedHandler = enterPressedHandler;
    }

    public void setSearchPromptText(String searchPromptText) {
        this.searchPromptText = searchPromptText == null ? "Filter..." : searchPromptText;
        searchField.setPromptText(this.searchPromptText);
    }

    private void refreshListView() {
        ObservableList<T> filteredItems = FXCollections.observableArrayList();
        String filterText = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();

        for (T item : items) {
            if (matchesFilter(item, filterText)) {
                filteredItems.add(item);
            }
        }

        // A fresh filtered list replaces the view's items on every call.
        listView.setItems(filteredItems);
        // Highlights the choice only when the filter leaves it visible; otherwise the highlight is
        // cleared, so Enter falls back to the first match.
        if (selectedItem.get() != null) {
            int selectedIndex = filteredItems.indexOf(selectedItem.get());
            if (selectedIndex >= 0) {
                listView.getSelectionModel().select(selectedIndex);
            } else {
                listView.getSelectionModel().clearSelection();
            }
        } else {
            listView.getSelectionModel().clearSelection();
        }
        updateSelectedItemText();
    }

    private boolean matchesFilter(T item, String filterText) {
        return filterText == null
                || filterText.isEmpty()
                || getItemLabel(item).toLowerCase().contains(filterText);
    }

    private String getItemLabel(T item) {
        String label = itemLabelProvider.apply(item);
        return label == null ? "" : label;
    }

    private void updateSelectedItemText() {
        T currentSelected = selectedItem.get();
        if (currentSelected == null) {
            comboButton.setText("Select Option");
        } else {
            comboButton.setText(getItemLabel(currentSelected));
        }
    }

    /**
     * invokeEnterHandler decides whether the enter hook runs after a commit; selectFirstMatch
     * decides whether an unhighlighted list falls back to its first visible row.
     */
    private void commitKeyboardSelection(boolean invokeEnterHandler, boolean selectFirstMatch) {
        T item = listView.getSelectionModel().getSelectedItem();
        if (item == null && selectFirstMatch && !listView.getItems().isEmpty()) {
            listView.getSelectionModel().selectFirst();
            item = listView.getSelectionModel().getSelectedItem();
        }

        if (item != null) {
            setSelectedItem(item);
            hidePopupAndRestoreFocus();
            if (invokeEnterHandler && enterPressedHandler != null) {
                enterPressedHandler.run();
            }
            return;
        }

        // Reached when no row is highlighted and, for Enter, the filter shows no rows at all.
        // Blank text or a null factory result commits nothing and leaves the popup open. Example:
        // filter "  My Group " passes "My Group" to the factory.
        if (customItemFactory != null) {
            String customValue = searchField.getText() == null ? "" : searchField.getText().trim();
            if (!customValue.isEmpty()) {
                T customItem = customItemFactory.apply(customValue);
                if (customItem != null) {
                    // Going through setSelectedItem swaps a factory result equal to an existing
                    // item for that item's instance.
                    setSelectedItem(customItem);
                    hidePopupAndRestoreFocus();
                    if (invokeEnterHandler && enterPressedHandler != null) {
                        enterPressedHandler.run();
                    }
                }
            }
        }
    }

    private void hidePopupAndRestoreFocus() {
        contextMenu.hide();
        // Queued with Platform.runLater, so the focus request runs after the current event
        // handling returns.
        Platform.runLater(comboButton::requestFocus);
    }

    /**
     * Linear search by equals, skipping null entries; returns the instance held in items, or null
     * when none matches.
     */
    private T resolveItem(T item) {
        for (T existingItem : items) {
            if (existingItem != null && existingItem.equals(item)) {
                return existingItem;
            }
        }
        return null;
    }
}

/*
 * Provides a multi-select picker that shows only a button until clicked, then opens a popup with a
 * filter field above a list of check boxes. The items list fixes order and membership, while
 * selectionState maps each item to its checked flag. refreshListView throws the check boxes away
 * and rebuilds them from those two on every filter change, open or item change. Every selection
 * change ends in updateSelectedItemsText, which recomputes the comma-separated summary property,
 * the button caption and its tooltip, walking items in list order.
 */
package io.github.mivivia.iptvboss.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Compact multi-select combo box that keeps the closed state
 * minimal (just a button) and only exposes the search and checkbox list while open.
 */
public class MultiSelectComboBox<T> extends StackPane {

    private final Button comboButton;
    private final TextField searchField;
    private final ListView<CheckBox> listView;
    private final ContextMenu contextMenu;

    private final ObservableList<T> items;
    private final StringProperty selectedItemsText;
    /**
     * Keyed by item equality, so equal items share one flag; an item with no entry counts as
     * unchecked everywhere it is read.
     */
    private final Map<T, Boolean> selectionState;

    /**
     * Created for the first non-blank summary and reused after that; reset to null when nothing is
     * selected.
     */
    private Tooltip selectedItemsTooltip;
    /**
     * Turns an item into its visible text for check boxes, filtering and the summary; the default
     * maps null to an empty string and anything else to toString.
     */
    private Function<T, String> itemLabelProvider;
    private String searchPromptText = "Filter...";

    public MultiSelectComboBox(double minWidth) {
        items = FXCollections.observableArrayList();
        selectedItemsText = new SimpleStringProperty("");
        selectionState = new LinkedHashMap<>();
        itemLabelProvider = item -> item == null ? "" : item.toString();

        comboButton = new Button("Select Options");
        comboButton.setMaxWidth(Double.MAX_VALUE);
        comboButton.setWrapText(false);
        comboButton.setTextOverrun(OverrunStyle.ELLIPSIS);

        searchField = new TextField();
        searchField.setPromptText(searchPromptText);
        searchField.textProperty().addListener((observable, oldValue, newValue) -> refreshListView());

        listView = new ListView<>();

        // Popup content: filter field on top, list below, fixed at exactly minWidth wide whatever
        // the list holds; only the list's StackPane may grow vertically.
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

        contextMenu = new ContextMenu();
        CustomMenuItem customMenuItem = new CustomMenuItem(wrapper);
        // Without this, each click on a check box or the filter field would close the menu.
        customMenuItem.setHideOnClick(false);
        contextMenu.getItems().add(customMenuItem);

        // Toggles the popup; the list is refreshed before showing so it reflects items or
        // selections changed while closed, and focus goes to the filter field.
        comboButton.setOnAction(event -> {
            if (contextMenu.isShowing()) {
                contextMenu.hide();
            } else {
                refreshListView();
                contextMenu.show(comboButton, Side.BOTTOM, 0, 0);
                searchField.requestFocus();
            }
        });

        getChildren().add(comboButton);
    }

    public ObservableList<T> getItems() {
        return items;
    }

    /**
     * Appends only items not already present by equals, keeping existing order, then rebuilds the
     * map so earlier checks survive and new items start unchecked. Null or empty input returns
     * without refreshing.
     */
    public void addItems(ObservableList<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return;
        }
        for (T item : newItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        rebuildSelectionState();
        refreshListView();
    }

    /**
     * Returns a new list, in items order, of entries whose flag is true; changing it does not
     * change the box.
     */
    public ObservableList<T> getSelectedItems() {
        ObservableList<T> selected = FXCollections.observableArrayList();
        for (T item : items) {
            if (Boolean.TRUE.equals(selectionState.get(item))) {
                selected.add(item);
            }
        }
        return selected;
    }

    public StringProperty selectedItemsTextProperty() {
        return selectedItemsText;
    }

    public String getSelectedItemsText() {
        return selectedItemsText.get();
    }

    public void setItemsAsSelected(ObservableList<T> selectedItems) {
        if (selectedItems == null) {
            return;
        }
        for (T item : selectedItems) {
            setItemAsSelected(item);
        }
    }

    /**
     * Only items already in the map or found in items by equals can be checked; anything else is
     * ignored. The false entry first gives a map slot to items added straight through getItems(),
     * which skips rebuildSelectionState.
     */
    public void setItemAsSelected(T item) {
        if (item == null) {
            return;
        }
        if (!selectionState.containsKey(item) && items.contains(item)) {
            selectionState.put(item, false);
        }
        if (selectionState.containsKey(item)) {
            selectionState.put(item, true);
            updateSelectedItemsText();
            refreshListView();
        }
    }

    /**
     * Replaces the contents; a check is kept for each item equal to a previous one and dropped
     * otherwise. Unlike addItems, duplicates in newItems stay.
     */
    public void setItems(ObservableList<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        rebuildSelectionState();
        refreshListView();
    }

    public void clearSelection() {
        // Only values change while iterating the key set, which is not a structural change to the
        // map.
        for (T item : selectionState.keySet()) {
            selectionState.put(item, false);
        }
        updateSelectedItemsText();
        refreshListView();
    }

    public void setItemLabelProvider(Function<T, String> itemLabelProvider) {
        this.itemLabelProvider = itemLabelProvider == null
                ? item -> item == null ? "" : item.toString()
                : itemLabelProvider;
        updateSelectedItemsText();
        refreshListView();
    }

    public void setSearchPromptText(String searchPromptText) {
        this.searchPromptText = searchPromptText == null ? "Filter..." : searchPromptText;
        searchField.setPromptText(this.searchPromptText);
    }

    /**
     * Caps the closed button width; NaN, zero or a negative value removes the cap, e.g. 0 restores
     * Double.MAX_VALUE.
     */
    public void setCollapsedMaxWidth(double maxWidth) {
        if (Double.isNaN(maxWidth) || maxWidth <= 0) {
            comboButton.setMaxWidth(Double.MAX_VALUE);
        } else {
            comboButton.setMaxWidth(maxWidth);
        }
    }

    private void rebuildSelectionState() {
        // Copied first because the map is cleared and then refilled from items. Example: old
        // {A=true, B=false} with items [B, C, A] gives {B=false, C=false, A=true}.
        Map<T, Boolean> previousState = new LinkedHashMap<>(selectionState);
        selectionState.clear();
        for (T item : items) {
            selectionState.put(item, Boolean.TRUE.equals(previousState.get(item)));
        }
        updateSelectedItemsText();
    }

    private void refreshListView() {
        // Every check box is recreated here, so the checked state lives only in selectionState.
        listView.getItems().clear();
        // Trimmed and lower-cased once; e.g. "  News " becomes "news" and matches the label "World
        // NEWS".
        String filterText = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();

        for (T item : items) {
            if (!matchesFilter(item, filterText)) {
                continue;
            }

            CheckBox checkBox = new CheckBox(getItemLabel(item));
            // The initial state is set before the listener is attached, so building the list does
            // not write back into the map.
            checkBox.setSelected(Boolean.TRUE.equals(selectionState.get(item)));
            // Each user toggle goes straight into the map and updates the summary without
            // rebuilding the visible list.
            checkBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
                selectionState.put(item, isSelected);
                updateSelectedItemsText();
            });
            listView.getItems().add(checkBox);
        }

        updateSelectedItemsText();
    }

    private boolean matchesFilter(T item, String filterText) {
        // A null or empty filter matches every item; otherwise a case-insensitive substring test
        // on the label.
        return filterText == null
                || filterText.isEmpty()
                || getItemLabel(item).toLowerCase().contains(filterText);
    }

    private String getItemLabel(T item) {
        // A null label from the provider becomes an empty string, so later toLowerCase and append
        // calls never see null.
        String label = itemLabelProvider.apply(item);
        return label == null ? "" : label;
    }

    private void updateSelectedItemsText() {
        StringBuilder selectedItems = new StringBuilder();
        int selectedCount = 0;
        String firstSelected = null;

        // Walks items, not the map, so the summary follows list order. Example: A and C checked
        // out of [A, B, C] gives "A, C" and caption "2 selected"; only A checked gives caption
        // "A".
        for (T item : items) {
            if (Boolean.TRUE.equals(selectionState.get(item))) {
                if (!selectedItems.isEmpty()) {
                    selectedItems.append(", ");
                }
                String label = getItemLabel(item);
                selectedItems.append(label);
                if (firstSelected == null) {
                    firstSelected = label;
                }
                selectedCount++;
            }
        }

        selectedItemsText.set(selectedItems.toString());

        if (selectedCount == 0) {
            comboButton.setText("Select Options");
        } else if (selectedCount == 1) {
            comboButton.setText(firstSelected);
        } else {
            comboButton.setText(selectedCount + " selected");
        }

        updateTooltip();
    }

    private void updateTooltip() {
        String tooltipText = selectedItemsText.get();
        // A blank summary removes the tooltip from the button and drops the cached instance.
        if (tooltipText == null || tooltipText.isBlank()) {
            comboButton.setTooltip(null);
            selectedItemsTooltip = null;
            return;
        }

        if (selectedItemsTooltip == null) {
            selectedItemsTooltip = new Tooltip(tooltipText);
        } else {
            selectedItemsTooltip.setText(tooltipText);
        }
        comboButton.setTooltip(selectedItemsTooltip);
    }
}

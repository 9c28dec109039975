/*
 * Shows one resizable window listing every basic and advanced dummy guide channel of a single EPG
 * source, with type, usage and text filters, bulk import, export and delete, and a colour picker
 * for dummy guides. DummyGuideInventory.calculateInventory builds the rows into allEntries; a
 * FilteredList, whose predicate updatePredicate rebuilds from the filter controls, sits over them,
 * and a SortedList bound to the table's sort order sits over that. Every add, edit, import or
 * delete ends in refreshAfterMutation, which recomputes the inventory and updates the other panes.
 * The static activeEditor field lets a second construction reuse the window already showing.
 * Window size and position are written to the config by a debounced timer and again on close and
 * hide.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Entry;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.EntryType;
import io.github.mivivia.iptvboss.panels.DummyGuideInventory.Inventory;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedJsonImportExportDialog;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class EditDummyEpgSource {

    /**
     * The source whose dummy channels are listed; colour changes, deletions and the editor dialogs
     * all act on it.
     */
    private final EpgSource epgSource;
    private final UsageFilter initialUsageFilter;
    private final Stage stage;

    /**
     * Never added to the scene; it is only passed to the EditDummyEpg and EditAdvancedDummyEpg
     * dialogs as the list argument they take.
     */
    private final ListView<EpgChannel> editorRefreshList = new ListView<>();
    private final TableView<Entry> dummyTable = new TableView<>();
    /**
     * Holds the full inventory from the last refresh; it is replaced as a whole with setAll rather
     * than edited row by row.
     */
    private final ObservableList<Entry> allEntries = FXCollections.observableArrayList();
    /**
     * A live view over allEntries; the table reads it through a SortedList built in the
     * constructor, so filtering happens before sorting.
     */
    private final FilteredList<Entry> filteredEntries = new FilteredList<>(allEntries);
    private final ComboBox<TypeFilter> typeFilter = new ComboBox<>();
    private final ComboBox<UsageFilter> usageFilter = new ComboBox<>();
    private final TextField searchField = new TextField();
    private final Label resultSummary = new Label();
    /**
     * Debounce for saving window bounds: each move or resize restarts the 350 ms timer, so a drag
     * produces one config write after it settles instead of one per pixel.
     */
    private final PauseTransition windowStateSaveDelay = new PauseTransition(Duration.millis(350));

    /**
     * Shared by all instances; it points at the window currently showing and is cleared on hide
     * only if it still refers to that same instance.
     */
    private static EditDummyEpgSource activeEditor;

    public EditDummyEpgSource(EpgSource source) {
        this(source, UsageFilter.ALL);
    }

    public EditDummyEpgSource(EpgSource source, UsageFilter initialUsageFilter) {
        this.epgSource = source;
        // A null filter falls back to ALL, so later code can compare against the enum without null
        // checks.
        this.initialUsageFilter = initialUsageFilter == null ? UsageFilter.ALL : initialUsageFilter;
        // Only one editor window at a time: bring the open one to the front instead
        if (activeEditor != null && activeEditor.stage.isShowing()) {
            this.stage = activeEditor.stage;
            activeEditor.focusAndApplyFilter(this.initialUsageFilter);
            return;
        }
        activeEditor = this;
        stage = new Stage();
        IPTVBoss.initStageOwner(stage);
        // Any input in this window, keyboard or mouse, restarts the application-wide transition
        // returned by IPTVBoss.getTransition.
        stage.addEventFilter(InputEvent.ANY, e -> IPTVBoss.getTransition().playFromStart());
        stage.setTitle(new TextFormatter().format("dialogs.editDummyEpgChannels"));
        stage.setResizable(true);
        // initStageOwner may leave the owner unset, in which case the general dialog owner is used
        // as the reference for sizing and placing the window.
        Window referenceWindow = stage.getOwner() != null ? stage.getOwner() : IPTVBoss.getDialogOwner();
        WindowBoundsUtil.configureStage(stage, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        stage.setMinWidth(800);
        stage.setMinHeight(420);

        SortedList<Entry> sortedEntries = new SortedList<>(filteredEntries);
        // Binding the comparator lets header clicks sort the visible rows without changing the
        // order of allEntries.
        sortedEntries.comparatorProperty().bind(dummyTable.comparatorProperty());
        dummyTable.setItems(sortedEntries);

        configureTable();

        ColorPicker colorPickerDummyEpg = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
        Label dummyEpgColorLabel = new Label(new TextFormatter().format("dialogs.dummyColor"));
        HBox colorPickerDummyEpgBox = new HBox(dummyEpgColorLabel, colorPickerDummyEpg);
        colorPickerDummyEpgBox.setSpacing(5);
        colorPickerDummyEpgBox.setAlignment(Pos.CENTER_LEFT);

        colorPickerDummyEpg.setOnAction(event -> {
            // Color.toString gives the JavaFX hex form, and that same string is stored in the
            // config and used as both the light and dark colour of the source before every open
            // pane is redrawn.
            String dummyColor = colorPickerDummyEpg.getValue().toString();
            IPTVBoss.getConfig().setDummyEpgColor(dummyColor);
            epgSource.setColor(dummyColor);
            epgSource.setColorDark(dummyColor);
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().updateEpgListView(null);
                IPTVBoss.getSourceGUIPane().update();
            }
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            }
            if (IPTVBoss.getEpgViewerPane() != null) {
                IPTVBoss.getEpgViewerPane().update();
            }
        });

        Button addBasicButton = new Button(new TextFormatter().format("dialogs.dummyAddBasic"));
        addBasicButton.setGraphic(Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 16, false, "Add Dummy EPG").getGraphic());
        addBasicButton.setOnAction(event -> {
            // The refresh runs as soon as the editor call returns, whether or not anything was
            // saved.
            new EditDummyEpg().editDummyEpg(epgSource, null, editorRefreshList, false);
            refreshAfterMutation();
        });

        Button addAedButton = new Button(new TextFormatter().format("dialogs.dummyAddAed"));
        addAedButton.setGraphic(Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 16, false, "Add Advanced Dummy EPG").getGraphic());
        addAedButton.setOnAction(event -> {
            new EditAdvancedDummyEpg().editDummyEpg(epgSource, null, editorRefreshList, false, false, null, null, null);
            refreshAfterMutation();
        });

        Button importButton = new Button(new TextFormatter().format("dialogs.dummyImportAeds"));
        // The import dialog receives refreshAfterMutation as a callback instead of the refresh
        // being called here.
        importButton.setOnAction(event -> AedJsonImportExportDialog.importBulkAeds(stage, this::refreshAfterMutation));

        Button exportButton = new Button(new TextFormatter().format("dialogs.dummyExportSelected"));
        exportButton.setOnAction(event -> exportSelectedAeds(stage));

        Button deleteButton = new Button(new TextFormatter().format("dialogs.dummyDeleteSelected"));
        deleteButton.setOnAction(event -> confirmDeleteSelected(stage));

        Button selectAllButton = new Button(new TextFormatter().format("dialogs.dummySelectAllVisible"));
        selectAllButton.setOnAction(event -> dummyTable.getSelectionModel().selectAll());

        Button clearSelectionButton = new Button(new TextFormatter().format("dialogs.dummyClearSelection"));
        clearSelectionButton.setOnAction(event -> dummyTable.getSelectionModel().clearSelection());

        HBox actions = new HBox(6, addBasicButton, addAedButton, importButton, exportButton, deleteButton);
        actions.setAlignment(Pos.CENTER_LEFT);
        HBox selectionActions = new HBox(6, selectAllButton, clearSelectionButton, resultSummary);
        selectionActions.setAlignment(Pos.CENTER_LEFT);
        resultSummary.getStyleClass().add("source-section-caption");

        // Stacked top to bottom: filter bar, action buttons, selection buttons with the summary,
        // the table, which alone takes spare height, then the colour picker.
        VBox content = new VBox(createFilterBar(), actions, selectionActions, dummyTable, colorPickerDummyEpgBox);
        content.setSpacing(8);
        VBox.setVgrow(dummyTable, Priority.ALWAYS);

        VBox root = new VBox(content);
        root.setPadding(new Insets(12));
        root.setPrefSize(1120, 650);
        root.setMinSize(800, 420);
        VBox.setVgrow(content, Priority.ALWAYS);
        Scene scene = new Scene(root, 1120, 650);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        stage.setScene(scene);
        // Bounds are restored before the persistence listeners are attached, so applying the saved
        // size does not schedule a save of its own.
        restoreStageState();
        configureStageStatePersistence();
        stage.setOnCloseRequest(event -> saveStageState());
        // On hide the pending delayed save is stopped and the state is saved at once, so no timer
        // fires after the window is gone; activeEditor is released only if no newer editor has
        // replaced it.
        stage.setOnHidden(event -> {
            windowStateSaveDelay.stop();
            saveStageState();
            if (activeEditor == this) {
                activeEditor = null;
            }
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().update();
            }
        });
        refreshDummyTable();
        // Deferred so the focus request runs after the stage is shown and laid out.
        Platform.runLater(dummyTable::requestFocus);
        stage.show();
    }

    /**
     * Width, height, x and y changes all route through scheduleStageStateSave, while maximizing is
     * handled separately so the maximized bounds never overwrite the stored normal bounds.
     */
    private void configureStageStatePersistence() {
        windowStateSaveDelay.setOnFinished(event -> saveStageState());
        stage.widthProperty().addListener((obs, oldValue, newValue) -> scheduleStageStateSave());
        stage.heightProperty().addListener((obs, oldValue, newValue) -> scheduleStageStateSave());
        stage.xProperty().addListener((obs, oldValue, newValue) -> scheduleStageStateSave());
        stage.yProperty().addListener((obs, oldValue, newValue) -> scheduleStageStateSave());
        stage.maximizedProperty().addListener((obs, oldValue, maximized) -> {
            // Only the flag is written here, leaving the last normal bounds in the config, so
            // restoreStageState can set those bounds first and then maximize.
            if (Boolean.TRUE.equals(maximized)) {
                if (IPTVBoss.getConfig() != null) {
                    IPTVBoss.getConfig().setDummyGuideInventoryMaximized(true);
                }
            } else {
                scheduleStageStateSave();
            }
        });
        stage.iconifiedProperty().addListener((obs, oldValue, iconified) -> {
            // Minimizing saves nothing; only returning from the minimized state schedules a save.
            if (!Boolean.TRUE.equals(iconified)) {
                scheduleStageStateSave();
            }
        });
    }

    private void scheduleStageStateSave() {
        // Changes while hidden or minimized are ignored, which keeps off-screen minimized
        // coordinates out of the config.
        if (stage.isShowing() && !stage.isIconified()) {
            windowStateSaveDelay.playFromStart();
        }
    }

    private void focusAndApplyFilter(UsageFilter requestedFilter) {
        // ALL is treated as no request, so reopening the editor without a filter keeps whatever
        // the user had already chosen.
        if (requestedFilter != UsageFilter.ALL) {
            usageFilter.setValue(requestedFilter);
            updatePredicate();
        }
        if (stage.isIconified()) {
            stage.setIconified(false);
        }
        stage.toFront();
        // Deferred so the focus request follows toFront instead of racing it.
        Platform.runLater(stage::requestFocus);
    }

    private void restoreStageState() {
        if (IPTVBoss.getConfig() == null) {
            return;
        }
        // Sizes must be finite and above zero, otherwise the size from the scene and
        // WindowBoundsUtil stays; positions only need to be finite, because a negative x or y can
        // be valid on a screen to the left of or above the primary one.
        double width = IPTVBoss.getConfig().getDummyGuideInventoryWidth();
        double height = IPTVBoss.getConfig().getDummyGuideInventoryHeight();
        if (Double.isFinite(width) && width > 0) {
            stage.setWidth(width);
        }
        if (Double.isFinite(height) && height > 0) {
            stage.setHeight(height);
        }
        double x = IPTVBoss.getConfig().getDummyGuideInventoryX();
        double y = IPTVBoss.getConfig().getDummyGuideInventoryY();
        if (Double.isFinite(x)) {
            stage.setX(x);
        }
        if (Double.isFinite(y)) {
            stage.setY(y);
        }
        // Maximizing comes last so the window un-maximizes to the restored normal bounds.
        if (IPTVBoss.getConfig().isDummyGuideInventoryMaximized()) {
            stage.setMaximized(true);
        }
    }

    private void saveStageState() {
        // A minimized window reports positions that should not be remembered, so nothing is saved
        // then; when maximized only the flag is stored, keeping the earlier normal bounds.
        if (IPTVBoss.getConfig() == null || stage.isIconified()) {
            return;
        }
        if (stage.isMaximized()) {
            IPTVBoss.getConfig().setDummyGuideInventoryMaximized(true);
            return;
        }
        if (Double.isFinite(stage.getWidth()) && stage.getWidth() > 0) {
            IPTVBoss.getConfig().setDummyGuideInventoryWidth(stage.getWidth());
        }
        if (Double.isFinite(stage.getHeight()) && stage.getHeight() > 0) {
            IPTVBoss.getConfig().setDummyGuideInventoryHeight(stage.getHeight());
        }
        if (Double.isFinite(stage.getX())) {
            IPTVBoss.getConfig().setDummyGuideInventoryX(stage.getX());
        }
        if (Double.isFinite(stage.getY())) {
            IPTVBoss.getConfig().setDummyGuideInventoryY(stage.getY());
        }
        // Reached only when the window is in its normal state, so the stored flag is cleared to
        // match.
        IPTVBoss.getConfig().setDummyGuideInventoryMaximized(false);
    }

    /**
     * Both combo boxes and the search text rebuild the predicate on every change; the combo items
     * are the enum values, and the converters supply their labels.
     */
    private HBox createFilterBar() {
        Label typeLabel = new Label(new TextFormatter().format("dialogs.dummyFilterType"));
        Label usageLabel = new Label(new TextFormatter().format("dialogs.dummyFilterUsage"));
        typeFilter.setItems(FXCollections.observableArrayList(TypeFilter.values()));
        typeFilter.setValue(TypeFilter.ALL);
        typeFilter.setConverter(filterConverter());
        usageFilter.setItems(FXCollections.observableArrayList(UsageFilter.values()));
        // Preselected from the constructor argument; it takes effect when refreshDummyTable calls
        // updatePredicate.
        usageFilter.setValue(initialUsageFilter);
        usageFilter.setConverter(usageConverter());
        typeFilter.setOnAction(event -> updatePredicate());
        usageFilter.setOnAction(event -> updatePredicate());
        searchField.setPromptText(new TextFormatter().format("dialogs.dummySearch"));
        searchField.textProperty().addListener((obs, oldValue, newValue) -> updatePredicate());
        HBox.setHgrow(searchField, Priority.ALWAYS);
        HBox filterBar = new HBox(8, typeLabel, typeFilter, usageLabel, usageFilter, searchField);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        return filterBar;
    }

    private void configureTable() {
        dummyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        dummyTable.setPlaceholder(new Label(new TextFormatter().format("dialogs.dummyNoEntries")));
        dummyTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Rows are reused for different items, so row style classes are recomputed every time a
        // row's item changes.
        dummyTable.setRowFactory(table -> {
            TableRow<Entry> row = new TableRow<>();
            row.itemProperty().addListener((obs, oldValue, entry) -> updateRowStyle(row, entry));
            return row;
        });
        dummyTable.setOnMouseClicked(event -> {
            // Single clicks only select; a double click opens the editor for the selection model's
            // current item rather than for the row under the pointer.
            if (event.getClickCount() != 2) {
                return;
            }
            Entry entry = dummyTable.getSelectionModel().getSelectedItem();
            if (entry != null) {
                openEditor(entry);
            }
        });

        // Cells show "—" where a value does not apply; for basic dummies the sports, events and
        // fallback columns always show it.
        TableColumn<Entry, String> typeColumn = stringColumn(wrappedHeader("dialogs.dummyTableType"), this::typeText);
        TableColumn<Entry, String> idColumn = stringColumn(wrappedHeader("dialogs.dummyTableEpgId"), Entry::outputId);
        TableColumn<Entry, String> nameColumn = stringColumn(wrappedHeader("dialogs.dummyTableName"), Entry::displayName);
        TableColumn<Entry, Number> usageColumn = numberColumn(wrappedHeader("dialogs.dummyTableUsage"), Entry::usageCount);
        TableColumn<Entry, String> usedInColumn = stringColumn(wrappedHeader("dialogs.dummyTableUsedIn"),
                entry -> entry.usageLocations().isEmpty() ? "—" : String.join("\n", entry.usageLocations()));
        TableColumn<Entry, String> sportsColumn = stringColumn(wrappedHeader("dialogs.dummyTableSports"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? "—" : blankToDash(entry.leagueAbbreviations()));
        TableColumn<Entry, Number> eventsColumn = numberColumn(wrappedHeader("dialogs.dummyTableEvents"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? null : entry.eventsToday());
        TableColumn<Entry, String> fallbackColumn = stringColumn(wrappedHeader("dialogs.dummyTableFallback"),
                entry -> entry.type() == EntryType.BASIC_DUMMY ? "—" : blankToDash(entry.fallbackId()));
        TableColumn<Entry, String> updatedColumn = stringColumn(wrappedHeader("dialogs.dummyTableUpdated"), this::updatedText);
        usedInColumn.setCellFactory(column -> tooltipCell());
        sportsColumn.setCellFactory(column -> wrappedTooltipCell());
        fallbackColumn.setCellFactory(column -> tooltipCell());
        usageColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "—" : String.valueOf(item.intValue()));
                // Both classes are removed first because a reused cell may still carry the class
                // of its previous row.
                getStyleClass().removeAll("dummy-guide-usage-used", "dummy-guide-usage-unused");
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    getStyleClass().add(getTableRow().getItem().isUsed()
                            ? "dummy-guide-usage-used" : "dummy-guide-usage-unused");
                }
            }
        });
        eventsColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "—" : String.valueOf(item.intValue()));
                getStyleClass().removeAll("dummy-guide-no-events");
                // The no-events highlight only applies to sports AEDs whose count is exactly zero;
                // a null count or a non-sports entry never gets it.
                if (!empty && getTableRow() != null && getTableRow().getItem() != null
                        && getTableRow().getItem().isSportsAed() && item != null && item.intValue() == 0) {
                    getStyleClass().add("dummy-guide-no-events");
                }
            }
        });
        dummyTable.getColumns().setAll(typeColumn, idColumn, nameColumn, usageColumn, usedInColumn, sportsColumn, eventsColumn, fallbackColumn, updatedColumn);
        typeColumn.setPrefWidth(100);
        idColumn.setPrefWidth(100);
        nameColumn.setPrefWidth(160);
        usageColumn.setPrefWidth(70);
        usedInColumn.setPrefWidth(210);
        sportsColumn.setPrefWidth(190);
        eventsColumn.setPrefWidth(70);
        fallbackColumn.setPrefWidth(120);
        updatedColumn.setPrefWidth(150);
    }

    /**
     * All three classes are cleared before any are added; an empty row (null item) is left with
     * none of them.
     */
    private void updateRowStyle(TableRow<Entry> row, Entry entry) {
        row.getStyleClass().removeAll("dummy-guide-used", "dummy-guide-unused", "dummy-guide-sports");
        if (entry == null) {
            return;
        }
        row.getStyleClass().add(entry.isUsed() ? "dummy-guide-used" : "dummy-guide-unused");
        if (entry.isSportsAed()) {
            row.getStyleClass().add("dummy-guide-sports");
        }
    }

    /**
     * Unwrapped text; a tooltip appears only for real values, so empty cells and "—" get none.
     */
    private TableCell<Entry, String> tooltipCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item);
                setTooltip(empty || item == null || item.equals("—") ? null : new Tooltip(item));
            }
        };
    }

    /**
     * Same as tooltipCell, but the text wraps and is pinned to the top-left so long league lists
     * grow downwards within the row.
     */
    private TableCell<Entry, String> wrappedTooltipCell() {
        return new TableCell<>() {
            {
                setWrapText(true);
                setAlignment(Pos.TOP_LEFT);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : item);
                setTooltip(empty || item == null || item.equals("—") ? null : new Tooltip(item));
            }
        };
    }

    private TableColumn<Entry, String> stringColumn(String title, Function<Entry, String> valueProvider) {
        TableColumn<Entry, String> column = new TableColumn<>(title);
        // The value is computed once when the cell asks for it and is not observed afterwards, so
        // changed entries only show after allEntries is replaced.
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(valueProvider.apply(data.getValue())));
        return column;
    }

    private TableColumn<Entry, Number> numberColumn(String title, Function<Entry, Number> valueProvider) {
        TableColumn<Entry, Number> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(valueProvider.apply(data.getValue())));
        return column;
    }

    private String typeText(Entry entry) {
        if (entry.type() == EntryType.BASIC_DUMMY) {
            return new TextFormatter().format("dialogs.dummyFilterBasic");
        }
        // For an AED the label reads as the localized AED name, a bullet, then the entry's mode.
        return new TextFormatter().format("dialogs.dummyFilterAed") + " • " + entry.mode();
    }

    /**
     * Timestamps at or below zero mean none and show "—"; one from another calendar day in the
     * display zone shows as yyyy-MM-dd, and same-day times show relative age, for example 45
     * seconds gives "just now", 150 seconds "2m ago" and 7,300 seconds "2h ago".
     */
    private String updatedText(Entry entry) {
        if (entry.lastUpdated() <= 0) {
            return "—";
        }
        ZoneId zone = MetadataTimeUtil.resolveDisplayZone();
        ZonedDateTime updated = Instant.ofEpochMilli(entry.lastUpdated()).atZone(zone);
        ZonedDateTime now = Instant.now().atZone(zone);
        if (!updated.toLocalDate().equals(now.toLocalDate())) {
            return updated.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        // Clamped at zero so a timestamp slightly in the future still reads "just now" instead of
        // a negative age.
        long seconds = Math.max(0, java.time.Duration.between(updated, now).getSeconds());
        if (seconds < 60) {
            return "just now";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m ago";
        }
        return (seconds / 3600) + "h ago";
    }

    /**
     * Splits a localized header at its last space onto two lines, so "Last Updated" becomes "Last"
     * over "Updated"; text with no space, or whose only space is first or last, is returned
     * unchanged.
     */
    private String wrappedHeader(String key) {
        String value = new TextFormatter().format(key);
        int split = value.lastIndexOf(' ');
        return split <= 0 || split >= value.length() - 1 ? value : value.substring(0, split) + "\n" + value.substring(split + 1);
    }

    private void refreshDummyTable() {
        // With no layout manager the inventory is built from an empty layout list, and with no
        // source manager every layout channel lookup returns null.
        Collection<Layout> layouts = IPTVBoss.getLayoutManager() == null ? List.of() : IPTVBoss.getLayoutManager().getLayouts();
        Inventory inventory = DummyGuideInventory.calculateInventory(
                epgSource,
                layouts,
                layoutChannel -> IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getChannel(layoutChannel),
                IPTVBoss.getEpgManger()::getBossLeaguesByIds,
                IPTVBoss.getEpgManger()::getBossEventsForLeagues,
                MetadataTimeUtil.resolveDisplayZone(),
                Instant.now()
        );
        // Replacing the whole list makes the table re-read every cell value; updatePredicate then
        // re-applies the current filters and recounts the summary.
        allEntries.setAll(inventory.entries());
        updatePredicate();
    }

    /**
     * The control values are captured once into the predicate lambda, so the predicate has to be
     * rebuilt on each change; setting a new predicate makes the FilteredList re-evaluate every
     * entry.
     */
    private void updatePredicate() {
        TypeFilter selectedType = typeFilter.getValue() == null ? TypeFilter.ALL : typeFilter.getValue();
        UsageFilter selectedUsage = usageFilter.getValue() == null ? UsageFilter.ALL : usageFilter.getValue();
        // Search text is trimmed and lower-cased here; matches itself does not trim.
        String search = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        filteredEntries.setPredicate(entry -> matches(entry, selectedType, selectedUsage, search));
        // Set after the predicate so the visible count reflects the new filter, for example 12 of
        // 40.
        resultSummary.setText(new TextFormatter()
                .setVariable("visible", String.valueOf(filteredEntries.size()))
                .setVariable("total", String.valueOf(allEntries.size()))
                .format("dialogs.dummyVisibleSummary"));
    }

    /**
     * Static so it can be used without a window; a null entry never matches and null filters act
     * as ALL. AED matches every advanced entry, sports ones included, while SPORTS_AED narrows to
     * those isSportsAed reports.
     */
    public static boolean matches(Entry entry, TypeFilter typeFilter, UsageFilter usageFilter, String search) {
        if (entry == null) {
            return false;
        }
        TypeFilter type = typeFilter == null ? TypeFilter.ALL : typeFilter;
        UsageFilter usage = usageFilter == null ? UsageFilter.ALL : usageFilter;
        boolean typeMatches = switch (type) {
            case ALL -> true;
            case BASIC_DUMMY -> entry.type() == EntryType.BASIC_DUMMY;
            case AED -> entry.type() == EntryType.AED;
            case SPORTS_AED -> entry.isSportsAed();
        };
        boolean usageMatches = switch (usage) {
            case ALL -> true;
            case USED -> entry.isUsed();
            case UNUSED -> !entry.isUsed();
        };
        if (!typeMatches || !usageMatches) {
            return false;
        }
        if (search == null || search.isBlank()) {
            return true;
        }
        // Lower-cased again because callers other than updatePredicate may pass raw text; for
        // example "espn" matches an output ID of "ESPN.us" as a substring.
        String normalizedSearch = search.toLowerCase(Locale.ROOT);
        return contains(entry.outputId(), normalizedSearch)
                || contains(entry.originalId(), normalizedSearch)
                || contains(entry.displayName(), normalizedSearch);
    }

    private static boolean contains(String value, String search) {
        // A null field never matches, so entries missing a display name can still be found by ID.
        return value != null && value.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * The channel's class decides which editor opens; a channel of any other class opens nothing
     * but the table is still refreshed.
     */
    private void openEditor(Entry entry) {
        if (entry.channel() instanceof EpgDummyChannel basic) {
            new EditDummyEpg().editDummyEpg(epgSource, basic, editorRefreshList, true);
        } else if (entry.channel() instanceof EpgAdvancedDummyChannel aed) {
            new EditAdvancedDummyEpg().editDummyEpg(epgSource, aed, editorRefreshList, true, false, null, null, null);
        }
        refreshAfterMutation();
    }

    private void exportSelectedAeds(Window owner) {
        // The selection is copied so later dialogs and refreshes cannot change the list being
        // processed.
        List<Entry> selectedEntries = new ArrayList<>(dummyTable.getSelectionModel().getSelectedItems());
        if (selectedEntries.isEmpty()) {
            showInfo(owner,
                    new TextFormatter().format("dialogs.dummyNoSelection"),
                    new TextFormatter().format("dialogs.dummySelectAedToExport"));
            return;
        }
        List<EpgAdvancedDummyChannel> selectedAeds = selectedEntries.stream()
                .map(Entry::channel)
                .filter(EpgAdvancedDummyChannel.class::isInstance)
                .map(EpgAdvancedDummyChannel.class::cast)
                .toList();
        if (selectedAeds.isEmpty()) {
            showInfo(owner,
                    new TextFormatter().format("dialogs.dummyNoAedsSelected"),
                    new TextFormatter().format("dialogs.dummyBasicCannotExport"));
            return;
        }
        // A mixed selection is exported after a notice, for example 5 selected with 3 AEDs shows
        // the notice and then exports those 3.
        if (selectedAeds.size() != selectedEntries.size()) {
            showInfo(owner,
                    new TextFormatter().format("dialogs.dummyBasicExcluded"),
                    new TextFormatter().format("dialogs.dummyBasicExcludedMessage"));
        }
        AedJsonImportExportDialog.exportBulkAeds(owner, selectedAeds);
    }

    private void confirmDeleteSelected(Window owner) {
        // Copied before the confirmation because removing channels and refreshing the table change
        // the live selection.
        List<Entry> selected = new ArrayList<>(dummyTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showInfo(owner,
                    new TextFormatter().format("dialogs.dummyNoSelection"),
                    new TextFormatter().format("dialogs.dummySelectToDelete"));
            return;
        }
        long usedCount = selected.stream().filter(Entry::isUsed).count();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(new TextFormatter().format("dialogs.dummyDeleteSelected"));
        alert.setHeaderText(new TextFormatter()
                .setVariable("count", String.valueOf(selected.size()))
                .setVariable("used", String.valueOf(usedCount))
                .format("dialogs.dummyDeleteWarning"));
        alert.setContentText(new TextFormatter().format("dialogs.dummyDeleteConfirmation"));
        ButtonType delete = new ButtonType(new TextFormatter().format("dialogs.removeEpg"));
        ButtonType cancel = new ButtonType(new TextFormatter().format("dialogs.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(delete, cancel);
        // Closing the alert without a button yields an empty result, which orElse turns into
        // cancel, so only an explicit delete removes anything.
        if (alert.showAndWait().orElse(cancel) != delete) {
            return;
        }
        for (Entry entry : selected) {
            epgSource.removeEpgChannel(entry.channel());
        }
        // Cleared before the refresh so selection indices do not carry over onto rows that move
        // into the removed rows' places.
        dummyTable.getSelectionModel().clearSelection();
        refreshAfterMutation();
    }

    /**
     * Unlike the colour handler this does not update the EPG viewer pane; it only rebuilds this
     * table and refreshes the source and layout panes if they exist.
     */
    private void refreshAfterMutation() {
        refreshDummyTable();
        if (IPTVBoss.getSourceGUIPane() != null) {
            IPTVBoss.getSourceGUIPane().update();
        }
        if (IPTVBoss.getLayoutsEditorPane() != null) {
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().updateChannel();
        }
    }

    /**
     * Blocks until the user dismisses it, so callers that return right after showInfo do so only
     * once the message has been read.
     */
    private static void showInfo(Window owner, String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Null, empty and whitespace-only text all become "—", the same placeholder the tooltip cells
     * treat as having no tooltip.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * TypeFilter chooses the entries by kind as applied in matches; its labels come from
     * filterConverter.
     */
    public enum TypeFilter { ALL, BASIC_DUMMY, AED, SPORTS_AED }

    /**
     * UsageFilter splits entries on Entry.isUsed; its labels come from usageConverter.
     */
    public enum UsageFilter { ALL, USED, UNUSED }

    private StringConverter<TypeFilter> filterConverter() {
        return new StringConverter<TypeFilter>() {
            @Override
            public String toString(TypeFilter value) {
                return switch (value) {
                    case null -> "";
                    case ALL -> new TextFormatter().format("dialogs.dummyFilterAll");
                    case BASIC_DUMMY -> new TextFormatter().format("dialogs.dummyFilterBasic");
                    case AED -> new TextFormatter().format("dialogs.dummyFilterAed");
                    case SPORTS_AED -> new TextFormatter().format("dialogs.dummyFilterSportsAed");
                };
            }

            @Override
            public TypeFilter fromString(String value) {
                // Any text maps back to ALL; the combo box is not made editable here, so values
                // are chosen from the list and not typed.
                return TypeFilter.ALL;
            }
        };
    }

    private StringConverter<UsageFilter> usageConverter() {
        return new StringConverter<UsageFilter>() {
            @Override
            public String toString(UsageFilter value) {
                return switch (value) {
                    case null -> "";
                    case ALL -> new TextFormatter().format("dialogs.dummyFilterAll");
                    case USED -> new TextFormatter().format("dialogs.dummyFilterUsed");
                    case UNUSED -> new TextFormatter().format("dialogs.dummyFilterUnused");
                };
            }

            @Override
            public UsageFilter fromString(String value) {
                // Any text maps back to ALL, mirroring the type filter converter.
                return UsageFilter.ALL;
            }
        };
    }
}

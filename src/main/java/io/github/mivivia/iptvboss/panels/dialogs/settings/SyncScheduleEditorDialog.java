/*
 * Builds a modal JavaFX form for one sync schedule and returns the edited SyncSchedule from
 * showAndWait. The constructor collects sources and EPG sources by id and gives each id one
 * BooleanProperty, which its checkbox cell shares. It then builds the layout and loads either
 * defaults or the existing schedule's values, in that order. Save runs buildSchedule, which checks
 * the name, the trigger times, collisions reported by SyncScheduleCollisionChecker and the chosen
 * actions in turn. Any failure shows an error alert and keeps the window open.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleCollisionChecker;
import io.github.mivivia.iptvboss.utils.scheduling.TimeSpinner;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Dialog for creating and editing a {@link SyncSchedule}.
 *
 * <p>A schedule can control:
 * <ul>
 *     <li>source sync</li>
 *     <li>EPG sync</li>
 *     <li>M3U output</li>
 *     <li>XML output</li>
 * </ul>
 *
 * <p>Trigger times are checked for collisions with other schedules
 * through {@link SyncScheduleCollisionChecker}.
 *
 * <p>Schedules may optionally restrict synchronization to selected
 * content. Empty source or EPG selections represent "sync all".
 *
 * <p>This dialog does not persist the schedule; the result is returned
 * from {@link #showAndWait()}.
 */
public class SyncScheduleEditorDialog {
    /**
     * 24-hour hours and minutes with no seconds, so 7:05 pm shows as 19:05; addTriggerTime already
     * drops seconds, so the display never hides a difference between two stored times.
     */
    private static final DateTimeFormatter DISPLAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Modal window that also owns every error alert, so alerts appear over it.
     */
    private final Stage stage;

    private final TextField nameField;

    private final CheckBox enabledCheck;
    private final CheckBox syncSourcesCheck;
    private final CheckBox syncEpgsCheck;
    private final CheckBox outputM3uCheck;
    private final CheckBox outputXmlCheck;

    /**
     * Trigger times in the order they were added; buildSchedule removes duplicates and sorts them
     * only when Save is pressed.
     */
    private final ListView<LocalTime> triggerTimeList;
    private final TimeSpinner triggerTimeSpinner;
    private final ListView<Source> sourceList;
    private final ListView<EpgSource> epgList;

    private final SyncScheduleRepository repository;
    private final SyncScheduleCollisionChecker collisionChecker;
    /**
     * Checkbox state per source id, shared by the list cells and the Select All / Clear All
     * buttons; it is filled for every listed source before the layout is built, so
     * setAllSelections also reaches rows that were never rendered.
     */
    private final Map<Integer, BooleanProperty> sourceSelectionStates = new LinkedHashMap<>();
    /**
     * Same per-id checkbox state for EPG sources, keyed by getSourceid.
     */
    private final Map<Integer, BooleanProperty> epgSelectionStates = new LinkedHashMap<>();

    /**
     * Null when adding; its id, or 0 when null, is passed to the collision checker and carried
     * into the result.
     */
    private final SyncSchedule existingSchedule;
    /**
     * Set by Save and Cancel; it is non-null after the dialog closes only when buildSchedule
     * succeeded, because a failed Save leaves the stage open with a null result.
     */
    private SyncSchedule result;

    public SyncScheduleEditorDialog(SyncSchedule existingSchedule) {
        this.nameField = new TextField();
        this.enabledCheck = new CheckBox("Enabled");
        this.syncSourcesCheck = new CheckBox("Sync Sources");
        this.syncEpgsCheck = new CheckBox("Sync EPGs");
        this.outputM3uCheck = new CheckBox("Output M3U");
        this.outputXmlCheck = new CheckBox("Output XML");
        this.triggerTimeList = new ListView<>();
        this.triggerTimeSpinner = new TimeSpinner(LocalTime.MIDNIGHT);
        this.sourceList = new ListView<>();
        this.epgList = new ListView<>();
        this.repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
        this.collisionChecker = new SyncScheduleCollisionChecker(repository);
        this.existingSchedule = existingSchedule;
        this.stage = new Stage();
        // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
        // open.
        stage.initModality(Modality.APPLICATION_MODAL);
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initStageOwner(stage, referenceWindow);
        stage.setTitle(existingSchedule == null ? "Add Sync Schedule" : "Edit Sync Schedule");
        WindowBoundsUtil.configureStage(stage, referenceWindow,
                new WindowBoundsUtil.WindowSizePolicy(0.95, 0.94, 640, 520, true, true));

        sourceList.setItems(FXCollections.observableList(getAvailableSources()));
        sourceList.setPrefHeight(180);
        // Each row's checkbox is bound to the property returned for its item, so ticking a row
        // writes straight into sourceSelectionStates; a source named News with id 3 is labelled
        // "News (#3)".
        sourceList.setCellFactory(CheckBoxListCell.forListView(this::getSourceSelectionState, new StringConverter<>() {
            @Override
            public String toString(Source source) {
                return source == null ? "" : source.getName() + " (#" + source.getSourceId() + ")";
            }

            @Override
            public Source fromString(String string) {
                return null;
            }
        }));

        epgList.setItems(FXCollections.observableList(getAvailableEpgSources()));
        epgList.setPrefHeight(180);
        epgList.setCellFactory(CheckBoxListCell.forListView(this::getEpgSelectionState, new StringConverter<>() {
            @Override
            public String toString(EpgSource source) {
                return source == null ? "" : source.getDisplayName() + " (#" + source.getSourceid() + ")";
            }

            @Override
            public EpgSource fromString(String string) {
                return null;
            }
        }));
        // Must run before loadExistingValues, because setAllSelections and selectSources only
        // change properties already present in the maps.
        initializeSelectionStates(sourceList.getItems(), sourceSelectionStates);
        initializeSelectionStates(epgList.getItems(), epgSelectionStates);
        triggerTimeList.setPrefHeight(140);
        // Shows each time through DISPLAY_TIME_FORMATTER; empty rows get null text so reused cells
        // do not keep an old time.
        triggerTimeList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(LocalTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.format(DISPLAY_TIME_FORMATTER));
            }
        });

        // buildContent sets default check states and disables both lists, and loadExistingValues
        // then overrides them, so swapping these two calls would let the defaults win.
        buildContent();
        loadExistingValues();
    }

    /**
     * Blocks until the stage closes; the Optional is empty after Cancel, after the window's close
     * button, or when no Save succeeded.
     */
    public Optional<SyncSchedule> showAndWait() {
        stage.showAndWait();
        return Optional.ofNullable(result);
    }

    private void buildContent() {
        Label nameLabel = new Label("Schedule Name");
        nameField.setPromptText("Morning Sync");

        Label timesLabel = new Label("Trigger Times");
        triggerTimeSpinner.setPrefWidth(130);

        Button addTimeButton = new Button("Add Time");
        addTimeButton.setOnAction(e -> addTriggerTime());

        Button removeTimeButton = new Button("Remove Selected");
        removeTimeButton.setOnAction(e -> {
            // Copied first because the selected-items list is live and changes while items are
            // being removed.
            var selected = new ArrayList<>(triggerTimeList.getSelectionModel().getSelectedItems());
            triggerTimeList.getItems().removeAll(selected);
        });

        HBox timeEntryRow = new HBox(triggerTimeSpinner, addTimeButton, removeTimeButton);
        timeEntryRow.setSpacing(10);
        timeEntryRow.setAlignment(Pos.CENTER_LEFT);

        // Provisional defaults; loadExistingValues sets these check boxes again for both new and
        // existing schedules.
        syncSourcesCheck.setSelected(true);
        syncEpgsCheck.setSelected(true);
        // setOnAction fires only when the user clicks, not on setSelected, so loadExistingValues
        // sets each list's disabled state itself.
        syncSourcesCheck.setOnAction(e -> sourceList.setDisable(!syncSourcesCheck.isSelected()));
        syncEpgsCheck.setOnAction(e -> epgList.setDisable(!syncEpgsCheck.isSelected()));

        outputM3uCheck.setSelected(true);
        outputXmlCheck.setSelected(true);

        Button selectAllSourcesButton = new Button("Select All");
        selectAllSourcesButton.setOnAction(e -> setAllSelections(sourceSelectionStates, true));

        Button clearAllSourcesButton = new Button("Clear All");
        clearAllSourcesButton.setOnAction(e -> setAllSelections(sourceSelectionStates, false));

        HBox sourceActions = new HBox(8, selectAllSourcesButton, clearAllSourcesButton);
        VBox sourceBox = new VBox(new Label("Sources"), sourceActions, sourceList);
        sourceBox.setSpacing(6);

        Button selectAllEpgsButton = new Button("Select All");
        selectAllEpgsButton.setOnAction(e -> setAllSelections(epgSelectionStates, true));

        Button clearAllEpgsButton = new Button("Clear All");
        clearAllEpgsButton.setOnAction(e -> setAllSelections(epgSelectionStates, false));

        HBox epgActions = new HBox(8, selectAllEpgsButton, clearAllEpgsButton);
        VBox epgBox = new VBox(new Label("EPGs"), epgActions, epgList);
        epgBox.setSpacing(6);

        HBox listsRow = new HBox(sourceBox, epgBox);
        listsRow.setSpacing(16);

        VBox root = new VBox(
                new VBox(nameLabel, nameField),
                enabledCheck,
                new VBox(timesLabel, triggerTimeList, timeEntryRow),
                syncSourcesCheck,
                syncEpgsCheck,
                new VBox(new Label("Outputs"), new HBox(12, outputM3uCheck, outputXmlCheck)),
                listsRow
        );
        root.setSpacing(14);
        root.setPadding(new Insets(16));

        // Lists start disabled and are enabled by loadExistingValues according to the loaded check
        // states.
        sourceList.setDisable(true);
        epgList.setDisable(true);

        Button saveButton = new Button("Save");
        saveButton.setDefaultButton(true);
        // buildSchedule returns null after showing its own error, so the dialog stays open for
        // correction and result stays null.
        saveButton.setOnAction(e -> {
            result = buildSchedule();
            if (result != null) stage.close();
        });

        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(e -> {
            result = null;
            stage.close();
        });

        HBox buttons = new HBox(10, saveButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        // Only the form scrolls; the button row sits outside the scroll pane in the bottom of the
        // BorderPane, so Save and Cancel stay visible.
        ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(root);
        scrollPane.setFitToHeight(false);
        BorderPane outer = new BorderPane();
        outer.setCenter(scrollPane);
        outer.setBottom(buttons);
        BorderPane.setMargin(buttons, new Insets(0, 16, 16, 16));

        Scene scene = new Scene(outer, 820, 680);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        stage.setScene(scene);
    }

    private void loadExistingValues() {
        // A new schedule starts with every action on and every source and EPG ticked, so its id
        // lists come out empty unless the user clears some.
        if (existingSchedule == null) {
            enabledCheck.setSelected(true);
            syncSourcesCheck.setSelected(true);
            syncEpgsCheck.setSelected(true);
            outputM3uCheck.setSelected(true);
            outputXmlCheck.setSelected(true);
            setAllSelections(sourceSelectionStates, true);
            setAllSelections(epgSelectionStates, true);
            sourceList.setDisable(false);
            epgList.setDisable(false);
            return;
        }

        nameField.setText(existingSchedule.name());
        enabledCheck.setSelected(existingSchedule.enabled());
        syncSourcesCheck.setSelected(existingSchedule.syncSources());
        syncEpgsCheck.setSelected(existingSchedule.syncEpgs());
        outputM3uCheck.setSelected(existingSchedule.outputM3U());
        outputXmlCheck.setSelected(existingSchedule.outputXML());

        // setAll replaces the list contents rather than appending to them.
        triggerTimeList.getItems().setAll(existingSchedule.triggerTimes());

        // Ticks only the stored ids; an empty or null stored list ticks everything.
        selectSources(existingSchedule.sourceIds());
        selectEpgs(existingSchedule.epgSourceIds());
        // Enables each list only when its sync action is on, which the check-box handlers would
        // not do for values set in code.
        sourceList.setDisable(!syncSourcesCheck.isSelected());
        epgList.setDisable(!syncEpgsCheck.isSelected());
    }

    private void addTriggerTime() {
        triggerTimeSpinner.commitEditorValue();
        LocalTime time = triggerTimeSpinner.getValue();
        if (time == null) return;
        // Drops seconds and nanoseconds, so 07:05:42 becomes 07:05:00 and the contains check below
        // compares whole minutes.
        time = normalizeTriggerTime(time);
        if (time == null) return;

        if (!triggerTimeList.getItems().contains(time)) {
            // The candidate is compared with a copy of the current times, which does not yet
            // contain it; hasCollision has already shown the error when it returns true.
            if (!hasCollision(time, new ArrayList<>(triggerTimeList.getItems()))) {
                triggerTimeList.getItems().add(time);
            }
        } else {
            showError("That time already exists in this schedule.");
        }
    }

    /**
     * Truncates to the minute; null stays null.
     */
    private LocalTime normalizeTriggerTime(LocalTime time) {
        if (time == null) return null;
        return time.withSecond(0).withNano(0);
    }

    /**
     * Clears every source checkbox, then ticks those whose id is in sourceIds; with ids [2, 5] and
     * listed sources 1, 2, 3 only 2 ends up ticked and 5 is ignored, while a null or empty list
     * ticks all of them.
     */
    private void selectSources(List<Integer> sourceIds) {
        setAllSelections(sourceSelectionStates, false);
        if (sourceIds == null || sourceIds.isEmpty()) {
            setAllSelections(sourceSelectionStates, true);
            return;
        }

        for (Source source : sourceList.getItems()) {
            BooleanProperty selected = sourceSelectionStates.get(source.getSourceId());
            if (selected != null) {
                selected.set(sourceIds.contains(source.getSourceId()));
            }
        }
    }

    /**
     * Same rule as selectSources for EPG checkboxes, using getSourceid.
     */
    private void selectEpgs(List<Integer> epgIds) {
        setAllSelections(epgSelectionStates, false);
        if (epgIds == null || epgIds.isEmpty()) {
            setAllSelections(epgSelectionStates, true);
            return;
        }

        for (EpgSource source : epgList.getItems()) {
            BooleanProperty selected = epgSelectionStates.get(source.getSourceid());
            if (selected != null) {
                selected.set(epgIds.contains(source.getSourceid()));
            }
        }
    }

    /**
     * Checks one new time against the other schedules through the checker, passing this schedule's
     * times without the candidate; the first collision found is shown as an alert and the method
     * returns true.
     */
    private boolean hasCollision(LocalTime candidateTime, List<LocalTime> proposedTimes) {
        int scheduleId = existingSchedule == null ? 0 : existingSchedule.id();
        // A blank or absent name is shown as "this schedule" in the message.
        String currentScheduleName = existingSchedule == null || existingSchedule.name().isBlank()
                ? "this schedule"
                : existingSchedule.name();

        return collisionChecker.findCollision(scheduleId, candidateTime, proposedTimes)
                .map(collision -> {
                    showError(collision.toMessage(currentScheduleName));
                    return true;
                })
                .orElse(false);
    }

    /**
     * Checks every time in the list against the other schedules, each paired with the rest of this
     * schedule's times; it stops and alerts on the first collision found.
     */
    private boolean hasCollision(List<LocalTime> triggerTimes) {
        int scheduleId = existingSchedule == null ? 0 : existingSchedule.id();
        String currentScheduleName = existingSchedule == null || existingSchedule.name().isBlank()
                ? "this schedule"
                : existingSchedule.name();

        // For [06:00, 12:00, 18:00] the pass at index 1 checks 12:00 against [06:00, 18:00];
        // remove(i) drops by index, so duplicates elsewhere in the list stay.
        for (int i = 0; i < triggerTimes.size(); i++) {
            LocalTime candidateTime = triggerTimes.get(i);
            ArrayList<LocalTime> comparisonTimes = new ArrayList<>(triggerTimes);
            comparisonTimes.remove(i);

            Optional<SyncScheduleCollisionChecker.SyncScheduleCollision> collision =
                    collisionChecker.findCollision(scheduleId, candidateTime, comparisonTimes);

            if (collision.isPresent()) {
                showError(collision.get().toMessage(currentScheduleName));
                return true;
            }
        }

        return false;
    }

    /**
     * Validates in order name, trigger times, collisions, then at least one action, and returns
     * null after showing the first failure, or returns the new schedule.
     */
    private SyncSchedule buildSchedule() {
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        if (name.isEmpty()) {
            showError("Schedule name is required.");
            return null;
        }

        // The LinkedHashSet drops duplicates, nulls are removed and the rest sorted ascending, so
        // [18:00, 06:00, 18:00] becomes [06:00, 18:00].
        ArrayList<LocalTime> triggerTimes = new ArrayList<>(new LinkedHashSet<>(triggerTimeList.getItems()));
        triggerTimes.removeIf(time -> time == null);
        triggerTimes.sort(LocalTime::compareTo);

        if (triggerTimes.isEmpty()) {
            showError("At least one trigger time is required.");
            return null;
        }

        // Rechecks the whole list at save time, since other schedules can conflict with times
        // added earlier.
        if (hasCollision(triggerTimes)) {
            return null;
        }

        boolean syncSources = syncSourcesCheck.isSelected();
        boolean syncEpgs = syncEpgsCheck.isSelected();
        boolean outputM3U = outputM3uCheck.isSelected();
        boolean outputXML = outputXmlCheck.isSelected();

        // Rejected only when all four actions are off.
        if (!syncSources && !syncEpgs && !outputM3U && !outputXML) {
            showError("Select at least one sync or output action.");
            return null;
        }

        // Id lists are gathered even when their sync action is off, so the stored selection
        // survives a later re-enable.
        ArrayList<Integer> sourceIds = getSelectedSourceIds();
        ArrayList<Integer> epgIds = getSelectedEpgIds();

        // A new schedule keeps id 0; the trimmed name fills both the second and the last
        // parameter.
        return new SyncSchedule(
                existingSchedule == null ? 0 : existingSchedule.id(),
                name,
                enabledCheck.isSelected(),
                triggerTimes,
                syncSources,
                sourceIds,
                syncEpgs,
                epgIds,
                outputM3U,
                outputXML,
                name
        );
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(stage);
        // The title comes from a TextFormatter key, while the header text is fixed.
        alert.setTitle(new TextFormatter().format("dialogs.confirmAction"));
        alert.setHeaderText("Invalid Sync Schedule");
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Blocks until the user dismisses the alert, so validation resumes only afterwards.
        alert.showAndWait();
    }

    /**
     * Merges the source manager's sources with the database's by id; the manager's object wins and
     * database rows only add missing ids, and either side is skipped when null, so manager {1, 3}
     * plus database {1, 2} yields [1 from manager, 2 from database, 3].
     */
    private ArrayList<Source> getAvailableSources() {
        LinkedHashMap<Integer, Source> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getSourceManager() != null) {
            for (Source source : IPTVBoss.getSourceManager().getSources()) {
                sourcesById.put(source.getSourceId(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null) {
            for (Source source : IPTVBoss.getDatabase().getSources()) {
                sourcesById.putIfAbsent(source.getSourceId(), source);
            }
        }

        ArrayList<Source> sources = new ArrayList<>(sourcesById.values());
        // Sorted by id, so rows and the id lists built from them follow ascending id order.
        sources.sort((a, b) -> Integer.compare(a.getSourceId(), b.getSourceId()));
        return sources;
    }

    /**
     * Merges EPG sources from the EPG manager and the database by id, sorted ascending by
     * getSourceid.
     */
    private ArrayList<EpgSource> getAvailableEpgSources() {
        LinkedHashMap<Integer, EpgSource> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getEpgManger() != null) {
            for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                sourcesById.put(source.getSourceid(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null) {
            // Database entries only fill in ids the EPG manager did not provide.
            for (EpgSource source : IPTVBoss.getDatabase().getOldEpgSources()) {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
            for (EpgSource source : IPTVBoss.getDatabase().getEpgSources()) {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
        }

        ArrayList<EpgSource> sources = new ArrayList<>(sourcesById.values());
        sources.sort((a, b) -> Integer.compare(a.getSourceid(), b.getSourceid()));
        return sources;
    }

    /**
     * Empty cells get a throwaway unchecked property that is not stored; real items share one
     * stored property per id, so a cell and the map always hold the same state.
     */
    private BooleanProperty getSourceSelectionState(Source source) {
        if (source == null) {
            return new SimpleBooleanProperty(false);
        }
        return sourceSelectionStates.computeIfAbsent(source.getSourceId(), ignored -> new SimpleBooleanProperty(false));
    }

    private BooleanProperty getEpgSelectionState(EpgSource epgSource) {
        if (epgSource == null) {
            return new SimpleBooleanProperty(false);
        }
        return epgSelectionStates.computeIfAbsent(epgSource.getSourceid(), ignored -> new SimpleBooleanProperty(false));
    }

    /**
     * Changes only properties already in the map; bound checkboxes update at once.
     */
    private void setAllSelections(Map<Integer, BooleanProperty> selectionStates, boolean selected) {
        for (BooleanProperty state : selectionStates.values()) {
            state.set(selected);
        }
    }

    /**
     * Creates an unchecked property for each Source or EpgSource id that has none yet; other item
     * types are ignored and existing entries are kept.
     */
    private <T> void initializeSelectionStates(List<T> items, Map<Integer, BooleanProperty> selectionStates) {
        if (items == null || selectionStates == null) {
            return;
        }

        for (T item : items) {
            if (item instanceof Source source) {
                selectionStates.computeIfAbsent(source.getSourceId(),
                        ignored -> new SimpleBooleanProperty(false));
            } else if (item instanceof EpgSource epgSource) {
                selectionStates.computeIfAbsent(epgSource.getSourceid(),
                        ignored -> new SimpleBooleanProperty(false));
            }
        }
    }

    /**
     * Returns ticked source ids in list order, or an empty list when every listed source is
     * ticked; with three sources all ticked the result is [], with sources 1 and 3 ticked it is
     * [1, 3].
     */
    private ArrayList<Integer> getSelectedSourceIds() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (Source source : sourceList.getItems()) {
            BooleanProperty state = sourceSelectionStates.get(source.getSourceId());
            if (state != null && state.get()) {
                selected.add(source.getSourceId());
            }
        }
        if (selected.size() == sourceList.getItems().size()) {
            return new ArrayList<>();
        }
        return selected;
    }

    /**
     * Same rule as getSelectedSourceIds for EPG sources.
     */
    private ArrayList<Integer> getSelectedEpgIds() {
        ArrayList<Integer> selected = new ArrayList<>();
        for (EpgSource epgSource : epgList.getItems()) {
            BooleanProperty state = epgSelectionStates.get(epgSource.getSourceid());
            if (state != null && state.get()) {
                selected.add(epgSource.getSourceid());
            }
        }
        if (selected.size() == epgList.getItems().size()) {
            return new ArrayList<>();
        }
        return selected;
    }
}

/*
 * Shows a modal window for managing saved sync schedules, with a run-history table below it. A
 * second constructor argument can also mirror the enabled schedules into the operating-system
 * scheduler. The constructor builds the UI, loads the schedules and blocks in showAndWait until
 * the window closes. Every add, edit or delete goes through the repository, then reloads the table
 * and the history filters, then pushes to the system scheduler if that is turned on. Two boolean
 * flags stop the code's own changes to the filter combo and the scheduler checkbox from
 * re-triggering their listeners.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Stage-hosted schedule CRUD panel.
 */
public class SyncScheduleManagerDialog {
    private static final DateTimeFormatter DISPLAY_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * The history table only shows runs that started within this window of 10 days, which is
     * 864,000,000 ms before the moment each refresh runs.
     */
    private static final long HISTORY_WINDOW_MILLIS = Duration.ofDays(10).toMillis();

    private final Stage stage = new Stage();
    private final SyncScheduleRepository repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
    private final SyncRunHistoryRepository historyRepository = new SyncRunHistoryRepository(IPTVBoss.getDatabase());
    private final SchedulingUtil schedulingUtil;
    /**
     * When false, the checkbox and the Apply button are left out of the layout, and no save or
     * delete touches the system scheduler.
     */
    private final boolean updatePlatformSchedule;

    private final CheckBox enableSystemSchedulerCheck = new CheckBox("Enable System Scheduler");
    private final TableView<SyncSchedule> scheduleTable = new TableView<>();
    private final TableView<SyncRunHistory> historyTable = new TableView<>();
    private final ComboBox<HistoryFilterOption> historyFilterCombo = new ComboBox<>();
    /**
     * Set while handleSystemSchedulerToggle runs, so that reverting the checkbox after a failure
     * does not fire the toggle logic a second time.
     */
    private boolean syncingSystemSchedulerSelection;
    /**
     * Set while the code itself changes the history filter combo. While it is set, the combo's
     * value listener and the schedule-selection listener do nothing, and the caller refreshes the
     * history table itself.
     */
    private boolean syncingHistoryFilterSelection;

    public SyncScheduleManagerDialog() {
        this(IPTVBoss.getSchedulingUtil(), true);
    }

    public SyncScheduleManagerDialog(SchedulingUtil schedulingUtil) {
        this(schedulingUtil, true);
    }

    /**
     * Because showAndWait is called at the end, constructing this object blocks until the user
     * closes the window.
     */
    public SyncScheduleManagerDialog(SchedulingUtil schedulingUtil, boolean updatePlatformSchedule) {
        this.schedulingUtil = schedulingUtil;
        this.updatePlatformSchedule = updatePlatformSchedule;
        if (this.updatePlatformSchedule && this.schedulingUtil != null) {
            this.schedulingUtil.getCurrentSchedule();
            // The checkbox is seeded from the scheduler's current state before its listener is
            // attached, so this initial setSelected does not push or delete a system schedule.
            this.enableSystemSchedulerCheck.setSelected(this.schedulingUtil.isScheduleExists());
            this.enableSystemSchedulerCheck.selectedProperty().addListener((obs, wasSelected, isSelected) -> handleSystemSchedulerToggle(Boolean.TRUE.equals(isSelected)));
        }
        this.stage.initModality(Modality.APPLICATION_MODAL);
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initStageOwner(this.stage, referenceWindow);
        IPTVBoss.ensureLegacySyncScheduleMigration();
        this.stage.setTitle(new TextFormatter().format("dialogs.scheduleSettings"));
        WindowBoundsUtil.configureStage(this.stage, referenceWindow, new WindowBoundsUtil.WindowSizePolicy(
            0.98,
            0.95,
            900,
            560,
            true,
            true
        ));
        Scene scene = new Scene(buildRoot(), 1520, 860);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        this.stage.setScene(scene);
        // Loads the schedules, filter options and history before showing, so the window never
        // opens empty.
        refreshSchedules();
        this.stage.showAndWait();
    }

    /**
     * Builds the layout: a header, the schedule table with the history section below it, and a
     * right-aligned button row. The scheduler checkbox and the Apply button appear only when
     * updatePlatformSchedule is true.
     */
    private BorderPane buildRoot() {
        scheduleTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        scheduleTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        TableColumn<SyncSchedule, String> nameColumn = new TableColumn<>("Name");
        nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue() == null ? "" : cell.getValue().name()));

        TableColumn<SyncSchedule, String> timeColumn = new TableColumn<>("Times");
        timeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatTimes(cell.getValue())));

        TableColumn<SyncSchedule, String> actionsColumn = new TableColumn<>("Run");
        actionsColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatActions(cell.getValue())));

        TableColumn<SyncSchedule, String> enabledColumn = new TableColumn<>("Enabled");
        enabledColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue() != null && cell.getValue().enabled() ? "Yes" : "No"));

        TableColumn<SyncSchedule, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatStatus(cell.getValue())));

        TableColumn<SyncSchedule, String> lastStartedColumn = new TableColumn<>("Last Started");
        lastStartedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatStartedAt(cell.getValue())));

        TableColumn<SyncSchedule, String> lastCompletedColumn = new TableColumn<>("Last Completed");
        lastCompletedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatEpochMillis(cell.getValue() == null ? null : cell.getValue().lastCompletedAt())));

        TableColumn<SyncSchedule, String> lastSuccessColumn = new TableColumn<>("Last Success");
        lastSuccessColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatEpochMillis(cell.getValue() == null ? null : cell.getValue().lastSuccessAt())));

        scheduleTable.getColumns().addAll(nameColumn, timeColumn, actionsColumn, enabledColumn, statusColumn, lastStartedColumn, lastCompletedColumn, lastSuccessColumn);
        // Each row opens the editor on a double-click. The isEmpty check skips the filler rows
        // below the last schedule, which have no item.
        scheduleTable.setRowFactory(tableView -> {
            TableRow<SyncSchedule> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    editSchedule(row.getItem());
                }
            });
            return row;
        });
        // Selecting a schedule moves the history filter to that schedule's option, or to All Runs
        // when the selection is cleared.
        scheduleTable.getSelectionModel().selectedItemProperty().addListener((obs, wasSelected, isSelected) -> {
            if (!syncingHistoryFilterSelection) {
                selectHistoryFilterForSchedule(isSelected);
            }
        });

        Button addButton = new Button("Add");
        addButton.setOnAction(event -> addSchedule());

        Button editButton = new Button("Edit");
        // Edit, Delete and Run Selected are bound to the selection, so their handlers normally see
        // a non-null item. The handlers still check for null.
        editButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        editButton.setOnAction(event -> editSelectedSchedule());

        Button deleteButton = new Button("Delete");
        deleteButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        deleteButton.setOnAction(event -> deleteSelectedSchedule());

        Button runButton = new Button("Run Selected");
        runButton.disableProperty().bind(scheduleTable.getSelectionModel().selectedItemProperty().isNull());
        runButton.setOnAction(event -> runSelectedSchedule());

        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> refreshSchedules());

        Button closeButton = new Button("Close");
        closeButton.setOnAction(event -> stage.close());

        HBox buttonRow = updatePlatformSchedule
                ? new HBox(10, addButton, editButton, deleteButton, runButton, refreshButton, createApplyButton(), closeButton)
                : new HBox(10, addButton, editButton, deleteButton, runButton, refreshButton, closeButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        VBox top = updatePlatformSchedule
                ? new VBox(new Label("Current sync schedules. Each run can target specific sources, EPGs, and output types."),
                new VBox(4, enableSystemSchedulerCheck, new Label("When enabled, changes are pushed to the system scheduler automatically.")))
                : new VBox(new Label("Current sync schedules. Each run can target specific sources, EPGs, and output types."));
        top.setSpacing(6);
        top.setPadding(new Insets(16, 16, 10, 16));

        VBox center = new VBox(12, scheduleTable, buildHistorySection());
        VBox.setVgrow(scheduleTable, Priority.ALWAYS);
        VBox.setVgrow(historyTable, Priority.ALWAYS);
        center.setPadding(new Insets(0, 16, 0, 16));

        BorderPane root = new BorderPane();
        root.setTop(top);
        root.setCenter(center);
        root.setBottom(buttonRow);
        BorderPane.setMargin(buttonRow, new Insets(10, 16, 16, 16));

        return root;
    }

    /**
     * The button is enabled only while a scheduler exists and the checkbox is ticked. The binding
     * only watches the checkbox, which is enough because schedulingUtil is final.
     */
    private Button createApplyButton() {
        Button applyButton = new Button("Apply System Schedule");
        applyButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> this.schedulingUtil == null || !enableSystemSchedulerCheck.isSelected(),
                enableSystemSchedulerCheck.selectedProperty()
        ));
        applyButton.setOnAction(event -> syncPlatformScheduleSelection());
        return applyButton;
    }

    /**
     * Reloads everything in a fixed order: the table items, then the filter options built from the
     * same list, then the history table with whichever filter is left selected.
     */
    private void refreshSchedules() {
        List<SyncSchedule> schedules = repository.getAll();
        scheduleTable.setItems(FXCollections.observableList(new ArrayList<>(schedules)));
        refreshHistoryFilters(schedules);
        refreshHistoryTable();
    }

    /**
     * Rebuilds the filter options as All Runs, then Manual Runs, then one entry per non-null
     * schedule. It then tries to reselect the option that was selected before the rebuild.
     */
    private void refreshHistoryFilters(List<SyncSchedule> schedules) {
        syncingHistoryFilterSelection = true;
        try {
            // The previous selection is captured before the items are cleared, because clearing
            // them can change the selection.
            HistoryFilterOption selected = historyFilterCombo.getSelectionModel().getSelectedItem();
            historyFilterCombo.getItems().clear();
            historyFilterCombo.getItems().add(HistoryFilterOption.allRunsOption());
            historyFilterCombo.getItems().add(HistoryFilterOption.manualRunsOption());
            if (schedules != null) {
                for (SyncSchedule schedule : schedules) {
                    if (schedule == null) {
                        continue;
                    }
                    historyFilterCombo.getItems().add(HistoryFilterOption.schedule(schedule.id(), schedule.name()));
                }
            }
            // Record equality compares all four components, including the label. So a schedule
            // that was renamed or deleted no longer matches its old option, and the code falls
            // through to the next branch.
            if (selected != null && historyFilterCombo.getItems().contains(selected)) {
                historyFilterCombo.getSelectionModel().select(selected);
            } else if (historyFilterCombo.getSelectionModel().getSelectedItem() == null && !historyFilterCombo.getItems().isEmpty()) {
                historyFilterCombo.getSelectionModel().selectFirst();
            }
        } finally {
            syncingHistoryFilterSelection = false;
        }
    }

    /**
     * Turns the selected filter into repository arguments. All Runs and a null filter give
     * (cutoff, null, false), Manual Runs gives (cutoff, null, true), and a schedule option gives
     * (cutoff, its id, false).
     */
    private void refreshHistoryTable() {
        HistoryFilterOption filter = historyFilterCombo.getSelectionModel().getSelectedItem();
        long cutoff = System.currentTimeMillis() - HISTORY_WINDOW_MILLIS;
        Integer scheduleId = filter == null || filter.allRuns() || filter.manualRuns() ? null : filter.scheduleId();
        boolean manualOnly = filter != null && filter.manualRuns();
        List<SyncRunHistory> history = historyRepository.findRecent(cutoff, scheduleId, manualOnly);
        historyTable.setItems(FXCollections.observableList(new ArrayList<>(history)));
    }

    /**
     * Finds the option whose scheduleId matches the schedule's id, skipping the All Runs and
     * Manual Runs entries. If none matches, or the schedule is null, it selects All Runs.
     */
    private void selectHistoryFilterForSchedule(SyncSchedule schedule) {
        syncingHistoryFilterSelection = true;
        try {
            if (schedule == null) {
                // A freshly built All Runs record equals the one already in the list, because
                // records compare by value, so it can be used for selection.
                historyFilterCombo.getSelectionModel().select(HistoryFilterOption.allRunsOption());
                return;
            }
            for (HistoryFilterOption option : historyFilterCombo.getItems()) {
                if (option == null || option.allRuns() || option.manualRuns()) {
                    continue;
                }
                if (option.scheduleId() == schedule.id()) {
                    historyFilterCombo.getSelectionModel().select(option);
                    return;
                }
            }
            historyFilterCombo.getSelectionModel().select(HistoryFilterOption.allRunsOption());
        } finally {
            syncingHistoryFilterSelection = false;
            refreshHistoryTable();
        }
    }

    /**
     * Starts a manual run of the selected schedule without the GUI, and shows a loading message
     * naming the schedule.
     */
    private void runSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) {
            return;
        }
        NoGuiSyncContext context = NoGuiSyncContext.manualFromSchedule(schedule);
        IPTVBoss.displayingLoadingMessage("Starting manual run for schedule: " + schedule.name());
        IPTVBoss.startNoGui(context);
    }

    private VBox buildHistorySection() {
        configureHistoryTable();

        Label historyTitle = new Label("Run History");
        Label historyHelp = new Label("Showing the last 10 days. Select a schedule to filter, or choose All Runs / Manual Runs.");
        // Reloads the history whenever the user changes the filter. Changes made by the code
        // itself are ignored here, because the code that makes them refreshes the table on its
        // own.
        historyFilterCombo.valueProperty().addListener((obs, wasSelected, isSelected) -> {
            if (syncingHistoryFilterSelection) {
                return;
            }
            refreshHistoryTable();
        });
        Button historyRefreshButton = new Button("Refresh History");
        historyRefreshButton.setOnAction(event -> refreshHistoryTable());

        HBox historyControls = new HBox(10, new Label("Filter:"), historyFilterCombo, historyRefreshButton);
        historyControls.setAlignment(Pos.CENTER_LEFT);

        VBox historySection = new VBox(8, historyTitle, historyHelp, historyControls, historyTable);
        historySection.setPadding(new Insets(0, 16, 0, 16));
        historySection.setFillWidth(true);
        return historySection;
    }

    private void configureHistoryTable() {
        // The early return keeps columns from being added twice if this method is called again.
        if (!historyTable.getColumns().isEmpty()) {
            return;
        }
        historyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        historyTable.setPlaceholder(new Label("Select a schedule or choose a filter to view recent runs."));

        TableColumn<SyncRunHistory, String> startedColumn = new TableColumn<>("Started");
        startedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryTimestamp(cell.getValue() == null ? null : cell.getValue().startedAt())));

        TableColumn<SyncRunHistory, String> durationColumn = new TableColumn<>("Duration");
        durationColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryDuration(cell.getValue())));

        TableColumn<SyncRunHistory, String> scheduleColumn = new TableColumn<>("Schedule");
        scheduleColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistorySchedule(cell.getValue())));

        TableColumn<SyncRunHistory, String> deviceColumn = new TableColumn<>("Device");
        deviceColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryDevice(cell.getValue())));

        TableColumn<SyncRunHistory, String> statusColumn = new TableColumn<>("Status");
        statusColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(prettifyStatus(cell.getValue() == null ? null : cell.getValue().status())));

        TableColumn<SyncRunHistory, String> scopeColumn = new TableColumn<>("Scope");
        scopeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(formatHistoryScope(cell.getValue())));

        historyTable.getColumns().addAll(startedColumn, durationColumn, scheduleColumn, deviceColumn, statusColumn, scopeColumn);
    }

    /**
     * Opens the editor with no existing schedule. Nothing happens if the user cancels. If saving
     * throws IllegalStateException, an error alert shows instead, and the table and system
     * scheduler are left as they were.
     */
    private void addSchedule() {
        SyncScheduleEditorDialog editor = new SyncScheduleEditorDialog(null);
        editor.showAndWait().ifPresent(schedule -> {
            try {
                repository.save(schedule);
                refreshSchedules();
                syncPlatformScheduleIfEnabled();
            } catch (IllegalStateException e) {
                showSaveError(e.getMessage());
            }
        });
    }

    private void editSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule != null) {
            editSchedule(schedule);
        }
    }

    /**
     * Same flow as addSchedule but starting from an existing schedule. The table is refreshed and
     * the scheduler pushed only after repository.save returns normally.
     */
    private void editSchedule(SyncSchedule schedule) {
        SyncScheduleEditorDialog editor = new SyncScheduleEditorDialog(schedule);
        editor.showAndWait().ifPresent(updated -> {
            try {
                repository.save(updated);
                refreshSchedules();
                syncPlatformScheduleIfEnabled();
            } catch (IllegalStateException e) {
                showSaveError(e.getMessage());
            }
        });
    }

    /**
     * Asks for confirmation before deleting the schedule by id. After a delete, the system
     * scheduler is rebuilt from the remaining enabled schedules when scheduler sync is on.
     */
    private void deleteSelectedSchedule() {
        SyncSchedule schedule = scheduleTable.getSelectionModel().getSelectedItem();
        if (schedule == null) {
            return;
        }
        new ConfirmAction(
                "Delete Sync Schedule",
                "Delete schedule '" + schedule.name() + "'?",
                () -> {
                    repository.delete(schedule.id());
                    refreshSchedules();
                    syncPlatformScheduleIfEnabled();
                },
                "Error Deleting Sync Schedule",
                false
        );
    }

    /**
     * Pushes to the system scheduler only when this dialog manages it, a scheduler exists and the
     * checkbox is ticked.
     */
    private void syncPlatformScheduleIfEnabled() {
        if (!isPlatformScheduleSyncEnabled()) {
            return;
        }
        syncPlatformScheduleSelection();
    }

    private boolean isPlatformScheduleSyncEnabled() {
        return updatePlatformSchedule && schedulingUtil != null && enableSystemSchedulerCheck.isSelected();
    }

    private void applyOperatingSystemSchedule() {
        if (schedulingUtil == null) {
            return;
        }
        String joinedTimes = buildPlatformScheduleTimes(repository.getEnabled());
        boolean success = applyOperatingSystemSchedule(joinedTimes);
        if (!success) {
            showSchedulerChangeWarning();
            return;
        }
        showSystemScheduleSyncedConfirmation();
    }

    /**
     * Reacts to the user ticking or unticking the checkbox. Ticking writes the enabled schedules
     * to the system scheduler, and unticking deletes the system schedule.
     */
    private void handleSystemSchedulerToggle(boolean enabled) {
        if (syncingSystemSchedulerSelection || schedulingUtil == null || !updatePlatformSchedule) {
            return;
        }
        syncingSystemSchedulerSelection = true;
        try {
            boolean success = enabled ? syncPlatformScheduleSelection() : clearPlatformScheduleSelection();
            if (!success) {
                // On failure, the checkbox goes back to its old state. That call re-enters this
                // method through the listener, and the guard flag makes the inner call return at
                // once.
                enableSystemSchedulerCheck.setSelected(!enabled);
            }
        } finally {
            syncingSystemSchedulerSelection = false;
        }
    }

    /**
     * Requires a non-null schedulingUtil, which every caller checks first. It shows a warning and
     * returns false on failure. On success it reloads the scheduler's current state and shows a
     * confirmation.
     */
    private boolean syncPlatformScheduleSelection() {
        String joinedTimes = buildPlatformScheduleTimes(repository.getEnabled());
        if (!applyOperatingSystemSchedule(joinedTimes)) {
            showSchedulerChangeWarning();
            return false;
        }
        schedulingUtil.getCurrentSchedule();
        showSystemScheduleSyncedConfirmation();
        return true;
    }

    /**
     * Deletes the system schedule whatever the saved schedules contain, then reloads the scheduler
     * state and confirms. Like the sync method, it expects schedulingUtil to be non-null.
     */
    private boolean clearPlatformScheduleSelection() {
        if (!schedulingUtil.deleteSchedule()) {
            showSchedulerChangeWarning();
            return false;
        }
        schedulingUtil.getCurrentSchedule();
        showSystemScheduleRemovedConfirmation();
        return true;
    }

    /**
     * If no enabled schedule has a trigger time, the joined string is empty and the system
     * schedule is deleted instead of created.
     */
    private boolean applyOperatingSystemSchedule(String joinedTimes) {
        if (joinedTimes.isBlank()) {
            return schedulingUtil.deleteSchedule();
        }
        return schedulingUtil.createSchedule(joinedTimes);
    }

    /**
     * Collects every non-null trigger time from the enabled schedules as HH:mm:ss with seconds
     * zeroed. Duplicates are removed, keeping first-seen order. For example, 06:30:15 and 18:00 in
     * one schedule plus 06:30 in another give "06:30:00,18:00:00". A null or empty list gives "".
     */
    static String buildPlatformScheduleTimes(List<SyncSchedule> schedules) {
        if (schedules == null || schedules.isEmpty()) {
            return "";
        }
        ArrayList<String> times = new ArrayList<>();
        for (SyncSchedule schedule : schedules) {
            if (schedule == null) {
                continue;
            }
            for (LocalTime time : schedule.triggerTimes()) {
                if (time == null) {
                    continue;
                }
                times.add(time.withSecond(0).withNano(0).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            }
        }
        return String.join(",", times.stream().distinct().collect(Collectors.toList()));
    }

    /**
     * Shows trigger times as HH:mm joined by commas, so 06:05:30 and 18:00 display as "06:05,
     * 18:00". A schedule with no times shows "-".
     */
    private String formatTimes(SyncSchedule schedule) {
        if (schedule == null || schedule.triggerTimes().isEmpty()) {
            return "-";
        }
        return schedule.triggerTimes().stream()
                .map(time -> time.withSecond(0).withNano(0).format(DISPLAY_TIME_FORMATTER))
                .collect(Collectors.joining(", "));
    }

    /**
     * Prefers the epoch-millis start time. Only when it is null does it fall back to the older
     * LocalDateTime field.
     */
    private String formatStartedAt(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        if (schedule.lastStartedAt() != null) {
            return formatEpochMillis(schedule.lastStartedAt());
        }
        return formatLegacyDateTime(schedule.lastTriggeredAt());
    }

    /**
     * The time utility reports "N/A" for a missing value. That is mapped to "-" so every empty
     * cell in both tables reads the same.
     */
    private String formatEpochMillis(Long value) {
        String formatted = MetadataTimeUtil.formatEpochMillisForDisplay(value, MetadataTimeUtil.resolveDisplayZone());
        return "N/A".equals(formatted) ? "-" : formatted;
    }

    /**
     * The older LocalDateTime value has no zone. It is read in the zone the time utility gives for
     * legacy values, then turned into epoch millis and formatted like the newer timestamps.
     */
    private String formatLegacyDateTime(LocalDateTime value) {
        if (value == null) {
            return "-";
        }
        long epochMillis = value.atZone(MetadataTimeUtil.legacyLocalDateTimeZone()).toInstant().toEpochMilli();
        return formatEpochMillis(epochMillis);
    }

    /**
     * A schedule with no recorded status but a legacy trigger time shows "Legacy". Otherwise the
     * status is prettified.
     */
    private String formatStatus(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        String status = schedule.lastStatus();
        if ((status == null || status.isBlank()) && schedule.lastTriggeredAt() != null) {
            return "Legacy";
        }
        return prettifyStatus(status);
    }

    /**
     * Splits on underscores and title-cases each non-blank part, so "COMPLETED_WITH_ERRORS"
     * becomes "Completed With Errors". A value made only of underscores leaves no words and shows
     * "-".
     */
    private String prettifyStatus(String status) {
        if (status == null || status.isBlank()) {
            return "-";
        }
        ArrayList<String> words = new ArrayList<>();
        for (String part : status.trim().split("_")) {
            if (part.isBlank()) {
                continue;
            }
            words.add(part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase());
        }
        return words.isEmpty() ? "-" : String.join(" ", words);
    }

    private String formatHistoryTimestamp(Long value) {
        return formatEpochMillis(value);
    }

    /**
     * Uses the stored schedule name when there is one. Without a name or id, the run is labelled
     * "Manual" or "Ad hoc" by its manual flag. Otherwise it falls back to "Schedule #" and the id.
     */
    private String formatHistorySchedule(SyncRunHistory history) {
        if (history == null) {
            return "-";
        }
        if (history.scheduleName() != null && !history.scheduleName().isBlank()) {
            return history.scheduleName();
        }
        if (history.scheduleId() == null) {
            return history.isManualRun() ? "Manual" : "Ad hoc";
        }
        return "Schedule #" + history.scheduleId();
    }

    private String formatHistoryDevice(SyncRunHistory history) {
        if (history == null || history.deviceId() == null || history.deviceId().isBlank()) {
            return "-";
        }
        return history.deviceId();
    }

    /**
     * A run with a start but no completion shows "Running". For example, 3,725,000 ms is 3725 s,
     * which is 62 min and 1 h, giving "1h 2m". 125,000 ms gives "2m 5s". A completion before the
     * start is clamped to "0s".
     */
    private String formatHistoryDuration(SyncRunHistory history) {
        if (history == null || history.startedAt() == null) {
            return "-";
        }
        Long completedAt = history.completedAt();
        if (completedAt == null) {
            return "Running";
        }
        long durationMillis = Math.max(0L, completedAt - history.startedAt());
        long seconds = durationMillis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        if (hours > 0L) {
            return hours + "h " + (minutes % 60L) + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + (seconds % 60L) + "s";
        }
        return seconds + "s";
    }

    /**
     * Lists the parts the run covered, then the source and EPG counts in success/failed/skipped
     * order. For example, sources plus M3U with counts 5, 1, 0 and 0, 0, 0 gives "Sources, M3U | S
     * 5/1/0 | E 0/0/0".
     */
    private String formatHistoryScope(SyncRunHistory history) {
        if (history == null) {
            return "-";
        }
        ArrayList<String> parts = new ArrayList<>();
        if (history.syncSources()) {
            parts.add("Sources");
        }
        if (history.syncEpgs()) {
            parts.add("EPGs");
        }
        if (history.outputM3U()) {
            parts.add("M3U");
        }
        if (history.outputXML()) {
            parts.add("XML");
        }
        if (parts.isEmpty()) {
            parts.add("No Output");
        }
        String scope = String.join(", ", parts);
        String counts = "S " + history.sourceSuccessCount() + "/" + history.sourceFailedCount() + "/" + history.sourceSkippedCount()
                + " | E " + history.epgSuccessCount() + "/" + history.epgFailedCount() + "/" + history.epgSkippedCount();
        return scope + " | " + counts;
    }

    /**
     * An empty id list means every source or EPG. For example, syncSources with ids 3 and 7 plus
     * outputXML gives "Sources: 3,7 | XML". With no flags set, the schedule shows "Full Sync".
     */
    private String formatActions(SyncSchedule schedule) {
        if (schedule == null) {
            return "-";
        }
        ArrayList<String> parts = new ArrayList<>();
        if (schedule.syncSources()) {
            parts.add(schedule.sourceIds().isEmpty()
                    ? "Sources: all"
                    : "Sources: " + schedule.sourceIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (schedule.syncEpgs()) {
            parts.add(schedule.epgSourceIds().isEmpty()
                    ? "EPGs: all"
                    : "EPGs: " + schedule.epgSourceIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (schedule.outputM3U()) {
            parts.add("M3U");
        }
        if (schedule.outputXML()) {
            parts.add("XML");
        }
        return parts.isEmpty() ? "Full Sync" : String.join(" | ", parts);
    }

    /**
     * Shows the exception message from a failed save. If that message is null or blank, a generic
     * sentence is shown instead.
     */
    private void showSaveError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(stage);
        alert.setTitle("Sync Schedules");
        alert.setHeaderText("Could not save schedule");
        alert.setContentText(message == null || message.isBlank() ? "The schedule could not be saved." : message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    private void showSystemScheduleSyncedConfirmation() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("System Schedule Synced");
        alert.setContentText("The system scheduler has been updated to match the saved sync schedules.");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    private void showSystemScheduleRemovedConfirmation() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("System Schedule Disabled");
        alert.setContentText("The system scheduler has been removed.");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    /**
     * Adds the scheduler's last operation message as a reason, two line breaks below the main
     * text. The reason is left out if there is no scheduler or no message.
     */
    private void showSchedulerChangeWarning() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.initOwner(stage);
        alert.setTitle("Schedule Update");
        alert.setHeaderText("The OS scheduler could not be updated.");
        String details = schedulingUtil == null ? "" : schedulingUtil.getLastScheduleOperationMessage();
        String message = "The DB schedule saved correctly, but the platform scheduler needs attention.";
        if (details != null && !details.isBlank()) {
            message += System.lineSeparator() + System.lineSeparator() + "Reason: " + details;
        }
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.showAndWait();
    }

    /**
     * One entry in the history filter combo. For All Runs and Manual Runs, scheduleId is null and
     * exactly one of the two flags is true. For a schedule, both flags are false. Equality by
     * value is what lets rebuilt options match the old selection.
     */
    private record HistoryFilterOption(String label, Integer scheduleId, boolean manualRuns, boolean allRuns) {
        private static HistoryFilterOption allRunsOption() {
            return new HistoryFilterOption("All Runs", null, false, true);
        }

        private static HistoryFilterOption manualRunsOption() {
            return new HistoryFilterOption("Manual Runs", null, true, false);
        }

        /**
         * Labels a schedule as "Name (#4)", or "Schedule #4" when the name is null or blank.
         */
        private static HistoryFilterOption schedule(int scheduleId, String scheduleName) {
            String label = scheduleName == null || scheduleName.isBlank()
                    ? "Schedule #" + scheduleId
                    : scheduleName + " (#" + scheduleId + ")";
            return new HistoryFilterOption(label, scheduleId, false, false);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}

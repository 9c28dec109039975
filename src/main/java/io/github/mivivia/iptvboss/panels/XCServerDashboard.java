/*
 * Shows a JavaFX panel with the status of a remote XC Server and sends control, backup, restore
 * and client-revocation requests to it. A five-second Timeline and onShow both call refresh, which
 * fetches status on a daemon thread and hands the JSON to applyStatus on the FX thread, which
 * fills the labels and rebuilds both lists. User actions go through runAction, which runs the work
 * on a daemon thread, then posts the returned message to the feedback label, runs a completion
 * callback and, if asked, refreshes. Volatile flags shared between these threads block overlapping
 * refreshes, track a running sync-toggle change, a pending reload handoff and its recovery, and
 * the last reported sync state, which decides whether the sync button starts or cancels.
 */
package io.github.mivivia.iptvboss.panels;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudClient;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;

/** Administrative dashboard for the authoritative XC Server cloud service. */
public final class XCServerDashboard {

    /**
     * Root node handed to the host; its only child is a ScrollPane wrapping all content, sized to
     * its width.
     */
    private final StackPane stackPane;
    /**
     * Status value labels; each is rewritten from the server status body on every successful
     * refresh.
     */
    private final Label connection = new Label("Not checked");
    private final Label version = new Label("-");
    private final Label uptime = new Label("-");
    private final Label lease = new Label("-");
    private final Label sync = new Label("-");
    private final Label storage = new Label("-");
    private final Label archive = new Label("-");
    /**
     * Shows progress text while an action runs, then that action's result or a refresh error;
     * whichever arrives last wins.
     */
    private final Label feedback = new Label();
    /**
     * Cleared and refilled from the status body on every successful refresh, as is the clients
     * list below.
     */
    private final ListView<RevisionItem> revisions = new ListView<>();
    private final ListView<ClientItem> clients = new ListView<>();
    /**
     * The click handler picks start or cancel from lastSyncRunning, not from this button's text.
     */
    private final Button syncButton = new Button("Start Server Sync");
    /**
     * Its selected state mirrors the server's cloudSyncEnabled flag; it is disabled while a change
     * runs or after a failed status check.
     */
    private final ToggleButton databaseSyncToggle = new ToggleButton("Global Sync Disabled");
    /**
     * Set on the FX thread and cleared on the refresh worker thread, so it must be volatile for
     * the next timeline tick to see the clear.
     */
    private volatile boolean refreshRunning;
    /**
     * True from a toggle click until finishDatabaseSyncChange runs; applyStatus keeps the toggle
     * disabled meanwhile.
     */
    private volatile boolean syncToggleActionRunning;
    /**
     * Set after a successful reload request; cleared only when recovery has pulled the database
     * and reacquired the lease.
     */
    private volatile boolean handoffPending;
    /**
     * Prevents a second recovery from starting while one is still running.
     */
    private volatile boolean handoffRecoveryRunning;
    /**
     * Sync state from the most recent successful status response.
     */
    private volatile boolean lastSyncRunning;
    private final Timeline refreshTimeline;

    /**
     * Builds the layout, wires every handler and starts polling at once, so status is requested
     * every five seconds from construction on.
     */
    public XCServerDashboard() {
        final GridPane status = new GridPane();
        status.setHgap(20);
        status.setVgap(10);
        // The connection box is kept so the global sync toggle sits directly under the connection
        // label.
        final VBox connectionBox = addStatus(status, 0, "Connection", connection);
        connectionBox.getChildren().add(databaseSyncToggle);
        addStatus(status, 1, "Version", version);
        addStatus(status, 2, "Uptime", uptime);
        addStatus(status, 3, "Editor Lease", lease);
        addStatus(status, 4, "Server Sync", sync);
        // Indexes 4 to 6 wrap to the second grid row because addStatus uses four columns.
        addStatus(status, 5, "Backup Storage", storage);
        addStatus(status, 6, "Safety Archive", archive);

        final Button refresh = new Button("Refresh");
        final Button push = new Button("Push Now");
        final Button pull = new Button("Pull Latest");
        final Button reload = new Button("Reload Runtime");
        final Button download = new Button("Download Backup");
        final Button restore = new Button("Restore Backup");
        final Button revoke = new Button("Revoke Client");
        refresh.setOnAction(e -> refresh());
        // Skips with a message when the coordinator is not configured; otherwise backs up with the
        // cloud flag set, and any outcome other than SUCCESS is reported as a failure with the
        // local copy kept.
        push.setOnAction(e -> runAction("Pushing current database...", () -> {
            if (!IPTVBoss.getXcCloudSyncCoordinator().isConfigured()) {
                final String message = "Database push skipped. Enable XC Server database sync first.";
                IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
                return message;
            }
            final Utils.BackupDatabaseResult result = Utils.backupDatabaseAndGetResult(true);
            return result.cloudBackupOutcome() == Utils.CloudBackupOutcome.SUCCESS
                    ? result.cloudBackupMessage()
                    : backupFailureMessage("Database push failed. The local backup was retained.", result);
        }, true));
        pull.setOnAction(e -> runAction("Pulling authoritative database...",
                () -> IPTVBoss.getXcCloudSyncCoordinator().pullLatest().message(), true));
        // Reload goes through the lease handoff so local edits are published and the lease
        // released before the server reloads.
        reload.setOnAction(e -> coordinatedControl("reload"));
        // Cancel is sent directly, without the handoff and without an immediate refresh; the next
        // timeline tick picks up the new state.
        syncButton.setOnAction(e -> {
            if (lastSyncRunning) {
                runControl("cancel-sync", false);
            } else {
                coordinatedControl("sync");
            }
        });
        download.setOnAction(e -> downloadSelectedRevision());
        restore.setOnAction(e -> restoreSelectedRevision());
        revoke.setOnAction(e -> revokeSelectedClient());
        // The click has already flipped the selection, so isSelected is the requested new state.
        databaseSyncToggle.setOnAction(e -> changeDatabaseSync(databaseSyncToggle.isSelected()));

        final FlowPane actions = new FlowPane(8, 8, refresh, push, pull, reload, syncButton);
        this.feedback.setWrapText(true);

        final VBox historyBox = new VBox(6, headingWithActions("Database Backup History", download, restore), revisions);
        final VBox clientsBox = new VBox(6, headingWithActions("Paired Clients", revoke), clients);
        final HBox lists = new HBox(14, historyBox, clientsBox);
        HBox.setHgrow(historyBox, Priority.ALWAYS);
        HBox.setHgrow(clientsBox, Priority.ALWAYS);
        VBox.setVgrow(revisions, Priority.ALWAYS);
        VBox.setVgrow(clients, Priority.ALWAYS);
        revisions.setPrefHeight(280);
        clients.setPrefHeight(280);

        final VBox content = new VBox(14, new Label("XC Server Dashboard"), status, actions, feedback, lists);
        content.setPadding(new Insets(18));
        this.stackPane = new StackPane(new ScrollPane(content));
        ((ScrollPane) stackPane.getChildren().getFirst()).setFitToWidth(true);

        this.refreshTimeline = new Timeline(new KeyFrame(Duration.seconds(5), e -> refresh()));
        refreshTimeline.setCycleCount(Animation.INDEFINITE);
        refreshTimeline.play();
    }

    public StackPane getStackPane() {
        return stackPane;
    }

    public void onShow() {
        refresh();
    }

    /**
     * Returns at once if a refresh is still in flight, so slow responses do not pile up threads on
     * each five-second tick.
     */
    private void refresh() {
        if (this.refreshRunning) {
            return;
        }
        this.refreshRunning = true;
        // The network call runs off the FX thread; every UI change goes back through
        // Platform.runLater.
        final Thread thread = new Thread(() -> {
            try {
                final XCCloudClient.ApiResponse response = client().status();
                Platform.runLater(() -> applyStatus(response));
            } catch (Exception e) {
                Platform.runLater(() -> {
                    this.connection.setText("Disconnected");
                    this.databaseSyncToggle.setDisable(true);
                    this.feedback.setText(safeMessage(e));
                });
            } finally {
                // Cleared in finally even on failure, but this can happen before the queued
                // applyStatus has run, so a new refresh may start before the previous result is
                // shown.
                this.refreshRunning = false;
            }
        }, "xc-dashboard-refresh");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the FX thread. Fields missing from the body fall back through path(): false for
     * booleans, 0 for numbers, and the given default for text.
     */
    private void applyStatus(XCCloudClient.ApiResponse response) {
        if (!response.success()) {
            this.connection.setText("Disconnected");
            this.databaseSyncToggle.setDisable(true);
            this.feedback.setText(response.message());
            return;
        }
        final JsonNode body = response.body();

        this.connection.setText(body.path("cloudSyncEnabled").asBoolean()
                ? "Online · Global Sync Enabled" : "Online · Global Sync Disabled");
        this.version.setText(body.path("appVersion").asText("-") + " / protocol "
                + body.path("protocolVersion").asText("-"));
        this.uptime.setText(formatDuration(body.path("uptimeMillis").asLong()));
        final boolean databaseSyncEnabled = body.path("cloudSyncEnabled").asBoolean();
        this.databaseSyncToggle.setSelected(databaseSyncEnabled);
        this.databaseSyncToggle.setText(databaseSyncEnabled ? "Global Sync Enabled" : "Global Sync Disabled");
        // Keeps the toggle disabled during a change so a poll cannot re-enable it mid-action,
        // although setSelected above still resets it to the server's value.
        this.databaseSyncToggle.setDisable(this.syncToggleActionRunning);
        final JsonNode leaseNode = body.path("lease");
        this.lease.setText(leaseNode.path("active").asBoolean()
                ? leaseNode.path("clientName").asText("Unknown") + " @ " + leaseNode.path("host").asText("Unknown")
                : "Available");
        final boolean syncRunning = body.path("syncRunning").asBoolean();
        this.sync.setText(syncRunning ? "Running" : "Idle");
        this.syncButton.setText(syncRunning ? "Cancel Server Sync" : "Start Server Sync");
        // Read-only mode is entered whenever the server reports a running sync, unless the
        // lease-loss overlay is already showing.
        if (syncRunning && !IPTVBoss.isXcCloudLeaseLossOverlayActive()) {
            IPTVBoss.enterXcServerSyncReadOnlyMode();
        }
        // Example: three revision entries and 5,242,880 storage bytes give "3 backups · 5.0 MB".
        this.storage.setText(body.path("revisions").size() + " backups · "
                + formatBytes(body.path("storageBytes").asLong()));
        // The archive message is appended only when non-blank, giving "status" or "status ·
        // message".
        this.archive.setText(body.path("archiveStatus").asText("disabled")
                + (body.path("archiveMessage").asText("").isBlank()
                        ? "" : " · " + body.path("archiveMessage").asText()));

        // A missing revisions or clients array iterates as empty, so the list ends up empty rather
        // than failing.
        this.revisions.getItems().clear();
        for (JsonNode item : body.path("revisions")) {
            this.revisions.getItems().add(new RevisionItem(item.path("revision").asLong(),
                    item.path("createdAt").asLong(), item.path("reason").asText(),
                    item.path("clientName").asText(), item.path("size").asLong()));
        }
        this.clients.getItems().clear();
        for (JsonNode item : body.path("clients")) {
            this.clients.getItems().add(new ClientItem(item.path("clientId").asText(),
                    item.path("name").asText(), item.path("lastSeenAt").asLong(),
                    item.path("revoked").asBoolean(), item.path("current").asBoolean()));
        }
        // Recovery after a reload handoff waits until the server reports that no sync is running
        // and no recovery is already underway.
        if (this.handoffPending && !this.handoffRecoveryRunning && !syncRunning) {
            recoverAfterServerOperation();
        }
        // Updated last, so the sync button handler sees the state that matches the button text
        // just set.
        this.lastSyncRunning = syncRunning;
    }

    /**
     * Pulls the server's database and retakes the editor lease after a server-side reload. If
     * another progress wait is active it returns with handoffPending still true, so a later
     * refresh retries.
     */
    private void recoverAfterServerOperation() {
        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
            return;
        }
        this.handoffRecoveryRunning = true;
        this.feedback.setText("Refreshing local database after server sync...");
        // The overlay is prepared before the work starts and finished through runLater with true
        // or false depending on the outcome.
        IPTVBoss.prepareXcCloudLeaseLossOverlayForRecovery();
        new ProgressWait(null, () -> {
            try {
                final XCCloudSyncCoordinator.PullResult pull = IPTVBoss.getXcCloudSyncCoordinator()
                        .pullLatest();
                if (!pull.success()) {
                    Platform.runLater(() -> IPTVBoss.finishXcCloudLeaseLossOverlayRecovery(false));
                    showHandoffRecoveryResult(pull.message());
                    return;
                }
                final XCCloudSyncCoordinator.LeaseAcquireResult acquired = IPTVBoss
                        .getXcCloudSyncCoordinator().acquireLease(false);
                if (acquired.success()) {
                    // Only full success clears the pending flag; a failed pull or lease attempt
                    // leaves it set, so the next idle status triggers recovery again.
                    this.handoffPending = false;
                    Platform.runLater(() -> IPTVBoss.finishXcCloudLeaseLossOverlayRecovery(true));
                    showHandoffRecoveryResult("Server operation completed and local database refreshed.");
                } else {
                    Platform.runLater(() -> IPTVBoss.finishXcCloudLeaseLossOverlayRecovery(false));
                    showHandoffRecoveryResult(acquired.message());
                }
            } finally {
                // Cleared in finally so an exception in the task does not block future retries.
                this.handoffRecoveryRunning = false;
            }
        }, "Reloading Database After Console Editing", "Error Reloading Database");
    }

    /**
     * Posts the message and refreshes at once on the FX thread instead of waiting for the next
     * tick.
     */
    private void showHandoffRecoveryResult(String message) {
        Platform.runLater(() -> {
            this.feedback.setText(message);
            refresh();
        });
    }

    private void coordinatedControl(String action) {
        coordinatedControl(action, () -> {
        });
    }

    /**
     * Publishes unsaved local changes first and stops if the cloud backup is not SUCCESS, leaving
     * the lease held. Otherwise it releases the lease before sending the control request, whatever
     * that request's result.
     */
    private void coordinatedControl(String action, Runnable completed) {
        runAction("Handing the editor lease to XC Server...", () -> {
            if (IPTVBoss.isGuiBackupDirty()) {
                final Utils.BackupDatabaseResult backup = Utils.backupDatabaseAndGetResult(true);
                if (backup.cloudBackupOutcome() != Utils.CloudBackupOutcome.SUCCESS) {
                    return backupFailureMessage("Could not publish local changes before the server operation.", backup);
                }
            }
            IPTVBoss.getXcCloudSyncCoordinator().releaseLease();
            final XCCloudClient.ApiResponse response = client().control(action);
            // Each action's local side effect applies only when the server accepted the request.
            if (response.success() && "disable-sync".equals(action)) {
                IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
            }
            if (response.success() && "sync".equals(action)) {
                Platform.runLater(IPTVBoss::enterXcServerSyncReadOnlyMode);
            }
            if (response.success() && "reload".equals(action)) {
                this.handoffPending = true;
            }
            return response.message();
        }, true, completed);
    }

    /**
     * Disabling goes through the lease handoff; enabling asks the server first, then switches
     * local config to XC Server with backups and sync on, pulls, and takes the lease.
     */
    private void changeDatabaseSync(boolean enable) {
        this.syncToggleActionRunning = true;
        this.databaseSyncToggle.setDisable(true);
        if (!enable) {
            coordinatedControl("disable-sync", this::finishDatabaseSyncChange);
            return;
        }
        runAction("Enabling XC cloud database sync...", () -> {
            final XCCloudClient.ApiResponse response = client().control("enable-sync");
            if (!response.success()) {
                return response.message();
            }
            // Local config is changed before the pull, so a failed pull still leaves sync enabled
            // locally.
            IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
            IPTVBoss.getConfig().setDbBackupEnabled(true);
            IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
            final XCCloudSyncCoordinator.PullResult pullResult = IPTVBoss
                    .getXcCloudSyncCoordinator().pullLatest();
            if (!pullResult.success()) {
                return pullResult.message();
            }
            return IPTVBoss.getXcCloudSyncCoordinator().acquireLease(false).message();
        }, true, this::finishDatabaseSyncChange);
    }

    private void finishDatabaseSyncChange() {
        this.syncToggleActionRunning = false;
        this.databaseSyncToggle.setDisable(false);
    }

    /**
     * Sends a raw control action with no backup or lease handoff.
     */
    private void runControl(String action, boolean refreshAfter) {
        runAction("Sending XC Server control action...",
                () -> client().control(action).message(), refreshAfter);
    }

    private void downloadSelectedRevision() {
        final RevisionItem selected = this.revisions.getSelectionModel().getSelectedItem();
        if (selected == null) {
            this.feedback.setText("Select a database backup first.");
            return;
        }
        final FileChooser chooser = new FileChooser();
        chooser.setTitle("Download XC Database Backup");
        // Example: revision 42 suggests "IPTVBoss-XC-backup-42.h2.zip".
        chooser.setInitialFileName("IPTVBoss-XC-backup-" + selected.revision + ".h2.zip");
        final File target = chooser.showSaveDialog(IPTVBoss.getStage());
        // A cancelled chooser returns null and nothing is downloaded.
        if (target == null) {
            return;
        }
        runAction("Downloading backup " + selected.revision + "...",
                () -> client().download(selected.revision, target.toPath()).message(), false);
    }

    /**
     * After confirmation, publishes dirty local changes, takes the lease, asks the server to
     * restore the chosen revision, waits for the resulting operation, then pulls the restored
     * database.
     */
    private void restoreSelectedRevision() {
        final RevisionItem selected = this.revisions.getSelectionModel().getSelectedItem();
        if (selected == null) {
            this.feedback.setText("Select a database backup first.");
            return;
        }
        final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "XC Server will back up its current database, restore backup " + selected.revision
                        + ", and publish the restored content as a new backup.",
                ButtonType.CANCEL, ButtonType.OK);
        IPTVBoss.initDialogOwner(confirm);
        confirm.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        confirm.setHeaderText("Restore historical XC database backup?");
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        runAction("Preparing historical restore...", () -> {
            if (IPTVBoss.isGuiBackupDirty()) {
                final Utils.BackupDatabaseResult backup = Utils.backupDatabaseAndGetResult(true);
                if (backup.cloudBackupOutcome() != Utils.CloudBackupOutcome.SUCCESS) {
                    return backupFailureMessage("Could not publish local changes before rollback.", backup);
                }
            }
            final XCCloudSyncCoordinator.LeaseAcquireResult leaseResult = IPTVBoss
                    .getXcCloudSyncCoordinator().acquireLease(false);
            if (!leaseResult.success()) {
                return leaseResult.message();
            }
            final XCCloudClient.ApiResponse response = client().restoreRevision(selected.revision);
            if (!response.success()) {
                return response.message();
            }
            final String operationId = response.body().path("operationId").asText();
            XCCloudClient.ApiResponse operation;
            // Polls every 500 ms until the status is "succeeded" or "failed" or a poll request
            // itself fails.
            do {
                Thread.sleep(500);
                operation = client().operation(operationId);
            } while (operation.success()
                    && !"succeeded".equals(operation.body().path("status").asText())
                    && !"failed".equals(operation.body().path("status").asText()));
            // Any other way out of the loop means "succeeded", so the restored content is pulled.
            if (!operation.success() || "failed".equals(operation.body().path("status").asText())) {
                return operation.message();
            }
            return IPTVBoss.getXcCloudSyncCoordinator().pullLatest().message();
        }, true);
    }

    /**
     * Confirms, then revokes the selected client's token and refreshes so the list shows the
     * change.
     */
    private void revokeSelectedClient() {
        final ClientItem selected = this.clients.getSelectionModel().getSelectedItem();
        if (selected == null) {
            this.feedback.setText("Select a paired client first.");
            return;
        }
        final Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "The client token for " + selected.name + " will stop working immediately.",
                ButtonType.CANCEL, ButtonType.OK);
        IPTVBoss.initDialogOwner(confirm);
        confirm.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        confirm.setHeaderText("Revoke paired client?");
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
            return;
        }
        runAction("Revoking paired client...", () -> client().revokeClient(selected.clientId).message(), true);
    }

    private void runAction(String progress, Action action, boolean refreshAfter) {
        runAction(progress, action, refreshAfter, () -> {
        });
    }

    /**
     * Progress text is set at once on the caller's thread. Exceptions from the action become
     * messages via safeMessage, and the completion runs before the optional refresh.
     */
    private void runAction(String progress, Action action, boolean refreshAfter, Runnable completed) {
        this.feedback.setText(progress);
        final Thread thread = new Thread(() -> {
            String message;
            try {
                message = action.run();
            } catch (Exception e) {
                message = safeMessage(e);
            }
            final String finalMessage = message;
            Platform.runLater(() -> {
                this.feedback.setText(finalMessage);
                completed.run();
                if (refreshAfter) {
                    refresh();
                }
            });
        }, "xc-dashboard-action");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fetched from the coordinator on every call rather than cached here.
     */
    private XCCloudClient client() {
        return IPTVBoss.getXcCloudSyncCoordinator().getClient();
    }

    private VBox addStatus(GridPane grid, int index, String title, Label value) {
        final VBox box = new VBox(2, new Label(title), value);
        box.setPadding(new Insets(8));
        box.setStyle("-fx-border-color: -fx-box-border; -fx-border-radius: 4;");
        // Four columns: index 6 lands in column 2 of row 1.
        grid.add(box, index % 4, index / 4);
        return box;
    }

    private HBox headingWithActions(String title, Button... actions) {
        final Label label = new Label(title);
        final Region spacer = new Region();
        // The growing spacer pushes the buttons to the right edge of the heading.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        final HBox heading = new HBox(8, label, spacer);
        heading.getChildren().addAll(actions);
        return heading;
    }

    /**
     * Whole seconds are dropped and negative input clamps to zero. Example: 90,061,000 ms is
     * 90,061 s, which is 1 day, 1 hour and 1 minute, giving "1d 1h 1m".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0, millis / 1000);
        final long days = seconds / 86400;
        seconds %= 86400;
        final long hours = seconds / 3600;
        seconds %= 3600;
        final long minutes = seconds / 60;
        return days + "d " + hours + "h " + minutes + "m";
    }

    /**
     * Below 1 MiB it uses integer division, so 1,500 bytes shows "1 KB"; larger sizes use one or
     * two decimals in the default locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        }
        if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024d * 1024d));
        }
        return String.format("%.2f GB", bytes / (1024d * 1024d * 1024d));
    }

    /**
     * Zero or negative timestamps show "never"; others use the system time zone.
     */
    private static String formatTime(long epochMillis) {
        if (epochMillis <= 0) {
            return "never";
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Falls back to the exception's simple class name when there is no usable message.
     */
    private static String safeMessage(Exception e) {
        final String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Appends the backup's cloud message when present; a null result or blank detail returns the
     * summary alone.
     */
    static String backupFailureMessage(String summary, Utils.BackupDatabaseResult result) {
        final String detail = result == null ? "" : result.cloudBackupMessage();
        return detail == null || detail.isBlank() ? summary : summary + " " + detail;
    }

    /**
     * Lets action bodies throw checked exceptions, such as InterruptedException from the restore
     * poll's sleep.
     */
    @FunctionalInterface
    private interface Action {
        String run() throws Exception;
    }

    /**
     * ListView displays items through toString, so this text is what each history row shows.
     */
    private record RevisionItem(long revision, long createdAt, String reason, String client, long size) {
        @Override
        public String toString() {
            return "#" + revision + " · " + formatTime(createdAt) + " · " + reason
                    + " · " + client + " · " + formatBytes(size);
        }
    }

    /**
     * Marks this installation's entry and any revoked token in the displayed row.
     */
    private record ClientItem(String clientId, String name, long lastSeenAt, boolean revoked, boolean current) {
        @Override
        public String toString() {
            return name + (current ? " (this installation)" : "")
                    + " · last seen " + formatTime(lastSeenAt)
                    + (revoked ? " · revoked" : "");
        }
    }
}

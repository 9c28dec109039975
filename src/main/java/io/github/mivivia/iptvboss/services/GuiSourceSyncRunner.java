/*
 * Runs one or more source syncs from the GUI, either inside a new ProgressWait dialog or, when
 * asked and a dialog is already in progress, directly on the calling thread. Each batch goes
 * through execute, which opens a sync run context and an AED cleanup scope, syncs the sources in
 * order and tallies success, failure and skip counts. Unless the run was aborted, it then retries
 * AED assignments. It schedules a GUI refresh on the JavaFX thread, and its finally block records
 * a history row and clears the run context. Cancellation is shared through an AtomicBoolean that
 * the dialog's cancel action sets and the sync loop polls between and during syncs.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.SourceSyncCancelledException;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

public final class GuiSourceSyncRunner {

    private GuiSourceSyncRunner() {
    }

    public enum Outcome {
        SUCCESS,
        FAILURE,
        ABORTED,
        SKIPPED
    }

    /**
     * One source to sync; both flags are passed unchanged to Source.sync.
     */
    public record Request(Source source, boolean forceDeleteRemoved, boolean firstSync) {
    }

    public record StartupQueue(Database database, SourceManager sourceManager, long runtimeGeneration,
            List<Request> requests) {

        /**
         * A null list becomes empty, and copying means later changes to the caller's list do not
         * reach the queue; List.copyOf also rejects null elements.
         */
        public StartupQueue {
            requests = List.copyOf(requests == null ? List.of() : requests);
        }

        /**
         * False means the database or source manager has been replaced since the queue was built,
         * or the runtime generation has moved on, so queued startup work can tell it is stale.
         */
        public boolean isCurrent() {
            return database != null
                    && sourceManager != null
                    && database == IPTVBoss.getDatabase()
                    && sourceManager == IPTVBoss.getSourceManager()
                    && IPTVBoss.isCurrentRuntimeGeneration(runtimeGeneration);
        }
    }

    /**
     * A null source is ignored; otherwise it becomes a one-element batch with run source
     * "manual-gui" that always opens its own progress dialog.
     */
    public static void runSingle(Source source, boolean forceDeleteRemoved, boolean firstSync,
                                 String title, String historyName, String aedReason) {
        if (source == null) {
            return;
        }
        runBatchInternal(List.of(new Request(source, forceDeleteRemoved, firstSync)),
                title, "Error Updating Source", historyName, "manual-gui", aedReason, false);
    }

    /**
     * Same as runSingle, except that the sync runs inline when a progress dialog is already in
     * progress instead of opening a second one.
     */
    public static void runSingleWithinExistingProgress(Source source, boolean forceDeleteRemoved, boolean firstSync,
                                                       String title, String historyName, String aedReason) {
        if (source == null) {
            return;
        }
        runBatchInternal(List.of(new Request(source, forceDeleteRemoved, firstSync)),
                title, "Error Updating Source", historyName, "manual-gui", aedReason, true);
    }

    public static void runBatch(List<Request> requests, String title, String errorName, String historyName,
                                String runSource, String aedReason) {
        runBatchInternal(requests, title, errorName, historyName, runSource, aedReason, false);
    }

    private static void runBatchInternal(List<Request> requests, String title, String errorName, String historyName,
                                         String runSource, String aedReason, boolean allowExistingProgress) {
        // A null or empty request list does nothing: no dialog, no run context and no history row.
        if (requests == null || requests.isEmpty()) {
            return;
        }

        // The batch is a copy, so the caller's list can change without affecting a running sync.
        List<Request> batch = List.copyOf(requests);
        AtomicBoolean cancellationRequested = new AtomicBoolean(false);
        // This stays empty until the ProgressWait below is built, and it is never set on the
        // inline path, so execute falls back to the handler's current dialog.
        AtomicReference<ProgressWait> progressWait = new AtomicReference<>();
        Runnable work = () -> execute(batch, title, historyName, runSource, aedReason,
                cancellationRequested, progressWait);

        // Inline runs attach no cancel hook, so cancellationRequested stays false and aborts come
        // only from exceptions, the global SourceSyncCancellation flag or a source's own status.
        if (allowExistingProgress && IPTVBoss.getProgressWaitHandler().inProgress()) {
            work.run();
            return;
        }
        // work is not called here; it is handed to the ProgressWait with a cancel action that
        // raises the shared flag.
        ProgressWait progress = new ProgressWait(null, work, title, errorName, () -> {},
                () -> cancellationRequested.set(true));
        progressWait.set(progress);
    }

    private static void execute(List<Request> requests, String title, String historyName, String runSource,
                                String aedReason, AtomicBoolean cancellationRequested,
                                AtomicReference<ProgressWait> progressWait) {
        // runId and startedAt stay null if beginSyncRunContext throws, and recordHistory then
        // writes nothing.
        String runId = null;
        Long startedAt = null;
        int successCount = 0;
        int failedCount = 0;
        int skippedCount = 0;
        boolean aborted = false;
        int startedCount = 0;
        try {
            runId = IPTVBoss.beginSyncRunContext(runSource, false, null, historyName);
            startedAt = IPTVBoss.getCurrentSyncRunStartedAtMillis();
            // The AED cleanup scope closes after the loop, before the AED retry below.
            try (Database.AedCleanupScope cleanup = IPTVBoss.getDatabase().beginAedCleanupBatch()) {
                for (int index = 0; index < requests.size(); index++) {
                    Request request = requests.get(index);
                    Source source = request.source();
                    // This check covers cancellation seen before a source starts, including
                    // cancellation raised before the first one.
                    if (cancellationRequested.get()) {
                        skippedCount++;
                        continue;
                    }
                    if (source == null) {
                        skippedCount++;
                        continue;
                    }
                    startedCount++;

                    IPTVBoss.sendMessageToProgressWait("Syncing Source " + (index + 1) + "/"
                            + requests.size() + ": " + source.getName());
                    // markFailed already sets the source's status to failed, so this flag stops
                    // the status check below from counting the same failure twice.
                    boolean statusAlreadyCounted = false;
                    try {
                        source.sync(request.forceDeleteRemoved(), request.firstSync(),
                                cancellationRequested::get);
                    } catch (SourceSyncCancelledException cancelled) {
                        markAborted(source, runId);
                        failedCount++;
                        aborted = true;
                        break;
                    } catch (IOException | SQLException exception) {
                        // An I/O or SQL error that arrives after cancellation counts as an abort,
                        // so no error dialog is shown for it.
                        if (cancellationRequested.get()) {
                            markAborted(source, runId);
                            failedCount++;
                            aborted = true;
                            break;
                        }
                        markFailed(source, runId);
                        failedCount++;
                        statusAlreadyCounted = true;
                        reportSourceFailure(source, exception);
                    } catch (RuntimeException exception) {
                        // Runtime exceptions also honour the global SourceSyncCancellation flag,
                        // which covers inline runs that have no local cancel hook.
                        if (cancellationRequested.get()
                                || SourceSyncCancellation.isRequested()) {
                            markAborted(source, runId);
                            failedCount++;
                            aborted = true;
                            break;
                        }
                        markFailed(source, runId);
                        failedCount++;
                        statusAlreadyCounted = true;
                        reportSourceFailure(source, exception);
                    }
                    // After a normal return, the outcome comes from the source's last status,
                    // compared case-insensitively; any value other than success, failed or
                    // aborted, including null, counts as a failure.
                    String status = source.getLastStatus();
                    if (!statusAlreadyCounted && "success".equalsIgnoreCase(status)) {
                        successCount++;
                    } else if (!statusAlreadyCounted && "failed".equalsIgnoreCase(status)) {
                        failedCount++;
                    } else if (!statusAlreadyCounted && "aborted".equalsIgnoreCase(status)) {
                        failedCount++;
                        aborted = true;
                        break;
                    } else if (!statusAlreadyCounted && !"success".equalsIgnoreCase(status)) {
                        failedCount++;
                    }
                    // Cancellation raised while this source synced stops the batch once that
                    // source is done.
                    if (cancellationRequested.get()) {
                        aborted = true;
                        break;
                    }
                }
            }
            if (cancellationRequested.get()) {
                aborted = true;
            }
            // Requests never reached become skips; for example, with 5 requests cancelled during
            // the third, startedCount is 3 and skippedCount is 0, so 2 are added, while null
            // sources already counted in the loop are subtracted out.
            skippedCount += Math.max(0, requests.size() - startedCount - skippedCount);
            // Before the AED retry starts, the dialog's cancel action is switched so that pressing
            // cancel now stops the AED refresh session instead of the finished source loop.
            if (!aborted) {
                ProgressWait current = progressWait.get();
                if (current == null) {
                    current = IPTVBoss.getProgressWaitHandler().getCurrentProgressWait();
                }
                if (current != null) {
                    current.setCancelAction(AedRefreshCoordinator::cancelActiveSession);
                }
                IPTVBoss.retryAedAssignmentsAfterSourceSync(aedReason);
            }
            // Every request must report success; a single null source or skip makes this false.
            boolean allSuccessful = !aborted && failedCount == 0 && skippedCount == 0
                    && successCount == requests.size();
            refreshGui(requests, allSuccessful, aborted);
        } finally {
            // This runs even when an exception escapes, so the run context is always cleared.
            recordHistory(runId, startedAt, historyName, runSource,
                    successCount, failedCount, skippedCount, aborted);
            IPTVBoss.clearSyncRunContext();
        }
    }

    /**
     * A one-request batch refreshes only that source's list entry, and anything else refreshes the
     * whole pane; layout groups are cleaned only after full success, and otherwise the layouts are
     * just updated.
     */
    private static void refreshGui(List<Request> requests, boolean allSuccessful, boolean aborted) {
        Platform.runLater(() -> {
            if (IPTVBoss.getSourceGUIPane() != null) {
                Source source = requests.size() == 1 ? requests.get(0).source() : null;
                if (source == null) {
                    IPTVBoss.getSourceGUIPane().update();
                } else {
                    IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                }
            }
            if (IPTVBoss.getLayoutManager() != null) {
                if (allSuccessful && !aborted) {
                    IPTVBoss.getLayoutManager().cleanupEmptyLayoutGroupsOnSync();
                } else {
                    IPTVBoss.getLayoutManager().updateLayouts();
                }
            }
        });
    }

    /**
     * The status is set in memory first, then saved; a RuntimeException from saving is swallowed
     * so the loop keeps going and the counts still reflect the outcome.
     */
    private static void markFailed(Source source, String runId) {
        source.markSyncFailed(runId);
        try {
            IPTVBoss.getDatabase().updateSource(source);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same pattern as markFailed, with the aborted status.
     */
    private static void markAborted(Source source, String runId) {
        source.markSyncAborted(runId);
        try {
            IPTVBoss.getDatabase().updateSource(source);
        } catch (RuntimeException ignored) {
        }
    }

    private static void reportSourceFailure(Source source, Exception exception) {
        // Without an error handler, the failure is still counted but not shown.
        if (IPTVBoss.getErrorHandler() != null) {
            IPTVBoss.getErrorHandler().handleError("Error Syncing Source",
                    "There was an error syncing source: " + source.getName(), exception);
        }
    }

    private static void recordHistory(String runId, Long startedAt, String historyName, String runSource,
                                      int successCount, int failedCount, int skippedCount, boolean aborted) {
        Database database = IPTVBoss.getDatabase();
        // A missing database or run id means no run context was opened, so there is nothing to
        // record.
        if (database == null || runId == null || runId.isBlank()) {
            return;
        }
        // Aborted outranks the counts; for example, 2 successes and 1 failure give
        // partial_success, 0 and 1 give failed, and a run with no failures, even one that is all
        // skips, gives success.
        String status = aborted ? "aborted"
                : failedCount > 0 && successCount > 0 ? "partial_success"
                : failedCount > 0 ? "failed" : "success";
        try {
            SyncRunHistoryRepository repository = new SyncRunHistoryRepository(database);
            // If the run context never reported a start time, the start time falls back to now.
            repository.insert(new SyncRunHistory(
                    0,
                    null,
                    historyName,
                    runId,
                    runSource,
                    IPTVBoss.getLocalDeviceId(),
                    startedAt == null ? System.currentTimeMillis() : startedAt,
                    System.currentTimeMillis(),
                    status,
                    true,
                    false,
                    false,
                    false,
                    successCount,
                    failedCount,
                    skippedCount,
                    0,
                    0,
                    0,
                    aborted ? "GUI source synchronization cancelled" : null
            ));
            // After each insert, history rows older than 10 days are pruned.
            repository.pruneOlderThan(System.currentTimeMillis() - Duration.ofDays(10).toMillis());
        } catch (RuntimeException exception) {
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Failed to record GUI source sync history: "
                        + exception.getMessage(), LogLevel.INFO);
            }
        }
    }
}

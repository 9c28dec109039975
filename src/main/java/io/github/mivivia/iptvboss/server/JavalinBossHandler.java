/*
 * Serves the Boss web console: renders its HTML page, answers status polls with one JSON document,
 * and runs console actions. Each entry point first refuses work while an update is in progress and
 * then checks credentials before reading parameters further. Status polls combine server settings,
 * sync progress, lock state, the section-PIN policy, source lists and a tail of a chosen log file,
 * adding PIN-gated parts only when that section is authorized. Log tails are read backwards from
 * the file end, masked for credentials, returned newest first, and cached per directory, file name
 * and line count until the file's path, size or modification time changes.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.locking.LockSnapshot;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.locking.SyncActionLockState;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class JavalinBossHandler
{
    /**
     * One shared Jackson mapper builds every JSON body in this class, including in the static
     * helper buildOperationalLockState.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Upper bound applied by parseLogLineLimit, so a single poll never asks for more than this
     * many log lines.
     */
    private static final int MAX_LOG_LINE_LIMIT = 10000;
    /**
     * Three alternatives, tried in order at each position: a URL scheme with its host (groups 1
     * and 2), a password query parameter with its word-character value (3 and 4), and a live,
     * series, movie or timeshift stream path with the segment after the username (5, 6 and the
     * optional rest in 7).
     */
    private static final Pattern SENSITIVE_INFO_PATTERN = Pattern.compile(
        "(https?://)([^/]+)|" +
            "(password=)(\\w+)|" +
            "(/(?:live|series|movie|timeshift)/\\w+/)(\\w+)(/.*)?"
    );

    private final BossPageRenderer renderer = new BossPageRenderer();
    private final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    /**
     * Keys come from cacheKey; an entry is dropped only when its file turns out missing or
     * unreadable, otherwise it is replaced when CachedLogTail.matches fails.
     */
    private final ConcurrentHashMap<String, CachedLogTail> logTailCache = new ConcurrentHashMap<>();

    /**
     * Passes an empty first argument to the renderer together with the console session's CSRF
     * token; a request without a valid console session gets nothing written here.
     */
    void renderPage(Context ctx)
    {
        if (XCRequestSupport.rejectIfUpdating(ctx))
        {
            return;
        }

        if (!XCRequestSupport.hasValidConsoleSession(ctx))
        {
            return;
        }

        ctx.contentType("text/html; charset=utf-8");
        ctx.result(this.renderer.render("", XCRequestSupport.consoleCsrfToken(ctx)));
    }

    /**
     * Builds the console status poll; validation happens before any state is read, so a rejected
     * request returns without touching loggers, locks or sources.
     */
    void fetchData(Context ctx) throws IOException
    {
        if (XCRequestSupport.rejectIfUpdating(ctx))
        {
            return;
        }

        Map<String, String> requestParams = XCRequestSupport.getRequestParams(ctx);
        if (!XCRequestSupport.hasValidApiKey(ctx, requestParams))
        {
            return;
        }

        // Only these three logger names are accepted, which also keeps the value usable as the
        // file-name prefix checked by isValidLogName.
        String logType = requestParams.getOrDefault("logType", "XCServer");
        if (!logType.equals("XCServer") && !logType.equals("IPTVBoss") && !logType.equals("NoGUI"))
        {
            XCRequestSupport.sendInvalidRequest(ctx);
            return;
        }

        int requestedLogLines = parseLogLineLimit(requestParams.get("logLines"));

        Logger logger = LoggerManager.getInstance().getLogger(logType);
        String currentLog = logger.getCurrentLog();
        String requestedLogFile = requestParams.get("logFile");
        String selectedLogFile = currentLog;
        boolean unavailableLogFile = false;
        String unavailableMessage = "";

        // A blank logFile parameter is treated as absent, so the logger's current log is shown.
        if (requestedLogFile != null && !requestedLogFile.isBlank())
        {
            // The name is checked before it is ever joined to the logger directory, which keeps
            // the read inside that directory.
            if (!isValidLogName(requestedLogFile, logType))
            {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }

            selectedLogFile = requestedLogFile;
        }

        // One snapshot feeds both the top-level lock fields and the sync-action lock state, so the
        // two parts of the response describe the same moment.
        LockSnapshot lockSnapshot = this.sharedWriteLockManager.getUserManagementSnapshot();
        SyncActionLockState syncActionLockState = this.sharedWriteLockManager.evaluateSyncActionLockState(
            lockSnapshot,
            this.sharedWriteLockManager.isCloudSyncEnabledForSyncActions()
        );

        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.put("version", IPTVBoss.getVersion());
        root.put("protocol", IPTVBoss.getXCServer().getServerProtocol());
        root.put("accessMode", IPTVBoss.getXCServer().getAccessMode());
        root.put("port", IPTVBoss.getXCServer().getServerPort());
        root.put("syncRunning", IPTVBoss.getNoGuiRunning());
        root.set("syncState", buildSyncState());
        root.put("localGuiActive", lockSnapshot.localGuiActive());
        root.put("remoteLockActive", lockSnapshot.remoteLockActive());
        root.put("remoteLockStateKnown", lockSnapshot.remoteLockStateKnown());
        root.put("remoteLockReadStatus", lockSnapshot.remoteLockReadStatus().name());
        // Null failure messages become empty strings so the client always receives a string field.
        root.put("remoteLockFailureMessage", lockSnapshot.remoteLockFailureMessage() == null ? "" : lockSnapshot.remoteLockFailureMessage());
        root.set("syncActionLockState", buildOperationalLockState(syncActionLockState));
        root.put("updating", IPTVBoss.getXCServer().isUpdateInProgress());
        root.put("timestamp", Instant.now().toString());
        root.put("logType", logType);
        ObjectNode policy = OBJECT_MAPPER.createObjectNode();
        BossAdminSecurity security = IPTVBoss.getXCServer().getBossAdminSecurity();
        BossAdminSecurity.SectionLockPolicy sectionLocks = security.sectionLockPolicy();
        policy.put("pinConfigured", security.hasSectionPin());
        policy.put("pinUpgradeRequired", security.sectionPinUpgradeRequired());
        policy.put("requireLogViewing", sectionLocks.logViewing());
        policy.put("requireLogDownloading", sectionLocks.logDownloading());
        policy.put("requireMetadata", sectionLocks.metadata());
        policy.put("requireSettings", sectionLocks.serverSettings());
        policy.put("requireUsers", sectionLocks.users());
        policy.put("requirePairedDevices", sectionLocks.pairedDevices());
        policy.put("requireLinkRestore", sectionLocks.linkRestore());
        policy.put("requireApiKeys", sectionLocks.apiKeys());
        root.set("policy", policy);
        // The lease status is looked up by the console session id header; a missing header is
        // passed on as null.
        root.set("editorLease", IPTVBoss.getXCServer().getCloudSyncService().consoleLeaseStatus(ctx.header("X-XC-Console-Session-Id")));
        // Source and EPG lists are sent only to a session cleared for the SETTINGS section; others
        // get empty arrays so the field shape stays the same.
        if (XCRequestSupport.isSectionPinAuthorized(ctx, XCRequestSupport.BossCapability.SETTINGS))
        {
            root.set("sources", buildSourceOptions());
            root.set("epgSources", buildEpgSourceOptions());
        }
        else
        {
            root.set("sources", OBJECT_MAPPER.createArrayNode());
            root.set("epgSources", OBJECT_MAPPER.createArrayNode());
        }

        ArrayNode logLines = OBJECT_MAPPER.createArrayNode();
        // Without LOG_VIEWING authorization the logLines array stays empty, while the file names
        // and requested count are still reported.
        if (XCRequestSupport.isSectionPinAuthorized(ctx, XCRequestSupport.BossCapability.LOG_VIEWING))
        {
            LogReadResult logReadResult = readLogLines(logger, selectedLogFile, requestedLogLines);
            // Falls back to the current log only when an older, dated log was requested and could
            // not be read; if the current log itself is missing the array stays empty and
            // logFileUnavailable remains false.
            if (logReadResult.missing() && !selectedLogFile.equals(currentLog))
            {
                unavailableLogFile = true;
                unavailableMessage = "The selected log is unavailable; showing the current log instead.";
                selectedLogFile = currentLog;
                logReadResult = readLogLines(logger, currentLog, requestedLogLines);
            }

            for (String line : logReadResult.lines())
            {
                logLines.add(line);
            }
        }

        root.set("logLines", logLines);
        root.put("currentLog", currentLog);
        root.put("logFile", selectedLogFile);
        root.put("logFileUnavailable", unavailableLogFile);
        root.put("logFileMessage", unavailableMessage);
        root.put("logLinesRequested", requestedLogLines);

        ctx.contentType("application/json; charset=utf-8");
        ctx.result(OBJECT_MAPPER.writeValueAsString(root));
    }

    /**
     * Static so other handlers can reuse it; recoveryAvailable is true exactly when the error code
     * is the one that forceClearRemoteSyncLock accepts, telling the client the clear action will
     * not be refused.
     */
    static ObjectNode buildOperationalLockState(SyncActionLockState actionLockState)
    {
        LockSnapshot lockSnapshot = actionLockState.lockSnapshot();
        ObjectNode lockState = OBJECT_MAPPER.createObjectNode();
        lockState.put("blocked", actionLockState.blocked());
        lockState.put("reasonCode", actionLockState.errorCode());
        lockState.put("message", actionLockState.message());
        lockState.put("cloudSyncEnabled", actionLockState.cloudSyncEnabled());
        lockState.put("localNoGuiActive", lockSnapshot.localNoGuiActive());
        lockState.put("remoteLockStateKnown", lockSnapshot.remoteLockStateKnown());
        lockState.put("remoteSyncLockActive", actionLockState.remoteSyncLockActive());
        lockState.put("recoveryAvailable", "remote_sync_lock_active".equals(actionLockState.errorCode()));
        return lockState;
    }

    /**
     * Runs one named console action; reload, sync and forceClearRemoteSyncLock leave the switch on
     * success and share the JSON write at the bottom, while errors, stop and unknown actions write
     * their own response and return.
     */
    void handleAction(Context ctx) throws IOException
    {
        if (XCRequestSupport.rejectIfUpdating(ctx))
        {
            return;
        }

        Map<String, String> requestParams = XCRequestSupport.getRequestParams(ctx);
        if (!XCRequestSupport.hasValidApiKey(ctx, requestParams))
        {
            return;
        }

        String action = requestParams.get("action");
        if (action == null)
        {
            XCRequestSupport.sendInvalidRequest(ctx);
            return;
        }
        // Every action requires SETTINGS-level admin access, checked only after the action name is
        // known to be present.
        if (!XCRequestSupport.hasValidBossAdminAccess(ctx, requestParams, XCRequestSupport.BossCapability.SETTINGS))
        {
            return;
        }

        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.put("action", action);

        switch (action)
        {
            case "reload" -> {
                // A blocked lock state answers 409 with the lock details and no reload is started.
                SyncActionLockState actionLockState = this.sharedWriteLockManager.evaluateSyncActionLockState();
                if (actionLockState.blocked())
                {
                    writeSyncActionBlocked(ctx, actionLockState);
                    return;
                }
                // The reload work runs inside the lease handoff when database sync is the
                // provider, otherwise directly; either way it reports 202 as soon as the check is
                // requested, not when it finishes.
                XCCloudSyncService.OperationResult result = withConsoleLeaseHandoff(ctx, () -> {
                    IPTVBoss.getMainLogger().write("Reloading IPTVBoss XC Server from Boss UI", LogLevel.INFO);
                    IPTVBoss.displayingLoadingMessage("Reloading IPTVBoss XC Server");
                    IPTVBoss.checkSyncStatus(false, false);
                    return new XCCloudSyncService.OperationResult(202, "started", "Reload requested. Check logs for completion.", "");
                });
                // A failing status code has already been written by writeOperationResult, so the
                // shared write below must be skipped.
                if (!writeOperationResult(ctx, root, result))
                {
                    return;
                }
            }
            case "sync" -> {
                try
                {
                    // The sync action toggles: while a NoGUI sync is running it requests
                    // cancellation instead of starting another run, and the lock check applies
                    // only to starting.
                    if (IPTVBoss.getNoGuiRunning())
                    {
                        IPTVBoss.getMainLogger().write("Stopping NoGui Sync from Boss UI", LogLevel.INFO);
                        IPTVBoss.displayingLoadingMessage("Stopping NoGui Sync");
                        // The kill runnable is built with an empty callback and run on this
                        // request thread; the response only says cancellation was requested.
                        Utils.getKillNoGUIRunnable(() -> {}).run();
                        root.put("message", "Cancellation requested; waiting for NoGUI to stop.");
                    }
                    else
                    {
                        SyncActionLockState actionLockState = this.sharedWriteLockManager.evaluateSyncActionLockState();
                        if (actionLockState.blocked())
                        {
                            writeSyncActionBlocked(ctx, actionLockState);
                            return;
                        }
                        IPTVBoss.getMainLogger().write("Starting NoGui Sync from Boss UI", LogLevel.INFO);
                        IPTVBoss.displayingLoadingMessage("Starting NoGui Sync");
                        // Starting goes through the cloud sync service with the console session
                        // and lease headers, so lease ownership is decided there rather than here.
                        XCCloudSyncService.OperationResult result = IPTVBoss.getXCServer().getCloudSyncService().startConsoleSync(
                            ctx.header("X-XC-Console-Session-Id"),
                            ctx.header("X-XC-Console-Lease-Id"),
                            buildManualSyncContext(requestParams));
                        if (!writeOperationResult(ctx, root, result))
                        {
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception while stopping or starting is logged and turned into a generic
                    // 500 so no internal detail reaches the client.
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                    XCRequestSupport.sendJsonError(
                        ctx,
                        HttpStatus.INTERNAL_SERVER_ERROR,
                        "sync_start_failed",
                        "Failed to start sync. Check the server log for details.");
                    return;
                }
            }
            case "forceClearRemoteSyncLock" -> {
                SyncActionLockState actionLockState = this.sharedWriteLockManager.evaluateSyncActionLockState();
                // Refuses with 409 unless the current lock evaluation names an active remote sync
                // lock, so a stale console cannot delete a lock that is no longer blocking.
                if (!"remote_sync_lock_active".equals(actionLockState.errorCode()))
                {
                    XCRequestSupport.sendJsonError(ctx, HttpStatus.CONFLICT, "no_remote_sync_lock", "No remote sync lock is active.");
                    return;
                }
                IPTVBoss.getMainLogger().write("Force clearing the remote sync lock of " + actionLockState.remoteLock().safeHost() + " from Boss UI", LogLevel.INFO);
                this.sharedWriteLockManager.deleteCanonicalRemoteLock();
                root.put("message", "Remote sync lock cleared.");
            }
            // Writes the response first, then exits the process from a separate daemon thread
            // after 250 ms; an interrupted sleep is ignored and the exit still happens.
            case "stop" -> {
                IPTVBoss.getMainLogger().write("Shutting Down IPTVBoss XC Server from Boss UI", LogLevel.INFO);
                IPTVBoss.displayingLoadingMessage("Shutting Down IPTVBoss XC Server");
                root.put("message", "Server shutdown requested.");
                ctx.contentType("application/json; charset=utf-8");
                ctx.result(OBJECT_MAPPER.writeValueAsString(root));

                // Exit shortly after so the response can still be delivered
                Thread shutdownThread = new Thread(() -> {
                    try
                    {
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                    System.exit(0);
                });
                shutdownThread.setDaemon(true);
                shutdownThread.start();
                return;
            }
            default -> {
                XCRequestSupport.sendInvalidRequest(ctx);
                return;
            }
        }

        ctx.contentType("application/json; charset=utf-8");
        ctx.result(OBJECT_MAPPER.writeValueAsString(root));
    }

    /**
     * Runs the starter directly unless the configured sync provider is the XC database, in which
     * case the cloud sync service wraps it using the console session and lease headers.
     */
    private XCCloudSyncService.OperationResult withConsoleLeaseHandoff(Context ctx, Supplier<XCCloudSyncService.OperationResult> starter)
    {
        if (!IPTVBoss.getConfig().isXcDatabaseSyncProvider())
        {
            return starter.get();
        }
        return IPTVBoss.getXCServer().getCloudSyncService().withConsoleLeaseHandoff(
            ctx.header("X-XC-Console-Session-Id"),
            ctx.header("X-XC-Console-Lease-Id"),
            starter);
    }

    /**
     * Status codes below 400 only set the HTTP status and return true, leaving the caller to write
     * the body; 400 and above add an error field, write the body here and return false so the
     * caller stops.
     */
    private boolean writeOperationResult(Context ctx, ObjectNode root, XCCloudSyncService.OperationResult result) throws IOException
    {
        root.put("status", result.status());
        root.put("message", result.message());
        if (result.httpStatus() < 400)
        {
            ctx.status(result.httpStatus());
            return true;
        }
        root.put("error", result.status());
        ctx.status(result.httpStatus());
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(OBJECT_MAPPER.writeValueAsString(root));
        return false;
    }

    /**
     * Merges two progress sources: the background coordinator's snapshot and the NoGUI status,
     * choosing the internal view when an internal sync is active or the coordinator reports
     * DEGRADED.
     */
    ObjectNode buildSyncState()
    {
        ObjectNode state = OBJECT_MAPPER.createObjectNode();
        XCBackgroundSyncCoordinator.Snapshot snapshot =
            IPTVBoss.getXCServer().getBackgroundSyncCoordinator().snapshot();
        boolean internal = IPTVBoss.isInternalSyncActive()
            || snapshot.state() == XCBackgroundSyncCoordinator.Phase.DEGRADED;
        IPTVBoss.NoGuiStatus status = IPTVBoss.getNoGuiStatus();
        boolean cancellationNeedsAttention = "CANCELLATION_NEEDS_ATTENTION".equals(status.state());
        // A cancellation needing attention always wins; otherwise an internal sync shows the
        // coordinator phase name and a NoGUI run shows its own state.
        state.put("state", cancellationNeedsAttention ? status.state() : internal ? snapshot.state().name() : status.state());
        state.put("internal", internal);
        state.put("runId", snapshot.runId());
        state.put("startedAt", snapshot.startedAt() == null ? "" : snapshot.startedAt().toString());
        state.put("currentItem", snapshot.currentItem());
        // The NoGUI message is used while cancelling, when cancellation needs attention, or
        // whenever the sync is not internal; only an internal run in any other state shows the
        // coordinator's message.
        state.put("message", "CANCELLING".equals(status.state()) || cancellationNeedsAttention || !internal
            ? status.message()
            : snapshot.message());
        // Any of four signals marks cancellation as requested, including the presence of the kill
        // file even before the coordinator notices it.
        state.put("cancelRequested", snapshot.cancelRequested()
            || "CANCELLING".equals(status.state())
            || cancellationNeedsAttention
            || IPTVBoss.killFileExists());
        return state;
    }

    /**
     * Builds its own body instead of reusing the action's root, so a blocked response carries
     * status, error code, message and lock details but no action field.
     */
    private void writeSyncActionBlocked(Context ctx, SyncActionLockState actionLockState) throws IOException
    {
        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.put("status", "error");
        root.put("error", actionLockState.errorCode());
        root.put("message", actionLockState.message());
        appendSyncLockState(root, actionLockState);
        ctx.status(HttpStatus.CONFLICT);
        ctx.contentType("application/json; charset=utf-8");
        ctx.result(OBJECT_MAPPER.writeValueAsString(root));
    }

    private void appendSyncLockState(ObjectNode root, SyncActionLockState actionLockState)
    {
        LockSnapshot lockSnapshot = actionLockState.lockSnapshot();
        // Without a snapshot the lockState object is omitted entirely rather than filled with
        // defaults.
        if (lockSnapshot == null)
        {
            return;
        }

        ObjectNode lockState = root.putObject("lockState");
        lockState.put("localNoGuiActive", lockSnapshot.localNoGuiActive());
        lockState.put("localNoGuiMarkerPresent", lockSnapshot.localNoGuiMarkerPresent());
        lockState.put("localNoGuiMemoryFlag", lockSnapshot.localNoGuiMemoryFlag());
        lockState.put("cloudSyncEnabled", actionLockState.cloudSyncEnabled());
        lockState.put("remoteLockStateKnown", lockSnapshot.remoteLockStateKnown());
        lockState.put("remoteLockReadStatus", lockSnapshot.remoteLockReadStatus().name());
        lockState.put("remoteLockFailureMessage", lockSnapshot.remoteLockFailureMessage() == null ? "" : lockSnapshot.remoteLockFailureMessage());
        // When no remote lock is known, the remote fields are still present with empty strings and
        // 0 so the client sees a fixed shape.
        if (actionLockState.remoteLock() != null)
        {
            lockState.put("remoteScope", actionLockState.remoteLock().scope());
            lockState.put("remoteOwnerType", actionLockState.remoteLock().safeOwnerType());
            lockState.put("remoteOperation", actionLockState.remoteLock().safeOperation());
            lockState.put("remoteHost", actionLockState.remoteLock().safeHost());
            lockState.put("remoteCreatedAt", actionLockState.remoteLock().createdAt());
        }
        else
        {
            lockState.put("remoteScope", "");
            lockState.put("remoteOwnerType", "");
            lockState.put("remoteOperation", "");
            lockState.put("remoteHost", "");
            lockState.put("remoteCreatedAt", 0L);
        }
    }

    /**
     * Sources loaded in the running source manager come first and win for a shared id; database
     * sources fill in only ids not yet seen, in database order, and either store may be absent.
     */
    private ArrayNode buildSourceOptions()
    {
        ArrayNode array = OBJECT_MAPPER.createArrayNode();
        LinkedHashMap<Integer, Source> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getSourceManager() != null)
        {
            for (Source source : IPTVBoss.getSourceManager().getSources())
            {
                sourcesById.put(source.getSourceId(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null)
        {
            for (Source source : IPTVBoss.getDatabase().getSources())
            {
                sourcesById.putIfAbsent(source.getSourceId(), source);
            }
        }

        for (Source source : sourcesById.values())
        {
            ObjectNode node = OBJECT_MAPPER.createObjectNode();
            node.put("sourceId", source.getSourceId());
            node.put("name", source.getName());
            node.put("type", source.getType());
            array.add(node);
        }

        return array;
    }

    /**
     * Same merge as for sources over three stores in precedence order: the EPG manager, then the
     * database's old EPG sources, then its current ones; the first entry seen for an id is kept.
     */
    private ArrayNode buildEpgSourceOptions()
    {
        ArrayNode array = OBJECT_MAPPER.createArrayNode();
        LinkedHashMap<Integer, EpgSource> sourcesById = new LinkedHashMap<>();
        if (IPTVBoss.getEpgManger() != null)
        {
            for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources())
            {
                sourcesById.put(source.getSourceid(), source);
            }
        }
        if (IPTVBoss.getDatabase() != null)
        {
            for (EpgSource source : IPTVBoss.getDatabase().getOldEpgSources())
            {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
            for (EpgSource source : IPTVBoss.getDatabase().getEpgSources())
            {
                sourcesById.putIfAbsent(source.getSourceid(), source);
            }
        }

        for (EpgSource source : sourcesById.values())
        {
            ObjectNode node = OBJECT_MAPPER.createObjectNode();
            node.put("sourceId", source.getSourceid());
            node.put("displayName", source.getDisplayName());
            array.add(node);
        }

        return array;
    }

    /**
     * Each flag defaults to true when missing or blank; if all four are explicitly false the
     * request becomes a manual full sync rather than a sync that does nothing.
     */
    private NoGuiSyncContext buildManualSyncContext(Map<String, String> requestParams)
    {
        boolean syncSources = parseBoolean(requestParams.get("syncSources"), true);
        boolean syncEpgs = parseBoolean(requestParams.get("syncEpgs"), true);
        boolean outputM3U = parseBoolean(requestParams.get("outputM3U"), true);
        boolean outputXML = parseBoolean(requestParams.get("outputXML"), true);

        if (!syncSources && !syncEpgs && !outputM3U && !outputXML)
        {
            // The id lists are not consulted on this path.
            return NoGuiSyncContext.manualFullSync();
        }

        return NoGuiSyncContext.manual(
            syncSources,
            syncEpgs,
            outputM3U,
            outputXML,
            parseCsvIds(requestParams.get("sourceIds")),
            parseCsvIds(requestParams.get("epgSourceIds")));
    }

    /**
     * Only the text true in any letter case yields true once a value is present, so yes or 1
     * become false rather than falling back to the default.
     */
    private boolean parseBoolean(String value, boolean defaultValue)
    {
        if (value == null || value.isBlank())
        {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Tokens are trimmed and blank or non-numeric ones are skipped without error; for example 3,
     * ,x,7 yields the ids 3 and 7, and an empty or missing value yields an empty immutable list.
     */
    private List<Integer> parseCsvIds(String value)
    {
        if (value == null || value.isBlank())
        {
            return List.of();
        }

        ArrayList<Integer> ids = new ArrayList<>();
        for (String token : value.split(","))
        {
            String trimmed = token.trim();
            if (trimmed.isEmpty())
            {
                continue;
            }
            try
            {
                ids.add(Integer.parseInt(trimmed));
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return ids;
    }

    /**
     * Reports missing both when the file does not exist and when reading it fails, and drops any
     * cached tail in those cases so a recreated file is read fresh.
     */
    private LogReadResult readLogLines(Logger logger, String logName, int lineLimit)
    {
        File logFile = new File(logger.getLoggerDirectory() + logName);
        if (!logFile.exists())
        {
            this.logTailCache.remove(cacheKey(logger, logName, lineLimit));
            return new LogReadResult(List.of(), true);
        }

        String cacheKey = cacheKey(logger, logName, lineLimit);
        CachedLogTail cached = this.logTailCache.get(cacheKey);
        // A cached tail is reused only while the file's absolute path, modification time and
        // length all still match.
        if (cached != null && cached.matches(logFile))
        {
            return new LogReadResult(cached.lines(), false);
        }

        try
        {
            List<String> lines = readTailLines(logFile, lineLimit);
            this.logTailCache.put(cacheKey, new CachedLogTail(
                logFile.getAbsolutePath(),
                logFile.lastModified(),
                logFile.length(),
                lines
            ));
            return new LogReadResult(lines, false);
        }
        catch (IOException e)
        {
            this.logTailCache.remove(cacheKey);
            return new LogReadResult(List.of(), true);
        }
    }

    /**
     * The line limit is part of the key, so the same file requested at different lengths is cached
     * separately.
     */
    private String cacheKey(Logger logger, String logName, int lineLimit)
    {
        return logger.getLoggerDirectory() + ":" + logName + ":" + lineLimit;
    }

    /**
     * Returns at most lineLimit lines, newest first, each passed through censorSensitiveInfo;
     * lineLimit is at least 1 because it comes from parseLogLineLimit.
     */
    private List<String> readTailLines(File logFile, int lineLimit) throws IOException
    {
        ArrayDeque<String> lines = new ArrayDeque<>(lineLimit);
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r"))
        {
            long fileLength = raf.length();
            if (fileLength == 0L)
            {
                return List.of();
            }

            // Scan backwards to find where the last lineLimit lines begin
            long pointer = fileLength - 1L;
            int newlineCount = 0;
            for (; pointer >= 0; pointer--)
            {
                raf.seek(pointer);
                int nextByte = raf.read();
                // A newline in the final byte only ends the last line and is not counted; for the
                // bytes a, newline, b, newline, c, newline with a limit of 2, newlines at offsets
                // 3 and 1 are counted and reading starts at offset 2, giving b and c.
                if (nextByte == '\n' && pointer < fileLength - 1L)
                {
                    newlineCount++;
                    if (newlineCount == lineLimit)
                    {
                        pointer++;
                        break;
                    }
                }
            }

            // If the scan reaches the start of the file without finding enough newlines, the whole
            // file is read.
            long startOffset = pointer < 0L ? 0L : pointer;
            raf.seek(startOffset);

            String line;
            while ((line = raf.readLine()) != null)
            {
                // readLine also ends lines at a carriage return, so more lines than newlines can
                // appear; dropping the oldest keeps the result within lineLimit.
                if (lines.size() == lineLimit)
                {
                    lines.pollFirst();
                }
                lines.addLast(censorSensitiveInfo(line));
            }
        }

        // Newest line first
        ArrayList<String> ordered = new ArrayList<>(lines.size());
        Iterator<String> iterator = lines.descendingIterator();
        while (iterator.hasNext())
        {
            ordered.add(iterator.next());
        }
        // The returned list is immutable, so the same list can be stored in the cache and handed
        // to each caller.
        return List.copyOf(ordered);
    }

    /**
     * Missing, blank or non-numeric values give 1000; numbers are clamped to the range 1 to
     * MAX_LOG_LINE_LIMIT, so 0 becomes 1 and 50000 becomes 10000.
     */
    private int parseLogLineLimit(String value)
    {
        if (value == null || value.isBlank())
        {
            return 1000;
        }
        try
        {
            return Math.max(1, Math.min(MAX_LOG_LINE_LIMIT, Integer.parseInt(value)));
        }
        catch (NumberFormatException e)
        {
            return 1000;
        }
    }

    /**
     * Accepts only a bare file name of the form logType, a hyphen, an ISO local date and .log;
     * path separators of either kind are refused before anything else is checked.
     */
    private boolean isValidLogName(String logName, String logType)
    {
        if (logName.indexOf('/') >= 0 || logName.indexOf('\\') >= 0)
        {
            return false;
        }

        if (!logName.startsWith(logType + "-") || !logName.endsWith(".log"))
        {
            return false;
        }

        // Strips the logType prefix with its hyphen and the four-character .log suffix; a name
        // with nothing in between leaves an empty string, which fails to parse and is rejected.
        String date = logName.substring(logType.length() + 1, logName.length() - 4);
        try
        {
            LocalDate.parse(date);
            return true;
        }
        catch (DateTimeParseException e)
        {
            return false;
        }
    }

    // Masks hosts, passwords and stream credentials, keeping only the last character of secrets
    private static String censorSensitiveInfo(String line)
    {
        // Matches are found left to right, so a URL such as a scheme and host followed by a stream
        // path is handled in two steps: the host match ends at the first slash, and the
        // stream-path alternative then matches from there.
        Matcher matcher = SENSITIVE_INFO_PATTERN.matcher(line);
        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            String replacement = null;
            if (matcher.group(2) != null)
            {
                replacement = matcher.group(1) + "***";
            }
            else if (matcher.group(4) != null)
            {
                String password = matcher.group(4);
                // All but the final character are replaced with asterisks, so a password value of
                // abc becomes two asterisks followed by c; a one-character value is left
                // unchanged.
                String censoredPassword = password.length() > 1
                    ? "*".repeat(password.length() - 1) + password.charAt(password.length() - 1)
                    : password;
                replacement = matcher.group(3) + censoredPassword;
            }
            else if (matcher.group(6) != null)
            {
                String password = matcher.group(6);
                String censoredPassword = password.length() > 1
                    ? "*".repeat(password.length() - 1) + password.charAt(password.length() - 1)
                    : password;
                // The username segment and anything after the masked segment are kept, so only the
                // second path segment after the stream type is masked.
                replacement = matcher.group(5) + censoredPassword + (matcher.group(7) != null ? matcher.group(7) : "");
            }

            if (replacement != null)
            {
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
        }
        // Copies the text after the last match; a line with no matches comes back unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * missing is true both for an absent file and for a read failure; fetchData uses it to decide
     * on falling back to the current log.
     */
    private record LogReadResult(List<String> lines, boolean missing)
    {
    }

    /**
     * Stores the path, modification time and size seen when the tail was read, so matches can tell
     * whether the file has changed since.
     */
    private record CachedLogTail(String path, long lastModified, long size, List<String> lines)
    {
        private boolean matches(File file)
        {
            return file != null
                && this.path.equals(file.getAbsolutePath())
                && this.lastModified == file.lastModified()
                && this.size == file.length();
        }
    }
}

/*
 * Drives this installation's database sync with XC Server. It covers pairing, restoring the
 * server's current database, and deciding at startup whether to pull, push, lock or report
 * divergence. It also publishes local backups. Most flows follow one chain: request a snapshot or
 * upload, poll the operation with waitForOperation until it reports a revision, restore that
 * revision with pullRevision, then take the editor lease with acquireLease and keep it alive with
 * startHeartbeat. Shared state lives in the client's stored credential and in the global IPTVBoss
 * config, both read and written here; the only mutable field is the heartbeat executor. Most
 * outcomes come back as small records whose state or flags tell the caller what to do next.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates startup restore and shutdown upload for optional XC Server
 * database sync. The shared database is protected with editor leases.
 */
public final class XCCloudSyncCoordinator {

    /**
     * Delay between operation status polls is 500 ms, so the 20-minute timeout below allows
     * roughly 2,400 polls, or fewer when each status request itself takes time.
     */
    private static final long OPERATION_POLL_MILLIS = TimeUnit.MILLISECONDS.toMillis(500);

    /**
     * Upper bound for waitForOperation, 20 minutes or 1,200,000 ms; it is checked only before each
     * poll, so one last request can run past it.
     */
    private static final long OPERATION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(20);

    private final XCCloudClient client;

    /**
     * Executor that renews the editor lease; it is non-null only while a heartbeat runs, changed
     * only inside the synchronized startHeartbeat and stopHeartbeat, and read under the same lock
     * in resetAndUnpair.
     */
    private ScheduledExecutorService heartbeat;

    public XCCloudSyncCoordinator() {
        this(new XCCloudClient());
    }

    /**
     * Package-private so code in this package can supply its own client; the public constructor
     * builds a default one.
     */
    XCCloudSyncCoordinator(XCCloudClient client) {
        this.client = client;
    }

    /**
     * All four must hold: a loaded config, XC Server chosen as sync provider, cloud sync switched
     * on, and a stored credential. A paired client with sync off counts as not configured, which
     * makes startup and push return their skipped results.
     */
    public boolean isConfigured() {
        return IPTVBoss.getConfig() != null
            && IPTVBoss.getConfig().isXcDatabaseSyncProvider()
            && IPTVBoss.getConfig().isXcCloudSyncEnabled()
            && client.credential().isPresent();
    }

    /**
     * Unconfirmed form: against an already bootstrapped server it stops at CONFIRMATION_REQUIRED
     * before pairing, so the caller can ask the user and call again with confirmation set.
     */
    public LinkResult link(String serverUrl, String pairingCode, String clientName) {
        return link(serverUrl, pairingCode, clientName, false);
    }

    public LinkResult link(String serverUrl, String pairingCode, String clientName,
                           boolean confirmedDatabaseReplace) {
        try {
            // Pairing is refused while a credential exists, so a second pairing never overwrites
            // the first.
            if (client.credential().isPresent()) {
                return LinkResult.failure("Unlink this installation from its current XC Server before pairing again.");
            }
            XCCloudClient.ApiResponse discovery = client.discover(serverUrl);
            if (!discovery.success()) {
                return LinkResult.failure(discovery.message());
            }
            // The protocol version must equal the text 1.0 exactly; a missing field reads as empty
            // text and fails as well.
            if (!"1.0".equals(discovery.body().path("protocolVersion").asText())) {
                return LinkResult.failure(
                    "This IPTVBoss build is not compatible with the XC Server cloud-sync protocol.");
            }
            // A bootstrap-pending server takes this installation's database as its first one;
            // otherwise the server's database replaces the local one.
            boolean bootstrap = discovery.body().path("bootstrapPending").asBoolean(false);
            boolean proMember = IPTVBoss.getBossAuthorization() != null
                && IPTVBoss.getBossAuthorization().isProMember();
            if (!pairingAllowed(bootstrap, proMember)) {
                return LinkResult.failure(
                    "IPTVBoss Pro is required to bootstrap a new XC Server. Non-Pro installations can link after the server has been bootstrapped.");
            }
            // The confirmation check runs before pair, so declining leaves both server and local
            // state unchanged.
            if (!bootstrap && !confirmedDatabaseReplace) {
                return LinkResult.needsConfirmation();
            }

            XCCloudClient.ApiResponse pairing = client.pair(serverUrl, pairingCode, clientName);
            if (!pairing.success()) {
                return LinkResult.failure(pairing.message());
            }

            // Bootstrap path: upload a verified local backup as the server's first database, based
            // on the revision chosen from the two responses.
            if (bootstrap) {
                client.setAuthoritativeBaseRevision(bootstrapBaseRevision(discovery.body(), pairing.body()));
                File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                XCCloudClient.ApiResponse upload = client.upload(
                    backup.toPath(), "bootstrap-link");
                if (!upload.success()) {
                    // Pairing has already succeeded here, so a failed upload or operation undoes
                    // it on both sides; without that, the credential check above would refuse the
                    // next link attempt.
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(upload.message());
                }
                OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
                if (!operation.success()) {
                    rollbackFailedBootstrapPairing();
                    return LinkResult.failure(operation.message());
                }
                // Config switches to XC Server sync only after the server confirms the bootstrap
                // revision.
                IPTVBoss.getConfig().setServerUrl(serverUrl);
                IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
                IPTVBoss.getConfig().setDbBackupEnabled(true);
                IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
                client.markRevisionRestored(operation.revision());
                return LinkResult.bootstrap(operation.revision(), "Bootstrap link completed.");
            }
            // Non-bootstrap path: the server's current database replaces the local one.
            return restoreCurrentServerDatabase();
        } catch (Exception e) {
            // If a credential was already stored when the exception came, the pairing stands and
            // the result is RESTORE_REQUIRED, which still counts as paired, rather than FAILED.
            return client.credential().isPresent()
                ? LinkResult.restoreRequired(safeMessage(e))
                : LinkResult.failure(safeMessage(e));
        }
    }

    /**
     * Only a Pro member may pair with a server still awaiting bootstrap. For example, pending and
     * non-Pro gives false, while any server that is not pending gives true.
     */
    static boolean pairingAllowed(boolean bootstrapPending, boolean proMember) {
        return !bootstrapPending || proMember;
    }

    /** Prefers the pairing response's current revision, falling back to discovery's. */
    static long bootstrapBaseRevision(JsonNode discovery, JsonNode pairing) {
        // Jackson's asLong(default) returns the default for a missing field. So pairing {} with
        // discovery currentRevision 7 gives 7, and with both missing the result is 0.
        return pairing.path("currentRevision").asLong(discovery.path("currentRevision").asLong(0L));
    }

    /**
     * Called only after a bootstrap pairing succeeded. Server revocation is best effort, but
     * unlink is not guarded, so an exception from it reaches link's catch.
     */
    private void rollbackFailedBootstrapPairing() {
        try {
            client.revokeSelf();
        } catch (Exception ignored) {
            // Local rollback must proceed even when the server cannot be reached.
        }
        client.unlink();
    }

    /**
     * Restores whatever the server currently holds: queue a snapshot, wait for its revision and
     * pull it. When sync is fully configured, it then takes the editor lease.
     */
    public LinkResult restoreCurrentServerDatabase() {
        try {
            if (client.credential().isEmpty()) {
                return LinkResult.failure("Pair this installation before downloading the server database.");
            }
            XCCloudClient.ApiResponse queued = client.createCurrentSnapshot();
            if (!queued.success()) {
                // Every failure after the credential check returns RESTORE_REQUIRED, which
                // LinkResult still counts as paired.
                return LinkResult.restoreRequired(queued.message());
            }
            OperationWaitResult operation = waitForOperation(queued.body().path("operationId").asText());
            if (!operation.success()) {
                return LinkResult.restoreRequired(operation.message());
            }
            PullResult pull = pullRevision(operation.revision());
            if (!pull.success()) {
                return LinkResult.restoreRequired(pull.message());
            }
            // Without full sync configuration, stop after the restore without acquiring editing.
            if (!isConfigured()) {
                return LinkResult.ready(operation.revision(),
                    "Paired and restored the current XC Server database.");
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                // A failed acquire that reports another editor's active lease becomes READ_ONLY,
                // which still counts as success; any other lease failure is BLOCKED.
                return hasActiveLease(lease.lease())
                    ? LinkResult.readOnly(operation.revision(), lease.message(), lease.lease())
                    : LinkResult.blocked(operation.revision(), lease.message());
            }
            // The heartbeat starts only once the lease is held.
            startHeartbeat();
            return LinkResult.ready(operation.revision(),
                "Paired, restored the current XC Server database, and acquired editing.");
        } catch (Exception e) {
            return LinkResult.restoreRequired(safeMessage(e));
        }
    }

    public StartupResult synchronizeAtStartup(boolean forceTakeover) {
        // The public entry starts the lease-retry counter at zero.
        return synchronizeAtStartup(forceTakeover, 0);
    }

    /**
     * Checks run in a fixed order: configured, reachable, bootstrap pending, sync enabled, Server
     * Sync running, revision comparison, lease, console handoff, offline publishing. Retries
     * happen at attempts 0, 1 and 2, so one public call makes at most four passes. Each pass
     * repeats the status and snapshot requests.
     */
    private StartupResult synchronizeAtStartup(boolean forceTakeover, int attempt) {
        if (!isConfigured()) {
            return StartupResult.skipped("XC Server cloud sync is not configured.");
        }
        // isConfigured above has just required a credential to be present.
        XCCloudClientCredential credential = client.credential().orElseThrow();

        XCCloudClient.ApiResponse status = client.status();
        if (!status.success()) {
            // Saved local credentials work offline in the GUI;
            // headless operation remains fail-closed.
            if (IPTVBoss.isUsingGUI()) {
                return StartupResult.offline(status.message());
            }
            return StartupResult.blocked(status.message());
        }
        // A missing currentRevision reads as 0.
        long serverRevision = status.body().path("currentRevision").asLong();
        // Lineage is missing when the server reports revision 0 but this client has seen a later
        // one, e.g. server 0 and local 5. It uses the status revision from before any snapshot
        // replaces it.
        boolean missingLineage = serverRevision == 0L && credential.lastKnownRevision > 0L;
        if (status.body().path("bootstrapPending").asBoolean(false)) {
            // A pending bootstrap is handed to a separate recovery flow
            // instead of failing this pairing.
            return StartupResult.bootstrapRecoveryRequired(serverRevision, status.body());
        }
        // Only an explicit false blocks; a body without cloudSyncEnabled is treated as enabled.
        if (status.body().has("cloudSyncEnabled")
            && !status.body().path("cloudSyncEnabled").asBoolean(false)) {
            return StartupResult.blocked(
                "XC Server global database sync is disabled. Enable it in the XC Server Dashboard.");
        }
        // Checked before any revision or lease work, so a running Server Sync yields SYNC_RUNNING
        // without touching the database or the lease.
        if (status.body().path("syncRunning").asBoolean(false)) {
            return StartupResult.syncRunning(serverRevision);
        }
        // Without an active lease, have the server publish a current snapshot
        // and compare against its revision.
        if (!hasActiveLease(status.body().path("lease"))) {
            OperationWaitResult snapshot = prepareCurrentSnapshot();
            if (!snapshot.success()) {
                return StartupResult.blocked(snapshot.message());
            }
            // From here on, the snapshot revision replaces the status revision in every
            // comparison; when a lease is active, the status revision is used as is.
            serverRevision = snapshot.revision();
        }
        // Console takeover is judged from the lease in the status response, read before this
        // client's forced acquire replaces it.
        boolean takingOverConsole = forceTakeover
            && "console".equalsIgnoreCase(status.body().path("lease").path("ownerType").asText());

        // A pending restore is pulled first, whatever the revisions, and the credential is re-read
        // so later checks see the state after that restore. Missing lineage is reported only when
        // no restore is pending.
        if (credential.restorePending) {
            PullResult restored = pullRevision(serverRevision);
            if (!restored.success()) {
                return StartupResult.blocked(restored.message());
            }
            credential = client.credential().orElseThrow();
        } else if (missingLineage) {
            return StartupResult.diverged(serverRevision,
                "The server's backup lineage was missing. Choose Keep Server to adopt its current database.");
        }
        // Offline edits conflict with any server change. For example, dirty local at revision 10
        // with the server at 12 is DIVERGED, while a server still at 10 falls through to
        // publishing.
        if (credential.offlineDirty && serverRevision != credential.lastKnownRevision) {
            return StartupResult.diverged(serverRevision,
                "Both the local database and XC Server changed while this client was offline.");
        }
        // A server ahead is pulled; a server behind, e.g. 8 against local 10, is DIVERGED; equal
        // revisions pull nothing.
        if (serverRevision > credential.lastKnownRevision) {
            PullResult pull = pullRevision(serverRevision);
            if (!pull.success()) {
                return StartupResult.blocked(pull.message());
            }
        } else if (serverRevision < credential.lastKnownRevision) {
            return StartupResult.diverged(serverRevision, "The local XC backup is ahead of the server backup.");
        }

        LeaseAcquireResult lease = acquireLease(forceTakeover);
        if (!lease.success()) {
            // The whole pass repeats only for retryable error codes and only when no active lease
            // stands in the way. An active lease held elsewhere yields LOCKED, carrying that lease
            // for the caller.
            if (lease.retryable() && !hasActiveLease(lease.lease()) && attempt < 3) {
                return synchronizeAtStartup(forceTakeover, attempt + 1);
            }
            return hasActiveLease(lease.lease())
                ? StartupResult.locked(lease.message(), lease.lease())
                : StartupResult.blocked(lease.message());
        }
        if (takingOverConsole) {
            // After a console takeover, the new lease's baseRevision (default: current server
            // revision) marks where the console stopped. A newer revision is pulled; if that pull
            // fails, the fresh lease is released rather than left held over an outdated database.
            long handoffRevision = lease.lease().path("baseRevision").asLong(serverRevision);
            XCCloudClientCredential refreshedCredential = client.credential().orElseThrow();
            if (handoffRevision > refreshedCredential.lastKnownRevision) {
                PullResult pull = pullRevision(handoffRevision);
                if (!pull.success()) {
                    releaseLease();
                    return StartupResult.blocked("Server Console takeover succeeded, but the latest database could not be restored: "
                        + pull.message());
                }
            }
            // Re-read so the offline check below sees the state after any handoff pull.
            credential = client.credential().orElseThrow();
            serverRevision = handoffRevision;
        }

        // Offline edits are published through pushBackup, which starts the heartbeat itself on
        // success, so this branch returns without calling startHeartbeat.
        if (credential.offlineDirty) {
            try {
                File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
                PushResult push = pushBackup(backup.toPath(), "offline-recovery");
                if (!push.success()) {
                    return StartupResult.blocked(push.message());
                }
                return StartupResult.ready(push.revision());
            } catch (Exception e) {
                return StartupResult.blocked("Could not publish offline database changes: " + safeMessage(e));
            }
        }

        startHeartbeat();
        return StartupResult.ready(serverRevision);
    }

    /** Enables database sync on the server and locally, then synchronizes. */
    public StartupResult enableSyncAndSynchronize() {
        if (client.credential().isEmpty()) {
            return StartupResult.blocked("Pair this installation before enabling XC Server database sync.");
        }
        // The server must accept enable-sync before any local config changes; then a normal
        // startup pass runs without forced takeover.
        XCCloudClient.ApiResponse activation = client.control("enable-sync");
        if (!activation.success()) {
            return StartupResult.blocked("XC Server database sync could not be enabled: "
                + activation.message());
        }
        IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
        return synchronizeAtStartup(false);
    }

    /**
     * Uploads this GUI's verified database to complete a pending server
     * bootstrap, keeping the given client pairings.
     */
    public StartupResult recoverBootstrap(Set<String> retainedClientIds) {
        try {
            // With no credential this throws, and the catch reports it as BLOCKED.
            XCCloudClientCredential credential = client.credential().orElseThrow();
            // The retained set must include this client's own id, or the recovering GUI would drop
            // its own pairing; a null set blocks too.
            if (retainedClientIds == null || !retainedClientIds.contains(credential.clientId)) {
                return StartupResult.blocked("The recovering GUI must remain paired.");
            }
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            XCCloudClient.ApiResponse upload = client.recoverBootstrap(backup.toPath(), retainedClientIds);
            if (!upload.success()) {
                return StartupResult.blocked(upload.message());
            }
            OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
            if (!operation.success()) {
                return StartupResult.blocked(operation.message());
            }
            client.markRevisionRestored(operation.revision());
            IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
            IPTVBoss.getConfig().setDbBackupEnabled(true);
            IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
            // Any non-READY outcome, including LOCKED or DIVERGED, is folded into BLOCKED with its
            // message, and its lease detail is dropped.
            StartupResult synchronizedResult = synchronizeAtStartup(false);
            return synchronizedResult.state() == StartupResult.State.READY
                ? synchronizedResult
                : StartupResult.blocked("Server bootstrap completed, but editing could not resume: "
                    + synchronizedResult.message());
        } catch (Exception e) {
            return StartupResult.blocked("XC Server bootstrap recovery failed: " + safeMessage(e));
        }
    }

    /** Resets the server's bootstrap trust, then removes the local pairing. */
    public FreshResetResult resetAndUnpair(String confirmation) {
        try {
            // Remembered so that a failed reset can put the heartbeat back as it was.
            boolean heartbeatWasRunning;
            synchronized (this) {
                heartbeatWasRunning = heartbeat != null;
            }
            // Stopped before the reset request so no renewal runs while the server resets its
            // trust.
            stopHeartbeat();
            XCCloudClient.ApiResponse response = client.resetBootstrapTrust(confirmation);
            if (!response.success()) {
                if (heartbeatWasRunning) {
                    startHeartbeat();
                }
                return FreshResetResult.failure(response.message());
            }
            // Local pairing, the sync flag and the GUI dirty marker are cleared only after the
            // server accepts the reset.
            client.unlink();
            if (IPTVBoss.getConfig() != null) {
                IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
            }
            IPTVBoss.clearGuiBackupDirty();
            return FreshResetResult.success(response.message());
        } catch (Exception e) {
            return FreshResetResult.failure("XC Server trust reset failed: " + safeMessage(e));
        }
    }

    /** Uploads an already-created verified backup. */
    public PushResult pushBackup(Path backup, String reason) {
        // Returns skipped, not failure, when sync is not configured. While a restore is pending it
        // is refused outright, until a startup pass restores the server's database.
        if (!isConfigured()) {
            return PushResult.skipped("XC Server cloud sync is not configured.");
        }
        XCCloudClientCredential credential = client.credential().orElseThrow();
        if (credential.restorePending) {
            return PushResult.failure(
                "A published server database still needs to be restored. Reopen the desktop to synchronize before uploading again.");
        }
        // The stored lease is kept when it has an id and expires after now; an expiry equal to the
        // current millisecond counts as expired and triggers a new acquire.
        if (credential.leaseId == null || credential.leaseId.isBlank()
            || credential.leaseExpiresAt <= System.currentTimeMillis()) {
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return PushResult.failure(lease.message());
            }
        }
        XCCloudClient.ApiResponse upload = client.upload(backup, reason);
        if (!upload.success()) {
            return PushResult.failure(upload.message());
        }
        OperationWaitResult operation = waitForOperation(upload.body().path("operationId").asText());
        if (!operation.success()) {
            return PushResult.failure(operation.message());
        }
        // The revision the server reports after publication is pulled back, so the open database
        // matches what the server now holds.
        PullResult merged = pullRevision(operation.revision());
        if (!merged.success()) {
            return PushResult.failure("Backup was published, but the merged server database could not be restored: "
                + merged.message());
        }
        // Re-acquire the lease; if that fails, fall back to a full startup
        // synchronization before reporting success.
        LeaseAcquireResult lease = acquireLease(false);
        // When re-acquiring fails, a full startup pass decides, and only a READY result lets the
        // push report success; the backup stays published either way.
        if (!lease.success()) {
            StartupResult resumed = synchronizeAtStartup(false);
            if (resumed.state() != StartupResult.State.READY) {
                return PushResult.failure("Backup was published, but editing could not resume: "
                    + resumed.message());
            }
        }
        // Also runs when the startup fallback already started one; startHeartbeat replaces any
        // existing executor, so only one remains.
        startHeartbeat();
        return PushResult.success(operation.revision(), operation.message());
    }

    /** Replaces the open local database with the server's current authority. */
    public PullResult pullLatest() {
        OperationWaitResult snapshot = prepareCurrentSnapshot();
        // A failed snapshot request or wait becomes a PullResult failure with revision 0.
        return snapshot.success()
            ? pullRevision(snapshot.revision())
            : PullResult.failure(snapshot.message());
    }

    /** Asks XC Server for a snapshot of its current database and waits for it. */
    private OperationWaitResult prepareCurrentSnapshot() {
        XCCloudClient.ApiResponse snapshot = client.createCurrentSnapshot();
        return snapshot.success()
            ? waitForOperation(snapshot.body().path("operationId").asText())
            : OperationWaitResult.failure(snapshot.message());
    }

    /** Returns a reconnected GUI to the current XC authority. */
    public ResumeResult resumeAfterLeaseLoss() {
        try {
            // Preserve any local edits before replacing the database.
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            // The lease is taken only after the database matches the server's latest revision.
            PullResult pull = pullLatest();
            if (!pull.success()) {
                return ResumeResult.failure(pull.message());
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return ResumeResult.failure(lease.message());
            }
            client.markRevisionRestored(pull.revision());
            startHeartbeat();
            return ResumeResult.success("Reloaded the latest XC Server database and resumed editing.");
        } catch (Exception e) {
            return ResumeResult.failure("Could not resume XC editing: " + safeMessage(e));
        }
    }

    /** Reloads the latest database and resumes editing after Server Sync. */
    public ResumeResult resumeAfterServerSync() {
        try {
            // Same sequence as resumeAfterLeaseLoss, without the extra local backup beforehand.
            PullResult pull = pullLatest();
            if (!pull.success()) {
                return ResumeResult.failure(pull.message());
            }
            LeaseAcquireResult lease = acquireLease(false);
            if (!lease.success()) {
                return ResumeResult.failure(lease.message());
            }
            client.markRevisionRestored(pull.revision());
            startHeartbeat();
            return ResumeResult.success("Server Sync finished. Reloaded the latest database and resumed editing.");
        } catch (Exception e) {
            return ResumeResult.failure("Could not resume editing after Server Sync: " + safeMessage(e));
        }
    }

    /** Destructively publishes this installation's database to XC Server. */
    public PushResult forcePushCurrentDatabase() {
        XCCloudClient.ApiResponse status = client.status();
        // An unreachable server fails here instead of falling back to offline mode.
        if (!status.success()) {
            return PushResult.failure(status.message());
        }
        long serverRevision = status.body().path("currentRevision").asLong();
        // Use the server's current revision as the base for this push.
        client.setAuthoritativeBaseRevision(serverRevision);
        // Acquires with force set before the backup is made, so a refused lease stops the push
        // without touching the local database.
        LeaseAcquireResult lease = acquireLease(true);
        if (!lease.success()) {
            return PushResult.failure(lease.message());
        }
        try {
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            return pushBackup(backup.toPath(), "force-push-local");
        } catch (Exception e) {
            return PushResult.failure(safeMessage(e));
        }
    }

    /** Downloads and restores an authoritative revision into the open H2 database. */
    public PullResult pullRevision(long revision) {
        // Zero or less means no server backup; status and snapshot responses without a revision
        // read as 0 and end here.
        if (revision <= 0) {
            return PullResult.failure("XC Server does not have an authoritative database backup.");
        }
        // The temp name carries the revision; revision 42 gives IPTVBoss-xc-cloud-42.h2.zip in the
        // temp directory.
        Path downloaded = Path.of(IPTVBoss.getTempDirectory(), "IPTVBoss-xc-cloud-" + revision + ".h2.zip");
        try {
            XCCloudClient.ApiResponse download = client.download(revision, downloaded);
            if (!download.success()) {
                return PullResult.failure(download.message());
            }
            // Order matters: the archive is validated before anything local changes, then a
            // verified backup of the current database is taken. Only after both is the open
            // database overwritten and the revision recorded.
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(downloaded.toFile());
            IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            IPTVBoss.restoreDatabaseArchive(
                downloaded.toFile(), "xc cloud database pull", true);
            client.markRevisionRestored(revision);
            return PullResult.success(revision, "Restored XC Server backup " + revision + ".");
        } catch (Exception e) {
            // Any exception removes the downloaded archive; a failed delete is ignored so the
            // restore error is what gets reported.
            try {
                Files.deleteIfExists(downloaded);
            } catch (Exception ignored) {}
            return PullResult.failure("XC database restore failed: " + safeMessage(e));
        }
    }

    public LeaseAcquireResult acquireLease(boolean force) {
        // Owner type is gui or nogui, and the host name identifies the machine. The lease node and
        // error code are read from the body in both outcomes, so a failure can carry the blocking
        // lease and a code for retryable.
        XCCloudClient.ApiResponse response = client.acquireLease(
            force, IPTVBoss.isUsingGUI() ? "gui" : "nogui", getLocalHost());
        JsonNode lease = response.body().path("lease");
        return response.success()
            ? LeaseAcquireResult.success(lease)
            : new LeaseAcquireResult(false, response.message(), lease,
                response.body().path("error").asText());
    }

    /** Reuses a still-valid lease instead of acquiring a new one. */
    public LeaseAcquireResult reacquireLeaseForShutdown() {
        // Checks only the locally stored lease id and expiry, with no server call. A still-valid
        // lease counts as success with a null lease node, and the heartbeat starts in both success
        // cases.
        if (client.credential()
            .map(credential -> credential.leaseId != null && !credential.leaseId.isBlank()
                && credential.leaseExpiresAt > System.currentTimeMillis())
            .orElse(false)) {
            startHeartbeat();
            return new LeaseAcquireResult(true, "Editor lease already active.", null);
        }
        LeaseAcquireResult lease = acquireLease(false);
        if (lease.success()) {
            startHeartbeat();
        }
        return lease;
    }

    public void releaseLease() {
        // The heartbeat stops first so no renewal runs after the lease is released; a failed
        // release is only logged.
        stopHeartbeat();
        try {
            client.releaseLease();
        } catch (Exception e) {
            log("Failed to release XC cloud editor lease: " + safeMessage(e));
        }
    }

    /** Attempts server-side revocation, then removes the local pairing. */
    public UnpairResult unpair() {
        stopHeartbeat();
        XCCloudClient.ApiResponse revocation = null;
        try {
            // releaseLease catches its own errors, so this catch handles a failing revokeSelf.
            releaseLease();
            revocation = client.revokeSelf();
        } catch (Exception e) {
            log("Failed to revoke XC cloud client before local unpair: " + safeMessage(e));
        }

        // Finish the local cleanup even if the server cannot be reached.
        try {
            client.unlink();
        } catch (Exception e) {
            return UnpairResult.failure("The local XC Server pairing could not be removed: "
                + safeMessage(e));
        }

        // A 401 also counts as revoked, alongside a successful response. Any other outcome still
        // returns success with serverRevoked false, because the local pairing is already gone.
        boolean serverRevoked = revocation != null
            && (revocation.success() || revocation.statusCode() == 401);
        if (serverRevoked) {
            return UnpairResult.success(true, "This installation was unpaired from XC Server.");
        }
        String serverMessage = revocation == null || revocation.message().isBlank()
            ? "XC Server could not be contacted." : revocation.message();
        return UnpairResult.success(false,
            "This installation was unpaired locally. " + serverMessage
                + " Its old server-side pairing may remain until XC Server is reachable.");
    }

    public XCCloudClient getClient() {
        return client;
    }

    /**
     * Blocks the calling thread, polling until the operation reports succeeded or failed; any
     * other status keeps polling, and a failed status request ends the wait at once.
     */
    private OperationWaitResult waitForOperation(String operationId) {
        if (operationId == null || operationId.isBlank()) {
            return OperationWaitResult.failure("XC Server did not return an operation ID.");
        }
        long deadline = System.currentTimeMillis() + OPERATION_TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            XCCloudClient.ApiResponse response = client.operation(operationId);
            if (!response.success()) {
                return OperationWaitResult.failure(response.message());
            }
            String status = response.body().path("status").asText();
            if ("succeeded".equals(status)) {
                // A succeeded body without a revision yields 0, which pullRevision later rejects.
                return OperationWaitResult.success(
                    response.body().path("revision").asLong(),
                    response.body().path("message").asText("XC operation completed."));
            }
            if ("failed".equals(status)) {
                return OperationWaitResult.failure(
                    response.body().path("message").asText("XC operation failed."));
            }
            try {
                Thread.sleep(OPERATION_POLL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers further up can still see it.
                Thread.currentThread().interrupt();
                return OperationWaitResult.failure("XC operation wait was interrupted.");
            }
        }
        return OperationWaitResult.failure("Timed out waiting for XC Server to promote the database.");
    }

    /**
     * Synchronized and stopping any old executor first, so at most one heartbeat exists; its
     * daemon thread does not keep the JVM running. The first renewal runs 30 seconds after start
     * and then every 30 seconds, reporting whether the GUI backup is dirty.
     */
    private synchronized void startHeartbeat() {
        stopHeartbeat();
        heartbeat = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xc-cloud-lease-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        heartbeat.scheduleAtFixedRate(() -> {
            XCCloudClient.ApiResponse response = client.renewLease(IPTVBoss.isGuiBackupDirty());
            if (!response.success()) {
                log("XC cloud editor lease heartbeat failed: " + response.message());
                // On failure the heartbeat stops itself; only a 401 or 409 in GUI mode is passed
                // on, with the returned lease and whether it was a 401.
                stopHeartbeat();
                if ((response.statusCode() == 401 || response.statusCode() == 409)
                    && IPTVBoss.isUsingGUI()) {
                    IPTVBoss.handleXcCloudEditorAccessLost(
                        response.body().path("lease"), response.statusCode() == 401);
                }
            }
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Calling it with no heartbeat running does nothing; shutdownNow interrupts a renewal that is
     * in progress.
     */
    private synchronized void stopHeartbeat() {
        if (heartbeat != null) {
            heartbeat.shutdownNow();
            heartbeat = null;
        }
    }

    /**
     * Falls back to unknown when the host name cannot be resolved.
     */
    private String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * The message is dropped when no main logger exists yet.
     */
    private void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /** Treats only a concrete active lease as locked editing. */
    static boolean hasActiveLease(JsonNode lease) {
        // Null, an empty object or a missing node give false. {leaseId: a} gives true, because
        // active defaults to true and expired to false; adding active false or expired true makes
        // it false.
        return lease != null
            && lease.isObject()
            && !lease.isEmpty()
            && !lease.path("leaseId").asText("").isBlank()
            && lease.path("active").asBoolean(true)
            && !lease.path("expired").asBoolean(false);
    }

    /**
     * Falls back to the simple class name, so an IOException with no message yields IOException.
     */
    private static String safeMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * As the factories build it, serverRevision is 0 for SKIPPED, OFFLINE, BLOCKED and LOCKED;
     * lease is set only for LOCKED and recovery only for BOOTSTRAP_RECOVERY_REQUIRED.
     */
    public record StartupResult(StartupResult.State state, long serverRevision, String message, JsonNode lease,
                                JsonNode recovery) {
        /**
         * The four-argument form leaves recovery null.
         */
        public StartupResult(State state, long serverRevision, String message, JsonNode lease) {
            this(state, serverRevision, message, lease, null);
        }

        public enum State {
            READY,
            SKIPPED,
            OFFLINE,
            BLOCKED,
            LOCKED,
            DIVERGED,
            SYNC_RUNNING,
            BOOTSTRAP_RECOVERY_REQUIRED
        }

        static StartupResult ready(long revision) {
            return new StartupResult(State.READY, revision, "XC cloud database is current.", null, null);
        }

        static StartupResult skipped(String message) {
            return new StartupResult(State.SKIPPED, 0L, message, null, null);
        }

        static StartupResult offline(String message) {
            return new StartupResult(State.OFFLINE, 0L, message, null, null);
        }

        static StartupResult blocked(String message) {
            return new StartupResult(State.BLOCKED, 0L, message, null, null);
        }

        static StartupResult locked(String message, JsonNode lease) {
            return new StartupResult(State.LOCKED, 0L, message, lease, null);
        }

        static StartupResult diverged(long revision, String message) {
            return new StartupResult(State.DIVERGED, revision, message, null, null);
        }

        static StartupResult syncRunning(long revision) {
            return new StartupResult(State.SYNC_RUNNING, revision,
                "Server Sync is running. IPTVBoss will open in read-only mode.", null, null);
        }

        static StartupResult bootstrapRecoveryRequired(long revision, JsonNode recovery) {
            return new StartupResult(State.BOOTSTRAP_RECOVERY_REQUIRED, revision,
                "XC Server has retained this pairing but is awaiting database bootstrap.", null, recovery);
        }
    }

    public record LinkResult(LinkResult.State state, long revision, String message, JsonNode lease) {
        /**
         * success covers editable or read-only outcomes. paired also covers BLOCKED and
         * RESTORE_REQUIRED, where a pairing exists but editing did not start;
         * CONFIRMATION_REQUIRED and FAILED are neither.
         */
        public boolean success() {
            return state == State.READY
                || state == State.BOOTSTRAP
                || state == State.READ_ONLY;
        }

        public boolean paired() {
            return state == State.READY
                || state == State.BOOTSTRAP
                || state == State.READ_ONLY
                || state == State.BLOCKED
                || state == State.RESTORE_REQUIRED;
        }

        public boolean bootstrap() {
            return state == State.BOOTSTRAP;
        }

        public boolean readOnly() {
            return state == State.READ_ONLY;
        }

        public boolean restorePending() {
            return state == State.RESTORE_REQUIRED;
        }

        public boolean confirmationRequired() {
            return state == State.CONFIRMATION_REQUIRED;
        }

        public enum State {
            READY,
            BOOTSTRAP,
            READ_ONLY,
            BLOCKED,
            RESTORE_REQUIRED,
            CONFIRMATION_REQUIRED,
            FAILED
        }

        static LinkResult ready(long revision, String message) {
            return new LinkResult(State.READY, revision, message, null);
        }

        static LinkResult bootstrap(long revision, String message) {
            return new LinkResult(State.BOOTSTRAP, revision, message, null);
        }

        static LinkResult readOnly(long revision, String message, JsonNode lease) {
            return new LinkResult(State.READ_ONLY, revision, message, lease);
        }

        static LinkResult blocked(long revision, String message) {
            return new LinkResult(State.BLOCKED, revision, message, null);
        }

        /**
         * The reason is appended to a fixed prefix, so callers get one full message.
         */
        static LinkResult restoreRequired(String message) {
            return new LinkResult(State.RESTORE_REQUIRED, 0L,
                "Paired, but the server database still needs to be restored: " + message, null);
        }

        static LinkResult needsConfirmation() {
            return new LinkResult(State.CONFIRMATION_REQUIRED, 0L,
                "Pairing will replace this installation's current database.", null);
        }

        static LinkResult failure(String message) {
            return new LinkResult(State.FAILED, 0L, message, null);
        }
    }

    /**
     * skipped separates a not-configured sync from a real failure; both carry revision 0.
     */
    public record PushResult(boolean success, boolean skipped, long revision, String message) {
        static PushResult success(long revision, String message) {
            return new PushResult(true, false, revision, message);
        }

        static PushResult failure(String message) {
            return new PushResult(false, false, 0L, message);
        }

        static PushResult skipped(String message) {
            return new PushResult(false, true, 0L, message);
        }
    }

    public record PullResult(boolean success, long revision, String message) {
        static PullResult success(long revision, String message) {
            return new PullResult(true, revision, message);
        }

        static PullResult failure(String message) {
            return new PullResult(false, 0L, message);
        }
    }

    public record LeaseAcquireResult(boolean success, String message, JsonNode lease,
                                     String errorCode) {
        /**
         * The three-argument form sets an empty error code, which retryable treats as not
         * retryable.
         */
        public LeaseAcquireResult(boolean success, String message, JsonNode lease) {
            this(success, message, lease, "");
        }

        /**
         * These four server error codes let synchronizeAtStartup repeat its pass; any other code,
         * including empty, does not.
         */
        boolean retryable() {
            return "publication_pending".equals(errorCode)
                || "stale_revision".equals(errorCode)
                || "server_busy".equals(errorCode)
                || "operation_in_progress".equals(errorCode);
        }

        static LeaseAcquireResult success(JsonNode lease) {
            return new LeaseAcquireResult(true, "Editor lease acquired.", lease);
        }

        static LeaseAcquireResult failure(String message, JsonNode lease) {
            return new LeaseAcquireResult(false, message, lease);
        }
    }

    /**
     * success is false only when the local unlink fails; serverRevoked reports the server side
     * separately.
     */
    public record UnpairResult(boolean success, boolean serverRevoked, String message) {
        static UnpairResult success(boolean serverRevoked, String message) {
            return new UnpairResult(true, serverRevoked, message);
        }

        static UnpairResult failure(String message) {
            return new UnpairResult(false, false, message);
        }
    }

    public record FreshResetResult(boolean success, String message) {
        static FreshResetResult success(String message) {
            return new FreshResetResult(true, message);
        }

        static FreshResetResult failure(String message) {
            return new FreshResetResult(false, message);
        }
    }

    public record ResumeResult(boolean success, String message) {
        static ResumeResult success(String message) {
            return new ResumeResult(true, message);
        }

        static ResumeResult failure(String message) {
            return new ResumeResult(false, message);
        }
    }

    /**
     * Internal result of waitForOperation; a failure carries revision 0.
     */
    private record OperationWaitResult(boolean success, long revision, String message) {
        static OperationWaitResult success(long revision, String message) {
            return new OperationWaitResult(true, revision, message);
        }

        static OperationWaitResult failure(String message) {
            return new OperationWaitResult(false, 0L, message);
        }
    }
}

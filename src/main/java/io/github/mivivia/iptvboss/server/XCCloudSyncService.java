/*
 * Coordinates one-editor-at-a-time editing of the server database among paired clients and the
 * server console, and publishes each accepted database as a numbered revision. Clients pair with a
 * short-lived eight-digit code and receive a bearer token. Only SHA-256 hashes of codes and tokens
 * are persisted, and later calls authenticate by hashing the presented token. Editing is gated by
 * a single lease in CloudState; uploads need that lease and the current revision, are staged and
 * checksummed, then promoted on a background thread with a safety backup for rollback. Published
 * revisions are pruned by retention days, and the newest is archived to a cloud provider on a
 * single worker thread. Nearly every entry point reloads state from the store under the instance
 * monitor, so the persisted state, not fields, carries leases, operations and revisions between
 * calls.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.ClientTrust;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.CloudState;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.Lease;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.Operation;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.Revision;
import io.github.mivivia.iptvboss.server.XCCloudStateStore.ServerTrust;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.backup.BackupRetentionPolicy;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The pairing code shown to users and the per-address attempt windows live only in this instance's
 * memory, so a restart forgets them. Trust, lease, revisions and operations persist through
 * XCCloudStateStore.
 */
final class XCCloudSyncService {

    /**
     * receiveUpload rejects any upload whose trimmed protocol version differs from this value, and
     * discovery advertises it to clients.
     */
    static final String PROTOCOL_VERSION = "1.0";
    /**
     * 1 GiB, which is 1,073,741,824 bytes. It is checked against the declared Content-Length
     * before streaming and again inside copyLimited as bytes arrive.
     */
    static final long MAX_BACKUP_BYTES = 1024L * 1024L * 1024L;
    /**
     * 120,000 ms. A lease not renewed within this time is dropped by clearExpiredLease, unless an
     * idle release is pending on it.
     */
    static final long LEASE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(2);
    static final long PAIRING_CODE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Failed pairing attempts are counted per remote address inside a window that starts at that
     * address's first attempt. Five failures block further tries until the window's ten minutes
     * have passed.
     */
    private static final long PAIRING_ATTEMPT_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final int MAX_PAIRING_ATTEMPTS = 5;
    /**
     * hasUploadCapacity requires twice the upload size plus this reserve to be free. For example,
     * a 100 MiB upload needs 712 MiB of usable space.
     */
    private static final long STORAGE_RESERVE_BYTES = 512L * 1024L * 1024L;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Source of both the eight-digit pairing codes and the 32-byte client tokens.
     */
    private final SecureRandom random = new SecureRandom();
    private final XCCloudStateStore store;
    private final ServerReloadApiKeyStore reloadApiKeyStore;
    /**
     * Reads, writes and deletes the remote lock record used when editing is coordinated through
     * shared cloud storage instead of this server's data sync.
     */
    private final SharedWriteLockManager sharedWriteLockManager = new SharedWriteLockManager();
    /**
     * Single daemon worker, so archive uploads run one at a time in submission order and never
     * keep the JVM alive. Both shutdown paths stop it with shutdownNow.
     */
    private final ExecutorService archiveExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-cloud-safety-archive");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Baseline for the uptimeMillis value reported by status.
     */
    private final long startedAt = System.currentTimeMillis();
    /**
     * Keyed by remote address, or by "unknown" when the address is blank. Only pair and
     * resetTrustForFreshSetup touch it, and both run under the instance monitor.
     */
    private final Map<String, PairingAttemptWindow> pairingAttempts = new HashMap<>();
    /**
     * The plaintext code exists only here, while trust stores its hash. It is empty until first
     * requested after startup, after a successful pairing and after a trust reset, and
     * ensurePairingCode treats empty as "create a new code".
     */
    private volatile String visiblePairingCode = "";
    /**
     * Set once by shutdown or abandonPublicationOnShutdown and never cleared. Lease acquisition
     * and renewal and the idle monitor check it to refuse new work.
     */
    private volatile boolean shuttingDown;
    private ScheduledExecutorService idleMonitor;
    /**
     * Last logged idle-release outcome. The monitor polls every five seconds, so only a change is
     * logged.
     */
    private String lastIdleReleaseStatus = "";

    /**
     * Idempotent: a second call, or any call after shutdown, does nothing. The task starts five
     * seconds after the call and repeats five seconds after each run ends. RuntimeExceptions are
     * caught and logged, because an exception escaping a scheduleWithFixedDelay task suppresses
     * all later runs.
     */
    synchronized void startIdleMonitor() {
        if (idleMonitor != null || shuttingDown) {
            return;
        }
        idleMonitor = Executors.newSingleThreadScheduledExecutor(action -> {
            Thread thread = new Thread(action, "xc-console-idle-monitor");
            thread.setDaemon(true);
            return thread;
        });
        idleMonitor.scheduleWithFixedDelay(() -> {
            try {
                releaseIdleConsole();
            } catch (RuntimeException failure) {
                log(failure);
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Reads the configured idle limit in minutes. Values outside 1 to 60 fall back to 5 rather
     * than being clamped, so 0 or 90 both give 300,000 ms, and 10 gives 600,000 ms.
     */
    private long consoleIdleMillis() {
        int minutes = IPTVBoss.getConfig() == null ? 5 : IPTVBoss.getConfig().getConsoleEditIdleMinutes();
        return TimeUnit.MINUTES.toMillis(minutes >= 1 && minutes <= 60 ? minutes : 5);
    }

    /**
     * The idle clock starts from the last recorded activity. If none is recorded it starts from
     * acquisition, and failing that from the last renewal, recovered as expiresAt minus the TTL.
     * Example: lastActivityAt 1,000,000 with a 5-minute limit gives a deadline of 1,300,000.
     */
    private long idleDeadline(XCCloudStateStore.Lease lease) {
        long activity = lease.lastActivityAt > 0
                ? lease.lastActivityAt
                : (lease.acquiredAt != 0 ? lease.acquiredAt : lease.expiresAt - LEASE_TTL_MILLIS);
        return activity + consoleIdleMillis();
    }

    /**
     * Only console leases can be idle. Once idleReleasePending is set, the lease counts as idle
     * regardless of the clock, so renewals keep being refused while the release finishes.
     */
    private boolean consoleIdle(XCCloudStateStore.Lease lease) {
        return lease != null && "console".equals(lease.ownerType)
                && (lease.idleReleasePending || System.currentTimeMillis() >= idleDeadline(lease));
    }

    /**
     * Works in three steps. It captures the session and lease ids under the monitor, runs the
     * release outside it because the release may flush pending user changes, and then re-locks to
     * record the outcome. The session id is recovered by stripping the "xc-console:" prefix that
     * acquireConsoleLease puts on every console lease's clientId.
     */
    void releaseIdleConsole() {
        String sessionId;
        String leaseId;
        synchronized (this) {
            if (shuttingDown) {
                return;
            }
            XCCloudStateStore.CloudState state = store.loadState();
            if (!consoleIdle(state.lease)) {
                return;
            }
            sessionId = state.lease.clientId.substring("xc-console:".length());
            leaseId = state.lease.leaseId;
        }
        ConsoleLeaseReleaseResult result =
                releaseConsoleLeaseWithResult(sessionId, leaseId, true);
        synchronized (this) {
            XCCloudStateStore.CloudState state = store.loadState();
            // The lease may have been released or replaced while unlocked, so the error is only
            // written back to the same lease that is still awaiting its idle release.
            if (ownsConsoleLease(state, sessionId, leaseId) && state.lease.idleReleasePending) {
                // A 200 result clears any earlier error, and any other result stores its message
                // for consoleLeaseStatus to show.
                state.lease.idleReleaseError = result.httpStatus() == 200 ? "" : result.message();
                store.saveState(state);
            }
        }
        // The lease id is part of the key, so the same outcome on a newer lease is logged again.
        String status = leaseId + ":" + result.status() + ":" + result.message();
        if (!status.equals(lastIdleReleaseStatus) && IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(
                    "Console idle release: " + result.status() + " | " + result.message(), LogLevel.INFO);
        }
        lastIdleReleaseStatus = status;
    }

    XCCloudSyncService() {
        this(new XCCloudStateStore(), new ServerReloadApiKeyStore());
    }

    /**
     * The reload-key store is placed at the path chosen by the state store and uses the UTC system
     * clock.
     */
    XCCloudSyncService(XCCloudStateStore store) {
        this(store, new ServerReloadApiKeyStore(store.reloadApiKeyPath(), Clock.systemUTC()));
    }

    /**
     * Startup reconciliation runs before the service takes requests. Reload-key names are aligned
     * with client names, operations left unfinished by a previous run are failed, and revisions
     * past retention are pruned.
     */
    XCCloudSyncService(XCCloudStateStore store, ServerReloadApiKeyStore reloadApiKeyStore) {
        this.store = store;
        this.reloadApiKeyStore = reloadApiKeyStore;
        store.loadTrust();
        reconcileReloadKeyNames();
        reconcileInterruptedState();
        cleanupBackupHistory();
    }

    /**
     * Passes every trusted client's current name, revoked ones included, to the reload-key store
     * so stored key names match the trust file.
     */
    private synchronized void reconcileReloadKeyNames() {
        ServerTrust trust = store.loadTrust();
        for (ClientTrust client : trust.clients.values()) {
            reloadApiKeyStore.renameReloadKeysForClient(client.clientId, client.name);
        }
    }

    /**
     * At construction no background thread of this instance exists yet, so any operation not yet
     * succeeded or failed was cut off by a restart. Marking it failed stops hasActiveOperation
     * from blocking uploads and snapshots forever.
     */
    private synchronized void reconcileInterruptedState() {
        CloudState state = store.loadState();
        boolean changed = false;
        long now = System.currentTimeMillis();
        // Unlike clearExpiredLease, this drops an expired lease even when an idle release was
        // pending, since the release cannot still be running after a restart.
        if (state.lease != null && state.lease.expiresAt <= now) {
            state.lease = null;
            changed = true;
        }
        for (Operation operation : state.operations.values()) {
            if (!"succeeded".equals(operation.status) && !"failed".equals(operation.status)) {
                operation.status = "failed";
                operation.message = "Operation was interrupted by an XC Server restart.";
                operation.completedAt = now;
                changed = true;
            }
        }
        if (changed) {
            store.saveState(state);
        }
        // Staged uploads belonged to the operations just failed, so the staging area is emptied.
        store.clearStaging();
    }

    /**
     * Unauthenticated summary. "ready" is true only when a server exists and is not waiting for
     * bootstrap, and requiresHttps is always true.
     */
    synchronized ObjectNode discovery() {
        ServerTrust trust = store.loadTrust();
        CloudState state = store.loadState();
        XCServer server = IPTVBoss.getXCServer();
        boolean bootstrap = server != null && server.isBootstrapPending();
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("protocolVersion", PROTOCOL_VERSION);
        root.put("appVersion", IPTVBoss.getVersion());
        root.put("serverId", trust.serverId);
        root.put("bootstrapPending", bootstrap);
        root.put("ready", server != null && !bootstrap);
        root.put("cloudSyncEnabled", isDataSyncEnabled());
        root.put("currentRevision", state.currentRevision);
        root.put("pairingAvailable", server != null);
        root.put("requiresHttps", true);
        root.put("maxBackupBytes", MAX_BACKUP_BYTES);
        return root;
    }

    /**
     * Reuses the current code while it is unexpired. After a restart the in-memory code is empty,
     * so a fresh code and hash replace any persisted hash whose plaintext is no longer known.
     */
    synchronized String ensurePairingCode() {
        ServerTrust trust = store.loadTrust();
        long now = System.currentTimeMillis();
        if (visiblePairingCode.isBlank() || trust.pairingCodeExpiresAt <= now) {
            visiblePairingCode = createPairingCode();
            trust.pairingCodeHash = hash(visiblePairingCode);
            trust.pairingCodeExpiresAt = now + PAIRING_CODE_TTL_MILLIS;
            store.saveTrust(trust);
        }
        return visiblePairingCode;
    }

    /**
     * Remaining seconds are floored and never negative. For example, 599,999 ms left reports 599.
     */
    synchronized PairingCodeResult pairingCode() {
        String code = ensurePairingCode();
        long expiresAt = store.loadTrust().pairingCodeExpiresAt;
        return new PairingCodeResult(code, expiresAt, Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000));
    }

    /**
     * The rate limit is checked before the code, and only wrong or expired codes add to the
     * failure count. On success the code is consumed (hash cleared, expiry zeroed) and the
     * address's window is dropped. The token is returned once; only its hash is kept.
     */
    synchronized PairResult pair(String pairingCode, String installId, String clientName, String remoteAddress) {
        String rateLimitKey = safe(remoteAddress).isBlank() ? "unknown" : safe(remoteAddress);
        PairingAttemptWindow attempts = pairingAttempts.computeIfAbsent(
                rateLimitKey, ignored -> new PairingAttemptWindow(System.currentTimeMillis()));
        // Replaces the window once ten minutes have passed since it started. Five failures at
        // minutes 1 to 3 therefore block that address until minute 10 of the window.
        if (attempts.startedAt + PAIRING_ATTEMPT_WINDOW_MILLIS <= System.currentTimeMillis()) {
            attempts = new PairingAttemptWindow(System.currentTimeMillis());
            pairingAttempts.put(rateLimitKey, attempts);
        }
        if (attempts.failures >= MAX_PAIRING_ATTEMPTS) {
            return PairResult.error(429, "pairing_rate_limited",
                    "Too many failed pairing attempts. Try again later.");
        }
        ServerTrust trust = store.loadTrust();
        // An empty stored hash, as left after a successful pairing, never matches a 64-character
        // digest. Digests are compared with MessageDigest.isEqual.
        if (pairingCode == null || pairingCode.isBlank()
                || trust.pairingCodeExpiresAt < System.currentTimeMillis()
                || !MessageDigest.isEqual(hash(pairingCode).getBytes(), trust.pairingCodeHash.getBytes())) {
            attempts.failures++;
            return PairResult.error(401, "invalid_pairing_code", "The pairing code is invalid or expired.");
        }
        // Each pairing gets a new random client id, so pairing the same install again adds a
        // separate trust entry.
        String clientId = UUID.randomUUID().toString();
        String token = randomToken();
        ClientTrust client = new ClientTrust();
        client.clientId = clientId;
        client.installId = safe(installId);
        client.name = safe(clientName).isBlank() ? "IPTVBoss Client" : safe(clientName);
        client.tokenHash = hash(token);
        client.createdAt = System.currentTimeMillis();
        client.lastSeenAt = client.createdAt;
        trust.clients.put(clientId, client);
        trust.pairingCodeHash = "";
        trust.pairingCodeExpiresAt = 0L;
        visiblePairingCode = "";
        pairingAttempts.remove(rateLimitKey);
        store.saveTrust(trust);
        // The reload key is provisioned only after trust is saved. Its secret goes back with the
        // current revision number, the revision the new client should treat as its base.
        ServerReloadApiKeyStore.RotationResult reloadKey =
                reloadApiKeyStore.provisionReloadKey(clientId, client.name);
        return new PairResult(200, "paired", "XC Server linked.", trust.serverId, clientId, token, store.loadState().currentRevision, reloadKey.secret());
    }

    synchronized String refreshReloadKey(AuthenticatedClient client) {
        return reloadApiKeyStore.refreshReloadKey(client.clientId(), client.name()).secret();
    }

    /**
     * Hashes the token once and scans every client. Revoked entries never match. A match updates
     * lastSeenAt and persists trust on every authenticated call. A blank or unknown token yields
     * null.
     */
    synchronized AuthenticatedClient authenticate(String bearerToken) {
        if (bearerToken == null || bearerToken.isBlank()) {
            return null;
        }
        String tokenHash = hash(bearerToken);
        ServerTrust trust = store.loadTrust();
        for (ClientTrust client : trust.clients.values()) {
            if (!client.revoked && MessageDigest.isEqual(tokenHash.getBytes(), client.tokenHash.getBytes())) {
                client.lastSeenAt = System.currentTimeMillis();
                store.saveTrust(trust);
                return new AuthenticatedClient(client.clientId, client.name, client.installId);
            }
        }
        return null;
    }

    /**
     * Extends discovery with runtime, retention, revision and archive details. storageBytes sums
     * the sizes recorded in revision entries. The clients array holds at most the caller's own
     * entry and is empty for a null caller.
     */
    synchronized ObjectNode status(AuthenticatedClient authenticatedClient) {
        CloudState state = store.loadState();
        ServerTrust trust = store.loadTrust();
        // Expired leases are dropped first, so the lease field never shows a lease past its expiry
        // unless an idle release is pending.
        clearExpiredLease(state);
        ObjectNode root = discovery();
        root.put("uptimeMillis", System.currentTimeMillis() - startedAt);
        root.put("timestamp", Instant.now().toString());
        root.put("retentionCount", retentionCount());
        root.put("backupRetentionDays", backupRetentionDays());
        root.put("storageBytes", state.revisions.stream().mapToLong(revision -> revision.size).sum());
        root.put("archiveStatus", state.archiveStatus);
        root.put("archiveMessage", state.archiveMessage);
        root.put("archiveRevision", state.archiveRevision);
        root.put("syncRunning", IPTVBoss.getNoGuiRunning());
        XCServer server = IPTVBoss.getXCServer();
        // Publication fields are added only when the server exposes a mutation journal.
        if (server != null && server.getExternalMutationJournal() != null) {
            root.put("publicationPending", server.getExternalMutationJournal().needsPublication());
            root.put("publicationError", server.getUserBackupScheduler().lastFailure());
        }
        root.set("noGuiRunHistory", noGuiRunHistory());
        root.set("lease", leaseJson(state.lease));
        root.set("revisions", revisionsJson(state.revisions));
        ArrayNode clients = root.putArray("clients");
        for (ClientTrust client : trust.clients.values()) {
            if (authenticatedClient != null && client.clientId.equals(authenticatedClient.clientId())) {
                ObjectNode clientNode = clients.addObject();
                clientNode.put("clientId", client.clientId);
                clientNode.put("installId", client.installId);
                clientNode.put("name", client.name);
                clientNode.put("createdAt", client.createdAt);
                clientNode.put("lastSeenAt", client.lastSeenAt);
                clientNode.put("revoked", client.revoked);
                clientNode.put("current", authenticatedClient != null
                        && client.clientId.equals(authenticatedClient.clientId()));
            }
        }
        return root;
    }

    /**
     * Lists no-GUI sync runs from the last ten days. Without a database the array is empty. A
     * repository failure is logged and leaves whatever was already added, so status still
     * succeeds.
     */
    private ArrayNode noGuiRunHistory() {
        ArrayNode array = MAPPER.createArrayNode();
        if (IPTVBoss.getDatabase() == null) {
            return array;
        }
        try {
            java.util.List<SyncRunHistory> history = new SyncRunHistoryRepository(IPTVBoss.getDatabase())
                    .findRecent(System.currentTimeMillis() - Duration.ofDays(10).toMillis(), null, false);
            for (SyncRunHistory run : history) {
                if (!run.isNoGuiRun()) {
                    continue;
                }
                ObjectNode node = array.addObject();
                node.put("id", run.id());
                node.put("runSource", safe(run.runSource()));
                putNullableLong(node, "startedAt", run.startedAt());
                putNullableLong(node, "completedAt", run.completedAt());
                node.put("status", safe(run.status()));
                node.put("outputM3U", run.outputM3U());
                node.put("outputXML", run.outputXML());
                node.put("notes", safe(run.notes()));
            }
        } catch (RuntimeException e) {
            log("Could not load NoGUI run history for XC status: " + e.getMessage());
        }
        return array;
    }

    /**
     * Writes JSON null for a missing timestamp instead of a misleading zero.
     */
    private void putNullableLong(ObjectNode node, String fieldName, Long value) {
        if (value == null) {
            node.putNull(fieldName);
        } else {
            node.put(fieldName, value);
        }
    }

    /**
     * Wraps the server's user-activity JSON under "activities".
     */
    synchronized ObjectNode activity(AuthenticatedClient authenticatedClient) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.set("activities", IPTVBoss.getXCServer().getUserActivityStore().toJson());
        return root;
    }

    /**
     * The checks run in order: shutdown, sync disabled, server sync running, mutation handoff
     * busy, active operation, unpublished user changes, snapshot reservation, another owner,
     * console takeover, stale base. The handoff reservation and any snapshot reservation are
     * always released in the finally block, on every return path.
     */
    synchronized LeaseResult acquireLease(AuthenticatedClient client, long baseRevision,
                                          String ownerType, String host, boolean force) {
        if (shuttingDown) {
            return LeaseResult.error(409, "server_shutting_down", "XC Server is shutting down.");
        }
        if (!isDataSyncEnabled()) {
            return LeaseResult.error(409, "sync_disabled", "XC cloud database sync is disabled.");
        }
        if (IPTVBoss.getNoGuiRunning()) {
            return LeaseResult.error(409, "sync_running", "XC Server owns the database while a server sync is running.");
        }
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        if (mutations != null && !mutations.beginHandoff()) {
            return LeaseResult.error(409, "publication_pending",
                    "User changes are being applied. Refresh the current snapshot and retry.");
        }
        boolean snapshotReserved = false;
        try {
            CloudState state = store.loadState();
            clearExpiredLease(state);
            if (hasActiveOperation(state)) {
                return LeaseResult.error(409, "operation_in_progress", "A database snapshot or promotion is still in progress.");
            }
            // With no current editor, unpublished user changes would be missing from the snapshot
            // the client based its copy on, so they must be published first.
            if (state.lease == null && needsUserPublication()) {
                return LeaseResult.error(409, "publication_pending",
                        "User changes must be published before editing. Refresh the current snapshot and retry.");
            }
            // The snapshot reservation is only taken when nobody holds the lease. A busy admin
            // coordinator throws BossAdminException, whose status code is passed back unchanged.
            if (state.lease == null && IPTVBoss.getXCServer() != null) {
                try {
                    IPTVBoss.getXCServer().getAdminCoordinator().beginDatabaseSnapshot();
                    snapshotReserved = true;
                } catch (BossAdminException busy) {
                    return LeaseResult.error(busy.statusCode(), "server_busy", busy.getMessage());
                }
            }
            // The same client asking again replaces its own lease with one that has a new lease
            // id. Another client needs force.
            if (state.lease != null && !state.lease.clientId.equals(client.clientId()) && !force) {
                return new LeaseResult(409, "lease_active", "Another editor lease is active.", state.lease);
            }
            // Forcing over a console lease first publishes the console's unsaved state as a
            // revision. acquireLease reserves a snapshot only when no lease exists, and this path
            // requires one, so the two reservations never overlap.
            boolean takingOverConsole = force && state.lease != null
                    && "console".equals(state.lease.ownerType)
                    && !state.lease.clientId.equals(client.clientId());
            if (takingOverConsole) {
                try {
                    publishConsoleTakeoverSnapshot(client);
                    // The takeover snapshot advanced currentRevision, so state is reloaded before
                    // the lease is built on it.
                    state = store.loadState();
                } catch (BossAdminException e) {
                    return new LeaseResult(e.statusCode(), "takeover_snapshot_failed",
                            "Could not snapshot Server Console changes before takeover: "
                                    + safe(e.getMessage()), state.lease);
                } catch (Exception e) {
                    log(e);
                    return new LeaseResult(500, "takeover_snapshot_failed",
                            "Could not snapshot Server Console changes before takeover: "
                                    + safeMessage(e), state.lease);
                }
            }
            // Example: a client based on revision 7 while the server is at 8 gets stale_revision,
            // unless force is set.
            if (baseRevision != state.currentRevision && !force) {
                return new LeaseResult(409, "stale_revision",
                        "The client database is not based on the current server backup.", state.lease);
            }
            Lease lease = new Lease();
            lease.leaseId = UUID.randomUUID().toString();
            lease.clientId = client.clientId();
            lease.clientName = client.name();
            lease.ownerType = safe(ownerType);
            lease.host = safe(host);
            // The lease records the server's current revision, which after a takeover is the
            // snapshot just published.
            lease.baseRevision = state.currentRevision;
            lease.acquiredAt = System.currentTimeMillis();
            lease.lastHeartbeatAt = lease.acquiredAt;
            lease.expiresAt = lease.acquiredAt + LEASE_TTL_MILLIS;
            state.lease = lease;
            store.saveState(state);
            return new LeaseResult(200, "acquired", force ? "Editor lease taken over." : "Editor lease acquired.", lease);
        } finally {
            if (snapshotReserved) {
                IPTVBoss.getXCServer().getAdminCoordinator().finishDatabaseSnapshot();
            }
            if (mutations != null) {
                mutations.endHandoff();
            }
        }
    }

    /**
     * Publishes a verified backup of the live database under the reason "console-takeover". It
     * runs inside acquireLease's monitor and holds its own snapshot reservation until the finally
     * block. The active-operation check is repeated after reserving, and state is reloaded after
     * the backup so publishRevision numbers from fresh data.
     */
    private long publishConsoleTakeoverSnapshot(AuthenticatedClient client) {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null || IPTVBoss.getDatabase() == null) {
            throw new BossAdminException(503, "XC Server database is unavailable.");
        }
        server.getAdminCoordinator().beginDatabaseSnapshot();
        try {
            CloudState current = store.loadState();
            if (hasActiveOperation(current)) {
                throw new BossAdminException(409, "Another XC cloud database operation is already in progress.");
            }
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            current = store.loadState();
            Revision revision = publishRevision(
                    current,
                    backup.toPath(),
                    client,
                    "console-takeover",
                    IPTVBoss.getVersion(),
                    "h2-sql-script");
            archiveLatestAsync();
            return revision.revision;
        } finally {
            server.getAdminCoordinator().finishDatabaseSnapshot();
        }
    }

    /**
     * Extends the lease to now plus the TTL and records the client's dirty flag, which
     * pairedClients shows. Expired leases are cleared first, so a renewal arriving more than two
     * minutes late gets lease_lost.
     */
    synchronized LeaseResult renewLease(AuthenticatedClient client, String leaseId, boolean dirty) {
        if (shuttingDown) {
            return LeaseResult.error(409, "server_shutting_down", "XC Server is shutting down.");
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (!ownsLease(state, client, leaseId)) {
            return new LeaseResult(409, "lease_lost", "The editor lease is no longer owned by this client.", state.lease);
        }
        state.lease.dirty = dirty;
        state.lease.lastHeartbeatAt = System.currentTimeMillis();
        state.lease.expiresAt = System.currentTimeMillis() + LEASE_TTL_MILLIS;
        store.saveState(state);
        return new LeaseResult(200, "renewed", "Editor lease renewed.", state.lease);
    }

    /**
     * ownsLease also requires the lease to be unexpired, so releasing an expired or foreign lease
     * returns false without changing state.
     */
    synchronized boolean releaseLease(AuthenticatedClient client, String leaseId) {
        CloudState state = store.loadState();
        if (!ownsLease(state, client, leaseId)) {
            return false;
        }
        state.lease = null;
        store.saveState(state);
        return true;
    }

    synchronized boolean hasActiveLease() {
        CloudState state = store.loadState();
        clearExpiredLease(state);
        return state.lease != null;
    }

    /**
     * Reports whether this Console session may edit. In shared-cloud mode, local ownership counts
     * only while the remote lock's token equals the local lease id. Reconciling first can drop a
     * local console lease whose remote lock has vanished or changed.
     */
    synchronized ObjectNode consoleLeaseStatus(String sessionId) {
        CloudState state = store.loadState();
        clearExpiredLease(state);
        RemoteLockReadResult remoteLockState = reconcileSharedCloudConsoleLease(state);
        XCServer server = IPTVBoss.getXCServer();
        boolean syncRunning = IPTVBoss.getNoGuiRunning();
        // && binds tighter than ||, so a database transition marks the server busy even when no
        // server object exists.
        boolean serverBusy = server != null
                && (server.isUpdateInProgress()
                || server.getAdminCoordinator().isMutationQueued()
                || server.getAdminCoordinator().isReloadQueued()
                || server.getAdminCoordinator().isRestoreQueued())
                || IPTVBoss.isDatabaseTransitionInProgress();
        boolean locallyOwned = ownsConsoleLease(state, sessionId, null);
        boolean owned = locallyOwned
                && (!isSharedCloudEditingEnabled()
                || (remoteLockState.stateKnown()
                && remoteLockState.lockRecord() != null
                && state.lease.leaseId.equals(remoteLockState.lockRecord().token())));
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("enabled", isConsoleEditingCoordinationEnabled());
        // XC data sync takes precedence over shared-cloud when both are enabled.
        root.put("coordinationMode", isDataSyncEnabled()
                ? "xc-server" : isSharedCloudEditingEnabled() ? "shared-cloud" : "local");
        ExternalMutationJournal journal = mutationJournal();
        boolean pendingUsers = journal != null && journal.needsPublication();
        boolean blockedUsers = journal != null && journal.unpublishedOperations().stream()
                .anyMatch(op -> "failed".equals(op.state));
        // A failed unpublished user operation outranks every other state. With coordination
        // disabled, changes are reported as saved locally rather than pending.
        root.put("userPublicationState", blockedUsers
                ? "reconciliation_blocked" : !isConsoleEditingCoordinationEnabled()
                ? "saved_locally" : pendingUsers ? "publication_pending" : "published");
        root.put("userPublicationMessage", blockedUsers
                ? "User reconciliation needs attention. The previous serving database was retained; review User Operations."
                : pendingUsers ? "User changes are saved locally and awaiting cloud publication."
                : "User changes are published.");
        root.put("userPublicationError", server == null ? "" : server.getUserBackupScheduler().lastFailure());
        root.put("syncRunning", syncRunning);
        root.put("currentRevision", state.currentRevision);
        root.put("ownedByThisConsole", owned);
        root.put("consoleEditIdleMinutes", consoleIdleMillis() / 60000L);
        root.put("idleDeadline", locallyOwned ? idleDeadline(state.lease) : 0L);
        root.put("editingPaused", locallyOwned && consoleIdle(state.lease));
        root.put("idleReleaseError", locallyOwned ? state.lease.idleReleaseError : "");
        // Blocked when the remote lock cannot be read, or when a remote lock exists while this
        // server holds no lease, which means another writer holds it.
        boolean sharedCloudBlocked = isSharedCloudEditingEnabled()
                && (!remoteLockState.stateKnown()
                || remoteLockState.lockRecord() != null && state.lease == null);
        // The owner may always acquire again. Anyone else needs no lease, no running sync, an idle
        // server and no shared-cloud block.
        root.put("canAcquire", owned || (state.lease == null && !syncRunning && !serverBusy && !sharedCloudBlocked));
        // The blocking code follows a fixed priority: unreadable remote lock, active local lease,
        // remote lock held elsewhere, running sync, then busy server.
        if (isSharedCloudEditingEnabled() && !remoteLockState.stateKnown()) {
            root.put("blockingCode", "remote_lock_state_unavailable");
            root.put("blockingMessage", sharedWriteLockManager.buildRemoteLockUnavailableMessage(
                    remoteLockState.status(), remoteLockState.failureMessage()));
        } else if (!owned && state.lease != null) {
            root.put("blockingCode", "lease_active");
            root.put("blockingMessage", "Another editor owns the database.");
        } else if (isSharedCloudEditingEnabled() && remoteLockState.lockRecord() != null && !owned) {
            root.put("blockingCode", "remote_lock_active");
            root.put("blockingMessage", sharedWriteLockManager.buildMutationBlockingReason(
                    sharedWriteLockManager.getUserManagementSnapshot(), false, false, true));
        } else if (syncRunning) {
            root.put("blockingCode", "sync_running");
            root.put("blockingMessage", "Cancel Sync and wait for it to finish before editing.");
        } else if (serverBusy) {
            root.put("blockingCode", "server_busy");
            root.put("blockingMessage", "XC Server is busy. Wait for the current operation to finish.");
        } else {
            root.put("blockingCode", "");
            root.put("blockingMessage", "");
        }
        // When the local lease is not backed by the remote lock, no lease details are shown, so
        // the Console does not believe it is editing.
        root.set("lease", leaseJson(isSharedCloudEditingEnabled() && locallyOwned && !owned ? null : state.lease));
        return root;
    }

    /**
     * A new lease with a fresh id is built on every success. Re-acquiring from the same session
     * replaces the old one, and force overrides another local owner without the snapshot that
     * client takeovers make. In shared-cloud mode the remote lock is written and read back before
     * the local lease is saved, so a failed remote step leaves local state unchanged.
     */
    synchronized LeaseResult acquireConsoleLease(String sessionId, String host, boolean force) {
        if (shuttingDown) {
            return LeaseResult.error(409, "server_shutting_down", "XC Server is shutting down.");
        }
        if (!isConsoleEditingCoordinationEnabled()) {
            return LeaseResult.error(409, "sync_disabled", "Console editing coordination is disabled.");
        }
        if (IPTVBoss.getNoGuiRunning()) {
            return LeaseResult.error(409, "sync_running", "A server sync is currently running.");
        }
        XCServer server = IPTVBoss.getXCServer();
        if ((server != null && (server.isUpdateInProgress()
                || server.getAdminCoordinator().isMutationQueued()
                || server.getAdminCoordinator().isReloadQueued()
                || server.getAdminCoordinator().isRestoreQueued()))
                || IPTVBoss.isDatabaseTransitionInProgress()) {
            return LeaseResult.error(409, "server_busy", "XC Server is busy. Wait for the current operation to finish.");
        }
        if (sessionId == null || sessionId.isBlank()) {
            return LeaseResult.error(400, "missing_session", "Console session ID is required.");
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        RemoteLockReadResult remoteLockState = reconcileSharedCloudConsoleLease(state);
        // Passing the session with a null lease id asks only whether this session holds the lease,
        // whatever its id.
        if (state.lease != null && !ownsConsoleLease(state, sessionId, null) && !force) {
            return new LeaseResult(409, "lease_active", "Another editor owns the database.", state.lease);
        }
        // Even force cannot pre-empt a lease whose idle release is still publishing.
        if (state.lease != null && state.lease.idleReleasePending) {
            return LeaseResult.error(409, "publication_pending",
                    "Idle editing is being released. Wait for saved changes to publish.");
        }
        Lease lease = new Lease();
        long now = System.currentTimeMillis();
        lease.leaseId = UUID.randomUUID().toString();
        lease.clientId = "xc-console:" + sessionId;
        lease.clientName = "Server Console";
        lease.ownerType = "console";
        lease.host = safe(host);
        lease.baseRevision = state.currentRevision;
        lease.acquiredAt = now;
        lease.lastActivityAt = now;
        lease.lastHeartbeatAt = now;
        lease.expiresAt = now + LEASE_TTL_MILLIS;
        if (isSharedCloudEditingEnabled()) {
            if (!remoteLockState.stateKnown()) {
                return LeaseResult.error(409, "remote_lock_state_unavailable",
                        sharedWriteLockManager.buildRemoteLockUnavailableMessage(
                                remoteLockState.status(), remoteLockState.failureMessage()));
            }
            LockRecord remoteLock = remoteLockState.lockRecord();
            // A remote lock carrying this server's current lease id may be overwritten. Any other
            // remote lock blocks acquisition even with force, because reconcile already dropped a
            // local console lease the remote lock did not match.
            boolean replacingThisServerLease = remoteLock != null
                    && state.lease != null
                    && remoteLock.token().equals(state.lease.leaseId);
            if (remoteLock != null && !replacingThisServerLease) {
                return new LeaseResult(409, "remote_lock_active",
                        "Another shared cloud writer owns database editing.", state.lease);
            }
            LeaseResult cloudAcquireFailure = writeAndVerifySharedCloudConsoleLock(lease);
            if (cloudAcquireFailure != null) {
                return cloudAcquireFailure;
            }
        }
        state.lease = lease;
        store.saveState(state);
        return new LeaseResult(200, force ? "taken_over" : "acquired",
                force ? "Console took over the editor lease." : "Console editing started.", lease);
    }

    synchronized LeaseResult renewConsoleLease(String sessionId, String leaseId) {
        return renewConsoleLease(sessionId, leaseId, null);
    }

    /**
     * Refuses once the lease is idle, so the Console must acquire again. In shared-cloud mode the
     * remote lock must still carry this lease id, or the local lease is dropped; when it does, the
     * lock is rewritten to extend it before local expiry moves.
     */
    synchronized LeaseResult renewConsoleLease(String sessionId, String leaseId, Long activityAgeMillis) {
        if (shuttingDown) {
            return LeaseResult.error(409, "server_shutting_down", "XC Server is shutting down.");
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (!ownsConsoleLease(state, sessionId, leaseId)) {
            return new LeaseResult(409, "lease_lost", "This Console no longer owns the editor lease.", state.lease);
        }
        if (consoleIdle(state.lease)) {
            return LeaseResult.error(409, "editing_idle",
                    "Editing paused due to inactivity. Resume editing to continue.");
        }
        // The client reports how long ago the user was last active. Example: now 1,000,000 and age
        // 30,000 gives 970,000. Math.min keeps the result at or above zero, and Math.max keeps
        // lastActivityAt from moving backwards.
        if (activityAgeMillis != null) {
            if (activityAgeMillis < 0) {
                return LeaseResult.error(400, "invalid_activity", "Invalid activity age.");
            }
            long now = System.currentTimeMillis();
            long activityAt = now - Math.min(now, activityAgeMillis);
            state.lease.lastActivityAt = Math.max(state.lease.lastActivityAt, activityAt);
        }
        if (isSharedCloudEditingEnabled()) {
            RemoteLockReadResult remoteLockState = sharedWriteLockManager.probeCanonicalRemoteLock();
            if (!remoteLockState.stateKnown()) {
                return LeaseResult.error(409, "remote_lock_state_unavailable",
                        sharedWriteLockManager.buildRemoteLockUnavailableMessage(
                                remoteLockState.status(), remoteLockState.failureMessage()));
            }
            if (remoteLockState.lockRecord() == null
                    || !leaseId.equals(remoteLockState.lockRecord().token())) {
                state.lease = null;
                store.saveState(state);
                return new LeaseResult(409, "lease_lost",
                        "This Console no longer owns the shared cloud editing lock.", null);
            }
            LeaseResult cloudRenewFailure = writeAndVerifySharedCloudConsoleLock(state.lease);
            if (cloudRenewFailure != null) {
                return cloudRenewFailure;
            }
        }
        long now = System.currentTimeMillis();
        state.lease.lastHeartbeatAt = now;
        state.lease.expiresAt = now + LEASE_TTL_MILLIS;
        store.saveState(state);
        return new LeaseResult(200, "renewed", "Console editor lease renewed.", state.lease);
    }

    /**
     * True only for a 200 outcome. Any 409 result maps to false.
     */
    boolean releaseConsoleLease(String sessionId, String leaseId) {
        return releaseConsoleLeaseWithResult(sessionId, leaseId).httpStatus() == 200;
    }

    ConsoleLeaseReleaseResult releaseConsoleLeaseWithResult(String sessionId, String leaseId) {
        return releaseConsoleLeaseWithResult(sessionId, leaseId, false);
    }

    /**
     * Holds the mutation handoff for the whole release. In the idle path, idleReleasePending is
     * set under the monitor first, which keeps clearExpiredLease from dropping the lease and keeps
     * it paused while pending user changes are flushed outside the monitor. A flush failure keeps
     * the lease, and the monitor retries the idle release on its next poll.
     */
    private ConsoleLeaseReleaseResult releaseConsoleLeaseWithResult(
            String sessionId, String leaseId, boolean idleOnly) {
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        if (mutations != null && !mutations.beginHandoff()) {
            return new ConsoleLeaseReleaseResult(409, "publication_pending",
                    "User changes are being saved. Retry shortly.");
        }
        try {
            if (idleOnly) {
                synchronized (this) {
                    CloudState state = store.loadState();
                    if (!ownsConsoleLease(state, sessionId, leaseId) || !consoleIdle(state.lease)) {
                        return new ConsoleLeaseReleaseResult(409, "not_idle",
                                "Console editing is no longer idle.");
                    }
                    XCServer server = IPTVBoss.getXCServer();
                    if (server != null && server.getAdminCoordinator() != null
                            && server.getAdminCoordinator().isMutationQueued()) {
                        return new ConsoleLeaseReleaseResult(409, "publication_pending",
                                "Waiting for the current save to finish.");
                    }
                    state.lease.idleReleasePending = true;
                    store.saveState(state);
                }
            }
            // Uses the release form of the ownership check, which ignores idleness, because an
            // idle lease must still be releasable.
            if (!ownsConsoleLeaseForRelease(sessionId, leaseId)) {
                return new ConsoleLeaseReleaseResult(409, "not_owned",
                        "This Console does not own the editor lease.");
            }
            // Pending user changes are flushed while the Console still holds the lease. If the
            // flush throws, the catch below returns publication_pending and the lease stays.
            if (needsUserPublication()) {
                IPTVBoss.getXCServer().getUserBackupScheduler().flush();
            }
            return releaseConsoleLeaseAfterPublication(sessionId, leaseId);
        } catch (RuntimeException failure) {
            return new ConsoleLeaseReleaseResult(409, "publication_pending",
                    "Changes are saved locally but remain unpublished. Editing was not released. "
                            + safeMessage(failure));
        } finally {
            if (mutations != null) {
                mutations.endHandoff();
            }
        }
    }

    /**
     * In shared-cloud mode the remote lock is deleted first. If deletion fails or throws, the
     * local lease is kept so local and remote state still agree. The remote lock was written with
     * LEASE_TTL_MILLIS by writeAndVerifySharedCloudConsoleLock.
     */
    private synchronized ConsoleLeaseReleaseResult releaseConsoleLeaseAfterPublication(
            String sessionId, String leaseId) {
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (!ownsConsoleLease(state, sessionId, leaseId)) {
            return new ConsoleLeaseReleaseResult(409, "not_owned",
                    "This Console does not own the editor lease.");
        }
        boolean sharedCloudReleased = true;
        if (isSharedCloudEditingEnabled()) {
            try {
                sharedCloudReleased = sharedWriteLockManager.deleteRemoteLockIfOwned(leaseId);
            } catch (RuntimeException e) {
                log(e);
                sharedCloudReleased = false;
            }
        }
        if (!sharedCloudReleased) {
            return new ConsoleLeaseReleaseResult(409, "release_failed",
                    "The shared cloud editing lock could not be removed and will expire automatically.");
        }
        state.lease = null;
        store.saveState(state);
        return new ConsoleLeaseReleaseResult(200, "released", "Console editing ended.");
    }

    /**
     * Ownership for ordinary Console actions: the session must own the lease, remote agreement is
     * required in shared-cloud mode, and the lease must not be idle.
     */
    synchronized boolean ownsConsoleLease(String sessionId, String leaseId) {
        return ownsConsoleLeaseForRelease(sessionId, leaseId)
                && !consoleIdle(store.loadState().lease);
    }

    /**
     * A blank lease id never owns here, unlike the state-based overload where a blank id matches
     * any lease of the session. In shared-cloud mode the remote lock's token must equal the lease
     * id.
     */
    private synchronized boolean ownsConsoleLeaseForRelease(String sessionId, String leaseId) {
        if (leaseId == null || leaseId.isBlank()) {
            return false;
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (!ownsConsoleLease(state, sessionId, leaseId)) {
            return false;
        }
        if (!isSharedCloudEditingEnabled()) {
            return true;
        }
        RemoteLockReadResult remoteLockState = sharedWriteLockManager.probeCanonicalRemoteLock();
        return remoteLockState.stateKnown()
                && remoteLockState.lockRecord() != null
                && leaseId.equals(remoteLockState.lockRecord().token());
    }

    /**
     * Returns the lease id only when the local lease and the remote lock agree, and an empty
     * string otherwise, including when shared-cloud editing is off.
     */
    synchronized String activeSharedCloudConsoleLeaseToken() {
        if (!isSharedCloudEditingEnabled()) {
            return "";
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        RemoteLockReadResult remoteLockState = reconcileSharedCloudConsoleLease(state);
        if (state.lease != null
                && remoteLockState.lockRecord() != null
                && state.lease.leaseId.equals(remoteLockState.lockRecord().token())) {
            return state.lease.leaseId;
        }
        return "";
    }

    /**
     * Extends the console lease through the remote lock's renew-if-owned call, then moves local
     * expiry. lastActivityAt is untouched, so a publication renewal never resets the idle timer.
     */
    synchronized boolean renewConsolePublication(String token) {
        if (shuttingDown) {
            return false;
        }
        CloudState state = store.loadState();
        if (state.lease == null || !"console".equals(state.lease.ownerType)
                || !token.equals(state.lease.leaseId)) {
            return false;
        }
        RemoteLockReadResult remote = sharedWriteLockManager.renewCanonicalRemoteLockIfOwned(token);
        if (!remote.stateKnown() || remote.lockRecord() == null
                || !token.equals(remote.lockRecord().token())) {
            return false;
        }
        state.lease.lastHeartbeatAt = System.currentTimeMillis();
        state.lease.expiresAt = System.currentTimeMillis() + LEASE_TTL_MILLIS;
        store.saveState(state);
        return true;
    }

    /**
     * Starts a server sync under the Console lease handoff and maps the start outcome to
     * HTTP-style results.
     */
    OperationResult startConsoleSync(String sessionId, String leaseId, NoGuiSyncContext context) {
        return withConsoleLeaseHandoff(sessionId, leaseId, () -> {
            XCBackgroundSyncCoordinator.StartResult startResult = IPTVBoss.tryStartNoGui(context);
            return switch (startResult) {
                case ACCEPTED -> new OperationResult(202, "started", "XC Server sync started.", "");
                case BUSY -> OperationResult.error(409, "server_busy", "XC Server is busy and could not start the sync.");
                case SHUTTING_DOWN -> OperationResult.error(409, "server_shutting_down", "XC Server is shutting down and cannot start a sync.");
            };
        });
    }

    /**
     * The order matters. The handoff is reserved, the caller must own the lease or no lease may
     * exist, and pending user changes are flushed. Only then does handoffAfterPublication release
     * the lease and run the starter. A flush failure returns publication_pending before the lease
     * is touched.
     */
    OperationResult withConsoleLeaseHandoff(
            String sessionId, String leaseId, java.util.function.Supplier<OperationResult> starter) {
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        if (mutations != null && !mutations.beginHandoff()) {
            return OperationResult.error(409, "publication_pending",
                    "User changes are being saved. Retry shortly.");
        }
        try {
            if (hasActiveLease() && !ownsConsoleLease(sessionId, leaseId)) {
                return OperationResult.error(409, "lease_active", "Another editor owns the database.");
            }
            if (needsUserPublication()) {
                IPTVBoss.getXCServer().getUserBackupScheduler().flush();
            }
            return handoffAfterPublication(sessionId, leaseId, starter);
        } catch (RuntimeException failure) {
            return OperationResult.error(409, "publication_pending",
                    "Changes are saved locally but remain unpublished. " + safeMessage(failure));
        } finally {
            if (mutations != null) {
                mutations.endHandoff();
            }
        }
    }

    /**
     * With coordination disabled, the starter runs directly. Otherwise any console lease is
     * released, including its remote lock in shared-cloud mode. It is restored if the starter
     * answers with a status of 400 or more or throws, and stays released after a successful start.
     */
    private synchronized OperationResult handoffAfterPublication(
            String sessionId, String leaseId, java.util.function.Supplier<OperationResult> starter) {
        if (!isConsoleEditingCoordinationEnabled()) {
            return starter.get();
        }
        CloudState state = store.loadState();
        clearExpiredLease(state);
        Lease previousConsoleLease = null;
        if (state.lease != null) {
            if (!ownsConsoleLease(state, sessionId, leaseId)) {
                return OperationResult.error(409, "lease_active", "Another editor owns the database.");
            }
            previousConsoleLease = state.lease;
            if (isSharedCloudEditingEnabled()
                    && !sharedWriteLockManager.deleteRemoteLockIfOwned(previousConsoleLease.leaseId)) {
                return OperationResult.error(409, "lease_release_failed",
                        "Could not release the shared cloud editing lock before starting this operation.");
            }
            state.lease = null;
            store.saveState(state);
        }
        try {
            OperationResult result = starter.get();
            if (result.httpStatus() >= 400 && previousConsoleLease != null) {
                restoreConsoleLeaseAfterRejectedHandoff(previousConsoleLease);
            }
            return result;
        } catch (RuntimeException failure) {
            if (previousConsoleLease != null) {
                restoreConsoleLeaseAfterRejectedHandoff(previousConsoleLease);
            }
            throw failure;
        }
    }

    <T> T withConsoleServerOperation(
            String sessionId,
            String leaseId,
            java.util.function.Supplier<T> operation) {
        // A running sync blocks the operation even when no coordination is enabled.
        if (IPTVBoss.getNoGuiRunning()) {
            throw new BossAdminException(409, "Cannot run this operation while a sync is running.");
        }
        if (!isConsoleEditingCoordinationEnabled()) {
            return operation.get();
        }
        // Ownership is verified under the monitor, but the operation runs outside it and keeps the
        // lease, unlike the handoff path which releases it.
        synchronized (this) {
            CloudState state = store.loadState();
            clearExpiredLease(state);
            if (state.lease == null) {
                throw new BossAdminException(409, "Begin Console editing before running this operation.");
            }
            if (!ownsConsoleLease(state, sessionId, leaseId) || consoleIdle(state.lease)) {
                throw new BossAdminException(409, "Another editor owns the database.");
            }
        }
        return operation.get();
    }

    /**
     * A null or blank lease id matches any lease held by this session. A given id must also equal
     * the lease id.
     */
    private boolean ownsConsoleLease(CloudState state, String sessionId, String leaseId) {
        if (state.lease == null || sessionId == null || sessionId.isBlank()
                || !"console".equals(state.lease.ownerType)
                || !("xc-console:" + sessionId).equals(state.lease.clientId)) {
            return false;
        }
        return leaseId == null || leaseId.isBlank() || leaseId.equals(state.lease.leaseId);
    }

    /**
     * Drops a local console lease only when the remote state is known and shows no lock or another
     * token. An unreadable remote state leaves the local lease alone. Client leases are never
     * touched here.
     */
    private RemoteLockReadResult reconcileSharedCloudConsoleLease(CloudState state) {
        if (!isSharedCloudEditingEnabled()) {
            return RemoteLockReadResult.absent();
        }
        RemoteLockReadResult remoteLockState = sharedWriteLockManager.probeCanonicalRemoteLock();
        if (state.lease != null
                && "console".equals(state.lease.ownerType)
                && remoteLockState.stateKnown()
                && (remoteLockState.lockRecord() == null
                || !state.lease.leaseId.equals(remoteLockState.lockRecord().token()))) {
            state.lease = null;
            store.saveState(state);
        }
        return remoteLockState;
    }

    /**
     * Writes a remote lock whose token is the lease id and whose lifetime is the lease TTL, then
     * reads it back. Null means verified. A failed read-back triggers a delete-if-owned so a
     * half-written lock of ours is not left behind.
     */
    private LeaseResult writeAndVerifySharedCloudConsoleLock(Lease lease) {
        LockRecord lockRecord =
                sharedWriteLockManager.createConsoleEditingLockRecord(lease.leaseId, LEASE_TTL_MILLIS);
        if (!sharedWriteLockManager.writeCanonicalRemoteLock(lockRecord)) {
            return LeaseResult.error(500, "remote_lock_write_failed",
                    "Failed to create the shared cloud editing lock.");
        }
        RemoteLockReadResult verified = sharedWriteLockManager.probeCanonicalRemoteLock();
        if (verified.stateKnown()
                && verified.lockRecord() != null
                && lease.leaseId.equals(verified.lockRecord().token())) {
            return null;
        }
        sharedWriteLockManager.deleteRemoteLockIfOwned(lease.leaseId);
        return LeaseResult.error(409, "remote_lock_verification_failed",
                "Could not verify ownership of the shared cloud editing lock.");
    }

    /**
     * Runs under handoffAfterPublication's monitor. A lease that appeared in the meantime wins and
     * is left alone. In shared-cloud mode the remote lock must be rewritten first, and if that
     * fails no lease is restored. A restored lease gets a fresh two-minute expiry.
     */
    private void restoreConsoleLeaseAfterRejectedHandoff(Lease previousConsoleLease) {
        CloudState state = store.loadState();
        if (state.lease != null) {
            return;
        }
        if (isSharedCloudEditingEnabled()
                && writeAndVerifySharedCloudConsoleLock(previousConsoleLease) != null) {
            return;
        }
        long now = System.currentTimeMillis();
        previousConsoleLease.lastHeartbeatAt = now;
        previousConsoleLease.expiresAt = now + LEASE_TTL_MILLIS;
        state.lease = previousConsoleLease;
        store.saveState(state);
    }

    /**
     * Idempotent. It stops the idle monitor, removes this server's remote console lock when
     * shared-cloud editing is on, clears any local lease of either type so a restart does not see
     * a stale owner, and interrupts archive uploads.
     */
    synchronized void shutdown() {
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        if (idleMonitor != null) {
            idleMonitor.shutdownNow();
        }
        CloudState state = store.loadState();
        Lease lease = state.lease;
        if (lease != null && "console".equals(lease.ownerType) && isSharedCloudEditingEnabled()) {
            try {
                if (!sharedWriteLockManager.deleteRemoteLockIfOwned(lease.leaseId)
                        && IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write(
                            "XC Server shutdown could not verify removal of its Console cloud lock; the lease will expire automatically.",
                            LogLevel.INFO);
                }
            } catch (RuntimeException e) {
                log(e);
            }
        }
        if (lease != null) {
            state.lease = null;
            store.saveState(state);
        }
        archiveExecutor.shutdownNow();
    }

    /**
     * Not synchronized, and leaves the lease and remote lock as they are. Because it sets
     * shuttingDown, a later shutdown call returns immediately without releasing anything.
     */
    void abandonPublicationOnShutdown() {
        shuttingDown = true;
        if (idleMonitor != null) {
            idleMonitor.shutdownNow();
        }
        archiveExecutor.shutdownNow();
    }

    UploadResult receiveUpload(AuthenticatedClient client, String leaseId, long baseRevision, long declaredLength,
                               String expectedSha256, String protocolVersion, String appVersion,
                               String databaseSchema, String reason, InputStream inputStream) {
        return receiveUpload(client, leaseId, baseRevision, declaredLength, expectedSha256, protocolVersion,
                appVersion, databaseSchema, reason, inputStream, null);
    }

    /**
     * Allowed only while bootstrap is pending. The retained set must contain the caller, and every
     * id in it must be a paired, unrevoked client. The lease check is skipped during bootstrap, so
     * an empty lease id and the current revision are passed. Set.copyOf makes an unmodifiable copy
     * used after promotion to revoke every client not in it.
     */
    UploadResult receiveBootstrapRecovery(AuthenticatedClient client, long declaredLength,
                                          String expectedSha256, String protocolVersion,
                                          String appVersion, String databaseSchema,
                                          Set<String> retainedClientIds,
                                          InputStream inputStream) {
        if (!isBootstrapPending()) {
            return UploadResult.error(409, "not_bootstrap",
                    "XC Server is no longer awaiting bootstrap recovery.");
        }
        ServerTrust trust = store.loadTrust();
        if (retainedClientIds == null || !retainedClientIds.contains(client.clientId())) {
            return UploadResult.error(400, "invalid_retained_clients",
                    "The recovering GUI must remain paired.");
        }
        boolean invalidClient = retainedClientIds.stream().anyMatch(id -> {
            ClientTrust trusted = trust.clients.get(id);
            return trusted == null || trusted.revoked;
        });
        if (invalidClient) {
            return UploadResult.error(400, "invalid_retained_clients",
                    "One or more retained clients are not active paired clients.");
        }
        return receiveUpload(client, "", store.loadState().currentRevision, declaredLength,
                expectedSha256, protocolVersion, appVersion, databaseSchema,
                "bootstrap-recovery", inputStream, Set.copyOf(retainedClientIds));
    }

    /**
     * Requires the exact, case-sensitive word RESET and a caller still listed in trust. The
     * store's reset returns the new server id. The in-memory pairing code and attempt windows
     * belonged to the old trust, so both are cleared.
     */
    synchronized FreshResetResult resetTrustForFreshSetup(AuthenticatedClient client, String confirmation) {
        if (!isBootstrapPending()) {
            return FreshResetResult.error(409, "not_bootstrap",
                    "XC Server is no longer awaiting bootstrap recovery.");
        }
        if (!"RESET".equals(confirmation)) {
            return FreshResetResult.error(400, "invalid_confirmation",
                    "Type RESET to confirm the full XC Server trust reset.");
        }
        ServerTrust trust = store.loadTrust();
        if (!trust.clients.containsKey(client.clientId())) {
            return FreshResetResult.error(401, "invalid_token", "The paired client is no longer trusted.");
        }
        if (hasActiveOperation(store.loadState())) {
            return FreshResetResult.error(409, "operation_in_progress",
                    "Another XC cloud database operation is already in progress.");
        }
        String previousServerId = trust.serverId;
        String newServerId = store.resetForFreshSetup();
        visiblePairingCode = "";
        pairingAttempts.clear();
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("XC bootstrap full trust reset completed for previousServerId=" + previousServerId
                    + " requestedByClientId=" + client.clientId(), LogLevel.INFO);
        }
        return new FreshResetResult(200, "reset", "XC Server trust was reset for fresh setup.", newServerId);
    }

    /**
     * Cheap checks run before any storage is touched. An operation in state "receiving" is
     * registered under the monitor, so concurrent uploads and restores see it as active, and the
     * body is then streamed outside the monitor. Every later failure deletes the staged file and
     * marks the operation failed. Success returns 202 with the id to poll via operation().
     */
    private UploadResult receiveUpload(AuthenticatedClient client, String leaseId, long baseRevision, long declaredLength,
                               String expectedSha256, String protocolVersion, String appVersion,
                               String databaseSchema, String reason, InputStream inputStream,
                               Set<String> retainedClientIds) {
        if (!isDataSyncEnabled() && !isBootstrapPending()) {
            return UploadResult.error(409, "sync_disabled", "XC cloud database sync is disabled.");
        }
        if (!PROTOCOL_VERSION.equals(safe(protocolVersion))) {
            return UploadResult.error(409, "incompatible_protocol",
                    "The client and XC Server cloud-sync protocol versions are incompatible.");
        }
        if (!"h2-sql-script".equals(safe(databaseSchema))) {
            return UploadResult.error(409, "incompatible_database_schema",
                    "The uploaded database backup schema is not supported by this XC Server.");
        }
        // A negative declared length means the request carried no Content-Length, which happens
        // with chunked bodies.
        if (declaredLength < 0) {
            return UploadResult.error(411, "length_required",
                    "Backup upload requires Content-Length. Chunked uploads are not supported; check whether your reverse proxy removes Content-Length.");
        }
        if (declaredLength == 0L) {
            return UploadResult.error(400, "invalid_size", "Backup upload is empty.");
        }
        if (declaredLength > MAX_BACKUP_BYTES) {
            return UploadResult.error(413, "invalid_size", "Backup exceeds the 1 GB limit.");
        }
        // The capacity check is based on the declared length, before any bytes are read.
        if (!hasUploadCapacity(declaredLength)) {
            return UploadResult.error(507, "insufficient_storage", "XC Server does not have enough free storage.");
        }
        String operationId = UUID.randomUUID().toString();
        synchronized (this) {
            CloudState state = store.loadState();
            clearExpiredLease(state);
            if (hasActiveOperation(state)) {
                return UploadResult.error(409, "operation_in_progress", "Another XC cloud database operation is already in progress.");
            }
            // During bootstrap no lease exists yet, so ownership is not required.
            if (!isBootstrapPending() && !ownsLease(state, client, leaseId)) {
                return UploadResult.error(409, "lease_required", "A valid editor lease is required.");
            }
            // Applies during bootstrap too, where the caller passed the current revision, so only
            // a revision published in between fails it.
            if (baseRevision != state.currentRevision) {
                return UploadResult.error(409, "stale_revision", "The server backup changed before upload.");
            }
            // A bootstrap caller may have been revoked since authenticating, so trust is read
            // again before committing.
            if (retainedClientIds != null) {
                ClientTrust activeClient = store.loadTrust().clients.get(client.clientId());
                if (activeClient == null || activeClient.revoked) {
                    return UploadResult.error(401, "invalid_token", "The paired client is no longer trusted.");
                }
            }
            Operation operation = newOperation(operationId, "promotion", client);
            operation.status = "receiving";
            operation.message = "Receiving database backup.";
            state.operations.put(operationId, operation);
            store.saveState(state);
        }
        Path staged = store.stagingPath(operationId);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // copyLimited stops at 1 GiB whatever was declared. A body longer than declared but
            // within the limit is caught by the size comparison below.
            long copied = copyLimited(inputStream, staged, digest);
            String actualHash = HexFormat.of().formatHex(digest.digest());
            if (copied != declaredLength) {
                Files.deleteIfExists(staged);
                failUpload(operationId, "Backup size did not match Content-Length.");
                return UploadResult.error(400, "size_mismatch", "Uploaded backup size did not match Content-Length.");
            }
            // The expected checksum is trimmed and lowercased, so uppercase hex from the client
            // still matches the lowercase digest.
            if (expectedSha256 == null || expectedSha256.isBlank()
                    || !MessageDigest.isEqual(actualHash.getBytes(), expectedSha256.trim().toLowerCase().getBytes())) {
                Files.deleteIfExists(staged);
                failUpload(operationId, "Backup checksum validation failed.");
                return UploadResult.error(400, "checksum_mismatch", "Uploaded backup checksum did not match.");
            }
            // A structurally invalid archive throws here and is reported as invalid_backup through
            // the generic catch.
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(staged.toFile());
            queuePromotion(
                    operationId, staged, client, appVersion, databaseSchema, reason, retainedClientIds);
            return new UploadResult(202, "queued", "Backup accepted for staged promotion.", operationId);
        } catch (SizeLimitException e) {
            deleteQuietly(staged);
            failUpload(operationId, "Backup exceeded the 1 GB limit.");
            return UploadResult.error(413, "too_large", "Backup exceeded the 1 GB limit.");
        } catch (Exception e) {
            deleteQuietly(staged);
            failUpload(operationId, "Backup upload failed validation: " + safeMessage(e));
            log(e);
            return UploadResult.error(400, "invalid_backup", "Backup upload failed validation: " + safeMessage(e));
        }
    }

    /**
     * An operation is visible only to the client that requested it. Unknown ids, a null client,
     * and server-initiated operations (whose clientId is empty) all yield null.
     */
    synchronized ObjectNode operation(String operationId, AuthenticatedClient client) {
        Operation operation = store.loadState().operations.get(operationId);
        return operation == null || client == null || !client.clientId().equals(operation.clientId)
                ? null
                : MAPPER.valueToTree(operation);
    }

    /**
     * Fast path: with sync enabled, a current revision file on disk and no pending user changes,
     * an operation is recorded as already succeeded for the current revision, with no new backup.
     * Otherwise the editor lease must be free and a snapshot reservation is taken; the background
     * thread releases it. If the thread cannot start, the reservation is released here and the
     * operation marked failed.
     */
    synchronized OperationResult createCurrentSnapshot(AuthenticatedClient client) {
        if (isBootstrapPending()) {
            return OperationResult.error(409, "bootstrap_pending", "Bootstrap pairing uploads the client database instead of downloading a server snapshot.");
        }
        if (IPTVBoss.getDatabase() == null || IPTVBoss.getXCServer() == null) {
            return OperationResult.error(503, "database_unavailable", "XC Server database is unavailable.");
        }
        CloudState state = store.loadState();
        if (hasActiveOperation(state)) {
            return OperationResult.error(409, "operation_in_progress", "Another XC cloud database operation is already in progress.");
        }
        if (isDataSyncEnabled()
                && state.currentRevision > 0
                && revisionFile(state.currentRevision) != null
                && !needsUserPublication()) {
            String operationId = UUID.randomUUID().toString();
            Operation operation = newOperation(operationId, "current-snapshot", client);
            state.operations.put(operationId, operation);
            finishOperation(state, operationId, "succeeded",
                    "The current authoritative database backup is ready.",
                    state.currentRevision, false);
            store.saveState(state);
            return new OperationResult(200, "succeeded",
                    "The current authoritative database backup is ready.", operationId);
        }
        if (hasActiveLease()) {
            return OperationResult.error(409, "lease_active",
                    "An editor owns the database. Release editing before refreshing the server snapshot.");
        }
        try {
            IPTVBoss.getXCServer().getAdminCoordinator().beginDatabaseSnapshot();
        } catch (BossAdminException e) {
            return OperationResult.error(e.statusCode(), "server_busy", e.getMessage());
        }
        String operationId = UUID.randomUUID().toString();
        try {
            Operation operation = newOperation(operationId, "current-snapshot", client);
            state.operations.put(operationId, operation);
            store.saveState(state);
            Thread thread = new Thread(
                    () -> executeCurrentSnapshot(operationId, client),
                    "xc-cloud-current-snapshot-" + operationId);
            thread.setDaemon(true);
            thread.start();
        } catch (RuntimeException e) {
            IPTVBoss.getXCServer().getAdminCoordinator().finishDatabaseSnapshot();
            try {
                finishOperation(state, operationId, "failed", "Could not start database snapshot.", 0L, false);
                store.saveState(state);
            } catch (RuntimeException ignored) {
                // Preserve the original start failure if bookkeeping cannot run.
            }
            return OperationResult.error(500, "snapshot_start_failed", "Could not start database snapshot.");
        }
        return new OperationResult(202, "queued", "Current database snapshot queued.", operationId);
    }

    /**
     * Runs on its own thread. Pending user mutations are replayed into the database, and the
     * journal's publication is read before the backup. completePublication is called only after
     * the revision is saved. The finally block releases the handoff and the snapshot reservation
     * taken by createCurrentSnapshot.
     */
    private void executeCurrentSnapshot(String operationId, AuthenticatedClient client) {
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        boolean reserved = false;
        try {
            reserved = mutations == null || mutations.beginHandoff();
            if (!reserved) {
                throw new IllegalStateException("User changes are being applied. Retry the snapshot shortly.");
            }
            updateOperation(operationId, "snapshotting", "Creating a verified snapshot of the current database.");
            if (mutations != null) {
                mutations.replayForPublication(false);
            }
            ExternalMutationJournal journal = mutationJournal();
            ExternalMutationJournal.Publication publication = journal == null ? null : journal.publication();
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            synchronized (this) {
                CloudState state = store.loadState();
                Revision revision = publishRevision(
                        state, backup.toPath(), client, "pairing-snapshot",
                        IPTVBoss.getVersion(), "h2-sql-script");
                finishOperation(state, operationId, "succeeded",
                        "Current database snapshot is ready.", revision.revision, false);
                store.saveState(state);
                if (mutations != null) {
                    mutations.completePublication(publication);
                }
            }
            archiveLatestAsync();
        } catch (Exception e) {
            synchronized (this) {
                CloudState state = store.loadState();
                finishOperation(
                        state,
                        operationId,
                        "failed",
                        "Current database snapshot failed: " + safeMessage(e),
                        0L,
                        false);
                store.saveState(state);
            }
            // Failures are recorded on the operation for the polling client and logged, not
            // rethrown.
            log(e);
        } finally {
            if (reserved && mutations != null) {
                mutations.endHandoff();
            }
            XCServer server = IPTVBoss.getXCServer();
            if (server != null) {
                server.getAdminCoordinator().finishDatabaseSnapshot();
            }
        }
    }

    /**
     * Null when the revision has no record or its file is gone from disk, for example after
     * pruning.
     */
    synchronized Path revisionFile(long revision) {
        CloudState state = store.loadState();
        return state.revisions.stream()
                .filter(item -> item.revision == revision)
                .findFirst()
                .map(item -> store.getRoot().resolve("revisions").resolve(item.fileName))
                .filter(Files::isRegularFile)
                .orElse(null);
    }

    /**
     * Empty when the revision is unknown.
     */
    synchronized String revisionChecksum(long revision) {
        return store.loadState().revisions.stream()
                .filter(item -> item.revision == revision)
                .map(item -> item.sha256)
                .findFirst()
                .orElse("");
    }

    /**
     * Requires the caller's unexpired lease and an existing revision file. The restore runs on a
     * daemon thread, and the caller polls the returned operation id.
     */
    synchronized OperationResult restoreRevision(AuthenticatedClient client, long revision, String leaseId) {
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (hasActiveOperation(state)) {
            return OperationResult.error(409, "operation_in_progress", "Another XC cloud database operation is already in progress.");
        }
        if (!ownsLease(state, client, leaseId)) {
            return OperationResult.error(409, "lease_required", "A valid editor lease is required.");
        }
        Path revisionFile = revisionFile(revision);
        if (revisionFile == null) {
            return OperationResult.error(404, "revision_not_found", "The requested backup does not exist.");
        }
        String operationId = UUID.randomUUID().toString();
        Operation operation = newOperation(operationId, "rollback", client);
        state.operations.put(operationId, operation);
        store.saveState(state);
        Thread thread = new Thread(
                () -> executeHistoricalRestore(operationId, revisionFile, client),
                "xc-cloud-rollback-" + operationId);
        thread.setDaemon(true);
        thread.start();
        return new OperationResult(202, "queued", "Historical restore queued.", operationId);
    }

    synchronized boolean revokeClient(String clientId) {
        return revokeClientWithResult(clientId).revoked();
    }

    /**
     * The trust entry is kept but marked revoked, so authenticate no longer matches it, and its
     * reload keys are revoked. A lease the client held, even an expired one, is dropped. An
     * unknown id returns (false, false). Revoking again still returns revoked true.
     */
    synchronized RevokeClientResult revokeClientWithResult(String clientId) {
        ServerTrust trust = store.loadTrust();
        ClientTrust client = trust.clients.get(clientId);
        if (client == null) {
            return new RevokeClientResult(false, false);
        }
        CloudState state = store.loadState();
        boolean releasedLease = state.lease != null && clientId.equals(state.lease.clientId);
        client.revoked = true;
        store.saveTrust(trust);
        reloadApiKeyStore.revokeReloadKeysForClient(clientId);
        if (releasedLease) {
            state.lease = null;
            store.saveState(state);
        }
        return new RevokeClientResult(true, releasedLease);
    }

    /**
     * Admin listing sorted with active clients first, since false orders before true, then most
     * recently seen first. Lease fields are filled only for the client holding the lease.
     */
    synchronized ObjectNode pairedClients() {
        ServerTrust trust = store.loadTrust();
        CloudState state = store.loadState();
        clearExpiredLease(state);
        ObjectNode root = MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("pairingAvailable", IPTVBoss.getXCServer() != null);
        root.put("cloudSyncEnabled", isDataSyncEnabled());
        root.put("pairingCodeActive", !safe(trust.pairingCodeHash).isBlank()
                && trust.pairingCodeExpiresAt > System.currentTimeMillis());
        root.put("pairingCodeExpiresAt", trust.pairingCodeExpiresAt);
        ArrayNode clients = root.putArray("clients");
        trust.clients.values().stream()
                .sorted(Comparator.comparing((ClientTrust client) -> client.revoked)
                        .thenComparing(Comparator.comparingLong((ClientTrust client) -> client.lastSeenAt).reversed()))
                .forEach(client -> {
                    ObjectNode clientNode = clients.addObject();
                    clientNode.put("clientId", client.clientId);
                    clientNode.put("name", client.name);
                    clientNode.put("createdAt", client.createdAt);
                    clientNode.put("lastSeenAt", client.lastSeenAt);
                    clientNode.put("revoked", client.revoked);
                    boolean ownsLease = state.lease != null
                            && client.clientId.equals(state.lease.clientId);
                    clientNode.put("ownsEditorLease", ownsLease);
                    clientNode.put("dirty", ownsLease && state.lease.dirty);
                    clientNode.put("leaseExpiresAt", ownsLease ? state.lease.expiresAt : 0L);
                });
        return root;
    }

    /**
     * The action is trimmed and lowercased, so " Sync " selects "sync". Any exception from a case,
     * including the rethrow from enable-sync, becomes a 500 control_failed result.
     */
    synchronized OperationResult control(String action) {
        String normalized = safe(action).toLowerCase();
        try {
            switch (normalized) {
                case "sync" -> {
                    CloudState state = store.loadState();
                    clearExpiredLease(state);
                    if (state.lease != null) {
                        return OperationResult.error(409, "lease_active",
                                "Release the editor lease before starting a server sync.");
                    }
                    if (IPTVBoss.getNoGuiRunning()) {
                        return OperationResult.error(409, "sync_running",
                                "A server sync is already running.");
                    }
                    XCBackgroundSyncCoordinator.StartResult startResult =
                            IPTVBoss.tryStartNoGui(NoGuiSyncContext.manualFullSync());
                    return operationResultForStart(startResult,
                            "XC Server sync started.");
                }
                // Always answers 202, even when there is no server to cancel on.
                case "cancel-sync" -> {
                    if (IPTVBoss.getXCServer() != null) {
                        IPTVBoss.getXCServer().getBackgroundSyncCoordinator().requestCancellation();
                    }
                    return new OperationResult(202, "cancelling",
                            "XC Server sync cancellation requested.", "");
                }
                // The reload runs on a daemon thread, and its result is not awaited.
                case "reload" -> {
                    Thread thread = new Thread(
                            () -> IPTVBoss.reloadSettingsAndDatabase(true), "xc-cloud-runtime-reload");
                    thread.setDaemon(true);
                    thread.start();
                    return new OperationResult(202, "started", "XC Server runtime reload started.", "");
                }
                // When already enabled, a first revision is seeded if none exists. Otherwise the
                // three previous settings are saved so a failed first publication can put them
                // back before the exception reaches the outer catch.
                case "enable-sync" -> {
                    if (isDataSyncEnabled()) {
                        seedCurrentDatabaseIfNeeded(null);
                        return new OperationResult(200, "already_enabled", "XC cloud database sync is already enabled.", "");
                    }
                    DatabaseSyncProvider previousProvider = IPTVBoss.getConfig().getDatabaseSyncProvider();
                    boolean previousBackupEnabled = IPTVBoss.getConfig().isDbBackupEnabled(true);
                    boolean previousXcSyncEnabled = IPTVBoss.getConfig().isXcCloudSyncEnabled();
                    try {
                        enableDataSyncConfiguration();
                        long revision = publishCurrentDatabaseRevision(null, "server-enable");
                        return new OperationResult(200, "enabled", "XC cloud database sync enabled at backup " + revision + ".", "");
                    } catch (RuntimeException e) {
                        restoreDataSyncConfiguration(previousProvider, previousBackupEnabled, previousXcSyncEnabled);
                        throw e;
                    }
                }
                // Turns off only the sync flag. The provider and backup settings stay as they
                // were.
                case "disable-sync" -> {
                    IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
                    return new OperationResult(200, "disabled", "XC cloud database sync disabled.", "");
                }
                default -> {
                    return OperationResult.error(400, "invalid_action", "Unknown XC cloud control action.");
                }
            }
        } catch (Exception e) {
            log(e);
            return OperationResult.error(500, "control_failed", safeMessage(e));
        }
    }

    /**
     * Without a database, returns status "unavailable" and an empty schedules array. lastStartedAt
     * is 0 for a schedule never started.
     */
    synchronized ObjectNode schedules() {
        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode schedules = root.putArray("schedules");
        if (IPTVBoss.getDatabase() == null) {
            root.put("status", "unavailable");
            root.put("message", "XC Server database is unavailable.");
            return root;
        }
        for (SyncSchedule schedule : new SyncScheduleRepository(IPTVBoss.getDatabase()).getAll()) {
            ObjectNode node = schedules.addObject();
            node.put("id", schedule.id());
            node.put("name", schedule.name());
            node.put("enabled", schedule.enabled());
            node.put("times", schedule.triggerTimes().toString());
            node.put("summary", scheduleSummary(schedule));
            node.put("lastStatus", safe(schedule.lastStatus()));
            node.put("lastStartedAt", schedule.lastStartedAt() == null ? 0L : schedule.lastStartedAt());
        }
        root.put("status", "ok");
        return root;
    }

    /**
     * Same guards as the control "sync" action, plus a database check and a 404 for an unknown
     * schedule id.
     */
    synchronized OperationResult runSchedule(int scheduleId) {
        CloudState state = store.loadState();
        clearExpiredLease(state);
        if (state.lease != null) {
            return OperationResult.error(409, "lease_active",
                    "Release the editor lease before starting a server schedule.");
        }
        if (IPTVBoss.getNoGuiRunning()) {
            return OperationResult.error(409, "sync_running",
                    "A server sync is already running.");
        }
        if (IPTVBoss.getDatabase() == null) {
            return OperationResult.error(503, "database_unavailable",
                    "XC Server database is unavailable.");
        }
        SyncSchedule schedule = new SyncScheduleRepository(IPTVBoss.getDatabase())
                .getById(scheduleId)
                .orElse(null);
        if (schedule == null) {
            return OperationResult.error(404, "schedule_not_found",
                    "The selected sync schedule does not exist.");
        }
        XCBackgroundSyncCoordinator.StartResult startResult =
                IPTVBoss.tryStartNoGui(NoGuiSyncContext.manualFromSchedule(schedule));
        return operationResultForStart(startResult, "XC Server schedule started: " + schedule.name());
    }

    /**
     * Exhaustive over the three start outcomes: only ACCEPTED yields 202.
     */
    private OperationResult operationResultForStart(
            XCBackgroundSyncCoordinator.StartResult startResult, String acceptedMessage) {
        return switch (startResult) {
            case ACCEPTED -> new OperationResult(202, "started", acceptedMessage, "");
            case BUSY -> OperationResult.error(409, "server_busy",
                    "XC Server is busy and could not start the sync.");
            case SHUTTING_DOWN -> OperationResult.error(409, "server_shutting_down",
                    "XC Server is shutting down and cannot start a sync.");
        };
    }

    /**
     * Publishes a server-made backup as a revision. Returns 0 when sync is off, the file is
     * missing, an operation is active, or a client (non-console) lease is held. A console lease
     * does not block. An archive that fails validation throws to the caller.
     */
    synchronized long publishServerBackup(Path backup, String reason) {
        if (!isDataSyncEnabled() || backup == null || !Files.isRegularFile(backup)) {
            return 0L;
        }
        IPTVBoss.getDatabaseBackuper().validateRestoreArchive(backup.toFile());
        CloudState state = store.loadState();
        if (hasActiveOperation(state)) {
            return 0L;
        }
        if (hasActiveLease() && !"console".equals(state.lease.ownerType)) {
            return 0L;
        }
        Revision revision = publishRevision(
                state,
                backup,
                null,
                safe(reason).isBlank() ? "server-change" : safe(reason),
                IPTVBoss.getVersion(),
                "h2-sql-script");
        archiveLatestAsync();
        return revision.revision;
    }

    /**
     * Null when no server is running, as is the journal below.
     */
    private ExternalUserMutationCoordinator mutationCoordinator() {
        XCServer server = IPTVBoss.getXCServer();
        return server == null ? null : server.getExternalMutationCoordinator();
    }

    private ExternalMutationJournal mutationJournal() {
        XCServer server = IPTVBoss.getXCServer();
        return server == null ? null : server.getExternalMutationJournal();
    }

    private boolean needsUserPublication() {
        ExternalMutationJournal journal = mutationJournal();
        return journal != null && journal.needsPublication();
    }

    /**
     * Publishes pending API user changes as an "api-user-changes" revision. It throws instead of
     * returning when a client lease or active operation is in the way, or when the handoff is
     * busy. The snapshot reservation is released only if it was acquired, and the handoff is
     * always released.
     */
    synchronized void publishPendingUserBackup() {
        if (!isDataSyncEnabled() || !needsUserPublication()) {
            return;
        }
        // An active Console lease does not block publishing user changes.
        CloudState pendingState = store.loadState();
        clearExpiredLease(pendingState);
        if (pendingState.lease != null && !"console".equals(pendingState.lease.ownerType)
                || hasActiveOperation(pendingState)) {
            throw new IllegalStateException("User backup is waiting for the active editor or database operation.");
        }
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        if (!mutations.beginHandoff()) {
            throw new IllegalStateException("User mutations are busy.");
        }
        boolean reserved = false;
        try {
            IPTVBoss.getXCServer().getAdminCoordinator().beginDatabaseSnapshot();
            reserved = true;
            mutations.replayForPublication(false);
            ExternalMutationJournal journal = mutationJournal();
            ExternalMutationJournal.Publication publication = journal.publication();
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            publishRevision(
                    store.loadState(), backup.toPath(), null, "api-user-changes",
                    IPTVBoss.getVersion(), "h2-sql-script");
            mutations.completePublication(publication);
            archiveLatestAsync();
        } finally {
            if (reserved) {
                IPTVBoss.getXCServer().getAdminCoordinator().finishDatabaseSnapshot();
            }
            mutations.endHandoff();
        }
    }

    /**
     * Creates the first revision only when none exists, no bootstrap is pending, sync is enabled,
     * a database is present, no user changes are pending and no lease is held. When authorization
     * is available it must be Pro. A publication failure is logged, not thrown.
     */
    private synchronized void seedCurrentDatabaseIfNeeded(AuthenticatedClient actor) {
        CloudState state = store.loadState();
        if (state.currentRevision > 0 || isBootstrapPending() || !isDataSyncEnabled()
                || IPTVBoss.getDatabase() == null || needsUserPublication()
                || hasActiveLease()) {
            return;
        }
        if (IPTVBoss.getBossAuthorization() != null
                && !IPTVBoss.getBossAuthorization().isProMember()) {
            return;
        }
        try {
            publishCurrentDatabaseRevision(actor, "server-enable");
        } catch (RuntimeException e) {
            log(e);
        }
    }

    /**
     * Throws when an operation is active or the handoff is busy. The snapshot reservation is taken
     * only when a server exists. Returns the new revision number.
     */
    private synchronized long publishCurrentDatabaseRevision(AuthenticatedClient actor, String reason) {
        CloudState state = store.loadState();
        if (hasActiveOperation(state)) {
            throw new IllegalStateException("Another XC cloud database operation is already in progress.");
        }
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        if (mutations != null && !mutations.beginHandoff()) {
            throw new IllegalStateException("User mutations are busy.");
        }
        boolean reserved = false;
        try {
            if (IPTVBoss.getXCServer() != null) {
                IPTVBoss.getXCServer().getAdminCoordinator().beginDatabaseSnapshot();
                reserved = true;
            }
            File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            Revision revision = publishRevision(
                    state, backup.toPath(), actor, reason, IPTVBoss.getVersion(),
                    "h2-sql-script");
            archiveLatestAsync();
            return revision.revision;
        } finally {
            if (reserved) {
                IPTVBoss.getXCServer().getAdminCoordinator().finishDatabaseSnapshot();
            }
            if (mutations != null) {
                mutations.endHandoff();
            }
        }
    }

    /**
     * Sets the provider, backup and sync-flag settings together, the three settings
     * isDataSyncEnabled reads.
     */
    private void enableDataSyncConfiguration() {
        IPTVBoss.getConfig().setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
        IPTVBoss.getConfig().setDbBackupEnabled(true);
        IPTVBoss.getConfig().setXcCloudSyncEnabled(true);
    }

    /**
     * Best-effort rollback of the three settings. A failure here is logged so it does not hide the
     * original exception.
     */
    private void restoreDataSyncConfiguration(DatabaseSyncProvider provider, boolean backupEnabled, boolean xcSyncEnabled) {
        try {
            IPTVBoss.getConfig().setDatabaseSyncProvider(provider);
            IPTVBoss.getConfig().setDbBackupEnabled(backupEnabled);
            IPTVBoss.getConfig().setXcCloudSyncEnabled(xcSyncEnabled);
        } catch (RuntimeException rollbackFailure) {
            log(rollbackFailure);
        }
    }

    /**
     * Marks the operation queued, re-creating it if finishOperation's 50-entry cap trimmed it,
     * then starts the promotion on a daemon thread.
     */
    private void queuePromotion(String operationId, Path staged, AuthenticatedClient client,
                                String appVersion, String databaseSchema, String reason,
                                Set<String> retainedClientIds) {
        synchronized (this) {
            CloudState state = store.loadState();
            Operation operation = state.operations.get(operationId);
            if (operation == null) {
                operation = newOperation(operationId, "promotion", client);
                state.operations.put(operationId, operation);
            }
            operation.status = "queued";
            operation.message = "Database promotion queued.";
            store.saveState(state);
        }
        Thread thread = new Thread(
                () -> executePromotion(operationId, staged, client, appVersion, databaseSchema, reason, retainedClientIds),
                "xc-cloud-promote-" + operationId);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * In order: take the handoff and the link-restore reservation, validate again, take a safety
     * backup, restore the staged archive, back up the result and publish it. Once committed is
     * set, later errors cannot roll back. Before that, a failure restores the safety backup,
     * resets currentRevision to its value at start and records the rollback outcome. The finally
     * block always releases reservations and deletes the staged file.
     */
    private void executePromotion(String operationId, Path staged, AuthenticatedClient client,
                                  String appVersion, String databaseSchema, String reason,
                                  Set<String> retainedClientIds) {
        File safetyBackup = null;
        XCServer server = IPTVBoss.getXCServer();
        boolean bootstrapRestore = server != null && server.isBootstrapPending();
        ExternalUserMutationCoordinator mutations = mutationCoordinator();
        boolean handoffReserved = false;
        boolean restoreReserved = false;
        boolean committed = false;
        // Captured before any work, so a failed promotion can put the revision pointer back even
        // if publishRevision had already advanced it.
        long previousRevision = store.loadState().currentRevision;
        try {
            handoffReserved = mutations == null || mutations.beginHandoff();
            if (!handoffReserved) {
                throw new IllegalStateException("User changes are being applied. Retry the upload shortly.");
            }
            server.getAdminCoordinator().beginLinkRestore();
            restoreReserved = true;
            updateOperation(operationId, "validating", "Validating database backup before promotion.");
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(staged.toFile());
            safetyBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            updateOperation(operationId, "promoting", "Restoring and reloading XC Server.");
            if (bootstrapRestore) {
                server.setStartupState(
                        XCServerStartupState.BOOTSTRAP_RESTORING, "Applying database backup...");
            }
            // The callback rejects a database that lacks Pro authorization and otherwise turns the
            // data-sync settings on.
            IPTVBoss.restoreDatabaseArchiveForReservedOperation(
                    staged.toFile(),
                    "xc cloud database promotion",
                    false,
                    true,
                    () -> {
                        if (IPTVBoss.getBossAuthorization() == null
                                || !IPTVBoss.getBossAuthorization().isProMember()) {
                            throw new IllegalStateException("The uploaded database is not authorized for IPTVBoss Pro.");
                        }
                        enableDataSyncConfiguration();
                    });
            ExternalMutationJournal journal = mutationJournal();
            ExternalMutationJournal.Publication publication = journal == null ? null : journal.publication();
            // A fresh backup of the restored live database, not the uploaded file, becomes the
            // revision, so its checksum describes what the server is running.
            File promotedBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            synchronized (this) {
                CloudState state = store.loadState();
                Revision revision = publishRevision(
                        state,
                        promotedBackup.toPath(),
                        client,
                        safe(reason).isBlank() ? "client-push" : safe(reason),
                        appVersion,
                        databaseSchema);
                finishOperation(state, operationId, "succeeded", "Database backup published.", revision.revision, false);
                // A successful promotion ends the uploader's editing session.
                state.lease = null;
                store.saveState(state);
                if (retainedClientIds != null) {
                    applyRetainedBootstrapClients(client, retainedClientIds);
                }
                committed = true;
                if (mutations != null) {
                    mutations.completePublication(publication);
                }
            }
            if (bootstrapRestore) {
                server.setStartupState(XCServerStartupState.READY, "XC cloud database is ready.");
            }
            archiveLatestAsync();
        } catch (Exception e) {
            log(e);
            if (committed) {
                return;
            }
            boolean rollbackSucceeded = rollbackSafetyBackup(safetyBackup, restoreReserved);
            synchronized (this) {
                CloudState state = store.loadState();
                state.currentRevision = previousRevision;
                finishOperation(state, operationId, "failed", "Promotion failed: " + safeMessage(e), 0L, rollbackSucceeded);
                store.saveState(state);
            }
            if (bootstrapRestore && server != null) {
                server.setStartupState(
                        XCServerStartupState.BOOTSTRAP_RESTORE_FAILED, "Cloud bootstrap failed: " + safeMessage(e));
            }
        } finally {
            if (restoreReserved) {
                server.getAdminCoordinator().finishLinkRestore();
            }
            if (handoffReserved && mutations != null) {
                mutations.endHandoff();
            }
            deleteQuietly(staged);
        }
    }

    /**
     * Revokes every client not in the retained set. Retained clients are left as they are; a
     * revoked one is not reinstated.
     */
    private void applyRetainedBootstrapClients(
            AuthenticatedClient recoveringClient, Set<String> retainedClientIds) {
        ServerTrust trust = store.loadTrust();
        trust.clients.values().forEach(client -> {
            if (!retainedClientIds.contains(client.clientId)) {
                client.revoked = true;
            }
        });
        store.saveTrust(trust);
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("XC bootstrap recovery completed requestedByClientId="
                    + recoveringClient.clientId() + " retainedClientIds=" + retainedClientIds, LogLevel.INFO);
        }
    }

    /**
     * Takes a safety backup, restores the chosen file, and publishes a backup of the result as a
     * new revision. Restoring revision 3 while current is 8 yields revision 9 with reason
     * "historical-restore", and older revisions stay. No handoff or reservation is taken, and
     * rollback uses the unreserved path.
     */
    private void executeHistoricalRestore(String operationId, Path revisionFile, AuthenticatedClient client) {
        File safetyBackup = null;
        try {
            safetyBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            updateOperation(operationId, "promoting", "Restoring selected historical backup.");
            IPTVBoss.restoreDatabaseArchive(
                    revisionFile.toFile(),
                    "xc cloud historical restore",
                    false,
                    true,
                    this::enableDataSyncConfiguration);
            File promotedBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            synchronized (this) {
                CloudState state = store.loadState();
                Revision promoted = publishRevision(
                        state, promotedBackup.toPath(), client, "historical-restore", IPTVBoss.getVersion(), "");
                finishOperation(state, operationId, "succeeded", "Historical backup restored.", promoted.revision, false);
                state.lease = null;
                store.saveState(state);
            }
            archiveLatestAsync();
        } catch (Exception e) {
            boolean rollbackSucceeded = rollbackSafetyBackup(safetyBackup);
            synchronized (this) {
                CloudState state = store.loadState();
                finishOperation(state, operationId, "failed", "Historical restore failed: " + safeMessage(e), 0L, rollbackSucceeded);
                store.saveState(state);
            }
            log(e);
        }
    }

    /**
     * The next number is one above the larger of the current revision and the highest recorded
     * one. Example: current 5 after a rollback, records up to 7, gives 8. The checksum and size
     * come from the copied file. Pruning runs after the new entry is added and protects it as
     * current. An IO failure leaves state untouched and throws IllegalStateException.
     */
    private synchronized Revision publishRevision(CloudState state, Path source, AuthenticatedClient client,
                                                  String reason, String appVersion, String databaseSchema) {
        try {
            long nextRevision = Math.max(
                    state.currentRevision,
                    state.revisions.stream().mapToLong(existing -> existing.revision).max().orElse(0L)) + 1L;
            long createdAt = System.currentTimeMillis();
            Path target = store.revisionPath(nextRevision, createdAt);
            Files.copy(source, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Revision revision = new Revision();
            revision.revision = nextRevision;
            revision.createdAt = createdAt;
            revision.fileName = target.getFileName().toString();
            revision.sha256 = sha256(target);
            revision.size = Files.size(target);
            revision.clientId = client == null ? "xc-server" : client.clientId();
            revision.clientName = client == null ? "XC Server" : client.name();
            revision.reason = reason;
            revision.appVersion = safe(appVersion);
            revision.databaseSchema = safe(databaseSchema);
            state.currentRevision = nextRevision;
            state.revisions.add(revision);
            pruneBackups(state);
            store.saveState(state);
            return revision;
        } catch (IOException e) {
            throw new IllegalStateException("Could not publish XC database revision.", e);
        }
    }

    /**
     * Returns how many revisions were removed, and saves only when something changed.
     */
    synchronized int cleanupBackupHistory() {
        CloudState state = store.loadState();
        int removed = pruneBackups(state);
        if (removed > 0) {
            store.saveState(state);
        }
        return removed;
    }

    /**
     * BackupRetentionPolicy chooses which entries to delete. Creation times are converted to local
     * date-times in the system zone and compared with today against the configured day count, and
     * the current revision is exempt. Each record is removed even if deleting its file fails.
     */
    private int pruneBackups(CloudState state) {
        List<Revision> expired = BackupRetentionPolicy.selectForDeletion(
                state.revisions,
                revision -> LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(revision.createdAt),
                        ZoneId.systemDefault()),
                backupRetentionDays(),
                LocalDate.now(),
                revision -> revision.revision == state.currentRevision);
        for (Revision backup : expired) {
            state.revisions.remove(backup);
            deleteQuietly(store.getRoot().resolve("revisions").resolve(backup.fileName));
        }
        return expired.size();
    }

    private void archiveLatestAsync() {
        archiveExecutor.execute(this::archiveLatest);
    }

    /**
     * Marks archiving disabled when no provider is set up or neither provider is enabled.
     * Otherwise the highest-numbered revision is uploaded to /Sync/ under a name built from its
     * creation time in epoch milliseconds. The listing is read before the upload and checked again
     * after. Then every entry from the earlier listing except one with the new name is deleted.
     * Any failure sets status "degraded" with the message.
     */
    private void archiveLatest() {
        if (IPTVBoss.getCloudProviderUtil() == null
                || (!IPTVBoss.getConfig().isDropboxEnabled() && !IPTVBoss.getConfig().isDriveEnabled())) {
            synchronized (this) {
                CloudState state = store.loadState();
                state.archiveStatus = "disabled";
                state.archiveMessage = "";
                store.saveState(state);
            }
            return;
        }
        Revision latest;
        Path file;
        synchronized (this) {
            CloudState state = store.loadState();
            latest = state.revisions.stream()
                    .max(Comparator.comparingLong(revision -> revision.revision))
                    .orElse(null);
            if (latest == null) {
                return;
            }
            file = store.getRoot().resolve("revisions").resolve(latest.fileName);
            state.archiveStatus = "uploading";
            state.archiveMessage = "Uploading backup " + latest.revision + ".";
            store.saveState(state);
        }
        try {
            String name = "IPTVBossSync-" + latest.createdAt + ".zip";
            CloudListResult oldFiles = IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
            IPTVBoss.getCloudProviderUtil().uploadFile(file.toFile(), "/Sync/", name, null, null, null);
            // The upload counts only if a second listing succeeds and contains the new name. Old
            // archives are deleted only after this check passes.
            CloudListResult verify = IPTVBoss.getCloudProviderUtil().listFiles("/Sync/");
            boolean found = verify.success()
                    && verify.entries().stream().anyMatch(entry -> entry.endsWith("/" + name) || entry.equals(name));
            if (!found) {
                throw new IllegalStateException("Safety archive upload could not be verified.");
            }
            // If the first listing failed, nothing is deleted and old archives remain.
            if (oldFiles.success()) {
                for (String old : oldFiles.entries()) {
                    if (!old.endsWith("/" + name) && !old.equals(name)) {
                        IPTVBoss.getCloudProviderUtil().deleteFile(old);
                    }
                }
            }
            synchronized (this) {
                CloudState state = store.loadState();
                state.archiveStatus = "healthy";
                state.archiveMessage = "Backup " + latest.revision + " archived.";
                state.archiveRevision = latest.revision;
                store.saveState(state);
            }
        } catch (Exception e) {
            synchronized (this) {
                CloudState state = store.loadState();
                state.archiveStatus = "degraded";
                state.archiveMessage = safeMessage(e);
                store.saveState(state);
            }
            log(e);
        }
    }

    private boolean rollbackSafetyBackup(File safetyBackup) {
        return rollbackSafetyBackup(safetyBackup, false);
    }

    /**
     * True only when the safety backup file exists and the restore did not throw. The two branches
     * differ only in the final argument, which carries whether the caller holds the link-restore
     * reservation.
     */
    private boolean rollbackSafetyBackup(File safetyBackup, boolean reserved) {
        if (safetyBackup != null && safetyBackup.isFile()) {
            try {
                if (reserved) {
                    IPTVBoss.restoreDatabaseRollbackArchive(
                            safetyBackup, "xc cloud promotion rollback", true);
                } else {
                    IPTVBoss.restoreDatabaseRollbackArchive(
                            safetyBackup, "xc cloud promotion rollback", false);
                }
                return true;
            } catch (Exception rollbackFailure) {
                log(rollbackFailure);
            }
        }
        return false;
    }

    /**
     * Saves the cleared state immediately. A lease with a pending idle release is kept past expiry
     * so that release can finish.
     */
    private synchronized void clearExpiredLease(CloudState state) {
        if (state.lease != null && !state.lease.idleReleasePending
                && state.lease.expiresAt <= System.currentTimeMillis()) {
            state.lease = null;
            store.saveState(state);
        }
    }

    /**
     * Requires an unexpired lease held by this client under exactly this lease id. A null lease id
     * never matches.
     */
    private boolean ownsLease(CloudState state, AuthenticatedClient client, String leaseId) {
        return state.lease != null
                && state.lease.expiresAt > System.currentTimeMillis()
                && state.lease.clientId.equals(client.clientId())
                && state.lease.leaseId.equals(leaseId);
    }

    /**
     * Any status other than succeeded or failed counts as active, including queued, receiving,
     * validating, snapshotting and promoting.
     */
    private boolean hasActiveOperation(CloudState state) {
        return state.operations.values().stream()
                .anyMatch(operation -> !"succeeded".equals(operation.status)
                        && !"failed".equals(operation.status));
    }

    /**
     * An error reading the file store counts as no capacity, which receiveUpload reports as 507.
     */
    private boolean hasUploadCapacity(long uploadBytes) {
        try {
            FileStore fileStore = Files.getFileStore(store.getRoot());
            return fileStore.getUsableSpace() >= uploadBytes * 2L + STORAGE_RESERVE_BYTES;
        } catch (IOException e) {
            log(e);
            return false;
        }
    }

    /**
     * The total is checked before writing, so a chunk that would cross 1 GiB is never written. The
     * digest covers exactly the bytes written. The caller deletes the partial file.
     */
    private long copyLimited(InputStream input, Path target, MessageDigest digest) throws IOException {
        long total = 0;
        byte[] buffer = new byte[128 * 1024];
        try (OutputStream output = Files.newOutputStream(target)) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                total += count;
                if (total > MAX_BACKUP_BYTES) {
                    throw new SizeLimitException();
                }
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
        }
        return total;
    }

    /**
     * Streams the file in 128 KiB chunks and returns lowercase hex. Any failure becomes
     * IllegalStateException.
     */
    private String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, count);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException("Could not checksum XC database revision.", e);
        }
    }

    /**
     * A uniform number from 0 to 99,999,999, zero-padded to eight digits, so 42 becomes
     * "00000042".
     */
    private String createPairingCode() {
        int value = random.nextInt(100_000_000);
        return String.format("%08d", value);
    }

    /**
     * Lists enabled steps in fixed order. Sources plus M3U gives "sources, M3U", and no flags
     * gives "full sync".
     */
    private String scheduleSummary(SyncSchedule schedule) {
        List<String> actions = new ArrayList<>();
        if (schedule.syncSources()) {
            actions.add("sources");
        }
        if (schedule.syncEpgs()) {
            actions.add("EPGs");
        }
        if (schedule.outputM3U()) {
            actions.add("M3U");
        }
        if (schedule.outputXML()) {
            actions.add("XML");
        }
        return actions.isEmpty() ? "full sync" : String.join(", ", actions);
    }

    /**
     * 32 random bytes, base64url without padding, which is 43 characters.
     */
    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Trims the input before hashing, so a code or token with surrounding spaces hashes like the
     * bare value, and null is treated as empty. The result is 64 lowercase hex characters.
     */
    private String hash(String value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(safe(value).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Could not hash XC cloud credential.", e);
        }
    }

    /**
     * All three settings must agree, and a missing config means disabled.
     */
    private boolean isDataSyncEnabled() {
        return IPTVBoss.getConfig() != null
                && IPTVBoss.getConfig().isXcDatabaseSyncProvider()
                && IPTVBoss.getConfig().isXcCloudSyncEnabled()
                && IPTVBoss.getConfig().isDbBackupEnabled(true);
    }

    /**
     * Console leases are coordinated when either XC data sync or shared-cloud editing is on.
     */
    boolean isConsoleEditingCoordinationEnabled() {
        return isDataSyncEnabled()
                || isSharedCloudEditingEnabled();
    }

    private boolean isSharedCloudEditingEnabled() {
        return sharedWriteLockManager.isCloudBackupAvailableForUserMutations();
    }

    private boolean isBootstrapPending() {
        XCServer server = IPTVBoss.getXCServer();
        return server != null && server.isBootstrapPending();
    }

    /**
     * Only reported in status. Pruning uses backupRetentionDays, not this count.
     */
    private int retentionCount() {
        return IPTVBoss.getConfig() == null ? 10 : IPTVBoss.getConfig().getXcCloudRetentionCount();
    }

    private int backupRetentionDays() {
        return IPTVBoss.getConfig() == null ? 5 : IPTVBoss.getConfig().getBackupDays();
    }

    /**
     * Sorts a copy newest first, so the stored list order is unchanged.
     */
    private ArrayNode revisionsJson(List<Revision> revisions) {
        ArrayNode array = MAPPER.createArrayNode();
        List<Revision> sorted = new ArrayList<>(revisions);
        sorted.sort(Comparator.comparingLong((Revision entry) -> entry.revision).reversed());
        for (Revision revision : sorted) {
            array.add(MAPPER.valueToTree(revision));
        }
        return array;
    }

    /**
     * Always carries an "active" flag. A null lease becomes {"active": false}.
     */
    private ObjectNode leaseJson(Lease lease) {
        if (lease == null) {
            ObjectNode node = MAPPER.createObjectNode();
            node.put("active", false);
            return node;
        }
        ObjectNode node = MAPPER.valueToTree(lease);
        node.put("active", true);
        return node;
    }

    /**
     * A null client, as for server-initiated work, gives an empty clientId, which operation()
     * never matches.
     */
    private Operation newOperation(String id, String type, AuthenticatedClient client) {
        Operation operation = new Operation();
        operation.operationId = id;
        operation.clientId = client == null ? "" : client.clientId();
        operation.type = type;
        operation.requestedAt = System.currentTimeMillis();
        operation.status = "queued";
        operation.message = "Operation queued.";
        return operation;
    }

    /**
     * Does nothing if the operation is no longer in the map, for example after being trimmed.
     */
    private synchronized void updateOperation(String operationId, String status, String message) {
        CloudState state = store.loadState();
        Operation operation = state.operations.get(operationId);
        if (operation != null) {
            operation.status = status;
            operation.message = message;
            store.saveState(state);
        }
    }

    private synchronized void failUpload(String operationId, String message) {
        CloudState state = store.loadState();
        finishOperation(state, operationId, "failed", message, 0L, false);
        store.saveState(state);
    }

    /**
     * Does not save; each caller saves the state it passed in. After updating, entries are removed
     * in the map's iteration order until at most 50 remain.
     */
    private void finishOperation(CloudState state, String operationId, String status, String message,
                                 long revision, boolean rollbackSucceeded) {
        Operation operation = state.operations.get(operationId);
        if (operation != null) {
            operation.status = status;
            operation.message = message;
            operation.revision = revision;
            operation.rollbackSucceeded = rollbackSucceeded;
            operation.completedAt = System.currentTimeMillis();
        }
        while (state.operations.size() > 50) {
            String first = state.operations.keySet().iterator().next();
            state.operations.remove(first);
        }
    }

    /**
     * Missing files and delete errors are ignored.
     */
    private void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }

    private void log(Exception e) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    private void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * Falls back to the exception's simple class name, for example NullPointerException, when
     * there is no message.
     */
    private String safeMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Turns null into an empty string and trims, so every stored name, address and version is
     * trimmed.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Identity resolved from a bearer token by authenticate and passed to every client-scoped
     * call.
     */
    record AuthenticatedClient(String clientId, String name, String installId) {
    }

    /**
     * Extends IOException so copyLimited's throws clause covers it, while receiveUpload catches it
     * separately to answer 413.
     */
    private static final class SizeLimitException extends IOException {
    }

    /**
     * Tracks failed pairing attempts for one address. The count is not capped, and it is only
     * changed under the service monitor.
     */
    private static final class PairingAttemptWindow {
        private final long startedAt;
        private int failures;

        private PairingAttemptWindow(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    /**
     * Carries the one-time token and reload key on success. error blanks every credential field
     * and sets the revision to 0.
     */
    record PairResult(int httpStatus, String status, String message, String serverId,
                      String clientId, String token, long currentRevision,
                      String reloadApiKey) {
        static PairResult error(int statusCode, String status, String message) {
            return new PairResult(statusCode, status, message, "", "", "", 0, "");
        }
    }

    /**
     * Code with its absolute expiry in epoch milliseconds and the floored seconds remaining.
     */
    record PairingCodeResult(String pairingCode, long expiresAt, long expiresInSeconds) {
    }

    /**
     * Whether the client existed and was marked revoked, and whether a lease was dropped with it.
     */
    record RevokeClientResult(boolean revoked, boolean releasedLease) {
    }

    /**
     * Failure results carry the blocking lease when the caller passes one, and error carries none.
     */
    record LeaseResult(int httpStatus, String status, String message, Lease lease) {
        static LeaseResult error(int statusCode, String status, String message) {
            return new LeaseResult(statusCode, status, message, null);
        }
    }

    /**
     * The operation id is set only for an accepted upload, and is the id to poll.
     */
    record UploadResult(int httpStatus, String status, String message, String operationId) {
        static UploadResult error(int statusCode, String status, String message) {
            return new UploadResult(statusCode, status, message, "");
        }
    }

    /**
     * Returns the new server id only on a successful reset.
     */
    record FreshResetResult(int httpStatus, String status, String message, String serverId) {
        static FreshResetResult error(int statusCode, String status, String message) {
            return new FreshResetResult(statusCode, status, message, "");
        }
    }

    /**
     * httpStatus 200 means the lease is gone, and any 409 means the Console still holds it.
     */
    record ConsoleLeaseReleaseResult(int httpStatus, String status, String message) {
    }

    /**
     * An empty operation id means there is nothing to poll, as for control actions and rejected
     * requests.
     */
    record OperationResult(int httpStatus, String status, String message, String operationId) {
        static OperationResult error(int statusCode, String status, String message) {
            return new OperationResult(statusCode, status, message, "");
        }
    }
}

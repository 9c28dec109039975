/*
 * Decides whether user-management edits and cloud sync actions may proceed by combining local
 * marker files in the db folder, an in-memory NoGUI flag, a local JSON lock file and one shared
 * JSON lock kept in the cloud provider's SyncLocks folder. getUserManagementSnapshot gathers all
 * of these into a LockSnapshot, and the can/build method pairs judge that snapshot in matching
 * order, so a false answer comes with a matching reason. The remote lock travels through temporary
 * files: it is written and uploaded, or listed, downloaded and parsed, and an expired record is
 * reported as absent. All remote lock I/O in this JVM is serialized on one static monitor, and
 * ownership-checked renewals and deletions read the lock back afterwards to confirm the result.
 */
package io.github.mivivia.iptvboss.utils.locking;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudDownloadResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudReadFailureKind;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

public class SharedWriteLockManager
{

    /**
     * Lives in the db folder next to the GUI and NoGUI marker files, so every local lock check
     * resolves against the same directory.
     */
    public static final String LOCAL_USER_MANAGEMENT_LOCK_FILE = "userManagement.lock.json";
    public static final String CANONICAL_REMOTE_LOCK_FOLDER = "/SyncLocks/";
    public static final String CANONICAL_REMOTE_LOCK_FILE = "shared-write-lock.json";
    /**
     * Sync lock lease of 30 minutes (1,800,000 ms); new sync locks expire this long after
     * creation, and renewals push expiry this far past the renewal time.
     */
    public static final long SYNC_LOCK_LEASE_TTL_MILLIS = 30L * 60L * 1000L;
    /**
     * Renewal cadence of 5 minutes (300,000 ms); a renewal counts as confirmed only if the re-read
     * expiry lies beyond now plus this interval, leaving room for several missed renewals inside
     * one lease.
     */
    public static final long SYNC_LOCK_RENEW_INTERVAL_MILLIS = 5L * 60L * 1000L;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Static, so every instance shares it; it orders remote lock reads, writes, renewals and
     * deletions within this process only and does nothing to coordinate other machines.
     */
    private static final Object REMOTE_LOCK_IO_MONITOR = new Object();
    /**
     * Written into each new record and used as the default when a parsed file has no version
     * field.
     */
    private static final int CURRENT_LOCK_VERSION = 1;

    /**
     * The remote probe runs under the I/O monitor and may block on network calls, so a snapshot
     * can take as long as a cloud list plus download.
     */
    public LockSnapshot getUserManagementSnapshot()
    {
        boolean localNoGuiMarkerPresent = localNoGuiMarkerExists();
        boolean localNoGuiMemoryFlagSet = localNoGuiMemoryFlagSet();
        RemoteLockReadResult remoteLockReadResult = probeCanonicalRemoteLock();
        return new LockSnapshot(
                localGuiLockExists(),
                localNoGuiMarkerPresent,
                localNoGuiMarkerPresent,
                localNoGuiMemoryFlagSet,
                readLocalUserManagementLock().orElse(null),
                remoteLockReadResult.lockRecord(),
                isCloudBackupAvailableForUserMutations(),
                remoteLockReadResult.status(),
                remoteLockReadResult.failureMessage()
        );
    }

    /**
     * Gives the same answer as isCloudSyncEnabledForSyncActions; both delegate to the provider
     * configuration check.
     */
    public boolean isCloudBackupAvailableForUserMutations()
    {
        return isConfiguredCloudProviderEnabled();
    }


    public boolean isCloudSyncEnabledForSyncActions()
    {
        return isConfiguredCloudProviderEnabled();
    }

    /**
     * Convenience form that passes no token, so any live remote lock blocks the mutation.
     */
    public boolean canMutateUsers(
            LockSnapshot lockSnapshot,
            boolean mutationInProgress,
            boolean reloadQueued,
            boolean cloudBackupAvailable)
    {
        return canMutateUsers(lockSnapshot, mutationInProgress, reloadQueued, cloudBackupAvailable, null);
    }

    public boolean canMutateUsers(
            LockSnapshot lockSnapshot,
            boolean mutationInProgress,
            boolean reloadQueued,
            boolean cloudBackupAvailable,
            String allowedRemoteToken)
    {
        // Every condition must hold; when cloud backup is on, the remote lock state must also have
        // been read successfully, so an unreachable provider blocks editing instead of being taken
        // as "no lock".
        return !mutationInProgress
                && !reloadQueued
                && !lockSnapshot.localGuiActive()
                && !lockSnapshot.localNoGuiActive()
                && lockSnapshot.localUserManagementLock() == null
                && (!cloudBackupAvailable || lockSnapshot.remoteLockStateKnown())
                && !isBlockingRemoteLock(lockSnapshot, allowedRemoteToken);
    }

    /**
     * Returns an empty string exactly when nothing blocks, under the same inputs that
     * canMutateUsers would accept.
     */
    public String buildMutationBlockingReason(
            LockSnapshot lockSnapshot,
            boolean mutationInProgress,
            boolean reloadQueued,
            boolean cloudBackupAvailable)
    {
        return buildMutationBlockingReason(lockSnapshot, mutationInProgress, reloadQueued, cloudBackupAvailable, null);
    }

    public String buildMutationBlockingReason(
            LockSnapshot lockSnapshot,
            boolean mutationInProgress,
            boolean reloadQueued,
            boolean cloudBackupAvailable,
            String allowedRemoteToken)
    {
        // Checks run from the most local cause outward, so the first applicable reason wins even
        // when several locks are held at once.
        if (mutationInProgress)
            return "Editing is locked because another admin change is already in progress.";
        if (reloadQueued)
            return "Editing is locked because a reload from cloud is already queued.";
        if (lockSnapshot.localNoGuiActive())
            return "Editing is locked because NoGUI is running locally.";
        if (lockSnapshot.localGuiActive())
            return "Editing is locked because GUI is active locally.";
        if (lockSnapshot.localUserManagementLock() != null)
            return buildLocalLockMessage(lockSnapshot.localUserManagementLock());
        // The unavailability message is only produced when cloud backup is on; with it off, remote
        // read problems never reach the user.
        if (cloudBackupAvailable && lockSnapshot.remoteLockUnavailable())
            return buildRemoteLockUnavailableMessage(lockSnapshot.remoteLockReadStatus(), lockSnapshot.remoteLockFailureMessage());

        // Reuses the token rule, so a caller that owns the remote lock gets no remote-lock message
        // for its own lock.
        LockRecord remoteLock = isBlockingRemoteLock(lockSnapshot, allowedRemoteToken) ? lockSnapshot.preferredRemoteLock() : null;
        if (remoteLock != null)
        {
            return buildRemoteLockMessage(remoteLock);
        }
        return "";
    }

    /**
     * A present lock blocks unless the caller supplies a non-blank token equal to the lock's
     * token; for example a lock with token "abc" blocks a null, blank or "xyz" token and is
     * skipped for "abc".
     */
    private boolean isBlockingRemoteLock(LockSnapshot lockSnapshot, String allowedRemoteToken)
    {
        LockRecord remoteLock = lockSnapshot.preferredRemoteLock();
        return remoteLock != null && (allowedRemoteToken == null || allowedRemoteToken.isBlank() || !allowedRemoteToken.equals(remoteLock.token()));
    }

    /**
     * Unlike canMutateUsers this ignores the local GUI marker and takes no token, so any remote
     * lock, including one the GUI itself created, blocks GUI user management.
     */
    public boolean canGuiManageUsers(LockSnapshot lockSnapshot)
    {
        return !lockSnapshot.localNoGuiActive()
                && lockSnapshot.localUserManagementLock() == null
                && lockSnapshot.remoteLockStateKnown()
                && !lockSnapshot.remoteLockActive();
    }

    /**
     * Mirrors canGuiManageUsers in order so the reason given matches the first failing condition
     * there.
     */
    public String buildGuiUserManagementBlockingReason(LockSnapshot lockSnapshot)
    {
        if (lockSnapshot.localNoGuiActive())
        {
            return "Editing is locked because NoGUI is running locally.";
        }
        if (lockSnapshot.localUserManagementLock() != null)
        {
            return buildLocalLockMessage(lockSnapshot.localUserManagementLock());
        }
        if (lockSnapshot.remoteLockUnavailable())
        {
            return buildRemoteLockUnavailableMessage(lockSnapshot.remoteLockReadStatus(), lockSnapshot.remoteLockFailureMessage());
        }
        LockRecord remoteLock = lockSnapshot.preferredRemoteLock();
        if (remoteLock != null)
        {
            return buildRemoteLockMessage(remoteLock);
        }
        return "";
    }

    /**
     * Builds a fresh snapshot, so each call performs a full remote lock probe.
     */
    public SyncActionLockState evaluateSyncActionLockState()
    {
        LockSnapshot lockSnapshot = getUserManagementSnapshot();
        return evaluateSyncActionLockState(lockSnapshot, isCloudSyncEnabledForSyncActions());
    }

    /**
     * Only a remote lock whose scope is sync blocks here; a remote user-management lock leaves
     * sync actions allowed.
     */
    public SyncActionLockState evaluateSyncActionLockState(LockSnapshot lockSnapshot, boolean cloudSyncEnabled)
    {
        if (lockSnapshot.localNoGuiActive())
        {
            return new SyncActionLockState(
                    true,
                    "local_nogui_active",
                    "This action is blocked because NoGUI is running locally.",
                    cloudSyncEnabled,
                    lockSnapshot,
                    null
            );
        }

        // With cloud sync off the remote lock is irrelevant, so only the local NoGUI check above
        // can block.
        if (!cloudSyncEnabled)
        {
            return SyncActionLockState.allowed(false, lockSnapshot);
        }

        LockRecord remoteLock = lockSnapshot.preferredRemoteLock();
        // The sync-lock check comes before the unavailability check, so a readable active sync
        // lock is reported as such instead of as a read failure.
        if (isRemoteSyncLock(remoteLock))
        {
            return new SyncActionLockState(
                    true,
                    "remote_sync_lock_active",
                    "This action is blocked because a remote sync lock is still active.",
                    true,
                    lockSnapshot,
                    remoteLock
            );
        }

        if (lockSnapshot.remoteLockUnavailable())
        {
            return new SyncActionLockState(
                    true,
                    "remote_lock_state_unavailable",
                    "This action is blocked because cloud lock state could not be verified.",
                    true,
                    lockSnapshot,
                    null
            );
        }

        return SyncActionLockState.allowed(true, lockSnapshot);
    }

    /**
     * Scope comparison ignores case, so "SYNC" and "Sync" also count as sync locks; a null record
     * is never one.
     */
    public boolean isRemoteSyncLock(LockRecord lockRecord)
    {
        return lockRecord != null && "sync".equalsIgnoreCase(lockRecord.scope());
    }

    public File getLocalUserManagementLockFile()
    {
        return new File(getDbDirectory(), LOCAL_USER_MANAGEMENT_LOCK_FILE);
    }

    public boolean localUserManagementLockExists()
    {
        return getLocalUserManagementLockFile().exists();
    }

    /**
     * The source label is prefixed with "local:" so parse failures in the log can be told apart
     * from remote ones.
     */
    public Optional<LockRecord> readLocalUserManagementLock()
    {
        return readLockFile(getLocalUserManagementLockFile(), "local:" + LOCAL_USER_MANAGEMENT_LOCK_FILE);
    }

    /**
     * Collapses every non-available outcome, including read failures and malformed files, to an
     * empty result; callers that must tell "no lock" from "cannot tell" should use
     * probeCanonicalRemoteLock.
     */
    public Optional<LockRecord> readCanonicalRemoteLock()
    {
        return Optional.ofNullable(probeCanonicalRemoteLock().lockRecord());
    }

    /**
     * When cloud sync is disabled the result is ABSENT without touching the network, so the lock
     * state counts as known and free.
     */
    public RemoteLockReadResult probeCanonicalRemoteLock()
    {
        if (!isCloudSyncEnabledForSyncActions())
        {
            return RemoteLockReadResult.absent();
        }
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            return readRemoteLock(CANONICAL_REMOTE_LOCK_FOLDER, CANONICAL_REMOTE_LOCK_FILE);
        }
    }

    private boolean isConfiguredCloudProviderEnabled()
    {
        // Returns false when configuration or provider is missing, when the XC database sync
        // provider is selected, or when database backup is off; only after that are the
        // provider-specific switches consulted.
        if (IPTVBoss.getConfig() == null || IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getConfig().isXcDatabaseSyncProvider()
        || !IPTVBoss.getConfig().isDbBackupEnabled(true))
        {
            return false;
        }

        CloudProviderUtil cloudProviderUtil = IPTVBoss.getCloudProviderUtil();
        if (cloudProviderUtil instanceof DropboxUtil)
        {
            return IPTVBoss.getConfig().isDropboxEnabled();
        }
        if (cloudProviderUtil instanceof GoogleDriveUtil)
        {
            return IPTVBoss.getConfig().isDriveEnabled();
        }
        // Providers other than Dropbox and Google Drive count as enabled once the general checks
        // above pass.
        return true;
    }

    /**
     * A non-positive ttlMillis stores an expiry of 0; otherwise expiry is creation plus ttl, for
     * example created at 1,000 with ttl 600,000 gives 601,000. The token is a fresh random UUID,
     * so each record is owned by exactly one caller.
     */
    public LockRecord createUserManagementLockRecord(String ownerType, String operation, String serverUrl, String userName, Integer userNumber, long ttlMillis)
    {
        long createdAt = System.currentTimeMillis();
        long expiresAt = ttlMillis > 0 ? createdAt + ttlMillis : 0;
        String host = getLocalDeviceId();
        return new LockRecord(
                CURRENT_LOCK_VERSION,
                "shared-write",
                "user-management",
                sanitize(ownerType),
                sanitize(operation),
                UUID.randomUUID().toString(),
                createdAt,
                expiresAt,
                sanitize(host),
                sanitize(serverUrl),
                sanitize(userName),
                userNumber,
                ""
        );
    }


    /**
     * The caller supplies the token here instead of receiving a random one, so it can match an
     * existing remote lock against its own token; ttl handling matches
     * createUserManagementLockRecord.
     */
    public LockRecord createConsoleEditingLockRecord(String token, long ttlMillis)
    {
        long createdAt = System.currentTimeMillis();
        long expiresAt = ttlMillis > 0 ? createdAt + ttlMillis : 0;
        return new LockRecord(
                CURRENT_LOCK_VERSION,
                "shared-write",
                "user-management",
                "xcserver-console",
                "editing",
                sanitize(token),
                createdAt,
                expiresAt,
                sanitize(getLocalDeviceId()),
                "",
                "",
                null,
                ""
        );
    }

    /**
     * Sync locks always get a full lease, created at t giving expiry t + 1,800,000, and no server
     * or user fields.
     */
    public LockRecord createSharedSyncLockRecord(String ownerType, String token)
    {
        long createdAt = System.currentTimeMillis();
        String host = getLocalDeviceId();
        return new LockRecord(
                CURRENT_LOCK_VERSION,
                "shared-write",
                "sync",
                sanitize(ownerType),
                "sync",
                sanitize(token),
                createdAt,
                createdAt + SYNC_LOCK_LEASE_TTL_MILLIS,
                sanitize(host),
                "",
                "",
                null,
                ""
        );
    }

    /**
     * Writes straight to the target path with no temporary file, so a failure part-way through can
     * leave a partial file that later reads reject as unparseable.
     */
    public boolean writeLocalUserManagementLock(LockRecord lockRecord)
    {
        return writeLockFile(lockRecord, getLocalUserManagementLockFile());
    }

    public void deleteLocalUserManagementLock()
    {
        Utils.deleteFile(getLocalUserManagementLockFile());
    }

    /**
     * Overwrites whatever remote lock exists without checking its owner; ownership checks belong
     * to the callers or to the renew and delete helpers.
     */
    public boolean writeCanonicalRemoteLock(LockRecord lockRecord)
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            return writeCanonicalRemoteLockSerialized(lockRecord);
        }
    }

    private boolean writeCanonicalRemoteLockSerialized(LockRecord lockRecord)
    {
        CloudProviderUtil cloudProviderUtil = IPTVBoss.getCloudProviderUtil();
        if (cloudProviderUtil == null)
        {
            return false;
        }

        File tempFile = null;
        try
        {
            // The record is serialized to a local temporary file first because the provider
            // uploads files, not in-memory content.
            tempFile = createRemoteLockTempFile("write-");
            if (!writeLockFile(lockRecord, tempFile))
            {
                return false;
            }
            long startedAt = System.currentTimeMillis();
            boolean uploaded = cloudProviderUtil.uploadLockFile(tempFile, CANONICAL_REMOTE_LOCK_FOLDER, CANONICAL_REMOTE_LOCK_FILE);
            log("Shared cloud lock write " + (uploaded ? "completed" : "failed") + " in "
                    + (System.currentTimeMillis() - startedAt) + " ms.");
            return uploaded;
        }
        catch (Exception e)
        {
            log("Shared cloud lock write failed: " + e.getMessage());
            if (IPTVBoss.getMainLogger() != null)
            {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return false;
        }
        finally
        {
            // Runs on success, failure and exception alike so temporary lock files do not pile up
            // in the temp directory.
            if (tempFile != null)
            {
                Utils.deleteFile(tempFile);
            }
        }
    }

    private void log(String message)
    {
        if (IPTVBoss.getMainLogger() != null)
        {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /**
     * The monitor is held for the whole read-write-verify sequence, so no other remote lock
     * operation in this process can interleave between the ownership check and the write.
     */
    public RemoteLockReadResult renewCanonicalRemoteLockIfOwned(String token)
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            return renewCanonicalRemoteLockIfOwnedSerialized(token);
        }
    }

    /**
     * Returns the current state unchanged when the lock is missing, unreadable, not a sync lock or
     * owned by another token, so the caller can inspect what it found instead of a bare failure.
     */
    private RemoteLockReadResult renewCanonicalRemoteLockIfOwnedSerialized(String token)
    {
        if (token == null || token.isBlank())
        {
            return RemoteLockReadResult.absent();
        }

        // The nested probe re-enters the monitor already held by this thread, which Java monitors
        // allow.
        RemoteLockReadResult current = probeCanonicalRemoteLock();
        if (!current.stateKnown())
        {
            return current;
        }
        if (current.lockRecord() == null || !isRemoteSyncLock(current.lockRecord()) || !token.equals(current.lockRecord().token()))
        {
            return current;
        }

        long now = System.currentTimeMillis();
        // Renewal is computed from the current time, not the old expiry, so the new lease runs a
        // full TTL from now.
        LockRecord renewed = current.lockRecord().renewed(now, SYNC_LOCK_LEASE_TTL_MILLIS);
        if (!writeCanonicalRemoteLock(renewed))
        {
            return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_IO, "Failed to write the renewed shared cloud sync lock.");
        }

        // Reads back after writing because the upload reporting success is not taken as proof that
        // the stored lock holds the new lease.
        RemoteLockReadResult verified = probeCanonicalRemoteLock();
        if (!verified.stateKnown())
        {
            return verified;
        }
        if (verified.lockRecord() != null && token.equals(verified.lockRecord().token()))
        {
            // Example: renewing at now = 0 should store expiry 1,800,000; the check demands an
            // expiry above 300,000, so reading back the old, nearly spent lease is reported as an
            // I/O failure.
            if (verified.lockRecord().expiresAt() <= now + SYNC_LOCK_RENEW_INTERVAL_MILLIS)
            {
                return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_IO, "The renewed shared cloud sync lock could not be confirmed with a fresh lease expiry.");
            }
            return verified;
        }
        // Here the re-read lock is missing or carries another token; it is returned as read, and
        // callers must compare tokens to see that ownership was lost.
        return verified;
    }

    /**
     * The host name identifies the machine in lock records and blocking messages; resolution
     * failures yield "unknown", since UnknownHostException is an IOException.
     */
    public String getLocalDeviceId()
    {
        try
        {
            return sanitize(InetAddress.getLocalHost().getHostName());
        }
        catch (IOException e)
        {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return "unknown";
    }

    /**
     * Deletes unconditionally; the owner-checked path is deleteRemoteLockIfOwned.
     */
    public void deleteCanonicalRemoteLock()
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            deleteRemoteLock(CANONICAL_REMOTE_LOCK_FOLDER, CANONICAL_REMOTE_LOCK_FILE);
        }
    }

    /**
     * A lock that is expired, malformed or unreadable is reported as not owned, because the read
     * collapses those cases to empty.
     */
    public boolean remoteLockOwnedByToken(String token)
    {
        if (token == null || token.isBlank())
        {
            return false;
        }
        LockRecord canonicalLock = readCanonicalRemoteLock().orElse(null);
        return canonicalLock != null && token.equals(canonicalLock.token());
    }

    public boolean deleteRemoteLockIfOwned(String token)
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            return deleteRemoteLockIfOwnedSerialized(token);
        }
    }

    /**
     * An owned lock that has already expired reads as absent, so this returns false for it without
     * deleting the stale file.
     */
    private boolean deleteRemoteLockIfOwnedSerialized(String token)
    {
        if (token == null || token.isBlank())
        {
            return false;
        }
        LockRecord canonicalLock = readCanonicalRemoteLock().orElse(null);
        if (canonicalLock == null || !token.equals(canonicalLock.token()))
        {
            return false;
        }
        deleteCanonicalRemoteLock();
        RemoteLockReadResult verified = probeCanonicalRemoteLock();
        // Success means the state was re-read and the token is gone; another owner's lock
        // appearing in its place also counts, since this caller no longer holds the lock.
        return verified.stateKnown() && (verified.lockRecord() == null || !token.equals(verified.lockRecord().token()));
    }

    /**
     * Lets a corrupted lock be cleared without an ownership check, which is otherwise impossible
     * because a malformed file has no readable token; returns true only when the re-read finds no
     * file.
     */
    public boolean deleteMalformedCanonicalRemoteLock()
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            RemoteLockReadResult current = probeCanonicalRemoteLock();
            if (current.status() != RemoteLockReadStatus.MALFORMED)
            {
                return false;
            }
            deleteRemoteLock(CANONICAL_REMOTE_LOCK_FOLDER, CANONICAL_REMOTE_LOCK_FILE);
            RemoteLockReadResult verified = probeCanonicalRemoteLock();
            return verified.status() == RemoteLockReadStatus.ABSENT;
        }
    }

    /**
     * Entering the empty block waits for any remote lock operation currently holding the monitor
     * to finish, and then returns immediately.
     */
    public void awaitRemoteLockOperations()
    {
        synchronized (REMOTE_LOCK_IO_MONITOR)
        {
            // no-op barrier
        }
    }

    /**
     * Lists the folder first because the provider may store the file under a path that must be
     * found, not built; list failures are logged and the delete is skipped silently.
     */
    private void deleteRemoteLock(String folder, String fileName)
    {
        CloudProviderUtil cloudProviderUtil = IPTVBoss.getCloudProviderUtil();
        if (cloudProviderUtil == null)
        {
            return;
        }

        CloudListResult listResult = cloudProviderUtil.listFiles(folder);
        if (!listResult.success())
        {
            IPTVBoss.getMainLogger().write("Failed to list cloud lock folder " + folder + " while deleting " + fileName + ": " + safeFailureMessage(listResult.message()), LogLevel.INFO);
            return;
        }
        String matchedPath = findRemoteLockPath(listResult.entries(), fileName);
        if (matchedPath != null)
        {
            cloudProviderUtil.deleteFile(matchedPath);
        }
    }

    /**
     * Each step's failure maps to a status: list and download failures by failure kind, parse
     * failures to MALFORMED and temp-file errors to UNAVAILABLE_IO; a missing file or provider
     * reads as ABSENT.
     */
    private RemoteLockReadResult readRemoteLock(String folder, String fileName)
    {
        CloudProviderUtil cloudProviderUtil = IPTVBoss.getCloudProviderUtil();
        if (cloudProviderUtil == null)
        {
            return RemoteLockReadResult.absent();
        }

        CloudListResult listResult = cloudProviderUtil.listFiles(folder);
        if (!listResult.success())
        {
            return RemoteLockReadResult.unavailable(mapFailureKind(listResult.failureKind()), safeFailureMessage(listResult.message()));
        }
        String matchedPath = findRemoteLockPath(listResult.entries(), fileName);
        if (matchedPath == null)
        {
            return RemoteLockReadResult.absent();
        }

        File tempFile = null;
        try
        {
            tempFile = createRemoteLockTempFile("read-");
            CloudDownloadResult downloadResult = cloudProviderUtil.downloadFile(matchedPath, tempFile.getAbsolutePath());
            if (!downloadResult.success())
            {
                return RemoteLockReadResult.unavailable(mapFailureKind(downloadResult.failureKind()), safeFailureMessage(downloadResult.message()));
            }
            Optional<LockRecord> parsedLock = readLockFile(tempFile, matchedPath);
            if (parsedLock.isEmpty())
            {
                return RemoteLockReadResult.unavailable(RemoteLockReadStatus.MALFORMED, "Failed to parse the remote lock file " + matchedPath + ".");
            }
            LockRecord lockRecord = parsedLock.get();
            // Expired locks read as absent but stay stored, so they are overwritten or deleted
            // later rather than here.
            if (isRemoteLockExpired(lockRecord, System.currentTimeMillis()))
            {
                return RemoteLockReadResult.absent();
            }
            return RemoteLockReadResult.available(lockRecord);
        }
        catch (IOException e)
        {
            log("Failed to create a temporary file while reading the shared cloud lock: " + e.getMessage());
            return RemoteLockReadResult.unavailable(RemoteLockReadStatus.UNAVAILABLE_IO, safeFailureMessage(e.getMessage()));
        }
        finally
        {
            if (tempFile != null)
            {
                Utils.deleteFile(tempFile);
            }
        }
    }

    /**
     * Creates the temp directory on demand; the random suffix keeps concurrent reads and writes on
     * separate files, for example a name starting "shared-write-lock-read-".
     */
    private File createRemoteLockTempFile(String operation) throws IOException
    {
        Path tempDirectory = Path.of(IPTVBoss.getTempDirectory());
        Files.createDirectories(tempDirectory);
        return Files.createTempFile(tempDirectory, "shared-write-lock-" + operation, ".json").toFile();
    }

    /**
     * Besides the record's own expiry test, a sync lock with no expiry (0 or less) but a positive
     * creation time expires once 30 minutes have passed since creation, so an expiry-less sync
     * lock cannot block forever.
     */
    private boolean isRemoteLockExpired(LockRecord lockRecord, long nowMillis)
    {
        if (lockRecord == null)
        {
            return false;
        }
        if (lockRecord.isExpired(nowMillis))
        {
            return true;
        }
        return isRemoteSyncLock(lockRecord) && lockRecord.expiresAt() <= 0 && lockRecord.createdAt() > 0 && (nowMillis - lockRecord.createdAt()) >= SYNC_LOCK_LEASE_TTL_MILLIS;
    }

    /**
     * Returns empty for a missing file, an empty file, a non-object JSON root, a lockType other
     * than "shared-write", a blank token or any parse exception; readRemoteLock treats an empty
     * result for a downloaded file as MALFORMED.
     */
    private Optional<LockRecord> readLockFile(File file, String sourcePath)
    {
        if (file == null || !file.exists())
        {
            return Optional.empty();
        }

        if (file.length() == 0)
        {
            log("Failed to parse lock file " + sourcePath + ": file was empty.");
            return Optional.empty();
        }

        try
        {
            JsonNode rootNode = OBJECT_MAPPER.readTree(file);
            if (rootNode == null || !rootNode.isObject())
            {
                log("Failed to parse lock file " + sourcePath + ": root JSON value was " + (rootNode == null ? "null" : rootNode.getNodeType()) + ".");
                return Optional.empty();
            }
            LockRecord lockRecord = parseLockRecord(rootNode, sourcePath);
            // The token is required because every ownership check compares against it; without one
            // a lock could be neither renewed nor released by its owner.
            if (!"shared-write".equals(lockRecord.lockType()) || lockRecord.token() == null || lockRecord.token().isBlank())
            {
                log("Failed to parse lock file " + sourcePath + ": required shared-lock ownership fields were missing.");
                return Optional.empty();
            }
            return Optional.of(lockRecord);
        }
        catch (Exception e)
        {
            log("Failed to parse lock file " + sourcePath + ": " + e.getMessage());
            if (IPTVBoss.getMainLogger() != null)
            {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        return Optional.empty();
    }


    /**
     * Missing numeric fields default to 0 and missing text to an empty string, so a sparse but
     * valid file still parses; userNumber stays null unless present and non-null, and the last
     * field records where the record was read from.
     */
    private LockRecord parseLockRecord(JsonNode rootNode, String sourcePath)
    {
        Integer userNumber = rootNode.hasNonNull("userNumber") ? rootNode.get("userNumber").asInt() : null;
        return new LockRecord(
                rootNode.path("version").asInt(CURRENT_LOCK_VERSION),
                textValue(rootNode, "lockType"),
                textValue(rootNode, "scope"),
                textValue(rootNode, "ownerType"),
                textValue(rootNode, "operation"),
                textValue(rootNode, "token"),
                rootNode.path("createdAt").asLong(0),
                rootNode.path("expiresAt").asLong(0),
                textValue(rootNode, "host"),
                textValue(rootNode, "serverUrl"),
                textValue(rootNode, "userName"),
                userNumber,
                sourcePath
        );
    }

    /**
     * Field names match those parseLockRecord reads, so a written record reads back equal apart
     * from its source path, which is never stored; null text fields are written as empty strings.
     */
    private boolean writeLockFile(LockRecord lockRecord, File file)
    {
        try
        {
            File parent = file.getParentFile();
            if (parent != null)
            {
                Utils.makeDirectories(parent);
            }
            ObjectNode rootNode = OBJECT_MAPPER.createObjectNode();
            rootNode.put("version", lockRecord.version());
            rootNode.put("lockType", sanitize(lockRecord.lockType()));
            rootNode.put("scope", sanitize(lockRecord.scope()));
            rootNode.put("ownerType", sanitize(lockRecord.ownerType()));
            rootNode.put("operation", sanitize(lockRecord.operation()));
            rootNode.put("token", sanitize(lockRecord.token()));
            rootNode.put("createdAt", lockRecord.createdAt());
            rootNode.put("expiresAt", lockRecord.expiresAt());
            rootNode.put("host", sanitize(lockRecord.host()));
            rootNode.put("serverUrl", sanitize(lockRecord.serverUrl()));
            rootNode.put("userName", sanitize(lockRecord.userName()));
            if (lockRecord.userNumber() != null)
            {
                rootNode.put("userNumber", lockRecord.userNumber());
            }
            else
            {
                // Writing an explicit null keeps the field present so the reader's non-null check
                // yields a null user number.
                rootNode.putNull("userNumber");
            }
            OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, rootNode);
            return true;
        }
        catch (Exception e)
        {
            IPTVBoss.getMainLogger().write("Failed to write lock file " + file.getAbsolutePath() + ": " + e.getMessage(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    /**
     * Marker file whose presence means a GUI session holds the local database.
     */
    private boolean localGuiLockExists()
    {
        return new File(getDbDirectory(), "lockfile.json").exists();
    }

    private boolean localNoGuiMarkerExists()
    {
        return new File(getDbDirectory(), "noGuiFile.json").exists();
    }

    private boolean localNoGuiMemoryFlagSet()
    {
        return IPTVBoss.getNoGuiRunning();
    }

    /**
     * Concatenates the main folder path directly with "db", inserting no separator between them.
     */
    private File getDbDirectory()
    {
        return new File(IPTVBoss.getMainFolder() + "db" + File.separatorChar);
    }

    public String buildRemoteLockUnavailableMessage(RemoteLockReadStatus status, String failureMessage)
    {
        return buildCloudDependencyUnavailableMessage("Editing is locked because ", status, failureMessage);
    }

    public String buildCloudSyncUnavailableMessage(RemoteLockReadStatus status, String failureMessage)
    {
        return buildCloudDependencyUnavailableMessage("Cloud Sync is unavailable because ", status, failureMessage);
    }

    public RemoteLockReadStatus classifyRemoteLockReadFailure(CloudReadFailureKind failureKind)
    {
        return mapFailureKind(failureKind);
    }

    /**
     * Package-level overload that lets a caller supply the provider name instead of deriving it
     * from the configured provider.
     */
    String buildRemoteLockUnavailableMessage(String providerName, RemoteLockReadStatus status, String failureMessage)
    {
        return buildCloudDependencyUnavailableMessage("Editing is locked because ", providerName, status, failureMessage);
    }

    private String buildCloudDependencyUnavailableMessage(String prefix, RemoteLockReadStatus status, String failureMessage)
    {
        return buildCloudDependencyUnavailableMessage(prefix, getCloudProviderName(), status, failureMessage);
    }

    /**
     * AVAILABLE and ABSENT are not failures, so they just pass through the caller's message or an
     * empty string; a null or blank provider name falls back to "cloud storage".
     */
    private String buildCloudDependencyUnavailableMessage(String prefix, String providerName, RemoteLockReadStatus status, String failureMessage)
    {
        String safePrefix = prefix == null ? "" : prefix;
        String safeProviderName = providerName == null || providerName.isBlank() ? "cloud storage" : providerName;
        return switch (status)
        {
            case UNAVAILABLE_AUTH -> safePrefix + safeProviderName + " authorization is invalid. Reauthorize " + safeProviderName + " in Settings.";
            case UNAVAILABLE_CONFIGURATION -> safePrefix + safeProviderName + " credentials are not configured correctly. Reauthorize " + safeProviderName + " in Settings.";
            case UNAVAILABLE_IO -> safePrefix + "cloud lock status could not be verified from " + safeProviderName + ". Try again after connectivity is restored.";
            case MALFORMED -> safePrefix + "the shared cloud lock stored in " + safeProviderName + " is malformed and must be repaired.";
            case AVAILABLE, ABSENT -> failureMessage == null ? "" : failureMessage;
        };
    }

    /**
     * Matches an entry equal to the name or ending in it after a slash or backslash, so
     * "/SyncLocks/shared-write-lock.json" matches but "old-shared-write-lock.json" does not; the
     * first trimmed match wins and null means none.
     */
    private String findRemoteLockPath(Iterable<String> files, String fileName)
    {
        for (String file : files)
        {
            if (file == null || file.isBlank())
            {
                continue;
            }
            String normalized = file.trim();
            if (normalized.equals(fileName) || normalized.endsWith("/" + fileName) || normalized.endsWith("\\" + fileName))
            {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Only authentication and configuration failures get their own status; a null kind and NONE,
     * NOT_FOUND, IO and UNKNOWN are all treated as an I/O problem the user may retry.
     */
    private RemoteLockReadStatus mapFailureKind(CloudReadFailureKind failureKind)
    {
        if (failureKind == null)
        {
            return RemoteLockReadStatus.UNAVAILABLE_IO;
        }
        return switch (failureKind)
        {
            case AUTHENTICATION -> RemoteLockReadStatus.UNAVAILABLE_AUTH;
            case CONFIGURATION -> RemoteLockReadStatus.UNAVAILABLE_CONFIGURATION;
            case NONE, NOT_FOUND, IO, UNKNOWN -> RemoteLockReadStatus.UNAVAILABLE_IO;
        };
    }

    private String getCloudProviderName()
    {
        CloudProviderUtil cloudProviderUtil = IPTVBoss.getCloudProviderUtil();
        if (cloudProviderUtil instanceof DropboxUtil)
        {
            return "Dropbox";
        }
        if (cloudProviderUtil instanceof GoogleDriveUtil)
        {
            return "Google Drive";
        }
        return "cloud storage";
    }

    /**
     * Guarantees log lines and results always carry some failure text.
     */
    private String safeFailureMessage(String message)
    {
        return message == null || message.isBlank() ? "Unknown cloud read failure." : message;
    }

    /**
     * Non-text values are converted with asText, so a numeric token such as 42 reads as "42".
     */
    private String textValue(JsonNode rootNode, String fieldName)
    {
        JsonNode value = rootNode.get(fieldName);
        return value == null || value.isNull() ? "" : value.asText("");
    }

    private String sanitize(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Uses the record's safe accessors so missing owner, operation or host fields still produce a
     * readable sentence.
     */
    private String buildLocalLockMessage(LockRecord lockRecord)
    {
        return "Editing is locked by a local " + lockRecord.safeOwnerType() + " " + lockRecord.safeOperation() + " operation on host " + lockRecord.safeHost() + ".";
    }

    private String buildRemoteLockMessage(LockRecord lockRecord)
    {
        return "Editing is locked because a remote " + lockRecord.safeOwnerType() + " " + lockRecord.safeOperation() + " lock is active on host " + lockRecord.safeHost() + ".";
    }
}

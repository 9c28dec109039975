/*
 * Records whether a sync action may go ahead, with error details, the lock snapshot behind the
 * decision and any remote lock involved.
 */
package io.github.mivivia.iptvboss.utils.locking;

public record SyncActionLockState(
        boolean blocked,
        String errorCode,
        String message,
        boolean cloudSyncEnabled,
        LockSnapshot lockSnapshot,
        LockRecord remoteLock
) {
    /**
     * Unblocked state with an empty code and message and no remote lock, so remoteSyncLockActive
     * is false.
     */
    public static SyncActionLockState allowed(boolean cloudSyncEnabled, LockSnapshot lockSnapshot) {
        return new SyncActionLockState(false, "", "", cloudSyncEnabled, lockSnapshot, null);
    }

    public boolean remoteSyncLockActive() {
        return remoteLock != null;
    }
}

/*
 * Point-in-time view that combines local activity flags, the local user-management lock, and the
 * remote lock together with the outcome of reading it.
 */
package io.github.mivivia.iptvboss.utils.locking;

public record LockSnapshot(
        boolean localGuiActive,
        boolean localNoGuiActive,
        boolean localNoGuiMarkerPresent,
        boolean localNoGuiMemoryFlag,
        LockRecord localUserManagementLock,
        LockRecord canonicalRemoteLock,
        boolean cloudProviderConfigured,
        RemoteLockReadStatus remoteLockReadStatus,
        String remoteLockFailureMessage
) {
    public LockRecord preferredRemoteLock() {
        return canonicalRemoteLock;
    }

    public boolean remoteLockActive() {
        return canonicalRemoteLock != null;
    }

    /**
     * Known only when the read succeeded or found no lock; MALFORMED, every UNAVAILABLE_ status
     * and a null status count as unknown, and remoteLockUnavailable is the exact negation.
     */
    public boolean remoteLockStateKnown() {
        return remoteLockReadStatus == RemoteLockReadStatus.AVAILABLE
                || remoteLockReadStatus == RemoteLockReadStatus.ABSENT;
    }

    public boolean remoteLockUnavailable() {
        return !remoteLockStateKnown();
    }
}

/*
 * Outcome of reading the remote lock: a status, the record when one was found, and a failure
 * message that the factories never leave null.
 */
package io.github.mivivia.iptvboss.utils.locking;

public record RemoteLockReadResult(
        RemoteLockReadStatus status,
        LockRecord lockRecord,
        String failureMessage
) {
    public static RemoteLockReadResult available(LockRecord lockRecord) {
        return new RemoteLockReadResult(RemoteLockReadStatus.AVAILABLE, lockRecord, "");
    }

    public static RemoteLockReadResult absent() {
        return new RemoteLockReadResult(RemoteLockReadStatus.ABSENT, null, "");
    }

    /**
     * Never carries a record, and a null message becomes an empty string; the status is not
     * checked, so the caller picks which failure status to pass.
     */
    public static RemoteLockReadResult unavailable(RemoteLockReadStatus status, String failureMessage) {
        return new RemoteLockReadResult(status, null, failureMessage == null ? "" : failureMessage);
    }

    public boolean stateKnown() {
        return status == RemoteLockReadStatus.AVAILABLE || status == RemoteLockReadStatus.ABSENT;
    }
}

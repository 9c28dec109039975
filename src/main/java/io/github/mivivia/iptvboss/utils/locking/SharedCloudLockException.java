/*
 * Unchecked lock failure that carries a machine-readable code and whether the operation may be
 * retried.
 */
package io.github.mivivia.iptvboss.utils.locking;

public final class SharedCloudLockException extends IllegalStateException {
    private final String code;
    private final boolean retryable;

    public SharedCloudLockException(String code, String message, boolean retryable) {
        super(message);
        // A null or blank code falls back to shared_cloud_lock_failure, so code() never returns
        // null or blank.
        this.code = code == null || code.isBlank() ? "shared_cloud_lock_failure" : code;
        this.retryable = retryable;
    }

    public SharedCloudLockException(String code, String message, boolean retryable, Throwable cause) {
        super(message, cause);
        this.code = code == null || code.isBlank() ? "shared_cloud_lock_failure" : code;
        this.retryable = retryable;
    }

    public String code() {
        return code;
    }

    public boolean retryable() {
        return retryable;
    }
}

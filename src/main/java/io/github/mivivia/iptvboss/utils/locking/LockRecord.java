/*
 * Immutable description of a lock holder: who holds it, where, for which operation, and a lease
 * window given as millisecond timestamps.
 */
package io.github.mivivia.iptvboss.utils.locking;

public record LockRecord(
        int version,
        String lockType,
        String scope,
        String ownerType,
        String operation,
        String token,
        long createdAt,
        long expiresAt,
        String host,
        String serverUrl,
        String userName,
        Integer userNumber,
        String sourcePath
) {
    /**
     * An expiresAt of 0 or below means the lease never expires; otherwise, with expiresAt 1000,
     * the record counts as expired at now 1000 and later.
     */
    public boolean isExpired(long nowMillis) {
        return expiresAt > 0L && nowMillis >= expiresAt;
    }

    /**
     * Returns a copy with only the expiry changed. A positive TTL gives now plus TTL, e.g. 5000 +
     * 3000 = 8000, while a TTL of zero or below gives 0, an unexpiring lease.
     */
    public LockRecord renewed(long nowMillis, long leaseTtlMillis) {
        long renewedExpiry = leaseTtlMillis > 0L ? nowMillis + leaseTtlMillis : 0L;
        return new LockRecord(
                version,
                lockType,
                scope,
                ownerType,
                operation,
                token,
                createdAt,
                renewedExpiry,
                host,
                serverUrl,
                userName,
                userNumber,
                sourcePath
        );
    }

    /**
     * This and the next two accessors return "unknown" for null or whitespace-only values.
     */
    public String safeOwnerType() {
        return isBlank(ownerType) ? "unknown" : ownerType;
    }

    public String safeOperation() {
        return isBlank(operation) ? "unknown" : operation;
    }

    public String safeHost() {
        return isBlank(host) ? "unknown" : host;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}

/*
 * Queued request to rescan one channel, with a reason, a scope, a cursor time, attempt bookkeeping
 * and a state. Each with-method returns a new record with attemptCount raised by one, so repeated
 * calls count attempts without changing shared instances.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedRefreshRequest(
        int sourceId,
        String channelType,
        String channelKey,
        String channelCuid,
        String requestedAedId,
        Reason reason,
        Scope scope,
        long firstSeenAfter,
        long requestedAt,
        String runId,
        int attemptCount,
        long lastAttemptAt,
        String lastError,
        long firstNoMatchAt,
        State state) {

    public enum Scope {
        INITIAL_CONFIGURED_SCAN,
        INCREMENTAL_NEW_EVENTS,
        INCREMENTAL_CHANGED_EVENTS,
        FULL_CONFIGURED_WINDOW
    }

    public enum Reason {
        INITIAL_ASSIGNMENT,
        NO_MATCH_RETRY,
        FALLBACK_PROMOTION,
        SOURCE_NAME_CHANGED,
        AED_ASSIGNMENT_CHANGED,
        LOOKUP_NAME_CHANGED,
        MATCHING_CONFIG_CHANGED,
        OUTPUT_STALE,
        HARD_NO_EVENT
    }

    public enum State {
        PENDING,
        ELIGIBLE,
        EXHAUSTED,
        HARD_NO_EVENT
    }

    public AedRefreshRequest withAttemptFailure(long attemptedAt, String error) {
        return new AedRefreshRequest(sourceId, channelType, channelKey, channelCuid, requestedAedId, reason, scope,
                firstSeenAfter, requestedAt, runId, attemptCount + 1, attemptedAt, error, firstNoMatchAt, State.PENDING);
    }

    /**
     * Works like withAttemptFailure, except that the reason argument goes into lastError. The
     * request's own reason is kept through this.reason because the parameter shadows it.
     */
    public AedRefreshRequest withDeferred(long attemptedAt, String reason) {
        return new AedRefreshRequest(sourceId, channelType, channelKey, channelCuid, requestedAedId, this.reason, scope,
                firstSeenAfter, requestedAt, runId, attemptCount + 1, attemptedAt, reason, firstNoMatchAt, State.PENDING);
    }

    /**
     * Rewrites the request as a no-match retry over new events from scannedAt onward. It stamps
     * lastAttemptAt with the current clock and clears lastError.
     */
    public AedRefreshRequest withNoMatch(long scannedAt, long noMatchStartedAt, State retryState) {
        return new AedRefreshRequest(sourceId, channelType, channelKey, channelCuid, requestedAedId,
                Reason.NO_MATCH_RETRY, Scope.INCREMENTAL_NEW_EVENTS, scannedAt, requestedAt, runId,
                attemptCount + 1, System.currentTimeMillis(), null, noMatchStartedAt, retryState);
    }

    /**
     * Turns the request into a fallback promotion over changed events starting at datasetCursor,
     * and resets firstNoMatchAt to zero.
     */
    public AedRefreshRequest withPromotionCursor(long datasetCursor, State retryState) {
        return new AedRefreshRequest(sourceId, channelType, channelKey, channelCuid, requestedAedId,
                Reason.FALLBACK_PROMOTION, Scope.INCREMENTAL_CHANGED_EVENTS, datasetCursor, requestedAt, runId,
                attemptCount + 1, System.currentTimeMillis(), null, 0, retryState);
    }
}

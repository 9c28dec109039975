/*
 * Immutable record of how one source channel was matched, holding the channel identity, the
 * requested and effective AED ids, the lookup and config fingerprints, an outcome with its event
 * or team references, a refresh flag with a reason, and a scan time. Each with-method returns a
 * copy with a few fields replaced, so instances can be shared and still be updated.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedChannelAssignment(
        int sourceId,
        String channelType,
        String channelKey,
        String channelCuid,
        String requestedAedId,
        String effectiveAedId,
        String lookupFingerprint,
        String matchedLookupName,
        String parsedTitles,
        String matchingConfigFingerprint,
        Outcome outcome,
        String eventKey,
        String teamUid,
        String teamLeagueUid,
        boolean refreshRequested,
        String outcomeReason,
        long scannedAt) {

    public enum Outcome {
        EVENT,
        TEAM,
        NO_MATCH,
        EXPIRED,
        PENDING
    }

    public AedChannelAssignment withLookupFingerprint(String fingerprint) {
        return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
                requestedAedId, effectiveAedId, fingerprint, matchedLookupName, parsedTitles, matchingConfigFingerprint,
                outcome, eventKey, teamUid, teamLeagueUid, refreshRequested, outcomeReason, scannedAt);
    }

    public AedChannelAssignment withEventKey(String key) {
        return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
                requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName, parsedTitles, matchingConfigFingerprint,
                outcome, key, teamUid, teamLeagueUid, refreshRequested, outcomeReason, scannedAt);
    }

    /**
     * Clears the event and team references, sets the outcome to PENDING with refresh requested and
     * a fixed reason, and stores attemptedAt as the new scannedAt.
     */
    public AedChannelAssignment withSportsEventUnavailable(long attemptedAt) {
        return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
                requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName, parsedTitles, matchingConfigFingerprint,
                Outcome.PENDING, null, null, null, true, "SPORTS_EVENT_NOT_AVAILABLE", attemptedAt);
    }

    /**
     * Keeps the current outcome and scannedAt. attemptedAt is not stored; only the refresh flag
     * and a fixed failure reason change.
     */
    public AedChannelAssignment withRetryFailure(long attemptedAt) {
        return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
                requestedAedId, effectiveAedId, lookupFingerprint, matchedLookupName, parsedTitles, matchingConfigFingerprint,
                outcome, eventKey, teamUid, teamLeagueUid, true, "NEW_EVENT_RETRY_FAILED", scannedAt);
    }

    /**
     * Replaces the lookup fingerprint and sets the refresh flag with the given reason, leaving the
     * outcome, the references and scannedAt unchanged. attemptedAt is not stored.
     */
    public AedChannelAssignment withRefreshPending(String fingerprint, String reason, long attemptedAt) {
        return new AedChannelAssignment(sourceId, channelType, channelKey, channelCuid,
                requestedAedId, effectiveAedId, fingerprint, matchedLookupName, parsedTitles, matchingConfigFingerprint,
                outcome, eventKey, teamUid, teamLeagueUid, true, reason, scannedAt);
    }
}

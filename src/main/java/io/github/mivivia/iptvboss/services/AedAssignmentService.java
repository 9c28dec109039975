/*
 * Records what the AED matcher decided for each channel, so that later scans can reuse it.
 * persistScanOutcome sorts a channel's last scan into a team, event, pending or no-match result
 * and writes it through the Database. When the stored sports event key is reported stale, it
 * retries once. markRefreshPending writes or updates a pending row instead. Both stamp the row
 * with SHA-256 fingerprints of the channel's lookup names and of the matching settings along the
 * fallback chain. findReusableSportsEvent passes that same settings fingerprint to the database
 * when it searches for an event already matched for a lookup name.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class AedAssignmentService {
    /**
     * Reason text that markSourceNameChangePending writes into the pending row.
     */
    public static final String SOURCE_NAME_CHANGED_REASON = "SOURCE_NAME_CHANGED";

    private AedAssignmentService() {
    }

    /**
     * Returns true only when a row was saved. The requested definition is the one named by the
     * channel's tvgid, and the effective one is what the scan used; both feed the chain
     * fingerprint. It returns false without writing if either argument, the channel type or the
     * channel key is null, or if the database is absent or closed.
     */
    public static boolean persistScanOutcome(EpgAdvancedDummyChannel effectiveAed, Channel channel) {
        Database database = IPTVBoss.getDatabase();
        if (channel == null || effectiveAed == null || database == null || !database.isOpen()
                || channel.getType() == null || channel.getChannelKey() == null) {
            return false;
        }

        String requestedAedId = channel.getTvgid();
        String effectiveAedId = aedId(effectiveAed);
        // Without an EPG manager the effective definition fills both roles, so the chain
        // fingerprint starts and ends at the same definition.
        EpgAdvancedDummyChannel requestedAed = IPTVBoss.getEpgManger() == null
                ? effectiveAed
                : IPTVBoss.getEpgManger().getAdvancedDummyChannel(requestedAedId);
        // With the override flag set, the stored name is the active override; otherwise it is the
        // first name getOrderedLookupNames would try.
        String matchedLookupName = channel.isUseAedLookupChannelName()
                ? channel.getActiveAedLookupChannelName()
                : AedChannelNameResolver.getPrimaryConfiguredLookupName(channel, effectiveAed);
        String lookupFingerprint = lookupFingerprint(channel, effectiveAed);
        // Title parts are joined with U+001F, the same separator the fingerprints put between
        // fields.
        String parsedTitlesValue = String.join(
                "\u001F",
                RegexAEDService.getAEDTitleParts(channel, effectiveAed, effectiveAed.getTitleRegex(), false));

        AedChannelAssignment.Outcome outcome;
        String reason;
        String eventKey = null;
        String teamUid = null;
        String teamLeagueUid = null;
        BossEvent regexEventToSave = null;
        // A team wins over an event, and an event needs both an event uid and a positive start
        // time; anything else is NO_MATCH. Example: a channel with both a team and an event set is
        // stored as TEAM, with its last league as teamLeagueUid.
        if (hasText(channel.getTeamBasedAEDTeam())) {
            outcome = AedChannelAssignment.Outcome.TEAM;
            teamUid = channel.getTeamBasedAEDTeam();
            teamLeagueUid = channel.getLastAEDLeague();
            reason = "MATCHED_TEAM";
        } else if (hasText(channel.getLastAEDEvent()) && channel.getLastAEDStartTime() > 0L) {
            outcome = AedChannelAssignment.Outcome.EVENT;
            reason = "MATCHED_EVENT";
            // Regex_Event is a marker, not a stored sports event uid. The event is rebuilt from
            // the channel's last AED fields, with the start read as epoch seconds and turned into
            // an ISO-8601 instant string. It is saved by saveRegexAedAssignment below, not through
            // an event key.
            if ("Regex_Event".equals(channel.getLastAEDEvent())) {
                List<String> parsedTitles = RegexAEDService.getAEDTitleParts(channel, effectiveAed, effectiveAed.getTitleRegex(), false);
                BossEvent regexEvent = new BossEvent(
                        "Regex_Event",
                        "Regex_Event",
                        null,
                        Instant.ofEpochSecond(channel.getLastAEDStartTime()).toString(),
                        channel.getLastAEDUpdateChannelName(),
                        channel.getLastAEDUpdateChannelName(),
                        null,
                        null,
                        null,
                        null,
                        String.join("\u001F", parsedTitles),
                        null,
                        channel.getLastAEDUpdateLogo(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                regexEventToSave = regexEvent;
            } else {
                AedEvent event = database.getSportsAedEventByUid(channel.getLastAEDEvent());
                // Checked again after the lookup; if the database is no longer open, nothing is
                // written and false is returned.
                if (!database.isOpen()) {
                    return false;
                }
                eventKey = event == null ? null : event.eventKey();
                // A uid with no current event lowers the outcome to PENDING, which also sets the
                // refresh-pending flag in the row built below.
                if (eventKey == null) {
                    outcome = AedChannelAssignment.Outcome.PENDING;
                    reason = "SPORTS_EVENT_NOT_AVAILABLE";
                }
            }
        } else {
            outcome = AedChannelAssignment.Outcome.NO_MATCH;
            reason = "NO_MATCH";
        }

        // The refresh-pending argument is true exactly when the outcome is PENDING; the timestamp
        // is wall-clock milliseconds.
        AedChannelAssignment assignment = new AedChannelAssignment(
                channel.getSourceId(),
                channel.getType().name(),
                channel.getChannelKey(),
                channel.getCuid(),
                requestedAedId,
                effectiveAedId,
                lookupFingerprint,
                matchedLookupName,
                parsedTitlesValue,
                matchingConfigFingerprint(requestedAed, effectiveAed),
                outcome,
                eventKey,
                teamUid,
                teamLeagueUid,
                outcome == AedChannelAssignment.Outcome.PENDING,
                reason,
                System.currentTimeMillis());
        // Regex events skip the stale-key handling. The database receives the event, the
        // explicit-date flag, the matched name and assignment::withEventKey, a function from an
        // event key to the row carrying that key.
        if (regexEventToSave != null) {
            return database.saveRegexAedAssignment(
                    regexEventToSave,
                    channel.isLastAEDRegexExplicitDate(),
                    matchedLookupName,
                    assignment::withEventKey);
        }
        if (!database.isOpen()) {
            return false;
        }
        Database.AedAssignmentSaveResult saveResult = database.saveAedAssignmentResult(assignment);
        // Any result other than STALE_EVENT is final: SAVED gives true and everything else gives
        // false.
        if (saveResult != Database.AedAssignmentSaveResult.STALE_EVENT) {
            return saveResult == Database.AedAssignmentSaveResult.SAVED;
        }

        // On STALE_EVENT the event uid is looked up again, and the save is retried once with that
        // event's current key.
        AedEvent currentEvent = database.getSportsAedEventByUid(channel.getLastAEDEvent());
        if (currentEvent != null) {
            saveResult = database.saveAedAssignmentResult(assignment.withEventKey(currentEvent.eventKey()));
            if (saveResult == Database.AedAssignmentSaveResult.SAVED) {
                logStaleEventRecovery(channel, assignment.eventKey(), currentEvent.eventKey(), true);
                return true;
            }
        }
        // Reached when the retry still reports STALE_EVENT, or when the uid no longer resolves
        // (saveResult is then unchanged). The row is rewritten through withSportsEventUnavailable
        // and saved as a deferred result; true means that row was saved.
        if (saveResult == Database.AedAssignmentSaveResult.STALE_EVENT) {
            long attemptedAt = System.currentTimeMillis();
            AedChannelAssignment pending = assignment.withSportsEventUnavailable(attemptedAt);
            boolean deferred = database.saveAedAssignmentResult(pending) == Database.AedAssignmentSaveResult.SAVED;
            if (deferred) {
                logStaleEventRecovery(channel, assignment.eventKey(), null, false);
            }
            return deferred;
        }
        // Reached only when the retry returned something other than SAVED or STALE_EVENT.
        return false;
    }

    /**
     * Logged at INFO. recoveredEventKey is null for a deferred outcome and prints as "null".
     */
    private static void logStaleEventRecovery(Channel channel, String staleEventKey, String recoveredEventKey,
            boolean recovered) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(
                    "AED stale sports event link " + (recovered ? "recovered" : "deferred")
                            + " | staleEventKey=" + staleEventKey
                            + " | recoveredEventKey=" + recoveredEventKey
                            + " | sourceId=" + channel.getSourceId()
                            + " | channelType=" + channel.getType()
                            + " | channelKey=" + channel.getChannelKey(),
                    LogLevel.INFO);
        }
    }

    /**
     * An existing row is rewritten through withRefreshPending with a fresh lookup fingerprint, the
     * reason and the current time. Otherwise a new PENDING row is inserted with no match data and
     * the refresh flag set. That new row holds the requested definition's single-definition
     * fingerprint, not the chain form that persistScanOutcome stores.
     */
    public static void markRefreshPending(EpgAdvancedDummyChannel requestedAed, Channel channel, String reason) {
        Database database = IPTVBoss.getDatabase();
        if (channel == null || requestedAed == null || database == null || !database.isOpen()
                || channel.getType() == null || channel.getChannelKey() == null) {
            return;
        }
        AedChannelAssignment existing = database.getAedAssignment(channel);
        // Checked again after the read, so that no write follows once the database has closed.
        if (!database.isOpen()) {
            return;
        }
        if (existing != null) {
            database.saveAedAssignment(existing.withRefreshPending(
                    lookupFingerprint(channel, requestedAed),
                    reason,
                    System.currentTimeMillis()));
            return;
        }
        database.saveAedAssignment(new AedChannelAssignment(
                channel.getSourceId(),
                channel.getType().name(),
                channel.getChannelKey(),
                channel.getCuid(),
                channel.getTvgid(),
                aedId(requestedAed),
                lookupFingerprint(channel, requestedAed),
                null,
                null,
                matchingConfigFingerprint(requestedAed),
                AedChannelAssignment.Outcome.PENDING,
                null,
                null,
                null,
                true,
                reason,
                System.currentTimeMillis()));
    }

    public static void markSourceNameChangePending(EpgAdvancedDummyChannel requestedAed, Channel channel) {
        markRefreshPending(requestedAed, channel, SOURCE_NAME_CHANGED_REASON);
    }

    /**
     * Hashes three normalized fields, so edits that only change whitespace leave the result
     * unchanged. The fields are the original name, the channel name, and the custom sports lookup
     * candidates joined with U+001E; the candidates are used only when a source manager exists and
     * are empty otherwise. Example: "  ESPN   2 " and "ESPN 2" both contribute "ESPN 2".
     */
    public static String lookupFingerprint(Channel channel, EpgAdvancedDummyChannel aed) {
        List<String> customNames = IPTVBoss.getSourceManager() == null
                ? List.of()
                : AEDChannelUpdater.getCustomSportsLookupCandidates(channel);
        String txtNames = customNames.stream()
                .map(AedAssignmentService::normalizeLookupName)
                .reduce((left, right) -> left + '\u001E' + right)
                .orElse("");
        String canonical = "original="
                + normalizeLookupName(channel == null ? null : channel.getOrginalChannelName())
                + "\u001Fuser="
                + normalizeLookupName(channel == null ? null : channel.getChannelname())
                + "\u001Ftxt=" + txtNames;
        return sha256(canonical);
    }

    /**
     * Returns "" for null. Otherwise it hashes the listed matching settings, with nulls as empty
     * text and booleans as true or false, joined with U+001F. Changing any setting changes the
     * digest, and so does reordering or adding fields, which alters every stored fingerprint.
     */
    public static String matchingConfigFingerprint(EpgAdvancedDummyChannel aed) {
        if (aed == null) {
            return "";
        }
        String canonical = String.join(
                "\u001F",
                value(aed.getSportsIds()),
                value(aed.getLeagueIds()),
                value(aed.getTitleRegex()),
                value(aed.getTimeRegex()),
                value(aed.getTimeFormat()),
                value(aed.getTimeZone()),
                value(aed.getDateRegex()),
                value(aed.getDateFormat()),
                value(aed.getTeamDelimiter()),
                value(aed.getChannelNamePriority()),
                String.valueOf(aed.isUseFuzzyMatching()),
                String.valueOf(aed.isMatchByDisplayName()),
                String.valueOf(aed.isMatchByName()),
                String.valueOf(aed.isMatchByAbbreviation()),
                String.valueOf(aed.isMatchByLocation()),
                String.valueOf(aed.isSimpleRegexDummy()),
                String.valueOf(aed.isRegexFallback()),
                value(aed.getFallBackId()),
                String.valueOf(aed.getBossEventWindowMinutes()));
        return sha256(canonical);
    }

    /**
     * Hashes the chain from the requested definition to the effective one. Each step contributes
     * its id and its own fingerprint, and the effective id is appended last ("null" when effective
     * is null). The literal prefix keeps these digests apart from single-definition ones.
     */
    public static String matchingConfigFingerprint(EpgAdvancedDummyChannel requested,
            EpgAdvancedDummyChannel effective) {
        String effectiveId = effective == null ? null : AedFallbackChain.id(effective);
        StringBuilder canonical = new StringBuilder("chain-v2");
        for (EpgAdvancedDummyChannel definition : AedFallbackChain.through(requested, effectiveId)) {
            canonical.append('\u001F')
                    .append(AedFallbackChain.id(definition))
                    .append('\u001F')
                    .append(matchingConfigFingerprint(definition));
        }
        canonical.append("\u001Feffective=").append(effectiveId);
        return sha256(canonical.toString());
    }

    /**
     * Recomputes the chain fingerprint for a stored row, finding the effective definition from the
     * row's effectiveAedId. Without an EPG manager the requested definition is used for both ends.
     */
    public static String matchingConfigFingerprint(
            EpgAdvancedDummyChannel requested, AedChannelAssignment assignment) {
        EpgAdvancedDummyChannel effective = IPTVBoss.getEpgManger() == null
                ? requested
                : IPTVBoss.getEpgManger().getAdvancedDummyChannel(assignment.effectiveAedId());
        return matchingConfigFingerprint(requested, effective);
    }

    public static Optional<BossEvent> findReusableSportsEvent(Channel channel, EpgAdvancedDummyChannel aed,
            List<BossLeague> leagues) {
        return findReusableSportsEvent(channel, aed, leagues, Instant.now());
    }

    /**
     * Returns the first event the database finds for any of the channel's lookup names, tried in
     * resolver order, inside the time window and under the same chain fingerprint that
     * persistScanOutcome stores. Returns empty on any null input, an empty league list, a closed
     * database, a null result from AedDefaultsService.resolve, or when no league has a non-blank
     * uid.
     */
    public static Optional<BossEvent> findReusableSportsEvent(Channel channel, EpgAdvancedDummyChannel aed,
            List<BossLeague> leagues, Instant operationAnchor) {
        Database database = IPTVBoss.getDatabase();
        if (channel == null || aed == null || leagues == null || leagues.isEmpty()
                || database == null || !database.isOpen() || operationAnchor == null) {
            return Optional.empty();
        }
        EpgAdvancedDummyChannel effectiveAed = AedDefaultsService.resolve(aed);
        if (effectiveAed == null) {
            return Optional.empty();
        }
        // As in persistScanOutcome, the definition named by the channel's tvgid is the requested
        // one when it can be found; otherwise the resolved one takes its place.
        EpgAdvancedDummyChannel requestedAed = effectiveAed;
        if (IPTVBoss.getEpgManger() != null && channel.getTvgid() != null) {
            EpgAdvancedDummyChannel configuredAed = IPTVBoss.getEpgManger()
                    .getAdvancedDummyChannel(channel.getTvgid());
            if (configuredAed != null) {
                requestedAed = configuredAed;
            }
        }
        String configFingerprint = matchingConfigFingerprint(requestedAed, effectiveAed);
        List<String> leagueUids = leagues.stream()
                .filter(Objects::nonNull)
                .map(BossLeague::uid)
                .filter(AedAssignmentService::hasText)
                .distinct()
                .toList();
        if (leagueUids.isEmpty()) {
            return Optional.empty();
        }
        // The window in epoch ms runs from start = anchor − (hoursBack + duration) to end = anchor
        // + hoursAhead, with negative values clamped to zero. Example: anchor 12:00, hoursBack 2,
        // duration 180 minutes and hoursAhead 6 give 07:00 to 18:00.
        long durationMinutes = Math.max(0L, EpgWriter.getDuration(effectiveAed.getDuration()));
        long windowStart = operationAnchor.minus(Duration.ofHours(Math.max(0L, effectiveAed.getHoursBack()))
                .plus(Duration.ofMinutes(durationMinutes))).toEpochMilli();
        long windowEnd = operationAnchor.plus(Duration.ofHours(Math.max(0L, effectiveAed.getHoursAhead())))
                .toEpochMilli();
        // The first hit wins, so a stored override name is searched before the channel names.
        for (String lookupName : AedChannelNameResolver.getOrderedLookupNames(channel, effectiveAed)) {
            AedEvent event = database.findReusableSportsEvent(
                    lookupName, configFingerprint, leagueUids, windowStart, windowEnd);
            if (event != null) {
                return Optional.of(event.toBossEvent());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns lowercase hex of the UTF-8 SHA-256 digest, always 64 characters. Every Java platform
     * must provide SHA-256, so the checked exception is only wrapped.
     */
    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String value(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String normalizeLookupName(String value) {
        // Trims and collapses each run of whitespace to one space; null becomes empty text.
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    private static String aedId(EpgAdvancedDummyChannel channel) {
        // Uses originalId when it has non-blank text, otherwise outputId.
        return hasText(channel.getOriginalId()) ? channel.getOriginalId() : channel.getOutputId();
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}

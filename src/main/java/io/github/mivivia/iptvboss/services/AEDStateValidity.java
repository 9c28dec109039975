/*
 * Decides whether a channel's stored advanced-dummy (AED) state can still be used or must be
 * rebuilt. Almost every check first asks the database for a durable assignment for the channel.
 * When one exists, the answer comes from that assignment (requested id, lookup fingerprint,
 * outcome, event key) or from AedStateResolver. Only when there is no assignment, or no database,
 * does the check fall back to the legacy fields cached on the Channel, such as last output time,
 * last event, league and start time. The refresh decision logs each verdict through a logger
 * created on first use.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;

/**
 * Every method is static and the constructor is private, so the class only groups these checks.
 */
public final class AEDStateValidity {

    /**
     * Stays null until ensureLogger runs; only writeLogAndReturnResult writes to it.
     */
    private static Logger AEDLogger;

    /**
     * Describes how the custom sports lookup name differs between the value stored on the channel
     * and the one resolved now, after both are normalized; every value except UNCHANGED makes the
     * legacy branch of doesAedNeedRefresh request a refresh.
     */
    enum CustomSportsLookupTransition {
        UNCHANGED,
        TXT_APPEARED,
        TXT_CHANGED,
        TXT_REMOVED
    }

    private AEDStateValidity() {
    }

    private static void ensureLogger() {
        if (AEDLogger == null) {
            AEDLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        }
    }

    /**
     * True when any trace of AED state exists: a durable assignment, or any legacy field that is
     * set, such as an output time above zero or non-blank text; a null channel gives false, and
     * with no database only the legacy fields are read.
     */
    public static boolean hasStoredAedState(Channel channel) {
        if (channel == null) {
            return false;
        }
        if (IPTVBoss.getDatabase() != null
                && IPTVBoss.getDatabase().getAedAssignment(channel) != null) {
            return true;
        }
        return channel.getLastAdvDumOutput() > 0 ||
                hasText(channel.getLastAEDUpdateChannelName()) ||
                hasText(channel.getLastAEDUpdateLogo()) ||
                hasText(channel.getLastAEDEvent()) ||
                hasText(channel.getLastAEDLeague()) ||
                hasText(channel.getTeamBasedAEDTeam()) ||
                channel.getLastAEDStartTime() > 0;
    }

    /**
     * The resolver path needs a tvgid, a database, an EPG manager, an AED channel for that tvgid
     * and an assignment; if any is missing, presentation counts as stored when the last
     * channel-name or logo override text is non-blank.
     */
    public static boolean hasStoredAedPresentation(Channel channel) {
        if (channel != null && channel.getTvgid() != null
                && IPTVBoss.getDatabase() != null && IPTVBoss.getEpgManger() != null) {
            io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel aed =
                    IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
            if (aed != null && IPTVBoss.getDatabase().getAedAssignment(channel) != null) {
                return AedStateResolver.resolve(channel, aed, null).active();
            }
        }
        return channel != null && (hasText(channel.getLastAEDUpdateChannelName())
                || hasText(channel.getLastAEDUpdateLogo()));
    }

    /**
     * With an assignment, validity is just the resolver's active flag; otherwise the channel must
     * be dummy-backed, have fresh settings and have stored presentation, and each of those may
     * still consult the database in turn.
     */
    public static boolean isStoredAedPresentationValid(
            Channel channel, EpgAdvancedDummyChannel epgChannel) {
        if (channel != null && epgChannel != null
                && IPTVBoss.getDatabase() != null
                && IPTVBoss.getDatabase().getAedAssignment(channel) != null) {
            return AedStateResolver.resolve(channel, epgChannel, null).active();
        }
        return isAedBackedChannel(channel)
                && epgChannel != null
                && isStoredAedSettingsFresh(channel, epgChannel)
                && hasStoredAedPresentation(channel);
    }

    /**
     * With an assignment, settings are fresh only if the tvgid still equals the requested AED id
     * and the lookup fingerprint is unchanged; otherwise the legacy rule needs no pending refresh
     * flag and settings updated strictly before the last output, so settingsUpdated 1000 with
     * lastAdvDumOutput 1000 counts as stale.
     */
    public static boolean isStoredAedSettingsFresh(Channel channel, EpgAdvancedDummyChannel epgChannel) {
        if (channel != null && epgChannel != null
                && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                return Objects.equals(channel.getTvgid(), assignment.requestedAedId())
                        && Objects.equals(
                                AedAssignmentService.lookupFingerprint(channel, epgChannel),
                                assignment.lookupFingerprint());
            }
        }
        return isAedBackedChannel(channel)
                && epgChannel != null
                && !channel.isAedNeedsRefresh()
                && channel.getLastAdvDumOutput() > 0
                && epgChannel.getSettingsUpdated() < channel.getLastAdvDumOutput();
    }

    /**
     * Same test as the assignment branch above, but it uses the assignment the caller passes in,
     * never reads the database and has no legacy fallback; any null argument gives false.
     */
    public static boolean isResolvedAedSettingsFresh(Channel channel,
            EpgAdvancedDummyChannel epgChannel, AedChannelAssignment assignment) {
        return channel != null && epgChannel != null && assignment != null
                && Objects.equals(channel.getTvgid(), assignment.requestedAedId())
                && Objects.equals(
                        AedAssignmentService.lookupFingerprint(channel, epgChannel),
                        assignment.lookupFingerprint());
    }

    /**
     * Whether the channel is team-based comes from the assignment outcome, or from stored team
     * text when there is no assignment.
     */
    public static boolean isStoredAedTimeValid(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group) {
        return isStoredAedTimeValid(channel, epgChannel, group, isAssignedTeam(channel));
    }

    /**
     * A TEAM assignment defers to the resolver. An assignment whose event key finds an event
     * checks that event's start against the keep period. Any other assignment returns false
     * without touching the legacy fields. Only when there is no assignment is the legacy start
     * time checked.
     */
    public static boolean isStoredAedTimeValid(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group, boolean teamBased) {
        if (channel != null && epgChannel != null && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                if (assignment.outcome()
                        == io.github.mivivia.iptvboss.epg.events.AedChannelAssignment.Outcome.TEAM) {
                    return AedStateResolver.resolve(channel, epgChannel, group).active();
                }
                if (assignment.eventKey() != null) {
                    io.github.mivivia.iptvboss.epg.events.AedEvent event =
                            IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
                    if (event != null) {
                        // Replaces the AED channel with its defaults-resolved form before its
                        // hours-back, hours-ahead and duration values are read.
                        epgChannel = AedDefaultsService.resolve(epgChannel);
                        return AEDChannelUpdater.eventWithinKeepPeriod(
                                java.time.Instant.ofEpochMilli(event.startTimeEpoch()),
                                AEDChannelUpdater.getHoursBack(epgChannel, group),
                                AEDChannelUpdater.getHoursAhead(epgChannel, group),
                                epgChannel.getDuration(), teamBased,
                                group != null && group.isOnlyTodaysEvents());
                    }
                }
                return false;
            }
        }
        // Legacy path: needs a positive stored start time and a stored event name, unless
        // hasStoredTimedEvent finds an assignment.
        if (!hasStoredTimedEvent(channel) || epgChannel == null) {
            return false;
        }
        epgChannel = AedDefaultsService.resolve(epgChannel);
        return AEDChannelUpdater.eventWithinKeepPeriod(
                Instant.ofEpochSecond(channel.getLastAEDStartTime()),
                AEDChannelUpdater.getHoursBack(epgChannel, group),
                AEDChannelUpdater.getHoursAhead(epgChannel, group),
                epgChannel.getDuration(), teamBased,
                group != null && group.isOnlyTodaysEvents());
    }

    public static boolean isStoredAedEventValid(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group) {
        return isStoredAedEventValid(channel, epgChannel, group, isAssignedTeam(channel));
    }

    /**
     * The conditions are checked in order and evaluation stops at the first false, so settings
     * freshness is tested before the database event lookups inside the time check.
     */
    public static boolean isStoredAedEventValid(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group, boolean teamBased) {
        return isStoredAedSettingsFresh(channel, epgChannel)
                && hasStoredTimedEvent(channel)
                && isStoredAedTimeValid(channel, epgChannel, group, teamBased);
    }

    /**
     * With an assignment the resolver decides; otherwise the event must be valid and, unless the
     * AED is regex-based, a league must also be recorded on the channel.
     */
    public static boolean isStoredAedSportsMetadataValid(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group) {
        if (channel != null && epgChannel != null && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                return AedStateResolver.resolve(channel, epgChannel, group).active();
            }
        }
        return isStoredAedEventValid(channel, epgChannel, group)
                && (epgChannel == null || epgChannel.isRegexBased()
                || hasText(channel != null ? channel.getLastAEDLeague() : null));
    }

    /**
     * Identifies a regex match stored under the literal event marker "Regex_Event" that was saved
     * without an explicit date.
     */
    public static boolean isStoredDatelessRegexEvent(Channel channel, EpgAdvancedDummyChannel epgChannel) {
        return channel != null
                && epgChannel != null
                && epgChannel.isRegexBased()
                && hasStoredTimedEvent(channel)
                && "Regex_Event".equals(channel.getLastAEDEvent())
                && !channel.isLastAEDRegexExplicitDate();
    }

    /**
     * Evaluates the time window with teamBased forced to false, whatever team the channel has
     * stored.
     */
    public static boolean isExpiredStoredDatelessRegexEvent(Channel channel, EpgAdvancedDummyChannel epgChannel,
            LayoutGroup group) {
        return isStoredDatelessRegexEvent(channel, epgChannel)
                && !isStoredAedTimeValid(channel, epgChannel, group, false);
    }

    /**
     * Convenience overload with no layout group.
     */
    public static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel epgChannel, boolean nameChanged) {
        return doesAedNeedRefresh(channel, epgChannel, nameChanged, null);
    }

    public static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel epgChannel, boolean nameChanged,
                                              LayoutGroup group) {
        // Uses the default resolver, which reads the live custom sports lookup name.
        return doesAedNeedRefresh(channel, epgChannel, nameChanged, group, AEDStateValidity::resolveCustomSportsLookupName);
    }

    /**
     * Package-private overloads let a caller supply its own lookup resolver and current-event
     * resolver.
     */
    static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel epgChannel, boolean nameChanged,
                                      LayoutGroup group,
                                      Function<Channel, String> customSportsLookupResolver) {
        return doesAedNeedRefresh(channel, epgChannel, nameChanged, group, customSportsLookupResolver, null);
    }

    /**
     * Non-AED channels or a missing AED channel return false without logging. With a database,
     * checks run in this order: no assignment while the dataset is fresh, requested id changed,
     * fingerprint changed, then any remaining assignment counts as current. Legacy checks run only
     * when there is no assignment and the dataset is not fresh.
     */
    static boolean doesAedNeedRefresh(Channel channel, EpgAdvancedDummyChannel epgChannel, boolean nameChanged,
                                      LayoutGroup group,
                                      Function<Channel, String> customSportsLookupResolver,
                                      Function<String, BossEvent> currentEventResolver) {
        if (!isAedBackedChannel(channel) || epgChannel == null) {
            return false;
        }

        if (IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment = IPTVBoss.getDatabase()
                    .getAedAssignment(channel);
            if (assignment == null
                    && IPTVBoss.getDatabase().hasFreshAedDataset()) {
                return writeLogAndReturnResult(true,
                        "channel has no durable AED assignment", channel, epgChannel);
            }
            if (assignment != null
                    && !Objects.equals(channel.getTvgid(), assignment.requestedAedId())) {
                return writeLogAndReturnResult(true,
                        "AED assignment changed", channel, epgChannel);
            }
            if (assignment != null
                    && !Objects.equals(
                            AedAssignmentService.lookupFingerprint(channel, epgChannel),
                            assignment.lookupFingerprint())) {
                return writeLogAndReturnResult(true,
                        "AED lookup name changed", channel, epgChannel);
            }
            if (assignment != null) {
                return writeLogAndReturnResult(false,
                        "durable assignment remains current", channel, epgChannel);
            }
        }

        if (nameChanged) {
            return writeLogAndReturnResult(true, "source name changed", channel, epgChannel);
        }

        if (getCustomSportsLookupTransition(channel, customSportsLookupResolver) != CustomSportsLookupTransition.UNCHANGED) {
            return writeLogAndReturnResult(true, "custom sports lookup name changed", channel, epgChannel);
        }

        return writeLogAndReturnResult(false, "no tracked AED lookup name changed", channel, epgChannel);
    }

    /**
     * Package-private overload that skips the configured-league filter.
     */
    static BossEvent resolveStoredSportsEvent(Channel channel, Function<String, BossEvent> eventResolver) {
        return resolveStoredSportsEvent(channel, null, eventResolver, false);
    }

    /**
     * Public overload: the event's league must appear in the given leagues.
     */
    public static BossEvent resolveStoredSportsEvent(Channel channel, Collection<BossLeague> leagues,
                                                     Function<String, BossEvent> eventResolver) {
        return resolveStoredSportsEvent(channel, leagues, eventResolver, true);
    }

    /**
     * An EVENT assignment with a key returns that event only if its origin is SPORTS_DATA and,
     * when required, its league is configured. An assignment with any other outcome falls through
     * to the legacy lookup by stored event name, which also requires a matching league and a
     * matching start time.
     */
    private static BossEvent resolveStoredSportsEvent(Channel channel, Collection<BossLeague> leagues,
                                                      Function<String, BossEvent> eventResolver,
                                                      boolean requireConfiguredLeague) {
        if (channel != null && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null
                    && assignment.outcome()
                    == io.github.mivivia.iptvboss.epg.events.AedChannelAssignment.Outcome.EVENT
                    && assignment.eventKey() != null) {
                io.github.mivivia.iptvboss.epg.events.AedEvent current =
                        IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey());
                if (current == null
                        || current.origin()
                        != io.github.mivivia.iptvboss.epg.events.AedEvent.Origin.SPORTS_DATA) {
                    return null;
                }
                // League uids are compared ignoring case; a null league collection rejects every
                // event.
                if (requireConfiguredLeague && (leagues == null || leagues.stream()
                        .noneMatch(league -> league != null
                                && current.leagueUid() != null
                                && current.leagueUid().equalsIgnoreCase(league.uid())))) {
                    return null;
                }
                return current.toBossEvent();
            }
        }
        if (channel == null || eventResolver == null || !hasText(channel.getLastAEDEvent())) {
            return null;
        }

        BossEvent event;
        try {
            // A resolver that throws is treated the same as one that finds nothing.
            event = eventResolver.apply(channel.getLastAEDEvent());
        } catch (Exception e) {
            return null;
        }
        if (event == null || !hasText(event.startTime()) || !hasText(event.leagueUid())) {
            return null;
        }
        if (requireConfiguredLeague && (leagues == null || leagues.stream()
                .noneMatch(league -> league != null
                        && event.leagueUid().equalsIgnoreCase(league.uid())))) {
            return null;
        }
        // When the channel recorded a league, the resolved event must belong to it, ignoring case.
        if (hasText(channel.getLastAEDLeague())
                && !channel.getLastAEDLeague().equalsIgnoreCase(event.leagueUid())) {
            return null;
        }
        // A stored start time of zero or less skips the time comparison. Otherwise the event's
        // start string is parsed as a zoned timestamp and must equal the stored epoch second; a
        // parse failure yields null.
        if (channel.getLastAEDStartTime() > 0) {
            try {
                return ZonedDateTime.parse(event.startTime()).toInstant().getEpochSecond() == channel.getLastAEDStartTime()
                        ? event
                        : null;
            } catch (Exception e) {
                return null;
            }
        }
        return event;
    }

    /**
     * Both sides are trimmed and blank becomes null, so a stored "  NBA " and a current "NBA" are
     * UNCHANGED, while a stored null and a current "NBA" is TXT_APPEARED. The channel is
     * dereferenced without a null check, so callers must pass a non-null channel.
     */
    static CustomSportsLookupTransition getCustomSportsLookupTransition(Channel channel,
                                                                        Function<Channel, String> customSportsLookupResolver) {
        String storedLookupName = normalizeLookup(channel.getAedLookupChannelName());
        String currentLookupName = normalizeLookup(resolveCustomSportsLookupName(channel, customSportsLookupResolver));

        if (Objects.equals(storedLookupName, currentLookupName)) {
            return CustomSportsLookupTransition.UNCHANGED;
        }
        if (storedLookupName == null) {
            return CustomSportsLookupTransition.TXT_APPEARED;
        }
        if (currentLookupName == null) {
            return CustomSportsLookupTransition.TXT_REMOVED;
        }
        return CustomSportsLookupTransition.TXT_CHANGED;
    }

    /**
     * A null resolver, or one that throws, yields null, which counts as no name; with a name
     * stored, that gives TXT_REMOVED and a refresh.
     */
    private static String resolveCustomSportsLookupName(Channel channel,
                                                        Function<Channel, String> customSportsLookupResolver) {
        if (customSportsLookupResolver == null) {
            return null;
        }
        try {
            return customSportsLookupResolver.apply(channel);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Default resolver: returns null when no source manager is available, otherwise asks
     * AEDChannelUpdater.
     */
    private static String resolveCustomSportsLookupName(Channel channel) {
        if (IPTVBoss.getSourceManager() == null) {
            return null;
        }
        return AEDChannelUpdater.resolveCustomSportsLookupName(channel);
    }

    /**
     * Writes one verbose line naming the verdict, the channel's original name, the AED output id
     * and the reason, then returns the verdict so callers can return it directly. Both channel and
     * epgChannel are dereferenced, which the early return in doesAedNeedRefresh guarantees.
     */
    private static boolean writeLogAndReturnResult(boolean status, String message, Channel channel, EpgAdvancedDummyChannel epgChannel) {
        ensureLogger();
        String statusMessage = (status ? "AED Refresh Requested" : "AED Refresh Not Needed")
                + " for (" + channel.getOrginalChannelName() + ")"
                + " using [" + epgChannel.getOutputId() + "]"
                + " because " + message;
        AEDLogger.write(statusMessage, LogLevel.VERBOSE);
        return status;
    }

    /**
     * A TEAM assignment counts as timed without any event. Other assignments need an event key
     * that still resolves in the database. Without an assignment, the legacy fields need a
     * positive start time and event text.
     */
    private static boolean hasStoredTimedEvent(Channel channel) {
        if (channel != null && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                if (assignment.outcome()
                        == io.github.mivivia.iptvboss.epg.events.AedChannelAssignment
                                .Outcome.TEAM) {
                    return true;
                }
                return assignment.eventKey() != null
                        && IPTVBoss.getDatabase().getAedEventByKey(assignment.eventKey())
                                != null;
            }
        }
        return channel != null
                && channel.getLastAEDStartTime() > 0 && hasText(channel.getLastAEDEvent());
    }

    /**
     * The assignment outcome takes precedence; stored team text is used only when there is no
     * assignment.
     */
    private static boolean isAssignedTeam(Channel channel) {
        if (channel != null && IPTVBoss.getDatabase() != null) {
            AedChannelAssignment assignment =
                    IPTVBoss.getDatabase().getAedAssignment(channel);
            if (assignment != null) {
                return assignment.outcome()
                        == io.github.mivivia.iptvboss.epg.events.AedChannelAssignment
                                .Outcome.TEAM;
            }
        }
        return hasText(channel != null ? channel.getTeamBasedAEDTeam() : null);
    }

    /**
     * A channel is AED-backed only when its EPG source is the dummy source and it has a non-blank
     * tvgid.
     */
    private static boolean isAedBackedChannel(Channel channel) {
        return channel != null
                && channel.getEpgSourceId() == EpgSourceIds.DUMMY
                && hasText(channel.getTvgid());
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Maps blank to null and trims everything else, so stored and resolved lookup names compare
     * equal despite padding.
     */
    private static String normalizeLookup(String value) {
        if (!hasText(value)) {
            return null;
        }
        return value.trim();
    }
}

/*
 * Works out, for a channel tied to an AED, the event, start time, league, team, display name and
 * logo to output. It matches the channel against sports events or regex-parsed titles, follows
 * configured fallback AEDs when nothing matches, and persists the outcome. Every entry point
 * funnels into the private updateChannel. That method captures one operation anchor, resolves the
 * AED's defaults and hands off to updateAEDChannelNameAndLogo, which chooses the regex, no-event,
 * sports-unavailable or league-matching branch and recurses through tryRegexFallback with a shared
 * visited set. Two per-thread states shape every call: an optional refresh preparation that
 * replaces direct lookups of leagues, candidates, AEDs and linked events, and a stack of
 * statistics batches whose innermost entry collects counters and logs a summary when closed.
 * resolvePresentation reuses the same name and logo code without keeping its effects, by
 * snapshotting and restoring the channel's AED fields.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * All members outside the nested types are static, so the only state carried between calls is the
 * two thread-locals below and the fields written onto the Channel objects passed in.
 */
public class AEDChannelUpdater {

    /**
     * How a committed retry picks candidate events. With an active preparation, NEW_EVENTS asks
     * for events first seen after the cursor and every other mode is widened to
     * FULL_CONFIGURED_WINDOW. Without a preparation, only NEW_EVENTS produces a candidate list and
     * the other modes leave matching to fetch its own events. CHANGED_EVENTS is requested by
     * promoteFallback. A plain update passes null.
     */
    enum SportsRetryMode {
        NEW_EVENTS,
        FULL_CONFIGURED_WINDOW,
        CHANGED_EVENTS
    }

    // Per-thread stack of statistics batches; the innermost batch receives the counters.
    private static final ThreadLocal<Deque<AedLogBatchStats>> ACTIVE_LOG_BATCHES =
            ThreadLocal.withInitial(ArrayDeque::new);
    // Prepared lookups shared by all channels of one refresh run on this thread.
    private static final ThreadLocal<AedRefreshPreparation> ACTIVE_REFRESH_PREPARATION =
            new ThreadLocal<>();

    /**
     * Installs the preparation for the duration of the action and restores whatever was installed
     * before, even if the action throws, so calls can nest. Passing null removes any outer
     * preparation while the action runs, which makes every lookup inside fall back to the direct
     * services.
     */
    static void withRefreshPreparation(AedRefreshPreparation preparation, Runnable action) {
        // Captured before overwriting so the finally block can put back the outer preparation
        // after a nested call.
        AedRefreshPreparation previous = ACTIVE_REFRESH_PREPARATION.get();
        if (preparation == null) {
            ACTIVE_REFRESH_PREPARATION.remove();
        } else {
            ACTIVE_REFRESH_PREPARATION.set(preparation);
        }
        try {
            action.run();
        } finally {
            // Removing instead of storing null leaves no entry behind on a pooled thread, so a
            // later task on the same thread cannot pick up a preparation that belongs to a
            // finished run.
            if (previous == null) {
                ACTIVE_REFRESH_PREPARATION.remove();
            } else {
                ACTIVE_REFRESH_PREPARATION.set(previous);
            }
        }
    }

    private static AedRefreshPreparation activeRefreshPreparation() {
        return ACTIVE_REFRESH_PREPARATION.get();
    }

    /**
     * Returns the AED with its defaults applied, using the preparation's resolution when a run is
     * active so that every channel in the run sees the same resolved settings. Callers must read
     * hours back, hours ahead and duration from the returned object, not from the raw argument.
     */
    private static EpgAdvancedDummyChannel resolveForRefresh(EpgAdvancedDummyChannel aed) {
        AedRefreshPreparation preparation = activeRefreshPreparation();
        return preparation == null
                ? AedDefaultsService.resolve(aed)
                : preparation.resolve(aed);
    }

    /**
     * Pushes a fresh counter set onto this thread's stack and returns the handle that pops it.
     * Only the innermost open batch receives counts, so an outer batch does not include what a
     * nested batch recorded. The handle has to be closed on the thread that opened it, because the
     * stack is thread-local.
     */
    public static AedLogBatch beginLogBatch(String context) {
        AedLogBatchStats stats = new AedLogBatchStats(context);
        ACTIVE_LOG_BATCHES.get().push(stats);
        return new AedLogBatch(stats);
    }

    /**
     * Builds a short channel reference for log lines from the source id, AED number, type and a
     * shortened cuid. Any missing part prints as "?", and a null channel yields a reference made
     * entirely of question marks.
     */
    public static String getSanitizedChannelRef(Channel channel) {
        if (channel == null) {
            return "channelRef[sourceId=?,aed=?,type=?,cuid=?]";
        }
        String cuid = channel.getCuid();
        if (cuid == null || cuid.isBlank()) {
            cuid = "?";
        } else {
            // Hyphens are dropped before truncating so the eight characters kept are all
            // significant; for example "ab-cd-ef-gh-ij" becomes "abcdefghij" and then "abcdefgh".
            cuid = cuid.replace("-", "");
            if (cuid.length() > 8) {
                cuid = cuid.substring(0, 8);
            }
        }
        String type = channel.getType() == null ? "?" : channel.getType().name();
        // AED numbers of zero or below are treated as unassigned and print as "?".
        String aedNumber = channel.getAEDNumber() > 0 ? String.valueOf(channel.getAEDNumber()) : "?";

        return "channelRef[sourceId=" + channel.getSourceId() + ",aed=" + aedNumber + ",type=" + type + ",cuid=" + cuid + "]";
    }

    /**
     * Normal refresh: only live sports data is accepted, there is no retry mode or cursor, and the
     * match cache may recover previously rejected matches.
     */
    public static void updateChannel(EpgAdvancedDummyChannel epgChan, Channel channel) {
        updateChannel(epgChan, channel, false, false,
                null, 0L, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    /**
     * Same as a normal refresh except that the match cache is bypassed, so every match is
     * recomputed from events.
     */
    static void updateChannelForForcedRefresh(EpgAdvancedDummyChannel epgChan,
                                              Channel channel) {
        updateChannel(epgChan, channel, false, false,
                null, 0L, SportsMatchCachePolicy.BYPASS);
    }

    /**
     * When sourceNameChanged is true and the AED is not regex-based, no matching is done; the
     * prior assignment is cleared and a retry is queued instead.
     */
    public static void updateChannel(EpgAdvancedDummyChannel epgChan, Channel channel, boolean sourceNameChanged) {
        updateChannel(epgChan, channel, sourceNameChanged, false,
                null, 0L, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    /**
     * Shorthand for a committed retry over the whole configured window, with a first-seen cursor
     * of zero.
     */
    static void updateChannelForCommittedSportsRetry(EpgAdvancedDummyChannel epgChan,
                                                     Channel channel) {
        updateChannelForCommittedSportsRetry(epgChan, channel,
                SportsRetryMode.FULL_CONFIGURED_WINDOW, 0L);
    }

    /**
     * Fails fast with IllegalStateException when neither live nor committed sports data is
     * available. Otherwise it runs the core update with committed data allowed and the match cache
     * bypassed, so the retry cannot reuse a stale cached answer.
     */
    static void updateChannelForCommittedSportsRetry(EpgAdvancedDummyChannel epgChan,
                                                     Channel channel,
                                                     SportsRetryMode retryMode,
                                                     long firstSeenAfter) {
        if (!isSportsDataAvailableForUpdate(true)) {
            throw new IllegalStateException(
                    "Committed Boss Sports data is not available for AED retry");
        }
        updateChannel(epgChan, channel, false, true,
                retryMode, firstSeenAfter, SportsMatchCachePolicy.BYPASS);
    }

    /**
     * Core update. A null AED is a silent no-op. The anchor is taken once, so every keep-period
     * check in this update and in any fallbacks it triggers uses the same instant; an event
     * therefore cannot pass one check and fail the next only because the clock moved on between
     * them.
     */
    private static void updateChannel(EpgAdvancedDummyChannel epgChan, Channel channel,
                                      boolean sourceNameChanged,
                                      boolean allowCommittedSportsRetry,
                                      SportsRetryMode retryMode,
                                      long firstSeenAfter,
                                      SportsMatchCachePolicy cachePolicy) {
        if (epgChan == null) {
            return;
        }
        // Elapsed time is reported to the active log batch in the finally block, whether the
        // update returns normally or throws.
        long updateStarted = System.nanoTime();
        Instant operationAnchor = Instant.now();

        try {
            // Ensures the channel has an output id before anything is saved; that call does not
            // read the AED.
            assignAedNumberIfNeeded(epgChan, channel);

            // From here on the resolved AED, with defaults applied, is the one used for every
            // setting.
            epgChan = resolveForRefresh(epgChan);
            // Each call counts as one channel visit, classified by the resolved AED's regex flag,
            // however many fallbacks follow.
            recordChannelVisit(epgChan);
            // Regex-based AEDs skip this branch and take the normal path, which reads the current
            // channel name directly.
            if (sourceNameChanged && !epgChan.isRegexBased()) {
                invalidateSportsAssignment(epgChan, channel);
                return;
            }
            updateAEDChannelNameAndLogo(epgChan, channel, false,
                    new LinkedHashSet<>(), allowCommittedSportsRetry,
                    retryMode, firstSeenAfter, operationAnchor, cachePolicy);
        } finally {
            // Runs on every exit, including exceptions, to reset the channel's AED lookup-name
            // state set during matching. save has already copied any active lookup name to the
            // stored field before this point.
            channel.clearAedLookupChannelName();
            recordChannelUpdateDuration(System.nanoTime() - updateStarted);
        }
    }

    /**
     * Walks the fallback chain from the requested AED towards the currently effective one, looking
     * for an earlier AED that now matches an event changed between after and through. The first
     * such AED is applied and saved, and the method returns true. It returns false on reaching the
     * effective AED or when the chain runs out, and then leaves the channel's current assignment
     * alone. Like the committed retry, it throws when committed sports data is unavailable.
     */
    static boolean promoteFallback(EpgAdvancedDummyChannel requested, Channel channel,
                                   String effectiveId, long after, long through) {
        if (!isSportsDataAvailableForUpdate(true)) {
            throw new IllegalStateException("Committed sports data is unavailable for fallback promotion");
        }
        try {
            Instant operationAnchor = Instant.now();
            // Sets the channel's custom sports lookup name once, before any AED in the chain is
            // tried, so matching sees the same lookup name at every step.
            applyCustomSportsLookupName(channel);
            AedRefreshPreparation preparation = activeRefreshPreparation();
            // With a preparation the chain is taken from its cache; otherwise it is built directly
            // from the requested AED and the effective id.
            List<EpgAdvancedDummyChannel> fallbackChain = preparation == null
                    ? AedFallbackChain.through(requested, effectiveId)
                    : preparation.fallbackChain(requested, effectiveId);
            for (EpgAdvancedDummyChannel aed : fallbackChain) {
                // Reaching the effective AED means nothing ahead of it could be promoted, so the
                // search stops without touching the channel.
                if (Objects.equals(AedFallbackChain.id(aed), effectiveId)) {
                    return false;
                }
                // Regex AEDs do not match sports events and cannot be promoted by changed sports
                // data.
                if (aed.isRegexBased()) {
                    continue;
                }
                List<BossLeague> leagues = getLeaguesForRefresh(aed);
                if (leagues == null || leagues.isEmpty()) {
                    continue;
                }
                // Only events whose data changed inside the window are considered, which keeps the
                // search to events that could have altered the outcome since the last scan.
                List<BossEvent> candidates = preparation == null
                        ? IPTVBoss.getDatabase().getSportsEventsChangedAfter(
                                leagues.stream().map(BossLeague::uid).toList(), after, through)
                        : preparation.candidates(
                                leagues, SportsRetryMode.CHANGED_EVENTS, after, through);
                if (candidates.isEmpty()) {
                    continue;
                }
                // The team flag is read from the unresolved chain entry, while every later step
                // uses the resolved AED.
                boolean teamBased = aed.isTeamBased(channel);
                EpgAdvancedDummyChannel effectiveAed = resolveForRefresh(aed);
                // Drops candidates whose start cannot be parsed or which fall outside the resolved
                // AED's keep period at the shared anchor.
                candidates = candidates.stream()
                        .filter(event -> {
                            Instant start = getEventStartInstant(event.startTime());
                            return start != null && isEventWithinKeepPeriod(event, effectiveAed, operationAnchor);
                        })
                        .toList();
                List<CustomSportsLeagueEventMatch> custom = getCustomSportsLeagueEventMatches(
                        channel, effectiveAed, leagues, candidates, operationAnchor,
                        SportsMatchCachePolicy.BYPASS);
                // A custom lookup match takes precedence; otherwise general league matching runs
                // over the same filtered candidates, with the cache bypassed.
                BossEvent event = custom.isEmpty()
                        ? getBossEvent(leagues, effectiveAed, channel, candidates, operationAnchor,
                                SportsMatchCachePolicy.BYPASS)
                                .orElse(null)
                        : custom.getFirst().event();
                // The selected event is checked again against the keep period before anything is
                // written.
                if (event == null || !isEventWithinKeepPeriod(event, effectiveAed, operationAnchor)) {
                    continue;
                }
                // Stores the lookup name that produced the custom match, so save persists it as
                // the channel's lookup name.
                if (!custom.isEmpty()) {
                    channel.setActiveAedLookupChannelName(custom.getFirst().lookupName());
                    channel.setUseAedLookupChannelName(true);
                }
                // ESPN+ handling is decided by the first configured league alone.
                boolean espnPlus = "s:espn_plus~l:espn_plus".equalsIgnoreCase(leagues.getFirst().uid());
                channel.setLastAEDEvent(event.uid());
                channel.setLastAEDStartTime(getLongTime(event.startTime()));
                channel.setLastAEDLeague(event.leagueUid());
                // Regex date state and team are reset before the logo step, which may set a fresh
                // team.
                channel.setLastAEDRegexExplicitDate(false);
                channel.setTeamBasedAEDTeam("");
                updateAEDChannelLogo(effectiveAed, channel, event, teamBased, espnPlus);
                updateAEDChannelName(effectiveAed, channel, leagues, event, espnPlus, teamBased);
                // The first promotable AED wins and no later chain entries are examined.
                save(effectiveAed, channel);
                return true;
            }
            return false;
        } finally {
            channel.clearAedLookupChannelName();
        }
    }

    /**
     * Handles a changed source name for a sports AED. Output falls back to the default name and
     * logo, the cleared state is saved, and the channel is marked as pending a source-name-change
     * retry; no new event is matched here.
     */
    private static void invalidateSportsAssignment(EpgAdvancedDummyChannel epgChan,
                                                   Channel channel) {
        IPTVBoss.getEpgWriter().getAEDLogger().write(
                "     Source channel name changed - clearing prior sports event and queueing full-window retry",
                LogLevel.VERBOSE);
        // Applied first so the default name resolution and save see the channel's current custom
        // lookup name.
        applyCustomSportsLookupName(channel);
        doDefault(epgChan, channel, false);
        updateAEDChannelLogo(epgChan, channel, null, false, false);
        save(epgChan, channel);
        AedAssignmentService.markSourceNameChangePending(epgChan, channel);
    }

    /**
     * Asks the database's output-id registry to supply the channel's output id; the AED argument
     * is not read.
     */
    static void assignAedNumberIfNeeded(EpgAdvancedDummyChannel epgChan, Channel channel) {
        IPTVBoss.getDatabase().getAedOutputIds().outputId(channel);
    }

    /**
     * Decides the channel's output for one AED, recursing on fallbacks. Branches are tried in this
     * order: missing AED, fallback cycle, regex-based AED, explicit no-event name, sports data
     * unavailable, no leagues, and finally event matching. Every branch except the missing-AED one
     * ends by saving, either through save or through saveLegacyChannelOnly when sports data is
     * unavailable.
     */
    private static void updateAEDChannelNameAndLogo(EpgAdvancedDummyChannel epgChan, Channel channel, boolean fallback, Set<String> visitedFallbacks,
                                                    boolean allowCommittedSportsRetry,
                                                    SportsRetryMode retryMode,
                                                    long firstSeenAfter,
                                                    Instant operationAnchor,
                                                    SportsMatchCachePolicy cachePolicy) {
        // Fallbacks arrive unresolved, so each level resolves again before reading settings.
        epgChan = resolveForRefresh(epgChan);
        // A null AED here only logs and counts a missing fallback; the channel is neither changed
        // nor saved.
        if (epgChan == null) {
            recordFallbackMissing();
            IPTVBoss.getEpgWriter().getAEDLogger().write(
                    "Missing fallback AED configuration for " + getSanitizedChannelRef(channel)
                            + ". Using default output.",
                    LogLevel.INFO
            );
            return;
        }
        // The key is the original id, else the output id, else "<unknown>".
        String currentFallbackId = getFallbackKey(epgChan);
        // visitedFallbacks is shared by every level of the recursion, so add returns false when
        // the chain revisits an AED. For example, chain A to B to A leaves {A, B} in the set, and
        // adding A fails, which logs "A -> B -> A".
        if (!visitedFallbacks.add(currentFallbackId)) {
            recordFallbackCycle();
            IPTVBoss.getEpgWriter().getAEDLogger().write(
                    "Detected AED fallback cycle for " + getSanitizedChannelRef(channel)
                            + " using aed=" + currentFallbackId
                            + ": " + getFallbackChain(visitedFallbacks, currentFallbackId),
                    LogLevel.INFO
            );
            // A cycle ends with the default name and a logo resolved without an event, saved
            // against the AED where the cycle was detected.
            doDefault(epgChan, channel, false);
            updateAEDChannelLogo(epgChan, channel, null, epgChan.isTeamBased(channel), false);
            save(epgChan, channel);
            return;
        }

        IPTVBoss.getEpgWriter().getAEDLogger().write("Starting " + (fallback ? "fallback " : "") + "AED update for " + getSanitizedChannelRef(channel) + " using aed=" + currentFallbackId, LogLevel.VERBOSE);
        // Recomputed at each fallback level so the lookup name reflects the channel's source
        // configuration before this AED matches.
        applyCustomSportsLookupName(channel);
        boolean regexBased = epgChan.isRegexBased();
        if (regexBased) {
            IPTVBoss.getEpgWriter().getAEDLogger().write("     Running Regex Based AED", LogLevel.VERBOSE);
            // doRegexBased has already written event, start time, name and logo onto the channel,
            // whether or not it matched.
            boolean matchedRegexEvent = doRegexBased(channel, epgChan, operationAnchor);
            // A miss goes to the fallback only when regex fallback is enabled. When
            // tryRegexFallback returns false, the regex outcome is saved as it stands.
            if (!matchedRegexEvent && tryRegexFallback(
                    epgChan, channel, visitedFallbacks, false, false,
                    allowCommittedSportsRetry, retryMode, firstSeenAfter,
                    operationAnchor, cachePolicy)) {
                return;
            }
            save(epgChan, channel);
            return;
        }

        // Names that mark themselves as carrying no event go straight to default output, unless a
        // custom lookup name is active and replaces the channel name for matching.
        if (IPTVBoss.getMatcherService().isExplicitNoEventChannel(channel) && !channel.isUseAedLookupChannelName()) {
            IPTVBoss.getEpgWriter().getAEDLogger().write("     Channel name doesn't represent an event (ends with :, -, or |) - Marking as No Event", LogLevel.VERBOSE);
            doDefault(epgChan, channel, false);
            updateAEDChannelLogo(epgChan, channel, null, false, false);
            save(epgChan, channel);
            return;
        }

        // Without usable sports data the default output is kept and the channel is marked for
        // refresh. Only the legacy channel is written, with its needs-refresh flag set, and no
        // scan outcome is persisted.
        if (!isSportsDataAvailableForUpdate(allowCommittedSportsRetry)) {
            recordSportsDataUnavailable();
            IPTVBoss.getMainLogger().write(
                    "AED update used default output because sports data is not loaded for "
                            + getSanitizedChannelRef(channel) + " using aed=" + currentFallbackId,
                    LogLevel.INFO
            );
            doDefault(epgChan, channel, true);
            updateAEDChannelLogo(epgChan, channel, null, false, false);
            AedAssignmentService.markRefreshPending(epgChan, channel, "SPORTS_DATA_UNAVAILABLE");
            saveLegacyChannelOnly(channel);
            return;
        }

        List<BossLeague> leagues = getLeaguesForRefresh(epgChan);

        if (leagues == null || leagues.isEmpty()) {
            IPTVBoss.getEpgWriter().getAEDLogger().write("     NO LEAGUES FOUND - Marking as No Event", LogLevel.VERBOSE);
            doDefault(epgChan, channel, false);
            updateAEDChannelLogo(epgChan, channel, null, false, false);
            save(epgChan, channel);
        } else {
            // Computed once here and passed to the logo, name and fallback steps so they all
            // agree.
            boolean teamBased = epgChan.isTeamBased(channel);
            IPTVBoss.getEpgWriter().getAEDLogger().write("     Fetching Possible Events", LogLevel.VERBOSE);
            AedRefreshPreparation preparation = activeRefreshPreparation();
            // Candidate events depend on the preparation and the retry mode. Without a
            // preparation, NEW_EVENTS gives the events first seen after the cursor, and any other
            // mode gives null, which makes matching fetch its own events. With a preparation, its
            // candidates are used up to the dataset cursor. An empty list is not the same as null:
            // NEW_EVENTS with a cursor of zero yields an empty list, and then nothing is matched.
            List<BossEvent> retryCandidateEvents = preparation == null
                    ? retryMode == SportsRetryMode.NEW_EVENTS
                    ? getSportsEventsFirstSeenAfter(leagues, firstSeenAfter)
                    : null
                    : preparation.candidates(
                    leagues,
                    retryMode == SportsRetryMode.NEW_EVENTS
                            ? SportsRetryMode.NEW_EVENTS
                            : SportsRetryMode.FULL_CONFIGURED_WINDOW,
                    firstSeenAfter, preparation.datasetCursor());
            List<CustomSportsLeagueEventMatch> customSportsMatches = getCustomSportsLeagueEventMatches(
                    channel, epgChan, leagues, retryCandidateEvents, operationAnchor, cachePolicy);
            CustomSportsLeagueEventMatch customSportsMatch = null;
            // Custom matches arrive sorted by start time, so the first one whose start parses and
            // lies in the keep period is the earliest valid one.
            for (CustomSportsLeagueEventMatch match : customSportsMatches) {
                Instant customEventStartTime = getEventStartInstant(match.event().startTime());
                if (customEventStartTime != null
                        && isEventWithinKeepPeriod(match.event(), epgChan, operationAnchor)) {
                    customSportsMatch = match;
                    break;
                }
            }
            // A custom lookup match wins over general matching; general matching runs only when no
            // custom match is valid.
            Optional<BossEvent> event = customSportsMatch == null
                    ? getBossEvent(leagues, epgChan, channel, retryCandidateEvents, operationAnchor, cachePolicy)
                    : Optional.of(customSportsMatch.event());
            // ESPN+ handling is triggered only when the first configured league is the ESPN+
            // league.
            boolean isESPNPlus = leagues.getFirst() != null && leagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
            if (event.isPresent()) {
                IPTVBoss.getEpgWriter().getAEDLogger().write(
                        "     Event Found - " + event.get().name() + " start=" + event.get().startTime(),
                        LogLevel.VERBOSE);
                Instant eventStartTime = getEventStartInstant(event.get().startTime());
                // The found event is checked once more against the same anchor; if it fails, the
                // rejection is logged and the fallback path is taken.
                if (eventStartTime != null && isEventWithinKeepPeriod(event.get(), epgChan, operationAnchor)) {
                    recordMatchedEvent();
                    IPTVBoss.getEpgWriter().getAEDLogger().write("     Event Found and Valid - Adding AED Data to Channel", LogLevel.VERBOSE);
                    if (customSportsMatch != null) {
                        // The lookup name that produced the event is made active so save stores it
                        // with the assignment.
                        channel.setActiveAedLookupChannelName(customSportsMatch.lookupName());
                        channel.setUseAedLookupChannelName(true);
                    }
                    channel.setLastAdvDumOutput(System.currentTimeMillis());
                    channel.setLastAEDEvent(event.get().uid());
                    // The start time is stored before the name and logo steps because both decide
                    // whether the event is current from this stored value, not from the event
                    // itself.
                    channel.setLastAEDStartTime(getLongTime(event.get().startTime()));
                    channel.setLastAEDLeague(event.get().leagueUid());
                    channel.setLastAEDRegexExplicitDate(false);
                    updateAEDChannelLogo(epgChan, channel, event.get(), teamBased, isESPNPlus);
                    updateAEDChannelName(epgChan, channel, leagues, event.get(), isESPNPlus, teamBased);
                    save(epgChan, channel);
                } else {
                    // Logs why the event was rejected, then tries the fallback; if there is none,
                    // the channel gets default output against this AED.
                    logRejectedEvent(epgChan, event.get(), operationAnchor, teamBased);
                    if (tryRegexFallback(epgChan, channel, visitedFallbacks, teamBased, isESPNPlus,
                            allowCommittedSportsRetry, retryMode, firstSeenAfter,
                            operationAnchor, cachePolicy)) {
                        return;
                    }
                    doDefault(epgChan, channel, false);
                    updateAEDChannelLogo(epgChan, channel, null, teamBased, isESPNPlus);
                    save(epgChan, channel);
                }
            } else {
                // With no event at all, a configured fallback is tried before default output is
                // written.
                if (tryRegexFallback(epgChan, channel, visitedFallbacks, teamBased, isESPNPlus,
                        allowCommittedSportsRetry, retryMode, firstSeenAfter,
                        operationAnchor, cachePolicy)) {
                    return;
                }
                IPTVBoss.getEpgWriter().getAEDLogger().write("     No Matching Event Found for " + channel.getOrginalChannelName(), LogLevel.VERBOSE);
                doDefault(epgChan, channel, false);
                updateAEDChannelLogo(epgChan, channel, null, teamBased, isESPNPlus);
                save(epgChan, channel);
            }
        }
    }

    /**
     * Loaded live sports data is always enough. Committed data counts only when the caller allows
     * a committed retry.
     */
    static boolean isSportsDataAvailableForUpdate(boolean allowCommittedSportsRetry) {
        return IPTVBoss.isSportsDataLoaded()
                || (allowCommittedSportsRetry
                && IPTVBoss.isBossSportsDataAvailableForAedRetry());
    }

    /**
     * Called after both regex and sports misses. It returns false only when the AED has regex
     * fallback disabled, leaving the caller to write its own outcome. In every other case it has
     * already produced and saved output, either through the fallback AED or as a default, and it
     * returns true.
     */
    private static boolean tryRegexFallback(EpgAdvancedDummyChannel epgChan, Channel channel,
                                            Set<String> visitedFallbacks, boolean teamBased,
                                            boolean isESPNPlus, boolean allowCommittedSportsRetry,
                                            SportsRetryMode retryMode,
                                            long firstSeenAfter,
                                            Instant operationAnchor,
                                            SportsMatchCachePolicy cachePolicy) {
        if (!epgChan.isRegexFallback()) {
            return false;
        }
        // Fallback is enabled but no id is configured, so the output is the default for the
        // current AED.
        if (epgChan.getFallBackId() == null || epgChan.getFallBackId().isEmpty()) {
            recordFallbackMissing();
            IPTVBoss.getEpgWriter().getAEDLogger().write(
                    "Regex fallback is enabled but no fallback AED is configured for "
                            + getSanitizedChannelRef(channel) + ". Using default output.",
                    LogLevel.INFO
            );
            doDefault(epgChan, channel, false);
            updateAEDChannelLogo(epgChan, channel, null, teamBased, isESPNPlus);
            save(epgChan, channel);
            return true;
        }

        recordFallbackUsed();
        IPTVBoss.getEpgWriter().getAEDLogger().write("     No Event Found - Falling Back to Alternate AED " + epgChan.getFallBackId(), LogLevel.VERBOSE);
        AedRefreshPreparation preparation = activeRefreshPreparation();
        // The fallback AED comes from the preparation when one is active, otherwise from the EPG
        // manager by id.
        EpgAdvancedDummyChannel epgAdvancedDummyChannel = preparation == null
                ? IPTVBoss.getEpgManger().getAdvancedDummyChannel(epgChan.getFallBackId())
                : preparation.aed(epgChan.getFallBackId());
        if (epgAdvancedDummyChannel != null) {
            // Recurses with fallback set to true and the same visited set, anchor, retry mode and
            // cache policy, so cycle detection and keep-period checks span the whole chain.
            updateAEDChannelNameAndLogo(epgAdvancedDummyChannel, channel, true,
                    visitedFallbacks, allowCommittedSportsRetry, retryMode,
                    firstSeenAfter, operationAnchor, cachePolicy);
            return true;
        } else {
            recordFallbackMissing();
            IPTVBoss.getEpgWriter().getAEDLogger().write(
                    "Fallback AED " + epgChan.getFallBackId() + " was not found for "
                            + getSanitizedChannelRef(channel) + ". Using default output.",
                    LogLevel.INFO
            );
            // The missing fallback's default is written against the current AED, since there is no
            // fallback configuration to use.
            doDefault(epgChan, channel, false);
            updateAEDChannelLogo(epgChan, channel, null, teamBased, isESPNPlus);
            save(epgChan, channel);
            return true;
        }
    }

    /**
     * Makes the resolved custom lookup name active and switches lookup use on only for a non-blank
     * name; a null result clears the active name and switches lookup use off.
     */
    public static void applyCustomSportsLookupName(Channel channel) {
        String customSportsChannelName = resolveCustomSportsLookupName(channel);

        channel.setActiveAedLookupChannelName(customSportsChannelName);
        channel.setUseAedLookupChannelName(customSportsChannelName != null && !customSportsChannelName.isBlank());
    }

    /**
     * Returns every custom lookup name the channel's source offers for it, or an empty list when
     * the channel, source manager or source is missing.
     */
    public static List<String> getCustomSportsLookupCandidates(Channel channel) {
        if (channel == null) {
            return List.of();
        }

        SourceManager sourceManager = IPTVBoss.getSourceManager();
        if (sourceManager == null) {
            return List.of();
        }

        Source source = sourceManager.getSource(channel.getSourceId());
        if (source == null) {
            return List.of();
        }

        return source.findCustomSportsChannelNames(channel);
    }

    /**
     * Returns the single custom lookup name for the channel. It returns null when the original
     * channel name is blank, the source is missing, the source has no custom names configured, or
     * no name matches.
     */
    public static String resolveCustomSportsLookupName(Channel channel) {
        if (channel == null) {
            return null;
        }

        String originalChannelName = channel.getOrginalChannelName();
        if (originalChannelName == null || originalChannelName.isBlank()) {
            return null;
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source == null) {
            return null;
        }

        if (source.getCustomSportsChannelNames() == null || source.getCustomSportsChannelNames().isBlank()) {
            return null;
        }

        String customSportsChannelName = source.findCustomSportsChannelName(channel);
        if (customSportsChannelName == null || customSportsChannelName.isBlank()) {
            return null;
        }

        return customSportsChannelName;
    }

    /**
     * Public overload that uses the current time as anchor and supplies no candidate events, so
     * the matcher fetches its own.
     */
    public static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                       EpgAdvancedDummyChannel epgChan,
                                                                                       List<BossLeague> leagues) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, null,
                Instant.now());
    }

    /**
     * Same as the previous overload, but with a caller-supplied anchor; null is replaced with the
     * current time.
     */
    public static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                       EpgAdvancedDummyChannel epgChan,
                                                                                       List<BossLeague> leagues,
                                                                                       Instant operationAnchor) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, null,
                operationAnchor == null ? Instant.now() : operationAnchor);
    }

    /**
     * Adds a layout group, whose today-only setting narrows the keep period.
     */
    public static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                       EpgAdvancedDummyChannel epgChan,
                                                                                       List<BossLeague> leagues,
                                                                                       Instant operationAnchor,
                                                                                       LayoutGroup group) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, null,
                operationAnchor == null ? Instant.now() : operationAnchor,
                group);
    }

    /**
     * Adds a resolution context that supplies resolved AED settings, linked events and the anchor
     * used for keep-period checks.
     */
    public static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(
            Channel channel, EpgAdvancedDummyChannel epgChan, List<BossLeague> leagues,
            Instant operationAnchor, LayoutGroup group, AedResolutionContext resolutionContext) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, null,
                operationAnchor == null ? Instant.now() : operationAnchor, group,
                SportsMatchCachePolicy.RECOVER_REJECTED, resolutionContext);
    }

    /**
     * Private form taking candidate events and a cache policy, with no group or context.
     */
    private static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                        EpgAdvancedDummyChannel epgChan,
                                                                                        List<BossLeague> leagues,
                                                                                        List<BossEvent> candidateEvents,
                                                                                        Instant operationAnchor,
                                                                                        SportsMatchCachePolicy cachePolicy) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, candidateEvents,
                operationAnchor, null, cachePolicy, null);
    }

    private static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                        EpgAdvancedDummyChannel epgChan,
                                                                                        List<BossLeague> leagues,
                                                                                        List<BossEvent> candidateEvents,
                                                                                        Instant operationAnchor) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, candidateEvents,
                operationAnchor, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                        EpgAdvancedDummyChannel epgChan,
                                                                                        List<BossLeague> leagues,
                                                                                        List<BossEvent> candidateEvents,
                                                                                        Instant operationAnchor,
                                                                                        LayoutGroup group) {
        return getCustomSportsLeagueEventMatches(channel, epgChan, leagues, candidateEvents,
                operationAnchor, group, SportsMatchCachePolicy.RECOVER_REJECTED, null);
    }

    /**
     * Tries each custom lookup candidate in turn by making it the channel's active lookup name,
     * running the matcher, and keeping the first matched event inside the keep period. The
     * channel's previous lookup state is restored afterwards, even on exception. Results are
     * de-duplicated by event and start, and returned sorted by start. An empty list comes back
     * when the channel has no candidates or the channel, AED or leagues are missing.
     */
    private static List<CustomSportsLeagueEventMatch> getCustomSportsLeagueEventMatches(Channel channel,
                                                                                        EpgAdvancedDummyChannel epgChan,
                                                                                        List<BossLeague> leagues,
                                                                                        List<BossEvent> candidateEvents,
                                                                                        Instant operationAnchor,
                                                                                        LayoutGroup group,
                                                                                        SportsMatchCachePolicy cachePolicy,
                                                                                        AedResolutionContext resolutionContext) {
        // Fetched before the null checks because the lookup tolerates a null channel and returns
        // an empty list for it.
        List<String> lookupCandidates = getCustomSportsLookupCandidates(channel);
        if (channel == null || epgChan == null || leagues == null || leagues.isEmpty() || lookupCandidates.isEmpty()) {
            return List.of();
        }

        // Saved so the finally block can undo the per-candidate lookup-name changes made inside
        // the loop.
        String previousLookupName = channel.getActiveAedLookupChannelName();
        boolean previousUseLookup = channel.isUseAedLookupChannelName();
        LinkedHashSet<String> seenEvents = new LinkedHashSet<>();
        ArrayList<CustomSportsLeagueEventMatch> matches = new ArrayList<>();

        try {
            for (String lookupName : lookupCandidates) {
                // The matcher reads the channel's active lookup name, so each candidate is matched
                // as though it were the channel's name.
                channel.setActiveAedLookupChannelName(lookupName);
                channel.setUseAedLookupChannelName(true);

                Map<String, Boolean> matchOptions = Map.of(
                        "matchByDisplayName", epgChan.isMatchByDisplayName(),
                        "matchByName", epgChan.isMatchByName(),
                        "matchByLocation", epgChan.isMatchByLocation(),
                        "matchByAbbreviation", epgChan.isMatchByAbbreviation(),
                        "useFuzzyMatching", epgChan.isUseFuzzyMatching()
                );
                // Team delimiters are separated by ";", so "vs;@" becomes ["vs", "@"]; a null or
                // empty value means none.
                List<String> teamDelimiters = epgChan.getTeamDelimiter() != null && !epgChan.getTeamDelimiter().isEmpty()
                        ? Arrays.asList(epgChan.getTeamDelimiter().split(";"))
                        : List.of();
                // The context-taking matcher overload is used only when a context is supplied.
                List<BossEvent> matchedEvents = resolutionContext == null
                        ? IPTVBoss.getMatcherService().getChannelNameMatches(
                        channel, epgChan, leagues, matchOptions, teamDelimiters,
                        candidateEvents, operationAnchor, group, cachePolicy)
                        : IPTVBoss.getMatcherService().getChannelNameMatches(
                        channel, epgChan, leagues, matchOptions, teamDelimiters,
                        candidateEvents, operationAnchor, group, cachePolicy,
                        resolutionContext);
                // The first event in the matcher's order that passes the keep period is taken;
                // later matches for the same lookup name are ignored.
                BossEvent selectedEvent = matchedEvents.stream()
                        .filter(event -> isEventWithinKeepPeriod(
                                event, epgChan, operationAnchor, group, resolutionContext))
                        .findFirst()
                        .orElse(null);

                if (selectedEvent == null || selectedEvent.startTime() == null) {
                    continue;
                }

                // The same event at the same start found through two lookup names is kept once,
                // under the first name that found it.
                String dedupeKey = selectedEvent.uid() + "|" + selectedEvent.startTime();
                if (!seenEvents.add(dedupeKey)) {
                    continue;
                }

                matches.add(new CustomSportsLeagueEventMatch(lookupName, selectedEvent));
            }
        } finally {
            channel.setActiveAedLookupChannelName(previousLookupName);
            channel.setUseAedLookupChannelName(previousUseLookup);
        }

        // Sorted by start instant, earliest first, so callers that take the first valid entry get
        // the earliest event.
        matches.sort(Comparator.comparing(match -> ZonedDateTime.parse(match.event().startTime()).toInstant()));
        return matches;
    }

    /**
     * Returns the first candidate as given; a null first element yields an empty Optional.
     */
    static Optional<BossEvent> selectBestCustomSportsLeagueEvent(List<BossEvent> candidateEvents) {
        if (candidateEvents == null || candidateEvents.isEmpty()) {
            return Optional.empty();
        }

        return Optional.ofNullable(candidateEvents.getFirst());
    }

    /**
     * Identifies an AED for cycle detection and logs by original id, else output id, else
     * "<unknown>".
     */
    private static String getFallbackKey(EpgAdvancedDummyChannel epgChan) {
        if (epgChan.getOriginalId() != null && !epgChan.getOriginalId().isEmpty()) {
            return epgChan.getOriginalId();
        }
        if (epgChan.getOutputId() != null && !epgChan.getOutputId().isEmpty()) {
            return epgChan.getOutputId();
        }
        return "<unknown>";
    }

    /**
     * Renders the visited ids followed by the repeated one; for example {A, B} with A gives "A ->
     * B -> A".
     */
    private static String getFallbackChain(Set<String> visitedFallbacks, String currentFallbackId) {
        return String.join(" -> ", visitedFallbacks) + " -> " + currentFallbackId;
    }

    /**
     * Works in two stages and never saves; the caller does. First, regex events resolved from the
     * custom lookup candidates are tried, and the first one inside the window wins. Otherwise the
     * channel's own name is parsed with the title, date and time regexes. Either way the channel's
     * name, start, event, league, logo and team fields are overwritten, and the return value says
     * whether an event was matched.
     */
    private static boolean doRegexBased(Channel channel, EpgAdvancedDummyChannel epgChan,
                                        Instant operationAnchor) {
        epgChan = resolveForRefresh(epgChan);
        List<RegexAEDService.ResolvedRegexEvent> resolvedCustomEvents =
                RegexAEDService.getResolvedRegexEvents(getCustomSportsLookupCandidates(channel), epgChan);

        for (RegexAEDService.ResolvedRegexEvent event : resolvedCustomEvents) {
            // Regex events use the AED's raw hour settings with no layout group. Hours ahead is
            // clamped at zero inside the window test; hours back is not.
            if (eventWithinKeepPeriod(event.eventStartTime(), operationAnchor, epgChan.getHoursBack(), epgChan.getHoursAhead(), epgChan.getDuration(), false, false)) {
                channel.setActiveAedLookupChannelName(event.lookupName());
                channel.setUseAedLookupChannelName(true);
                // Computed after the lookup name is set, so the regex-derived channel name is
                // taken from the custom lookup name.
                channel.setLastAEDUpdateChannelName(Utils.getChannelNameFromRegex(epgChan, channel));
                recordMatchedEvent();
                IPTVBoss.getEpgWriter().getAEDLogger().write(
                        "     Custom sports regex event found and valid - Adding AED Data to Channel",
                        LogLevel.VERBOSE
                );
                // Stored in epoch seconds, the unit the stored-start keep-period checks expect.
                channel.setLastAEDStartTime(event.eventStartTime().getEpochSecond());
                channel.setLastAEDEvent("Regex_Event");
                channel.setLastAEDRegexExplicitDate(event.explicitDate());
                // A match without an explicit date is still stored, but this condition is logged.
                if (!event.explicitDate()) {
                    IPTVBoss.getEpgWriter().getAEDLogger().write(
                            "     Regex event has no explicit date - holding after expiry until title change or manual refresh",
                            LogLevel.VERBOSE
                    );
                }
                channel.setLastAdvDumOutput(System.currentTimeMillis());
                channel.setLastAEDLeague("");
                updateAEDChannelLogo(epgChan, channel, null, false, false);
                channel.setTeamBasedAEDTeam("");
                return true;
            }
        }

        // The regex-derived name is stored before validity is known, so a miss still gets the
        // parsed name.
        channel.setLastAEDUpdateChannelName(Utils.getChannelNameFromRegex(epgChan, channel));

        // A title is valid only when the title regex yields at least one part.
        boolean hasValidTitle = !RegexAEDService.getAEDTitleParts(channel, epgChan, epgChan.getTitleRegex(), false).isEmpty();
        // Date and time formats are separated by ";" and tried as alternatives by the parsing
        // service.
        String[] dateFormatsArray = epgChan.getDateFormat().split(";");
        ArrayList<String> dateFormats = new ArrayList<>(Arrays.asList(dateFormatsArray));

        String[] timeFormatsArray = epgChan.getTimeFormat().split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        boolean explicitDate = RegexAEDService.hasExplicitRegexDate(channel, epgChan, epgChan.getDateRegex());

        LocalDate localDate = RegexAEDService.getAEDDate(channel, epgChan, epgChan.getDateRegex(), dateFormats);
        LocalTime localTime = RegexAEDService.getAEDRegexTime(epgChan.getTimeRegex(), channel, epgChan, timeFormats);
        // The parsed date and time are converted from the AED's time zone to its output zone
        // before being read as a local date-time in that output zone. For example, 19:30 converted
        // into an output zone of UTC becomes the instant 19:30Z on the parsed date.
        LocalDateTime localDateTime = RegexAEDService.getAEDLocalDateTime(localDate, localTime, epgChan.getTimeZone(), epgChan.getOutputTimeZone());
        ZoneId outputZone = getOutputZone(epgChan);
        Instant eventStartTime = localDateTime != null
                ? localDateTime.atZone(outputZone).toInstant()
                : null;
        // A match needs a valid title, a parsed start and a start inside the window; missing any
        // one of them is a miss.
        boolean matchedRegexEvent = hasValidTitle
                && eventStartTime != null
                && eventWithinKeepPeriod(eventStartTime, operationAnchor, epgChan.getHoursBack(), epgChan.getHoursAhead(), epgChan.getDuration(), false, false);

        if (matchedRegexEvent) {
            recordMatchedEvent();
            IPTVBoss.getEpgWriter().getAEDLogger().write("     Event Found and Valid - Adding AED Data to Channel", LogLevel.VERBOSE);
            channel.setLastAEDStartTime(eventStartTime.getEpochSecond());
            channel.setLastAEDEvent("Regex_Event");
            channel.setLastAEDRegexExplicitDate(explicitDate);
            if (!explicitDate) {
                IPTVBoss.getEpgWriter().getAEDLogger().write(
                        "     Regex event has no explicit date - holding after expiry until title change or manual refresh",
                        LogLevel.VERBOSE
                );
            }
        } else {
            if (!hasValidTitle) {
                IPTVBoss.getEpgWriter().getAEDLogger().write("     Regex title extraction failed - not storing AED event state", LogLevel.VERBOSE);
            }
            IPTVBoss.getEpgWriter().getAEDLogger().write("     No Matching Event Found for " + channel.getOrginalChannelName(), LogLevel.VERBOSE);
            // A miss stores -1 as start time, which the stored-start checks read as one second
            // before the epoch and so always outside the window.
            channel.setLastAEDStartTime(-1);
            channel.setLastAEDEvent("");
            channel.setLastAEDRegexExplicitDate(false);
        }
        // Both outcomes share this tail; the logo is resolved without an event, and league and
        // team are cleared.
        channel.setLastAdvDumOutput(System.currentTimeMillis());
        channel.setLastAEDLeague("");
        updateAEDChannelLogo(epgChan, channel, null, false, false);
        channel.setTeamBasedAEDTeam("");
        return matchedRegexEvent;
    }

    /**
     * Parses an ISO zoned date-time and returns its epoch seconds, or -1 when the text is null or
     * does not parse.
     */
    private static long getLongTime(String time) {
        try {
            ZonedDateTime dateTime = ZonedDateTime.parse(time);
            return dateTime.toInstant().getEpochSecond();
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Same parse as getLongTime, returning an Instant or null on failure.
     */
    private static Instant getEventStartInstant(String time) {
        try {
            return ZonedDateTime.parse(time).toInstant();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Resolves the AED's defaults and checks without a layout group.
     */
    public static boolean isEventWithinKeepPeriod(BossEvent event, EpgAdvancedDummyChannel epgChan,
                                                  Instant operationAnchor) {
        return isEventWithinKeepPeriod(event, epgChan, operationAnchor, null);
    }

    public static boolean isEventWithinKeepPeriod(BossEvent event, EpgAdvancedDummyChannel epgChan,
                                                  Instant operationAnchor, LayoutGroup group) {
        return isEventWithinResolvedKeepPeriod(
                event, resolveForRefresh(epgChan), operationAnchor, group);
    }

    /**
     * When a usable context is supplied, the AED is resolved through it rather than through the
     * refresh preparation.
     */
    public static boolean isEventWithinKeepPeriod(
            BossEvent event, EpgAdvancedDummyChannel epgChan, Instant operationAnchor,
            LayoutGroup group, AedResolutionContext resolutionContext) {
        EpgAdvancedDummyChannel effectiveAed = resolutionContext != null
                && resolutionContext.isAvailable()
                ? resolutionContext.resolveAedDefaults(epgChan)
                : resolveForRefresh(epgChan);
        return isEventWithinResolvedKeepPeriod(
                event, effectiveAed, operationAnchor, group, resolutionContext);
    }

    public static boolean isEventWithinResolvedKeepPeriod(
            BossEvent event, EpgAdvancedDummyChannel effectiveAed, Instant operationAnchor,
            LayoutGroup group) {
        return isEventWithinResolvedKeepPeriod(
                event, effectiveAed, operationAnchor, group, null);
    }

    /**
     * Expects an already-resolved AED. The hours come from that AED, clamped at zero and, when the
     * group is today-only, cut down to the current day in the output zone. An ESPN+ event must
     * also have its linked ESPN event inside the same window when one exists; a missing link is
     * accepted, but a link with an unparseable start is rejected.
     */
    public static boolean isEventWithinResolvedKeepPeriod(
            BossEvent event, EpgAdvancedDummyChannel effectiveAed, Instant operationAnchor,
            LayoutGroup group, AedResolutionContext resolutionContext) {
        if (event == null || effectiveAed == null || operationAnchor == null) {
            return false;
        }
        Instant eventStart = getEventStartInstant(event.startTime());
        int hoursBack = getHoursBackForEffectiveAed(effectiveAed, group, operationAnchor);
        int hoursAhead = getHoursAheadForEffectiveAed(effectiveAed, group, operationAnchor);
        // The today-only restriction takes effect through the reduced hour counts computed just
        // above.
        boolean sameDay = group != null && group.isOnlyTodaysEvents();
        if (effectiveAed == null || eventStart == null || !eventWithinKeepPeriod(
                eventStart, operationAnchor, hoursBack, hoursAhead,
                effectiveAed.getDuration(), false, sameDay)) {
            return false;
        }
        // Events outside the ESPN+ league, or checks made with no EPG manager loaded, need no
        // linked-event test.
        if (!"s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid())
                || IPTVBoss.getEpgManger() == null) {
            return true;
        }

        // ESPN+ events must also have their linked ESPN event inside the window, when one exists.
        AedRefreshPreparation preparation = activeRefreshPreparation();
        // The linked event comes from the context when it is available, otherwise from a direct
        // lookup when no preparation is active, otherwise from the preparation.
        BossEvent linkedEvent = resolutionContext != null
                && resolutionContext.isAvailable()
                ? resolutionContext.linkedBossEvent(event)
                : preparation == null
                ? BossSportUtils.getESPNEventFromESPNPlusEvent(event)
                : preparation.linkedEvent(event);
        Instant linkedStart = getEventStartInstant(
                linkedEvent == null ? null : linkedEvent.startTime());
        return linkedEvent == null || linkedStart != null && eventWithinKeepPeriod(
                linkedStart, operationAnchor, hoursBack, hoursAhead,
                effectiveAed.getDuration(), false, sameDay);
    }

    /**
     * Explains a rejection in the AED log by re-checking the start against the AED's raw hours
     * clamped at zero, without the today-only reduction, on a window [anchor minus back, anchor
     * plus ahead). For example, anchor 12:00 with 2 back and 6 ahead gives [10:00, 18:00): a start
     * of 09:00 reports "before backward boundary" and one of 18:00 reports "at or beyond forward
     * boundary". When the start passes these checks the reason falls through to the today-specific
     * restriction, or to the ESPN+ linked event.
     */
    private static void logRejectedEvent(EpgAdvancedDummyChannel epgChan, BossEvent event,
                                         Instant operationAnchor, boolean teamBased) {
        Instant eventStart = getEventStartInstant(event == null ? null : event.startTime());
        int hoursBack = epgChan == null ? 0 : Math.max(0, epgChan.getHoursBack());
        int hoursAhead = epgChan == null ? 0 : Math.max(0, epgChan.getHoursAhead());
        // The anchor must be non-null; callers always pass the update's shared anchor.
        Instant backwardBoundary = operationAnchor.minus(Duration.ofHours(hoursBack));
        Instant forwardBoundary = operationAnchor.plus(Duration.ofHours(hoursAhead));
        String reason;
        BossEvent linkedEvent = null;
        Instant linkedStart = null;
        if (eventStart == null) {
            reason = "missing or invalid timestamp";
        } else if (eventStart.isBefore(backwardBoundary)) {
            reason = "before backward boundary";
        } else if (!eventStart.isBefore(forwardBoundary)) {
            reason = "at or beyond forward boundary";
        } else if ("s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid())
                && IPTVBoss.getEpgManger() != null) {
            // The linked event is looked up directly here, without going through the preparation
            // or a context.
            linkedEvent = BossSportUtils.getESPNEventFromESPNPlusEvent(event);
            linkedStart = getEventStartInstant(linkedEvent == null ? null : linkedEvent.startTime());
            if (linkedEvent != null && (linkedStart == null
                    || !linkedStart.isBefore(forwardBoundary)
                    || linkedStart.isBefore(backwardBoundary))) {
                reason = "ESPN+ linked event outside permitted window";
            } else {
                reason = "outside today-specific restriction";
            }
        } else {
            reason = "outside today-specific restriction";
        }
        IPTVBoss.getEpgWriter().getAEDLogger().write(
                "     Rejected AED event reason=" + reason
                        + " aed=" + getFallbackKey(epgChan)
                        + " event=" + (event == null ? "<null>" : event.uid())
                        + " start=" + (event == null ? "<null>" : event.startTime())
                        + " linkedEvent=" + (linkedEvent == null ? "<none>" : linkedEvent.uid())
                        + " linkedStart=" + (linkedStart == null ? "<null>" : linkedStart)
                        + " anchor=" + operationAnchor
                        + " keepPeriod=[" + backwardBoundary + "," + forwardBoundary + ")"
                        + " teamBased=" + teamBased,
                LogLevel.INFO);
    }

    /**
     * Defaults to America/New_York when the AED's output zone is blank or is not a valid zone id,
     * since ZoneId.of throws on unknown ids.
     */
    private static ZoneId getOutputZone(EpgAdvancedDummyChannel epgChan) {
        String outputTimeZone = epgChan.getOutputTimeZone();
        if (outputTimeZone == null || outputTimeZone.isEmpty()) {
            return ZoneId.of("America/New_York");
        }
        try {
            return ZoneId.of(outputTimeZone);
        } catch (Exception ignored) {
            return ZoneId.of("America/New_York");
        }
    }

    /**
     * Sets the channel name to the AED's name resolved with no league or event, and clears the
     * event, league, start, regex date and team fields. The logo is not touched, so callers follow
     * with a logo update that has no event.
     */
    private static void doDefault(EpgAdvancedDummyChannel epgChan, Channel channel, boolean resetTime) {
        channel.setLastAEDUpdateChannelName(
                AedChannelNameService.resolve(epgChan, channel, null, null));
        channel.setLastAEDLeague("");
        channel.setLastAEDEvent("");
        channel.setLastAEDStartTime(-1);
        channel.setLastAEDRegexExplicitDate(false);
        channel.setTeamBasedAEDTeam("");
    }

    /**
     * Marks the output time, clears needs-refresh and stores the active lookup name only when
     * lookup use is on. It then persists the scan outcome. On success the legacy AED fields on the
     * channel are cleared, since the outcome now lives in the assignment store. A failed persist
     * throws when the database is open and the channel has a type and key, which stops the source
     * from receiving the channel; otherwise the legacy fields are kept. The channel is then
     * written back to its source.
     */
    private static void save(EpgAdvancedDummyChannel epgChan, Channel channel) {
        channel.setLastAdvDumOutput(System.currentTimeMillis());
        channel.setAedNeedsRefresh(false);
        channel.setAedLookupChannelName(channel.isUseAedLookupChannelName()
                ? channel.getActiveAedLookupChannelName()
                : null);
        if (AedAssignmentService.persistScanOutcome(epgChan, channel)) {
            clearLegacyAedCache(channel);
        } else if (IPTVBoss.getDatabase() != null
                && IPTVBoss.getDatabase().isOpen()
                && channel.getType() != null
                && channel.getChannelKey() != null) {
            throw new IllegalStateException("AED scan did not persist its assignment");
        }
        IPTVBoss.getSourceManager().getSource(channel.getSourceId()).updateChannel(channel);
    }

    /**
     * Resets every legacy AED field on the channel, lookup name included, after the same values
     * have been persisted as the scan outcome.
     */
    private static void clearLegacyAedCache(Channel channel) {
        channel.setLastAdvDumOutput(0L);
        channel.setLastAEDUpdateChannelName(null);
        channel.setLastAEDUpdateLogo(null);
        channel.setLastAEDEvent(null);
        channel.setLastAEDLeague(null);
        channel.setTeamBasedAEDTeam(null);
        channel.setLastAEDStartTime(-1);
        channel.setLastAEDRegexExplicitDate(false);
        channel.setAedLookupChannelName(null);
    }

    /**
     * Writes the channel with needs-refresh set and its legacy fields as they are, without
     * persisting a scan outcome.
     */
    private static void saveLegacyChannelOnly(Channel channel) {
        channel.setAedNeedsRefresh(true);
        IPTVBoss.getSourceManager().getSource(channel.getSourceId()).updateChannel(channel);
    }

    /**
     * Uses the current time, fetches events itself, and lets the cache recover rejected matches.
     */
    private static Optional<BossEvent> getBossEvent(List<BossLeague> leagues, EpgAdvancedDummyChannel epgChan, Channel channel) {
        return getBossEvent(leagues, epgChan, channel, null, Instant.now(),
                SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    /**
     * Expects an already-resolved AED and a non-null league list. With no candidate list, events
     * are fetched through the EPG writer. With one, the candidates are first cut to the keep
     * period and then run through the matcher. Either way the result is filtered to the keep
     * period again, and the first remaining event, in the order returned, is the answer. Empty
     * leagues give an empty result.
     */
    private static Optional<BossEvent> getBossEvent(List<BossLeague> leagues,
                                                    EpgAdvancedDummyChannel epgChan,
                                                    Channel channel,
                                                    List<BossEvent> candidateEvents,
                                                    Instant operationAnchor,
                                                    SportsMatchCachePolicy cachePolicy) {
        if (!leagues.isEmpty()) {
            List<BossEvent> eligibleCandidateEvents = candidateEvents == null
                    ? null
                    : candidateEvents.stream()
                    .filter(event -> isEventWithinResolvedKeepPeriod(
                            event, epgChan, operationAnchor, null))
                    .toList();
            List<BossEvent> events = candidateEvents == null
                    ? IPTVBoss.getEpgWriter().getEvents(
                    channel, epgChan, leagues, operationAnchor, cachePolicy)
                    : IPTVBoss.getMatcherService().getChannelNameMatches(channel, epgChan, leagues,
                    Map.of(
                            "matchByDisplayName", epgChan.isMatchByDisplayName(),
                            "matchByName", epgChan.isMatchByName(),
                            "matchByLocation", epgChan.isMatchByLocation(),
                            "matchByAbbreviation", epgChan.isMatchByAbbreviation(),
                            "useFuzzyMatching", epgChan.isUseFuzzyMatching()
                    ),
                    epgChan.getTeamDelimiter() != null && !epgChan.getTeamDelimiter().isEmpty()
                            ? Arrays.asList(epgChan.getTeamDelimiter().split(";"))
                            : List.of(),
                    eligibleCandidateEvents, operationAnchor);
            events = events.stream()
                    .filter(event -> isEventWithinResolvedKeepPeriod(
                            event, epgChan, operationAnchor, null))
                    .toList();
            if (!events.isEmpty()) {
                return events.stream().findFirst();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns events first seen after the cursor for the given leagues. It returns an empty list
     * for no leagues, a cursor of zero or below, or no EPG manager. League uids are de-duplicated
     * and blanks dropped; for example uids L1, L1 and null give [L1].
     */
    private static List<BossEvent> getSportsEventsFirstSeenAfter(List<BossLeague> leagues,
                                                                 long firstSeenAfter) {
        if (leagues == null || leagues.isEmpty() || firstSeenAfter <= 0
                || IPTVBoss.getEpgManger() == null) {
            return List.of();
        }

        List<String> leagueUids = leagues.stream()
                .filter(Objects::nonNull)
                .map(BossLeague::uid)
                .filter(uid -> uid != null && !uid.isEmpty())
                .distinct()
                .toList();
        return IPTVBoss.getEpgManger()
                .getSportsEventsForLeaguesFirstSeenAfter(leagueUids, firstSeenAfter);
    }

    /**
     * Uses the preparation's league lookup during a run, otherwise reads the leagues directly from
     * the AED.
     */
    private static List<BossLeague> getLeaguesForRefresh(EpgAdvancedDummyChannel epgChan) {
        AedRefreshPreparation preparation = activeRefreshPreparation();
        return preparation == null
                ? BossSportUtils.getLeagues(epgChan)
                : preparation.leagues(epgChan);
    }

    private static void updateAEDChannelLogo(EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event, boolean teamBased, boolean isESPNPlus){
        updateAEDChannelLogo(epgChan, channel, event, teamBased, isESPNPlus, null, null);
    }

    /**
     * Clears the team first, then reads the AED's logo template. "{logo}" becomes "{team}" for
     * team-based channels that are not ESPN+ and have no active lookup name, and "{event}"
     * otherwise. "{event}" takes the event's logo, "{team}" takes the matched team's logo or the
     * channel's tvg logo, and any other value is used literally. A literal "{team}" on the
     * non-team path finds no team and ends up with the tvg logo. With no template the tvg logo is
     * used, though a team-based channel still records its matched team.
     */
    private static void updateAEDChannelLogo(EpgAdvancedDummyChannel epgChan,
            Channel channel, BossEvent event, boolean teamBased, boolean isESPNPlus,
            LayoutGroup group, AedResolutionContext context) {
        channel.setTeamBasedAEDTeam("");
        if (epgChan.getLogo() != null && !epgChan.getLogo().isEmpty()) {
            String logo = epgChan.getLogo();
            BossTeam bossTeam = null;
            if (teamBased && !isESPNPlus && !channel.isUseAedLookupChannelName()) {
                if (logo.equals("{logo}")) {
                    logo = "{team}";
                }
                bossTeam = getBossTeam(epgChan, channel).orElse(null);
                if (bossTeam != null) {
                    channel.setTeamBasedAEDTeam(bossTeam.uid());
                }
            } else {
                if (logo.equals("{logo}")) {
                    logo = "{event}";
                }
            }
            switch (logo) {
                case "{event}" -> updateAEDLogoFromEvent(epgChan, channel, event, isESPNPlus, group, context);
                case "{team}" -> updateLogoFromTeam(channel, bossTeam);
                default -> channel.setLastAEDUpdateLogo(logo);
            }
        } else {
            if (teamBased && !channel.isUseAedLookupChannelName()){
                getBossTeam(epgChan, channel).ifPresent(bossTeam -> channel.setTeamBasedAEDTeam(bossTeam.uid()));
            }
            channel.setLastAEDUpdateLogo(channel.getTvglogo());
        }
    }

    /**
     * Leagues are read directly from the AED, not through the refresh preparation, and no group or
     * context is applied.
     */
    public static AedPresentation resolvePresentation(
            EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event,
            boolean teamBased) {
        return resolvePresentation(epgChan, channel, event, teamBased,
                epgChan == null ? List.of() : BossSportUtils.getLeagues(epgChan));
    }

    public static AedPresentation resolvePresentation(
            EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event,
            boolean teamBased, String channelNamePrefix) {
        return resolvePresentation(epgChan, channel, event, teamBased,
                epgChan == null ? List.of() : BossSportUtils.getLeagues(epgChan),
                null, null, channelNamePrefix);
    }

    public static AedPresentation resolvePresentation(
            EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event,
            boolean teamBased, List<BossLeague> leagues) {
        return resolvePresentation(epgChan, channel, event, teamBased, leagues, null, null);
    }

    public static AedPresentation resolvePresentation(
            EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event,
            boolean teamBased, List<BossLeague> leagues, LayoutGroup group,
            AedResolutionContext context) {
        return resolvePresentation(epgChan, channel, event, teamBased,
                leagues, group, context, null);
    }

    /**
     * Computes the name and logo the channel would show for the given event, without keeping them.
     * With a null AED, channel or event it returns the channel's current name and tvg logo, or
     * nulls when the channel is null. The channel is locked while its AED fields are temporarily
     * overwritten, and every field it touches is restored in the finally block.
     */
    public static AedPresentation resolvePresentation(
            EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event,
            boolean teamBased, List<BossLeague> leagues, LayoutGroup group,
            AedResolutionContext context, String channelNamePrefix) {
        if (epgChan == null || channel == null || event == null) {
            return new AedPresentation(channel == null ? null : channel.getChannelname(),
                    channel == null ? null : channel.getTvglogo());
        }
        // Temporarily applies the event to the channel to compute name and logo, then restores its state.
        synchronized (channel) {
            String oldName = channel.getLastAEDUpdateChannelName();
            String oldLogo = channel.getLastAEDUpdateLogo();
            String oldEvent = channel.getLastAEDEvent();
            String oldLeague = channel.getLastAEDLeague();
            String oldTeam = channel.getTeamBasedAEDTeam();
            long oldTime = channel.getLastAEDStartTime();
            try {
                channel.setLastAEDEvent(event.uid());
                channel.setLastAEDLeague(event.leagueUid());
                // The start time is set first because the name and logo steps judge currency from
                // the channel's stored start.
                channel.setLastAEDStartTime(getLongTime(event.startTime()));
                // ESPN+ is decided here by the event's own league, not by the first configured
                // league.
                boolean espnPlus = event.leagueUid() != null
                        && event.leagueUid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                updateAEDChannelName(epgChan, channel, leagues, event, espnPlus, teamBased, group, context, channelNamePrefix);
                updateAEDChannelLogo(epgChan, channel, event, teamBased, espnPlus, group, context);
                return new AedPresentation(channel.getLastAEDUpdateChannelName(),
                        channel.getLastAEDUpdateLogo());
            } finally {
                channel.setLastAEDUpdateChannelName(oldName);
                channel.setLastAEDUpdateLogo(oldLogo);
                channel.setLastAEDEvent(oldEvent);
                channel.setLastAEDLeague(oldLeague);
                channel.setTeamBasedAEDTeam(oldTeam);
                channel.setLastAEDStartTime(oldTime);
            }
        }
    }

    /**
     * Name and logo returned by resolvePresentation; either may be null when the channel's own
     * values are.
     */
    public record AedPresentation(String channelName, String logo) {}

    private static void updateAEDLogoFromEvent(EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event, boolean isESPNPlus) {
        updateAEDLogoFromEvent(epgChan, channel, event, isESPNPlus, null, null);
    }

    private static void updateAEDLogoFromEvent(EpgAdvancedDummyChannel epgChan,
            Channel channel, BossEvent event, boolean isESPNPlus, LayoutGroup group,
            AedResolutionContext context) {
        channel.setLastAEDUpdateLogo(getLogoFromEvent(
                epgChan, channel, event, isESPNPlus, group, context));
    }

    private static String getLogoFromEvent(EpgAdvancedDummyChannel epgChan, Channel channel, BossEvent event, boolean isESPNPlus) {
        return getLogoFromEvent(epgChan, channel, event, isESPNPlus, null, null);
    }

    /**
     * Returns the tvg logo for a null event, or for an event that is not current at the channel's
     * stored start time, so callers must store that start first. ESPN+ events with an id and a
     * series other than "s:200" swap to their linked ESPN event when one is found. The American or
     * versus logo is chosen by the AED setting. With portrait logos enabled every ".png" is
     * rewritten, so "team.png" becomes "team_PORTRAIT.png". An empty logo falls back to the tvg
     * logo.
     */
    private static String getLogoFromEvent(EpgAdvancedDummyChannel epgChan,
            Channel channel, BossEvent event, boolean isESPNPlus, LayoutGroup group,
            AedResolutionContext context) {
        if (event == null) {
            return channel.getTvglogo();
        }
        boolean eventIsCurrent = context != null && context.isAvailable()
                ? eventWithinKeepPeriod(context, channel, epgChan, group)
                : eventWithinKeepPeriod(channel, epgChan, group);
        if (eventIsCurrent) {
            if (isESPNPlus && event.id() != null && !event.id().isEmpty() && event.series() != null && !event.series().equalsIgnoreCase("s:200")) {
                BossEvent espnEvent = resolveESPNEvent(event, context);
                if (espnEvent != null) {
                    event = espnEvent;
                }
            }

            String logo;
            if (epgChan.isUseAmericanLogo()) {
                logo = event.americanLogo();
            } else {
                logo = event.vsLogo();
            }
            if (logo != null && !logo.isEmpty()) {
                if (IPTVBoss.getConfig().isUsePortraitLogos()) {
                    return logo.replace(".png", "_PORTRAIT.png");
                }
                return logo;
            } else {
                return channel.getTvglogo();
            }
        } else {
            return channel.getTvglogo();
        }
    }

    /**
     * Uses the matched team's logo, or the channel's tvg logo when no team was matched.
     */
    private static void updateLogoFromTeam(Channel channel, BossTeam bossTeam){
        if (bossTeam == null) {
            channel.setLastAEDUpdateLogo(channel.getTvglogo());
        } else {
            channel.setLastAEDUpdateLogo(bossTeam.boss_logo());
        }
    }

    /**
     * Matches a team from the channel name within the AED's leagues; it is empty when there are no
     * leagues or the matcher finds nothing.
     */
    private static Optional<BossTeam> getBossTeam(EpgAdvancedDummyChannel epgChan, Channel channel) {
        List<BossLeague> leagues = getLeaguesForRefresh(epgChan);
        if (leagues != null && !leagues.isEmpty()) {
            MatchingResult result = IPTVBoss.getMatcherService().getTeamFromChannelName(channel, epgChan, leagues);
            if (result.isMatched()) {
                return Optional.of(result.getBossTeam());
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    private static void updateAEDChannelName(EpgAdvancedDummyChannel epgAdvancedDummyChannel, Channel channel, List<BossLeague> leagues,  BossEvent event, boolean isESPNPlus, boolean teamBased){
        updateAEDChannelName(epgAdvancedDummyChannel, channel, leagues, event,
                isESPNPlus, teamBased, null, null, null);
    }

    private static void updateAEDChannelName(EpgAdvancedDummyChannel epgAdvancedDummyChannel,
            Channel channel, List<BossLeague> leagues, BossEvent event, boolean isESPNPlus,
            boolean teamBased, LayoutGroup group, AedResolutionContext context) {
        updateAEDChannelName(epgAdvancedDummyChannel, channel, leagues, event,
                isESPNPlus, teamBased, group, context, null);
    }

    /**
     * Three cases. A plain name template that is not advanced is resolved without an event. An
     * advanced template uses the event when the stored start is current, and the default name when
     * it is not. With no template the raw channel name is used.
     */
    private static void updateAEDChannelName(EpgAdvancedDummyChannel epgAdvancedDummyChannel,
            Channel channel, List<BossLeague> leagues, BossEvent event, boolean isESPNPlus,
            boolean teamBased, LayoutGroup group, AedResolutionContext context,
            String channelNamePrefix) {
        boolean advChannelRegex = hasAdvancedChannelNameRegex(epgAdvancedDummyChannel);
        boolean channelNameRegex = hasTextValue(epgAdvancedDummyChannel.getChannelNameRegex());

        if (!advChannelRegex && channelNameRegex) {
            channel.setLastAEDUpdateChannelName(
                    AedChannelNameService.resolve(epgAdvancedDummyChannel, channel, null, null));
        } else if (advChannelRegex) {
            boolean eventIsCurrent = context != null && context.isAvailable()
                    ? eventWithinKeepPeriod(context, channel, epgAdvancedDummyChannel, group)
                    : eventWithinKeepPeriod(channel, epgAdvancedDummyChannel, group);
            if (eventIsCurrent) {
                boolean foundMatchingEvent = true;
                BossLeague league = BossSportUtils.getLeagueFromEvent(leagues, event);
                // A team is resolved only for team-based channels that are not ESPN+ and have no
                // active lookup name, and it is passed to the name template as the competitor.
                BossTeam channelTeam = teamBased && !isESPNPlus && !channel.isUseAedLookupChannelName()
                        ? getBossTeam(epgAdvancedDummyChannel, channel).orElse(null)
                        : null;

                // ESPN+ events are shown as their linked ESPN event and league. Without an id,
                // with series "s:200", or with no linked event, the ESPN+ event is kept and named
                // with no league.
                if (isESPNPlus){
                    if (event.id() != null && !event.id().isEmpty() && event.series() != null && !event.series().equalsIgnoreCase("s:200")) {
                        BossEvent espnEvent = resolveESPNEvent(event, context);
                        if (espnEvent != null) {
                            league = resolveESPNLeague(event, context);
                            event = espnEvent;
                        } else {
                            foundMatchingEvent = false;
                        }
                    } else {
                        foundMatchingEvent = false;
                    }
                }

                if (foundMatchingEvent) {
                    channel.setLastAEDUpdateChannelName(
                            getEventName(epgAdvancedDummyChannel, event, league, channel,
                                    channelTeam, channelNamePrefix));
                } else {
                    channel.setLastAEDUpdateChannelName(
                            getEventName(epgAdvancedDummyChannel, event, null, channel,
                                    channelTeam, channelNamePrefix));
                }
            } else {
                doNoMatchingEvent(epgAdvancedDummyChannel, channel);
            }
        } else {
            channel.setLastAEDUpdateChannelName(channel.getChannelname());
        }
    }

    /**
     * True only when the AED has a name template that the name service treats as advanced.
     */
    private static boolean hasAdvancedChannelNameRegex(EpgAdvancedDummyChannel channel) {
        return channel != null
                && AedChannelNameService.usesAdvancedChannelNameTemplate(
                channel.getChannelNameRegex());
    }

    private static boolean hasTextValue(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Same name as the default output: the AED's template resolved without league or event.
     */
    private static void doNoMatchingEvent(EpgAdvancedDummyChannel epgAdvancedDummyChannel, Channel channel) {
        channel.setLastAEDUpdateChannelName(
                AedChannelNameService.resolve(epgAdvancedDummyChannel, channel, null, null));
    }

    private static String getEventName(EpgAdvancedDummyChannel epgAdvancedDummyChannel,
                                       BossEvent event, BossLeague league, Channel channel,
                                       BossTeam competitor, String channelNamePrefix) {
        return AedChannelNameService.resolve(epgAdvancedDummyChannel, channel, league, event,
                competitor, channelNamePrefix);
    }

    /**
     * A usable context supplies the linked ESPN event; otherwise it is looked up directly.
     */
    private static BossEvent resolveESPNEvent(BossEvent event, AedResolutionContext context) {
        if (context != null && context.isAvailable()) {
            return context.linkedBossEvent(event);
        }
        return BossSportUtils.getESPNEventFromESPNPlusEvent(event);
    }

    /**
     * With a usable context, the league is looked up first by the event's city value and then by
     * the linked event's league uid; null when neither is found. Without a context the league is
     * resolved directly from the ESPN+ event.
     */
    private static BossLeague resolveESPNLeague(BossEvent event, AedResolutionContext context) {
        if (context != null && context.isAvailable()) {
            BossLeague league = event == null ? null : context.getLeague(event.city());
            if (league != null) {
                return league;
            }
            BossEvent linkedEvent = context.linkedBossEvent(event);
            return linkedEvent == null ? null : context.getLeague(linkedEvent.leagueUid());
        }
        return BossSportUtils.getLeagueFromESPNPlusEvent(event);
    }

    public static boolean eventWithinKeepPeriod(Channel channel, EpgAdvancedDummyChannel epgAdvancedDummyChannel, LayoutGroup group) {
        return eventWithinKeepPeriod(channel, Instant.now(), epgAdvancedDummyChannel, group);
    }

    /**
     * Checks the channel's stored start, read as epoch seconds, against the resolved AED's window;
     * a stored -1 is always outside it. Group today-only settings reduce the hours. A null
     * channel, AED or anchor returns false.
     */
    public static boolean eventWithinKeepPeriod(Channel channel, Instant operationAnchor,
                                                EpgAdvancedDummyChannel epgAdvancedDummyChannel,
                                                LayoutGroup group) {
        epgAdvancedDummyChannel = resolveForRefresh(epgAdvancedDummyChannel);
        if (channel == null || epgAdvancedDummyChannel == null || operationAnchor == null) {
            return false;
        }
        return eventWithinKeepPeriod(Instant.ofEpochSecond(channel.getLastAEDStartTime()), operationAnchor,
                getHoursBackForEffectiveAed(epgAdvancedDummyChannel, group, operationAnchor),
                getHoursAheadForEffectiveAed(epgAdvancedDummyChannel, group, operationAnchor),
                epgAdvancedDummyChannel.getDuration(),
                epgAdvancedDummyChannel.isTeamBased(channel),
                group != null && group.isOnlyTodaysEvents());
    }

    /**
     * Uses the context's capture time as anchor and the context's hours, and reads the AED as
     * given without resolving it again.
     */
    private static boolean eventWithinKeepPeriod(AedResolutionContext context, Channel channel,
                                                 EpgAdvancedDummyChannel epgAdvancedDummyChannel,
                                                 LayoutGroup group) {
        return eventWithinKeepPeriod(Instant.ofEpochSecond(channel.getLastAEDStartTime()),
                context.capturedAt(), context.hoursBack(epgAdvancedDummyChannel, group),
                context.hoursAhead(epgAdvancedDummyChannel, group),
                epgAdvancedDummyChannel.getDuration(),
                epgAdvancedDummyChannel.isTeamBased(channel),
                group != null && group.isOnlyTodaysEvents());
    }

    public static boolean eventWithinKeepPeriod(Channel channel, int hoursBack, int hoursForward, EpgDuration duration, boolean teamBased, boolean sameDay) {
        return eventWithinKeepPeriod(Instant.ofEpochSecond(channel.getLastAEDStartTime()), hoursBack, hoursForward, duration, teamBased, sameDay);
    }

    public static boolean eventWithinKeepPeriod(Instant eventStartTime, int hoursBack, int hoursForward, EpgDuration duration, boolean teamBased, boolean sameDay){
        return eventWithinKeepPeriod(eventStartTime, Instant.now(), hoursBack, hoursForward, duration, teamBased, sameDay);
    }

    /**
     * Keeps an event whose end is strictly after now minus hoursBack and whose start is strictly
     * before now plus hoursForward, clamped at zero. The end is the start plus EpgWriter's minutes
     * for the duration, and a null duration counts as MIN60. If that comes to 60 minutes, then
     * with now 12:00, back 2 and forward 6, an event at 09:30 ends 10:30, after 10:00, and is
     * kept, while one at 18:00 is not before 18:00 and is dropped. teamBased and sameDay do not
     * enter the computation.
     */
    public static boolean eventWithinKeepPeriod(Instant eventStartTime, Instant now, int hoursBack, int hoursForward, EpgDuration duration, boolean teamBased, boolean sameDay){
        if (eventStartTime == null || now == null) {
            return false;
        }
        Instant keepBeforeThreshold = now.minus(Duration.ofHours(hoursBack));
        EpgDuration effectiveDuration = duration == null
                ? EpgDuration.MIN60
                : duration;
        Instant eventEndTime = eventStartTime.plus(Duration.ofMinutes(EpgWriter.getDuration(effectiveDuration)));
        Instant keepAfterThreshold = now.plus(Duration.ofHours(Math.max(0, hoursForward)));
        return eventEndTime.isAfter(keepBeforeThreshold) && eventStartTime.isBefore(keepAfterThreshold);
    }

    public static int getHoursAhead(EpgAdvancedDummyChannel epgChannel, LayoutGroup group) {
        return getHoursAhead(epgChannel, group, Instant.now());
    }

    public static int getHoursAhead(EpgAdvancedDummyChannel epgChannel, LayoutGroup group,
                                    Instant operationAnchor) {
        // The public form resolves defaults; the private one expects a resolved AED.
        epgChannel = resolveForRefresh(epgChannel);
        return getHoursAheadForEffectiveAed(epgChannel, group, operationAnchor);
    }

    /**
     * Clamps the configured hours at zero and, for a today-only group, limits them to the hours
     * left today in the output zone. For example, at 21:20 with 6 configured there are 160 minutes
     * left, rounded up to 3, so 3 is used. A null AED or anchor gives 0.
     */
    private static int getHoursAheadForEffectiveAed(EpgAdvancedDummyChannel epgChannel,
                                                    LayoutGroup group, Instant operationAnchor) {
        if (epgChannel == null || operationAnchor == null) {
            return 0;
        }
        int configuredHoursAhead = Math.max(0, epgChannel.getHoursAhead());
        if (group != null && group.isOnlyTodaysEvents()) {
            ZoneId zone = getOutputZone(epgChannel);
            return Math.min(configuredHoursAhead, hoursRemainingToday(zone, operationAnchor));
        }
        return configuredHoursAhead;
    }

    public static int getHoursBack(EpgAdvancedDummyChannel epgChannel, LayoutGroup group) {
        return getHoursBack(epgChannel, group, Instant.now());
    }

    public static int getHoursBack(EpgAdvancedDummyChannel epgChannel, LayoutGroup group,
                                   Instant operationAnchor) {
        epgChannel = resolveForRefresh(epgChannel);
        return getHoursBackForEffectiveAed(epgChannel, group, operationAnchor);
    }

    /**
     * Mirrors the forward rule but rounds down. At 21:20, 1280 minutes have passed since midnight,
     * which gives 21, so a configured 24 becomes 21 and the back boundary lands at 00:20.
     */
    private static int getHoursBackForEffectiveAed(EpgAdvancedDummyChannel epgChannel,
                                                   LayoutGroup group, Instant operationAnchor) {
        if (epgChannel == null || operationAnchor == null) {
            return 0;
        }
        int configuredHoursBack = Math.max(0, epgChannel.getHoursBack());
        if (group != null && group.isOnlyTodaysEvents()) {
            ZoneId zone = getOutputZone(epgChannel);
            return Math.min(configuredHoursBack, hoursBackToStartOfDay(zone, operationAnchor));
        }
        return configuredHoursBack;
    }

    /**
     * Whole hours since local midnight, truncated.
     */
    private static int hoursBackToStartOfDay(ZoneId zone, Instant operationAnchor) {
        ZonedDateTime now = ZonedDateTime.ofInstant(operationAnchor, zone);
        ZonedDateTime startOfDay = now.withHour(0).withMinute(0).withSecond(0);
        long minutes = Duration.between(startOfDay, now).toMinutes();
        return (int) (minutes / 60);
    }

    /**
     * Minutes until the next day's start in the zone, rounded up to whole hours, so the forward
     * boundary reaches at least to midnight.
     */
    private static int hoursRemainingToday(ZoneId zone, Instant operationAnchor) {
        ZonedDateTime now = ZonedDateTime.ofInstant(operationAnchor, zone);
        ZonedDateTime midnight = now.toLocalDate()
                .plusDays(1)
                .atStartOfDay(zone);
        long minutesRemaining = Duration.between(now, midnight).toMinutes();
        return (int) Math.ceil(minutesRemaining / 60.0);
    }

    /**
     * Does nothing without an active batch; a null AED counts as a sports channel.
     */
    private static void recordChannelVisit(EpgAdvancedDummyChannel epgChan) {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats == null) {
            return;
        }

        stats.channels++;
        if (epgChan != null && epgChan.isRegexBased()) {
            stats.regexChannels++;
        } else {
            stats.sportsChannels++;
        }
    }

    /**
     * Counted for regex and sports matches alike; the summary's noEvent is channels minus this
     * count.
     */
    private static void recordMatchedEvent() {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.matchedEvents++;
        }
    }

    private static void recordFallbackUsed() {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.fallbackUsed++;
        }
    }

    private static void recordFallbackMissing() {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.fallbackMissing++;
        }
    }

    private static void recordFallbackCycle() {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.fallbackCycle++;
        }
    }

    private static void recordSportsDataUnavailable() {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.sportsDataUnavailable++;
        }
    }

    /**
     * Called by the candidate providers. The source label's prefix picks the counter: persisted
     * match-cache hits, bounded-window queries, unbounded league-wide queries, or otherwise
     * supplied candidates. Only bounded-window lookups update the last window bounds; for example
     * "bounded-window:x" counts as bounded and stores both epoch-millisecond bounds.
     */
    static void recordCandidateLookup(String source, int candidateEventCount, long elapsedNanos,
                                      long windowStartEpochMillis, long windowEndEpochMillis) {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats == null) {
            return;
        }

        stats.candidateQueries++;
        stats.candidateQueryNanos += elapsedNanos;
        stats.candidateEvents += candidateEventCount;
        stats.maxCandidateEvents = Math.max(stats.maxCandidateEvents, candidateEventCount);
        if (source.startsWith("persisted-match-cache")) {
            stats.persistedMatchCacheHits++;
        } else if (source.startsWith("bounded-window")) {
            stats.boundedCandidateQueries++;
        } else if (source.startsWith("unbounded-all-league-events")) {
            stats.unboundedCandidateQueries++;
        } else {
            stats.suppliedCandidateQueries++;
        }
        if (source.startsWith("bounded-window")) {
            stats.lastWindowStartEpochMillis = windowStartEpochMillis;
            stats.lastWindowEndEpochMillis = windowEndEpochMillis;
        }
    }

    /**
     * Accumulates matcher time and candidate volume for the summary; it does nothing without an
     * active batch.
     */
    static void recordMatcherDuration(int candidateEventCount, long elapsedNanos) {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats == null) {
            return;
        }

        stats.matcherCalls++;
        stats.matcherNanos += elapsedNanos;
        stats.matcherCandidateEvents += candidateEventCount;
    }

    private static void recordChannelUpdateDuration(long elapsedNanos) {
        AedLogBatchStats stats = getActiveLogBatch();
        if (stats != null) {
            stats.channelUpdateNanos += elapsedNanos;
        }
    }

    /**
     * ArrayDeque.push adds at the head, so peek returns the most recently opened batch.
     */
    private static AedLogBatchStats getActiveLogBatch() {
        Deque<AedLogBatchStats> statsStack = ACTIVE_LOG_BATCHES.get();
        return statsStack.isEmpty() ? null : statsStack.peek();
    }

    /**
     * Handle for one pushed batch, meant for try-with-resources. Closing twice has no further
     * effect. removeFirstOccurrence takes out this batch even when batches are closed out of
     * order, and the thread-local entry is dropped once the stack is empty. A summary is logged
     * only if at least one channel was visited.
     */
    public static final class AedLogBatch implements AutoCloseable {
        private final AedLogBatchStats stats;
        private boolean closed;

        private AedLogBatch(AedLogBatchStats stats) {
            this.stats = stats;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }

            closed = true;
            Deque<AedLogBatchStats> statsStack = ACTIVE_LOG_BATCHES.get();
            statsStack.removeFirstOccurrence(stats);
            if (statsStack.isEmpty()) {
                ACTIVE_LOG_BATCHES.remove();
            }

            // A batch that saw no channel logs nothing, so empty runs leave no summary lines.
            if (stats.channels <= 0) {
                return;
            }

            String summary = stats.toSummaryLine();
            IPTVBoss.getMainLogger().write(summary, LogLevel.INFO);
            // The main log always receives the summary; the AED log receives it only when an EPG
            // writer exists.
            if (IPTVBoss.getEpgWriter() != null) {
                IPTVBoss.getEpgWriter().getAEDLogger().write(summary, LogLevel.INFO);
            }
        }
    }

    /**
     * Mutable counters with no locking; each instance is reached only through its owning thread's
     * stack.
     */
    private static final class AedLogBatchStats {
        private final String context;
        private int channels;
        private int regexChannels;
        private int sportsChannels;
        private int matchedEvents;
        private int fallbackUsed;
        private int fallbackMissing;
        private int fallbackCycle;
        private int sportsDataUnavailable;
        private long channelUpdateNanos;
        private int candidateQueries;
        private int boundedCandidateQueries;
        private int unboundedCandidateQueries;
        private int persistedMatchCacheHits;
        private int suppliedCandidateQueries;
        private long candidateQueryNanos;
        private int candidateEvents;
        private int maxCandidateEvents;
        private int matcherCalls;
        private long matcherNanos;
        private int matcherCandidateEvents;
        private long lastWindowStartEpochMillis;
        private long lastWindowEndEpochMillis;

        private AedLogBatchStats(String context) {
            this.context = context;
        }

        /**
         * noEvent is floored at zero; for example 10 channels with 7 matches gives noEvent=3.
         */
        private String toSummaryLine() {
            int noEvent = Math.max(0, channels - matchedEvents);
            return "AED summary [" + context + "]: channels=" + channels
                    + ", regex=" + regexChannels
                    + ", sports=" + sportsChannels
                    + ", matched=" + matchedEvents
                    + ", noEvent=" + noEvent
                    + ", fallbackUsed=" + fallbackUsed
                    + ", fallbackMissing=" + fallbackMissing
                    + ", fallbackCycle=" + fallbackCycle
                    + ", sportsDataUnavailable=" + sportsDataUnavailable
                    + ", updateMs=" + toMillis(channelUpdateNanos)
                    + ", candidateQueries=" + candidateQueries
                    + ", boundedQueries=" + boundedCandidateQueries
                    + ", unboundedQueries=" + unboundedCandidateQueries
                    + ", persistedMatchCacheHits=" + persistedMatchCacheHits
                    + ", suppliedQueries=" + suppliedCandidateQueries
                    + ", candidateQueryMs=" + toMillis(candidateQueryNanos)
                    + ", candidateEvents=" + candidateEvents
                    + ", maxCandidateEvents=" + maxCandidateEvents
                    + ", matcherCalls=" + matcherCalls
                    + ", matcherMs=" + toMillis(matcherNanos)
                    + ", matcherCandidateEvents=" + matcherCandidateEvents
                    + ", lastWindowStart=" + lastWindowStartEpochMillis
                    + ", lastWindowEnd=" + lastWindowEndEpochMillis;
        }

        /**
         * Truncating division, so 1,999,999 nanoseconds shows as 1 ms.
         */
        private static long toMillis(long nanos) {
            return nanos / 1_000_000L;
        }
    }

    /**
     * The lookup name that found the event, kept so the caller can make it the channel's active
     * lookup name when the match is used.
     */
    public record CustomSportsLeagueEventMatch(String lookupName, BossEvent event) {
    }
}

/*
 * Refreshes custom-sports data for output without a GUI, in two passes: one reloads each source's
 * custom-sports channel-names TXT cache, and the other re-collects AED channels judged stale. Both
 * passes walk enabled layouts and their enabled groups in comparator order, following linked
 * groups to the group they point at. Each keeps only groups whose effective group is a custom
 * sports group. The public entry points take the managers from IPTVBoss and pass method references
 * into package-private overloads built on resolver and callback parameters, so the traversal can
 * run with substitutes. Per-source and per-channel failures are counted and collected rather than
 * thrown, and a failed AED refresh restores the channel's earlier AED fields, flags it and
 * persists it.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public final class NoGuiAedRefreshService {

    /**
     * Only channels whose EPG source id equals this value pass isAedBackedChannel; the stale-AED
     * pass skips every other channel.
     */
    private static final int AED_EPG_SOURCE_ID = -100;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private NoGuiAedRefreshService() {
    }

    /**
     * Production entry point wiring in the real TXT and AED refreshers.
     */
    public static OutputRefreshResult refreshOutputCustomSportsData(Collection<Layout> targetLayouts) {
        return refreshOutputCustomSportsData(
                targetLayouts,
                NoGuiAedRefreshService::refreshCustomSportsTxtCaches,
                NoGuiAedRefreshService::refreshStaleCustomSportsAeds);
    }

    /**
     * The TXT pass runs before the AED pass, and both get the same collection. Neither call is
     * guarded, so if the TXT refresher throws, the AED refresher never runs and the exception
     * reaches the caller.
     */
    static OutputRefreshResult refreshOutputCustomSportsData(
            Collection<Layout> targetLayouts,
            Function<Collection<Layout>, CustomSportsTxtRefreshResult> txtRefresher,
            Function<Collection<Layout>, RefreshResult> aedRefresher) {
        Objects.requireNonNull(txtRefresher, "txtRefresher");
        Objects.requireNonNull(aedRefresher, "aedRefresher");

        CustomSportsTxtRefreshResult txtRefreshResult = txtRefresher.apply(targetLayouts);
        RefreshResult aedRefreshResult = aedRefresher.apply(targetLayouts);
        return new OutputRefreshResult(txtRefreshResult, aedRefreshResult);
    }

    /**
     * Returns an all-zero result instead of failing when either manager is absent.
     */
    public static CustomSportsTxtRefreshResult refreshCustomSportsTxtCaches(Collection<Layout> targetLayouts) {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        LayoutManager layoutManager = IPTVBoss.getLayoutManager();
        if (sourceManager == null || layoutManager == null) {
            return CustomSportsTxtRefreshResult.empty();
        }

        return refreshCustomSportsTxtCaches(
                targetLayouts,
                layoutManager::getLayout,
                sourceManager::getSource,
                Source::refreshCustomSportsChannelNamesCache);
    }

    /**
     * A null layout widens the refresh to every known source rather than only the sources reached
     * through one layout.
     */
    public static CustomSportsTxtRefreshResult refreshCustomSportsTxtCachesForOutput(Layout layout) {
        if (layout == null) {
            return refreshAllCustomSportsTxtCaches();
        }
        return refreshCustomSportsTxtCaches(List.of(layout));
    }

    public static CustomSportsTxtRefreshResult refreshAllCustomSportsTxtCaches() {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        if (sourceManager == null) {
            return CustomSportsTxtRefreshResult.empty();
        }

        // Uses sources straight from the manager, without walking any layout, so groups, enabled
        // flags and the custom-sports check play no part here.
        CustomSportsTxtRefreshResult result = refreshAllCustomSportsTxtCaches(
                sourceManager.getSources(),
                Source::refreshCustomSportsChannelNamesCache);
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Custom sports TXT refresh completed sources="
                    + result.candidateSources()
                    + " loaded="
                    + result.loadedSources()
                    + " skipped="
                    + result.skippedSources()
                    + " failed="
                    + result.failedSources(),
                    LogLevel.INFO);
        }
        return result;
    }

    /**
     * Refreshes each non-null source once per occurrence in the collection, with no
     * de-duplication. Null sources are skipped and not counted. For example, three sources where
     * one throws, one reports skipped and one loads give candidate 3, loaded 1, skipped 1, failed
     * 1 and one failure entry. scannedGroups stays 0 because no groups are walked.
     */
    static CustomSportsTxtRefreshResult refreshAllCustomSportsTxtCaches(
            Collection<Source> sources,
            Function<Source, Source.CustomSportsChannelNamesRefreshResult> sourceRefresher) {
        Objects.requireNonNull(sourceRefresher, "sourceRefresher");
        if (sources == null || sources.isEmpty()) {
            return CustomSportsTxtRefreshResult.empty();
        }

        int loadedSources = 0;
        int skippedSources = 0;
        int failedSources = 0;
        List<TxtRefreshFailure> failures = new ArrayList<>();

        for (Source source : sources) {
            if (source == null) {
                continue;
            }

            Source.CustomSportsChannelNamesRefreshResult result;
            try {
                result = sourceRefresher.apply(source);
            } catch (Exception e) {
                failedSources++;
                failures.add(new TxtRefreshFailure(
                        source.getSourceId(),
                        nullToEmpty(source.getName()),
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                continue;
            }

            // A null result counts as a failure with fixed text, so every non-null source ends in
            // exactly one of the three counters.
            if (result == null || result.isFailed()) {
                failedSources++;
                failures.add(new TxtRefreshFailure(
                        source.getSourceId(),
                        nullToEmpty(source.getName()),
                        result == null ? "refresh did not return a result" : result.error()));
                continue;
            }

            if (result.isSkipped()) {
                skippedSources++;
            } else {
                loadedSources++;
            }
        }

        // candidateSources is the sum of the three counters, so skipped null entries are not
        // included.
        return new CustomSportsTxtRefreshResult(
                0,
                loadedSources + skippedSources + failedSources,
                loadedSources,
                skippedSources,
                failedSources,
                List.copyOf(failures));
    }

    /**
     * Gathers the distinct sources behind enabled channels of custom-sports groups, keyed by
     * source id in first-seen order, then refreshes each of them once. A null or empty layout
     * collection returns the empty result before any resolver is called.
     */
    static CustomSportsTxtRefreshResult refreshCustomSportsTxtCaches(
            Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            Function<Integer, Source> sourceResolver,
            Function<Source, Source.CustomSportsChannelNamesRefreshResult> sourceRefresher) {
        Objects.requireNonNull(layoutResolver, "layoutResolver");
        Objects.requireNonNull(sourceResolver, "sourceResolver");
        Objects.requireNonNull(sourceRefresher, "sourceRefresher");

        if (targetLayouts == null || targetLayouts.isEmpty()) {
            return CustomSportsTxtRefreshResult.empty();
        }

        Map<Integer, Source> sources = new LinkedHashMap<>();
        int scannedGroups = 0;
        for (Layout layout : targetLayouts) {
            if (layout == null || !layout.isEnabled()) {
                continue;
            }

            // Sorting a copy leaves whatever collection getLayoutGroups returned in its own order.
            ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group == null || !group.isEnabled()) {
                    continue;
                }

                // Null when a linked group's layout or target group cannot be found; such groups
                // are skipped without being counted.
                GroupChannels groupChannels = resolveGroupChannels(layout, group, layoutResolver);
                if (groupChannels == null
                        || groupChannels.effectiveGroup() == null
                        || !groupChannels.effectiveGroup().isCustomSportsGroup()) {
                    continue;
                }

                // Counts every custom-sports group visited, so one linked target reached from two
                // layouts is counted twice.
                scannedGroups++;
                for (LayoutChannel layoutChannel : groupChannels.channels()) {
                    if (layoutChannel == null || !layoutChannel.isEnabled()) {
                        continue;
                    }
                    Source source = sourceResolver.apply(layoutChannel.getSourceId());
                    if (source != null) {
                        // putIfAbsent keeps the first source seen for each id, so a source shared
                        // by many channels is refreshed once. For example, channels from sources
                        // 4, 4 and 7 lead to two refresh calls and candidateSources 2.
                        sources.putIfAbsent(layoutChannel.getSourceId(), source);
                    }
                }
            }
        }

        int loadedSources = 0;
        int skippedSources = 0;
        int failedSources = 0;
        List<TxtRefreshFailure> failures = new ArrayList<>();
        for (Source source : sources.values()) {
            Source.CustomSportsChannelNamesRefreshResult result;
            try {
                result = sourceRefresher.apply(source);
            } catch (Exception e) {
                failedSources++;
                failures.add(new TxtRefreshFailure(
                        source.getSourceId(),
                        nullToEmpty(source.getName()),
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                continue;
            }

            if (result == null || result.isFailed()) {
                failedSources++;
                String error = result == null ? "refresh did not return a result" : result.error();
                failures.add(new TxtRefreshFailure(source.getSourceId(), nullToEmpty(source.getName()), error));
                continue;
            }

            if (result.isSkipped()) {
                skippedSources++;
            } else {
                loadedSources++;
            }
        }

        // sources.size() equals loaded plus skipped plus failed, because each map entry ends in
        // exactly one branch of the loop.
        return new CustomSportsTxtRefreshResult(
                scannedGroups,
                sources.size(),
                loadedSources,
                skippedSources,
                failedSources,
                List.copyOf(failures));
    }

    /**
     * Real wiring: the update is AedRefreshCoordinator.collect with a false flag, and persistence
     * goes through the owning source or the database. Any missing manager yields the empty result.
     */
    public static RefreshResult refreshStaleCustomSportsAeds(Collection<Layout> targetLayouts) {
        SourceManager sourceManager = IPTVBoss.getSourceManager();
        LayoutManager layoutManager = IPTVBoss.getLayoutManager();
        EpgManager epgManager = IPTVBoss.getEpgManger();
        if (sourceManager == null || layoutManager == null || epgManager == null) {
            return RefreshResult.empty();
        }

        return refreshStaleCustomSportsAeds(
                targetLayouts,
                layoutManager::getLayout,
                sourceManager::getChannel,
                epgManager::getAdvancedDummyChannel,
                epgManager::getBossEventByUid,
                (aed, channel) -> AedRefreshCoordinator.collect(channel, aed, false),
                channel -> persistRefreshFailure(sourceManager, channel));
    }

    /**
     * Convenience overload that passes a null current-event resolver on to the full version.
     */
    static RefreshResult refreshStaleCustomSportsAeds(
            Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            ChannelResolver channelResolver,
            Function<String, EpgAdvancedDummyChannel> aedResolver,
            BiConsumer<EpgAdvancedDummyChannel, Channel> channelUpdater,
            Consumer<Channel> channelPersister) {
        return refreshStaleCustomSportsAeds(
                targetLayouts,
                layoutResolver,
                channelResolver,
                aedResolver,
                null,
                channelUpdater,
                channelPersister);
    }

    /**
     * Runs in two phases. It first scans every layout and records the distinct AED-backed channels
     * the state check reports as stale, then applies channelUpdater to each recorded target. Only
     * the failure path calls channelPersister, after a failed update.
     */
    static RefreshResult refreshStaleCustomSportsAeds(
            Collection<Layout> targetLayouts,
            LayoutResolver layoutResolver,
            ChannelResolver channelResolver,
            Function<String, EpgAdvancedDummyChannel> aedResolver,
            Function<String, BossEvent> currentEventResolver,
            BiConsumer<EpgAdvancedDummyChannel, Channel> channelUpdater,
            Consumer<Channel> channelPersister) {
        Objects.requireNonNull(layoutResolver, "layoutResolver");
        Objects.requireNonNull(channelResolver, "channelResolver");
        Objects.requireNonNull(aedResolver, "aedResolver");
        Objects.requireNonNull(channelUpdater, "channelUpdater");
        Objects.requireNonNull(channelPersister, "channelPersister");

        if (targetLayouts == null || targetLayouts.isEmpty()) {
            return RefreshResult.empty();
        }

        // targets holds only the stale channels; candidates holds every distinct AED-backed
        // channel seen, whether stale or not.
        Map<RefreshKey, RefreshTarget> targets = new LinkedHashMap<>();
        Set<RefreshKey> candidates = new LinkedHashSet<>();
        int scannedGroups = 0;
        int candidateChannels = 0;
        for (Layout layout : targetLayouts) {
            if (layout == null || !layout.isEnabled()) {
                continue;
            }

            ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group == null || !group.isEnabled()) {
                    continue;
                }

                GroupChannels groupChannels = resolveGroupChannels(layout, group, layoutResolver);
                if (groupChannels == null
                        || groupChannels.effectiveGroup() == null
                        || !groupChannels.effectiveGroup().isCustomSportsGroup()) {
                    continue;
                }

                scannedGroups++;
                for (LayoutChannel layoutChannel : groupChannels.channels()) {
                    if (layoutChannel == null || !layoutChannel.isEnabled()) {
                        continue;
                    }

                    Channel channel = channelResolver.getChannel(layoutChannel);
                    if (!isAedBackedChannel(channel)) {
                        continue;
                    }

                    // The channel's tvgid is the lookup key for its AED definition; a channel
                    // without a matching AED is skipped and not counted.
                    EpgAdvancedDummyChannel aedChannel = aedResolver.apply(channel.getTvgid());
                    if (aedChannel == null) {
                        continue;
                    }

                    RefreshKey refreshKey = getRefreshKey(channel);
                    // De-duplicates across groups and layouts, so a channel is judged once,
                    // against the effective group where it was first seen. Later occurrences are
                    // ignored even if they sit under a different group.
                    if (!candidates.add(refreshKey)) {
                        continue;
                    }
                    candidateChannels++;

                    // Computed from the channel's state before any update in this method.
                    AEDStateValidity.CustomSportsLookupTransition lookupTransition =
                            AEDStateValidity.getCustomSportsLookupTransition(
                                    channel,
                                    AEDChannelUpdater::resolveCustomSportsLookupName);
                    // Only channels this check reports as needing refresh become targets; their
                    // number is reported as staleChannels.
                    if (AEDStateValidity.doesAedNeedRefresh(
                            channel,
                            aedChannel,
                            false,
                            groupChannels.effectiveGroup(),
                            AEDChannelUpdater::resolveCustomSportsLookupName,
                            currentEventResolver)) {
                        targets.put(
                                refreshKey,
                                new RefreshTarget(channel, aedChannel, lookupTransition));
                    }
                }
            }
        }

        List<RefreshFailure> failures = new ArrayList<>();
        int refreshedChannels = 0;
        for (RefreshTarget target : targets.values()) {
            // Captured before the update so a failure can put the channel's AED fields back.
            AedChannelSnapshot snapshot = AedChannelSnapshot.capture(target.channel());
            try {
                channelUpdater.accept(target.aedChannel(), target.channel());
                refreshedChannels++;
            } catch (Exception ex) {
                AedAssignmentService.markRefreshPending(
                        target.aedChannel(),
                        target.channel(),
                        "NO_GUI_REFRESH_FAILED");
                Exception failure = restoreFailedChannel(
                        target.channel(),
                        snapshot,
                        channelPersister,
                        ex);
                // The recorded exception is the update failure, possibly carrying a suppressed
                // restore or persist exception.
                failures.add(new RefreshFailure(
                        AEDChannelUpdater.getSanitizedChannelRef(target.channel()),
                        failure));
                logRefreshFailure(target.aedChannel(), target.channel(), failure);
            }
        }

        // When the loop finishes, refreshedChannels plus the failure count equals targets.size(),
        // because each target either increments the counter or adds a failure.
        return new RefreshResult(scannedGroups, candidateChannels, targets.size(), refreshedChannels, List.copyOf(failures));
    }

    /**
     * For a linked group, channels come from the linked layout's target group, and the caller's
     * layout is not consulted. Returns null if the linked layout or group is missing. Both
     * branches select channels by category.
     */
    private static GroupChannels resolveGroupChannels(
            Layout layout,
            LayoutGroup group,
            LayoutResolver layoutResolver) {
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = layoutResolver.getLayout(linkedGroup.getLinkedLayoutId());
            if (linkedLayout == null) {
                return null;
            }
            LayoutGroup effectiveGroup = linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            if (effectiveGroup == null) {
                return null;
            }
            return new GroupChannels(
                    effectiveGroup,
                    linkedLayout.getChannels(SelectionType.CATEGORY, effectiveGroup));
        }
        return new GroupChannels(group, layout.getChannels(SelectionType.CATEGORY, group));
    }

    /**
     * Requires the AED source id and a non-blank tvgid; null channels are rejected here, so
     * callers can dereference after this check.
     */
    private static boolean isAedBackedChannel(Channel channel) {
        return channel != null
                && channel.getEpgSourceId() == AED_EPG_SOURCE_ID
                && channel.getTvgid() != null
                && !channel.getTvgid().isBlank();
    }

    /**
     * Null type, channel key or tvgid become empty strings, so two channels differing only by a
     * null versus an empty channel key share a key.
     */
    private static RefreshKey getRefreshKey(Channel channel) {
        String type = channel.getType() == null ? "" : channel.getType().name();
        return new RefreshKey(channel.getSourceId(), type, nullToEmpty(channel.getChannelKey()), nullToEmpty(channel.getTvgid()));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static void clearRemovedCustomSportsLookup(Channel channel) {
        channel.setAedLookupChannelName(null);
        channel.clearAedLookupChannelName();
        channel.setLastAEDEvent("");
        channel.setLastAEDLeague("");
        channel.setLastAEDStartTime(-1L);
        channel.setLastAEDRegexExplicitDate(false);
        channel.setTeamBasedAEDTeam("");
        channel.setLastAEDUpdateChannelName(channel.getChannelname());
        channel.setLastAEDUpdateLogo(channel.getTvglogo());
        channel.setLastAdvDumOutput(System.currentTimeMillis());
        channel.setAedNeedsRefresh(false);
    }

    /**
     * Always returns the original update exception. If restoring or persisting throws, that
     * exception is attached as suppressed, so the caller records a single failure per channel. A
     * throw inside restore also skips the persist call.
     */
    private static Exception restoreFailedChannel(
            Channel channel,
            AedChannelSnapshot snapshot,
            Consumer<Channel> channelPersister,
            Exception refreshException) {
        try {
            snapshot.restore(channel);
            channel.setAedNeedsRefresh(true);
            channelPersister.accept(channel);
            return refreshException;
        } catch (Exception persistException) {
            refreshException.addSuppressed(persistException);
            return refreshException;
        }
    }

    /**
     * Prefers the source that owns the channel; falls back to the database only when no source is
     * found, and persists nothing when neither exists.
     */
    private static void persistRefreshFailure(SourceManager sourceManager, Channel channel) {
        Source source = sourceManager.getSource(channel.getSourceId());
        if (source != null) {
            source.updateChannel(channel);
            return;
        }
        if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().updateChannel(channel);
        }
    }

    /**
     * Logged at INFO level, using the sanitized channel reference and the AED id.
     */
    private static void logRefreshFailure(EpgAdvancedDummyChannel aedChannel, Channel channel, Exception exception) {
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write("Failed to refresh stale no-GUI AED channel "
                            + AEDChannelUpdater.getSanitizedChannelRef(channel)
                            + " for aed="
                            + getAedId(aedChannel)
                            + ": "
                            + exception.getMessage(),
                    LogLevel.INFO);
        }
    }

    /**
     * Prefers a non-blank original id and falls back to the output id; a null AED gives an empty
     * string.
     */
    private static String getAedId(EpgAdvancedDummyChannel aedChannel) {
        if (aedChannel == null) {
            return "";
        }
        if (aedChannel.getOriginalId() != null && !aedChannel.getOriginalId().isBlank()) {
            return aedChannel.getOriginalId();
        }
        return aedChannel.getOutputId();
    }

    /**
     * Looks up a layout by id, so linked groups can be followed to their target layout.
     */
    @FunctionalInterface
    interface LayoutResolver {
        Layout getLayout(int layoutId);
    }

    /**
     * Maps a layout entry to its source channel; a null return makes the stale pass skip the
     * entry.
     */
    @FunctionalInterface
    interface ChannelResolver {
        Channel getChannel(LayoutChannel layoutChannel);
    }

    /**
     * effectiveGroup is the group the channels really come from: the linked target for a linked
     * group, otherwise the group itself.
     */
    private record GroupChannels(LayoutGroup effectiveGroup, List<LayoutChannel> channels) {
    }

    /**
     * One stale channel waiting for update, with its AED definition and the lookup transition
     * computed during the scan.
     */
    private record RefreshTarget(
            Channel channel,
            EpgAdvancedDummyChannel aedChannel,
            AEDStateValidity.CustomSportsLookupTransition lookupTransition) {
    }

    /**
     * Record equality over all four parts is what candidates uses to de-duplicate channels.
     */
    private record RefreshKey(int sourceId, String type, String channelKey, String tvgid) {
    }

    /**
     * Copy of the AED-related fields of a channel, taken before an update so a failed update can
     * write them back.
     */
    private record AedChannelSnapshot(
            int aedNumber,
            long lastAdvDumOutput,
            boolean aedNeedsRefresh,
            String lastAEDUpdateChannelName,
            String lastAEDUpdateLogo,
            String lastAEDEvent,
            String lastAEDLeague,
            String teamBasedAEDTeam,
            long lastAEDStartTime,
            boolean lastAEDRegexExplicitDate,
            String aedLookupChannelName,
            boolean useAedLookupChannelName) {

        private static AedChannelSnapshot capture(Channel channel) {
            return new AedChannelSnapshot(
                    channel.getAEDNumber(),
                    channel.getLastAdvDumOutput(),
                    channel.isAedNeedsRefresh(),
                    channel.getLastAEDUpdateChannelName(),
                    channel.getLastAEDUpdateLogo(),
                    channel.getLastAEDEvent(),
                    channel.getLastAEDLeague(),
                    channel.getTeamBasedAEDTeam(),
                    channel.getLastAEDStartTime(),
                    channel.isLastAEDRegexExplicitDate(),
                    channel.getAedLookupChannelName(),
                    channel.isUseAedLookupChannelName());
        }

        /**
         * Writes back every captured field. The restored aedNeedsRefresh is then overwritten with
         * true by restoreFailedChannel straight after this call.
         */
        private void restore(Channel channel) {
            channel.setAEDNumber(aedNumber);
            channel.setLastAdvDumOutput(lastAdvDumOutput);
            channel.setAedNeedsRefresh(aedNeedsRefresh);
            channel.setLastAEDUpdateChannelName(lastAEDUpdateChannelName);
            channel.setLastAEDUpdateLogo(lastAEDUpdateLogo);
            channel.setLastAEDEvent(lastAEDEvent);
            channel.setLastAEDLeague(lastAEDLeague);
            channel.setTeamBasedAEDTeam(teamBasedAEDTeam);
            channel.setLastAEDStartTime(lastAEDStartTime);
            channel.setLastAEDRegexExplicitDate(lastAEDRegexExplicitDate);
            channel.setAedLookupChannelName(aedLookupChannelName);
            channel.setUseAedLookupChannelName(useAedLookupChannelName);
            channel.clearAedLookupChannelName();
        }
    }

    /**
     * staleChannels counts the targets found. After a completed run, refreshedChannels plus
     * failures.size() equals staleChannels.
     */
    public record RefreshResult(
            int scannedGroups,
            int candidateChannels,
            int staleChannels,
            int refreshedChannels,
            List<RefreshFailure> failures) {

        static RefreshResult empty() {
            return new RefreshResult(0, 0, 0, 0, List.of());
        }

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        /**
         * False only when every count is zero and there are no failures, e.g. for the empty result
         * or for layouts with no custom-sports groups.
         */
        public boolean hasActivity() {
            return scannedGroups > 0
                    || candidateChannels > 0
                    || staleChannels > 0
                    || refreshedChannels > 0
                    || hasFailures();
        }
    }

    /**
     * scannedGroups is 0 when the result comes from the all-sources path, which walks no groups.
     */
    public record CustomSportsTxtRefreshResult(
            int scannedGroups,
            int candidateSources,
            int loadedSources,
            int skippedSources,
            int failedSources,
            List<TxtRefreshFailure> failures) {

        static CustomSportsTxtRefreshResult empty() {
            return new CustomSportsTxtRefreshResult(0, 0, 0, 0, 0, List.of());
        }

        public boolean hasFailures() {
            return !failures.isEmpty();
        }

        /**
         * A run that only skipped sources still counts as activity, through skippedSources.
         */
        public boolean hasActivity() {
            return scannedGroups > 0
                    || candidateSources > 0
                    || loadedSources > 0
                    || skippedSources > 0
                    || failedSources > 0
                    || hasFailures();
        }
    }

    /**
     * The cause may carry a suppressed exception from the restore-and-persist step.
     */
    public record RefreshFailure(String channelReference, Exception cause) {
    }

    /**
     * The error is the exception message, its class name, the result's own error, or fixed text
     * when the result was null.
     */
    public record TxtRefreshFailure(int sourceId, String sourceName, String error) {
    }

    /**
     * Pairs the TXT and AED results from one output refresh, with the TXT pass run first.
     */
    public record OutputRefreshResult(
            CustomSportsTxtRefreshResult txtRefreshResult,
            RefreshResult aedRefreshResult) {
    }
}

/*
 * Builds the health view for a layout. forLayout walks every group and resolves each group's
 * channels, following linked groups into another layout. It tallies counts per content type and
 * per problem. stateFor then turns those tallies and an output snapshot into a single Level with a
 * reason. The output snapshot comes from fields stored on the layout or, when XC output is
 * enabled, from recent headless sync runs read from the database. Every global IPTVBoss accessor
 * used here is null-checked, and a missing manager, config or database is treated as absent data.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Helpers for the Layout Manager health surfaces.
 *
 * <p>It never opens source providers or mutates the playlist model just to compute health.</p>
 */
public final class LayoutHealthPresentation {
    /**
     * Static helpers only; no instances are created.
     */
    private LayoutHealthPresentation() {}

    /**
     * Overall verdict for a layout; each constant carries the display label and the style class
     * used by the view. DISABLED and NEUTRAL share the neutral style class, so they differ only in
     * label.
     */
    public enum Level {
        HEALTHY("Healthy", "source-health-healthy"),
        WARNING("Needs attention", "source-health-warning"),
        FAILED("Output failed", "source-health-failed"),
        DISABLED("Disabled", "source-health-neutral"),
        NEUTRAL("No output configured", "source-health-neutral");

        private final String label;
        private final String styleClass;

        Level(String label, String styleClass) {
            this.label = label;
            this.styleClass = styleClass;
        }

        public String label() { return label; }
        public String styleClass() { return styleClass; }
    }

    /** Shared filter vocabulary for channel and group health filters. */
    public enum Focus {
        /**
         * ALL lets every channel and group through in both matchers; the EMPTY_* and BROKEN_LINKS
         * values describe groups, so matchesChannelFocus answers false for them.
         */
        ALL,
        LIVE_GROUPS,
        VOD_GROUPS,
        SERIES_GROUPS,
        UNMAPPED,
        MISSING_LIVE_LOGOS,
        MISSING_VOD_LOGOS,
        MISSING_SERIES_LOGOS,
        EMPTY_GROUPS,
        EMPTY_LIVE_GROUPS,
        EMPTY_VOD_GROUPS,
        EMPTY_SERIES_GROUPS,
        BROKEN_LINKS
    }

    /**
     * One switch per kind of problem; a false switch stops that problem from producing a WARNING
     * or FAILED state, but forLayout still reports the matching count in Summary.
     */
    public record AttentionChecks(
            boolean unmappedLiveChannels,
            boolean missingLiveLogos,
            boolean missingVodLogos,
            boolean missingSeriesLogos,
            boolean missingSourceChannels,
            boolean emptyGroups,
            boolean brokenLinks,
            boolean duplicateChannelNumbers,
            boolean outputFailures,
            boolean outputRunning,
            boolean outputNeverGenerated) {
        /**
         * Shorter form that leaves all three logo checks off and keeps the remaining arguments in
         * the same order.
         */
        public AttentionChecks(boolean unmappedLiveChannels,
                boolean missingSourceChannels,
                boolean emptyGroups,
                boolean brokenLinks,
                boolean duplicateChannelNumbers,
                boolean outputFailures,
                boolean outputRunning,
                boolean outputNeverGenerated) {
            this(unmappedLiveChannels, false, false, false, missingSourceChannels,
                    emptyGroups, brokenLinks, duplicateChannelNumbers, outputFailures,
                    outputRunning, outputNeverGenerated);
        }

        /**
         * Every check on; used when no config is loaded or when a caller passes null checks.
         */
        public static AttentionChecks defaults() {
            return new AttentionChecks(true, true, true, true, true, true, true, true,
                    true, true, true);
        }

        /**
         * Reads each switch from the global config; a null config falls back to defaults rather
         * than failing.
         */
        public static AttentionChecks fromConfig() {
            Config config = IPTVBoss.getConfig();
            if (config == null) {
                return defaults();
            }
            return new AttentionChecks(config.isLayoutManagerAttentionUnmappedLiveChannels(),
                    config.isLayoutManagerAttentionMissingLiveLogos(),
                    config.isLayoutManagerAttentionMissingVodLogos(),
                    config.isLayoutManagerAttentionMissingSeriesLogos(),
                    config.isLayoutManagerAttentionMissingSourceChannels(),
                    config.isLayoutManagerAttentionEmptyGroups(),
                    config.isLayoutManagerAttentionBrokenLinks(),
                    config.isLayoutManagerAttentionDuplicateChannelNumbers(),
                    config.isLayoutManagerAttentionOutputFailures(),
                    config.isLayoutManagerAttentionOutputRunning(),
                    config.isLayoutManagerAttentionOutputNeverGenerated());
        }
    }

    /**
     * A level plus a readable explanation; label and style class are taken from the level.
     */
    public record State(Level level, String reason) {
        public String label() { return level.label(); }
        public String styleClass() { return level.styleClass(); }
    }

    /**
     * Flat snapshot of counts and output details for one layout; forLayout fills the counts
     * whatever the attention checks say, and only state depends on them.
     */
    public record Summary(
            State state,
            int totalGroups,
            int liveGroups,
            int vodGroups,
            int seriesGroups,
            int enabledLiveGroups,
            int enabledVodGroups,
            int enabledSeriesGroups,
            int totalChannels,
            int liveChannels,
            int vodChannels,
            int seriesChannels,
            int enabledLiveChannels,
            int enabledVodChannels,
            int enabledSeriesChannels,
            int enabledChannels,
            int mappedChannels,
            int unmappedChannels,
            int missingLiveLogos,
            int missingVodLogos,
            int missingSeriesLogos,
            int emptyGroups,
            int emptyLiveGroups,
            int emptyVodGroups,
            int emptySeriesGroups,
            int linkedGroups,
            int brokenLinks,
            int disabledGroups,
            int disabledChannels,
            int missingSourceChannels,
            int duplicateChannelNumbers,
            int assignedUsers,
            String outputTypes,
            String lastAttempt,
            String lastSuccess,
            String outputStatus,
            String outputError) {
        /**
         * Only WARNING and FAILED count as issues; DISABLED, NEUTRAL and HEALTHY do not.
         */
        public boolean hasIssues() {
            return state.level() == Level.WARNING || state.level() == Level.FAILED;
        }
    }

    /**
     * Output details before formatting; times are epoch milliseconds, with 0 meaning no such run.
     */
    record OutputSnapshot(String outputTypes, long lastAttemptAt, long lastSuccessAt,
            String status, String error) {
        /**
         * Zero or negative times become "Never" through formatTimestamp.
         */
        String lastAttempt() { return formatTimestamp(lastAttemptAt); }
        String lastSuccess() { return formatTimestamp(lastSuccessAt); }
    }

    /**
     * Uses the attention checks stored in the global config.
     */
    public static Summary forLayout(Layout layout) {
        return forLayout(layout, AttentionChecks.fromConfig());
    }

    /**
     * Following linked groups needs a lookup of other layouts by id; without a layout manager the
     * lookup is null and every linked group is counted as broken.
     */
    public static Summary forLayout(Layout layout, AttentionChecks attentionChecks) {
        IntFunction<Layout> layoutLookup = IPTVBoss.getLayoutManager() == null
                ? null : IPTVBoss.getLayoutManager()::getLayout;
        return forLayout(layout, attentionChecks, layoutLookup);
    }

    /**
     * Lets callers supply their own layout lookup; run history is then loaded by outputSnapshot
     * only if the layout needs it.
     */
    static Summary forLayout(Layout layout, AttentionChecks attentionChecks,
            IntFunction<Layout> layoutLookup) {
        return forLayout(layout, attentionChecks, layoutLookup, null);
    }

    /**
     * A null noGuiRuns makes outputSnapshot query the database itself when the layout has XC
     * output; passing a list avoids that query.
     */
    static Summary forLayout(Layout layout, AttentionChecks attentionChecks,
            IntFunction<Layout> layoutLookup, List<SyncRunHistory> noGuiRuns) {
        // No layout selected yields an all-zero summary with a neutral prompt instead of failing.
        if (layout == null) {
            return new Summary(new State(Level.NEUTRAL, "Select a layout to view its details."),
                    0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    "—", "Never", "Never", "never", "");
        }
        AttentionChecks checks = attentionChecks == null ? AttentionChecks.defaults() : attentionChecks;
        // Each per-type map starts with a zero for every Category.Type, so the get calls that
        // build the Summary never return null.
        EnumMap<Category.Type, Integer> groupCounts = zeroCounts();
        EnumMap<Category.Type, Integer> enabledGroupCounts = zeroCounts();
        EnumMap<Category.Type, Integer> channelCounts = zeroCounts();
        EnumMap<Category.Type, Integer> enabledChannelCounts = zeroCounts();
        int totalGroups = 0;
        int emptyGroups = 0;
        int emptyLiveGroups = 0;
        int emptyVodGroups = 0;
        int emptySeriesGroups = 0;
        int linkedGroups = 0;
        int brokenLinks = 0;
        int disabledGroups = 0;
        int totalChannels = 0;
        int enabledChannels = 0;
        int mappedChannels = 0;
        int unmappedChannels = 0;
        EnumMap<Category.Type, Integer> missingLogoCounts = zeroCounts();
        int disabledChannels = 0;
        int missingSourceChannels = 0;
        // Maps each custom channel number to how many enabled channels use it.
        Map<Integer, Integer> customChannelNumberCounts = new HashMap<>();

        // Null groups are skipped and count toward nothing.
        for (LayoutGroup group : layout.getLayoutGroups()) {
            if (group == null) {
                continue;
            }
            totalGroups++;
            // A group with no type still counts toward totalGroups and disabledGroups but toward
            // none of the per-type tallies.
            if (group.getType() != null) {
                groupCounts.merge(group.getType(), 1, Integer::sum);
            }
            // A disabled group is only counted here; its channels are still walked below and can
            // still raise warnings.
            if (!group.isEnabled()) {
                disabledGroups++;
            } else if (group.getType() != null) {
                enabledGroupCounts.merge(group.getType(), 1, Integer::sum);
            }
            // A null list means a linked group whose target could not be resolved; it counts as a
            // broken link and is skipped, so broken linked groups are not included in
            // linkedGroups.
            List<LayoutChannel> channels = effectiveChannels(layout, group, layoutLookup);
            if (channels == null) {
                brokenLinks++;
                continue;
            }
            // A group counts as empty when it has no non-null channel entries, unless it opts out
            // with its ignore flag.
            if (!group.isIgnoreEmptyGroupHealth() && !hasConfiguredChannels(channels)) {
                emptyGroups++;
                if (group.getType() != null) {
                    switch (group.getType()) {
                        case LIVE -> emptyLiveGroups++;
                        case VOD -> emptyVodGroups++;
                        case SERIES -> emptySeriesGroups++;
                        default -> {
                        }
                    }
                }
            }
            if (group instanceof LinkedLayoutGroup) {
                linkedGroups++;
            }
            for (LayoutChannel layoutChannel : channels) {
                if (layoutChannel == null) {
                    continue;
                }
                totalChannels++;
                if (layoutChannel.getType() != null) {
                    channelCounts.merge(layoutChannel.getType(), 1, Integer::sum);
                }
                // Disabled channels count in the totals and per-type channel counts but skip the
                // numbering, logo and mapping checks.
                if (!layoutChannel.isEnabled()) {
                    disabledChannels++;
                    continue;
                }
                enabledChannels++;
                if (layoutChannel.getType() != null) {
                    enabledChannelCounts.merge(layoutChannel.getType(), 1, Integer::sum);
                }
                // -1 marks a channel without a custom number, so it stays out of the duplicate
                // check.
                if (layoutChannel.getCustomChannelNumber() != -1) {
                    customChannelNumberCounts.merge(layoutChannel.getCustomChannelNumber(), 1, Integer::sum);
                }
                // Null when the source channel cannot be found or no source manager is loaded.
                Channel channel = resolveChannel(layoutChannel);
                // hasMissingLogo is false for a null channel, so a channel whose source is missing
                // is not also counted as missing a logo.
                if (layoutChannel.getType() != null && hasMissingLogo(channel)) {
                    missingLogoCounts.merge(layoutChannel.getType(), 1, Integer::sum);
                }
                // EPG mapping applies only to LIVE channels; VOD and SERIES channels stop here.
                if (layoutChannel.getType() != Category.Type.LIVE) {
                    continue;
                }
                // A missing source channel is counted both as missing and as unmapped; stateFor
                // subtracts the overlap before reporting unmapped channels.
                if (channel == null) {
                    missingSourceChannels++;
                    unmappedChannels++;
                } else if (isEpgMapped(channel)) {
                    mappedChannels++;
                } else {
                    unmappedChannels++;
                }
            }
        }

        // Counts distinct numbers used more than once, not the channels involved: the numbers 5,
        // 5, 5, 7, 7, 9 give 2.
        int duplicateChannelNumbers = (int) customChannelNumberCounts.values().stream()
                .filter(count -> count > 1)
                .count();
        int assignedUsers = 0;
        // The user count is taken only when a source manager is loaded; otherwise it stays 0.
        if (IPTVBoss.getSourceManager() != null) {
            assignedUsers = layout.getEnabledUsers().size();
        }
        OutputSnapshot output = outputSnapshot(layout, noGuiRuns);
        // Only the state depends on the attention checks; every count goes into the Summary
        // regardless.
        State state = stateFor(layout, unmappedChannels, missingSourceChannels, missingLogoCounts,
                emptyGroups, brokenLinks, duplicateChannelNumbers, checks, output);
        return new Summary(
                state,
                totalGroups,
                groupCounts.get(Category.Type.LIVE),
                groupCounts.get(Category.Type.VOD),
                groupCounts.get(Category.Type.SERIES),
                enabledGroupCounts.get(Category.Type.LIVE),
                enabledGroupCounts.get(Category.Type.VOD),
                enabledGroupCounts.get(Category.Type.SERIES),
                totalChannels,
                channelCounts.get(Category.Type.LIVE),
                channelCounts.get(Category.Type.VOD),
                channelCounts.get(Category.Type.SERIES),
                enabledChannelCounts.get(Category.Type.LIVE),
                enabledChannelCounts.get(Category.Type.VOD),
                enabledChannelCounts.get(Category.Type.SERIES),
                enabledChannels,
                mappedChannels,
                unmappedChannels,
                missingLogoCounts.get(Category.Type.LIVE),
                missingLogoCounts.get(Category.Type.VOD),
                missingLogoCounts.get(Category.Type.SERIES),
                emptyGroups,
                emptyLiveGroups,
                emptyVodGroups,
                emptySeriesGroups,
                linkedGroups,
                brokenLinks,
                disabledGroups,
                disabledChannels,
                missingSourceChannels,
                duplicateChannelNumbers,
                assignedUsers,
                dashIfBlank(output.outputTypes()),
                output.lastAttempt(),
                output.lastSuccess(),
                output.status(),
                output.error());
    }

    /**
     * Rules are tried in a fixed priority order and the first match wins, so a layout with both a
     * failed output and empty groups reports only the failure. A disabled layout is reported
     * before any check is looked at.
     */
    private static State stateFor(Layout layout, int unmappedChannels, int missingSourceChannels,
            EnumMap<Category.Type, Integer> missingLogoCounts, int emptyGroups, int brokenLinks,
            int duplicateChannelNumbers, AttentionChecks checks, OutputSnapshot output) {
        if (!layout.isEnabled()) {
            return new State(Level.DISABLED, "This layout is disabled and will not be generated.");
        }
        // Status is compared case-insensitively; a null or blank error text falls back to a
        // generic message.
        if (checks.outputFailures() && "failed".equalsIgnoreCase(output.status())) {
            return new State(Level.FAILED, dashIfBlank(output.error(), "The last output did not complete successfully."));
        }
        if (checks.missingSourceChannels() && missingSourceChannels > 0) {
            return new State(Level.WARNING, missingSourceChannels + " enabled channel"
                    + plural(missingSourceChannels) + " reference a missing source channel.");
        }
        // Removes channels already counted as missing sources: 5 unmapped, 2 of them without a
        // source, reports 3. This is reached when the missing-source check is off or found none,
        // and Math.max keeps the result from going below zero.
        int unmappedWithoutMissingSource = Math.max(0, unmappedChannels - missingSourceChannels);
        if (checks.unmappedLiveChannels() && unmappedWithoutMissingSource > 0) {
            return new State(Level.WARNING, unmappedWithoutMissingSource + " enabled channel"
                    + plural(unmappedWithoutMissingSource) + " have no usable EPG mapping.");
        }
        // Only the logo types whose checks are on are summed into one warning.
        int missingLogos = 0;
        if (checks.missingLiveLogos()) missingLogos += missingLogoCounts.get(Category.Type.LIVE);
        if (checks.missingVodLogos()) missingLogos += missingLogoCounts.get(Category.Type.VOD);
        if (checks.missingSeriesLogos()) missingLogos += missingLogoCounts.get(Category.Type.SERIES);
        if (missingLogos > 0) {
            return new State(Level.WARNING, missingLogos + " enabled channel"
                    + plural(missingLogos) + " have no logo.");
        }
        if (checks.brokenLinks() && brokenLinks > 0) {
            return new State(Level.WARNING, brokenLinks + " linked group"
                    + plural(brokenLinks) + " reference a missing layout or group.");
        }
        if (checks.emptyGroups() && emptyGroups > 0) {
            return new State(Level.WARNING, emptyGroups + " group" + plural(emptyGroups)
                    + " contain no channels.");
        }
        if (checks.duplicateChannelNumbers() && duplicateChannelNumbers > 0) {
            return new State(Level.WARNING, duplicateChannelNumbers + " duplicate custom channel number"
                    + plural(duplicateChannelNumbers) + ".");
        }
        // Checked after the content rules, so content warnings still appear for a layout with no
        // output enabled.
        if (!hasOutputConfigured(layout)) {
            return new State(Level.NEUTRAL, "No M3U, XMLTV, or XC output is enabled for this layout.");
        }
        if (checks.outputRunning() && "running".equalsIgnoreCase(output.status())) {
            return new State(Level.WARNING, "Output generation is currently in progress.");
        }
        // An attempt time of 0 means no recorded attempt, whether read from the layout or from the
        // recent runs.
        if (checks.outputNeverGenerated() && output.lastAttemptAt() == 0L) {
            return new State(Level.WARNING, "This layout has not been generated yet.");
        }
        return new State(Level.HEALTHY, "Layout content and the last output are healthy.");
    }

    /**
     * True when any of the M3U, layout EPG or XC outputs is enabled; false for null.
     */
    public static boolean hasOutputConfigured(Layout layout) {
        return layout != null && (layout.isM3UEnabled()
                || layout.isOutputLayoutEpg()
                || layout.isXCEnabled());
    }

    /**
     * Lists enabled outputs in the fixed order M3U, XMLTV, XC, e.g. "M3U, XC"; gives "None" when
     * nothing is enabled or the layout is null.
     */
    static String configuredOutputTypes(Layout layout) {
        if (layout == null) {
            return "None";
        }
        ArrayList<String> outputTypes = new ArrayList<>();
        if (layout.isM3UEnabled()) {
            outputTypes.add("M3U");
        }
        if (layout.isOutputLayoutEpg()) {
            outputTypes.add("XMLTV");
        }
        if (layout.isXCEnabled()) {
            outputTypes.add("XC");
        }
        return outputTypes.isEmpty() ? "None" : String.join(", ", outputTypes);
    }

    /**
     * Without XC output, the last-run details stored on the layout are used directly; with XC they
     * are derived from headless sync runs instead.
     */
    private static OutputSnapshot outputSnapshot(Layout layout, List<SyncRunHistory> noGuiRuns) {
        if (!layout.isXCEnabled()) {
            return new OutputSnapshot(layout.getLastOutputTypes(), layout.getLastOutputAttemptAt(),
                    layout.getLastOutputSuccessAt(), layout.getLastOutputStatus(), layout.getLastOutputError());
        }
        // Fetches runs from the last 10 days; a missing database or a runtime failure in the query
        // yields an empty list, which reports the output as never run instead of raising.
        if (noGuiRuns == null) {
            Database database = IPTVBoss.getDatabase();
            if (database == null) {
                return noGuiOutputSnapshot(layout, List.of());
            }
            try {
                noGuiRuns = new SyncRunHistoryRepository(database)
                        .findRecent(System.currentTimeMillis() - Duration.ofDays(10).toMillis(), null, false);
            } catch (RuntimeException ignored) {
                return noGuiOutputSnapshot(layout, List.of());
            }
        }
        return noGuiOutputSnapshot(layout, noGuiRuns);
    }

    /**
     * Convenience form that always queries recent runs itself when XC is enabled.
     */
    static OutputSnapshot outputSnapshot(Layout layout) {
        return outputSnapshot(layout, null);
    }

    /**
     * Picks two runs independently: the latest attempt by start time and the latest success by
     * completion time. Both are limited to headless runs that produced the layout's required
     * outputs. With no matching attempt, types and error are empty, the attempt time is 0 and the
     * status is "never".
     */
    static OutputSnapshot noGuiOutputSnapshot(Layout layout, List<SyncRunHistory> noGuiRuns) {
        SyncRunHistory latestAttempt = noGuiRuns == null ? null : noGuiRuns.stream()
                .filter(run -> run != null && run.isNoGuiRun() && includesRequiredOutput(layout, run))
                .max(Comparator.<SyncRunHistory>comparingLong(LayoutHealthPresentation::runStartTime))
                .orElse(null);
        // A success needs the status "success" in any case and a positive completion time.
        SyncRunHistory latestSuccess = noGuiRuns == null ? null : noGuiRuns.stream()
                .filter(run -> run != null && run.isNoGuiRun()
                        && "success".equalsIgnoreCase(run.status())
                        && nullableTime(run.completedAt()) > 0L
                        && includesRequiredOutput(layout, run))
                .max(Comparator.<SyncRunHistory>comparingLong(LayoutHealthPresentation::runCompletionTime))
                .orElse(null);
        // Null entries were filtered out above, and a null list behaves like an empty one.
        return new OutputSnapshot(latestAttempt == null ? "" : noGuiOutputTypes(layout, latestAttempt),
                latestAttempt == null ? 0L : nullableTime(latestAttempt.startedAt()),
                latestSuccess == null ? 0L : nullableTime(latestSuccess.completedAt()),
                latestAttempt == null ? "never" : normalizeStatus(latestAttempt.status()),
                latestAttempt == null ? "" : normalizeError(latestAttempt));
    }

    /**
     * At least one output must be enabled on the layout. The run must have written M3U if the
     * layout needs M3U, and XML if it outputs layout EPG; a layout with only XC accepts any run.
     */
    private static boolean includesRequiredOutput(Layout layout, SyncRunHistory run) {
        boolean requiresM3u = layout.isM3UEnabled();
        boolean requiresXml = layout.isOutputLayoutEpg();
        boolean requiresXc = layout.isXCEnabled();
        return (requiresXc || requiresM3u || requiresXml)
                && (!requiresM3u || run.outputM3U())
                && (!layout.isOutputLayoutEpg() || run.outputXML());
    }

    private static long runStartTime(SyncRunHistory run) {
        return nullableTime(run.startedAt());
    }

    private static long runCompletionTime(SyncRunHistory run) {
        return nullableTime(run.completedAt());
    }

    /**
     * Null and negative times both become 0, which elsewhere means never.
     */
    private static long nullableTime(Long value) {
        return value == null ? 0L : Math.max(0L, value);
    }

    /**
     * XC is always listed because outputSnapshot reaches this path only for XC-enabled layouts.
     * M3U and XMLTV appear when both the layout and the run have them, e.g. "M3U, XC".
     */
    private static String noGuiOutputTypes(Layout layout, SyncRunHistory run) {
        ArrayList<String> outputTypes = new ArrayList<>();
        if (layout.isM3UEnabled() && run.outputM3U()) {
            outputTypes.add("M3U");
        }
        if (layout.isOutputLayoutEpg() && run.outputXML()) {
            outputTypes.add("XMLTV");
        }
        outputTypes.add("XC");
        return String.join(", ", outputTypes);
    }

    /**
     * Null or blank status reads as "never", matching the no-run case.
     */
    private static String normalizeStatus(String status) {
        return status == null || status.isBlank() ? "never" : status;
    }

    /**
     * The run's notes serve as the error text; null becomes empty.
     */
    private static String normalizeError(SyncRunHistory run) {
        return run.notes() == null ? "" : run.notes();
    }

    /**
     * A null focus, ALL or a null channel matches everything. UNMAPPED includes enabled LIVE
     * channels whose source is missing, matching how forLayout counts them. The logo focuses skip
     * channels without a source, since hasMissingLogo is false for null.
     */
    public static boolean matchesChannelFocus(LayoutChannel channel, Focus focus) {
        if (focus == null || focus == Focus.ALL || channel == null) {
            return true;
        }
        // The switch names every Focus value, so a new value must get a case here.
        return switch (focus) {
            case LIVE_GROUPS -> channel.getType() == Category.Type.LIVE;
            case VOD_GROUPS -> channel.getType() == Category.Type.VOD;
            case SERIES_GROUPS -> channel.getType() == Category.Type.SERIES;
            case UNMAPPED -> channel.getType() == Category.Type.LIVE
                    && channel.isEnabled()
                    && (resolveChannel(channel) == null || !isEpgMapped(resolveChannel(channel)));
            case MISSING_LIVE_LOGOS -> channel.getType() == Category.Type.LIVE
                    && channel.isEnabled()
                    && hasMissingLogo(resolveChannel(channel));
            case MISSING_VOD_LOGOS -> channel.getType() == Category.Type.VOD
                    && channel.isEnabled()
                    && hasMissingLogo(resolveChannel(channel));
            case MISSING_SERIES_LOGOS -> channel.getType() == Category.Type.SERIES
                    && channel.isEnabled()
                    && hasMissingLogo(resolveChannel(channel));
            case ALL, EMPTY_GROUPS, EMPTY_LIVE_GROUPS, EMPTY_VOD_GROUPS, EMPTY_SERIES_GROUPS,
                    BROKEN_LINKS -> false;
        };
    }

    /**
     * Null arguments, a null focus and ALL match every group. Groups are judged by their effective
     * channels, so a linked group reflects its target group's channels.
     */
    public static boolean matchesGroupFocus(Layout layout, LayoutGroup group, Focus focus) {
        if (layout == null || group == null || focus == null || focus == Focus.ALL) {
            return true;
        }
        List<LayoutChannel> channels = effectiveChannels(layout, group);
        return switch (focus) {
            case ALL -> true;
            case LIVE_GROUPS -> group.getType() == Category.Type.LIVE;
            case VOD_GROUPS -> group.getType() == Category.Type.VOD;
            case SERIES_GROUPS -> group.getType() == Category.Type.SERIES;
            // Looks at enabled channels only; a channel with no resolvable source counts as
            // unmapped because isEpgMapped is false for null.
            case UNMAPPED -> group.getType() == Category.Type.LIVE
                    && channels != null
                    && channels.stream()
                            .filter(channel -> channel != null && channel.isEnabled())
                            .anyMatch(channel -> !isEpgMapped(resolveChannel(channel)));
            case MISSING_LIVE_LOGOS -> hasMissingLogoGroupChannels(group, channels, Category.Type.LIVE);
            case MISSING_VOD_LOGOS -> hasMissingLogoGroupChannels(group, channels, Category.Type.VOD);
            case MISSING_SERIES_LOGOS -> hasMissingLogoGroupChannels(group, channels, Category.Type.SERIES);
            // Mirrors the empty-group count in forLayout: broken links are excluded, the ignore
            // flag is honoured, and the group type must fit the chosen empty focus.
            case EMPTY_GROUPS, EMPTY_LIVE_GROUPS, EMPTY_VOD_GROUPS, EMPTY_SERIES_GROUPS -> channels != null
                    && !group.isIgnoreEmptyGroupHealth()
                    && !hasConfiguredChannels(channels) && matchesEmptyGroupType(group, focus);
            // Matches a linked group whose target cannot be resolved; without a layout manager
            // every linked group matches.
            case BROKEN_LINKS -> channels == null;
        };
    }

    /**
     * Type filter for the empty-group focuses; any other focus returns false.
     */
    private static boolean matchesEmptyGroupType(LayoutGroup group, Focus focus) {
        return switch (focus) {
            case EMPTY_GROUPS -> true;
            case EMPTY_LIVE_GROUPS -> group.getType() == Category.Type.LIVE;
            case EMPTY_VOD_GROUPS -> group.getType() == Category.Type.VOD;
            case EMPTY_SERIES_GROUPS -> group.getType() == Category.Type.SERIES;
            default -> false;
        };
    }

    /**
     * No EPG source or a blank tvg id means unmapped. Dummy sources count as mapped at once. Any
     * other source id must name a source currently loaded by the EPG manager, so a source that is
     * not loaded reads as unmapped.
     */
    public static boolean isEpgMapped(Channel channel) {
        if (channel == null || channel.getEpgSourceId() == EpgSourceIds.NO_EPG
                || channel.getTvgid() == null || channel.getTvgid().isBlank()) {
            return false;
        }
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            return true;
        }
        if (EpgSourceIds.isDummy(channel.getEpgSourceId())) {
            return true; // Dummy sources need no loaded EPG source
        }
        return IPTVBoss.getEpgManger() != null
                && IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) != null;
    }

    /**
     * Null channels are not reported as missing a logo; only a null or blank tvg logo counts.
     */
    public static boolean hasMissingLogo(Channel channel) {
        return channel != null && (channel.getTvglogo() == null || channel.getTvglogo().isBlank());
    }

    /**
     * With neither filter set every channel passes. Otherwise a channel passes if it fails any
     * requested check, and the EPG check applies to LIVE only.
     */
    public static boolean matchesMetadataFilter(Category.Type type, Channel channel,
            boolean missingEpg, boolean missingLogo) {
        if (!missingEpg && !missingLogo) {
            return true;
        }
        return (missingEpg && type == Category.Type.LIVE && !isEpgMapped(channel))
                || (missingLogo && hasMissingLogo(channel));
    }

    /**
     * True when the group has the given type and at least one enabled channel resolves to a source
     * without a logo; a broken link never matches.
     */
    private static boolean hasMissingLogoGroupChannels(LayoutGroup group, List<LayoutChannel> channels,
            Category.Type type) {
        return group.getType() == type
                && channels != null
                && channels.stream()
                        .filter(channel -> channel != null && channel.isEnabled())
                        .anyMatch(channel -> hasMissingLogo(resolveChannel(channel)));
    }

    /**
     * Without a layout manager, linked groups cannot be followed and are treated as broken, while
     * plain groups read their own channels.
     */
    private static List<LayoutChannel> effectiveChannels(Layout layout, LayoutGroup group) {
        if (IPTVBoss.getLayoutManager() == null) {
            return group instanceof LinkedLayoutGroup
                    ? null : layout.getChannels(SelectionType.CATEGORY, group);
        }
        return effectiveChannels(layout, group, IPTVBoss.getLayoutManager()::getLayout);
    }

    /**
     * A null result means a broken link: there is no lookup, no layout with the linked id, or no
     * group with the linked group id in that layout. Non-linked groups read their CATEGORY
     * channels from the given layout and never return null here.
     */
    static List<LayoutChannel> effectiveChannels(Layout layout, LayoutGroup group,
            IntFunction<Layout> layoutLookup) {
        if (group instanceof LinkedLayoutGroup linked) {
            if (layoutLookup == null) return null;
            Layout linkedLayout = layoutLookup.apply(linked.getLinkedLayoutId());
            if (linkedLayout == null) {
                return null;
            }
            LayoutGroup linkedGroup = linkedLayout.getLayoutGroup(linked.getLinkedGroupId());
            return linkedGroup == null ? null : configuredChannels(linkedLayout, linkedGroup);
        }
        return layout.getChannels(SelectionType.CATEGORY, group);
    }

    /**
     * Used only for linked targets. The group's own-type channels win when there are any. If every
     * type is empty, the original empty list is returned, so the group counts as empty rather than
     * broken.
     */
    private static List<LayoutChannel> configuredChannels(Layout layout, LayoutGroup group) {
        List<LayoutChannel> channels = layout.getChannels(SelectionType.CATEGORY, group);
        if (!channels.isEmpty()) return channels;

        // Fall back to the first populated sibling type of the same group.
        for (Category.Type type : Category.Type.values()) {
            if (type == group.getType()) continue;
            List<LayoutChannel> channelsForType = layout.getChannels(
                    SelectionType.CATEGORY, group.getGroupId(), type);
            if (!channelsForType.isEmpty()) return channelsForType;
        }
        return channels;
    }

    /**
     * Null when either the layout channel or the source manager is absent.
     */
    private static Channel resolveChannel(LayoutChannel layoutChannel) {
        return layoutChannel == null || IPTVBoss.getSourceManager() == null
                ? null : IPTVBoss.getSourceManager().getChannel(layoutChannel);
    }

    /**
     * Null entries do not count, so a list holding only nulls is treated as empty.
     */
    private static boolean hasConfiguredChannels(List<LayoutChannel> channels) {
        return channels.stream().anyMatch(channel -> channel != null);
    }

    private static EnumMap<Category.Type, Integer> zeroCounts() {
        EnumMap<Category.Type, Integer> counts = new EnumMap<>(Category.Type.class);
        for (Category.Type type : Category.Type.values()) {
            counts.put(type, 0);
        }
        return counts;
    }

    /**
     * Zero or negative means no recorded time; other values are formatted by the source-health
     * label helper.
     */
    private static String formatTimestamp(long epochMillis) {
        return epochMillis <= 0 ? "Never" : SourceHealthPresentation.lastSuccessLabel(epochMillis, null);
    }

    /**
     * Uses an em dash placeholder for null or blank text.
     */
    private static String dashIfBlank(String value) {
        return dashIfBlank(value, "—");
    }

    private static String dashIfBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Only exactly 1 is singular, so 0 reads as "0 groups".
     */
    private static String plural(int count) {
        return count == 1 ? "" : "s";
    }
}

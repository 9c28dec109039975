/*
 * Builds a report of dummy guide channels. For each basic dummy and advanced (AED) channel, it
 * counts how many layout channels use it and where, which sports leagues it covers, and how many
 * of their events start today, then totals these into a Snapshot. calculateInventory first indexes
 * the channels by original and output id. It then walks each layout group's category channels,
 * resolving each to a source Channel and matching its tvg id, and finally fetches leagues and
 * events through the caller's lookups. The calculate overloads return only the Snapshot, and the
 * EpgSource overloads give an empty result unless the source is the dummy source.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class DummyGuideInventory {

    private DummyGuideInventory() {
    }

    public enum EntryType {
        BASIC_DUMMY,
        AED
    }

    /**
     * One row per dummy channel. The compact constructor turns null text into empty strings and
     * copies usageLocations into an unmodifiable list, so these accessors never return null.
     */
    public record Entry(
            EpgChannel channel,
            EntryType type,
            int usageCount,
            List<String> usageLocations,
            String mode,
            String leagueAbbreviations,
            int eventsToday,
            String fallbackId,
            long lastUpdated) {

        public Entry {
            usageLocations = usageLocations == null ? List.of() : List.copyOf(usageLocations);
            mode = mode == null ? "" : mode;
            leagueAbbreviations = leagueAbbreviations == null ? "" : leagueAbbreviations;
            fallbackId = fallbackId == null ? "" : fallbackId;
        }

        public boolean isUsed() {
            return usageCount > 0;
        }

        public boolean isSportsAed() {
            return channel instanceof EpgAdvancedDummyChannel aed && DummyGuideInventory.isSportsAed(aed);
        }

        /**
         * Basic dummies show their title and other channels their joined names; a null, empty or
         * blank result becomes an em dash.
         */
        public String displayName() {
            if (channel instanceof EpgDummyChannel dummy) {
                return blankToDash(dummy.getTitle());
            }
            String names = channel == null ? null : safeNames(channel);
            return blankToDash(names);
        }

        /**
         * A null channel yields an empty string rather than the dash; a blank output id yields the
         * dash, which is what the row sort compares.
         */
        public String outputId() {
            return channel == null ? "" : blankToDash(channel.getOutputId());
        }

        public String originalId() {
            return channel == null ? "" : blankToDash(channel.getOriginalId());
        }

        private static String safeNames(EpgChannel channel) {
            if (channel.getNames() == null || channel.getNames().isEmpty()) {
                return "";
            }
            return channel.getStringNames();
        }

        private static String blankToDash(String value) {
            return value == null || value.isBlank() ? "—" : value;
        }
    }

    /**
     * A null entry list becomes an empty unmodifiable list, and a null snapshot becomes all zeros.
     */
    public record Inventory(List<Entry> entries, Snapshot snapshot) {
        public Inventory {
            entries = entries == null ? List.of() : List.copyOf(entries);
            snapshot = snapshot == null ? Snapshot.empty() : snapshot;
        }
    }

    /**
     * unusedAeds is the AED count minus assignedAeds. The two custom sports counts are numbers of
     * distinct layout-id keys, not raw hits.
     */
    public record Snapshot(
            int basicDummy,
            int aeds,
            int assignedAeds,
            int unusedAeds,
            int sportsAeds,
            int eventsToday,
            int customSportsGroups,
            int customSportsChannels) {

        public static Snapshot empty() {
            return new Snapshot(0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * The caller supplies these lookups, and a null list returned from find is treated as empty.
     */
    @FunctionalInterface
    public interface SportsLeaguesByIdsLookup {
        List<BossLeague> find(List<String> leagueIds);
    }

    @FunctionalInterface
    public interface SportsEventLookup {
        List<BossEvent> find(List<String> leagueUids);
    }

    public static Snapshot calculate(EpgSource dummySource,
                                     Collection<Layout> layouts,
                                     Function<LayoutChannel, Channel> channelResolver,
                                     SportsLeaguesByIdsLookup leaguesByIdsLookup,
                                     SportsEventLookup eventLookup,
                                     ZoneId zone,
                                     Instant now) {
        // A null source or any source other than the dummy source yields all-zero counts without
        // calling the lookups.
        if (dummySource == null || dummySource.getSourceid() != EpgSourceIds.DUMMY) {
            return Snapshot.empty();
        }
        return calculateInventory(dummySource.getEpgChannels(), layouts, channelResolver, leaguesByIdsLookup, eventLookup, zone, now).snapshot();
    }

    public static Snapshot calculate(Collection<EpgChannel> dummyChannels,
                                     Collection<Layout> layouts,
                                     Function<LayoutChannel, Channel> channelResolver,
                                     SportsLeaguesByIdsLookup leaguesByIdsLookup,
                                     SportsEventLookup eventLookup,
                                     ZoneId zone,
                                     Instant now) {
        return calculateInventory(dummyChannels, layouts, channelResolver, leaguesByIdsLookup, eventLookup, zone, now).snapshot();
    }

    public static Inventory calculateInventory(EpgSource dummySource,
                                               Collection<Layout> layouts,
                                               Function<LayoutChannel, Channel> channelResolver,
                                               SportsLeaguesByIdsLookup leaguesByIdsLookup,
                                               SportsEventLookup eventLookup,
                                               ZoneId zone,
                                               Instant now) {
        if (dummySource == null || dummySource.getSourceid() != EpgSourceIds.DUMMY) {
            return new Inventory(List.of(), Snapshot.empty());
        }
        return calculateInventory(dummySource.getEpgChannels(), layouts, channelResolver, leaguesByIdsLookup, eventLookup, zone, now);
    }

    public static Inventory calculateInventory(Collection<EpgChannel> dummyChannels,
                                               Collection<Layout> layouts,
                                               Function<LayoutChannel, Channel> channelResolver,
                                               SportsLeaguesByIdsLookup leaguesByIdsLookup,
                                               SportsEventLookup eventLookup,
                                               ZoneId zone,
                                               Instant now) {
        // Channels are kept in input order and indexed under both ids, so a tvg id equal to either
        // one resolves; when two channels share an id, the later channel wins.
        List<EpgAdvancedDummyChannel> aeds = new ArrayList<>();
        int basicDummy = 0;
        Map<String, EpgAdvancedDummyChannel> aedsById = new HashMap<>();
        Map<String, EpgChannel> channelsById = new HashMap<>();
        List<EpgChannel> channels = new ArrayList<>();

        if (dummyChannels == null) {
            dummyChannels = List.of();
        }

        // Null entries are skipped and not counted, and every channel that is not an AED counts as
        // a basic dummy.
        for (EpgChannel channel : dummyChannels) {
            if (channel == null) {
                continue;
            }
            channels.add(channel);
            index(channelsById, channel.getOriginalId(), channel);
            index(channelsById, channel.getOutputId(), channel);
            if (channel instanceof EpgAdvancedDummyChannel aed) {
                aeds.add(aed);
                index(aedsById, aed.getOriginalId(), aed);
                index(aedsById, aed.getOutputId(), aed);
            } else {
                basicDummy++;
            }
        }

        Set<String> customSportsGroups = new HashSet<>();
        Set<String> customSportsChannels = new HashSet<>();
        Map<EpgChannel, UsageAccumulator> usageByChannel = new HashMap<>();

        // Only each group's category channels are scanned. Channels whose resolved Channel is
        // missing, or comes from another EPG source, are ignored.
        if (layouts != null) {
            for (Layout layout : layouts) {
                if (layout == null) {
                    continue;
                }
                for (LayoutGroup group : layout.getLayoutGroups()) {
                    if (group == null) {
                        continue;
                    }
                    boolean customGroupUsesDummy = false;
                    for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.CATEGORY, group)) {
                        if (layoutChannel == null) {
                            continue;
                        }
                        Channel channel = channelResolver == null ? null : channelResolver.apply(layoutChannel);
                        if (channel == null || channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
                            continue;
                        }
                        String tvgId = channel.getTvgid();
                        EpgChannel dummyChannel = channelsById.get(tvgId);
                        // The location is the layout name, a slash, and the group name. Because
                        // locations are kept in a set, two channels in one group count as two uses
                        // but list that location once.
                        String location = layout.getName() + " / " + group.getName();
                        EpgAdvancedDummyChannel aed = aedsById.get(tvgId);
                        // An AED match takes precedence over the plain channel index. Usage goes
                        // to the AED and to each AED along its regex fallback chain, stopping at a
                        // non-regex fallback, a blank or unknown id, or a repeated AED. For
                        // example, if A falls back to B and B to A, each gets one use and the loop
                        // ends when A comes round again.
                        if (aed != null) {
                            // Follow the regex fallback chain, guarding against cycles
                            Set<EpgAdvancedDummyChannel> visited = new HashSet<>();
                            while (aed != null && visited.add(aed)) {
                                addUsage(usageByChannel, aed, location);
                                String fallbackId = aed.getFallBackId();
                                if (!aed.isRegexFallback() || fallbackId == null || fallbackId.isBlank()) {
                                    break;
                                }
                                aed = aedsById.get(fallbackId);
                            }
                        } else if (dummyChannel != null) {
                            addUsage(usageByChannel, dummyChannel, location);
                        }
                        // This check runs after the match, so a dummy-sourced channel in a custom
                        // sports group counts even when its tvg id matched no dummy channel. Keys
                        // pair the layout id with the id, so equal ids in different layouts stay
                        // distinct.
                        if (group.isCustomSportsGroup()) {
                            customGroupUsesDummy = true;
                            customSportsChannels.add(layoutChannelKey(layout, layoutChannel));
                        }
                    }
                    if (customGroupUsesDummy) {
                        customSportsGroups.add(layoutGroupKey(layout, group));
                    }
                }
            }
        }

        // For each sports AED, its configured leagues are looked up and filtered by selected sport
        // into league uids. All uids are merged in first-seen order so that events come from a
        // single lookup call.
        int sportsAeds = 0;
        Map<EpgAdvancedDummyChannel, Set<String>> leagueUidsByAed = new HashMap<>();
        Map<EpgAdvancedDummyChannel, List<BossLeague>> leaguesByAed = new HashMap<>();
        Set<String> leagueUids = new LinkedHashSet<>();
        for (EpgAdvancedDummyChannel aed : aeds) {
            if (!isSportsAed(aed)) {
                continue;
            }
            sportsAeds++;
            List<BossLeague> configuredLeagues = findConfiguredLeagues(aed, leaguesByIdsLookup);
            leaguesByAed.put(aed, configuredLeagues);
            Set<String> aedLeagueUids = new LinkedHashSet<>();
            addConfiguredLeagues(aed, aedLeagueUids, configuredLeagues);
            leagueUidsByAed.put(aed, aedLeagueUids);
            leagueUids.addAll(aedLeagueUids);
        }
        // Events are fetched once for every uid. The countEventsToday calls below reuse this list
        // through a lambda that ignores its argument, and each call keeps only events from its own
        // leagues.
        List<BossEvent> events = eventLookup == null || leagueUids.isEmpty()
                ? List.of() : safeEvents(eventLookup.find(new ArrayList<>(leagueUids)));
        // The total is counted over the union of leagues with event uids deduplicated, so an event
        // shared by two AEDs counts once here but once in each of their entries.
        int eventsToday = countEventsToday(
                leagueUids,
                ignored -> events,
                zone,
                now
        );

        List<Entry> entries = new ArrayList<>();
        for (EpgChannel channel : channels) {
            UsageAccumulator usage = usageByChannel.get(channel);
            // A channel with no usage gets a count of 0 and no locations; otherwise the location
            // set is copied into a list in insertion order.
            int usageCount = usage == null ? 0 : usage.count;
            List<String> usageLocations = usage == null ? List.of() : new ArrayList<>(usage.locations);
            if (channel instanceof EpgAdvancedDummyChannel aed) {
                Set<String> aedLeagueUids = leagueUidsByAed.getOrDefault(aed, Set.of());
                entries.add(new Entry(
                        channel,
                        EntryType.AED,
                        usageCount,
                        usageLocations,
                        modeFor(aed),
                        formatLeagueAbbreviations(aed, leaguesByAed.getOrDefault(aed, List.of())),
                        countEventsToday(
                                aedLeagueUids,
                                ignored -> events,
                                zone,
                                now
                        ),
                        aed.getFallBackId(),
                        aed.getSettingsUpdated()
                ));
            } else {
                entries.add(new Entry(channel, EntryType.BASIC_DUMMY, usageCount, usageLocations, "", "", 0, "", 0L));
            }
        }
        // Rows are ordered by the displayed output id, ignoring case, so a channel with a blank
        // output id sorts by the dash character.
        entries.sort((left, right) -> left.outputId().compareToIgnoreCase(right.outputId()));

        // An AED counts as assigned once it has any usage, including usage it gained only as
        // another AED's regex fallback. The unused count is the remainder, floored at zero.
        int assignedAeds = (int) entries.stream()
                .filter(entry -> entry.type() == EntryType.AED && entry.isUsed())
                .count();
        Snapshot snapshot = new Snapshot(
                basicDummy,
                aeds.size(),
                assignedAeds,
                Math.max(0, aeds.size() - assignedAeds),
                sportsAeds,
                eventsToday,
                customSportsGroups.size(),
                customSportsChannels.size()
        );
        return new Inventory(entries, snapshot);
    }

    /**
     * An AED is sports when sports are selected or a non-blank league id string is set; a null AED
     * is not.
     */
    public static boolean isSportsAed(EpgAdvancedDummyChannel aed) {
        return aed != null && (aed.hasSelectedSports()
                || (aed.getLeagueIds() != null && !aed.getLeagueIds().isBlank()));
    }

    /**
     * Counts distinct event uids whose start, parsed as a zoned date-time and shifted into the
     * zone, falls on the same calendar day as now in that zone. A null zone or now falls back to
     * the system default zone and the current instant. For example, an event at 03:00 UTC counts
     * for the previous day in a zone five hours behind UTC.
     */
    public static int countEventsToday(Collection<String> leagueUids,
                                       SportsEventLookup eventLookup,
                                       ZoneId zone,
                                       Instant now) {
        if (leagueUids == null || leagueUids.isEmpty() || eventLookup == null) {
            return 0;
        }
        ZoneId resolvedZone = zone == null ? ZoneId.systemDefault() : zone;
        ZonedDateTime reference = (now == null ? Instant.now() : now).atZone(resolvedZone);
        Set<String> eventUids = new HashSet<>();
        Set<String> requestedLeagueUids = new HashSet<>(leagueUids);
        List<BossEvent> events = safeEvents(eventLookup.find(new ArrayList<>(leagueUids)));
        for (BossEvent event : events) {
            // Events without a uid, start time or league, or from a league not requested, are
            // skipped, and a start time that fails to parse is skipped silently.
            if (event == null || event.uid() == null || event.uid().isBlank()
                    || event.startTime() == null
                    || event.leagueUid() == null
                    || !requestedLeagueUids.contains(event.leagueUid())) {
                continue;
            }
            try {
                if (ZonedDateTime.parse(event.startTime())
                        .withZoneSameInstant(resolvedZone)
                        .toLocalDate()
                        .equals(reference.toLocalDate())) {
                    eventUids.add(event.uid());
                }
            } catch (RuntimeException ignored) {
            }
        }
        return eventUids.size();
    }

    /**
     * Adds a league's uid when the AED has no selected sports, or when the league's sport equals a
     * selected sport after both are normalized and compared ignoring case; for example, "soccer"
     * matches "s:SOCCER".
     */
    private static void addConfiguredLeagues(EpgAdvancedDummyChannel aed,
                                             Set<String> leagueUids,
                                             Collection<BossLeague> leagues) {
        List<String> selectedSports = aed.getSportsIdsList();
        if (leagues == null || leagues.isEmpty()) {
            return;
        }
        for (BossLeague league : leagues) {
            if (league == null || league.uid() == null || league.uid().isBlank()) {
                continue;
            }
            if (selectedSports.isEmpty()
                    || (league.sportUid() != null && selectedSports.stream().anyMatch(sport -> normalizeSportId(sport)
                    .equalsIgnoreCase(normalizeSportId(league.sportUid()))))) {
                leagueUids.add(league.uid());
            }
        }
    }

    /**
     * Parses the AED's league id string with BossSportUtils and resolves it through the lookup. No
     * ids or no lookup gives an empty list, and null leagues are dropped.
     */
    private static List<BossLeague> findConfiguredLeagues(EpgAdvancedDummyChannel aed,
                                                          SportsLeaguesByIdsLookup leaguesByIdsLookup) {
        List<String> configuredLeagueIds = BossSportUtils.getLeaguesAsList(aed.getLeagueIds());
        if (configuredLeagueIds.isEmpty() || leaguesByIdsLookup == null) {
            return List.of();
        }
        List<BossLeague> leagues = leaguesByIdsLookup.find(configuredLeagueIds);
        return leagues == null ? List.of() : leagues.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Simple regex is checked first, so a simple regex AED that has leagues is still reported as
     * Simple.
     */
    private static String modeFor(EpgAdvancedDummyChannel aed) {
        if (aed.isSimpleRegexDummy()) {
            return "Simple";
        }
        return isSportsAed(aed) ? "Sports" : "Regex";
    }

    /**
     * Blank ids become empty strings, so they match only other blanks. Otherwise the id is trimmed
     * and given the s: prefix if it lacks one; for example, "12" becomes "s:12" and "s:12" stays
     * as it is.
     */
    private static String normalizeSportId(String sportId) {
        if (sportId == null || sportId.isBlank()) {
            return "";
        }
        return sportId.startsWith("s:") ? sportId.trim() : "s:" + sportId.trim();
    }

    /**
     * Null or blank ids are not indexed, and a later channel under the same id replaces the
     * earlier one.
     */
    private static void index(Map<String, EpgAdvancedDummyChannel> aedsById,
                              String id,
                              EpgAdvancedDummyChannel aed) {
        if (id != null && !id.isBlank()) {
            aedsById.put(id, aed);
        }
    }

    private static void index(Map<String, EpgChannel> channelsById, String id, EpgChannel channel) {
        if (id != null && !id.isBlank()) {
            channelsById.put(id, channel);
        }
    }

    /**
     * Applies the same sport filter as addConfiguredLeagues. Abbreviations are trimmed,
     * deduplicated in first-seen order and joined with a comma and a space, as in "NFL, NBA".
     */
    private static String formatLeagueAbbreviations(EpgAdvancedDummyChannel aed, Collection<BossLeague> leagues) {
        if (leagues == null || leagues.isEmpty()) {
            return "";
        }
        List<String> selectedSports = aed.getSportsIdsList();
        LinkedHashSet<String> abbreviations = new LinkedHashSet<>();
        for (BossLeague league : leagues) {
            if (league == null || league.abbreviation() == null || league.abbreviation().isBlank()) {
                continue;
            }
            if (selectedSports.isEmpty()
                    || (league.sportUid() != null && !selectedSports.stream().noneMatch(sport ->
                    normalizeSportId(sport).equalsIgnoreCase(normalizeSportId(league.sportUid()))))) {
                abbreviations.add(league.abbreviation().trim());
            }
        }
        return String.join(", ", abbreviations);
    }

    private static List<BossEvent> safeEvents(List<BossEvent> events) {
        return events == null ? List.of() : events;
    }

    private static void addUsage(Map<EpgChannel, UsageAccumulator> usageByChannel,
                                 EpgChannel channel,
                                 String location) {
        // Each call adds one use even when the location repeats, while the location set keeps each
        // distinct layout and group pair only once.
        UsageAccumulator usage = usageByChannel.computeIfAbsent(channel, ignored -> new UsageAccumulator());
        usage.count++;
        usage.locations.add(location);
    }

    /**
     * A per-channel tally stored in a HashMap, so finding a channel's tally depends on
     * EpgChannel's equals and hashCode.
     */
    private static final class UsageAccumulator {
        private int count;
        private final LinkedHashSet<String> locations = new LinkedHashSet<>();
    }

    /**
     * Combining the layout id with the group id keeps groups that share an id in different layouts
     * counted separately.
     */
    private static String layoutGroupKey(Layout layout, LayoutGroup group) {
        return layout.getLayoutId() + ":" + group.getGroupId();
    }

    private static String layoutChannelKey(Layout layout, LayoutChannel channel) {
        return layout.getLayoutId() + ":" + channel.getId();
    }
}

/*
 * Builds a per-refresh snapshot of resolved AED configurations, bound to the database, EPG
 * manager, runtime generation and dataset cursor it was read against. create resolves every live
 * AED against the stored defaults and records a configuration fingerprint per id. leagues selects
 * an AED's leagues and lazily loads their event candidate rows into in-memory indexes, which
 * candidates and linkedEvent then read. isCurrent compares the captured references, cursor and
 * fingerprints with live state, so callers can drop stale work. A failure while loading leagues is
 * kept and rethrown by later leagues calls, and close empties the caches and makes aed return
 * null.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Runtime-bound snapshot of AED identity, configuration, and event candidates.
 * League events are loaded on demand, only for the leagues an AED configuration selects.
 */
final class AedRefreshPreparation implements AutoCloseable {
    private final Database database;
    private final EpgManager epgManager;
    private final long runtimeGeneration;
    private final long datasetCursor;
    private final AedDefaultsService.Defaults defaults;
    /**
     * Resolved AEDs keyed by both original and output id, so two keys can share one instance;
     * putIfAbsent means the first channel seen for an id wins.
     */
    private final Map<String, EpgAdvancedDummyChannel> capturedAeds;
    /**
     * Filtered league lists memoised by AED id; only written after events for those leagues loaded
     * without error.
     */
    private final Map<String, List<BossLeague>> leaguesByAed = new LinkedHashMap<>();
    /**
     * One fingerprint per captured id; isCurrent re-checks every entry, so an AED with distinct
     * original and output ids is checked twice.
     */
    private final Map<String, String> fingerprintsByAed = new LinkedHashMap<>();
    /**
     * Rows grouped by league uid, then by start epoch in a TreeMap, so iterating values yields
     * ascending start times; rows with equal starts share one list.
     */
    private final Map<String, NavigableMap<Long, List<AedEventCandidateRow>>> rowsByLeagueAndStart = new LinkedHashMap<>();
    /**
     * Index from (sport uid, league uid, event id or uid) to event, used to find the event a
     * wrapper row points at.
     */
    private final Map<ExternalEventKey, BossEvent> linkedEventsByExternalKey = new LinkedHashMap<>();
    /**
     * League uids already queried, including ones that returned no rows, so no league is queried
     * twice.
     */
    private final Set<String> loadedLeagues = new LinkedHashSet<>();
    private long queryNanos;
    /**
     * First exception from leagues; once set, every later leagues call throws it before doing any
     * work.
     */
    private RuntimeException failure;
    private boolean closed;

    private AedRefreshPreparation(Database database, EpgManager epgManager, long runtimeGeneration, long datasetCursor,
                                  AedDefaultsService.Defaults defaults,
                                  Map<String, EpgAdvancedDummyChannel> capturedAeds) {
        this.database = database;
        this.epgManager = epgManager;
        this.runtimeGeneration = runtimeGeneration;
        this.datasetCursor = datasetCursor;
        this.defaults = defaults;
        this.capturedAeds = capturedAeds;
    }

    /**
     * Fails fast when either runtime reference is missing; falls back to built-in defaults when
     * none are stored; skips null channels and blank ids.
     */
    static AedRefreshPreparation create(Database database, EpgManager epgManager, long runtimeGeneration,
                                        long datasetCursor) {
        if (database == null || epgManager == null) {
            throw new IllegalStateException("AED refresh runtime is unavailable");
        }
        AedDefaultsService.Defaults defaults = AedDefaultsService.loadDefaults(database);
        if (defaults == null) {
            defaults = AedDefaultsService.Defaults.builtIn();
        }
        Map<String, EpgAdvancedDummyChannel> aeds = new LinkedHashMap<>();
        List<EpgAdvancedDummyChannel> liveAeds = epgManager.getAdvancedDummyChannels();
        if (liveAeds == null) {
            liveAeds = List.of();
        }
        for (EpgAdvancedDummyChannel raw : liveAeds) {
            if (raw == null) continue;
            EpgAdvancedDummyChannel resolved = AedDefaultsService.resolve(raw, defaults);
            String originalId = raw.getOriginalId();
            String outputId = raw.getOutputId();
            if (originalId != null && !originalId.isBlank()) aeds.putIfAbsent(originalId, resolved);
            if (outputId != null && !outputId.isBlank()) aeds.putIfAbsent(outputId, resolved);
        }
        // The snapshot gets its own copy of the map, so later captures in aed never change the
        // local map used just below.
        AedRefreshPreparation preparation = new AedRefreshPreparation(
            database, epgManager, runtimeGeneration, datasetCursor, defaults, new LinkedHashMap<>(aeds));
        aeds.forEach((id, aed) -> preparation.fingerprintsByAed.put(id, configurationFingerprint(aed)));
        return preparation;
    }

    /**
     * Looks in the snapshot first; an id not captured at creation is fetched live, resolved
     * against the snapshot's defaults (not current ones) and cached with its fingerprint so repeat
     * calls return the same instance.
     */
    EpgAdvancedDummyChannel aed(String id) {
        if (id == null || closed) return null;
        EpgAdvancedDummyChannel captured = capturedAeds.get(id);
        if (captured == null) {
            EpgAdvancedDummyChannel live = epgManager.getAdvancedDummyChannel(id);
            if (live != null) {
                captured = AedDefaultsService.resolve(live, defaults);
                capturedAeds.putIfAbsent(id, captured);
                fingerprintsByAed.putIfAbsent(id, configurationFingerprint(captured));
            }
        }
        return captured;
    }

    /**
     * Tries the original id, then the output id; if neither is known, resolves the given channel
     * directly without caching it.
     */
    EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel aed) {
        if (aed == null) return null;
        EpgAdvancedDummyChannel captured = aed(aed.getOriginalId());
        if (captured == null) captured = aed(aed.getOutputId());
        return captured != null ? captured : AedDefaultsService.resolve(aed, defaults);
    }

    /**
     * Walks fallback ids from the requested AED and returns an immutable chain; for example A
     * falls back to B which falls back to A gives [A, B], because the visited set stops at the
     * repeated A.
     */
    List<EpgAdvancedDummyChannel> fallbackChain(EpgAdvancedDummyChannel requested, String effectiveId) {
        ArrayList<EpgAdvancedDummyChannel> chain = new ArrayList<>();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        EpgAdvancedDummyChannel current = resolve(requested);
        while (current != null) {
            String id = id(current);
            // A null id also ends the chain, so an AED without an id never enters it.
            if (id == null || !visited.add(id)) break;
            chain.add(current);
            // The effective AED is included before stopping; the walk also stops when regex
            // fallback is off or no fallback id is set.
            if (Objects.equals(id, effectiveId)
                || !current.isRegexFallback()
                || current.getFallBackId() == null
                || current.getFallBackId().isBlank()) break;
            current = aed(current.getFallBackId());
        }
        return List.copyOf(chain);
    }

    /**
     * Returns cached leagues by resolved id; otherwise loads configured leagues, keeps those whose
     * sport uid matches a configured sport ignoring case (all of them when no sports are set),
     * loads their events, then caches.
     */
    List<BossLeague> leagues(EpgAdvancedDummyChannel aed) {
        if (failure != null) throw failure;
        EpgAdvancedDummyChannel resolved = resolve(aed);
        // resolve only returns null for a null argument.
        if (resolved == null) return null;
        String id = id(resolved);
        if (leaguesByAed.containsKey(id)) return leaguesByAed.get(id);
        try {
            List<String> configuredIds = BossSportUtils.getLeaguesAsList(resolved.getLeagueIds());
            // Skips the database entirely when the AED lists no league ids.
            List<BossLeague> configuredLeagues = configuredIds.isEmpty()
                ? List.of()
                : database.readStrict(() -> database.getBossLeaguesByIdsStrict(configuredIds));
            if (configuredLeagues == null) configuredLeagues = List.of();
            List<BossLeague> leagues = configuredLeagues.stream()
                .filter(Objects::nonNull)
                .filter(league -> resolved.getSportsIdsList().isEmpty() || resolved.getSportsIdsList()
                    .stream().anyMatch(sport -> sport.equalsIgnoreCase(league.sportUid())))
                .toList();
            leagues = List.copyOf(leagues);
            // Events load before caching, so a failed load leaves nothing cached for this AED.
            ensureEvents(leagues);
            leaguesByAed.put(id, leagues);
            // Overwrites the fingerprint with the configuration actually used for league
            // selection.
            fingerprintsByAed.put(id, configurationFingerprint(resolved));
            return leagues;
        } catch (RuntimeException exception) {
            // Recording the exception makes the snapshot unusable for further league loads;
            // hasFailure reports this state.
            failure = exception;
            throw exception;
        }
    }

    /**
     * Reads only leagues already indexed through leagues; a null mode or FULL_CONFIGURED_WINDOW
     * keeps every row, NEW_EVENTS keeps rows first seen after `after`, CHANGED_EVENTS keeps rows
     * changed in (after, through], and any other mode keeps none. For example, with after 100 and
     * through 200, change times 150 pass while 100 and 250 do not.
     */
    List<BossEvent> candidates(List<BossLeague> leagues, AEDChannelUpdater.SportsRetryMode mode,
                               long after, long through) {
        if (leagues == null || leagues.isEmpty()) return List.of();
        // Duplicate league uids are collapsed so no row is returned twice.
        Set<String> leagueIds = leagues.stream()
            .filter(Objects::nonNull)
            .map(BossLeague::uid)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        ArrayList<AedEventCandidateRow> selected = new ArrayList<>();
        for (String leagueId : leagueIds) {
            NavigableMap<Long, List<AedEventCandidateRow>> rowsByStart = rowsByLeagueAndStart.get(leagueId);
            if (rowsByStart == null) continue;
            for (List<AedEventCandidateRow> rows : rowsByStart.values()) {
                for (AedEventCandidateRow row : rows) {
                    if (mode != null
                        && mode != AEDChannelUpdater.SportsRetryMode.FULL_CONFIGURED_WINDOW
                        && !((mode == AEDChannelUpdater.SportsRetryMode.NEW_EVENTS
                            && row.firstSeenAt() > after)
                        || (mode == AEDChannelUpdater.SportsRetryMode.CHANGED_EVENTS
                            && row.contentChangedAt() > after
                            && row.contentChangedAt() <= through))) continue;
                    if (row.event() != null) selected.add(row);
                }
            }
        }
        // Sorts across leagues by start; the sort is stable, so ties keep league order.
        selected.sort(Comparator.comparingLong(AedEventCandidateRow::startTimeEpoch));
        return selected.stream().map(AedEventCandidateRow::event).toList();
    }

    /**
     * Null mode bypasses both timestamp filters.
     */
    List<BossEvent> allCandidates(List<BossLeague> leagues) {
        return candidates(leagues, null, 0L, Long.MAX_VALUE);
    }

    /**
     * The wrapper's series, city and id stand in for sport uid, league uid and event id, matching
     * keys built in indexRows; returns null when any part is missing or the linked league was
     * never loaded.
     */
    BossEvent linkedEvent(BossEvent wrapper) {
        if (wrapper == null || wrapper.series() == null || wrapper.city() == null || wrapper.id() == null) return null;
        return linkedEventsByExternalKey.get(new ExternalEventKey(wrapper.series(), wrapper.city(), wrapper.id()));
    }

    /**
     * Stale when closed, when the global database, EPG manager or runtime generation changed, or
     * when the dataset's last success moved; then each fingerprinted id is re-resolved against
     * current defaults and compared. AEDs added after capture are not checked.
     */
    boolean isCurrent() {
        if (closed || database != IPTVBoss.getDatabase()
            || epgManager != IPTVBoss.getEpgManger()
            || runtimeGeneration != IPTVBoss.getRuntimeGeneration()
            || datasetCursor != database.getAedDatasetLastSuccessAt()) return false;
        AedDefaultsService.Defaults currentDefaults = AedDefaultsService.loadDefaults(database);
        if (currentDefaults == null) currentDefaults = AedDefaultsService.Defaults.builtIn();
        for (Map.Entry<String, String> entry : fingerprintsByAed.entrySet()) {
            EpgAdvancedDummyChannel current = currentAed(entry.getKey());
            if (current == null || !entry.getValue().equals(configurationFingerprint(
                AedDefaultsService.resolve(current, currentDefaults)))) return false;
        }
        return true;
    }

    long datasetCursor() { return datasetCursor; }
    /**
     * Totals rows across all loaded leagues, linked ones included.
     */
    int candidateCount() {
        return rowsByLeagueAndStart.values().stream()
            .mapToInt(rowsByStart -> rowsByStart.values().stream().mapToInt(List::size).sum()).sum();
    }
    long queryNanos() { return queryNanos; }
    boolean hasFailure() { return failure != null; }

    /**
     * Queries only uids not yet loaded, then follows wrapper events one level into the leagues
     * they link to; rows from linked leagues are not scanned for further links.
     */
    private void ensureEvents(Collection<BossLeague> leagues) {
        LinkedHashSet<String> missing = new LinkedHashSet<>();
        for (BossLeague league : leagues) {
            if (league != null && league.uid() != null && !loadedLeagues.contains(league.uid())) {
                missing.add(league.uid());
            }
        }
        if (missing.isEmpty()) return;
        long queryStarted = System.nanoTime();
        List<AedEventCandidateRow> rows = database.getSportsEventCandidateRowsStrict(List.copyOf(missing));
        // Clamped at zero so the running total never decreases.
        queryNanos += Math.max(0L, System.nanoTime() - queryStarted);
        if (rows == null) rows = List.of();
        // Leagues are marked loaded only after the query returns, so a throwing query leaves them
        // eligible for a retry.
        loadedLeagues.addAll(missing);
        indexRows(rows);

        // Wrapper events are those in the fixed wrapper league constant (compared ignoring case)
        // that carry series, city and id; their city values name the linked leagues to load.
        LinkedHashSet<String> linkedLeagueIds = rows.stream()
            .map(AedEventCandidateRow::event)
            .filter(Objects::nonNull)
            .filter(event -> "s:espn_plus~l:espn_plus".equalsIgnoreCase(event.leagueUid()))
            .filter(event -> event.series() != null && event.city() != null && event.id() != null)
            .map(BossEvent::city)
            .filter(leagueId -> !loadedLeagues.contains(leagueId))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!linkedLeagueIds.isEmpty()) {
            long linkedQueryStarted = System.nanoTime();
            List<AedEventCandidateRow> linkedRows = database.getSportsEventCandidateRowsStrict(List.copyOf(linkedLeagueIds));
            queryNanos += Math.max(0L, System.nanoTime() - linkedQueryStarted);
            loadedLeagues.addAll(linkedLeagueIds);
            if (linkedRows != null) indexRows(linkedRows);
        }
    }

    /**
     * Skips null rows and rows without an event; each event is indexed under both its id and its
     * uid, and putIfAbsent keeps the first event for a key.
     */
    private void indexRows(Collection<AedEventCandidateRow> rows) {
        for (AedEventCandidateRow row : rows) {
            if (row == null || row.event() == null) continue;
            rowsByLeagueAndStart
                .computeIfAbsent(row.leagueUid(), ignored -> new TreeMap<>())
                .computeIfAbsent(row.startTimeEpoch(), ignored -> new ArrayList<>())
                .add(row);
            BossEvent event = row.event();
            if (row.sportUid() != null && row.leagueUid() != null && event.id() != null) {
                linkedEventsByExternalKey.putIfAbsent(
                    new ExternalEventKey(row.sportUid(), row.leagueUid(), event.id()), event);
            }
            if (row.sportUid() != null && row.leagueUid() != null && event.uid() != null) {
                linkedEventsByExternalKey.putIfAbsent(
                    new ExternalEventKey(row.sportUid(), row.leagueUid(), event.uid()), event);
            }
        }
    }

    /**
     * Returns the raw live channel, not resolved against defaults; the first list entry matching
     * either id wins, else a direct lookup is tried.
     */
    private EpgAdvancedDummyChannel currentAed(String id) {
        List<EpgAdvancedDummyChannel> liveAeds = epgManager.getAdvancedDummyChannels();
        if (liveAeds == null) return null;
        for (EpgAdvancedDummyChannel aed : liveAeds) {
            if (Objects.equals(id, aed.getOriginalId()) || Objects.equals(id, aed.getOutputId())) return aed;
        }
        return epgManager.getAdvancedDummyChannel(id);
    }

    private static String id(EpgAdvancedDummyChannel aed) {
        return aed == null ? null : AedFallbackChain.id(aed);
    }

    /**
     * Joins matching settings and output formatting fields with a unit separator so values from
     * adjacent fields are kept apart; null fields become empty, and a null channel gives an empty
     * fingerprint.
     */
    static String configurationFingerprint(EpgAdvancedDummyChannel aed) {
        if (aed == null) return "";
        return String.join("\u001F",
            AedAssignmentService.matchingConfigFingerprint(aed),
            value(aed.getLogo()),
            value(aed.getChannelNameRegex()),
            value(aed.getOutputTitleFormat()),
            value(aed.getOutputDescriptionFormat()),
            value(aed.getNextEventFormat()),
            value(aed.getNextEventDescriptionFormat()),
            value(aed.getAfterEventFormat()),
            value(aed.getCategory()),
            value(aed.getNoEventFormat()),
            value(aed.getOutputTimeZone()),
            value(aed.getOutputTimeFormat()),
            value(aed.getDuration()),
            value(aed.getEntryDuration()),
            Integer.toString(aed.getHoursBack()),
            Integer.toString(aed.getHoursAhead()),
            Integer.toString(aed.getAfterEvent()),
            Integer.toString(aed.getSigningOffCutoffHour()),
            Boolean.toString(aed.isNormalizeOutput()));
    }

    private static String value(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Can be called more than once; captured AEDs stay in memory, but aed refuses lookups once
     * closed, and isCurrent then always reports stale.
     */
    @Override public void close() {
        closed = true;
        leaguesByAed.clear();
        fingerprintsByAed.clear();
        rowsByLeagueAndStart.clear();
        linkedEventsByExternalKey.clear();
        loadedLeagues.clear();
    }

    /**
     * Record equality lets lookups match by value across the three parts.
     */
    private record ExternalEventKey(String sportUid, String leagueUid, String eventId) {}
}

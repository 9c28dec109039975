/*
 * Answers AED resolution queries for one logical operation against a database snapshot of events,
 * channel assignments, leagues and teams, plus loaded defaults and one fixed time anchor. The
 * static loaders build contexts. loadCachedAll keeps one process-wide all-channel instance and
 * hands out copies re-anchored to the current time. Construction indexes AEDs by id, sports events
 * by team, and sports events by external id. resolve first swaps in a persisted assignment's AED,
 * then memoizes AedStateResolver.resolveSnapshot per ResolutionKey. Without a snapshot it defers
 * to the stateless AedStateResolver.resolve.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** Captured, read-only AED settings, events, assignments, and defaults for one logical operation. */
public final class AedResolutionContext {
    /**
     * Read without the lock on the fast path of loadCachedAll and written only under cacheLock;
     * volatile makes a newly stored context visible to those unlocked reads.
     */
    private static volatile AedResolutionContext cachedAll;
    private static final Object cacheLock = new Object();

    /**
     * Null when no database was present at load time; isAvailable reports exactly this.
     */
    private final AedDataSnapshot snapshot;
    private final AedDefaultsService.Defaults defaults;
    /**
     * Instant that hoursBack and hoursAhead measure today-only windows from, which in turn shapes
     * every ResolutionKey.
     */
    private final Instant operationAnchor;
    /**
     * Memo of AedDefaultsService.resolve keyed by the AED object passed in, so key matching
     * follows EpgAdvancedDummyChannel equality.
     */
    private final Map<EpgAdvancedDummyChannel, EpgAdvancedDummyChannel> effectiveAeds = new ConcurrentHashMap<>();
    /**
     * Keyed by each AED's original id and, where that key is still free, its output id; see
     * indexAeds for which entry wins.
     */
    private final Map<String, EpgAdvancedDummyChannel> aedsById;
    private final Map<TeamKey, List<AedEvent>> eventsByTeam;
    private final Map<ExternalEventKey, AedEvent> eventsByExternalId;
    /**
     * Per-context memo of resolved states; it is discarded with the context, so re-anchored copies
     * start empty.
     */
    private final Map<ResolutionKey, AedStateResolver.ResolvedAedState> resolved = new ConcurrentHashMap<>();

    private AedResolutionContext(AedDataSnapshot snapshot, AedDefaultsService.Defaults defaults, Instant operationAnchor) {
        this(snapshot, defaults, operationAnchor, null);
    }

    private AedResolutionContext(AedDataSnapshot snapshot, AedDefaultsService.Defaults defaults,
                                 Instant operationAnchor, Collection<EpgAdvancedDummyChannel> capturedAeds) {
        this.snapshot = snapshot;
        this.defaults = defaults;
        this.operationAnchor = operationAnchor;
        // A null capturedAeds reads the live AED list from the EPG manager; withAnchor passes the
        // existing index values so a re-anchored copy sees the same AED set.
        this.aedsById = capturedAeds == null ? indexAeds() : indexAeds(capturedAeds);
        this.eventsByTeam = indexEventsByTeam(snapshot);
        this.eventsByExternalId = indexEventsByExternalId(snapshot);
    }

    /**
     * The snapshot is limited to the given channels; a missing database yields a context whose
     * isAvailable is false.
     */
    public static AedResolutionContext load(Collection<Channel> channels) {
        AedDataSnapshot snapshot = IPTVBoss.getDatabase() == null
                ? null
                : IPTVBoss.getDatabase().loadAedDataSnapshot(channels);
        return new AedResolutionContext(snapshot, AedDefaultsService.loadDefaults(), Instant.now());
    }

    public static AedResolutionContext loadAll() {
        AedDataSnapshot snapshot = IPTVBoss.getDatabase() == null
                ? null
                : IPTVBoss.getDatabase().loadAedDataSnapshot(null);
        return new AedResolutionContext(snapshot, AedDefaultsService.loadDefaults(), Instant.now());
    }

    /**
     * Captures an all-channel AED context inside one strict database read.
     * A missing snapshot throws instead of yielding an empty context.
     */
    public static AedResolutionContext loadAll(Database database,
                                               Collection<EpgAdvancedDummyChannel> capturedAeds) {
        Objects.requireNonNull(database, "database");
        // The snapshot, defaults and context are all built inside readStrict, so the exception for
        // a missing snapshot escapes through that call.
        return database.readStrict(() -> {
            AedDataSnapshot snapshot = database.loadAedDataSnapshot(null);
            if (snapshot == null) {
                throw new IllegalStateException("AED snapshot was unavailable");
            }
            return new AedResolutionContext(snapshot, AedDefaultsService.loadDefaults(database),
                    Instant.now(), capturedAeds);
        });
    }

    /**
     * Returns the cached all-AED context re-anchored to the current time,
     * loading it again when no available context is cached.
     */
    public static AedResolutionContext loadCachedAll() {
        // Double-checked locking: the unlocked read serves the common case, and the value is read
        // again under the lock because another thread may have reloaded meanwhile.
        AedResolutionContext current = cachedAll;
        if (current != null && current.isAvailable()) {
            return current.withAnchor(Instant.now());
        }
        synchronized (cacheLock) {
            current = cachedAll;
            if (current == null || !current.isAvailable()) {
                // loadAll can return an unavailable context when there is no database; it is
                // stored anyway, but the isAvailable checks make the next call load again.
                current = loadAll();
                cachedAll = current;
            }
            // The cached instance itself is never returned unless the clock reads the same
            // instant, so its memo caches are not shared between callers.
            return current.withAnchor(Instant.now());
        }
    }

    /**
     * Forces the next loadCachedAll call to load a fresh snapshot.
     */
    public static void invalidateCache() {
        synchronized (cacheLock) {
            cachedAll = null;
        }
    }

    /** Returns whether the database snapshot was loaded. */
    public boolean isAvailable() {
        return snapshot != null;
    }

    /** Returns the time anchor this context resolves against. */
    public Instant capturedAt() {
        return operationAnchor;
    }

    /** Returns a context over the same snapshot with the given anchor, or this one if the anchor is unchanged. */
    public AedResolutionContext withAnchor(Instant anchor) {
        // A null anchor means the current time.
        Instant effectiveAnchor = anchor == null ? Instant.now() : anchor;
        if (effectiveAnchor.equals(operationAnchor)) {
            return this;
        }
        // The new context starts with empty defaults and resolution caches.
        return new AedResolutionContext(snapshot, defaults, effectiveAnchor, aedsById.values());
    }

    /** Resolves state for a channel without a channel-name prefix. */
    public AedStateResolver.ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel aed, LayoutGroup group) {
        return resolve(channel, aed, group, null);
    }

    /**
     * Resolves one channel with the given M3U channel-name prefix; results are
     * cached per channel, AED, window and prefix.
     */
    public AedStateResolver.ResolvedAedState resolve(Channel channel, EpgAdvancedDummyChannel aed, LayoutGroup group,
                                                     String channelNamePrefix) {
        // Without a snapshot no assignment can apply and nothing is memoized.
        if (!isAvailable()) {
            return AedStateResolver.resolve(channel, aed, group, channelNamePrefix);
        }
        AedChannelAssignment assignment = assignment(channel);
        EpgAdvancedDummyChannel effectiveAed = effectiveAed(assignment, aed);
        // The key is built from the effective AED, not the requested one, so two requests that map
        // to the same assigned AED share one entry; the hour window in the key comes from the
        // anchor.
        ResolutionKey key = ResolutionKey.from(channel, effectiveAed, group, this, channelNamePrefix);
        return resolved.computeIfAbsent(key, ignored ->
                AedStateResolver.resolveSnapshot(this, channel, effectiveAed, group, assignment, channelNamePrefix));
    }

    /** Returns the AED merged with this context's defaults, cached per AED. */
    EpgAdvancedDummyChannel resolveDefaults(EpgAdvancedDummyChannel aed) {
        // Null returns null directly, because ConcurrentHashMap does not accept null keys.
        return aed == null ? null : effectiveAeds.computeIfAbsent(aed,
                channel -> AedDefaultsService.resolve(channel, defaults));
    }

    public EpgAdvancedDummyChannel resolveAedDefaults(EpgAdvancedDummyChannel aed) {
        return resolveDefaults(aed);
    }

    public EpgAdvancedDummyChannel resolveEffectiveAed(Channel channel, EpgAdvancedDummyChannel requestedAed) {
        return isAvailable() ? effectiveAed(assignment(channel), requestedAed) : resolveDefaults(requestedAed);
    }

    public String resolveTitleOutputFormat(EpgAdvancedDummyChannel aed) {
        // Sports-based text formats apply to any non-null AED that is not regex based; this rule
        // is shared by the four format methods here.
        return AedDefaultsService.resolveTitleOutputFormat(aed, defaults, usesSportsBasedTextFormats(aed));
    }

    public String resolveDescriptionOutputFormat(EpgAdvancedDummyChannel aed) {
        return AedDefaultsService.resolveDescriptionOutputFormat(aed, defaults, usesSportsBasedTextFormats(aed));
    }

    public String resolveNextEventTitleFormat(EpgAdvancedDummyChannel aed) {
        return AedDefaultsService.resolveNextEventTitleFormat(aed, defaults, usesSportsBasedTextFormats(aed));
    }

    public String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel aed, BossLeague league, BossEvent nextEvent) {
        return AedDefaultsService.resolveNextEventDescriptionFormat(aed, defaults, usesSportsBasedTextFormats(aed),
                league, nextEvent);
    }

    /**
     * A persisted assignment overrides the requested AED only when the requested id matches either
     * the assignment's requested or effective id. Example: an assignment from A to B turns a
     * request for A or B into B, while a request for C stays C. If B is not in aedsById, the
     * request for A falls back to A, and either result gets defaults applied.
     */
    private EpgAdvancedDummyChannel effectiveAed(AedChannelAssignment assignment, EpgAdvancedDummyChannel requestedAed) {
        // A null requested AED gives a null id, which Objects.equals treats as matching an
        // assignment whose requested id is also null.
        String requestedAedId = requestedAed == null ? null : AedFallbackChain.id(requestedAed);
        boolean resolvesPersistedAssignment = assignment != null && assignment.effectiveAedId() != null
                && (Objects.equals(requestedAedId, assignment.requestedAedId())
                || Objects.equals(requestedAedId, assignment.effectiveAedId()));
        if (resolvesPersistedAssignment) {
            EpgAdvancedDummyChannel assignedAed = aedsById.get(assignment.effectiveAedId());
            if (assignedAed != null) {
                return resolveDefaults(assignedAed);
            }
        }
        return resolveDefaults(requestedAed);
    }

    public EpgAdvancedDummyChannel aed(String id) {
        return id == null ? null : aedsById.get(id);
    }

    public AedChannelAssignment assignment(Channel channel) {
        // AedChannelKey.from can yield null, and such channels have no assignment.
        AedChannelKey key = AedChannelKey.from(channel);
        return key == null ? null : snapshot.assignments().get(key);
    }

    public AedEvent event(String eventKey) {
        return eventKey == null ? null : snapshot.events().get(eventKey);
    }

    /**
     * The wrapper's series and city fill the sport and league slots of the lookup key, so a match
     * needs them to equal an indexed event's sportUid and leagueUid.
     */
    public AedEvent linkedEvent(AedEvent wrapper) {
        if (wrapper == null) return null;
        return eventsByExternalId.get(new ExternalEventKey(wrapper.series(), wrapper.city(), wrapper.providerEventId()));
    }

    public BossEvent linkedBossEvent(BossEvent wrapper) {
        if (wrapper == null) return null;
        // The wrapper's id can match either an indexed providerEventId or a providerUid.
        AedEvent linked = eventsByExternalId.get(new ExternalEventKey(wrapper.series(), wrapper.city(), wrapper.id()));
        return linked == null ? null : linked.toBossEvent();
    }

    /**
     * A null team gives an empty list. With a league the presorted list is returned as is. Without
     * one, the team's lists from every league are merged, duplicates are dropped by equals, and
     * the result is sorted by start time.
     */
    public List<AedEvent> eventsForTeam(String leagueUid, String teamUid) {
        if (teamUid == null) {
            return List.of();
        }
        if (leagueUid != null) {
            return eventsByTeam.getOrDefault(new TeamKey(leagueUid, teamUid), List.of());
        }
        return eventsByTeam.entrySet().stream()
                .filter(entry -> Objects.equals(teamUid, entry.getKey().teamUid()))
                .flatMap(entry -> entry.getValue().stream())
                .distinct()
                .sorted(Comparator.comparingLong(AedEvent::startTimeEpoch))
                .toList();
    }

    /**
     * Builds a new BossLeague holding a copied team list and an empty second list, so callers can
     * change them without touching the snapshot. Unlike getLeague, this does not check
     * isAvailable.
     */
    BossLeague league(String leagueUid) {
        BossLeague league = leagueUid == null ? null : snapshot.leagues().get(leagueUid);
        if (league == null) {
            return null;
        }
        return new BossLeague(league.uid(), league.sportUid(), league.name(), league.displayName(),
                league.abbreviation(), league.shortName(),
                new ArrayList<>(snapshot.teamsByLeague().getOrDefault(leagueUid, List.of())),
                new ArrayList<>());
    }

    public BossLeague getLeague(String leagueUid) {
        return isAvailable() ? league(leagueUid) : null;
    }

    /**
     * Unknown uids are dropped, and the order follows the input collection.
     */
    public List<BossLeague> leagues(Collection<String> leagueUids) {
        if (!isAvailable() || leagueUids == null) {
            return List.of();
        }
        return leagueUids.stream()
                .map(this::league)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Linear scan of the league's teams that returns the first uid match, or null.
     */
    BossTeam team(String leagueUid, String teamUid) {
        return snapshot.teamsByLeague().getOrDefault(leagueUid, List.of()).stream()
                .filter(team -> Objects.equals(team.uid(), teamUid))
                .findFirst()
                .orElse(null);
    }

    /**
     * Negative settings clamp to 0. For today-only groups the value is capped at the whole hours
     * elapsed since local midnight in the AED's output zone. Example: at 14:45, (14*60+45)/60 =
     * 885/60 = 14, so a configured 24 becomes 14.
     */
    int hoursBack(EpgAdvancedDummyChannel aed, LayoutGroup group) {
        int configuredHoursBack = Math.max(0, aed.getHoursBack());
        if (group != null && group.isOnlyTodaysEvents()) {
            ZonedDateTime now = ZonedDateTime.ofInstant(capturedAt(), ZoneId.of(aed.getOutputTimeZone()));
            int hoursBackToStartOfDay = (now.getHour() * 60 + now.getMinute()) / 60;
            return Math.min(configuredHoursBack, hoursBackToStartOfDay);
        }
        return configuredHoursBack;
    }

    /**
     * For today-only groups the value is capped at the hours left until the next local midnight,
     * rounded up. Example: at 14:45, 555 minutes gives ceil(9.25) = 10, so a configured 12 becomes
     * 10 and a configured 6 stays 6. Duration.between follows the zone's actual day length.
     */
    int hoursAhead(EpgAdvancedDummyChannel aed, LayoutGroup group) {
        int configuredHoursAhead = Math.max(0, aed.getHoursAhead());
        if (group != null && group.isOnlyTodaysEvents()) {
            ZonedDateTime now = ZonedDateTime.ofInstant(capturedAt(), ZoneId.of(aed.getOutputTimeZone()));
            long minutes = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(now.getZone())).toMinutes();
            return Math.min(configuredHoursAhead, (int) Math.ceil(minutes / 60.0));
        }
        return configuredHoursAhead;
    }

    private static boolean usesSportsBasedTextFormats(EpgAdvancedDummyChannel aed) {
        return aed != null && !aed.isRegexBased();
    }

    /**
     * Only SPORTS_DATA events with a league are indexed, each under its home and away team. Each
     * list is sorted by start time, and both the lists and the map are unmodifiable.
     */
    private static Map<TeamKey, List<AedEvent>> indexEventsByTeam(AedDataSnapshot snapshot) {
        if (snapshot == null) {
            return Map.of();
        }
        Map<TeamKey, List<AedEvent>> index = new HashMap<>();
        for (AedEvent event : snapshot.events().values()) {
            if (event.origin() != AedEvent.Origin.SPORTS_DATA || event.leagueUid() == null) {
                continue;
            }
            addTeamEvent(index, event.leagueUid(), event.homeTeam(), event);
            // When home and away are the same team, the event is filed once so that team's list
            // does not repeat it.
            if (!Objects.equals(event.homeTeam(), event.awayTeam())) {
                addTeamEvent(index, event.leagueUid(), event.awayTeam(), event);
            }
        }
        return index.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey,
                entry -> entry.getValue().stream().sorted(Comparator.comparingLong(AedEvent::startTimeEpoch)).toList()));
    }

    /**
     * With no EPG manager the context has no AEDs, so aed() and assignment overrides find nothing.
     */
    private static Map<String, EpgAdvancedDummyChannel> indexAeds() {
        if (IPTVBoss.getEpgManger() == null) {
            return Map.of();
        }
        return indexAeds(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
    }

    private static Map<String, EpgAdvancedDummyChannel> indexAeds(Collection<EpgAdvancedDummyChannel> channels) {
        Map<String, EpgAdvancedDummyChannel> index = new HashMap<>();
        if (channels == null) {
            return Map.of();
        }
        // Original ids use put and output ids use putIfAbsent, so an original id always wins.
        // Example: if AED X has output id 5 and AED Y has original id 5, then 5 maps to Y in
        // either iteration order.
        for (EpgAdvancedDummyChannel channel : channels) {
            if (channel.getOriginalId() != null) {
                index.put(channel.getOriginalId(), channel);
            }
            if (channel.getOutputId() != null) {
                index.putIfAbsent(channel.getOutputId(), channel);
            }
        }
        return Map.copyOf(index);
    }

    private static Map<ExternalEventKey, AedEvent> indexEventsByExternalId(AedDataSnapshot snapshot) {
        if (snapshot == null) {
            return Map.of();
        }
        Map<ExternalEventKey, AedEvent> result = new HashMap<>();
        for (AedEvent event : snapshot.events().values()) {
            // An event needs a sport, a league and a provider event id to be reachable through
            // linkedEvent or linkedBossEvent.
            if (event.origin() != AedEvent.Origin.SPORTS_DATA || event.sportUid() == null
                    || event.leagueUid() == null || event.providerEventId() == null) {
                continue;
            }
            // A later event with the same key replaces the earlier one, while a providerUid key
            // only fills a slot no other entry has taken.
            result.put(new ExternalEventKey(event.sportUid(), event.leagueUid(), event.providerEventId()), event);
            if (event.providerUid() != null) {
                result.putIfAbsent(new ExternalEventKey(event.sportUid(), event.leagueUid(), event.providerUid()), event);
            }
        }
        return Map.copyOf(result);
    }

    private static void addTeamEvent(Map<TeamKey, List<AedEvent>> index, String leagueUid, String teamUid, AedEvent event) {
        if (teamUid != null) {
            index.computeIfAbsent(new TeamKey(leagueUid, teamUid), ignored -> new ArrayList<>()).add(event);
        }
    }

    private record TeamKey(String leagueUid, String teamUid) {}
    private record ExternalEventKey(String sportUid, String leagueUid, String eventId) {}

    /**
     * Memo key holding every input that changes a resolution: the channel, the effective AED, the
     * hour window, duration, the group flags and the prefix.
     */
    private record ResolutionKey(AedChannelKey channel, String aedId, int hoursBack, int hoursAhead,
                                 String duration, boolean onlyToday, boolean teamAsEvent,
                                 String channelNamePrefix) {
        static ResolutionKey from(Channel channel, EpgAdvancedDummyChannel effective,
                                  LayoutGroup group, AedResolutionContext context,
                                  String channelNamePrefix) {
            // A null effective AED gives a null id, a zero window and a null duration. A null
            // prefix becomes "", so a null prefix and an empty one share one entry.
            return new ResolutionKey(AedChannelKey.from(channel),
                    effective == null ? null : effective.getOriginalId(),
                    effective == null ? 0 : context.hoursBack(effective, group),
                    effective == null ? 0 : context.hoursAhead(effective, group),
                    effective != null && effective.getDuration() != null ? effective.getDuration().name() : null,
                    group != null && group.isOnlyTodaysEvents(),
                    group != null && group.isTreatTeamChannelsAsEvents(),
                    channelNamePrefix == null ? "" : channelNamePrefix);
        }
    }
}

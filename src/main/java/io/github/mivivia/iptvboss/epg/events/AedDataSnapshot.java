/*
 * Point-in-time bundle of assignments, events, leagues and per-league team lists. The constructor
 * copies every map, so later changes to the caller's collections do not show through.
 */
package io.github.mivivia.iptvboss.epg.events;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record AedDataSnapshot(
        Instant capturedAt,
        Map<AedChannelKey, AedChannelAssignment> assignments,
        Map<String, AedEvent> events,
        Map<String, BossLeague> leagues,
        Map<String, List<BossTeam>> teamsByLeague) {

    public AedDataSnapshot {
        assignments = Map.copyOf(assignments);
        events = Map.copyOf(events);
        leagues = Map.copyOf(leagues);
        // Each team list is copied as well, so the nested lists are also unmodifiable.
        teamsByLeague = teamsByLeague.entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue())));
    }
}

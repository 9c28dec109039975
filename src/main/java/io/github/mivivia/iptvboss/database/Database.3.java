package io.github.mivivia.iptvboss.database;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.sources.Channel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Database {

    public enum AedRefreshRequestMutationResult {
        APPLIED,
        NOT_CURRENT,
        FAILED
    }

    private final Object aedPersistenceLock = new Object();

    // Sports events support
    private List<BossEvent> getSportsEventsAfter(List<String> leagueUids, long firstSeenAfter, long through, boolean changed) {
        ArrayList<String> ids = normalizeBossIds(leagueUids);
        if (ids.isEmpty()) {
            return List.of();
        }

        ArrayList<BossEvent> events = new ArrayList<>();
        String field = changed ? "content_changed_at" : "first_seen_at";
        String sql = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, "
                + "summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, "
                + "away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND " + field + " > ? AND " + field
                + " <= ? AND league_uid IN (" + getBossIdPlaceholders(ids.size()) + ") ORDER BY start_time_epoch";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, firstSeenAfter);
            pstmt.setLong(2, through);
            int index = 3;
            for (String id : ids) {
                pstmt.setString(index++, id);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    events.add(mapBossEvent(rs));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return events;
    }

    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        ArrayList<String> normalizedLeagueUids = normalizeBossIds(leagueUids);
        if (normalizedLeagueUids.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<BossEvent> results = new ArrayList<>();
        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND league_uid IN ("
                + getBossIdPlaceholders(normalizedLeagueUids.size())
                + ") AND (home_team_uid = ? OR away_team_uid = ?) ORDER BY start_time_epoch";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            int parameterIndex = setBossIdParameters(preparedStatement, normalizedLeagueUids);
            preparedStatement.setString(parameterIndex++, teamUid);
            preparedStatement.setString(parameterIndex, teamUid);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return results;
    }

    public BossEvent getBossEventByUid(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND uid = ?";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, uid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }

    public BossEvent getBossEventByExternalId(String sportId, String leagueId, String eventId) {
        if (sportId == null || sportId.isEmpty() || leagueId == null || leagueId.isEmpty() || eventId == null || eventId.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND sport_uid = ? AND league_uid = ? AND id = ?";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportId);
            preparedStatement.setString(2, leagueId);
            preparedStatement.setString(3, eventId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }

    public AedEvent getAedEventByKey(String eventKey) {
        if (eventKey == null || eventKey.isBlank()) return null;
        String sql = "SELECT * FROM AED_EVENTS WHERE event_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, eventKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedEvent(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent getSportsAedEventByUid(String sportsUid) {
        return sportsUid == null || sportsUid.isBlank() ? null : getAedEventByKey(sportsEventKey(sportsUid));
    }

    public AedChannelAssignment getAedAssignment(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_CHANNEL_ASSIGNMENTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedAssignment(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent findReusableSportsEvent(String matchedLookupName,
                                            String fingerprint,
                                            List<String> leagueUids,
                                            long minStart,
                                            long maxStart) {
        if (matchedLookupName == null || matchedLookupName.isBlank() ||
                fingerprint == null || fingerprint.isBlank()) {
            return null;
        }
        ArrayList<String> ids = normalizeBossIds(leagueUids);
        if (ids.isEmpty()) {
            return null;
        }

        String placeholders = getBossIdPlaceholders(ids.size());
        String sql = "SELECT e.* FROM AED_CHANNEL_ASSIGNMENTS a "
                + "JOIN AED_EVENTS e ON e.event_key = a.event_key "
                + "WHERE a.matched_lookup_name = ? AND a.matching_config_fingerprint = ? "
                + "AND a.outcome = 'EVENT' AND a.refresh_requested = FALSE "
                + "AND e.origin = 'SPORTS_DATA' AND e.league_uid IN (" + placeholders + ") "
                + "AND e.start_time_epoch BETWEEN ? AND ? "
                + "ORDER BY a.scanned_at DESC LIMIT 1";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, matchedLookupName);
            ps.setString(i++, fingerprint);
            for (String id : ids) {
                ps.setString(i++, id);
            }
            ps.setLong(i++, minStart);
            ps.setLong(i, maxStart);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedEvent(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedRefreshRequest getAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedRefreshRequest(rs) : null;
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    public AedRefreshRequest getAedRefreshRequestStrict(Channel channel) {
        return readStrict(() -> getAedRefreshRequest(channel));
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequests() {
        List<AedRefreshRequest> requests = new ArrayList<>();
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS WHERE request_state = 'PENDING' ORDER BY requested_at";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                requests.add(mapAedRefreshRequest(rs));
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(requests);
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequestsStrict() {
        return readStrict(this::getPendingAedRefreshRequests);
    }

    public boolean saveAedRefreshRequest(AedRefreshRequest request) {
        if (request == null) return false;
        String sql = "MERGE INTO AED_REFRESH_REQUESTS"
                + " (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) "
                + "KEY(source_id, channel_type, channel_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, request.sourceId());
            ps.setString(2, request.channelType());
            ps.setString(3, request.channelKey());
            ps.setString(4, request.channelCuid());
            ps.setString(5, request.requestedAedId());
            ps.setString(6, request.reason().name());
            ps.setString(7, request.scope().name());
            ps.setLong(8, request.firstSeenAfter());
            ps.setLong(9, request.requestedAt());
            ps.setString(10, request.runId());
            ps.setInt(11, request.attemptCount());
            ps.setLong(12, request.lastAttemptAt());
            ps.setString(13, request.lastError());
            ps.setLong(14, request.firstNoMatchAt());
            ps.setString(15, request.state().name());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    public AedRefreshRequestMutationResult insertAedRefreshRequestIfAbsent(AedRefreshRequest request) {
        if (request == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            String sql = "INSERT INTO AED_REFRESH_REQUESTS"
                    + " (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                    + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                    + "first_no_match_at, request_state) "
                    + "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM AED_REFRESH_REQUESTS"
                    + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?)";
            try (Connection c = getConnection();
                 PreparedStatement ps = c.prepareStatement(sql)) {
                int parameter = setRequestIdentity(ps, request, 1);
                parameter = setRequestValues(ps, request, parameter);
                parameter = setRequestIdentity(ps, request, parameter);
                int inserted = ps.executeUpdate();
                return inserted == 1
                        ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public void deleteAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return;
        String sql = "DELETE FROM AED_REFRESH_REQUESTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            ps.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void deleteAedRefreshRequest(int sourceId, String channelType, String channelKey) {
        String sql = "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, sourceId);
            ps.setString(2, channelType);
            ps.setString(3, channelKey);
            ps.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public AedDataSnapshot loadAedDataSnapshot(Collection<Channel> channels) {
        boolean all = channels == null;
        Set<AedChannelKey> requested = new HashSet<>();
        if (channels != null) {
            for (Channel channel : channels) {
                AedChannelKey key = AedChannelKey.from(channel);
                if (key != null) requested.add(key);
            }
        }

        LinkedHashMap<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
        LinkedHashMap<String, AedEvent> events = new LinkedHashMap<>();
        LinkedHashMap<String, BossLeague> leagues = new LinkedHashMap<>();
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        Instant capturedAt = Instant.now();

        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM AED_CHANNEL_ASSIGNMENTS");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    AedChannelAssignment assignment = mapAedAssignment(rs);
                    AedChannelKey key = AedChannelKey.from(assignment);
                    if (all || requested.contains(key)) assignments.put(key, assignment);
                }
            }

            Set<String> directEventKeys = assignments.values().stream()
                    .map(AedChannelAssignment::eventKey)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> teamLeagueUids = assignments.values().stream()
                .filter(a -> a.outcome() == AedChannelAssignment.Outcome.TEAM)
                .map(AedChannelAssignment::teamLeagueUid)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
            List<String> predicates = new ArrayList<>();
            if (!directEventKeys.isEmpty()) predicates.add("event_key IN (" + getBossIdPlaceholders(directEventKeys.size()) + ")");
            if (!teamLeagueUids.isEmpty()) predicates.add("(origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(teamLeagueUids.size()) + "))");
            if (!predicates.isEmpty()) {
                String sql = "SELECT * FROM AED_EVENTS WHERE " + String.join(" OR ", predicates);
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    int index = 1;
                    for (String key : directEventKeys) ps.setString(index++, key);
                    for (String league : teamLeagueUids) ps.setString(index++, league);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            AedEvent event = mapAedEvent(rs);
                            events.put(event.eventKey(), event);
                        }
                    }
                }
            }

            List<AedEvent> espnWrapperEvents = events.values().stream()
                    .filter(e -> "s:espn_plus~l:espn_plus".equalsIgnoreCase(e.leagueUid()))
                    .filter(e -> e.series() != null && e.city() != null && e.providerEventId() != null)
                    .toList();
            if (!espnWrapperEvents.isEmpty()) {
                String sql = "SELECT * FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                        + String.join(" OR ", Collections.nCopies(espnWrapperEvents.size(),
                        "(sport_uid = ? AND league_uid = ? AND (id = ? OR uid = ?))"));
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    int index = 1;
                    for (AedEvent event : espnWrapperEvents) {
                        ps.setString(index++, event.series());
                        ps.setString(index++, event.city());
                        ps.setString(index++, event.providerEventId());
                        ps.setString(index++, event.providerEventId());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            AedEvent event = mapAedEvent(rs);
                            events.put(event.eventKey(), event);
                        }
                    }
                }
            }

            Set<String> leagueUids = events.values().stream()
                    .map(AedEvent::leagueUid)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!leagueUids.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM "
                                + "BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(leagueUids.size()) + ")")) {
                    setBossIdParameters(ps, new ArrayList<>(leagueUids));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            BossLeague league = new BossLeague(rs.getString("uid"), rs.getString("sport_uid"),
                                    rs.getString("name"), rs.getString("display_name"), rs.getString("abbreviation"),
                                    rs.getString("short_name"), new ArrayList<>(), new ArrayList<>());
                            leagues.put(league.uid(), league);
                        }
                    }
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                                + "location, boss_logo, record FROM BOSS_TEAMS WHERE league_uid IN ("
                                + getBossIdPlaceholders(leagueUids.size()) + ")")) {
                    setBossIdParameters(ps, new ArrayList<>(leagueUids));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            BossTeam team = mapBossTeam(rs);
                            teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                        }
                    }
                }
            }
            c.commit();
            return new AedDataSnapshot(capturedAt, assignments, events, leagues, teamsByLeague);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    public enum AedAssignmentSaveResult {
        SAVED,
        STALE_EVENT,
        FAILED
    }

}

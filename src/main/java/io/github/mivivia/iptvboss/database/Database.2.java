package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database {

    private final Object aedPersistenceLock = new Object();

    private record EventContentVersion(String fingerprint, long changedAt) {}

    public void updateChannelsTablesSchema() {
        ArrayList<Source> sources = getSources();
        for (Source source : sources) {
            String tableName = "CHANNELS" + source.getSourceId();
            updateTable(tableName, "aedneedsrefresh", "BOOLEAN", "false");
            updateTable(tableName, "aedNumber", "INTEGER", "-1");
            updateTable(tableName, "staleeventname", "BOOLEAN", "false");
            updateTable(tableName, "sxmtype", "VARCHAR", null);
            updateTable(tableName, "aedlookupchannelname", "VARCHAR", null);
            updateTable(tableName, "lastaedregexexplicitdate", "BOOLEAN", "false");
        }
    }

    public void createBossSportsTables() {
        try (Connection con = getConnection(); Statement stmt = con.createStatement()) {
            con.setAutoCommit(false);
            ensureBossSportsTables(con, stmt);
            ensureAedAssignmentTables(stmt);
            con.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createBossSportsIndexes() {
        try (Connection con = getConnection(); Statement stmt = con.createStatement()) {
            con.setAutoCommit(false);
            ensureBossSportsIndexes(stmt);
            con.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean clearBossSportsData() {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            ensureBossSportsSchema(con);
            clearBossSportsData(con);
            con.commit();
            AedResolutionContext.invalidateCache();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    public boolean cleanupExpiredAedEvents() {
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                ensureBossSportsSchema(con);
                expireAedEvents(con, System.currentTimeMillis());
                con.commit();
                return true;
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    public boolean refreshBossSportsData(List<BossSport> sports) {
        if (sports == null || sports.isEmpty()) {
            return false;
        }
        // Up to three attempts; only retryable write errors are retried
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                boolean refreshed = replaceBossSportsDataOnce(sports);
                if (refreshed && IPTVBoss.getMatcherService() != null) {
                    IPTVBoss.getMatcherService().clearTeamCache();
                }
                return refreshed;
            } catch (SQLException e) {
                if (isRetryableBossSportsWriteError(e) && attempt != 3) {
                    sleepBeforeBossSportsRetry();
                    continue;
                }
                errorHandler(e);
                return false;
            }
        }
        return false;
    }

    @Deprecated
    public boolean replaceBossSportsData(List<BossSport> sports) {
        return refreshBossSportsData(sports);
    }

    private boolean replaceBossSportsDataOnce(List<BossSport> sports) throws SQLException {
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    ensureBossSportsSchema(con);
                    long refreshTime = Math.max(System.currentTimeMillis(), getAedDatasetLastSuccessAt() + 1);
                    try (PreparedStatement sportStatement = con.prepareStatement(
                            "MERGE INTO BOSS_SPORTS (uid, name) KEY(uid) VALUES (?, ?)");
                         PreparedStatement leagueStatement = con.prepareStatement(
                            "MERGE INTO BOSS_LEAGUES (uid, sport_uid, name, display_name, abbreviation, short_name) KEY(uid) VALUES (?, ?, ?, ?, ?, ?)");
                         PreparedStatement teamStatement = con.prepareStatement(
                            "MERGE INTO BOSS_TEAMS (uid, sport_uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record) KEY(uid, league_uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                         PreparedStatement eventStatement = con.prepareStatement(
                            "MERGE INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, first_seen_at, last_seen_refresh, updated_at, content_fingerprint, content_changed_at) KEY(event_key) VALUES (?, 'SPORTS_DATA', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false, null, ?, ?, ?, ?, ?)")) {
                        Map<String, Long> existingEventFirstSeen = loadSportsEventFirstSeen(con);
                        Map<String, EventContentVersion> existingContent = loadSportsEventContentVersions(con);
                        HashSet<String> insertedSportUids = new HashSet<>();
                        HashSet<String> insertedLeagueUids = new HashSet<>();
                        HashSet<String> insertedTeamKeys = new HashSet<>();
                        HashSet<String> insertedEventUids = new HashSet<>();
                        for (BossSport sport : sports) {
                            if (sport == null || sport.uid() == null || sport.uid().isEmpty()) {
                                continue;
                            }
                            if (insertedSportUids.add(sport.uid())) {
                                insertBossSport(sportStatement, sport);
                            }
                            if (sport.leagues() == null || sport.leagues().isEmpty()) {
                                continue;
                            }
                            for (BossLeague league : sport.leagues()) {
                                if (league == null || league.uid() == null || league.uid().isEmpty()) {
                                    continue;
                                }
                                String sportUid = getLeagueSportUid(sport, league);
                                if (insertedLeagueUids.add(league.uid())) {
                                    insertBossLeague(leagueStatement, sportUid, league);
                                }
                                if (league.teams() != null) {
                                    for (BossTeam team : league.teams()) {
                                        if (team == null || team.uid() == null || team.uid().isEmpty()) {
                                            continue;
                                        }
                                        String teamKey = getBossTeamKey(team.uid(), league.uid());
                                        if (insertedTeamKeys.add(teamKey)) {
                                            insertBossTeam(teamStatement, sportUid, league.uid(), team);
                                        }
                                    }
                                }
                                if (league.events() != null) {
                                    for (BossEvent event : league.events()) {
                                        if (event == null || event.uid() == null || event.uid().isEmpty()) {
                                            continue;
                                        }
                                        if (insertedEventUids.add(event.uid())) {
                                            insertBossEvent(eventStatement, sportUid, league.uid(), event,
                                                    existingEventFirstSeen.getOrDefault(sportsEventKey(event.uid()), refreshTime), refreshTime,
                                                    existingContent.get(sportsEventKey(event.uid())));
                                        }
                                    }
                                }
                            }
                        }
                        sportStatement.executeBatch();
                        leagueStatement.executeBatch();
                        teamStatement.executeBatch();
                        eventStatement.executeBatch();
                    }
                    expireAedEvents(con, System.currentTimeMillis());
                    updateAedDatasetState(con, refreshTime);
                    con.commit();
                    AedResolutionContext.invalidateCache();
                    return true;
                } catch (SQLException e) {
                    rollbackQuietly(con);
                    throw e;
                }
            }
        }
    }

    public List<BossSport> getBossSports() {
        ArrayList<BossSport> sports = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, name ");
        queryBuilder.append("FROM BOSS_SPORTS ");
        queryBuilder.append("ORDER BY name");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString());
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                sports.add(new BossSport(resultSet.getString("uid"), resultSet.getString("name"), new ArrayList<>()));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return sports;
    }

    public BossSport getBossSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return null;
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, name ");
        queryBuilder.append("FROM BOSS_SPORTS ");
        queryBuilder.append("WHERE uid = ?");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, sportUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return new BossSport(resultSet.getString("uid"), resultSet.getString("name"), getBossLeaguesForSport(sportUid));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossLeague> leagues = new ArrayList<>();
        ArrayList<String> leagueIds = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, sport_uid, name, display_name, abbreviation, short_name ");
        queryBuilder.append("FROM BOSS_LEAGUES ");
        queryBuilder.append("WHERE sport_uid = ? ");
        queryBuilder.append("ORDER BY name");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, sportUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    leagueIds.add(resultSet.getString("uid"));
                    leagues.add(new BossLeague(resultSet.getString("uid"), resultSet.getString("sport_uid"), resultSet.getString("name"), resultSet.getString("display_name"), resultSet.getString("abbreviation"), resultSet.getString("short_name"), new ArrayList<>(), new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }
        Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(leagueIds);
        return populateLeagueTeams(leagues, teamsByLeague);
    }

    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashMap<String, BossLeague> leaguesById = new LinkedHashMap<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, sport_uid, name, display_name, abbreviation, short_name ");
        queryBuilder.append("FROM BOSS_LEAGUES ");
        queryBuilder.append("WHERE uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(")");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    leaguesById.put(resultSet.getString("uid"), new BossLeague(resultSet.getString("uid"), resultSet.getString("sport_uid"), resultSet.getString("name"), resultSet.getString("display_name"), resultSet.getString("abbreviation"), resultSet.getString("short_name"), new ArrayList<>(), new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }
        Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(orderedLeagueUids);
        ArrayList<BossLeague> leagues = new ArrayList<>();
        for (String leagueUid : orderedLeagueUids) {
            BossLeague league = leaguesById.get(leagueUid);
            if (league != null) {
                leagues.add(copyLeagueWithTeams(league, teamsByLeague.getOrDefault(leagueUid, new ArrayList<>())));
            }
        }
        return leagues;
    }

    public List<BossLeague> getBossLeaguesByIdsStrict(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return List.of();
        }
        try (Connection con = getConnection()) {
            LinkedHashMap<String, BossLeague> leaguesById = new LinkedHashMap<>();
            String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name " +
                    "FROM BOSS_LEAGUES " +
                    "WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
            try (PreparedStatement statement = con.prepareStatement(query)) {
                setBossIdParameters(statement, orderedLeagueUids);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        leaguesById.put(resultSet.getString("uid"), new BossLeague(
                                resultSet.getString("uid"),
                                resultSet.getString("sport_uid"),
                                resultSet.getString("name"),
                                resultSet.getString("display_name"),
                                resultSet.getString("abbreviation"),
                                resultSet.getString("short_name"),
                                new ArrayList<>(),
                                new ArrayList<>()));
                    }
                }
            }
            Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(orderedLeagueUids);
            ArrayList<BossLeague> leagues = new ArrayList<>();
            for (String leagueUid : orderedLeagueUids) {
                BossLeague league = leaguesById.get(leagueUid);
                if (league != null) {
                    leagues.add(copyLeagueWithTeams(league, teamsByLeague.getOrDefault(leagueUid, new ArrayList<>())));
                }
            }
            return List.copyOf(leagues);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return List.of();
        }
    }

    public BossLeague getBossLeague(String leagueUid) {
        List<BossLeague> leagues = getBossLeaguesByIds(List.of(leagueUid));
        return leagues.isEmpty() ? null : leagues.getFirst();
    }

    public BossTeam getBossTeam(String leagueUid, String teamUid) {
        if (leagueUid == null || leagueUid.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return null;
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record ");
        queryBuilder.append("FROM BOSS_TEAMS ");
        queryBuilder.append("WHERE league_uid = ? AND uid = ?");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, leagueUid);
            preparedStatement.setString(2, teamUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossTeam(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis, long windowEndEpochMillis) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds ");
        queryBuilder.append("FROM AED_EVENTS ");
        queryBuilder.append("WHERE origin = 'SPORTS_DATA' AND league_uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(") ");
        queryBuilder.append("AND start_time_epoch BETWEEN ? AND ? ");
        queryBuilder.append("ORDER BY start_time_epoch");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            preparedStatement.setLong(nextParameterIndex++, windowStartEpochMillis);
            preparedStatement.setLong(nextParameterIndex, windowEndEpochMillis);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds ");
        queryBuilder.append("FROM AED_EVENTS ");
        queryBuilder.append("WHERE origin = 'SPORTS_DATA' AND league_uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(") ");
        queryBuilder.append("ORDER BY start_time_epoch");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    public List<AedEventCandidateRow> getSportsEventCandidateRowsStrict(List<String> leagueUids) {
        return readStrict(() -> readSportsEventCandidateRows(leagueUids));
    }

    private List<AedEventCandidateRow> readSportsEventCandidateRows(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<AedEventCandidateRow> rows = new ArrayList<>();
        String sql = "SELECT uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, first_seen_at, content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY start_time_epoch";
        try (Connection con = getConnection(); PreparedStatement statement = con.prepareStatement(sql)) {
            setBossIdParameters(statement, orderedLeagueUids);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    BossEvent event = mapBossEvent(resultSet);
                    rows.add(new AedEventCandidateRow(event, resultSet.getString("sport_uid"), resultSet.getLong("start_time_epoch"), resultSet.getLong("first_seen_at"), resultSet.getLong("content_changed_at")));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(rows);
    }

    public List<BossEvent> getSportsEventsFirstSeenAfter(List<String> leagueUids, long firstSeenAfter) {
        return getSportsEventsAfter(leagueUids, firstSeenAfter, Long.MAX_VALUE, false);
    }

    public List<BossEvent> getSportsEventsChangedAfter(List<String> leagueUids, long after, long through) {
        return readStrict(() -> getSportsEventsAfter(leagueUids, after, through, true));
    }
}

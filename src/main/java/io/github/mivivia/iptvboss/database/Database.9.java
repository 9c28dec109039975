package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Database {
    private final Object aedPersistenceLock = new Object();
    private volatile boolean aedSchemaFailed;

    private boolean hasSqlErrorCode(Throwable throwable, int expectedErrorCode) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException && sqlException.getErrorCode() == expectedErrorCode) return true;
        }
        return false;
    }

    private void clearBossSportsData(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("DELETE FROM BOSS_EVENTS");
            stmt.executeUpdate("DELETE FROM BOSS_TEAMS");
            stmt.executeUpdate("DELETE FROM BOSS_LEAGUES");
            stmt.executeUpdate("DELETE FROM BOSS_SPORTS");
        }
    }

    private void ensureBossSportsSchema(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            ensureBossSportsTables(connection, stmt);
            ensureAedAssignmentTables(stmt);
            ensureBossSportsIndexes(stmt);
        }
    }

    // Drops the sports tables first when BOSS_TEAMS still has the old uid-only primary key
    private void ensureBossSportsTables(Connection connection, Statement stmt) throws SQLException {
        if (hasLegacyBossTeamsPrimaryKey(connection)) dropBossSportsTables(connection);

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_SPORTS (uid VARCHAR,name VARCHAR,PRIMARY KEY (uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_LEAGUES (uid VARCHAR,sport_uid VARCHAR NOT NULL,name VARCHAR,display_name VARCHAR,abbreviation VARCHAR,short_name VARCHAR,PRIMARY KEY (uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_TEAMS (uid VARCHAR,sport_uid VARCHAR NOT NULL,league_uid VARCHAR NOT NULL,display_name VARCHAR,name VARCHAR,nickname VARCHAR,abbreviation VARCHAR,alt_names VARCHAR,location VARCHAR,boss_logo VARCHAR,record VARCHAR,PRIMARY KEY (uid, league_uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_EVENTS (uid VARCHAR,id VARCHAR,sport_uid VARCHAR NOT NULL,league_uid VARCHAR NOT NULL,start_time VARCHAR,start_time_epoch LONG,name VARCHAR,short_name VARCHAR,arena VARCHAR,city VARCHAR,state VARCHAR,series VARCHAR,summary VARCHAR,american_logo VARCHAR,vs_logo VARCHAR,home_team_uid VARCHAR,home_win_prob VARCHAR,home_odds VARCHAR,away_team_uid VARCHAR,away_win_prob VARCHAR,away_odds VARCHAR,PRIMARY KEY (uid))");
        ensureAedAssignmentTables(stmt);
    }

    private void ensureAedAssignmentTables(Statement stmt) throws SQLException {
        synchronized (aedPersistenceLock) {
            requireAedSchemaAvailable();
            try {
                ensureAedAssignmentTablesInternal(stmt);
            } catch (SQLException failure) {
                aedSchemaFailed = true;
                throw new SQLException("AED schema initialization/repair failed; AED persistence is disabled until reopen", failure);
            }
        }
    }

    private void requireAedSchemaAvailable() throws SQLException {
        if (aedSchemaFailed) {
            throw new SQLException("AED persistence is disabled after schema repair failure; reopen the database");
        }
    }

    private void ensureAedAssignmentTablesInternal(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_EVENTS ("
                + "event_key VARCHAR PRIMARY KEY,"
                + "origin VARCHAR NOT NULL,"
                + "uid VARCHAR,"
                + "id VARCHAR,"
                + "sport_uid VARCHAR,"
                + "league_uid VARCHAR,"
                + "start_time VARCHAR NOT NULL,"
                + "start_time_epoch BIGINT NOT NULL,"
                + "name VARCHAR,"
                + "short_name VARCHAR,"
                + "arena VARCHAR,"
                + "city VARCHAR,"
                + "state VARCHAR,"
                + "series VARCHAR,"
                + "summary VARCHAR,"
                + "american_logo VARCHAR,"
                + "vs_logo VARCHAR,"
                + "home_team_uid VARCHAR,"
                + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR,"
                + "away_team_uid VARCHAR,"
                + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR,"
                + "regex_explicit_date BOOLEAN DEFAULT false,"
                + "regex_lookup_name VARCHAR,"
                + "first_seen_at BIGINT DEFAULT 0,"
                + "content_fingerprint VARCHAR(64),"
                + "content_changed_at BIGINT DEFAULT 0,"
                + "last_seen_refresh BIGINT,"
                + "updated_at BIGINT"
                + ")");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS first_seen_at BIGINT DEFAULT 0");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_fingerprint VARCHAR(64)");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_changed_at BIGINT DEFAULT 0");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_aed_content_changed ON AED_EVENTS(origin, league_uid, content_changed_at)");

        stmt.execute("CREATE TABLE IF NOT EXISTS AED_CHANNEL_ASSIGNMENTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "effective_aed_id VARCHAR,"
                + "lookup_fingerprint VARCHAR,"
                + "matched_lookup_name VARCHAR,"
                + "parsed_titles VARCHAR,"
                + "matching_config_fingerprint VARCHAR,"
                + "outcome VARCHAR NOT NULL,"
                + "event_key VARCHAR,"
                + "team_uid VARCHAR,"
                + "team_league_uid VARCHAR,"
                + "refresh_requested BOOLEAN DEFAULT false,"
                + "outcome_reason VARCHAR,"
                + "scanned_at BIGINT,"
                + "PRIMARY KEY(source_id, channel_type, channel_key),"
                + "FOREIGN KEY(event_key) REFERENCES AED_EVENTS(event_key)"
                + ")");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_REFRESH_REQUESTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "reason VARCHAR NOT NULL,"
                + "scan_scope VARCHAR NOT NULL,"
                + "first_seen_after BIGINT DEFAULT 0,"
                + "requested_at BIGINT NOT NULL,"
                + "run_id VARCHAR,"
                + "attempt_count INT DEFAULT 0,"
                + "last_attempt_at BIGINT DEFAULT 0,"
                + "last_error VARCHAR,"
                + "first_no_match_at BIGINT DEFAULT 0,"
                + "request_state VARCHAR NOT NULL,"
                + "PRIMARY KEY(source_id, channel_type, channel_key)"
                + ")");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS parsed_titles VARCHAR");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS matching_config_fingerprint VARCHAR");
        AedSchemaRepair.Result repair = AedSchemaRepair.repair(stmt.getConnection());
        if (repair != null) {
            AedResolutionContext.invalidateCache();
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("AED schema repair succeeded | previousTargets=" + repair.previousTargets()
                        + " | target=AED_EVENTS | pendingAssignments=" + repair.pendingAssignments(), LogLevel.INFO);
            }
        }
        stmt.execute("INSERT INTO AED_REFRESH_REQUESTS "
                + "(source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) "
                + "SELECT source_id, channel_type, channel_key, channel_cuid, requested_aed_id, "
                + "CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'SOURCE_NAME_CHANGED' "
                + "WHEN outcome = 'NO_MATCH' THEN 'NO_MATCH_RETRY' ELSE 'INITIAL_ASSIGNMENT' END, "
                + "CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'FULL_CONFIGURED_WINDOW' "
                + "WHEN outcome = 'NO_MATCH' THEN 'INCREMENTAL_NEW_EVENTS' ELSE 'INITIAL_CONFIGURED_SCAN' END, "
                + "CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, scanned_at, NULL, 0, 0, NULL, "
                + "CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, 'PENDING' "
                + "FROM AED_CHANNEL_ASSIGNMENTS a WHERE refresh_requested = TRUE AND NOT EXISTS "
                + "(SELECT 1 FROM AED_REFRESH_REQUESTS r WHERE r.source_id = a.source_id "
                + "AND r.channel_type = a.channel_type AND r.channel_key = a.channel_key)");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_DATASET_STATE ("
                + "singleton_id INT PRIMARY KEY,"
                + "last_success_at BIGINT,"
                + "migration_version INT DEFAULT 0"
                + ")");
        stmt.execute("MERGE INTO AED_DATASET_STATE (singleton_id, last_success_at, migration_version) "
                + "KEY(singleton_id) "
                + "VALUES (1, COALESCE((SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1), 0), "
                + "COALESCE((SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1), 0))");
    }

    private void ensureBossSportsIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_LEAGUES_SPORT_UID ON BOSS_LEAGUES (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_LEAGUE_UID ON BOSS_TEAMS (league_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_SPORT_UID ON BOSS_TEAMS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_UID ON BOSS_TEAMS (uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_LEAGUE_START ON BOSS_EVENTS (league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_HOME_TEAM_START ON BOSS_EVENTS (league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_AWAY_TEAM_START ON BOSS_EVENTS (league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_START ON BOSS_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_SPORT_UID ON BOSS_EVENTS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_LEAGUE_START ON AED_EVENTS (origin, league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_HOME_TEAM_START ON AED_EVENTS (origin, league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_AWAY_TEAM_START ON AED_EVENTS (origin, league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_START ON AED_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_FIRST_SEEN ON AED_EVENTS (origin, league_uid, first_seen_at, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_EVENT ON AED_CHANNEL_ASSIGNMENTS (event_key)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_AED ON AED_CHANNEL_ASSIGNMENTS (requested_aed_id)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_MATCH ON AED_CHANNEL_ASSIGNMENTS (matched_lookup_name, matching_config_fingerprint, outcome, scanned_at)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_REFRESH_STATE ON AED_REFRESH_REQUESTS (request_state, requested_at)");
    }

    private AedRefreshRequest mapAedRefreshRequest(ResultSet resultSet) throws SQLException {
        return new AedRefreshRequest(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                AedRefreshRequest.Reason.valueOf(resultSet.getString("reason")),
                AedRefreshRequest.Scope.valueOf(resultSet.getString("scan_scope")),
                resultSet.getLong("first_seen_after"),
                resultSet.getLong("requested_at"),
                resultSet.getString("run_id"),
                resultSet.getInt("attempt_count"),
                resultSet.getLong("last_attempt_at"),
                resultSet.getString("last_error"),
                resultSet.getLong("first_no_match_at"),
                AedRefreshRequest.State.valueOf(resultSet.getString("request_state"))
        );
    }

    private void dropBossSportsTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS BOSS_EVENTS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_TEAMS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_LEAGUES");
            stmt.execute("DROP TABLE IF EXISTS BOSS_SPORTS");
        }
    }

    private boolean hasLegacyBossTeamsPrimaryKey(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        ArrayList<String> primaryKeyColumns = new ArrayList<>();
        try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, "BOSS_TEAMS")) {
            while (resultSet.next()) {
                primaryKeyColumns.add(resultSet.getString("COLUMN_NAME"));
            }
        }
        return primaryKeyColumns.size() == 1 && "UID".equalsIgnoreCase(primaryKeyColumns.getFirst());
    }

    private void insertBossSport(PreparedStatement preparedStatement, BossSport sport) throws SQLException {
        preparedStatement.setString(1, sport.uid());
        preparedStatement.setString(2, sport.name());
        preparedStatement.addBatch();
    }

    private void insertBossLeague(PreparedStatement preparedStatement, String sportUid, BossLeague league) throws SQLException {
        preparedStatement.setString(1, league.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, league.name());
        preparedStatement.setString(4, league.displayName());
        preparedStatement.setString(5, league.abbreviation());
        preparedStatement.setString(6, league.shortName());
        preparedStatement.addBatch();
    }

    private void insertBossTeam(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossTeam team) throws SQLException {
        preparedStatement.setString(1, team.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, leagueUid);
        preparedStatement.setString(4, team.displayName());
        preparedStatement.setString(5, team.name());
        preparedStatement.setString(6, team.nickname());
        preparedStatement.setString(7, team.abbreviation());
        preparedStatement.setString(8, team.altNames());
        preparedStatement.setString(9, team.location());
        preparedStatement.setString(10, team.boss_logo());
        preparedStatement.setString(11, team.record());
        preparedStatement.addBatch();
    }

    private void insertBossEvent(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossEvent event,
                                 long firstSeenAt, long refreshTime, EventContentVersion previous) throws SQLException {
        Long startTimeEpoch = getBossEventStartTimeEpoch(event.startTime());
        if (startTimeEpoch == null) return;
        preparedStatement.setString(1, sportsEventKey(event.uid()));
        preparedStatement.setString(2, event.uid());
        preparedStatement.setString(3, event.id());
        preparedStatement.setString(4, sportUid);
        preparedStatement.setString(5, leagueUid);
        preparedStatement.setString(6, event.startTime());
        preparedStatement.setLong(7, startTimeEpoch);
        preparedStatement.setString(8, event.name());
        preparedStatement.setString(9, event.shortName());
        preparedStatement.setString(10, event.arena());
        preparedStatement.setString(11, event.city());
        preparedStatement.setString(12, event.state());
        preparedStatement.setString(13, event.series());
        preparedStatement.setString(14, event.summary());
        preparedStatement.setString(15, event.americanLogo());
        preparedStatement.setString(16, event.vsLogo());
        preparedStatement.setString(17, event.homeTeam());
        preparedStatement.setString(18, event.homeWinProb());
        preparedStatement.setString(19, event.homeOdds());
        preparedStatement.setString(20, event.awayTeam());
        preparedStatement.setString(21, event.awayWinProb());
        preparedStatement.setString(22, event.awayOdds());
        preparedStatement.setLong(23, firstSeenAt);
        preparedStatement.setLong(24, refreshTime);
        preparedStatement.setLong(25, refreshTime);
        String fingerprint = eventContentFingerprint(sportUid, leagueUid, event);
        preparedStatement.setString(26, fingerprint);
        preparedStatement.setLong(27, previous != null && fingerprint.equals(previous.fingerprint())
                ? previous.changedAt() : refreshTime);
        preparedStatement.addBatch();
    }

    private record EventContentVersion(String fingerprint, long changedAt) {}

    private Map<String, EventContentVersion> loadSportsEventContentVersions(Connection connection) throws SQLException {
        Map<String, EventContentVersion> versions = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT event_key, content_fingerprint, "
                + "content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) versions.put(rows.getString(1), new EventContentVersion(
                    rows.getString(2), rows.getLong(3)));
        }
        return versions;
    }

    private static String eventContentFingerprint(String sportUid, String leagueUid, BossEvent event) {
        try {
            String content = sportUid + '\u001f' + leagueUid + '\u001f' + event;
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private Map<String, Long> loadSportsEventFirstSeen(Connection connection) throws SQLException {
        HashMap<String, Long> firstSeenByEventKey = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, first_seen_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) firstSeenByEventKey.put(resultSet.getString("event_key"), resultSet.getLong("first_seen_at"));
        }
        return firstSeenByEventKey;
    }

    private static String sportsEventKey(String providerUid) {
        return "sports:" + providerUid;
    }

    private String getLeagueSportUid(BossSport sport, BossLeague league) {
        if (league.sportUid() != null && !league.sportUid().isEmpty()) return league.sportUid();
        return sport.uid();
    }

    private String getBossTeamKey(String teamUid, String leagueUid) {
        return teamUid + "|" + leagueUid;
    }

    private ArrayList<String> normalizeBossIds(List<String> ids) {
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();
        if (ids == null) return new ArrayList<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty()) normalizedIds.add(id);
        }
        return new ArrayList<>(normalizedIds);
    }

}

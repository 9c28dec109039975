package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

public class Database {

    private final Object aedPersistenceLock = new Object();
    private volatile boolean aedSchemaFailed;

    public enum AedAssignmentSaveResult { SAVED, STALE_EVENT, FAILED }

    public boolean saveAedAssignment(AedChannelAssignment assignment) {
        return saveAedAssignmentResult(assignment) == AedAssignmentSaveResult.SAVED;
    }

    public AedAssignmentSaveResult saveAedAssignmentResult(AedChannelAssignment assignment) {
        if (assignment == null) {
            return AedAssignmentSaveResult.FAILED;
        }
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return AedAssignmentSaveResult.FAILED;
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    if (assignment.eventKey() != null && !aedEventExists(connection, assignment.eventKey())) {
                        rollbackQuietly(connection);
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    writeAedAssignment(connection, assignment);
                    connection.commit();
                    aedStateCommitted(true);
                    return AedAssignmentSaveResult.SAVED;
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    // A write that failed because its event is gone is reported as stale, not as a failure
                    if (assignment.eventKey() != null && !aedEventExists(connection, assignment.eventKey())) {
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return AedAssignmentSaveResult.FAILED;
        }
    }

    private boolean aedEventExists(Connection connection, String eventKey) throws SQLException {
        try (java.sql.PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM AED_EVENTS WHERE event_key = ?")) {
            statement.setString(1, eventKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void logStaleAedAssignment(AedChannelAssignment assignment) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED assignment references a missing event | eventKey="
                + assignment.eventKey() + " | sourceId=" + assignment.sourceId()
                + " | channelType=" + assignment.channelType()
                + " | channelKey=" + assignment.channelKey(), LogLevel.INFO);
        }
    }

    private void writeAedAssignment(Connection connection, AedChannelAssignment assignment) throws SQLException {
        String sql = "MERGE INTO AED_CHANNEL_ASSIGNMENTS (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, effective_aed_id, lookup_fingerprint, "
            + "matched_lookup_name, parsed_titles, matching_config_fingerprint, outcome, event_key, team_uid, team_league_uid, refresh_requested, outcome_reason, scanned_at) "
            + "KEY(source_id, channel_type, channel_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, assignment.sourceId());
            statement.setString(2, assignment.channelType());
            statement.setString(3, assignment.channelKey());
            statement.setString(4, assignment.channelCuid());
            statement.setString(5, assignment.requestedAedId());
            statement.setString(6, assignment.effectiveAedId());
            statement.setString(7, assignment.lookupFingerprint());
            statement.setString(8, assignment.matchedLookupName());
            statement.setString(9, assignment.parsedTitles());
            statement.setString(10, assignment.matchingConfigFingerprint());
            statement.setString(11, assignment.outcome().name());
            statement.setString(12, assignment.eventKey());
            statement.setString(13, assignment.teamUid());
            statement.setString(14, assignment.teamLeagueUid());
            statement.setBoolean(15, assignment.refreshRequested());
            statement.setString(16, assignment.outcomeReason());
            statement.setLong(17, assignment.scannedAt());
            statement.executeUpdate();
            collectAedOrphansUnlessBatched(connection);
        }
    }

    public String saveRegexAedEvent(Channel channel, BossEvent event, boolean explicitDate, String lookupName) {
        if (event == null || getBossEventStartTimeEpoch(event.startTime()) == null) return null;
        try (Connection connection = getConnection()) {
            String key = writeRegexAedEvent(connection, event, explicitDate, lookupName);
            AedResolutionContext.invalidateCache();
            return key;
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public boolean saveRegexAedAssignment(BossEvent event, boolean explicitDate, String lookupName,
            Function<String, AedChannelAssignment> assignment) {
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return false;
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    String key = writeRegexAedEvent(connection, event, explicitDate, lookupName);
                    writeAedAssignment(connection, assignment.apply(key));
                    connection.commit();
                    aedStateCommitted(true);
                    return true;
                } catch (SQLException | RuntimeException failure) {
                    connection.rollback();
                    throw failure;
                }
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    private String writeRegexAedEvent(Connection connection, BossEvent event, boolean explicitDate,
            String lookupName) throws SQLException {
        requireAedSchemaAvailable();
        String eventKey = "regex:" + UUID.randomUUID();
        String sql = """
            INSERT INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time,
                start_time_epoch, name, short_name, arena, city, state, series, summary,
                american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid,
                away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, last_seen_refresh, updated_at)
            VALUES (?, 'REGEX', ?, ?, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            long now = System.currentTimeMillis();
            statement.setString(1, eventKey);
            statement.setString(2, eventKey);
            statement.setString(3, event.id());
            statement.setString(4, event.startTime());
            statement.setLong(5, Objects.requireNonNull(getBossEventStartTimeEpoch(event.startTime())));
            statement.setString(6, event.name());
            statement.setString(7, event.shortName());
            statement.setString(8, event.arena());
            statement.setString(9, event.city());
            statement.setString(10, event.state());
            statement.setString(11, event.series());
            statement.setString(12, event.summary());
            statement.setString(13, event.americanLogo());
            statement.setString(14, event.vsLogo());
            statement.setString(15, event.homeTeam());
            statement.setString(16, event.homeWinProb());
            statement.setString(17, event.homeOdds());
            statement.setString(18, event.awayTeam());
            statement.setString(19, event.awayWinProb());
            statement.setString(20, event.awayOdds());
            statement.setBoolean(21, explicitDate);
            statement.setString(22, lookupName);
            statement.setLong(23, now);
            statement.setLong(24, now);
            statement.executeUpdate();
            return eventKey;
        }
    }

    public void deleteAedAssignment(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try (java.sql.PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
                    setAedChannelIdentity(statement, channel);
                    boolean changed = statement.executeUpdate() > 0;
                    if (changed) collectAedOrphansUnlessBatched(connection);
                    connection.commit();
                    if (changed) aedStateCommitted(true);
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void clearAedState(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    AedDeletion deletion = deleteAedState(connection, channel);
                    connection.commit();
                    if (deletion.changed()) aedStateCommitted(deletion.orphansPossible());
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    private boolean isLiveAedIdentity(Channel channel) {
        return hasAedChannelIdentity(channel) && channel.getType() == Category.Type.LIVE;
    }

    private record AedDeletion(boolean changed, boolean orphansPossible) { }

    private AedDeletion deleteAedState(Connection connection, Channel channel) throws SQLException {
        try (java.sql.PreparedStatement assignment = connection.prepareStatement(
                     "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?");
             java.sql.PreparedStatement request = connection.prepareStatement(
                     "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(assignment, channel);
            int assignments = assignment.executeUpdate();
            setAedChannelIdentity(request, channel);
            int requests = request.executeUpdate();
            if (assignments > 0) collectAedOrphansUnlessBatched(connection);
            return new AedDeletion(assignments + requests > 0, assignments > 0);
        }
    }

    private boolean persistedChannelUsesDummy(Connection connection, Channel channel, String categoryId)
            throws SQLException {
        try (java.sql.PreparedStatement statement = connection.prepareStatement("SELECT epgid FROM CHANNELS"
                + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ? FOR UPDATE")) {
            statement.setString(1, channel.getChannelKey());
            statement.setString(2, channel.getType().name());
            statement.setString(3, categoryId);
            try (ResultSet result = statement.executeQuery()) {
                // an epgid of -100 marks a channel on a dummy EPG
                return result.next() && result.getInt(1) == -100;
            }
        }
    }

    public boolean hasFreshAedDataset() {
        return getAedDatasetLastSuccessAt() > 0L;
    }

    public long getAedDatasetLastSuccessAt() {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        } catch (SQLException e) {
            errorHandler(e);
            return 0L;
        }
    }

    public int getAedAssignmentMigrationVersion() {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) { errorHandler(e); }
        return 0;
    }

    public void setAedAssignmentMigrationVersion(int version) {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "UPDATE AED_DATASET_STATE SET migration_version = ? WHERE singleton_id = 1")) {
            statement.setInt(1, version);
            statement.executeUpdate();
        } catch (SQLException e) { errorHandler(e); }
    }

    private boolean hasAedChannelIdentity(Channel channel) {
        return channel != null && channel.getType() != null && channel.getChannelKey() != null;
    }

    private void setAedChannelIdentity(PreparedStatement statement, Channel channel) throws SQLException {
        statement.setInt(1, channel.getSourceId());
        statement.setString(2, channel.getType().name());
        statement.setString(3, channel.getChannelKey());
    }

    public boolean updateColumn(Source source, String colName, String newColName) {
        String queryBuilder = "ALTER TABLE CHANNELS" + source.getSourceId() + " RENAME COLUMN " + colName + " TO " + newColName;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    private boolean tableColumnExists(String tableName, String colName) {
        try (Connection connection = getConnection();
             Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " ;")) {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            for (int i = 1; i <= columnCount; i++)
                if (colName.equalsIgnoreCase(metaData.getColumnName(i)))
                    return true;
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public enum AedRefreshRequestMutationResult { APPLIED, NOT_CURRENT, FAILED }

    @FunctionalInterface
    public interface StrictChannelConsumer {
        void accept(Channel channel);
    }

    public AedRefreshRequestMutationResult replaceAedRefreshRequestIfCurrentResult(
            AedRefreshRequest expected, AedRefreshRequest replacement) {
        if (expected == null || replacement == null) {
            return AedRefreshRequestMutationResult.NOT_CURRENT;
        }
        synchronized (aedPersistenceLock) {
            String sql = """
                UPDATE AED_REFRESH_REQUESTS
                SET channel_cuid = ?, requested_aed_id = ?, reason = ?, scan_scope = ?,
                    first_seen_after = ?, requested_at = ?, run_id = ?, attempt_count = ?,
                    last_attempt_at = ?, last_error = ?, first_no_match_at = ?, request_state = ?
                WHERE source_id = ? AND channel_type = ? AND channel_key = ? AND
                """ + requestMatchPredicate();
            try (Connection connection = getConnection();
                 java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = setRequestValues(statement, replacement, 1);
                parameter = setRequestIdentity(statement, expected, parameter);
                setRequestMatchValues(statement, expected, parameter);
                return statement.executeUpdate() == 1
                    ? AedRefreshRequestMutationResult.APPLIED
                    : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException exception) {
                logAedRefreshMutationFailure(exception);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public boolean replaceAedRefreshRequestIfCurrent(AedRefreshRequest expected, AedRefreshRequest replacement) {
        return replaceAedRefreshRequestIfCurrentResult(expected, replacement)
            == AedRefreshRequestMutationResult.APPLIED;
    }

    public AedRefreshRequestMutationResult deleteAedRefreshRequestIfCurrentResult(AedRefreshRequest expected) {
        if (expected == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            String sql = "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND "
                + "channel_key = ? AND " + requestMatchPredicate();
            try (Connection connection = getConnection();
                 java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = setRequestIdentity(statement, expected, 1);
                setRequestMatchValues(statement, expected, parameter);
                return statement.executeUpdate() == 1
                    ? AedRefreshRequestMutationResult.APPLIED
                    : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException exception) {
                logAedRefreshMutationFailure(exception);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public boolean deleteAedRefreshRequestIfCurrent(AedRefreshRequest expected) {
        return deleteAedRefreshRequestIfCurrentResult(expected)
            == AedRefreshRequestMutationResult.APPLIED;
    }

    private static String requestMatchPredicate() {
        return "channel_cuid IS NOT DISTINCT FROM ? AND requested_aed_id IS NOT DISTINCT FROM ? "
            + "AND reason IS NOT DISTINCT FROM ? AND scan_scope IS NOT DISTINCT FROM ? "
            + "AND first_seen_after = ? AND requested_at = ? AND run_id IS NOT DISTINCT FROM ? "
            + "AND attempt_count = ? AND last_attempt_at = ? AND last_error IS NOT DISTINCT FROM ? "
            + "AND first_no_match_at = ? AND request_state IS NOT DISTINCT FROM ?";
    }

    private static int setRequestValues(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                         int parameter) throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter++, request.state().name());
        return parameter;
    }

    private static int setRequestIdentity(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                           int parameter) throws SQLException {
        statement.setInt(parameter++, request.sourceId());
        statement.setString(parameter++, request.channelType());
        statement.setString(parameter++, request.channelKey());
        return parameter;
    }

    private static int setRequestMatchValues(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                              int parameter) throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter++, request.state().name());
        return parameter;
    }

    private void logAedRefreshMutationFailure(SQLException exception) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED refresh database mutation failed: " + exception,
                LogLevel.INFO);
        }
    }

    private int findColumnIfExists(ResultSet resultSet, String columnName) {
        try {
            return resultSet.findColumn(columnName);
        } catch (SQLException ignored) {
            return -1;
        }
    }

    public void createGUIInfoTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS GUIINFO (" +
                "name VARCHAR," +
                "varvalue VARCHAR" +
            ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) { errorHandler(e); }
    }

    public void addNewVariable(String name, String value) {
        String queryBuilder = "INSERT INTO GUIINFO (name, varvalue) VALUES (?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateVariable(String name, String value) {
        String queryBuilder = "UPDATE GUIINFO SET varvalue = ? " +
            "WHERE name = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

}

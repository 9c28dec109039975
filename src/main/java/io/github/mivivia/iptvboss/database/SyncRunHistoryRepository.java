/*
 * Records sync runs in the SYNC_RUN_HISTORY table of the supplied Database and reads them back.
 * Each query or update path first calls ensureTable so the table exists, then opens its own
 * connection, which try-with-resources closes after the statement. Writes go through bind, which
 * maps a SyncRunHistory onto the insert placeholders in column order. Reads go through map, which
 * rebuilds records and turns SQL NULLs and blank text into Java null. SQLExceptions are rethrown
 * as IllegalStateException with a message naming the failed operation.
 */
package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SyncRunHistoryRepository {

    private final Database database;

    public SyncRunHistoryRepository(Database database) {
        this.database = database;
    }

    public void ensureTable() {
        database.createSyncRunHistoryTable();
    }

    /**
     * Deletes only finished runs. Rows whose completed_at is NULL are kept however old they are.
     * The comparison is strict, so with a cutoff of 1000 a row completed at 999 is removed and one
     * completed at 1000 stays.
     */
    public void pruneOlderThan(long cutoffMillis) {
        ensureTable();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM SYNC_RUN_HISTORY WHERE completed_at IS NOT NULL AND completed_at < ?")) {
            statement.setLong(1, cutoffMillis);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to prune sync run history", e);
        }
    }

    /**
     * Returns the generated key of the new row, or 0 when the driver reports no generated key, so
     * callers cannot tell that case from a real id of 0.
     */
    public int insert(SyncRunHistory history) {
        ensureTable();
        String query = """
                INSERT INTO SYNC_RUN_HISTORY (
                    schedule_id,
                    schedule_name,
                    run_id,
                    run_source,
                    device_id,
                    started_at,
                    completed_at,
                    status,
                    sync_sources,
                    sync_epgs,
                    output_m3u,
                    output_xml,
                    source_success_count,
                    source_failed_count,
                    source_skipped_count,
                    epg_success_count,
                    epg_failed_count,
                    epg_skipped_count,
                    notes
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, history);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (!generatedKeys.next()) {
                    return 0;
                }
                return generatedKeys.getInt(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to insert sync run history", e);
        }
    }

    /**
     * Sets the fixed status "partial_success" and replaces notes on every row carrying this runId.
     * When no row matches, nothing changes and no error is raised; a null runId matches nothing
     * because SQL equality with NULL is never true.
     */
    public void markDegraded(String runId, String notes) {
        ensureTable();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE SYNC_RUN_HISTORY SET status = ?, notes = ? WHERE run_id = ?")) {
            statement.setString(1, "partial_success");
            statement.setString(2, notes);
            statement.setString(3, runId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to mark sync run degraded", e);
        }
    }

    /**
     * A run falls in the window by its effective time: completed_at when set, otherwise
     * started_at. For example, with cutoff 500, an unfinished run started at 600 is included, and
     * a run started at 400 but completed at 550 is also included. The optional filters are added
     * with AND, and results come back newest first.
     */
    public List<SyncRunHistory> findRecent(long cutoffMillis, Integer scheduleId, boolean manualOnly) {
        ensureTable();
        List<SyncRunHistory> results = new ArrayList<>();
        StringBuilder sql = new StringBuilder("""
                SELECT *
                FROM SYNC_RUN_HISTORY
                WHERE ((completed_at IS NOT NULL AND completed_at >= ?)
                   OR (completed_at IS NULL AND started_at >= ?))
                """);
        // The values in this list must stay in the same order as the placeholders in sql. The two
        // cutoff entries fill the two placeholders of the WHERE clause, and each filter appends
        // its value right after appending its clause.
        List<Object> parameters = new ArrayList<>();
        parameters.add(cutoffMillis);
        parameters.add(cutoffMillis);
        if (scheduleId != null) {
            sql.append(" AND schedule_id = ?");
            parameters.add(scheduleId);
        }
        if (manualOnly) {
            // Matches any run_source that starts with "manual", not just the exact word.
            sql.append(" AND run_source LIKE ?");
            parameters.add("manual%");
        }
        // COALESCE lets unfinished runs sort by their start time. id DESC breaks ties so that, of
        // two rows with the same effective time, the later-inserted one comes first.
        sql.append(" ORDER BY COALESCE(completed_at, started_at) DESC, id DESC");

        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Binds each value by its runtime type; JDBC indices start at 1, hence i + 1. Any
            // other type, such as the LIKE pattern, is bound as a string.
            for (int i = 0; i < parameters.size(); i++) {
                Object value = parameters.get(i);
                if (value instanceof Long longValue) {
                    statement.setLong(i + 1, longValue);
                } else if (value instanceof Integer intValue) {
                    statement.setInt(i + 1, intValue);
                } else {
                    statement.setString(i + 1, String.valueOf(value));
                }
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(map(resultSet));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load sync run history", e);
        }
        return results;
    }

    /**
     * Depends on findRecent returning newest first, so the first element is the latest manual run
     * for this schedule within the window. The result is empty when no such run exists.
     */
    public Optional<SyncRunHistory> findLatestManualRunForSchedule(int scheduleId, long cutoffMillis) {
        List<SyncRunHistory> results = findRecent(cutoffMillis, scheduleId, true);
        return results.stream().findFirst();
    }

    /**
     * Indices 1 to 19 must follow the column order of the INSERT in insert; adding a column means
     * shifting both. Null scheduleId and timestamps are stored as SQL NULL.
     */
    private void bind(PreparedStatement statement, SyncRunHistory history) throws SQLException {
        if (history.scheduleId() == null) {
            statement.setNull(1, java.sql.Types.INTEGER);
        } else {
            statement.setInt(1, history.scheduleId());
        }
        statement.setString(2, history.scheduleName());
        statement.setString(3, history.runId());
        statement.setString(4, history.runSource());
        statement.setString(5, history.deviceId());
        setLong(statement, 6, history.startedAt());
        setLong(statement, 7, history.completedAt());
        statement.setString(8, history.status());
        statement.setBoolean(9, history.syncSources());
        statement.setBoolean(10, history.syncEpgs());
        statement.setBoolean(11, history.outputM3U());
        statement.setBoolean(12, history.outputXML());
        statement.setInt(13, history.sourceSuccessCount());
        statement.setInt(14, history.sourceFailedCount());
        statement.setInt(15, history.sourceSkippedCount());
        statement.setInt(16, history.epgSuccessCount());
        statement.setInt(17, history.epgFailedCount());
        statement.setInt(18, history.epgSkippedCount());
        statement.setString(19, history.notes());
    }

    /**
     * The id, flag and count columns are read with plain getInt and getBoolean, so a NULL there
     * becomes 0 or false. Only the columns read through the nullable helpers keep null.
     */
    private SyncRunHistory map(ResultSet resultSet) throws SQLException {
        return new SyncRunHistory(
                resultSet.getInt("id"),
                getNullableInteger(resultSet, "schedule_id"),
                getNullableString(resultSet, "schedule_name"),
                getNullableString(resultSet, "run_id"),
                getNullableString(resultSet, "run_source"),
                getNullableString(resultSet, "device_id"),
                getNullableLong(resultSet, "started_at"),
                getNullableLong(resultSet, "completed_at"),
                getNullableString(resultSet, "status"),
                resultSet.getBoolean("sync_sources"),
                resultSet.getBoolean("sync_epgs"),
                resultSet.getBoolean("output_m3u"),
                resultSet.getBoolean("output_xml"),
                resultSet.getInt("source_success_count"),
                resultSet.getInt("source_failed_count"),
                resultSet.getInt("source_skipped_count"),
                resultSet.getInt("epg_success_count"),
                resultSet.getInt("epg_failed_count"),
                resultSet.getInt("epg_skipped_count"),
                getNullableString(resultSet, "notes")
        );
    }

    private static void setLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * wasNull refers to the last get call, so it must come straight after getInt; a NULL column
     * yields null rather than 0.
     */
    private static Integer getNullableInteger(ResultSet resultSet, String column) throws SQLException {
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? null : value;
    }

    private static Long getNullableLong(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Blank text is read back as null, so notes stored as "  " come back as null.
     */
    private static String getNullableString(ResultSet resultSet, String column) throws SQLException {
        String value = resultSet.getString(column);
        return value == null || value.isBlank() ? null : value;
    }
}

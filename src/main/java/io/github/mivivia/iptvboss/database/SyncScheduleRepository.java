/*
 * Stores sync schedules as rows of the SYNC_SCHEDULES table over JDBC connections taken from
 * Database, and every public read or write calls ensureTable first. save merges a partly filled
 * schedule with its stored row, then inserts or updates through bindSchedule, whose parameter
 * positions 1 to 19 are shared by both statements. Run-state columns are also written directly: by
 * markTriggered when a run starts and by markCompleted when it ends. Trigger times and id lists
 * are stored as JSON array text and read back by a parser that also accepts comma-separated text.
 * SQL failures are rethrown as IllegalStateException.
 */
package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.scheduling.SyncScheduleTime;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SyncScheduleRepository {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Written to last_status by markTriggered, so a row that never reaches markCompleted keeps
     * this value.
     */
    private static final String STATUS_STARTED = "started";
    /**
     * Used by markCompleted when the given status is null or blank, and the only value that takes
     * its success branch; the check is an exact, case-sensitive equals.
     */
    private static final String STATUS_SUCCESS = "success";

    private final Database database;

    public SyncScheduleRepository(Database database) {
        this.database = database;
    }

    /**
     * Called at the start of every public operation, so the table is requested before any
     * statement runs against it.
     */
    public void ensureTable() {
        database.createSyncSchedulesTable();
    }

    /**
     * An id of zero or less means a new row. Otherwise any run-state or timestamp field left null
     * in the argument is filled from the stored row, so an edited schedule saved without run
     * history keeps it. For example, saving id 5 with lastStatus null while the row holds
     * "success" keeps "success". A null therefore cannot clear these fields through save.
     * updatedAt is always set to the current time.
     */
    public SyncSchedule save(SyncSchedule schedule) {
        if (schedule == null) {
            throw new IllegalArgumentException("schedule cannot be null");
        }
        // Flagged before the database work, so a save that later fails still marks the GUI backup
        // as dirty.
        IPTVBoss.markGuiBackupDirty("sync schedule saved");
        ensureTable();
        LocalDateTime now = LocalDateTime.now();
        try {
            if (schedule.id() <= 0) {
                return insert(schedule.withTimestamps(now, now));
            }
            Optional<SyncSchedule> existing = getById(schedule.id());
            // Falls back to now only when neither the argument nor a stored row supplies a
            // creation time.
            LocalDateTime createdAt = schedule.createdAt() != null
                    ? schedule.createdAt()
                    : existing.map(SyncSchedule::createdAt).orElse(now);
            LocalDateTime lastTriggeredAt = schedule.lastTriggeredAt() != null
                    ? schedule.lastTriggeredAt()
                    : existing.map(SyncSchedule::lastTriggeredAt).orElse(null);
            Long lastStartedAt = schedule.lastStartedAt() != null
                    ? schedule.lastStartedAt()
                    : existing.map(SyncSchedule::lastStartedAt).orElse(null);
            Long lastCompletedAt = schedule.lastCompletedAt() != null
                    ? schedule.lastCompletedAt()
                    : existing.map(SyncSchedule::lastCompletedAt).orElse(null);
            Long lastSuccessAt = schedule.lastSuccessAt() != null
                    ? schedule.lastSuccessAt()
                    : existing.map(SyncSchedule::lastSuccessAt).orElse(null);
            Long lastFailedAt = schedule.lastFailedAt() != null
                    ? schedule.lastFailedAt()
                    : existing.map(SyncSchedule::lastFailedAt).orElse(null);
            String lastStatus = schedule.lastStatus() != null
                    ? schedule.lastStatus()
                    : existing.map(SyncSchedule::lastStatus).orElse(null);
            String lastRunId = schedule.lastRunId() != null
                    ? schedule.lastRunId()
                    : existing.map(SyncSchedule::lastRunId).orElse(null);

            SyncSchedule normalized = schedule
                    .withRunState(
                            lastStartedAt,
                            lastCompletedAt,
                            lastSuccessAt,
                            lastFailedAt,
                            lastStatus,
                            lastRunId
                    )
                    .withLastTriggeredAt(lastTriggeredAt)
                    .withTimestamps(createdAt, now);
            // A positive id with no stored row is inserted. Since insert does not bind the id
            // column, the returned schedule carries the database-generated id, not the one passed
            // in.
            if (existing.isEmpty()) {
                return insert(normalized);
            }
            update(normalized);
            return normalized;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save sync schedule", e);
        }
    }

    /**
     * Returns true when at least one row was removed and false for an unknown id; the backup is
     * marked dirty either way.
     */
    public boolean delete(int id) {
        IPTVBoss.markGuiBackupDirty("sync schedule deleted");
        ensureTable();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM SYNC_SCHEDULES WHERE id = ?")) {
            statement.setInt(1, id);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete sync schedule " + id, e);
        }
    }

    /**
     * Returns an empty Optional when no row has this id; SQL errors are thrown, not mapped to
     * empty.
     */
    public Optional<SyncSchedule> getById(int id) {
        ensureTable();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM SYNC_SCHEDULES WHERE id = ?")) {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(mapSchedule(resultSet));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load sync schedule " + id, e);
        }
        return Optional.empty();
    }

    public List<SyncSchedule> getAll() {
        ensureTable();
        return loadSchedules("SELECT * FROM SYNC_SCHEDULES ORDER BY id");
    }

    /**
     * Same mapping as getAll, limited to rows whose enabled flag is true and ordered by id.
     */
    public List<SyncSchedule> getEnabled() {
        ensureTable();
        return loadSchedules("SELECT * FROM SYNC_SCHEDULES WHERE enabled = TRUE ORDER BY id");
    }

    public int count() {
        ensureTable();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM SYNC_SCHEDULES");
             ResultSet resultSet = statement.executeQuery()) {
            // Falls back to 0 if the count query returns no row.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count sync schedules", e);
        }
    }

    /**
     * Records the start of a run. A null triggeredAt means now in the zone from
     * SyncScheduleTime.resolveZone. The same moment is stored twice in different forms:
     * last_triggered_at and updated_at as wall-clock timestamps with the zone dropped, and
     * last_started_at as epoch millis. For 09:30 at offset +02:00, the timestamps hold 09:30 while
     * the millis correspond to 07:30 UTC. Completion columns are left untouched, and an unknown id
     * updates nothing without error.
     */
    public void markTriggered(int id, java.time.ZonedDateTime triggeredAt, String runId) {
        ensureTable();
        java.time.ZonedDateTime timestamp = triggeredAt == null
                ? java.time.ZonedDateTime.now(SyncScheduleTime.resolveZone())
                : triggeredAt;
        LocalDateTime localTimestamp = timestamp.toLocalDateTime();
        long startedAtEpochMillis = timestamp.toInstant().toEpochMilli();
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE SYNC_SCHEDULES SET last_triggered_at = ?, last_started_at = ?, last_status = ?, last_run_id = ?, updated_at = ? WHERE id = ?")) {
            statement.setTimestamp(1, Timestamp.valueOf(localTimestamp));
            statement.setLong(2, startedAtEpochMillis);
            statement.setString(3, STATUS_STARTED);
            statement.setString(4, runId);
            statement.setTimestamp(5, Timestamp.valueOf(localTimestamp));
            statement.setInt(6, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update sync schedule trigger time for " + id, e);
        }
    }

    /**
     * Records the end of a run. Only the column for this outcome gets the completion time; the
     * other keeps its stored value. A null or blank status counts as success. A status of "failed"
     * sets last_failed_at and keeps the previous last_success_at, so the row can show both the
     * latest success and the latest failure.
     */
    public void markCompleted(int id, ZonedDateTime completedAt, String status, String runId) {
        ensureTable();
        ZonedDateTime timestamp = completedAt == null
                ? ZonedDateTime.now(SyncScheduleTime.resolveZone())
                : completedAt;
        LocalDateTime localTimestamp = timestamp.toLocalDateTime();
        long completedAtEpochMillis = timestamp.toInstant().toEpochMilli();
        String effectiveStatus = status == null || status.isBlank() ? STATUS_SUCCESS : status;
        // The stored values are read through a separate connection before the update runs. A
        // missing row yields nulls, and the UPDATE then matches nothing.
        Optional<SyncSchedule> existing = getById(id);
        Long preservedSuccessAt = existing.map(SyncSchedule::lastSuccessAt).orElse(null);
        Long preservedFailedAt = existing.map(SyncSchedule::lastFailedAt).orElse(null);
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE SYNC_SCHEDULES SET last_completed_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ?, updated_at = ? WHERE id = ?")) {
            statement.setLong(1, completedAtEpochMillis);
            // Only the branch not taken reuses the stored value; setLong writes SQL NULL when none
            // was recorded.
            if (STATUS_SUCCESS.equals(effectiveStatus)) {
                statement.setLong(2, completedAtEpochMillis);
                setLong(statement, 3, preservedFailedAt);
            } else {
                setLong(statement, 2, preservedSuccessAt);
                statement.setLong(3, completedAtEpochMillis);
            }
            statement.setString(4, effectiveStatus);
            statement.setString(5, runId);
            statement.setTimestamp(6, Timestamp.valueOf(localTimestamp));
            statement.setInt(7, id);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to update sync schedule completion state for " + id, e);
        }
    }

    /**
     * The column list leaves out id, so the database assigns it and the returned copy carries the
     * generated key. If the driver reports no key, the schedule comes back with its id unchanged,
     * which is zero or less for new schedules.
     */
    private SyncSchedule insert(SyncSchedule schedule) throws SQLException {
        String query = "INSERT INTO SYNC_SCHEDULES (\n" +
                "    name,\n" +
                "    enabled,\n" +
                "    time_slots_json,\n" +
                "    sync_sources,\n" +
                "    source_ids_json,\n" +
                "    sync_epgs,\n" +
                "    epg_source_ids_json,\n" +
                "    output_m3u,\n" +
                "    output_xml,\n" +
                "    run_label,\n" +
                "    last_started_at,\n" +
                "    last_completed_at,\n" +
                "    last_success_at,\n" +
                "    last_failed_at,\n" +
                "    last_status,\n" +
                "    last_run_id,\n" +
                "    last_triggered_at,\n" +
                "    created_at,\n" +
                "    updated_at\n" +
                ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            bindSchedule(statement, schedule);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return schedule.withId(generatedKeys.getInt(1));
                }
            }
        }
        return schedule;
    }

    /**
     * bindSchedule fills positions 1 to 19 in the same column order as this SET list, and the
     * WHERE id is bound at 20. The number of affected rows is not checked.
     */
    private void update(SyncSchedule schedule) throws SQLException {
        String query = "UPDATE SYNC_SCHEDULES SET\n" +
                "    name = ?,\n" +
                "    enabled = ?,\n" +
                "    time_slots_json = ?,\n" +
                "    sync_sources = ?,\n" +
                "    source_ids_json = ?,\n" +
                "    sync_epgs = ?,\n" +
                "    epg_source_ids_json = ?,\n" +
                "    output_m3u = ?,\n" +
                "    output_xml = ?,\n" +
                "    run_label = ?,\n" +
                "    last_started_at = ?,\n" +
                "    last_completed_at = ?,\n" +
                "    last_success_at = ?,\n" +
                "    last_failed_at = ?,\n" +
                "    last_status = ?,\n" +
                "    last_run_id = ?,\n" +
                "    last_triggered_at = ?,\n" +
                "    created_at = ?,\n" +
                "    updated_at = ?\n" +
                "WHERE id = ?\n";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            bindSchedule(statement, schedule);
            statement.setInt(20, schedule.id());
            statement.executeUpdate();
        }
    }

    /**
     * Parameter positions are shared by insert and update. Adding a column means changing both SQL
     * strings and this method, and moving update's id index past the new last position.
     */
    private void bindSchedule(PreparedStatement statement, SyncSchedule schedule) throws SQLException {
        statement.setString(1, schedule.name());
        statement.setBoolean(2, schedule.enabled());
        statement.setString(3, toJsonTimes(schedule.triggerTimes()));
        statement.setBoolean(4, schedule.syncSources());
        statement.setString(5, toJsonIntegers(schedule.sourceIds()));
        statement.setBoolean(6, schedule.syncEpgs());
        statement.setString(7, toJsonIntegers(schedule.epgSourceIds()));
        statement.setBoolean(8, schedule.outputM3U());
        statement.setBoolean(9, schedule.outputXML());
        statement.setString(10, schedule.runLabel());
        setLong(statement, 11, schedule.lastStartedAt());
        setLong(statement, 12, schedule.lastCompletedAt());
        setLong(statement, 13, schedule.lastSuccessAt());
        setLong(statement, 14, schedule.lastFailedAt());
        statement.setString(15, schedule.lastStatus());
        statement.setString(16, schedule.lastRunId());
        setTimestamp(statement, 17, schedule.lastTriggeredAt());
        setTimestamp(statement, 18, schedule.createdAt());
        setTimestamp(statement, 19, schedule.updatedAt());
    }

    /**
     * Binds a typed SQL NULL for a missing value instead of calling setTimestamp with null.
     */
    private void setTimestamp(PreparedStatement statement, int index, LocalDateTime dateTime) throws SQLException {
        if (dateTime == null) {
            statement.setNull(index, Types.TIMESTAMP);
        } else {
            statement.setTimestamp(index, Timestamp.valueOf(dateTime));
        }
    }

    /**
     * Writes NULL rather than 0 for a missing value, so getLong can later tell the two apart.
     */
    private void setLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * Runs a fixed query without parameters and maps every row. No rows gives an empty, mutable
     * list.
     */
    private List<SyncSchedule> loadSchedules(String query) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(query);
             ResultSet resultSet = statement.executeQuery()) {
            ArrayList<SyncSchedule> schedules = new ArrayList<>();
            while (resultSet.next()) {
                schedules.add(mapSchedule(resultSet));
            }
            return schedules;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load sync schedules", e);
        }
    }

    /**
     * Reads columns by name, so column order in the table does not matter, but argument order here
     * must match the SyncSchedule constructor.
     */
    private SyncSchedule mapSchedule(ResultSet resultSet) throws SQLException {
        return new SyncSchedule(
                resultSet.getInt("id"),
                resultSet.getString("name"),
                resultSet.getBoolean("enabled"),
                parseTimes(resultSet.getString("time_slots_json")),
                resultSet.getBoolean("sync_sources"),
                parseIntegers(resultSet.getString("source_ids_json")),
                resultSet.getBoolean("sync_epgs"),
                parseIntegers(resultSet.getString("epg_source_ids_json")),
                resultSet.getBoolean("output_m3u"),
                resultSet.getBoolean("output_xml"),
                resultSet.getString("run_label"),
                getLong(resultSet, "last_started_at"),
                getLong(resultSet, "last_completed_at"),
                getLong(resultSet, "last_success_at"),
                getLong(resultSet, "last_failed_at"),
                resultSet.getString("last_status"),
                resultSet.getString("last_run_id"),
                toLocalDateTime(resultSet.getTimestamp("last_triggered_at")),
                toLocalDateTime(resultSet.getTimestamp("created_at")),
                toLocalDateTime(resultSet.getTimestamp("updated_at"))
        );
    }

    private Long getLong(ResultSet resultSet, String columnName) throws SQLException {
        // JDBC getLong returns 0 for SQL NULL, so wasNull is checked right after the read to
        // return null instead; a stored 0 stays 0.
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    private LocalDateTime toLocalDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    /**
     * Each time is cut to hours and minutes, so 07:05:42 is stored as "07:05". A null entry
     * becomes an empty string, which parseTimes skips, so null slots do not survive a save and
     * reload.
     */
    private String toJsonTimes(List<LocalTime> times) {
        try {
            ArrayNode array = MAPPER.createArrayNode();
            for (LocalTime time : times) {
                array.add(time == null ? "" : time.withSecond(0).withNano(0).toString());
            }
            return MAPPER.writeValueAsString(array);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialize trigger times", e);
        }
    }

    /**
     * Null entries are dropped, so [3, null, 7] is stored as "[3,7]".
     */
    private String toJsonIntegers(List<Integer> values) {
        try {
            ArrayNode array = MAPPER.createArrayNode();
            for (Integer value : values) {
                if (value != null) {
                    array.add(value);
                }
            }
            return MAPPER.writeValueAsString(array);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialize integer list", e);
        }
    }

    /**
     * Blank entries are skipped. A malformed entry makes LocalTime.parse throw
     * DateTimeParseException, which is not caught and ends the whole load.
     */
    private List<LocalTime> parseTimes(String json) {
        ArrayList<LocalTime> times = new ArrayList<>();
        for (String value : parseStringArray(json)) {
            if (!value.isBlank()) {
                times.add(LocalTime.parse(value));
            }
        }
        return times;
    }

    /**
     * Numeric JSON elements arrive as their text, for example "3". Text that is not an integer
     * throws NumberFormatException out of the load.
     */
    private List<Integer> parseIntegers(String json) {
        ArrayList<Integer> values = new ArrayList<>();
        for (String value : parseStringArray(json)) {
            if (!value.isBlank()) {
                values.add(Integer.parseInt(value));
            }
        }
        return values;
    }

    /**
     * Returns the element texts of a JSON array, or an empty list for null or blank input. Any
     * other text, including valid JSON that is not an array, falls through to comma splitting.
     */
    private List<String> parseStringArray(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            JsonNode node = MAPPER.readTree(json);
            if (node != null && node.isArray()) {
                ArrayList<String> values = new ArrayList<>();
                // asText gives "" for nested arrays or objects, and the callers then skip those
                // entries as blank.
                node.forEach(entry -> values.add(entry.asText()));
                return values;
            }
        } catch (IOException ignored) {
            // Not valid JSON; fall back to comma-separated parsing below.
        }
        // Also reached for parsed JSON that is not an array: "5" becomes ["5"], and "3, 7,,9"
        // becomes ["3", "7", "9"] after trimming and dropping empty pieces.
        ArrayList<String> values = new ArrayList<>();
        for (String value : json.split(",")) {
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values;
    }
}

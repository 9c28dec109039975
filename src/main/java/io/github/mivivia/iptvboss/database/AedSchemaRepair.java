/*
 * Makes sure the foreign key from AED_CHANNEL_ASSIGNMENTS.event_key points at AED_EVENTS.event_key
 * in the connection's current schema. It reads the existing keys through JDBC metadata and drops
 * the wrong ones. It then resets assignments whose event no longer exists, adds the correct key if
 * none existed and reads the metadata again to verify.
 */
package io.github.mivivia.iptvboss.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Repairs the foreign key from AED channel assignments to AED events.
 */
final class AedSchemaRepair {

    private AedSchemaRepair() {
    }

    /**
     * previousTargets lists schema.table for every column of every event key found before repair,
     * correct ones included. pendingAssignments counts the assignments reset to PENDING.
     */
    record Result(List<String> previousTargets, int pendingAssignments) {}

    private record ForeignKeyColumn(String column, String targetSchema, String targetTable,
            String targetColumn) {}

    /**
     * Returns null when at least one event key exists and all of them are correct. Otherwise it
     * repairs the schema and returns what it found, or throws if verification fails. It neither
     * commits nor changes auto-commit.
     */
    static Result repair(Connection connection) throws SQLException {
        String schema = connection.getSchema();
        Map<String, List<ForeignKeyColumn>> keys = eventForeignKeys(connection, schema);
        if (!keys.isEmpty() && keys.values().stream()
                .allMatch(key -> isCorrect(key, schema))) {
            return null;
        }

        List<String> previousTargets = new ArrayList<>();
        boolean hasCorrectKey = false;
        int pending;
        try (Statement statement = connection.createStatement()) {
            for (Map.Entry<String, List<ForeignKeyColumn>> entry : keys.entrySet()) {
                entry.getValue().forEach(column -> previousTargets.add(
                        column.targetSchema() + "." + column.targetTable()));
                if (isCorrect(entry.getValue(), schema)) {
                    hasCorrectKey = true;
                    continue;
                }
                statement.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS DROP CONSTRAINT "
                        + quote(entry.getKey()));
            }

            // Orphaned event references are cleared first, because adding a foreign key fails
            // while child rows point at missing parents.
            pending = statement.executeUpdate("UPDATE AED_CHANNEL_ASSIGNMENTS a "
                    + "SET event_key = NULL, outcome = 'PENDING', team_uid = NULL, "
                    + "team_league_uid = NULL, refresh_requested = TRUE, "
                    + "outcome_reason = 'AED_SCHEMA_REPAIR' "
                    + "WHERE event_key IS NOT NULL AND NOT EXISTS ("
                    + "SELECT 1 FROM AED_EVENTS e WHERE e.event_key = a.event_key)");

            // Skipped when a correct key survived, so no second constraint is created.
            if (!hasCorrectKey) {
                statement.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD CONSTRAINT "
                        + "FK_AED_ASSIGNMENT_EVENT FOREIGN KEY(event_key) "
                        + "REFERENCES AED_EVENTS(event_key)");
            }
        }

        // Every remaining event key must pass. An empty result means the added constraint is not
        // visible.
        Map<String, List<ForeignKeyColumn>> verified =
                eventForeignKeys(connection, schema);
        if (verified.isEmpty() || verified.values().stream().anyMatch(
                key -> !isCorrect(key, schema))) {
            throw new SQLException(
                    "AED assignment event foreign key verification failed");
        }
        return new Result(List.copyOf(previousTargets), pending);
    }

    private static Map<String, List<ForeignKeyColumn>> eventForeignKeys(
            Connection connection, String schema) throws SQLException {
        Map<String, List<ForeignKeyColumn>> keys = new LinkedHashMap<>();
        // getImportedKeys returns one row per key column. Rows are grouped by FK_NAME, so a
        // composite key becomes a single list.
        try (ResultSet rows = connection.getMetaData().getImportedKeys(
                connection.getCatalog(), schema, "AED_CHANNEL_ASSIGNMENTS")) {
            while (rows.next()) {
                keys.computeIfAbsent(rows.getString("FK_NAME"),
                        ignored -> new ArrayList<>())
                        .add(new ForeignKeyColumn(rows.getString("FKCOLUMN_NAME"),
                                rows.getString("PKTABLE_SCHEM"),
                                rows.getString("PKTABLE_NAME"),
                                rows.getString("PKCOLUMN_NAME")));
            }
        }
        // Only keys with an EVENT_KEY column are kept; the match is an exact, case-sensitive
        // string comparison.
        keys.values().removeIf(columns -> columns.stream()
                .noneMatch(column -> "EVENT_KEY".equals(column.column())));
        return keys;
    }

    /**
     * Example: a key on EVENT_KEY plus another column fails the size check, and a key pointing at
     * AED_EVENTS in another schema fails the equality check.
     */
    private static boolean isCorrect(List<ForeignKeyColumn> columns, String schema) {
        return columns.size() == 1 && columns.getFirst().equals(new ForeignKeyColumn(
                "EVENT_KEY", schema, "AED_EVENTS", "EVENT_KEY"));
    }

    /**
     * Example: FK"A becomes "FK""A", so the DROP names the exact stored constraint.
     */
    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}

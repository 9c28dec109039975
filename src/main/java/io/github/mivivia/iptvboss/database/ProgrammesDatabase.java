/*
 * Keeps the output programmes of every channel in one PROGRAMMES table, created with its
 * (channel_id, start_timestamp) index each time the store opens. A channel's guide is refreshed by
 * calling clearProgrammes and then addProgrammes for the same ids. getProgrammes reads them back
 * in start order and can stop after a number of upcoming entries. The insert and the select share
 * COLUMNS, so their column order stays aligned. Errors are logged, and the caller is left with
 * nothing stored or with a partial or empty list.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.epg.Programme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The output programmes (keyed by the output tvg-id) that the XC server serves through get_short_epg and
 * get_simple_data_table. basePath is the H2 path without ".mv.db".
 */
public class ProgrammesDatabase extends H2FileStore {

    /**
     * Order matters: addProgrammes binds parameters 1 to 11 in this order, and getProgrammes reads
     * the same columns at 2 to 12 because its select puts id first.
     */
    private static final String COLUMNS = "epg_id, channel_id, title, lang, start_time, end_time, stop_time, description, icon, start_timestamp, stop_timestamp";

    public ProgrammesDatabase(String basePath) throws SQLException, ClassNotFoundException {
        super(basePath, "programmes database");
        execute("CREATE TABLE IF NOT EXISTS PROGRAMMES (id BIGINT AUTO_INCREMENT PRIMARY KEY, epg_id VARCHAR, channel_id VARCHAR, title CLOB, lang VARCHAR, "
                + "start_time VARCHAR, end_time VARCHAR, stop_time VARCHAR, description CLOB, icon VARCHAR, start_timestamp BIGINT, stop_timestamp BIGINT)");
        execute("CREATE INDEX IF NOT EXISTS PROGRAMMES_CHANNEL_START ON PROGRAMMES (channel_id, start_timestamp)");
    }

    public static ProgrammesDatabase openWithRecovery(String basePath, String reason, boolean allowStaleLockRecovery)
            throws SQLException, ClassNotFoundException {
        return H2StartupRecovery.openProgrammesDatabase(basePath, reason, allowStaleLockRecovery);
    }

    /** Removes the stored programmes of the given output channels (before their guide is stored again). */
    public void clearProgrammes(Collection<String> channelIds) {
        // One DELETE per channel id is batched. Auto-commit stays on here, and an empty collection
        // sends an empty batch.
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM PROGRAMMES WHERE channel_id = ?")) {
            for (String channelId : channelIds) {
                statement.setString(1, channelId);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            log("Failed to clear programmes", e);
        }
    }

    public void addProgrammes(List<Programme> programmes) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO PROGRAMMES (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // With auto-commit off, the whole list is one transaction, committed after the batch
            // runs.
            connection.setAutoCommit(false);
            for (Programme programme : programmes) {
                statement.setString(1, programme.getEpg_id());
                statement.setString(2, programme.getChannel_id());
                statement.setString(3, programme.getTitle());
                statement.setString(4, programme.getLang());
                statement.setString(5, programme.getStart());
                statement.setString(6, programme.getEnd());
                statement.setString(7, programme.getStop());
                statement.setString(8, programme.getDescription());
                statement.setString(9, programme.getIcon());
                statement.setLong(10, programme.getStart_timestamp());
                statement.setLong(11, programme.getStop_timestamp());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            log("Failed to store " + programmes.size() + " programmes", e);
        }
    }

    /**
     * The programmes of one output channel starting at or after start (UTC epoch seconds), in start order. With a
     * limit other than -1, programmes are taken until limit of them start in the future (as EpgSource does).
     */
    public ArrayList<Programme> getProgrammes(String channelId, long start, int limit) {
        ArrayList<Programme> programmes = new ArrayList<>();
        // now is taken once, so every row is compared with the same instant.
        long now = Instant.now().getEpochSecond();
        int upcoming = 0;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT id, " + COLUMNS
                     + " FROM PROGRAMMES WHERE channel_id = ? AND start_timestamp >= ? ORDER BY start_timestamp, id")) {
            statement.setString(1, channelId);
            statement.setLong(2, start);
            try (ResultSet rs = statement.executeQuery()) {
                // The limit is checked before each row is read. With limit 2 and rows starting in
                // the past, future, future, future, the loop takes the past row (upcoming 0), the
                // first future row (1) and the second future row (2), then stops. That is three
                // rows, because past programmes never count toward the limit.
                while (rs.next() && (limit == -1 || upcoming < limit)) {
                    Programme programme = new Programme();
                    programme.setId(rs.getLong(1));
                    programme.setEpg_id(rs.getString(2));
                    programme.setChannel_id(rs.getString(3));
                    programme.setTitle(rs.getString(4));
                    programme.setLang(rs.getString(5));
                    programme.setStart(rs.getString(6));
                    programme.setEnd(rs.getString(7));
                    programme.setStop(rs.getString(8));
                    programme.setDescription(rs.getString(9));
                    programme.setIcon(rs.getString(10));
                    programme.setStart_timestamp(rs.getLong(11));
                    programme.setStop_timestamp(rs.getLong(12));
                    programmes.add(programme);
                    // Only starts strictly after now count, so a programme starting in this very
                    // second is not counted.
                    if (programme.getStart_timestamp() > now) {
                        upcoming++;
                    }
                }
            }
        } catch (SQLException e) {
            log("Failed to read programmes for " + channelId, e);
        }
        // On failure this returns the rows read so far, not null.
        return programmes;
    }
}

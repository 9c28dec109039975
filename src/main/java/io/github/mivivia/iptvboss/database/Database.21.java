package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class Database {

    public void createNewTagsExportTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                    "tagkey VARCHAR," +
                    "type VARCHAR," +
                    "sportsislive BOOLEAN," +
                    "checktitle BOOLEAN," +
                    "checksubtitle BOOLEAN," +
                    "checkdesc BOOLEAN," +
                    "PRIMARY KEY (tag_id))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    private boolean doesNewTagExist(NewTag newTag) {
        String queryBuilder = "SELECT Count(tag_id) FROM NEWTAGS WHERE tag_id = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, newTag.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int count = 0;
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
                return (count > 0);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public int addNewTag(NewTag newTag) {
        markGuiBackupDirty("new tag added");
        int key = -1;
        if (!doesNewTagExist(newTag)) {
            String queryBuilder = "INSERT INTO NEWTAGS (" +
                    "tagkey, " +
                    "type, " +
                    "sportsislive, " +
                    "checktitle, " +
                    "checksubtitle, " +
                    "checkdesc" +
                    ") VALUES (?, ?, ?, ?, ?, ?)";

            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, newTag.getKey());
                preparedStatement.setString(2, newTag.getType());
                preparedStatement.setBoolean(3, newTag.getSportsAreLive());
                preparedStatement.setBoolean(4, newTag.getCheckTitle());
                preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
                preparedStatement.setBoolean(6, newTag.getCheckDescription());
                preparedStatement.executeUpdate();
                Statement statement = connection.createStatement();
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        key = rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
        return key;
    }

    public void removeNewTag(NewTag newTag) {
        if (doesNewTagExist(newTag)) {
            markGuiBackupDirty("new tag removed");
            String queryBuilder = "DELETE FROM NEWTAGS WHERE tag_id = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, newTag.getId());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updateNewTag(NewTag newTag) {
        markGuiBackupDirty("new tag updated");
        String queryBuilder = "UPDATE NEWTAGS SET " +
                "tagkey = ?, " +
                "type = ?, " +
                "sportsislive = ?, " +
                "checktitle = ?, " +
                "checksubtitle = ?, " +
                "checkdesc = ?" +
                " WHERE tag_id = ?;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());
            preparedStatement.setInt(7, newTag.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void loadNewTags() {
        String queryBuilder = "SELECT * FROM NEWTAGS ;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int tagIdNum = resultSet.findColumn("tag_id");
                int tagKeyNum = resultSet.findColumn("tagkey");
                int typeNum = resultSet.findColumn("type");
                int sportsIsLiveNum = resultSet.findColumn("sportsislive");
                int checkTitleNum = resultSet.findColumn("checktitle");
                int checkSubNum = resultSet.findColumn("checksubtitle");
                int checkDescNum = resultSet.findColumn("checkdesc");

                while (resultSet.next()) {
                    int tagId = resultSet.getInt(tagIdNum);
                    String tagKey = resultSet.getString(tagKeyNum);
                    String type = resultSet.getString(typeNum);
                    boolean sportsIsLive = resultSet.getBoolean(sportsIsLiveNum);
                    boolean checkTitle = resultSet.getBoolean(checkTitleNum);
                    boolean checkSubtitle = resultSet.getBoolean(checkSubNum);
                    boolean checkDesc = resultSet.getBoolean(checkDescNum);

                    NewTag newTag = new NewTag();
                    newTag.setId(tagId);
                    newTag.setKey(tagKey);
                    newTag.setType(type);
                    newTag.setSportsAreLive(sportsIsLive);
                    newTag.setCheckTitle(checkTitle);
                    newTag.setCheckSubtitle(checkSubtitle);
                    newTag.setCheckDescription(checkDesc);

                    IPTVBoss.getEpgManger().addNewTag(newTag);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropProgrammesTable() {
        String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean oldEpgSourceTableExists() {
        String tablename = "EPGSOURCES";
        int count = 0;
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?;";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, tablename);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                        return count > 0;
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public void deleteOldEpgSourcesTable() {
        String sql = "DROP TABLE EPGSOURCES";
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateCustomEpgSource(int oldId, EpgSource source) {
        String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setInt(2, oldId);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
        ArrayList<Source> sources = getSources();
        for (Source sourceNum : sources) {
            queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void createSettingsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR,varvalue VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncSchedulesTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SYNC_SCHEDULES (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "name VARCHAR," +
                    "enabled BOOLEAN," +
                    "time_slots_json CLOB," +
                    "sync_sources BOOLEAN," +
                    "source_ids_json CLOB," +
                    "sync_epgs BOOLEAN," +
                    "epg_source_ids_json CLOB," +
                    "output_m3u BOOLEAN," +
                    "output_xml BOOLEAN," +
                    "run_label VARCHAR," +
                    "last_started_at BIGINT," +
                    "last_completed_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "last_triggered_at TIMESTAMP," +
                    "created_at TIMESTAMP," +
                    "updated_at TIMESTAMP" +
                    ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_ENABLED ON SYNC_SCHEDULES (enabled)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_TRIGGERED ON SYNC_SCHEDULES (last_triggered_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_STARTED ON SYNC_SCHEDULES (last_started_at)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncRunHistoryTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SYNC_RUN_HISTORY (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "schedule_id INT," +
                    "schedule_name VARCHAR," +
                    "run_id VARCHAR," +
                    "run_source VARCHAR," +
                    "device_id VARCHAR," +
                    "started_at BIGINT," +
                    "completed_at BIGINT," +
                    "status VARCHAR," +
                    "sync_sources BOOLEAN," +
                    "sync_epgs BOOLEAN," +
                    "output_m3u BOOLEAN," +
                    "output_xml BOOLEAN," +
                    "source_success_count INT," +
                    "source_failed_count INT," +
                    "source_skipped_count INT," +
                    "epg_success_count INT," +
                    "epg_failed_count INT," +
                    "epg_skipped_count INT," +
                    "notes CLOB" +
                    ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_id INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_name VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_source VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS device_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_sources BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_epgs BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_m3u BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_xml BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS notes CLOB");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SCHEDULE ON SYNC_RUN_HISTORY (schedule_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_RUN_ID ON SYNC_RUN_HISTORY (run_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_COMPLETED ON SYNC_RUN_HISTORY (completed_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SOURCE ON SYNC_RUN_HISTORY (run_source)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewSettingsVariable(String name, String value) {
        String queryBuilder = "INSERT INTO SETTINGS (name, varvalue) VALUES (?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateSettingsVariable(String name, String value) {
        String queryBuilder = "UPDATE SETTINGS SET varvalue = ? WHERE name = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public String getSettingsVariable(String name) throws SQLException {
        String queryBuilder = "SELECT * FROM SETTINGS WHERE name = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int variableValueCol = resultSet.findColumn("varvalue");
                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    public HashMap<String, String> getVariables() {
        HashMap<String, String> variables = new HashMap<>();
        String queryBuilder = "SELECT * FROM SETTINGS;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int nameCol = resultSet.findColumn("name");
                int variableValueCol = resultSet.findColumn("varvalue");
                while (resultSet.next()) {
                    String name = resultSet.getString(nameCol);
                    String value = resultSet.getString(variableValueCol);
                    variables.put(name, value);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return variables;
    }

    public boolean recordUserPlaybackActivity(int userNumber, long timestamp, String streamType, String streamName, String streamId) {
        // Only moves forward: older playback events never overwrite a newer one
        String query = "UPDATE USERS SET last_played_at = ?, last_played_type = ?, last_played_name = ?, last_played_stream_id = ? WHERE user_number = ? AND (last_played_at IS NULL OR last_played_at <= ?)";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setString(2, streamType);
            statement.setString(3, streamName);
            statement.setString(4, streamId);
            statement.setInt(5, userNumber);
            statement.setLong(6, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    public int getUserCount() {
        int count = 1;
        String queryBuilder = "SELECT COUNT(user_number) as count_number FROM USERS;";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt("count_number");
                        return count;
                    }
                }
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return count;
    }

    public void createNewTagsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {

            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getTables(null, null, "NEWTAGS", null);
            if (tables.next()) {
                connection.setAutoCommit(false);
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } else {
                // Table is new: create it and seed the default tags
                connection.setAutoCommit(false);
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
                NewTag asterisk = new NewTag();
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
                int id = addNewTag(asterisk);
                asterisk.setId(id);

                NewTag newBracket = new NewTag();
                newBracket.setKey(" [NEW]");
                newBracket.setType("NEW");
                newBracket.setSportsAreLive(true);
                newBracket.setCheckTitle(true);
                newBracket.setCheckSubtitle(false);
                newBracket.setCheckDescription(false);
                id = addNewTag(newBracket);
                newBracket.setId(id);

                NewTag liveBracket = new NewTag();
                liveBracket.setKey(" [LIVE]");
                liveBracket.setType("LIVE");
                liveBracket.setSportsAreLive(true);
                liveBracket.setCheckTitle(true);
                liveBracket.setCheckSubtitle(false);
                liveBracket.setCheckDescription(false);
                id = addNewTag(liveBracket);
                liveBracket.setId(id);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }
}

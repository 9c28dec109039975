package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.utils.Prefix;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Database {

    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);

    private final ObjectMapper mapper = new ObjectMapper();

    private boolean isDummyChannelRow(ResultSet resultSet, int titleRegexColumn, int sportsIdColumn,
            int sportsIdsColumn, int leagueIdColumn) throws SQLException {
        return isBlank(resultSet.getString(titleRegexColumn)) && isBlank(resultSet.getString(sportsIdColumn))
                && isBlank(resultSet.getString(sportsIdsColumn)) && isBlank(resultSet.getString(leagueIdColumn));
    }

    private EpgDuration parseStoredEpgDuration(String value, EpgDuration defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return defaultValue;
        }
    }

    private EpgDuration parseStoredAdvancedEpgDuration(String value) {
        if (isBlank(value)) {
            return null;
        }

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String toStoredEpgDuration(EpgDuration duration) {
        return duration == null ? null : duration.toString();
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public boolean hasEpgidKey(String epgidKey) {
        int count = 0;
        String queryBuilder = "SELECT Count(epgid) FROM EPGCHANNELS WHERE epgid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, epgidKey);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public Set<String> getExistingEpgidKeys(Collection<String> epgidKeys) {
        if (epgidKeys == null || epgidKeys.isEmpty()) {
            return Set.of();
        }

        List<String> keys = epgidKeys.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (keys.isEmpty()) {
            return Set.of();
        }

        final String sql = "SELECT epgid FROM EPGCHANNELS WHERE epgid IN (" + getBossIdPlaceholders(keys.size()) + ")";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setBossIdParameters(statement, keys);
            try (ResultSet resultSet = statement.executeQuery()) {
                LinkedHashSet<String> result = new LinkedHashSet<>();
                while (resultSet.next()) {
                    result.add(resultSet.getString(1));
                }
                return result;
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return Set.of();
    }

    public void createPrefixTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS prefixes (prefixid INT NOT NULL AUTO_INCREMENT,prefix VARCHAR,PRIMARY KEY (prefixid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Adds a new prefix to the database.
     *
     * This method marks the GUI backup as dirty, creates a new prefix in the
     * PREFIXES table,
     * and retrieves the ID of the newly created prefix.
     *
     * @param prefix the prefix to add
     * @return the newly created Prefix object with its ID, or null if creation
     *         failed
     */
    public Prefix addNewPrefix(String prefix) {
        markGuiBackupDirty("prefix added");
        String queryBuilder = "INSERT INTO PREFIXES (prefix) VALUES (?)";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, prefix);
                preparedStatement.executeUpdate();
                Statement statement = connection.createStatement();
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        return new Prefix(rs.getInt(1), prefix);
                    }
                }
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    private boolean doesPrefixExist(Prefix prefix) {
        int count = 0;
        String queryBuilder = "SELECT Count(prefixid) FROM PREFIXES WHERE prefixid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, prefix.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return (count > 0);
    }

    public void removePrefix(Prefix prefix) {
        if (doesPrefixExist(prefix)) {
            markGuiBackupDirty("prefix removed");
            String queryBuilder = "DELETE FROM PREFIXES WHERE prefixid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, prefix.getId());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updatePrefix(Prefix prefix) {
        markGuiBackupDirty("prefix updated");
        String queryBuilder = "UPDATE PREFIXES SET prefix = ? WHERE prefixid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, prefix.getPrefix());
            preparedStatement.setInt(2, prefix.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Prefix> getAutoRemovePrefixes() {
        ArrayList<Prefix> prefixes = new ArrayList<>();
        String queryBuilder = "SELECT * FROM PREFIXES;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet == null) return prefixes;
                // Look up the column indexes once before iterating the rows.
                int prefixIdColumn = resultSet.findColumn("prefixid");
                int prefixColumn = resultSet.findColumn("prefix");
                while (resultSet.next())
                    prefixes.add(new Prefix(resultSet.getInt(prefixIdColumn), resultSet.getString(prefixColumn)));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return prefixes;
    }

    public void createLayoutsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTS (" + "layoutid INT NOT NULL UNIQUE," + "name VARCHAR,"
                    + "cloudsyncenabled BOOLEAN," + "uploadrawepg BOOLEAN," + "uploadzippedepg BOOLEAN,"
                    + "m3ufilename VARCHAR," + "epgfilename VARCHAR," + "outputdirectory VARCHAR,"
                    + "useoutputdirectory BOOLEAN," + "cloudfolder VARCHAR," + "m3ulink VARCHAR,"
                    + "tinyurlm3ulink VARCHAR," + "epglink VARCHAR," + "tinyurlepglink VARCHAR," + "epggzlink VARCHAR,"
                    + "tinyurlepggzlink VARCHAR," + "usechannelnumbers BOOLEAN," + "enabled BOOLEAN,"
                    + "projectorder INT," + "users VARCHAR," + "outputlayoutepg BOOLEAN,"
                    + "startingchannelnumber INT," + "newsourcecategories VARCHAR," + "m3uenabled BOOLEAN,"
                    + "xcenabled BOOLEAN," + "daystokeep INT," + "epgoverride BOOLEAN," + "m3uoutputtags VARCHAR,"
                    + "prefergzippedepginm3u BOOLEAN DEFAULT false," + "title VARCHAR," + "description VARCHAR,"
                    + "to_remove VARCHAR," + "cleanupemptygroupsonsync BOOLEAN DEFAULT false," + "lastoutputattemptat BIGINT DEFAULT 0,"
                    + "lastoutputsuccessat BIGINT DEFAULT 0," + "lastoutputstatus VARCHAR DEFAULT 'never',"
                    + "lastoutputtypes VARCHAR DEFAULT '',"
                    + "lastoutputerror VARCHAR DEFAULT ''," + "PRIMARY KEY (layoutid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesLayoutExist(Layout layout) {
        int count = 0;
        String queryBuilder = "SELECT Count(layoutid) FROM LAYOUTS WHERE layoutid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return (count > 0);
    }

    public void addNewLayout(Layout layout) {
        markGuiBackupDirty("layout added");
        String queryBuilder = "INSERT INTO LAYOUTS (layoutid, name, cloudsyncenabled, uploadrawepg, uploadzippedepg, m3ufilename, epgfilename, cloudfolder, m3ulink, tinyurlm3ulink, epglink, tinyurlepglink, epggzlink, tinyurlepggzlink, enabled, projectorder, outputdirectory, useoutputdirectory, users, outputlayoutepg, startingchannelnumber, newsourcecategories, m3uoutputtags, prefergzippedepginm3u, m3uenabled, xcenabled, daystokeep, epgoverride, title, description, to_remove, cleanupemptygroupsonsync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            preparedStatement.setString(2, layout.getName());
            preparedStatement.setBoolean(3, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(4, layout.isUploadRawEPG());
            preparedStatement.setBoolean(5, layout.isUploadZippedEPG());
            preparedStatement.setString(6, layout.getM3uFileName());
            preparedStatement.setString(7, layout.getEpgFileName());
            preparedStatement.setString(8, layout.getCloudFolder());
            preparedStatement.setString(9, layout.getM3ULink());
            preparedStatement.setString(10, layout.getTinyURLM3ULink());
            preparedStatement.setString(11, layout.getEPGLink());
            preparedStatement.setString(12, layout.getTinyURLEPGLink());
            preparedStatement.setString(13, layout.getEPGGZLink());
            preparedStatement.setString(14, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(15, layout.isEnabled());
            preparedStatement.setInt(16, layout.getOrder());
            preparedStatement.setString(17, layout.getOutputDirectory());
            preparedStatement.setBoolean(18, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
            preparedStatement.setInt(21, layout.getStartingChannelNumber());
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(23, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(24, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(25, layout.isM3UEnabled());
            preparedStatement.setBoolean(26, layout.isXCEnabled());
            preparedStatement.setInt(27, layout.getDaysToKeep());
            preparedStatement.setBoolean(28, layout.isEpgOverride());
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(31, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(32, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public void removeLayout(Layout layout) {
        if (doesLayoutExist(layout)) {
            markGuiBackupDirty("layout removed");
            String queryBuilder = "DROP TABLE IF EXISTS LAYOUTCHANNELS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DROP TABLE IF EXISTS LAYOUTGROUPS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DELETE FROM LAYOUTS WHERE layoutid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, layout.getLayoutId());
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
                xcPasswords.reconcile();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updateLayout(Layout layout) {
        // Re-run the update inside an XC mutation when none is active yet.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateLayout(layout);
                return null;
            });
            return;
        }
        markGuiBackupDirty("layout updated");
        String queryBuilder = "UPDATE LAYOUTS SET name = ?, cloudsyncenabled = ?, uploadrawepg = ?, uploadzippedepg = ?, m3ufilename = ?, epgfilename = ?, cloudfolder = ?, m3ulink = ?, tinyurlm3ulink = ?, epglink = ?, tinyurlepglink = ?, epggzlink = ?, tinyurlepggzlink = ?, enabled = ?, projectorder = ?, outputdirectory = ?, useoutputdirectory = ?, users = ?, outputlayoutepg = ?, startingchannelnumber = ?, newsourcecategories = ?, m3uoutputtags = ?, prefergzippedepginm3u = ?, m3uenabled = ?, xcenabled = ?, daystokeep = ?, epgoverride = ?, title = ?, description = ?, to_remove = ?, cleanupemptygroupsonsync = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, layout.getName());
            preparedStatement.setBoolean(2, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(3, layout.isUploadRawEPG());
            preparedStatement.setBoolean(4, layout.isUploadZippedEPG());
            preparedStatement.setString(5, layout.getM3uFileName());
            preparedStatement.setString(6, layout.getEpgFileName());
            preparedStatement.setString(7, layout.getCloudFolder());
            preparedStatement.setString(8, layout.getM3ULink());
            preparedStatement.setString(9, layout.getTinyURLM3ULink());
            preparedStatement.setString(10, layout.getEPGLink());
            preparedStatement.setString(11, layout.getTinyURLEPGLink());
            preparedStatement.setString(12, layout.getEPGGZLink());
            preparedStatement.setString(13, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(14, layout.isEnabled());
            preparedStatement.setInt(15, layout.getOrder());
            preparedStatement.setString(16, layout.getOutputDirectory());
            preparedStatement.setBoolean(17, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(18, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(19, layout.isOutputLayoutEpg());
            preparedStatement.setInt(20, layout.getStartingChannelNumber());
            preparedStatement.setString(21, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(23, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(24, layout.isM3UEnabled());
            preparedStatement.setBoolean(25, layout.isXCEnabled());
            preparedStatement.setInt(26, layout.getDaysToKeep());
            preparedStatement.setBoolean(27, layout.isEpgOverride());
            preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(31, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setInt(32, layout.getLayoutId());
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public void updateLayoutOutputStatus(Layout layout) {
        markGuiBackupDirty("layout output status updated");
        String queryBuilder = "UPDATE LAYOUTS SET lastoutputattemptat = ?, lastoutputsuccessat = ?, lastoutputstatus = ?, lastoutputtypes = ?, lastoutputerror = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setLong(1, layout.getLastOutputAttemptAt());
            preparedStatement.setLong(2, layout.getLastOutputSuccessAt());
            preparedStatement.setString(3, layout.getLastOutputStatus());
            preparedStatement.setString(4, layout.getLastOutputTypes());
            preparedStatement.setString(5, layout.getLastOutputError());
            preparedStatement.setInt(6, layout.getLayoutId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

}

package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Database {
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);
    private final Object aedPersistenceLock = new Object();
    private final ObjectMapper mapper = new ObjectMapper();

    private record AedDeletion(boolean changed, boolean orphansPossible) {
    }


    public void updateCategory(Category chg ) {
        String sql = "UPDATE CATEGORIES" + chg.getSourceId() + " SET name = ?, lastsync = ?, catorder = ?, included = ?, autoclear = ?, ignorenamechanges = ?, defaultepgsourceid = ? WHERE categoryid = ?;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, chg.getName());
            preparedStatement.setString(2, chg.getLastSync());
            preparedStatement.setInt(3, chg.getCategoryOrder());
            preparedStatement.setBoolean(4, chg.isIncluded());
            preparedStatement.setBoolean(5, chg.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(6, chg.isIgnoreNameChanges());
            preparedStatement.setInt(7, chg.getDefaultEpgSource());
            preparedStatement.setString(8, chg.getId());
            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }



    public void removeCategory(Category cat) {
        String sql = "DELETE FROM CATEGORIES" + cat.getSourceId() + " WHERE categoryid = ?";
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            preparedStatement.setString(1, cat.getId());
            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public HashMap<Category.Type,ArrayList<Category>> getCategories(Source source) {
        HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
        String sql = "SELECT * FROM CATEGORIES" + source.getSourceId();
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                ResultSet resultSet = preparedStatement.executeQuery();

        ) {
            while (resultSet.next()) {

                Category category = getCategory(resultSet, source);
                if (!categories.containsKey(category.getType())){
                    categories.put(category.getType(), new ArrayList<>());
                }
                categories.get(category.getType()).add(category);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return categories;
    }

    private Category getCategory(ResultSet resultSet, Source source) throws SQLException {
        int categoryIdCol = resultSet.findColumn("categoryid");
        String id = resultSet.getString(categoryIdCol);

        int nameCol = resultSet.findColumn("name");
        String name = resultSet.getString(nameCol);

        int lastSyncCol = resultSet.findColumn("lastsync");
        String lastSync = resultSet.getString(lastSyncCol);

        int typeCol = resultSet.findColumn("type");
        Category.Type type = Category.Type.valueOf(resultSet.getString(typeCol));

        int orderCol = resultSet.findColumn("catorder");
        int order = resultSet.getInt(orderCol);

        int includedCol = resultSet.findColumn("included");
        boolean included = resultSet.getBoolean(includedCol);

        int autoClearCol = resultSet.findColumn("autoclear");
        boolean autoClear = resultSet.getBoolean(autoClearCol);

        int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
        boolean ignoreNameChanges = resultSet.getBoolean(ignoreNameChangesCol);

        int defaultEpgCol = resultSet.findColumn("defaultepgsourceid");
        int defaultEpg = resultSet.getInt(defaultEpgCol);

        return new Category(type, id, name, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
    }

    public void createChannelsTable(Source source) {
        String table = "CREATE TABLE IF NOT EXISTS CHANNELS" + source.getSourceId() + " (channelkey VARCHAR," +
                "channelname VARCHAR," +
                "channelorder INT," +
                "duration VARCHAR," +
                "epgid INT," +
                "tvgid VARCHAR," +
                "orgtvgid VARCHAR," +
                "tvglogo VARCHAR," +
                "orglogo VARCHAR,"+
                "categoryid VARCHAR," +
                "orgcategoryid VARCHAR," +
                "url VARCHAR," +
                "lastsync VARCHAR," +
                "type VARCHAR," +
                "catchup BOOLEAN," +
                "orgchannelname VARCHAR," +
                "addedtoboss LONG," +
                "catchupstring VARCHAR," +
                "catchupsource VARCHAR," +
                "catchupdays VARCHAR," +
                "ignorenamechanges BOOLEAN," +
                "yearcol VARCHAR," +
                "title VARCHAR," +
                "rating DOUBLE," +
                "rating5based DOUBLE," +
                "container VARCHAR," +
                "adddate VARCHAR," +
                "plot VARCHAR," +
                "castcol VARCHAR," +
                "director VARCHAR," +
                "genre VARCHAR," +
                "backdroppath VARCHAR," +
                "youtubetrailer VARCHAR," +
                "runtime VARCHAR," +
                "releasedate VARCHAR," +
                "episodes TEXT," +
                "timeshift VARCHAR," +
                "cuid VARCHAR," +
                "autoupdatelogo BOOLEAN," +
                "autologosource VARCHAR," +
                "magicmapped VARCHAR," +
                "lastadvdumupdate LONG," +
                "aedneedsrefresh BOOLEAN DEFAULT false," +
                "lastaedupdatename VARCHAR," +
                "lastaedupdatelogo VARCHAR," +
                "lastaedevent VARCHAR," +
                "lastaedleague VARCHAR," +
                "lastaedteam VARCHAR," +
                "lastaedtime LONG," +
                "lastaedregexexplicitdate BOOLEAN DEFAULT false," +
                "staleeventname BOOLEAN DEFAULT false," +
                "extvlcopt VARCHAR," +
                "sxmtype VARCHAR," +
                "aedNumber INT," +
                "aedlookupchannelname VARCHAR," +
                "INDEX (channelkey)," +
                "INDEX (categoryid)" +
                ")";
        try (
                Connection connection = getConnection();
                Statement stmt = connection.createStatement())
        {
            connection.setAutoCommit(false);
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            updateTable("CHANNELS" + source.getSourceId(), "aedneedsrefresh", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "staleeventname", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "sxmtype", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "aedlookupchannelname", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "lastaedregexexplicitdate", "BOOLEAN", "false");

        }
        catch (SQLException e) {
            errorHandler(e);
        }

    }
    public void addNewChannel(Channel chan) {
        synchronized (aedOutputIds) {
            aedOutputIds.applyKnownNumber(chan);
            addNewChannelWithOutputIds(chan);
        }
    }

    private void addNewChannelWithOutputIds(Channel chan) {
        markGuiBackupDirty("source channel added");
        String sql = "INSERT INTO CHANNELS" + chan.getSourceId() + " (channelkey, channelname, duration, epgid, tvgid," +
                " orgtvgid," +
                "tvglogo, orglogo, categoryid," +
                " orgcategoryid, url, lastsync, type, catchup, orgchannelname, addedtoboss, catchupstring, " +
                "catchupsource, catchupdays, channelorder, ignorenamechanges, yearcol, title, rating, rating5based, " +
                "container, adddate, plot, castcol, director, genre, backdroppath, youtubetrailer, runtime, releasedate, " +
                "episodes, timeshift, cuid, autoupdatelogo, autologosource, magicmapped, " +
                "lastadvdumupdate, aedneedsrefresh, lastaedupdatename, lastaedupdatelogo, lastaedevent, lastaedleague, lastaedteam, lastaedtime, lastaedregexexplicitdate, staleeventname, extvlcopt, sxmtype, aedNumber, "+
                "aedlookupchannelname) VALUES (" +
                "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?)";
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            preparedStatement.setString(1, chan.getChannelKey());
            preparedStatement.setString(2, chan.getChannelname());
            preparedStatement.setString(3, chan.getDuration());
            preparedStatement.setInt(4, chan.getEpgSourceId());
            preparedStatement.setString(5, chan.getTvgid());
            preparedStatement.setString(6, chan.getOrgTvgid());
            preparedStatement.setString(7, chan.getTvglogo());
            preparedStatement.setString(8, chan.getOrgLogo());
            preparedStatement.setString(9, chan.getCategoryId());
            preparedStatement.setString(10, chan.getOriginalCategoryId());
            preparedStatement.setString(11, chan.getChannelUrl(true, null));
            preparedStatement.setString(12, chan.getLastSync());
            preparedStatement.setString(13, chan.getType().toString());
            preparedStatement.setBoolean(14, chan.catchupEnabled());
            preparedStatement.setString(15, chan.getOrginalChannelName());
            preparedStatement.setLong(16, chan.getAddedToBoss());
            preparedStatement.setString(17, chan.getCatchupString());
            preparedStatement.setString(18, chan.getCatchupSource());
            preparedStatement.setString(19, ""+chan.getCatchupDays());
            preparedStatement.setInt(20, chan.getChannelOrder());
            preparedStatement.setBoolean(21, chan.isIgnoreNameChanges());
            preparedStatement.setString(22, chan.getYear());
            preparedStatement.setString(23, chan.getTitle());
            preparedStatement.setDouble(24, chan.getRating());
            preparedStatement.setDouble(25, chan.getRating_5based());
            preparedStatement.setString(26, chan.getContainerType());
            preparedStatement.setString(27, chan.getAdded());
            preparedStatement.setString(28, chan.getPlot());
            preparedStatement.setString(29, chan.getCast());
            preparedStatement.setString(30, chan.getDirector());
            preparedStatement.setString(31, chan.getGenre());
            preparedStatement.setString(32, chan.getBackdrop());
            preparedStatement.setString(33, chan.getYoutube_trailer());
            preparedStatement.setString(34, chan.getRun_time());
            preparedStatement.setString(35, chan.getRelease_date());
            preparedStatement.setString(36, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(37, chan.getTimeshift());
            preparedStatement.setString(38, chan.getCuid());
            preparedStatement.setBoolean(39, chan.isUpdateLogoOnSync());
            preparedStatement.setString(40, chan.getUpdateLogoSource());
            preparedStatement.setBoolean(41, chan.isMagicMapped());
            preparedStatement.setLong(42, chan.getLastAdvDumOutput());
            preparedStatement.setBoolean(43, chan.isAedNeedsRefresh());
            preparedStatement.setString(44, chan.getLastAEDUpdateChannelName());
            preparedStatement.setString(45, chan.getLastAEDUpdateLogo());
            preparedStatement.setString(46, chan.getLastAEDEvent());
            preparedStatement.setString(47, chan.getLastAEDLeague());
            preparedStatement.setString(48, chan.getTeamBasedAEDTeam());
            preparedStatement.setLong(49, chan.getLastAEDStartTime());
            preparedStatement.setBoolean(50, chan.isLastAEDRegexExplicitDate());
            preparedStatement.setBoolean(51, chan.isStaleEventName());
            preparedStatement.setString(52, chan.getEXTVLCOPT());
            preparedStatement.setString(53, chan.getSxmType());
            preparedStatement.setInt(54, chan.getAEDNumber());
            preparedStatement.setString(55, chan.getAedLookupChannelName());
            preparedStatement.executeUpdate();
            aedOutputIds.channelSaved(chan);

        }
        catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }



    public void updateChannel(Channel chan) {
        updateChannel(chan, null);
    }

    public void saveAedChannelEditsStrict(Collection<Channel> edits) {
        if (edits.isEmpty()) {
            return;
        }

        synchronized (aedOutputIds) {
            synchronized (aedPersistenceLock) {
                Map<Integer, List<Channel>> bySource = new TreeMap<>();
                for (Channel edit : edits) {
                    bySource.computeIfAbsent(edit.getSourceId(), ignored -> new ArrayList<>()).add(edit);
                }
                boolean deletedAssignments = false;
                try (Connection connection = getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        for (Map.Entry<Integer, List<Channel>> sourceEdits : bySource.entrySet()) {
                            try (PreparedStatement update = connection.prepareStatement(channelUpdateSql(sourceEdits.getKey()))) {
                                for (Channel chan : sourceEdits.getValue()) {
                                    aedOutputIds.applyKnownNumber(chan);
                                    bindChannelUpdate(update, chan, chan.getCategoryId(), chan.getChannelUrl());
                                    update.addBatch();
                                }
                                requireUpdatedChannels(update.executeBatch());
                            }
                        }
                        for (String table : List.of("AED_CHANNEL_ASSIGNMENTS", "AED_REFRESH_REQUESTS")) {
                            try (PreparedStatement delete = connection.prepareStatement(
                                    "DELETE FROM " + table + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?"
                            )) {
                                for (Channel chan : edits) {
                                    setAedChannelIdentity(delete, chan);
                                    delete.addBatch();
                                }
                                int[] deleted = delete.executeBatch();
                                if (table.equals("AED_CHANNEL_ASSIGNMENTS")) {
                                    for (int count : deleted) {
                                        deletedAssignments |= count != 0;
                                    }
                                }
                            }
                        }
                        if (deletedAssignments) {
                            collectAedOrphansUnlessBatched(connection);
                        }
                        connection.commit();
                    } catch (SQLException | JsonProcessingException | RuntimeException failure) {
                        rollbackQuietly(connection);
                        throw failure;
                    }
                } catch (SQLException | JsonProcessingException failure) {
                    throw new IllegalStateException("Unable to save AED channel edits", failure);
                }

                for (Channel edit : edits) {
                    aedOutputIds.channelSaved(edit);
                }
                aedStateCommitted(deletedAssignments);
                markGuiBackupDirty("AED channel edits saved");
            }
        }
    }

    public void markAedChannelEditsPending(Collection<Channel> channels) {
        Map<Integer, List<Channel>> bySource = new TreeMap<>();
        for (Channel chan : channels) {
            bySource.computeIfAbsent(chan.getSourceId(), ignored -> new ArrayList<>()).add(chan);
        }
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Map.Entry<Integer, List<Channel>> sourceChannels : bySource.entrySet()) {
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE CHANNELS" + sourceChannels.getKey()
                            + " SET aedneedsrefresh = TRUE WHERE channelkey = ? AND type = ? AND categoryid = ?"
                    )) {
                        for (Channel chan : sourceChannels.getValue()) {
                            update.setString(1, chan.getChannelKey());
                            update.setString(2, chan.getType().name());
                            update.setString(3, chan.getCategoryId());
                            update.addBatch();
                        }
                        requireUpdatedChannels(update.executeBatch());
                    }
                }
                connection.commit();
            } catch (SQLException failure) {
                rollbackQuietly(connection);
                throw failure;
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("Unable to mark the saved AED edits for refresh", failure);
        }
        for (Channel chan : channels) {
            chan.setAedNeedsRefresh(true);
        }
    }

    private void requireUpdatedChannels(int[] counts) throws SQLException {
        // A batch entry that touched no row or failed means the channel row is gone.
        for (int count : counts) {
            if (count == 0 || count == Statement.EXECUTE_FAILED) {
                throw new SQLException("A source channel no longer exists; the edit was not saved");
            }
        }
    }

    public void updateChannel(Channel chan, String oldCatId) {
        synchronized (aedOutputIds) {
            updateChannelWithOutputIds(chan, oldCatId);
        }
    }

    private void updateChannelWithOutputIds(Channel chan, String oldCatId) {
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_LOCK);
        if (isLiveAedIdentity(chan) && chan.getEpgSourceId() != -100) {
            synchronized (aedPersistenceLock) {
                updateChannelRow(chan, oldCatId);
            }
        } else {
            updateChannelRow(chan, oldCatId);
        }
    }

    private void updateChannelRow(Channel chan, String oldCatId) {
        aedOutputIds.applyKnownNumber(chan);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
        markGuiBackupDirty("source channel updated");
        String sql = channelUpdateSql(chan.getSourceId());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_CONNECTION);
        try (Connection connection = getConnection()) {
            SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
                String catId = oldCatId == null ? chan.getCategoryId() : oldCatId;
                bindChannelUpdate(preparedStatement, chan, catId, chan.getChannelUrl(true, null));
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_CHECK);
                boolean clearAedState = isLiveAedIdentity(chan)
                        && chan.getEpgSourceId() != -100
                        && persistedChannelUsesDummy(connection, chan, catId);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_DELETE);
                AedDeletion deletion = clearAedState ? deleteAedState(connection, chan) : new AedDeletion(false, false);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_EXECUTE);
                preparedStatement.executeUpdate();
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_COMMIT);
                connection.commit();
                aedOutputIds.channelSaved(chan);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_UPDATE);
                if (deletion.changed()) {
                    aedStateCommitted(deletion.orphansPossible());
                }
            } catch (SQLException | JsonProcessingException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getDatabase().errorHandler(e);
        }
    }

    private String channelUpdateSql(int sourceId) {
        return "UPDATE CHANNELS" + sourceId
                + " SET channelname = ?, epgid = ?, tvgid = ?, orgtvgid = ?,"
                + "tvglogo = ?, orglogo = ?, categoryid = ?, orgcategoryid = ?, lastsync = ?, url = ?,"
                + " catchup = ?, orgchannelname = ?, addedtoboss = ?, catchupstring = ?, catchupsource = ?, catchupdays = ?, "
                + "channelorder = ?, ignorenamechanges = ?, adddate = ?, episodes = ?, timeshift = ?, cuid = ?, autoupdatelogo = ?,"
                + " autologosource = ?, magicmapped = ?, lastadvdumupdate = ?, aedneedsrefresh = ?, lastaedupdatename = ?, "
                + "lastaedupdatelogo = ?, lastaedevent = ?, lastaedleague = ?, lastaedteam = ?, lastaedtime = ?, lastaedregexexplicitdate = ?, staleeventname = ?, "
                + "extvlcopt = ?, sxmtype = ?, aedNumber = ?, aedlookupchannelname = ?"
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?;";
    }

}

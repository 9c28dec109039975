package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {

    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    private void loadSourcesWithOutputIds(boolean forceSync, boolean safeMode) {
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Get column indexes
            final int listName = resultSet.findColumn("list_name");
            final int typeIndex = resultSet.findColumn("list_type");
            final int SourceIDIndex = resultSet.findColumn("Sourceid");
            final int usernameIndex = resultSet.findColumn("username");
            final int passwordIndex = resultSet.findColumn("password");
            final int urlIndex = resultSet.findColumn("url");
            final int lastsyncIndex = resultSet.findColumn("last_sync");
            final int syncOnStartIndex = resultSet.findColumn("auto_sync");
            final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            final int streamFormatIndex = resultSet.findColumn("stream_format");
            final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            final int daysIndex = resultSet.findColumn("auto_remove_days");
            final int lastOutputIndex = resultSet.findColumn("last_output");
            final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            final int batchSizeCol = resultSet.findColumn("batchsize");
            final int delayCol = resultSet.findColumn("delay");
            final int colorCol = resultSet.findColumn("color");
            final int expiryCol = resultSet.findColumn("expiry");
            final int maxConCol = resultSet.findColumn("maxconnections");
            final int colorDarkCol = resultSet.findColumn("colordark");
            final int tokenCol = resultSet.findColumn("usestoken");
            final int iVodNum = resultSet.findColumn("ignore_vod");
            final int iSeriesNum = resultSet.findColumn("ignore_series");
            final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            final int outputVoDNum = resultSet.findColumn("outputvod");
            final int outputSeriesNum = resultSet.findColumn("outputseries");
            final int timezoneNum = resultSet.findColumn("timezone");
            final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);
                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                if (delay > 0) batchSize = batchSize / delay;
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) sourcePrefix = "";

                if (type.equalsIgnoreCase("m3u")) {
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                            lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                            forceSync, color, colorDark, useToken, ignoreVod, ignoreSeries, safeMode,
                            username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password,
                            streamFormat, url, syncOnStart, lastsync, removeDeleted,
                            autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                            forceSync, expiry, maxCon, color, colorDark, ignoreVod,
                            ignoreSeries, safeMode, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                }
            }
            aedOutputIds.initializeLoaded(IPTVBoss.getSourceManager(), IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            IPTVBoss.getLayoutManager().updateLayouts();
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
    }

    public boolean hasSourcesRequiringStartupSync() {
        final String query = "SELECT COUNT(*) FROM SOURCES WHERE auto_sync = TRUE OR last_sync IS NULL OR last_sync = ''";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public ArrayList<Source> getSources() {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Get column indexes
            final int listName = resultSet.findColumn("list_name");
            final int typeIndex = resultSet.findColumn("list_type");
            final int SourceIDIndex = resultSet.findColumn("Sourceid");
            final int usernameIndex = resultSet.findColumn("username");
            final int passwordIndex = resultSet.findColumn("password");
            final int urlIndex = resultSet.findColumn("url");
            final int lastsyncIndex = resultSet.findColumn("last_sync");
            final int syncOnStartIndex = resultSet.findColumn("auto_sync");
            final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            final int streamFormatIndex = resultSet.findColumn("stream_format");
            final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            final int daysIndex = resultSet.findColumn("auto_remove_days");
            final int lastOutputIndex = resultSet.findColumn("last_output");
            final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            final int batchSizeCol = resultSet.findColumn("batchsize");
            final int delayCol = resultSet.findColumn("delay");
            final int colorCol = resultSet.findColumn("color");
            final int expiryCol = resultSet.findColumn("expiry");
            final int maxConCol = resultSet.findColumn("maxconnections");
            final int colorDarkCol = resultSet.findColumn("colordark");
            final int tokenCol = resultSet.findColumn("usestoken");
            final int iVodNum = resultSet.findColumn("ignore_vod");
            final int iSeriesNum = resultSet.findColumn("ignore_series");
            final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            final int outputVoDNum = resultSet.findColumn("outputvod");
            final int outputSeriesNum = resultSet.findColumn("outputseries");
            final int timezoneNum = resultSet.findColumn("timezone");
            final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);
                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                if (delay > 0) batchSize = batchSize / delay;
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) sourcePrefix = "";

                if (type.equalsIgnoreCase("m3u")) {
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                            lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                            false, color, colorDark, useToken, ignoreVod, ignoreSeries, false,
                            username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password,
                            streamFormat, url, syncOnStart, lastsync, removeDeleted,
                            autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                            false, expiry, maxCon, color, colorDark, ignoreVod,
                            ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return sources;
    }

    public Source getSource(int sourceId) {
        String queryBuilder = "SELECT * FROM SOURCES WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Get column indexes
                    final int listName = resultSet.findColumn("list_name");
                    String name = resultSet.getString(listName);
                    final int typeIndex = resultSet.findColumn("list_type");
                    String type = resultSet.getString(typeIndex);
                    final int SourceIDIndex = resultSet.findColumn("Sourceid");
                    int SourceID = resultSet.getInt(SourceIDIndex);
                    final int usernameIndex = resultSet.findColumn("username");
                    String username = resultSet.getString(usernameIndex);
                    final int passwordIndex = resultSet.findColumn("password");
                    String password = resultSet.getString(passwordIndex);
                    final int urlIndex = resultSet.findColumn("url");
                    String url = resultSet.getString(urlIndex);
                    final int lastsyncIndex = resultSet.findColumn("last_sync");
                    String lastsync = resultSet.getString(lastsyncIndex);
                    final int syncOnStartIndex = resultSet.findColumn("auto_sync");
                    boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                    final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
                    boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                    final int streamFormatIndex = resultSet.findColumn("stream_format");
                    String streamFormat = resultSet.getString(streamFormatIndex);
                    final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
                    boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                    final int daysIndex = resultSet.findColumn("auto_remove_days");
                    int days = resultSet.getInt(daysIndex);
                    final int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
                    boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                    final int batchSizeCol = resultSet.findColumn("batchsize");
                    int batchSize = resultSet.getInt(batchSizeCol);
                    final int delayCol = resultSet.findColumn("delay");
                    int delay = resultSet.getInt(delayCol);
                    if (delay > 0) batchSize = batchSize / delay;
                    final int expiryCol = resultSet.findColumn("expiry");
                    String expiry = resultSet.getString(expiryCol);
                    final int maxConCol = resultSet.findColumn("maxconnections");
                    String maxCon = resultSet.getString(maxConCol);
                    final int colorCol = resultSet.findColumn("color");
                    String color = resultSet.getString(colorCol);
                    final int colorDarkCol = resultSet.findColumn("colordark");
                    String colorDark = resultSet.getString(colorDarkCol);
                    final int tokenCol = resultSet.findColumn("usestoken");
                    boolean useToken = resultSet.getBoolean(tokenCol);
                    final int iVodNum = resultSet.findColumn("ignore_vod");
                    boolean ignoreVod = resultSet.getBoolean(iVodNum);
                    final int iSeriesNum = resultSet.findColumn("ignore_series");
                    boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                    final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
                    String sourcePrefix = resultSet.getString(sourcePrefixNum);
                    final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
                    boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                    final int outputVoDNum = resultSet.findColumn("outputvod");
                    final int outputSeriesNum = resultSet.findColumn("outputseries");
                    boolean outputVod = resultSet.getBoolean(outputVoDNum);
                    boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                    final int timezoneNum = resultSet.findColumn("timezone");
                    String timezone = resultSet.getString(timezoneNum);
                    final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
                    String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                    if (sourcePrefix == null) sourcePrefix = "";

                    if (type.equalsIgnoreCase("m3u")) {
                        Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                                lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                                false, color, colorDark, useToken, ignoreVod, ignoreSeries, false,
                                username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                                customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("xc")) {
                        Source source = new XCSource(SourceID, name, type, username, password,
                                streamFormat, url, syncOnStart, lastsync, removeDeleted,
                                autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                                false, expiry, maxCon, color, colorDark, ignoreVod,
                                ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                                timezone, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("custom")) {
                        Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                                customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    }
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    public void createCategoriesTable(Source source) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);

            final String table = "CREATE TABLE IF NOT EXISTS " + "CATEGORIES" + source.getSourceId() + " (categoryid VARCHAR,name VARCHAR,originalname VARCHAR,lastsync VARCHAR,type VARCHAR,catorder INT,included BOOLEAN,autoclear BOOLEAN,ignorenamechanges BOOLEAN,defaultepgsourceid INT,PRIMARY KEY(categoryid))";
            assert stmt != null;

            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesCategoryExist(Category category) {
        int count = 0;
        String queryBuilder = "SELECT Count(categoryid) FROM " + "CATEGORIES" + category.getSourceId() + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void addNewCategory(Category category) {
        String queryBuilder = "INSERT INTO " + "CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            preparedStatement.setString(3, category.getName());
            preparedStatement.setString(4, category.getLastSync());
            preparedStatement.setString(5, category.getType().toString());
            preparedStatement.setInt(6, category.getCategoryOrder());
            preparedStatement.setBoolean(7, category.isIncluded());
            preparedStatement.setBoolean(8, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(9, category.isIgnoreNameChanges());
            preparedStatement.setInt(10, category.getDefaultEpgSource());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

}

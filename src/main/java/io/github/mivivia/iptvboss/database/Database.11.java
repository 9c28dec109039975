package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class Database {

    private final ObjectMapper mapper = new ObjectMapper();

    public Map<String, Channel> getChannelsForLayoutChannels(int sourceId, List<LayoutChannel> layoutChannels) {
        LinkedHashMap<String, LayoutChannel> requestedChannels = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel == null || layoutChannel.getSourceId() != sourceId) {
                continue;
            }
            requestedChannels.put(buildXcChannelLookupKey(sourceId, layoutChannel.getChannelKey(), layoutChannel.getType().toString(), layoutChannel.getCategoryId()), layoutChannel);
        }

        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        if (requestedChannels.isEmpty()) {
            return channels;
        }

        ArrayList<LayoutChannel> requestedChannelList = new ArrayList<>(requestedChannels.values());
        try (Connection connection = getConnection()) {
            // query in batches of 250 channels
            for (int start = 0; start < requestedChannelList.size(); start += 250) {
                int end = Math.min(start + 250, requestedChannelList.size());
                List<LayoutChannel> batch = requestedChannelList.subList(start, end);
                String whereClause = String.join(" OR ", Collections.nCopies(batch.size(), "(channelkey = ? AND type = ? AND categoryid = ?)"));
                StringBuilder queryBuilder = new StringBuilder("SELECT * FROM CHANNELS" + sourceId + " WHERE " + whereClause + ";");

                try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder.toString())) {
                    int parameterIndex = 1;
                    for (LayoutChannel layoutChannel : batch) {
                        preparedStatement.setString(parameterIndex++, layoutChannel.getChannelKey());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getType().toString());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getCategoryId());
                    }

                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            Channel channel = mapChannelRow(resultSet, sourceId);
                            channels.put(buildXcChannelLookupKey(sourceId, channel.getChannelKey(), channel.getType().toString(), channel.getCategoryId()), channel);
                        }
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        return channels;
    }

    private String buildXcChannelLookupKey(int sourceId, String channelKey, String type, String categoryId) {
        return sourceId + "|" + channelKey + "|" + type + "|" + categoryId;
    }

    private Channel mapChannelRow(ResultSet resultSet, int sourceId) throws SQLException, JsonProcessingException {
        Channel channel = new Channel();
        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(sourceId);
        channel.setChannelName(resultSet.getString("channelname"));
        channel.setChannelOrder(resultSet.getInt("channelorder"));
        channel.setDuration(resultSet.getString("duration"));
        channel.setEpgSourceId(resultSet.getInt("epgid"));
        channel.setTvgid(resultSet.getString("tvgid"));
        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
        channel.setTvglogo(resultSet.getString("tvglogo"));
        channel.setCategoryId(resultSet.getString("categoryid"));
        channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
        channel.setChannelUrl(resultSet.getString("url"));
        channel.setLastSync(resultSet.getString("lastsync"));
        channel.setOrgLogo(resultSet.getString("orglogo"));

        String type = resultSet.getString("type").toUpperCase();
        if (type.equalsIgnoreCase("MOVIE")) {
            type = "VOD";
        }
        channel.setType(Category.Type.valueOf(type));

        channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
        channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
        channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
        channel.setCatchupString(resultSet.getString("catchupstring"));
        channel.setCatchupSource(resultSet.getString("catchupsource"));
        try {
            channel.setCatchupDays(Integer.parseInt(resultSet.getString("catchupdays")));
        } catch (NumberFormatException e) {
            channel.setCatchupDays(0);
        }
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));

        //movie and series info columns
        channel.setYear(resultSet.getString("yearcol"));
        channel.setTitle(resultSet.getString("title"));
        channel.setRating(resultSet.getDouble("rating"));
        channel.setRating_5based(resultSet.getDouble("rating5based"));
        channel.setContainerType(resultSet.getString("container"));
        channel.setAdded(resultSet.getString("adddate"));
        channel.setPlot(resultSet.getString("plot"));
        channel.setCast(resultSet.getString("castcol"));
        channel.setDirector(resultSet.getString("director"));
        channel.setGenre(resultSet.getString("genre"));
        channel.setBackdrop(resultSet.getString("backdroppath"));
        channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
        channel.setRun_time(resultSet.getString("runtime"));
        channel.setRelease_date(resultSet.getString("releasedate"));

        //series episodes column
        channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));

        channel.setTimeshift(resultSet.getString("timeshift"));
        channel.setCuid(resultSet.getString("cuid"));
        channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
        channel.setUpdateLogoSource(resultSet.getString("autologosource"));
        channel.setMagicMapped(resultSet.getBoolean("magicmapped"));
        channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
        channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh") || channel.getLastAdvDumOutput() == 0);
        channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
        channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastaedregexexplicitdateCol != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
        }
        int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
        if (staleeventnameCol != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
        }
        int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
        if (sxmtypeCol != -1) {
            channel.setSxmType(resultSet.getString(sxmtypeCol));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupChannelNameCol != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        return channel;
    }

    public void createBossEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESBOSS " +
                    "(sourceid int NOT NULL AUTO_INCREMENT," +
                    "list_name VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "previousHours INT," +
                    "includeCatchup BOOLEAN," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesEpgSourceExist(EpgSource source) {
        if (source instanceof EpgSourceCustom) {
            EpgSourceCustom customSource = (EpgSourceCustom) source;
            return doesEpgSourceExist(customSource);
        } else {
            EpgSourceBoss bossSource = (EpgSourceBoss) source;
            return doesEpgSourceExist(bossSource);
        }
    }

    public boolean doesEpgSourceExist(EpgSourceCustom customSource) {
        return doesEpgSourceExist(customSource.getSourceid(), "EPGSOURCESCUSTOM");
    }

    public boolean doesEpgSourceExist(EpgSourceBoss bossSource) {
        return doesEpgSourceExist(bossSource.getSourceid(), "EPGSOURCESBOSS");
    }

    public boolean doesEpgSourceExist(int sourceId, String tableName) {
        int count = 0;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT Count(sourceid) FROM ")
                .append(tableName)
                .append(" WHERE sourceid = ? LIMIT 1;");

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setInt(1, sourceId);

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

    private CachedRowSet readEpgSourceRows(String query) throws SQLException {
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            rows.populate(resultSet);
            return rows;
        } catch (SQLException | RuntimeException e) {
            rows.close();
            throw e;
        }
    }

    public void loadCustomEpgSources() {
        try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESCUSTOM")) {
            while (resultSet.next()) {
                int sourceIdCol = resultSet.findColumn("sourceid");
                int urlColumn = resultSet.findColumn("url");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int nameColumn = resultSet.findColumn("list_Name");
                int offsetColumn = resultSet.findColumn("offsetamount");
                int colorColumn = resultSet.findColumn("color");
                int colorDarkColumn = resultSet.findColumn("colordark");
                int daysColumn = resultSet.findColumn("daystokeep");
                int langsColumn = resultSet.findColumn("langs");
                int preferedLangColumn = resultSet.findColumn("preferedlang");
                int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                int templateLocationColumn = resultSet.findColumn("templatelocation");
                int maxSyncsColumn = resultSet.findColumn("maxsyncs");
                int hourStartColumn = resultSet.findColumn("hourstart");
                int syncCountColumn = resultSet.findColumn("synccount");
                int previousHoursColumn = resultSet.findColumn("previousHours");
                int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;

                try {
                    langs = (ArrayList<String>) mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                //custom only
                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);
                applyEpgSourceSyncMetadata(resultSet, source);
                IPTVBoss.getEpgManger().addEpgSource(source, false);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    public void loadBossEpgSources() {
        try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESBOSS")) {
            while (resultSet.next()) {
                int sourceIdCol = resultSet.findColumn("sourceid");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int nameColumn = resultSet.findColumn("list_Name");
                int offsetColumn = resultSet.findColumn("offsetamount");
                int colorColumn = resultSet.findColumn("color");
                int colorDarkColumn = resultSet.findColumn("colordark");
                int daysColumn = resultSet.findColumn("daystokeep");
                int langsColumn = resultSet.findColumn("langs");
                int preferedLangColumn = resultSet.findColumn("preferedlang");
                int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                int templateLocationColumn = resultSet.findColumn("templatelocation");
                int previousHoursColumn = resultSet.findColumn("previousHours");
                int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;

                try {
                    langs = (ArrayList<String>) mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);
                applyEpgSourceSyncMetadata(resultSet, source);
                IPTVBoss.getEpgManger().addEpgSource(source, false);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    public void createEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCES " +
                    "(sourceid int NOT NULL AUTO_INCREMENT," +
                    "list_name VARCHAR," +
                    "url VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "custom BOOLEAN," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesEpgSourceExist(int sourceId) {
        return doesCustomEpgSourceExist(sourceId) || doesBossEpgSourceExist(sourceId);
    }

}

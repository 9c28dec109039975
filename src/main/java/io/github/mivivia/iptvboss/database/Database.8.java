package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Database {

    private final AedOutputIds aedOutputIds = new AedOutputIds(this);
    private final ThreadLocal<Boolean> strictEpgLoad = new ThreadLocal<>();
    private final ObjectMapper mapper = new ObjectMapper();

    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    @FunctionalInterface
    public interface StrictChannelConsumer {
        void accept(Channel channel);
    }

    private void bindChannelUpdate(PreparedStatement preparedStatement, Channel chan, String categoryId, String storedUrl) throws SQLException, JsonProcessingException {
        preparedStatement.setString(1, chan.getChannelname());
        preparedStatement.setInt(2, chan.getEpgSourceId());
        preparedStatement.setString(3, chan.getTvgid());
        preparedStatement.setString(4, chan.getOrgTvgid());
        preparedStatement.setString(5, chan.getTvglogo());
        preparedStatement.setString(6, chan.getOrgLogo());
        preparedStatement.setString(7, chan.getCategoryId());
        preparedStatement.setString(8, chan.getOriginalCategoryId());
        preparedStatement.setString(9, chan.getLastSync());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_SOURCE_LOOKUP);
        preparedStatement.setString(10, storedUrl);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
        preparedStatement.setBoolean(11, chan.catchupEnabled());
        preparedStatement.setString(12, chan.getOrginalChannelName());
        preparedStatement.setLong(13, chan.getAddedToBoss());
        preparedStatement.setString(14, chan.getCatchupString());
        preparedStatement.setString(15, chan.getCatchupSource());
        preparedStatement.setString(16, chan.getCatchupDays() + "");
        preparedStatement.setInt(17, chan.getChannelOrder());
        preparedStatement.setBoolean(18, chan.isIgnoreNameChanges());
        preparedStatement.setString(19, chan.getAdded());
        preparedStatement.setString(20, mapper.writer().writeValueAsString(chan.getEpisodes()));
        preparedStatement.setString(21, chan.getTimeshift());
        preparedStatement.setString(22, chan.getCuid());
        preparedStatement.setBoolean(23, chan.isUpdateLogoOnSync());
        preparedStatement.setString(24, chan.getUpdateLogoSource());
        preparedStatement.setBoolean(25, chan.isMagicMapped());
        preparedStatement.setLong(26, chan.getLastAdvDumOutput());
        preparedStatement.setBoolean(27, chan.isAedNeedsRefresh());
        preparedStatement.setString(28, chan.getLastAEDUpdateChannelName());
        preparedStatement.setString(29, chan.getLastAEDUpdateLogo());
        preparedStatement.setString(30, chan.getLastAEDEvent());
        preparedStatement.setString(31, chan.getLastAEDLeague());
        preparedStatement.setString(32, chan.getTeamBasedAEDTeam());
        preparedStatement.setLong(33, chan.getLastAEDStartTime());
        preparedStatement.setBoolean(34, chan.isLastAEDRegexExplicitDate());
        preparedStatement.setBoolean(35, chan.isStaleEventName());
        preparedStatement.setString(36, chan.getEXTVLCOPT());
        preparedStatement.setString(37, chan.getSxmType());
        preparedStatement.setInt(38, chan.getAEDNumber());
        preparedStatement.setString(39, chan.getAedLookupChannelName());
        preparedStatement.setString(40, chan.getChannelKey());
        preparedStatement.setString(41, chan.getType().toString());
        preparedStatement.setString(42, categoryId);
    }

    public boolean doesChannelExist(Channel channel) {
        int count = 0;
        String queryBuilder = "SELECT Count(channelkey) FROM CHANNELS" + channel.getSourceId() + " WHERE categoryid = ?"
                + " LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getCategoryId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next())
                    count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void removeChannel(Channel channel) {
        synchronized (aedOutputIds) {
            removeChannelWithOutputIds(channel);
        }
    }

    private void removeChannelWithOutputIds(Channel channel) {
        markGuiBackupDirty("source channel removed");
        clearAedState(channel);
        String queryBuilder = "DELETE FROM CHANNELS" + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getChannelKey());
            preparedStatement.setString(2, channel.getType().toString());
            preparedStatement.setString(3, channel.getCategoryId());
            preparedStatement.executeUpdate();
            aedOutputIds.channelRemoved(channel);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int chanKeyCol = resultSet.findColumn("channelkey");
            int chanNameCol = resultSet.findColumn("channelname");
            int chanOrderCol = resultSet.findColumn("channelorder");
            int durationCol = resultSet.findColumn("duration");
            int epgCol = resultSet.findColumn("epgid");
            int tvgidCol = resultSet.findColumn("tvgid");
            int orgtvgidCol = resultSet.findColumn("orgtvgid");
            int tvgLogoCol = resultSet.findColumn("tvglogo");
            int orgLogoCol = resultSet.findColumn("orglogo");
            int cateCol = resultSet.findColumn("categoryid");
            int orgCateCol = resultSet.findColumn("orgcategoryid");
            int channelUrlCol = resultSet.findColumn("url");
            int lastSyncCol = resultSet.findColumn("lastsync");
            int catchUpCol = resultSet.findColumn("catchup");
            int orgChannelNameCol = resultSet.findColumn("orgchannelname");
            int addedToBossCol = resultSet.findColumn("addedtoboss");
            int catchupStringCol = resultSet.findColumn("catchupstring");
            int catchupSourceCol = resultSet.findColumn("catchupsource");
            int catchupDaysCol = resultSet.findColumn("catchupdays");
            int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
            int yearCol = resultSet.findColumn("yearcol");
            int titleCol = resultSet.findColumn("title");
            int ratingCol = resultSet.findColumn("rating");
            int rating5BasedCol = resultSet.findColumn("rating5based");
            int containerCol = resultSet.findColumn("container");
            int addedCol = resultSet.findColumn("adddate");
            int plotCol = resultSet.findColumn("plot");
            int castCol = resultSet.findColumn("castcol");
            int directorCol = resultSet.findColumn("director");
            int genreCol = resultSet.findColumn("genre");
            int backdropCol = resultSet.findColumn("backdroppath");
            int youtubetrailerCol = resultSet.findColumn("youtubetrailer");
            int runtimeCol = resultSet.findColumn("runtime");
            int releasedateCol = resultSet.findColumn("releasedate");
            int episodesCol = resultSet.findColumn("episodes");
            int timeshiftCol = resultSet.findColumn("timeshift");
            int cuidCol = resultSet.findColumn("cuid");
            int autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
            int autologosourceCol = resultSet.findColumn("autologosource");
            int magicMappedCol = resultSet.findColumn("magicmapped");
            int lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
            int aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
            int lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
            int lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
            int lastaedeventCol = resultSet.findColumn("lastaedevent");
            int lastaedleagueCol = resultSet.findColumn("lastaedleague");
            int lastaedteamCol = resultSet.findColumn("lastaedteam");
            int lastaedtimeCol = resultSet.findColumn("lastaedtime");
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            int extvlcoptCol = resultSet.findColumn("extvlcopt");
            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            int aedNumberCol = resultSet.findColumn("aedNumber");
            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");

            while (resultSet.next()) {
                Channel channel = new Channel();
                channel.setChannelKey(resultSet.getString(chanKeyCol));
                channel.setSourceId(source.getSourceId());
                channel.setChannelName(resultSet.getString(chanNameCol));
                channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                channel.setDuration(resultSet.getString(durationCol));
                channel.setEpgSourceId(resultSet.getInt(epgCol));
                channel.setTvgid(resultSet.getString(tvgidCol));
                channel.setOrgTvgid(resultSet.getString(orgtvgidCol));
                channel.setTvglogo(resultSet.getString(tvgLogoCol));
                channel.setCategoryId(resultSet.getString(cateCol));
                channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                channel.setChannelUrl(resultSet.getString(channelUrlCol));
                channel.setLastSync(resultSet.getString(lastSyncCol));
                channel.setOrgLogo(resultSet.getString(orgLogoCol));
                int typeCol = resultSet.findColumn("type");
                String type = resultSet.getString(typeCol).toUpperCase();
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                int catchupDays = 0;
                try {
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {
                    // not a number: keep 0
                }
                channel.setCatchupDays(catchupDays);
                channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));

                channel.setYear(resultSet.getString(yearCol));
                channel.setTitle(resultSet.getString(titleCol));
                channel.setRating(resultSet.getDouble(ratingCol));
                channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                channel.setContainerType(resultSet.getString(containerCol));
                channel.setAdded(resultSet.getString(addedCol));
                channel.setPlot(resultSet.getString(plotCol));
                channel.setCast(resultSet.getString(castCol));
                channel.setDirector(resultSet.getString(directorCol));
                channel.setGenre(resultSet.getString(genreCol));
                channel.setBackdrop(resultSet.getString(backdropCol));
                channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                channel.setRun_time(resultSet.getString(runtimeCol));
                channel.setRelease_date(resultSet.getString(releasedateCol));
                channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));
                channel.setTimeshift(resultSet.getString(timeshiftCol));
                channel.setCuid(resultSet.getString(cuidCol));

                channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));

                channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0); //If there's no lastAdvDumOutput set, mark the channel for an AED refresh
                channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                if (lastaedregexexplicitdateCol != -1) {
                    channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                }
                if (staleeventnameCol != -1) {
                    channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                }
                channel.setEXTVLCOPT(resultSet.getString(extvlcoptCol));
                if (sxmtypeCol != -1) {
                    channel.setSxmType(resultSet.getString(sxmtypeCol));
                }
                channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                if (aedLookupChannelNameCol != -1) {
                    channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                }

                channels.add(channel);
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return channels;
    }

    public Integer forEachChannelStrict(Source source, StrictChannelConsumer consumer) {
        if (source == null || consumer == null)
            return 0;
        String queryBuilder = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        int count = 0;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                consumer.accept(readChannelRow(resultSet, source));
                count++;
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return count;
    }

    private Channel readChannelRow(ResultSet resultSet, Source source) throws SQLException, JsonProcessingException {
        Channel channel = new Channel();
        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(source.getSourceId());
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
        int catchupDays = 0;
        try {
            catchupDays = Integer.parseInt(resultSet.getString("catchupdays"));
        } catch (NumberFormatException e) {
            // not a number: keep 0
        }
        channel.setCatchupDays(catchupDays);
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));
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
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        int lastAedRegexExplicitDateColumn = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastAedRegexExplicitDateColumn != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastAedRegexExplicitDateColumn));
        }
        int staleEventNameColumn = findColumnIfExists(resultSet, "staleeventname");
        if (staleEventNameColumn != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleEventNameColumn));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        int sxmTypeColumn = findColumnIfExists(resultSet, "sxmtype");
        if (sxmTypeColumn != -1) {
            channel.setSxmType(resultSet.getString(sxmTypeColumn));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupNameColumn = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupNameColumn != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupNameColumn));
        }
        return channel;
    }

    private void errorHandler(Exception e) {
        if (isXcMutationActive()) {
            throw new IllegalStateException("XC user transaction failed", e);
        }
        if (Boolean.TRUE.equals(strictEpgLoad.get())) {
            throw new StrictReadException(e);
        }
        if (shouldSuppressExpectedTransitionError(e, IPTVBoss.isDatabaseTransitionInProgress())) {
            return;
        }
        if (hasSqlErrorCode(e, 90098)) {
            H2DatabaseLifecycle.closePoolOnly(beginClose());
        }
        IPTVBoss.getErrorHandler().handleError(new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorName"), new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorMessage"), e);
    }

    static boolean shouldSuppressExpectedTransitionError(Throwable throwable, boolean transitionInProgress) {
        if (!transitionInProgress)
            return false;
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException
                    && ("08003".equals(sqlException.getSQLState())
                    || "Database connection pool is closed".equals(sqlException.getMessage()))) {
                return true;
            }
        }
        return false;
    }
}

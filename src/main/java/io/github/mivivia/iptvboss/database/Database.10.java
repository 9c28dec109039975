package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database {

    private final ObjectMapper mapper = new ObjectMapper();

    private String getBossIdPlaceholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private int setBossIdParameters(PreparedStatement ps, List<String> ids) throws SQLException {
        int index = 1;
        for (String id : ids) {
            ps.setString(index++, id);
        }
        return index;
    }

    private Map<String, List<BossTeam>> getBossTeamsByLeagueIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        if (orderedLeagueUids.isEmpty()) {
            return teamsByLeague;
        }

        String sql = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                + "location, boss_logo, record FROM BOSS_TEAMS WHERE league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY league_uid, display_name, name";
        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            setBossIdParameters(ps, orderedLeagueUids);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BossTeam team = mapBossTeam(rs);
                    teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return teamsByLeague;
    }

    private List<BossLeague> populateLeagueTeams(List<BossLeague> leagues, Map<String, List<BossTeam>> teamsByLeague) {
        ArrayList<BossLeague> leaguesWithTeams = new ArrayList<>();
        for (BossLeague league : leagues) {
            leaguesWithTeams.add(copyLeagueWithTeams(league,
                    teamsByLeague.getOrDefault(league.uid(), new ArrayList<>())));
        }
        return leaguesWithTeams;
    }

    private BossLeague copyLeagueWithTeams(BossLeague league, List<BossTeam> teams) {
        return new BossLeague(
                league.uid(),
                league.sportUid(),
                league.name(),
                league.displayName(),
                league.abbreviation(),
                league.shortName(),
                teams,
                new ArrayList<>());
    }

    private BossTeam mapBossTeam(ResultSet rs) throws SQLException {
        return new BossTeam(
                rs.getString("uid"),
                rs.getString("league_uid"),
                rs.getString("display_name"),
                rs.getString("name"),
                rs.getString("nickname"),
                rs.getString("abbreviation"),
                rs.getString("alt_names"),
                rs.getString("location"),
                rs.getString("boss_logo"),
                rs.getString("record"));
    }

    private BossEvent mapBossEvent(ResultSet rs) throws SQLException {
        return new BossEvent(
                rs.getString("uid"),
                rs.getString("id"),
                rs.getString("league_uid"),
                rs.getString("start_time"),
                rs.getString("name"),
                rs.getString("short_name"),
                rs.getString("arena"),
                rs.getString("city"),
                rs.getString("state"),
                rs.getString("series"),
                rs.getString("summary"),
                rs.getString("american_logo"),
                rs.getString("vs_logo"),
                rs.getString("home_team_uid"),
                rs.getString("home_win_prob"),
                rs.getString("home_odds"),
                rs.getString("away_team_uid"),
                rs.getString("away_win_prob"),
                rs.getString("away_odds"));
    }

    private AedEvent mapAedEvent(ResultSet rs) throws SQLException {
        return new AedEvent(
                rs.getString("event_key"),
                AedEvent.Origin.valueOf(rs.getString("origin")),
                rs.getString("uid"),
                rs.getString("id"),
                rs.getString("sport_uid"),
                rs.getString("league_uid"),
                rs.getString("start_time"),
                rs.getLong("start_time_epoch"),
                rs.getString("name"),
                rs.getString("short_name"),
                rs.getString("arena"),
                rs.getString("city"),
                rs.getString("state"),
                rs.getString("series"),
                rs.getString("summary"),
                rs.getString("american_logo"),
                rs.getString("vs_logo"),
                rs.getString("home_team_uid"),
                rs.getString("home_win_prob"),
                rs.getString("home_odds"),
                rs.getString("away_team_uid"),
                rs.getString("away_win_prob"),
                rs.getString("away_odds"),
                rs.getBoolean("regex_explicit_date"),
                rs.getString("regex_lookup_name"));
    }

    private AedChannelAssignment mapAedAssignment(ResultSet rs) throws SQLException {
        return new AedChannelAssignment(
                rs.getInt("source_id"),
                rs.getString("channel_type"),
                rs.getString("channel_key"),
                rs.getString("channel_cuid"),
                rs.getString("requested_aed_id"),
                rs.getString("effective_aed_id"),
                rs.getString("lookup_fingerprint"),
                rs.getString("matched_lookup_name"),
                rs.getString("parsed_titles"),
                rs.getString("matching_config_fingerprint"),
                AedChannelAssignment.Outcome.valueOf(rs.getString("outcome")),
                rs.getString("event_key"),
                rs.getString("team_uid"),
                rs.getString("team_league_uid"),
                rs.getBoolean("refresh_requested"),
                rs.getString("outcome_reason"),
                rs.getLong("scanned_at"));
    }

    private void expireAedEvents(Connection connection, long now) throws SQLException {
        // events are kept for 52 hours after their start time
        long cutoff = now - 187200000L;
        try (PreparedStatement expireAssignments = connection.prepareStatement("UPDATE AED_CHANNEL_ASSIGNMENTS "
                + "SET outcome = 'EXPIRED', event_key = null, outcome_reason = 'EVENT_RETENTION_EXPIRED', "
                + "refresh_requested = false "
                + "WHERE event_key IN (SELECT event_key FROM AED_EVENTS WHERE start_time_epoch < ?)");
             PreparedStatement deleteEvents = connection.prepareStatement(
                     "DELETE FROM AED_EVENTS WHERE start_time_epoch < ?")) {
            expireAssignments.setLong(1, cutoff);
            expireAssignments.executeUpdate();
            deleteEvents.setLong(1, cutoff);
            deleteEvents.executeUpdate();
        }
    }

    private void updateAedDatasetState(Connection connection, long now) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE AED_DATASET_STATE SET last_success_at = ? WHERE singleton_id = 1")) {
            ps.setLong(1, now);
            ps.executeUpdate();
        }
    }

    static Long getBossEventStartTimeEpoch(String startTime) {
        if (startTime == null || startTime.isEmpty()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(startTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    private boolean isRetryableBossSportsWriteError(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                int errorCode = sqlException.getErrorCode();
                if (errorCode == 90135 || errorCode == 90098) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sleepBeforeBossSportsRetry() {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    public void createCustomEpgSourcesTable() {
        try (Connection cnt = getConnection();
             Statement stmt = cnt.createStatement()) {
            cnt.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESCUSTOM (sourceid int NOT NULL AUTO_INCREMENT(2000),"
                    + "list_name VARCHAR,"
                    + "url VARCHAR,"
                    + "last_sync VARCHAR,"
                    + "title VARCHAR,"
                    + "description VARCHAR,"
                    + "to_remove VARCHAR,"
                    + "epgorder INT,"
                    + "last_output VARCHAR,"
                    + "offsetamount DOUBLE,"
                    + "color VARCHAR,"
                    + "colordark VARCHAR,"
                    + "daystokeep INT,"
                    + "langs VARCHAR,"
                    + "preferedlang VARCHAR,"
                    + "usetemplatelogo BOOLEAN,"
                    + "templatelocation VARCHAR,"
                    + "syncLimitsEnabled BOOLEAN DEFAULT TRUE,"
                    + "maxsyncs INT,"
                    + "hourstart INT,"
                    + "synccount INT,"
                    + "previousHours INT,"
                    + "includeCatchup BOOLEAN,"
                    + "last_started_at BIGINT,"
                    + "last_success_at BIGINT,"
                    + "last_failed_at BIGINT,"
                    + "last_status VARCHAR,"
                    + "last_run_id VARCHAR,"
                    + "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS syncLimitsEnabled BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            cnt.commit();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public Channel getChannel(int sourceId, String channelKey, String typeMatch) {
        String sql = "SELECT * FROM CHANNELS" + sourceId + " WHERE channelkey = ? AND type = ?;";

        try (Connection cnt = getConnection()) {
            try (PreparedStatement ps = cnt.prepareStatement(sql)) {
                ps.setString(1, channelKey);
                ps.setString(2, typeMatch);
                try (ResultSet res = ps.executeQuery()) {
                    int chanKeyCol = res.findColumn("channelkey");
                    int chanNameCol = res.findColumn("channelname");
                    int chanOrderCol = res.findColumn("channelorder");
                    int durationCol = res.findColumn("duration");
                    int epgCol = res.findColumn("epgid");
                    int tvgidCol = res.findColumn("tvgid");
                    int tvgLogoCol = res.findColumn("tvglogo");
                    int orgLogoCol = res.findColumn("orglogo");
                    int cateCol = res.findColumn("categoryid");
                    int orgCateCol = res.findColumn("orgcategoryid");
                    int channelUrlCol = res.findColumn("url");
                    int lastSyncCol = res.findColumn("lastsync");
                    int catchUpCol = res.findColumn("catchup");
                    int orgChannelNameCol = res.findColumn("orgchannelname");
                    int addedToBossCol = res.findColumn("addedtoboss");
                    int catchupStringCol = res.findColumn("catchupstring");
                    int catchupSourceCol = res.findColumn("catchupsource");
                    int catchupDaysCol = res.findColumn("catchupdays");
                    int ignoreNameChangesCol = res.findColumn("ignorenamechanges");
                    int yearCol = res.findColumn("yearcol");
                    int titleCol = res.findColumn("title");
                    int ratingCol = res.findColumn("rating");
                    int rating5BasedCol = res.findColumn("rating5based");
                    int containerCol = res.findColumn("container");
                    int addedCol = res.findColumn("adddate");
                    int plotCol = res.findColumn("plot");
                    int castCol = res.findColumn("castcol");
                    int directorCol = res.findColumn("director");
                    int genreCol = res.findColumn("genre");
                    int backdropCol = res.findColumn("backdroppath");
                    int youtubetrailerCol = res.findColumn("youtubetrailer");
                    int runtimeCol = res.findColumn("runtime");
                    int releasedateCol = res.findColumn("releasedate");
                    int episodesCol = res.findColumn("episodes");
                    int timeshiftCol = res.findColumn("timeshift");
                    int cuidCol = res.findColumn("cuid");
                    int autoupdatelogoCol = res.findColumn("autoupdatelogo");
                    int autologosourceCol = res.findColumn("autologosource");
                    int magicMappedCol = res.findColumn("magicmapped");
                    int lastadvdumupdateCol = res.findColumn("lastadvdumupdate");
                    int aedNeedsRefreshCol = res.findColumn("aedneedsrefresh");
                    int lastaedupdatenameCol = res.findColumn("lastaedupdatename");
                    int lastaedupdatelogoCol = res.findColumn("lastaedupdatelogo");
                    int lastaedeventCol = res.findColumn("lastaedevent");
                    int lastaedleagueCol = res.findColumn("lastaedleague");
                    int lastaedteamCol = res.findColumn("lastaedteam");
                    int lastaedtimeCol = res.findColumn("lastaedtime");
                    int lastaedregexexplicitdateCol = findColumnIfExists(res, "lastaedregexexplicitdate");
                    int staleeventnameCol = findColumnIfExists(res, "staleeventname");
                    int sxmtypeCol = findColumnIfExists(res, "sxmtype");
                    int aedNumberCol = res.findColumn("aedNumber");
                    int aedLookupChannelNameCol = findColumnIfExists(res, "aedlookupchannelname");
                    if (res.next()) {
                        Channel channel = new Channel();
                        channel.setChannelKey(res.getString(chanKeyCol));
                        channel.setSourceId(sourceId);
                        channel.setChannelName(res.getString(chanNameCol));
                        channel.setChannelOrder(res.getInt(chanOrderCol));
                        channel.setDuration(res.getString(durationCol));
                        channel.setEpgSourceId(res.getInt(epgCol));
                        channel.setTvgid(res.getString(tvgidCol));
                        channel.setTvglogo(res.getString(tvgLogoCol));
                        channel.setCategoryId(res.getString(cateCol));
                        channel.setOriginalCategoryId(res.getString(orgCateCol));
                        channel.setChannelUrl(res.getString(channelUrlCol));
                        channel.setLastSync(res.getString(lastSyncCol));
                        channel.setOrgLogo(res.getString(orgLogoCol));
                        int typeCol = res.findColumn("type");
                        String type = res.getString(typeCol).toUpperCase();
                        if (type.equalsIgnoreCase("MOVIE")) {
                            type = "VOD";
                        }
                        channel.setType(Category.Type.valueOf(type));
                        channel.setCatchupEnabled(res.getBoolean(catchUpCol));
                        channel.setOrginalChannelName(res.getString(orgChannelNameCol));
                        channel.setAddedToBoss(res.getLong(addedToBossCol));
                        channel.setCatchupString(res.getString(catchupStringCol));
                        channel.setCatchupSource(res.getString(catchupSourceCol));
                        int catchupDays = 0;
                        try {
                            catchupDays = Integer.parseInt(res.getString(catchupDaysCol));
                        } catch (NumberFormatException ignored) {
                        }
                        channel.setCatchupDays(catchupDays);
                        channel.setIgnoreNameChanges(res.getBoolean(ignoreNameChangesCol));
                        channel.setYear(res.getString(yearCol));
                        channel.setTitle(res.getString(titleCol));
                        channel.setRating(res.getDouble(ratingCol));
                        channel.setRating_5based(res.getDouble(rating5BasedCol));
                        channel.setContainerType(res.getString(containerCol));
                        channel.setAdded(res.getString(addedCol));
                        channel.setPlot(res.getString(plotCol));
                        channel.setCast(res.getString(castCol));
                        channel.setDirector(res.getString(directorCol));
                        channel.setGenre(res.getString(genreCol));
                        channel.setBackdrop(res.getString(backdropCol));
                        channel.setYoutube_trailer(res.getString(youtubetrailerCol));
                        channel.setRun_time(res.getString(runtimeCol));
                        channel.setRelease_date(res.getString(releasedateCol));
                        channel.setEpisodes(mapper.readValue(res.getString(episodesCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));
                        channel.setTimeshift(res.getString(timeshiftCol));
                        channel.setCuid(res.getString(cuidCol));
                        channel.setUpdateLogoOnSync(res.getBoolean(autoupdatelogoCol));
                        channel.setUpdateLogoSource(res.getString(autologosourceCol));
                        channel.setMagicMapped(res.getBoolean(magicMappedCol));
                        channel.setLastAdvDumOutput(res.getLong(lastadvdumupdateCol));
                        channel.setAedNeedsRefresh(res.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0L);
                        channel.setLastAEDUpdateChannelName(res.getString(lastaedupdatenameCol));
                        channel.setLastAEDUpdateLogo(res.getString(lastaedupdatelogoCol));
                        channel.setLastAEDLeague(res.getString(lastaedleagueCol));
                        channel.setLastAEDEvent(res.getString(lastaedeventCol));
                        channel.setTeamBasedAEDTeam(res.getString(lastaedteamCol));
                        channel.setLastAEDStartTime(res.getLong(lastaedtimeCol));
                        if (lastaedregexexplicitdateCol != -1) {
                            channel.setLastAEDRegexExplicitDate(res.getBoolean(lastaedregexexplicitdateCol));
                        }
                        if (staleeventnameCol != -1) {
                            channel.setStaleEventName(res.getBoolean(staleeventnameCol));
                        }
                        if (sxmtypeCol != -1) {
                            channel.setSxmType(res.getString(sxmtypeCol));
                        }
                        channel.setAEDNumber(res.getInt(aedNumberCol));
                        if (aedLookupChannelNameCol != -1) {
                            channel.setAedLookupChannelName(res.getString(aedLookupChannelNameCol));
                        }
                        return channel;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        return null;
    }

}

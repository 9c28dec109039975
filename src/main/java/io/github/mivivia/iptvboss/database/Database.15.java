package io.github.mivivia.iptvboss.database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles all database connection and queries
 */
public class Database {

    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    private void updateEpgChannelWithOutputIds(EpgChannel chan) {
        markGuiBackupDirty("epg channel updated");
        final String STATEMENT = "UPDATE EPGCHANNELS SET epgnames = ?, epglogo = ?, lastsync = ?, " +
                "title = ?, description = ?, category = ?, duration = ?, offsetamount = ?, " +
                "titleregex = ?, timeregex = ?, timeformat = ?, inputtimezone = ?, dateregex = ?, " +
                "dateformat = ?, outputtimeformat = ?, outputtimezone = ?, entryduration = ?, " +
                "channelnameregex = ?, channelnamepriority = ?, outputtitleformat = ?, outputdescformat = ?, " +
                "nexteventformat = ?, teamdelimiter = ?, nexteventdescformat = ?, aftereventformat = ?, " +
                "sportsid = ?, sportsids = ?, leagueid = ?, noeventformat = ?, " +
                "simpleRegexDummy = ?, useAmericanLogo = ?, useFuzzyMatching = ?, " +
                "matchByDisplayName = ?, matchByName = ?, matchByAbbreviation = ?, matchByLocation = ?, lastAEDNumber = GREATEST(COALESCE(lastAEDNumber, 0), ?), " +
                "regexFallback = ?, fallbackId = ?, lastUpdated = ?," +
                "hoursBack = ?, afterEvent = ?, hoursAhead = ?, bossEventWindowMinutes = ?, normalizeOutput = ?, signingOffCutoffHour = ? " +
                "WHERE epgid = ?;";

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setString(1, chan.getStringNames());
            ps.setString(2, chan.getLogo());

            switch (chan) {
                case EpgRealChannel realChannel -> {
                    ps.setString(3, realChannel.getLastSync());
                    ps.setString(4, "");
                    ps.setString(5, "");
                    ps.setString(6, "");
                    ps.setString(7, "");
                    ps.setDouble(8, realChannel.getOffset());
                    ps.setString(9, "");
                    ps.setString(10, "");
                    ps.setString(11, "");
                    ps.setDouble(12, 0);
                    ps.setString(13, "");
                    ps.setString(14, "");
                    ps.setString(15, "");
                    ps.setString(16, "");
                    ps.setString(17, "");
                    ps.setString(18, "");
                    ps.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                    ps.setString(20, "");
                    ps.setString(21, "");
                    ps.setString(22, "");
                    ps.setString(23, "");
                    ps.setString(24, "");
                    ps.setString(25, "");
                    ps.setString(26, "");
                    ps.setString(27, "");
                    ps.setString(28, "");
                    ps.setString(29, "");
                    ps.setBoolean(30, false);
                    ps.setBoolean(31, false);
                    ps.setBoolean(32, false);
                    ps.setBoolean(33, false);
                    ps.setBoolean(34, false);
                    ps.setBoolean(35, false);
                    ps.setBoolean(36, false);
                    ps.setInt(37, 0);
                    ps.setBoolean(38, false);
                    ps.setString(39, "");
                    ps.setLong(40, 0);
                    ps.setInt(41, -1);
                    ps.setInt(42, -1);
                    ps.setInt(43, -1);
                    ps.setInt(44, 30);
                    ps.setBoolean(45, false);
                    ps.setInt(46, -1);
                }
                case EpgDummyChannel dummyChannel -> {
                    ps.setString(3, "");
                    ps.setString(4, dummyChannel.getTitle());
                    ps.setString(5, dummyChannel.getDescription());
                    ps.setString(6, dummyChannel.getCategory());
                    ps.setString(7, dummyChannel.getDuration().toString());
                    ps.setDouble(8, 0);
                    ps.setString(9, "");
                    ps.setString(10, "");
                    ps.setString(11, "");
                    ps.setDouble(12, 0);
                    ps.setString(13, "");
                    ps.setString(14, "");
                    ps.setString(15, "");
                    ps.setString(16, "");
                    ps.setString(17, "");
                    ps.setString(18, "");
                    ps.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                    ps.setString(20, "");
                    ps.setString(21, "");
                    ps.setString(22, "");
                    ps.setString(23, "");
                    ps.setString(24, "");
                    ps.setString(25, "");
                    ps.setString(26, "");
                    ps.setString(27, "");
                    ps.setString(28, "");
                    ps.setString(29, "");
                    ps.setBoolean(30, false);
                    ps.setBoolean(31, false);
                    ps.setBoolean(32, false);
                    ps.setBoolean(33, false);
                    ps.setBoolean(34, false);
                    ps.setBoolean(35, false);
                    ps.setBoolean(36, false);
                    ps.setInt(37, 0);
                    ps.setBoolean(38, false);
                    ps.setString(39, "");
                    ps.setLong(40, 0);
                    ps.setInt(41, -1);
                    ps.setInt(42, -1);
                    ps.setInt(43, -1);
                    ps.setInt(44, 30);
                    ps.setBoolean(45, false);
                    ps.setInt(46, -1);
                }
                case EpgAdvancedDummyChannel advancedChannel -> {
                    ps.setString(3, "");
                    ps.setString(4, "");
                    ps.setString(5, "");
                    ps.setString(6, advancedChannel.getCategory());
                    ps.setString(7, toStoredEpgDuration(advancedChannel.getDuration()));
                    ps.setDouble(8, 0);
                    ps.setString(9, advancedChannel.getTitleRegex());
                    ps.setString(10, advancedChannel.getTimeRegex());
                    ps.setString(11, advancedChannel.getTimeFormat());
                    ps.setString(12, advancedChannel.getTimeZone());
                    ps.setString(13, advancedChannel.getDateRegex());
                    ps.setString(14, advancedChannel.getDateFormat());
                    ps.setString(15, advancedChannel.getOutputTimeFormat());
                    ps.setString(16, advancedChannel.getOutputTimeZone());
                    ps.setString(17, toStoredEpgDuration(advancedChannel.getEntryDuration()));
                    ps.setString(18, advancedChannel.getChannelNameRegex());
                    ps.setString(19, advancedChannel.getChannelNamePriority().getDatabaseValue());
                    ps.setString(20, advancedChannel.getOutputTitleFormat());
                    ps.setString(21, advancedChannel.getOutputDescriptionFormat());
                    ps.setString(22, advancedChannel.getNextEventFormat());
                    ps.setString(23, advancedChannel.getTeamDelimiter());
                    ps.setString(24, advancedChannel.getNextEventDescriptionFormat());
                    ps.setString(25, advancedChannel.getAfterEventFormat());
                    ps.setString(26, advancedChannel.getSportsId());
                    ps.setString(27, advancedChannel.getSportsIds());
                    ps.setString(28, advancedChannel.getLeagueIds());
                    ps.setString(29, advancedChannel.getNoEventFormat());
                    ps.setBoolean(30, advancedChannel.isSimpleRegexDummy());
                    ps.setBoolean(31, advancedChannel.isUseAmericanLogo());
                    ps.setBoolean(32, advancedChannel.isUseFuzzyMatching());
                    ps.setBoolean(33, advancedChannel.isMatchByDisplayName());
                    ps.setBoolean(34, advancedChannel.isMatchByName());
                    ps.setBoolean(35, advancedChannel.isMatchByAbbreviation());
                    ps.setBoolean(36, advancedChannel.isMatchByLocation());
                    ps.setInt(37, advancedChannel.getLastAEDNumber());
                    ps.setBoolean(38, advancedChannel.isRegexFallback());
                    ps.setString(39, advancedChannel.getFallBackId());
                    ps.setLong(40, advancedChannel.getSettingsUpdated());
                    ps.setInt(41, advancedChannel.getHoursBack());
                    ps.setInt(42, advancedChannel.getAfterEvent());
                    ps.setInt(43, advancedChannel.getHoursAhead());
                    ps.setInt(44, advancedChannel.getStoredBossEventWindowMinutes());
                    ps.setBoolean(45, advancedChannel.isNormalizeOutput());
                    ps.setInt(46, advancedChannel.getSigningOffCutoffHour());
                }
                default -> {
                }
            }
            ps.setString(47, chan.getOutputId());
            ps.executeUpdate();
            aedOutputIds.definitionSaved(chan);

            if (chan instanceof EpgAdvancedDummyChannel advanced) {
                updateHoursBackExplicit(conn, advanced);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    private void updateHoursBackExplicit(Connection conn, EpgAdvancedDummyChannel channel) {
        final String STATEMENT = "UPDATE EPGCHANNELS SET hoursBackExplicit = ? WHERE epgid = ?";
        try (PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setBoolean(1, channel.isHoursBackExplicit());
            ps.setString(2, channel.getOutputId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    public void removeEpgChannel(EpgChannel epgChan) {
        synchronized (aedOutputIds) {
            removeEpgChannelWithOutputIds(epgChan);
        }
    }

    private void removeEpgChannelWithOutputIds(EpgChannel epgChan) {
        final String STATEMENT = "DELETE FROM EPGCHANNELS WHERE epgid = ?";

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setString(1, epgChan.getOutputId());
            ps.executeUpdate();
            aedOutputIds.definitionRemoved(epgChan.getOutputId());
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Returns a single EPG channel using its id as the lookup.<br>
     * <br>
     * The EpgChannel object returned will be an EpgRealChannel, an
     * EpgDummyChannel or an EpgAdvancedDummyChannel depending on the data in the table
     *
     * @param chanId EpgChannel id
     * @return EpgChannel object
     */
    public EpgChannel getEpgChannelFromOutputId(String chanId) {
        final String STATEMENT = "SELECT * FROM EPGCHANNELS WHERE epgid = ?";

        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
                ps.setString(1, chanId);

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return getEpgChannel(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            handleStrictReadFailure(ex);
        }

        return null;
    }

    /**
     * Convert a ResultSet into an EpgChannel object.
     *
     * @param rs ResultSet containing the data for the EpgChannel
     * @return The EpgChannel either EpgRealChannel, EpgDummyChannel or EpgAdvancedDummyChannel
     * @throws java.sql.SQLException
     */
    private EpgChannel getEpgChannel(ResultSet rs) throws SQLException {
        int epgIdColumn = rs.findColumn("epgid");
        int orgEpgIdColumn = rs.findColumn("orgepgid");
        int sourceIdColumn = rs.findColumn("sourceid");
        int epgNamesColumn = rs.findColumn("epgnames");
        int epgLogoColumn = rs.findColumn("epglogo");
        int epgLastSyncColumn = rs.findColumn("lastsync");
        int epgTitleColumn = rs.findColumn("title");
        int epgDescColumn = rs.findColumn("description");
        int epgCategoryColumn = rs.findColumn("category");
        int epgDurationColumn = rs.findColumn("duration");
        int epgOffsetColumn = rs.findColumn("offsetamount");

        int titleregexColumn = rs.findColumn("titleregex");
        int timeregexColumn = rs.findColumn("timeregex");
        int timeformatColumn = rs.findColumn("timeformat");
        int timezoneColumn = rs.findColumn("inputtimezone");
        int dateregexColumn = rs.findColumn("dateregex");
        int dateformatColumn = rs.findColumn("dateformat");
        int outputTimeFormatColumn = rs.findColumn("outputtimeformat");
        int outputTimeZoneColumn = rs.findColumn("outputtimezone");
        int entryDurationColumn = rs.findColumn("entryduration");
        int channelNameRegexColumn = rs.findColumn("channelnameregex");
        int channelNamePriorityColumn = rs.findColumn("channelnamepriority");
        int outputTitleFormatColumn = rs.findColumn("outputtitleformat");
        int outputDescFormatColumn = rs.findColumn("outputdescformat");
        int nextEventFormatColumn = rs.findColumn("nexteventformat");
        int teamDelimiterColumn = rs.findColumn("teamdelimiter");
        int nextEventDescFormatColumn = rs.findColumn("nexteventdescformat");
        int afterEventFormatColumn = rs.findColumn("aftereventformat");
        int sportsIdColumn = rs.findColumn("sportsid");
        int sportsIdsColumn = rs.findColumn("sportsids");
        int leagueIdColumn = rs.findColumn("leagueid");
        int noEventFormatColumn = rs.findColumn("noeventformat");
        int simpleRegexDummyColumn = rs.findColumn("simpleRegexDummy");
        int useAmericanLogoColumn = rs.findColumn("useAmericanLogo");
        int useFuzzyMatchingColumn = rs.findColumn("useFuzzyMatching");
        int matchByDisplayNameColumn = rs.findColumn("matchByDisplayName");
        int matchByNameColumn = rs.findColumn("matchByName");
        int matchByAbbreviationColumn = rs.findColumn("matchByAbbreviation");
        int matchByLocationColumn = rs.findColumn("matchByLocation");
        int lastAEDNumberColumn = rs.findColumn("lastAEDNumber");
        int regexFallbackColumn = rs.findColumn("regexFallback");
        int lastUpdatedColumn = rs.findColumn("lastUpdated");
        int fallbackIdColun = rs.findColumn("fallbackId");
        int hoursBackColumn = rs.findColumn("hoursBack");
        int hoursBackExplicitColumn = rs.findColumn("hoursBackExplicit");
        int afterEventColumn = rs.findColumn("afterEvent");
        int hoursAheadColumn = rs.findColumn("hoursAhead");
        int bossEventWindowMinutesColumn = rs.findColumn("bossEventWindowMinutes");
        int normalizeOutputColumn = rs.findColumn("normalizeOutput");
        int signingOffCutoffHourColumn = rs.findColumn("signingOffCutoffHour");

        String[] namesSet = rs.getString(epgNamesColumn).split(":");
        ArrayList<String> names = new ArrayList<>();
        Collections.addAll(names, namesSet);

        if (!isBlank(rs.getString(epgLastSyncColumn))) {
            EpgRealChannel chan = new EpgRealChannel();
            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setLastSync(rs.getString(epgLastSyncColumn));
            chan.setOffset(rs.getDouble(epgOffsetColumn));
            return chan;
        } else if (isDummyChannelRow(rs, titleregexColumn, sportsIdColumn, sportsIdsColumn, leagueIdColumn)) {
            EpgDummyChannel chan = new EpgDummyChannel();
            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setTitle(rs.getString(epgTitleColumn));
            chan.setDescription(rs.getString(epgDescColumn));
            chan.setCategory(rs.getString(epgCategoryColumn));
            chan.setDuration(parseStoredEpgDuration(rs.getString(epgDurationColumn), EpgDuration.MIN60));
            return chan;
        } else {
            EpgAdvancedDummyChannel chan = new EpgAdvancedDummyChannel();

            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setTitleRegex(rs.getString(titleregexColumn));
            chan.setTimeRegex(rs.getString(timeregexColumn));
            chan.setTimeFormat(rs.getString(timeformatColumn));
            chan.setTimeZone(rs.getString(timezoneColumn));
            chan.setCategory(rs.getString(epgCategoryColumn));
            chan.setDuration(parseStoredAdvancedEpgDuration(rs.getString(epgDurationColumn)));
            chan.setDateRegex(rs.getString(dateregexColumn));
            chan.setDateFormat(rs.getString(dateformatColumn));
            chan.setOutputTimeFormat(rs.getString(outputTimeFormatColumn));
            chan.setOutputTimeZone(rs.getString(outputTimeZoneColumn));
            chan.setEntryDuration(parseStoredAdvancedEpgDuration(rs.getString(entryDurationColumn)));
            chan.setChannelNameRegex(rs.getString(channelNameRegexColumn));
            chan.setChannelNamePriorityFromStorage(AedChannelNamePriority.fromDatabaseValue(rs.getString(channelNamePriorityColumn)));
            chan.setOutputTitleFormat(rs.getString(outputTitleFormatColumn));
            chan.setOutputDescriptionFormat(rs.getString(outputDescFormatColumn));
            chan.setNextEventFormat(rs.getString(nextEventFormatColumn));
            chan.setTeamDelimiter(rs.getString(teamDelimiterColumn));
            chan.setNextEventDescriptionFormat(rs.getString(nextEventDescFormatColumn));
            chan.setAfterEventFormat(rs.getString(afterEventFormatColumn));
            chan.setSportsIds(rs.getString(sportsIdsColumn));
            if (chan.getSportsIds() == null || chan.getSportsIds().isEmpty()) {
                chan.setSportsId(rs.getString(sportsIdColumn));
            }
            chan.setLeagueIds(rs.getString(leagueIdColumn));
            chan.setNoEventFormat(rs.getString(noEventFormatColumn));
            chan.setSimpleRegexDummy(rs.getBoolean(simpleRegexDummyColumn));
            chan.setUseAmericanLogo(rs.getBoolean(useAmericanLogoColumn));
            chan.migrateLegacySimpleRegexDummyIfNeeded();
            chan.setUseFuzzyMatching(rs.getBoolean(useFuzzyMatchingColumn));
            chan.setMatchByDisplayName(rs.getBoolean(matchByDisplayNameColumn));
            chan.setMatchByName(rs.getBoolean(matchByNameColumn));
            chan.setMatchByAbbreviation(rs.getBoolean(matchByAbbreviationColumn));
            chan.setMatchByLocation(rs.getBoolean(matchByLocationColumn));
            chan.setLastAEDNumber(rs.getInt(lastAEDNumberColumn));
            chan.setRegexFallback(rs.getBoolean(regexFallbackColumn));
            chan.setSettingsUpdated(rs.getLong(lastUpdatedColumn));
            chan.setFallBackId(rs.getString(fallbackIdColun));
            chan.setHoursAhead(rs.getInt(hoursAheadColumn));
            if (chan.getHoursAhead() == -1) {
                chan.setHoursAhead(720);
            }
            int storedHoursBack = rs.getInt(hoursBackColumn);
            boolean hoursBackWasNull = rs.wasNull();
            boolean hoursBackExplicit = rs.getBoolean(hoursBackExplicitColumn);
            if (rs.wasNull()) {
                hoursBackExplicit = !hoursBackWasNull && storedHoursBack > 0;
            }
            chan.setHoursBack(storedHoursBack == -1 ? 18 : storedHoursBack);
            chan.setHoursBackExplicit(hoursBackExplicit);
            chan.setAfterEvent(rs.getInt(afterEventColumn));
            if (chan.getAfterEvent() == -1) {
                chan.setAfterEvent(18);
            }
            chan.setBossEventWindowMinutes(rs.getInt(bossEventWindowMinutesColumn));
            chan.setNormalizeOutput(rs.getBoolean(normalizeOutputColumn));
            chan.setSigningOffCutoffHour(rs.getInt(signingOffCutoffHourColumn));
            chan.setSettingsUpdated(rs.getLong(lastUpdatedColumn));
            chan.updateToNewVersion();

            return chan;
        }
    }

}

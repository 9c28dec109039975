package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

	private final AedOutputIds aedOutputIds = new AedOutputIds(this);

	public void createEpgChannelsTable(){
		try (Connection connection = getConnection();
			 Statement stmt = connection.createStatement()) {
			connection.setAutoCommit(false);
			String channelTable = "CREATE TABLE IF NOT EXISTS EPGCHANNELS (" +
					"epgid VARCHAR UNIQUE," +
					"orgepgid VARCHAR," +
					"sourceid INT," +
					"epgnames VARCHAR," +
					"epglogo VARCHAR," +
					"lastsync VARCHAR," +
					"title VARCHAR," +
					"description VARCHAR," +
					"category VARCHAR," +
					"duration VARCHAR," +
					"offsetamount DOUBLE," +
					"titleregex VARCHAR," +
					"timeregex VARCHAR," +
					"timeformat VARCHAR," +
					"inputtimezone VARCHAR," +
					"dateregex VARCHAR," +
					"dateformat VARCHAR," +
					"outputtimeformat VARCHAR," +
					"outputtimezone VARCHAR," +
					"entryduration VARCHAR," +
					"channelnameregex VARCHAR," +
					"channelnamepriority VARCHAR DEFAULT 'channelname'," +
					"outputtitleformat VARCHAR," +
					"outputdescformat VARCHAR," +
					"nexteventformat VARCHAR," +
					"teamdelimiter VARCHAR," +
					"nexteventdescformat VARCHAR," +
					"aftereventformat VARCHAR," +
					"sportsid VARCHAR," +
					"sportsids VARCHAR," +
					"leagueid VARCHAR," +
					"noeventformat VARCHAR," +
					"simpleRegexDummy BOOLEAN DEFAULT false," +
					"useAmericanLogo BOOLEAN," +
					"useFuzzyMatching BOOLEAN," +
					"matchByDisplayName BOOLEAN," +
					"matchByName BOOLEAN," +
					"matchByAbbreviation BOOLEAN," +
					"matchByLocation BOOLEAN," +
					"lastAEDNumber INT," +
					"regexFallback BOOLEAN," +
					"fallbackId VARCHAR," +
					"lastUpdated LONG," +
					"hoursBack INT," +
					"hoursBackExplicit BOOLEAN," +
					"afterEvent INT," +
					"hoursAhead INT," +
					"bossEventWindowMinutes INT DEFAULT 30," +
					"normalizeOutput BOOLEAN," +
					"signingOffCutoffHour INT DEFAULT -1," +
					"PRIMARY KEY (epgid)" +
					")";


			assert stmt != null;
			stmt.execute(channelTable);
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS sportsids VARCHAR");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS simpleRegexDummy BOOLEAN DEFAULT false");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS bossEventWindowMinutes INT DEFAULT 30");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS channelnamepriority VARCHAR DEFAULT 'channelname'");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS signingOffCutoffHour INT DEFAULT -1");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS hoursBackExplicit BOOLEAN");
			connection.commit();

		} catch (SQLException e) {
			errorHandler(e);
		}
	}

	public void addNewEpgChannel(EpgChannel chan) {
		synchronized (aedOutputIds) {
			addNewEpgChannelWithOutputIds(chan);
		}
	}

	private void addNewEpgChannelWithOutputIds(EpgChannel chan) {
		markGuiBackupDirty("epg channel added");
        String queryBuilder = "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, epglogo, lastsync, title, description, category, duration, offsetamount, titleregex, timeregex ," +
				"timeformat, inputtimezone, dateregex, dateformat, outputtimeformat, outputtimezone, entryduration, channelnameregex, channelnamepriority, outputtitleformat, outputdescformat, nexteventformat, teamdelimiter, nexteventdescformat, aftereventformat, sportsid, sportsids, leagueid, " +
				"noeventformat, simpleRegexDummy, useAmericanLogo, useFuzzyMatching, matchByDisplayName, matchByName, matchByAbbreviation, matchByLocation, lastAEDNumber, regexFallback, fallbackId, lastUpdated,hoursBack, afterEvent, hoursAhead, bossEventWindowMinutes, normalizeOutput, signingOffCutoffHour) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();

             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)){
			preparedStatement.setString(1, chan.getOutputId());
			preparedStatement.setString(2, chan.getOriginalId());
			preparedStatement.setInt(3, chan.getSourceId());
			preparedStatement.setString(4, chan.getStringNames());
			preparedStatement.setString(5, chan.getLogo());

			switch (chan) {
				case EpgRealChannel epgRealChannel -> {
					preparedStatement.setString(6, epgRealChannel.getLastSync());
					preparedStatement.setString(7, "");
					preparedStatement.setString(8, "");
					preparedStatement.setString(9, "");
					preparedStatement.setString(10, "");
					preparedStatement.setDouble(11, epgRealChannel.getOffset());
					preparedStatement.setString(12, "");
					preparedStatement.setString(13, "");
					preparedStatement.setString(14, "");
					preparedStatement.setDouble(15, 0.0);
					preparedStatement.setString(16, "");
					preparedStatement.setString(17, "");
					preparedStatement.setString(18, "");
					preparedStatement.setString(19, "");
					preparedStatement.setString(20, "");
					preparedStatement.setString(21, "");
					preparedStatement.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
					preparedStatement.setString(23, "");
					preparedStatement.setString(24, "");
					preparedStatement.setString(25, "");
					preparedStatement.setString(26, "");
					preparedStatement.setString(27, "");
					preparedStatement.setString(28, "");
					preparedStatement.setString(29, "");
					preparedStatement.setString(30, "");
					preparedStatement.setString(31, "");
					preparedStatement.setString(32, "");
					preparedStatement.setBoolean(33, false);
					preparedStatement.setBoolean(34, false);
					preparedStatement.setBoolean(35, false);
					preparedStatement.setBoolean(36, false);
					preparedStatement.setBoolean(37, false);
					preparedStatement.setBoolean(38, false);
					preparedStatement.setBoolean(39, false);
					preparedStatement.setInt(40, 0);
					preparedStatement.setBoolean(41, false);
					preparedStatement.setString(42, "");
					preparedStatement.setLong(43, 0);
					preparedStatement.setInt(44, -1);
					preparedStatement.setInt(45, -1);
					preparedStatement.setInt(46, -1);
					preparedStatement.setInt(47, 30);
					preparedStatement.setBoolean(48, false);
					preparedStatement.setInt(49, -1);
				}
				case EpgDummyChannel channel -> {
					preparedStatement.setString(6, "");
					preparedStatement.setString(7, channel.getTitle());
					preparedStatement.setString(8, channel.getDescription());
					preparedStatement.setString(9, channel.getCategory());
					preparedStatement.setString(10, channel.getDuration().toString());
					preparedStatement.setDouble(11, 0);
					preparedStatement.setString(12, "");
					preparedStatement.setString(13, "");
					preparedStatement.setString(14, "");
					preparedStatement.setDouble(15, 0.0);
					preparedStatement.setString(16, "");
					preparedStatement.setString(17, "");
					preparedStatement.setString(18, "");
					preparedStatement.setString(19, "");
					preparedStatement.setString(20, "");
					preparedStatement.setString(21, "");
					preparedStatement.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
					preparedStatement.setString(23, "");
					preparedStatement.setString(24, "");
					preparedStatement.setString(25, "");
					preparedStatement.setString(26, "");
					preparedStatement.setString(27, "");
					preparedStatement.setString(28, "");
					preparedStatement.setString(29, "");
					preparedStatement.setString(30, "");
					preparedStatement.setString(31, "");
					preparedStatement.setString(32, "");
					preparedStatement.setBoolean(33, false);
					preparedStatement.setBoolean(34, false);
					preparedStatement.setBoolean(35, false);
					preparedStatement.setBoolean(36, false);
					preparedStatement.setBoolean(37, false);
					preparedStatement.setBoolean(38, false);
					preparedStatement.setBoolean(39, false);
					preparedStatement.setInt(40, 0);
					preparedStatement.setBoolean(41, false);
					preparedStatement.setString(42, "");
					preparedStatement.setLong(43, 0);
					preparedStatement.setInt(44, -1);
					preparedStatement.setInt(45, -1);
					preparedStatement.setInt(46, -1);
					preparedStatement.setInt(47, 30);
					preparedStatement.setBoolean(48, false);
					preparedStatement.setInt(49, -1);
				}
				case EpgAdvancedDummyChannel channel -> {
					preparedStatement.setString(6, "");
					preparedStatement.setString(7, "");
					preparedStatement.setString(8, "");
					preparedStatement.setString(9, channel.getCategory());
					preparedStatement.setString(10, toStoredEpgDuration(channel.getDuration()));
					preparedStatement.setDouble(11, 0.0);
					preparedStatement.setString(12, channel.getTitleRegex());
					preparedStatement.setString(13, channel.getTimeRegex());
					preparedStatement.setString(14, channel.getTimeFormat());
					preparedStatement.setString(15, channel.getTimeZone());
					preparedStatement.setString(16, channel.getDateRegex());
					preparedStatement.setString(17, channel.getDateFormat());
					preparedStatement.setString(18, channel.getOutputTimeFormat());
					preparedStatement.setString(19, channel.getOutputTimeZone());
					preparedStatement.setString(20, toStoredEpgDuration(channel.getEntryDuration()));
					preparedStatement.setString(21, channel.getChannelNameRegex());
					preparedStatement.setString(22, channel.getChannelNamePriority().getDatabaseValue());
					preparedStatement.setString(23, channel.getOutputTitleFormat());
					preparedStatement.setString(24, channel.getOutputDescriptionFormat());
					preparedStatement.setString(25, channel.getNextEventFormat());
					preparedStatement.setString(26, channel.getTeamDelimiter());
					preparedStatement.setString(27, channel.getNextEventDescriptionFormat());
					preparedStatement.setString(28, channel.getAfterEventFormat());
					preparedStatement.setString(29, channel.getSportsId());
					preparedStatement.setString(30, channel.getSportsIds());
					preparedStatement.setString(31, channel.getLeagueIds());
					preparedStatement.setString(32, channel.getNoEventFormat());
					preparedStatement.setBoolean(33, channel.isSimpleRegexDummy());
					preparedStatement.setBoolean(34, channel.isUseAmericanLogo());
					preparedStatement.setBoolean(35, channel.isUseFuzzyMatching());
					preparedStatement.setBoolean(36, channel.isMatchByDisplayName());
					preparedStatement.setBoolean(37, channel.isMatchByName());
					preparedStatement.setBoolean(38, channel.isMatchByAbbreviation());
					preparedStatement.setBoolean(39, channel.isMatchByLocation());
					preparedStatement.setInt(40, channel.getLastAEDNumber());
					preparedStatement.setBoolean(41, channel.isRegexFallback());
					preparedStatement.setString(42, channel.getFallBackId());
					preparedStatement.setLong(43, channel.getSettingsUpdated());
					preparedStatement.setInt(44, channel.getHoursBack());
					preparedStatement.setInt(45, channel.getAfterEvent());
					preparedStatement.setInt(46, channel.getHoursAhead());
					preparedStatement.setInt(47, channel.getStoredBossEventWindowMinutes());
					preparedStatement.setBoolean(48,channel.isNormalizeOutput());
					preparedStatement.setInt(49,channel.getSigningOffCutoffHour());
				}
				default -> {
				}
			}
			preparedStatement.executeUpdate();
			aedOutputIds.definitionSaved(chan);
			if (chan instanceof EpgAdvancedDummyChannel advancedChannel) {
				updateHoursBackExplicit(connection, advancedChannel);
			}
        } catch(SQLException e){
			errorHandler(e);
		}
	}

	public void updateEpgChannel(EpgChannel chan) {
		synchronized (aedOutputIds) {
			updateEpgChannelWithOutputIds(chan);
		}
	}

}

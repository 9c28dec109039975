package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

	private final AedOutputIds aedOutputIds = new AedOutputIds(this);

	public String getVariable(String name) {
		String queryBuilder = "SELECT * FROM GUIINFO WHERE name = ?;";
		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, name);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int variableValueCol = resultSet.findColumn("varvalue");
				if (resultSet.next()) {
					return resultSet.getString(variableValueCol);
				} else {
					return null;
				}
			}
		} catch (SQLException exception) {
			return null;
		}
	}

	public void createSourcesTable() {
		try (Connection connection = this.getConnection();
				Statement stmt = connection.createStatement();) {
			connection.setAutoCommit(false);
			String table = "CREATE TABLE IF NOT EXISTS SOURCES" + " (sourceid int NOT NULL AUTO_INCREMENT,"
					+ "list_name VARCHAR," + "list_type VARCHAR," + "username VARCHAR," + "password VARCHAR,"
					+ "url VARCHAR," + "last_sync VARCHAR," + "auto_sync BOOLEAN," + "auto_Remove BOOLEAN,"
					+ "stream_format VARCHAR," + "auto_enable_groups BOOLEAN," + "auto_remove_days INT,"
					+ "last_output VARCHAR," + "usem3useries BOOLEAN," + "batchsize INT," + "delay INT,"
					+ "expiry VARCHAR," + "maxconnections VARCHAR," + "color VARCHAR," + "colordark VARCHAR,"
					+ "usestoken BOOLEAN," + "ignore_vod BOOLEAN," + "ignore_series BOOLEAN,"
					+ "sourceprefix VARCHAR," + "useasprefix BOOLEAN," + "outputvod BOOLEAN,"
					+ "outputseries BOOLEAN," + "custom_sports_channel_names VARCHAR,"
					+ "last_started_at BIGINT," + "last_success_at BIGINT," + "last_failed_at BIGINT,"
					+ "last_status VARCHAR," + "last_run_id VARCHAR,"
					+ "timezone VARCHAR," + "PRIMARY KEY (sourceid))";
			assert stmt != null;
			stmt.execute(table);
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS custom_sports_channel_names VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS nogui_user_checks_disabled BOOLEAN DEFAULT FALSE NOT NULL");
			connection.commit();

		} catch (SQLException exception) {
			errorHandler(exception);
		}
	}

	public boolean doesSourceExist(Source source) {
		int count = 0;
		String queryBuilder;
		queryBuilder = "SELECT Count(sourceid) FROM SOURCES WHERE sourceid = ? LIMIT 1;";
		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setInt(1, source.getSourceId());
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					count = resultSet.getInt(1);
				}
			}
		} catch (SQLException exception) {
			errorHandler(exception);
		}

		return (count > 0);
	}

	public Source addNewSource(final String name, final String type, final String username, final String password,
			final String url, final String lastSync, final boolean syncOnStart, final boolean autoDeleteRemoved,
			final String streamFormat, final boolean autoEnableNewCategories, final int daysToWaitForRemoval,
			final String lastOutput, final boolean useM3uForSeries, final int batchSize, final int delay,
			final String expiry, final String maxConnections, final String color, final String colordark,
			final boolean usesTokens, final boolean ignoreVod, final boolean ignoreSeries, final String sourcePrefix,
			final boolean useAsPrefix, final boolean outputVod, final boolean outputSeries, final String timezone,
			final String customSportsChannelNames) {
		markGuiBackupDirty("source added");
		String queryBuilder;
		queryBuilder = "INSERT INTO SOURCES" + " (list_name, list_type, username, password, url, last_sync, auto_sync,"
				+ " auto_Remove, stream_format, auto_enable_groups, auto_remove_days,"
				+ " last_output, usem3useries, batchsize, delay, expiry, maxconnections,"
				+ " color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, name);
			preparedStatement.setString(2, type);
			preparedStatement.setString(3, username);
			preparedStatement.setString(4, password);
			preparedStatement.setString(5, url);
			preparedStatement.setString(6, lastSync);
			preparedStatement.setBoolean(7, syncOnStart);
			preparedStatement.setBoolean(8, autoDeleteRemoved);
			preparedStatement.setString(9, streamFormat);
			preparedStatement.setBoolean(10, autoEnableNewCategories);
			preparedStatement.setInt(11, daysToWaitForRemoval);
			preparedStatement.setString(12, lastOutput);
			preparedStatement.setBoolean(13, useM3uForSeries);
			preparedStatement.setInt(14, batchSize);
			preparedStatement.setInt(15, delay);
			preparedStatement.setString(16, expiry);
			preparedStatement.setString(17, maxConnections);
			preparedStatement.setString(18, color);
			preparedStatement.setString(19, colordark);
			preparedStatement.setBoolean(20, usesTokens);
			preparedStatement.setBoolean(21, ignoreVod);
			preparedStatement.setBoolean(22, ignoreSeries);
			preparedStatement.setString(23, sourcePrefix);
			preparedStatement.setBoolean(24, useAsPrefix);
			preparedStatement.setBoolean(25, outputVod);
			preparedStatement.setBoolean(26, outputSeries);
			preparedStatement.setString(27, timezone);
			preparedStatement.setString(28, customSportsChannelNames);

			preparedStatement.executeUpdate();

			// Retrieve the generated sourceid
			Statement stmt = connection.createStatement();
			try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
				if (rs.next()) {
					int id = rs.getInt(1);
					Source source = null;

					if (type.equalsIgnoreCase("m3u")) {
						source = new M3USource(id, name, type, url, syncOnStart, lastSync, autoDeleteRemoved,
								autoEnableNewCategories, daysToWaitForRemoval, lastOutput, syncOnStart, color,
								colordark, usesTokens, ignoreVod, ignoreSeries, false, username, password,
								useM3uForSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
								customSportsChannelNames);

					} else if (type.equalsIgnoreCase("xc")) {
						source = new XCSource(id, name, type, username, password, streamFormat, url, syncOnStart,
								lastSync, autoDeleteRemoved, autoEnableNewCategories, daysToWaitForRemoval, lastOutput,
								useM3uForSeries, batchSize, syncOnStart, expiry, maxConnections, color, colordark,
								ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
								timezone, customSportsChannelNames);
					} else if (type.equalsIgnoreCase("custom")) {
						source = new CustomSource(id, name, type, lastOutput, color, colordark, sourcePrefix,
								useAsPrefix, customSportsChannelNames);
					}

					return source;
				}
			} catch (SQLException exception) {
				errorHandler(exception);
			}

		} catch (SQLException exception) {
			errorHandler(exception);
		}
		return null;
	}

	public void addNewSource(Source source, boolean strip) {
		markGuiBackupDirty("source imported");
		String queryBuilder;
		queryBuilder = "INSERT INTO SOURCES" + " (sourceid, list_name, list_type, username, password, url, last_sync, auto_sync,"
				+ " auto_Remove, stream_format, auto_enable_groups, auto_remove_days,"
				+ " last_output, usem3useries, batchsize, delay, expiry, maxconnections,"
				+ " color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names, nogui_user_checks_disabled)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (Connection connection = getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setInt(1, source.getSourceId());
			preparedStatement.setString(2, source.getName());
			preparedStatement.setString(3, source.getType());
			preparedStatement.setString(7, source.getLastSync());
			preparedStatement.setBoolean(8, source.syncOnStart());
			preparedStatement.setBoolean(9, source.autoDeleteRemoved());
			preparedStatement.setString(10, source.getStreamFormat());
			preparedStatement.setBoolean(11, source.isAutoEnableNewCategories());
			preparedStatement.setInt(12, source.getDaysToWaitForRemoval());
			preparedStatement.setString(13, source.getLastOutput());

			if (source instanceof XCSource) {
				XCSource xsource = (XCSource) source;
				preparedStatement.setString(6, source.getUrl());
				preparedStatement.setBoolean(14, xsource.useM3uForSeries());
				preparedStatement.setInt(15, xsource.getBatchSize());
				preparedStatement.setInt(16, 0);
				preparedStatement.setString(17, xsource.getExpiry());
				preparedStatement.setString(18, xsource.getMaxConnections());
				preparedStatement.setString(28, xsource.getTimezone());
			} else if (source instanceof M3USource) {
				if (strip && ((M3USource) source).isUsesPassword()) {
					String url = this.stripCredentials(source);
					preparedStatement.setString(6, url);
				} else {
					preparedStatement.setString(6, source.getUrl());
				}
				preparedStatement.setBoolean(14, ((M3USource) source).isUsesPassword());
				preparedStatement.setInt(15, 30);
				preparedStatement.setInt(16, 3);
				preparedStatement.setString(17, "");
				preparedStatement.setString(18, "");
				preparedStatement.setString(28, "");
			} else {
				preparedStatement.setString(6, source.getUrl());
				preparedStatement.setBoolean(14, false);
				preparedStatement.setInt(15, 30);
				preparedStatement.setInt(16, 3);
				preparedStatement.setString(17, "");
				preparedStatement.setString(18, "");
				preparedStatement.setString(28, "");
			}
			
			if (strip) {
				preparedStatement.setString(4, "abc123xyz");
				preparedStatement.setString(5, "efd345uvw");
			} else {
				preparedStatement.setString(4, source.getUsername());
				preparedStatement.setString(5, source.getPassword());
			}
			
			preparedStatement.setString(19, source.getColor());
			preparedStatement.setString(20, source.getDarkColor());
			preparedStatement.setBoolean(21, source.isUsesToken());
			preparedStatement.setBoolean(22, source.isIgnoreVod());
			preparedStatement.setBoolean(23, source.isIgnoreSeries());
			preparedStatement.setString(24, source.getPrefix());
			preparedStatement.setBoolean(25, source.isUseAsPrefix());
			preparedStatement.setBoolean(26, source.isOutputVodToM3u());
			preparedStatement.setBoolean(27, source.isOutputSeriesToM3u());
			preparedStatement.setString(29, source.getCustomSportsChannelNames());
			preparedStatement.setBoolean(30, source.isNoGuiUserChecksDisabled());
						
			preparedStatement.executeUpdate();
		} catch (SQLException exception) {
			errorHandler(exception);
		}


	}
	
	
	private String stripCredentials(Source source) {
		String url = source.getUrl();
		url = url.replace(source.getUsername(), "abc123xyz");
		url = url.replace(source.getPassword(), "efd345uvw");
		return url;
	}

	public void removeSource(Source source) {
		synchronized (this.aedOutputIds) {
			this.removeSourceWithOutputIds(source);
		}
	}

	private void removeSourceWithOutputIds(Source source) {
		if (doesSourceExist(source)) {
			markGuiBackupDirty("source removed");
			try (Connection connection = getConnection();
					PreparedStatement statement = connection.prepareStatement("DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ?")) {
				connection.setAutoCommit(false);
				statement.setInt(1, source.getSourceId());
				statement.executeUpdate();
				try (PreparedStatement requestCleanup = connection.prepareStatement(
						"DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ?")) {
					requestCleanup.setInt(1, source.getSourceId());
					requestCleanup.executeUpdate();
				}
				try (PreparedStatement cleanup = connection.prepareStatement(
						"DELETE FROM AED_EVENTS WHERE origin = 'REGEX' AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS WHERE event_key IS NOT NULL)")) {
					cleanup.executeUpdate();
				}
				connection.commit();
			} catch (SQLException exception) {
				errorHandler(exception);
			}
			String queryBuilder;
			queryBuilder = "DROP TABLE IF EXISTS CHANNELS" + source.getSourceId();
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.executeUpdate();
			} catch (SQLException exception) {
				errorHandler(exception);
			}

			queryBuilder = "DROP TABLE IF EXISTS CATEGORIES" + source.getSourceId();
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.executeUpdate();
			} catch (SQLException exception) {
				errorHandler(exception);
			}

			queryBuilder = "DELETE FROM SOURCES WHERE sourceid = ?";
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.setInt(1, source.getSourceId());
				preparedStatement.executeUpdate();
				this.aedOutputIds.sourceRemoved(source.getSourceId());
			} catch (SQLException exception) {
				errorHandler(exception);
			}
		}
	}

	public boolean updateSource(Source source) {
		markGuiBackupDirty("source updated");
		String queryBuilder;
		queryBuilder = "UPDATE SOURCES SET list_name = ?, list_type = ?, username = ?, password = ?, url = ?, last_sync = ?, auto_sync = ?, auto_Remove = ?,"
				+ " stream_format = ?, auto_enable_groups = ?, auto_remove_days = ?, last_output = ?, usem3useries = ?, batchsize = ?, delay = ?, expiry = ?,"
				+ " maxconnections = ?, color = ?, colordark = ?, usestoken = ?, ignore_vod = ?, ignore_series = ?, sourceprefix = ?, useasprefix = ?, outputvod = ?, "
				+ "outputseries = ?, timezone = ?, custom_sports_channel_names = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, "
				+ "last_status = ?, last_run_id = ?, nogui_user_checks_disabled = ?"
				+ " WHERE Sourceid = ?;";

		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, source.getName());
			preparedStatement.setString(2, source.getType());
			preparedStatement.setString(3, source.getUsername());
			preparedStatement.setString(4, source.getPassword());
			preparedStatement.setString(5, source.getUrl());
			preparedStatement.setString(6, source.getLastSync());
			preparedStatement.setBoolean(7, source.syncOnStart());
			preparedStatement.setBoolean(8, source.autoDeleteRemoved());
			preparedStatement.setString(9, source.getStreamFormat());
			preparedStatement.setBoolean(10, source.isAutoEnableNewCategories());
			preparedStatement.setInt(11, source.getDaysToWaitForRemoval());
			preparedStatement.setString(12, source.getLastOutput());

			switch (source) {
			case XCSource xcSource -> {
				preparedStatement.setBoolean(13, xcSource.useM3uForSeries());
				preparedStatement.setInt(14, xcSource.getBatchSize());
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, xcSource.getExpiry());
				preparedStatement.setString(17, xcSource.getMaxConnections());
				preparedStatement.setString(27, xcSource.getTimezone());
			}
			case M3USource m3USource -> {
				preparedStatement.setBoolean(13, m3USource.isUsesPassword());
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
				preparedStatement.setString(27, "");
			}
			case CustomSource customSource -> {
				preparedStatement.setBoolean(13, false);
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
				preparedStatement.setString(27, "");
			}
			default -> {
			}
			}

			preparedStatement.setString(18, source.getColor());
			preparedStatement.setString(19, source.getDarkColor());
			preparedStatement.setBoolean(20, source.isUsesToken());
			preparedStatement.setBoolean(21, source.isIgnoreVod());
			preparedStatement.setBoolean(22, source.isIgnoreSeries());
			preparedStatement.setString(23, source.getPrefix());
			preparedStatement.setBoolean(24, source.isUseAsPrefix());
			preparedStatement.setBoolean(25, source.isOutputVodToM3u());
			preparedStatement.setBoolean(26, source.isOutputSeriesToM3u());
			preparedStatement.setString(28, source.getCustomSportsChannelNames());
			setNullableLong(preparedStatement, 29, source.getLastStartedAt());
			setNullableLong(preparedStatement, 30, source.getLastSuccessAt());
			setNullableLong(preparedStatement, 31, source.getLastFailedAt());
			preparedStatement.setString(32, source.getLastStatus());
			preparedStatement.setString(33, source.getLastRunId());
			preparedStatement.setBoolean(34, source.isNoGuiUserChecksDisabled());
			preparedStatement.setInt(35, source.getSourceId());

			return preparedStatement.executeUpdate() > 0;

		} catch (SQLException exception) {
			errorHandler(exception);
		}

		return false;
	}

	public void loadSources(boolean forceSync, boolean safeMode) {
		readStrict(() -> {
			loadSourcesWithOutputIds(forceSync, safeMode);
			return null;
		});
	}
}

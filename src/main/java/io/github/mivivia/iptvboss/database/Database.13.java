package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.BossEPGSource;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.sources.Source;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

public class Database {

    private final ObjectMapper mapper = new ObjectMapper();

    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup) VALUES (";
        queryBuilder += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder);
             Statement stmt = connection.createStatement()) {

            ps.setString(1, name);
            ps.setString(2, url);
            ps.setString(3, last_sync);
            ps.setString(4, title);
            ps.setString(5, description);
            ps.setString(6, to_remove);

            ps.setInt(7, epgorder);
            ps.setString(8, last_output);
            ps.setDouble(9, offsetamount);
            ps.setString(10, color);
            ps.setString(11, colorDark);
            ps.setInt(12, daystokeep);
            ps.setBoolean(13, useLogoTemplate);
            ps.setString(14, templateLocation);

            ps.setBoolean(15, syncLimitsEnabled);
            ps.setInt(16, maxSyncs);
            ps.setInt(17, hourStart);
            ps.setInt(18, syncCount);
            ps.setInt(19, previousHoursToKeep);
            ps.setBoolean(20, keepCatchupData);
            ps.executeUpdate();

            try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceCustom(rs.getInt(1), name, url, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public EpgSourceBoss addNewBossEpgSource(String name, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int previousHoursToKeep, boolean keepCatchupData) {
        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder);
             Statement stmt = connection.createStatement()) {

            ps.setInt(1, ((BossEPGSource) IPTVBoss.getEpgManger().getProvidedSources().get(name)).number());
            ps.setString(2, name);
            ps.setString(3, last_sync);
            ps.setString(4, title);
            ps.setString(5, description);
            ps.setString(6, to_remove);

            ps.setInt(7, epgorder);
            ps.setString(8, last_output);
            ps.setDouble(9, offsetamount);
            ps.setString(10, color);
            ps.setString(11, colorDark);
            ps.setInt(12, daystokeep);
            ps.setBoolean(13, useLogoTemplate);
            ps.setString(14, templateLocation);
            ps.setInt(15, previousHoursToKeep);
            ps.setBoolean(16, keepCatchupData);
            ps.executeUpdate();

            try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceBoss(rs.getInt(1), name, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    // Add a new EPG source to the database (used for imports, takes full object)
    public void addNewEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source imported");
        if (source instanceof EpgSourceCustom) {
            addNewCustomEpgSource((EpgSourceCustom) source);
        } else {
            addNewBossEpgSource((EpgSourceBoss) source);
        }
    }

    // add a new boss EPG source without creating the object
    public void addNewBossEpgSource(EpgSourceBoss source) {
        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, source.getSourceid());
            ps.setString(2, source.getDisplayName());
            ps.setString(3, source.getLastSync());
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(7, source.getOrder());
            ps.setString(8, source.getLastOutput());
            ps.setDouble(9, source.getOffset());
            ps.setString(10, source.getColor());
            ps.setString(11, source.getColorDark());
            ps.setInt(12, source.getDaysToKeep());
            ps.setBoolean(13, source.isUseLogoTemplate());
            ps.setString(14, source.getTemplateLocation());
            ps.setInt(15, source.getPreviousHoursToKeep());
            ps.setBoolean(16, source.isKeepCatchupData());
            ps.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    // add a new custom EPG source without creating the object
    public void addNewCustomEpgSource(EpgSourceCustom source) {
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (sourceid, list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, source.getSourceid());
            ps.setString(2, source.getDisplayName());
            ps.setString(3, source.getUrl());
            ps.setString(4, source.getLastSync());
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(8, source.getOrder());
            ps.setString(9, source.getLastOutput());
            ps.setDouble(10, source.getOffset());
            ps.setString(11, source.getColor());
            ps.setString(12, source.getColorDark());
            ps.setInt(13, source.getDaysToKeep());
            ps.setBoolean(14, source.isUseLogoTemplate());
            ps.setString(15, source.getTemplateLocation());
            ps.setBoolean(16, source.isSyncLimitsEnabled());
            ps.setInt(17, source.getMaximumDailySyncs());
            ps.setInt(18, source.getEarliestSyncTimeHour());
            ps.setInt(19, source.getDailySyncCount());
            ps.setInt(20, source.getPreviousHoursToKeep());
            ps.setBoolean(21, source.isKeepCatchupData());
            ps.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    // update EPG source base off of source type
    public void updateEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source updated");
        if (source instanceof EpgSourceCustom) {
            updateCustomEpgSource((EpgSourceCustom) source);
        } else {
            updateBossEpgSource((EpgSourceBoss) source);
        }
    }

    // update EPG source data from EPGSourceBoss objects
    public void updateBossEpgSource(EpgSourceBoss source) {
        String queryBuilder = "UPDATE EPGSOURCESBOSS SET list_name = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, usetemplatelogo = ?, templatelocation = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setString(1, source.getDisplayName());
            ps.setString(2, source.getLastSync());
            ps.setString(3, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(6, source.getOrder());
            ps.setString(7, source.getLastOutput());
            ps.setDouble(8, source.getOffset());
            ps.setString(9, source.getColor());
            ps.setString(10, source.getColorDark());
            ps.setInt(11, source.getDaysToKeep());
            ps.setString(12, mapper.writer().writeValueAsString(source.getLangs()));
            ps.setString(13, source.getPreferredLang());
            ps.setBoolean(14, source.isUseLogoTemplate());
            ps.setString(15, source.getTemplateLocation());
            ps.setInt(16, source.getPreviousHoursToKeep());
            ps.setBoolean(17, source.isKeepCatchupData());
            setNullableLong(ps, 18, source.getLastStartedAt());
            setNullableLong(ps, 19, source.getLastSuccessAt());
            setNullableLong(ps, 20, source.getLastFailedAt());
            ps.setString(21, source.getLastStatus());
            ps.setString(22, source.getLastRunId());
            ps.setInt(23, source.getSourceid());
            ps.executeUpdate();

        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    // update EPG source data from EPGSourceCustom objects
    public void updateCustomEpgSource(EpgSourceCustom source) {
        String queryBuilder = "UPDATE EPGSOURCESCUSTOM SET list_name = ?, url = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, usetemplatelogo = ?, templatelocation = ?, syncLimitsEnabled = ?, maxsyncs = ?, hourstart = ?, synccount = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {
            ps.setString(1, source.getDisplayName());
            ps.setString(2, source.getUrl());
            ps.setString(3, source.getLastSync());
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(7, source.getOrder());
            ps.setString(8, source.getLastOutput());
            ps.setDouble(9, source.getOffset());
            ps.setString(10, source.getColor());
            ps.setString(11, source.getColorDark());
            ps.setInt(12, source.getDaysToKeep());
            ps.setString(13, mapper.writer().writeValueAsString(source.getLangs()));
            ps.setString(14, source.getPreferredLang());
            ps.setBoolean(15, source.isUseLogoTemplate());
            ps.setString(16, source.getTemplateLocation());
            ps.setBoolean(17, source.isSyncLimitsEnabled());
            ps.setInt(18, source.getMaximumDailySyncs());
            ps.setInt(19, source.getEarliestSyncTimeHour());
            ps.setInt(20, source.getDailySyncCount());
            ps.setInt(21, source.getPreviousHoursToKeep());
            ps.setBoolean(22, source.isKeepCatchupData());
            setNullableLong(ps, 23, source.getLastStartedAt());
            setNullableLong(ps, 24, source.getLastSuccessAt());
            setNullableLong(ps, 25, source.getLastFailedAt());
            ps.setString(26, source.getLastStatus());
            ps.setString(27, source.getLastRunId());
            ps.setInt(28, source.getSourceid());
            ps.executeUpdate();

        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    private void applySourceSyncMetadata(ResultSet resultSet, Source source) throws SQLException {
        source.setNoGuiUserChecksDisabled(resultSet.getBoolean("nogui_user_checks_disabled"));
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    private void applyEpgSourceSyncMetadata(ResultSet resultSet, EpgSource source) throws SQLException {
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    private Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    private boolean getBooleanOrDefault(ResultSet resultSet, String columnName, boolean defaultValue) {
        try {
            boolean value = resultSet.getBoolean(columnName);
            return resultSet.wasNull() ? defaultValue : value;
        } catch (SQLException ignored) {
            return defaultValue;
        }
    }

    private void setNullableLong(PreparedStatement preparedStatement, int index, Long value) throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, Types.BIGINT);
        } else {
            preparedStatement.setLong(index, value);
        }
    }

    // get all EPG channels from the database for the given source
    public ArrayList<EpgChannel> loadEpgSourceChannels(EpgSource source) {
        return getEpgChannelsBySourceId(source.getSourceid());
    }

    // get all EPG channels from the database for a given source
    public ArrayList<EpgChannel> getEpgChannelsBySourceId(int sourceId) {
        ArrayList<EpgChannel> epgChannels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGCHANNELS WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, sourceId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    epgChannels.add(getEpgChannel(resultSet));
                }
            }

        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return epgChannels;
    }

}

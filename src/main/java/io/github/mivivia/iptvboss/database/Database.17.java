package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Database {
    private final ObjectMapper mapper = new ObjectMapper();

    public void loadLayouts() {
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");
            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");
            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");
            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");
            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");
            int daysToKeepCol = resultSet.findColumn("daystokeep");
            int epgOverrideColumn = resultSet.findColumn("epgoverride");
            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);
                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);
                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);
                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);
                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink,
                        enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                readLayoutOutputMetadata(layout, resultSet);

                IPTVBoss.getLayoutManager().addLayout(layout);
                layout.loadChannels();
                layout.loadGroups();
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Layout> getLayouts() {
        ArrayList<Layout> layouts = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");
            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");
            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");
            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");
            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");
            int daysToKeepCol = resultSet.findColumn("daystokeep");
            int epgOverrideColumn = resultSet.findColumn("epgoverride");
            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);
                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);
                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);
                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);
                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                        cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec,
                        useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled,
                        xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                readLayoutOutputMetadata(layout, resultSet);

                layouts.add(layout);
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return layouts;
    }

    public Layout getLayout(int id) {
        String queryBuilder = "SELECT * FROM LAYOUTS WHERE layoutid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int layoutIdCol = resultSet.findColumn("layoutid");
                int projectName = resultSet.findColumn("name");
                int syncEnabled = resultSet.findColumn("cloudsyncenabled");
                int rawEpg = resultSet.findColumn("uploadrawepg");
                int zippedEpg = resultSet.findColumn("uploadzippedepg");
                int m3u = resultSet.findColumn("m3ufilename");
                int epg = resultSet.findColumn("epgfilename");
                int cloud = resultSet.findColumn("cloudfolder");
                int mLink = resultSet.findColumn("m3ulink");
                int tmLink = resultSet.findColumn("tinyurlm3ulink");
                int eLink = resultSet.findColumn("epglink");
                int teLink = resultSet.findColumn("tinyurlepglink");
                int egzLink = resultSet.findColumn("epggzlink");
                int tegzLink = resultSet.findColumn("tinyurlepggzlink");
                int enabledNum = resultSet.findColumn("enabled");
                int orderNum = resultSet.findColumn("projectorder");
                int outputDirecNum = resultSet.findColumn("outputdirectory");
                int usersNum = resultSet.findColumn("users");
                int outputEpgNum = resultSet.findColumn("outputlayoutepg");
                int channelNumCol = resultSet.findColumn("startingchannelnumber");
                int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
                int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
                int m3uEnabledCol = resultSet.findColumn("m3uenabled");
                int xcEnabledCol = resultSet.findColumn("xcenabled");
                int daysToKeepCol = resultSet.findColumn("daystokeep");
                int epgOverrideColumn = resultSet.findColumn("epgoverride");
                int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
                int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

                if (resultSet.next()) {
                    int layoutId = resultSet.getInt(layoutIdCol);
                    String name = resultSet.getString(projectName);
                    boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                    boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                    boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                    String m3uFilename = resultSet.getString(m3u);
                    String epgFilename = resultSet.getString(epg);
                    String cloudFolder = resultSet.getString(cloud);
                    String m3uLink = resultSet.getString(mLink);
                    String tinyM3uLink = resultSet.getString(tmLink);
                    String epgLink = resultSet.getString(eLink);
                    String tinyEpgLink = resultSet.getString(teLink);
                    String epgGZLink = resultSet.getString(egzLink);
                    String tinyEpgGZLink = resultSet.getString(tegzLink);
                    boolean enabled = resultSet.getBoolean(enabledNum);
                    int order = resultSet.getInt(orderNum);
                    String outputDirec = resultSet.getString(outputDirecNum);
                    String users = resultSet.getString(usersNum);
                    ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                    int channelNum = resultSet.getInt(channelNumCol);

                    if (outputDirec == null || outputDirec.isEmpty()) {
                        outputDirec = IPTVBoss.getMainFolder() + "output";
                    }

                    String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                    ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                    boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                    boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                    int daysToKeep = resultSet.getInt(daysToKeepCol);
                    boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                    ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                    boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                    ArrayList<EpgComponent> title = stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = stringToEpgComponents(resultSet.getString(to_removeColumn));

                    Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                            cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec,
                            usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep,
                            epgOverride, title, description, toRemove);
                    layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                    readLayoutOutputMetadata(layout, resultSet);
                    return layout;
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    public ArrayList<EpgComponent> stringToEpgComponents(String string) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (string != null && !string.isEmpty()) {
            String[] comps = string.split(":");
            for (String component : comps) {
                EpgComponent comp = EpgComponent.valueOf(component.toUpperCase());
                components.add(comp);
            }
        }
        return components;
    }

    private ArrayList<M3uOutputTag> readM3uOutputTags(String value) throws JsonProcessingException {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        return mapper.readValue(value, mapper.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
    }

    private void readLayoutOutputMetadata(Layout layout, ResultSet resultSet) throws SQLException {
        layout.setOutputMetadata(
                resultSet.getLong("lastoutputattemptat"),
                resultSet.getLong("lastoutputsuccessat"),
                resultSet.getString("lastoutputstatus"),
                resultSet.getString("lastoutputtypes"),
                resultSet.getString("lastoutputerror")
        );
    }

    public void createLayoutChannelsTable(Layout layout) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS LAYOUTCHANNELS" + layout.getLayoutId() + "(" +
                    "channelid INT NOT NULL UNIQUE," +
                    "sourceid INT," +
                    "channelorder INT," +
                    "groupid INT," +
                    "channelkey VARCHAR," +
                    "enabled BOOLEAN," +
                    "customchannelnumber INT," +
                    "categoryid VARCHAR," +
                    "categorytype VARCHAR," +
                    "namemode VARCHAR DEFAULT 'NAMED_UNIVERSAL'," +
                    "customname VARCHAR," +
                    "ignorecustompresentation BOOLEAN DEFAULT FALSE," +
                    "PRIMARY KEY (channelid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }
}

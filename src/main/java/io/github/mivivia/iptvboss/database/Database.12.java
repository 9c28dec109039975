package io.github.mivivia.iptvboss.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Database {
    private final ObjectMapper mapper = new ObjectMapper();

    public boolean doesCustomEpgSourceExist(int sourceId) {
        int count = 0;
        String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESCUSTOM WHERE sourceid = ? LIMIT 1;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, sourceId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1); // Get the count of EPG sources with the specified id
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return count > 0; // Return true if count is greater than 0
    }

    public boolean doesBossEpgSourceExist(int sourceId) {
        int count = 0;
        String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESBOSS WHERE sourceid = ? LIMIT 1;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, sourceId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1); // Get the count of EPG sources with the specified id
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return count > 0; // Return true if count is greater than 0
    }

    public void removeEpgSource(EpgSource source) {
        if (doesEpgSourceExist(source.getSourceid())) {
            markGuiBackupDirty("epg source removed");
            String queryBuilder = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            if (source instanceof EpgSourceCustom) {
                queryBuilder = "DELETE FROM EPGSOURCESCUSTOM WHERE sourceid = ?";
            } else {
                queryBuilder = "DELETE FROM EPGSOURCESBOSS WHERE sourceid = ?";
            }

            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

        }
    }

    public void updateEpgSource(int oldId, EpgSource source) {
        if (doesEpgSourceExist(oldId)) {
            markGuiBackupDirty("epg source updated");
            String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            if (source instanceof EpgSourceCustom) {
                queryBuilder = "UPDATE EPGSOURCESCUSTOM SET sourceid = ? WHERE sourceid = ?;";
            } else {
                queryBuilder = "UPDATE EPGSOURCESBOSS SET sourceid = ? WHERE sourceid = ?;";
            }

            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            ArrayList<Source> sources = getSources();
            for (Source currentSource : sources) {
                queryBuilder = "UPDATE CHANNELS" + currentSource.getSourceId() + " SET epgid = ? WHERE epgid = ?;";
                try (Connection connection = getConnection();
                        PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.setInt(2, oldId);
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }
    }

    public ArrayList<EpgSource> getOldEpgSources() {
        if (!oldEpgSourceTableExists()) {
            return new ArrayList<>();
        }

        ArrayList<EpgSource> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCES ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for all columns
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int customColumn = resultSet.findColumn("custom");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                boolean custom = resultSet.getBoolean(customColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                // The old table has no sync or catchup columns, so fixed values are used
                EpgSource source;
                if (custom) {
                    source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, 1, 8, 0, 24, true);
                } else {
                    source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, 24, true);
                }

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                sources.add(source);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        return sources;
    }

    /**
     * Returns a list of ALL EpgSources
     */
    public ArrayList<EpgSource> getEpgSources() {
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCESCUSTOM ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for all Custom Source columns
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

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        queryBuilder = "SELECT * FROM EPGSOURCESBOSS ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for boss columns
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

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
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

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        return epgSources;
    }

    /**
     * Returns a single EpgSource, or null if none has the given id
     */
    public EpgSource getEpgSource(int epgSourceId) {
        for (EpgSource source : getEpgSources()) {
            if (source.getSourceid() == epgSourceId) {
                return source;
            }
        }
        return null;
    }

    /**
     * Add an Epg Source to the Database with sync limits enabled
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation, 
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        return addNewEpgSource(name, url, last_sync, title, description, to_remove, epgorder, custom, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true,
                maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
    }

    /**
     * Add an Epg Source to the Database
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled,
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        markGuiBackupDirty("epg source added");

        if (custom) {
            return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
        } else {
            return addNewBossEpgSource(name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, previousHoursToKeep, includeCatchup);
        }
    }

    /**
     * Add a custom Epg Source to the Database with sync limits enabled
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation,
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true,
                maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
    }

}

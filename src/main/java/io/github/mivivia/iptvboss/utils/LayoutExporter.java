/*
 * Copies chosen layouts, with what they depend on, into a separate database under the
 * Layout_Exports folder. The constructor deletes any existing export of that name and opens a new
 * Database. exportLayouts writes the layouts first, and during that pass collects in sources and
 * epgSources each source and EPG source used by an exported channel. The source and EPG-source
 * steps then read those lists, so the layout pass has to run first. Custom EPG sources have their
 * username and password query values replaced before they are written, and the database is closed
 * at the end.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

public class LayoutExporter {

    /**
     * Layouts chosen for export, kept by reference as given.
     */
    private final ArrayList<Layout> layouts;
    /**
     * Filled during addLayoutTables with each distinct source that an exported layout channel
     * belongs to.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    /**
     * Distinct EPG sources of exported channels, plus the DUMMY source when advanced dummy data is
     * in use.
     */
    private final ArrayList<EpgSource> epgSources = new ArrayList<>();
    /**
     * Stays null when opening the database throws in the constructor.
     */
    private Database exportLayout;
    private final Logger logger = LoggerManager.getInstance().getLogger("LayoutExporter");
    /**
     * Set during the layout pass when a channel uses advanced dummy data; read once after the
     * loop.
     */
    private boolean shouldIncludeDummyEpgSource = false;

    public LayoutExporter(String fileName, ArrayList<Layout> layouts) {
        this.layouts = layouts;
        try {
            logger.write("Creating new layout export database: " + fileName, LogLevel.INFO);
            // Database takes the base path; the file checked on disk is that path plus .mv.db.
            // Deleting it first means the export starts from empty tables instead of adding to old
            // ones.
            String exportName = IPTVBoss.getMainFolder() + "Layout_Exports/" + fileName;
            File existing = new File(exportName + ".mv.db");
            if (existing.exists()) {
                Utils.deleteFile(existing);
            }
            exportLayout = new Database(exportName);
        } catch (SQLException ex) {
            // The failure is reported through the error handler with localized text and is not
            // passed on to the caller.
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.layoutExportError"), new TextFormatter().format("errors.layoutExportErrorMessage"), ex);
        }
    }

    public void close() {
        exportLayout.close();
    }

    /**
     * The order matters: addLayoutTables fills the lists that the next two steps iterate over.
     */
    public void exportLayouts() {
        addLayoutTables();
        addSourceTables();
        addEpgSourceTables();
        exportLayout.close();
    }

    private void addEpgSourceTables() {
        logger.write("Creating epg source tables", LogLevel.INFO);
        exportLayout.createBossEpgSourcesTable();
        exportLayout.createCustomEpgSourcesTable();
        exportLayout.createEpgChannelsTable();
        for (EpgSource epgSource : epgSources) {
            logger.write("   Adding epg source: " + epgSource.getDisplayName(), LogLevel.INFO);
            // Only custom EPG sources have credentials stripped; other kinds keep their URL.
            if (epgSource instanceof EpgSourceCustom) {
                logger.write("      Stripping credentials", LogLevel.INFO);
                stripCredentials(epgSource);
            }
            exportLayout.addNewEpgSource(epgSource);
            for (EpgChannel epgChannel : epgSource.getEpgChannels()) {
                logger.write("      Adding epg channel: " + epgChannel.getNames().getFirst(), LogLevel.INFO);
                exportLayout.addNewEpgChannel(epgChannel);
            }
        }
    }

    /**
     * Splits the query after the first ? into key=value pairs, splitting each on its first = only,
     * then swaps the username and password values for fixed placeholders with plain string
     * replace. Example: ?username=u1&password=p1 ends with both values replaced, while an empty
     * value is left as it is.
     */
    private void stripCredentials(EpgSource epgSource) {
        String url = epgSource.getUrl();
        // Both words can appear anywhere in the URL; if either is absent, the URL is set back
        // unchanged.
        if (url.contains("username") && url.contains("password")) {
            String text = url.split("\\?")[1];
            String[] textParts = text.split("&");
            String username = null;
            String password = null;
            for (String part : textParts) {
                String[] keyValue = part.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals("username")) {
                    username = keyValue[1];
                } else if (keyValue.length == 2 && keyValue[0].equals("password")) {
                    password = keyValue[1];
                }
            }
            if (username != null && !username.isEmpty()) {
                url = url.replace("username=" + username, "username=abc123xyz");
            }
            if (password != null && !password.isEmpty()) {
                url = url.replace("password=" + password, "password=efd345uvw");
            }
        }
        epgSource.setUrl(url);
    }

    private void addSourceTables() {
        logger.write("Creating source tables", LogLevel.INFO);
        exportLayout.createSourcesTable();
        for (Source source : sources) {
            logger.write("   Adding source: " + source.getName(), LogLevel.INFO);
            // Each source gets its own channels and categories tables, created before any rows go
            // in.
            exportLayout.addNewSource(source, true);
            exportLayout.createChannelsTable(source);
            exportLayout.createCategoriesTable(source);
            for (Category category : source.getCategories()) {
                logger.write("      Adding category: " + category.getName(), LogLevel.INFO);
                exportLayout.addNewCategory(category);
                // Every channel in each category of the source is written, not only the ones a
                // layout references.
                for (Channel channel : source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
                    logger.write("         Adding channel: " + channel.getChannelname(), LogLevel.INFO);
                    exportLayout.addNewChannel(channel);
                }
            }
        }
    }

    private void addLayoutTables() {
        logger.write("Creating layout tables", LogLevel.INFO);
        exportLayout.createLayoutsTable();
        // New tags and prefixes to remove are written once for the whole export, not once per
        // layout.
        exportLayout.createNewTagsExportTable();
        updateNewTags();
        exportLayout.createPrefixTable();
        updatePrefixes();
        for (Layout layout : layouts) {
            logger.write("   Adding layout: " + layout.getName(), LogLevel.INFO);
            exportLayout.addNewLayout(layout);
            exportLayout.createLayoutGroupsTable(layout);
            exportLayout.createLayoutChannelsTable(layout);
            for (LayoutGroup layoutGroup : layout.getLayoutGroups()) {
                // A linked group is exported under the name of the group it points to; when the
                // linked layout is missing, getEffectiveGroup returns null and the group keeps its
                // own name.
                LayoutGroup effectiveGroup = getEffectiveGroup(layoutGroup);
                String exportName = effectiveGroup == null ? layoutGroup.getName() : effectiveGroup.getName();
                String originalName = layoutGroup.getName();
                logger.write("      Adding layout group: " + exportName, LogLevel.INFO);
                // The name is changed only for the duration of addNewLayoutGroup, so the row
                // carries the export name; it is then restored so the in-memory group keeps its
                // own name.
                if (!originalName.equals(exportName)) {
                    layoutGroup.setName(exportName);
                }
                exportLayout.addNewLayoutGroup(layoutGroup);
                if (!layoutGroup.getName().equals(originalName)) {
                    layoutGroup.setName(originalName);
                }
                for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.CATEGORY, layoutGroup)) {
                    Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    // Layout channels that no longer resolve to a channel are skipped, so they add
                    // no source or EPG source either.
                    if (channel == null) continue;
                    logger.write("         Adding layout channel: " + channel.getChannelname(), LogLevel.INFO);
                    exportLayout.addNewLayoutChannel(layoutChannel);
                    // The contains check keeps each source in the list once, by Source equality.
                    if (!sources.contains(IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()))) {
                        sources.add(IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()));
                    }
                    if (usesAdvancedDummyData(layoutGroup, layoutChannel)) {
                        shouldIncludeDummyEpgSource = true;
                    }
                    EpgSource epgSource = IPTVBoss.getDatabase().getEpgSource(channel.getEpgSourceId());
                    // A channel whose EPG source lookup returns null adds nothing; a source
                    // already collected is not added twice.
                    if (epgSource != null && !epgSources.contains(epgSource)) {
                        logger.write("         Adding epg source: " + epgSource.getDisplayName(), LogLevel.INFO);
                        epgSources.add(IPTVBoss.getDatabase().getEpgSource(channel.getEpgSourceId()));
                    }
                }
            }
        }

        // Advanced dummy data (AED) may reference a dummy EPG source. Export needs that source too.
        includeDummyEpgSourceIfNeeded();
    }

    /**
     * Resolves a linked group to its target group in the linked layout; any other group resolves
     * to itself. The result is null when the linked layout cannot be found.
     */
    private LayoutGroup getEffectiveGroup(LayoutGroup layoutGroup) {
        if (layoutGroup instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
            if (linkedLayout == null) {
                return null;
            }
            return linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
        } else {
            return layoutGroup;
        }
    }

    /**
     * True when the group auto-advances EPG with an id that maps to an advanced dummy channel, or
     * when the channel's own tvg id does; a null id skips that check.
     */
    private boolean usesAdvancedDummyData(LayoutGroup layoutGroup, LayoutChannel layoutChannel) {
        if (layoutGroup.isAutoAdvanceEpg() && layoutGroup.getEpgid() != null) {
            if (IPTVBoss.getEpgManger().getAdvancedDummyChannel(layoutGroup.getEpgid()) != null) {
                return true;
            }
        }
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null || channel.getTvgid() == null) {
            return false;
        }
        return IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid()) != null;
    }

    private void includeDummyEpgSourceIfNeeded() {
        if (!shouldIncludeDummyEpgSource) {
            return;
        }

        // Looked up by the literal name DUMMY; if no source has that name, nothing is added.
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource != null && !epgSources.contains(dummySource)) {
            logger.write("         Adding dummy epg source for AED export", LogLevel.INFO);
            epgSources.add(dummySource);
        }
    }

    private void updatePrefixes() {
        // Writes the text of each prefix in the source manager's remove list into the prefix
        // table.
        for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
            exportLayout.addNewPrefix(prefix.getPrefix());
        }
    }

    private void updateNewTags() {
        for (NewTag newTag : IPTVBoss.getEpgManger().getNewTags()) {
            exportLayout.addNewTag(newTag);
        }
    }
}

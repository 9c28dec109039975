/*
 * Merges the contents of another layout database file into the running application's database: EPG
 * sources and their channels, then stream sources with their categories and channels, then layouts
 * with their groups and channels. Each imported record may get a new id. The three number maps
 * translate ids from the import file to ids in the live database, so each later step depends on
 * the earlier ones having filled them. The inserts run on the JavaFX thread. After them the
 * application reloads its settings and database, and a progress dialog syncs the merged sources
 * and the EPG sources.
 */
package io.github.mivivia.iptvboss.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.EpgSourceUsernamePassword;
import io.github.mivivia.iptvboss.panels.dialogs.layouts.ImportSourceResolutionDialog;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public class LayoutImporter {
    private Database importLayout;

    /**
     * Maps a source id read from the import file to that source's id in the live database. A
     * source left out of this map is treated as not imported, and layout channels that point at it
     * are dropped.
     */
    private final HashMap<Integer, Integer> sourceNumberMap = new HashMap<>();
    /**
     * Maps an EPG source id from the import file to its live id; used for EPG channels here and,
     * in addSources, for each channel's EPG source id.
     */
    private final HashMap<Integer, Integer> epgNumberMap = new HashMap<>();
    /**
     * Maps a layout id from the import file to its live id; an entry is added before that layout's
     * groups and channels are written.
     */
    private final HashMap<Integer, Integer> layoutNumberMap = new HashMap<>();

    private final ImportSourceResolutionDialog importSourceResolutionDialog = new ImportSourceResolutionDialog();
    /**
     * Ids of already existing sources that imported categories and channels were merged into;
     * insertion order is kept, so they are synced in the order they were met.
     */
    private final Set<Integer> alignedExistingSourceIds = new LinkedHashSet<>();

    public LayoutImporter(String path) {
        try {
            this.importLayout = new Database(path);
        } catch (SQLException e) {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.layoutImportError"), new TextFormatter().format("errors.layoutImportErrorMessage"), e);
        }
    }

    public void importLayouts() {
        // Order matters. EPG sources go first so epgNumberMap is complete when addSources remaps
        // channel EPG ids. Sources go before layouts so sourceNumberMap is complete when layout
        // channels are remapped. The call blocks until the FX task ends.
        runOnFxThreadAndWait(() -> {
            addEpgSources();
            addSources();
            addLayouts();
        });
        // The reload lets the managers see the rows just written; the sync step below looks
        // sources up through those managers.
        IPTVBoss.runDatabaseTransition("layout import reload", () -> IPTVBoss.reloadSettingsAndDatabase(true));
        startPostReloadSyncProgressWaitAndWait();
    }

    /**
     * Runs the task inline when already on the FX application thread, because posting it and then
     * waiting there would block the very thread that must run it. Otherwise it posts the task and
     * blocks; a RuntimeException or Error thrown by the task is caught on the FX thread and
     * rethrown here on the caller's thread.
     */
    private void runOnFxThreadAndWait(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<RuntimeException> runtimeException = new AtomicReference<>();
        AtomicReference<Error> error = new AtomicReference<>();
        Platform.runLater(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                runtimeException.set(e);
            } catch (Error e) {
                error.set(e);
            } finally {
                // Counting down in finally releases the waiting caller even when the task throws.
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for layout import UI tasks to finish.", e);
        }
        if (runtimeException.get() != null) {
            throw runtimeException.get();
        }
        if (error.get() != null) {
            throw error.get();
        }
    }

    /**
     * Must be called off the FX application thread. The ProgressWait is only created when the FX
     * thread runs the posted task, so awaiting on that thread would keep it from ever being
     * created. Failures inside the task are recorded for rethrow here and are also rethrown
     * inside, so the ProgressWait receives them too.
     */
    private void startPostReloadSyncProgressWaitAndWait() {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<RuntimeException> runtimeException = new AtomicReference<>();
        AtomicReference<Error> error = new AtomicReference<>();
        Platform.runLater(() -> new ProgressWait(null, () -> {
            try {
                syncAlignedExistingSources();
                // Iterating a copy keeps this loop unaffected by changes to the manager's list
                // while sources sync.
                ArrayList<EpgSource> epgSourcesSnapshot = new ArrayList<>(IPTVBoss.getEpgManger().getEpgSources());
                for (EpgSource source : epgSourcesSnapshot) {
                    // Skips the channel-name dummy source and any source whose display name is NO
                    // EPG or dummy, compared ignoring case.
                    if (source.getSourceid() != EpgSourceIds.CHANNEL_NAME_DUMMY && !source.getDisplayName().equalsIgnoreCase("NO EPG") && !source.getDisplayName().equalsIgnoreCase("dummy")) {
                        source.sync();
                    }
                }
                // The pane update is posted to the FX thread because it touches the GUI.
                Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
            } catch (RuntimeException e) {
                runtimeException.set(e);
                throw e;
            } catch (Error e) {
                error.set(e);
                throw e;
            } finally {
                latch.countDown();
            }
        }, new TextFormatter().format("epg.importSyncing"), new TextFormatter().format("errors.epgParserError")));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for post-import sync to finish.", e);
        }
        if (runtimeException.get() != null) {
            throw runtimeException.get();
        }
        if (error.get() != null) {
            throw error.get();
        }
    }

    /**
     * For each imported EPG source, decides its live id, stores it in epgNumberMap, adds the
     * source when it is new, then writes its channels under the live id.
     */
    private void addEpgSources() {
        for (EpgSource epgSource : importLayout.getEpgSources()) {
            int orginalSourceId = epgSource.getSourceid();
            // Dummy sources are never added; their channels are moved onto the built-in DUMMY id
            // instead.
            if (isDummyEpgSource(epgSource)) {
                epgNumberMap.put(orginalSourceId, EpgSourceIds.DUMMY);
                for (EpgChannel channel : importLayout.getEpgChannelsBySourceId(orginalSourceId)) {
                    channel.setSourceId(EpgSourceIds.DUMMY);
                    upsertImportedEpgChannel(channel);
                }
                continue;
            }
            if (epgSource instanceof EpgSourceCustom epgSourceCustom) {
                // A URL that contains both username and password opens a dialog for the user
                // before the lookup by URL.
                if (epgSourceCustom.getUrl().contains("username") && epgSourceCustom.getUrl().contains("password")) {
                    promptForUsernameAndPassword(epgSource);
                }
                // Any result other than -1000 is taken as the id of an existing source with the
                // same URL, and that id is reused.
                int epgSourceId = IPTVBoss.getEpgManger().hasEpgSource(epgSourceCustom.getUrl());
                if (epgSourceId != -1000) {
                    epgNumberMap.put(orginalSourceId, epgSourceId);
                } else {
                    // Otherwise the imported id is raised until no custom EPG source has it; for
                    // example, with 5 and 6 taken, an imported 5 becomes 7.
                    while (IPTVBoss.getDatabase().doesCustomEpgSourceExist(epgSource.getSourceid())) {
                        epgSource.setSourceid(epgSource.getSourceid() + 1);
                    }
                    epgNumberMap.put(orginalSourceId, epgSource.getSourceid());
                    IPTVBoss.getDatabase().addNewEpgSource(epgSource);
                }
            } else {
                // Non-custom EPG sources keep their own id and are only added when no source with
                // that id exists yet.
                epgNumberMap.put(orginalSourceId, epgSource.getSourceid());
                if (!IPTVBoss.getDatabase().doesEpgSourceExist(epgSource.getSourceid())) {
                    IPTVBoss.getDatabase().addNewEpgSource(epgSource);
                }
            }

            for (EpgChannel channel : importLayout.getEpgChannelsBySourceId(orginalSourceId)) {
                if (epgNumberMap.get(orginalSourceId) != null) {
                    channel.setSourceId(epgNumberMap.get(orginalSourceId));
                }
                upsertImportedEpgChannel(channel);
            }
        }
    }

    /**
     * A source counts as dummy when its id is DUMMY or its display name is DUMMY in any letter
     * case.
     */
    private boolean isDummyEpgSource(EpgSource epgSource) {
        return epgSource != null && (epgSource.getSourceid() == EpgSourceIds.DUMMY || epgSource.getDisplayName().equalsIgnoreCase("DUMMY"));
    }

    /**
     * Matches on output id: an existing channel is overwritten with the imported values, otherwise
     * a new row is added.
     */
    private void upsertImportedEpgChannel(EpgChannel channel) {
        EpgChannel existingChannel = IPTVBoss.getDatabase().getEpgChannelFromOutputId(channel.getOutputId());
        if (existingChannel == null) {
            IPTVBoss.getDatabase().addNewEpgChannel(channel);
        } else {
            IPTVBoss.getDatabase().updateEpgChannel(channel);
        }
    }

    private void promptForUsernameAndPassword(EpgSource source) {
        new EpgSourceUsernamePassword(source);
    }

    /**
     * For each imported source, resolves where it goes (an automatic match, the user's choice, or
     * a new id), then writes its categories and channels under the live id. A skipped source
     * leaves no entry in sourceNumberMap.
     */
    private void addSources() {
        for (Source source : importLayout.getSources()) {
            int orginalSourceId = source.getSourceId();
            ArrayList<Channel> channels = importLayout.getChannels(source);
            HashMap<Category.Type, ArrayList<Category>> categories = importLayout.getCategories(source);

            boolean existingSource = false;

            // Determine if the source already exists in the Database
            int sourceId = IPTVBoss.getSourceManager().alreadyContainsSource(source);
            // Any result other than -1000 names an existing matching source, so the import is
            // merged into it without asking.
            if (sourceId != -1000) {
                existingSource = true;
                source.setSourceId(sourceId);
                sourceNumberMap.put(orginalSourceId, sourceId);
                alignedExistingSourceIds.add(sourceId);
            } else {

                // With no automatic match the user chooses. Cancel skips this source and all its
                // data, use existing merges into a chosen source of the same type, and import new
                // adds it.
                ImportSourceResolutionDialog.Result resolution = promptForSourceResolution(source);
                if (resolution.isCancelled()) {
                    continue;
                }
                if (resolution.isUseExisting()) {
                    existingSource = true;
                    source.setSourceId(resolution.getExistingSourceId());
                    sourceNumberMap.put(orginalSourceId, resolution.getExistingSourceId());
                    alignedExistingSourceIds.add(resolution.getExistingSourceId());
                } else if (resolution.isImportNew()) {
                    // Raises the imported id until doesSourceExist is false, as is done for EPG
                    // sources.
                    while (IPTVBoss.getDatabase().doesSourceExist(source)) {
                        source.setSourceId(source.getSourceId() + 1);
                    }
                    sourceNumberMap.put(orginalSourceId, source.getSourceId());

                    // XC sources and sources with username in the URL must pass checkCredentials;
                    // on failure the mapping is removed again and nothing is written.
                    if (source instanceof XCSource || source.getUrl().contains("username")) {
                        if (!checkCredentials(source)) {
                            sourceNumberMap.remove(orginalSourceId);
                            continue;
                        }
                        IPTVBoss.getDatabase().addNewSource(source, false);
                    } else {
                        IPTVBoss.getDatabase().addNewSource(source, false);
                    }
                }
            }

            // Catches a resolution that is neither cancelled, use existing nor import new, since
            // such a resolution leaves no mapping.
            if (!sourceNumberMap.containsKey(orginalSourceId)) {
                continue;
            }

            IPTVBoss.getDatabase().createCategoriesTable(source);

            for (Category.Type type : categories.keySet()) {
                for (Category category : categories.get(type)) {
                    category.setSourceId(sourceNumberMap.get(orginalSourceId));
                    // Categories going into an existing source are upserted; for a new source
                    // every category is inserted.
                    if (existingSource) {
                        if (IPTVBoss.getDatabase().doesCategoryExist(category)) {
                            IPTVBoss.getDatabase().updateCategory(category);
                        } else {
                            IPTVBoss.getDatabase().addNewCategory(category);
                        }
                    } else{
                        IPTVBoss.getDatabase().addNewCategory(category);
                    }
                }
            }

            IPTVBoss.getDatabase().createChannelsTable(source);

            for (Channel channel : channels) {
                channel.setSourceId(sourceNumberMap.get(orginalSourceId));
                // A channel's EPG source id is remapped only when that id came from the import;
                // otherwise it keeps its value.
                if (epgNumberMap.get(channel.getEpgSourceId()) != null) {
                    channel.setEpgSourceId(epgNumberMap.get(channel.getEpgSourceId()));
                }
                // Same rule as for categories: upsert into an existing source, plain insert into a
                // new one.
                if (existingSource) {
                    if (IPTVBoss.getDatabase().doesChannelExist(channel)) {
                        IPTVBoss.getDatabase().updateChannel(channel);
                    } else {
                        IPTVBoss.getDatabase().addNewChannel(channel);
                    }
                } else{
                    IPTVBoss.getDatabase().addNewChannel(channel);
                }
            }
        }
    }

    /**
     * Syncs each source the import merged into, looking it up again after the reload and skipping
     * ids that are no longer known. The second sync argument is true only when the source has no
     * recorded last sync. A failing source is reported and the loop goes on; the AED retry runs
     * once after all of them.
     */
    private void syncAlignedExistingSources() {
        for (Integer sourceId : alignedExistingSourceIds) {
            Source source = IPTVBoss.getSourceManager().getSource(sourceId);
            if (source == null) {
                continue;
            }
            try {
                source.sync(false, source.getLastSync() == null);
            } catch (IOException | SQLException e) {
                IPTVBoss.getErrorHandler().handleError(
                        new TextFormatter().format("errors.syncingSourceError"),
                        new TextFormatter().setVariable("source", source.getName()).format("errors.syncingSourceErrorMessage"),
                        e);
            }
        }
        IPTVBoss.retryAedAssignmentsAfterSourceSync("Layout import source synchronization");
    }

    /**
     * Offers as candidates only existing sources of exactly the same runtime class as the imported
     * one; subclasses do not count.
     */
    private ImportSourceResolutionDialog.Result promptForSourceResolution(Source source) {
        ArrayList<Source> candidates = new ArrayList<>();
        for (Source existingSource : IPTVBoss.getSourceManager().getSources()) {
            if (existingSource.getClass().equals(source.getClass())) {
                candidates.add(existingSource);
            }
        }
        return importSourceResolutionDialog.show(source, candidates);
    }

    /**
     * Queries the provider's player_api.php with the stored username and password and passes the
     * downloaded JSON to checkFile. XC sources use their URL; M3U sources qualify only when they
     * use a password and have a non-empty XC URL. Every other source, a download that returns
     * false, or an IOException (logged at INFO) yields false.
     */
    private boolean checkCredentials(Source source) {
        boolean result = false;
        if (source instanceof XCSource xcSource) {
            try {
                // The response is saved in the temp directory as the source name without spaces
                // plus _info.json, and is deleted after checking.
                if (RequestManager.download(xcSource.getUrl() + "player_api.php?username=" + xcSource.getUsername() + "&password=" + xcSource.getPassword(), IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json", true, false)) {
                    File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
                    result = checkFile(file);
                    Utils.deleteFile(file);
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        } else if (source instanceof M3USource m3uSource && m3uSource.isUsesPassword() && !m3uSource.getXCUrl().isEmpty()) {
            try {
                if (RequestManager.download(m3uSource.getXCUrl() + "player_api.php?username=" + m3uSource.getUsername() + "&password=" + m3uSource.getPassword(), IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json", true, false)) {
                    File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
                    result = checkFile(file);
                    Utils.deleteFile(file);
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        return result;
    }

    /**
     * Returns the verdict of the first top-level element that has an exp_date field. Returns false
     * when no element has one or the root has no elements.
     */
    private boolean checkFile(File file) throws IOException {
        if (!file.exists()) {
            return false;
        }
        ObjectMapper m = new ObjectMapper();
        JsonNode rootNode = m.readTree(file);
        Iterator<JsonNode> it = rootNode.elements();

        while (it.hasNext()) {
            JsonNode pList = it.next();
            if (pList.get("exp_date") != null) {
                // JsonNode.toString gives JSON text, so a string value keeps its quotes and a JSON
                // null becomes null; only whitespace is stripped here.
                String expiry = StringUtils.strip(pList.get("exp_date").toString());
                if (expiry.isEmpty()) {
                    return false;
                } else if (expiry.equalsIgnoreCase("null")) {
                    // An exp_date of JSON null is accepted.
                    return true;
                } else {
                    try {
                        // Quotes are stripped and the rest must parse as a long: a string value
                        // 12345 passes, while abc fails.
                        Long.parseLong(StringUtils.strip(pList.get("exp_date").toString(), "\""));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds each layout under a free id, records it in layoutNumberMap, then writes its groups and
     * channels. Linked groups are held back until every layout is added, so their linked layout id
     * can be remapped even when the linked layout comes later in the file.
     */
    private void addLayouts() {
        ArrayList<LinkedLayoutGroup> linkedLayoutGroups = new ArrayList<>();
        for (Layout layout : importLayout.getLayouts()) {
            HashMap<Category.Type, ArrayList<LayoutGroup>> layoutGroups = importLayout.getLayoutGroups(layout);
            ArrayList<LayoutChannel> layoutChannels = importLayout.getLayoutChannels(layout);

            int orginalSourceId = layout.getLayoutId();
            // Same free-id search as for sources: the id is raised until doesLayoutExist is false.
            while (IPTVBoss.getDatabase().doesLayoutExist(layout)) {
                layout.setLayoutId(layout.getLayoutId() + 1);
            }
            layoutNumberMap.put(orginalSourceId, layout.getLayoutId());

            IPTVBoss.getDatabase().addNewLayout(layout);

            IPTVBoss.getDatabase().createLayoutGroupsTable(layout);

            for (Category.Type type : layoutGroups.keySet()) {
                for (LayoutGroup layoutGroup : layoutGroups.get(type)) {
                    // The group's layout id is looked up in layoutNumberMap, so it must be an
                    // import id that has already been mapped.
                    layoutGroup.setLayoutId(layoutNumberMap.get(layoutGroup.getLayoutId()));
                    if (layoutGroup instanceof LinkedLayoutGroup) {
                        linkedLayoutGroups.add((LinkedLayoutGroup) layoutGroup);
                        continue;
                    }
                    IPTVBoss.getDatabase().addNewLayoutGroup(layoutGroup);
                }
            }

            IPTVBoss.getDatabase().createLayoutChannelsTable(layout);

            for (LayoutChannel layoutChannel : layoutChannels) {
                // Channels of sources that were cancelled or failed the credential check have no
                // mapping and are dropped.
                if (!sourceNumberMap.containsKey(layoutChannel.getSourceId())) {
                    continue;
                }
                layoutChannel.setLayoutId(layoutNumberMap.get(layoutChannel.getLayoutId()));
                layoutChannel.setSourceId(sourceNumberMap.get(layoutChannel.getSourceId()));
                IPTVBoss.getDatabase().addNewLayoutChannel(layoutChannel);
            }
        }

        // Runs after the loop, so every imported layout id is already in layoutNumberMap.
        for (LinkedLayoutGroup linkedLayoutGroup : linkedLayoutGroups) {
            linkedLayoutGroup.setLinkedLayoutId(layoutNumberMap.get(linkedLayoutGroup.getLinkedLayoutId()));
            IPTVBoss.getDatabase().addNewLayoutGroup(linkedLayoutGroup);
        }
    }
}

/*
 * Keeps the loaded sources and the users with their per-source credentials, and builds the EPG
 * export data for the layouts. addSource registers a source, adds the columns its CHANNELS table
 * needs, loads its channels, fills in missing user credentials and refreshes the GUI; removeSource
 * undoes this. getEpgStringList walks enabled layouts into fresh maps of tvg ids, output names,
 * logos, catchup days, duplicate counts and advanced dummy channels, then swaps them into the
 * volatile fields under epgDataLock. checkUserExpiryDates first refreshes at-risk credentials,
 * pacing requests per provider host. It then logs expired and soon-expiring credentials, emails
 * users, and sends at most one summary mail per window.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.EmailTemplate;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

/**
 * Shared registry of sources and users. The GUI and the NoGUI checks reach it through
 * IPTVBoss.getSourceManager().
 */
public class SourceManager {

    /**
     * Sources in the order they were added. addSource appends on the calling thread, while
     * removeSource removes through Platform.runLater on the FX thread.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    private final AtomicInteger sourceSyncAttemptCount = new AtomicInteger();
    /**
     * Loaded once from the database by the constructor. updateUsers and updateDefaultUser sort it
     * in place by user number, so index 0 is then the lowest-numbered user, which acts as the
     * default user.
     */
    private final ArrayList<User> users;
    private ArrayList<Prefix> prefixesToRemove;
    /**
     * Serializes each rebuild with the read that follows it in getEpgStringList and
     * getEmbyVariantAssignments, so two callers never interleave a rebuild with a copy.
     */
    private final Object epgDataLock = new Object();
    /**
     * EPG source id mapped to the tvg ids exported for that source, in first-seen order with no
     * repeats in one list.
     */
    private volatile HashMap<Integer, ArrayList<String>> epgIds = new HashMap<>();
    /**
     * tvg id mapped to the largest catchup day count among the enabled channels that share it.
     */
    private volatile HashMap<String, Integer> catchupIds = new HashMap<>();
    /**
     * tvg id mapped to the distinct comma-free output names, plus original names when that option
     * is on.
     */
    private volatile HashMap<String, ArrayList<String>> channelNames = new HashMap<>();
    /**
     * tvg id mapped to how many times it was seen in one source's id list. It is filled only while
     * Emby support is on.
     */
    private volatile HashMap<String, Integer> duplicateIds = new HashMap<>();
    /**
     * tvg id mapped to the first non-empty logo met during the layout walk; later channels never
     * overwrite it.
     */
    private volatile HashMap<String, String> logosById = new HashMap<>();
    /**
     * Advanced dummy EPG channels found during the last rebuild, keyed by channel, effective group
     * and layout channel.
     */
    private volatile HashMap<SourceManager.AdvancedDummyDetails, EpgAdvancedDummyChannel> advancedDummyChannels = new HashMap<>();
    /**
     * Starts empty and is replaced by every rebuild and by every call to
     * getEmbyVariantAssignments.
     */
    private volatile EmbyVariantAssignments embyVariantAssignments = EmbyVariantAssignments.empty();

    /**
     * Returns the map from the latest rebuild. Rebuilds assign a new map instead of clearing this
     * one, so a reference a caller already holds keeps its old contents.
     */
    public HashMap<SourceManager.AdvancedDummyDetails, EpgAdvancedDummyChannel> getAdvancedDummyChannels() { return this.advancedDummyChannels; }

    public ArrayList<Prefix> getPrefixesToRemove() {
        return prefixesToRemove;
    }

    public void setPrefixesToRemove(ArrayList<Prefix> prefixesToRemove) {
        this.prefixesToRemove = prefixesToRemove;
    }

    /**
     * Needs IPTVBoss.getDatabase() to be ready, since both prefixes and users are read from it
     * here.
     */
    public SourceManager() {
        this.prefixesToRemove = IPTVBoss.getDatabase().getAutoRemovePrefixes();
        this.users = IPTVBoss.getDatabase().getUsers();
    }

    /**
     * The order matters. The source is listed and its categories loaded, then its CHANNELS<id>
     * table gets every column the channel code uses, and only then does loadChannels read the
     * rows. When withEpg is true and an EPG manager exists, the source is also registered as an
     * EPG source.
     */
    public void addSource(Source list, boolean withEpg) {
        if (!IPTVBoss.isM3uOutputRuntimeLoadingMessagesSuppressed()) {
            IPTVBoss.displayingLoadingMessage("    Loading Source: " + list.getName());
            IPTVBoss.sendMessageToProgressWait("Loading Source: " + list.getName());
        }
        this.sources.add(list);
        list.loadCategories();
        // Each call passes the table name, a column name, its SQL type and a default value. For
        // example, aedNumber gets INTEGER with -1 and aedneedsrefresh gets BOOLEAN with false.
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "timeshift", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "cuid", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "autoupdatelogo", "BOOLEAN", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "autologosource", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "magicmapped", "BOOLEAN", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastadvdumupdate", "LONG", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "aedneedsrefresh", "BOOLEAN", "false");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedupdatename", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedupdatelogo", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedevent", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedleague", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedteam", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "lastaedtime", "LONG", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "orgtvgid", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "extvlcopt", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "sxmtype", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + list.getSourceId(), "aedNumber", "INTEGER", "-1");
        list.loadChannels();
        list.refreshCustomSportsChannelNamesCache();
        // Gives every existing user a credential for the newly added source.
        if (!this.users.isEmpty()) {
            updateUsers();
        }

        // The EPG manager can still be null while the application is starting, so the EPG source
        // is only added once it exists.
        if (withEpg && IPTVBoss.getEpgManger() != null) {
            IPTVBoss.getEpgManger().addEpgSourceFromSource(list);
        }

        // JavaFX controls may only be changed on the FX thread, so the list views are refreshed
        // through runLater.
        if (IPTVBoss.isUsingGUI() && IPTVBoss.getSourceGUIPane() != null) {
            Platform.runLater(() -> {
                IPTVBoss.getSourceGUIPane().updateSourceListView(list);
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                }
            });
        }

        // The import dialog builds its source list from this manager, so it is refreshed after
        // every add.
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().updateSourceList();
        }
    }

    /**
     * Syncs right away only in GUI mode, outside safe mode, and only for a source with no recorded
     * last sync. A reloaded source that has already synced is left to the startup queue.
     */
    public void addSourceAndSync(Source list, boolean withEpg) {
        addSource(list, withEpg);
        if (IPTVBoss.isUsingGUI() && list != null
                && !list.isSafeMode()
                && (list.getLastSync() == null || list.getLastSync().isBlank())) {
            GuiSourceSyncRunner.runSingleWithinExistingProgress(list, false, true,
                    "Adding Source: " + list.getName(), "Add Source", "GUI add-source synchronization");
        }
    }

    /**
     * Builds the sources to sync at GUI startup. A source is picked when it has never synced,
     * syncs on start or is forced, and safe-mode or null entries are skipped. During a database
     * transition an empty queue is returned.
     */
    public GuiSourceSyncRunner.StartupQueue collectGuiStartupSyncQueue() {
        ArrayList<GuiSourceSyncRunner.Request> requests = new ArrayList<>();
        if (IPTVBoss.isDatabaseTransitionInProgress()) {
            return new GuiSourceSyncRunner.StartupQueue(
                    IPTVBoss.getDatabase(), this, IPTVBoss.getRuntimeGeneration(), requests);
        }
        HashSet<String> seen = new HashSet<>();
        for (Source source : this.sources) {
            if (source == null || source.isSafeMode()) {
                continue;
            }
            boolean eligible = source.getLastSync() == null || source.getLastSync().isBlank()
                    || source.syncOnStart() || source.isForceSync();
            // Dedup key is the lowercased type plus the id. A type that prints as XC with id 3
            // gives "xc:3", so a second entry with the same key is queued only once.
            String identity = String.valueOf(source.getType()).toLowerCase(Locale.ROOT)
                    + ":" + source.getSourceId();
            if (eligible && seen.add(identity)) {
                // The last argument is true exactly when the source has never synced before.
                requests.add(new GuiSourceSyncRunner.Request(
                        source, false, source.getLastSync() == null || source.getLastSync().isBlank()));
            }
        }
        return new GuiSourceSyncRunner.StartupQueue(
                IPTVBoss.getDatabase(), this, IPTVBoss.getRuntimeGeneration(), requests);
    }

    public int getSourceSyncAttemptCount() {
        return sourceSyncAttemptCount.get();
    }

    public ArrayList<Source> getSources() {
        return this.sources;
    }

    /**
     * Case-insensitive match on source name, so "Main" and "main" count as the same name.
     */
    public boolean hasSources(String name) {
        for (Source list : sources) {
            if (list.getName().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Deletes the source from the database and from every user's credentials at once. Removing it
     * from the list and refreshing the layouts only happens later on the FX thread, so getSources
     * still holds it until that task runs. A null argument only refreshes the import dialog.
     */
    public void removeSource(Source list) {
        if (list != null) {
            IPTVBoss.getDatabase().removeSource(list);
            removeCredential(list);

            Platform.runLater(()-> {
                this.sources.remove(list);
                IPTVBoss.getSourceGUIPane().update();
                IPTVBoss.getLayoutManager().updateLayouts();

                IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                IPTVBoss.getLayoutManager().removeEmptyLayoutGroups();

            });

        }
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().updateSourceList();
        }
    }

    /**
     * Asks the source for the channels it marked DELETED, with no category or type filter.
     */
    public ArrayList<Channel> getDeleledChannels(Source list) {
        return list.getChannels(SelectionType.DELETED, null, null);
    }

    /**
     * Same lookup as above, for the channels marked NEW.
     */
    public ArrayList<Channel> getAddedChannels(Source list) {
       return list.getChannels(SelectionType.NEW, null, null);
    }

    /**
     * Skips the given source by identity, so renaming a source to its own current name does not
     * count as a clash.
     */
    public boolean hasSourcesWithName(Source list, String name) {
        for (Source plist : this.sources) {
            if (list != plist && plist.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by id; returns null when no loaded source has that id.
     */
    public Source getSource(int id) {
        for (Source list : this.sources) {
            if (list.getSourceId() == id) return list;
        }
        return null;
    }

    /**
     * Fills fresh maps for one layout, or for all layouts when l is null. It then assigns them to
     * the volatile fields, so readers see either the old set or the new set and never a half-built
     * one.
     */
    private void updateEpgStringList(Layout l) {
        AedResolutionContext aedContext = AedResolutionContext.loadAll();
        HashMap<Integer, ArrayList<String>> nextEpgIds = new HashMap<>();
        HashMap<String, Integer> nextCatchupIds = new HashMap<>();
        HashMap<String, ArrayList<String>> nextChannelNames = new HashMap<>();
        HashMap<String, Integer> nextDuplicateIds = new HashMap<>();
        HashMap<String, String> nextLogosById = new HashMap<>();
        HashMap<SourceManager.AdvancedDummyDetails, EpgAdvancedDummyChannel> nextAdvancedDummyChannels = new HashMap<>();

        if (l != null) {
            this.updateEpgStringLists(l, nextEpgIds, nextCatchupIds, nextChannelNames, nextDuplicateIds,
                    nextLogosById, nextAdvancedDummyChannels, null, aedContext);
        } else {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                this.updateEpgStringLists(layout, nextEpgIds, nextCatchupIds, nextChannelNames, nextDuplicateIds,
                        nextLogosById, nextAdvancedDummyChannels, null, aedContext);
            }
        }

        this.epgIds = nextEpgIds;
        this.catchupIds = nextCatchupIds;
        this.channelNames = nextChannelNames;
        this.duplicateIds = nextDuplicateIds;
        this.logosById = nextLogosById;
        this.advancedDummyChannels = nextAdvancedDummyChannels;
        // Always rebuilds the Emby assignments from every layout, even when only one layout was
        // asked for above.
        this.embyVariantAssignments = buildEmbyVariantAssignments();
    }

    public HashMap<String, Integer> getCatchupIds() {
        return catchupIds;
    }

    public HashMap<String, Integer> getDuplicateIds() {
        return duplicateIds;
    }

    /**
     * Rebuilds on every call while holding the lock, so the result reflects the current layouts
     * rather than the last EPG rebuild.
     */
    public EmbyVariantAssignments getEmbyVariantAssignments() {
        synchronized (epgDataLock) {
            embyVariantAssignments = buildEmbyVariantAssignments();
            return embyVariantAssignments;
        }
    }

    public HashMap<String, String> getLogosById() {
        return logosById;
    }

    /**
     * Walks one enabled layout group by group in group order and adds every exportable channel to
     * the given maps. When a builder is passed, it also records each occurrence for Emby variants.
     */
    private void updateEpgStringLists(Layout layout, HashMap<Integer, ArrayList<String>> epgIdsMap,
            HashMap<String, Integer> catchupIdsMap, HashMap<String, ArrayList<String>> channelNamesMap,
            HashMap<String, Integer> duplicateIdsMap, HashMap<String, String> logosByIdMap,
            HashMap<SourceManager.AdvancedDummyDetails, EpgAdvancedDummyChannel> advancedDummyChannelsMap,
            EmbyVariantAssignments.Builder embyVariantAssignmentsBuilder, AedResolutionContext aedContext) {
        if (layout == null || !layout.isEnabled()) return;

        final boolean embySupport = IPTVBoss.getConfig().isEmbySupport();
        final boolean outputOriginalNames = IPTVBoss.getConfig().isOutputOriginalNames();
        // The groups are copied before sorting so the layout's own group list keeps its order.
        ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);

        for (LayoutGroup group : groups) {
            if (!group.isEnabled()) continue;
            LayoutGroup effectiveGroup = group;
            ArrayList<LayoutChannel> channels;
            // A linked group takes its channels from the group it points to in another layout.
            // That group becomes effectiveGroup and may be null if its id is not found. A missing
            // target layout yields no channels.
            if (group instanceof LinkedLayoutGroup) {
                Layout sourceLayout = IPTVBoss.getLayoutManager()
                        .getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId());
                if (sourceLayout != null) {
                    effectiveGroup = sourceLayout.getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    channels = sourceLayout.getChannels(SelectionType.CATEGORY,
                            ((LinkedLayoutGroup) group).getLinkedGroupId(), group.getType());
                } else {
                    channels = new ArrayList<>();
                }
            } else {
                channels = layout.getChannels(SelectionType.CATEGORY, group);
            }
            // Custom sports groups get their channel order from the EPG manager, which needs each
            // channel already resolved to its source Channel. Other groups use plain layout
            // channel order.
            if (effectiveGroup != null && effectiveGroup.isCustomSportsGroup()) {
                HashMap<LayoutChannel, Channel> resolvedChannels = new HashMap<>();
                for (LayoutChannel item : channels) {
                    Channel resolved = getChannel(item);
                    if (resolved != null) {
                        resolvedChannels.put(item, resolved);
                    }
                }
                channels = IPTVBoss.getEpgManger().getSportsChannelList(
                        channels, effectiveGroup, resolvedChannels, aedContext);
            } else {
                channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }
            // Channels are resolved again because the sports ordering can return a different list
            // from the one resolved above.
            HashMap<LayoutChannel, Channel> presentationChannels = new HashMap<>();
            for (LayoutChannel item : channels) {
                Channel resolved = getChannel(item);
                if (resolved != null) {
                    presentationChannels.put(item, resolved);
                }
            }
            Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> customPresentations =
                    CustomSportsPresentationResolver.resolveAll(
                            effectiveGroup, channels, presentationChannels, aedContext);

            for (LayoutChannel channel : channels) {
                if (!channel.isEnabled()) continue;
                Channel chan = getChannel(channel);
                if (chan == null) continue;
                // Skips channels with no EPG source or no tvg id. The channel-name dummy source is
                // exempt because it needs neither.
                var source = IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId());
                if ((source == null || chan.getTvgid().isEmpty()) && chan.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY) continue;

                // The output tvg id is the key for every map filled below.
                String tvgid = chan.getTvgidFromOutput();
                // The builder is non-null only when called from buildEmbyVariantAssignments, and
                // occurrences are recorded only while Emby support is on.
                if (embyVariantAssignmentsBuilder != null && embySupport) {
                    embyVariantAssignmentsBuilder.recordOccurrence(
                            layout.getLayoutId(),
                            group.getGroupId(),
                            channel,
                            tvgid
                    );
                }
                // For dummy-source channels the EPG channel is looked up again. Only advanced
                // dummy channels are kept, keyed by this exact channel, group and layout channel.
                if (chan.getEpgSourceId() == EpgSourceIds.DUMMY) {
                    EpgChannel dummyChannel = IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId())
                            .getEpgChannel(chan.getTvgid());
                    if (dummyChannel instanceof EpgAdvancedDummyChannel advancedDummyChannel) {
                        advancedDummyChannelsMap.put(new SourceManager.AdvancedDummyDetails(chan, effectiveGroup, channel), advancedDummyChannel);
                    }
                }

                ArrayList<String> names = channelNamesMap.computeIfAbsent(tvgid, k -> new ArrayList<>());

                CustomSportsPresentationResolver.Presentation customPresentation =
                        customPresentations.get(channel);
                // A universal-named channel with a custom sports presentation takes its name from
                // that presentation. Every other channel uses the layout name resolver.
                String outputChannelName = (channel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL
                        && customPresentation != null)
                        ? customPresentation.channelName()
                        : LayoutChannelNameResolver.resolve(channel, chan, aedContext);
                // Commas are removed, so "News, Live" is stored as "News Live".
                outputChannelName = outputChannelName.replaceAll(",", "");
                if (!names.contains(outputChannelName)) {
                    // The original name is added only together with a new output name, so a
                    // repeated output name adds nothing more.
                    names.add(outputChannelName);
                    if (outputOriginalNames) {
                        names.add(chan.getOrginalChannelName().replaceAll(",", ""));
                    }
                }

                // A custom presentation supplies the logo in place of the channel's own logo.
                // Because computeIfAbsent is used, the first non-empty logo for a tvg id stays.
                String outputLogo = customPresentation == null ? chan.getTvglogo()
                        : customPresentation.logo();
                if (outputLogo != null && !outputLogo.isEmpty()) {
                    logosByIdMap.computeIfAbsent(tvgid, k -> outputLogo);
                }

                // Keeps the largest catchup count per tvg id. Channels with 3 then 7 days store 7,
                // and 7 then 3 days also stay at 7.
                if (chan.catchupEnabled() && (!catchupIdsMap.containsKey(tvgid) || catchupIdsMap.get(tvgid) == null
                        || catchupIdsMap.get(tvgid) < chan.getCatchupDays())) {
                    catchupIdsMap.put(tvgid, chan.getCatchupDays());
                }

                // Groups tvg ids by EPG source id. Under Emby support the first occurrence sets
                // the count to 1 and each repeat in the same source list adds 1, so three channels
                // sharing one id in one source give 3.
                ArrayList<String> sourceEpgIds = epgIdsMap.computeIfAbsent(chan.getEpgSourceId(), k -> new ArrayList<>());
                if (!sourceEpgIds.contains(tvgid)) {
                    sourceEpgIds.add(tvgid);
                    if (embySupport) {
                        duplicateIdsMap.put(tvgid, 1);
                    }
                } else {
                    if (embySupport) {
                        duplicateIdsMap.put(tvgid, duplicateIdsMap.get(tvgid) + 1);
                    }
                }
            }
        }
    }

    /**
     * Runs the same layout walk with throwaway maps and keeps only the builder. When Emby support
     * is off it returns the empty assignments without walking.
     */
    private EmbyVariantAssignments buildEmbyVariantAssignments() {
        if (!IPTVBoss.getConfig().isEmbySupport()) {
            return EmbyVariantAssignments.empty();
        }
        EmbyVariantAssignments.Builder builder = new EmbyVariantAssignments.Builder();
        AedResolutionContext aedContext = AedResolutionContext.loadAll();
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            updateEpgStringLists(layout, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(),
                    new HashMap<>(), new HashMap<>(), builder, aedContext);
        }
        return builder.build();
    }

    /**
     * Rebuilds and copies under the lock, so the copy matches the rebuild this caller started. The
     * copy has new lists, so the caller may change it freely.
     */
    public HashMap<Integer, ArrayList<String>> getEpgStringList(Layout l) {
        synchronized (epgDataLock) {
            updateEpgStringList(l);
            return deepCopyIntegerListMap(epgIds);
        }
    }

    /**
     * Returns the names from the last rebuild without rebuilding, so call getEpgStringList first
     * for current data.
     */
    public HashMap<String, ArrayList<String>> getEpgChannelNames() {
        return channelNames;
    }

    /**
     * Copies each list one level deep; a null list becomes an empty list.
     */
    private HashMap<Integer, ArrayList<String>> deepCopyIntegerListMap(
            HashMap<Integer, ArrayList<String>> input) {
        HashMap<Integer, ArrayList<String>> copy = new HashMap<>();
        for (Integer key : input.keySet()) {
            ArrayList<String> values = input.get(key);
            copy.put(key, values == null ? new ArrayList<>() : new ArrayList<>(values));
        }
        return copy;
    }

    /**
     * Creates a user with a placeholder credential for every loaded source. The database numbers
     * the user, and the name gets that number appended, for example "USER" with number 4 becomes
     * "USER4", before it is saved again.
     */
    public User addNewUser() {
        ArrayList<User.Credential> credentials = new ArrayList<>();
        for (Source source : getSources()) {
            User.Credential credential = createBlankCredential(source);
            credentials.add(credential);
        }

        User user = IPTVBoss.getDatabase().addNewUser("USER", credentials);
        user.setUserName(user.getUserName()+user.getUserNumber());

        this.users.add(user);
        IPTVBoss.getDatabase().updateUser(user);

        return user;
    }

    /**
     * Placeholder credential. Expiry 0 counts as at risk in isAtRiskExpiry, so refresh picks it up
     * for sources that support refresh.
     */
    private User.Credential createBlankCredential(Source source) {
        User.Credential credential = new User.Credential();
        credential.setSourceId(source.getSourceId());
        credential.setUsername("user");
        credential.setPassword("pass");
        credential.setExpiry(0L);
        credential.setMaxConnections("Unknown");
        return credential;
    }

    /**
     * Adds a credential only for sources a user has no credential for yet. The lowest-numbered
     * user gets a copy of the source's own login once the source has a last sync; everyone else
     * gets placeholders. Every user is saved afterwards.
     */
    public void updateUsers() {
        this.users.sort(Comparator.comparingInt(User::getUserNumber));
        for (int i = 0; i < this.users.size(); i++) {
            User user = this.users.get(i);
            for (Source source : getSources()) {
                if (!alreadyHasCredential(user, source)) {
                    if (i == 0 && source.getLastSync() != null) {
                        user.getCredentials().add(createCredential(source));
                    } else  {
                        user.getCredentials().add(createBlankCredential(source));
                    }
                }
            }
        }
        for (User user : this.users) {
            IPTVBoss.getDatabase().updateUser(user);
        }
    }

    private boolean alreadyHasCredential(User user, Source source) {
        for (User.Credential cred : user.getCredentials()) {
            if (cred.getSourceId() == source.getSourceId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Copies the source's login and enables it. Only XC sources report expiry and connection
     * limits; other sources get expiry 0 and "Unknown".
     */
    public User.Credential createCredential(Source source) {
        User.Credential credential = new User.Credential();
        credential.setSourceId(source.getSourceId());
        credential.setUsername(source.getUsername());
        credential.setPassword(source.getPassword());
        credential.setEnabled(true);
        if (source instanceof XCSource) {
            credential.setExpiry(parseXCExpiry(((XCSource) source).getExpiry()));
            credential.setMaxConnections(((XCSource) source).getMaxConnections());
        } else {
            credential.setExpiry(0L);
            credential.setMaxConnections("Unknown");
        }
        return credential;
    }

    /**
     * Null, blank or unparseable text gives 0, the value treated as unknown and at risk. The
     * literal "null" gives -1, which checkUserExpiryDates treats as never expiring, and " 12345 "
     * gives 12345.
     */
    private long parseXCExpiry(String expiry) {
        if (expiry == null) {
            return 0;
        }
        String normalizedExpiry = expiry.trim();
        if (normalizedExpiry.isEmpty()) {
            return 0;
        }
        if (normalizedExpiry.equalsIgnoreCase("null")) {
            return -1;
        }
        try {
            return Long.parseLong(normalizedExpiry);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Looks for a key=value pair whose key matches ignoring case and returns its value, or "" when
     * none matches. For example, ["username=a", "password=b"] with "password" returns "b".
     */
    private String getPart(String[] sections, String section) {
        for (String part : sections) {
            String[] s = part.split("=");
            if (s[0].equalsIgnoreCase(section)) {
                return s[1];
            }
        }
        return "";
    }


    /**
     * Drops every credential for the source from every user and saves each user, including users
     * that had none.
     */
    public void removeCredential(Source list) {
        for (User user : this.users) {
            ArrayList<User.Credential> toRemove = new ArrayList<>();
            for (User.Credential cred : user.getCredentials()) {
                if (cred.getSourceId() == list.getSourceId()) {
                    toRemove.add(cred);
                }
            }
            user.getCredentials().removeAll(toRemove);
            IPTVBoss.getDatabase().updateUser(user);
        }
    }


    /**
     * Copies login details from the source to the default user's credential for it. XC sources and
     * password-style M3U sources copy directly; other M3U sources read them from the URL query;
     * any other source clears them.
     */
    public void updateDefaultUser(Source source) {
        this.users.sort(Comparator.comparingInt(User::getUserNumber));
        if (!this.users.isEmpty()) {
            User user = this.users.get(0);

            for (User.Credential cred : user.getCredentials()) {
                if (cred.getSourceId() == source.getSourceId()) {
                    if (source instanceof XCSource) {
                        cred.setUsername(source.getUsername());
                        cred.setPassword(source.getPassword());
                    } else if (source instanceof M3USource && ((M3USource) source).isUsesPassword()) {
                        cred.setUsername(source.getUsername());
                        cred.setPassword(source.getPassword());
                    } else if (source instanceof M3USource) {
                        String[] parts = source.getUrl().split("\\?");
                        if (parts.length > 1) {
                            String[] parts2 = parts[1].split("&");
                            String password = getPart(parts2, "password");
                            String username = getPart(parts2, "username");
                            if (!username.isEmpty()) {
                                cred.setUsername(username);
                            }
                            if (!password.isEmpty()) {
                                cred.setPassword(password);
                            }
                        }
                    } else {
                        cred.setUsername("");
                        cred.setPassword("");
                    }
                }
            }
            IPTVBoss.getDatabase().updateUser(user);
        }

    }

    /**
     * Match on user number; returns null when no user has it.
     */
    public User getUser(int userId) {
        for (User user : this.users) {
            if (user.getUserNumber() == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match; returns null when none matches.
     */
    public User getUser(String username) {
        for (User user : this.users) {
            if ((user.getUserName()).equals(username)) {
                return user;
            }
        }
        return null;
    }

    public ArrayList<User> getUsers() {
        return users;
    }


    /**
     * Resolves a layout channel to its source channel by key, category and type. Returns null when
     * the layout channel is null or its source is no longer loaded.
     */
    public Channel getChannel(LayoutChannel layoutChannel) {
        if (layoutChannel != null && IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()) != null) {
            return IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()).getChannel(layoutChannel.getChannelKey(), layoutChannel.getCategoryId(), layoutChannel.getType());
        }
        return null;
    }

    /**
     * Count of enabled users, returned as decimal text.
     */
    public String getEnabledUsersCount() {
        int count = 0;
        for (User user : this.users) {
            if (user.isEnabled()) {
                count++;
            }
        }
        return ""+count;
    }

    /**
     * Per-run counters for refreshAtRiskUserCredentials. attempted counts requests sent, deferred
     * counts credentials skipped because their host returned 429 earlier in the same run, and
     * skipped counts other credentials passed over without a request.
     */
    public record CredentialRefreshSummary(
            int attempted,
            int refreshed,
            int authenticationRejected,
            int failed,
            int skipped,
            int rateLimited,
            int deferred) {
    }

    /**
     * Uses the shared limiter so pacing per host holds across every caller that uses it.
     */
    public CredentialRefreshSummary refreshAtRiskUserCredentials() {
        return refreshAtRiskUserCredentials(NoGuiUserCheckLimiter.SHARED);
    }

    /**
     * Refreshes enabled credentials that expire within the notice window or whose expiry is
     * unknown. Each credential is handled once per user and source, and a host is no longer
     * contacted in this run after it returns HTTP 429. The loop stops when the limiter or the
     * NoGUI state signals cancellation.
     */
    CredentialRefreshSummary refreshAtRiskUserCredentials(NoGuiUserCheckLimiter limiter) {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // Negative day settings are clamped to 0. With 3 days the threshold is now plus 259200
        // seconds.
        long noticeWindowDays = Math.max(0, IPTVBoss.getConfig().getDaysBeforeExpiry());
        long thresholdSeconds = nowSeconds + noticeWindowDays * 86400L;
        int attempted = 0;
        int refreshed = 0;
        int authenticationRejected = 0;
        int failed = 0;
        int skipped = 0;
        java.util.HashSet<String> checked = new java.util.HashSet<>();
        java.util.HashSet<String> blockedHosts = new java.util.HashSet<>();
        int rateLimited = 0;
        int deferred = 0;
        boolean cancelled = false;

        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(
                    "NoGUI user checks limited to once per 24 hours per credential; paced at one request every 250 ms per provider host",
                    io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
        }

        for (User user : this.users) {
            if (!user.isEnabled()) {
                continue;
            }
            boolean saveUser = false;
            for (User.Credential credential : user.getCredentials()) {
                if (!Boolean.TRUE.equals(credential.getEnabled())) {
                    continue;
                }
                Source source = getSource(credential.getSourceId());
                if (!isCredentialRefreshSupported(source)
                        || !isAtRiskExpiry(credential.getExpiry(), nowSeconds, thresholdSeconds)) {
                    continue;
                }
                if (source.isNoGuiUserChecksDisabled()) {
                    skipped++;
                    continue;
                }
                String baseUrl = credential.refreshBaseUrl(source);
                // The key is user number and source id, for example "2:5", so a second credential
                // for the same pair is counted as skipped.
                if (!checked.add(user.getUserNumber() + ":" + credential.getSourceId())
                        || credential.skipNoGuiRefresh(baseUrl)) {
                    skipped++;
                    continue;
                }
                String host = NoGuiUserCheckLimiter.host(baseUrl);
                if (blockedHosts.contains(host)) {
                    deferred++;
                    continue;
                }
                // Waits for the host's pacing slot. A false result means the NoGUI state check
                // failed, and both loops stop.
                if (!limiter.await(host, IPTVBoss::checkNoGuiState)) {
                    cancelled = true;
                    break;
                }
                attempted++;
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Refreshing user credential: user=" + user.getUserNumber()
                            + ", source=" + source.getSourceId(), io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
                }
                User.Credential.RefreshResult result;
                try {
                    // Sets the owning user number on the credential before the refresh runs.
                    credential.setUser_number(user.getUserNumber());
                    result = credential.refreshWithResult();
                } catch (SourceSyncCancelledException e) {
                    throw e;
                } catch (RuntimeException e) {
                    result = User.Credential.RefreshResult.FAILED;
                }
                // Stores the time of the attempt whatever the result, and the user is marked for
                // saving.
                credential.recordNoGuiRefresh(baseUrl, System.currentTimeMillis() / 1000L);
                saveUser = true;
                if (result.expiryConfirmed()) {
                    refreshed++;
                } else if (result == User.Credential.RefreshResult.AUTHENTICATION_REJECTED) {
                    authenticationRejected++;
                } else if (result == User.Credential.RefreshResult.RATE_LIMITED) {
                    rateLimited++;
                    blockedHosts.add(host);
                    if (IPTVBoss.getMainLogger() != null) {
                        IPTVBoss.getMainLogger().write(
                                "Provider " + host + " returned HTTP 429; deferring remaining user checks for this run",
                                io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
                    }
                } else if (result == User.Credential.RefreshResult.FAILED
                        || result == User.Credential.RefreshResult.INVALID_RESPONSE
                        || result == User.Credential.RefreshResult.MISSING_EXPIRY) {
                    failed++;
                }
            }
            if (saveUser) {
                IPTVBoss.getDatabase().updateUser(user);
            }
            // Stops after saving the current user, so refreshes already done are not lost.
            if (cancelled || !IPTVBoss.checkNoGuiState()) {
                break;
            }
        }

        CredentialRefreshSummary summary = new CredentialRefreshSummary(attempted, refreshed,
                authenticationRejected, failed, skipped, rateLimited, deferred);
        // Logs only when at least one credential was attempted or skipped.
        if ((attempted > 0 || skipped > 0) && IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("User credential refresh checked " + attempted + " at-risk credentials: refreshed="
                    + refreshed + ", authenticationRejected=" + authenticationRejected + ", failed=" + failed + ", skipped=" + skipped + ", rateLimited=" + rateLimited + ", deferred=" + deferred,
                    io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
        }
        return summary;
    }

    /**
     * XC sources always qualify. M3U sources qualify only when they use a password and have an XC
     * URL. A null source fails both instanceof tests, so it returns false.
     */
    public static boolean isCredentialRefreshSupported(Source source) {
        return source instanceof XCSource
                || (source instanceof M3USource
                && ((M3USource) source).isUsesPassword()
                && !((M3USource) source).getXCUrl().isEmpty());
    }

    /**
     * 0 means unknown expiry and counts as at risk, and negative values such as -1 never do. With
     * a threshold of 1000, an expiry of 900 is at risk and 1100 is not.
     */
    static boolean isAtRiskExpiry(long expiry, long nowSeconds, long thresholdSeconds) {
        return expiry == 0 || (expiry > 0 && expiry <= thresholdSeconds);
    }

    /**
     * Refreshes expiry dates first so the checks below use the newest values. Then, for each
     * enabled user's supported credentials, it logs and collects expired or soon-expiring entries,
     * emails users when configured, and mails the collected summary to the configured recipient.
     */
    public void checkUserExpiryDates() {
        refreshAtRiskUserCredentials();
        EmailTemplate expired = getEmailTemplate("expired_notice.txt");
        EmailTemplate expiry = getEmailTemplate("expiry_notice.txt");
        StringBuilder message = new StringBuilder();
        int count = 0;
        long nowSeconds = System.currentTimeMillis() / 1000L;
        long noticeWindowDays = Math.max(0, IPTVBoss.getConfig().getDaysBeforeExpiry());
        long thresholdSeconds = nowSeconds + noticeWindowDays * 86400L;
        for (User user : this.users) {
            if (user.isEnabled()) {
                count ++;
                for (User.Credential credential : user.getCredentials()) {
                    if (Boolean.TRUE.equals(credential.getEnabled())) {
                        Source source = IPTVBoss.getSourceManager().getSource(credential.getSourceId());
                        if (!isCredentialRefreshSupported(source)) {
                            continue;
                        }
                        // Credentials that never expire or are not at risk get their sent-notice flags cleared
                        if (credential.getExpiry() == -1
                                || !isAtRiskExpiry(credential.getExpiry(), nowSeconds, thresholdSeconds)) {
                            boolean prunedNotice = false;
                            if (credential.isSentExpiryNotice()) {
                                credential.setSentExpiryNotice(false);
                                prunedNotice = true;
                            }
                            if (credential.isSentExpiredNotice()) {
                                credential.setSentExpiredNotice(false);
                                prunedNotice = true;
                            }
                            if (prunedNotice) {
                                IPTVBoss.getDatabase().updateUser(user);
                            }
                            continue;
                        }
                        if (credential.getExpiry() != -1) {
                            // A nonzero expiry already in the past takes the expired path.
                            // Anything else left at this point falls in the notice window and
                            // takes the expiry path.
                            if (credential.getExpiry() != 0 && credential.getExpiry() < nowSeconds) {
                                message.append(new TextFormatter()
                                        .setVariable("user", user.getUserName())
                                        .setVariable("source",getSource(credential.getSourceId()).getName())
                                        .format("email.userExpiredMessage")).append("<br>");
                                IPTVBoss.getMainLogger().write(new TextFormatter()
                                        .setVariable("user", user.getUserName())
                                        .setVariable("source",getSource(credential.getSourceId()).getName())
                                        .format("email.userExpiredMessage"), LogLevel.INFO);
                                // Emails the user only when user notices are on, no expired notice
                                // was sent for this credential yet, and an address exists. A send
                                // failure goes to the error handler and the loop continues.
                                if (IPTVBoss.getConfig().isSendExpiryNoticeToUsers() && !credential.isSentExpiredNotice() && user.getEmailAddress() != null && !user.getEmailAddress().isEmpty()) {
                                    try {
                                        IPTVBoss.displayingLoadingMessage(new TextFormatter().setVariable("user", user.getUserName()).format("email.userExpired"));
                                        IPTVBoss.getJavaXMailUtil().sendMessage(expired, user, credential, "expired");
                                    } catch (Exception e) {
                                        IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.emailError"), new TextFormatter().format("errors.emailErrorMessage"), e);
                                    }
                                }
                            } else if (credential.getExpiry() <= thresholdSeconds) {
                                message.append(new TextFormatter()
                                        .setVariable("user", user.getUserName())
                                        .setVariable("source",getSource(credential.getSourceId()).getName())
                                        .setVariable("date", Utils.convertDate(credential.getExpiry()))
                                        .format("email.userExpiryMessage")).append("<br>");
                                IPTVBoss.getMainLogger().write(new TextFormatter()
                                        .setVariable("user", user.getUserName())
                                        .setVariable("source",getSource(credential.getSourceId()).getName())
                                        .setVariable("date", Utils.convertDate(credential.getExpiry()))
                                        .format("email.userExpiryMessage"), LogLevel.INFO);
                                // Same rule as the expired mail, using the expiry-notice flag and
                                // template.
                                if (IPTVBoss.getConfig().isSendExpiryNoticeToUsers() && !credential.isSentExpiryNotice() && user.getEmailAddress() != null && !user.getEmailAddress().isEmpty()) {
                                    try {
                                        IPTVBoss.displayingLoadingMessage(new TextFormatter().setVariable("user", user.getUserName()).format("email.userExpiry"));
                                        IPTVBoss.getJavaXMailUtil().sendMessage(expiry, user, credential, "expiry");
                                    } catch (Exception e) {
                                        IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.emailError"), new TextFormatter().format("errors.emailErrorMessage"), e);
                                    }
                                }
                            }
                        }
                    }
                }
                // Every fifth enabled user checks the NoGUI state. A failed check returns at once,
                // and no summary mail is sent for this run.
                if (count % 5 == 0 && !IPTVBoss.checkNoGuiState()) {
                    return;
                }
            }
        }

        // The summary mail needs notifications on, at least one collected line and a mail utility.
        if (IPTVBoss.getConfig().isExpiryNotificationsEnabled() && !message.toString().isEmpty() && IPTVBoss.getJavaXMailUtil() != null) {
            // At most one summary per 86,000,000 ms, about 23.9 hours; the time is stored only
            // after a successful send.
            if (System.currentTimeMillis() > IPTVBoss.getConfig().getLastExpiryNoticeTime() + 86000000L) {
                IPTVBoss.displayingLoadingMessage(new TextFormatter().format("email.expiryNotice"));
                try {
                    IPTVBoss.getJavaXMailUtil().sendMail(IPTVBoss.getConfig().getEmailRecipient(), new TextFormatter().format("email.expiryNoticeSubject"), message.toString());
                    IPTVBoss.getConfig().setLastExpiryNoticeTime(System.currentTimeMillis());
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.emailError"), new TextFormatter().format("errors.emailErrorMessage"), e);
                }

            }
        }
    }

    /**
     * Reads a template from the email template directory and copies the defaults there first when
     * the file is missing. Lines after "#SUBJECT" build the subject and lines after "#MESSAGE"
     * build the body, so "#SUBJECT", "Hi", "#MESSAGE", "a", "b" gives subject "Hi" and body "ab".
     */
    public EmailTemplate getEmailTemplate(String filename) {
        File file = new File(IPTVBoss.getEmailTemplateDirectory() + filename);
        if (!file.exists()) {
            IPTVBoss.copyDefaultEmailTemplates();
            file = new File(IPTVBoss.getEmailTemplateDirectory() + filename);
        }

        boolean subjectGrab = false;
        boolean messageGrab = false;
        String subject = "";
        String message = "";

        try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("#SUBJECT")) {
                    subjectGrab = true;
                } else if (line.contains("#MESSAGE")) {
                    messageGrab = true;
                } else {
                    if (messageGrab) {
                        // Lines are joined without line breaks, so a multi-line body must carry
                        // its own markup for breaks.
                        message += line;
                    } else if (subjectGrab) {
                        subject += line;
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so the caller gets no template.
            throw new RuntimeException(e);
        }
        return new EmailTemplate(subject, message);
    }

    /**
     * User number 1 sorts first, then enabled users before disabled ones, then names ignoring case
     * with null names last. A case-sensitive compare and the user number break any remaining ties.
     */
    public static Comparator<User> userAlphabetizeComparator = Comparator
            .comparingInt((User user) -> user.getUserNumber() == 1 ? 0 : 1)
            .thenComparing(User::isEnabled, Comparator.reverseOrder())
            .thenComparing(User::getUserName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(User::getUserName, Comparator.nullsLast(String::compareTo))
            .thenComparingInt(User::getUserNumber);

    /**
     * Finds an existing source that matches the new one. XC sources match on the exact URL, and
     * M3U sources match on the URL before "?" ignoring case. When there is no direct match, a
     * single source on the same host and port is used. Returns -1000 when nothing matches or more
     * than one source shares the host.
     */
    public int alreadyContainsSource(Source source) {
        ArrayList<Source> dnsMatches = new ArrayList<>();
        if (source instanceof XCSource) {
            for (Source source1 : this.sources) {
                if (source1 instanceof XCSource) {
                    if (source1.getUrl().equals(source.getUrl())) {
                        return source1.getSourceId();
                    }
                    if (sameDns(source1, source)) {
                        dnsMatches.add(source1);
                    }
                }
            }
        }

        if (source instanceof M3USource) {
            for (Source source1 : this.sources) {
                if (source1 instanceof M3USource) {
                    if (source1.getUrl().split("\\?")[0].equalsIgnoreCase(source.getUrl().split("\\?")[0])) {
                        return source1.getSourceId();
                    }
                    if (sameDns(source1, source)) {
                        dnsMatches.add(source1);
                    }
                }
            }
        }

        if (dnsMatches.size() == 1) {
            return dnsMatches.get(0).getSourceId();
        }
        return -1000;
    }

    /**
     * Empty keys never match, so two sources without a parsable host are not treated as the same.
     */
    private boolean sameDns(Source left, Source right) {
        String leftDns = getDnsKey(left);
        String rightDns = getDnsKey(right);
        return !leftDns.isEmpty() && leftDns.equalsIgnoreCase(rightDns);
    }

    /**
     * An M3U source with an XC URL is compared by that URL rather than by its playlist URL.
     */
    private String getDnsKey(Source source) {
        String candidateUrl = source.getUrl();
        if (source instanceof M3USource && !((M3USource) source).getXCUrl().isEmpty()) {
            candidateUrl = ((M3USource) source).getXCUrl();
        }
        return getDnsKey(candidateUrl);
    }

    private String getDnsKey(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return "";
            }
            int port = uri.getPort();
            return port == -1 ? host.toLowerCase() : (host + ":" + port).toLowerCase();
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * Key for advancedDummyChannels. Record equality compares all three parts; the two-argument
     * form sets layoutChannel to null, so it only equals keys that also have no layout channel.
     */
    public record AdvancedDummyDetails(Channel channel, LayoutGroup layoutGroup, LayoutChannel layoutChannel) {
        public AdvancedDummyDetails(Channel channel, LayoutGroup layoutGroup) {
            this(channel, layoutGroup, null);
        }
    }
}

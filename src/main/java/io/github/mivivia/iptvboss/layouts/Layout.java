/*
 * Holds one output layout: its file names, cloud links, output flags, per-section EPG component
 * lists, its groups per category type, and an in-memory tree of layout channels keyed by category
 * type, then group id, then channel id. Channels and groups are read from the database by
 * loadChannels and loadGroups. Mutators update the in-memory maps and then write the same change
 * to the database. After a reload, assignChannelNumbers walks groups and channels in their sort
 * order, pins custom numbers first and fills the gaps from the starting number. Output-status
 * fields are read and written under the instance lock and persisted after each recorded attempt or
 * result.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class Layout implements Serializable, Comparable<Layout> {

    private String name;
    /**
     * Maps each EPG section to its ordered component list. The first constructor fills TITLE,
     * DESCRIPTION and TO_REMOVE with defaults; the full constructor takes all three from the
     * caller.
     */
    private final HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout = new HashMap<EpgSections,
            ArrayList<EpgComponent>>();
    private boolean epgOverride;
    private boolean cloudSyncEnabled = true;
    private boolean uploadRawEPG = true;
    private boolean uploadZippedEPG = true;
    private String m3uFileName = "MergedList.m3u";
    private String epgFileName = "MergedEPG.xml";
    private String cloudFolder = "/";
    private String M3ULink = "";
    private String tinyURLM3ULink = "";
    private String EPGLink = "";
    private String tinyURLEPGLink = "";
    private String EPGGZLink = "";
    private String tinyURLEPGGZLink = "";
    /**
     * The full constructor turns a stored 0 into -1. The setter stores any value unchanged.
     */
    private int daysToKeep;
    private boolean enabled = true;
    private int order;
    private String outputDirectory;
    private boolean useCustomOutputDirectory;
    private boolean outputLayoutEpg = false;
    private boolean M3UEnabled = true;
    private boolean XCEnabled = false;
    private int layoutId;
    /**
     * User ids picked for this layout. getEnabledUsers ignores this list when exactly one user
     * exists.
     */
    private ArrayList<Integer> enabledUsers = new ArrayList<>();
    private int startingChannelNumber;
    /**
     * Stays null unless the full constructor or the setter supplies a list.
     */
    private ArrayList<Integer> newSourceCategories;
    private ArrayList<M3uOutputTag> m3uOutputTags = new ArrayList<>();
    private boolean preferGzippedEpgInM3u;
    private boolean cleanupEmptyGroupsOnSync;

    /**
     * Three levels: category type, then group id, then layout-channel id. Each inner LinkedHashMap
     * keeps the order in which channels were put in, which is the database read order after
     * loadChannels.
     */
    protected final HashMap<Category.Type, HashMap<Integer, LinkedHashMap<Integer, LayoutChannel>>> channels = new HashMap<>();

    /**
     * One list per category type. loadGroups replaces the whole map with the database result.
     */
    private HashMap<Category.Type, ArrayList<LayoutGroup>> groups = new HashMap<>();

    /**
     * Rebuilt by every assignChannelNumbers call, from pinned number to channel. If two enabled
     * channels share a custom number, the one met later in sort order replaces the earlier one
     * here.
     */
    private final HashMap<Integer, LayoutChannel> customChannelNumbers = new HashMap<>();

    /**
     * Filled only by getNextLayoutGroupId, so it lists ids handed out in this session.
     */
    private final ArrayList<Integer> layoutsGroupIds = new ArrayList<>();
    /**
     * Ids reserved in memory. loadChannels refills it, and adding a channel or recovering from an
     * id conflict extends it. removeChannel leaves the id in place, so a removed id is not handed
     * out again.
     */
    private final HashSet<Integer> layoutsChannelIds = new HashSet<>();
    /**
     * Each id search starts here, so ids below the last one handed out are never revisited.
     */
    private int lastLayoutGroupIdUsed = 1;
    private int lastLayoutChannelIdUsed = 1;
    private long lastOutputAttemptAt;
    private long lastOutputSuccessAt;
    /**
     * Stays "never" until an attempt is recorded or metadata is restored. The getters also map
     * blank to "never".
     */
    private String lastOutputStatus = "never";
    private String lastOutputTypes = "";
    private String lastOutputError = "";

    /**
     * Builds a new layout with default EPG sections, an empty group list for LIVE, VOD and SERIES,
     * and an empty channel map for every category type.
     */
    public Layout(int layoutId, String name) {
        this.layoutId = layoutId;
        this.name = name;
        this.epgOverride = false;
        ArrayList<EpgComponent> titleComponents = new ArrayList<>();
        titleComponents.add(EpgComponent.TITLE);
        titleComponents.add(EpgComponent.NEW_TAG);
        titleComponents.add(EpgComponent.NEXT_LINE);
        titleComponents.add(EpgComponent.SUBTITLE_SPORTS);
        titleComponents.add(EpgComponent.MOVIE_YEAR);
        ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
        descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
        descriptionComponents.add(EpgComponent.NEXT_LINE);
        descriptionComponents.add(EpgComponent.DESCRIPTION);
        // Components listed under TO_REMOVE are the ones this layout strips by default.
        ArrayList<EpgComponent> tRemove = new ArrayList<>();
        tRemove.add(EpgComponent.DATE);
        tRemove.add(EpgComponent.SUBTITLE);
        tRemove.add(EpgComponent.AUDIO);
        tRemove.add(EpgComponent.CREDITS);
        tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
        tRemove.add(EpgComponent.RATING);
        tRemove.add(EpgComponent.LANGUAGE);
        tRemove.add(EpgComponent.ICON);
        tRemove.add(EpgComponent.SUBTITLES_TYPE);
        tRemove.add(EpgComponent.LENGTH);
        tRemove.add(EpgComponent.VIDEO);
        tRemove.add(EpgComponent.EPISODE_NUMBER);
        epgLayout.put(EpgSections.TITLE, titleComponents);
        epgLayout.put(EpgSections.DESCRIPTION, descriptionComponents);
        epgLayout.put(EpgSections.TO_REMOVE, tRemove);
        // Stored as the default path. getOutputDirectory only returns this field while
        // useCustomOutputDirectory is true.
        this.outputDirectory = IPTVBoss.getMainFolder() + "output";
        // Pre-creating these lists lets addNewLayoutGroup call groups.get(type).add without a null
        // check.
        groups.computeIfAbsent(Category.Type.LIVE, (k) -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.VOD, (k) -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.SERIES, (k) -> new ArrayList<>());
        // Every type gets an inner map, so getChannels(TOTAL) and updateChannels can call
        // channels.get(type) directly.
        for (Category.Type type : Category.Type.values()) {
            channels.computeIfAbsent(type, (k) -> new HashMap<>());
        }
    }

    /**
     * Restores a layout from stored settings. Unlike the first constructor, it creates no channel
     * maps; loadChannels builds one for every type.
     */
    public Layout(int layoutId, String name, boolean cloudSyncEnabled, boolean uploadRawEPG, boolean uploadZippedEPG,
                  String m3uFileName, String epgFileName, String cloudFolder, String M3ULink, String tinyURLM3ULink, String EPGLink,
                  String tinyURLEPGLink, String EPGGZLink, String tinyURLEPGGZLink, boolean enabled, int order,
                  String outputDirectory, boolean useCustomOutputDirectory, ArrayList<Integer> enabledUsers, boolean outputLayoutEpg,
                  int startingChannelNumber, ArrayList<Integer> newSourceCategories, ArrayList<M3uOutputTag> m3uOutputTags,
                  boolean preferGzippedEpgInM3u, boolean m3UEnabled, boolean xcEnabled, int daysToKeep, boolean epgOverride,
                  ArrayList<EpgComponent> title, ArrayList<EpgComponent> description, ArrayList<EpgComponent> toRemove) {
        this.name = name;
        this.M3UEnabled = m3UEnabled;
        this.XCEnabled = xcEnabled;
        this.cloudSyncEnabled = cloudSyncEnabled;
        this.uploadRawEPG = uploadRawEPG;
        this.uploadZippedEPG = uploadZippedEPG;
        this.m3uFileName = m3uFileName;
        this.epgFileName = epgFileName;
        this.outputDirectory = outputDirectory;
        this.useCustomOutputDirectory = useCustomOutputDirectory;
        this.cloudFolder = cloudFolder;
        this.M3ULink = M3ULink;
        this.tinyURLM3ULink = tinyURLM3ULink;
        this.EPGLink = EPGLink;
        this.tinyURLEPGLink = tinyURLEPGLink;
        this.EPGGZLink = EPGGZLink;
        this.tinyURLEPGGZLink = tinyURLEPGGZLink;
        this.enabled = enabled;
        this.order = order;
        this.layoutId = layoutId;
        this.enabledUsers = enabledUsers;
        this.outputLayoutEpg = outputLayoutEpg;
        this.startingChannelNumber = startingChannelNumber;
        this.newSourceCategories = newSourceCategories;
        // Goes through the setter, which wraps each non-null tag in a new M3uOutputTag and drops
        // nulls, so the caller's list is not kept.
        setM3uOutputTags(m3uOutputTags);
        this.preferGzippedEpgInM3u = preferGzippedEpgInM3u;
        // For example, a stored 0 becomes -1, while 7 stays 7.
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        } else {
            this.daysToKeep = daysToKeep;
        }
        this.epgOverride = epgOverride;
        epgLayout.put(EpgSections.TITLE, title);
        epgLayout.put(EpgSections.DESCRIPTION, description);
        epgLayout.put(EpgSections.TO_REMOVE, toRemove);
        // Ensures the three main types have a list even before loadGroups runs.
        groups.computeIfAbsent(Category.Type.LIVE, (k) -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.VOD, (k) -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.SERIES, (k) -> new ArrayList<>());
    }

    /**
     * Synchronized together with getNextLayoutChannelId and addNewChannel, so ids cannot be
     * reserved or added while the id set and maps are being rebuilt.
     */
    synchronized public void loadChannels() {
        channels.clear();
        for (Category.Type type : Category.Type.values()) {
            channels.computeIfAbsent(type, (k) -> new HashMap<>());
        }
        // The id set is rebuilt from the database rows, so ids reserved earlier but never stored
        // are released.
        layoutsChannelIds.clear();
        for (LayoutChannel channel : IPTVBoss.getDatabase().getLayoutChannels(this)) {
            // A group's inner map is created when its first channel is read. Groups with no
            // channels get no entry; getChannels treats that as empty.
            channels.get(channel.getType()).computeIfAbsent(channel.getGroupId(), (k) -> new LinkedHashMap<>());
            channels.get(channel.getType()).get(channel.getGroupId()).put(channel.getId(), channel);
            layoutsChannelIds.add(channel.getId());
        }
        // Numbers depend on the freshly loaded channels, so they are reassigned after every
        // reload.
        assignChannelNumbers();
    }

    /**
     * Deletes, from memory and the database, each layout channel whose source channel the source
     * manager no longer returns.
     */
    public void updateChannels() {
        // Removals are collected first and applied after the loops, because removeChannel edits
        // the maps being iterated.
        ArrayList<LayoutChannel> toRemove = new ArrayList<>();
        for (Category.Type type : Category.Type.values()) {
            for (LinkedHashMap<Integer, LayoutChannel> layoutChannels : channels.get(type).values()) {
                for (LayoutChannel layoutChannel : layoutChannels.values()) {
                    if (IPTVBoss.getSourceManager().getChannel(layoutChannel) == null) {
                        toRemove.add(layoutChannel);
                    }
                }
            }
        }
        for (LayoutChannel layoutChannel : toRemove) {
            removeChannel(layoutChannel);
        }
    }

    /**
     * Drops, from each group's new-channel categories, any category whose source is gone or whose
     * source no longer lists it. The check relies on Category equality.
     */
    public void updateNewCategories() {
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, (k) -> new ArrayList<>());
            for (LayoutGroup group : groups.get(type)) {
                List<Category> categoriesToRemove = new ArrayList<>();
                for (Category category : group.getNewChannelCategories()) {
                    if (IPTVBoss.getSourceManager().getSource(category.getSourceId()) != null) {
                        if (!IPTVBoss.getSourceManager().getSource(category.getSourceId())
                                .getCategories().contains(category))
                            categoriesToRemove.add(category);
                    } else {
                        categoriesToRemove.add(category);
                    }
                }
                // Removal happens after the scan, so the list is not changed while it is being
                // iterated.
                group.getNewChannelCategories().removeAll(categoriesToRemove);
            }
        }
    }

    public void updateEpgLayout(EpgSections section, ArrayList<EpgComponent> components) {
        this.epgLayout.put(section, components);
    }

    /**
     * Removes groups that would output nothing, along with their database rows.
     */
    public void removeEmptyLayoutGroups() {
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, (k) -> new ArrayList<>());
            ArrayList<LayoutGroup> groupsToRemove = new ArrayList<>();
            for (LayoutGroup group : groups.get(type)) {
                // A linked group is kept only while the linked layout still exists, it still has
                // the linked group, and that group still has channels.
                if (group instanceof LinkedLayoutGroup) {
                    Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId());
                    LayoutGroup linkedGroup = (linkedLayout == null) ? null : linkedLayout.getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    if (linkedGroup == null || linkedLayout.getChannels(SelectionType.CATEGORY, linkedGroup.getGroupId(), linkedGroup.getType()).isEmpty()) {
                        groupsToRemove.add(group);
                    }
                } else {
                    if (getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()).isEmpty()) {
                        groupsToRemove.add(group);
                    }
                }
            }
            // Applied after the scan because removeGroup edits the list being iterated.
            for (LayoutGroup group : groupsToRemove) {
                removeGroup(group);
            }
        }
    }

    /**
     * Ensures the per-layout group table has the autoadvancedepg and epgid columns before reading,
     * so the read can fill those fields.
     */
    public void loadGroups() {
        IPTVBoss.getDatabase().updateTable("LAYOUTGROUPS" + this.layoutId, "autoadvancedepg", "BOOLEAN", "");
        IPTVBoss.getDatabase().updateTable("LAYOUTGROUPS" + this.layoutId, "epgid", "VARCHAR", "");
        // Replaces the map wholesale. Types missing from the result are created on demand by the
        // computeIfAbsent calls elsewhere.
        groups = IPTVBoss.getDatabase().getLayoutGroups(this);
    }

    /**
     * Filters on each group's own type across all lists, not on the map key it is stored under.
     */
    public ArrayList<LayoutGroup> getLayoutGroups(Category.Type type) {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        for (ArrayList<LayoutGroup> layoutGroupList : this.groups.values()) {
            for (LayoutGroup layoutGroup : layoutGroupList) {
                if (type.equals(layoutGroup.getType())) {
                    groups.add(layoutGroup);
                }
            }
        }
        return groups;
    }

    public ArrayList<LayoutGroup> getLayoutGroups() {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        for (ArrayList<LayoutGroup> layoutGroupList : this.groups.values()) {
            groups.addAll(layoutGroupList);
        }
        return groups;
    }

    /**
     * Linear search over all types. Returns the first group with that id, or null.
     */
    public LayoutGroup getLayoutGroup(int groupId) {
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, (k) -> new ArrayList<>());
            for (LayoutGroup group : groups.get(type)) {
                if (group.getGroupId() == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive name match within one type. Returns the first match or null.
     */
    public LayoutGroup getLayoutGroupByName(String name, Category.Type type) {
        groups.computeIfAbsent(type, (k) -> new ArrayList<>());
        for (LayoutGroup group : groups.get(type)) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }


    public ArrayList<LayoutChannel> getChannels(SelectionType type, LayoutGroup group) {
        return getChannels(type, group.getGroupId(), group.getType());
    }

    /**
     * Returns new tag objects, so edits by the caller do not reach the stored tags.
     */
    public ArrayList<M3uOutputTag> getM3uOutputTags() {
        ArrayList<M3uOutputTag> copy = new ArrayList<>();
        for (M3uOutputTag tag : m3uOutputTags) {
            copy.add(new M3uOutputTag(tag));
        }
        return copy;
    }

    /**
     * A null list leaves the layout with no tags.
     */
    public void setM3uOutputTags(ArrayList<M3uOutputTag> m3uOutputTags) {
        this.m3uOutputTags = new ArrayList<>();
        if (m3uOutputTags == null) {
            return;
        }
        for (M3uOutputTag tag : m3uOutputTags) {
            if (tag != null) {
                this.m3uOutputTags.add(new M3uOutputTag(tag));
            }
        }
    }

    /**
     * TOTAL ignores groupId and categoryType and returns every channel. CATEGORY returns an empty
     * list when the type or group is missing, without creating entries. The list is new, but the
     * channels in it are the live objects.
     */
    public ArrayList<LayoutChannel> getChannels(SelectionType type, int groupId, Category.Type categoryType) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        switch (type) {
            case TOTAL:
                for (Category.Type catType : channels.keySet()) {
                    for (int groupIdKey : channels.get(catType).keySet()) {
                        toReturn.addAll(channels.get(catType).get(groupIdKey).values());
                    }
                }
                break;
            case CATEGORY:
                if (channels.get(categoryType) != null && channels.get(categoryType).get(groupId) != null) {
                    toReturn.addAll(channels.get(categoryType).get(groupId).values());
                }
                break;
        }
        return toReturn;
    }

    /**
     * Unlike getChannels, this creates any missing maps and returns the live group map, so puts
     * into it change the layout.
     */
    public LinkedHashMap<Integer, LayoutChannel> getHashMapChannels(Category.Type type, int groupId) {
        channels.computeIfAbsent(type, (k) -> new HashMap<>());
        channels.get(type).computeIfAbsent(groupId, (k) -> new LinkedHashMap<>());
        return channels.get(type).get(groupId);
    }

    /**
     * For example, with a single user overall, that user is returned even if enabledUsers is
     * empty. With several users, each stored id is resolved and unknown ids are skipped.
     */
    public ArrayList<User> getEnabledUsers() {
        ArrayList<User> users = new ArrayList<>();
        ArrayList<User> dbUsers = IPTVBoss.getSourceManager().getUsers();
        if (dbUsers.size() == 1) {
            users.addAll(dbUsers);
        } else {
            for (int userId : enabledUsers) {
                User user = IPTVBoss.getSourceManager().getUser(userId);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    public void removedEnabledUser(int userId) {
        // The cast selects remove(Object), so userId 3 removes the value 3 rather than the element
        // at index 3. Only the first occurrence is removed.
        enabledUsers.remove((Integer) userId);
    }

    public void addEnabledUser(int userId) {
        // No duplicate check, so adding the same id twice stores it twice.
        enabledUsers.add(userId);
    }

    public ArrayList<Integer> getEnabledUsersArray() {
        // Returns the live list, so changes by callers alter this layout.
        return enabledUsers;
    }

    public boolean isUploadRawEPG() {
        return uploadRawEPG;
    }

    public void setUploadRawEPG(boolean uploadRawEPG) {
        this.uploadRawEPG = uploadRawEPG;
    }

    public boolean isUploadZippedEPG() {
        return uploadZippedEPG;
    }

    public void setUploadZippedEPG(boolean uploadZippedEPG) {
        this.uploadZippedEPG = uploadZippedEPG;
    }

    public String getM3uFileName() {
        return m3uFileName;
    }

    public void setM3uFileName(String m3uFileName) {
        this.m3uFileName = m3uFileName;
    }

    public boolean isPreferGzippedEpgInM3u() {
        return preferGzippedEpgInM3u;
    }

    public void setPreferGzippedEpgInM3u(boolean preferGzippedEpgInM3u) {
        this.preferGzippedEpgInM3u = preferGzippedEpgInM3u;
    }

    public String getEpgFileName() {
        return epgFileName;
    }

    public void setEpgFileName(String epgFileName) {
        this.epgFileName = epgFileName;
    }

    public String getTinyURLM3ULink() {
        return tinyURLM3ULink;
    }

    public void setTinyURLM3ULink(String tinyURLM3ULink) {
        // Null or empty input is ignored, so these short links can only be emptied by
        // clearCloudLinks.
        if (tinyURLM3ULink != null && !tinyURLM3ULink.isEmpty()) this.tinyURLM3ULink = tinyURLM3ULink;
    }

    public String getTinyURLEPGLink() {
        return tinyURLEPGLink;
    }

    public void setTinyURLEPGLink(String tinyURLEPGLink) {
        if (tinyURLEPGLink != null && !tinyURLEPGLink.isEmpty()) this.tinyURLEPGLink = tinyURLEPGLink;
    }

    public String getTinyURLEPGGZLink() {
        return tinyURLEPGGZLink;
    }

    public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
        if (tinyURLEPGGZLink != null && !tinyURLEPGGZLink.isEmpty()) this.tinyURLEPGGZLink = tinyURLEPGGZLink;
    }

    public String getCloudFolder() {
        return cloudFolder;
    }

    public void setCloudFolder(String cloudFolder) {
        this.cloudFolder = cloudFolder;
    }

    public String getM3ULink() {
        return M3ULink;
    }

    public void setM3ULink(String m3ULink) {
        M3ULink = m3ULink;
    }

    public String getEPGLink() {
        return EPGLink;
    }

    public void setEPGLink(String EPGLink) {
        this.EPGLink = EPGLink;
    }

    public String getEPGGZLink() {
        return EPGGZLink;
    }

    public void setEPGGZLink(String EPGGZLink) {
        this.EPGGZLink = EPGGZLink;
    }

    /**
     * Resets all six link fields, including the three short links that their setters will not
     * blank.
     */
    public void clearCloudLinks() {
        M3ULink = "";
        tinyURLM3ULink = "";
        EPGLink = "";
        tinyURLEPGLink = "";
        EPGGZLink = "";
        tinyURLEPGGZLink = "";
    }

    public boolean isCloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public void setCloudSyncEnabled(boolean cloudSyncEnabled) {
        this.cloudSyncEnabled = cloudSyncEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /**
     * Read from the database on every call, not cached.
     */
    public ArrayList<Source> getSources() {
        return IPTVBoss.getDatabase().getLayoutSources(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Enabled layouts sort before disabled ones. Within the same state, layouts sort by ascending
     * order, e.g. orders 2 and 5 give -3.
     */
    @Override
    public int compareTo(Layout o) {
        if (this.isEnabled() == o.isEnabled()) {
            return this.getOrder() - o.getOrder();
        } else {
            // With this enabled and o disabled, false.compareTo(true) is negative, so this sorts
            // first.
            Boolean enabledState = this.isEnabled();
            Boolean otherEnabledState = o.isEnabled();
            return otherEnabledState.compareTo(enabledState);
        }
    }

    /**
     * While the custom flag is off, the default folder is returned even if outputDirectory holds
     * another path.
     */
    public String getOutputDirectory() {
        return (useCustomOutputDirectory) ? outputDirectory : IPTVBoss.getMainFolder() + "output";
    }

    public void setOutputDirectory(String text) {
        this.outputDirectory = text;
    }

    public void setUseCustomOutputDirectory(boolean selected) {
        this.useCustomOutputDirectory = selected;
    }

    public boolean isUseCustomOutputDirectory() {
        return useCustomOutputDirectory;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public boolean isOutputLayoutEpg() {
        return outputLayoutEpg;
    }

    public void setOutputLayoutEpg(boolean outputLayoutEpg) {
        this.outputLayoutEpg = outputLayoutEpg;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Layout) {
            Layout other = (Layout) obj;
            return getLayoutId() == other.getLayoutId();
        }
        return false;
    }

    /**
     * Example: with starting number 100, channel A with custom 101 and plain channels B and C in
     * that order, A is pinned to 101, B gets 100, then 101 is skipped and C gets 102. Disabled
     * channels are not renumbered and keep their previous value.
     */
    public void assignChannelNumbers() {
        int count = startingChannelNumber;
        customChannelNumbers.clear();
        ArrayList<LayoutChannel> layoutChannels = new ArrayList<>();
        ArrayList<LayoutGroup> groups = getLayoutGroups();
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            ArrayList<LayoutChannel> groupChannels;
            // A linked group takes its channels from the other layout's group, so the numbers of
            // those shared channel objects are set here too.
            if (group instanceof LinkedLayoutGroup) {
                Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId());
                groupChannels = (linkedLayout == null) ? new ArrayList<>() : linkedLayout.getChannels(SelectionType.CATEGORY, ((LinkedLayoutGroup) group).getLinkedGroupId(), group.getType());
            } else {
                groupChannels = getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
            }
            // Numbering follows group order first, then channel order inside each group.
            groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            layoutChannels.addAll(groupChannels);
        }
        // All custom numbers are pinned before any automatic number is given, so automatic
        // numbering can skip them wherever they appear.
        for (LayoutChannel channel : layoutChannels) {
            if (channel.isEnabled()) {
                if (channel.getCustomChannelNumber() != -1) {
                    customChannelNumbers.put(channel.getCustomChannelNumber(), channel);
                    channel.setChannelNumber(channel.getCustomChannelNumber());
                }
            }
        }
        for (LayoutChannel channel : layoutChannels) {
            if (channel.isEnabled()) {
                if (channel.getCustomChannelNumber() == -1) {
                    // Skips each number already pinned by a custom channel.
                    while (getCustomChannelNumbers().get(count) != null) {
                        count++;
                    }
                    channel.setChannelNumber(count);
                    count++;
                }
            }
        }
    }

    public HashMap<Integer, LayoutChannel> getCustomChannelNumbers() {
        return customChannelNumbers;
    }

    public int getStartingChannelNumber() {
        return startingChannelNumber;
    }

    public void setStartingChannelNumber(int startingChannelNumber) {
        this.startingChannelNumber = startingChannelNumber;
    }

    public ArrayList<Integer> getNewSourceCategories() {
        return newSourceCategories;
    }

    public void setNewSourceCategories(ArrayList<Integer> newSourceCategories) {
        this.newSourceCategories = newSourceCategories;
    }

    /**
     * Scans upward from the last id used for the first id not yet handed out, and records it.
     * Example: with last 1 and ids [1, 2] taken, it returns 3.
     */
    public int getNextLayoutGroupId() {
        for (int i = lastLayoutGroupIdUsed; i < Integer.MAX_VALUE; i++) {
            if (!layoutsGroupIds.contains(i)) {
                lastLayoutGroupIdUsed = i;
                break;
            }
        }
        layoutsGroupIds.add(lastLayoutGroupIdUsed);
        return lastLayoutGroupIdUsed;
    }

    /**
     * Reserves the id in the set before returning it, so two callers cannot get the same id.
     * Throws when no id below Integer.MAX_VALUE is free.
     */
    synchronized public int getNextLayoutChannelId() {
        for (int i = lastLayoutChannelIdUsed; i < Integer.MAX_VALUE; i++) {
            if (!layoutsChannelIds.contains(i)) {
                lastLayoutChannelIdUsed = i;
                layoutsChannelIds.add(i);
                return i;
            }
        }
        throw new IllegalStateException("No available layout-channel ID remains for layout " + layoutId);
    }

    /**
     * The channel's type and group maps must exist. The in-memory entry is removed first, then the
     * database row.
     */
    public void removeChannel(LayoutChannel channel) {
        channels.get(channel.getType()).get(channel.getGroupId()).remove(channel.getId());
        IPTVBoss.getDatabase().removeLayoutChannel(channel);
    }

    /**
     * Inserts into the database first and touches memory only after the insert succeeds. On an id
     * conflict it asks the database for the next free id, adds one if that equals the failed id,
     * reserves it and retries. At most four inserts are tried before the conflict is rethrown.
     */
    synchronized public void addNewChannel(LayoutChannel channel) {
        Database database = IPTVBoss.getDatabase();
        int attempt = 0;
        while (true) {
            try {
                database.addNewLayoutChannel(channel);
                layoutsChannelIds.add(channel.getId());
                // LinkedHashMap satisfies the outer map's HashMap value type. This branch only
                // matters for a layout built by the full constructor before loadChannels.
                channels.computeIfAbsent(channel.getType(), (k) -> new LinkedHashMap<>());
                channels.get(channel.getType()).computeIfAbsent(channel.getGroupId(), (k) -> new LinkedHashMap<>());
                channels.get(channel.getType()).get(channel.getGroupId()).put(channel.getId(), channel);
                return;
            } catch (Database.LayoutChannelIdConflictException conflict) {
                if (attempt >= 3) {
                    throw conflict;
                }
                int previousId = channel.getId();
                int replacementId = database.findNextLayoutChannelId(layoutId);
                // Bumping past an unchanged id avoids retrying the same failing value. At
                // Integer.MAX_VALUE no higher id exists, so it stops.
                if (replacementId == previousId) {
                    if (replacementId == Integer.MAX_VALUE) {
                        throw new IllegalStateException(
                                "No available layout-channel ID remains for layout " + layoutId, conflict);
                    }
                    replacementId++;
                }
                channel.setId(replacementId);
                layoutsChannelIds.add(replacementId);
                // The logger may be absent, so the recovery is logged only when one exists.
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Recovered layout-channel ID collision | layout=" + layoutId
                            + " | oldId=" + previousId + " | newId=" + replacementId, LogLevel.INFO);
                }
                attempt++;
            }
        }
    }

    /**
     * Needs a list for the group's type, which exists for LIVE, VOD and SERIES after construction
     * or after any computeIfAbsent for that type.
     */
    public void addNewLayoutGroup(LayoutGroup group) {
        groups.get(group.getType()).add(group);
        IPTVBoss.getDatabase().addNewLayoutGroup(group);
    }

    public void removeGroup(LayoutGroup group) {
        // Each channel is deleted from memory and the database before the group itself is removed.
        for (LayoutChannel channel : getChannels(SelectionType.CATEGORY, group)) {
            removeChannel(channel);
        }
        groups.get(group.getType()).remove(group);
        IPTVBoss.getDatabase().removeLayoutGroup(group);
    }

    /**
     * Puts or replaces the channel under its type and group, creating maps as needed, then writes
     * the update to the database.
     */
    public void updateChannel(LayoutChannel chan) {
        getHashMapChannels(chan.getType(), chan.getGroupId()).put(chan.getId(), chan);
        IPTVBoss.getDatabase().updateLayoutChannel(chan);
    }

    public ArrayList<Integer> getLayoutGroupIds() {
        return layoutsGroupIds;
    }

    public boolean isM3UEnabled() {
        return M3UEnabled;
    }

    public void setM3UEnabled(boolean m3UEnabled) {
        M3UEnabled = m3UEnabled;
    }

    public boolean isXCEnabled() {
        return XCEnabled;
    }

    public void setXCEnabled(boolean XCEnabled) {
        this.XCEnabled = XCEnabled;
    }

    /**
     * A layout channel matches when its channel key, source id and category id string all equal
     * the given values. The search covers only channels stored under this layout's own group ids.
     */
    public ArrayList<LayoutChannel> getMatchingLayoutChannels(Channel channel, String conversionCategory) {
        ArrayList<LayoutChannel> layoutChannels = new ArrayList<>();
        for (LayoutGroup layoutGroup : this.getLayoutGroups()) {
            for (LayoutChannel layoutChannel : this.getChannels(SelectionType.CATEGORY, layoutGroup)) {
                if (layoutChannel.getChannelKey().equals(channel.getChannelKey())) {
                    if (layoutChannel.getSourceId() == channel.getSourceId()) {
                        if (layoutChannel.getCategoryId().equals(conversionCategory)) {
                            layoutChannels.add(layoutChannel);
                        }
                    }
                }
            }
        }
        return layoutChannels;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    public void setDaysToKeep(int daysToKeep) {
        this.daysToKeep = daysToKeep;
    }

    public boolean isCleanupEmptyGroupsOnSync() {
        return cleanupEmptyGroupsOnSync;
    }

    public void setCleanupEmptyGroupsOnSync(boolean cleanupEmptyGroupsOnSync) {
        this.cleanupEmptyGroupsOnSync = cleanupEmptyGroupsOnSync;
    }

    public synchronized long getLastOutputAttemptAt() {
        return lastOutputAttemptAt;
    }

    public synchronized long getLastOutputSuccessAt() {
        return lastOutputSuccessAt;
    }

    /**
     * Null or blank is reported as "never", matching the initial value.
     */
    public synchronized String getLastOutputStatus() {
        return lastOutputStatus == null || lastOutputStatus.isBlank() ? "never" : lastOutputStatus;
    }

    public synchronized String getLastOutputTypes() {
        return lastOutputTypes == null ? "" : lastOutputTypes;
    }

    public synchronized String getLastOutputError() {
        return lastOutputError == null ? "" : lastOutputError;
    }

    /**
     * Negative timestamps are clamped to 0, a blank status becomes "never", and null text becomes
     * empty. Nothing is written to the database here.
     */
    public synchronized void setOutputMetadata(long attemptAt, long successAt, String status, String types,
            String error) {
        this.lastOutputAttemptAt = Math.max(0, attemptAt);
        this.lastOutputSuccessAt = Math.max(0, successAt);
        this.lastOutputStatus = status == null || status.isBlank() ? "never" : status;
        this.lastOutputTypes = types == null ? "" : types;
        this.lastOutputError = error == null ? "" : error;
    }

    /**
     * Marks the output as running and clears the last error. The database write runs after the
     * lock is released and is skipped when no database is available.
     */
    public void recordOutputAttempt(String outputType) {
        synchronized (this) {
            this.lastOutputAttemptAt = System.currentTimeMillis();
            this.lastOutputStatus = "running";
            this.lastOutputTypes = outputType == null ? "" : outputType;
            this.lastOutputError = "";
        }
        if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().updateLayoutOutputStatus(this);
        }
    }

    /**
     * Success sets the success time and clears the error. Failure keeps the previous success time
     * and uses a default message when error is null. A blank output type keeps the previously
     * recorded type, and the attempt time is never changed here.
     */
    public void recordOutputResult(String outputType, boolean success, String error) {
        synchronized (this) {
            if (success) {
                this.lastOutputSuccessAt = System.currentTimeMillis();
                this.lastOutputStatus = "success";
                this.lastOutputError = "";
            } else {
                this.lastOutputStatus = "failed";
                this.lastOutputError = error == null ? "Output failed." : error;
            }
            if (outputType != null && !outputType.isBlank()) {
                this.lastOutputTypes = outputType;
            }
        }
        if (IPTVBoss.getDatabase() != null) {
            IPTVBoss.getDatabase().updateLayoutOutputStatus(this);
        }
    }

    /**
     * Returns the stored list itself, so edits change this layout. Returns null for a section that
     * was never set.
     */
    public ArrayList<EpgComponent> getComponents(EpgSections section) {
        return epgLayout.get(section);
    }

    public boolean isEpgOverride() {
        return epgOverride;
    }

    public void setEpgOverride(boolean b) {
        this.epgOverride = b;
    }

    /**
     * Changing the id also changes equality and the group table name that loadGroups uses.
     */
    public void setLayoutId(int newLayoutId) {
        this.layoutId = newLayoutId;
    }
}

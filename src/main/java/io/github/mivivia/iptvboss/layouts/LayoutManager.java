/*
 * Keeps the in-memory list of layouts sorted and in step with the database, and turns imports of
 * source categories, channels and other layouts' groups into pending add events. The add paths
 * work out order numbers up front: reserveGroupOrders and reserveChannelOrders shift existing
 * items down and save them right away, while the returned events carry the new items' orders, so
 * the events are meant to be fired after the call and in list order. Groups are matched by name
 * and type so repeated imports reuse a group, and a per-call map catches repeats among groups not
 * yet created. groupsDroppedIn counts the groups added across calls until resetGroupsDroppedIn.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.channel.AddLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.AddLayoutGroupEvent;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;

/**
 * Holds the layouts in memory and builds the changes made to them. The add* methods only build the events;
 * the caller fires them (through a LayoutBatchEvent) so that every import can be undone.
 */
public class LayoutManager {

    /**
     * Kept sorted by Layout's natural order through addLayout; getLayouts hands out this live
     * list, so a caller that adds to it directly skips the sort.
     */
    private final ArrayList<Layout> layouts = new ArrayList<>();
    /**
     * Rises whenever an add method builds a group event, even if the caller never fires that
     * event.
     */
    private int groupsDroppedIn = 0;

    public ArrayList<Layout> getLayouts() {
        return layouts;
    }

    public Layout getLayout(int layoutId) {
        // Linear scan; null when no layout has the id.
        for (Layout layout : layouts) {
            if (layout.getLayoutId() == layoutId) {
                return layout;
            }
        }
        return null;
    }

    public Layout getLayout(LayoutChannel channel) {
        return channel == null ? null : getLayout(channel.getLayoutId());
    }

    public LayoutGroup getLayoutGroup(LayoutChannel channel) {
        Layout layout = getLayout(channel);
        return layout == null ? null : layout.getLayoutGroup(channel.getGroupId());
    }

    public void addLayout(Layout layout) {
        layouts.add(layout);
        Collections.sort(layouts);
    }

    public int getNextLayoutId() {
        // Starts at 1 and goes one past the highest id, so ids 1, 4 and 2 give 5; ids freed by
        // removed layouts are not reused.
        int next = 1;
        for (Layout layout : layouts) {
            next = Math.max(next, layout.getLayoutId() + 1);
        }
        return next;
    }

    public void addNewLayout(Layout layout) {
        // The new layout goes last: its order is the number of layouts already held, e.g. three
        // layouts give order 3.
        layout.setOrder(layouts.size());
        // A layout with no enabled users gets every user of the source manager enabled.
        if (layout.getEnabledUsersArray().isEmpty()) {
            IPTVBoss.getSourceManager().getUsers().forEach(user -> layout.addEnabledUser(user.getUserNumber()));
        }
        // The layout row and its tables are saved before the layout joins the sorted list and the
        // views are refreshed.
        IPTVBoss.getDatabase().addNewLayout(layout);
        IPTVBoss.getDatabase().ensureLayoutTables(layout);
        addLayout(layout);
        IPTVBoss.getMainLogger().write("Created Layout " + layout.getName(), LogLevel.INFO);
        updateLayoutViews(layout);
    }

    /** Makes a new layout named name with the settings, groups and channels of layout. */
    public void copyLayout(String name, Layout layout) {
        // Takes the layout as stored in the database rather than the in-memory one; when that
        // returns null nothing is copied.
        Layout copy = IPTVBoss.getDatabase().getLayout(layout.getLayoutId());
        if (copy == null) {
            return;
        }
        // The copy gets a fresh id and file names from the new name, e.g. News gives News.m3u and
        // News.xml, and loses the original's cloud links and output metadata.
        copy.setLayoutId(getNextLayoutId());
        copy.setName(name);
        copy.setM3uFileName(name + ".m3u");
        copy.setEpgFileName(name + ".xml");
        copy.clearCloudLinks();
        copy.setOutputMetadata(0, 0, "never", "", "");
        // Must run before the groups and channels below are saved, since they are stored under the
        // copy's id and addNewLayout is what creates its tables.
        addNewLayout(copy);
        IPTVBoss.getDatabase().getXcPasswords().refresh(); // the copy's XC users get their logins for it
        // The database returns groups in lists, flattened here; each group is given the copy's id
        // and saved as a new row.
        for (LayoutGroup group : IPTVBoss.getDatabase().getLayoutGroups(layout).values().stream().flatMap(List::stream).toList()) {
            group.setLayoutId(copy.getLayoutId());
            IPTVBoss.getDatabase().addNewLayoutGroup(group);
        }
        for (LayoutChannel channel : IPTVBoss.getDatabase().getLayoutChannels(layout)) {
            channel.setLayoutId(copy.getLayoutId());
            IPTVBoss.getDatabase().addNewLayoutChannel(channel);
        }
        // The copy loads its groups and channels only after every row has been saved under its id.
        copy.loadGroups();
        copy.loadChannels();
        IPTVBoss.getMainLogger().write("Copied Layout " + layout.getName() + " to " + name, LogLevel.INFO);
        updateLayoutViews(copy);
    }

    public void removeLayout(Layout layout) {
        // Before deleting, every other layout drops its linked groups that point at this layout,
        // so no link is left to a template that no longer exists.
        for (Layout other : layouts) {
            if (other.getLayoutId() == layout.getLayoutId()) {
                continue;
            }
            for (LayoutGroup group : other.getLayoutGroups()) {
                if (group instanceof LinkedLayoutGroup linked && linked.getLinkedLayoutId() == layout.getLayoutId()) {
                    other.removeGroup(group);
                }
            }
        }
        IPTVBoss.getDatabase().removeLayout(layout);
        layouts.remove(layout);
        IPTVBoss.getMainLogger().write("Removed Layout " + layout.getName(), LogLevel.INFO);
        // The editor refresh is queued on the JavaFX thread and only when the GUI and that pane
        // exist.
        if (IPTVBoss.isUsingGUI() && IPTVBoss.getLayoutsEditorPane() != null) {
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateLayoutList());
        }
    }

    private void updateLayoutViews(Layout layout) {
        if (!IPTVBoss.isUsingGUI()) {
            return;
        }
        // Queued on the JavaFX thread; the layouts list view is given only this one layout, while
        // the editor reloads its whole list.
        Platform.runLater(() -> {
            if (IPTVBoss.getLayoutsGUIPane() != null) {
                IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(new ArrayList<>(List.of(layout)));
            }
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            }
        });
    }

    /** Drops the channels whose source channel is gone and renumbers every layout. */
    public void updateLayouts() {
        // Loops over a snapshot of the list; for each layout, channels are updated first, then new
        // categories, then numbering, so the numbers cover the final channel set.
        for (Layout layout : new ArrayList<>(layouts)) {
            layout.updateChannels();
            layout.updateNewCategories();
            layout.assignChannelNumbers();
        }
    }

    /**
     * Moves layout channels of one source channel from oldCategoryId to newCategoryId in every
     * layout; a channel matches only when source id, type, key and old category all agree, and
     * each match is saved through layout.updateChannel.
     */
    public void updateLayoutChannels(String channelKey, String oldCategoryId, String newCategoryId, Category.Type type, int sourceId) {
        for (Layout layout : layouts) {
            for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, -1, type)) {
                if (channel.getSourceId() == sourceId && channel.getType() == type
                        && channel.getChannelKey().equals(channelKey) && oldCategoryId.equals(channel.getCategoryId())) {
                    channel.setCategoryId(newCategoryId);
                    layout.updateChannel(channel);
                }
            }
        }
    }

    public void removeEmptyLayoutGroups() {
        for (Layout layout : layouts) {
            layout.removeEmptyLayoutGroups();
        }
    }

    /**
     * Unlike removeEmptyLayoutGroups, touches only layouts whose cleanup-on-sync flag is set.
     */
    public void cleanupEmptyLayoutGroupsOnSync() {
        for (Layout layout : layouts) {
            if (layout.isCleanupEmptyGroupsOnSync()) {
                IPTVBoss.getMainLogger().write("Removing empty groups from Layout " + layout.getName(), LogLevel.VERBOSE);
                layout.removeEmptyLayoutGroups();
            }
        }
    }

    /** True when a linked group in some layout uses this group as its template. */
    public boolean isTemplateItem(LayoutGroup group) {
        return !getLinkedLayoutGroups(group).isEmpty();
    }

    public ArrayList<LayoutGroup> getLinkedLayoutGroups(LayoutGroup group) {
        ArrayList<LayoutGroup> linkedGroups = new ArrayList<>();
        // A linked group cannot serve as a template, so it and null both give an empty list.
        if (group == null || group instanceof LinkedLayoutGroup) {
            return linkedGroups;
        }
        for (Layout layout : layouts) {
            for (LayoutGroup candidate : layout.getLayoutGroups()) {
                // A candidate counts only when both its linked layout id and its linked group id
                // name this group.
                if (candidate instanceof LinkedLayoutGroup linked && linked.getLinkedLayoutId() == group.getLayoutId()
                        && linked.getLinkedGroupId() == group.getGroupId()) {
                    linkedGroups.add(candidate);
                }
            }
        }
        return linkedGroups;
    }

    public int getGroupsDroppedIn() {
        return groupsDroppedIn;
    }

    public void resetGroupsDroppedIn() {
        groupsDroppedIn = 0;
    }

    public ArrayList<IPTVBossEvent> addSourceToLayout(Source source, Layout layout, boolean linkNewChannels, boolean dontAllowCopies,
                                                      int index, boolean alphabetizeGroups, boolean alphabetize) {
        ArrayList<Category> categories = new ArrayList<>();
        // Only the source's included categories are imported.
        for (Category category : source.getCategories()) {
            if (category.isIncluded()) {
                categories.add(category);
            }
        }
        // With linking on, the source id is added once to the layout's new-source list and the
        // layout is saved; a null list is left alone.
        if (linkNewChannels && layout.getNewSourceCategories() != null && !layout.getNewSourceCategories().contains(source.getSourceId())) {
            layout.getNewSourceCategories().add(source.getSourceId());
            IPTVBoss.getDatabase().updateLayout(layout);
        }
        return addGroupsToLayout(categories, layout, linkNewChannels, dontAllowCopies, index, alphabetizeGroups, alphabetize);
    }

    /** One group per category (an existing group of the same name is reused), filled with the category's channels. */
    public ArrayList<IPTVBossEvent> addGroupsToLayout(List<Category> categories, Layout layout, boolean linkNewChannels,
                                                      boolean dontAllowCopies, int index, boolean alphabetizeGroups, boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        if (layout == null || categories == null || categories.isEmpty()) {
            return events;
        }
        // Sorts a copy, leaving the caller's list untouched.
        ArrayList<Category> sorted = new ArrayList<>(categories);
        sorted.sort(alphabetizeGroups ? Comparator.naturalOrder() : Category.M3UCategoryOrderComparator);
        // Only the type of the first category after sorting gets the drop position; categories of
        // other types are placed after the existing groups of their own type.
        Category.Type dropType = sorted.getFirst().getType();
        // Counts the categories of that type that need a new group, so that many slots are
        // reserved: dropping Sports and News where News already exists reserves one slot.
        long newOfDropType = sorted.stream().filter(category -> category.getType() == dropType
                && ownGroupByName(layout, category.getName(), dropType) == null).count();
        // A negative index means no drop position, so every new group goes after the existing
        // ones.
        int dropOrder = index < 0 ? -1 : reserveGroupOrders(layout, dropType, (int) newOfDropType, index);
        HashMap<String, Integer> created = new HashMap<>();
        for (Category category : sorted) {
            Source source = IPTVBoss.getSourceManager().getSource(category.getSourceId());
            if (source == null) {
                continue;
            }
            ArrayList<Channel> channels = source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType());
            LayoutGroup existing = ownGroupByName(layout, category.getName(), category.getType());
            // An existing own group is reused; otherwise a group built earlier in this call for
            // the same type and name is, keyed as type:name, so two sources with the same category
            // name share one new group.
            Integer groupId = existing != null ? Integer.valueOf(existing.getGroupId()) : created.get(category.getType() + ":" + category.getName());
            if (groupId == null) {
                ArrayList<Category> linked = new ArrayList<>();
                if (linkNewChannels) {
                    linked.add(category);
                }
                // Reserved slots are handed out in turn to groups of the drop type; any other
                // group goes after the highest order plus the group events already pending.
                int order = dropOrder >= 0 && category.getType() == dropType ? dropOrder++ : nextGroupOrder(layout, category.getType(), events);
                AddLayoutGroupEvent groupEvent = new AddLayoutGroupEvent(category.getName(), layout, order, new ArrayList<>(),
                        new ArrayList<>(), -1, -1, linked, category.getType(), false, false, "");
                events.add(groupEvent);
                groupsDroppedIn++;
                // The channel events refer to the new group by the event's id, since the group
                // itself only exists once the event fires.
                groupId = groupEvent.getId();
                created.put(category.getType() + ":" + category.getName(), groupId);
            }
            // Channels are sorted per category and appended at the group's end (index -1), so
            // categories that share a group keep their channels in separate blocks.
            channels.sort(alphabetize ? Comparator.naturalOrder() : Category.M3UChannelOrderComparator);
            events.addAll(addChannelsToLayout(groupId, channels, layout, dontAllowCopies, -1, category.getType(), false));
        }
        return events;
    }

    public ArrayList<IPTVBossEvent> addChannelsToLayout(int groupId, List<Channel> channels, Layout layout, boolean dontAllowCopies,
                                                        int index, Category.Type type, boolean alphabetize) {
        ArrayList<Channel> toAdd = new ArrayList<>();
        // present starts as the keys already in the group; with dontAllowCopies, Set.add returns
        // false for any key seen before, so existing channels and repeats in the list are both
        // skipped: with 3:abc present, the list 3:abc, 3:xyz, 3:xyz adds one 3:xyz.
        Set<String> present = presentKeys(layout, groupId, type);
        for (Channel channel : channels) {
            if (channel != null && (!dontAllowCopies || present.add(key(channel.getSourceId(), channel.getChannelKey())))) {
                toAdd.add(channel);
            }
        }
        if (alphabetize) {
            Collections.sort(toAdd);
        }
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        // The first order comes from reserveChannelOrders and the rest follow consecutively in
        // list order.
        int order = reserveChannelOrders(layout, groupId, type, toAdd.size(), index);
        for (Channel channel : toAdd) {
            events.add(new AddLayoutChannelEvent(channel, layout, groupId, order++, type));
        }
        return events;
    }

    public ArrayList<IPTVBossEvent> addLayoutChannelsToLayout(int groupId, List<LayoutChannel> channels, Layout layout, boolean dontAllowCopies,
                                                              int index, Category.Type type, boolean alphabetize) {
        ArrayList<LayoutChannel> toAdd = new ArrayList<>();
        Set<String> present = presentKeys(layout, groupId, type);
        for (LayoutChannel channel : channels) {
            if (channel != null && (!dontAllowCopies || present.add(key(channel.getSourceId(), channel.getChannelKey())))) {
                toAdd.add(channel);
            }
        }
        // Unlike addChannelsToLayout, the list is always sorted: by natural order when alphabetize
        // is set, otherwise by the channels' existing layout order.
        toAdd.sort(alphabetize ? Comparator.naturalOrder() : LayoutGroup.LayoutChannelOrderComparator);
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int order = reserveChannelOrders(layout, groupId, type, toAdd.size(), index);
        for (LayoutChannel channel : toAdd) {
            events.add(new AddLayoutChannelEvent(channel, layout, groupId, order++, type));
        }
        return events;
    }

    public ArrayList<IPTVBossEvent> addLayoutToLayout(Layout source, Layout layout, boolean linked, boolean dontAllowCopies,
                                                      boolean alphabetizeGroups, boolean alphabetize) {
        // Linking a layout to itself returns no events; a plain copy into the same layout goes
        // ahead.
        if (source == null || layout == null || (linked && source.getLayoutId() == layout.getLayoutId())) {
            return new ArrayList<>();
        }
        return addLayoutGroupsToLayout(source.getLayoutGroups(), layout, linked, dontAllowCopies, alphabetizeGroups, alphabetize);
    }

    /** Copies the groups (with their channels) into layout, or adds linked groups that show them when linked is set. */
    public ArrayList<IPTVBossEvent> addLayoutGroupsToLayout(List<LayoutGroup> groups, Layout layout, boolean linked, boolean dontAllowCopies,
                                                            boolean alphabetizeGroups, boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        if (layout == null || groups == null) {
            return events;
        }
        ArrayList<LayoutGroup> sorted = new ArrayList<>(groups);
        sorted.sort(alphabetizeGroups ? Comparator.comparing(LayoutGroup::getName, String.CASE_INSENSITIVE_ORDER)
                : LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : sorted) {
            // A linked group is resolved to the group it points at, so copying or linking uses the
            // real template; if that layout or group is gone the group is skipped.
            LayoutGroup template = group;
            if (group instanceof LinkedLayoutGroup link) {
                Layout linkedLayout = getLayout(link.getLinkedLayoutId());
                template = linkedLayout == null ? null : linkedLayout.getLayoutGroup(link.getLinkedGroupId());
            }
            if (template == null) {
                continue;
            }
            Layout templateLayout = getLayout(template.getLayoutId());
            if (linked) {
                LayoutGroup linkTarget = template;
                // Linking skips a template from the target layout itself and, with
                // dontAllowCopies, a template this layout already links to.
                if (template.getLayoutId() == layout.getLayoutId() || (dontAllowCopies && layout.getLayoutGroups().stream()
                        .anyMatch(candidate -> candidate instanceof LinkedLayoutGroup link && link.getLinkedLayoutId() == linkTarget.getLayoutId()
                                && link.getLinkedGroupId() == linkTarget.getGroupId()))) {
                    continue;
                }
                // A linked group carries the template's layout and group ids and null new-channel
                // categories; it gets no channel events of its own.
                events.add(new AddLayoutGroupEvent(template.getName(), layout, nextGroupOrder(layout, template.getType(), events),
                        new ArrayList<>(), new ArrayList<>(), template.getLayoutId(), template.getGroupId(), null,
                        template.getType(), template.isAutoChannelEPG(), template.isAutoAdvanceEpg(), template.getEpgid()));
                groupsDroppedIn++;
                continue;
            }
            // A copy merges into an own group of the same name and type when there is one; a new
            // group takes the template's new-channel categories.
            LayoutGroup existing = ownGroupByName(layout, template.getName(), template.getType());
            int groupId;
            if (existing != null) {
                groupId = existing.getGroupId();
            } else {
                ArrayList<Category> categories = template.getNewChannelCategories() == null ? new ArrayList<>()
                        : new ArrayList<>(template.getNewChannelCategories());
                AddLayoutGroupEvent groupEvent = new AddLayoutGroupEvent(template.getName(), layout,
                        nextGroupOrder(layout, template.getType(), events), new ArrayList<>(), new ArrayList<>(), -1, -1,
                        categories, template.getType(), template.isAutoChannelEPG(), template.isAutoAdvanceEpg(), template.getEpgid());
                events.add(groupEvent);
                groupsDroppedIn++;
                groupId = groupEvent.getId();
            }
            // The template's channels go to the end of the group; when the template's layout is
            // not found, only the group event is made.
            if (templateLayout != null) {
                events.addAll(addLayoutChannelsToLayout(groupId, templateLayout.getChannels(SelectionType.CATEGORY, template),
                        layout, dontAllowCopies, -1, template.getType(), alphabetize));
            }
        }
        return events;
    }

    private int nextGroupOrder(Layout layout, Category.Type type, List<IPTVBossEvent> pending) {
        // Starts after the highest order among this type's groups and adds one for each pending
        // AddLayoutGroupEvent of any type: orders 0 to 4 with two pending group events give 7.
        int next = 0;
        for (LayoutGroup group : layout.getLayoutGroups(type)) {
            next = Math.max(next, group.getOrder() + 1);
        }
        return next + (int) pending.stream().filter(AddLayoutGroupEvent.class::isInstance).count();
    }

    /** A group of this layout (not a linked one) with the given name. */
    private static LayoutGroup ownGroupByName(Layout layout, String name, Category.Type type) {
        for (LayoutGroup group : layout.getLayoutGroups(type)) {
            // Names are compared exactly, case included, and linked groups never match.
            if (!(group instanceof LinkedLayoutGroup) && group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns the first order for count new groups dropped at index of the editor's group list (which lists the
     * groups by type, then order); the groups from there on move down to make room.
     */
    private int reserveGroupOrders(Layout layout, Category.Type type, int count, int index) {
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(type);
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        // before counts the groups of types that sort earlier, which turns the editor-wide index
        // into a position within this type.
        int before = 0;
        for (Category.Type other : Category.Type.values()) {
            if (other.compareTo(type) < 0) {
                before += layout.getLayoutGroups(other).size();
            }
        }
        // Clamped to between 0 and the group count: 5 groups of earlier types, index 7 and 4
        // groups of this type give position 2.
        int position = Math.max(0, Math.min(index - before, groups.size()));
        for (int i = 0; i < groups.size(); i++) {
            // Renumbers densely from 0 and leaves a gap of count at position: with count 2 and
            // position 2, orders become 0, 1, 4, 5 and the new groups take 2 and 3; only groups
            // whose order changed are saved.
            int order = i < position ? i : i + count;
            if (groups.get(i).getOrder() != order) {
                groups.get(i).setOrder(order);
                IPTVBoss.getDatabase().updateLayoutGroup(groups.get(i));
            }
        }
        return position;
    }

    /** Returns the first order for count new channels; with an index the channels from there on move down to make room. */
    private int reserveChannelOrders(Layout layout, int groupId, Category.Type type, int count, int index) {
        ArrayList<LayoutChannel> existing = layout.getChannels(SelectionType.CATEGORY, groupId, type);
        if (index < 0) {
            // Without an index, new channels follow the highest order; an empty group starts at 0
            // because max falls back to -1.
            return existing.stream().mapToInt(LayoutChannel::getOrder).max().orElse(-1) + 1;
        }
        existing.sort(LayoutGroup.LayoutChannelOrderComparator);
        int position = Math.min(index, existing.size());
        for (int i = 0; i < existing.size(); i++) {
            // Same gap scheme as for groups; renumbering also closes older gaps, and only changed
            // channels are saved through layout.updateChannel.
            int order = i < position ? i : i + count;
            if (existing.get(i).getOrder() != order) {
                existing.get(i).setOrder(order);
                layout.updateChannel(existing.get(i));
            }
        }
        return position;
    }

    private Set<String> presentKeys(Layout layout, int groupId, Category.Type type) {
        Set<String> keys = new HashSet<>();
        for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, groupId, type)) {
            keys.add(key(channel.getSourceId(), channel.getChannelKey()));
        }
        return keys;
    }

    private static String key(int sourceId, String channelKey) {
        // Source id and channel key together identify a channel, e.g. 3 and abc give 3:abc.
        return sourceId + ":" + channelKey;
    }
}

/*
 * Records the creation of a new layout group as an undoable event. The constructor captures every
 * setting, reserves a group id from the layout and takes an event number. fire() builds the group
 * and adds it to the layout, and undo() removes the instance that fire() built. Both hand over to
 * the shared updateGUI path so the editor's group list and selection are refreshed.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class AddLayoutGroupEvent extends LayoutGroupEvent{

    private final String name;
    private final int order;
    private final int id;
    private final Layout layout;
    private final int linkedLayoutId;
    private final int linkedGroupId;
    private final boolean autoEpg;
    private final boolean autoAdvancedEpg;
    private final String epgid;
    private final Category.Type type;
    private ArrayList<Category> categories = new ArrayList<>();

    public AddLayoutGroupEvent(String name, Layout layout, int order, ArrayList<LayoutGroup> currentSelection, ArrayList<LayoutChannel> currentChannelSelction, int linkedLayoutId, int linkedGroupId, ArrayList<Category> categories, Category.Type type, boolean autoEpg, boolean autoAdvancedEpg, String epgid) {
        this.name = name;
        this.order = order;
        this.layout = layout;
        this.returnToChannels = currentChannelSelction;
        this.returnToGroups = currentSelection;
        this.linkedLayoutId = linkedLayoutId;
        this.linkedGroupId = linkedGroupId;
        this.autoEpg = autoEpg;
        this.autoAdvancedEpg = autoAdvancedEpg;
        this.epgid = epgid;
        this.type = type;

        // The id is reserved once, at construction, so a fire() that follows an undo() rebuilds
        // the group under the same id instead of drawing a new one.
        this.id = layout.getNextLayoutGroupId();
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();

        // A null list keeps the empty list from the field initializer, so the group is never built
        // with null categories.
        if (categories != null) {
            this.categories = categories;
        }
    }
    public int getId() {
        return id;
    }

    @Override
    public void fire() {
        IPTVBoss.getMainLogger().write("     Creating Layout Group " + name, LogLevel.VERBOSE);
        // Only when both link ids are -1 is a plain group built; if either id differs, for example
        // (-1, 7), a LinkedLayoutGroup is built.
        if (linkedLayoutId == -1 && linkedGroupId == -1) {
            // Each fire() creates a new instance, and that instance is the one undo() later
            // removes.
            layoutGroup = new LayoutGroup(id, name, layout.getLayoutId(), order, true, categories, type, autoEpg, autoAdvancedEpg, epgid, false, List.of(), false, false, false, false, false, false);
        } else {
            layoutGroup = new LinkedLayoutGroup(id, name, layout.getLayoutId(), order, true, categories, type, autoEpg, autoAdvancedEpg, epgid, linkedLayoutId, linkedGroupId);
        }
        layout.addNewLayoutGroup(layoutGroup);
        IPTVBoss.getMainLogger().write("     Created Layout Group " + name, LogLevel.VERBOSE);
        updateGUI(false);
    }

    @Override
    public void undo() {
        layout.removeGroup(layoutGroup);
        updateGUI(true);
    }
}

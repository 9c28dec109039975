/*
 * A layout group that also stores the ids of another layout and of a group within it. It is built
 * like any LayoutGroup from the given fields, and the two link ids are plain mutable ints.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.sources.Category;

import java.util.ArrayList;

public class LinkedLayoutGroup extends LayoutGroup {
    private int linkedLayoutId;
    private int linkedGroupId;

    public LinkedLayoutGroup(int groupId,
                             String name,
                             int layoutId,
                             int order,
                             boolean enabled,
                             ArrayList<Category> m3uCategories,
                             Category.Type sourceType,
                             boolean addEpg,
                             boolean addAdvEpg,
                             String addEpgId,
                             int layLinkId,
                             int groupLinkId) {
        // The superclass gets a fixed false, a fresh empty list and six more false values for its
        // remaining parameters, so none of those can be set through this constructor.
        super(groupId, name, layoutId, order, enabled, m3uCategories, sourceType, addEpg, addAdvEpg, addEpgId, false, new ArrayList<>(),
                false, false, false, false, false, false);
        this.linkedLayoutId = layLinkId;
        this.linkedGroupId = groupLinkId;
    }

    public int getLinkedLayoutId() {
        return linkedLayoutId;
    }

    public void setLinkedLayoutId(int linkedLayoutId) {
        this.linkedLayoutId = linkedLayoutId;
    }

    public int getLinkedGroupId() {
        return linkedGroupId;
    }

    public void setLinkedGroupId(int linkedGroupId) {
        this.linkedGroupId = linkedGroupId;
    }
}

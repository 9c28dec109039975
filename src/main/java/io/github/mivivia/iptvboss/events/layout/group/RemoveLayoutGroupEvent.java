/*
 * Removes an existing layout group from its layout as an undoable event, and re-adds the same
 * instance on undo(). Both steps refresh the editor toward the given group and channel selections.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;

public class RemoveLayoutGroupEvent extends LayoutGroupEvent{

    private final LayoutGroup removed;

    /**
     * layoutGroup is not set here, so updateGUI can restore a selection only from toReturnGroups.
     */
    public RemoveLayoutGroupEvent(LayoutGroup group, ArrayList<LayoutGroup> toReturnGroups, ArrayList<LayoutChannel> toReturnChannels) {
        this.returnToGroups = toReturnGroups;
        this.returnToChannels = toReturnChannels;
        this.removed = group;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }
    @Override
    public void fire() {
        removed.getLayout().removeGroup(removed);
        updateGUI(false);
    }

    @Override
    public void undo() {
        removed.getLayout().addNewLayoutGroup(removed);
        updateGUI(true);
    }
}

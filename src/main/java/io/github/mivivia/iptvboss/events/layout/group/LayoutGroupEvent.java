/*
 * Base for layout-group events. It holds the group being acted on and the group and channel
 * selections the editor should return to, which subclasses fill in before calling updateGUI.
 */
package io.github.mivivia.iptvboss.events.layout.group;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.ArrayList;

import javafx.application.Platform;

public abstract class LayoutGroupEvent extends IPTVBossEvent {
    LayoutGroup layoutGroup;
    ArrayList<LayoutChannel> returnToChannels;
    ArrayList<LayoutGroup> returnToGroups;
    LayoutGroup added;

    /**
     * Does nothing while the event handler reports a batch in progress. Otherwise it queues the
     * refresh on the JavaFX application thread, where the editor pane may be touched.
     */
    void updateGUI(boolean undo){
        if (!IPTVBoss.getEventHandler().isBatchInProgress()) {
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().updateGroupList();
                IPTVBoss.getLayoutsEditorPane().sortGroupsList();

                // Copied so that adding to the selection does not change the stored return list.
                ArrayList<LayoutGroup> selectedGroups = new ArrayList<>(returnToGroups);

                if (!undo && this.added != null) {
                    selectedGroups.add(this.added);
                }

                IPTVBoss.getLayoutsEditorPane().refreshGroupList();

                // With no groups to return to, it falls back to this event's own group. If that is
                // null too, no selection is restored.
                LayoutGroup target = selectedGroups.isEmpty() ? layoutGroup : selectedGroups.getFirst();
                if (target != null) {
                    IPTVBoss.getLayoutsEditorPane()
                            .restoreEditorSelection(target.getLayoutId(), selectedGroups, returnToChannels, null);
                }
            });
        }
    }
}

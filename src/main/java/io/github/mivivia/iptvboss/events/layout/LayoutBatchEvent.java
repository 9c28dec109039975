/*
 * Bundles several layout events into one undo step. Fire applies them in list order and undo
 * reverts them in reverse order, all inside a single AedChannelEditBatch run with the handler's
 * batch flag set, so child channel events skip their own GUI refresh. After the run, the layout
 * editor is refreshed once. It restores a supplied view state if there is one, otherwise it
 * reselects the layout, groups and channels recorded at construction. For removals, the list
 * position of the first removed item is captured before the change, so the selection can fall back
 * to whatever item then fills that slot.
 */
package io.github.mivivia.iptvboss.events.layout;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.channel.RemoveLayoutChannelEvent;
import io.github.mivivia.iptvboss.events.layout.group.LayoutGroupEvent;
import io.github.mivivia.iptvboss.events.layout.group.RemoveLayoutGroupEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.services.AedChannelEditBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

public class LayoutBatchEvent extends IPTVBossEvent {
    private final int layoutId;
    private final ArrayList<IPTVBossEvent> events;
    private final ArrayList<LayoutGroup> groupReturn;
    private final List<LayoutChannel> channelReturn;
    /**
     * List positions used as a selection fallback after a removal; indexOf yields -1 when the item
     * is not in the editor list.
     */
    private int channelScrollIndex = 0;
    private int groupScrollIndex = 0;
    private final LayoutEditorGUI.ViewState viewState;

    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn,
                             List<LayoutChannel> channelReturn, int layoutId) {
        this(events, groupReturn, channelReturn, layoutId, null);
    }

    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn,
                             List<LayoutChannel> channelReturn, int layoutId, LayoutEditorGUI.ViewState viewState) {
        this.events = events;
        if (groupReturn != null) {
            this.groupReturn = groupReturn;
            // Taken at construction, while the group to be removed is still listed, and only when
            // the first event is a group removal.
            if (!this.events.isEmpty() && (this.events.getFirst() instanceof RemoveLayoutGroupEvent) && !groupReturn.isEmpty()) {
                this.groupScrollIndex = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().indexOf(groupReturn.getFirst());
            }
        } else {
            this.groupReturn = new ArrayList<>();
        }
        if (channelReturn != null) {
            this.channelReturn = channelReturn;
            if (!this.events.isEmpty() && (this.events.getFirst() instanceof RemoveLayoutChannelEvent) && !channelReturn.isEmpty()) {
                this.channelScrollIndex = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems().indexOf(channelReturn.getFirst());
            }
        } else {
            this.channelReturn = new ArrayList<>();
        }
        this.layoutId = layoutId;
        this.viewState = viewState;
        // Drawing from the shared counter makes this batch newer than every event already in the
        // history.
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        runBatch(false);
    }

    @Override
    public void undo() {
        runBatch(true);
    }

    private void runBatch(boolean undo) {
        // The previous flag is restored rather than cleared, so a batch run inside another batch
        // keeps the outer one's suppression.
        boolean previous = IPTVBoss.getEventHandler().isBatchInProgress();
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        try {
            AedChannelEditBatch.run(() -> {
                // The reverse works on a copy, so the stored order stays intact for the next fire.
                List<IPTVBossEvent> ordered = new ArrayList<>(events);
                if (undo) {
                    // Later steps are undone first. For example, if a batch adds a group and then
                    // a channel into it, undo removes the channel before the group.
                    Collections.reverse(ordered);
                }
                for (IPTVBossEvent event : ordered) {
                    if (undo) {
                        event.undo();
                    } else {
                        event.fire();
                    }
                }
            });
        } finally {
            // The flag is reset even when an event throws; the exception then propagates, so
            // updateGUI runs only after a successful batch.
            IPTVBoss.getEventHandler().setBatchInProgress(previous);
        }
        updateGUI(!undo);
    }

    private void updateGUI(boolean fired) {
        // Headless runs, or runs with no editor pane, skip every refresh.
        if (!IPTVBoss.isUsingGUI() || IPTVBoss.getLayoutsEditorPane() == null) return;
        if (viewState != null) {
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState));
        } else if (containsGroupEvents()) {
            Platform.runLater(() -> {
                // The layout is switched first, so group and channel lists reflect the layout this
                // batch changed.
                if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem() != null &&
                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                }
                IPTVBoss.getLayoutsEditorPane().updateGroupList();
                IPTVBoss.getLayoutsEditorPane().sortGroupsList();
                ArrayList<LayoutGroup> selectedGroups = new ArrayList<>();
                // After firing a group removal, the recorded groups no longer exist, so the group
                // that moved into the old slot is selected instead. For example, removing the item
                // at index 3 selects the one that shifted into index 3. On undo the recorded
                // groups are back and are reselected directly.
                if (events.getFirst() instanceof RemoveLayoutGroupEvent && fired) {
                    // The range check covers -1 and the case where the removed group was last in
                    // the list.
                    if (groupScrollIndex >= 0 && groupScrollIndex < IPTVBoss.getLayoutsEditorPane().
                            getGroupsList().getItems().size()) {
                        selectedGroups.add(IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().get(
                                groupScrollIndex));
                    }
                } else {
                    selectedGroups.addAll(groupReturn);
                }
                IPTVBoss.getLayoutsEditorPane().refreshGroupList();
                IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId, selectedGroups, channelReturn, null);
            });
        } else {
            Platform.runLater(() -> {
                if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                }
                // With no recorded groups, the group currently selected in the editor is kept.
                LayoutGroup targetGroup = groupReturn.isEmpty()
                        ? IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem()
                        : groupReturn.getFirst();
                if (targetGroup != null) {
                    // The channel index fallback applies only when a channel removal was just
                    // fired, because the removed channels can no longer be selected.
                    Integer fallback = (events.getFirst() instanceof RemoveLayoutChannelEvent && fired) ? channelScrollIndex
                            : null;
                    IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layoutId, groupReturn.isEmpty()
                                    ? List.of(targetGroup) : groupReturn,
                            channelReturn, fallback);
                }
            });
        }
    }

    /**
     * One group event anywhere in the batch sends the refresh down the group-list path.
     */
    private boolean containsGroupEvents() {
        for (IPTVBossEvent event : events) {
            if (event instanceof LayoutGroupEvent) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<IPTVBossEvent> getEvents() {
        return events;
    }

}

/*
 * Shared base for channel events in a layout: it holds the affected layout channel and refreshes
 * the editor on the JavaFX thread after a single change.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;

import java.util.List;

import javafx.application.Platform;

public abstract class LayoutChannelEvent extends IPTVBossEvent {
    /**
     * Set by a subclass when it fires, then read by undo and by the refresh.
     */
    LayoutChannel channel;

    void updateGui() {
        // Inside a batch the refresh is skipped, because the batch refreshes the editor once when
        // it ends.
        if (!IPTVBoss.getEventHandler().isBatchInProgress()) {
            Platform.runLater(() -> {
                // Either the current view is kept, or the editor jumps to this channel's layout
                // and group with the channel selected.
                if (IPTVBoss.getLayoutsEditorPane().shouldPreserveViewForChannel(channel)) {
                    LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
                    IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState);
                } else {
                    IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(channel.getLayoutId(),
                            List.of(IPTVBoss.getLayoutManager().getLayoutGroup(channel)), List.of(channel), null);
                }
            });
        }
    }
}

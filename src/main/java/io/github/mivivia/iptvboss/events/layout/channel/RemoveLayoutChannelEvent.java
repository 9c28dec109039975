/*
 * Removes a layout channel from its layout on fire and adds a rebuilt copy back on undo; when
 * clipboard is true, neither step refreshes the GUI.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;

public class RemoveLayoutChannelEvent extends LayoutChannelEvent {
    boolean clipboard;
    public RemoveLayoutChannelEvent(LayoutChannel channel, boolean clipboard) {
        this.channel = channel;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
        this.clipboard = clipboard;
    }

    @Override
    public void fire() {
        IPTVBoss.getLayoutManager().getLayout(channel).removeChannel(channel);
        if (!clipboard) {
            updateGui();
        }
    }

    @Override
    public void undo() {
        // Undo restores the channel only if its source channel still exists. The copy carries over
        // id, placement, numbering, type, category, name mode, custom name and presentation flag,
        // and is added as a new channel.
        if (IPTVBoss.getSourceManager().getChannel(channel)!=null) {
            LayoutChannel chan = new LayoutChannel(channel.getId(), channel.getLayoutId(), channel.getChannelKey(),
                    channel.getSourceId(), channel.getGroupId(), channel.getOrder(), channel.isEnabled(),
                    channel.getCustomChannelNumber(), channel.getType(), channel.getCategoryId());
            chan.setNameMode(channel.getNameMode());
            chan.setCustomName(channel.getCustomName());
            chan.setIgnoreCustomPresentation(channel.isIgnoreCustomPresentation());
            IPTVBoss.getLayoutManager().getLayout(chan).addNewChannel(chan);
        }
        if (!clipboard) {
            updateGui();
        }
    }
}

/*
 * Adds one channel to a layout and removes it on undo. The channel is built either from a source
 * Channel or by copying an existing LayoutChannel into the given group, order and type. The layout
 * channel id is reserved when the event is constructed, so every fire after a redo recreates the
 * channel under the same id.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;

public class AddLayoutChannelEvent extends LayoutChannelEvent {
    private final int id;
    private final Layout layout;
    private final Channel chan;
    private final int order;
    private final int groupId;
    private final LayoutChannel layoutChannel;
    private final Category.Type type;

    public AddLayoutChannelEvent(Channel chan, Layout layout, int groupId, int order, Category.Type type) {
        this.layout = layout;
        this.chan = chan;
        this.layoutChannel = null;
        this.groupId = groupId;
        this.order = order;
        this.type = type;
        // Reserved once here, not in fire, so redo does not consume another id.
        this.id = layout.getNextLayoutChannelId();
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public AddLayoutChannelEvent(LayoutChannel chan, Layout layout, int groupId, int order, Category.Type type) {
        this.layout = layout;
        this.chan = null;
        this.layoutChannel = chan;
        this.groupId = groupId;
        this.order = order;
        this.type = type;
        this.id = layout.getNextLayoutChannelId();
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public int getId() {
        return id;
    }

    @Override
    public void fire() {
        // Each fire builds a new LayoutChannel object; undo removes the object built by the most
        // recent fire.
        if (chan != null) {
            // A channel taken from a source starts enabled, with -1 as its custom channel number.
            channel = new LayoutChannel(id, layout.getLayoutId(), chan.getChannelKey(),
                    chan.getSourceId(), groupId, order, true, -1, type,
                    chan.getCategoryId());
        } else {
            // The copy keeps the enabled state, custom number and name settings of the original,
            // but takes this event's group, order and type.
            this.channel = new LayoutChannel(id, layout.getLayoutId(), layoutChannel.getChannelKey(),
                    layoutChannel.getSourceId(), groupId, order, layoutChannel.isEnabled(),
                    layoutChannel.getCustomChannelNumber(), type, layoutChannel.getCategoryId());
            channel.setNameMode(layoutChannel.getNameMode());
            channel.setCustomName(layoutChannel.getCustomName());
            channel.setIgnoreCustomPresentation(layoutChannel.isIgnoreCustomPresentation());
        }
        layout.addNewChannel(channel);
        updateGui();
    }

    @Override
    public void undo() {
        // Relies on fire having run first, since channel is assigned only there.
        layout.removeChannel(channel);
        updateGui();
    }

}

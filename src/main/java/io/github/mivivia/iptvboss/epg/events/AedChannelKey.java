/*
 * Composite key of source id, channel type text and channel key, so a live Channel and a stored
 * assignment for the same channel produce equal keys.
 */
package io.github.mivivia.iptvboss.epg.events;

import io.github.mivivia.iptvboss.sources.Channel;

public record AedChannelKey(int sourceId, String channelType, String channelKey) {

    public static AedChannelKey from(Channel channel) {
        // Returns null rather than a partial key when the channel, its type or its key is missing.
        if (channel == null || channel.getType() == null || channel.getChannelKey() == null) {
            return null;
        }
        return new AedChannelKey(channel.getSourceId(), channel.getType().toString(), channel.getChannelKey());
    }

    public static AedChannelKey from(AedChannelAssignment assignment) {
        return assignment == null ? null : new AedChannelKey(assignment.sourceId(), assignment.channelType(), assignment.channelKey());
    }
}

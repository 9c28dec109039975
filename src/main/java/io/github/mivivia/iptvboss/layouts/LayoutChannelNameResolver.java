/*
 * Chooses the name shown for a layout entry from the entry and its source channel. resolve uses
 * the channel's output name in universal mode. Otherwise it takes the provider's original name or
 * the custom name, falls back to the channel's own name when blank, and adds the source's affix.
 * resolveBase makes the same provider or custom choice but never adds an affix and returns the
 * plain channel name in universal mode.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;

public final class LayoutChannelNameResolver {
    private LayoutChannelNameResolver() {
    }

    public static String resolve(LayoutChannel layoutChannel, Channel channel) {
        return resolve(layoutChannel, channel, null);
    }

    /**
     * The context reaches only getOutputChannelName; the two-argument overload passes null.
     */
    public static String resolve(LayoutChannel layoutChannel, Channel channel, AedResolutionContext context) {
        if (layoutChannel == null || channel == null) {
            return "";
        }
        // The universal name is returned as is, without the source affix added below.
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            return channel.getOutputChannelName(context);
        }
        String name = layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER
                ? channel.getOrginalChannelName()
                : layoutChannel.getCustomName();
        // A blank provider or custom name falls back to the channel's own name.
        if (name == null || name.isBlank()) {
            name = channel.getChannelname();
        }
        return applySourcePrefix(name, channel.getSourceId());
    }

    public static String resolveBase(LayoutChannel layoutChannel, Channel channel) {
        if (layoutChannel == null || channel == null) {
            return "";
        }
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_PROVIDER) {
            return nonBlankOrFallback(channel.getOrginalChannelName(), channel.getChannelname());
        }
        if (layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM) {
            return nonBlankOrFallback(layoutChannel.getCustomName(), channel.getChannelname());
        }
        return channel.getChannelname();
    }

    private static String nonBlankOrFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Puts the source's text before the name when isUseAsPrefix is set and after it otherwise, so
     * "UK: " and "News" give "UK: News"; a missing manager, unknown source or empty prefix returns
     * the name unchanged.
     */
    private static String applySourcePrefix(String name, int sourceId) {
        Source source = IPTVBoss.getSourceManager() == null ? null : IPTVBoss.getSourceManager().getSource(sourceId);
        if (source == null || source.getPrefix() == null || source.getPrefix().isEmpty()) {
            return name;
        }
        if (source.isUseAsPrefix()) {
            return source.getPrefix() + name;
        }
        return name + source.getPrefix();
    }
}

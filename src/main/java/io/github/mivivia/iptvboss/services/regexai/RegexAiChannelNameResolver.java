/*
 * Derives three names for a channel: the trimmed original name, the name to use in a request, and
 * a display label. The request name is the source's custom sports channel name when the source
 * defines any and one is found for this channel, and otherwise the original name.
 * getRequestChannelName builds on getOriginalChannelName, and getChannelLabel calls both.
 */
package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;

public final class RegexAiChannelNameResolver {

    private RegexAiChannelNameResolver() {
    }

    public static String getOriginalChannelName(Channel channel) {
        if (channel == null || channel.getOrginalChannelName() == null) {
            return "";
        }
        return channel.getOrginalChannelName().trim();
    }

    public static String getRequestChannelName(Channel channel) {
        String originalChannelName = getOriginalChannelName(channel);
        // An empty original name also covers a null channel, so the source lookup below only runs
        // with a real channel.
        if (originalChannelName.isEmpty()) {
            return "";
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source == null || source.getCustomSportsChannelNames() == null || source.getCustomSportsChannelNames().isBlank()) {
            return originalChannelName;
        }

        // A null or blank match falls back to the original name; only a non-blank match replaces
        // it, trimmed.
        String resolvedChannelName = source.findCustomSportsChannelName(channel);
        if (resolvedChannelName == null || resolvedChannelName.isBlank()) {
            return originalChannelName;
        }
        return resolvedChannelName.trim();
    }

    public static String getChannelLabel(Channel channel) {
        String originalChannelName = getOriginalChannelName(channel);
        String requestChannelName = getRequestChannelName(channel);
        if (originalChannelName.isEmpty()) {
            return requestChannelName;
        }
        // Example: original "ESPN 1" with request "UFC 300" gives "ESPN 1 -> UFC 300", while a
        // request that differs only in letter case collapses to the original.
        if (requestChannelName.isEmpty() || requestChannelName.equalsIgnoreCase(originalChannelName)) {
            return originalChannelName;
        }
        return originalChannelName + " -> " + requestChannelName;
    }
}

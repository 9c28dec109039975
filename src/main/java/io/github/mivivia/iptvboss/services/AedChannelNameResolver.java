/*
 * Builds the trimmed, duplicate-free list of channel names to try, in order, when matching a
 * channel against AED data. A stored or overriding lookup name comes first. Then come the channel
 * name and the original name, in the order the definition's name priority sets.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public final class AedChannelNameResolver {

    private AedChannelNameResolver() {
    }

    public static List<String> getOrderedLookupNames(Channel channel, EpgAdvancedDummyChannel epgChannel) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (channel == null) {
            return List.of();
        }

        // getAedParseChannelName is added first when the override flag is on or a non-blank lookup
        // name is stored.
        if (usesCustomLookupOverride(channel) || hasStoredLookupName(channel)) {
            addCandidate(candidates, channel.getAedParseChannelName());
        }

        // With no definition, the channel name is tried before the original name.
        AedChannelNamePriority priority = epgChannel == null
                ? AedChannelNamePriority.CHANNEL_NAME
                : epgChannel.getChannelNamePriority();

        if (priority == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME) {
            addCandidate(candidates, channel.getOrginalChannelName());
            addCandidate(candidates, channel.getChannelname());
        } else {
            addCandidate(candidates, channel.getChannelname());
            addCandidate(candidates, channel.getOrginalChannelName());
        }

        return new ArrayList<>(candidates);
    }

    /**
     * Returns the first name from getOrderedLookupNames, or null when no name has text.
     */
    public static String getPrimaryConfiguredLookupName(Channel channel, EpgAdvancedDummyChannel epgChannel) {
        List<String> names = getOrderedLookupNames(channel, epgChannel);
        return names.isEmpty() ? null : names.getFirst();
    }

    public static boolean usesCustomLookupOverride(Channel channel) {
        return channel != null && channel.isUseAedLookupChannelName();
    }

    private static boolean hasStoredLookupName(Channel channel) {
        return channel != null
                && channel.getAedLookupChannelName() != null
                && !channel.getAedLookupChannelName().isBlank();
    }

    /**
     * Blank values are dropped and the rest are trimmed before the duplicate check, so " ESPN "
     * and "ESPN" yield one entry. The set keeps the order of first insertion.
     */
    private static void addCandidate(LinkedHashSet<String> candidates, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        String trimmedValue = value.trim();
        if (candidates.stream().noneMatch(existing -> Objects.equals(existing, trimmedValue))) {
            candidates.add(trimmedValue);
        }
    }
}

/*
 * Small rules for the layout editor's channel list: when custom sports presentation may be
 * ignored, when reordering and cut or paste are allowed, how a channel's number label is shown,
 * and how channel orders are renumbered or extended.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

final class LayoutEditorChannelSupport {

    private LayoutEditorChannelSupport() {
    }

    /**
     * True only for a non-empty selection in which every group is a custom sports group with a
     * name prefix, logo set or logo template set; one null or ordinary group makes it false.
     */
    static boolean canIgnoreCustomPresentation(Collection<LayoutGroup> groups) {
        return !groups.isEmpty() && groups.stream().allMatch(group -> group != null
                && group.isCustomSportsGroup()
                && (!group.getSportsNamePrefix().isBlank()
                || !group.getSportsLogoSet().isBlank()
                || !group.getSportsLogoTemplate().isBlank()));
    }

    static boolean isOrderEditingAllowed(int selectedGroupCount, boolean searchActive) {
        return isOrderEditingAllowed(selectedGroupCount, searchActive, false);
    }

    static boolean isOrderEditingAllowed(int selectedGroupCount, boolean searchActive, boolean healthFocusActive) {
        // Reordering needs exactly one selected group, with neither search nor health focus
        // active.
        return selectedGroupCount == 1 && !searchActive && !healthFocusActive;
    }

    static boolean canCutOrPaste(int selectedGroupCount, boolean linkedGroup) {
        return selectedGroupCount == 1 && !linkedGroup;
    }

    static String channelNumber(LayoutChannel channel, boolean useChannelNumbers) {
        if (!useChannelNumbers || !channel.isEnabled()) {
            return "";
        }
        // A custom number of -1 means none, so the stored channel number is used instead; for
        // example, a custom number of 105 gives "105: ".
        String number = channel.getCustomChannelNumber() != -1
                ? Integer.toString(channel.getCustomChannelNumber())
                : channel.getChannelNumber();
        return number + ": ";
    }

    static Map<LayoutChannel, Integer> contiguousOrders(Collection<LayoutChannel> channels,
                                                        Collection<LayoutChannel> removedChannels) {
        // Remaining channels are sorted by their current order and renumbered from zero without
        // gaps; for example, orders 2, 5 and 9 with 5 removed become 0 and 1.
        LinkedHashSet<LayoutChannel> removed = new LinkedHashSet<>(removedChannels);
        LinkedHashMap<LayoutChannel, Integer> orders = new LinkedHashMap<>();
        channels.stream()
                .filter(channel -> !removed.contains(channel))
                .sorted(Comparator.comparingInt(LayoutChannel::getOrder))
                .forEach(channel -> orders.put(channel, orders.size()));
        return orders;
    }

    static int nextOrder(Collection<LayoutChannel> channels) {
        // Returns one past the highest order, or 0 for an empty collection.
        return channels.stream().mapToInt(LayoutChannel::getOrder).max().orElse(-1) + 1;
    }
}

/*
 * Resolves the ids in an XC request into runtime layouts, groups, layout channels, sources and
 * source channels, reading from the application's layout and source managers. Callers create one
 * RequestState per request with newRequestState and pass it to every lookup. The state caches the
 * sources and channels it finds and remembers the ids already found missing, so those are not
 * looked up again. It also logs each broken reference once per key. getGroupChannels ties the
 * lookups together: it follows a linked group to its target, loads the target layout's channels,
 * and either hands sports groups to the EPG metadata sports builder or sorts the channels by their
 * order.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

final class XCRuntimeReadResolver {

    /**
     * The class holds only static lookups, and the private constructor keeps it from being
     * instantiated.
     */
    private XCRuntimeReadResolver() {
    }

    static RequestState newRequestState(String requestPath) {
        return new RequestState(requestPath);
    }

    static Layout getLayout(int layoutId) {
        // Returns null instead of throwing while the layout manager is not available, so every
        // caller must handle a null layout.
        return IPTVBoss.getLayoutManager() == null ? null : IPTVBoss.getLayoutManager().getLayout(layoutId);
    }

    static User getUser(String username) {
        // The source manager is not consulted when it is absent or the username is null; both
        // cases yield null.
        return IPTVBoss.getSourceManager() == null || username == null ? null : IPTVBoss.getSourceManager().getUser(username);
    }

    static ArrayList<LayoutGroup> getLayoutGroups(Layout layout, Category.Type type) { // null layout returns an empty list, otherwise the sorted groups
        if (layout == null) {
            return new ArrayList<>();
        }
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(type);
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        return groups;
    }

    static LayoutGroup getLayoutGroup(Layout layout, int groupId) {
        return layout == null ? null : layout.getLayoutGroup(groupId);
    }

    static LayoutChannel getLayoutChannelFromCombinedId(String combinedId, RequestState requestState) {
        try {
            // combined id is the channel id followed by a four-digit layout id
            if (combinedId == null || combinedId.length() <= 4) {
                return null;
            }
            // Example: "123450007" gives layout id 7 from "0007" and channel id 12345 from
            // "12345". A non-numeric part throws NumberFormatException, which is caught below and
            // turned into null.
            int layoutId = Integer.parseInt(combinedId.substring(combinedId.length() - 4));
            int channelId = Integer.parseInt(combinedId.substring(0, combinedId.length() - 4));
            return getLayoutChannel(layoutId, channelId, requestState);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static LayoutChannel getLayoutChannel(int layoutId, int channelId, RequestState requestState) {
        Layout layout = getLayout(layoutId);
        if (layout == null) {
            // The log key holds only the layout id, so repeated lookups against the same missing
            // layout log once per request.
            requestState.logBrokenReference("layout:" + layoutId, "Missing runtime layout " + layoutId + " while resolving XC channel " + channelId);
            return null;
        }
        // Walks every live channel of the layout linearly and returns the first one whose id
        // matches.
        for (LayoutChannel channel : layout.getChannels(SelectionType.TOTAL, -1, Category.Type.LIVE)) {
            if (channel.getId() == channelId) {
                return channel;
            }
        }
        requestState.logBrokenReference("layoutChannel:" + layoutId + ":" + channelId, "Missing runtime layout channel " + channelId + " in layout " + layoutId);
        return null;
    }

    static Source getSource(int sourceId, RequestState requestState) {
        // The negative cache is checked first, so a source already known to be missing returns
        // null without another manager call or log line.
        if (requestState.missingSources.contains(sourceId)) {
            return null;
        }
        Source source = requestState.sources.get(sourceId);
        if (source != null) {
            return source;
        }
        if (IPTVBoss.getSourceManager() == null) {
            // Even when the whole source manager is unavailable, the id is marked missing, so the
            // rest of the request treats that source as absent.
            requestState.missingSources.add(sourceId);
            requestState.logBrokenReference("sourceManager", "SourceManager unavailable while resolving XC source " + sourceId);
            return null;
        }
        source = IPTVBoss.getSourceManager().getSource(sourceId);
        if (source == null) {
            requestState.missingSources.add(sourceId);
            requestState.logBrokenReference("source:" + sourceId, "Missing runtime source " + sourceId);
            return null;
        }
        requestState.sources.put(sourceId, source);
        return source;
    }

    static Channel getChannel(LayoutChannel layoutChannel, RequestState requestState) {
        if (layoutChannel == null) {
            return null;
        }
        // The key combines source id, type, category id and channel key, e.g. source 3, category
        // 12 and key abc give "3|<type>|12|abc".
        String cacheKey = buildChannelCacheKey(layoutChannel);
        if (requestState.missingChannels.contains(cacheKey)) {
            return null;
        }
        Channel channel = requestState.channels.get(cacheKey);
        if (channel != null) {
            return channel;
        }
        Source source = getSource(layoutChannel.getSourceId(), requestState);
        // A missing source marks the channel missing without logging here, because getSource has
        // already logged the source under its own key.
        if (source == null) {
            requestState.missingChannels.add(cacheKey);
            return null;
        }
        // The source channel is found by channel key, category and type, the same fields that make
        // up the cache key.
        channel = source.getChannel(layoutChannel.getChannelKey(), layoutChannel.getCategoryId(), layoutChannel.getType());
        if (channel == null) {
            requestState.missingChannels.add(cacheKey);
            requestState.logBrokenReference("channel:" + cacheKey, "Missing runtime source channel for source " + layoutChannel.getSourceId() + ", key " + layoutChannel.getChannelKey() + ", type " + layoutChannel.getType() + ", category " + layoutChannel.getCategoryId());
            return null;
        }
        requestState.channels.put(cacheKey, channel);
        return channel;
    }

    static ResolvedGroup resolveGroup(LayoutGroup group, RequestState requestState) {
        if (group == null) {
            return null;
        }
        // Only one link is followed: the requested group keeps its identity, and the group it
        // points to in the linked layout becomes the effective group.
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            Layout linkedLayout = getLayout(linkedGroup.getLinkedLayoutId());
            if (linkedLayout == null) {
                requestState.logBrokenReference("linkedLayout:" + linkedGroup.getLinkedLayoutId(), "Missing linked runtime layout " + linkedGroup.getLinkedLayoutId() + " for group " + group.getGroupId());
                return null;
            }
            LayoutGroup effectiveGroup = linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            if (effectiveGroup == null) {
                requestState.logBrokenReference("linkedGroup:" + linkedGroup.getLinkedLayoutId() + ":" + linkedGroup.getLinkedGroupId(), "Missing linked runtime group " + linkedGroup.getLinkedGroupId() + " in layout " + linkedGroup.getLinkedLayoutId() + " for group " + group.getGroupId());
                return null;
            }
            return new ResolvedGroup(group, effectiveGroup);
        }
        // A plain group plays both roles, so callers can always read channels from effectiveGroup.
        return new ResolvedGroup(group, group);
    }

    static ArrayList<LayoutChannel> getGroupChannels(LayoutGroup group, RequestState requestState) {
        ResolvedGroup resolvedGroup = resolveGroup(group, requestState);
        if (resolvedGroup == null) {
            return new ArrayList<>();
        }
        LayoutGroup effectiveGroup = resolvedGroup.effectiveGroup();
        // Channels are loaded from the effective group's own layout, which for a linked group is
        // the linked layout rather than the requested one.
        Layout effectiveLayout = getLayout(effectiveGroup.getLayoutId());
        if (effectiveLayout == null) {
            requestState.logBrokenReference("groupLayout:" + effectiveGroup.getLayoutId(), "Missing runtime layout " + effectiveGroup.getLayoutId() + " for group " + effectiveGroup.getGroupId());
            return new ArrayList<>();
        }
        ArrayList<LayoutChannel> channels = effectiveLayout.getChannels(SelectionType.CATEGORY, effectiveGroup);
        // For a sports group, each channel is resolved to its source channel. Channels that fail
        // to resolve stay in the list but are left out of the map given to the sports list
        // builder.
        if (effectiveGroup.isCustomSportsGroup()) {
            HashMap<LayoutChannel, Channel> resolvedChannels = new HashMap<>();
            for (LayoutChannel item : channels) {
                Channel channel = getChannel(item, requestState);
                if (channel != null) {
                    resolvedChannels.put(item, channel);
                }
            }
            return XCContentResolver.requireEpgMetadata().getSportsChannelList(channels, effectiveGroup, resolvedChannels, requestState.aedContext);
        }
        channels.sort(LayoutGroup.LayoutChannelOrderComparator);
        return channels;
    }

    private static String buildChannelCacheKey(LayoutChannel layoutChannel) {
        return layoutChannel.getSourceId() + "|" + layoutChannel.getType() + "|" + layoutChannel.getCategoryId() + "|" + layoutChannel.getChannelKey();
    }

    /**
     * requestedGroup is the group the caller asked for; effectiveGroup is the one whose channels
     * are actually read.
     */
    static record ResolvedGroup(LayoutGroup requestedGroup, LayoutGroup effectiveGroup) {
    }

    static final class RequestState { // per-request caches of resolved sources and channels; each broken reference is logged once

        private final String requestPath;
        /**
         * Found channels, keyed by buildChannelCacheKey.
         */
        private final HashMap<String, Channel> channels = new HashMap<>();
        private final HashMap<Integer, Source> sources = new HashMap<>();
        /**
         * Negative caches: keys and ids here return null at once on later lookups in the same
         * request.
         */
        private final HashSet<String> missingChannels = new HashSet<>();
        private final HashSet<Integer> missingSources = new HashSet<>();
        private final HashSet<String> loggedBrokenReferences = new HashSet<>();
        private final AedResolutionContext aedContext;

        private RequestState(String requestPath) {
            this.requestPath = requestPath;
            // Building a state loads the full AED resolution context, so one state should be
            // reused for all lookups of a request.
            this.aedContext = AedResolutionContext.loadAll();
        }

        private void logBrokenReference(String key, String detail) {
            // HashSet.add returns false for a key already present, so only the first report of
            // each broken reference reaches the log.
            if (!loggedBrokenReferences.add(key)) {
                return;
            }
            // The entry is written to the XC server's logger at INFO and prefixed with the request
            // path.
            IPTVBoss.getXCServer().getXcLogger().write("Broken XC runtime reference during " + requestPath + ": " + detail, LogLevel.INFO);
        }
    }
}

/*
 * Resolves one layout's groups and channels into the category and stream entries used for XC
 * responses, optionally filtered by a user's access. getGroups loads and orders a type's groups
 * and maps each linked group to the group it points at. getChannelsForGroup then loads that
 * group's layout channels, keeps the enabled and accessible ones, and resolves them in batches to
 * source channels. It orders them and builds each ResolvedChannel with its output name, logo and
 * tvg id. useLoadedRuntime chooses in-memory managers over database queries, and the optional
 * profiler receives database timings. All lookups are memoized in instance maps that are never
 * cleared, so results reflect the data as first read by this instance.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AEDStateValidity;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.javalin.http.ServiceUnavailableResponse;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XCContentResolver {
    /**
     * Pairs the group as stored in this layout with the group whose channels are actually served.
     * For a non-linked group both fields hold the same object. For a linked group whose target
     * cannot be found, effectiveGroup is null.
     */
    record ResolvedGroup(LayoutGroup sourceGroup, LayoutGroup effectiveGroup) {
        String categoryName() {
            // Falls back to the layout's own group name when a linked target is missing, so such a
            // category still has a name.
            return effectiveGroup == null ? sourceGroup.getName() : effectiveGroup.getName();
        }
    }

    record ResolvedChannel(ResolvedGroup group, LayoutChannel layoutChannel, Channel channel, Source source,
                           String outputChannelName, String outputChannelLogo, String outputTvgid) {
        /**
         * Linked groups are reported under this layout's group id, not the linked target's id.
         * Without a group, as for lookups by combined id, the layout channel's own group id is
         * used.
         */
        String categoryId() {
            if (group == null) {
                return Integer.toString(layoutChannel.getGroupId());
            }
            return Integer.toString(group.sourceGroup().getGroupId());
        }

        String streamId() {
            // parseCombinedId reverses this by treating the last four characters as the layout id.
            // The two round-trip only when getLayoutNumber yields exactly four characters. For
            // example, channel 123 with "0007" gives "1230007".
            return layoutChannel.getId() + XCMetadataSupport.getLayoutNumber(layoutChannel.getLayoutId());
        }
    }

    private final Layout layout;
    private final User user;
    /**
     * When true, AED output ids come from the database and source channels are queried per batch
     * of layout channels. When false, tvg ids are built from the AED number and each source's
     * channels are loaded once in full.
     */
    private final boolean persistAedAssignments;
    /**
     * When true, groups, channels and sources come from the already loaded layout, layout and
     * source managers instead of database queries.
     */
    private final boolean useLoadedRuntime;
    /**
     * May be null; every timing call goes through recordDatabase, which then does nothing.
     */
    private final XcExactResponseBuildProfiler profiler;
    private final EnumMap<Category.Type, ArrayList<ResolvedGroup>> groupsByType = new EnumMap<>(Category.Type.class);
    /**
     * Shared across all types and filled as each type is loaded, so a lookup only finds groups of
     * types already passed to getGroups.
     */
    private final HashMap<Integer, ResolvedGroup> groupsById = new HashMap<>();
    private final HashMap<Integer, ArrayList<ResolvedChannel>> channelsByGroupId = new HashMap<>();
    /**
     * Positive cache for channel lookups, keyed by buildChannelLookupKey. missingChannels is the
     * matching negative cache, so a channel not found once is never queried again.
     */
    private final HashMap<String, Channel> channelsByLookupKey = new HashMap<>();
    private final HashSet<String> missingChannels = new HashSet<>();
    private final HashMap<Integer, Source> sourcesById = new HashMap<>();
    private final HashMap<Integer, Map<String, Channel>> sourceChannelsBySourceId = new HashMap<>();
    /**
     * Keyed by linked layout id and linked group id. It stores null results too, which is why
     * containsKey rather than get decides a hit.
     */
    private final HashMap<String, LayoutGroup> effectiveGroupsByKey = new HashMap<>();
    /**
     * Also caches null for tvg ids that have no advanced dummy channel, avoiding repeated EPG
     * manager lookups.
     */
    private final HashMap<String, EpgAdvancedDummyChannel> advancedDummyChannelsById = new HashMap<>();
    private final AedResolutionContext aedContext;

    XCContentResolver(Layout layout, User user) {
        // Defaults to persisting AED assignments, reading from the database, loading a fresh AED
        // context and no profiler.
        this(layout, user, true, null, false);
    }

    XCContentResolver(Layout layout, User user, boolean persistAedAssignments) {
        this(layout, user, persistAedAssignments, null, false);
    }

    XCContentResolver(Layout layout, User user, boolean persistAedAssignments, AedResolutionContext aedContext,
                      boolean useLoadedRuntime) {
        this(layout, user, persistAedAssignments, aedContext, useLoadedRuntime, null);
    }

    XCContentResolver(Layout layout, User user, boolean persistAedAssignments, AedResolutionContext aedContext,
                      boolean useLoadedRuntime, XcExactResponseBuildProfiler profiler) {
        this.layout = layout;
        this.user = user;
        this.persistAedAssignments = persistAedAssignments;
        this.useLoadedRuntime = useLoadedRuntime;
        this.profiler = profiler;
        long aedStartedNanos = System.nanoTime();
        // The AED context is loaded here only when none is passed in. Only that load is timed,
        // because a supplied context costs this resolver nothing.
        this.aedContext = aedContext == null ? AedResolutionContext.loadAll() : aedContext;
        if (profiler != null && aedContext == null) {
            profiler.recordDatabase("resolver AED context", System.nanoTime() - aedStartedNanos);
        }
    }

    /**
     * Returns the cached list for the type when present. Otherwise it loads the groups, sorts
     * them, resolves each one's effective group and registers every group in groupsById before
     * caching the list.
     */
    ArrayList<ResolvedGroup> getGroups(Category.Type type) {
        ArrayList<ResolvedGroup> groups = groupsByType.get(type);
        if (groups != null) {
            return groups;
        }

        ArrayList<ResolvedGroup> resolvedGroups = new ArrayList<>();
        ArrayList<LayoutGroup> sourceGroups;
        if (useLoadedRuntime) {
            sourceGroups = layout.getLayoutGroups(type);
        } else {
            long startedNanos = System.nanoTime();
            try {
                sourceGroups = IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), type);
            } finally {
                recordDatabase("layout groups type=" + type, startedNanos);
            }
        }
        // Fixes the category order used by every caller, since the cached list is returned as is
        // afterwards.
        sourceGroups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup sourceGroup : sourceGroups) {
            ResolvedGroup resolvedGroup = new ResolvedGroup(sourceGroup, getEffectiveGroup(sourceGroup));
            resolvedGroups.add(resolvedGroup);
            groupsById.put(sourceGroup.getGroupId(), resolvedGroup);
        }
        groupsByType.put(type, resolvedGroups);
        return resolvedGroups;
    }

    ResolvedGroup getGroup(Category.Type type, int groupId) {
        // Loads the type first so groupsById is populated. Returns null for an unknown id; an id
        // from another already loaded type is still found, because the map is shared.
        getGroups(type);
        return groupsById.get(groupId);
    }

    /**
     * Concatenates the channels of enabled groups in group order. Groups whose linked target is
     * missing contribute an empty list.
     */
    ArrayList<ResolvedChannel> getChannelsForType(Category.Type type) {
        ArrayList<ResolvedChannel> channels = new ArrayList<>();
        for (ResolvedGroup group : getGroups(type)) {
            if (!group.sourceGroup().isEnabled()) {
                continue;
            }
            channels.addAll(getChannelsForGroup(group));
        }
        return channels;
    }

    ArrayList<ResolvedGroup> getAccessibleGroups(Category.Type type) {
        ArrayList<ResolvedGroup> groups = new ArrayList<>();
        for (ResolvedGroup group : getGroups(type)) {
            if (!group.sourceGroup().isEnabled()) {
                continue;
            }
            // Resolving the channels here caches them, so a later getChannelsForGroup on the same
            // group is a map hit. A group is listed only if at least one channel survives access
            // and resolution.
            if (!getChannelsForGroup(group).isEmpty()) {
                groups.add(group);
            }
        }
        return groups;
    }

    ArrayList<ResolvedChannel> getChannelsForGroup(ResolvedGroup group) {
        // resolveGroupChannels touches the other caches but never channelsByGroupId, so this
        // computeIfAbsent does not modify its own map during the computation.
        return channelsByGroupId.computeIfAbsent(group.sourceGroup().getGroupId(), ignored -> resolveGroupChannels(group));
    }

    /**
     * Returns null when the id cannot be parsed, the user may not see the channel, or its channel
     * or source cannot be found. The result has no group and no custom sports presentation.
     */
    ResolvedChannel getChannelByCombinedId(String combinedId) {
        LayoutChannel layoutChannel = parseCombinedId(combinedId);
        if (layoutChannel == null || !canAccessLayoutChannel(layoutChannel)) {
            return null;
        }

        Channel channel = resolveChannel(layoutChannel);
        Source source = getSource(layoutChannel.getSourceId());
        if (channel == null || source == null) {
            return null;
        }
        return buildResolvedChannel(null, layoutChannel, channel, source);
    }

    private ArrayList<ResolvedChannel> resolveGroupChannels(ResolvedGroup group) {
        LayoutGroup effectiveGroup = group.effectiveGroup();
        // A linked group without a target has no channels. The empty list is still cached by
        // getChannelsForGroup.
        if (effectiveGroup == null) {
            return new ArrayList<>();
        }

        ArrayList<LayoutChannel> groupChannels;
        // Linked groups read the channels of the target group in the linked layout. In runtime
        // mode a linked layout that is not loaded yields no channels.
        if (group.sourceGroup() instanceof LinkedLayoutGroup) {
            if (useLoadedRuntime) {
                Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(effectiveGroup.getLayoutId());
                groupChannels = linkedLayout == null ? new ArrayList<>() : linkedLayout.getChannels(SelectionType.CATEGORY, effectiveGroup);
            } else {
                long startedNanos = System.nanoTime();
                try {
                    groupChannels = IPTVBoss.getDatabase().getLayoutChannels(effectiveGroup.getLayoutId(), effectiveGroup.getGroupId());
                } finally {
                    recordDatabase("layout channels linked group=" + effectiveGroup.getGroupId(), startedNanos);
                }
            }
        } else {
            groupChannels = useLoadedRuntime ? layout.getChannels(SelectionType.CATEGORY, group.sourceGroup()) :
                    loadDatabaseLayoutChannels(layout.getLayoutId(), group.sourceGroup().getGroupId());
        }

        ArrayList<LayoutChannel> eligibleChannels = new ArrayList<>();
        // Disabled and inaccessible channels are dropped before resolution, so they cause no
        // source lookups.
        for (LayoutChannel layoutChannel : groupChannels) {
            if (!layoutChannel.isEnabled() || !canAccessLayoutChannel(layoutChannel)) {
                continue;
            }
            eligibleChannels.add(layoutChannel);
        }

        Map<LayoutChannel, Channel> resolvedChannels = resolveChannels(eligibleChannels);
        ArrayList<LayoutChannel> orderedChannels = new ArrayList<>(eligibleChannels);
        // Custom sports groups get their order from the EPG manager, using the resolved channels
        // and AED context. requireEpgMetadata throws a 503 response if no EPG manager exists;
        // other groups use the layout's channel order.
        if (effectiveGroup.isCustomSportsGroup()) {
            orderedChannels = requireEpgMetadata().getSportsChannelList(
                    orderedChannels,
                    effectiveGroup,
                    resolvedChannels,
                    aedContext
            );
        } else {
            orderedChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
        }
        // Computed after ordering. A channel absent from this map gets the default name and logo
        // in buildResolvedChannel.
        Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> customPresentations =
                CustomSportsPresentationResolver.resolveAll(
                        effectiveGroup,
                        orderedChannels,
                        resolvedChannels,
                        aedContext
                );

        ArrayList<ResolvedChannel> resolvedGroupChannels = new ArrayList<>();
        for (LayoutChannel layoutChannel : orderedChannels) {
            Channel channel = resolvedChannels.get(layoutChannel);
            // Channels whose source channel or source cannot be found are skipped silently, so the
            // output may be shorter than orderedChannels.
            if (channel == null) {
                continue;
            }
            Source source = getSource(layoutChannel.getSourceId());
            if (source == null) {
                continue;
            }
            resolvedGroupChannels.add(buildResolvedChannel(
                    group,
                    layoutChannel,
                    channel,
                    source,
                    customPresentations.get(layoutChannel)
            ));
        }
        return resolvedGroupChannels;
    }

    private ResolvedChannel buildResolvedChannel(ResolvedGroup group, LayoutChannel layoutChannel,
                                                 Channel channel, Source source) {
        return buildResolvedChannel(group, layoutChannel, channel, source, null);
    }

    private ResolvedChannel buildResolvedChannel(ResolvedGroup group, LayoutChannel layoutChannel,
                                                 Channel channel, Source source,
                                                 CustomSportsPresentationResolver.Presentation customPresentation) {
        // The name comes from LayoutChannelNameResolver unless the mode is NAMED_UNIVERSAL. In
        // that mode a custom presentation's name wins, otherwise the source-prefixed name is
        // built. The logo likewise prefers the presentation, and the tvg id is always built from
        // the channel.
        return new ResolvedChannel(
                group,
                layoutChannel,
                channel,
                source,
                layoutChannel.getNameMode() != LayoutChannelNameMode.NAMED_UNIVERSAL ?
                        LayoutChannelNameResolver.resolve(layoutChannel, channel, aedContext) :
                        customPresentation == null ? buildOutputChannelName(channel, source) : customPresentation.channelName(),
                customPresentation == null ? buildOutputChannelLogo(channel) : customPresentation.logo(),
                buildOutputTvgid(channel)
        );
    }

    /**
     * Applies a non-empty source prefix before or after the name depending on isUseAsPrefix. With
     * prefix "UK: " and name "News", the result is "UK: News", or "NewsUK: " when it is used as a
     * suffix.
     */
    private String buildOutputChannelName(Channel channel, Source source) {
        String nameToReturn = getNonPrefixedOutputChannelName(channel);

        if (source != null && source.getPrefix() != null && !source.getPrefix().isEmpty()) {
            if (source.isUseAsPrefix()) {
                return source.getPrefix() + nameToReturn;
            }
            return nameToReturn + source.getPrefix();
        }

        return nameToReturn;
    }

    /**
     * Non-dummy channels keep their own name. For dummy channels an active AED state with a
     * non-empty name wins. If an assignment exists without such a name, the plain channel name is
     * returned and stored AED values are ignored.
     */
    private String getNonPrefixedOutputChannelName(Channel channel) {
        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
            return channel.getChannelname();
        }

        EpgAdvancedDummyChannel epgAdvancedDummyChannel = getAdvancedDummyChannel(channel.getTvgid());
        if (epgAdvancedDummyChannel != null) {
            AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                    aedContext,
                    channel,
                    epgAdvancedDummyChannel,
                    null
            );
            if (state.active() && state.channelName() != null && !state.channelName().isEmpty()) {
                return state.channelName();
            }
            if (state.assignment() != null) {
                return channel.getChannelname();
            }
        }

        // Reached only when there is no advanced dummy channel or the resolved state has no
        // assignment. Then the last stored AED name is used if it is still valid for this channel
        // and non-empty.
        if (epgAdvancedDummyChannel != null &&
                AEDStateValidity.isStoredAedPresentationValid(channel, epgAdvancedDummyChannel) &&
                channel.getLastAEDUpdateChannelName() != null &&
                !channel.getLastAEDUpdateChannelName().isEmpty()) {
            return channel.getLastAEDUpdateChannelName();
        }

        return channel.getChannelname();
    }

    /**
     * Same decision order as the name: active AED logo, then plain logo when an assignment exists,
     * then a valid stored AED logo, then the channel logo.
     */
    private String buildOutputChannelLogo(Channel channel) {
        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
            return channel.getTvglogo();
        }

        EpgAdvancedDummyChannel epgAdvancedDummyChannel = getAdvancedDummyChannel(channel.getTvgid());
        if (epgAdvancedDummyChannel != null) {
            AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                    aedContext,
                    channel,
                    epgAdvancedDummyChannel,
                    null
            );
            if (state.active() && state.logo() != null && !state.logo().isEmpty()) {
                return state.logo();
            }
            if (state.assignment() != null) {
                return channel.getTvglogo();
            }
        }

        if (epgAdvancedDummyChannel != null &&
                AEDStateValidity.isStoredAedPresentationValid(channel, epgAdvancedDummyChannel) &&
                channel.getLastAEDUpdateLogo() != null &&
                !channel.getLastAEDUpdateLogo().isEmpty()) {
            return channel.getLastAEDUpdateLogo();
        }

        return channel.getTvglogo();
    }

    private String buildOutputTvgid(Channel channel) {
        String tvgid = channel.getTvgid();
        // A missing tvg id or the literal text "null" in any letter case produces an empty id.
        if (tvgid == null || tvgid.equalsIgnoreCase("null")) {
            return "";
        }

        // Name-based dummy ids combine the channel name's letters and digits with ".d" and the tvg
        // id's digits. For example, name "News 24!" with tvg id "a1b2" gives "News24.d12".
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            String suffix = tvgid.replaceAll("[^0-9]", "");
            return channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
        }

        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
            return tvgid;
        }

        EpgAdvancedDummyChannel epgAdvancedDummyChannel = getAdvancedDummyChannel(tvgid);
        if (epgAdvancedDummyChannel == null) {
            return tvgid;
        }
        if (!persistAedAssignments) {
            // Without persisted assignments, a positive AED number is prefixed. For example,
            // number 3 and tvg id "game" give "3.game"; zero or less leaves the tvg id unchanged.
            return channel.getAEDNumber() > 0 ? channel.getAEDNumber() + "." + tvgid : tvgid;
        }

        // With persisted assignments, the id comes from the database's AED output ids for this
        // channel.
        return IPTVBoss.getDatabase().getAedOutputIds().outputId(channel);
    }

    private EpgAdvancedDummyChannel getAdvancedDummyChannel(String tvgid) {
        if (tvgid == null || tvgid.isEmpty()) {
            return null;
        }
        // containsKey is checked so that cached null results count as hits.
        if (advancedDummyChannelsById.containsKey(tvgid)) {
            return advancedDummyChannelsById.get(tvgid);
        }

        EpgAdvancedDummyChannel channel = requireEpgMetadata().getAdvancedDummyChannel(tvgid);
        advancedDummyChannelsById.put(tvgid, channel);
        return channel;
    }

    /**
     * Static so other XC code can share the same 503 behaviour when the EPG manager is absent.
     */
    static EpgManager requireEpgMetadata() {
        EpgManager manager = IPTVBoss.getEpgManger();
        if (manager == null) {
            throw new ServiceUnavailableResponse("XC EPG metadata is unavailable");
        }
        return manager;
    }

    /**
     * First pass answers from the positive and negative caches and groups the remaining channels
     * by source id. The second pass fetches each source once and records every miss in
     * missingChannels. The LinkedHashMap keeps the input order; layout channels sharing a key map
     * to the same Channel.
     */
    private Map<LayoutChannel, Channel> resolveChannels(List<LayoutChannel> layoutChannels) {
        HashMap<LayoutChannel, Channel> resolvedChannels = new LinkedHashMap<>();
        HashMap<Integer, ArrayList<LayoutChannel>> bySource = new HashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            String cacheKey = buildChannelLookupKey(layoutChannel);
            if (missingChannels.contains(cacheKey)) {
                continue;
            }
            Channel channel = channelsByLookupKey.get(cacheKey);
            if (channel != null) {
                resolvedChannels.put(layoutChannel, channel);
                continue;
            }
            bySource.computeIfAbsent(layoutChannel.getSourceId(), ignored -> new ArrayList<>()).add(layoutChannel);
        }

        for (Map.Entry<Integer, ArrayList<LayoutChannel>> sourceEntry : bySource.entrySet()) {
            Map<String, Channel> channels = getChannelsForSource(sourceEntry.getKey(), sourceEntry.getValue());
            for (LayoutChannel layoutChannel : sourceEntry.getValue()) {
                String cacheKey = buildChannelLookupKey(layoutChannel);
                Channel channel = channels.get(cacheKey);
                if (channel == null) {
                    missingChannels.add(cacheKey);
                    continue;
                }
                channelsByLookupKey.put(cacheKey, channel);
                resolvedChannels.put(layoutChannel, channel);
            }
        }

        return resolvedChannels;
    }

    private Channel resolveChannel(LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            return null;
        }
        String cacheKey = buildChannelLookupKey(layoutChannel);
        if (missingChannels.contains(cacheKey)) {
            return null;
        }

        Channel channel = channelsByLookupKey.get(cacheKey);
        if (channel != null) {
            return channel;
        }

        // Falls back to a one-element batch, which also fills the caches for this key.
        Map<LayoutChannel, Channel> resolvedChannels = resolveChannels(List.of(layoutChannel));
        return resolvedChannels.get(layoutChannel);
    }

    private LayoutChannel parseCombinedId(String combinedId) {
        try {
            // The last four characters are parsed as an integer to drop leading zeros. For
            // example, "1230007" gives layout "7" and channel 123. Any exception, including short,
            // non-numeric or null input or a failing lookup, yields null.
            String channelLayoutId = Integer.toString(Integer.parseInt(combinedId.substring(combinedId.length() - 4)));
            String channelId = combinedId.substring(0, combinedId.length() - 4);
            return IPTVBoss.getDatabase().getLayoutChannel(channelLayoutId, Integer.parseInt(channelId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Non-linked groups are their own effective group. Linked groups are resolved once per linked
     * layout and group pair, and a missing target is cached as null.
     */
    private LayoutGroup getEffectiveGroup(LayoutGroup group) {
        if (group instanceof LinkedLayoutGroup linkedGroup) {
            String key = linkedGroup.getLinkedLayoutId() + "|" + linkedGroup.getLinkedGroupId();
            if (effectiveGroupsByKey.containsKey(key)) {
                return effectiveGroupsByKey.get(key);
            }
            LayoutGroup effectiveGroup;
            if (useLoadedRuntime) {
                Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                effectiveGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
            } else {
                long startedNanos = System.nanoTime();
                try {
                    effectiveGroup = IPTVBoss.getDatabase().getLayoutGroup(
                            linkedGroup.getLinkedLayoutId(),
                            linkedGroup.getLinkedGroupId()
                    );
                } finally {
                    recordDatabase("effective linked group=" + linkedGroup.getLinkedGroupId(), startedNanos);
                }
            }
            effectiveGroupsByKey.put(key, effectiveGroup);
            return effectiveGroup;
        }
        return group;
    }

    private Source getSource(int sourceId) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so a missing
        // source is looked up again on every call.
        return sourcesById.computeIfAbsent(sourceId, ignored -> {
            if (useLoadedRuntime) {
                return IPTVBoss.getSourceManager().getSource(sourceId);
            }
            long startedNanos = System.nanoTime();
            try {
                return IPTVBoss.getDatabase().getSource(sourceId);
            } finally {
                recordDatabase("source=" + sourceId, startedNanos);
            }
        });
    }

    /**
     * Runtime mode asks the loaded source for each layout channel. Persist mode runs one database
     * query per batch. Otherwise the whole source is loaded once and cached, and the map is keyed
     * like buildChannelLookupKey in each case.
     */
    private Map<String, Channel> getChannelsForSource(int sourceId, List<LayoutChannel> layoutChannels) {
        if (useLoadedRuntime) {
            Source source = getSource(sourceId);
            if (source == null) {
                return Map.of();
            }
            LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
            for (LayoutChannel layoutChannel : layoutChannels) {
                Channel channel = source.findLoadedChannel(
                        layoutChannel.getChannelKey(),
                        layoutChannel.getCategoryId(),
                        layoutChannel.getType()
                );
                if (channel != null) {
                    channels.put(buildChannelLookupKey(layoutChannel), channel);
                }
            }
            return channels;
        }
        // Results here are not cached per source; repeat hits come only from channelsByLookupKey
        // and missingChannels in resolveChannels.
        if (persistAedAssignments) {
            long startedNanos = System.nanoTime();
            try {
                return IPTVBoss.getDatabase().getChannelsForLayoutChannels(sourceId, layoutChannels);
            } finally {
                recordDatabase("source channel lookup source=" + sourceId, startedNanos);
            }
        }

        return sourceChannelsBySourceId.computeIfAbsent(sourceId, this::loadAllChannelsForSource);
    }

    /**
     * Keys are built from each channel's own fields in the same format as layout-channel keys, so
     * lookups match. A later channel with an equal key replaces an earlier one.
     */
    private Map<String, Channel> loadAllChannelsForSource(int sourceId) {
        Source source = getSource(sourceId);
        if (source == null) {
            return Map.of();
        }

        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        ArrayList<Channel> sourceChannels;
        long startedNanos = System.nanoTime();
        try {
            sourceChannels = IPTVBoss.getDatabase().getChannels(source);
        } finally {
            recordDatabase("all source channels source=" + sourceId, startedNanos);
        }
        for (Channel channel : sourceChannels) {
            channels.put(buildChannelLookupKey(
                    sourceId,
                    channel.getChannelKey(),
                    channel.getType(),
                    channel.getCategoryId()
            ), channel);
        }
        return channels;
    }

    private ArrayList<LayoutChannel> loadDatabaseLayoutChannels(int layoutId, int groupId) {
        long startedNanos = System.nanoTime();
        try {
            return IPTVBoss.getDatabase().getLayoutChannels(layoutId, groupId);
        } finally {
            recordDatabase("layout channels group=" + groupId, startedNanos);
        }
    }

    /**
     * Does nothing without a profiler. The elapsed time is measured from the given start to now.
     */
    private void recordDatabase(String operation, long startedNanos) {
        if (profiler != null) {
            profiler.recordDatabase(operation, System.nanoTime() - startedNanos);
        }
    }

    private boolean canAccessLayoutChannel(LayoutChannel layoutChannel) {
        // A null user means no access filtering.
        return user == null || XCRequestSupport.canAccessLayoutChannel(user, layoutChannel);
    }

    private String buildChannelLookupKey(LayoutChannel layoutChannel) {
        return buildChannelLookupKey(
                layoutChannel.getSourceId(),
                layoutChannel.getChannelKey(),
                layoutChannel.getType(),
                layoutChannel.getCategoryId()
        );
    }

    private String buildChannelLookupKey(int sourceId, String channelKey, Category.Type type, String categoryId) {
        // For example, source 5, channel key "abc" and category "12" give "5|abc|", then the
        // type's string form, then "|12".
        return sourceId + "|" + channelKey + "|" + type + "|" + categoryId;
    }
}

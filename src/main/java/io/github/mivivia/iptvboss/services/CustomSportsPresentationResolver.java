/*
 * Works out the channel name and logo shown for channels in a custom sports layout group.
 * resolveAll walks the group's final channel list in order, gives each eligible channel a 1-based
 * ordinal and hands it to resolve. resolve combines the group's numbered name and logo, any active
 * advanced dummy EPG state and the channel's own values, following the group's override flags.
 * Logos come from the group's own {num} template or from CustomSportsLogoCatalog. The chosen name
 * then gets its source's prefix or suffix.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class CustomSportsPresentationResolver {
    private CustomSportsPresentationResolver() {
    }

    /**
     * When produced by resolve, neither part is null, because missing values become empty strings.
     */
    public record Presentation(String channelName, String logo) {
    }

    public static Map<LayoutChannel, Presentation> resolveAll(LayoutGroup group,
                                                             List<LayoutChannel> finalChannels,
                                                             Map<LayoutChannel, Channel> resolvedChannels,
                                                             AedResolutionContext context) {
        return resolveAll(group, finalChannels, resolvedChannels, null, context);
    }

    /**
     * Keys are compared by identity, so each LayoutChannel instance gets its own entry even if two
     * are equal. A null group, or one that is not a custom sports group, yields an empty map.
     * Channels with no resolved Channel get no entry.
     */
    public static Map<LayoutChannel, Presentation> resolveAll(LayoutGroup group,
                                                             List<LayoutChannel> finalChannels,
                                                             Map<LayoutChannel, Channel> resolvedChannels,
                                                             Map<LayoutChannel, Source> resolvedSources,
                                                             AedResolutionContext context) {
        Map<LayoutChannel, Presentation> result = new IdentityHashMap<>();
        if (group == null || !group.isCustomSportsGroup()) {
            return result;
        }
        int linearOrdinal = 0;
        int excluded = 0;
        for (int index = 0; index < finalChannels.size(); index++) {
            LayoutChannel layoutChannel = finalChannels.get(index);
            Channel channel = resolvedChannels == null ? null : resolvedChannels.get(layoutChannel);
            if (channel == null) {
                continue;
            }
            // With linear channels excluded, a channel whose EPG source is not the dummy one gets
            // no presentation here and takes no ordinal.
            if (group.isExcludeLinearChannels() && channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
                continue;
            }
            if (layoutChannel.isIgnoreCustomPresentation()) {
                excluded++;
                continue;
            }
            Source source = resolvedSources == null ? null : resolvedSources.get(layoutChannel);
            // Groups that exclude linear channels number only the presented channels,
            // consecutively. Otherwise the ordinal is the list position minus the channels ignored
            // so far, so unresolved channels still use up a number. For A, unresolved B, ignored C
            // and D, A gets 1 and D gets 3 + 1 - 1 = 3.
            int ordinal = group.isExcludeLinearChannels() ? ++linearOrdinal : index + 1 - excluded;
            result.put(layoutChannel, resolve(group, layoutChannel, channel, ordinal, context, source));
        }
        return result;
    }

    public static Presentation resolve(LayoutGroup group,
                                       LayoutChannel layoutChannel,
                                       Channel channel,
                                       int ordinal,
                                       AedResolutionContext context) {
        return resolve(group, layoutChannel, channel, ordinal, context, null);
    }

    /**
     * capturedSource, when given, decides the name prefix instead of a lookup through the global
     * source manager.
     */
    public static Presentation resolve(LayoutGroup group,
                                       LayoutChannel layoutChannel,
                                       Channel channel,
                                       int ordinal,
                                       AedResolutionContext context,
                                       Source capturedSource) {
        if (channel == null) {
            return new Presentation("", "");
        }
        // Mirrors the skip in resolveAll for direct calls: a linear channel keeps its own name and
        // logo, with only the source prefix applied.
        if (group != null && group.isExcludeLinearChannels() && channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
            return new Presentation(withSourcePrefix(channel, channel.getChannelname(), capturedSource),
                    nullToEmpty(channel.getTvglogo()));
        }

        String groupName = renderGroupName(group, ordinal);
        String aedName = null;
        String aedLogo = null;
        // Advanced dummy state is consulted only for dummy-EPG channels that have a tvg id and a
        // context. Its name or logo is kept only when the state is active, the value differs from
        // the channel's own and it is not blank. Otherwise it stays null and resolution falls
        // through to the next choice.
        if (channel.getEpgSourceId() == EpgSourceIds.DUMMY && channel.getTvgid() != null && context != null) {
            EpgAdvancedDummyChannel aed = context.aed(channel.getTvgid());
            if (aed != null) {
                AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(context, channel, aed, group, groupName);
                if (state.active()) {
                    if (!Objects.equals(state.channelName(), channel.getChannelname())) {
                        aedName = textOrNull(state.channelName());
                    }
                    if (!Objects.equals(state.logo(), channel.getTvglogo())) {
                        aedLogo = textOrNull(state.logo());
                    }
                }
            }
        }

        // Name precedence: the group name when the group overrides AED names, then the AED name,
        // then the group name, then the channel name. The logo follows the same order, using the
        // group logo and the logo override flag.
        String groupLogo = renderGroupLogo(group, ordinal);
        String name;
        if (groupName != null && group.isOverrideAedName()) {
            name = groupName;
        } else if (aedName != null) {
            name = aedName;
        } else {
            name = groupName != null ? groupName : channel.getChannelname();
        }

        String logo;
        if (groupLogo != null && group.isOverrideAedLogo()) {
            logo = groupLogo;
        } else if (aedLogo != null) {
            logo = aedLogo;
        } else {
            logo = groupLogo != null ? groupLogo : channel.getTvglogo();
        }
        return new Presentation(withSourcePrefix(channel, name, capturedSource), nullToEmpty(logo));
    }

    /**
     * A blank prefix disables group naming and returns null. Padding above 0 zero-fills without
     * truncating: prefix Sports with padding 2 gives Sports 05 for ordinal 5 and Sports 123 for
     * ordinal 123.
     */
    private static String renderGroupName(LayoutGroup group, int ordinal) {
        String prefix = group.getSportsNamePrefix();
        if (prefix.isBlank()) {
            return null;
        }
        String number = group.getSportsNamePadding() <= 0
                ? Integer.toString(ordinal)
                : String.format(Locale.ROOT, "%0" + group.getSportsNamePadding() + "d", ordinal);
        return prefix + " " + number;
    }

    /**
     * The group's own template takes precedence over a catalog logo set, and an unknown or blank
     * set id yields null. For a catalog set, the name padding applies only when the set has no
     * fixed filename width.
     */
    private static String renderGroupLogo(LayoutGroup group, int ordinal) {
        String template = group.getSportsLogoTemplate();
        if (!template.isBlank()) {
            return renderTemplate(template, ordinal, group.getSportsNamePadding());
        }
        CustomSportsLogoCatalog.LogoSet logoSet = CustomSportsLogoCatalog.find(group.getSportsLogoSet());
        return logoSet == null ? null : logoSet.render(ordinal, group.getSportsNamePadding());
    }

    /**
     * Uses the same zero-fill rule as group names and replaces every {num}. A null or blank
     * template returns null.
     */
    public static String renderTemplate(String template, int ordinal, int padding) {
        if (template == null || template.isBlank()) {
            return null;
        }
        String number = padding <= 0
                ? Integer.toString(ordinal)
                : String.format(Locale.ROOT, "%0" + padding + "d", ordinal);
        return template.replace("{num}", number);
    }

    private static String withSourcePrefix(Channel channel, String name) {
        return withSourcePrefix(channel, name, null);
    }

    /**
     * A null or empty prefix leaves the name unchanged. Otherwise isUseAsPrefix puts the prefix in
     * front, and false appends it. Without a captured source, the source is looked up by the
     * channel's source id, and any runtime exception from that lookup yields the bare name.
     */
    private static String withSourcePrefix(Channel channel, String name, Source capturedSource) {
        String output = nullToEmpty(name);
        if (capturedSource != null) {
            if (capturedSource.getPrefix() == null || capturedSource.getPrefix().isEmpty()) {
                return output;
            }
            return capturedSource.isUseAsPrefix()
                    ? capturedSource.getPrefix() + output
                    : output + capturedSource.getPrefix();
        }
        try {
            Source source = IPTVBoss.getSourceManager() == null
                    ? null
                    : IPTVBoss.getSourceManager().getSource(channel.getSourceId());
            if (source == null || source.getPrefix() == null || source.getPrefix().isEmpty()) {
                return output;
            }
            return source.isUseAsPrefix() ? source.getPrefix() + output : output + source.getPrefix();
        } catch (RuntimeException ignored) {
            return output;
        }
    }

    private static String textOrNull(String text) {
        return text == null || text.isBlank() ? null : text;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}

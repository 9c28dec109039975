/*
 * Builds the display name for a channel assigned to an advanced dummy EPG config, returning the
 * channel's own name whenever the config, template or rendering gives nothing usable. resolve
 * chooses between two modes: a template with no recognized placeholder is run as a regular
 * expression against the channel's lookup names, and a template with placeholders is rendered by
 * BossSportUtils from an event title plus title parts taken by the config's title regex. The
 * shorter resolve and resolveTemplate overloads only pass null for the trailing competitor and
 * prefix arguments. All methods are static and share no state.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AedChannelNameService {
    /**
     * Passed as the time format to both render calls; the pattern gives 24-hour values such as
     * 19:05.
     */
    private static final DateTimeFormatter TEMPLATE_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private AedChannelNameService() {
    }

    public static String resolve(EpgAdvancedDummyChannel aed, Channel channel, BossLeague league, BossEvent event) {
        return resolve(aed, channel, league, event, null);
    }

    public static String resolve(EpgAdvancedDummyChannel aed, Channel channel, BossLeague league, BossEvent event, BossTeam competitor) {
        return resolve(aed, channel, league, event, competitor, null);
    }

    public static String resolve(EpgAdvancedDummyChannel aed, Channel channel, BossLeague league, BossEvent event,
                                 BossTeam competitor, String channelNamePrefix) {
        // Computed up front so every early return yields the same value: the channel name, or an
        // empty string when the channel or its name is null.
        String fallbackName = getFallbackName(channel);
        if (aed == null) {
            return fallbackName;
        }

        String channelNameTemplate = aed.getChannelNameRegex();
        if (channelNameTemplate == null || channelNameTemplate.isBlank()) {
            return fallbackName;
        }
        // A template with no placeholder token is treated as a plain regex, so a template such as
        // "^(\\w+) HD" returns the first word of the first matching lookup name.
        if (!usesAdvancedChannelNameTemplate(channelNameTemplate)) {
            return getPlainRegexMatch(channel, aed, channelNameTemplate, fallbackName);
        }

        List<String> regexTitles = RegexAEDService.getAEDTitleParts(
                channel,
                aed,
                aed.getTitleRegex(),
                false
        );
        // sportsBased is the inverse of isRegexBased, so a non-regex config renders only when an
        // event is supplied and otherwise returns the fallback.
        return resolveTemplate(
                channelNameTemplate,
                fallbackName,
                regexTitles,
                !aed.isRegexBased(),
                aed.getTeamDelimiter(),
                aed.isNormalizeOutput(),
                aed.isUseAmericanLogo(),
                league,
                event,
                competitor,
                channelNamePrefix
        );
    }

    public static String resolveTemplate(String template, String fallbackName,
                                          List<String> regexTitles, boolean sportsBased,
                                          String teamDelimiter, boolean normalize,
                                          boolean useAmericanLogo, BossLeague league,
                                          BossEvent event, BossTeam competitor) {
        return resolveTemplate(template, fallbackName, regexTitles, sportsBased, teamDelimiter,
                normalize, useAmericanLogo, league, event, competitor, null);
    }

    public static String resolveTemplate(String template, String fallbackName,
                                          List<String> regexTitles, boolean sportsBased,
                                          String teamDelimiter, boolean normalize,
                                          boolean useAmericanLogo, BossLeague league,
                                          BossEvent event, BossTeam competitor, String channelNamePrefix) {
        if (template == null || template.isBlank()) {
            return fallbackName;
        }
        // A sports render needs the event to build its leading title; without one the fallback is
        // returned before any work.
        if (sportsBased && event == null) {
            return fallbackName;
        }

        // The event title, when present, is always element 0, followed by the non-blank regex
        // parts in their original order.
        List<String> titles = new ArrayList<>();
        if (sportsBased) {
            String eventTitle = BossSportUtils.getEventTitle(league, event, useAmericanLogo);
            if (eventTitle == null || eventTitle.isBlank()) {
                // If the sport utility gives no title, the event name is used, then its short name
                // when the name is null or blank.
                eventTitle = event == null ? "" : firstNonBlank(event.name(), event.shortName());
            }
            if (eventTitle == null || eventTitle.isBlank()) {
                return fallbackName;
            }
            titles.add(eventTitle);
        }
        if (regexTitles != null) {
            titles.addAll(regexTitles.stream().filter(title -> title != null && !title.isBlank()).toList());
        }

        // Only the exact lowercase alias "{team}" is rewritten to "{team1}"; the replace is
        // case-sensitive, although usesAdvancedChannelNameTemplate matches case-insensitively.
        String normalizedTemplate = template.replace("{team}", "{team1}");
        String rendered;
        // With an event, the event-aware overload receives league, event and competitor, and the
        // last flag is true exactly when league is null; without one, teams are split out of the
        // titles by the configured delimiter.
        if (event != null) {
            rendered = BossSportUtils.getChannelNameSectionText(
                    normalizedTemplate,
                    normalizedTemplate,
                    titles,
                    null,
                    null,
                    null,
                    null,
                    TEMPLATE_TIME_FORMAT,
                    league, event, competitor, normalize, channelNamePrefix, league == null
            );
        } else {
            rendered = BossSportUtils.getChannelNameSectionText(
                    normalizedTemplate,
                    normalizedTemplate,
                    titles,
                    null,
                    getTeams(titles, teamDelimiter),
                    TEMPLATE_TIME_FORMAT,
                    normalize,
                    channelNamePrefix
            );
        }
        // Any remaining "{" is treated as an unresolved placeholder and the whole result is
        // replaced by the fallback, so a literal brace in the output also causes a fallback.
        if (rendered == null || rendered.isBlank() || rendered.contains("{")) {
            return fallbackName;
        }
        return rendered.trim();
    }

    /**
     * Matching is a lowercase substring test, and tokens like "{title", "{league", "{team" and
     * "{if" accept any suffix, so "{Title2}" or "{team1}" count while "Live {foo}" does not.
     */
    public static boolean usesAdvancedChannelNameTemplate(String channelNameTemplate) {
        if (channelNameTemplate == null || channelNameTemplate.isBlank()) {
            return false;
        }
        String template = channelNameTemplate.toLowerCase(Locale.ROOT);
        return template.contains("{prefix}")
                || template.contains("{title")
                || template.contains("{shorttitle}")
                || template.contains("{league")
                || template.contains("{team")
                || template.contains("{summary}")
                || template.contains("{predictor}")
                || template.contains("{oddsml}")
                || template.contains("{arena}")
                || template.contains("{city}")
                || template.contains("{state}")
                || template.contains("{series}")
                || template.contains("{time}")
                || template.contains("{countdown}")
                || template.contains("{livetag}")
                || template.contains("{newline}")
                || template.contains("{if")
                || template.contains("{or:");
    }

    /**
     * Tries lookup names in the order AedChannelNameResolver gives, and the first name that
     * matches decides the result. It returns the first non-null capture group, or the whole match
     * when the pattern has no groups or none took part; a blank result becomes the fallback. With
     * "(\\d+)|(\\w+)" on "ESPN", group 1 is null, so "ESPN" from group 2 is returned. An invalid
     * pattern throws PatternSyntaxException, a RuntimeException, and also yields the fallback.
     */
    private static String getPlainRegexMatch(Channel channel, EpgAdvancedDummyChannel aed, String regex, String fallbackName) {
        if (channel == null) {
            return fallbackName;
        }
        try {
            Pattern pattern = Pattern.compile(regex);
            for (String candidate : AedChannelNameResolver.getOrderedLookupNames(channel, aed)) {
                Matcher matcher = pattern.matcher(candidate);
                if (!matcher.find()) {
                    continue;
                }
                if (matcher.groupCount() >= 1) {
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        if (matcher.group(i) != null) {
                            return matcher.group(i).isBlank() ? fallbackName : matcher.group(i).trim();
                        }
                    }
                }
                return matcher.group(0).isBlank() ? fallbackName : matcher.group(0).trim();
            }
            return fallbackName;
        } catch (RuntimeException ignored) {
            return fallbackName;
        }
    }

    private static String getFallbackName(Channel channel) {
        return channel == null || channel.getChannelname() == null ? "" : channel.getChannelname();
    }

    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second : first;
    }

    /**
     * Splits the first title that contains the delimiter into exactly two parts at its first
     * occurrence, quoting the delimiter so it is matched literally. "Lakers @ Celtics" with "@"
     * gives ["Lakers ", " Celtics"], untrimmed. It returns null when no title contains the
     * delimiter or the inputs are empty.
     */
    private static String[] getTeams(List<String> titles, String delimiter) {
        if (titles == null || titles.isEmpty() || delimiter == null || delimiter.isEmpty()) {
            return null;
        }
        for (String title : titles) {
            String[] teams = title.split(java.util.regex.Pattern.quote(delimiter), 2);
            if (teams.length > 1) {
                return teams;
            }
        }
        return null;
    }
}

/*
 * Pulls event titles, dates and times out of channel names with user-supplied regular expressions,
 * then turns them into parsed dates, times and zone-shifted start instants. Channel-based
 * overloads try each name from AedChannelNameResolver in the order it gives and stop at the first
 * name that yields a result. Captured date and time text is parsed against lists of user patterns;
 * time text and time patterns are first expanded into spacing and case variants.
 * getResolvedRegexEvents chains these steps for each lookup name and returns the events sorted by
 * start instant. All members are static and share only the precompiled meridiem pattern.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.sources.Channel;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexAEDService {
    /**
     * Matches an hour with optional minutes followed by A or P and M, with any spacing and either
     * case; group 1 holds the digits and group 2 the letter.
     */
    private static final Pattern MERIDIEM_TIME_PATTERN = Pattern.compile("(?i)\\b(\\d{1,2}(?::\\d{1,2})?)\\s*([AP])\\s*M\\b");

    /**
     * A null value means no usable capture; invalidRegex is true only when the pattern failed to
     * compile, so callers can tell a bad pattern from a name that does not match.
     */
    public record RegexCaptureResult(String value, boolean invalidRegex) {
        public boolean hasMatch() {
            return value != null;
        }
    }
    /**
     * From getLocalDateResult the value is never null; parsed is false when today's date was
     * substituted.
     */
    public record LocalDateParseResult(LocalDate value, boolean parsed) {}
    /**
     * explicitDate records whether the date came from the name; when false, localDate is today.
     * eventStartTime is the output-zone time converted to an instant.
     */
    public record ResolvedRegexEvent(String lookupName, List<String> titles, LocalDate localDate, LocalTime localTime, Instant eventStartTime, boolean explicitDate) {}

    /**
     * Collects every match, not just the first, and matching ignores case. For example, "(\w+) vs
     * (\w+)" on "Lions vs Bears" gives ["Lions", "Bears"].
     */
    public static List<String> getAEDTitleParts(String channelName, String regex, boolean withError){
        if (regex == null || regex.isBlank() || channelName == null){
            return List.of();
        }

        List<String> parts = new ArrayList<>();

        try {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(channelName);
            while (matcher.find()) {
                int groups = matcher.groupCount();
                if (groups >= 1) {
                    // Each capture group becomes its own part; groups that did not take part in
                    // the match, or that trim to empty, are dropped.
                    for (int i = 1; i <= groups; i++) {
                        String g = matcher.group(i);
                        if (g != null) {
                            String t = g.trim();
                            if (!t.isEmpty()) parts.add(t);
                        }
                    }
                } else {
                    // With no capture groups the whole match is the part.
                    String g0 = matcher.group(0);
                    if (g0 != null) {
                        String t = g0.trim();
                        if (!t.isEmpty()) parts.add(t);
                    }
                }
            }

            return parts;
        } catch (Exception e) {
            if (withError){
                return List.of("ERROR - " + e.getMessage());
            } else {
                return List.of();
            }
        }
    }

    public static List<String> getAEDTitleParts(Channel channel, String regex, boolean withError) {
        return getAEDTitleParts(channel, null, regex, withError);
    }

    /**
     * Compiles the pattern once and tries each lookup name in order; the first name giving at
     * least one part wins, and names giving nothing fall through to the next.
     */
    public static List<String> getAEDTitleParts(Channel channel, EpgAdvancedDummyChannel epgChannel, String regex, boolean withError){
        if (channel == null) {
            return List.of();
        }
        if (regex == null || regex.isBlank()){
            return List.of();
        }

        try {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            for (String candidate : AedChannelNameResolver.getOrderedLookupNames(channel, epgChannel)) {
                List<String> parts = getAEDTitleParts(candidate, pattern);
                if (!parts.isEmpty()) {
                    return parts;
                }
            }
            return List.of();
        } catch (Exception e) {
            return withError ? List.of("ERROR - " + e.getMessage()) : List.of();
        }
    }

    public static LocalDate getAEDDate(Channel chan, String dateRegex, ArrayList<String> dateFormats){
        return getAEDDate(chan, null, dateRegex, dateFormats);
    }

    public static LocalDate getAEDDate(Channel chan, EpgAdvancedDummyChannel epgChannel, String dateRegex, ArrayList<String> dateFormats){
        String date = getDate(dateRegex, chan, epgChannel);
        return getLocalDate(date, dateFormats);
    }

    public static boolean hasExplicitRegexDate(Channel channel, String dateRegex) {
        return hasExplicitRegexDate(channel, null, dateRegex);
    }

    public static boolean hasExplicitRegexDate(Channel channel, EpgAdvancedDummyChannel epgChannel, String dateRegex) {
        return getDateResult(dateRegex, channel, epgChannel).hasMatch();
    }

    public static String getDate(String dateRegex, Channel chan){
        return getDate(dateRegex, chan, null);
    }

    public static String getDate(String dateRegex, Channel chan, EpgAdvancedDummyChannel epgChannel) {
        return getDateResult(dateRegex, chan, epgChannel).value();
    }

    public static String getDate(String dateRegex, String channelName) {
        return getDateResult(dateRegex, channelName).value();
    }

    public static RegexCaptureResult getDateResult(String dateRegex, Channel chan){
        return getDateResult(dateRegex, chan, null);
    }

    /**
     * Stops at the first name that matches. An invalid regex is also returned at once, since it
     * would fail the same way for every remaining name.
     */
    public static RegexCaptureResult getDateResult(String dateRegex, Channel chan, EpgAdvancedDummyChannel epgChannel) {
        for (String candidate : AedChannelNameResolver.getOrderedLookupNames(chan, epgChannel)) {
            RegexCaptureResult dateResult = getDateResult(dateRegex, candidate);
            if (dateResult.hasMatch() || dateResult.invalidRegex()) {
                return dateResult;
            }
        }
        return new RegexCaptureResult(null, false);
    }

    public static RegexCaptureResult getDateResult(String dateRegex, String channelName) {
        return extractFirstCapturedValue(dateRegex, channelName, false);
    }

    public static LocalDate getLocalDate(String date, ArrayList<String> dateFormats){
        return getLocalDateResult(date, dateFormats).value();
    }

    /**
     * Tries each format in list order and keeps the first that parses. Dots become spaces first,
     * so "Jan.15" is parsed as "Jan 15" and formats must expect spaces. A missing year takes the
     * current year, so "MMM d" on "Mar 5" yields March 5 of this year. A null date, an empty
     * format list or no successful format returns today with parsed false.
     */
    public static LocalDateParseResult getLocalDateResult(String date, ArrayList<String> dateFormats){
        LocalDate localDate = null;

        if (date != null) {
            if(date.contains(".")){
                date = date.replace(".", " ");
            }
            for (String dateFormat : dateFormats) {
                try {
                    DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
                            .parseCaseInsensitive()
                            .parseDefaulting(ChronoField.YEAR, LocalDate.now().getYear())
                            .appendPattern(dateFormat)
                            .toFormatter(Locale.US);
                    localDate = LocalDate.parse(date, dateFormatter);
                } catch (DateTimeParseException | IllegalArgumentException e) {
                    // fallback: pattern includes a year field and the parsed date also contains a year
                    if (e.getMessage() != null && e.getMessage().contains("differs from Year")) {
                        // Retries the same pattern without the defaulted year, so the year parsed
                        // from the text is used alone.
                        try {
                            DateTimeFormatter dateFormatter2 = new DateTimeFormatterBuilder()
                                    .parseCaseInsensitive()
                                    .appendPattern(dateFormat)
                                    .toFormatter(Locale.US);
                            localDate = LocalDate.parse(date, dateFormatter2);
                        } catch (DateTimeParseException | IllegalArgumentException ignored) {
                        }
                    }
                }
                if (localDate != null) {
                    break;
                }
            }

        }

        return new LocalDateParseResult(localDate == null ? LocalDate.now() : localDate, localDate != null);
    }

    /**
     * Reads the date and time as wall-clock time in the input zone and returns the wall-clock time
     * of the same instant in the output zone. For example, 19:00 in UTC on a winter day becomes
     * 14:00 in America/New_York. localDate must be non-null; only a null time returns null.
     */
    public static LocalDateTime getAEDLocalDateTime(LocalDate localDate, LocalTime localTime, String inputZone, String outputZone){
        if (localTime == null) {
            return null;
        }

        ZoneId inpZone = getZoneFromString(inputZone, ZoneId.of("UTC"));
        ZoneId outZone = getZoneFromString(outputZone, ZoneId.of("America/New_York"));

        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        ZonedDateTime zonedDateTime = startTime.atZone(inpZone);
        ZonedDateTime titleTime = zonedDateTime.withZoneSameInstant(outZone);
        return titleTime.toLocalDateTime();
    }

    /**
     * Blank or unrecognised zone ids fall back to the given default.
     */
    private static ZoneId getZoneFromString(String zone, ZoneId defaultZone) {
        if (zone == null || zone.isEmpty()) {
            return defaultZone;
        }

        try {
            return ZoneId.of(zone);
        } catch (Exception e) {
            return defaultZone;
        }
    }

    public static LocalTime getAEDRegexTime(String timeRegex, Channel chan, ArrayList<String> timeFormats){
        return getAEDRegexTime(timeRegex, chan, null, timeFormats);
    }

    public static LocalTime getAEDRegexTime(String timeRegex, Channel chan, EpgAdvancedDummyChannel epgChannel, ArrayList<String> timeFormats) {
        String time = getTime(timeRegex, chan, epgChannel);
        return getLocalTime(time, timeFormats);
    }

    public static String getTime(String timeRegex, Channel chan){
        return getTime(timeRegex, chan, null);
    }

    public static String getTime(String timeRegex, Channel chan, EpgAdvancedDummyChannel epgChannel) {
        return getTimeResult(timeRegex, chan, epgChannel).value();
    }

    public static RegexCaptureResult getTimeResult(String timeRegex, Channel chan){
        return getTimeResult(timeRegex, chan, null);
    }

    /**
     * Same first-match-or-invalid rule as the date lookup across the ordered names.
     */
    public static RegexCaptureResult getTimeResult(String timeRegex, Channel chan, EpgAdvancedDummyChannel epgChannel) {
        for (String candidate : AedChannelNameResolver.getOrderedLookupNames(chan, epgChannel)) {
            RegexCaptureResult timeResult = getTimeResult(timeRegex, candidate);
            if (timeResult.hasMatch() || timeResult.invalidRegex()) {
                return timeResult;
            }
        }
        return new RegexCaptureResult(null, false);
    }

    /**
     * Same collection rules as the public string overload, but with an already compiled pattern
     * and no error handling, so the channel overload can reuse one pattern for every name.
     */
    private static List<String> getAEDTitleParts(String channelName, Pattern pattern){
        if (pattern == null || channelName == null){
            return List.of();
        }

        List<String> parts = new ArrayList<>();
        Matcher matcher = pattern.matcher(channelName);
        while (matcher.find()) {
            int groups = matcher.groupCount();
            if (groups >= 1) {
                for (int i = 1; i <= groups; i++) {
                    String g = matcher.group(i);
                    if (g != null) {
                        String t = g.trim();
                        if (!t.isEmpty()) parts.add(t);
                    }
                }
            } else {
                String g0 = matcher.group(0);
                if (g0 != null) {
                    String t = g0.trim();
                    if (!t.isEmpty()) parts.add(t);
                }
            }
        }

        return parts;
    }

    /**
     * The captured text has its AM/PM spacing and case normalized before it is returned.
     */
    public static RegexCaptureResult getTimeResult(String timeRegex, String channelName) {
        return extractFirstCapturedValue(timeRegex, channelName, true);
    }

    public static String getTime(String timeRegex, String channelName) {
        return getTimeResult(timeRegex, channelName).value();
    }

    /**
     * Tries every format, every spacing variant of that format and every variant of the time text,
     * and returns the first parse. For "7:30pm" with "hh:mm a", the times tried are "7:30pm",
     * "7:30 PM" and "7:30PM", and "7:30 PM" parses under the variant "h:mm a".
     */
    public static LocalTime getLocalTime(String time, ArrayList<String> timeFormats){
        LocalTime localTime = null;
        if (time != null) {
            List<String> candidateTimes = buildCandidateTimes(time);
            for (String timeFormat : timeFormats) {
                for (String candidateFormat : buildCandidateTimeFormats(timeFormat)) {
                    for (String candidateTime : candidateTimes) {
                        try {
                            DateTimeFormatter timeFormatter = new DateTimeFormatterBuilder()
                                    .parseCaseInsensitive()
                                    .appendPattern(candidateFormat)
                                    .toFormatter(Locale.US);
                            localTime = LocalTime.parse(candidateTime, timeFormatter);
                        } catch (DateTimeParseException e) {

                        } catch (IllegalArgumentException e) {
                            // An invalid pattern is reported through the application error handler
                            // and stops the search, so later formats are not tried.
                            IPTVBoss.getErrorHandler().handleError("Date Time Formatter Error", "The date format (" + timeFormat + ") you have set for input time is invalid!", e);
                            return null;
                        }
                        if (localTime != null) {
                            return localTime;
                        }
                    }
                }
            }
        }
        return localTime;
    }

    /**
     * A name is kept only if it yields at least one title and a time that parses; the date is
     * optional and falls back to today. Blank names are skipped, and the result is sorted by start
     * instant, earliest first.
     */
    public static List<ResolvedRegexEvent> getResolvedRegexEvents(List<String> lookupNames, EpgAdvancedDummyChannel epgChannel) {
        if (lookupNames == null || lookupNames.isEmpty() || epgChannel == null) {
            return List.of();
        }

        // Formats are stored as one string separated by semicolons, such as "HH:mm;h:mm a".
        ArrayList<String> dateFormats = splitFormats(epgChannel.getDateFormat());
        ArrayList<String> timeFormats = splitFormats(epgChannel.getTimeFormat());
        ZoneId outputZone = getOutputZone(epgChannel.getOutputTimeZone());
        ArrayList<ResolvedRegexEvent> events = new ArrayList<>();

        for (String lookupName : lookupNames) {
            if (lookupName == null || lookupName.isBlank()) {
                continue;
            }

            List<String> titles = getAEDTitleParts(lookupName, epgChannel.getTitleRegex(), false);
            if (titles.isEmpty()) {
                continue;
            }

            RegexCaptureResult timeResult = getTimeResult(epgChannel.getTimeRegex(), lookupName);
            if (!timeResult.hasMatch()) {
                continue;
            }

            LocalTime localTime = getLocalTime(timeResult.value(), timeFormats);
            if (localTime == null) {
                continue;
            }

            RegexCaptureResult dateResult = getDateResult(epgChannel.getDateRegex(), lookupName);
            LocalDate localDate = getLocalDate(dateResult.value(), dateFormats);
            LocalDateTime localDateTime = getAEDLocalDateTime(localDate, localTime, epgChannel.getTimeZone(), epgChannel.getOutputTimeZone());
            if (localDateTime == null) {
                continue;
            }

            // localDateTime is already wall-clock time in the output zone, so attaching that zone
            // recovers the event's instant.
            Instant eventStartTime = localDateTime.atZone(outputZone).toInstant();
            events.add(new ResolvedRegexEvent(lookupName, titles, localDate, localTime, eventStartTime, dateResult.hasMatch()));
        }

        events.sort(Comparator.comparing(ResolvedRegexEvent::eventStartTime));
        return events;
    }

    private static ArrayList<String> splitFormats(String formats) {
        if (formats == null || formats.isEmpty()) {
            return new ArrayList<>();
        }
        // Each piece is used exactly as split; surrounding spaces are not trimmed here.
        return new ArrayList<>(List.of(formats.split(";")));
    }

    /**
     * Falls back to America/New_York, the same default getAEDLocalDateTime uses for the output
     * zone.
     */
    private static ZoneId getOutputZone(String outputTimeZone) {
        if (outputTimeZone == null || outputTimeZone.isEmpty()) {
            return ZoneId.of("America/New_York");
        }

        try {
            return ZoneId.of(outputTimeZone);
        } catch (Exception e) {
            return ZoneId.of("America/New_York");
        }
    }

    /**
     * Only the first match counts, and unlike title matching the pattern is case-sensitive. It
     * returns the first group that took part in the match, or the whole match when the pattern has
     * no groups. Text that trims to empty counts as no match, and only a syntax error sets
     * invalidRegex.
     */
    private static RegexCaptureResult extractFirstCapturedValue(String regex, String input, boolean normalizeTime) {
        if (regex == null || regex.isBlank() || input == null) {
            return new RegexCaptureResult(null, false);
        }

        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(input);
            if (!matcher.find()) {
                return new RegexCaptureResult(null, false);
            }

            String capturedValue = matcher.groupCount() >= 1
                    ? getFirstNonNullGroup(matcher)
                    : matcher.group(0);
            if (capturedValue == null) {
                return new RegexCaptureResult(null, false);
            }

            String normalizedValue = capturedValue.trim();
            if (normalizeTime) {
                normalizedValue = normalizeExtractedTime(normalizedValue);
            }
            return normalizedValue.isEmpty()
                    ? new RegexCaptureResult(null, false)
                    : new RegexCaptureResult(normalizedValue, false);
        } catch (PatternSyntaxException e) {
            return new RegexCaptureResult(null, true);
        }
    }

    private static String getFirstNonNullGroup(Matcher matcher) {
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                return matcher.group(i);
            }
        }
        return null;
    }

    /**
     * Whitespace runs become one space and every meridiem is rewritten as digits, a space and
     * upper-case AM or PM, so "11:05 a m" becomes "11:05 AM" and "7pm" becomes "7 PM".
     */
    private static String normalizeExtractedTime(String time) {
        if (time == null) {
            return null;
        }

        String normalizedTime = time.trim().replaceAll("\\s+", " ");
        Matcher matcher = MERIDIEM_TIME_PATTERN.matcher(normalizedTime);
        StringBuffer normalized = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(1) + " " + matcher.group(2).toUpperCase(Locale.US) + "M";
            matcher.appendReplacement(normalized, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(normalized);
        return normalized.toString();
    }

    /**
     * The LinkedHashSet drops duplicates but keeps the order collapsed, normalized, then
     * normalized with the space before AM/PM removed.
     */
    private static List<String> buildCandidateTimes(String time) {
        Set<String> candidates = new LinkedHashSet<>();
        String collapsedTime = time.trim().replaceAll("\\s+", " ");
        String normalizedTime = normalizeExtractedTime(time);

        candidates.add(collapsedTime);
        candidates.add(normalizedTime);
        if (normalizedTime != null) {
            candidates.add(normalizedTime.replaceAll(" (?i)([AP]M)\\b", "$1"));
        }
        return new ArrayList<>(candidates);
    }

    /**
     * Produces up to four variants: the format as given, with a space forced before "a", with "hh"
     * shortened to "h" so single-digit hours parse, and both changes together. A blank format
     * yields no variants.
     */
    private static List<String> buildCandidateTimeFormats(String timeFormat) {
        Set<String> candidates = new LinkedHashSet<>();
        String normalizedFormat = timeFormat == null ? "" : timeFormat.trim().replaceAll("\\s+", " ");
        if (normalizedFormat.isEmpty()) {
            return List.of();
        }
        String singleHourFormat = normalizedFormat.replace("hh", "h");

        candidates.add(normalizedFormat);
        candidates.add(normalizeMeridiemFormatSpacing(normalizedFormat));
        candidates.add(singleHourFormat);
        candidates.add(normalizeMeridiemFormatSpacing(singleHourFormat));
        return new ArrayList<>(candidates);
    }

    /**
     * Puts one space before a pattern letter "a" that is not already preceded by a space or quote,
     * so "h:mma" becomes "h:mm a".
     */
    private static String normalizeMeridiemFormatSpacing(String format) {
        return format
                .replaceAll("(?i)(?<!['\\s])a\\b", " a")
                .replaceAll("\\s+", " ")
                .trim();
    }
}

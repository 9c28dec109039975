/*
 * Supplies default placeholder patterns for event titles, descriptions, next-event entries,
 * off-air text and the output time, both through methods that pick a pattern by a stats flag and
 * through public constants holding many of the same strings.
 */
package io.github.mivivia.iptvboss.utils;

public class Constants {

    public static String getDefaultTitleFormat(boolean stats) {
        if (stats) {
            return "{title} {livetag}";
        }
        return "{title} {livetag}";
    }

    /**
     * With stats on, the description is only the {summary} placeholder; otherwise it is built from
     * the title and the start time.
     */
    public static String getDefaultDescriptionFormat(boolean stats) {
        if (stats) {
            return "{summary}";
        }
        return "{title} at {time}";
    }

    /**
     * The stats variant names two teams with their records, with {team2} placed first; the plain
     * variant is the title followed by a newline.
     */
    public static String getBackupDefaultDescriptionFormat(boolean stats) {
        if (stats) {
            return "{team2} {team2record} take on {team1} {team1record}.";
        }
        return "{title}\n";
    }

    public static String getDefaultNextEventTitleFormat(boolean stats) {
        if (stats) {
            return "Next Event: {title} at {time}";
        }
        return "Next Event: {title} at {time}";
    }

    public static String getDefaultNextEventDescriptionFormat(boolean stats) {
        if (stats) {
            return "{team2} {team2record} take on {team1} {team1record}.";
        }
        return "{title}\n";
    }

    /**
     * Fixed texts for after an event ends and, further down, for a day with no event; neither
     * carries a placeholder.
     */
    public static final String DEFAULT_AFTER_EVENT_FORMAT = "Signing Off";
    public static final String DEFAULT_NEXT_EVENT_TITLE_FORMAT = "Next Event: {title} at {time}";
    public static final String DEFAULT_NEXT_EVENT_DESCRIPTION_FORMAT = "{title}\n";

    public static final String DEFAULT_TITLE_FORMAT = "{title} {livetag}";
    public static final String DEFAULT_DESCRIPTION_FORMAT = "{title} at {time}";
    public static final String DEFAULT_NEXT_EVENT_TITLE_FORMAT_STATS = "Next Event: {title} at {time}";
    public static final String DEFAULT_NEXT_EVENT_DESCRIPTION_FORMAT_STATS = "{team2} {team2record} take on {team1} {team1record}.";
    public static final String DEFAULT_TITLE_FORMAT_STATS = "{title} {livetag}";
    public static final String DEFAULT_DESCRIPTION_FORMAT_STATS = "{summary}";
    /**
     * Date-time pattern: 12-hour hour and minutes with the AM/PM marker, the quoted literal "on",
     * then the abbreviated month and day of month.
     */
    public static final String DEFAULT_OUTPUT_TIME_FORMAT = "hh:mma 'on' MMM d";
    public static final String DEFAULT_NO_EVENT_FORMAT = "No Event Today";

}

/*
 * Keeps application-wide default settings for advanced dummy EPG channels. Each Field is stored as
 * a settings variable under the aed.defaults. prefix, and a Defaults object is rebuilt by laying
 * the stored values over a hard-coded built-in set. A channel value that is blank, null or not
 * positive counts as unset: resolve fills such values on a copy, and the resolve*Format methods
 * pick either the channel's own text format or the regex-based or sports-based default, chosen by
 * the channel's isRegexBased mode. applyProfile and normalizeNewChannel work the other way,
 * writing values onto a channel and then clearing any value that equals the current default. All
 * persistence goes through the global getDatabase accessor, and saveDefaults ends by invalidating
 * the AedResolutionContext cache.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossTeam;

import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Static-only holder: the private constructor blocks instances, and every public entry point is a
 * static method that reads or writes the stored defaults or merges them with a channel.
 */
public final class AedDefaultsService {
    /**
     * Prefix for every stored key. getSettingKey joins it with either an explicit suffix or the
     * lower-cased constant name, so CATEGORY, for example, is stored under aed.defaults.category.
     */
    private static final String SETTINGS_PREFIX = "aed.defaults.";

    private AedDefaultsService() {
    }

    /**
     * Buckets the fields for display and for expandGroupSelection; the label is the text shown for
     * a group and plays no part in storage.
     */
    public enum Group {
        SOURCE_EXTRACTION("Source Extraction"),
        OUTPUT_TEXT_FORMATS("Output Text Formats"),
        OUTPUT_TIMING("Output Timing"),
        MATCHING_RULES("Matching Rules");

        private final String label;

        Group(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One constant per default setting, and declaration order is the order in which
     * loadStoredValues walks the keys. Unless a constant has an explicit suffix, its name also
     * forms its storage key, so renaming such a constant changes the key and leaves the old stored
     * value unread.
     */
    public enum Field {
        TITLE_REGEX("Title Regex", Group.SOURCE_EXTRACTION),
        TIME_REGEX("Time Regex", Group.SOURCE_EXTRACTION),
        TIME_FORMAT("Time Format", Group.SOURCE_EXTRACTION),
        SOURCE_TIMEZONE("Timezone of Source", Group.SOURCE_EXTRACTION),
        DATE_REGEX("Date Regex", Group.SOURCE_EXTRACTION),
        DATE_FORMAT("Date Format", Group.SOURCE_EXTRACTION),
        LOGO_URL("Logo URL", Group.SOURCE_EXTRACTION),
        CHANNEL_NAME_REGEX("Channel Name Regex", Group.SOURCE_EXTRACTION),
        CHANNEL_NAME_PRIORITY("Name Priority", Group.SOURCE_EXTRACTION),
        TEAM_DELIMITER("Team Delimiter", Group.SOURCE_EXTRACTION),
        CATEGORY("Category", Group.OUTPUT_TEXT_FORMATS),
        OUTPUT_TIME_FORMAT("Output Time Format", Group.OUTPUT_TEXT_FORMATS),
        /**
         * The regex-based text formats carry explicit suffixes without the regex_based_ prefix, so
         * this one is stored as aed.defaults.next_event_title_format. The sports-based suffixes
         * equal their lower-cased constant names and would derive the same key anyway.
         */
        REGEX_BASED_NEXT_EVENT_TITLE_FORMAT("Regex Based Next Event Title Format", Group.OUTPUT_TEXT_FORMATS, "next_event_title_format"),
        SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT("Sports Based Next Event Title Format", Group.OUTPUT_TEXT_FORMATS, "sports_based_next_event_title_format"),
        REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT("Regex Based Next Event Description Format", Group.OUTPUT_TEXT_FORMATS, "next_event_description_format"),
        SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT("Sports Based Next Event Description Format", Group.OUTPUT_TEXT_FORMATS, "sports_based_next_event_description_format"),
        REGEX_BASED_TITLE_OUTPUT_FORMAT("Regex Based Title Output Format", Group.OUTPUT_TEXT_FORMATS, "title_output_format"),
        SPORTS_BASED_TITLE_OUTPUT_FORMAT("Sports Based Title Output Format", Group.OUTPUT_TEXT_FORMATS, "sports_based_title_output_format"),
        REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT("Regex Based Description Output Format", Group.OUTPUT_TEXT_FORMATS, "description_output_format"),
        SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT("Sports Based Description Output Format", Group.OUTPUT_TEXT_FORMATS, "sports_based_description_output_format"),
        NO_EVENT_FORMAT("No Event Format", Group.OUTPUT_TEXT_FORMATS),
        AFTER_EVENT_FORMAT("After Event Format", Group.OUTPUT_TEXT_FORMATS),
        OUTPUT_TIMEZONE("Output Timezone", Group.OUTPUT_TIMING),
        EVENT_DURATION("Event Duration", Group.OUTPUT_TIMING),
        OTHER_ENTRY_DURATION("Other Entry Duration", Group.OUTPUT_TIMING),
        INCLUDE_ENDED_HOURS("Include Events that ended", Group.OUTPUT_TIMING),
        INCLUDE_WITHIN_HOURS("Include Events happening within", Group.OUTPUT_TIMING),
        SIGNING_OFF_LENGTH_HOURS("Signing Off Length", Group.OUTPUT_TIMING),
        SIGNING_OFF_CUTOFF_HOUR("Signing Off Overnight Cutoff Hour", Group.OUTPUT_TIMING),
        EVENT_MATCH_WINDOW_MINUTES("Event Match Window", Group.MATCHING_RULES),
        SIMPLE_REGEX_DUMMY("Simple Regex Dummy", Group.MATCHING_RULES),
        USE_AMERICAN_LOGO("Use American VS Logo", Group.MATCHING_RULES),
        CLEAN_REGEX_OUTPUT("Clean Regex Output", Group.MATCHING_RULES),
        ALLOW_FUZZY_MATCH("Allow Fuzzy Match", Group.MATCHING_RULES),
        MATCH_BY_DISPLAY_NAME("Match by Display Name", Group.MATCHING_RULES),
        MATCH_BY_NAME("Match by Name", Group.MATCHING_RULES),
        MATCH_BY_LOCATION("Match by Location", Group.MATCHING_RULES),
        MATCH_BY_ABBREVIATION("Match by Abbreviation", Group.MATCHING_RULES);

        private final String label;
        private final Group group;
        /**
         * Null when the key should be derived from name(); see getSettingKey.
         */
        private final String settingSuffix;

        /**
         * Delegates with a null suffix, which makes the storage key follow the constant name.
         */
        Field(String label, Group group) {
            this(label, group, null);
        }

        Field(String label, Group group, String settingSuffix) {
            this.label = label;
            this.group = group;
            this.settingSuffix = settingSuffix;
        }

        public String getLabel() {
            return label;
        }

        public Group getGroup() {
            return group;
        }

        public String getSettingKey() {
            // Example: TIME_REGEX has no suffix, so its key is aed.defaults.time_regex.
            // REGEX_BASED_TITLE_OUTPUT_FORMAT uses its suffix and gives
            // aed.defaults.title_output_format.
            return SETTINGS_PREFIX + (settingSuffix == null ? name().toLowerCase() : settingSuffix);
        }
    }

    /**
     * Mutable value object with one property per Field. Setters turn null strings into empty text
     * and null enums into fixed fallbacks, so an instance from builtIn or loadDefaults never
     * returns null from a getter. One made with the implicit constructor starts with nulls and
     * zeros until its properties are set.
     */
    public static final class Defaults {
        private String titleRegex;
        private String timeRegex;
        private String timeFormat;
        private String sourceTimeZone;
        private String dateRegex;
        private String dateFormat;
        private String logoUrl;
        private String channelNameRegex;
        private AedChannelNamePriority channelNamePriority;
        private String teamDelimiter;
        private String category;
        private String outputTimeFormat;
        private String regexBasedNextEventTitleFormat;
        private String sportsBasedNextEventTitleFormat;
        private String regexBasedNextEventDescriptionFormat;
        private String sportsBasedNextEventDescriptionFormat;
        private String regexBasedTitleOutputFormat;
        private String sportsBasedTitleOutputFormat;
        private String regexBasedDescriptionOutputFormat;
        private String sportsBasedDescriptionOutputFormat;
        private String noEventFormat;
        private String afterEventFormat;
        private String outputTimeZone;
        private EpgDuration eventDuration;
        private EpgDuration otherEntryDuration;
        private int includeEndedHours;
        private int includeWithinHours;
        private int signingOffLengthHours;
        private int signingOffCutoffHour;
        private int eventMatchWindowMinutes;
        private boolean simpleRegexDummy;
        private boolean useAmericanLogo;
        private boolean cleanRegexOutput;
        private boolean allowFuzzyMatch;
        private boolean matchByDisplayName;
        private boolean matchByName;
        private boolean matchByLocation;
        private boolean matchByAbbreviation;

        /**
         * Field-by-field copy. Every property is a String, an enum or a primitive, so changing the
         * copy never changes this instance. A property added to the class must also be added here,
         * or copies will leave it at null or zero.
         */
        public Defaults copy() {
            Defaults copy = new Defaults();
            copy.titleRegex = titleRegex;
            copy.timeRegex = timeRegex;
            copy.timeFormat = timeFormat;
            copy.sourceTimeZone = sourceTimeZone;
            copy.dateRegex = dateRegex;
            copy.dateFormat = dateFormat;
            copy.logoUrl = logoUrl;
            copy.channelNameRegex = channelNameRegex;
            copy.channelNamePriority = channelNamePriority;
            copy.teamDelimiter = teamDelimiter;
            copy.category = category;
            copy.outputTimeFormat = outputTimeFormat;
            copy.regexBasedNextEventTitleFormat = regexBasedNextEventTitleFormat;
            copy.sportsBasedNextEventTitleFormat = sportsBasedNextEventTitleFormat;
            copy.regexBasedNextEventDescriptionFormat = regexBasedNextEventDescriptionFormat;
            copy.sportsBasedNextEventDescriptionFormat = sportsBasedNextEventDescriptionFormat;
            copy.regexBasedTitleOutputFormat = regexBasedTitleOutputFormat;
            copy.sportsBasedTitleOutputFormat = sportsBasedTitleOutputFormat;
            copy.regexBasedDescriptionOutputFormat = regexBasedDescriptionOutputFormat;
            copy.sportsBasedDescriptionOutputFormat = sportsBasedDescriptionOutputFormat;
            copy.noEventFormat = noEventFormat;
            copy.afterEventFormat = afterEventFormat;
            copy.outputTimeZone = outputTimeZone;
            copy.eventDuration = eventDuration;
            copy.otherEntryDuration = otherEntryDuration;
            copy.includeEndedHours = includeEndedHours;
            copy.includeWithinHours = includeWithinHours;
            copy.signingOffLengthHours = signingOffLengthHours;
            copy.signingOffCutoffHour = signingOffCutoffHour;
            copy.eventMatchWindowMinutes = eventMatchWindowMinutes;
            copy.simpleRegexDummy = simpleRegexDummy;
            copy.useAmericanLogo = useAmericanLogo;
            copy.cleanRegexOutput = cleanRegexOutput;
            copy.allowFuzzyMatch = allowFuzzyMatch;
            copy.matchByDisplayName = matchByDisplayName;
            copy.matchByName = matchByName;
            copy.matchByLocation = matchByLocation;
            copy.matchByAbbreviation = matchByAbbreviation;
            return copy;
        }

        /**
         * Hard-coded baseline used when nothing is stored and as the source for resetFields. Every
         * Field gets a value here, and string fields start as empty text rather than null.
         */
        public static Defaults builtIn() {
            Defaults defaults = new Defaults();
            defaults.titleRegex = "";
            defaults.timeRegex = "";
            defaults.timeFormat = "";
            // Both time zone defaults take the JVM's zone id at the moment builtIn runs, so the
            // built-in value can differ between machines and between runs.
            defaults.sourceTimeZone = ZoneId.systemDefault().getId();
            defaults.dateRegex = "";
            defaults.dateFormat = "";
            defaults.logoUrl = "";
            defaults.channelNameRegex = "";
            defaults.channelNamePriority = AedChannelNamePriority.CHANNEL_NAME;
            defaults.teamDelimiter = "";
            defaults.category = "";
            defaults.outputTimeFormat = "hh:mma 'on' MMM d";
            defaults.regexBasedNextEventTitleFormat = "Next Event: {title} at {time}";
            defaults.sportsBasedNextEventTitleFormat = "Next Event: {title} at {time}";
            // This default ends in a newline character. areEquivalentTextValues does no trimming,
            // so a channel value without that trailing newline counts as different from this
            // default.
            defaults.regexBasedNextEventDescriptionFormat = "{title}\n";
            defaults.sportsBasedNextEventDescriptionFormat = "{team2} {team2record} take on {team1} {team1record}.";
            defaults.regexBasedTitleOutputFormat = "{title} {livetag}";
            defaults.sportsBasedTitleOutputFormat = "{title} {livetag}";
            defaults.regexBasedDescriptionOutputFormat = "{title} at {time}";
            defaults.sportsBasedDescriptionOutputFormat = "{summary}";
            defaults.noEventFormat = "No Event Today";
            defaults.afterEventFormat = "Signing Off";
            defaults.outputTimeZone = ZoneId.systemDefault().getId();
            // The two duration fallbacks recur in setEventDuration, setOtherEntryDuration and
            // applyStoredValue. Change all of these places together, or a null or unreadable value
            // will fall back to something other than the built-in value.
            defaults.eventDuration = EpgDuration.MIN180;
            defaults.otherEntryDuration = EpgDuration.MIN120;
            // These three numbers recur as parseInt fallbacks in applyStoredValue; 720 hours is 30
            // days.
            defaults.includeEndedHours = 18;
            defaults.includeWithinHours = 720;
            defaults.signingOffLengthHours = 16;
            // The cutoff hour and match window come from constants on EpgAdvancedDummyChannel, the
            // same constants used by the cutoff setter and by the parse fallbacks in
            // applyStoredValue.
            defaults.signingOffCutoffHour = EpgAdvancedDummyChannel.DEFAULT_SIGNING_OFF_CUTOFF_HOUR;
            defaults.eventMatchWindowMinutes = EpgAdvancedDummyChannel.DEFAULT_BOSS_EVENT_WINDOW_MINUTES;
            defaults.simpleRegexDummy = false;
            defaults.useAmericanLogo = false;
            // Clean regex output is the only boolean that defaults to true. A stored value other
            // than the text true, in any letter case, still loads as false.
            defaults.cleanRegexOutput = true;
            defaults.allowFuzzyMatch = false;
            defaults.matchByDisplayName = false;
            defaults.matchByName = false;
            defaults.matchByLocation = false;
            defaults.matchByAbbreviation = false;
            return defaults;
        }

        public String getTitleRegex() {
            return titleRegex;
        }

        public void setTitleRegex(String titleRegex) {
            // Every string setter routes through normalizeString, turning null into empty text so
            // getters and areEquivalentTextValues never see null from this class; no trimming
            // happens.
            this.titleRegex = normalizeString(titleRegex);
        }

        public String getTimeRegex() {
            return timeRegex;
        }

        public void setTimeRegex(String timeRegex) {
            this.timeRegex = normalizeString(timeRegex);
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public void setTimeFormat(String timeFormat) {
            this.timeFormat = normalizeString(timeFormat);
        }

        public String getSourceTimeZone() {
            return sourceTimeZone;
        }

        public void setSourceTimeZone(String sourceTimeZone) {
            this.sourceTimeZone = normalizeString(sourceTimeZone);
        }

        public String getDateRegex() {
            return dateRegex;
        }

        public void setDateRegex(String dateRegex) {
            this.dateRegex = normalizeString(dateRegex);
        }

        public String getDateFormat() {
            return dateFormat;
        }

        public void setDateFormat(String dateFormat) {
            this.dateFormat = normalizeString(dateFormat);
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = normalizeString(logoUrl);
        }

        public String getChannelNameRegex() {
            return channelNameRegex;
        }

        public void setChannelNameRegex(String channelNameRegex) {
            this.channelNameRegex = normalizeString(channelNameRegex);
        }

        public AedChannelNamePriority getChannelNamePriority() {
            return channelNamePriority;
        }

        public void setChannelNamePriority(AedChannelNamePriority channelNamePriority) {
            // A null priority is replaced by CHANNEL_NAME, the built-in choice, so saveDefaults
            // can call getDatabaseValue on it without a null check.
            this.channelNamePriority = channelNamePriority == null ? AedChannelNamePriority.CHANNEL_NAME : channelNamePriority;
        }

        public String getTeamDelimiter() {
            return teamDelimiter;
        }

        public void setTeamDelimiter(String teamDelimiter) {
            this.teamDelimiter = normalizeString(teamDelimiter);
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = normalizeString(category);
        }

        public String getOutputTimeFormat() {
            return outputTimeFormat;
        }

        public void setOutputTimeFormat(String outputTimeFormat) {
            this.outputTimeFormat = normalizeString(outputTimeFormat);
        }

        public String getRegexBasedNextEventTitleFormat() {
            return regexBasedNextEventTitleFormat;
        }

        public void setRegexBasedNextEventTitleFormat(String regexBasedNextEventTitleFormat) {
            this.regexBasedNextEventTitleFormat = normalizeString(regexBasedNextEventTitleFormat);
        }

        public String getSportsBasedNextEventTitleFormat() {
            return sportsBasedNextEventTitleFormat;
        }

        public void setSportsBasedNextEventTitleFormat(String sportsBasedNextEventTitleFormat) {
            this.sportsBasedNextEventTitleFormat = normalizeString(sportsBasedNextEventTitleFormat);
        }

        public String getRegexBasedNextEventDescriptionFormat() {
            return regexBasedNextEventDescriptionFormat;
        }

        public void setRegexBasedNextEventDescriptionFormat(String regexBasedNextEventDescriptionFormat) {
            this.regexBasedNextEventDescriptionFormat = normalizeString(regexBasedNextEventDescriptionFormat);
        }

        public String getSportsBasedNextEventDescriptionFormat() {
            return sportsBasedNextEventDescriptionFormat;
        }

        public void setSportsBasedNextEventDescriptionFormat(String sportsBasedNextEventDescriptionFormat) {
            this.sportsBasedNextEventDescriptionFormat = normalizeString(sportsBasedNextEventDescriptionFormat);
        }

        public String getRegexBasedTitleOutputFormat() {
            return regexBasedTitleOutputFormat;
        }

        public void setRegexBasedTitleOutputFormat(String regexBasedTitleOutputFormat) {
            this.regexBasedTitleOutputFormat = normalizeString(regexBasedTitleOutputFormat);
        }

        public String getSportsBasedTitleOutputFormat() {
            return sportsBasedTitleOutputFormat;
        }

        public void setSportsBasedTitleOutputFormat(String sportsBasedTitleOutputFormat) {
            this.sportsBasedTitleOutputFormat = normalizeString(sportsBasedTitleOutputFormat);
        }

        public String getRegexBasedDescriptionOutputFormat() {
            return regexBasedDescriptionOutputFormat;
        }

        public void setRegexBasedDescriptionOutputFormat(String regexBasedDescriptionOutputFormat) {
            this.regexBasedDescriptionOutputFormat = normalizeString(regexBasedDescriptionOutputFormat);
        }

        public String getSportsBasedDescriptionOutputFormat() {
            return sportsBasedDescriptionOutputFormat;
        }

        public void setSportsBasedDescriptionOutputFormat(String sportsBasedDescriptionOutputFormat) {
            this.sportsBasedDescriptionOutputFormat = normalizeString(sportsBasedDescriptionOutputFormat);
        }

        public String getNoEventFormat() {
            return noEventFormat;
        }

        public void setNoEventFormat(String noEventFormat) {
            this.noEventFormat = normalizeString(noEventFormat);
        }

        public String getAfterEventFormat() {
            return afterEventFormat;
        }

        public void setAfterEventFormat(String afterEventFormat) {
            this.afterEventFormat = normalizeString(afterEventFormat);
        }

        public String getOutputTimeZone() {
            return outputTimeZone;
        }

        public void setOutputTimeZone(String outputTimeZone) {
            this.outputTimeZone = normalizeString(outputTimeZone);
        }

        public EpgDuration getEventDuration() {
            return eventDuration;
        }

        public void setEventDuration(EpgDuration eventDuration) {
            // Null falls back to the built-in MIN180, which keeps getEventDuration non-null for
            // saveDefaults when it calls name().
            this.eventDuration = eventDuration == null ? EpgDuration.MIN180 : eventDuration;
        }

        public EpgDuration getOtherEntryDuration() {
            return otherEntryDuration;
        }

        public void setOtherEntryDuration(EpgDuration otherEntryDuration) {
            // Null falls back to the built-in MIN120, for the same reason.
            this.otherEntryDuration = otherEntryDuration == null ? EpgDuration.MIN120 : otherEntryDuration;
        }

        public int getIncludeEndedHours() {
            return includeEndedHours;
        }

        public void setIncludeEndedHours(int includeEndedHours) {
            // The integer setters other than the cutoff hour accept any value, including zero and
            // negatives; nothing here clamps them.
            this.includeEndedHours = includeEndedHours;
        }

        public int getIncludeWithinHours() {
            return includeWithinHours;
        }

        public void setIncludeWithinHours(int includeWithinHours) {
            this.includeWithinHours = includeWithinHours;
        }

        public int getSigningOffLengthHours() {
            return signingOffLengthHours;
        }

        public void setSigningOffLengthHours(int signingOffLengthHours) {
            this.signingOffLengthHours = signingOffLengthHours;
        }

        public int getSigningOffCutoffHour() {
            return signingOffCutoffHour;
        }

        public void setSigningOffCutoffHour(int signingOffCutoffHour) {
            // Hours 0 through 23 are kept; anything else, such as 24 or -1, becomes
            // DEFAULT_SIGNING_OFF_CUTOFF_HOUR. Because the default is always a real hour, the
            // value resolve copies onto a channel is never the negative unset marker.
            this.signingOffCutoffHour = signingOffCutoffHour >= 0 && signingOffCutoffHour <= 23 ? signingOffCutoffHour : EpgAdvancedDummyChannel.DEFAULT_SIGNING_OFF_CUTOFF_HOUR;
        }

        public int getEventMatchWindowMinutes() {
            return eventMatchWindowMinutes;
        }

        public void setEventMatchWindowMinutes(int eventMatchWindowMinutes) {
            // Accepted unchecked. resolve only tests the channel's own window for being positive,
            // so a zero or negative default is copied onto channels as it is.
            this.eventMatchWindowMinutes = eventMatchWindowMinutes;
        }

        public boolean isSimpleRegexDummy() {
            return simpleRegexDummy;
        }

        public void setSimpleRegexDummy(boolean simpleRegexDummy) {
            this.simpleRegexDummy = simpleRegexDummy;
        }

        public boolean isUseAmericanLogo() {
            return useAmericanLogo;
        }

        public void setUseAmericanLogo(boolean useAmericanLogo) {
            this.useAmericanLogo = useAmericanLogo;
        }

        public boolean isCleanRegexOutput() {
            return cleanRegexOutput;
        }

        public void setCleanRegexOutput(boolean cleanRegexOutput) {
            this.cleanRegexOutput = cleanRegexOutput;
        }

        public boolean isAllowFuzzyMatch() {
            return allowFuzzyMatch;
        }

        public void setAllowFuzzyMatch(boolean allowFuzzyMatch) {
            this.allowFuzzyMatch = allowFuzzyMatch;
        }

        public boolean isMatchByDisplayName() {
            return matchByDisplayName;
        }

        public void setMatchByDisplayName(boolean matchByDisplayName) {
            this.matchByDisplayName = matchByDisplayName;
        }

        public boolean isMatchByName() {
            return matchByName;
        }

        public void setMatchByName(boolean matchByName) {
            this.matchByName = matchByName;
        }

        public boolean isMatchByLocation() {
            return matchByLocation;
        }

        public void setMatchByLocation(boolean matchByLocation) {
            this.matchByLocation = matchByLocation;
        }

        public boolean isMatchByAbbreviation() {
            return matchByAbbreviation;
        }

        public void setMatchByAbbreviation(boolean matchByAbbreviation) {
            this.matchByAbbreviation = matchByAbbreviation;
        }

    }

    /**
     * Non-strict load from the global database. A null database yields the pure built-in values,
     * and a failed per-key read keeps that field's built-in value instead of raising. Every call
     * reads the database again; nothing is cached here.
     */
    public static Defaults loadDefaults() {
        return loadDefaultsFromDatabase(IPTVBoss.getDatabase(), false);
    }

    /**
     * Strict variant for a supplied database. The load runs inside database.readStrict, and any
     * SQLException from a per-key read is rethrown as Database.StrictReadException instead of
     * being skipped.
     */
    public static Defaults loadDefaults(Database database) {
        Objects.requireNonNull(database, "database");
        return database.readStrict(() -> loadDefaultsFromDatabase(database, true));
    }

    private static Defaults loadDefaultsFromDatabase(Database database, boolean strict) {
        // Starting from builtIn means that any field with no stored key, or whose stored text
        // fails to parse, keeps its built-in value.
        Defaults defaults = Defaults.builtIn();
        // The map holds only keys that exist; fields with no stored value are simply absent.
        Map<Field, String> stored = loadStoredValues(database, strict);
        for (Map.Entry<Field, String> entry : stored.entrySet()) {
            // applyStoredValue converts and normalizes each raw string, so null enums, bad numbers
            // and out-of-range cutoff hours are corrected at this step.
            applyStoredValue(defaults, entry.getKey(), entry.getValue());
        }
        return defaults;
    }

    /**
     * Writes every Field through saveSetting, not only the ones that changed. Enums are written in
     * the same form they are read back: the priority through getDatabaseValue for
     * fromDatabaseValue, and durations through name() for valueOf. The priority and both durations
     * must be non-null, as they are in every instance from builtIn or loadDefaults.
     */
    public static void saveDefaults(Defaults defaults) {
        Objects.requireNonNull(defaults, "defaults");
        saveSetting(Field.TITLE_REGEX, defaults.getTitleRegex());
        saveSetting(Field.TIME_REGEX, defaults.getTimeRegex());
        saveSetting(Field.TIME_FORMAT, defaults.getTimeFormat());
        saveSetting(Field.SOURCE_TIMEZONE, defaults.getSourceTimeZone());
        saveSetting(Field.DATE_REGEX, defaults.getDateRegex());
        saveSetting(Field.DATE_FORMAT, defaults.getDateFormat());
        saveSetting(Field.LOGO_URL, defaults.getLogoUrl());
        saveSetting(Field.CHANNEL_NAME_REGEX, defaults.getChannelNameRegex());
        saveSetting(Field.CHANNEL_NAME_PRIORITY, defaults.getChannelNamePriority().getDatabaseValue());
        saveSetting(Field.TEAM_DELIMITER, defaults.getTeamDelimiter());
        saveSetting(Field.CATEGORY, defaults.getCategory());
        saveSetting(Field.OUTPUT_TIME_FORMAT, defaults.getOutputTimeFormat());
        saveSetting(Field.REGEX_BASED_NEXT_EVENT_TITLE_FORMAT, defaults.getRegexBasedNextEventTitleFormat());
        saveSetting(Field.SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT, defaults.getSportsBasedNextEventTitleFormat());
        saveSetting(Field.REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT, defaults.getRegexBasedNextEventDescriptionFormat());
        saveSetting(Field.SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT, defaults.getSportsBasedNextEventDescriptionFormat());
        saveSetting(Field.REGEX_BASED_TITLE_OUTPUT_FORMAT, defaults.getRegexBasedTitleOutputFormat());
        saveSetting(Field.SPORTS_BASED_TITLE_OUTPUT_FORMAT, defaults.getSportsBasedTitleOutputFormat());
        saveSetting(Field.REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT, defaults.getRegexBasedDescriptionOutputFormat());
        saveSetting(Field.SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT, defaults.getSportsBasedDescriptionOutputFormat());
        saveSetting(Field.NO_EVENT_FORMAT, defaults.getNoEventFormat());
        saveSetting(Field.AFTER_EVENT_FORMAT, defaults.getAfterEventFormat());
        saveSetting(Field.OUTPUT_TIMEZONE, defaults.getOutputTimeZone());
        saveSetting(Field.EVENT_DURATION, defaults.getEventDuration().name());
        saveSetting(Field.OTHER_ENTRY_DURATION, defaults.getOtherEntryDuration().name());
        // Numbers and booleans are stored as decimal or true/false text, matching parseInt and
        // Boolean.parseBoolean in applyStoredValue.
        saveSetting(Field.INCLUDE_ENDED_HOURS, Integer.toString(defaults.getIncludeEndedHours()));
        saveSetting(Field.INCLUDE_WITHIN_HOURS, Integer.toString(defaults.getIncludeWithinHours()));
        saveSetting(Field.SIGNING_OFF_LENGTH_HOURS, Integer.toString(defaults.getSigningOffLengthHours()));
        saveSetting(Field.SIGNING_OFF_CUTOFF_HOUR, Integer.toString(defaults.getSigningOffCutoffHour()));
        saveSetting(Field.EVENT_MATCH_WINDOW_MINUTES, Integer.toString(defaults.getEventMatchWindowMinutes()));
        saveSetting(Field.SIMPLE_REGEX_DUMMY, Boolean.toString(defaults.isSimpleRegexDummy()));
        saveSetting(Field.USE_AMERICAN_LOGO, Boolean.toString(defaults.isUseAmericanLogo()));
        saveSetting(Field.CLEAN_REGEX_OUTPUT, Boolean.toString(defaults.isCleanRegexOutput()));
        saveSetting(Field.ALLOW_FUZZY_MATCH, Boolean.toString(defaults.isAllowFuzzyMatch()));
        saveSetting(Field.MATCH_BY_DISPLAY_NAME, Boolean.toString(defaults.isMatchByDisplayName()));
        saveSetting(Field.MATCH_BY_NAME, Boolean.toString(defaults.isMatchByName()));
        saveSetting(Field.MATCH_BY_LOCATION, Boolean.toString(defaults.isMatchByLocation()));
        saveSetting(Field.MATCH_BY_ABBREVIATION, Boolean.toString(defaults.isMatchByAbbreviation()));
        // Runs after all the writes, so AedResolutionContext is told to drop its cache only once
        // the full set of new values is stored.
        AedResolutionContext.invalidateCache();
    }

    /**
     * Loads the current values, overwrites only the listed fields with built-in ones, then saves
     * the whole set. Example: resetting CATEGORY while the category is Sports stores an empty
     * category and rewrites every other key with its present value. A null collection fails in the
     * loop; an empty one still rewrites all keys and invalidates the cache.
     */
    public static void resetFields(Collection<Field> fields) {
        Defaults builtIn = Defaults.builtIn();
        Defaults current = loadDefaults();
        for (Field field : fields) {
            applyField(current, builtIn, field);
        }
        saveDefaults(current);
    }

    /**
     * Derives the text-format mode from the channel: a channel that is not regex-based counts as
     * sports-based, and so does a null channel.
     */
    public static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel) {
        return resolve(channel, usesSportsBasedTextFormats(channel));
    }

    /**
     * Loads the defaults fresh from the global database on every call. Callers resolving many
     * channels can load the defaults once and use the overload that takes Defaults.
     */
    public static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel, boolean sportsBasedTextFormats) {
        return resolve(channel, loadDefaults(), sportsBasedTextFormats);
    }

    public static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel, Defaults defaults) {
        // Uses the caller's Defaults and takes the mode from the channel, so no database read
        // happens.
        return resolve(channel, defaults, usesSportsBasedTextFormats(channel));
    }

    // Returns a copy of the channel with every unset value filled from the defaults.
    private static EpgAdvancedDummyChannel resolve(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats) {
        // A null channel passes straight through as null.
        if (channel == null) {
            return null;
        }
        // Works on a copy so the caller's channel keeps its unset markers. If the resolved values
        // were written back onto it, they would no longer be blank, and later changes to the
        // defaults would stop reaching that channel.
        EpgAdvancedDummyChannel resolved = copyOf(channel);
        // A string setting counts as unset when it is null, empty or whitespace-only, so a title
        // regex of a single space is also replaced.
        if (isBlank(resolved.getTitleRegex())) {
            resolved.setTitleRegex(defaults.getTitleRegex());
        }
        if (isBlank(resolved.getTimeRegex())) {
            resolved.setTimeRegex(defaults.getTimeRegex());
        }
        if (isBlank(resolved.getTimeFormat())) {
            resolved.setTimeFormat(defaults.getTimeFormat());
        }
        // The channel's source time zone is filled from the SOURCE_TIMEZONE default.
        if (isBlank(resolved.getTimeZone())) {
            resolved.setTimeZone(defaults.getSourceTimeZone());
        }
        if (isBlank(resolved.getDateRegex())) {
            resolved.setDateRegex(defaults.getDateRegex());
        }
        if (isBlank(resolved.getDateFormat())) {
            resolved.setDateFormat(defaults.getDateFormat());
        }
        if (isBlank(resolved.getLogo())) {
            resolved.setLogo(defaults.getLogoUrl());
        }
        if (isBlank(resolved.getChannelNameRegex())) {
            resolved.setChannelNameRegex(defaults.getChannelNameRegex());
        }
        // Tests the stored priority, where null means the channel has no priority of its own.
        if (resolved.getStoredChannelNamePriority() == null) {
            resolved.setChannelNamePriority(defaults.getChannelNamePriority());
        }
        if (isBlank(resolved.getTeamDelimiter())) {
            resolved.setTeamDelimiter(defaults.getTeamDelimiter());
        }
        if (isBlank(resolved.getCategory())) {
            resolved.setCategory(defaults.getCategory());
        }
        // Durations are enums, so null is their only unset state.
        if (resolved.getDuration() == null) {
            resolved.setDuration(defaults.getEventDuration());
        }
        if (resolved.getEntryDuration() == null) {
            resolved.setEntryDuration(defaults.getOtherEntryDuration());
        }
        if (isBlank(resolved.getOutputTimeFormat())) {
            resolved.setOutputTimeFormat(defaults.getOutputTimeFormat());
        }
        if (isBlank(resolved.getOutputTimeZone())) {
            resolved.setOutputTimeZone(defaults.getOutputTimeZone());
        }
        if (isBlank(resolved.getAfterEventFormat())) {
            resolved.setAfterEventFormat(defaults.getAfterEventFormat());
        }
        if (isBlank(resolved.getNoEventFormat())) {
            resolved.setNoEventFormat(defaults.getNoEventFormat());
        }
        // Hours back is tested through an explicit flag rather than its value, so an explicit zero
        // stays zero. The flag is set back to false after filling, so the copy still records that
        // this value came from the default.
        if (!resolved.isHoursBackExplicit()) {
            resolved.setHoursBack(defaults.getIncludeEndedHours());
            resolved.setHoursBackExplicit(false);
        }
        // Zero or negative hours ahead means unset. Example: a channel value of 0 with the
        // built-in default becomes 720.
        if (resolved.getHoursAhead() <= 0) {
            resolved.setHoursAhead(defaults.getIncludeWithinHours());
        }
        // Signing-off length follows the same rule: zero or less takes the default, which is 16
        // hours when built-in.
        if (resolved.getAfterEvent() <= 0) {
            resolved.setAfterEvent(defaults.getSigningOffLengthHours());
        }
        // Only a negative cutoff is unset, because 0 is a real hour; normalizeAppliedField writes
        // -1 to mark a cutoff as unset.
        if (resolved.getSigningOffCutoffHour() < 0) {
            resolved.setSigningOffCutoffHour(defaults.getSigningOffCutoffHour());
        }
        // Tests the stored window, where zero or less means unset; normalizeAppliedField writes 0
        // to mark it.
        if (resolved.getStoredBossEventWindowMinutes() <= 0) {
            resolved.setBossEventWindowMinutes(defaults.getEventMatchWindowMinutes());
        }
        // The text output formats and the boolean flags are left on the copy exactly as stored.
        // The formats are chosen separately by the resolve*Format methods.
        return resolved;
    }

    /**
     * Each single-argument or flag-only overload in this group reloads the defaults from the
     * database. Those without a flag take the mode from the channel's isRegexBased.
     */
    public static String resolveTitleOutputFormat(EpgAdvancedDummyChannel channel) {
        return resolveTitleOutputFormat(channel, loadDefaults(), usesSportsBasedTextFormats(channel));
    }

    public static String resolveTitleOutputFormat(EpgAdvancedDummyChannel channel, boolean sportsBasedTextFormats) {
        return resolveTitleOutputFormat(channel, loadDefaults(), sportsBasedTextFormats);
    }

    public static String resolveDescriptionOutputFormat(EpgAdvancedDummyChannel channel) {
        return resolveDescriptionOutputFormat(channel, loadDefaults(), usesSportsBasedTextFormats(channel));
    }

    public static String resolveDescriptionOutputFormat(EpgAdvancedDummyChannel channel, boolean sportsBasedTextFormats) {
        return resolveDescriptionOutputFormat(channel, loadDefaults(), sportsBasedTextFormats);
    }

    public static String resolveNextEventTitleFormat(EpgAdvancedDummyChannel channel) {
        return resolveNextEventTitleFormat(channel, loadDefaults(), usesSportsBasedTextFormats(channel));
    }

    public static String resolveNextEventTitleFormat(EpgAdvancedDummyChannel channel, boolean sportsBasedTextFormats) {
        return resolveNextEventTitleFormat(channel, loadDefaults(), sportsBasedTextFormats);
    }

    /**
     * Passes no league or event, so the team-record fallback in the full overload can never apply
     * here.
     */
    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel) {
        return resolveNextEventDescriptionFormat(channel, loadDefaults(), usesSportsBasedTextFormats(channel), null, null);
    }

    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel, boolean sportsBasedTextFormats) {
        return resolveNextEventDescriptionFormat(channel, loadDefaults(), sportsBasedTextFormats, null, null);
    }

    /**
     * Supplies the league and event, which lets a sports-based channel without its own format fall
     * back to the regex-based default when a team record is missing.
     */
    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel, BossLeague league, BossEvent event) {
        return resolveNextEventDescriptionFormat(channel, loadDefaults(), usesSportsBasedTextFormats(channel), league, event);
    }

    /**
     * Copies the chosen profile values onto the channel in place, then clears each one that equals
     * the current stored default, so a profile value matching the default leaves the channel
     * following it. Any null argument makes the call do nothing, and the update stamp is not
     * touched either.
     */
    public static void applyProfile(EpgAdvancedDummyChannel channel, Defaults profile, Collection<Field> fields) {
        if (channel == null || profile == null || fields == null) {
            return;
        }
        // Values are compared against the saved defaults, not the profile, because the saved
        // defaults are what an empty channel value resolves to.
        Defaults currentDefaults = loadDefaults();
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, which is why
        // the empty case is branched. The resulting set also drops duplicates and iterates in
        // Field declaration order.
        EnumSet<Field> selectedFields = fields.isEmpty() ? EnumSet.noneOf(Field.class) : EnumSet.copyOf(fields);
        // The eight text-format fields go first through applyConditionalTextFormat, because a
        // channel has one slot per format while the defaults hold both a regex and a sports
        // variant. The switch below then skips them in its default branch.
        applyConditionalTextFormat(channel, profile, currentDefaults, selectedFields,
                Field.REGEX_BASED_TITLE_OUTPUT_FORMAT, Field.SPORTS_BASED_TITLE_OUTPUT_FORMAT,
                Defaults::getRegexBasedTitleOutputFormat, Defaults::getSportsBasedTitleOutputFormat,
                EpgAdvancedDummyChannel::setOutputTitleFormat);
        applyConditionalTextFormat(channel, profile, currentDefaults, selectedFields,
                Field.REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT, Field.SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT,
                Defaults::getRegexBasedDescriptionOutputFormat, Defaults::getSportsBasedDescriptionOutputFormat,
                EpgAdvancedDummyChannel::setOutputDescriptionFormat);
        applyConditionalTextFormat(channel, profile, currentDefaults, selectedFields,
                Field.REGEX_BASED_NEXT_EVENT_TITLE_FORMAT, Field.SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT,
                Defaults::getRegexBasedNextEventTitleFormat, Defaults::getSportsBasedNextEventTitleFormat,
                EpgAdvancedDummyChannel::setNextEventFormat);
        applyConditionalTextFormat(channel, profile, currentDefaults, selectedFields,
                Field.REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT, Field.SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT,
                Defaults::getRegexBasedNextEventDescriptionFormat, Defaults::getSportsBasedNextEventDescriptionFormat,
                EpgAdvancedDummyChannel::setNextEventDescriptionFormat);
        // Each selected field is written from the profile and then normalized at once. This
        // includes the text formats, which normalizeAppliedField checks against the default for
        // the channel's own mode. A format therefore ends up empty if it matches either the
        // default of the selected variant or the default of the channel's mode.
        for (Field field : selectedFields) {
            switch (field) {
                case TITLE_REGEX -> channel.setTitleRegex(profile.getTitleRegex());
                case TIME_REGEX -> channel.setTimeRegex(profile.getTimeRegex());
                case TIME_FORMAT -> channel.setTimeFormat(profile.getTimeFormat());
                case SOURCE_TIMEZONE -> channel.setTimeZone(profile.getSourceTimeZone());
                case DATE_REGEX -> channel.setDateRegex(profile.getDateRegex());
                case DATE_FORMAT -> channel.setDateFormat(profile.getDateFormat());
                case LOGO_URL -> channel.setLogo(profile.getLogoUrl());
                case CHANNEL_NAME_REGEX -> channel.setChannelNameRegex(profile.getChannelNameRegex());
                // The priority goes through the plain setter here; normalizeAppliedField may then
                // reset it to null through the storage setter.
                case CHANNEL_NAME_PRIORITY -> channel.setChannelNamePriority(profile.getChannelNamePriority());
                case TEAM_DELIMITER -> channel.setTeamDelimiter(profile.getTeamDelimiter());
                case CATEGORY -> channel.setCategory(profile.getCategory());
                case OUTPUT_TIME_FORMAT -> channel.setOutputTimeFormat(profile.getOutputTimeFormat());
                case NO_EVENT_FORMAT -> channel.setNoEventFormat(profile.getNoEventFormat());
                case AFTER_EVENT_FORMAT -> channel.setAfterEventFormat(profile.getAfterEventFormat());
                case OUTPUT_TIMEZONE -> channel.setOutputTimeZone(profile.getOutputTimeZone());
                case EVENT_DURATION -> channel.setDuration(profile.getEventDuration());
                case OTHER_ENTRY_DURATION -> channel.setEntryDuration(profile.getOtherEntryDuration());
                // Hours back is set without touching the explicit flag here; normalizeAppliedField
                // clears the value only when the channel reports the flag as set.
                case INCLUDE_ENDED_HOURS -> channel.setHoursBack(profile.getIncludeEndedHours());
                case INCLUDE_WITHIN_HOURS -> channel.setHoursAhead(profile.getIncludeWithinHours());
                case SIGNING_OFF_LENGTH_HOURS -> channel.setAfterEvent(profile.getSigningOffLengthHours());
                case SIGNING_OFF_CUTOFF_HOUR -> channel.setSigningOffCutoffHour(profile.getSigningOffCutoffHour());
                case EVENT_MATCH_WINDOW_MINUTES -> channel.setBossEventWindowMinutes(profile.getEventMatchWindowMinutes());
                case SIMPLE_REGEX_DUMMY -> channel.setSimpleRegexDummy(profile.isSimpleRegexDummy());
                case USE_AMERICAN_LOGO -> channel.setUseAmericanLogo(profile.isUseAmericanLogo());
                // The clean-output and fuzzy-match defaults map to channel properties with
                // different names, setNormalizeOutput and setUseFuzzyMatching.
                case CLEAN_REGEX_OUTPUT -> channel.setNormalizeOutput(profile.isCleanRegexOutput());
                case ALLOW_FUZZY_MATCH -> channel.setUseFuzzyMatching(profile.isAllowFuzzyMatch());
                case MATCH_BY_DISPLAY_NAME -> channel.setMatchByDisplayName(profile.isMatchByDisplayName());
                case MATCH_BY_NAME -> channel.setMatchByName(profile.isMatchByName());
                case MATCH_BY_LOCATION -> channel.setMatchByLocation(profile.isMatchByLocation());
                case MATCH_BY_ABBREVIATION -> channel.setMatchByAbbreviation(profile.isMatchByAbbreviation());
                // Reached only by the eight text-format fields, which were applied above; every
                // other Field has its own case.
                default -> {
                }
            }
            // Example: a profile category of Sports, with a stored default category of Sports,
            // leaves the channel category empty, and resolve later fills in whatever the default
            // is at that time. The boolean fields have no case in normalizeAppliedField and stay
            // as written.
            normalizeAppliedField(channel, currentDefaults, field);
        }
        // Stamped with the current time on every call that gets past the null check, even when no
        // field was selected.
        channel.setSettingsUpdated(System.currentTimeMillis());
    }

    /**
     * Normalizes against the defaults freshly loaded from the global database.
     */
    public static void normalizeNewChannel(EpgAdvancedDummyChannel channel) {
        normalizeNewChannel(channel, loadDefaults());
    }

    /**
     * Clears every value a new channel shares with the current defaults, limited to
     * UNSET_CAPABLE_FIELDS, so time zones and boolean flags are never cleared here even when they
     * match. A null channel or null defaults leaves everything untouched. Example: a new channel
     * with 720 hours ahead, against a default of 720, is stored with 0, and resolve later fills it
     * from the default in force at that time.
     */
    public static void normalizeNewChannel(EpgAdvancedDummyChannel channel, Defaults currentDefaults) {
        if (channel == null || currentDefaults == null) {
            return;
        }
        for (Field field : UNSET_CAPABLE_FIELDS) {
            normalizeAppliedField(channel, currentDefaults, field);
        }
    }

    /**
     * Normalizes a copy and leaves the given channel unchanged; null Defaults means the stored
     * defaults are loaded first.
     */
    public static EpgAdvancedDummyChannel normalizedCopy(EpgAdvancedDummyChannel channel, Defaults currentDefaults) {
        if (channel == null) {
            return null;
        }
        Defaults effectiveDefaults = currentDefaults == null ? loadDefaults() : currentDefaults;
        EpgAdvancedDummyChannel copy = copyOf(channel);
        normalizeNewChannel(copy, effectiveDefaults);
        return copy;
    }

    /**
     * Returns a flag for every Group, true where at least one selected field belongs to it.
     * Example: CATEGORY and EVENT_DURATION give true for Output Text Formats and Output Timing,
     * and false for the other two groups. A null or empty collection gives all false.
     */
    public static EnumMap<Group, Boolean> expandGroupSelection(Collection<Field> selectedFields) {
        EnumMap<Group, Boolean> selection = new EnumMap<>(Group.class);
        for (Group group : Group.values()) {
            selection.put(group, Boolean.FALSE);
        }
        if (selectedFields == null) {
            return selection;
        }
        for (Field field : selectedFields) {
            selection.put(field.getGroup(), Boolean.TRUE);
        }
        return selection;
    }

    /**
     * Builds a new channel through its setters. Only the properties set here reach the copy; any
     * property left out keeps the new channel's initial value. The names list is copied into a new
     * ArrayList, with null becoming an empty list, so list changes on either side stay apart.
     */
    private static EpgAdvancedDummyChannel copyOf(EpgAdvancedDummyChannel source) {
        EpgAdvancedDummyChannel copy = new EpgAdvancedDummyChannel();
        // The id is taken from getOutputId, not from a getter named getId.
        copy.setId(source.getOutputId());
        copy.setOriginalId(source.getOriginalId());
        copy.setNames(source.getNames() == null ? new ArrayList<>() : new ArrayList<>(source.getNames()));
        copy.setSourceId(source.getSourceId());
        copy.setLogo(source.getLogo());
        copy.setTitleRegex(source.getTitleRegex());
        copy.setTimeRegex(source.getTimeRegex());
        copy.setDateRegex(source.getDateRegex());
        copy.setTimeFormat(source.getTimeFormat());
        copy.setDateFormat(source.getDateFormat());
        copy.setTimeZone(source.getTimeZone());
        copy.setCategory(source.getCategory());
        copy.setDuration(source.getDuration());
        copy.setOutputTimeZone(source.getOutputTimeZone());
        copy.setOutputTimeFormat(source.getOutputTimeFormat());
        copy.setEntryDuration(source.getEntryDuration());
        copy.setChannelNameRegex(source.getChannelNameRegex());
        // The priority, and the match window below, are copied from their stored forms, so an
        // unset value in the source stays unset in the copy and resolve can still detect it.
        copy.setChannelNamePriorityFromStorage(source.getStoredChannelNamePriority());
        copy.setOutputTitleFormat(source.getOutputTitleFormat());
        copy.setOutputDescriptionFormat(source.getOutputDescriptionFormat());
        copy.setNextEventFormat(source.getNextEventFormat());
        copy.setTeamDelimiter(source.getTeamDelimiter());
        copy.setNextEventDescriptionFormat(source.getNextEventDescriptionFormat());
        copy.setAfterEventFormat(source.getAfterEventFormat());
        copy.setSportsIds(source.getSportsIds());
        copy.setLeagueIds(source.getLeagueIds());
        copy.setNoEventFormat(source.getNoEventFormat());
        copy.setSimpleRegexDummy(source.isSimpleRegexDummy());
        copy.setUseAmericanLogo(source.isUseAmericanLogo());
        copy.setUseFuzzyMatching(source.isUseFuzzyMatching());
        copy.setMatchByDisplayName(source.isMatchByDisplayName());
        copy.setMatchByName(source.isMatchByName());
        copy.setMatchByAbbreviation(source.isMatchByAbbreviation());
        copy.setMatchByLocation(source.isMatchByLocation());
        copy.setLastAEDNumber(source.getLastAEDNumber());
        copy.setRegexFallback(source.isRegexFallback());
        copy.setSettingsUpdated(source.getSettingsUpdated());
        copy.setFallBackId(source.getFallBackId());
        copy.setHoursBack(source.getHoursBack());
        // The explicit flag is copied after hours back, so the copy ends up with the source's flag
        // whatever setHoursBack does to it.
        copy.setHoursBackExplicit(source.isHoursBackExplicit());
        copy.setAfterEvent(source.getAfterEvent());
        copy.setSigningOffCutoffHour(source.getSigningOffCutoffHour());
        copy.setHoursAhead(source.getHoursAhead());
        copy.setBossEventWindowMinutes(source.getStoredBossEventWindowMinutes());
        copy.setNormalizeOutput(source.isNormalizeOutput());
        return copy;
    }

    // Fields whose channel value is cleared when it equals the current default.
    private static final EnumSet<Field> UNSET_CAPABLE_FIELDS = EnumSet.of(
            Field.TITLE_REGEX, Field.TIME_REGEX, Field.TIME_FORMAT, Field.DATE_REGEX, Field.DATE_FORMAT,
            Field.LOGO_URL, Field.CHANNEL_NAME_REGEX, Field.CHANNEL_NAME_PRIORITY, Field.TEAM_DELIMITER,
            Field.CATEGORY, Field.OUTPUT_TIME_FORMAT, Field.REGEX_BASED_NEXT_EVENT_TITLE_FORMAT,
            Field.SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT, Field.REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT,
            Field.SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT, Field.REGEX_BASED_TITLE_OUTPUT_FORMAT,
            Field.SPORTS_BASED_TITLE_OUTPUT_FORMAT, Field.REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT,
            Field.SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT, Field.NO_EVENT_FORMAT, Field.AFTER_EVENT_FORMAT,
            Field.EVENT_DURATION, Field.OTHER_ENTRY_DURATION, Field.INCLUDE_ENDED_HOURS,
            Field.INCLUDE_WITHIN_HOURS, Field.SIGNING_OFF_LENGTH_HOURS, Field.SIGNING_OFF_CUTOFF_HOUR,
            Field.EVENT_MATCH_WINDOW_MINUTES);

    // When both variants are selected the channel's own mode decides which one is applied.
    private static void applyConditionalTextFormat(EpgAdvancedDummyChannel channel, Defaults profile, Defaults currentDefaults,
            Collection<Field> selectedFields, Field regexField, Field sportsField,
            Function<Defaults, String> regexValue, Function<Defaults, String> sportsValue,
            BiConsumer<EpgAdvancedDummyChannel, String> setter) {
        // Works out which variant, if any, is in the set passed in by applyProfile.
        boolean regexSelected = selectedFields.contains(regexField);
        boolean sportsSelected = selectedFields.contains(sportsField);
        // With neither variant selected, the channel's format is left alone, and the later loop
        // does not normalize it either, because neither Field is in the set.
        if (!regexSelected && !sportsSelected) {
            return;
        }
        String appliedValue;
        String comparisonDefault;
        // With both variants selected, isRegexBased decides which one applies. Example: a
        // sports-based channel, a profile sports title of {title} LIVE and a stored sports default
        // of {title} {livetag}; the texts differ, so {title} LIVE is written.
        if (regexSelected && sportsSelected) {
            boolean useRegexValue = channel.isRegexBased();
            appliedValue = useRegexValue ? regexValue.apply(profile) : sportsValue.apply(profile);
            comparisonDefault = useRegexValue ? regexValue.apply(currentDefaults) : sportsValue.apply(currentDefaults);
        } else if (regexSelected) {
            appliedValue = regexValue.apply(profile);
            comparisonDefault = regexValue.apply(currentDefaults);
        } else {
            appliedValue = sportsValue.apply(profile);
            comparisonDefault = sportsValue.apply(currentDefaults);
        }
        // A value equal to its default is written as empty text, which makes the channel follow
        // the default.
        setter.accept(channel, areEquivalentTextValues(appliedValue, comparisonDefault) ? "" : appliedValue);
    }

    /**
     * Null and empty text compare equal, but no trimming is done, so a single trailing space makes
     * two values differ.
     */
    private static boolean areEquivalentTextValues(String left, String right) {
        return normalizeString(left).equals(normalizeString(right));
    }

    /**
     * Clears one channel property when it equals the matching current default, writing the unset
     * marker that resolve recognizes. The markers are empty text for strings, null for enums, 0
     * for hours back, hours ahead, signing-off length and the match window, and -1 for the cutoff
     * hour. The seven boolean fields have no case and are never cleared.
     */
    private static void normalizeAppliedField(EpgAdvancedDummyChannel channel, Defaults currentDefaults, Field field) {
        switch (field) {
            // normalizeTextForStorage returns empty text on a match and the unchanged value
            // otherwise.
            case TITLE_REGEX -> channel.setTitleRegex(normalizeTextForStorage(channel.getTitleRegex(), currentDefaults.getTitleRegex()));
            case TIME_REGEX -> channel.setTimeRegex(normalizeTextForStorage(channel.getTimeRegex(), currentDefaults.getTimeRegex()));
            case TIME_FORMAT -> channel.setTimeFormat(normalizeTextForStorage(channel.getTimeFormat(), currentDefaults.getTimeFormat()));
            case SOURCE_TIMEZONE -> channel.setTimeZone(normalizeTextForStorage(channel.getTimeZone(), currentDefaults.getSourceTimeZone()));
            case DATE_REGEX -> channel.setDateRegex(normalizeTextForStorage(channel.getDateRegex(), currentDefaults.getDateRegex()));
            case DATE_FORMAT -> channel.setDateFormat(normalizeTextForStorage(channel.getDateFormat(), currentDefaults.getDateFormat()));
            case LOGO_URL -> channel.setLogo(normalizeTextForStorage(channel.getLogo(), currentDefaults.getLogoUrl()));
            case CHANNEL_NAME_REGEX -> channel.setChannelNameRegex(normalizeTextForStorage(channel.getChannelNameRegex(), currentDefaults.getChannelNameRegex()));
            // Compares the channel's effective priority with the default. On a match it stores
            // null through the storage setter, so the channel reads as having no priority of its
            // own.
            case CHANNEL_NAME_PRIORITY -> {
                if (channel.getChannelNamePriority() == currentDefaults.getChannelNamePriority()) {
                    channel.setChannelNamePriorityFromStorage(null);
                }
            }
            case TEAM_DELIMITER -> channel.setTeamDelimiter(normalizeTextForStorage(channel.getTeamDelimiter(), currentDefaults.getTeamDelimiter()));
            case CATEGORY -> channel.setCategory(normalizeTextForStorage(channel.getCategory(), currentDefaults.getCategory()));
            case OUTPUT_TIME_FORMAT -> channel.setOutputTimeFormat(normalizeTextForStorage(channel.getOutputTimeFormat(), currentDefaults.getOutputTimeFormat()));
            // Each format has a single channel slot, so either variant's Field clears it against
            // the default for the channel's own mode.
            case REGEX_BASED_NEXT_EVENT_TITLE_FORMAT, SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT ->
                channel.setNextEventFormat(normalizeTextForStorage(channel.getNextEventFormat(),
                        usesSportsBasedTextFormats(channel) ? currentDefaults.getSportsBasedNextEventTitleFormat() : currentDefaults.getRegexBasedNextEventTitleFormat()));
            case REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT, SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT ->
                channel.setNextEventDescriptionFormat(normalizeTextForStorage(channel.getNextEventDescriptionFormat(),
                        usesSportsBasedTextFormats(channel) ? currentDefaults.getSportsBasedNextEventDescriptionFormat() : currentDefaults.getRegexBasedNextEventDescriptionFormat()));
            case REGEX_BASED_TITLE_OUTPUT_FORMAT, SPORTS_BASED_TITLE_OUTPUT_FORMAT ->
                channel.setOutputTitleFormat(normalizeTextForStorage(channel.getOutputTitleFormat(),
                        usesSportsBasedTextFormats(channel) ? currentDefaults.getSportsBasedTitleOutputFormat() : currentDefaults.getRegexBasedTitleOutputFormat()));
            case REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT, SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT ->
                channel.setOutputDescriptionFormat(normalizeTextForStorage(channel.getOutputDescriptionFormat(),
                        usesSportsBasedTextFormats(channel) ? currentDefaults.getSportsBasedDescriptionOutputFormat() : currentDefaults.getRegexBasedDescriptionOutputFormat()));
            case NO_EVENT_FORMAT -> channel.setNoEventFormat(normalizeTextForStorage(channel.getNoEventFormat(), currentDefaults.getNoEventFormat()));
            case AFTER_EVENT_FORMAT -> channel.setAfterEventFormat(normalizeTextForStorage(channel.getAfterEventFormat(), currentDefaults.getAfterEventFormat()));
            case OUTPUT_TIMEZONE -> channel.setOutputTimeZone(normalizeTextForStorage(channel.getOutputTimeZone(), currentDefaults.getOutputTimeZone()));
            case EVENT_DURATION -> {
                if (channel.getDuration() == currentDefaults.getEventDuration()) {
                    channel.setDuration(null);
                }
            }
            case OTHER_ENTRY_DURATION -> {
                if (channel.getEntryDuration() == currentDefaults.getOtherEntryDuration()) {
                    channel.setEntryDuration(null);
                }
            }
            case INCLUDE_ENDED_HOURS -> {
                // Only an explicit value is cleared. On a match, both the hours and the flag are
                // reset so that resolve fills them again.
                if (channel.isHoursBackExplicit() && channel.getHoursBack() == currentDefaults.getIncludeEndedHours()) {
                    channel.setHoursBack(0);
                    channel.setHoursBackExplicit(false);
                }
            }
            case INCLUDE_WITHIN_HOURS -> {
                // 0 is the unset marker that resolve's test for zero or less picks up.
                if (channel.getHoursAhead() == currentDefaults.getIncludeWithinHours()) {
                    channel.setHoursAhead(0);
                }
            }
            case SIGNING_OFF_LENGTH_HOURS -> {
                if (channel.getAfterEvent() == currentDefaults.getSigningOffLengthHours()) {
                    channel.setAfterEvent(0);
                }
            }
            case SIGNING_OFF_CUTOFF_HOUR -> {
                if (channel.getSigningOffCutoffHour() == currentDefaults.getSigningOffCutoffHour()) {
                    // -1 marks the cutoff as unset, because 0 is a real hour.
                    channel.setSigningOffCutoffHour(-1);
                }
            }
            case EVENT_MATCH_WINDOW_MINUTES -> {
                if (channel.getStoredBossEventWindowMinutes() == currentDefaults.getEventMatchWindowMinutes()) {
                    // Compares the stored window, not an effective one, and writes 0 as the unset
                    // marker.
                    channel.setBossEventWindowMinutes(0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Collects the raw text of every Field that has a stored key, keyed by Field; conversion
     * happens later in applyStoredValue. A null database gives an empty map and so leaves the
     * built-in values.
     */
    private static Map<Field, String> loadStoredValues(Database database, boolean strict) {
        EnumMap<Field, String> values = new EnumMap<>(Field.class);
        if (database == null) {
            return values;
        }
        // When the database returns a non-empty map of variables, keys are looked up in that map.
        // Keys missing from it count as not stored, and no per-key query is made.
        Map<String, String> stored = database.getVariables();
        if (stored != null && !stored.isEmpty()) {
            // Only Field keys are read, so any other stored key under the prefix is ignored.
            for (Field field : Field.values()) {
                String value = stored.get(field.getSettingKey());
                if (value != null) {
                    values.put(field, value);
                }
            }
            return values;
        }
        // No cached variables available: query each setting individually.
        for (Field field : Field.values()) {
            // In non-strict mode a failed query is skipped, and that field keeps its built-in
            // value. In strict mode the first failure stops the loop by throwing
            // Database.StrictReadException.
            try {
                String value = database.getSettingsVariable(field.getSettingKey());
                // A null result means the key does not exist.
                if (value != null) {
                    values.put(field, value);
                }
            } catch (SQLException e) {
                if (strict) {
                    throw new Database.StrictReadException(e);
                }
            }
        }
        return values;
    }

    /**
     * Writes one key, adding it when the current read returns null and updating it otherwise. With
     * no database nothing is written and nothing is marked dirty. If the read or the update throws
     * SQLException, the method falls back to adding the key.
     */
    private static void saveSetting(Field field, String value) {
        if (IPTVBoss.getDatabase() == null) {
            return;
        }
        try {
            String currentValue = IPTVBoss.getDatabase().getSettingsVariable(field.getSettingKey());
            if (currentValue == null) {
                IPTVBoss.getDatabase().addNewSettingsVariable(field.getSettingKey(), value);
            } else {
                IPTVBoss.getDatabase().updateSettingsVariable(field.getSettingKey(), value);
            }
        } catch (SQLException e) {
            IPTVBoss.getDatabase().addNewSettingsVariable(field.getSettingKey(), value);
        }
        // Marks the GUI backup dirty once per field on every save, whether the value changed or
        // not, with the field name in the reason text.
        IPTVBoss.markGuiBackupDirty("aed default changed: " + field.name());
    }

    /**
     * Converts one stored string into its typed default through the setters, so their null
     * handling and the cutoff range check apply. Example: a stored cutoff of 30 parses as 30, and
     * the setter then replaces it with DEFAULT_SIGNING_OFF_CUTOFF_HOUR.
     */
    private static void applyStoredValue(Defaults defaults, Field field, String value) {
        switch (field) {
            case TITLE_REGEX -> defaults.setTitleRegex(value);
            case TIME_REGEX -> defaults.setTimeRegex(value);
            case TIME_FORMAT -> defaults.setTimeFormat(value);
            case SOURCE_TIMEZONE -> defaults.setSourceTimeZone(value);
            case DATE_REGEX -> defaults.setDateRegex(value);
            case DATE_FORMAT -> defaults.setDateFormat(value);
            case LOGO_URL -> defaults.setLogoUrl(value);
            case CHANNEL_NAME_REGEX -> defaults.setChannelNameRegex(value);
            // fromDatabaseValue decodes the text written by getDatabaseValue in saveDefaults; a
            // null result becomes CHANNEL_NAME in the setter.
            case CHANNEL_NAME_PRIORITY -> defaults.setChannelNamePriority(AedChannelNamePriority.fromDatabaseValue(value));
            case TEAM_DELIMITER -> defaults.setTeamDelimiter(value);
            case CATEGORY -> defaults.setCategory(value);
            case OUTPUT_TIME_FORMAT -> defaults.setOutputTimeFormat(value);
            case REGEX_BASED_NEXT_EVENT_TITLE_FORMAT -> defaults.setRegexBasedNextEventTitleFormat(value);
            case SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT -> defaults.setSportsBasedNextEventTitleFormat(value);
            case REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT -> defaults.setRegexBasedNextEventDescriptionFormat(value);
            case SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT -> defaults.setSportsBasedNextEventDescriptionFormat(value);
            case REGEX_BASED_TITLE_OUTPUT_FORMAT -> defaults.setRegexBasedTitleOutputFormat(value);
            case SPORTS_BASED_TITLE_OUTPUT_FORMAT -> defaults.setSportsBasedTitleOutputFormat(value);
            case REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT -> defaults.setRegexBasedDescriptionOutputFormat(value);
            case SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT -> defaults.setSportsBasedDescriptionOutputFormat(value);
            case NO_EVENT_FORMAT -> defaults.setNoEventFormat(value);
            case AFTER_EVENT_FORMAT -> defaults.setAfterEventFormat(value);
            case OUTPUT_TIMEZONE -> defaults.setOutputTimeZone(value);
            // The duration and integer fallbacks repeat the built-in values, so unreadable text,
            // such as an empty string, gives the same result as having no key at all.
            case EVENT_DURATION -> defaults.setEventDuration(parseDuration(value, EpgDuration.MIN180));
            case OTHER_ENTRY_DURATION -> defaults.setOtherEntryDuration(parseDuration(value, EpgDuration.MIN120));
            case INCLUDE_ENDED_HOURS -> defaults.setIncludeEndedHours(parseInt(value, 18));
            case INCLUDE_WITHIN_HOURS -> defaults.setIncludeWithinHours(parseInt(value, 720));
            case SIGNING_OFF_LENGTH_HOURS -> defaults.setSigningOffLengthHours(parseInt(value, 16));
            case SIGNING_OFF_CUTOFF_HOUR -> defaults.setSigningOffCutoffHour(parseInt(value, EpgAdvancedDummyChannel.DEFAULT_SIGNING_OFF_CUTOFF_HOUR));
            case EVENT_MATCH_WINDOW_MINUTES -> defaults.setEventMatchWindowMinutes(parseInt(value, EpgAdvancedDummyChannel.DEFAULT_BOSS_EVENT_WINDOW_MINUTES));
            // Boolean.parseBoolean is true only for the text true, in any letter case. Text such
            // as yes or 1 reads as false, even for Clean Regex Output, whose built-in value is
            // true.
            case SIMPLE_REGEX_DUMMY -> defaults.setSimpleRegexDummy(Boolean.parseBoolean(value));
            case USE_AMERICAN_LOGO -> defaults.setUseAmericanLogo(Boolean.parseBoolean(value));
            case CLEAN_REGEX_OUTPUT -> defaults.setCleanRegexOutput(Boolean.parseBoolean(value));
            case ALLOW_FUZZY_MATCH -> defaults.setAllowFuzzyMatch(Boolean.parseBoolean(value));
            case MATCH_BY_DISPLAY_NAME -> defaults.setMatchByDisplayName(Boolean.parseBoolean(value));
            case MATCH_BY_NAME -> defaults.setMatchByName(Boolean.parseBoolean(value));
            case MATCH_BY_LOCATION -> defaults.setMatchByLocation(Boolean.parseBoolean(value));
            case MATCH_BY_ABBREVIATION -> defaults.setMatchByAbbreviation(Boolean.parseBoolean(value));
        }
    }

    /**
     * Copies one property from source to target through the target's setters, so the same null and
     * range normalization runs again. resetFields calls it with the built-in set as the source.
     */
    private static void applyField(Defaults target, Defaults source, Field field) {
        switch (field) {
            case TITLE_REGEX -> target.setTitleRegex(source.getTitleRegex());
            case TIME_REGEX -> target.setTimeRegex(source.getTimeRegex());
            case TIME_FORMAT -> target.setTimeFormat(source.getTimeFormat());
            case SOURCE_TIMEZONE -> target.setSourceTimeZone(source.getSourceTimeZone());
            case DATE_REGEX -> target.setDateRegex(source.getDateRegex());
            case DATE_FORMAT -> target.setDateFormat(source.getDateFormat());
            case LOGO_URL -> target.setLogoUrl(source.getLogoUrl());
            case CHANNEL_NAME_REGEX -> target.setChannelNameRegex(source.getChannelNameRegex());
            case CHANNEL_NAME_PRIORITY -> target.setChannelNamePriority(source.getChannelNamePriority());
            case TEAM_DELIMITER -> target.setTeamDelimiter(source.getTeamDelimiter());
            case CATEGORY -> target.setCategory(source.getCategory());
            case OUTPUT_TIME_FORMAT -> target.setOutputTimeFormat(source.getOutputTimeFormat());
            case REGEX_BASED_NEXT_EVENT_TITLE_FORMAT -> target.setRegexBasedNextEventTitleFormat(source.getRegexBasedNextEventTitleFormat());
            case SPORTS_BASED_NEXT_EVENT_TITLE_FORMAT -> target.setSportsBasedNextEventTitleFormat(source.getSportsBasedNextEventTitleFormat());
            case REGEX_BASED_NEXT_EVENT_DESCRIPTION_FORMAT -> target.setRegexBasedNextEventDescriptionFormat(source.getRegexBasedNextEventDescriptionFormat());
            case SPORTS_BASED_NEXT_EVENT_DESCRIPTION_FORMAT -> target.setSportsBasedNextEventDescriptionFormat(source.getSportsBasedNextEventDescriptionFormat());
            case REGEX_BASED_TITLE_OUTPUT_FORMAT -> target.setRegexBasedTitleOutputFormat(source.getRegexBasedTitleOutputFormat());
            case SPORTS_BASED_TITLE_OUTPUT_FORMAT -> target.setSportsBasedTitleOutputFormat(source.getSportsBasedTitleOutputFormat());
            case REGEX_BASED_DESCRIPTION_OUTPUT_FORMAT -> target.setRegexBasedDescriptionOutputFormat(source.getRegexBasedDescriptionOutputFormat());
            case SPORTS_BASED_DESCRIPTION_OUTPUT_FORMAT -> target.setSportsBasedDescriptionOutputFormat(source.getSportsBasedDescriptionOutputFormat());
            case NO_EVENT_FORMAT -> target.setNoEventFormat(source.getNoEventFormat());
            case AFTER_EVENT_FORMAT -> target.setAfterEventFormat(source.getAfterEventFormat());
            case OUTPUT_TIMEZONE -> target.setOutputTimeZone(source.getOutputTimeZone());
            case EVENT_DURATION -> target.setEventDuration(source.getEventDuration());
            case OTHER_ENTRY_DURATION -> target.setOtherEntryDuration(source.getOtherEntryDuration());
            case INCLUDE_ENDED_HOURS -> target.setIncludeEndedHours(source.getIncludeEndedHours());
            case INCLUDE_WITHIN_HOURS -> target.setIncludeWithinHours(source.getIncludeWithinHours());
            case SIGNING_OFF_LENGTH_HOURS -> target.setSigningOffLengthHours(source.getSigningOffLengthHours());
            case SIGNING_OFF_CUTOFF_HOUR -> target.setSigningOffCutoffHour(source.getSigningOffCutoffHour());
            case EVENT_MATCH_WINDOW_MINUTES -> target.setEventMatchWindowMinutes(source.getEventMatchWindowMinutes());
            case SIMPLE_REGEX_DUMMY -> target.setSimpleRegexDummy(source.isSimpleRegexDummy());
            case USE_AMERICAN_LOGO -> target.setUseAmericanLogo(source.isUseAmericanLogo());
            case CLEAN_REGEX_OUTPUT -> target.setCleanRegexOutput(source.isCleanRegexOutput());
            case ALLOW_FUZZY_MATCH -> target.setAllowFuzzyMatch(source.isAllowFuzzyMatch());
            case MATCH_BY_DISPLAY_NAME -> target.setMatchByDisplayName(source.isMatchByDisplayName());
            case MATCH_BY_NAME -> target.setMatchByName(source.isMatchByName());
            case MATCH_BY_LOCATION -> target.setMatchByLocation(source.isMatchByLocation());
            case MATCH_BY_ABBREVIATION -> target.setMatchByAbbreviation(source.isMatchByAbbreviation());
        }
    }

    /**
     * Any failure returns the fallback, including null input or text with surrounding spaces.
     * Example: abc stored for hours back gives 18.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Maps null to empty text and returns anything else unchanged, without trimming.
     */
    private static String normalizeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Whitespace-only text counts as blank here, unlike in areEquivalentTextValues.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    // Values equal to the default are stored as empty so the channel keeps following the default.
    private static String normalizeTextForStorage(String value, String defaultValue) {
        // Example: a value of x with a default of x gives empty text. Null with an empty default
        // also gives empty text, while null with a non-empty default is returned as null.
        return areEquivalentTextValues(value, defaultValue) ? "" : value;
    }

    /**
     * The channel's own non-blank title format wins; otherwise the flag picks the sports or regex
     * default. A null channel is allowed, but the defaults must not be null. Example: a blank
     * channel format with built-in defaults gives {title} {livetag} in either mode.
     */
    public static String resolveTitleOutputFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats) {
        if (channel != null && !isBlank(channel.getOutputTitleFormat())) {
            return channel.getOutputTitleFormat();
        }
        return sportsBasedTextFormats ? defaults.getSportsBasedTitleOutputFormat() : defaults.getRegexBasedTitleOutputFormat();
    }

    /**
     * Same order of precedence for the description. With built-in defaults, a blank channel gives
     * {summary} in sports mode and {title} at {time} in regex mode.
     */
    public static String resolveDescriptionOutputFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats) {
        if (channel != null && !isBlank(channel.getOutputDescriptionFormat())) {
            return channel.getOutputDescriptionFormat();
        }
        return sportsBasedTextFormats ? defaults.getSportsBasedDescriptionOutputFormat() : defaults.getRegexBasedDescriptionOutputFormat();
    }

    /**
     * Same order of precedence for the next-event title format.
     */
    public static String resolveNextEventTitleFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats) {
        if (channel != null && !isBlank(channel.getNextEventFormat())) {
            return channel.getNextEventFormat();
        }
        return sportsBasedTextFormats ? defaults.getSportsBasedNextEventTitleFormat() : defaults.getRegexBasedNextEventTitleFormat();
    }

    /**
     * Without a league and an event, the team-record fallback cannot apply.
     */
    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats) {
        return resolveNextEventDescriptionFormat(channel, defaults, sportsBasedTextFormats, null, null);
    }

    public static String resolveNextEventDescriptionFormat(EpgAdvancedDummyChannel channel, Defaults defaults, boolean sportsBasedTextFormats, BossLeague league, BossEvent event) {
        // A channel's own non-blank description format is returned even when records are missing;
        // the fallback only changes which default is chosen.
        if (channel != null && !isBlank(channel.getNextEventDescriptionFormat())) {
            return channel.getNextEventDescriptionFormat();
        }
        // In sports mode, a missing team record swaps in the regex-based description default. With
        // built-in values that is {title} followed by a newline, in place of the sentence built
        // from teams and records.
        if (sportsBasedTextFormats && shouldFallbackToRegexNextEventDescription(league, event)) {
            return defaults.getRegexBasedNextEventDescriptionFormat();
        }
        return sportsBasedTextFormats ? defaults.getSportsBasedNextEventDescriptionFormat() : defaults.getRegexBasedNextEventDescriptionFormat();
    }

    /**
     * Null counts as regex-based, because the test needs a non-null channel that is not
     * regex-based.
     */
    private static boolean usesSportsBasedTextFormats(EpgAdvancedDummyChannel channel) {
        return channel != null && !channel.isRegexBased();
    }

    // True when both teams are known but at least one has no record to show.
    private static boolean shouldFallbackToRegexNextEventDescription(BossLeague league, BossEvent event) {
        // Without a league, an event or an EPG manager there is nothing to look up, so the sports
        // format stays.
        if (league == null || event == null || IPTVBoss.getEpgManger() == null) {
            return false;
        }
        // Teams are looked up by the league's sport uid, the league uid and each team value
        // carried by the event.
        BossTeam homeTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(), event.homeTeam());
        BossTeam awayTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(league.sportUid(), league.uid(), event.awayTeam());
        // If either team cannot be found, the sports format stays.
        if (homeTeam == null || awayTeam == null) {
            return false;
        }
        return isBlank(homeTeam.record()) || isBlank(awayTeam.record());
    }

    /**
     * valueOf needs the exact constant name, as written by saveDefaults. A different letter case,
     * a null value or an unknown name all give the fallback.
     */
    private static EpgDuration parseDuration(String value, EpgDuration fallback) {
        try {
            return EpgDuration.valueOf(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}

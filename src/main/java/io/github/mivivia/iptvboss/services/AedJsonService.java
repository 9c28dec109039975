/*
 * Converts advanced dummy EPG channel settings and their shared defaults to and from JSON files
 * with Jackson. On the write side, toAedNode and toDefaultsNode build object trees, which are
 * written as they are or wrapped in a defaults document or an "aeds" bundle, then pretty-printed.
 * On the read side, the tree is parsed, the wrapped object or the root is chosen, and values are
 * mapped back through the text, intValue and booleanValue helpers, which accept several spellings
 * of each key. readDocument works out which of four file shapes it has been given. The only shared
 * state is one static ObjectMapper, and two copy helpers clone a channel's behavior onto a new
 * identity.
 */
package io.github.mivivia.iptvboss.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AedJsonService {

    /**
     * One mapper serves every static method here; Jackson's ObjectMapper can be shared across
     * threads once configured, and nothing here reconfigures it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Written as "version" into every AED, defaults and bundle object; none of the readers here
     * check it.
     */
    private static final int FORMAT_VERSION = 1;

    private AedJsonService() {
    }

    /**
     * Result of readDocument: defaults is non-null exactly when defaultsPresent is true, and
     * singleAed is true only when the file was a bare AED object rather than a bundle or defaults
     * file.
     */
    public record AedJsonDocument(
            List<EpgAdvancedDummyChannel> aeds,
            AedDefaultsService.Defaults defaults,
            boolean defaultsPresent,
            boolean singleAed
    ) {
    }

    /**
     * Writes the bare AED object with no "aed" wrapper, so readAed reads it back through its root
     * fallback.
     */
    public static void writeAed(File target, EpgAdvancedDummyChannel channel) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(target, toAedNode(channel));
    }

    public static EpgAdvancedDummyChannel readAed(File source) throws IOException {
        JsonNode root = MAPPER.readTree(source);
        // Accepts either {"aed": {...}} or the AED fields at top level; a null or non-object
        // result is rejected by fromAedNode with an IOException.
        JsonNode aedNode = root != null && root.has("aed") && root.get("aed").isObject() ? root.get("aed") : root;
        return fromAedNode(aedNode);
    }

    public static void writeDefaults(File target, AedDefaultsService.Defaults defaults) throws IOException {
        // Unlike writeAed, this writes the wrapped form with "type", "version" and a "defaults"
        // object, which readDefaults unwraps.
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(target, toDefaultsDocument(defaults));
    }

    public static AedDefaultsService.Defaults readDefaults(File source) throws IOException {
        JsonNode root = MAPPER.readTree(source);
        // Falls back to the root, so a bare defaults object made by toDefaultsNode also loads;
        // missing keys keep built-in values in fromDefaultsNode.
        JsonNode defaultsNode = root != null && root.has("defaults") && root.get("defaults").isObject()
                ? root.get("defaults")
                : root;
        return fromDefaultsNode(defaultsNode);
    }

    public static void writeBundle(File target, Collection<EpgAdvancedDummyChannel> channels, AedDefaultsService.Defaults defaults) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(target, toBundleDocument(channels, defaults));
    }

    /**
     * The checks run in a fixed order: an "aeds" array first, then a "defaults" object, then a
     * bare AED, then bare defaults. So {"output_id":"x","defaults":{}} loads as defaults only,
     * with an empty AED list, because the second check matches before the AED check.
     */
    public static AedJsonDocument readDocument(File source) throws IOException {
        JsonNode root = MAPPER.readTree(source);
        if (root == null || !root.isObject()) {
            throw new IOException("AED JSON must be a JSON object.");
        }
        if (root.has("aeds") && root.get("aeds").isArray()) {
            List<EpgAdvancedDummyChannel> aeds = new ArrayList<>();
            // Each element goes through fromAedNode, so one non-object element or one entry
            // without an id fails the whole read; no partial list is returned.
            for (JsonNode node : root.get("aeds")) {
                aeds.add(fromAedNode(node));
            }
            AedDefaultsService.Defaults defaults = null;
            // A bundle whose "defaults" key is missing or not an object still loads, with defaults
            // null and defaultsPresent false.
            boolean defaultsPresent = root.has("defaults") && root.get("defaults").isObject();
            if (defaultsPresent) {
                defaults = fromDefaultsNode(root.get("defaults"));
            }
            return new AedJsonDocument(aeds, defaults, defaultsPresent, false);
        }
        if (root.has("defaults") && root.get("defaults").isObject()) {
            return new AedJsonDocument(List.of(), fromDefaultsNode(root.get("defaults")), true, false);
        }
        if (looksLikeAed(root)) {
            return new AedJsonDocument(List.of(fromAedNode(root)), null, false, true);
        }
        if (looksLikeDefaults(root)) {
            return new AedJsonDocument(List.of(), fromDefaultsNode(root), true, false);
        }
        // Reached for an object that has no "aeds" array, no "defaults" object, no output_id or
        // epgid, and none of the three defaults marker keys.
        throw new IOException("Unsupported AED JSON format.");
    }

    public static ObjectNode toAedNode(EpgAdvancedDummyChannel channel) {
        ObjectNode node = MAPPER.createObjectNode();
        // The "type" marker is written for readers of the file; readDocument detects the shape
        // from other keys and never looks at it.
        node.put("type", "advanced_epg_dummy");
        node.put("version", FORMAT_VERSION);
        putText(node, "output_id", channel.getOutputId());
        // The id is written under two keys; fromAedNode tries output_id, then epgid, then id.
        putText(node, "epgid", channel.getOutputId());
        putText(node, "original_id", channel.getOriginalId());
        putText(node, "title_regex", channel.getTitleRegex());
        putText(node, "time_regex", channel.getTimeRegex());
        putText(node, "time_format", channel.getTimeFormat());
        putText(node, "time_zone", channel.getTimeZone());
        putText(node, "date_regex", channel.getDateRegex());
        putText(node, "date_format", channel.getDateFormat());
        putText(node, "channel_name_regex", channel.getChannelNameRegex());
        var storedPriority = channel.getStoredChannelNamePriority();
        // An unset priority is written as "" so that nullablePriority turns it back into null on
        // load, which keeps "not set" apart from any real priority.
        putText(node, "channel_name_priority", storedPriority == null ? "" : storedPriority.getDatabaseValue());
        putText(node, "team_delimiter", channel.getTeamDelimiter());
        putText(node, "logo", channel.getLogo());
        putText(node, "category", channel.getCategory());
        putText(node, "output_time_format", channel.getOutputTimeFormat());
        putText(node, "next_event_format", channel.getNextEventFormat());
        putText(node, "next_event_description_format", channel.getNextEventDescriptionFormat());
        putText(node, "title_format", channel.getOutputTitleFormat());
        putText(node, "description_format", channel.getOutputDescriptionFormat());
        putText(node, "output_time_zone", channel.getOutputTimeZone());
        // A null duration becomes "", and parseDuration with a null fallback returns null again,
        // so an unset duration survives a round trip.
        putText(node, "duration", toDurationLabel(channel.getDuration()));
        putText(node, "entry_duration", toDurationLabel(channel.getEntryDuration()));
        // Uses the stored value rather than any derived default; on load a missing key falls back
        // to DEFAULT_BOSS_EVENT_WINDOW_MINUTES.
        node.put("boss_event_window_minutes", channel.getStoredBossEventWindowMinutes());
        node.put("hours_back", channel.getHoursBack());
        // Written out so the reader does not have to infer the flag from hours_back > 0.
        node.put("hours_back_explicit", channel.isHoursBackExplicit());
        node.put("hours_ahead", channel.getHoursAhead());
        // The after-event value is stored under the signing_off_length key; fromAedNode reads it
        // back through that key and its aliases.
        node.put("signing_off_length", channel.getAfterEvent());
        node.put("signing_off_cutoff_hour", channel.getSigningOffCutoffHour());
        putText(node, "after_event_format", channel.getAfterEventFormat());
        putText(node, "no_event_format", channel.getNoEventFormat());
        node.put("regex_fallback", channel.isRegexFallback());
        putText(node, "fallback_id", channel.getFallBackId());
        node.put("normalize_output", channel.isNormalizeOutput());
        // Duplicates normalize_output under the key that defaults files use for the same switch.
        node.put("clean_regex_output", channel.isNormalizeOutput());
        node.put("use_american_logo", channel.isUseAmericanLogo());
        node.put("simple_regex_dummy", channel.isSimpleRegexDummy());
        putText(node, "sports_ids", channel.getSportsIds());
        // Because putText always writes sports_ids, even as "", the reader takes sports_ids first
        // and never falls through to sportsids or sportsid for files written here.
        putText(node, "sportsids", channel.getSportsIds());
        putText(node, "sportsid", channel.getSportsId());
        putText(node, "league_ids", channel.getLeagueIds());
        putText(node, "leagueids", channel.getLeagueIds());
        node.put("match_by_display_name", channel.isMatchByDisplayName());
        // Each match flag is also written under an all-lowercase key, which the reader accepts as
        // an alias.
        node.put("matchbydisplayname", channel.isMatchByDisplayName());
        node.put("match_by_name", channel.isMatchByName());
        node.put("matchbyname", channel.isMatchByName());
        node.put("match_by_location", channel.isMatchByLocation());
        node.put("matchbylocation", channel.isMatchByLocation());
        node.put("match_by_abbreviation", channel.isMatchByAbbreviation());
        node.put("matchbyabbreviation", channel.isMatchByAbbreviation());
        node.put("allow_fuzzy_match", channel.isUseFuzzyMatching());
        node.put("allowfuzzymatch", channel.isUseFuzzyMatching());
        return node;
    }

    /**
     * Maps one AED object onto a new channel. Each field takes the first key present, in the order
     * given, and missing fields get the fallbacks passed to the helpers. Only a non-object node or
     * a blank id is rejected; any other odd value becomes null or the fallback.
     */
    public static EpgAdvancedDummyChannel fromAedNode(JsonNode root) throws IOException {
        if (root == null || !root.isObject()) {
            throw new IOException("AED entry must be a JSON object.");
        }
        // For {"epgid":" abc "} this yields " abc ", which passes the blank check and is stored as
        // "abc" after trimming.
        String outputId = text(root, "output_id", "epgid", "id");
        if (isBlank(outputId)) {
            throw new IOException("AED entry is missing output_id.");
        }

        EpgAdvancedDummyChannel channel = new EpgAdvancedDummyChannel();
        channel.setId(outputId.trim());
        String originalId = text(root, "original_id", "originalId", "orgepgid");
        // A missing or blank original id defaults to the trimmed output id, so the two are equal
        // for new entries.
        channel.setOriginalId(isBlank(originalId) ? outputId.trim() : originalId.trim());
        channel.setNames(new ArrayList<>());
        // Names and source id are always reset here: loaded entries start with no names and the
        // DUMMY source, whatever the file holds.
        channel.setSourceId(EpgSourceIds.DUMMY);
        channel.setTitleRegex(text(root, "title_regex", "titleRegex"));
        channel.setTimeRegex(text(root, "time_regex", "timeRegex"));
        channel.setTimeFormat(text(root, "time_format", "timeFormat"));
        channel.setTimeZone(text(root, "time_zone", "timeZone", "source_time_zone"));
        channel.setDateRegex(text(root, "date_regex", "dateRegex"));
        channel.setDateFormat(text(root, "date_format", "dateFormat"));
        channel.setChannelNameRegex(text(root, "channel_name_regex", "channelNameRegex"));
        // A blank or missing priority leaves the stored priority null instead of parsing an empty
        // value.
        channel.setChannelNamePriorityFromStorage(nullablePriority(text(root, "channel_name_priority", "channelNamePriority")));
        channel.setTeamDelimiter(text(root, "team_delimiter", "teamDelimiter"));
        channel.setLogo(text(root, "logo", "logo_url", "logoUrl"));
        channel.setCategory(text(root, "category"));
        channel.setOutputTimeFormat(text(root, "output_time_format", "outputTimeFormat"));
        channel.setNextEventFormat(text(root, "next_event_format", "nextEventFormat", "next_event_title_format"));
        channel.setNextEventDescriptionFormat(text(root, "next_event_description_format", "nextEventDescriptionFormat"));
        channel.setOutputTitleFormat(text(root, "title_format", "output_title_format", "outputTitleFormat"));
        channel.setOutputDescriptionFormat(text(root, "description_format", "output_description_format", "outputDescriptionFormat"));
        channel.setOutputTimeZone(text(root, "output_time_zone", "outputTimeZone"));
        // With a null fallback, a missing or unrecognised label such as "5 Hours" leaves the
        // duration null.
        channel.setDuration(parseDuration(text(root, "duration"), null));
        channel.setEntryDuration(parseDuration(text(root, "entry_duration", "entryDuration"), null));
        channel.setBossEventWindowMinutes(intValue(root, EpgAdvancedDummyChannel.DEFAULT_BOSS_EVENT_WINDOW_MINUTES, "boss_event_window_minutes", "bossEventWindowMinutes"));
        int loadedHoursBack = intValue(root, 0, "hours_back", "hoursBack");
        channel.setHoursBack(loadedHoursBack);
        // When the explicit flag is absent, it is inferred: {"hours_back": 6} gives true, while
        // {"hours_back": 0} or a missing value gives false. Written files always carry the flag,
        // so the inference only applies to hand-made or foreign files.
        channel.setHoursBackExplicit(booleanValue(root, loadedHoursBack > 0, "hours_back_explicit", "hoursBackExplicit"));
        channel.setHoursAhead(intValue(root, 0, "hours_ahead", "hoursAhead"));
        channel.setAfterEvent(intValue(root, 0, "signing_off_length", "signing_off_length_hours", "after_event", "afterEvent"));
        // The fallback of -1 applies when no cutoff key is present or its value can't be parsed.
        channel.setSigningOffCutoffHour(intValue(root, -1, "signing_off_cutoff_hour", "signingOffCutoffHour"));
        channel.setAfterEventFormat(text(root, "after_event_format", "afterEventFormat"));
        channel.setNoEventFormat(text(root, "no_event_format", "noEventFormat"));
        channel.setRegexFallback(booleanValue(root, false, "regex_fallback", "regexFallback"));
        channel.setFallBackId(text(root, "fallback_id", "fallbackId"));
        // clean_regex_output is the last alias, so it only counts when neither normalize key is
        // present.
        channel.setNormalizeOutput(booleanValue(root, false, "normalize_output", "normalizeOutput", "clean_regex_output"));
        channel.setUseAmericanLogo(booleanValue(root, false, "use_american_logo", "useAmericanLogo"));
        channel.setSimpleRegexDummy(booleanValue(root, false, "simple_regex_dummy", "simpleRegexDummy"));
        // text stops at the first present key, even if its value is "", so an empty sports_ids
        // hides a filled sportsid.
        String importedSportsIds = text(root, "sports_ids", "sportsids", "sportsid", "sports_id");
        channel.setSportsIds(importedSportsIds);
        channel.setLeagueIds(text(root, "league_ids", "leagueids", "league_id"));
        channel.setMatchByDisplayName(booleanValue(root, false, "match_by_display_name", "matchbydisplayname", "matchByDisplayName"));
        channel.setMatchByName(booleanValue(root, false, "match_by_name", "matchbyname", "matchByName"));
        channel.setMatchByLocation(booleanValue(root, false, "match_by_location", "matchbylocation", "matchByLocation"));
        channel.setMatchByAbbreviation(booleanValue(root, false, "match_by_abbreviation", "matchbyabbreviation", "matchByAbbreviation"));
        channel.setUseFuzzyMatching(booleanValue(root, false, "allow_fuzzy_match", "allowfuzzymatch", "useFuzzyMatching"));
        // Loaded entries carry a zero timestamp, whereas copyForImport stamps the current time.
        channel.setSettingsUpdated(0L);
        return channel;
    }

    public static ObjectNode toDefaultsDocument(AedDefaultsService.Defaults defaults) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("type", "aed_defaults");
        root.put("version", FORMAT_VERSION);
        // The defaults are nested under "defaults", which is the key readDefaults and readDocument
        // look for first.
        root.set("defaults", toDefaultsNode(defaults));
        return root;
    }

    /**
     * A null channel collection still produces an empty "aeds" array, so readDocument takes the
     * bundle branch for the file. Null defaults leave out the key, which reads back as
     * defaultsPresent false.
     */
    public static ObjectNode toBundleDocument(Collection<EpgAdvancedDummyChannel> channels, AedDefaultsService.Defaults defaults) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("type", "aed_bundle");
        root.put("version", FORMAT_VERSION);
        ArrayNode aedNodes = root.putArray("aeds");
        if (channels != null) {
            for (EpgAdvancedDummyChannel channel : channels) {
                aedNodes.add(toAedNode(channel));
            }
        }
        if (defaults != null) {
            root.set("defaults", toDefaultsNode(defaults));
        }
        return root;
    }

    /**
     * Expects non-null defaults with a set channel name priority, since getDatabaseValue is called
     * on it directly. Every text field is written, empty ones as "".
     */
    public static ObjectNode toDefaultsNode(AedDefaultsService.Defaults defaults) {
        ObjectNode node = MAPPER.createObjectNode();
        putText(node, "title_regex", defaults.getTitleRegex());
        putText(node, "time_regex", defaults.getTimeRegex());
        putText(node, "time_format", defaults.getTimeFormat());
        // source_time_zone, event_duration and regex_based_title_output_format are the keys
        // looksLikeDefaults uses, so a bare object from this method is recognised by readDocument.
        putText(node, "source_time_zone", defaults.getSourceTimeZone());
        putText(node, "date_regex", defaults.getDateRegex());
        putText(node, "date_format", defaults.getDateFormat());
        putText(node, "logo", defaults.getLogoUrl());
        // The logo is written under both keys; fromDefaultsNode and fromAedNode read "logo" first.
        putText(node, "logo_url", defaults.getLogoUrl());
        putText(node, "channel_name_regex", defaults.getChannelNameRegex());
        putText(node, "channel_name_priority", defaults.getChannelNamePriority().getDatabaseValue());
        putText(node, "team_delimiter", defaults.getTeamDelimiter());
        putText(node, "category", defaults.getCategory());
        putText(node, "output_time_format", defaults.getOutputTimeFormat());
        putText(node, "regex_based_next_event_title_format", defaults.getRegexBasedNextEventTitleFormat());
        putText(node, "sports_based_next_event_title_format", defaults.getSportsBasedNextEventTitleFormat());
        putText(node, "regex_based_next_event_description_format", defaults.getRegexBasedNextEventDescriptionFormat());
        putText(node, "sports_based_next_event_description_format", defaults.getSportsBasedNextEventDescriptionFormat());
        putText(node, "regex_based_title_output_format", defaults.getRegexBasedTitleOutputFormat());
        putText(node, "sports_based_title_output_format", defaults.getSportsBasedTitleOutputFormat());
        putText(node, "regex_based_description_output_format", defaults.getRegexBasedDescriptionOutputFormat());
        putText(node, "sports_based_description_output_format", defaults.getSportsBasedDescriptionOutputFormat());
        putText(node, "no_event_format", defaults.getNoEventFormat());
        putText(node, "after_event_format", defaults.getAfterEventFormat());
        putText(node, "output_time_zone", defaults.getOutputTimeZone());
        // Labels such as "3 Hours" are parsed back by parseDuration; a null duration becomes "".
        putText(node, "event_duration", toDurationLabel(defaults.getEventDuration()));
        putText(node, "other_entry_duration", toDurationLabel(defaults.getOtherEntryDuration()));
        node.put("include_ended_hours", defaults.getIncludeEndedHours());
        node.put("include_within_hours", defaults.getIncludeWithinHours());
        node.put("signing_off_length_hours", defaults.getSigningOffLengthHours());
        node.put("signing_off_cutoff_hour", defaults.getSigningOffCutoffHour());
        node.put("event_match_window_minutes", defaults.getEventMatchWindowMinutes());
        node.put("simple_regex_dummy", defaults.isSimpleRegexDummy());
        node.put("use_american_logo", defaults.isUseAmericanLogo());
        node.put("clean_regex_output", defaults.isCleanRegexOutput());
        node.put("allow_fuzzy_match", defaults.isAllowFuzzyMatch());
        node.put("match_by_display_name", defaults.isMatchByDisplayName());
        node.put("match_by_name", defaults.isMatchByName());
        node.put("match_by_location", defaults.isMatchByLocation());
        node.put("match_by_abbreviation", defaults.isMatchByAbbreviation());
        return node;
    }

    /**
     * Starts from built-in values and overrides only the fields whose keys are present, so a
     * partial file such as {"category":"Sports"} changes only the category.
     */
    public static AedDefaultsService.Defaults fromDefaultsNode(JsonNode root) throws IOException {
        if (root == null || !root.isObject()) {
            throw new IOException("AED defaults must be a JSON object.");
        }
        AedDefaultsService.Defaults defaults = AedDefaultsService.Defaults.builtIn();
        // hasAny counts a key whose value is JSON null, and text then returns null, so
        // {"title_regex": null} sets the field to null rather than keeping the built-in value.
        if (hasAny(root, "title_regex", "titleRegex")) defaults.setTitleRegex(text(root, "title_regex", "titleRegex"));
        if (hasAny(root, "time_regex", "timeRegex")) defaults.setTimeRegex(text(root, "time_regex", "timeRegex"));
        if (hasAny(root, "time_format", "timeFormat")) defaults.setTimeFormat(text(root, "time_format", "timeFormat"));
        if (hasAny(root, "source_time_zone", "sourceTimeZone", "time_zone")) defaults.setSourceTimeZone(text(root, "source_time_zone", "sourceTimeZone", "time_zone"));
        if (hasAny(root, "date_regex", "dateRegex")) defaults.setDateRegex(text(root, "date_regex", "dateRegex"));
        if (hasAny(root, "date_format", "dateFormat")) defaults.setDateFormat(text(root, "date_format", "dateFormat"));
        if (hasAny(root, "logo", "logo_url", "logoUrl")) defaults.setLogoUrl(text(root, "logo", "logo_url", "logoUrl"));
        if (hasAny(root, "channel_name_regex", "channelNameRegex")) defaults.setChannelNameRegex(text(root, "channel_name_regex", "channelNameRegex"));
        // Runs fromDatabaseValue even on an empty string, unlike nullablePriority, which the AED
        // reader uses and which turns blanks into null.
        if (hasAny(root, "channel_name_priority", "channelNamePriority")) defaults.setChannelNamePriority(AedChannelNamePriority.fromDatabaseValue(text(root, "channel_name_priority", "channelNamePriority")));
        if (hasAny(root, "team_delimiter", "teamDelimiter")) defaults.setTeamDelimiter(text(root, "team_delimiter", "teamDelimiter"));
        if (hasAny(root, "category")) defaults.setCategory(text(root, "category"));
        if (hasAny(root, "output_time_format", "outputTimeFormat")) defaults.setOutputTimeFormat(text(root, "output_time_format", "outputTimeFormat"));
        if (hasAny(root, "regex_based_next_event_title_format")) defaults.setRegexBasedNextEventTitleFormat(text(root, "regex_based_next_event_title_format"));
        if (hasAny(root, "sports_based_next_event_title_format")) defaults.setSportsBasedNextEventTitleFormat(text(root, "sports_based_next_event_title_format"));
        if (hasAny(root, "regex_based_next_event_description_format")) defaults.setRegexBasedNextEventDescriptionFormat(text(root, "regex_based_next_event_description_format"));
        if (hasAny(root, "sports_based_next_event_description_format")) defaults.setSportsBasedNextEventDescriptionFormat(text(root, "sports_based_next_event_description_format"));
        if (hasAny(root, "regex_based_title_output_format")) defaults.setRegexBasedTitleOutputFormat(text(root, "regex_based_title_output_format"));
        if (hasAny(root, "sports_based_title_output_format")) defaults.setSportsBasedTitleOutputFormat(text(root, "sports_based_title_output_format"));
        if (hasAny(root, "regex_based_description_output_format")) defaults.setRegexBasedDescriptionOutputFormat(text(root, "regex_based_description_output_format"));
        if (hasAny(root, "sports_based_description_output_format")) defaults.setSportsBasedDescriptionOutputFormat(text(root, "sports_based_description_output_format"));
        if (hasAny(root, "no_event_format", "noEventFormat")) defaults.setNoEventFormat(text(root, "no_event_format", "noEventFormat"));
        if (hasAny(root, "after_event_format", "afterEventFormat")) defaults.setAfterEventFormat(text(root, "after_event_format", "afterEventFormat"));
        if (hasAny(root, "output_time_zone", "outputTimeZone")) defaults.setOutputTimeZone(text(root, "output_time_zone", "outputTimeZone"));
        // An unknown label falls back to the fixed MIN180, not to the current default:
        // {"event_duration":"5 Hours"} gives MIN180.
        if (hasAny(root, "event_duration", "duration")) defaults.setEventDuration(parseDuration(text(root, "event_duration", "duration"), EpgDuration.MIN180));
        // Same rule with MIN120: an unrecognised entry duration label does not keep the built-in
        // value.
        if (hasAny(root, "other_entry_duration", "entry_duration")) defaults.setOtherEntryDuration(parseDuration(text(root, "other_entry_duration", "entry_duration"), EpgDuration.MIN120));
        // Numeric fields pass the current value as fallback, so a null or unparseable value such
        // as "abc" keeps the built-in number. AED key names like hours_back are accepted as
        // aliases.
        if (hasAny(root, "include_ended_hours", "hours_back")) defaults.setIncludeEndedHours(intValue(root, defaults.getIncludeEndedHours(), "include_ended_hours", "hours_back"));
        if (hasAny(root, "include_within_hours", "hours_ahead")) defaults.setIncludeWithinHours(intValue(root, defaults.getIncludeWithinHours(), "include_within_hours", "hours_ahead"));
        if (hasAny(root, "signing_off_length_hours", "signing_off_length")) defaults.setSigningOffLengthHours(intValue(root, defaults.getSigningOffLengthHours(), "signing_off_length_hours", "signing_off_length"));
        if (hasAny(root, "signing_off_cutoff_hour", "signingOffCutoffHour")) defaults.setSigningOffCutoffHour(intValue(root, defaults.getSigningOffCutoffHour(), "signing_off_cutoff_hour", "signingOffCutoffHour"));
        // Accepts the AED key boss_event_window_minutes, so an AED object's window can load as the
        // default match window.
        if (hasAny(root, "event_match_window_minutes", "boss_event_window_minutes")) defaults.setEventMatchWindowMinutes(intValue(root, defaults.getEventMatchWindowMinutes(), "event_match_window_minutes", "boss_event_window_minutes"));
        if (hasAny(root, "simple_regex_dummy", "simpleRegexDummy")) defaults.setSimpleRegexDummy(booleanValue(root, defaults.isSimpleRegexDummy(), "simple_regex_dummy", "simpleRegexDummy"));
        if (hasAny(root, "use_american_logo", "useAmericanLogo")) defaults.setUseAmericanLogo(booleanValue(root, defaults.isUseAmericanLogo(), "use_american_logo", "useAmericanLogo"));
        // As on the AED side, the two spellings of the normalize switch are treated as the same
        // setting.
        if (hasAny(root, "clean_regex_output", "normalize_output")) defaults.setCleanRegexOutput(booleanValue(root, defaults.isCleanRegexOutput(), "clean_regex_output", "normalize_output"));
        if (hasAny(root, "allow_fuzzy_match", "allowfuzzymatch")) defaults.setAllowFuzzyMatch(booleanValue(root, defaults.isAllowFuzzyMatch(), "allow_fuzzy_match", "allowfuzzymatch"));
        if (hasAny(root, "match_by_display_name", "matchbydisplayname")) defaults.setMatchByDisplayName(booleanValue(root, defaults.isMatchByDisplayName(), "match_by_display_name", "matchbydisplayname"));
        if (hasAny(root, "match_by_name", "matchbyname")) defaults.setMatchByName(booleanValue(root, defaults.isMatchByName(), "match_by_name", "matchbyname"));
        if (hasAny(root, "match_by_location", "matchbylocation")) defaults.setMatchByLocation(booleanValue(root, defaults.isMatchByLocation(), "match_by_location", "matchbylocation"));
        if (hasAny(root, "match_by_abbreviation", "matchbyabbreviation")) defaults.setMatchByAbbreviation(booleanValue(root, defaults.isMatchByAbbreviation(), "match_by_abbreviation", "matchbyabbreviation"));
        return defaults;
    }

    /**
     * Copies settings field by field from source to target. The target's id, original id, names,
     * source id and settingsUpdated are not touched, so the target keeps its identity.
     */
    public static void copyBehaviorFields(EpgAdvancedDummyChannel source, EpgAdvancedDummyChannel target) {
        target.setLogo(source.getLogo());
        target.setTitleRegex(source.getTitleRegex());
        target.setTimeRegex(source.getTimeRegex());
        target.setDateRegex(source.getDateRegex());
        target.setTimeFormat(source.getTimeFormat());
        target.setDateFormat(source.getDateFormat());
        target.setTimeZone(source.getTimeZone());
        target.setCategory(source.getCategory());
        target.setDuration(source.getDuration());
        target.setOutputTimeZone(source.getOutputTimeZone());
        target.setOutputTimeFormat(source.getOutputTimeFormat());
        target.setEntryDuration(source.getEntryDuration());
        target.setChannelNameRegex(source.getChannelNameRegex());
        // Copies the stored priority, which may be null, so an unset priority stays unset on the
        // target.
        target.setChannelNamePriorityFromStorage(source.getStoredChannelNamePriority());
        target.setOutputTitleFormat(source.getOutputTitleFormat());
        target.setOutputDescriptionFormat(source.getOutputDescriptionFormat());
        target.setNextEventFormat(source.getNextEventFormat());
        target.setTeamDelimiter(source.getTeamDelimiter());
        target.setNextEventDescriptionFormat(source.getNextEventDescriptionFormat());
        target.setAfterEventFormat(source.getAfterEventFormat());
        target.setSportsIds(source.getSportsIds());
        target.setLeagueIds(source.getLeagueIds());
        target.setNoEventFormat(source.getNoEventFormat());
        target.setSimpleRegexDummy(source.isSimpleRegexDummy());
        target.setUseAmericanLogo(source.isUseAmericanLogo());
        target.setUseFuzzyMatching(source.isUseFuzzyMatching());
        target.setMatchByDisplayName(source.isMatchByDisplayName());
        target.setMatchByName(source.isMatchByName());
        target.setMatchByAbbreviation(source.isMatchByAbbreviation());
        target.setMatchByLocation(source.isMatchByLocation());
        target.setRegexFallback(source.isRegexFallback());
        target.setFallBackId(source.getFallBackId());
        target.setHoursBack(source.getHoursBack());
        target.setHoursBackExplicit(source.isHoursBackExplicit());
        target.setAfterEvent(source.getAfterEvent());
        target.setSigningOffCutoffHour(source.getSigningOffCutoffHour());
        target.setHoursAhead(source.getHoursAhead());
        // Copies the stored window value, matching what toAedNode writes.
        target.setBossEventWindowMinutes(source.getStoredBossEventWindowMinutes());
        target.setNormalizeOutput(source.isNormalizeOutput());
    }

    /**
     * Builds a new channel whose id and original id are both outputId, with no names and the
     * source id the caller gives, then takes every behavior field from source and stamps the
     * current time.
     */
    public static EpgAdvancedDummyChannel copyForImport(EpgAdvancedDummyChannel source, String outputId, int sourceId) {
        EpgAdvancedDummyChannel target = new EpgAdvancedDummyChannel();
        target.setId(outputId);
        target.setOriginalId(outputId);
        target.setNames(new ArrayList<>());
        target.setSourceId(sourceId);
        copyBehaviorFields(source, target);
        target.setSettingsUpdated(System.currentTimeMillis());
        return target;
    }

    /**
     * Returns "" for null, which parseDuration treats as blank. The switch expression has no
     * default branch, so a new EpgDuration constant needs a label here before this compiles.
     */
    public static String toDurationLabel(EpgDuration duration) {
        if (duration == null) {
            return "";
        }
        return switch (duration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    /**
     * Matching is case-sensitive after trimming: " 2 Hours " gives MIN120, while "2 hours" or "90
     * Minutes" return the fallback. The accepted forms are the labels toDurationLabel writes, the
     * minute counts and the enum names.
     */
    public static EpgDuration parseDuration(String value, EpgDuration fallback) {
        if (isBlank(value)) {
            return fallback;
        }
        return switch (value.trim()) {
            case "30 Minutes", "MIN30" -> EpgDuration.MIN30;
            case "1 Hour", "60 Minutes", "MIN60" -> EpgDuration.MIN60;
            case "2 Hours", "120 Minutes", "MIN120" -> EpgDuration.MIN120;
            case "3 Hours", "180 Minutes", "MIN180" -> EpgDuration.MIN180;
            case "4 Hours", "240 Minutes", "MIN240" -> EpgDuration.MIN240;
            case "6 Hours", "360 Minutes", "MIN360" -> EpgDuration.MIN360;
            default -> fallback;
        };
    }

    /**
     * These are the same keys fromAedNode reads the id from, apart from "id", which alone does not
     * mark an object as an AED.
     */
    private static boolean looksLikeAed(JsonNode root) {
        return hasAny(root, "output_id", "epgid");
    }

    /**
     * This is only reached after looksLikeAed has failed; the exclusion also keeps an object that
     * carries an id from being read as defaults.
     */
    private static boolean looksLikeDefaults(JsonNode root) {
        return hasAny(root, "source_time_zone", "event_duration", "regex_based_title_output_format")
                && !hasAny(root, "output_id", "epgid");
    }

    private static void putText(ObjectNode node, String key, String value) {
        // Every key is written even when its value is unset, so readers see "" rather than a
        // missing key.
        node.put(key, value == null ? "" : value);
    }

    private static AedChannelNamePriority nullablePriority(String value) {
        // Blank or null values give null, so an empty string from the writer means "unset".
        return isBlank(value) ? null : AedChannelNamePriority.fromDatabaseValue(value);
    }

    /**
     * Returns the first key whose value is present and not JSON null. Non-text values come back
     * through asText, so 5 becomes "5", and an empty string is returned as it is, which stops
     * later aliases from being tried.
     */
    private static String text(JsonNode root, String... keys) {
        for (String key : keys) {
            JsonNode node = root.get(key);
            if (node != null && !node.isNull()) {
                return node.asText();
            }
        }
        return null;
    }

    /**
     * Only the first present key is used: if it can't be parsed, the fallback is returned and
     * later aliases are not tried.
     */
    private static int intValue(JsonNode root, int fallback, String... keys) {
        for (String key : keys) {
            JsonNode node = root.get(key);
            if (node != null && !node.isNull()) {
                if (node.isInt() || node.isLong()) {
                    return node.asInt(fallback);
                }
                try {
                    // Accepts numeric strings such as "12", but "12.5", "abc" and even the JSON
                    // number 12.0 (not an int or long node, text "12.0") fail parsing and give the
                    // fallback.
                    return Integer.parseInt(node.asText());
                } catch (Exception ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static boolean booleanValue(JsonNode root, boolean fallback, String... keys) {
        for (String key : keys) {
            JsonNode node = root.get(key);
            if (node != null && !node.isNull()) {
                // JSON booleans give their own value; values Jackson cannot read as a boolean give
                // the fallback, and later aliases are not tried.
                return node.asBoolean(fallback);
            }
        }
        return fallback;
    }

    /**
     * Tests for presence only, so a key set to JSON null still counts.
     */
    private static boolean hasAny(JsonNode root, String... keys) {
        for (String key : keys) {
            if (root.has(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        // Whitespace-only strings count as blank, as well as null and "".
        return value == null || value.isBlank();
    }
}

/*
 * Holds the settings for an advanced dummy EPG channel: regexes and formats for parsing and
 * output, selected sport and league ids, team-matching flags, and the time windows. Sport ids live
 * in two fields kept in step: sportsId holds the first id and sportsIds holds the normalized comma
 * list, and every reader goes through getSportsIdsList. The matching-flag setters change
 * lastUpdated only when the value really changes. updateToNewVersion rewrites legacy ids into the
 * prefixed form, using a background thread that waits for sports data and then saves through the
 * database. The team-based check hands off to the matcher service.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.BossSportUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class EpgAdvancedDummyChannel extends EpgChannel {
    /**
     * Used by getBossEventWindowMinutes in place of any stored value of zero or less.
     */
    public static final int DEFAULT_BOSS_EVENT_WINDOW_MINUTES = 30;
    public static final int DEFAULT_SIGNING_OFF_CUTOFF_HOUR = 4;
    /**
     * Longest time the migration thread waits for sports data. At 60,000 ms with one poll per
     * second, that is about 60 checks before it gives up.
     */
    private static final long LEGACY_MIGRATION_WAIT_MILLIS = 60_000L;
    private String titleRegex;
    private String timeRegex;
    private String dateRegex;
    private String timeFormat;
    private String dateFormat;
    private String timeZone;
    private String outputTimeZone;
    private String outputTimeFormat;
    private String outputTitleFormat;
    private String outputDescriptionFormat;
    private String nextEventFormat;
    private EpgDuration entryDuration;
    private String channelNameRegex;
    private AedChannelNamePriority channelNamePriority = AedChannelNamePriority.CHANNEL_NAME;
    private String teamDelimiter;

    private String nextEventDescriptionFormat;
    private String afterEventFormat;
    /**
     * Holds the first sport id. setSportsIds and setSportsId keep it in step with sportsIds, and
     * getSportsIdsList reads it only when sportsIds is null or empty.
     */
    private String sportsId;
    /**
     * Comma-separated list of trimmed ids with duplicates removed, in first-seen order, or null
     * when no id is left.
     */
    private String sportsIds;
    /**
     * Comma-separated league ids. Null or empty makes isRegexBased return true; after migration,
     * entries take the form "s:<sport>~l:<league>".
     */
    private String leagueIds;
    private String noEventFormat;
    private boolean simpleRegexDummy;
    private boolean useAmericanLogo;
    private boolean useFuzzyMatching;
    private boolean matchByDisplayName;
    private boolean matchByName;
    private boolean matchByAbbreviation;
    private boolean matchByLocation;
    private boolean regexFallback;
    private String fallBackId;

    String category;
    EpgDuration duration;

    /**
     * Settings-change timestamp. The flag setters change it only on a real change, and the legacy
     * migration sets it when it applies default matching options.
     */
    private long lastUpdated;

    private int lastAEDNumber;

    private int hoursBack;
    /**
     * setHoursBack sets this from the sign of the value, and setHoursBackExplicit can override it
     * directly.
     */
    private boolean hoursBackExplicit;
    private int afterEvent;
    /**
     * Starts at -1, and the getter returns the stored value as it is.
     */
    private int signingOffCutoffHour = -1;
    private int hoursAhead;
    /**
     * Raw stored value, which may be zero or negative; getBossEventWindowMinutes swaps such values
     * for the default.
     */
    private int bossEventWindowMinutes = DEFAULT_BOSS_EVENT_WINDOW_MINUTES;
    private boolean normalizeOutput;

    public EpgAdvancedDummyChannel() {
        super();
        this.lastAEDNumber = 0;
    }

    /**
     * names must not be null, because setNames sorts that list in place. The raw sportId goes into
     * sportsId, and its normalized form goes into sportsIds.
     */
    public EpgAdvancedDummyChannel(String id, String originalId, ArrayList<String> names, int sourceId, String logo, String titleRegex, String timeRegex, String dateRegex, String timeFormat, String dateFormat, String timeZone, String category, EpgDuration duration, String outputTimeZone, String outputTimeFormat, EpgDuration entryDuration, String channelNameRegex, String outputTitleFormat, String outputDescriptionFormat, String nextEventFormat, String teamDelimiter, String nextEventDescriptionFormat, String afterEventFormat, String sportId, String leagueIds, String noEventFormat, boolean teamBased, boolean useAmericanLogo, boolean useFuzzyMatching, boolean matchByDisplayName, boolean matchByName, boolean matchByAbbreviation, boolean matchByLocation) {
        super();
        this.setId(id);
        this.setOriginalId(originalId);
        this.setNames(names);
        this.setSourceId(sourceId);
        this.setLogo(logo);
        this.titleRegex = titleRegex;
        this.timeRegex = timeRegex;
        this.dateRegex = dateRegex;
        this.timeFormat = timeFormat;
        this.dateFormat = dateFormat;
        this.timeZone = timeZone;
        this.category = category;
        this.duration = duration;
        this.outputTimeFormat = outputTimeFormat;
        this.outputTimeZone = outputTimeZone;

        this.entryDuration = entryDuration;
        this.channelNameRegex = channelNameRegex;

        this.outputTitleFormat = outputTitleFormat;
        this.outputDescriptionFormat = outputDescriptionFormat;
        this.nextEventFormat = nextEventFormat;
        this.teamDelimiter = teamDelimiter;

        this.nextEventDescriptionFormat = nextEventDescriptionFormat;
        this.afterEventFormat = afterEventFormat;


        this.sportsId = sportId;
        // For example " a, b,a" is stored in sportsIds as "a,b", while sportsId keeps the raw " a,
        // b,a".
        this.sportsIds = normalizeSportsIds(sportId);
        this.leagueIds = leagueIds;
        this.noEventFormat = noEventFormat;
        this.useAmericanLogo = useAmericanLogo;
        this.useFuzzyMatching = useFuzzyMatching;
        this.matchByDisplayName = matchByDisplayName;
        this.matchByName = matchByName;
        this.matchByAbbreviation = matchByAbbreviation;
        this.matchByLocation = matchByLocation;
    }

    /**
     * Does nothing when sportsIds is null or empty. If any id lacks a ':' and is not "espn_plus",
     * a background migration runs. If the only id is "espn_plus", leagueIds is forced to the
     * espn_plus hybrid form and saved.
     */
    public void updateToNewVersion() {
       if (sportsIds != null && !sportsIds.isEmpty()) {
           // A hybrid id carries a prefix with ':'; a legacy id such as "x" has none, whereas its
           // migrated form "s:x" does.
           boolean hasNonHybridId = getSportsIdsList().stream().anyMatch(s -> !s.contains(":") && !s.equals("espn_plus"));
           if (hasNonHybridId) {
               // The generation and manager are captured here so the thread can give up if the
               // runtime reloads or the EPG manager is replaced while it waits.
               long expectedRuntimeGeneration = IPTVBoss.getRuntimeGeneration();
               EpgManager expectedEpgManager = IPTVBoss.getEpgManger();
               // Legacy ids can only be migrated once sports data is loaded, so wait for it in the background
               Thread thread = new Thread(null, () -> {
                   long deadline = System.currentTimeMillis() + LEGACY_MIGRATION_WAIT_MILLIS;
                   // The loop ends on any of four conditions: sports data is loaded, the
                   // generation changes, the manager is replaced, or the deadline passes.
                   while (!IPTVBoss.isSportsDataLoaded()
                           && IPTVBoss.isCurrentRuntimeGeneration(expectedRuntimeGeneration)
                           && IPTVBoss.getEpgManger() == expectedEpgManager
                           && System.currentTimeMillis() < deadline) {
                       try {
                           Thread.sleep(1000);
                       } catch (InterruptedException e) {
                           // Restores the interrupt flag and drops the migration entirely, leaving
                           // nothing changed.
                           Thread.currentThread().interrupt();
                           return;
                       }
                   }

                   // Checked again because the loop may have ended on timeout or a stale runtime;
                   // migrating then would run without sports data or against the wrong manager.
                   if (!IPTVBoss.isSportsDataLoaded()
                           || !IPTVBoss.isCurrentRuntimeGeneration(expectedRuntimeGeneration)
                           || IPTVBoss.getEpgManger() != expectedEpgManager) {
                       return;
                   }

                   // sportsIds is checked again because it may have been cleared while the thread
                   // waited.
                   if (sportsIds != null && !sportsIds.isEmpty()) {
                       // Sport ids must be migrated first, because updateOldLeagueIds prefixes
                       // leagues with the first sport id, which must already be in "s:" form. For
                       // example sportsIds "x" with leagueIds "y" becomes "s:x" and "s:x~l:y".
                       this.updateOldSportIds();
                       this.updateOldLeagueIds();
                       // The lookup uses the first sport id only. If it is unknown, the thread
                       // stops before any save, so the rewritten ids stay in memory only.
                       BossSport bossSport = expectedEpgManager.getBossSportFromUid(this.getSportsId());
                       if (bossSport == null) {
                           return;
                       }
                       // Default matching is applied only when every matching option is off. It
                       // turns on display name, name, location and fuzzy matching, and leaves
                       // abbreviation matching off.
                       if (!this.useFuzzyMatching && !this.matchByDisplayName && !this.matchByName && !this.matchByAbbreviation && !this.matchByLocation) {
                           this.matchByDisplayName = true;
                           this.matchByName = true;
                           this.matchByLocation = true;
                           this.useFuzzyMatching = true;
                           // The American logo is turned off only when the sport's uid is in the
                           // vs-sports set.
                           this.useAmericanLogo = !IPTVBoss.getVsSports().contains(bossSport.uid());
                           // Expand legacy "all leagues" shortcuts into explicit league ids
                           if (leagueIds != null && !leagueIds.isEmpty()) {
                               if (leagueIds.equalsIgnoreCase("EFLALL")) {
                                   leagueIds = "s:600~l:3914,s:600~l:3915,s:600~l:3916,s:600~l:3920,s:600~l:18481";
                               } else if (leagueIds.equalsIgnoreCase("UEFAALL")) {
                                   leagueIds = "s:600~l:775,s:600~l:776,s:600~l:20296";
                               }
                           }
                           lastUpdated = System.currentTimeMillis();
                           IPTVBoss.getDatabase().updateEpgChannel(this);
                       }
                       IPTVBoss.getDatabase().updateEpgChannel(this);
                   }
               }, "aed-legacy-migration", 0, false);
               // Runs as a daemon thread, so a pending wait does not keep the JVM alive at
               // shutdown.
               thread.setDaemon(true);
               thread.start();
           } else if (this.getSportsIdsList().size() == 1 && this.getSportsIdsList().getFirst().equals("espn_plus")) {
               // Taken together, this condition saves only when leagueIds is not exactly
               // "s:espn_plus~l:espn_plus", so a channel already in that form is not saved again.
               if (leagueIds == null || leagueIds.isEmpty() || leagueIds.equals("espn_plus")
                       || !leagueIds.equals("s:espn_plus~l:espn_plus")) {
                   leagueIds = "s:espn_plus~l:espn_plus";
                   IPTVBoss.getDatabase().updateEpgChannel(this);
               }
           }
       }
    }

    /**
     * Adds the "s:" prefix to each id that has no ':' and is not "espn_plus" (case-insensitive).
     * For example "a,espn_plus,s:b" becomes "s:a,espn_plus,s:b"; setSportsIds then normalizes the
     * list again and resets sportsId.
     */
    private void updateOldSportIds() {
        if (sportsIds == null || sportsIds.isEmpty()) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (String s : getSportsIdsList()) {
            if (!(s.equalsIgnoreCase("espn_plus") || s.contains(":"))) {
                ids.add("s:" + s);
            } else {
                ids.add(s);
            }
        }
        setSportsIds(String.join(",", ids));
    }

    private void updateOldLeagueIds() {
        if (sportsIds == null || sportsIds.isEmpty()) {
            return;
        }

        if (leagueIds == null || leagueIds.isEmpty()) {
            return;
        }

        List<String> sportIds = getSportsIdsList();
        // Applies only to a single non-espn_plus sport. With several sports there is no one prefix
        // to choose, so leagueIds is left as it is.
        if (sportIds.size() == 1 && !sportIds.getFirst().equalsIgnoreCase("espn_plus")) {
            StringBuilder leagueIdsBuilder = new StringBuilder();
            // BossSportUtils.getLeaguesAsList splits the stored string into entries; entries that
            // already contain ':' are copied unchanged.
            List<String> leagueIdsList = BossSportUtils.getLeaguesAsList(leagueIds);
            for (String s : leagueIdsList) {
                if (!s.contains(":")) {
                    leagueIdsBuilder.append(sportIds.getFirst()).append("~").append("l:").append(s).append(",");
                } else {
                    leagueIdsBuilder.append(s).append(",");
                }
            }
            // Removes the trailing comma that the loop leaves after the last entry.
            leagueIds = leagueIdsBuilder.substring(0, leagueIdsBuilder.length() - 1);
        }
    }

    public String getTitleRegex() {
        return this.titleRegex;
    }

    public void setTitleRegex(String titleRegex) {
        this.titleRegex = titleRegex;
    }

    public String getTimeRegex() {
        return this.timeRegex;
    }

    public void setTimeRegex(String timeRegex) {
        this.timeRegex = timeRegex;
    }

    public String getTimeFormat() {
        return this.timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDuration(EpgDuration duration) {
        this.duration = duration;
    }

    public EpgDuration getDuration() {
        return this.duration;
    }

    public String getDateRegex() {
        return this.dateRegex;
    }

    public void setDateRegex(String dateRegex) {
        this.dateRegex = dateRegex;
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getOutputTimeZone() {
        return this.outputTimeZone;
    }

    public void setOutputTimeZone(String outputTimeZone) {
        this.outputTimeZone = outputTimeZone;
    }

    public String getOutputTimeFormat() {
        return this.outputTimeFormat;
    }

    public void setOutputTimeFormat(String outputTimeFormat) {
        this.outputTimeFormat = outputTimeFormat;
    }

    public EpgDuration getEntryDuration() {
        return entryDuration;
    }

    public void setEntryDuration(EpgDuration duration) {
        this.entryDuration = duration;
    }

    public String getChannelNameRegex() {
        return channelNameRegex;
    }

    public void setChannelNameRegex(String regex) {
        channelNameRegex = regex;
    }

    public AedChannelNamePriority getChannelNamePriority() {
        // A stored null reads as CHANNEL_NAME here; getStoredChannelNamePriority exposes the raw
        // value, which may be null.
        return channelNamePriority == null ? AedChannelNamePriority.CHANNEL_NAME : channelNamePriority;
    }

    public AedChannelNamePriority getStoredChannelNamePriority() {
        return channelNamePriority;
    }

    public void setChannelNamePriority(AedChannelNamePriority priority) {
        // null is treated as CHANNEL_NAME. Starting from a stored null, setting null still counts
        // as a change, so the timestamp moves.
        AedChannelNamePriority newPriority = priority == null ? AedChannelNamePriority.CHANNEL_NAME : priority;
        if (newPriority == channelNamePriority) {
            return;
        }
        channelNamePriority = newPriority;
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Keeps the value as given, null included, and leaves lastUpdated alone, so loading from
     * storage does not mark settings as changed.
     */
    public void setChannelNamePriorityFromStorage(AedChannelNamePriority priority) {
        channelNamePriority = priority;
    }

    public void setOutputTitleFormat(String outputTitle) {
        this.outputTitleFormat = outputTitle;
    }

    public void setOutputDescriptionFormat(String desc) {
        this.outputDescriptionFormat = desc;
    }

    public String getOutputTitleFormat() {
        return outputTitleFormat;
    }

    public String getOutputDescriptionFormat() {
        return outputDescriptionFormat;
    }

    public String getNextEventFormat() {
        return nextEventFormat;
    }

    public void setNextEventFormat(String nextEventFormat) {
        this.nextEventFormat = nextEventFormat;
    }

    public String getTeamDelimiter() {
        return teamDelimiter;
    }

    public void setTeamDelimiter(String teamDelimiter) {
        this.teamDelimiter = teamDelimiter;
    }

    public String getNextEventDescriptionFormat() {
        return nextEventDescriptionFormat;
    }

    public void setNextEventDescriptionFormat(String format) {
        nextEventDescriptionFormat = format;
    }

    public String getAfterEventFormat() {
        return afterEventFormat;
    }

    public void setAfterEventFormat(String afterEventFormat) {
        this.afterEventFormat = afterEventFormat;
    }

    public String getSportsId() {
        // The result comes from the normalized list, not from the sportsId field, so for a raw "
        // a, b" it returns "a".
        List<String> sportIds = getSportsIdsList();
        return sportIds.isEmpty() ? null : sportIds.getFirst();
    }

    /**
     * Unlike setSportsIds, this keeps the full raw string in sportsId rather than only its first
     * entry.
     */
    public void setSportsId(String sportId) {
        sportsId = sportId;
        this.sportsIds = normalizeSportsIds(sportId);
    }

    public String getSportsIds() {
        return sportsIds;
    }

    /**
     * For example " s:a , s:b,s:a" gives sportsIds "s:a,s:b" and sportsId "s:a". Null or an
     * all-blank input sets both fields to null.
     */
    public void setSportsIds(String sportIds) {
        this.sportsIds = normalizeSportsIds(sportIds);

        if (this.sportsIds == null || this.sportsIds.isEmpty()) {
            this.sportsId = null;
        } else {
            String[] tmp = this.sportsIds.split(",");
            this.sportsId = tmp.length == 0 ? null : tmp[0].trim();
        }
    }

    /**
     * Each call returns a new mutable list, so callers may change it without touching the stored
     * ids. For example "a,,b,a" gives [a, b].
     */
    public List<String> getSportsIdsList() {
        String rawSportsIds = sportsIds;
        if ((rawSportsIds == null || rawSportsIds.isEmpty()) && sportsId != null && !sportsId.isEmpty()) {
            rawSportsIds = sportsId;
        }

        if (rawSportsIds == null || rawSportsIds.isEmpty()) {
            return new ArrayList<>();
        }

        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String sport : rawSportsIds.split(",")) {
            if (sport == null) {
                continue;
            }
            String trimmed = sport.trim();
            if (!trimmed.isEmpty()) {
                normalized.add(trimmed);
            }
        }
        return new ArrayList<>(normalized);
    }

    public boolean hasSelectedSports() {
        return !getSportsIdsList().isEmpty();
    }

    public String getLeagueIds() {
        return leagueIds;
    }

    public void setLeagueIds(String leagueIds) {
        this.leagueIds = leagueIds;
    }

    public String getNoEventFormat() {
        return noEventFormat;
    }

    public void setNoEventFormat(String noEventFormat) {
        this.noEventFormat = noEventFormat;
    }

    public boolean isSimpleRegexDummy() {
        return simpleRegexDummy;
    }

    /**
     * Like the matching-flag setters below, this changes the timestamp only when the value really
     * changes, so saving an unchanged form leaves lastUpdated alone.
     */
    public void setSimpleRegexDummy(boolean simpleRegexDummy) {
        if (simpleRegexDummy == this.simpleRegexDummy) {
            return;
        }
        this.simpleRegexDummy = simpleRegexDummy;
        lastUpdated = System.currentTimeMillis();
    }

    public boolean isUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(boolean useAmericanLogo) {
        if (useAmericanLogo == this.useAmericanLogo) {
            return;
        }
        this.useAmericanLogo = useAmericanLogo;
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Turns a channel with the American logo on, no sports and no non-blank league ids into a
     * simple regex dummy. It writes the fields directly, so lastUpdated is not changed.
     */
    public void migrateLegacySimpleRegexDummyIfNeeded() {
        if (simpleRegexDummy) {
            return;
        }
        if (useAmericanLogo
                && getSportsIdsList().isEmpty()
                && (leagueIds == null || leagueIds.isBlank())) {
            simpleRegexDummy = true;
            useAmericanLogo = false;
        }
    }

    public boolean isUseFuzzyMatching() {
        return useFuzzyMatching;
    }

    public void setUseFuzzyMatching(boolean useFuzzyMatching) {
        if (useFuzzyMatching == this.useFuzzyMatching) {
            return;
        }
        this.useFuzzyMatching = useFuzzyMatching;
        lastUpdated = System.currentTimeMillis();
    }

    public boolean isMatchByDisplayName() {
        return matchByDisplayName;
    }

    public void setMatchByDisplayName(boolean matchByDisplayName) {
        if (matchByDisplayName == this.matchByDisplayName) {
            return;
        }
        this.matchByDisplayName = matchByDisplayName;
        lastUpdated = System.currentTimeMillis();
    }

    public boolean isMatchByName() {
        return matchByName;
    }

    public void setMatchByName(boolean matchByName) {
        if (matchByName == this.matchByName) {
            return;
        }
        this.matchByName = matchByName;
        lastUpdated = System.currentTimeMillis();
    }

    public boolean isMatchByAbbreviation() {
        return matchByAbbreviation;
    }

    public void setMatchByAbbreviation(boolean matchByAbbreviation) {
        if (matchByAbbreviation == this.matchByAbbreviation) {
            return;
        }
        this.matchByAbbreviation = matchByAbbreviation;
        lastUpdated = System.currentTimeMillis();
    }

    public boolean isMatchByLocation() {
        return matchByLocation;
    }

    public void setMatchByLocation(boolean matchByLocation) {
        if (matchByLocation == this.matchByLocation) {
            return;
        }
        this.matchByLocation = matchByLocation;
        lastUpdated = System.currentTimeMillis();
    }

    public long getSettingsUpdated() {
        return lastUpdated;
    }

    public void setSettingsUpdated(long time) {
        lastUpdated = time;
    }

    /**
     * The delimiters are split on ';' without trimming. For example " vs ;@" gives [" vs ", "@"],
     * and a null or empty delimiter passes an empty list.
     */
    public boolean isTeamBased(Channel chan) {
        if (!allowsTeamBasedMatching()) {
            return false;
        }
        return IPTVBoss.getMatcherService().isChannelNameTeamBased(chan, this, teamDelimiter == null || teamDelimiter.isEmpty() ? List.of() : Arrays.asList(teamDelimiter.split(";")));
    }

    /**
     * Returns true for no selected sport or a single non-espn_plus sport, and false whenever more
     * than one sport is selected.
     */
    public boolean allowsTeamBasedMatching() {
        List<String> selectedSports = getSportsIdsList();
        if (selectedSports.size() > 1) {
            return false;
        }
        return selectedSports.isEmpty() || !isEspnPlusSport(selectedSports.getFirst());
    }

    private boolean isEspnPlusSport(String sport) {
        // Matches both the legacy and the prefixed espn_plus id, ignoring case.
        return sport != null && (sport.equalsIgnoreCase("s:espn_plus") || sport.equalsIgnoreCase("espn_plus"));
    }

    public boolean isRegexBased() {
        // This uses isEmpty, so a whitespace-only leagueIds counts as not regex-based, while
        // migrateLegacySimpleRegexDummyIfNeeded uses isBlank.
        return leagueIds == null || leagueIds.isEmpty();
    }

    public int getLastAEDNumber() {
        return lastAEDNumber;
    }

    public void setLastAEDNumber(int lastAEDNumber) {
        this.lastAEDNumber = lastAEDNumber;
    }

    public boolean isRegexFallback() {
        return regexFallback;
    }

    public void setRegexFallback(boolean regexFallback) {
        this.regexFallback = regexFallback;
    }

    public String getFallBackId() {
        return fallBackId;
    }

    public void setFallBackId(String fallBackId) {
        this.fallBackId = fallBackId;
    }

    public void setOutputId(String outputId) {
        // Alias for setId; getOutputId in the superclass returns the same id.
        setId(outputId);
    }

    public int getHoursBack() {
        return hoursBack;
    }

    public void setHoursBack(int hoursBack) {
        // A negative value marks hours back as not explicit: -1 sets the flag false, and 0 sets it
        // true.
        this.hoursBack = hoursBack;
        this.hoursBackExplicit = hoursBack >= 0;
    }

    public boolean isHoursBackExplicit() {
        return hoursBackExplicit;
    }

    public void setHoursBackExplicit(boolean hoursBackExplicit) {
        this.hoursBackExplicit = hoursBackExplicit;
    }

    /**
     * Applies the same split, trim and de-duplication as getSportsIdsList, but returns the joined
     * string, or null when nothing is left.
     */
    private String normalizeSportsIds(String rawSportsIds) {
        if (rawSportsIds == null || rawSportsIds.isEmpty()) {
            return null;
        }

        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String sport : rawSportsIds.split(",")) {
            if (sport == null) {
                continue;
            }
            String trimmed = sport.trim();
            if (!trimmed.isEmpty()) {
                normalized.add(trimmed);
            }
        }
        return normalized.isEmpty() ? null : String.join(",", normalized);
    }

    public int getAfterEvent() {
        return afterEvent;
    }

    public void setAfterEvent(int afterEvent) {
        this.afterEvent = afterEvent;
    }

    public int getSigningOffCutoffHour() {
        return signingOffCutoffHour;
    }

    public void setSigningOffCutoffHour(int signingOffCutoffHour) {
        this.signingOffCutoffHour = signingOffCutoffHour;
    }

    public int getHoursAhead() {
        return hoursAhead;
    }

    public void setHoursAhead(int hoursAhead) {
        this.hoursAhead = hoursAhead;
    }

    public int getBossEventWindowMinutes() {
        // For example a stored 0 or -5 reads as 30, and a stored 45 reads as 45.
        return bossEventWindowMinutes <= 0
                ? DEFAULT_BOSS_EVENT_WINDOW_MINUTES
                : bossEventWindowMinutes;
    }

    public int getStoredBossEventWindowMinutes() {
        return bossEventWindowMinutes;
    }

    public void setBossEventWindowMinutes(int bossEventWindowMinutes) {
        this.bossEventWindowMinutes = bossEventWindowMinutes;
    }

    public boolean isNormalizeOutput() {
        return normalizeOutput;
    }

    public void setNormalizeOutput(boolean normalizeOutput) {
        this.normalizeOutput = normalizeOutput;
    }

}

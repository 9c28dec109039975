/*
 * Picks, for each lookup string, the candidate events it refers to. Every included candidate is
 * scored against every lookup through TeamMatcher or EspnPlusMatcher. Each hit lands in a strong
 * bucket when exact or a weak bucket when fuzzy, kept per lookup index. The weak bucket is used
 * only when the strong one is empty, and the chosen bucket is cut down to its best match type and
 * ordered by start time. Event lookups need both teams to match, while team lookups need only one.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventMatcher {
    private final TeamMatcher teamMatcher;
    private final EspnPlusMatcher espnPlusMatcher;
    /**
     * Not final, so checkLogger can fetch it again if it is null when a batch starts.
     */
    private Logger AEDLogger;

    public EventMatcher(TeamMatcher teamMatcher, EspnPlusMatcher espnPlusMatcher) {
        this.teamMatcher = teamMatcher;
        this.espnPlusMatcher = espnPlusMatcher;
        this.AEDLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
    }

    /**
     * Wrapper for a single lookup. It yields the first event of the ordered result, or null when
     * nothing matched.
     */
    public BossEvent getMatchedEvent(String eventString, String logChannelName, List<BossEvent> candidateEvents, Map<String, Boolean> params) {
        List<LookupMatchResult> results = getMatchedEventResults(List.of(eventString), logChannelName, candidateEvents, params);
        return !results.isEmpty() && !results.getFirst().events().isEmpty() ? results.getFirst().events().getFirst() : null;
    }

    public List<LookupMatchResult> getMatchedEventResults(List<String> eventStrings, String logChannelName, List<BossEvent> candidateEvents, Map<String, Boolean> params) {
        checkLogger();
        if (eventStrings == null || eventStrings.isEmpty()) return List.of();
        // Parallel per-lookup state: the bucket and array slots at an index belong to the lookup
        // string at that same index.
        List<ArrayList<MatchingResult>> strongMatches = newMatchingBuckets(eventStrings.size());
        List<ArrayList<MatchingResult>> weakMatches = newMatchingBuckets(eventStrings.size());
        boolean[] matchModeKnown = new boolean[eventStrings.size()];
        boolean[] espnPlusModes = new boolean[eventStrings.size()];
        if (candidateEvents != null) {
            for (BossEvent event : candidateEvents) {
                if (event == null) continue;
                for (int index = 0; index < eventStrings.size(); index++) {
                    String eventString = eventStrings.get(index);
                    // The gender-tag filter runs first, so skipped events neither set the lookup's
                    // mode nor get scored.
                    if (!isEventIncluded(eventString, event)) continue;
                    // The first included event decides whether this lookup uses ESPN+ matching
                    if (!matchModeKnown[index]) {
                        matchModeKnown[index] = true;
                        // The comparison is exact and case-sensitive. Once set, the mode holds for
                        // every later event of this lookup. A lookup decided as ESPN+ therefore
                        // sends even events of other leagues through EspnPlusMatcher, and the
                        // reverse also holds.
                        espnPlusModes[index] = event.leagueUid().equals("s:espn_plus~l:espn_plus");
                    }
                    if (espnPlusModes[index]) {
                        MatchingResult foundEspnPlusEvent = espnPlusMatcher.getESPNPlusMatchesResult(eventString,
                                params.get("matchByDisplayName"), params.get("matchByName"), params.get("useFuzzyMatching"), event);
                        // Fuzzy ESPN+ hits go to the weak bucket and exact ones to the strong
                        // bucket; misses are dropped.
                        if (foundEspnPlusEvent.isMatched() && foundEspnPlusEvent.isFuzzyMatched()) {
                            weakMatches.get(index).add(foundEspnPlusEvent);
                        } else if (foundEspnPlusEvent.isMatched()) {
                            strongMatches.get(index).add(foundEspnPlusEvent);
                        }
                        // ESPN+ lookups never reach the team comparison below.
                        continue;
                    }
                    MatchingResult foundHomeTeam = teamMatcher.getTeamMatchesResult(eventString, event.homeTeam(),
                            params.get("matchByDisplayName"), params.get("matchByLocation"), params.get("matchByAbbreviation"),
                            params.get("matchByName"), params.get("useFuzzyMatching"), event);
                    MatchingResult foundAwayTeam = teamMatcher.getTeamMatchesResult(eventString, event.awayTeam(),
                            params.get("matchByDisplayName"), params.get("matchByLocation"), params.get("matchByAbbreviation"),
                            params.get("matchByName"), params.get("useFuzzyMatching"), event);
                    // Both sides must match, so a lookup naming only one team never matches here.
                    // If either side is fuzzy, the event counts as weak. returnBestMatch chooses
                    // which side's result stands for the event, and that choice fixes its match
                    // type for later ranking.
                    if (foundHomeTeam.isMatched() && foundAwayTeam.isMatched()) {
                        if (foundHomeTeam.isFuzzyMatched() || foundAwayTeam.isFuzzyMatched()) {
                            weakMatches.get(index).add(returnBestMatch(foundHomeTeam, foundAwayTeam));
                        } else {
                            strongMatches.get(index).add(returnBestMatch(foundHomeTeam, foundAwayTeam));
                        }
                    }
                }
            }
        }
        ArrayList<LookupMatchResult> results = new ArrayList<>();
        for (int index = 0; index < eventStrings.size(); index++) {
            // Chooses, logs and pairs the result for each lookup separately, in the same order as
            // the input strings.
            ArrayList<BossEvent> finalResult = getStrongestMatch(strongMatches.get(index), weakMatches.get(index));
            logMatchSummary(logChannelName, strongMatches.get(index), weakMatches.get(index), finalResult,
                    finalResult.isEmpty() ? null : finalResult.getFirst());
            results.add(new LookupMatchResult(eventStrings.get(index), finalResult));
        }
        return results;
    }

    private void checkLogger() {
        if (this.AEDLogger == null) {
            this.AEDLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        }
    }

    public ArrayList<BossEvent> getTeamEvents(String teamString, String logChannelName, List<BossEvent> candidateEvents, Map<String, Boolean> params) {
        List<LookupMatchResult> results = getTeamEventResults(List.of(teamString), logChannelName, candidateEvents, params);
        // Copies the first lookup's events into a new mutable ArrayList.
        return results.isEmpty() ? new ArrayList<>() : new ArrayList<>(results.getFirst().events());
    }

    public List<LookupMatchResult> getTeamEventResults(List<String> teamStrings, String logChannelName, List<BossEvent> candidateEvents, Map<String, Boolean> params) {
        checkLogger();
        if (teamStrings == null || teamStrings.isEmpty()) return List.of();
        List<ArrayList<MatchingResult>> strongMatches = newMatchingBuckets(teamStrings.size());
        List<ArrayList<MatchingResult>> weakMatches = newMatchingBuckets(teamStrings.size());
        if (candidateEvents != null) {
            for (BossEvent event : candidateEvents) {
                if (event == null) continue;
                for (int index = 0; index < teamStrings.size(); index++) {
                    String teamString = teamStrings.get(index);
                    if (!isEventIncluded(teamString, event)) continue;
                    MatchingResult foundHomeTeam = teamMatcher.getTeamMatchesResult(teamString, event.homeTeam(),
                            params.get("matchByDisplayName"), params.get("matchByLocation"), params.get("matchByAbbreviation"),
                            params.get("matchByName"), params.get("useFuzzyMatching"), event);
                    MatchingResult foundAwayTeam = teamMatcher.getTeamMatchesResult(teamString, event.awayTeam(),
                            params.get("matchByDisplayName"), params.get("matchByLocation"), params.get("matchByAbbreviation"),
                            params.get("matchByName"), params.get("useFuzzyMatching"), event);
                    // One matching side is enough here. returnBestMatch prefers the exact side
                    // over the fuzzy one. When neither side matched, it hands back the unmatched
                    // away result, which the check below drops.
                    MatchingResult bestTeamMatch = returnBestMatch(foundHomeTeam, foundAwayTeam);
                    if (bestTeamMatch.isMatched()) {
                        if (bestTeamMatch.isFuzzyMatched()) {
                            weakMatches.get(index).add(bestTeamMatch);
                        } else {
                            strongMatches.get(index).add(bestTeamMatch);
                        }
                    }
                }
            }
        }
        ArrayList<LookupMatchResult> results = new ArrayList<>();
        for (int index = 0; index < teamStrings.size(); index++) {
            ArrayList<BossEvent> finalResult = getStrongestMatch(strongMatches.get(index), weakMatches.get(index));
            logMatchSummary(logChannelName, strongMatches.get(index), weakMatches.get(index), finalResult,
                    finalResult.isEmpty() ? null : finalResult.getFirst());
            results.add(new LookupMatchResult(teamStrings.get(index), finalResult));
        }
        return results;
    }

    /**
     * Builds one empty bucket per lookup, so get(index) lines up with the lookup list.
     */
    private static <T> List<ArrayList<T>> newMatchingBuckets(int size) {
        ArrayList<ArrayList<T>> buckets = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            buckets.add(new ArrayList<>());
        }
        return buckets;
    }

    private ArrayList<BossEvent> getStrongestMatch(ArrayList<MatchingResult> strongMatchedResults, ArrayList<MatchingResult> weakMatchedResults) {
        // Weak matches count only when there is no strong match at all. For example, with 1 strong
        // and 5 weak hits, only the event of the single strong hit is returned.
        if (strongMatchedResults.isEmpty() && !weakMatchedResults.isEmpty()) {
            ArrayList<BossEvent> matchedEvents = getMatchedEvents(weakMatchedResults);
            sortEvents(matchedEvents);
            return matchedEvents;
        }
        if (!strongMatchedResults.isEmpty()) {
            ArrayList<BossEvent> matchedEvents = getMatchedEvents(strongMatchedResults);
            sortEvents(matchedEvents);
            return matchedEvents;
        }
        // Nothing matched, so the method returns an empty list rather than null.
        return new ArrayList<>();
    }

    private void logMatchSummary(String logChannelName, ArrayList<MatchingResult> strongMatchedResults,
                                 ArrayList<MatchingResult> weakMatchedResults, ArrayList<BossEvent> finalResult,
                                 BossEvent selectedEvent) {
        // A null or blank channel name is logged as "<unknown>".
        String summaryName = logChannelName == null || logChannelName.isBlank() ? "<unknown>" : logChannelName;
        this.AEDLogger.write("     Results for " + summaryName
                + ": strongMatches=" + strongMatchedResults.size()
                + ", weakMatches=" + weakMatchedResults.size()
                + ", returned=" + finalResult.size()
                + ", validMatchFound=" + (selectedEvent != null), LogLevel.VERBOSE);
    }

    /**
     * Sorts matchedResults in place and reads its first element, so the list must be non-empty;
     * getStrongestMatch only calls this with a non-empty bucket. It keeps every event whose match
     * type equals that of the top-ranked result. For example, ranked types X, X, Y keep the first
     * two events.
     */
    private static ArrayList<BossEvent> getMatchedEvents(ArrayList<MatchingResult> matchedResults) {
        sortMatchedResults(matchedResults);
        String highestMatchType = matchedResults.getFirst().getMatchType();
        ArrayList<BossEvent> matchedEvents = new ArrayList<>();
        for (MatchingResult result : matchedResults) {
            if (result.getMatchType().equals(highestMatchType)) {
                matchedEvents.add(result.getBossEvent());
            }
        }
        sortEvents(matchedEvents);
        return matchedEvents;
    }

    // Events that started less than 12 hours ago or are upcoming come first, each group ordered by start time
    public static void sortEvents(ArrayList<BossEvent> events) {
        // Start times must be text that ZonedDateTime.parse accepts; otherwise a
        // DateTimeParseException escapes the sort. The current time is read again in every
        // comparison.
        events.sort((o1, o2) -> {
            ZonedDateTime zonedDateTime1 = ZonedDateTime.parse(o1.startTime());
            ZonedDateTime zonedDateTime2 = ZonedDateTime.parse(o2.startTime());
            // Example: at 20:00, an event that started at 10:00 shifts to 22:00, which is after
            // now, so it counts as recent. One that started at 06:00 the day before shifts to
            // 18:00 that day and does not. The 10:00 event therefore sorts first, even though the
            // other one started earlier.
            if (zonedDateTime1.plusHours(12).isAfter(ZonedDateTime.now()) && zonedDateTime2.plusHours(12).isAfter(ZonedDateTime.now())) {
                return zonedDateTime1.compareTo(zonedDateTime2);
            }
            if (zonedDateTime1.plusHours(12).isAfter(ZonedDateTime.now())) {
                return -1;
            }
            if (zonedDateTime2.plusHours(12).isAfter(ZonedDateTime.now())) {
                return 1;
            }
            // When both events started 12 or more hours ago, they fall back to plain start-time
            // order.
            return zonedDateTime1.compareTo(zonedDateTime2);
        });
    }

    /**
     * An exact match beats a fuzzy one. When both sides match at the same fuzziness,
     * sortMatchedResults ranks them; because List.sort is stable, home wins a full tie. If neither
     * side matched, the away result is returned unmatched.
     */
    private static MatchingResult returnBestMatch(MatchingResult foundHomeTeam, MatchingResult foundAwayTeam) {
        if (!foundHomeTeam.isMatched()) {
            return foundAwayTeam;
        }
        if (!foundAwayTeam.isMatched()) {
            return foundHomeTeam;
        }
        if (foundHomeTeam.isFuzzyMatched() != foundAwayTeam.isFuzzyMatched()) {
            return foundHomeTeam.isFuzzyMatched() ? foundAwayTeam : foundHomeTeam;
        }
        ArrayList<MatchingResult> results = new ArrayList<>();
        results.add(foundHomeTeam);
        results.add(foundAwayTeam);
        sortMatchedResults(results);
        return results.getFirst();
    }

    /**
     * Orders in place by which comparison hit: display name first, then name, then location, then
     * abbreviation. Results tied on all four flags keep their existing order.
     */
    public static void sortMatchedResults(ArrayList<MatchingResult> matchedResults) {
        matchedResults.sort((o1, o2) -> {
            if (o1.isMatchedByDisplayName() && !o2.isMatchedByDisplayName()) return -1;
            if (!o1.isMatchedByDisplayName() && o2.isMatchedByDisplayName()) return 1;
            if (o1.isMatchedByName() && !o2.isMatchedByName()) return -1;
            if (!o1.isMatchedByName() && o2.isMatchedByName()) return 1;
            if (o1.isMatchedByLocation() && !o2.isMatchedByLocation()) return -1;
            if (!o1.isMatchedByLocation() && o2.isMatchedByLocation()) return 1;
            if (o1.isMatchedByAbbreviation() && !o2.isMatchedByAbbreviation()) return -1;
            if (!o1.isMatchedByAbbreviation() && o2.isMatchedByAbbreviation()) return 1;
            return 0;
        });
    }

    /**
     * Returns every candidate that passes the gender-tag filter, with no team or name matching. A
     * null or empty candidate list yields an empty list.
     */
    public List<BossEvent> getEvents(String channelName, List<BossEvent> candidateEvents) {
        ArrayList<BossEvent> events = new ArrayList<>();
        if (candidateEvents != null && !candidateEvents.isEmpty()) {
            for (BossEvent event : candidateEvents) {
                if (isEventIncluded(channelName, event)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    // Channels tagged (M) or (W) only accept the matching one of the two gendered leagues
    private boolean isEventIncluded(String channelName, BossEvent event) {
        // A null event or a null channel name excludes the event.
        if (event != null && channelName != null) {
            // Only these two league IDs are filtered. Events of any other league are included for
            // every channel.
            if (event.leagueUid().equalsIgnoreCase("s:40~l:41") || event.leagueUid().equalsIgnoreCase("s:40~l:54")) {
                if (channelName.contains("(M)") && event.leagueUid().equalsIgnoreCase("s:40~l:41")) {
                    return true;
                } else if (channelName.contains("(W)") && event.leagueUid().equalsIgnoreCase("s:40~l:54")) {
                    return true;
                } else return !channelName.contains("(M)") && !channelName.contains("(W)");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Pairs each lookup string with its ordered matched events. The events list is empty, not
     * null, when nothing matched.
     */
    public record LookupMatchResult(String lookupName, List<BossEvent> events) {
    }

}

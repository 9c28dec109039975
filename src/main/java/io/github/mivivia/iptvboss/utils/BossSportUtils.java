/*
 * Resolves leagues, events and teams by uid, searching the lists a sport or league carries before
 * asking the EPG manager, and renders user templates into guide text. Each getSectionText or
 * getChannelNameSectionText overload takes the backup template when the first is null or empty. It
 * builds a placeholder map through a getReplacements overload and passes both to
 * getFormattedString, which collapses {or ... endor} and {if ... endif} blocks before swapping
 * each {key} for its value. capitalizeWords title-cases titles and team names while keeping
 * acronyms. Smaller helpers build countdown, odds, predictor and record text, and map an event's
 * id, series and city onto a sport, league or externally keyed event.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BossSportUtils {
    /**
     * Matches uppercase vowels only, and isAcronym applies it to the word as written. A lowercase
     * short word such as "the" is not in the uppercase sets, counts as vowel-less, and so is kept
     * unchanged by capitalizeWords.
     */
    private static final Pattern VOWEL = Pattern.compile("[AEIOU]");

    // Short words that are capitalized normally rather than kept as acronyms
    private static final Set<String> SAFE_SHORT_WORDS = Set.of(
            "A","AN","AS","AT","BY","FOR","IN","OF","ON","TO","UP","PER","OUT","OFF","OVER","VS","V",
            "THE","AND","OR","NOR","BUT","SO","YET","IF","DAY","OPEN"
    );

    // Exact league acronyms we never touch.
    private static final Set<String> LEAGUE_ACRONYMS = Set.of(
            "NBA","NFL","NHL","MLS","CFL","FIFA","UFC","ATP","WTA","PGA","FIBA"
    );

    // Whole-token abbreviations that must stay uppercase.
    private static final Set<String> TEAM_ABBREVIATIONS = Set.of(
            "FC","CF","SC","AC","BC","HC","FK","NY","LA"
    );

    /**
     * Linear scan with a case-sensitive uid comparison. A null sport, a sport without leagues, or
     * no match all give null, and a null leagueUid never matches.
     */
    public static BossLeague getBossLeagueFromUid(BossSport sport, String leagueUid) {
        if (sport == null || sport.leagues() == null || sport.leagues().isEmpty()) {
            return null;
        }
        for (BossLeague league : sport.leagues()) {
            if (league.uid().equals(leagueUid)) {
                return league;
            }
        }
        return null;
    }

    /**
     * Looks first in the league's own events by case-sensitive uid, then asks the EPG manager for
     * the event anywhere. A fallback hit is returned only if its leagueUid equals the given
     * league's uid ignoring case, so an event from another league yields null. With no league, any
     * hit is returned as is. A null or empty uid returns null before either lookup.
     */
    public static BossEvent getBossEventFromUid(BossLeague league, String eventUid) {
        if (eventUid == null || eventUid.isEmpty()) {
            return null;
        }
        if (league != null && league.events() != null && !league.events().isEmpty()) {
            for (BossEvent event : league.events()) {
                if (event.uid().equals(eventUid)) {
                    return event;
                }
            }
        }
        BossEvent event = IPTVBoss.getEpgManger().getBossEventByUid(eventUid);
        if (event != null && league != null) {
            return league.uid().equalsIgnoreCase(event.leagueUid()) ? event : null;
        }
        return event;
    }

    /**
     * Converts a comma-delimited list of league IDs into a list of league IDs
     *
     * @param leagueIds a list of league IDs, delimited with commas
     * @return a list of league IDs
     */
    public static List<String> getLeaguesAsList(String leagueIds) {
        List<String> leagues = new ArrayList<>();
        if (leagueIds == null || leagueIds.isEmpty()) {
            return leagues;
        }
        // Splits on bare commas without trimming, so "nba, nfl" gives "nba" and " nfl".
        // String.split drops trailing empty entries ("a,b," gives two) but keeps inner ones
        // ("a,,b" gives three). The result is a fresh mutable list, empty for null or empty input.
        leagues= new ArrayList<>(Arrays.asList(leagueIds.split(",")));
        return leagues;
    }

    /**
     * Matches the league ids found in a List of Leagues with the league of the event
     *
     * @param leagues   a list of leagues
     * @param event the event
     * @return the matched league
     */
    public static BossLeague getLeagueFromEvent(List<BossLeague> leagues, BossEvent event) {
        // The event's leagueUid is compared to each league uid ignoring case; null entries are
        // skipped and the first match wins.
        if (event == null || leagues == null) {
            return null;
        }
        for (BossLeague league : leagues) {
            if (league != null && league.uid().equalsIgnoreCase(event.leagueUid())) {
                return league;
            }
        }
        return null;
    }

    /**
     * Retrieves the event title from the event
     *
     * @param bossLeague the league
     * @param bossEvent  the game event
     * @param american   if you want the teams as away at home instead of home vs away
     * @return Event String between away and home teams
     */
    public static String getEventTitle(BossLeague bossLeague, BossEvent bossEvent, boolean american) {
        if (bossEvent == null || bossLeague == null) {
            return "";
        }

        // Both sides are resolved through getEventCompetitor, so a team missing from the league
        // list can still come from the EPG manager; if either side is unresolved the title is
        // empty. Example: home "Lions", away "Bears" gives "Bears at Lions" when american is true
        // and "Lions vs Bears" otherwise.
        BossTeam home = getEventCompetitor(bossLeague, bossEvent, true);
        BossTeam away = getEventCompetitor(bossLeague, bossEvent, false);

        if (home == null || away == null){
            return "";
        }

        if (american){
            return Optional.of (
                    away.name()
                    + " at "
                    + home.name()
            ).orElse("");
        }else{
            return Optional.of (
                    home.name()
                    + " vs "
                    + away.name()
            ).orElse("");

        }

    }

    /**
     * Looks up the home or away team of an event, first in the league's teams, then through the EPG manager
     *
     * @param bossLeague the league
     * @param bossEvent     the game event
     * @param home      true for the home team, false for the away team
     * @return BossTeam object with all team information
     */
    public static BossTeam getEventCompetitor(BossLeague bossLeague, BossEvent bossEvent, boolean home) {
        if(bossLeague == null || bossEvent == null){
            return null;
        }
        String teamUid = home
                ? bossEvent.homeTeam()
                : bossEvent.awayTeam();

        if (teamUid == null) {
            return null;
        }
        // Team uids are compared case-sensitively here, and null entries in the league's team list
        // are skipped.
        if (bossLeague.teams() != null) {
            for (BossTeam team : bossLeague.teams()) {
                if (team != null && teamUid.equals(team.uid())) {
                    return team;
                }
            }
        }
        // The fallback is keyed by the league's sport uid, the league uid and the team uid, and
        // gives null when no EPG manager is available.
        return IPTVBoss.getEpgManger() == null
                ? null
                : IPTVBoss.getEpgManger().getBossTeamFromUid(bossLeague.sportUid(), bossLeague.uid(), teamUid);
    }

    /**
     * Identifies the next game for a team from their schedule (input)
     *
     * @param gameSchedule the schedule of a team
     * @return optional (possibly empty) Event object
     */
    public static Optional<BossEvent> getNextEvent(List<BossEvent> gameSchedule){
        if(gameSchedule == null || gameSchedule.isEmpty()){
            return Optional.empty();
        }

        // Assumes the schedule is already in start-time order. The loop returns the first event
        // whose start plus 12 hours is still after the current UTC instant, not the earliest such
        // event overall.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        for(BossEvent event : gameSchedule){
            if(event == null || event.startTime() == null){
                continue;
            }
            ZonedDateTime edt;
            try {
                // Start times must be ISO text with an offset or zone; null or unparseable entries
                // are skipped rather than failing the search.
                edt = ZonedDateTime.parse(event.startTime());
            } catch (Exception ignored) {
                edt = null;
            }

            // The 12-hour grace keeps a game that already began as the next event. Example: start
            // 10:00Z and now 20:00Z gives 22:00Z, which is after now, so that event is returned.
            if(edt != null && edt.plusHours(12).isAfter(now)) {
                return Optional.of(event);
            }
        }
        //entire schedule is in the past
        return Optional.empty();
    }

    /**
     * Sorts the given list in place, earliest start first. Every startTime must be non-null ISO
     * text with an offset or zone, because a parse failure is thrown out of the comparator and
     * aborts the sort.
     */
    public static void sortEvents(ArrayList<BossEvent> bossEvents) {
        bossEvents.sort((o1, o2) -> {
            ZonedDateTime c1 = ZonedDateTime.parse(o1.startTime());
            ZonedDateTime c2 = ZonedDateTime.parse(o2.startTime());
            return c1.compareTo(c2);
        });
    }

    /**
     * Date-only rendering: placeholders come from the title list, the regex groups and the start
     * date, while event-specific keys are present but blank.
     */
    public static String getSectionText(String use, String backup, List<String> title, LocalDate start,
                                        String[] regexTitle, DateTimeFormatter dateFormat, boolean useRegex) {
        if(use == null || use.isEmpty()){
            use = backup;
        }

        HashMap<String, String> replaceMap = getReplacements(title, start, regexTitle, dateFormat, useRegex);

        return getFormattedString(use, replaceMap);
    }

    /**
     * Same as the date-only getSectionText, but also fills {prefix}, with null rendered as empty.
     */
    public static String getChannelNameSectionText(String use, String backup, List<String> title, LocalDate start,
                                        String[] regexTitle, DateTimeFormatter dateFormat, boolean useRegex, String prefix) {
        if(use == null || use.isEmpty()){
            use = backup;
        }

        HashMap<String, String> replaceMap = getReplacements(title, start, regexTitle, dateFormat, useRegex);
        replaceMap.put("prefix", prefix == null ? "" : prefix);

        return getFormattedString(use, replaceMap);
    }

    private static HashMap<String, String> getReplacements(List<String> title, LocalDate start,
                                                          String[] regexTitle, DateTimeFormatter dateFormat, boolean useRegex) {
        // Event-detail keys are pre-seeded with empty strings. Their tokens then vanish from the
        // output and make any {if} block that names them drop out, instead of being left as
        // literal text.
        HashMap<String, String> replaceMap = new HashMap<>();
        replaceMap.put("league", "");
        replaceMap.put("leagueabbr", "");
        replaceMap.put("leagueshort", "");
        replaceMap.put("arena", "");
        replaceMap.put("city", "");
        replaceMap.put("state", "");
        replaceMap.put("team1short", "");
        replaceMap.put("team2short", "");
        replaceMap.put("team1record", "");
        replaceMap.put("team2record", "");
        replaceMap.put("oddsml", "");
        replaceMap.put("team1abbr", "");
        replaceMap.put("team2abbr", "");

        handleRegexTitleReplacements(title, regexTitle, replaceMap, useRegex);

        if(start != null) {
            // A formatter that needs fields a LocalDate lacks, such as hour of day, throws. That
            // failure, like any other format failure, renders {time} as empty.
            try {
                replaceMap.put("time", start.format(dateFormat));
            } catch (Exception ignored) {
                replaceMap.put("time", "");
            }
        } else {
            replaceMap.put("time", "");
        }

        // {livetag} is read from the shared config on every call, and {newline} lets a single-line
        // template produce a line break.
        replaceMap.put("livetag", IPTVBoss.getConfig().getLiveTag());
        replaceMap.put("newline", "\n");

        return replaceMap;
    }

    private static void handleRegexTitleReplacements(List<String> title, String[] regexTitle, HashMap<String, String> replaceMap, boolean useRegex) {
        // x ends as the number of titles consumed, so the padding loop below blanks the remaining
        // slots up to title10.
        int x = 0;

        int count = title == null ? 0 : title.size();

        if(title != null && !title.isEmpty()) {
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    String t = title.get(i);
                    // Underscores become spaces and runs of spaces collapse: "New_York__Rangers"
                    // becomes "New York  Rangers", then "New York Rangers".
                    if (useRegex) {
                        t = t.replace("_", " ");
                        t = t.replaceAll(" {2,}", " ");
                    }
                    // The first title fills both the bare and the numbered key, in raw and
                    // capitalized form, so {title} and {title1} render the same.
                    replaceMap.put("title", t);
                    replaceMap.put("title1", t);
                    replaceMap.put("Title", capitalizeWords(t));
                    replaceMap.put("Title1", capitalizeWords(t));
                } else {
                    String t = title.get(i);
                    if (useRegex) {
                        t = t.replace("_", " ");
                        t = t.replaceAll(" {2,}", " ");
                    }
                    // Later titles use their one-based position, so the third entry becomes
                    // {title3} and {Title3}.
                    replaceMap.put("title" + (i + 1), t);
                    replaceMap.put("Title" + (i + 1), capitalizeWords(t));
                }
                x = i + 1;
            }
            // Example: two titles set title1 and title2, and this loop blanks title3 through
            // title10. With ten or more titles it does nothing.
            for (int i = x; i < 10; i++) {
                replaceMap.put("title" + (i + 1), "");
                replaceMap.put("Title" + (i + 1), "");
            }
        } else {
            // With no titles, only the first-slot keys are blanked. {title2} and above are not
            // added, so such tokens stay literal in the output.
            replaceMap.put("title", "");
            replaceMap.put("title1", "");
            replaceMap.put("Title", "");
            replaceMap.put("Title1", "");
        }

        // At least two regex groups are needed; the first two, trimmed and capitalized, become
        // team1 and team2, and otherwise both render empty.
        if ((regexTitle != null) && (regexTitle.length > 1)) {
            // Ensure names are title-cased in UI (and replacement preview)
            replaceMap.put("team1", capitalizeWords(regexTitle[0].trim()));
            replaceMap.put("team2", capitalizeWords(regexTitle[1].trim()));
        } else {
            replaceMap.put("team1", "");
            replaceMap.put("team2", "");
        }
    }

    /**
     * Event-aware rendering without prefix or scheduled-collection handling. A given team replaces
     * the title here only when both competitors of the event resolve.
     */
    public static String getSectionText(String use, String backup, List<String> title, LocalDateTime now,
                                        LocalDateTime end, ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat, BossLeague league, BossEvent event, BossTeam team, boolean useRegex) {
        if(use == null || use.isEmpty()){
            use = backup;
        }

        HashMap<String, String> replaceMap = getReplacements(use, title, now, end, start, regexTitle, dateFormat, league, event, team, useRegex);

        return getFormattedString(use, replaceMap);
    }

    public static String getSectionText(String use, String backup, List<String> title, LocalDateTime now,
                                        LocalDateTime end, ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat, BossLeague league, BossEvent event, BossTeam team, boolean useRegex, boolean scheduledCollection) {
        // Delegates with a null prefix, which renders {prefix} as empty.
        return getChannelNameSectionText(use, backup, title, now, end, start, regexTitle, dateFormat, league, event, team, useRegex, null, scheduledCollection);
    }

    /**
     * Unlike the plain event-aware getSectionText, the team title override below applies even when
     * the event's competitors cannot be resolved.
     */
    public static String getChannelNameSectionText(String use, String backup, List<String> title, LocalDateTime now,
                                                   LocalDateTime end, ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat, BossLeague league, BossEvent event, BossTeam team, boolean useRegex, String prefix, boolean scheduledCollection) {
        if(use == null || use.isEmpty()){
            use = backup;
        }

        HashMap<String, String> replaceMap = getReplacements(use, title, now, end, start, regexTitle, dateFormat, league, event, team, useRegex);

        // When a team is given, prefer its name as the title.
        // This must run after getReplacements() but before getFormattedString()
        if (team != null) {
            String teamTitle = team.displayName();
            if (teamTitle == null || teamTitle.isBlank()) {
                teamTitle = team.name();
            }
            replaceMap.put("title", teamTitle == null ? "" : teamTitle);
            replaceMap.put("shorttitle", teamTitle == null ? "" : teamTitle);
        }
        // Added after getReplacements, which never sets {prefix}; a null prefix renders as empty.
        replaceMap.put("prefix", prefix == null ? "" : prefix);

        // If requested and there is no league context, make sure league tags render blank
        if (scheduledCollection && league == null) {
            // With an event but no league, getReplacements fills the league keys from the event's
            // arena or "Talk". A scheduled collection blanks them again so that fallback does not
            // show as a league.
            replaceMap.put("league", "");
            replaceMap.put("leagueabbr", "");
            replaceMap.put("leagueshort", "");
        }

        return getFormattedString(use, replaceMap);
    }

    /**
     * Channel-level rendering from a league and one team: team1 keys come from the team, while
     * team2 keys and the titles are blank.
     */
    public static String getSectionText(String use, String backup, BossLeague league, BossTeam team) {
        if(use == null || use.isEmpty()){
            use = backup;
        }

        HashMap<String, String> replaceMap = getReplacements(league, team);

        return getFormattedString(use, replaceMap);
    }

    /**
     * Conditionals are resolved before substitution because their checks look at the raw {key}
     * tokens; swapping values in first would leave nothing to test.
     */
    public static String getFormattedString(String use, HashMap<String, String> replaceMap) {
        use = handleConditionals(use, replaceMap);
        // Null values are written back as empty strings into the caller's map. Tokens with no key
        // stay literal. Because HashMap order is unspecified, a value that itself contains a {key}
        // token may or may not be expanded.
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }
            use = use.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return use;
    }

    /**
     * Main entry: evaluate nested {or}/{if} segments in a balanced, precedence-aware manner.
     */
    private static String handleConditionals(String template, HashMap<String, String> replaceMap) {
        // Null or empty templates are returned unchanged.
        if (template == null || template.isEmpty()) return template;

        String out = template;

        // Loop until stable, because nested segments can surface new segments after inner collapse.
        for (int pass = 0; pass < 10; pass++) {
            String before = out;

            // 1) OR pass (inner-most blocks are handled naturally due to balanced scanning)
            out = handleOrStrings(out, replaceMap);

            // 2) IF pass (only keep segments whose placeholders are all non-empty after nested OR resolution)
            out = handleIfStrings(out, replaceMap);

            // The ten-pass cap bounds the work. Markers still unresolved after the last pass are
            // returned as they stand and then go through plain token substitution.
            if (out.equals(before)) break; // stable
        }
        return out;
    }

    /**
     * Handle {if ...endif} with balanced nesting.
     * Keep only segments whose placeholders resolve to non-empty values.
     */
    private static String handleIfStrings(String input, HashMap<String, String> replaceMap) {
        // Rebuilds the text left to right: text between blocks is copied verbatim, and each
        // outermost block is either replaced by its resolved inner text or removed.
        if (input == null || input.isEmpty()) return input;

        final String IF_OPEN = "{if";
        final String IF_CLOSE = "endif}";

        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int[] block = findNextBalancedBlock(input, IF_OPEN, IF_CLOSE, pos);
            // No further complete block: the rest, including any unmatched "{if", is copied as is.
            if (block == null) {
                out.append(input.substring(pos));
                break;
            }
            int start = block[0];
            int end = block[1];
            out.append(input, pos, start);

            // strip the outer {if ...endif}
            int innerStart = start + IF_OPEN.length();
            int innerEnd = end - IF_CLOSE.length();
            if (innerStart < 0 || innerEnd < innerStart || innerEnd > input.length()) {
                // malformed - bail out safely
                out.append(input, start, end);
                pos = end;
                continue;
            }

            // The opening marker has no closing brace, so the content keeps whatever follows
            // "{if", usually a space. Example: "{if {team1} vs {team2}endif}" yields " {team1} vs
            // {team2}".
            String content = input.substring(innerStart, innerEnd);

            // Resolve OR blocks inside this IF segment before evaluating
            String resolvedContent = handleOrStrings(content, replaceMap);

            // Evaluate: keep only if ALL placeholders still present are non-empty
            boolean keep = allPlaceholdersHaveValues(resolvedContent, replaceMap);

            // Kept content is not trimmed, unlike a chosen {or} alternative. Example: with team2
            // empty the block above is dropped. A token absent from the map also counts as empty,
            // while a block with no tokens at all is kept.
            if (keep) {
                out.append(resolvedContent);
            }

            pos = end;
        }
        return out.toString();
    }

    /**
     * Handle {or A {||} B {||} C ...endor} with balanced nesting.
     * Chooses the first alternative that yields a non-empty result (after nested resolution and trimming).
     */
    private static String handleOrStrings(String input, HashMap<String, String> replaceMap) {
        // Each outermost {or} block is replaced by one of its alternatives, still holding
        // unsubstituted tokens, or by nothing. getFormattedString substitutes the values
        // afterwards.
        if (input == null || input.isEmpty()) return input;

        final String OR_OPEN = "{or";
        final String OR_CLOSE = "endor}";

        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int[] block = findNextBalancedBlock(input, OR_OPEN, OR_CLOSE, pos);
            if (block == null) {
                out.append(input.substring(pos));
                break;
            }
            int start = block[0];
            int end = block[1];
            out.append(input, pos, start);

            // strip the outer {or ...endor}
            int innerStart = start + OR_OPEN.length();
            int innerEnd = end - OR_CLOSE.length();
            if (innerStart < 0 || innerEnd < innerStart || innerEnd > input.length()) {
                // malformed - just append raw and continue
                out.append(input, start, end);
                pos = end;
                continue;
            }

            // Trimmed before splitting, so spaces right after "{or" or before "endor}" do not end
            // up in the first or last alternative.
            String content = input.substring(innerStart, innerEnd).trim();

            // Split into top-level alternatives, respecting nested if/or
            List<String> alts = splitOrAlternativesTopLevel(content);

            String chosen = null;
            for (String alt : alts) {
                String resolvedAlt = handleOrStrings(alt, replaceMap); // innermost first
                resolvedAlt = handleIfStrings(resolvedAlt, replaceMap); // allow ifs to filter too

                // Choose if the rendered alternative differs from the one with its placeholders blanked
                // and is not blank itself
                String preview = previewReplace(resolvedAlt, replaceMap);
                String merged = blankReplace(resolvedAlt, replaceMap);

                // preview and merged differ only when some known token in the alternative has a
                // non-empty value, so an alternative made only of literal text is never chosen.
                // Example: in "{or {team1} {||} TBD endor}" with team1 empty, neither alternative
                // qualifies and the block renders empty. With team1 "Lions", the first alternative
                // wins.
                if (!preview.equalsIgnoreCase(merged) && !isBlank(preview)) {
                    chosen = resolvedAlt;
                    break;
                }
            }

            // The winning alternative is trimmed; when none qualifies, the whole block collapses
            // to an empty string.
            out.append(chosen == null ? "" : chosen.trim());
            pos = end;
        }
        return out.toString();
    }

    /* -------------------- Helpers -------------------- */

    private static int[] findNextBalancedBlock(
            String s, String open, String close, int fromIndex
    ) {
        // Returns the half-open range [start, end) of the first outermost open...close block at or
        // after fromIndex. It returns null when there is no open marker or the nesting never
        // closes. Depth moves on whichever marker comes first, so "{if a {if b endif} c endif}" is
        // returned whole as depth goes 1, 2, 1, 0.
        int n = s.length();
        int i = s.indexOf(open, fromIndex);
        if (i == -1) return null;

        int depth = 0;
        int start = i;
        while (i < n) {
            int o = s.indexOf(open, i);
            int c = s.indexOf(close, i);
            // A missing close at any depth ends the search. Callers then copy the rest verbatim,
            // so one unterminated block leaves every later block unresolved.
            if (c == -1) return null; // no closing
            if (o != -1 && o < c) {
                depth++;
                // start stays at the first open marker; nested opens only raise the depth.
                if (depth == 1) start = o; // primary depth-1 start
                i = o + open.length();
            } else {
                depth--;
                i = c + close.length();
                if (depth == 0) {
                    return new int[]{start, i}; // [start, end)
                }
            }
        }
        return null;
    }

    /**
     * Cuts content at "{||}" separators that sit outside any nested {if} or {or}. It walks to the
     * nearest marker of each kind and tracks both depths.
     */
    private static List<String> splitOrAlternativesTopLevel(String content) {
        final String SEP = "{||}";
        final String IF_OPEN = "{if";
        final String IF_CLOSE = "endif}";
        final String OR_OPEN = "{or";
        final String OR_CLOSE = "endor}";

        List<String> parts = new ArrayList<>();
        // Empty content still yields one empty alternative, which handleOrStrings then skips as
        // blank.
        if (content == null || content.isEmpty()) {
            parts.add("");
            return parts;
        }

        int ifDepth = 0;
        int orDepth = 0;
        int i = 0;
        int lastCut = 0;

        while (i < content.length()) {
            int nextSep = content.indexOf(SEP, i);
            int nextIfO = content.indexOf(IF_OPEN, i);
            int nextIfC = content.indexOf(IF_CLOSE, i);
            int nextOrO = content.indexOf(OR_OPEN, i);
            int nextOrC = content.indexOf(OR_CLOSE, i);

            // minPositive picks the earliest marker; -1 means none remain, and the tail is added
            // below.
            int next = minPositive(nextSep, nextIfO, nextIfC, nextOrO, nextOrC);
            if (next == -1) break;

            if (next == nextIfO) {
                ifDepth++;
                i = nextIfO + IF_OPEN.length();
                continue;
            }
            if (next == nextIfC) {
                // Depths never go below zero, so a stray close marker does not make later
                // separators count as nested.
                ifDepth = Math.max(0, ifDepth - 1);
                i = nextIfC + IF_CLOSE.length();
                continue;
            }
            if (next == nextOrO) {
                orDepth++;
                i = nextOrO + OR_OPEN.length();
                continue;
            }
            if (next == nextOrC) {
                orDepth = Math.max(0, orDepth - 1);
                i = nextOrC + OR_CLOSE.length();
                continue;
            }

            // Separator at depth 0 (both depths zero => top-level)
            if (ifDepth == 0 && orDepth == 0) {
                // Parts are not trimmed. Example: "A {||} {or B {||} C endor} {||} D" splits into
                // "A ", " {or B {||} C endor} " and " D". The inner separator is stepped over
                // because orDepth is 1 there.
                parts.add(content.substring(lastCut, next));
                lastCut = next + SEP.length();
            }
            i = next + SEP.length();
        }

        // tail
        parts.add(content.substring(lastCut));
        return parts;
    }

    /**
     * Returns the smallest non-negative argument, or -1 when every argument is negative.
     */
    private static int minPositive(int... idx) {
        int min = Integer.MAX_VALUE;
        for (int v : idx) if (v >= 0 && v < min) min = v;
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /**
     * A token missing from the map fails the same as an empty or whitespace-only value; content
     * with no tokens passes.
     */
    private static boolean allPlaceholdersHaveValues(String content, HashMap<String, String> replaceMap) {
        Set<String> placeholders = extractPlaceholders(content);
        for (String key : placeholders) {
            String value = replaceMap.get(key);
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> extractPlaceholders(String content) {
        Set<String> set = new LinkedHashSet<>();
        if (content == null || content.isEmpty()) return set;
        // Only names of letters, digits and underscores inside braces count, so the "{||}"
        // separator is never taken as a placeholder.
        Matcher m = Pattern.compile("\\{([A-Za-z0-9_]+)}").matcher(content);
        while (m.find()) {
            set.add(m.group(1));
        }
        return set;
    }

    /**
     * Render with current map; unknown tokens stay as-is.
     */
    private static String previewReplace(String content, HashMap<String, String> replaceMap) {
        // Null or empty content previews as an empty string.
        if (content == null || content.isEmpty()) return "";
        String out = content;
        for (Map.Entry<String, String> e : replaceMap.entrySet()) {
            String val = e.getValue() == null ? "" : e.getValue();
            out = out.replace("{" + e.getKey() + "}", val);
        }
        return out;
    }

    /**
     * Render with all known placeholders replaced by empty strings; unknown tokens stay as-is.
     */
    private static String blankReplace(String content, HashMap<String, String> replaceMap) {
        // Every token whose key is in the map becomes empty, whatever its value. Unknown tokens
        // stay, so they cancel out when compared with previewReplace.
        if (content == null || content.isEmpty()) return "";
        String out = content;
        for (Map.Entry<String, String> e : replaceMap.entrySet()) {
            String val = e.getValue() == null ? "" : e.getValue();
            out = out.replace("{" + e.getKey() + "}", "");
        }
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }


    /**
     * League keys are added only when a league is given. Without one, {league}, {leagueabbr} and
     * {leagueshort} are absent from the map and stay literal.
     */
    private static HashMap<String, String> getReplacements(BossLeague bossLeague, BossTeam eventTeam) {
        HashMap<String, String> replaceMap = new HashMap<>();

        if (bossLeague != null) {
            replaceMap.put("league", firstNonBlank(bossLeague.displayName(), bossLeague.name()));
            replaceMap.put("leagueabbr", bossLeague.abbreviation());
            replaceMap.put("leagueshort", bossLeague.shortName());
        }
        if (eventTeam != null) {
            replaceMap.put("team1", eventTeam.displayName());
            replaceMap.put("team1short", eventTeam.name());
            replaceMap.put("team1abbr", eventTeam.abbreviation());
            replaceMap.put("team1loc", eventTeam.location());
            replaceMap.put("team1nick", eventTeam.nickname());
        } else {
            replaceMap.put("team1", "");
            replaceMap.put("team1short", "");
            replaceMap.put("team1abbr", "");
            replaceMap.put("team1loc", "");
            replaceMap.put("team1nick", "");
        }

        // Title and second-team keys are always blank here, so {if} blocks naming them drop out.
        replaceMap.put("title", "");
        replaceMap.put("shorttitle", "");
        replaceMap.put("team2", "");
        replaceMap.put("team2short", "");
        replaceMap.put("team2abbr", "");
        replaceMap.put("team2loc", "");
        replaceMap.put("team2nick", "");
        replaceMap.put("team2record", "");

        return replaceMap;
    }

    private static HashMap<String, String> getReplacements(String use, List<String> title, LocalDateTime now, LocalDateTime end,
                                                           ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat,
                                                           BossLeague bossLeague, BossEvent bossEvent,
                                                           BossTeam eventTeam, boolean useRegex) {
        HashMap<String, String> replaceMap = new HashMap<>();
        // The first title, or empty when there is none, feeds title and summary below.
        String titleString = title != null && !title.isEmpty() ? title.getFirst() : "";

        // Three cases follow. No league and no event blanks every event key. An event without a
        // league is treated as a talk show. A league with an event fills the full set.
        if (bossLeague == null && bossEvent == null) {
            replaceMap.put("league", "");
            replaceMap.put("leagueabbr", "");
            replaceMap.put("leagueshort", "");
            replaceMap.put("arena", "");
            replaceMap.put("city", "");
            replaceMap.put("state", "");
            replaceMap.put("team1short", "");
            replaceMap.put("team2short", "");
            replaceMap.put("team1record", "");
            replaceMap.put("team2record", "");
            replaceMap.put("oddsml", "");
            replaceMap.put("team1abbr", "");
            replaceMap.put("team2abbr", "");
            replaceMap.put("team1loc", "");
            replaceMap.put("team2loc", "");
            replaceMap.put("team1nick", "");
            replaceMap.put("team2nick", "");
            replaceMap.put("shorttitle", "");
            replaceMap.put("team", "");
            replaceMap.put("title", "");
            handleRegexTitleReplacements(title, regexTitle, replaceMap, useRegex);
        } else if (bossLeague == null) {
            // Talk Show
            String leagueReplacement = bossEvent.arena();
            // The league keys fall back to the event's arena, or to "Talk" when the arena is null
            // or empty.
            if (leagueReplacement == null || leagueReplacement.isEmpty()) {
                leagueReplacement = "Talk";
            }

            replaceMap.put("league", leagueReplacement);
            replaceMap.put("leagueabbr", leagueReplacement);
            replaceMap.put("leagueshort", leagueReplacement);
            replaceMap.put("title", titleString);
            replaceMap.put("shorttitle", bossEvent.shortName());
            replaceMap.put("summary", titleString);
            // Runs after the title put above and overwrites title with the first title,
            // underscore-normalized when useRegex is set; the league branch has the same order.
            handleRegexTitleReplacements(title, regexTitle, replaceMap, useRegex);
        } else {
            replaceMap.put("league", firstNonBlank(bossLeague.displayName(), bossLeague.name()));
            replaceMap.put("leagueabbr", bossLeague.abbreviation());
            replaceMap.put("leagueshort", bossLeague.shortName());
            replaceMap.put("title", titleString);
            handleRegexTitleReplacements(title, regexTitle, replaceMap, useRegex);
            replaceMap.put("shorttitle", bossEvent.shortName());
            replaceMap.put("arena", bossEvent.arena());
            replaceMap.put("city", bossEvent.city());
            replaceMap.put("state", bossEvent.state());
            replaceMap.put("series", bossEvent.series());

            // The summary is built only when the chosen template asks for it, since getSummary may
            // look up both teams and render a second template.
            if (use.contains("{summary}")) {
                replaceMap.put("summary", getSummary(bossEvent, titleString, now, end, start, regexTitle, dateFormat, bossLeague, useRegex));
            }

            // team1 is the home side and team2 the away side. These puts run after
            // handleRegexTitleReplacements, so resolved teams replace the regex-derived team1 and
            // team2.
            BossTeam homeTeam = getEventCompetitor(bossLeague, bossEvent, true);
            BossTeam awayTeam = getEventCompetitor(bossLeague, bossEvent, false);

            if (homeTeam != null && awayTeam != null) {
                replaceMap.put("predictor", getPredictor(bossEvent, homeTeam, awayTeam));
                replaceMap.put("oddsml", getOdds(bossEvent, homeTeam, awayTeam));
                replaceMap.put("team1", homeTeam.displayName());
                replaceMap.put("team2", awayTeam.displayName());
                replaceMap.put("team1short", homeTeam.name());
                replaceMap.put("team2short", awayTeam.name());
                replaceMap.put("team1abbr", homeTeam.abbreviation());
                replaceMap.put("team2abbr", awayTeam.abbreviation());
                replaceMap.put("team1loc", homeTeam.location());
                replaceMap.put("team2loc", awayTeam.location());
                replaceMap.put("team1nick", homeTeam.nickname());
                replaceMap.put("team2nick", awayTeam.nickname());
                replaceMap.put("team1record", getRecord(homeTeam.record()));
                replaceMap.put("team2record", getRecord(awayTeam.record()));

                // When a team is given, prefer its name as the title
                if (eventTeam != null) {
                    String teamTitle = eventTeam.displayName();
                    if (teamTitle == null || teamTitle.isBlank()) {
                        teamTitle = eventTeam.name();
                    }
                    replaceMap.put("title", teamTitle == null ? "" : teamTitle);
                    replaceMap.put("shorttitle", teamTitle == null ? "" : teamTitle);
                }
            } else {
                // If either competitor is unresolved, team1 and team2 are blanked, discarding any
                // regex-derived names. The other team keys, such as team1nick, stay absent from
                // the map.
                replaceMap.put("team1", "");
                replaceMap.put("team2", "");
            }
        }

        // Both casing variants are built from the same pair of times; without either time, the
        // countdown keys are absent.
        if (now != null && end != null) {
            replaceMap.put("countdown", getCountdown(now, end, false).toString());
            replaceMap.put("Countdown", getCountdown(now, end, true).toString());
        }

        // Unlike the date-only path, there is no catch and no empty default. A format failure
        // propagates, and a null start leaves {time} out of the map.
        if (start != null) {
            replaceMap.put("time", start.format(dateFormat));
        }

        replaceMap.put("livetag", IPTVBoss.getConfig().getLiveTag());
        replaceMap.put("newline", "\n");

        return replaceMap;
    }

    /**
     * Blank means null, empty or whitespace-only; the fallback is returned even if it is itself
     * blank or null.
     */
    private static String firstNonBlank(String preferred, String fallback) {
        return preferred != null && !preferred.isBlank() ? preferred : fallback;
    }

    private static String getOdds(BossEvent bossEvent, BossTeam homeEventTeam, BossTeam awayEventTeam) {
        try {
            // A null or non-numeric odds string throws NumberFormatException, which is caught
            // below and leaves the odds text empty.
            int homeOdds = Integer.parseInt(bossEvent.homeOdds());
            int awayOdds = Integer.parseInt(bossEvent.awayOdds());

            // A value of exactly 100000 on either side also suppresses the text. Example: home
            // "-150" and away "130" with teams Lions and Bears give "Odds: Lions -150, Bears 130".
            if (homeOdds != 100000 && awayOdds != 100000) {
                return "Odds: " + homeEventTeam.name() + " " + homeOdds + ", " + awayEventTeam.name()  + " " + awayOdds;
            }
        } catch (NumberFormatException ignored){}
        return "";
    }

    private static String getPredictor(BossEvent bossEvent, BossTeam homeEventTeam, BossTeam awayEventTeam) {
        String homePredictor = bossEvent.homeWinProb();
        String awayPredictor = bossEvent.awayWinProb();
        // Both probabilities must be non-empty and are printed as given with a percent sign, e.g.
        // "55" and "45" give "Matchup Predictor: Lions 55%, Bears 45%".
        if (homePredictor != null && awayPredictor != null && !homePredictor.isEmpty() && !awayPredictor.isEmpty()) {
            return "Matchup Predictor: " + homeEventTeam.name() + " " + homePredictor + "%, " + awayEventTeam.name()  + " " + awayPredictor +"%";
        }
        return "";
    }

    private static String getRecord(String _record) {
        // A record such as "10-5" becomes "(10-5)"; null or empty gives an empty string, so
        // {team1record} drops out.
        if (_record != null && !_record.isEmpty()) {
            return "(" + _record + ")";
        }
        return "";
    }

    private static CharSequence getCountdown(LocalDateTime now, LocalDateTime end, boolean cap) {
        if (end != null && now != null) {
            Duration duration = Duration.between(now, end);
            // Duration.toMinutes truncates toward zero, so an end up to 59 seconds in the past
            // still reads "0 minutes"; only a full minute past gives "The Past".
            if (duration.toMinutes() < 0) {
                return "The Past";
            }

            long days = duration.toDays();
            // Only the largest whole unit is reported: 1 day 5 hours gives "1 day", 3 hours 20
            // minutes gives "3 hours", and 45 minutes gives "45 minutes". cap selects the
            // capitalized unit.
            if (days != 0) {
                if (days == 1) {
                    if (cap) {
                        return "1 Day";
                    } else {
                        return "1 day";
                    }
                } else {
                    if (cap) {
                        return days + " Days";
                    } else {
                        return days + " days";
                    }
                }
            }

            duration = duration.minusDays(days);
            long hours = duration.toHours();
            if (hours == 0) {
                long minutes = duration.toMinutes();
                if (minutes == 1) {
                    if (cap) {
                        return "1 Minute";
                    } else {
                        return "1 minute";
                    }
                } else {
                    if (cap) {
                        return minutes + " Minutes";
                    } else {
                        return minutes + " minutes";
                    }
                }
            }

            if (hours == 1) {
                if (cap) {
                    return "1 Hour";
                } else {
                    return "1 hour";
                }
            } else {
                if (cap) {
                    return hours + " Hours";
                } else {
                    return hours + " hours";
                }
            }
        } else {
            return "The Past";
        }
    }

    /**
     * Intelligently capitalizes words for TV display.
     * Rules:
     * - Words containing digits stay as they are
     * - League acronyms and team abbreviations (ignoring surrounding punctuation) stay as they are
     * - Short words (1-4 chars):
     * - If in SAFE_SHORT_WORDS -> capitalize normally
     * - If acronym pattern (no vowels, high consonant ratio) -> keep as is
     * - Otherwise capitalize normally
     * - Longer words use capitalize()
     * - Words are joined with single spaces
     */
    public static String capitalizeWords(String str) {
        // Splits on runs of whitespace, so spacing collapses to single spaces in the output.
        // Example: "THE NBA ON TNT" gives "The NBA On TNT". THE and ON are safe words, NBA is a
        // league acronym, and TNT has no vowels.
        String[] words = str.split("\\s+");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String wordLower = word.toLowerCase();

            // Words containing digits stay as they are
            if (word.matches(".*\\d.*")) {
                result.append(word);
            } else if (LEAGUE_ACRONYMS.contains(stripSurroundingPunctuation(word)) ||
                    TEAM_ABBREVIATIONS.contains(stripSurroundingPunctuation(word))) {
                // Set lookups ignore surrounding punctuation but are case-sensitive, so "(NFL),"
                // is kept exactly while "nfl" falls through to the length rules.
                result.append(word); // keep token exactly (e.g., NFL, FC)
            } else if (word.length() <= 4) {
                // For 1-4 char words, apply smart logic
                if (SAFE_SHORT_WORDS.contains(word)) {
                    // Known small words -> capitalize first letter only
                    result.append(capitalize(wordLower));
                } else if (isAcronym(word)) {
                    // It's an acronym -> keep uppercase
                    result.append(word);
                } else {
                    // Short word, capitalize normally
                    result.append(capitalize(wordLower));
                }
            } else {
                // Longer words always get capitalized
                result.append(capitalize(wordLower));
            }

            // Add space between words (except last word)
            if (i < words.length - 1) {
                result.append(" ");
            }
        }

        return result.toString();
    }

    /**
     * Checks if a short word is likely an acronym based on patterns:
     * - Contains a digit -> acronym
     * - Contains no vowels (likely all consonants) -> acronym
     * - At most one vowel in a word of up to 5 characters -> likely acronym
     */
    private static boolean isAcronym(String word) {
        // capitalizeWords calls this only for words of at most four characters, so the length test
        // below holds there, and the rule reduces to fewer than two uppercase vowels. Example:
        // "BOS" has two consonants, more than 3 - 2, so it is kept; "AUX" has one, not more than
        // 1, so it becomes "Aux".
        if (word.matches(".*\\d.*")) return true;
        // No vowels = likely acronym (TNT, FTW, etc.)
        if (!VOWEL.matcher(word).find()) {
            return true;
        }

        // Counts every character that is not an uppercase vowel, including lowercase letters and
        // punctuation.
        int consonants = word.replaceAll("[AEIOU]", "").length();

        // If word has at most one vowel, likely acronym
        return word.length() <= 5 && consonants > (word.length() - 2);
    }

    /**
     * Uppercases the first letter found and leaves any leading punctuation or digits, so "'ello"
     * becomes "'Ello"; text without letters is returned unchanged.
     */
    private static String capitalize(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isLetter(str.charAt(i))) {
                StringBuilder sb = new StringBuilder(str);
                sb.setCharAt(i, Character.toUpperCase(str.charAt(i)));
                return sb.toString();
            }
        }
        return str;
    }

    private static String stripSurroundingPunctuation(String w) {
        // Moves both ends inward past characters that are neither letters nor digits: "(NFL),"
        // gives "NFL", and a token of only punctuation gives an empty string.
        int i = 0, j = w.length();
        while (i < j && !Character.isLetterOrDigit(w.charAt(i))) i++;
        while (j > i && !Character.isLetterOrDigit(w.charAt(j - 1))) j--;
        return w.substring(i, j);
    }

    public static String getSectionText(String use, String backup, List<String> title, LocalDateTime now, LocalDateTime end, ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat, BossLeague bossLeague, BossEvent bossEvent, boolean useRegex) {
        // Delegates with no team, so the title is never replaced by a team name.
        return getSectionText(use, backup, title, now, end, start, regexTitle, dateFormat, bossLeague, bossEvent, null, useRegex);
    }

    public static String getSummary(BossEvent bossEvent, String title, LocalDateTime now, LocalDateTime end, ZonedDateTime start, String[] regexTitle, DateTimeFormatter dateFormat, BossLeague bossLeague, boolean useRegex) {
        // The event's own summary wins when present.
        if(bossEvent.summary() != null && !bossEvent.summary().isEmpty()){
            return bossEvent.summary();
        }else{
            // Both teams are fetched straight from the EPG manager by the league's sport uid, the
            // league uid and the event's team uids, without the league's team list. bossLeague and
            // bossEvent must be non-null.
            BossTeam homeTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(bossLeague.sportUid(), bossLeague.uid(), bossEvent.homeTeam());
            BossTeam awayTeam = IPTVBoss.getEpgManger().getBossTeamFromUid(bossLeague.sportUid(), bossLeague.uid(), bossEvent.awayTeam());

            if (homeTeam == null || awayTeam == null) {
                return title;
            }

            // The default description format is chosen by whether both teams have a non-empty
            // record. It is then rendered as its own template, with the event title as the sole
            // title entry.
            String backup = Constants.getBackupDefaultDescriptionFormat(
                    homeTeam.record() != null && !homeTeam.record().isEmpty() && awayTeam.record() != null && !awayTeam.record().isEmpty()
            );
            return BossSportUtils.getSectionText(backup, backup, List.of(title), now, end, start, regexTitle, dateFormat, bossLeague, bossEvent, useRegex);
        }
    }

    /**
     * The event's series field is read as the sport key, city as the league key and id as the
     * external id. The lookup runs only after the sport is confirmed to exist.
     */
    public static BossEvent getESPNEventFromESPNPlusEvent(BossEvent event) {
        Optional<BossSport> optionalBossSport = getBossSportFromEvent(event);
        if(optionalBossSport.isEmpty()){
            return null;
        }

        //ESPN Event should match the data from the ESPN Plus event
        String eventId = event.id();
        String eventSport = event.series();
        String eventLeague = event.city();
        return IPTVBoss.getEpgManger().getBossEventByExternalId(eventSport, eventLeague, eventId);
    }

    //Looks up the league of an ESPN Plus event
    public static BossLeague getLeagueFromESPNPlusEvent(BossEvent event) {
        Optional<BossSport> optionalBossSport = getBossSportFromEvent(event);
        if(optionalBossSport.isEmpty()){
            return null;
        }

        //ESPN Event should match the data from the ESPN Plus event
        String eventLeague = event.city();
        // The city field is used directly as the league uid.
        return IPTVBoss.getEpgManger().getBossLeagueFromUid(eventLeague);
    }

    private static Optional<BossSport> getBossSportFromEvent(BossEvent event) {
        if(event == null){
            return Optional.empty();
        }

        //ESPN Event should match the data from the ESPN Plus event
        String eventId = event.id();
        String eventSport = event.series();
        String eventLeague = event.city();
        // All three fields must be present, and the series must name a known sport, before a sport
        // is returned.
        if(eventId == null || eventSport == null || eventLeague == null){
            return Optional.empty();
        } else {
            BossSport bossSport = IPTVBoss.getEpgManger().getBossSportFromUid(eventSport);
            if(bossSport == null){
                return Optional.empty();
            } else {
                return Optional.of(bossSport);
            }
        }

    }

    public static List<BossLeague> getLeagues(EpgAdvancedDummyChannel epgChan) {

        // A channel with no league ids gives null rather than an empty list, so callers must check
        // for null.
        List<String> leagueIds = getLeaguesAsList(epgChan.getLeagueIds());
        if (leagueIds.isEmpty()){
            return null;
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(leagueIds);

        // Without a sport selection, the manager's list is returned unfiltered. With one, only
        // non-null leagues whose sportUid equals a selected id ignoring case are kept, in an
        // unmodifiable list.
        List<String> selectedSports = epgChan.getSportsIdsList();
        if (selectedSports.isEmpty()) {
            return leagues;
        } else {
            return leagues.stream()
                    .filter(league -> league != null &&
                            selectedSports.stream().anyMatch(sportId->sportId.equalsIgnoreCase(league.sportUid())))
                    .toList();
        }
    }


}

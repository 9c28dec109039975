/*
 * Decides whether a text mentions a given sports team and reports which team property matched. The
 * uid-based entry point takes the sport from the team uid, looks the team up through the EPG
 * manager and caches the lookup, misses included, per database, sport, league and team; clearCache
 * drops these entries. Matching tries display and alternate names, then name and nickname, then
 * location, then abbreviation tokens, then fuzzy containment, and returns at the first hit.
 * Manchester United and Manchester City get a pre-check first, so a text naming only the rival
 * club is rejected.
 */
package io.github.mivivia.iptvboss.services;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.utils.MatchingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TeamMatcher {

    /**
     * Values are wrapped in Optional because ConcurrentHashMap rejects null values; an empty
     * Optional records a lookup that found no team so it is not repeated.
     */
    private final Map<TeamCacheKey, Optional<BossTeam>> bossTeamCache = new ConcurrentHashMap<>();

    public void clearCache() {
        bossTeamCache.clear();
    }

    public MatchingResult getTeamMatchesResult(String teamString, String teamUid, boolean matchByDisplayName,
                                               boolean matchByLocation, boolean matchByAbbreviation, boolean matchByName,
                                               boolean useFuzzyMatching, BossEvent event) {
        // Null inputs yield a default MatchingResult without any lookup.
        if (teamString == null || teamUid == null) {
            return new MatchingResult();
        }
        // Get sportUid from teamUid
        int separatorIndex = teamUid.indexOf("~");
        if (separatorIndex < 0) {
            return new MatchingResult();
        }
        // The sport uid is the teamUid prefix before the first '~'; for example 'soccer~42' gives
        // 'soccer', and a uid with no '~' has already returned an empty result.
        String sportUid = teamUid.substring(0, separatorIndex);
        // event is dereferenced here, so this overload needs a non-null event.
        String leagueUid = event.leagueUid();

        BossTeam bossTeam = getBossTeam(sportUid, leagueUid, teamUid);

        return getTeamMatchesResult(teamString, bossTeam, matchByDisplayName, matchByLocation, matchByAbbreviation, matchByName, useFuzzyMatching, event);
    }

    private BossTeam getBossTeam(String sportUid, String leagueUid, String teamUid) {

        // Returns null, and caches nothing, when the league or team uid is blank or the
        // application has no EPG manager or database yet.
        if (leagueUid == null || leagueUid.isBlank() || teamUid == null || teamUid.isBlank() || IPTVBoss.getEpgManger() == null || IPTVBoss.getDatabase() == null) {
            return null;
        }

        // The database is part of the key, so a lookup made with a different database does not hit
        // entries cached for the previous one.
        TeamCacheKey cacheKey = new TeamCacheKey(IPTVBoss.getDatabase(), sportUid, leagueUid, teamUid);

        return bossTeamCache.computeIfAbsent(cacheKey, key ->
                        Optional.ofNullable(IPTVBoss.getEpgManger().getBossTeamFromUid(key.sportUid(), key.leagueUid(), key.teamUid())))
                .orElse(null);

    }

    public MatchingResult getTeamMatchesResult(String teamString, BossTeam team, boolean matchByDisplayName,
                                               boolean matchByLocation, boolean matchByAbbreviation, boolean matchByName,
                                               boolean useFuzzyMatching, BossEvent event) {
        if (team == null || teamString == null) {
            return new MatchingResult();
        }

        // The input is normalized once and compared with each normalized team property below; the
        // Manchester checks use the raw string instead.
        String normalizedTeamString = MatcherUtils.normalizeString(teamString);

        // Manchester city and united are too close to each other so peeps should always be specific to avoid mistakes
        ManchesterClub club = ManchesterClub.fromTeam(team);
        if (club != null) {
            // Alias patterns run on the raw text with case-insensitive whole-word matching, so
            // 'Man Utd v Spurs' counts as mentioning UNITED.
            boolean mentionsClub = club.aliases.matcher(teamString).find();
            ManchesterClub rival = club == ManchesterClub.UNITED ? ManchesterClub.CITY : ManchesterClub.UNITED;
            // Rejects outright when the text names only the rival, e.g. 'Man City' checked against
            // United, before the generic rules could match a shared word such as 'Manchester'.
            if (!mentionsClub && rival.aliases.matcher(teamString).find()) {
                return new MatchingResult(false, false, false, false, false, event, team);
            }
            if (matchByDisplayName && mentionsClub) {
                return new MatchingResult(true, false, false, false, false, event, team);
            }
            // Abbreviations such as MUFC or MUN match here even when matchByDisplayName is off.
            if (matchByAbbreviation && club.abbreviations.matcher(teamString).find()) {
                return new MatchingResult(false, false, false, true, false, event, team);
            }
        }

        String normalizedTeamDisplayName = "";
        String normalizedTeamName = "";
        String normalizedTeamLocation = "";

        // Checks run in a fixed priority order and the first hit decides the flags, which are
        // display name, name, location, abbreviation and fuzzy, in that order.
        if (matchByDisplayName) {
            String teamDisplayName = team.displayName() != null ? team.displayName() : null;
            normalizedTeamDisplayName = MatcherUtils.normalizeString(teamDisplayName);
            if (normalizedTeamDisplayName != null && MatcherUtils.compareNormalizedStrings(normalizedTeamString, normalizedTeamDisplayName)) {
                return new MatchingResult(true, false, false, false, false, event, team);
            }
            // altNames is one comma-separated string; each piece is normalized and compared like
            // the display name.
            List<String> altNames = team.altNames() != null ? getListFromString(team.altNames()) : new ArrayList<>();
            for (String altName : altNames) {
                String normalizedAltName = MatcherUtils.normalizeString(altName);
                if (normalizedAltName != null && MatcherUtils.compareNormalizedStrings(normalizedTeamString, normalizedAltName)) {
                    return new MatchingResult(true, false, false, false, false, event, team);
                }
            }
        }
        if (matchByName) {
            // Names
            String teamName = team.name() != null ? team.name() : null;
            normalizedTeamName = MatcherUtils.normalizeString(teamName);
            if (normalizedTeamName != null && MatcherUtils.compareNormalizedStrings(normalizedTeamString, normalizedTeamName)) {
                return new MatchingResult(false, true, false, false, false, event, team);
            }
            String teamNickname = team.nickname() != null ? team.nickname() : null;
            String normalizedTeamNickname = MatcherUtils.normalizeString(teamNickname);
            if (normalizedTeamNickname != null && MatcherUtils.compareNormalizedStrings(normalizedTeamString, normalizedTeamNickname)) {
                return new MatchingResult(false, true, false, false, false, event, team);
            }
        }
        if (matchByLocation) {
            // Location
            String teamLocation = team.location() != null ? team.location() : null;
            normalizedTeamLocation = MatcherUtils.normalizeString(teamLocation);
            if (normalizedTeamLocation != null && MatcherUtils.compareNormalizedStrings(normalizedTeamString, normalizedTeamLocation)) {
                return new MatchingResult(false, false, true, false, false, event, team);
            }
        }
        if (matchByAbbreviation) {
            // Abbreviation
            String teamAbbreviation = team.abbreviation() != null ? team.abbreviation() : null;
            String normalizedTeamAbbreviation = MatcherUtils.normalizeString(teamAbbreviation);
            // The abbreviation must equal a whole space-separated token of the normalized text, so
            // it is not found inside a longer word.
            String[] tokens = normalizedTeamString.split(" ");
            for (String token : tokens) {
                if (token.equals(normalizedTeamAbbreviation)) {
                    return new MatchingResult(false, false, false, true, false, event, team);
                }
            }
        }

        // Fuzzy checks reuse the normalized strings computed above, each gated by the same flag
        // that computed it; nickname and abbreviation have no fuzzy step.
        if (useFuzzyMatching) {
            // Fuzzy matching
            if (matchByDisplayName) {
                boolean fuzzyResult = MatcherUtils.isFuzzyContains(normalizedTeamString, normalizedTeamDisplayName);
                if (fuzzyResult) {
                    return new MatchingResult(true, false, false, false, true, event, team);
                }
            }
            if (matchByName) {
                boolean fuzzyResult = MatcherUtils.isFuzzyContains(normalizedTeamString, normalizedTeamName);
                if (fuzzyResult) {
                    return new MatchingResult(false, true, false, false, true, event, team);
                }
            }
            if (matchByLocation) {
                boolean fuzzyResult = MatcherUtils.isFuzzyContains(normalizedTeamString, normalizedTeamLocation);
                if (fuzzyResult) {
                    return new MatchingResult(false, false, true, false, true, event, team);
                }
            }
        }
        // No rule matched; the result still carries the event and team.
        return new MatchingResult(false, false, false, false, false, event, team);
    }

    private List<String> getListFromString(String s) {
        return List.of(s.split(","));
    }

    private enum ManchesterClub {
        UNITED("(?:manchester|man)\\s+(?:united|utd)|mufc", "mufc|mun"),
        CITY("(?:manchester|man)\\s+city|mcfc", "mcfc|mci");

        private final Pattern aliases;
        private final Pattern abbreviations;

        ManchesterClub(String aliases, String abbreviations) {
            this.aliases = wholeName(aliases);
            this.abbreviations = wholeName(abbreviations);
        }

        /**
         * Wraps the alternatives so they may not touch a letter, digit or underscore on either
         * side: 'mun' is found in 'MUN vs ARS' but not in 'Munich'.
         */
        private static Pattern wholeName(String expression) {
            return Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + expression + ")(?![\\p{L}\\p{N}_])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }

        /**
         * Display names are checked for both clubs before abbreviations, and each pattern must
         * match the whole trimmed value, e.g. 'Manchester United' or abbreviation 'MCI'; any other
         * team gives null and skips the Manchester rules.
         */
        private static ManchesterClub fromTeam(BossTeam team) {
            for (ManchesterClub club : values()) {
                if (team.displayName() != null && club.aliases.matcher(team.displayName().trim()).matches()) {
                    return club;
                }
            }
            for (ManchesterClub club : values()) {
                if (team.abbreviation() != null && club.abbreviations.matcher(team.abbreviation().trim()).matches()) {
                    return club;
                }
            }
            return null;
        }
    }

    /**
     * Record equality uses all four components, so the same team uid under another sport or league
     * is cached separately.
     */
    private record TeamCacheKey(Database database, String sportUid, String leagueUid, String teamUid) {
    }

}

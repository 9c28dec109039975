/*
 * Holds the immutable outcome of a match against an event and a team. It stores four flags for the
 * criteria that matched, a separate fuzzy flag, and the matched BossEvent and BossTeam. The
 * no-argument constructor stands for no match, with every flag false and both references null.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossTeam;

public class MatchingResult {
    private final boolean matchedByDisplayName;
    private final boolean matchedByName;
    private final boolean matchedByLocation;
    private final boolean matchedByAbbreviation;
    private final boolean wasFuzzyMatched;

    private final BossEvent bossEvent;
    private final BossTeam bossTeam;

    /**
     * The event parameter is stored as bossEvent.
     */
    public MatchingResult(boolean matchedByDisplayName, boolean matchedByName, boolean matchedByLocation, boolean matchedByAbbreviation, boolean wasFuzzyMatched, BossEvent sportsEvent, BossTeam bossTeam) {
        this.matchedByDisplayName = matchedByDisplayName;
        this.matchedByName = matchedByName;
        this.matchedByLocation = matchedByLocation;
        this.matchedByAbbreviation = matchedByAbbreviation;
        this.wasFuzzyMatched = wasFuzzyMatched;
        this.bossEvent = sportsEvent;
        this.bossTeam = bossTeam;
    }

    public MatchingResult() {
        this.matchedByDisplayName = false;
        this.matchedByName = false;
        this.matchedByLocation = false;
        this.matchedByAbbreviation = false;
        this.wasFuzzyMatched = false;
        this.bossEvent = null;
        this.bossTeam = null;
    }

    public boolean isMatchedByDisplayName() {
        return matchedByDisplayName;
    }

    public boolean isMatchedByName() {
        return matchedByName;
    }

    public boolean isMatchedByLocation() {
        return matchedByLocation;
    }

    public boolean isMatchedByAbbreviation() {
        return matchedByAbbreviation;
    }

    /**
     * True when any of the four criteria matched. The fuzzy flag plays no part, so a result
     * flagged fuzzy with no criterion set is not matched.
     */
    public boolean isMatched() {
        return matchedByDisplayName || matchedByName || matchedByLocation || matchedByAbbreviation;
    }

    /**
     * The is...Matched getters return the same fields as the isMatchedBy... getters above.
     */
    public boolean isDisplayNameMatched() {
        return matchedByDisplayName;
    }

    public boolean isNameMatched() {
        return matchedByName;
    }

    public boolean isLocationMatched() {
        return matchedByLocation;
    }

    public boolean isAbbreviationMatched() {
        return matchedByAbbreviation;
    }

    public boolean isFuzzyMatched() {
        return wasFuzzyMatched;
    }

    public BossEvent getBossEvent() {
        return bossEvent;
    }

    /**
     * Reports a single criterion in a fixed priority order: display name, name, location,
     * abbreviation. With both name and location set it returns Name, and with none set it returns
     * None.
     */
    public String getMatchType() {
        if (matchedByDisplayName) {
            return "Display Name";
        }

        if (matchedByName) {
            return "Name";
        }

        if (matchedByLocation) {
            return "Location";
        }

        if (matchedByAbbreviation) {
            return "Abbreviation";
        }

        return "None";
    }

    public BossTeam getBossTeam() {
        return bossTeam;
    }
}

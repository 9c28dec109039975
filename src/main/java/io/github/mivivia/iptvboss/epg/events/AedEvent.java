/*
 * Stored sports event with a key, an origin, provider and league identifiers, a start time as both
 * text and epoch, descriptive fields, home and away team data, and fields from regex matching.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedEvent(
        String eventKey,
        Origin origin,
        String providerUid,
        String providerEventId,
        String sportUid,
        String leagueUid,
        String startTime,
        long startTimeEpoch,
        String name,
        String shortName,
        String arena,
        String city,
        String state,
        String series,
        String summary,
        String americanLogo,
        String vsLogo,
        String homeTeam,
        String homeWinProb,
        String homeOdds,
        String awayTeam,
        String awayWinProb,
        String awayOdds,
        boolean regexExplicitDate,
        String regexLookupName) {

    public enum Origin {
        SPORTS_DATA,
        REGEX
    }

    /**
     * Projects the event onto BossEvent, passing providerUid as uid and providerEventId as id.
     * eventKey, origin, sportUid, startTimeEpoch and the regex fields are dropped.
     */
    public BossEvent toBossEvent() {
        return new BossEvent(
                providerUid,
                providerEventId,
                leagueUid,
                startTime,
                name,
                shortName,
                arena,
                city,
                state,
                series,
                summary,
                americanLogo,
                vsLogo,
                homeTeam,
                homeWinProb,
                homeOdds,
                awayTeam,
                awayWinProb,
                awayOdds);
    }
}

/*
 * Plain carrier for a sports event read from JSON: uid, id, league, start time text, names, venue,
 * logos, and home and away teams with win probability and odds, all as strings.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BossEvent(String   uid,
                        String   id,
                        String   leagueUid,
                        String   startTime,
                        String   name,
                        String   shortName,
                        String   arena,
                        String   city,
                        String   state,
                        String   series,
                        String   summary,
                        String   americanLogo,
                        String   vsLogo,
                        String   homeTeam,
                        String   homeWinProb,
                        String   homeOdds,
                        String   awayTeam,
                        String   awayWinProb,
                        String   awayOdds) {
}

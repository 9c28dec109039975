/*
 * Wraps a BossEvent with sport and timing fields; leagueUid returns null when no event is present.
 */
package io.github.mivivia.iptvboss.epg.events;

public record AedEventCandidateRow(BossEvent event, String sportUid, long startTimeEpoch, long firstSeenAt, long contentChangedAt) {

    public String leagueUid() {
        return event == null ? null : event.leagueUid();
    }
}

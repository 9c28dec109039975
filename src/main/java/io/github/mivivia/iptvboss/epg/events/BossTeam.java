/*
 * Team read from JSON with unknown fields ignored, carrying names, abbreviation, alternative
 * names, location, logo and record as strings; toString gives the display name.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BossTeam(String uid,
                       String leagueUid,
                       String displayName,
                       String name,
                       String nickname,
                       String abbreviation,
                       String altNames,
                       String location,
                       String boss_logo,
                       String record) {
    @Override
    public String toString() {
        return this.displayName;
    }
    /**
     * Equality and hashCode use uid only, so two teams with the same uid but different details are
     * equal, and a hash set keeps only one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BossTeam oo) {
            return this.uid.equals(oo.uid);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}

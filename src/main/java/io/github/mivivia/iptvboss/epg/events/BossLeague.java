/*
 * Reads one league from JSON through Jackson, with its teams and events, and names it by its
 * display name when one is set.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Jackson skips JSON properties that have no matching record component instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record BossLeague(String uid,
                         String sportUid,
                         String name,
                         String displayName,
                         String abbreviation,
                         String shortName,
                         List<BossTeam> teams,
                         List<BossEvent> events) {

    public String displayNameOrName() {
        // A null or blank display name falls back to name, which may itself be null.
        return displayName == null || displayName.isBlank() ? name : displayName;
    }

    @Override
    public String toString() {
        // Combo boxes and lists that render the record by toString show this name.
        return displayNameOrName();
    }
}

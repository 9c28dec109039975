/*
 * Sport with its leagues, read from JSON with unknown fields ignored; toString returns only the
 * name.
 */
package io.github.mivivia.iptvboss.epg.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BossSport(
        String uid,
        String name,
        List<BossLeague> leagues
) {
    @Override
    public String toString() {
        return name;
    }
}

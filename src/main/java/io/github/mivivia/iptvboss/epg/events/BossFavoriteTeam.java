/*
 * Favorite team that prints as its display name followed by its league in parentheses; identity
 * and hashCode rest on uid alone.
 */
package io.github.mivivia.iptvboss.epg.events;

public record BossFavoriteTeam(String uid, String leagueName, String displayName) {
    @Override
    public String toString() {
        return displayName + " (" + leagueName + ")";
    }

    @Override
    public boolean equals(Object o) {
        // A BossTeam with the same uid also counts as equal.
        if (o instanceof BossTeam oo) {
            return this.uid.equals(oo.uid());
        }
        if (o instanceof BossFavoriteTeam oo) {
            return this.uid.equals(oo.uid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}

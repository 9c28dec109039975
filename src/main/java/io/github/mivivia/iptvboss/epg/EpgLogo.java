/*
 * Immutable pair that links an EPG id to a logo string; the constructor takes the id first and the
 * logo second.
 */
package io.github.mivivia.iptvboss.epg;

public class EpgLogo {
    private final String logo;
    private final String epgId;

    public EpgLogo(String id, String logo) {
        this.epgId = id;
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public String getEpgId() {
        return epgId;
    }
}

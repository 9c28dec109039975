/*
 * Base for EPG channels, holding the output id, original id, names, source id and logo. equals and
 * hashCode use originalId alone, while compareTo orders by output id. The display string depends
 * on whether the channel's source, looked up through the global EPG manager, is the dummy source.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

public abstract class EpgChannel implements Serializable, Comparable<EpgChannel> {

    private String id;
    private String originalId;
    private ArrayList<String> names;
    private int sourceId;
    private String logo;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOutputId() {
        return this.id;
    }

    public ArrayList<String> getNames() {
        return this.names;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public EpgSource getSource() {
        // The source is looked up through the current EPG manager on every call and may be null,
        // which toString allows for.
        return IPTVBoss.getEpgManger().getSourceById(this.sourceId);
    }

    @Override
    public String toString() {
        EpgSource source = getSource();
        // A channel counts as dummy when its source's display name equals "dummy", ignoring case.
        if (source != null && source.getDisplayName() != null && source.getDisplayName().equalsIgnoreCase("dummy")) {
            return "(Dummy) " + this.id;
        } else {
            String name = this.names == null || this.names.isEmpty() ? "" : this.names.getFirst();
            return "(" + name + ") " + this.id;
        }
    }

    @Override
    public int compareTo(EpgChannel o) {
        // Natural order uses the output id, whereas EpgChannelComparator sorts by the toString
        // label.
        return this.getOutputId().compareTo(o.getOutputId());
    }

    /**
     * Joins the names with ':', so [A, B, C] gives "A:B:C" and an empty list gives "".
     */
    public String getStringNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < this.names.size(); i++) {
            if (i == 0) {
                names = new StringBuilder(this.names.get(i));
            } else {
                names.append(":").append(this.names.get(i));
            }
        }
        return names.toString();
    }

    public void setSourceId(int id) {
        sourceId = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNames(ArrayList<String> names) {
        // Sorts the caller's own list in place with Utils.sortByLength, so the list must be
        // non-null and mutable.
        this.names = names;
        names.sort(Utils.sortByLength);
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public static Comparator<EpgChannel> EpgChannelComparator = Comparator.comparing(EpgChannel::toString);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (getClass() != o.getClass()) {
            return false;
        } else {
            return Objects.equals(originalId, ((EpgChannel) o).originalId);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(originalId);
    }
}

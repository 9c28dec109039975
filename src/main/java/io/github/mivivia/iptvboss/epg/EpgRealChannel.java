/*
 * Serializable channel record that adds a last-sync string and a time offset to the inherited
 * channel data; the full constructor fills the inherited id, original id, names, source id and
 * logo through setters.
 */
package io.github.mivivia.iptvboss.epg;

import java.io.Serializable;
import java.util.ArrayList;

public class EpgRealChannel extends EpgChannel implements Serializable {
    private String lastSync;
    /**
     * Defaults to zero, so a channel built with the no-argument constructor has no shift until
     * setOffset is called.
     */
    private double offset = 0;

    public EpgRealChannel() {
    }

    public EpgRealChannel(String id, String originalId, ArrayList<String> names, int sourceId, String logo, String lastSync, double offset) {
        super();
        this.setId(id);
        this.setOriginalId(originalId);
        this.setNames(names);
        this.setSourceId(sourceId);
        this.setLogo(logo);
        this.lastSync = lastSync;
        this.offset = offset;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public String getLastSync() {
        return lastSync;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }
}

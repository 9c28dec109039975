/*
 * Holds the settings of a dummy EPG channel on top of what EpgChannel carries: the title,
 * description and category repeated in every entry, and the length of each entry.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.epg.enums.EpgDuration;

import java.io.Serializable;

/** A dummy EPG channel that repeats one title/description in fixed-length entries. */
public class EpgDummyChannel extends EpgChannel implements Serializable {
    private String title;
    private String description;
    private String category;
    /**
     * Defaults to MIN60, so a channel whose duration was never set still has an entry length;
     * setDuration stores whatever it is given, null included.
     */
    private EpgDuration duration = EpgDuration.MIN60;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public EpgDuration getDuration() {
        return duration;
    }

    public void setDuration(EpgDuration duration) {
        this.duration = duration;
    }
}

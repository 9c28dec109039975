/*
 * Carries one programme's fields as plain strings plus numeric start and stop timestamps, and its
 * compareTo lets lists of programmes be sorted by start time.
 */
package io.github.mivivia.iptvboss.epg;

/** One EPG programme as shown in the viewer and served by the XC player API. Title and description are Base64. */
public class Programme implements Comparable<Programme> {
    private long id;
    private String epg_id;
    private String channel_id;
    private String title;
    private String lang;
    /**
     * start, end and stop are separate fields set independently; no setter keeps them, or the
     * timestamps below, in step with one another.
     */
    private String start;
    private String end;
    private String stop;
    private String description;
    private String icon;
    /**
     * The two timestamps are the only fields compareTo reads; the start and stop strings are never
     * parsed, so they must be kept consistent with these by whoever fills them.
     */
    private long start_timestamp;
    private long stop_timestamp;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getEpg_id() { return epg_id; }
    public void setEpg_id(String epg_id) { this.epg_id = epg_id; }
    public String getChannel_id() { return channel_id; }
    public void setChannel_id(String channel_id) { this.channel_id = channel_id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    public String getStart() { return start; }
    public void setStart(String start) { this.start = start; }
    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }
    public String getStop() { return stop; }
    public void setStop(String stop) { this.stop = stop; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public long getStart_timestamp() { return start_timestamp; }
    public void setStart_timestamp(long start_timestamp) { this.start_timestamp = start_timestamp; }
    public long getStop_timestamp() { return stop_timestamp; }
    public void setStop_timestamp(long stop_timestamp) { this.stop_timestamp = stop_timestamp; }

    @Override
    public int compareTo(Programme other) {
        // Orders ascending by start_timestamp alone, so two programmes with the same
        // start_timestamp compare as equal even with different titles; a stable list sort keeps
        // both in their old relative order, but a sorted set would keep only one.
        return Long.compare(start_timestamp, other.start_timestamp);
    }
}

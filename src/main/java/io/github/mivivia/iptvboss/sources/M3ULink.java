/*
 * Plain holder for an M3U link string, tagged with the source id and user number it belongs to;
 * all fields start at 0 or null until their setters are called.
 */
package io.github.mivivia.iptvboss.sources;

public class M3ULink {
    private int sourceId;
    private int userNumber;
    private String link;

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}

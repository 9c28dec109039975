package io.github.mivivia.iptvboss.utils;

/** A channel-name prefix that is stripped from names (stored in the PREFIXES table). */
public class Prefix {
    private final int id;
    private String prefix;

    public Prefix(int id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}

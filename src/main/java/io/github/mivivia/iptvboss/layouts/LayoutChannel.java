/*
 * Holds one channel's placement in a layout: its source, group, position, numbering, enabled flag,
 * category and naming choice. Its natural ordering resolves each entry's display name through
 * LayoutChannelNameResolver, using the channel found by the global source manager. It can strip
 * bracketed tags from those names, then compares them in runs of text and digits, so "Ch 2" sorts
 * before "Ch 10". Equality and hashing use only id, so changing id while the object sits in a
 * hash-based collection breaks lookups there.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class LayoutChannel implements Serializable, Comparable<LayoutChannel> {

    /**
     * The only field with no setter; it is fixed at construction.
     */
    private final String channelKey;
    private int id;
    private int SourceId;
    private int layoutId;
    /**
     * Set to -1 by the constructor that takes no order argument.
     */
    private int order;
    /**
     * No constructor sets this, so it stays 0 until setChannelNumber is called.
     */
    private int channelNumber;
    private int customChannelNumber;
    private int groupId;
    private boolean enabled;
    private Category.Type type;
    private String categoryId;
    /**
     * Constructors and setNameMode replace null with NAMED_UNIVERSAL.
     */
    private LayoutChannelNameMode nameMode;
    private String customName;
    /**
     * No constructor sets this, so it starts false.
     */
    private boolean ignoreCustomPresentation;

    /**
     * Leaves order at -1, nameMode at NAMED_UNIVERSAL and customName null.
     */
    public LayoutChannel (int id, int layoutId, String channelKey, int SourceId, int groupId, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
        this.id = id;
        this.layoutId = layoutId;
        this.channelKey = channelKey;
        this.order = -1;
        this.SourceId = SourceId;
        this.groupId = groupId;
        this.enabled = enabled;
        this.customChannelNumber = customChannelNumber;
        this.categoryId = categoryId;
        this.type = type;
        this.nameMode = LayoutChannelNameMode.NAMED_UNIVERSAL;
    }

    public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupId, int order, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
        this.id = id;
        this.layoutId = layoutId;
        this.channelKey = channelKey;
        this.order = order;
        this.SourceId = SourceId;
        this.groupId = groupId;
        this.enabled = enabled;
        this.customChannelNumber = customChannelNumber;
        this.categoryId = categoryId;
        this.type = type;
        this.nameMode = LayoutChannelNameMode.NAMED_UNIVERSAL;
    }

    public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupId, int order, boolean enabled, int customChannelNumber, Category.Type type, String categoryId, LayoutChannelNameMode nameMode, String customName) {
        // Delegates so all shared fields are set in one place, then overrides the default name
        // mode and custom name.
        this(id, layoutId, channelKey, SourceId, groupId, order, enabled, customChannelNumber, type, categoryId);
        this.nameMode = nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
        this.customName = customName;
    }

    public void setCustomChannelNumber(int customChannelNumber) {
        this.customChannelNumber = customChannelNumber;
    }

    public int getCustomChannelNumber() {
        return this.customChannelNumber;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    /**
     * Returned as text, for example 7 gives "7", and "0" if never set.
     */
    public String getChannelNumber() {
        return channelNumber + "";
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public int getSourceId() {
        return SourceId;
    }

    public void setSourceId(int SourceId) { this.SourceId = SourceId; }

    public int getLayoutId() {
        return layoutId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(LayoutChannel o) {
        // Names depend on global state, so the same pair can order differently after sources or
        // settings change; an entry whose channel is not found resolves to "".
        String chan1Name = LayoutChannelNameResolver.resolve(this, IPTVBoss.getSourceManager().getChannel(this));
        String chan2Name = LayoutChannelNameResolver.resolve(o, IPTVBoss.getSourceManager().getChannel(o));
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
            chan1Name = getChannelNameWithoutPrefixSuffix(chan1Name);
            chan2Name = getChannelNameWithoutPrefixSuffix(chan2Name);
        }

        List<Object> parts1 = partsOf(chan1Name);
        List<Object> parts2 = partsOf(chan2Name);

        // Compares runs pairwise: "Ch 10" and "Ch 2" give ["Ch ", 10] and ["Ch ", 2]; the text
        // runs tie, then 10 against 2 returns 1.
        while (!parts1.isEmpty() && !parts2.isEmpty()) {
            Object part1 = parts1.remove(0);
            Object part2 = parts2.remove(0);

            int cmp;
            if (part1 instanceof Long && part2 instanceof Long) {
                cmp = Long.compare((Long)part1, (Long)part2);
            } else if (part1 instanceof String && part2 instanceof String) {
                // Upper-casing both sides makes text runs compare case-insensitively.
                cmp = ((String)part1).toUpperCase().compareTo(((String)part2).toUpperCase());
            } else {
                // At the same position a text run sorts before a number run.
                cmp = (part1 instanceof  String) ? -1 : 1;
            }

            if (cmp != 0) {
                return cmp;
            }
        }

        // When every shared run ties, the name with fewer runs sorts first, so "News" comes before
        // "News 2".
        return parts1.isEmpty() ? (parts2.isEmpty() ? 0 : -1) : 1;
    }

    /**
     * Splits into maximal runs of digits and non-digits, parsing digit runs as Long: "A12b" gives
     * ["A", 12, "b"], "" gives an empty list, and leading zeros vanish, so "007" becomes 7.
     */
    private List<Object> partsOf(String s) {
        List<Object> parts  = new LinkedList<>();

        int pos0 = 0;
        int pos = 0;
        boolean wasDigit = false;

        while (true) {
            // A run ends at the end of the string or where digit-ness flips.
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                // Add a part to collection
                if (pos > pos0) {
                    String part = s.substring(pos0, pos);
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }

                if (pos >= s.length()) {
                    break;
                }

                // Flipping even when nothing was added handles a name that starts with a digit:
                // for "5x", position 0 adds nothing but switches to digit mode.
                wasDigit = !wasDigit;
            }

            pos++;
        }

        return parts;
    }

    /**
     * Removes every {…}, (…) and […] group, matching each to its nearest closer, then trims: "{HD}
     * News (UK)" becomes "News"; an unclosed opener is left in place.
     */
    private static String getChannelNameWithoutPrefixSuffix(String channelname) {
        String updatedName = channelname;
        if (channelname.contains("{")) {
            updatedName = channelname.replaceAll("\\{.*?}","");
        }

        if (updatedName.contains("(")) {
            updatedName = updatedName.replaceAll("\\(.*?\\)", "");
        }

        if (updatedName.contains("[")) {
            updatedName = updatedName.replaceAll("\\[.*?]", "");
        }

        return updatedName.trim();
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object obj) {
        // If the object is compared with itself then return true
        if (obj == this) {
            return true;
        }

        /* Check if obj is a LayoutChannel or not
          "null instanceof [type]" also returns false */
        if (!(obj instanceof LayoutChannel)) {
            return false;
        }

        // Compare the data members and return accordingly
        LayoutChannel c = (LayoutChannel) obj;
        // Only id decides equality; the other fields are ignored.
        return this.getId() == c.getId();
    }

    @Override
    public int hashCode() {
        // Hashes the same single field equals uses, keeping the two consistent.
        return Integer.hashCode(this.getId());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Category.Type getType() {
        return type;
    }

    public void setType(Category.Type type) {
        this.type = type;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public LayoutChannelNameMode getNameMode() {
        return nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
    }

    public void setNameMode(LayoutChannelNameMode nameMode) {
        this.nameMode = nameMode == null ? LayoutChannelNameMode.NAMED_UNIVERSAL : nameMode;
    }

    public boolean isIgnoreCustomPresentation() {
        return ignoreCustomPresentation;
    }

    public void setIgnoreCustomPresentation(boolean ignoreCustomPresentation) {
        this.ignoreCustomPresentation = ignoreCustomPresentation;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Takes a boxed Integer, which is unboxed on assignment, so null throws NullPointerException.
     */
    public void setLayoutId(Integer layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public String toString() {
        // Gives "" when there is no source manager or the channel is not found, otherwise the
        // resolved display name.
        if (IPTVBoss.getSourceManager() == null) {
            return "";
        }
        Channel chan = IPTVBoss.getSourceManager().getChannel(this);

        if (chan == null) {
            return "";
        } else {
            return LayoutChannelNameResolver.resolve(this, chan);
        }
    }
}

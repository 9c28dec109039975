/*
 * Mutable holder for one configured M3U output tag (target, name, value). Every constructor and
 * setter replaces null with EXTINF_ATTRIBUTE or an empty string, so getters never return null.
 */
package io.github.mivivia.iptvboss.sources;

public class M3uOutputTag {
    private M3uOutputTagTarget target = M3uOutputTagTarget.EXTINF_ATTRIBUTE;
    private String name = "";
    private String value = "";

    public M3uOutputTag() {}

    public M3uOutputTag(M3uOutputTagTarget target, String name, String value) {
        this.target = target == null ? M3uOutputTagTarget.EXTINF_ATTRIBUTE : target;
        this.name = name == null ? "" : name;
        this.value = value == null ? "" : value;
    }

    /**
     * Copy constructor; a null source gives the default tag with EXTINF_ATTRIBUTE target and empty
     * name and value.
     */
    public M3uOutputTag(M3uOutputTag other) {
        this(other == null ? null : other.getTarget(), other == null ? "" : other.getName(), other == null ? "" : other.getValue());
    }

    public M3uOutputTagTarget getTarget() {
        return target;
    }

    public void setTarget(M3uOutputTagTarget target) {
        this.target = target == null ? M3uOutputTagTarget.EXTINF_ATTRIBUTE : target;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }
}

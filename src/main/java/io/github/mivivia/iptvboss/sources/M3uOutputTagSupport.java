/*
 * Merges global and layout-level output tags and splices them into M3U output. Tags targeting
 * EXTINF_ATTRIBUTE become name="value" attributes inserted before the title comma of an #EXTINF
 * line. URL_SUFFIX tags are appended to the stream URL. merge trims names and values, drops
 * unnamed tags and resolves a null target to EXTINF_ATTRIBUTE. Its result can therefore be passed
 * to both apply methods, each of which skips tags of the other target.
 */
package io.github.mivivia.iptvboss.sources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class M3uOutputTagSupport {
    private M3uOutputTagSupport() {
    }

    /**
     * Keys are target plus trimmed name, so a layout tag replaces a global tag with the same
     * target and name. The LinkedHashMap keeps the position where that key first appeared.
     * Example: global [A=1, B=2] and layout [A=9] give [A=9, B=2].
     */
    public static ArrayList<M3uOutputTag> merge(List<M3uOutputTag> globalTags, List<M3uOutputTag> layoutTags) {
        LinkedHashMap<String, M3uOutputTag> merged = new LinkedHashMap<>();
        addScopeTags(merged, globalTags);
        addScopeTags(merged, layoutTags);
        return new ArrayList<>(merged.values());
    }

    public static String applyExtinfAttributes(String extinfLine, List<M3uOutputTag> tags) {
        if (extinfLine == null || extinfLine.isEmpty()) {
            return extinfLine;
        }
        // The split point is the first comma right after a closing quote, so a comma inside a
        // quoted value is passed over unless it follows a quote. Only when there is no quote-comma
        // does it fall back to the first comma. For #EXTINF:-1 tvg-id="a,b",News the index lands
        // on the comma before News.
        int quoteComma = extinfLine.indexOf("\",");
        int commaIndex = quoteComma >= 0 ? quoteComma + 1 : extinfLine.indexOf(',');
        // With no comma there is no title separator, so the line is returned untouched.
        if (commaIndex < 0) {
            return extinfLine;
        }
        StringBuilder custom = new StringBuilder();
        for (M3uOutputTag tag : tags) {
            if (tag == null || tag.getTarget() != M3uOutputTagTarget.EXTINF_ATTRIBUTE) {
                continue;
            }
            String name = normalizeName(tag.getName());
            if (name.isEmpty()) {
                continue;
            }
            // Each attribute carries its own leading space, so the attributes join cleanly with
            // the text before the comma.
            custom.append(' ').append(name).append("=\"").append(normalizeValue(tag.getValue())).append('"');
        }
        if (custom.isEmpty()) {
            return extinfLine;
        }
        // Attributes go right before the comma: #EXTINF:-1,News with tag grp=x becomes #EXTINF:-1
        // grp="x",News.
        return extinfLine.substring(0, commaIndex) + custom + extinfLine.substring(commaIndex);
    }

    public static String applyUrlSuffixes(String url, List<M3uOutputTag> tags) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        StringBuilder suffix = new StringBuilder();
        for (M3uOutputTag tag : tags) {
            if (tag == null || tag.getTarget() != M3uOutputTagTarget.URL_SUFFIX) {
                continue;
            }
            String name = normalizeName(tag.getName());
            if (name.isEmpty()) {
                continue;
            }
            if (suffix.isEmpty()) {
                suffix.append(url.contains("|") ? '&' : '|');
            } else {
                suffix.append('&');
            }
            suffix.append(name).append('=').append(normalizeValue(tag.getValue()));
        }
        return suffix.isEmpty() ? url : url + suffix;
    }

    private static void addScopeTags(Map<String, M3uOutputTag> merged, List<M3uOutputTag> tags) {
        if (tags == null) {
            return;
        }
        for (M3uOutputTag tag : tags) {
            if (tag == null) {
                continue;
            }
            String name = normalizeName(tag.getName());
            if (name.isEmpty()) {
                continue;
            }
            // A tag with no target counts as an EXTINF attribute, both for its key and for the
            // stored copy.
            M3uOutputTagTarget target = tag.getTarget() == null
                    ? M3uOutputTagTarget.EXTINF_ATTRIBUTE
                    : tag.getTarget();
            String key = target.name() + ":" + name;
            // A new tag holding the trimmed name and value is stored, so the input tags themselves
            // are not changed here.
            merged.put(key, new M3uOutputTag(target, name, normalizeValue(tag.getValue())));
        }
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeValue(String value) {
        return value == null ? "" : value.trim();
    }
}

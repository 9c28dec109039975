/*
 * Returns the URL of a programme's first icon, preferring the trimmed src attribute over the
 * trimmed element text. It returns an empty string when the element, its icons or both values are
 * missing.
 */
package io.github.mivivia.iptvboss.epg;

import java.util.ArrayList;

final class EpgIconResolver {

    private EpgIconResolver() {
    }

    static String getProgrammeIcon(XMLElement element) {
        if (element == null) {
            return "";
        }

        ArrayList<XMLElement> icons = element.getS().get("icon");
        if (icons == null || icons.isEmpty() || icons.getFirst() == null) {
            return "";
        }

        XMLElement icon = icons.getFirst();
        String source = icon.getA().get("src");
        if (source != null && !source.isBlank()) {
            return source.trim();
        }

        String text = icon.getT();
        return text == null ? "" : text.trim();
    }
}

/*
 * Cleans a semicolon-separated list of date or time patterns, dropping empty entries and, for time
 * patterns, putting one space before the AM/PM letter.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.util.ArrayList;
import java.util.List;

public final class RegexAiFormatNormalizer {

    private RegexAiFormatNormalizer() {
    }

    public static String normalizeFormatList(String value, boolean normalizeTimeFormats) {
        if (value == null || value.isBlank()) {
            return "";
        }

        List<String> formats = new ArrayList<>();
        for (String part : value.split(";")) {
            String trimmedPart = part == null ? "" : part.trim();
            if (!trimmedPart.isEmpty()) {
                formats.add(normalizeTimeFormats ? normalizeTimeFormat(trimmedPart) : trimmedPart);
            }
        }
        return String.join(";", formats);
    }

    private static String normalizeTimeFormat(String value) {
        String normalized = value.trim().replaceAll("\\s+", " ");
        // Case-insensitively adds a space before a standalone a not already after a quote or
        // whitespace, so "h:mma" becomes "h:mm a" while "h:mm a" and a quoted 'a' stay as they
        // are.
        normalized = normalized.replaceAll("(?i)(?<!['\\s])a\\b", " a");
        // Collapses the double space the insert can leave and trims a leading space when the
        // pattern starts with a.
        return normalized.replaceAll("\\s+", " ").trim();
    }
}

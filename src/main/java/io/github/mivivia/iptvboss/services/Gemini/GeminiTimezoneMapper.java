/*
 * Turns the timezone text returned by the model into a zone id. Each North American abbreviation,
 * whether generic, standard or daylight, maps to one region id, and UTC and GMT both map to UTC.
 * Blank input, null and UNKNOWN give null. Any other value is returned trimmed and unchecked.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GeminiTimezoneMapper {
    /**
     * Keys are upper case. Generic, standard and daylight forms share one region id, so the zone
     * rules choose the offset for the date.
     */
    private static final Map<String, String> COMMON_TIMEZONE_MAPPINGS = new LinkedHashMap<>();

    static {
        COMMON_TIMEZONE_MAPPINGS.put("ET", "America/New_York");
        COMMON_TIMEZONE_MAPPINGS.put("EST", "America/New_York");
        COMMON_TIMEZONE_MAPPINGS.put("EDT", "America/New_York");
        COMMON_TIMEZONE_MAPPINGS.put("CT", "America/Chicago");
        COMMON_TIMEZONE_MAPPINGS.put("CST", "America/Chicago");
        COMMON_TIMEZONE_MAPPINGS.put("CDT", "America/Chicago");
        COMMON_TIMEZONE_MAPPINGS.put("MT", "America/Denver");
        COMMON_TIMEZONE_MAPPINGS.put("MST", "America/Denver");
        COMMON_TIMEZONE_MAPPINGS.put("MDT", "America/Denver");
        COMMON_TIMEZONE_MAPPINGS.put("PT", "America/Los_Angeles");
        COMMON_TIMEZONE_MAPPINGS.put("PST", "America/Los_Angeles");
        COMMON_TIMEZONE_MAPPINGS.put("PDT", "America/Los_Angeles");
        COMMON_TIMEZONE_MAPPINGS.put("AT", "America/Halifax");
        COMMON_TIMEZONE_MAPPINGS.put("AST", "America/Halifax");
        COMMON_TIMEZONE_MAPPINGS.put("ADT", "America/Halifax");
        COMMON_TIMEZONE_MAPPINGS.put("NT", "America/St_Johns");
        COMMON_TIMEZONE_MAPPINGS.put("NST", "America/St_Johns");
        COMMON_TIMEZONE_MAPPINGS.put("NDT", "America/St_Johns");
        COMMON_TIMEZONE_MAPPINGS.put("UTC", "UTC");
        COMMON_TIMEZONE_MAPPINGS.put("GMT", "UTC");
    }

    /**
     * Private, so the class is used only through its static method.
     */
    private GeminiTimezoneMapper() {
    }

    public static String mapToZoneId(String timezoneValue) {
        if (timezoneValue == null || timezoneValue.isBlank()) {
            return null;
        }

        String normalizedTimezone = timezoneValue.trim();
        // Locale.ROOT keeps case conversion independent of the default locale; for example, " est
        // " becomes "EST" and maps to America/New_York.
        String upperTimezone = normalizedTimezone.toUpperCase(Locale.ROOT);
        if ("UNKNOWN".equals(upperTimezone)) {
            return null;
        }
        if (COMMON_TIMEZONE_MAPPINGS.containsKey(upperTimezone)) {
            return COMMON_TIMEZONE_MAPPINGS.get(upperTimezone);
        }
        // Unmatched values keep their original case; for example, " Europe/London " comes back as
        // "Europe/London".
        return normalizedTimezone;
    }
}

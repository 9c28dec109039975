package io.github.mivivia.iptvboss.services.regexai;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves AI-returned timezone text to zone IDs. Generic, standard and daylight abbreviations all
 * map to one region, so the zone rules decide the offset, not the abbreviation. For example, "EDT"
 * in January still resolves with winter rules.
 */
public final class RegexAiTimezoneMapper {
    // Common timezone abbreviations to IANA zone IDs
    private static final Map<String, String> COMMON_TIMEZONE_MAPPINGS = new LinkedHashMap<>();

    static {
        // Eastern Time
        COMMON_TIMEZONE_MAPPINGS.put("ET", "America/New_York");
        COMMON_TIMEZONE_MAPPINGS.put("EST", "America/New_York");
        COMMON_TIMEZONE_MAPPINGS.put("EDT", "America/New_York");

        // Central Time
        COMMON_TIMEZONE_MAPPINGS.put("CT", "America/Chicago");
        COMMON_TIMEZONE_MAPPINGS.put("CST", "America/Chicago");
        COMMON_TIMEZONE_MAPPINGS.put("CDT", "America/Chicago");

        // Mountain Time
        COMMON_TIMEZONE_MAPPINGS.put("MT", "America/Denver");
        COMMON_TIMEZONE_MAPPINGS.put("MST", "America/Denver");
        COMMON_TIMEZONE_MAPPINGS.put("MDT", "America/Denver");

        // Pacific Time
        COMMON_TIMEZONE_MAPPINGS.put("PT", "America/Los_Angeles");
        COMMON_TIMEZONE_MAPPINGS.put("PST", "America/Los_Angeles");
        COMMON_TIMEZONE_MAPPINGS.put("PDT", "America/Los_Angeles");

        // Atlantic Time
        COMMON_TIMEZONE_MAPPINGS.put("AT", "America/Halifax");
        COMMON_TIMEZONE_MAPPINGS.put("AST", "America/Halifax");
        COMMON_TIMEZONE_MAPPINGS.put("ADT", "America/Halifax");

        // Newfoundland Time
        COMMON_TIMEZONE_MAPPINGS.put("NT", "America/St_Johns");
        COMMON_TIMEZONE_MAPPINGS.put("NST", "America/St_Johns");
        COMMON_TIMEZONE_MAPPINGS.put("NDT", "America/St_Johns");

        // UTC/GMT
        COMMON_TIMEZONE_MAPPINGS.put("UTC", "UTC");
        // GMT and UTC both resolve to "UTC".
        COMMON_TIMEZONE_MAPPINGS.put("GMT", "UTC");
    }

    private RegexAiTimezoneMapper() {
    }

    /**
     * Maps an AI-extracted timezone value to an IANA zone ID.
     * If the value is already an IANA zone ID, returns it unchanged.
     * If the value is a common abbreviation, maps it to the IANA zone ID.
     * If unmappable or "UNKNOWN", returns null.
     *
     * @param timezoneValue The timezone value from AI (could be abbreviation, IANA ID, or "Unknown")
     * @return IANA zone ID, or null if unmappable
     */
    public static String mapToZoneId(String timezoneValue) {
        if (timezoneValue == null || timezoneValue.isBlank()) {
            return null;
        }

        String normalized = timezoneValue.trim();
        // Locale.ROOT keeps the lookup independent of the default locale. The uppercase form is
        // used only for matching; unmapped values are returned in their original case.
        String upperCase = normalized.toUpperCase(Locale.ROOT);

        // Handle "Unknown" response
        if ("UNKNOWN".equals(upperCase)) {
            return null;
        }

        // Check common timezone abbreviations
        if (COMMON_TIMEZONE_MAPPINGS.containsKey(upperCase)) {
            return COMMON_TIMEZONE_MAPPINGS.get(upperCase);
        }

        // Assume it's already an IANA ID or complex timezone string
        return normalized;
    }
}

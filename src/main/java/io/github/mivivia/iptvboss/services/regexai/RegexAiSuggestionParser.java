/*
 * Turns a model's plain-text reply of key=value lines into a RegexAiSuggestion. parse first reads
 * each line, maps its key case-insensitively to a RegexAiField through FIELD_KEYS and stores the
 * value, normalizing format lists and timezones on the way. A second pass checks every field and
 * records a missing, empty-after-normalizing or uncompilable value in fieldErrors, then adds
 * summary messages. Bad input is never thrown; each problem comes back inside the returned
 * suggestion.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RegexAiSuggestionParser {
    /**
     * Every RegexAiField constant needs an entry here, because getFieldForKey calls
     * equalsIgnoreCase on the looked-up key without a null check.
     */
    private static final EnumMap<RegexAiField, String> FIELD_KEYS = new EnumMap<>(RegexAiField.class);

    static {
        FIELD_KEYS.put(RegexAiField.EVENT_NAME_REGEX, "eventNameRegex");
        FIELD_KEYS.put(RegexAiField.EVENT_DATE_REGEX, "eventDateRegex");
        FIELD_KEYS.put(RegexAiField.EVENT_TIME_REGEX, "eventTimeRegex");
        FIELD_KEYS.put(RegexAiField.EVENT_DATE_FORMATS, "eventDateFormats");
        FIELD_KEYS.put(RegexAiField.EVENT_TIME_FORMATS, "eventTimeFormats");
        FIELD_KEYS.put(RegexAiField.EVENT_TIMEZONE, "eventTimezone");
    }

    private RegexAiSuggestionParser() {
    }

    public static RegexAiSuggestion parse(String rawResponse) {
        EnumMap<RegexAiField, String> values = new EnumMap<>(RegexAiField.class);
        EnumMap<RegexAiField, String> fieldErrors = new EnumMap<>(RegexAiField.class);
        List<String> messages = new ArrayList<>();

        // A null or blank reply returns with empty values and fieldErrors, so only the message
        // marks the failure.
        if (rawResponse == null || rawResponse.isBlank()) {
            messages.add("AI provider returned no content.");
            return new RegexAiSuggestion(rawResponse, values, fieldErrors, messages);
        }

        // \R splits on any line break, so CRLF, LF and CR replies all parse the same way.
        for (String line : rawResponse.split("\\R")) {
            String trimmedLine = line == null ? "" : line.trim();
            if (trimmedLine.isEmpty()) {
                continue;
            }

            // Only the first '=' separates, so a value may itself contain '='; "eventNameRegex =
            // a=b" yields key "eventNameRegex" and value "a=b".
            int separatorIndex = trimmedLine.indexOf('=');
            if (separatorIndex < 0) {
                messages.add("Ignored non key/value line: " + trimmedLine);
                continue;
            }

            String key = trimmedLine.substring(0, separatorIndex).trim();
            String value = trimmedLine.substring(separatorIndex + 1).trim();
            RegexAiField field = getFieldForKey(key);
            if (field == null) {
                messages.add("Ignored unexpected key: " + key);
                continue;
            }

            if (isFormatField(field)) {
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                values.put(field, normalizeFormats(value, field == RegexAiField.EVENT_TIME_FORMATS));
            } else if (field == RegexAiField.EVENT_TIMEZONE) {
                values.put(field, normalizeTimezone(value));
            } else {
                values.put(field, value);
            }
        }

        // Any field not handled as a format list or timezone is validated by compiling it as a
        // regex.
        for (RegexAiField field : RegexAiField.values()) {
            String value = values.get(field);
            if (value == null || value.isBlank()) {
                fieldErrors.put(field, "Missing value.");
                continue;
            }
            if (isFormatField(field)) {
                // Normalizing again checks whether any usable format survived; the stored value is
                // left as it is.
                String normalizedFormats = normalizeFormats(value, field == RegexAiField.EVENT_TIME_FORMATS);
                if (normalizedFormats.isBlank()) {
                    fieldErrors.put(field, "No valid formats were returned.");
                }
                continue;
            }
            if (field == RegexAiField.EVENT_TIMEZONE) {
                String normalizedZoneId = normalizeTimezone(value);
                if (normalizedZoneId.isBlank()) {
                    fieldErrors.put(field, "No timezone was returned.");
                }
                continue;
            }
            try {
                Pattern.compile(value);
            } catch (PatternSyntaxException ex) {
                fieldErrors.put(field, "Invalid regex: " + ex.getDescription());
            }
        }

        // The first message fires only when every field failed; one usable field switches it to
        // the partial-failure message.
        if (fieldErrors.size() == RegexAiField.values().length) {
            messages.add("AI response did not contain any fully usable fields.");
        } else if (!fieldErrors.isEmpty()) {
            messages.add("Some AI fields could not be used automatically.");
        }

        return new RegexAiSuggestion(rawResponse, values, fieldErrors, messages);
    }

    private static RegexAiField getFieldForKey(String key) {
        for (RegexAiField field : RegexAiField.values()) {
            if (FIELD_KEYS.get(field).equalsIgnoreCase(key)) {
                return field;
            }
        }
        return null;
    }

    private static boolean isFormatField(RegexAiField field) {
        return field == RegexAiField.EVENT_DATE_FORMATS || field == RegexAiField.EVENT_TIME_FORMATS;
    }

    private static String normalizeFormats(String value, boolean normalizeTimeFormats) {
        return RegexAiFormatNormalizer.normalizeFormatList(value, normalizeTimeFormats);
    }

    private static String normalizeTimezone(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // For example, " et " becomes "ET"; mapping to a zone ID is not done here.
        return value.trim().toUpperCase();
    }
}

/*
 * Turns Gemini's plain-text reply into a GeminiRegexSuggestion in two passes. The first pass reads
 * key=value lines, maps keys to fields ignoring case, and normalizes format lists and the timezone
 * as it stores them. The second pass checks each of the six fields, recording an error for a
 * missing or blank value, a format list that normalizes to blank, a blank timezone or a regex that
 * fails to compile. Ignored lines, unknown keys and an overall summary go into the messages list.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import io.github.mivivia.iptvboss.services.regexai.RegexAiFormatNormalizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class GeminiRegexSuggestionParser {

  /**
   * Response keys expected from Gemini for each field, compared ignoring case.
   */
  private static final EnumMap<GeminiRegexField, String> FIELD_KEYS = new EnumMap<>(GeminiRegexField.class);

  static {
    FIELD_KEYS.put(GeminiRegexField.EVENT_NAME_REGEX, "eventNameRegex");
    FIELD_KEYS.put(GeminiRegexField.EVENT_DATE_REGEX, "eventDateRegex");
    FIELD_KEYS.put(GeminiRegexField.EVENT_TIME_REGEX, "eventTimeRegex");
    FIELD_KEYS.put(GeminiRegexField.EVENT_DATE_FORMATS, "eventDateFormats");
    FIELD_KEYS.put(GeminiRegexField.EVENT_TIME_FORMATS, "eventTimeFormats");
    FIELD_KEYS.put(GeminiRegexField.EVENT_TIMEZONE, "eventTimezone");
  }

  private GeminiRegexSuggestionParser() {
  }

  public static GeminiRegexSuggestion parse(String rawResponse) {
    EnumMap<GeminiRegexField, String> values = new EnumMap<>(GeminiRegexField.class);
    EnumMap<GeminiRegexField, String> fieldErrors = new EnumMap<>(GeminiRegexField.class);
    List<String> messages = new ArrayList<>();

    if (rawResponse == null || rawResponse.isBlank()) {
      messages.add("Gemini returned no content.");
      return new GeminiRegexSuggestion(rawResponse, values, fieldErrors, messages);
    }

    // Splits on any line-break sequence, so CRLF and LF replies parse alike.
    String[] lines = rawResponse.split("\\R");
    for (String line : lines) {
      String trimmedLine = line == null ? "" : line.trim();
      if (trimmedLine.isEmpty()) {
        continue;
      }
      // Only the first '=' separates key from value, so a regex containing '=' survives:
      // 'eventNameRegex = a=b' gives key 'eventNameRegex' and value 'a=b'.
      int separatorIndex = trimmedLine.indexOf('=');
      if (separatorIndex < 0) {
        messages.add("Ignored non key/value line: " + trimmedLine);
        continue;
      }
      String key = trimmedLine.substring(0, separatorIndex).trim();
      String value = trimmedLine.substring(separatorIndex + 1).trim();
      GeminiRegexField field = getFieldForKey(key);
      if (field == null) {
        messages.add("Ignored unexpected key: " + key);
        continue;
      }
      // A repeated key overwrites the earlier value, so the last line for a field wins.
      if (isFormatField(field)) {
        values.put(field, normalizeFormats(value, field == GeminiRegexField.EVENT_TIME_FORMATS));
      } else if (field == GeminiRegexField.EVENT_TIMEZONE) {
        values.put(field, normalizeTimezone(value));
      } else {
        values.put(field, value);
      }
    }

    for (GeminiRegexField field : GeminiRegexField.values()) {
      String value = values.get(field);
      if (value == null || value.isBlank()) {
        fieldErrors.put(field, "Missing value.");
        continue;
      }
      if (isFormatField(field)) {
        String normalizedFormats = normalizeFormats(value, field == GeminiRegexField.EVENT_TIME_FORMATS);
        if (normalizedFormats.isBlank()) {
          fieldErrors.put(field, "No valid formats were returned.");
        }
      } else if (field == GeminiRegexField.EVENT_TIMEZONE) {
        String normalizedTimezone = normalizeTimezone(value);
        if (normalizedTimezone.isBlank()) {
          fieldErrors.put(field, "No timezone was returned.");
        }
      } else {
        try {
          // Only syntax is checked; a pattern that compiles but matches nothing is still accepted.
          Pattern.compile(value);
        } catch (PatternSyntaxException e) {
          fieldErrors.put(field, "Invalid regex: " + e.getDescription());
        }
      }
    }

    // All six fields failing adds one summary message, some failing adds another, and none failing
    // adds nothing.
    if (fieldErrors.size() == GeminiRegexField.values().length) {
      messages.add("Gemini response did not contain any fully usable fields.");
    } else if (!fieldErrors.isEmpty()) {
      messages.add("Some Gemini fields could not be used automatically.");
    }

    return new GeminiRegexSuggestion(rawResponse, values, fieldErrors, messages);
  }

  private static GeminiRegexField getFieldForKey(String key) {
    for (GeminiRegexField field : GeminiRegexField.values()) {
      if (FIELD_KEYS.get(field).equalsIgnoreCase(key)) {
        return field;
      }
    }
    return null;
  }

  private static boolean isFormatField(GeminiRegexField field) {
    return field == GeminiRegexField.EVENT_DATE_FORMATS || field == GeminiRegexField.EVENT_TIME_FORMATS;
  }

  private static String normalizeFormats(String value, boolean normalizeTimeFormats) {
    return RegexAiFormatNormalizer.normalizeFormatList(value, normalizeTimeFormats);
  }

  private static String normalizeTimezone(String value) {
    if (value == null || value.isBlank()) {
      return "";
    }
    // Example: ' utc ' becomes 'UTC'.
    return value.trim().toUpperCase();
  }
}

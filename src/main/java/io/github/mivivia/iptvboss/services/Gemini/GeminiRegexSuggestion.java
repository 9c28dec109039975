/*
 * Immutable result of parsing a Gemini regex reply: the raw text, a value per field, per-field
 * error messages and general messages, all copied at construction. A field counts as usable only
 * when it has a non-blank value and no recorded error, and hasAnyValidField is true as soon as one
 * field is usable.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GeminiRegexSuggestion {
  private final String rawResponse;
  private final EnumMap<GeminiRegexField, String> values;
  private final EnumMap<GeminiRegexField, String> fieldErrors;
  private final List<String> messages;

  GeminiRegexSuggestion(String rawResponse,
                        EnumMap<GeminiRegexField, String> values,
                        EnumMap<GeminiRegexField, String> fieldErrors,
                        List<String> messages) {
    // Null raw text is stored as an empty string so getRawResponse does not return null.
    this.rawResponse = rawResponse == null ? "" : rawResponse;
    this.values = new EnumMap<>(values);
    this.fieldErrors = new EnumMap<>(fieldErrors);
    this.messages = List.copyOf(messages);
  }

  public String getRawResponse() {
    return rawResponse;
  }

  public String getValue(GeminiRegexField field) {
    // Absent fields read as an empty string, which isFieldValid treats as invalid.
    return values.getOrDefault(field, "");
  }

  public Map<GeminiRegexField, String> getValues() {
    return Collections.unmodifiableMap(values);
  }

  public boolean isFieldValid(GeminiRegexField field) {
    String value = getValue(field);
    return value != null && !value.isBlank() && !fieldErrors.containsKey(field);
  }

  public String getFieldError(GeminiRegexField field) {
    return fieldErrors.get(field);
  }

  public Map<GeminiRegexField, String> getFieldErrors() {
    return Collections.unmodifiableMap(fieldErrors);
  }

  public List<String> getMessages() {
    return messages;
  }

  public boolean hasAnyValidField() {
    for (GeminiRegexField field : GeminiRegexField.values()) {
      if (isFieldValid(field)) {
        return true;
      }
    }
    return false;
  }
}

/*
 * Holds the outcome of one AI suggestion: the raw reply, a value per field, per-field error
 * messages and general messages. A field is valid only when it has a non-blank value and no
 * recorded error, and hasAnyValidField checks all six fields in turn.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class RegexAiSuggestion {

    private final String rawResponse;
    private final EnumMap<RegexAiField, String> values;
    private final EnumMap<RegexAiField, String> fieldErrors;
    private final List<String> messages;

    /**
     * Package-private, so suggestions are built inside this package; the maps and message list are
     * copied, so later changes by the caller do not show through, and a null map or list, or a
     * null message, throws.
     */
    RegexAiSuggestion(String rawResponse,
                      EnumMap<RegexAiField, String> values,
                      EnumMap<RegexAiField, String> fieldErrors,
                      List<String> messages) {
        this.rawResponse = rawResponse == null ? "" : rawResponse;
        this.values = new EnumMap<>(values);
        this.fieldErrors = new EnumMap<>(fieldErrors);
        this.messages = List.copyOf(messages);
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public String getValue(RegexAiField field) {
        return values.getOrDefault(field, "");
    }

    public Map<RegexAiField, String> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public boolean isFieldValid(RegexAiField field) {
        String value = getValue(field);
        // getOrDefault still returns null when null was stored for the field, hence the null check
        // before isBlank.
        return value != null && !value.isBlank() && !fieldErrors.containsKey(field);
    }

    public String getFieldError(RegexAiField field) {
        return fieldErrors.get(field);
    }

    public Map<RegexAiField, String> getFieldErrors() {
        return Collections.unmodifiableMap(fieldErrors);
    }

    public List<String> getMessages() {
        // Already unmodifiable from List.copyOf, so it is returned without wrapping.
        return messages;
    }

    public boolean hasAnyValidField() {
        for (RegexAiField field : RegexAiField.values()) {
            if (isFieldValid(field)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Names the six fields an AI suggestion fills, each with a label for display; RegexAiSuggestion
 * keys its values and errors by these constants.
 */
package io.github.mivivia.iptvboss.services.regexai;

public enum RegexAiField {
    EVENT_NAME_REGEX("Title Regex"),
    EVENT_DATE_REGEX("Date Regex"),
    EVENT_TIME_REGEX("Time Regex"),
    EVENT_DATE_FORMATS("Date Formats"),
    EVENT_TIME_FORMATS("Time Formats"),
    EVENT_TIMEZONE("Source Timezone");

    private final String displayName;

    RegexAiField(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}

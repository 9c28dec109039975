/*
 * Lists the supported AI backends with their display names, which toString returns for lists in
 * the interface.
 */
package io.github.mivivia.iptvboss.services.regexai;

public enum RegexAiProviderType {
    GEMINI("Gemini"),
    OPENROUTER("OpenRouter");

    private final String displayName;

    RegexAiProviderType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches the constant name or the display name ignoring case, so "openrouter" and
     * "OpenRouter" both give OPENROUTER; null, blank or unknown text gives GEMINI.
     */
    public static RegexAiProviderType fromValue(String value) {
        if (value == null || value.isBlank()) {
            return GEMINI;
        }
        for (RegexAiProviderType providerType : values()) {
            if (providerType.name().equalsIgnoreCase(value) || providerType.displayName.equalsIgnoreCase(value)) {
                return providerType;
            }
        }
        return GEMINI;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

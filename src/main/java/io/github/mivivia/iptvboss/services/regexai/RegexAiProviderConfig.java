package io.github.mivivia.iptvboss.services.regexai;

/**
 * The AI provider, API key and model a regex suggestion request uses.
 */
public record RegexAiProviderConfig(RegexAiProviderType providerType, String apiKey, String model) {

    public RegexAiProviderConfig {
        providerType = providerType == null ? RegexAiProviderType.GEMINI : providerType;
        apiKey = apiKey == null ? "" : apiKey.trim();
        model = model == null ? "" : model.trim();
    }

    public boolean isConfigured() {
        return !apiKey.isEmpty();
    }
}

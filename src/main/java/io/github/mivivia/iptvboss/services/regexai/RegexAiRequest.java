/*
 * Carries the channel names and provider settings for one suggestion call and builds the prompt
 * from those names.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.util.ArrayList;
import java.util.List;

public record RegexAiRequest(List<String> channelNames, RegexAiProviderConfig config) {

    public RegexAiRequest {
        // List.copyOf makes an unmodifiable copy and throws on a null element, so a list passed in
        // must be free of nulls.
        channelNames = channelNames == null ? List.of() : List.copyOf(channelNames);
        // A missing config becomes Gemini with an empty key and model.
        config = config == null ? new RegexAiProviderConfig(RegexAiProviderType.GEMINI, "", "") : config;
    }

    public String prompt() {
        return RegexAiPromptFactory.buildPrompt(channelNames);
    }

    /**
     * Returns a new mutable list of the trimmed, non-empty names, leaving the stored list
     * unchanged.
     */
    public List<String> sanitizedChannelNames() {
        List<String> sanitizedNames = new ArrayList<>();
        for (String channelName : channelNames) {
            if (channelName == null) {
                continue;
            }
            String trimmed = channelName.trim();
            if (!trimmed.isEmpty()) {
                sanitizedNames.add(trimmed);
            }
        }
        return sanitizedNames;
    }
}

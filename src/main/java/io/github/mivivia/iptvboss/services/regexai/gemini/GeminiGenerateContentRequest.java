/*
 * Request body for a Gemini generateContent call, holding one content entry with one text part
 * built from a single prompt string.
 */
package io.github.mivivia.iptvboss.services.regexai.gemini;

import java.util.List;

public record GeminiGenerateContentRequest(List<Content> contents) {
    public GeminiGenerateContentRequest(String text) {
        // Wraps the prompt as contents[0].parts[0].text.
        this(List.of(new Content(List.of(new Content.Part(text)))));
    }

    public record Content(List<Part> parts) {
        public record Part(String text) {
        }
    }
}

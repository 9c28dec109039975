/*
 * Mirrors only the path of the reply that GeminiRequest reads: candidates, each holding content
 * made of parts that carry text. Unknown JSON fields are ignored at every level.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GeminiResponse(List<Candidate> candidates) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Candidate(Content content) {

        @JsonIgnoreProperties(ignoreUnknown = true)
        public record Content(List<Part> parts) {

            @JsonIgnoreProperties(ignoreUnknown = true)
            public record Part(String text) { }
        }
    }
}

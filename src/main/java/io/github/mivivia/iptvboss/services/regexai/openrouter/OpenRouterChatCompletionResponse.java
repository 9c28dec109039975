/*
 * Maps a chat completion reply down to choices[].message.content; ignoreUnknown on each record
 * lets Jackson skip every other field in the reply.
 */
package io.github.mivivia.iptvboss.services.regexai.openrouter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OpenRouterChatCompletionResponse(List<Choice> choices) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Choice(Message message) {
        @JsonIgnoreProperties(ignoreUnknown = true)
        public record Message(String content) {
        }
    }
}

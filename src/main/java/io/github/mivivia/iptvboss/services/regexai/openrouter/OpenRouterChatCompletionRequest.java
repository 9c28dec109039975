/*
 * JSON body for a chat completion call; the two-argument constructor sends the prompt as a single
 * user message with streaming off.
 */
package io.github.mivivia.iptvboss.services.regexai.openrouter;

import java.util.List;

public record OpenRouterChatCompletionRequest(String model, List<Message> messages, boolean stream) {
    public OpenRouterChatCompletionRequest(String model, String prompt) {
        this(model, List.of(new Message("user", prompt)), false);
    }

    public record Message(String role, String content) {
    }
}

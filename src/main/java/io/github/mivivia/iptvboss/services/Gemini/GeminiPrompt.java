/*
 * Request body for Gemini: a list of contents, each a list of text parts; the String constructor
 * builds one content holding one part.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import java.util.List;

public record GeminiPrompt(List<Content> contents) {

  public GeminiPrompt(String promptString) {
    this(List.of(new Content(List.of(new Content.Part(promptString)))));
  }

  public record Content(List<Content.Part> parts) {

    public record Part(String text) {}
  }
}

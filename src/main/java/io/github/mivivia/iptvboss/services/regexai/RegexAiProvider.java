/*
 * Contract for one AI backend: it reports its type and name, turns a request into a suggestion,
 * and offers default models that listModels returns unless overridden.
 */
package io.github.mivivia.iptvboss.services.regexai;

import java.io.IOException;
import java.util.List;

public interface RegexAiProvider {

    RegexAiProviderType getType();

    String getDisplayName();

    RegexAiSuggestion suggest(RegexAiRequest request) throws IOException;

    List<RegexAiModelOption> getDefaultModels();

    default List<RegexAiModelOption> listModels(RegexAiProviderConfig config) throws IOException {
        return getDefaultModels();
    }
}

/*
 * Jackson target for one page of the Gemini model list; nextPageToken is blank or absent on the
 * last page, and unknown properties are ignored.
 */
package io.github.mivivia.iptvboss.services.regexai.gemini;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record GeminiModelsResponse(List<Model> models, String nextPageToken) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Model(String name, String baseModelId, String displayName, List<String> supportedGenerationMethods) {
    }
}

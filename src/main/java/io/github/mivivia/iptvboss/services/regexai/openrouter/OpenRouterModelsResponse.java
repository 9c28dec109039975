/*
 * Maps the model list reply: each entry's id, name, output modalities and pricing. Prices stay
 * strings and are parsed later by the provider, and the output_modalities component name matches
 * the JSON key directly.
 */
package io.github.mivivia.iptvboss.services.regexai.openrouter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OpenRouterModelsResponse(List<Model> data) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Model(String id, String name, Architecture architecture, Pricing pricing) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Architecture(List<String> output_modalities) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Pricing(String prompt, String completion, String request, String image) {
    }
}

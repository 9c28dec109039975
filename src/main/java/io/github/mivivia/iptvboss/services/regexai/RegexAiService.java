/*
 * Entry point for AI regex suggestions. It keeps one provider per type and reads each provider's
 * key and model from the app config. Before a call, it checks that the config is set up and that a
 * channel name is left after trimming, then hands a RegexAiRequest to the chosen provider. A null
 * or unregistered provider type resolves to Gemini, and a null config falls back to the active
 * config or to Gemini defaults. Problems are raised as IOExceptions with messages written for the
 * user.
 */
package io.github.mivivia.iptvboss.services.regexai;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.regexai.gemini.GeminiRegexAiProvider;
import io.github.mivivia.iptvboss.services.regexai.openrouter.OpenRouterRegexAiProvider;
import io.github.mivivia.iptvboss.utils.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class RegexAiService {

    /**
     * Keyed by provider type; registering a second provider for the same type replaces the first.
     */
    private final EnumMap<RegexAiProviderType, RegexAiProvider> providers = new EnumMap<>(RegexAiProviderType.class);

    public RegexAiService() {
        registerProvider(new GeminiRegexAiProvider());
        registerProvider(new OpenRouterRegexAiProvider());
    }

    public RegexAiSuggestion getRegexSuggestion(List<String> channelNames) throws IOException {
        return getRegexSuggestion(channelNames, getActiveConfig());
    }

    public RegexAiSuggestion getRegexSuggestion(List<String> channelNames, RegexAiProviderConfig config) throws IOException {
        RegexAiProviderConfig resolvedConfig = config == null ? getActiveConfig() : config;
        // Both checks run before any provider call, so a missing key or an empty selection fails
        // at once with a readable message; what counts as configured is decided by
        // RegexAiProviderConfig.
        if (!resolvedConfig.isConfigured()) {
            throw new IOException(getProviderDisplayName(resolvedConfig.providerType()) + " API key is not configured in Settings.");
        }

        // Trimming first means a list of only blank names counts as empty; for example [" ESPN 1
        // ", "", null] becomes ["ESPN 1"].
        List<String> sanitizedChannelNames = sanitizeChannelNames(channelNames);
        if (sanitizedChannelNames.isEmpty()) {
            throw new IOException("Select one or more channels first.");
        }

        return getProvider(resolvedConfig.providerType()).suggest(new RegexAiRequest(sanitizedChannelNames, resolvedConfig));
    }

    public RegexAiProviderConfig getActiveConfig() {
        Config config = IPTVBoss.getConfig();
        // Without a loaded config the active provider is Gemini with an empty key and model.
        if (config == null) {
            return new RegexAiProviderConfig(RegexAiProviderType.GEMINI, "", "");
        }
        return getConfigForProvider(config.getRegexAiProviderType());
    }

    public RegexAiProviderConfig getConfigForProvider(RegexAiProviderType providerType) {
        Config config = IPTVBoss.getConfig();
        if (config == null) {
            // This branch keeps the requested type even when it is null, unlike the branch below,
            // which turns null into Gemini.
            return new RegexAiProviderConfig(providerType, "", "");
        }
        RegexAiProviderType resolvedProvider = providerType == null ? RegexAiProviderType.GEMINI : providerType;
        // The switch has no default and covers every enum constant, so a new provider type will
        // not compile until it gets a case here.
        return switch (resolvedProvider) {
            case GEMINI -> new RegexAiProviderConfig(
                RegexAiProviderType.GEMINI,
                config.getGeminiApiKey(),
                config.getGeminiModel()
            );
            case OPENROUTER -> new RegexAiProviderConfig(
                RegexAiProviderType.OPENROUTER,
                config.getOpenRouterApiKey(),
                config.getOpenRouterModel()
            );
        };
    }

    public List<RegexAiModelOption> getModelOptions(RegexAiProviderType providerType) throws IOException {
        return getProvider(providerType).listModels(getConfigForProvider(providerType));
    }

    public List<RegexAiModelOption> getModelOptions(RegexAiProviderConfig config) throws IOException {
        if (config == null) {
            // A null config returns Gemini's built-in list without calling listModels.
            return getProvider(RegexAiProviderType.GEMINI).getDefaultModels();
        }
        return getProvider(config.providerType()).listModels(config);
    }

    public List<RegexAiModelOption> getDefaultModelOptions(RegexAiProviderType providerType) {
        return getProvider(providerType).getDefaultModels();
    }

    public String getProviderDisplayName(RegexAiProviderType providerType) {
        return getProvider(providerType).getDisplayName();
    }

    private void registerProvider(RegexAiProvider provider) {
        providers.put(provider.getType(), provider);
    }

    private RegexAiProvider getProvider(RegexAiProviderType providerType) {
        // Falls back to Gemini when the type is null or has no registered provider.
        RegexAiProvider resolvedProvider = providers.get(providerType == null ? RegexAiProviderType.GEMINI : providerType);
        return resolvedProvider == null ? providers.get(RegexAiProviderType.GEMINI) : resolvedProvider;
    }

    /**
     * Applies the same rule as RegexAiRequest.sanitizedChannelNames, but before the request is
     * built, so the emptiness check sees the cleaned list.
     */
    private List<String> sanitizeChannelNames(List<String> channelNames) {
        List<String> sanitizedNames = new ArrayList<>();
        if (channelNames == null) {
            return sanitizedNames;
        }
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

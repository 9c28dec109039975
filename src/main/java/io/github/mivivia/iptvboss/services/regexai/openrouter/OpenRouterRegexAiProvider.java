/*
 * Implements the regex suggestion provider against the OpenRouter HTTP API. suggest waits for a
 * rate-limit token, posts the prompt as a chat completion and retries throttling and server errors
 * with backoff. It then passes the first choice's text to RegexAiSuggestionParser. listModels
 * fetches the model catalogue, keeps each text-capable model once and marks free ones. It falls
 * back to getDefaultModels when there is no key or nothing usable comes back. The scheduler, rate
 * limiter and HTTP facade are created once per instance and shared by all its calls.
 */
package io.github.mivivia.iptvboss.services.regexai.openrouter;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.services.regexai.RegexAiModelOption;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProvider;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderConfig;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderType;
import io.github.mivivia.iptvboss.services.regexai.RegexAiRequest;
import io.github.mivivia.iptvboss.services.regexai.RegexAiSuggestion;
import io.github.mivivia.iptvboss.services.regexai.RegexAiSuggestionParser;
import io.github.mivivia.iptvboss.services.regexai.http.ApacheHttpClientFacade;
import io.github.mivivia.iptvboss.services.regexai.http.HttpClientConfig;
import io.github.mivivia.iptvboss.services.regexai.http.HttpStatusException;
import io.github.mivivia.iptvboss.services.regexai.http.TokenBucketRateLimiter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class OpenRouterRegexAiProvider implements RegexAiProvider {
    /**
     * Attempts include the first call, so at most four retries follow it.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final long INITIAL_BACKOFF_MILLIS = 500L;
    private static final long MAX_BACKOFF_MILLIS = 8_000L;
    // -Diptvboss.openrouter.baseUrl points the provider at another host (e.g. the local stand-in in stubs/).
    private static final String BASE_URL_PROPERTY = "iptvboss.openrouter.baseUrl";

    private final ScheduledExecutorService scheduler;
    private final TokenBucketRateLimiter rateLimiter;
    private final ApacheHttpClientFacade httpClientFacade;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public OpenRouterRegexAiProvider() {
        // Uses at least two threads, or half the processors if that is more. The scheduler runs
        // both the token refill task and the waits of blocked acquires.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.scheduler = Executors.newScheduledThreadPool(threads, r -> {
            Thread thread = new Thread(r);
            thread.setName("RegexAiOpenRouter-" + thread.getName());
            // Daemon threads keep the scheduler from holding the JVM open at exit.
            thread.setDaemon(true);
            return thread;
        });
        // Ten requests may go out at once, after which one token returns every six seconds, about
        // ten per minute.
        this.rateLimiter = new TokenBucketRateLimiter(10, 6_000, scheduler);
        this.httpClientFacade = new ApacheHttpClientFacade(
                new HttpClientConfig(5_000, 10_000, 64, true,
                        "Mozilla/5.0 (X11; Linux i686; rv:142.0) Gecko/20100101 Firefox/142.0")
        );
    }

    @Override
    public RegexAiProviderType getType() {
        return RegexAiProviderType.OPENROUTER;
    }

    @Override
    public String getDisplayName() {
        return "OpenRouter";
    }

    @Override
    public RegexAiSuggestion suggest(RegexAiRequest request) throws IOException {
        // A missing request and an unconfigured provider both give the same IOException.
        if (request == null || !request.config().isConfigured()) {
            throw new IOException("OpenRouter API key is not configured.");
        }

        // join blocks the calling thread until a token is available.
        rateLimiter.acquire().join();

        OpenRouterChatCompletionRequest body = new OpenRouterChatCompletionRequest(
                resolveModel(request.config().model()),
                request.prompt()
        );
        String responseBody = callOpenRouter(request.config().apiKey(), body);
        OpenRouterChatCompletionResponse response = objectMapper.readValue(
                responseBody,
                OpenRouterChatCompletionResponse.class
        );

        // An empty string reaches the parser when the reply has no usable choice.
        return RegexAiSuggestionParser.parse(extractResponseText(response));
    }

    @Override
    public List<RegexAiModelOption> getDefaultModels() {
        return List.of(
                new RegexAiModelOption("openrouter/free", "openrouter/free [Free]", true),
                new RegexAiModelOption("deepseek/deepseek-r1:free", "deepseek/deepseek-r1:free [Free]", true),
                new RegexAiModelOption(
                        "meta-llama/llama-3.2-3b-instruct:free",
                        "meta-llama/llama-3.2-3b-instruct:free [Free]",
                        true
                )
        );
    }

    @Override
    public List<RegexAiModelOption> listModels(RegexAiProviderConfig config) throws IOException {
        // Without a usable key the built-in list is returned and no request is made.
        if (config == null || !config.isConfigured()) {
            return getDefaultModels();
        }

        // The base URL is read from the system property on each call and defaults to the public
        // host.
        String responseBody = httpClientFacade.get(
                System.getProperty(BASE_URL_PROPERTY, "https://openrouter.ai") + "/api/v1/models",
                Map.of(
                        "Authorization", "Bearer " + config.apiKey(),
                        "Accept", "application/json"
                )
        );

        OpenRouterModelsResponse response = objectMapper.readValue(responseBody, OpenRouterModelsResponse.class);
        if (response.data() == null || response.data().isEmpty()) {
            return getDefaultModels();
        }

        List<RegexAiModelOption> modelOptions = new ArrayList<>();
        for (OpenRouterModelsResponse.Model model : response.data()) {
            // Entries without an id or without text output are skipped. Ids are trimmed and
            // compared ignoring case, so of "A/x" and "a/x" the first one listed is kept.
            if (model == null || model.id() == null || model.id().isBlank()) {
                continue;
            }
            if (!supportsTextOutput(model)) {
                continue;
            }
            String modelId = model.id().trim();
            if (modelOptions.stream().anyMatch(option -> modelId.equalsIgnoreCase(option.id()))) {
                continue;
            }
            // Free models show the id with a [Free] tag. Others show "name (id)", or just the id
            // when the name is blank; for example, id "a/b" named "B" becomes "B (a/b)".
            boolean free = isFreeModel(model);
            String displayName = free
                    ? modelId + " [Free]"
                    : (model.name() == null || model.name().isBlank() ? modelId : model.name() + " (" + modelId + ")");
            modelOptions.add(new RegexAiModelOption(modelId, displayName, free));
        }

        // If filtering removed every entry, the defaults are returned instead of an empty list.
        if (modelOptions.isEmpty()) {
            return getDefaultModels();
        }

        modelOptions.sort(Comparator.comparing(RegexAiModelOption::id, String.CASE_INSENSITIVE_ORDER));
        return modelOptions;
    }

    private String callOpenRouter(String apiKey, OpenRouterChatCompletionRequest request) throws IOException {
        // The request is serialized once, and the same body is reused by every attempt.
        String body = objectMapper.writeValueAsString(request);
        Map<String, String> headers = Map.of(
                "Authorization", "Bearer " + apiKey,
                "Content-Type", "application/json",
                "Accept", "application/json"
        );

        int attempt = 1;
        // Only 429 and 5xx statuses are retried, with waits of 500, 1000, 2000 and then 4000 ms
        // between the five attempts. Any other status, a failure on the last attempt and
        // IOExceptions that are not status errors propagate at once.
        while (attempt <= MAX_ATTEMPTS) {
            try {
                return httpClientFacade.postJson(System.getProperty(BASE_URL_PROPERTY, "https://openrouter.ai") + "/api/v1/chat/completions", body, headers);
            } catch (HttpStatusException e) {
                if ((e.getStatusCode() == 429 || e.getStatusCode() >= 500) && attempt < MAX_ATTEMPTS) {
                    sleep(backoffMillis(attempt));
                    attempt++;
                    continue;
                }
                throw e;
            }
        }

        throw new IOException("Failed to call OpenRouter after retries.");
    }

    private String extractResponseText(OpenRouterChatCompletionResponse response) {
        // Only the first choice is read. A missing choice, message or content gives an empty
        // string; otherwise the content is returned trimmed.
        if (response == null || response.choices() == null || response.choices().isEmpty()) {
            return "";
        }
        OpenRouterChatCompletionResponse.Choice choice = response.choices().getFirst();
        if (choice == null || choice.message() == null || choice.message().content() == null) {
            return "";
        }
        return choice.message().content().trim();
    }

    private String resolveModel(String configuredModel) {
        // A null or blank model setting falls back to a fixed default model id; otherwise the
        // trimmed setting is used.
        return configuredModel == null || configuredModel.isBlank()
                ? "google/gemini-2.5-flash"
                : configuredModel.trim();
    }

    private boolean supportsTextOutput(OpenRouterModelsResponse.Model model) {
        // A model with no architecture, or with an absent or empty modality list, is assumed to
        // produce text. Otherwise one modality must equal "text" ignoring case, so ["image"] is
        // dropped and ["text","image"] is kept.
        if (model.architecture() == null || model.architecture().output_modalities() == null) {
            return true;
        }
        if (model.architecture().output_modalities().isEmpty()) {
            return true;
        }
        return model.architecture().output_modalities().stream()
                .anyMatch(modality -> "text".equalsIgnoreCase(modality));
    }

    private boolean isFreeModel(OpenRouterModelsResponse.Model model) {
        if (model == null || model.id() == null) {
            return false;
        }
        // The id check ignores case, so "x/y:FREE" counts as free. Other models are free only if
        // all four prices are zero, and a missing pricing block means not free.
        String modelId = model.id().trim().toLowerCase();
        if ("openrouter/free".equals(modelId) || modelId.endsWith(":free")) {
            return true;
        }
        if (model.pricing() == null) {
            return false;
        }
        return isZeroPrice(model.pricing().prompt())
                && isZeroPrice(model.pricing().completion())
                && isZeroPrice(model.pricing().request())
                && isZeroPrice(model.pricing().image());
    }

    private boolean isZeroPrice(String value) {
        // Absent or blank prices count as zero, "0" and "0.0" parse to zero, and text that is not
        // a number counts as paid. Example: prompt "0" with completion "0.000001" makes the model
        // paid.
        if (value == null || value.isBlank()) {
            return true;
        }
        try {
            return Double.parseDouble(value.trim()) == 0d;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private long backoffMillis(int attempt) {
        // The wait doubles from 500 ms: attempt 1 waits 500 and attempt 4 waits 4000. The 8000 cap
        // is not reached while MAX_ATTEMPTS is 5, because the last attempt never sleeps.
        return Math.min(INITIAL_BACKOFF_MILLIS * (1L << (attempt - 1)), MAX_BACKOFF_MILLIS);
    }

    private void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during OpenRouter retry backoff", e);
        }
    }
}

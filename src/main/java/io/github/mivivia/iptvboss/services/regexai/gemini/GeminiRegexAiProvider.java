/*
 * Gemini implementation of RegexAiProvider, sending prompts over HTTP and listing available
 * models. suggest waits on a token-bucket rate limiter, posts the prompt to the generateContent
 * endpoint through callGemini, which retries 429 and 5xx responses with exponential backoff, then
 * passes the first candidate's first text part to RegexAiSuggestionParser. listModels follows
 * nextPageToken across pages, keeps models that support generateContent, drops duplicate ids and
 * sorts them, and falls back to a fixed default list when there is no API key or no usable model.
 * The rate limiter and HTTP facade are created once per instance, and one scheduler thread pool
 * backs the limiter.
 */
package io.github.mivivia.iptvboss.services.regexai.gemini;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GeminiRegexAiProvider implements RegexAiProvider {
    /**
     * callGemini makes at most this many POSTs; the last failure is rethrown.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Waits double from this value after each failed attempt and are capped by MAX_BACKOFF_MILLIS.
     */
    private static final long INITIAL_BACKOFF_MILLIS = 500L;
    private static final long MAX_BACKOFF_MILLIS = 8000L;
    // -Diptvboss.gemini.baseUrl points the provider at another host (e.g. the local stand-in in stubs/).
    private static final String BASE_URL_PROPERTY = "iptvboss.gemini.baseUrl";

    private final ScheduledExecutorService scheduler;
    private final TokenBucketRateLimiter rateLimiter;
    private final ApacheHttpClientFacade httpClientFacade;
    /**
     * Shared by request serialization and both response parsers.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public GeminiRegexAiProvider() {
        // Half the processor count with a floor of two, for example 4 threads on 8 cores and 2
        // threads on 2 cores.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        this.scheduler = Executors.newScheduledThreadPool(threads, r -> {
            Thread thread = new Thread(r);
            thread.setName("RegexAiGemini-" + thread.getName());
            // Daemon threads keep the pool from holding the JVM open at exit.
            thread.setDaemon(true);
            return thread;
        });
        // The limiter runs on the same scheduler created above, so the scheduler must exist before
        // this line.
        this.rateLimiter = new TokenBucketRateLimiter(10, 6000L, this.scheduler);
        this.httpClientFacade = new ApacheHttpClientFacade(new HttpClientConfig(
                5000,
                10000,
                64,
                true,
                "Mozilla/5.0 (X11; Linux i686; rv:142.0) Gecko/20100101 Firefox/142.0"
        ));
    }

    @Override
    public RegexAiProviderType getType() {
        return RegexAiProviderType.GEMINI;
    }

    @Override
    public String getDisplayName() {
        return "Gemini";
    }

    @Override
    public RegexAiSuggestion suggest(RegexAiRequest request) throws IOException {
        // A missing or unconfigured config fails at once, before waiting on the rate limiter.
        if (request == null || !request.config().isConfigured()) {
            throw new IOException("Gemini API key is not configured.");
        }

        // join blocks the calling thread until the limiter grants a slot.
        rateLimiter.acquire().join();

        String model = resolveModel(request.config().model());
        // The base URL can be overridden by the system property, and the model and API key are
        // substituted into the path and query template.
        String endpoint = (System.getProperty(BASE_URL_PROPERTY, "https://generativelanguage.googleapis.com") + "/v1beta/models/{model}:generateContent?key={api_key}")
                .replace("{model}", model)
                .replace("{api_key}", request.config().apiKey());
        String prompt = request.prompt();
        GeminiGenerateContentRequest payload = new GeminiGenerateContentRequest(prompt);
        String responseBody = callGemini(endpoint, payload);
        GeminiGenerateContentResponse response = objectMapper.readValue(responseBody, GeminiGenerateContentResponse.class);
        // An empty reply becomes "", which the parser reports as no content instead of throwing.
        return RegexAiSuggestionParser.parse(extractResponseText(response));
    }

    @Override
    public List<RegexAiModelOption> getDefaultModels() {
        return List.of(
                new RegexAiModelOption("gemini-2.5-flash"),
                new RegexAiModelOption("gemini-2.5-flash-lite"),
                new RegexAiModelOption("gemini-2.5-pro")
        );
    }

    @Override
    public List<RegexAiModelOption> listModels(RegexAiProviderConfig config) throws IOException {
        // With no usable key, the fixed defaults are returned without any network call.
        if (config == null || !config.isConfigured()) {
            return getDefaultModels();
        }

        List<RegexAiModelOption> modelOptions = new ArrayList<>();
        String nextPageToken = "";
        // The first request carries no pageToken, and the loop runs until a page returns a blank
        // or absent token.
        do {
            String endpoint = System.getProperty(BASE_URL_PROPERTY, "https://generativelanguage.googleapis.com") + "/v1beta/models?key="
                    + URLEncoder.encode(config.apiKey(), StandardCharsets.UTF_8);
            if (!nextPageToken.isBlank()) {
                endpoint += "&pageToken=" + URLEncoder.encode(nextPageToken, StandardCharsets.UTF_8);
            }
            String responseBody = httpClientFacade.get(endpoint, Map.of("Accept", "application/json"));
            GeminiModelsResponse response = objectMapper.readValue(responseBody, GeminiModelsResponse.class);
            if (response.models() != null) {
                for (GeminiModelsResponse.Model model : response.models()) {
                    if (model == null || !supportsGenerateContent(model)) {
                        continue;
                    }
                    String id = normalizeModelId(model);
                    // Deduplication is case-insensitive and spans all pages, so the first model
                    // seen with a given id wins.
                    if (id.isBlank() || modelOptions.stream().anyMatch(option -> id.equalsIgnoreCase(option.id()))) {
                        continue;
                    }
                    String label = model.displayName() == null || model.displayName().isBlank()
                            ? id
                            : model.displayName() + " (" + id + ")";
                    modelOptions.add(new RegexAiModelOption(id, label, false));
                }
            }
            nextPageToken = response.nextPageToken() == null ? "" : response.nextPageToken().trim();
        } while (!nextPageToken.isBlank());

        // If every model was filtered out, the defaults are returned instead of an empty list.
        if (modelOptions.isEmpty()) {
            return getDefaultModels();
        }
        modelOptions.sort(Comparator.comparing(RegexAiModelOption::id, String.CASE_INSENSITIVE_ORDER));
        return modelOptions;
    }

    private String callGemini(String endpoint, GeminiGenerateContentRequest payload) throws IOException {
        // The body is serialized once and reused unchanged on every retry.
        String body = objectMapper.writeValueAsString(payload);
        Map<String, String> headers = Map.of(
                "Content-Type", "application/json",
                "Accept", "application/json"
        );
        int attempt = 1;
        while (true) {
            try {
                return httpClientFacade.postJson(endpoint, body, headers);
            } catch (HttpStatusException ex) {
                // Only 429 and 5xx responses are retried; other status codes are rethrown at once.
                // Exceptions other than HttpStatusException are not caught here and end the call
                // on the first try.
                boolean retryable = ex.getStatusCode() == 429 || ex.getStatusCode() >= 500;
                if (!retryable || attempt >= MAX_ATTEMPTS) {
                    throw ex;
                }
                sleep(backoffMillis(attempt));
                attempt++;
            }
        }
    }

    private String extractResponseText(GeminiGenerateContentResponse response) {
        if (response == null || response.candidates() == null || response.candidates().isEmpty()) {
            return "";
        }
        // Only the first candidate's first part is read; any other candidates or parts are
        // ignored.
        GeminiGenerateContentResponse.Candidate candidate = response.candidates().getFirst();
        if (candidate.content() == null || candidate.content().parts() == null || candidate.content().parts().isEmpty()) {
            return "";
        }
        GeminiGenerateContentResponse.Candidate.Content.Part part = candidate.content().parts().getFirst();
        return part == null || part.text() == null ? "" : part.text().trim();
    }

    private String resolveModel(String configuredModel) {
        return configuredModel == null || configuredModel.isBlank() ? "gemini-2.5-flash" : configuredModel.trim();
    }

    private boolean supportsGenerateContent(GeminiModelsResponse.Model model) {
        // A model with no listed generation methods is kept, counted as supporting
        // generateContent.
        if (model.supportedGenerationMethods() == null || model.supportedGenerationMethods().isEmpty()) {
            return true;
        }
        return model.supportedGenerationMethods().stream()
                .anyMatch(method -> "generateContent".equalsIgnoreCase(method));
    }

    private String normalizeModelId(GeminiModelsResponse.Model model) {
        String baseModelId = model.baseModelId();
        // baseModelId takes precedence; otherwise the name loses its "models/" prefix, so
        // "models/gemini-2.5-pro" becomes "gemini-2.5-pro".
        if (baseModelId != null && !baseModelId.isBlank()) {
            return baseModelId.trim();
        }
        String name = model.name();
        if (name == null || name.isBlank()) {
            return "";
        }
        String trimmedName = name.trim();
        return trimmedName.startsWith("models/") ? trimmedName.substring("models/".length()) : trimmedName;
    }

    private long backoffMillis(int attempt) {
        // Attempts 1 to 4 give 500, 1000, 2000 and 4000 ms; attempt 5 would give 8000, but
        // callGemini rethrows before sleeping on the fifth failure.
        long backoff = INITIAL_BACKOFF_MILLIS * (1L << Math.max(0, attempt - 1));
        return Math.min(backoff, MAX_BACKOFF_MILLIS);
    }

    private void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during Gemini retry backoff", ex);
        }
    }
}

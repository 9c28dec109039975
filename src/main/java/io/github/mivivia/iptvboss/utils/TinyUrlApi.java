/*
 * Sends one POST whose JSON body holds the link, with the configured API key as a bearer token,
 * and returns data.tiny_url from the reply. Every failure is logged and ends in an empty string.
 */
package io.github.mivivia.iptvboss.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Shortens links with the TinyURL API (POST /create with the API key from the settings). The API base URL is
 * the System property iptvboss.tinyurl.baseUrl (default https://api.tinyurl.com).
 */
public final class TinyUrlApi {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TinyUrlApi() {
    }

    /** Returns the short link, or "" when TinyURL did not give one. */
    public static String shortener(String url) {
        // Trailing slashes are removed, so appending "/create" never produces a double slash.
        String baseUrl = System.getProperty("iptvboss.tinyurl.baseUrl", "https://api.tinyurl.com").replaceAll("/+$", "");
        try {
            // Jackson builds the body, so quotes or backslashes in the link are escaped.
            String body = MAPPER.writeValueAsString(MAPPER.createObjectNode().put("url", url));
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/create"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + IPTVBoss.getConfig().getTinyUrlAPIKey())
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // Builds a new client per call with a 15-second connect limit; the request as a whole
            // may take 30 seconds.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            // path never returns null, so a reply without data or tiny_url only fails the text
            // check below. A body that is not JSON throws and is logged in the catch.
            JsonNode tinyUrl = MAPPER.readTree(response.body()).path("data").path("tiny_url");
            // Both a 2xx status and a text tiny_url are needed; a 2xx reply without one is logged
            // as not shortened.
            if (response.statusCode() / 100 == 2 && tinyUrl.isTextual()) {
                return tinyUrl.asText();
            }
            IPTVBoss.getMainLogger().write("TinyURL did not shorten the link (HTTP " + response.statusCode() + "): " + response.body(), LogLevel.INFO);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            IPTVBoss.getMainLogger().write("TinyURL request failed: " + e.getMessage(), LogLevel.INFO);
        }
        return "";
    }
}

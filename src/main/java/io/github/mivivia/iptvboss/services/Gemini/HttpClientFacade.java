package io.github.mivivia.iptvboss.services.Gemini;

import java.io.IOException;
import java.util.Map;

/**
 * Abstraction over an HTTP client for downloading data and performing requests.
 */
public interface HttpClientFacade {
    String get(String url) throws IOException;
    int getResponseCode(String url) throws IOException;
    byte[] getBytes(String url) throws IOException;
    int postResponseCode(String url, Map<String, String> headers) throws IOException;
    /**
     * GeminiRequest relies on this returning the response body text, and retries only when it
     * throws HttpStatusException with status 429.
     */
    String postJson(String url, String body, Map<String, String> headers) throws IOException;
}

package io.github.mivivia.iptvboss.services.regexai.http;

import java.io.IOException;

/**
 * Thrown when an HTTP call answers with a status outside 2xx; the message holds the status and the response body.
 */
public class HttpStatusException extends IOException {

    private final int statusCode;

    public HttpStatusException(int statusCode, String body) {
        super("HTTP " + statusCode + (body == null || body.isBlank() ? "" : ": " + body));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

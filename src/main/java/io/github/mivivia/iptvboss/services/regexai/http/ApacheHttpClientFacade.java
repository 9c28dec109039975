/*
 * Sends GET and JSON POST requests through one shared pooled Apache HttpClient and returns the
 * body of 2xx responses as UTF-8 text, throwing HttpStatusException with the status and body
 * otherwise. Both public methods build their request inside a supplier and hand it to
 * executeWithPoolRecovery, which runs it on the current client. If that client reports its
 * connection pool shut down, a single replacement client is swapped in under a lock, the request
 * is rebuilt, and it is tried once more. The client reference is shared across threads and is only
 * replaced through that swap.
 */
package io.github.mivivia.iptvboss.services.regexai.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.MDC;

public class ApacheHttpClientFacade {

    /**
     * Pool shutdown is recognised only by this text appearing in an IllegalStateException message.
     */
    private static final String POOL_SHUT_DOWN = "Connection pool shut down";

    /**
     * Holds the live client; executeWithPoolRecovery reads it without locking, and only
     * replaceIfClosed writes it.
     */
    private final AtomicReference<CloseableHttpClient> clientRef;
    private final Object clientSwapLock = new Object();
    private final HttpClientConfig config;

    public ApacheHttpClientFacade(HttpClientConfig config) {
        this.config = config;
        // The first client is built eagerly, so a bad config surfaces at construction rather than
        // on first request.
        this.clientRef = new AtomicReference<>(newClient());
    }

    public String get(String url, Map<String, String> headers) throws IOException {
        // A null or blank URL returns null without touching the network.
        if (url == null || url.isBlank()) {
            return null;
        }

        HttpClientResponseHandler<String> handler = resp -> {
            int code = resp.getCode();
            // The body is read before the status check so error responses carry it, e.g. a 404
            // with a text body yields HttpStatusException(404, that text), while a 204 with no
            // entity returns null.
            String body = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            if (code >= 200 && code < 300) {
                return body;
            }
            throw new HttpStatusException(code, body);
        };

        // The supplier builds a new request on each call, so the retry never re-sends a request
        // object the first attempt already used.
        return executeWithPoolRecovery(() -> {
            HttpGet req = withCommonHeaders(new HttpGet(url));
            if (headers != null) {
                // Caller headers are added after the common ones, so a header such as User-Agent
                // may then appear twice.
                headers.forEach(req::addHeader);
            }
            return req;
        }, handler);
    }

    public String postJson(String url, String jsonBody, Map<String, String> headers) throws IOException {
        if (url == null || url.isBlank()) {
            return null;
        }

        HttpClientResponseHandler<String> handler = resp -> {
            int code = resp.getCode();
            String body = resp.getEntity() == null ? null : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
            if (code >= 200 && code < 300) {
                return body;
            }
            throw new HttpStatusException(code, body);
        };

        return executeWithPoolRecovery(() -> {
            HttpPost req = withCommonHeaders(new HttpPost(url));
            req.addHeader("Accept", "application/json");
            if (headers != null) {
                headers.forEach(req::addHeader);
            }
            // A null JSON body is sent as an empty string, still typed application/json.
            req.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.APPLICATION_JSON));
            return req;
        }, handler);
    }

    private CloseableHttpClient newClient() {
        // With no config the library's default client is used, so no custom timeouts, pool size or
        // User-Agent apply.
        return config == null ? HttpClients.createDefault() : newClient(config.getConnectTimeoutMs(),
                config.getReadTimeoutMs(), config.getMaxConnections(), config.isFollowRedirects());
    }

    /** A client with the given timeouts, pool size and redirect policy; the Gemini service's facade builds its own here too. */
    public static CloseableHttpClient newClient(int connectTimeoutMs, int readTimeoutMs, int maxConnections,
                                                boolean followRedirects) {
        // The same maxConnections caps both the total pool and each route, so one host can take
        // every connection.
        return HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setDefaultConnectionConfig(ConnectionConfig.custom()
                                .setConnectTimeout(Timeout.ofMilliseconds(connectTimeoutMs))
                                .build())
                        .setMaxConnTotal(maxConnections)
                        .setMaxConnPerRoute(maxConnections)
                        .build())
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setResponseTimeout(Timeout.ofMilliseconds(readTimeoutMs))
                        .setRedirectsEnabled(followRedirects)
                        .build())
                .build();
    }

    private <R extends HttpUriRequestBase> R withCommonHeaders(R req) {
        // Copies the requestId from the logging MDC of the calling thread, linking outgoing
        // requests to the current log context.
        String requestId = MDC.get("requestId");
        if (requestId != null && !requestId.isBlank()) {
            req.addHeader("X-Request-Id", requestId);
        }

        if (config != null && config.getUserAgent() != null) {
            req.addHeader("User-Agent", config.getUserAgent());
        }

        return req;
    }

    private <T> T executeWithPoolRecovery(Supplier<? extends HttpUriRequestBase> requestFactory,
                                          HttpClientResponseHandler<T> handler) throws IOException {
        // The client is captured before executing, so replaceIfClosed can tell whether another
        // thread has already swapped it.
        CloseableHttpClient client = clientRef.get();

        try {
            return client.execute(requestFactory.get(), handler);
        } catch (IllegalStateException ex) {
            // Any other IllegalStateException propagates unchanged, without a retry.
            if (!isPoolShutDown(ex)) {
                throw ex;
            }

            CloseableHttpClient recovered = replaceIfClosed(client);
            try {
                // Only one retry is made; a second pool shutdown becomes an IOException.
                return recovered.execute(requestFactory.get(), handler);
            } catch (IllegalStateException retryEx) {
                if (isPoolShutDown(retryEx)) {
                    throw new IOException("HTTP connection pool is shut down after retry", retryEx);
                }
                throw retryEx;
            }
        }
    }

    private boolean isPoolShutDown(IllegalStateException ex) {
        String message = ex.getMessage();
        return message != null && message.contains(POOL_SHUT_DOWN);
    }

    private CloseableHttpClient replaceIfClosed(CloseableHttpClient expectedClosed) {
        CloseableHttpClient staleToClose = null;
        CloseableHttpClient active;

        synchronized (clientSwapLock) {
            active = clientRef.get();
            // Identity comparison: if another thread already replaced the client, its replacement
            // is reused instead of building another.
            if (active == expectedClosed) {
                CloseableHttpClient fresh = newClient();
                clientRef.set(fresh);
                staleToClose = active;
                active = fresh;
            }
        }
        // The stale client is closed outside the lock so a slow close does not block other threads
        // swapping or reading.
        if (staleToClose != null) {
            try {
                staleToClose.close();
            } catch (IOException ignored) {
                // Best effort close for stale client.
            }
        }
        return active;
    }
}

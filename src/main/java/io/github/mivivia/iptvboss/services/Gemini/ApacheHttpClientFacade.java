/*
 * Wraps an Apache HttpClient 5 classic client for GET and POST calls that return a status code,
 * raw bytes, a UTF-8 string or a JSON response body. Each public method checks the URL, builds a
 * response handler and passes a request supplier to executeWithPoolRecovery, which runs it on the
 * client held in clientRef. When that client reports its connection pool shut down,
 * replaceIfClosed swaps in a new client under a lock and closes the old one, and the request is
 * rebuilt and retried once. Every request carries a request id from the SLF4J MDC and the
 * configured User-Agent when they are set.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import io.github.mivivia.iptvboss.services.regexai.http.HttpStatusException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.slf4j.MDC;

public class ApacheHttpClientFacade {

  /**
   * Matched as a substring of an IllegalStateException message by isPoolShutDown; an exception
   * with other wording is rethrown without a retry.
   */
  private static final String POOL_SHUT_DOWN = "Connection pool shut down";

  /**
   * Holds the live client and is changed only inside replaceIfClosed, so threads that saw the same
   * failed client end up sharing one replacement.
   */
  private final AtomicReference<CloseableHttpClient> clientRef;
  // Guards the swap so we don't double-close after concurrent observers of one failed client.
  private final Object clientSwapLock = new Object();
  /**
   * May be null, in which case newClient falls back to HttpClients.createDefault and no User-Agent
   * header is added.
   */
  private final HttpClientConfig config;

  public ApacheHttpClientFacade(HttpClientConfig config) {
    this.config = config;
    this.clientRef = new AtomicReference<>(newClient());
  }

  public String get(String url) throws IOException {
    byte[] responseBody = getBytes(url);
    // A null byte array passes through as null instead of being decoded.
    return responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
  }

  public int getResponseCode(String url) throws IOException {
    // A null or blank URL returns 404 without any network call, so callers handle it like a
    // missing resource.
    if (url == null || url.isBlank()) {
      return HttpStatus.SC_NOT_FOUND;
    }

    // Returns whatever status arrives, including 4xx and 5xx, without throwing.
    HttpClientResponseHandler<Integer> responseHandler = HttpResponse::getCode;
    return executeWithPoolRecovery(() -> withCommonHeaders(new HttpGet(url)),
        responseHandler);
  }

  public byte[] getBytes(String url) throws IOException {
    if (url == null || url.isBlank()) {
      return null;
    }

    HttpClientResponseHandler<byte[]> responseHandler = response -> {
      int statusCode = response.getCode();
      // Only 200 to 299 pass: 204 returns its bytes, while 404, or a 301 when redirects are not
      // followed, throws HttpStatusException with no body.
      if (statusCode < HttpStatus.SC_SUCCESS || statusCode >= HttpStatus.SC_REDIRECTION) {
        throw new HttpStatusException(statusCode, null);
      }

      HttpEntity entity = response.getEntity();
      return EntityUtils.toByteArray(entity);
    };

    return executeWithPoolRecovery(() -> withCommonHeaders(new HttpGet(url)),
        responseHandler);
  }

  public int postResponseCode(String url, Map<String, String> headers) throws IOException {
    if (url == null || url.isBlank()) {
      return HttpStatus.SC_NOT_FOUND;
    }

    HttpClientResponseHandler<Integer> responseHandler = HttpResponse::getCode;
    return executeWithPoolRecovery(() -> {
      HttpPost request = withCommonHeaders(new HttpPost(url));
      if (headers != null) {
        // Caller headers are added after the common ones with addHeader, so a second User-Agent is
        // sent alongside the configured one rather than replacing it.
        headers.forEach(request::addHeader);
      }
      return request;
    }, responseHandler);
  }

  public String postJson(String url, String jsonBody, Map<String, String> headers) throws IOException {
    if (url == null || url.isBlank()) {
      return null;
    }

    HttpClientResponseHandler<String> responseHandler = response -> {
      int statusCode = response.getCode();
      HttpEntity entity = response.getEntity();
      // The body is read before the status check so a failed call can hand the server's error text
      // to HttpStatusException.
      String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
      if (statusCode < HttpStatus.SC_SUCCESS || statusCode >= HttpStatus.SC_REDIRECTION) {
        throw new HttpStatusException(statusCode, body);
      }
      return body;
    };

    return executeWithPoolRecovery(() -> {
      HttpPost request = withCommonHeaders(new HttpPost(url));
      request.addHeader(HttpHeaders.ACCEPT, "application/json");
      if (headers != null) {
        headers.forEach(request::addHeader);
      }
      // A null jsonBody is sent as an empty body that is still labelled application/json.
      request.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.APPLICATION_JSON));
      return request;
    }, responseHandler);
  }

  private CloseableHttpClient newClient() {
    // Passes the configured timeouts, pool size and redirect flag to the static factory of the
    // regexai facade.
    return config == null ? HttpClients.createDefault()
        : io.github.mivivia.iptvboss.services.regexai.http.ApacheHttpClientFacade.newClient(config.getConnectTimeoutMs(),
            config.getReadTimeoutMs(), config.getMaxConnections(), config.isFollowRedirects());
  }

  private <R extends HttpUriRequestBase> R withCommonHeaders(R request) {
    String requestId = MDC.get("requestId");
    if (requestId != null && !requestId.isBlank()) {
      request.addHeader("X-Request-Id", requestId);
    }
    if (config != null && config.getUserAgent() != null) {
      request.addHeader(HttpHeaders.USER_AGENT, config.getUserAgent());
    }
    return request;
  }

  /**
   * Execute an HTTP request, transparently recovering from a closed connection pool by
   * swapping in a fresh {@link CloseableHttpClient} and retrying once. The supplier is
   * invoked once per attempt so each retry builds a fresh request object.
   */
  private <T> T executeWithPoolRecovery(Supplier<? extends HttpUriRequestBase> requestFactory,
      HttpClientResponseHandler<T> handler) throws IOException {
    // Captured before executing so replaceIfClosed can tell whether another thread has already
    // swapped the client.
    CloseableHttpClient observedClient = clientRef.get();
    try {
      return observedClient.execute(requestFactory.get(), handler);
    } catch (IllegalStateException ex) {
      if (!isPoolShutDown(ex)) {
        throw ex;
      }
      CloseableHttpClient replacement = replaceIfClosed(observedClient);
      try {
        // The supplier runs again here, so the retry uses a new request object.
        return replacement.execute(requestFactory.get(), handler);
      } catch (IllegalStateException retryEx) {
        if (isPoolShutDown(retryEx)) {
          // A second shut-down becomes a checked IOException; any other IllegalStateException
          // propagates unchanged.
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

  /**
   * Atomically replace {@code observed} with a new client if it is still the current
   * client, then close the old one. Returns whichever client is current afterwards.
   */
  private CloseableHttpClient replaceIfClosed(CloseableHttpClient observed) {
    CloseableHttpClient toClose = null;
    CloseableHttpClient result;
    synchronized (clientSwapLock) {
      CloseableHttpClient current = clientRef.get();
      // Identity check: if another thread already replaced this client, its replacement is reused
      // and no extra client is created or closed.
      if (current == observed) {
        CloseableHttpClient replacement = newClient();
        clientRef.set(replacement);
        toClose = current;
        result = replacement;
      } else {
        result = current;
      }
    }
    // The old client is closed outside the lock, so a slow close does not hold up other threads
    // waiting to swap.
    if (toClose != null) {
      try {
        toClose.close();
      } catch (IOException ignored) {
        // Already broken; nothing useful to log here.
      }
    }
    return result;
  }
}

/*
 * Performs the program's HTTP work over Apache HttpClient 5: file downloads, reachability checks
 * before a run, form POSTs, text GETs, JSON fetches mapped with Jackson, and GETs with a
 * caller-supplied handler. Every request path builds a fresh pooled client for each attempt, with
 * timeouts from getUserTimeout applied through getRequestConfig and getConnectionConfig, and
 * repeats failed attempts after growing backoff sleeps. Downloads pass through download,
 * attemptDownload, httpGetDownload, handleResponse, processEntity and writeEntityToFile, checking
 * for sync cancellation around each attempt and deleting the file after a final failure. For
 * provider URLs, credentials embedded in the URL are moved into a Basic Authorization header
 * before the request is sent.
 */
package io.github.mivivia.iptvboss.utils.requests;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.SourceSyncCancelledException;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.IntConsumer;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;

public class RequestManager {

	/**
	 * Counts total attempts, not retries after a first try: every loop runs while the attempt
	 * count is below it, so there are 5 requests with at most 4 backoff sleeps between them.
	 */
	private static final int MAX_RETRIES = 5;
	/**
	 * First backoff sleep. After each completed sleep the retry loops multiply it by
	 * BACKOFF_MULTIPLIER and a random factor in [0.9, 1.1). So 500 ms is followed by roughly
	 * 675–825 ms, then roughly 911–1361 ms.
	 */
	private static final int INITIAL_BACKOFF_MS = 500;
	private static final double BACKOFF_MULTIPLIER = 1.5;
	/**
	 * Total attempts for canReachUrl. With 2 attempts there is a single sleep of
	 * INITIAL_BACKOFF_MS, and that delay is never grown.
	 */
	private static final int PREFLIGHT_RETRIES = 2;

	/**
	 *
	 * Download a file from a url to a local path using HTTP Core 5
	 *
	 */
	public static boolean download(String urlStr, String filePath, boolean hideUrl, boolean isBossRequest) {
		// Makes MAX_RETRIES attempts with full error messages in the log. The client may retry and
		// follow redirects inside each attempt, and the HTTP status is discarded.
		return download(urlStr, filePath, hideUrl, isBossRequest, MAX_RETRIES);
	}

	public static boolean downloadCredentialOnce(String urlStr, String filePath) {
		return downloadCredentialOnceWithResult(urlStr, filePath).success();
	}

	/**
	 * httpStatus is the last status code seen by the response handler. It stays 0 when no response
	 * arrived, for example when the connection failed or the URL could not be prepared.
	 */
	public record CredentialDownloadResult(boolean success, int httpStatus) {
	}

	public static CredentialDownloadResult downloadCredentialOnceWithResult(String urlStr, String filePath) {
		// A one-element array holds the status because the lambda below can only capture an
		// effectively final variable; it keeps 0 unless a response is received.
		final int[] responseStatus = { 0 };
		// Makes one attempt, keeps the URL out of the log, turns off the client's automatic
		// retries and redirect following, and logs exceptions by class name only. A redirect
		// therefore comes back as its own 3xx status and counts as a failure.
		boolean success = download(urlStr, filePath, true, false, 1, true, status -> responseStatus[0] = status);
		return new CredentialDownloadResult(success, responseStatus[0]);
	}

	public static boolean download(String urlStr, String filePath, boolean hideUrl, boolean isBossRequest,
			int maxRetries) {
		// The status consumer is a no-op and singleAttempt is false, so the client keeps its own
		// retry and redirect handling within each attempt.
		return download(urlStr, filePath, hideUrl, isBossRequest, maxRetries, false, status -> {
		});
	}

	private static boolean download(String urlStr, String filePath, boolean hideUrl, boolean isBossRequest,
			int maxRetries, boolean singleAttempt, IntConsumer responseStatus) {
		// This check runs before anything is logged, so a cancelled sync does no work; the same
		// check is repeated before and after every attempt.
		SourceSyncCancellation.check();
		if (!hideUrl) {
			IPTVBoss.getMainLogger().write("Downloading from " + urlStr + " to " + filePath, LogLevel.INFO);
		} else {
			IPTVBoss.getMainLogger().write("Downloading to " + filePath, LogLevel.INFO);
		}

		boolean success = false;
		// A maxRetries of 0 or below still yields exactly one attempt.
		int retries = Math.max(1, maxRetries);
		int attemptsMade = 0;
		int backoffTime = INITIAL_BACKOFF_MS;

		while (attemptsMade < retries && !success) {
			SourceSyncCancellation.check();
			// Each attempt starts from an absent file. If an existing file cannot be deleted, the
			// method returns false at once without making any request.
			if (!removeExistingFile(filePath)) {
				IPTVBoss.getMainLogger().write("     Download Failed - Failed to remove existing file: " + filePath,
						LogLevel.INFO);
				return false;
			}
			// The counter is incremented before the call, so the attempt number passed down for
			// logging is 1-based.
			attemptsMade++;
			success = attemptDownload(urlStr, filePath, attemptsMade, isBossRequest, singleAttempt, responseStatus);
			SourceSyncCancellation.check();

			// No sleep follows the last attempt.
			if (!success && attemptsMade < retries) {
				IPTVBoss.getMainLogger()
						.write("     Download attempt " + attemptsMade + " failed. Retrying in " + backoffTime + "ms",
								LogLevel.INFO);
				try {
					SourceSyncCancellation.sleep(backoffTime);
					// Add jitter to the backoff
					backoffTime = (int) (backoffTime * BACKOFF_MULTIPLIER * (0.9 + Math.random() * 0.2));
				} catch (InterruptedException e) {
					IPTVBoss.getMainLogger().write("     Download Failed - Failed to sleep thread: " + e.getMessage(),
							LogLevel.INFO);
					// Restores the interrupt flag. The loop does not break, so the next attempt
					// starts at once and the delay is not grown.
					Thread.currentThread().interrupt();
				}
			}
		}

		IPTVBoss.getMainLogger()
				.write("     Download " + (success ? "succeeded" : "failed") + " after " + attemptsMade + " attempt"
						+ (attemptsMade == 1 ? "" : "s"), LogLevel.INFO);

		// On failure, whatever the last attempt left at filePath is removed; on success the file
		// is kept.
		if (!success) {
			File file = new File(filePath);
			Utils.deleteFile(file);
		}

		return success;
	}

	public static boolean canReachUrl(String urlStr, boolean isBossRequest, String label) {
		// A null or blank URL fails the check without any request.
		if (urlStr == null || urlStr.isBlank()) {
			IPTVBoss.getMainLogger().write("NoGUI preflight skipped for empty URL: " + label, LogLevel.INFO);
			return false;
		}
		// Anything that is not an http or https URL, such as a local path, passes without a
		// network check.
		if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
			return true;
		}

		int attempt = 0;
		int backoffTime = INITIAL_BACKOFF_MS;

		while (attempt < PREFLIGHT_RETRIES) {
			if (attemptReachabilityCheck(urlStr, isBossRequest)) {
				IPTVBoss.getMainLogger().write("NoGUI preflight passed for " + label, LogLevel.INFO);
				return true;
			}
			attempt++;
			if (attempt < PREFLIGHT_RETRIES) {
				IPTVBoss.getMainLogger().write("NoGUI preflight failed for " + label + " (attempt " + attempt + "/"
						+ PREFLIGHT_RETRIES + ")", LogLevel.INFO);
				try {
					// An interrupt during this sleep ends the loop and falls through to the
					// failure log below.
					Thread.sleep(backoffTime);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					IPTVBoss.getMainLogger().write("NoGUI preflight interrupted for " + label, LogLevel.INFO);
					break;
				}
			}
		}

		IPTVBoss.getMainLogger()
				.write("NoGUI preflight failed for " + label + " after " + PREFLIGHT_RETRIES + " attempts",
						LogLevel.INFO);
		return false;
	}

	/**
	 * Builds a one-off client for a single download attempt. Headers and user agent depend on
	 * isBossRequest. For provider URLs, any user:password in the URL is moved into an
	 * Authorization header and stripped from the URL. Returns false when the URL cannot be
	 * prepared.
	 */
	private static boolean attemptDownload(String urlStr, String filePath, int attemptCount, boolean isBossRequest,
			boolean singleAttempt, IntConsumer responseStatus) {
		List<Header> headers = new ArrayList<>();
		// Uses the configured user agent, falling back to "IPTVBoss" when the config or its value
		// is null.
		String userAgent = IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getUserAgent() != null
				? IPTVBoss.getConfig().getUserAgent()
				: "IPTVBoss";

		// Boss requests send only the secheader header with a fixed user agent; their URL is used
		// as given, and user info is never extracted.
		if (isBossRequest) {
			BasicHeader authHeader = new BasicHeader("secheader", "SECHEADER_VALUE_PLACEHOLDER");
			headers = new ArrayList<>();
			headers.add(authHeader);
			userAgent = "IPTVBoss";
		} else {
			urlStr = extractUserInfoAndPrepareHeaders(urlStr, headers);
			if (urlStr == null) {
				IPTVBoss.getMainLogger().write("     Invalid provider URL", LogLevel.INFO);
				return false;
			}

			// An empty list is replaced with null before being passed to setDefaultHeaders below.
			if (headers.isEmpty()) {
				headers = null;
			}
		}

		// Create connection manager with the configured timeouts
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setDefaultConnectionConfig(getConnectionConfig());

		HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
				.setUserAgent(userAgent).setDefaultHeaders(headers).setConnectionManager(connectionManager);

		// Only the credential path reaches here with singleAttempt true. It must see the first
		// response unchanged, so the client's retries and redirect following are switched off.
		if (singleAttempt) {
			clientBuilder.disableAutomaticRetries().disableRedirectHandling();
		}

		// The client is closed once the attempt ends, whatever the outcome; the next attempt
		// builds a new pool and client.
		try (CloseableHttpClient httpClient = clientBuilder.build()) {
			return httpGetDownload(httpClient, urlStr, filePath, attemptCount, responseStatus, singleAttempt);
		} catch (IOException e) {
			IPTVBoss.getMainLogger()
					.write("     Download Failed - Failed to create HTTP client: " + e.getMessage(), LogLevel.INFO);
			return false;
		}
	}

	private static boolean attemptReachabilityCheck(String urlStr, boolean isBossRequest) {
		List<Header> headers = new ArrayList<>();
		String userAgent = IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getUserAgent() != null
				? IPTVBoss.getConfig().getUserAgent()
				: "IPTVBoss";

		// Splits headers the same way as attemptDownload, except that boss checks also send an
		// X-Api-Key header.
		if (isBossRequest) {
			headers.add(new BasicHeader("secheader", "SECHEADER_VALUE_PLACEHOLDER"));
			headers.add(new BasicHeader("X-Api-Key", "API_KEY_PLACEHOLDER"));
			userAgent = "IPTVBoss";
		} else {
			urlStr = extractUserInfoAndPrepareHeaders(urlStr, headers);
			if (urlStr == null) {
				IPTVBoss.getMainLogger().write("NoGUI preflight failed to sanitize URL", LogLevel.INFO);
				return false;
			}
		}

		// Asks for only the first byte, so the check does not fetch the whole body. A server that
		// honours the range answers 206, one that ignores it answers 200, and both count as
		// reachable.
		headers.add(new BasicHeader("Range", "bytes=0-0"));

		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		connectionManager.setDefaultConnectionConfig(getConnectionConfig());

		try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
				.setUserAgent(userAgent).setDefaultHeaders(headers).setConnectionManager(connectionManager).build()) {
			HttpGet httpGet = new HttpGet(urlStr);
			return httpClient.execute(httpGet, response -> {
				int statusCode = response.getCode();
				closeEntityStream(response.getEntity());
				// Any 2xx or 3xx status counts as reachable. The body is never read; its stream is
				// closed before the status is judged.
				return statusCode >= 200 && statusCode < 400;
			});
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write("NoGUI preflight request failed: " + e.getMessage(), LogLevel.INFO);
			return false;
		}
	}

	/**
	 * Closes the content stream of a streaming entity without reading the rest of the body; absent
	 * or non-streaming entities need nothing. A failure to close is logged, not rethrown.
	 */
	private static void closeEntityStream(HttpEntity entity) {
		if (entity == null || !entity.isStreaming()) {
			return;
		}
		try {
			InputStream content = entity.getContent();
			if (content != null) {
				content.close();
			}
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write("Failed to close preflight response stream: " + e.getMessage(),
					LogLevel.INFO);
		}
	}

	private static String extractUserInfoAndPrepareHeaders(String urlStr, List<Header> headers) {
		try {
			URI uri = new URI(urlStr);
			String userInfo = uri.getUserInfo();
			if (userInfo != null) {
				// The limit of 2 keeps any further colons inside the password. With no colon the
				// password is empty, so "bob" is encoded as "bob:".
				String[] parts = userInfo.split(":", 2);
				String username = parts[0];
				String password = parts.length > 1 ? parts[1] : "";

				// Create Basic Auth header
				String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
				headers.add(new BasicHeader("Authorization", "Basic " + auth));
			}
			// Remove userInfo from URI and return final URL
			String authority = uri.getRawAuthority();
			// Opaque or relative inputs such as "mailto:x" or "path/only" have no authority and
			// are rejected. The caller then stops, so a header added above is never sent.
			if (authority == null) {
				return null;
			}
			if (uri.getRawUserInfo() != null) {
				// Keeps everything after the last '@', which is the host with its port, if any.
				authority = authority.substring(authority.lastIndexOf('@') + 1);
			}
			// Path, query and fragment are appended in raw form, so their percent-escapes reach
			// the server unchanged.
			return uri.getScheme() +
					"://" +
					authority +
					(uri.getRawPath() == null ? "" : uri.getRawPath()) +
					(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) +
					(uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
		} catch (URISyntaxException e) {
			IPTVBoss.getMainLogger().write("Failed to sanitize URL: " + e.getClass().getSimpleName(), LogLevel.INFO);
			return null;
		}
	}


	/**
	 * Package-visible entry with no status callback and full exception messages in the log.
	 */
	static boolean httpGetDownload(CloseableHttpClient httpClient, String urlStr, String filePath, int attemptCount) {
		return httpGetDownload(httpClient, urlStr, filePath, attemptCount, status -> {
		}, false);
	}

	private static boolean httpGetDownload(CloseableHttpClient httpClient, String urlStr, String filePath, int attemptCount,
			IntConsumer responseStatus, boolean sensitive) {
		try {
			HttpGet httpGet = new HttpGet(urlStr);

			// Enable gzip compression
			httpGet.setHeader("Accept-Encoding", "gzip, deflate");

			// The handler writes the body inside execute, so the response is fully read before
			// execute returns.
			return httpClient.execute(httpGet, handleResponse(urlStr, filePath, attemptCount, responseStatus));
		} catch (IOException e) {
			// When sensitive is set, only the exception class name is logged, because messages can
			// quote the host or URL.
			IPTVBoss.getMainLogger()
					.write("     Download Failed - Failed to execute HTTP GET request: "
							+ (sensitive ? e.getClass().getSimpleName() : e.getMessage()), LogLevel.INFO);
			return false;
		} catch (SourceSyncCancelledException exception) {
			throw exception;
		} catch (RuntimeException e) {
			IPTVBoss.getMainLogger()
					.write("     Download Failed - Invalid HTTP GET request: "
							+ (sensitive ? e.getClass().getSimpleName() : e.getMessage()), LogLevel.INFO);
			return false;
		}
	}

	/**
	 * Reports every status to the callback before judging it. Only exactly 200 leads to writing
	 * the file, so 204 or 206 count as a failure.
	 */
	private static HttpClientResponseHandler<Boolean> handleResponse(String urlStr, String filePath, int attemptCount,
			IntConsumer responseStatus) {
		return response -> {
			int statusCode = response.getCode();
			responseStatus.accept(statusCode);
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				return processEntity(urlStr, entity, filePath, attemptCount);
			} else {
				IPTVBoss.getMainLogger().write(
						"     Download attempt " + attemptCount + " failed with HTTP code " + statusCode, LogLevel.INFO);
				return false;
			}
		};
	}

	/**
	 * A 200 response without a body counts as a failed attempt.
	 */
	private static Boolean processEntity(String urlStr, HttpEntity entity, String filePath, int attemptCount) {
		if (entity != null) {
			return writeEntityToFile(urlStr, entity, filePath, attemptCount);
		} else {
			IPTVBoss.getMainLogger().write("     Download attempt " + attemptCount + " failed with null entity",
					LogLevel.INFO);
			return false;
		}
	}

	private static Boolean writeEntityToFile(String urlStr, HttpEntity entity, String filePath, int attemptCount) {
		// A .gz URL saved to a path without that suffix is written to filePath plus ".gz";
		// "epg.xml" becomes "epg.xml.gz".
		if (urlStr.endsWith(".gz") && !filePath.endsWith(".gz")) {
			filePath += ".gz";
		}

		// getContentLength returns -1 when the length is unknown; the buffer size below handles
		// that case.
		int bufferSize = calculateDynamicBufferSize(entity.getContentLength());

		try (BufferedInputStream bis = new BufferedInputStream(entity.getContent());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			byte[] dataBuffer = new byte[bufferSize];
			int bytesRead;
			while ((bytesRead = bis.read(dataBuffer)) != -1) {
				bos.write(dataBuffer, 0, bytesRead);
			}
			bos.flush();
			// After the copy loop the stream is at its end, and consume releases the entity.
			EntityUtils.consume(entity);
			return true;
		} catch (IOException e) {
			IPTVBoss.getMainLogger().write(
					"     Download Failed - Attempt " + attemptCount + " Failed to write to file: " + e.getMessage(),
					LogLevel.INFO);
			return false;
		}
	}

	/**
	 * Returns true when there is nothing to delete, and false only when an existing file could not
	 * be deleted.
	 */
	static boolean removeExistingFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.delete();
		}
		return true;
	}

	/**
	 * Aims for about one hundredth of the body per read, clamped to 1–64 KB. A 5,000,000-byte body
	 * gives 50,000; a 50,000-byte body gives 500, raised to 1024; a 100,000,000-byte body gives
	 * 1,000,000, capped at 65536. An unknown (-1) or zero length uses 1024.
	 */
	private static int calculateDynamicBufferSize(long contentLength) {
		final int MIN_BUFFER_SIZE = 1024; // 1 KB
		final int MAX_BUFFER_SIZE = 65536; // 64 KB

		if (contentLength <= 0) {
			return MIN_BUFFER_SIZE; // Content length unknown
		}
		return (int) Math.min(MAX_BUFFER_SIZE, Math.max(MIN_BUFFER_SIZE, contentLength / 100));
	}

	/**
	 * Sends params as a UTF-8 form body and returns the body of the first 2xx response. Otherwise
	 * it returns whatever content held when the loop ended: null if an attempt got a null result
	 * and no later handled response replaced it, or the initial empty string if every attempt
	 * threw. Callers must handle both null and "".
	 */
	public static String post(String url, List<NameValuePair> params) {
		String content = "";
		int attempt = 0;
		int backoffTime = INITIAL_BACKOFF_MS;

		while (attempt < MAX_RETRIES) {
			// Resources close in reverse order each attempt, first the client and then the pool.
			try (PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
					CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
							.setUserAgent("IPTVBoss/3.0").setConnectionManager(connectionManager).build()) {

				// The connection config is set after the client is built but before execute, which
				// is when connections are opened.
				connectionManager.setDefaultConnectionConfig(getConnectionConfig());
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

				// The String handler returns null for a non-2xx status, a missing body or a read
				// failure, and that null is what triggers another attempt.
				content = httpClient.execute(httpPost, RequestManager::handleResponse);
				if (content != null) {
					return content;
				}
				IPTVBoss.getMainLogger().write(
						"POST request to " + url + " returned null response (attempt " + (attempt + 1) + "/"
								+ MAX_RETRIES + ")",
						LogLevel.INFO);

			} catch (IOException e) {
				IPTVBoss.getMainLogger().write("POST request to " + url + " failed with error: " + e.getMessage()
						+ " (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")", LogLevel.INFO);
			}

			attempt++;
			if (attempt >= MAX_RETRIES) {
				IPTVBoss.getMainLogger().write("POST request to " + url + " failed after " + MAX_RETRIES + " attempts",
						LogLevel.INFO);
				break;
			}

			try {
				Thread.sleep(backoffTime);
				backoffTime = (int) (backoffTime * BACKOFF_MULTIPLIER * (0.9 + Math.random() * 0.2));
			} catch (InterruptedException ie) {
				IPTVBoss.getMainLogger().write("Thread interrupted during backoff: " + ie.getMessage(),
						LogLevel.INFO);
				Thread.currentThread().interrupt();
				// Leaves the loop with content unchanged, so the caller gets the last handled
				// result or the empty string.
				break;
			}
		}

		return content;
	}

	/**
	 * Follows the same attempt loop and return rules as post, but sends a GET with Keep-Alive and
	 * gzip default headers and a fixed user agent.
	 */
	public static String get(String url) {
		String content = "";
		int attempt = 0;
		int backoffTime = INITIAL_BACKOFF_MS;

		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Connection", "Keep-Alive"));
		headers.add(new BasicHeader("Accept-Encoding", "gzip"));

		while (attempt < MAX_RETRIES) {
			try (PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
					CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
							.setDefaultHeaders(headers).setUserAgent("okhttp/4.10.0-RC1")
							.setConnectionManager(connectionManager).build()) {

				connectionManager.setDefaultConnectionConfig(getConnectionConfig());
				HttpGet httpGet = new HttpGet(url);

				content = httpClient.execute(httpGet, RequestManager::handleResponse);
				if (content != null) {
					return content;
				}
				IPTVBoss.getMainLogger().write(
						"GET request to " + url + " returned null response (attempt " + (attempt + 1) + "/"
								+ MAX_RETRIES + ")",
						LogLevel.INFO);

			} catch (IOException e) {
				IPTVBoss.getMainLogger().write("GET request to " + url + " failed with error: " + e.getMessage()
						+ " (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")", LogLevel.INFO);
			}

			attempt++;
			if (attempt >= MAX_RETRIES) {
				IPTVBoss.getMainLogger().write("GET request to " + url + " failed after " + MAX_RETRIES + " attempts",
						LogLevel.INFO);
				break;
			}

			try {
				Thread.sleep(backoffTime);
				backoffTime = (int) (backoffTime * BACKOFF_MULTIPLIER * (0.9 + Math.random() * 0.2));
			} catch (InterruptedException ie) {
				IPTVBoss.getMainLogger().write("Thread interrupted during backoff: " + ie.getMessage(),
						LogLevel.INFO);
				Thread.currentThread().interrupt();
				break;
			}
		}

		return content;
	}

	/**
	 * Returns the body as a string for 2xx statuses and null otherwise. Non-2xx bodies are read
	 * only to log them. Every branch that gets an entity consumes it, including after a failed
	 * read.
	 */
	private static String handleResponse(ClassicHttpResponse response) {
		int status = response.getCode();
		IPTVBoss.getMainLogger().write("Received HTTP response with status code: " + status, LogLevel.VERBOSE);
		if (status >= 200 && status < 300) {
			HttpEntity respEntity = response.getEntity();
			if (respEntity != null) {
				try {
					String responseBody = EntityUtils.toString(respEntity);
					EntityUtils.consume(respEntity); // Consume the entity
					return responseBody;
				} catch (IOException | org.apache.hc.core5.http.ParseException e) {
					IPTVBoss.getMainLogger().write("Failed to read response body: " + e.getMessage(), LogLevel.INFO);
					try {
						EntityUtils.consume(respEntity);
					} catch (IOException ex) {
						IPTVBoss.getMainLogger().write("Failed to consume entity: " + ex.getMessage(), LogLevel.INFO);
					}
				}
			} else {
				IPTVBoss.getMainLogger().write("Response entity was null", LogLevel.INFO);
			}
		} else {
			IPTVBoss.getMainLogger().write("HTTP request failed with status code: " + status, LogLevel.INFO);
			// Try to read error response body
			HttpEntity respEntity = response.getEntity();
			if (respEntity != null) {
				try {
					String errorBody = EntityUtils.toString(respEntity);
					IPTVBoss.getMainLogger().write("Error response body: " + errorBody, LogLevel.INFO);
					EntityUtils.consume(respEntity);
				} catch (IOException | org.apache.hc.core5.http.ParseException e) {
					IPTVBoss.getMainLogger().write("Failed to read error response body: " + e.getMessage(),
							LogLevel.INFO);
					try {
						EntityUtils.consume(respEntity);
					} catch (IOException ex) {
						IPTVBoss.getMainLogger().write("Failed to consume entity: " + ex.getMessage(), LogLevel.INFO);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches JSON and maps it to T with a new ObjectMapper per call. A null or non-http(s) URI
	 * returns null without any request. A parse failure returns null at once without another
	 * attempt, while null responses and IOExceptions are tried again up to MAX_RETRIES.
	 */
	public static <T> T getMappedObject(URI uri, TypeReference<T> clazz) {
		if (!isValidUrl(uri)) {
			// Logs through safeUri, so the path and query never reach the log.
			IPTVBoss.getMainLogger().write("Invalid URL provided: " + safeUri(uri), LogLevel.INFO);
			return null;
		}
		int attempt = 0;
		int backoffTime = INITIAL_BACKOFF_MS;

		ObjectMapper mapper = new ObjectMapper();

		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("X-Api-Key", "API_KEY_PLACEHOLDER"));

		while (attempt < MAX_RETRIES) {
			try (PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
					CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
							.setUserAgent("IPTVBoss").setDefaultHeaders(headers).setConnectionManager(connectionManager)
							.build()) {

				connectionManager.setDefaultConnectionConfig(getConnectionConfig());
				HttpGet httpGet = new HttpGet(uri);

				String responseBody = httpClient.execute(httpGet, RequestManager::handleResponse);

				if (responseBody == null) {
					IPTVBoss.getMainLogger().write(
							"Request to " + safeUri(uri) + " returned null response (attempt " + (attempt + 1) + "/"
									+ MAX_RETRIES + ")",
							LogLevel.INFO);
				} else {
					// Handle potential wrapping parentheses
					if (responseBody.startsWith("(") && responseBody.endsWith(")")) {
						// Strips one outer pair of parentheses, so "({\"a\":1})" parses as
						// {"a":1}; only the outermost pair is removed.
						responseBody = responseBody.substring(1, responseBody.length() - 1);
					}

					try {
						return mapper.readValue(responseBody, clazz);
					} catch (IOException e) {
						IPTVBoss.getMainLogger().write(
								"Failed to parse response from " + safeUri(uri) + ": " + e.getMessage(),
								LogLevel.INFO);
						return null;
					}
				}

			} catch (IOException e) {
				IPTVBoss.getMainLogger().write("Request to " + safeUri(uri) + " failed with error: " + e.getMessage()
						+ " (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")", LogLevel.INFO);
			}

			attempt++;
			if (attempt >= MAX_RETRIES) {
				IPTVBoss.getMainLogger().write("Request to " + safeUri(uri) + " failed after " + MAX_RETRIES + " attempts",
						LogLevel.INFO);
				break;
			}

			try {
				Thread.sleep(backoffTime);
				backoffTime = (int) (backoffTime * BACKOFF_MULTIPLIER * (0.9 + Math.random() * 0.2));
			} catch (InterruptedException ie) {
				IPTVBoss.getMainLogger().write("Thread interrupted during backoff: " + ie.getMessage(),
						LogLevel.INFO);
				Thread.currentThread().interrupt();
				break;
			}
		}

		return null;
	}

	/**
	 * Reduces a URI to its scheme and host followed by a fixed placeholder. Port, user info, path
	 * and query are dropped, and missing parts read "unknown" or "unknown-host".
	 */
	private static String safeUri(URI uri) {
		if (uri == null) {
			return "null";
		}
		String scheme = uri.getScheme() == null ? "unknown" : uri.getScheme();
		String host = uri.getHost() == null ? "unknown-host" : uri.getHost();
		return scheme + "://" + host + "/<redacted-path>";
	}

	private static boolean isValidUrl(URI uri) {
		// A case-sensitive prefix test on the string form, so a scheme written in upper case is
		// rejected.
		return uri != null && (uri.toString().startsWith("https://") || uri.toString().startsWith("http://"));
	}

	public static <T> T getRequest(String endpoint, HttpClientResponseHandler<T> responseHandler) throws IOException {
		HttpUriRequestBase request = new HttpGet(endpoint);
		return makeRequest(request, responseHandler);
	}

	public static <T> T getRequest(String endpoint, String headerName, String headerValue,
			HttpClientResponseHandler<T> responseHandler) throws IOException {
		HttpUriRequestBase request = new HttpGet(endpoint);
		request.setHeader(headerName, headerValue);
		return makeRequest(request, responseHandler);
	}

	/**
	 * Runs the caller's handler for up to MAX_RETRIES attempts, each on a new client that sends
	 * the secheader default header, executing the same request object every time. A null result is
	 * treated like a failure and tried again. After the loop, the last IOException is rethrown if
	 * any attempt threw, even when later attempts returned null; otherwise null is returned.
	 */
	private static <T> T makeRequest(HttpUriRequestBase request, HttpClientResponseHandler<T> responseHandler)
			throws IOException {
		String userAgent = "IPTVBoss";
		// Read once so every log message names the same URL.
		String requestUrl = request.getRequestUri();

		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("secheader", "SECHEADER_VALUE_PLACEHOLDER"));

		int attempt = 0;
		int backoffTime = INITIAL_BACKOFF_MS;
		IOException lastException = null;

		while (attempt < MAX_RETRIES) {
			try (PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
					CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(getRequestConfig())
							.setUserAgent(userAgent).setDefaultHeaders(headers).setConnectionManager(connectionManager)
							.build()) {

				connectionManager.setDefaultConnectionConfig(getConnectionConfig());
				T result = httpClient.execute(request, responseHandler);
				if (result != null) {
					return result;
				}
				IPTVBoss.getMainLogger().write(
						"Request to " + requestUrl + " returned null result (attempt " + (attempt + 1) + "/"
								+ MAX_RETRIES + ")",
						LogLevel.INFO);

			} catch (IOException e) {
				lastException = e;
				IPTVBoss.getMainLogger().write("Request to " + requestUrl + " failed with error: " + e.getMessage()
						+ " (attempt " + (attempt + 1) + "/" + MAX_RETRIES + ")", LogLevel.INFO);
			}

			attempt++;
			if (attempt >= MAX_RETRIES) {
				IPTVBoss.getMainLogger().write("Request to " + requestUrl + " failed after " + MAX_RETRIES + " attempts",
						LogLevel.INFO);
				break;
			}

			try {
				Thread.sleep(backoffTime);
				backoffTime = (int) (backoffTime * BACKOFF_MULTIPLIER * (0.9 + Math.random() * 0.2));
			} catch (InterruptedException ie) {
				IPTVBoss.getMainLogger().write("Thread interrupted during backoff: " + ie.getMessage(),
						LogLevel.INFO);
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (lastException != null) {
			throw lastException;
		}
		return null;
	}

	private static int getUserTimeout() {
		// Takes the timeout in seconds from config, using 30 when config is null, and clamps it to
		// 5–300: a setting of 2 becomes 5, and 600 becomes 300.
		int timeout = IPTVBoss.getConfig() != null ? IPTVBoss.getConfig().getTimeOut() : 30;
		return Math.max(5, Math.min(timeout, 300)); // Clamp between 5-300 seconds
	}

	private static RequestConfig getRequestConfig() {
		int responseTimeout = getUserTimeout();
		// The wait for a pooled connection is capped at 10 s. With a user timeout of 30 the
		// response timeout is 30 s and the lease wait 10 s; with 5, both are 5 s.
		int requestTimeout = Math.min(10, responseTimeout); // Connection lease limit

		// Enabling content compression lets the client decode gzip and deflate responses before
		// handlers read them.
		return RequestConfig.custom()
				.setResponseTimeout(Timeout.ofSeconds(responseTimeout))
				.setConnectionRequestTimeout(Timeout.ofSeconds(requestTimeout))
				.setContentCompressionEnabled(true)
				.build();
	}

	private static ConnectionConfig getConnectionConfig() {
		int socketTimeout = getUserTimeout();
		// Connecting is capped at 10 s, while reads on an open socket may wait the full user
		// timeout.
		int connectTimeout = Math.min(10, socketTimeout);

		return ConnectionConfig.custom()
				.setConnectTimeout(Timeout.ofSeconds(connectTimeout))
				.setSocketTimeout(Timeout.ofSeconds(socketTimeout))
				.build();
	}

}

/*
 * Creates one scheduler, one rate limiter and one HTTP client per instance and shares them across
 * every getEventRegex call. Each call reads the API key from the application config, builds a
 * fresh GeminiRequest around the shared objects and returns the model's text or null. Because the
 * limiter is shared, all requests from one service instance draw from the same ten-token bucket.
 */
package io.github.mivivia.iptvboss.services.Gemini;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class GeminiService
{
	private ScheduledExecutorService scheduler;
	private TokenBucketRateLimiter tokenBucketRateLimiter;
	private final ApacheHttpClientFacade apacheHttpClientFacade;
	private final ObjectMapper objectMapper = new ObjectMapper();
	
	public GeminiService() {
		// Must run before createTokenBucketRateLmiter, whose constructor schedules its refill task
		// on this scheduler.
		startExecuterServer();
		createTokenBucketRateLmiter();
		// Five-second connect timeout, ten-second read timeout, up to 64 connections, redirects
		// followed.
		apacheHttpClientFacade = new ApacheHttpClientFacade(
				new HttpClientConfig(
                        5000,
                        10000,
                        64,
                        true,
                        "Mozilla/5.0 (X11; Linux i686; rv:142.0) Gecko/20100101 Firefox/142.0"

				)
		);
	}
	
	public String getEventRegex(String channelNames) {
		// A missing config yields an empty key, which leaves the request uninitialised, so the
		// call returns null.
		String apiKey = IPTVBoss.getConfig() == null ? "" : IPTVBoss.getConfig().getGeminiApiKey();
		GeminiRequest request = new GeminiRequest(apacheHttpClientFacade, tokenBucketRateLimiter, objectMapper, apiKey);
		Optional<String> result = request.getRegex(channelNames);
		return result.orElse(null);
	}
	
	
	private void createTokenBucketRateLmiter() {
		// 10 tokens, refill every 6 seconds = 10 requests/minute sustained
		tokenBucketRateLimiter = new TokenBucketRateLimiter(10, 6000L, scheduler);
	}
	
	private void startExecuterServer() {
        // Half the processors with a floor of two; for example, 8 processors give 4 threads and 2
        // give 2.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        scheduler = Executors.newScheduledThreadPool(threads, r -> {
            Thread t = new Thread(r);
            t.setName("BossScheduler-" + t.getName());
            // Daemon threads do not keep the JVM running after other threads finish.
            t.setDaemon(true);
            return t;
        });
	}
}

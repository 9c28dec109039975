package io.github.mivivia.iptvboss.services.Gemini;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lightweight token-bucket rate limiter.
 * Capacity = maximum burst size.
 * Tokens are refilled periodically using a scheduler.
 */
public final class TokenBucketRateLimiter {
    private final AtomicInteger tokens;
    private final long refillIntervalMillis;
    private final ScheduledExecutorService scheduler;

    /**
     * The bucket starts full, so capacity calls pass at once. One token is added per interval,
     * never above capacity. With 10 and 6000 ms, that is 10 immediately, then one every 6 s.
     */
    public TokenBucketRateLimiter(int capacity,
                                  long refillIntervalMillis,
                                  ScheduledExecutorService scheduler) {
        this.tokens = new AtomicInteger(capacity);
        this.refillIntervalMillis = refillIntervalMillis;
        this.scheduler = scheduler;

        // Refill tokens at fixed rate
        scheduler.scheduleAtFixedRate(() -> {
            if (tokens.get() < capacity) {
                tokens.incrementAndGet();
            }
        }, refillIntervalMillis, refillIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Attempts to acquire a token.
     * Returns a CompletableFuture that completes when a token is available.
     */
    public CompletableFuture<Void> acquire() {
        // The counter can dip below zero briefly; the next line restores it.
        if (tokens.getAndDecrement() > 0) {
            return CompletableFuture.completedFuture(null);
        }

        // Revert decrement
        tokens.incrementAndGet();

        // Wait one refill interval, then try again
        return CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(refillIntervalMillis);
            } catch (InterruptedException ignored) {}
        }, scheduler).thenCompose(v -> acquire());
    }

    /**
     * Shuts down the scheduler that was passed in, which also stops the refill task and any other
     * work on it.
     */
    public void shutdown() {
        scheduler.shutdown();
    }
}

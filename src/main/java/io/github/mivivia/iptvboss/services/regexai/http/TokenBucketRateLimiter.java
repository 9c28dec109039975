/*
 * Limits how often callers proceed with a token bucket that starts full at capacity. acquire takes
 * one token, and a task on the given scheduler adds one back every refillIntervalMillis up to
 * capacity. With capacity 10 and 6000 ms, ten calls pass at once and then about one more every six
 * seconds.
 */
package io.github.mivivia.iptvboss.services.regexai.http;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TokenBucketRateLimiter {
    private final AtomicInteger tokens;
    private final long refillIntervalMillis;
    private final ScheduledExecutorService scheduler;

    public TokenBucketRateLimiter(int capacity, long refillIntervalMillis, ScheduledExecutorService scheduler) {
        this.tokens = new AtomicInteger(capacity);
        this.refillIntervalMillis = refillIntervalMillis;
        this.scheduler = scheduler;
        scheduler.scheduleAtFixedRate(() -> {
            if (tokens.get() < capacity) {
                tokens.incrementAndGet();
            }
        }, refillIntervalMillis, refillIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public CompletableFuture<Void> acquire() {
        // getAndDecrement takes a token atomically. If the old value was zero or less, the
        // decrement is undone and the call waits one interval on the scheduler before trying
        // again, so the future completes only once a token is taken.
        if (tokens.getAndDecrement() > 0) {
            return CompletableFuture.completedFuture(null);
        }
        tokens.incrementAndGet();
        return CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(refillIntervalMillis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, scheduler).thenCompose(v -> acquire());
    }
}

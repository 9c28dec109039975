/*
 * Limits each key id to 60 requests in any rolling 60-second window, keeping a deque of accepted
 * request times per key. consume first drops times that have left the window. It then either
 * rejects, reporting the seconds until the oldest time leaves, or records the request and reports
 * how many requests remain.
 */
package io.github.mivivia.iptvboss.server;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Thread-safe rolling 60-second limiter. */
final class ApiKeyRateLimiter {
    static final int LIMIT = 60;
    static final long WINDOW_MS = 60_000L;
    private final LongSupplier clock;
    private final Map<String, ArrayDeque<Long>> requests = new HashMap<>();

    ApiKeyRateLimiter() {
        this(System::currentTimeMillis);
    }

    ApiKeyRateLimiter(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized LimitStatus consume(String keyId) {
        long now = clock.getAsLong();
        ArrayDeque<Long> times = requests.computeIfAbsent(keyId, ignored -> new ArrayDeque<>());
        // A time exactly 60 000 ms old already counts as outside the window.
        while (!times.isEmpty() && times.peekFirst() <= now - WINDOW_MS) {
            times.removeFirst();
        }
        if (times.size() >= LIMIT) {
            // Rejected requests are not recorded. Example: oldest at 10 000 and now at 65 500
            // gives 4 500 ms, rounded up to 5 seconds; the floor of 1 means 0 is never reported.
            long resetMs = times.peekFirst() + WINDOW_MS - now;
            return new LimitStatus(true, 0, Math.max(1, (resetMs + 999) / 1000));
        }
        times.addLast(now);
        return new LimitStatus(false, LIMIT - times.size(), Math.max(1, WINDOW_MS / 1000));
    }

    record LimitStatus(boolean limited, int remaining, long resetSeconds) {}
}

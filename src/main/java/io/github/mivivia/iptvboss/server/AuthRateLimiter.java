/*
 * Counts authentication failures per scope and client address in fixed ten-minute windows that
 * start at the first failure, and blocks a pair once its window holds five failures. recordFailure
 * opens or extends a window, recordSuccess clears it, and status reports whether the pair is
 * blocked and for how many seconds. The map is held to 10 000 entries by dropping expired windows
 * first and then the oldest ones. Every non-private method synchronizes on the instance.
 */
package io.github.mivivia.iptvboss.server;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Bounded fixed-window failure limiter for authentication and authorization prompts. */
final class AuthRateLimiter {
    static final int MAX_FAILURES = 5;
    static final long WINDOW_MS = 10 * 60_000L;
    static final int MAX_TRACKED_ATTEMPTS = 10_000;

    enum Scope {
        SIGN_IN,
        MFA,
        ADMIN_UNLOCK,
        ACCOUNT_CHANGE,
        API_KEY
    }

    private final LongSupplier clock;
    private final Map<AttemptKey, AttemptWindow> attempts = new HashMap<>();
    /**
     * Failures recorded since the last sweep of expired windows.
     */
    private int writesSincePrune;

    AuthRateLimiter() {
        this(System::currentTimeMillis);
    }

    AuthRateLimiter(LongSupplier clock) {
        this.clock = clock;
    }

    synchronized LimitStatus status(Scope scope, String clientAddress) {
        AttemptKey key = new AttemptKey(scope, normalize(clientAddress));
        long now = clock.getAsLong();
        AttemptWindow window = attempts.get(key);
        if (window == null) {
            return LimitStatus.allowed();
        }
        // An expired window is removed when read, so the next failure starts a fresh count.
        if (expired(window, now)) {
            attempts.remove(key);
            return LimitStatus.allowed();
        }
        // Blocking starts at the fifth failure; after four failures status still allows.
        if (window.failures < MAX_FAILURES) {
            return LimitStatus.allowed();
        }

        long remainingMs = window.startedAt + WINDOW_MS - now;
        // Seconds until the window that began at the first failure ends, rounded up. Example: a
        // window started at 0 and checked at 599 001 has 999 ms left, reported as 1 second.
        long retryAfterSeconds = Math.max(1, (remainingMs + 999) / 1000);
        return LimitStatus.blocked(retryAfterSeconds);
    }

    synchronized void recordFailure(Scope scope, String clientAddress) {
        long now = clock.getAsLong();
        AttemptKey key = new AttemptKey(scope, normalize(clientAddress));
        // A new window starts at this failure when none exists or the old one has ended; otherwise
        // the start time is kept, so later failures never push the block further out.
        attempts.compute(key, (ignored, current) -> {
            if (current == null || expired(current, now)) {
                return new AttemptWindow(now, 1);
            }
            return new AttemptWindow(current.startedAt, current.failures + 1);
        });

        writesSincePrune++;
        // Every 256th failure sweeps expired windows even while the map is under its cap.
        if (writesSincePrune >= 256) {
            attempts.entrySet().removeIf(entry -> expired(entry.getValue(), now));
            writesSincePrune = 0;
        }
        // Checked after every failure, since this failure may have added the 10 001st key.
        enforceCapacity(now);
    }

    synchronized void recordSuccess(Scope scope, String clientAddress) {
        attempts.remove(new AttemptKey(scope, normalize(clientAddress)));
    }

    synchronized int trackedAttemptCount() {
        return attempts.size();
    }

    private void enforceCapacity(long now) {
        if (attempts.size() <= MAX_TRACKED_ATTEMPTS) {
            return;
        }
        attempts.entrySet().removeIf(entry -> expired(entry.getValue(), now));
        // Reached only when the map is still over the cap after expired windows are cleared; each
        // pass scans every entry for the earliest start and removes that one.
        while (attempts.size() > MAX_TRACKED_ATTEMPTS) {
            AttemptKey oldest = attempts.entrySet().stream()
                    .min((left, right) -> Long.compare(left.getValue().startedAt, right.getValue().startedAt))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) {
                return;
            }
            attempts.remove(oldest);
        }
    }

    private static boolean expired(AttemptWindow window, long now) {
        return window.startedAt + WINDOW_MS <= now;
    }

    private static String normalize(String clientAddress) {
        // Null or blank addresses all share the single key unknown, so their failures are counted
        // together.
        return clientAddress == null || clientAddress.isBlank() ? "unknown" : clientAddress;
    }

    record LimitStatus(boolean limited, long retryAfterSeconds) {
        static LimitStatus allowed() {
            return new LimitStatus(false, 0);
        }

        static LimitStatus blocked(long retryAfterSeconds) {
            return new LimitStatus(true, retryAfterSeconds);
        }
    }

    private record AttemptKey(Scope scope, String clientAddress) {}

    private record AttemptWindow(long startedAt, int failures) {}
}

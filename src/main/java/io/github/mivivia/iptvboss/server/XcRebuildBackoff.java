/*
 * Tracks when the next exact-response rebuild may run. Each failure sets a retry time from its
 * category's base delay, doubled for each consecutive failure, and a success clears it. Every
 * method synchronizes on the instance, so the thread recording failures and the threads asking for
 * eligibility see one state.
 */
package io.github.mivivia.iptvboss.server;

import java.util.concurrent.TimeUnit;

/** Exponential backoff between failed exact-response rebuilds; the delay grows with consecutive failures. */
final class XcRebuildBackoff {
    enum FailureCategory {
        ORDINARY(TimeUnit.SECONDS.toNanos(30L)),
        DATABASE_UNAVAILABLE(TimeUnit.SECONDS.toNanos(15L)),
        /**
         * A zero base delay allows an immediate retry without raising the failure count.
         */
        INPUT_GENERATION_CHANGED(0L),
        OUT_OF_MEMORY(TimeUnit.MINUTES.toNanos(5L));

        private final long baseDelayNanos;

        FailureCategory(long baseDelayNanos) {
            this.baseDelayNanos = baseDelayNanos;
        }
    }

    private static final long MAX_DELAY_NANOS = TimeUnit.MINUTES.toNanos(30L);

    private int consecutiveFailures;
    private long retryAtNanos;
    private boolean waiting;
    private FailureCategory lastFailureCategory;

    synchronized boolean isEligible() {
        return remainingNanos() == 0L;
    }

    /**
     * Once the retry time has passed, the waiting flag is cleared here, so later calls return 0
     * without reading the clock.
     */
    synchronized long remainingNanos() {
        if (!waiting) {
            return 0L;
        }
        long remaining = retryAtNanos - System.nanoTime();
        if (remaining <= 0L) {
            waiting = false;
            return 0L;
        }
        return remaining;
    }

    synchronized FailureCategory lastFailureCategory() {
        return lastFailureCategory;
    }

    synchronized void recordSuccess() {
        consecutiveFailures = 0;
        waiting = false;
        lastFailureCategory = null;
    }

    synchronized void recordFailure(FailureCategory category) {
        lastFailureCategory = category;
        if (category.baseDelayNanos == 0L) {
            waiting = false;
            return;
        }
        // The count stops at 16, keeping the shift at most 15. With ORDINARY, failures one to
        // three wait 30, 60 and 120 seconds. The sixth waits 960 seconds, and the seventh reaches
        // the 30-minute cap.
        consecutiveFailures = Math.min(consecutiveFailures + 1, 16);
        long delay = Math.min(MAX_DELAY_NANOS, category.baseDelayNanos << (consecutiveFailures - 1));
        // A shifted delay that comes out zero or negative also falls back to the cap.
        retryAtNanos = System.nanoTime() + (delay <= 0L ? MAX_DELAY_NANOS : delay);
        waiting = true;
    }
}

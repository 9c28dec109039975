/*
 * Spaces out starts of work keyed by host, so that starts for one host are at least 250 ms apart
 * across all threads sharing an instance. host reduces a URL to a lower-case host key. await
 * blocks until that host's last recorded start is old enough, then records the new start and
 * returns true. Clock and sleeper are injected; SHARED uses System.nanoTime and Thread.sleep.
 */
package io.github.mivivia.iptvboss.sources;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class NoGuiUserCheckLimiter {
    static final NoGuiUserCheckLimiter SHARED = new NoGuiUserCheckLimiter(System::nanoTime, Thread::sleep);
    private static final long INTERVAL_NANOS = 250_000_000L;
    /**
     * Last granted start time per host, in clock nanos, guarded by the instance lock.
     */
    private final Map<String, Long> lastStart = new HashMap<>();
    private final LongSupplier clock;
    private final Sleeper sleeper;

    NoGuiUserCheckLimiter(LongSupplier clock, Sleeper sleeper) {
        this.clock = clock;
        this.sleeper = sleeper;
    }

    static String host(String url) {
        try {
            String host = URI.create(url).getHost();
            // Unparseable, null or hostless URLs all share the key invalid-host, so they are paced
            // together.
            return host == null ? "invalid-host" : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return "invalid-host";
        }
    }

    boolean await(String host, BooleanSupplier continueRunning) {
        while (true) {
            // Cancellation is checked on every pass, and it throws SourceSyncCancelledException
            // rather than returning false.
            SourceSyncCancellation.check();
            if (Thread.currentThread().isInterrupted() || !continueRunning.getAsBoolean()) return false;
            long wait;
            synchronized (this) {
                long now = clock.getAsLong();
                Long previous = lastStart.get(host);
                // Example: last start at 100 ms and now 180 ms gives a wait of 170 ms, so the
                // thread sleeps 100 ms and retries. The check and the update happen under one
                // lock, so two threads cannot claim the same slot.
                wait = previous == null ? 0L : INTERVAL_NANOS - (now - previous);
                if (wait <= 0L) {
                    lastStart.put(host, now);
                    return true;
                }
            }
            try {
                // The wait is rounded up to whole milliseconds and capped at 100 ms, so
                // cancellation and continueRunning are rechecked often.
                sleeper.sleep(Math.min(100L, (wait + 999_999L) / 1_000_000L));
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers and reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }
}

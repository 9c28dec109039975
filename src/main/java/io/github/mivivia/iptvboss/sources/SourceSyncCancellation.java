/*
 * Gives each thread a stack of cancellation contexts. open pushes a supplier-backed context and
 * returns a Scope whose close restores the previous one, so scopes must be closed in reverse
 * order. check throws SourceSyncCancelledException when the current supplier reports cancellation,
 * unless closeCancellationBoundary has marked that context. isRequested reads the same supplier
 * without throwing and ignores the mark. sleep waits in slices of at most 100 ms, checking between
 * them.
 */
package io.github.mivivia.iptvboss.sources;

import java.util.function.BooleanSupplier;

public final class SourceSyncCancellation {
    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private SourceSyncCancellation() {
    }

    public static Scope open(BooleanSupplier cancellationRequested) {
        Context previous = CURRENT.get();
        // A null supplier means the context is never cancelled.
        CURRENT.set(new Context(cancellationRequested == null ? () -> false : cancellationRequested));
        return new Scope(previous);
    }

    public static void check() {
        Context context = CURRENT.get();
        // Without an open scope, check never throws.
        if (context != null && !context.finalizationClosed && context.cancellationRequested.getAsBoolean()) {
            throw new SourceSyncCancelledException();
        }
    }

    public static boolean isRequested() {
        Context context = CURRENT.get();
        return context != null && context.cancellationRequested.getAsBoolean();
    }

    public static void closeCancellationBoundary() {
        Context context = CURRENT.get();
        // Marks only the innermost context; an outer context restored later is still cancellable.
        if (context != null) context.finalizationClosed = true;
    }

    public static void sleep(long millis) throws InterruptedException {
        // Negative input counts as zero, and one final check still runs. Example: 250 ms sleeps
        // 100, 100, then 50.
        long remaining = Math.max(0L, millis);
        while (remaining > 0L) {
            check();
            long interval = Math.min(100L, remaining);
            Thread.sleep(interval);
            remaining -= interval;
        }
        check();
    }

    public static final class Scope implements AutoCloseable {
        private final Context previous;
        private boolean closed;

        private Scope(Context previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // A repeated close is ignored, so the previous context is not restored twice.
            if (closed) return;
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private static final class Context {
        private final BooleanSupplier cancellationRequested;
        private boolean finalizationClosed;

        private Context(BooleanSupplier cancellationRequested) {
            this.cancellationRequested = cancellationRequested;
        }
    }
}

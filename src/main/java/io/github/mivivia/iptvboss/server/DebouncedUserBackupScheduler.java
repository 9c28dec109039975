/*
 * Collapses bursts of schedule() calls into one run of the publication on a single daemon thread,
 * because each call cancels the pending task and starts the delay again. A suppress/resume counter
 * holds runs back. A schedule() made while the counter is above zero is remembered and replayed
 * when the last resume() brings it back to zero. A scheduled run that throws is retried after at
 * least 30 seconds, and its message stays readable through lastFailure() until a later publication
 * succeeds. flush() cancels any pending run and publishes on the caller's thread, so its failure
 * reaches that caller.
 */
package io.github.mivivia.iptvboss.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes user changes once a burst of API mutations has settled: each schedule() restarts the delay. While
 * suppressed (an editor owns the database) nothing runs; flush() publishes at once and rethrows a failure.
 */
final class DebouncedUserBackupScheduler {
    private final Runnable publication;
    private final long delayMillis;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "xc-user-backup-debounce");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> pending;
    /**
     * Nesting count, so two suppress() calls need two resume() calls before anything is scheduled
     * again.
     */
    private int suppressed;
    private boolean requestedWhileSuppressed;
    private volatile String lastFailure = "";

    DebouncedUserBackupScheduler(Runnable publication, long delayMillis) {
        this.publication = publication;
        this.delayMillis = delayMillis;
    }

    synchronized void schedule() {
        if (suppressed > 0) {
            requestedWhileSuppressed = true;
            return;
        }
        cancelPending();
        pending = executor.schedule(this::runScheduled, delayMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void cancelPending() {
        if (pending != null) {
            // cancel(false) stops a task that has not started but lets a run already in progress
            // finish.
            pending.cancel(false);
            pending = null;
        }
    }

    synchronized void suppress() {
        suppressed++;
    }

    synchronized void resume() {
        if (suppressed > 0) {
            suppressed--;
        }
        if (suppressed == 0 && requestedWhileSuppressed) {
            requestedWhileSuppressed = false;
            schedule();
        }
    }

    void flush() {
        cancelPending();
        publish();
    }

    String lastFailure() {
        return lastFailure;
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private void runScheduled() {
        try {
            publish();
        } catch (RuntimeException e) {
            // Retry later; the failure stays visible through lastFailure().
            synchronized (this) {
                if (suppressed > 0) {
                    requestedWhileSuppressed = true;
                } else if (pending == null || pending.getDelay(TimeUnit.MILLISECONDS) <= 0) {
                    pending = executor.schedule(this::runScheduled, Math.max(delayMillis, 30_000L), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private void publish() {
        try {
            publication.run();
            lastFailure = "";
        } catch (RuntimeException e) {
            // A null message falls back to the exception's simple class name, so lastFailure() is
            // non-empty after every failure and empty after a success.
            lastFailure = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            throw e;
        }
    }
}

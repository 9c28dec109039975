/*
 * Profiles one synchronization run on its worker thread. While enabled, the instance is installed
 * as the thread's current diagnostics, so static phase calls charge elapsed nanos to the phase
 * being left. Progress counters come from total, entry and completed. A daemon scheduler calls
 * heartbeat every 30 seconds, logging counts, throughput, elapsed and per-phase times, plus the
 * worker's stack when it looks stalled. close stops the scheduler, restores the previous instance
 * and logs a final report; it must run on the creating thread because it resets the calling
 * thread's current instance.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class SourceSyncDiagnostics implements AutoCloseable {
    /**
     * JSON_READ is the phase active from construction until the first phase call.
     */
    public enum Phase {
        JSON_READ,
        CHANNEL_FIELDS,
        CATEGORY_LOOKUP,
        CHANNEL_LOOKUP,
        AUTO_EPG,
        AED_COLLECT,
        SOURCE_UPDATE,
        SOURCE_INSERT,
        DB_LOCK,
        DB_CONNECTION,
        DB_PREPARE,
        DB_BIND,
        DB_SOURCE_LOOKUP,
        DB_AED_CHECK,
        DB_AED_DELETE,
        DB_EXECUTE,
        DB_COMMIT
    }

    private static final ThreadLocal<SourceSyncDiagnostics> CURRENT = new ThreadLocal<>();
    /**
     * Captured at construction, so the constructing thread is the one observed in reports and
     * stack dumps.
     */
    private final Thread worker = Thread.currentThread();
    /**
     * Field initializers run before the constructor body, so this reads the outer instance before
     * the constructor replaces it; close puts it back.
     */
    private final SourceSyncDiagnostics previous = CURRENT.get();
    /**
     * Accumulated nanos for phases already left; the running phase's current stretch is added only
     * at report time.
     */
    private final EnumMap<Phase, Long> totals = new EnumMap<>(Phase.class);
    private final LongSupplier clock;
    private final Consumer<String> logger;
    private final String identity;
    private final long started;
    private final ScheduledExecutorService monitor;
    private final boolean enabled;

    private Phase phase = Phase.JSON_READ;
    private long phaseStarted;
    private long lastReport;
    /**
     * Stays -1 until total is called, shown as completed=N/-1.
     */
    private int total = -1;
    private int entry;
    private int completed;
    private int previousCompleted;
    private boolean closed;

    /**
     * Enabled only when the configured log level is VERBOSE; otherwise nothing is installed, no
     * scheduler starts and close does nothing. Messages go to the main logger at VERBOSE if one
     * exists.
     */
    public static SourceSyncDiagnostics start(int sourceId, Category.Type type) {
        return new SourceSyncDiagnostics(sourceId, type, System::nanoTime, message -> {
            if (IPTVBoss.getMainLogger() != null) IPTVBoss.getMainLogger().write(message, LogLevel.VERBOSE);
        }, true, IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getLogLevel() == LogLevel.VERBOSE);
    }

    SourceSyncDiagnostics(int sourceId, Category.Type type, LongSupplier clock, Consumer<String> logger, boolean scheduled) {
        this(sourceId, type, clock, logger, scheduled, true);
    }

    SourceSyncDiagnostics(int sourceId, Category.Type type, LongSupplier clock, Consumer<String> logger, boolean scheduled, boolean enabled) {
        this.clock = clock;
        this.logger = logger;
        this.identity = "sourceId=" + sourceId + " type=" + type;
        // All three timestamps start from the same clock reading.
        this.phaseStarted = this.lastReport = this.started = clock.getAsLong();
        this.enabled = enabled;
        if (enabled) CURRENT.set(this);
        // The thread is a daemon, so it does not keep the JVM running.
        this.monitor = scheduled && enabled ? Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "source-sync-diagnostics");
            thread.setDaemon(true);
            return thread;
        }) : null;
        // The first heartbeat comes after 30 seconds, and each later one 30 seconds after the
        // previous run ends.
        if (monitor != null) monitor.scheduleWithFixedDelay(this::heartbeat, 30, 30, TimeUnit.SECONDS);
    }

    public static void phase(Phase next) {
        SourceSyncDiagnostics current = CURRENT.get();
        // Does nothing when no enabled instance is current on this thread.
        if (current != null) current.changePhase(next);
    }

    /**
     * Example: in JSON_READ from 0 s, a switch at 5 s adds 5 s to JSON_READ's total and restarts
     * timing for the next phase. Switching to the same phase just banks the time so far.
     */
    private synchronized void changePhase(Phase next) {
        long now = clock.getAsLong();
        totals.merge(phase, now - phaseStarted, Long::sum);
        phase = next;
        phaseStarted = now;
    }

    public synchronized void total(int count) {
        if (enabled) total = count;
    }

    public synchronized void entry(int ordinal) {
        if (enabled) entry = ordinal;
    }

    public synchronized void completed() {
        if (enabled) completed++;
    }

    void heartbeat() {
        report(false);
    }

    private void report(boolean finished) {
        try {
            String message;
            boolean stalled;
            synchronized (this) {
                // Heartbeats after close are dropped, but the final report from close still runs.
                if (!enabled || closed && !finished) return;
                long now = clock.getAsLong();
                long activeMs = TimeUnit.NANOSECONDS.toMillis(now - phaseStarted);
                EnumMap<Phase, Long> millis = new EnumMap<>(Phase.class);
                totals.forEach((key, value) -> millis.put(key, TimeUnit.NANOSECONDS.toMillis(value)));
                // The running phase shows its banked total plus its current stretch.
                millis.put(phase, TimeUnit.NANOSECONDS.toMillis(totals.getOrDefault(phase, 0L) + now - phaseStarted));
                int delta = completed - previousCompleted;
                long intervalMs = TimeUnit.NANOSECONDS.toMillis(now - lastReport);
                // entriesPerSecond divides by at least 1 ms to avoid division by zero; 50
                // completions in 30,000 ms give 1.67.
                message = "Source sync diagnostic | " + identity + " finished=" + finished + " completed=" + completed + "/" + total
                        + " currentEntry=" + entry + " intervalCompleted=" + delta
                        + " intervalMs=" + intervalMs + " entriesPerSecond="
                        + String.format(Locale.ROOT, "%.2f", delta * 1_000.0 / Math.max(1L, intervalMs))
                        + " elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(now - started) + " phase=" + phase
                        + " phaseAgeMs=" + activeMs + " workerState=" + worker.getState()
                        + " interrupted=" + worker.isInterrupted() + " phaseTotalMs=" + millis;
                // A report counts as stalled when there were no completions since the last report
                // or the same phase has run at least 30 s; final reports never dump stacks.
                stalled = !finished && (delta == 0 || activeMs >= 30_000);
                // Resets the interval baseline, so the next report counts only newer completions.
                previousCompleted = completed;
                lastReport = now;
            }
            // Logging and thread inspection run outside the lock, so a slow logger or stack
            // capture does not block the worker's counter updates.
            logger.accept(message);
            if (stalled) {
                StringBuilder stack = new StringBuilder("Source sync stalled worker | " + identity);
                // Fetches up to 24 frames of the worker with its lock details; if no ThreadInfo
                // comes back, Thread.getStackTrace is used instead.
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(worker.threadId(), 24);
                if (info != null) {
                    stack.append(" state=").append(info.getThreadState())
                            .append(" lock=").append(info.getLockName())
                            .append(" lockOwnerId=").append(info.getLockOwnerId());
                }
                StackTraceElement[] frames = info == null ? worker.getStackTrace() : info.getStackTrace();
                for (int i = 0; i < Math.min(24, frames.length); i++) {
                    stack.append("\n    at ").append(frames[i]);
                }
                logger.accept(stack.toString());
            }
        } catch (RuntimeException ignored) {
            // Diagnostics must never alter synchronization control flow.
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // Only the first close on an enabled instance proceeds.
            if (!enabled || closed) return;
            closed = true;
        }
        // Stops future heartbeats; a heartbeat that reaches its check after this sees closed and
        // returns.
        if (monitor != null) monitor.shutdownNow();
        // Restores the instance that was current when this one was built, so nested runs resume
        // their own diagnostics.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
        // The final report is logged with finished=true and is never treated as stalled.
        report(true);
    }
}

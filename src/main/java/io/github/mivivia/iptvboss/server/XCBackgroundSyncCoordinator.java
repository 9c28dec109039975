package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.time.Instant;
import java.util.UUID;

/**
 * Runs at most one in-process sync for the XC server on a background thread and keeps its state for the Console:
 * phase, run id, start time, current item, message and whether cancellation was requested.
 */
public final class XCBackgroundSyncCoordinator {

    public enum Phase {
        IDLE,
        RUNNING,
        CANCELLING,
        DEGRADED
    }

    public enum StartResult {
        ACCEPTED,
        BUSY,
        SHUTTING_DOWN
    }

    public record Snapshot(Phase state, String runId, Instant startedAt, String currentItem, String message,
                           boolean cancelRequested) {
    }

    private Phase phase = Phase.IDLE;
    private String runId = "";
    private Instant startedAt;
    private String currentItem = "";
    private String message = "";
    private boolean cancelRequested;
    private boolean shuttingDown;
    private String cancelledInternalRun;
    private Thread worker;

    /** Starts the sync work on a daemon thread unless one is already running or the server is stopping. */
    public synchronized StartResult start(String name, Runnable work) {
        if (shuttingDown) {
            return StartResult.SHUTTING_DOWN;
        }
        if (phase == Phase.RUNNING || phase == Phase.CANCELLING) {
            return StartResult.BUSY;
        }
        phase = Phase.RUNNING;
        runId = UUID.randomUUID().toString();
        startedAt = Instant.now();
        currentItem = "";
        message = name == null ? "Sync running." : name;
        cancelRequested = false;
        String currentRun = runId;
        worker = new Thread(() -> run(currentRun, work), "xc-background-sync");
        worker.setDaemon(true);
        worker.start();
        return StartResult.ACCEPTED;
    }

    private void run(String currentRun, Runnable work) {
        try {
            work.run();
            finish(currentRun, Phase.IDLE, cancelRequested ? "Sync cancelled." : "Sync finished.");
        } catch (RuntimeException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            finish(currentRun, Phase.DEGRADED, "Sync failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private synchronized void finish(String currentRun, Phase next, String text) {
        if (!currentRun.equals(runId)) {
            return;
        }
        phase = next;
        message = text;
        currentItem = "";
        worker = null;
    }

    public synchronized void update(String item, String text) {
        if (phase == Phase.RUNNING || phase == Phase.CANCELLING) {
            currentItem = item == null ? "" : item;
            message = text == null ? message : text;
        }
    }

    public synchronized void requestCancellation() {
        if (phase == Phase.RUNNING) {
            phase = Phase.CANCELLING;
            cancelRequested = true;
            message = "Cancellation requested.";
        } else if (IPTVBoss.isInternalSyncActive()) {
            cancelledInternalRun = internalRunKey();
        }
    }

    /** True when our run, or the in-process sync IPTVBoss runs right now, was asked to stop. */
    public synchronized boolean isCancellationRequested() {
        if (phase == Phase.RUNNING || phase == Phase.CANCELLING) {
            return cancelRequested;
        }
        return IPTVBoss.isInternalSyncActive() && internalRunKey().equals(cancelledInternalRun);
    }

    private static String internalRunKey() {
        String id = IPTVBoss.getCurrentSyncRunId();
        return id == null ? "" : id;
    }

    public synchronized boolean isRunning() {
        return phase == Phase.RUNNING || phase == Phase.CANCELLING;
    }

    /** Also reports a sync that IPTVBoss runs inside this process (tryStartNoGui) while none of ours runs. */
    public synchronized Snapshot snapshot() {
        boolean ours = phase == Phase.RUNNING || phase == Phase.CANCELLING;
        if (!ours && IPTVBoss.isInternalSyncActive()) {
            Long started = IPTVBoss.getCurrentSyncRunStartedAtMillis();
            boolean cancelling = isCancellationRequested();
            return new Snapshot(cancelling ? Phase.CANCELLING : Phase.RUNNING, internalRunKey(),
                    started == null ? null : Instant.ofEpochMilli(started), "",
                    cancelling ? "Cancellation requested." : "Sync running.", cancelling);
        }
        return new Snapshot(phase, runId, startedAt, currentItem, message, cancelRequested);
    }

    /** Refuses new runs, asks a running one to stop and waits up to the given time for it. */
    public void shutdown(long waitMillis) {
        Thread running;
        synchronized (this) {
            shuttingDown = true;
            running = worker;
        }
        requestCancellation();
        if (running != null) {
            try {
                running.join(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

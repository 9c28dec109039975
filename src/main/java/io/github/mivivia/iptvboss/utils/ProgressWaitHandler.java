/*
 * Tracks running background operations in a concurrent map keyed by increasing ids and controls
 * whether they may start while an application shutdown is under way. Callers register an operation
 * and get an Ownership handle, then use it to set the worker name, GUI-blocking flag and
 * cancellation action, and finally release it with a terminal state, which removes it from the
 * map. Shutdown proceeds in order: markShutdownPending refuses new shutdown-blocking
 * registrations, tryBeginShutdown succeeds only once none remain, and after a failure the flags
 * are either reset or kept for a retry. Every change is reported to an optional change listener
 * and a per-operation lifecycle listener, and exceptions from either listener are swallowed.
 */
package io.github.mivivia.iptvboss.utils;

import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class ProgressWaitHandler {

    public enum PresentationScope {
        APPLICATION,
        LOCAL,
        NONE
    }

    public enum LifecycleState {
        ACTIVE,
        CANCELLATION_REQUESTED,
        SUCCEEDED,
        FAILED,
        RELEASED
    }

    public enum OperationKind {
        PRODUCER,
        PROGRESS_ADAPTER
    }

    public record OperationSnapshot(
            long id,
            String title,
            long startedAtMillis,
            String workerName,
            LifecycleState state,
            boolean guiBlocking,
            boolean shutdownBlocking,
            boolean cancellationAvailable,
            PresentationScope presentationScope,
            OperationKind operationKind) {

        /**
         * Clamped at zero so a backward wall-clock step never yields a negative age.
         */
        public long ageMillis() {
            return Math.max(0L, System.currentTimeMillis() - startedAtMillis);
        }
    }

    /**
     * Handle returned by registration; being an inner class lets release delegate to the enclosing
     * handler, and its private constructor means only the handler can create one.
     */
    public final class Ownership {
        private final ActiveOperation operation;

        private Ownership(ActiveOperation operation) {
            this.operation = operation;
        }

        public long id() {
            return operation.id;
        }

        public void setWorker(Thread worker) {
            // Only the thread's name is stored, and a null worker clears it.
            operation.workerName = worker == null ? null : worker.getName();
            notifyLifecycle(operation);
        }

        public void markCancellationRequested() {
            // Skipped once released, so a terminal state written by release is not replaced by
            // CANCELLATION_REQUESTED.
            if (!operation.released.get()) {
                operation.state = LifecycleState.CANCELLATION_REQUESTED;
                notifyLifecycle(operation);
                notifyChanged();
            }
        }

        public void release(LifecycleState terminalState) {
            // Delegates so that the handler's compareAndSet decides which of several release calls
            // takes effect.
            ProgressWaitHandler.this.release(this, terminalState);
        }

        public boolean isReleased() {
            return operation.released.get();
        }

        private ActiveOperation operation() {
            return operation;
        }
    }

    /**
     * Mutable fields are volatile because owners write them while listeners, snapshots and the
     * diagnostics thread read them, and released is atomic so that only one release succeeds.
     */
    private static final class ActiveOperation {
        private final long id;
        private final String title;
        private final long startedAtMillis;
        private volatile boolean cancellationAvailable;
        private final PresentationScope presentationScope;
        private final OperationKind operationKind;
        private final AtomicBoolean released = new AtomicBoolean(false);
        private volatile String workerName;
        private volatile LifecycleState state = LifecycleState.ACTIVE;
        private volatile boolean guiBlocking;
        private final boolean shutdownBlocking;
        private final ProgressWait progressWait;
        private volatile Runnable cancellationAction;

        private ActiveOperation(long id, String title, boolean guiBlocking,
                                boolean shutdownBlocking, boolean cancellationAvailable,
                                PresentationScope presentationScope,
                                ProgressWait progressWait, Runnable cancellationAction) {
            this.id = id;
            // A null or blank title such as "  " is stored as "Unnamed operation".
            this.title = title == null || title.isBlank() ? "Unnamed operation" : title;
            this.startedAtMillis = System.currentTimeMillis();
            this.guiBlocking = guiBlocking;
            this.shutdownBlocking = shutdownBlocking;
            this.cancellationAvailable = cancellationAvailable;
            this.presentationScope = presentationScope == null ? PresentationScope.NONE : presentationScope;
            // The kind is derived from whether a ProgressWait was given: null means PRODUCER.
            this.operationKind = progressWait == null ? OperationKind.PRODUCER : OperationKind.PROGRESS_ADAPTER;
            this.progressWait = progressWait;
            this.cancellationAction = cancellationAction;
        }

        /**
         * Copies current field values into an immutable record; the fields are read one by one,
         * without a lock.
         */
        private OperationSnapshot snapshot() {
            return new OperationSnapshot(
                    id,
                    title,
                    startedAtMillis,
                    workerName,
                    state,
                    guiBlocking,
                    shutdownBlocking,
                    cancellationAvailable,
                    presentationScope,
                    operationKind);
        }
    }

    /**
     * Starts at zero, so the first registration gets id 1 and later ids increase in registration
     * order.
     */
    private final AtomicLong nextId = new AtomicLong();
    private final ConcurrentMap<Long, ActiveOperation> operations = new ConcurrentHashMap<>();
    private volatile Runnable changeListener;
    private volatile Consumer<OperationSnapshot> lifecycleListener;
    /**
     * Maps an operation id to the time of its last long-running report; release removes the entry.
     */
    private final ConcurrentMap<Long, Long> longRunningDiagnostics = new ConcurrentHashMap<>();
    /**
     * The thread is a daemon, so it does not keep the JVM alive at exit.
     */
    private final ScheduledExecutorService diagnosticsExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "progress-wait-diagnostics");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards the three shutdown flags and makes the admission check plus map insertion atomic with
     * respect to tryBeginShutdown.
     */
    private final Object shutdownAdmissionLock = new Object();
    private boolean shutdownPending;
    private boolean shutdownStarted;
    private boolean shutdownUiInteractionBlocked;
    private volatile Runnable beforeAdmissionCommitHook;

    public ProgressWaitHandler() {
        // First check runs 30 seconds after construction, then every 30 seconds.
        diagnosticsExecutor.scheduleAtFixedRate(this::notifyLongRunningOperations, 30, 30, TimeUnit.SECONDS);
    }

    public Ownership register(ProgressWait progressWait, String title, boolean guiBlocking,
                              boolean shutdownBlocking, boolean cancellationAvailable,
                              PresentationScope presentationScope, Runnable cancellationAction) {
        // Same as registerIfAllowed, so it can also return null.
        return registerIfAllowed(progressWait, title, guiBlocking, shutdownBlocking,
                cancellationAvailable, presentationScope, cancellationAction);
    }

    public Ownership registerIfAllowed(ProgressWait progressWait, String title, boolean guiBlocking,
                                       boolean shutdownBlocking, boolean cancellationAvailable,
                                       PresentationScope presentationScope,
                                       Runnable cancellationAction) {
        ActiveOperation operation;
        synchronized (shutdownAdmissionLock) {
            // Only shutdown-blocking registrations are refused once shutdown is pending or
            // started; others are still admitted. Callers must handle a null result.
            if (shutdownBlocking && (shutdownPending || shutdownStarted)) {
                return null;
            }
            long id = nextId.incrementAndGet();
            operation = new ActiveOperation(id, title, guiBlocking, shutdownBlocking,
                    cancellationAvailable, presentationScope, progressWait, cancellationAction);
            Runnable hook = beforeAdmissionCommitHook;
            if (hook != null) {
                hook.run();
            }
            // Inserting under the same lock that tryBeginShutdown holds means shutdown cannot
            // begin between the admission check and the operation becoming visible.
            operations.put(id, operation);
        }
        // Listeners are called after the lock is left, so listener code never runs while holding
        // it.
        notifyLifecycle(operation);
        notifyChanged();
        return new Ownership(operation);
    }

    public Ownership registerProducer(String title, boolean guiBlocking,
                                      boolean shutdownBlocking, boolean cancellationAvailable,
                                      Runnable cancellationAction) {
        // Producers have no ProgressWait and no presentation scope.
        return registerIfAllowed(null, title, guiBlocking, shutdownBlocking,
                cancellationAvailable, PresentationScope.NONE, cancellationAction);
    }

    public void markShutdownPending() {
        synchronized (shutdownAdmissionLock) {
            shutdownPending = true;
        }
        notifyChanged();
    }

    public boolean isShutdownPending() {
        synchronized (shutdownAdmissionLock) {
            return shutdownPending;
        }
    }

    public boolean tryBeginShutdown() {
        synchronized (shutdownAdmissionLock) {
            // Succeeds once per pending cycle. For example, if shutdown is pending and one
            // unreleased shutdown-blocking operation exists, it returns false; after that
            // operation is released it returns true; further calls return false because
            // shutdownStarted is set.
            if (!shutdownPending || shutdownStarted || hasShutdownBlockingOperationsLocked()) {
                return false;
            }
            shutdownStarted = true;
            return true;
        }
    }

    public boolean isShutdownStarted() {
        synchronized (shutdownAdmissionLock) {
            return shutdownStarted;
        }
    }

    public void resetShutdownAfterFailure() {
        synchronized (shutdownAdmissionLock) {
            // Clears all three flags, reopening admission for shutdown-blocking work and
            // unblocking the UI.
            shutdownStarted = false;
            shutdownPending = false;
            shutdownUiInteractionBlocked = false;
        }
        notifyChanged();
    }

    public void retainShutdownBlockForRetry() {
        synchronized (shutdownAdmissionLock) {
            // Keeps admission closed and the UI blocked, but clears shutdownStarted so a later
            // tryBeginShutdown can succeed again.
            shutdownStarted = false;
            shutdownPending = true;
            shutdownUiInteractionBlocked = true;
        }
        notifyChanged();
    }

    public void setGuiBlocking(Ownership ownership, boolean guiBlocking) {
        // Ignored for a null or already released handle.
        if (ownership == null || ownership.isReleased()) {
            return;
        }
        ownership.operation().guiBlocking = guiBlocking;
        notifyLifecycle(ownership.operation());
        notifyChanged();
    }

    public void setCancellationAction(Ownership ownership, Runnable cancellationAction) {
        if (ownership == null || ownership.isReleased()) {
            return;
        }
        ActiveOperation operation = ownership.operation();
        operation.cancellationAction = cancellationAction;
        // Availability follows whether an action is set, so passing null turns cancellation off,
        // including for operations that cancel through their ProgressWait.
        operation.cancellationAvailable = cancellationAction != null;
        notifyLifecycle(operation);
        notifyChanged();
    }

    public void release(Ownership ownership, LifecycleState terminalState) {
        if (ownership == null) {
            return;
        }
        ActiveOperation operation = ownership.operation();
        // Only the first call gets past this; repeated releases return without notifying anyone.
        if (!operation.released.compareAndSet(false, true)) {
            return;
        }
        // A null terminal state is recorded as RELEASED, and the lifecycle listener sees the
        // terminal state before the entry is removed.
        operation.state = terminalState == null ? LifecycleState.RELEASED : terminalState;
        notifyLifecycle(operation);
        // The two-argument remove deletes the entry only while it still maps to this same object.
        operations.remove(operation.id, operation);
        longRunningDiagnostics.remove(operation.id);
        notifyChanged();
    }

    public List<OperationSnapshot> getActiveOperations() {
        List<OperationSnapshot> snapshots = new ArrayList<>();
        for (ActiveOperation operation : operations.values()) {
            snapshots.add(operation.snapshot());
        }
        // Sorted by id, which is registration order, and returned as an unmodifiable list.
        snapshots.sort(Comparator.comparingLong(OperationSnapshot::id));
        return List.copyOf(snapshots);
    }

    public boolean inProgress() {
        // True for any registered operation, whether or not it blocks the GUI or shutdown.
        return !operations.isEmpty();
    }

    public boolean hasGuiBlockingOperations() {
        // A shutdown retained for retry keeps the UI blocked even without active operations.
        synchronized (shutdownAdmissionLock) {
            return shutdownUiInteractionBlocked ||
                    operations.values().stream()
                            .anyMatch(operation -> !operation.released.get() && operation.guiBlocking);
        }
    }

    public boolean hasShutdownBlockingOperations() {
        synchronized (shutdownAdmissionLock) {
            return hasShutdownBlockingOperationsLocked();
        }
    }

    /**
     * The caller must hold shutdownAdmissionLock.
     */
    private boolean hasShutdownBlockingOperationsLocked() {
        return operations.values().stream()
                .anyMatch(operation -> !operation.released.get() && operation.shutdownBlocking);
    }

    public List<OperationSnapshot> getShutdownBlockingOperations() {
        // Built from getActiveOperations, so the result is also ordered by id.
        return getActiveOperations().stream()
                .filter(OperationSnapshot::shutdownBlocking)
                .toList();
    }

    public void requestCancellationForShutdown() {
        // Iterates without the admission lock and skips released or non-cancellable operations.
        for (ActiveOperation operation : operations.values()) {
            if (operation.released.get() || !operation.cancellationAvailable) {
                continue;
            }
            // The state is set and reported before cancellation is invoked.
            operation.state = LifecycleState.CANCELLATION_REQUESTED;
            notifyLifecycle(operation);
            try {
                // A ProgressWait takes precedence; the cancellation action is used only for
                // operations without one.
                if (operation.progressWait != null) {
                    operation.progressWait.requestCancellation();
                } else if (operation.cancellationAction != null) {
                    operation.cancellationAction.run();
                }
            } catch (Throwable ignored) {
                // A failing cancellation must not stop the remaining operations from being cancelled.
            }
        }
        notifyChanged();
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public void setLifecycleListener(Consumer<OperationSnapshot> lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    /**
     * Package-private: the hook runs inside the admission lock just before a new operation is
     * inserted.
     */
    void setBeforeAdmissionCommitHook(Runnable hook) {
        this.beforeAdmissionCommitHook = hook;
    }

    public ProgressWait getCurrentProgressWait() {
        // Picks the unreleased adapter with the highest id, the most recently registered one, or
        // null if there is none.
        return operations.values().stream()
                .filter(operation -> operation.progressWait != null && !operation.released.get())
                .max(Comparator.comparingLong(operation -> operation.id))
                .map(operation -> operation.progressWait)
                .orElse(null);
    }

    public String describeShutdownBlockingOperations() {
        // Each entry looks like "#3 Import ageMs=4100 worker=unknown cancellable=true
        // state=ACTIVE"; several entries are joined with "; ", and an empty list gives "none".
        return getShutdownBlockingOperations().stream()
                .map(operation -> "#" + operation.id() + " " + operation.title()
                        + " ageMs=" + operation.ageMillis()
                        + " worker=" + (operation.workerName() == null ? "unknown" : operation.workerName())
                        + " cancellable=" + operation.cancellationAvailable()
                        + " state=" + operation.state())
                .reduce((left, right) -> left + "; " + right)
                .orElse("none");
    }

    private void notifyChanged() {
        // Reading the volatile field once into a local means a concurrent change cannot slip in
        // between the null check and the call.
        Runnable listener = changeListener;
        if (listener == null) {
            return;
        }
        // Listener exceptions are swallowed so a failing listener cannot interrupt the state
        // change that triggered it.
        try {
            listener.run();
        } catch (Throwable ignored) {
        }
    }

    private void notifyLifecycle(ActiveOperation operation) {
        Consumer<OperationSnapshot> listener = lifecycleListener;
        if (listener == null) {
            return;
        }
        try {
            listener.accept(operation.snapshot());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the diagnostics thread and re-sends a lifecycle snapshot for each unreleased
     * operation that is at least 30 seconds old.
     */
    private void notifyLongRunningOperations() {
        long now = System.currentTimeMillis();
        for (ActiveOperation operation : operations.values()) {
            if (operation.released.get() || now - operation.startedAtMillis < Duration.ofSeconds(30).toMillis()) {
                continue;
            }
            // For example, for an operation started at t=0, the tick at 30000 ms finds no entry,
            // records 30000 and reports. At 60000 ms the previous value 30000 is exactly 30000 ms
            // old, so it is not skipped, and the operation is reported again.
            Long previous = longRunningDiagnostics.putIfAbsent(operation.id, now);
            if (previous != null && now - previous < Duration.ofSeconds(30).toMillis()) {
                continue;
            }
            // Refreshes the timestamp that putIfAbsent left unchanged when an entry already
            // existed.
            longRunningDiagnostics.put(operation.id, now);
            notifyLifecycle(operation);
        }
    }
}

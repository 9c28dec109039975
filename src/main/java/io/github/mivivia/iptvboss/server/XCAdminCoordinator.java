/*
 * Guards the database with one fair ReentrantLock that is taken with a timeout. Mutations,
 * snapshots and restores each hold the lock while they run, and a wait that times out becomes a
 * BossAdminException carrying an HTTP-style status. Counters and flags report what is waiting, and
 * a queued restore makes new mutations fail with 503. Snapshot and restore each have a begin and a
 * finish call, which must run on the same thread, because only the thread holding the lock can
 * release it.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes what changes or copies the XC server's database: user mutations (Console and API), database snapshots
 * for publication, link restores that replace the database, and runtime reloads requested by a linked client.
 */
final class XCAdminCoordinator {
    private static final long MUTATION_WAIT_SECONDS = 15L;
    private static final long SNAPSHOT_WAIT_SECONDS = 30L;
    private static final long RESTORE_WAIT_SECONDS = 120L;

    /**
     * Fairness hands the lock out roughly in arrival order, so a restore is not starved by a
     * steady stream of mutations.
     */
    private final ReentrantLock databaseLock = new ReentrantLock(true);
    private final AtomicInteger queuedMutations = new AtomicInteger();
    private final AtomicBoolean restoreQueued = new AtomicBoolean();
    private final AtomicBoolean reloadQueued = new AtomicBoolean();

    <T> T submitMutation(String name, Callable<T> action) {
        // Checked before the mutation joins the queue, so a mutation that arrives after
        // beginLinkRestore is refused at once instead of waiting behind the restore.
        if (restoreQueued.get()) {
            throw new BossAdminException(503, "A database restore is in progress. Retry after it completes.");
        }
        queuedMutations.incrementAndGet();
        try {
            acquire(MUTATION_WAIT_SECONDS, 409, "The XC Server database is busy. Retry shortly.");
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                IPTVBoss.getMainLogger().write("XC mutation " + name + " failed: " + e.getMessage(), LogLevel.INFO);
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                // Reached only after acquire succeeded, because a failed acquire throws before
                // this inner try is entered.
                databaseLock.unlock();
            }
        } finally {
            queuedMutations.decrementAndGet();
        }
    }

    <T> T submitExternalMutation(String name, Callable<T> action) {
        return submitMutation(name, action);
    }

    void beginDatabaseSnapshot() {
        acquire(SNAPSHOT_WAIT_SECONDS, 503, "The XC Server database is busy and cannot be copied right now.");
    }

    void finishDatabaseSnapshot() {
        // A call from a thread that does not hold the lock does nothing. A thread that entered the
        // lock twice needs two finishes.
        if (databaseLock.isHeldByCurrentThread()) {
            databaseLock.unlock();
        }
    }

    void beginLinkRestore() {
        restoreQueued.set(true);
        try {
            acquire(RESTORE_WAIT_SECONDS, 409, "The XC Server database is busy. Retry the restore shortly.");
        } catch (RuntimeException e) {
            restoreQueued.set(false);
            throw e;
        }
    }

    void finishLinkRestore() {
        finishDatabaseSnapshot();
        restoreQueued.set(false);
    }

    /** Runs a runtime reload on its own thread once pending mutations, snapshots and restores are done. */
    boolean queueReload(Runnable reload) {
        // Only one reload can be pending; a second request while one is queued returns false.
        if (!reloadQueued.compareAndSet(false, true)) {
            return false;
        }
        Thread thread = new Thread(() -> {
            try {
                // Locking and then unlocking at once only waits until earlier holders and waiters
                // of the fair lock are done; the reload itself runs without the lock.
                databaseLock.lock();
                databaseLock.unlock();
                reload.run();
            } catch (RuntimeException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            } finally {
                reloadQueued.set(false);
            }
        }, "xc-queued-reload");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    boolean isMutationQueued() {
        return queuedMutations.get() > 0;
    }

    boolean isReloadQueued() {
        return reloadQueued.get();
    }

    boolean isRestoreQueued() {
        return restoreQueued.get();
    }

    private void acquire(long seconds, int status, String message) {
        try {
            if (!databaseLock.tryLock(seconds, TimeUnit.SECONDS)) {
                throw new BossAdminException(status, message);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BossAdminException(503, message);
        }
    }
}

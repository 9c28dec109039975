/*
 * Turns the first uncaught exception in any thread into an emergency report, a cleanup run and an
 * exit with status 1. A watchdog halts the JVM if those steps have not ended the process within
 * the deadline. install registers one shared handler as the default handler, and any failure after
 * the first returns immediately.
 */
package io.github.mivivia.iptvboss;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

/**
 * Makes a fatal daemon failure visible instead of leaving an invisible zombie process.
 */
final class NoGuiFatalHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set by install and read by isFailing and isInstalled.
     */
    private static volatile NoGuiFatalHandler installed;

    private final AtomicBoolean failing = new AtomicBoolean();
    private final CountDownLatch fatalSignal = new CountDownLatch(1);
    private final Runnable cleanup;
    private final IntConsumer exit;

    NoGuiFatalHandler(Runnable cleanup, IntConsumer exit, IntConsumer halt, long deadlineMillis) {
        this.cleanup = cleanup;
        this.exit = exit;
        // The watchdog waits for the first fatal signal and then allows deadlineMillis for cleanup
        // and exit before halting with status 1. An interrupt ends it without halting.
        Thread watchdog = new Thread(
                () -> {
                    try {
                        fatalSignal.await();
                        Thread.sleep(deadlineMillis);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    halt.accept(1);
                },
                "nogui-fatal-watchdog");
        // A daemon thread, so a process that never fails is not kept alive by the waiting
        // watchdog.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    static void install() {
        if (installed != null) return;
        installed = new NoGuiFatalHandler(
                IPTVBoss::closeFailedNoGui,
                System::exit,
                status -> Runtime.getRuntime().halt(status),
                30_000);
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    static boolean isFailing() {
        return installed != null && installed.failing.get();
    }

    static boolean isInstalled() {
        return installed != null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Only the first failing thread gets past this point, and every later one returns at once.
        if (!failing.compareAndSet(false, true)) return;
        // Signalled before the report and the cleanup, so the halt deadline also covers a hang in
        // either of them.
        fatalSignal.countDown();
        try {
            NoGuiDiagnostics.emergency("Fatal NoGUI error in thread " + thread.getName(), throwable);
            cleanup.run();
        } catch (Throwable cleanupFailure) {
            NoGuiDiagnostics.emergency("Fatal NoGUI cleanup failed", cleanupFailure);
        } finally {
            // The exit is requested even when the cleanup throws.
            exit.accept(1);
        }
    }

    /**
     * Runs the action and sends any Throwable to emergency under the operation text instead of
     * letting it propagate.
     */
    static void attempt(String operation, Runnable action) {
        try {
            action.run();
        } catch (Throwable failure) {
            NoGuiDiagnostics.emergency(operation, failure);
        }
    }
}

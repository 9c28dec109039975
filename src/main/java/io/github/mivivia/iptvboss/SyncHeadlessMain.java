package io.github.mivivia.iptvboss;

/**
 * Direct entry point for a sync-only headless Java process.
 */
public final class SyncHeadlessMain {

    private SyncHeadlessMain() {
    }

    public static void main(String[] args) {
        // Installed first, so failures during bootstrap are also caught.
        NoGuiFatalHandler.install();
        HeadlessBootstrap.initializeSyncProcess(args);
        IPTVBoss.runHeadlessSync(args);
    }
}

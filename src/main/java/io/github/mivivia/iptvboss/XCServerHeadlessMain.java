/*
 * Starts the headless XC server: after bootstrap it either runs an admin reset and exits with that
 * result, or runs the server.
 */
package io.github.mivivia.iptvboss;

/**
 * Entry point for the headless XC server process.
 */
public final class XCServerHeadlessMain {

    private XCServerHeadlessMain() {
    }

    public static void main(String[] args) {
        HeadlessBootstrap.initializeServerProcess(args);
        if (IPTVBoss.isXcAdminResetRequested()) {
            System.exit(IPTVBoss.runXcAdminReset());
            return;
        }
        IPTVBoss.runHeadlessXCServer(false);
    }
}

package io.github.mivivia.iptvboss.server;

/** Whether the XC server can serve requests or still waits for (or runs) a bootstrap database restore. */
enum XCServerStartupState {
    READY,
    BOOTSTRAP_REQUIRED,
    BOOTSTRAP_RESTORING,
    BOOTSTRAP_RESTORE_FAILED
}

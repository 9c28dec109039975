/*
 * Restores the XC server's database from a backup link in two modes. A bootstrap restore runs
 * while the server still awaits its first database. A link restore replaces the database of a
 * running server. Both go through queue, which checks the URL, normalizes it, claims the single
 * restoreInProgress flag and starts a daemon thread; that thread downloads to a temp file,
 * restores, runs an optional cloud check, and in its finally clears the flag and deletes the file.
 * Bootstrap progress is reported through the server's startup state and message, link restore
 * progress through linkRestoreState and linkRestoreMessage, and both status builders expose them
 * as JSON for polling.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

final class XCServerBootstrapService {

    /**
     * Used here only to create JSON nodes.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AtomicBoolean restoreInProgress = new AtomicBoolean(false); // true while a restore is running
    private final SafeRemoteBackupDownloader downloader = new SafeRemoteBackupDownloader();
    private volatile String linkRestoreState = "idle"; // the Console's Link Restore: idle, running, succeeded or failed
    /**
     * Progress text updated at each step. Like linkRestoreState it is volatile because the restore
     * thread writes it and request threads read it.
     */
    private volatile String linkRestoreMessage = "";

    ObjectNode buildStatusResponse() { // builds the status response
        XCServer server = IPTVBoss.getXCServer();
        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        // A missing server is reported as BOOTSTRAP_REQUIRED, so the response always carries a
        // state.
        XCServerStartupState state = server == null ? XCServerStartupState.BOOTSTRAP_REQUIRED : server.getStartupState();
        root.put("status", "ok");
        root.put("startupState", state.name());
        root.put("bootstrapPending", server != null && server.isBootstrapPending());
        root.put("restoreInProgress", restoreInProgress.get());
        root.put("ready", server != null && !server.isBootstrapPending());
        // Submission is enabled only while bootstrap is pending and neither the startup state nor
        // the flag shows a restore running.
        root.put("submitEnabled", server != null && server.isBootstrapPending() && state != XCServerStartupState.BOOTSTRAP_RESTORING && !restoreInProgress.get());
        root.put("message", resolveStatusMessage(server, state));
        root.put("version", IPTVBoss.getVersion());
        if (server != null && server.isBootstrapPending()) {
            root.put("pairingCode", server.getCloudSyncService().ensurePairingCode());
            // Integer division of the TTL in milliseconds, so 90500 ms would be reported as 90
            // seconds.
            root.put("pairingCodeExpiresInSeconds", XCCloudSyncService.PAIRING_CODE_TTL_MILLIS / 1000L);
        }
        root.put("consoleUrl", "/boss.php");
        return root;
    }

    /**
     * Bootstrap entry: it answers 503 when no server exists and 409 once the server is ready, and
     * otherwise queues a non-link restore.
     */
    RestoreSubmissionResult queueRestore(String backupUrl) {
        XCServer server = IPTVBoss.getXCServer();
        if (server == null) {
            return new RestoreSubmissionResult(503, "unavailable", "XC Server is not running.");
        }
        if (!server.isBootstrapPending()) {
            return new RestoreSubmissionResult(409, "already_ready", "XC Server is already ready.");
        }
        return queue(backupUrl, false);
    }

    /** The Console's Link Restore on a running server: replaces its database from a backup link (see executeLinkRestore). */
    RestoreSubmissionResult queueLinkRestore(String backupUrl) {
        // Unlike queueRestore, this does not check that a server exists or whether bootstrap is
        // pending.
        return queue(backupUrl, true);
    }

    private RestoreSubmissionResult queue(String backupUrl, boolean linkRestore) {
        // A null or blank link is rejected with 400 before normalization.
        if (backupUrl == null || backupUrl.trim().isEmpty()) {
            return new RestoreSubmissionResult(400, "missing_url", "Database backup link is required.");
        }
        String normalizedUrl = XCBackupLinkNormalizer.normalize(backupUrl);
        // The normalized form is checked and is also the URL the thread downloads.
        if (!XCBackupLinkNormalizer.isSupportedHttpUrl(normalizedUrl)) {
            return new RestoreSubmissionResult(400, "invalid_url", "Database backup link must be a public https:// URL.");
        }
        // compareAndSet checks and claims the flag in one atomic step, so two concurrent
        // submissions cannot both start; only the restore methods' finally blocks clear it again.
        if (!restoreInProgress.compareAndSet(false, true)) {
            return new RestoreSubmissionResult(409, "restore_running", "A restore is already running.");
        }
        // Progress is set before the thread starts, so a poll right after the 202 already sees a
        // running restore.
        if (linkRestore) {
            linkRestoreState = "running";
            linkRestoreMessage = "Downloading database backup...";
        } else {
            IPTVBoss.getXCServer().setStartupState(XCServerStartupState.BOOTSTRAP_RESTORING, "Downloading database backup...");
        }
        Thread restoreThread = new Thread(() -> { // new thread to restore
            if (linkRestore) {
                executeLinkRestore(normalizedUrl);
            } else {
                executeRestore(normalizedUrl);
            }
        }, linkRestore ? "xcserver-link-restore" : "xcserver-bootstrap-restore");
        // As a daemon, the restore thread does not keep the JVM alive on its own.
        restoreThread.setDaemon(true);
        restoreThread.start();
        // 202 means only that the restore was accepted; callers learn the outcome by polling the
        // status builders.
        return new RestoreSubmissionResult(202, "queued", "Restore queued.");
    }

    ObjectNode buildLinkRestoreStatus() {
        ObjectNode root = OBJECT_MAPPER.createObjectNode();
        root.put("status", "ok");
        root.put("restoreInProgress", restoreInProgress.get());
        root.put("state", linkRestoreState);
        root.put("message", linkRestoreMessage);
        return root;
    }

    /** Validates the download, creates a verified local safety backup, restores, and rolls back to it on a failure. */
    private void executeLinkRestore(String backupUrl) {
        // The timestamp in the name keeps temp files from different runs apart.
        File file = new File(IPTVBoss.getTempDirectory() + "IPTVBoss-link-restore-" + System.currentTimeMillis() + ".h2.zip");
        XCAdminCoordinator coordinator = IPTVBoss.getXCServer().getAdminCoordinator();
        File safetyBackup = null;
        boolean reserved = false;
        try {
            IPTVBoss.getMainLogger().write("Starting XC link restore from provided link.", LogLevel.INFO);
            // A failed, missing or empty download ends the restore before anything is reserved or
            // restored, so the database is untouched.
            if (!downloader.download(backupUrl, file.toPath()) || !file.exists() || file.length() == 0L) {
                finishLinkRestore("failed", "Failed to download the backup from the provided link. The database was not changed.");
                return;
            }
            linkRestoreMessage = "Validating database backup...";
            // Validation runs before the coordinator is reserved, so a bad archive fails with
            // safetyBackup still null and the message reports no change.
            IPTVBoss.getDatabaseBackuper().validateRestoreArchive(file);
            coordinator.beginLinkRestore();
            // reserved tracks whether the coordinator must still be released; it is set right
            // after beginLinkRestore succeeds.
            reserved = true;
            linkRestoreMessage = "Creating verified local safety backup...";
            // The safety backup is taken before the restore, so any exception from the restore
            // onward has an archive to roll back to.
            safetyBackup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
            linkRestoreMessage = "Restoring database backup...";
            IPTVBoss.restoreDatabaseArchiveForReservedOperation(file, "xc link restore", false, true, null);
            coordinator.finishLinkRestore();
            // The coordinator is released before the cloud check, and reserved is cleared so the
            // finally block does not release it a second time.
            reserved = false;
            String warning = runOneTimeCloudRefreshIfAvailable();
            finishLinkRestore("succeeded", "Restore completed." + (warning.isBlank() ? "" : " Cloud warning: " + warning));
        } catch (Exception ex) {
            IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
            // A null safetyBackup means the failure came before the restore started, so the
            // database is reported unchanged.
            String rollback = safetyBackup == null ? " The database was not changed." : " Rolled back to the safety backup.";
            if (safetyBackup != null) {
                try {
                    // The rollback is told whether the reservation is still held, which is true
                    // when the failure came while reserved.
                    IPTVBoss.restoreDatabaseRollbackArchive(safetyBackup, "xc link restore rollback", reserved);
                } catch (Exception rollbackFailure) {
                    IPTVBoss.getMainLogger().write(rollbackFailure, LogLevel.INFO);
                    rollback = " Rollback to the safety backup failed: " + safeExceptionMessage(rollbackFailure);
                }
            }
            finishLinkRestore("failed", "Link restore failed: " + safeExceptionMessage(ex) + rollback);
        } finally {
            // Releases the coordinator after any rollback when an exception left the reservation
            // held.
            if (reserved) {
                coordinator.finishLinkRestore();
            }
            // Runs on every exit, including the early return after a failed download, so a new
            // restore can be queued.
            restoreInProgress.set(false);
            if (file.exists()) {
                Utils.deleteFile(file);
            }
        }
    }

    private void finishLinkRestore(String state, String message) {
        IPTVBoss.getMainLogger().write("XC link restore " + state + ": " + message, LogLevel.INFO);
        // The message is written before the state, so a poller that reads the final state through
        // the volatile field also sees its message.
        linkRestoreMessage = message;
        linkRestoreState = state;
    }

    private void executeRestore(String backupUrl) {
        File file = new File(IPTVBoss.getTempDirectory() + "IPTVBoss-bootstrap-restore-" + System.currentTimeMillis() + ".h2.zip");
        try {
            IPTVBoss.getMainLogger().write("Starting XC bootstrap restore from provided link.", LogLevel.INFO);
            IPTVBoss.displayingLoadingMessage("Downloading Bootstrap Restore Backup");
            boolean downloaded = downloader.download(backupUrl, file.toPath());
            if (!downloaded || !file.exists() || file.length() == 0L) { // fails if the download reported an error, produced no file, or produced an empty file
                failRestore("Failed to download the backup from the provided link.");
                return;
            }
            // The startup state and the loading message are updated together, so both the status
            // response and the local display show each phase.
            IPTVBoss.getXCServer().setStartupState(XCServerStartupState.BOOTSTRAP_RESTORING, "Restoring database backup...");
            IPTVBoss.displayingLoadingMessage("Restoring Bootstrap Database Backup");
            Backup backup = new Backup(file, false);
            // Restore and reload run together inside one database transition, so the reload sees
            // the restored database.
            IPTVBoss.runDatabaseTransition("xc bootstrap restore", () -> {
                backup.restoreDatabase(true);
                IPTVBoss.getXCServer().setStartupState(XCServerStartupState.BOOTSTRAP_RESTORING, "Reloading XC Server runtime...");
                IPTVBoss.displayingLoadingMessage("Reloading XC Server After Bootstrap Restore");
                IPTVBoss.reloadSettingsAndDatabase(true);
            });
            // The returned cloud warning is not used on the bootstrap path.
            runOneTimeCloudRefreshIfAvailable();
            XCServer server = IPTVBoss.getXCServer();
            if (server != null) {
                // READY is set only after the restore, the reload and the cloud check all complete
                // without an exception.
                server.setStartupState(XCServerStartupState.READY, "Restore completed.");
            }
        } catch (Exception ex) {
            IPTVBoss.getMainLogger().write(ex, LogLevel.INFO);
            // The failed state makes the status message ask for another link. Once the finally
            // clears the flag, submitEnabled turns true again, since bootstrap is still pending.
            failRestore("Bootstrap restore failed: " + safeExceptionMessage(ex));
        } finally {
            restoreInProgress.set(false);
            if (file.exists()) {
                Utils.deleteFile(file);
            }
        }
    }

    private void failRestore(String message) { // restore failure message
        XCServer server = IPTVBoss.getXCServer();
        if (server != null) {
            server.setStartupState(XCServerStartupState.BOOTSTRAP_RESTORE_FAILED, message);
        }
    }

    /** Returns the cloud check's warning, blank when there is none. */
    private String runOneTimeCloudRefreshIfAvailable() {
        // When the XC server is itself the database sync provider, there is no newer cloud copy to
        // check.
        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider()) {
            IPTVBoss.getMainLogger().write("Skipping legacy bootstrap cloud refresh because XC Server is the authoritative database source.", LogLevel.INFO);
            return "";
        }
        if (IPTVBoss.getCloudProviderUtil() == null || !IPTVBoss.getConfig().isDbBackupEnabled(true)) {
            IPTVBoss.getMainLogger().write("Skipping bootstrap post-restore cloud refresh because no cloud backup provider is configured.", LogLevel.INFO);
            return "";
        }
        XCServer server = IPTVBoss.getXCServer();
        // bootstrap decides whether progress goes to the startup state or to the link restore
        // message, and it is passed as the first argument of the sync check.
        boolean bootstrap = server != null && server.isBootstrapPending();
        if (bootstrap) {
            server.setStartupState(XCServerStartupState.BOOTSTRAP_RESTORING, "Checking for newer cloud backup...");
        } else {
            linkRestoreMessage = "Checking for newer cloud backup...";
        }
        IPTVBoss.displayingLoadingMessage("Checking for Newer Cloud Backup After Bootstrap Restore");
        // the first start takes the cloud's newest backup; a Link Restore gives way only to one newer than it restored
        return IPTVBoss.checkSyncStatusWithOutcome(bootstrap, false).warningMessage();
    }

    private String resolveStatusMessage(XCServer server, XCServerStartupState state) {
        // A stored non-blank startup message takes precedence; the switch supplies a default only
        // when that message is null or blank.
        if (server != null && server.getStartupStateMessage() != null && !server.getStartupStateMessage().isBlank()) {
            return server.getStartupStateMessage();
        }
        return switch (state) {
            case BOOTSTRAP_RESTORING -> "Restore is running.";
            case BOOTSTRAP_RESTORE_FAILED -> "Restore failed. Provide another backup link and try again.";
            case READY -> "XC Server is ready.";
            default -> "Restore an IPTVBoss database backup to continue.";
        };
    }

    private String safeExceptionMessage(Exception ex) {
        String message = ex.getMessage();
        if (message != null && !message.isBlank()) {
            return message;
        }
        // Falls back to the class name, e.g. an exception with no message yields
        // "NullPointerException".
        return ex.getClass().getSimpleName();
    }

    /**
     * httpStatus is the response code, status a short machine-readable code such as "queued", and
     * message the text shown to the user.
     */
    static record RestoreSubmissionResult(int httpStatus, String status, String message) {
    }
}

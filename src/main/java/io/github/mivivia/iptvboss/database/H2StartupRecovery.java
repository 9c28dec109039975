/*
 * Opens the application's H2-backed databases, retrying failures that look like lock or in-use
 * errors for up to 10 s. Each open is serialised per base path through a monitor held in a shared
 * map. Concurrent opens of the same path wait for each other, while different paths proceed in
 * parallel. Each public open method wraps a constructor in a supplier, and openWithRecoveryLocked
 * loops over it. Non-retryable failures are thrown at once. After the window expires, a `.lock.db`
 * file may be deleted, but only when no application marker files exist and the lock is at least 60
 * s old; one final open is then attempted.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

final class H2StartupRecovery {

    /**
     * A SQLException with any of these codes anywhere in the cause chain makes an open retryable.
     */
    private static final int H2_DATABASE_ALREADY_IN_USE_ERROR = 90020;
    private static final int H2_DATABASE_ALREADY_CLOSED_ERROR = 90121;
    private static final int H2_DATABASE_EXCLUSIVE_MODE_ERROR = 90135;
    private static final long OPEN_RETRY_WINDOW_MS = 10_000L;
    private static final long OPEN_RETRY_DELAY_MS = 250L;
    /**
     * A lock file younger than this is never deleted, even when no marker files are present.
     */
    private static final long STALE_LOCK_MIN_AGE_MS = 60_000L;
    /**
     * One monitor per base-path string, never removed. Two spellings of the same path get separate
     * monitors.
     */
    private static final ConcurrentHashMap<String, Object> DATABASE_OPEN_LOCKS = new ConcurrentHashMap<>();

    private H2StartupRecovery() {
    }

    /**
     * computeIfAbsent runs atomically, so every caller passing an equal string receives the same
     * monitor object.
     */
    static Object databaseOpenLock(String basePath) {
        return DATABASE_OPEN_LOCKS.computeIfAbsent(basePath, ignored -> new Object());
    }

    static Database openMainDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException {
        try {
            // A reason starting with either restore prefix opens the database in the
            // "restore-staging" role; any other reason, including null, uses "serving-main".
            String role = reason != null && (reason.startsWith("database restore temporary") || reason.startsWith("database restore prepared"))
                    ? "restore-staging"
                    : "serving-main";
            return openWithRecovery(() -> new Database(basePath, 4, role), "main database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The EPG database is constructed from dbName, while basePath only keys the open lock and
     * locates the lock file.
     */
    static EPGDatabase openEpgDatabase(String dbName, String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            return openWithRecovery(() -> new EPGDatabase(dbName), "EPG database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static ProgrammesDatabase openProgrammesDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            return openWithRecovery(() -> new ProgrammesDatabase(basePath), "programmes database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static SettingsDatabase openSettingsDatabase(String basePath, String reason, boolean allowStaleLockRecovery) throws SQLException, ClassNotFoundException {
        try {
            return openWithRecovery(() -> new SettingsDatabase(basePath), "settings database", basePath, reason, allowStaleLockRecovery);
        } catch (SQLException | ClassNotFoundException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The monitor is held across the whole retry loop, including its sleeps. A second opener of
     * the same path can therefore wait the full window plus the recovery attempt.
     */
    private static <T> T openWithRecovery(DatabaseOpenSupplier<T> supplier, String databaseName, String basePath,
                                          String reason, boolean allowStaleLockRecovery) throws Exception {
        Object openLock = databaseOpenLock(basePath);
        synchronized (openLock) {
            return openWithRecoveryLocked(supplier, databaseName, basePath, reason, allowStaleLockRecovery);
        }
    }

    private static <T> T openWithRecoveryLocked(DatabaseOpenSupplier<T> supplier, String databaseName, String basePath,
                                                String reason, boolean allowStaleLockRecovery) throws Exception {
        Throwable lastFailure = null;
        // The deadline is fixed once per call. When each attempt fails immediately, the 250 ms
        // delay gives about 40 attempts before it passes.
        long deadline = System.currentTimeMillis() + OPEN_RETRY_WINDOW_MS;
        boolean loggedRetry = false;
        while (true) {
            try {
                return supplier.open();
            } catch (RuntimeException e) {
                if (!isRetryableOpenFailure(e)) {
                    throw e;
                }
                lastFailure = e;
            } catch (Exception e) {
                if (!isRetryableOpenFailure(e)) {
                    throw e;
                }
                lastFailure = e;
            }

            // The deadline is tested only after a failed attempt, so at least one open always
            // runs.
            if (System.currentTimeMillis() >= deadline) {
                // If the single post-deletion open fails, that exception propagates directly,
                // without another retry or the "Unable to open" log line.
                if (allowStaleLockRecovery && deleteStaleLockFileIfSafe(databaseName, basePath, reason)) {
                    try {
                        T recoveredDatabase = supplier.open();
                        log("Recovered " + databaseName + " during " + reason + " after deleting a stale H2 lock file.");
                        return recoveredDatabase;
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw e;
                    }
                }

                if (lastFailure != null) {
                    log("Unable to open " + databaseName + " path=" + basePath + " during " + reason + ": " + describeFailure(lastFailure));
                }
                // lastFailure is always set here because this point is reached only after a caught
                // retryable failure.
                rethrow(lastFailure);
                throw new IllegalStateException("Database open recovery failed without a captured exception.");
            }

            // The retry notice is logged once per call, not once per attempt.
            if (!loggedRetry) {
                log("Retrying open for " + databaseName + " during " + reason + " after lock-style failure.");
                loggedRetry = true;
            }
            // If the thread is interrupted, the restored flag makes later sleeps end at once. The
            // loop then retries without delay until the deadline.
            sleepBeforeRetry();
        }
    }

    /**
     * Returns true only when the lock file existed, passed the safety checks and no longer exists
     * afterwards.
     */
    private static boolean deleteStaleLockFileIfSafe(String databaseName, String basePath, String reason) {
        File lockFile = new File(basePath + ".lock.db");
        if (!lockFile.exists()) {
            return false;
        }

        boolean hasActiveMarkers = hasActiveAppMarkers();
        Long ageMs = getFileAgeMs(lockFile);
        if (!shouldDeleteStaleLock(hasActiveMarkers, ageMs)) {
            logSkippedStaleLockRecovery(databaseName, reason, hasActiveMarkers, ageMs);
            return false;
        }

        log("Deleting stale H2 lock file for " + databaseName + " during " + reason + ": " + lockFile.getAbsolutePath());
        Utils.deleteFile(lockFile);
        // Success is judged by the file's absence, because deleteFile's own outcome is not used.
        return !lockFile.exists();
    }

    /**
     * Example: with no markers, an age of 59,999 ms gives false and 60,000 ms gives true. A null
     * age, or any marker present, always gives false.
     */
    static boolean shouldDeleteStaleLock(boolean hasActiveMarkers, Long ageMs) {
        return !hasActiveMarkers && ageMs != null && ageMs >= STALE_LOCK_MIN_AGE_MS;
    }

    private static void logSkippedStaleLockRecovery(String databaseName, String reason, boolean hasActiveMarkers, Long ageMs) {
        if (hasActiveMarkers) {
            log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                    + " because IPTVBoss marker files indicate an active local process.");
        } else if (ageMs == null) {
            log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                    + " because the lock file age could not be determined.");
        } else {
            log("Skipping stale H2 lock recovery for " + databaseName + " during " + reason
                    + " because the H2 lock file is only " + ageMs + "ms old.");
        }
    }

    /**
     * Any one of the four application markers is enough to block lock deletion.
     */
    private static boolean hasActiveAppMarkers() {
        return IPTVBoss.guiLockExists()
                || IPTVBoss.noGUIFileExists()
                || IPTVBoss.killFileExists()
                || IPTVBoss.userManagementLockExists();
    }

    private static Long getFileAgeMs(File file) {
        try {
            long lastModified = Files.getLastModifiedTime(file.toPath()).toMillis();
            // A modification time in the future is clamped to age 0, which keeps the lock from
            // being treated as stale.
            return Math.max(0L, System.currentTimeMillis() - lastModified);
        } catch (IOException e) {
            log("Failed to read H2 lock file age for " + file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Walks the whole cause chain, so a RuntimeException wrapping a matching SQLException is still
     * retryable. The message test is case-insensitive: for example, "Table LOCKED" lowers to
     * "table locked" and matches "locked". A chain without any SQLException is never retryable.
     */
    static boolean isRetryableOpenFailure(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                if (sqlException instanceof SQLTransientConnectionException) {
                    return true;
                }

                int errorCode = sqlException.getErrorCode();
                if (errorCode == H2_DATABASE_ALREADY_IN_USE_ERROR
                        || errorCode == H2_DATABASE_ALREADY_CLOSED_ERROR
                        || errorCode == H2_DATABASE_EXCLUSIVE_MODE_ERROR) {
                    return true;
                }

                String message = sqlException.getMessage();
                if (message != null) {
                    String lowerMessage = message.toLowerCase(Locale.ROOT);
                    if (lowerMessage.contains("already in use")
                            || lowerMessage.contains("exclusive mode")
                            || lowerMessage.contains("locked")) {
                        return true;
                    }
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Example: a RuntimeException "open failed" caused by a SQLException with code 90020, state
     * "S" and message "busy" yields "RuntimeException: open failed <-
     * SQLException[code=90020,state=S]: busy". A null SQL state prints as "null".
     */
    static String describeFailure(Throwable throwable) {
        StringBuilder description = new StringBuilder();
        Throwable current = throwable;
        while (current != null) {
            if (description.length() > 0) {
                description.append(" <- ");
            }

            description.append(current.getClass().getSimpleName());
            if (current instanceof SQLException) {
                SQLException sqlException = (SQLException) current;
                description.append("[code=").append(sqlException.getErrorCode())
                        .append(",state=").append(sqlException.getSQLState())
                        .append(']');
            }

            if (current.getMessage() != null && !current.getMessage().isBlank()) {
                description.append(": ").append(current.getMessage());
            }

            current = current.getCause();
        }
        return description.toString();
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(OPEN_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any Exception or Error is thrown unchanged; null or another Throwable subtype returns
     * normally.
     */
    private static void rethrow(Throwable throwable) throws Exception {
        if (throwable instanceof Exception) {
            throw (Exception) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }

    private static void log(String message) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    private static void log(String message, Exception e) {
        log(message);
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /**
     * Lets a constructor that throws checked exceptions be passed as a lambda, which
     * java.util.function.Supplier cannot do.
     */
    @FunctionalInterface
    private interface DatabaseOpenSupplier<T> {
        T open() throws Exception;
    }
}

/*
 * Closes the Hikari pool that backs an H2 database and, when the pool's active connections drain
 * within a timeout, first runs H2's SHUTDOWN through a pooled connection. The exit and
 * file-operation entry points differ only in timeout and log reason. SHUTDOWN is skipped when pool
 * metrics are unavailable or connections remain at the deadline. SQL failures are logged and not
 * thrown, and the pool is closed in a finally block.
 */
package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

final class H2DatabaseLifecycle {

    /**
     * Failures carrying this code while closing the statement or connection after SHUTDOWN are
     * expected and left out of the log.
     */
    private static final int H2_DATABASE_ALREADY_CLOSED_ERROR = 90121;
    private static final long APPLICATION_EXIT_SHUTDOWN_TIMEOUT_MS = 10_000L;
    private static final long FILE_OPERATION_SHUTDOWN_TIMEOUT_MS = 15_000L;
    /**
     * With the 10 s exit timeout this allows about 100 polls of the active-connection count.
     */
    private static final long SHUTDOWN_POLL_INTERVAL_MS = 100L;

    private H2DatabaseLifecycle() {
    }

    /**
     * Closes the pool without SHUTDOWN and returns null so a caller can write the result back to
     * its own field. A pool that is already closed is left alone, and a RuntimeException from
     * close is logged and swallowed.
     */
    static HikariDataSource closePoolOnly(HikariDataSource dataSource) {
        if (dataSource == null) {
            return null;
        }

        try {
            if (!dataSource.isClosed()) {
                dataSource.close();
            }
        } catch (RuntimeException e) {
            log("Failed to close Hikari pool", e);
        }
        return null;
    }

    static HikariDataSource closeForApplicationExit(HikariDataSource dataSource, String databaseName) {
        return closeWithGuardedH2Shutdown(dataSource, databaseName, "application exit", APPLICATION_EXIT_SHUTDOWN_TIMEOUT_MS);
    }

    /**
     * A null or blank reason becomes "file operation", which only changes the log text.
     */
    static HikariDataSource closeForFileOperation(HikariDataSource dataSource, String databaseName, String reason) {
        String closeReason = (reason == null || reason.isBlank()) ? "file operation" : reason;
        return closeWithGuardedH2Shutdown(dataSource, databaseName, closeReason, FILE_OPERATION_SHUTDOWN_TIMEOUT_MS);
    }

    /**
     * Returns null rather than 0 when the pool is missing, closed or exposes no MXBean, so callers
     * can tell "unknown" apart from "idle".
     */
    static Integer getActiveConnectionCount(HikariDataSource dataSource) {
        if (dataSource == null || dataSource.isClosed()) {
            return null;
        }

        HikariPoolMXBean poolMXBean = dataSource.getHikariPoolMXBean();
        if (poolMXBean == null) {
            return null;
        }
        return poolMXBean.getActiveConnections();
    }

    /**
     * The order is drain, then SHUTDOWN, then close the pool. Closing the pool first would leave
     * no connection to send SHUTDOWN through. Every path returns null.
     */
    private static HikariDataSource closeWithGuardedH2Shutdown(HikariDataSource dataSource, String databaseName, String reason, long timeoutMs) {
        if (dataSource == null) {
            return null;
        }

        try {
            if (dataSource.isClosed()) {
                return null;
            }

            // For example, with the 10,000 ms timeout and one connection never returned, this
            // comes back as 1 after about 10 s and SHUTDOWN is skipped.
            Integer activeConnections = waitForActiveConnectionsToDrain(dataSource, timeoutMs);
            if (activeConnections == null) {
                log("Skipping H2 SHUTDOWN for " + databaseName + " during " + reason + " because Hikari pool metrics are unavailable.");
                return null;
            }

            if (activeConnections > 0) {
                log("Skipping H2 SHUTDOWN for " + databaseName + " during " + reason
                        + " because " + activeConnections + " active connection(s) remain.");
                return null;
            }

            log("Attempting H2 SHUTDOWN for " + databaseName + " during " + reason + '.');
            Connection connection = null;
            Statement statement = null;
            try {
                connection = dataSource.getConnection();
                statement = connection.createStatement();
                // SHUTDOWN closes the database itself, so the statement and connection closes that
                // follow may fail with the already-closed code.
                statement.execute("SHUTDOWN");
                log("Completed H2 SHUTDOWN for " + databaseName + " during " + reason + '.');
            } catch (SQLException e) {
                if (!isExpectedPostShutdownClose(e)) {
                    log("Failed to execute H2 SHUTDOWN for " + databaseName + " during " + reason, e);
                }
            } finally {
                // The statement is closed before its connection. Each close has its own error
                // handling, so a failure in one does not stop the other.
                closeStatementAfterShutdown(statement);
                closeConnectionAfterShutdown(connection);
            }
        } finally {
            // Runs whether SHUTDOWN completed, was skipped or threw, so the pool is always
            // released.
            closePoolOnly(dataSource);
        }
        return null;
    }

    /**
     * Returns 0 as soon as the count is at or below zero, and null when there is no MXBean. It
     * returns the last positive count once the deadline has passed or the sleep is interrupted.
     * The count is read before the deadline test, so a pool that drains exactly at the deadline
     * still reports 0.
     */
    private static Integer waitForActiveConnectionsToDrain(HikariDataSource dataSource, long timeoutMs) {
        HikariPoolMXBean poolMXBean = dataSource.getHikariPoolMXBean();
        if (poolMXBean == null) {
            return null;
        }

        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int activeConnections = poolMXBean.getActiveConnections();
            if (activeConnections <= 0) {
                return 0;
            }
            if (System.currentTimeMillis() >= deadline) {
                return activeConnections;
            }

            try {
                Thread.sleep(SHUTDOWN_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees it; the wait ends early
                // with the current count.
                Thread.currentThread().interrupt();
                return activeConnections;
            }
        }
    }

    private static void closeStatementAfterShutdown(Statement statement) {
        if (statement == null) {
            return;
        }

        try {
            statement.close();
        } catch (SQLException e) {
            if (!isExpectedPostShutdownClose(e)) {
                log("Failed to close statement after H2 SHUTDOWN", e);
            }
        }
    }

    private static void closeConnectionAfterShutdown(Connection connection) {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException e) {
            if (!isExpectedPostShutdownClose(e)) {
                log("Failed to close connection after H2 SHUTDOWN", e);
            }
        }
    }

    private static boolean isExpectedPostShutdownClose(SQLException e) {
        return e.getErrorCode() == H2_DATABASE_ALREADY_CLOSED_ERROR;
    }

    /**
     * Logging does nothing while the main logger is not set.
     */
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
}

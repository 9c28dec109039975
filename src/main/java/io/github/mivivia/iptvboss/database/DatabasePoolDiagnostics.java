/*
 * Builds one-line INFO log records about database pools and timed operations. configure names a
 * Hikari pool, log writes a pool snapshot for an operation whose start time came from
 * System.nanoTime, and phase returns a Phase that writes its own record when it is closed. Every
 * record goes through write, which drops it while IPTVBoss has no main logger yet.
 */
package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.TimeUnit;

/**
 * Names the Hikari pools by role and logs pool snapshots and timed database phases.
 */
public final class DatabasePoolDiagnostics {

    private DatabasePoolDiagnostics() {
    }

    public static void configure(HikariConfig config, String poolRole) {
        // A null or blank role falls back to "main", which gives the pool name IPTVBoss-main.
        String role = (poolRole == null || poolRole.isBlank()) ? "main" : poolRole;
        config.setPoolName("IPTVBoss-" + role);
    }

    /**
     * started must be a System.nanoTime reading. elapsedMs is the difference truncated to whole
     * milliseconds, so 1,999,999 ns is logged as 1.
     */
    public static void log(HikariDataSource dataSource, String operation, String outcome, long started) {
        StringBuilder message = new StringBuilder("Database pool | operation=").append(operation)
                .append(" | outcome=").append(outcome)
                .append(" | elapsedMs=").append(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        if (dataSource == null) {
            message.append(" | pool=none");
        } else {
            message.append(" | pool=").append(dataSource.getPoolName());
            // Pool counters are read only from an open pool. A closed pool, or one whose MXBean is
            // not available, is logged as state=closed.
            HikariPoolMXBean pool = dataSource.isClosed() ? null : dataSource.getHikariPoolMXBean();
            if (pool == null) {
                message.append(" | state=closed");
            } else {
                message.append(" | active=").append(pool.getActiveConnections())
                        .append(" | idle=").append(pool.getIdleConnections())
                        .append(" | total=").append(pool.getTotalConnections())
                        .append(" | waiting=").append(pool.getThreadsAwaitingConnection())
                        .append(" | max=").append(dataSource.getMaximumPoolSize());
            }
        }
        write(message.toString());
    }

    public static Phase phase(String operationId, String phase) {
        return new Phase(operationId, phase);
    }

    private static void write(String message) {
        // Messages written before the main logger exists are dropped rather than failing the
        // database call that produced them.
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
        }
    }

    /** A timed phase: logs its outcome and duration when closed. */
    public static final class Phase implements AutoCloseable {
        private final String operationId;
        private final String phase;
        private final long started = System.nanoTime();
        private boolean succeeded;
        private boolean closed;

        private Phase(String operationId, String phase) {
            this.operationId = operationId;
            this.phase = phase;
        }

        /**
         * Must be called before close. A Phase closed without it, for example when an exception
         * leaves the try block, is logged as failed.
         */
        public void succeeded() {
            succeeded = true;
        }

        @Override
        public void close() {
            // close is idempotent: a second call, such as an explicit close inside
            // try-with-resources, writes nothing more.
            if (closed) return;
            closed = true;
            write("Database phase | operation=" + operationId + " | phase=" + phase
                    + " | outcome=" + (succeeded ? "succeeded" : "failed")
                    + " | elapsedMs=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        }
    }
}

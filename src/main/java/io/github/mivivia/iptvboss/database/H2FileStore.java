/*
 * Wraps one H2 file database in a small Hikari pool for subclasses that issue their own SQL.
 * Subclasses take connections from getConnection and run schema statements through execute, which
 * logs failures instead of throwing. close and closeForFileOperation both replace the pool field,
 * and getConnection then rejects a null or closed pool.
 */
package io.github.mivivia.iptvboss.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** A small H2 file database behind its own Hikari pool; the base of the EPG, programmes and settings stores. */
abstract class H2FileStore implements AutoCloseable {

    private final String name;
    /**
     * The field is volatile so that a pool replaced by a close on one thread is seen by
     * getConnection on another.
     */
    private volatile HikariDataSource dataSource;

    H2FileStore(String basePath, String name) throws SQLException, ClassNotFoundException {
        this.name = name;
        Class.forName("org.h2.Driver");
        HikariConfig config = new HikariConfig();
        // AUTO_SERVER=TRUE lets another process open the same file while this one holds it.
        // TRACE_LEVEL_FILE=0 turns off H2's trace file.
        config.setJdbcUrl("jdbc:h2:file:" + basePath + ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;");
        config.setUsername("user");
        config.setPassword("pass");
        config.setMaximumPoolSize(2);
        config.setMinimumIdle(1);
        config.setIdleTimeout(30000);
        config.setPoolName(name);
        try {
            dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            // Pool start-up failures arrive as a RuntimeException. An SQLException cause is
            // rethrown as it is and anything else is wrapped, so callers only handle SQLException.
            throw e.getCause() instanceof SQLException sqlException ? sqlException : new SQLException("Failed to open " + name, e);
        }
    }

    Connection getConnection() throws SQLException {
        // Reading the field once keeps the closed check and the connection request on the same
        // pool object.
        HikariDataSource current = dataSource;
        if (current == null || current.isClosed()) {
            // SQLState 08003 means the connection does not exist.
            throw new SQLException(name + " is closed", "08003");
        }
        return current.getConnection();
    }

    void execute(String sql) {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            log(name + " statement failed: " + sql, e);
        }
    }

    static void log(String message, Exception e) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    /** Closes the pool and shuts H2 down so the database files can be replaced or deleted. */
    public void closeForFileOperation(String reason) {
        dataSource = H2DatabaseLifecycle.closeForFileOperation(dataSource, name, reason);
    }

    @Override
    public void close() {
        dataSource = H2DatabaseLifecycle.closePoolOnly(dataSource);
    }
}

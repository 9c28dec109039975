package io.github.mivivia.iptvboss.database;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public class Database {

    private final LayoutSourceIds layoutSourceIds = new LayoutSourceIds(this::readLayoutSourceIds);
    private final ThreadLocal<Boolean> layoutSourceMutation = new ThreadLocal<>();
    private final AedOutputIds aedOutputIds = new AedOutputIds(this);

    public AedOutputIds getAedOutputIds() { return aedOutputIds; }

    public void prepareAedOutputIds() { aedOutputIds.prepare(); }

    private final XcUserLayoutPasswords xcPasswords = new XcUserLayoutPasswords(this);

    public XcUserLayoutPasswords getXcPasswords() { return xcPasswords; }
    private final ThreadLocal<Connection> xcMutationConnection = new ThreadLocal<>();
    private static final int H2_DATABASE_EXCLUSIVE_MODE_ERROR = 90135;
    private static final int H2_DATABASE_CLOSED_ERROR = 90098;
    private static final String SQL_STATE_CONNECTION_DOES_NOT_EXIST = "08003";
    private static final String CLOSED_POOL_MESSAGE = "Database connection pool is closed";
    private static final int BOSS_SPORTS_RETRY_ATTEMPTS = 3;
    private static final long BOSS_SPORTS_RETRY_DELAY_MS = 250L;
    private static final long AED_EVENT_RETENTION_MILLIS = 187200000L;
    private static final int XC_CHANNEL_LOOKUP_BATCH_SIZE = 250;
    private volatile HikariDataSource dataSource;

    public boolean isXcMutationActive() { return xcMutationConnection.get() != null; }

    public <T> T xcMutation(Supplier<T> mutation) {
        if (isXcMutationActive()) return mutation.get();
        synchronized (xcPasswords) {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                xcMutationConnection.set(connection);
                T result;
                try {
                    result = mutation.get();
                    connection.commit();
                    if (Boolean.TRUE.equals(layoutSourceMutation.get())) layoutSourceIds.invalidate();
                } catch (RuntimeException | Error e) {
                    connection.rollback();
                    throw e;
                } finally {
                    xcMutationConnection.remove();
                    layoutSourceMutation.remove();
                }
                if (xcPasswords.ready()) xcPasswords.refresh();
                return result;
            } catch (SQLException e) {
                throw new IllegalStateException("XC user transaction failed", e);
            }
        }
    }

    private final Object aedPersistenceLock = new Object();
    private volatile boolean aedSchemaFailed;
    private final ThreadLocal<AedCleanupState> aedCleanupState = new ThreadLocal<>();

    private static final class AedCleanupState { int depth; boolean pending; }
    public final class AedCleanupScope implements AutoCloseable {
        private final AedCleanupState state; private boolean closed;
        private AedCleanupScope(AedCleanupState state) { this.state = state; }
        @Override public void close() {
            if (closed) return; closed = true;
            if (--state.depth != 0) return;
            aedCleanupState.remove();
            if (!state.pending) return;
            long started = System.nanoTime();
            synchronized (aedPersistenceLock) {
                try (Connection connection = getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        int deleted = collectOrphanedAedEvents(connection);
                        connection.commit();
                        if (deleted > 0) AedResolutionContext.invalidateCache();
                        if (IPTVBoss.getMainLogger() != null)
                            IPTVBoss.getMainLogger().write("AED batch cleanup | elapsedMs=" + (System.nanoTime() - started) / 1_000_000L + " | deletedEvents=" + deleted, LogLevel.INFO);
                    } catch (SQLException e) { rollbackQuietly(connection); errorHandler(e); }
                } catch (SQLException e) { errorHandler(e); }
            }
        }
    }
    public AedCleanupScope beginAedCleanupBatch() {
        AedCleanupState state = aedCleanupState.get();
        if (state == null) { state = new AedCleanupState(); aedCleanupState.set(state); }
        state.depth++;
        return new AedCleanupScope(state);
    }
    private int collectOrphanedAedEvents(Connection connection) throws SQLException {
        try (PreparedStatement cleanup = connection.prepareStatement("DELETE FROM AED_EVENTS WHERE origin = 'REGEX' AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS WHERE event_key IS NOT NULL)")) { return cleanup.executeUpdate(); }
    }
    private void collectAedOrphansUnlessBatched(Connection connection) throws SQLException { if (aedCleanupState.get() == null) collectOrphanedAedEvents(connection); }
    private void aedStateCommitted(boolean collectOrphans) { AedCleanupState state = aedCleanupState.get(); if (state != null && collectOrphans) state.pending = true; AedResolutionContext.invalidateCache(); }

    private final ThreadLocal<Integer> strictReadDepth = ThreadLocal.withInitial(() -> 0);
    private final ThreadLocal<Boolean> strictEpgLoad = new ThreadLocal<>();
    private final Object lifecycleLock = new Object();
    private volatile boolean closed;

    public static final class LayoutChannelIdConflictException extends RuntimeException {
        private final int layoutId;
        private final int channelId;

        public LayoutChannelIdConflictException(int layoutId, int channelId, SQLException cause) {
            super("Layout-channel ID " + channelId + " already exists in layout " + layoutId, cause);
            this.layoutId = layoutId;
            this.channelId = channelId;
        }

        public int layoutId() { return layoutId; }
        public int channelId() { return channelId; }
    }

    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");

    private final ObjectMapper mapper = new ObjectMapper();

    private final HikariConfig config;

    @FunctionalInterface
    public interface StrictReadOperation<T> { T read(); }

    private void markGuiBackupDirty(String reason) {
        IPTVBoss.markGuiBackupDirty(reason);
    }

    public static Database openWithRecovery(String dbPath, String reason,
            boolean allowStaleLockRecovery) throws SQLException {
        return H2StartupRecovery.openMainDatabase(
                dbPath, reason, allowStaleLockRecovery);
    }

    public Database(String dbPath) throws SQLException {
        this(dbPath, 4);
    }

    public Database(String dbPath, int maximumPoolSize) throws SQLException {
        this(dbPath, maximumPoolSize, "serving-main");
    }

    public Database(String dbPath, int maximumPoolSize, String poolRole) throws SQLException {
        try {
            config = new HikariConfig();
            DatabasePoolDiagnostics.configure(config, poolRole);
            config.setJdbcUrl("jdbc:h2:file:" + dbPath + ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;"
                    + "DB_CLOSE_ON_EXIT=FALSE;MAX_MEMORY_ROWS=20000;CACHE_SIZE=4096;LAZY_QUERY_EXECUTION=1;");
            config.setUsername("user");
            config.setPassword("pass");
            config.setMaximumPoolSize(Math.max(1, maximumPoolSize));
            config.setMinimumIdle(1);
            config.setIdleTimeout(30000);
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            dataSource = new HikariDataSource(config);
        } catch (HikariPool.PoolInitializationException e) {
            throw e;
        }

        try (Connection connection = getConnection()) {
            if (connection == null) {
                throw new SQLException("Failed to connect to database");
            }
        }
    }

    public Connection getConnection() throws SQLException {
        // Inside an XC mutation every caller shares the open transaction; lifecycle calls on it are ignored.
        Connection transaction = xcMutationConnection.get();
        if (transaction != null) return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    if (Set.of("close", "commit", "rollback", "setAutoCommit").contains(method.getName()))
                        return null;
                    try { return method.invoke(transaction, args); }
                    catch (InvocationTargetException e) { throw e.getCause(); }
                });
        HikariDataSource acquiring;
        synchronized (lifecycleLock) {
            if (closed || dataSource == null || dataSource.isClosed())
                throw new SQLException("Database connection pool is closed",
                        SQL_STATE_CONNECTION_DOES_NOT_EXIST);
            acquiring = dataSource;
        }
        long started = System.nanoTime();
        Connection connection;
        try {
            connection = acquiring.getConnection();
        } catch (SQLException e) {
            DatabasePoolDiagnostics.log(acquiring, "connection-acquisition", "failed", started);
            synchronized (lifecycleLock) {
                if (closed || dataSource != acquiring || acquiring.isClosed())
                    throw new SQLException("Database connection pool is closed",
                            SQL_STATE_CONNECTION_DOES_NOT_EXIST, e);
            }
            throw e;
        }
        synchronized (lifecycleLock) {
            if (!closed && dataSource == acquiring && !acquiring.isClosed()) return connection;
        }
        SQLException retired = new SQLException("Database connection pool is closed",
                SQL_STATE_CONNECTION_DOES_NOT_EXIST);
        try { connection.close(); } catch (SQLException e) { retired.addSuppressed(e); }
        throw retired;
    }

    public void logPoolSnapshot(String operation, String outcome, long started) {
        DatabasePoolDiagnostics.log(dataSource, operation, outcome, started);
    }

    public void loadEpgSourcesStrict() {
        Boolean previous = strictEpgLoad.get();
        strictEpgLoad.set(true);
        try {
            readStrict(() -> { loadBossEpgSources(); loadCustomEpgSources(); return null; });
        } finally {
            if (previous == null) strictEpgLoad.remove(); else strictEpgLoad.set(previous);
        }
    }

    public <T> T readStrict(StrictReadOperation<T> operation) {
        int previousDepth = strictReadDepth.get();
        strictReadDepth.set(previousDepth + 1);
        try {
            return operation.read();
        } finally {
            if (previousDepth == 0) strictReadDepth.remove();
            else strictReadDepth.set(previousDepth);
        }
    }

    public static final class StrictReadException extends RuntimeException {
        public StrictReadException(Throwable cause) {
            super("Strict database read failed", cause);
        }
    }

    private void handleStrictReadFailure(Exception exception) {
        if (strictReadDepth.get() > 0) throw new StrictReadException(exception);
        errorHandler(exception);
    }

    public void close() {
        xcPasswords.close();
        closePoolOnly();
    }

    public void closePoolOnly() {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closePoolOnly(closingDataSource);
    }

    public void closeForApplicationExit() {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closeForApplicationExit(closingDataSource, "main database");
    }

    public void closeForFileOperation(String reason) {
        HikariDataSource closingDataSource = beginClose();
        H2DatabaseLifecycle.closeForFileOperation(closingDataSource, "main database", reason);
    }

    public boolean isOpen() {
        synchronized (lifecycleLock) {
            return !closed && dataSource != null && !dataSource.isClosed();
        }
    }

    private HikariDataSource beginClose() {
        aedOutputIds.clear();
        xcPasswords.close();
        synchronized (lifecycleLock) {
            if (closed) return null;
            closed = true;
            layoutSourceIds.invalidate();
            HikariDataSource closingDataSource = dataSource;
            dataSource = null;
            return closingDataSource;
        }
    }

    public Integer getActiveConnectionCount() {
        synchronized (lifecycleLock) {
            return closed ? null : H2DatabaseLifecycle.getActiveConnectionCount(dataSource);
        }
    }

    public void scriptTo(String path, CountDownLatch latch) {
        String queryBuilder = "SCRIPT TO ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            connection.setAutoCommit(false);
            preparedStatement.setString(1, path);
            preparedStatement.executeQuery();
            connection.commit();
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        latch.countDown();
    }

    public void restore(String path, CountDownLatch latch) {
        synchronized (aedOutputIds) {
            aedOutputIds.clear();
            restoreWithOutputIds(path, latch);
        }
    }

    private void restoreWithOutputIds(String path, CountDownLatch latch) {
        String queryBuilder = "RUNSCRIPT FROM ?";
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            connection.setAutoCommit(false);
            statement.execute("DROP ALL OBJECTS");
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        latch.countDown();
    }

    public void restoreStrict(String path) throws SQLException {
        synchronized (aedOutputIds) {
            aedOutputIds.clear();
            restoreStrictWithOutputIds(path);
        }
    }

    private void restoreStrictWithOutputIds(String path) throws SQLException {
        try (Connection connection = getConnection();
                Statement statement = connection.createStatement();
                PreparedStatement preparedStatement = connection
                        .prepareStatement("RUNSCRIPT FROM ?")) {
            connection.setAutoCommit(false);
            statement.execute("DROP ALL OBJECTS");
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
        }
    }

    public void backup(String path) {
        String queryBuilder = "BACKUP TO ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            connection.setAutoCommit(false);
            preparedStatement.setString(1, path);
            preparedStatement.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    public void createDatabaseIdentifier() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS OWNER (uuid VARCHAR);";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    private void backfillExternalUserIds() {
        String select = "SELECT user_number FROM USERS WHERE external_id IS NULL OR external_id = ''";
        String update = "UPDATE USERS SET external_id = ? WHERE user_number = ?";
        try (Connection connection = getConnection();
                PreparedStatement query = connection.prepareStatement(select);
                ResultSet rows = query.executeQuery();
                PreparedStatement write = connection.prepareStatement(update)) {
            while (rows.next()) {
                write.setString(1, UUID.randomUUID().toString());
                write.setInt(2, rows.getInt(1));
                write.addBatch();
            }
            write.executeBatch();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public String getExternalUserId(int userNumber) {
        String query = "SELECT external_id FROM USERS WHERE user_number = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setInt(1, userNumber);
            try (ResultSet row = statement.executeQuery()) {
                if (row.next()) return row.getString(1);
            }
        } catch (SQLException e) { errorHandler(e); }
        return null;
    }

    public User getUserByExternalId(String externalId) {
        if (externalId == null || externalId.isBlank()) return null;
        String query = "SELECT user_number FROM USERS WHERE external_id = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, externalId);
            try (ResultSet row = statement.executeQuery())
            { return row.next() ? getUser(row.getInt(1)) : null; }
        } catch (SQLException e) { errorHandler(e); return null; }
    }

    public boolean setExternalUserId(int userNumber, String externalId) {
        String update = "UPDATE USERS SET external_id = ? WHERE user_number = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(update)) {
            statement.setString(1, externalId);
            statement.setInt(2, userNumber);
            return statement.executeUpdate() == 1;
        } catch (SQLException e) { errorHandler(e); return false; }
    }

    public String loadIdentifier() {
        String queryBuilder = "SELECT * FROM OWNER ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            String uuid = "";
            while (resultSet.next()) {
                uuid = resultSet.getString(1);
            }
            if (uuid.isEmpty()) {
                createIdentifier();
                return loadIdentifier();
            } else {
                return uuid;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return "";
        }
    }

    public void createIdentifier() {
        String queryBuilder = "INSERT INTO OWNER (uuid) VALUES (?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, UUID.randomUUID().toString());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateTable(String tablename, String columnName, String columnType, String def) {
        if (!tableColumnExists(tablename, columnName)) {
            try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
                connection.setAutoCommit(false);
                String table = "ALTER TABLE " + tablename + " ADD " + columnName + " " + columnType;
                if (def != null && !def.isEmpty()) {
                    table = table + " default " + def;
                }
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updateLayoutGroupTablesSchema() {
        String queryBuilder = "SELECT layoutid FROM LAYOUTS";

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Layout layout = new Layout(resultSet.getInt("layoutid"), "");
                ensureLayoutTables(layout);
                String tableName = "LAYOUTGROUPS" + layout.getLayoutId();
                updateTable(tableName, "endedeventslast", "BOOLEAN", "true");
                updateTable(tableName, "teamchannelsasevents", "BOOLEAN", "false");
                updateTable(tableName, "sportsnameprefix", "VARCHAR", "''");
                updateTable(tableName, "sportspadding", "INT", "2");
                updateTable(tableName, "sportslogoset", "VARCHAR", "''");
                updateTable(tableName, "sportslogotemplate", "VARCHAR", "''");
                updateTable(tableName, "overrideaedname", "BOOLEAN", "false");
                updateTable(tableName, "overrideaedlogo", "BOOLEAN", "false");
                updateTable(tableName, "excludelinearchannels", "BOOLEAN", "false");
                updateTable(tableName, "sportsexclusionsenabled", "BOOLEAN", "false");
                updateTable(tableName, "sportsexclusions", "VARCHAR", "''");
                updateTable(tableName, "ignoreemptygrouphealth", "BOOLEAN", "false");
                String channelTableName = "LAYOUTCHANNELS" + layout.getLayoutId();
                updateTable(channelTableName, "namemode", "VARCHAR", "'NAMED_UNIVERSAL'");
                updateTable(channelTableName, "customname", "VARCHAR", null);
                updateTable(channelTableName, "ignorecustompresentation", "BOOLEAN", "FALSE");
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void ensureLayoutTables(Layout layout) {
        createLayoutGroupsTable(layout);
        createLayoutChannelsTable(layout);
    }

}

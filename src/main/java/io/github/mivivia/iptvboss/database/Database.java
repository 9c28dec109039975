package io.github.mivivia.iptvboss.database;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgRealChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.NewTag;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.epg.events.AedChannelAssignment;
import io.github.mivivia.iptvboss.epg.events.AedChannelKey;
import io.github.mivivia.iptvboss.epg.events.AedDataSnapshot;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.AedEventCandidateRow;
import io.github.mivivia.iptvboss.epg.events.AedRefreshRequest;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Handles all database connection and queries
 */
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

    private record EventContentVersion(String fingerprint, long changedAt) {}

    public void updateChannelsTablesSchema() {
        ArrayList<Source> sources = getSources();
        for (Source source : sources) {
            String tableName = "CHANNELS" + source.getSourceId();
            updateTable(tableName, "aedneedsrefresh", "BOOLEAN", "false");
            updateTable(tableName, "aedNumber", "INTEGER", "-1");
            updateTable(tableName, "staleeventname", "BOOLEAN", "false");
            updateTable(tableName, "sxmtype", "VARCHAR", null);
            updateTable(tableName, "aedlookupchannelname", "VARCHAR", null);
            updateTable(tableName, "lastaedregexexplicitdate", "BOOLEAN", "false");
        }
    }

    public void createBossSportsTables() {
        try (Connection con = getConnection(); Statement stmt = con.createStatement()) {
            con.setAutoCommit(false);
            ensureBossSportsTables(con, stmt);
            ensureAedAssignmentTables(stmt);
            con.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createBossSportsIndexes() {
        try (Connection con = getConnection(); Statement stmt = con.createStatement()) {
            con.setAutoCommit(false);
            ensureBossSportsIndexes(stmt);
            con.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean clearBossSportsData() {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            ensureBossSportsSchema(con);
            clearBossSportsData(con);
            con.commit();
            AedResolutionContext.invalidateCache();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    public boolean cleanupExpiredAedEvents() {
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                ensureBossSportsSchema(con);
                expireAedEvents(con, System.currentTimeMillis());
                con.commit();
                return true;
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    public boolean refreshBossSportsData(List<BossSport> sports) {
        if (sports == null || sports.isEmpty()) {
            return false;
        }
        // Up to three attempts; only retryable write errors are retried
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                boolean refreshed = replaceBossSportsDataOnce(sports);
                if (refreshed && IPTVBoss.getMatcherService() != null) {
                    IPTVBoss.getMatcherService().clearTeamCache();
                }
                return refreshed;
            } catch (SQLException e) {
                if (isRetryableBossSportsWriteError(e) && attempt != 3) {
                    sleepBeforeBossSportsRetry();
                    continue;
                }
                errorHandler(e);
                return false;
            }
        }
        return false;
    }

    @Deprecated
    public boolean replaceBossSportsData(List<BossSport> sports) {
        return refreshBossSportsData(sports);
    }

    private boolean replaceBossSportsDataOnce(List<BossSport> sports) throws SQLException {
        synchronized (aedPersistenceLock) {
            try (Connection con = getConnection()) {
                con.setAutoCommit(false);
                try {
                    ensureBossSportsSchema(con);
                    long refreshTime = Math.max(System.currentTimeMillis(), getAedDatasetLastSuccessAt() + 1);
                    try (PreparedStatement sportStatement = con.prepareStatement(
                            "MERGE INTO BOSS_SPORTS (uid, name) KEY(uid) VALUES (?, ?)");
                         PreparedStatement leagueStatement = con.prepareStatement(
                            "MERGE INTO BOSS_LEAGUES (uid, sport_uid, name, display_name, abbreviation, short_name) KEY(uid) VALUES (?, ?, ?, ?, ?, ?)");
                         PreparedStatement teamStatement = con.prepareStatement(
                            "MERGE INTO BOSS_TEAMS (uid, sport_uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record) KEY(uid, league_uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                         PreparedStatement eventStatement = con.prepareStatement(
                            "MERGE INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, first_seen_at, last_seen_refresh, updated_at, content_fingerprint, content_changed_at) KEY(event_key) VALUES (?, 'SPORTS_DATA', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, false, null, ?, ?, ?, ?, ?)")) {
                        Map<String, Long> existingEventFirstSeen = loadSportsEventFirstSeen(con);
                        Map<String, EventContentVersion> existingContent = loadSportsEventContentVersions(con);
                        HashSet<String> insertedSportUids = new HashSet<>();
                        HashSet<String> insertedLeagueUids = new HashSet<>();
                        HashSet<String> insertedTeamKeys = new HashSet<>();
                        HashSet<String> insertedEventUids = new HashSet<>();
                        for (BossSport sport : sports) {
                            if (sport == null || sport.uid() == null || sport.uid().isEmpty()) {
                                continue;
                            }
                            if (insertedSportUids.add(sport.uid())) {
                                insertBossSport(sportStatement, sport);
                            }
                            if (sport.leagues() == null || sport.leagues().isEmpty()) {
                                continue;
                            }
                            for (BossLeague league : sport.leagues()) {
                                if (league == null || league.uid() == null || league.uid().isEmpty()) {
                                    continue;
                                }
                                String sportUid = getLeagueSportUid(sport, league);
                                if (insertedLeagueUids.add(league.uid())) {
                                    insertBossLeague(leagueStatement, sportUid, league);
                                }
                                if (league.teams() != null) {
                                    for (BossTeam team : league.teams()) {
                                        if (team == null || team.uid() == null || team.uid().isEmpty()) {
                                            continue;
                                        }
                                        String teamKey = getBossTeamKey(team.uid(), league.uid());
                                        if (insertedTeamKeys.add(teamKey)) {
                                            insertBossTeam(teamStatement, sportUid, league.uid(), team);
                                        }
                                    }
                                }
                                if (league.events() != null) {
                                    for (BossEvent event : league.events()) {
                                        if (event == null || event.uid() == null || event.uid().isEmpty()) {
                                            continue;
                                        }
                                        if (insertedEventUids.add(event.uid())) {
                                            insertBossEvent(eventStatement, sportUid, league.uid(), event,
                                                    existingEventFirstSeen.getOrDefault(sportsEventKey(event.uid()), refreshTime), refreshTime,
                                                    existingContent.get(sportsEventKey(event.uid())));
                                        }
                                    }
                                }
                            }
                        }
                        sportStatement.executeBatch();
                        leagueStatement.executeBatch();
                        teamStatement.executeBatch();
                        eventStatement.executeBatch();
                    }
                    expireAedEvents(con, System.currentTimeMillis());
                    updateAedDatasetState(con, refreshTime);
                    con.commit();
                    AedResolutionContext.invalidateCache();
                    return true;
                } catch (SQLException e) {
                    rollbackQuietly(con);
                    throw e;
                }
            }
        }
    }

    public List<BossSport> getBossSports() {
        ArrayList<BossSport> sports = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, name ");
        queryBuilder.append("FROM BOSS_SPORTS ");
        queryBuilder.append("ORDER BY name");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString());
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                sports.add(new BossSport(resultSet.getString("uid"), resultSet.getString("name"), new ArrayList<>()));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return sports;
    }

    public BossSport getBossSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return null;
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, name ");
        queryBuilder.append("FROM BOSS_SPORTS ");
        queryBuilder.append("WHERE uid = ?");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, sportUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return new BossSport(resultSet.getString("uid"), resultSet.getString("name"), getBossLeaguesForSport(sportUid));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public List<BossLeague> getBossLeaguesForSport(String sportUid) {
        if (sportUid == null || sportUid.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossLeague> leagues = new ArrayList<>();
        ArrayList<String> leagueIds = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, sport_uid, name, display_name, abbreviation, short_name ");
        queryBuilder.append("FROM BOSS_LEAGUES ");
        queryBuilder.append("WHERE sport_uid = ? ");
        queryBuilder.append("ORDER BY name");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, sportUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    leagueIds.add(resultSet.getString("uid"));
                    leagues.add(new BossLeague(resultSet.getString("uid"), resultSet.getString("sport_uid"), resultSet.getString("name"), resultSet.getString("display_name"), resultSet.getString("abbreviation"), resultSet.getString("short_name"), new ArrayList<>(), new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }
        Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(leagueIds);
        return populateLeagueTeams(leagues, teamsByLeague);
    }

    public List<BossLeague> getBossLeaguesByIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashMap<String, BossLeague> leaguesById = new LinkedHashMap<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, sport_uid, name, display_name, abbreviation, short_name ");
        queryBuilder.append("FROM BOSS_LEAGUES ");
        queryBuilder.append("WHERE uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(")");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    leaguesById.put(resultSet.getString("uid"), new BossLeague(resultSet.getString("uid"), resultSet.getString("sport_uid"), resultSet.getString("name"), resultSet.getString("display_name"), resultSet.getString("abbreviation"), resultSet.getString("short_name"), new ArrayList<>(), new ArrayList<>()));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
            return new ArrayList<>();
        }
        Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(orderedLeagueUids);
        ArrayList<BossLeague> leagues = new ArrayList<>();
        for (String leagueUid : orderedLeagueUids) {
            BossLeague league = leaguesById.get(leagueUid);
            if (league != null) {
                leagues.add(copyLeagueWithTeams(league, teamsByLeague.getOrDefault(leagueUid, new ArrayList<>())));
            }
        }
        return leagues;
    }

    public List<BossLeague> getBossLeaguesByIdsStrict(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return List.of();
        }
        try (Connection con = getConnection()) {
            LinkedHashMap<String, BossLeague> leaguesById = new LinkedHashMap<>();
            String query = "SELECT uid, sport_uid, name, display_name, abbreviation, short_name " +
                    "FROM BOSS_LEAGUES " +
                    "WHERE uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ")";
            try (PreparedStatement statement = con.prepareStatement(query)) {
                setBossIdParameters(statement, orderedLeagueUids);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        leaguesById.put(resultSet.getString("uid"), new BossLeague(
                                resultSet.getString("uid"),
                                resultSet.getString("sport_uid"),
                                resultSet.getString("name"),
                                resultSet.getString("display_name"),
                                resultSet.getString("abbreviation"),
                                resultSet.getString("short_name"),
                                new ArrayList<>(),
                                new ArrayList<>()));
                    }
                }
            }
            Map<String, List<BossTeam>> teamsByLeague = getBossTeamsByLeagueIds(orderedLeagueUids);
            ArrayList<BossLeague> leagues = new ArrayList<>();
            for (String leagueUid : orderedLeagueUids) {
                BossLeague league = leaguesById.get(leagueUid);
                if (league != null) {
                    leagues.add(copyLeagueWithTeams(league, teamsByLeague.getOrDefault(leagueUid, new ArrayList<>())));
                }
            }
            return List.copyOf(leagues);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return List.of();
        }
    }

    public BossLeague getBossLeague(String leagueUid) {
        List<BossLeague> leagues = getBossLeaguesByIds(List.of(leagueUid));
        return leagues.isEmpty() ? null : leagues.getFirst();
    }

    public BossTeam getBossTeam(String leagueUid, String teamUid) {
        if (leagueUid == null || leagueUid.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return null;
        }
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, location, boss_logo, record ");
        queryBuilder.append("FROM BOSS_TEAMS ");
        queryBuilder.append("WHERE league_uid = ? AND uid = ?");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setString(1, leagueUid);
            preparedStatement.setString(2, teamUid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossTeam(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public List<BossEvent> getBossEventsForLeaguesWithinWindow(List<String> leagueUids, long windowStartEpochMillis, long windowEndEpochMillis) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds ");
        queryBuilder.append("FROM AED_EVENTS ");
        queryBuilder.append("WHERE origin = 'SPORTS_DATA' AND league_uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(") ");
        queryBuilder.append("AND start_time_epoch BETWEEN ? AND ? ");
        queryBuilder.append("ORDER BY start_time_epoch");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            int nextParameterIndex = setBossIdParameters(preparedStatement, orderedLeagueUids);
            preparedStatement.setLong(nextParameterIndex++, windowStartEpochMillis);
            preparedStatement.setLong(nextParameterIndex, windowEndEpochMillis);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    public List<BossEvent> getBossEventsForLeagues(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<BossEvent> events = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds ");
        queryBuilder.append("FROM AED_EVENTS ");
        queryBuilder.append("WHERE origin = 'SPORTS_DATA' AND league_uid IN (").append(getBossIdPlaceholders(orderedLeagueUids.size())).append(") ");
        queryBuilder.append("ORDER BY start_time_epoch");
        try (Connection con = getConnection();
             PreparedStatement preparedStatement = con.prepareStatement(queryBuilder.toString())) {
            setBossIdParameters(preparedStatement, orderedLeagueUids);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    events.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return events;
    }

    public List<AedEventCandidateRow> getSportsEventCandidateRowsStrict(List<String> leagueUids) {
        return readStrict(() -> readSportsEventCandidateRows(leagueUids));
    }

    private List<AedEventCandidateRow> readSportsEventCandidateRows(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        if (orderedLeagueUids.isEmpty()) return List.of();
        ArrayList<AedEventCandidateRow> rows = new ArrayList<>();
        String sql = "SELECT uid, id, sport_uid, league_uid, start_time, start_time_epoch, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds, first_seen_at, content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY start_time_epoch";
        try (Connection con = getConnection(); PreparedStatement statement = con.prepareStatement(sql)) {
            setBossIdParameters(statement, orderedLeagueUids);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    BossEvent event = mapBossEvent(resultSet);
                    rows.add(new AedEventCandidateRow(event, resultSet.getString("sport_uid"), resultSet.getLong("start_time_epoch"), resultSet.getLong("first_seen_at"), resultSet.getLong("content_changed_at")));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(rows);
    }

    public List<BossEvent> getSportsEventsFirstSeenAfter(List<String> leagueUids, long firstSeenAfter) {
        return getSportsEventsAfter(leagueUids, firstSeenAfter, Long.MAX_VALUE, false);
    }

    public List<BossEvent> getSportsEventsChangedAfter(List<String> leagueUids, long after, long through) {
        return readStrict(() -> getSportsEventsAfter(leagueUids, after, through, true));
    }

    public enum AedRefreshRequestMutationResult {
        APPLIED,
        NOT_CURRENT,
        FAILED
    }

    // Sports events support
    private List<BossEvent> getSportsEventsAfter(List<String> leagueUids, long firstSeenAfter, long through, boolean changed) {
        ArrayList<String> ids = normalizeBossIds(leagueUids);
        if (ids.isEmpty()) {
            return List.of();
        }

        ArrayList<BossEvent> events = new ArrayList<>();
        String field = changed ? "content_changed_at" : "first_seen_at";
        String sql = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, "
                + "summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, "
                + "away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND " + field + " > ? AND " + field
                + " <= ? AND league_uid IN (" + getBossIdPlaceholders(ids.size()) + ") ORDER BY start_time_epoch";

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, firstSeenAfter);
            pstmt.setLong(2, through);
            int index = 3;
            for (String id : ids) {
                pstmt.setString(index++, id);
            }

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    events.add(mapBossEvent(rs));
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return events;
    }

    public List<BossEvent> getBossEventsForTeam(List<String> leagueUids, String teamUid) {
        ArrayList<String> normalizedLeagueUids = normalizeBossIds(leagueUids);
        if (normalizedLeagueUids.isEmpty() || teamUid == null || teamUid.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<BossEvent> results = new ArrayList<>();
        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND league_uid IN ("
                + getBossIdPlaceholders(normalizedLeagueUids.size())
                + ") AND (home_team_uid = ? OR away_team_uid = ?) ORDER BY start_time_epoch";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            int parameterIndex = setBossIdParameters(preparedStatement, normalizedLeagueUids);
            preparedStatement.setString(parameterIndex++, teamUid);
            preparedStatement.setString(parameterIndex, teamUid);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    results.add(mapBossEvent(resultSet));
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return results;
    }

    public BossEvent getBossEventByUid(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND uid = ?";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, uid);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }

    public BossEvent getBossEventByExternalId(String sportId, String leagueId, String eventId) {
        if (sportId == null || sportId.isEmpty() || leagueId == null || leagueId.isEmpty() || eventId == null || eventId.isEmpty()) {
            return null;
        }

        String query = "SELECT uid, id, league_uid, start_time, name, short_name, arena, city, state, series, summary, american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid, away_win_prob, away_odds FROM AED_EVENTS"
                + " WHERE origin = 'SPORTS_DATA' AND sport_uid = ? AND league_uid = ? AND id = ?";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, sportId);
            preparedStatement.setString(2, leagueId);
            preparedStatement.setString(3, eventId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return mapBossEvent(resultSet);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return null;
    }

    public AedEvent getAedEventByKey(String eventKey) {
        if (eventKey == null || eventKey.isBlank()) return null;
        String sql = "SELECT * FROM AED_EVENTS WHERE event_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, eventKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedEvent(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent getSportsAedEventByUid(String sportsUid) {
        return sportsUid == null || sportsUid.isBlank() ? null : getAedEventByKey(sportsEventKey(sportsUid));
    }

    public AedChannelAssignment getAedAssignment(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_CHANNEL_ASSIGNMENTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedAssignment(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedEvent findReusableSportsEvent(String matchedLookupName,
                                            String fingerprint,
                                            List<String> leagueUids,
                                            long minStart,
                                            long maxStart) {
        if (matchedLookupName == null || matchedLookupName.isBlank() ||
                fingerprint == null || fingerprint.isBlank()) {
            return null;
        }
        ArrayList<String> ids = normalizeBossIds(leagueUids);
        if (ids.isEmpty()) {
            return null;
        }

        String placeholders = getBossIdPlaceholders(ids.size());
        String sql = "SELECT e.* FROM AED_CHANNEL_ASSIGNMENTS a "
                + "JOIN AED_EVENTS e ON e.event_key = a.event_key "
                + "WHERE a.matched_lookup_name = ? AND a.matching_config_fingerprint = ? "
                + "AND a.outcome = 'EVENT' AND a.refresh_requested = FALSE "
                + "AND e.origin = 'SPORTS_DATA' AND e.league_uid IN (" + placeholders + ") "
                + "AND e.start_time_epoch BETWEEN ? AND ? "
                + "ORDER BY a.scanned_at DESC LIMIT 1";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            int i = 1;
            ps.setString(i++, matchedLookupName);
            ps.setString(i++, fingerprint);
            for (String id : ids) {
                ps.setString(i++, id);
            }
            ps.setLong(i++, minStart);
            ps.setLong(i, maxStart);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedEvent(rs) : null;
            }
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public AedRefreshRequest getAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return null;
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapAedRefreshRequest(rs) : null;
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    public AedRefreshRequest getAedRefreshRequestStrict(Channel channel) {
        return readStrict(() -> getAedRefreshRequest(channel));
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequests() {
        List<AedRefreshRequest> requests = new ArrayList<>();
        String sql = "SELECT * FROM AED_REFRESH_REQUESTS WHERE request_state = 'PENDING' ORDER BY requested_at";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                requests.add(mapAedRefreshRequest(rs));
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return List.copyOf(requests);
    }

    public List<AedRefreshRequest> getPendingAedRefreshRequestsStrict() {
        return readStrict(this::getPendingAedRefreshRequests);
    }

    public boolean saveAedRefreshRequest(AedRefreshRequest request) {
        if (request == null) return false;
        String sql = "MERGE INTO AED_REFRESH_REQUESTS"
                + " (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) "
                + "KEY(source_id, channel_type, channel_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, request.sourceId());
            ps.setString(2, request.channelType());
            ps.setString(3, request.channelKey());
            ps.setString(4, request.channelCuid());
            ps.setString(5, request.requestedAedId());
            ps.setString(6, request.reason().name());
            ps.setString(7, request.scope().name());
            ps.setLong(8, request.firstSeenAfter());
            ps.setLong(9, request.requestedAt());
            ps.setString(10, request.runId());
            ps.setInt(11, request.attemptCount());
            ps.setLong(12, request.lastAttemptAt());
            ps.setString(13, request.lastError());
            ps.setLong(14, request.firstNoMatchAt());
            ps.setString(15, request.state().name());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    public AedRefreshRequestMutationResult insertAedRefreshRequestIfAbsent(AedRefreshRequest request) {
        if (request == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            String sql = "INSERT INTO AED_REFRESH_REQUESTS"
                    + " (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                    + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                    + "first_no_match_at, request_state) "
                    + "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM AED_REFRESH_REQUESTS"
                    + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?)";
            try (Connection c = getConnection();
                 PreparedStatement ps = c.prepareStatement(sql)) {
                int parameter = setRequestIdentity(ps, request, 1);
                parameter = setRequestValues(ps, request, parameter);
                parameter = setRequestIdentity(ps, request, parameter);
                int inserted = ps.executeUpdate();
                return inserted == 1
                        ? AedRefreshRequestMutationResult.APPLIED
                        : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException e) {
                logAedRefreshMutationFailure(e);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public void deleteAedRefreshRequest(Channel channel) {
        if (!hasAedChannelIdentity(channel)) return;
        String sql = "DELETE FROM AED_REFRESH_REQUESTS"
                + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            setAedChannelIdentity(ps, channel);
            ps.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void deleteAedRefreshRequest(int sourceId, String channelType, String channelKey) {
        String sql = "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, sourceId);
            ps.setString(2, channelType);
            ps.setString(3, channelKey);
            ps.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public AedDataSnapshot loadAedDataSnapshot(Collection<Channel> channels) {
        boolean all = channels == null;
        Set<AedChannelKey> requested = new HashSet<>();
        if (channels != null) {
            for (Channel channel : channels) {
                AedChannelKey key = AedChannelKey.from(channel);
                if (key != null) requested.add(key);
            }
        }

        LinkedHashMap<AedChannelKey, AedChannelAssignment> assignments = new LinkedHashMap<>();
        LinkedHashMap<String, AedEvent> events = new LinkedHashMap<>();
        LinkedHashMap<String, BossLeague> leagues = new LinkedHashMap<>();
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        Instant capturedAt = Instant.now();

        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM AED_CHANNEL_ASSIGNMENTS");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    AedChannelAssignment assignment = mapAedAssignment(rs);
                    AedChannelKey key = AedChannelKey.from(assignment);
                    if (all || requested.contains(key)) assignments.put(key, assignment);
                }
            }

            Set<String> directEventKeys = assignments.values().stream()
                    .map(AedChannelAssignment::eventKey)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> teamLeagueUids = assignments.values().stream()
                .filter(a -> a.outcome() == AedChannelAssignment.Outcome.TEAM)
                .map(AedChannelAssignment::teamLeagueUid)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
            List<String> predicates = new ArrayList<>();
            if (!directEventKeys.isEmpty()) predicates.add("event_key IN (" + getBossIdPlaceholders(directEventKeys.size()) + ")");
            if (!teamLeagueUids.isEmpty()) predicates.add("(origin = 'SPORTS_DATA' AND league_uid IN (" + getBossIdPlaceholders(teamLeagueUids.size()) + "))");
            if (!predicates.isEmpty()) {
                String sql = "SELECT * FROM AED_EVENTS WHERE " + String.join(" OR ", predicates);
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    int index = 1;
                    for (String key : directEventKeys) ps.setString(index++, key);
                    for (String league : teamLeagueUids) ps.setString(index++, league);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            AedEvent event = mapAedEvent(rs);
                            events.put(event.eventKey(), event);
                        }
                    }
                }
            }

            List<AedEvent> espnWrapperEvents = events.values().stream()
                    .filter(e -> "s:espn_plus~l:espn_plus".equalsIgnoreCase(e.leagueUid()))
                    .filter(e -> e.series() != null && e.city() != null && e.providerEventId() != null)
                    .toList();
            if (!espnWrapperEvents.isEmpty()) {
                String sql = "SELECT * FROM AED_EVENTS WHERE origin = 'SPORTS_DATA' AND "
                        + String.join(" OR ", Collections.nCopies(espnWrapperEvents.size(),
                        "(sport_uid = ? AND league_uid = ? AND (id = ? OR uid = ?))"));
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    int index = 1;
                    for (AedEvent event : espnWrapperEvents) {
                        ps.setString(index++, event.series());
                        ps.setString(index++, event.city());
                        ps.setString(index++, event.providerEventId());
                        ps.setString(index++, event.providerEventId());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            AedEvent event = mapAedEvent(rs);
                            events.put(event.eventKey(), event);
                        }
                    }
                }
            }

            Set<String> leagueUids = events.values().stream()
                    .map(AedEvent::leagueUid)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!leagueUids.isEmpty()) {
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT uid, sport_uid, name, display_name, abbreviation, short_name FROM "
                                + "BOSS_LEAGUES WHERE uid IN (" + getBossIdPlaceholders(leagueUids.size()) + ")")) {
                    setBossIdParameters(ps, new ArrayList<>(leagueUids));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            BossLeague league = new BossLeague(rs.getString("uid"), rs.getString("sport_uid"),
                                    rs.getString("name"), rs.getString("display_name"), rs.getString("abbreviation"),
                                    rs.getString("short_name"), new ArrayList<>(), new ArrayList<>());
                            leagues.put(league.uid(), league);
                        }
                    }
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                                + "location, boss_logo, record FROM BOSS_TEAMS WHERE league_uid IN ("
                                + getBossIdPlaceholders(leagueUids.size()) + ")")) {
                    setBossIdParameters(ps, new ArrayList<>(leagueUids));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            BossTeam team = mapBossTeam(rs);
                            teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                        }
                    }
                }
            }
            c.commit();
            return new AedDataSnapshot(capturedAt, assignments, events, leagues, teamsByLeague);
        } catch (SQLException e) {
            handleStrictReadFailure(e);
            return null;
        }
    }

    public enum AedAssignmentSaveResult {
        SAVED,
        STALE_EVENT,
        FAILED
    }

    public boolean saveAedAssignment(AedChannelAssignment assignment) {
        return saveAedAssignmentResult(assignment) == AedAssignmentSaveResult.SAVED;
    }

    public AedAssignmentSaveResult saveAedAssignmentResult(AedChannelAssignment assignment) {
        if (assignment == null) {
            return AedAssignmentSaveResult.FAILED;
        }
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return AedAssignmentSaveResult.FAILED;
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    if (assignment.eventKey() != null && !aedEventExists(connection, assignment.eventKey())) {
                        rollbackQuietly(connection);
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    writeAedAssignment(connection, assignment);
                    connection.commit();
                    aedStateCommitted(true);
                    return AedAssignmentSaveResult.SAVED;
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    // A write that failed because its event is gone is reported as stale, not as a failure
                    if (assignment.eventKey() != null && !aedEventExists(connection, assignment.eventKey())) {
                        logStaleAedAssignment(assignment);
                        return AedAssignmentSaveResult.STALE_EVENT;
                    }
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
            return AedAssignmentSaveResult.FAILED;
        }
    }

    private boolean aedEventExists(Connection connection, String eventKey) throws SQLException {
        try (java.sql.PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM AED_EVENTS WHERE event_key = ?")) {
            statement.setString(1, eventKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void logStaleAedAssignment(AedChannelAssignment assignment) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED assignment references a missing event | eventKey="
                + assignment.eventKey() + " | sourceId=" + assignment.sourceId()
                + " | channelType=" + assignment.channelType()
                + " | channelKey=" + assignment.channelKey(), LogLevel.INFO);
        }
    }

    private void writeAedAssignment(Connection connection, AedChannelAssignment assignment) throws SQLException {
        String sql = "MERGE INTO AED_CHANNEL_ASSIGNMENTS (source_id, channel_type, channel_key, channel_cuid, requested_aed_id, effective_aed_id, lookup_fingerprint, "
            + "matched_lookup_name, parsed_titles, matching_config_fingerprint, outcome, event_key, team_uid, team_league_uid, refresh_requested, outcome_reason, scanned_at) "
            + "KEY(source_id, channel_type, channel_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, assignment.sourceId());
            statement.setString(2, assignment.channelType());
            statement.setString(3, assignment.channelKey());
            statement.setString(4, assignment.channelCuid());
            statement.setString(5, assignment.requestedAedId());
            statement.setString(6, assignment.effectiveAedId());
            statement.setString(7, assignment.lookupFingerprint());
            statement.setString(8, assignment.matchedLookupName());
            statement.setString(9, assignment.parsedTitles());
            statement.setString(10, assignment.matchingConfigFingerprint());
            statement.setString(11, assignment.outcome().name());
            statement.setString(12, assignment.eventKey());
            statement.setString(13, assignment.teamUid());
            statement.setString(14, assignment.teamLeagueUid());
            statement.setBoolean(15, assignment.refreshRequested());
            statement.setString(16, assignment.outcomeReason());
            statement.setLong(17, assignment.scannedAt());
            statement.executeUpdate();
            collectAedOrphansUnlessBatched(connection);
        }
    }

    public String saveRegexAedEvent(Channel channel, BossEvent event, boolean explicitDate, String lookupName) {
        if (event == null || getBossEventStartTimeEpoch(event.startTime()) == null) return null;
        try (Connection connection = getConnection()) {
            String key = writeRegexAedEvent(connection, event, explicitDate, lookupName);
            AedResolutionContext.invalidateCache();
            return key;
        } catch (SQLException e) {
            errorHandler(e);
            return null;
        }
    }

    public boolean saveRegexAedAssignment(BossEvent event, boolean explicitDate, String lookupName,
            Function<String, AedChannelAssignment> assignment) {
        synchronized (aedPersistenceLock) {
            if (aedSchemaFailed) return false;
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    String key = writeRegexAedEvent(connection, event, explicitDate, lookupName);
                    writeAedAssignment(connection, assignment.apply(key));
                    connection.commit();
                    aedStateCommitted(true);
                    return true;
                } catch (SQLException | RuntimeException failure) {
                    connection.rollback();
                    throw failure;
                }
            } catch (SQLException e) {
                errorHandler(e);
                return false;
            }
        }
    }

    private String writeRegexAedEvent(Connection connection, BossEvent event, boolean explicitDate,
            String lookupName) throws SQLException {
        requireAedSchemaAvailable();
        String eventKey = "regex:" + UUID.randomUUID();
        String sql = """
            INSERT INTO AED_EVENTS (event_key, origin, uid, id, sport_uid, league_uid, start_time,
                start_time_epoch, name, short_name, arena, city, state, series, summary,
                american_logo, vs_logo, home_team_uid, home_win_prob, home_odds, away_team_uid,
                away_win_prob, away_odds, regex_explicit_date, regex_lookup_name, last_seen_refresh, updated_at)
            VALUES (?, 'REGEX', ?, ?, null, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            long now = System.currentTimeMillis();
            statement.setString(1, eventKey);
            statement.setString(2, eventKey);
            statement.setString(3, event.id());
            statement.setString(4, event.startTime());
            statement.setLong(5, Objects.requireNonNull(getBossEventStartTimeEpoch(event.startTime())));
            statement.setString(6, event.name());
            statement.setString(7, event.shortName());
            statement.setString(8, event.arena());
            statement.setString(9, event.city());
            statement.setString(10, event.state());
            statement.setString(11, event.series());
            statement.setString(12, event.summary());
            statement.setString(13, event.americanLogo());
            statement.setString(14, event.vsLogo());
            statement.setString(15, event.homeTeam());
            statement.setString(16, event.homeWinProb());
            statement.setString(17, event.homeOdds());
            statement.setString(18, event.awayTeam());
            statement.setString(19, event.awayWinProb());
            statement.setString(20, event.awayOdds());
            statement.setBoolean(21, explicitDate);
            statement.setString(22, lookupName);
            statement.setLong(23, now);
            statement.setLong(24, now);
            statement.executeUpdate();
            return eventKey;
        }
    }

    public void deleteAedAssignment(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try (java.sql.PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
                    setAedChannelIdentity(statement, channel);
                    boolean changed = statement.executeUpdate() > 0;
                    if (changed) collectAedOrphansUnlessBatched(connection);
                    connection.commit();
                    if (changed) aedStateCommitted(true);
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void clearAedState(Channel channel) {
        if (!isLiveAedIdentity(channel)) return;
        synchronized (aedPersistenceLock) {
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                try {
                    AedDeletion deletion = deleteAedState(connection, channel);
                    connection.commit();
                    if (deletion.changed()) aedStateCommitted(deletion.orphansPossible());
                } catch (SQLException e) {
                    rollbackQuietly(connection);
                    errorHandler(e);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    private boolean isLiveAedIdentity(Channel channel) {
        return hasAedChannelIdentity(channel) && channel.getType() == Category.Type.LIVE;
    }

    private record AedDeletion(boolean changed, boolean orphansPossible) { }

    private AedDeletion deleteAedState(Connection connection, Channel channel) throws SQLException {
        try (java.sql.PreparedStatement assignment = connection.prepareStatement(
                     "DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?");
             java.sql.PreparedStatement request = connection.prepareStatement(
                     "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND channel_key = ?")) {
            setAedChannelIdentity(assignment, channel);
            int assignments = assignment.executeUpdate();
            setAedChannelIdentity(request, channel);
            int requests = request.executeUpdate();
            if (assignments > 0) collectAedOrphansUnlessBatched(connection);
            return new AedDeletion(assignments + requests > 0, assignments > 0);
        }
    }

    private boolean persistedChannelUsesDummy(Connection connection, Channel channel, String categoryId)
            throws SQLException {
        try (java.sql.PreparedStatement statement = connection.prepareStatement("SELECT epgid FROM CHANNELS"
                + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ? FOR UPDATE")) {
            statement.setString(1, channel.getChannelKey());
            statement.setString(2, channel.getType().name());
            statement.setString(3, categoryId);
            try (ResultSet result = statement.executeQuery()) {
                // an epgid of -100 marks a channel on a dummy EPG
                return result.next() && result.getInt(1) == EpgSourceIds.DUMMY;
            }
        }
    }

    public boolean hasFreshAedDataset() {
        return getAedDatasetLastSuccessAt() > 0L;
    }

    public long getAedDatasetLastSuccessAt() {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getLong(1) : 0L;
        } catch (SQLException e) {
            errorHandler(e);
            return 0L;
        }
    }

    public int getAedAssignmentMigrationVersion() {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1");
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) { errorHandler(e); }
        return 0;
    }

    public void setAedAssignmentMigrationVersion(int version) {
        try (Connection connection = getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(
                 "UPDATE AED_DATASET_STATE SET migration_version = ? WHERE singleton_id = 1")) {
            statement.setInt(1, version);
            statement.executeUpdate();
        } catch (SQLException e) { errorHandler(e); }
    }

    private boolean hasAedChannelIdentity(Channel channel) {
        return channel != null && channel.getType() != null && channel.getChannelKey() != null;
    }

    private void setAedChannelIdentity(PreparedStatement statement, Channel channel) throws SQLException {
        statement.setInt(1, channel.getSourceId());
        statement.setString(2, channel.getType().name());
        statement.setString(3, channel.getChannelKey());
    }

    public boolean updateColumn(Source source, String colName, String newColName) {
        String queryBuilder = "ALTER TABLE CHANNELS" + source.getSourceId() + " RENAME COLUMN " + colName + " TO " + newColName;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
            return true;
        } catch (SQLException e) {
            errorHandler(e);
            return false;
        }
    }

    private boolean tableColumnExists(String tableName, String colName) {
        try (Connection connection = getConnection();
             Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + tableName + " ;")) {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            for (int i = 1; i <= columnCount; i++)
                if (colName.equalsIgnoreCase(metaData.getColumnName(i)))
                    return true;
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    @FunctionalInterface
    public interface StrictChannelConsumer {
        void accept(Channel channel);
    }

    public AedRefreshRequestMutationResult replaceAedRefreshRequestIfCurrentResult(
            AedRefreshRequest expected, AedRefreshRequest replacement) {
        if (expected == null || replacement == null) {
            return AedRefreshRequestMutationResult.NOT_CURRENT;
        }
        synchronized (aedPersistenceLock) {
            String sql = """
                UPDATE AED_REFRESH_REQUESTS
                SET channel_cuid = ?, requested_aed_id = ?, reason = ?, scan_scope = ?,
                    first_seen_after = ?, requested_at = ?, run_id = ?, attempt_count = ?,
                    last_attempt_at = ?, last_error = ?, first_no_match_at = ?, request_state = ?
                WHERE source_id = ? AND channel_type = ? AND channel_key = ? AND
                """ + requestMatchPredicate();
            try (Connection connection = getConnection();
                 java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = setRequestValues(statement, replacement, 1);
                parameter = setRequestIdentity(statement, expected, parameter);
                setRequestMatchValues(statement, expected, parameter);
                return statement.executeUpdate() == 1
                    ? AedRefreshRequestMutationResult.APPLIED
                    : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException exception) {
                logAedRefreshMutationFailure(exception);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public boolean replaceAedRefreshRequestIfCurrent(AedRefreshRequest expected, AedRefreshRequest replacement) {
        return replaceAedRefreshRequestIfCurrentResult(expected, replacement)
            == AedRefreshRequestMutationResult.APPLIED;
    }

    public AedRefreshRequestMutationResult deleteAedRefreshRequestIfCurrentResult(AedRefreshRequest expected) {
        if (expected == null) return AedRefreshRequestMutationResult.NOT_CURRENT;
        synchronized (aedPersistenceLock) {
            String sql = "DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ? AND channel_type = ? AND "
                + "channel_key = ? AND " + requestMatchPredicate();
            try (Connection connection = getConnection();
                 java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
                int parameter = setRequestIdentity(statement, expected, 1);
                setRequestMatchValues(statement, expected, parameter);
                return statement.executeUpdate() == 1
                    ? AedRefreshRequestMutationResult.APPLIED
                    : AedRefreshRequestMutationResult.NOT_CURRENT;
            } catch (SQLException exception) {
                logAedRefreshMutationFailure(exception);
                return AedRefreshRequestMutationResult.FAILED;
            }
        }
    }

    public boolean deleteAedRefreshRequestIfCurrent(AedRefreshRequest expected) {
        return deleteAedRefreshRequestIfCurrentResult(expected)
            == AedRefreshRequestMutationResult.APPLIED;
    }

    private static String requestMatchPredicate() {
        return "channel_cuid IS NOT DISTINCT FROM ? AND requested_aed_id IS NOT DISTINCT FROM ? "
            + "AND reason IS NOT DISTINCT FROM ? AND scan_scope IS NOT DISTINCT FROM ? "
            + "AND first_seen_after = ? AND requested_at = ? AND run_id IS NOT DISTINCT FROM ? "
            + "AND attempt_count = ? AND last_attempt_at = ? AND last_error IS NOT DISTINCT FROM ? "
            + "AND first_no_match_at = ? AND request_state IS NOT DISTINCT FROM ?";
    }

    private static int setRequestValues(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                         int parameter) throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter++, request.state().name());
        return parameter;
    }

    private static int setRequestIdentity(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                           int parameter) throws SQLException {
        statement.setInt(parameter++, request.sourceId());
        statement.setString(parameter++, request.channelType());
        statement.setString(parameter++, request.channelKey());
        return parameter;
    }

    private static int setRequestMatchValues(java.sql.PreparedStatement statement, AedRefreshRequest request,
                                              int parameter) throws SQLException {
        statement.setString(parameter++, request.channelCuid());
        statement.setString(parameter++, request.requestedAedId());
        statement.setString(parameter++, request.reason().name());
        statement.setString(parameter++, request.scope().name());
        statement.setLong(parameter++, request.firstSeenAfter());
        statement.setLong(parameter++, request.requestedAt());
        statement.setString(parameter++, request.runId());
        statement.setInt(parameter++, request.attemptCount());
        statement.setLong(parameter++, request.lastAttemptAt());
        statement.setString(parameter++, request.lastError());
        statement.setLong(parameter++, request.firstNoMatchAt());
        statement.setString(parameter++, request.state().name());
        return parameter;
    }

    private void logAedRefreshMutationFailure(SQLException exception) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("AED refresh database mutation failed: " + exception,
                LogLevel.INFO);
        }
    }

    private int findColumnIfExists(ResultSet resultSet, String columnName) {
        try {
            return resultSet.findColumn(columnName);
        } catch (SQLException ignored) {
            return -1;
        }
    }

    public void createGUIInfoTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS GUIINFO (" +
                "name VARCHAR," +
                "varvalue VARCHAR" +
            ")";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) { errorHandler(e); }
    }

    public void addNewVariable(String name, String value) {
        String queryBuilder = "INSERT INTO GUIINFO (name, varvalue) VALUES (?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateVariable(String name, String value) {
        String queryBuilder = "UPDATE GUIINFO SET varvalue = ? " +
            "WHERE name = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

	public String getVariable(String name) {
		String queryBuilder = "SELECT * FROM GUIINFO WHERE name = ?;";
		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, name);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				int variableValueCol = resultSet.findColumn("varvalue");
				if (resultSet.next()) {
					return resultSet.getString(variableValueCol);
				} else {
					return null;
				}
			}
		} catch (SQLException exception) {
			return null;
		}
	}

	public void createSourcesTable() {
		try (Connection connection = this.getConnection();
				Statement stmt = connection.createStatement();) {
			connection.setAutoCommit(false);
			String table = "CREATE TABLE IF NOT EXISTS SOURCES" + " (sourceid int NOT NULL AUTO_INCREMENT,"
					+ "list_name VARCHAR," + "list_type VARCHAR," + "username VARCHAR," + "password VARCHAR,"
					+ "url VARCHAR," + "last_sync VARCHAR," + "auto_sync BOOLEAN," + "auto_Remove BOOLEAN,"
					+ "stream_format VARCHAR," + "auto_enable_groups BOOLEAN," + "auto_remove_days INT,"
					+ "last_output VARCHAR," + "usem3useries BOOLEAN," + "batchsize INT," + "delay INT,"
					+ "expiry VARCHAR," + "maxconnections VARCHAR," + "color VARCHAR," + "colordark VARCHAR,"
					+ "usestoken BOOLEAN," + "ignore_vod BOOLEAN," + "ignore_series BOOLEAN,"
					+ "sourceprefix VARCHAR," + "useasprefix BOOLEAN," + "outputvod BOOLEAN,"
					+ "outputseries BOOLEAN," + "custom_sports_channel_names VARCHAR,"
					+ "last_started_at BIGINT," + "last_success_at BIGINT," + "last_failed_at BIGINT,"
					+ "last_status VARCHAR," + "last_run_id VARCHAR,"
					+ "timezone VARCHAR," + "PRIMARY KEY (sourceid))";
			assert stmt != null;
			stmt.execute(table);
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS custom_sports_channel_names VARCHAR");
			stmt.execute("ALTER TABLE SOURCES ADD COLUMN IF NOT EXISTS nogui_user_checks_disabled BOOLEAN DEFAULT FALSE NOT NULL");
			connection.commit();

		} catch (SQLException exception) {
			errorHandler(exception);
		}
	}

	public boolean doesSourceExist(Source source) {
		int count = 0;
		String queryBuilder;
		queryBuilder = "SELECT Count(sourceid) FROM SOURCES WHERE sourceid = ? LIMIT 1;";
		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setInt(1, source.getSourceId());
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.next()) {
					count = resultSet.getInt(1);
				}
			}
		} catch (SQLException exception) {
			errorHandler(exception);
		}

		return (count > 0);
	}

	public Source addNewSource(final String name, final String type, final String username, final String password,
			final String url, final String lastSync, final boolean syncOnStart, final boolean autoDeleteRemoved,
			final String streamFormat, final boolean autoEnableNewCategories, final int daysToWaitForRemoval,
			final String lastOutput, final boolean useM3uForSeries, final int batchSize, final int delay,
			final String expiry, final String maxConnections, final String color, final String colordark,
			final boolean usesTokens, final boolean ignoreVod, final boolean ignoreSeries, final String sourcePrefix,
			final boolean useAsPrefix, final boolean outputVod, final boolean outputSeries, final String timezone,
			final String customSportsChannelNames) {
		markGuiBackupDirty("source added");
		String queryBuilder;
		queryBuilder = "INSERT INTO SOURCES" + " (list_name, list_type, username, password, url, last_sync, auto_sync,"
				+ " auto_Remove, stream_format, auto_enable_groups, auto_remove_days,"
				+ " last_output, usem3useries, batchsize, delay, expiry, maxconnections,"
				+ " color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, name);
			preparedStatement.setString(2, type);
			preparedStatement.setString(3, username);
			preparedStatement.setString(4, password);
			preparedStatement.setString(5, url);
			preparedStatement.setString(6, lastSync);
			preparedStatement.setBoolean(7, syncOnStart);
			preparedStatement.setBoolean(8, autoDeleteRemoved);
			preparedStatement.setString(9, streamFormat);
			preparedStatement.setBoolean(10, autoEnableNewCategories);
			preparedStatement.setInt(11, daysToWaitForRemoval);
			preparedStatement.setString(12, lastOutput);
			preparedStatement.setBoolean(13, useM3uForSeries);
			preparedStatement.setInt(14, batchSize);
			preparedStatement.setInt(15, delay);
			preparedStatement.setString(16, expiry);
			preparedStatement.setString(17, maxConnections);
			preparedStatement.setString(18, color);
			preparedStatement.setString(19, colordark);
			preparedStatement.setBoolean(20, usesTokens);
			preparedStatement.setBoolean(21, ignoreVod);
			preparedStatement.setBoolean(22, ignoreSeries);
			preparedStatement.setString(23, sourcePrefix);
			preparedStatement.setBoolean(24, useAsPrefix);
			preparedStatement.setBoolean(25, outputVod);
			preparedStatement.setBoolean(26, outputSeries);
			preparedStatement.setString(27, timezone);
			preparedStatement.setString(28, customSportsChannelNames);

			preparedStatement.executeUpdate();

			// Retrieve the generated sourceid
			Statement stmt = connection.createStatement();
			try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
				if (rs.next()) {
					int id = rs.getInt(1);
					Source source = null;

					if (type.equalsIgnoreCase("m3u")) {
						source = new M3USource(id, name, type, url, syncOnStart, lastSync, autoDeleteRemoved,
								autoEnableNewCategories, daysToWaitForRemoval, lastOutput, syncOnStart, color,
								colordark, usesTokens, ignoreVod, ignoreSeries, false, username, password,
								useM3uForSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
								customSportsChannelNames);

					} else if (type.equalsIgnoreCase("xc")) {
						source = new XCSource(id, name, type, username, password, streamFormat, url, syncOnStart,
								lastSync, autoDeleteRemoved, autoEnableNewCategories, daysToWaitForRemoval, lastOutput,
								useM3uForSeries, batchSize, syncOnStart, expiry, maxConnections, color, colordark,
								ignoreVod, ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
								timezone, customSportsChannelNames);
					} else if (type.equalsIgnoreCase("custom")) {
						source = new CustomSource(id, name, type, lastOutput, color, colordark, sourcePrefix,
								useAsPrefix, customSportsChannelNames);
					}

					return source;
				}
			} catch (SQLException exception) {
				errorHandler(exception);
			}

		} catch (SQLException exception) {
			errorHandler(exception);
		}
		return null;
	}

	public void addNewSource(Source source, boolean strip) {
		markGuiBackupDirty("source imported");
		String queryBuilder;
		queryBuilder = "INSERT INTO SOURCES" + " (sourceid, list_name, list_type, username, password, url, last_sync, auto_sync,"
				+ " auto_Remove, stream_format, auto_enable_groups, auto_remove_days,"
				+ " last_output, usem3useries, batchsize, delay, expiry, maxconnections,"
				+ " color, colordark, usestoken, ignore_vod, ignore_series, sourceprefix, useasprefix, outputvod, outputseries, timezone, custom_sports_channel_names, nogui_user_checks_disabled)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (Connection connection = getConnection();
			 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setInt(1, source.getSourceId());
			preparedStatement.setString(2, source.getName());
			preparedStatement.setString(3, source.getType());
			preparedStatement.setString(7, source.getLastSync());
			preparedStatement.setBoolean(8, source.syncOnStart());
			preparedStatement.setBoolean(9, source.autoDeleteRemoved());
			preparedStatement.setString(10, source.getStreamFormat());
			preparedStatement.setBoolean(11, source.isAutoEnableNewCategories());
			preparedStatement.setInt(12, source.getDaysToWaitForRemoval());
			preparedStatement.setString(13, source.getLastOutput());

			if (source instanceof XCSource) {
				XCSource xsource = (XCSource) source;
				preparedStatement.setString(6, source.getUrl());
				preparedStatement.setBoolean(14, xsource.useM3uForSeries());
				preparedStatement.setInt(15, xsource.getBatchSize());
				preparedStatement.setInt(16, 0);
				preparedStatement.setString(17, xsource.getExpiry());
				preparedStatement.setString(18, xsource.getMaxConnections());
				preparedStatement.setString(28, xsource.getTimezone());
			} else if (source instanceof M3USource) {
				if (strip && ((M3USource) source).isUsesPassword()) {
					String url = this.stripCredentials(source);
					preparedStatement.setString(6, url);
				} else {
					preparedStatement.setString(6, source.getUrl());
				}
				preparedStatement.setBoolean(14, ((M3USource) source).isUsesPassword());
				preparedStatement.setInt(15, 30);
				preparedStatement.setInt(16, 3);
				preparedStatement.setString(17, "");
				preparedStatement.setString(18, "");
				preparedStatement.setString(28, "");
			} else {
				preparedStatement.setString(6, source.getUrl());
				preparedStatement.setBoolean(14, false);
				preparedStatement.setInt(15, 30);
				preparedStatement.setInt(16, 3);
				preparedStatement.setString(17, "");
				preparedStatement.setString(18, "");
				preparedStatement.setString(28, "");
			}
			
			if (strip) {
				preparedStatement.setString(4, "abc123xyz");
				preparedStatement.setString(5, "efd345uvw");
			} else {
				preparedStatement.setString(4, source.getUsername());
				preparedStatement.setString(5, source.getPassword());
			}
			
			preparedStatement.setString(19, source.getColor());
			preparedStatement.setString(20, source.getDarkColor());
			preparedStatement.setBoolean(21, source.isUsesToken());
			preparedStatement.setBoolean(22, source.isIgnoreVod());
			preparedStatement.setBoolean(23, source.isIgnoreSeries());
			preparedStatement.setString(24, source.getPrefix());
			preparedStatement.setBoolean(25, source.isUseAsPrefix());
			preparedStatement.setBoolean(26, source.isOutputVodToM3u());
			preparedStatement.setBoolean(27, source.isOutputSeriesToM3u());
			preparedStatement.setString(29, source.getCustomSportsChannelNames());
			preparedStatement.setBoolean(30, source.isNoGuiUserChecksDisabled());
						
			preparedStatement.executeUpdate();
		} catch (SQLException exception) {
			errorHandler(exception);
		}


	}
	
	
	private String stripCredentials(Source source) {
		String url = source.getUrl();
		url = url.replace(source.getUsername(), "abc123xyz");
		url = url.replace(source.getPassword(), "efd345uvw");
		return url;
	}

	public void removeSource(Source source) {
		synchronized (this.aedOutputIds) {
			this.removeSourceWithOutputIds(source);
		}
	}

	private void removeSourceWithOutputIds(Source source) {
		if (doesSourceExist(source)) {
			markGuiBackupDirty("source removed");
			try (Connection connection = getConnection();
					PreparedStatement statement = connection.prepareStatement("DELETE FROM AED_CHANNEL_ASSIGNMENTS WHERE source_id = ?")) {
				connection.setAutoCommit(false);
				statement.setInt(1, source.getSourceId());
				statement.executeUpdate();
				try (PreparedStatement requestCleanup = connection.prepareStatement(
						"DELETE FROM AED_REFRESH_REQUESTS WHERE source_id = ?")) {
					requestCleanup.setInt(1, source.getSourceId());
					requestCleanup.executeUpdate();
				}
				try (PreparedStatement cleanup = connection.prepareStatement(
						"DELETE FROM AED_EVENTS WHERE origin = 'REGEX' AND event_key NOT IN (SELECT event_key FROM AED_CHANNEL_ASSIGNMENTS WHERE event_key IS NOT NULL)")) {
					cleanup.executeUpdate();
				}
				connection.commit();
			} catch (SQLException exception) {
				errorHandler(exception);
			}
			String queryBuilder;
			queryBuilder = "DROP TABLE IF EXISTS CHANNELS" + source.getSourceId();
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.executeUpdate();
			} catch (SQLException exception) {
				errorHandler(exception);
			}

			queryBuilder = "DROP TABLE IF EXISTS CATEGORIES" + source.getSourceId();
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.executeUpdate();
			} catch (SQLException exception) {
				errorHandler(exception);
			}

			queryBuilder = "DELETE FROM SOURCES WHERE sourceid = ?";
			try (Connection connection = getConnection();
					PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
				preparedStatement.setInt(1, source.getSourceId());
				preparedStatement.executeUpdate();
				this.aedOutputIds.sourceRemoved(source.getSourceId());
			} catch (SQLException exception) {
				errorHandler(exception);
			}
		}
	}

	public boolean updateSource(Source source) {
		markGuiBackupDirty("source updated");
		String queryBuilder;
		queryBuilder = "UPDATE SOURCES SET list_name = ?, list_type = ?, username = ?, password = ?, url = ?, last_sync = ?, auto_sync = ?, auto_Remove = ?,"
				+ " stream_format = ?, auto_enable_groups = ?, auto_remove_days = ?, last_output = ?, usem3useries = ?, batchsize = ?, delay = ?, expiry = ?,"
				+ " maxconnections = ?, color = ?, colordark = ?, usestoken = ?, ignore_vod = ?, ignore_series = ?, sourceprefix = ?, useasprefix = ?, outputvod = ?, "
				+ "outputseries = ?, timezone = ?, custom_sports_channel_names = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, "
				+ "last_status = ?, last_run_id = ?, nogui_user_checks_disabled = ?"
				+ " WHERE Sourceid = ?;";

		try (Connection connection = getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
			preparedStatement.setString(1, source.getName());
			preparedStatement.setString(2, source.getType());
			preparedStatement.setString(3, source.getUsername());
			preparedStatement.setString(4, source.getPassword());
			preparedStatement.setString(5, source.getUrl());
			preparedStatement.setString(6, source.getLastSync());
			preparedStatement.setBoolean(7, source.syncOnStart());
			preparedStatement.setBoolean(8, source.autoDeleteRemoved());
			preparedStatement.setString(9, source.getStreamFormat());
			preparedStatement.setBoolean(10, source.isAutoEnableNewCategories());
			preparedStatement.setInt(11, source.getDaysToWaitForRemoval());
			preparedStatement.setString(12, source.getLastOutput());

			switch (source) {
			case XCSource xcSource -> {
				preparedStatement.setBoolean(13, xcSource.useM3uForSeries());
				preparedStatement.setInt(14, xcSource.getBatchSize());
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, xcSource.getExpiry());
				preparedStatement.setString(17, xcSource.getMaxConnections());
				preparedStatement.setString(27, xcSource.getTimezone());
			}
			case M3USource m3USource -> {
				preparedStatement.setBoolean(13, m3USource.isUsesPassword());
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
				preparedStatement.setString(27, "");
			}
			case CustomSource customSource -> {
				preparedStatement.setBoolean(13, false);
				preparedStatement.setInt(14, 0);
				preparedStatement.setInt(15, 0);
				preparedStatement.setString(16, "");
				preparedStatement.setString(17, "");
				preparedStatement.setString(27, "");
			}
			default -> {
			}
			}

			preparedStatement.setString(18, source.getColor());
			preparedStatement.setString(19, source.getDarkColor());
			preparedStatement.setBoolean(20, source.isUsesToken());
			preparedStatement.setBoolean(21, source.isIgnoreVod());
			preparedStatement.setBoolean(22, source.isIgnoreSeries());
			preparedStatement.setString(23, source.getPrefix());
			preparedStatement.setBoolean(24, source.isUseAsPrefix());
			preparedStatement.setBoolean(25, source.isOutputVodToM3u());
			preparedStatement.setBoolean(26, source.isOutputSeriesToM3u());
			preparedStatement.setString(28, source.getCustomSportsChannelNames());
			setNullableLong(preparedStatement, 29, source.getLastStartedAt());
			setNullableLong(preparedStatement, 30, source.getLastSuccessAt());
			setNullableLong(preparedStatement, 31, source.getLastFailedAt());
			preparedStatement.setString(32, source.getLastStatus());
			preparedStatement.setString(33, source.getLastRunId());
			preparedStatement.setBoolean(34, source.isNoGuiUserChecksDisabled());
			preparedStatement.setInt(35, source.getSourceId());

			return preparedStatement.executeUpdate() > 0;

		} catch (SQLException exception) {
			errorHandler(exception);
		}

		return false;
	}

	public void loadSources(boolean forceSync, boolean safeMode) {
		readStrict(() -> {
			loadSourcesWithOutputIds(forceSync, safeMode);
			return null;
		});
	}

    private void loadSourcesWithOutputIds(boolean forceSync, boolean safeMode) {
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Get column indexes
            final int listName = resultSet.findColumn("list_name");
            final int typeIndex = resultSet.findColumn("list_type");
            final int SourceIDIndex = resultSet.findColumn("Sourceid");
            final int usernameIndex = resultSet.findColumn("username");
            final int passwordIndex = resultSet.findColumn("password");
            final int urlIndex = resultSet.findColumn("url");
            final int lastsyncIndex = resultSet.findColumn("last_sync");
            final int syncOnStartIndex = resultSet.findColumn("auto_sync");
            final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            final int streamFormatIndex = resultSet.findColumn("stream_format");
            final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            final int daysIndex = resultSet.findColumn("auto_remove_days");
            final int lastOutputIndex = resultSet.findColumn("last_output");
            final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            final int batchSizeCol = resultSet.findColumn("batchsize");
            final int delayCol = resultSet.findColumn("delay");
            final int colorCol = resultSet.findColumn("color");
            final int expiryCol = resultSet.findColumn("expiry");
            final int maxConCol = resultSet.findColumn("maxconnections");
            final int colorDarkCol = resultSet.findColumn("colordark");
            final int tokenCol = resultSet.findColumn("usestoken");
            final int iVodNum = resultSet.findColumn("ignore_vod");
            final int iSeriesNum = resultSet.findColumn("ignore_series");
            final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            final int outputVoDNum = resultSet.findColumn("outputvod");
            final int outputSeriesNum = resultSet.findColumn("outputseries");
            final int timezoneNum = resultSet.findColumn("timezone");
            final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);
                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                if (delay > 0) batchSize = batchSize / delay;
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) sourcePrefix = "";

                if (type.equalsIgnoreCase("m3u")) {
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                            lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                            forceSync, color, colorDark, useToken, ignoreVod, ignoreSeries, safeMode,
                            username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password,
                            streamFormat, url, syncOnStart, lastsync, removeDeleted,
                            autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                            forceSync, expiry, maxCon, color, colorDark, ignoreVod,
                            ignoreSeries, safeMode, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    IPTVBoss.getSourceManager().addSource(source, false);
                }
            }
            aedOutputIds.initializeLoaded(IPTVBoss.getSourceManager(), IPTVBoss.getEpgManger().getAdvancedDummyChannels());
            IPTVBoss.getLayoutManager().updateLayouts();
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
    }

    public boolean hasSourcesRequiringStartupSync() {
        final String query = "SELECT COUNT(*) FROM SOURCES WHERE auto_sync = TRUE OR last_sync IS NULL OR last_sync = ''";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public ArrayList<Source> getSources() {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM SOURCES ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            // Get column indexes
            final int listName = resultSet.findColumn("list_name");
            final int typeIndex = resultSet.findColumn("list_type");
            final int SourceIDIndex = resultSet.findColumn("Sourceid");
            final int usernameIndex = resultSet.findColumn("username");
            final int passwordIndex = resultSet.findColumn("password");
            final int urlIndex = resultSet.findColumn("url");
            final int lastsyncIndex = resultSet.findColumn("last_sync");
            final int syncOnStartIndex = resultSet.findColumn("auto_sync");
            final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
            final int streamFormatIndex = resultSet.findColumn("stream_format");
            final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
            final int daysIndex = resultSet.findColumn("auto_remove_days");
            final int lastOutputIndex = resultSet.findColumn("last_output");
            final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
            final int batchSizeCol = resultSet.findColumn("batchsize");
            final int delayCol = resultSet.findColumn("delay");
            final int colorCol = resultSet.findColumn("color");
            final int expiryCol = resultSet.findColumn("expiry");
            final int maxConCol = resultSet.findColumn("maxconnections");
            final int colorDarkCol = resultSet.findColumn("colordark");
            final int tokenCol = resultSet.findColumn("usestoken");
            final int iVodNum = resultSet.findColumn("ignore_vod");
            final int iSeriesNum = resultSet.findColumn("ignore_series");
            final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
            final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
            final int outputVoDNum = resultSet.findColumn("outputvod");
            final int outputSeriesNum = resultSet.findColumn("outputseries");
            final int timezoneNum = resultSet.findColumn("timezone");
            final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
            while (resultSet.next()) {
                String name = resultSet.getString(listName);
                String type = resultSet.getString(typeIndex);
                int SourceID = resultSet.getInt(SourceIDIndex);
                String username = resultSet.getString(usernameIndex);
                String password = resultSet.getString(passwordIndex);
                String url = resultSet.getString(urlIndex);
                String lastsync = resultSet.getString(lastsyncIndex);
                boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                String streamFormat = resultSet.getString(streamFormatIndex);
                boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                int days = resultSet.getInt(daysIndex);
                String lastOutput = resultSet.getString(lastOutputIndex);
                boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                int batchSize = resultSet.getInt(batchSizeCol);
                int delay = resultSet.getInt(delayCol);
                if (delay > 0) batchSize = batchSize / delay;
                String expiry = resultSet.getString(expiryCol);
                String maxCon = resultSet.getString(maxConCol);
                String color = resultSet.getString(colorCol);
                String colorDark = resultSet.getString(colorDarkCol);
                boolean useToken = resultSet.getBoolean(tokenCol);
                boolean ignoreVod = resultSet.getBoolean(iVodNum);
                boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                String sourcePrefix = resultSet.getString(sourcePrefixNum);
                boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                boolean outputVod = resultSet.getBoolean(outputVoDNum);
                boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                String timezone = resultSet.getString(timezoneNum);
                String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                if (sourcePrefix == null) sourcePrefix = "";

                if (type.equalsIgnoreCase("m3u")) {
                    Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                            lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                            false, color, colorDark, useToken, ignoreVod, ignoreSeries, false,
                            username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("xc")) {
                    Source source = new XCSource(SourceID, name, type, username, password,
                            streamFormat, url, syncOnStart, lastsync, removeDeleted,
                            autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                            false, expiry, maxCon, color, colorDark, ignoreVod,
                            ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                            timezone, customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                } else if (type.equalsIgnoreCase("custom")) {
                    Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                            customSportsChannelNames);
                    applySourceSyncMetadata(resultSet, source);
                    sources.add(source);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return sources;
    }

    public Source getSource(int sourceId) {
        String queryBuilder = "SELECT * FROM SOURCES WHERE Sourceid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, sourceId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Get column indexes
                    final int listName = resultSet.findColumn("list_name");
                    String name = resultSet.getString(listName);
                    final int typeIndex = resultSet.findColumn("list_type");
                    String type = resultSet.getString(typeIndex);
                    final int SourceIDIndex = resultSet.findColumn("Sourceid");
                    int SourceID = resultSet.getInt(SourceIDIndex);
                    final int usernameIndex = resultSet.findColumn("username");
                    String username = resultSet.getString(usernameIndex);
                    final int passwordIndex = resultSet.findColumn("password");
                    String password = resultSet.getString(passwordIndex);
                    final int urlIndex = resultSet.findColumn("url");
                    String url = resultSet.getString(urlIndex);
                    final int lastsyncIndex = resultSet.findColumn("last_sync");
                    String lastsync = resultSet.getString(lastsyncIndex);
                    final int syncOnStartIndex = resultSet.findColumn("auto_sync");
                    boolean syncOnStart = resultSet.getBoolean(syncOnStartIndex);
                    final int removeDeletedIndex = resultSet.findColumn("auto_Remove");
                    boolean removeDeleted = resultSet.getBoolean(removeDeletedIndex);
                    final int streamFormatIndex = resultSet.findColumn("stream_format");
                    String streamFormat = resultSet.getString(streamFormatIndex);
                    final int autoEnableGroupsIndex = resultSet.findColumn("auto_enable_groups");
                    boolean autoEnableGroups = resultSet.getBoolean(autoEnableGroupsIndex);
                    final int daysIndex = resultSet.findColumn("auto_remove_days");
                    int days = resultSet.getInt(daysIndex);
                    final int lastOutputIndex = resultSet.findColumn("last_output");
                    String lastOutput = resultSet.getString(lastOutputIndex);
                    final int useM3uSeriesCol = resultSet.findColumn("usem3useries");
                    boolean useM3uSeries = resultSet.getBoolean(useM3uSeriesCol);
                    final int batchSizeCol = resultSet.findColumn("batchsize");
                    int batchSize = resultSet.getInt(batchSizeCol);
                    final int delayCol = resultSet.findColumn("delay");
                    int delay = resultSet.getInt(delayCol);
                    if (delay > 0) batchSize = batchSize / delay;
                    final int expiryCol = resultSet.findColumn("expiry");
                    String expiry = resultSet.getString(expiryCol);
                    final int maxConCol = resultSet.findColumn("maxconnections");
                    String maxCon = resultSet.getString(maxConCol);
                    final int colorCol = resultSet.findColumn("color");
                    String color = resultSet.getString(colorCol);
                    final int colorDarkCol = resultSet.findColumn("colordark");
                    String colorDark = resultSet.getString(colorDarkCol);
                    final int tokenCol = resultSet.findColumn("usestoken");
                    boolean useToken = resultSet.getBoolean(tokenCol);
                    final int iVodNum = resultSet.findColumn("ignore_vod");
                    boolean ignoreVod = resultSet.getBoolean(iVodNum);
                    final int iSeriesNum = resultSet.findColumn("ignore_series");
                    boolean ignoreSeries = resultSet.getBoolean(iSeriesNum);
                    final int sourcePrefixNum = resultSet.findColumn("sourceprefix");
                    String sourcePrefix = resultSet.getString(sourcePrefixNum);
                    final int isUseAsPrefixNum = resultSet.findColumn("useasprefix");
                    boolean useAsPrefix = resultSet.getBoolean(isUseAsPrefixNum);
                    final int outputVoDNum = resultSet.findColumn("outputvod");
                    final int outputSeriesNum = resultSet.findColumn("outputseries");
                    boolean outputVod = resultSet.getBoolean(outputVoDNum);
                    boolean outputSeries = resultSet.getBoolean(outputSeriesNum);
                    final int timezoneNum = resultSet.findColumn("timezone");
                    String timezone = resultSet.getString(timezoneNum);
                    final int customSportsChannelNamesNum = resultSet.findColumn("custom_sports_channel_names");
                    String customSportsChannelNames = resultSet.getString(customSportsChannelNamesNum);
                    if (sourcePrefix == null) sourcePrefix = "";

                    if (type.equalsIgnoreCase("m3u")) {
                        Source source = new M3USource(SourceID, name, type, url, syncOnStart,
                                lastsync, removeDeleted, autoEnableGroups, days, lastOutput,
                                false, color, colorDark, useToken, ignoreVod, ignoreSeries, false,
                                username, password, useM3uSeries, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                                customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("xc")) {
                        Source source = new XCSource(SourceID, name, type, username, password,
                                streamFormat, url, syncOnStart, lastsync, removeDeleted,
                                autoEnableGroups, days, lastOutput, useM3uSeries, batchSize,
                                false, expiry, maxCon, color, colorDark, ignoreVod,
                                ignoreSeries, false, sourcePrefix, useAsPrefix, outputVod, outputSeries,
                                timezone, customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    } else if (type.equalsIgnoreCase("custom")) {
                        Source source = new CustomSource(SourceID, name, type, lastOutput, color, colorDark, sourcePrefix, useAsPrefix,
                                customSportsChannelNames);
                        applySourceSyncMetadata(resultSet, source);
                        return source;
                    }
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    public void createCategoriesTable(Source source) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);

            final String table = "CREATE TABLE IF NOT EXISTS " + "CATEGORIES" + source.getSourceId() + " (categoryid VARCHAR,name VARCHAR,originalname VARCHAR,lastsync VARCHAR,type VARCHAR,catorder INT,included BOOLEAN,autoclear BOOLEAN,ignorenamechanges BOOLEAN,defaultepgsourceid INT,PRIMARY KEY(categoryid))";
            assert stmt != null;

            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesCategoryExist(Category category) {
        int count = 0;
        String queryBuilder = "SELECT Count(categoryid) FROM " + "CATEGORIES" + category.getSourceId() + " WHERE categoryid = ? LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, category.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void addNewCategory(Category category) {
        String queryBuilder = "INSERT INTO " + "CATEGORIES" + category.getSourceId() + " (categoryid, name, originalname, lastsync, type, catorder, included, autoclear, ignorenamechanges, defaultepgsourceid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setString(1, category.getId());
            preparedStatement.setString(2, category.getName());
            preparedStatement.setString(3, category.getName());
            preparedStatement.setString(4, category.getLastSync());
            preparedStatement.setString(5, category.getType().toString());
            preparedStatement.setInt(6, category.getCategoryOrder());
            preparedStatement.setBoolean(7, category.isIncluded());
            preparedStatement.setBoolean(8, category.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(9, category.isIgnoreNameChanges());
            preparedStatement.setInt(10, category.getDefaultEpgSource());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }


    public void updateCategory(Category chg ) {
        String sql = "UPDATE CATEGORIES" + chg.getSourceId() + " SET name = ?, lastsync = ?, catorder = ?, included = ?, autoclear = ?, ignorenamechanges = ?, defaultepgsourceid = ? WHERE categoryid = ?;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, chg.getName());
            preparedStatement.setString(2, chg.getLastSync());
            preparedStatement.setInt(3, chg.getCategoryOrder());
            preparedStatement.setBoolean(4, chg.isIncluded());
            preparedStatement.setBoolean(5, chg.isAutoClearDeletedChannels());
            preparedStatement.setBoolean(6, chg.isIgnoreNameChanges());
            preparedStatement.setInt(7, chg.getDefaultEpgSource());
            preparedStatement.setString(8, chg.getId());
            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }



    public void removeCategory(Category cat) {
        String sql = "DELETE FROM CATEGORIES" + cat.getSourceId() + " WHERE categoryid = ?";
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            preparedStatement.setString(1, cat.getId());
            preparedStatement.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public HashMap<Category.Type,ArrayList<Category>> getCategories(Source source) {
        HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
        String sql = "SELECT * FROM CATEGORIES" + source.getSourceId();
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql);
                ResultSet resultSet = preparedStatement.executeQuery();

        ) {
            while (resultSet.next()) {

                Category category = getCategory(resultSet, source);
                if (!categories.containsKey(category.getType())){
                    categories.put(category.getType(), new ArrayList<>());
                }
                categories.get(category.getType()).add(category);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return categories;
    }

    private Category getCategory(ResultSet resultSet, Source source) throws SQLException {
        int categoryIdCol = resultSet.findColumn("categoryid");
        String id = resultSet.getString(categoryIdCol);

        int nameCol = resultSet.findColumn("name");
        String name = resultSet.getString(nameCol);

        int lastSyncCol = resultSet.findColumn("lastsync");
        String lastSync = resultSet.getString(lastSyncCol);

        int typeCol = resultSet.findColumn("type");
        Category.Type type = Category.Type.valueOf(resultSet.getString(typeCol));

        int orderCol = resultSet.findColumn("catorder");
        int order = resultSet.getInt(orderCol);

        int includedCol = resultSet.findColumn("included");
        boolean included = resultSet.getBoolean(includedCol);

        int autoClearCol = resultSet.findColumn("autoclear");
        boolean autoClear = resultSet.getBoolean(autoClearCol);

        int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
        boolean ignoreNameChanges = resultSet.getBoolean(ignoreNameChangesCol);

        int defaultEpgCol = resultSet.findColumn("defaultepgsourceid");
        int defaultEpg = resultSet.getInt(defaultEpgCol);

        return new Category(type, id, name, lastSync, included, order, source.getSourceId(), autoClear, ignoreNameChanges, defaultEpg);
    }

    public void createChannelsTable(Source source) {
        String table = "CREATE TABLE IF NOT EXISTS CHANNELS" + source.getSourceId() + " (channelkey VARCHAR," +
                "channelname VARCHAR," +
                "channelorder INT," +
                "duration VARCHAR," +
                "epgid INT," +
                "tvgid VARCHAR," +
                "orgtvgid VARCHAR," +
                "tvglogo VARCHAR," +
                "orglogo VARCHAR,"+
                "categoryid VARCHAR," +
                "orgcategoryid VARCHAR," +
                "url VARCHAR," +
                "lastsync VARCHAR," +
                "type VARCHAR," +
                "catchup BOOLEAN," +
                "orgchannelname VARCHAR," +
                "addedtoboss LONG," +
                "catchupstring VARCHAR," +
                "catchupsource VARCHAR," +
                "catchupdays VARCHAR," +
                "ignorenamechanges BOOLEAN," +
                "yearcol VARCHAR," +
                "title VARCHAR," +
                "rating DOUBLE," +
                "rating5based DOUBLE," +
                "container VARCHAR," +
                "adddate VARCHAR," +
                "plot VARCHAR," +
                "castcol VARCHAR," +
                "director VARCHAR," +
                "genre VARCHAR," +
                "backdroppath VARCHAR," +
                "youtubetrailer VARCHAR," +
                "runtime VARCHAR," +
                "releasedate VARCHAR," +
                "episodes TEXT," +
                "timeshift VARCHAR," +
                "cuid VARCHAR," +
                "autoupdatelogo BOOLEAN," +
                "autologosource VARCHAR," +
                "magicmapped VARCHAR," +
                "lastadvdumupdate LONG," +
                "aedneedsrefresh BOOLEAN DEFAULT false," +
                "lastaedupdatename VARCHAR," +
                "lastaedupdatelogo VARCHAR," +
                "lastaedevent VARCHAR," +
                "lastaedleague VARCHAR," +
                "lastaedteam VARCHAR," +
                "lastaedtime LONG," +
                "lastaedregexexplicitdate BOOLEAN DEFAULT false," +
                "staleeventname BOOLEAN DEFAULT false," +
                "extvlcopt VARCHAR," +
                "sxmtype VARCHAR," +
                "aedNumber INT," +
                "aedlookupchannelname VARCHAR," +
                "INDEX (channelkey)," +
                "INDEX (categoryid)" +
                ")";
        try (
                Connection connection = getConnection();
                Statement stmt = connection.createStatement())
        {
            connection.setAutoCommit(false);
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            updateTable("CHANNELS" + source.getSourceId(), "aedneedsrefresh", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "staleeventname", "BOOLEAN", "false");
            updateTable("CHANNELS" + source.getSourceId(), "sxmtype", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "aedlookupchannelname", "VARCHAR", null);
            updateTable("CHANNELS" + source.getSourceId(), "lastaedregexexplicitdate", "BOOLEAN", "false");

        }
        catch (SQLException e) {
            errorHandler(e);
        }

    }
    public void addNewChannel(Channel chan) {
        synchronized (aedOutputIds) {
            aedOutputIds.applyKnownNumber(chan);
            addNewChannelWithOutputIds(chan);
        }
    }

    private void addNewChannelWithOutputIds(Channel chan) {
        markGuiBackupDirty("source channel added");
        String sql = "INSERT INTO CHANNELS" + chan.getSourceId() + " (channelkey, channelname, duration, epgid, tvgid," +
                " orgtvgid," +
                "tvglogo, orglogo, categoryid," +
                " orgcategoryid, url, lastsync, type, catchup, orgchannelname, addedtoboss, catchupstring, " +
                "catchupsource, catchupdays, channelorder, ignorenamechanges, yearcol, title, rating, rating5based, " +
                "container, adddate, plot, castcol, director, genre, backdroppath, youtubetrailer, runtime, releasedate, " +
                "episodes, timeshift, cuid, autoupdatelogo, autologosource, magicmapped, " +
                "lastadvdumupdate, aedneedsrefresh, lastaedupdatename, lastaedupdatelogo, lastaedevent, lastaedleague, lastaedteam, lastaedtime, lastaedregexexplicitdate, staleeventname, extvlcopt, sxmtype, aedNumber, "+
                "aedlookupchannelname) VALUES (" +
                "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?, " + "?, ?, ?, ?, ?)";
        try (
                Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            preparedStatement.setString(1, chan.getChannelKey());
            preparedStatement.setString(2, chan.getChannelname());
            preparedStatement.setString(3, chan.getDuration());
            preparedStatement.setInt(4, chan.getEpgSourceId());
            preparedStatement.setString(5, chan.getTvgid());
            preparedStatement.setString(6, chan.getOrgTvgid());
            preparedStatement.setString(7, chan.getTvglogo());
            preparedStatement.setString(8, chan.getOrgLogo());
            preparedStatement.setString(9, chan.getCategoryId());
            preparedStatement.setString(10, chan.getOriginalCategoryId());
            preparedStatement.setString(11, chan.getChannelUrl(true, null));
            preparedStatement.setString(12, chan.getLastSync());
            preparedStatement.setString(13, chan.getType().toString());
            preparedStatement.setBoolean(14, chan.catchupEnabled());
            preparedStatement.setString(15, chan.getOrginalChannelName());
            preparedStatement.setLong(16, chan.getAddedToBoss());
            preparedStatement.setString(17, chan.getCatchupString());
            preparedStatement.setString(18, chan.getCatchupSource());
            preparedStatement.setString(19, ""+chan.getCatchupDays());
            preparedStatement.setInt(20, chan.getChannelOrder());
            preparedStatement.setBoolean(21, chan.isIgnoreNameChanges());
            preparedStatement.setString(22, chan.getYear());
            preparedStatement.setString(23, chan.getTitle());
            preparedStatement.setDouble(24, chan.getRating());
            preparedStatement.setDouble(25, chan.getRating_5based());
            preparedStatement.setString(26, chan.getContainerType());
            preparedStatement.setString(27, chan.getAdded());
            preparedStatement.setString(28, chan.getPlot());
            preparedStatement.setString(29, chan.getCast());
            preparedStatement.setString(30, chan.getDirector());
            preparedStatement.setString(31, chan.getGenre());
            preparedStatement.setString(32, chan.getBackdrop());
            preparedStatement.setString(33, chan.getYoutube_trailer());
            preparedStatement.setString(34, chan.getRun_time());
            preparedStatement.setString(35, chan.getRelease_date());
            preparedStatement.setString(36, mapper.writer().writeValueAsString(chan.getEpisodes()));
            preparedStatement.setString(37, chan.getTimeshift());
            preparedStatement.setString(38, chan.getCuid());
            preparedStatement.setBoolean(39, chan.isUpdateLogoOnSync());
            preparedStatement.setString(40, chan.getUpdateLogoSource());
            preparedStatement.setBoolean(41, chan.isMagicMapped());
            preparedStatement.setLong(42, chan.getLastAdvDumOutput());
            preparedStatement.setBoolean(43, chan.isAedNeedsRefresh());
            preparedStatement.setString(44, chan.getLastAEDUpdateChannelName());
            preparedStatement.setString(45, chan.getLastAEDUpdateLogo());
            preparedStatement.setString(46, chan.getLastAEDEvent());
            preparedStatement.setString(47, chan.getLastAEDLeague());
            preparedStatement.setString(48, chan.getTeamBasedAEDTeam());
            preparedStatement.setLong(49, chan.getLastAEDStartTime());
            preparedStatement.setBoolean(50, chan.isLastAEDRegexExplicitDate());
            preparedStatement.setBoolean(51, chan.isStaleEventName());
            preparedStatement.setString(52, chan.getEXTVLCOPT());
            preparedStatement.setString(53, chan.getSxmType());
            preparedStatement.setInt(54, chan.getAEDNumber());
            preparedStatement.setString(55, chan.getAedLookupChannelName());
            preparedStatement.executeUpdate();
            aedOutputIds.channelSaved(chan);

        }
        catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }



    public void updateChannel(Channel chan) {
        updateChannel(chan, null);
    }

    public void saveAedChannelEditsStrict(Collection<Channel> edits) {
        if (edits.isEmpty()) {
            return;
        }

        synchronized (aedOutputIds) {
            synchronized (aedPersistenceLock) {
                Map<Integer, List<Channel>> bySource = new TreeMap<>();
                for (Channel edit : edits) {
                    bySource.computeIfAbsent(edit.getSourceId(), ignored -> new ArrayList<>()).add(edit);
                }
                boolean deletedAssignments = false;
                try (Connection connection = getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        for (Map.Entry<Integer, List<Channel>> sourceEdits : bySource.entrySet()) {
                            try (PreparedStatement update = connection.prepareStatement(channelUpdateSql(sourceEdits.getKey()))) {
                                for (Channel chan : sourceEdits.getValue()) {
                                    aedOutputIds.applyKnownNumber(chan);
                                    bindChannelUpdate(update, chan, chan.getCategoryId(), chan.getChannelUrl());
                                    update.addBatch();
                                }
                                requireUpdatedChannels(update.executeBatch());
                            }
                        }
                        for (String table : List.of("AED_CHANNEL_ASSIGNMENTS", "AED_REFRESH_REQUESTS")) {
                            try (PreparedStatement delete = connection.prepareStatement(
                                    "DELETE FROM " + table + " WHERE source_id = ? AND channel_type = ? AND channel_key = ?"
                            )) {
                                for (Channel chan : edits) {
                                    setAedChannelIdentity(delete, chan);
                                    delete.addBatch();
                                }
                                int[] deleted = delete.executeBatch();
                                if (table.equals("AED_CHANNEL_ASSIGNMENTS")) {
                                    for (int count : deleted) {
                                        deletedAssignments |= count != 0;
                                    }
                                }
                            }
                        }
                        if (deletedAssignments) {
                            collectAedOrphansUnlessBatched(connection);
                        }
                        connection.commit();
                    } catch (SQLException | JsonProcessingException | RuntimeException failure) {
                        rollbackQuietly(connection);
                        throw failure;
                    }
                } catch (SQLException | JsonProcessingException failure) {
                    throw new IllegalStateException("Unable to save AED channel edits", failure);
                }

                for (Channel edit : edits) {
                    aedOutputIds.channelSaved(edit);
                }
                aedStateCommitted(deletedAssignments);
                markGuiBackupDirty("AED channel edits saved");
            }
        }
    }

    public void markAedChannelEditsPending(Collection<Channel> channels) {
        Map<Integer, List<Channel>> bySource = new TreeMap<>();
        for (Channel chan : channels) {
            bySource.computeIfAbsent(chan.getSourceId(), ignored -> new ArrayList<>()).add(chan);
        }
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Map.Entry<Integer, List<Channel>> sourceChannels : bySource.entrySet()) {
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE CHANNELS" + sourceChannels.getKey()
                            + " SET aedneedsrefresh = TRUE WHERE channelkey = ? AND type = ? AND categoryid = ?"
                    )) {
                        for (Channel chan : sourceChannels.getValue()) {
                            update.setString(1, chan.getChannelKey());
                            update.setString(2, chan.getType().name());
                            update.setString(3, chan.getCategoryId());
                            update.addBatch();
                        }
                        requireUpdatedChannels(update.executeBatch());
                    }
                }
                connection.commit();
            } catch (SQLException failure) {
                rollbackQuietly(connection);
                throw failure;
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("Unable to mark the saved AED edits for refresh", failure);
        }
        for (Channel chan : channels) {
            chan.setAedNeedsRefresh(true);
        }
    }

    private void requireUpdatedChannels(int[] counts) throws SQLException {
        // A batch entry that touched no row or failed means the channel row is gone.
        for (int count : counts) {
            if (count == 0 || count == Statement.EXECUTE_FAILED) {
                throw new SQLException("A source channel no longer exists; the edit was not saved");
            }
        }
    }

    public void updateChannel(Channel chan, String oldCatId) {
        synchronized (aedOutputIds) {
            updateChannelWithOutputIds(chan, oldCatId);
        }
    }

    private void updateChannelWithOutputIds(Channel chan, String oldCatId) {
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_LOCK);
        if (isLiveAedIdentity(chan) && chan.getEpgSourceId() != EpgSourceIds.DUMMY) {
            synchronized (aedPersistenceLock) {
                updateChannelRow(chan, oldCatId);
            }
        } else {
            updateChannelRow(chan, oldCatId);
        }
    }

    private void updateChannelRow(Channel chan, String oldCatId) {
        aedOutputIds.applyKnownNumber(chan);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
        markGuiBackupDirty("source channel updated");
        String sql = channelUpdateSql(chan.getSourceId());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_CONNECTION);
        try (Connection connection = getConnection()) {
            SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_PREPARE);
            connection.setAutoCommit(false);
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
                String catId = oldCatId == null ? chan.getCategoryId() : oldCatId;
                bindChannelUpdate(preparedStatement, chan, catId, chan.getChannelUrl(true, null));
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_CHECK);
                boolean clearAedState = isLiveAedIdentity(chan)
                        && chan.getEpgSourceId() != EpgSourceIds.DUMMY
                        && persistedChannelUsesDummy(connection, chan, catId);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_AED_DELETE);
                AedDeletion deletion = clearAedState ? deleteAedState(connection, chan) : new AedDeletion(false, false);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_EXECUTE);
                preparedStatement.executeUpdate();
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_COMMIT);
                connection.commit();
                aedOutputIds.channelSaved(chan);
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_UPDATE);
                if (deletion.changed()) {
                    aedStateCommitted(deletion.orphansPossible());
                }
            } catch (SQLException | JsonProcessingException exception) {
                rollbackQuietly(connection);
                throw exception;
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getDatabase().errorHandler(e);
        }
    }

    private String channelUpdateSql(int sourceId) {
        return "UPDATE CHANNELS" + sourceId
                + " SET channelname = ?, epgid = ?, tvgid = ?, orgtvgid = ?,"
                + "tvglogo = ?, orglogo = ?, categoryid = ?, orgcategoryid = ?, lastsync = ?, url = ?,"
                + " catchup = ?, orgchannelname = ?, addedtoboss = ?, catchupstring = ?, catchupsource = ?, catchupdays = ?, "
                + "channelorder = ?, ignorenamechanges = ?, adddate = ?, episodes = ?, timeshift = ?, cuid = ?, autoupdatelogo = ?,"
                + " autologosource = ?, magicmapped = ?, lastadvdumupdate = ?, aedneedsrefresh = ?, lastaedupdatename = ?, "
                + "lastaedupdatelogo = ?, lastaedevent = ?, lastaedleague = ?, lastaedteam = ?, lastaedtime = ?, lastaedregexexplicitdate = ?, staleeventname = ?, "
                + "extvlcopt = ?, sxmtype = ?, aedNumber = ?, aedlookupchannelname = ?"
                + " WHERE channelkey = ? AND type = ? AND categoryid = ?;";
    }

    private void bindChannelUpdate(PreparedStatement preparedStatement, Channel chan, String categoryId, String storedUrl) throws SQLException, JsonProcessingException {
        preparedStatement.setString(1, chan.getChannelname());
        preparedStatement.setInt(2, chan.getEpgSourceId());
        preparedStatement.setString(3, chan.getTvgid());
        preparedStatement.setString(4, chan.getOrgTvgid());
        preparedStatement.setString(5, chan.getTvglogo());
        preparedStatement.setString(6, chan.getOrgLogo());
        preparedStatement.setString(7, chan.getCategoryId());
        preparedStatement.setString(8, chan.getOriginalCategoryId());
        preparedStatement.setString(9, chan.getLastSync());
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_SOURCE_LOOKUP);
        preparedStatement.setString(10, storedUrl);
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.DB_BIND);
        preparedStatement.setBoolean(11, chan.catchupEnabled());
        preparedStatement.setString(12, chan.getOrginalChannelName());
        preparedStatement.setLong(13, chan.getAddedToBoss());
        preparedStatement.setString(14, chan.getCatchupString());
        preparedStatement.setString(15, chan.getCatchupSource());
        preparedStatement.setString(16, chan.getCatchupDays() + "");
        preparedStatement.setInt(17, chan.getChannelOrder());
        preparedStatement.setBoolean(18, chan.isIgnoreNameChanges());
        preparedStatement.setString(19, chan.getAdded());
        preparedStatement.setString(20, mapper.writer().writeValueAsString(chan.getEpisodes()));
        preparedStatement.setString(21, chan.getTimeshift());
        preparedStatement.setString(22, chan.getCuid());
        preparedStatement.setBoolean(23, chan.isUpdateLogoOnSync());
        preparedStatement.setString(24, chan.getUpdateLogoSource());
        preparedStatement.setBoolean(25, chan.isMagicMapped());
        preparedStatement.setLong(26, chan.getLastAdvDumOutput());
        preparedStatement.setBoolean(27, chan.isAedNeedsRefresh());
        preparedStatement.setString(28, chan.getLastAEDUpdateChannelName());
        preparedStatement.setString(29, chan.getLastAEDUpdateLogo());
        preparedStatement.setString(30, chan.getLastAEDEvent());
        preparedStatement.setString(31, chan.getLastAEDLeague());
        preparedStatement.setString(32, chan.getTeamBasedAEDTeam());
        preparedStatement.setLong(33, chan.getLastAEDStartTime());
        preparedStatement.setBoolean(34, chan.isLastAEDRegexExplicitDate());
        preparedStatement.setBoolean(35, chan.isStaleEventName());
        preparedStatement.setString(36, chan.getEXTVLCOPT());
        preparedStatement.setString(37, chan.getSxmType());
        preparedStatement.setInt(38, chan.getAEDNumber());
        preparedStatement.setString(39, chan.getAedLookupChannelName());
        preparedStatement.setString(40, chan.getChannelKey());
        preparedStatement.setString(41, chan.getType().toString());
        preparedStatement.setString(42, categoryId);
    }

    public boolean doesChannelExist(Channel channel) {
        int count = 0;
        String queryBuilder = "SELECT Count(channelkey) FROM CHANNELS" + channel.getSourceId() + " WHERE categoryid = ?"
                + " LIMIT 1;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getCategoryId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next())
                    count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public void removeChannel(Channel channel) {
        synchronized (aedOutputIds) {
            removeChannelWithOutputIds(channel);
        }
    }

    private void removeChannelWithOutputIds(Channel channel) {
        markGuiBackupDirty("source channel removed");
        clearAedState(channel);
        String queryBuilder = "DELETE FROM CHANNELS" + channel.getSourceId() + " WHERE channelkey = ? AND type = ? AND categoryid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, channel.getChannelKey());
            preparedStatement.setString(2, channel.getType().toString());
            preparedStatement.setString(3, channel.getCategoryId());
            preparedStatement.executeUpdate();
            aedOutputIds.channelRemoved(channel);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Channel> getChannels(Source source) {
        ArrayList<Channel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            int chanKeyCol = resultSet.findColumn("channelkey");
            int chanNameCol = resultSet.findColumn("channelname");
            int chanOrderCol = resultSet.findColumn("channelorder");
            int durationCol = resultSet.findColumn("duration");
            int epgCol = resultSet.findColumn("epgid");
            int tvgidCol = resultSet.findColumn("tvgid");
            int orgtvgidCol = resultSet.findColumn("orgtvgid");
            int tvgLogoCol = resultSet.findColumn("tvglogo");
            int orgLogoCol = resultSet.findColumn("orglogo");
            int cateCol = resultSet.findColumn("categoryid");
            int orgCateCol = resultSet.findColumn("orgcategoryid");
            int channelUrlCol = resultSet.findColumn("url");
            int lastSyncCol = resultSet.findColumn("lastsync");
            int catchUpCol = resultSet.findColumn("catchup");
            int orgChannelNameCol = resultSet.findColumn("orgchannelname");
            int addedToBossCol = resultSet.findColumn("addedtoboss");
            int catchupStringCol = resultSet.findColumn("catchupstring");
            int catchupSourceCol = resultSet.findColumn("catchupsource");
            int catchupDaysCol = resultSet.findColumn("catchupdays");
            int ignoreNameChangesCol = resultSet.findColumn("ignorenamechanges");
            int yearCol = resultSet.findColumn("yearcol");
            int titleCol = resultSet.findColumn("title");
            int ratingCol = resultSet.findColumn("rating");
            int rating5BasedCol = resultSet.findColumn("rating5based");
            int containerCol = resultSet.findColumn("container");
            int addedCol = resultSet.findColumn("adddate");
            int plotCol = resultSet.findColumn("plot");
            int castCol = resultSet.findColumn("castcol");
            int directorCol = resultSet.findColumn("director");
            int genreCol = resultSet.findColumn("genre");
            int backdropCol = resultSet.findColumn("backdroppath");
            int youtubetrailerCol = resultSet.findColumn("youtubetrailer");
            int runtimeCol = resultSet.findColumn("runtime");
            int releasedateCol = resultSet.findColumn("releasedate");
            int episodesCol = resultSet.findColumn("episodes");
            int timeshiftCol = resultSet.findColumn("timeshift");
            int cuidCol = resultSet.findColumn("cuid");
            int autoupdatelogoCol = resultSet.findColumn("autoupdatelogo");
            int autologosourceCol = resultSet.findColumn("autologosource");
            int magicMappedCol = resultSet.findColumn("magicmapped");
            int lastadvdumupdateCol = resultSet.findColumn("lastadvdumupdate");
            int aedNeedsRefreshCol = resultSet.findColumn("aedneedsrefresh");
            int lastaedupdatenameCol = resultSet.findColumn("lastaedupdatename");
            int lastaedupdatelogoCol = resultSet.findColumn("lastaedupdatelogo");
            int lastaedeventCol = resultSet.findColumn("lastaedevent");
            int lastaedleagueCol = resultSet.findColumn("lastaedleague");
            int lastaedteamCol = resultSet.findColumn("lastaedteam");
            int lastaedtimeCol = resultSet.findColumn("lastaedtime");
            int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
            int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
            int extvlcoptCol = resultSet.findColumn("extvlcopt");
            int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
            int aedNumberCol = resultSet.findColumn("aedNumber");
            int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");

            while (resultSet.next()) {
                Channel channel = new Channel();
                channel.setChannelKey(resultSet.getString(chanKeyCol));
                channel.setSourceId(source.getSourceId());
                channel.setChannelName(resultSet.getString(chanNameCol));
                channel.setChannelOrder(resultSet.getInt(chanOrderCol));
                channel.setDuration(resultSet.getString(durationCol));
                channel.setEpgSourceId(resultSet.getInt(epgCol));
                channel.setTvgid(resultSet.getString(tvgidCol));
                channel.setOrgTvgid(resultSet.getString(orgtvgidCol));
                channel.setTvglogo(resultSet.getString(tvgLogoCol));
                channel.setCategoryId(resultSet.getString(cateCol));
                channel.setOriginalCategoryId(resultSet.getString(orgCateCol));
                channel.setChannelUrl(resultSet.getString(channelUrlCol));
                channel.setLastSync(resultSet.getString(lastSyncCol));
                channel.setOrgLogo(resultSet.getString(orgLogoCol));
                int typeCol = resultSet.findColumn("type");
                String type = resultSet.getString(typeCol).toUpperCase();
                if (type.equalsIgnoreCase("MOVIE")) {
                    type = "VOD";
                }
                channel.setType(Category.Type.valueOf(type));
                channel.setCatchupEnabled(resultSet.getBoolean(catchUpCol));
                channel.setOrginalChannelName(resultSet.getString(orgChannelNameCol));
                channel.setAddedToBoss(resultSet.getLong(addedToBossCol));
                channel.setCatchupString(resultSet.getString(catchupStringCol));
                channel.setCatchupSource(resultSet.getString(catchupSourceCol));
                int catchupDays = 0;
                try {
                    catchupDays = Integer.parseInt(resultSet.getString(catchupDaysCol));
                } catch (NumberFormatException e) {
                    // not a number: keep 0
                }
                channel.setCatchupDays(catchupDays);
                channel.setIgnoreNameChanges(resultSet.getBoolean(ignoreNameChangesCol));

                channel.setYear(resultSet.getString(yearCol));
                channel.setTitle(resultSet.getString(titleCol));
                channel.setRating(resultSet.getDouble(ratingCol));
                channel.setRating_5based(resultSet.getDouble(rating5BasedCol));
                channel.setContainerType(resultSet.getString(containerCol));
                channel.setAdded(resultSet.getString(addedCol));
                channel.setPlot(resultSet.getString(plotCol));
                channel.setCast(resultSet.getString(castCol));
                channel.setDirector(resultSet.getString(directorCol));
                channel.setGenre(resultSet.getString(genreCol));
                channel.setBackdrop(resultSet.getString(backdropCol));
                channel.setYoutube_trailer(resultSet.getString(youtubetrailerCol));
                channel.setRun_time(resultSet.getString(runtimeCol));
                channel.setRelease_date(resultSet.getString(releasedateCol));
                channel.setEpisodes(mapper.readValue(resultSet.getString(episodesCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));
                channel.setTimeshift(resultSet.getString(timeshiftCol));
                channel.setCuid(resultSet.getString(cuidCol));

                channel.setUpdateLogoOnSync(resultSet.getBoolean(autoupdatelogoCol));
                channel.setUpdateLogoSource(resultSet.getString(autologosourceCol));
                channel.setMagicMapped(resultSet.getBoolean(magicMappedCol));

                channel.setLastAdvDumOutput(resultSet.getLong(lastadvdumupdateCol));
                channel.setAedNeedsRefresh(resultSet.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0); //If there's no lastAdvDumOutput set, mark the channel for an AED refresh
                channel.setLastAEDUpdateChannelName(resultSet.getString(lastaedupdatenameCol));
                channel.setLastAEDUpdateLogo(resultSet.getString(lastaedupdatelogoCol));
                channel.setLastAEDEvent(resultSet.getString(lastaedeventCol));
                channel.setLastAEDLeague(resultSet.getString(lastaedleagueCol));
                channel.setTeamBasedAEDTeam(resultSet.getString(lastaedteamCol));
                channel.setLastAEDStartTime(resultSet.getLong(lastaedtimeCol));
                if (lastaedregexexplicitdateCol != -1) {
                    channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
                }
                if (staleeventnameCol != -1) {
                    channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
                }
                channel.setEXTVLCOPT(resultSet.getString(extvlcoptCol));
                if (sxmtypeCol != -1) {
                    channel.setSxmType(resultSet.getString(sxmtypeCol));
                }
                channel.setAEDNumber(resultSet.getInt(aedNumberCol));
                if (aedLookupChannelNameCol != -1) {
                    channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
                }

                channels.add(channel);
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return channels;
    }

    public Integer forEachChannelStrict(Source source, StrictChannelConsumer consumer) {
        if (source == null || consumer == null)
            return 0;
        String queryBuilder = "SELECT * FROM CHANNELS" + source.getSourceId() + ";";
        int count = 0;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                consumer.accept(readChannelRow(resultSet, source));
                count++;
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return count;
    }

    private Channel readChannelRow(ResultSet resultSet, Source source) throws SQLException, JsonProcessingException {
        Channel channel = new Channel();
        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(source.getSourceId());
        channel.setChannelName(resultSet.getString("channelname"));
        channel.setChannelOrder(resultSet.getInt("channelorder"));
        channel.setDuration(resultSet.getString("duration"));
        channel.setEpgSourceId(resultSet.getInt("epgid"));
        channel.setTvgid(resultSet.getString("tvgid"));
        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
        channel.setTvglogo(resultSet.getString("tvglogo"));
        channel.setCategoryId(resultSet.getString("categoryid"));
        channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
        channel.setChannelUrl(resultSet.getString("url"));
        channel.setLastSync(resultSet.getString("lastsync"));
        channel.setOrgLogo(resultSet.getString("orglogo"));
        String type = resultSet.getString("type").toUpperCase();
        if (type.equalsIgnoreCase("MOVIE")) {
            type = "VOD";
        }
        channel.setType(Category.Type.valueOf(type));
        channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
        channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
        channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
        channel.setCatchupString(resultSet.getString("catchupstring"));
        channel.setCatchupSource(resultSet.getString("catchupsource"));
        int catchupDays = 0;
        try {
            catchupDays = Integer.parseInt(resultSet.getString("catchupdays"));
        } catch (NumberFormatException e) {
            // not a number: keep 0
        }
        channel.setCatchupDays(catchupDays);
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));
        channel.setYear(resultSet.getString("yearcol"));
        channel.setTitle(resultSet.getString("title"));
        channel.setRating(resultSet.getDouble("rating"));
        channel.setRating_5based(resultSet.getDouble("rating5based"));
        channel.setContainerType(resultSet.getString("container"));
        channel.setAdded(resultSet.getString("adddate"));
        channel.setPlot(resultSet.getString("plot"));
        channel.setCast(resultSet.getString("castcol"));
        channel.setDirector(resultSet.getString("director"));
        channel.setGenre(resultSet.getString("genre"));
        channel.setBackdrop(resultSet.getString("backdroppath"));
        channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
        channel.setRun_time(resultSet.getString("runtime"));
        channel.setRelease_date(resultSet.getString("releasedate"));
        channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));
        channel.setTimeshift(resultSet.getString("timeshift"));
        channel.setCuid(resultSet.getString("cuid"));
        channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
        channel.setUpdateLogoSource(resultSet.getString("autologosource"));
        channel.setMagicMapped(resultSet.getBoolean("magicmapped"));
        channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
        channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh") || channel.getLastAdvDumOutput() == 0);
        channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
        channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        int lastAedRegexExplicitDateColumn = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastAedRegexExplicitDateColumn != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastAedRegexExplicitDateColumn));
        }
        int staleEventNameColumn = findColumnIfExists(resultSet, "staleeventname");
        if (staleEventNameColumn != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleEventNameColumn));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        int sxmTypeColumn = findColumnIfExists(resultSet, "sxmtype");
        if (sxmTypeColumn != -1) {
            channel.setSxmType(resultSet.getString(sxmTypeColumn));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupNameColumn = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupNameColumn != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupNameColumn));
        }
        return channel;
    }

    private void errorHandler(Exception e) {
        if (isXcMutationActive()) {
            throw new IllegalStateException("XC user transaction failed", e);
        }
        if (Boolean.TRUE.equals(strictEpgLoad.get())) {
            throw new StrictReadException(e);
        }
        if (shouldSuppressExpectedTransitionError(e, IPTVBoss.isDatabaseTransitionInProgress())) {
            return;
        }
        if (hasSqlErrorCode(e, H2_DATABASE_CLOSED_ERROR)) {
            H2DatabaseLifecycle.closePoolOnly(beginClose());
        }
        IPTVBoss.getErrorHandler().handleError(new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorName"), new TextFormatter().setVariable("database", "IPTVBoss").format("errors.sqlErrorMessage"), e);
    }

    static boolean shouldSuppressExpectedTransitionError(Throwable throwable, boolean transitionInProgress) {
        if (!transitionInProgress)
            return false;
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException
                    && ("08003".equals(sqlException.getSQLState())
                    || "Database connection pool is closed".equals(sqlException.getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSqlErrorCode(Throwable throwable, int expectedErrorCode) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException && sqlException.getErrorCode() == expectedErrorCode) return true;
        }
        return false;
    }

    private void clearBossSportsData(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate("DELETE FROM BOSS_EVENTS");
            stmt.executeUpdate("DELETE FROM BOSS_TEAMS");
            stmt.executeUpdate("DELETE FROM BOSS_LEAGUES");
            stmt.executeUpdate("DELETE FROM BOSS_SPORTS");
        }
    }

    private void ensureBossSportsSchema(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            ensureBossSportsTables(connection, stmt);
            ensureAedAssignmentTables(stmt);
            ensureBossSportsIndexes(stmt);
        }
    }

    // Drops the sports tables first when BOSS_TEAMS still has the old uid-only primary key
    private void ensureBossSportsTables(Connection connection, Statement stmt) throws SQLException {
        if (hasLegacyBossTeamsPrimaryKey(connection)) dropBossSportsTables(connection);

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_SPORTS (uid VARCHAR,name VARCHAR,PRIMARY KEY (uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_LEAGUES (uid VARCHAR,sport_uid VARCHAR NOT NULL,name VARCHAR,display_name VARCHAR,abbreviation VARCHAR,short_name VARCHAR,PRIMARY KEY (uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_TEAMS (uid VARCHAR,sport_uid VARCHAR NOT NULL,league_uid VARCHAR NOT NULL,display_name VARCHAR,name VARCHAR,nickname VARCHAR,abbreviation VARCHAR,alt_names VARCHAR,location VARCHAR,boss_logo VARCHAR,record VARCHAR,PRIMARY KEY (uid, league_uid))");

        stmt.execute( "CREATE TABLE IF NOT EXISTS BOSS_EVENTS (uid VARCHAR,id VARCHAR,sport_uid VARCHAR NOT NULL,league_uid VARCHAR NOT NULL,start_time VARCHAR,start_time_epoch LONG,name VARCHAR,short_name VARCHAR,arena VARCHAR,city VARCHAR,state VARCHAR,series VARCHAR,summary VARCHAR,american_logo VARCHAR,vs_logo VARCHAR,home_team_uid VARCHAR,home_win_prob VARCHAR,home_odds VARCHAR,away_team_uid VARCHAR,away_win_prob VARCHAR,away_odds VARCHAR,PRIMARY KEY (uid))");
        ensureAedAssignmentTables(stmt);
    }

    private void ensureAedAssignmentTables(Statement stmt) throws SQLException {
        synchronized (aedPersistenceLock) {
            requireAedSchemaAvailable();
            try {
                ensureAedAssignmentTablesInternal(stmt);
            } catch (SQLException failure) {
                aedSchemaFailed = true;
                throw new SQLException("AED schema initialization/repair failed; AED persistence is disabled until reopen", failure);
            }
        }
    }

    private void requireAedSchemaAvailable() throws SQLException {
        if (aedSchemaFailed) {
            throw new SQLException("AED persistence is disabled after schema repair failure; reopen the database");
        }
    }

    private void ensureAedAssignmentTablesInternal(Statement stmt) throws SQLException {
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_EVENTS ("
                + "event_key VARCHAR PRIMARY KEY,"
                + "origin VARCHAR NOT NULL,"
                + "uid VARCHAR,"
                + "id VARCHAR,"
                + "sport_uid VARCHAR,"
                + "league_uid VARCHAR,"
                + "start_time VARCHAR NOT NULL,"
                + "start_time_epoch BIGINT NOT NULL,"
                + "name VARCHAR,"
                + "short_name VARCHAR,"
                + "arena VARCHAR,"
                + "city VARCHAR,"
                + "state VARCHAR,"
                + "series VARCHAR,"
                + "summary VARCHAR,"
                + "american_logo VARCHAR,"
                + "vs_logo VARCHAR,"
                + "home_team_uid VARCHAR,"
                + "home_win_prob VARCHAR,"
                + "home_odds VARCHAR,"
                + "away_team_uid VARCHAR,"
                + "away_win_prob VARCHAR,"
                + "away_odds VARCHAR,"
                + "regex_explicit_date BOOLEAN DEFAULT false,"
                + "regex_lookup_name VARCHAR,"
                + "first_seen_at BIGINT DEFAULT 0,"
                + "content_fingerprint VARCHAR(64),"
                + "content_changed_at BIGINT DEFAULT 0,"
                + "last_seen_refresh BIGINT,"
                + "updated_at BIGINT"
                + ")");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS first_seen_at BIGINT DEFAULT 0");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_fingerprint VARCHAR(64)");
        stmt.execute("ALTER TABLE AED_EVENTS ADD COLUMN IF NOT EXISTS content_changed_at BIGINT DEFAULT 0");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_aed_content_changed ON AED_EVENTS(origin, league_uid, content_changed_at)");

        stmt.execute("CREATE TABLE IF NOT EXISTS AED_CHANNEL_ASSIGNMENTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "effective_aed_id VARCHAR,"
                + "lookup_fingerprint VARCHAR,"
                + "matched_lookup_name VARCHAR,"
                + "parsed_titles VARCHAR,"
                + "matching_config_fingerprint VARCHAR,"
                + "outcome VARCHAR NOT NULL,"
                + "event_key VARCHAR,"
                + "team_uid VARCHAR,"
                + "team_league_uid VARCHAR,"
                + "refresh_requested BOOLEAN DEFAULT false,"
                + "outcome_reason VARCHAR,"
                + "scanned_at BIGINT,"
                + "PRIMARY KEY(source_id, channel_type, channel_key),"
                + "FOREIGN KEY(event_key) REFERENCES AED_EVENTS(event_key)"
                + ")");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_REFRESH_REQUESTS ("
                + "source_id INT NOT NULL,"
                + "channel_type VARCHAR NOT NULL,"
                + "channel_key VARCHAR NOT NULL,"
                + "channel_cuid VARCHAR,"
                + "requested_aed_id VARCHAR,"
                + "reason VARCHAR NOT NULL,"
                + "scan_scope VARCHAR NOT NULL,"
                + "first_seen_after BIGINT DEFAULT 0,"
                + "requested_at BIGINT NOT NULL,"
                + "run_id VARCHAR,"
                + "attempt_count INT DEFAULT 0,"
                + "last_attempt_at BIGINT DEFAULT 0,"
                + "last_error VARCHAR,"
                + "first_no_match_at BIGINT DEFAULT 0,"
                + "request_state VARCHAR NOT NULL,"
                + "PRIMARY KEY(source_id, channel_type, channel_key)"
                + ")");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS parsed_titles VARCHAR");
        stmt.execute("ALTER TABLE AED_CHANNEL_ASSIGNMENTS ADD COLUMN IF NOT EXISTS matching_config_fingerprint VARCHAR");
        AedSchemaRepair.Result repair = AedSchemaRepair.repair(stmt.getConnection());
        if (repair != null) {
            AedResolutionContext.invalidateCache();
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("AED schema repair succeeded | previousTargets=" + repair.previousTargets()
                        + " | target=AED_EVENTS | pendingAssignments=" + repair.pendingAssignments(), LogLevel.INFO);
            }
        }
        stmt.execute("INSERT INTO AED_REFRESH_REQUESTS "
                + "(source_id, channel_type, channel_key, channel_cuid, requested_aed_id, reason, scan_scope, "
                + "first_seen_after, requested_at, run_id, attempt_count, last_attempt_at, last_error, "
                + "first_no_match_at, request_state) "
                + "SELECT source_id, channel_type, channel_key, channel_cuid, requested_aed_id, "
                + "CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'SOURCE_NAME_CHANGED' "
                + "WHEN outcome = 'NO_MATCH' THEN 'NO_MATCH_RETRY' ELSE 'INITIAL_ASSIGNMENT' END, "
                + "CASE WHEN outcome_reason = 'SOURCE_NAME_CHANGED' THEN 'FULL_CONFIGURED_WINDOW' "
                + "WHEN outcome = 'NO_MATCH' THEN 'INCREMENTAL_NEW_EVENTS' ELSE 'INITIAL_CONFIGURED_SCAN' END, "
                + "CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, scanned_at, NULL, 0, 0, NULL, "
                + "CASE WHEN outcome = 'NO_MATCH' THEN scanned_at ELSE 0 END, 'PENDING' "
                + "FROM AED_CHANNEL_ASSIGNMENTS a WHERE refresh_requested = TRUE AND NOT EXISTS "
                + "(SELECT 1 FROM AED_REFRESH_REQUESTS r WHERE r.source_id = a.source_id "
                + "AND r.channel_type = a.channel_type AND r.channel_key = a.channel_key)");
        stmt.execute("CREATE TABLE IF NOT EXISTS AED_DATASET_STATE ("
                + "singleton_id INT PRIMARY KEY,"
                + "last_success_at BIGINT,"
                + "migration_version INT DEFAULT 0"
                + ")");
        stmt.execute("MERGE INTO AED_DATASET_STATE (singleton_id, last_success_at, migration_version) "
                + "KEY(singleton_id) "
                + "VALUES (1, COALESCE((SELECT last_success_at FROM AED_DATASET_STATE WHERE singleton_id = 1), 0), "
                + "COALESCE((SELECT migration_version FROM AED_DATASET_STATE WHERE singleton_id = 1), 0))");
    }

    private void ensureBossSportsIndexes(Statement stmt) throws SQLException {
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_LEAGUES_SPORT_UID ON BOSS_LEAGUES (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_LEAGUE_UID ON BOSS_TEAMS (league_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_SPORT_UID ON BOSS_TEAMS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_TEAMS_UID ON BOSS_TEAMS (uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_LEAGUE_START ON BOSS_EVENTS (league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_HOME_TEAM_START ON BOSS_EVENTS (league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_AWAY_TEAM_START ON BOSS_EVENTS (league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_START ON BOSS_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_BOSS_EVENTS_SPORT_UID ON BOSS_EVENTS (sport_uid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_LEAGUE_START ON AED_EVENTS (origin, league_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_HOME_TEAM_START ON AED_EVENTS (origin, league_uid, home_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_AWAY_TEAM_START ON AED_EVENTS (origin, league_uid, away_team_uid, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_START ON AED_EVENTS (start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_EVENTS_FIRST_SEEN ON AED_EVENTS (origin, league_uid, first_seen_at, start_time_epoch)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_EVENT ON AED_CHANNEL_ASSIGNMENTS (event_key)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_AED ON AED_CHANNEL_ASSIGNMENTS (requested_aed_id)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_ASSIGNMENTS_MATCH ON AED_CHANNEL_ASSIGNMENTS (matched_lookup_name, matching_config_fingerprint, outcome, scanned_at)");
        stmt.execute("CREATE INDEX IF NOT EXISTS IDX_AED_REFRESH_STATE ON AED_REFRESH_REQUESTS (request_state, requested_at)");
    }

    private AedRefreshRequest mapAedRefreshRequest(ResultSet resultSet) throws SQLException {
        return new AedRefreshRequest(
                resultSet.getInt("source_id"),
                resultSet.getString("channel_type"),
                resultSet.getString("channel_key"),
                resultSet.getString("channel_cuid"),
                resultSet.getString("requested_aed_id"),
                AedRefreshRequest.Reason.valueOf(resultSet.getString("reason")),
                AedRefreshRequest.Scope.valueOf(resultSet.getString("scan_scope")),
                resultSet.getLong("first_seen_after"),
                resultSet.getLong("requested_at"),
                resultSet.getString("run_id"),
                resultSet.getInt("attempt_count"),
                resultSet.getLong("last_attempt_at"),
                resultSet.getString("last_error"),
                resultSet.getLong("first_no_match_at"),
                AedRefreshRequest.State.valueOf(resultSet.getString("request_state"))
        );
    }

    private void dropBossSportsTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS BOSS_EVENTS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_TEAMS");
            stmt.execute("DROP TABLE IF EXISTS BOSS_LEAGUES");
            stmt.execute("DROP TABLE IF EXISTS BOSS_SPORTS");
        }
    }

    private boolean hasLegacyBossTeamsPrimaryKey(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        ArrayList<String> primaryKeyColumns = new ArrayList<>();
        try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, "BOSS_TEAMS")) {
            while (resultSet.next()) {
                primaryKeyColumns.add(resultSet.getString("COLUMN_NAME"));
            }
        }
        return primaryKeyColumns.size() == 1 && "UID".equalsIgnoreCase(primaryKeyColumns.getFirst());
    }

    private void insertBossSport(PreparedStatement preparedStatement, BossSport sport) throws SQLException {
        preparedStatement.setString(1, sport.uid());
        preparedStatement.setString(2, sport.name());
        preparedStatement.addBatch();
    }

    private void insertBossLeague(PreparedStatement preparedStatement, String sportUid, BossLeague league) throws SQLException {
        preparedStatement.setString(1, league.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, league.name());
        preparedStatement.setString(4, league.displayName());
        preparedStatement.setString(5, league.abbreviation());
        preparedStatement.setString(6, league.shortName());
        preparedStatement.addBatch();
    }

    private void insertBossTeam(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossTeam team) throws SQLException {
        preparedStatement.setString(1, team.uid());
        preparedStatement.setString(2, sportUid);
        preparedStatement.setString(3, leagueUid);
        preparedStatement.setString(4, team.displayName());
        preparedStatement.setString(5, team.name());
        preparedStatement.setString(6, team.nickname());
        preparedStatement.setString(7, team.abbreviation());
        preparedStatement.setString(8, team.altNames());
        preparedStatement.setString(9, team.location());
        preparedStatement.setString(10, team.boss_logo());
        preparedStatement.setString(11, team.record());
        preparedStatement.addBatch();
    }

    private void insertBossEvent(PreparedStatement preparedStatement, String sportUid, String leagueUid, BossEvent event,
                                 long firstSeenAt, long refreshTime, EventContentVersion previous) throws SQLException {
        Long startTimeEpoch = getBossEventStartTimeEpoch(event.startTime());
        if (startTimeEpoch == null) return;
        preparedStatement.setString(1, sportsEventKey(event.uid()));
        preparedStatement.setString(2, event.uid());
        preparedStatement.setString(3, event.id());
        preparedStatement.setString(4, sportUid);
        preparedStatement.setString(5, leagueUid);
        preparedStatement.setString(6, event.startTime());
        preparedStatement.setLong(7, startTimeEpoch);
        preparedStatement.setString(8, event.name());
        preparedStatement.setString(9, event.shortName());
        preparedStatement.setString(10, event.arena());
        preparedStatement.setString(11, event.city());
        preparedStatement.setString(12, event.state());
        preparedStatement.setString(13, event.series());
        preparedStatement.setString(14, event.summary());
        preparedStatement.setString(15, event.americanLogo());
        preparedStatement.setString(16, event.vsLogo());
        preparedStatement.setString(17, event.homeTeam());
        preparedStatement.setString(18, event.homeWinProb());
        preparedStatement.setString(19, event.homeOdds());
        preparedStatement.setString(20, event.awayTeam());
        preparedStatement.setString(21, event.awayWinProb());
        preparedStatement.setString(22, event.awayOdds());
        preparedStatement.setLong(23, firstSeenAt);
        preparedStatement.setLong(24, refreshTime);
        preparedStatement.setLong(25, refreshTime);
        String fingerprint = eventContentFingerprint(sportUid, leagueUid, event);
        preparedStatement.setString(26, fingerprint);
        preparedStatement.setLong(27, previous != null && fingerprint.equals(previous.fingerprint())
                ? previous.changedAt() : refreshTime);
        preparedStatement.addBatch();
    }

    private Map<String, EventContentVersion> loadSportsEventContentVersions(Connection connection) throws SQLException {
        Map<String, EventContentVersion> versions = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT event_key, content_fingerprint, "
                + "content_changed_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) versions.put(rows.getString(1), new EventContentVersion(
                    rows.getString(2), rows.getLong(3)));
        }
        return versions;
    }

    private static String eventContentFingerprint(String sportUid, String leagueUid, BossEvent event) {
        try {
            String content = sportUid + '\u001f' + leagueUid + '\u001f' + event;
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private Map<String, Long> loadSportsEventFirstSeen(Connection connection) throws SQLException {
        HashMap<String, Long> firstSeenByEventKey = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT event_key, first_seen_at FROM AED_EVENTS WHERE origin = 'SPORTS_DATA'");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) firstSeenByEventKey.put(resultSet.getString("event_key"), resultSet.getLong("first_seen_at"));
        }
        return firstSeenByEventKey;
    }

    private static String sportsEventKey(String providerUid) {
        return "sports:" + providerUid;
    }

    private String getLeagueSportUid(BossSport sport, BossLeague league) {
        if (league.sportUid() != null && !league.sportUid().isEmpty()) return league.sportUid();
        return sport.uid();
    }

    private String getBossTeamKey(String teamUid, String leagueUid) {
        return teamUid + "|" + leagueUid;
    }

    private ArrayList<String> normalizeBossIds(List<String> ids) {
        LinkedHashSet<String> normalizedIds = new LinkedHashSet<>();
        if (ids == null) return new ArrayList<>();
        for (String id : ids) {
            if (id != null && !id.isEmpty()) normalizedIds.add(id);
        }
        return new ArrayList<>(normalizedIds);
    }

    private String getBossIdPlaceholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private int setBossIdParameters(PreparedStatement ps, List<String> ids) throws SQLException {
        int index = 1;
        for (String id : ids) {
            ps.setString(index++, id);
        }
        return index;
    }

    private Map<String, List<BossTeam>> getBossTeamsByLeagueIds(List<String> leagueUids) {
        ArrayList<String> orderedLeagueUids = normalizeBossIds(leagueUids);
        LinkedHashMap<String, List<BossTeam>> teamsByLeague = new LinkedHashMap<>();
        if (orderedLeagueUids.isEmpty()) {
            return teamsByLeague;
        }

        String sql = "SELECT uid, league_uid, display_name, name, nickname, abbreviation, alt_names, "
                + "location, boss_logo, record FROM BOSS_TEAMS WHERE league_uid IN ("
                + getBossIdPlaceholders(orderedLeagueUids.size()) + ") ORDER BY league_uid, display_name, name";
        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            setBossIdParameters(ps, orderedLeagueUids);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BossTeam team = mapBossTeam(rs);
                    teamsByLeague.computeIfAbsent(team.leagueUid(), ignored -> new ArrayList<>()).add(team);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return teamsByLeague;
    }

    private List<BossLeague> populateLeagueTeams(List<BossLeague> leagues, Map<String, List<BossTeam>> teamsByLeague) {
        ArrayList<BossLeague> leaguesWithTeams = new ArrayList<>();
        for (BossLeague league : leagues) {
            leaguesWithTeams.add(copyLeagueWithTeams(league,
                    teamsByLeague.getOrDefault(league.uid(), new ArrayList<>())));
        }
        return leaguesWithTeams;
    }

    private BossLeague copyLeagueWithTeams(BossLeague league, List<BossTeam> teams) {
        return new BossLeague(
                league.uid(),
                league.sportUid(),
                league.name(),
                league.displayName(),
                league.abbreviation(),
                league.shortName(),
                teams,
                new ArrayList<>());
    }

    private BossTeam mapBossTeam(ResultSet rs) throws SQLException {
        return new BossTeam(
                rs.getString("uid"),
                rs.getString("league_uid"),
                rs.getString("display_name"),
                rs.getString("name"),
                rs.getString("nickname"),
                rs.getString("abbreviation"),
                rs.getString("alt_names"),
                rs.getString("location"),
                rs.getString("boss_logo"),
                rs.getString("record"));
    }

    private BossEvent mapBossEvent(ResultSet rs) throws SQLException {
        return new BossEvent(
                rs.getString("uid"),
                rs.getString("id"),
                rs.getString("league_uid"),
                rs.getString("start_time"),
                rs.getString("name"),
                rs.getString("short_name"),
                rs.getString("arena"),
                rs.getString("city"),
                rs.getString("state"),
                rs.getString("series"),
                rs.getString("summary"),
                rs.getString("american_logo"),
                rs.getString("vs_logo"),
                rs.getString("home_team_uid"),
                rs.getString("home_win_prob"),
                rs.getString("home_odds"),
                rs.getString("away_team_uid"),
                rs.getString("away_win_prob"),
                rs.getString("away_odds"));
    }

    private AedEvent mapAedEvent(ResultSet rs) throws SQLException {
        return new AedEvent(
                rs.getString("event_key"),
                AedEvent.Origin.valueOf(rs.getString("origin")),
                rs.getString("uid"),
                rs.getString("id"),
                rs.getString("sport_uid"),
                rs.getString("league_uid"),
                rs.getString("start_time"),
                rs.getLong("start_time_epoch"),
                rs.getString("name"),
                rs.getString("short_name"),
                rs.getString("arena"),
                rs.getString("city"),
                rs.getString("state"),
                rs.getString("series"),
                rs.getString("summary"),
                rs.getString("american_logo"),
                rs.getString("vs_logo"),
                rs.getString("home_team_uid"),
                rs.getString("home_win_prob"),
                rs.getString("home_odds"),
                rs.getString("away_team_uid"),
                rs.getString("away_win_prob"),
                rs.getString("away_odds"),
                rs.getBoolean("regex_explicit_date"),
                rs.getString("regex_lookup_name"));
    }

    private AedChannelAssignment mapAedAssignment(ResultSet rs) throws SQLException {
        return new AedChannelAssignment(
                rs.getInt("source_id"),
                rs.getString("channel_type"),
                rs.getString("channel_key"),
                rs.getString("channel_cuid"),
                rs.getString("requested_aed_id"),
                rs.getString("effective_aed_id"),
                rs.getString("lookup_fingerprint"),
                rs.getString("matched_lookup_name"),
                rs.getString("parsed_titles"),
                rs.getString("matching_config_fingerprint"),
                AedChannelAssignment.Outcome.valueOf(rs.getString("outcome")),
                rs.getString("event_key"),
                rs.getString("team_uid"),
                rs.getString("team_league_uid"),
                rs.getBoolean("refresh_requested"),
                rs.getString("outcome_reason"),
                rs.getLong("scanned_at"));
    }

    private void expireAedEvents(Connection connection, long now) throws SQLException {
        // events are kept for 52 hours after their start time
        long cutoff = now - 187200000L;
        try (PreparedStatement expireAssignments = connection.prepareStatement("UPDATE AED_CHANNEL_ASSIGNMENTS "
                + "SET outcome = 'EXPIRED', event_key = null, outcome_reason = 'EVENT_RETENTION_EXPIRED', "
                + "refresh_requested = false "
                + "WHERE event_key IN (SELECT event_key FROM AED_EVENTS WHERE start_time_epoch < ?)");
             PreparedStatement deleteEvents = connection.prepareStatement(
                     "DELETE FROM AED_EVENTS WHERE start_time_epoch < ?")) {
            expireAssignments.setLong(1, cutoff);
            expireAssignments.executeUpdate();
            deleteEvents.setLong(1, cutoff);
            deleteEvents.executeUpdate();
        }
    }

    private void updateAedDatasetState(Connection connection, long now) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE AED_DATASET_STATE SET last_success_at = ? WHERE singleton_id = 1")) {
            ps.setLong(1, now);
            ps.executeUpdate();
        }
    }

    static Long getBossEventStartTimeEpoch(String startTime) {
        if (startTime == null || startTime.isEmpty()) {
            return null;
        }
        try {
            return ZonedDateTime.parse(startTime).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private void rollbackQuietly(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    private boolean isRetryableBossSportsWriteError(SQLException exception) {
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException) {
                int errorCode = sqlException.getErrorCode();
                if (errorCode == H2_DATABASE_EXCLUSIVE_MODE_ERROR || errorCode == H2_DATABASE_CLOSED_ERROR) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sleepBeforeBossSportsRetry() {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    public void createCustomEpgSourcesTable() {
        try (Connection cnt = getConnection();
             Statement stmt = cnt.createStatement()) {
            cnt.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESCUSTOM (sourceid int NOT NULL AUTO_INCREMENT(2000),"
                    + "list_name VARCHAR,"
                    + "url VARCHAR,"
                    + "last_sync VARCHAR,"
                    + "title VARCHAR,"
                    + "description VARCHAR,"
                    + "to_remove VARCHAR,"
                    + "epgorder INT,"
                    + "last_output VARCHAR,"
                    + "offsetamount DOUBLE,"
                    + "color VARCHAR,"
                    + "colordark VARCHAR,"
                    + "daystokeep INT,"
                    + "langs VARCHAR,"
                    + "preferedlang VARCHAR,"
                    + "usetemplatelogo BOOLEAN,"
                    + "templatelocation VARCHAR,"
                    + "syncLimitsEnabled BOOLEAN DEFAULT TRUE,"
                    + "maxsyncs INT,"
                    + "hourstart INT,"
                    + "synccount INT,"
                    + "previousHours INT,"
                    + "includeCatchup BOOLEAN,"
                    + "last_started_at BIGINT,"
                    + "last_success_at BIGINT,"
                    + "last_failed_at BIGINT,"
                    + "last_status VARCHAR,"
                    + "last_run_id VARCHAR,"
                    + "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS syncLimitsEnabled BOOLEAN DEFAULT TRUE");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESCUSTOM ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            cnt.commit();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public Channel getChannel(int sourceId, String channelKey, String typeMatch) {
        String sql = "SELECT * FROM CHANNELS" + sourceId + " WHERE channelkey = ? AND type = ?;";

        try (Connection cnt = getConnection()) {
            try (PreparedStatement ps = cnt.prepareStatement(sql)) {
                ps.setString(1, channelKey);
                ps.setString(2, typeMatch);
                try (ResultSet res = ps.executeQuery()) {
                    int chanKeyCol = res.findColumn("channelkey");
                    int chanNameCol = res.findColumn("channelname");
                    int chanOrderCol = res.findColumn("channelorder");
                    int durationCol = res.findColumn("duration");
                    int epgCol = res.findColumn("epgid");
                    int tvgidCol = res.findColumn("tvgid");
                    int tvgLogoCol = res.findColumn("tvglogo");
                    int orgLogoCol = res.findColumn("orglogo");
                    int cateCol = res.findColumn("categoryid");
                    int orgCateCol = res.findColumn("orgcategoryid");
                    int channelUrlCol = res.findColumn("url");
                    int lastSyncCol = res.findColumn("lastsync");
                    int catchUpCol = res.findColumn("catchup");
                    int orgChannelNameCol = res.findColumn("orgchannelname");
                    int addedToBossCol = res.findColumn("addedtoboss");
                    int catchupStringCol = res.findColumn("catchupstring");
                    int catchupSourceCol = res.findColumn("catchupsource");
                    int catchupDaysCol = res.findColumn("catchupdays");
                    int ignoreNameChangesCol = res.findColumn("ignorenamechanges");
                    int yearCol = res.findColumn("yearcol");
                    int titleCol = res.findColumn("title");
                    int ratingCol = res.findColumn("rating");
                    int rating5BasedCol = res.findColumn("rating5based");
                    int containerCol = res.findColumn("container");
                    int addedCol = res.findColumn("adddate");
                    int plotCol = res.findColumn("plot");
                    int castCol = res.findColumn("castcol");
                    int directorCol = res.findColumn("director");
                    int genreCol = res.findColumn("genre");
                    int backdropCol = res.findColumn("backdroppath");
                    int youtubetrailerCol = res.findColumn("youtubetrailer");
                    int runtimeCol = res.findColumn("runtime");
                    int releasedateCol = res.findColumn("releasedate");
                    int episodesCol = res.findColumn("episodes");
                    int timeshiftCol = res.findColumn("timeshift");
                    int cuidCol = res.findColumn("cuid");
                    int autoupdatelogoCol = res.findColumn("autoupdatelogo");
                    int autologosourceCol = res.findColumn("autologosource");
                    int magicMappedCol = res.findColumn("magicmapped");
                    int lastadvdumupdateCol = res.findColumn("lastadvdumupdate");
                    int aedNeedsRefreshCol = res.findColumn("aedneedsrefresh");
                    int lastaedupdatenameCol = res.findColumn("lastaedupdatename");
                    int lastaedupdatelogoCol = res.findColumn("lastaedupdatelogo");
                    int lastaedeventCol = res.findColumn("lastaedevent");
                    int lastaedleagueCol = res.findColumn("lastaedleague");
                    int lastaedteamCol = res.findColumn("lastaedteam");
                    int lastaedtimeCol = res.findColumn("lastaedtime");
                    int lastaedregexexplicitdateCol = findColumnIfExists(res, "lastaedregexexplicitdate");
                    int staleeventnameCol = findColumnIfExists(res, "staleeventname");
                    int sxmtypeCol = findColumnIfExists(res, "sxmtype");
                    int aedNumberCol = res.findColumn("aedNumber");
                    int aedLookupChannelNameCol = findColumnIfExists(res, "aedlookupchannelname");
                    if (res.next()) {
                        Channel channel = new Channel();
                        channel.setChannelKey(res.getString(chanKeyCol));
                        channel.setSourceId(sourceId);
                        channel.setChannelName(res.getString(chanNameCol));
                        channel.setChannelOrder(res.getInt(chanOrderCol));
                        channel.setDuration(res.getString(durationCol));
                        channel.setEpgSourceId(res.getInt(epgCol));
                        channel.setTvgid(res.getString(tvgidCol));
                        channel.setTvglogo(res.getString(tvgLogoCol));
                        channel.setCategoryId(res.getString(cateCol));
                        channel.setOriginalCategoryId(res.getString(orgCateCol));
                        channel.setChannelUrl(res.getString(channelUrlCol));
                        channel.setLastSync(res.getString(lastSyncCol));
                        channel.setOrgLogo(res.getString(orgLogoCol));
                        int typeCol = res.findColumn("type");
                        String type = res.getString(typeCol).toUpperCase();
                        if (type.equalsIgnoreCase("MOVIE")) {
                            type = "VOD";
                        }
                        channel.setType(Category.Type.valueOf(type));
                        channel.setCatchupEnabled(res.getBoolean(catchUpCol));
                        channel.setOrginalChannelName(res.getString(orgChannelNameCol));
                        channel.setAddedToBoss(res.getLong(addedToBossCol));
                        channel.setCatchupString(res.getString(catchupStringCol));
                        channel.setCatchupSource(res.getString(catchupSourceCol));
                        int catchupDays = 0;
                        try {
                            catchupDays = Integer.parseInt(res.getString(catchupDaysCol));
                        } catch (NumberFormatException ignored) {
                        }
                        channel.setCatchupDays(catchupDays);
                        channel.setIgnoreNameChanges(res.getBoolean(ignoreNameChangesCol));
                        channel.setYear(res.getString(yearCol));
                        channel.setTitle(res.getString(titleCol));
                        channel.setRating(res.getDouble(ratingCol));
                        channel.setRating_5based(res.getDouble(rating5BasedCol));
                        channel.setContainerType(res.getString(containerCol));
                        channel.setAdded(res.getString(addedCol));
                        channel.setPlot(res.getString(plotCol));
                        channel.setCast(res.getString(castCol));
                        channel.setDirector(res.getString(directorCol));
                        channel.setGenre(res.getString(genreCol));
                        channel.setBackdrop(res.getString(backdropCol));
                        channel.setYoutube_trailer(res.getString(youtubetrailerCol));
                        channel.setRun_time(res.getString(runtimeCol));
                        channel.setRelease_date(res.getString(releasedateCol));
                        channel.setEpisodes(mapper.readValue(res.getString(episodesCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));
                        channel.setTimeshift(res.getString(timeshiftCol));
                        channel.setCuid(res.getString(cuidCol));
                        channel.setUpdateLogoOnSync(res.getBoolean(autoupdatelogoCol));
                        channel.setUpdateLogoSource(res.getString(autologosourceCol));
                        channel.setMagicMapped(res.getBoolean(magicMappedCol));
                        channel.setLastAdvDumOutput(res.getLong(lastadvdumupdateCol));
                        channel.setAedNeedsRefresh(res.getBoolean(aedNeedsRefreshCol) || channel.getLastAdvDumOutput() == 0L);
                        channel.setLastAEDUpdateChannelName(res.getString(lastaedupdatenameCol));
                        channel.setLastAEDUpdateLogo(res.getString(lastaedupdatelogoCol));
                        channel.setLastAEDLeague(res.getString(lastaedleagueCol));
                        channel.setLastAEDEvent(res.getString(lastaedeventCol));
                        channel.setTeamBasedAEDTeam(res.getString(lastaedteamCol));
                        channel.setLastAEDStartTime(res.getLong(lastaedtimeCol));
                        if (lastaedregexexplicitdateCol != -1) {
                            channel.setLastAEDRegexExplicitDate(res.getBoolean(lastaedregexexplicitdateCol));
                        }
                        if (staleeventnameCol != -1) {
                            channel.setStaleEventName(res.getBoolean(staleeventnameCol));
                        }
                        if (sxmtypeCol != -1) {
                            channel.setSxmType(res.getString(sxmtypeCol));
                        }
                        channel.setAEDNumber(res.getInt(aedNumberCol));
                        if (aedLookupChannelNameCol != -1) {
                            channel.setAedLookupChannelName(res.getString(aedLookupChannelNameCol));
                        }
                        return channel;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        return null;
    }

    public Map<String, Channel> getChannelsForLayoutChannels(int sourceId, List<LayoutChannel> layoutChannels) {
        LinkedHashMap<String, LayoutChannel> requestedChannels = new LinkedHashMap<>();
        for (LayoutChannel layoutChannel : layoutChannels) {
            if (layoutChannel == null || layoutChannel.getSourceId() != sourceId) {
                continue;
            }
            requestedChannels.put(buildXcChannelLookupKey(sourceId, layoutChannel.getChannelKey(), layoutChannel.getType().toString(), layoutChannel.getCategoryId()), layoutChannel);
        }

        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        if (requestedChannels.isEmpty()) {
            return channels;
        }

        ArrayList<LayoutChannel> requestedChannelList = new ArrayList<>(requestedChannels.values());
        try (Connection connection = getConnection()) {
            // query in batches of 250 channels
            for (int start = 0; start < requestedChannelList.size(); start += 250) {
                int end = Math.min(start + 250, requestedChannelList.size());
                List<LayoutChannel> batch = requestedChannelList.subList(start, end);
                String whereClause = String.join(" OR ", Collections.nCopies(batch.size(), "(channelkey = ? AND type = ? AND categoryid = ?)"));
                StringBuilder queryBuilder = new StringBuilder("SELECT * FROM CHANNELS" + sourceId + " WHERE " + whereClause + ";");

                try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder.toString())) {
                    int parameterIndex = 1;
                    for (LayoutChannel layoutChannel : batch) {
                        preparedStatement.setString(parameterIndex++, layoutChannel.getChannelKey());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getType().toString());
                        preparedStatement.setString(parameterIndex++, layoutChannel.getCategoryId());
                    }

                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            Channel channel = mapChannelRow(resultSet, sourceId);
                            channels.put(buildXcChannelLookupKey(sourceId, channel.getChannelKey(), channel.getType().toString(), channel.getCategoryId()), channel);
                        }
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        return channels;
    }

    private String buildXcChannelLookupKey(int sourceId, String channelKey, String type, String categoryId) {
        return sourceId + "|" + channelKey + "|" + type + "|" + categoryId;
    }

    private Channel mapChannelRow(ResultSet resultSet, int sourceId) throws SQLException, JsonProcessingException {
        Channel channel = new Channel();
        channel.setChannelKey(resultSet.getString("channelkey"));
        channel.setSourceId(sourceId);
        channel.setChannelName(resultSet.getString("channelname"));
        channel.setChannelOrder(resultSet.getInt("channelorder"));
        channel.setDuration(resultSet.getString("duration"));
        channel.setEpgSourceId(resultSet.getInt("epgid"));
        channel.setTvgid(resultSet.getString("tvgid"));
        channel.setOrgTvgid(resultSet.getString("orgtvgid"));
        channel.setTvglogo(resultSet.getString("tvglogo"));
        channel.setCategoryId(resultSet.getString("categoryid"));
        channel.setOriginalCategoryId(resultSet.getString("orgcategoryid"));
        channel.setChannelUrl(resultSet.getString("url"));
        channel.setLastSync(resultSet.getString("lastsync"));
        channel.setOrgLogo(resultSet.getString("orglogo"));

        String type = resultSet.getString("type").toUpperCase();
        if (type.equalsIgnoreCase("MOVIE")) {
            type = "VOD";
        }
        channel.setType(Category.Type.valueOf(type));

        channel.setCatchupEnabled(resultSet.getBoolean("catchup"));
        channel.setOrginalChannelName(resultSet.getString("orgchannelname"));
        channel.setAddedToBoss(resultSet.getLong("addedtoboss"));
        channel.setCatchupString(resultSet.getString("catchupstring"));
        channel.setCatchupSource(resultSet.getString("catchupsource"));
        try {
            channel.setCatchupDays(Integer.parseInt(resultSet.getString("catchupdays")));
        } catch (NumberFormatException e) {
            channel.setCatchupDays(0);
        }
        channel.setIgnoreNameChanges(resultSet.getBoolean("ignorenamechanges"));

        //movie and series info columns
        channel.setYear(resultSet.getString("yearcol"));
        channel.setTitle(resultSet.getString("title"));
        channel.setRating(resultSet.getDouble("rating"));
        channel.setRating_5based(resultSet.getDouble("rating5based"));
        channel.setContainerType(resultSet.getString("container"));
        channel.setAdded(resultSet.getString("adddate"));
        channel.setPlot(resultSet.getString("plot"));
        channel.setCast(resultSet.getString("castcol"));
        channel.setDirector(resultSet.getString("director"));
        channel.setGenre(resultSet.getString("genre"));
        channel.setBackdrop(resultSet.getString("backdroppath"));
        channel.setYoutube_trailer(resultSet.getString("youtubetrailer"));
        channel.setRun_time(resultSet.getString("runtime"));
        channel.setRelease_date(resultSet.getString("releasedate"));

        //series episodes column
        channel.setEpisodes(mapper.readValue(resultSet.getString("episodes"), mapper.getTypeFactory().constructCollectionType(ArrayList.class, Channel.Episode.class)));

        channel.setTimeshift(resultSet.getString("timeshift"));
        channel.setCuid(resultSet.getString("cuid"));
        channel.setUpdateLogoOnSync(resultSet.getBoolean("autoupdatelogo"));
        channel.setUpdateLogoSource(resultSet.getString("autologosource"));
        channel.setMagicMapped(resultSet.getBoolean("magicmapped"));
        channel.setLastAdvDumOutput(resultSet.getLong("lastadvdumupdate"));
        channel.setAedNeedsRefresh(resultSet.getBoolean("aedneedsrefresh") || channel.getLastAdvDumOutput() == 0);
        channel.setLastAEDUpdateChannelName(resultSet.getString("lastaedupdatename"));
        channel.setLastAEDUpdateLogo(resultSet.getString("lastaedupdatelogo"));
        channel.setLastAEDLeague(resultSet.getString("lastaedleague"));
        channel.setLastAEDEvent(resultSet.getString("lastaedevent"));
        channel.setTeamBasedAEDTeam(resultSet.getString("lastaedteam"));
        channel.setLastAEDStartTime(resultSet.getLong("lastaedtime"));
        int lastaedregexexplicitdateCol = findColumnIfExists(resultSet, "lastaedregexexplicitdate");
        if (lastaedregexexplicitdateCol != -1) {
            channel.setLastAEDRegexExplicitDate(resultSet.getBoolean(lastaedregexexplicitdateCol));
        }
        int staleeventnameCol = findColumnIfExists(resultSet, "staleeventname");
        if (staleeventnameCol != -1) {
            channel.setStaleEventName(resultSet.getBoolean(staleeventnameCol));
        }
        int sxmtypeCol = findColumnIfExists(resultSet, "sxmtype");
        if (sxmtypeCol != -1) {
            channel.setSxmType(resultSet.getString(sxmtypeCol));
        }
        channel.setAEDNumber(resultSet.getInt("aedNumber"));
        int aedLookupChannelNameCol = findColumnIfExists(resultSet, "aedlookupchannelname");
        if (aedLookupChannelNameCol != -1) {
            channel.setAedLookupChannelName(resultSet.getString(aedLookupChannelNameCol));
        }
        channel.setEXTVLCOPT(resultSet.getString("extvlcopt"));
        return channel;
    }

    public void createBossEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCESBOSS " +
                    "(sourceid int NOT NULL AUTO_INCREMENT," +
                    "list_name VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "previousHours INT," +
                    "includeCatchup BOOLEAN," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCESBOSS ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesEpgSourceExist(EpgSource source) {
        if (source instanceof EpgSourceCustom) {
            return doesEpgSourceExist((EpgSourceCustom) source);
        } else {
            return doesEpgSourceExist((EpgSourceBoss) source);
        }
    }

    public boolean doesEpgSourceExist(EpgSourceCustom customSource) {
        return doesEpgSourceExist(customSource.getSourceid(), "EPGSOURCESCUSTOM");
    }

    public boolean doesEpgSourceExist(EpgSourceBoss bossSource) {
        return doesEpgSourceExist(bossSource.getSourceid(), "EPGSOURCESBOSS");
    }

    public boolean doesEpgSourceExist(int sourceId, String tableName) {
        int count = 0;

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT Count(sourceid) FROM ")
                .append(tableName)
                .append(" WHERE sourceid = ? LIMIT 1;");

        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder.toString())) {
            preparedStatement.setInt(1, sourceId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return count > 0;
    }

    private CachedRowSet readEpgSourceRows(String query) throws SQLException {
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            rows.populate(resultSet);
            return rows;
        } catch (SQLException | RuntimeException e) {
            rows.close();
            throw e;
        }
    }

    public void loadCustomEpgSources() {
        try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESCUSTOM")) {
            while (resultSet.next()) {
                int sourceIdCol = resultSet.findColumn("sourceid");
                int urlColumn = resultSet.findColumn("url");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int nameColumn = resultSet.findColumn("list_Name");
                int offsetColumn = resultSet.findColumn("offsetamount");
                int colorColumn = resultSet.findColumn("color");
                int colorDarkColumn = resultSet.findColumn("colordark");
                int daysColumn = resultSet.findColumn("daystokeep");
                int langsColumn = resultSet.findColumn("langs");
                int preferedLangColumn = resultSet.findColumn("preferedlang");
                int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                int templateLocationColumn = resultSet.findColumn("templatelocation");
                int maxSyncsColumn = resultSet.findColumn("maxsyncs");
                int hourStartColumn = resultSet.findColumn("hourstart");
                int syncCountColumn = resultSet.findColumn("synccount");
                int previousHoursColumn = resultSet.findColumn("previousHours");
                int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;

                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                //custom only
                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);
                applyEpgSourceSyncMetadata(resultSet, source);
                IPTVBoss.getEpgManger().addEpgSource(source, false);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    public void loadBossEpgSources() {
        try (ResultSet resultSet = readEpgSourceRows("SELECT * FROM EPGSOURCESBOSS")) {
            while (resultSet.next()) {
                int sourceIdCol = resultSet.findColumn("sourceid");
                int last_syncColumn = resultSet.findColumn("last_sync");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int epgorderColumn = resultSet.findColumn("epgorder");
                int nameColumn = resultSet.findColumn("list_Name");
                int offsetColumn = resultSet.findColumn("offsetamount");
                int colorColumn = resultSet.findColumn("color");
                int colorDarkColumn = resultSet.findColumn("colordark");
                int daysColumn = resultSet.findColumn("daystokeep");
                int langsColumn = resultSet.findColumn("langs");
                int preferedLangColumn = resultSet.findColumn("preferedlang");
                int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
                int templateLocationColumn = resultSet.findColumn("templatelocation");
                int previousHoursColumn = resultSet.findColumn("previousHours");
                int includeCatchupColumn = resultSet.findColumn("includeCatchup");
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);
                ArrayList<String> langs;

                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);
                applyEpgSourceSyncMetadata(resultSet, source);
                IPTVBoss.getEpgManger().addEpgSource(source, false);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    public void createEpgSourcesTable() {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS EPGSOURCES " +
                    "(sourceid int NOT NULL AUTO_INCREMENT," +
                    "list_name VARCHAR," +
                    "url VARCHAR," +
                    "last_sync VARCHAR," +
                    "title VARCHAR," +
                    "description VARCHAR," +
                    "to_remove VARCHAR," +
                    "epgorder INT," +
                    "custom BOOLEAN," +
                    "last_output VARCHAR," +
                    "offsetamount DOUBLE," +
                    "color VARCHAR," +
                    "colordark VARCHAR," +
                    "daystokeep INT," +
                    "langs VARCHAR," +
                    "preferedlang VARCHAR," +
                    "usetemplatelogo BOOLEAN," +
                    "templatelocation VARCHAR," +
                    "last_started_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "PRIMARY KEY (sourceid))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE EPGSOURCES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesEpgSourceExist(int sourceId) {
        return doesCustomEpgSourceExist(sourceId) || doesBossEpgSourceExist(sourceId);
    }

    public boolean doesCustomEpgSourceExist(int sourceId) {
        int count = 0;
        String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESCUSTOM WHERE sourceid = ? LIMIT 1;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, sourceId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1); // Get the count of EPG sources with the specified id
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return count > 0; // Return true if count is greater than 0
    }

    public boolean doesBossEpgSourceExist(int sourceId) {
        int count = 0;
        String queryBuilder = "SELECT Count(sourceid) FROM EPGSOURCESBOSS WHERE sourceid = ? LIMIT 1;";
        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

            preparedStatement.setInt(1, sourceId);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1); // Get the count of EPG sources with the specified id
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }

        return count > 0; // Return true if count is greater than 0
    }

    public void removeEpgSource(EpgSource source) {
        if (doesEpgSourceExist(source.getSourceid())) {
            markGuiBackupDirty("epg source removed");
            String queryBuilder = "DELETE FROM EPGCHANNELS WHERE sourceid = ?";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            if (source instanceof EpgSourceCustom) {
                queryBuilder = "DELETE FROM EPGSOURCESCUSTOM WHERE sourceid = ?";
            } else {
                queryBuilder = "DELETE FROM EPGSOURCESBOSS WHERE sourceid = ?";
            }

            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

        }
    }

    public void updateEpgSource(int oldId, EpgSource source) {
        if (doesEpgSourceExist(oldId)) {
            markGuiBackupDirty("epg source updated");
            String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";
            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            if (source instanceof EpgSourceCustom) {
                queryBuilder = "UPDATE EPGSOURCESCUSTOM SET sourceid = ? WHERE sourceid = ?;";
            } else {
                queryBuilder = "UPDATE EPGSOURCESBOSS SET sourceid = ? WHERE sourceid = ?;";
            }

            try (Connection connection = getConnection();
                    PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {

                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }

            ArrayList<Source> sources = getSources();
            for (Source currentSource : sources) {
                queryBuilder = "UPDATE CHANNELS" + currentSource.getSourceId() + " SET epgid = ? WHERE epgid = ?;";
                try (Connection connection = getConnection();
                        PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                    preparedStatement.setInt(1, source.getSourceid());
                    preparedStatement.setInt(2, oldId);
                    preparedStatement.executeUpdate();
                } catch (SQLException e) {
                    errorHandler(e);
                }
            }
        }
    }

    public ArrayList<EpgSource> getOldEpgSources() {
        if (!oldEpgSourceTableExists()) {
            return new ArrayList<>();
        }

        ArrayList<EpgSource> sources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCES ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for all columns
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int customColumn = resultSet.findColumn("custom");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));
                int order = resultSet.getInt(epgorderColumn);
                boolean custom = resultSet.getBoolean(customColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                // The old table has no sync or catchup columns, so fixed values are used
                EpgSource source;
                if (custom) {
                    source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, 1, 8, 0, 24, true);
                } else {
                    source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, 24, true);
                }

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                sources.add(source);
                updateEpgSource(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        return sources;
    }

    /**
     * Returns a list of ALL EpgSources
     */
    public ArrayList<EpgSource> getEpgSources() {
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGSOURCESCUSTOM ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for all Custom Source columns
            int sourceIdCol = resultSet.findColumn("sourceid");
            int urlColumn = resultSet.findColumn("url");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");
            int maxSyncsColumn = resultSet.findColumn("maxsyncs");
            int hourStartColumn = resultSet.findColumn("hourstart");
            int syncCountColumn = resultSet.findColumn("synccount");
            int previousHoursColumn = resultSet.findColumn("previousHours");
            int includeCatchupColumn = resultSet.findColumn("includeCatchup");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String url = resultSet.getString(urlColumn);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int maxSyncs = resultSet.getInt(maxSyncsColumn);
                boolean syncLimitsEnabled = getBooleanOrDefault(resultSet, "syncLimitsEnabled", true);
                int hourStart = resultSet.getInt(hourStartColumn);
                int syncCount = resultSet.getInt(syncCountColumn);
                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceCustom(sourceId, name, url, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHours, includeCatchup);

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        queryBuilder = "SELECT * FROM EPGSOURCESBOSS ;";

        try (Connection connection = getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
                ResultSet resultSet = preparedStatement.executeQuery()) {

            // Get column indices for boss columns
            int sourceIdCol = resultSet.findColumn("sourceid");
            int last_syncColumn = resultSet.findColumn("last_sync");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int epgorderColumn = resultSet.findColumn("epgorder");
            int nameColumn = resultSet.findColumn("list_Name");
            int offsetColumn = resultSet.findColumn("offsetamount");
            int colorColumn = resultSet.findColumn("color");
            int colorDarkColumn = resultSet.findColumn("colordark");
            int daysColumn = resultSet.findColumn("daystokeep");
            int langsColumn = resultSet.findColumn("langs");
            int preferedLangColumn = resultSet.findColumn("preferedlang");
            int useTemplateLogoColumn = resultSet.findColumn("usetemplatelogo");
            int templateLocationColumn = resultSet.findColumn("templatelocation");
            int previousHoursColumn = resultSet.findColumn("previousHours");
            int includeCatchupColumn = resultSet.findColumn("includeCatchup");

            while (resultSet.next()) {
                String name = resultSet.getString(nameColumn);
                int sourceId = resultSet.getInt(sourceIdCol);
                String lastsync = resultSet.getString(last_syncColumn);
                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));                int order = resultSet.getInt(epgorderColumn);
                String color = resultSet.getString(colorColumn);
                String colorDark = resultSet.getString(colorDarkColumn);
                int daysToKeep = resultSet.getInt(daysColumn);
                int lastOutputIndex = resultSet.findColumn("last_output");
                String lastOutput = resultSet.getString(lastOutputIndex);
                double offset = resultSet.getDouble(offsetColumn);
                String langsString = resultSet.getString(langsColumn);

                ArrayList<String> langs;
                try {
                    langs = mapper.readValue(langsString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class));
                } catch (IllegalArgumentException e) {
                    langs = new ArrayList<>();
                }

                String preferedLang = resultSet.getString(preferedLangColumn);
                if (preferedLang == null) {
                    preferedLang = "";
                }
                boolean useTemplateLogo = resultSet.getBoolean(useTemplateLogoColumn);
                String templateLocation = resultSet.getString(templateLocationColumn);

                int previousHours = resultSet.getInt(previousHoursColumn);
                boolean includeCatchup = resultSet.getBoolean(includeCatchupColumn);

                EpgSource source = new EpgSourceBoss(sourceId, name, lastsync, title, description, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep, langs, preferedLang, useTemplateLogo, templateLocation, previousHours, includeCatchup);

                // Apply sync timing metadata
                applyEpgSourceSyncMetadata(resultSet, source);

                epgSources.add(source);
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }

        return epgSources;
    }

    /**
     * Returns a single EpgSource, or null if none has the given id
     */
    public EpgSource getEpgSource(int epgSourceId) {
        for (EpgSource source : getEpgSources()) {
            if (source.getSourceid() == epgSourceId) {
                return source;
            }
        }
        return null;
    }

    /**
     * Add an Epg Source to the Database with sync limits enabled
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation, 
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        return addNewEpgSource(name, url, last_sync, title, description, to_remove, epgorder, custom, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true,
                maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
    }

    /**
     * Add an Epg Source to the Database
     */
    public EpgSource addNewEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, boolean custom, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled,
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean includeCatchup) {
        markGuiBackupDirty("epg source added");

        if (custom) {
            return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, includeCatchup);
        } else {
            return addNewBossEpgSource(name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, previousHoursToKeep, includeCatchup);
        }
    }

    /**
     * Add a custom Epg Source to the Database with sync limits enabled
     */
    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title, String description, String to_remove,
            int epgorder, String last_output, double offsetamount, String color, String colorDark,
            int daystokeep, boolean useLogoTemplate, String templateLocation,
            int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        return addNewCustomEpgSource(name, url, last_sync, title, description, to_remove, epgorder, last_output,
                offsetamount, color, colorDark, daystokeep, useLogoTemplate, templateLocation, true,
                maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
    }

    public EpgSourceCustom addNewCustomEpgSource(String name, String url, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maxSyncs, int hourStart, int syncCount, int previousHoursToKeep, boolean keepCatchupData) {
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup) VALUES (";
        queryBuilder += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder);
             Statement stmt = connection.createStatement()) {

            ps.setString(1, name);
            ps.setString(2, url);
            ps.setString(3, last_sync);
            ps.setString(4, title);
            ps.setString(5, description);
            ps.setString(6, to_remove);

            ps.setInt(7, epgorder);
            ps.setString(8, last_output);
            ps.setDouble(9, offsetamount);
            ps.setString(10, color);
            ps.setString(11, colorDark);
            ps.setInt(12, daystokeep);
            ps.setBoolean(13, useLogoTemplate);
            ps.setString(14, templateLocation);

            ps.setBoolean(15, syncLimitsEnabled);
            ps.setInt(16, maxSyncs);
            ps.setInt(17, hourStart);
            ps.setInt(18, syncCount);
            ps.setInt(19, previousHoursToKeep);
            ps.setBoolean(20, keepCatchupData);
            ps.executeUpdate();

            try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceCustom(rs.getInt(1), name, url, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, syncLimitsEnabled, maxSyncs, hourStart, syncCount, previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    public EpgSourceBoss addNewBossEpgSource(String name, String last_sync, String title, String description, String to_remove, int epgorder, String last_output, double offsetamount, String color, String colorDark, int daystokeep, boolean useLogoTemplate, String templateLocation, int previousHoursToKeep, boolean keepCatchupData) {
        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder);
             Statement stmt = connection.createStatement()) {

            ps.setInt(1, IPTVBoss.getEpgManger().getProvidedSources().get(name).number());
            ps.setString(2, name);
            ps.setString(3, last_sync);
            ps.setString(4, title);
            ps.setString(5, description);
            ps.setString(6, to_remove);

            ps.setInt(7, epgorder);
            ps.setString(8, last_output);
            ps.setDouble(9, offsetamount);
            ps.setString(10, color);
            ps.setString(11, colorDark);
            ps.setInt(12, daystokeep);
            ps.setBoolean(13, useLogoTemplate);
            ps.setString(14, templateLocation);
            ps.setInt(15, previousHoursToKeep);
            ps.setBoolean(16, keepCatchupData);
            ps.executeUpdate();

            try (ResultSet rs = stmt.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    ArrayList<EpgComponent> titles = IPTVBoss.getEpgManger().stringToEpgComponents(title);
                    ArrayList<EpgComponent> descriptions = IPTVBoss.getEpgManger().stringToEpgComponents(description);
                    ArrayList<EpgComponent> toRemoves = IPTVBoss.getEpgManger().stringToEpgComponents(to_remove);
                    return new EpgSourceBoss(rs.getInt(1), name, last_sync, titles, descriptions, toRemoves, epgorder, last_output, offsetamount, color, colorDark, daystokeep, new ArrayList<>(), "", useLogoTemplate, templateLocation, previousHoursToKeep, keepCatchupData);
                }
            } catch (SQLException e) {
                errorHandler(e);
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    // Add a new EPG source to the database (used for imports, takes full object)
    public void addNewEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source imported");
        if (source instanceof EpgSourceCustom) {
            addNewCustomEpgSource((EpgSourceCustom) source);
        } else {
            addNewBossEpgSource((EpgSourceBoss) source);
        }
    }

    // add a new boss EPG source without creating the object
    public void addNewBossEpgSource(EpgSourceBoss source) {
        String queryBuilder = "INSERT INTO EPGSOURCESBOSS (sourceid, list_name, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, source.getSourceid());
            ps.setString(2, source.getDisplayName());
            ps.setString(3, source.getLastSync());
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(7, source.getOrder());
            ps.setString(8, source.getLastOutput());
            ps.setDouble(9, source.getOffset());
            ps.setString(10, source.getColor());
            ps.setString(11, source.getColorDark());
            ps.setInt(12, source.getDaysToKeep());
            ps.setBoolean(13, source.isUseLogoTemplate());
            ps.setString(14, source.getTemplateLocation());
            ps.setInt(15, source.getPreviousHoursToKeep());
            ps.setBoolean(16, source.isKeepCatchupData());
            ps.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    // add a new custom EPG source without creating the object
    public void addNewCustomEpgSource(EpgSourceCustom source) {
        String queryBuilder = "INSERT INTO EPGSOURCESCUSTOM (sourceid, list_name, url, last_sync, title, description, to_remove, epgorder, last_output, offsetamount, color, colordark, daystokeep, usetemplatelogo, templatelocation, syncLimitsEnabled, maxsyncs, hourstart, synccount, previousHours, includeCatchup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, source.getSourceid());
            ps.setString(2, source.getDisplayName());
            ps.setString(3, source.getUrl());
            ps.setString(4, source.getLastSync());
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(7, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(8, source.getOrder());
            ps.setString(9, source.getLastOutput());
            ps.setDouble(10, source.getOffset());
            ps.setString(11, source.getColor());
            ps.setString(12, source.getColorDark());
            ps.setInt(13, source.getDaysToKeep());
            ps.setBoolean(14, source.isUseLogoTemplate());
            ps.setString(15, source.getTemplateLocation());
            ps.setBoolean(16, source.isSyncLimitsEnabled());
            ps.setInt(17, source.getMaximumDailySyncs());
            ps.setInt(18, source.getEarliestSyncTimeHour());
            ps.setInt(19, source.getDailySyncCount());
            ps.setInt(20, source.getPreviousHoursToKeep());
            ps.setBoolean(21, source.isKeepCatchupData());
            ps.executeUpdate();

        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    // update EPG source base off of source type
    public void updateEpgSource(EpgSource source) {
        markGuiBackupDirty("epg source updated");
        if (source instanceof EpgSourceCustom) {
            updateCustomEpgSource((EpgSourceCustom) source);
        } else {
            updateBossEpgSource((EpgSourceBoss) source);
        }
    }

    // update EPG source data from EPGSourceBoss objects
    public void updateBossEpgSource(EpgSourceBoss source) {
        String queryBuilder = "UPDATE EPGSOURCESBOSS SET list_name = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, usetemplatelogo = ?, templatelocation = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setString(1, source.getDisplayName());
            ps.setString(2, source.getLastSync());
            ps.setString(3, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(6, source.getOrder());
            ps.setString(7, source.getLastOutput());
            ps.setDouble(8, source.getOffset());
            ps.setString(9, source.getColor());
            ps.setString(10, source.getColorDark());
            ps.setInt(11, source.getDaysToKeep());
            ps.setString(12, mapper.writer().writeValueAsString(source.getLangs()));
            ps.setString(13, source.getPreferredLang());
            ps.setBoolean(14, source.isUseLogoTemplate());
            ps.setString(15, source.getTemplateLocation());
            ps.setInt(16, source.getPreviousHoursToKeep());
            ps.setBoolean(17, source.isKeepCatchupData());
            setNullableLong(ps, 18, source.getLastStartedAt());
            setNullableLong(ps, 19, source.getLastSuccessAt());
            setNullableLong(ps, 20, source.getLastFailedAt());
            ps.setString(21, source.getLastStatus());
            ps.setString(22, source.getLastRunId());
            ps.setInt(23, source.getSourceid());
            ps.executeUpdate();

        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    // update EPG source data from EPGSourceCustom objects
    public void updateCustomEpgSource(EpgSourceCustom source) {
        String queryBuilder = "UPDATE EPGSOURCESCUSTOM SET list_name = ?, url = ?, last_sync = ?, title = ?, description = ?, to_remove = ?, epgorder = ?, last_output = ?, offsetamount = ?, color = ?, colordark = ?, daystokeep = ?, langs = ?, preferedlang = ?, usetemplatelogo = ?, templatelocation = ?, syncLimitsEnabled = ?, maxsyncs = ?, hourstart = ?, synccount = ?, previousHours = ?, includeCatchup = ?, last_started_at = ?, last_success_at = ?, last_failed_at = ?, last_status = ?, last_run_id = ? WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {
            ps.setString(1, source.getDisplayName());
            ps.setString(2, source.getUrl());
            ps.setString(3, source.getLastSync());
            ps.setString(4, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TITLE)));
            ps.setString(5, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.DESCRIPTION)));
            ps.setString(6, IPTVBoss.getEpgManger().getStringEpgComponents(source.getComponents(EpgSections.TO_REMOVE)));
            ps.setInt(7, source.getOrder());
            ps.setString(8, source.getLastOutput());
            ps.setDouble(9, source.getOffset());
            ps.setString(10, source.getColor());
            ps.setString(11, source.getColorDark());
            ps.setInt(12, source.getDaysToKeep());
            ps.setString(13, mapper.writer().writeValueAsString(source.getLangs()));
            ps.setString(14, source.getPreferredLang());
            ps.setBoolean(15, source.isUseLogoTemplate());
            ps.setString(16, source.getTemplateLocation());
            ps.setBoolean(17, source.isSyncLimitsEnabled());
            ps.setInt(18, source.getMaximumDailySyncs());
            ps.setInt(19, source.getEarliestSyncTimeHour());
            ps.setInt(20, source.getDailySyncCount());
            ps.setInt(21, source.getPreviousHoursToKeep());
            ps.setBoolean(22, source.isKeepCatchupData());
            setNullableLong(ps, 23, source.getLastStartedAt());
            setNullableLong(ps, 24, source.getLastSuccessAt());
            setNullableLong(ps, 25, source.getLastFailedAt());
            ps.setString(26, source.getLastStatus());
            ps.setString(27, source.getLastRunId());
            ps.setInt(28, source.getSourceid());
            ps.executeUpdate();

        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    private void applySourceSyncMetadata(ResultSet resultSet, Source source) throws SQLException {
        source.setNoGuiUserChecksDisabled(resultSet.getBoolean("nogui_user_checks_disabled"));
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    private void applyEpgSourceSyncMetadata(ResultSet resultSet, EpgSource source) throws SQLException {
        source.setLastStartedAt(getNullableLong(resultSet, "last_started_at"));
        source.setLastSuccessAt(getNullableLong(resultSet, "last_success_at"));
        source.setLastFailedAt(getNullableLong(resultSet, "last_failed_at"));
        source.setLastStatus(resultSet.getString("last_status"));
        source.setLastRunId(resultSet.getString("last_run_id"));
    }

    private Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    private boolean getBooleanOrDefault(ResultSet resultSet, String columnName, boolean defaultValue) {
        try {
            boolean value = resultSet.getBoolean(columnName);
            return resultSet.wasNull() ? defaultValue : value;
        } catch (SQLException ignored) {
            return defaultValue;
        }
    }

    private void setNullableLong(PreparedStatement preparedStatement, int index, Long value) throws SQLException {
        if (value == null) {
            preparedStatement.setNull(index, Types.BIGINT);
        } else {
            preparedStatement.setLong(index, value);
        }
    }

    // get all EPG channels from the database for the given source
    public ArrayList<EpgChannel> loadEpgSourceChannels(EpgSource source) {
        return getEpgChannelsBySourceId(source.getSourceid());
    }

    // get all EPG channels from the database for a given source
    public ArrayList<EpgChannel> getEpgChannelsBySourceId(int sourceId) {
        ArrayList<EpgChannel> epgChannels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM EPGCHANNELS WHERE sourceid = ?;";

        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(queryBuilder)) {

            ps.setInt(1, sourceId);
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    epgChannels.add(getEpgChannel(resultSet));
                }
            }

        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return epgChannels;
    }

	public void createEpgChannelsTable(){
		try (Connection connection = getConnection();
			 Statement stmt = connection.createStatement()) {
			connection.setAutoCommit(false);
			String channelTable = "CREATE TABLE IF NOT EXISTS EPGCHANNELS (" +
					"epgid VARCHAR UNIQUE," +
					"orgepgid VARCHAR," +
					"sourceid INT," +
					"epgnames VARCHAR," +
					"epglogo VARCHAR," +
					"lastsync VARCHAR," +
					"title VARCHAR," +
					"description VARCHAR," +
					"category VARCHAR," +
					"duration VARCHAR," +
					"offsetamount DOUBLE," +
					"titleregex VARCHAR," +
					"timeregex VARCHAR," +
					"timeformat VARCHAR," +
					"inputtimezone VARCHAR," +
					"dateregex VARCHAR," +
					"dateformat VARCHAR," +
					"outputtimeformat VARCHAR," +
					"outputtimezone VARCHAR," +
					"entryduration VARCHAR," +
					"channelnameregex VARCHAR," +
					"channelnamepriority VARCHAR DEFAULT 'channelname'," +
					"outputtitleformat VARCHAR," +
					"outputdescformat VARCHAR," +
					"nexteventformat VARCHAR," +
					"teamdelimiter VARCHAR," +
					"nexteventdescformat VARCHAR," +
					"aftereventformat VARCHAR," +
					"sportsid VARCHAR," +
					"sportsids VARCHAR," +
					"leagueid VARCHAR," +
					"noeventformat VARCHAR," +
					"simpleRegexDummy BOOLEAN DEFAULT false," +
					"useAmericanLogo BOOLEAN," +
					"useFuzzyMatching BOOLEAN," +
					"matchByDisplayName BOOLEAN," +
					"matchByName BOOLEAN," +
					"matchByAbbreviation BOOLEAN," +
					"matchByLocation BOOLEAN," +
					"lastAEDNumber INT," +
					"regexFallback BOOLEAN," +
					"fallbackId VARCHAR," +
					"lastUpdated LONG," +
					"hoursBack INT," +
					"hoursBackExplicit BOOLEAN," +
					"afterEvent INT," +
					"hoursAhead INT," +
					"bossEventWindowMinutes INT DEFAULT 30," +
					"normalizeOutput BOOLEAN," +
					"signingOffCutoffHour INT DEFAULT -1," +
					"PRIMARY KEY (epgid)" +
					")";


			assert stmt != null;
			stmt.execute(channelTable);
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS sportsids VARCHAR");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS simpleRegexDummy BOOLEAN DEFAULT false");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS bossEventWindowMinutes INT DEFAULT 30");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS channelnamepriority VARCHAR DEFAULT 'channelname'");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS signingOffCutoffHour INT DEFAULT -1");
			stmt.execute("ALTER TABLE EPGCHANNELS ADD COLUMN IF NOT EXISTS hoursBackExplicit BOOLEAN");
			connection.commit();

		} catch (SQLException e) {
			errorHandler(e);
		}
	}

	public void addNewEpgChannel(EpgChannel chan) {
		synchronized (aedOutputIds) {
			addNewEpgChannelWithOutputIds(chan);
		}
	}

	private void addNewEpgChannelWithOutputIds(EpgChannel chan) {
		markGuiBackupDirty("epg channel added");
        String queryBuilder = "INSERT INTO EPGCHANNELS (epgid, orgepgid, sourceid, epgnames, epglogo, lastsync, title, description, category, duration, offsetamount, titleregex, timeregex ," +
				"timeformat, inputtimezone, dateregex, dateformat, outputtimeformat, outputtimezone, entryduration, channelnameregex, channelnamepriority, outputtitleformat, outputdescformat, nexteventformat, teamdelimiter, nexteventdescformat, aftereventformat, sportsid, sportsids, leagueid, " +
				"noeventformat, simpleRegexDummy, useAmericanLogo, useFuzzyMatching, matchByDisplayName, matchByName, matchByAbbreviation, matchByLocation, lastAEDNumber, regexFallback, fallbackId, lastUpdated,hoursBack, afterEvent, hoursAhead, bossEventWindowMinutes, normalizeOutput, signingOffCutoffHour) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();

             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)){
			preparedStatement.setString(1, chan.getOutputId());
			preparedStatement.setString(2, chan.getOriginalId());
			preparedStatement.setInt(3, chan.getSourceId());
			preparedStatement.setString(4, chan.getStringNames());
			preparedStatement.setString(5, chan.getLogo());

			switch (chan) {
				case EpgRealChannel epgRealChannel -> {
					preparedStatement.setString(6, epgRealChannel.getLastSync());
					preparedStatement.setString(7, "");
					preparedStatement.setString(8, "");
					preparedStatement.setString(9, "");
					preparedStatement.setString(10, "");
					preparedStatement.setDouble(11, epgRealChannel.getOffset());
					preparedStatement.setString(12, "");
					preparedStatement.setString(13, "");
					preparedStatement.setString(14, "");
					preparedStatement.setDouble(15, 0.0);
					preparedStatement.setString(16, "");
					preparedStatement.setString(17, "");
					preparedStatement.setString(18, "");
					preparedStatement.setString(19, "");
					preparedStatement.setString(20, "");
					preparedStatement.setString(21, "");
					preparedStatement.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
					preparedStatement.setString(23, "");
					preparedStatement.setString(24, "");
					preparedStatement.setString(25, "");
					preparedStatement.setString(26, "");
					preparedStatement.setString(27, "");
					preparedStatement.setString(28, "");
					preparedStatement.setString(29, "");
					preparedStatement.setString(30, "");
					preparedStatement.setString(31, "");
					preparedStatement.setString(32, "");
					preparedStatement.setBoolean(33, false);
					preparedStatement.setBoolean(34, false);
					preparedStatement.setBoolean(35, false);
					preparedStatement.setBoolean(36, false);
					preparedStatement.setBoolean(37, false);
					preparedStatement.setBoolean(38, false);
					preparedStatement.setBoolean(39, false);
					preparedStatement.setInt(40, 0);
					preparedStatement.setBoolean(41, false);
					preparedStatement.setString(42, "");
					preparedStatement.setLong(43, 0);
					preparedStatement.setInt(44, -1);
					preparedStatement.setInt(45, -1);
					preparedStatement.setInt(46, -1);
					preparedStatement.setInt(47, 30);
					preparedStatement.setBoolean(48, false);
					preparedStatement.setInt(49, -1);
				}
				case EpgDummyChannel channel -> {
					preparedStatement.setString(6, "");
					preparedStatement.setString(7, channel.getTitle());
					preparedStatement.setString(8, channel.getDescription());
					preparedStatement.setString(9, channel.getCategory());
					preparedStatement.setString(10, channel.getDuration().toString());
					preparedStatement.setDouble(11, 0);
					preparedStatement.setString(12, "");
					preparedStatement.setString(13, "");
					preparedStatement.setString(14, "");
					preparedStatement.setDouble(15, 0.0);
					preparedStatement.setString(16, "");
					preparedStatement.setString(17, "");
					preparedStatement.setString(18, "");
					preparedStatement.setString(19, "");
					preparedStatement.setString(20, "");
					preparedStatement.setString(21, "");
					preparedStatement.setString(22, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
					preparedStatement.setString(23, "");
					preparedStatement.setString(24, "");
					preparedStatement.setString(25, "");
					preparedStatement.setString(26, "");
					preparedStatement.setString(27, "");
					preparedStatement.setString(28, "");
					preparedStatement.setString(29, "");
					preparedStatement.setString(30, "");
					preparedStatement.setString(31, "");
					preparedStatement.setString(32, "");
					preparedStatement.setBoolean(33, false);
					preparedStatement.setBoolean(34, false);
					preparedStatement.setBoolean(35, false);
					preparedStatement.setBoolean(36, false);
					preparedStatement.setBoolean(37, false);
					preparedStatement.setBoolean(38, false);
					preparedStatement.setBoolean(39, false);
					preparedStatement.setInt(40, 0);
					preparedStatement.setBoolean(41, false);
					preparedStatement.setString(42, "");
					preparedStatement.setLong(43, 0);
					preparedStatement.setInt(44, -1);
					preparedStatement.setInt(45, -1);
					preparedStatement.setInt(46, -1);
					preparedStatement.setInt(47, 30);
					preparedStatement.setBoolean(48, false);
					preparedStatement.setInt(49, -1);
				}
				case EpgAdvancedDummyChannel channel -> {
					preparedStatement.setString(6, "");
					preparedStatement.setString(7, "");
					preparedStatement.setString(8, "");
					preparedStatement.setString(9, channel.getCategory());
					preparedStatement.setString(10, toStoredEpgDuration(channel.getDuration()));
					preparedStatement.setDouble(11, 0.0);
					preparedStatement.setString(12, channel.getTitleRegex());
					preparedStatement.setString(13, channel.getTimeRegex());
					preparedStatement.setString(14, channel.getTimeFormat());
					preparedStatement.setString(15, channel.getTimeZone());
					preparedStatement.setString(16, channel.getDateRegex());
					preparedStatement.setString(17, channel.getDateFormat());
					preparedStatement.setString(18, channel.getOutputTimeFormat());
					preparedStatement.setString(19, channel.getOutputTimeZone());
					preparedStatement.setString(20, toStoredEpgDuration(channel.getEntryDuration()));
					preparedStatement.setString(21, channel.getChannelNameRegex());
					preparedStatement.setString(22, channel.getChannelNamePriority().getDatabaseValue());
					preparedStatement.setString(23, channel.getOutputTitleFormat());
					preparedStatement.setString(24, channel.getOutputDescriptionFormat());
					preparedStatement.setString(25, channel.getNextEventFormat());
					preparedStatement.setString(26, channel.getTeamDelimiter());
					preparedStatement.setString(27, channel.getNextEventDescriptionFormat());
					preparedStatement.setString(28, channel.getAfterEventFormat());
					preparedStatement.setString(29, channel.getSportsId());
					preparedStatement.setString(30, channel.getSportsIds());
					preparedStatement.setString(31, channel.getLeagueIds());
					preparedStatement.setString(32, channel.getNoEventFormat());
					preparedStatement.setBoolean(33, channel.isSimpleRegexDummy());
					preparedStatement.setBoolean(34, channel.isUseAmericanLogo());
					preparedStatement.setBoolean(35, channel.isUseFuzzyMatching());
					preparedStatement.setBoolean(36, channel.isMatchByDisplayName());
					preparedStatement.setBoolean(37, channel.isMatchByName());
					preparedStatement.setBoolean(38, channel.isMatchByAbbreviation());
					preparedStatement.setBoolean(39, channel.isMatchByLocation());
					preparedStatement.setInt(40, channel.getLastAEDNumber());
					preparedStatement.setBoolean(41, channel.isRegexFallback());
					preparedStatement.setString(42, channel.getFallBackId());
					preparedStatement.setLong(43, channel.getSettingsUpdated());
					preparedStatement.setInt(44, channel.getHoursBack());
					preparedStatement.setInt(45, channel.getAfterEvent());
					preparedStatement.setInt(46, channel.getHoursAhead());
					preparedStatement.setInt(47, channel.getStoredBossEventWindowMinutes());
					preparedStatement.setBoolean(48,channel.isNormalizeOutput());
					preparedStatement.setInt(49,channel.getSigningOffCutoffHour());
				}
				default -> {
				}
			}
			preparedStatement.executeUpdate();
			aedOutputIds.definitionSaved(chan);
			if (chan instanceof EpgAdvancedDummyChannel advancedChannel) {
				updateHoursBackExplicit(connection, advancedChannel);
			}
        } catch(SQLException e){
			errorHandler(e);
		}
	}

	public void updateEpgChannel(EpgChannel chan) {
		synchronized (aedOutputIds) {
			updateEpgChannelWithOutputIds(chan);
		}
	}

    private void updateEpgChannelWithOutputIds(EpgChannel chan) {
        markGuiBackupDirty("epg channel updated");
        final String STATEMENT = "UPDATE EPGCHANNELS SET epgnames = ?, epglogo = ?, lastsync = ?, " +
                "title = ?, description = ?, category = ?, duration = ?, offsetamount = ?, " +
                "titleregex = ?, timeregex = ?, timeformat = ?, inputtimezone = ?, dateregex = ?, " +
                "dateformat = ?, outputtimeformat = ?, outputtimezone = ?, entryduration = ?, " +
                "channelnameregex = ?, channelnamepriority = ?, outputtitleformat = ?, outputdescformat = ?, " +
                "nexteventformat = ?, teamdelimiter = ?, nexteventdescformat = ?, aftereventformat = ?, " +
                "sportsid = ?, sportsids = ?, leagueid = ?, noeventformat = ?, " +
                "simpleRegexDummy = ?, useAmericanLogo = ?, useFuzzyMatching = ?, " +
                "matchByDisplayName = ?, matchByName = ?, matchByAbbreviation = ?, matchByLocation = ?, lastAEDNumber = GREATEST(COALESCE(lastAEDNumber, 0), ?), " +
                "regexFallback = ?, fallbackId = ?, lastUpdated = ?," +
                "hoursBack = ?, afterEvent = ?, hoursAhead = ?, bossEventWindowMinutes = ?, normalizeOutput = ?, signingOffCutoffHour = ? " +
                "WHERE epgid = ?;";

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setString(1, chan.getStringNames());
            ps.setString(2, chan.getLogo());

            switch (chan) {
                case EpgRealChannel realChannel -> {
                    ps.setString(3, realChannel.getLastSync());
                    ps.setString(4, "");
                    ps.setString(5, "");
                    ps.setString(6, "");
                    ps.setString(7, "");
                    ps.setDouble(8, realChannel.getOffset());
                    ps.setString(9, "");
                    ps.setString(10, "");
                    ps.setString(11, "");
                    ps.setDouble(12, 0);
                    ps.setString(13, "");
                    ps.setString(14, "");
                    ps.setString(15, "");
                    ps.setString(16, "");
                    ps.setString(17, "");
                    ps.setString(18, "");
                    ps.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                    ps.setString(20, "");
                    ps.setString(21, "");
                    ps.setString(22, "");
                    ps.setString(23, "");
                    ps.setString(24, "");
                    ps.setString(25, "");
                    ps.setString(26, "");
                    ps.setString(27, "");
                    ps.setString(28, "");
                    ps.setString(29, "");
                    ps.setBoolean(30, false);
                    ps.setBoolean(31, false);
                    ps.setBoolean(32, false);
                    ps.setBoolean(33, false);
                    ps.setBoolean(34, false);
                    ps.setBoolean(35, false);
                    ps.setBoolean(36, false);
                    ps.setInt(37, 0);
                    ps.setBoolean(38, false);
                    ps.setString(39, "");
                    ps.setLong(40, 0);
                    ps.setInt(41, -1);
                    ps.setInt(42, -1);
                    ps.setInt(43, -1);
                    ps.setInt(44, 30);
                    ps.setBoolean(45, false);
                    ps.setInt(46, -1);
                }
                case EpgDummyChannel dummyChannel -> {
                    ps.setString(3, "");
                    ps.setString(4, dummyChannel.getTitle());
                    ps.setString(5, dummyChannel.getDescription());
                    ps.setString(6, dummyChannel.getCategory());
                    ps.setString(7, dummyChannel.getDuration().toString());
                    ps.setDouble(8, 0);
                    ps.setString(9, "");
                    ps.setString(10, "");
                    ps.setString(11, "");
                    ps.setDouble(12, 0);
                    ps.setString(13, "");
                    ps.setString(14, "");
                    ps.setString(15, "");
                    ps.setString(16, "");
                    ps.setString(17, "");
                    ps.setString(18, "");
                    ps.setString(19, AedChannelNamePriority.CHANNEL_NAME.getDatabaseValue());
                    ps.setString(20, "");
                    ps.setString(21, "");
                    ps.setString(22, "");
                    ps.setString(23, "");
                    ps.setString(24, "");
                    ps.setString(25, "");
                    ps.setString(26, "");
                    ps.setString(27, "");
                    ps.setString(28, "");
                    ps.setString(29, "");
                    ps.setBoolean(30, false);
                    ps.setBoolean(31, false);
                    ps.setBoolean(32, false);
                    ps.setBoolean(33, false);
                    ps.setBoolean(34, false);
                    ps.setBoolean(35, false);
                    ps.setBoolean(36, false);
                    ps.setInt(37, 0);
                    ps.setBoolean(38, false);
                    ps.setString(39, "");
                    ps.setLong(40, 0);
                    ps.setInt(41, -1);
                    ps.setInt(42, -1);
                    ps.setInt(43, -1);
                    ps.setInt(44, 30);
                    ps.setBoolean(45, false);
                    ps.setInt(46, -1);
                }
                case EpgAdvancedDummyChannel advancedChannel -> {
                    ps.setString(3, "");
                    ps.setString(4, "");
                    ps.setString(5, "");
                    ps.setString(6, advancedChannel.getCategory());
                    ps.setString(7, toStoredEpgDuration(advancedChannel.getDuration()));
                    ps.setDouble(8, 0);
                    ps.setString(9, advancedChannel.getTitleRegex());
                    ps.setString(10, advancedChannel.getTimeRegex());
                    ps.setString(11, advancedChannel.getTimeFormat());
                    ps.setString(12, advancedChannel.getTimeZone());
                    ps.setString(13, advancedChannel.getDateRegex());
                    ps.setString(14, advancedChannel.getDateFormat());
                    ps.setString(15, advancedChannel.getOutputTimeFormat());
                    ps.setString(16, advancedChannel.getOutputTimeZone());
                    ps.setString(17, toStoredEpgDuration(advancedChannel.getEntryDuration()));
                    ps.setString(18, advancedChannel.getChannelNameRegex());
                    ps.setString(19, advancedChannel.getChannelNamePriority().getDatabaseValue());
                    ps.setString(20, advancedChannel.getOutputTitleFormat());
                    ps.setString(21, advancedChannel.getOutputDescriptionFormat());
                    ps.setString(22, advancedChannel.getNextEventFormat());
                    ps.setString(23, advancedChannel.getTeamDelimiter());
                    ps.setString(24, advancedChannel.getNextEventDescriptionFormat());
                    ps.setString(25, advancedChannel.getAfterEventFormat());
                    ps.setString(26, advancedChannel.getSportsId());
                    ps.setString(27, advancedChannel.getSportsIds());
                    ps.setString(28, advancedChannel.getLeagueIds());
                    ps.setString(29, advancedChannel.getNoEventFormat());
                    ps.setBoolean(30, advancedChannel.isSimpleRegexDummy());
                    ps.setBoolean(31, advancedChannel.isUseAmericanLogo());
                    ps.setBoolean(32, advancedChannel.isUseFuzzyMatching());
                    ps.setBoolean(33, advancedChannel.isMatchByDisplayName());
                    ps.setBoolean(34, advancedChannel.isMatchByName());
                    ps.setBoolean(35, advancedChannel.isMatchByAbbreviation());
                    ps.setBoolean(36, advancedChannel.isMatchByLocation());
                    ps.setInt(37, advancedChannel.getLastAEDNumber());
                    ps.setBoolean(38, advancedChannel.isRegexFallback());
                    ps.setString(39, advancedChannel.getFallBackId());
                    ps.setLong(40, advancedChannel.getSettingsUpdated());
                    ps.setInt(41, advancedChannel.getHoursBack());
                    ps.setInt(42, advancedChannel.getAfterEvent());
                    ps.setInt(43, advancedChannel.getHoursAhead());
                    ps.setInt(44, advancedChannel.getStoredBossEventWindowMinutes());
                    ps.setBoolean(45, advancedChannel.isNormalizeOutput());
                    ps.setInt(46, advancedChannel.getSigningOffCutoffHour());
                }
                default -> {
                }
            }
            ps.setString(47, chan.getOutputId());
            ps.executeUpdate();
            aedOutputIds.definitionSaved(chan);

            if (chan instanceof EpgAdvancedDummyChannel advanced) {
                updateHoursBackExplicit(conn, advanced);
            }
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    private void updateHoursBackExplicit(Connection conn, EpgAdvancedDummyChannel channel) {
        final String STATEMENT = "UPDATE EPGCHANNELS SET hoursBackExplicit = ? WHERE epgid = ?";
        try (PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setBoolean(1, channel.isHoursBackExplicit());
            ps.setString(2, channel.getOutputId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    public void removeEpgChannel(EpgChannel epgChan) {
        synchronized (aedOutputIds) {
            removeEpgChannelWithOutputIds(epgChan);
        }
    }

    private void removeEpgChannelWithOutputIds(EpgChannel epgChan) {
        final String STATEMENT = "DELETE FROM EPGCHANNELS WHERE epgid = ?";

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
            ps.setString(1, epgChan.getOutputId());
            ps.executeUpdate();
            aedOutputIds.definitionRemoved(epgChan.getOutputId());
        } catch (SQLException ex) {
            errorHandler(ex);
        }
    }

    /**
     * Returns a single EPG channel using its id as the lookup.<br>
     * <br>
     * The EpgChannel object returned will be an EpgRealChannel, an
     * EpgDummyChannel or an EpgAdvancedDummyChannel depending on the data in the table
     *
     * @param chanId EpgChannel id
     * @return EpgChannel object
     */
    public EpgChannel getEpgChannelFromOutputId(String chanId) {
        final String STATEMENT = "SELECT * FROM EPGCHANNELS WHERE epgid = ?";

        try (Connection conn = getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(STATEMENT)) {
                ps.setString(1, chanId);

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return getEpgChannel(rs);
                    }
                }
            }
        } catch (SQLException ex) {
            handleStrictReadFailure(ex);
        }

        return null;
    }

    /**
     * Convert a ResultSet into an EpgChannel object.
     *
     * @param rs ResultSet containing the data for the EpgChannel
     * @return The EpgChannel either EpgRealChannel, EpgDummyChannel or EpgAdvancedDummyChannel
     * @throws java.sql.SQLException
     */
    private EpgChannel getEpgChannel(ResultSet rs) throws SQLException {
        int epgIdColumn = rs.findColumn("epgid");
        int orgEpgIdColumn = rs.findColumn("orgepgid");
        int sourceIdColumn = rs.findColumn("sourceid");
        int epgNamesColumn = rs.findColumn("epgnames");
        int epgLogoColumn = rs.findColumn("epglogo");
        int epgLastSyncColumn = rs.findColumn("lastsync");
        int epgTitleColumn = rs.findColumn("title");
        int epgDescColumn = rs.findColumn("description");
        int epgCategoryColumn = rs.findColumn("category");
        int epgDurationColumn = rs.findColumn("duration");
        int epgOffsetColumn = rs.findColumn("offsetamount");

        int titleregexColumn = rs.findColumn("titleregex");
        int timeregexColumn = rs.findColumn("timeregex");
        int timeformatColumn = rs.findColumn("timeformat");
        int timezoneColumn = rs.findColumn("inputtimezone");
        int dateregexColumn = rs.findColumn("dateregex");
        int dateformatColumn = rs.findColumn("dateformat");
        int outputTimeFormatColumn = rs.findColumn("outputtimeformat");
        int outputTimeZoneColumn = rs.findColumn("outputtimezone");
        int entryDurationColumn = rs.findColumn("entryduration");
        int channelNameRegexColumn = rs.findColumn("channelnameregex");
        int channelNamePriorityColumn = rs.findColumn("channelnamepriority");
        int outputTitleFormatColumn = rs.findColumn("outputtitleformat");
        int outputDescFormatColumn = rs.findColumn("outputdescformat");
        int nextEventFormatColumn = rs.findColumn("nexteventformat");
        int teamDelimiterColumn = rs.findColumn("teamdelimiter");
        int nextEventDescFormatColumn = rs.findColumn("nexteventdescformat");
        int afterEventFormatColumn = rs.findColumn("aftereventformat");
        int sportsIdColumn = rs.findColumn("sportsid");
        int sportsIdsColumn = rs.findColumn("sportsids");
        int leagueIdColumn = rs.findColumn("leagueid");
        int noEventFormatColumn = rs.findColumn("noeventformat");
        int simpleRegexDummyColumn = rs.findColumn("simpleRegexDummy");
        int useAmericanLogoColumn = rs.findColumn("useAmericanLogo");
        int useFuzzyMatchingColumn = rs.findColumn("useFuzzyMatching");
        int matchByDisplayNameColumn = rs.findColumn("matchByDisplayName");
        int matchByNameColumn = rs.findColumn("matchByName");
        int matchByAbbreviationColumn = rs.findColumn("matchByAbbreviation");
        int matchByLocationColumn = rs.findColumn("matchByLocation");
        int lastAEDNumberColumn = rs.findColumn("lastAEDNumber");
        int regexFallbackColumn = rs.findColumn("regexFallback");
        int lastUpdatedColumn = rs.findColumn("lastUpdated");
        int fallbackIdColun = rs.findColumn("fallbackId");
        int hoursBackColumn = rs.findColumn("hoursBack");
        int hoursBackExplicitColumn = rs.findColumn("hoursBackExplicit");
        int afterEventColumn = rs.findColumn("afterEvent");
        int hoursAheadColumn = rs.findColumn("hoursAhead");
        int bossEventWindowMinutesColumn = rs.findColumn("bossEventWindowMinutes");
        int normalizeOutputColumn = rs.findColumn("normalizeOutput");
        int signingOffCutoffHourColumn = rs.findColumn("signingOffCutoffHour");

        String[] namesSet = rs.getString(epgNamesColumn).split(":");
        ArrayList<String> names = new ArrayList<>();
        Collections.addAll(names, namesSet);

        if (!isBlank(rs.getString(epgLastSyncColumn))) {
            EpgRealChannel chan = new EpgRealChannel();
            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setLastSync(rs.getString(epgLastSyncColumn));
            chan.setOffset(rs.getDouble(epgOffsetColumn));
            return chan;
        } else if (isDummyChannelRow(rs, titleregexColumn, sportsIdColumn, sportsIdsColumn, leagueIdColumn)) {
            EpgDummyChannel chan = new EpgDummyChannel();
            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setTitle(rs.getString(epgTitleColumn));
            chan.setDescription(rs.getString(epgDescColumn));
            chan.setCategory(rs.getString(epgCategoryColumn));
            chan.setDuration(parseStoredEpgDuration(rs.getString(epgDurationColumn), EpgDuration.MIN60));
            return chan;
        } else {
            EpgAdvancedDummyChannel chan = new EpgAdvancedDummyChannel();

            chan.setOriginalId(rs.getString(orgEpgIdColumn));
            chan.setSourceId(rs.getInt(sourceIdColumn));
            chan.setId(rs.getString(epgIdColumn));
            chan.setNames(names);
            chan.setLogo(rs.getString(epgLogoColumn));
            chan.setTitleRegex(rs.getString(titleregexColumn));
            chan.setTimeRegex(rs.getString(timeregexColumn));
            chan.setTimeFormat(rs.getString(timeformatColumn));
            chan.setTimeZone(rs.getString(timezoneColumn));
            chan.setCategory(rs.getString(epgCategoryColumn));
            chan.setDuration(parseStoredAdvancedEpgDuration(rs.getString(epgDurationColumn)));
            chan.setDateRegex(rs.getString(dateregexColumn));
            chan.setDateFormat(rs.getString(dateformatColumn));
            chan.setOutputTimeFormat(rs.getString(outputTimeFormatColumn));
            chan.setOutputTimeZone(rs.getString(outputTimeZoneColumn));
            chan.setEntryDuration(parseStoredAdvancedEpgDuration(rs.getString(entryDurationColumn)));
            chan.setChannelNameRegex(rs.getString(channelNameRegexColumn));
            chan.setChannelNamePriorityFromStorage(AedChannelNamePriority.fromDatabaseValue(rs.getString(channelNamePriorityColumn)));
            chan.setOutputTitleFormat(rs.getString(outputTitleFormatColumn));
            chan.setOutputDescriptionFormat(rs.getString(outputDescFormatColumn));
            chan.setNextEventFormat(rs.getString(nextEventFormatColumn));
            chan.setTeamDelimiter(rs.getString(teamDelimiterColumn));
            chan.setNextEventDescriptionFormat(rs.getString(nextEventDescFormatColumn));
            chan.setAfterEventFormat(rs.getString(afterEventFormatColumn));
            chan.setSportsIds(rs.getString(sportsIdsColumn));
            if (chan.getSportsIds() == null || chan.getSportsIds().isEmpty()) {
                chan.setSportsId(rs.getString(sportsIdColumn));
            }
            chan.setLeagueIds(rs.getString(leagueIdColumn));
            chan.setNoEventFormat(rs.getString(noEventFormatColumn));
            chan.setSimpleRegexDummy(rs.getBoolean(simpleRegexDummyColumn));
            chan.setUseAmericanLogo(rs.getBoolean(useAmericanLogoColumn));
            chan.migrateLegacySimpleRegexDummyIfNeeded();
            chan.setUseFuzzyMatching(rs.getBoolean(useFuzzyMatchingColumn));
            chan.setMatchByDisplayName(rs.getBoolean(matchByDisplayNameColumn));
            chan.setMatchByName(rs.getBoolean(matchByNameColumn));
            chan.setMatchByAbbreviation(rs.getBoolean(matchByAbbreviationColumn));
            chan.setMatchByLocation(rs.getBoolean(matchByLocationColumn));
            chan.setLastAEDNumber(rs.getInt(lastAEDNumberColumn));
            chan.setRegexFallback(rs.getBoolean(regexFallbackColumn));
            chan.setSettingsUpdated(rs.getLong(lastUpdatedColumn));
            chan.setFallBackId(rs.getString(fallbackIdColun));
            chan.setHoursAhead(rs.getInt(hoursAheadColumn));
            if (chan.getHoursAhead() == -1) {
                chan.setHoursAhead(720);
            }
            int storedHoursBack = rs.getInt(hoursBackColumn);
            boolean hoursBackWasNull = rs.wasNull();
            boolean hoursBackExplicit = rs.getBoolean(hoursBackExplicitColumn);
            if (rs.wasNull()) {
                hoursBackExplicit = !hoursBackWasNull && storedHoursBack > 0;
            }
            chan.setHoursBack(storedHoursBack == -1 ? 18 : storedHoursBack);
            chan.setHoursBackExplicit(hoursBackExplicit);
            chan.setAfterEvent(rs.getInt(afterEventColumn));
            if (chan.getAfterEvent() == -1) {
                chan.setAfterEvent(18);
            }
            chan.setBossEventWindowMinutes(rs.getInt(bossEventWindowMinutesColumn));
            chan.setNormalizeOutput(rs.getBoolean(normalizeOutputColumn));
            chan.setSigningOffCutoffHour(rs.getInt(signingOffCutoffHourColumn));
            chan.setSettingsUpdated(rs.getLong(lastUpdatedColumn));
            chan.updateToNewVersion();

            return chan;
        }
    }

    private boolean isDummyChannelRow(ResultSet resultSet, int titleRegexColumn, int sportsIdColumn,
            int sportsIdsColumn, int leagueIdColumn) throws SQLException {
        return isBlank(resultSet.getString(titleRegexColumn)) && isBlank(resultSet.getString(sportsIdColumn))
                && isBlank(resultSet.getString(sportsIdsColumn)) && isBlank(resultSet.getString(leagueIdColumn));
    }

    private EpgDuration parseStoredEpgDuration(String value, EpgDuration defaultValue) {
        if (isBlank(value)) {
            return defaultValue;
        }

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return defaultValue;
        }
    }

    private EpgDuration parseStoredAdvancedEpgDuration(String value) {
        if (isBlank(value)) {
            return null;
        }

        try {
            return EpgDuration.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private String toStoredEpgDuration(EpgDuration duration) {
        return duration == null ? null : duration.toString();
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public boolean hasEpgidKey(String epgidKey) {
        int count = 0;
        String queryBuilder = "SELECT Count(epgid) FROM EPGCHANNELS WHERE epgid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, epgidKey);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return count > 0;
    }

    public Set<String> getExistingEpgidKeys(Collection<String> epgidKeys) {
        if (epgidKeys == null || epgidKeys.isEmpty()) {
            return Set.of();
        }

        List<String> keys = epgidKeys.stream()
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (keys.isEmpty()) {
            return Set.of();
        }

        final String sql = "SELECT epgid FROM EPGCHANNELS WHERE epgid IN (" + getBossIdPlaceholders(keys.size()) + ")";
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            setBossIdParameters(statement, keys);
            try (ResultSet resultSet = statement.executeQuery()) {
                LinkedHashSet<String> result = new LinkedHashSet<>();
                while (resultSet.next()) {
                    result.add(resultSet.getString(1));
                }
                return result;
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return Set.of();
    }

    public void createPrefixTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS prefixes (prefixid INT NOT NULL AUTO_INCREMENT,prefix VARCHAR,PRIMARY KEY (prefixid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    /**
     * Adds a new prefix to the database.
     *
     * This method marks the GUI backup as dirty, creates a new prefix in the
     * PREFIXES table,
     * and retrieves the ID of the newly created prefix.
     *
     * @param prefix the prefix to add
     * @return the newly created Prefix object with its ID, or null if creation
     *         failed
     */
    public Prefix addNewPrefix(String prefix) {
        markGuiBackupDirty("prefix added");
        String queryBuilder = "INSERT INTO PREFIXES (prefix) VALUES (?)";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, prefix);
                preparedStatement.executeUpdate();
                Statement statement = connection.createStatement();
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        return new Prefix(rs.getInt(1), prefix);
                    }
                }
            }

        } catch (SQLException e) {
            errorHandler(e);
        }
        return null;
    }

    private boolean doesPrefixExist(Prefix prefix) {
        int count = 0;
        String queryBuilder = "SELECT Count(prefixid) FROM PREFIXES WHERE prefixid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, prefix.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return (count > 0);
    }

    public void removePrefix(Prefix prefix) {
        if (doesPrefixExist(prefix)) {
            markGuiBackupDirty("prefix removed");
            String queryBuilder = "DELETE FROM PREFIXES WHERE prefixid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, prefix.getId());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updatePrefix(Prefix prefix) {
        markGuiBackupDirty("prefix updated");
        String queryBuilder = "UPDATE PREFIXES SET prefix = ? WHERE prefixid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, prefix.getPrefix());
            preparedStatement.setInt(2, prefix.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Prefix> getAutoRemovePrefixes() {
        ArrayList<Prefix> prefixes = new ArrayList<>();
        String queryBuilder = "SELECT * FROM PREFIXES;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet == null) return prefixes;
                // Look up the column indexes once before iterating the rows.
                int prefixIdColumn = resultSet.findColumn("prefixid");
                int prefixColumn = resultSet.findColumn("prefix");
                while (resultSet.next())
                    prefixes.add(new Prefix(resultSet.getInt(prefixIdColumn), resultSet.getString(prefixColumn)));
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return prefixes;
    }

    public void createLayoutsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTS (" + "layoutid INT NOT NULL UNIQUE," + "name VARCHAR,"
                    + "cloudsyncenabled BOOLEAN," + "uploadrawepg BOOLEAN," + "uploadzippedepg BOOLEAN,"
                    + "m3ufilename VARCHAR," + "epgfilename VARCHAR," + "outputdirectory VARCHAR,"
                    + "useoutputdirectory BOOLEAN," + "cloudfolder VARCHAR," + "m3ulink VARCHAR,"
                    + "tinyurlm3ulink VARCHAR," + "epglink VARCHAR," + "tinyurlepglink VARCHAR," + "epggzlink VARCHAR,"
                    + "tinyurlepggzlink VARCHAR," + "usechannelnumbers BOOLEAN," + "enabled BOOLEAN,"
                    + "projectorder INT," + "users VARCHAR," + "outputlayoutepg BOOLEAN,"
                    + "startingchannelnumber INT," + "newsourcecategories VARCHAR," + "m3uenabled BOOLEAN,"
                    + "xcenabled BOOLEAN," + "daystokeep INT," + "epgoverride BOOLEAN," + "m3uoutputtags VARCHAR,"
                    + "prefergzippedepginm3u BOOLEAN DEFAULT false," + "title VARCHAR," + "description VARCHAR,"
                    + "to_remove VARCHAR," + "cleanupemptygroupsonsync BOOLEAN DEFAULT false," + "lastoutputattemptat BIGINT DEFAULT 0,"
                    + "lastoutputsuccessat BIGINT DEFAULT 0," + "lastoutputstatus VARCHAR DEFAULT 'never',"
                    + "lastoutputtypes VARCHAR DEFAULT '',"
                    + "lastoutputerror VARCHAR DEFAULT ''," + "PRIMARY KEY (layoutid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean doesLayoutExist(Layout layout) {
        int count = 0;
        String queryBuilder = "SELECT Count(layoutid) FROM LAYOUTS WHERE layoutid = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) count = resultSet.getInt(1);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return (count > 0);
    }

    public void addNewLayout(Layout layout) {
        markGuiBackupDirty("layout added");
        String queryBuilder = "INSERT INTO LAYOUTS (layoutid, name, cloudsyncenabled, uploadrawepg, uploadzippedepg, m3ufilename, epgfilename, cloudfolder, m3ulink, tinyurlm3ulink, epglink, tinyurlepglink, epggzlink, tinyurlepggzlink, enabled, projectorder, outputdirectory, useoutputdirectory, users, outputlayoutepg, startingchannelnumber, newsourcecategories, m3uoutputtags, prefergzippedepginm3u, m3uenabled, xcenabled, daystokeep, epgoverride, title, description, to_remove, cleanupemptygroupsonsync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, layout.getLayoutId());
            preparedStatement.setString(2, layout.getName());
            preparedStatement.setBoolean(3, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(4, layout.isUploadRawEPG());
            preparedStatement.setBoolean(5, layout.isUploadZippedEPG());
            preparedStatement.setString(6, layout.getM3uFileName());
            preparedStatement.setString(7, layout.getEpgFileName());
            preparedStatement.setString(8, layout.getCloudFolder());
            preparedStatement.setString(9, layout.getM3ULink());
            preparedStatement.setString(10, layout.getTinyURLM3ULink());
            preparedStatement.setString(11, layout.getEPGLink());
            preparedStatement.setString(12, layout.getTinyURLEPGLink());
            preparedStatement.setString(13, layout.getEPGGZLink());
            preparedStatement.setString(14, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(15, layout.isEnabled());
            preparedStatement.setInt(16, layout.getOrder());
            preparedStatement.setString(17, layout.getOutputDirectory());
            preparedStatement.setBoolean(18, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(19, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(20, layout.isOutputLayoutEpg());
            preparedStatement.setInt(21, layout.getStartingChannelNumber());
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(23, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(24, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(25, layout.isM3UEnabled());
            preparedStatement.setBoolean(26, layout.isXCEnabled());
            preparedStatement.setInt(27, layout.getDaysToKeep());
            preparedStatement.setBoolean(28, layout.isEpgOverride());
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(31, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(32, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.executeUpdate();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public void removeLayout(Layout layout) {
        if (doesLayoutExist(layout)) {
            markGuiBackupDirty("layout removed");
            String queryBuilder = "DROP TABLE IF EXISTS LAYOUTCHANNELS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DROP TABLE IF EXISTS LAYOUTGROUPS" + layout.getLayoutId();
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
            } catch (SQLException e) {
                errorHandler(e);
            }
            queryBuilder = "DELETE FROM LAYOUTS WHERE layoutid = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, layout.getLayoutId());
                preparedStatement.executeUpdate();
                invalidateLayoutSourceIds();
                xcPasswords.reconcile();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updateLayout(Layout layout) {
        // Re-run the update inside an XC mutation when none is active yet.
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateLayout(layout);
                return null;
            });
            return;
        }
        markGuiBackupDirty("layout updated");
        String queryBuilder = "UPDATE LAYOUTS SET name = ?, cloudsyncenabled = ?, uploadrawepg = ?, uploadzippedepg = ?, m3ufilename = ?, epgfilename = ?, cloudfolder = ?, m3ulink = ?, tinyurlm3ulink = ?, epglink = ?, tinyurlepglink = ?, epggzlink = ?, tinyurlepggzlink = ?, enabled = ?, projectorder = ?, outputdirectory = ?, useoutputdirectory = ?, users = ?, outputlayoutepg = ?, startingchannelnumber = ?, newsourcecategories = ?, m3uoutputtags = ?, prefergzippedepginm3u = ?, m3uenabled = ?, xcenabled = ?, daystokeep = ?, epgoverride = ?, title = ?, description = ?, to_remove = ?, cleanupemptygroupsonsync = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, layout.getName());
            preparedStatement.setBoolean(2, layout.isCloudSyncEnabled());
            preparedStatement.setBoolean(3, layout.isUploadRawEPG());
            preparedStatement.setBoolean(4, layout.isUploadZippedEPG());
            preparedStatement.setString(5, layout.getM3uFileName());
            preparedStatement.setString(6, layout.getEpgFileName());
            preparedStatement.setString(7, layout.getCloudFolder());
            preparedStatement.setString(8, layout.getM3ULink());
            preparedStatement.setString(9, layout.getTinyURLM3ULink());
            preparedStatement.setString(10, layout.getEPGLink());
            preparedStatement.setString(11, layout.getTinyURLEPGLink());
            preparedStatement.setString(12, layout.getEPGGZLink());
            preparedStatement.setString(13, layout.getTinyURLEPGGZLink());
            preparedStatement.setBoolean(14, layout.isEnabled());
            preparedStatement.setInt(15, layout.getOrder());
            preparedStatement.setString(16, layout.getOutputDirectory());
            preparedStatement.setBoolean(17, layout.isUseCustomOutputDirectory());
            preparedStatement.setString(18, mapper.writer().writeValueAsString(layout.getEnabledUsersArray()));
            preparedStatement.setBoolean(19, layout.isOutputLayoutEpg());
            preparedStatement.setInt(20, layout.getStartingChannelNumber());
            preparedStatement.setString(21, mapper.writer().writeValueAsString(layout.getNewSourceCategories()));
            preparedStatement.setString(22, mapper.writer().writeValueAsString(layout.getM3uOutputTags()));
            preparedStatement.setBoolean(23, layout.isPreferGzippedEpgInM3u());
            preparedStatement.setBoolean(24, layout.isM3UEnabled());
            preparedStatement.setBoolean(25, layout.isXCEnabled());
            preparedStatement.setInt(26, layout.getDaysToKeep());
            preparedStatement.setBoolean(27, layout.isEpgOverride());
            preparedStatement.setString(28, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TITLE)));
            preparedStatement.setString(29, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.DESCRIPTION)));
            preparedStatement.setString(30, IPTVBoss.getEpgManger().getStringEpgComponents(layout.getComponents(EpgSections.TO_REMOVE)));
            preparedStatement.setBoolean(31, layout.isCleanupEmptyGroupsOnSync());
            preparedStatement.setInt(32, layout.getLayoutId());
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public void updateLayoutOutputStatus(Layout layout) {
        markGuiBackupDirty("layout output status updated");
        String queryBuilder = "UPDATE LAYOUTS SET lastoutputattemptat = ?, lastoutputsuccessat = ?, lastoutputstatus = ?, lastoutputtypes = ?, lastoutputerror = ? WHERE layoutid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setLong(1, layout.getLastOutputAttemptAt());
            preparedStatement.setLong(2, layout.getLastOutputSuccessAt());
            preparedStatement.setString(3, layout.getLastOutputStatus());
            preparedStatement.setString(4, layout.getLastOutputTypes());
            preparedStatement.setString(5, layout.getLastOutputError());
            preparedStatement.setInt(6, layout.getLayoutId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void loadLayouts() {
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");
            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");
            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");
            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");
            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");
            int daysToKeepCol = resultSet.findColumn("daystokeep");
            int epgOverrideColumn = resultSet.findColumn("epgoverride");
            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);
                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);
                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);
                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);
                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                ArrayList<EpgComponent> title = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = IPTVBoss.getEpgManger().stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename, cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink,
                        enabled, order, outputDirec, useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                readLayoutOutputMetadata(layout, resultSet);

                IPTVBoss.getLayoutManager().addLayout(layout);
                layout.loadChannels();
                layout.loadGroups();
            }
        } catch (SQLException | JsonProcessingException e) {
            errorHandler(e);
        }
    }

    public ArrayList<Layout> getLayouts() {
        ArrayList<Layout> layouts = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTS ;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int layoutIdCol = resultSet.findColumn("layoutid");
            int projectName = resultSet.findColumn("name");
            int syncEnabled = resultSet.findColumn("cloudsyncenabled");
            int rawEpg = resultSet.findColumn("uploadrawepg");
            int zippedEpg = resultSet.findColumn("uploadzippedepg");
            int m3u = resultSet.findColumn("m3ufilename");
            int epg = resultSet.findColumn("epgfilename");
            int cloud = resultSet.findColumn("cloudfolder");
            int mLink = resultSet.findColumn("m3ulink");
            int tmLink = resultSet.findColumn("tinyurlm3ulink");
            int eLink = resultSet.findColumn("epglink");
            int teLink = resultSet.findColumn("tinyurlepglink");
            int egzLink = resultSet.findColumn("epggzlink");
            int tegzLink = resultSet.findColumn("tinyurlepggzlink");
            int enabledNum = resultSet.findColumn("enabled");
            int orderNum = resultSet.findColumn("projectorder");
            int outputDirecNum = resultSet.findColumn("outputdirectory");
            int usersNum = resultSet.findColumn("users");
            int outputEpgNum = resultSet.findColumn("outputlayoutepg");
            int channelNumCol = resultSet.findColumn("startingchannelnumber");
            int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
            int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
            int m3uEnabledCol = resultSet.findColumn("m3uenabled");
            int xcEnabledCol = resultSet.findColumn("xcenabled");
            int daysToKeepCol = resultSet.findColumn("daystokeep");
            int epgOverrideColumn = resultSet.findColumn("epgoverride");
            int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
            int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
            int titleColumn = resultSet.findColumn("title");
            int descriptionColumn = resultSet.findColumn("description");
            int to_removeColumn = resultSet.findColumn("to_remove");
            int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

            while (resultSet.next()) {
                int layoutId = resultSet.getInt(layoutIdCol);
                String name = resultSet.getString(projectName);
                boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                String m3uFilename = resultSet.getString(m3u);
                String epgFilename = resultSet.getString(epg);
                String cloudFolder = resultSet.getString(cloud);
                String m3uLink = resultSet.getString(mLink);
                String tinyM3uLink = resultSet.getString(tmLink);
                String epgLink = resultSet.getString(eLink);
                String tinyEpgLink = resultSet.getString(teLink);
                String epgGZLink = resultSet.getString(egzLink);
                String tinyEpgGZLink = resultSet.getString(tegzLink);
                boolean enabled = resultSet.getBoolean(enabledNum);
                int order = resultSet.getInt(orderNum);
                String outputDirec = resultSet.getString(outputDirecNum);
                String users = resultSet.getString(usersNum);
                ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                int channelNum = resultSet.getInt(channelNumCol);
                if (outputDirec == null || outputDirec.isEmpty()) {
                    outputDirec = IPTVBoss.getMainFolder() + "output";
                }
                String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                int daysToKeep = resultSet.getInt(daysToKeepCol);
                boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                ArrayList<EpgComponent> title = Utils.stringToEpgComponents(resultSet.getString(titleColumn));
                ArrayList<EpgComponent> description = Utils.stringToEpgComponents(resultSet.getString(descriptionColumn));
                ArrayList<EpgComponent> toRemove = Utils.stringToEpgComponents(resultSet.getString(to_removeColumn));

                Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                        cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec,
                        useoutputDirec, usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled,
                        xcEnabled, daysToKeep, epgOverride, title, description, toRemove);
                layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                readLayoutOutputMetadata(layout, resultSet);

                layouts.add(layout);
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return layouts;
    }

    public Layout getLayout(int id) {
        String queryBuilder = "SELECT * FROM LAYOUTS WHERE layoutid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, id);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int layoutIdCol = resultSet.findColumn("layoutid");
                int projectName = resultSet.findColumn("name");
                int syncEnabled = resultSet.findColumn("cloudsyncenabled");
                int rawEpg = resultSet.findColumn("uploadrawepg");
                int zippedEpg = resultSet.findColumn("uploadzippedepg");
                int m3u = resultSet.findColumn("m3ufilename");
                int epg = resultSet.findColumn("epgfilename");
                int cloud = resultSet.findColumn("cloudfolder");
                int mLink = resultSet.findColumn("m3ulink");
                int tmLink = resultSet.findColumn("tinyurlm3ulink");
                int eLink = resultSet.findColumn("epglink");
                int teLink = resultSet.findColumn("tinyurlepglink");
                int egzLink = resultSet.findColumn("epggzlink");
                int tegzLink = resultSet.findColumn("tinyurlepggzlink");
                int enabledNum = resultSet.findColumn("enabled");
                int orderNum = resultSet.findColumn("projectorder");
                int outputDirecNum = resultSet.findColumn("outputdirectory");
                int usersNum = resultSet.findColumn("users");
                int outputEpgNum = resultSet.findColumn("outputlayoutepg");
                int channelNumCol = resultSet.findColumn("startingchannelnumber");
                int newSourceCategoriesNum = resultSet.findColumn("newsourcecategories");
                int useOutputDirecNum = resultSet.findColumn("useoutputdirectory");
                int m3uEnabledCol = resultSet.findColumn("m3uenabled");
                int xcEnabledCol = resultSet.findColumn("xcenabled");
                int daysToKeepCol = resultSet.findColumn("daystokeep");
                int epgOverrideColumn = resultSet.findColumn("epgoverride");
                int m3uOutputTagsColumn = resultSet.findColumn("m3uoutputtags");
                int preferGzippedEpgInM3uColumn = resultSet.findColumn("prefergzippedepginm3u");
                int titleColumn = resultSet.findColumn("title");
                int descriptionColumn = resultSet.findColumn("description");
                int to_removeColumn = resultSet.findColumn("to_remove");
                int cleanupEmptyGroupsOnSyncColumn = resultSet.findColumn("cleanupemptygroupsonsync");

                if (resultSet.next()) {
                    int layoutId = resultSet.getInt(layoutIdCol);
                    String name = resultSet.getString(projectName);
                    boolean cloudSyncEnabled = resultSet.getBoolean(syncEnabled);
                    boolean rawEpgEnabled = resultSet.getBoolean(rawEpg);
                    boolean zippedEpgEnabled = resultSet.getBoolean(zippedEpg);
                    String m3uFilename = resultSet.getString(m3u);
                    String epgFilename = resultSet.getString(epg);
                    String cloudFolder = resultSet.getString(cloud);
                    String m3uLink = resultSet.getString(mLink);
                    String tinyM3uLink = resultSet.getString(tmLink);
                    String epgLink = resultSet.getString(eLink);
                    String tinyEpgLink = resultSet.getString(teLink);
                    String epgGZLink = resultSet.getString(egzLink);
                    String tinyEpgGZLink = resultSet.getString(tegzLink);
                    boolean enabled = resultSet.getBoolean(enabledNum);
                    int order = resultSet.getInt(orderNum);
                    String outputDirec = resultSet.getString(outputDirecNum);
                    String users = resultSet.getString(usersNum);
                    ArrayList<Integer> usersArray = mapper.readValue(users, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean outputEpg = resultSet.getBoolean(outputEpgNum);
                    int channelNum = resultSet.getInt(channelNumCol);

                    if (outputDirec == null || outputDirec.isEmpty()) {
                        outputDirec = IPTVBoss.getMainFolder() + "output";
                    }

                    String newSourceCategories = resultSet.getString(newSourceCategoriesNum);
                    ArrayList<Integer> sourceIds = mapper.readValue(newSourceCategories, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Integer.class));
                    boolean useoutputDirec = resultSet.getBoolean(useOutputDirecNum);
                    boolean m3uEnabled = resultSet.getBoolean(m3uEnabledCol);
                    boolean xcEnabled = resultSet.getBoolean(xcEnabledCol);
                    int daysToKeep = resultSet.getInt(daysToKeepCol);
                    boolean epgOverride = resultSet.getBoolean(epgOverrideColumn);
                    ArrayList<M3uOutputTag> m3uOutputTags = readM3uOutputTags(resultSet.getString(m3uOutputTagsColumn));
                    boolean preferGzippedEpgInM3u = resultSet.getBoolean(preferGzippedEpgInM3uColumn);

                    ArrayList<EpgComponent> title = stringToEpgComponents(resultSet.getString(titleColumn));
                    ArrayList<EpgComponent> description = stringToEpgComponents(resultSet.getString(descriptionColumn));
                    ArrayList<EpgComponent> toRemove = stringToEpgComponents(resultSet.getString(to_removeColumn));

                    Layout layout = new Layout(layoutId, name, cloudSyncEnabled, rawEpgEnabled, zippedEpgEnabled, m3uFilename, epgFilename,
                            cloudFolder, m3uLink, tinyM3uLink, epgLink, tinyEpgLink, epgGZLink, tinyEpgGZLink, enabled, order, outputDirec, useoutputDirec,
                            usersArray, outputEpg, channelNum, sourceIds, m3uOutputTags, preferGzippedEpgInM3u, m3uEnabled, xcEnabled, daysToKeep,
                            epgOverride, title, description, toRemove);
                    layout.setCleanupEmptyGroupsOnSync(resultSet.getBoolean(cleanupEmptyGroupsOnSyncColumn));
                    readLayoutOutputMetadata(layout, resultSet);
                    return layout;
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    public ArrayList<EpgComponent> stringToEpgComponents(String string) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (string != null && !string.isEmpty()) {
            String[] comps = string.split(":");
            for (String component : comps) {
                EpgComponent comp = EpgComponent.valueOf(component.toUpperCase());
                components.add(comp);
            }
        }
        return components;
    }

    private ArrayList<M3uOutputTag> readM3uOutputTags(String value) throws JsonProcessingException {
        if (value == null || value.isEmpty()) {
            return new ArrayList<>();
        }
        return mapper.readValue(value, mapper.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
    }

    private void readLayoutOutputMetadata(Layout layout, ResultSet resultSet) throws SQLException {
        layout.setOutputMetadata(
                resultSet.getLong("lastoutputattemptat"),
                resultSet.getLong("lastoutputsuccessat"),
                resultSet.getString("lastoutputstatus"),
                resultSet.getString("lastoutputtypes"),
                resultSet.getString("lastoutputerror")
        );
    }

    public void createLayoutChannelsTable(Layout layout) {
        try (Connection connection = getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);

            String table = "CREATE TABLE IF NOT EXISTS LAYOUTCHANNELS" + layout.getLayoutId() + "(" +
                    "channelid INT NOT NULL UNIQUE," +
                    "sourceid INT," +
                    "channelorder INT," +
                    "groupid INT," +
                    "channelkey VARCHAR," +
                    "enabled BOOLEAN," +
                    "customchannelnumber INT," +
                    "categoryid VARCHAR," +
                    "categorytype VARCHAR," +
                    "namemode VARCHAR DEFAULT 'NAMED_UNIVERSAL'," +
                    "customname VARCHAR," +
                    "ignorecustompresentation BOOLEAN DEFAULT FALSE," +
                    "PRIMARY KEY (channelid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    public void addNewLayoutChannel(LayoutChannel channel) {
        markGuiBackupDirty("layout channel added");
        String queryBuilder = "INSERT INTO LAYOUTCHANNELS" + channel.getLayoutId() + " (channelid , channelkey, sourceid, groupid, channelorder, enabled, customchannelnumber, categorytype, categoryid, namemode, customname, ignorecustompresentation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channel.getId());
            preparedStatement.setString(2, channel.getChannelKey());
            preparedStatement.setInt(3, channel.getSourceId());
            preparedStatement.setInt(4, channel.getGroupId());
            preparedStatement.setInt(5, channel.getOrder());
            preparedStatement.setBoolean(6, channel.isEnabled());
            preparedStatement.setInt(7, channel.getCustomChannelNumber());
            preparedStatement.setString(8, channel.getType().toString());
            preparedStatement.setString(9, channel.getCategoryId());
            preparedStatement.setString(10, channel.getNameMode().name());
            preparedStatement.setString(11, channel.getCustomName());
            preparedStatement.setBoolean(12, channel.isIgnoreCustomPresentation());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            if ("23505".equals(exception.getSQLState())) {
                throw new LayoutChannelIdConflictException(channel.getLayoutId(), channel.getId(), exception);
            }
            errorHandler(exception);
        }
    }

    public int findNextLayoutChannelId(int layoutId) {
        String queryBuilder = "SELECT MAX(channelid) FROM LAYOUTCHANNELS" + layoutId;
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            long maximum = 0L;
            if (resultSet.next()) {
                maximum = resultSet.getLong(1);
            }
            if (maximum >= Integer.MAX_VALUE) {
                throw new IllegalStateException("No available layout-channel ID remains for layout " + layoutId);
            }
            return (int) maximum + 1;
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not find a free layout-channel ID for layout " + layoutId, exception);
        }
    }

    public void updateLayoutChannel(LayoutChannel chan) {
        markGuiBackupDirty("layout channel updated");
        String queryBuilder = "UPDATE LAYOUTCHANNELS" + chan.getLayoutId() + " SET groupid = ?, channelorder = ?, enabled = ?, customchannelnumber = ?, categoryid = ?, namemode = ?, customname = ?, ignorecustompresentation = ? WHERE channelid = ?;";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, chan.getGroupId());
            preparedStatement.setInt(2, chan.getOrder());
            preparedStatement.setBoolean(3, chan.isEnabled());
            preparedStatement.setInt(4, chan.getCustomChannelNumber());
            preparedStatement.setString(5, chan.getCategoryId());
            preparedStatement.setString(6, chan.getNameMode().name());
            preparedStatement.setString(7, chan.getCustomName());
            preparedStatement.setBoolean(8, chan.isIgnoreCustomPresentation());
            preparedStatement.setInt(9, chan.getId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    public void removeLayoutChannel(LayoutChannel channel) {
        markGuiBackupDirty("layout channel removed");
        String queryBuilder = "DELETE FROM LAYOUTCHANNELS" + channel.getLayoutId() + " WHERE channelid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channel.getId());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    private void invalidateLayoutSourceIds() {
        // While an XC mutation is active, only record on this thread that layout sources changed
        if (isXcMutationActive()) {
            layoutSourceMutation.set(true);
        } else {
            layoutSourceIds.invalidate();
        }
    }

    public Set<Integer> getLayoutSourceIds(int layoutId) {
        if (closed) {
            throw new StrictReadException(new SQLException("Database connection pool is closed", "08003"));
        }
        return isXcMutationActive() ? readLayoutSourceIds(layoutId) : layoutSourceIds.get(layoutId);
    }

    Set<Integer> readLayoutSourceIds(int layoutId) {
        return readStrict(() -> {
            Map<Integer, Set<Integer>> groupsByLayout = new HashMap<>();
            for (Category.Type type : new Category.Type[]{Category.Type.LIVE, Category.Type.VOD, Category.Type.SERIES}) {
                for (LayoutGroup group : getLayoutGroups(layoutId, type)) {
                    if (!group.isEnabled()) {
                        continue;
                    }
                    LayoutGroup effective = group instanceof LinkedLayoutGroup linked
                            ? getLayoutGroup(linked.getLinkedLayoutId(), linked.getLinkedGroupId())
                            : group;
                    if (effective != null) {
                        groupsByLayout.computeIfAbsent(effective.getLayoutId(), ignored -> new HashSet<>())
                                .add(effective.getGroupId());
                    }
                }
            }

            Set<Integer> sources = new HashSet<>();
            for (Map.Entry<Integer, Set<Integer>> entry : groupsByLayout.entrySet()) {
                String placeholders = String.join(",", Collections.nCopies(entry.getValue().size(), "?"));
                String sql = "SELECT DISTINCT sourceid FROM LAYOUTCHANNELS" + entry.getKey()
                        + " WHERE enabled = TRUE AND groupid IN (" + placeholders + ")";
                try (Connection connection = getConnection();
                     PreparedStatement statement = connection.prepareStatement(sql)) {
                    int parameter = 1;
                    for (int groupId : entry.getValue()) {
                        statement.setInt(parameter++, groupId);
                    }
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next()) {
                            sources.add(rows.getInt(1));
                        }
                    }
                } catch (SQLException exception) {
                    throw new StrictReadException(exception);
                }
            }
            return Set.copyOf(sources);
        });
    }

    public ArrayList<Source> getLayoutSources(Layout layout) {
        ArrayList<Source> sources = new ArrayList<>();
        String queryBuilder = "SELECT DISTINCT Sourceid FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Source source = IPTVBoss.getSourceManager().getSource(resultSet.getInt(1));
                sources.add(source);
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return sources;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId();
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(Layout layout, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layout.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layout.getLayoutId()));
                }
            }
        } catch (SQLException exception) {
            errorHandler(exception);
        }
        return channels;
    }

    public ArrayList<LayoutChannel> getLayoutChannels(int layoutId, int gId) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, gId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    channels.add(readLayoutChannel(resultSet, layoutId));
                }
            }
        } catch (SQLException exception) {
            handleStrictReadFailure(exception);
        }
        return channels;
    }

    public LayoutChannel getLayoutChannel(String layoutid, int channelId) {
        String queryBuilder = "SELECT * FROM LAYOUTCHANNELS" + layoutid + " WHERE channelid = ?";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, channelId);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return readLayoutChannel(resultSet, Integer.parseInt(layoutid));
                }
            }
        } catch (SQLException exception) {
            return null;
        }
        return null;
    }

    private LayoutChannel readLayoutChannel(ResultSet resultSet, int layoutId) throws SQLException {
        int channelId = resultSet.getInt("channelid");
        String channelKey = resultSet.getString("channelkey");
        int sourceId = resultSet.getInt("sourceid");
        int groupId = resultSet.getInt("groupid");
        int channelOrder = resultSet.getInt("channelorder");
        boolean enabled = resultSet.getBoolean("enabled");
        int customChannelNumber = resultSet.getInt("customchannelnumber");
        String categoryId = resultSet.getString("categoryid");
        Category.Type type = Category.Type.valueOf(resultSet.getString("categorytype"));
        LayoutChannelNameMode nameMode = LayoutChannelNameMode.fromString(resultSet.getString("namemode"));
        String customName = resultSet.getString("customname");
        LayoutChannel channel = new LayoutChannel(channelId, layoutId, channelKey, sourceId, groupId, channelOrder, enabled, customChannelNumber, type, categoryId, nameMode, customName);
        channel.setIgnoreCustomPresentation(resultSet.getBoolean("ignorecustompresentation"));
        return channel;
    }

    public void createLayoutGroupsTable(Layout layout) {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS LAYOUTGROUPS" + layout.getLayoutId() + "(" +
                    "groupid INT NOT NULL UNIQUE," +
                    "name VARCHAR, " +
                    "grouporder INT," +
                    "enabled BOOLEAN," +
                    "categories VARCHAR," +
                    "categorytype VARCHAR," +
                    "autoepg BOOLEAN," +
                    "autoadvancedepg BOOLEAN," +
                    "epgid VARCHAR," +
                    "linkedlayoutid VARCHAR," +
                    "linkedgroupid VARCHAR," +
                    "sportsgroup BOOLEAN," +
                    "teams VARCHAR," +
                    "removeInactive BOOLEAN," +
                    "teamsFirst BOOLEAN," +
                    "sportssortpreset VARCHAR," +
                    "sportssortorder VARCHAR," +
                    "includeAway BOOLEAN," +
                    "onlytoday BOOLEAN," +
                    "sortbytime BOOLEAN," +
                    "onlytodayevents BOOLEAN," +
                    "endedeventslast BOOLEAN," +
                    "teamchannelsasevents BOOLEAN," +
                    "sportsnameprefix VARCHAR," +
                    "sportspadding INT," +
                    "sportslogoset VARCHAR," +
                    "sportslogotemplate VARCHAR," +
                    "overrideaedname BOOLEAN," +
                    "overrideaedlogo BOOLEAN," +
                    "sportsexclusionsenabled BOOLEAN DEFAULT false," +
                    "sportsexclusions VARCHAR DEFAULT ''," +
                    "excludelinearchannels BOOLEAN DEFAULT false," +
                    "ignoreemptygrouphealth BOOLEAN DEFAULT false," +
                    "PRIMARY KEY (groupid))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
            invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            errorHandler(exception);
        }
    }

    public void addNewLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group added");
        String queryBuilder = "INSERT INTO LAYOUTGROUPS" + group.getLayoutId() + " (groupid, name, grouporder, enabled, categories, categorytype, autoepg, autoadvancedepg, epgid, linkedlayoutid, linkedgroupid, sportsgroup, teams, removeInactive, teamsFirst, sportssortpreset, sportssortorder, includeAway, sortbytime, onlytoday, onlytodayevents, endedeventslast, teamchannelsasevents, sportsnameprefix, sportspadding, sportslogoset, sportslogotemplate, overrideaedname, overrideaedlogo, excludelinearchannels, ignoreemptygrouphealth, sportsexclusionsenabled, sportsexclusions) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.setString(2, group.getName());
            preparedStatement.setInt(3, group.getOrder());
            preparedStatement.setBoolean(4, group.isEnabled());
            preparedStatement.setString(5, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setString(6, group.getType().toString());
            preparedStatement.setBoolean(7, group.isAutoChannelEPG());
            preparedStatement.setBoolean(8, group.isAutoAdvanceEpg());
            preparedStatement.setString(9, group.getEpgid());
            if (group instanceof LinkedLayoutGroup) {
                preparedStatement.setInt(10, ((LinkedLayoutGroup) group).getLinkedLayoutId());
                preparedStatement.setInt(11, ((LinkedLayoutGroup) group).getLinkedGroupId());
                preparedStatement.setBoolean(12, false);
                preparedStatement.setString(13, "");
                preparedStatement.setBoolean(14, false);
                preparedStatement.setBoolean(15, false);
                preparedStatement.setString(16, "");
                preparedStatement.setString(17, "");
                preparedStatement.setBoolean(18, false);
                preparedStatement.setBoolean(19, false);
                preparedStatement.setBoolean(20, false);
                preparedStatement.setBoolean(21, false);
                preparedStatement.setBoolean(22, true);
                preparedStatement.setBoolean(23, false);
                preparedStatement.setString(24, "");
                preparedStatement.setInt(25, 2);
                preparedStatement.setString(26, "");
                preparedStatement.setString(27, "");
                preparedStatement.setBoolean(28, false);
                preparedStatement.setBoolean(29, false);
                preparedStatement.setBoolean(30, false);
            } else {
                preparedStatement.setInt(10, -1);
                preparedStatement.setInt(11, -1);
                preparedStatement.setBoolean(12, group.isCustomSportsGroup());
                preparedStatement.setString(13, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
                preparedStatement.setBoolean(14, group.isRemoveInactiveChannels());
                preparedStatement.setBoolean(15, group.isTeamChannelsFirst());
                preparedStatement.setString(16, group.getSportsSortPreset().name());
                preparedStatement.setString(17, group.getSportsSortOrderString());
                preparedStatement.setBoolean(18, group.isIncludeAwayTeamChannels());
                preparedStatement.setBoolean(19, group.isSortByStartTime());
                preparedStatement.setBoolean(20, group.isOnlyEventsWithin24());
                preparedStatement.setBoolean(21, group.isOnlyTodaysEvents());
                preparedStatement.setBoolean(22, group.isEndedEventsLast());
                preparedStatement.setBoolean(23, group.isTreatTeamChannelsAsEvents());
                preparedStatement.setString(24, group.getSportsNamePrefix());
                preparedStatement.setInt(25, group.getSportsNamePadding());
                preparedStatement.setString(26, group.getSportsLogoSet());
                preparedStatement.setString(27, group.getSportsLogoTemplate());
                preparedStatement.setBoolean(28, group.isOverrideAedName());
                preparedStatement.setBoolean(29, group.isOverrideAedLogo());
                preparedStatement.setBoolean(30, group.isExcludeLinearChannels());
            }
            preparedStatement.setBoolean(31, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(32, group.isSportsExclusionsEnabled());
            preparedStatement.setString(33, group.getSportsExclusionsString());
            preparedStatement.executeUpdate();
            invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            errorHandler(exception);
        }
    }

    public void updateLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group updated");
        String queryBuilder = "UPDATE LAYOUTGROUPS" + group.getLayoutId() +
                " SET name = ?, grouporder = ?, enabled = ?, categories = ?, autoepg = ?, autoadvancedepg = ?, epgid = ?, sportsgroup = ?, teams = ?, removeInactive =  ?, teamsFirst = ?, sportssortpreset = ?, sportssortorder = ?, includeAway = ?, sortbytime = ?, onlytoday = ?, onlytodayevents = ?, endedeventslast = ?, teamchannelsasevents = ?, sportsnameprefix = ?, sportspadding = ?, sportslogoset = ?, sportslogotemplate = ?, overrideaedname = ?, overrideaedlogo = ?, excludelinearchannels = ?, ignoreemptygrouphealth = ?, sportsexclusionsenabled = ?, sportsexclusions = ? " +
                "WHERE groupid = ?;";
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, group.getName());
            preparedStatement.setInt(2, group.getOrder());
            preparedStatement.setBoolean(3, group.isEnabled());
            preparedStatement.setString(4, mapper.writer().writeValueAsString(group.getNewChannelCategories()));
            preparedStatement.setBoolean(5, group.isAutoChannelEPG());
            preparedStatement.setBoolean(6, group.isAutoAdvanceEpg());
            preparedStatement.setString(7, group.getEpgid());
            preparedStatement.setBoolean(8, group.isCustomSportsGroup());
            preparedStatement.setString(9, mapper.writer().writeValueAsString(group.getFavoriteTeams()));
            preparedStatement.setBoolean(10, group.isRemoveInactiveChannels());
            preparedStatement.setBoolean(11, group.isTeamChannelsFirst());
            preparedStatement.setString(12, group.getSportsSortPreset().name());
            preparedStatement.setString(13, group.getSportsSortOrderString());
            preparedStatement.setBoolean(14, group.isIncludeAwayTeamChannels());
            preparedStatement.setBoolean(15, group.isSortByStartTime());
            preparedStatement.setBoolean(16, group.isOnlyEventsWithin24());
            preparedStatement.setBoolean(17, group.isOnlyTodaysEvents());
            preparedStatement.setBoolean(18, group.isEndedEventsLast());
            preparedStatement.setBoolean(19, group.isTreatTeamChannelsAsEvents());
            preparedStatement.setString(20, group.getSportsNamePrefix());
            preparedStatement.setInt(21, group.getSportsNamePadding());
            preparedStatement.setString(22, group.getSportsLogoSet());
            preparedStatement.setString(23, group.getSportsLogoTemplate());
            preparedStatement.setBoolean(24, group.isOverrideAedName());
            preparedStatement.setBoolean(25, group.isOverrideAedLogo());
            preparedStatement.setBoolean(26, group.isExcludeLinearChannels());
            preparedStatement.setBoolean(27, group.isIgnoreEmptyGroupHealth());
            preparedStatement.setBoolean(28, group.isSportsExclusionsEnabled());
            preparedStatement.setString(29, group.getSportsExclusionsString());
            preparedStatement.setInt(30, group.getGroupId());
            preparedStatement.executeUpdate();
            this.invalidateLayoutSourceIds();
        } catch (SQLException | JsonProcessingException exception) {
            this.errorHandler(exception);
        }
    }

    public void removeLayoutGroup(LayoutGroup group) {
        markGuiBackupDirty("layout group removed");
        String queryBuilder = "DELETE FROM LAYOUTGROUPS" + group.getLayoutId() + " WHERE groupid = ?";
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, group.getGroupId());
            preparedStatement.executeUpdate();
            this.invalidateLayoutSourceIds();
        } catch (SQLException exception) {
            this.errorHandler(exception);
        }
    }

    // Reads the sports exclusion columns only if the result set contains them.
    private static void readSportsExclusions(ResultSet rs, LayoutGroup group) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); ++i) {
            String column = meta.getColumnLabel(i);
            if ("sportsexclusionsenabled".equalsIgnoreCase(column)) {
                group.setSportsExclusionsEnabled(rs.getBoolean(i));
            } else if ("sportsexclusions".equalsIgnoreCase(column)) {
                group.setSportsExclusionsString(rs.getString(i));
            }
        }
    }

    public HashMap<Category.Type, ArrayList<LayoutGroup>> getLayoutGroups(Layout layout) {
        HashMap<Category.Type, ArrayList<LayoutGroup>> groups = new HashMap<>();
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layout.getLayoutId();
        try (Connection connection = this.getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder); ResultSet resultSet = preparedStatement.executeQuery()) {
            for (LayoutGroup group : this.getLayoutGroups(resultSet, layout)) {
                groups.computeIfAbsent(group.getType(), k -> new ArrayList<>());
                groups.get(group.getType()).add(group);
                layout.getLayoutGroupIds().add(group.getGroupId());
            }
        } catch (SQLException | JsonProcessingException exception) {
            this.errorHandler(exception);
        }
        return groups;
    }

    private ArrayList<LayoutGroup> getLayoutGroups(ResultSet resultset, Layout layout) throws SQLException, JsonProcessingException {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        int groupIdCol = resultset.findColumn("groupid");
        int nameCol = resultset.findColumn("name");
        int orderCol = resultset.findColumn("grouporder");
        int enabledCol = resultset.findColumn("enabled");
        int categoriesCol = resultset.findColumn("categories");
        int categoryTypeCol = resultset.findColumn("categorytype");
        int autoEpgCol = resultset.findColumn("autoepg");
        int autoAdvEpgCol = resultset.findColumn("autoadvancedepg");
        int epgidCol = resultset.findColumn("epgid");
        int linkedLayoutIdCol = resultset.findColumn("linkedlayoutid");
        int linkedGroupIdCol = resultset.findColumn("linkedgroupid");
        int sportsGroupCol = resultset.findColumn("sportsgroup");
        int teamsCol = resultset.findColumn("teams");
        int removeInactiveCol = resultset.findColumn("removeInactive");
        int teamsFirstCol = resultset.findColumn("teamsFirst");
        int sportsSortPresetCol = resultset.findColumn("sportssortpreset");
        int sportsSortOrderCol = resultset.findColumn("sportssortorder");
        int includeAwayCol = resultset.findColumn("includeAway");
        int onlyTodayCol = resultset.findColumn("onlytoday");
        int sortByTimeCol = resultset.findColumn("sortbytime");
        int onlyTodayEventsCol = resultset.findColumn("onlytodayevents");
        int endedEventsLastCol = resultset.findColumn("endedeventslast");
        int teamChannelsAsEventsCol = resultset.findColumn("teamchannelsasevents");
        int ignoreEmptyGroupHealthCol = resultset.findColumn("ignoreemptygrouphealth");
        while (resultset.next()) {
            int groupId = resultset.getInt(groupIdCol);
            String name = resultset.getString(nameCol);
            int layoutId = layout.getLayoutId();
            int order = resultset.getInt(orderCol);
            boolean enabled = resultset.getBoolean(enabledCol);
            boolean autoEpg = resultset.getBoolean(autoEpgCol);
            boolean autoAdvEpg = resultset.getBoolean(autoAdvEpgCol);
            String epgid = resultset.getString(epgidCol);
            String categoriesString = resultset.getString(categoriesCol);
            ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
            Category.Type type = Category.Type.valueOf(resultset.getString(categoryTypeCol));
            int linkedLayoutId = resultset.getInt(linkedLayoutIdCol);
            int linkedGroupId = resultset.getInt(linkedGroupIdCol);
            boolean sportsGroup = resultset.getBoolean(sportsGroupCol);
            List<String> teams = resultset.getString(teamsCol) != null && !resultset.getString(teamsCol).isEmpty() ? mapper.readValue(resultset.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
            boolean removeInactive = resultset.getBoolean(removeInactiveCol);
            boolean teamsFirst = resultset.getBoolean(teamsFirstCol);
            LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultset.getString(sportsSortPresetCol), teamsFirst);
            String sportsSortOrder = resultset.getString(sportsSortOrderCol);
            boolean includeAway = resultset.getBoolean(includeAwayCol);
            boolean sortByTime = resultset.getBoolean(sortByTimeCol);
            boolean onlytoday = resultset.getBoolean(onlyTodayCol);
            boolean onlyTodayEvents = resultset.getBoolean(onlyTodayEventsCol);
            boolean endedEventsLast = resultset.getBoolean(endedEventsLastCol);
            boolean teamChannelsAsEvents = resultset.getBoolean(teamChannelsAsEventsCol);
            String sportsNamePrefix = resultset.getString("sportsnameprefix");
            int sportsPadding = resultset.getInt("sportspadding");
            String sportsLogoSet = resultset.getString("sportslogoset");
            String sportsLogoTemplate = resultset.getString("sportslogotemplate");
            boolean overrideAedName = resultset.getBoolean("overrideaedname");
            boolean overrideAedLogo = resultset.getBoolean("overrideaedlogo");
            boolean excludeLinearChannels = resultset.getBoolean("excludelinearchannels");
            boolean ignoreEmptyGroupHealth = resultset.getBoolean(ignoreEmptyGroupHealthCol);
            if (linkedLayoutId == -1) {
                LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlytoday, onlyTodayEvents, endedEventsLast, teamChannelsAsEvents);
                group.setSportsSortOrder(sportsSortOrder);
                group.setSportsNamePrefix(sportsNamePrefix);
                group.setSportsNamePadding(sportsPadding);
                group.setSportsLogoSet(sportsLogoSet);
                group.setSportsLogoTemplate(sportsLogoTemplate);
                group.setOverrideAedName(overrideAedName);
                group.setOverrideAedLogo(overrideAedLogo);
                group.setExcludeLinearChannels(excludeLinearChannels);
                readSportsExclusions(resultset, group);
                group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                groups.add(group);
                continue;
            }
            LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
            group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
            groups.add(group);
        }
        return groups;
    }

    public LayoutGroup getLayoutGroup(int layoutId, int groupid) {
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layoutId + " WHERE groupid = ?";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, groupid);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    int groupIdCol = resultSet.findColumn("groupid");
                    int nameCol = resultSet.findColumn("name");
                    int orderCol = resultSet.findColumn("grouporder");
                    int enabledCol = resultSet.findColumn("enabled");
                    int categoriesCol = resultSet.findColumn("categories");
                    int categoryTypeCol = resultSet.findColumn("categorytype");
                    int linkedLayoutIdCol = resultSet.findColumn("linkedlayoutid");
                    int linkedGroupIdCol = resultSet.findColumn("linkedgroupid");
                    int autoEpgCol = resultSet.findColumn("autoepg");
                    int autoAdvEpgCol = resultSet.findColumn("autoadvancedepg");
                    int epgidCol = resultSet.findColumn("epgid");
                    int sportsGroupCol = resultSet.findColumn("sportsgroup");
                    int teamsCol = resultSet.findColumn("teams");
                    int removeInactiveCol = resultSet.findColumn("removeInactive");
                    int teamsFirstCol = resultSet.findColumn("teamsFirst");
                    int sportsSortPresetCol = resultSet.findColumn("sportssortpreset");
                    int sportsSortOrderCol = resultSet.findColumn("sportssortorder");
                    int includeAwayCol = resultSet.findColumn("includeAway");
                    int sortByTimeCol = resultSet.findColumn("sortbytime");
                    int onlyTodayCol = resultSet.findColumn("onlytoday");
                    int onlyTodayEventsCol = resultSet.findColumn("onlytodayevents");
                    int endedEventsLastCol = resultSet.findColumn("endedeventslast");
                    int teamChannelsAsEventsCol = resultSet.findColumn("teamchannelsasevents");
                    int ignoreEmptyGroupHealthCol = resultSet.findColumn("ignoreemptygrouphealth");
                    if (resultSet.next()) {
                        int groupId = resultSet.getInt(groupIdCol);
                        String name = resultSet.getString(nameCol);
                        int order = resultSet.getInt(orderCol);
                        boolean enabled = resultSet.getBoolean(enabledCol);
                        String categoriesString = resultSet.getString(categoriesCol);
                        ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
                        Category.Type type = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
                        int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
                        int linkedGroupId = resultSet.getInt(linkedGroupIdCol);
                        boolean autoEpg = resultSet.getBoolean(autoEpgCol);
                        boolean autoAdvEpg = resultSet.getBoolean(autoAdvEpgCol);
                        String epgid = resultSet.getString(epgidCol);
                        boolean sportsGroup = resultSet.getBoolean(sportsGroupCol);
                        List<String> teams = resultSet.getString(teamsCol) != null && !resultSet.getString(teamsCol).isEmpty() ? mapper.readValue(resultSet.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class)) : List.of();
                        boolean removeInactive = resultSet.getBoolean(removeInactiveCol);
                        boolean teamsFirst = resultSet.getBoolean(teamsFirstCol);
                        LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetCol), teamsFirst);
                        String sportsSortOrder = resultSet.getString(sportsSortOrderCol);
                        boolean includeAway = resultSet.getBoolean(includeAwayCol);
                        boolean sortByTime = resultSet.getBoolean(sortByTimeCol);
                        boolean onlyToday = resultSet.getBoolean(onlyTodayCol);
                        boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsCol);
                        boolean endedEventsLast = resultSet.getBoolean(endedEventsLastCol);
                        boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsCol);
                        String sportsNamePrefix = resultSet.getString("sportsnameprefix");
                        int sportsPadding = resultSet.getInt("sportspadding");
                        String sportsLogoSet = resultSet.getString("sportslogoset");
                        String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
                        boolean overrideAedName = resultSet.getBoolean("overrideaedname");
                        boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
                        boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
                        boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthCol);
                        if (linkedLayoutId == -1) {
                            LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
                            group.setSportsSortOrder(sportsSortOrder);
                            group.setSportsNamePrefix(sportsNamePrefix);
                            group.setSportsNamePadding(sportsPadding);
                            group.setSportsLogoSet(sportsLogoSet);
                            group.setSportsLogoTemplate(sportsLogoTemplate);
                            group.setOverrideAedName(overrideAedName);
                            group.setOverrideAedLogo(overrideAedLogo);
                            group.setExcludeLinearChannels(excludeLinearChannels);
                            readSportsExclusions(resultSet, group);
                            group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                            return group;
                        }
                        LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, type, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
                        group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                        return group;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException exception) {
            this.handleStrictReadFailure(exception);
        }
        return null;
    }

    public ArrayList<LayoutGroup> getLayoutGroups(int layoutId, Category.Type type) {
        ArrayList<LayoutGroup> groups = new ArrayList<>();
        String queryBuilder = "SELECT * FROM LAYOUTGROUPS" + layoutId + " WHERE categorytype = ?";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, type.toString());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int groupIdCol = resultSet.findColumn("groupid");
                int nameCol = resultSet.findColumn("name");
                int orderCol = resultSet.findColumn("grouporder");
                int enabledCol = resultSet.findColumn("enabled");
                int categoriesCol = resultSet.findColumn("categories");
                int categoryTypeCol = resultSet.findColumn("categorytype");
                int linkedLayoutIdCol = resultSet.findColumn("linkedlayoutid");
                int linkedGroupIdCol = resultSet.findColumn("linkedgroupid");
                int autoEpgCol = resultSet.findColumn("autoepg");
                int autoAdvEpgCol = resultSet.findColumn("autoadvancedepg");
                int epgidCol = resultSet.findColumn("epgid");
                int sportsGroupCol = resultSet.findColumn("sportsgroup");
                int teamsCol = resultSet.findColumn("teams");
                int removeInactiveCol = resultSet.findColumn("removeInactive");
                int teamsFirstCol = resultSet.findColumn("teamsFirst");
                int sportsSortPresetCol = resultSet.findColumn("sportssortpreset");
                int sportsSortOrderCol = resultSet.findColumn("sportssortorder");
                int includeAwayCol = resultSet.findColumn("includeAway");
                int sortByTimeCol = resultSet.findColumn("sortbytime");
                int onlyTodayCol = resultSet.findColumn("onlytoday");
                int onlyTodayEventsCol = resultSet.findColumn("onlytodayevents");
                int endedEventsLastCol = resultSet.findColumn("endedeventslast");
                int teamChannelsAsEventsCol = resultSet.findColumn("teamchannelsasevents");
                int ignoreEmptyGroupHealthCol = resultSet.findColumn("ignoreemptygrouphealth");
                while (resultSet.next()) {
                    int groupId = resultSet.getInt(groupIdCol);
                    String name = resultSet.getString(nameCol);
                    int order = resultSet.getInt(orderCol);
                    boolean enabled = resultSet.getBoolean(enabledCol);
                    String categoriesString = resultSet.getString(categoriesCol);
                    ArrayList<Category> categories = mapper.readValue(categoriesString, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Category.class));
                    Category.Type categoryType = Category.Type.valueOf(resultSet.getString(categoryTypeCol));
                    int linkedLayoutId = resultSet.getInt(linkedLayoutIdCol);
                    int linkedGroupId = resultSet.getInt(linkedGroupIdCol);
                    boolean autoEpg = resultSet.getBoolean(autoEpgCol);
                    boolean autoAdvEpg = resultSet.getBoolean(autoAdvEpgCol);
                    String epgid = resultSet.getString(epgidCol);
                    boolean sportsGroup = resultSet.getBoolean(sportsGroupCol);
                    List<String> teams = (resultSet.getString(teamsCol) != null && !resultSet.getString(teamsCol).isEmpty())
                            ? mapper.readValue(resultSet.getString(teamsCol), mapper.getTypeFactory().constructCollectionType(ArrayList.class, String.class))
                            : List.of();
                    boolean removeInactive = resultSet.getBoolean(removeInactiveCol);
                    boolean teamsFirst = resultSet.getBoolean(teamsFirstCol);
                    LayoutGroup.SportsChannelSortPreset sportsSortPreset = LayoutGroup.SportsChannelSortPreset.fromStorage(resultSet.getString(sportsSortPresetCol), teamsFirst);
                    String sportsSortOrder = resultSet.getString(sportsSortOrderCol);
                    boolean includeAway = resultSet.getBoolean(includeAwayCol);
                    boolean sortByTime = resultSet.getBoolean(sortByTimeCol);
                    boolean onlyToday = resultSet.getBoolean(onlyTodayCol);
                    boolean onlyTodaysEvents = resultSet.getBoolean(onlyTodayEventsCol);
                    boolean endedEventsLast = resultSet.getBoolean(endedEventsLastCol);
                    boolean teamChannelsAsEvents = resultSet.getBoolean(teamChannelsAsEventsCol);
                    String sportsNamePrefix = resultSet.getString("sportsnameprefix");
                    int sportsPadding = resultSet.getInt("sportspadding");
                    String sportsLogoSet = resultSet.getString("sportslogoset");
                    String sportsLogoTemplate = resultSet.getString("sportslogotemplate");
                    boolean overrideAedName = resultSet.getBoolean("overrideaedname");
                    boolean overrideAedLogo = resultSet.getBoolean("overrideaedlogo");
                    boolean excludeLinearChannels = resultSet.getBoolean("excludelinearchannels");
                    boolean ignoreEmptyGroupHealth = resultSet.getBoolean(ignoreEmptyGroupHealthCol);
                    // A linked layout id of -1 marks a standalone group
                    if (linkedLayoutId == -1) {
                        LayoutGroup group = new LayoutGroup(groupId, name, layoutId, order, enabled, categories, categoryType, autoEpg, autoAdvEpg, epgid, sportsGroup, teams, removeInactive, teamsFirst, sportsSortPreset, includeAway, sortByTime, onlyToday, onlyTodaysEvents, endedEventsLast, teamChannelsAsEvents);
                        group.setSportsSortOrder(sportsSortOrder);
                        group.setSportsNamePrefix(sportsNamePrefix);
                        group.setSportsNamePadding(sportsPadding);
                        group.setSportsLogoSet(sportsLogoSet);
                        group.setSportsLogoTemplate(sportsLogoTemplate);
                        group.setOverrideAedName(overrideAedName);
                        group.setOverrideAedLogo(overrideAedLogo);
                        group.setExcludeLinearChannels(excludeLinearChannels);
                        readSportsExclusions(resultSet, group);
                        group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                        groups.add(group);
                    } else {
                        LinkedLayoutGroup group = new LinkedLayoutGroup(groupId, name, layoutId, order, enabled, categories, categoryType, autoEpg, autoAdvEpg, epgid, linkedLayoutId, linkedGroupId);
                        group.setIgnoreEmptyGroupHealth(ignoreEmptyGroupHealth);
                        groups.add(group);
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            handleStrictReadFailure(e);
        }
        return groups;
    }

    public void createUserTable() {
        try (Connection connection = this.getConnection();
             Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS USERS (user_number INT AUTO_INCREMENT,user_name VARCHAR UNIQUE,password VARCHAR,credentials VARCHAR,alturl VARCHAR,m3ulink VARCHAR,tinym3ulink VARCHAR,enabled BOOLEAN,emailaddress VARCHAR,PRIMARY KEY (user_number))";
            assert stmt != null;
            stmt.execute(table);
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS external_id VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_sync_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_at BIGINT");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_type VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_name VARCHAR");
            stmt.execute("ALTER TABLE USERS ADD COLUMN IF NOT EXISTS last_played_stream_id VARCHAR");
            connection.commit();
            // Existing rows need ids before the unique index can be created
            backfillExternalUserIds();
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_users_external_id ON USERS(external_id)");
            connection.commit();
        } catch (SQLException e) {
            this.errorHandler(e);
        }
    }

    private boolean doesUserExist(User user) {
        int count = 0;
        String queryBuilder = "SELECT Count(user_number) FROM USERS WHERE user_number = ? LIMIT 1;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, user.getUserNumber());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
        } catch (SQLException e) {
            this.errorHandler(e);
        }
        return count > 0;
    }

    public User addNewUser(String name, ArrayList<User.Credential> credentials) {
        return addNewUser(name, credentials, Utils.getNewPassword(), null);
    }

    public User addNewUser(String name, ArrayList<User.Credential> credentials, String password, String externalId) {
        markGuiBackupDirty("user added");
        String queryBuilder = "INSERT INTO USERS (user_name, password, credentials, m3ulink, tinym3ulink, emailaddress, enabled, external_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             java.sql.Statement statement = connection.createStatement()) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, password);
            preparedStatement.setString(3, mapper.writer().writeValueAsString(credentials));
            preparedStatement.setString(4, "");
            preparedStatement.setString(5, "");
            preparedStatement.setString(6, "");
            preparedStatement.setBoolean(7, true);
            preparedStatement.setString(8, externalId == null || externalId.isBlank() ? UUID.randomUUID().toString() : externalId);
            preparedStatement.executeUpdate();
            try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                if (rs.next()) {
                    return new User(rs.getInt(1), name, password, credentials, new HashMap<>(), new HashMap<>(), true, "");
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
        return null;
    }

    public void removeUser(User user) {
        // Re-enter through an XC mutation when none is running
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                removeUser(user);
                return null;
            });
            return;
        }
        if (this.doesUserExist(user)) {
            markGuiBackupDirty("user removed");
            String queryBuilder = "DELETE FROM USERS WHERE user_number = ?";
            try (Connection connection = this.getConnection();
                 PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, user.getUserNumber());
                preparedStatement.executeUpdate();
                xcPasswords.reconcile();
            } catch (SQLException e) {
                this.errorHandler(e);
            }
        }
    }

    public void updateUser(User user) {
        // Re-enter through an XC mutation when none is running
        if (!isXcMutationActive()) {
            xcMutation(() -> {
                updateUser(user);
                return null;
            });
            return;
        }
        markGuiBackupDirty("user updated");
        String queryBuilder = "UPDATE USERS SET user_name = ?, credentials = ?, m3ulink = ?, tinym3ulink = ?, emailaddress = ?, password = ?, enabled = ? WHERE user_number = ?;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, user.getUserName());
            preparedStatement.setString(2, mapper.writer().writeValueAsString(user.getCredentials()));
            preparedStatement.setString(3, mapper.writer().writeValueAsString(user.getM3uLinks()));
            preparedStatement.setString(4, mapper.writer().writeValueAsString(user.getTinyM3uLinks()));
            preparedStatement.setString(5, user.getEmailAddress());
            preparedStatement.setString(6, user.getPassword());
            preparedStatement.setBoolean(7, user.isEnabled());
            preparedStatement.setInt(8, user.getUserNumber());
            preparedStatement.executeUpdate();
            xcPasswords.reconcile();
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
    }

    public ArrayList<User> getUsers() {
        ArrayList<User> users = new ArrayList<>();
        String queryBuilder = "SELECT * FROM USERS;";
        try (Connection connection = this.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder);
             ResultSet resultSet = preparedStatement.executeQuery()) {

            int userNumberIndex = resultSet.findColumn("user_number");
            int userNameIndex = resultSet.findColumn("user_name");
            int passwordIndex = resultSet.findColumn("password");
            int credsIndex = resultSet.findColumn("credentials");
            int m3ulinkIndex = resultSet.findColumn("m3ulink");
            int tinyIndex = resultSet.findColumn("tinym3ulink");
            int enabledNum = resultSet.findColumn("enabled");
            int emailAddressIndex = resultSet.findColumn("emailaddress");

            while (resultSet.next()) {
                int userNumber = resultSet.getInt(userNumberIndex);
                String userName = resultSet.getString(userNameIndex);
                String password = resultSet.getString(passwordIndex);

                String creds = resultSet.getString(credsIndex);
                String m3uLink = resultSet.getString(m3ulinkIndex);
                HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                        mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                String tinyM3uLink = resultSet.getString(tinyIndex);
                HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                        mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                boolean enabled = resultSet.getBoolean(enabledNum);
                String emailAddress = resultSet.getString(emailAddressIndex);
                ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                        mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                populateUserActivity(resultSet, user);
                users.add(user);
            }
        } catch (SQLException | JsonProcessingException e) {
            this.errorHandler(e);
        }
        return users;
    }

    public User getUser(String username) {
        String queryBuilder = "SELECT * FROM USERS WHERE user_name = ?;";
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, username);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {

                    int userNumberIndex = resultSet.findColumn("user_number");
                    int userNameIndex = resultSet.findColumn("user_name");
                    int passwordIndex = resultSet.findColumn("password");
                    int credsIndex = resultSet.findColumn("credentials");
                    int m3ulinkIndex = resultSet.findColumn("m3ulink");
                    int tinyIndex = resultSet.findColumn("tinym3ulink");
                    int enabledNum = resultSet.findColumn("enabled");
                    int emailAddressIndex = resultSet.findColumn("emailaddress");

                    if (resultSet.next()) {
                        int userNumber = resultSet.getInt(userNumberIndex);
                        String userName = resultSet.getString(userNameIndex);
                        String password = resultSet.getString(passwordIndex);

                        String creds = resultSet.getString(credsIndex);
                        String m3uLink = resultSet.getString(m3ulinkIndex);
                        HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                        String tinyM3uLink = resultSet.getString(tinyIndex);
                        HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                        boolean enabled = resultSet.getBoolean(enabledNum);
                        String emailAddress = resultSet.getString(emailAddressIndex);
                        ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                                mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                        User user = new User(userNumber, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                        populateUserActivity(resultSet, user);
                        return user;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    public User getUser(int userNumber) {
        String queryBuilder = "SELECT * FROM USERS WHERE user_number = ?;";
        try (Connection connection = this.getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, userNumber);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    int userNumberIndex = resultSet.findColumn("user_number");
                    int userNameIndex = resultSet.findColumn("user_name");
                    int passwordIndex = resultSet.findColumn("password");
                    int credsIndex = resultSet.findColumn("credentials");
                    int m3ulinkIndex = resultSet.findColumn("m3ulink");
                    int tinyIndex = resultSet.findColumn("tinym3ulink");
                    int enabledNum = resultSet.findColumn("enabled");
                    int emailAddressIndex = resultSet.findColumn("emailaddress");

                    if (resultSet.next()) {
                        int userNum = resultSet.getInt(userNumberIndex);
                        String userName = resultSet.getString(userNameIndex);
                        String password = resultSet.getString(passwordIndex);

                        String creds = resultSet.getString(credsIndex);
                        String m3uLink = resultSet.getString(m3ulinkIndex);
                        HashMap<Integer, String> userLinks = mapper.readValue(m3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));
                        String tinyM3uLink = resultSet.getString(tinyIndex);
                        HashMap<Integer, String> tinyM3uLinks = mapper.readValue(tinyM3uLink,
                                mapper.getTypeFactory().constructMapType(HashMap.class, Integer.class, String.class));

                        boolean enabled = resultSet.getBoolean(enabledNum);
                        String emailAddress = resultSet.getString(emailAddressIndex);
                        ArrayList<User.Credential> credentialArrayList = mapper.readValue(creds,
                                mapper.getTypeFactory().constructCollectionType(ArrayList.class, User.Credential.class));

                        User user = new User(userNum, userName, password, credentialArrayList, userLinks, tinyM3uLinks, enabled, emailAddress);
                        populateUserActivity(resultSet, user);
                        return user;
                    }
                }
            }
        } catch (SQLException | JsonProcessingException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }

    private void populateUserActivity(ResultSet resultSet, User user) throws SQLException {
        user.setLastSyncAt(resultSet.getLong("last_sync_at"));
        user.setLastPlayedAt(resultSet.getLong("last_played_at"));
        user.setLastPlayedType(resultSet.getString("last_played_type"));
        user.setLastPlayedName(resultSet.getString("last_played_name"));
        user.setLastPlayedStreamId(resultSet.getString("last_played_stream_id"));
    }

    public boolean recordUserSyncActivity(int userNumber, long timestamp) {
        // Only moves the sync time forward
        String query = "UPDATE USERS SET last_sync_at = ? WHERE user_number = ? AND (last_sync_at IS NULL OR last_sync_at <= ?)";
        try (Connection connection = this.getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setInt(2, userNumber);
            statement.setLong(3, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    public void createNewTagsExportTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                    "tagkey VARCHAR," +
                    "type VARCHAR," +
                    "sportsislive BOOLEAN," +
                    "checktitle BOOLEAN," +
                    "checksubtitle BOOLEAN," +
                    "checkdesc BOOLEAN," +
                    "PRIMARY KEY (tag_id))";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    private boolean doesNewTagExist(NewTag newTag) {
        String queryBuilder = "SELECT Count(tag_id) FROM NEWTAGS WHERE tag_id = ? LIMIT 1;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, newTag.getId());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int count = 0;
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
                return (count > 0);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public int addNewTag(NewTag newTag) {
        markGuiBackupDirty("new tag added");
        int key = -1;
        if (!doesNewTagExist(newTag)) {
            String queryBuilder = "INSERT INTO NEWTAGS (" +
                    "tagkey, " +
                    "type, " +
                    "sportsislive, " +
                    "checktitle, " +
                    "checksubtitle, " +
                    "checkdesc" +
                    ") VALUES (?, ?, ?, ?, ?, ?)";

            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setString(1, newTag.getKey());
                preparedStatement.setString(2, newTag.getType());
                preparedStatement.setBoolean(3, newTag.getSportsAreLive());
                preparedStatement.setBoolean(4, newTag.getCheckTitle());
                preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
                preparedStatement.setBoolean(6, newTag.getCheckDescription());
                preparedStatement.executeUpdate();
                Statement statement = connection.createStatement();
                try (ResultSet rs = statement.executeQuery("SELECT LAST_INSERT_ID()")) {
                    if (rs.next()) {
                        key = rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
        return key;
    }

    public void removeNewTag(NewTag newTag) {
        if (doesNewTagExist(newTag)) {
            markGuiBackupDirty("new tag removed");
            String queryBuilder = "DELETE FROM NEWTAGS WHERE tag_id = ?";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, newTag.getId());
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void updateNewTag(NewTag newTag) {
        markGuiBackupDirty("new tag updated");
        String queryBuilder = "UPDATE NEWTAGS SET " +
                "tagkey = ?, " +
                "type = ?, " +
                "sportsislive = ?, " +
                "checktitle = ?, " +
                "checksubtitle = ?, " +
                "checkdesc = ?" +
                " WHERE tag_id = ?;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, newTag.getKey());
            preparedStatement.setString(2, newTag.getType());
            preparedStatement.setBoolean(3, newTag.getSportsAreLive());
            preparedStatement.setBoolean(4, newTag.getCheckTitle());
            preparedStatement.setBoolean(5, newTag.getCheckSubtitle());
            preparedStatement.setBoolean(6, newTag.getCheckDescription());
            preparedStatement.setInt(7, newTag.getId());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void loadNewTags() {
        String queryBuilder = "SELECT * FROM NEWTAGS ;";

        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int tagIdNum = resultSet.findColumn("tag_id");
                int tagKeyNum = resultSet.findColumn("tagkey");
                int typeNum = resultSet.findColumn("type");
                int sportsIsLiveNum = resultSet.findColumn("sportsislive");
                int checkTitleNum = resultSet.findColumn("checktitle");
                int checkSubNum = resultSet.findColumn("checksubtitle");
                int checkDescNum = resultSet.findColumn("checkdesc");

                while (resultSet.next()) {
                    int tagId = resultSet.getInt(tagIdNum);
                    String tagKey = resultSet.getString(tagKeyNum);
                    String type = resultSet.getString(typeNum);
                    boolean sportsIsLive = resultSet.getBoolean(sportsIsLiveNum);
                    boolean checkTitle = resultSet.getBoolean(checkTitleNum);
                    boolean checkSubtitle = resultSet.getBoolean(checkSubNum);
                    boolean checkDesc = resultSet.getBoolean(checkDescNum);

                    NewTag newTag = new NewTag();
                    newTag.setId(tagId);
                    newTag.setKey(tagKey);
                    newTag.setType(type);
                    newTag.setSportsAreLive(sportsIsLive);
                    newTag.setCheckTitle(checkTitle);
                    newTag.setCheckSubtitle(checkSubtitle);
                    newTag.setCheckDescription(checkDesc);

                    IPTVBoss.getEpgManger().addNewTag(newTag);
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void dropProgrammesTable() {
        String queryBuilder = "DROP TABLE IF EXISTS PROGRAMMES";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public boolean oldEpgSourceTableExists() {
        String tablename = "EPGSOURCES";
        int count = 0;
        String query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?;";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
                preparedStatement.setString(1, tablename);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                        return count > 0;
                    }
                }
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
        return false;
    }

    public void deleteOldEpgSourcesTable() {
        String sql = "DROP TABLE EPGSOURCES";
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateCustomEpgSource(int oldId, EpgSource source) {
        String queryBuilder = "UPDATE EPGCHANNELS SET sourceid = ? WHERE sourceid = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setInt(1, source.getSourceid());
            preparedStatement.setInt(2, oldId);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
        ArrayList<Source> sources = getSources();
        for (Source sourceNum : sources) {
            queryBuilder = "UPDATE CHANNELS" + sourceNum.getSourceId() + " SET epgid = ? WHERE epgid = ?;";
            try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                preparedStatement.setInt(1, source.getSourceid());
                preparedStatement.setInt(2, oldId);
                preparedStatement.executeUpdate();
            } catch (SQLException e) {
                errorHandler(e);
            }
        }
    }

    public void createSettingsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SETTINGS (name VARCHAR,varvalue VARCHAR)";
            assert stmt != null;
            stmt.execute(table);
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncSchedulesTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SYNC_SCHEDULES (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "name VARCHAR," +
                    "enabled BOOLEAN," +
                    "time_slots_json CLOB," +
                    "sync_sources BOOLEAN," +
                    "source_ids_json CLOB," +
                    "sync_epgs BOOLEAN," +
                    "epg_source_ids_json CLOB," +
                    "output_m3u BOOLEAN," +
                    "output_xml BOOLEAN," +
                    "run_label VARCHAR," +
                    "last_started_at BIGINT," +
                    "last_completed_at BIGINT," +
                    "last_success_at BIGINT," +
                    "last_failed_at BIGINT," +
                    "last_status VARCHAR," +
                    "last_run_id VARCHAR," +
                    "last_triggered_at TIMESTAMP," +
                    "created_at TIMESTAMP," +
                    "updated_at TIMESTAMP" +
                    ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_success_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_failed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_SCHEDULES ADD COLUMN IF NOT EXISTS last_run_id VARCHAR");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_ENABLED ON SYNC_SCHEDULES (enabled)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_TRIGGERED ON SYNC_SCHEDULES (last_triggered_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_SCHEDULES_LAST_STARTED ON SYNC_SCHEDULES (last_started_at)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void createSyncRunHistoryTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {
            connection.setAutoCommit(false);
            String table = "CREATE TABLE IF NOT EXISTS SYNC_RUN_HISTORY (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "schedule_id INT," +
                    "schedule_name VARCHAR," +
                    "run_id VARCHAR," +
                    "run_source VARCHAR," +
                    "device_id VARCHAR," +
                    "started_at BIGINT," +
                    "completed_at BIGINT," +
                    "status VARCHAR," +
                    "sync_sources BOOLEAN," +
                    "sync_epgs BOOLEAN," +
                    "output_m3u BOOLEAN," +
                    "output_xml BOOLEAN," +
                    "source_success_count INT," +
                    "source_failed_count INT," +
                    "source_skipped_count INT," +
                    "epg_success_count INT," +
                    "epg_failed_count INT," +
                    "epg_skipped_count INT," +
                    "notes CLOB" +
                    ");";
            stmt.execute(table);
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_id INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS schedule_name VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS run_source VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS device_id VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS started_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS completed_at BIGINT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS status VARCHAR");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_sources BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS sync_epgs BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_m3u BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS output_xml BOOLEAN");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS source_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_success_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_failed_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS epg_skipped_count INT");
            stmt.execute("ALTER TABLE SYNC_RUN_HISTORY ADD COLUMN IF NOT EXISTS notes CLOB");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SCHEDULE ON SYNC_RUN_HISTORY (schedule_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_RUN_ID ON SYNC_RUN_HISTORY (run_id)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_COMPLETED ON SYNC_RUN_HISTORY (completed_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS IDX_SYNC_RUN_HISTORY_SOURCE ON SYNC_RUN_HISTORY (run_source)");
            connection.commit();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void addNewSettingsVariable(String name, String value) {
        String queryBuilder = "INSERT INTO SETTINGS (name, varvalue) VALUES (?, ?)";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            preparedStatement.setString(2, value);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public void updateSettingsVariable(String name, String value) {
        String queryBuilder = "UPDATE SETTINGS SET varvalue = ? WHERE name = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, value);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            errorHandler(e);
        }
    }

    public String getSettingsVariable(String name) throws SQLException {
        String queryBuilder = "SELECT * FROM SETTINGS WHERE name = ?;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            preparedStatement.setString(1, name);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int variableValueCol = resultSet.findColumn("varvalue");
                if (resultSet.next()) {
                    return resultSet.getString(variableValueCol);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return null;
    }

    public HashMap<String, String> getVariables() {
        HashMap<String, String> variables = new HashMap<>();
        String queryBuilder = "SELECT * FROM SETTINGS;";
        try (Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                int nameCol = resultSet.findColumn("name");
                int variableValueCol = resultSet.findColumn("varvalue");
                while (resultSet.next()) {
                    String name = resultSet.getString(nameCol);
                    String value = resultSet.getString(variableValueCol);
                    variables.put(name, value);
                }
            }
        } catch (SQLException e) {
            handleStrictReadFailure(e);
        }
        return variables;
    }

    public boolean recordUserPlaybackActivity(int userNumber, long timestamp, String streamType, String streamName, String streamId) {
        // Only moves forward: older playback events never overwrite a newer one
        String query = "UPDATE USERS SET last_played_at = ?, last_played_type = ?, last_played_name = ?, last_played_stream_id = ? WHERE user_number = ? AND (last_played_at IS NULL OR last_played_at <= ?)";
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, timestamp);
            statement.setString(2, streamType);
            statement.setString(3, streamName);
            statement.setString(4, streamId);
            statement.setInt(5, userNumber);
            statement.setLong(6, timestamp);
            return statement.executeUpdate() > 0;
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

    public int getUserCount() {
        int count = 1;
        String queryBuilder = "SELECT COUNT(user_number) as count_number FROM USERS;";
        try (Connection connection = getConnection()) {
            try (PreparedStatement preparedStatement = connection.prepareStatement(queryBuilder)) {
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt("count_number");
                        return count;
                    }
                }
            }
        } catch (SQLException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return count;
    }

    public void createNewTagsTable() {
        try (Connection connection = getConnection(); Statement stmt = connection.createStatement()) {

            DatabaseMetaData dbm = connection.getMetaData();
            ResultSet tables = dbm.getTables(null, null, "NEWTAGS", null);
            if (tables.next()) {
                connection.setAutoCommit(false);
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
            } else {
                // Table is new: create it and seed the default tags
                connection.setAutoCommit(false);
                String table = "CREATE TABLE IF NOT EXISTS NEWTAGS (tag_id INT AUTO_INCREMENT," +
                        "tagkey VARCHAR," +
                        "type VARCHAR," +
                        "sportsislive BOOLEAN," +
                        "checktitle BOOLEAN," +
                        "checksubtitle BOOLEAN," +
                        "checkdesc BOOLEAN," +
                        "PRIMARY KEY (tag_id))";
                assert stmt != null;
                stmt.execute(table);
                connection.commit();
                NewTag asterisk = new NewTag();
                asterisk.setKey(" *");
                asterisk.setType("NEW");
                asterisk.setSportsAreLive(true);
                asterisk.setCheckTitle(true);
                asterisk.setCheckSubtitle(false);
                asterisk.setCheckDescription(false);
                int id = addNewTag(asterisk);
                asterisk.setId(id);

                NewTag newBracket = new NewTag();
                newBracket.setKey(" [NEW]");
                newBracket.setType("NEW");
                newBracket.setSportsAreLive(true);
                newBracket.setCheckTitle(true);
                newBracket.setCheckSubtitle(false);
                newBracket.setCheckDescription(false);
                id = addNewTag(newBracket);
                newBracket.setId(id);

                NewTag liveBracket = new NewTag();
                liveBracket.setKey(" [LIVE]");
                liveBracket.setType("LIVE");
                liveBracket.setSportsAreLive(true);
                liveBracket.setCheckTitle(true);
                liveBracket.setCheckSubtitle(false);
                liveBracket.setCheckDescription(false);
                id = addNewTag(liveBracket);
                liveBracket.setId(id);
            }
        } catch (SQLException e) {
            errorHandler(e);
        }
    }
}

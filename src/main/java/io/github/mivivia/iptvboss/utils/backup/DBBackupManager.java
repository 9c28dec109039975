/*
 * Creates, validates, lists, prunes and restores the zipped SQL-script backups of the
 * application's H2 database, all kept in one backups directory. A backup is made by scripting the
 * live database to a SQL file, zipping that single file as IPTVBoss-<millis>.h2.zip and deleting
 * the script. A restore first checks the archive, replays it into an isolated staged database
 * under a per-operation IPTVBoss-restore-<uuid> directory and validates it twice. It then hands
 * back a PreparedRestore whose install, rollback and complete steps swap the live files. Each step
 * writes an fsynced manifest, so recoverUnfinishedRestores can put the original files back after a
 * crash that happens mid-cutover.
 */
package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.DatabasePoolDiagnostics;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class DBBackupManager {

    /**
     * Name of the single entry a valid backup zip must contain; it is also used for the temporary
     * script written during backup and extraction.
     */
    private static final String RESTORE_SQL_FILENAME = "IPTVBoss.h2.sql";
    /**
     * Prefix of per-restore working directories inside the backup directory; recovery and artifact
     * cleanup find leftovers by this prefix.
     */
    private static final String RESTORE_TEMP_PREFIX = "IPTVBoss-restore-";
    private static final String RESTORE_MANIFEST_FILENAME = "restore-manifest.properties";
    /**
     * Upper bound on the uncompressed script size, 2 GiB (2,147,483,648 bytes).
     */
    private static final long MAX_RESTORE_SQL_BYTES = 2_147_483_648L;
    /**
     * Largest allowed uncompressed-to-compressed ratio, computed with integer division: 1,000,000
     * bytes from 5,000 gives 200 and passes, from 3,000 gives 333 and is rejected.
     */
    private static final long MAX_COMPRESSION_RATIO = 250L;
    /**
     * Always ends with a separator, so file names are appended to it directly.
     */
    private final String backupDirectory;

    public DBBackupManager() {
        String path = IPTVBoss.getMainFolder();
        // Creates the backups folder up front so later listing and zipping calls find it.
        File directory = new File(path + "backups");
        Utils.makeDirectories(directory);
        backupDirectory = path + "backups" + File.separatorChar;
    }

    /**
     * Synchronized, like cleanupBackups, so two backups never share the fixed temporary script
     * name at once. The caller's latch is counted down after the zip, the log line and cleanup, so
     * a waiter sees a finished backup.
     */
    public synchronized void doScript(CountDownLatch latch, long backupTime) {
        String name;
        name = backupDirectory + RESTORE_SQL_FILENAME;
        // Writes the live database out as SQL to the fixed script name in the backup directory;
        // the zip step below reads this file.
        IPTVBoss.getDatabase().scriptTo(name, new CountDownLatch(1));
        String zipFileName = backupDirectory + getBackupName(backupTime);
        // Zip failures are only logged, not thrown, so the size check below is what reports
        // whether a usable archive exists.
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            zipFile.addFile(new File(name));
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write("Error zipping database", LogLevel.INFO);
        }
        File zipFile = new File(zipFileName);
        // The archive counts as created only when it exists and is non-empty; either way just a
        // log line is written.
        if (zipFile.exists() && zipFile.length() > 0L) {
            IPTVBoss.getMainLogger().write("Local database backup created: " + zipFile.getAbsolutePath() + " (" + zipFile.length() + " bytes)", LogLevel.INFO);
        } else {
            IPTVBoss.getMainLogger().write("Local database backup could not be verified: " + zipFile.getAbsolutePath(), LogLevel.INFO);
        }
        // The plain script is removed after zipping so it is not picked up as a backup or left
        // taking space.
        File file = new File(name);
        if (file.exists()) {
            Utils.deleteFile(file);
        }
        // Cleanup failures are caught so that the latch below is still counted down.
        try {
            cleanupBackups();
        } catch (RuntimeException e) {
            IPTVBoss.getMainLogger().write("Database backup cleanup failed: " + e.getMessage(), LogLevel.INFO);
        }
        latch.countDown();
    }

    /**
     * Runs a backup synchronously and then checks the archive. Because one backupTime feeds both
     * doScript and the name built here, the file checked is the one just written. Throws
     * RestoreException when the result is not a valid restore archive.
     */
    public File createVerifiedLocalBackup() {
        long backupTime = System.currentTimeMillis();
        doScript(new CountDownLatch(1), backupTime);
        File backupFile = new File(backupDirectory + getBackupName(backupTime));
        validateRestoreArchive(backupFile);
        return backupFile;
    }

    /**
     * Only builds the path for a given timestamp; the file may not exist.
     */
    public File backupFile(long backupTime) {
        return new File(backupDirectory + getBackupName(backupTime));
    }

    /**
     * Turns a standalone .mv.db file into a restore-format zip without touching the live database.
     * The copy is opened from a temp directory, scripted to SQL and zipped, then checked with the
     * same rules as downloads. The caller owns the returned DetachedArchive and must close it to
     * delete the temp directory; on any failure that directory is removed here and a non-retryable
     * RestoreException is thrown.
     */
    public DetachedArchive archiveDatabaseCopy(File source) {
        Path directory = null;
        try {
            directory = Files.createTempDirectory("iptvboss-user-copy-");
            Path base = directory.resolve("database");
            // The copy is named database.mv.db so that opening the base path "database" finds it,
            // since H2 adds the .mv.db suffix itself.
            Files.copy(source.toPath(), directory.resolve("database.mv.db"));
            Database detached = Database.openWithRecovery(base.toString(), "user replay copy", false);
            Path sql = directory.resolve(RESTORE_SQL_FILENAME);
            try { detached.scriptTo(sql.toString(), new CountDownLatch(1)); }
            finally { detached.closeForFileOperation("user replay copy close"); }
            File archive = directory.resolve("database.zip").toFile();
            try (ZipFile zip = new ZipFile(archive)) { zip.addFile(sql.toFile()); }
            validateRestoreArchive(archive);
            return new DetachedArchive(directory, archive);
        } catch (Exception failure) {
            if (directory != null) {
                // Reuses the record's recursive delete to remove the partly built temp directory;
                // a null archive is enough for that.
                new DetachedArchive(directory, null).close();
            }
            throw new RestoreException("Could not prepare the NoGUI database for safe user replay.", failure, false);
        }
    }

    /**
     * Holds a temporary directory and the archive inside it; closing deletes the whole directory
     * tree.
     */
    public record DetachedArchive(Path directory, File archive) implements AutoCloseable {
        @Override
        public void close() {
            try (Stream<Path> paths = Files.walk(directory)) {
                // Reverse path order lists children before their parents, so each directory is
                // empty by the time it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            } catch (IOException failure) {
                IPTVBoss.getMainLogger().write("Temporary user-replay files could not be removed.", LogLevel.INFO);
            }
        }
    }

    /**
     * Accepts only an existing, non-empty zip that holds exactly one unencrypted file entry named
     * IPTVBoss.h2.sql, within the size and ratio limits. Any failure becomes a RestoreException
     * marked retryable, since it points to a bad download rather than a bad database.
     */
    public void validateRestoreArchive(File zipfile) {
        validateRestoreZip(zipfile);
        try (ZipFile zipFile = new ZipFile(zipfile)) {
            java.util.List<FileHeader> headers = zipFile.getFileHeaders();
            FileHeader header = zipFile.getFileHeader(RESTORE_SQL_FILENAME);
            // The compressed size must be positive before the ratio is computed, and the ordered
            // || stops evaluation early, so the division below never divides by zero.
            if (!zipFile.isValidZipFile()
                    || headers.size() != 1
                    || header == null
                    || header.isDirectory()
                    || header.isEncrypted()
                    || !RESTORE_SQL_FILENAME.equals(header.getFileName())
                    || header.getUncompressedSize() <= 0
                    || header.getUncompressedSize() > MAX_RESTORE_SQL_BYTES
                    || header.getCompressedSize() <= 0
                    || (header.getUncompressedSize() / header.getCompressedSize()) > MAX_COMPRESSION_RATIO) {
                throw new RestoreException("Downloaded database backup was not a valid IPTVBoss backup.", true);
            }
        } catch (IOException | RuntimeException e) {
            // A RestoreException thrown inside the try is passed on unchanged; other IO or runtime
            // errors are wrapped so callers always see a RestoreException.
            if (e instanceof RestoreException restoreException) {
                throw restoreException;
            }
            throw new RestoreException("Downloaded database backup was not a valid zip file.", e, true);
        }
    }

    /**
     * First phase of a restore, which leaves the live database untouched. It validates the
     * archive, extracts the script into a fresh UUID-named operation directory and replays it
     * strictly into a staged database there. It checks that database, closes it, reopens it and
     * checks it again. It returns a PreparedRestore pointing at staged.mv.db; on failure it closes
     * any open staged database, deletes the operation directory and throws RestoreException.
     */
    public PreparedRestore prepareRestore(File zipfile) {
        long started = System.nanoTime();
        validateRestoreArchive(zipfile);
        String operationId = UUID.randomUUID().toString();
        Path operationDirectory = Path.of(backupDirectory, RESTORE_TEMP_PREFIX + operationId);
        Path script = operationDirectory.resolve(RESTORE_SQL_FILENAME);
        String stagedBase = operationDirectory.resolve("staged").toString();
        Database restoreDatabase = null;
        try {
            Files.createDirectories(operationDirectory);
            // A PREPARING manifest is written before anything else, so a crash during preparation
            // leaves a directory that recovery simply deletes without touching live files.
            writeManifest(operationDirectory, operationId, "PREPARING", zipfile, Path.of(stagedBase), java.util.Map.of());
            IPTVBoss.displayingLoadingMessage("Restoring database in isolation...");
            try (ZipFile zipFile = new ZipFile(zipfile)) {
                zipFile.extractFile(RESTORE_SQL_FILENAME, operationDirectory.toString());
            }
            if (!Files.isRegularFile(script)) {
                throw new RestoreException("Could not find the database file in the backup.", true);
            }
            // The staged base is "<operation dir>/staged", so H2 creates staged.mv.db beside the
            // extracted script.
            restoreDatabase = Database.openWithRecovery(stagedBase, "database restore temporary database create", false);
            try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase(operationId, "sql-replay-validation")) {
                restoreDatabase.restoreStrict(script.toString());
                validatePreparedDatabase(restoreDatabase);
                phase.succeeded();
            } finally {
                // The staged database is closed, and the reference cleared, whatever the replay
                // outcome, so the catch block does not close it a second time.
                restoreDatabase.closeForFileOperation("database restore temporary database close");
                restoreDatabase = null;
            }

            // Reopening from disk proves that the replayed data was persisted and that the file
            // opens on its own, not just through the connection that wrote it.
            try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase(operationId, "staging-reopen-validation")) {
                restoreDatabase = Database.openWithRecovery(stagedBase, "database restore prepared database reopen", false);
                validatePreparedDatabase(restoreDatabase);
                phase.succeeded();
            }
            restoreDatabase.closeForFileOperation("database restore prepared database verification");
            restoreDatabase = null;

            File stagedDatabase = new File(stagedBase + ".mv.db");
            // A missing or zero-length staged file would replace the live database with nothing,
            // so it is rejected here.
            if (!stagedDatabase.isFile() || stagedDatabase.length() <= 0L) {
                throw new RestoreException("Restored database file was not created.", false);
            }
            // PREPARED marks the staged file as complete; recovery still treats this state as safe
            // to discard.
            writeManifest(operationDirectory, operationId, "PREPARED", zipfile, Path.of(stagedBase), java.util.Map.of());
            logRestoreTiming(operationId, "preparation", started);
            return new PreparedRestore(operationId, operationDirectory, stagedDatabase.toPath(), zipfile, false);
        } catch (IOException | SQLException | RuntimeException e) {
            logRestoreTiming(operationId, "preparation-failed", started);
            if (restoreDatabase != null) {
                try { restoreDatabase.closeForFileOperation("database restore preparation failure"); }
                catch (RuntimeException ignored) { }
            }
            cleanupOperationDirectory(operationDirectory);
            // Messages from RestoreExceptions thrown inside the try, such as the missing-script
            // case, are kept rather than replaced by the generic message.
            if (e instanceof RestoreException restoreException) throw restoreException;
            throw new RestoreException("Failed to prepare the database restore.", e, false);
        }
    }

    /**
     * Throws SQLException unless the database has the USERS, LAYOUTS and SETTINGS tables, a
     * non-blank identifier after createDatabaseIdentifier, settings that Config can load, and
     * counts that can be read from each of the three tables.
     */
    private void validatePreparedDatabase(final Database restoreDatabase) throws SQLException {
        try (java.sql.Connection connection = restoreDatabase.getConnection(); java.sql.ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
            final Set<String> tableNames = new HashSet<>();
            while (tables.next()) tableNames.add(tables.getString("TABLE_NAME").toUpperCase(java.util.Locale.ROOT));
            for (final String required : List.of("USERS", "LAYOUTS", "SETTINGS")) {
                if (!tableNames.contains(required)) throw new SQLException("Prepared database is missing required table " + required);
            }
        }
        restoreDatabase.createDatabaseIdentifier();
        String databaseIdentity = restoreDatabase.loadIdentifier();
        if (databaseIdentity == null || databaseIdentity.isBlank()) {
            throw new SQLException("Prepared database has no usable database identity");
        }
        Config preparedConfig = new Config(restoreDatabase);
        try {
            // Settings are loaded while GUI backup dirty marking is suppressed. The checked
            // SQLException is wrapped to pass out of the lambda and unwrapped below, so callers
            // see the original SQLException.
            IPTVBoss.suppressGuiBackupDirtyMarking(() -> {
                try {
                    preparedConfig.loadSettings();
                } catch (SQLException exception) {
                    throw new RuntimeException(exception);
                }
            });
        } catch (RuntimeException exception) {
            if (exception.getCause() instanceof SQLException sqlException) throw sqlException;
            throw exception;
        }
        try (java.sql.Connection connection = restoreDatabase.getConnection(); java.sql.Statement statement = connection.createStatement()) {
            statement.executeQuery("SELECT COUNT(*) FROM USERS").close();
            statement.executeQuery("SELECT COUNT(*) FROM LAYOUTS").close();
            statement.executeQuery("SELECT COUNT(*) FROM SETTINGS").close();
        }
    }

    /**
     * Elapsed time is taken from System.nanoTime and converted to whole milliseconds; nothing is
     * logged before the main logger exists.
     */
    private void logRestoreTiming(String operationId, String phase, long started) {
        if (IPTVBoss.getMainLogger() != null) {
            IPTVBoss.getMainLogger().write("XC database restore phase | operation=" + operationId + " | phase=" + phase
                + " | elapsedMs=" + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started), LogLevel.INFO);
        }
    }

    /**
     * Rewrites the whole manifest for an operation. Each original-copy pair is stored as
     * destination.N and original.N in map iteration order; two entries give indices 0 and 1 and
     * destinationCount=2. The file and then its directory are fsynced so the recorded state
     * survives a crash.
     */
    private void writeManifest(Path operationDirectory, String operationId, String state, File archive, Path stagedBase, java.util.Map<Path, Path> originalCopies) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("operationId", operationId);
        properties.setProperty("state", state);
        // A null archive is stored as an empty value because Properties does not accept null
        // values.
        properties.setProperty("archive", archive == null ? "" : archive.getAbsolutePath());
        properties.setProperty("stagedBase", stagedBase.toAbsolutePath().toString());
        int index = 0;
        for (java.util.Map.Entry<Path, Path> entry : originalCopies.entrySet()) {
            properties.setProperty("destination." + index, entry.getKey().toAbsolutePath().toString());
            properties.setProperty("original." + index, entry.getValue().toAbsolutePath().toString());
            index++;
        }
        properties.setProperty("destinationCount", Integer.toString(index));
        Path manifest = operationDirectory.resolve(RESTORE_MANIFEST_FILENAME);
        try (java.io.OutputStream output = new java.io.FileOutputStream(manifest.toFile())) {
            properties.store(output, "IPTVBoss database restore operation");
            if (output instanceof java.io.FileOutputStream fileOutputStream) {
                fileOutputStream.getFD().sync();
            }
        }
        fsyncDirectory(operationDirectory);
    }

    /**
     * Opening a directory for READ and forcing it makes a newly created or renamed entry durable
     * where the platform allows it.
     */
    private void fsyncDirectory(Path directory) {
        try (java.nio.channels.FileChannel channel = java.nio.channels.FileChannel.open(directory, java.nio.file.StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException ignored) {
            // Directory fsync is not supported consistently on all filesystems.
        }
    }

    /**
     * Run at startup to settle restore directories left by an interrupted run. PREPARING,
     * PREPARED, COMMITTED and ROLLED_BACK directories are just deleted, since the live files are
     * either untouched or already final. Any other state, such as CUTTING_OVER, INSTALLED or
     * ROLLING_BACK, has each recorded destination put back from its original copy. Returns false
     * if any operation could not be recovered; its directory is then kept for a later attempt.
     */
    public boolean recoverUnfinishedRestores() {
        File backupDir = new File(backupDirectory);
        File[] operations = backupDir.listFiles(file -> file.isDirectory() && file.getName().startsWith(RESTORE_TEMP_PREFIX));
        if (operations == null) {
            return true;
        }
        boolean recovered = true;
        for (File operation : operations) {
            Path manifestPath = operation.toPath().resolve(RESTORE_MANIFEST_FILENAME);
            // Without a manifest there is no record of touched files, so the directory is treated
            // as disposable.
            if (!Files.isRegularFile(manifestPath)) {
                cleanupOperationDirectory(operation.toPath());
                continue;
            }
            try (java.io.InputStream input = Files.newInputStream(manifestPath)) {
                Properties properties = new Properties();
                properties.load(input);
                String state = properties.getProperty("state", "");
                if ("COMMITTED".equals(state) || "ROLLED_BACK".equals(state) || "PREPARING".equals(state) || "PREPARED".equals(state)) {
                    cleanupOperationDirectory(operation.toPath());
                    continue;
                }
                // A missing count counts as zero, so a manifest written before any original was
                // recorded just leads to deleting the directory.
                int count = Integer.parseInt(properties.getProperty("destinationCount", "0"));
                for (int index = 0; index < count; index++) {
                    Path destination = Path.of(properties.getProperty("destination." + index));
                    Path original = Path.of(properties.getProperty("original." + index));
                    // A missing original copy means the destination did not exist before the
                    // restore, so the restored file is deleted rather than replaced.
                    if (Files.isRegularFile(original)) {
                        Files.copy(original, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.deleteIfExists(destination);
                    }
                }
                cleanupOperationDirectory(operation.toPath());
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Recovered unfinished database restore operation: " + operation.getName(), LogLevel.INFO);
                }
            } catch (Exception recoveryFailure) {
                recovered = false;
                if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Database restore recovery failed for " + operation.getName(), LogLevel.INFO);
                    IPTVBoss.getMainLogger().write(recoveryFailure, LogLevel.INFO);
                }
            }
        }
        return recovered;
    }

    /**
     * Second phase of a restore, tied to the manager's manifest and cleanup helpers. Expected
     * order: install, then complete to keep the new database or rollback to revert. close only
     * discards the working files and does not restore originals, so an installed restore that
     * should be undone needs rollback before close. Each instance is single-use; once completed,
     * later calls do nothing or throw.
     */
    public final class PreparedRestore implements AutoCloseable {
        private final String operationId;
        private final Path operationDirectory;
        private final Path stagedDatabase;
        private final File archive;
        /**
         * Maps each normalized live destination to its backup copy in originals/; insertion order
         * fixes the manifest indices.
         */
        private final java.util.LinkedHashMap<Path, Path> originalCopies = new java.util.LinkedHashMap<>();
        /**
         * Maps each live destination to its staged sibling file; rollback only touches
         * destinations listed here.
         */
        private final java.util.LinkedHashMap<Path, Path> stagedDestinations = new java.util.LinkedHashMap<>();
        private boolean installed;
        private boolean completed;
        /**
         * Left mutable so doRestore can decide after preparation whether the source archive is
         * deleted.
         */
        private boolean deleteArchiveOnClose;

        private PreparedRestore(String operationId, Path operationDirectory, Path stagedDatabase, File archive, boolean deleteArchiveOnClose) {
            this.operationId = operationId;
            this.operationDirectory = operationDirectory;
            this.stagedDatabase = stagedDatabase;
            this.archive = archive;
            this.deleteArchiveOnClose = deleteArchiveOnClose;
        }

        public String operationId() { return operationId; }
        public Path stagedDatabase() { return stagedDatabase; }

        /**
         * Closes both databases, then for every target copies the current file to
         * originals/N.mv.db. It copies the staged database to a sibling file in the target's own
         * directory and writes a manifest after each step. Only after all copies are made are the
         * siblings atomically moved into place. Any failure triggers rollback, with rollback
         * errors attached as suppressed, and a RestoreException.
         */
        private void install() {
            if (completed) throw new IllegalStateException("Prepared restore is already closed.");
            if (installed) return;
            long started = System.nanoTime();
            try {
                IPTVBoss.displayingLoadingMessage("Closing database for restore cutover...");
                try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase(operationId, "active-h2-shutdown")) {
                    // The programmes database and the main database are both closed before their
                    // files are replaced, so no open handle writes over the restored file.
                    IPTVBoss.closeProgrammesDatabaseForFileOperation("database restore cutover");
                    IPTVBoss.closeMainDatabaseForFileOperation("database restore cutover");
                    phase.succeeded();
                }
                try (DatabasePoolDiagnostics.Phase phase = DatabasePoolDiagnostics.phase(operationId, "file-replacement")) {
                    java.util.List<Path> destinations = getRestoreTargetFiles();
                    Path originalsDirectory = operationDirectory.resolve("originals");
                    Files.createDirectories(originalsDirectory);
                    // A CUTTING_OVER manifest is written before the first live file is touched, so
                    // a crash from here on is undone by recovery.
                    writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
                    int index = 0;
                    for (Path destination : destinations) {
                        if (destination == null) continue;
                        Path normalized = destination.toAbsolutePath().normalize();
                        // The staged copy sits in the destination's own directory so the final
                        // move stays on one filesystem and can be atomic; for example
                        // IPTVBoss.mv.db gets IPTVBoss.mv.db.restore-<id>.staged.
                        Path stagedDestination = normalized.resolveSibling(normalized.getFileName() + ".restore-" + operationId + ".staged");
                        // Originals are numbered by position, so two targets give
                        // originals/0.mv.db and originals/1.mv.db.
                        Path original = originalsDirectory.resolve((index++) + ".mv.db");
                        if (Files.exists(normalized)) Files.copy(normalized, original, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        else Files.deleteIfExists(original);
                        originalCopies.put(normalized, original);
                        Files.copy(stagedDatabase, stagedDestination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        stagedDestinations.put(normalized, stagedDestination);
                        writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
                    }
                    for (java.util.Map.Entry<Path, Path> entry : stagedDestinations.entrySet()) {
                        atomicReplace(entry.getValue(), entry.getKey());
                        writeManifest(operationDirectory, operationId, "CUTTING_OVER", archive, stagedDatabase, originalCopies);
                    }
                    installed = true;
                    writeManifest(operationDirectory, operationId, "INSTALLED", archive, stagedDatabase, originalCopies);
                    phase.succeeded();
                }
                logRestoreTiming(operationId, "cutover-replacement", started);
            } catch (IOException | RuntimeException e) {
                logRestoreTiming(operationId, "cutover-replacement-failed", started);
                try { rollback(); } catch (RuntimeException rollbackFailure) { e.addSuppressed(rollbackFailure); }
                if (e instanceof RestoreException restoreException) throw restoreException;
                throw new RestoreException("Failed to install the prepared database restore.", e, false);
            }
        }

        /**
         * Closes both databases, deletes each destination that had a staged copy and copies its
         * original back when one exists. ROLLING_BACK is recorded first and ROLLED_BACK last, so
         * recovery resumes an interrupted rollback. An IO failure leaves state for
         * recoverUnfinishedRestores and is thrown as a RestoreException.
         */
        private void rollback() {
            if (completed) return;
            try {
                writeManifest(operationDirectory, operationId, "ROLLING_BACK", archive, stagedDatabase, originalCopies);
                IPTVBoss.closeProgrammesDatabaseForFileOperation("database restore rollback");
                IPTVBoss.closeMainDatabaseForFileOperation("database restore rollback");
                for (Path destination : stagedDestinations.keySet()) {
                    Files.deleteIfExists(destination);
                    Path original = originalCopies.get(destination);
                    if (original != null && Files.exists(original)) Files.copy(original, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                installed = false;
                writeManifest(operationDirectory, operationId, "ROLLED_BACK", archive, stagedDatabase, originalCopies);
            } catch (IOException e) {
                throw new RestoreException("Database restore rollback failed; recovery is required.", e, false);
            }
        }

        /**
         * Writing COMMITTED before deleting anything means a crash during cleanup leaves a
         * directory that recovery deletes without reverting the installed files.
         */
        private void complete() {
            if (completed) return;
            try { writeManifest(operationDirectory, operationId, "COMMITTED", archive, stagedDatabase, originalCopies); }
            catch (IOException e) { throw new RestoreException("Could not commit the database restore manifest.", e, false); }
            completed = true;
            cleanupOperationDirectory(operationDirectory);
            if (deleteArchiveOnClose && archive != null && archive.exists()) Utils.deleteFile(archive);
        }

        @Override
        public void close() {
            // After complete this is a no-op; otherwise it removes the working directory and, if
            // requested, the archive, without touching live files.
            if (completed) return;
            cleanupOperationDirectory(operationDirectory);
            if (deleteArchiveOnClose && archive != null && archive.exists()) Utils.deleteFile(archive);
            completed = true;
        }
    }

    /**
     * The active database path is always a target; a server instance also replaces the main
     * folder's db/IPTVBoss.mv.db. The LinkedHashSet drops a duplicate when both paths are equal
     * and keeps the active path first.
     */
    private java.util.List<Path> getRestoreTargetFiles() {
        String activePath = IPTVBoss.getDbPath();
        if (activePath == null || activePath.isBlank()) {
            throw new RestoreException("The active database path is unavailable.", false);
        }
        LinkedHashSet<Path> targets = new LinkedHashSet<>();
        targets.add(Path.of(activePath));
        if (IPTVBoss.isServerInstance()) {
            targets.add(Path.of(IPTVBoss.getMainFolder(), "db", "IPTVBoss.mv.db"));
        }
        return java.util.List.copyOf(targets);
    }

    /**
     * A missing atomic-move capability is turned into an IOException so install's catch block
     * rolls back instead of leaving a half-copied file.
     */
    private void atomicReplace(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            fsyncDirectory(destination.toAbsolutePath().getParent());
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            throw new IOException("Atomic database replacement is not supported for " + destination, e);
        }
    }

    /**
     * Deletes depth-first, emptying each subdirectory before it is removed; a null or missing
     * directory is ignored.
     */
    private void cleanupOperationDirectory(Path operationDirectory) {
        if (operationDirectory == null || !Files.exists(operationDirectory)) return;
        File[] files = operationDirectory.toFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    cleanupOperationDirectory(file.toPath());
                }
                Utils.deleteFile(file);
            }
        }
        Utils.deleteFile(operationDirectory.toFile());
    }

    /**
     * Runs prepare, install and complete in one call and removes the archive afterwards when
     * delete is true. Exceptions propagate to the caller, but the latch is always counted down and
     * the PreparedRestore always closed, which does nothing after a successful complete.
     */
    public void doRestore(File zipfile, CountDownLatch latch, boolean delete) {
        PreparedRestore preparedRestore = null;
        try {
            preparedRestore = prepareRestore(zipfile);
            preparedRestore.deleteArchiveOnClose = delete;
            installPreparedRestore(preparedRestore);
            completePreparedRestore(preparedRestore);
            IPTVBoss.displayingLoadingMessage("Finished Restoring database...");
        } finally {
            if (preparedRestore != null) {
                preparedRestore.close();
            } else if (delete && zipfile != null && zipfile.exists()) {
                Utils.deleteFile(zipfile);
            }
            latch.countDown();
        }
    }

    /**
     * Unlike rollback and complete below, a null restore is rejected here rather than ignored.
     */
    public void installPreparedRestore(final PreparedRestore preparedRestore) {
        Objects.requireNonNull(preparedRestore, "preparedRestore");
        preparedRestore.install();
    }

    public void rollbackPreparedRestore(final PreparedRestore preparedRestore) {
        if (preparedRestore != null) {
            preparedRestore.rollback();
        }
    }

    public void completePreparedRestore(final PreparedRestore preparedRestore) {
        if (preparedRestore != null) {
            preparedRestore.complete();
        }
    }

    /**
     * Deletes a leftover script in the backup directory and every entry there whose name starts
     * with the restore prefix.
     */
    public void cleanupRestoreArtifacts() {
        cleanupRestoreArtifacts(null);
    }

    private void validateRestoreZip(File zipfile) {
        if (zipfile == null || !zipfile.exists() || zipfile.length() <= 0L) {
            throw new RestoreException("Downloaded database backup was missing or empty.", true);
        }
    }

    private File getRestoreTargetFile() {
        if (IPTVBoss.isServerInstance()) {
            return new File(IPTVBoss.getDbPath().substring(0, IPTVBoss.getDbPath().length() - 6) + "_COPY.mv.db");
        }
        return new File(IPTVBoss.getDbPath());
    }

    private void cleanupRestoreArtifacts(String restoreBase) {
        File restoreScript = new File(backupDirectory + RESTORE_SQL_FILENAME);
        if (restoreScript.exists()) {
            Utils.deleteFile(restoreScript);
        }
        cleanupRestoreDatabaseFiles(restoreBase);
    }

    private void cleanupRestoreDatabaseFiles(String restoreBase) {
        File backupDir = new File(backupDirectory);
        File[] directoryListing = backupDir.listFiles();
        if (directoryListing == null) {
            return;
        }
        for (File file : directoryListing) {
            String fileName = file.getName();
            // With a specific base, files are matched by absolute-path prefix; with null, only by
            // the restore directory name prefix.
            boolean matchesSpecificRestore = restoreBase != null && file.getAbsolutePath().startsWith(restoreBase);
            boolean matchesRestorePrefix = restoreBase == null && fileName.startsWith(RESTORE_TEMP_PREFIX);
            if (matchesSpecificRestore || matchesRestorePrefix) {
                Utils.deleteFile(file);
            }
        }
    }

    /**
     * Failures of archive checks are flagged retryable, meaning a fresh download may succeed;
     * preparation and cutover failures are not.
     */
    public static class RestoreException extends RuntimeException {
        private final boolean retryableCloudDownloadFailure;

        public RestoreException(String message, boolean retryableCloudDownloadFailure) {
            super(message);
            this.retryableCloudDownloadFailure = retryableCloudDownloadFailure;
        }

        public RestoreException(String message, Throwable cause, boolean retryableCloudDownloadFailure) {
            super(message, cause);
            this.retryableCloudDownloadFailure = retryableCloudDownloadFailure;
        }

        public boolean isRetryableCloudDownloadFailure() {
            return retryableCloudDownloadFailure;
        }
    }

    /**
     * Doubles each single quote for SQL string literals, so it's becomes it''s; null stays null.
     */
    public static String escapeSql(String input) {
        return (input == null) ? null : input.replace("'","''");
    }

    /**
     * Lists every entry in the backups folder whose name contains "IPTVBoss-"; an unreadable
     * directory gives an empty list.
     */
    public ArrayList<Backup> getBackups() {
        ArrayList<Backup> backups = new ArrayList<>();
        String path = IPTVBoss.getMainFolder();
        File directory = new File(path + "/backups");
        File[] directoryListing = directory.listFiles();
        if (directoryListing != null) {
            for (File backup : directoryListing) {
                String name = backup.getName();
                if (name.contains("IPTVBoss-")) {
                    backups.add(new Backup(backup, true));
                }
            }
        }
        return backups;
    }

    /**
     * Sorts the backups by Backup's natural order and restores the first whose archive exists and
     * is larger than 50,000 bytes, then stops. The latch is counted down even when nothing
     * qualifies or the restore throws.
     */
    public void restoreLatestBackup(CountDownLatch latch) {
        try {
            ArrayList<Backup> backups = getBackups();

            Collections.sort(backups);
            for (Backup backup: backups) {
                File file = backup.getDbBackup();
                if (file.exists() && file.length() > 50000) {
                    backup.restoreDatabase(false);
                    return;
                }
            }
        } finally {
            latch.countDown();
        }
    }

    /**
     * A backupTime of 123 gives IPTVBoss-123.h2.zip; the scans below strip the same prefix and
     * suffix to read the number back.
     */
    private String getBackupName(long backupTime) {
        return "IPTVBoss-" + backupTime + ".h2.zip";
    }

    /**
     * Every directory entry is wrapped as a Backup and handed to the retention policy, which picks
     * the ones to remove. The retention period defaults to 5 days when no config is loaded.
     */
    public synchronized void cleanupBackups() {
        File dir = new File(backupDirectory);
        File[] directoryListing = dir.listFiles();
        if (directoryListing == null) return;

        ArrayList<Backup> backups = new ArrayList<>();
        for (File backupFile : directoryListing) {
            backups.add(new Backup(backupFile, true));
        }
        int retentionDays = IPTVBoss.getConfig() == null ? 5 : IPTVBoss.getConfig().getBackupDays();
        for (Backup backup : BackupRetentionPolicy.selectForDeletion(
                backups, Backup::getLocalDateTime, retentionDays, LocalDate.now(), ignored -> false)) {
            IPTVBoss.getMainLogger().write("Deleting backup: " + backup, LogLevel.INFO);
            backup.remove();
        }
    }

    /**
     * Returns the absolute path of the backup with the largest timestamp, or null if none parses.
     * As it scans, it deletes entries that lack the prefix or whose stripped name is not a number;
     * IPTVBoss-42.h2.zip reads as 42.
     */
    public String getMostRecentBackup() {
        File dir = new File(backupDirectory);
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            long mostRecent = 0L;
            File mostRecentFile = null;
            for (File backup : directoryListing) {
                String name = backup.getName();
                if (name.contains("IPTVBoss-")) {
                    name = name.replace("IPTVBoss-","");
                    name = name.replace(".h2.zip","");
                    try {
                        long backupTime = Long.parseLong(name);
                        if (backupTime > mostRecent) {
                            mostRecent = backupTime;
                            mostRecentFile = backup;
                        }
                    } catch (NumberFormatException e) {
                        Utils.deleteFile(backup);
                    }
                } else {
                    Utils.deleteFile(backup);
                }
            }
            if (mostRecentFile != null) {
                return mostRecentFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Same scan and deletions as getMostRecentBackup but returns the timestamp itself, or 0 when
     * no backup is found or the directory cannot be read.
     */
    public long getMostRecentBackupTime() {
        File dir = new File(backupDirectory);
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            long mostRecent = 0L;
            for (File backup : directoryListing) {
                String name = backup.getName();
                if (name.contains("IPTVBoss-")) {
                    name = name.replace("IPTVBoss-","");
                    name = name.replace(".h2.zip","");
                    try {
                        long backupTime = Long.parseLong(name);
                        if (backupTime > mostRecent) {
                            mostRecent = backupTime;
                        }
                    } catch (NumberFormatException e) {
                        Utils.deleteFile(backup);
                    }
                } else {
                    Utils.deleteFile(backup);
                }
            }
            return mostRecent;
        }
        return 0L;
    }
}

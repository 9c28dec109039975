/*
 * Runs the application headless and checks restores of local database archives. A restore brings
 * back the archived layouts, and a rollback archive taken later brings back the newer state. A
 * damaged archive is refused, and the open database is left as it was. start runs once for the
 * class, so both tests work on the same runtime and database.
 */
package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Local database backups (DBBackupManager) restored through IPTVBoss.restoreDatabaseArchive. */
class DatabaseBackupRestoreTest {

    @BeforeAll
    static void start() throws Exception {
        HeadlessRuntime.start();
    }

    /**
     * Layout names sorted as stored in the database, used for the membership and count checks.
     */
    private static List<String> layoutNames() {
        return IPTVBoss.getDatabase().getLayouts().stream().map(Layout::getName).sorted().toList();
    }

    @Test
    void restoreRemovesLaterLayoutAndRollbackArchiveBringsItBack() throws Exception {
        HeadlessRuntime.addLayout("Kept");
        File backup = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();
        // Keeps the two backups a few milliseconds apart.
        Thread.sleep(5);
        HeadlessRuntime.addLayout("MadeAfterBackup");
        File rollback = IPTVBoss.getDatabaseBackuper().createVerifiedLocalBackup();

        IPTVBoss.restoreDatabaseArchive(backup, "test restore", false);
        assertTrue(layoutNames().contains("Kept"));
        assertFalse(layoutNames().contains("MadeAfterBackup"));
        // The layout manager's list must match the database after a restore, so the restore has to
        // reload the in-memory layouts as well.
        assertEquals(layoutNames().size(), IPTVBoss.getLayoutManager().getLayouts().size());

        IPTVBoss.restoreDatabaseRollbackArchive(rollback, "test rollback", false);
        assertTrue(layoutNames().containsAll(List.of("Kept", "MadeAfterBackup")));
        assertEquals(layoutNames().size(), IPTVBoss.getLayoutManager().getLayouts().size());
        assertTrue(backup.exists() && rollback.exists(), "a local restore keeps its archive");
    }

    @Test
    void damagedArchiveIsRefusedAndTheDatabaseStays() throws Exception {
        HeadlessRuntime.addLayout("Survivor");
        // The name follows the backup folder's naming. The bytes start with the zip local-header
        // signature "PK\3\4" followed by junk, so the file looks like a zip but cannot be read as
        // one.
        File damaged = new File(IPTVBoss.getMainFolder() + "backups" + File.separator + "IPTVBoss-1.h2.zip");
        Files.write(damaged.toPath(), new byte[] {'P', 'K', 3, 4, 1, 2, 3});
        assertThrows(RuntimeException.class, () -> IPTVBoss.restoreDatabaseArchive(damaged, "test damaged", false));
        // After the refusal the database must still be open and keep the layout added just before.
        assertTrue(IPTVBoss.getDatabase().isOpen());
        assertTrue(layoutNames().contains("Survivor"));
        // A null archive is rejected with a RuntimeException as well.
        assertThrows(RuntimeException.class, () -> IPTVBoss.getDatabaseBackuper().validateRestoreArchive(null));
        Files.deleteIfExists(damaged.toPath());
    }
}

/*
 * Marks a pending administrator reset by the presence of a small file in the main data folder.
 * requestReset writes the file and restricts it to its owner, isPending checks that it exists as a
 * regular file, and clearReset deletes it. Only whether the file exists matters, not what it
 * contains.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BossAdminResetState {
    private static final String FILE_NAME = "xc-server-admin-reset.json";

    private BossAdminResetState() {
    }

    public static boolean isPending() {
        String mainFolder = IPTVBoss.getMainFolder();
        // A null data folder counts as not pending rather than as an error.
        return mainFolder != null && Files.isRegularFile(Path.of(mainFolder, FILE_NAME));
    }

    public static void requestReset() {
        // Unlike the other two methods, writing requires a folder and fails on a null or blank
        // one.
        Path path = Path.of(requireMainFolder(), FILE_NAME);
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, "reset-pending\n");
            PrivateFilePermissions.restrictToOwner(path);
        } catch (IOException e) {
            throw new IllegalStateException("Could not persist the XC administrator reset state.", e);
        }
    }

    public static void clearReset() {
        String mainFolder = IPTVBoss.getMainFolder();
        // With no data folder there is nothing to delete, so clearing does nothing; deleteIfExists
        // also makes a repeated clear harmless.
        if (mainFolder == null) {
            return;
        }
        try {
            Files.deleteIfExists(Path.of(mainFolder, FILE_NAME));
        } catch (IOException e) {
            throw new IllegalStateException("Could not clear the XC administrator reset state.", e);
        }
    }

    private static String requireMainFolder() {
        String mainFolder = IPTVBoss.getMainFolder();
        if (mainFolder == null || mainFolder.isBlank()) {
            throw new IllegalStateException("IPTVBoss data directory is not initialized.");
        }
        return mainFolder;
    }
}

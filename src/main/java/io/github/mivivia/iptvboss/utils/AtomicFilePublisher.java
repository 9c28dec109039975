/*
 * Stage-then-move helpers. A writer asks stagingPath for a temporary file beside the target,
 * writes it, then calls publish; deleteQuietly removes a stage that was left behind.
 */
package io.github.mivivia.iptvboss.utils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Writes a file beside its target first and then moves it into place, so readers never see a half-written file. */
public final class AtomicFilePublisher {

    private AtomicFilePublisher() {
    }

    public static Path stagingPath(Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // A leading dot and a random UUID give a dot-prefixed name that differs between concurrent
        // writers of the same target.
        String name = "." + target.getFileName() + "." + UUID.randomUUID() + ".tmp";
        return parent == null ? Path.of(name) : parent.resolve(name);
    }

    public static void publish(Path staged, Path target) throws IOException {
        try {
            Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support the replace still happens, but as an ordinary move.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            // IOExceptions are swallowed, so callers can use this in cleanup paths without another
            // try block.
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}

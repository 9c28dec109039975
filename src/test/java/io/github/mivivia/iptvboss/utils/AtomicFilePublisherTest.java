/*
 * Checks that a file staged beside its target and then published replaces the target's content,
 * and that leftover staged files can be removed. The test asks for a staging path, writes new
 * content there over an existing target, publishes it, and then cleans up a fresh leftover.
 */
package io.github.mivivia.iptvboss.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AtomicFilePublisherTest {

    @Test
    void stagedFileIsHiddenBesideTheTargetAndReplacesItOnPublish(@TempDir Path dir) throws Exception {
        Path target = dir.resolve("output").resolve("Layout.m3u");
        Path staged = AtomicFilePublisher.stagingPath(target);
        assertEquals(target.getParent(), staged.getParent(), "same folder, so the move can be atomic");
        // Nothing in the test creates the "output" folder, so stagingPath is expected to create
        // it.
        assertTrue(Files.isDirectory(target.getParent()));
        assertTrue(staged.getFileName().toString().startsWith("."));
        // Two calls for the same target must give different paths, so separate writes never share
        // one staging file.
        assertFalse(staged.equals(AtomicFilePublisher.stagingPath(target)), "each write stages to its own file");

        Files.writeString(target, "old");
        Files.writeString(staged, "#EXTM3U\n");
        AtomicFilePublisher.publish(staged, target);
        assertEquals("#EXTM3U\n", Files.readString(target));
        assertFalse(Files.exists(staged));

        // deleteQuietly must not throw on null or on a path already moved away by publish; only
        // the third call has a real file to remove.
        AtomicFilePublisher.deleteQuietly(null);
        AtomicFilePublisher.deleteQuietly(staged);
        Path leftover = AtomicFilePublisher.stagingPath(target);
        Files.writeString(leftover, "partial");
        AtomicFilePublisher.deleteQuietly(leftover);
        assertFalse(Files.exists(leftover));
    }
}

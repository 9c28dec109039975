/*
 * Tries POSIX owner read and write first. Where the file system does not support that, it replaces
 * the file's ACL with a single full-access entry for the file's owner. A null or missing path does
 * nothing, and I/O or unsupported-operation errors are swallowed in both steps.
 */
package io.github.mivivia.iptvboss.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Limits a server state file to its owner (POSIX 0600, or an owner-only ACL on Windows). */
final class PrivateFilePermissions {

    private PrivateFilePermissions() {
    }

    static void restrictToOwner(Path target) {
        if (target == null || !Files.exists(target)) {
            return;
        }
        try {
            Files.setPosixFilePermissions(target,
                    Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            // Success on POSIX ends here, and the ACL step is only a fallback.
            return;
        } catch (IOException | UnsupportedOperationException ignored) {
        }
        try {
            AclFileAttributeView view = Files.getFileAttributeView(target, AclFileAttributeView.class);
            if (view == null) {
                return;
            }
            // The new list holds just this entry, so any existing access for other users or groups
            // is removed.
            view.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(Files.getOwner(target))
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build()));
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }
}

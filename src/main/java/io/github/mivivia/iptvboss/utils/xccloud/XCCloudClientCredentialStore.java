/*
 * Stores one client credential as pretty-printed JSON at a single path and reads it back. load
 * reports "absent" when the file is missing or lacks a token or server id. save writes a sibling
 * temporary file, narrows its permissions to the owner, then moves it over the target. The public
 * operations are synchronized on the instance, so calls through one store never interleave. I/O
 * failures surface as IllegalStateException.
 */
package io.github.mivivia.iptvboss.utils.xccloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Owner-only persistence for the XC cloud client credential.
 */
public final class XCCloudClientCredentialStore {

    /**
     * One mapper is shared by every instance and is only used to read and write, never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path path;

    public XCCloudClientCredentialStore() {
        // The default location is "xc-cloud-client.json" inside the application's main folder.
        this(Path.of(IPTVBoss.getMainFolder(), "xc-cloud-client.json"));
    }

    public XCCloudClientCredentialStore(Path path) {
        this.path = path;
    }

    public synchronized Optional<XCCloudClientCredential> load() {
        // A missing file, or a path that is a directory, means no credential rather than an error;
        // malformed JSON still throws.
        if (!Files.isRegularFile(this.path)) {
            return Optional.empty();
        }
        try {
            XCCloudClientCredential credential = MAPPER.readValue(this.path.toFile(), XCCloudClientCredential.class);
            // A credential with a blank token or server id is reported as empty, exactly as if no
            // file existed.
            if (credential.token == null || credential.token.isBlank()
                    || credential.serverId == null || credential.serverId.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(credential);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the XC cloud client credential.", exception);
        }
    }

    public synchronized void save(XCCloudClientCredential credential) {
        // For example, "xc-cloud-client.json" gets "xc-cloud-client.json.tmp" in the same
        // directory, so the later move stays on one filesystem.
        Path temporary = this.path.resolveSibling(this.path.getFileName() + ".tmp");
        try {
            // getParent is null for a bare file name, and then no directories are created.
            if (this.path.getParent() != null) {
                Files.createDirectories(this.path.getParent());
            }
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), credential);
            // Restricting the temporary file first means the file that appears at the final path
            // already carries owner-only permissions.
            restrictToOwner(temporary);
            try {
                // An atomic replace lets a concurrent reader see either the old or the new file.
                // If the filesystem rejects it, a plain replace is tried, and that move's failure
                // propagates.
                Files.move(temporary, this.path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicFailure) {
                Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
            }
            // This is applied again at the final path, so the restriction holds whichever move
            // succeeded.
            restrictToOwner(this.path);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist the XC cloud client credential.", exception);
        }
    }

    public synchronized void delete() {
        try {
            // Deleting a credential that does not exist is not an error.
            Files.deleteIfExists(this.path);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not delete the XC cloud client credential.", exception);
        }
    }

    public Path path() {
        return this.path;
    }

    /**
     * POSIX owner read/write is preferred. Otherwise the ACL is replaced by one ALLOW entry
     * granting the owner everything, which drops all other entries. If neither view works, the
     * file is left unchanged without error.
     */
    private static void restrictToOwner(Path target) {
        try {
            Files.setPosixFilePermissions(target, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            return;
        } catch (IOException | UnsupportedOperationException ignored) {
            // Non-POSIX filesystem - fall back to ownership ACLs when available.
        }
        try {
            AclFileAttributeView view = Files.getFileAttributeView(target, AclFileAttributeView.class);
            if (view == null) {
                return;
            }
            UserPrincipal owner = Files.getOwner(target);
            view.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build()));
        } catch (IOException | UnsupportedOperationException ignored) {
            // Best effort only.
        }
    }
}

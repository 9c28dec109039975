/*
 * Persists the XC cloud server's trust and state as pretty-printed JSON files under a root folder
 * that also holds revision archives and a staging area for uploads. Construction fixes every path
 * and creates the revisions and staging folders. The synchronized load and save methods share one
 * instance lock, so reads and writes through the same store do not interleave. Each save writes a
 * sibling temporary file, narrows its permissions to the owner, then moves it over the target.
 * resetForFreshSetup wipes everything under the root, issues a new server id and writes empty
 * trust and state files.
 */
package io.github.mivivia.iptvboss.server;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

final class XCCloudStateStore {
    /**
     * Written into new ServerTrust and CloudState objects; reading never compares it against the
     * stored value.
     */
    static final int STATE_VERSION = 1;

    /**
     * Jackson binds the public fields of the nested classes below by name.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path root;
    private final Path revisions;
    private final Path staging;
    private final Path stateFile;
    private final Path trustFile;

    /**
     * The default layout keeps the trust file in the main folder beside the xc-cloud folder rather
     * than inside it, so a reset has to delete it separately.
     */
    XCCloudStateStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-cloud"),
                Path.of(IPTVBoss.getMainFolder(), "xc-cloud-server.json"));
    }

    /**
     * Places the trust file inside the root, so the recursive delete in a reset already covers it.
     */
    XCCloudStateStore(Path root) {
        this(root, root.resolve("server-trust.json"));
    }

    /**
     * Creating both folders here lets later writes and staging paths assume they exist; a failure
     * surfaces from the constructor as IllegalStateException.
     */
    XCCloudStateStore(Path root, Path trustFile) {
        this.root = root;
        this.revisions = root.resolve("revisions");
        this.staging = root.resolve("staging");
        this.stateFile = root.resolve("state.json");
        this.trustFile = trustFile;
        makeDirectories();
    }

    /**
     * Only builds a path under the root; this class neither reads nor writes that file.
     */
    Path reloadApiKeyPath() {
        return root.resolve("xc-server-api-keys.json");
    }

    /**
     * A missing file yields a fresh ServerTrust whose serverId is empty, so the first call
     * generates a random UUID and persists it, and later calls read that same id back.
     */
    synchronized ServerTrust loadTrust() {
        ServerTrust trust = read(trustFile, ServerTrust.class, new ServerTrust());
        if (trust.serverId == null || trust.serverId.isBlank()) {
            trust.serverId = UUID.randomUUID().toString();
            saveTrust(trust);
        }
        return trust;
    }

    synchronized void saveTrust(ServerTrust trust) {
        writeAtomically(trustFile, trust);
    }

    /**
     * normalize replaces nulls that an explicit JSON null would have written over the field
     * defaults, so callers can iterate revisions and operations without null checks.
     */
    synchronized CloudState loadState() {
        CloudState state = read(stateFile, CloudState.class, new CloudState());
        state.normalize();
        return state;
    }

    /**
     * Normalizing before writing keeps null lists and maps out of the file.
     */
    synchronized void saveState(CloudState state) {
        state.normalize();
        writeAtomically(stateFile, state);
    }

    /**
     * For revision 5 created at 1000 this gives revision-5-1000.h2.zip inside the revisions
     * folder.
     */
    Path revisionPath(long revision, long createdAt) {
        return revisions.resolve("revision-" + revision + "-" + createdAt + ".h2.zip");
    }

    Path stagingPath(String operationId) {
        return staging.resolve("upload-" + operationId + ".h2.zip");
    }

    Path getRoot() {
        return root;
    }

    /**
     * Deletes only regular files directly inside staging and skips subfolders; I/O errors from
     * listing or deleting are ignored.
     */
    void clearStaging() {
        try (Stream<Path> files = Files.list(staging)) {
            files.filter(Files::isRegularFile).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the newly issued server id. The root folder itself is kept while everything beneath
     * it is deleted and rebuilt.
     */
    synchronized String resetForFreshSetup() {
        try {
            if (Files.exists(root)) {
                try (Stream<Path> paths = Files.walk(root)) {
                    // Reverse order deletes children before their parent directories.
                    paths.sorted(Comparator.reverseOrder())
                            .filter(path -> !path.equals(root))
                            .forEach(path -> {
                                try {
                                    Files.deleteIfExists(path);
                                } catch (IOException error) {
                                    // The lambda cannot throw IOException, so the failure is
                                    // wrapped here and unwrapped by the catch below, which passes
                                    // the original IOException on as the cause.
                                    throw new StateResetException(error);
                                }
                            });
                }
            }
            // A trust file under root was already removed by the walk; one outside it, as in the
            // default layout, is deleted here.
            if (!trustFile.startsWith(root)) {
                Files.deleteIfExists(trustFile);
            }
            // The walk removed revisions and staging, so both are recreated before the new files
            // are written.
            makeDirectories();
            ServerTrust trust = new ServerTrust();
            trust.serverId = UUID.randomUUID().toString();
            saveTrust(trust);
            saveState(new CloudState());
            return trust.serverId;
        } catch (StateResetException error) {
            throw new IllegalStateException("Could not reset XC cloud storage.", error.getCause());
        } catch (IOException error) {
            throw new IllegalStateException("Could not reset XC cloud storage.", error);
        }
    }

    private void makeDirectories() {
        try {
            Files.createDirectories(revisions);
            Files.createDirectories(staging);
        } catch (IOException e) {
            throw new IllegalStateException("Could not initialize XC cloud storage.", e);
        }
    }

    /**
     * A missing or non-regular file returns the fallback; a file that exists but cannot be parsed
     * raises an error instead of being replaced by defaults.
     */
    private <T> T read(Path path, Class<T> type, T fallback) {
        if (!Files.isRegularFile(path)) return fallback;
        try {
            return MAPPER.readValue(path.toFile(), type);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read XC cloud state: " + path, e);
        }
    }

    private void writeAtomically(Path target, Object value) {
        // For state.json the temporary file is state.json.tmp in the same folder, keeping the move
        // within one directory.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), value);
            // Narrowing before the move means the data already carries owner-only permissions when
            // it takes the target's name; the call after the move repeats it on the final path.
            restrictToOwner(temporary);
            try {
                Files.move(temporary, target,
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicMoveFailure) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            restrictToOwner(target);
        } catch (IOException e) {
            throw new IllegalStateException("Could not persist XC cloud state: " + target, e);
        }
    }

    /**
     * Tries POSIX owner read and write first and returns on success. Only when that fails or is
     * unsupported does it replace the ACL with one allow-all entry for the file owner. Errors in
     * either step are ignored, leaving whatever permissions the file had.
     */
    private static void restrictToOwner(Path target) {
        try {
            Files.setPosixFilePermissions(target,
                    Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            return;
        } catch (IOException | UnsupportedOperationException ignored) {
        }
        try {
            AclFileAttributeView view =
                    Files.getFileAttributeView(target, AclFileAttributeView.class);
            if (view == null) return;
            UserPrincipal owner = Files.getOwner(target);
            view.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(owner)
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build()));
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }

    /**
     * Unchecked carrier that lets a delete failure escape the forEach lambda in
     * resetForFreshSetup.
     */
    private static final class StateResetException extends RuntimeException {
        private StateResetException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Public fields with defaults let Jackson fill what the file contains and keep defaults for
     * absent keys; the empty serverId default is what loadTrust treats as missing.
     */
    static final class ServerTrust {
        public int version = STATE_VERSION;
        public String serverId = "";
        public String pairingCodeHash = "";
        public long pairingCodeExpiresAt;
        /**
         * LinkedHashMap keeps clients in insertion order, which the written JSON follows.
         */
        public Map<String, ClientTrust> clients = new LinkedHashMap<>();
    }

    static final class ClientTrust {
        public String clientId = "";
        public String installId = "";
        public String name = "";
        public String tokenHash = "";
        public long createdAt;
        public long lastSeenAt;
        public boolean revoked;
    }

    /**
     * lease is the only reference field without a default and normalize leaves it untouched, so
     * readers must handle null.
     */
    static final class CloudState {
        public int version = STATE_VERSION;
        public long currentRevision;
        public List<Revision> revisions = new ArrayList<>();
        public Lease lease;
        public Map<String, Operation> operations = new LinkedHashMap<>();
        public String archiveStatus = "disabled";
        public String archiveMessage = "";
        public long archiveRevision;

        void normalize() {
            if (revisions == null) revisions = new ArrayList<>();
            if (operations == null) operations = new LinkedHashMap<>();
            if (archiveStatus == null) archiveStatus = "disabled";
            if (archiveMessage == null) archiveMessage = "";
        }
    }

    static final class Revision {
        public long revision;
        public long createdAt;
        public String fileName = "";
        public String sha256 = "";
        public long size;
        public String clientId = "";
        public String clientName = "";
        public String reason = "";
        public String appVersion = "";
        public String databaseSchema = "";
    }

    static final class Lease {
        public String leaseId = "";
        public String clientId = "";
        public String clientName = "";
        public String ownerType = "";
        public String host = "";
        public long baseRevision;
        public long acquiredAt;
        public long lastHeartbeatAt;
        public long lastActivityAt;
        public boolean idleReleasePending;
        public String idleReleaseError = "";
        public long expiresAt;
        public boolean dirty;
    }

    /**
     * A file without a status key keeps the queued default; this class never changes the status
     * itself.
     */
    static final class Operation {
        public String operationId = "";
        public String clientId = "";
        public String type = "";
        public String status = "queued";
        public String message = "";
        public long requestedAt;
        public long completedAt;
        public long revision;
        public boolean rollbackSucceeded;
    }
}

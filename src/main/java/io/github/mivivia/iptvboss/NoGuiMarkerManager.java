/*
 * Manages noGuiFile.json, a marker that records which process claims the NoGUI instance, and
 * decides whether a new launch may go ahead. Every operation runs inside transaction, which holds
 * an exclusive lock on a separate guard file, so checking, creating and removing the marker never
 * overlap between cooperating processes. inspectLocked sorts the marker into a state and deletes
 * it only when its owner on this host has clearly exited; anything it cannot confirm is UNCERTAIN.
 * acquire writes a marker carrying this process's PID, start instant, host and token, and
 * removeOwned deletes it only while that token and PID still match.
 */
package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongFunction;

/**
 * Owns the NoGUI liveness marker. A marker is a state claim, not a lock.
 */
final class NoGuiMarkerManager {

    enum State {
        ABSENT,
        ACTIVE,
        UNCERTAIN,
        BUSY
    }

    record Inspection(State state, String detail) {
        boolean blocksLaunch() {
            // Every state except ABSENT blocks, including BUSY and UNCERTAIN, so any doubt keeps a
            // second instance from starting.
            return state != State.ABSENT;
        }
    }

    /**
     * The default constructor gives each manager a new random UUID token, so two managers in one
     * process still have different identities.
     */
    record Owner(long pid, Instant started, String host, String token) {
    }

    /**
     * A missing process is exited, and a present process must report its true start instant.
     */
    record ProcessIdentity(boolean alive, Instant started) {
    }

    /**
     * Marker work that may throw IOException; transaction turns its failures into an Inspection.
     */
    @FunctionalInterface
    private interface Operation {
        Inspection run() throws IOException;
    }

    private final Path directory;
    private final Owner owner;
    /**
     * Process lookup is supplied from outside, and the default constructor uses processIdentity,
     * which relies on ProcessHandle.
     */
    private final LongFunction<ProcessIdentity> lookup;
    private final Consumer<String> log;
    private final ObjectMapper mapper = new ObjectMapper();

    NoGuiMarkerManager(Path directory, Consumer<String> log) {
        this(
                directory,
                new Owner(
                        ProcessHandle.current().pid(),
                        ProcessHandle.current().info().startInstant().orElse(null),
                        hostName(),
                        UUID.randomUUID().toString()),
                NoGuiMarkerManager::processIdentity,
                log);
    }

    NoGuiMarkerManager(
            Path directory,
            Owner owner,
            LongFunction<ProcessIdentity> lookup,
            Consumer<String> log) {
        this.directory = directory;
        this.owner = owner;
        this.lookup = lookup;
        this.log = log;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            // An empty host makes inspectLocked mark every existing marker UNCERTAIN, because a
            // blank local host can never match.
            return "";
        }
    }

    private static ProcessIdentity processIdentity(long pid) {
        // A PID with no process handle is reported as not alive, and inspectLocked treats that as
        // an exited owner.
        return ProcessHandle.of(pid)
                .map(process -> new ProcessIdentity(process.isAlive(), process.info().startInstant().orElse(null)))
                .orElse(new ProcessIdentity(false, null));
    }

    /**
     * Removes provably stale state without ever overwriting or creating the marker.
     */
    Inspection inspectAndRecover() {
        return transaction(this::inspectLocked);
    }

    /**
     * Creates the marker only when it is absent.
     */
    Inspection acquire(String mode, String runId) {
        // The check and the write share one transaction, so no cooperating process can create a
        // marker between them.
        return transaction(() -> {
            Inspection inspection = inspectLocked();
            if (inspection.blocksLaunch()) return inspection;
            // A kill file left over from an earlier run is removed before the claim.
            Files.deleteIfExists(directory.resolve("killFile.json"));
            ObjectNode node = mapper.createObjectNode();
            node.put("schemaVersion", 1);
            node.put("running", true);
            node.put("mode", mode);
            node.put("pid", owner.pid());
            node.put("started", owner.started() == null ? "" : owner.started().toString());
            node.put("host", owner.host());
            node.put("token", owner.token());
            node.put("runId", runId == null ? "" : runId);
            // Written to a temporary file in the same directory and then moved into place
            // atomically, so a reader never sees half-written JSON.
            Path temporary = Files.createTempFile(directory, "nogui-marker-", ".tmp");
            try {
                mapper.writeValue(temporary.toFile(), node);
                Files.move(temporary, marker(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move this does nothing; after a failed write or move it
                // removes the leftover temporary file.
                Files.deleteIfExists(temporary);
            }
            // ABSENT here means success, since only ABSENT does not block. Any other state means
            // no marker was written.
            return new Inspection(State.ABSENT, "acquired");
        });
    }

    /**
     * Deletes only the marker owned by this process. An uncertain marker remains present.
     */
    boolean removeOwned() {
        // True only when the transaction ends in ABSENT, meaning the marker was missing or has
        // been removed. A marker held by another owner, a busy guard or an error gives false.
        return !transaction(() -> {
            if (!Files.exists(marker())) return new Inspection(State.ABSENT, "already removed");
            JsonNode node = mapper.readTree(marker().toFile());
            // Both the token and the PID must match, and a marker with no pid reads as -1, which
            // never matches.
            if (node == null
                    || !owner.token().equals(node.path("token").asText())
                    || owner.pid() != node.path("pid").asLong(-1L)) {
                return new Inspection(State.UNCERTAIN, "marker belongs to another owner");
            }
            Files.deleteIfExists(directory.resolve("killFile.json"));
            Files.delete(marker());
            return new Inspection(State.ABSENT, "owned marker removed");
        }).blocksLaunch();
    }

    private Inspection inspectLocked() throws IOException {
        if (!Files.exists(marker())) return new Inspection(State.ABSENT, "no marker");
        JsonNode node = mapper.readTree(marker().toFile());
        // A matching schemaVersion and a non-blank token are the least the code needs before it
        // trusts the other fields.
        if (node == null
                || node.path("schemaVersion").asInt() != 1
                || node.path("token").asText().isBlank()) {
            return new Inspection(State.UNCERTAIN, "legacy or invalid marker; owner cannot be verified");
        }
        String mode = node.path("mode").asText();
        if (!"standalone".equals(mode) && !"xcserver-internal".equals(mode)) {
            return new Inspection(State.UNCERTAIN, "unsupported marker mode; owner cannot be verified");
        }
        // Recovery needs the same host, because a PID from another machine cannot be checked
        // locally.
        if (owner.host().isBlank() || !owner.host().equals(node.path("host").asText())) {
            return new Inspection(
                    State.UNCERTAIN,
                    "marker belongs to another or unknown host; verify the previous instance has stopped");
        }
        long pid = node.path("pid").asLong(-1L);
        Instant started;
        try {
            // An empty or malformed started value makes Instant.parse throw, and that is caught
            // below.
            started = Instant.parse(node.path("started").asText());
        } catch (RuntimeException ignored) {
            return new Inspection(State.UNCERTAIN, "marker has no verifiable process start time");
        }
        if (pid <= 0) return new Inspection(State.UNCERTAIN, "invalid owner PID");
        ProcessIdentity process = lookup.apply(pid);
        // Read as null, or as alive with no start time. A dead process needs no start time, but a
        // live one must report one so it can be compared.
        if (process == null || process.alive() && process.started() == null) {
            return new Inspection(State.UNCERTAIN, "owner process identity is unavailable");
        }
        if (process.alive()) {
            // Equal start instants tell the real owner apart from an unrelated process that reused
            // the PID. For example, PID 4120 alive with the recorded start is ACTIVE; with any
            // other start it is UNCERTAIN and never deleted.
            if (started.equals(process.started())) {
                return new Inspection(State.ACTIVE, "owner PID=" + pid + " is alive");
            }
            return new Inspection(
                    State.UNCERTAIN,
                    "owner process identity is uncertain | PID="
                            + pid
                            + " | recordedStart="
                            + started
                            + " | observedStart="
                            + process.started());
        }
        // Reached only when the recorded owner is not alive, so the marker and kill file are
        // removed and the recovery is logged.
        Files.deleteIfExists(directory.resolve("killFile.json"));
        Files.delete(marker());
        log.accept("Recovered stale NoGUI marker " + marker()
                + " | previousPID=" + pid
                + " | mode=" + mode
                + " | interruptedRun=" + node.path("runId").asText()
                + " | reason=owner exited");
        return new Inspection(State.ABSENT, "verified stale owner recovered");
    }

    private Path marker() {
        return directory.resolve("noGuiFile.json");
    }

    private Inspection transaction(Operation operation) {
        try {
            Files.createDirectories(directory);
            try (FileChannel channel = FileChannel.open(
                    directory.resolve("nogui-marker.guard"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    FileLock lock = channel.tryLock()) {
                // tryLock gives null when another process holds the guard, and the result is BUSY
                // rather than waiting.
                if (lock == null) return new Inspection(State.BUSY, "marker transaction in progress");
                return operation.run();
            }
        } catch (OverlappingFileLockException ignored) {
            return new Inspection(State.BUSY, "marker transaction in progress");
        } catch (Exception failure) {
            log.accept("Cannot inspect/update NoGUI marker " + marker() + ": " + failure);
            return new Inspection(State.UNCERTAIN, failure.toString());
        }
    }
}

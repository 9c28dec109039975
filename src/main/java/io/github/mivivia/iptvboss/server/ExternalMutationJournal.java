/*
 * Keeps a journal of external mutation operations in a JSON file, with each request payload and
 * response encrypted under an AES key kept in a separate file. Requests are deduplicated by a
 * hashed idempotency key. Each operation then moves through states until a publication marks it
 * published. Every non-private method is synchronized, loads the whole store from disk, and writes
 * it back through save when it changes, so the file is the only shared state between calls.
 * Callers get copies of operations and change them only through mark, retry, dismiss and
 * published, which look operations up by id.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class ExternalMutationJournal {
    /**
     * Thirty days in milliseconds is 2,592,000,000, which exceeds the int range, so the long
     * literal 30L makes the multiplication run in long arithmetic.
     */
    static final long SUCCESS_RETENTION_MS = 30L * 24 * 3600 * 1000;
    /**
     * Ten minutes, 600,000 ms, which fits in an int and is widened to long.
     */
    static final long SECRET_RETRY_MS = 10 * 60 * 1000;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Path journalPath;
    private final Path keyPath;
    private final Clock clock;

    /**
     * Puts both files in the application's main folder and uses a UTC clock.
     */
    ExternalMutationJournal() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-server-api-operations.json"), Path.of(IPTVBoss.getMainFolder(), "xc-server-api-journal.key"), Clock.systemUTC());
    }

    /**
     * The clock supplies every timestamp, the prune cutoff and the secret window in response.
     */
    ExternalMutationJournal(Path journalPath, Path keyPath, Clock clock) {
        this.journalPath = journalPath;
        this.keyPath = keyPath;
        this.clock = clock;
    }

    /**
     * Returns the existing operation with created false when the same key is replayed with an
     * identical request, and otherwise journals a new operation with created true.
     */
    synchronized AcceptResult accept(String keyId, String idempotencyKey, String type, String targetId,
                                     JsonNode payload) {
        // Any null, blank or longer-than-200-character key is rejected with status 400 before the
        // file is read.
        if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 200) {
            throw new JournalException(400, "invalid_idempotency_key", "Idempotency-Key is required and must not exceed 200 characters.");
        }
        Store store = load();
        // Pruning runs first, so the key of an expired operation no longer matches and can be
        // reused; the pruned list is only written if a new operation is saved below.
        prune(store);
        // Joining the caller's key id with the idempotency key means two callers can use the same
        // value without colliding.
        String idemHash = digest(keyId + "\n" + idempotencyKey);
        // When the payload carries a _request field, only that subtree counts toward conflict
        // detection, while the full payload is still encrypted below.
        JsonNode requestForHash = payload != null && payload.has("_request") ? payload.get("_request") : payload;
        // canonical uses Jackson's normal serialization, so two bodies with the same fields in a
        // different order hash differently.
        String requestHash = digest(type + "\n" + targetId + "\n" + canonical(requestForHash));
        for (Operation operation : store.operations) {
            if (idemHash.equals(operation.idempotencyHash)) {
                if (!requestHash.equals(operation.requestHash)) {
                    throw new JournalException(409, "idempotency_conflict", "The Idempotency-Key was already used with a different request.");
                }
                // A repeated request gets back the stored operation unchanged, and nothing is
                // saved.
                return new AcceptResult(copy(operation), false);
            }
        }

        long now = clock.millis();
        Operation operation = new Operation();
        operation.id = UUID.randomUUID().toString();
        operation.keyId = keyId;
        operation.origin = "console".equals(keyId) ? "console" : "api";
        operation.idempotencyHash = idemHash;
        operation.requestHash = requestHash;
        operation.type = type;
        // A null target is stored as an empty string, so the targetId comparison in dismiss works
        // on every operation.
        operation.targetId = targetId == null ? "" : targetId;
        operation.state = "accepted";
        operation.createdAt = now;
        operation.updatedAt = now;
        // The first encrypt call may generate and store the key file.
        operation.encryptedPayload = encrypt(canonical(payload));
        store.operations.add(operation);
        save(store);
        return new AcceptResult(copy(operation), true);
    }

    /**
     * Oldest first, so replay runs in creation order.
     */
    synchronized List<Operation> pending() {
        return load().operations.stream()
                .filter(op -> "accepted".equals(op.state) || "pending_replay".equals(op.state)
                        || "applied_live_pending_replay".equals(op.state))
                .sorted(Comparator.comparingLong(op -> op.createdAt))
                .map(ExternalMutationJournal::copy)
                .toList();
    }

    /**
     * Increments and persists the mutation generation, for example from 4 to 5, and returns the
     * new value.
     */
    synchronized long requestPublication() {
        Store store = load();
        long generation = ++store.mutationGeneration;
        save(store);
        return generation;
    }

    /**
     * True when a generation was requested but not yet published, or when any operation still
     * counts as unpublished.
     */
    synchronized boolean needsPublication() {
        Store store = load();
        return store.mutationGeneration > store.publishedGeneration
                || store.operations.stream().anyMatch(ExternalMutationJournal::unpublished);
    }

    /**
     * Reports the oldest failed operation that still blocks publication, or an empty string when
     * there is none.
     */
    synchronized String publicationBlocker() {
        return load().operations.stream()
                .filter(ExternalMutationJournal::unpublished)
                .filter(op -> "failed".equals(op.state))
                .min(Comparator.comparingLong(op -> op.createdAt))
                .map(op -> "User publication blocked by unresolved operation " + op.id + ": " + op.errorMessage)
                .orElse("");
    }

    synchronized List<Operation> unpublishedOperations() {
        return load().operations.stream().filter(ExternalMutationJournal::unpublished)
                .sorted(Comparator.comparingLong(op -> op.createdAt))
                .map(ExternalMutationJournal::copy)
                .toList();
    }

    record Publication(long generation, List<String> operationIds) {}

    /**
     * Captures the live-applied unpublished operations at this moment, so operations marked
     * afterwards wait for the next publication.
     */
    synchronized Publication publication() {
        Store store = load();
        return new Publication(store.mutationGeneration, store.operations.stream()
                .filter(op -> op.liveApplied && unpublished(op)).map(op -> op.id).toList());
    }

    synchronized void published(Publication publication) {
        published(publication, Map.of());
    }

    synchronized void published(Publication publication, Map<String, JsonNode> replayed) {
        published(publication, replayed, 0L);
    }

    synchronized long sharedCloudBaseTimestamp() {
        return load().sharedCloudBaseTimestamp;
    }

    /**
     * Taking the max means an older publication can never move publishedGeneration backwards; a
     * cloudTimestamp of zero or less leaves the stored base timestamp unchanged.
     */
    synchronized void published(Publication publication, Map<String, JsonNode> replayed, long cloudTimestamp) {
        Store store = load();
        if (cloudTimestamp > 0) {
            store.sharedCloudBaseTimestamp = cloudTimestamp;
        }
        store.publishedGeneration = Math.max(store.publishedGeneration, publication.generation());
        for (Operation op : store.operations) {
            // Replayed ids are marked published even if the publication snapshot did not list
            // them, and their replay result becomes the stored response.
            if (publication.operationIds().contains(op.id) || replayed.containsKey(op.id)) {
                op.published = true;
                if (replayed.containsKey(op.id)) {
                    op.liveApplied = true;
                    op.encryptedResponse = encrypt(canonical(replayed.get(op.id)));
                }
                // A failed operation stays failed but is now published, so it stops blocking
                // publication.
                if (!"failed".equals(op.state)) op.state = "applied";
            }
        }
        save(store);
    }

    /**
     * A null published flag counts as unpublished. For example, a failed operation with errorCode
     * "x" that was never applied live is not unpublished, while one with replay_conflict is.
     */
    private static boolean unpublished(Operation op) {
        return !Boolean.TRUE.equals(op.published) && !"dismissed".equals(op.state)
                && (op.liveApplied || "replay_conflict".equals(op.errorCode)
                || !"failed".equals(op.state));
    }

    /**
     * Matching on keyId as well keeps one caller from reading another caller's operation; returns
     * null when nothing matches.
     */
    synchronized Operation getForKey(String id, String keyId) {
        return load().operations.stream()
                .filter(op -> op.id.equals(id) && op.keyId.equals(keyId))
                .findFirst()
                .map(ExternalMutationJournal::copy)
                .orElse(null);
    }

    /**
     * Newest first; failed operations appear even after they are published.
     */
    synchronized List<Operation> listForConsole() {
        return load().operations.stream()
                .filter(op -> unpublished(op) || "failed".equals(op.state))
                .sorted(Comparator.comparingLong((Operation op) -> op.createdAt).reversed())
                .map(ExternalMutationJournal::copy)
                .toList();
    }

    synchronized JsonNode payload(Operation operation) {
        try {
            return MAPPER.readTree(decrypt(operation.encryptedPayload));
        } catch (Exception e) {
            throw new IllegalStateException("Could not decrypt external API operation.", e);
        }
    }

    /**
     * Returns null when no response was stored. If an operation was created at t and is read at t
     * plus 600,001 ms, password fields are stripped even when permitSecret is true.
     */
    synchronized JsonNode response(Operation operation, boolean permitSecret) {
        if (operation.encryptedResponse == null || operation.encryptedResponse.isBlank()) return null;
        try {
            JsonNode result = MAPPER.readTree(decrypt(operation.encryptedResponse));
            // Secrets are only returned to the caller shortly after the operation was created
            if (!permitSecret || clock.millis() - operation.createdAt > SECRET_RETRY_MS) {
                redactSecrets(result);
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("Could not decrypt external API operation result.", e);
        }
    }

    /**
     * An unknown id is ignored. A null response keeps the previous one, and null error fields
     * become empty strings.
     */
    synchronized void mark(String id, String state, JsonNode response, String errorCode,
                           String errorMessage, boolean liveApplied) {
        Store store = load();
        Operation operation = store.operations.stream().filter(op -> op.id.equals(id))
                .findFirst().orElse(null);
        if (operation == null) return;
        operation.state = state;
        operation.updatedAt = clock.millis();
        operation.liveApplied = liveApplied;
        // Re-applying an operation live clears its published flag, so the next publication picks
        // it up.
        if (liveApplied) operation.published = false;
        operation.errorCode = safe(errorCode);
        operation.errorMessage = safe(errorMessage);
        if (response != null) operation.encryptedResponse = encrypt(canonical(response));
        save(store);
    }

    /**
     * Only failed operations can be retried; they go back to pending_replay with cleared errors.
     */
    synchronized boolean retry(String id) {
        Store store = load();
        Operation operation = store.operations.stream().filter(op -> op.id.equals(id))
                .findFirst().orElse(null);
        if (operation == null || !"failed".equals(operation.state)) return false;
        operation.state = "pending_replay";
        operation.errorCode = "";
        operation.errorMessage = "";
        operation.updatedAt = clock.millis();
        save(store);
        return true;
    }

    synchronized boolean dismiss(String id) {
        Store store = load();
        Operation operation = store.operations.stream().filter(op -> op.id.equals(id))
                .findFirst().orElse(null);
        if (operation == null || !"failed".equals(operation.state)) return false;
        // A later unpublished operation on the same target depends on this one
        boolean newerPending = store.operations.subList(store.operations.indexOf(operation) + 1,
                store.operations.size()).stream().anyMatch(other ->
                !other.id.equals(id) && other.targetId.equals(operation.targetId)
                        && unpublished(other));
        if (newerPending) return false;
        operation.state = "dismissed";
        // Dismissing also discards the encrypted payload and response, so neither can be read back
        // afterwards.
        operation.encryptedPayload = "";
        operation.encryptedResponse = "";
        operation.updatedAt = clock.millis();
        save(store);
        return true;
    }

    /**
     * A missing file yields an empty store, while a file that cannot be parsed raises an exception
     * rather than being replaced.
     */
    private Store load() {
        if (!Files.isRegularFile(journalPath)) return new Store();
        try {
            Store store = MAPPER.readValue(journalPath.toFile(), Store.class);
            // Guards against a file whose operations field is null.
            if (store.operations == null) store.operations = new ArrayList<>();
            return store;
        } catch (Exception e) {
            throw new IllegalStateException("Could not read external API operation journal.", e);
        }
    }

    private void save(Store store) {
        // Writes to a sibling .tmp file and then renames it over the journal, so a crash mid-write
        // leaves the previous journal in place.
        Path temporary = journalPath.resolveSibling(journalPath.getFileName() + ".tmp");
        try {
            if (journalPath.getParent() != null) Files.createDirectories(journalPath.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), store);
            PrivateFilePermissions.restrictToOwner(temporary);
            // Forcing the data to disk before the rename keeps a half-flushed file from replacing
            // the journal.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            try {
                // Falls back to a plain replacing move when the file system cannot move
                // atomically.
                Files.move(temporary, journalPath, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                Files.move(temporary, journalPath, StandardCopyOption.REPLACE_EXISTING);
            }
            PrivateFilePermissions.restrictToOwner(journalPath);
        } catch (Exception e) {
            throw new IllegalStateException("Could not persist external API operation journal.", e);
        }
    }

    private void prune(Store store) {
        // Only applied or dismissed operations that are published and were last updated more than
        // 30 days ago are removed.
        long cutoff = clock.millis() - SUCCESS_RETENTION_MS;
        store.operations.removeIf(op -> ("applied".equals(op.state) || "dismissed".equals(op.state))
                && !unpublished(op) && op.updatedAt < cutoff);
    }

    private String encrypt(String plaintext) {
        try {
            // A fresh random 12-byte IV is drawn for each value, as GCM requires for a key that is
            // reused.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Stored as IV followed by ciphertext
            byte[] value = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, value, 0, iv.length);
            System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
            // With a 128-bit tag, the stored bytes are 12 IV bytes, the ciphertext, and 16 tag
            // bytes, encoded as URL-safe Base64 without padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt external API operation.", e);
        }
    }

    private String decrypt(String encoded) {
        try {
            byte[] value = Base64.getUrlDecoder().decode(encoded);
            // Splits the layout written by encrypt; a tampered value or wrong key fails tag
            // verification in doFinal.
            byte[] iv = Arrays.copyOfRange(value, 0, 12);
            byte[] encrypted = Arrays.copyOfRange(value, 12, value.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not decrypt external API operation.", e);
        }
    }

    /**
     * Reads the key file on every call, and generates a 256-bit key only when none exists.
     */
    private SecretKey key() throws Exception {
        if (Files.isRegularFile(keyPath)) {
            return new SecretKeySpec(Base64.getUrlDecoder().decode(Files.readString(keyPath).trim()), "AES");
        }
        // Creating a new key while operations exist would leave their ciphertext undecryptable, so
        // this fails instead.
        if (Files.isRegularFile(journalPath) && !load().operations.isEmpty()) {
            throw new IllegalStateException("The user-operation journal encryption key is missing. Restore it from the server data backup.");
        }
        if (keyPath.getParent() != null) Files.createDirectories(keyPath.getParent());
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        Files.writeString(keyPath, Base64.getUrlEncoder().withoutPadding().encodeToString(key.getEncoded()));
        PrivateFilePermissions.restrictToOwner(keyPath);
        try (FileChannel channel = FileChannel.open(keyPath, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
        return key;
    }

    /**
     * A null value serializes as an empty object, so an absent body and {} hash and encrypt the
     * same way.
     */
    private static String canonical(JsonNode value) {
        try {
            return MAPPER.writeValueAsString(value == null ? MAPPER.createObjectNode() : value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Request body could not be serialized.", e);
        }
    }

    /**
     * A SHA-256 hash of the UTF-8 bytes, encoded as 43 URL-safe Base64 characters.
     */
    private static String digest(String value) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes xcPassword and password fields, in any letter case, at every depth of objects and
     * arrays.
     */
    private static void redactSecrets(JsonNode value) {
        if (value == null) return;
        if (value.isObject()) {
            ObjectNode object = (ObjectNode) value;
            // Field names are collected first so that removing fields does not disturb the
            // iteration.
            List<String> fields = new ArrayList<>();
            object.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) {
                if (field.equalsIgnoreCase("xcPassword") || field.equalsIgnoreCase("password")) {
                    object.remove(field);
                } else {
                    redactSecrets(object.get(field));
                }
            }
        } else if (value.isArray()) {
            value.forEach(ExternalMutationJournal::redactSecrets);
        }
    }

    private static Operation copy(Operation source) {
        // Copies the operation through a Jackson round trip, so callers cannot change the loaded
        // store through the returned object.
        return MAPPER.convertValue(source, Operation.class);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * The journal file's root: the two generation counters decide needsPublication, and the list
     * order is creation order.
     */
    static final class Store {
        public int version = 1;
        public long mutationGeneration;
        public long publishedGeneration;
        public long sharedCloudBaseTimestamp;
        public List<Operation> operations = new ArrayList<>();
    }

    /**
     * Jackson-serialized record of one operation; published is a Boolean, so a missing value reads
     * as null and counts as unpublished.
     */
    static final class Operation {
        public String id = "";
        public String keyId = "";
        public String origin = "api";
        public String idempotencyHash = "";
        public String requestHash = "";
        public String type = "";
        public String targetId = "";
        public String state = "";
        public long createdAt;
        public long updatedAt;
        public boolean liveApplied;
        public Boolean published;
        public String encryptedPayload = "";
        public String encryptedResponse = "";
        public String errorCode = "";
        public String errorMessage = "";
    }

    /**
     * created is false when an earlier identical request was returned instead.
     */
    record AcceptResult(Operation operation, boolean created) {}

    /**
     * Carries the status and machine-readable code for the rejections in accept, 400 and 409.
     */
    static final class JournalException extends RuntimeException {
        final int status;
        final String code;

        JournalException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}

/*
 * Persists API keys in a JSON file that holds only hex SHA-256 hashes of their secrets. Each call
 * reloads the whole file, and any change is written back through a temporary file. Issuing a key
 * creates a random ixc_ secret, returns it once in a RotationResult and keeps only its hash and a
 * short prefix. Authentication hashes the presented secret, scans for an unrevoked and unexpired
 * key of the requested kind, and stamps that key's last use. Public methods are synchronized, so
 * the load, modify and save steps of one store instance do not interleave.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The server's API keys (xc-server-api-keys.json, SHA-256 hashes only): the reload key each paired IPTVBoss client
 * uses to ask the server to reload, and the named external automation keys with their scopes for /api/v1.
 */
final class ServerReloadApiKeyStore {
    static final String KIND_RELOAD = "reload";
    static final String KIND_EXTERNAL = "external";
    static final Set<String> EXTERNAL_SCOPES = Set.of("users:read", "users:write", "users:delete");
    /**
     * Reload keys expire one year after they are issued; external keys get whatever expiry the
     * caller passes.
     */
    private static final Duration RELOAD_KEY_TTL = Duration.ofDays(365);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path path;
    private final Clock clock;

    ServerReloadApiKeyStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-cloud", "xc-server-api-keys.json"), Clock.systemUTC());
    }

    ServerReloadApiKeyStore(Path path, Clock clock) {
        this.path = path;
        this.clock = clock;
    }

    /**
     * The secret here is the only plaintext copy of the key, because only its hash and prefix
     * reach the file.
     */
    record RotationResult(String keyId, String secret, long expiresAt) {
    }

    /**
     * Jackson reads and writes these public fields; a field missing from the file keeps its
     * default, and unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class ApiKey {
        public String id = "";
        public String kind = KIND_RELOAD;
        public String clientId = "";
        public String name = "";
        public String hash = "";
        public String prefix = "";
        public List<String> scopes = new ArrayList<>();
        public long createdAt;
        public long expiresAt;
        /**
         * Zero means the key is active; any other value is the revocation time in epoch millis.
         */
        public long revokedAt;
        public long lastUsedAt;
        public String lastUsedAddress = "";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class KeyFile {
        public int version = 1;
        public List<ApiKey> keys = new ArrayList<>();
    }

    /**
     * Revokes the client's active reload keys before issuing the new one, so for a non-null
     * clientId only the new reload key stays usable. A null clientId matches nothing and is stored
     * as an empty string.
     */
    synchronized RotationResult provisionReloadKey(String clientId, String clientName) {
        KeyFile file = load();
        revokeReload(file, clientId);
        RotationResult result = issue(file, KIND_RELOAD, clientId, clientName, List.of(),
                clock.millis() + RELOAD_KEY_TTL.toMillis());
        save(file);
        return result;
    }

    synchronized RotationResult refreshReloadKey(String clientId, String clientName) {
        return provisionReloadKey(clientId, clientName);
    }

    synchronized void renameReloadKeysForClient(String clientId, String clientName) {
        KeyFile file = load();
        boolean changed = false;
        for (ApiKey key : file.keys) {
            // Only reload keys whose name differs are changed. A null name is stored as empty but
            // still counts as a change, because "" does not equal null.
            if (KIND_RELOAD.equals(key.kind) && key.clientId.equals(clientId) && !key.name.equals(clientName)) {
                key.name = clientName == null ? "" : clientName;
                changed = true;
            }
        }
        if (changed) {
            save(file);
        }
    }

    synchronized void revokeReloadKeysForClient(String clientId) {
        KeyFile file = load();
        if (revokeReload(file, clientId)) {
            save(file);
        }
    }

    synchronized boolean matchesReloadKey(String secret, String address) {
        return use(secret, KIND_RELOAD, address) != null;
    }

    /** Returns the active external key for this secret (and records its use), or null. */
    synchronized ApiKey authenticateExternal(String secret, String address) {
        return use(secret, KIND_EXTERNAL, address);
    }

    /** A named key for /api/v1 with its scopes; expiresAt in epoch millis, 0 for a key that does not expire. */
    synchronized RotationResult createExternalKey(String name, List<String> scopes, long expiresAt) {
        KeyFile file = load();
        RotationResult result = issue(file, KIND_EXTERNAL, "", name, scopes, expiresAt);
        save(file);
        return result;
    }

    /**
     * Returns freshly loaded objects, so changing them does not reach the file.
     */
    synchronized List<ApiKey> list() {
        return load().keys;
    }

    synchronized boolean revoke(String keyId) {
        KeyFile file = load();
        for (ApiKey key : file.keys) {
            // Keys that are already revoked are skipped, so a second revoke returns false and
            // keeps the first timestamp.
            if (key.id.equals(keyId) && key.revokedAt == 0) {
                key.revokedAt = clock.millis();
                save(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Issued secrets contain no whitespace, so trimming lets a secret with stray surrounding
     * spaces still match.
     */
    private ApiKey use(String secret, String kind, String address) {
        if (secret == null || secret.isBlank()) {
            return null;
        }
        byte[] hash = hash(secret.trim()).getBytes(StandardCharsets.UTF_8);
        KeyFile file = load();
        long now = clock.millis();
        for (ApiKey key : file.keys) {
            // Expiry 0 never expires; any other value must be strictly later than now.
            // MessageDigest.isEqual compares the whole hash, and a match saves the file to record
            // its use, so each successful authentication writes to disk.
            if (kind.equals(key.kind) && key.revokedAt == 0 && (key.expiresAt == 0 || key.expiresAt > now)
                    && MessageDigest.isEqual(hash, key.hash.getBytes(StandardCharsets.UTF_8))) {
                key.lastUsedAt = now;
                key.lastUsedAddress = address == null ? "" : address;
                save(file);
                return key;
            }
        }
        return null;
    }

    private boolean revokeReload(KeyFile file, String clientId) {
        boolean changed = false;
        for (ApiKey key : file.keys) {
            if (KIND_RELOAD.equals(key.kind) && key.clientId.equals(clientId) && key.revokedAt == 0) {
                key.revokedAt = clock.millis();
                changed = true;
            }
        }
        return changed;
    }

    private RotationResult issue(KeyFile file, String kind, String clientId, String name, List<String> scopes,
                                 long expiresAt) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes encode to 43 unpadded URL-safe Base64 characters, giving a 47-character
        // secret; the stored prefix is its first 10 characters, ixc_ plus six.
        String secret = "ixc_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        ApiKey key = new ApiKey();
        key.id = UUID.randomUUID().toString();
        key.kind = kind;
        key.clientId = clientId == null ? "" : clientId;
        key.name = name == null ? "" : name;
        key.hash = hash(secret);
        key.prefix = secret.substring(0, 10);
        // Copies the scopes, so later changes to the caller's list do not alter the key; a null
        // list throws here.
        key.scopes = new ArrayList<>(scopes);
        key.createdAt = clock.millis();
        key.expiresAt = expiresAt;
        file.keys.add(key);
        return new RotationResult(key.id, secret, expiresAt);
    }

    private static String hash(String secret) {
        try {
            // Every Java runtime must provide SHA-256, so the checked exception is only wrapped.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private KeyFile load() {
        // A missing file reads as an empty version-1 key set. A file that exists but fails to
        // parse throws instead of being treated as empty.
        if (!Files.isRegularFile(path)) {
            return new KeyFile();
        }
        try {
            KeyFile file = MAPPER.readValue(path.toFile(), KeyFile.class);
            // An explicit null keys array in the JSON would replace the default list.
            if (file.keys == null) {
                file.keys = new ArrayList<>();
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the XC Server API keys: " + path, e);
        }
    }

    private void save(KeyFile file) {
        // Writes to a sibling .tmp file, restricts it to the owner and then moves it over the real
        // file, so a failed write leaves the previous file in place.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), file);
            PrivateFilePermissions.restrictToOwner(temporary);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            PrivateFilePermissions.restrictToOwner(path);
        } catch (Exception e) {
            throw new IllegalStateException("Could not persist the XC Server API keys.", e);
        }
    }
}

/*
 * Keeps pending short codes, recent exchange results and failed-attempt timestamps in memory only,
 * and persists just the list of pairings. A code comes from generate or register and is consumed
 * once by exchange, which issues a random bearer token and stores only its SHA-256 hash. Later,
 * current finds the pairing by hashing the token the player presents. The non-static operations
 * are synchronized on the store, and each change to the pairings is written through save, whose
 * failure surfaces as a 503 Failure.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Player pairing: the Console issues a short code for a user, a player exchanges it once for a bearer token, and
 * the token then fetches the user's layout configuration. Pairings live in xc-player-pairings.json (token hashes only).
 */
final class PlayerPairingStore {
    static final int MIN_MINUTES = 1;
    static final int MAX_MINUTES = 60;
    /**
     * Uses 32 symbols without I, O, 0 or 1, so an 8-symbol code has 32^8 possible values, about
     * 1.1 trillion.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /**
     * Allows at most 10 failed exchanges per client address within any 10-minute window, and the
     * same window is the lifetime of a stored replay.
     */
    private static final int FAILURE_LIMIT = 10;
    private static final long FAILURE_WINDOW_MS = 10 * 60_000L;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path path;
    /**
     * Pending codes are keyed by normalized code and are not persisted, so unexchanged codes are
     * lost when the store is recreated.
     */
    private final Map<String, PendingCode> codes = new HashMap<>();
    /**
     * Successful exchange responses are keyed by request id, so a retried request can get the same
     * token back.
     */
    private final Map<String, Replay> replays = new HashMap<>();
    private final Map<String, ArrayDeque<Long>> failures = new HashMap<>();
    private State state;

    PlayerPairingStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-player-pairings.json"));
    }

    PlayerPairingStore(Path path) {
        this.path = path;
        this.state = load();
    }

    record Binding(int userNumber, String userName) {
    }

    record Generated(String short_code, String expires_at) {
    }

    record Candidate(String shortCode, long expiresAt) {
    }

    record ExchangeResult(boolean replay, ObjectNode body) {
    }

    /**
     * Carries the HTTP status and machine-readable code that an endpoint reports along with the
     * message.
     */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Fields are public for Jackson, and unknown properties are ignored, so files and imports with
     * extra fields still load.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class Pairing {
        public String id = "";
        public int userNumber;
        public String userName = "";
        public String deviceName = "";
        public String playerName = "";
        public String lastIp = "";
        public String tokenHash = "";
        public long createdAt;
        public long lastContact;
        public long revokedAt;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class State {
        public int version = 1;
        public List<Pairing> pairings = new ArrayList<>();
    }

    private record PendingCode(Binding binding, long expiresAt) {
    }

    private record Replay(String code, String pairingId, ObjectNode body, long expiresAt) {
    }

    static Failure bad(String message) {
        return new Failure(400, "invalid_request", message);
    }

    static void validateDuration(int minutes) {
        if (minutes < MIN_MINUTES || minutes > MAX_MINUTES) {
            throw bad("expires_in_minutes must be between " + MIN_MINUTES + " and " + MAX_MINUTES + ".");
        }
    }

    static ObjectNode identity(Pairing pairing) {
        return MAPPER.createObjectNode().put("pairing_id", pairing.id);
    }

    static String iso(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }

    /**
     * Draws random 8-symbol codes until one is not already pending, then registers it with an
     * expiry of now plus the given minutes; for example, 5 minutes gives now plus 300000 ms.
     * Expired codes are purged first, so they do not count as taken.
     */
    synchronized Generated generate(Binding binding, int minutes) {
        validateDuration(minutes);
        purgeExpired();
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            }
            code = builder.toString();
        } while (codes.containsKey(code));
        return register(binding, new Candidate(code, System.currentTimeMillis() + minutes * 60_000L));
    }

    /**
     * The code is normalized before storing so that exchange lookups match, and a pending entry
     * with the same code is replaced.
     */
    synchronized Generated register(Binding binding, Candidate candidate) {
        String code = normalize(candidate.shortCode());
        codes.put(code, new PendingCode(binding, candidate.expiresAt()));
        return new Generated(code, iso(candidate.expiresAt()));
    }

    synchronized ExchangeResult exchange(String shortCode, String requestId, String deviceName, String playerName,
                                         String address, Function<Binding, ObjectNode> configuration) {
        // Purging first keeps expired codes and replays from being used.
        purgeExpired();
        String code = normalize(shortCode);
        Replay replay = replays.get(requestId);
        // A repeat of the same request id with the same code returns the stored body, marked as a
        // replay, without counting an attempt or issuing another token.
        if (replay != null && replay.code().equals(code)) {
            return new ExchangeResult(true, replay.body());
        }
        ArrayDeque<Long> attempts = failures.computeIfAbsent(address == null ? "" : address, ignored -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        // Drops timestamps older than 10 minutes; for example, with failures 1, 2 and 12 minutes
        // ago, only the first two remain.
        while (!attempts.isEmpty() && attempts.peekFirst() < now - FAILURE_WINDOW_MS) {
            attempts.removeFirst();
        }
        // The limit is checked before the code lookup, so even a valid code is refused while its
        // address has 10 recent failures.
        if (attempts.size() >= FAILURE_LIMIT) {
            throw new Failure(429, "too_many_attempts", "Too many pairing attempts. Try again later.");
        }
        PendingCode pending = codes.get(code);
        if (pending == null) {
            // Only unknown or expired codes record a failure, and a successful exchange leaves the
            // history as it is.
            attempts.addLast(now);
            throw new Failure(404, "invalid_short_code", "The pairing code is invalid or expired.");
        }
        // Configuration is built before the code is removed, so if the configuration function
        // throws, the code stays pending.
        ObjectNode config = configuration.apply(pending.binding());
        codes.remove(code);
        // The token is 32 random bytes as 64 hex characters; the plain token appears only in this
        // response, while the pairing keeps its hash.
        String token = randomToken();
        Pairing pairing = new Pairing();
        pairing.id = UUID.randomUUID().toString();
        pairing.userNumber = pending.binding().userNumber();
        pairing.userName = pending.binding().userName();
        pairing.deviceName = deviceName;
        pairing.playerName = playerName;
        pairing.lastIp = address == null ? "" : address;
        pairing.tokenHash = hash(token);
        pairing.createdAt = now;
        pairing.lastContact = now;
        state.pairings.add(pairing);
        save();
        ObjectNode body = identity(pairing).put("access_token", token).put("token_type", "Bearer");
        body.set("configuration", config);
        // The replay entry lives for 10 minutes and is dropped earlier if the pairing is revoked.
        replays.put(requestId, new Replay(code, pairing.id, body, now + FAILURE_WINDOW_MS));
        return new ExchangeResult(false, body);
    }

    /**
     * Each stored hash is compared with a constant-time equality check, and a matching pairing
     * that is revoked is refused like an unknown token. Each successful call records the time and
     * address and rewrites the file.
     */
    synchronized ObjectNode current(String token, String address, Function<Binding, ObjectNode> configuration) {
        String tokenHash = hash(token);
        Pairing pairing = state.pairings.stream()
                .filter(value -> MessageDigest.isEqual(value.tokenHash.getBytes(StandardCharsets.UTF_8),
                        tokenHash.getBytes(StandardCharsets.UTF_8)))
                .findFirst().orElse(null);
        if (pairing == null || pairing.revokedAt > 0) {
            throw new Failure(401, "invalid_pairing_token", "The player pairing is invalid or revoked.");
        }
        ObjectNode config = configuration.apply(new Binding(pairing.userNumber, pairing.userName));
        pairing.lastContact = System.currentTimeMillis();
        pairing.lastIp = address == null ? "" : address;
        save();
        ObjectNode body = identity(pairing);
        body.set("configuration", config);
        return body;
    }

    /**
     * Returns a new list, but the Pairing objects in it are the stored ones.
     */
    synchronized List<Pairing> list() {
        return new ArrayList<>(state.pairings);
    }

    /**
     * Repeated revokes change nothing. The first one also drops replay entries for the pairing, so
     * a retried exchange cannot return its token again. An unknown id gives a 404 Failure from
     * find.
     */
    synchronized void revoke(String pairingId) {
        Pairing pairing = find(pairingId);
        if (pairing.revokedAt == 0) {
            pairing.revokedAt = System.currentTimeMillis();
            replays.values().removeIf(replay -> replay.pairingId().equals(pairingId));
            save();
        }
    }

    /**
     * Only revoked pairings may be deleted; deleting an active one gives a 409 Failure.
     */
    synchronized void removeRevoked(String pairingId) {
        Pairing pairing = find(pairingId);
        if (pairing.revokedAt == 0) {
            throw new Failure(409, "pairing_active", "Revoke the pairing before removing it.");
        }
        state.pairings.remove(pairing);
        save();
    }

    /**
     * A null user number clears revoked pairings for every user. The file is rewritten only when
     * something was removed, and the number removed is returned.
     */
    synchronized int clearRevoked(Integer userNumber) {
        int before = state.pairings.size();
        state.pairings.removeIf(value -> value.revokedAt > 0 && (userNumber == null || value.userNumber == userNumber));
        int removed = before - state.pairings.size();
        if (removed > 0) {
            save();
        }
        return removed;
    }

    /**
     * The export holds every stored field, including token hashes and revocation times.
     */
    synchronized ObjectNode exportData() {
        ObjectNode root = MAPPER.createObjectNode().put("schema_version", "1.0");
        root.set("pairings", MAPPER.valueToTree(state.pairings));
        return root;
    }

    synchronized void importData(JsonNode data, Predicate<Binding> accept) {
        JsonNode values = data.path("pairings");
        if (!values.isArray()) {
            throw bad("The import must contain a pairings array.");
        }
        // Merges by id: existing pairings keep their order, imported ones with a known id replace
        // them in place, new ids are appended and rejected bindings are skipped. State is replaced
        // only after all entries parse, so any invalid entry leaves the store unchanged.
        Map<String, Pairing> merged = new LinkedHashMap<>();
        state.pairings.forEach(value -> merged.put(value.id, value));
        for (JsonNode node : values) {
            Pairing pairing;
            try {
                pairing = MAPPER.treeToValue(node, Pairing.class);
            } catch (Exception e) {
                throw bad("Invalid pairing entry.");
            }
            if (pairing.id == null || pairing.id.isBlank() || pairing.tokenHash == null || pairing.tokenHash.isBlank()) {
                throw bad("Invalid pairing entry.");
            }
            if (accept.test(new Binding(pairing.userNumber, pairing.userName))) {
                merged.put(pairing.id, pairing);
            }
        }
        state.pairings = new ArrayList<>(merged.values());
        save();
    }

    private Pairing find(String pairingId) {
        return state.pairings.stream().filter(value -> value.id.equals(pairingId)).findFirst()
                .orElseThrow(() -> new Failure(404, "pairing_not_found", "Pairing not found."));
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        codes.values().removeIf(value -> value.expiresAt() <= now);
        replays.values().removeIf(value -> value.expiresAt() <= now);
    }

    private static String normalize(String code) {
        // For example, abcd-efgh and ABCD EFGH both become ABCDEFGH, and null becomes empty.
        return code == null ? "" : code.replace("-", "").replace(" ", "").trim().toUpperCase();
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((token == null ? "" : token).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing or unreadable file starts an empty state, with the read error only logged, and a
     * file without a pairings list gets an empty one.
     */
    private State load() {
        try {
            if (Files.isRegularFile(path)) {
                State loaded = MAPPER.readValue(path.toFile(), State.class);
                if (loaded.pairings == null) {
                    loaded.pairings = new ArrayList<>();
                }
                return loaded;
            }
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Could not read player pairings: " + e.getMessage(),
                    io.github.mivivia.iptvboss.utils.loggers.LogLevel.INFO);
        }
        return new State();
    }

    /**
     * Writes to a sibling .tmp file, restricts it to the owner, then moves it over the real file,
     * so the file is replaced whole and is already restricted when it appears. Any error becomes a
     * 503 storage_unavailable Failure.
     */
    private void save() {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), state);
            PrivateFilePermissions.restrictToOwner(temporary);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            PrivateFilePermissions.restrictToOwner(path);
        } catch (Exception e) {
            throw new Failure(503, "storage_unavailable", "Player pairings could not be saved.");
        }
    }
}

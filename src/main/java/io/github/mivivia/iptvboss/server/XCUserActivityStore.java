/*
 * Keeps one activity record per positive user number in memory and mirrors the whole map to a JSON
 * file after every change. Each mutating method changes the map first, then calls save, and on a
 * RuntimeException puts the earlier state back before rethrowing, so memory and disk stay in step.
 * The constructor calls load once, and save writes the map in user-number order through toJson.
 * Every public method that touches the map is synchronized on the instance, and save is only
 * called while that lock is held.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.User;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Persists XC user activity timestamps.
 *
 * <p>Every mutation is rolled back in memory if saving fails, and is written through a
 * temporary file that then replaces the stored file (atomically where supported). Records
 * with a non-positive user number are skipped on load. Newer sync times replace older sync
 * times and newer playback times replace older playback times independently.</p>
 */
public final class XCUserActivityStore {
    private static final int FORMAT_VERSION = 1;
    /**
     * Maximum length kept for the type, name and stream id text; longer text is cut, so a
     * 600-character name keeps only its first 512 characters.
     */
    private static final int MAX_ACTIVITY_TEXT_LENGTH = 512;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path path;
    /**
     * Keyed by user number. The map keeps insertion order, but getAll and toJson sort by user
     * number anyway.
     */
    private final Map<Integer, Activity> activities = new LinkedHashMap<>();
    /**
     * Written to the file alongside the records so legacy migration does not run again after a
     * restart; set back to false if the file cannot be read.
     */
    private boolean legacyMigrationComplete;

    public XCUserActivityStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-user-activity.json"));
    }

    /**
     * Package-private constructor that takes an explicit file location; it reads the file at once,
     * so the store is already populated when it returns.
     */
    XCUserActivityStore(Path path) {
        this.path = path;
        load();
    }

    /**
     * An equal or older timestamp leaves the record as it is and returns it without saving. A
     * newer timestamp keeps the playback fields and replaces only lastSyncAt. A non-positive user
     * number returns null and stores nothing.
     */
    public synchronized Activity recordSync(int userNumber, long timestampMillis) {
        if (userNumber <= 0) {
            return null;
        }
        Activity current = activities.get(userNumber);
        if (current != null && current.lastSyncAt() >= timestampMillis) {
            return current;
        }
        // A first sync creates a record with playback time 0 and empty text fields.
        Activity next = current == null
                ? new Activity(userNumber, timestampMillis, 0L, "", "", "")
                : new Activity(userNumber, timestampMillis, current.lastPlayedAt(),
                        current.lastPlayedType(), current.lastPlayedName(), current.lastPlayedStreamId());
        activities.put(userNumber, next);
        // If save throws, restore puts back the old record or removes the new one, and then the
        // exception propagates.
        try {
            save();
            return next;
        } catch (RuntimeException e) {
            restore(userNumber, current);
            throw e;
        }
    }

    /**
     * Unlike recordSync, an equal timestamp still overwrites the record, so two playbacks in the
     * same millisecond keep the later call's stream details; only a strictly older timestamp is
     * ignored. lastSyncAt is carried over unchanged, or set to 0 for a new record.
     */
    public synchronized Activity recordPlayback(int userNumber, long timestampMillis,
            String streamType, String streamName, String streamId) {
        if (userNumber <= 0) {
            return null;
        }
        Activity current = activities.get(userNumber);
        if (current != null && current.lastPlayedAt() > timestampMillis) {
            return current;
        }
        Activity next = current == null
                ? new Activity(userNumber, 0L, timestampMillis,
                        clean(streamType), clean(streamName), clean(streamId))
                : new Activity(userNumber, current.lastSyncAt(), timestampMillis,
                        clean(streamType), clean(streamName), clean(streamId));
        activities.put(userNumber, next);
        try {
            save();
            return next;
        } catch (RuntimeException e) {
            restore(userNumber, current);
            throw e;
        }
    }

    public synchronized Activity get(int userNumber) {
        return activities.get(userNumber);
    }

    /**
     * Returns a new list sorted by user number, so callers can change the list without affecting
     * the store.
     */
    public synchronized List<Activity> getAll() {
        ArrayList<Activity> result = new ArrayList<>(activities.values());
        result.sort(Comparator.comparingInt(Activity::userNumber));
        return result;
    }

    /**
     * Returns false without writing when the user has no record; if the save fails, the removed
     * record is put back.
     */
    public synchronized boolean remove(int userNumber) {
        Activity previous = activities.remove(userNumber);
        if (previous == null) {
            return false;
        }
        try {
            save();
            return true;
        } catch (RuntimeException e) {
            activities.put(userNumber, previous);
            throw e;
        }
    }

    /**
     * Migrates legacy activity values embedded in the user model.
     * Records already in the store always win, and the migration runs only once,
     * so the operation is safe to call repeatedly.
     */
    public synchronized void migrateLegacyActivity(Collection<User> users) {
        if (legacyMigrationComplete || users == null) {
            return;
        }
        // Snapshot of the whole map and the flag, because the loop may add many records and all of
        // them must be undone together if save fails.
        Map<Integer, Activity> previous = new LinkedHashMap<>(activities);
        boolean previousMigrationState = legacyMigrationComplete;
        try {
            for (User user : users) {
                // Users already in the store keep their stored record; null users and non-positive
                // user numbers are skipped.
                if (user == null || user.getUserNumber() <= 0
                        || activities.containsKey(user.getUserNumber())) {
                    continue;
                }
                // Users with no timestamps and no text have nothing to migrate, so no empty record
                // is created for them.
                if (user.getLastSyncAt() <= 0 && user.getLastPlayedAt() <= 0
                        && clean(user.getLastPlayedType()).isEmpty()
                        && clean(user.getLastPlayedName()).isEmpty()
                        && clean(user.getLastPlayedStreamId()).isEmpty()) {
                    continue;
                }
                // Negative legacy timestamps are clamped to 0, and the text is trimmed and
                // length-capped the same way as for new records.
                activities.put(user.getUserNumber(), new Activity(user.getUserNumber(),
                        Math.max(0L, user.getLastSyncAt()), Math.max(0L, user.getLastPlayedAt()),
                        clean(user.getLastPlayedType()), clean(user.getLastPlayedName()),
                        clean(user.getLastPlayedStreamId())));
            }
            // Set before save so the flag is written to the file. This also happens when no user
            // added a record, for example with an empty collection.
            legacyMigrationComplete = true;
            save();
        } catch (RuntimeException e) {
            activities.clear();
            activities.putAll(previous);
            legacyMigrationComplete = previousMigrationState;
            throw e;
        }
    }

    /** Drops activity of users that are not in the given collection. */
    public synchronized boolean removeMissingUsers(Collection<User> users) {
        // A null collection removes nothing, while an empty collection removes every record.
        if (users == null) {
            return false;
        }
        HashSet<Integer> ids = new HashSet<>();
        for (User user : users) {
            if (user != null) {
                ids.add(user.getUserNumber());
            }
        }
        Map<Integer, Activity> previous = new LinkedHashMap<>(activities);
        // Removing through the key set deletes the matching entries from the map itself; changed
        // is true if at least one entry was removed.
        boolean changed = activities.keySet().removeIf(id -> !ids.contains(id));
        // The file is rewritten only when something was dropped.
        if (changed) {
            try {
                save();
            } catch (RuntimeException e) {
                activities.clear();
                activities.putAll(previous);
                throw e;
            }
        }
        return changed;
    }

    /**
     * Builds the array form that gets persisted, one object per record in user-number order; save
     * places it under "activities".
     */
    public synchronized ArrayNode toJson() {
        ArrayNode result = MAPPER.createArrayNode();
        for (Activity activity : getAll()) {
            ObjectNode node = result.addObject();
            node.put("userNumber", activity.userNumber());
            node.put("lastSyncAt", activity.lastSyncAt());
            node.put("lastPlayedAt", activity.lastPlayedAt());
            node.put("lastPlayedType", activity.lastPlayedType());
            node.put("lastPlayedName", activity.lastPlayedName());
            node.put("lastPlayedStreamId", activity.lastPlayedStreamId());
        }
        return result;
    }

    Path path() {
        return path;
    }

    /** The store holds no resources to release. */
    public void close() {
    }

    /**
     * A missing file leaves the store empty and unmigrated. Records with a missing or non-positive
     * userNumber are dropped, and missing fields default to 0 or empty text.
     */
    private void load() {
        if (!Files.isRegularFile(path)) {
            return;
        }
        try {
            JsonNode root = MAPPER.readTree(path.toFile());
            legacyMigrationComplete = root.path("legacyMigrationComplete").asBoolean(false);
            JsonNode values = root.path("activities");
            // A file without an activities array still keeps the migration flag read above.
            if (!values.isArray()) {
                return;
            }
            for (JsonNode value : values) {
                int userNumber = value.path("userNumber").asInt(0);
                if (userNumber <= 0) {
                    continue;
                }
                activities.put(userNumber, new Activity(userNumber,
                        Math.max(0L, value.path("lastSyncAt").asLong(0L)),
                        Math.max(0L, value.path("lastPlayedAt").asLong(0L)),
                        clean(value.path("lastPlayedType").asText("")),
                        clean(value.path("lastPlayedName").asText("")),
                        clean(value.path("lastPlayedStreamId").asText(""))));
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file leaves the store empty instead of failing.
            activities.clear();
            legacyMigrationComplete = false;
        }
    }

    private void save() {
        // The temporary file sits in the same directory, for example xc-user-activity.json.tmp, so
        // the final move stays within one directory.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            ObjectNode root = MAPPER.createObjectNode();
            root.put("version", FORMAT_VERSION);
            root.put("legacyMigrationComplete", legacyMigrationComplete);
            root.set("activities", toJson());
            // The whole document is written to the temporary file first, so a failed write leaves
            // the previously stored file unchanged.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), root);
            // Permissions are narrowed on the temporary file before the move and again afterwards
            // on the final path.
            PrivateFilePermissions.restrictToOwner(temporary);
            try {
                Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicFailure) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            PrivateFilePermissions.restrictToOwner(path);
        } catch (IOException e) {
            // Wrapped as an unchecked exception so the RuntimeException handlers in the mutators
            // roll back the in-memory state.
            throw new IllegalStateException("Could not persist XC user activity.", e);
        }
    }

    /**
     * A null previous value means the user had no record before, so the new record is removed
     * rather than stored as null.
     */
    private void restore(int userNumber, Activity previous) {
        if (previous == null) {
            activities.remove(userNumber);
        } else {
            activities.put(userNumber, previous);
        }
    }

    /**
     * Null becomes empty text; any other value is trimmed and then cut to MAX_ACTIVITY_TEXT_LENGTH
     * characters.
     */
    private static String clean(String value) {
        String result = value == null ? "" : value.trim();
        return result.length() <= MAX_ACTIVITY_TEXT_LENGTH ? result
                : result.substring(0, MAX_ACTIVITY_TEXT_LENGTH);
    }

    /**
     * Immutable snapshot of one user's activity. Timestamps passed by the tracker are
     * System.currentTimeMillis values, and 0 stands for "not recorded".
     */
    public record Activity(int userNumber, long lastSyncAt, long lastPlayedAt,
            String lastPlayedType, String lastPlayedName, String lastPlayedStreamId) {
        /**
         * The compact constructor cleans the three text fields, so every Activity holds non-null,
         * trimmed text of at most 512 characters, however it was built.
         */
        public Activity {
            lastPlayedType = clean(lastPlayedType);
            lastPlayedName = clean(lastPlayedName);
            lastPlayedStreamId = clean(lastPlayedStreamId);
        }
    }
}

/*
 * Appends one JSON object per line to an audit file for API events and keeps only the last 90 days
 * of rows. record writes a timestamped row, passes the summary through SensitiveDataRedactor, then
 * restricts the file to its owner. prune rewrites the file without old rows; it runs on every
 * 128th write and once at construction when the file already exists. Both methods swallow every
 * exception, so an I/O or serialization failure never reaches the caller and that row is dropped.
 */
package io.github.mivivia.iptvboss.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** API audit log as JSON lines; entries older than 90 days are pruned. */
final class ApiAuditStore {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Path path;
    /**
     * Counts appends since the last prune; it is updated under the record lock and reset to zero
     * after each periodic prune.
     */
    private int writesSincePrune;

    ApiAuditStore() {
        this(Path.of(IPTVBoss.getMainFolder(), "xc-server-api-audit.jsonl"));
    }

    ApiAuditStore(Path path) {
        this.path = path;
        if (Files.isRegularFile(path)) prune();
    }

    /**
     * Synchronized so that, within this instance, appends and the periodic prune rewrite never
     * interleave.
     */
    synchronized void record(String event, String keyId, String address, String summary) {
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Map<String, Object> row = new LinkedHashMap<>();
            // ISO-8601 instant text, which prune reads back with Instant.parse to decide whether
            // the row is kept.
            row.put("at", Instant.now().toString());
            // Null inputs are stored as empty strings, so each row always carries all five keys,
            // in this insertion order.
            row.put("event", safe(event));
            row.put("keyId", safe(keyId));
            row.put("clientAddress", safe(address));
            row.put("summary", SensitiveDataRedactor.redact(safe(summary)));
            Files.writeString(path, MAPPER.writeValueAsString(row) + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            PrivateFilePermissions.restrictToOwner(path);
            // The 128th append since the last prune triggers one, which spreads the cost of the
            // full rewrite over many writes.
            if (++writesSincePrune >= 128) {
                prune();
                writesSincePrune = 0;
            }
        } catch (Exception ignored) {
        }
    }

    private void prune() {
        try {
            Instant cutoff = Instant.now().minus(90, ChronoUnit.DAYS);
            List<String> retained = new ArrayList<>();
            for (String line : Files.readAllLines(path)) {
                try {
                    JsonNode row = MAPPER.readTree(line);
                    // Rows timed at or after the cutoff are kept. Lines that are not valid JSON,
                    // or lack a parseable at value, are left out of the rewritten file.
                    if (!Instant.parse(row.path("at").asText()).isBefore(cutoff)) retained.add(line);
                } catch (Exception ignored) {
                }
            }
            Files.write(path, retained, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            PrivateFilePermissions.restrictToOwner(path);
        } catch (Exception ignored) {
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}

/*
 * Turns the stored status of a source or EPG source into a display level with a reason, and
 * formats the time of the last success as a relative label. forSource checks in a fixed priority
 * order: a non-healthy sync status first, then account expiry for XC sources, then out-of-date
 * categories, then a healthy status, and last whether any sync time was recorded. forEpgSource
 * treats the dummy source as neutral and otherwise uses the sync status or the sync time. The
 * class holds no state and cannot be instantiated.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

public final class SourceHealthPresentation {

    /**
     * 30 days in seconds (2,592,000), the window for the expiring-soon warning.
     */
    private static final long EXPIRING_SOON_SECONDS = 30L * 24L * 60L * 60L;

    private SourceHealthPresentation() {
    }

    /**
     * Each level carries the text shown to the user and a CSS style class.
     */
    public enum Level {
        HEALTHY("Healthy", "source-health-healthy"),
        WARNING("Needs attention", "source-health-warning"),
        FAILED("Sync failed", "source-health-failed"),
        CANCELLED("Sync cancelled", "source-health-cancelled"),
        NEUTRAL("Built-in", "source-health-neutral");

        private final String label;
        private final String styleClass;

        Level(String label, String styleClass) {
            this.label = label;
            this.styleClass = styleClass;
        }

        public String label() {
            return label;
        }

        public String styleClass() {
            return styleClass;
        }
    }

    /**
     * A level together with a reason sentence; label and styleClass come from the level.
     */
    public record State(Level level, String reason) {
        public String label() {
            return level.label();
        }

        public String styleClass() {
            return level.styleClass();
        }
    }

    public static State forSource(Source source) {
        if (source == null) {
            return new State(Level.NEUTRAL, "Select a source to view its details.");
        }

        // Any non-healthy status wins over everything else; a healthy status is held back until
        // expiry and stale categories have been checked.
        State syncState = syncState(source.getLastStatus());
        if (syncState != null && syncState.level() != Level.HEALTHY) {
            return syncState;
        }

        if (source instanceof XCSource xcSource) {
            // Expiry is parsed as a whole number of epoch seconds; blank or non-numeric values
            // skip these checks.
            Optional<Long> expiry = parseExpiry(xcSource.getExpiry());
            if (expiry.isPresent()) {
                long now = Instant.now().getEpochSecond();
                // Zero or negative expiry values never count as expired.
                if (expiry.get() > 0L && expiry.get() <= now) {
                    return new State(Level.WARNING, "Provider account has expired.");
                }
                if (expiry.get() > now && expiry.get() <= now + EXPIRING_SOON_SECONDS) {
                    // Whole days, rounded down with a minimum of 1: 36 hours left gives 1 day, and
                    // 20 hours (0 days) also shows 1 day.
                    long days = Math.max(1L, Duration.ofSeconds(expiry.get() - now).toDays());
                    return new State(Level.WARNING,
                            "Provider account expires in " + days + " day" + (days == 1L ? "" : "s") + ".");
                }
            }
        }

        int staleCategories = source.getOutOfDateCategoryCount();
        if (staleCategories > 0) {
            // Singular and plural wording: 1 gives "1 category needs", 3 gives "3 categories
            // need".
            return new State(Level.WARNING,
                    staleCategories + " categor" + (staleCategories == 1 ? "y needs" : "ies need") + " attention.");
        }

        if (syncState != null) {
            return syncState;
        }
        // No usable status: a parseable last-sync time means healthy, otherwise not yet synced.
        return MetadataTimeUtil.parseTimestamp(source.getLastSync()).isPresent()
                ? new State(Level.HEALTHY, "Last sync completed successfully.")
                : new State(Level.WARNING, "This source has not been synced yet.");
    }

    public static State forEpgSource(EpgSource source) {
        if (source == null) {
            return new State(Level.NEUTRAL, "Select an EPG source to view its details.");
        }
        // Detected by the dummy source id or by a display name of "dummy" in any case.
        if (source.getSourceid() == EpgSourceIds.DUMMY || "dummy".equalsIgnoreCase(source.getDisplayName())) {
            return new State(Level.NEUTRAL, "Built-in EPG source.");
        }

        State syncState = syncState(source.getLastStatus());
        // Unlike forSource, any recognised status, healthy or not, is returned directly.
        if (syncState != null) {
            return syncState;
        }
        return MetadataTimeUtil.parseTimestamp(source.getLastSync()).isPresent()
                ? new State(Level.HEALTHY, "Last sync completed successfully.")
                : new State(Level.WARNING, "This EPG source has not been synced yet.");
    }

    /**
     * Uses epoch millis when positive, otherwise parses the legacy string. Buckets round down: 150
     * s gives "2 min ago", 7200 s "2 hr ago", 90000 s "1 day ago", and 7 days or more fall back to
     * a formatted date; future times clamp to 0 and read "Just now".
     */
    public static String lastSuccessLabel(Long epochMillis, String legacyTimestamp) {
        Instant timestamp = epochMillis != null && epochMillis > 0L
                ? Instant.ofEpochMilli(epochMillis)
                : MetadataTimeUtil.parseTimestamp(legacyTimestamp).orElse(null);
        if (timestamp == null) {
            return "Never synced";
        }
        long seconds = Math.max(0L, Duration.between(timestamp, Instant.now()).getSeconds());
        if (seconds < 60L) {
            return "Just now";
        }
        if (seconds < 3600L) {
            return (seconds / 60L) + " min ago";
        }
        if (seconds < 86400L) {
            return (seconds / 3600L) + " hr ago";
        }
        if (seconds < 604800L) {
            return (seconds / 86400L) + " day" + (seconds / 86400L == 1L ? "" : "s") + " ago";
        }
        return MetadataTimeUtil.formatForDisplay(timestamp.toString(), MetadataTimeUtil.resolveDisplayZone());
    }

    /**
     * Returns null for a missing or blank status so callers fall through to other checks. Matching
     * trims and lowercases with Locale.ROOT, and unknown statuses become a warning that shows the
     * prettified text.
     */
    private static State syncState(String status) {
        if (status == null || status.isBlank()) {
            return null;
        }
        return switch (status.trim().toLowerCase(Locale.ROOT)) {
            case "success" -> new State(Level.HEALTHY, "Last sync completed successfully.");
            case "failed", "error" -> new State(Level.FAILED, "The last sync did not complete successfully.");
            case "aborted", "cancelled" -> new State(Level.CANCELLED, "The last sync was cancelled.");
            case "started", "running" -> new State(Level.WARNING, "A sync is currently in progress.");
            case "skipped" -> new State(Level.WARNING, "The last sync was skipped.");
            default -> new State(Level.WARNING, "Last sync status: " + prettify(status) + ".");
        };
    }

    private static Optional<Long> parseExpiry(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Splits on underscores, skips empty parts and capitalises each word: "partial_SUCCESS"
     * becomes "Partial Success", and "a__b" becomes "A B".
     */
    private static String prettify(String value) {
        String[] parts = value.trim().split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return result.toString();
    }
}

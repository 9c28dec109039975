/*
 * Parses, compares and formats timestamp metadata strings. Every comparison goes through
 * parseTimestamp, which accepts epoch milliseconds, an ISO-8601 instant, or an ISO local date-time
 * read in the system default zone. Values written in any of these forms therefore compare as
 * instants. A missing or unparseable value makes every comparison false and every display N/A.
 * Zone arguments may be null: parsing then falls back to the system default zone, and display
 * falls back to the configured log zone.
 */
package io.github.mivivia.iptvboss.utils.time;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

public final class MetadataTimeUtil {

    /**
     * The trailing z prints the short zone name, such as UTC.
     */
    private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private MetadataTimeUtil() {
    }

    public static String nowTimestamp() {
        // Written as plain epoch milliseconds, which is the first form parseTimestamp tries.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Parse timestamp metadata given as epoch milliseconds, an ISO-8601 instant,
     * or a local date-time in the legacy default zone.
     */
    public static Optional<Instant> parseTimestamp(String value) {
        if (value == null) {
            return Optional.empty();
        }

        String normalized = value.trim();
        // N/A is matched case-insensitively and, like a blank string, means no timestamp.
        if (normalized.isEmpty() || normalized.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }

        try {
            // A numeric string such as 0 is read as milliseconds since the epoch; a negative
            // number gives an instant before it.
            return Optional.of(Instant.ofEpochMilli(Long.parseLong(normalized)));
        } catch (NumberFormatException ignored) {
            // Not epoch milliseconds; try an ISO-8601 instant.
        }

        try {
            return Optional.of(Instant.parse(normalized));
        } catch (DateTimeParseException ignored) {
            // Try the default-zone LocalDateTime format.
        }

        try {
            // A local date-time without offset or zone is placed in the system default zone, so
            // the same text can map to different instants on machines set to different zones.
            return Optional.of(LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(legacyLocalDateTimeZone())
                    .toInstant());
        } catch (DateTimeParseException ignored) {
            return Optional.empty();
        }
    }

    public static Optional<LocalDateTime> parseLocalDateTime(String value, ZoneId zoneId) {
        ZoneId resolvedZoneId = zoneId == null ? legacyLocalDateTimeZone() : zoneId;
        return parseTimestamp(value).map(timestamp -> LocalDateTime.ofInstant(timestamp, resolvedZoneId));
    }

    public static Optional<ZonedDateTime> parseZoned(String value, ZoneId zoneId) {
        ZoneId resolvedZoneId = zoneId == null ? legacyLocalDateTimeZone() : zoneId;
        return parseTimestamp(value).map(timestamp -> timestamp.atZone(resolvedZoneId));
    }

    public static ZonedDateTime nowZoned(ZoneId zoneId) {
        ZoneId resolvedZoneId = zoneId == null ? legacyLocalDateTimeZone() : zoneId;
        return ZonedDateTime.now(resolvedZoneId);
    }

    public static String formatForDisplay(String value, ZoneId displayZone) {
        ZoneId resolvedZone = displayZone == null ? resolveDisplayZone() : displayZone;
        return parseTimestamp(value)
                .map(timestamp -> ZonedDateTime.ofInstant(timestamp, resolvedZone).format(DISPLAY_FORMATTER))
                .orElse("N/A");
    }

    public static String formatEpochMillisForDisplay(Long value, ZoneId displayZone) {
        if (value == null) {
            return "N/A";
        }
        ZoneId resolvedZone = displayZone == null ? resolveDisplayZone() : displayZone;
        // The value is already epoch milliseconds, so no string parsing happens; only null gives
        // N/A.
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(value), resolvedZone).format(DISPLAY_FORMATTER);
    }

    /** True when both values parse to the same instant. */
    public static boolean sameTimestamp(String left, String right) {
        Optional<Instant> leftInstant = parseTimestamp(left);
        Optional<Instant> rightInstant = parseTimestamp(right);
        return leftInstant.isPresent() && rightInstant.isPresent()
                && leftInstant.get().equals(rightInstant.get());
    }

    public static boolean sameSyncCycle(String left, String right) {
        // Two values count as the same cycle only when they parse to exactly the same instant.
        return sameTimestamp(left, right);
    }

    public static boolean isBefore(String left, String right) {
        Optional<Instant> leftInstant = parseTimestamp(left);
        Optional<Instant> rightInstant = parseTimestamp(right);
        // Returns false when either side fails to parse, so a false result does not mean left is
        // at or after right.
        return leftInstant.isPresent() && rightInstant.isPresent()
                && leftInstant.get().isBefore(rightInstant.get());
    }

    /** True when the timestamp plus the given number of days lies before the reference instant. */
    public static boolean isOlderThanDays(String timestamp, int days, ZoneId zoneId, Instant referenceInstant) {
        // A negative day count never counts as old.
        if (days < 0) {
            return false;
        }

        Optional<ZonedDateTime> sourceTime = parseZoned(timestamp, zoneId);
        if (sourceTime.isEmpty()) {
            return false;
        }

        Instant reference = referenceInstant == null ? Instant.now() : referenceInstant;
        ZonedDateTime referenceTime = reference.atZone(zoneId == null ? legacyLocalDateTimeZone() : zoneId);
        // plusDays adds calendar days in the chosen zone, so a day across a daylight-saving change
        // can be 23 or 25 hours. With days 2, a timestamp exactly two days before the reference is
        // not older, but one a millisecond earlier is. With days 0, any timestamp strictly before
        // the reference counts.
        return sourceTime.get().plusDays(days).isBefore(referenceTime);
    }

    public static boolean isSameLocalDay(String left, String right, ZoneId zoneId) {
        Optional<ZonedDateTime> leftTime = parseZoned(left, zoneId);
        Optional<ZonedDateTime> rightTime = parseZoned(right, zoneId);
        // Compares calendar dates in the zone, so 23:30 and 00:30 the next day are only one hour
        // apart but fall on different days.
        return leftTime.isPresent() && rightTime.isPresent()
                && leftTime.get().toLocalDate().equals(rightTime.get().toLocalDate());
    }

    public static boolean isBeforeLocalDate(String left, String right, ZoneId zoneId) {
        Optional<ZonedDateTime> leftTime = parseZoned(left, zoneId);
        Optional<ZonedDateTime> rightTime = parseZoned(right, zoneId);
        // The same date gives false; only an earlier calendar date counts.
        return leftTime.isPresent() && rightTime.isPresent()
                && leftTime.get().toLocalDate().isBefore(rightTime.get().toLocalDate());
    }

    public static ZoneId resolveDisplayZone() {
        // getLogTimeZone is only called when a zone id is set, and any RuntimeException from it
        // falls back to the system default.
        if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getLogTimeZoneId() != null) {
            try {
                return IPTVBoss.getConfig().getLogTimeZone();
            } catch (RuntimeException ignored) {
                // Fall back to the system default zone.
            }
        }
        return ZoneId.systemDefault();
    }

    public static ZoneId legacyLocalDateTimeZone() {
        // Always returns the system default zone, which serves as the fallback for null zones and
        // zone-less local date-times.
        return ZoneId.systemDefault();
    }
}

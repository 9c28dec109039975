/*
 * Static helpers for schedule clock times: they choose the zone used to read them, find the next
 * firing moment from a list of daily times, and convert local date-times to epoch milliseconds.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.IPTVBoss;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;

public final class SyncScheduleTime {
    private SyncScheduleTime() {
    }

    public static ZoneId resolveZone() {
        // The configured log time zone is preferred, and any runtime exception raised while
        // reading it falls back to the system default.
        if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getLogTimeZoneId() != null) {
            try {
                return IPTVBoss.getConfig().getLogTimeZone();
            } catch (RuntimeException ignored) {
                // Fall back to system time if config lookup fails.
            }
        }
        return ZoneId.systemDefault();
    }

    public static ZonedDateTime nextOccurrence(List<LocalTime> triggerTimes, ZonedDateTime now) {
        if (triggerTimes == null || triggerTimes.isEmpty()) {
            return null;
        }

        // The result is always in the zone of the given moment.
        ZonedDateTime current = now == null ? ZonedDateTime.now(resolveZone()) : now;
        ZoneId zone = current.getZone();
        // Null times are dropped, seconds are trimmed and the times are sorted, so the first
        // candidate on a day that is not before now is the earliest one.
        List<LocalTime> sortedTimes = triggerTimes.stream()
                .filter(time -> time != null)
                .map(time -> time.truncatedTo(ChronoUnit.MINUTES))
                .sorted(Comparator.naturalOrder())
                .toList();
        if (sortedTimes.isEmpty()) {
            return null;
        }

        // Today is checked, then tomorrow. With times 06:00 and 18:00 at 20:00, both of today's
        // times have passed, so tomorrow at 06:00 is returned. A time equal to now counts as next.
        for (int dayOffset = 0; dayOffset <= 1; dayOffset++) {
            LocalDate date = current.toLocalDate().plusDays(dayOffset);
            for (LocalTime triggerTime : sortedTimes) {
                ZonedDateTime candidate = date.atTime(triggerTime).atZone(zone);
                if (!candidate.isBefore(current)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static long toEpochMillis(LocalDateTime dateTime) {
        // The zone is resolved again on every call.
        return dateTime.atZone(resolveZone()).toInstant().toEpochMilli();
    }
}

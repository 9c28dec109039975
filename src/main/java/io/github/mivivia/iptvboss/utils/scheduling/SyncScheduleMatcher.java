/*
 * Picks which enabled schedule should fire at a given moment by finding trigger times within a
 * window of the current clock time; the window is 5 minutes by default. findBestMatch scans every
 * trigger time of every enabled schedule and keeps one winner, chosen by distance, then by
 * earliest last trigger, then by lowest id. claimBestMatch runs the same search, records the
 * winner as triggered in the repository and returns a copy whose run state shows it as started.
 * Dates are interpreted in the configured zone, or in the system default when none is configured.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class SyncScheduleMatcher {
    private static final Duration DEFAULT_WINDOW = Duration.ofMinutes(5);

    private final SyncScheduleRepository repository;

    private final Duration window;

    private final ZoneId zoneId;

    public SyncScheduleMatcher(SyncScheduleRepository repository) {
        this(repository, DEFAULT_WINDOW, SyncScheduleTime.resolveZone());
    }

    public SyncScheduleMatcher(SyncScheduleRepository repository, Duration window) {
        this(repository, window, SyncScheduleTime.resolveZone());
    }

    public SyncScheduleMatcher(SyncScheduleRepository repository,
                               Duration window,
                               ZoneId zoneId) {
        if (repository == null) {
            throw new IllegalArgumentException("repository cannot be null");
        }
        this.repository = repository;
        this.window = window == null ? DEFAULT_WINDOW : window;
        // A null zone falls back to the resolved zone rather than failing.
        this.zoneId = zoneId == null ? SyncScheduleTime.resolveZone() : zoneId;
    }

    public Optional<SyncScheduleMatch> findBestMatch(LocalDateTime now) {
        // A null now means the current wall clock in the matcher's zone. Only the time of day
        // takes part in matching.
        LocalDateTime currentTime = now == null ? LocalDateTime.now(zoneId) : now;
        List<SyncSchedule> schedules = repository.getEnabled();
        if (schedules.isEmpty()) {
            return Optional.empty();
        }

        SyncScheduleMatch bestMatch = null;
        for (SyncSchedule schedule : schedules) {
            for (LocalTime triggerTime : schedule.triggerTimes()) {
                // Matching wraps at midnight, so at 00:03 a trigger at 23:59 is 4 minutes away and
                // falls inside the default window.
                long distance = calculateMinuteDistance(currentTime.toLocalTime(), triggerTime);
                // The comparison is inclusive, so a trigger exactly window minutes away still
                // matches.
                if (distance > window.toMinutes()) {
                    continue;
                }
                SyncScheduleMatch candidate = new SyncScheduleMatch(schedule, triggerTime, distance);
                bestMatch = chooseBest(bestMatch, candidate);
            }
        }

        return Optional.ofNullable(bestMatch);
    }

    public Optional<SyncScheduleMatch> claimBestMatch(LocalDateTime now, String runId) {
        // The moment is resolved once so that the same value drives the search, the repository
        // mark and the returned run state.
        LocalDateTime currentTime = now == null ? LocalDateTime.now(zoneId) : now;
        Optional<SyncScheduleMatch> match = findBestMatch(currentTime);
        if (match.isPresent()) {
            // The repository is told about the run, and the returned schedule is rebuilt locally
            // with the status "started", this run id and the new trigger time. Its last completed,
            // success and failed values are carried over unchanged.
            repository.markTriggered(match.get().schedule().id(), currentTime.atZone(zoneId), runId);
            return Optional.of(new SyncScheduleMatch(
                    match.get().schedule()
                            .withRunState(
                                    toEpochMillis(currentTime),
                                    match.get().schedule().lastCompletedAt(),
                                    match.get().schedule().lastSuccessAt(),
                                    match.get().schedule().lastFailedAt(),
                                    "started",
                                    runId)
                            .withLastTriggeredAt(currentTime),
                    match.get().matchedTriggerTime(),
                    match.get().minuteDistance()));
        }
        return Optional.empty();
    }

    private SyncScheduleMatch chooseBest(SyncScheduleMatch currentBest, SyncScheduleMatch candidate) {
        if (currentBest == null) {
            return candidate;
        }

        // A smaller distance wins. On a tie, a schedule never triggered (null) comes first, then
        // the one triggered earliest, then the lower id.
        Comparator<SyncScheduleMatch> comparator =
                Comparator.comparingLong(SyncScheduleMatch::minuteDistance)
                        .thenComparing(match -> match.schedule().lastTriggeredAt(), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparingInt(match -> match.schedule().id());
        // The comparison is strict, so on a full tie the earlier winner is kept.
        return comparator.compare(candidate, currentBest) < 0 ? candidate : currentBest;
    }

    private long calculateMinuteDistance(LocalTime left, LocalTime right) {
        long leftMinutes = (left.getHour() * 60L) + left.getMinute();
        long rightMinutes = (right.getHour() * 60L) + right.getMinute();
        long rawDistance = Math.abs(leftMinutes - rightMinutes);
        return Math.min(rawDistance, 1440L - rawDistance);
    }

    private long toEpochMillis(LocalDateTime dateTime) {
        // The local date-time is read in the matcher's own zone, not in a freshly resolved one.
        return dateTime.atZone(zoneId).toInstant().toEpochMilli();
    }

    public record SyncScheduleMatch(SyncSchedule schedule, LocalTime matchedTriggerTime, long minuteDistance) {}
}

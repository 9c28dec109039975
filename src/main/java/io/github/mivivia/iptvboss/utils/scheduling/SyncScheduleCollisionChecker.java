/*
 * Decides whether a proposed daily trigger time sits too close to an existing one, checking first
 * the times of the schedule being edited and then every other stored schedule. Distances are whole
 * minutes on a 24-hour clock that wraps at midnight, and they are compared inclusively against a
 * window, which is 29 minutes unless another is given. The first hit found is returned as a
 * collision record, which can render itself as a user-facing message.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;

import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SyncScheduleCollisionChecker {
    /**
     * Because the comparison is inclusive, a time exactly 29 minutes away still collides, while
     * one 30 minutes away does not.
     */
    public static final Duration DEFAULT_WINDOW = Duration.ofMinutes(29);

    private final SyncScheduleRepository repository;

    private final Duration window;

    public SyncScheduleCollisionChecker(SyncScheduleRepository repository) {
        this(repository, DEFAULT_WINDOW);
    }

    public SyncScheduleCollisionChecker(SyncScheduleRepository repository, Duration window) {
        if (repository == null) {
            throw new IllegalArgumentException("repository cannot be null");
        }
        this.repository = repository;
        // A null window falls back to the default instead of failing.
        this.window = window == null ? DEFAULT_WINDOW : window;
    }

    public Optional<SyncScheduleCollision> findCollision(
            int currentScheduleId,
            LocalTime candidateTime,
            List<LocalTime> currentScheduleTimes) {
        // With no candidate there is nothing to compare, so no collision is reported.
        if (candidateTime == null) {
            return Optional.empty();
        }

        // A null list is treated as empty. Iteration runs over a copy of the caller's list.
        List<LocalTime> sameScheduleTimes = currentScheduleTimes == null
                ? List.of() : new ArrayList<>(currentScheduleTimes);
        // The schedule's own times are checked first, so a clash inside it is reported before any
        // clash with another schedule. The first time within the window wins, which is not
        // necessarily the nearest.
        for (LocalTime existingTime : sameScheduleTimes) {
            if (existingTime == null) {
                continue;
            }
            long minuteDistance = calculateMinuteDistance(candidateTime, existingTime);
            if (minuteDistance <= window.toMinutes()) {
                // The name is left empty here because toMessage labels same-schedule collisions
                // with the name the caller passes in.
                return Optional.of(new SyncScheduleCollision(
                        true,
                        currentScheduleId,
                        "",
                        candidateTime,
                        existingTime,
                        minuteDistance));
            }
        }

        // The schedule with the current id is skipped so that its stored times are not compared
        // again; its times come from currentScheduleTimes instead.
        for (SyncSchedule schedule : repository.getAll()) {
            if (schedule.id() == currentScheduleId) {
                continue;
            }
            for (LocalTime existingTime : schedule.triggerTimes()) {
                if (existingTime == null) {
                    continue;
                }
                long minuteDistance = calculateMinuteDistance(candidateTime, existingTime);
                if (minuteDistance <= window.toMinutes()) {
                    return Optional.of(new SyncScheduleCollision(
                            false,
                            schedule.id(),
                            schedule.name(),
                            candidateTime,
                            existingTime,
                            minuteDistance));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Seconds and nanoseconds are ignored, and the shorter way round the clock is taken. For 23:50
     * and 00:10, the minutes are 1430 and 10, the raw distance is 1420, and min(1420, 20) gives
     * 20. The result is never more than 720.
     */
    private long calculateMinuteDistance(LocalTime left, LocalTime right) {
        long leftMinutes = (left.getHour() * 60L) + left.getMinute();
        long rightMinutes = (right.getHour() * 60L) + right.getMinute();
        long rawDistance = Math.abs(leftMinutes - rightMinutes);
        return Math.min(rawDistance, 1440L - rawDistance);
    }

    public record SyncScheduleCollision(boolean sameSchedule,
                                        int conflictingScheduleId,
                                        String conflictingScheduleName,
                                        LocalTime candidateTime,
                                        LocalTime conflictingTime,
                                        long minuteDistance) {

        /**
         * Times are shown as HH:mm by truncating to minutes and keeping the first five characters
         * of the ISO text. A null time shows as an empty string.
         */
        public String toMessage(String currentScheduleName) {
            String candidateText = candidateTime == null
                    ? "" : candidateTime.truncatedTo(java.time.temporal.ChronoUnit.MINUTES).toString()
                    .substring(0, 5);
            String conflictingText = conflictingTime == null
                    ? "" : conflictingTime.truncatedTo(java.time.temporal.ChronoUnit.MINUTES).toString()
                    .substring(0, 5);
            if (sameSchedule) {
                // A distance of zero means both times fall in the same minute.
                if (minuteDistance == 0L) {
                    return "That time already exists in " + scheduleLabel(currentScheduleName) + ".";
                }
                return "Time " + candidateText + " is within " + minuteDistance
                        + " minutes of another time in " + scheduleLabel(currentScheduleName)
                        + " (" + conflictingText + ").";
            }

            // The distance is zero here as well, but the other time belongs to a different
            // schedule, which is named.
            if (minuteDistance == 0L) {
                return "Time " + candidateText + " already collides with "
                        + scheduleLabel(conflictingScheduleName) + ".";
            }

            return "Time " + candidateText + " is within " + minuteDistance
                    + " minutes of " + scheduleLabel(conflictingScheduleName)
                    + " (" + conflictingText + ").";
        }

        private String scheduleLabel(String scheduleName) {
            // A null or blank name becomes a generic label; any other name is trimmed and quoted.
            if (scheduleName == null || scheduleName.isBlank()) {
                return "this schedule";
            }
            return "\"" + scheduleName.trim() + "\"";
        }
    }

}

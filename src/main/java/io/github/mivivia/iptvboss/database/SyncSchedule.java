/*
 * Holds an immutable sync schedule together with its latest run state. The compact constructor
 * normalizes every instance: name and runLabel are trimmed and never null, blank lastStatus and
 * lastRunId become null, trigger times are cut to whole minutes and sorted, and id lists drop
 * nulls and duplicates while keeping first-seen order, all as unmodifiable lists. The shorter
 * constructors fill the omitted components with null. The with* methods copy every component but
 * one group and pass back through the same normalization.
 */
package io.github.mivivia.iptvboss.database;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public record SyncSchedule(
        int id,
        String name,
        boolean enabled,
        List<LocalTime> triggerTimes,
        boolean syncSources,
        List<Integer> sourceIds,
        boolean syncEpgs,
        List<Integer> epgSourceIds,
        boolean outputM3U,
        boolean outputXML,
        String runLabel,
        Long lastStartedAt,
        Long lastCompletedAt,
        Long lastSuccessAt,
        Long lastFailedAt,
        String lastStatus,
        String lastRunId,
        LocalDateTime lastTriggeredAt,
        LocalDateTime createdAt,
        LocalDateTime updatedAt
) {

    /**
     * Example: trigger times [10:30:45, null, 08:00] become [08:00, 10:30], and source ids [3, 1,
     * 3, null] become [3, 1].
     */
    public SyncSchedule {
        name = normalizeString(name);
        runLabel = normalizeString(runLabel);
        lastStatus = normalizeOptionalString(lastStatus);
        lastRunId = normalizeOptionalString(lastRunId);
        triggerTimes = normalizeTimes(triggerTimes);
        sourceIds = normalizeIntegers(sourceIds);
        epgSourceIds = normalizeIntegers(epgSourceIds);
    }

    /**
     * Builds a schedule with no run state and no timestamps; all nine trailing components are
     * null.
     */
    public SyncSchedule(
            int id,
            String name,
            boolean enabled,
            List<LocalTime> triggerTimes,
            boolean syncSources,
            List<Integer> sourceIds,
            boolean syncEpgs,
            List<Integer> epgSourceIds,
            boolean outputM3U,
            boolean outputXML,
            String runLabel
    ) {
        this(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds, outputM3U, outputXML, runLabel,
                null, null, null, null, null, null, null, null, null);
    }

    /**
     * Keeps the trigger and audit timestamps but leaves all six run-state components null.
     */
    public SyncSchedule(
            int id,
            String name,
            boolean enabled,
            List<LocalTime> triggerTimes,
            boolean syncSources,
            List<Integer> sourceIds,
            boolean syncEpgs,
            List<Integer> epgSourceIds,
            boolean outputM3U,
            boolean outputXML,
            String runLabel,
            LocalDateTime lastTriggeredAt,
            LocalDateTime createdAt,
            LocalDateTime updatedAt
    ) {
        this(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds, outputM3U, outputXML, runLabel,
                null, null, null, null, null, null, lastTriggeredAt, createdAt, updatedAt);
    }

    public SyncSchedule withId(int newId) {
        return new SyncSchedule(newId, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, lastStartedAt, lastCompletedAt, lastSuccessAt, lastFailedAt,
                lastStatus, lastRunId, lastTriggeredAt, createdAt, updatedAt);
    }

    public SyncSchedule withLastTriggeredAt(LocalDateTime lastTriggeredAt) {
        return new SyncSchedule(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, lastStartedAt, lastCompletedAt, lastSuccessAt, lastFailedAt,
                lastStatus, lastRunId, lastTriggeredAt, createdAt, updatedAt);
    }

    public SyncSchedule withTimestamps(LocalDateTime createdAt, LocalDateTime updatedAt) {
        return new SyncSchedule(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, lastStartedAt, lastCompletedAt, lastSuccessAt, lastFailedAt,
                lastStatus, lastRunId, lastTriggeredAt, createdAt, updatedAt);
    }

    public SyncSchedule withLastTriggeredAndUpdatedAt(LocalDateTime lastTriggeredAt, LocalDateTime updatedAt) {
        return new SyncSchedule(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, lastStartedAt, lastCompletedAt, lastSuccessAt, lastFailedAt,
                lastStatus, lastRunId, lastTriggeredAt, createdAt, updatedAt);
    }

    /**
     * Replaces all six run-state values together, so a caller changing one must pass the current
     * values of the rest. The status and run id are normalized again, so a blank status is stored
     * as null.
     */
    public SyncSchedule withRunState(
            Long lastStartedAt,
            Long lastCompletedAt,
            Long lastSuccessAt,
            Long lastFailedAt,
            String lastStatus,
            String lastRunId
    ) {
        return new SyncSchedule(id, name, enabled, triggerTimes, syncSources, sourceIds, syncEpgs, epgSourceIds,
                outputM3U, outputXML, runLabel, lastStartedAt, lastCompletedAt, lastSuccessAt, lastFailedAt,
                lastStatus, lastRunId, lastTriggeredAt, createdAt, updatedAt);
    }

    public boolean hasTriggerTimes() {
        return !triggerTimes.isEmpty();
    }

    /**
     * Needs both the flag and at least one id. With syncSources true and an empty sourceIds list
     * this returns false.
     */
    public boolean hasSourceSelection() {
        return syncSources && !sourceIds.isEmpty();
    }

    public boolean hasEpgSelection() {
        return syncEpgs && !epgSourceIds.isEmpty();
    }

    /**
     * Duplicates are kept after truncation, so 08:00:10 and 08:00:50 both become 08:00 and appear
     * twice.
     */
    private static List<LocalTime> normalizeTimes(List<LocalTime> times) {
        if (times == null || times.isEmpty()) {
            return List.of();
        }
        List<LocalTime> copy = new ArrayList<>();
        for (LocalTime time : times) {
            if (time != null) {
                copy.add(time.truncatedTo(ChronoUnit.MINUTES));
            }
        }
        copy.sort(Comparator.naturalOrder());
        return List.copyOf(copy);
    }

    /**
     * LinkedHashSet removes repeats while keeping the order in which each id first appeared.
     */
    private static List<Integer> normalizeIntegers(List<Integer> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<Integer> deduped = new LinkedHashSet<>();
        for (Integer value : values) {
            if (value != null) {
                deduped.add(value);
            }
        }
        return List.copyOf(deduped);
    }

    /**
     * Maps null to an empty string, unlike normalizeOptionalString, which maps null and blank
     * values to null.
     */
    private static String normalizeString(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    private static String normalizeOptionalString(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}

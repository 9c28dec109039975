/*
 * Describes one headless sync run as an immutable value: whether it was scheduled, where it came
 * from, and which of the four steps run (source sync, EPG sync, M3U output, XML output). It also
 * holds the source and EPG ids the run is limited to and the schedule it came from. Factory
 * methods build manual, scheduled and schedule-derived runs, and the with methods copy a context
 * with some values replaced. Every path goes through the compact constructor, which normalizes the
 * lists and strings. toJson and fromJson convert a context to JSON text and back with one shared
 * Jackson mapper, and describe renders it as a single log line.
 */
package io.github.mivivia.iptvboss.utils.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.database.SyncSchedule;

import java.util.ArrayList;
import java.util.List;

public record NoGuiSyncContext(
        boolean scheduledRun,
        String runSource,
        boolean syncSources,
        boolean syncEpgs,
        boolean outputM3U,
        boolean outputXML,
        List<Integer> sourceIds,
        List<Integer> epgSourceIds,
        int scheduleId,
        String scheduleName
) {

    public static final String ENVIRONMENT_VARIABLE = "IPTVBOSS_NO_GUI_SYNC_CONTEXT";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Every construction passes through here, including Jackson's during fromJson, so the lists
     * are never null and hold no null ids, and the two strings are never null.
     */
    public NoGuiSyncContext {
        sourceIds = normalizeIds(sourceIds);
        epgSourceIds = normalizeIds(epgSourceIds);
        runSource = runSource == null ? "" : runSource;
        scheduleName = scheduleName == null ? "" : scheduleName;
    }

    public static NoGuiSyncContext manualFullSync() {
        // -1 is the schedule id for no schedule; describeSchedule treats any id at or below zero
        // that way.
        return new NoGuiSyncContext(false, "manual", true, true, true, true, List.of(), List.of(), -1, "");
    }

    public static NoGuiSyncContext manual(
            boolean syncSources,
            boolean syncEpgs,
            boolean outputM3U,
            boolean outputXML
    ) {
        return manual(syncSources, syncEpgs, outputM3U, outputXML, List.of(), List.of());
    }

    public static NoGuiSyncContext manual(
            boolean syncSources,
            boolean syncEpgs,
            boolean outputM3U,
            boolean outputXML,
            List<Integer> sourceIds,
            List<Integer> epgSourceIds
    ) {
        return new NoGuiSyncContext(false, "manual", syncSources, syncEpgs, outputM3U, outputXML, sourceIds, epgSourceIds, -1, "");
    }

    public static NoGuiSyncContext scheduledFromSchedule(SyncSchedule schedule) {
        if (schedule == null) {
            return new NoGuiSyncContext(true, "scheduled", true, true, true, true, List.of(), List.of(), -1, "");
        }

        // A schedule with all four step flags off runs as a full sync instead of a run that does
        // nothing. For example, flags false, false, false, false give all four true, while true,
        // false, false, false keep only source sync.
        boolean defaultFullSync = !schedule.syncSources()
                && !schedule.syncEpgs()
                && !schedule.outputM3U()
                && !schedule.outputXML();
        return new NoGuiSyncContext(
                true,
                "scheduled",
                defaultFullSync || schedule.syncSources(),
                defaultFullSync || schedule.syncEpgs(),
                defaultFullSync || schedule.outputM3U(),
                defaultFullSync || schedule.outputXML(),
                schedule.sourceIds(),
                schedule.epgSourceIds(),
                schedule.id(),
                schedule.name()
        );
    }

    public static NoGuiSyncContext manualFromSchedule(SyncSchedule schedule) {
        if (schedule == null) {
            return manualFullSync();
        }

        // Uses the same all-off rule as scheduledFromSchedule; only scheduledRun and the run
        // source differ.
        boolean defaultFullSync = !schedule.syncSources()
                && !schedule.syncEpgs()
                && !schedule.outputM3U()
                && !schedule.outputXML();
        return new NoGuiSyncContext(
                false,
                "manual-schedule",
                defaultFullSync || schedule.syncSources(),
                defaultFullSync || schedule.syncEpgs(),
                defaultFullSync || schedule.outputM3U(),
                defaultFullSync || schedule.outputXML(),
                schedule.sourceIds(),
                schedule.epgSourceIds(),
                schedule.id(),
                schedule.name()
        );
    }

    /**
     * Replaces only the four step flags; the ids and lists pass through the constructor again,
     * which leaves already normalized values unchanged.
     */
    public NoGuiSyncContext withFlags(boolean syncSources, boolean syncEpgs, boolean outputM3U, boolean outputXML) {
        return new NoGuiSyncContext(scheduledRun, runSource, syncSources, syncEpgs, outputM3U, outputXML, sourceIds, epgSourceIds, scheduleId, scheduleName);
    }

    public NoGuiSyncContext withScheduledRun(boolean scheduledRun) {
        return new NoGuiSyncContext(scheduledRun, runSource, syncSources, syncEpgs, outputM3U, outputXML, sourceIds, epgSourceIds, scheduleId, scheduleName);
    }

    public String describe() {
        return "scheduledRun=" + scheduledRun
                + ", runSource=" + quote(runSource)
                + ", schedule=" + describeSchedule()
                + ", syncSources=" + syncSources
                + ", syncEpgs=" + syncEpgs
                + ", outputM3U=" + outputM3U
                + ", outputXML=" + outputXML
                + ", sourceIds=" + sourceIds
                + ", epgSourceIds=" + epgSourceIds;
    }

    public String describeSchedule() {
        // Trace: id 3 with name Nightly gives id=3, name="Nightly"; id 0 with name Nightly gives
        // name="Nightly"; id -1 with a blank name gives none.
        if (scheduleId <= 0 && scheduleName.isBlank()) {
            return "none";
        }
        if (scheduleId > 0 && scheduleName.isBlank()) {
            return "id=" + scheduleId;
        }
        if (scheduleId <= 0) {
            return "name=" + quote(scheduleName);
        }
        return "id=" + scheduleId + ", name=" + quote(scheduleName);
    }

    public String toJson() {
        try {
            // Jackson writes the record components as JSON properties, so fromJson can rebuild the
            // same context through the canonical constructor.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize NoGUI sync context.", e);
        }
    }

    public static NoGuiSyncContext fromJson(String json) {
        // A missing or blank value yields null, not a default context, so callers must check for
        // null; any parse failure is rethrown as IllegalStateException.
        if (json == null || json.isBlank()) {
            return null;
        }

        try {
            return OBJECT_MAPPER.readValue(json, NoGuiSyncContext.class);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to deserialize NoGUI sync context.", e);
        }
    }

    /**
     * Keeps order and duplicates, drops null entries and returns an unmodifiable copy; for
     * example, [4, null, 4] becomes [4, 4].
     */
    private static List<Integer> normalizeIds(List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }

        ArrayList<Integer> normalized = new ArrayList<>();
        for (Integer id : ids) {
            if (id != null) {
                normalized.add(id);
            }
        }
        return List.copyOf(normalized);
    }

    /**
     * Blank values print as an empty pair of quotes, so the log line still shows the field.
     */
    private static String quote(String value) {
        if (value == null || value.isBlank()) {
            return "\"\"";
        }
        return "\"" + value + "\"";
    }
}

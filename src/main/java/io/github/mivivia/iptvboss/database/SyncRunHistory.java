package io.github.mivivia.iptvboss.database;

/**
 * One row of SYNC_RUN_HISTORY: a manual or scheduled sync run and its outcome.
 */
public record SyncRunHistory(
        int id,
        Integer scheduleId,
        String scheduleName,
        String runId,
        String runSource,
        String deviceId,
        Long startedAt,
        Long completedAt,
        String status,
        boolean syncSources,
        boolean syncEpgs,
        boolean outputM3U,
        boolean outputXML,
        int sourceSuccessCount,
        int sourceFailedCount,
        int sourceSkippedCount,
        int epgSuccessCount,
        int epgFailedCount,
        int epgSkippedCount,
        String notes
) {

    /** Manual runs have a run source starting with "manual" (manual, manual-schedule, manual-gui). */
    public boolean isManualRun() {
        return runSource != null && runSource.startsWith("manual");
    }

    /** Runs made without the GUI (manual, manual-schedule, scheduled); GUI runs have a "-gui" run source. */
    public boolean isNoGuiRun() {
        return runSource != null && !runSource.isBlank() && !runSource.endsWith("-gui");
    }
}

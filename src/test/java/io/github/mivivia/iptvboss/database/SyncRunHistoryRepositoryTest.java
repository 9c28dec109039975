/*
 * Tests SyncRunHistoryRepository on a database in a JUnit temporary folder. It covers filtering by
 * start cutoff, schedule and manual source; the newest-first order; how runs are classed as manual
 * or NoGUI; and pruning. run builds a success row in which only the schedule, run id, run source
 * and times change.
 */
package io.github.mivivia.iptvboss.database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncRunHistoryRepositoryTest {

    private static SyncRunHistory run(Integer scheduleId, String runId, String runSource, long startedAt, Long completedAt) {
        return new SyncRunHistory(0, scheduleId, null, runId, runSource, "device", startedAt, completedAt, "success",
                true, true, true, true, 1, 0, 0, 1, 0, 0, null);
    }

    @Test
    void recentRunsAreFilteredByScheduleAndManualSourceNewestFirstAndOnlyFinishedOldRunsArePruned(@TempDir Path folder)
            throws Exception {
        // A database file placed in the temporary folder, which JUnit removes after the test.
        Database database = new Database(folder.resolve("IPTVBoss").toString());
        try {
            SyncRunHistoryRepository history = new SyncRunHistoryRepository(database);
            history.insert(run(null, "old-finished", "scheduled", 100, 200L));
            history.insert(run(null, "old-unfinished", "manual", 150, null));
            history.insert(run(7, "gui", "manual-gui", 1_000, 1_500L));
            history.insert(run(7, "schedule-now", "manual-schedule", 2_000, 2_100L));
            history.insert(run(7, "scheduled", "scheduled", 3_000, 3_100L));
            history.insert(run(8, "running", "manual", 2_500, null));

            // Cutoff 500 drops the two old rows, and the manual flag drops the scheduled run. The
            // rest come in descending start order: 2500, 2000, 1000.
            assertEquals(List.of("running", "schedule-now", "gui"),
                    history.findRecent(500, null, true).stream().map(SyncRunHistory::runId).toList());
            // Schedule 7 with no manual filter keeps all three of its runs, including the
            // scheduled one at 3000.
            assertEquals(List.of("scheduled", "schedule-now", "gui"),
                    history.findRecent(500, 7, false).stream().map(SyncRunHistory::runId).toList());

            // Who ran it: the GUI's own runs are not NoGUI runs; manual ones are told from scheduled ones.
            List<SyncRunHistory> all = history.findRecent(0, null, false);
            // Plain manual and manual-schedule runs count as manual NoGUI runs; manual-gui is not
            // a NoGUI run, and scheduled is not manual.
            assertEquals(List.of("running", "schedule-now", "old-unfinished"), all.stream()
                    .filter(r -> r.isManualRun() && r.isNoGuiRun()).map(SyncRunHistory::runId).toList());
            assertFalse(all.stream().filter(r -> r.runId().equals("gui")).findFirst().orElseThrow().isNoGuiRun());
            assertTrue(all.stream().filter(r -> r.runId().equals("scheduled")).findFirst().orElseThrow().isNoGuiRun());

            // Pruning at 500 removes old-finished but keeps old-unfinished, because a run without
            // a completion time is not pruned.
            history.pruneOlderThan(500);
            assertEquals(List.of("old-unfinished"), history.findRecent(0, null, false).stream()
                    .map(SyncRunHistory::runId).filter(id -> id.startsWith("old")).toList());
        } finally {
            // Closed in finally so the database file is released even when an assertion fails.
            database.closeForApplicationExit();
        }
    }
}

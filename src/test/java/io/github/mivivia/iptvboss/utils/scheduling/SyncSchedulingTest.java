/*
 * Checks three parts of sync scheduling. Stored times are turned into crontab lines and read back
 * from a cron file. Typed time text is parsed. Schedules are saved with their run state in the
 * database. The headless runtime is started once, and its home folder is kept for the cron file.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Schedule times: the crontab lines, the time field's typed text and the schedule store. */
class SyncSchedulingTest {

    /**
     * Home folder returned by HeadlessRuntime.start, where boss.cron is written.
     */
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = HeadlessRuntime.start();
    }

    @Test
    void scheduleTimesBecomeCrontabLinesThatReadBack() throws Exception {
        // The lines are built without running `crontab`, so that the test never touches the user's real crontab.
        LinuxSchedulerUtil util = new LinuxSchedulerUtil();
        // buildCronEntries is private, so reflection is used to reach it.
        Method build = LinuxSchedulerUtil.class.getDeclaredMethod("buildCronEntries", String.class);
        build.setAccessible(true);
        // Worked example: "03:15:00" becomes "15 3"; the repeated 03:15:00, the blank entry and
        // the out-of-range 25:00 give no line; a bare "9" becomes "0 9". Seconds are dropped and
        // lines keep their first-seen order.
        String lines = (String) build.invoke(util, "03:15:00,22:05:00,03:15:00, ,25:00,9");
        assertEquals("15 3 * * * iptvboss -nogui\n5 22 * * * iptvboss -nogui\n0 9 * * * iptvboss -nogui\n", lines);
        // Empty input gives no lines at all.
        assertEquals("", build.invoke(util, ""));

        // The header and the unrelated backup job sit in the same file as the generated lines, and
        // getTimes must return only the iptvboss times, as HH:mm in file order.
        Files.writeString(home.resolve("boss.cron"), "#Cron File Created by IPTVBoss\n0 1 * * * /usr/local/bin/backup\n" + lines);
        // The flag is set by hand so that getTimes treats the cron file as present.
        util.cronExists = true;
        assertEquals("03:15,22:05,09:00", util.getTimes());
    }

    @Test
    void timeFieldReadsTwentyFourAndTwelveHourTextAndRefusesTheRest() {
        LocalTime fallback = LocalTime.of(7, 0);
        // Blank text gives null rather than the fallback. Text that is out of range or not a time,
        // such as 25:00 or "noon", gives the fallback.
        assertEquals(LocalTime.of(18, 30), TimeSpinner.TimeText.parse(" 18:30 ", fallback));
        assertEquals(LocalTime.of(6, 5), TimeSpinner.TimeText.parse("6:05", fallback));
        assertEquals(LocalTime.of(18, 30), TimeSpinner.TimeText.parse("6:30 PM", fallback));
        // "12:15am" has no space and 12 am maps to hour 0, so the result is 00:15.
        assertEquals(LocalTime.of(0, 15), TimeSpinner.TimeText.parse("12:15am", fallback));
        assertNull(TimeSpinner.TimeText.parse("  ", fallback));
        assertEquals(fallback, TimeSpinner.TimeText.parse("25:00", fallback));
        assertEquals(fallback, TimeSpinner.TimeText.parse("noon", fallback));
    }

    @Test
    void scheduleStoreKeepsRunStateAcrossEditsAndCompletions() {
        SyncScheduleRepository repository = new SyncScheduleRepository(IPTVBoss.getDatabase());
        // Saving trims the name, sorts the trigger times and cuts off their seconds, so 20:00:42
        // is read back as 20:00. It also drops the repeated source id, so [2, 2, 1] becomes [2,
        // 1]. The "Paused" schedule is saved with its third argument false, and getEnabled returns
        // only Evening's id.
        SyncSchedule saved = repository.save(new SyncSchedule(0, " Evening ", true,
                List.of(LocalTime.of(20, 0, 42), LocalTime.of(6, 30)), true, List.of(2, 2, 1), true, List.of(), true, false, ""));
        repository.save(new SyncSchedule(0, "Paused", false, List.of(LocalTime.of(12, 0)), true, List.of(), true, List.of(),
                true, true, ""));
        assertEquals("Evening", saved.name());
        assertEquals(List.of(LocalTime.of(6, 30), LocalTime.of(20, 0)), repository.getById(saved.id()).orElseThrow().triggerTimes());
        assertEquals(List.of(2, 1), saved.sourceIds());
        assertEquals(List.of(saved.id()), repository.getEnabled().stream().map(SyncSchedule::id).toList());

        ZonedDateTime now = ZonedDateTime.now(SyncScheduleTime.resolveZone());
        // markTriggered sets the last status to "started".
        repository.markTriggered(saved.id(), now, "run-1");
        assertEquals("started", repository.getById(saved.id()).orElseThrow().lastStatus());
        repository.markCompleted(saved.id(), now.plusMinutes(1), "success", "run-1");
        repository.save(new SyncSchedule(saved.id(), "Evening", true, List.of(LocalTime.of(21, 0)), true, List.of(), true,
                List.of(), true, true, "")); // an edit in the editor keeps the run state
        // A later failure updates lastStatus and lastFailedAt but leaves lastSuccessAt at the
        // earlier success. Both times are stored as epoch milliseconds.
        repository.markCompleted(saved.id(), now.plusDays(1), "failed", "run-2");
        SyncSchedule state = repository.getById(saved.id()).orElseThrow();
        assertEquals("failed", state.lastStatus());
        assertEquals(now.plusMinutes(1).toInstant().toEpochMilli(), state.lastSuccessAt());
        assertEquals(now.plusDays(1).toInstant().toEpochMilli(), state.lastFailedAt());
        assertTrue(state.lastStartedAt() != null && state.lastTriggeredAt() != null);
        assertEquals(List.of(LocalTime.of(21, 0)), state.triggerTimes());
    }
}

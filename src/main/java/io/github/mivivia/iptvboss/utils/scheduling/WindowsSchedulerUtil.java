/*
 * Keeps Windows Task Scheduler in step with a list of daily sync times by running schtasks, with
 * one daily task per time whose name ends in that time as HHmm. getCurrentSchedule rebuilds the
 * in-memory task name list from a schtasks query, and deleteSchedule and createSchedule work only
 * from that list. The list therefore needs to be loaded before existing tasks can be replaced or
 * removed. Each method sets the inherited scheduleExists flag, and a failing command leaves its
 * reason in the last-operation message.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Windows Task Scheduler (schtasks): one daily task "IPTVBoss Sync HHmm" per sync time, running IPTVBoss -nogui.
 */
public class WindowsSchedulerUtil extends SchedulingUtil {

    private static final String TASK_PREFIX = "IPTVBoss Sync ";
    private static final DateTimeFormatter TASK_TIME = DateTimeFormatter.ofPattern("HHmm");
    /**
     * Sync task names known to this object; only the names listed here are deleted.
     */
    private final List<String> taskNames = new ArrayList<>();

    public void getCurrentSchedule() {
        taskNames.clear();
        String output = runSchtasks(List.of("schtasks", "/Query", "/FO", "CSV", "/NH"), "Error Retrieving Scheduled Tasks");
        if (output != null) {
            for (String line : output.split("\\R")) {
                // The task name is the first quoted CSV field, so a line starting "\IPTVBoss Sync
                // 0630", yields IPTVBoss Sync 0630 once the leading backslash is cut. Lines
                // without a leading quote give an empty name and are ignored.
                String name = line.startsWith("\"") ? line.substring(1, Math.max(1, line.indexOf('"', 1))) : "";
                name = name.startsWith("\\") ? name.substring(1) : name;
                if (name.startsWith(TASK_PREFIX) && !taskNames.contains(name)) {
                    taskNames.add(name);
                }
            }
        }
        scheduleExists = !taskNames.isEmpty();
    }

    public boolean createSchedule(String times) {
        TreeSet<LocalTime> parsed = parseTimes(times);
        if (parsed.isEmpty()) {
            setLastScheduleOperationMessage("No valid sync times were given.");
            return false;
        }
        // Old tasks go first, so times dropped from the list stop running; if a deletion fails,
        // nothing new is created.
        if (!deleteSchedule()) {
            return false;
        }
        // The escaped quotes keep a path containing spaces together as one program for schtasks.
        String command = "\\\"" + System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files")
                + "\\IPTVBoss\\IPTVBoss.exe\\\" -nogui";
        for (LocalTime time : parsed) {
            String name = TASK_PREFIX + TASK_TIME.format(time);
            // /F overwrites a task with the same name. A failure stops the loop, and tasks created
            // before it stay in place and listed.
            if (runSchtasks(List.of("schtasks", "/Create", "/F", "/SC", "DAILY", "/TN", name,
                    "/ST", String.format("%02d:%02d", time.getHour(), time.getMinute()), "/TR", command),
                    "Error Creating Scheduled Task " + name) == null) {
                return false;
            }
            taskNames.add(name);
        }
        scheduleExists = true;
        return true;
    }

    public boolean deleteSchedule() {
        clearLastScheduleOperationMessage();
        for (String name : new ArrayList<>(taskNames)) {
            if (runSchtasks(List.of("schtasks", "/Delete", "/F", "/TN", name), "Error Deleting Scheduled Task " + name) == null) {
                return false;
            }
            taskNames.remove(name);
        }
        scheduleExists = false;
        return true;
    }

    public String getTimes() {
        List<String> times = new ArrayList<>();
        for (String name : taskNames) {
            try {
                // A name such as IPTVBoss Sync 1830 turns back into 18:30; a name whose suffix
                // isn't HHmm is left out.
                times.add(LocalTime.parse(name.substring(TASK_PREFIX.length()), TASK_TIME).toString());
            } catch (DateTimeParseException ignored) {
            }
        }
        return String.join(",", times);
    }

    private TreeSet<LocalTime> parseTimes(String times) {
        TreeSet<LocalTime> parsed = new TreeSet<>();
        for (String token : times == null ? new String[0] : times.split(",")) {
            String trimmed = token.trim();
            try {
                if (!trimmed.isEmpty()) {
                    // Text with a colon is parsed as an ISO time with seconds dropped, and other
                    // text as a whole hour, so 6 gives 06:00. The TreeSet sorts the times and
                    // merges duplicates.
                    parsed.add(trimmed.contains(":") ? LocalTime.parse(trimmed).withSecond(0).withNano(0)
                            : LocalTime.of(Integer.parseInt(trimmed), 0));
                }
            } catch (RuntimeException e) {
                IPTVBoss.getMainLogger().write("Skipping invalid schedule time: " + trimmed, LogLevel.INFO);
            }
        }
        return parsed;
    }

    /** Runs schtasks and returns its output, or null (with the reason kept and logged) when it fails. */
    private String runSchtasks(List<String> command, String errorMessage) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Error output is merged in and read to the end before waiting, so it reaches the
            // returned text and the failure message.
            String output = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroy();
            }
            // A process still running after the 30-second wait counts as failed, as does any
            // nonzero exit code.
            if (!p.isAlive() && p.exitValue() == 0) {
                return output;
            }
            // The command's own output is preferred as the shown reason; the fixed message is used
            // only when the output is blank.
            setLastScheduleOperationMessage(output.isBlank() ? errorMessage : output);
            IPTVBoss.getMainLogger().write(errorMessage, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(output, LogLevel.INFO);
        } catch (IOException | InterruptedException e) {
            setLastScheduleOperationMessage(errorMessage + ": " + e.getMessage());
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return null;
    }
}

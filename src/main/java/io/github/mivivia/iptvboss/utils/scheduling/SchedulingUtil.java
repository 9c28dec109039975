/*
 * Base for platform schedulers. Subclasses read, create and delete the scheduled runs and list
 * their times, and they share the scheduleExists flag that getCurrentSchedule sets and
 * isScheduleExists reports. It also holds a status message and a helper that logs a process's
 * stderr.
 */
package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class SchedulingUtil {

    protected boolean scheduleExists;
    protected String lastScheduleOperationMessage = "";

    public abstract void getCurrentSchedule();
    public abstract boolean createSchedule(String times);
    public abstract boolean deleteSchedule();
    public abstract String getTimes();

    public boolean isScheduleExists() {
        return scheduleExists;
    }

    public String getLastScheduleOperationMessage() {
        // The message is never returned as null, and the setter trims what it stores. Both
        // accessors map null to "".
        return lastScheduleOperationMessage == null ? "" : lastScheduleOperationMessage;
    }

    protected void clearLastScheduleOperationMessage() {
        lastScheduleOperationMessage = "";
    }

    protected void setLastScheduleOperationMessage(String message) {
        lastScheduleOperationMessage = message == null ? "" : message.trim();
    }

    /**
     * Reads the whole stderr of the process and logs the caller's message followed by that text.
     * It returns the text so callers can test it, for example for "no crontab for". It returns ""
     * if reading fails.
     */
    String sendPErrorToLogger(String errorMessage, Process p) {
        try (BufferedReader errinput = new BufferedReader(new InputStreamReader(p.getErrorStream()))){
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = errinput.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            String result = builder.toString();
            IPTVBoss.getMainLogger().write(errorMessage, LogLevel.INFO);
            IPTVBoss.getMainLogger().write(result, LogLevel.INFO);
            return result;
        } catch (IOException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return "";
    }

}

package io.github.mivivia.iptvboss.utils.scheduling;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MacSchedulerUtil extends SchedulingUtil {

    /**
     * Set true once getCronTab has produced boss.cron. All write paths return false while it is
     * false.
     */
    boolean cronExists = false;

    /**
     * Refreshes boss.cron from the installed crontab on every call, so the flags reflect the live
     * schedule.
     */
    public void getCurrentSchedule(){
        cronExists = getCronTab();
        if(cronExists){
            scheduleExists = lookForIPTVBossCron();
        } else{
            scheduleExists = false;
        }
    }

    /**
     * Comment lines are skipped. An I/O failure is logged and reported as no schedule.
     */
    private boolean lookForIPTVBossCron(){
        File file = new File(IPTVBoss.getMainFolder() + "boss.cron");
        String line = null;
        if (file.exists()) {
            try (BufferedReader b = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())))) {
                while ((line = b.readLine()) != null) {
                    if(!line.startsWith("#")){
                        if(isIPTVBossCron(line)){
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        return false;
    }

    /**
     * Replace mode (false) is used when entries exist, and append mode (true) when only a crontab
     * exists. With no crontab the method returns false.
     */
    public boolean createSchedule(String times) {
        if(scheduleExists){
            return rewriteCron(times, false);
        } else if(cronExists){
            return rewriteCron(times, true);
        }
        return false;
    }

    /**
     * Non-comment lines that contain "IPTVBoss -nogui" are dropped and everything else is kept.
     * The file is overwritten and installed, and the result comes from writeCron.
     */
    public boolean deleteSchedule(){
        if(cronExists){
            String cron = "";
            File file = new File(IPTVBoss.getMainFolder() + "boss.cron");
            try (BufferedReader b = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())))) {
                String line;
                while ((line = b.readLine()) != null) {
                    if(!line.startsWith("#")){
                        if(!isIPTVBossCron(line)){
                            cron += line + "\n";
                        }
                    } else{
                        cron += line + "\n";
                    }
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }

            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))) {
                bw.write(cron);
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
            return writeCron();
        }
        return false;
    }

    /**
     * Runs "crontab <path>" and polls until it ends, destroying it after more than 2000 ms. Only
     * exit code 1 is treated as failure and has its stderr logged.
     */
    private boolean writeCron(){
        if(cronExists){
            List<String> commands = new ArrayList<>();
            commands.add("crontab");
            commands.add(IPTVBoss.getMainFolder() + "boss.cron");
            ProcessBuilder builder = new ProcessBuilder(commands);
            try {
                Process p = builder.start();
                long start = System.currentTimeMillis();
                while (p.isAlive()) {
                    if(System.currentTimeMillis() - start > 2000){
                        p.destroy();
                    }
                }

                if(p.exitValue() == 1){
                    sendPErrorToLogger("Error Writing to Crontab", p);
                }
                return (p.exitValue() != 1);
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        return false;
    }

    /**
     * Append keeps existing entries and adds the new ones after them. Replace drops matching
     * lines, then appends entries built from times. If the read or write of boss.cron fails, false
     * is returned without calling crontab.
     */
    private boolean rewriteCron(String times, boolean append) {
        if(cronExists){
            String cron = "";
            File file = new File(IPTVBoss.getMainFolder() + "boss.cron");
            try (BufferedReader b = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())))) {
                String line;
                while ((line = b.readLine()) != null) {
                    if(!line.startsWith("#")){
                        if(isIPTVBossCron(line)){
                            if(append){
                                cron += line + "\n";
                            }
                        } else{
                            cron += line + "\n";
                        }
                    } else{
                        cron += line + "\n";
                    }
                }
                if(!append){
                    // Because this pass also checks comment lines, a commented line containing
                    // "IPTVBoss -nogui" is removed as well.
                    cron = removeExistingIPTVBossCronLines(cron);
                }
                String replacement = buildCronEntries(times);
                // Blank output, from empty or wholly invalid times, appends nothing. A replace
                // then leaves no entries.
                if (!replacement.isBlank()) {
                    cron += replacement;
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                return false;
            }

            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))) {
                bw.write(cron);
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                return false;
            }

            return writeCron();
        }
        return false;
    }

    private String removeExistingIPTVBossCronLines(String cron) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new StringReader(cron))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!isIPTVBossCron(line)) {
                    builder.append(line).append('\n');
                }
            }
        } catch (IOException ignored) {
        }
        return builder.toString();
    }

    /**
     * Emits minute then hour, so 19:00 becomes "0 19 * * *
     * /Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss -nogui".
     */
    private String buildCronEntries(String times) {
        StringBuilder builder = new StringBuilder();
        for (java.time.LocalTime time : parseTimes(times)) {
            builder.append(time.getMinute())
                    .append(' ')
                    .append(time.getHour())
                    .append(" * * * /Applications/IPTVBoss.app/Contents/MacOS/IPTVBoss -nogui")
                    .append('\n');
        }
        return builder.toString();
    }

    /**
     * Each comma-separated token is tried as an ISO time such as "07:05" (seconds dropped), then
     * as a bare hour such as "7", giving 07:00. Unparseable tokens and hours outside 0–23 are
     * logged and skipped. The LinkedHashSet removes duplicates while keeping input order.
     */
    private java.util.List<java.time.LocalTime> parseTimes(String times) {
        java.util.LinkedHashSet<java.time.LocalTime> parsed = new java.util.LinkedHashSet<>();
        if (times == null || times.isBlank()) {
            return new java.util.ArrayList<>();
        }
        for (String token : times.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                parsed.add(java.time.LocalTime.parse(trimmed).withSecond(0).withNano(0));
                continue;
            } catch (java.time.format.DateTimeParseException ignored) {
            }
            try {
                parsed.add(java.time.LocalTime.of(Integer.parseInt(trimmed), 0));
            } catch (RuntimeException ignored) {
                IPTVBoss.getMainLogger().write("Skipping invalid cron time: " + trimmed, LogLevel.INFO);
            }
        }
        return new java.util.ArrayList<>(parsed);
    }

    /**
     * A plain substring test, so the match is case-sensitive and also hits commented lines that
     * contain the text.
     */
    private boolean isIPTVBossCron(String line){
        return line.contains("IPTVBoss -nogui");
    }

    /**
     * Fields are split on any whitespace. "30 5 * * * …" gives "05:30". Results are joined with
     * commas in file order.
     */
    public String getTimes(){
        String times = "";
        if(cronExists){
            File file = new File(IPTVBoss.getMainFolder() + "boss.cron");
            String line = null;
            try (BufferedReader b = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())))) {
                java.util.ArrayList<String> discoveredTimes = new java.util.ArrayList<>();
                while ((line = b.readLine()) != null) {
                    if(!line.startsWith("#")){
                        if(isIPTVBossCron(line)){
                            String[] cronjob = line.trim().split("\\s+");
                            if(cronjob.length > 5){
                                try {
                                    discoveredTimes.add(java.time.LocalTime.of(Integer.parseInt(cronjob[1]), Integer.parseInt(cronjob[0])).toString());
                                } catch (RuntimeException ignored) {
                                    discoveredTimes.addAll(parseTimes(cronjob[1]).stream()
                                            .map(time -> time.withSecond(0).withNano(0).toString())
                                            .toList());
                                }
                            }
                        }
                    }
                }
                times = String.join(",", discoveredTimes);
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            }
        }
        return times;
    }

    /**
     * Old boss.cron is deleted first so the file mirrors only the current "crontab -l" output.
     * Exit code 1 with "no crontab for" on stderr seeds the file with a header comment and counts
     * as success. Other exit-1 errors return false.
     */
    private boolean getCronTab() {

        List<String> commands = new ArrayList<>();
        commands.add("crontab");
        commands.add("-l");
        ProcessBuilder builder = new ProcessBuilder(commands);

        File file = new File(IPTVBoss.getMainFolder() + "boss.cron");
        if (file.exists()) {
            Utils.deleteFile(file);
        }
        file = new File(IPTVBoss.getMainFolder() + "boss.cron");

        try {
            Process p = builder.start();
            p.waitFor();

            if(p.exitValue() == 1){
                String result = sendPErrorToLogger("Error Retrieving Crontab", p);
                if(result.contains("no crontab for")){
                    try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))) {
                        bw.write("#Cron File Created by IPTVBoss");
                        bw.newLine();
                        return true;
                    }
                }
                return false;
            }

            try (BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream())); BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))) {
                String line;
                while ((line = b.readLine()) != null) {
                    bw.write(line);
                    bw.newLine();
                }
            } catch (IOException e) {
                IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                return false;
            }
            return true;
        } catch (IOException | InterruptedException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            return false;
        }
    }

}

/*
 * Writes timestamped lines to one daily file per named log under the main folder's logs directory,
 * and switches to a new file when the date changes. The constructor resolves the directory,
 * deletes old files and opens an appending writer. Each write then checks the date, reopens the
 * writer if needed and flushes the line. Writes and close synchronize on the instance, so threads
 * sharing a logger do not interleave lines. Timestamps use the configured zone, then a zone cached
 * from the H2 settings table, then the system default, and text that cannot reach the file goes to
 * NoGuiDiagnostics.emergency.
 */
package io.github.mivivia.iptvboss.utils.loggers;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.NoGuiDiagnostics;
import io.github.mivivia.iptvboss.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class Logger {

    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SS");
    private static final String LOG_TIME_ZONE_SETTING = "logTimeZoneId";
    private static volatile ZoneId startupLogTimeZone;
    private String loggerDirectory;
    private final String logName;
    private File file;
    private String currentLog;
    private LogLevel logLevel = LogLevel.INFO;
    private BufferedWriter writer;

    /**
     * Package-private; LoggerManager creates instances. Order matters: cleanupLogs and the file
     * path both need loggerDirectory from setupPathLocation.
     */
    Logger(String logName) {
        this.logName = logName;
        setupPathLocation();
        cleanupLogs();
        file = new File(loggerDirectory + getLogOutputName());

        getBufferedWriter();
    }

    /**
     * Closes any existing writer, then opens a new one in append mode, so reopening the same day's
     * file keeps its earlier lines. An IOException from the close or the open leaves writer null
     * and is reported.
     */
    private void getBufferedWriter() {
        try {
            if (writer != null) {
                writer.close();
            }
            writer = null;
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (IOException e) {
            writer = null;
            NoGuiDiagnostics.emergency("Cannot open application log: " + file, e);
        }
    }

    /**
     * The folder and "logs" are joined without a separator, so the main folder value must already
     * end with one for logs to be a subdirectory.
     */
    private void setupPathLocation() {
        String path = IPTVBoss.getMainFolder();

        File directory = new File(path + "logs");
        Utils.makeDirectories(directory);

        loggerDirectory = path + "logs" + File.separatorChar;
        currentLog = getLogOutputName();
    }

    void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Switches file and name to today, prunes old logs and reopens the writer, which also closes
     * the previous file.
     */
    private void startNewLog() {
        file = new File(loggerDirectory + getLogOutputName());
        currentLog = getLogOutputName();
        cleanupLogs();
        getBufferedWriter();
    }

    /**
     * Deletes only files named logName-date.log whose ISO date plus ten days is before today. A
     * file dated eleven days back is deleted, one dated ten days back stays, and names whose
     * middle does not parse as a date are skipped.
     */
    private void cleanupLogs() {
        File dir = new File(loggerDirectory);
        File[] directoryListing = dir.listFiles();

        if (directoryListing != null) {
            for (File log : directoryListing) {
                String name = log.getName();
                String prefix = logName + "-";
                if (name.startsWith(prefix) && name.endsWith(".log")) {
                    String datePart = name.substring(prefix.length(), name.length() - ".log".length());
                    try {
                        LocalDate logDate = LocalDate.parse(datePart).plusDays(10); // days to keep logs
                        if (logDate.isBefore(LocalDate.now())) {
                            Utils.deleteFile(log);
                        }
                    } catch (DateTimeParseException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Matches any name that contains logName plus a dash anywhere, with any extension, and returns
     * absolute paths; getRemoteLogsList uses the same test but returns bare names.
     */
    public List<String> getCurrentLogs() {
        File dir = new File(loggerDirectory);
        File[] directoryListing = dir.listFiles();
        List<String> logs = new ArrayList<>();
        if (directoryListing != null) {
            for (File log : directoryListing) {
                String name = log.getName();
                if (name.contains(logName + "-")) {
                    logs.add(log.getAbsolutePath());
                }
            }
        }
        return logs;
    }

    public List<String> getRemoteLogsList() {
        File dir = new File(loggerDirectory);
        File[] directoryListing = dir.listFiles();
        List<String> logs = new ArrayList<>();
        if (directoryListing != null) {
            for (File log : directoryListing) {
                String name = log.getName();
                if (name.contains(logName + "-")) {
                    logs.add(log.getName());
                }
            }
        }
        return logs;
    }

    /**
     * Ordinal filter: a logger at INFO drops VERBOSE messages, while one at VERBOSE keeps both.
     */
    public void write(String string, LogLevel logLevel) {
        if (logLevel.ordinal() > this.logLevel.ordinal()) {
            return;
        }
        String time = getLogTime();
        synchronized (this) {
            // Once the system date changes, the expected name no longer matches currentLog, so
            // this write goes to a new file.
            if (!getLogOutputName().equalsIgnoreCase(currentLog)) {
                startNewLog();
            }
            // A failed open, or an earlier close(), leaves writer null. One reopen is tried, and
            // if that also fails the message is sent to the emergency channel.
            if (writer == null) {
                getBufferedWriter();
            }
            if (writer == null) {
                NoGuiDiagnostics.emergency("Application log unavailable: " + file + " | " + string, null);
                return;
            }
            try {
                writer.write(time + ": " + string);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                NoGuiDiagnostics.emergency("Error writing application log: " + file + " | " + string, e);
            }
        }
    }

    private String getLogTime() {
        ZoneId zoneId = resolveLogTimeZone();
        if (zoneId == null) {
            zoneId = ZoneId.systemDefault();
        }
        return ZonedDateTime.now(zoneId).format(TIME_FORMATTER);
    }

    /**
     * A configured zone id wins and is read on every call; if getLogTimeZone throws, the system
     * default is used. Without a configured id, the cached startup zone is loaded under the class
     * lock with a second null check, so concurrent loggers load it only once.
     */
    private ZoneId resolveLogTimeZone() {
        if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().getLogTimeZoneId() != null) {
            try {
                return IPTVBoss.getConfig().getLogTimeZone();
            } catch (RuntimeException e) {
                return ZoneId.systemDefault();
            }
        }
        if (startupLogTimeZone != null) {
            return startupLogTimeZone;
        }
        synchronized (Logger.class) {
            if (startupLogTimeZone == null) {
                ZoneId resolvedZone = loadStartupLogTimeZone();
                // Only a non-null result is cached; a null leaves the cache empty, so later calls
                // query the database again.
                if (resolvedZone != null) {
                    startupLogTimeZone = resolvedZone;
                }
            }
        }
        return startupLogTimeZone != null ? startupLogTimeZone : ZoneId.systemDefault();
    }

    /**
     * Reads the zone id straight from the SETTINGS table. It returns null when there is no
     * database file or on SQLException. A missing or blank row, or a RuntimeException such as an
     * id that ZoneId.of rejects, gives the system default, which the caller caches.
     */
    private ZoneId loadStartupLogTimeZone() {
        String dbPath = IPTVBoss.getDbPath();
        if (dbPath == null || dbPath.isBlank()) {
            return null;
        }
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            return null;
        }
        // H2 file URLs take the path without the six-character .mv.db suffix: boss.mv.db becomes
        // boss.
        String dbBasePath = dbPath.endsWith(".mv.db")
                ? dbPath.substring(0, dbPath.length() - 6)
                : dbPath;
        String jdbcUrl = "jdbc:h2:file:" + dbBasePath
                + ";AUTO_SERVER=TRUE;mode=mysql;TRACE_LEVEL_FILE=0;DB_CLOSE_ON_EXIT=FALSE;MAX_MEMORY_ROWS=20000;CACHE_SIZE=4096;LAZY_QUERY_EXECUTION=1;";
        try (Connection connection = DriverManager.getConnection(jdbcUrl, "user", "pass")) {
            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT varvalue FROM SETTINGS WHERE name = ?")) {
                preparedStatement.setString(1, LOG_TIME_ZONE_SETTING);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        String logTimeZoneId = resultSet.getString(1);
                        if (logTimeZoneId != null && !logTimeZoneId.isBlank()) {
                            return ZoneId.of(logTimeZoneId);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            return null;
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
        return ZoneId.systemDefault();
    }

    String getLogName() {
        return logName;
    }

    /**
     * Puts today's ISO date, in the system zone rather than the log zone, between the name and
     * .log; this is the shape cleanupLogs parses back.
     */
    String getLogOutputName() {
        return logName + "-" + LocalDate.now() + ".log";
    }

    public String getCurrentLog() {
        if (!getLogOutputName().equalsIgnoreCase(currentLog)) {
            startNewLog();
        }
        return currentLog;
    }

    /**
     * Checks the level before formatting, prints the stack trace to standard output, then passes
     * it to write. The catch is there because closing the StringWriter declares IOException.
     */
    public void write(Exception e, LogLevel logLevel) {
        if (logLevel.ordinal() <= this.logLevel.ordinal()) {
            try (StringWriter sw = new StringWriter();
                 PrintWriter pw = new PrintWriter(sw)) {
                e.printStackTrace(pw);
                String error = sw.toString();
                System.out.println(error);

                write(error, logLevel);
            } catch (IOException ioException) {
                NoGuiDiagnostics.emergency("Cannot format application exception", e);
            }
        }
    }

    public String getLoggerDirectory() {
        return loggerDirectory;
    }

    /**
     * Nulling writer means a later write reopens the same file in append mode.
     */
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                System.out.println("Error closing log file: " + e.getMessage());
            }
            writer = null;
        }
    }

}

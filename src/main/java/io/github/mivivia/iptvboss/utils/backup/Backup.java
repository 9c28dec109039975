/*
 * Wraps one database backup file and derives a display label and a timestamp from its name, where
 * the name carries epoch milliseconds between an "IPTVBoss-" prefix and an ".h2" or ".h2.zip"
 * suffix. Sorting puts newer backups first, restoring hands the file to the database backuper, and
 * removal deletes the file if it exists.
 */
package io.github.mivivia.iptvboss.utils.backup;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;

public class Backup implements Comparable<Backup> {

    private final File dbBackup;
    private final String date;
    /**
     * Set only when the file name parses as a number; it stays null for unparsable names and for
     * backups built without time.
     */
    private LocalDateTime localDateTime;


    public Backup(File dbBackup, boolean withTime) {
        this.dbBackup = dbBackup;
        if (withTime){
            date = getDateFromFile(dbBackup);
        } else {
            date = dbBackup.getName();
        }
    }

    private String getDateFromFile(File file){
        String name = file.getName();
        name = name.replaceAll("IPTVBoss-", "");
        name = name.replaceAll(".h2.zip", "");
        name = name.replaceAll(".h2", "");
        try {
            // For example "IPTVBoss-1700000000000.h2.zip" leaves 1700000000000, which is read as
            // milliseconds and shown in the system time zone.
            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(name)), ZoneId.systemDefault() );
            return localDateTime.toString();
        } catch (Exception e){
            IPTVBoss.getMainLogger().write("Error parsing date from file: " + file.getName(), LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
        return "";
    }

    @Override
    public String toString() {
        return date;
    }

    public File getDbBackup() {
        return dbBackup;
    }

    public LocalDateTime getLocalDateTime() {
        return localDateTime;
    }

    public void restoreDatabase(boolean delete_zip_file) {
        IPTVBoss.getDatabaseBackuper().doRestore(dbBackup, new CountDownLatch(1), delete_zip_file);
    }

    @Override
    public int compareTo(Backup o) {
        // The arguments are swapped so newer backups sort first; both backups must have a parsed
        // time.
        return o.localDateTime.compareTo(this.localDateTime);
    }

    public void remove() {
        if (dbBackup.exists()) {
            Utils.deleteFile(dbBackup);
        }
    }
}

/*
 * Describes a user-configured EPG source with its own URL, daily sync limits and a one-time custom
 * database build that is guarded against concurrent callers. There are four constructors: two take
 * separate title, description and removal lists, two take a full layout map, and in each pair the
 * shorter one delegates with sync limits enabled. ensureCustomDatabaseCreated and
 * setCreatedCustomDatabase share the created and creating flags under this object's monitor, so
 * one thread runs a build at a time while others wait for its result.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

public class EpgSourceCustom extends EpgSource {
    /**
     * Volatile so isCreatedCustomDatabase can read it without taking the lock; every write happens
     * while holding this object's monitor.
     */
    private volatile boolean createdCustomDatabase;
    /**
     * True while one thread is running the creator; it is only read and written while holding this
     * object's monitor.
     */
    private boolean creatingCustomDatabase;
    /**
     * While enabled, recordSuccessfulSync adds to dailySyncCount; changing it through the setter
     * resets that count.
     */
    private boolean syncLimitsEnabled = true;
    private int maximumDailySyncs;
    /**
     * Stored and returned without any range check in this class.
     */
    private int earliestSyncTimeHour;
    private int dailySyncCount;

    /**
     * Delegates to the full list-based constructor with sync limits switched on.
     */
    public EpgSourceCustom(int id, String name, String url, String lastSync, ArrayList<EpgComponent> title, ArrayList<EpgComponent> desciption,
                           ArrayList<EpgComponent> toRemove, int order, String lastOutput, double offset, String color, String colorDark, int daysToKeep,
                           ArrayList<String> langs, String preferedLang, boolean useLogoTemplate, String templateLocation,
                           int maximumDailySyncs, int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep, boolean keepCatchupData) {
        this(id, name, url, lastSync, title, desciption, toRemove, order, lastOutput, offset, color, colorDark, daysToKeep,
                langs, preferedLang, useLogoTemplate, templateLocation, true, maximumDailySyncs, earliestSyncTimeHour,
                dailySyncCount, previousHoursToKeep, keepCatchupData);
    }

    /**
     * Places the three component lists into the inherited layout map rather than replacing the map
     * with one from the caller.
     */
    public EpgSourceCustom(int id, String name, String url, String lastSync, ArrayList<EpgComponent> title, ArrayList<EpgComponent> desciption,
                           ArrayList<EpgComponent> toRemove, int order, String lastOutput, double offset, String color, String colorDark,
                           int daysToKeep, ArrayList<String> langs, String preferedLang, boolean useLogoTemplate, String templateLocation,
                           boolean syncLimitsEnabled, int maximumDailySyncs, int earliestSyncTimeHour, int dailySyncCount,
                           int previousHoursToKeep, boolean keepCatchupData) {
        super();
        this.displayName = name;
        this.sourceid = id;
        this.url = url;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.color = color;
        this.colorDark = colorDark;

        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        }
        epgLayout.put(EpgSections.TITLE, title);
        epgLayout.put(EpgSections.DESCRIPTION, desciption);
        epgLayout.put(EpgSections.TO_REMOVE, toRemove);

        if (order != -1) {
            this.order = order;
        } else {
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }

        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferedLang;
        if (!(this.displayName.equals(name))) {
            IPTVBoss.getDatabase().updateEpgSource(this);
        }
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
        this.syncLimitsEnabled = syncLimitsEnabled;
        this.maximumDailySyncs = maximumDailySyncs;
        this.earliestSyncTimeHour = earliestSyncTimeHour;
        this.dailySyncCount = dailySyncCount;
        this.previousHoursToKeep = previousHoursToKeep;
        this.keepCatchupData = keepCatchupData;
    }

    /**
     * Delegates to the full map-based constructor with sync limits switched on.
     */
    public EpgSourceCustom(int sourceId, String name, String url, String lastSync,
                           HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout, int order, String lastOutput, double offset,
                           String color, String colorDark, int daysToKeep, ArrayList<String> langs, String preferredLang,
                           boolean useLogoTemplate, String templateLocation,
                           int maximumDailySyncs, int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep, boolean keepCatchupData) {
        this(sourceId, name, url, lastSync, epgLayout, order, lastOutput, offset, color, colorDark, daysToKeep,
                langs, preferredLang, useLogoTemplate, templateLocation, true, maximumDailySyncs, earliestSyncTimeHour,
                dailySyncCount, previousHoursToKeep, keepCatchupData);
    }

    public EpgSourceCustom(int sourceId, String name, String url, String lastSync,
                           HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout, int order, String lastOutput, double offset,
                           String color, String colorDark, int daysToKeep, ArrayList<String> langs, String preferredLang,
                           boolean useLogoTemplate, String templateLocation, boolean syncLimitsEnabled, int maximumDailySyncs,
                           int earliestSyncTimeHour, int dailySyncCount, int previousHoursToKeep, boolean keepCatchupData) {
        super();
        this.displayName = name;
        this.sourceid = sourceId;
        this.url = url;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.color = color;
        this.colorDark = colorDark;

        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        }
        // The caller's map becomes the layout itself, not a copy.
        this.epgLayout = epgLayout;

        if (order != -1) {
            this.order = order;
        } else {
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }

        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
        this.syncLimitsEnabled = syncLimitsEnabled;
        this.maximumDailySyncs = maximumDailySyncs;
        this.earliestSyncTimeHour = earliestSyncTimeHour;
        this.dailySyncCount = dailySyncCount;
        this.previousHoursToKeep = previousHoursToKeep;
        this.keepCatchupData = keepCatchupData;
    }

    /**
     * Returns the stored URL, or an empty string when it is null or empty, so callers never get
     * null.
     */
    @Override
    public String getUrl() {
        if (url != null && !url.isEmpty()) {
            return url;
        } else {
            return "";
        }
    }

    public boolean isCreatedCustomDatabase() {
        return createdCustomDatabase;
    }

    /**
     * Records an outcome set from outside the ensure method and wakes every waiting thread; a
     * false result also clears the in-progress flag so a waiter can start its own attempt.
     */
    public void setCreatedCustomDatabase(boolean result) {
        synchronized (this) {
            createdCustomDatabase = result;
            if (!result) {
                creatingCustomDatabase = false;
            }
            notifyAll();
        }
    }

    /**
     * Runs the creator on at most one thread at a time and returns whether the database exists. A
     * caller that finds it already created returns true at once. A caller that finds a build
     * running waits until woken, then returns true if that build succeeded or loops again.
     * Otherwise it marks a build as running, calls the creator outside the lock and publishes the
     * result.
     */
    public boolean ensureCustomDatabaseCreated(BooleanSupplier creator) {
        synchronized (this) {
            if (createdCustomDatabase) {
                return true;
            }

            while (creatingCustomDatabase) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return createdCustomDatabase;
                }
                if (createdCustomDatabase) {
                    return true;
                }
            }

            // Set before the lock is released, so a caller arriving now waits instead of starting
            // a second build.
            creatingCustomDatabase = true;
        }

        boolean created = false;
        try {
            created = creator.getAsBoolean();
            return created;
        } finally {
            synchronized (this) {
                createdCustomDatabase = created;
                creatingCustomDatabase = false;
                notifyAll();
            }
        }
    }

    public int getMaximumDailySyncs() {
        return maximumDailySyncs;
    }

    public boolean isSyncLimitsEnabled() {
        return syncLimitsEnabled;
    }

    /**
     * Switching the setting on or off resets the daily count to zero; setting the same value again
     * leaves the count alone.
     */
    public void setSyncLimitsEnabled(boolean syncLimitsEnabled) {
        if (this.syncLimitsEnabled != syncLimitsEnabled) {
            this.dailySyncCount = 0;
        }
        this.syncLimitsEnabled = syncLimitsEnabled;
    }

    /**
     * Counts a sync only while limits are enabled; this method does not compare the count with
     * maximumDailySyncs.
     */
    public void recordSuccessfulSync() {
        if (syncLimitsEnabled) {
            dailySyncCount++;
        }
    }

    public void setMaximumDailySyncs(int maximumDailySyncs) {
        this.maximumDailySyncs = maximumDailySyncs;
    }

    public int getEarliestSyncTimeHour() {
        return earliestSyncTimeHour;
    }

    public void setEarliestSyncTimeHour(int earliestSyncTimeHour) {
        this.earliestSyncTimeHour = earliestSyncTimeHour;
    }

    public int getDailySyncCount() {
        return dailySyncCount;
    }

    public void setDailySyncCount(int dailySyncCount) {
        this.dailySyncCount = dailySyncCount;
    }
}

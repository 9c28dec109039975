package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;

/**
 * Opens the shared {@link SyncScheduleManagerDialog} using the scheduling
 * utility from {@link IPTVBoss#getSchedulingUtil()}.
 *
 * @see SyncScheduleManagerDialog
 * @see IPTVBoss#getSchedulingUtil()
 */
public class WindowsScheduleSettings {
    /**
     * Constructing this object opens the dialog; the instance itself holds no state.
     */
    public WindowsScheduleSettings() {
        new SyncScheduleManagerDialog(IPTVBoss.getSchedulingUtil(), true);
    }
}

/*
 * Opens the sync schedule manager dialog on the shared scheduling utility, passing true.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;

public class LinuxScheduleSettings {

	public LinuxScheduleSettings() {
	    new SyncScheduleManagerDialog(IPTVBoss.getSchedulingUtil(), true);
	}
}

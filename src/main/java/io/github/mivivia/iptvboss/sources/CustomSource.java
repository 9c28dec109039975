/*
 * Provides a source whose sync fetches no channels and only does bookkeeping. It marks the run as
 * started, resets this source's credentials on the first user (creating that user if there are no
 * users), then marks the run as succeeded and saves the source again. The source is saved to the
 * database both before and after the credential step. When a GUI is running, channel numbers and
 * any open layout editor lists are refreshed afterwards on the JavaFX thread.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;

import javafx.application.Platform;

public class CustomSource extends Source {

	public CustomSource(int id, String name, String type, String lastOuput, String color, String colorDark,
			String prefix, boolean useAsPrefix, String CustomSportsChannelNames) {
		this.sourceid = id;
		this.name = name;
		this.type = type;
		this.color = color;
		this.colorDark = colorDark;
		// A null or empty color falls back to a fixed default, so color is never left blank.
		if (this.color == null || this.color.equalsIgnoreCase("")) {
			this.color = "#0000FF";
		}
		if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
			this.colorDark = "#00FFFF";
		}
		this.lastOutput = lastOuput;
		this.prefix = prefix;
		this.useAsPrefix = useAsPrefix;
		this.customSportsChannelNames = CustomSportsChannelNames;
	}

	@Override
	public void sync(boolean forceDeleteRemoved, boolean firstSync) {
		// Cancellation is checked before any state changes, so a cancelled run leaves the source
		// unmarked.
		SourceSyncCancellation.check();
		refreshCustomSportsChannelNamesCache();

		String runId = IPTVBoss.getCurrentSyncRunId();
		markSyncStarted(runId);
		IPTVBoss.getDatabase().updateSource(this);

		// With no users, a new user is created and this source's credential is blanked and
		// enabled; otherwise user 1 is used, and its enabled flag is left as it was.
		if (IPTVBoss.getSourceManager().getUsers().isEmpty()) {
			User user = IPTVBoss.getSourceManager().addNewUser();
			for (User.Credential c : user.getCredentials()) {
				if (c.getSourceId() == this.getSourceId()) {
					c.setPassword("");
					c.setUsername("");
					c.setEnabled(true);
					c.setExpiry(0L);
					c.setMaxConnections("Unknown");
				}
			}
			IPTVBoss.getDatabase().updateUser(user);
		} else {
			User user = IPTVBoss.getSourceManager().getUser(1);
			for (User.Credential c : user.getCredentials()) {
				if (c.getSourceId() == this.getSourceId()) {
					c.setPassword("");
					c.setUsername("");
					c.setExpiry(0L);
					c.setMaxConnections("Unknown");
				}
			}
			IPTVBoss.getDatabase().updateUser(user);
		}

		SourceSyncCancellation.check();
		// Once the boundary is closed, the success marking and save below go ahead after the final
		// cancellation check.
		SourceSyncCancellation.closeCancellationBoundary();
		markSyncSucceeded(runId, lastSync);
		IPTVBoss.getDatabase().updateSource(this);
		if (IPTVBoss.isUsingGUI()) {
			Runnable r = () -> {
				updateChannelNumbers();
				if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
					IPTVBoss.getLayoutsEditorPane().updateGroupList();
					IPTVBoss.getLayoutsEditorPane().updateChannelList();
				}
			};
			// JavaFX requires scene changes on its application thread, so the refresh is queued
			// there instead of running on the sync thread.
			Platform.runLater(r);
		}
	}

}

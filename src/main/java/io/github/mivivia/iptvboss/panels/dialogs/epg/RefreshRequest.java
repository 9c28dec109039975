package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;

/**
 * The saved channel to refresh and whether the dialog closes afterwards.
 */
record RefreshRequest(
		EpgAdvancedDummyChannel savedChannel,
		boolean closeDialogWhenDone
) {
}

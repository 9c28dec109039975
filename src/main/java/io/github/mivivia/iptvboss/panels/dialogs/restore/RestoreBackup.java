/*
 * Lets the user pick a restore source and opens the matching dialog. The constructor blocks in
 * showAndWait, and each of the four custom buttons maps to one follow-up: local, cloud, link or
 * server. Cancel or closing the window opens nothing. The server choice goes through
 * serverRestoreDestination, which turns whether an XC cloud credential is stored into a
 * destination.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class RestoreBackup {
	public RestoreBackup() {
		
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});
		dialog.setTitle(new TextFormatter().format("dialogs.restoreFromBackupTitle"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		dialog.getDialogPane().setPrefWidth(850);
		IPTVBoss.initDialogOwner(dialog);
		
		Text text = new Text(new TextFormatter().format("dialogs.restoreFromBackupText"));
		if (IPTVBoss.getTheme() == Theme.LIGHT) {
			text.setFill(Color.BLACK);
		} else {
			text.setFill(Color.LIGHTGRAY);
		}
		
		VBox contentBox = new VBox(text);
		contentBox.setSpacing(10);
		// Keeps the wrapped text 40 pixels narrower than the pane as the dialog resizes, with 850
		// as the preferred starting width.
		text.wrappingWidthProperty().bind(dialog.getDialogPane().widthProperty().subtract(40));
		ButtonType local = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButton1"), ButtonBar.ButtonData.OTHER);
		ButtonType cloud = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButton2"), ButtonBar.ButtonData.OTHER);
		ButtonType link = new ButtonType("Restore From Link", ButtonBar.ButtonData.OTHER);
		ButtonType server = new ButtonType(new TextFormatter().format("dialogs.restoreFromBackupButtonServer"), ButtonBar.ButtonData.OTHER);
		dialog.getDialogPane().getButtonTypes().addAll(local, cloud, link, server, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
		Platform.runLater(contentBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        // Buttons are compared by identity against the ButtonType instances created above.
        if (result.isPresent() && result.get() == cloud) {
        	new RestoreCloudBackup();
        } else if (result.isPresent() && result.get() == local) {
        	new RestoreLocalBackup();
        } else if (result.isPresent() && result.get() == link) {
			new RestoreLinkBackup();
		} else if (result.isPresent() && result.get() == server) {
			openServerRestore();
		}
	}

	/**
	 * A pure mapping kept apart from the UI: true gives DASHBOARD and false gives SETTINGS.
	 */
	static ServerRestoreDestination serverRestoreDestination(boolean linked) {
		return linked ? ServerRestoreDestination.DASHBOARD : ServerRestoreDestination.SETTINGS;
	}

	private static void openServerRestore() {
		// The user counts as linked when the sync coordinator's client currently holds a
		// credential.
		boolean linked = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential().isPresent();
		// The dashboard route needs both a linked credential and an existing menu bar. If either
		// is missing, the settings dialog opens instead, so an unlinked user always lands in
		// settings.
		if (serverRestoreDestination(linked) == ServerRestoreDestination.DASHBOARD && IPTVBoss.getBossMenuBar() != null) {
			IPTVBoss.getBossMenuBar().getXcServerDashboardPane();
		} else {
			new XCSettingsDialog();
		}
	}

	enum ServerRestoreDestination {
		SETTINGS,
		DASHBOARD
	}
}

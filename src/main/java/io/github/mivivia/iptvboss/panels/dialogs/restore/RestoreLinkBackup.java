/*
 * Downloads a database archive from a link the user types and restores it. Only the Restore button
 * acts. The download, the restore and the cloud provider reload run in that order inside a single
 * runnable given to ProgressWait.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class RestoreLinkBackup {
	public RestoreLinkBackup () {
		
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});
		dialog.setTitle("Restore From Link");
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		
		IPTVBoss.initDialogOwner(dialog);

		Label linkLabel = new Label("Link:");
		TextField link = new TextField();
		VBox contentBox = new VBox(linkLabel, link);
		contentBox.setSpacing(10);
		contentBox.setMinWidth(400);
		
			ButtonType restore = new ButtonType ("Restore", ButtonBar.ButtonData.OTHER);

		//Create the custom dialog pane
		dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
		Platform.runLater(contentBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == restore) {
        	// The temp directory string is joined to the file name with no separator added, so it
        	// must already end in one. Every link restore writes to this same path.
        	File file = new File(IPTVBoss.getTempDirectory() + "IPTVBoss-restore.h2.zip");
        	// The link is read once here, so the runnable uses the text as it was when the dialog
        	// closed; it is not checked before use.
        	String url = link.getText();
		Runnable runnable = () -> {
			if (!RequestManager.download(url, file.getPath(), true, false)) {
				// Throwing ends the runnable early, so a failed download skips both the restore
				// and the provider reload.
				throw new IllegalStateException("Link backup could not be downloaded");
			}
			IPTVBoss.restoreDatabaseArchive(file, "link backup restore dialog", true);
			IPTVBoss.reloadCloudProvider();
		};
		new ProgressWait (null, runnable, "Restoring Link Backup", "Error Restoring Link Backup");
		}
	}
}

/*
 * Restores from a backup found in the backups folder under the main folder. The constructor lists
 * the candidates with getBackups, sorts them and waits for the user. With a backup selected and
 * the checkbox on, that backup's database archive is restored; with the checkbox off, only
 * settings and database are reloaded. Both paths then queue a cloud provider reload on the FX
 * thread.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.backup.Backup;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class RestoreLocalBackup {
	public RestoreLocalBackup () {
		
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});
		dialog.setTitle(new TextFormatter().format("dialogs.restoreFromLocalBackup"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		
		IPTVBoss.initDialogOwner(dialog);
		Text text = new Text(new TextFormatter().format("dialogs.selectBackup"));
		CheckBox restoreDB = new CheckBox(new TextFormatter().format("dialogs.restoreIPTVBoss"));
		restoreDB.setSelected(true);
		
		Label dateLabel = new Label(new TextFormatter().format("dialogs.dateToRestore"));
		ComboBox<Backup> backups = new ComboBox<>();
		VBox backupsBox = new VBox(dateLabel, backups);
		// The combo box's list wraps the fresh ArrayList, and the sort orders it in place by
		// Backup's natural ordering.
		backups.setItems(FXCollections.observableList(getBackups()));
		Collections.sort(backups.getItems());
		VBox contentBox = new VBox(text, restoreDB, backupsBox);
		contentBox.setSpacing(10);
		contentBox.setMinWidth(400);
		
			ButtonType restore = new ButtonType (new TextFormatter().format("dialogs.restoreFromLocalBackup"), ButtonBar.ButtonData.OTHER);

		//Create the custom dialog pane
		dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);
		Platform.runLater(contentBox::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == restore) {
			Backup backup = backups.getSelectionModel().getSelectedItem();
			// Pressing restore with no date selected closes the dialog and does nothing.
			if (backup != null) {
				Runnable runnable = () -> {
					if (restoreDB.isSelected()) {
						IPTVBoss.restoreDatabaseArchive(backup.getDbBackup(), "local backup restore dialog", false);
					} else {
						// With the checkbox cleared, the chosen backup is not read at all.
						IPTVBoss.reloadSettingsAndDatabase(true);
					}
					Platform.runLater(()-> {
						// This reload is queued to run later on the FX application thread.
						IPTVBoss.reloadCloudProvider();
					});
				};
				new ProgressWait (null, runnable, "Restoring Local Backup", "Error Restoring Local Backup");
				
			}
        }
	}
	
	/**
	 * Picks every entry in the backups folder whose name contains "IPTVBoss-", files or
	 * directories alike, and wraps each as a Backup. A missing or unreadable folder makes
	 * listFiles return null, which gives an empty list.
	 */
	private ArrayList<Backup> getBackups() {
    	ArrayList<Backup> backups = new ArrayList<>();
    	String path = IPTVBoss.getMainFolder();
		File directory = new File (path + "/backups");
		File[] directoryListing = directory.listFiles();
	    if (directoryListing != null) {
	        for (File backup : directoryListing) {
	        	String name = backup.getName();
	        	if (name.contains("IPTVBoss-")) {
	            	backups.add(new Backup(backup, true));
	        	}
	        }
	    } 
		return backups;
    }
}

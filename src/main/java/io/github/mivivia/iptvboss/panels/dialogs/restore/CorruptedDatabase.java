/*
 * Shows a modal notice that the database is corrupt and offers to open the backup restore chooser.
 * The constructor builds the dialog and blocks in showAndWait until the user answers. Only the
 * custom restore button leads anywhere; OK or closing the window does nothing further.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class CorruptedDatabase {

	public CorruptedDatabase (boolean database) {
		
		Dialog<ButtonType> dialog = new Dialog<>();
		IPTVBoss.initDialogOwner(dialog);
		
		// Every input event on the pane restarts the shared application transition from the
		// beginning.
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});
		dialog.setTitle(new TextFormatter().format("dialogs.corruptedDatabase"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		Label text1 = new Label(new TextFormatter().format("dialogs.databaseCorrupt"));
		Label text2 = new Label("");
		Label text3 = new Label("");
		VBox vBox = new VBox(text1, text2, text3);
		// The second line stays empty unless the caller passes true.
		if (database) {
			text2.setText(new TextFormatter().format("dialogs.iptvbossDatabase"));
		}
		Label text4 = new Label(new TextFormatter().format("dialogs.tryDbRestore"));
		VBox content = new VBox(vBox, text4);
		ButtonType restore = new ButtonType (new TextFormatter().format("dialogs.restoreDbButton"), ButtonBar.ButtonData.OTHER);
		
		dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.OK);
		dialog.getDialogPane().setMinWidth(300);
		dialog.getDialogPane().setMinHeight(100);
		dialog.getDialogPane().setContent(content);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == restore) {  
        	// The restore chooser is queued to run later on the FX thread instead of being opened
        	// inside this constructor.
        	Platform.runLater(() -> {
        		new RestoreBackup();
        	});
        }
	}
}

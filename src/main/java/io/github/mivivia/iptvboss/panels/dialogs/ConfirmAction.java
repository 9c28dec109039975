/*
 * Asks a Yes/No confirmation and, only on Yes, runs the given action. The action runs either
 * through ProgressWait or directly on the calling thread. The two shorter constructors each build
 * a full instance, choosing ProgressWait or direct execution.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class ConfirmAction {

	public ConfirmAction(String header, String message, Runnable runnable, String errorName, boolean backgroundTask) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		IPTVBoss.initDialogOwner(alert);
		alert.setTitle(new TextFormatter().format("dialogs.confirmAction"));
		alert.setHeaderText(header);
		alert.setContentText(message);
		alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
		// This blocks until the alert closes. Choosing No or closing the window leaves the result
		// other than YES, so the action never runs.
		Optional<ButtonType> result = alert.showAndWait();
		// With backgroundTask set, the action is handed to ProgressWait together with the header
		// and error name. Otherwise it runs inline before the constructor returns.
		if (backgroundTask) {
			if (result.isPresent() && result.get() == ButtonType.YES) {
				new ProgressWait(null, runnable, header, errorName);
			}
		} else {
			if (result.isPresent() && result.get() == ButtonType.YES) {
				runnable.run();
			}
		}
	}

	public ConfirmAction(String header, String message, Runnable runnable, String errorName) {
		// Creates a separate instance with backgroundTask set to true, so the action goes through
		// ProgressWait. The nested instance is discarded.
		new ConfirmAction(header, message, runnable, errorName, true);
	}

	public ConfirmAction(String header, String message, Runnable runnable) {
		// Runs the action inline on Yes, with no error name passed.
		new ConfirmAction(header, message, runnable, null, false);
	}
}

/*
 * Restores the database from a cloud sync provider, or first collects provider credentials when
 * none is ready. When Dropbox or Drive is enabled in the config and a provider helper exists, a
 * non-pro user is asked for a token and a pro user goes straight to the sync; both paths end in
 * startCloudRestoreSync. Otherwise a setup form lets the user pick a provider, authorize it with
 * key and secret, and then reopen this dialog. The reopened dialog takes the first path because
 * updateCloudProvider has switched on the matching flag and installed the shared, application-wide
 * helper.
 */
package io.github.mivivia.iptvboss.panels.dialogs.restore;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class RestoreCloudBackup {

	public RestoreCloudBackup () {
		
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
			IPTVBoss.getTransition().playFromStart();
		});
		dialog.setTitle(new TextFormatter().format("dialogs.restoreFromCloudBackup"));
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		
		IPTVBoss.initDialogOwner(dialog);
		
		VBox box = null;		
		// Both conditions are needed: an enabled flag with no provider helper installed still
		// falls through to the setup form.
		if ((IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled()) && IPTVBoss.getCloudProviderUtil() != null) {
			VBox tokenBox = null;
			TextField token = new TextField();
			if (!IPTVBoss.getBossAuthorization().isProMember()) {
				Text text = new Text(new TextFormatter().format("dialogs.enterToken"));
				text.setWrappingWidth(450);
				Label tokenLabel = new Label(new TextFormatter().format("dialogs.proToken"));
				tokenBox = new VBox(tokenLabel, token);
				tokenBox.setSpacing(10);
				tokenBox.setAlignment(Pos.CENTER_LEFT);
				tokenBox.setMinWidth(250);
				
					
					VBox contentBox;
					if (!IPTVBoss.getBossAuthorization().isProMember()) {
						contentBox = new VBox(text, tokenBox);
					} else {
						contentBox = new VBox(text);
					}
					contentBox.setSpacing(10);
					ButtonType restore = new ButtonType (new TextFormatter().format("dialogs.restoreFromCloudBackup"), ButtonBar.ButtonData.OTHER);
					
					//Create the custom dialog pane
					dialog.getDialogPane().getButtonTypes().addAll(restore, ButtonType.CANCEL);
			        dialog.getDialogPane().setContent(contentBox);
					Platform.runLater(contentBox::requestFocus);
			        Optional<ButtonType> result = dialog.showAndWait();

			        // Choosing restore with an empty token field does nothing; otherwise the
			        // entered token is stored in the config before the sync starts.
			        if (result.isPresent() && result.get() == restore && !token.getText().isEmpty()) {
		                String tokenValue = token.getText();
		                IPTVBoss.getConfig().setToken(tokenValue);
		                
		                startCloudRestoreSync();
			        }
			} else {
				// Pro members skip the dialog entirely, and it is never shown on this path.
				startCloudRestoreSync();
			}
		} else {
			Label dropboxSettingsLabel = new Label(new TextFormatter().format("dialogs.cloudSyncSettings"));
			HBox dropboxSettingsLabelBox = new HBox(dropboxSettingsLabel);
			dropboxSettingsLabelBox.setAlignment(Pos.CENTER);

			
			Label cloudProviderLabel = new Label(new TextFormatter().format("dialogs.cloudProvider"));
			ComboBox<String> cloudProvider = new ComboBox<>();
			cloudProvider.getItems().add(new TextFormatter().format("dialogs.dropboxLabel"));
			cloudProvider.getItems().add(new TextFormatter().format("dialogs.driveLabel"));
			HBox cloudProviderBox = new HBox(cloudProviderLabel, cloudProvider);
			cloudProviderBox.setSpacing(5);
			cloudProviderBox.setAlignment(Pos.CENTER_LEFT);

			
			Label appKeyLabel = new Label(new TextFormatter().format("dialogs.appKey"));
			// Both fields start from the stored Dropbox key and secret, whichever provider is
			// picked later.
			TextField appKey = new PasswordField();
			appKey.setText(IPTVBoss.getConfig().getDropboxAppKey());
			VBox appKeyBox = new VBox(appKeyLabel, appKey);
			appKeyBox.setMinWidth(500);
			
			Label appSecretLabel = new Label(new TextFormatter().format("dialogs.appSecret"));
			TextField appSecret = new PasswordField();
			appSecret.setText(IPTVBoss.getConfig().getDropboxAppSecret());
			VBox appSecretBox = new VBox(appSecretLabel, appSecret);
			appSecretBox.setMinWidth(500);
			

			Button button = new Button(new TextFormatter().format("dialogs.authorize"));
			// Changing the selection relabels the fields for the chosen provider. It swaps the
			// shared helper only when the helper is missing or of the other type, so an existing
			// helper of the right type is kept.
			cloudProvider.setOnAction(event -> {
				if(cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))){
					appKey.setDisable(false);
					appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
					appSecret.setDisable(false);
					appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
					if(IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
						IPTVBoss.setCloudProviderUtil(new DropboxUtil());
					}
				} else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
					appKey.setDisable(false);
					appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
					appSecret.setDisable(false);
					appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
					if(IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
						IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
					}
				} else {
					appKey.setDisable(true);
					appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
					appSecret.setDisable(true);
					appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
					IPTVBoss.setCloudProviderUtil(null);
				}
				
			});
			
			Button restore = new Button(new TextFormatter().format("dialogs.restoreFromCloudBackup"));
			// The button stays disabled until an authorization attempt has been made in this
			// dialog.
			restore.setDisable(true);
			restore.setOnAction(event -> {
				// The dialog closes first and is reopened on a later FX pulse, so the fresh dialog
				// re-reads the config flags and helper set during authorization.
				dialog.close();
				Platform.runLater(() -> {
					new RestoreCloudBackup();
				});
			});
			
			HBox buttonBox = new HBox (button, restore);
			buttonBox.setSpacing(15);
			VBox accessTokenBox = new VBox(buttonBox);
			accessTokenBox.setMinWidth(500);
			box = new VBox(dropboxSettingsLabelBox, cloudProviderBox, appKeyBox, appSecretBox, accessTokenBox);
			box.setSpacing(10);
			// This stack pane is the panel handed to the provider's getToken call.
			StackPane panel = new StackPane(box);

			button.setOnAction(event -> {
			if(cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))) {
				// Emptiness is checked on the raw text but the trimmed values are sent, so input
				// made only of spaces passes the check.
				if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
					IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(),panel);
					// After the token request, the config flags are switched to the selected
					// provider and the restore button is unlocked.
					updateCloudProvider(cloudProvider);
					restore.setDisable(false);
				}
			} else if(cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
				if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
					IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(),panel);
					updateCloudProvider(cloudProvider);
					restore.setDisable(false);
				}
			}
			});
			// Only Cancel is a dialog button here; restoring goes through the restore button
			// inside the content.
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
			dialog.getDialogPane().setContent(panel);
			Platform.runLater(panel::requestFocus);
			dialog.showAndWait();
			
		}	
	}

	/**
	 * Enables exactly one of the two provider flags for the selected label and makes the shared
	 * helper match it. A selection matching neither label changes nothing.
	 */
	private void updateCloudProvider (ComboBox<String> cloudProvider) {
		if(cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.dropboxLabel"))) {
			IPTVBoss.getConfig().setDropboxEnabled(true);
			IPTVBoss.getConfig().setDriveEnabled(false);
			if(IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
				IPTVBoss.setCloudProviderUtil(new DropboxUtil());
			}
		} else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase(new TextFormatter().format("dialogs.driveLabel"))) {
			IPTVBoss.getConfig().setDropboxEnabled(false);
			IPTVBoss.getConfig().setDriveEnabled(true);
			if(IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
				IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
			}
		}
	}

	private void startCloudRestoreSync() {
		// Database backup is switched on in the config before the sync runs.
		IPTVBoss.getConfig().setDbBackupEnabled(true);
		Runnable runnable = () -> {
			// The lock file is reset before the sync status check, inside the runnable that
			// ProgressWait receives together with its progress and error titles.
			IPTVBoss.resetLockFile();
			IPTVBoss.checkSyncStatus(true, false);
		};
		new ProgressWait (null, runnable, "Syncing Database Files", "Error Syncing Database Files");
	}
	
}

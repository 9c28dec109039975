/*
 * Shows a modal editor for the stored AED defaults and blocks until it closes. The form is filled
 * from AedDefaultsService, and reset, import and restore each reload it from the service, so the
 * form shows what is stored after those actions. Export reads the live form, and OK saves the
 * form's contents through the service. Cancel does not undo reset, import or restore, because
 * those write to the service right away.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.EnumSet;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AEDSettingsDialog {

	public AEDSettingsDialog() {
		Dialog<Void> dialog = new Dialog<>();
		Window referenceWindow = IPTVBoss.getDialogOwner();
		IPTVBoss.initDialogOwner(dialog, referenceWindow);
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, e -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle("AED Defaults");
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

		// Holder so the reset callback can reach the pane it is passed to
		AedOptionsFormPane[] formPaneRef = new AedOptionsFormPane[1];
		// The per-field reset callback resets only the given field through the service. It then
		// reloads the whole form from loadDefaults(), not just that one field. It reaches the pane
		// through the holder because a lambda cannot refer to the local variable that its own
		// initializer is still assigning.
		AedOptionsFormPane formPane = new AedOptionsFormPane(field -> {
			AedDefaultsService.resetFields(EnumSet.of(field));
			formPaneRef[0].load(AedDefaultsService.loadDefaults());
		});
		formPaneRef[0] = formPane;
		formPane.load(AedDefaultsService.loadDefaults());

		Button bulkUpdateButton = new Button("Bulk Update AEDs");
		bulkUpdateButton.setOnAction(e -> new AedBulkUpdateDialog());

		Button importDefaultsButton = new Button("Import Defaults");
		importDefaultsButton.setOnAction(e -> {
			// The form is reloaded only when the import reports success, so a cancelled or failed
			// import leaves the current edits on screen.
			if (AedJsonImportExportDialog.importDefaults(dialog.getOwner())) {
				formPane.load(AedDefaultsService.loadDefaults());
			}
		});

		Button exportDefaultsButton = new Button("Export Defaults");
		// Export uses the form's current values, including edits that have not been saved with OK,
		// not the stored defaults.
		exportDefaultsButton.setOnAction(
				e -> AedJsonImportExportDialog.exportDefaults(dialog.getOwner(), formPane.toDefaults()));

		Button restoreAllButton = new Button("Restore All Built-ins");
		restoreAllButton.setOnAction(e -> {
			// The built-ins are saved at once, not when OK is pressed, so pressing Cancel
			// afterwards does not bring back the previous values.
			AedDefaultsService.saveDefaults(AedDefaultsService.Defaults.builtIn());
			formPane.load(AedDefaultsService.loadDefaults());
		});

		Region spacer = new Region();
		// The growing spacer pushes the restore button to the right edge, away from the other
		// actions.
		HBox.setHgrow(spacer, Priority.ALWAYS);

		HBox headerActions = new HBox(bulkUpdateButton, importDefaultsButton, exportDefaultsButton, spacer, restoreAllButton);
		headerActions.setSpacing(10);

		VBox content = new VBox(headerActions, formPane.getRoot());
		content.setSpacing(10);
		content.setMinWidth(0);
		content.setMaxWidth(Double.MAX_VALUE);

		ScrollPane scrollPane = WindowBoundsUtil.wrapScrollable(content);
		// With fit-to-height off, the content keeps its natural height, so a tall form scrolls
		// instead of being squeezed.
		scrollPane.setFitToHeight(false);
		dialog.getDialogPane().setContent(scrollPane);
		dialog.getDialogPane().setPrefWidth(860);
		dialog.getDialogPane().setPrefHeight(720);

		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// The dialog result is always null; the only side effect is saving the form when OK is
		// pressed.
		dialog.setResultConverter(buttonType -> {
			if (buttonType == ButtonType.OK) {
				AedDefaultsService.saveDefaults(formPane.toDefaults());
			}
			return null;
		});

		dialog.showAndWait();
	}
}

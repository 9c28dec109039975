package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class EditAdvancedDummyEpg {

    private static final double TESTER_WINDOW_WIDTH = 1080.0d;
    private static final double TESTER_WINDOW_HEIGHT = 760.0d;

    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private boolean suppressSportsSelectionUpdates;

    private MultiSelectComboBox<BossLeague> leaguesComboBox;

    private ComboBox<TesterChannelOption> channelComboBox;

    private TextField epgTitleRegex;

    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;
    private CheckBox showFallbackTesterResult;
    private SearchableComboBox<EpgChannel> fallbackEpgid;
    private boolean updateLinkedChannelsOnSave;

    private final record InheritedNumericFieldBinding(TextField field, IntSupplier defaultSupplier) {
	}

    private final record InheritedSpinnerBinding(Spinner<Integer> spinner, IntSupplier defaultSupplier) {
	}

    private final record InheritedTextFieldBinding(TextField field, Supplier<String> defaultSupplier) {
	}

    private final record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {
	}

    private void handleDeleteAed(boolean[] currentEditMode, EpgAdvancedDummyChannel[] currentChannel, Dialog dialog,
			ListView dummyList, BiConsumer loadAedIntoForm, Runnable refreshAedSelectorItems,
			Runnable refreshTesterIfVisible, javafx.event.ActionEvent ae) {
		ae.consume();
		if (!currentEditMode[0] || currentChannel[0] == null) {
			return;
		}

		Alert deleteAlert = new Alert(Alert.AlertType.CONFIRMATION);
		deleteAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
		themeDialog(deleteAlert);
		deleteAlert.setTitle("Delete AED");
		deleteAlert.setHeaderText("Delete AED " + currentChannel[0].getOutputId() + "?");
		deleteAlert.setContentText("This will remove the AED from the dummy source.");
		ButtonType confirmDeleteButton = new ButtonType("Delete");
		ButtonType cancelDeleteButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		deleteAlert.getButtonTypes().setAll(confirmDeleteButton, cancelDeleteButton);
		Optional<ButtonType> deleteChoice = deleteAlert.showAndWait();
		if (deleteChoice.isEmpty() || deleteChoice.get() != confirmDeleteButton) {
			return;
		}

		epgSource.removeEpgChannel(currentChannel[0]);
		chan = null;
		if (dummyList != null) {
			Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
		}

		// Load the first remaining AED (by output id) into the form after deletion
		List<EpgAdvancedDummyChannel> remainingChannels = new ArrayList<>(
				IPTVBoss.getEpgManger().getAdvancedDummyChannels());
		Comparator<String> remainingComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
		remainingChannels.sort(
				Comparator.comparing(EpgAdvancedDummyChannel::getOutputId, remainingComparator)
						.thenComparing(EpgAdvancedDummyChannel::toString, remainingComparator));

		updateLinkedChannelsOnSave = false;

		if (remainingChannels.isEmpty()) {
			loadAedIntoForm.accept(null, false);
		} else {
			loadAedIntoForm.accept(remainingChannels.getFirst(), true);
		}

		refreshAedSelectorItems.run();
		refreshTesterIfVisible.run();
	}

    private void handleRevertToDraft(Supplier guardUnsavedChanges, EpgAdvancedDummyChannel[] currentChannel,
			Supplier buildDraftChannelFromForm, BiConsumer loadAedIntoForm,
			Runnable refreshTesterIfVisible, javafx.event.ActionEvent ae) {
		ae.consume();
		String guardResult = (String) guardUnsavedChanges.get();
		if ("cancel".equals(guardResult)) {
			return;
		}

		EpgAdvancedDummyChannel draftSource = currentChannel[0] != null ? currentChannel[0]
				: (EpgAdvancedDummyChannel) buildDraftChannelFromForm.get();
		updateLinkedChannelsOnSave = false;
		loadAedIntoForm.accept(draftSource, false);
		refreshTesterIfVisible.run();
	}

    private void handleAddNewAed(Supplier guardUnsavedChanges, BiConsumer loadAedIntoForm,
			Runnable refreshTesterIfVisible, javafx.event.ActionEvent ae) {
		ae.consume();
		if ("cancel".equals(guardUnsavedChanges.get())) {
			return;
		}
		updateLinkedChannelsOnSave = false;
		loadAedIntoForm.accept(null, false);
		refreshTesterIfVisible.run();
	}

    private void handleSaveAndClose(TextField epgId, boolean[] closingAfterSave, Consumer setDialogButtonsDisabled,
			Function saveAndQueueRefresh, javafx.event.ActionEvent ae) {
		if (!isValid(epgId, epgTitleRegex)) {
			ae.consume();
			return;
		}
		ae.consume();
		closingAfterSave[0] = true;
		setDialogButtonsDisabled.accept(true);
		saveAndQueueRefresh.apply(true);
	}

    private void handleSave(TextField epgId, Function saveAndQueueRefresh, javafx.event.ActionEvent ae) {
		ae.consume();
		if (!isValid(epgId, epgTitleRegex)) {
			return;
		}
		saveAndQueueRefresh.apply(false);
	}

    // Keeps the dialog open while a save-and-close refresh is still running
    private static void handleDialogCloseRequest(boolean[] closingAfterSave, DialogEvent evt) {
		if (closingAfterSave[0]) {
			evt.consume();
		}
	}

    private void handleOpenFallbackChannel(Function switchToAed, javafx.event.ActionEvent ae) {
		ae.consume();
		EpgChannel selectedFallback = fallbackEpgid.getSelectedItem();
		if (selectedFallback instanceof EpgAdvancedDummyChannel fallbackChannel) {
			switchToAed.apply(fallbackChannel);
		}
	}

    private static void handleAedSelectorChanged(boolean[] suppressAedSelectionUpdates, Function switchToAed,
			Consumer syncAedSelectorSelection, EpgAdvancedDummyChannel[] currentChannel,
			ObservableValue observable, EpgAdvancedDummyChannel oldValue, EpgAdvancedDummyChannel newValue) {
		if (suppressAedSelectionUpdates[0] || newValue == null) {
			return;
		}
		if (!(Boolean) switchToAed.apply(newValue)) {
			syncAedSelectorSelection.accept(currentChannel[0]);
		}
	}

    private static void handleRefreshProgressDelay(boolean[] dialogClosed, ActiveRefreshExecution execution,
			AtomicReference activeRefreshExecution, Runnable hideRefreshStatusNow, StackPane mainContent,
			AtomicReference progressWait, javafx.event.ActionEvent evt) {
		if (dialogClosed[0] || execution.completion.isDone() || activeRefreshExecution.get() != execution) {
			return;
		}

		execution.progressWaitShown = true;
		hideRefreshStatusNow.run();
		ProgressWait wait = new ProgressWait(mainContent, execution::awaitOrThrow, "Refreshing AEDs",
				"Error Refreshing AEDs", () -> {
				}, null, () -> {
				}, ProgressWait.Configuration.localAdapter());
		progressWait.set(wait);
	}

    private static void handleRefreshFinished(Runnable hideRefreshStatusNow, ActiveRefreshExecution execution,
			boolean[] dialogClosed, boolean[] closingAfterSave, Consumer setDialogButtonsDisabled, Dialog dialog,
			javafx.event.ActionEvent evt) {
		hideRefreshStatusNow.run();
		if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
			closingAfterSave[0] = false;
			setDialogButtonsDisabled.accept(false);
			dialog.setResult(execution.request.savedChannel());
			dialog.close();
		}
	}

    private void onTesterDocked(ScrollPane testerScrollContent, StackPane testerOverlay,
			boolean[] dockTesterToOverlay, Button popOutTesterButton, WindowEvent evt) {
		detachFromParent(testerScrollContent);
		if (!testerOverlay.getChildren().contains(testerScrollContent)) {
			testerOverlay.getChildren().add(testerScrollContent);
		}
		testerOverlay.setVisible(dockTesterToOverlay[0]);
		dockTesterToOverlay[0] = false;
		popOutTesterButton.setText("Pop Out Tester");
	}

    private void handleToggleTesterWindow(Stage[] testerStage, boolean[] dockTesterToOverlay,
			StackPane[] testerStageRoot, Dialog dialog, ScrollPane testerScrollContent,
			StackPane testerOverlay, Button popOutTesterButton, Runnable refreshTesterNow, javafx.event.ActionEvent e) {
		if (testerStage[0] != null && testerStage[0].isShowing()) {
			dockTesterToOverlay[0] = true;
			testerStage[0].hide();
			return;
		}

		if (testerStage[0] == null) {
			testerStageRoot[0] = new StackPane();
			testerStageRoot[0].setAlignment(Pos.TOP_CENTER);
			testerStageRoot[0].setStyle("-fx-padding: 20px; -fx-background-color: -fx-base;");

			Scene testerScene = new Scene(testerStageRoot[0], TESTER_WINDOW_WIDTH, TESTER_WINDOW_HEIGHT);
			testerScene.getStylesheets().add(IPTVBoss.getStyleSheet());

			testerStage[0] = new Stage();
			testerStage[0].initOwner(dialog.getDialogPane().getScene().getWindow());
			testerStage[0].initModality(Modality.NONE);
			testerStage[0].setTitle("AED Tester");
			testerStage[0].setScene(testerScene);
			WindowBoundsUtil.configureStage(testerStage[0], dialog.getDialogPane().getScene().getWindow(),
					WindowBoundsUtil.STAGE_POLICY);
			testerStage[0].setOnHidden(hiddenEvent -> onTesterDocked(testerScrollContent, testerOverlay,
					dockTesterToOverlay, popOutTesterButton, hiddenEvent));
		}

		refreshTesterNow.run();
		detachFromParent(testerScrollContent);
		testerOverlay.setVisible(false);
		if (!testerStageRoot[0].getChildren().contains(testerScrollContent)) {
			testerStageRoot[0].getChildren().add(testerScrollContent);
		}

		popOutTesterButton.setText("Dock Tester");
		testerStage[0].show();
		testerStage[0].toFront();
	}

    private void handleFindAssignedPreview(TextField epgId, Dialog dialog, Runnable refreshTesterNow, javafx.event.ActionEvent e) {
		String epgIdValue = epgId.getText();
		if (epgIdValue == null || epgIdValue.isBlank()) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initOwner(dialog.getDialogPane().getScene().getWindow());
			themeDialog(alert);
			alert.setTitle("No AED Selected");
			alert.setHeaderText(null);
			alert.setContentText("Set or select an AED first.");
			alert.showAndWait();
			return;
		}

		Optional<AssignedPreviewTarget> assignedTarget = findAssignedPreviewTarget(epgIdValue);
		if (assignedTarget.isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.initOwner(dialog.getDialogPane().getScene().getWindow());
			themeDialog(alert);
			alert.setTitle("No Assigned Channel Found");
			alert.setHeaderText(null);
			alert.setContentText("No layout channel is currently assigned to AED " + epgIdValue + ".");
			alert.showAndWait();
			return;
		}

		selectPreviewTarget(assignedTarget.get());
		refreshTesterNow.run();
	}

    private static void handleCloseTester(Stage[] testerStage, boolean[] dockTesterToOverlay,
			StackPane testerOverlay, javafx.event.ActionEvent e) {
		if (testerStage[0] != null && testerStage[0].isShowing()) {
			dockTesterToOverlay[0] = false;
			testerStage[0].hide();
		} else {
			testerOverlay.setVisible(false);
		}
	}

    private void handleShowTester(Runnable refreshTesterNow, Stage[] testerStage,
			ScrollPane testerScrollContent, StackPane testerOverlay, Button popOutTesterButton,
			javafx.event.ActionEvent e) {
		refreshTesterNow.run();
		if (testerStage[0] != null && testerStage[0].isShowing()) {
			testerStage[0].toFront();
			return;
		}
		detachFromParent(testerScrollContent);
		if (!testerOverlay.getChildren().contains(testerScrollContent)) {
			testerOverlay.getChildren().add(testerScrollContent);
		}
		testerOverlay.setVisible(true);
		popOutTesterButton.setText("Pop Out Tester");
	}

    private void handlePreviewInputChanged(StackPane testerOverlay, Stage[] testerStage,
			PauseTransition testerRefreshDebounce, ObservableValue observable,
			String oldValue, String newValue) {
		if (suppressPreviewUpdates) {
			return;
		}
		if (testerOverlay.isVisible() || (testerStage[0] != null && testerStage[0].isShowing())) {
			testerRefreshDebounce.playFromStart();
		}
	}

    private static void handleRefreshTesterClicked(Runnable refreshTesterNow, javafx.event.ActionEvent e) {
		refreshTesterNow.run();
	}

    private void handleTestOutputClicked(javafx.event.ActionEvent e) {
		updateTestOutput();
	}

    private void handlePreviewSelectionChanged(ObservableValue observable, Boolean oldValue,
			Boolean selected) {
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private void handleFallbackVisibilityChanged(ObservableValue observable, Boolean oldValue,
			Boolean visible) {
		if (!visible) {
			showFallbackTesterResult.setSelected(false);
		}
	}

    private void handleOpenRegexAiFirst(Dialog dialog, javafx.event.ActionEvent event) {
		openRegexAiDialog(dialog);
	}

    private void handleOpenRegexAiSecond(Dialog dialog, javafx.event.ActionEvent event) {
		openRegexAiDialog(dialog);
	}

    private void handleEpgIdChanged(EpgAdvancedDummyChannel[] currentChannel, TextField epgId,
			ObservableValue observable, String oldValue, String newValue) {
		isValid(newValue, currentChannel[0], epgId, true);
	}

    private void handleGroupChanged(javafx.event.ActionEvent e) {
		if (suppressSelectionUpdates) {
			return;
		}
		updateGroupList();
		updateChannelList();
	}

    private void handleChannelFilterChanged(javafx.event.ActionEvent e) {
		if (suppressSelectionUpdates) {
			return;
		}
		updateChannelList();
	}

    private static ListCell createImportGroupCell(ListView param) {
		return new ImportLayoutGroupCell();
	}

    private void handleChannelComboChanged(javafx.event.ActionEvent e) {
		if (suppressPreviewUpdates) {
			return;
		}
		if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
			updateTestOutput();
		} else {
			updateTesterLookupSourceNameField("");
			resetPreviewLabels();
		}
	}

    private ListCell createTesterChannelCellFactory(ListView param) {
		return createTesterChannelCell();
	}

    private static void handleCopyChannelName(TextField channelName, javafx.event.ActionEvent e) {
		Utils.copyToClipboard(channelName.getText());
	}

    private void handlePreviewOptionChanged(ObservableValue observable, Boolean oldValue,
			Boolean newValue) {
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private void handlePreviewOptionChangedSecond(ObservableValue observable, Boolean oldValue,
			Boolean newValue) {
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private void handlePreviewActionFired(javafx.event.ActionEvent e) {
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private ListCell createPriorityCell(ListView param) {
		return new ListCell<AedChannelNamePriority>() {
			@Override
			protected void updateItem(AedChannelNamePriority item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
			}
		};
	}

    private void handleLeaguesChanged(ObservableValue observable, String oldValue, String newValue) {
		if (!suppressSportsSelectionUpdates) {
			updateCheckBoxes(!(leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty()));
			if (!suppressPreviewUpdates) {
				updateTestOutput();
			}
		}
	}

    private void handleLeagueTextChanged(ObservableValue observable, String oldValue, String newValue) {
		if (!suppressSportsSelectionUpdates) {
			updateLeagueList(true);
			if (!suppressPreviewUpdates) {
				updateTestOutput();
			}
		}
	}

    private static void handleInputPlayTransition(InputEvent evt) {
		IPTVBoss.getTransition().playFromStart();
	}

    // On focus, an inherited field is replaced by its default value and becomes an own value
    private void handleSpinnerFocusChanged(Spinner spinner, IntSupplier defaultSupplier,
			ObservableValue observable, Boolean oldValue, Boolean focused) {
		if (!focused || !isFieldInherited(spinner.getEditor())) {
			return;
		}
		int defaultValue = defaultSupplier.getAsInt();
		spinner.getValueFactory().setValue(defaultValue);
		spinner.getEditor().setText(Integer.toString(defaultValue));
		spinner.getEditor().positionCaret(spinner.getEditor().getText().length());
		setFieldInherited(spinner.getEditor(), false);
		refreshInheritedFieldPrompts();
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private void handleNumericFieldFocusChanged(TextField field, IntSupplier defaultSupplier,
			ObservableValue observable, Boolean oldValue, Boolean focused) {
		if (!focused || !isFieldInherited(field)) {
			return;
		}
		field.setText(Integer.toString(defaultSupplier.getAsInt()));
		field.positionCaret(field.getText().length());
		setFieldInherited(field, false);
		refreshInheritedFieldPrompts();
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    private void handleTextFieldFocusChanged(TextField field, Supplier defaultSupplier,
			ObservableValue observable, Boolean oldValue, Boolean focused) {
		if (!focused || !isFieldInherited(field)) {
			return;
		}
		field.setText(getStoredOrEmpty((String) defaultSupplier.get()));
		field.positionCaret(field.getText().length());
		setFieldInherited(field, false);
		refreshInheritedFieldPrompts();
		if (!suppressPreviewUpdates) {
			updateTestOutput();
		}
	}

    record AppliedInheritedTextValue(String text, boolean inherited) {
	}

    record TesterChannelOption(LayoutChannel channel, String label) {
	}

    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel, String fallbackSourceName,
			String lookupSourceName) {
	}

}

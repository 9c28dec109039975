/*
 * Edits the AI provider and, for each provider, its API key and model, and writes them into the
 * shared Config only when OK is pressed. Two EnumMaps seeded from Config hold unsaved keys and
 * models for every provider. Switching providers saves the visible fields into those maps and then
 * fills the fields from the maps, so edits survive back-and-forth switching. Model catalogs are
 * fetched by a Task on a daemon thread. A generation counter plus a provider check makes any
 * finished fetch that is no longer current do nothing. The listeners and runnables share these
 * maps and counters through final locals and one-element arrays.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelOption;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelUiSupport;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderConfig;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderType;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.EnumMap;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AISettingsDialog {

	public AISettingsDialog() {
		Dialog<Config> dialog = new Dialog<>();
		Window referenceWindow = IPTVBoss.getDialogOwner();
		IPTVBoss.initDialogOwner(dialog, referenceWindow);
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, e -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle("AI Settings");
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		dialog.getDialogPane().setMinWidth(580);
		dialog.getDialogPane().setPrefWidth(580);

		Label providerLabel = new Label("AI Provider");
		ComboBox<RegexAiProviderType> providerComboBox = new ComboBox<>();
		providerComboBox.getItems().setAll(RegexAiProviderType.values());
		providerComboBox.getSelectionModel().select(IPTVBoss.getConfig().getRegexAiProviderType());
		providerComboBox.setMaxWidth(Double.MAX_VALUE);

		Label apiKeyLabel = new Label();
		PasswordField apiKeyField = new PasswordField();
		apiKeyField.setMaxWidth(Double.MAX_VALUE);

		Label modelLabel = new Label("Model");
		SearchableComboBox<RegexAiModelOption> modelComboBox = new SearchableComboBox<>(420.0);
		modelComboBox.setItemLabelProvider(RegexAiModelOption::toString);
		modelComboBox.setSearchPromptText("Filter models...");
		modelComboBox.setCustomItemFactory(RegexAiModelOption::new);
		Button refreshModelsButton = new Button("Refresh Models");
		HBox modelHeader = new HBox(modelLabel, refreshModelsButton);
		modelHeader.setSpacing(10.0);
		modelHeader.setAlignment(Pos.CENTER_LEFT);

		Label statusLabel = new Label();
		statusLabel.setWrapText(true);

		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.setVisible(false);
		// Binding managed to visible means the hidden spinner takes no layout space.
		progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
		progressIndicator.setMaxSize(20, 20);

		EnumMap<RegexAiProviderType, String> apiKeysByProvider = new EnumMap<>(RegexAiProviderType.class);
		apiKeysByProvider.put(RegexAiProviderType.GEMINI, IPTVBoss.getConfig().getGeminiApiKey());
		apiKeysByProvider.put(RegexAiProviderType.OPENROUTER, IPTVBoss.getConfig().getOpenRouterApiKey());
		EnumMap<RegexAiProviderType, String> modelsByProvider = new EnumMap<>(RegexAiProviderType.class);
		modelsByProvider.put(RegexAiProviderType.GEMINI, IPTVBoss.getConfig().getGeminiModel());
		modelsByProvider.put(RegexAiProviderType.OPENROUTER, IPTVBoss.getConfig().getOpenRouterModel());
		// Records the provider whose values are currently in the fields, so the switch listener
		// knows which map entries to save before the fields are overwritten.
		final RegexAiProviderType[] currentProvider = {IPTVBoss.getConfig().getRegexAiProviderType()};
		// Bumped on each refresh so results of outdated refreshes are ignored
		final int[] refreshGeneration = {0};

		// A null selection falls back to GEMINI and selects it. The model list is reset to that
		// provider's default options, with the remembered model pre-selected. After setup, setting
		// the key text here also fires the key listener, which stores the trimmed key back into
		// the map.
		Runnable updateVisibleProviderState = () -> {
			RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
			if (selectedProvider == null) {
				selectedProvider = RegexAiProviderType.GEMINI;
				providerComboBox.getSelectionModel().select(selectedProvider);
			}
			apiKeyLabel.setText(selectedProvider.getDisplayName() + " API Key");
			apiKeyField.setText(apiKeysByProvider.getOrDefault(selectedProvider, ""));
			apiKeyField.setPromptText("API key for " + selectedProvider.getDisplayName());
			RegexAiModelUiSupport.setModelOptions(
					modelComboBox,
					IPTVBoss.getRegexAiService().getDefaultModelOptions(selectedProvider),
					modelsByProvider.getOrDefault(selectedProvider, ""));
			statusLabel.setText("");
		};

		// Does nothing without a selected provider. With an empty trimmed key it only shows a hint
		// and starts no fetch. The provider, key and selected model are captured before the fetch,
		// so the background call never reads UI controls.
		Runnable refreshCatalogForCurrentProvider = () -> {
			RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
			if (selectedProvider == null) {
				return;
			}

			String apiKey = apiKeysByProvider.getOrDefault(selectedProvider, "").trim();
			if (apiKey.isEmpty()) {
				progressIndicator.setVisible(false);
				statusLabel.setText("Enter an API key, then click Refresh Models.");
				return;
			}

			String selectedModelId = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
			// Example: a refresh takes generation 1, and a second click takes generation 2. When
			// the first fetch finishes, 1 != 2, so its handlers return without hiding the spinner
			// that the second fetch still needs.
			int activeGeneration = ++refreshGeneration[0];
			progressIndicator.setVisible(true);
			statusLabel.setText("Loading " + selectedProvider.getDisplayName() + " models...");

			Task<List<RegexAiModelOption>> task = new Task<>() {
				@Override
				protected List<RegexAiModelOption> call() throws Exception {
					return IPTVBoss.getRegexAiService().getModelOptions(
							new RegexAiProviderConfig(selectedProvider, apiKey, selectedModelId));
				}
			};
			// Task success and failure handlers run on the JavaFX thread, so they may touch the
			// controls directly. The provider check also drops results that arrive after the user
			// has switched provider.
			task.setOnSucceeded(event -> {
				if (activeGeneration != refreshGeneration[0]
						|| selectedProvider != providerComboBox.getSelectionModel().getSelectedItem()) {
					return;
				}
				progressIndicator.setVisible(false);
				String currentSelectedModelId = RegexAiModelUiSupport.getSelectedModelId(modelComboBox);
				// If the user picked a model while the fetch ran, that pick is kept. Otherwise the
				// model selected when the refresh started is restored in the new list.
				if (currentSelectedModelId.isBlank()) {
					currentSelectedModelId = selectedModelId;
				}
				RegexAiModelUiSupport.setModelOptions(modelComboBox, task.getValue(), currentSelectedModelId);
				statusLabel.setText("Loaded " + modelComboBox.getItems().size() + " "
						+ selectedProvider.getDisplayName() + " models.");
			});
			// On failure the options already shown, which are defaults or saved values, stay in
			// place; only the status text changes.
			task.setOnFailed(event -> {
				if (activeGeneration != refreshGeneration[0]
						|| selectedProvider != providerComboBox.getSelectionModel().getSelectedItem()) {
					return;
				}
				progressIndicator.setVisible(false);
				statusLabel.setText("Using saved/default models. Catalog refresh failed.");
			});

			Thread thread = new Thread(task, "AISettingsDialog-ModelRefresh");
			// As a daemon, a slow catalog request does not keep the JVM alive after the
			// application exits.
			thread.setDaemon(true);
			thread.start();
		};

		// The order matters. The outgoing provider's key and model must be stored before
		// updateVisibleProviderState overwrites the fields, or its edits would be lost. The key is
		// stored here untrimmed.
		providerComboBox.valueProperty().addListener((obs, oldProvider, newProvider) -> {
			RegexAiProviderType previousProvider = currentProvider[0];
			if (previousProvider != null) {
				apiKeysByProvider.put(previousProvider, apiKeyField.getText());
				modelsByProvider.put(previousProvider, RegexAiModelUiSupport.getSelectedModelId(modelComboBox));
			}
			// A null value maps to GEMINI, matching the fallback in updateVisibleProviderState.
			currentProvider[0] = newProvider == null ? RegexAiProviderType.GEMINI : newProvider;
			updateVisibleProviderState.run();
			refreshCatalogForCurrentProvider.run();
		});

		VBox content = new VBox(providerLabel, providerComboBox,
				apiKeyLabel, apiKeyField, modelHeader, modelComboBox, progressIndicator, statusLabel);
		content.setSpacing(10.0);
		content.setMinWidth(540);
		content.setMaxWidth(Double.MAX_VALUE);

		StackPane panel = new StackPane(content);
		panel.setMinWidth(560);

		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(panel);
		WindowBoundsUtil.configureDialog(dialog, referenceWindow,
				new WindowBoundsUtil.WindowSizePolicy(0.92, 0.90, 600.0, 360.0, true, true));
		// The fields are filled and a first fetch is started before the dialog opens. Focus is
		// requested later so that it applies once the dialog is showing.
		updateVisibleProviderState.run();
		refreshCatalogForCurrentProvider.run();
		Platform.runLater(providerComboBox::requestFocus);

		refreshModelsButton.setOnAction(event -> {
			RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
			if (selectedProvider != null) {
				// The trimmed key is stored first so the refresh reads what is in the field right
				// now.
				apiKeysByProvider.put(selectedProvider, apiKeyField.getText().trim());
			}
			refreshCatalogForCurrentProvider.run();
		});

		// Keeps the map in step with every edit. Clearing the key bumps the generation, so a fetch
		// still in flight is ignored. It also hides the spinner and goes back to the default model
		// list.
		apiKeyField.textProperty().addListener((obs, oldValue, newValue) -> {
			RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem();
			if (selectedProvider == null) {
				return;
			}
			String trimmedValue = newValue == null ? "" : newValue.trim();
			apiKeysByProvider.put(selectedProvider, trimmedValue);
			if (trimmedValue.isEmpty()) {
				refreshGeneration[0]++;
				progressIndicator.setVisible(false);
				RegexAiModelUiSupport.setModelOptions(
						modelComboBox,
						IPTVBoss.getRegexAiService().getDefaultModelOptions(selectedProvider),
						modelsByProvider.getOrDefault(selectedProvider, ""));
				statusLabel.setText("");
			}
		});

		// A button other than OK returns null and writes nothing. On OK the visible fields are
		// flushed into the maps first. All four key and model values are then written, so edits
		// made to the provider that is not selected are saved too. The returned Config is the
		// shared instance, changed in place.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton != ButtonType.OK) {
				return null;
			}

			Config config = IPTVBoss.getConfig();
			RegexAiProviderType selectedProvider = providerComboBox.getSelectionModel().getSelectedItem() == null
					? RegexAiProviderType.GEMINI
					: providerComboBox.getSelectionModel().getSelectedItem();
			apiKeysByProvider.put(selectedProvider, apiKeyField.getText());
			modelsByProvider.put(selectedProvider, RegexAiModelUiSupport.getSelectedModelId(modelComboBox));
			config.setRegexAiProviderType(selectedProvider);
			config.setGeminiApiKey(apiKeysByProvider.getOrDefault(RegexAiProviderType.GEMINI, ""));
			config.setOpenRouterApiKey(apiKeysByProvider.getOrDefault(RegexAiProviderType.OPENROUTER, ""));
			config.setGeminiModel(modelsByProvider.getOrDefault(RegexAiProviderType.GEMINI, ""));
			config.setOpenRouterModel(modelsByProvider.getOrDefault(RegexAiProviderType.OPENROUTER, ""));
			return config;
		});

		dialog.showAndWait();
	}
}

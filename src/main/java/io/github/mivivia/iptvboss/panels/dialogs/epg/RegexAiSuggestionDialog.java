/*
 * Builds a resizable JavaFX dialog that sends chosen channel names to the regex AI service, shows
 * the suggested value for each RegexAiField, and returns the fields the user keeps checked. The
 * constructor builds the UI, fills the model list and starts a background model catalogue fetch.
 * Generate runs a background Task whose result is rendered into one row per field. Every later
 * change to the selected or added channels re-runs the regex and timezone previews, which can
 * uncheck fields that no longer pass. The fields currentSuggestion, requestGeneration,
 * dialogClosed and suppressModelSelectionChanges tie these asynchronous callbacks to the current
 * UI state.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelOption;
import io.github.mivivia.iptvboss.services.regexai.RegexAiModelUiSupport;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderConfig;
import io.github.mivivia.iptvboss.services.regexai.RegexAiSuggestion;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class RegexAiSuggestionDialog {

    /**
     * Used as the minimum, preferred and maximum height of every suggested-value area, so each
     * field row stays one line tall whatever the value length.
     */
    private static final double COMPACT_TEXT_AREA_HEIGHT = 30d;

    /**
     * Result of the dialog: the suggestion as the service returned it, plus the fields whose Use
     * box was both enabled and checked when Apply was pressed.
     */
    public record RegexAiSelection(RegexAiSuggestion suggestion, EnumSet<RegexAiField> selectedFields) {
    }

    private final Dialog<RegexAiSelection> dialog = new Dialog<>();
    private final ListView<Channel> channelListView = new ListView<>();
    private final TextArea selectedChannelsPreview = new TextArea();
    private final Label statusLabel = new Label("Select channels and click Generate.");
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    private final Label rawResponseLabel = new Label("Raw Response");
    private final TextArea rawResponseArea = new TextArea();
    private final Button generateButton = new Button("Generate");
    private final Button addSamplesButton = new Button("Add Samples");
    private final Button clearAddedSamplesButton = new Button("Clear Added");
    private final Label sampleChannelLabel = new Label("Sample Channel: ");
    private final Label providerLabel = new Label();
    private final SearchableComboBox<RegexAiModelOption> modelComboBox =
            new SearchableComboBox<>(380d);
    private final Button refreshModelsButton = new Button("Refresh Models");
    private final Label modelStatusLabel = new Label();
    private final ProgressIndicator modelProgressIndicator = new ProgressIndicator();
    private final Label addedSamplesLabel = new Label("Added Samples: 0");
    /**
     * These four maps are filled together in the constructor loop, so each holds one entry for
     * every RegexAiField value, and lookups by field are not expected to return null once
     * construction is done.
     */
    private final EnumMap<RegexAiField, CheckBox> applyCheckBoxes = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, TextArea> valueAreas = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, Label> errorLabels = new EnumMap<>(RegexAiField.class);
    private final EnumMap<RegexAiField, Label> sampleLabels = new EnumMap<>(RegexAiField.class);
    /**
     * Names picked through the sample picker, stored trimmed, non-empty and without exact
     * duplicates. They are merged after the list selection in getRequestChannelNames.
     */
    private final List<String> addedSampleChannelNames = new ArrayList<>();
    private final Button applyButton;
    private final Layout initialLayout;
    private final LayoutGroup initialGroup;
    private final RegexAiProviderConfig baseProviderConfig;
    /**
     * Null until a request succeeds. It is reset by clearSuggestion and on request failure, and
     * read by the result converter and the preview refreshes.
     */
    private RegexAiSuggestion currentSuggestion;
    /**
     * Set once when the dialog is hidden. Both background task handlers check it so nothing
     * touches the UI after close.
     */
    private boolean dialogClosed;
    /**
     * Incremented for each new request and again on hide. Each request task captures its own
     * number and discards its result when the two no longer match.
     */
    private int requestGeneration;
    /**
     * True only while refreshModelOptions repopulates the combo box, so the selection listener
     * does not mistake those programmatic swaps for a user model change and wipe the suggestion.
     */
    private boolean suppressModelSelectionChanges;

    public RegexAiSuggestionDialog(Window owner, String layoutName, String groupName, List<Channel> channels, Channel initialChannelSelection,
            Layout initialLayout, LayoutGroup initialGroup) {
        this.initialLayout = initialLayout;
        this.initialGroup = initialGroup;
        // Read once. Every request and model fetch takes its provider type and API key from this
        // config; only the model id can vary, through resolveRequestConfig.
        this.baseProviderConfig = IPTVBoss.getRegexAiService().getActiveConfig();
        Window referenceWindow = owner != null ? owner : IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(this.dialog, referenceWindow);
        // Window modality is set only when an owner was actually attached; without an owner the
        // dialog shows without a modality setting.
        if (this.dialog.getOwner() != null) {
            this.dialog.initModality(Modality.WINDOW_MODAL);
        }
        this.dialog.setTitle("AI Regex Suggestions");
        this.dialog.setResizable(true);
        this.dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        this.dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> IPTVBoss.getTransition().playFromStart());
        WindowBoundsUtil.configureDialog(this.dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        ButtonType applyButtonType = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
        this.dialog.getDialogPane().getButtonTypes().addAll(applyButtonType, ButtonType.CANCEL);

        Label scopeLabel = new Label("Scope: " + safeName(layoutName) + " / " + safeName(groupName));
        scopeLabel.setWrapText(true);

        providerLabel.setWrapText(true);
        providerLabel.setText(buildProviderLabel(baseProviderConfig));
        modelComboBox.setItemLabelProvider(RegexAiModelUiSupport::getModelDisplayName);
        modelComboBox.setSearchPromptText("Filter models...");
        modelComboBox.setCustomItemFactory(RegexAiModelOption::new);
        modelProgressIndicator.setVisible(false);
        // Binding managed to visible makes the hidden spinner take no layout space. The same
        // pattern is used for the request spinner and the raw response controls.
        modelProgressIndicator.managedProperty().bind(modelProgressIndicator.visibleProperty());
        modelProgressIndicator.setMaxSize(18d, 18d);
        modelStatusLabel.setWrapText(true);
        modelStatusLabel.setMaxWidth(Double.MAX_VALUE);
        refreshModelsButton.setOnAction(event -> refreshModelOptions());
        // Programmatic repopulation and re-selecting the same object are ignored. A real change
        // discards any shown suggestion, because it came from a different model, and asks the user
        // to generate again.
        this.modelComboBox.selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (this.suppressModelSelectionChanges || oldValue == newValue) {
                return;
            }
            if (this.currentSuggestion != null) {
                clearSuggestion();
            }
            setStatus("Model changed. Click Generate to request new suggestions.", false);
            updateGenerateButtonState();
            updateApplyButtonState();
        });

        this.channelListView.getItems().setAll(channels);
        this.channelListView.getStyleClass().add("regex-ai-channel-list");
        this.channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // A negative fixed cell size turns off fixed sizing, so wrapped channel names can make a
        // cell taller than one line.
        this.channelListView.setFixedCellSize(-1d);
        this.channelListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                // A cell with no channel or no original name renders blank. Otherwise the
                // resolver's label is shown wrapped and repeated as a tooltip for names wider than
                // the list.
                if (empty || item == null || item.getOrginalChannelName() == null) {
                    setText("");
                    setTooltip(null);
                    setWrapText(false);
                } else {
                    String channelName = RegexAiChannelNameResolver.getChannelLabel(item);
                    setText(channelName);
                    setWrapText(true);
                    setTooltip(new Tooltip(channelName));
                }
            }
        });
        this.channelListView.setPrefHeight(220d);
        // The initial selection is applied before the selection listener below is attached, so it
        // fires no listener. The refresh calls at the end of the constructor bring the preview and
        // buttons in line with it.
        applyInitialSelection(initialChannelSelection);
        // Any selection change rebuilds the name preview, re-tests the current suggestion against
        // the new first name (which may uncheck fields), and recomputes both button states.
        this.channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Channel>) change -> {
            updateSelectedChannelsPreview();
            updateRegexSamples(this.currentSuggestion);
            updateGenerateButtonState();
            updateApplyButtonState();
        });

        this.selectedChannelsPreview.setEditable(false);
        this.selectedChannelsPreview.setWrapText(true);
        this.selectedChannelsPreview.setPrefRowCount(6);
        this.selectedChannelsPreview.setPromptText("Channels selected from this group and any added samples will appear here.");
        this.addSamplesButton.setOnAction(event -> openSamplePicker());
        this.clearAddedSamplesButton.setOnAction(event -> clearAddedSamples());
        // Starts disabled because no samples have been added yet; updateSelectedChannelsPreview
        // enables it whenever the added list is non-empty.
        this.clearAddedSamplesButton.setDisable(true);
        this.addedSamplesLabel.setWrapText(true);
        this.addedSamplesLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(this.addedSamplesLabel, javafx.scene.layout.Priority.ALWAYS);
        HBox sampleActionsRow = new HBox(this.addSamplesButton, this.clearAddedSamplesButton, this.addedSamplesLabel);
        sampleActionsRow.setSpacing(10d);
        sampleActionsRow.setAlignment(Pos.CENTER_LEFT);

        this.generateButton.setOnAction(event -> requestSuggestions());
        this.progressIndicator.setVisible(false);
        this.progressIndicator.managedProperty().bind(this.progressIndicator.visibleProperty());
        this.progressIndicator.setMaxSize(20d, 20d);
        this.statusLabel.setWrapText(true);
        this.statusLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(this.statusLabel, javafx.scene.layout.Priority.ALWAYS);

        HBox requestRow = new HBox(this.generateButton, this.progressIndicator, this.statusLabel);
        requestRow.setSpacing(10d);
        requestRow.setAlignment(Pos.CENTER_LEFT);

        HBox modelHeader = new HBox(new Label("Model"), this.refreshModelsButton, this.modelProgressIndicator);
        modelHeader.setSpacing(10d);
        modelHeader.setAlignment(Pos.CENTER_LEFT);

        VBox modelSection = new VBox(modelHeader, this.modelComboBox, this.modelStatusLabel);
        modelSection.setSpacing(6d);

        sampleChannelLabel.setWrapText(true);
        sampleChannelLabel.setMaxWidth(Double.MAX_VALUE);
        sampleChannelLabel.setStyle("-fx-font-weight: bold;");

        VBox suggestionRows = new VBox();
        suggestionRows.setSpacing(10d);

        // One row per RegexAiField value, in enum order. Each checkbox stays disabled until a
        // rendered suggestion marks its field valid, and any toggle recomputes whether Apply is
        // allowed.
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = new CheckBox("Use " + field.getDisplayName());
            applyCheckBox.setDisable(true);
            applyCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> updateApplyButtonState());

            TextArea valueArea = new TextArea();
            valueArea.setEditable(false);
            valueArea.setWrapText(true);
            valueArea.setPrefRowCount(1);
            valueArea.setMinHeight(COMPACT_TEXT_AREA_HEIGHT);
            valueArea.setPrefHeight(COMPACT_TEXT_AREA_HEIGHT);
            valueArea.setMaxHeight(COMPACT_TEXT_AREA_HEIGHT);

            Label sampleLabel = new Label();
            sampleLabel.setWrapText(true);
            sampleLabel.setStyle("-fx-text-fill: -fx-text-base-color;");

            Label errorLabel = new Label();
            errorLabel.setWrapText(true);
            errorLabel.getStyleClass().add("regex-ai-error-label");

            HBox topSection = new HBox(applyCheckBox);
            topSection.setSpacing(10d);
            topSection.setAlignment(Pos.CENTER_LEFT);

            HBox.setHgrow(sampleLabel, javafx.scene.layout.Priority.ALWAYS);
            // Only the three regex fields and the timezone field show their sample label beside
            // the checkbox. The labels for the other fields are created and stored but not placed
            // in a row, and updateRegexSamples blanks the two format labels.
            if (field == RegexAiField.EVENT_NAME_REGEX ||
                    field == RegexAiField.EVENT_DATE_REGEX ||
                    field == RegexAiField.EVENT_TIME_REGEX ||
                    field == RegexAiField.EVENT_TIMEZONE) {
                sampleLabel.setMaxWidth(Double.MAX_VALUE);
                topSection.getChildren().add(sampleLabel);
            }

            VBox row = new VBox(topSection, valueArea, errorLabel);
            row.setSpacing(4d);
            row.setMaxWidth(Double.MAX_VALUE);

            suggestionRows.getChildren().add(row);

            applyCheckBoxes.put(field, applyCheckBox);
            valueAreas.put(field, valueArea);
            errorLabels.put(field, errorLabel);
            sampleLabels.put(field, sampleLabel);
        }

        this.rawResponseArea.setEditable(false);
        this.rawResponseArea.setWrapText(true);
        this.rawResponseArea.setPrefRowCount(6);
        // Raw response controls stay hidden until renderSuggestion decides the raw text helps
        // explain a problem.
        this.rawResponseLabel.setVisible(false);
        this.rawResponseLabel.managedProperty().bind(this.rawResponseLabel.visibleProperty());
        this.rawResponseArea.setVisible(false);
        this.rawResponseArea.managedProperty().bind(this.rawResponseArea.visibleProperty());

        VBox leftContent = new VBox(
                createSection("Channel Selection",
                        scopeLabel,
                        providerLabel,
                        this.channelListView,
                        sampleActionsRow,
                        this.selectedChannelsPreview),
                createSection("AI Request",
                        requestRow,
                        modelSection));
        leftContent.setSpacing(12d);

        VBox rightContent = new VBox(createSection("Suggested Values",
                sampleChannelLabel,
                suggestionRows,
                this.rawResponseLabel,
                this.rawResponseArea));
        rightContent.setSpacing(12d);

        SplitPane content = new SplitPane(leftContent, rightContent);
        content.setOrientation(Orientation.HORIZONTAL);
        // The left side gets 65 percent of the width initially; both sides may shrink to zero
        // because their minimum widths are zero.
        content.setDividerPositions(0.65d);
        content.setPadding(new Insets(12));
        SplitPane.setResizableWithParent(leftContent, Boolean.TRUE);
        SplitPane.setResizableWithParent(rightContent, Boolean.TRUE);
        leftContent.setMinWidth(0d);
        rightContent.setMinWidth(0d);
        leftContent.setMaxWidth(Double.MAX_VALUE);
        rightContent.setMaxWidth(Double.MAX_VALUE);

        this.dialog.getDialogPane().setContent(content);

        // applyButton is assigned only here, after several listeners are registered, which is why
        // setRequestRunning and updateApplyButtonState check it for null. It starts disabled
        // because no suggestion exists yet.
        this.applyButton = (Button) this.dialog.getDialogPane().lookupButton(applyButtonType);
        this.applyButton.setDisable(true);

        // A result exists only for Apply with a current suggestion and at least one enabled,
        // checked field. Cancel, closing the window, or Apply with nothing usable yields null, so
        // showAndWait returns an empty Optional.
        this.dialog.setResultConverter(button -> {
            if (button != applyButtonType) {
                return null;
            }
            EnumSet<RegexAiField> selectedFields = getSelectedFields();
            if (this.currentSuggestion == null || selectedFields.isEmpty()) {
                return null;
            }
            return new RegexAiSelection(this.currentSuggestion, selectedFields);
        });

        // Bumping the generation makes any in-flight request ignore its result.
        this.dialog.setOnHidden(event -> {
            this.dialogClosed = true;
            this.requestGeneration++;
        });
        // Initial refresh: the model list is filled, the preview is built from the initial
        // selection, the sample label reads "(none selected)" or the first name, and both buttons
        // are set from that state.
        refreshModelOptions();
        updateSelectedChannelsPreview();
        updateRegexSamples(null);
        updateGenerateButtonState();
        updateApplyButtonState();
    }

    /**
     * Blocks until the dialog closes. The Optional is empty unless the result converter built a
     * RegexAiSelection.
     */
    public Optional<RegexAiSelection> showAndWait() {
        return this.dialog.showAndWait();
    }

    /**
     * Selects and scrolls to the first list item whose request name equals the initial channel's
     * request name, ignoring case, so "ESPN HD" matches "espn hd". A null channel, an empty name
     * or no match leaves nothing selected.
     */
    private void applyInitialSelection(Channel initialChannelSelection) {
        this.channelListView.getSelectionModel().clearSelection();
        if (initialChannelSelection == null) {
            return;
        }

        String initialChannelName = RegexAiChannelNameResolver.getRequestChannelName(initialChannelSelection);
        if (initialChannelName.isEmpty()) {
            return;
        }

        for (int index = 0; index < this.channelListView.getItems().size(); index++) {
            Channel channel = this.channelListView.getItems().get(index);
            if (channel != null && initialChannelName.equalsIgnoreCase(RegexAiChannelNameResolver.getRequestChannelName(channel))) {
                this.channelListView.getSelectionModel().select(index);
                this.channelListView.scrollTo(index);
                return;
            }
        }
    }

    /**
     * Wraps the children in a bordered, rounded box headed by a title label that carries the
     * "titulo" style class.
     */
    private VBox createSection(String title, javafx.scene.Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        VBox box = new VBox(titleLabel);
        box.getChildren().addAll(children);
        box.setSpacing(8d);
        box.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return box;
    }

    /**
     * The preview shows the merged request names, one per line. The count label and the Clear
     * Added button depend only on the added samples, not on the list selection.
     */
    private void updateSelectedChannelsPreview() {
        List<String> channelNames = getRequestChannelNames();
        this.selectedChannelsPreview.setText(String.join("\n", channelNames));
        this.addedSamplesLabel.setText("Added Samples: " + this.addedSampleChannelNames.size());
        this.clearAddedSamplesButton.setDisable(this.addedSampleChannelNames.isEmpty());
    }

    /**
     * Names follow the selection model's order. Null channels and empty resolved names are
     * skipped; duplicates are kept here and removed in getRequestChannelNames.
     */
    private List<String> getSelectedChannelNames() {
        List<String> channelNames = new ArrayList<>();
        for (Channel channel : this.channelListView.getSelectionModel().getSelectedItems()) {
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                channelNames.add(channelName);
            }
        }
        return channelNames;
    }

    /**
     * List selection names come first, then trimmed added samples. The LinkedHashSet drops exact
     * duplicates and keeps first positions, so selected ["A","B"] plus added [" B ","C"] gives
     * ["A","B","C"]. The dedup is case-sensitive, so "b" would stay separate. The first entry
     * becomes the sample channel for previews.
     */
    private List<String> getRequestChannelNames() {
        LinkedHashSet<String> channelNames = new LinkedHashSet<>(getSelectedChannelNames());
        for (String channelName : this.addedSampleChannelNames) {
            if (channelName == null) {
                continue;
            }
            String trimmedName = channelName.trim();
            if (!trimmedName.isEmpty()) {
                channelNames.add(trimmedName);
            }
        }
        return new ArrayList<>(channelNames);
    }

    /**
     * The order matters: provider and name checks return early with the old suggestion intact;
     * only a request that will actually run clears it, bumps the generation and shows the spinner,
     * which disables Generate and Apply until a handler hides it.
     */
    private void requestSuggestions() {
        RegexAiProviderConfig providerConfig = resolveRequestConfig();
        // The provider label is refreshed from the config this request will use.
        providerLabel.setText(buildProviderLabel(providerConfig));
        if (!providerConfig.isConfigured()) {
            String providerDisplayName = IPTVBoss.getRegexAiService().getProviderDisplayName(providerConfig.providerType());
            setStatus(providerDisplayName + " API key is not configured in Settings.", true);
            return;
        }

        List<String> channelNames = getRequestChannelNames();
        if (channelNames.isEmpty()) {
            setStatus("Select one or more channels or add samples first.", true);
            return;
        }

        clearSuggestion();
        // Captured by both handlers. For example, if request 3 is in flight and the dialog is
        // hidden, the counter becomes 4, and the handlers see 3 != 4 and return without touching
        // the UI.
        int activeRequest = ++this.requestGeneration;
        setRequestRunning(true);
        setStatus("Requesting " + IPTVBoss.getRegexAiService().getProviderDisplayName(providerConfig.providerType()) + " | " + providerConfig.model() + "...", false);

        Task<RegexAiSuggestion> requestTask = new Task<>() {
            @Override
            protected RegexAiSuggestion call() throws Exception {
                // channelNames and providerConfig are locals captured when Generate was clicked,
                // so selection or model changes during the call do not affect this request.
                return IPTVBoss.getRegexAiService().getRegexSuggestion(channelNames, providerConfig);
            }
        };

        // Results of stale requests or after the dialog closed are dropped.
        requestTask.setOnSucceeded(event -> {
            if (this.dialogClosed || activeRequest != this.requestGeneration) {
                return;
            }
            setRequestRunning(false);
            this.currentSuggestion = requestTask.getValue();
            renderSuggestion(this.currentSuggestion);
        });

        requestTask.setOnFailed(event -> {
            if (this.dialogClosed || activeRequest != this.requestGeneration) {
                return;
            }
            setRequestRunning(false);
            this.currentSuggestion = null;
            Throwable throwable = requestTask.getException();
            // The exception message is appended when one exists; otherwise the status ends with a
            // period.
            setStatus("AI request failed" + (throwable != null && throwable.getMessage() != null ? ": " + throwable.getMessage() : "."), true);
        });

        Thread requestThread = new Thread(requestTask, "RegexAiSuggestionDialog");
        // A daemon thread does not keep the JVM running if the application exits while the AI call
        // is still pending.
        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * For each field, shows the value and error text, enables the checkbox only when the field is
     * valid, and pre-checks it only when it also passes its sample or zone test. It then refreshes
     * the preview labels, sets a ready or error status, and decides whether to show the raw
     * response.
     */
    private void renderSuggestion(RegexAiSuggestion suggestion) {
        // Computed once, so every field in this pass is tested against the same first request
        // name.
        String sampleChannelName = getFirstSelectedChannelName();
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            TextArea valueArea = valueAreas.get(field);
            Label errorLabel = errorLabels.get(field);

            String value = suggestion.getValue(field);
            String error = suggestion.getFieldError(field);

            valueArea.setText(value == null ? "" : value);
            errorLabel.setText(error == null ? "" : error);

            boolean valid = suggestion.isFieldValid(field);
            applyCheckBox.setDisable(!valid);
            applyCheckBox.setSelected(valid && shouldSuggestionBeChecked(field, suggestion, sampleChannelName));
        }

        updateRegexSamples(suggestion);

        List<String> messages = suggestion.getMessages();
        if (suggestion.hasAnyValidField()) {
            String statusMessage = messages.isEmpty() ? "AI suggestions are ready." : "AI suggestions are ready. Review the highlighted issues before applying.";
            setStatus(statusMessage, false);
        } else {
            setStatus(messages.isEmpty() ? "AI did not return usable suggestions." : String.join(" ", messages), true);
        }

        // Raw text appears only when it is non-blank and either there are messages or no field is
        // usable. For example, valid fields with no messages keep it hidden, while zero valid
        // fields with a non-blank response show it.
        boolean showRawResponse = suggestion.getRawResponse() != null
                && !suggestion.getRawResponse().isBlank()
                && (!messages.isEmpty() || !suggestion.hasAnyValidField());
        this.rawResponseArea.setText(showRawResponse ? suggestion.getRawResponse() : "");
        this.rawResponseLabel.setVisible(showRawResponse);
        this.rawResponseArea.setVisible(showRawResponse);
        updateApplyButtonState();
    }

    /**
     * Resets every field row to unchecked, disabled and empty, and hides the raw response. Passing
     * null to updateRegexSamples still refreshes the sample channel label.
     */
    private void clearSuggestion() {
        this.currentSuggestion = null;
        for (RegexAiField field : RegexAiField.values()) {
            applyCheckBoxes.get(field).setSelected(false);
            applyCheckBoxes.get(field).setDisable(true);
            valueAreas.get(field).clear();
            errorLabels.get(field).setText("");
            sampleLabels.get(field).setText("");
        }
        this.rawResponseArea.clear();
        this.rawResponseLabel.setVisible(false);
        this.rawResponseArea.setVisible(false);
        updateRegexSamples(null);
        updateApplyButtonState();
    }

    /**
     * Spinner visibility is the running flag that updateGenerateButtonState and
     * updateApplyButtonState read, so it must be set before those states are recomputed.
     */
    private void setRequestRunning(boolean running) {
        this.progressIndicator.setVisible(running);
        updateGenerateButtonState();
        if (this.applyButton != null) {
            this.applyButton.setDisable(running || getSelectedFields().isEmpty());
        }
    }

    private void setStatus(String message, boolean error) {
        this.statusLabel.setText(message == null ? "" : message);
        // The error class is removed before it is added, so it appears at most once and a later
        // non-error status clears the error styling.
        this.statusLabel.getStyleClass().remove("regex-ai-error-label");
        if (error) {
            this.statusLabel.getStyleClass().add("regex-ai-error-label");
        }
    }

    /**
     * Apply is disabled while a request runs or when no enabled checkbox is checked.
     */
    private void updateApplyButtonState() {
        if (this.applyButton != null) {
            this.applyButton.setDisable(this.progressIndicator.isVisible() || getSelectedFields().isEmpty());
        }
    }

    /**
     * Generate needs at least one request name and no running request. A missing API key is not
     * checked here; requestSuggestions reports it on click.
     */
    private void updateGenerateButtonState() {
        this.generateButton.setDisable(this.progressIndicator.isVisible() || getRequestChannelNames().isEmpty());
    }

    /**
     * Disabled checkboxes are excluded even when selected, so a field without a valid suggestion
     * can never reach the result.
     */
    private EnumSet<RegexAiField> getSelectedFields() {
        EnumSet<RegexAiField> selectedFields = EnumSet.noneOf(RegexAiField.class);
        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox != null && !applyCheckBox.isDisable() && applyCheckBox.isSelected()) {
                selectedFields.add(field);
            }
        }
        return selectedFields;
    }

    /**
     * The sample is the first merged request name. Its three regex previews and the timezone
     * mapping are recomputed, the format labels are blanked, and then any enabled field that now
     * fails its test is unchecked.
     */
    private void updateRegexSamples(RegexAiSuggestion suggestion) {
        String sampleChannelName = getFirstSelectedChannelName();
        this.sampleChannelLabel.setText("Sample Channel: " + (sampleChannelName == null || sampleChannelName.isBlank() ? "(none selected)" : sampleChannelName));

        updateRegexSampleForField(RegexAiField.EVENT_NAME_REGEX, suggestion, sampleChannelName, "Title");
        updateRegexSampleForField(RegexAiField.EVENT_DATE_REGEX, suggestion, sampleChannelName, "Date");
        updateRegexSampleForField(RegexAiField.EVENT_TIME_REGEX, suggestion, sampleChannelName, "Time");
        updateTimezoneSample(suggestion);
        sampleLabels.get(RegexAiField.EVENT_DATE_FORMATS).setText("");
        sampleLabels.get(RegexAiField.EVENT_TIME_FORMATS).setText("");
        enforceUncheckedSuggestions(suggestion, sampleChannelName);
    }

    /**
     * Compiles the suggested regex, finds its first match in the sample name, and reports capture
     * group 1. For example, "^(.+?) \\d" on "Soccer 12:00" shows "Title sample: success ->
     * Soccer". A match in a pattern with no group counts as "no match"; a group that did not take
     * part or captured blanks shows "(blank)".
     */
    private void updateRegexSampleForField(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName, String labelPrefix) {
        Label sampleLabel = sampleLabels.get(field);
        if (sampleLabel == null) {
            return;
        }

        if (suggestion == null) {
            sampleLabel.setText("");
            return;
        }

        String regex = suggestion.getValue(field);
        if (regex == null || regex.isBlank()) {
            sampleLabel.setText("");
            return;
        }

        if (sampleChannelName == null || sampleChannelName.isBlank()) {
            sampleLabel.setText(labelPrefix + " sample: no selected channel");
            return;
        }

        try {
            Matcher matcher = Pattern.compile(regex).matcher(sampleChannelName);
            if (matcher.find() && matcher.groupCount() >= 1) {
                String match = matcher.group(1);
                sampleLabel.setText(labelPrefix + " sample: success -> " + ((match == null || match.isBlank()) ? "(blank)" : match));
            } else {
                sampleLabel.setText(labelPrefix + " sample: no match");
            }
        } catch (PatternSyntaxException e) {
            sampleLabel.setText(labelPrefix + " sample: invalid regex");
        } catch (RuntimeException e) {
            sampleLabel.setText(labelPrefix + " sample: preview failed");
        }
    }

    /**
     * List selection names come before added samples, so the first selected channel wins when one
     * exists. Returns null when there are no names at all.
     */
    private String getFirstSelectedChannelName() {
        List<String> channelNames = getRequestChannelNames();
        if (channelNames.isEmpty()) {
            return null;
        }
        return channelNames.get(0);
    }

    /**
     * The picker is owned by this dialog's window when the pane already has a scene, and it opens
     * on the dialog's initial layout and group. Names come back only when the picker returns a
     * value.
     */
    private void openSamplePicker() {
        Window ownerWindow = this.dialog.getDialogPane().getScene() == null
                ? null
                : this.dialog.getDialogPane().getScene().getWindow();
        RegexAiSamplePickerDialog samplePickerDialog = new RegexAiSamplePickerDialog(ownerWindow, this.initialLayout, this.initialGroup);
        samplePickerDialog.showAndWait()
                .ifPresent(this::addSampleChannelNames);
    }

    /**
     * Incoming names are trimmed and checked against the existing added names and each other.
     * Existing ["A"] plus [" A","B",null,""] adds only "B". The UI is refreshed only when
     * something new was added.
     */
    private void addSampleChannelNames(List<String> channelNames) {
        if (channelNames == null || channelNames.isEmpty()) {
            return;
        }

        LinkedHashSet<String> existingNames = new LinkedHashSet<>(this.addedSampleChannelNames);
        boolean changed = false;
        for (String channelName : channelNames) {
            if (channelName == null) {
                continue;
            }
            String trimmedName = channelName.trim();
            // existingNames.add returns false for a name already present, which also catches
            // repeats inside the incoming list itself.
            if (trimmedName.isEmpty() || !existingNames.add(trimmedName)) {
                continue;
            }
            this.addedSampleChannelNames.add(trimmedName);
            changed = true;
        }

        if (changed) {
            updateSelectedChannelsPreview();
            updateRegexSamples(this.currentSuggestion);
            updateGenerateButtonState();
            updateApplyButtonState();
        }
    }

    /**
     * The early return skips the refresh work when there is nothing to clear.
     */
    private void clearAddedSamples() {
        if (this.addedSampleChannelNames.isEmpty()) {
            return;
        }
        this.addedSampleChannelNames.clear();
        updateSelectedChannelsPreview();
        updateRegexSamples(this.currentSuggestion);
        updateGenerateButtonState();
        updateApplyButtonState();
    }

    /**
     * Shows the ZoneId the mapper returns for the suggested timezone text, or "no known ZoneId"
     * when it returns null or blank. The label is blanked when there is no suggestion or no value.
     */
    private void updateTimezoneSample(RegexAiSuggestion suggestion) {
        Label timezoneSampleLabel = sampleLabels.get(RegexAiField.EVENT_TIMEZONE);
        if (timezoneSampleLabel == null) {
            return;
        }

        if (suggestion == null) {
            timezoneSampleLabel.setText("");
            return;
        }

        String timezoneValue = suggestion.getValue(RegexAiField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            timezoneSampleLabel.setText("");
            return;
        }

        String mappedZoneId = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedZoneId == null || mappedZoneId.isBlank()) {
            timezoneSampleLabel.setText("Maps to: no known ZoneId");
        } else {
            timezoneSampleLabel.setText("Maps to: " + mappedZoneId);
        }
    }

    /**
     * Only unchecks enabled boxes whose field now fails; it never checks one. Fields that still
     * pass keep whatever the user chose, and a field unchecked because of one sample is not
     * rechecked when another sample passes.
     */
    private void enforceUncheckedSuggestions(RegexAiSuggestion suggestion, String sampleChannelName) {
        if (suggestion == null) {
            return;
        }

        for (RegexAiField field : RegexAiField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox == null || applyCheckBox.isDisable()) {
                continue;
            }

            if (!shouldSuggestionBeChecked(field, suggestion, sampleChannelName)) {
                applyCheckBox.setSelected(false);
            }
        }
    }

    /**
     * An invalid field is never checked. The three regex fields must match the sample with a
     * group, the timezone must map to a zone id, and every other field is checked whenever it is
     * valid.
     */
    private boolean shouldSuggestionBeChecked(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName) {
        if (suggestion == null || !suggestion.isFieldValid(field)) {
            return false;
        }

        return switch (field) {
            case EVENT_NAME_REGEX, EVENT_DATE_REGEX, EVENT_TIME_REGEX -> isRegexSampleSuccessful(field, suggestion, sampleChannelName);
            case EVENT_TIMEZONE -> isTimezoneSuggestionUsable(suggestion);
            default -> true;
        };
    }

    /**
     * Applies the same test as the preview but as a boolean. Any runtime exception, including a
     * syntax error, counts as failure. groupCount only proves the pattern has a group, so a match
     * whose group captured nothing still passes.
     */
    private boolean isRegexSampleSuccessful(RegexAiField field, RegexAiSuggestion suggestion, String sampleChannelName) {
        if (sampleChannelName == null || sampleChannelName.isBlank()) {
            return false;
        }

        String regex = suggestion.getValue(field);
        if (regex == null || regex.isBlank()) {
            return false;
        }

        try {
            Matcher matcher = Pattern.compile(regex).matcher(sampleChannelName);
            return matcher.find() && matcher.groupCount() >= 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private boolean isTimezoneSuggestionUsable(RegexAiSuggestion suggestion) {
        String timezoneValue = suggestion.getValue(RegexAiField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            return false;
        }

        String mappedZoneId = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        return mappedZoneId != null && !mappedZoneId.isBlank();
    }

    private String buildProviderLabel() {
        return buildProviderLabel(IPTVBoss.getRegexAiService().getActiveConfig());
    }

    /**
     * A null config yields "(unknown)". The label names only the provider; the model is shown in
     * the status text when a request starts.
     */
    private String buildProviderLabel(RegexAiProviderConfig config) {
        if (config == null) {
            return "Provider: (unknown)";
        }
        String providerName = IPTVBoss.getRegexAiService().getProviderDisplayName(config.providerType());
        return "Provider: " + providerName;
    }

    /**
     * Uses the combo box's model id, falling back to the base model when that id is blank.
     * Provider type and API key always come from the base config.
     */
    private RegexAiProviderConfig resolveRequestConfig() {
        String selectedModel = RegexAiModelUiSupport.getSelectedModelId(this.modelComboBox);
        if (selectedModel.isBlank()) {
            selectedModel = this.baseProviderConfig.model();
        }
        return new RegexAiProviderConfig(this.baseProviderConfig.providerType(), this.baseProviderConfig.apiKey(), selectedModel);
    }

    /**
     * First fills the combo box synchronously with the provider's default options, keeping the
     * current or base model selected. It then fetches the live catalogue on a daemon thread. On
     * success the options are replaced while keeping the selection; on failure the defaults stay.
     * Suppression brackets both repopulations so the listener does not clear the suggestion.
     */
    private void refreshModelOptions() {
        String selectedModel = RegexAiModelUiSupport.getSelectedModelId(this.modelComboBox);
        if (selectedModel.isBlank()) {
            selectedModel = this.baseProviderConfig.model();
        }
        // Effectively final copy so the success handler can fall back to the model selected when
        // the refresh started.
        String fallbackSelectedModel = selectedModel;

        this.modelProgressIndicator.setVisible(true);
        this.modelStatusLabel.setText("Loading models...");
        this.suppressModelSelectionChanges = true;
        RegexAiModelUiSupport.setModelOptions(this.modelComboBox,
                IPTVBoss.getRegexAiService().getDefaultModelOptions(this.baseProviderConfig.providerType()),
                fallbackSelectedModel);
        this.suppressModelSelectionChanges = false;

        Task<List<RegexAiModelOption>> modelTask = new Task<>() {
            @Override
            protected List<RegexAiModelOption> call() throws Exception {
                return IPTVBoss.getRegexAiService().getModelOptions(baseProviderConfig);
            }
        };

        modelTask.setOnSucceeded(event -> {
            if (this.dialogClosed) {
                return;
            }
            this.modelProgressIndicator.setVisible(false);
            this.suppressModelSelectionChanges = true;
            // Selection is read when the fetch completes, so a model the user picked while the
            // catalogue was loading is kept if the new list allows it.
            String currentSelectedModel = RegexAiModelUiSupport.getSelectedModelId(this.modelComboBox);
            if (currentSelectedModel.isBlank()) {
                currentSelectedModel = fallbackSelectedModel;
            }
            RegexAiModelUiSupport.setModelOptions(this.modelComboBox, modelTask.getValue(), currentSelectedModel);
            this.suppressModelSelectionChanges = false;
            // Counts whatever the combo box holds after repopulation, not the raw size of the
            // fetched list.
            this.modelStatusLabel.setText("Loaded " + this.modelComboBox.getItems().size() + " models.");
        });

        modelTask.setOnFailed(event -> {
            if (this.dialogClosed) {
                return;
            }
            this.modelProgressIndicator.setVisible(false);
            this.modelStatusLabel.setText("Using default models. Catalog refresh failed.");
        });

        Thread modelThread = new Thread(modelTask, "RegexAiSuggestionDialog-ModelRefresh");
        modelThread.setDaemon(true);
        modelThread.start();
    }

    /**
     * Null or blank scope names display as "(not selected)".
     */
    private String safeName(String value) {
        return value == null || value.isBlank() ? "(not selected)" : value;
    }

}

/*
 * A JavaFX dialog where the user picks provider channels, sends their names to the Gemini service
 * on a background thread, and reviews the parsed suggestion for each regex, format and timezone
 * field before choosing which to apply. Any change to the channel selection refreshes the name
 * preview, re-tests the suggested regexes and timezone against the first selected channel, and
 * updates both buttons. A request clears the old suggestion, runs a Task, and on success parses
 * and renders the response into per-field rows. Shared state is the current suggestion, a request
 * generation counter and a closed flag, so late results are dropped. Apply yields the suggestion
 * plus every field whose checkbox is enabled and checked.
 */
package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.services.Gemini.GeminiRegexField;
import io.github.mivivia.iptvboss.services.Gemini.GeminiRegexSuggestion;
import io.github.mivivia.iptvboss.services.Gemini.GeminiRegexSuggestionParser;
import io.github.mivivia.iptvboss.services.Gemini.GeminiTimezoneMapper;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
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
import javafx.scene.control.TextArea;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Wraps a Dialog rather than extending it; callers construct it and then call showAndWait, which
 * yields an empty Optional unless Apply produced a selection.
 */
public class GeminiRegexSuggestionDialog {

    /**
     * Used as minimum, preferred and maximum height, so each value area stays one line tall
     * however long the suggested text is.
     */
    private static final double COMPACT_TEXT_AREA_HEIGHT = 30.0;

    private final Dialog<GeminiRegexSelection> dialog;
    private final ListView<Channel> channelListView;
    private final TextArea selectedChannelsPreview;
    private final Label statusLabel;
    private final ProgressIndicator progressIndicator;
    private final Label rawResponseLabel;
    private final TextArea rawResponseArea;
    private final Button generateButton;
    private final Label sampleChannelLabel;

    /**
     * The four maps are filled together in the constructor loop, one entry per GeminiRegexField
     * value, so lookups by any field find a widget.
     */
    private final EnumMap<GeminiRegexField, CheckBox> applyCheckBoxes = new EnumMap<>(GeminiRegexField.class);
    private final EnumMap<GeminiRegexField, TextArea> valueAreas = new EnumMap<>(GeminiRegexField.class);
    private final EnumMap<GeminiRegexField, Label> errorLabels = new EnumMap<>(GeminiRegexField.class);
    private final EnumMap<GeminiRegexField, Label> sampleLabels = new EnumMap<>(GeminiRegexField.class);

    private final Button applyButton;
    /**
     * Holds the latest parsed response. It is null before any success, after clearSuggestion and
     * after a failed request, and then the result converter returns null.
     */
    private GeminiRegexSuggestion currentSuggestion;
    /**
     * Set once when the dialog is hidden and never reset, so task handlers that finish later do
     * nothing.
     */
    private boolean dialogClosed;
    /**
     * Incremented for each request and on hide; a task keeps the value it started with and acts
     * only if it still matches. Example: clicking Generate twice starts tasks holding 1 and 2, so
     * when task 1 finishes the counter is 2 and its result is dropped.
     */
    private int requestGeneration;

    /**
     * Builds the whole UI. The channel list is loaded into the ListView items, and the initial
     * channel is matched by request name, ignoring case.
     */
    public GeminiRegexSuggestionDialog(Window owner, String layoutName, String groupName, List<Channel> channels, Channel initialChannelSelection) {
        dialog = new Dialog<>();
        IPTVBoss.initDialogOwner(dialog, owner);
        // Modality is set only when initDialogOwner actually gave the dialog an owner window.
        if (dialog.getOwner() != null) {
            dialog.initModality(Modality.WINDOW_MODAL);
        }
        dialog.setTitle("Gemini Regex Suggestions");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // An event filter sees every input event in the pane before its children and does not
        // consume it; each one restarts the shared IPTVBoss transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });

        ButtonType applyButtonType = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(applyButtonType, ButtonType.CANCEL);

        Label scopeLabel = new Label("Scope: " + safeName(layoutName) + " / " + safeName(groupName));
        scopeLabel.setWrapText(true);

        channelListView = new ListView<>();
        channelListView.getItems().setAll(channels);
        channelListView.getStyleClass().add("regex-ai-channel-list");
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Empty cells get their text cleared, because ListView reuses cell objects and would
        // otherwise show a stale channel label.
        channelListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Channel item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : RegexAiChannelNameResolver.getChannelLabel(item));
            }
        });
        channelListView.setPrefHeight(220.0);
        // The initial selection is applied before the listener is added, since the listener
        // touches the preview area and buttons that are not built yet; the calls at the end of the
        // constructor do the first refresh instead.
        applyInitialSelection(initialChannelSelection);
        // Any selection change refreshes the preview and re-tests the current suggestion against
        // the new first channel, which may uncheck boxes, then re-evaluates both buttons.
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Channel>) change -> {
            updateSelectedChannelsPreview();
            updateRegexSamples(currentSuggestion);
            updateGenerateButtonState();
            updateApplyButtonState();
        });

        selectedChannelsPreview = new TextArea();
        selectedChannelsPreview.setEditable(false);
        selectedChannelsPreview.setWrapText(true);
        selectedChannelsPreview.setPrefRowCount(3);
        selectedChannelsPreview.setPromptText("Selected provider channel names will appear here.");

        generateButton = new Button("Generate");
        generateButton.setOnAction(event -> requestSuggestions());

        progressIndicator = new ProgressIndicator();
        progressIndicator.setVisible(false);
        // Binding managed to visible makes the hidden indicator take no room in the request row.
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        progressIndicator.setMaxSize(20.0, 20.0);

        statusLabel = new Label("Select channels and click Generate.");
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(statusLabel, javafx.scene.layout.Priority.ALWAYS);

        HBox requestRow = new HBox(generateButton, progressIndicator, statusLabel);
        requestRow.setSpacing(10.0);
        requestRow.setAlignment(Pos.CENTER_LEFT);

        sampleChannelLabel = new Label("Sample Channel: ");
        sampleChannelLabel.setWrapText(true);
        sampleChannelLabel.setMaxWidth(Double.MAX_VALUE);
        sampleChannelLabel.setStyle("-fx-font-weight: bold;");

        VBox suggestionRows = new VBox();
        suggestionRows.setSpacing(10.0);

        // One row per field in enum order. Each checkbox starts disabled and only a valid
        // suggestion enables it; ticking or unticking it re-evaluates the Apply button.
        for (GeminiRegexField field : GeminiRegexField.values()) {
            CheckBox applyCheckBox = new CheckBox("Use " + field.getDisplayName());
            applyCheckBox.setDisable(true);
            applyCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> updateApplyButtonState());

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
            topSection.setSpacing(10.0);
            topSection.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(sampleLabel, Priority.ALWAYS);

            // Only these four fields show a sample label; the labels for the format fields are
            // kept in the map but never placed, and updateRegexSamples always blanks them.
            if (field == GeminiRegexField.EVENT_NAME_REGEX || field == GeminiRegexField.EVENT_DATE_REGEX
                    || field == GeminiRegexField.EVENT_TIME_REGEX
                    || field == GeminiRegexField.EVENT_TIMEZONE) {
                sampleLabel.setMaxWidth(Double.MAX_VALUE);
                topSection.getChildren().add(sampleLabel);
            }

            VBox row = new VBox(topSection, valueArea, errorLabel);
            row.setSpacing(4.0);
            row.setMaxWidth(Double.MAX_VALUE);

            suggestionRows.getChildren().add(row);
            applyCheckBoxes.put(field, applyCheckBox);
            valueAreas.put(field, valueArea);
            errorLabels.put(field, errorLabel);
            sampleLabels.put(field, sampleLabel);
        }

        rawResponseArea = new TextArea();
        rawResponseArea.setEditable(false);
        rawResponseArea.setWrapText(true);
        rawResponseArea.setPrefRowCount(6);

        rawResponseLabel = new Label("Raw Response");
        rawResponseLabel.setVisible(false);
        // The raw response label and area take no space until renderSuggestion decides to show
        // them.
        rawResponseLabel.managedProperty().bind(rawResponseLabel.visibleProperty());
        rawResponseArea.setVisible(false);
        rawResponseArea.managedProperty().bind(rawResponseArea.visibleProperty());

        VBox leftContent = new VBox(
                createSection("Channel Selection", scopeLabel, channelListView, selectedChannelsPreview),
                createSection("Gemini Request", requestRow)
        );
        leftContent.setSpacing(12.0);

        VBox rightContent = new VBox(
                createSection("Suggested Values", sampleChannelLabel, suggestionRows, rawResponseLabel, rawResponseArea)
        );
        rightContent.setSpacing(12.0);

        HBox content = new HBox(leftContent, rightContent);
        content.setSpacing(12.0);
        content.setPadding(new Insets(12.0));
        HBox.setHgrow(leftContent, Priority.ALWAYS);
        HBox.setHgrow(rightContent, Priority.ALWAYS);
        leftContent.setMaxWidth(Double.MAX_VALUE);
        rightContent.setMaxWidth(Double.MAX_VALUE);
        dialog.getDialogPane().setContent(content);

        // lookupButton returns the Button node created for the Apply type; it stays disabled until
        // at least one field is enabled and checked.
        applyButton = (Button) dialog.getDialogPane().lookupButton(applyButtonType);
        applyButton.setDisable(true);

        // Cancel, closing the window, or Apply with no suggestion or no enabled and checked field
        // all return null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton != applyButtonType) {
                return null;
            }
            EnumSet<GeminiRegexField> selectedFields = getSelectedFields();
            if (currentSuggestion == null || selectedFields.isEmpty()) {
                return null;
            }
            return new GeminiRegexSelection(currentSuggestion, selectedFields);
        });

        // Bumping the generation makes any still-running request discard its result.
        dialog.setOnHidden(event -> {
            // Hidden covers both Apply and Cancel, so after either one no running request can
            // change the widgets.
            dialogClosed = true;
            requestGeneration++;
        });

        // Brings the preview, samples and buttons in line with the initial selection, since the
        // listener was not attached yet when it was made.
        updateSelectedChannelsPreview();
        updateRegexSamples(null);
        updateGenerateButtonState();
        updateApplyButtonState();
    }

    public Optional<GeminiRegexSelection> showAndWait() {
        return dialog.showAndWait();
    }

    /**
     * Clears any selection, then selects and scrolls to the first item whose request name equals
     * the initial one ignoring case; with duplicate names only the first is chosen. A null channel
     * or an empty name leaves nothing selected.
     */
    private void applyInitialSelection(Channel initialChannelSelection) {
        channelListView.getSelectionModel().clearSelection();
        if (initialChannelSelection == null) {
            return;
        }

        String initialChannelName = RegexAiChannelNameResolver.getRequestChannelName(initialChannelSelection);
        if (initialChannelName.isEmpty()) {
            return;
        }

        for (int index = 0; index < channelListView.getItems().size(); index++) {
            Channel channel = channelListView.getItems().get(index);
            if (channel == null) {
                continue;
            }
            if (initialChannelName.equalsIgnoreCase(RegexAiChannelNameResolver.getRequestChannelName(channel))) {
                channelListView.getSelectionModel().select(index);
                channelListView.scrollTo(index);
                return;
            }
        }
    }

    /**
     * Builds a titled box with the titulo style class and a rounded border, then appends the given
     * nodes in order below the title.
     */
    private VBox createSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        VBox box = new VBox(titleLabel);
        box.getChildren().addAll(children);
        box.setSpacing(8.0);
        box.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        return box;
    }

    /**
     * Uses the same ", " separator that requestSuggestions puts into the request, so the preview
     * shows exactly what will be sent.
     */
    private void updateSelectedChannelsPreview() {
        List<String> channelNames = getSelectedChannelNames();
        selectedChannelsPreview.setText(String.join(", ", channelNames));
    }

    /**
     * Skips null items and channels whose request name is empty, keeping the order of the
     * selection model's selected items.
     */
    private List<String> getSelectedChannelNames() {
        List<String> channelNames = new ArrayList<>();
        for (Channel channel : channelListView.getSelectionModel().getSelectedItems()) {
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
     * Checks the API key first, then the selection, reporting either problem as an error status
     * without starting anything. Otherwise it resets the suggestion, takes a new generation number
     * and starts the Task; the Task's success and failure handlers run on the JavaFX thread.
     */
    private void requestSuggestions() {
        if (IPTVBoss.getConfig() == null || IPTVBoss.getConfig().getGeminiApiKey().isBlank()) {
            setStatus("Gemini API key is not configured in Settings.", true);
            return;
        }

        List<String> channelNames = getSelectedChannelNames();
        if (channelNames.isEmpty()) {
            setStatus("Select one or more channels first.", true);
            return;
        }

        // Clearing before the request starts means Apply can never return an old suggestion while
        // a new one is pending.
        clearSuggestion();
        // Captured in a final local so each handler compares against the generation it was started
        // with.
        final int activeRequest = ++requestGeneration;
        setRequestRunning(true);
        setStatus("Requesting Gemini...", false);

        Task<String> requestTask = new Task<>() {
            @Override
            protected String call() {
                // Runs off the JavaFX thread and works only on the name list captured beforehand,
                // so changing the selection during the request does not change what is sent.
                return IPTVBoss.getGeminiService().getEventRegex(String.join(", ", channelNames));
            }
        };

        // Results of stale requests (superseded or dialog closed) are ignored.
        requestTask.setOnSucceeded(event -> {
            if (dialogClosed || activeRequest != requestGeneration) {
                return;
            }
            // Hides the indicator and re-evaluates the buttons first; renderSuggestion updates the
            // Apply button again once the checkboxes are set.
            setRequestRunning(false);
            String response = requestTask.getValue();
            // Stored before rendering so later selection changes and the result converter work on
            // this parsed response.
            currentSuggestion = GeminiRegexSuggestionParser.parse(response);
            renderSuggestion(currentSuggestion);
        });

        requestTask.setOnFailed(event -> {
            if (dialogClosed || activeRequest != requestGeneration) {
                return;
            }
            setRequestRunning(false);
            currentSuggestion = null;
            Throwable throwable = requestTask.getException();
            // Builds "Gemini request failed: " plus the exception message, or ends with a period
            // when there is no exception or no message.
            setStatus("Gemini request failed" + (throwable == null || throwable.getMessage() == null ? "." : ": " + throwable.getMessage()), true);
        });

        Thread requestThread = new Thread(requestTask, "GeminiRegexSuggestionDialog");
        // A daemon thread does not keep the JVM running if the application exits while a request
        // is still in flight.
        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * For every field it fills the value and error text, enables the checkbox only when the field
     * is valid, and pre-checks it only when the field also passes its sample test against the
     * first selected channel. It then refreshes the samples, the status line and the raw response
     * area.
     */
    private void renderSuggestion(GeminiRegexSuggestion suggestion) {
        String sampleChannelName = getFirstSelectedChannelName();

        for (GeminiRegexField field : GeminiRegexField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            TextArea valueArea = valueAreas.get(field);
            Label errorLabel = errorLabels.get(field);
            String value = suggestion.getValue(field);
            String error = suggestion.getFieldError(field);
            valueArea.setText(value == null ? "" : value);
            errorLabel.setText(error == null ? "" : error);
            // A disabled checkbox is left out of getSelectedFields even if it is ticked, so
            // invalid fields can never be applied.
            boolean valid = suggestion.isFieldValid(field);
            applyCheckBox.setDisable(!valid);
            applyCheckBox.setSelected(valid && shouldSuggestionBeChecked(field, suggestion, sampleChannelName));
        }

        updateRegexSamples(suggestion);

        List<String> messages = suggestion.getMessages();
        // Any valid field gives a normal status, with parser messages only changing the wording;
        // if no field is valid the status is an error built from the messages joined with spaces,
        // or a default text.
        if (suggestion.hasAnyValidField()) {
            String statusMessage = messages.isEmpty() ? "Gemini suggestions are ready." : "Gemini suggestions are ready. Review the highlighted issues before applying.";
            setStatus(statusMessage, false);
        } else {
            setStatus(messages.isEmpty() ? "Gemini did not return usable suggestions." : String.join(" ", messages), true);
        }

        // The raw text is shown only when it is non-blank and something went wrong. For example, a
        // response with no parser messages and at least one valid field hides it, while one with
        // no valid field shows it.
        boolean showRawResponse = suggestion.getRawResponse() != null
                && !suggestion.getRawResponse().isBlank()
                && (!messages.isEmpty() || !suggestion.hasAnyValidField());
        rawResponseArea.setText(showRawResponse ? suggestion.getRawResponse() : "");
        rawResponseLabel.setVisible(showRawResponse);
        rawResponseArea.setVisible(showRawResponse);

        updateApplyButtonState();
    }

    /**
     * Each checkbox is unticked before it is disabled, and the samples and Apply button are
     * refreshed against a null suggestion.
     */
    private void clearSuggestion() {
        currentSuggestion = null;
        for (GeminiRegexField field : GeminiRegexField.values()) {
            applyCheckBoxes.get(field).setSelected(false);
            applyCheckBoxes.get(field).setDisable(true);
            valueAreas.get(field).clear();
            errorLabels.get(field).setText("");
            sampleLabels.get(field).setText("");
        }
        rawResponseArea.clear();
        rawResponseLabel.setVisible(false);
        rawResponseArea.setVisible(false);
        updateRegexSamples(null);
        updateApplyButtonState();
    }

    /**
     * Progress indicator visibility doubles as the running flag read by both button updaters, so
     * it is set before they run.
     */
    private void setRequestRunning(boolean running) {
        progressIndicator.setVisible(running);
        updateGenerateButtonState();
        if (applyButton != null) {
            applyButton.setDisable(running || getSelectedFields().isEmpty());
        }
    }

    /**
     * The error style class is removed and re-added only for errors, so it is never present twice
     * and plain messages lose the error styling.
     */
    private void setStatus(String message, boolean error) {
        statusLabel.setText(message == null ? "" : message);
        statusLabel.getStyleClass().remove("regex-ai-error-label");
        if (error) {
            statusLabel.getStyleClass().add("regex-ai-error-label");
        }
    }

    /**
     * Apply is enabled only when no request is running and at least one field is enabled and
     * checked.
     */
    private void updateApplyButtonState() {
        if (applyButton != null) {
            applyButton.setDisable(progressIndicator.isVisible() || getSelectedFields().isEmpty());
        }
    }

    /**
     * Generate is disabled while a request runs or when nothing is selected.
     */
    private void updateGenerateButtonState() {
        generateButton.setDisable(progressIndicator.isVisible() || channelListView.getSelectionModel().getSelectedItems().isEmpty());
    }

    /**
     * Holds the applied suggestion together with the fields whose checkboxes were enabled and
     * checked when Apply was pressed.
     */
    public record GeminiRegexSelection(GeminiRegexSuggestion suggestion, EnumSet<GeminiRegexField> selectedFields) {
    }

    /**
     * Counts a field only when its checkbox is enabled and ticked; an empty set disables Apply and
     * makes the result converter return null.
     */
    private EnumSet<GeminiRegexField> getSelectedFields() {
        EnumSet<GeminiRegexField> selectedFields = EnumSet.noneOf(GeminiRegexField.class);
        for (GeminiRegexField field : GeminiRegexField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox != null && !applyCheckBox.isDisable() && applyCheckBox.isSelected()) {
                selectedFields.add(field);
            }
        }
        return selectedFields;
    }

    /**
     * Shows the first selected channel name, tests the three regex fields against it, maps the
     * timezone, and blanks the format labels. It then unchecks fields that no longer pass; with a
     * null suggestion every label is blanked and nothing is unchecked.
     */
    private void updateRegexSamples(GeminiRegexSuggestion suggestion) {
        String sampleChannelName = getFirstSelectedChannelName();
        sampleChannelLabel.setText("Sample Channel: " + (sampleChannelName == null || sampleChannelName.isBlank() ? "(none selected)" : sampleChannelName));
        updateRegexSampleForField(GeminiRegexField.EVENT_NAME_REGEX, suggestion, sampleChannelName, "Title");
        updateRegexSampleForField(GeminiRegexField.EVENT_DATE_REGEX, suggestion, sampleChannelName, "Date");
        updateRegexSampleForField(GeminiRegexField.EVENT_TIME_REGEX, suggestion, sampleChannelName, "Time");
        updateTimezoneSample(suggestion);
        sampleLabels.get(GeminiRegexField.EVENT_DATE_FORMATS).setText("");
        sampleLabels.get(GeminiRegexField.EVENT_TIME_FORMATS).setText("");
        enforceUncheckedSuggestions(suggestion, sampleChannelName);
    }

    /**
     * Leaves the label empty when there is no suggestion or the regex is blank. Otherwise it
     * reports no selected channel, no match, or success with capture group 1; for example, the
     * regex ^(.*?): applied to "News: Final" gives "Title sample: success -> News".
     */
    private void updateRegexSampleForField(GeminiRegexField field, GeminiRegexSuggestion suggestion, String sampleChannelName, String labelPrefix) {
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
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(sampleChannelName);
            // groupCount counts capture groups in the pattern, not in the match, so a regex with
            // no group reads as no match even when find succeeds.
            if (!matcher.find() || matcher.groupCount() < 1) {
                sampleLabel.setText(labelPrefix + " sample: no match");
                return;
            }

            String match = matcher.group(1);
            // Group 1 can be null when it did not take part in the match, and it is shown as
            // (blank) just like whitespace.
            sampleLabel.setText(labelPrefix + " sample: success -> " + (match == null || match.isBlank() ? "(blank)" : match));
        } catch (PatternSyntaxException e) {
            sampleLabel.setText(labelPrefix + " sample: invalid regex");
        } catch (RuntimeException e) {
            sampleLabel.setText(labelPrefix + " sample: preview failed");
        }
    }

    /**
     * Returns the request name of the first entry in the selection model's selected items, or null
     * when nothing is selected or that entry is null.
     */
    private String getFirstSelectedChannelName() {
        List<Channel> selectedChannels = channelListView.getSelectionModel().getSelectedItems();
        if (selectedChannels == null || selectedChannels.isEmpty()) {
            return null;
        }
        Channel firstChannel = selectedChannels.getFirst();
        return firstChannel == null ? null : RegexAiChannelNameResolver.getRequestChannelName(firstChannel);
    }

    /**
     * Shows the ZoneId the suggested timezone text maps to, or says there is none when the mapper
     * returns null or blank.
     */
    private void updateTimezoneSample(GeminiRegexSuggestion suggestion) {
        Label timezoneSampleLabel = sampleLabels.get(GeminiRegexField.EVENT_TIMEZONE);
        if (timezoneSampleLabel == null) {
            return;
        }
        if (suggestion == null) {
            timezoneSampleLabel.setText("");
            return;
        }

        String timezoneValue = suggestion.getValue(GeminiRegexField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            timezoneSampleLabel.setText("");
            return;
        }

        String mappedZoneId = GeminiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedZoneId == null || mappedZoneId.isBlank()) {
            timezoneSampleLabel.setText("Maps to: no known ZoneId");
        } else {
            timezoneSampleLabel.setText("Maps to: " + mappedZoneId);
        }
    }

    /**
     * Only ever unticks: when a new first channel makes a field fail its sample test, its box is
     * cleared, but a field that starts passing is not ticked again automatically. Disabled boxes
     * are skipped.
     */
    private void enforceUncheckedSuggestions(GeminiRegexSuggestion suggestion, String sampleChannelName) {
        if (suggestion == null) {
            return;
        }
        for (GeminiRegexField field : GeminiRegexField.values()) {
            CheckBox applyCheckBox = applyCheckBoxes.get(field);
            if (applyCheckBox != null && !applyCheckBox.isDisable()
                    && !shouldSuggestionBeChecked(field, suggestion, sampleChannelName)) {
                applyCheckBox.setSelected(false);
            }
        }
    }

    /**
     * Invalid fields are never pre-checked. The three regex fields must pass the sample match, the
     * timezone must map to a ZoneId, and every other field, such as the format lists, is checked
     * whenever it is valid.
     */
    private boolean shouldSuggestionBeChecked(GeminiRegexField field, GeminiRegexSuggestion suggestion, String sampleChannelName) {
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
     * Uses the same find-plus-one-group test as the sample label, so a box is pre-checked exactly
     * when its label says success, including a blank capture. Any runtime exception, including bad
     * syntax, counts as failure.
     */
    private boolean isRegexSampleSuccessful(GeminiRegexField field, GeminiRegexSuggestion suggestion, String sampleChannelName) {
        if (sampleChannelName == null || sampleChannelName.isBlank()) {
            return false;
        }

        String regex = suggestion.getValue(field);
        if (regex == null || regex.isBlank()) {
            return false;
        }

        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(sampleChannelName);
            return matcher.find() && matcher.groupCount() >= 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Uses the same mapping check as updateTimezoneSample, so the timezone box is pre-checked only
     * when its label shows a ZoneId.
     */
    private boolean isTimezoneSuggestionUsable(GeminiRegexSuggestion suggestion) {
        String timezoneValue = suggestion.getValue(GeminiRegexField.EVENT_TIMEZONE);
        if (timezoneValue == null || timezoneValue.isBlank()) {
            return false;
        }

        String mappedZoneId = GeminiTimezoneMapper.mapToZoneId(timezoneValue);
        return mappedZoneId != null && !mappedZoneId.isBlank();
    }

    /**
     * Null or blank names are shown as "(not selected)" in the scope label.
     */
    private String safeName(String value) {
        return value == null || value.isBlank() ? "(not selected)" : value;
    }
}

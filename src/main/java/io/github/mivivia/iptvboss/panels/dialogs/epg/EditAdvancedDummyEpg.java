package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.epg.events.BossTeam;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedChannelNameResolver;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedJsonService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.RegexAEDService;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.services.regexai.RegexAiChannelNameResolver;
import io.github.mivivia.iptvboss.services.regexai.RegexAiField;
import io.github.mivivia.iptvboss.services.regexai.RegexAiTimezoneMapper;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.MatchingResult;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class EditAdvancedDummyEpg {

    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;

    //Editing existing config
    private boolean edit;
    private boolean suppressSportsSelectionUpdates;

    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;

    // Advanced section
    private ComboBox<String> outputTimezoneOffset;
    private TextField epgIdField;
    private TextField epgTitleRegex;
    private TextField epgTimeRegex;
    private TextField timeFormat;
    private ComboBox<String> timezoneOffset;
    private TextField epgDateRegex;
    private TextField dateFormatRegex;
    private TextField channelNameRegex;
    private ComboBox<AedChannelNamePriority> channelNamePriority;

    // Tester outputs
    private Label extractedTime; //time from parsed
    private Label extractedDate; // date from parsed
    private Label extractedTitle; // title parts from parsed
    private Label localTimeLabel; // time after time format
    private Label localDateLabel; // today or date from parsed
    private Label localDateTimeLabel; // combined date and time in UTC
    private Label localOutputDateTimeLabel; // combined date and time in output time zone
    private Label extractedChannelName;

    private Label nextEventFormatLabel;
    private Label nextEventDescriptionFormatLabel;

    private Label outputTitleFormatLabel;
    private Label outputDescriptionFormatLabel;
    private Label afterEventFormatLabel;
    private Label fallbackTesterSourceLabel;
    private ImageView outputSampleLogoView;
    private TextField titleFormat;
    private TextField descriptionFormat;
    private ComboBox<String> entryDuration;
    private TextField outputtimeFormat;

    private TextField nextEventFormat;
    private TextField nextEventDescriptionFormat;
    private TextField teamDelimiter;

    private TextField hoursBeforeField;
    private TextField hoursAfterField;
    private TextField signingOffLengthField;
    private TextField signingOffCutoffHourField;
    private TextField afterEvent;

    private TextField noEvent;
    private TextField epgLogo;
    private TextField epgCategory;

    private boolean suppressSelectionUpdates = false;
    private boolean suppressPreviewUpdates = false;
    private ComboBox<String> epgDuration;
    private Spinner<Integer> bossEventWindowMinutes;

    private CheckBox matchByDisplayName;
    private CheckBox matchByName;
    private CheckBox matchByLocation;
    private CheckBox matchByAbbreviation;

    private CheckBox allowFuzzyMatch;
    private CheckBox simpleRegexDummy;
    private CheckBox useAmericanLogo;

    private CheckBox regexFallback;
    private CheckBox normalize;
    private CheckBox showFallbackTesterResult;
    private SearchableComboBox<EpgChannel> fallbackEpgid;

    private HBox matchBox;
    private boolean updateLinkedChannelsOnSave;
    private TextField testerLookupSourceNameField;

    private final List<InheritedTextFieldBinding> inheritedTextFields = new ArrayList<>();
    private final List<InheritedNumericFieldBinding> inheritedNumericFields = new ArrayList<>();
    private InheritedSpinnerBinding inheritedEventWindowField;
    private AedDefaultsService.Defaults editorDefaults;

    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;

    private static final double TESTER_WINDOW_WIDTH = 1080.0d;
    private static final double TESTER_WINDOW_HEIGHT = 760.0d;

    private record InheritedTextFieldBinding(TextField field, Supplier<String> defaultSupplier) {}

    private record InheritedNumericFieldBinding(TextField field, IntSupplier defaultSupplier) {}

    private record InheritedSpinnerBinding(Spinner<Integer> spinner, IntSupplier defaultSupplier) {}

    record TesterChannelOption(LayoutChannel channel, String label) {}
    record AppliedInheritedTextValue(String text, boolean inherited) {}

    // Runs the producer on the executor; the returned future also completes exceptionally if submission fails.
    static <T> CompletableFuture<T> submitRefreshProducer(Executor executor, Supplier<T> producer,
            Consumer<Thread> workerStarted) {
        CompletableFuture<T> completion = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    if (workerStarted != null) {
                        workerStarted.accept(Thread.currentThread());
                    }
                    completion.complete(producer.get());
                } catch (Throwable failure) {
                    completion.completeExceptionally(failure);
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            });
        } catch (Throwable submissionFailure) {
            completion.completeExceptionally(submissionFailure);
        }
        return completion;
    }

    static void normalizeNewChannelDefaults(EpgAdvancedDummyChannel channel) {
        AedDefaultsService.normalizeNewChannel(channel);
    }

    static void normalizeNewChannelDefaults(EpgAdvancedDummyChannel channel, AedDefaultsService.Defaults defaults) {
        AedDefaultsService.normalizeNewChannel(channel, defaults);
    }

    static String getStoredOrEmpty(String value) {
        return value == null ? "" : value;
    }

    static boolean isInheritedTextValue(String normalizedStoredValue) {
        return normalizedStoredValue == null || normalizedStoredValue.isBlank();
    }

    static boolean isInheritedNumericValue(int normalizedStoredValue) {
        return normalizedStoredValue <= 0;
    }

    static AppliedInheritedTextValue resolveRegexAiAppliedTextValue(String currentText, String aiValue) {
        if (aiValue != null && !aiValue.isBlank()) {
            return new AppliedInheritedTextValue(aiValue, false);
        }
        return new AppliedInheritedTextValue(getStoredOrEmpty(currentText), true);
    }

    public boolean shouldUpdateLinkedChannelsOnSave() {
        return updateLinkedChannelsOnSave;
    }

    private void registerInheritedTextField(TextField field, Supplier<String> defaultSupplier) {
        inheritedTextFields.add(new InheritedTextFieldBinding(field, defaultSupplier));
        field.focusedProperty().addListener((obs, oldValue, focused) ->
                handleTextFieldFocusChanged(field, defaultSupplier, obs, oldValue, focused));
    }

    private void registerInheritedNumericField(TextField field, IntSupplier defaultSupplier) {
        inheritedNumericFields.add(new InheritedNumericFieldBinding(field, defaultSupplier));
        field.focusedProperty().addListener((obs, oldValue, focused) ->
                handleNumericFieldFocusChanged(field, defaultSupplier, obs, oldValue, focused));
    }

    private void registerInheritedSpinnerField(Spinner<Integer> spinner, IntSupplier defaultSupplier) {
        inheritedEventWindowField = new InheritedSpinnerBinding(spinner, defaultSupplier);
        spinner.getEditor().focusedProperty().addListener((obs, oldValue, focused) ->
                handleSpinnerFocusChanged(spinner, defaultSupplier, obs, oldValue, focused));
    }

    private void setInheritedTextFieldState(TextField field, String storedValue, String defaultValue, boolean inherited) {
        field.setText(inherited ? "" : getStoredOrEmpty(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, defaultValue);
    }

    private boolean applyRegexAiTextFieldValue(TextField field, String aiValue) {
        AppliedInheritedTextValue appliedValue = resolveRegexAiAppliedTextValue(field.getText(), aiValue);
        if (appliedValue.inherited()) {
            return false;
        }
        field.setText(appliedValue.text());
        field.positionCaret(field.getText().length());
        setFieldInherited(field, false);
        refreshInheritedFieldPrompts();
        return true;
    }

    private void setInheritedNumericFieldState(TextField field, int storedValue, int defaultValue, boolean inherited) {
        field.setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(field, inherited);
        updatePromptText(field, Integer.toString(defaultValue));
    }

    private void setInheritedSpinnerFieldState(Spinner<Integer> spinner, int storedValue, int defaultValue, boolean inherited) {
        spinner.getValueFactory().setValue(inherited ? defaultValue : storedValue);
        spinner.getEditor().setText(inherited ? "" : Integer.toString(storedValue));
        setFieldInherited(spinner.getEditor(), inherited);
        updatePromptText(spinner.getEditor(), Integer.toString(defaultValue));
    }

    private void refreshInheritedFieldPrompts() {
        for (InheritedTextFieldBinding binding : inheritedTextFields) {
            updatePromptText(binding.field(), binding.defaultSupplier().get());
        }
        for (InheritedNumericFieldBinding binding : inheritedNumericFields) {
            updatePromptText(binding.field(), Integer.toString(binding.defaultSupplier().getAsInt()));
        }
        if (inheritedEventWindowField != null) {
            updatePromptText(
                    inheritedEventWindowField.spinner().getEditor(),
                    Integer.toString(inheritedEventWindowField.defaultSupplier().getAsInt()));
        }
    }

    private void updatePromptText(TextField field, String promptText) {
        field.setPromptText(getStoredOrEmpty(promptText));
    }

    private boolean isFieldInherited(TextField field) {
        return Boolean.TRUE.equals(field.getProperties().get("aedInherited"));
    }

    private void setFieldInherited(TextField field, boolean inherited) {
        field.getProperties().put("aedInherited", inherited);
    }

    private AedDefaultsService.Defaults getCurrentAedDefaults() {
        return editorDefaults == null ? AedDefaultsService.loadDefaults() : editorDefaults;
    }

    private int getHoursBeforeDefault() {
        return getCurrentAedDefaults().getIncludeEndedHours();
    }

    private int getHoursAfterDefault() {
        return getCurrentAedDefaults().getIncludeWithinHours();
    }

    private int getSigningOffDefault() {
        return getCurrentAedDefaults().getSigningOffLengthHours();
    }

    private int getSigningOffCutoffHourDefault() {
        return getCurrentAedDefaults().getSigningOffCutoffHour();
    }

    private int getEventWindowDefault() {
        return getCurrentAedDefaults().getEventMatchWindowMinutes();
    }

    static String resolveTitleFormatDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedTitleOutputFormat()
                : defaults.getRegexBasedTitleOutputFormat();
    }

    static String resolveDescriptionFormatDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedDescriptionOutputFormat()
                : defaults.getRegexBasedDescriptionOutputFormat();
    }

    static String resolveNextEventTitleDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventTitleFormat()
                : defaults.getRegexBasedNextEventTitleFormat();
    }

    static String resolveNextEventDescriptionDefault(AedDefaultsService.Defaults defaults, boolean sportsBasedTextFormats) {
        return sportsBasedTextFormats
                ? defaults.getSportsBasedNextEventDescriptionFormat()
                : defaults.getRegexBasedNextEventDescriptionFormat();
    }

    private String getCurrentTitleFormatDefault() {
        return resolveTitleFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentDescriptionFormatDefault() {
        return resolveDescriptionFormatDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventTitleDefault() {
        return resolveNextEventTitleDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    private String getCurrentNextEventDescriptionDefault() {
        return resolveNextEventDescriptionDefault(getCurrentAedDefaults(), hasActiveSportsMatching());
    }

    public EpgAdvancedDummyChannel editDummyEpg(EpgSource epgSource, EpgAdvancedDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit, boolean copy, Layout selectedLayout, LayoutGroup selectedGroup, ObservableList<LayoutChannel> selectedLayoutChannels) {

        EpgManager epgMgr = IPTVBoss.getEpgManger();
        List<BossSport> sports = epgMgr == null ? List.of() : epgMgr.getBossSports();

        if (sports == null || sports.isEmpty()) {

            Alert alert = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(alert);
            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            alert.setTitle("Sports Data Still Loading");
            alert.setHeaderText("Please wait for the sports data to finish loading before editing an advanced dummy epg. This should only take a few seconds.");
            alert.showAndWait();
            return null;
        }

        this.epgSource = epgSource;
        this.edit = edit;
        originalChannel = channel;
        editorDefaults = AedDefaultsService.loadDefaults();
        updateLinkedChannelsOnSave = selectedLayout != null && selectedGroup != null && selectedLayoutChannels != null && !selectedLayoutChannels.isEmpty();
        testerChannelSelectorClosed = false;
        testerChannelLabelGeneration.incrementAndGet();
        suppressPreviewUpdates = true;

        final Dialog<EpgAdvancedDummyChannel> dialog = new Dialog<>();
        final Window dialogReferenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, dialogReferenceWindow);
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, event -> closeTesterChannelPopup());
        dialog.setTitle(new TextFormatter().format("Edit Advanced EPG Dummy"));
        dialog.setResizable(true);

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinWidth(700);
        dialog.getDialogPane().setPrefWidth(1060);
        dialog.getDialogPane().setMinHeight(400);
        dialog.getDialogPane().setPrefHeight(825);
        WindowBoundsUtil.configureDialog(dialog, dialogReferenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        StackPane dialogContentRoot = new StackPane();

        ScrollPane dialogContentScrollPane = new ScrollPane();
        dialogContentScrollPane.setFitToWidth(true);
        dialogContentScrollPane.setFitToHeight(false);
        dialogContentScrollPane.setPannable(true);
        dialogContentScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dialogContentScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dialogContentScrollPane.setPrefViewportWidth(900);
        dialogContentScrollPane.setPrefViewportHeight(700);

        final EpgAdvancedDummyChannel[] activeChannelRef = new EpgAdvancedDummyChannel[]{channel};
        final boolean[] activeEditModeRef = new boolean[]{edit};
        final boolean[] aedSelectorSyncingRef = new boolean[1];
        final boolean[] selectorClosedRef = new boolean[1];
        final AtomicLong selectorGeneration = new AtomicLong();
        final AtomicReference<Map<String, String>> aedSelectorLabelsRef = new AtomicReference<>(Map.of());
        final BooleanProperty aedSelectorLoading = new SimpleBooleanProperty(true);
        final String[] savedFormStateRef = new String[1];
        final Button[] deleteButtonRef = new Button[1];

        alreadyInUse = new Label(new TextFormatter().format("dialogs.alreadyInUse"));
        alreadyInUse.setId("disabledcategorytext");
        alreadyInUse.setVisible(false);

        Label epgIdLbl = new Label(new TextFormatter().format("dialogs.epgid"));
        epgIdField = new TextField();

        epgIdField.setMaxWidth(230);

        HBox epgIdTextBox = new HBox(epgIdLbl, alreadyInUse);
        epgIdTextBox.setSpacing(3.0);
        VBox epgIdBox = new VBox(epgIdTextBox, epgIdField);
        epgIdBox.setMinWidth(100);

        Label aedSelectorLabel = new Label("AED");
        final SearchableComboBox<EpgAdvancedDummyChannel> aedSelector = new SearchableComboBox<>(260);
        aedSelector.setItemLabelProvider(epgChan -> epgChan == null ? "" : epgChan.getOutputId());
        aedSelector.setSearchPromptText("Filter AEDs...");
        VBox aedSelectorBox = new VBox(aedSelectorLabel, aedSelector);
        aedSelectorBox.setVisible(this.edit || copy);
        aedSelectorBox.managedProperty().bind(aedSelectorBox.visibleProperty());

        Label sportsLabel = new Label("SPORTS");
        sportsComboBox = new MultiSelectComboBox<>(250);
        sportsComboBox.setCollapsedMaxWidth(240);
        sportsComboBox.setItems(FXCollections.observableList(sports));
        sportsComboBox.setItemLabelProvider(BossSport::name);
        sportsComboBox.setSearchPromptText("Filter sports...");
        sportsComboBox.selectedItemsTextProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateLeagueList(true);
        });
        VBox sportsBox = new VBox(sportsLabel, sportsComboBox);

        Label leaguesLabel = new Label("LEAGUES");
        leaguesComboBox = new MultiSelectComboBox<>(450);
        leaguesComboBox.setCollapsedMaxWidth(240);
        leaguesComboBox.setItemLabelProvider(this::getLeagueDisplayName);
        leaguesComboBox.setSearchPromptText("Filter leagues...");
        leaguesComboBox.selectedItemsTextProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressSelectionUpdates) {
                return;
            }
            updateCheckBoxes(true);
            updateTestOutput();
        });
        VBox leaguesBox = new VBox(leaguesLabel, leaguesComboBox);

        regexFallback = new CheckBox("Fallback AED");
        fallbackEpgid = new SearchableComboBox<>(250);
        fallbackEpgid.setItems(FXCollections.observableArrayList());
        fallbackEpgid.setItemLabelProvider(epgChan -> epgChan == null ? "" : aedSelectorLabelsRef.get().getOrDefault(epgChan.getOutputId(), epgChan.getOutputId()));
        fallbackEpgid.setSearchPromptText("Filter fallback AEDs...");
        fallbackEpgid.disableProperty().bind(Bindings.createBooleanBinding(() -> aedSelectorLoading.get() || !regexFallback.isSelected(), aedSelectorLoading, regexFallback.selectedProperty()));
        Button fallbackEditButton = new Button("Edit");
        fallbackEditButton.disableProperty().bind(Bindings.createBooleanBinding(() -> fallbackEpgid.isDisabled() || fallbackEpgid.getSelectedItem() == null, fallbackEpgid.disabledProperty(), fallbackEpgid.selectedItemProperty()));
        HBox fallbackControlsBox = new HBox(fallbackEpgid, fallbackEditButton);
        fallbackControlsBox.setSpacing(5.0);
        VBox fallbackEpgIDBox = new VBox(regexFallback, fallbackControlsBox);
        fallbackEpgIDBox.setSpacing(5.0);

        Label epgTitleRegexLbl = new Label("Title Regex");
        final int txtWidth = 400;
        epgTitleRegexLbl.setMinWidth(txtWidth);
        epgTitleRegex = new TextField();

        epgTitleRegex.setMinWidth(txtWidth);
        VBox epgTitleRegexBox = new VBox(epgTitleRegexLbl, epgTitleRegex);

        Label epgTimeRegexLbl = new Label("Time Regex");
        epgTimeRegexLbl.setMinWidth(txtWidth);
        epgTimeRegex = new TextField();

        epgTimeRegex.setMinWidth(txtWidth);
        epgTimeRegex.setTooltip(new Tooltip("Blank or invalid Time Regex will search all selected league events. This can be slower and may increase bad matches."));
        VBox epgTimeRegexBox = new VBox(epgTimeRegexLbl, epgTimeRegex);

        Label epgTimeFormatLbl = new Label("Time Format");
        epgTimeFormatLbl.setMinWidth(txtWidth);
        timeFormat = new TextField();

        timeFormat.setMinWidth(txtWidth);
        VBox epgTimeFormatBox = new VBox(epgTimeFormatLbl, timeFormat);

        Label timezoneOffsetLbl = new Label("Timezone of Source");
        timezoneOffsetLbl.setMinWidth(txtWidth);
        timezoneOffset = new ComboBox<>();
        Set<String> zoneIds = ZoneId.getAvailableZoneIds();
        List<String> zoneIdList = new ArrayList<>(zoneIds);
        Collections.sort(zoneIdList);

        timezoneOffset.setItems(FXCollections.observableList(zoneIdList));
        VBox timezoneOffsetBox = new VBox(timezoneOffsetLbl, timezoneOffset);

        Label epgDateRegexLbl = new Label("Date Regex (Leave Blank if Entry Contains no Date)");
        epgDateRegexLbl.setMinWidth(txtWidth);
        epgDateRegex = new TextField();

        epgDateRegex.setMinWidth(txtWidth);
        VBox epgDateRegexBox = new VBox(epgDateRegexLbl, epgDateRegex);

        Label epgDateLbl = new Label("Date Format (Leave Blank if Entry Contains no Date)");
        epgDateLbl.setMinWidth(txtWidth);
        dateFormatRegex = new TextField();
        dateFormatRegex.setMinWidth(txtWidth);
        VBox epgDateBox = new VBox(epgDateLbl, dateFormatRegex);

        Label epgLogoLbl = new Label("Logo URL (Optional)");
        epgLogoLbl.setMinWidth(txtWidth);
        epgLogo = new TextField();

        epgLogo.setMinWidth(txtWidth);
        VBox epgLogoBox = new VBox(epgLogoLbl, epgLogo);

        Label titleFormatLbl = new Label("Title Output Format (Optional)");
        titleFormatLbl.setMinWidth(txtWidth);
        titleFormat = new TextField();

        titleFormat.setMinWidth(txtWidth);
        VBox titleFormatBox = new VBox(titleFormatLbl, titleFormat);

        Label noEventLbl = new Label("No Event Format (Optional)");
        noEventLbl.setMinWidth(txtWidth/2);
        noEvent = new TextField();

        noEvent.setMinWidth(txtWidth/2);
        VBox noEventBox = new VBox(noEventLbl, noEvent);

        Label afterEventLbl = new Label("After Event Format (Optional)");
        afterEventLbl.setMinWidth(txtWidth/2);
        afterEvent = new TextField();

        afterEvent.setMinWidth(txtWidth/2);
        VBox afterEventBox = new VBox(afterEventLbl, afterEvent);

        HBox eventBox = new HBox(noEventBox, afterEventBox);
        eventBox.setSpacing(25);

        Label descriptionFormatLbl = new Label("Description Output Format (Optional)");
        descriptionFormatLbl.setMinWidth(txtWidth);
        descriptionFormat = new TextField();

        descriptionFormat.setMinWidth(txtWidth);
        VBox descriptionFormatBox = new VBox(descriptionFormatLbl, descriptionFormat);

        Label channelNameRegexLabel = new Label("Channel Name Regex (Optional)");
        channelNameRegexLabel.setMinWidth(txtWidth);
        channelNameRegex = new TextField();
        channelNameRegex.setMinWidth(txtWidth);
        VBox channelNameRegexBox = new VBox(channelNameRegexLabel, channelNameRegex);

        Label channelNamePriorityLabel = new Label("Name Priority");
        channelNamePriority = new ComboBox<>();
        channelNamePriority.setItems(FXCollections.observableArrayList(AedChannelNamePriority.values()));
        channelNamePriority.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(AedChannelNamePriority item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : getChannelNamePriorityLabel(item));
            }
        });
        channelNamePriority.getSelectionModel().select(AedChannelNamePriority.CHANNEL_NAME);
        channelNamePriority.setOnAction(event -> handlePreviewInputChanged());
        VBox channelNamePriorityBox = new VBox(channelNamePriorityLabel, channelNamePriority);
        channelNamePriorityBox.setSpacing(5.0);
        HBox scopePriorityLeagueBox = new HBox(fallbackEpgIDBox, channelNamePriorityBox);
        scopePriorityLeagueBox.setSpacing(15.0);
        scopePriorityLeagueBox.setAlignment(Pos.TOP_LEFT);

        Label teamDelimeterLebel = new Label("Team Delimiter (Optional)");
        teamDelimeterLebel.setMinWidth(txtWidth);
        teamDelimiter = new TextField();

        teamDelimiter.setMinWidth(txtWidth);
        VBox teamDelimeterBox = new VBox(teamDelimeterLebel, teamDelimiter);

        Label epgCategoryLbl = new Label("Category");
        epgCategoryLbl.setMinWidth(txtWidth);
        epgCategory = new TextField();
        epgCategory.setMinWidth(txtWidth);
        VBox epgCategoryBox = new VBox(epgCategoryLbl, epgCategory);

        Label entryDurationLabel = new Label("Other Entry Duration");
        entryDurationLabel.setMinWidth(txtWidth/2);
        entryDuration = new ComboBox<>();
        ArrayList<String> durations2= new ArrayList<String>();
        durations2.add("30 Minutes");
        durations2.add("1 Hour");
        durations2.add("2 Hours");
        durations2.add("3 Hours");
        durations2.add("4 Hours");
        durations2.add("6 Hours");
        entryDuration.setItems(FXCollections.observableList(durations2));
        entryDuration.getSelectionModel().select("1 Hour");
        VBox entryDurationBox= new VBox(entryDurationLabel,entryDuration);

        Label entryOutputTitleLbl = new Label("Next Event Description Format (Optional)");
        entryOutputTitleLbl.setMinWidth(txtWidth);
        nextEventDescriptionFormat = new TextField();

        nextEventDescriptionFormat.setMinWidth(txtWidth);
        VBox nexteventDescriptionFormatBox= new VBox(entryOutputTitleLbl, nextEventDescriptionFormat);

        Label entryOutputTitleLbl2 = new Label("Next Event Title Format (Optional)");
        entryOutputTitleLbl2.setMinWidth(txtWidth);
        nextEventFormat = new TextField();

        nextEventFormat.setMinWidth(txtWidth);
        VBox nexteventTitleFormatBox= new VBox(entryOutputTitleLbl2, nextEventFormat);

        Label outputtimeFormatLbl = new Label("Output Time Format");
        outputtimeFormatLbl.setMinWidth(txtWidth);
        outputtimeFormat = new TextField();

        outputtimeFormat.setMinWidth(txtWidth);
        VBox outputTimeFormatBox= new VBox(outputtimeFormatLbl, outputtimeFormat);

        Label epgDurationLbl = new Label("Event Duration");
        epgDurationLbl.setMinWidth(txtWidth/2);
        epgDuration = new ComboBox<>();
        ArrayList<String> durations= new ArrayList<String>();
        durations.add("30 Minutes");
        durations.add("1 Hour");
        durations.add("2 Hours");
        durations.add("3 Hours");
        durations.add("4 Hours");
        durations.add("6 Hours");
        epgDuration.setItems(FXCollections.observableList(durations));
        epgDuration.getSelectionModel().select("1 Hour");
        VBox durationBox= new VBox(epgDurationLbl,epgDuration);

        HBox twoBoxes2= new HBox(durationBox,entryDurationBox);

        Label outputTimezoneOffsetLbl = new Label("Output Timezone");
        outputTimezoneOffsetLbl.setMinWidth(txtWidth);
        outputTimezoneOffset = new ComboBox<>();
        Set<String> outputZoneIds = ZoneId.getAvailableZoneIds();
        List<String> outputZoneIdList = new ArrayList<>(outputZoneIds);
        Collections.sort(outputZoneIdList);

        outputTimezoneOffset.setItems(FXCollections.observableList(outputZoneIdList));
        VBox outputTimezoneOffsetBox = new VBox(outputTimezoneOffsetLbl, outputTimezoneOffset);

        matchByDisplayName = new CheckBox("Display Name");
        matchByName = new CheckBox("Name");
        matchByLocation = new CheckBox("Location");
        matchByAbbreviation = new CheckBox("Abbreviation");

        Label matchByLabel = new Label("Match By: ");
        matchBox = new HBox(matchByLabel, matchByDisplayName, matchByName, matchByLocation, matchByAbbreviation);
        matchBox.setSpacing(5.0);
        matchBox.setAlignment(Pos.CENTER_LEFT);

        allowFuzzyMatch = new CheckBox("Allow Fuzzy Match");
        simpleRegexDummy = new CheckBox("Simple Regex Dummy");
        useAmericanLogo = new CheckBox("Use American VS Logo (Home Team on Right)");
        simpleRegexDummy.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressSelectionUpdates || Boolean.TRUE.equals(oldValue) == newValue) {
                return;
            }
            if (newValue) {
                useAmericanLogo.setSelected(false);
                updateLeagueList(false);
                updateCheckBoxes(false);
            }
            handlePreviewInputChanged();
        });
        useAmericanLogo.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (suppressSelectionUpdates || Boolean.TRUE.equals(oldValue) == newValue) {
                return;
            }
            if (newValue) {
                simpleRegexDummy.setSelected(false);
            }
            updateLeagueList(false);
            updateCheckBoxes(false);
            handlePreviewInputChanged();
        });
        simpleRegexDummy.managedProperty().bind(simpleRegexDummy.visibleProperty());
        useAmericanLogo.managedProperty().bind(useAmericanLogo.visibleProperty());
        matchBox.setVisible(false);

        allowFuzzyMatch.setVisible(false);

        normalize = new CheckBox("Clean Regex Output");

        Label endedLabel = new Label("that ended (hrs):");
        hoursBeforeField = new TextField();

        hoursBeforeField.setMaxWidth(50);

        HBox pastHoursList = new HBox(endedLabel, hoursBeforeField);
        pastHoursList.setSpacing(5.0);
        pastHoursList.setAlignment(Pos.CENTER_LEFT);

        Label futureLabel = new Label("happening within (hrs):");
        hoursAfterField = new TextField();

        hoursAfterField.setMaxWidth(50);

        HBox futureHoursList = new HBox(futureLabel, hoursAfterField);
        futureHoursList.setSpacing(5.0);
        futureHoursList.setAlignment(Pos.CENTER_LEFT);

        Label signingOffLengthLabel = new Label("Length (hrs):");
        signingOffLengthField = new TextField();
        signingOffLengthField.setMaxWidth(50);
        HBox signingOffLengthBox = new HBox(signingOffLengthLabel, signingOffLengthField);
        signingOffLengthBox.setSpacing(5.0);
        signingOffLengthBox.setAlignment(Pos.CENTER_LEFT);

        Label signingOffCutoffLabel = new Label("Cutoff Hour:");
        signingOffCutoffHourField = new TextField();
        signingOffCutoffHourField.setMaxWidth(50);
        HBox signingOffCutoffBox = new HBox(signingOffCutoffLabel, signingOffCutoffHourField);
        signingOffCutoffBox.setSpacing(5.0);
        signingOffCutoffBox.setAlignment(Pos.CENTER_LEFT);

        Label eventWindowLabel = new Label("Event Match Window (+/- mins):");
        bossEventWindowMinutes = new Spinner<>(1, 720, 30);
        bossEventWindowMinutes.setEditable(true);
        bossEventWindowMinutes.setMaxWidth(90);
        bossEventWindowMinutes.setTooltip(new Tooltip("Limits sports-event matching around the extracted channel time."));
        HBox eventWindowBox = new HBox(eventWindowLabel, bossEventWindowMinutes);
        eventWindowBox.setSpacing(5.0);
        eventWindowBox.setAlignment(Pos.CENTER_LEFT);

        registerInheritedTextField(epgTitleRegex, () -> getCurrentAedDefaults().getTitleRegex());
        registerInheritedTextField(epgTimeRegex, () -> getCurrentAedDefaults().getTimeRegex());
        registerInheritedTextField(timeFormat, () -> getCurrentAedDefaults().getTimeFormat());
        registerInheritedTextField(epgDateRegex, () -> getCurrentAedDefaults().getDateRegex());
        registerInheritedTextField(dateFormatRegex, () -> getCurrentAedDefaults().getDateFormat());
        registerInheritedTextField(epgLogo, () -> getCurrentAedDefaults().getLogoUrl());
        registerInheritedTextField(epgCategory, () -> getCurrentAedDefaults().getCategory());
        registerInheritedTextField(outputtimeFormat, () -> getCurrentAedDefaults().getOutputTimeFormat());
        registerInheritedTextField(channelNameRegex, () -> getCurrentAedDefaults().getChannelNameRegex());
        registerInheritedTextField(titleFormat, this::getCurrentTitleFormatDefault);
        registerInheritedTextField(descriptionFormat, this::getCurrentDescriptionFormatDefault);
        registerInheritedTextField(nextEventFormat, this::getCurrentNextEventTitleDefault);
        registerInheritedTextField(nextEventDescriptionFormat, this::getCurrentNextEventDescriptionDefault);
        registerInheritedTextField(teamDelimiter, () -> getCurrentAedDefaults().getTeamDelimiter());
        registerInheritedTextField(afterEvent, () -> getCurrentAedDefaults().getAfterEventFormat());
        registerInheritedTextField(noEvent, () -> getCurrentAedDefaults().getNoEventFormat());
        registerInheritedNumericField(hoursBeforeField, this::getHoursBeforeDefault);
        registerInheritedNumericField(hoursAfterField, this::getHoursAfterDefault);
        registerInheritedNumericField(signingOffLengthField, this::getSigningOffDefault);
        registerInheritedNumericField(signingOffCutoffHourField, this::getSigningOffCutoffHourDefault);
        registerInheritedSpinnerField(bossEventWindowMinutes, this::getEventWindowDefault);

        Button refreshButton = new Button("Open Tester");

        HBox optionsBox2 = new HBox(matchBox, allowFuzzyMatch);
        optionsBox2.setSpacing(15.0);
        optionsBox2.setMaxWidth(Double.MAX_VALUE);
        optionsBox2.setAlignment(Pos.CENTER_LEFT);

        HBox pastEventsGroup = createCompactMatchingGroup("Include Events", pastHoursList, futureHoursList);
        HBox signingOffGroup = createCompactMatchingGroup("Signing Off", signingOffLengthBox, signingOffCutoffBox);
        HBox groupedOptionsBox = new HBox(pastEventsGroup, signingOffGroup);
        groupedOptionsBox.setSpacing(15.0);
        groupedOptionsBox.setAlignment(Pos.CENTER_LEFT);
        HBox finalMatchingLine = new HBox(simpleRegexDummy, useAmericanLogo, normalize, eventWindowBox);
        finalMatchingLine.setSpacing(15.0);
        finalMatchingLine.setAlignment(Pos.CENTER_LEFT);

        Label channelNameLabel = new Label("Lookup Source Name: ");
        testerLookupSourceNameField = new TextField();
        testerLookupSourceNameField.setEditable(false);
        testerLookupSourceNameField.getStyleClass().add("aed-tester-provider-name");
        testerLookupSourceNameField.setMinWidth(400);
        testerLookupSourceNameField.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(testerLookupSourceNameField, Priority.ALWAYS);
        Button copyTesterSourceNameButton = Utils.getSvgButton("svg_icons/copy.svg", "copy.png", 16, false, new TextFormatter().format("dialogs.copyToClipboard"));
        copyTesterSourceNameButton.disableProperty().bind(Bindings.createBooleanBinding(() -> testerLookupSourceNameField.getText() == null || testerLookupSourceNameField.getText().isBlank(), testerLookupSourceNameField.textProperty()));
        copyTesterSourceNameButton.setOnAction(e -> handleCopyChannelName(testerLookupSourceNameField, e));
        Button publicRefreshTesterButton = new Button("Refresh");
        HBox channelNameBox= new HBox(channelNameLabel,testerLookupSourceNameField,copyTesterSourceNameButton,publicRefreshTesterButton);
        channelNameBox.setSpacing(5);
        channelNameBox.setAlignment(Pos.CENTER_LEFT);
        channelNameBox.setMaxWidth(Double.MAX_VALUE);

        extractedChannelName = createTesterValueLabel();
        extractedTime = createTesterValueLabel();
        extractedDate = createTesterValueLabel();
        extractedTitle = createTesterValueLabel();
        localTimeLabel = createTesterValueLabel();
        localDateLabel = createTesterValueLabel();
        localDateTimeLabel = createTesterValueLabel();
        localOutputDateTimeLabel = createTesterValueLabel();
        nextEventFormatLabel = createTesterValueLabel();
        nextEventDescriptionFormatLabel = createTesterValueLabel();
        outputTitleFormatLabel = createTesterValueLabel();
        outputDescriptionFormatLabel = createTesterValueLabel();
        afterEventFormatLabel = createTesterValueLabel();

        Label channelNameLbl = new Label("CHANNEL");
        channelComboBox = new ComboBox<>();
        channelComboBox.setCellFactory(list -> createTesterChannelCell());
        channelComboBox.setButtonCell(createTesterChannelCell());
        channelComboBox.setOnAction(this::handleChannelComboChanged);
        VBox chanNamebox = new VBox(channelNameLbl, channelComboBox);

        Label groupNameLbl = new Label("GROUP");
        groupComboBox = new ComboBox<>();
        groupComboBox.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(LayoutGroup item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("None");
                } else {
                    setText(item.getName());
                }
            }
        });
        groupComboBox.setOnAction(e -> updateChannelList());
        VBox groupNamebox = new VBox(groupNameLbl, groupComboBox);
        groupNamebox.setMinWidth(150);

        Label layoutNameLbl = new Label("LAYOUT");
        layoutComboBox = new ComboBox<>();
        layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        layoutComboBox.setOnAction(e -> updateGroupList());
        VBox layoutNamebox = new VBox(layoutNameLbl, layoutComboBox);
        layoutNamebox.setMinWidth(150);

        suppressSelectionUpdates = true;
        if (layoutComboBox.getSelectionModel() != null) {
            layoutComboBox.getSelectionModel().select(0);
        }
        if (selectedLayout != null) {
            layoutComboBox.getSelectionModel().select(selectedLayout);
        }
        updateGroupList();
        if (selectedGroup != null) {
            groupComboBox.getSelectionModel().select(selectedGroup);
        }
        suppressSelectionUpdates = false;
        updateChannelList();
        if (selectedLayoutChannels != null && !selectedLayoutChannels.isEmpty()) {
            suppressPreviewUpdates = true;
            selectTesterChannel(selectedLayoutChannels.getFirst());
            suppressPreviewUpdates = false;
        }

        // Loads the AED list off the FX thread; stale loads are dropped by generation.
        Runnable refreshAedSelectorItems = () -> {
            long generation = selectorGeneration.incrementAndGet();
            aedSelector.setDisable(true);
            aedSelectorLoading.set(true);
            aedSelector.setSearchPromptText("Loading AEDs...");

            Thread selectorLoader = new Thread(() -> {
                List<EpgAdvancedDummyChannel> channels = new ArrayList<>(IPTVBoss.getEpgManger().getAdvancedDummyChannels());
                Comparator<String> ordering = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
                channels.sort(Comparator.comparing(EpgChannel::getOutputId, ordering).thenComparing(channelItem -> firstStoredName(channelItem), ordering));
                LinkedHashMap<String, String> labels = new LinkedHashMap<>();
                for (EpgAdvancedDummyChannel item : channels) {
                    labels.put(item.getOutputId(), item.getOutputId());
                    String storedName = firstStoredName(item);
                    if (storedName != null && !storedName.isBlank()) {
                        labels.put(item.getOutputId(), "(" + storedName + ") " + item.getOutputId());
                    }
                }

                Platform.runLater(() -> {
                    if (selectorClosedRef[0] || generation != selectorGeneration.get()) {
                        return;
                    }
                    aedSelectorLabelsRef.set(Map.copyOf(labels));
                    aedSelector.setItems(FXCollections.observableArrayList(channels));
                    fallbackEpgid.setItems(FXCollections.observableArrayList(channels));
                    aedSelector.setDisable(false);
                    aedSelectorLoading.set(false);
                    aedSelector.setSearchPromptText("Filter AEDs...");
                    if (activeChannelRef[0] != null) {
                        aedSelector.setSelectedItem(activeChannelRef[0]);
                        fallbackEpgid.setSelectedItem(getSelectedItem(activeChannelRef[0].getFallBackId()));
                    }
                });
            }, "aed-editor-selector-loader");
            selectorLoader.setUncaughtExceptionHandler((thread, throwable) -> Platform.runLater(() -> {
                if (selectorClosedRef[0] || generation != selectorGeneration.get()) {
                    return;
                }
                aedSelectorLoading.set(false);
                aedSelector.setSearchPromptText("AEDs unavailable; retry by reopening the editor");
            }));
            selectorLoader.setDaemon(true);
            selectorLoader.start();
        };

        Consumer<EpgAdvancedDummyChannel> syncAedSelectorSelection = selectedChannel -> {
            aedSelectorSyncingRef[0] = true;
            if (selectedChannel == null || !activeEditModeRef[0]) aedSelector.clearSelection(); else aedSelector.setSelectedItem(selectedChannel);
            aedSelectorSyncingRef[0] = false;
        };

        // Snapshot of all form values, compared later to detect unsaved changes.
        Supplier<String> captureFormState = () -> {
            String leagueIds = leaguesComboBox.getSelectedItems() == null ? "" : leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","));
            String fallbackId = fallbackEpgid.getSelectedItem() == null ? "" : fallbackEpgid.getSelectedItem().getOutputId();
            List<String> parts = new ArrayList<>();
            Collections.addAll(parts,
                    epgIdField.getText() == null ? "" : epgIdField.getText(),
                    epgTitleRegex.getText() == null ? "" : epgTitleRegex.getText(),
                    epgTimeRegex.getText() == null ? "" : epgTimeRegex.getText(),
                    timeFormat.getText() == null ? "" : timeFormat.getText(),
                    timezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : timezoneOffset.getSelectionModel().getSelectedItem(),
                    epgDateRegex.getText() == null ? "" : epgDateRegex.getText(),
                    dateFormatRegex.getText() == null ? "" : dateFormatRegex.getText(),
                    epgLogo.getText() == null ? "" : epgLogo.getText(),
                    epgCategory.getText() == null ? "" : epgCategory.getText(),
                    epgDuration.getSelectionModel().getSelectedItem() == null ? "" : epgDuration.getSelectionModel().getSelectedItem(),
                    entryDuration.getSelectionModel().getSelectedItem() == null ? "" : entryDuration.getSelectionModel().getSelectedItem(),
                    outputtimeFormat.getText() == null ? "" : outputtimeFormat.getText(),
                    outputTimezoneOffset.getSelectionModel().getSelectedItem() == null ? "" : outputTimezoneOffset.getSelectionModel().getSelectedItem(),
                    channelNameRegex.getText() == null ? "" : channelNameRegex.getText(),
                    channelNamePriority.getSelectionModel().getSelectedItem() == null ? "" : channelNamePriority.getSelectionModel().getSelectedItem().getDatabaseValue(),
                    titleFormat.getText() == null ? "" : titleFormat.getText(),
                    descriptionFormat.getText() == null ? "" : descriptionFormat.getText(),
                    nextEventFormat.getText() == null ? "" : nextEventFormat.getText(),
                    nextEventDescriptionFormat.getText() == null ? "" : nextEventDescriptionFormat.getText(),
                    teamDelimiter.getText() == null ? "" : teamDelimiter.getText(),
                    afterEvent.getText() == null ? "" : afterEvent.getText(),
                    noEvent.getText() == null ? "" : noEvent.getText(),
                    fallbackId,
                    hoursAfterField.getText() == null ? "" : hoursAfterField.getText(),
                    signingOffLengthField.getText() == null ? "" : signingOffLengthField.getText(),
                    signingOffCutoffHourField.getText() == null ? "" : signingOffCutoffHourField.getText(),
                    hoursBeforeField.getText() == null ? "" : hoursBeforeField.getText(),
                    bossEventWindowMinutes.getEditor().getText() == null ? "" : bossEventWindowMinutes.getEditor().getText(),
                    leagueIds,
                    String.join(",", getSelectedSportIds()),
                    Boolean.toString(regexFallback.isSelected()),
                    Boolean.toString(normalize.isSelected()),
                    Boolean.toString(matchByDisplayName.isSelected()),
                    Boolean.toString(matchByName.isSelected()),
                    Boolean.toString(matchByLocation.isSelected()),
                    Boolean.toString(matchByAbbreviation.isSelected()),
                    Boolean.toString(allowFuzzyMatch.isSelected()),
                    Boolean.toString(isSimpleRegexDummySelected()),
                    Boolean.toString(isSportsUseAmericanLogoSelected()));
            return String.join("\u0001", parts);
        };

        Runnable loadDefaultFormState = () -> {
            AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
            epgIdField.clear();
            setInheritedTextFieldState(epgTitleRegex, "", defaults.getTitleRegex(), true);
            setInheritedTextFieldState(epgTimeRegex, "", defaults.getTimeRegex(), true);
            setInheritedTextFieldState(timeFormat, "", defaults.getTimeFormat(), true);
            timezoneOffset.getSelectionModel().select(defaults.getSourceTimeZone());
            setInheritedTextFieldState(epgDateRegex, "", defaults.getDateRegex(), true);
            setInheritedTextFieldState(dateFormatRegex, "", defaults.getDateFormat(), true);
            setInheritedTextFieldState(epgLogo, "", defaults.getLogoUrl(), true);
            setInheritedTextFieldState(epgCategory, "", defaults.getCategory(), true);
            epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
            entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
            setInheritedTextFieldState(outputtimeFormat, "", defaults.getOutputTimeFormat(), true);
            outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
            setInheritedTextFieldState(channelNameRegex, "", defaults.getChannelNameRegex(), true);
            channelNamePriority.getSelectionModel().select(defaults.getChannelNamePriority());
            setInheritedTextFieldState(titleFormat, "", defaults.getRegexBasedTitleOutputFormat(), true);
            setInheritedTextFieldState(descriptionFormat, "", defaults.getRegexBasedDescriptionOutputFormat(), true);
            setInheritedTextFieldState(nextEventFormat, "", defaults.getRegexBasedNextEventTitleFormat(), true);
            setInheritedTextFieldState(nextEventDescriptionFormat, "", defaults.getRegexBasedNextEventDescriptionFormat(), true);
            setInheritedTextFieldState(teamDelimiter, "", defaults.getTeamDelimiter(), true);
            setInheritedTextFieldState(afterEvent, "", defaults.getAfterEventFormat(), true);
            setInheritedTextFieldState(noEvent, "", defaults.getNoEventFormat(), true);
            regexFallback.setSelected(false);
            fallbackEpgid.clearSelection();
            setInheritedNumericFieldState(hoursAfterField, defaults.getIncludeWithinHours(), defaults.getIncludeWithinHours(), true);
            setInheritedNumericFieldState(signingOffLengthField, defaults.getSigningOffLengthHours(), defaults.getSigningOffLengthHours(), true);
            setInheritedNumericFieldState(signingOffCutoffHourField, defaults.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), true);
            setInheritedNumericFieldState(hoursBeforeField, defaults.getIncludeEndedHours(), defaults.getIncludeEndedHours(), true);
            setInheritedSpinnerFieldState(bossEventWindowMinutes, defaults.getEventMatchWindowMinutes(), defaults.getEventMatchWindowMinutes(), true);
            normalize.setSelected(defaults.isCleanRegexOutput());
            suppressSportsSelectionUpdates = true;
            sportsComboBox.clearSelection();
            leaguesComboBox.clearSelection();
            suppressSportsSelectionUpdates = false;
            updateLeagueList(false);
            refreshInheritedFieldPrompts();
            matchByDisplayName.setSelected(defaults.isMatchByDisplayName());
            matchByName.setSelected(defaults.isMatchByName());
            matchByLocation.setSelected(defaults.isMatchByLocation());
            matchByAbbreviation.setSelected(defaults.isMatchByAbbreviation());
            allowFuzzyMatch.setSelected(defaults.isAllowFuzzyMatch());
            setModeDependentCheckboxSelections(defaults.isSimpleRegexDummy(), defaults.isUseAmericanLogo());
            updateCheckBoxes(false);
        };

        BiConsumer<EpgAdvancedDummyChannel, Boolean> loadAedIntoForm = (channelToLoad, editModeToLoad) -> {
            activeChannelRef[0] = channelToLoad;
            activeEditModeRef[0] = editModeToLoad;
            originalChannel = channelToLoad;
            this.edit = editModeToLoad;
            syncAedSelectorSelection.accept(channelToLoad);
            if (deleteButtonRef[0] != null) {
                deleteButtonRef[0].setDisable(!editModeToLoad || channelToLoad == null);
            }

            if (channelToLoad == null) {
                loadDefaultFormState.run();
            } else {
                AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
                EpgAdvancedDummyChannel effectiveChannel = AedDefaultsService.normalizedCopy(channelToLoad, defaults);

                epgIdField.setText(channelToLoad.getOutputId());
                setInheritedTextFieldState(epgTitleRegex, channelToLoad.getTitleRegex(), defaults.getTitleRegex(), isInheritedTextValue(effectiveChannel.getTitleRegex()));
                setInheritedTextFieldState(epgTimeRegex, channelToLoad.getTimeRegex(), defaults.getTimeRegex(), isInheritedTextValue(effectiveChannel.getTimeRegex()));
                setInheritedTextFieldState(epgDateRegex, channelToLoad.getDateRegex(), defaults.getDateRegex(), isInheritedTextValue(effectiveChannel.getDateRegex()));
                setInheritedTextFieldState(dateFormatRegex, channelToLoad.getDateFormat(), defaults.getDateFormat(), isInheritedTextValue(effectiveChannel.getDateFormat()));
                setInheritedTextFieldState(timeFormat, channelToLoad.getTimeFormat(), defaults.getTimeFormat(), isInheritedTextValue(effectiveChannel.getTimeFormat()));
                timezoneOffset.getSelectionModel().select(channelToLoad.getTimeZone() == null ? defaults.getSourceTimeZone() : channelToLoad.getTimeZone().isBlank() ? defaults.getSourceTimeZone() : channelToLoad.getTimeZone());

                setInheritedTextFieldState(epgLogo, channelToLoad.getLogo(), defaults.getLogoUrl(), isInheritedTextValue(effectiveChannel.getLogo()));
                setInheritedTextFieldState(epgCategory, channelToLoad.getCategory(), defaults.getCategory(), isInheritedTextValue(effectiveChannel.getCategory()));
                EpgDuration eventDuration = channelToLoad.getDuration();
                if (eventDuration != null) {
                    switch (eventDuration) {
                        case MIN30 -> epgDuration.getSelectionModel().select("30 Minutes");
                        case MIN120 -> epgDuration.getSelectionModel().select("2 Hours");
                        case MIN240 -> epgDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> epgDuration.getSelectionModel().select("6 Hours");
                        case MIN60 -> epgDuration.getSelectionModel().select("1 Hour");
                        case MIN180 -> epgDuration.getSelectionModel().select("3 Hours");
                    }
                } else {
                    epgDuration.getSelectionModel().select(getDurationLabel(defaults.getEventDuration()));
                }

                EpgDuration entryDurationValue = channelToLoad.getEntryDuration();
                if (entryDurationValue != null) {
                    switch (entryDurationValue) {
                        case MIN30 -> entryDuration.getSelectionModel().select("30 Minutes");
                        case MIN120 -> entryDuration.getSelectionModel().select("2 Hours");
                        case MIN240 -> entryDuration.getSelectionModel().select("4 Hours");
                        case MIN360 -> entryDuration.getSelectionModel().select("6 Hours");
                        case MIN60 -> entryDuration.getSelectionModel().select("1 Hour");
                        case MIN180 -> entryDuration.getSelectionModel().select("3 Hours");
                    }
                } else {
                    entryDuration.getSelectionModel().select(getDurationLabel(defaults.getOtherEntryDuration()));
                }

                setInheritedTextFieldState(outputtimeFormat, channelToLoad.getOutputTimeFormat(), defaults.getOutputTimeFormat(), isInheritedTextValue(effectiveChannel.getOutputTimeFormat()));
                if (channelToLoad.getOutputTimeZone() == null || channelToLoad.getOutputTimeZone().isEmpty()) {
                    outputTimezoneOffset.getSelectionModel().select(defaults.getOutputTimeZone());
                } else {
                    outputTimezoneOffset.getSelectionModel().select(channelToLoad.getOutputTimeZone());
                }
                setInheritedTextFieldState(channelNameRegex, channelToLoad.getChannelNameRegex(), defaults.getChannelNameRegex(), isInheritedTextValue(effectiveChannel.getChannelNameRegex()));
                channelNamePriority.getSelectionModel().select(channelToLoad.getChannelNamePriority());
                setInheritedTextFieldState(titleFormat, channelToLoad.getOutputTitleFormat(), channelToLoad.isRegexBased() ? defaults.getRegexBasedTitleOutputFormat() : defaults.getSportsBasedTitleOutputFormat(), isInheritedTextValue(effectiveChannel.getOutputTitleFormat()));
                setInheritedTextFieldState(descriptionFormat, channelToLoad.getOutputDescriptionFormat(), channelToLoad.isRegexBased() ? defaults.getRegexBasedDescriptionOutputFormat() : defaults.getSportsBasedDescriptionOutputFormat(), isInheritedTextValue(effectiveChannel.getOutputDescriptionFormat()));
                setInheritedTextFieldState(nextEventFormat, channelToLoad.getNextEventFormat(), channelToLoad.isRegexBased() ? defaults.getRegexBasedNextEventTitleFormat() : defaults.getSportsBasedNextEventTitleFormat(), isInheritedTextValue(effectiveChannel.getNextEventFormat()));
                setInheritedTextFieldState(nextEventDescriptionFormat, channelToLoad.getNextEventDescriptionFormat(), channelToLoad.isRegexBased() ? defaults.getRegexBasedNextEventDescriptionFormat() : defaults.getSportsBasedNextEventDescriptionFormat(), isInheritedTextValue(effectiveChannel.getNextEventDescriptionFormat()));
                setInheritedTextFieldState(teamDelimiter, channelToLoad.getTeamDelimiter(), defaults.getTeamDelimiter(), isInheritedTextValue(effectiveChannel.getTeamDelimiter()));
                setInheritedTextFieldState(afterEvent, channelToLoad.getAfterEventFormat(), defaults.getAfterEventFormat(), isInheritedTextValue(effectiveChannel.getAfterEventFormat()));
                setInheritedTextFieldState(noEvent, channelToLoad.getNoEventFormat(), defaults.getNoEventFormat(), isInheritedTextValue(effectiveChannel.getNoEventFormat()));
                regexFallback.setSelected(channelToLoad.isRegexFallback());
                fallbackEpgid.setSelectedItem(getSelectedItem(channelToLoad.getFallBackId()));
                setInheritedNumericFieldState(hoursAfterField, channelToLoad.getHoursAhead(), defaults.getIncludeWithinHours(), isInheritedNumericValue(effectiveChannel.getHoursAhead()));
                setInheritedNumericFieldState(signingOffLengthField, channelToLoad.getAfterEvent(), defaults.getSigningOffLengthHours(), isInheritedNumericValue(effectiveChannel.getAfterEvent()));
                setInheritedNumericFieldState(signingOffCutoffHourField, channelToLoad.getSigningOffCutoffHour(), defaults.getSigningOffCutoffHour(), isInheritedNumericValue(effectiveChannel.getSigningOffCutoffHour()));
                setInheritedNumericFieldState(hoursBeforeField, channelToLoad.getHoursBack(), defaults.getIncludeEndedHours(), !effectiveChannel.isHoursBackExplicit());
                setInheritedSpinnerFieldState(bossEventWindowMinutes, channelToLoad.getStoredBossEventWindowMinutes(), defaults.getEventMatchWindowMinutes(), isInheritedNumericValue(effectiveChannel.getStoredBossEventWindowMinutes()));
                normalize.setSelected(channelToLoad.isNormalizeOutput());

                suppressSportsSelectionUpdates = true;
                sportsComboBox.clearSelection();
                leaguesComboBox.clearSelection();
                if (!channelToLoad.getSportsIdsList().isEmpty()) {
                    for (String sportId : channelToLoad.getSportsIdsList()) {
                        BossSport sport = getSportComboItemByUid(sportId);
                        if (sport != null) {
                            sportsComboBox.setItemAsSelected(sport);
                        }
                    }
                }
                suppressSportsSelectionUpdates = false;

                updateLeagueList(false);
                boolean savedSimpleRegexDummy = channelToLoad.isSimpleRegexDummy();
                boolean savedUseAmericanLogo = channelToLoad.isUseAmericanLogo();
                // A logo-only channel without sports or leagues is shown as a simple regex dummy.
                if (!savedSimpleRegexDummy && savedUseAmericanLogo
                        && channelToLoad.getSportsIdsList().isEmpty()
                        && (channelToLoad.getLeagueIds() == null || channelToLoad.getLeagueIds().isBlank())) {
                    savedSimpleRegexDummy = true;
                    savedUseAmericanLogo = false;
                }
                setModeDependentCheckboxSelections(savedSimpleRegexDummy, savedUseAmericanLogo);
                if (!channelToLoad.getSportsIdsList().isEmpty()) {
                    for (String leagueId : BossSportUtils.getLeaguesAsList(channelToLoad.getLeagueIds())) {
                        BossLeague league = getLeagueComboItemByUid(leagueId);
                        if (league != null) {
                            leaguesComboBox.setItemAsSelected(league);
                        }
                    }
                }
                updateLeagueList(false);

                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    matchByDisplayName.setSelected(channelToLoad.isMatchByDisplayName());
                    matchByName.setSelected(channelToLoad.isMatchByName());
                    matchByLocation.setSelected(channelToLoad.isMatchByLocation());
                    matchByAbbreviation.setSelected(channelToLoad.isMatchByAbbreviation());
                    allowFuzzyMatch.setSelected(channelToLoad.isUseFuzzyMatching());
                    updateCheckBoxes(true);
                } else {
                    updateCheckBoxes(false);
                }
                setModeDependentCheckboxSelections(savedSimpleRegexDummy, savedUseAmericanLogo);
            }
            refreshInheritedFieldPrompts();
            savedFormStateRef[0] = captureFormState.get();
        };

        refreshAedSelectorItems.run();
        epgIdField.textProperty().addListener((obs, oldValue, newValue) -> {
            String typedId = epgIdField.getText() == null ? "" : epgIdField.getText().trim();
            boolean sameAsActive = activeChannelRef[0] != null && typedId.equalsIgnoreCase(activeChannelRef[0].getOutputId());
            alreadyInUse.setVisible(!typedId.isEmpty() && !sameAsActive && getSelectedItem(typedId) != null);
        });
        if (!edit && !copy) {
            loadAedIntoForm.accept(null, false);
        } else {
            loadAedIntoForm.accept(channel, edit);
        }

        FlowPane playlistSelectorBox = new FlowPane();
        playlistSelectorBox.setHgap(15.0);
        playlistSelectorBox.setVgap(10.0);
        playlistSelectorBox.getChildren().addAll(layoutNamebox, groupNamebox, chanNamebox);
        playlistSelectorBox.setAlignment(Pos.CENTER_LEFT);

        Label testerSectionTitle = new Label("Captured Text");
        testerSectionTitle.getStyleClass().add("titulo");
        VBox testerSectionLeft = new VBox(
                testerSectionTitle,
                createTesterRow("Channel Name", extractedChannelName, 118.0, 2.0),
                createTesterRow("Title", extractedTitle, 118.0, 2.0),
                createTesterRow("Time", extractedTime, 118.0, 2.0),
                createTesterRow("Date", extractedDate, 118.0, 2.0));
        testerSectionLeft.setSpacing(8.0);

        Label outputTestTitle = new Label("AED Output");
        outputTestTitle.getStyleClass().add("titulo");
        VBox testerSectionRight = new VBox(
                outputTestTitle,
                createTesterRow("Date", localDateLabel, 118.0, 2.0),
                createTesterRow("Time", localTimeLabel, 118.0, 2.0),
                createTesterRow("UTC Time", localDateTimeLabel, 118.0, 2.0),
                createTesterRow("Output Time", localOutputDateTimeLabel, 118.0, 2.0));
        testerSectionRight.setSpacing(8.0);
        testerSectionRight.setMinWidth(300);

        HBox testerBox = new HBox(testerSectionLeft, testerSectionRight);
        testerBox.setSpacing(25.0);
        HBox.setHgrow(testerSectionLeft, Priority.ALWAYS);
        HBox.setHgrow(testerSectionRight, Priority.ALWAYS);

        outputSampleLogoView = new ImageView();
        outputSampleLogoView.setFitWidth(150.0);
        outputSampleLogoView.setFitHeight(150.0);
        outputSampleLogoView.setPreserveRatio(true);
        outputSampleLogoView.setSmooth(true);
        outputSampleLogoView.setVisible(false);
        outputSampleLogoView.managedProperty().bind(outputSampleLogoView.visibleProperty());

        VBox outputSampleTopRows = new VBox(
                createTesterRow("Upcoming Title", nextEventFormatLabel, 165.0),
                createTesterRow("Upcoming Description", nextEventDescriptionFormatLabel, 165.0),
                createTesterRow("Title", outputTitleFormatLabel, 165.0),
                createTesterRow("After Event", afterEventFormatLabel, 165.0)
        );
        outputSampleTopRows.setSpacing(8.0);
        outputSampleTopRows.setMinWidth(0);
        outputSampleTopRows.setMaxWidth(Double.MAX_VALUE);
        outputSampleTopRows.setFillWidth(true);

        Label descriptionTitleLabel = new Label("Description:");
        VBox descriptionLogoBox = new VBox(descriptionTitleLabel, outputSampleLogoView);
        descriptionLogoBox.setSpacing(10.0);
        descriptionLogoBox.setMinWidth(165.0);
        descriptionLogoBox.setPrefWidth(165.0);
        descriptionLogoBox.setAlignment(Pos.TOP_LEFT);

        outputDescriptionFormatLabel.setWrapText(true);
        outputDescriptionFormatLabel.setTextOverrun(OverrunStyle.CLIP);
        outputDescriptionFormatLabel.setMinWidth(0);
        outputDescriptionFormatLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(outputDescriptionFormatLabel, Priority.ALWAYS);

        HBox descriptionOutputRow = new HBox(descriptionLogoBox, outputDescriptionFormatLabel);
        descriptionOutputRow.setSpacing(10.0);
        descriptionOutputRow.setAlignment(Pos.TOP_LEFT);
        descriptionOutputRow.setMinWidth(0);
        descriptionOutputRow.setMaxWidth(Double.MAX_VALUE);

        VBox outputSampleBox = new VBox(outputSampleTopRows, descriptionOutputRow);
        outputSampleBox.setSpacing(8.0);
        outputSampleBox.setMinWidth(0);
        outputSampleBox.setMaxWidth(Double.MAX_VALUE);

        FlowPane identityMatchingBox = new FlowPane();
        identityMatchingBox.setHgap(25.0);
        identityMatchingBox.setVgap(12.0);
        identityMatchingBox.getChildren().addAll(aedSelectorBox, epgIdBox, sportsBox, leaguesBox, scopePriorityLeagueBox);
        identityMatchingBox.setAlignment(Pos.CENTER_LEFT);
        VBox setttingsSection = createSection("Channel Scope", identityMatchingBox);

        Button epgtester = new Button("AI Regex");
        epgtester.setOnAction(e -> openRegexAiDialog(dialog));
        VBox space1 = createTitledSectionWithRightNode("Source Extraction", epgtester, epgTitleRegexBox, epgTimeRegexBox, epgTimeFormatBox, timezoneOffsetBox, epgDateRegexBox, epgDateBox, channelNameRegexBox, teamDelimeterBox, epgLogoBox);
        VBox space2 = createTitledSectionWithRightNode("Output Formats", refreshButton, epgCategoryBox, outputTimeFormatBox, nexteventTitleFormatBox, nexteventDescriptionFormatBox, titleFormatBox, descriptionFormatBox, eventBox, outputTimezoneOffsetBox, twoBoxes2);

        HBox spaces = new HBox(space1, space2);
        spaces.setSpacing(25.0);
        VBox optionsMatchingBox = createSection("Matching Rules", optionsBox2, groupedOptionsBox, finalMatchingLine);

        Button btnCloseRefresh = new Button("Close Tester");
        Button btnPopoutRefresh = new Button("Pop Out Tester");
        Button epgtester2 = new Button("AI Regex");
        epgtester2.setOnAction(e -> openRegexAiDialog(dialog));
        Button btnFindChannelRefresh = new Button("Find Assigned Channel");
        showFallbackTesterResult = new CheckBox("Show Fallback AED Result");
        showFallbackTesterResult.managedProperty().bind(showFallbackTesterResult.visibleProperty());
        showFallbackTesterResult.visibleProperty().bind(Bindings.createBooleanBinding(() -> regexFallback.isSelected() && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel,regexFallback.selectedProperty(),fallbackEpgid.selectedItemProperty()));
        showFallbackTesterResult.visibleProperty().addListener((obs, oldValue, newValue) -> {if (Boolean.TRUE.equals(newValue)) {updateTestOutput();}});
        showFallbackTesterResult.selectedProperty().addListener((obs, oldValue, newValue) -> {if (!suppressSelectionUpdates && showFallbackTesterResult.isVisible()) {updateTestOutput();}});
        fallbackTesterSourceLabel = createTesterValueLabel();
        fallbackTesterSourceLabel.managedProperty().bind(fallbackTesterSourceLabel.visibleProperty());
        fallbackTesterSourceLabel.visibleProperty().bind(Bindings.createBooleanBinding(() -> showFallbackTesterResult.isVisible() && showFallbackTesterResult.isSelected() && fallbackTesterSourceLabel.getText() != null && !fallbackTesterSourceLabel.getText().isBlank(),showFallbackTesterResult.visibleProperty(),showFallbackTesterResult.selectedProperty(),fallbackTesterSourceLabel.textProperty()));
        HBox fallbackTesterDetailsRow = new HBox(showFallbackTesterResult, fallbackTesterSourceLabel);
        fallbackTesterDetailsRow.setSpacing(10.0);
        fallbackTesterDetailsRow.setAlignment(Pos.CENTER_LEFT);
        Label testerModalTitle = new Label("AED Tester");
        testerModalTitle.getStyleClass().add("titulo");

        Label testerEpgIdLabel = new Label();
        testerEpgIdLabel.textProperty().bind(Bindings.createStringBinding(() -> epgIdField.getText() != null && !epgIdField.getText().isEmpty() ? "EPGID: " + epgIdField.getText() : "EPGID:", epgIdField.textProperty()));

        Region testerTitleSpacer = new Region();
        HBox.setHgrow(testerTitleSpacer, Priority.ALWAYS);

        HBox testerModalTitleBox = new HBox(testerModalTitle, publicRefreshTesterButton, btnFindChannelRefresh, btnCloseRefresh, btnPopoutRefresh, epgtester2, testerTitleSpacer, testerEpgIdLabel);
        testerModalTitleBox.setSpacing(10.0);
        testerModalTitleBox.setMaxWidth(Double.MAX_VALUE);
        testerModalTitleBox.setAlignment(Pos.CENTER_LEFT);

        VBox testerContent = new VBox(
                testerModalTitleBox,
                createSection(null, playlistSelectorBox, channelNameBox),
                fallbackTesterDetailsRow,
                createSection(null, testerBox),
                createTitledSection("Output Sample", outputSampleBox)
        );
        testerContent.setSpacing(12.0);
        testerContent.setMaxWidth(980);
        testerContent.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 15px; -fx-border-radius: 15px; -fx-background-radius: 15px; -fx-background-color: -fx-control-inner-background;");

        ScrollPane testerModalScrollPane = new ScrollPane(testerContent);
        testerModalScrollPane.setFitToWidth(true);
        testerModalScrollPane.setFitToHeight(false);
        testerModalScrollPane.setPannable(true);
        testerModalScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerModalScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        testerModalScrollPane.setStyle("-fx-background-color: transparent;");

        StackPane testerOverlay = new StackPane(testerModalScrollPane);
        testerOverlay.setVisible(false);
        testerOverlay.managedProperty().bind(testerOverlay.visibleProperty());
        testerOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45); -fx-padding: 20px;");
        final Stage[] testerTab = new Stage[1];
        final StackPane[] testerTabRoot = new StackPane[1];
        final boolean[] testerModalRedockedToOverlay = new boolean[1];
        PauseTransition testerRefreshDebounce = new PauseTransition(Duration.millis(200));
        testerRefreshDebounce.setOnFinished(e -> updateTestOutput(SportsMatchCachePolicy.REUSE));
        Runnable loadFreshTesterData = () -> {
            testerRefreshDebounce.stop();
            updateTestOutput(SportsMatchCachePolicy.BYPASS);
        };
        publicRefreshTesterButton.setOnAction(e -> loadFreshTesterData.run());
        final List<TextField> testerInputFields = List.of(epgTitleRegex, epgTimeRegex, timeFormat, epgDateRegex, dateFormatRegex, channelNameRegex, teamDelimiter, titleFormat, descriptionFormat, nextEventFormat,nextEventDescriptionFormat,outputtimeFormat,afterEvent,noEvent);
        for (TextField testerInputField : testerInputFields) {
            testerInputField.textProperty().addListener((obs, oldValue, newValue) -> {
                if (suppressPreviewUpdates) {
                    return;
                }
                if (testerOverlay.isVisible() || (testerTab[0] != null && testerTab[0].isShowing())) {
                    testerRefreshDebounce.playFromStart();
                }
            });
        }
        refreshButton.setOnAction(e -> {
            loadFreshTesterData.run();
            if (testerTab[0] != null && testerTab[0].isShowing()) {
                testerTab[0].toFront();
                return;
            }
            if (!testerOverlay.getChildren().contains(testerModalScrollPane)) {
                testerOverlay.getChildren().setAll(testerModalScrollPane);
            }
            testerOverlay.setVisible(true);
            btnPopoutRefresh.setText("Pop Out Tester");
        });
        btnCloseRefresh.setOnAction(e -> {
            if (testerTab[0] != null && testerTab[0].isShowing()) {
                testerTab[0].hide();
                return;
            }
            testerOverlay.setVisible(false);
        });
        btnFindChannelRefresh.setOnAction(e -> handleFindAssignedPreview(epgIdField, dialog, loadFreshTesterData, e));
        btnPopoutRefresh.setOnAction(e -> {
            if (testerTab[0] != null && testerTab[0].isShowing()) {
                testerTab[0].hide();
                return;
            }
            loadFreshTesterData.run();
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            if (!testerModalRedockedToOverlay[0]) {
                testerModalRedockedToOverlay[0] = true;
                testerOverlay.setVisible(false);
                testerTabRoot[0] = new StackPane(testerModalScrollPane);
                testerTab[0] = new Stage();
                testerTab[0].setTitle(new TextFormatter().format("AED Tester"));
                testerTab[0].getIcons().add(IPTVBoss.getIcon());
                testerTab[0].setMinWidth(700);
                testerTab[0].setMinHeight(450);
                testerTab[0].setWidth(1200);
                testerTab[0].setHeight(800);
                testerTab[0].setResizable(true);
                Scene testerScene = new Scene(testerTabRoot[0], 900, 800);
                if (IPTVBoss.getStyleSheet() != null) {
                    testerScene.getStylesheets().add(IPTVBoss.getStyleSheet());
                }
                testerTab[0].setScene(testerScene);
                IPTVBoss.initFloatingWindowOwner(testerTab[0], dialogStage);
                testerTab[0].setOnHidden(ev -> {
                    testerModalRedockedToOverlay[0] = false;
                    testerTab[0] = null;
                    testerTabRoot[0] = null;
                    testerOverlay.getChildren().setAll(testerModalScrollPane);
                    testerOverlay.setVisible(false);
                    btnPopoutRefresh.setText("Pop Out Tester");
                });
            }
            testerTabRoot[0].getChildren().setAll(testerModalScrollPane);
            testerTab[0].show();
            testerTab[0].toFront();
            btnPopoutRefresh.setText("Close Tester");
        });

        ProgressIndicator refreshStatusSpinner = new ProgressIndicator();
        refreshStatusSpinner.setMaxSize(18, 18);
        refreshStatusSpinner.setPrefSize(18, 18);
        refreshStatusSpinner.setVisible(false);
        refreshStatusSpinner.managedProperty().bind(refreshStatusSpinner.visibleProperty());
        Label refreshStatusLabel = new Label();
        refreshStatusLabel.setWrapText(true);
        HBox refreshStatusBox = new HBox(refreshStatusSpinner, refreshStatusLabel);
        refreshStatusBox.setSpacing(8.0);
        refreshStatusBox.setAlignment(Pos.CENTER_LEFT);
        refreshStatusBox.setVisible(false);
        refreshStatusBox.managedProperty().bind(refreshStatusBox.visibleProperty());
        refreshStatusBox.setStyle("-fx-background-color: rgba(0,0,0,0.04);" + "-fx-border-color: rgba(0,0,0,0.14);" + "-fx-border-radius: 8px;" + "-fx-background-radius: 8px;" + "-fx-padding: 8px 10px;");

        VBox yAll = new VBox(setttingsSection, spaces, optionsMatchingBox, refreshStatusBox);
        yAll.setSpacing(12.0);
        yAll.setFillWidth(true);
        yAll.setMinHeight(Region.USE_PREF_SIZE);
        yAll.setStyle("-fx-padding: 5px;");
        dialogContentScrollPane.setContent(yAll);
        dialogContentRoot.getChildren().addAll(dialogContentScrollPane, testerOverlay);

        ButtonType newType = new ButtonType("New");
        ButtonType copyType = new ButtonType("Copy");
        ButtonType deleteType = new ButtonType("Delete");
        ButtonType exportType = new ButtonType("Export");
        ButtonType importType = new ButtonType("Import");
        ButtonType saveType = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.OK, ButtonType.CANCEL, newType, copyType, deleteType, exportType, importType);
        dialog.getDialogPane().setContent(dialogContentRoot);
        suppressPreviewUpdates = false;
        Platform.runLater(epgIdField::requestFocus);

        Supplier<EpgAdvancedDummyChannel> buildChannelFromForm = () -> {
            int hoursAfterValue = Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault());
            int hoursBeforeValue = Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault());
            int signingOffLength = Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault());
            int signingOffCutoffHour = Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault());
            int eventWindow = getBossEventWindowMinutes();

            EpgAdvancedDummyChannel chan = activeChannelRef[0];
            if (activeEditModeRef[0] && chan != null && chan.getOutputId().equalsIgnoreCase(epgIdField.getText())) {
                chan.setTitleRegex(epgTitleRegex.getText());
                chan.setTimeRegex(epgTimeRegex.getText());
                chan.setTimeFormat(timeFormat.getText());
                chan.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
                chan.setRegexFallback(regexFallback.isSelected());
                if (!Objects.equals(chan.getDateRegex(), epgDateRegex.getText())) chan.setDateRegex(epgDateRegex.getText());
                if (!Objects.equals(chan.getDateFormat(), dateFormatRegex.getText())) chan.setDateFormat(dateFormatRegex.getText());
                if (!Objects.equals(chan.getLogo(), epgLogo.getText())) chan.setLogo(epgLogo.getText());
                chan.setCategory(epgCategory.getText());
                chan.setSourceId(EpgSourceIds.DUMMY);
                String dur = epgDuration.getSelectionModel().getSelectedItem();
                switch (dur) {
                    case "30 Minutes" -> chan.setDuration(EpgDuration.MIN30);
                    case "1 Hour" -> chan.setDuration(EpgDuration.MIN60);
                    case "2 Hours" -> chan.setDuration(EpgDuration.MIN120);
                    case "3 Hours" -> chan.setDuration(EpgDuration.MIN180);
                    case "4 Hours" -> chan.setDuration(EpgDuration.MIN240);
                    case "6 Hours" -> chan.setDuration(EpgDuration.MIN360);
                    default -> chan.setDuration(EpgDuration.MIN30);
                }
                String entryDur = entryDuration.getSelectionModel().getSelectedItem();
                switch (entryDur) {
                    case "30 Minutes" -> chan.setEntryDuration(EpgDuration.MIN30);
                    case "1 Hour" -> chan.setEntryDuration(EpgDuration.MIN60);
                    case "2 Hours" -> chan.setEntryDuration(EpgDuration.MIN120);
                    case "3 Hours" -> chan.setEntryDuration(EpgDuration.MIN180);
                    case "4 Hours" -> chan.setEntryDuration(EpgDuration.MIN240);
                    case "6 Hours" -> chan.setEntryDuration(EpgDuration.MIN360);
                    default -> chan.setEntryDuration(EpgDuration.MIN30);
                }
                chan.setOutputTimeFormat(outputtimeFormat.getText());
                chan.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());

                String currentRegex = chan.getChannelNameRegex();
                if (currentRegex == null || currentRegex.isEmpty() || !currentRegex.equals(channelNameRegex.getText())) {
                    chan.setChannelNameRegex(channelNameRegex.getText());
                }
                chan.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());

                chan.setOutputTitleFormat(titleFormat.getText());
                chan.setOutputDescriptionFormat(descriptionFormat.getText());
                chan.setNextEventFormat(nextEventFormat.getText());
                chan.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
                chan.setTeamDelimiter(teamDelimiter.getText());
                chan.setAfterEventFormat(afterEvent.getText());
                chan.setNoEventFormat(noEvent.getText());
                chan.setSimpleRegexDummy(isSimpleRegexDummySelected());
                chan.setUseAmericanLogo(isSportsUseAmericanLogoSelected());

                String selectedSportsIds = getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds());
                chan.setSportsIds(selectedSportsIds);
                if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                    String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","));
                    if (!leagueIds.equalsIgnoreCase(chan.getLeagueIds())) {
                        chan.setLeagueIds(leagueIds);
                    }
                    if ((chan.isMatchByDisplayName() != matchByDisplayName.isSelected()) || (chan.isMatchByName() != matchByName.isSelected()) || (chan.isMatchByLocation() != matchByLocation.isSelected()) || (chan.isMatchByAbbreviation() != matchByAbbreviation.isSelected()) || (chan.isUseFuzzyMatching() != allowFuzzyMatch.isSelected()) || (chan.isUseAmericanLogo() != isSportsUseAmericanLogoSelected())) {
                        chan.setMatchByDisplayName(matchByDisplayName.isSelected());
                        chan.setMatchByName(matchByName.isSelected());
                        chan.setMatchByLocation(matchByLocation.isSelected());
                        chan.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                        chan.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                        chan.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
                    }
                } else {
                    chan.setLeagueIds(null);
                    chan.setMatchByDisplayName(false);
                    chan.setMatchByName(false);
                    chan.setMatchByLocation(false);
                    chan.setMatchByAbbreviation(false);
                    chan.setUseFuzzyMatching(false);
                }
                chan.setSettingsUpdated(System.currentTimeMillis());
                chan.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
                chan.setHoursAhead(hoursAfterValue);
                chan.setHoursBack(hoursBeforeValue);
                chan.setAfterEvent(signingOffLength);
                chan.setSigningOffCutoffHour(signingOffCutoffHour);
                chan.setBossEventWindowMinutes(eventWindow);
                chan.setNormalizeOutput(normalize.isSelected());
                normalizeNewChannelDefaults(chan);
                return chan;
            }
            EpgAdvancedDummyChannel newChan = new EpgAdvancedDummyChannel();
            newChan.setId(epgIdField.getText());
            newChan.setTitleRegex(epgTitleRegex.getText());
            newChan.setTimeRegex(epgTimeRegex.getText());
            newChan.setTimeFormat(timeFormat.getText());
            newChan.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
            newChan.setDateRegex(epgDateRegex.getText());
            newChan.setDateFormat(dateFormatRegex.getText());
            newChan.setSourceId(EpgSourceIds.DUMMY);
            String origId = epgIdField.getText();
            newChan.setOriginalId(origId);
            // Append a counter until the id is free in the database.
            String newId = origId;
            int idx = 1;
            while (IPTVBoss.getDatabase().hasEpgidKey(newId)) {
                newId = origId + idx;
                idx++;
            }
            newChan.setId(newId);
            newChan.setLogo(epgLogo.getText());
            newChan.setCategory(epgCategory.getText());
            ArrayList<String> nameList = new ArrayList<String>();
            newChan.setNames(nameList);
            newChan.setSourceId(epgSource.getSourceid());
            String dur2 = epgDuration.getSelectionModel().getSelectedItem();
            switch (dur2) {
                case "30 Minutes" -> newChan.setDuration(EpgDuration.MIN30);
                case "1 Hour" -> newChan.setDuration(EpgDuration.MIN60);
                case "2 Hours" -> newChan.setDuration(EpgDuration.MIN120);
                case "3 Hours" -> newChan.setDuration(EpgDuration.MIN180);
                case "4 Hours" -> newChan.setDuration(EpgDuration.MIN240);
                case "6 Hours" -> newChan.setDuration(EpgDuration.MIN360);
                default -> newChan.setDuration(EpgDuration.MIN30);
            }
            String entryDur2 = entryDuration.getSelectionModel().getSelectedItem();
            switch (entryDur2) {
                case "30 Minutes" -> newChan.setEntryDuration(EpgDuration.MIN30);
                case "1 Hour" -> newChan.setEntryDuration(EpgDuration.MIN60);
                case "2 Hours" -> newChan.setEntryDuration(EpgDuration.MIN120);
                case "3 Hours" -> newChan.setEntryDuration(EpgDuration.MIN180);
                case "4 Hours" -> newChan.setEntryDuration(EpgDuration.MIN240);
                case "6 Hours" -> newChan.setEntryDuration(EpgDuration.MIN360);
                default -> newChan.setEntryDuration(EpgDuration.MIN30);
            }
            newChan.setOutputTimeFormat(outputtimeFormat.getText());
            newChan.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());

            newChan.setChannelNameRegex(channelNameRegex.getText());
            newChan.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());

            newChan.setOutputTitleFormat(titleFormat.getText());
            newChan.setOutputDescriptionFormat(descriptionFormat.getText());
            newChan.setNextEventFormat(nextEventFormat.getText());
            newChan.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
            newChan.setTeamDelimiter(teamDelimiter.getText());
            newChan.setAfterEventFormat(afterEvent.getText());
            newChan.setNoEventFormat(noEvent.getText());
            newChan.setRegexFallback(regexFallback.isSelected());
            newChan.setSimpleRegexDummy(isSimpleRegexDummySelected());
            newChan.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
            newChan.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
            if (leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()) {
                String leagueIds = leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","));
                newChan.setLeagueIds(leagueIds);
                newChan.setMatchByDisplayName(matchByDisplayName.isSelected());
                newChan.setMatchByName(matchByName.isSelected());
                newChan.setMatchByLocation(matchByLocation.isSelected());
                newChan.setMatchByAbbreviation(matchByAbbreviation.isSelected());
                newChan.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
                newChan.setSettingsUpdated(System.currentTimeMillis());
            } else {
                newChan.setLeagueIds(null);
            }
            newChan.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
            newChan.setSettingsUpdated(System.currentTimeMillis());
            newChan.setHoursAhead(hoursAfterValue);
            newChan.setHoursBack(hoursBeforeValue);
            newChan.setAfterEvent(signingOffLength);
            newChan.setSigningOffCutoffHour(signingOffCutoffHour);
            newChan.setBossEventWindowMinutes(eventWindow);
            newChan.setNormalizeOutput(normalize.isSelected());
            normalizeNewChannelDefaults(newChan);
            return newChan;
        };
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveType);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        Button newButton = (Button) dialog.getDialogPane().lookupButton(newType);
        Button copyButton = (Button) dialog.getDialogPane().lookupButton(copyType);
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteType);
        Button exportButton = (Button) dialog.getDialogPane().lookupButton(exportType);
        Button importButton = (Button) dialog.getDialogPane().lookupButton(importType);

        Consumer<EpgAdvancedDummyChannel> persistSavedChannel = savedChan -> {
            if (savedChan == null) {
                return;
            }

            chan = savedChan;
            if (activeEditModeRef[0] && activeChannelRef[0] != null) {
                if (savedChan.getOutputId().equalsIgnoreCase(activeChannelRef[0].getOutputId())) {
                    epgSource.updateEpgChannel(savedChan);
                } else {
                    epgSource.removeEpgChannel(activeChannelRef[0]);
                    epgSource.addEpgChannel(savedChan);
                }
            } else {
                epgSource.addEpgChannel(savedChan);
            }

            activeChannelRef[0] = savedChan;
            activeEditModeRef[0] = true;
            originalChannel = savedChan;
            this.edit = true;
            refreshAedSelectorItems.run();
            syncAedSelectorSelection.accept(savedChan);
            savedFormStateRef[0] = captureFormState.get();

            if (dummyList != null) {
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
        };

        Runnable refreshTesterIfVisible = () -> {
            if (testerOverlay.isVisible() || (testerTab[0] != null && testerTab[0].isShowing())) {
                updateTestOutput();
            }
        };

        Supplier<EpgAdvancedDummyChannel> buildDraftChannelFromForm = () -> {
            EpgAdvancedDummyChannel draft = new EpgAdvancedDummyChannel();
            draft.setId(epgIdField.getText());
            draft.setOriginalId(epgIdField.getText());
            draft.setTitleRegex(epgTitleRegex.getText());
            draft.setTimeRegex(epgTimeRegex.getText());
            draft.setTimeFormat(timeFormat.getText());
            draft.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
            draft.setDateRegex(epgDateRegex.getText());
            draft.setDateFormat(dateFormatRegex.getText());
            draft.setLogo(epgLogo.getText());
            draft.setCategory(epgCategory.getText());
            draft.setNames(new ArrayList<>());
            draft.setSourceId(epgSource.getSourceid());
            draft.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
            draft.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
            draft.setOutputTimeFormat(outputtimeFormat.getText());
            draft.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
            draft.setChannelNameRegex(channelNameRegex.getText());
            draft.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
            draft.setOutputTitleFormat(titleFormat.getText());
            draft.setOutputDescriptionFormat(descriptionFormat.getText());
            draft.setNextEventFormat(nextEventFormat.getText());
            draft.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
            draft.setTeamDelimiter(teamDelimiter.getText());
            draft.setAfterEventFormat(afterEvent.getText());
            draft.setNoEventFormat(noEvent.getText());
            draft.setRegexFallback(regexFallback.isSelected());
            draft.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
            draft.setLeagueIds(leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty() ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(",")) : null);
            draft.setMatchByDisplayName(matchByDisplayName.isSelected());
            draft.setMatchByName(matchByName.isSelected());
            draft.setMatchByLocation(matchByLocation.isSelected());
            draft.setMatchByAbbreviation(matchByAbbreviation.isSelected());
            draft.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
            draft.setSimpleRegexDummy(isSimpleRegexDummySelected());
            draft.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
            draft.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
            draft.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
            draft.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
            draft.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
            draft.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
            draft.setBossEventWindowMinutes(getBossEventWindowMinutes());
            draft.setNormalizeOutput(normalize.isSelected());
            draft.setSettingsUpdated(System.currentTimeMillis());
            return draft;
        };

        ExecutorService saveRefreshExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread refreshThread = new Thread(runnable, "aed-save-refresh");
            refreshThread.setDaemon(true);
            return refreshThread;
        });
        final AtomicReference<ActiveRefreshExecution> activeRefresh = new AtomicReference<>();
        final AtomicReference<ProgressWait> activeProgressWait = new AtomicReference<>();
        final PauseTransition[] refreshStatusHide = new PauseTransition[1];
        final boolean[] dialogClosed = new boolean[1];
        final boolean[] savingForClose = new boolean[1];
        final String refreshSuccessStyle = "-fx-text-fill: #1f6f43;";
        final String refreshWarningStyle = "-fx-text-fill: #8a6d3b;";
        final Runnable cancelHideRefreshStatus = () -> {
            if (refreshStatusHide[0] != null) {
                refreshStatusHide[0].stop();
                refreshStatusHide[0] = null;
            }
        };
        final Runnable hideRefreshStatusNow = () -> {
            cancelHideRefreshStatus.run();
            refreshStatusBox.setVisible(false);
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText("");
            refreshStatusLabel.setStyle("");
        };
        final Runnable showRefreshInProgress = () -> {
            if (dialogClosed[0]) {
                return;
            }
            cancelHideRefreshStatus.run();
            refreshStatusLabel.setText("Refreshing assigned AED channels...");
            refreshStatusLabel.setStyle("");
            refreshStatusSpinner.setVisible(true);
            refreshStatusBox.setVisible(true);
        };
        final Consumer<Boolean> setDialogButtonsDisabled = disabled -> {
            saveButton.setDisable(disabled);
            okButton.setDisable(disabled);
            cancelButton.setDisable(disabled);
            newButton.setDisable(disabled);
            copyButton.setDisable(disabled);
            deleteButton.setDisable(disabled);
            exportButton.setDisable(disabled);
            importButton.setDisable(disabled);
        };
        final BiConsumer<String, String> showRefreshCompletionMessage = (message, style) -> {
            if (dialogClosed[0]) {
                return;
            }
            cancelHideRefreshStatus.run();
            refreshStatusSpinner.setVisible(false);
            refreshStatusLabel.setText(message);
            refreshStatusLabel.setStyle(style == null ? "" : style);
            refreshStatusBox.setVisible(true);
        };
        final BiConsumer<ActiveRefreshExecution, Integer> scheduleRefreshStatusHide = (execution, delayMillis) -> {
            if (dialogClosed[0]) {
                if (execution.request.closeDialogWhenDone()) {
                    savingForClose[0] = false;
                    setDialogButtonsDisabled.accept(false);
                }
                return;
            }
            cancelHideRefreshStatus.run();
            refreshStatusHide[0] = new PauseTransition(Duration.millis(delayMillis));
            refreshStatusHide[0].setOnFinished(event -> {
                hideRefreshStatusNow.run();
                if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                    savingForClose[0] = false;
                    setDialogButtonsDisabled.accept(false);
                    dialog.setResult(execution.request.savedChannel());
                    dialog.close();
                }
            });
            refreshStatusHide[0].playFromStart();
        };
        final BiConsumer<ActiveRefreshExecution, Throwable> failRefresh = (execution, throwable) -> {
            if (execution.escalationTimer != null) {
                execution.escalationTimer.stop();
            }
            activeRefresh.compareAndSet(execution, null);
            hideRefreshStatusNow.run();
            savingForClose[0] = false;
            setDialogButtonsDisabled.accept(false);
            if (!execution.progressWaitShown && !dialogClosed[0]) {
                if (throwable instanceof Exception exception && IPTVBoss.getErrorHandler() != null) {
                    IPTVBoss.getErrorHandler().handleError("Error Refreshing AEDs", "Refreshing AEDs", exception);
                } else if (IPTVBoss.getMainLogger() != null) {
                    IPTVBoss.getMainLogger().write("Error Refreshing AEDs: " + throwable, LogLevel.INFO);
                }
            }
        };
        final BiConsumer<ActiveRefreshExecution, AedAssignedChannelRefreshService.RefreshResult> finishRefresh =
                (execution, result) -> {
                    if (execution.escalationTimer != null) {
                        execution.escalationTimer.stop();
                    }
                    activeRefresh.compareAndSet(execution, null);
                    if (result.isCompleteFailure()) {
                        failRefresh.accept(execution, result.toException());
                        return;
                    }
                    if (IPTVBoss.getLayoutsEditorPane() != null) {
                        IPTVBoss.getLayoutsEditorPane().updateChannelList();
                        IPTVBoss.getLayoutsEditorPane().updateChannel();
                    }
                    if (execution.progressWaitShown && !result.isPartialFailure()) {
                        hideRefreshStatusNow.run();
                        if (execution.request.closeDialogWhenDone() && !dialogClosed[0]) {
                            savingForClose[0] = false;
                            setDialogButtonsDisabled.accept(false);
                            dialog.setResult(execution.request.savedChannel());
                            dialog.close();
                        }
                        return;
                    }
                    if (result.isPartialFailure()) {
                        showRefreshCompletionMessage.accept("AED saved, but some assigned channels failed to refresh.",
                                refreshWarningStyle);
                        scheduleRefreshStatusHide.accept(execution,
                                execution.request.closeDialogWhenDone() ? 1500 : 2200);
                        return;
                    }
                    if (result.totalAssignedChannels() == 0) {
                        showRefreshCompletionMessage.accept("No assigned AED channels to refresh.", refreshSuccessStyle);
                        scheduleRefreshStatusHide.accept(execution,
                                execution.request.closeDialogWhenDone() ? 500 : 1000);
                        return;
                    }
                    showRefreshCompletionMessage.accept("Assigned AED channels refreshed.", refreshSuccessStyle);
                    scheduleRefreshStatusHide.accept(execution,
                            execution.request.closeDialogWhenDone() ? 700 : 1200);
                };
        final BiFunction<EpgAdvancedDummyChannel, Boolean, CompletableFuture<AedAssignedChannelRefreshService.RefreshResult>>
                queueAssignedChannelsRefresh = (savedChan, closeDialogAfterRefresh) -> {
                    ActiveRefreshExecution execution = new ActiveRefreshExecution(
                            new RefreshRequest(savedChan, closeDialogAfterRefresh));
                    if (!execution.accepted()) {
                        failRefresh.accept(execution, new RejectedExecutionException(
                                "AED refresh rejected because GUI shutdown is pending"));
                        return execution.completion;
                    }
                    try {
                        Platform.runLater(() -> {
                            if (dialogClosed[0] || execution.completion.isDone()) {
                                return;
                            }
                            activeRefresh.set(execution);
                            showRefreshInProgress.run();
                            // Escalate to a progress window when the refresh takes longer than a second.
                            execution.escalationTimer = new PauseTransition(Duration.millis(1_000));
                            execution.escalationTimer.setOnFinished(event -> {
                                if (dialogClosed[0] || execution.completion.isDone() || activeRefresh.get() != execution) {
                                    return;
                                }
                                hideRefreshStatusNow.run();
                                ProgressWait progressWait = new ProgressWait(
                                        activeProgressWait::getAndSet,
                                        () -> {
                                            Window owner = dialogContentRoot.getScene() == null
                                                    ? null
                                                    : dialogContentRoot.getScene().getWindow();
                                            if (owner != null) {
                                                Platform.runLater(owner::requestFocus);
                                            }
                                        });
                                execution.progressWaitShown = true;
                                progressWait.showWindow("Refreshing Assigned AEDs",
                                        "Refreshing assigned channels for AED: " + savedChan.getOutputId(),
                                        "Please wait...");
                                execution.completion.whenComplete((result, failure) -> progressWait.close());
                            });
                            execution.escalationTimer.playFromStart();
                        });
                    } catch (Throwable throwable) {
                        execution.completion.completeExceptionally(throwable);
                        failRefresh.accept(execution, throwable);
                        return execution.completion;
                    }
                    CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> refreshFuture = submitRefreshProducer(
                            saveRefreshExecutor,
                            () -> AedAssignedChannelRefreshService.refreshAssignedChannels(
                                    savedChan),
                            execution.producerOwnership::setWorker);
                    refreshFuture.whenComplete((result, throwable) -> {
                        if (throwable == null) {
                            execution.completion.complete(result);
                            try {
                                Platform.runLater(() -> finishRefresh.accept(execution, result));
                            } catch (Throwable dispatchFailure) {
                                failRefresh.accept(execution, dispatchFailure);
                            }
                        } else {
                            execution.completion.completeExceptionally(throwable);
                            try {
                                Platform.runLater(() -> failRefresh.accept(execution, throwable));
                            } catch (Throwable dispatchFailure) {
                                failRefresh.accept(execution, dispatchFailure);
                            }
                        }
                    });
                    return execution.completion;
                };
        final Function<Boolean, EpgAdvancedDummyChannel> saveAndRefresh = closeDialogAfterRefresh -> {
            EpgAdvancedDummyChannel savedChan = buildChannelFromForm.get();
            persistSavedChannel.accept(savedChan);
            queueAssignedChannelsRefresh.apply(savedChan, closeDialogAfterRefresh);
            return savedChan;
        };

        // Returns "none", "save", "discard" or "cancel".
        Supplier<String> promptUnsavedChangesAction = () -> {
            if (savedFormStateRef[0] == null || savedFormStateRef[0].equals(captureFormState.get())) {
                return "none";
            }
            Alert changeAlert = new Alert(Alert.AlertType.CONFIRMATION);
            changeAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
            themeDialog(changeAlert);
            changeAlert.setTitle("Unsaved Changes");
            changeAlert.setHeaderText("Save changes before replacing the current AED?");
            ButtonType saveAndSwitchType = new ButtonType("Save");
            ButtonType discardAndSwitchType = new ButtonType("Discard");
            ButtonType cancelAndSwitchType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            changeAlert.getButtonTypes().setAll(saveAndSwitchType, discardAndSwitchType, cancelAndSwitchType);
            Optional<ButtonType> choice = changeAlert.showAndWait();
            if (choice.isEmpty() || choice.get() == cancelAndSwitchType) {
                return "cancel";
            }
            if (choice.get() == saveAndSwitchType) {
                if (!isValid(epgIdField, epgTitleRegex)) {
                    return "cancel";
                }
                saveAndRefresh.apply(false);
                return "save";
            }
            return "discard";
        };

        Function<EpgAdvancedDummyChannel, Boolean> handleAedSwitch = targetChannel -> {
            if (targetChannel == null || Objects.equals(targetChannel, activeChannelRef[0])) {
                return true;
            }
            String action = promptUnsavedChangesAction.get();
            if ("cancel".equals(action)) {
                return false;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(targetChannel, true);
            refreshTesterIfVisible.run();
            return true;
        };
        aedSelector.selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if (aedSelectorSyncingRef[0]) {
                return;
            }
            EpgAdvancedDummyChannel selectedChannel = newValue;
            if (selectedChannel == null || Objects.equals(selectedChannel, activeChannelRef[0])) {
                syncAedSelectorSelection.accept(activeChannelRef[0]);
                return;
            }
            if (!Boolean.TRUE.equals(handleAedSwitch.apply(selectedChannel))) {
                syncAedSelectorSelection.accept(activeChannelRef[0]);
            }
        });
        fallbackEditButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel selectedFallback
                    && !Boolean.TRUE.equals(handleAedSwitch.apply(selectedFallback))) {
                event.consume();
            }
        });
        dialog.setOnCloseRequest(event -> {
            if (!savingForClose[0]) {
                return;
            }
            event.consume();
        });

        // Save keeps the dialog open; only OK closes it once the refresh has finished.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            if (!isValid(epgIdField, epgTitleRegex)) {
                return;
            }
            saveAndRefresh.apply(false);
        });

        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            if (!isValid(epgIdField, epgTitleRegex)) {
                return;
            }
            savingForClose[0] = true;
            setDialogButtonsDisabled.accept(true);
            saveAndRefresh.apply(true);
        });

        newButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            String action = promptUnsavedChangesAction.get();
            if ("cancel".equals(action)) {
                return;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(null, false);
            refreshTesterIfVisible.run();
        });

        copyButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            String action = promptUnsavedChangesAction.get();
            if ("cancel".equals(action)) {
                return;
            }
            activeChannelRef[0] = null;
            originalChannel = null;
            updateLinkedChannelsOnSave = false;
            EpgAdvancedDummyChannel copyDraft = buildDraftChannelFromForm.get();
            copyDraft.setOutputId("");
            copyDraft.setOriginalId("");
            loadAedIntoForm.accept(copyDraft, false);
            refreshTesterIfVisible.run();
        });

        deleteButtonRef[0] = deleteButton;
        deleteButton.setDisable(!activeEditModeRef[0] || activeChannelRef[0] == null);
        deleteButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            if (!activeEditModeRef[0] || activeChannelRef[0] == null) {
                return;
            }

            EpgAdvancedDummyChannel chan = activeChannelRef[0];
            Alert deleteSafety = new Alert(Alert.AlertType.CONFIRMATION);
            deleteSafety.initOwner(dialog.getDialogPane().getScene().getWindow());
            themeDialog(deleteSafety);
            deleteSafety.setTitle("Delete Dummy");
            deleteSafety.setHeaderText("Are you sure you want to delete '" + chan.getOutputId() + "'?");

            Optional<ButtonType> result = deleteSafety.showAndWait();
            if (!result.isEmpty() && result.get() == ButtonType.OK) {
                epgSource.removeEpgChannel(chan);
                if (dummyList != null) {
                    dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels()));
                }
                loadAedIntoForm.accept(null, false);
                updateLinkedChannelsOnSave = false;
                refreshAedSelectorItems.run();
                refreshTesterIfVisible.run();
            }
        });

        exportButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            EpgAdvancedDummyChannel chan = activeChannelRef[0];
            if (!activeEditModeRef[0] || chan == null) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(alert);
                alert.setTitle("Error");
                alert.setHeaderText("Unable to export because AED is not saved.");
                alert.showAndWait();
                return;
            }
            if (savedFormStateRef[0] == null || !savedFormStateRef[0].equals(captureFormState.get())) {
                Alert exportAlert = new Alert(Alert.AlertType.WARNING);
                exportAlert.initOwner(dialog.getDialogPane().getScene().getWindow());
                themeDialog(exportAlert);
                exportAlert.setTitle("Unsaved Changes");
                exportAlert.setHeaderText("Save the current AED changes before exporting, or the export will use the last saved version.");
                if (exportAlert.showAndWait().isEmpty()) {
                    return;
                }
            }
            exportAdvancedDummy(chan, dialog);
        });

        importButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            String action = promptUnsavedChangesAction.get();
            if ("cancel".equals(action)) {
                return;
            }
            EpgAdvancedDummyChannel draftDummy = importAdvancedDummy(dialog);
            if (draftDummy == null) {
                return;
            }
            updateLinkedChannelsOnSave = false;
            loadAedIntoForm.accept(draftDummy, false);
            refreshTesterIfVisible.run();
        });

        dialog.setOnHidden(event -> {
            testerChannelSelectorClosed = true;
            testerChannelLabelGeneration.incrementAndGet();
            dialogClosed[0] = true;
            selectorClosedRef[0] = true;
            selectorGeneration.incrementAndGet();
            testerRefreshDebounce.stop();
            hideRefreshStatusNow.run();
            ProgressWait activeWait = activeProgressWait.getAndSet(null);
            if (activeWait != null) {
                activeWait.close();
            }
            saveRefreshExecutor.shutdownNow();
            testerOverlay.setVisible(false);
            if (testerTab[0] != null && testerTab[0].isShowing()) {
                testerTab[0].hide();
            }
        });

        dialog.showAndWait();

        return chan;
    }

    // One save-triggered refresh of the AED's assigned channels.
    private static final class ActiveRefreshExecution {
        private final RefreshRequest request;
        private final CompletableFuture<AedAssignedChannelRefreshService.RefreshResult> completion = new CompletableFuture<>();
        private final ProgressWaitHandler.Ownership producerOwnership;
        private PauseTransition escalationTimer;
        private boolean progressWaitShown;

        private ActiveRefreshExecution(RefreshRequest request) {
            this.request = request;
            this.producerOwnership = IPTVBoss.getProgressWaitHandler().registerProducer(
                    "AED assigned-channel refresh", false, true, false, null);
            if (this.producerOwnership == null) {
                this.completion.completeExceptionally(new RejectedExecutionException(
                        "AED refresh rejected because GUI shutdown is pending"));
                return;
            }
            this.completion.whenComplete((result, throwable) -> this.producerOwnership.release(
                    throwable == null && (result == null || !result.isCompleteFailure())
                            ? ProgressWaitHandler.LifecycleState.SUCCEEDED
                            : ProgressWaitHandler.LifecycleState.FAILED));
        }

        private boolean accepted() {
            return producerOwnership != null;
        }

        private void awaitOrThrow() {
            AedAssignedChannelRefreshService.RefreshResult result = completion.join();
            if (result.isCompleteFailure()) {
                throw result.toException();
            }
        }
    }

    private EpgChannel getSelectedItem(final String fallBackId) {
        if (fallBackId == null || fallBackId.isEmpty()) {
            return null;
        }
        for (final EpgChannel epgChannel : fallbackEpgid.getItems()) {
            if (epgChannel != null && epgChannel.getOutputId() != null
                    && epgChannel.getOutputId().equalsIgnoreCase(fallBackId)) {
                return epgChannel;
            }
        }
        return null;
    }

    private static String firstStoredName(final EpgChannel channel) {
        return channel != null && channel.getNames() != null && !channel.getNames().isEmpty()
                ? channel.getNames().getFirst()
                : "";
    }

    private void updateLeagueList(boolean setDefaults) {
        List<BossSport> selectedSports = getSelectedSports();
        LinkedHashSet<String> retainedLeagueIds = new LinkedHashSet<String>();
        if (leaguesComboBox.getSelectedItems() != null) {
            for (BossLeague selectedLeague : leaguesComboBox.getSelectedItems()) {
                retainedLeagueIds.add(selectedLeague.uid());
            }
        }

        if (!selectedSports.isEmpty()) {
            LinkedHashMap<String, BossLeague> availableLeagues = new LinkedHashMap<String, BossLeague>();
            Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
            selectedSports.stream()
                    .sorted(Comparator.comparing(BossSport::name, safeStringComparator))
                    .forEach(sport -> IPTVBoss.getEpgManger().getBossLeaguesForSport(sport.uid()).stream()
                            .sorted(Comparator.comparing(BossLeague::displayNameOrName, safeStringComparator))
                            .forEach(league -> availableLeagues.putIfAbsent(league.uid(), league)));

            // Previously selected leagues first, then alphabetical
            List<BossLeague> sortedLeagues = new ArrayList<BossLeague>(availableLeagues.values());
            sortedLeagues.sort(Comparator
                    .comparing((BossLeague league) -> !retainedLeagueIds.contains(league.uid()))
                    .thenComparing(BossLeague::displayNameOrName, safeStringComparator));

            leaguesComboBox.setItems(FXCollections.observableList(sortedLeagues));

            for (String leagueId : retainedLeagueIds) {
                BossLeague selectedLeague = getLeagueComboItemByUid(leagueId);
                if (selectedLeague != null) {
                    leaguesComboBox.setItemAsSelected(selectedLeague);
                }
            }
            updateCheckBoxes(true);

            final boolean espnPlusOnly = selectedSports.size() == 1
                    && selectedSports.getFirst().uid().equalsIgnoreCase("s:espn_plus");

            if (espnPlusOnly) {
                matchByLocation.setDisable(true);
                matchByAbbreviation.setDisable(true);
            } else {
                matchByLocation.setDisable(false);
                matchByAbbreviation.setDisable(false);
            }

            if (setDefaults) {
                if (espnPlusOnly) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(false);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(true);
                } else if (selectedSports.size() > 1) {
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(selectedSports.stream()
                            .allMatch(sport -> !IPTVBoss.getVsSports().contains(sport.uid().toLowerCase())));
                } else {
                    BossSport sportsType = selectedSports.getFirst();
                    matchByDisplayName.setSelected(true);
                    matchByName.setSelected(true);
                    matchByLocation.setSelected(true);
                    matchByAbbreviation.setSelected(false);
                    allowFuzzyMatch.setSelected(true);
                    setSportsUseAmericanLogoSelection(!IPTVBoss.getVsSports().contains(sportsType.uid().toLowerCase()));
                }
            }
            refreshInheritedFieldPrompts();
        } else {
            leaguesComboBox.setItems(FXCollections.observableList(new ArrayList<BossLeague>()));
            leaguesComboBox.clearSelection();
            updateCheckBoxes(false);
            refreshInheritedFieldPrompts();
        }
    }

    private void updateCheckBoxes(boolean toggle) {
        matchBox.setVisible(toggle);
        allowFuzzyMatch.setVisible(toggle);
        if (simpleRegexDummy != null) {
            simpleRegexDummy.setVisible(!toggle);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setVisible(toggle);
        }
        refreshInheritedFieldPrompts();
    }

    private void setModeDependentCheckboxSelections(boolean simpleRegexDummy, boolean sportsUseAmericanLogo) {
        if (this.simpleRegexDummy != null) {
            this.simpleRegexDummy.setSelected(simpleRegexDummy);
        }
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(sportsUseAmericanLogo);
        }
    }

    private void setSportsUseAmericanLogoSelection(boolean selected) {
        if (useAmericanLogo != null) {
            useAmericanLogo.setSelected(selected);
        }
    }

    private boolean hasActiveSportsMatching() {
        return leaguesComboBox != null
                && leaguesComboBox.getSelectedItems() != null
                && !leaguesComboBox.getSelectedItems().isEmpty()
                && !getSelectedSports().isEmpty();
    }

    private boolean isSimpleRegexDummySelected() {
        return simpleRegexDummy != null && simpleRegexDummy.isSelected();
    }

    private boolean isSportsUseAmericanLogoSelected() {
        return useAmericanLogo != null && useAmericanLogo.isSelected();
    }

    private BossSport getSportComboItemByUid(String sportUid) {
        if (sportUid == null || sportUid.isEmpty() || sportsComboBox == null || sportsComboBox.getItems() == null) {
            return null;
        }
        for (BossSport sport : sportsComboBox.getItems()) {
            if (sport != null && sport.uid().equalsIgnoreCase(sportUid)) {
                return sport;
            }
        }
        return null;
    }

    private List<BossSport> getSelectedSports() {
        if (sportsComboBox == null || sportsComboBox.getSelectedItems() == null) {
            return List.of();
        }
        return new ArrayList<BossSport>(sportsComboBox.getSelectedItems());
    }

    private List<String> getSelectedSportIds() {
        return getSelectedSports().stream()
                .map(BossSport::uid)
                .toList();
    }

    private String getLeagueDisplayName(BossLeague league) {
        if (league == null) {
            return "";
        }
        BossSport sport = getSportComboItemByUid(league.sportUid());
        if (sport == null) {
            return league.displayNameOrName();
        }
        return sport.name() + " - " + league.displayNameOrName();
    }

    private BossLeague getLeagueComboItemByUid(String leagueUid) {
        if (leagueUid == null || leagueUid.isEmpty() || leaguesComboBox == null || leaguesComboBox.getItems() == null) {
            return null;
        }
        for (BossLeague league : leaguesComboBox.getItems()) {
            if (league != null && league.uid().equalsIgnoreCase(leagueUid)) {
                return league;
            }
        }
        return null;
    }

    private VBox createSection(String title, Node... children) {
        VBox section = new VBox();
        section.setSpacing(8.0);
        section.setStyle("-fx-border-color: black; -fx-border-width: 2px; -fx-padding: 12px; -fx-border-radius: 15px; -fx-background-radius: 15px;");
        section.getChildren().addAll((Node[])children);
        return section;
    }

    private HBox createCompactMatchingGroup(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold;");

        HBox content = new HBox((Node[])children);
        content.setSpacing(10.0);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(4.0, 6.0, 4.0, 6.0));
        content.setStyle("-fx-border-color: -fx-box-border; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-background-radius: 4px;");

        HBox group = new HBox(titleLabel, content);
        group.setSpacing(6.0);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    private void detachFromParent(Node node) {
        if (node != null && node.getParent() instanceof Pane parent) {
            parent.getChildren().remove(node);
        }
    }

    private VBox createTitledSection(String title, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        VBox section = createSection(null, children);
        section.getChildren().add(0, titleLabel);
        return section;
    }

    private VBox createTitledSectionWithRightNode(String title, Node rightNode, Node... children) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titulo");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox header = new HBox(titleLabel, spacer, rightNode);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setSpacing(12.0);

        VBox section = createSection(null, children);
        section.getChildren().add(0, header);
        return section;
    }

    private Label createTesterValueLabel() {
        Label valueLabel = new Label();
        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0.0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        return valueLabel;
    }

    private HBox createTesterRow(String labelText, Label valueLabel) {
        return createTesterRow(labelText, valueLabel, 210.0);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth) {
        return createTesterRow(labelText, valueLabel, labelWidth, 10.0);
    }

    private HBox createTesterRow(String labelText, Label valueLabel, double labelWidth, double spacing) {
        Label rowLabel = new Label(labelText + ":");
        rowLabel.setMinWidth(labelWidth);
        rowLabel.setPrefWidth(labelWidth);
        rowLabel.setAlignment(Pos.TOP_LEFT);

        valueLabel.setWrapText(true);
        valueLabel.setTextOverrun(OverrunStyle.CLIP);
        valueLabel.setMinWidth(0.0);
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(valueLabel, Priority.ALWAYS);

        HBox row = new HBox(rowLabel, valueLabel);
        row.setSpacing(spacing);
        row.setAlignment(Pos.TOP_LEFT);
        row.setFillHeight(true);
        row.setMinWidth(0.0);
        row.setMaxWidth(Double.MAX_VALUE);
        return row;
    }

    private void themeDialog(Dialog<?> themedDialog) {
        IPTVBoss.initDialogOwner(themedDialog);
        themedDialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        themedDialog.getDialogPane().addEventFilter(InputEvent.ANY, EditAdvancedDummyEpg::handleInputPlayTransition);
    }

    // Form edits outside the tester refresh the preview directly.
    private void handlePreviewInputChanged() {
        if (!suppressPreviewUpdates) {
            updateTestOutput();
        }
    }

    // Input elsewhere in the editor (e.g. scrolling) closes the tester channel list so it does not float detached.
    private void closeTesterChannelPopup() {
        if (channelComboBox != null && channelComboBox.isShowing() && !channelComboBox.isHover()) {
            channelComboBox.hide();
        }
    }

    private FileChooser aedJsonFileChooser(String title) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.setInitialDirectory(new File(IPTVBoss.getMainFolder()));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON Files (*.json)", "*.json"));
        return chooser;
    }

    // Writes the saved AED to a JSON file that importAdvancedDummy (or Settings > AED import) reads back.
    private void exportAdvancedDummy(EpgAdvancedDummyChannel channel, Dialog<EpgAdvancedDummyChannel> dialog) {
        FileChooser chooser = aedJsonFileChooser("Export AED");
        chooser.setInitialFileName((channel.getOutputId() == null || channel.getOutputId().isBlank() ? "aed" : channel.getOutputId()) + ".json");
        File file = chooser.showSaveDialog(dialog.getDialogPane().getScene().getWindow());
        if (file == null) {
            return;
        }
        if (!file.getName().toLowerCase().endsWith(".json")) {
            file = new File(file.getParentFile(), file.getName() + ".json");
        }
        try {
            AedJsonService.writeAed(file, channel);
        } catch (IOException exception) {
            handleAedTemplateFileError("export", file, exception);
        }
    }

    // Reads an AED JSON file into an unsaved draft for this source; null when cancelled or unreadable.
    private EpgAdvancedDummyChannel importAdvancedDummy(Dialog<EpgAdvancedDummyChannel> dialog) {
        File file = aedJsonFileChooser("Import AED").showOpenDialog(dialog.getDialogPane().getScene().getWindow());
        if (file == null) {
            return null;
        }
        try {
            EpgAdvancedDummyChannel imported = AedJsonService.readAed(file);
            return AedJsonService.copyForImport(imported, getStoredOrEmpty(imported.getOutputId()), epgSource.getSourceid());
        } catch (IOException exception) {
            handleAedTemplateFileError("import", file, exception);
            return null;
        }
    }

    private ListCell<TesterChannelOption> createTesterChannelCell() {
        return new ListCell<TesterChannelOption>() {
            @Override
            protected void updateItem(TesterChannelOption item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(null);
                setText(empty || item == null ? "" : item.label());
            }
        };
    }

    private void selectTesterChannel(LayoutChannel channel) {
        if (channel == null || channelComboBox == null) {
            return;
        }
        for (TesterChannelOption option : channelComboBox.getItems()) {
            if (option != null && option.channel() == channel) {
                channelComboBox.getSelectionModel().select(option);
                return;
            }
        }
        channelComboBox.getSelectionModel().clearSelection();
    }

    private String getTesterChannelDisplayName(LayoutChannel layoutChannel) {
        if (layoutChannel == null) {
            return "";
        }

        String channelName = layoutChannel.getChannelKey();
        if (channelName == null || channelName.isBlank()) {
            channelName = "Channel " + layoutChannel.getId();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String getResolvedTesterChannelDisplayName(LayoutChannel layoutChannel) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return getTesterChannelDisplayName(layoutChannel);
        }

        String channelName = channel.getChannelname();
        if (channelName == null || channelName.isBlank()) {
            channelName = getTesterChannelDisplayName(layoutChannel);
        }

        Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
        if (source != null && source.getPrefix() != null && !source.getPrefix().isBlank()) {
            channelName = source.isUseAsPrefix() ? source.getPrefix() + channelName : channelName + source.getPrefix();
        }

        return addTesterChannelNumber(layoutChannel, channelName);
    }

    private String addTesterChannelNumber(LayoutChannel layoutChannel, String channelName) {
        if (IPTVBoss.getConfig().isUseChannelNumbers() && layoutChannel.isEnabled()) {
            String channelNumber = layoutChannel.getCustomChannelNumber() != -1
                    ? Integer.toString(layoutChannel.getCustomChannelNumber())
                    : layoutChannel.getChannelNumber();
            return channelNumber + ": " + channelName;
        }
        return channelName;
    }

    private int getBossEventWindowMinutes() {
        int eventWindowMinutes = Utils.getIntFromString(bossEventWindowMinutes.getEditor().getText(), getEventWindowDefault());
        return Math.max(1, eventWindowMinutes);
    }

    private void resetPreviewLabels() {
        extractedChannelName.setText("");
        extractedTime.setText("");
        extractedDate.setText("");
        extractedTitle.setText("");
        updateTesterLookupSourceNameField("");
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText("");
        }
        resetComputedPreviewLabels();
    }

    private void resetComputedPreviewLabels() {
        localTimeLabel.setText("");
        localDateLabel.setText("");
        localDateTimeLabel.setText("");
        localOutputDateTimeLabel.setText("");
        nextEventFormatLabel.setText("");
        nextEventDescriptionFormatLabel.setText("");
        outputTitleFormatLabel.setText("");
        outputDescriptionFormatLabel.setText("");
        afterEventFormatLabel.setText("");
        if (outputSampleLogoView != null) {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    record TesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
                                  String fallbackSourceName,
                                  String lookupSourceName) {
    }

    private EpgAdvancedDummyChannel buildPreviewChannelFromForm() {
        EpgAdvancedDummyChannel previewChannel = new EpgAdvancedDummyChannel();
        previewChannel.setId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setOriginalId(epgIdField == null ? "" : epgIdField.getText());
        previewChannel.setTitleRegex(epgTitleRegex.getText());
        previewChannel.setTimeRegex(epgTimeRegex.getText());
        previewChannel.setTimeFormat(timeFormat.getText());
        previewChannel.setTimeZone(timezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setDateRegex(epgDateRegex.getText());
        previewChannel.setDateFormat(dateFormatRegex.getText());
        previewChannel.setLogo(epgLogo.getText());
        previewChannel.setCategory(epgCategory.getText());
        previewChannel.setNames(new ArrayList<String>());
        previewChannel.setSourceId(this.epgSource == null ? EpgSourceIds.DUMMY : this.epgSource.getSourceid());
        previewChannel.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        previewChannel.setOutputTimeFormat(outputtimeFormat.getText());
        previewChannel.setOutputTimeZone(outputTimezoneOffset.getSelectionModel().getSelectedItem());
        previewChannel.setChannelNameRegex(channelNameRegex.getText());
        previewChannel.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        previewChannel.setOutputTitleFormat(titleFormat.getText());
        previewChannel.setOutputDescriptionFormat(descriptionFormat.getText());
        previewChannel.setNextEventFormat(nextEventFormat.getText());
        previewChannel.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        previewChannel.setTeamDelimiter(teamDelimiter.getText());
        previewChannel.setAfterEventFormat(afterEvent.getText());
        previewChannel.setNoEventFormat(noEvent.getText());
        previewChannel.setRegexFallback(regexFallback.isSelected());
        previewChannel.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        previewChannel.setLeagueIds((leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty())
                ? null
                : leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(",")));
        previewChannel.setMatchByDisplayName(matchByDisplayName.isSelected());
        previewChannel.setMatchByName(matchByName.isSelected());
        previewChannel.setMatchByLocation(matchByLocation.isSelected());
        previewChannel.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        previewChannel.setUseFuzzyMatching(allowFuzzyMatch.isSelected());
        previewChannel.setSimpleRegexDummy(isSimpleRegexDummySelected());
        previewChannel.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        previewChannel.setFallBackId(fallbackEpgid.getSelectedItem() != null
                ? fallbackEpgid.getSelectedItem().getOutputId()
                : "");
        previewChannel.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));
        previewChannel.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        previewChannel.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        previewChannel.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        previewChannel.setBossEventWindowMinutes(getBossEventWindowMinutes());
        previewChannel.setNormalizeOutput(normalize.isSelected());
        previewChannel.setSettingsUpdated(System.currentTimeMillis());
        return AedDefaultsService.resolve(previewChannel, getCurrentAedDefaults());
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection() {
        return getActiveTesterPreviewSelection(SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private TesterPreviewSelection getActiveTesterPreviewSelection(SportsMatchCachePolicy cachePolicy) {
        TesterChannelOption selectedOption = channelComboBox == null
                ? null
                : channelComboBox.getSelectionModel().getSelectedItem();
        LayoutChannel selectedLayoutChannel = selectedOption == null ? null : selectedOption.channel();
        Channel selectedChannel = selectedLayoutChannel == null
                ? null
                : IPTVBoss.getSourceManager().getChannel(selectedLayoutChannel);
        EpgAdvancedDummyChannel currentPreviewChannel = buildPreviewChannelFromForm();
        EpgAdvancedDummyChannel selectedFallbackChannel = fallbackEpgid != null
                && fallbackEpgid.getSelectedItem() instanceof EpgAdvancedDummyChannel fallbackChannel
                ? AedDefaultsService.resolve(fallbackChannel, getCurrentAedDefaults())
                : null;
        return resolveTesterPreviewSelection(currentPreviewChannel,
                showFallbackTesterResult != null && showFallbackTesterResult.isSelected(),
                selectedFallbackChannel,
                selectedChannel,
                fallbackId -> IPTVBoss.getEpgManger().getAdvancedDummyChannel(fallbackId),
                (channel, preview) -> hasTesterPreviewSuccess(channel, preview, cachePolicy),
                (channel, preview) -> resolveTesterLookupSourceName(channel, preview, cachePolicy));
    }

    private EpgAdvancedDummyChannel getActiveTesterPreviewChannel() {
        return getActiveTesterPreviewSelection().previewChannel();
    }

    static TesterPreviewSelection resolveTesterPreviewSelection(EpgAdvancedDummyChannel currentPreviewChannel,
                                                                boolean showFallbackTesterResult,
                                                                EpgAdvancedDummyChannel selectedFallbackChannel,
                                                                Channel sourceChannel,
                                                                Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
                                                                BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
                                                                BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {
        if (showFallbackTesterResult && selectedFallbackChannel != null) {
            return resolveFallbackTesterPreviewSelection(selectedFallbackChannel,
                    currentPreviewChannel,
                    sourceChannel,
                    new LinkedHashSet<>(),
                    fallbackChannelResolver,
                    previewSuccessResolver,
                    lookupSourceResolver);
        }

        return new TesterPreviewSelection(currentPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, currentPreviewChannel));
    }

    private static TesterPreviewSelection resolveFallbackTesterPreviewSelection(EpgAdvancedDummyChannel previewChannel,
                                                                                EpgAdvancedDummyChannel defaultPreviewChannel,
                                                                                Channel sourceChannel,
                                                                                Set<String> visitedFallbacks,
                                                                                Function<String, EpgAdvancedDummyChannel> fallbackChannelResolver,
                                                                                BiPredicate<Channel, EpgAdvancedDummyChannel> previewSuccessResolver,
                                                                                BiFunction<Channel, EpgAdvancedDummyChannel, String> lookupSourceResolver) {
        if (previewChannel == null) {
            return new TesterPreviewSelection(defaultPreviewChannel, null, lookupSourceResolver.apply(sourceChannel, defaultPreviewChannel));
        }

        // Stop following the fallback chain once it loops back to an already visited channel
        String previewId = previewChannel.getOutputId();
        if (previewId != null && !previewId.isBlank() && !visitedFallbacks.add(previewId)) {
            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        if (sourceChannel != null && !previewSuccessResolver.test(sourceChannel, previewChannel)) {
            if (previewChannel.isRegexFallback()) {
                EpgAdvancedDummyChannel nextFallback = fallbackChannelResolver.apply(previewChannel.getFallBackId());
                if (nextFallback != null) {
                    return resolveFallbackTesterPreviewSelection(nextFallback,
                            defaultPreviewChannel,
                            sourceChannel,
                            visitedFallbacks,
                            fallbackChannelResolver,
                            previewSuccessResolver,
                            lookupSourceResolver);
                }
            }

            return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
        }

        return new TesterPreviewSelection(previewChannel, getTesterFallbackSourceText(previewChannel), lookupSourceResolver.apply(sourceChannel, previewChannel));
    }

    private boolean hasTesterPreviewSuccess(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        return hasTesterPreviewSuccess(chan, previewChannel, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private boolean hasTesterPreviewSuccess(Channel chan,
                                            EpgAdvancedDummyChannel previewChannel,
                                            SportsMatchCachePolicy cachePolicy) {
        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        boolean regexPreviewSuccess = hasSuccessfulTesterRegexPreviewUsingSessionDefaults(chan, previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty()) {
            return regexPreviewSuccess;
        }

        List<BossEvent> events = getMatchEvents(chan, previewLeagues, previewChannel, Instant.now(), cachePolicy);
        Optional<BossEvent> optEvent = events.stream().findFirst();

        if (optEvent.isEmpty() || !Utils.eventWithinDays(optEvent.get().startTime(), 14)) {
            return previewChannel.isRegexFallback() && regexPreviewSuccess;
        }

        boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
        if (!isESPNPlus) {
            return regexPreviewSuccess;
        }

        BossEvent event = optEvent.get();
        if (event.id() == null || event.id().isEmpty() || event.series() == null || event.series().equalsIgnoreCase("s:200")) {
            return previewChannel.isRegexFallback() && regexPreviewSuccess;
        }

        return BossSportUtils.getESPNEventFromESPNPlusEvent(event) != null && regexPreviewSuccess;
    }

    static boolean hasSuccessfulTesterRegexPreview(Channel chan, EpgAdvancedDummyChannel previewChannel) {
        if (chan == null || previewChannel == null) {
            return false;
        }

        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(chan, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel)) {
                return true;
            }
        }

        return false;
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName, EpgAdvancedDummyChannel previewChannel) {
        return hasSuccessfulTesterRegexPreview(candidateName, previewChannel, AedDefaultsService.loadDefaults());
    }

    static boolean hasSuccessfulTesterRegexPreview(String candidateName,
                                                   EpgAdvancedDummyChannel previewChannel,
                                                   AedDefaultsService.Defaults defaults) {
        if (candidateName == null || candidateName.isBlank() || previewChannel == null) {
            return false;
        }

        previewChannel = AedDefaultsService.resolve(previewChannel, defaults);
        List<String> titles = RegexAEDService.getAEDTitleParts(candidateName, previewChannel.getTitleRegex(), false);
        if (titles.isEmpty()) {
            return false;
        }

        if (previewChannel.getDateRegex() != null && !previewChannel.getDateRegex().isBlank()) {
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(previewChannel.getDateRegex(), candidateName);
            if (!dateResult.hasMatch() || dateResult.invalidRegex()) {
                return false;
            }
        }

        if (previewChannel.isSimpleRegexDummy()) {
            return true;
        }

        if (previewChannel.getTimeRegex() == null || previewChannel.getTimeRegex().isBlank()) {
            return false;
        }

        RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(previewChannel.getTimeRegex(), candidateName);
        if (!timeResult.hasMatch() || timeResult.invalidRegex()) {
            return false;
        }

        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat()).split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        return RegexAEDService.getLocalTime(timeResult.value(), timeFormats) != null;
    }

    private boolean hasSuccessfulTesterRegexPreviewUsingSessionDefaults(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        if (channel == null || previewChannel == null) {
            return false;
        }

        AedDefaultsService.Defaults defaults = getCurrentAedDefaults();
        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (hasSuccessfulTesterRegexPreview(candidateName, previewChannel, defaults)) {
                return true;
            }
        }
        return false;
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
                                                             EpgAdvancedDummyChannel previewChannel,
                                                             String candidateName) {
        return candidateProducesSuccessfulTesterPreview(sourceChannel, previewChannel, candidateName, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private boolean candidateProducesSuccessfulTesterPreview(Channel sourceChannel,
                                                             EpgAdvancedDummyChannel previewChannel,
                                                             String candidateName,
                                                             SportsMatchCachePolicy cachePolicy) {
        if (!hasSuccessfulTesterRegexPreview(candidateName, previewChannel, getCurrentAedDefaults())) {
            return false;
        }

        List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
        if (previewLeagues.isEmpty() || previewChannel.getSportsIdsList().isEmpty()) {
            return true;
        }

        Channel candidateChannel = createSingleCandidatePreviewChannel(sourceChannel, candidateName);
        List<BossEvent> events = IPTVBoss.getMatcherService().getChannelNameMatches(
                candidateChannel,
                previewChannel,
                previewLeagues,
                getTesterPreviewMatchOptions(previewChannel),
                getTesterPreviewTeamDelimiters(previewChannel),
                null,
                Instant.now(),
                null,
                cachePolicy
        );

        BossEvent event = events.isEmpty() ? null : events.getFirst();
        if (event != null && Utils.eventWithinDays(event.startTime(), 14)) {
            return true;
        }
        return previewChannel.isRegexFallback();
    }

    private Channel createSingleCandidatePreviewChannel(Channel sourceChannel, String candidateName) {
        Channel candidateChannel = new Channel();
        if (sourceChannel != null) {
            candidateChannel.setSourceId(sourceChannel.getSourceId());
            candidateChannel.setStaleEventName(sourceChannel.isStaleEventName());
        }
        candidateChannel.setChannelName(candidateName);
        candidateChannel.setOrginalChannelName(candidateName);
        return candidateChannel;
    }

    private void updateTesterLookupSourceNameField(String lookupSourceName) {
        if (testerLookupSourceNameField != null) {
            testerLookupSourceNameField.setText(lookupSourceName == null ? "" : lookupSourceName);
        }
    }

    private static String getTesterFallbackSourceText(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getOutputId() == null || previewChannel.getOutputId().isBlank()) {
            return "";
        }
        return "Fallback: " + previewChannel.getOutputId();
    }

    private void updateFallbackTesterSourceLabel(String labelText) {
        if (fallbackTesterSourceLabel != null) {
            fallbackTesterSourceLabel.setText(labelText == null ? "" : labelText);
        }
    }

    private List<BossLeague> getTesterPreviewLeagues(EpgAdvancedDummyChannel previewChannel) {
        if (previewChannel == null || previewChannel.getLeagueIds() == null || previewChannel.getLeagueIds().isBlank()) {
            return List.of();
        }

        List<BossLeague> leagues = IPTVBoss.getEpgManger().getBossLeaguesByIds(BossSportUtils.getLeaguesAsList(previewChannel.getLeagueIds()));
        if (previewChannel.getSportsIdsList().isEmpty()) {
            return leagues.stream().filter(Objects::nonNull).toList();
        }

        return leagues.stream()
                .filter(league -> league != null && previewChannel.getSportsIdsList().stream().anyMatch(sportId -> sportId.equalsIgnoreCase(league.sportUid())))
                .toList();
    }

    private Map<String, Boolean> getTesterPreviewMatchOptions(EpgAdvancedDummyChannel previewChannel) {
        return Map.of(
                "matchByDisplayName", previewChannel.isMatchByDisplayName(),
                "matchByName", previewChannel.isMatchByName(),
                "matchByLocation", previewChannel.isMatchByLocation(),
                "matchByAbbreviation", previewChannel.isMatchByAbbreviation(),
                "useFuzzyMatching", previewChannel.isUseFuzzyMatching()
        );
    }

    private List<String> getTesterPreviewTeamDelimiters(EpgAdvancedDummyChannel previewChannel) {
        String teamDelimiterText = previewChannel.getTeamDelimiter();
        return teamDelimiterText != null && !teamDelimiterText.isEmpty() ? Arrays.asList(teamDelimiterText.split(";"))
                : List.of();
    }

    private void updatePreviewLogo(BossEvent event, EpgAdvancedDummyChannel previewChannel) {
        if (outputSampleLogoView == null) {
            return;
        }

        String logoUrl = null;
        if (event != null) {
            logoUrl = previewChannel != null && previewChannel.isUseAmericanLogo() ? event.americanLogo()
                    : event.vsLogo();
            if (IPTVBoss.getConfig().isUsePortraitIcons() && logoUrl != null && !logoUrl.isEmpty()) {
                logoUrl = logoUrl.replace(".png", "_PORTRAIT.png");
            }
        }

        if (logoUrl == null || logoUrl.isBlank()) {
            logoUrl = previewChannel == null ? epgLogo.getText() : previewChannel.getLogo();
        }

        if (logoUrl != null && !logoUrl.isBlank()) {
            try {
                Image previewImage = new Image(logoUrl.trim(), true);
                outputSampleLogoView.setImage(previewImage);
                outputSampleLogoView.setVisible(true);
            } catch (IllegalArgumentException ex) {
                outputSampleLogoView.setImage(null);
                outputSampleLogoView.setVisible(false);
            }
        } else {
            outputSampleLogoView.setImage(null);
            outputSampleLogoView.setVisible(false);
        }
    }

    private void updateTestOutput() {
        updateTestOutput(SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private void updateTestOutput(SportsMatchCachePolicy cachePolicy) {
        Logger logger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
        logger.write("Updating Test Output", LogLevel.INFO);

        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection(cachePolicy);
        EpgAdvancedDummyChannel previewChannel = previewSelection.previewChannel();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());

        String[] dateFormatsArray = (previewChannel.getDateFormat() == null ? "" : previewChannel.getDateFormat())
                .split(";");
        ArrayList<String> dateFormats = new ArrayList<>(Arrays.asList(dateFormatsArray));
        String[] timeFormatsArray = (previewChannel.getTimeFormat() == null ? "" : previewChannel.getTimeFormat())
                .split(";");
        ArrayList<String> timeFormats = new ArrayList<>(Arrays.asList(timeFormatsArray));
        if (channelComboBox.getSelectionModel().getSelectedItem() != null) {
            Channel chan = IPTVBoss.getSourceManager()
                    .getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel());
            if (chan == null) {
                resetPreviewLabels();
                return;
            }
            AEDChannelUpdater.applyCustomSportsLookupName(chan);
            try {

                updateChannelName(previewChannel);

                List<BossLeague> previewLeagues = getTesterPreviewLeagues(previewChannel);
                if (!previewLeagues.isEmpty() && !previewChannel.getSportsIdsList().isEmpty()) {

                    boolean foundMatchingEvent = true;
                    updateSportsPreviewDateTime(chan, dateFormats, timeFormats, previewChannel);

                    List<BossEvent> events = IPTVBoss.getMatcherService().getChannelNameMatches(chan, previewChannel,
                            previewLeagues, getTesterPreviewMatchOptions(previewChannel),
                            getTesterPreviewTeamDelimiters(previewChannel), null, Instant.now(), null, cachePolicy);
                    boolean isESPNPlus = previewLeagues.getFirst().uid().equalsIgnoreCase("s:espn_plus~l:espn_plus");
                    BossEvent matchedEvent = events.isEmpty() ? null : events.getFirst();
                    if (matchedEvent != null && Utils.eventWithinDays(matchedEvent.startTime(), 14)) {
                        BossEvent event = matchedEvent;
                        BossLeague league = BossSportUtils.getLeagueFromEvent(previewLeagues, event);
                        // ESPN+ events are swapped for their ESPN counterpart and league when one exists
                        if (isESPNPlus) {
                            if (event.id() == null || event.id().isEmpty() || event.series() == null
                                    || event.series().equalsIgnoreCase("s:200")) {
                                foundMatchingEvent = false;
                            } else {
                                BossEvent espnEvent = BossSportUtils.getESPNEventFromESPNPlusEvent(event);

                                if (espnEvent != null) {
                                    league = BossSportUtils.getLeagueFromESPNPlusEvent(event);
                                    event = espnEvent;
                                } else {
                                    foundMatchingEvent = false;
                                }
                            }
                        }

                        if (foundMatchingEvent) {
                            updatePreviewLogo(event, previewChannel);
                            String title = BossSportUtils.getEventTitle(league, event,
                                    previewChannel.isUseAmericanLogo());
                            List<String> titles = getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateChannelName(previewChannel, league, event,
                                    getTesterChannelNameTeam(chan, previewChannel, previewLeagues, isESPNPlus));
                            if (previewChannel.getTitleRegex() == null || previewChannel.getTitleRegex().isBlank()) {
                                extractedTitle.setText(title != null && !title.isBlank() ? title
                                        : "Using matched event title");
                            }
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
                            String[] teams = new String[] {};

                            updateLabel(afterEventFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getAfterEventFormat(),
                                    "Signing Off", league, event, previewChannel);
                            updateLabel(nextEventFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getNextEventFormat(),
                                    AedDefaultsService.resolveNextEventTitleFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams,
                                    previewChannel.getNextEventDescriptionFormat(),
                                    AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased(), league, event),
                                    league, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams, previewChannel.getOutputTitleFormat(),
                                    AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(),
                                            !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, titles, localDateTime.toLocalDate(),
                                    localDateTime.toLocalTime(), teams,
                                    previewChannel.getOutputDescriptionFormat(),
                                    AedDefaultsService.resolveDescriptionOutputFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    league, event, previewChannel);
                        } else {
                            updatePreviewLogo(event, previewChannel);
                            updateChannelName(previewChannel, null, event);
                            String title = event.name();
                            ZonedDateTime zonedDateTime = ZonedDateTime.parse(event.startTime());
                            LocalDate localDate = zonedDateTime.toLocalDate();
                            LocalTime localTime = zonedDateTime.toLocalTime();
                            String[] teams = new String[] {};
                            List<String> titles = getEventPreviewTitles(title, getTitles(chan, false, previewChannel));
                            updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getAfterEventFormat(), "Signing Off", null, event, previewChannel);
                            updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getNextEventFormat(),
                                    AedDefaultsService.resolveNextEventTitleFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                            updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getNextEventDescriptionFormat(),
                                    AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased(), null, event),
                                    null, event, previewChannel);
                            updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getOutputTitleFormat(),
                                    AedDefaultsService.resolveTitleOutputFormat(previewChannel, getCurrentAedDefaults(),
                                            !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                            updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams,
                                    previewChannel.getOutputDescriptionFormat(),
                                    AedDefaultsService.resolveDescriptionOutputFormat(previewChannel,
                                            getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                                    null, event, previewChannel);
                        }

                    } else if (previewChannel.isRegexFallback()) {
                        updatePreviewLogo(null, previewChannel);
                        doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                    } else {
                        resetComputedPreviewLabels();

                    }
                } else {
                    updatePreviewLogo(null, previewChannel);
                    doRegexUpdates(dateFormats, timeFormats, chan, previewChannel);
                }
            } finally {
                chan.clearAedLookupChannelName();
            }
        } else {
            resetPreviewLabels();
        }

    }

    private void doRegexUpdates(ArrayList<String> dateFormats, ArrayList<String> timeFormats, Channel chan,
            EpgAdvancedDummyChannel previewChannel) {
        List<String> titles = getTitles(chan, true, previewChannel);
        LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
        LocalTime localTime = null;
        if (!previewChannel.isSimpleRegexDummy()) {
            localTime = getTimeRegex(chan, timeFormats, localDate, previewChannel);
        }
        String[] teams = Utils.getTeams(titles, previewChannel.getTeamDelimiter());
        updateLabel(afterEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getAfterEventFormat(),
                "Signing Off", null, null, previewChannel);
        updateLabel(nextEventFormatLabel, titles, localDate, localTime, teams, previewChannel.getNextEventFormat(),
                AedDefaultsService.resolveNextEventTitleFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased()),
                null, null, previewChannel);
        updateLabel(nextEventDescriptionFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getNextEventDescriptionFormat(),
                AedDefaultsService.resolveNextEventDescriptionFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased(), null, null),
                null, null, previewChannel);
        updateLabel(outputTitleFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(previewChannel,
                        getCurrentAedDefaults(), !previewChannel.isRegexBased()),
                null, null, previewChannel);
        updateLabel(outputDescriptionFormatLabel, titles, localDate, localTime, teams,
                previewChannel.getOutputDescriptionFormat(),
                AedDefaultsService.resolveDescriptionOutputFormat(previewChannel, getCurrentAedDefaults(),
                        !previewChannel.isRegexBased()),
                null, null, previewChannel);
    }

    private void updateSportsPreviewDateTime(Channel chan, ArrayList<String> dateFormats, ArrayList<String> timeFormats,
            EpgAdvancedDummyChannel previewChannel) {
        getTitles(chan, true, previewChannel);

        if (previewChannel.getTimeRegex() != null && !previewChannel.getTimeRegex().isEmpty()) {
            LocalDate localDate = getDateRegex(chan, dateFormats, previewChannel);
            getTimeRegex(chan, timeFormats, localDate, previewChannel);
        } else {
            extractedTime.setText("");
            extractedDate.setText("");
            localTimeLabel.setText("");
            localDateLabel.setText("");
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
        }
    }

    private void updateChannelName() {
        TesterPreviewSelection previewSelection = getActiveTesterPreviewSelection();
        updateFallbackTesterSourceLabel(previewSelection.fallbackSourceName());
        updateTesterLookupSourceNameField(previewSelection.lookupSourceName());
        updateChannelName(previewSelection.previewChannel());
    }

    static String resolveWinningLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel,
            Predicate<String> candidatePreviewSuccessResolver) {
        if (channel == null) {
            return "";
        }

        String originalChannelName = channel.getOrginalChannelName();
        if (originalChannelName == null || originalChannelName.isBlank()) {
            originalChannelName = channel.getChannelname();
        }
        if (originalChannelName == null) {
            originalChannelName = "";
        } else {
            originalChannelName = originalChannelName.trim();
        }

        if (previewChannel == null) {
            return originalChannelName;
        }

        for (String candidateName : AedChannelNameResolver.getOrderedLookupNames(channel, previewChannel)) {
            if (candidatePreviewSuccessResolver.test(candidateName)) {
                return candidateName;
            }
        }

        return originalChannelName;
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel) {
        return resolveTesterLookupSourceName(channel, previewChannel, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    private String resolveTesterLookupSourceName(Channel channel, EpgAdvancedDummyChannel previewChannel,
            SportsMatchCachePolicy cachePolicy) {
        return resolveWinningLookupSourceName(channel, previewChannel,
                candidateName -> candidateProducesSuccessfulTesterPreview(channel, previewChannel, candidateName,
                        cachePolicy));
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel) {
        updateChannelName(previewChannel, null, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event) {
        updateChannelName(previewChannel, league, event, null);
    }

    private void updateChannelName(EpgAdvancedDummyChannel previewChannel, BossLeague league, BossEvent event,
            BossTeam competitor) {
        TesterChannelOption selectedOption = channelComboBox.getSelectionModel().getSelectedItem();
        Channel chan = selectedOption == null ? null : IPTVBoss.getSourceManager().getChannel(selectedOption.channel());

        if (chan == null) {
            extractedChannelName.setText("");
            return;
        }
        extractedChannelName.setText(AedChannelNameService.resolve(previewChannel, chan, league, event, competitor));
    }

    private BossTeam getTesterChannelNameTeam(Channel channel, EpgAdvancedDummyChannel aed, List<BossLeague> leagues,
            boolean isESPNPlus) {
        if (isESPNPlus || !aed.isTeamBased(channel)) {
            return null;
        }

        MatchingResult result = IPTVBoss.getMatcherService().getTeamFromChannelName(channel, aed, leagues);
        return result.isMatched() ? result.getBossTeam() : null;
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel) {
        return getMatchEvents(chan, leagues, epgChannel, Instant.now());
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor) {
        return getMatchEvents(chan, leagues, epgChannel, operationAnchor, SportsMatchCachePolicy.RECOVER_REJECTED);
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor, SportsMatchCachePolicy cachePolicy) {
        return getMatchEvents(chan, leagues, epgChannel, operationAnchor, cachePolicy, null);
    }

    public static ArrayList<BossEvent> getMatchEvents(Channel chan, List<BossLeague> leagues,
            EpgAdvancedDummyChannel epgChannel, Instant operationAnchor, SportsMatchCachePolicy cachePolicy,
            AedResolutionContext resolutionContext) {
        if (leagues == null || leagues.isEmpty()) {
            return new ArrayList<>();
        }
        AEDChannelUpdater.applyCustomSportsLookupName(chan);
        try {
            Map<String, Boolean> matchOptions = Map.of("matchByDisplayName", epgChannel.isMatchByDisplayName(),
                    "matchByName", epgChannel.isMatchByName(), "matchByLocation", epgChannel.isMatchByLocation(),
                    "matchByAbbreviation", epgChannel.isMatchByAbbreviation(), "useFuzzyMatching",
                    epgChannel.isUseFuzzyMatching());
            List<String> teamDelimiters = epgChannel.getTeamDelimiter() != null
                    && !epgChannel.getTeamDelimiter().isEmpty() ? Arrays.asList(epgChannel.getTeamDelimiter().split(";"))
                            : List.of();
            if (resolutionContext == null) {
                return IPTVBoss.getMatcherService().getChannelNameMatches(chan, epgChannel, leagues, matchOptions,
                        teamDelimiters, null, operationAnchor, null, cachePolicy);
            }
            return IPTVBoss.getMatcherService().getChannelNameMatches(chan, epgChannel, leagues, matchOptions,
                    teamDelimiters, null, operationAnchor, null, cachePolicy, resolutionContext);
        } finally {
            chan.clearAedLookupChannelName();
        }
    }

    private record AssignedPreviewTarget(Layout layout, LayoutGroup group, LayoutChannel channel) {}

    public static boolean probablyDundeeUnited(Channel chan) {
        return chan.getChannelname().toLowerCase().contains("dundee u");
    }
    
    private DateTimeFormatter getOutputTimeFormatter(EpgAdvancedDummyChannel chan){
        DateTimeFormatter dtf;
        try {
            String timeFormat = chan.getOutputTimeFormat();
            if(timeFormat==null || timeFormat.isEmpty()) timeFormat = "hh:mma 'on' MMM d";
            dtf = DateTimeFormatter.ofPattern(timeFormat);
        } catch (IllegalArgumentException e) {
            IPTVBoss.getErrorHandler().handleError("Date Time Formatter Error", "The date format (" + chan.getOutputTimeFormat() + ") you have set for output time is invalid!", e);
            dtf = DateTimeFormatter.ofPattern("HH:mm");
        }
        return dtf;
    }

    private void updateLabel(Label label, List<String> titles, LocalDate localDate, LocalTime localTime, String[] teams, String formatText, String defaultFormat, BossLeague league, BossEvent event, EpgAdvancedDummyChannel chan){
        DateTimeFormatter dtf = getOutputTimeFormatter(chan);
        if(league == null && event == null && (chan.isSimpleRegexDummy())){
            if(titles.isEmpty()){
                label.setText("FAILED");
                return;
            } else {
                label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, localDate, teams, dtf, chan.isNormalizeOutput()));
                return;
            }
        }
        
        if(titles.isEmpty() || localDate == null || localTime == null){
            label.setText("FAILED");
            return;
        }
        
        // add time to localdate to get local date time
        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        // event times are in UTC, otherwise use the channel's time zone
        ZoneId zone = event != null ? ZoneOffset.UTC : resolveZoneId(chan.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(zone);

        ZoneId outputZone = resolveZoneId(chan.getOutputTimeZone(), ZoneId.of("America/New_York"));
        ZonedDateTime titleTime = zonedDateTime.withZoneSameInstant(outputZone);
        label.setText(BossSportUtils.getSectionText(formatText, defaultFormat, titles, LocalDateTime.now(titleTime.getZone()),
                titleTime.toLocalDateTime(), titleTime, teams, dtf, league, event, chan.isNormalizeOutput()));
    }

    private LocalDate getDateRegex(Channel chan, ArrayList<String> dateFormats, EpgAdvancedDummyChannel advchan){
        LocalDate localDate = LocalDate.now();
        if(advchan.getDateRegex() != null && !advchan.getDateRegex().isEmpty()){
            RegexAEDService.RegexCaptureResult dateResult = RegexAEDService.getDateResult(advchan.getDateRegex(), chan, advchan);
            String date = dateResult.value();
            if( date == null){
                extractedDate.setText(dateResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localDate = null;
            } else {
                extractedDate.setText(date);
                localDate = RegexAEDService.getLocalDate(date, dateFormats);
                localDateLabel.setText(String.valueOf(localDate));
            }
        } else {
            extractedDate.setText("Blank Regex - Using Today's Date");
            localDateLabel.setText(localDate.toString());
        }
        return localDate;
    }
    
    private LocalTime getTimeRegex(Channel chan, ArrayList<String> timeformats, LocalDate localDate, EpgAdvancedDummyChannel advchan) {
        if(advchan.getTimeRegex() != null && !advchan.getTimeRegex().isEmpty()){
            RegexAEDService.RegexCaptureResult timeResult = RegexAEDService.getTimeResult(advchan.getTimeRegex(), chan, advchan);
            String time = timeResult.value();
            LocalTime localTime = null;
            if(time == null){
                extractedTime.setText(timeResult.invalidRegex() ? "INVALID REGEX" : "NO MATCH");
                localTimeLabel.setText("");
                localDateTimeLabel.setText("");
                localOutputDateTimeLabel.setText("");
            } else {
                extractedTime.setText(time);
                localTime = RegexAEDService.getLocalTime(time, timeformats);
                if(localTime == null){
                    localTimeLabel.setText(time + " not captured by format");
                    localDateTimeLabel.setText("");
                    localOutputDateTimeLabel.setText("");
                } else {
                    localTimeLabel.setText(String.valueOf(localTime));
                    updateComputedDateTimeLabels(localTime, localDate, advchan);
                }
            }
            return localTime;
        } else {
            extractedTime.setText("BLANK REGEX");
        }
        return null;
    }

    private void updateComputedDateTimeLabels(LocalTime localTime, LocalDate localDate, EpgAdvancedDummyChannel advchan) {
        if(localDate == null || localTime == null) {
            localDateTimeLabel.setText("");
            localOutputDateTimeLabel.setText("");
            return;
        }

        LocalDateTime startTime = LocalDateTime.of(localDate, localTime);
        ZoneId sourceZone = resolveZoneId(advchan.getTimeZone(), ZoneOffset.UTC);
        ZonedDateTime zonedDateTime = startTime.atZone(sourceZone);
        localDateTimeLabel.setText(String.valueOf(zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()));

        ZoneId outputZone = resolveZoneId(advchan.getOutputTimeZone(), ZoneId.systemDefault());
        ZonedDateTime outputDateTime = zonedDateTime.withZoneSameInstant(outputZone);
        localOutputDateTimeLabel.setText(outputDateTime.format(getOutputTimeFormatter(advchan)));
    }

    private List<String> getTitles(Channel chan, boolean withError, EpgAdvancedDummyChannel advchan){
        String titleRegex = advchan.getTitleRegex();
        if(titleRegex == null || titleRegex.isBlank()){
            extractedTitle.setText(getTitleRegexPreviewText(titleRegex, advchan.isRegexBased()));
            return List.of();
        }

        List<String> parts = RegexAEDService.getAEDTitleParts(chan, advchan, advchan.getTitleRegex(), withError);
        if(parts.isEmpty()){
            extractedTitle.setText("NO MATCH");
        } else if(parts.getFirst().startsWith("ERROR -")){
            IPTVBoss.getErrorHandler().handleError("Failed to Parse Title", "There is an issue if you're Title Regex", parts.getFirst());
            extractedTitle.setText("INVALID REGEX");
            return List.of();
        } else {
            extractedTitle.setText(getTextFromParts(parts));
        }
        return parts;
    }

    static String getTitleRegexPreviewText(String titleRegex, boolean regexBased) {
        if(titleRegex != null && !titleRegex.isBlank()){
            return null;
        }
        return regexBased ? "BLANK REGEX" : "Using matched event title";
    }

    static List<String> getEventPreviewTitles(String eventTitle, List<String> regexTitles) {
        ArrayList<String> titles = new ArrayList<>();
        if(eventTitle != null && !eventTitle.isBlank()){
            titles.add(eventTitle);
        }
        if(regexTitles != null){
            titles.addAll(regexTitles.stream()
                    .filter(title -> title != null && !title.isBlank())
                    .toList());
        }
        return List.copyOf(titles);
    }

    private String getTextFromParts(List<String> parts){
        StringBuilder sb = new StringBuilder();
        for(String part : parts){
            if(!sb.isEmpty()) sb.append(", ");
            sb.append("{").append(part).append("}");
        }
        return sb.toString();
    }

    private String getChannelNamePriorityLabel(AedChannelNamePriority priority){
        if(priority == AedChannelNamePriority.ORIGINAL_CHANNEL_NAME){
            return "Original Name";
        }
        return "Edited Name";
    }

    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if(epgid){
            if(!edit){
                if(epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if(chan != null && !chan.equals(channel))  {
                    nameExists = true;
                }
            }
        }
        if(nameExists) {
            invalidName(sourceName, alreadyInUse, true);
            return false;
        } else if(!newEpgId.matches("[a-zA-Z0-9]*") && epgid){
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else if(newEpgId.isEmpty()) {
            invalidName(sourceName, alreadyInUse, false);
            return false;
        } else {
            validName(sourceName, alreadyInUse);
            return true;
        }
    }

    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName){
        if(sameName){
            alreadyInUse.setText(new TextFormatter().format("dialogs.alreadyInUse"));
        } else {
            alreadyInUse.setText(new TextFormatter().format("dialogs.alphaNumericOnly"));
        }

        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error"))
        {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse){
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }
    
    private boolean isValid(TextField epgId, TextField epgTitle){
        if(!isValid(epgId.getText(), originalChannel, epgId, true)){
            return false;
        } else if(getSelectedSports().isEmpty() || leaguesComboBox.getSelectedItems() == null || leaguesComboBox.getSelectedItems().isEmpty()){ //based on title
            if(getStoredOrEmpty(epgTitle.getText()).isEmpty() && !getStoredOrEmpty(getCurrentAedDefaults().getTitleRegex()).isBlank()){
                return true;
            }
            return isValid(epgTitle.getText(), null, epgTitle, false);
        }
        return true;
    }

    private void updateGroupList() {
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> Groups = layoutComboBox.getSelectionModel().getSelectedItem().getLayoutGroups(Category.Type.LIVE);
            Collections.sort(Groups);
            Groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            groupComboBox.setItems(FXCollections.observableList(Groups));
        }
    }
    
    void updateChannelList(){
        long generation = testerChannelLabelGeneration.incrementAndGet();
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null && groupComboBox.getSelectionModel().getSelectedItem() != null) {
            LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
            ArrayList<LayoutChannel> channels = null;
            if (group instanceof LinkedLayoutGroup ){
                LinkedLayoutGroup g = (LinkedLayoutGroup) group;
                Layout layout = IPTVBoss.getLayoutManager().getLayout(g.getLinkedLayoutId());
                channels = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(g.getLinkedGroupId()));
            } else {
                channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
            }
            ArrayList<LayoutChannel> channelToRemove = removeDisabledChannels(channels);
            channelToRemove.sort(LayoutGroup.LayoutChannelOrderComparator);
    
            List<TesterChannelOption> options = channelToRemove.stream()
                    .map(channel -> new TesterChannelOption(channel, getTesterChannelDisplayName(channel)))
                    .toList();
            channelComboBox.setItems(FXCollections.observableArrayList(options));
            loadTesterChannelLabels(generation, options);
        } else {
            channelComboBox.setItems(FXCollections.observableArrayList());
        }
    }

    private void loadTesterChannelLabels(long generation, List<TesterChannelOption> options) {
        List<TesterChannelOption> requestedOptions = List.copyOf(options);
        Thread thread = new Thread(() -> {
            List<TesterChannelOption> labelledOptions = requestedOptions.stream()
                    .map(option -> new TesterChannelOption(option.channel(), getResolvedTesterChannelDisplayName(option.channel())))
                    .toList();
            Platform.runLater(() -> {
                if(testerChannelSelectorClosed || generation != testerChannelLabelGeneration.get()){
                    return;
                }
                TesterChannelOption selected = channelComboBox.getSelectionModel().getSelectedItem();
                LayoutChannel selectedChannel = selected == null ? null : selected.channel();
                channelComboBox.setItems(FXCollections.observableArrayList(labelledOptions));
                if(selectedChannel != null){
                    selectTesterChannel(selectedChannel);
                }
            });
        }, "aed-editor-channel-label-loader");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((ignored, error) -> {
            if(IPTVBoss.getMainLogger() != null){
                IPTVBoss.getMainLogger().write("AED channel label load failed: " + error, LogLevel.INFO);
            }
        });
        thread.start();
    }

    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    private Optional<AssignedPreviewTarget> findAssignedPreviewTarget(String epgId){
        if(epgId == null || epgId.isBlank()){
            return Optional.empty();
        }

        Comparator<String> safeStringComparator = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
        List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
        layouts.sort(Comparator.comparing(Layout::getName, safeStringComparator));
        for(Layout layout : layouts){
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
            if(groups == null || groups.isEmpty()){
                continue;
            }
            ArrayList<LayoutGroup> sortedGroups = new ArrayList<>(groups);
            Collections.sort(sortedGroups);
            sortedGroups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for(LayoutGroup group : sortedGroups){
                ArrayList<LayoutChannel> channels;
                if(group instanceof LinkedLayoutGroup linkedGroup){
                    Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                    LayoutGroup linkedLayoutGroup = linkedLayout == null ? null : linkedLayout.getLayoutGroup(linkedGroup.getLinkedGroupId());
                    if(linkedLayout == null || linkedLayoutGroup == null){
                        continue;
                    }
                    channels = linkedLayout.getChannels(SelectionType.CATEGORY, linkedLayoutGroup);
                } else {
                    channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
                }
                for(LayoutChannel layoutChannel : removeDisabledChannels(channels)){
                    Channel rawChannel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    if(rawChannel != null && rawChannel.getTvgid() != null && rawChannel.getTvgid().equalsIgnoreCase(epgId)){
                        return Optional.of(new AssignedPreviewTarget(layout, group, layoutChannel));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private void selectPreviewTarget(AssignedPreviewTarget target){
        suppressSelectionUpdates = true;
        suppressPreviewUpdates = true;
        try{
            layoutComboBox.getSelectionModel().select(target.layout());
            updateGroupList();
            groupComboBox.getSelectionModel().select(target.group());
            updateChannelList();
            selectTesterChannel(target.channel());
            Channel rawChannel = IPTVBoss.getSourceManager().getChannel(target.channel());
            if(rawChannel != null){
                updateChannelName();
            }
        } finally {
            suppressSelectionUpdates = false;
            suppressPreviewUpdates = false;
        }
    }

    public CheckBox getUseAmericanLogo() {
        return useAmericanLogo;
    }

    public void setUseAmericanLogo(CheckBox useAmericanLogo) {
        this.useAmericanLogo = useAmericanLogo;
    }


    private void openRegexAiDialog(Dialog<?> aedDialog) {
        List<Channel> currentGroupChannels = getCurrentTesterGroupChannels();
        if (groupComboBox == null || groupComboBox.getSelectionModel().getSelectedItem() == null || currentGroupChannels.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            if (aedDialog != null && aedDialog.getDialogPane().getScene() != null) {
                alert.initOwner(aedDialog.getDialogPane().getScene().getWindow());
            }
            themeDialog(alert);
            alert.setTitle("No Tester Group Selected");
            alert.setHeaderText(null);
            alert.setContentText("Select a tester group with available channels first.");
            alert.showAndWait();
            return;
        }

        RegexAiSuggestionDialog regexAiDialog = new RegexAiSuggestionDialog(
                aedDialog != null && aedDialog.getDialogPane().getScene() != null
                        ? aedDialog.getDialogPane().getScene().getWindow()
                        : null,
                layoutComboBox != null && layoutComboBox.getSelectionModel().getSelectedItem() != null
                        ? layoutComboBox.getSelectionModel().getSelectedItem().getName()
                        : "",
                groupComboBox.getSelectionModel().getSelectedItem().toString(),
                currentGroupChannels,
                channelComboBox != null && channelComboBox.getSelectionModel().getSelectedItem() != null
                        ? IPTVBoss.getSourceManager().getChannel(channelComboBox.getSelectionModel().getSelectedItem().channel())
                        : null,
                layoutComboBox == null ? null : layoutComboBox.getSelectionModel().getSelectedItem(),
                groupComboBox == null ? null : groupComboBox.getSelectionModel().getSelectedItem()
        );

        regexAiDialog.showAndWait().ifPresent(selection -> {
            applyRegexAiSelection(selection);
            updateTestOutput();
        });
    }

    private List<Channel> getCurrentTesterGroupChannels() {
        LinkedHashMap<String, Channel> uniqueChannels = new LinkedHashMap<>();
        if (channelComboBox == null || channelComboBox.getItems() == null) {
            return new ArrayList<>();
        }

        for (TesterChannelOption channelOption : channelComboBox.getItems()) {
            if (channelOption == null || channelOption.channel() == null) {
                continue;
            }
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelOption.channel());
            if (channel == null) {
                continue;
            }
            String channelName = RegexAiChannelNameResolver.getRequestChannelName(channel);
            if (!channelName.isEmpty()) {
                uniqueChannels.putIfAbsent(channelName, channel);
            }
        }
        return new ArrayList<>(uniqueChannels.values());
    }

    private void applyRegexAiSelection(RegexAiSuggestionDialog.RegexAiSelection selection) {
        if (selection == null || selection.suggestion() == null || selection.selectedFields() == null || selection.selectedFields().isEmpty()) {
            return;
        }

        boolean hasChanged = false;
        for (RegexAiField field : selection.selectedFields()) {
            String value = selection.suggestion().getValue(field);
            switch (field) {
                case EVENT_NAME_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgTitleRegex, value);
                case EVENT_DATE_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgDateRegex, value);
                case EVENT_TIME_REGEX -> hasChanged |= applyRegexAiTextFieldValue(epgTimeRegex, value);
                case EVENT_DATE_FORMATS -> hasChanged |= applyRegexAiTextFieldValue(dateFormatRegex, value);
                case EVENT_TIME_FORMATS -> hasChanged |= applyRegexAiTextFieldValue(timeFormat, value);
                case EVENT_TIMEZONE -> {
                    if (value != null && !value.isBlank()) {
                        applyRegexAiTimezone(value);
                        hasChanged = true;
                    }
                }
            }
        }

        if (hasChanged && !suppressPreviewUpdates) {
            updateTestOutput();
        }
    }

    private void applyRegexAiTimezone(String timezoneValue) {
        if (timezoneOffset == null || timezoneOffset.getItems() == null || timezoneValue == null || timezoneValue.isBlank()) {
            return;
        }

        String mappedValue = RegexAiTimezoneMapper.mapToZoneId(timezoneValue);
        if (mappedValue == null || mappedValue.isBlank()) {
            return;
        }

        for (String option : timezoneOffset.getItems()) {
            if (option.equalsIgnoreCase(mappedValue)) {
                timezoneOffset.getSelectionModel().select(option);
                return;
            }
        }
    }

    private int getDuration(EpgDuration timeSelection) {

        return switch (timeSelection) {
            case MIN30 -> 30;
            case MIN60 -> 60;
            case MIN120 -> 120;
            case MIN240 -> 240;
            case MIN360 -> 360;
            default -> 60;
        };
    }

    private EpgDuration getEpgDuration(final String selection) {
        if (selection == null)
            return EpgDuration.MIN60;
        return switch (selection) {
            case "30 Minutes" -> EpgDuration.MIN30;
            case "1 Hour" -> EpgDuration.MIN60;
            case "2 Hours" -> EpgDuration.MIN120;
            case "3 Hours" -> EpgDuration.MIN180;
            case "4 Hours" -> EpgDuration.MIN240;
            case "6 Hours" -> EpgDuration.MIN360;
            default -> EpgDuration.MIN60;
        };
    }

    private String getDurationLabel(EpgDuration eventDuration) {
        if (eventDuration == null)
            return "3 Hours";
        return switch (eventDuration) {
            case MIN30 -> "30 Minutes";
            case MIN60 -> "1 Hour";
            case MIN120 -> "2 Hours";
            case MIN180 -> "3 Hours";
            case MIN240 -> "4 Hours";
            case MIN360 -> "6 Hours";
        };
    }

    private EpgAdvancedDummyChannel buildAEDTemplateChannelFromForm() {
        EpgAdvancedDummyChannel aedTemplate = new EpgAdvancedDummyChannel();
        String outputId = (epgIdField.getText() == null || epgIdField.getText().isBlank())
                ? "aed-template"
                : epgIdField.getText();
        aedTemplate.setId(outputId);
        aedTemplate.setOriginalId(outputId);
        aedTemplate.setNames(new ArrayList<>());
        aedTemplate.setSourceId(EpgSourceIds.DUMMY);

        aedTemplate.setTitleRegex(epgTitleRegex.getText());
        aedTemplate.setTimeRegex(epgTimeRegex.getText());
        aedTemplate.setTimeFormat(timeFormat.getText());
        aedTemplate.setTimeZone(sanitizeTemplateZoneId(timezoneOffset.getSelectionModel().getSelectedItem()));
        aedTemplate.setDateRegex(epgDateRegex.getText());
        aedTemplate.setDateFormat(dateFormatRegex.getText());
        aedTemplate.setChannelNameRegex(channelNameRegex.getText());
        aedTemplate.setChannelNamePriority(channelNamePriority.getSelectionModel().getSelectedItem());
        aedTemplate.setTeamDelimiter(teamDelimiter.getText());

        aedTemplate.setLogo(epgLogo.getText());
        aedTemplate.setCategory(epgCategory.getText());
        aedTemplate.setOutputTimeFormat(outputtimeFormat.getText());
        aedTemplate.setNextEventFormat(nextEventFormat.getText());
        aedTemplate.setNextEventDescriptionFormat(nextEventDescriptionFormat.getText());
        aedTemplate.setOutputTitleFormat(titleFormat.getText());
        aedTemplate.setOutputDescriptionFormat(descriptionFormat.getText());
        aedTemplate.setOutputTimeZone(sanitizeTemplateZoneId(outputTimezoneOffset.getSelectionModel().getSelectedItem()));
        aedTemplate.setDuration(getEpgDuration(epgDuration.getSelectionModel().getSelectedItem()));
        aedTemplate.setEntryDuration(getEpgDuration(entryDuration.getSelectionModel().getSelectedItem()));
        aedTemplate.setBossEventWindowMinutes(getBossEventWindowMinutes());

        aedTemplate.setHoursBack(Utils.getIntFromString(hoursBeforeField.getText(), getHoursBeforeDefault()));
        aedTemplate.setHoursAhead(Utils.getIntFromString(hoursAfterField.getText(), getHoursAfterDefault()));

        aedTemplate.setAfterEvent(Utils.getIntFromString(signingOffLengthField.getText(), getSigningOffDefault()));
        aedTemplate.setSigningOffCutoffHour(Utils.getIntFromString(signingOffCutoffHourField.getText(), getSigningOffCutoffHourDefault()));
        aedTemplate.setAfterEventFormat(afterEvent.getText());
        aedTemplate.setNoEventFormat(noEvent.getText());

        aedTemplate.setRegexFallback(regexFallback.isSelected());
        aedTemplate.setFallBackId(fallbackEpgid.getSelectedItem() != null ? fallbackEpgid.getSelectedItem().getOutputId() : "");
        aedTemplate.setNormalizeOutput(normalize.isSelected());

        aedTemplate.setUseAmericanLogo(isSportsUseAmericanLogoSelected());
        aedTemplate.setSimpleRegexDummy(isSimpleRegexDummySelected());

        aedTemplate.setSportsIds(getSelectedSportIds().isEmpty() ? null : String.join(",", getSelectedSportIds()));
        String selectedLeagueIds = leaguesComboBox.getSelectedItems() != null && !leaguesComboBox.getSelectedItems().isEmpty()
                ? leaguesComboBox.getSelectedItems().stream().map(BossLeague::uid).collect(Collectors.joining(","))
                : null;
        aedTemplate.setLeagueIds(selectedLeagueIds);

        aedTemplate.setMatchByDisplayName(matchByDisplayName.isSelected());
        aedTemplate.setMatchByName(matchByName.isSelected());
        aedTemplate.setMatchByLocation(matchByLocation.isSelected());
        aedTemplate.setMatchByAbbreviation(matchByAbbreviation.isSelected());
        aedTemplate.setUseFuzzyMatching(allowFuzzyMatch.isSelected());

        AedDefaultsService.normalizeNewChannel(aedTemplate);
        aedTemplate.setSettingsUpdated(0L);
        return aedTemplate;
    }

    private void handleAedTemplateFileError(String operation, File file, IOException exception) {
        Logger logger = getAedDialogLogger();
        String path = file == null ? "(unknown file)" : file.getAbsolutePath();
        logger.write("Failed to " + operation + " AED template: " + path, LogLevel.INFO);
        logger.write(exception, LogLevel.INFO);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        themeDialog(alert);
        alert.setTitle("AED Template " + ("import".equalsIgnoreCase(operation) ? "Import Failed" : "Export Failed"));
        alert.setHeaderText(null);
        alert.setContentText("Failed to " + operation + " the AED JSON file.\n\n"
                + "File: " + path + "\n\n"
                + "The file may be invalid, unreadable, or from an unsupported older format.");
        alert.showAndWait();
    }

    private Logger getAedDialogLogger() {
        if (IPTVBoss.getXCServer() != null) {
            return IPTVBoss.getXCServer().getXcLogger();
        }
        if (IPTVBoss.getMainLogger() != null) {
            return IPTVBoss.getMainLogger();
        }
        return LoggerManager.getInstance().getLogger("IPTVBoss");
    }

    private String sanitizeTemplateZoneId(String zoneId) {
        if (zoneId == null) {
            return "";
        }
        String sanitized = zoneId.trim();
        if (sanitized.isEmpty() || sanitized.equalsIgnoreCase("null")) {
            return "";
        }
        return sanitized;
    }

    private ZoneId resolveZoneId(String configuredZoneId, ZoneId fallback) {
        String sanitized = sanitizeTemplateZoneId(configuredZoneId);
        if (sanitized.isEmpty()) {
            return fallback;
        }

        try {
            return ZoneId.of(sanitized);
        } catch (DateTimeException exception) {
            getAedDialogLogger().write("Invalid AED timezone: " + sanitized + ". Using fallback zone " + fallback + ".", LogLevel.INFO);
            getAedDialogLogger().write(exception, LogLevel.INFO);
            return fallback;
        }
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
}

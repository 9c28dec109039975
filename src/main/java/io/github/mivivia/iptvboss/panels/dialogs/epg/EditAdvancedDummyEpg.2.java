package io.github.mivivia.iptvboss.panels.dialogs.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.components.MultiSelectComboBox;
import io.github.mivivia.iptvboss.components.SearchableComboBox;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.AedChannelNamePriority;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.epg.events.BossSport;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.AedAssignedChannelRefreshService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class EditAdvancedDummyEpg {
    private EpgSource epgSource;
    private EpgAdvancedDummyChannel chan;
    private EpgAdvancedDummyChannel originalChannel;
    private Label alreadyInUse;
    private boolean edit;
    private boolean suppressSportsSelectionUpdates;
    private ComboBox<Layout> layoutComboBox;
    private ComboBox<LayoutGroup> groupComboBox;
    private MultiSelectComboBox<BossSport> sportsComboBox;
    private MultiSelectComboBox<BossLeague> leaguesComboBox;
    private ComboBox<TesterChannelOption> channelComboBox;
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
    private Label extractedTime;
    private Label extractedDate;
    private Label extractedTitle;
    private Label localTimeLabel;
    private Label localDateLabel;
    private Label localDateTimeLabel;
    private Label localOutputDateTimeLabel;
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
    private AedDefaultsService.Defaults editorDefaults;
    private final AtomicLong testerChannelLabelGeneration = new AtomicLong();
    private volatile boolean testerChannelSelectorClosed;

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
        copyTesterSourceNameButton.setOnAction(e -> copyToClipBoard(testerLookupSourceNameField));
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
        channelComboBox.setOnAction(e -> handleTesterChannelSelection());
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
        epgtester.setOnAction(e -> showRegexModal(dialog));
        VBox space1 = createTitledSectionWithRightNode("Source Extraction", epgtester, epgTitleRegexBox, epgTimeRegexBox, epgTimeFormatBox, timezoneOffsetBox, epgDateRegexBox, epgDateBox, channelNameRegexBox, teamDelimeterBox, epgLogoBox);
        VBox space2 = createTitledSectionWithRightNode("Output Formats", refreshButton, epgCategoryBox, outputTimeFormatBox, nexteventTitleFormatBox, nexteventDescriptionFormatBox, titleFormatBox, descriptionFormatBox, eventBox, outputTimezoneOffsetBox, twoBoxes2);

        HBox spaces = new HBox(space1, space2);
        spaces.setSpacing(25.0);
        VBox optionsMatchingBox = createSection("Matching Rules", optionsBox2, groupedOptionsBox, finalMatchingLine);

        Button btnCloseRefresh = new Button("Close Tester");
        Button btnPopoutRefresh = new Button("Pop Out Tester");
        Button epgtester2 = new Button("AI Regex");
        epgtester2.setOnAction(e -> showRegexModal(dialog));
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
                    updateTestOutputDebounced(testerRefreshDebounce, SportsMatchCachePolicy.REUSE);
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
        btnFindChannelRefresh.setOnAction(e -> {
            EpgAdvancedDummyChannel targetChan = getSelectedItem(epgIdField.getText());
            boolean ok = targetChan != null;
            if (ok) {
                handleAedSwitch(targetChan, dialog, true);
                loadFreshTesterData.run();
                return;
            }
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(dialog.getDialogPane().getScene().getWindow());
            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            alert.setTitle("AED Not Found");
            alert.setHeaderText("No advanced dummy with EPGID '" + (epgIdField.getText() == null ? "" : epgIdField.getText().trim()) + "' exists in the Database.");
            alert.showAndWait();
        });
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
                if (!chan.getDateRegex().equalsIgnoreCase(epgDateRegex.getText())) chan.setDateRegex(epgDateRegex.getText());
                if (!chan.getDateFormat().equalsIgnoreCase(dateFormatRegex.getText())) chan.setDateFormat(dateFormatRegex.getText());
                if (!chan.getLogo().equalsIgnoreCase(epgLogo.getText())) chan.setLogo(epgLogo.getText());
                chan.setCategory(epgCategory.getText());
                chan.setSourceId(-100);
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
                if (currentRegex == null || currentRegex.isEmpty() || !currentRegex.equalsIgnoreCase(channelNameRegex.getText())) {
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
            newChan.setSourceId(-100);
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
        record RefreshRequest(EpgAdvancedDummyChannel savedChannel, boolean closeDialogWhenDone) {
        }
        final class ActiveRefreshExecution {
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
}

/*
 * Builds the EPG browser panel: a layout and group picker feeding a channel list, a programme list
 * for the selected channel, and a details pane with the channel logo, the programme description
 * and the programme icon. Choosing a layout or group rebuilds the channel list through
 * updateChannelList. Selecting a channel refreshes its details and loads its programmes on a
 * background thread, and selecting a programme shows its decoded description and fetches its icon.
 * Background results return through Platform.runLater and are dropped when a counter shows that a
 * newer request has started. The three columns are sized by fitEpgPaneWidths from widths kept in
 * the config and adjusted by dragging two gutters, while onShow and onHide enable and disable the
 * viewer's EPG database cache.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.panels.listcells.EpgLayoutChannelCell;
import io.github.mivivia.iptvboss.panels.listcells.ImportLayoutGroupCell;
import io.github.mivivia.iptvboss.panels.listcells.ProgrammeCell;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.ImageDownloader;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.Strings;

/**
 * Background threads started here only compute data (programme lists, downloaded images); every
 * change to a control is handed back through Platform.runLater, so controls are touched only on
 * the JavaFX thread.
 */
public class EpgViewerGUI {

    private final ComboBox<Layout> layoutComboBox;
    private final ComboBox<LayoutGroup> groupComboBox;

    private final ListView<LayoutChannel> channelListView;
    private final ListView<Programme> programmeListView;

    /**
     * Wraps the current channel list so the search box can narrow it. It is rebuilt on every
     * updateChannelList with an accept-all predicate, and it is put into the list view only while
     * the search text is non-empty.
     */
    private FilteredList<LayoutChannel> filteredChannelList;

    private final TextField searchChannelList;
    private final StackPane mainContent;
    private final Label channelInfoLabel = new Label(new TextFormatter().format("epgBrowser.channelInfo"));
    private final Label descriptionLabel = new Label(new TextFormatter().format("epgBrowser.description"));
    private final Label programmeIconLabel = new Label(new TextFormatter().format("epgBrowser.programmeIcon"));
    private final Label channelName = new Label();
    private final Label channelNumber = new Label();
    private final Label description = new Label();
    private final Label channelLogoState = new Label();
    private final Label programmeIconState = new Label();
    /**
     * Formats a catchup programme's UTC start as year-month-day, a colon, then hour-minute, which
     * is the time string passed to the catchup stream request.
     */
    private final DateTimeFormatter format = DateTimeFormatter.ofPattern("uuuu-MM-dd:HH-mm");
    private final Label sourceLabel = new Label(new TextFormatter().format("epgBrowser.layout"));
    private final Label groupsLabel = new Label(new TextFormatter().format("epgBrowser.groups"));
    private final Label channelsLabel = new Label(new TextFormatter().format("epgBrowser.channels"));
    private final Label programmesLabel = new Label(new TextFormatter().format("epgBrowser.programs"));
    private final Label searchChannelsLabel = new Label(new TextFormatter().format("epgBrowser.search"));

    /**
     * Debounces the search box: each keystroke restarts a 400 ms timer, and only the filter
     * installed when the timer finally expires is applied.
     */
    private PauseTransition pauseTransition = new PauseTransition(Duration.millis(400));

    private CheckBox includeProgramsInSearch;

    private final ImageView channelLogo = createImageView(240, 120);
    private final ImageView programmeIcon = createImageView(320, 240);
    private ImageDownloader channelImageDownloader = new ImageDownloader();
    private ImageDownloader programmeImageDownloader = new ImageDownloader();
    /**
     * Each counter is incremented when a new request starts. A background result is shown only if
     * the counter still holds the value captured when that request began, so late answers for an
     * earlier selection are discarded instead of overwriting newer ones.
     */
    private final AtomicLong programmeLoadSequence = new AtomicLong();
    private final AtomicLong channelImageSequence = new AtomicLong();
    private final AtomicLong programmeImageSequence = new AtomicLong();
    /**
     * Resolution context used when naming channels and picking logos in the current group; it is
     * non-null only while a custom sports group is shown.
     */
    private AedResolutionContext channelAedContext;
    /**
     * Names and logos for channels of a custom sports group, read by getChannelDisplayName and
     * updateChannelDetails. Outside such groups it is an empty map, so lookups return null and the
     * normal name resolver is used instead.
     */
    private Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> channelPresentations = Map.of();

    public EpgViewerGUI(Stage stage) {
        mainContent = new StackPane();

        // layout
        layoutComboBox = new ComboBox<>();
        // Backs the combo box with the layout manager's list and preselects the first entry; with
        // no layouts, select(0) has nothing to pick and the selection stays empty.
        layoutComboBox.setItems(
                FXCollections.observableList(
                        IPTVBoss.getLayoutManager()
                                .getLayouts()));
        if (layoutComboBox.getSelectionModel() != null) {
            layoutComboBox.getSelectionModel().select(0);
        }
        // Groups are refreshed before channels because updateChannelList reads the selected group
        // from the group combo box.
        layoutComboBox.setOnAction(e -> {
            updateGroupList();
            updateChannelList();
        });

        // group
        groupComboBox = new ComboBox<>();
        groupComboBox.setCellFactory(listView -> new ImportLayoutGroupCell());
        groupComboBox.setOnAction(e -> updateChannelList());

        // channel listview
        channelListView = new ListView<>();
        channelListView.setCellFactory(listView -> new EpgLayoutChannelCell(this));
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        channelListView.setEditable(false);
        // The handler is deferred with runLater so the selection has settled before it is read.
        // The steps run in order: show the new channel's details, clear the previous programme's
        // description and icon, then start the programme load that replaces the list.
        channelListView.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener<LayoutChannel>) c -> Platform.runLater(() -> {
                    updateChannelDetails();
                    clearProgrammeDetails();
                    updateProgrammesListView();
                }));
        // A primary double-click opens the selected channel in the layout editor.
        channelListView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                event.consume();
                LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
                IPTVBoss.getBossMenuBar().getLayoutEditorPane(layoutChannel);
            }
        });

        // programmes
        programmeListView = new ListView<>();
        programmeListView.setCellFactory(listView -> new ProgrammeCell());
        programmeListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        programmeListView
                .getSelectionModel()
                .getSelectedItems()
                .addListener((ListChangeListener<Programme>) c -> Platform.runLater(this::updateProgramDescription));
        // A primary double-click plays the selected programme's channel: live while the programme
        // airs, as catchup when it has ended within the channel's catchup window, and live in
        // every other case. All times are compared in UTC.
        programmeListView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                event.consume();
                Programme programme = programmeListView.getSelectionModel().getSelectedItem();
                if (programme != null) {
                    Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
                    LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
                    Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
                    LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
                    LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);

                    LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();

                    // Both bounds are strict: a programme running from 20:00 to 21:00 counts as
                    // airing at 20:30 but not at exactly 20:00 or 21:00.
                    if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
                        // programme is airing now
                        IPTVBoss.getVlcOpen().OpenStream(layoutChannel);
                    } else if (stopDateTime.isBefore(current)) {
                        // A finished programme is requested as catchup only if the channel has
                        // catchup enabled and the programme started less than the channel's
                        // catchup days ago; otherwise the live stream opens.
                        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                        if (channel.catchupEnabled() && startDateTime.isAfter(current.minusDays(channel.getCatchupDays()))) {
                            // Catchup length is in whole minutes plus a five-minute margin. The
                            // cast happens before the division, so integer division drops leftover
                            // seconds: a 3600-second programme gives 60 + 5 = 65, and so does a
                            // 3659-second one.
                            int length = (int) (programme.getStop_timestamp() - programme.getStart_timestamp()) / 60;
                            length += 5;
                            String time = startDateTime.format(format);
                            IPTVBoss.getVlcOpen().OpenStream(layoutChannel, length, time, programme);
                        } else {
                            IPTVBoss.getVlcOpen().OpenStream(layoutChannel);
                        }
                    } else {
                        IPTVBoss.getVlcOpen().OpenStream(layoutChannel);
                    }
                }
            }
        });

        // search and filter
        searchChannelList = new TextField();
        Button serachChannelClearButton = Utils.getImageButton(
                IPTVBoss.class.getResourceAsStream("close.png"),
                16,
                false,
                new TextFormatter().format("epgBrowser.clear"));
        serachChannelClearButton.setOnAction(event -> searchChannelList.setText(""));
        serachChannelClearButton.setVisible(false);

        // An empty search restores the unfiltered list by rebuilding it through updateChannelList.
        // Any other text starts the debounced filter, shows the clear button, and switches the
        // list view to the filtered wrapper.
        searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachChannelClearButton.setVisible(false);
                updateChannelList();
            } else {
                filterChannels(newValue);
                serachChannelClearButton.setVisible(true);

                // The list view is switched to the filtered wrapper only when it is not already
                // showing it, so later keystrokes keep the same items list.
                if (channelListView.getItems() != filteredChannelList) {
                    channelListView.setItems(filteredChannelList);
                }
            }
        });

        HBox searchChannels = new HBox(searchChannelsLabel, searchChannelList, serachChannelClearButton);
        searchChannels.setAlignment(Pos.CENTER_LEFT);
        searchChannels.setSpacing(5);

        // include programmes in search
        includeProgramsInSearch = new CheckBox("Include Programs in Search");

        HBox groupsLabelBox = new HBox(groupsLabel, groupComboBox);
        groupsLabelBox.setAlignment(Pos.CENTER_LEFT);
        groupsLabelBox.setSpacing(3);

        VBox topChannelsSection = new VBox(channelsLabel, channelListView);
        topChannelsSection.setSpacing(3);

        HBox sourcesSection = new HBox(sourceLabel, layoutComboBox);
        sourcesSection.setAlignment(Pos.CENTER_LEFT);
        sourcesSection.setSpacing(3);

        VBox channelsSection = new VBox(topChannelsSection, searchChannels);
        channelsSection.setSpacing(5);

        VBox layoutBox = new VBox(sourcesSection, groupsLabelBox, channelsSection);
        layoutBox.setSpacing(10);
        layoutBox.setMinWidth(0);
        layoutBox.setMaxWidth(Double.MAX_VALUE);

        VBox topProgrammesSection = new VBox(programmesLabel, programmeListView);
        topProgrammesSection.setSpacing(3);

        VBox programmesSection = new VBox(topProgrammesSection, includeProgramsInSearch);
        programmesSection.setSpacing(5);
        programmesSection.setMinWidth(0);
        programmesSection.setMaxWidth(Double.MAX_VALUE);

        configureDetailsLabel(channelName, "epg-details-channel-name");
        configureDetailsLabel(channelNumber, "epg-details-secondary");
        configureDetailsLabel(description, "epg-details-description");
        configureStateLabel(channelLogoState);
        configureStateLabel(programmeIconState);
        configureImageVisibility(channelLogo, channelLogoState);
        configureImageVisibility(programmeIcon, programmeIconState);

        VBox channelSection = createDetailsSection(channelInfoLabel,
                channelLogoState, channelLogo, channelName, channelNumber);
        VBox descriptionSection = createDetailsSection(descriptionLabel, description);
        VBox iconSection = createDetailsSection(programmeIconLabel,
                programmeIconState, programmeIcon);
        iconSection.getStyleClass().add("epg-details-last-section");

        VBox guideContent = new VBox(channelSection, descriptionSection, iconSection);
        guideContent.getStyleClass().add("epg-details-content");
        guideContent.setFillWidth(true);

        ScrollPane detailsScrollPane = new ScrollPane(guideContent);
        detailsScrollPane.getStyleClass().add("epg-details-scroll");
        detailsScrollPane.setFitToWidth(true);
        detailsScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        detailsScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        VBox guideBox = new VBox(detailsScrollPane);
        guideBox.getStyleClass().add("epg-details-pane");
        guideBox.setMinWidth(0);
        guideBox.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(detailsScrollPane, Priority.ALWAYS);

        showNoChannelSelected();
        clearProgrammeDetails();

        // Two fixed 6 px drag handles separate the three columns; availableEpgPaneWidth subtracts
        // their combined 12 px.
        Region navigationGutter = createResizeGutter();
        Region programmesGutter = createResizeGutter();

        // The HBox has five children and so four gaps between them, which availableEpgPaneWidth
        // subtracts. The spacing in effect is the 15 set last.
        HBox content = new HBox(layoutBox, navigationGutter, programmesSection, programmesGutter, guideBox);
        content.setSpacing(10);
        content.setPadding(new Insets(12, 12, 12, 12));
        content.setSpacing(15);
        content.setMinWidth(0);
        content.setMaxWidth(Double.MAX_VALUE);

        VBox.setVgrow(guideBox, Priority.ALWAYS);
        VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(channelListView, Priority.ALWAYS);

        VBox.setVgrow(channelsSection, Priority.ALWAYS);
        HBox.setHgrow(channelsSection, Priority.ALWAYS);
        HBox.setHgrow(channelListView, Priority.ALWAYS);

        HBox.setHgrow(topProgrammesSection, Priority.ALWAYS);
        HBox.setHgrow(programmesSection, Priority.ALWAYS);
        HBox.setHgrow(programmeListView, Priority.ALWAYS);

        VBox.setVgrow(topProgrammesSection, Priority.ALWAYS);
        VBox.setVgrow(programmesSection, Priority.ALWAYS);
        VBox.setVgrow(programmeListView, Priority.ALWAYS);

        HBox.setHgrow(content, Priority.ALWAYS);
        HBox.setHgrow(mainContent, Priority.ALWAYS);
        VBox.setVgrow(content, Priority.ALWAYS);
        VBox.setVgrow(mainContent, Priority.ALWAYS);

        // Height follows the window, so the lists and the details pane grow with it.
        content.prefHeightProperty().bind(stage.heightProperty());

        // Preferred widths for navigation, programmes and details, in that order. The gutter
        // handlers write into this same array, and every refit reads from it.
        double[] preferredPaneWidths = {
                IPTVBoss.getConfig().getEpgViewerNavigationWidth(),
                IPTVBoss.getConfig().getEpgViewerProgrammesWidth(),
                IPTVBoss.getConfig().getEpgViewerDetailsWidth()
        };
        applyEpgPaneWidths(content, layoutBox, programmesSection, guideBox, preferredPaneWidths);
        configureResizeGutter(navigationGutter, content, layoutBox, programmesSection,
                guideBox, preferredPaneWidths, 0);
        configureResizeGutter(programmesGutter, content, layoutBox, programmesSection,
                guideBox, preferredPaneWidths, 1);
        // Each width change refits from the preferred widths rather than the last fitted ones, so
        // narrowing and then widening the window returns the columns to their chosen sizes.
        content.widthProperty().addListener((observable, oldValue, newValue) ->
                applyEpgPaneWidths(content, layoutBox, programmesSection, guideBox, preferredPaneWidths));

        mainContent.getChildren().add(content);
    }

    private Region createResizeGutter() {
        Region gutter = new Region();
        gutter.setMinWidth(6);
        gutter.setPrefWidth(6);
        gutter.setMaxWidth(6);
        gutter.setCursor(Cursor.H_RESIZE);
        gutter.getStyleClass().add("layout-editor-resize-gutter");
        return gutter;
    }

    /**
     * Boundary 0 is the gutter between navigation and programmes, and boundary 1 is the gutter
     * between programmes and details. A drag moves width from one neighbour to the other, so their
     * sum is unchanged before fitting.
     */
    private void configureResizeGutter(Region gutter, HBox content, Region navigation,
            Region programmes, Region details, double[] preferredWidths, int boundary) {
        // drag start: scene x, then navigation, programmes and details widths
        final double[] drag = new double[4];
        // Widths are recorded at press time, so each drag event computes from a fixed origin
        // instead of adding up small per-event changes.
        gutter.setOnMousePressed(event -> {
            drag[0] = event.getSceneX();
            drag[1] = navigation.getPrefWidth();
            drag[2] = programmes.getPrefWidth();
            drag[3] = details.getPrefWidth();
        });
        // Example: dragging the first gutter 50 px right from 300/280 sets preferences to 350/230.
        // Fitting then enforces the minimums and the available width before the panes are resized.
        gutter.setOnMouseDragged(event -> {
            double delta = event.getSceneX() - drag[0];
            if (boundary == 0) {
                preferredWidths[0] = drag[1] + delta;
                preferredWidths[1] = drag[2] - delta;
            } else {
                preferredWidths[1] = drag[2] + delta;
                preferredWidths[2] = drag[3] - delta;
            }
            PaneWidths fitted = fitEpgPaneWidths(availableEpgPaneWidth(content), preferredWidths);
            setEpgPaneWidths(navigation, programmes, details, fitted);
        });
        // On release, the fitted widths replace the raw preferences and are saved to the config,
        // so a drag past a minimum or beyond the window is not stored.
        gutter.setOnMouseReleased(event -> {
            PaneWidths fitted = fitEpgPaneWidths(availableEpgPaneWidth(content), preferredWidths);
            preferredWidths[0] = fitted.navigation();
            preferredWidths[1] = fitted.programmes();
            preferredWidths[2] = fitted.details();
            IPTVBoss.getConfig().setEpgViewerNavigationWidth(preferredWidths[0]);
            IPTVBoss.getConfig().setEpgViewerProgrammesWidth(preferredWidths[1]);
            IPTVBoss.getConfig().setEpgViewerDetailsWidth(preferredWidths[2]);
        });
    }

    private void applyEpgPaneWidths(HBox content, Region navigation, Region programmes,
            Region details, double[] preferredWidths) {
        // Used once at construction and again on every width change of the content box.
        setEpgPaneWidths(navigation, programmes, details,
                fitEpgPaneWidths(availableEpgPaneWidth(content), preferredWidths));
    }

    private static void setEpgPaneWidths(Region navigation, Region programmes, Region details,
            PaneWidths widths) {
        setFixedWidth(navigation, widths.navigation());
        setFixedWidth(programmes, widths.programmes());
        setFixedWidth(details, widths.details());
    }

    /**
     * Setting min, pref and max to one value stops the HBox from growing or shrinking the pane on
     * its own, so fitEpgPaneWidths alone decides the column sizes.
     */
    private static void setFixedWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
    }

    private static double availableEpgPaneWidth(HBox content) {
        // Before the first layout pass the HBox width is 0, so the scene width is used instead, or
        // 1000 when there is no scene yet.
        double width = content.getWidth();
        if (!Double.isFinite(width) || width <= 0) {
            width = content.getScene() == null ? 1000 : content.getScene().getWidth();
        }
        double horizontalInsets = content.getInsets().getLeft() + content.getInsets().getRight();
        double spacing = content.getSpacing() * 4;
        // Example: a width of 1200 with 12 + 12 insets, four gaps of 15 and 12 px of gutters
        // leaves 1200 - 24 - 60 - 12 = 1104. The result is never negative.
        return Math.max(0, width - horizontalInsets - spacing - 12);
    }

    static PaneWidths fitEpgPaneWidths(double availableWidth, double[] preferredWidths) {
        // Each column has a minimum width and a default used when its saved width is missing or
        // not finite; the minimums add up to 440.
        double minimumNavigation = 140, minimumProgrammes = 120, minimumDetails = 180;
        double navigation = sanitizePaneWidth(preferredWidths, 0, 360, minimumNavigation);
        double programmes = sanitizePaneWidth(preferredWidths, 1, 280, minimumProgrammes);
        double details = sanitizePaneWidth(preferredWidths, 2, 360, minimumDetails);
        double minimumTotal = minimumNavigation + minimumProgrammes + minimumDetails;
        // When the space is too narrow for the minimums, all three minimums scale by one factor.
        // For example, 220 available out of 440 gives a scale of 0.5 and widths of 70/60/90, and
        // zero or negative space gives all zeros.
        if (availableWidth <= minimumTotal) {
            double scale = availableWidth <= 0 ? 0 : availableWidth / minimumTotal;
            return new PaneWidths(minimumNavigation * scale, minimumProgrammes * scale, minimumDetails * scale);
        }
        double preferredTotal = navigation + programmes + details;
        // Any spare room goes entirely to details: preferences of 360/280/360 in 1104 leave
        // navigation and programmes as they are and give details 360 + 104 = 464.
        if (preferredTotal <= availableWidth) {
            return new PaneWidths(navigation, programmes, details + (availableWidth - preferredTotal));
        }
        // Otherwise each pane gives up the same fraction of its excess over its minimum. For
        // example, 400/300/400 in 800 must lose 300 of 660 shrinkable, a ratio of about 0.4545,
        // giving roughly 281.8/218.2/300, which sums to 800.
        double shrinkable = Math.max(0, preferredTotal - minimumTotal);
        double requiredShrink = preferredTotal - availableWidth;
        double ratio = shrinkable <= 0 ? 1 : Math.min(1, requiredShrink / shrinkable);
        return new PaneWidths(navigation - (navigation - minimumNavigation) * ratio,
                programmes - (programmes - minimumProgrammes) * ratio,
                details - (details - minimumDetails) * ratio);
    }

    private static double sanitizePaneWidth(double[] widths, int index, double fallback, double minimum) {
        // A missing array, a short array or a non-finite entry falls back to the default. A finite
        // value below the minimum is raised to it, so a saved navigation width of 50 becomes 140.
        if (widths == null || widths.length <= index || !Double.isFinite(widths[index])) {
            return fallback;
        }
        return Math.max(minimum, widths[index]);
    }

    /**
     * Fitted widths of the three columns, in left-to-right order.
     */
    record PaneWidths(double navigation, double programmes, double details) {
    }

    public void onShow() {
        // Pairs with onHide, which turns the same viewer cache off again.
        IPTVBoss.enableViewerEpgDatabaseCache();
    }

    public void onHide() {
        // Besides disabling the cache, this requests cancellation of both pending image downloads
        // while the viewer is hidden.
        IPTVBoss.disableViewerEpgDatabaseCache();
        cancelImageDownload(channelImageDownloader);
        cancelImageDownload(programmeImageDownloader);
    }

    /**
     * Reads the programme selected now, not the one that triggered the change. With nothing
     * selected, the details fall back to the select-programme placeholders.
     */
    private void updateProgramDescription() {
        Programme programme = programmeListView.getSelectionModel().getSelectedItem();
        if (programme == null) {
            clearProgrammeDetails();
            return;
        }
        // Descriptions are held Base64-encoded and are decoded here. A null or blank result shows
        // the no-description message in the empty style, and the icon load below runs in either
        // case.
        String decodedDescription = Utils.decodeBase64(programme.getDescription());
        if (decodedDescription == null || decodedDescription.isBlank()) {
            showEmptyDescription(new TextFormatter().format("epgBrowser.noDescription"));
        } else {
            description.setText(decodedDescription);
            description.getStyleClass().remove("epg-details-empty");
        }
        loadProgrammeIcon(programme);
    }

    private void updateChannelDetails() {
        // Clears the channel details when nothing is selected or when the layout channel no longer
        // resolves to a source channel.
        LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
        if (layoutChannel == null) {
            showNoChannelSelected();
            return;
        }
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            showNoChannelSelected();
            return;
        }
        CustomSportsPresentationResolver.Presentation presentation =
                channelPresentations.get(layoutChannel);
        // For NAMED_UNIVERSAL channels that have a sports presentation, the presentation's name is
        // shown. Otherwise the name resolver decides, using channelAedContext, which is null
        // outside custom sports groups.
        channelName.setText(layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL
                && presentation != null ? presentation.channelName() :
                LayoutChannelNameResolver.resolve(layoutChannel, channel, channelAedContext));
        // A custom number of -1 means that none is set, so the number assigned by the layout is
        // shown instead.
        String number = layoutChannel.getCustomChannelNumber() != -1 ?
                String.valueOf(layoutChannel.getCustomChannelNumber()) : layoutChannel.getChannelNumber();
        channelNumber.setText(new TextFormatter().setVariable("number", number)
                .format("epgBrowser.channelNumber"));
        // A sports presentation supplies its own logo; other channels use the source channel's
        // output logo, resolved with the same context as the name.
        loadChannelLogo(presentation == null ? channel.getOutputChannelLogo(channelAedContext) :
                presentation.logo());
    }

    private void loadChannelLogo(String url) {
        // The counter is incremented and the downloader replaced before anything else, so an
        // in-flight download is both asked to cancel and ignored if it still returns.
        final long sequence = channelImageSequence.incrementAndGet();
        cancelImageDownload(channelImageDownloader);
        channelImageDownloader = new ImageDownloader();
        final ImageDownloader downloader = channelImageDownloader;
        channelLogo.setImage(null);
        // A null or blank URL shows the no-logo text right away, without starting a thread.
        if (url == null || url.isBlank()) {
            showImageState(channelLogo, channelLogoState, new TextFormatter().format("epgBrowser.noChannelLogo"));
            return;
        }
        showImageState(channelLogo, channelLogoState, new TextFormatter().format("epgBrowser.loadingImage"));
        // The download runs on a daemon thread so it cannot keep the JVM alive at exit, and only
        // the UI update goes back to the FX thread.
        Thread thread = new Thread(() -> {
            Image image = downloader.downloadImage(url);
            Platform.runLater(() -> {
                // a newer selection has superseded this download
                if (sequence != channelImageSequence.get()) {
                    return;
                }
                // A failed download, seen here as a null image, shows the same no-logo message as
                // a missing URL.
                if (image == null) {
                    showImageState(channelLogo, channelLogoState, new TextFormatter().format("epgBrowser.noChannelLogo"));
                } else {
                    showImage(channelLogo, channelLogoState, image);
                }
            });
        }, "epg-viewer-channel-logo");
        thread.setDaemon(true);
        thread.start();
    }

    private void loadProgrammeIcon(Programme programme) {
        // Uses the same scheme as loadChannelLogo, with its own counter and downloader, so channel
        // and programme images never cancel or discard each other.
        final long sequence = programmeImageSequence.incrementAndGet();
        cancelImageDownload(programmeImageDownloader);
        programmeImageDownloader = new ImageDownloader();
        final ImageDownloader downloader = programmeImageDownloader;
        programmeIcon.setImage(null);
        String url = programme.getIcon();
        if (url == null || url.isBlank()) {
            showImageState(programmeIcon, programmeIconState, new TextFormatter().format("epgBrowser.noProgrammeIcon"));
            return;
        }
        showImageState(programmeIcon, programmeIconState, new TextFormatter().format("epgBrowser.loadingImage"));
        Thread thread = new Thread(() -> {
            Image image = downloader.downloadImage(url);
            Platform.runLater(() -> {
                if (sequence != programmeImageSequence.get()) {
                    return;
                }
                if (image == null) {
                    showImageState(programmeIcon, programmeIconState, new TextFormatter().format("epgBrowser.noProgrammeIcon"));
                } else {
                    showImage(programmeIcon, programmeIconState, image);
                }
            });
        }, "epg-viewer-programme-icon");
        thread.setDaemon(true);
        thread.start();
    }

    private void clearProgrammeDetails() {
        // Incrementing the counter first makes any icon download still running discard its result
        // instead of replacing the placeholder shown below.
        programmeImageSequence.incrementAndGet();
        cancelImageDownload(programmeImageDownloader);
        programmeIcon.setImage(null);
        showEmptyDescription(new TextFormatter().format("epgBrowser.selectProgramme"));
        showImageState(programmeIcon, programmeIconState, new TextFormatter().format("epgBrowser.selectProgramme"));
    }

    private void showNoChannelSelected() {
        // Incrementing the counter first keeps a logo download for the previous channel from
        // appearing after the selection has been cleared.
        channelImageSequence.incrementAndGet();
        cancelImageDownload(channelImageDownloader);
        channelLogo.setImage(null);
        channelName.setText("");
        channelNumber.setText("");
        showImageState(channelLogo, channelLogoState, new TextFormatter().format("epgBrowser.selectChannel"));
    }

    private void showEmptyDescription(String message) {
        description.setText(message);
        // The class is added only if it is absent, so the single remove in
        // updateProgramDescription is enough to restore the normal style.
        if (!description.getStyleClass().contains("epg-details-empty")) {
            description.getStyleClass().add("epg-details-empty");
        }
    }

    /**
     * Shows the image and hides the status label; since configureImageVisibility binds managed to
     * visible, only one of the two takes up space.
     */
    private static void showImage(ImageView imageView, Label state, Image image) {
        imageView.setImage(image);
        imageView.setVisible(true);
        state.setVisible(false);
    }

    /**
     * Hides the image and shows the status message in its place.
     */
    private static void showImageState(ImageView imageView, Label state, String message) {
        imageView.setImage(null);
        imageView.setVisible(false);
        state.setText(message);
        state.setVisible(true);
    }

    private static void cancelImageDownload(ImageDownloader downloader) {
        if (downloader != null) {
            downloader.cancelDownload();
        }
    }

    /**
     * Scales the image to fit inside the box while keeping its aspect ratio: a 480×120 logo in a
     * 240×120 box shows at 240×60.
     */
    private static ImageView createImageView(double fitWidth, double fitHeight) {
        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setFitWidth(fitWidth);
        imageView.setFitHeight(fitHeight);
        return imageView;
    }

    private static void configureImageVisibility(ImageView imageView, Label state) {
        // Binding managed to visible removes a hidden node from layout, so the image and its
        // status label swap places instead of leaving a gap.
        imageView.managedProperty().bind(imageView.visibleProperty());
        state.managedProperty().bind(state.visibleProperty());
    }

    private static void configureDetailsLabel(Label label, String styleClass) {
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        label.getStyleClass().add(styleClass);
    }

    private static void configureStateLabel(Label label) {
        // Status labels share the empty style with the placeholder description and are centered.
        configureDetailsLabel(label, "epg-details-empty");
        label.setAlignment(Pos.CENTER);
    }

    /**
     * Builds a styled, centered column with a heading followed by the given nodes in order.
     */
    private static VBox createDetailsSection(Label heading, Node... content) {
        heading.getStyleClass().add("epg-details-heading");
        VBox section = new VBox(heading);
        section.getChildren().addAll(content);
        section.getStyleClass().add("epg-details-section");
        section.setAlignment(Pos.TOP_CENTER);
        section.setFillWidth(true);
        return section;
    }

    public void updateProgrammesListView() {
        // With a channel selected, a loading row appears at once and the programmes load on a
        // daemon thread. The sequence check makes sure only the latest load is shown, and with no
        // channel selected the No Information row appears right away.
        if (channelListView.getSelectionModel().getSelectedItem() != null) {
            LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
            showLoadingProgrammes();
            final long loadSequence = programmeLoadSequence.incrementAndGet();
            Thread thread = new Thread(() -> {
                ArrayList<Programme> programmes = loadProgrammes(layoutChannel);
                Platform.runLater(() -> {
                    // only show the result of the latest load
                    if (loadSequence == programmeLoadSequence.get()) {
                        showProgrammes(programmes);
                    }
                });
            });
            thread.setDaemon(true);
            thread.start();
        } else {
            showNoInformation();
        }
    }

    private ArrayList<Programme> loadProgrammes(LayoutChannel layoutChannel) {
        // Returns an empty list rather than null in every failure case, so showProgrammes can
        // treat all failures as the No Information case.
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        if (channel == null) {
            return new ArrayList<>();
        }
        EpgSource source;
        // The channel-name dummy source is not taken from the EPG manager; a fixed in-memory
        // source with title and description components is built instead.
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            ArrayList<EpgComponent> title = new ArrayList<>();
            title.add(EpgComponent.TITLE);
            ArrayList<EpgComponent> desc = new ArrayList<>();
            desc.add(EpgComponent.DESCRIPTION);
            source = new EpgSourceBoss(EpgSourceIds.CHANNEL_NAME_DUMMY,
                    "CHANNEL NAME DUMMY",
                    "CHANNELNAMEDUMMY",
                    title,
                    desc,
                    new ArrayList<>(),
                    0,
                    "",
                    0.0,
                    "#0000FF",
                    "#00FFFF",
                    -1,
                    new ArrayList<>(),
                    "",
                    false,
                    "",
                    0,
                    true);
        } else {
            source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
        }
        // With no source, or with the NO_EPG source, the result is empty and showProgrammes shows
        // the No Information row.
        if (source == null || source.getSourceid() == EpgSourceIds.NO_EPG) {
            return new ArrayList<>();
        }
        // A custom source whose database has not been built yet is parsed first; if parsing fails,
        // the channel has nothing to show.
        if (source instanceof EpgSourceCustom epgSourceCustom) {
            if (!epgSourceCustom.isCreatedCustomDatabase()) {
                if (!IPTVBoss.getEpgParser().getEpgProgrammes(source)) {
                    return new ArrayList<>();
                }
            }
        }
        int hours = source.getPreviousHoursToKeep();
        ArrayList<Programme> programmes;
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY || channel.getEpgSourceId() == EpgSourceIds.DUMMY) {
            Channel channel1 = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            String tvgid = channel1.getTvgid();
            // A DUMMY channel whose EPG channel is an advanced dummy gets a preview built from a
            // single "now". The same instant anchors both the resolution context and the preview
            // start, so the two agree.
            if (channel.getEpgSourceId() == EpgSourceIds.DUMMY && IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.DUMMY)
                    .getEpgChannel(tvgid) instanceof EpgAdvancedDummyChannel advancedDummyChannel) {
                LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(layoutChannel);
                Instant previewAnchor = Instant.now();
                AedResolutionContext previewContext = AedResolutionContext.loadCachedAll()
                        .withAnchor(previewAnchor);
                programmes = IPTVBoss.getEpgWriter().getAdvancedDummyEpgProgramsPreview(source,
                        advancedDummyChannel, channel1,
                        new SourceManager.AdvancedDummyDetails(channel1, group), previewContext,
                        previewAnchor);
            } else if (channel1.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
                // The dummy id is the channel name with only letters and digits kept, then ".d",
                // then the digits of the tvg id. For example, the name "My Channel 2" with the tvg
                // id "x7" gives "MyChannel2.d7".
                String suffix = channel1.getTvgid().replaceAll("[^0-9]", "");
                tvgid = channel1.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
                HashMap<Integer, ArrayList<String>> epgIds = new HashMap<>();
                epgIds.put(EpgSourceIds.CHANNEL_NAME_DUMMY, new ArrayList<>(List.of(tvgid)));
                programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, epgIds, false,
                        channel1.getChannelname());
            } else {
                // A plain DUMMY channel is generated from its tvg id alone.
                programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, null, false);
            }
        } else {
            // Real sources are queried from now minus the source's kept history; with 6 hours kept
            // at 12:00, the query starts at 06:00.
            programmes = source.getProgrammes(layoutChannel,Instant.now().minus(hours, ChronoUnit.HOURS).getEpochSecond(), -1);
        }

        if (programmes == null) {
            return new ArrayList<>();
        }
        if (!programmes.isEmpty()) {
            // Sorts by Programme's natural order before returning, so the list cells and
            // scrollToCurrentProgram see the programmes in that order.
            Collections.sort(programmes);
        }
        return programmes;
    }

    private void showProgrammes(ArrayList<Programme> programmes) {
        // A null or empty result shows the single No Information row instead of an empty list.
        if (programmes == null || programmes.isEmpty()) {
            showNoInformation();
        } else {
            programmeListView.setItems(FXCollections.observableList(programmes));
            // Selecting the programme that airs now fires the selection listener, which then loads
            // that programme's description and icon.
            scrollToCurrentProgram();
            programmeListView.refresh();
        }
    }

    private void showLoadingProgrammes() {
        // Shows a single placeholder row stamped with the current time. Its title is
        // Base64-encoded because programme titles are kept encoded, as the decoding in searchEPG
        // shows.
        Programme programme = new Programme();
        programme.setStart_timestamp(Instant.now().getEpochSecond());
        programme.setTitle(Utils.encodeBase64(new TextFormatter().setVariable("epg", "EPG").format("epg.loading")));
        ArrayList<Programme> programmes = new ArrayList<>();
        programmes.add(programme);
        programmeListView.setItems(FXCollections.observableList(programmes));
        programmeListView.refresh();
    }

    private void showNoInformation() {
        // Shows the same kind of placeholder row with the text "No Information".
        Programme programme = new Programme();
        programme.setStart_timestamp(Instant.now().getEpochSecond());
        programme.setTitle(Utils.encodeBase64("No Information"));
        ArrayList<Programme> programmes = new ArrayList<>();
        programmes.add(programme);
        programmeListView.setItems(FXCollections.observableList(programmes));
        programmeListView.refresh();
    }

    private void scrollToCurrentProgram() {
        Programme program = null;
        long current = Instant.now().getEpochSecond();
        // Finds the first programme with start < now < stop in list order, so a programme starting
        // at exactly this second is not chosen; if none matches, the selection and scroll position
        // are left as they are.
        for (Programme programme : programmeListView.getItems()) {
            long start = programme.getStart_timestamp();
            long stop = programme.getStop_timestamp();
            if ((current > start) && (current < stop)) {
                program = programme;
                break;
            }
        }

        if (program != null) {
            programmeListView.getSelectionModel().clearSelection();
            programmeListView.getSelectionModel().select(program);
            programmeListView.scrollTo(program);
        }
    }

    void updateGroupList() {
        // With no layout selected, the group list is left unchanged.
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
            // Only LIVE groups are listed.
            ArrayList<LayoutGroup> clone = layoutComboBox
                    .getSelectionModel()
                    .getSelectedItem()
                    .getLayoutGroups(Category.Type.LIVE);
            // Sorting twice works because List.sort is stable: the order comparator decides, and
            // groups it treats as equal keep their natural order from the first sort.
            Collections.sort(clone);
            clone.sort(LayoutGroup.LayoutGroupOrderComparator);
            groupComboBox.setItems(FXCollections.observableList(clone));
        }
    }

    public void updateLayoutList() {
        // The empty branch installs a fresh empty list rather than wrapping the manager's list.
        if (!IPTVBoss.getLayoutManager().getLayouts().isEmpty()) {
            layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        } else {
            layoutComboBox.setItems(FXCollections.observableList(new ArrayList<>()));
        }
    }

    void updateChannelList() {

        // Both a layout and a group must be selected; otherwise the else branch clears the sports
        // state and empties the list.
        if (layoutComboBox.getSelectionModel().getSelectedItem() != null &&
            groupComboBox.getSelectionModel().getSelectedItem() != null) {

            ArrayList<LayoutChannel> channels = null;

            // Channel numbers are recomputed on the selected layout before its channels are read.
            layoutComboBox
                    .getSelectionModel()
                    .getSelectedItem()
                    .assignChannelNumbers();

            LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
            LayoutGroup effectiveGroup = group;
            // A linked group takes its channels from a group in another layout. If that layout or
            // group no longer resolves, the list is empty and effectiveGroup stays null.
            if (group instanceof LinkedLayoutGroup linkedGroup) {
                Layout layout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
                effectiveGroup = layout == null ? null : layout.getLayoutGroup(linkedGroup.getLinkedGroupId());
                channels = effectiveGroup == null ? new ArrayList<>() :
                        layout.getChannels(SelectionType.CATEGORY, effectiveGroup);
            } else {
                channels = group.getLayout()
                        .getChannels(SelectionType.CATEGORY, group);
            }

            // Disabled channels are dropped into a new list before any sports handling or sorting.
            channels = removeDisabledChannels(channels);

            // With custom groups enabled for live view, a custom sports group's channels are
            // replaced by the list the EPG manager builds. Channels that do not resolve to a
            // source channel are left out of the map handed to it.
            if (effectiveGroup != null && effectiveGroup.isCustomSportsGroup() &&
                    IPTVBoss.getConfig().isLiveViewCustomGroups()) {
                channelAedContext = AedResolutionContext.loadCachedAll();
                HashMap<LayoutChannel, Channel> resolvedChannels = new HashMap<>();
                for (LayoutChannel item : channels) {
                    Channel resolved = IPTVBoss.getSourceManager().getChannel(item);
                    if (resolved != null) {
                        resolvedChannels.put(item, resolved);
                    }
                }
                channels = IPTVBoss.getEpgManger().getSportsChannelList(channels, effectiveGroup,
                        resolvedChannels, channelAedContext);
            }

            // That sports list keeps the order it was built in; every other case sorts by the
            // layout channel order comparator.
            if (effectiveGroup == null || !effectiveGroup.isCustomSportsGroup() ||
                    !IPTVBoss.getConfig().isLiveViewCustomGroups()) {
                channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }

            // Presentations are resolved for any custom sports group, even when the live-view
            // setting is off. An IdentityHashMap keys by object, so equal but distinct layout
            // channels keep separate entries.
            if (effectiveGroup != null && effectiveGroup.isCustomSportsGroup()) {
                IdentityHashMap<LayoutChannel, Channel> resolvedChannels = new IdentityHashMap<>();
                for (LayoutChannel item : channels) {
                    Channel resolved = IPTVBoss.getSourceManager().getChannel(item);
                    if (resolved != null) {
                        resolvedChannels.put(item, resolved);
                    }
                }
                // Reuses the context loaded above when there is one, so names, logos and
                // presentations share one context.
                if (channelAedContext == null) {
                    channelAedContext = AedResolutionContext.loadCachedAll();
                }
                channelPresentations = CustomSportsPresentationResolver.resolveAll(
                        effectiveGroup, channels, resolvedChannels, channelAedContext);
            } else {
                channelAedContext = null;
                channelPresentations = Map.of();
            }
            
            // The filtered wrapper is rebuilt with an accept-all predicate, so a search typed
            // earlier must be re-applied below.
            filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), data -> true);

            // Without search text the plain list is shown. Otherwise the filtered wrapper is shown
            // and the current search is re-applied after the debounce, so changing the group keeps
            // the search in place.
            if (searchChannelList.getText().isEmpty()) {
                channelListView.setItems(FXCollections.observableList(channels));
            } else {
                channelListView.setItems(filteredChannelList);
                filterChannels(searchChannelList.getText());
            }
            channelListView.refresh();
        } else {
            // With no layout or group selected, the sports state is reset so later name lookups
            // fall back to the normal resolver.
            channelAedContext = null;
            channelPresentations = Map.of();
            channelListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
    }

    public String getChannelDisplayName(LayoutChannel layoutChannel, Channel channel) {
        CustomSportsPresentationResolver.Presentation presentation =
                channelPresentations.get(layoutChannel);
        // Applies the same naming rule as updateChannelDetails, so other views that ask for a name
        // get the one shown in the details pane.
        return layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL &&
                presentation != null ? presentation.channelName() :
                LayoutChannelNameResolver.resolve(layoutChannel, channel, channelAedContext);
    }
    
    private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        // Builds a new list of the enabled channels and leaves the input list unchanged.
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    // SEARCH AND FILTERS
    private void filterChannels(String newValue) {
        // The predicate is installed only when the timer fires, on the filteredChannelList that
        // exists at that moment. Typing "new" quickly therefore applies one filter for "new"
        // instead of three.
        pauseTransition.stop();
        pauseTransition.setOnFinished(event -> filteredChannelList.setPredicate(data -> {
            return searchEPG(data, newValue);
        }));
        pauseTransition.playFromStart();
    }

    private boolean searchEPG(LayoutChannel data, String newValue) {
        // A layout channel that does not resolve to a source channel never matches.
        Channel channel = IPTVBoss.getSourceManager().getChannel(data);
        if (channel == null) {
            return false;
        }
        // A case-insensitive substring match on the source channel name is tried first. If it
        // fails and the checkbox is ticked, the decoded title of the programme airing now is
        // matched instead.
        if (Strings.CI.contains(channel.getChannelname(), newValue)) {
            return true;
        } else if (includeProgramsInSearch.isSelected()) {
            Programme programme = getCurrentProgram(data);
            return programme != null && programme.getTitle() != null &&
                    Strings.CI.contains(Utils.decodeBase64(programme.getTitle()), newValue);
        }
        return false;
    }

    private Programme getCurrentProgram(LayoutChannel layoutChannel) {
        // Expects the channel to resolve, which searchEPG checks before calling. It mirrors
        // loadProgrammes without the advanced-dummy preview or custom-source parsing and returns
        // null instead of an empty list.
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        EpgSource source;
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            ArrayList<EpgComponent> title = new ArrayList<>();
            title.add(EpgComponent.TITLE);
            ArrayList<EpgComponent> desc = new ArrayList<>();
            desc.add(EpgComponent.DESCRIPTION);
            source = new EpgSourceBoss(
                    EpgSourceIds.CHANNEL_NAME_DUMMY,
                    "CHANNEL NAME DUMMY",
                    "CHANNELNAMEDUMMY",
                    title,
                    desc,
                    new ArrayList<>(),
                    0,
                    "",
                    0.0,
                    "#0000FF",
                    "#00FFFF",
                    -1,
                    new ArrayList<>(),
                    "",
                    false,
                    "",
                    0, false);
        } else {
            source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
        }
        if (source == null || source.getSourceid() == EpgSourceIds.NO_EPG) {
            return null;
        }
        int hours = source.getPreviousHoursToKeep();
        ArrayList<Programme> programmes = new ArrayList<>();
        if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY || channel.getEpgSourceId() == EpgSourceIds.DUMMY) {
            String tvgid = channel.getTvgid();
            if (channel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
                String suffix = channel.getTvgid().replaceAll("[^0-9]", "");
                // Builds the same dummy id as loadProgrammes, for example "MyChannel2.d7".
                tvgid = channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
                HashMap<Integer, ArrayList<String>> epgIds = new HashMap<>();
                epgIds.put(EpgSourceIds.CHANNEL_NAME_DUMMY, new ArrayList<>(List.of(tvgid)));
                programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, epgIds, false, channel.getChannelname());
            } else {
                programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, null, false);
            }
        } else {
            if (IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) == null && channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY) {
                return null;
            }
            // For real sources the query is skipped, returning null, when the database has no key
            // for the channel's tvg id.
            if (channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                return null;
            }
            programmes = source.getProgrammes(layoutChannel,Instant.now().minus(hours, ChronoUnit.HOURS).getEpochSecond(), -1);
        }

        if (programmes == null || programmes.isEmpty()) return null;

        Collections.sort(programmes);
        LocalDateTime startDateTime;
        LocalDateTime stopDateTime;
        LocalDateTime current;
        Instant startTime;
        Instant stopTime;
        // Returns the first programme in sorted order with start < now < stop, reading "now" again
        // on each pass; null means nothing is airing.
        for (Programme programme : programmes) {
            startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
            startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
            stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
            stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
            current = LocalDateTime.now(ZoneOffset.UTC);
            if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
                return programme;
            }
        }
        return null;
    }

    // UTIL
    public void update() {
        // The order matters: layouts first, then the groups of the selected layout, then the
        // channels of the selected group.
        updateLayoutList();
        updateGroupList();
        updateChannelList();
    }

    public StackPane getStackPane() {
        return mainContent;
    }

    public ListView<LayoutChannel> getChannelList() {
        return channelListView;
    }

    public ComboBox<Layout> getLayoutComboBox() {
        return layoutComboBox;
    }

    public ComboBox<LayoutGroup> getGroupComboBox() {
        return groupComboBox;
    }

    public ListView<LayoutChannel> getChannelListView() {
        return channelListView;
    }

    public void updateStrings() {
        // Re-reads the localized texts, for example after a language change.
        sourceLabel.setText(new TextFormatter().format("epgBrowser.layout"));
        groupsLabel.setText(new TextFormatter().format("epgBrowser.groups"));
        channelsLabel.setText(new TextFormatter().format("epgBrowser.channels"));
        programmesLabel.setText(new TextFormatter().format("epgBrowser.programs"));
        searchChannelsLabel.setText(new TextFormatter().format("epgBrowser.search"));
        channelInfoLabel.setText(new TextFormatter().format("epgBrowser.channelInfo"));
        descriptionLabel.setText(new TextFormatter().format("epgBrowser.description"));
        programmeIconLabel.setText(new TextFormatter().format("epgBrowser.programmeIcon"));
        // Re-renders the channel and programme details so their placeholder messages also switch
        // language.
        updateChannelDetails();
        updateProgramDescription();
    }
}

/*
 * Builds the two-tab source manager screen: one tab lists IPTV sources and the other EPG sources,
 * each as a list beside a scrollable detail panel. Selecting an item runs updateComponents or
 * updateEpgComponents, which read the selected object and write its name, health, inventory
 * counts, user summary and timestamps into labels and texts created once in the constructor.
 * Buttons and menu items open edit dialogs or call the source and EPG managers, then reload the
 * lists through updateSourceListView or updateEpgListView, which move onto the FX thread when
 * needed. A one-minute timeline repeats both detail refreshes, and getStackPane and updateStrings
 * reapply the pro lock state.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceCustom;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.OutputLogoTemplate;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.ShowAddedChannels;
import io.github.mivivia.iptvboss.panels.dialogs.ShowDeletedChannels;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditDummyEpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpg;
import io.github.mivivia.iptvboss.panels.dialogs.sources.CategoryStatusFilter;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditCustomSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditM3USource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditXCSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageUsers;
import io.github.mivivia.iptvboss.panels.listcells.EpgCell;
import io.github.mivivia.iptvboss.panels.listcells.SourceCell;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Category.Type;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.CustomSource;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Keeps every control that changes after construction as a field, so the update methods,
 * updateStrings and the pro lock methods can rewrite the same nodes later. The public list and
 * update methods reschedule themselves onto the JavaFX application thread; the private update
 * methods assume they already run there.
 */
public class SourcesGUI {
    /**
     * Thirty days in seconds: 30 × 24 × 60 × 60 = 2,592,000. A credential whose expiry lies after
     * now and no later than now plus this window counts as expiring soon in getSourceUsageStats.
     */
    private static final long EXPIRING_SOON_WINDOW_SECONDS = 30L * 24L * 60L * 60L;
    /**
     * Width in pixels, after the row's insets, at or above which the channel and category
     * inventory sections sit side by side; below it each section takes the full row width. The
     * same value is the row's preferred wrap length and the width assumed before the row has been
     * laid out.
     */
    private static final double INVENTORY_TWO_COLUMN_BREAKPOINT = 700;
    private final StackPane settingsPane;
    private final SourceManager pm;
    private final ListView<Source> pmList;
    private final ListView<EpgSource> epgList;
    private final EpgManager epgm;

    /**
     * Channel count labels for the whole source, plus one set per category Type in
     * channelMetricsByType. The constructor fills the map for every Type before any click handler
     * or inventory column reads it, so lookups by Type do not return null.
     */
    private final ChannelMetricValues totalChannelMetrics = new ChannelMetricValues();
    private final EnumMap<Type, ChannelMetricValues> channelMetricsByType = new EnumMap<>(Type.class);
    /**
     * Category count labels in the same layout as the channel metrics: a whole-source set and one
     * set per Type, each holding total, active and stale values.
     */
    private final CategoryMetricValues totalCategoryMetrics = new CategoryMetricValues();
    private final EnumMap<Type, CategoryMetricValues> categoryMetricsByType = new EnumMap<>(Type.class);
    /**
     * Count labels for the dummy guide cards; they are filled only while exactly one dummy EPG
     * source is selected and cleared otherwise.
     */
    private final DummyGuideMetricValues dummyGuideMetrics = new DummyGuideMetricValues();
    /**
     * Kept invisible and unmanaged, so it takes no layout space, except while
     * updateDummyGuideInventory is showing counts for a single selected dummy source.
     */
    private final VBox dummyGuideInventorySection;

    private final Text lastAttempt;
    private final Text lastSync;
    private final Text lastOutput;

    private final Text SourceName;
    private final Text pExpiry;
    private final Text pTimezone;
    private final Text pMax;

    private final Text lastAttemptEpg;
    private final Text lastSyncEpg;
    private final Text lastOutputEpg;

    private final Text epgName;
    private final Text numEpgChannels;

    private final ComboBox<String> langs;
    private final HBox donateBox;

    /**
     * SourceLabel and epgSourceLabel also serve as text sources: the detail kicker labels and both
     * tab titles bind to their text, so one setText in updateStrings renames every place that
     * shows them.
     */
    private final Label SourceLabel = new Label(new TextFormatter().format("sources.iptvSources"));
    private final Label epgSourceLabel = new Label(new TextFormatter().format("sources.epgSources"));

    private final Label pMaxLabel = new Label(new TextFormatter().format("sources.maxConnections"));
    private final Label pExpiryLabel = new Label(new TextFormatter().format("sources.expiry"));
    private final Label pTimezoneLabel = new Label("TIMEZONE");

    private final Label channels = new Label(new TextFormatter().format("sources.channels").toUpperCase());
    /**
     * These title labels are never placed in the scene themselves; createInventoryMetricRow binds
     * a new label to each one for every column. Because the category columns reuse tChannels and
     * aChannels, renaming them in updateStrings changes the channel and category rows together.
     */
    private final Label tChannels = new Label(formatMetricLabel("sources.total"));
    private final Label aChannels = new Label(formatMetricLabel("sources.active"));
    private final Label dChannels = new Label(formatMetricLabel("sources.removed"));
    private final Label adChannels = new Label(formatMetricLabel("sources.added"));


    /**
     * Fixed text that updateStrings does not reset; the category section title and stale row
     * titles bind to these labels.
     */
    private final Label categoriesLabel = new Label("CATEGORIES");
    private final Label staleCategoriesLabel = new Label("STALE");

    private final Label userSummary = new Label(new TextFormatter().format("sources.sourceUsers").toUpperCase());
    private final Label userSummaryEnabled = new Label(new TextFormatter().format("sources.sourceUsersEnabled"));
    private final Text userSummaryEnabledCount = new Text("");
    private final Label userSummaryExpired = new Label(new TextFormatter().format("sources.sourceUsersExpiredOrUnknown"));
    private final Text userSummaryExpiredCount = new Text("");

    private final Label userSummaryExpiringSoon = new Label(new TextFormatter().format("sources.sourceUsersExpiringSoon"));
    private final Text userSummaryExpiringSoonCount = new Text("");
    private final VBox userSummaryBox;

    private final Label lastAttemptLabel = new Label(new TextFormatter().format("sources.lastAttempt"));
    private final Label lastSyncLabel = new Label(new TextFormatter().format("sources.lastSuccess"));
    private final Label lastOutputLabel = new Label(new TextFormatter().format("sources.lastOutput"));


    private final Button syncSource = new Button(new TextFormatter().format("sources.sync"));
    private final Button editSourceButton = new Button(new TextFormatter().format("sources.sourceSettings"));
    private final MenuItem viewAddedButton = new MenuItem(new TextFormatter().format("sources.viewAdded"));
    private final MenuItem viewRemovedButton = new MenuItem(new TextFormatter().format("sources.viewRemoved"));
    private final MenuItem addEpgButton = new MenuItem(new TextFormatter().format("sources.addEpg"));
    /**
     * Hover menu button that opens the added-channels view, the removed-channels view and the
     * add-EPG-from-source action for the selected IPTV source.
     */
    private final Button sourceActionsButton;

    private final Label epgChannelsTotal = new Label(new TextFormatter().format("sources.total"));

    private final Label lastAttemptEpgLabel = new Label(new TextFormatter().format("sources.lastAttempt"));
    private final Label lastSyncEpgLabel = new Label(new TextFormatter().format("sources.lastSuccess"));
    private final Label lastOutputEpgLabel = new Label(new TextFormatter().format("sources.lastOutput"));

    private final CheckBox includeInSearch = new CheckBox(new TextFormatter().format("sources.includedEpg"));
    private final CheckBox sortByEpgId = new CheckBox(new TextFormatter().format("sources.sortByEpgid"));

    private final Button syncEpg = new Button(new TextFormatter().format("sources.sync"));
    /**
     * Explains why EPG sync is unavailable, such as a multi-selection, the dummy source or a
     * custom source's eligibility result; it is empty when sync is allowed.
     */
    private final Label epgSyncAvailability = new Label("");
    private final Button editEpgButton = new Button(new TextFormatter().format("sources.epgSettings"));
    private final Button mapEpgButton = new Button(new TextFormatter().format("sources.mapEpg"));
    private final Label langLabel = new Label(new TextFormatter().format("sources.preferredLanguage"));
    private final MenuItem outputLogoTemplate = new MenuItem(new TextFormatter().format("sources.outputLogo"));
    private final MenuItem outputLogoTemplates = new MenuItem(new TextFormatter().format("sources.outputAllLogos"));
    /**
     * Hover menu button holding the per-source and all-sources logo template actions.
     */
    private final Button outputLogoActionsButton;

    /**
     * Output warning shown only for a non-custom EPG source while the user is not a pro member;
     * its managed flag follows its visibility, so when hidden it takes no space.
     */
    private final Text sourceWontOutput = new Text(new TextFormatter().format("sources.outputWarning"));

    /**
     * Health badge and reason text for the selected IPTV source; applyHealth rewrites the badge's
     * style classes along with its text.
     */
    private final Label sourceHealthLabel = new Label();
    private final Label sourceHealthReason = new Label();
    private final Label epgHealthLabel = new Label();
    private final Label epgHealthReason = new Label();
    /**
     * Every minute this reruns both detail updates and repaints both lists, so time-dependent
     * states change without user input, for example a custom EPG source crossing its earliest sync
     * hour, or a credential moving into the expiring-soon window.
     */
    private final Timeline syncEligibilityRefresh;

    /**
     * Set to true while updateEpgComponents repopulates the language box, so the box's action
     * handler does not write the programmatic selection back to the selected EPG source and the
     * database.
     */
    boolean settingLangs = false;


    /**
     * Builds all nodes in one pass, in this order: the metric maps, which later wiring reads; the
     * source and EPG lists with their handlers; the source and EPG detail panels; the tabs; and
     * finally the refresh timeline. The closing updateComponents and updateEpgComponents calls put
     * both panels into their empty-selection state before anything is selected.
     */
    public SourcesGUI(SourceManager pm, EpgManager epgm, Stage stage) {
        this.pm = pm;
        this.epgm = epgm;

        // One channel set and one category set per Type, created before any handler wiring or
        // column building looks them up by Type.
        for (Type type : Type.values()) {
            channelMetricsByType.put(type, new ChannelMetricValues());
            categoryMetricsByType.put(type, new CategoryMetricValues());
        }
        // A null type marks the whole-source column: clicking its added or removed count opens the
        // unfiltered dialogs instead of filtering to one Type.
        configureProviderChangeActions(totalChannelMetrics, null);
        for (Type type : Type.values()) {
            configureProviderChangeActions(channelMetricsByType.get(type), type);
        }

        /*
         * Source List
         */

        //Add source
        Button addSourceButton = Utils.getSvgButton("svg_icons/add.svg", "add_m3u.png", 24, false);
        // Shared by all three add actions; the message shows the licence's source limit, taken
        // from the authorization object at the moment the error is shown.
        Runnable showSourceLimitError = () -> {
            Alert error = new Alert(Alert.AlertType.ERROR);
            IPTVBoss.initDialogOwner(error);
            error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
            error.setContentText(new TextFormatter().setVariable("maxSources", "" + IPTVBoss.getBossAuthorization().getMaxSources()).format("sources.maxSources"));
            error.show();
        };
        // Pro members may always add; others may add while the current count is below
        // getMaxSources. For example, with a limit of 3, two existing sources open the M3U editor
        // and three show the limit error. Passing null and false opens the editor for a new
        // source.
        Runnable addM3uSource = () -> {
            if (IPTVBoss.getBossAuthorization().isProMember() || IPTVBoss.getSourceManager().getSources().size() < IPTVBoss.getBossAuthorization().getMaxSources()) {
                new EditM3USource(null, false);
            } else {
                showSourceLimitError.run();
            }
        };
        // Same limit check as for M3U, then opens the XC editor with no existing source and every
        // prefill argument null.
        Runnable addXCSource = () -> {
            if (IPTVBoss.getBossAuthorization().isProMember() || IPTVBoss.getSourceManager().getSources().size() < IPTVBoss.getBossAuthorization().getMaxSources()) {
                new EditXCSource(null, false, null, null, null, null, null);
            } else {
                showSourceLimitError.run();
            }
        };
        // Same limit check as for the other source kinds, then opens the custom source editor for
        // a new source.
        Runnable addCustomSource = () -> {
            if (IPTVBoss.getBossAuthorization().isProMember() || IPTVBoss.getSourceManager().getSources().size() < IPTVBoss.getBossAuthorization().getMaxSources()) {
                new EditCustomSource(null, false);
            } else {
                showSourceLimitError.run();
            }
        };

        // Each item only runs its gated runnable, so the limit check happens on every click rather
        // than once when the menu is built.
        MenuItem addM3uItem = new MenuItem(new TextFormatter().format("sources.addM3u"));
        addM3uItem.setOnAction(event -> addM3uSource.run());
        MenuItem addXCItem = new MenuItem(new TextFormatter().format("sources.addXC"));
        addXCItem.setOnAction(event -> addXCSource.run());
        MenuItem addCustomItem = new MenuItem(new TextFormatter().format("sources.addCustom"));
        addCustomItem.setOnAction(event -> addCustomSource.run());

        ContextMenu addSourceMenu = new ContextMenu(addM3uItem, addXCItem, addCustomItem);
        // The add button opens its menu on hover as well as on click, and hides it after a short
        // delay once the pointer leaves both the button and the menu.
        installHoverMenu(addSourceButton, addSourceMenu);

        //Remove Source
        Button removeSourceButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("sources.removeSource"));
        // ConfirmAction receives removeSource as the action to run, together with a title, a
        // confirmation text and the error text to use if the removal fails.
        removeSourceButton.setOnAction(event -> {
            Runnable runnable = this::removeSource;
            new ConfirmAction(new TextFormatter().format("sources.removingSources"), new TextFormatter().format("sources.removingSourcesConfirmation"), runnable, new TextFormatter().format("errors.removingSourcesError"));
        });

        //List of loaded sources
        pmList = new ListView<>(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        pmList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateComponents());
        pmList.setCellFactory(listView -> new SourceCell());
        // A double click picks the editor from the runtime class of the selected source; any other
        // Source subclass does nothing. After the dialog constructor returns,
        // updateSourceListView(null) reloads the items and leaves nothing selected.
        pmList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                Source list = pmList.getSelectionModel().getSelectedItem();
                if (list != null) {
                    if (list instanceof XCSource) {
                        new EditXCSource((XCSource) list, true, null, null, null, null, null);
                        updateSourceListView(null);
                    } else if (list instanceof M3USource) {
                        new EditM3USource((M3USource) list, true);
                        updateSourceListView(null);
                    } else if (list instanceof CustomSource) {
                        new EditCustomSource((CustomSource) list, true);
                        updateSourceListView(null);
                    }
                }
            }
        });

        /*
         * EPG List
         */

        Button addEpgSourceButton = Utils.getSvgButton("svg_icons/add.svg", "addEpg.png", 24, false, new TextFormatter().format("sources.addEpg"));
        // Non-pro users may open the EPG editor while the EPG source count is at most
        // getMaxEpgSources. For example, with a limit of 3, three existing sources still open the
        // editor; the error appears once the count is above the limit.
        addEpgSourceButton.setOnAction(event -> {
            if (IPTVBoss.getBossAuthorization().isProMember() || IPTVBoss.getEpgManger().getEpgSources().size() <= IPTVBoss.getBossAuthorization().getMaxEpgSources()) {
                new EditEpg(null, false);
            } else {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", "" + IPTVBoss.getBossAuthorization().getMaxEpgSources()).format("sources.maxEpgs"));
                error.show();
            }
        });

        Button removeEpgSourceButton = Utils.getSvgButton("svg_icons/remove.svg", "remove.png", 24, false, new TextFormatter().format("sources.removeEpg"));
        // Asks for confirmation, then runs removeEpgSource; the dummy source is skipped during
        // removal.
        removeEpgSourceButton.setOnAction(event -> {
            Runnable runnable = this::removeEpgSource;
            new ConfirmAction(new TextFormatter().format("sources.removingEpgs"), new TextFormatter().format("sources.removingEpgsConfirmation"), runnable, new TextFormatter().format("errors.removingEpgsError"));
        });

        // Sorts the whole EPG list, or only the span covered by a multi-selection; see
        // sortEPGsAtoZ.
        Button sortAZEPGs = Utils.getSvgButton("svg_icons/sort_az.svg", "sortaz.png", 24, false, new TextFormatter().format("sources.sortAtoZ"));
        sortAZEPGs.setOnAction(event -> sortEPGsAtoZ());

        // The manager sorts before the list is wrapped, so the first display follows the manager's
        // order. Multiple selection lets the checkboxes, removal and range sorting act on several
        // EPG sources at once.
        IPTVBoss.getEpgManger().sort();
        epgList = new ListView<>(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
        epgList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        epgList.setCellFactory(listView -> new EpgCell());
        epgList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateEpgComponents());
        // A source whose display name equals "dummy", ignoring case, opens the dummy editor; every
        // other source opens the regular EPG editor in edit mode.
        epgList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                EpgSource source = epgList.getSelectionModel().getSelectedItem();
                if (source != null) {
                    if (source.getDisplayName().equalsIgnoreCase("dummy")) {
                        new EditDummyEpgSource(source);
                    } else {
                        new EditEpg(source, true);
                    }
                }
            }
        });


        /*
         * IPTV Source Details
         */


        //Text
        SourceName = new Text("");
        // The "defaulttext" id is a CSS id for the stylesheet; several texts share it, so it does
        // not identify a single node.
        pExpiry = new Text("");
        pExpiry.setId("defaulttext");
        pTimezone = new Text("");
        pTimezone.setId("defaulttext");
        pMax = new Text("");
        pMax.setId("defaulttext");
        lastAttempt = new Text("");
        lastAttempt.setId("defaulttext");
        lastSync = new Text("");
        lastSync.setId("defaulttext");
        lastOutput = new Text("");
        lastOutput.setId("defaulttext");

        // Sends one sync request for the selected source to GuiSourceSyncRunner.runBatch, along
        // with a progress message naming the source type and name, an error message, and fixed
        // labels for the run. Nothing happens when nothing is selected.
        syncSource.setOnAction(event -> {
            Source list = pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                GuiSourceSyncRunner.runBatch(
                        List.of(new GuiSourceSyncRunner.Request(list, false, false)),
                        new TextFormatter()
                                .setVariable("type", list.getType())
                                .setVariable("source", list.getName())
                                .format("source.syncing2"),
                        new TextFormatter().setVariable("source", list.getName()).format("errors.sourceLoadingErrorMessage"),
                        "Manual Source Sync",
                        "manual-gui",
                        "Manual GUI source synchronization"
                );
            }
        });

        //Donate image
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView donateView = new ImageView(image);
        donateView.setPreserveRatio(true);
        donateView.setFitHeight(75);
        donateView.setOnMouseClicked(event -> {
            try {
                URI uri = URI.create("https://project-site.example");
                Utils.openWebpage(uri.toURL());
            } catch (MalformedURLException ignored) {
            }
        });
        // Binding managed to visible means that when lockPro or unlockPro toggles visibility, the
        // donate image also gives up or takes back its layout space.
        donateBox = new HBox(donateView);
        donateBox.setAlignment(Pos.CENTER);
        donateBox.managedProperty().bind(donateBox.visibleProperty());

        HBox enabledUsersBox = new HBox(userSummaryEnabled, userSummaryEnabledCount);
        enabledUsersBox.setSpacing(2);
        HBox expiredUsersBox = new HBox(userSummaryExpired, userSummaryExpiredCount);
        expiredUsersBox.setSpacing(5);
        HBox expiringSoonUsersBox = new HBox(userSummaryExpiringSoon, userSummaryExpiringSoonCount);
        expiringSoonUsersBox.setSpacing(5);
        userSummaryBox = new VBox(userSummary, enabledUsersBox, expiredUsersBox, expiringSoonUsersBox);
        userSummaryBox.setSpacing(6);
        userSummaryBox.setVisible(false);
        userSummaryBox.setManaged(false);
        userSummaryEnabledCount.setId("activechanneltext");
        userSummaryExpiredCount.setId("expiredusertext");
        userSummaryExpiringSoonCount.setId("expiringsoontext");
        userSummaryEnabledCount.setCursor(Cursor.HAND);
        userSummaryExpiredCount.setCursor(Cursor.HAND);
        userSummaryExpiringSoonCount.setCursor(Cursor.HAND);
        // Each count opens ManageUsers for the selected source with a different preset: enabled
        // users set neither flag, expired or unknown users set the first flag, and expiring-soon
        // users set the second.
        userSummaryEnabledCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(false, false));
        userSummaryExpiredCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(true, false));
        userSummaryExpiringSoonCount.setOnMouseClicked(event -> openManageUsersForSelectedSource(false, true));

        // Chooses the same editor by runtime class as the double click, but does not reload the
        // list afterwards.
        editSourceButton.setOnAction(event -> {
            Source list = pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                if (list instanceof XCSource) {
                    new EditXCSource((XCSource) list, true, null, null, null, null, null);
                } else if (list instanceof M3USource) {
                    new EditM3USource((M3USource) list, true);
                } else if (list instanceof CustomSource) {
                    new EditCustomSource((CustomSource) list, true);
                }
            }
        });

        viewAddedButton.setOnAction(event -> viewAdded());
        viewRemovedButton.setOnAction(event -> viewRemoved());
        addEpgButton.setOnAction(event -> addEpgFromSource());
        // The three menu items share one hover menu; updateComponents enables or disables them
        // individually.
        sourceActionsButton = createHoverMenuButton(viewAddedButton, viewRemovedButton, addEpgButton);

        // configureIconButton removes the button text and shows an icon, so the localized text
        // remains only in the tooltip and the accessible text.
        configureIconButton(syncSource, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editSourceButton, "settings.png", new TextFormatter().format("sources.sourceSettings"));

        Label sourceType = new Label();
        // Binding to SourceLabel keeps the kicker text in step with the tab title whenever
        // updateStrings changes the language.
        sourceType.textProperty().bind(SourceLabel.textProperty());
        sourceType.getStyleClass().add("source-detail-kicker");
        SourceName.getStyleClass().add("source-detail-title");

        HBox sourcePrimaryActions = createActionBar(syncSource, editSourceButton, sourceActionsButton);
        VBox sourceTitle = new VBox(4, sourceType, SourceName);
        VBox sourceStatus = createStatusBlock(sourceHealthLabel, sourceHealthReason);
        VBox sourceHeader = createDetailHeader(sourceTitle, sourceStatus, sourcePrimaryActions);
        // Four columns: the whole-source TOTAL column plus the LIVE, VOD and SERIES Type columns.
        // Each column has total, active, added and removed rows, and their titles bind to the
        // shared title labels.
        VBox sourceChannelSection = createInventoryMetricSection(channels,
                createInventoryMetricColumn("TOTAL", totalChannelMetrics, tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("LIVE", channelMetricsByType.get(Type.LIVE), tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("VOD", channelMetricsByType.get(Type.VOD), tChannels, aChannels, adChannels, dChannels),
                createInventoryMetricColumn("SERIES", channelMetricsByType.get(Type.SERIES), tChannels, aChannels, adChannels, dChannels)
        );
        // Category columns show total, active and stale rows; their total and active titles reuse
        // the channel title labels.
        VBox categorySection = createInventoryMetricSection(categoriesLabel,
                createInventoryMetricColumn("TOTAL", totalCategoryMetrics, tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("LIVE", categoryMetricsByType.get(Type.LIVE), tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("VOD", categoryMetricsByType.get(Type.VOD), tChannels, aChannels, staleCategoriesLabel),
                createInventoryMetricColumn("SERIES", categoryMetricsByType.get(Type.SERIES), tChannels, aChannels, staleCategoriesLabel)
        );
        // A null type opens the category manager unfiltered by Type; the per-Type columns pass
        // their own Type along.
        configureCategoryMetricActions(totalCategoryMetrics, null);
        for (Type type : Type.values()) {
            configureCategoryMetricActions(categoryMetricsByType.get(type), type);
        }
        // Lays the two inventory sections out side by side or stacked, depending on the row width;
        // see createResponsiveInventoryRow.
        FlowPane sourceInventoryContent = createResponsiveInventoryRow(sourceChannelSection, categorySection);
        sourceInventoryContent.getStyleClass().add("source-detail-group-content");

        // Expiry, max connections and timezone cards. updateComponents hides their label and value
        // for non-XC sources, and createMetricCard hides a card once both of its parts are hidden.
        FlowPane providerCards = new FlowPane(10, 10,
                createMetricCard(pExpiryLabel, pExpiry, "source-metric-warning"),
                createMetricCard(pMaxLabel, pMax, "source-metric-neutral"),
                createWrappedTextMetricCard(pTimezoneLabel, pTimezone, "source-metric-neutral", "source-timezone-card")
        );
        // This box takes in the user count rows and the donate image, so the user summary and the
        // donate prompt appear together in the access group.
        VBox userSummaryContent = new VBox(8, createSectionCaption(userSummary), enabledUsersBox, expiredUsersBox, expiringSoonUsersBox, donateBox);
        userSummaryContent.getStyleClass().add("source-user-summary");
        VBox sourceAccessContent = new VBox(14, providerCards, userSummaryContent);
        sourceAccessContent.getStyleClass().add("source-detail-group-content");

        // Sync history cards wrap their text to the card width; see createWrappedTextMetricCard.
        FlowPane sourceDates = new FlowPane(10, 10,
                createSyncHistoryCard(lastAttemptLabel, lastAttempt, "source-metric-neutral"),
                createSyncHistoryCard(lastSyncLabel, lastSync, "source-metric-positive"),
                createSyncHistoryCard(lastOutputLabel, lastOutput, "source-metric-neutral")
        );
        VBox sourceSyncContent = new VBox(sourceDates);
        sourceSyncContent.getStyleClass().add("source-detail-group-content");

        // Each group starts expanded or collapsed from a saved config flag and writes the flag
        // back whenever it is toggled. The Inventory and Sync history groups on both tabs share
        // flags: toggling one saves the value both tabs read the next time the screen is built,
        // but does not change the other tab's pane immediately.
        TitledPane sourceInventory = createDetailGroup("Inventory", sourceInventoryContent,
                IPTVBoss.getConfig().isSourceManagerInventoryExpanded(),
                IPTVBoss.getConfig()::setSourceManagerInventoryExpanded);
        TitledPane sourceAccess = createDetailGroup("Access & expiry", sourceAccessContent,
                IPTVBoss.getConfig().isSourceManagerAccessExpanded(),
                IPTVBoss.getConfig()::setSourceManagerAccessExpanded);
        TitledPane sourceSync = createDetailGroup("Sync history", sourceSyncContent,
                IPTVBoss.getConfig().isSourceManagerSyncExpanded(),
                IPTVBoss.getConfig()::setSourceManagerSyncExpanded);

        VBox SourceDetails = new VBox(12,
                sourceHeader,
                sourceInventory,
                sourceAccess,
                sourceSync
        );
        // Allowing a minimum width of zero lets the detail panel shrink inside its scroll pane, so
        // cards and text wrap instead of forcing a wider layout.
        SourceDetails.setPadding(new Insets(14));
        SourceDetails.setFillWidth(true);
        SourceDetails.setMinWidth(0);
        SourceDetails.setMaxWidth(Double.MAX_VALUE);
        SourceDetails.setMinHeight(0);
        DashboardDensity.bind(SourceDetails);
        /*
         * EPG Source Details
         */

        //Text
        epgName = new Text("");
        numEpgChannels = new Text("");
        numEpgChannels.setId("defaulttext");
        lastAttemptEpg = new Text("");
        lastAttemptEpg.setId("defaulttext");
        lastSyncEpg = new Text("");
        lastSyncEpg.setId("defaulttext");
        lastOutputEpg = new Text("");
        lastOutputEpg.setId("defaulttext");

        // Applies the checkbox state to every selected EPG source, not just the focused one; the
        // null check skips the loop when nothing is selected.
        includeInSearch.setOnAction(event -> {
            if (epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : epgList.getSelectionModel().getSelectedItems()) {
                    source.setIncludeInSearch(includeInSearch.isSelected());
                }
            }
        });

        // Same multi-source rule as the include-in-search box, applied to the sort-by-EPG-id flag.
        sortByEpgId.setOnAction(event -> {
            if (epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : epgList.getSelectionModel().getSelectedItems()) {
                    source.setSortByEpgid(sortByEpgId.isSelected());
                }
            }
        });

        // The runnable reads the selected item when it runs, not when the button is pressed. The
        // component update is posted with Platform.runLater, so the detail refresh runs on the FX
        // thread after the sync returns.
        syncEpg.setOnAction(event -> {
            Runnable runnable = () -> {
                epgList.getSelectionModel().getSelectedItem().sync();
                epgList.refresh();
                Platform.runLater(this::updateEpgComponents);
            };
            new ProgressWait(null, runnable,
                    new TextFormatter().setVariable("epg", epgList.getSelectionModel().getSelectedItem().getDisplayName()).format("epg.syncing2"),
                    new TextFormatter().format("errors.syncingEpgError"));
        });

        // The dummy source, recognised by display name ignoring case, opens its own editor; every
        // other selected source opens the regular EPG editor.
        editEpgButton.setOnAction(event -> {
            EpgSource list = epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getDisplayName().equalsIgnoreCase("dummy")) {
                new EditEpg(list, true);
            } else if (list != null && list.getDisplayName().equalsIgnoreCase("dummy")) {
                new EditDummyEpgSource(list);
            }
        });

        // Matching runs only for a selected source that is not the dummy; the manager's assignEpgs
        // receives that one source.
        mapEpgButton.setOnAction(event -> {
            EpgSource list = epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getDisplayName().equalsIgnoreCase("dummy")) {
                IPTVBoss.getEpgManger().assignEpgs(list);
            }
        });


        // Passing the selected source outputs that source's logo template; passing null outputs
        // the templates for all sources.
        outputLogoTemplate.setOnAction(event -> new OutputLogoTemplate(epgList.getSelectionModel().getSelectedItem()));
        outputLogoTemplates.setOnAction(event -> new OutputLogoTemplate(null));
        outputLogoActionsButton = createHoverMenuButton(outputLogoTemplate, outputLogoTemplates);

        configureIconButton(syncEpg, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editEpgButton, "settings.png", new TextFormatter().format("sources.epgSettings"));
        configureIconButton(mapEpgButton, "linked.png", new TextFormatter().format("sources.mapEpg"));

        epgSyncAvailability.setId("disabledcategorytext");
        VBox epgActions = new VBox(epgSyncAvailability);
        epgActions.setSpacing(8);
        sourceWontOutput.setId("disabledcategorytext");
        sourceWontOutput.setWrappingWidth(360);
        // The warning's managed flag follows its visibility, so it takes no layout space when
        // hidden. The line after the listener copies the current state, because the listener only
        // fires on later changes.
        sourceWontOutput.visibleProperty().addListener((observable, oldValue, newValue) ->
                sourceWontOutput.setManaged(newValue));
        sourceWontOutput.setManaged(sourceWontOutput.isVisible());

        langs = new ComboBox<>();
        // Stores the chosen language on the selected non-dummy EPG source and saves it with
        // updateEpgSource. It does nothing while settingLangs is true, that is, while
        // updateEpgComponents is filling the box.
        langs.setOnAction(event -> {
            if (!settingLangs) {
                if (epgList.getSelectionModel() != null && epgList.getSelectionModel().getSelectedItem() != null
                        && epgList.getSelectionModel().getSelectedItem().getSourceid() != EpgSourceIds.DUMMY) {
                    epgList.getSelectionModel().getSelectedItem().setPreferredLang(langs.getSelectionModel().getSelectedItem());
                    IPTVBoss.getDatabase().updateEpgSource(epgList.getSelectionModel().getSelectedItem());
                }
            }
        });

        Label epgType = new Label();
        epgType.textProperty().bind(epgSourceLabel.textProperty());
        epgType.getStyleClass().add("source-detail-kicker");
        epgName.getStyleClass().add("source-detail-title");

        VBox epgTitle = new VBox(4, epgType, epgName);
        VBox epgStatus = createStatusBlock(epgHealthLabel, epgHealthReason);
        HBox epgPrimaryActions = createActionBar(syncEpg, editEpgButton);
        VBox epgHeader = createDetailHeader(epgTitle, epgStatus, epgPrimaryActions);

        FlowPane epgChannelCard = new FlowPane(10, 10,
                createMetricCard(epgChannelsTotal, numEpgChannels, "source-metric-neutral")
        );

        // Cards for the dummy guide; the unused card is built by createUnusedDummyGuideMetricCard
        // because it also opens a filtered editor when clicked.
        Label dummyGuideTitle = new Label(new TextFormatter().format("sources.dummyGuide"));
        dummyGuideTitle.getStyleClass().add("dashboard-section-title");
        FlowPane dummyGuideCards = new FlowPane(10, 10,
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideBasic")),
                        dummyGuideMetrics.basicDummy, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideAeds")),
                        dummyGuideMetrics.aeds, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideAssignedAeds")),
                        dummyGuideMetrics.assignedAeds, "source-metric-neutral"),
                createUnusedDummyGuideMetricCard(),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideSportsAeds")),
                        dummyGuideMetrics.sportsAeds, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideEventsToday")),
                        dummyGuideMetrics.eventsToday, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideCustomGroups")),
                        dummyGuideMetrics.customSportsGroups, "source-metric-neutral"),
                createMetricCard(new Label(new TextFormatter().format("sources.dummyGuideCustomChannels")),
                        dummyGuideMetrics.customSportsChannels, "source-metric-neutral")
        );
        // The preferred wrap length makes the card flow start a new row at about 520 pixels, while
        // the minimum width of zero still lets the flow shrink below that.
        dummyGuideCards.setPrefWrapLength(520);
        dummyGuideCards.setMinWidth(0);
        dummyGuideCards.setMaxWidth(Double.MAX_VALUE);
        // The section starts hidden and unmanaged; updateDummyGuideInventory shows it only for a
        // single selected dummy source.
        dummyGuideInventorySection = new VBox(6, dummyGuideTitle, dummyGuideCards);
        dummyGuideInventorySection.setFillWidth(true);
        dummyGuideInventorySection.setMinWidth(0);
        dummyGuideInventorySection.setMaxWidth(Double.MAX_VALUE);
        dummyGuideInventorySection.getStyleClass().add("dashboard-metric-section");
        dummyGuideInventorySection.setVisible(false);
        dummyGuideInventorySection.setManaged(false);

        VBox epgInventoryContent = new VBox(epgChannelCard, dummyGuideInventorySection);
        epgInventoryContent.getStyleClass().add("source-detail-group-content");

        VBox preferredLangbox = new VBox(6, langLabel, langs);
        preferredLangbox.getStyleClass().add("source-control-block");
        VBox checkboxes = new VBox(8, includeInSearch, sortByEpgId);
        checkboxes.getStyleClass().add("source-control-block");
        // Groups the language choice, the two per-source flags, the non-pro output warning and the
        // map and logo actions under the output and matching heading.
        VBox epgOutputContent = new VBox(12,
                preferredLangbox,
                checkboxes,
                sourceWontOutput,
                createActionBar(mapEpgButton, outputLogoActionsButton)
        );
        epgOutputContent.getStyleClass().add("source-detail-group-content");

        FlowPane epgDates = new FlowPane(10, 10,
                createSyncHistoryCard(lastAttemptEpgLabel, lastAttemptEpg, "source-metric-neutral"),
                createSyncHistoryCard(lastSyncEpgLabel, lastSyncEpg, "source-metric-positive"),
                createSyncHistoryCard(lastOutputEpgLabel, lastOutputEpg, "source-metric-neutral")
        );
        VBox epgSyncContent = new VBox(12, epgDates, epgActions);
        epgSyncContent.getStyleClass().add("source-detail-group-content");

        // Reads and writes the same Inventory and Sync history flags as the source tab's groups;
        // only the output group has a flag of its own.
        TitledPane epgInventory = createDetailGroup("Inventory", epgInventoryContent,
                IPTVBoss.getConfig().isSourceManagerInventoryExpanded(),
                IPTVBoss.getConfig()::setSourceManagerInventoryExpanded);
        TitledPane epgOutput = createDetailGroup("Output & matching", epgOutputContent,
                IPTVBoss.getConfig().isSourceManagerOutputExpanded(),
                IPTVBoss.getConfig()::setSourceManagerOutputExpanded);
        TitledPane epgSync = createDetailGroup("Sync history", epgSyncContent,
                IPTVBoss.getConfig().isSourceManagerSyncExpanded(),
                IPTVBoss.getConfig()::setSourceManagerSyncExpanded);

        VBox epgSourceDetails = new VBox(12,
                epgHeader,
                epgInventory,
                epgOutput,
                epgSync);
        epgSourceDetails.setPadding(new Insets(14));
        epgSourceDetails.setFillWidth(true);
        epgSourceDetails.setMinWidth(0);
        epgSourceDetails.setMaxWidth(Double.MAX_VALUE);
        epgSourceDetails.setMinHeight(0);
        DashboardDensity.bind(epgSourceDetails);
        // Each detail panel sits in a vertical-only scroll pane that fits its width, so long
        // panels scroll vertically and never horizontally.
        ScrollPane sourceDetailsScroll = createDetailsScrollPane(SourceDetails);
        ScrollPane epgDetailsScroll = createDetailsScrollPane(epgSourceDetails);

        //Buttons
        HBox sourceButtons = new HBox(addSourceButton, removeSourceButton);
        sourceButtons.setSpacing(4);
        HBox sourceToolbar = createListToolbar(SourceLabel, sourceButtons);

        VBox SourceControl = createSourceListPanel(sourceToolbar, pmList);

        HBox epgToolbarButtons = new HBox(addEpgSourceButton, removeEpgSourceButton, sortAZEPGs);
        epgToolbarButtons.setSpacing(4);
        HBox epgToolbar = createListToolbar(epgSourceLabel, epgToolbarButtons);

        VBox epgControl = createSourceListPanel(epgToolbar, epgList);

        // The list panel grows only SOMETIMES and the details ALWAYS, so extra width goes to the
        // detail panel first; the fixed preferred and minimum widths set further down keep the
        // lists between 190 and 260 pixels wide by default.
        HBox SourceContent = new HBox(SourceControl, sourceDetailsScroll);
        SourceContent.setSpacing(14);
        SourceContent.setMinHeight(0);
        HBox.setHgrow(SourceControl, Priority.SOMETIMES);
        HBox.setHgrow(sourceDetailsScroll, Priority.ALWAYS);
        HBox epgContent = new HBox(epgControl, epgDetailsScroll);
        epgContent.setSpacing(14);
        epgContent.setMinHeight(0);
        HBox.setHgrow(epgControl, Priority.SOMETIMES);
        HBox.setHgrow(epgDetailsScroll, Priority.ALWAYS);

        //Tabs
        Tab sourceTab = new Tab(new TextFormatter().format("sources.iptvSources"), SourceContent);
        Tab epgTab = new Tab(new TextFormatter().format("sources.epgSources"), epgContent);
        sourceTab.textProperty().bind(SourceLabel.textProperty());
        epgTab.textProperty().bind(epgSourceLabel.textProperty());
        sourceTab.setClosable(false);
        epgTab.setClosable(false);
        TabPane tabs = new TabPane(sourceTab, epgTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getStyleClass().add("sources-manager-tabs");
        VBox.setVgrow(tabs, Priority.ALWAYS);

        VBox pane = new VBox(tabs);
        pane.setSpacing(10);
        pane.setPadding(new Insets(10, 10, 10, 10));
        pane.setFillWidth(true);
        pane.setMinHeight(0);
        SourceControl.setPrefWidth(260);
        SourceControl.setMinWidth(190);
        epgControl.setPrefWidth(260);
        epgControl.setMinWidth(190);

        //Stackpane
        this.settingsPane = new StackPane(pane);

        // Minute-based cycle with no end; it keeps running for as long as this object's nodes are
        // in use, since nothing in this class stops it.
        syncEligibilityRefresh = new Timeline(new KeyFrame(Duration.minutes(1), event -> {
            updateComponents();
            updateEpgComponents();
            pmList.refresh();
            epgList.refresh();
        }));
        syncEligibilityRefresh.setCycleCount(Animation.INDEFINITE);
        syncEligibilityRefresh.play();

        // With nothing selected yet, these calls clear both detail panels and disable the actions
        // that need a selection.
        updateComponents();
        updateEpgComponents();
    }

    /**
     * Puts the action buttons in a left-aligned row with a small top gap below the header.
     */
    private static HBox createActionBar(Button... buttons) {
        HBox actionBar = new HBox(buttons);
        actionBar.setSpacing(2);
        actionBar.setAlignment(Pos.CENTER_LEFT);
        actionBar.setPadding(new Insets(8, 0, 0, 0));
        actionBar.getStyleClass().add("source-details-actions");
        return actionBar;
    }

    /**
     * A spacer that grows between the heading and the actions pushes the action buttons to the
     * right edge of the toolbar.
     */
    private static HBox createListToolbar(Label title, Node actions) {
        title.getStyleClass().add("source-list-heading");
        HBox toolbar = new HBox(8, title, createHorizontalSpacer(), actions);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.getStyleClass().add("source-list-toolbar");
        return toolbar;
    }

    /**
     * The list is set to grow vertically, so it takes all the panel height left after the toolbar.
     */
    private static VBox createSourceListPanel(Node toolbar, ListView<?> list) {
        VBox panel = new VBox(8, toolbar, list);
        panel.setFillWidth(true);
        panel.setMinHeight(0);
        panel.getStyleClass().add("source-list-panel");
        VBox.setVgrow(list, Priority.ALWAYS);
        return panel;
    }

    /**
     * The status block may grow wider, and the trailing spacer takes any width left over; the
     * action bar sits on its own row below the title and status.
     */
    private static VBox createDetailHeader(Node title, Node status, Node actions) {
        HBox heading = new HBox(18, title, status, createHorizontalSpacer());
        heading.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(status, Priority.SOMETIMES);
        VBox header = new VBox(12, heading, actions);
        header.setFillWidth(true);
        header.getStyleClass().add("source-detail-header");
        return header;
    }

    /**
     * Limits the reason text to 260 pixels and wraps it, so a long health explanation grows
     * downward instead of widening the header.
     */
    private static VBox createStatusBlock(Label status, Label reason) {
        status.getStyleClass().add("source-health-badge");
        reason.getStyleClass().add("source-health-reason");
        reason.setWrapText(true);
        reason.setMaxWidth(260);
        VBox block = new VBox(4, status, reason);
        block.setMinWidth(120);
        block.getStyleClass().add("source-health-block");
        return block;
    }

    /**
     * Gives each column an equal percentage of the grid width, 100 / column count, so four columns
     * get 25% each and resizing keeps them equal. The section title binds to the given label and
     * so follows language changes.
     */
    private static VBox createInventoryMetricSection(Label titleSource, VBox... columns) {
        Label sectionTitle = new Label();
        sectionTitle.textProperty().bind(titleSource.textProperty());
        sectionTitle.getStyleClass().add("dashboard-section-title");

        GridPane columnGrid = new GridPane();
        columnGrid.setHgap(10);
        columnGrid.setVgap(6);
        columnGrid.setMinWidth(0);
        columnGrid.setMaxWidth(Double.MAX_VALUE);
        for (int index = 0; index < columns.length; index++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / columns.length);
            constraints.setHgrow(Priority.ALWAYS);
            constraints.setFillWidth(true);
            constraints.setMinWidth(0);
            columnGrid.getColumnConstraints().add(constraints);

            VBox column = columns[index];
            column.setMinWidth(0);
            column.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(column, Priority.ALWAYS);
            GridPane.setFillWidth(column, true);
            columnGrid.add(column, index, 0);
        }

        VBox section = new VBox(6, sectionTitle, columnGrid);
        section.setFillWidth(true);
        section.setMinWidth(0);
        section.setMaxWidth(Double.MAX_VALUE);
        section.getStyleClass().add("dashboard-metric-section");
        return section;
    }

    /**
     * Recomputes section widths whenever the row's width changes. For example, at a width of 900
     * with no insets and a 10-pixel gap, the sections sit side by side at (900 − 10 − 2) / 2 = 444
     * each; at 600 each section is 600 wide and they stack. Before layout the width is 0, so 700
     * is assumed, giving (700 − 12) / 2 = 344.
     */
    private static FlowPane createResponsiveInventoryRow(VBox... sections) {
        FlowPane row = new FlowPane(10, 10);
        row.getChildren().addAll(sections);
        row.setPrefWrapLength(INVENTORY_TWO_COLUMN_BREAKPOINT);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);

        Runnable resizeSections = () -> {
            double availableWidth = row.getWidth();
            if (availableWidth <= 0) {
                availableWidth = INVENTORY_TWO_COLUMN_BREAKPOINT;
            }
            Insets insets = row.getInsets();
            availableWidth -= insets.getLeft() + insets.getRight();

            boolean sideBySide = availableWidth >= INVENTORY_TWO_COLUMN_BREAKPOINT;
            double sectionWidth = sideBySide
                    ? Math.max(0, (availableWidth - row.getHgap() - 2.0) / sections.length)
                    : availableWidth;
            for (VBox section : sections) {
                section.setPrefWidth(sectionWidth);
                section.setMaxWidth(sectionWidth);
            }
        };

        row.widthProperty().addListener((observable, oldValue, newValue) -> resizeSections.run());
        resizeSections.run();
        return row;
    }

    /**
     * Adds the four channel rows to one column, in total, active, added, removed order, using the
     * value labels from the given metric set.
     */
    private static VBox createInventoryMetricColumn(String title, ChannelMetricValues values, Label totalTitle,
                                                    Label activeTitle, Label addedTitle, Label removedTitle) {
        return createInventoryMetricColumn(title,
                createInventoryMetricRow(totalTitle, values.total),
                createInventoryMetricRow(activeTitle, values.active),
                createInventoryMetricRow(addedTitle, values.added),
                createInventoryMetricRow(removedTitle, values.removed));
    }

    /**
     * Adds the three category rows, in total, active, stale order, to one column.
     */
    private static VBox createInventoryMetricColumn(String title, CategoryMetricValues values, Label totalTitle,
                                                    Label activeTitle, Label staleTitle) {
        return createInventoryMetricColumn(title,
                createInventoryMetricRow(totalTitle, values.total),
                createInventoryMetricRow(activeTitle, values.active),
                createInventoryMetricRow(staleTitle, values.stale));
    }

    /**
     * Places the fixed column heading first and then the metric rows, in the order given.
     */
    private static VBox createInventoryMetricColumn(String title, HBox... rows) {
        Label columnTitle = new Label(title);
        columnTitle.getStyleClass().add("dashboard-column-title");

        VBox column = new VBox(4);
        column.getChildren().add(columnTitle);
        column.getChildren().addAll(rows);
        column.setFillWidth(true);
        column.setMinWidth(0);
        column.setMaxWidth(Double.MAX_VALUE);
        column.getStyleClass().add("dashboard-metric-column");
        return column;
    }

    /**
     * Binds a new title label to the shared title source, so the same source can title many rows.
     * The value label gets its base style class here; semantic highlight classes are added later
     * by setInventoryMetricValue.
     */
    private static HBox createInventoryMetricRow(Label titleSource, Label value) {
        Label metricTitle = new Label();
        metricTitle.textProperty().bind(titleSource.textProperty());
        metricTitle.getStyleClass().add("dashboard-metric-label");
        metricTitle.setWrapText(true);
        metricTitle.setMinWidth(0);
        metricTitle.setMaxWidth(Double.MAX_VALUE);
        value.getStyleClass().add("source-metric-value");
        value.setWrapText(true);
        value.setMinWidth(0);
        value.setMaxWidth(Double.MAX_VALUE);

        HBox row = new HBox(5, metricTitle, value);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinWidth(0);
        row.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(metricTitle, Priority.SOMETIMES);
        HBox.setHgrow(value, Priority.ALWAYS);
        return row;
    }

    /**
     * Converts the count to text and defers to the text overload; a count of 0 shows as "0".
     */
    private static void setInventoryMetricValue(Label value, int count, String semanticStyleClass, boolean active) {
        setInventoryMetricValue(value, String.valueOf(count), semanticStyleClass, active);
    }

    /**
     * Removes all three semantic highlight classes before adding one, so a value that falls back
     * to zero loses its earlier highlight. A null style class, or active being false, leaves the
     * value unhighlighted.
     */
    private static void setInventoryMetricValue(Label value, String text, String semanticStyleClass, boolean active) {
        value.setText(text);
        value.getStyleClass().removeAll("dashboard-metric-positive-value", "dashboard-metric-warning-value", "dashboard-metric-danger-value");
        if (active && semanticStyleClass != null) {
            value.getStyleClass().add(semanticStyleClass);
        }
    }

    /**
     * Strips every colon and trims the result, so a translated "Total:" becomes "Total" for use as
     * a row title.
     */
    private static String formatMetricLabel(String key) {
        return new TextFormatter().format(key).replace(":", "").trim();
    }

    /**
     * Labeled values get their style class and wrapping through the Labeled API, while other nodes
     * such as Text get only the style class. The card is hidden and unmanaged only when both the
     * label and the value are hidden. The listeners react only to later visibility changes, so the
     * card's starting state stays visible.
     */
    private static VBox createMetricCard(Label label, Node value, String styleClass) {
        label.getStyleClass().add("source-metric-label");
        if (value instanceof Labeled) {
            ((Labeled) value).getStyleClass().add("source-metric-value");
        } else {
            value.getStyleClass().add("source-metric-value");
        }

        VBox card = new VBox(6, label, value);
        card.setMinWidth(0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().addAll("source-metric-card", styleClass);
        label.setWrapText(true);
        if (value instanceof Labeled) {
            ((Labeled) value).setWrapText(true);
        }

        Runnable updateVisibility = () -> {
            boolean visible = label.isVisible() || value.isVisible();
            card.setVisible(visible);
            card.setManaged(visible);
        };
        label.visibleProperty().addListener((observable, oldValue, newValue) -> updateVisibility.run());
        value.visibleProperty().addListener((observable, oldValue, newValue) -> updateVisibility.run());
        return card;
    }

    /**
     * A warning-styled card that, when clicked, opens the dummy EPG editor filtered to unused
     * entries. It does nothing if the manager has no source with the dummy id.
     */
    private VBox createUnusedDummyGuideMetricCard() {
        VBox card = createMetricCard(
                new Label(new TextFormatter().format("sources.dummyGuideUnusedAeds")),
                dummyGuideMetrics.unusedAeds,
                "source-metric-warning"
        );
        card.getStyleClass().add("dummy-guide-clickable");
        card.setCursor(Cursor.HAND);
        card.setOnMouseClicked(event -> {
            EpgSource dummySource = epgm.getSourceById(EpgSourceIds.DUMMY);
            if (dummySource != null) {
                new EditDummyEpgSource(dummySource, EditDummyEpgSource.UsageFilter.UNUSED);
            }
        });
        Tooltip.install(card, new Tooltip(new TextFormatter().format("sources.dummyGuideUnusedAedsTooltip")));
        return card;
    }

    /**
     * Sync history cards are wrapped-text cards with an extra style class of their own.
     */
    private static VBox createSyncHistoryCard(Label label, Text value, String styleClass) {
        return createWrappedTextMetricCard(label, value, styleClass, "source-sync-history-card");
    }

    /**
     * Sets the text wrapping width to the card width minus 24, but never below 80. Before layout
     * the width is 0 and the preferred width is the computed-size sentinel −1, so the wrap width
     * starts at max(80, −25) = 80. It is recomputed when the card width or the text changes.
     */
    private static VBox createWrappedTextMetricCard(Label label, Text value, String styleClass, String cardStyleClass) {
        VBox card = createMetricCard(label, value, styleClass);
        card.getStyleClass().add(cardStyleClass);
        Runnable updateWrappingWidth = () -> {
            double cardWidth = card.getWidth() > 0 ? card.getWidth() : card.getPrefWidth();
            value.setWrappingWidth(Math.max(80, cardWidth - 24));
        };
        card.widthProperty().addListener((observable, oldValue, newValue) -> updateWrappingWidth.run());
        value.textProperty().addListener((observable, oldValue, newValue) -> updateWrappingWidth.run());
        updateWrappingWidth.run();
        return card;
    }

    /**
     * Adds the caption style class to the given label and returns the same label, so it can be
     * used inline in a layout constructor.
     */
    private static Label createSectionCaption(Label label) {
        label.getStyleClass().add("source-section-caption");
        return label;
    }

    /**
     * The title is shown as a graphic label only, so it can carry its own style class. Animation
     * is off, so expanding and collapsing happen at once. Every expanded-state change is passed to
     * expandedSaver, which the callers point at config setters.
     */
    private static TitledPane createDetailGroup(String title, Node content, boolean expanded,
                                                Consumer<Boolean> expandedSaver) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("source-detail-group-title");

        TitledPane pane = new TitledPane();
        pane.setGraphic(titleLabel);
        pane.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        pane.setContent(content);
        pane.setExpanded(expanded);
        pane.setAnimated(false);
        pane.setMaxWidth(Double.MAX_VALUE);
        pane.setMinWidth(0);
        pane.getStyleClass().add("source-detail-group");

        pane.expandedProperty().addListener((observable, oldValue, newValue) -> expandedSaver.accept(newValue));
        return pane;
    }

    /**
     * removeIf drops every class starting with "source-health-", which also removes the
     * "source-health-badge" base class; that is why the base class is added back together with the
     * state's class.
     */
    private static void applyHealth(Label statusLabel, Label reasonLabel, SourceHealthPresentation.State state) {
        statusLabel.setText(state.label());
        statusLabel.getStyleClass().removeIf(style -> style.startsWith("source-health-"));
        statusLabel.getStyleClass().addAll("source-health-badge", state.styleClass());
        reasonLabel.setText(state.reason());
    }

    /**
     * Three resource names map to SVG icons; any other name is loaded as a PNG from the classpath
     * and fails with a NullPointerException if missing. Each call builds a new graphic and
     * tooltip, which is how updateStrings re-localizes these buttons.
     */
    private static void configureIconButton(Button button, String resourceName, String tooltipText) {
        ImageView graphic;
        if ("refresh.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/refresh.svg", resourceName, 24);
        } else if ("settings.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/settings.svg", resourceName, 24);
        } else if ("addEpg.png".equals(resourceName)) {
            graphic = Utils.getSvgGraphic("svg_icons/add.svg", resourceName, 24);
        } else {
            graphic = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream(resourceName))));
            graphic.setFitHeight(24);
            graphic.setPreserveRatio(true);
        }
        button.getStyleClass().add("icon-button");
        graphic.getStyleClass().add("theme-icon");
        Utils.updateIconTheme(graphic, IPTVBoss.getTheme());
        button.setPadding(new Insets(2, 2, 2, 2));
        button.setText("");
        button.setGraphic(graphic);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        updateButtonTooltip(button, tooltipText);
    }

    /**
     * Builds a menu icon button and attaches the given items as a context menu that opens on hover
     * and on click.
     */
    private static Button createHoverMenuButton(MenuItem... menuItems) {
        Button button = Utils.getSvgButton("svg_icons/menu.svg", "settings.png", 24, false);
        ContextMenu contextMenu = new ContextMenu(menuItems);
        installHoverMenu(button, contextMenu);
        return button;
    }

    /**
     * Hovering shows the menu below the button. Leaving the button or the popup starts a 220 ms
     * delay, and the menu hides only if, when the delay ends, neither the button nor the popup is
     * hovered. Entering either one cancels the pending hide. The popup handlers are added each
     * time the menu is shown and removed when it hides, so they do not pile up across repeated
     * openings.
     */
    private static void installHoverMenu(Button button, ContextMenu contextMenu) {
        PauseTransition hideDelay = new PauseTransition(Duration.millis(220));
        EventHandler<MouseEvent> cancelHide = event -> hideDelay.stop();
        EventHandler<MouseEvent> scheduleHide = event -> hideDelay.playFromStart();

        hideDelay.setOnFinished(event -> {
            if (!button.isHover() && !isHoveringPopup(contextMenu)) {
                contextMenu.hide();
            }
        });

        contextMenu.setAutoHide(true);
        contextMenu.setOnShown(event -> {
            Node popupRoot = contextMenu.getScene().getRoot();
            popupRoot.addEventHandler(MouseEvent.MOUSE_ENTERED, cancelHide);
            popupRoot.addEventHandler(MouseEvent.MOUSE_EXITED, scheduleHide);
        });
        contextMenu.setOnHidden(event -> {
            hideDelay.stop();
            // The popup's scene may already be gone when it hides; the check avoids dereferencing
            // null when removing the handlers.
            if (contextMenu.getScene() != null) {
                Node popupRoot = contextMenu.getScene().getRoot();
                popupRoot.removeEventHandler(MouseEvent.MOUSE_ENTERED, cancelHide);
                popupRoot.removeEventHandler(MouseEvent.MOUSE_EXITED, scheduleHide);
            }
        });

        button.setOnMouseEntered(event -> {
            cancelHide.handle(event);
            if (!contextMenu.isShowing()) {
                contextMenu.show(button, Side.BOTTOM, 0, 0);
            }
        });
        button.setOnMouseExited(event -> scheduleHide.handle(event));
        // Replaces any action already set on the button, so a click only opens the menu and never
        // closes it.
        button.setOnAction(event -> {
            hideDelay.stop();
            if (!contextMenu.isShowing()) {
                contextMenu.show(button, Side.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * Returns false until the popup has a scene, that is, before it has first been shown.
     */
    private static boolean isHoveringPopup(ContextMenu contextMenu) {
        return contextMenu.getScene() != null && contextMenu.getScene().getRoot().isHover();
    }

    /**
     * The short show delay makes the tooltip appear almost at once, and the accessible text keeps
     * the label readable by assistive tools after the button text has been cleared.
     */
    private static void updateButtonTooltip(Button button, String tooltipText) {
        Tooltip toolTip = new Tooltip(tooltipText);
        toolTip.setShowDelay(Duration.millis(25));
        toolTip.setWrapText(true);
        toolTip.setFont(Font.getDefault());
        Tooltip.install(button, toolTip);
        button.setAccessibleText(tooltipText);
    }

    /**
     * The details fit the viewport width and are never scrolled horizontally; the vertical bar
     * appears only when the content is taller than the view.
     */
    private static ScrollPane createDetailsScrollPane(Node details) {
        ScrollPane scrollPane = new ScrollPane(details);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setMinWidth(0);
        scrollPane.setMinHeight(0);
        scrollPane.setMaxWidth(Double.MAX_VALUE);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
        return scrollPane;
    }

    /**
     * With fewer than two selected items the whole list is sorted. Otherwise only the span from
     * the lowest to the highest selected index is sorted, including unselected items in between:
     * selected indices 5, 2 and 7 are sorted to 2, 5, 7, then items 2 to 7 are ordered. Since the
     * items wrap the manager's list, the manager's list is reordered too.
     */
    private void sortEPGsAtoZ() {
        if (epgList.getSelectionModel().getSelectedItems().size() < 2) {
            epgList.getItems().sort(EpgSource.epgSourceComparator);
        } else {
            ArrayList<Integer> indices = new ArrayList<>(epgList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            epgList.getItems().subList(indices.get(0), indices.get(indices.size() - 1) + 1).sort(EpgSource.epgSourceComparator);
        }
        saveEPGsOrder();
    }

    /**
     * Writes each source's position in the list as its order and saves every source to the
     * database, not just the ones that moved.
     */
    private void saveEPGsOrder() {
        for (EpgSource source : epgList.getItems()) {
            source.setOrder(epgList.getItems().indexOf(source));
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    /**
     * Asks the EPG manager to create an EPG source from the selected IPTV source; nothing happens
     * when no source is selected.
     */
    private void addEpgFromSource() {
        Source source = pmList.getSelectionModel().getSelectedItem();
        if (source != null) {
            IPTVBoss.getEpgManger().addEpgSourceFromSource(source);
        }
    }

    /**
     * Opens the dialog only when there are added channels; afterwards the source renumbers its
     * channels and the panel is refreshed, so the counts reflect any changes made in the dialog.
     */
    private void viewAdded() {
        ArrayList<Channel> added = IPTVBoss.getSourceManager().getAddedChannels(pmList.getSelectionModel().getSelectedItem());
        if (!added.isEmpty()) {
            new ShowAddedChannels(added);
            pmList.getSelectionModel().getSelectedItem().updateChannelNumbers();
            updateComponents();
        }
    }

    /**
     * Same flow as the unfiltered view, but only added channels whose Type equals the given one
     * are shown, for example only LIVE channels from the LIVE column.
     */
    private void viewAdded(Type type) {
        Source source = pmList.getSelectionModel().getSelectedItem();
        ArrayList<Channel> added = channelsOfType(IPTVBoss.getSourceManager().getAddedChannels(source), type);
        if (!added.isEmpty()) {
            new ShowAddedChannels(added);
            source.updateChannelNumbers();
            updateComponents();
        }
    }

    /**
     * Shows the removed channels of the selected source and refreshes the panel afterwards; when
     * the list is empty no dialog opens.
     */
    private void viewRemoved() {
        ArrayList<Channel> deleted = IPTVBoss.getSourceManager().getDeleledChannels(pmList.getSelectionModel().getSelectedItem());
        if (!deleted.isEmpty()) {
            new ShowDeletedChannels(pmList.getSelectionModel().getSelectedItem(), deleted);
            updateComponents();
        }
    }

    /**
     * Filters the removed channels to one Type before opening the dialog; an empty result opens
     * nothing.
     */
    private void viewRemoved(Type type) {
        Source source = pmList.getSelectionModel().getSelectedItem();
        ArrayList<Channel> deleted = channelsOfType(IPTVBoss.getSourceManager().getDeleledChannels(source), type);
        if (!deleted.isEmpty()) {
            new ShowDeletedChannels(source, deleted);
            updateComponents();
        }
    }

    /**
     * Makes the added and removed counts clickable. Consuming the event keeps the click from
     * reaching enclosing nodes, for example the titled pane.
     */
    private void configureProviderChangeActions(ChannelMetricValues values, Type type) {
        values.added.setCursor(Cursor.HAND);
        values.removed.setCursor(Cursor.HAND);
        values.added.setOnMouseClicked(event -> {
            if (type == null) {
                viewAdded();
            } else {
                viewAdded(type);
            }
            event.consume();
        });
        values.removed.setOnMouseClicked(event -> {
            if (type == null) {
                viewRemoved();
            } else {
                viewRemoved(type);
            }
            event.consume();
        });
    }

    /**
     * Each category count opens the category manager with a status filter: ALL for total, ACTIVE
     * for active, STALE for stale, together with the column's Type, or null for the whole-source
     * column.
     */
    private void configureCategoryMetricActions(CategoryMetricValues values, Type type) {
        values.total.setCursor(Cursor.HAND);
        values.active.setCursor(Cursor.HAND);
        values.stale.setCursor(Cursor.HAND);
        values.total.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.ALL);
            event.consume();
        });
        values.active.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.ACTIVE);
            event.consume();
        });
        values.stale.setOnMouseClicked(event -> {
            openCategoryManager(type, CategoryStatusFilter.STALE);
            event.consume();
        });
    }

    /**
     * Only XC and M3U sources have a category manager here, so clicks on category counts of other
     * source kinds, or with nothing selected, do nothing.
     */
    private void openCategoryManager(Type type, CategoryStatusFilter statusFilter) {
        Source source = pmList.getSelectionModel().getSelectedItem();
        if (source instanceof XCSource xcSource) {
            new EditXCSource(xcSource, true, null, null, null, null, null, type, statusFilter);
        } else if (source instanceof M3USource m3uSource) {
            new EditM3USource(m3uSource, true, type, statusFilter);
        }
    }

    /**
     * Returns a new list, which is empty for null input, holding the channels whose Type equals
     * the given one. A null type matches only channels whose type is null.
     */
    static ArrayList<Channel> channelsOfType(Collection<Channel> channels, Type type) {
        ArrayList<Channel> filtered = new ArrayList<>();
        if (channels == null) {
            return filtered;
        }
        for (Channel channel : channels) {
            if (channel.getType() == type) {
                filtered.add(channel);
            }
        }
        return filtered;
    }

    /**
     * Refreshes the EPG panel from the focused item while also taking the size of the whole
     * multi-selection into account. With nothing selected, every field is cleared and every
     * control that needs a source is disabled.
     */
    private void updateEpgComponents() {
        EpgSource selected = epgList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            applyHealth(epgHealthLabel, epgHealthReason, SourceHealthPresentation.forEpgSource(selected));
            if (selected instanceof EpgSourceCustom) {
                sourceWontOutput.setVisible(false);
            } else {
                sourceWontOutput.setVisible(!IPTVBoss.getBossAuthorization().isProMember());
            }
            epgName.setText(epgList.getSelectionModel().getSelectedItem().getDisplayName());
            // With several EPG sources selected, the single-source actions are disabled, while the
            // checkboxes below stay enabled and apply to all selected items.
            if (epgList.getSelectionModel().getSelectedItems().size() > 1) {
                syncEpg.setDisable(true);
                epgSyncAvailability.setText("Select one EPG source to sync.");
                editEpgButton.setDisable(true);
                mapEpgButton.setDisable(true);
                outputLogoTemplate.setDisable(true);
            } else {
                // The dummy source is recognised here by display name; it cannot be synced from
                // this panel, so only the sync button gets an explanation.
                if (selected.getDisplayName().equalsIgnoreCase("dummy")) {
                    syncEpg.setDisable(true);
                    epgSyncAvailability.setText("The dummy EPG source cannot be synced manually.");
                } else {
                    if (selected instanceof EpgSourceCustom) {
                        EpgSourceCustom custom = (EpgSourceCustom) selected;
                        // A custom source's eligibility is checked against the current time in the
                        // legacy local zone, so the button can be disabled before the earliest
                        // hour or after the daily limit. The one-minute timeline repeats this
                        // check.
                        EpgSource.SyncEligibility eligibility = custom.getSyncEligibility(custom, MetadataTimeUtil.nowZoned(MetadataTimeUtil.legacyLocalDateTimeZone()));
                        syncEpg.setDisable(eligibility != EpgSource.SyncEligibility.ALLOWED);
                        epgSyncAvailability.setText(syncEligibilityMessage(custom, eligibility));
                    } else {
                        syncEpg.setDisable(false);
                        epgSyncAvailability.setText("");
                    }
                    mapEpgButton.setDisable(false);
                    // Only pro members get the logo output items enabled here; for other users the
                    // items keep their current state.
                    if (IPTVBoss.getBossAuthorization().isProMember()) {
                        outputLogoTemplate.setDisable(false);
                        outputLogoTemplates.setDisable(false);
                    }
                }
                editEpgButton.setDisable(false);
            }
            includeInSearch.setDisable(false);
            sortByEpgId.setDisable(false);

            // Replacing the items and the selection can fire the combo box's action handler; the
            // flag makes that handler ignore those events, so the stored preferred language is not
            // rewritten.
            settingLangs = true;
            if (epgList.getSelectionModel().getSelectedItem().getSourceid() != EpgSourceIds.DUMMY) {
                langs.setDisable(false);
                langs.setItems(FXCollections.observableList(epgList.getSelectionModel().getSelectedItem().getLangs()));
                langs.getSelectionModel().select(epgList.getSelectionModel().getSelectedItem().getPreferredLang());
            } else {
                langs.setDisable(true);
                langs.setItems(FXCollections.observableList(new ArrayList<>()));
            }
            settingLangs = false;

            // The attempt line prefers the start time in epoch millis, falls back to the legacy
            // last-sync text, and appends the last status when one exists.
            lastAttemptEpg.setText(formatAttemptTimestamp(
                    epgList.getSelectionModel().getSelectedItem().getLastStartedAt(),
                    epgList.getSelectionModel().getSelectedItem().getLastStatus(),
                    epgList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            lastSyncEpg.setText(formatSuccessTimestamp(
                    epgList.getSelectionModel().getSelectedItem().getLastSuccessAt(),
                    epgList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            lastOutputEpg.setText(formatMetadataTimestamp(epgList.getSelectionModel().getSelectedItem().getLastOutput()));
            numEpgChannels.setText("" + epgList.getSelectionModel().getSelectedItem().getEpgChannels().size());
            // Shows or clears the dummy guide section, depending on whether this single selection
            // is the dummy source.
            updateDummyGuideInventory(selected);

            includeInSearch.setSelected(epgList.getSelectionModel().getSelectedItem().isIncludedInSearch());
            sortByEpgId.setSelected(epgList.getSelectionModel().getSelectedItem().isSortByEpgId());
        } else {
            applyHealth(epgHealthLabel, epgHealthReason, SourceHealthPresentation.forEpgSource(null));
            sourceWontOutput.setVisible(false);
            epgName.setText("");
            syncEpg.setDisable(true);
            epgSyncAvailability.setText("");
            editEpgButton.setDisable(true);
            mapEpgButton.setDisable(true);
            outputLogoTemplate.setDisable(true);
            lastAttemptEpg.setText("");
            lastSyncEpg.setText("");
            lastOutputEpg.setText("");
            numEpgChannels.setText("");
            clearDummyGuideInventory();
            langs.setDisable(true);
            settingLangs = true;
            langs.setItems(FXCollections.observableList(new ArrayList<>()));
            settingLangs = false;
            includeInSearch.setSelected(false);
            includeInSearch.setDisable(true);
            sortByEpgId.setDisable(true);
            sortByEpgId.setSelected(false);
        }
    }

    /**
     * Builds the reason shown under the sync button. For example, an earliest hour of 6 gives
     * "Sync is available at 06:00 local time.", and 3 syncs out of a maximum of 3 give "Daily sync
     * limit reached (3/3).". ALLOWED gives an empty string.
     */
    private String syncEligibilityMessage(EpgSourceCustom source, EpgSource.SyncEligibility eligibility) {
        return switch (eligibility) {
            case ALLOWED -> "";
            case BEFORE_START_HOUR -> String.format("Sync is available at %02d:00 local time.", source.getEarliestSyncTimeHour());
            case DAILY_LIMIT_REACHED -> String.format("Daily sync limit reached (%d/%d).",
                    source.getDailySyncCount(), source.getMaximumDailySyncs());
        };
    }

    /**
     * Counts are computed only for a single selected source with the dummy id. A missing layout
     * manager is treated as no layouts, and a missing source manager makes every channel lookup
     * return null. League and event lookups come from the EPG manager, and "today" is judged in
     * the display zone at the current instant. Only the unused count gets a warning highlight, and
     * only when it is above zero.
     */
    private void updateDummyGuideInventory(EpgSource selected) {
        // The dummy EPG source has source id -100
        if (selected == null || selected.getSourceid() != EpgSourceIds.DUMMY || epgList.getSelectionModel().getSelectedItems().size() > 1) {
            clearDummyGuideInventory();
            return;
        }

        java.util.List<Layout> layouts = IPTVBoss.getLayoutManager() == null ? List.of()
                : IPTVBoss.getLayoutManager().getLayouts();
        DummyGuideInventory.Snapshot counts = DummyGuideInventory.calculate(selected, layouts,
                ref -> IPTVBoss.getSourceManager() == null
                        ? null
                        : IPTVBoss.getSourceManager().getChannel(ref),
                epgm::getBossLeaguesByIds,
                epgm::getBossEventsForLeagues,
                MetadataTimeUtil.resolveDisplayZone(),
                java.time.Instant.now());
        setInventoryMetricValue(dummyGuideMetrics.basicDummy, counts.basicDummy(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.aeds, counts.aeds(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.assignedAeds, counts.assignedAeds(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.unusedAeds, counts.unusedAeds(), "dashboard-metric-warning-value", counts.unusedAeds() > 0);
        setInventoryMetricValue(dummyGuideMetrics.sportsAeds, counts.sportsAeds(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.eventsToday, counts.eventsToday(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsGroups, counts.customSportsGroups(), null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsChannels, counts.customSportsChannels(), null, false);
        dummyGuideInventorySection.setVisible(true);
        dummyGuideInventorySection.setManaged(true);
    }

    /**
     * Blanks every dummy guide value, removes any highlight and hides the section, so no stale
     * counts remain when another source is selected.
     */
    private void clearDummyGuideInventory() {
        setInventoryMetricValue(dummyGuideMetrics.basicDummy, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.aeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.assignedAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.unusedAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.sportsAeds, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.eventsToday, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsGroups, "", null, false);
        setInventoryMetricValue(dummyGuideMetrics.customSportsChannels, "", null, false);
        dummyGuideInventorySection.setVisible(false);
        dummyGuideInventorySection.setManaged(false);
    }

    /**
     * Refreshes the source panel from the focused item. Multi-selection disables the single-source
     * actions but still shows that item's details. With nothing selected, the values are cleared
     * and the actions disabled.
     */
    private void updateComponents() {
        if (pmList.getSelectionModel().getSelectedItem() != null) {
            Source selectedSource = pmList.getSelectionModel().getSelectedItem();
            applyHealth(sourceHealthLabel, sourceHealthReason, SourceHealthPresentation.forSource(selectedSource));
            SourceName.setText(pmList.getSelectionModel().getSelectedItem().getName());
            // The cast relies on every source whose type string is "xc", ignoring case, being an
            // XCSource; the provider cards are shown only for those sources.
            if (pmList.getSelectionModel().getSelectedItem().getType().equalsIgnoreCase("xc")) {
                long expiry;
                try {
                    // A non-numeric expiry string is passed on as -1 to Utils.convertDate instead
                    // of raising an exception.
                    expiry = Long.parseLong(((XCSource) pmList.getSelectionModel().getSelectedItem()).getExpiry());
                } catch (NumberFormatException e) {
                    expiry = -1L;
                }
                pExpiry.setText(Utils.convertDate(expiry));
                pMax.setText(((XCSource) pmList.getSelectionModel().getSelectedItem()).getMaxConnections());
                pTimezone.setText(((XCSource) pmList.getSelectionModel().getSelectedItem()).getTimezone());
                pExpiry.setVisible(true);
                pMax.setVisible(true);
                pTimezone.setVisible(true);
                pExpiryLabel.setVisible(true);
                pMaxLabel.setVisible(true);
                pTimezoneLabel.setVisible(true);
            } else {
                pExpiry.setVisible(false);
                pMax.setVisible(false);
                pTimezone.setVisible((false));
                pExpiryLabel.setVisible(false);
                pMaxLabel.setVisible(false);
                pTimezoneLabel.setVisible(false);
            }

            // Inventory, category and user counts are all recomputed from the source's current
            // lists on each call, including the calls from the minute timer.
            Source source = pmList.getSelectionModel().getSelectedItem();
            updateChannelInventory(source);
            updateCategoryInventory(source);
            updateUserSummary(source);

            lastAttempt.setText(formatAttemptTimestamp(
                    pmList.getSelectionModel().getSelectedItem().getLastStartedAt(),
                    pmList.getSelectionModel().getSelectedItem().getLastStatus(),
                    pmList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            lastSync.setText(formatSuccessTimestamp(
                    pmList.getSelectionModel().getSelectedItem().getLastSuccessAt(),
                    pmList.getSelectionModel().getSelectedItem().getLastSync()
            ));
            lastOutput.setText(formatMetadataTimestamp(pmList.getSelectionModel().getSelectedItem().getLastOutput()));

            if (pmList.getSelectionModel().getSelectedItems().size() > 1) {
                syncSource.setDisable(true);
                editSourceButton.setDisable(true);
                viewRemovedButton.setDisable(true);
                viewAddedButton.setDisable(true);
                addEpgButton.setDisable(true);
            } else {
                syncSource.setDisable(false);
                editSourceButton.setDisable(false);
                viewRemovedButton.setDisable(false);
                viewAddedButton.setDisable(false);
                // The add-EPG item is disabled when unlockAddEpg finds a custom EPG source whose
                // URL already matches this source's EPG link.
                addEpgButton.setDisable(unlockAddEpg());
            }
        } else {
            applyHealth(sourceHealthLabel, sourceHealthReason, SourceHealthPresentation.forSource(null));
            SourceName.setText("");
            pExpiry.setText("");
            pMax.setText("");
            pExpiry.setVisible(false);
            pMax.setVisible(false);
            pTimezone.setVisible(false);
            pExpiryLabel.setVisible(false);
            pMaxLabel.setVisible(false);

            clearChannelInventory();
            clearCategoryInventory();
            userSummaryEnabledCount.setText("");
            userSummaryExpiredCount.setText("");
            userSummaryExpiringSoonCount.setText("");
            userSummaryBox.setVisible(false);
            userSummaryBox.setManaged(false);
            lastAttempt.setText("");
            lastSync.setText("");
            lastOutput.setText("");
            syncSource.setDisable(true);
            editSourceButton.setDisable(true);
            viewRemovedButton.setDisable(true);
            viewAddedButton.setDisable(true);
            addEpgButton.setDisable(true);
        }
    }

    /**
     * Gives callers outside this class the source list view itself, so they can read or change its
     * selection.
     */
    public ListView<Source> getSourcesList() {
        return pmList;
    }

    /**
     * Formats a stored metadata timestamp string in the display zone resolved at call time.
     */
    private String formatMetadataTimestamp(String value) {
        return MetadataTimeUtil.formatForDisplay(value, MetadataTimeUtil.resolveDisplayZone());
    }

    /**
     * Prefers the epoch-millis success time and uses the legacy string only when the millis value
     * is null.
     */
    private String formatSuccessTimestamp(Long epochMillis, String legacyValue) {
        if (epochMillis != null) {
            return MetadataTimeUtil.formatEpochMillisForDisplay(epochMillis, MetadataTimeUtil.resolveDisplayZone());
        }
        return formatMetadataTimestamp(legacyValue);
    }

    /**
     * Returns "N/A" when no usable timestamp exists. Otherwise it appends the prettified status in
     * parentheses, unless the status is blank: for example, a status of PARTIAL_SUCCESS produces
     * "<time> (Partial Success)", and a null status produces just "<time>".
     */
    private String formatAttemptTimestamp(Long startedAt, String status, String legacySuccessValue) {
        String timestamp;
        if (startedAt != null) {
            timestamp = MetadataTimeUtil.formatEpochMillisForDisplay(startedAt, MetadataTimeUtil.resolveDisplayZone());
        } else {
            timestamp = formatMetadataTimestamp(legacySuccessValue);
        }
        if (timestamp == null || timestamp.isBlank() || "N/A".equals(timestamp)) {
            return "N/A";
        }
        String normalizedStatus = prettifyStatus(status);
        return "-".equals(normalizedStatus) ? timestamp : timestamp + " (" + normalizedStatus + ")";
    }

    /**
     * Splits the status on underscores, capitalises each non-blank part and lowercases the rest,
     * then joins the parts with spaces, so "SYNC_FAILED" becomes "Sync Failed". A null, blank or
     * underscore-only status gives "-", which formatAttemptTimestamp treats as no status.
     */
    private String prettifyStatus(String status) {
        if (status == null || status.isBlank()) {
            return "-";
        }
        ArrayList<String> words = new ArrayList<>();
        for (String part : status.trim().split("_")) {
            if (part.isBlank()) {
                continue;
            }
            words.add(part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase());
        }
        return words.isEmpty() ? "-" : String.join(" ", words);
    }

    /**
     * Opens the user manager for the selected source with the given filter flags; it does nothing
     * without a selection.
     */
    private void openManageUsersForSelectedSource(boolean expiredSelected, boolean expiringSoonSelected) {
        Source selected = pmList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            new ManageUsers(selected, expiredSelected, expiringSoonSelected);
        }
    }

    /**
     * Writes the three user counts and makes the summary box visible; updateComponents hides the
     * box again when nothing is selected.
     */
    private void updateUserSummary(Source source) {
        SourceUsageStats stats = getSourceUsageStats(source);
        userSummaryEnabledCount.setText(String.valueOf(stats.enabledUsers));
        userSummaryExpiredCount.setText(String.valueOf(stats.expiredOrUnknownUsers));
        userSummaryExpiringSoonCount.setText(String.valueOf(stats.expiringSoonUsers));
        userSummaryBox.setVisible(true);
        userSummaryBox.setManaged(true);
    }

    /**
     * Fetches the total, new and deleted channel lists once, then derives the whole-source column
     * and every Type column from those same three lists.
     */
    private void updateChannelInventory(Source source) {
        List<Channel> allChannels = source.getChannels(SelectionType.TOTAL, null, null);
        List<Channel> addedChannels = source.getChannels(SelectionType.NEW, null, null);
        List<Channel> removedChannels = source.getChannels(SelectionType.DELETED, null, null);
        updateChannelMetricValues(totalChannelMetrics, channelInventoryCounts(allChannels, addedChannels, removedChannels, null));
        for (Type type : Type.values()) {
            updateChannelMetricValues(channelMetricsByType.get(type),
                    channelInventoryCounts(allChannels, addedChannels, removedChannels, type));
        }
    }

    /**
     * Blanks the whole-source channel values and those of every Type column, removing their
     * highlights.
     */
    private void clearChannelInventory() {
        clearChannelMetricValues(totalChannelMetrics);
        for (ChannelMetricValues values : channelMetricsByType.values()) {
            clearChannelMetricValues(values);
        }
    }

    /**
     * Collects the enabled categories of every Type into one list, so the whole-source column
     * counts them all, while each Type column counts its own share of the same lists.
     */
    private void updateCategoryInventory(Source source) {
        List<Category> allCategories = source.getCategories();
        List<Category> enabledCategories = new ArrayList<>();
        for (Type type : Type.values()) {
            enabledCategories.addAll(source.getEnabledCategories(type));
        }
        List<Category> staleCategories = source.getOutOfDateCategories();
        updateCategoryMetricValues(totalCategoryMetrics,
                categoryInventoryCounts(allCategories, enabledCategories, staleCategories, null));
        for (Type type : Type.values()) {
            updateCategoryMetricValues(categoryMetricsByType.get(type),
                    categoryInventoryCounts(allCategories, enabledCategories, staleCategories, type));
        }
    }

    /**
     * Blanks the whole-source category values and those of every Type column.
     */
    private void clearCategoryInventory() {
        clearCategoryMetricValues(totalCategoryMetrics);
        for (CategoryMetricValues values : categoryMetricsByType.values()) {
            clearCategoryMetricValues(values);
        }
    }

    /**
     * The active count is given the same value as the total. For example, with 6 LIVE channels, 2
     * of them new, and one deleted VOD channel, the LIVE column gets total 6, active 6, added 2
     * and removed 0. A null type counts every channel.
     */
    static ChannelInventoryCounts channelInventoryCounts(Collection<Channel> allChannels,
                                                         Collection<Channel> addedChannels,
                                                         Collection<Channel> removedChannels,
                                                         Type type) {
        int total = countChannelsByType(allChannels, type);
        return new ChannelInventoryCounts(total, total, countChannelsByType(addedChannels, type),
                countChannelsByType(removedChannels, type));
    }

    /**
     * Counts each of the three category lists for the given Type, or all entries when type is
     * null, and returns the three numbers as one record.
     */
    static CategoryInventoryCounts categoryInventoryCounts(Collection<Category> allCategories,
                                                           Collection<Category> enabledCategories,
                                                           Collection<Category> staleCategories,
                                                           Type type) {
        return new CategoryInventoryCounts(countCategoriesByType(allCategories, type),
                countCategoriesByType(enabledCategories, type),
                countCategoriesByType(staleCategories, type));
    }

    /**
     * A null collection counts as 0, and a null type counts every channel; otherwise only channels
     * whose Type is identical to the given one are counted.
     */
    private static int countChannelsByType(Collection<Channel> channels, Type type) {
        if (channels == null) {
            return 0;
        }
        int count = 0;
        for (Channel channel : channels) {
            if (type != null && channel.getType() != type) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Same counting rule as for channels: null input gives 0, and a null type counts every
     * category.
     */
    private static int countCategoriesByType(Collection<Category> categories, Type type) {
        if (categories == null) {
            return 0;
        }
        int count = 0;
        for (Category category : categories) {
            if (type != null && category.getType() != type) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Total is never highlighted; active, added and removed each get their semantic class only
     * when above zero, so zero values look neutral.
     */
    private static void updateChannelMetricValues(ChannelMetricValues values, ChannelInventoryCounts counts) {
        setInventoryMetricValue(values.total, counts.total(), null, false);
        setInventoryMetricValue(values.active, counts.active(), "dashboard-metric-positive-value", counts.active() > 0);
        setInventoryMetricValue(values.added, counts.added(), "dashboard-metric-warning-value", counts.added() > 0);
        setInventoryMetricValue(values.removed, counts.removed(), "dashboard-metric-danger-value", counts.removed() > 0);
    }

    /**
     * Empty text with no highlight, used while no source is selected.
     */
    private static void clearChannelMetricValues(ChannelMetricValues values) {
        setInventoryMetricValue(values.total, "", null, false);
        setInventoryMetricValue(values.active, "", null, false);
        setInventoryMetricValue(values.added, "", null, false);
        setInventoryMetricValue(values.removed, "", null, false);
    }

    /**
     * Stale counts above zero get the danger class and active counts above zero the positive
     * class; total stays neutral.
     */
    private static void updateCategoryMetricValues(CategoryMetricValues values, CategoryInventoryCounts counts) {
        setInventoryMetricValue(values.total, counts.total(), null, false);
        setInventoryMetricValue(values.active, counts.active(), "dashboard-metric-positive-value", counts.active() > 0);
        setInventoryMetricValue(values.stale, counts.stale(), "dashboard-metric-danger-value", counts.stale() > 0);
    }

    /**
     * Clears the three category values and any highlight on them.
     */
    private static void clearCategoryMetricValues(CategoryMetricValues values) {
        setInventoryMetricValue(values.total, "", null, false);
        setInventoryMetricValue(values.active, "", null, false);
        setInventoryMetricValue(values.stale, "", null, false);
    }

    /**
     * Counts for one channel column, as produced by channelInventoryCounts.
     */
    static record ChannelInventoryCounts(int total, int active, int added, int removed) {
    }

    /**
     * Counts for one category column, as produced by categoryInventoryCounts.
     */
    static record CategoryInventoryCounts(int total, int active, int stale) {
    }

    /**
     * Holds the value labels of one channel column. The labels are created once and only have
     * their text and style rewritten, so click handlers set in the constructor stay attached.
     */
    private static final class ChannelMetricValues {
        private final Label total = new Label();
        private final Label active = new Label();
        private final Label added = new Label();
        private final Label removed = new Label();
    }

    /**
     * Holds the value labels of one category column, wired to the category manager clicks in
     * configureCategoryMetricActions.
     */
    private static final class CategoryMetricValues {
        private final Label total = new Label();
        private final Label active = new Label();
        private final Label stale = new Label();
    }

    /**
     * Holds the value labels of the dummy guide cards; updateDummyGuideInventory fills them and
     * clearDummyGuideInventory blanks them.
     */
    private static final class DummyGuideMetricValues {
        private final Label basicDummy = new Label();
        private final Label aeds = new Label();
        private final Label assignedAeds = new Label();
        private final Label unusedAeds = new Label();
        private final Label sportsAeds = new Label();
        private final Label eventsToday = new Label();
        private final Label customSportsGroups = new Label();
        private final Label customSportsChannels = new Label();
    }

    /**
     * Skips disabled users, and for each remaining user counts only the first enabled credential
     * for this source, so a user with two such credentials is counted once. For example, with the
     * current time at 1,000,000 seconds, an expiry of 0 or 900,000 counts as expired or unknown,
     * 2,000,000 as expiring soon (the threshold is 3,592,000), and 4,000,000 only as enabled.
     */
    private SourceUsageStats getSourceUsageStats(Source source) {
        if (source == null) {
            return new SourceUsageStats(0, 0, 0);
        }

        int enabledUsers = 0;
        int expiredOrUnknownUsers = 0;
        int expiringSoonUsers = 0;
        long nowSeconds = java.time.Instant.now().getEpochSecond();
        long expiringSoonThreshold = nowSeconds + EXPIRING_SOON_WINDOW_SECONDS;
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            if (!user.isEnabled()) {
                continue;
            }
            for (User.Credential credential : user.getCredentials()) {
                if (credential.getSourceId() == source.getSourceId() && credential.getEnabled()) {
                    enabledUsers++;
                    long expiry = credential.getExpiry();
                    if (isExpiredOrUnknown(expiry, nowSeconds)) {
                        expiredOrUnknownUsers++;
                    } else if (isExpiringSoon(expiry, nowSeconds, expiringSoonThreshold)) {
                        expiringSoonUsers++;
                    }
                    break;
                }
            }
        }
        return new SourceUsageStats(enabledUsers, expiredOrUnknownUsers, expiringSoonUsers);
    }

    /**
     * An expiry of 0 is treated as unknown. A positive expiry before now is expired. A negative
     * expiry matches neither this test nor the expiring-soon test.
     */
    private boolean isExpiredOrUnknown(long expiry, long nowSeconds) {
        return expiry == 0L || (expiry > 0L && expiry < nowSeconds);
    }

    /**
     * The window excludes now and includes the threshold, so an expiry exactly 30 days ahead still
     * counts as expiring soon.
     */
    private boolean isExpiringSoon(long expiry, long nowSeconds, long expiringSoonThreshold) {
        return expiry > nowSeconds && expiry <= expiringSoonThreshold;
    }

    /**
     * Returns true when any custom EPG source has a non-null URL equal, ignoring case, to the EPG
     * link derived from the selected source. The caller uses the result as the disabled flag, so
     * adding the same guide twice is blocked.
     */
    private boolean unlockAddEpg() {
        Source selectedSource = pmList.getSelectionModel().getSelectedItem();
        String epgLink = IPTVBoss.getEpgManger().getEpgLinkFromSource(selectedSource);

        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            if (source instanceof EpgSourceCustom) {
                if (source.getUrl() != null) {
                    if (source.getUrl().equalsIgnoreCase(epgLink)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the live selection first, because removing sources can change the selection while the
     * loop runs. The list reload is posted with Platform.runLater.
     */
    private void removeSource() {
        ArrayList<Source> selectedSources = new ArrayList<>(pmList.getSelectionModel().getSelectedItems());
        for (Source source : selectedSources) {
            pm.removeSource(source);
        }
        Platform.runLater(() -> updateSourceListView(null));
    }

    /**
     * Removes every selected EPG source except the dummy. The later refresh also updates the
     * source panel, whose add-EPG item depends on which custom EPG sources exist.
     */
    private void removeEpgSource() {
        ArrayList<EpgSource> selectedEpgs = new ArrayList<>(epgList.getSelectionModel().getSelectedItems());
        for (EpgSource epgSource : selectedEpgs) {
            if (!epgSource.getDisplayName().equalsIgnoreCase("dummy")) {
                epgm.removeEpgSource(epgSource);
            }
        }
        Platform.runLater(() -> {
            updateEpgListView(null);
            updateComponents();
        });
    }


    /**
     * Reapplies the pro or locked state each time the pane is requested, so a change in membership
     * shows up on the next visit.
     */
    public StackPane getStackPane() {
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return settingsPane;
    }

    /**
     * Can be called from any thread; off the FX thread it reposts itself. The selection is cleared
     * before the items are replaced, then the given source, if any, is selected again and the
     * panel refreshed.
     */
    public void updateSourceListView(Source list) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateSourceListView(list));
        } else {
            pmList.getSelectionModel().clearSelection();
            pmList.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
            if (list != null) {
                pmList.getSelectionModel().select(list);
            }
            pmList.refresh();
            updateComponents();
        }
    }

    /**
     * Same thread rule as updateSourceListView. The EPG manager sorts its list before the view
     * wraps it again, so reloads follow the manager's order rather than a sort done earlier in the
     * view.
     */
    public void updateEpgListView(EpgSource source) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateEpgListView(source));
        } else {
            epgList.getSelectionModel().clearSelection();
            IPTVBoss.getEpgManger().sort();
            epgList.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
            if (source != null) {
                epgList.getSelectionModel().select(source);
            }
            epgList.refresh();
            updateEpgComponents();
        }
    }

    /**
     * An empty region that takes all spare width in an HBox, used to push the following nodes to
     * the far end.
     */
    private static Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Rewraps the source list without clearing the selection and repaints both lists; the detail
     * refresh is posted again with Platform.runLater, so it runs after the current pulse.
     */
    public void update() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::update);
        } else {
            pmList.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
            pmList.refresh();
            epgList.refresh();
            Platform.runLater(() -> {
                updateComponents();
                updateEpgComponents();
            });
        }
    }

    /**
     * Removes the prefix from the logo items, enables the all-logos item, and hides the donate
     * prompt, which also gives up its layout space because managed is bound to visible.
     */
    public void unlockPro() {
        outputLogoTemplate.setText(new TextFormatter().format("sources.outputLogo"));
        outputLogoTemplates.setText(new TextFormatter().format("sources.outputAllLogos"));
        outputLogoTemplates.setDisable(false);
        donateBox.setDisable(true);
        donateBox.setVisible(false);
    }

    /**
     * Prefixes the escaped symbol to both logo item texts, disables the all-logos item, and shows
     * the donate prompt.
     */
    public void lockPro() {
        outputLogoTemplate.setText("\uD83D\uDD12 " + new TextFormatter().format("sources.outputLogo"));
        outputLogoTemplates.setText("\uD83D\uDD12 " + new TextFormatter().format("sources.outputAllLogos"));
        outputLogoTemplates.setDisable(true);
        donateBox.setDisable(false);
        donateBox.setVisible(true);
    }

    /**
     * Resets every translated text after a language change. The icon buttons are reconfigured
     * because their text lives only in the tooltip. The final lock check runs last because the
     * lines above reset the logo item texts without the locked prefix.
     */
    public void updateStrings() {
        SourceLabel.setText(new TextFormatter().format("sources.iptvSources"));
        epgSourceLabel.setText(new TextFormatter().format("sources.epgSources"));
        pMaxLabel.setText(new TextFormatter().format("sources.maxConnections"));
        pExpiryLabel.setText(new TextFormatter().format("sources.expiry"));
        channels.setText(new TextFormatter().format("sources.channels").toUpperCase());
        tChannels.setText(formatMetricLabel("sources.total"));
        aChannels.setText(formatMetricLabel("sources.active"));
        dChannels.setText(formatMetricLabel("sources.removed"));
        adChannels.setText(formatMetricLabel("sources.added"));
        userSummary.setText(new TextFormatter().format("sources.sourceUsers").toUpperCase());
        userSummaryEnabled.setText(new TextFormatter().format("sources.sourceUsersEnabled"));
        userSummaryExpired.setText(new TextFormatter().format("sources.sourceUsersExpiredOrUnknown"));
        userSummaryExpiringSoon.setText(new TextFormatter().format("sources.sourceUsersExpiringSoon"));
        lastAttemptLabel.setText(new TextFormatter().format("sources.lastAttempt"));
        lastSyncLabel.setText(new TextFormatter().format("sources.lastSuccess"));
        lastOutputLabel.setText(new TextFormatter().format("sources.lastOutput"));
        configureIconButton(syncSource, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editSourceButton, "settings.png", new TextFormatter().format("sources.sourceSettings"));
        viewAddedButton.setText(new TextFormatter().format("sources.viewAdded"));
        viewRemovedButton.setText(new TextFormatter().format("sources.viewRemoved"));
        addEpgButton.setText(new TextFormatter().format("sources.addEpg"));
        epgChannelsTotal.setText(new TextFormatter().format("sources.total"));
        lastAttemptEpgLabel.setText(new TextFormatter().format("sources.lastAttempt"));
        lastSyncEpgLabel.setText(new TextFormatter().format("sources.lastSuccess"));
        lastOutputEpgLabel.setText(new TextFormatter().format("sources.lastOutput"));
        includeInSearch.setText(new TextFormatter().format("sources.includedEpg"));
        sortByEpgId.setText(new TextFormatter().format("sources.sortByEpgid"));
        configureIconButton(syncEpg, "refresh.png", new TextFormatter().format("sources.sync"));
        configureIconButton(editEpgButton, "settings.png", new TextFormatter().format("sources.epgSettings"));
        configureIconButton(mapEpgButton, "linked.png", new TextFormatter().format("sources.mapEpg"));
        langLabel.setText(new TextFormatter().format("sources.preferredLanguage"));
        outputLogoTemplate.setText(new TextFormatter().format("sources.outputLogo"));
        outputLogoTemplates.setText(new TextFormatter().format("sources.outputAllLogos"));
        sourceWontOutput.setText(new TextFormatter().format("sources.outputWarning"));

        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * Immutable counts of enabled, expired or unknown, and expiring-soon users for one source,
     * filled by getSourceUsageStats.
     */
    private static final class SourceUsageStats {
        private final int enabledUsers;
        private final int expiredOrUnknownUsers;
        private final int expiringSoonUsers;

        private SourceUsageStats(int enabledUsers, int expiredOrUnknownUsers, int expiringSoonUsers) {
            this.enabledUsers = enabledUsers;
            this.expiredOrUnknownUsers = expiredOrUnknownUsers;
            this.expiringSoonUsers = expiringSoonUsers;
        }
    }
}

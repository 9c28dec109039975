/*
 * Builds the application's main JavaFX menu bar and routes each menu action to dialogs, panel
 * switches, sync jobs and output writers. The constructor wires the Layout, Sources, Settings,
 * Output, Preferences, Server and Logs menus, then the undo/redo buttons and a NoGUI status menu.
 * Panel-switching methods replace the single child of IPTVBoss.getLayout() and keep six boolean
 * flags recording which panel is showing. Leaving the Layout Editor first asks the editor to
 * confirm, and saves its view state for the next visit. Long jobs run as ProgressWait runnables
 * and post UI refreshes back with Platform.runLater. Lifecycle hooks (updateBossMenu,
 * lockPro/unlockPro, updateStrings, updateSettings, updateTheme) re-sync the items with database
 * state, authorization, language, config and theme.
 */
package io.github.mivivia.iptvboss.panels;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.ConfirmAction;
import io.github.mivivia.iptvboss.panels.dialogs.EditPrefixes;
import io.github.mivivia.iptvboss.panels.dialogs.ImportDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ManageNewTags;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.UniversalEpgDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewLinksDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ViewXCLoginsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditAdvancedDummyEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditDummyEpgSource;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EditEpg;
import io.github.mivivia.iptvboss.panels.dialogs.epg.EpgSettings;
import io.github.mivivia.iptvboss.panels.dialogs.restore.RestoreBackup;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AEDSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AISettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedBulkUpdateDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.AedJsonImportExportDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.ColorSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.EmailSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.IPTVBossProDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.LinuxScheduleSettings;
import io.github.mivivia.iptvboss.panels.dialogs.settings.SettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.settings.WindowsScheduleSettings;
import io.github.mivivia.iptvboss.panels.dialogs.settings.XCSettingsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditM3USource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.EditXCSource;
import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageUsers;
import io.github.mivivia.iptvboss.panels.dialogs.sources.NewCategoryManager;
import io.github.mivivia.iptvboss.panels.dialogs.sources.NewChannelManager;
import io.github.mivivia.iptvboss.panels.dialogs.sources.UserActivityDialog;
import io.github.mivivia.iptvboss.services.AedLookupNameRefreshService;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.GuiSourceSyncRunner;
import io.github.mivivia.iptvboss.services.NoGuiAedRefreshService;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.scheduling.WindowsSchedulerUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * One instance owns the MenuBar. Most items are fields so that later calls such as lockPro,
 * updateStrings and updateBossMenu can relabel, enable or hide them after construction. Nearly
 * every action reaches shared state through the static IPTVBoss accessors rather than through
 * injected dependencies, so the order in which IPTVBoss sets up its panes and config matters to
 * these handlers.
 */
public class BossMenuBar {
    private final MenuBar menuBar;
    /**
     * Undo and redo are Menus whose graphic is a button. setupButtons replaces both objects on
     * every call, so these fields must be re-read rather than cached elsewhere. setUndo and
     * setRedo only toggle the disabled state of whichever menus are current.
     */
    private Menu undo;
    private Menu redo;
    /**
     * Panel flags. Each get*Pane method that goes ahead sets its own flag to true and the other
     * five to false, so at most one flag is set at any time. All six are false until the first
     * panel is shown. The flags stop the menu items from reopening a panel that is already
     * showing, and they decide behaviour in getSelectedLayout and updateTheme.
     */
    private boolean onLayoutManagerPanel = false;
    private boolean onSourceManagerPanel = false;
    private boolean onLayoutEditorPanel = false;
    private boolean onEpgViewerPanel = false;
    private boolean onLogViewerPanel = false;
    private boolean onXcServerPanel = false;
    /**
     * Holds the editor view captured by confirmLayoutEditorLeave when the editor is left. It is
     * handed to restoreViewState the next time the editor opens without a target channel, and is
     * null until the editor has been left once.
     */
    private LayoutEditorGUI.ViewState lastLayoutEditorViewState;
    /**
     * Created lazily on the first visit to the server dashboard and reused afterwards, so its
     * state survives switches to other panels.
     */
    private XCServerDashboard xcServerDashboard;
    private final MenuItem epgViewer = new MenuItem(new TextFormatter().format("menus.epgBroswer"));
    /**
     * A single import dialog is reused across openImportDialogWindow calls. It is cleared through
     * clearImportChannelDialog and read by getDialogOwner and by the pro lock methods.
     */
    private ImportDialog importChannelDialog;

    /**
     * Labels built from TextFormatter keys are formatted again in updateStrings after a language
     * change. The few labels given as literal strings below stay as they are.
     */
    private final MenuItem SourceManagerItem = new MenuItem(new TextFormatter().format("menus.sourcesManager"));
    /**
     * Preference checkboxes. Each is wrapped in a CustomMenuItem in the constructor and seeded
     * from the config, both there and in updateSettings. Toggling one writes its new state back to
     * the config.
     */
    private final CheckBox highlightNoSource = new CheckBox(new TextFormatter().format("menus.highlightEpgs"));
    private final CheckBox highlightNoLogo = new CheckBox(new TextFormatter().format("menus.highlightLogos"));
    private final CheckBox autoLoadLogo = new CheckBox(new TextFormatter().format("menus.autoLogo"));
    private final CheckBox autoUseEpgLogos = new CheckBox(new TextFormatter().format("menus.useEpgLogos"));
    private final CheckBox use24HourTime = new CheckBox(new TextFormatter().format("menus.use24hr"));
    private final CheckBox showLayoutEditorEpgProgrammeCards = new CheckBox(new TextFormatter().format("menus.showLayoutEditorEpgProgrammeCards"));
    private final CheckBox ignorePrefixes = new CheckBox(new TextFormatter().format("menus.ignorePrefixes"));
    private final CheckBox numbersFirst = new CheckBox(new TextFormatter().format("menus.numbersFirst"));
    private final CheckBox saveSizeOnExit = new CheckBox(new TextFormatter().format("menus.saveSize"));
    private final CheckBox openEditorAuto = new CheckBox(new TextFormatter().format("menus.openEditor"));
    private final CheckBox embySupport = new CheckBox(new TextFormatter().format("menus.embySupport"));
    private final CheckBox outputOriginalNames = new CheckBox(new TextFormatter().format("menus.providerName"));
    private final CheckBox useCuid = new CheckBox(new TextFormatter().format("menus.useCUID"));
    /**
     * These three labels are literal strings, not TextFormatter keys, so updateStrings leaves them
     * unchanged after a language change.
     */
    private final CheckBox liveSportsView = new CheckBox("Show LIVE Custom Sports Groups");
    private final CheckBox usePortraitLogos = new CheckBox("AED: Use Portrait Logos");
    private final CheckBox usePortraitIcons = new CheckBox("AED: Use Portrait Icons");
    private final MenuItem newChannelMenuItem = new MenuItem(new TextFormatter().format("menus.newChannelManager"));
    private final MenuItem newCategoryMenuItem = new MenuItem(new TextFormatter().format("menus.newCategoryManager"));

    private final Menu layoutMenu = new Menu(new TextFormatter().format("menus.layout"));
    private final MenuItem addM3U = new MenuItem(new TextFormatter().format("menus.addM3u"));
    private final MenuItem addXC = new MenuItem(new TextFormatter().format("menus.addApi"));
    private final MenuItem syncAll = new MenuItem(new TextFormatter().format("menus.syncAllSources"));
    private final MenuItem prefixRemovals = new MenuItem(new TextFormatter().format("menus.prefixAuto"));
    private final MenuItem addEpg = new MenuItem(new TextFormatter().format("menus.addEpg"));
    private final MenuItem syncAllEpg = new MenuItem(new TextFormatter().format("menus.syncAllEpgs"));
    private final MenuItem includedEpgs = new MenuItem(new TextFormatter().format("menus.epgSearch"));
    private final MenuItem universalEpg = new MenuItem(new TextFormatter().format("menus.universal"));
    private final MenuItem newTags = new MenuItem(new TextFormatter().format("menus.newTags"));
    private final MenuItem managerUsers = new MenuItem(new TextFormatter().format("menus.managerUsers"));
    private final MenuItem userActivity = new MenuItem(new TextFormatter().format("menus.userActivity"));
    /**
     * Kept as a field so that updateDummyAedMenuVisibility can hide it together with the dummy
     * guide and AED items it sets apart.
     */
    private final SeparatorMenuItem dummyAedMenuSeparator = new SeparatorMenuItem();
    private final MenuItem openDummyGuideInventory = new MenuItem(new TextFormatter().format("menus.dummyGuideInventory"));
    /**
     * The AED items carry literal labels, which lockPro and unlockPro rewrite directly, with or
     * without a lock marker.
     */
    private final MenuItem openAedEditor = new MenuItem("AED Editor");
    private final MenuItem openAedBulkUpdater = new MenuItem("AED Bulk Updater");
    private final MenuItem openAedBulkImporter = new MenuItem("Import AED(s)");
    private final MenuItem openAedBulkExporter = new MenuItem("Export AED(s)");
    private final MenuItem reloadSportsData = new MenuItem("Reload Sports Data");
    private final MenuItem reloadTxtChannelNames = new MenuItem(new TextFormatter().format("menus.reloadTxtChannelNames"));
    private final MenuItem aedRefresh = new MenuItem("AED Refresh…");

    /**
     * The whole Sources menu starts disabled in the constructor. updateBossMenu enables it once
     * the database is loaded.
     */
    private final Menu sourcesMenu = new Menu(new TextFormatter().format("menus.sources"));

    private final MenuItem outputSource = new MenuItem(new TextFormatter().format("menus.m3uOutput"));
    private final MenuItem outputEpg = new MenuItem(new TextFormatter().format("menus.epgOutput"));
    private final MenuItem outputBoth = new MenuItem(new TextFormatter().format("menus.m3uEpgOutput"));
    private final MenuItem outputAllM3u = new MenuItem(new TextFormatter().format("menus.allM3uOutput"));
    private final MenuItem outputAll = new MenuItem(new TextFormatter().format("menus.allOutput"));
    private final MenuItem viewLinks = new MenuItem(new TextFormatter().format("menus.viewLinks"));
    private final MenuItem viewXCLogins = new MenuItem(new TextFormatter().format("menus.viewXCLogins"));
    /**
     * The Output menu also starts disabled and follows the database-loaded state in
     * updateBossMenu.
     */
    private final Menu output = new Menu(new TextFormatter().format("menus.output"));

    private final Menu view = new Menu(new TextFormatter().format("menus.preferences"));
    /**
     * disableDummyEPG and useChannelNumbers are disabled at construction and are enabled only in
     * updateBossMenu, which also reloads their selection from the config.
     */
    private final CheckBox disableDummyEPG = new CheckBox(new TextFormatter().format("menus.disableDummy"));
    private final CheckBox useChannelNumbers = new CheckBox(new TextFormatter().format("menus.useChannelNumbers"));

    private final MenuItem settingsItem = new MenuItem(new TextFormatter().format("menus.iptvbossSettings"));
    private final MenuItem aiSettingsItem = new MenuItem("AI Settings");
    private final MenuItem emailNotificaitonSettings = new MenuItem(new TextFormatter().format("menus.emailSettings"));
    private final MenuItem iptvbossproItem = new MenuItem(new TextFormatter().format("menus.proSettings"));
    private final MenuItem scheduleItem = new MenuItem(new TextFormatter().format("menus.schedule"));
    private final MenuItem themeSettings = new MenuItem(new TextFormatter().format("menus.themeSettings"));
    private final MenuItem xcSettings = new MenuItem(new TextFormatter().format("menus.xcSettings"));
    /**
     * The Server menu holds the XC dashboard and its settings. lockPro disables the whole menu,
     * while the separate xcSettings entry under Settings stays usable.
     */
    private final Menu xcServerMenu = new Menu("Server");
    private final MenuItem xcServerDashboardItem = new MenuItem("Dashboard");
    private final MenuItem xcServerSettingsItem = new MenuItem("Settings");
    private final MenuItem aedOptionsSettings = new MenuItem("AED Defaults");
    private final MenuItem forceDatabaseSync = new MenuItem(new TextFormatter().format("menus.restoreBackup"));
    private final Menu settings = new Menu(new TextFormatter().format("menus.settings"));


    /**
     * Builds every menu in bar order and wires each action, leaving several items disabled until
     * updateBossMenu runs after the database loads. The last step applies lockPro or unlockPro for
     * the current authorization. The constructor therefore needs IPTVBoss's config, authorization
     * and style sheet to be available already.
     */
    public BossMenuBar() {
        menuBar = new MenuBar();

        MenuItem layoutManagerItem = new MenuItem(new TextFormatter().format("menus.layoutManager"));
        MenuItem layoutEditorItem = new MenuItem(new TextFormatter().format("menus.layoutEditor"));

        // The flag check makes the item do nothing while the Layout Manager is already showing, so
        // its list is not rebuilt on a repeated click.
        layoutManagerItem.setOnAction(event -> {
            if (!onLayoutManagerPanel) {
                getLayoutManagerPane();
            }
        });

        layoutEditorItem.setOnAction(event -> {
            if (!onLayoutEditorPanel) {
                // With no layouts at all, the editor is not opened; an information alert explains
                // why and the panel stays as it is.
                if (!IPTVBoss.getLayoutManager().getLayouts().isEmpty()) {
                    getLayoutEditorPane(null);
                } else {
                    // The alert is shown through Platform.runLater, so the menu action returns
                    // before the modal showAndWait starts blocking.
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        IPTVBoss.initDialogOwner(alert);
                        alert.setTitle(new TextFormatter().format("menus.noLayout"));
                        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                        alert.setHeaderText(null);
                        alert.setContentText(new TextFormatter().format("menus.noLayoutMessage"));
                        alert.showAndWait();
                    });
                }
            }
        });

        // Same re-entry guard as the Layout Manager item: clicking the viewer item while the
        // viewer is showing does nothing.
        epgViewer.setOnAction(event -> {
            if (!onEpgViewerPanel) {
                getEpgViewerPane(null);
            }
        });

        // Both managers receive whichever layout is selected on the current panel, as chosen by
        // getSelectedLayout.
        newChannelMenuItem.setOnAction(event -> new NewChannelManager(getSelectedLayout()));
        newCategoryMenuItem.setOnAction(event -> new NewCategoryManager(getSelectedLayout()));

        // The order of these adds is the order of the Layout menu.
        layoutMenu.getItems().add(layoutManagerItem);
        layoutMenu.getItems().add(layoutEditorItem);
        layoutMenu.getItems().add(epgViewer);
        layoutMenu.getItems().add(newChannelMenuItem);
        layoutMenu.getItems().add(newCategoryMenuItem);

        menuBar.getMenus().add(layoutMenu);

        // The dashboard item switches panels. The settings item opens the same dialog as the
        // xcSettings entry in the Settings menu.
        xcServerDashboardItem.setOnAction(event -> getXcServerDashboardPane());
        xcServerSettingsItem.setOnAction(event -> new XCSettingsDialog());
        xcServerMenu.getItems().addAll(xcServerDashboardItem, xcServerSettingsItem);

        // Same re-entry guard: clicking while the Source Manager is showing does nothing.
        SourceManagerItem.setOnAction(event -> {
            if (!onSourceManagerPanel) {
                getSourceManagerPane();
            }
        });
        // The Source Manager stays unreachable until updateBossMenu enables it.
        SourceManagerItem.setDisable(true);

        // Captured once here. The quota checks below read its live values each time an item is
        // clicked.
        BossAuthorization bossAuthorization = IPTVBoss.getBossAuthorization();
        syncAll.setGraphic(Utils.getSvgGraphic("svg_icons/refresh.svg", "refresh.png", 16));
        addM3U.setOnAction(event -> {
            // A non-pro user may add a source only while the current source count is below
            // getMaxUsers(). For example, with a limit of 3 and 2 sources the editor opens; with 3
            // sources the error alert appears. The alert text fills its maxSources variable from
            // getMaxSources().
            if (bossAuthorization.isProMember() || IPTVBoss.getSourceManager().getSources().size() < bossAuthorization.getMaxUsers()) {
                new EditM3USource(null, false);
            } else {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", bossAuthorization.getMaxSources() + "").format("menus.reachedMax"));
                error.show();
            }

        });
        addXC.setOnAction(event -> {
            // Same quota rule as addM3U, applied before opening the XC editor, which gets a null
            // first argument and no other values.
            if (bossAuthorization.isProMember() || IPTVBoss.getSourceManager().getSources().size() < bossAuthorization.getMaxUsers()) {
                new EditXCSource(null, false, null, null, null, null, null);
            } else {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", bossAuthorization.getMaxSources() + "").format("menus.reachedMax"));
                error.show();
            }
        });
        syncAll.setOnAction(event -> {
            // Builds one request per existing source, in getSources order, with both boolean flags
            // false. runBatch receives them with display texts and the manual-gui run source that
            // the EPG sync also records.
            List<GuiSourceSyncRunner.Request> requests = IPTVBoss.getSourceManager().getSources().stream()
                    .map(source -> new GuiSourceSyncRunner.Request(source, false, false))
                    .toList();
            GuiSourceSyncRunner.runBatch(requests,
                    new TextFormatter().format("menus.syncingSources"),
                    new TextFormatter().format("errors.syncingSourceError"),
                    "Manual Sources Sync",
                    "manual-gui",
                    "Manual GUI source synchronization");
        });
        prefixRemovals.setOnAction(event -> new EditPrefixes());
        addEpg.setOnAction(event -> {
            // This check uses <=. With a limit of 2, a non-pro user who has 2 EPG sources can
            // still open the editor, and is refused only from 3 onwards. The alert reads its
            // number from getMaxEpgSources().
            if (bossAuthorization.isProMember() || IPTVBoss.getEpgManger().getEpgSources().size() <= bossAuthorization.getMaxEpgSources()) {
                new EditEpg(null, false);
            } else {
                Alert error = new Alert(Alert.AlertType.ERROR);
                IPTVBoss.initDialogOwner(error);
                error.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                error.setContentText(new TextFormatter().setVariable("maxSources", bossAuthorization.getMaxEpgSources() + "").format("menus.reachedMaxEpg"));
                error.show();

            }
        });
        syncAllEpg.setOnAction(event -> {
            // The work runs inside the ProgressWait runnable. All counters are local to the
            // lambda, so each click starts a new tally.
            Runnable runnable = () -> {
                SyncRunHistoryRepository historyRepository = new SyncRunHistoryRepository(IPTVBoss.getDatabase());
                // beginSyncRunContext opens a run context, and the finally block below always
                // clears it. The run id and start time taken here feed the history row.
                String runId = IPTVBoss.beginSyncRunContext("manual-gui", false, null, "Manual EPG Sync");
                Long startedAt = IPTVBoss.getCurrentSyncRunStartedAtMillis();
                // The source counters stay zero because this action syncs only EPG sources. They
                // are still passed so that the history row fills every column.
                int sourceSuccessCount = 0;
                int sourceFailedCount = 0;
                int sourceSkippedCount = 0;
                int epgSuccessCount = 0;
                int epgFailedCount = 0;
                int epgSkippedCount = 0;
                boolean hadSuccessfulStep = false;
                boolean hadFailedStep = false;
                // Records whether the viewer was showing when the sync began. The cache re-enable
                // below depends on this value, not only on the current flag.
                boolean viewerWasOpen = onEpgViewerPanel;

                try {
                    // Close the viewer's EPG databases before syncing; the cache is re-enabled
                    // afterwards if the viewer is still showing.
                    if (viewerWasOpen) {
                        IPTVBoss.closeViewerEpgDatabasesBlocking();
                    }
                    for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                        // Skipped sources are the internal channel-name dummy, matched by id, and
                        // any source whose display name is NO EPG or dummy in any letter case. For
                        // example, sources DUMMY, A and B give one skip and two sync calls.
                        if (source.getSourceid() != EpgSourceIds.CHANNEL_NAME_DUMMY && !source.getDisplayName().equalsIgnoreCase("NO EPG") && !source.getDisplayName().equalsIgnoreCase("dummy")) {
                            source.sync();
                            // The status is read after sync() returns. success counts as a
                            // success, and failed or aborted count as a failure. Any other status
                            // is counted as neither a result nor a skip, so the three counts may
                            // sum to less than the number of sources.
                            if ("success".equalsIgnoreCase(source.getLastStatus())) {
                                hadSuccessfulStep = true;
                                epgSuccessCount++;
                            } else if ("failed".equalsIgnoreCase(source.getLastStatus()) || "aborted".equalsIgnoreCase(source.getLastStatus())) {
                                hadFailedStep = true;
                                epgFailedCount++;
                            }
                        } else {
                            epgSkippedCount++;
                        }
                    }
                    // The viewer cache is turned back on only if the viewer was open when the sync
                    // began and is still the active panel. If the user switched away meanwhile,
                    // the databases stay closed.
                    if (viewerWasOpen && onEpgViewerPanel) {
                        IPTVBoss.enableViewerEpgDatabaseCache();
                    }
                    // The source pane is refreshed only when the whole loop finishes. If a sync
                    // throws, this refresh is skipped, but the finally block still runs.
                    IPTVBoss.getSourceGUIPane().update();
                } finally {
                    // Runs even when a sync throws, so a failed run still gets a history row. For
                    // example, one success and one aborted source give epgSuccess 1 and epgFailed
                    // 1, recorded as partial_success.
                    recordSyncRunHistory(historyRepository, runId, startedAt, "Manual EPG Sync", "manual-gui",
                            false, true, false, false,
                            sourceSuccessCount, sourceFailedCount, sourceSkippedCount,
                            epgSuccessCount, epgFailedCount, epgSkippedCount,
                            hadSuccessfulStep, hadFailedStep, null);
                    // The context is cleared last, after the history write has used its run id, so
                    // every exit path leaves no run context behind.
                    IPTVBoss.clearSyncRunContext();
                }
            };
            // ProgressWait receives the runnable together with a progress title and an error title
            // taken from TextFormatter keys.
            new ProgressWait(null, runnable, new TextFormatter().format("menus.syncingEpgs"), new TextFormatter().format("errors.epgParserError"));
        });
        includedEpgs.setOnAction(event -> new EpgSettings());
        universalEpg.setOnAction(event -> new UniversalEpgDialog());
        // The three EPG items stay unusable until updateBossMenu enables them.
        addEpg.setDisable(true);
        syncAllEpg.setDisable(true);
        includedEpgs.setDisable(true);
        newTags.setOnAction(event -> new ManageNewTags());
        managerUsers.setOnAction(event -> new ManageUsers());
        userActivity.setOnAction(event -> new UserActivityDialog());
        openDummyGuideInventory.setOnAction(event -> {
            // Both dummy-guide actions look up the DUMMY source first. A null return means an
            // alert has already been shown, so the action simply stops.
            EpgSource dummySource = findDummySourceOrAlert("Dummy Guide inventory");
            if (dummySource != null) {
                new EditDummyEpgSource(dummySource);
            }
        });
        openAedEditor.setOnAction(event -> {
            EpgSource dummySource = findDummySourceOrAlert("AED editor");
            if (dummySource == null) {
                return;
            }
            List<EpgAdvancedDummyChannel> aedChannels = IPTVBoss.getEpgManger().getAdvancedDummyChannels();
            // With no AED channels, the editor opens without one. Otherwise it opens on the first
            // channel in the manager's list, and the fourth argument becomes true instead of
            // false.
            if (aedChannels.isEmpty()) {
                // No AEDs yet: open the editor without a channel.
                new EditAdvancedDummyEpg().editDummyEpg(dummySource, null, null, false, false, null, null, null);
            } else {
                new EditAdvancedDummyEpg().editDummyEpg(dummySource, aedChannels.getFirst(), null, true, false, null, null, null);
            }
        });
        openAedBulkUpdater.setOnAction(event -> new AedBulkUpdateDialog());
        // Import and export are static calls that both receive the main stage.
        openAedBulkImporter.setOnAction(event -> AedJsonImportExportDialog.importBulkAeds(IPTVBoss.getStage()));
        openAedBulkExporter.setOnAction(event -> AedJsonImportExportDialog.exportBulkAeds(IPTVBoss.getStage()));
        reloadSportsData.setOnAction(event -> {
            // Loads sports data with the argument true, then disables the item for 60 seconds. The
            // PauseTransition re-enables it when it finishes, which limits how often a reload can
            // be requested.
            IPTVBoss.getEpgManger().loadBossSportsData(true);
            reloadSportsData.setDisable(true);
            PauseTransition pause = new PauseTransition(javafx.util.Duration.seconds(60));
            pause.setOnFinished(event1 -> reloadSportsData.setDisable(false));
            pause.play();
        });
        reloadTxtChannelNames.setOnAction(event -> {
            // The item is disabled before the work starts, so a second click cannot queue another
            // refresh while one is running.
            reloadTxtChannelNames.setDisable(true);
            Runnable runnable = () -> {
                try {
                    // Refresh the custom sports TXT caches, then the assigned channels whose
                    // lookup names changed, and retry the AED assignments.
                    NoGuiAedRefreshService.refreshAllCustomSportsTxtCaches();
                    AedLookupNameRefreshService.refreshChangedAssignedChannels();
                    IPTVBoss.retryAedAssignmentsAfterSourceSync("Custom sports TXT refresh");
                } finally {
                    // The finally block re-enables the item even when a refresh step throws. It
                    // posts the change through Platform.runLater so the control is touched on the
                    // JavaFX application thread.
                    Platform.runLater(() -> reloadTxtChannelNames.setDisable(false));
                }
            };
            new ProgressWait(null, runnable,
                    new TextFormatter().format("menus.reloadingTxtChannelNames"),
                    new TextFormatter().format("errors.reloadingTxtChannelNames"));
        });
        // Asks first whether to refresh every AED or only pending work. Nothing starts until a
        // choice is made.
        aedRefresh.setOnAction(event -> showAedRefreshChoice());

        // Separators split the Sources menu into source, EPG, user and dummy/AED sections. Only
        // the last separator is a field, because it is the one that gets hidden.
        sourcesMenu.getItems().add(SourceManagerItem);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(addM3U);
        sourcesMenu.getItems().add(addXC);
        sourcesMenu.getItems().add(syncAll);
        sourcesMenu.getItems().add(prefixRemovals);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(addEpg);
        sourcesMenu.getItems().add(syncAllEpg);
        sourcesMenu.getItems().add(universalEpg);
        sourcesMenu.getItems().add(includedEpgs);
        sourcesMenu.getItems().add(newTags);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(managerUsers);
        sourcesMenu.getItems().add(userActivity);
        sourcesMenu.getItems().add(dummyAedMenuSeparator);
        sourcesMenu.getItems().add(openDummyGuideInventory);
        sourcesMenu.getItems().add(openAedEditor);
        sourcesMenu.getItems().add(openAedBulkUpdater);
        sourcesMenu.getItems().add(openAedBulkImporter);
        sourcesMenu.getItems().add(openAedBulkExporter);
        sourcesMenu.getItems().add(reloadSportsData);
        sourcesMenu.getItems().add(reloadTxtChannelNames);
        sourcesMenu.getItems().add(aedRefresh);
        // Applies the config's dummy EPG setting before the menu is first shown, so the AED items
        // start hidden when the dummy EPG is disabled.
        updateDummyAedMenuVisibility();
        // Disabled until updateBossMenu ties it to the database-loaded state.
        sourcesMenu.setDisable(true);

        menuBar.getMenus().add(sourcesMenu);

        // Each settings item creates a new dialog instance on every click; none of these dialogs
        // is kept by the menu bar.
        settingsItem.setOnAction(event -> new SettingsDialog());
        aiSettingsItem.setOnAction(event -> new AISettingsDialog());
        emailNotificaitonSettings.setOnAction(event -> new EmailSettingsDialog());
        iptvbossproItem.setOnAction(event -> new IPTVBossProDialog());
        scheduleItem.setOnAction(event -> {
            // The schedule dialog is chosen by the runtime type of the scheduling utility: a
            // WindowsSchedulerUtil gets the Windows dialog, and any other type gets the Linux one.
            if (IPTVBoss.getSchedulingUtil() instanceof WindowsSchedulerUtil) {
                new WindowsScheduleSettings();
            } else {
                new LinuxScheduleSettings();
            }
        });
        themeSettings.setOnAction(this::openColorSettings);
        xcSettings.setOnAction(event -> new XCSettingsDialog());
        aedOptionsSettings.setOnAction(event -> new AEDSettingsDialog());
        forceDatabaseSync.setOnAction(event -> new RestoreBackup());

        settings.getItems().add(settingsItem);
        settings.getItems().add(aiSettingsItem);
        settings.getItems().add(iptvbossproItem);
        settings.getItems().add(themeSettings);
        settings.getItems().add(xcSettings);
        settings.getItems().add(aedOptionsSettings);
        settings.getItems().add(emailNotificaitonSettings);
        settings.getItems().add(forceDatabaseSync);
        settings.getItems().add(scheduleItem);
        menuBar.getMenus().add(settings);

        // The output actions are private methods taking the ActionEvent, which none of them reads.
        // Each one wraps its work in a ProgressWait.
        outputSource.setOnAction(this::writeSource);
        outputEpg.setOnAction(this::writeEpg);
        outputBoth.setOnAction(this::writeBoth);
        outputAllM3u.setOnAction(this::writeAllM3u);
        outputAll.setOnAction(this::writeAll);
        viewLinks.setOnAction(event -> new ViewLinksDialog(null));
        viewXCLogins.setOnAction(event -> new ViewXCLoginsDialog(null));

        output.setDisable(true);
        output.getItems().add(outputSource);
        output.getItems().add(outputEpg);
        output.getItems().add(outputBoth);
        output.getItems().add(outputAllM3u);
        output.getItems().add(outputAll);
        output.getItems().add(viewLinks);
        output.getItems().add(viewXCLogins);
        menuBar.getMenus().add(output);


        // Every preference item below follows one pattern. The checkbox is seeded from the config
        // and wrapped in a CustomMenuItem whose hideOnClick is false, so the Preferences menu
        // stays open across several toggles. The checkbox action writes the new value back to the
        // config.
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        CustomMenuItem highlightEpg = new CustomMenuItem(highlightNoSource);
        highlightEpg.setHideOnClick(false);
        highlightNoSource.setOnAction(event -> {
            IPTVBoss.getConfig().setHighlightMissingEpg(highlightNoSource.isSelected());
        });
        // The wrapping item's own action refreshes the Layout Editor channel list, so a change to
        // the highlight setting shows up there.
        highlightEpg.setOnAction(event -> {
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        CustomMenuItem highlightLogo = new CustomMenuItem(highlightNoLogo);
        highlightLogo.setHideOnClick(false);
        highlightNoLogo.setOnAction(event -> {
            IPTVBoss.getConfig().setHighlightMissingLogo(highlightNoLogo.isSelected());
        });
        // Same as the EPG highlight: the wrapper refreshes the editor channel list after a
        // logo-highlight change.
        highlightLogo.setOnAction(event -> {
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        CustomMenuItem autoLoadLogoItem = new CustomMenuItem(autoLoadLogo);
        autoLoadLogoItem.setHideOnClick(false);
        autoLoadLogo.setOnAction(event -> {
            IPTVBoss.getConfig().setAutoLoadLogos(autoLoadLogo.isSelected());
            // Besides storing the setting, asks the Layout Editor to update its logo button so the
            // automatic logo loading takes effect there.
            IPTVBoss.getLayoutsEditorPane().handleLogoButton();
        });

        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        CustomMenuItem autoUseEpgLogosItem = new CustomMenuItem(autoUseEpgLogos);
        autoUseEpgLogosItem.setHideOnClick(false);
        autoUseEpgLogos.setOnAction(event -> {
            IPTVBoss.getConfig().setUseEpgLogoAuto(autoUseEpgLogos.isSelected());
        });

        // Starts disabled. updateBossMenu enables it and loads its selection once the database is
        // ready, because its handler changes EPG sources and database tables.
        disableDummyEPG.setDisable(true);
        CustomMenuItem disableDummyEPGItem = new CustomMenuItem(disableDummyEPG);
        disableDummyEPGItem.setHideOnClick(false);
        disableDummyEPG.setOnAction(event -> {
            IPTVBoss.getConfig().setDisableDummyEpg(disableDummyEPG.isSelected());
            // Checking the box removes the dummy EPG. Unchecking it re-adds the dummy source,
            // creates the EPG channels table and refreshes the source pane's EPG list on the
            // JavaFX thread.
            if (disableDummyEPG.isSelected()) {
                IPTVBoss.getEpgManger().removeDummyEPG();
            } else {
                IPTVBoss.getEpgManger().addDummySource();
                IPTVBoss.getDatabase().createEpgChannelsTable();
                Platform.runLater(() -> {
                    IPTVBoss.getSourceGUIPane().updateEpgListView(null);
                });
            }
            // In both branches the AED menu items are then shown or hidden to match, and the
            // editor channel list is rebuilt afterwards through Platform.runLater.
            updateDummyAedMenuVisibility();
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
            });
        });

        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        CustomMenuItem use24HourTimeItem = new CustomMenuItem(use24HourTime);
        use24HourTimeItem.setHideOnClick(false);
        use24HourTime.setOnAction(event -> {
            IPTVBoss.getConfig().setUse24HourTime(use24HourTime.isSelected());
        });

        showLayoutEditorEpgProgrammeCards.setSelected(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        CustomMenuItem showLayoutEditorEpgProgrammeCardsItem = new CustomMenuItem(showLayoutEditorEpgProgrammeCards);
        showLayoutEditorEpgProgrammeCardsItem.setHideOnClick(false);
        showLayoutEditorEpgProgrammeCards.setOnAction(event -> {
            IPTVBoss.getConfig().setShowLayoutEditorEpgProgrammeCards(showLayoutEditorEpgProgrammeCards.isSelected());
            // Guarded with a null check, so the setting can be changed before the Layout Editor
            // pane exists. The stored config value is then picked up from the config.
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().applyLayoutEditorEpgProgrammeCards(showLayoutEditorEpgProgrammeCards.isSelected());
            }
        });

        // Same deferred enabling as disableDummyEPG; updateBossMenu reloads its selection from the
        // config.
        useChannelNumbers.setDisable(true);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        CustomMenuItem useChannelNumbersItem = new CustomMenuItem(useChannelNumbers);
        useChannelNumbersItem.setHideOnClick(false);
        useChannelNumbers.setOnAction(event -> {
            IPTVBoss.getConfig().setUseChannelNumbers(useChannelNumbers.isSelected());
            // Channel numbering changes what the editor list shows, so the list is rebuilt
            // immediately.
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        });

        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        CustomMenuItem ignorePrefixesMenuItem = new CustomMenuItem(ignorePrefixes);
        ignorePrefixesMenuItem.setHideOnClick(false);
        ignorePrefixes.setOnAction(event -> {
            IPTVBoss.getConfig().setIgnorePrefixesWhenSorting(ignorePrefixes.isSelected());
        });

        numbersFirst.setSelected(IPTVBoss.getConfig().isNumbersFirstWhenSorting());
        CustomMenuItem numbersFirstMenuItem = new CustomMenuItem(numbersFirst);
        numbersFirstMenuItem.setHideOnClick(false);
        numbersFirst.setOnAction(event -> {
            IPTVBoss.getConfig().setNumbersFirstWhenSorting(numbersFirst.isSelected());
        });

        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        CustomMenuItem saveSizeOnExitItem = new CustomMenuItem(saveSizeOnExit);
        saveSizeOnExitItem.setHideOnClick(false);
        // This action is attached to the CustomMenuItem rather than to the checkbox, and it reads
        // the checkbox's current selection when the item fires.
        saveSizeOnExitItem.setOnAction(event -> {
            IPTVBoss.getConfig().setSaveSizeOnExit(saveSizeOnExit.isSelected());
        });

        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        CustomMenuItem openEditorAutoItem = new CustomMenuItem(openEditorAuto);
        openEditorAutoItem.setHideOnClick(false);
        openEditorAuto.setOnAction(event -> {
            IPTVBoss.getConfig().setOpenToEditor(openEditorAuto.isSelected());
        });

        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        CustomMenuItem embySupportMenuItem = new CustomMenuItem(embySupport);
        embySupportMenuItem.setHideOnClick(false);
        embySupport.setOnAction(event -> {
            IPTVBoss.getConfig().setEmbySupport(embySupport.isSelected());
        });

        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        CustomMenuItem outputOriginalNamesMenuItem = new CustomMenuItem(outputOriginalNames);
        outputOriginalNamesMenuItem.setHideOnClick(false);
        outputOriginalNames.setOnAction(event -> {
            IPTVBoss.getConfig().setOutputOriginalNames(outputOriginalNames.isSelected());
        });

        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
        CustomMenuItem useCuidMenuItem = new CustomMenuItem(useCuid);
        useCuidMenuItem.setHideOnClick(false);
        useCuid.setOnAction(event -> {
            IPTVBoss.getConfig().setUseCuid(useCuid.isSelected());
        });

        liveSportsView.setSelected(IPTVBoss.getConfig().isLiveViewCustomGroups());
        CustomMenuItem useLiveSportsViewMenuItem = new CustomMenuItem(liveSportsView);
        useLiveSportsViewMenuItem.setHideOnClick(false);
        liveSportsView.setOnAction(event -> {
            IPTVBoss.getConfig().setLiveViewCustomGroups(liveSportsView.isSelected());
            // Switching the live sports grouping also rebuilds the editor channel list.
            IPTVBoss.getLayoutsEditorPane().updateChannelList();

        });

        usePortraitLogos.setSelected(IPTVBoss.getConfig().isUsePortraitLogos());
        CustomMenuItem usePortraitLogosMenuItem = new CustomMenuItem(usePortraitLogos);
        usePortraitLogosMenuItem.setHideOnClick(false);
        usePortraitLogos.setOnAction(event -> {
            IPTVBoss.getConfig().setUsePortraitLogos(usePortraitLogos.isSelected());
        });

        usePortraitIcons.setSelected(IPTVBoss.getConfig().isUsePortraitIcons());
        CustomMenuItem usePortraitIconsMenuItem = new CustomMenuItem(usePortraitIcons);
        usePortraitIconsMenuItem.setHideOnClick(false);
        usePortraitIcons.setOnAction(event -> {
            IPTVBoss.getConfig().setUsePortraitIcons(usePortraitIcons.isSelected());
        });


        // The order of these adds defines the Preferences menu order.
        view.getItems().add(highlightEpg);
        view.getItems().add(highlightLogo);
        view.getItems().add(autoLoadLogoItem);
        view.getItems().add(autoUseEpgLogosItem);
        view.getItems().add(use24HourTimeItem);
        view.getItems().add(showLayoutEditorEpgProgrammeCardsItem);
        view.getItems().add(openEditorAutoItem);
        view.getItems().add(saveSizeOnExitItem);
        view.getItems().add(disableDummyEPGItem);
        view.getItems().add(useChannelNumbersItem);
        view.getItems().add(ignorePrefixesMenuItem);
        view.getItems().add(numbersFirstMenuItem);
        view.getItems().add(embySupportMenuItem);
        view.getItems().add(outputOriginalNamesMenuItem);
        view.getItems().add(useCuidMenuItem);
        view.getItems().add(useLiveSportsViewMenuItem);
        view.getItems().add(usePortraitLogosMenuItem);
        view.getItems().add(usePortraitIconsMenuItem);
        menuBar.getMenus().add(view);

        // The Logs menu has a single item, guarded so it does nothing while the log viewer is
        // already showing.
        Menu logs = new Menu("Logs");
        MenuItem logViewer = new MenuItem("View Logs");
        logViewer.setOnAction(event -> {
            if (!onLogViewerPanel) {
                getLogsPane();
            }
        });
        logs.getItems().add(logViewer);
        // Server and Logs are appended after Preferences. setupButtons then adds undo and redo,
        // and the NoGUI status menu goes last.
        menuBar.getMenus().add(xcServerMenu);
        menuBar.getMenus().add(logs);

        menuBar.getStylesheets().add(IPTVBoss.getStyleSheet());

        // Must run after the other menus are added, because it appends undo and redo to the end of
        // the bar.
        setupButtons();

        Text noGuiStatusText = new Text();
        // The status menu header shows label() of the current NoGUI status, recomputed whenever
        // the status property changes.
        noGuiStatusText.textProperty().bind(Bindings.createStringBinding(
                () -> IPTVBoss.getNoGuiStatusProperty().get().label(),
                IPTVBoss.getNoGuiStatusProperty()));
        noGuiStatusText.setFill(Color.GREEN);

        // An empty-titled Menu whose graphic is the bound status text, so the header shows only
        // that label, in green.
        Menu noGuiRunning = new Menu("", noGuiStatusText);

        Text cancelNoGuiText = new Text("Cancel NoGUI");
        cancelNoGuiText.setFill(Color.RED);

        // The colored Text graphic carries the label instead of the item text, so its wording and
        // color can change while a cancellation is under way.
        MenuItem killNoGui = new MenuItem("", cancelNoGuiText);
        MenuItem statusDetail = new MenuItem();
        // This disabled item shows the status message() as a read-only line beneath the header.
        statusDetail.textProperty().bind(Bindings.createStringBinding(
                () -> IPTVBoss.getNoGuiStatusProperty().get().message(),
                IPTVBoss.getNoGuiStatusProperty()));
        statusDetail.setDisable(true);

        noGuiRunning.getItems().addAll(statusDetail, killNoGui);
        // Cancelling asks for confirmation first. The item is then greyed out with an orange
        // Cancelling label until the termination callback reports back.
        killNoGui.setOnAction(event -> {
            new ConfirmAction("Cancel NoGUI",
                    "Request cancellation of NoGUI? The status will clear once it has stopped.",
                    () -> {
                        killNoGui.setDisable(true);
                        cancelNoGuiText.setText("Cancelling NoGUI");
                        cancelNoGuiText.setFill(Color.ORANGE);
                        // getKillNoGUIRunnable receives an empty first callback and a result
                        // callback. The returned runnable is run at once on the calling thread,
                        // and the result callback restores the item through Platform.runLater.
                        Utils.getKillNoGUIRunnable(() -> {
                        }, result -> Platform.runLater(() -> {
                            killNoGui.setDisable(false);
                            cancelNoGuiText.setText("Cancel NoGUI");
                            cancelNoGuiText.setFill(Color.RED);
                            // Any result other than STOPPED raises a warning, because NoGUI has
                            // not confirmed that it ended. The button is restored either way, so
                            // the user can try again.
                            if (result != Utils.NoGuiTerminationResult.STOPPED) {
                                Alert alert = new Alert(Alert.AlertType.WARNING);
                                IPTVBoss.initDialogOwner(alert);
                                alert.setTitle("NoGUI cancellation");
                                alert.setHeaderText("NoGUI has not confirmed it stopped");
                                alert.setContentText(Utils.noGuiCancellationMessage());
                                alert.show();
                            }
                        })).run();
                    });
        });

        menuBar.getMenus().add(noGuiRunning);
        // The status menu is enabled and visible only while NoGUI runs. The status text's own
        // visibility is bound to the same property.
        noGuiRunning.disableProperty().bind(IPTVBoss.getNoGuiRunningProperty().not());

        noGuiRunning.visibleProperty().bind(IPTVBoss.getNoGuiRunningProperty());
        noGuiStatusText.visibleProperty().bind(IPTVBoss.getNoGuiRunningProperty());

        // Applies the lock markers and disabled states for the current authorization before the
        // bar is first shown.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    private void showAedRefreshChoice() {
        // The owner window is the main stage, passed explicitly.
        Alert choice = new Alert(Alert.AlertType.CONFIRMATION);
        IPTVBoss.initDialogOwner(choice, IPTVBoss.getStage());
        choice.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        choice.setTitle("AED Refresh");
        choice.setHeaderText("Choose the AED work to refresh");
        choice.setContentText("Refresh all configured AED channels, or continue only queued work?");
        ButtonType refreshAll = new ButtonType("Refresh All");
        ButtonType refreshPending = new ButtonType("Refresh Pending");
        // Replaces the default buttons with the two refresh choices and Cancel. Only the two
        // custom buttons are matched below, so Cancel or closing the dialog starts nothing.
        choice.getButtonTypes().setAll(refreshAll, refreshPending, ButtonType.CANCEL);
        choice.showAndWait().ifPresent(selected -> {
            if (selected == refreshAll) {
                startRefreshAllAeds();
            } else if (selected == refreshPending) {
                startPendingAedRefresh();
            }
        });
    }

    /**
     * Refreshes every AED through the Layout Editor while holding a reserved target operation. Two
     * guards report busy with an empty selection summary: an active coordinator session, and a
     * reservation that returns null.
     */
    private void startRefreshAllAeds() {
        // The busy summary is shown only when the editor pane exists; otherwise the click ends
        // without any message.
        if (AedRefreshCoordinator.hasActiveSession()) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(new AedRefreshCoordinator.TargetSelection(
                                List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        // tryReserveTargetOperation returns null when the reservation cannot be taken. The handle
        // it returns is closed on the no-editor path below and is also passed to ProgressWait.
        AedRefreshCoordinator.TargetOperationHandle ownership =
                AedRefreshCoordinator.tryReserveTargetOperation();
        if (ownership == null) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(new AedRefreshCoordinator.TargetSelection(
                                List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        // An AtomicReference carries the result from the runnable to the completion callback,
        // because a local variable cannot be assigned from inside a lambda.
        AtomicReference<AedRefreshCoordinator.TargetRefreshResult> result = new AtomicReference<>();
        Runnable runnable = () -> {
            // If the editor pane is gone, the reservation is released and a failed result is
            // stored instead, with an empty selection and three zero counts.
            if (IPTVBoss.getLayoutsEditorPane() == null) {
                ownership.close();
                result.set(AedRefreshCoordinator.TargetRefreshResult.failed(
                        new AedRefreshCoordinator.TargetSelection(List.of(), 0, 0, 0, 0, 0),
                        0, 0, 0));
            } else {
                // refreshAllAEDs receives the reservation handle and returns the summary that the
                // completion callback later hands to the editor.
                result.set(IPTVBoss.getLayoutsEditorPane().refreshAllAEDs(ownership));
            }
        };
        // ProgressWait receives the runnable, the titles, a completion callback that passes the
        // stored result to finishManualAedRefresh, the coordinator's session cancel, and the
        // handle's close.
        new ProgressWait(null, runnable,
                "Refreshing AEDs", "Error Refreshing AEDs", () -> {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().finishManualAedRefresh(result.get());
            }
        }, AedRefreshCoordinator::cancelActiveSession, ownership::close);
    }

    /**
     * Resumes queued AED work. Unlike startRefreshAllAeds, it checks only for an active session
     * and reserves no target operation.
     */
    private void startPendingAedRefresh() {
        if (AedRefreshCoordinator.hasActiveSession()) {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().showManualAedRefreshSummary(
                        AedRefreshCoordinator.TargetRefreshResult.busy(new AedRefreshCoordinator.TargetSelection(
                                List.of(), 0, 0, 0, 0, 0)));
            }
            return;
        }
        AtomicReference<AedRefreshCoordinator.TargetRefreshResult> result = new AtomicReference<>();
        // The summary returned by resumePendingAedRefreshWithSummary is stored for the completion
        // callback, which passes it to the editor if the editor still exists.
        Runnable runnable = () -> result.set(IPTVBoss.resumePendingAedRefreshWithSummary());
        new ProgressWait(null, runnable,
                "Resuming AED Refresh", "Error Resuming AED Refresh", () -> {
            if (IPTVBoss.getLayoutsEditorPane() != null) {
                IPTVBoss.getLayoutsEditorPane().finishManualAedRefresh(result.get());
            }
        }, AedRefreshCoordinator::cancelActiveSession);
    }

    /**
     * Rebuilds the undo and redo menus with theme-specific icons; it is called by the constructor
     * and again from updateTheme. The old menus are removed first so repeated calls do not add
     * duplicates. On the first call both fields are null and nothing is removed.
     */
    private void setupButtons() {
        menuBar.getMenus().remove(undo);
        menuBar.getMenus().remove(redo);
        // The PNG name passed alongside the SVG path is the lower-cased theme name followed by
        // undo.png. The SVG path is the same for every theme.
        String undoString = IPTVBoss.getTheme().toString().toLowerCase() + "undo.png";
        Button undoButton = Utils.getSvgButton("svg_icons/undo.svg", undoString, 14, true, "Undo");
        undo = new Menu("", undoButton);
        // The button calls the event handler's undo, then hides and re-shows its menu.
        undoButton.setOnAction(event -> {
            IPTVBoss.getEventHandler().undo();
            undo.setVisible(false);
            undo.setVisible(true);
        });
        // The new buttons start disabled; setUndo and setRedo enable them according to the undo
        // history.
        undo.setDisable(true);
        menuBar.getMenus().add(undo);
        String redoString = IPTVBoss.getTheme().toString().toLowerCase() + "redo.png";
        Button redoButton = Utils.getSvgButton("svg_icons/redo.svg", redoString, 14, true, "Redo");
        redo = new Menu("", redoButton);
        redoButton.setOnAction(event -> {
            IPTVBoss.getEventHandler().redo();
            redo.setVisible(false);
            redo.setVisible(true);
        });
        redo.setDisable(true);
        menuBar.getMenus().add(redo);

        // When a menu bar is already registered and an event handler exists, updateButtons is
        // called so the freshly built, disabled buttons are refreshed by the handler. If no bar is
        // registered yet, this step is skipped.
        if (IPTVBoss.getBossMenuBar() != null) {
            if (IPTVBoss.getEventHandler() != null) {
                IPTVBoss.getEventHandler().updateButtons();
            }
        }
    }

    /**
     * The first call only constructs the dialog. Later calls refresh both import scenes and show
     * the existing dialog again. In both cases the Layout Editor's group and channel lists are
     * refreshed afterwards.
     */
    public void openImportDialogWindow() {
        if (importChannelDialog == null) {
            importChannelDialog = new ImportDialog();
        } else {
            importChannelDialog.getImporrtFromSourceScene().update();
            importChannelDialog.getImportFromLayoutScene().update();
            importChannelDialog.show();
        }
        IPTVBoss.getLayoutsEditorPane().updateGroupList();
        IPTVBoss.getLayoutsEditorPane().updateChannelList();
    }

    /**
     * On the Layout Manager, the layout comes from that pane's selection. On any other panel it is
     * read from the Layout Editor's layout selector, which may yield null when nothing is
     * selected.
     */
    private Layout getSelectedLayout() {
        Layout layout;
        if (onLayoutManagerPanel) {
            layout = IPTVBoss.getLayoutsGUIPane().getSelectedLayout();
        } else {
            layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
        }
        return layout;
    }

    /**
     * Called once data is available. It enables the Source Manager and EPG items unconditionally
     * and ties the Sources, Preferences, Layout and Output menus to isDatabaseLoaded().
     */
    public void updateBossMenu() {
        SourceManagerItem.setDisable(false);
        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());

        view.setDisable(!IPTVBoss.isDatabaseLoaded());

        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        layoutMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        addEpg.setDisable(false);
        syncAllEpg.setDisable(false);
        includedEpgs.setDisable(false);
        output.setDisable(!IPTVBoss.isDatabaseLoaded());
        disableDummyEPG.setDisable(false);
        // The selections are reloaded from the config here, because these two checkboxes could not
        // be used before this point.
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        updateDummyAedMenuVisibility();
        useChannelNumbers.setDisable(false);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        // User activity is shown only when a config exists and has XC enabled.
        userActivity.setVisible(IPTVBoss.getConfig() != null && IPTVBoss.getConfig().isXcEnabled());
    }

    /**
     * onHide is called only if the viewer was the active panel, which pairs it with the onShow
     * call in getEpgViewerPane.
     */
    private void leaveEpgViewerPanel() {
        if (onEpgViewerPanel && IPTVBoss.getEpgViewerPane() != null) {
            IPTVBoss.getEpgViewerPane().onHide();
        }
        onEpgViewerPanel = false;
    }

    /**
     * Returns true when the Layout Editor is not showing, or when the editor agrees to be left.
     * In that case the editor's view state is remembered so getLayoutEditorPane() can restore it.
     */
    private boolean confirmLayoutEditorLeave() {
        if (!onLayoutEditorPanel) {
            return true;
        }
        // A missing editor pane counts as a refusal, so the caller cancels the switch and no view
        // state is saved.
        if (IPTVBoss.getLayoutsEditorPane() != null && IPTVBoss.getLayoutsEditorPane().confirmLeaveIfNeeded()) {
            lastLayoutEditorViewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
            return true;
        }
        return false;
    }

    private void openColorSettings(ActionEvent actionEvent) {
        new ColorSettingsDialog();
    }

    public MenuBar getMenuBar(){
        return menuBar;
    }

    /**
     * Switches to the Source Manager once the editor agrees to be left. It renumbers channels on
     * every source, refreshes the source list, drops the NO_EPG and channel-name dummy sources
     * from the EPG manager's list, refreshes the EPG list and swaps in the pane.
     */
    public void getSourceManagerPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = true;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;

        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            source.updateChannelNumbers();
        }

        IPTVBoss.getSourceGUIPane().updateSourceListView(null);
        EpgSource blank = IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.NO_EPG);
        IPTVBoss.getEpgManger().getEpgSources().remove(blank);
        // Keep the internal channel-name dummy out of the EPG source list.
        EpgSource channelNameDummy = IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.CHANNEL_NAME_DUMMY);
        if (channelNameDummy != null) {
            IPTVBoss.getEpgManger().getEpgSources().remove(channelNameDummy);
        }
        IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        // The main layout holds one panel at a time. It is cleared before the new pane is added,
        // here and in each other switch method that replaces the content.
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getSourceGUIPane().getStackPane());
    }

    /**
     * If the Layout Manager pane does not exist, the flags still change but the visible content
     * stays as it was.
     */
    public void getLayoutManagerPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = true;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        if (IPTVBoss.getLayoutsGUIPane() != null) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
            IPTVBoss.getLayout().getChildren().clear();
            IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsGUIPane().getStackPane());
        }
    }

    /**
     * The log viewer is refreshed before it is shown. When the viewer is null, only the flags
     * change.
     */
    public void getLogsPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = true;
        if (IPTVBoss.getLogViewer() != null) {
            IPTVBoss.getLogViewer().refresh();
            IPTVBoss.getLayout().getChildren().clear();
            IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLogViewer().getMainContent());
        }
    }

    /**
     * Entry point to the Layout Editor. It does not call confirmLayoutEditorLeave, since that
     * check only guards leaving the editor. With a null channel it refreshes the lists and
     * restores the saved view; with a channel it selects that channel's layout and group.
     */
    public void getLayoutEditorPane(LayoutChannel layoutChannel) {
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = true;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        if (layoutChannel == null) {
            // Refresh the editor lists, then restore the last remembered view state.
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().updateChannel();
            IPTVBoss.getLayoutsEditorPane().restoreViewState(lastLayoutEditorViewState);
        } else {
            // The group is looked up on the channel's own layout by its group id. The editor
            // selection is then restored to that layout, group and channel, with a null fourth
            // argument.
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            LayoutGroup group = layout.getLayoutGroup(layoutChannel.getGroupId());
            IPTVBoss.getLayoutsEditorPane().restoreEditorSelection(layout.getLayoutId(), List.of(group), List.of(layoutChannel), null);
        }
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsEditorPane().getStackPane());
    }

    /**
     * Shows the EPG viewer. It then either selects the given channel's layout, group and channel,
     * or mirrors the Layout Editor's current layout when no channel is given.
     */
    public void getEpgViewerPane(LayoutChannel layoutChannel) {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onXcServerPanel = false;
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        // Sets its own flag directly rather than through leaveEpgViewerPanel, and calls onShow
        // before any selection is made.
        onEpgViewerPanel = true;
        onLogViewerPanel = false;
        IPTVBoss.getEpgViewerPane().onShow();
        if (layoutChannel != null) {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(layoutChannel);
            // The order matters. The layout is selected before updateGroupList, and the group
            // before updateChannelList, so each list is rebuilt from the selection above it before
            // the next selection is applied.
            IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().getGroupComboBox().getSelectionModel().select(group);
            IPTVBoss.getEpgViewerPane().updateChannelList();
            IPTVBoss.getEpgViewerPane().getChannelListView().getSelectionModel().select(layoutChannel);
        } else {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout != null) {
                IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            } else {
                // With no editor selection, the viewer rebuilds its own layout list instead of
                // selecting one.
                IPTVBoss.getEpgViewerPane().updateLayoutList();
            }
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getEpgViewerPane().getStackPane());
    }

    public void getXcServerDashboardPane() {
        if (!confirmLayoutEditorLeave()) {
            return;
        }
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        leaveEpgViewerPanel();
        onLogViewerPanel = false;
        onXcServerPanel = true;
        if (xcServerDashboard == null) {
            xcServerDashboard = new XCServerDashboard();
        }
        // onShow is called on every visit, not only when the dashboard is first created.
        xcServerDashboard.onShow();
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(xcServerDashboard.getStackPane());
    }

    /**
     * Writes the M3U of the layout selected in the Layout Editor, only if that layout is enabled
     * and has M3U output on. It passes true as write's second argument.
     */
    private void writeSource(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isM3UEnabled()) {
                IPTVBoss.getM3UWriter().write(layout, true);
            }
            // The output views are refreshed even when nothing was written.
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Writes the selected layout's EPG. It then writes the universal EPG with writeEpg(null), when
     * the universal EPG is enabled in the config and shouldOutputUniversalEpg accepts this layout.
     */
    private void writeEpg(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                IPTVBoss.getEpgWriter().writeEpg(IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem());
            }

            if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                if (IPTVBoss.shouldOutputUniversalEpg(layout)) {
                    // The progress title is changed only if a ProgressWait is currently registered
                    // with the handler.
                    if (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
                        IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                    }
                    IPTVBoss.getEpgWriter().writeEpg(null);
                }
            }
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("epg.writingEpg"), new TextFormatter().format("errors.writingEpgError"));
    }

    /**
     * Steps run in this order: layout EPG, universal EPG, then M3U. Before each step, the current
     * ProgressWait's title and error name are updated so the dialog texts match the step under
     * way.
     */
    private void writeBoth(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingEpg"));
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                IPTVBoss.getEpgWriter().writeEpg(layout);
            }

            if (IPTVBoss.getConfig().isEnableUniversalEpg() && IPTVBoss.shouldOutputUniversalEpg(layout)) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                IPTVBoss.getEpgWriter().writeEpg(null);
            }

            // The M3U step comes last and passes true as write's second argument, as writeSource
            // does.
            if (layout.isEnabled() && layout.isM3UEnabled()) {
                IPTVBoss.getM3UWriter().write(layout, true);
            }
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Writes every layout: all layout EPGs first, then the universal EPG once for the whole list,
     * then all M3Us.
     */
    private void writeAll(ActionEvent e) {
        Runnable runnable = () -> {
            // Works on a copy of the manager's list, so the loops and the look-ahead below all see
            // one fixed sequence.
            List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
            for (Layout layout : layouts) {
                if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingEpg"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                    IPTVBoss.getEpgWriter().writeEpg(layout);
                }
            }

            if (IPTVBoss.getConfig().isEnableUniversalEpg() && IPTVBoss.shouldOutputUniversalEpg(layouts)) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("epg.writingUni"));
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingEpgError"));
                IPTVBoss.getEpgWriter().writeEpg(null);
            }

            // count is the 1-based position of the current layout, so subList(count, size) holds
            // the layouts after it. reset is true only when none of those later layouts is enabled
            // with M3U on. Example: [A on, B off, C on] gives false for A, false for B (not
            // written) and true for C.
            int count = 0;
            for (Layout layout : layouts) {
                count++;
                boolean reset = layouts.subList(count, layouts.size()).stream().noneMatch(l -> l.isEnabled() && l.isM3UEnabled());
                if (layout.isEnabled() && layout.isM3UEnabled()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("source.writingLayout"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingM3uError"));
                    IPTVBoss.getM3UWriter().write(layout, reset);
                }
            }
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Same M3U loop as writeAll, without the EPG steps. Under the same reset rule, only the last
     * enabled M3U layout gets true.
     */
    private void writeAllM3u(ActionEvent e) {
        Runnable runnable = () -> {
            int count = 0;
            List<Layout> layouts = new ArrayList<>(IPTVBoss.getLayoutManager().getLayouts());
            for (Layout layout : layouts) {
                count++;
                boolean reset = layouts.subList(count, layouts.size()).stream().noneMatch(l -> l.isEnabled() && l.isM3UEnabled());
                if (layout.isEnabled() && layout.isM3UEnabled()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().format("source.writingLayout"));
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName(new TextFormatter().format("errors.writingM3uError"));
                    IPTVBoss.getM3UWriter().write(layout, reset);
                }
            }
            refreshOutputViews();
        };
        new ProgressWait(null, runnable, new TextFormatter().format("source.writingLayout"), new TextFormatter().format("errors.writingM3uError"));
    }

    /**
     * Posted with Platform.runLater because the write runnables call it from their ProgressWait
     * work. Each pane is refreshed only if it exists.
     */
    private void refreshOutputViews() {
        Platform.runLater(() -> {
            if (IPTVBoss.getSourceGUIPane() != null) {
                IPTVBoss.getSourceGUIPane().update();
            }
            if (IPTVBoss.getLayoutsGUIPane() != null) {
                IPTVBoss.getLayoutsGUIPane().update();
            }
        });
    }

    /**
     * Called with true to enable redo. It disables the menu that holds the button, not the button
     * itself.
     */
    public void setRedo(boolean b) {
        redo.setDisable(!b);
    }

    public void setUndo(boolean b) {
        undo.setDisable(!b);
    }

    /**
     * Disabling the MenuBar greys out every menu at once and leaves each item's own disabled state
     * untouched, so enable() brings back the same states.
     */
    public void disable() {
        menuBar.setDisable(true);
    }

    public void enable() {
        menuBar.setDisable(false);
    }

    public boolean isOnSourceManagerPanel() {
        return onSourceManagerPanel;
    }

    public boolean isOnLayoutEditorPanel() {
        return onLayoutEditorPanel;
    }

    public ImportDialog getImportChannelDialog() {
        return importChannelDialog;
    }

    /**
     * Dialogs opened while the import dialog is showing are owned by its window; otherwise they
     * are owned by the main stage.
     */
    public Window getDialogOwner() {
        if (importChannelDialog != null) {
            Window importWindow = importChannelDialog.getStage();
            // An import dialog that exists but is hidden does not count as an owner.
            if (importWindow != null && importWindow.isShowing()) {
                return importWindow;
            }
        }
        return IPTVBoss.getStage();
    }

    /**
     * Clears the field only when the given dialog is the one currently held, so a stale dialog
     * that closes late cannot drop a newer instance.
     */
    public void clearImportChannelDialog(ImportDialog dialog) {
        if (importChannelDialog == dialog) {
            importChannelDialog = null;
        }
    }

    /**
     * Replaces the bar's style sheets and rebuilds undo and redo for the new theme; the rebuilt
     * buttons are appended after the NoGUI menu. Panel refreshes are skipped until the app reports
     * loaded().
     */
    public void updateTheme() {
        menuBar.getStylesheets().setAll(IPTVBoss.getStyleSheet());
        setupButtons();
        if (!IPTVBoss.loaded()) {
            return;
        }
        if (onSourceManagerPanel) {
            IPTVBoss.getSourceGUIPane().updateSourceListView(null);
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        }
        if (onLayoutManagerPanel) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
        }
        if (onLayoutEditorPanel) {
            // The editor view is captured before updateLayoutList and restored after it, so the
            // rebuild keeps the user's current selection.
            LayoutEditorGUI.ViewState viewState = IPTVBoss.getLayoutsEditorPane().captureViewState();
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().restoreViewState(viewState);
        }
        if (onEpgViewerPanel) {
            IPTVBoss.getEpgViewerPane().updateLayoutList();
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }
    }

    /**
     * Restores plain labels and enables every pro-gated item. If the import dialog and its layout
     * scene exist, that scene is unlocked too.
     */
    public void unlockPro() {
        epgViewer.setText(new TextFormatter().format("menus.epgBroswer"));
        epgViewer.setDisable(false);
        prefixRemovals.setText(new TextFormatter().format("menus.prefixAuto"));
        prefixRemovals.setDisable(false);
        universalEpg.setText(new TextFormatter().format("menus.universal"));
        universalEpg.setDisable(false);
        newTags.setText(new TextFormatter().format("menus.newTags"));
        newTags.setDisable(false);
        themeSettings.setText(new TextFormatter().format("menus.themeSettings"));
        themeSettings.setDisable(false);
        scheduleItem.setText(new TextFormatter().format("menus.schedule"));
        scheduleItem.setDisable(false);
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        xcSettings.setDisable(false);
        xcServerMenu.setText("Server");
        xcServerMenu.setDisable(false);
        aiSettingsItem.setText("AI Settings");
        aiSettingsItem.setDisable(false);
        openAedEditor.setText("AED Editor");
        openAedEditor.setDisable(false);
        openAedBulkUpdater.setText("AED Bulk Updater");
        openAedBulkUpdater.setDisable(false);
        openAedBulkImporter.setText("Import AED(s)");
        openAedBulkImporter.setDisable(false);
        openAedBulkExporter.setText("Export AED(s)");
        openAedBulkExporter.setDisable(false);
        reloadSportsData.setText("Reload Sports Data");
        reloadSportsData.setDisable(false);
        reloadTxtChannelNames.setText(new TextFormatter().format("menus.reloadTxtChannelNames"));
        reloadTxtChannelNames.setDisable(false);
        aedRefresh.setText("AED Refresh…");
        aedRefresh.setDisable(false);
        emailNotificaitonSettings.setText(new TextFormatter().format("menus.emailSettings"));
        emailNotificaitonSettings.setDisable(false);
        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().unlockPro();
        }
    }

    /**
     * Prefixes the gated items with a lock marker and disables them. xcSettings is the exception:
     * it stays enabled with its plain label, while the Server menu is locked.
     */
    public void lockPro() {
        epgViewer.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.epgBroswer"));
        epgViewer.setDisable(true);
        prefixRemovals.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.prefixAuto"));
        prefixRemovals.setDisable(true);
        universalEpg.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.universal"));
        universalEpg.setDisable(true);
        newTags.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.newTags"));
        newTags.setDisable(true);
        themeSettings.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.themeSettings"));
        themeSettings.setDisable(true);
        scheduleItem.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.schedule"));
        scheduleItem.setDisable(true);
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        xcSettings.setDisable(false);
        xcServerMenu.setText("🔒 XC Server");
        xcServerMenu.setDisable(true);
        aiSettingsItem.setText("🔒 AI Settings");
        aiSettingsItem.setDisable(true);
        openAedEditor.setText("🔒 AED Editor");
        openAedEditor.setDisable(true);
        openAedBulkUpdater.setText("🔒 AED Bulk Updater");
        openAedBulkUpdater.setDisable(true);
        openAedBulkImporter.setText("🔒 Import AED(s)");
        openAedBulkImporter.setDisable(true);
        openAedBulkExporter.setText("🔒 Export AED(s)");
        openAedBulkExporter.setDisable(true);
        reloadSportsData.setText("🔒 Reload Sports Data");
        reloadSportsData.setDisable(true);
        aedRefresh.setText("🔒 AED Refresh…");
        aedRefresh.setDisable(true);
        emailNotificaitonSettings.setText("\uD83D\uDD12 " + new TextFormatter().format("menus.emailSettings"));
        emailNotificaitonSettings.setDisable(true);
        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().lockPro();
        }
    }

    /**
     * Formats every TextFormatter label again after a language change. It then reapplies lockPro
     * or unlockPro, because the plain labels set here would otherwise drop the lock markers.
     */
    public void updateStrings() {
        highlightNoSource.setText(new TextFormatter().format("menus.highlightEpgs"));
        highlightNoLogo.setText(new TextFormatter().format("menus.highlightLogos"));
        autoLoadLogo.setText(new TextFormatter().format("menus.autoLogo"));
        autoUseEpgLogos.setText(new TextFormatter().format("menus.useEpgLogos"));
        use24HourTime.setText(new TextFormatter().format("menus.use24hr"));
        showLayoutEditorEpgProgrammeCards.setText(new TextFormatter().format("menus.showLayoutEditorEpgProgrammeCards"));
        ignorePrefixes.setText(new TextFormatter().format("menus.ignorePrefixes"));
        numbersFirst.setText(new TextFormatter().format("menus.numbersFirst"));
        saveSizeOnExit.setText(new TextFormatter().format("menus.saveSize"));
        openEditorAuto.setText(new TextFormatter().format("menus.openEditor"));
        embySupport.setText(new TextFormatter().format("menus.embySupport"));
        outputOriginalNames.setText(new TextFormatter().format("menus.providerName"));
        useCuid.setText(new TextFormatter().format("menus.useCUID"));
        epgViewer.setText(new TextFormatter().format("menus.epgBroswer"));
        SourceManagerItem.setText(new TextFormatter().format("menus.sourcesManager"));
        newChannelMenuItem.setText(new TextFormatter().format("menus.newChannelManager"));
        newCategoryMenuItem.setText(new TextFormatter().format("menus.newCategoryManager"));
        layoutMenu.setText(new TextFormatter().format("menus.layout"));
        addM3U.setText(new TextFormatter().format("menus.addM3u"));
        addXC.setText(new TextFormatter().format("menus.addApi"));
        syncAll.setText(new TextFormatter().format("menus.syncAllSources"));
        prefixRemovals.setText(new TextFormatter().format("menus.prefixAuto"));
        addEpg.setText(new TextFormatter().format("menus.addEpg"));
        syncAllEpg.setText(new TextFormatter().format("menus.syncAllEpgs"));
        includedEpgs.setText(new TextFormatter().format("menus.epgSearch"));
        universalEpg.setText(new TextFormatter().format("menus.universal"));
        newTags.setText(new TextFormatter().format("menus.newTags"));
        managerUsers.setText(new TextFormatter().format("menus.managerUsers"));
        userActivity.setText(new TextFormatter().format("menus.userActivity"));
        openDummyGuideInventory.setText(new TextFormatter().format("menus.dummyGuideInventory"));
        sourcesMenu.setText(new TextFormatter().format("menus.sources"));
        outputSource.setText(new TextFormatter().format("menus.m3uOutput"));
        outputEpg.setText(new TextFormatter().format("menus.epgOutput"));
        outputBoth.setText(new TextFormatter().format("menus.m3uEpgOutput"));
        outputAllM3u.setText(new TextFormatter().format("menus.allM3uOutput"));
        outputAll.setText(new TextFormatter().format("menus.allOutput"));
        viewLinks.setText(new TextFormatter().format("menus.viewLinks"));
        viewXCLogins.setText(new TextFormatter().format("menus.viewXCLogins"));
        output.setText(new TextFormatter().format("menus.output"));
        view.setText(new TextFormatter().format("menus.preferences"));
        disableDummyEPG.setText(new TextFormatter().format("menus.disableDummy"));
        useChannelNumbers.setText(new TextFormatter().format("menus.useChannelNumbers"));
        settingsItem.setText(new TextFormatter().format("menus.iptvbossSettings"));
        aiSettingsItem.setText("AI Settings");
        emailNotificaitonSettings.setText(new TextFormatter().format("menus.emailSettings"));
        iptvbossproItem.setText(new TextFormatter().format("menus.proSettings"));
        themeSettings.setText(new TextFormatter().format("menus.themeSettings"));
        scheduleItem.setText(new TextFormatter().format("menus.schedule"));
        xcSettings.setText(new TextFormatter().format("menus.xcSettings"));
        forceDatabaseSync.setText(new TextFormatter().format("menus.restoreBackup"));
        settings.setText(new TextFormatter().format("menus.settings"));
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            this.unlockPro();
        } else {
            this.lockPro();
        }
    }

    /**
     * Copies config values back into the checkboxes. setSelected does not fire the checkboxes'
     * action handlers, so nothing is written back to the config. It also reapplies AED item
     * visibility from the dummy EPG setting.
     */
    public void updateSettings() {
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        updateDummyAedMenuVisibility();
        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        showLayoutEditorEpgProgrammeCards.setSelected(IPTVBoss.getConfig().isShowLayoutEditorEpgProgrammeCards());
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        numbersFirst.setSelected(IPTVBoss.getConfig().isNumbersFirstWhenSorting());
        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
    }

    /**
     * The AED and dummy guide items, their separator and Reload Sports Data all follow one flag:
     * they are shown exactly when the dummy EPG is not disabled. reloadTxtChannelNames is not part
     * of this set.
     */
    private void updateDummyAedMenuVisibility() {
        boolean showDummyAedMenuItems = !IPTVBoss.getConfig().isDisableDummyEpg();
        dummyAedMenuSeparator.setVisible(showDummyAedMenuItems);
        openDummyGuideInventory.setVisible(showDummyAedMenuItems);
        openAedEditor.setVisible(showDummyAedMenuItems);
        openAedBulkUpdater.setVisible(showDummyAedMenuItems);
        openAedBulkImporter.setVisible(showDummyAedMenuItems);
        openAedBulkExporter.setVisible(showDummyAedMenuItems);
        reloadSportsData.setVisible(showDummyAedMenuItems);
        aedRefresh.setVisible(showDummyAedMenuItems);
    }

    /**
     * Returns the DUMMY EPG source, or shows an error alert and returns null when it is missing.
     */
    private EpgSource findDummySourceOrAlert(String destination) {
        // Looks the source up by the name DUMMY. The caller's destination text is used only inside
        // the alert.
        EpgSource dummySource = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        if (dummySource != null) {
            return dummySource;
        }

        Alert alert = new Alert(Alert.AlertType.ERROR);
        IPTVBoss.initDialogOwner(alert);
        alert.setTitle("Missing Dummy EPG Source");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.setHeaderText(null);
        alert.setContentText("Unable to open the " + destination + " because the DUMMY EPG source could not be found.");
        // showAndWait blocks until the alert closes, so the caller gets null only after the user
        // has dismissed it.
        alert.showAndWait();
        return null;
    }

    /**
     * Writes one history row for a manual run and prunes old rows. Any RuntimeException from the
     * repository is logged at INFO and swallowed, so a history failure never breaks the sync
     * action that called it.
     */
    private static void recordSyncRunHistory(SyncRunHistoryRepository historyRepository,
                                             String runId,
                                             Long startedAt,
                                             String scheduleName,
                                             String runSource,
                                             boolean syncSources,
                                             boolean syncEpgs,
                                             boolean outputM3U,
                                             boolean outputXML,
                                             int sourceSuccessCount,
                                             int sourceFailedCount,
                                             int sourceSkippedCount,
                                             int epgSuccessCount,
                                             int epgFailedCount,
                                             int epgSkippedCount,
                                             boolean hadSuccessfulStep,
                                             boolean hadFailedStep,
                                             String notes) {
        // Nothing is recorded without a repository or a non-blank run id.
        if (historyRepository == null || runId == null || runId.isBlank()) {
            return;
        }
        // A null start time falls back to the current time, which gives a run of zero length.
        long effectiveStartedAt = startedAt == null ? System.currentTimeMillis() : startedAt;
        // Failures together with successes give partial_success, and failures alone give failed.
        // Anything else is success, including a run where every source was skipped. Example: 2
        // successes and 0 failures is success; 0 successes and 1 failure is failed.
        String status = hadFailedStep && hadSuccessfulStep ? "partial_success" : (hadFailedStep ? "failed" : "success");
        try {
            // The row id is 0, the second field is null, and the end time is taken at the moment
            // of the insert.
            historyRepository.insert(new SyncRunHistory(
                    0,
                    null,
                    scheduleName,
                    runId,
                    runSource,
                    IPTVBoss.getLocalDeviceId(),
                    effectiveStartedAt,
                    System.currentTimeMillis(),
                    status,
                    syncSources,
                    syncEpgs,
                    outputM3U,
                    outputXML,
                    sourceSuccessCount,
                    sourceFailedCount,
                    sourceSkippedCount,
                    epgSuccessCount,
                    epgFailedCount,
                    epgSkippedCount,
                    notes
            ));
            // After each insert, rows older than 10 days are pruned: the cutoff is the current
            // time minus 864,000,000 ms.
            historyRepository.pruneOlderThan(System.currentTimeMillis() - Duration.ofDays(10).toMillis());
        } catch (RuntimeException e) {
            // The logger may be absent, so the failure is logged only when it exists.
            if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write("Failed to record manual sync history: " + e.getMessage(), LogLevel.INFO);
            }
        }
    }

}

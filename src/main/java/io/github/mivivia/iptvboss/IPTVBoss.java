/*
 * Starts the JavaFX desktop program and holds, in static fields, the runtime that every other part
 * reaches: main folder, config, logger, database, managers, panes, sync state and cloud state.
 * start() loads the runtime on a background task behind the splash screen and then builds the
 * window; a corrupt database instead leads into a restore loop. Headless processes call
 * initializeHeadless first and then runHeadlessSync or runHeadlessXCServer. loadRuntime bumps a
 * generation counter so that work begun on an older runtime can see that it is stale. Database
 * transitions take transitionLock for writing while withStableDatabase callers hold it for
 * reading. No-GUI sync runs coordinate through files in the db folder, a marker manager and a
 * shared cloud lock, and each run is recorded in the sync history.
 */
package io.github.mivivia.iptvboss;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.database.ProgrammesDatabase;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgManager;
import io.github.mivivia.iptvboss.epg.EpgParser;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.epg.EpgWriter;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutManager;
import io.github.mivivia.iptvboss.panels.BossMenuBar;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.panels.LayoutEditorGUI;
import io.github.mivivia.iptvboss.panels.LayoutsGUI;
import io.github.mivivia.iptvboss.panels.LogViewerGUI;
import io.github.mivivia.iptvboss.panels.SourcesGUI;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.panels.dialogs.restore.CorruptedDatabase;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator;
import io.github.mivivia.iptvboss.server.XCServer;
import io.github.mivivia.iptvboss.server.XcLayoutMasterCacheManager;
import io.github.mivivia.iptvboss.server.BossAdminResetState;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.MatcherService;
import io.github.mivivia.iptvboss.services.Gemini.GeminiService;
import io.github.mivivia.iptvboss.services.regexai.RegexAiService;
import io.github.mivivia.iptvboss.sources.M3UWriter;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.SourceSyncCancelledException;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.xc.XCParser;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.JavaXMailUtil;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.SplashScreen;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.VLCJFX.VLCJUtilFX;
import io.github.mivivia.iptvboss.utils.backup.DBBackupManager;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthAPI;
import io.github.mivivia.iptvboss.utils.bossauth.BossAuthorization;
import io.github.mivivia.iptvboss.utils.bossauth.ValidationResponse;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudDownloadResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudListResult;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudPath;
import io.github.mivivia.iptvboss.utils.cloudproviders.CloudProviderUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.locking.LockRecord;
import io.github.mivivia.iptvboss.utils.locking.RemoteLockReadResult;
import io.github.mivivia.iptvboss.utils.locking.SharedWriteLockManager;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.scheduling.LinuxSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.MacSchedulerUtil;
import io.github.mivivia.iptvboss.utils.scheduling.SchedulingUtil;
import io.github.mivivia.iptvboss.utils.scheduling.WindowsSchedulerUtil;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContextResolver;
import io.github.mivivia.iptvboss.utils.text.LanguageHandler;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.input.DataFormat;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import org.h2.api.ErrorCode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The desktop program (JavaFX) and the runtime that every part reaches through its static members: the main folder,
 * config, logger, database, managers, panes, the no-GUI sync run state, database transitions and cloud backup state.
 */
public class IPTVBoss extends Application {

    /**
     * getImplementationVersion reads the jar manifest and returns null when the classes run
     * without one, as from an IDE, so the fallback string is used then.
     */
    private static final String VERSION = Objects.requireNonNullElse(
            IPTVBoss.class.getPackage().getImplementationVersion(), "1.0-SNAPSHOT");
    /**
     * Set.of makes this set immutable, so getVsSports can return it directly without callers being
     * able to change it.
     */
    private static final Set<String> VS_SPORTS = Set.of("soccer", "rugby", "rugby-union", "rugby-league", "cricket",
            "tennis", "mma", "boxing", "australian-football", "handball", "volleyball", "darts", "snooker");

    /**
     * state is one of the values this class sets ("IDLE", "RUNNING", "CANCELLING"); label is short
     * display text and message is the longer detail.
     */
    public record NoGuiStatus(String state, String label, String message) {
    }

    public record CloudBackupDecision(boolean allowed, String reason) {
        /**
         * Example: a refusal gives "not allowed (the shared sync lock is no longer owned by this
         * run)".
         */
        public String toLogString() {
            return (allowed ? "allowed" : "not allowed") + " (" + reason + ")";
        }
    }

    /**
     * When successful is false, checkSyncStatusWithOutcome logs warningMessage and may show it in
     * a warning dialog.
     */
    public record CloudRefreshResult(boolean successful, String warningMessage) {
    }

    /** A source and layout runtime loaded from the database for one XC output pass. */
    public static final class M3uOutputRuntimeScope implements AutoCloseable {
        private final SourceManager sourceManager;
        private final LayoutManager layoutManager;

        /**
         * Only openDatabaseBackedM3uOutputRuntime creates this scope. It keeps the managers that
         * were current at that moment, so a later reload replaces the static fields but not these
         * references.
         */
        private M3uOutputRuntimeScope(SourceManager sourceManager, LayoutManager layoutManager) {
            this.sourceManager = sourceManager;
            this.layoutManager = layoutManager;
        }

        public SourceManager getSourceManager() { return sourceManager; }

        public LayoutManager getLayoutManager() { return layoutManager; }

        @Override
        public void close() {
            runtimeLoadingMessagesSuppressed.remove();
        }
    }

    /** Reports an error in the log, to the user (GUI) and by email when critical error notifications are on. */
    public static final class ErrorHandler {
        /**
         * The exception is logged with its trace before report runs. A null exception gives an
         * empty detail, and a null message becomes the text "null" through String.valueOf.
         */
        public void handleError(String title, String header, Exception exception) {
            if (mainLogger != null) mainLogger.write(exception, LogLevel.INFO);
            report(title, header, exception == null ? "" : String.valueOf(exception.getMessage()));
        }

        public void handleError(String title, String header, String detail) {
            report(title, header, detail);
        }

        /**
         * Sends one error to up to three places: the log, an email when critical error
         * notifications are enabled and a mail utility exists, and an alert once the window is
         * shown.
         */
        private void report(String title, String header, String detail) {
            // The detail is appended after " | " only when it is not empty; detail must not be
            // null, because isEmpty is called on it.
            if (mainLogger != null) mainLogger.write(title + ": " + header + (detail.isEmpty() ? "" : " | " + detail), LogLevel.INFO);
            if (config != null && config.isCriticalErrorNotificationsEnabled() && javaXMailUtil != null) {
                // The mail goes out on its own daemon thread so that a slow mail server does not
                // hold up the caller. A daemon thread does not keep the JVM alive, so a mail still
                // sending at exit may not be delivered.
                Thread mail = new Thread(() -> {
                    try {
                        javaXMailUtil.sendMail(config.getEmailRecipient(), "IPTVBoss error: " + title, header + "\n\n" + detail);
                    } catch (Exception mailFailure) {
                        // A failed send is only logged and does not go back through report, so it
                        // cannot start another mail.
                        mainLogger.write(mailFailure, LogLevel.INFO);
                    }
                }, "error-mail");
                mail.setDaemon(true);
                mail.start();
            }
            // Before the window is ready, and in headless processes, errors go only to the log and
            // mail. runLater is needed because callers may be on background threads.
            if (usingGUI && guiReady) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    initDialogOwner(alert);
                    alert.getDialogPane().getStylesheets().add(getStyleSheet());
                    alert.setTitle(title);
                    alert.setHeaderText(header);
                    alert.setContentText(detail);
                    alert.show();
                });
            }
        }
    }

    // Main folder, process kind and GUI state.
    private static String mainFolder;
    /**
     * Set true by start and false by initializeHeadless; it decides whether state changes pass
     * through Platform.runLater.
     */
    private static volatile boolean usingGUI;
    private static volatile boolean serverInstance;
    /**
     * Set only after stage.show, so alerts and status updates go to the FX thread only once a
     * window exists to own them.
     */
    private static volatile boolean guiReady;
    /**
     * True once the window is shown or a headless process starts; until then
     * displayingLoadingMessage also updates the splash text.
     */
    private static volatile boolean loaded;
    /**
     * Read through isXcAdminResetRequested and set through the package-private setter; no other
     * method of this class changes it.
     */
    private static boolean xcAdminResetRequested;
    private static Stage stage;
    private static StackPane layout;
    private static StackPane rootPane;
    /**
     * Holds an XC overlay that was asked for before rootPane existed; showMainWindow runs it once
     * the window is built.
     */
    private static Runnable pendingOverlay;
    private static Theme theme = Theme.LIGHT;
    private static String styleSheet;
    private static PauseTransition transition;
    private static SplashScreen splashScreen;
    private static Image icon;
    private static final List<DataFormat> dragFormats = new ArrayList<>(); // JavaFX holds DataFormats only weakly
    /**
     * A one-element array, so callers that get it from getLastFileLocation can change the
     * remembered path in place.
     */
    private static final String[] lastFileLocation = {""};
    /**
     * Filled from the "previousGUIOpen" database variable by the first loadRuntime. It keeps that
     * earlier value after showMainWindow stores the new open time.
     */
    private static long previousGUIOpen;

    // The runtime: what the database holds, loaded into memory.
    private static volatile Config config;
    /**
     * Volatile because background threads read these fields while a database transition replaces
     * them on another thread.
     */
    private static volatile Logger mainLogger;
    private static volatile Database database;
    private static volatile SourceManager sourceManager;
    private static volatile EpgManager epgManager;
    private static volatile LayoutManager layoutManager;
    private static volatile BossAuthorization bossAuthorization = new BossAuthorization(null);
    /**
     * Incremented by each loadRuntime. Work started against generation n compares this value with
     * n to tell whether its runtime has since been replaced.
     */
    private static final AtomicLong runtimeGeneration = new AtomicLong();
    /**
     * A per-thread override that getDatabase returns in place of the shared database;
     * withExecutionDatabase sets it and puts it back.
     */
    private static final ThreadLocal<Database> executionDatabase = new ThreadLocal<>();
    /**
     * Set by openDatabaseBackedM3uOutputRuntime and cleared by the scope's close; it is read
     * through isM3uOutputRuntimeLoadingMessagesSuppressed.
     */
    private static final ThreadLocal<Boolean> runtimeLoadingMessagesSuppressed = new ThreadLocal<>();
    /**
     * Readers (withStableDatabase) share the read lock; runDatabaseTransition takes the write lock
     * and waits until every reader has finished.
     */
    private static final ReentrantReadWriteLock transitionLock = new ReentrantReadWriteLock();
    /**
     * True from the start of the outermost transition to its end, including nested ones;
     * checkNoGuiState and tryStartNoGui use it to postpone or refuse syncs.
     */
    private static volatile boolean transitionInProgress;
    /**
     * True only while restoreDatabaseArchiveForReservedOperation runs its work; it makes the
     * public restore refuse to start a second one.
     */
    private static volatile boolean restoreInProgress;
    private static Path corruptDatabaseAside; // the corrupt database set aside at start, and the fresh one opened instead
    private static Database corruptStartDatabase;
    /**
     * Set when a reload or restore leaves no open database; a successful loadRuntime clears it.
     */
    private static volatile boolean restoreRecoveryRequired;
    /**
     * Opened lazily by withProgrammesDatabase and set to null when closed for file work; both
     * happen under the IPTVBoss.class monitor.
     */
    private static ProgrammesDatabase programmesDatabase;

    // Workers and panes.
    private static M3UWriter m3uWriter;
    private static XCParser xcParser;
    private static EpgParser epgParser;
    private static EpgWriter epgWriter;
    private static MatcherService matcherService;
    private static RegexAiService regexAiService;
    private static GeminiService geminiService;
    private static DBBackupManager databaseBackuper;
    private static JavaXMailUtil javaXMailUtil;
    private static VLCJUtilFX vlcOpen;
    private static SchedulingUtil schedulingUtil;
    private static final ErrorHandler errorHandler = new ErrorHandler();
    private static final IPTVBossEventHandler eventHandler = new IPTVBossEventHandler();
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();
    /**
     * Replaced and cleared only by the synchronized startXC and stopXC.
     */
    private static volatile XCServer xcServer;
    /**
     * Set before the server is stopped, so tryStartNoGui refuses new syncs while stop is running;
     * startXC clears it again.
     */
    private static volatile boolean xcShuttingDown;
    private static BossMenuBar bossMenuBar;
    private static SourcesGUI sourcesGUI;
    private static LayoutsGUI layoutsGUI;
    private static LayoutEditorGUI layoutEditorGUI;
    private static EpgViewerGUI epgViewerGUI;
    private static LogViewerGUI logViewer;

    // Sports data, EPG viewer cache.
    private static volatile boolean sportsDataLoaded;
    /**
     * Only the latest deferred reason is kept; setSportsDataLoaded schedules it once and then
     * clears it.
     */
    private static volatile String deferredPrewarmReason;
    private static volatile boolean viewerEpgCacheEnabled;
    /**
     * Cached viewer EPG databases keyed by database name, with a count of current users in
     * viewerEpgReferences; both maps are changed under the viewerEpgDatabases monitor.
     */
    private static final Map<String, EPGDatabase> viewerEpgDatabases = new ConcurrentHashMap<>();
    private static final Map<String, Integer> viewerEpgReferences = new ConcurrentHashMap<>();

    // No-GUI run state.
    private static final BooleanProperty noGuiRunning = new SimpleBooleanProperty(false);
    private static final ObjectProperty<NoGuiStatus> noGuiStatus =
            new SimpleObjectProperty<>(new NoGuiStatus("IDLE", "NoGUI idle", ""));
    /**
     * A volatile copy of noGuiRunning that any thread can read without going to the FX thread.
     */
    private static volatile boolean noGuiRunningFlag;
    /**
     * True while a sync runs inside this XC server process; it makes checkNoGuiState apply even
     * when the GUI flag is set.
     */
    private static volatile boolean internalSyncActive;
    /**
     * Set by checkNoGuiState when a transition starts during a run. It stays set until runSync
     * clears it at the start of the next run.
     */
    private static volatile boolean postponingNoGuiRun;
    private static volatile String currentSyncRunId;
    private static volatile Long currentSyncRunStartedAt;
    /**
     * Created for each run in runSync; closeFailedNoGui uses it to remove the marker after a fatal
     * failure.
     */
    private static NoGuiMarkerManager noGuiMarkerManager;

    static {
        // Keeps the volatile flag in step when code sets the property directly rather than through
        // setNoGuiRunning.
        noGuiRunning.addListener((observable, was, running) -> noGuiRunningFlag = running);
    }

    // Cloud backup state.
    private static volatile CloudProviderUtil cloudProviderUtil;
    private static volatile XCCloudSyncCoordinator xcCloudSyncCoordinator;
    /**
     * The token of the remote sync lock that runSync wrote. evaluateCloudBackupDecision does not
     * count a lock with this token as held by another sync.
     */
    private static volatile String ownedCloudSyncLockToken;
    /**
     * Set by the first markGuiBackupDirty after load; shutdownGui reads it to decide whether an
     * XC-synced backup is needed.
     */
    private static volatile boolean guiBackupDirty;
    /**
     * A per-thread depth counter, so nested suppressGuiBackupDirtyMarking calls keep marking off
     * until the outermost one ends.
     */
    private static final ThreadLocal<Integer> guiBackupDirtySuppression = ThreadLocal.withInitial(() -> 0);
    /**
     * Non-null exactly while the read-only overlay is shown over the window.
     */
    private static StackPane xcCloudOverlay;
    private static Label xcCloudOverlayMessage;

    public static void main(String[] args) {
        IPTVBossLauncher.main(args);
    }

    /** Puts a corrupt database set aside at start back when the program ends before a restore replaced it. */
    @Override
    public void stop() throws Exception {
        // database still being corruptStartDatabase means no restore swapped in another runtime.
        // The fresh database is closed first, then the set-aside corrupt file is moved back over
        // its path, replacing the fresh one.
        if (corruptDatabaseAside != null && database == corruptStartDatabase) {
            database.closeForApplicationExit();
            Files.move(corruptDatabaseAside, Path.of(getDbPath()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void start(Stage initStage) {
        // The order matters: the main folder and its subfolders must exist before the logger and
        // the database are opened.
        usingGUI = true;
        getMainFolder();
        mainLogger = LoggerManager.getInstance().getLogger("IPTVBoss");
        splashScreen = new SplashScreen();
        for (String format : List.of("Categories", "CategoryImports", "ChannelImports", "EpgComponents", "Epgs",
                "LayoutChannelImports", "LayoutChannels", "LayoutGroupImports", "LayoutGroups", "LayoutImports",
                "ListView", "Projects", "SourceImports")) {
            dragFormats.add(new DataFormat(format)); // the drag-and-drop formats that the list cells look up
        }
        // Loading runs on a background thread so that the splash screen stays responsive while the
        // database opens.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                displayingLoadingMessage("Opening database...");
                loadRuntime("startup");
                loadLanguage(config.getLanguage(), false);
                setStyleSheet(Theme.valueOf(config.getTheme()));
                displayingLoadingMessage("Checking IPTVBoss Pro licence...");
                // Sports data is loaded only for Pro members; free-tier output needs none (see
                // isAedSportsDataReady).
                if (isIPTVBossProMember()) epgManager.loadBossSportsData(false);
                reloadCloudProvider();
                // Non-interactive, so a cloud sync failure here is only logged and shows no dialog
                // during startup.
                checkSyncStatus(false, false);
                return null;
            }
        };
        task.setOnFailed(event -> {
            Throwable cause = task.getException();
            // Walks the cause chain for H2's FILE_CORRUPTED_1 SQLException. When no cause matches,
            // the loop ends with null and the generic failure path below runs.
            while (cause != null && !(cause instanceof SQLException e && e.getErrorCode() == ErrorCode.FILE_CORRUPTED_1)) {
                cause = cause.getCause();
            }
            if (cause != null) { // a corrupt database: offer to restore a backup, and open the window on the restored one
                setStyleSheet(Theme.LIGHT);
                try { // set the corrupt file aside: the restore dialogs work on a fresh database, as in a new main folder
                    // Only when the failed load left no open database. When this handler runs
                    // again after a failed restore, the placeholder is already open, so the file
                    // is not moved a second time.
                    if (!isDatabaseLoaded()) {
                        // Files.move returns the new path, which has the form
                        // IPTVBoss.mv.db.corrupt-<millis>; stop() moves it back when no restore
                        // replaces the placeholder.
                        corruptDatabaseAside = Files.move(Path.of(getDbPath()), Path.of(getDbPath() + ".corrupt-" + System.currentTimeMillis()));
                        loadRuntime("corrupt database start");
                        corruptStartDatabase = database;
                    }
                } catch (Exception e) {
                    mainLogger.write(e, LogLevel.INFO);
                }
                // A one-element array because the lambda cannot reassign a captured local. The
                // first operation reported is taken as the restore, and any other operation is
                // ignored.
                long[] restoreId = {0};
                progressWaitHandler.setLifecycleListener(operation -> { // the restore runs without a window: keep going until it ends
                    if (restoreId[0] == 0) restoreId[0] = operation.id();
                    if (operation.id() != restoreId[0]) return;
                    // While the restore is active and no main window exists, implicit exit is
                    // turned off so that closing its last dialog does not end the FX platform.
                    if (operation.state() == ProgressWaitHandler.LifecycleState.ACTIVE) {
                        Platform.setImplicitExit(false);
                        return;
                    }
                    // Removing the listener here makes it track exactly one operation.
                    progressWaitHandler.setLifecycleListener(null);
                    Platform.runLater(() -> {
                        // If the database is still the placeholder or closed, nothing was restored
                        // and the same failure handler runs again to offer the restore once more;
                        // otherwise the window opens on the restored runtime.
                        if (!isDatabaseLoaded() || database == corruptStartDatabase) {
                            task.getOnFailed().handle(event); // not restored: offer it again
                        } else {
                            loadLanguage(config.getLanguage(), false);
                            setStyleSheet(Theme.valueOf(config.getTheme()));
                            showMainWindow();
                        }
                        Platform.setImplicitExit(true);
                    });
                });
                new CorruptedDatabase(true);
                // Returning here skips the generic failure alert and exit below.
                return;
            }
            // Any other startup failure shows the exception text and ends the process with status
            // 1.
            Alert alert = new Alert(Alert.AlertType.ERROR, String.valueOf(task.getException()));
            alert.setHeaderText("IPTVBoss could not start");
            alert.showAndWait();
            Platform.exit();
            System.exit(1);
        });
        // showMainWindow is handed to the splash screen together with the task.
        splashScreen.showSplash(initStage, task, IPTVBoss::showMainWindow);
        // A daemon thread, so the loader does not keep the JVM alive once the platform exits.
        Thread loader = new Thread(task, "iptvboss-startup");
        loader.setDaemon(true);
        loader.start();
    }

    /** Marks this process as one without a window (sync run or XC server) and opens its log. */
    static void initializeHeadless(boolean server) {
        // loaded is set at once so displayingLoadingMessage never reaches a splash screen. The log
        // is "NoGUI" for sync processes and "IPTVBoss" for the server.
        usingGUI = false;
        serverInstance = server;
        loaded = true;
        mainLogger = LoggerManager.getInstance().getLogger(server ? "IPTVBoss" : "NoGUI");
    }

    private static void showMainWindow() {
        stage = new Stage();
        stage.setTitle("IPTVBoss " + VERSION);
        if (getIcon() != null) stage.getIcons().add(getIcon());
        layout = new StackPane();
        createPanes();
        BorderPane window = new BorderPane(layout);
        window.setTop(bossMenuBar.getMenuBar());
        rootPane = new StackPane(window);
        // A stored size of 0 or less falls back to 1280 by 800.
        Scene scene = new Scene(rootPane, config.getSceneWidth() > 0 ? config.getSceneWidth() : 1280,
                config.getSceneHeight() > 0 ? config.getSceneHeight() : 800);
        stage.setMaximized(config.isMaximized());
        scene.getStylesheets().setAll(getStyleSheet());
        // Any input event restarts the idle timer, so auto-shutdown counts idle time from the last
        // input.
        scene.addEventFilter(InputEvent.ANY, event -> getTransition().playFromStart());
        stage.setScene(scene);
        // The request is consumed so that shutdownGui decides; it can refuse and leave the window
        // open.
        stage.setOnCloseRequest(event -> {
            event.consume();
            shutdownGui();
        });
        // The lock file marks that a GUI holds this main folder; guiLockExists reports it and
        // shutdown deletes it.
        writeGuiLockFile();
        // Stores the current open time in the database, while the previousGUIOpen field keeps the
        // value loaded earlier, so getPreviousGUIOpen still answers the prior open.
        if (database.getVariable("previousGUIOpen") == null) database.addNewVariable("previousGUIOpen", System.currentTimeMillis() + "");
        else database.updateVariable("previousGUIOpen", System.currentTimeMillis() + "");
        stage.show();
        guiReady = true;
        loaded = true;
        showFirstPane();
        getTransition().playFromStart();
        // Shows an overlay requested during startup, for example by checkSyncStatus finding the XC
        // lease taken.
        if (pendingOverlay != null) pendingOverlay.run();
        watchNoGuiMarker();
    }

    /** Shows a sync run that this window did not start (a scheduled or shell one) from its marker; clears a stale marker. */
    private static void watchNoGuiMarker() {
        // The db folder is passed as the marker location, the same folder that runSync's marker
        // manager uses.
        NoGuiMarkerManager markers = new NoGuiMarkerManager(dbFolderFile("").toPath(), message -> mainLogger.write(message, LogLevel.INFO));
        Thread watcher = new Thread(() -> {
            boolean shownFromMarker = false;
            // Polls every 3 seconds until the thread is interrupted.
            while (true) {
                NoGuiMarkerManager.State state = markers.inspectAndRecover().state();
                // An ACTIVE marker while the flag is false means a sync was started elsewhere,
                // such as a scheduled or shell run, so the window shows it as running.
                if (state == NoGuiMarkerManager.State.ACTIVE && !noGuiRunningFlag) {
                    shownFromMarker = true;
                    setNoGuiRunning(true);
                } else if (state == NoGuiMarkerManager.State.ABSENT && shownFromMarker) {
                    shownFromMarker = false;
                    setNoGuiRunning(false);
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "iptvboss-nogui-marker");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Runs at first show and again after a reload; each pane is built from the managers current at
     * that moment.
     */
    private static void createPanes() {
        sourcesGUI = new SourcesGUI(sourceManager, epgManager, stage);
        layoutsGUI = new LayoutsGUI(stage);
        layoutEditorGUI = new LayoutEditorGUI();
        epgViewerGUI = new EpgViewerGUI(stage);
        logViewer = new LogViewerGUI(stage);
        bossMenuBar = new BossMenuBar();
    }

    /**
     * The config setting decides whether the window opens on the layout editor or on the source
     * manager.
     */
    private static void showFirstPane() {
        bossMenuBar.updateBossMenu();
        bossMenuBar.updateSettings();
        bossMenuBar.updateStrings();
        if (config.isOpenToEditor()) bossMenuBar.getLayoutEditorPane(null);
        else bossMenuBar.getSourceManagerPane();
    }

    private static void shutdownGui() {
        // While operations that block shutdown run, the window stays open and the user is told
        // which ones are running.
        if (progressWaitHandler.hasShutdownBlockingOperations()) {
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    "Wait for these operations to finish: " + progressWaitHandler.describeShutdownBlockingOperations());
            initDialogOwner(alert);
            alert.showAndWait();
            return;
        }
        // The size is saved before the stage is hidden, while its scene still reports the real
        // width and height.
        if (config.isSaveSizeOnExit()) {
            config.setMaximized(stage.isMaximized());
            config.setSceneWidth(stage.getScene().getWidth());
            config.setSceneHeight(stage.getScene().getHeight());
        }
        // The window hides at once, and the slow work (server stop, backup, database close) runs
        // on a separate thread.
        stage.hide();
        Thread closer = new Thread(() -> {
            stopXC();
            boolean xcSync = config.isXcDatabaseSyncProvider() && config.isXcCloudSyncEnabled();
            try {
                // && binds tighter than ||. Without XC database sync, a backup always runs. With
                // it, a backup runs only when local changes are marked dirty and the lease is
                // taken back for shutdown.
                if (!xcSync || guiBackupDirty && getXcCloudSyncCoordinator().reacquireLeaseForShutdown().success()) {
                    Utils.backupDatabaseAndGetResult(true);
                }
                // With XC sync the lease is released even when no backup was needed; a
                // RuntimeException from either step is logged and shutdown continues.
                if (xcSync) getXcCloudSyncCoordinator().releaseLease();
            } catch (RuntimeException e) {
                mainLogger.write(e, LogLevel.INFO);
            }
            // The order matters: release the cloud lock and lock file, then close the database and
            // the logs last, because the earlier steps may still log.
            releaseOwnedCloudSyncLock();
            deleteDbFolderFile("lockfile.json");
            if (database != null) database.closeForApplicationExit();
            LoggerManager.getInstance().closeAll();
            Platform.exit();
            System.exit(0);
        }, "iptvboss-shutdown");
        closer.start();
    }

    // ---- Main folder and files -------------------------------------------------------------------------------

    public static String getMainFolder() {
        // Resolved once: the iptvboss.home property when set and not blank, otherwise an IPTVBoss
        // folder in the user's home. The result always ends with a separator.
        if (mainFolder == null) {
            String home = System.getProperty("iptvboss.home");
            File folder = home == null || home.isBlank()
                    ? new File(System.getProperty("user.home"), "IPTVBoss") : new File(home);
            String path = folder.getAbsolutePath() + File.separator;
            // The empty name creates the main folder itself. email_templates is not in this list;
            // copyDefaultEmailTemplates creates it when needed.
            for (String child : List.of("", "temp", "cache", "logs", "db", "langs", "xcfiles")) {
                Utils.makeDirectories(new File(path + child));
            }
            mainFolder = path;
        }
        return mainFolder;
    }

    public static String getTempDirectory() { return getMainFolder() + "temp" + File.separator; }

    public static String getCacheDirectory() { return getMainFolder() + "cache" + File.separator; }

    public static String getXcFilesPath() { return getMainFolder() + "xcfiles" + File.separator; }

    public static String getEmailTemplateDirectory() { return getMainFolder() + "email_templates" + File.separator; }

    /**
     * The full H2 file name; dbBasePath strips ".mv.db" from it to get the base path that H2
     * opens.
     */
    public static String getDbPath() { return getMainFolder() + "db" + File.separator + "IPTVBoss.mv.db"; }

    public static String[] getLastFileLocation() { return lastFileLocation; }

    public static String getVersion() { return VERSION; }

    /**
     * An empty name gives the db folder itself, which the marker managers use as their directory.
     */
    private static File dbFolderFile(String name) { return new File(getMainFolder() + "db" + File.separator + name); }

    private static void deleteDbFolderFile(String name) {
        File file = dbFolderFile(name);
        if (file.exists()) Utils.deleteFile(file);
    }

    /**
     * Records this process id and start time; a failed write is only logged and the window still
     * opens.
     */
    private static void writeGuiLockFile() {
        try {
            Files.writeString(dbFolderFile("lockfile.json").toPath(), "{\"pid\":" + ProcessHandle.current().pid()
                    + ",\"started\":" + System.currentTimeMillis() + "}");
        } catch (Exception e) {
            mainLogger.write(e, LogLevel.INFO);
        }
    }

    public static boolean guiLockExists() { return dbFolderFile("lockfile.json").exists(); }

    public static boolean noGUIFileExists() { return dbFolderFile("noGuiFile.json").exists(); }

    /**
     * createKillFile writes this file; checkNoGuiState stops a running sync when it exists, and
     * the run's cleanup deletes it.
     */
    public static boolean killFileExists() { return dbFolderFile("killFile.json").exists(); }

    public static boolean userManagementLockExists() { return new SharedWriteLockManager().localUserManagementLockExists(); }

    public static void createKillFile() {
        try {
            Files.writeString(dbFolderFile("killFile.json").toPath(), "{\"requested\":" + System.currentTimeMillis() + "}");
        } catch (Exception e) {
            mainLogger.write(e, LogLevel.INFO);
        }
    }

    /**
     * Drops this process's cloud lock and lock file; a GUI process writes a fresh lock file with
     * its own pid.
     */
    public static void resetLockFile() {
        releaseOwnedCloudSyncLock();
        deleteDbFolderFile("lockfile.json");
        if (usingGUI) writeGuiLockFile();
    }

    /**
     * Existing templates are never overwritten; a template missing from the resources is skipped
     * silently.
     */
    public static void copyDefaultEmailTemplates() {
        File directory = new File(getEmailTemplateDirectory());
        Utils.makeDirectories(directory);
        for (String name : List.of("expired_notice.txt", "expiry_notice.txt")) {
            File target = new File(directory, name);
            if (target.exists()) continue;
            // The names are resolved relative to the package of IPTVBoss, because
            // getResourceAsStream gets a name without a leading slash.
            try (InputStream in = IPTVBoss.class.getResourceAsStream(name)) {
                if (in != null) Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
    }

    // ---- Language, theme and windows -------------------------------------------------------------------------

    public static void loadLanguage(String language, boolean save) {
        // A null or blank language means "english". The YAML file in the langs folder replaces the
        // built-in defaults, and a read failure is logged and leaves the defaults in place.
        String name = language == null || language.isBlank() ? "english" : language;
        File file = new File(getMainFolder() + "langs" + File.separator + name + ".yaml");
        LanguageHandler handler = TextFormatter.loadDefaults();
        if (file.exists()) {
            try {
                handler = new ObjectMapper(new YAMLFactory()).readValue(file, LanguageHandler.class);
            } catch (Exception e) {
                mainLogger.write(e, LogLevel.INFO);
            }
        }
        handler.copyDefaults(name);
        TextFormatter.setLanguageHandler(handler);
        // The language is saved only when asked and only once a config is loaded.
        if (save && config != null) config.setLanguage(name);
    }

    public static Theme getTheme() { return theme; }

    public static String getStyleSheet() { return styleSheet; }

    public static void setStyleSheet(Theme newTheme) {
        // A null theme falls back to LIGHT. The stylesheet is the lower-case theme name plus
        // ".css" next to this class (LIGHT gives "light.css"), and a missing file throws with that
        // name in the message.
        theme = newTheme == null ? Theme.LIGHT : newTheme;
        styleSheet = Objects.requireNonNull(IPTVBoss.class.getResource(theme.name().toLowerCase() + ".css"),
                "missing stylesheet " + theme.name().toLowerCase() + ".css").toExternalForm();
    }

    /**
     * Unlike setStyleSheet, this also saves the choice and applies it to the open scene and the
     * menu bar.
     */
    public static void updateTheme(Theme newTheme) {
        setStyleSheet(newTheme);
        config.setTheme(theme.name());
        if (stage != null && stage.getScene() != null) stage.getScene().getStylesheets().setAll(styleSheet);
        if (bossMenuBar != null) bossMenuBar.updateTheme();
    }

    /**
     * Loaded on first use. It stays null if the resource is missing, which is why every caller
     * checks for null.
     */
    public static Image getIcon() {
        if (icon == null) {
            InputStream in = IPTVBoss.class.getResourceAsStream("template.png");
            if (in != null) icon = new Image(in);
        }
        return icon;
    }

    public static Stage getStage() { return stage; }

    public static StackPane getLayout() { return layout; }

    /**
     * Dialogs are owned by the menu bar's current owner window when there is one, otherwise by the
     * main stage.
     */
    public static Window getDialogOwner() { return bossMenuBar != null ? bossMenuBar.getDialogOwner() : stage; }

    public static void initDialogOwner(Dialog<?> dialog) { initDialogOwner(dialog, getDialogOwner()); }

    public static void initDialogOwner(Dialog<?> dialog, Window owner) {
        // initOwner may be called only once and only before showing, so the guards skip dialogs
        // that already have an owner or are visible.
        if (owner != null && dialog.getOwner() == null && !dialog.isShowing()) dialog.initOwner(owner);
        // The dialog's window may not exist yet, and then no icon is added.
        Window window = dialog.getDialogPane().getScene() == null ? null : dialog.getDialogPane().getScene().getWindow();
        if (window instanceof Stage dialogStage && getIcon() != null) dialogStage.getIcons().add(getIcon());
    }

    public static void initStageOwner(Stage child) { initStageOwner(child, getDialogOwner()); }

    public static void initStageOwner(Stage child, Window owner) {
        // Same guards as for dialogs; the icon is added on every call.
        if (owner != null && child.getOwner() == null && !child.isShowing()) child.initOwner(owner);
        if (getIcon() != null) child.getIcons().add(getIcon());
    }

    public static void initFloatingWindowOwner(Stage floating, Stage owner) {
        initStageOwner(floating, owner);
        // Keeps the floating window owned but not above every other application.
        floating.setAlwaysOnTop(false);
    }

    public static PauseTransition getTransition() {
        if (transition == null) {
            // The idle duration is read once, when the timer is created, with 15 minutes when no
            // config is loaded yet; a later change of the shutdown time does not affect this
            // timer.
            transition = new PauseTransition(Duration.minutes(config == null ? 15 : config.getShutdownTime()));
            transition.setOnFinished(event -> {
                // When it fires, the window closes only if auto-shutdown is on, no progress wait
                // is running and this is the GUI. Otherwise the timer restarts, so it keeps
                // checking.
                if (config != null && config.isAutoShutdown() && !progressWaitHandler.inProgress() && usingGUI) {
                    mainLogger.write("Closing IPTVBoss after " + config.getShutdownTime() + " idle minutes", LogLevel.INFO);
                    shutdownGui();
                } else {
                    transition.playFromStart();
                }
            });
        }
        return transition;
    }

    public static void displayingLoadingMessage(String message) {
        // The splash text changes only before loading is complete; every message is logged.
        if (splashScreen != null && !loaded) splashScreen.setText(message);
        if (mainLogger != null) mainLogger.write(message, LogLevel.INFO);
    }

    public static void sendMessageToProgressWait(String message) {
        // Does nothing when no progress wait is open.
        ProgressWait current = progressWaitHandler.getCurrentProgressWait();
        if (current != null) current.setMessage(message);
    }

    public static boolean isUsingGUI() { return usingGUI; }

    public static boolean isGuiReady() { return guiReady; }

    public static boolean loaded() { return loaded; }

    public static boolean isServerInstance() { return serverInstance; }

    public static long getPreviousGUIOpen() { return previousGUIOpen; }

    // ---- Singletons ------------------------------------------------------------------------------------------

    public static Config getConfig() { return config; }

    public static Logger getMainLogger() { return mainLogger; }

    /**
     * A thread running inside withExecutionDatabase gets its override; every other thread gets the
     * shared database.
     */
    public static Database getDatabase() {
        Database override = executionDatabase.get();
        return override != null ? override : database;
    }

    public static SourceManager getSourceManager() { return sourceManager; }

    public static EpgManager getEpgManger() { return epgManager; }

    public static LayoutManager getLayoutManager() { return layoutManager; }

    /**
     * Each worker below is created on first request under the class monitor, so concurrent callers
     * share one instance.
     */
    public static synchronized M3UWriter getM3UWriter() {
        if (m3uWriter == null) m3uWriter = new M3UWriter();
        return m3uWriter;
    }

    public static synchronized XCParser getXCParser() {
        if (xcParser == null) xcParser = new XCParser();
        return xcParser;
    }

    public static synchronized EpgParser getEpgParser() {
        if (epgParser == null) epgParser = new EpgParser();
        return epgParser;
    }

    public static synchronized EpgWriter getEpgWriter() {
        if (epgWriter == null) epgWriter = new EpgWriter();
        return epgWriter;
    }

    public static synchronized MatcherService getMatcherService() {
        if (matcherService == null) matcherService = new MatcherService();
        return matcherService;
    }

    public static synchronized RegexAiService getRegexAiService() {
        if (regexAiService == null) regexAiService = new RegexAiService();
        return regexAiService;
    }

    public static synchronized GeminiService getGeminiService() {
        if (geminiService == null) geminiService = new GeminiService();
        return geminiService;
    }

    public static synchronized DBBackupManager getDatabaseBackuper() {
        if (databaseBackuper == null) databaseBackuper = new DBBackupManager();
        return databaseBackuper;
    }

    public static synchronized VLCJUtilFX getVlcOpen() {
        try {
            if (vlcOpen == null) vlcOpen = new VLCJUtilFX();
        } catch (LinkageError e) { // libvlc missing: VLCJUtilFX only catches Exception
            // Only the first line of the error text is shown. vlcOpen stays null, null is
            // returned, and the next call tries to load VLC again.
            errorHandler.handleError("VLC Error", "VLC could not be loaded. Ensure you have VLC 64bit installed (has to be 64 bit).", String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
        }
        return vlcOpen;
    }

    public static synchronized SchedulingUtil getSchedulingUtil() {
        if (schedulingUtil == null) {
            // An os.name containing "win" gives the Windows scheduler, one containing "mac" the
            // macOS one, and anything else the Linux one.
            String os = System.getProperty("os.name", "").toLowerCase();
            schedulingUtil = os.contains("win") ? new WindowsSchedulerUtil()
                    : os.contains("mac") ? new MacSchedulerUtil() : new LinuxSchedulerUtil();
        }
        return schedulingUtil;
    }

    public static JavaXMailUtil getJavaXMailUtil() { return javaXMailUtil; }

    public static void setJavaMailXUtil(JavaXMailUtil util) { javaXMailUtil = util; }

    public static ErrorHandler getErrorHandler() { return errorHandler; }

    public static IPTVBossEventHandler getEventHandler() { return eventHandler; }

    public static ProgressWaitHandler getProgressWaitHandler() { return progressWaitHandler; }

    public static BossMenuBar getBossMenuBar() { return bossMenuBar; }

    public static SourcesGUI getSourceGUIPane() { return sourcesGUI; }

    public static LayoutsGUI getLayoutsGUIPane() { return layoutsGUI; }

    public static LayoutEditorGUI getLayoutsEditorPane() { return layoutEditorGUI; }

    public static EpgViewerGUI getEpgViewerPane() { return epgViewerGUI; }

    public static LogViewerGUI getLogViewer() { return logViewer; }

    public static Set<String> getVsSports() { return VS_SPORTS; }

    // ---- Licence ---------------------------------------------------------------------------------------------

    public static BossAuthorization getBossAuthorization() { return bossAuthorization; }

    /** Validates the stored licence with the licence server; without a valid answer the free tier applies. */
    public static boolean isIPTVBossProMember() {
        // Asks the licence server on every call, and only when both the licence key and the
        // validation token are set; otherwise the response stays null.
        ValidationResponse response = null;
        if (config != null && !config.getToken().isBlank() && config.getValidationToken() != null
                && !config.getValidationToken().isBlank()) {
            response = new BossAuthAPI().validate(config.getValidationToken(), config.getToken());
        }
        // The shared authorization is replaced on every call, so isAedSportsDataReady and
        // shouldOutputUniversalEpg follow the latest answer.
        bossAuthorization = new BossAuthorization(response);
        // The menu bar is unlocked on the FX thread, because this method runs on background
        // threads such as the startup loader.
        if (bossAuthorization.isProMember() && bossMenuBar != null) Platform.runLater(bossMenuBar::unlockPro);
        return bossAuthorization.isProMember();
    }

    /** Activates the entered licence key for this database with the licence server. */
    public static void activateIPTVBossPro() {
        if (config == null || config.getToken().isBlank()) return;
        // Activation binds the key to this database's identifier, which getDatabaseId creates when
        // it is missing.
        ValidationResponse response = new BossAuthAPI().activate(config.getToken(), getDatabaseId());
        if (response != null && response.token() != null && !response.token().isBlank()) {
            config.setValidationToken(response.token());
        } else {
            mainLogger.write("IPTVBoss Pro activation failed: the licence server did not confirm the key", LogLevel.INFO);
        }
    }

    // ---- Database and runtime --------------------------------------------------------------------------------

    private static String dbBasePath() {
        String path = getDbPath();
        // Example: ".../db/IPTVBoss.mv.db" becomes ".../db/IPTVBoss".
        return path.substring(0, path.length() - ".mv.db".length());
    }

    /** Opens the database (creating its schema on first start) and loads config, sources, EPGs and layouts. */
    static void loadRuntime(String reason) throws Exception {
        // The database is opened and its settings loaded before the shared fields are replaced, so
        // a failure here leaves database and config unchanged.
        Database opened = Database.openWithRecovery(dbBasePath(), reason, true);
        createSchema(opened);
        Config loadedConfig = new Config(opened);
        loadedConfig.loadSettings();
        database = opened;
        config = loadedConfig;
        LoggerManager.setLogLevel(loadedConfig.getLogLevel());
        String previousOpen = opened.getVariable("previousGUIOpen");
        // Only the first load in a process sets this, so a later reload does not overwrite the
        // earlier open time.
        if (previousGUIOpen == 0L && previousOpen != null) previousGUIOpen = Long.parseLong(previousOpen);
        // From here on, work holding the old generation sees isCurrentRuntimeGeneration return
        // false.
        runtimeGeneration.incrementAndGet();
        sportsDataLoaded = false;
        // Empty managers replace the old ones before the database load calls below run.
        sourceManager = new SourceManager();
        epgManager = new EpgManager();
        layoutManager = new LayoutManager();
        opened.loadSources(false, false);
        opened.loadEpgSourcesStrict();
        // The dummy EPG source is added unless the config disables it.
        if (!loadedConfig.isDisableDummyEpg()) epgManager.addDummySource();
        opened.loadLayouts();
        opened.loadNewTags();
        // A mail utility is built only when an email address is set.
        if (!loadedConfig.getEmailAddress().isBlank()) {
            javaXMailUtil = new JavaXMailUtil(loadedConfig.getEmailAddress(), loadedConfig.getEmailPassword(),
                    loadedConfig.getEmailDisplayName(), loadedConfig.getEmailHost(), loadedConfig.getEmailPort());
        }
        // A complete load clears any recovery flag left by an earlier failed reload or restore.
        restoreRecoveryRequired = false;
    }

    /**
     * Runs on every open, not only the first; the table-creating steps come before the schema
     * updates and the output id preparation.
     */
    private static void createSchema(Database db) {
        db.createSettingsTable();
        db.createGUIInfoTable();
        db.createDatabaseIdentifier();
        db.createPrefixTable();
        db.createUserTable();
        db.createSourcesTable();
        db.createEpgSourcesTable();
        db.createBossEpgSourcesTable();
        db.createCustomEpgSourcesTable();
        db.createEpgChannelsTable();
        db.createLayoutsTable();
        db.createNewTagsTable();
        db.createNewTagsExportTable();
        db.createSyncSchedulesTable();
        db.createSyncRunHistoryTable();
        db.createBossSportsTables();
        db.createBossSportsIndexes();
        db.updateChannelsTablesSchema();
        db.updateLayoutGroupTablesSchema();
        db.prepareAedOutputIds();
    }

    public static boolean isDatabaseLoaded() { return database != null && database.isOpen(); }

    public static String getDatabaseId() {
        // When no identifier is stored yet, one is created and read back.
        String id = database.loadIdentifier();
        if (id == null || id.isBlank()) {
            database.createDatabaseIdentifier();
            id = database.loadIdentifier();
        }
        return id;
    }

    public static long getRuntimeGeneration() { return runtimeGeneration.get(); }

    public static boolean isCurrentRuntimeGeneration(long generation) { return generation == runtimeGeneration.get(); }

    public static boolean isCurrentRuntimeContext(Database db, EpgManager manager, long generation) {
        // All four must hold: the same database and EPG manager objects, the same generation and
        // no transition running. During a transition even the current objects count as stale.
        return db == database && manager == epgManager && isCurrentRuntimeGeneration(generation) && !transitionInProgress;
    }

    /** Runs work against the given database on this thread (getDatabase() answers it meanwhile). */
    public static <T> T withExecutionDatabase(Database db, Supplier<T> work) {
        // The previous override is put back afterwards, so nested calls work: inside B nested in
        // A, getDatabase returns B, and after B it returns A again.
        Database previous = executionDatabase.get();
        executionDatabase.set(db);
        try {
            return work.get();
        } finally {
            if (previous == null) executionDatabase.remove(); else executionDatabase.set(previous);
        }
    }

    /** Runs work while no database transition (restore, reload) may start. */
    public static <T> T withStableDatabase(Supplier<T> work) {
        // Many readers can hold the read lock together. A thread holding it must not call
        // runDatabaseTransition, because a ReentrantReadWriteLock does not let a reader take the
        // write lock, and the call would block forever.
        transitionLock.readLock().lock();
        try {
            return work.get();
        } finally {
            transitionLock.readLock().unlock();
        }
    }

    /** Runs a database transition (restore, reload) exclusively; readers of the runtime see it in progress. */
    public static void runDatabaseTransition(String reason, Runnable transitionWork) {
        // The write lock is reentrant, so a transition can nest another on the same thread, as a
        // restore nests a reload.
        transitionLock.writeLock().lock();
        // Only the outermost transition clears the flag. Example: a restore sets it and gets outer
        // true; the nested reload sees it already set, gets outer false and leaves it set when it
        // ends.
        boolean outer = !transitionInProgress;
        transitionInProgress = true;
        try {
            mainLogger.write("Database transition started: " + reason, LogLevel.INFO);
            transitionWork.run();
        } finally {
            if (outer) transitionInProgress = false;
            transitionLock.writeLock().unlock();
            mainLogger.write("Database transition finished: " + reason, LogLevel.INFO);
        }
    }

    public static boolean isDatabaseTransitionInProgress() { return transitionInProgress; }

    public static boolean isDatabaseRestoreInProgress() { return restoreInProgress; }

    public static boolean isDatabaseRestoreRecoveryRequired() { return restoreRecoveryRequired; }

    /** Closes the runtime and loads it again from the database files; the GUI panes are rebuilt when asked. */
    public static void reloadSettingsAndDatabase(boolean refreshGui) {
        XCServer server = xcServer;
        // While the reload runs, the XC server is marked as updating, and the finally below clears
        // the mark even when the reload fails.
        if (server != null) server.setUpdateInProgress(true);
        try {
        runDatabaseTransition("reload settings and database", () -> {
            // The viewer EPG databases and the programmes database are closed before the main
            // database.
            closeViewerEpgDatabasesBlocking("runtime reload");
            closeProgrammesDatabaseForFileOperation("runtime reload");
            if (database != null && database.isOpen()) database.close();
            try {
                loadRuntime("runtime reload");
                isIPTVBossProMember();
                reloadCloudProvider();
            } catch (Exception e) {
                // A failure here may leave the main database closed, so the recovery flag is set
                // before the error is rethrown.
                restoreRecoveryRequired = true;
                throw new IllegalStateException("Could not reload the database", e);
            }
        });
        } finally {
            if (server != null) server.setUpdateInProgress(false);
        }
        if (refreshGui && usingGUI && guiReady) {
            Platform.runLater(() -> {
                // Runs on the FX thread: new panes are built from the reloaded managers, and the
                // new menu bar replaces the top of the BorderPane, the first child of rootPane,
                // below any overlay.
                createPanes();
                ((BorderPane) rootPane.getChildren().getFirst()).setTop(bossMenuBar.getMenuBar());
                showFirstPane();
            });
        }
    }

    public static void closeMainDatabaseForFileOperation(String reason) {
        Database current = database;
        // Does nothing when no database is open.
        if (current != null && current.isOpen()) current.closeForFileOperation(reason);
    }

    public static synchronized void closeProgrammesDatabaseForFileOperation(String reason) {
        if (programmesDatabase != null) {
            programmesDatabase.closeForFileOperation(reason);
            // Clearing the field makes the next withProgrammesDatabase open a fresh instance.
            programmesDatabase = null;
        }
    }

    /** Works with the output programmes database (in the cache folder) that the XC server serves its EPG from. */
    public static <T> T withProgrammesDatabase(Function<ProgrammesDatabase, T> read) {
        ProgrammesDatabase current;
        synchronized (IPTVBoss.class) {
            if (programmesDatabase == null) {
                try {
                    // The file lives in the cache folder as IPTVBossProgrammes. When opening
                    // fails, the field stays null and the next call tries again.
                    programmesDatabase = ProgrammesDatabase.openWithRecovery(getCacheDirectory() + "IPTVBossProgrammes",
                            "XC programmes", true);
                } catch (Exception e) {
                    throw new IllegalStateException("Could not open the programmes database", e);
                }
            }
            current = programmesDatabase;
        }
        // The function runs outside the class monitor, so readers do not wait on one another.
        return read.apply(current);
    }

    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive) {
        restoreDatabaseArchive(archive, reason, deleteArchive, false, null);
    }

    /**
     * Restores a database backup archive and reloads the runtime from it; afterRestore runs on the reloaded runtime
     * (it may throw to make the caller roll back) and refreshXcOutput rebuilds the XC server's cached responses.
     */
    public static void restoreDatabaseArchive(File archive, String reason, boolean deleteArchive,
                                              boolean refreshXcOutput, Runnable afterRestore) {
        // Only this public entry refuses a second restore. Operations that reserved the database
        // call the method below directly.
        if (restoreInProgress) throw new IllegalStateException("A database restore is already in progress.");
        restoreDatabaseArchiveForReservedOperation(archive, reason, deleteArchive, refreshXcOutput, afterRestore);
    }

    /** As restoreDatabaseArchive, for an operation that has already reserved the database for itself. */
    public static void restoreDatabaseArchiveForReservedOperation(File archive, String reason, boolean deleteArchive,
                                                                  boolean refreshXcOutput, Runnable afterRestore) {
        runDatabaseTransition(reason, () -> {
            // The flag is set inside the transition, so checkNoGuiState treats the restore as a
            // restore and not as a reason to postpone.
            restoreInProgress = true;
            try {
                mainLogger.write("Restoring database archive " + archive + " (" + reason + ")", LogLevel.INFO);
                closeViewerEpgDatabasesBlocking(reason);
                // The archive replaces the database files, and deleteArchive decides whether the
                // archive file is removed.
                getDatabaseBackuper().doRestore(archive, new CountDownLatch(1), deleteArchive);
                // A nested transition on the same thread, which the reentrant write lock allows;
                // the panes are rebuilt when a window is shown.
                reloadSettingsAndDatabase(true);
                // Runs on the reloaded runtime. An exception from it passes through the catch
                // below to the caller.
                if (afterRestore != null) afterRestore.run();
                // Cached XC responses are rebuilt only in the server process.
                if (refreshXcOutput && serverInstance) XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm(reason);
            } catch (RuntimeException e) {
                // A failure that leaves no open database sets the recovery flag; the exception
                // still goes to the caller.
                if (database == null || !database.isOpen()) restoreRecoveryRequired = true;
                throw e;
            } finally {
                restoreInProgress = false;
            }
        });
    }

    /** Puts a safety backup back after a failed promotion. */
    public static void restoreDatabaseRollbackArchive(File archive, String reason, boolean reserved) {
        // The rollback archive is never deleted, and the XC output is always refreshed after it.
        if (reserved) restoreDatabaseArchiveForReservedOperation(archive, reason, false, true, null);
        else restoreDatabaseArchive(archive, reason, false, true, null);
    }

    /**
     * The source and layout runtime loaded from the database, for one XC output pass on this thread (source loading
     * messages are suppressed meanwhile); the pass checks the runtime generation itself.
     */
    public static M3uOutputRuntimeScope openDatabaseBackedM3uOutputRuntime() {
        // The flag is set before the scope is returned, so loading during the pass runs quietly
        // until the scope is closed on this thread.
        runtimeLoadingMessagesSuppressed.set(true);
        return new M3uOutputRuntimeScope(sourceManager, layoutManager);
    }

    public static boolean isM3uOutputRuntimeLoadingMessagesSuppressed() {
        // Boolean.TRUE.equals also treats an unset (null) value as false.
        return Boolean.TRUE.equals(runtimeLoadingMessagesSuppressed.get());
    }

    // ---- EPG databases ---------------------------------------------------------------------------------------

    public static EPGDatabase openEPGDatabase(String dbName) {
        try {
            // A failure is logged and null is returned, so callers must check for null.
            return EPGDatabase.openWithRecovery(dbName, "open EPG database " + dbName, true);
        } catch (Exception e) {
            mainLogger.write(e, LogLevel.INFO);
            return null;
        }
    }

    public static boolean isViewerEpgDatabaseCacheEnabled() { return viewerEpgCacheEnabled; }

    public static void enableViewerEpgDatabaseCache() { viewerEpgCacheEnabled = true; }

    /**
     * Only databases nobody holds are closed now. A held one is closed by its last release,
     * because the cache is then off.
     */
    public static void disableViewerEpgDatabaseCache() {
        viewerEpgCacheEnabled = false;
        synchronized (viewerEpgDatabases) {
            viewerEpgDatabases.keySet().removeIf(name -> {
                if (viewerEpgReferences.getOrDefault(name, 0) > 0) return false;
                viewerEpgDatabases.get(name).close();
                return true;
            });
        }
    }

    /**
     * Returns null when the database cannot be opened. Each successful acquire must be matched by
     * one release.
     */
    public static EPGDatabase acquireViewerEpgDatabase(String dbName) {
        synchronized (viewerEpgDatabases) {
            EPGDatabase db = viewerEpgDatabases.get(dbName);
            if (db == null) {
                db = openEPGDatabase(dbName);
                if (db == null) return null;
                viewerEpgDatabases.put(dbName, db);
            }
            // Example: two acquires of the same name give a count of 2, and the database is opened
            // only once.
            viewerEpgReferences.merge(dbName, 1, Integer::sum);
            return db;
        }
    }

    public static void releaseViewerEpgDatabase(String dbName) {
        synchronized (viewerEpgDatabases) {
            // A count of 2 becomes 1; a count of 1 maps to null, which removes the key; a name
            // with no entry stays absent.
            viewerEpgReferences.computeIfPresent(dbName, (name, count) -> count > 1 ? count - 1 : null);
            if (!viewerEpgCacheEnabled && !viewerEpgReferences.containsKey(dbName)) {
                EPGDatabase db = viewerEpgDatabases.remove(dbName);
                if (db != null) db.close();
            }
        }
    }

    public static void closeViewerEpgDatabasesBlocking() { closeViewerEpgDatabasesBlocking("EPG viewer close"); }

    /** Closes every cached viewer EPG database, waiting (up to 30 s) for readers to release them. */
    public static void closeViewerEpgDatabasesBlocking(String reason) {
        // The cache is turned off first, so that releases during the wait do not leave databases
        // cached.
        viewerEpgCacheEnabled = false;
        long deadline = System.currentTimeMillis() + 30_000L;
        // Polls every 50 ms for up to 30 seconds. After the deadline, databases still held are
        // closed anyway.
        while (!viewerEpgReferences.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt stops the wait, and the interrupt flag is set again so the caller
                // can see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (viewerEpgDatabases) {
            viewerEpgDatabases.values().forEach(db -> db.closeForFileOperation(reason));
            viewerEpgDatabases.clear();
            viewerEpgReferences.clear();
        }
    }

    // ---- Sports data and AED ---------------------------------------------------------------------------------

    public static boolean isSportsDataLoaded() { return sportsDataLoaded; }

    public static void setSportsDataLoaded(boolean value, Database db, long generation) {
        // Results for an older runtime are ignored. Example: a load started in generation 3 that
        // finishes after a reload made generation 4 changes nothing.
        if (db != database || !isCurrentRuntimeGeneration(generation)) return;
        sportsDataLoaded = value;
        String deferred = deferredPrewarmReason;
        // A prewarm that was waiting for sports data runs once, as soon as the data is marked
        // loaded.
        if (value && deferred != null) {
            deferredPrewarmReason = null;
            XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm(deferred);
        }
    }

    /** Sports data is ready when loaded; without a licence there is none to wait for (free tier). */
    public static boolean isAedSportsDataReady() { return sportsDataLoaded || !bossAuthorization.isProMember(); }

    public static boolean awaitAedSportsDataReadyForOutput(String reason) {
        if (isAedSportsDataReady()) return true;
        mainLogger.write("Waiting for Boss Sports data before output | reason=" + reason, LogLevel.INFO);
        // Loads sports data and waits for at most 2 minutes; the result says whether it became
        // ready.
        return epgManager.loadBossSportsDataBlocking(false, TimeUnit.MINUTES.toMillis(2));
    }

    public static boolean isBossSportsDataAvailableForAedRetry() {
        // False when no EPG manager exists yet.
        return epgManager != null && epgManager.isBossSportsDataAvailableForAedRetry(database, getRuntimeGeneration());
    }

    public static void deferExactResponsePrewarmUntilSportsReady(String reason) { deferredPrewarmReason = reason; }

    public static void retryAedAssignmentsAfterSourceSync(String reason) {
        // The sync result is passed through the coordinator's sports barrier, with a wait of up to
        // 2 minutes for the data.
        AedRefreshCoordinator.processThroughSportsBarrier(reason, () -> awaitAedSportsDataReadyForOutput(reason));
    }

    public static AedRefreshCoordinator.TargetRefreshResult resumePendingAedRefreshWithSummary() {
        String reason = "Resume pending AED refresh";
        return AedRefreshCoordinator.processPendingThroughSportsBarrier(reason,
                () -> awaitAedSportsDataReadyForOutput(reason), null);
    }

    /** The universal EPG (a Pro feature) is written when an enabled layout takes part in the output. */
    public static boolean shouldOutputUniversalEpg(Layout outputLayout) {
        // A null layout becomes an empty list, which gives false.
        return shouldOutputUniversalEpg(outputLayout == null ? List.of() : List.of(outputLayout));
    }

    public static boolean shouldOutputUniversalEpg(List<Layout> layouts) {
        // True only for a Pro member with at least one enabled, non-null layout.
        return bossAuthorization.isProMember() && layouts.stream().anyMatch(l -> l != null && l.isEnabled());
    }

    // ---- XC server -------------------------------------------------------------------------------------------

    public static XCServer getXCServer() { return xcServer; }

    public static synchronized void startXC(boolean testingServer) {
        // Any running server is stopped first, so at most one server runs; the start and the stop
        // share the class monitor.
        stopXC();
        xcShuttingDown = false;
        xcServer = new XCServer(testingServer);
        xcServer.start();
    }

    public static synchronized void stopXC() {
        if (xcServer != null) {
            // The flag is set before stop so tryStartNoGui refuses during shutdown; it stays set
            // until the next startXC.
            xcShuttingDown = true;
            xcServer.stop();
            xcServer = null;
        }
    }

    /** Runs the XC server in this (headless) process until it is stopped. */
    public static void runHeadlessXCServer(boolean testingServer) {
        // The hook runs when the JVM shuts down, for example on a termination signal, and stops
        // the server before the database and logs are closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopXC();
            if (database != null) database.closeForApplicationExit();
            LoggerManager.getInstance().closeAll();
        }, "xcserver-shutdown"));
        mainLogger.write("Starting IPTVBoss XC Server " + VERSION + " from " + getMainFolder(), LogLevel.INFO);
        startXC(testingServer);
    }

    public static boolean isXcAdminResetRequested() { return xcAdminResetRequested; }

    static void setXcAdminResetRequested(boolean requested) { xcAdminResetRequested = requested; }

    /** Clears the XC web console administrator so that the next visit creates a new one. */
    public static int runXcAdminReset() {
        // Returns an exit status: 0 after the reset, 1 when it fails. The finally closes the
        // database and logs in both cases, so the runtime is not usable afterwards.
        try {
            config.setBossAdminPasswordHash("");
            config.setBossAdminPasswordInitialized(false);
            BossAdminResetState.requestReset();
            mainLogger.write("XC administrator reset: the next boss.php visit creates a new administrator", LogLevel.INFO);
            return 0;
        } catch (RuntimeException e) {
            mainLogger.write(e, LogLevel.INFO);
            return 1;
        } finally {
            if (database != null) database.closeForApplicationExit();
            LoggerManager.getInstance().closeAll();
        }
    }

    // ---- No-GUI sync runs ------------------------------------------------------------------------------------

    public static boolean getNoGuiRunning() { return noGuiRunningFlag; }

    public static void setNoGuiRunning(boolean running) {
        // The flag is set at once, so readers on other threads see the change before the FX thread
        // applies it to the property.
        noGuiRunningFlag = running;
        if (usingGUI) Platform.runLater(() -> noGuiRunning.set(running));
        else noGuiRunning.set(running);
        setNoGuiStatus(running ? "RUNNING" : "IDLE", running ? "NoGUI running" : "NoGUI idle", "");
    }

    public static BooleanProperty getNoGuiRunningProperty() { return noGuiRunning; }

    public static NoGuiStatus getNoGuiStatus() { return noGuiStatus.get(); }

    public static ObjectProperty<NoGuiStatus> getNoGuiStatusProperty() { return noGuiStatus; }

    private static void setNoGuiStatus(String state, String label, String message) {
        NoGuiStatus status = new NoGuiStatus(state, label, message);
        // Once the window is ready, the property changes on the FX thread; before that, and
        // headless, it is set directly on the calling thread.
        if (usingGUI && guiReady) Platform.runLater(() -> noGuiStatus.set(status));
        else noGuiStatus.set(status);
    }

    public static boolean isInternalSyncActive() { return internalSyncActive; }

    public static boolean isPostponingNoGuiRun() { return postponingNoGuiRun; }

    /** False once the running no-GUI sync has to stop (kill file, cancellation, database transition). */
    public static boolean checkNoGuiState() {
        // A GUI process with no internal sync always answers true, so syncs started in the window
        // are not stopped here.
        if (usingGUI && !internalSyncActive) return true;
        // A transition other than a restore marks the running sync as postponed, and that mark
        // stays until the next run starts.
        if (transitionInProgress && !restoreInProgress) postponingNoGuiRun = true;
        // A stop comes from the kill file, a postponement, or, for a sync inside the server, a
        // cancel request to its background coordinator.
        boolean cancelled = killFileExists() || postponingNoGuiRun
                || internalSyncActive && xcServer != null && xcServer.getBackgroundSyncCoordinator().isCancellationRequested();
        // The CANCELLING status is set once, even though this check runs many times during a run.
        if (cancelled && !"CANCELLING".equals(getNoGuiStatus().state())) {
            setNoGuiStatus("CANCELLING", "NoGUI stopping", "The sync run is stopping.");
        }
        return !cancelled;
    }

    public static void logNoGuiMemoryUsage(String phase) {
        // Only headless processes record memory use, tagged with the current run id.
        if (!usingGUI) NoGuiDiagnostics.phase(phase, currentSyncRunId);
    }

    public static String beginSyncRunContext(String runSource, boolean noGuiRun, Integer scheduleId, String scheduleName) {
        // Each call makes a new random id and start time, which replace those of any earlier run.
        currentSyncRunId = UUID.randomUUID().toString();
        currentSyncRunStartedAt = System.currentTimeMillis();
        mainLogger.write("Sync run started | run=" + currentSyncRunId + " | source=" + runSource + " | noGui=" + noGuiRun
                + " | schedule=" + (scheduleId == null ? "none" : scheduleId + " " + scheduleName), LogLevel.INFO);
        return currentSyncRunId;
    }

    public static void clearSyncRunContext() {
        currentSyncRunId = null;
        currentSyncRunStartedAt = null;
    }

    public static String getCurrentSyncRunId() { return currentSyncRunId; }

    public static Long getCurrentSyncRunStartedAtMillis() { return currentSyncRunStartedAt; }

    public static String getLocalDeviceId() { return new SharedWriteLockManager().getLocalDeviceId(); }

    /** Starts a no-GUI sync as its own process (SyncHeadlessMain) with the given run context. */
    public static void startNoGui(NoGuiSyncContext context) {
        // A second sync is refused while one is known to run or its noGuiFile exists.
        if (noGuiRunningFlag || noGUIFileExists()) {
            mainLogger.write("A NoGUI sync is already running; not starting another", LogLevel.INFO);
            return;
        }
        try {
            // The child uses the same Java, class path and main folder as this process, so it
            // opens the same database.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Diptvboss.home=" + getMainFolder(), "-cp", System.getProperty("java.class.path")));
            String modulePath = System.getProperty("jdk.module.path");
            // When a module path is set, it is passed on together with the JavaFX controls module.
            if (modulePath != null) command.addAll(List.of("--module-path", modulePath, "--add-modules", "javafx.controls"));
            command.addAll(List.of(SyncHeadlessMain.class.getName(), "-manualSync"));
            ProcessBuilder builder = new ProcessBuilder(command);
            // The run context travels as JSON in an environment variable, which runHeadlessSync
            // reads first.
            builder.environment().put(NoGuiSyncContext.ENVIRONMENT_VARIABLE, context.toJson());
            // The child's output is discarded, so its own log is the only record of the run.
            builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            // Running is marked only after the process has started; a failed start goes to the
            // error handler instead.
            setNoGuiRunning(true);
            // When the child ends, for any reason, the kill file is removed and the running state
            // is cleared.
            process.onExit().thenRun(() -> {
                deleteDbFolderFile("killFile.json");
                setNoGuiRunning(false);
                mainLogger.write("NoGUI process " + process.pid() + " finished with " + process.exitValue(), LogLevel.INFO);
            });
        } catch (Exception e) {
            errorHandler.handleError("NoGUI", "Could not start the NoGUI sync process", e);
        }
    }

    /** Starts a sync inside this XC server process, on the server's background sync coordinator. */
    public static XCBackgroundSyncCoordinator.StartResult tryStartNoGui(NoGuiSyncContext context) {
        XCServer server = xcServer;
        // SHUTTING_DOWN when no server exists or it is stopping; BUSY when a sync is running or a
        // transition is in progress.
        if (server == null || xcShuttingDown) return XCBackgroundSyncCoordinator.StartResult.SHUTTING_DOWN;
        if (noGuiRunningFlag || transitionInProgress) return XCBackgroundSyncCoordinator.StartResult.BUSY;
        return server.getBackgroundSyncCoordinator().start("Sync running: " + context.describe(), () -> {
            // Set inside the task so that checkNoGuiState applies to this sync in the server
            // process and cleared when it ends.
            internalSyncActive = true;
            try {
                runSync(context, "xcserver-internal");
            } finally {
                internalSyncActive = false;
            }
        });
    }

    /** The sync process: resolves what to run (environment context, schedule or arguments), runs it and exits. */
    public static void runHeadlessSync(String[] args) {
        String runId = UUID.randomUUID().toString();
        // A context from startNoGui wins. Without one, the arguments and the stored schedules
        // decide what to run.
        NoGuiSyncContext context = NoGuiSyncContext.fromJson(System.getenv(NoGuiSyncContext.ENVIRONMENT_VARIABLE));
        if (context == null) {
            // runId is used only by the resolver; runSync begins its own run id.
            context = new NoGuiSyncContextResolver(new SyncScheduleRepository(database), runId).resolve(args);
        }
        // The exit status is 0 when the run completes and 1 when it is refused, stopped or fails.
        int status = runSync(context, "standalone") ? 0 : 1;
        if (database != null) database.closeForApplicationExit();
        LoggerManager.getInstance().closeAll();
        System.exit(status);
    }

    /** Runs one sync: sources, EPGs, M3U and XMLTV output, cloud backup, and records it in the sync history. */
    private static boolean runSync(NoGuiSyncContext context, String mode) {
        noGuiMarkerManager = new NoGuiMarkerManager(dbFolderFile("").toPath(), message -> mainLogger.write(message, LogLevel.INFO));
        String runId = beginSyncRunContext(context.runSource(), true,
                context.scheduleId() > 0 ? context.scheduleId() : null, context.scheduleName());
        // Claims the run marker; another run's marker blocks this one, and the run then returns
        // false without syncing anything.
        NoGuiMarkerManager.Inspection claim = noGuiMarkerManager.acquire(mode, runId);
        if (claim.blocksLaunch()) {
            mainLogger.write("NoGUI run not started: " + claim.state() + " (" + claim.detail() + ")", LogLevel.INFO);
            clearSyncRunContext();
            return false;
        }
        mainLogger.write("NoGUI run " + runId + ": " + context.describe(), LogLevel.INFO);
        setNoGuiRunning(true);
        // Clears a postponement left by an earlier run so it does not stop this one at once.
        postponingNoGuiRun = false;
        NoGuiDiagnostics.startMemory();
        SharedWriteLockManager locks = new SharedWriteLockManager();
        String lockToken = null;
        // Counters in this order: source success, source failure, source skipped, EPG success, EPG
        // failure, EPG skipped; recordSyncRun stores them in the same order.
        int[] counts = new int[6];
        boolean ok = false;
        String notes = null;
        try {
            // The shared lock is written only when cloud sync is enabled. If writing it fails, the
            // token stays null and the backup below runs without one.
            if (locks.isCloudSyncEnabledForSyncActions()) {
                lockToken = UUID.randomUUID().toString();
                if (locks.writeCanonicalRemoteLock(locks.createSharedSyncLockRecord("nogui", lockToken))) {
                    // Recording the token lets evaluateCloudBackupDecision treat this run's own
                    // lock as not held by another sync.
                    ownedCloudSyncLockToken = lockToken;
                } else {
                    lockToken = null;
                }
            }
            if (context.syncSources()) {
                for (Source source : new ArrayList<>(sourceManager.getSources())) {
                    // && binds tighter than ||. A source is skipped when a non-empty id filter
                    // leaves it out, or when the run must stop; an empty filter means every
                    // source. Once the run stops, every remaining source counts as skipped.
                    if (!context.sourceIds().isEmpty() && !context.sourceIds().contains(source.getSourceId()) || !checkNoGuiState()) {
                        counts[2]++;
                        continue;
                    }
                    logNoGuiMemoryUsage("Syncing source: " + source.getName());
                    try {
                        // The supplier lets a source stop during its sync when the run is
                        // cancelled.
                        source.sync(false, false, () -> !checkNoGuiState());
                    } catch (SourceSyncCancelledException e) {
                        // A cancelled source is marked aborted for this run and saved before the
                        // loop goes on.
                        source.markSyncAborted(runId);
                        database.updateSource(source);
                    } catch (Exception e) {
                        mainLogger.write(e, LogLevel.INFO);
                    }
                    // Counted by the status set after the sync, also for sources that were
                    // cancelled or threw: "success" in any case counts as success, and anything
                    // else as failure.
                    counts["success".equalsIgnoreCase(source.getLastStatus()) ? 0 : 1]++;
                }
                // Each follow-up step checks the stop state again, because a stop can come at any
                // time.
                if (checkNoGuiState()) retryAedAssignmentsAfterSourceSync("NoGUI source synchronization");
                if (checkNoGuiState()) sourceManager.checkUserExpiryDates(); // user checks and expiry emails
            }
            if (context.syncEpgs()) {
                for (EpgSource source : new ArrayList<>(epgManager.getEpgSources())) {
                    // Internal sources, the channel-name dummy and sources named "NO EPG" or
                    // "dummy" in any case, are never synced and count as skipped.
                    boolean internal = source.getSourceid() == EpgSourceIds.CHANNEL_NAME_DUMMY || source.getDisplayName().equalsIgnoreCase("NO EPG")
                            || source.getDisplayName().equalsIgnoreCase("dummy");
                    if (internal || !context.epgSourceIds().isEmpty() && !context.epgSourceIds().contains(source.getSourceid())
                            || !checkNoGuiState()) {
                        counts[5]++;
                        continue;
                    }
                    logNoGuiMemoryUsage("Syncing EPG source: " + source.getDisplayName());
                    // Exceptions here are not caught per source, so one reaches the outer catch
                    // and ends the whole run as failed.
                    source.sync();
                    counts["success".equalsIgnoreCase(source.getLastStatus()) ? 3 : 4]++;
                }
            }
            // A copy, so that changes to the layout list during output do not affect this loop.
            List<Layout> layouts = new ArrayList<>(layoutManager.getLayouts());
            if (context.outputXML() && checkNoGuiState()) {
                // The result of the wait is not checked; the XMLTV output goes ahead either way.
                awaitAedSportsDataReadyForOutput("NoGUI XMLTV output");
                for (Layout outputLayout : layouts) {
                    if (outputLayout.isEnabled() && outputLayout.isOutputLayoutEpg() && checkNoGuiState()) getEpgWriter().writeEpg(outputLayout);
                }
                // A null layout asks the writer for the universal EPG.
                if (config.isEnableUniversalEpg() && shouldOutputUniversalEpg(layouts)) getEpgWriter().writeEpg(null);
            }
            if (context.outputM3U() && checkNoGuiState()) {
                // Finds the last enabled M3U layout. Example: A and C enabled with M3U and B
                // disabled give index 2, so A is written with false and C with true.
                int lastM3uIndex = -1;
                for (int i = 0; i < layouts.size(); i++) {
                    if (layouts.get(i).isEnabled() && layouts.get(i).isM3UEnabled()) lastM3uIndex = i;
                }
                for (int i = 0; i < layouts.size(); i++) {
                    Layout outputLayout = layouts.get(i);
                    if (outputLayout.isEnabled() && outputLayout.isM3UEnabled() && checkNoGuiState()) {
                        getM3UWriter().write(outputLayout, i == lastM3uIndex);
                    }
                }
            }
            // Checked once more, so a stop during output marks the run as not completed and skips
            // the backup.
            ok = checkNoGuiState();
            // The backup carries this run's lock token, which is null when no shared lock was
            // written.
            if (ok) Utils.backupDatabaseAndGetResult(true, lockToken);
            if (ok && serverInstance) { // the player API's layouts and cached answers follow the synced sources
                layoutManager.updateLayouts();
                XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm("sync run " + runId);
            }
            // The note tells a postponement, caused by a database transition, apart from a
            // cancellation.
            if (!ok) notes = postponingNoGuiRun ? "NoGUI run postponed" : "NoGUI run cancelled";
        } catch (RuntimeException e) {
            notes = "NoGUI run failed: " + e.getMessage();
            mainLogger.write(e, LogLevel.INFO);
        } finally {
            // The cleanup runs in this order because recordSyncRun reads the run's start time,
            // which clearSyncRunContext clears afterwards.
            recordSyncRun(context, runId, counts, ok, notes);
            // The remote lock is deleted only if it still carries this run's token.
            if (lockToken != null) locks.deleteRemoteLockIfOwned(lockToken);
            ownedCloudSyncLockToken = null;
            NoGuiDiagnostics.stopMemory();
            clearSyncRunContext();
            noGuiMarkerManager.removeOwned();
            deleteDbFolderFile("killFile.json");
            setNoGuiRunning(false);
        }
        mainLogger.write("NoGUI run " + runId + " finished | ok=" + ok, LogLevel.INFO);
        return ok;
    }

    private static void recordSyncRun(NoGuiSyncContext context, String runId, int[] counts, boolean ok, String notes) {
        // Aborted when the run did not complete; partial_success with both failures and successes;
        // failed with failures only; otherwise success, which includes a run that synced nothing.
        boolean failed = counts[1] + counts[4] > 0;
        boolean succeeded = counts[0] + counts[3] > 0;
        // Example: counts {3, 1, 0, 2, 0, 1} with ok true give partial_success.
        String status = !ok ? "aborted" : failed && succeeded ? "partial_success" : failed ? "failed" : "success";
        try {
            SyncRunHistoryRepository repository = new SyncRunHistoryRepository(database);
            repository.insert(new SyncRunHistory(0, context.scheduleId() > 0 ? context.scheduleId() : null,
                    context.scheduleName(), runId, context.runSource(), getLocalDeviceId(), currentSyncRunStartedAt,
                    System.currentTimeMillis(), status, context.syncSources(), context.syncEpgs(), context.outputM3U(),
                    context.outputXML(), counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], notes));
            // History older than 10 days is removed after each insert.
            repository.pruneOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));
            // Only scheduled runs with a stored schedule id mark that schedule as completed.
            if (context.scheduledRun() && context.scheduleId() > 0) {
                new SyncScheduleRepository(database).markCompleted(context.scheduleId(), null, status, runId);
            }
        } catch (RuntimeException e) {
            // A failure to record history is only logged, so it cannot change the run's result.
            mainLogger.write("Failed to record NoGUI sync history: " + e.getMessage(), LogLevel.INFO);
        }
    }

    /** Cleanup after a fatal no-GUI failure: release the marker and close the database. */
    static void closeFailedNoGui() {
        // Each step is attempted separately, so a failure in one does not prevent the others.
        if (noGuiMarkerManager != null) NoGuiFatalHandler.attempt("Remove NoGUI marker", noGuiMarkerManager::removeOwned);
        NoGuiFatalHandler.attempt("Close database", () -> {
            if (database != null) database.closeForApplicationExit();
        });
        NoGuiFatalHandler.attempt("Close logs", () -> LoggerManager.getInstance().closeAll());
    }

    /** Turns the sync times of the operating system's scheduler (before schedules were kept) into a schedule. */
    public static void ensureLegacySyncScheduleMigration() {
        // Runs at most once per database, and only when no schedules exist yet.
        if (config.isLegacySyncSchedulesMigrated()) return;
        SyncScheduleRepository repository = new SyncScheduleRepository(database);
        if (repository.count() == 0) {
            SchedulingUtil util = getSchedulingUtil();
            // Reads the operating system's current schedule before isScheduleExists and getTimes
            // are asked.
            util.getCurrentSchedule();
            List<LocalTime> times = new ArrayList<>();
            if (util.isScheduleExists()) {
                // The times are a comma-separated list such as "03:00,15:30"; blank parts are
                // skipped. A malformed entry makes LocalTime.parse throw before the flag is set,
                // so the migration is tried again on the next call.
                for (String time : util.getTimes().split(",")) {
                    if (!time.isBlank()) times.add(LocalTime.parse(time.trim()));
                }
            }
            if (!times.isEmpty()) {
                repository.save(new SyncSchedule(0, "Legacy Schedule", true, times, true, List.of(), true, List.of(),
                        true, true, ""));
            }
        }
        // The migration is marked done even when no times were found.
        config.setLegacySyncSchedulesMigrated(true);
    }

    // ---- Cloud backup ----------------------------------------------------------------------------------------

    public static CloudProviderUtil getCloudProviderUtil() { return cloudProviderUtil; }

    public static void setCloudProviderUtil(CloudProviderUtil util) { cloudProviderUtil = util; }

    /** Picks the cloud provider that the settings name (Dropbox or Google Drive); XC Server sync uses none. */
    public static void reloadCloudProvider() {
        // XC database sync uses no file provider. Dropbox is chosen before Google Drive when both
        // are enabled, and an existing instance of the right type is kept.
        if (config == null || config.isXcDatabaseSyncProvider()) {
            cloudProviderUtil = null;
        } else if (config.isDropboxEnabled()) {
            if (!(cloudProviderUtil instanceof DropboxUtil)) cloudProviderUtil = new DropboxUtil();
        } else if (config.isDriveEnabled()) {
            if (!(cloudProviderUtil instanceof GoogleDriveUtil)) cloudProviderUtil = new GoogleDriveUtil();
        } else {
            cloudProviderUtil = null;
        }
    }

    public static void rebuildCloudProviderAndSyncState() {
        // Clearing the field first makes reloadCloudProvider build a new instance even when the
        // type is unchanged.
        cloudProviderUtil = null;
        reloadCloudProvider();
        // The next getXcCloudSyncCoordinator call creates a new coordinator.
        xcCloudSyncCoordinator = null;
    }

    public static synchronized XCCloudSyncCoordinator getXcCloudSyncCoordinator() {
        if (xcCloudSyncCoordinator == null) xcCloudSyncCoordinator = new XCCloudSyncCoordinator();
        return xcCloudSyncCoordinator;
    }

    /** Whether this process may publish a cloud backup now (it owns the sync lock, or nobody else holds one). */
    public static CloudBackupDecision evaluateCloudBackupDecision(String publicationToken) {
        SharedWriteLockManager locks = new SharedWriteLockManager();
        // With a publication token, only ownership of the lock matters: the backup may go ahead
        // exactly when the remote lock still carries that token.
        if (publicationToken != null) {
            return locks.remoteLockOwnedByToken(publicationToken)
                    ? new CloudBackupDecision(true, "sync lock owned")
                    : new CloudBackupDecision(false, "the shared sync lock is no longer owned by this run");
        }
        RemoteLockReadResult remote = locks.probeCanonicalRemoteLock();
        // When the remote lock cannot be read, the backup is refused with the read failure as the
        // reason.
        if (!remote.stateKnown()) return new CloudBackupDecision(false, remote.failureMessage());
        LockRecord lock = remote.lockRecord();
        // Only an unexpired sync lock with another token blocks the backup; an expired lock, one
        // of another kind or this process's own lock does not.
        if (lock != null && locks.isRemoteSyncLock(lock) && !lock.isExpired(System.currentTimeMillis())
                && !lock.token().equals(ownedCloudSyncLockToken)) {
            return new CloudBackupDecision(false, "a sync on " + lock.safeHost() + " holds the shared sync lock");
        }
        return new CloudBackupDecision(true, "no other sync holds the shared sync lock");
    }

    public static void releaseOwnedCloudSyncLock() {
        String token = ownedCloudSyncLockToken;
        // The remote lock is deleted only when a cloud provider is set; the token is cleared in
        // either case.
        if (token != null && cloudProviderUtil != null) new SharedWriteLockManager().deleteRemoteLockIfOwned(token);
        ownedCloudSyncLockToken = null;
    }

    public static void clearGeneratedCloudLinks() {
        config.clearCloudLinks();
        // Each cleared layout and user is saved to the database at once.
        for (Layout cleared : layoutManager.getLayouts()) {
            cleared.clearCloudLinks();
            database.updateLayout(cleared);
        }
        for (User user : sourceManager.getUsers()) {
            user.clearGeneratedLinks();
            database.updateUser(user);
        }
    }

    public static boolean checkSyncStatus(boolean forceDownload, boolean interactive) {
        return checkSyncStatusWithOutcome(forceDownload, interactive).successful();
    }

    /**
     * Brings this database up to date with the cloud: XC Server sync pulls from the paired server; Dropbox or
     * Google Drive restore the newest IPTVBossSync backup when it is newer than the last local one (or when forced).
     */
    public static CloudRefreshResult checkSyncStatusWithOutcome(boolean forceDownload, boolean interactive) {
        CloudRefreshResult result;
        try {
            // XC Server sync applies only to desktop processes. LOCKED means another editor holds
            // the lease and shows the read-only overlay; SYNC_RUNNING means the server is syncing.
            // Only READY and SKIPPED count as success.
            if (config.isXcDatabaseSyncProvider() && config.isXcCloudSyncEnabled() && !serverInstance) {
                XCCloudSyncCoordinator.StartupResult startup = getXcCloudSyncCoordinator().synchronizeAtStartup(forceDownload);
                XCCloudSyncCoordinator.StartupResult.State state = startup.state();
                if (state == XCCloudSyncCoordinator.StartupResult.State.LOCKED && usingGUI) {
                    Platform.runLater(() -> handleXcCloudEditorLeaseLost(startup.lease()));
                } else if (state == XCCloudSyncCoordinator.StartupResult.State.SYNC_RUNNING && usingGUI) {
                    Platform.runLater(IPTVBoss::enterXcServerSyncReadOnlyMode);
                }
                result = new CloudRefreshResult(state == XCCloudSyncCoordinator.StartupResult.State.READY
                        || state == XCCloudSyncCoordinator.StartupResult.State.SKIPPED, startup.message());
            } else if (cloudProviderUtil != null && config.isDbBackupEnabled(true) && !config.isXcDatabaseSyncProvider()) {
                result = refreshFromCloudBackup(forceDownload);
            } else {
                // Without any cloud sync, a server process reloads its database from disk and
                // rebuilds its cached answers; a desktop process only succeeds.
                if (serverInstance) { // the server's Reload serves what the desktop program wrote meanwhile
                    reloadSettingsAndDatabase(false);
                    XcLayoutMasterCacheManager.getInstance().scheduleExactResponsePrewarm("reload");
                }
                result = new CloudRefreshResult(true, "");
            }
        } catch (RuntimeException e) {
            mainLogger.write(e, LogLevel.INFO);
            // Exceptions become an unsuccessful result, so callers always get a result and never
            // an exception.
            result = new CloudRefreshResult(false, "Database sync failed: " + e.getMessage());
        }
        if (!result.successful()) {
            mainLogger.write(result.warningMessage(), LogLevel.INFO);
            // The warning is always logged; a dialog appears only for interactive calls once the
            // window is ready.
            if (interactive && usingGUI && guiReady) {
                String message = result.warningMessage();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING, message);
                    initDialogOwner(alert);
                    alert.setHeaderText("Database Sync");
                    alert.show();
                });
            }
        }
        return result;
    }

    private static CloudRefreshResult refreshFromCloudBackup(boolean forceDownload) {
        CloudListResult listing = cloudProviderUtil.listFiles("/Sync/");
        if (!listing.success()) return new CloudRefreshResult(false, "Could not list cloud backups: " + listing.message());
        String newest = null;
        long newestTime = 0L;
        // Finds the newest "IPTVBossSync-<number>.zip" in /Sync/. Example: IPTVBossSync-1700.zip
        // and IPTVBossSync-1800.zip give 1800; names whose middle is not a number are skipped.
        for (String entry : listing.entries()) {
            String name = CloudPath.fileName(entry);
            if (name.startsWith("IPTVBossSync-") && name.endsWith(".zip")) {
                try {
                    long time = Long.parseLong(name.substring("IPTVBossSync-".length(), name.length() - ".zip".length()));
                    if (time > newestTime) {
                        newestTime = time;
                        newest = entry;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String local = database.getVariable("syncTime");
        // An absent syncTime counts as 0, so any remote backup counts as newer.
        long localTime = local == null ? 0L : Long.parseLong(local);
        // Nothing is downloaded when no backup exists, or when the newest one is not newer than
        // the local syncTime and no download is forced.
        if (newest == null || !forceDownload && newestTime <= localTime) return new CloudRefreshResult(true, "");
        File target = new File(getTempDirectory() + "IPTVBoss-cloud-" + newestTime + ".h2.zip");
        CloudDownloadResult download = cloudProviderUtil.downloadFile(newest, target.getAbsolutePath());
        if (!download.success()) return new CloudRefreshResult(false, "Could not download the cloud backup: " + download.message());
        displayingLoadingMessage("Restoring newer cloud backup " + CloudPath.fileName(newest));
        // The archive is deleted after the restore, and the XC output is refreshed.
        restoreDatabaseArchive(target, "cloud backup refresh", true, true, null);
        // syncTime is written after the restore, into the restored database; written before, the
        // restore would replace it, and the same backup would be downloaded on the next check.
        if (database.getVariable("syncTime") == null) database.addNewVariable("syncTime", newestTime + "");
        else database.updateVariable("syncTime", newestTime + "");
        return new CloudRefreshResult(true, "");
    }

    public static void markGuiBackupDirty(String reason) {
        // Marks only in the GUI, after loading, outside suppressed work; only the first mark is
        // logged, because later calls return early.
        if (!usingGUI || !loaded || guiBackupDirtySuppression.get() > 0 || guiBackupDirty) return;
        guiBackupDirty = true;
        mainLogger.write("Local changes not yet backed up: " + reason, LogLevel.VERBOSE);
    }

    public static boolean isGuiBackupDirty() { return guiBackupDirty; }

    public static void clearGuiBackupDirty() { guiBackupDirty = false; }

    public static void suppressGuiBackupDirtyMarking(Runnable work) {
        // A counter, not a flag, so nested suppression keeps marking off until the outermost call
        // ends; it applies only to the calling thread.
        guiBackupDirtySuppression.set(guiBackupDirtySuppression.get() + 1);
        try {
            work.run();
        } finally {
            guiBackupDirtySuppression.set(guiBackupDirtySuppression.get() - 1);
        }
    }

    // ---- XC cloud editor lease overlay ---------------------------------------------------------------------

    public static void handleXcCloudEditorLeaseLost(JsonNode lease) {
        // Example: a lease with clientName "Laptop" and host "office" gives "Laptop @ office";
        // missing fields fall back to the defaults shown, and a null or missing lease gives
        // "another editor".
        String holder = lease == null || lease.isMissingNode() ? "another editor"
                : lease.path("clientName").asText("another editor") + " @ " + lease.path("host").asText("unknown host");
        showXcCloudOverlay("The XC Server database is being edited by " + holder + ". Editing here is read-only.", false);
    }

    public static void handleXcCloudEditorAccessLost(JsonNode lease, boolean unauthorized) {
        if (unauthorized) {
            // Both cases go to the FX thread, because this is called from background threads.
            Platform.runLater(() -> showXcCloudOverlay(
                    "This device is no longer authorized by the XC Server. Pair it again in the XC settings.", false));
        } else {
            Platform.runLater(() -> handleXcCloudEditorLeaseLost(lease));
        }
    }

    public static void enterXcServerSyncReadOnlyMode() {
        showXcCloudOverlay("The XC Server is running a sync. Editing is read-only until it finishes.", true);
    }

    public static boolean isXcCloudLeaseLossOverlayActive() { return xcCloudOverlay != null; }

    public static void prepareXcCloudLeaseLossOverlayForRecovery() {
        // Changes the text only while an overlay is shown.
        if (xcCloudOverlayMessage != null) xcCloudOverlayMessage.setText("Refreshing the database from the XC Server...");
    }

    public static void finishXcCloudLeaseLossOverlayRecovery(boolean success) {
        if (success) {
            // On success the overlay is removed and its fields cleared; on failure it stays and
            // explains that editing remains read-only.
            if (xcCloudOverlay != null) rootPane.getChildren().remove(xcCloudOverlay);
            xcCloudOverlay = null;
            xcCloudOverlayMessage = null;
        } else if (xcCloudOverlayMessage != null) {
            xcCloudOverlayMessage.setText("The database could not be refreshed from the XC Server. Editing stays read-only.");
        }
    }

    private static void showXcCloudOverlay(String message, boolean serverSync) {
        // Before the window exists the request is queued, and only the latest one is kept;
        // showMainWindow runs it.
        if (rootPane == null) {
            pendingOverlay = () -> showXcCloudOverlay(message, serverSync);
            return;
        }
        // A second request only changes the text; the existing button keeps the resume mode chosen
        // when the overlay was built.
        if (xcCloudOverlay != null) {
            xcCloudOverlayMessage.setText(message);
            return;
        }
        xcCloudOverlayMessage = new Label(message);
        xcCloudOverlayMessage.setWrapText(true);
        Button resume = new Button("Resume Editing");
        // The resume runs under a progress wait, and its result is applied on the FX thread;
        // serverSync decides which resume the coordinator runs.
        resume.setOnAction(event -> {
            prepareXcCloudLeaseLossOverlayForRecovery();
            new ProgressWait(null, () -> {
                XCCloudSyncCoordinator.ResumeResult result = serverSync
                        ? getXcCloudSyncCoordinator().resumeAfterServerSync()
                        : getXcCloudSyncCoordinator().resumeAfterLeaseLoss();
                Platform.runLater(() -> {
                    finishXcCloudLeaseLossOverlayRecovery(result.success());
                    // On failure, the coordinator's own message replaces the generic text set just
                    // before.
                    if (!result.success() && xcCloudOverlayMessage != null) xcCloudOverlayMessage.setText(result.message());
                });
            }, "Resuming XC Server Editing", "Error Resuming XC Server Editing");
        });
        VBox box = new VBox(12, xcCloudOverlayMessage, resume);
        box.setAlignment(Pos.CENTER);
        box.setMaxSize(520, 180);
        box.setStyle("-fx-padding: 20; -fx-background-color: -fx-background; -fx-background-radius: 6;");
        xcCloudOverlay = new StackPane(box);
        // The translucent layer is added on top of rootPane and covers the whole window, so it
        // takes the input meant for the window below until it is removed.
        xcCloudOverlay.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
        rootPane.getChildren().add(xcCloudOverlay);
    }
}

/*
 * Runs one piece of work on its own thread, registered with the application's progress handler.
 * When the GUI is ready it also lays a grey overlay (title, message, spinner, optional Cancel
 * button) over a StackPane. The main constructor registers first and starts nothing if no
 * ownership comes back. With a GUI the work runs in a JavaFX Task whose completion handlers remove
 * the overlay on the FX thread; otherwise it runs on a plain thread. Both paths go through
 * runOwnedWorker, which releases the ownership and resyncs the menu bar. A second constructor
 * serves a standalone modal window, opened by showWindow and closed by close.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.utils.ProgressWaitHandler;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ProgressWait {

    /**
     * Pane the overlay is first added to; the constructor falls back to the application layout
     * when the argument is null.
     */
    private final StackPane mainContent;
    private final StackPane applicationRoot;
    /**
     * Current parent of progressPane; it changes when the overlay moves to applicationRoot and
     * becomes null once the overlay is removed.
     */
    private StackPane presentationParent;
    private final String title;
    /**
     * Volatile because setErrorName may run on another thread while a worker is reporting a
     * failure.
     */
    private volatile String errorName;
    private Label label;
    private Label titleLabel;
    /**
     * Fixed in the constructor; when false, the overlay, menu sync, setMessage and setTitle all do
     * nothing.
     */
    private final boolean guiProgressAvailable;
    private final Runnable onSucceeded;
    private final Runnable onStartFailure;
    private final Runnable onFailed;
    private volatile Runnable cancelAction;
    /**
     * Once true, setMessage stops writing to the label so the cancellation text stays visible; it
     * is never reset.
     */
    private volatile boolean cancellationRequested;
    private VBox progressBox;
    private Button cancelButton;
    private StackPane progressPane;
    private final ProgressWaitHandler handler;
    /**
     * Token from the handler; null when registration was refused or threw, and for the
     * standalone-window constructor.
     */
    private final ProgressWaitHandler.Ownership ownership;
    private final Configuration configuration;
    /**
     * Holds the worker's throwable so the Task failure handler can fall back to it when
     * getException() returns null.
     */
    private final AtomicReference<Throwable> workerFailure = new AtomicReference<>();
    private UnaryOperator<ProgressWait> windowRegistry;
    private Runnable onWindowClosed;
    private Stage window;

    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName) {
        this(mainContent, action, title, errorName, () -> {}, null, () -> {}, Configuration.defaults(mainContent));
    }

    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName, Runnable onSucceeded) {
        this(mainContent, action, title, errorName, onSucceeded, null, () -> {}, Configuration.defaults(mainContent));
    }

    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName, Runnable onSucceeded, Runnable cancelAction) {
        this(mainContent, action, title, errorName, onSucceeded, cancelAction, () -> {}, Configuration.defaults(mainContent));
    }

    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName, Runnable onSucceeded, Runnable cancelAction, Runnable onStartFailure) {
        this(mainContent, action, title, errorName, onSucceeded, cancelAction, onStartFailure, Configuration.defaults(mainContent));
    }

    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName, Runnable onSucceeded, Runnable cancelAction, Runnable onStartFailure, Configuration configuration) {
        this(mainContent, action, title, errorName, onSucceeded, cancelAction, onStartFailure, () -> {}, configuration);
    }

    /**
     * All other progress constructors delegate here, and the work starts before it returns. Null
     * callbacks become no-ops, a null title becomes "Progress" and a null errorName falls back to
     * the title.
     */
    public ProgressWait(StackPane mainContent, Runnable action, String title, String errorName, Runnable onSucceeded, Runnable cancelAction, Runnable onStartFailure, Runnable onFailed, Configuration configuration) {
        this.mainContent = mainContent != null ? mainContent : IPTVBoss.getLayout();
        this.applicationRoot = IPTVBoss.getLayout();
        this.presentationParent = this.mainContent;
        this.title = title == null ? "Progress" : title;
        this.errorName = errorName == null ? this.title : errorName;
        this.onSucceeded = onSucceeded == null ? () -> {} : onSucceeded;
        this.onStartFailure = onStartFailure == null ? () -> {} : onStartFailure;
        this.onFailed = onFailed == null ? () -> {} : onFailed;
        this.cancelAction = cancelAction;
        // Uses the raw argument, not the resolved field: a null mainContent gives defaults(null),
        // i.e. guiBlocking true, shutdownBlocking true, APPLICATION scope.
        this.configuration = configuration == null ? Configuration.defaults(mainContent) : configuration;
        this.guiProgressAvailable = IPTVBoss.isGuiReady() && this.mainContent != null;
        this.handler = IPTVBoss.getProgressWaitHandler();
        ProgressWaitHandler.Ownership owned = null;
        Throwable registrationFailure = null;
        try {
            // GUI blocking is requested only when an overlay can be shown and the configuration
            // asks for it; the operation counts as cancellable when a cancelAction was given.
            owned = this.handler.registerIfAllowed(
                    this,
                    this.title,
                    this.guiProgressAvailable && this.configuration.guiBlocking(),
                    this.configuration.shutdownBlocking(),
                    this.cancelAction != null,
                    this.configuration.presentationScope(),
                    this.cancelAction);
        } catch (Throwable throwable) {
            // The exception is kept rather than thrown, so a failed registration is handled like a
            // refused one and is also reported.
            registrationFailure = throwable;
        }
        this.ownership = owned;
        if (ownership == null) {
            safelyRun(this.onStartFailure);
            if (registrationFailure != null) {
                reportFailure(registrationFailure);
            }
            return;
        }

        if (guiProgressAvailable) {
            startProgressTask(action);
        } else {
            startBackgroundTask(action);
        }
    }

    /**
     * A standalone progress window (see showWindow) for work that runs elsewhere. The registry stores the window
     * and returns the one it replaces (e.g. AtomicReference::getAndSet); onWindowClosed runs once it is closed.
     */
    public ProgressWait(UnaryOperator<ProgressWait> windowRegistry, Runnable onWindowClosed) {
        this.mainContent = null;
        this.applicationRoot = null;
        this.title = "Progress";
        this.onSucceeded = () -> {};
        this.onStartFailure = () -> {};
        this.onFailed = () -> {};
        // With no handler, no ownership and no overlay, only showWindow, close and
        // setCancellationMessage have an effect on this instance; setMessage returns early.
        this.guiProgressAvailable = false;
        this.handler = null;
        this.ownership = null;
        this.configuration = Configuration.localAdapter();
        this.windowRegistry = windowRegistry;
        this.onWindowClosed = onWindowClosed;
    }

    public void showWindow(String title, String header, String message) {
        Runnable show = () -> {
            // The registry stores this window and hands back the previous one, which is closed.
            // The replaced != this test stops a second showWindow on the same instance from
            // closing itself.
            ProgressWait replaced = windowRegistry == null ? null : windowRegistry.apply(this);
            if (replaced != null && replaced != this) {
                replaced.close();
            }
            Label headerLabel = new Label(header);
            headerLabel.setFont(Font.font("Arial", FontWeight.BOLD, 16.0d));
            headerLabel.setWrapText(true);
            label = new Label(message);
            label.setWrapText(true);
            VBox box = new VBox(10d, headerLabel, label, new ProgressIndicator());
            box.setAlignment(Pos.CENTER);
            box.setPadding(new Insets(20));
            window = new Stage();
            IPTVBoss.initStageOwner(window);
            // WINDOW_MODAL blocks input only to the owner window set by initStageOwner.
            window.initModality(Modality.WINDOW_MODAL);
            window.setTitle(title);
            window.setScene(new Scene(box, 420, 200));
            window.getScene().getStylesheets().add(IPTVBoss.getStyleSheet());
            // Runs whenever the window is hidden, whether by close() or by the user, and a
            // throwing callback is reported rather than propagated.
            window.setOnHidden(event -> safelyRun(onWindowClosed == null ? () -> {} : onWindowClosed));
            window.show();
        };
        // A Stage may only be created and shown on the FX thread, so calls from elsewhere are
        // posted with runLater.
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }

    // Closes the window shown by showWindow; safe from any thread and more than once.
    public void close() {
        // Re-posts itself to the FX thread. runLater throws once the toolkit has exited, and that
        // exception is ignored.
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(this::close);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (window != null && window.isShowing()) {
            window.hide();
        }
    }

    /**
     * Runs on the FX thread. progressBox is assigned before addCancelButtonIfNeeded because that
     * method returns early while progressBox is null.
     */
    private void createProgressPane() {
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setMaxHeight(50);
        progressIndicator.setMaxWidth(50);
        titleLabel = new Label(title);
        titleLabel.setFont(Font.font("Arial", FontWeight.BOLD, 24.0d));
        titleLabel.setTextFill(Color.BLACK);
        label = new Label("");
        label.setFont(Font.font("Arial", FontWeight.BOLD, 24.0d));
        label.setTextFill(Color.BLACK);
        VBox vBox = new VBox(titleLabel, label, progressIndicator);
        progressBox = vBox;
        addCancelButtonIfNeeded();
        vBox.setSpacing(10d);
        vBox.setAlignment(Pos.CENTER);
        progressPane = new StackPane();
        progressPane.setAlignment(Pos.CENTER);
        progressPane.setStyle("-fx-background-color: rgba(160,160,160,0.7)");
        progressPane.getChildren().add(vBox);
        presentationParent.getChildren().add(progressPane);
    }

    private void startProgressTask(Runnable runnable) {
        // The overlay is built before the worker starts, so label and titleLabel exist for
        // setMessage and setTitle. Any exception in building, starting or syncing goes to
        // failInitialization, which releases the ownership as FAILED.
        Runnable initialize = () -> {
            try {
                createProgressPane();
                startWorker(runnable);
                syncMenuState();
            } catch (Throwable throwable) {
                failInitialization(throwable);
            }
        };
        if (Platform.isFxApplicationThread()) {
            initialize.run();
        } else {
            try {
                // runLater throws IllegalStateException when the FX toolkit is not running; that
                // case is treated as a failed start.
                Platform.runLater(initialize);
            } catch (Throwable throwable) {
                failInitialization(throwable);
            }
        }
    }

    private void startBackgroundTask(Runnable runnable) {
        try {
            Thread worker = new Thread(() -> {
                Throwable failure = runOwnedWorker(runnable);
                if (failure != null) {
                    reportFailure(failure);
                    // An Error is rethrown after reporting so it reaches the thread's
                    // uncaught-exception handling; exceptions are only reported, and onSucceeded
                    // then does not run.
                    if (failure instanceof Error error) {
                        throw error;
                    }
                } else {
                    safelyRun(onSucceeded);
                }
            }, "progress-wait");
            // The worker is handed to the ownership before start(), so the handler knows the
            // thread before runOwnedWorker can release it.
            ownership.setWorker(worker);
            worker.start();
        } catch (Throwable throwable) {
            failInitialization(throwable);
        }
    }

    private void startWorker(Runnable runnable) {
        Task<Void> worker = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Throwable failure = runOwnedWorker(runnable);
                if (failure == null) {
                    return null;
                }
                // Rethrowing with the original type lets the Task record it as getException(); a
                // Throwable that is neither Error nor Exception is wrapped in a RuntimeException.
                if (failure instanceof Error error) {
                    throw error;
                }
                if (failure instanceof Exception exception) {
                    throw exception;
                }
                throw new RuntimeException(failure);
            }
        };
        // JavaFX calls the Task's succeeded and failed handlers on the FX thread, so the overlay
        // is removed there.
        worker.setOnSucceeded(event -> finishFromFxThread(null));
        worker.setOnFailed(event -> finishFromFxThread(
                worker.getException() == null ? workerFailure.get() : worker.getException()));
        Thread thread = new Thread(worker, guiProgressAvailable ? "aed-refresh-progress" : "progress-wait");
        ownership.setWorker(thread);
        thread.start();
    }

    /**
     * Returns null on success or the caught throwable, including a NullPointerException from a
     * null runnable. The finally block releases the ownership before syncing the menu, so the sync
     * sees this operation as finished. The inner finally runs onFailed on the worker thread even
     * if the sync throws, and before the failure is reported.
     */
    private Throwable runOwnedWorker(Runnable runnable) {
        Throwable failure = null;
        try {
            runnable.run();
            return null;
        } catch (Throwable throwable) {
            failure = throwable;
            workerFailure.set(throwable);
            return throwable;
        } finally {
            ownership.release(failure == null
                    ? ProgressWaitHandler.LifecycleState.SUCCEEDED
                    : ProgressWaitHandler.LifecycleState.FAILED);
            try {
                syncMenuState();
            } finally {
                if (failure != null) {
                    safelyRun(onFailed);
                }
            }
        }
    }

    /**
     * Ends the GUI path on the FX thread. The overlay is removed before the failure report or
     * onSucceeded runs, so neither sees it still on screen.
     */
    private void finishFromFxThread(Throwable failure) {
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(() -> finishFromFxThread(failure));
            } catch (Throwable ignored) {
                // Shutdown can reject the final FX callback.
            }
            return;
        }
        removeProgressPane();
        if (failure != null) {
            reportFailure(failure);
        }
        if (failure == null) {
            safelyRun(onSucceeded);
        }
    }

    /**
     * The finally block cleans up even if release throws: overlay removal, onStartFailure, the
     * failure report and the menu resync always run.
     */
    private void failInitialization(Throwable throwable) {
        try {
            ownership.release(ProgressWaitHandler.LifecycleState.FAILED);
        } finally {
            removeProgressPaneIfPossible();
            safelyRun(onStartFailure);
            reportFailure(throwable);
            syncMenuState();
        }
    }

    /**
     * Without a GUI there is nothing on screen, so only the references are cleared.
     */
    private void removeProgressPaneIfPossible() {
        if (!guiProgressAvailable) {
            progressPane = null;
            presentationParent = null;
            return;
        }
        if (Platform.isFxApplicationThread()) {
            removeProgressPane();
            return;
        }
        try {
            Platform.runLater(this::removeProgressPane);
        } catch (Throwable ignored) {
            // The FX toolkit may already be shut down.
        }
    }

    private void removeProgressPane() {
        // Makes removal idempotent; a second call after the overlay is gone returns here.
        if (progressPane == null) {
            return;
        }
        if (presentationParent != null) {
            presentationParent.getChildren().remove(progressPane);
        }
        progressPane = null;
        presentationParent = null;
    }

    /**
     * Only Exceptions go to the application error handler; Errors and other throwables are logged
     * at INFO, or printed to stderr when no logger exists. Any failure while reporting is logged
     * at most and never propagates.
     */
    private void reportFailure(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        try {
            if (throwable instanceof Exception exception && IPTVBoss.getErrorHandler() != null) {
                IPTVBoss.getErrorHandler().handleError(errorName, title, exception);
            } else if (IPTVBoss.getMainLogger() != null) {
                IPTVBoss.getMainLogger().write(throwable.toString(), LogLevel.INFO);
            } else {
                System.err.println(title + ": " + throwable);
            }
        } catch (Throwable reportingFailure) {
            if (IPTVBoss.getMainLogger() != null) {
                try {
                    IPTVBoss.getMainLogger().write(reportingFailure.toString(), LogLevel.INFO);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Disables the menu bar while the handler reports any GUI-blocking operation and enables it
     * otherwise. The menu is left untouched while isXcCloudLeaseLossOverlayActive() is true.
     */
    private void syncMenuState() {
        if (!guiProgressAvailable) {
            return;
        }
        Runnable sync = () -> {
            if (IPTVBoss.getBossMenuBar() != null && !IPTVBoss.isXcCloudLeaseLossOverlayActive()) {
                if (handler.hasGuiBlockingOperations()) {
                    IPTVBoss.getBossMenuBar().disable();
                } else {
                    IPTVBoss.getBossMenuBar().enable();
                }
            }
        };
        if (Platform.isFxApplicationThread()) {
            sync.run();
        } else {
            try {
                Platform.runLater(sync);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Moves the overlay from its local pane to the application layout and marks the operation
     * GUI-blocking, so the menu bar is disabled afterwards.
     */
    public void transferPresentationToApplicationRoot() {
        if (!guiProgressAvailable || applicationRoot == null || progressPane == null) {
            return;
        }
        Runnable transfer = () -> {
            // Checked again inside the posted task because the overlay may have been removed, or
            // already moved, between posting and running.
            if (progressPane == null || presentationParent == applicationRoot) {
                return;
            }
            if (presentationParent != null) {
                presentationParent.getChildren().remove(progressPane);
            }
            applicationRoot.getChildren().add(progressPane);
            presentationParent = applicationRoot;
            handler.setGuiBlocking(ownership, true);
            syncMenuState();
        };
        if (Platform.isFxApplicationThread()) {
            transfer.run();
        } else {
            try {
                Platform.runLater(transfer);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The action is stored and passed to the handler at once. The Cancel button can only be added
     * once progressBox exists; before that, createProgressPane adds it.
     */
    public void setCancelAction(Runnable cancelAction) {
        this.cancelAction = cancelAction;
        handler.setCancellationAction(ownership, cancelAction);
        if (!guiProgressAvailable) {
            return;
        }
        try {
            if (Platform.isFxApplicationThread()) {
                addCancelButtonIfNeeded();
            } else {
                Platform.runLater(this::addCancelButtonIfNeeded);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Idempotent through cancellationRequested. The action runs on the calling thread; a
     * RuntimeException from it is reported, while an Error propagates. The cancellation text is
     * shown in both cases.
     */
    public void requestCancellation() {
        if (cancellationRequested) {
            return;
        }
        cancellationRequested = true;
        if (ownership != null) {
            ownership.markCancellationRequested();
        }
        Runnable action = cancelAction;
        if (action != null) {
            try {
                action.run();
            } catch (RuntimeException exception) {
                reportFailure(exception);
            }
        }
        setCancellationMessage("Cancelling after the current request...");
    }

    private void addCancelButtonIfNeeded() {
        // The cancelButton != null check keeps the box to a single Cancel button.
        if (progressBox == null || cancelAction == null || cancelButton != null) {
            return;
        }
        cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> {
            // The button disables itself on the first click so cancellation is not requested again
            // from the UI.
            cancelButton.setDisable(true);
            requestCancellation();
        });
        progressBox.getChildren().add(cancelButton);
    }

    public void setMessage(String message) {
        // Messages are dropped after cancellation. The flag is checked again inside the posted
        // task so an update queued before the cancel cannot overwrite the cancellation text.
        if (!guiProgressAvailable || label == null || cancellationRequested) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (!cancellationRequested && label != null) {
                    label.setText(message);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the flag even when there is no label. It does not check guiProgressAvailable, so it
     * also updates the label in a standalone window.
     */
    public void setCancellationMessage(String message) {
        cancellationRequested = true;
        if (label == null) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (label != null) {
                    label.setText(message);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void setTitle(String title) {
        if (!guiProgressAvailable || titleLabel == null) {
            return;
        }
        try {
            Platform.runLater(() -> {
                if (titleLabel != null) {
                    titleLabel.setText(title);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    /**
     * A throwing callback, or a null one via its NullPointerException, is reported instead of
     * propagated, so cleanup after the callback still runs.
     */
    private void safelyRun(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            reportFailure(throwable);
        }
    }

    /**
     * guiBlocking and shutdownBlocking are passed to the handler at registration;
     * presentationScope tells it whether the overlay covers the whole application or only a local
     * pane.
     */
    public record Configuration(boolean guiBlocking,
                                boolean shutdownBlocking,
                                ProgressWaitHandler.PresentationScope presentationScope) {
        /**
         * For the application layout or null, local is false, giving (true, true, APPLICATION);
         * for any other pane it gives (false, true, LOCAL).
         */
        public static Configuration defaults(StackPane mainContent) {
            boolean local = mainContent != null && mainContent != IPTVBoss.getLayout();
            return new Configuration(
                    !local,
                    true,
                    local ? ProgressWaitHandler.PresentationScope.LOCAL : ProgressWaitHandler.PresentationScope.APPLICATION);
        }

        /**
         * Used by the standalone-window constructor: (false, false, LOCAL).
         */
        public static Configuration localAdapter() {
            return new Configuration(false, false, ProgressWaitHandler.PresentationScope.LOCAL);
        }
    }
}

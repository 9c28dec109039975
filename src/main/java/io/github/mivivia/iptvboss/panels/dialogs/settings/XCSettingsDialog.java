/*
 * Builds and shows the modal XC settings dialog: the constructor seeds form controls from the
 * shared Config and the stored reload key, wires background actions for pairing, restore, status
 * checks, bootstrap recovery and unlinking through the cloud sync coordinator, then blocks in
 * showAndWait until the user saves or cancels. Pro members get collapsible sections with live
 * summary lines, while other users get a compact URL-and-pairing layout. Three shared boolean
 * properties (paired, restore pending, bootstrap recovery) decide which cloud controls are shown.
 * Every worker thread hands its UI changes back through Platform.runLater, and saving copies
 * control values into Config, falling back to defaults for numbers that do not parse.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.XcBootstrapRecoveryDialog;
import io.github.mivivia.iptvboss.server.XCReloadClientCredentialStore;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCCloudSyncCoordinator;

import java.net.InetAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * All work happens in the constructor, which only returns after the dialog closes; the fields keep
 * the controls that the result converter and button handlers read later.
 */
public class XCSettingsDialog {
    /**
     * Shown by insecureTransportWarning whenever shouldWarnAboutHttpServer accepts the current
     * endpoint, that is, a plain http scheme with a host.
     */
    static final String INSECURE_HTTP_WARNING =
            "Warning: This connection uses unencrypted HTTP. HTTPS is recommended.";

    /**
     * Form controls seeded from the current Config in the constructor; the OK result converter
     * copies their values back, so each one round-trips unchanged if the user never edits it.
     */
    private final TextField updateInterval;
    private final CheckBox enableM3uFetching;
    private final CheckBox showCloudProviderLinks;
    private final CheckBox showTinyUrlLinks;
    private final CheckBox xcEnabled;
    private final TextField serverPort;
    private final TextField serverUrl;
    private final CheckBox includePortInURL;
    private final CheckBox blockDirectConnections;

    /**
     * The start and stop buttons are kept in opposite enabled states, and startXC being disabled
     * is read as "running" by the operations summary binding.
     */
    private final Button startXC;
    private final Button stopXC;
    private final Button manageSyncRuns;

    public XCSettingsDialog() {
        Dialog<Config> dialog = new Dialog<>();
        // A missing authorization counts as non-pro. This flag picks the layout, decides whether
        // the port is folded into the link URL, keeps the dialog open after a successful link, and
        // makes unlinking also turn off cloud sync.
        boolean proMember = IPTVBoss.getBossAuthorization() != null && IPTVBoss.getBossAuthorization().isProMember();
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        dialog.setTitle(new TextFormatter().format("dialogs.xcSettings"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("settings-dialog");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Sizing and placement come from the large-dialog policy relative to the same owner window
        // used above.
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);

        //TRANSLATE
        xcEnabled = new CheckBox(new TextFormatter().format("dialogs.xcEnabled"));
        xcEnabled.setSelected(IPTVBoss.getConfig().isXcEnabled());
        Label serverUrlLabel = new Label(new TextFormatter().format("dialogs.serverUrl"));
        serverUrl = new TextField();
        serverUrl.setText(IPTVBoss.getConfig().getServerUrl());

        Label serverPortLabel = new Label(new TextFormatter().format("dialogs.serverPort"));
        serverPort = new TextField();
        // The int port is turned into text by string concatenation so it can be edited and parsed
        // back on save.
        serverPort.setText("" + IPTVBoss.getConfig().getServerPort());
        includePortInURL = new CheckBox("Include Port in URL");
        includePortInURL.setSelected(IPTVBoss.getConfig().isIncludePortInUrl());

        blockDirectConnections = new CheckBox("Listen on this device only (127.0.0.1)");
        blockDirectConnections.setSelected(IPTVBoss.getConfig().isBlockDirectConnections());
        Label remoteConnectionsHelp = new Label("Selecting this uses the loopback listener. Headless -xc-bind-address and IPTVBOSS_XC_BIND_ADDRESS override this setting.");
        remoteConnectionsHelp.getStyleClass().add("settings-help");
        remoteConnectionsHelp.setWrapText(true);

        //TRANSLATE
        enableM3uFetching = new CheckBox(new TextFormatter().format("dialogs.getFunction"));
        enableM3uFetching.setWrapText(true);
        enableM3uFetching.setSelected(IPTVBoss.getConfig().isM3UFetchingEnabled());

        showCloudProviderLinks = new CheckBox("Show Cloud Provider Links");
        showCloudProviderLinks.setSelected(IPTVBoss.getConfig().isShowCloudProviderLinks());

        showTinyUrlLinks = new CheckBox("Show Tiny Url Links");
        showTinyUrlLinks.setSelected(IPTVBoss.getConfig().isShowTinyUrlLinks());

        //TRANSLATE
        Label updateIntervalLabel = new Label(new TextFormatter().format("dialogs.updateInterval"));
        updateInterval = new TextField();
        updateInterval.setText("" + IPTVBoss.getConfig().getUpdateInterval());
        // A one-row grid, placed later in the operations section of the pro layout.
        GridPane updateIntervalBox = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(updateIntervalBox, 0, updateIntervalLabel, updateInterval);

        XCReloadClientCredentialStore reloadCredentialStore = new XCReloadClientCredentialStore();
        // The read result carries both the secret and whether it could be read at all; when
        // available() is false, the key controls below are disabled and the help text asks for
        // pairing instead.
        XCReloadClientCredentialStore.CredentialRead reloadCredential =
                reloadCredentialStore.loadOrMigrateResult(IPTVBoss.getConfig());

        Label apiKeyLabel = new Label("XC Reload API Key");
        PasswordField apiKeyField = new PasswordField();
        apiKeyField.setText(reloadCredential.secret());
        apiKeyField.setMinWidth(220);
        apiKeyField.setMaxWidth(Double.MAX_VALUE);

        TextField visibleApiKeyField = new TextField();
        // Both fields share one text value through the bidirectional binding, so the toggle only
        // swaps which one is shown and edits made in either reach apiKeyField, which copy and save
        // read.
        visibleApiKeyField.textProperty().bindBidirectional(apiKeyField.textProperty());
        visibleApiKeyField.setMinWidth(220);
        visibleApiKeyField.setMaxWidth(Double.MAX_VALUE);
        visibleApiKeyField.setVisible(false);
        // Hidden and unmanaged, so the plain-text field takes no layout space until the toggle
        // reveals it.
        visibleApiKeyField.setManaged(false);

        Button copyApiKey = Utils.getSvgButton(
                "svg_icons/copy.svg",
                "copy.png",
                16,
                false,
                new TextFormatter().format("dialogs.copyLink")
        );
        // Copies apiKeyField's text, which always matches the visible field because of the
        // binding.
        copyApiKey.setOnAction(event -> Utils.copyToClipboard(apiKeyField.getText()));

        ToggleButton toggle = new ToggleButton("Show Key");
        // Swaps visibility and layout management between the masked and plain fields in one step,
        // so exactly one occupies the StackPane slot, and relabels the toggle to match.
        toggle.setOnAction(event -> {
            boolean show = toggle.isSelected();
            apiKeyField.setVisible(!show);
            apiKeyField.setManaged(!show);
            visibleApiKeyField.setVisible(show);
            visibleApiKeyField.setManaged(show);
            toggle.setText(show ? "Hide Key" : "Show Key");
        });

        StackPane apiKeyInput = new StackPane(apiKeyField, visibleApiKeyField);
        HBox apiKeyRow = new HBox(apiKeyInput, toggle, copyApiKey);
        HBox.setHgrow(apiKeyField, Priority.ALWAYS);
        HBox.setHgrow(apiKeyInput, Priority.ALWAYS);
        apiKeyRow.setAlignment(Pos.CENTER_LEFT);
        apiKeyRow.setSpacing(10);

        // The help text depends on whether the stored key could be read: a readable key asks for a
        // pasted key, an unreadable one asks for pairing.
        Label apiKeyHelp = new Label(reloadCredential.available()
                ? "Create or rotate this key in XC Server Console → API Keys, then paste it here. It is used only to notify Dropbox/Google Drive servers to reload."
                : "Pair this current IPTVBoss installation with XC Server to provision the reload key automatically. It is used only to notify Dropbox/Google Drive servers to reload.");
        apiKeyHelp.getStyleClass().add("settings-help");
        apiKeyHelp.setWrapText(true);

        Label apiKeyStatus = new Label();
        apiKeyStatus.getStyleClass().add("settings-status");
        apiKeyStatus.setWrapText(true);
        // With an unreadable key the field, its plain-text twin, the toggle and the copy button
        // are all disabled, so the key cannot be edited or copied from this dialog.
        if (!reloadCredential.available()) {
            apiKeyStatus.setText("The saved XC reload key cannot be read on this computer. Pair this current IPTVBoss installation with XC Server to provision a new key.");
            apiKeyField.setDisable(true);
            visibleApiKeyField.setDisable(true);
            toggle.setDisable(true);
            copyApiKey.setDisable(true);
        }

        VBox apiKeyBox = new VBox(apiKeyLabel, apiKeyRow, apiKeyHelp, apiKeyStatus);
        apiKeyBox.setSpacing(5);

        stopXC = new Button("Stop Testing Server");
        startXC = new Button("Start Testing Server");

        // The initial button state comes only from whether a server object currently exists.
        if (IPTVBoss.getXCServer() == null) {
            stopXC.setDisable(true);
            startXC.setDisable(false);
        } else {
            startXC.setDisable(true);
            stopXC.setDisable(false);
        }

        // After start or stop the buttons flip without waiting on any result, which also updates
        // the operations summary through startXC's disable property.
        startXC.setOnAction(event -> {
            IPTVBoss.startXC(true);
            startXC.setDisable(true);
            stopXC.setDisable(false);
        });
        stopXC.setOnAction(event -> {
            IPTVBoss.stopXC();
            stopXC.setDisable(true);
            startXC.setDisable(false);
        });
        FlowPane buttons = SettingsSectionSupport.actionRow(startXC, stopXC);
        manageSyncRuns = new Button("Manage Sync Runs");
        manageSyncRuns.setOnAction(event -> new SyncScheduleManagerDialog(null, false));
        Label syncHelp = new Label("Sync runs are managed in the schedule editor.");
        syncHelp.getStyleClass().add("settings-help");
        syncHelp.setWrapText(true);
        VBox vBox = new VBox(manageSyncRuns, syncHelp);
        vBox.setSpacing(10);

        TextField pairingCode = new TextField();
        pairingCode.setPromptText("One-time pairing code");
        // Defaults to the local host name, with a fixed fallback when that lookup fails.
        TextField clientName = new TextField(defaultClientName());
        clientName.setPromptText("Client name");
        Button linkServer = new Button("Link XC Server");
        Button retryDatabaseRestore = new Button("Retry Current Database");
        Button checkServer = new Button("Refresh Cloud Status");
        Button unlinkServer = new Button("Unlink This Installation");
        Button recoverBootstrap = new Button("Repair Bootstrap Server");
        // Paired means the client holds a credential; restore pending comes from that credential's
        // flag and is false when there is none.
        boolean alreadyPaired = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential().isPresent();
        boolean restorePending = IPTVBoss.getXcCloudSyncCoordinator().getClient().credential()
                .map(credential -> credential.restorePending).orElse(false);
        // These properties are the shared state that the pro-layout bindings and the summary read;
        // handlers set them on the FX thread after background work finishes.
        SimpleBooleanProperty pairedState = new SimpleBooleanProperty(alreadyPaired);
        SimpleBooleanProperty restorePendingState = new SimpleBooleanProperty(restorePending);
        SimpleBooleanProperty bootstrapRecoveryState = new SimpleBooleanProperty(false);
        // Holds the status body returned while the server awaits bootstrap, passed to the recovery
        // dialog; a holder object lets the lambdas replace the value even though captured locals
        // must be effectively final.
        AtomicReference<JsonNode> bootstrapRecoveryContext = new AtomicReference<>();
        // Restore pending takes precedence over plain paired when choosing the opening status
        // text.
        Label cloudStatus = new Label(restorePending
                ? "This installation is paired, but the current server database still needs to be restored."
                : alreadyPaired ? "This installation is paired." : "This installation is not paired.");
        cloudStatus.setWrapText(true);
        cloudStatus.setMaxWidth(Double.MAX_VALUE);
        cloudStatus.getStyleClass().add("settings-status");
        // Together these controls form a full-dialog overlay that is stacked above the scroll pane
        // further down and shown while pairing, restore or recovery runs.
        Label pairingProgressMessage = new Label();
        pairingProgressMessage.setWrapText(true);
        pairingProgressMessage.setStyle("-fx-text-fill: black; -fx-font-size: 16px; -fx-font-weight: bold;");
        ProgressIndicator pairingProgressIndicator = new ProgressIndicator();
        pairingProgressIndicator.setMaxSize(56, 56);
        VBox pairingProgressContent = new VBox(pairingProgressMessage, pairingProgressIndicator);
        pairingProgressContent.setAlignment(Pos.CENTER);
        pairingProgressContent.setSpacing(14);
        StackPane pairingProgress = new StackPane(pairingProgressContent);
        pairingProgress.setStyle("-fx-background-color: rgba(160,160,160,0.88);");
        pairingProgress.setVisible(false);
        pairingProgress.setManaged(false);
        // Consuming mouse presses, releases and clicks on the overlay stops them reaching the
        // controls underneath while work is in progress.
        pairingProgress.setOnMousePressed(event -> event.consume());
        pairingProgress.setOnMouseReleased(event -> event.consume());
        pairingProgress.setOnMouseClicked(event -> event.consume());

        linkServer.setOnAction(event -> {
            String effectiveUrl = buildEffectiveServerUrl(serverUrl.getText(), serverPort.getText(), proMember && includePortInURL.isSelected());
            // Starts unconfirmed; proMember is passed as stayOpenAfterSuccess, so pro members keep
            // the dialog open after linking while others see it close and get a completion alert.
            runLinkAction(dialog, linkServer, retryDatabaseRestore, cloudStatus, pairingCode, clientName, effectiveUrl,
                    false, pairingProgress, pairingProgressMessage, pairedState, restorePendingState, proMember);
        });
        retryDatabaseRestore.setOnAction(event -> runRestoreAction(dialog, retryDatabaseRestore, cloudStatus,
                pairingProgress, pairingProgressMessage, pairedState, restorePendingState, proMember));
        // Uses the overload that re-enables the button after success; the status call runs on the
        // worker thread and its results are applied on the FX thread.
        checkServer.setOnAction(event -> runCloudAction(checkServer, cloudStatus, "Checking XC Server...", () -> {
            var response = IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
            Platform.runLater(() -> {
                // Recovery is needed only for a successful response whose bootstrapPending is
                // true; a missing field reads as false.
                boolean needsRecovery = response.success()
                        && response.body().path("bootstrapPending").asBoolean(false);
                bootstrapRecoveryState.set(needsRecovery);
                bootstrapRecoveryContext.set(needsRecovery ? response.body() : null);
                // Example: currentRevision 42 and uptimeMillis 90061000 show "Online · backup 42 ·
                // uptime 1d 1h 1m"; a failed response shows its message instead.
                cloudStatus.setText(needsRecovery
                        ? "XC Server retained this pairing but is awaiting database bootstrap."
                        : response.success()
                                ? "Online · backup " + response.body().path("currentRevision").asLong()
                                        + " · uptime " + formatDuration(response.body().path("uptimeMillis").asLong())
                                : response.message());
            });
        }));
        recoverBootstrap.setOnAction(event -> {
            // Pending bootstrap status is stored in the context holder by the status handler and
            // by the opening check, and it is cleared after a successful recovery.
            XcBootstrapRecoveryDialog.RecoveryChoice choice = XcBootstrapRecoveryDialog.show(
                    dialog.getDialogPane().getScene().getWindow(), bootstrapRecoveryContext.get(), proMember);
            // Choosing NOT_NOW changes only the status text; recovery state and controls stay as
            // they are, so the button remains available.
            if (choice.action() == XcBootstrapRecoveryDialog.Action.NOT_NOW) {
                cloudStatus.setText("Recovery deferred. XC cloud editing remains read-only.");
                return;
            }
            // The recovery button and OK/Cancel are disabled while the overlay blocks the rest of
            // the dialog.
            recoverBootstrap.setDisable(true);
            setDialogSubmissionDisabled(dialog, true);
            // Any action other than KEEP_PAIRING and UNPAIR_AND_REPAIR falls through to the reset
            // message, matching the final else-if branch below.
            String progressMessage = choice.action() == XcBootstrapRecoveryDialog.Action.KEEP_PAIRING
                    ? "Uploading this GUI database and rebuilding XC Server..."
                    : choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR
                            ? "Unpairing this GUI from XC Server..."
                            : "Resetting XC Server pairing and cloud history...";
            showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
            Thread recoveryThread = new Thread(() -> {
                boolean success;
                String message;
                // Both actions other than KEEP_PAIRING end with this installation unpaired.
                boolean unpaired = choice.action() != XcBootstrapRecoveryDialog.Action.KEEP_PAIRING;
                if (choice.action() == XcBootstrapRecoveryDialog.Action.UNPAIR_AND_REPAIR) {
                    var reset = IPTVBoss.getXcCloudSyncCoordinator().unpair();
                    success = reset.success();
                    message = reset.message();
                } else if (choice.action() == XcBootstrapRecoveryDialog.Action.RESET_AND_UNPAIR) {
                    var reset = IPTVBoss.getXcCloudSyncCoordinator().resetAndUnpair("RESET");
                    success = reset.success();
                    message = reset.message();
                } else {
                    // The KEEP_PAIRING path counts as successful only when the coordinator's
                    // startup state is READY; any other state keeps the recovery controls
                    // available.
                    var recovered = IPTVBoss.getXcCloudSyncCoordinator().recoverBootstrap(choice.retainedClientIds());
                    success = recovered.state() == XCCloudSyncCoordinator.StartupResult.State.READY;
                    message = recovered.message();
                }
                // The overlay, OK/Cancel and the button are restored on every outcome; on failure
                // only the message changes, leaving the recovery state set so the user can retry.
                Platform.runLater(() -> {
                    hidePairingProgress(pairingProgress);
                    setDialogSubmissionDisabled(dialog, false);
                    recoverBootstrap.setDisable(false);
                    cloudStatus.setText(message);
                    if (!success) {
                        return;
                    }
                    bootstrapRecoveryState.set(false);
                    bootstrapRecoveryContext.set(null);
                    // The pro layout reacts to pairedState through bindings, but the non-pro
                    // buttons are not bound, so their enabled states are set by hand here.
                    if (unpaired) {
                        pairedState.set(false);
                        restorePendingState.set(false);
                        if (!proMember) {
                            linkServer.setDisable(false);
                            checkServer.setDisable(true);
                            unlinkServer.setDisable(true);
                        }
                    } else {
                        pairedState.set(true);
                        restorePendingState.set(false);
                    }
                });
            }, "xc-bootstrap-recovery-settings");
            // Daemon threads do not keep the JVM alive if the application exits during the call.
            recoveryThread.setDaemon(true);
            recoveryThread.start();
        });
        unlinkServer.setOnAction(event -> {
            // Unpublished GUI edits switch the confirmation text to warn that they will be left
            // behind.
            boolean unpublishedEdits = IPTVBoss.isGuiBackupDirty();
            String confirmationMessage = unpublishedEdits
                    ? "This GUI has unpublished database edits. They will not be sent to XC Server and may be replaced the next time this installation is paired. The server will remain authoritative with its latest published backup."
                    : "This revokes this installation on XC Server and removes its local token. If XC Server is unreachable, the local pairing will still be removed and the old server-side pairing may remain until the server is reachable. XC Server sync and backup history are retained.";
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION, confirmationMessage, ButtonType.CANCEL, ButtonType.OK);
            confirmation.setHeaderText(unpublishedEdits
                    ? "Unlink and leave unpublished edits behind?"
                    : "Unlink this IPTVBoss installation?");
            configureAlert(confirmation, dialog.getDialogPane().getScene().getWindow());
            // Closing the alert without a choice counts as Cancel, so only an explicit OK
            // proceeds.
            if (confirmation.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            // proMember is the re-enable flag: for non-pro users the unlink button stays disabled
            // after success, while for pro members the bindings hide it once pairedState becomes
            // false.
            runCloudAction(unlinkServer, cloudStatus, "Unlinking...", proMember, () -> {
                var unpair = IPTVBoss.getXcCloudSyncCoordinator().unpair();
                if (!unpair.success()) {
                    // Throwing lets runCloudAction show the message and re-enable the button;
                    // nothing below runs, so config, the dirty flag and pairing state stay
                    // unchanged.
                    throw new IllegalStateException(unpair.message());
                }
                if (proMember) {
                    // For pro members cloud sync is turned off in Config right away, independent
                    // of whether the dialog is later saved.
                    IPTVBoss.getConfig().setXcCloudSyncEnabled(false);
                }
                IPTVBoss.clearGuiBackupDirty();
                String completionMessage = proMember
                        ? unpair.message() + " XC Server sync is disabled."
                        : unpair.message();
                // Pairing state and the pairing code are reset on the FX thread; the non-pro
                // buttons are set manually because that layout has no bindings.
                Platform.runLater(() -> {
                    pairedState.set(false);
                    restorePendingState.set(false);
                    pairingCode.clear();
                    if (!proMember) {
                        linkServer.setDisable(false);
                        retryDatabaseRestore.setVisible(false);
                        retryDatabaseRestore.setManaged(false);
                        checkServer.setDisable(true);
                        unlinkServer.setDisable(true);
                    }
                    cloudStatus.setText(completionMessage);
                });
            });
        });

        VBox box;
        // Both layouts share the same handlers and state; only how controls are arranged and
        // whether visibility is bound differ.
        if (proMember) {
            VBox cloudSection = new VBox(10);
            cloudSection.getStyleClass().add("settings-section-content");
            GridPane connectionGrid = SettingsSectionSupport.formGrid();
            SettingsSectionSupport.addFormRow(connectionGrid, 0, serverUrlLabel, serverUrl);
            SettingsSectionSupport.addFormRow(connectionGrid, 1, serverPortLabel, serverPort);
            SettingsSectionSupport.addSpanningRow(connectionGrid, 2, includePortInURL);
            Label effectiveEndpoint = new Label();
            effectiveEndpoint.getStyleClass().add("settings-help");
            effectiveEndpoint.setWrapText(true);
            // The endpoint preview recomputes whenever the URL, the port or the checkbox changes;
            // the checkbox is applied directly because this branch is pro-only.
            effectiveEndpoint.textProperty().bind(Bindings.createStringBinding(() ->
                            "Connection address: " + buildEffectiveServerUrl(
                                    serverUrl.getText(), serverPort.getText(), includePortInURL.isSelected()),
                    serverUrl.textProperty(), serverPort.textProperty(), includePortInURL.selectedProperty()));
            SettingsSectionSupport.addSpanningRow(connectionGrid, 3, effectiveEndpoint);
            // Uses the same effective URL as the preview, so a port added to an http URL still
            // triggers the warning.
            Label insecureTransportWarning = insecureTransportWarning(
                    () -> buildEffectiveServerUrl(serverUrl.getText(), serverPort.getText(), includePortInURL.isSelected()),
                    serverUrl.textProperty(), serverPort.textProperty(), includePortInURL.selectedProperty()
            );
            SettingsSectionSupport.addSpanningRow(connectionGrid, 4, insecureTransportWarning);
            Label pairingGuidance = new Label("Link this installation before enabling cloud database sync.");
            pairingGuidance.getStyleClass().add("settings-help");
            pairingGuidance.setWrapText(true);
            // Binding managed to visible, repeated for each group below, makes hidden groups take
            // no layout space.
            pairingGuidance.visibleProperty().bind(pairedState.not());
            pairingGuidance.managedProperty().bind(pairingGuidance.visibleProperty());

            GridPane pairingGrid = SettingsSectionSupport.formGrid();
            SettingsSectionSupport.addFormRow(pairingGrid, 0, new Label("Client Name"), clientName);
            SettingsSectionSupport.addFormRow(pairingGrid, 1, new Label("Pairing Code"), pairingCode);
            VBox unpairedControls = new VBox(10, pairingGrid, SettingsSectionSupport.actionRow(linkServer));
            unpairedControls.visibleProperty().bind(pairedState.not());
            unpairedControls.managedProperty().bind(unpairedControls.visibleProperty());
            FlowPane retryActions = SettingsSectionSupport.actionRow(retryDatabaseRestore);
            // The retry row appears only while a restore is pending.
            retryActions.visibleProperty().bind(restorePendingState);
            retryActions.managedProperty().bind(retryActions.visibleProperty());
            FlowPane pairedActions = SettingsSectionSupport.actionRow(checkServer);
            VBox pairedControls = new VBox(8, pairedActions, unlinkServer);
            pairedControls.visibleProperty().bind(pairedState);
            pairedControls.managedProperty().bind(pairedControls.visibleProperty());
            // Status refresh is hidden during a pending restore or bootstrap recovery, while
            // unlink stays available whenever paired.
            pairedActions.visibleProperty().bind(restorePendingState.not()
                    .and(bootstrapRecoveryState.not()));
            pairedActions.managedProperty().bind(pairedActions.visibleProperty());
            unlinkServer.getStyleClass().add("settings-destructive-button");
            Label recoveryWarning = new Label("The paired XC Server is in bootstrap mode. Editing remains read-only until the server is recovered or unpaired.");
            recoveryWarning.setWrapText(true);
            recoveryWarning.getStyleClass().add("settings-status");
            VBox recoveryControls = new VBox(8, recoveryWarning, recoverBootstrap);
            // Recovery controls appear only when paired and the server reported pending bootstrap.
            recoveryControls.visibleProperty().bind(pairedState.and(bootstrapRecoveryState));
            recoveryControls.managedProperty().bind(recoveryControls.visibleProperty());
            Label immediateCloudHelp = new Label("Link, retry, and unlink actions apply immediately. Local backups are managed in Cloud & Backups.");
            immediateCloudHelp.getStyleClass().add("settings-help");
            immediateCloudHelp.setWrapText(true);
            cloudSection.getChildren().addAll(connectionGrid, pairingGuidance, unpairedControls, retryActions, recoveryControls,
                    pairedControls, cloudStatus, immediateCloudHelp);

            VBox serverSection = SettingsSectionSupport.sectionContent(
                    xcEnabled,
                    blockDirectConnections,
                    remoteConnectionsHelp
            );
            VBox outputSection = SettingsSectionSupport.sectionContent(
                    enableM3uFetching,
                    showCloudProviderLinks,
                    showTinyUrlLinks
            );
            Label consoleSecurityHelp = new Label("Manage the administrator account, section PIN, and section locks in XC Server Console → Console Security.");
            consoleSecurityHelp.getStyleClass().add("settings-help");
            consoleSecurityHelp.setWrapText(true);
            VBox testingServerSection = SettingsSectionSupport.sectionContent(
                    apiKeyBox,
                    new Separator(),
                    buttons,
                    consoleSecurityHelp
            );
            Label immediateOperationsHelp = new Label("Testing server actions apply immediately.");
            immediateOperationsHelp.getStyleClass().add("settings-help");
            VBox operationsSection = SettingsSectionSupport.sectionContent(
                    updateIntervalBox,
                    immediateOperationsHelp,
                    new Separator(),
                    vBox
            );
            Label cloudSummary = SettingsSectionSupport.summaryLabel();
            // Each summary binding must list every property its lambda reads; a property left out
            // would let the text go stale.
            cloudSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> cloudSummary(
                            pairedState.get(),
                            restorePendingState.get(),
                            buildEffectiveServerUrl(serverUrl.getText(), serverPort.getText(), includePortInURL.isSelected())
                    ),
                    pairedState, restorePendingState, serverUrl.textProperty(), serverPort.textProperty(),
                    includePortInURL.selectedProperty()));
            Label serverSummary = SettingsSectionSupport.summaryLabel();
            serverSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> serverSummary(xcEnabled.isSelected(), blockDirectConnections.isSelected()),
                    xcEnabled.selectedProperty(), blockDirectConnections.selectedProperty()));
            Label outputSummary = SettingsSectionSupport.summaryLabel();
            outputSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> outputSummary(enableM3uFetching.isSelected(), showCloudProviderLinks.isSelected(), showTinyUrlLinks.isSelected()),
                    enableM3uFetching.selectedProperty(), showCloudProviderLinks.selectedProperty(),
                    showTinyUrlLinks.selectedProperty()));
            Label testingServerSummary = SettingsSectionSupport.summaryLabel();
            testingServerSummary.setText("Reload credential and local server controls");
            Label operationsSummary = SettingsSectionSupport.summaryLabel();
            // A disabled start button is passed as "running", following the start and stop
            // handlers that flip the two buttons.
            operationsSummary.textProperty().bind(Bindings.createStringBinding(
                    () -> operationsSummary(startXC.isDisable(), updateInterval.getText()),
                    startXC.disableProperty(), updateInterval.textProperty()));

            box = new VBox(10,
                    SettingsSectionSupport.sectionPane("XC Cloud Database", cloudSummary, cloudSection, true, true),
                    SettingsSectionSupport.sectionPane("Server & Network", serverSummary, serverSection, false, false),
                    SettingsSectionSupport.sectionPane("Output & Links", outputSummary, outputSection, false, false),
                    SettingsSectionSupport.sectionPane("Testing Server", testingServerSummary, testingServerSection, false, false),
                    SettingsSectionSupport.sectionPane("Operations & Sync Runs", operationsSummary, operationsSection, false, false)
                );
        } else {
            // The non-pro warning checks only the raw URL text, because links from this layout
            // never include the port.
            VBox serverUrlBox = new VBox(serverUrlLabel, serverUrl);
            serverUrlBox.setMinWidth(100);
            Label insecureTransportWarning = insecureTransportWarning(serverUrl::getText, serverUrl.textProperty());
            serverUrlBox.getChildren().add(insecureTransportWarning);
            HBox cloudButtons = new HBox(linkServer, retryDatabaseRestore, checkServer, unlinkServer);
            cloudButtons.setSpacing(8);
            VBox cloudSyncBox = new VBox(new Label("XC SERVER PAIRING"), new Label("Client Name"), clientName,
                    new Label("Pairing Code"), pairingCode, cloudButtons, cloudStatus);
            cloudSyncBox.setSpacing(7);
            // Recovery is the one bound control here; the other non-pro cloud buttons are enabled
            // and shown by hand in the handlers.
            recoverBootstrap.visibleProperty().bind(pairedState.and(bootstrapRecoveryState));
            recoverBootstrap.managedProperty().bind(recoverBootstrap.visibleProperty());
            cloudSyncBox.getChildren().add(recoverBootstrap);
            // Linking starts disabled when already paired, and retry is shown only if a restore
            // was pending at open.
            linkServer.setDisable(alreadyPaired);
            retryDatabaseRestore.setVisible(restorePending);
            retryDatabaseRestore.setManaged(restorePending);
            // Controls not placed in this layout keep the values they were seeded with, so saving
            // writes those Config values back unchanged.
            box = new VBox(serverUrlBox, cloudSyncBox);
        }
        box.setSpacing(15);

        ScrollPane scrollPane = new ScrollPane(box);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Save Settings");

        // The overlay is the second child, so it paints above the scroll pane when visible.
        StackPane dialogContent = new StackPane(scrollPane, pairingProgress);
        dialog.getDialogPane().setContent(dialogContent);
        // For paired installs a background status check runs at open and only touches the UI when
        // bootstrap is pending; failures and other responses leave the status text unchanged.
        if (alreadyPaired) {
            Thread bootstrapStatusThread = new Thread(() -> {
                var response = IPTVBoss.getXcCloudSyncCoordinator().getClient().status();
                if (response.success() && response.body().path("bootstrapPending").asBoolean(false)) {
                    Platform.runLater(() -> {
                        bootstrapRecoveryContext.set(response.body());
                        bootstrapRecoveryState.set(true);
                        cloudStatus.setText("XC Server retained this pairing but is awaiting database bootstrap.");
                    });
                }
            }, "xc-bootstrap-settings-status");
            bootstrapStatusThread.setDaemon(true);
            bootstrapStatusThread.start();
        }
        // Consuming the close request keeps the dialog open while the overlay shows that work is
        // running.
        dialog.setOnCloseRequest(event -> {
            if (pairingProgress.isVisible()) {
                event.consume();
            }
        });

        // Focus is requested in a later pulse, after the dialog content is laid out.
        Platform.runLater(serverUrl::requestFocus);

        // Runs on the OK or Cancel press; only OK changes Config, and any other button yields
        // null.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                config.setXcEnabled(xcEnabled.isSelected());
                config.setServerUrl(serverUrl.getText());
                config.setIncludePortInUrl(includePortInURL.isSelected());
                config.setBlockDirectConnections(blockDirectConnections.isSelected());

                // A blank key skips saving and leaves the stored credential untouched.
                if (!apiKeyField.getText().isBlank()) {
                    try {
                        reloadCredentialStore.save(apiKeyField.getText());
                    } catch (IllegalStateException ex) {
                        apiKeyStatus.setText("The XC reload key could not be saved. Check access to the IPTVBoss data folder, then pair this installation with XC Server to provision a new key.");
                        // By this point the four setters above have already been applied to the
                        // shared Config object; only the remaining fields are skipped.
                        return null;
                    }
                }

                // Text that does not parse as an int, such as "80a" or an empty field, saves the
                // port as 8001.
                int serverPortNum;
                try {
                    serverPortNum = Integer.parseInt(serverPort.getText());
                } catch (NumberFormatException ex) {
                    serverPortNum = 8001;
                }
                config.setServerPort(serverPortNum);

                config.setM3UFetchingEnabled(enableM3uFetching.isSelected());
                config.setShowCloudProviderLinks(showCloudProviderLinks.isSelected());
                config.setShowTinyUrlLinks(showTinyUrlLinks.isSelected());

                // Unparsable interval text saves 30, which the operations summary labels as
                // minutes.
                int updateTime;
                try {
                    updateTime = Integer.parseInt(updateInterval.getText());
                } catch (NumberFormatException ex) {
                    updateTime = 30;
                }
                config.setUpdateInterval(updateTime);

                return config;
            }
            return null;
        });

        // Blocks until the dialog closes, whether by Save, Cancel or a close from a link result.
        dialog.showAndWait();

        // The menu is refreshed after every close, saved or not, when a menu bar exists.
        if (IPTVBoss.getBossMenuBar() != null) {
            IPTVBoss.getBossMenuBar().updateBossMenu();
        }
    }

    static String cloudSummary(boolean paired, boolean restorePending, String endpoint) {
        String state = restorePending ? "Restore required" : paired ? "Paired" : "Not paired";
        String sync = restorePending ? "Sync pending" : paired ? "Backups managed in Cloud & Backups" : "Sync unavailable";
        String safeEndpoint = endpoint == null || endpoint.isBlank() ? "No server URL" : endpoint;
        return state + " · " + sync + " · " + safeEndpoint;
    }

    /**
     * Example: (true, true) gives "Enabled · Loopback listener".
     */
    static String serverSummary(boolean enabled, boolean blockDirectConnections) {
        return (enabled ? "Enabled" : "Disabled") + " · "
                + (blockDirectConnections ? "Loopback listener" : "All-interface listener");
    }

    /**
     * Example: (true, false, true) gives "M3U on · Cloud links off · TinyURL on".
     */
    static String outputSummary(boolean m3uEnabled, boolean cloudLinks, boolean tinyUrlLinks) {
        return "M3U " + onOff(m3uEnabled) + " · Cloud links " + onOff(cloudLinks)
                + " · TinyURL " + onOff(tinyUrlLinks);
    }

    /**
     * A null or blank interval shows a dash and other text is trimmed, so (true, " 15 ") gives
     * "Testing server running · Update every 15 min".
     */
    static String operationsSummary(boolean running, String interval) {
        String safeInterval = interval == null || interval.isBlank() ? "—" : interval.trim();
        return (running ? "Testing server running" : "Testing server stopped") + " · Update every " + safeInterval + " min";
    }

    private static String onOff(boolean enabled) {
        return enabled ? "on" : "off";
    }

    /**
     * Any failure in the host name lookup falls back to a fixed client name.
     */
    private static String defaultClientName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {
            return "IPTVBoss GUI";
        }
    }

    /**
     * Trims the URL and strips every trailing slash. When no port is wanted or the result is
     * blank, that text is returned as is. A URL that already names a port is kept, and otherwise
     * it is rebuilt from its parts with the parsed port. Any exception, including null or
     * unparsable port text, returns the slash-stripped URL.
     */
    static String buildEffectiveServerUrl(String url, String portText, boolean includePort) {
        String normalized = url == null ? "" : url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (!includePort || normalized.isBlank()) {
            return normalized;
        }
        try {
            URI uri = URI.create(normalized);
            if (uri.getPort() >= 0) {
                return normalized;
            }
            int port = Integer.parseInt(portText.trim());
            return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port,
                    uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
        } catch (Exception ignored) {
            return normalized;
        }
    }

    /**
     * Warns only for a case-insensitive http scheme with a parsed host; https, a missing scheme, a
     * missing host, blank input or a URI that will not parse all give false.
     */
    static boolean shouldWarnAboutHttpServer(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(endpoint.trim());
            return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The supplier is evaluated inside the binding, so the caller must pass every observable it
     * reads as a dependency or the warning will not update.
     */
    private static Label insecureTransportWarning(
            Supplier<String> endpointSupplier,
            Observable... dependencies
    ) {
        Label warning = new Label(INSECURE_HTTP_WARNING);
        warning.setWrapText(true);
        warning.getStyleClass().add("settings-status");
        warning.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> shouldWarnAboutHttpServer(endpointSupplier.get()),
                dependencies
        ));
        warning.managedProperty().bind(warning.visibleProperty());
        return warning;
    }

    /**
     * Two-phase link: the first call goes unconfirmed, and if the coordinator answers that
     * confirmation is needed, the user is asked and the method calls itself with confirmation set.
     * Between attempts the overlay is hidden and the buttons are re-enabled, then the next attempt
     * disables them again.
     */
    private static void runLinkAction(
            Dialog<Config> dialog,
            Button linkButton,
            Button retryButton,
            Label status,
            TextField pairingCode,
            TextField clientName,
            String serverUrl,
            boolean confirmedDatabaseReplace,
            StackPane pairingProgress,
            Label pairingProgressMessage,
            SimpleBooleanProperty pairedState,
            SimpleBooleanProperty restorePendingState,
            boolean stayOpenAfterSuccess
    ) {
        linkButton.setDisable(true);
        setDialogSubmissionDisabled(dialog, true);
        String progressMessage = confirmedDatabaseReplace
                ? "Pairing and restoring the current server database..."
                : "Checking XC Server...";
        status.setText(progressMessage);
        showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
        // The code and name are read from the text fields on the worker thread at the moment the
        // link call starts.
        Thread thread = new Thread(() -> {
            var result = IPTVBoss.getXcCloudSyncCoordinator().link(
                    serverUrl, pairingCode.getText(), clientName.getText(), confirmedDatabaseReplace);
            Platform.runLater(() -> {
                hidePairingProgress(pairingProgress);
                linkButton.setDisable(false);
                setDialogSubmissionDisabled(dialog, false);
                // The confirmation alert and the confirmed retry run on the FX thread, and the
                // retry starts a fresh worker thread.
                if (result.confirmationRequired()) {
                    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                            "This will replace the database currently open in this IPTVBoss installation. A verified local safety backup will be created immediately before restore.",
                            ButtonType.CANCEL, ButtonType.OK);
                    confirmation.setHeaderText("Restore the initialized XC Server database?");
                    configureAlert(confirmation, dialog.getDialogPane().getScene().getWindow());
                    if (confirmation.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                        runLinkAction(dialog, linkButton, retryButton, status, pairingCode, clientName, serverUrl,
                                true, pairingProgress, pairingProgressMessage, pairedState, restorePendingState, stayOpenAfterSuccess);
                    } else {
                        // Declining leaves pairing state untouched and reports that the local
                        // database was kept.
                        status.setText("Pairing cancelled. The local database was not changed.");
                    }
                    return;
                }
                handleLinkResult(dialog, linkButton, retryButton, status, pairingCode, result, pairedState,
                        restorePendingState, stayOpenAfterSuccess);
            });
        }, "xc-cloud-link-and-restore");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same overlay-and-worker pattern as linking, but with no link button or pairing code, so
     * handleLinkResult receives null for both.
     */
    private static void runRestoreAction(
            Dialog<Config> dialog,
            Button retryButton,
            Label status,
            StackPane pairingProgress,
            Label pairingProgressMessage,
            SimpleBooleanProperty pairedState,
            SimpleBooleanProperty restorePendingState,
            boolean stayOpenAfterSuccess
    ) {
        retryButton.setDisable(true);
        setDialogSubmissionDisabled(dialog, true);
        String progressMessage = "Downloading, restoring, and preparing the current XC Server database...";
        status.setText(progressMessage);
        showPairingProgress(pairingProgress, pairingProgressMessage, progressMessage);
        Thread thread = new Thread(() -> {
            var result = IPTVBoss.getXcCloudSyncCoordinator().restoreCurrentServerDatabase();
            Platform.runLater(() -> {
                hidePairingProgress(pairingProgress);
                retryButton.setDisable(false);
                setDialogSubmissionDisabled(dialog, false);
                handleLinkResult(dialog, null, retryButton, status, null, result, pairedState,
                        restorePendingState, stayOpenAfterSuccess);
            });
        }, "xc-cloud-retry-current-database");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Checks run in a fixed order. A pending restore marks paired, shows retry and stops. A
     * failure marks paired only when the result says it is. A success marks paired, clears the
     * code, then either hands a read-only lease to the application or closes with a completion
     * alert, unless asked to stay open.
     */
    private static void handleLinkResult(
            Dialog<Config> dialog,
            Button linkButton,
            Button retryButton,
            Label status,
            TextField pairingCode,
            XCCloudSyncCoordinator.LinkResult result,
            SimpleBooleanProperty pairedState,
            SimpleBooleanProperty restorePendingState,
            boolean stayOpenAfterSuccess
    ) {
        status.setText(result.message());
        if (result.restorePending()) {
            pairedState.set(true);
            restorePendingState.set(true);
            retryButton.setVisible(true);
            retryButton.setManaged(true);
            // The link button is null when called from the restore path, hence the check here and
            // below.
            if (linkButton != null) {
                linkButton.setDisable(true);
            }
            return;
        }
        if (!result.success()) {
            if (result.paired()) {
                pairedState.set(true);
                restorePendingState.set(false);
                if (linkButton != null) {
                    linkButton.setDisable(true);
                }
            }
            return;
        }
        pairedState.set(true);
        restorePendingState.set(false);
        if (pairingCode != null) {
            pairingCode.clear();
        }
        if (result.readOnly()) {
            dialog.close();
            // The lease handler is queued for a later pulse, after the dialog has closed.
            Platform.runLater(() -> IPTVBoss.handleXcCloudEditorLeaseLost(result.lease()));
        } else if (!stayOpenAfterSuccess) {
            dialog.close();
            Platform.runLater(() -> {
                Alert completed = new Alert(Alert.AlertType.INFORMATION, result.message(), ButtonType.CLOSE);
                completed.setTitle("XC Server");
                completed.setHeaderText("XC Server pairing complete");
                // The completion alert is owned by the main stage, since the settings dialog has
                // already closed.
                configureAlert(completed, IPTVBoss.getStage());
                completed.showAndWait();
            });
        }
    }

    /**
     * lookupButton returns null for a button type not on the pane, so each button is checked
     * before toggling.
     */
    private static void setDialogSubmissionDisabled(Dialog<Config> dialog, boolean disabled) {
        Node ok = dialog.getDialogPane().lookupButton(ButtonType.OK);
        if (ok != null) {
            ok.setDisable(disabled);
        }
        Node cancel = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancel != null) {
            cancel.setDisable(disabled);
        }
    }

    private static void showPairingProgress(StackPane progress, Label message, String text) {
        message.setText(text);
        progress.setManaged(true);
        progress.setVisible(true);
        // toFront keeps the overlay topmost among the StackPane's children.
        progress.toFront();
    }

    private static void hidePairingProgress(StackPane progress) {
        progress.setVisible(false);
        progress.setManaged(false);
    }

    /**
     * Gives alerts the same owner handling and stylesheet as the settings dialog, plus their own
     * style class.
     */
    private static void configureAlert(Alert alert, Window owner) {
        IPTVBoss.initDialogOwner(alert, owner);
        alert.getDialogPane().getStyleClass().add("xc-settings-alert");
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
    }

    /**
     * Convenience overload that re-enables the button after success as well as after failure.
     */
    private static void runCloudAction(Button button, Label status, String progress, Runnable action) {
        runCloudAction(button, status, progress, true, action);
    }

    /**
     * Disables the button, shows the progress text and runs the action on a daemon thread. An
     * exception's message, or its class name when the message is null, replaces the status. The
     * button is re-enabled after any failure and after success only when asked. The action runs
     * off the FX thread, so it must post its own UI changes through Platform.runLater.
     */
    private static void runCloudAction(
            Button button,
            Label status,
            String progress,
            boolean reenableAfterSuccess,
            Runnable action
    ) {
        button.setDisable(true);
        status.setText(progress);
        Thread thread = new Thread(() -> {
            boolean succeeded = false;
            try {
                action.run();
                succeeded = true;
            } catch (Exception e) {
                Platform.runLater(() -> status.setText(e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage()));
            } finally {
                if (!succeeded || reenableAfterSuccess) {
                    Platform.runLater(() -> button.setDisable(false));
                }
            }
        }, "xc-cloud-settings-action");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Negative input clamps to zero and leftover seconds are dropped; for example 3723000 ms gives
     * 3723 s, shown as "0d 1h 2m".
     */
    private static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis / 1000);
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        return days + "d " + hours + "h " + minutes + "m";
    }

}

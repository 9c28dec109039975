/*
 * Builds and shows a modal settings dialog. The dialog loads the shared Config into JavaFX
 * controls, checks the numeric and API-key inputs through boolean bindings, and, when Save is
 * pressed, writes the values back into that same Config object. Saving also applies side effects:
 * it swaps the cloud provider helper, releases sync locks and leases, updates the log level, and
 * refreshes any open layout panes. The constructor wires every control, listener and binding, then
 * blocks in showAndWait, so creating an instance shows the dialog until it closes. Some actions
 * write to Config straight away instead of waiting for Save: authorization, clearing the provider,
 * editing global M3U tags and expanding the layout editor section. Package-private static helpers
 * build the collapsed-section summary text and the cloud-provider visibility flags.
 */
package io.github.mivivia.iptvboss.panels.dialogs.settings;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.dialogs.M3uOutputTagsDialog;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.DatabaseSyncProvider;
import io.github.mivivia.iptvboss.utils.LayoutEditorLogoSize;
import io.github.mivivia.iptvboss.utils.LayoutEditorPreviewSize;
import io.github.mivivia.iptvboss.utils.WindowBoundsUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.DropboxUtil;
import io.github.mivivia.iptvboss.utils.cloudproviders.GoogleDriveUtil;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Instance fields are shared by the constructor's lambdas and by updateStrings, lockPro and
 * unlockPro, so all of them act on the one set of controls the dialog is showing.
 */
public class SettingsDialog {

    /**
     * Root content node of the dialog; it is also passed to getToken when authorizing, so the
     * provider helper gets a node from this dialog.
     */
    private final StackPane panel;
    private final TextField userAgent;
    private final ComboBox<String> language;
    private final TextField appKey;
    private final TextField appSecret;
    private final ComboBox<String> logLevel;
    private final ComboBox<String> logTimeZone;
    private final ComboBox<LayoutEditorLogoSize> layoutEditorLogoSize;
    private final ComboBox<LayoutEditorPreviewSize> layoutEditorFullPreviewSize;
    private final TextField timeout;
    private final TextField backupDays;
    /**
     * The caption is fixed English text rather than a TextFormatter key, so updateStrings resets
     * it to the same literal.
     */
    private final Button m3uTagsButton = new Button("Global M3U Tags");
    private final CheckBox tinyUrlEnabled = new CheckBox("Use TinyURL Shortener");
    /**
     * Created as a PasswordField in the constructor so the key is masked; it is disabled whenever
     * the TinyURL checkbox is cleared.
     */
    private final TextField tinyUrlKey;

    /**
     * The label texts come from TextFormatter keys when the fields are initialised, and
     * updateStrings recomputes them after the user picks another language. Labels built from
     * literals stay in English.
     */
    Label userAgentLabel = new Label(new TextFormatter().format("dialogs.userAgent"));
    Label timeoutLabel = new Label(new TextFormatter().format("dialogs.timeout"));
    Label logLevelLabel = new Label(new TextFormatter().format("dialogs.logLevel"));
    Label logTimeZoneLabel = new Label("Time Zone (Used for Logs and Schedules)");
    Label shutdownTimeLabel = new Label(new TextFormatter().format("dialogs.shutdownTime"));
    CheckBox autoshutDown = new CheckBox(new TextFormatter().format("dialogs.enableAutoShutdown"));
    Label cloudProviderLabel = new Label(new TextFormatter().format("dialogs.cloudProvider"));
    /**
     * Master cloud switch. It disables the provider combo box and the database-backup checkbox,
     * and hides the provider details box, whenever it is cleared.
     */
    CheckBox cloud_sync_enabled = new CheckBox(new TextFormatter().format("dialogs.cloudSyncEnabled"));
    /**
     * Its caption is set by updateDatabaseBackupLabel, and its disabled state is bound to both the
     * master cloud switch and proControlsUnlocked.
     */
    private final CheckBox cloud_sync_db = new CheckBox(new TextFormatter().format("dialogs.databaseSyncEnabled"));
    Label appKeyLabel = new Label(new TextFormatter().format("dialogs.appKey"));
    Label appSecretLabel = new Label(new TextFormatter().format("dialogs.appSecret"));
    /**
     * Authorize button; its handler requests a token from the active cloud provider helper using
     * the key and secret fields.
     */
    Button button = new Button(new TextFormatter().format("dialogs.authorize"));
    Button clearCloudProviderButton = new Button(new TextFormatter().format("dialogs.clearCloudProvider"));
    /**
     * The constructor fills this with "None", "Dropbox", "Google Drive" and "XC Server". Every
     * other place compares against these exact words without regard to case.
     */
    ComboBox<String> cloudProvider = new ComboBox<>();
    /**
     * Safety archive target, used only when "XC Server" is the provider; the Dropbox/Drive config
     * flags then describe this archive rather than the primary provider.
     */
    ComboBox<String> safetyArchiveProvider = new ComboBox<>();
    /**
     * The result converter returns the mutated shared Config on Save and null on Cancel.
     */
    Dialog<Config> dialog = new Dialog<>();
    Label languageLabel = new Label(new TextFormatter().format("dialogs.language"));
    Label layoutEditorLogoSizeLabel = new Label(new TextFormatter().format("dialogs.layoutEditorLogoSize"));
    Label layoutEditorFullPreviewSizeLabel = new Label(new TextFormatter().format("dialogs.layoutEditorFullPreviewSize"));
    Label layoutEditorFullPreviewHelp = new Label(new TextFormatter().format("dialogs.layoutEditorFullPreviewHelp"));
    Label backupDaysLabel = new Label(new TextFormatter().format("dialogs.backupRetention"));
    Label backupRetentionHelp = new Label(new TextFormatter().format("dialogs.backupRetentionHelp"));
    Label generalSectionLabel = new Label(new TextFormatter().format("dialogs.generalSettingsSection"));
    Label cloudBackupsSectionLabel = new Label(new TextFormatter().format("dialogs.cloudBackupsSection"));
    Label outputLinksSectionLabel = new Label(new TextFormatter().format("dialogs.outputLinksSection"));
    Label runtimeLoggingSectionLabel = new Label(new TextFormatter().format("dialogs.runtimeLoggingSection"));
    Label layoutEditorSectionLabel = new Label(new TextFormatter().format("dialogs.layoutEditorSettingsSection"));
    Label layoutManagerSectionLabel = new Label("Layout Manager");
    Label layoutManagerAttentionHelp = new Label(
            "Choose which layout conditions should mark a layout as Needs attention."
    );
    /**
     * Each attention checkbox mirrors one Config boolean. The constructor loads them and the
     * result converter writes them back in the same order.
     */
    CheckBox layoutManagerAttentionUnmappedLiveChannels = new CheckBox("Unmapped live channels");
    CheckBox layoutManagerAttentionMissingLiveLogos = new CheckBox("Missing Live Logos");
    CheckBox layoutManagerAttentionMissingVodLogos = new CheckBox("Missing VOD Logos");
    CheckBox layoutManagerAttentionMissingSeriesLogos = new CheckBox("Missing TV Logos");
    CheckBox layoutManagerAttentionMissingSourceChannels = new CheckBox("Missing source channels");
    CheckBox layoutManagerAttentionEmptyGroups = new CheckBox("Empty groups");
    CheckBox layoutManagerAttentionBrokenLinks = new CheckBox("Broken linked groups");
    CheckBox layoutManagerAttentionDuplicateChannelNumbers = new CheckBox("Duplicate custom channel numbers");
    CheckBox layoutManagerAttentionOutputFailures = new CheckBox("Output failures");
    CheckBox layoutManagerAttentionOutputRunning = new CheckBox("Output currently running");
    CheckBox layoutManagerAttentionOutputNeverGenerated = new CheckBox("Output never generated");

    CheckBox layoutEditorFullPreviewOverlays = new CheckBox(new TextFormatter().format("dialogs.layoutEditorFullPreviewOverlays"));
    CheckBox layoutEditorInlineFullPreview = new CheckBox(new TextFormatter().format("dialogs.layoutEditorInlineFullPreview"));
    /**
     * False until unlockPro runs. It feeds the disable binding of cloud_sync_db, and
     * updateDatabaseBackupLabel uses it to add the lock prefix.
     */
    private final SimpleBooleanProperty proControlsUnlocked = new SimpleBooleanProperty(false);

    /**
     * Order matters here: the controls are filled from Config before most handlers are attached,
     * the bindings are built before the layout uses them, and showAndWait is the last call.
     */
    public SettingsDialog() {
        Window referenceWindow = IPTVBoss.getDialogOwner();
        IPTVBoss.initDialogOwner(dialog, referenceWindow);
        // Any input inside the dialog restarts the application transition from its start. Save
        // later sets that transition's duration to the shutdown time in minutes, so user activity
        // here restarts it.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, (evt) -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle(new TextFormatter().format("dialogs.settingsTitle"));
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("settings-dialog");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        WindowBoundsUtil.configureDialog(dialog, referenceWindow, WindowBoundsUtil.LARGE_DIALOG_POLICY);
        // Captured by the M3U tag editor lambda so the tag dialog has an owner window.
        Window dialogOwner = referenceWindow;

        language = new ComboBox<>();
        // Language names are the file names in the langs folder with the extension removed; the
        // list is empty when the folder is missing.
        language.setItems(FXCollections.observableList(getLanguages()));

        // A stored language with no matching file falls back to the "english" entry.
        if (language.getItems().contains(IPTVBoss.getConfig().getLanguage())) {
            language.getSelectionModel().select(IPTVBoss.getConfig().getLanguage());
        } else {
            language.getSelectionModel().select("english");
        }
        // The handler is attached after the initial selection, so preselecting does not reload the
        // language. A later pick reloads it at once and relabels this dialog, while Config's
        // language field is written only on Save.
        language.setOnAction((event) -> {
            IPTVBoss.loadLanguage(language.getSelectionModel().getSelectedItem(), true);
            updateStrings();
        });

        // Both combo boxes list every constant of their enum and preselect the value currently
        // stored in Config.
        layoutEditorLogoSize = new ComboBox<>(FXCollections.observableArrayList(LayoutEditorLogoSize.values()));
        layoutEditorLogoSize.getSelectionModel().select(IPTVBoss.getConfig().getLayoutEditorLogoSize());

        layoutEditorFullPreviewSize = new ComboBox<>(FXCollections.observableArrayList(LayoutEditorPreviewSize.values()));
        layoutEditorFullPreviewSize.getSelectionModel().select(IPTVBoss.getConfig().getLayoutEditorFullPreviewSize());
        layoutEditorFullPreviewOverlays.setSelected(IPTVBoss.getConfig().isLayoutEditorFullPreviewOverlays());
        layoutEditorInlineFullPreview.setSelected(IPTVBoss.getConfig().isLayoutEditorInlineFullPreview());
        layoutManagerAttentionUnmappedLiveChannels.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionUnmappedLiveChannels()
        );
        layoutManagerAttentionMissingLiveLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingLiveLogos()
        );
        layoutManagerAttentionMissingVodLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingVodLogos()
        );
        layoutManagerAttentionMissingSeriesLogos.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingSeriesLogos()
        );
        layoutManagerAttentionMissingSourceChannels.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionMissingSourceChannels()
        );
        layoutManagerAttentionEmptyGroups.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionEmptyGroups()
        );
        layoutManagerAttentionBrokenLinks.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionBrokenLinks()
        );
        layoutManagerAttentionDuplicateChannelNumbers.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionDuplicateChannelNumbers()
        );
        layoutManagerAttentionOutputFailures.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputFailures()
        );
        layoutManagerAttentionOutputRunning.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputRunning()
        );
        layoutManagerAttentionOutputNeverGenerated.setSelected(
                IPTVBoss.getConfig().isLayoutManagerAttentionOutputNeverGenerated()
        );

        userAgent = new TextField();
        userAgent.setText(IPTVBoss.getConfig().getUserAgent());
        // Held in a property so the output section summary, which lists this as a dependency,
        // updates after the tags are edited.
        SimpleIntegerProperty m3uTagCount = new SimpleIntegerProperty(
                IPTVBoss.getConfig().getM3uOutputTags().size()
        );
        // A null result from the tag editor leaves the tags alone. Otherwise the new list goes
        // straight into Config, so this change is not held back until Save and Cancel does not
        // undo it.
        m3uTagsButton.setOnAction((event) -> {
            java.util.ArrayList<M3uOutputTag> updated = M3uOutputTagsDialog.editTags(
                    dialogOwner,
                    "Global M3U Output Tags",
                    IPTVBoss.getConfig().getM3uOutputTags()
            );
            if (updated != null) {
                IPTVBoss.getConfig().setM3uOutputTags(updated);
                m3uTagCount.set(updated.size());
            }
        });
        timeout = new TextField();
        // The stored int is turned into text for the field; the timeout validation binding reads
        // it back.
        timeout.setText("" + IPTVBoss.getConfig().getTimeOut());
        logLevel = new ComboBox<>();
        // Only these two names are offered. Save passes the chosen string to LogLevel.valueOf, so
        // each entry must match a LogLevel constant name exactly.
        logLevel.setItems(FXCollections.observableArrayList(
                "INFO"
                , "VERBOSE"
        ));
        logLevel.getSelectionModel().select(IPTVBoss.getConfig().getLogLevel().toString());
        logTimeZone = new ComboBox<>();
        // Every zone ID known to java.time is offered. The sort below puts them in alphabetical
        // order, and the preselection uses the stored zone's toString form.
        logTimeZone.setItems(FXCollections.observableArrayList(
                ZoneId.getAvailableZoneIds()));

        logTimeZone.getItems().sort(String::compareTo);
        logTimeZone.getSelectionModel().select(IPTVBoss.getConfig().getLogTimeZone().toString());

        autoshutDown.setSelected(IPTVBoss.getConfig().isAutoShutdown());
        // A local rather than a field; the validation binding and the result converter reach it
        // through their lambdas.
        TextField shutdownTime = new TextField();
        shutdownTime.setText("" + IPTVBoss.getConfig().getShutdownTime());

        tinyUrlKey = new PasswordField();
        tinyUrlEnabled.setSelected(IPTVBoss.getConfig().getTinyUrlEnabled());
        tinyUrlKey.setText(IPTVBoss.getConfig().getTinyUrlAPIKey());
        // While TinyURL is unchecked the key field cannot be edited, and the TinyURL validation
        // treats the blank key as acceptable.
        tinyUrlKey.disableProperty().bind(tinyUrlEnabled.selectedProperty().not());
        Label tinyUrlKeyLabel = new Label("API Key");

        cloudProvider.getItems().add("None");
        cloudProvider.getItems().add("Dropbox");
        cloudProvider.getItems().add("Google Drive");
        cloudProvider.getItems().add("XC Server");

        // Cloud sync starts checked if any provider flag is set, including a Dropbox or Drive flag
        // that under XC Server marks only the safety archive.
        cloud_sync_enabled.setSelected(IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled()
                || IPTVBoss.getConfig().isXcDatabaseSyncProvider());
        boolean xcProviderSelected = IPTVBoss.getConfig().isXcDatabaseSyncProvider();
        // Example: backup enabled, XC Server provider, XC sync off gives false, so the checkbox
        // starts cleared; with Dropbox and backup enabled it starts checked.
        cloud_sync_db.setSelected(
                localDatabaseBackupEnabled(IPTVBoss.getConfig().isDbBackupEnabled(false),
                        xcProviderSelected, IPTVBoss.getConfig().isXcCloudSyncEnabled())
        );
        // The backup checkbox can only be toggled while cloud sync is checked and pro controls are
        // unlocked.
        cloud_sync_db.disableProperty().bind(cloud_sync_enabled.selectedProperty().not().or(proControlsUnlocked.not()));
        backupDays = new TextField(Integer.toString(IPTVBoss.getConfig().getBackupDays()));
        backupRetentionHelp.setWrapText(true);
        backupRetentionHelp.getStyleClass().add("settings-help");
        // "XC Server" is left out here because it cannot archive itself. The starting choice comes
        // from the Dropbox/Drive flags, with Dropbox taking priority.
        safetyArchiveProvider.getItems().addAll("None", "Dropbox", "Google Drive");
        safetyArchiveProvider.getSelectionModel().select(IPTVBoss.getConfig().isDropboxEnabled() ? "Dropbox"
                : IPTVBoss.getConfig().isDriveEnabled() ? "Google Drive" : "None");
        Label safetyArchiveLabel = new Label("Optional Safety Archive");
        Label safetyArchiveHelp = new Label(
                "XC Server remains authoritative. Only the latest database revision is copied here."
        );
        safetyArchiveHelp.getStyleClass().add("settings-help");
        safetyArchiveHelp.setWrapText(true);
        VBox safetyArchiveBox = new VBox(safetyArchiveLabel, safetyArchiveProvider, safetyArchiveHelp);
        safetyArchiveBox.setSpacing(5);
        // The archive box shows only while "XC Server" is selected. Binding managed to visible
        // makes the hidden box take no layout space; the same pattern is used for the other
        // conditional boxes below.
        safetyArchiveBox.visibleProperty().bind(cloudProvider.valueProperty().isEqualTo("XC Server"));
        safetyArchiveBox.managedProperty().bind(safetyArchiveBox.visibleProperty());

        // The two fields hold a Dropbox app key and secret or a Google Drive client ID and secret.
        // Both are saved into the same Dropbox-named Config fields.
        appKey = new PasswordField();
        appKey.setText(IPTVBoss.getConfig().getDropboxAppKey());
        appSecret = new PasswordField();
        appSecret.setText(IPTVBoss.getConfig().getDropboxAppSecret());

        // Switching provider relabels the credential fields and swaps the shared provider helper
        // at once. A helper is replaced only when it is null or of the other type, so an existing
        // helper of the right type and its state are kept. "None" clears the helper, and "XC
        // Server" defers to the safety archive choice.
        cloudProvider.setOnAction((event) -> {
            // The backup checkbox caption depends on whether "XC Server" is selected, so it is
            // recomputed first.
            updateDatabaseBackupLabel();
            if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                appKey.setDisable(false);
                appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                appSecret.setDisable(false);
                appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                    IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                }
            } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Google Drive")) {
                appKey.setDisable(false);
                appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
                appSecret.setDisable(false);
                appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                    IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                }
            } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("XC Server")) {
                configureAuthorizationFields(safetyArchiveProvider.getSelectionModel().getSelectedItem());
            } else {
                appKey.setDisable(true);
                appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                appSecret.setDisable(true);
                appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                IPTVBoss.setCloudProviderUtil(null);
            }
        });
        // Under XC Server the credentials and helper follow the archive target, so changing it
        // reconfigures them.
        safetyArchiveProvider.setOnAction((event) ->
                configureAuthorizationFields(safetyArchiveProvider.getSelectionModel().getSelectedItem()));

        // Clearing cloud sync only disables the credential fields and leaves the provider helper
        // as it is. Checking it again re-enables the fields according to the selected provider,
        // and the final branch applies the Google Drive labels.
        cloud_sync_enabled.setOnAction((event) -> {
            if (!cloud_sync_enabled.isSelected()) {
                appKey.setDisable(true);
                appSecret.setDisable(true);
            } else {
                if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
                } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("XC Server")) {
                    configureAuthorizationFields(safetyArchiveProvider.getSelectionModel().getSelectedItem());
                } else {
                    appKey.setDisable(false);
                    appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
                    appSecret.setDisable(false);
                    appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
                }
            }
        });
        // The provider cannot be changed while the master cloud switch is cleared.
        cloudProvider.disableProperty().bind(cloud_sync_enabled.selectedProperty().not());

        // XC Server is tested first because under that provider the Dropbox and Drive flags mean
        // the safety archive. Testing Dropbox first would show the archive as the primary
        // provider.
        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider()) {
            cloudProvider.getSelectionModel().select("XC Server");
            configureAuthorizationFields(safetyArchiveProvider.getSelectionModel().getSelectedItem());
        } else if (IPTVBoss.getConfig().isDropboxEnabled()) {
            cloudProvider.getSelectionModel().select("Dropbox");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            cloudProvider.getSelectionModel().select("Google Drive");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
        } else {
            cloudProvider.getSelectionModel().select("None");
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        }
        // Recomputed whenever the master switch, the provider or the archive target changes. It
        // controls whether the credentials box is shown and takes part in the authorize button's
        // disable binding.
        javafx.beans.binding.BooleanBinding requiresAuthorization = Bindings.createBooleanBinding(
                () -> cloudProviderPresentation(cloud_sync_enabled.isSelected(), cloudProvider.getValue(),
                        safetyArchiveProvider.getValue()).showCredentials(),
                cloud_sync_enabled.selectedProperty(), cloudProvider.valueProperty(),
                safetyArchiveProvider.valueProperty()
        );

        // Rows are indexed from zero, and the timeout validation message takes its own spanning
        // row so it can collapse when hidden.
        GridPane generalGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(generalGrid, 0, languageLabel, language);
        SettingsSectionSupport.addFormRow(generalGrid, 1, timeoutLabel, timeout);
        Label timeoutValidation = validationLabel("Enter a whole number from 1 to 300 seconds.");
        // Accepts 1 to 300 inclusive after trimming; for example " 45 " is valid, while "0", "301"
        // and "abc" are not.
        javafx.beans.binding.BooleanBinding timeoutValid = Bindings.createBooleanBinding(
                () -> isIntegerInRange(timeout.getText(), 1, 300), timeout.textProperty());
        bindValidation(timeout, timeoutValid, timeoutValidation);
        SettingsSectionSupport.addSpanningRow(generalGrid, 2, timeoutValidation);
        SettingsSectionSupport.addFormRow(generalGrid, 3, userAgentLabel, userAgent);
        SettingsSectionSupport.addFormRow(generalGrid, 4, layoutEditorLogoSizeLabel, layoutEditorLogoSize);
        VBox generalSection = SettingsSectionSupport.sectionContent(generalGrid);

        GridPane layoutEditorGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addSpanningRow(layoutEditorGrid, 0, layoutEditorFullPreviewOverlays);
        SettingsSectionSupport.addSpanningRow(layoutEditorGrid, 1, layoutEditorInlineFullPreview);
        SettingsSectionSupport.addFormRow(layoutEditorGrid, 2, layoutEditorFullPreviewSizeLabel,
                layoutEditorFullPreviewSize);
        layoutEditorFullPreviewHelp.setWrapText(true);
        layoutEditorFullPreviewHelp.getStyleClass().add("settings-help");
        SettingsSectionSupport.addSpanningRow(layoutEditorGrid, 3, layoutEditorFullPreviewHelp);
        VBox layoutEditorSection = SettingsSectionSupport.sectionContent(layoutEditorGrid);

        layoutManagerAttentionHelp.setWrapText(true);
        layoutManagerAttentionHelp.getStyleClass().add("settings-help");
        Label layoutManagerContentCaption = new Label("Content and structure");
        layoutManagerContentCaption.getStyleClass().add("settings-subsection-title");
        Label layoutManagerOutputCaption = new Label("Output status");
        layoutManagerOutputCaption.getStyleClass().add("settings-subsection-title");
        // Two equal 50% columns so the content checkboxes line up in pairs whatever the dialog
        // width.
        GridPane layoutManagerContentGrid = new GridPane();
        layoutManagerContentGrid.setHgap(14);
        layoutManagerContentGrid.setVgap(10);
        ColumnConstraints contentColumn = new ColumnConstraints();
        contentColumn.setPercentWidth(50);
        contentColumn.setHgrow(Priority.ALWAYS);
        ColumnConstraints secondContentColumn = new ColumnConstraints();
        secondContentColumn.setPercentWidth(50);
        secondContentColumn.setHgrow(Priority.ALWAYS);
        layoutManagerContentGrid.getColumnConstraints().addAll(contentColumn, secondContentColumn);
        CheckBox[] layoutManagerContentChecks = {
                layoutManagerAttentionUnmappedLiveChannels,
                layoutManagerAttentionMissingLiveLogos,
                layoutManagerAttentionMissingVodLogos,
                layoutManagerAttentionMissingSeriesLogos,
                layoutManagerAttentionMissingSourceChannels,
                layoutManagerAttentionEmptyGroups,
                layoutManagerAttentionBrokenLinks,
                layoutManagerAttentionDuplicateChannelNumbers
        };
        // Fills the grid row by row: column is index mod 2 and row is index div 2. For example,
        // the sixth check (index 5, empty groups) lands in column 1, row 2, and the eight checks
        // take four rows.
        for (int index = 0; index < layoutManagerContentChecks.length; index++) {
            CheckBox check = layoutManagerContentChecks[index];
            layoutManagerContentGrid.add(check, index % 2, index / 2);
            GridPane.setHgrow(check, Priority.ALWAYS);
        }
        // The three output-status checks are stacked below a separator rather than placed in the
        // two-column grid.
        VBox layoutManagerSection = SettingsSectionSupport.sectionContent(
                layoutManagerAttentionHelp,
                layoutManagerContentCaption,
                layoutManagerContentGrid,
                new Separator(),
                layoutManagerOutputCaption,
                layoutManagerAttentionOutputFailures,
                layoutManagerAttentionOutputRunning,
                layoutManagerAttentionOutputNeverGenerated
        );

        GridPane backupGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(backupGrid, 0, backupDaysLabel, backupDays);
        Label backupValidation = validationLabel("Enter a whole number of at least 1 day.");
        // Backup retention has no upper bound; any whole number of one day or more passes.
        javafx.beans.binding.BooleanBinding backupValid = Bindings.createBooleanBinding(
                () -> isIntegerInRange(backupDays.getText(), 1, null), backupDays.textProperty());
        bindValidation(backupDays, backupValid, backupValidation);
        SettingsSectionSupport.addSpanningRow(backupGrid, 1, backupValidation);
        SettingsSectionSupport.addSpanningRow(backupGrid, 2, backupRetentionHelp);

        GridPane providerGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(providerGrid, 0, cloudProviderLabel, cloudProvider);
        GridPane credentialsGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(credentialsGrid, 0, appKeyLabel, appKey);
        SettingsSectionSupport.addFormRow(credentialsGrid, 1, appSecretLabel, appSecret);
        javafx.scene.layout.FlowPane authorizationActions = SettingsSectionSupport.actionRow(button);
        // The credential grid and the authorize action are shown together only when
        // requiresAuthorization is true, for example Dropbox selected, or XC Server with a Dropbox
        // or Drive archive.
        VBox credentialsBox = new VBox(10, credentialsGrid, authorizationActions);
        credentialsBox.visibleProperty().bind(requiresAuthorization);
        credentialsBox.managedProperty().bind(credentialsBox.visibleProperty());
        javafx.scene.layout.FlowPane clearProviderActions = SettingsSectionSupport.actionRow(clearCloudProviderButton);
        // The clear button row appears only when a real provider is chosen; a null value or "None"
        // hides it.
        javafx.beans.binding.BooleanBinding providerSelected = Bindings.createBooleanBinding(
                () -> cloudProvider.getValue() != null && !"None".equalsIgnoreCase(cloudProvider.getValue()),
                cloudProvider.valueProperty());
        clearProviderActions.visibleProperty().bind(providerSelected);
        clearProviderActions.managedProperty().bind(clearProviderActions.visibleProperty());
        Label immediateCloudHelp = new Label(
                "Authorization and provider reset actions apply immediately."
        );
        immediateCloudHelp.getStyleClass().add("settings-help");
        immediateCloudHelp.setWrapText(true);
        VBox providerDetails = new VBox(10, providerGrid, safetyArchiveBox, credentialsBox,
                clearProviderActions, immediateCloudHelp);
        // Hiding the provider details when cloud sync is cleared also hides the archive,
        // credentials and clear controls, whatever their own bindings say.
        providerDetails.visibleProperty().bind(cloud_sync_enabled.selectedProperty());
        providerDetails.managedProperty().bind(providerDetails.visibleProperty());
        VBox cloudSection = SettingsSectionSupport.sectionContent(backupGrid, new Separator(), cloud_sync_enabled,
                cloud_sync_db, providerDetails);

        Label m3uHelp = new Label("Global M3U tag changes apply immediately.");
        m3uHelp.getStyleClass().add("settings-help");
        m3uHelp.setWrapText(true);
        Label tinyValidation = validationLabel("Enter a TinyURL API key when the service is enabled.");
        // Valid when TinyURL is off, or when it is on and the key has a non-whitespace character.
        javafx.beans.binding.BooleanBinding tinyValid = Bindings.createBooleanBinding(
                () -> !tinyUrlEnabled.isSelected() || !tinyUrlKey.getText().isBlank(),
                tinyUrlEnabled.selectedProperty(), tinyUrlKey.textProperty());
        bindValidation(tinyUrlKey, tinyValid, tinyValidation);
        GridPane tinyGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(tinyGrid, 0, tinyUrlKeyLabel, tinyUrlKey);
        SettingsSectionSupport.addSpanningRow(tinyGrid, 1, tinyValidation);
        VBox outputSection = SettingsSectionSupport.sectionContent(m3uTagsButton, m3uHelp, new Separator(),
                tinyUrlEnabled, tinyGrid);

        Label shutdownValidation = validationLabel("Enter a whole number of at least 1 minute.");
        // The shutdown time is checked only while auto shutdown is enabled, so an invalid value in
        // a disabled field does not block Save.
        javafx.beans.binding.BooleanBinding shutdownValid = Bindings.createBooleanBinding(
                () -> !autoshutDown.isSelected() || isIntegerInRange(shutdownTime.getText(), 1, null),
                autoshutDown.selectedProperty(), shutdownTime.textProperty());
        bindValidation(shutdownTime, shutdownValid, shutdownValidation);
        shutdownTime.disableProperty().bind(autoshutDown.selectedProperty().not());
        GridPane runtimeGrid = SettingsSectionSupport.formGrid();
        SettingsSectionSupport.addFormRow(runtimeGrid, 0, logLevelLabel, logLevel);
        SettingsSectionSupport.addFormRow(runtimeGrid, 1, logTimeZoneLabel, logTimeZone);
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 2, new Separator());
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 3, autoshutDown);
        SettingsSectionSupport.addFormRow(runtimeGrid, 4, shutdownTimeLabel, shutdownTime);
        SettingsSectionSupport.addSpanningRow(runtimeGrid, 5, shutdownValidation);
        VBox runtimeSection = SettingsSectionSupport.sectionContent(runtimeGrid);

        Label generalSummary = SettingsSectionSupport.summaryLabel();
        // Each summary label is bound to a string binding over the same properties its helper
        // reads, so the collapsed section header stays current as the user edits.
        generalSummary.textProperty().bind(Bindings.createStringBinding(
                () -> generalSummary(language.getValue(), timeout.getText()),
                language.valueProperty(), timeout.textProperty()));
        Label cloudSummary = SettingsSectionSupport.summaryLabel();
        cloudSummary.textProperty().bind(Bindings.createStringBinding(
                () -> cloudSummary(cloud_sync_enabled.isSelected(), cloudProvider.getValue(),
                        cloud_sync_db.isSelected(), backupDays.getText()),
                cloud_sync_enabled.selectedProperty(), cloudProvider.valueProperty(),
                cloud_sync_db.selectedProperty(), backupDays.textProperty()));
        Label outputSummary = SettingsSectionSupport.summaryLabel();
        outputSummary.textProperty().bind(Bindings.createStringBinding(
                () -> outputSummary(m3uTagCount.get(), tinyUrlEnabled.isSelected()),
                m3uTagCount, tinyUrlEnabled.selectedProperty()));
        Label runtimeSummary = SettingsSectionSupport.summaryLabel();
        runtimeSummary.textProperty().bind(Bindings.createStringBinding(
                () -> runtimeSummary(logLevel.getValue(), logTimeZone.getValue(), autoshutDown.isSelected()),
                logLevel.valueProperty(), logTimeZone.valueProperty(), autoshutDown.selectedProperty()));
        Label layoutEditorSummary = SettingsSectionSupport.summaryLabel();
        layoutEditorSummary.textProperty().bind(Bindings.createStringBinding(
                () -> layoutEditorSummary(layoutEditorFullPreviewOverlays.isSelected(),
                        layoutEditorInlineFullPreview.isSelected(), layoutEditorFullPreviewSize.getValue()),
                layoutEditorFullPreviewOverlays.selectedProperty(),
                layoutEditorInlineFullPreview.selectedProperty(),
                layoutEditorFullPreviewSize.valueProperty()));
        Label layoutManagerSummary = SettingsSectionSupport.summaryLabel();
        // All eleven attention checkboxes are both arguments and dependencies, so toggling any one
        // updates the count.
        layoutManagerSummary.textProperty().bind(Bindings.createStringBinding(
                () -> layoutManagerSummary(
                        layoutManagerAttentionUnmappedLiveChannels.isSelected(),
                        layoutManagerAttentionMissingLiveLogos.isSelected(),
                        layoutManagerAttentionMissingVodLogos.isSelected(),
                        layoutManagerAttentionMissingSeriesLogos.isSelected(),
                        layoutManagerAttentionMissingSourceChannels.isSelected(),
                        layoutManagerAttentionEmptyGroups.isSelected(),
                        layoutManagerAttentionBrokenLinks.isSelected(),
                        layoutManagerAttentionDuplicateChannelNumbers.isSelected(),
                        layoutManagerAttentionOutputFailures.isSelected(),
                        layoutManagerAttentionOutputRunning.isSelected(),
                        layoutManagerAttentionOutputNeverGenerated.isSelected()
                ),
                layoutManagerAttentionUnmappedLiveChannels.selectedProperty(),
                layoutManagerAttentionMissingLiveLogos.selectedProperty(),
                layoutManagerAttentionMissingVodLogos.selectedProperty(),
                layoutManagerAttentionMissingSeriesLogos.selectedProperty(),
                layoutManagerAttentionMissingSourceChannels.selectedProperty(),
                layoutManagerAttentionEmptyGroups.selectedProperty(),
                layoutManagerAttentionBrokenLinks.selectedProperty(),
                layoutManagerAttentionDuplicateChannelNumbers.selectedProperty(),
                layoutManagerAttentionOutputFailures.selectedProperty(),
                layoutManagerAttentionOutputRunning.selectedProperty(),
                layoutManagerAttentionOutputNeverGenerated.selectedProperty()
        ));

        // The expanded state of this section is restored from Config, and the listener below
        // writes every toggle back at once, not only on Save.
        TitledPane layoutEditorSettingsPane = SettingsSectionSupport.sectionPane(
                layoutEditorSectionLabel, layoutEditorSummary, layoutEditorSection,
                IPTVBoss.getConfig().isLayoutEditorSettingsExpanded(), false);
        layoutEditorSettingsPane.expandedProperty().addListener((obs, oldValue, newValue) -> {
            IPTVBoss.getConfig().setLayoutEditorSettingsExpanded(newValue);
        });
        TitledPane layoutManagerSettingsPane = SettingsSectionSupport.sectionPane(
                layoutManagerSectionLabel, layoutManagerSummary, layoutManagerSection, false, false);
        // Sections appear in this order, and only the general section starts expanded.
        VBox box = new VBox(
                10,
                SettingsSectionSupport.sectionPane(generalSectionLabel, generalSummary, generalSection,
                        true, true),
                layoutEditorSettingsPane,
                layoutManagerSettingsPane,
                SettingsSectionSupport.sectionPane(cloudBackupsSectionLabel, cloudSummary, cloudSection,
                        false, false),
                SettingsSectionSupport.sectionPane(outputLinksSectionLabel, outputSummary, outputSection,
                        false, false),
                SettingsSectionSupport.sectionPane(runtimeLoggingSectionLabel, runtimeSummary, runtimeSection,
                        false, false)
        );
        // Fit-to-width makes the sections follow the dialog width, so wrapped help labels reflow,
        // while height is left free so tall content scrolls vertically.
        ScrollPane scrollPane = new ScrollPane(box);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setPannable(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setBorder(Border.EMPTY);
        scrollPane.setBackground(Background.EMPTY);
        scrollPane.setPadding(Insets.EMPTY);
        panel = new StackPane(scrollPane);
        panel.setBackground(Background.EMPTY);
        
        // Authorization is offered only when both credential fields are non-empty and the current
        // selection needs credentials.
        button.disableProperty().bind(appKey.textProperty().isEmpty().or(appSecret.textProperty().isEmpty())
                .or(requiresAuthorization.not()));

        button.setOnAction((event) -> {

            // Under XC Server this resolves to the safety archive target, so the token is
            // requested for the archive provider.
            String authorizationProvider = getAuthorizationProvider();
            if (cloud_sync_enabled.isSelected() && authorizationProvider.equalsIgnoreCase("Dropbox")) {
                // The non-empty check uses the raw text, while the values passed to getToken are
                // trimmed.
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    // Makes sure the shared helper is a DropboxUtil before asking for a token; a
                    // helper that is already a DropboxUtil is reused.
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                        IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                    }
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            } else if (cloud_sync_enabled.isSelected() && authorizationProvider.equalsIgnoreCase("Google Drive")) {
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    // Same as the Dropbox branch, but makes sure a GoogleDriveUtil is in place.
                    if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                        IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                    }
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            }
        });

        clearCloudProviderButton.setOnAction((event) -> clearCloudProvider());

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        saveButton.setText("Save Settings");
        // Save stays disabled while any of the four validations fails. This keeps the unguarded
        // parseInt calls for timeout and backup days from meeting bad text.
        saveButton.disableProperty().bind(timeoutValid.not().or(backupValid.not())
                .or(shutdownValid.not()).or(tinyValid.not()));
        dialog.getDialogPane().setContent(panel);

        // Deferred so the focus request runs after the dialog has been laid out and shown.
        Platform.runLater(this.language::requestFocus);
        // On Save this mutates the shared Config in place and returns it. Any other button reloads
        // the cloud provider from Config, which discards helper swaps made by the provider
        // handlers, and returns null.
        dialog.setResultConverter((button) -> {
            if (button == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                String selectedCloudProvider = cloudProvider.getSelectionModel().getSelectedItem();
                // The previous provider is read from Config before any setter runs below. XC
                // Server wins over the archive flags, as it does in the constructor.
                String previousCloudProvider = "None";
                if (config.isXcDatabaseSyncProvider()) {
                    previousCloudProvider = "XC Server";
                } else if (config.isDropboxEnabled()) {
                    previousCloudProvider = "Dropbox";
                } else if (config.isDriveEnabled()) {
                    previousCloudProvider = "Google Drive";
                }
                boolean previousXcProvider = config.isXcDatabaseSyncProvider();
                // Example: None to Dropbox gives cloudProviderSwitching true and
                // switchingBetweenProviders false. Dropbox to Google Drive makes both true, and
                // only then are generated cloud links cleared.
                boolean cloudProviderSwitching = !selectedCloudProvider.equalsIgnoreCase(previousCloudProvider);
                boolean switchingBetweenProviders = isCloudProvider(previousCloudProvider)
                        && isCloudProvider(selectedCloudProvider)
                        && !selectedCloudProvider.equalsIgnoreCase(previousCloudProvider);
                if (switchingBetweenProviders) {
                    IPTVBoss.clearGeneratedCloudLinks();
                }
                // Counts as disabling if the master switch is off, the provider is "None", or the
                // backup checkbox is cleared.
                boolean disablingCloudBackup = !cloud_sync_enabled.isSelected()
                        || selectedCloudProvider.equalsIgnoreCase("None")
                        || !cloud_sync_db.isSelected();
                // Runs when the stored config had a Dropbox or Drive flag, which includes XC
                // Server with an archive. If the provider changes or backup turns off, the helper
                // is dropped and reloaded and the owned sync lock is released before the flags are
                // rewritten.
                if (config.isDropboxEnabled() || config.isDriveEnabled()) {
                    if (cloudProviderSwitching || disablingCloudBackup) {
                        IPTVBoss.setCloudProviderUtil(null);
                        IPTVBoss.reloadCloudProvider();
                        IPTVBoss.releaseOwnedCloudSyncLock();
                    }
                }
                if (cloud_sync_enabled.isSelected()) {
                    // Under XC Server the Dropbox and Drive flags record the safety archive
                    // target; "None" sets both false.
                    if (selectedCloudProvider.equalsIgnoreCase("XC Server")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.XC_SERVER);
                        String safetyProvider = safetyArchiveProvider.getSelectionModel().getSelectedItem();
                        config.setDropboxEnabled("Dropbox".equalsIgnoreCase(safetyProvider));
                        config.setDriveEnabled("Google Drive".equalsIgnoreCase(safetyProvider));
                    } else if (selectedCloudProvider.equalsIgnoreCase("Dropbox")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.DROPBOX);
                        config.setDropboxEnabled(true);
                        config.setDriveEnabled(false);
                        // Keeps an existing DropboxUtil and replaces a missing or Google Drive
                        // helper.
                        if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                            IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                        }
                    } else if (selectedCloudProvider.equalsIgnoreCase("Google Drive")) {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.GOOGLE_DRIVE);
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(true);
                        if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                            IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                        }
                    } else {
                        config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(false);
                        IPTVBoss.setCloudProviderUtil(null);
                    }
                } else {
                    config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
                    config.setXcCloudSyncEnabled(false);
                    config.setDropboxEnabled(false);
                    config.setDriveEnabled(false);
                    IPTVBoss.setCloudProviderUtil(null);
                }

                // Backup counts as on only when both the master switch and the backup checkbox are
                // checked.
                boolean effectiveDatabaseBackup = cloud_sync_enabled.isSelected()
                        && cloud_sync_db.isSelected();
                boolean selectedXcProvider = effectiveDatabaseBackup
                        && selectedCloudProvider.equalsIgnoreCase("XC Server");
                boolean firstCloudSync = false;
                boolean disableCloudSync = false;
                // The previous state goes through the same rule as the constructor's initial
                // checkbox state, so firstCloudSync is true only for an off-to-on change, for
                // example backup previously off and now checked with Dropbox.
                boolean previousEffectiveDatabaseBackup = localDatabaseBackupEnabled(
                        config.isDbBackupEnabled(false), previousXcProvider, config.isXcCloudSyncEnabled());
                if (!previousEffectiveDatabaseBackup && effectiveDatabaseBackup) {
                    firstCloudSync = true;
                } else if (previousEffectiveDatabaseBackup && !effectiveDatabaseBackup) {
                    disableCloudSync = true;
                }
                // The XC lease is released when XC Server was the stored provider and is now
                // either not chosen or chosen without backup.
                if (previousXcProvider && (!effectiveDatabaseBackup
                        || !selectedCloudProvider.equalsIgnoreCase("XC Server"))) {
                    IPTVBoss.getXcCloudSyncCoordinator().releaseLease();
                }
                // XC sync is updated only when XC Server is chosen; the other branches either
                // leave it alone or cleared it in the cloud-off branch.
                if (selectedCloudProvider.equalsIgnoreCase("XC Server")) {
                    config.setXcCloudSyncEnabled(selectedXcProvider);
                }
                config.setDbBackupEnabled(effectiveDatabaseBackup);
                // Safe to parse because the Save button is disabled unless this text passes the
                // range check.
                config.setBackupDays(Integer.parseInt(backupDays.getText().trim()));

                config.setAutoShutdown(autoshutDown.isSelected());

                // The shutdown field may hold invalid text while auto shutdown is off, so it is
                // parsed only when valid; otherwise the stored shutdown time is kept.
                if (isIntegerInRange(shutdownTime.getText(), 1, null)) {
                    int shutdownTimeInt = Integer.parseInt(shutdownTime.getText().trim());
                    config.setShutdownTime(shutdownTimeInt);
                }
                // The transition duration is always reset from Config, for example 30 stored
                // minutes gives a 30-minute duration.
                IPTVBoss.getTransition().durationProperty().setValue(Duration.minutes(config.getShutdownTime()));

                // The key and secret are stored trimmed, whichever provider they belong to.
                config.setDropboxAppKey(appKey.getText().trim());
                config.setDropboxAppSecret(appSecret.getText().trim());
                config.setTimeOut(Integer.parseInt(timeout.getText().trim()));
                config.setTinyUrlEnabled(tinyUrlEnabled.isSelected());
                config.setTinyUrlAPIKey(tinyUrlKey.getText().trim());
                // The user agent is stored exactly as typed, without trimming.
                config.setUserAgent(userAgent.getText());
                config.setLayoutEditorLogoSize(layoutEditorLogoSize.getValue());
                config.setLayoutEditorFullPreviewOverlays(layoutEditorFullPreviewOverlays.isSelected());
                config.setLayoutEditorInlineFullPreview(layoutEditorInlineFullPreview.isSelected());
                config.setLayoutEditorFullPreviewSize(layoutEditorFullPreviewSize.getValue());
                config.setLayoutManagerAttentionUnmappedLiveChannels(
                        layoutManagerAttentionUnmappedLiveChannels.isSelected()
                );
                config.setLayoutManagerAttentionMissingLiveLogos(
                        layoutManagerAttentionMissingLiveLogos.isSelected()
                );
                config.setLayoutManagerAttentionMissingVodLogos(
                        layoutManagerAttentionMissingVodLogos.isSelected()
                );
                config.setLayoutManagerAttentionMissingSeriesLogos(
                        layoutManagerAttentionMissingSeriesLogos.isSelected()
                );
                config.setLayoutManagerAttentionMissingSourceChannels(
                        layoutManagerAttentionMissingSourceChannels.isSelected()
                );
                config.setLayoutManagerAttentionEmptyGroups(
                        layoutManagerAttentionEmptyGroups.isSelected()
                );
                config.setLayoutManagerAttentionBrokenLinks(
                        layoutManagerAttentionBrokenLinks.isSelected()
                );
                config.setLayoutManagerAttentionDuplicateChannelNumbers(
                        layoutManagerAttentionDuplicateChannelNumbers.isSelected()
                );
                config.setLayoutManagerAttentionOutputFailures(
                        layoutManagerAttentionOutputFailures.isSelected()
                );
                config.setLayoutManagerAttentionOutputRunning(
                        layoutManagerAttentionOutputRunning.isSelected()
                );
                config.setLayoutManagerAttentionOutputNeverGenerated(
                        layoutManagerAttentionOutputNeverGenerated.isSelected()
                );
                // The layout panes may not exist yet, so each one is updated only when present.
                if (IPTVBoss.getLayoutsEditorPane() != null) {
                    IPTVBoss.getLayoutsEditorPane().applyLayoutEditorLogoSize(config.getLayoutEditorLogoSize());
                    IPTVBoss.getLayoutsEditorPane().applyLayoutEditorFullPreviewSettings(
                            config.isLayoutEditorFullPreviewOverlays(),
                            config.isLayoutEditorInlineFullPreview(),
                            config.getLayoutEditorFullPreviewSize());
                }
                if (IPTVBoss.getLayoutsGUIPane() != null) {
                    IPTVBoss.getLayoutsGUIPane().update();
                }
                config.setLogLevel(logLevel.getSelectionModel().getSelectedItem());
                config.setLogTimeZoneId(logTimeZone.getSelectionModel().getSelectedItem());
                // valueOf throws if the selected text is not a LogLevel constant name; the combo
                // box offers only INFO and VERBOSE.
                LoggerManager.setLogLevel(LogLevel.valueOf(logLevel.getSelectionModel().getSelectedItem()));
                config.setLanguage(language.getSelectionModel().getSelectedItem());
                // Called after every Config write above so the rebuilt provider and sync state see
                // the final values.
                IPTVBoss.rebuildCloudProviderAndSyncState();

                // The first sync runs later through ProgressWait. The AtomicReference carries its
                // outcome from the work callback to the completion callback. If the check reports
                // failure, backup, XC sync and the lease are rolled back, the sync state is
                // rebuilt and an error alert is shown; a null outcome leaves the new settings in
                // place.
                if (firstCloudSync) {
                    AtomicReference<IPTVBoss.CloudRefreshResult> syncResult = new AtomicReference<>();
                    Platform.runLater(() -> new ProgressWait(null,
                            () -> syncResult.set(IPTVBoss.checkSyncStatusWithOutcome(false, false)),
                            "Enabling Database Sync",
                            "Error enabling database sync",
                            () -> {
                                IPTVBoss.CloudRefreshResult result = syncResult.get();
                                if (result != null && !result.successful()) {
                                    config.setDbBackupEnabled(false);
                                    if (config.isXcDatabaseSyncProvider()) {
                                        config.setXcCloudSyncEnabled(false);
                                        IPTVBoss.getXcCloudSyncCoordinator().releaseLease();
                                    }
                                    IPTVBoss.rebuildCloudProviderAndSyncState();
                                    Alert alert = new Alert(AlertType.ERROR, result.warningMessage(),
                                            ButtonType.CLOSE);
                                    IPTVBoss.initDialogOwner(alert,
                                            dialog.getDialogPane().getScene().getWindow());
                                    alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                                    alert.setHeaderText("Database Sync Was Not Enabled");
                                    alert.showAndWait();
                                }
                            }));
                }

                return config;
            }
            IPTVBoss.reloadCloudProvider();
            return null;
        });
        // Pro state is applied before the dialog is shown so the backup checkbox starts with the
        // correct enabled state and lock prefix.
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        // Blocks until the dialog closes, so the constructor returns only after the result
        // converter has run.
        dialog.showAndWait();
    }

    /**
     * Null or blank gives false, and surrounding spaces are trimmed before parsing. A null maximum
     * means no upper limit. For example ("300", 1, 300) gives true, ("301", 1, 300) false, "1.5"
     * false, and a value beyond int range fails parsing and gives false.
     */
    static boolean isIntegerInRange(String value, int minimum, Integer maximum) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            return parsed >= minimum && (maximum == null || parsed <= maximum);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Example: ("english", "30") gives "english · Timeout 30s", and a blank timeout shows "—" in
     * place of the number.
     */
    static String generalSummary(String language, String timeout) {
        return safeValue(language, "No language") + " · Timeout "
                + safeValue(timeout, "—") + "s";
    }

    /**
     * Inline preview takes precedence over overlays; for example (true, true, null) gives "Inline
     * preview · Medium", and a null size falls back to "Medium".
     */
    static String layoutEditorSummary(boolean overlays, boolean inline,
                                      LayoutEditorPreviewSize size) {
        String mode = inline ? "Inline preview" : overlays ? "Overlay preview"
                : "Preview off";
        return mode + " · " + safeValue(size == null ? null : size.toString(), "Medium");
    }

    /**
     * Counts the true flags and uses the singular only for exactly one; for example three enabled
     * flags give "3 attention checks enabled", and none gives "0 attention checks enabled".
     */
    static String layoutManagerSummary(boolean unmappedLiveChannels,
                                       boolean missingLiveLogos,
                                       boolean missingVodLogos,
                                       boolean missingSeriesLogos,
                                       boolean missingSourceChannels,
                                       boolean emptyGroups,
                                       boolean brokenLinks,
                                       boolean duplicateChannelNumbers,
                                       boolean outputFailures,
                                       boolean outputRunning,
                                       boolean outputNeverGenerated) {
        int enabledChecks = 0;
        if (unmappedLiveChannels) {
            enabledChecks++;
        }
        if (missingLiveLogos) {
            enabledChecks++;
        }
        if (missingVodLogos) {
            enabledChecks++;
        }
        if (missingSeriesLogos) {
            enabledChecks++;
        }
        if (missingSourceChannels) {
            enabledChecks++;
        }
        if (emptyGroups) {
            enabledChecks++;
        }
        if (brokenLinks) {
            enabledChecks++;
        }
        if (duplicateChannelNumbers) {
            enabledChecks++;
        }
        if (outputFailures) {
            enabledChecks++;
        }
        if (outputRunning) {
            enabledChecks++;
        }
        if (outputNeverGenerated) {
            enabledChecks++;
        }
        return enabledChecks + " attention check"
                + (enabledChecks == 1 ? "" : "s") + " enabled";
    }

    /**
     * Eight-argument form that passes false for the three logo flags, so they never add to the
     * count.
     */
    static String layoutManagerSummary(boolean unmappedLiveChannels,
                                       boolean missingSourceChannels,
                                       boolean emptyGroups,
                                       boolean brokenLinks,
                                       boolean duplicateChannelNumbers,
                                       boolean outputFailures,
                                       boolean outputRunning,
                                       boolean outputNeverGenerated) {
        return layoutManagerSummary(unmappedLiveChannels, false, false, false,
                missingSourceChannels, emptyGroups, brokenLinks, duplicateChannelNumbers,
                outputFailures, outputRunning, outputNeverGenerated);
    }

    /**
     * Example: (false, "Dropbox", true, "7") gives "Cloud off · Retain 7 days". (true, "XC
     * Server", false, "14") gives "XC Server · Database backup off · Retain 14 days".
     */
    static String cloudSummary(boolean enabled, String provider, boolean databaseBackup,
                               String retentionDays) {
        String retention = "Retain " + safeValue(retentionDays, "—") + " days";
        if (!enabled) {
            return "Cloud off · " + retention;
        }
        return safeValue(provider, "No provider") + " · Database backup "
                + (databaseBackup ? "on" : "off") + " · " + retention;
    }

    /**
     * True when backup is enabled and the provider is not XC Server, or when it is XC Server with
     * XC sync enabled; backup on with XC Server and sync off gives false.
     */
    static boolean localDatabaseBackupEnabled(boolean databaseBackupEnabled, boolean xcProvider,
                                              boolean xcSyncEnabled) {
        return databaseBackupEnabled && (!xcProvider || xcSyncEnabled);
    }

    /**
     * Example: (1, true) gives "1 global M3U tag · TinyURL on", and (0, false) gives "0 global M3U
     * tags · TinyURL off".
     */
    static String outputSummary(int m3uTagCount, boolean tinyUrlEnabled) {
        return m3uTagCount + " global M3U tag" + (m3uTagCount == 1 ? "" : "s")
                + " · TinyURL " + (tinyUrlEnabled ? "on" : "off");
    }

    /**
     * Missing values become placeholder text, for example (null, "UTC", true) gives "No log level
     * · UTC · Auto shutdown on".
     */
    static String runtimeSummary(String logLevel, String timeZone, boolean autoShutdown) {
        return safeValue(logLevel, "No log level") + " · " + safeValue(timeZone, "No time zone")
                + " · Auto shutdown " + (autoShutdown ? "on" : "off");
    }

    /**
     * Under XC Server the credentials follow the safety archive target instead of the provider.
     * For example (true, "XC Server", "None") gives details and archive shown but no credentials,
     * while (true, "Dropbox", any) shows credentials. With cloud disabled all three flags are
     * false.
     */
    static CloudProviderPresentation cloudProviderPresentation(boolean cloudEnabled, String provider,
                                                              String safetyArchiveProvider) {
        boolean xcServer = "XC Server".equalsIgnoreCase(provider);
        String authorizationProvider = xcServer ? safetyArchiveProvider : provider;
        boolean credentials = cloudEnabled
                && ("Dropbox".equalsIgnoreCase(authorizationProvider)
                || "Google Drive".equalsIgnoreCase(authorizationProvider));
        boolean showSafetyArchive = cloudEnabled && xcServer;
        return new CloudProviderPresentation(cloudEnabled, showSafetyArchive, credentials);
    }

    /**
     * Wrapping lets long validation messages break across lines inside the form row.
     */
    private static Label validationLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("settings-validation-message");
        return label;
    }

    /**
     * The message shows only while the binding is false. The field gets the "invalid" style class
     * at most once and loses it when valid. The first run styles the field's starting state,
     * because the listener fires only on later changes.
     */
    private static void bindValidation(TextField field,
                                       javafx.beans.binding.BooleanBinding valid, Label message) {
        message.visibleProperty().bind(valid.not());
        message.managedProperty().bind(message.visibleProperty());
        Runnable updateStyle = () -> {
            if (valid.get()) {
                field.getStyleClass().remove("invalid");
            } else if (!field.getStyleClass().contains("invalid")) {
                field.getStyleClass().add("invalid");
            }
        };
        valid.addListener((obs, oldValue, newValue) -> updateStyle.run());
        updateStyle.run();
    }

    /**
     * Null or whitespace-only input returns the fallback; anything else is returned trimmed.
     */
    private static String safeValue(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Every entry of the folder, files or subdirectories, becomes a name; File.listFiles promises
     * no order, and a missing folder gives an empty list.
     */
    private ArrayList<String> getLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        File directory = new File(IPTVBoss.getMainFolder() + "langs/");
        if (directory.exists() && directory.isDirectory() && (directory.listFiles() != null)) {
            for (File file : Objects.requireNonNull(directory.listFiles())) {
                languages.add(getFilenameWithoutExtension(file.getName()));
            }
        }
        return languages;
    }

    /**
     * Removes only the last extension, and only when a dot appears after the first character. For
     * example "english.json" becomes "english", "a.b.c" becomes "a.b", and ".hidden" is returned
     * whole.
     */
    private String getFilenameWithoutExtension(String fileName) {
        if (fileName.indexOf(".") > 0) {
            return fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            return fileName;
        }
    }

    /**
     * Setting the property enables the backup checkbox through its binding, and the caption is
     * refreshed to drop the lock prefix.
     */
    public void unlockPro() {
        proControlsUnlocked.set(true);
        updateDatabaseBackupLabel();
    }

    /**
     * The reverse of unlockPro: the backup checkbox is disabled through its binding and the
     * caption gets the lock prefix.
     */
    public void lockPro() {
        proControlsUnlocked.set(false);
        updateDatabaseBackupLabel();
    }

    /**
     * Relabels the controls after a language change. It also re-selects the provider and archive
     * from stored Config, so an unsaved provider choice in this dialog is replaced. Pro state is
     * applied again at the end.
     */
    public void updateStrings() {
        languageLabel.setText(new TextFormatter().format("dialogs.language"));
        layoutEditorLogoSizeLabel.setText(new TextFormatter().format("dialogs.layoutEditorLogoSize"));
        layoutEditorFullPreviewSizeLabel.setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewSize"));
        layoutEditorFullPreviewHelp.setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewHelp"));
        layoutEditorSectionLabel.setText(new TextFormatter().format("dialogs.layoutEditorSettingsSection"));
        layoutEditorFullPreviewOverlays.setText(new TextFormatter().format("dialogs.layoutEditorFullPreviewOverlays"));
        layoutEditorInlineFullPreview.setText(new TextFormatter().format("dialogs.layoutEditorInlineFullPreview"));
        dialog.setTitle(new TextFormatter().format("dialogs.settingsTitle"));
        backupDaysLabel.setText(new TextFormatter().format("dialogs.backupRetention"));
        backupRetentionHelp.setText(new TextFormatter().format("dialogs.backupRetentionHelp"));
        generalSectionLabel.setText(new TextFormatter().format("dialogs.generalSettingsSection"));
        cloudBackupsSectionLabel.setText(new TextFormatter().format("dialogs.cloudBackupsSection"));
        outputLinksSectionLabel.setText(new TextFormatter().format("dialogs.outputLinksSection"));
        runtimeLoggingSectionLabel.setText(new TextFormatter().format("dialogs.runtimeLoggingSection"));
        userAgentLabel.setText(new TextFormatter().format("dialogs.userAgent"));
        m3uTagsButton.setText("Global M3U Tags");
        timeoutLabel.setText(new TextFormatter().format("dialogs.timeout"));
        shutdownTimeLabel.setText(new TextFormatter().format("dialogs.shutdownTime"));
        autoshutDown.setText(new TextFormatter().format("dialogs.enableAutoShutdown"));
        cloudProviderLabel.setText(new TextFormatter().format("dialogs.cloudProvider"));
        cloud_sync_enabled.setText(new TextFormatter().format("dialogs.cloudSyncEnabled"));
        updateDatabaseBackupLabel();
        appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
        appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        button.setText(new TextFormatter().format("dialogs.authorize"));
        clearCloudProviderButton.setText(new TextFormatter().format("dialogs.clearCloudProvider"));

        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider()) {
            cloudProvider.getSelectionModel().select("XC Server");
            safetyArchiveProvider.getSelectionModel().select(
                    IPTVBoss.getConfig().isDropboxEnabled() ? "Dropbox"
                            : IPTVBoss.getConfig().isDriveEnabled() ? "Google Drive" : "None");
            configureAuthorizationFields(safetyArchiveProvider.getSelectionModel().getSelectedItem());
        } else if (IPTVBoss.getConfig().isDropboxEnabled()) {
            cloudProvider.getSelectionModel().select("Dropbox");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            cloudProvider.getSelectionModel().select("Google Drive");
            appKey.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecret.setDisable(false);
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
        } else {
            cloudProvider.getSelectionModel().select("None");
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        }
        updateDatabaseBackupLabel();
        if (IPTVBoss.getBossAuthorization().isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * The caption depends on whether XC Server is selected, and a lock symbol is prefixed while
     * pro controls are locked.
     */
    private void updateDatabaseBackupLabel() {
        String label = cloudProvider.getValue() != null
                && cloudProvider.getValue().equalsIgnoreCase("XC Server")
                ? "Back up this installation"
                : new TextFormatter().format("dialogs.databaseSyncEnabled");
        cloud_sync_db.setText(proControlsUnlocked.get() ? label : "🔒 " + label);
    }

    /**
     * Asks for confirmation, and any result other than OK, including closing the alert, leaves
     * everything unchanged. Once confirmed, the clear is applied to Config and the credential
     * files at once rather than on Save, and the controls are reset to match.
     */
    private void clearCloudProvider() {
        Alert confirmation = new Alert(AlertType.CONFIRMATION);
        // Before the dialog pane is in a scene there is no window, so the alert gets a null owner.
        IPTVBoss.initDialogOwner(confirmation,
                dialog.getDialogPane().getScene() == null
                        ? null
                        : dialog.getDialogPane().getScene().getWindow());
        confirmation.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        confirmation.setTitle(new TextFormatter().format("dialogs.clearCloudProvider"));
        confirmation.setHeaderText(new TextFormatter().format("dialogs.clearCloudProviderConfirmHeader"));
        confirmation.setContentText(new TextFormatter().format("dialogs.clearCloudProviderConfirm"));
        confirmation.getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        confirmation.showAndWait();
        if (confirmation.getResult() != ButtonType.OK) {
            return;
        }

        Config config = IPTVBoss.getConfig();
        // A failure to release the lock is logged and ignored so that the rest of the clear still
        // runs.
        try {
            IPTVBoss.releaseOwnedCloudSyncLock();
        } catch (Exception e) {
            IPTVBoss.getMainLogger().write("Failed to release cloud sync lock while clearing cloud provider.", LogLevel.INFO);
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }

        config.setDropboxEnabled(false);
        config.setDriveEnabled(false);
        config.setDatabaseSyncProvider(DatabaseSyncProvider.NONE);
        config.setXcCloudSyncEnabled(false);
        config.setDbBackupEnabled(false);
        config.setDropboxAppKey("");
        config.setDropboxAppSecret("");
        config.setDropboxAccessToken("");
        config.setCloudToken("");
        IPTVBoss.clearGeneratedCloudLinks();

        // Credential files live in the main folder; a missing file is skipped and a failed delete
        // is only logged.
        deleteCredentialFile("dbcredential.json");
        deleteCredentialFile("gdcredentials.json");
        // Rebuilt after the Config values are cleared and the credential files deleted, so the new
        // state starts empty.
        IPTVBoss.rebuildCloudProviderAndSyncState();

        cloud_sync_enabled.setSelected(false);
        cloud_sync_db.setSelected(false);
        cloudProvider.getSelectionModel().select("None");
        safetyArchiveProvider.getSelectionModel().select("None");
        appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
        appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
        appKey.clear();
        appSecret.clear();
        appKey.setDisable(true);
        appSecret.setDisable(true);
    }

    /**
     * True only for the three real providers, compared without regard to case; null and "None"
     * give false.
     */
    private boolean isCloudProvider(String provider) {
        return provider != null && (provider.equalsIgnoreCase("Dropbox")
                || provider.equalsIgnoreCase("Google Drive")
                || provider.equalsIgnoreCase("XC Server"));
    }

    /**
     * Under XC Server the provider to authorize is the safety archive target; a null selection at
     * either level becomes "None".
     */
    private String getAuthorizationProvider() {
        String selected = cloudProvider.getSelectionModel().getSelectedItem();
        if ("XC Server".equalsIgnoreCase(selected)) {
            String safety = safetyArchiveProvider.getSelectionModel().getSelectedItem();
            return safety == null ? "None" : safety;
        }
        return selected == null ? "None" : selected;
    }

    /**
     * Null is treated as "None". Any value other than Dropbox or Google Drive disables the
     * credential fields and removes the shared provider helper.
     */
    private void configureAuthorizationFields(String provider) {
        String selected = provider == null ? "None" : provider;
        if ("Dropbox".equalsIgnoreCase(selected)) {
            appKey.setDisable(false);
            appSecret.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                IPTVBoss.setCloudProviderUtil(new DropboxUtil());
            }
        } else if ("Google Drive".equalsIgnoreCase(selected)) {
            appKey.setDisable(false);
            appSecret.setDisable(false);
            appKeyLabel.setText(new TextFormatter().format("dialogs.clientId"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.clientSecret"));
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
            }
        } else {
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText(new TextFormatter().format("dialogs.appKey"));
            appSecretLabel.setText(new TextFormatter().format("dialogs.appSecret"));
            IPTVBoss.setCloudProviderUtil(null);
        }
    }

    private void deleteCredentialFile(String fileName) {
        File file = new File(IPTVBoss.getMainFolder() + fileName);
        if (file.exists() && !file.delete()) {
            IPTVBoss.getMainLogger().write("Failed to delete credential file: " + file.getAbsolutePath(), LogLevel.INFO);
        }
    }

    /**
     * The flags computed by cloudProviderPresentation, in the order the constructor reads them:
     * provider details, safety archive, credentials.
     */
    record CloudProviderPresentation(boolean showProviderDetails, boolean showSafetyArchive,
                                     boolean showCredentials) {
    }
    
}

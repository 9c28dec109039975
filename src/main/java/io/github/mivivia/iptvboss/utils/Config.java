/*
 * Keeps the application's settings in memory and mirrors each change into the database's settings
 * table as a string keyed by name. The constructor only fills fields with defaults. loadSettings
 * then reads every key through loadValue, which falls back to a default string when the key is
 * absent and parses it by VarType, and hands the result to the matching setter. Setters assign the
 * field and call saveSetting, which inserts or updates the key and marks the GUI backup dirty, so
 * a load also writes every absent default back. Server URL, port and include-port reads prefer a
 * server_info.json file in the main folder, cached in serverInfo, over the stored values.
 */
package io.github.mivivia.iptvboss.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.Database;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.server.ServerInfo;
import io.github.mivivia.iptvboss.services.regexai.RegexAiProviderType;
import io.github.mivivia.iptvboss.sources.M3uOutputTag;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;

import java.io.File;
import java.net.URI;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.UUID;

import javafx.scene.paint.Color;

/**
 * Until loadSettings runs, getters return the constructor defaults and nothing has been written to
 * the database. No method here is synchronized, including the lazy serverInfo cache.
 */
public class Config {

    /**
     * Every read and write of a setting goes through this object: getSettingsVariable to look up,
     * addNewSettingsVariable or updateSettingsVariable to persist, getVariables to test for an
     * empty store.
     */
    private final Database database;

    /**
     * These initializers are repeated with the same values in the constructor, and again as
     * default strings in loadSettings, so changing one default means editing all three places to
     * keep a fresh object and a fresh database in agreement.
     */
    private boolean tinyUrlEnabled = false;
    private String tinyUrlAPIKey = "";
    private boolean showCloudProviderLinks = true;
    private boolean showTinyUrlLinks = true;
    private String geminiApiKey = "";
    private String openRouterApiKey = "";
    /**
     * Holds an enum constant name, not a display value: setRegexAiProvider runs any input through
     * RegexAiProviderType.fromValue and stores the resulting name().
     */
    private String regexAiProvider = RegexAiProviderType.GEMINI.name();
    private String geminiModel = "gemini-2.5-flash";
    private String openRouterModel = "google/gemini-2.5-flash";

    private boolean driveEnabled = false;
    private boolean dropboxEnabled = false;
    /**
     * The setter maps null to NONE, so after construction or load this field is never null and
     * isXcDatabaseSyncProvider can compare it directly.
     */
    private DatabaseSyncProvider databaseSyncProvider = DatabaseSyncProvider.NONE;
    /**
     * The retention count is clamped to 1..100 by its setter, and the getter additionally floors
     * it at 1.
     */
    private boolean xcCloudSyncEnabled;
    private int xcCloudRetentionCount;
    private String dropboxAppKey = "";
    private String dropboxAppSecret = "";
    private String dropboxAccessToken = "";
    private boolean autoLoadLogos = false;
    private boolean highlightMissingEpg = true;
    private boolean highlightMissingLogo = false;
    private boolean useEpgLogoAuto = false;
    private boolean openToEditor = false;

    private boolean saveSizeOnExit = true;
    private double sceneHeight = 645;
    private double sceneWidth = 1060;
    private boolean maximized = false;
    private double dummyGuideInventoryHeight = 650;
    private double dummyGuideInventoryWidth = 1120;
    /**
     * NaN marks a position that has never been saved. It round-trips through the database because
     * Double.toString writes "NaN" and Double.valueOf in loadValue parses it back, which is why
     * loadSettings uses "NaN" as the default string.
     */
    private double dummyGuideInventoryX = Double.NaN;
    private double dummyGuideInventoryY = Double.NaN;
    private boolean dummyGuideInventoryMaximized = false;
    /**
     * These pane widths are passed through clampLayoutEditorWidth by their setters, each with its
     * own minimum, maximum and fallback, so a stored value outside the range is pulled back in on
     * load.
     */
    private double layoutEditorGroupsWidth = 300;
    private double layoutEditorChannelsWidth = 360;
    private double importDialogSourceWidth = 260;
    private double importDialogGroupsWidth = 300;
    private boolean layoutEditorGroupsCollapsed = false;
    private boolean layoutEditorChannelOptionsExpanded = true;
    private boolean layoutEditorGroupOptionsExpanded = true;
    private boolean layoutEditorBasicInfoSectionExpanded = true;
    private boolean layoutEditorEpgMappingSectionExpanded = true;
    private boolean showLayoutEditorEpgProgrammeCards = true;
    private boolean layoutEditorFullPreviewOverlays = true;
    private boolean layoutEditorInlineFullPreview = false;
    private boolean layoutEditorSettingsExpanded = true;
    private LayoutEditorPreviewSize layoutEditorFullPreviewSize = LayoutEditorPreviewSize.MEDIUM;
    private boolean layoutManagerGeneralExpanded = true;
    private boolean layoutManagerOutputExpanded = true;
    private boolean layoutManagerAdvancedExpanded = true;
    private boolean layoutManagerAttentionUnmappedLiveChannels = true;
    private boolean layoutManagerAttentionMissingLiveLogos = true;
    private boolean layoutManagerAttentionMissingVodLogos = true;
    private boolean layoutManagerAttentionMissingSeriesLogos = true;
    private boolean layoutManagerAttentionMissingSourceChannels = true;
    private boolean layoutManagerAttentionEmptyGroups = true;
    private boolean layoutManagerAttentionBrokenLinks = true;
    private boolean layoutManagerAttentionDuplicateChannelNumbers = true;
    private boolean layoutManagerAttentionOutputFailures = true;
    private boolean layoutManagerAttentionOutputRunning = true;
    private boolean layoutManagerAttentionOutputNeverGenerated = true;
    private boolean sourceManagerIptvExpanded = true;
    private boolean sourceManagerEpgExpanded = true;
    private boolean sourceManagerInventoryExpanded = true;
    private boolean sourceManagerAccessExpanded = true;
    private boolean sourceManagerSyncExpanded = false;
    private boolean sourceManagerOutputExpanded = false;
    /**
     * Not persisted and has no setter. loadSettings computes these before any setter writes, so
     * they record whether the section keys existed before this load. Afterwards every key exists,
     * and the flags are the only way to tell a first run from a stored state.
     */
    private boolean layoutManagerSectionStateStored = false;
    private boolean sourceManagerSectionStateStored = false;
    private double epgViewerNavigationWidth = 360;
    private double epgViewerProgrammesWidth = 280;
    private double epgViewerDetailsWidth = 360;
    private LayoutEditorLogoSize layoutEditorLogoSize = LayoutEditorLogoSize.LARGE;
    private boolean use24HourTime = false;
    private boolean highlightCustomEpg = true;
    private boolean usePortraitLogos = false;
    private boolean usePortraitIcons = false;

    /**
     * Colours are kept as strings. The light defaults come from JavaFX Color.toString, which gives
     * a 0x-prefixed hex form with alpha, while the dark defaults and dummyEpgColor are #RRGGBB
     * literals, so stored values may be in either form.
     */
    private String newChannelColor;
    private String removedChannelColor;
    private String disabledChannelColor;
    private String missingLogoColor;
    private String missingEpgColor;
    private String newChannelColorDark;
    private String removedChannelColorDark;
    private String disabledChannelColorDark;
    private String missingLogoColorDark;
    private String missingEpgColorDark;
    private String dummyEpgColor;
    private String newTag;
    private String liveTag;
    private boolean ignorePrefixesWhenSorting;
    private boolean numbersFirstWhenSorting;
    private boolean autoShutdown;
    private int shutdownTime;
    private int timeOut;
    private boolean disableDummyEpg;
    private boolean dbBackupEnabled;
    private int dummyLength;
    private String outputDirectory;
    private String cloudFolder;
    private String epgFileName;
    private boolean uploadRawEPG;
    private boolean uploadZippedEPG;
    private boolean useCustomOutputDirectory;
    private boolean enableUniversalEpg;
    private String epgLink;
    private String tinyURLEPGLink;
    private String epgGZLink;
    private String tinyURLEPGGZLink;
    private boolean useChannelNumbers;
    private String userAgent;
    /**
     * Owned privately: the setter copies each element in and the getter copies each element out,
     * so callers never hold a reference into this list. It is persisted as a JSON array under the
     * key "m3uOutputTags".
     */
    private ArrayList<M3uOutputTag> m3uOutputTags;
    private boolean embySupport;
    private boolean webServerEnabled;
    private String serverUrl;
    private int serverPort;
    private int backupDays;
    private String theme;
    private String token;
    private String validationToken;
    private boolean useCuid;
    private boolean liveViewCustomGroups;
    private boolean outputOriginalNames;
    /**
     * Cache of the parsed server_info.json. It starts null, is assigned on the first successful
     * read by getServerUrl or isIncludePortInUrl, and is not re-read afterwards, so edits to the
     * file are not seen by those getters while this object lives.
     */
    private ServerInfo serverInfo;
    private String emailAddress;
    private String emailPassword;
    private String emailDisplayName;
    private String emailHost;
    private int emailPort;
    private boolean sendExpiryNoticeToUsers;
    private int daysBeforeExpiry;
    private String emailRecipient;
    private boolean criticalErrorNotificationsEnabled;
    private boolean expiryNotificationsEnabled;
    private String emailType;
    /**
     * Stored as the decimal string of the long and read back with VarType.LONG. The constructor
     * default of 0 is also the load default.
     */
    private long lastExpiryNoticeTime;

    private int updateInterval;
    private boolean xcEnabled;
    private boolean m3UFetchingEnabled;
    private String apikey;
    /**
     * The setter turns null into "", so an absent password is an empty or blank string;
     * hasBossAdminPassword treats blank as no password.
     */
    private String bossAdminPasswordHash;
    private boolean bossAdminPasswordInitialized;
    private boolean bossRequireLogViewing;
    private boolean bossRequireLogDownloading;
    private boolean bossRequireMetadata;
    private boolean bossRequireSettings;
    private boolean bossRequireUsers;
    private String language;
    private String programsChecksum;
    private String programsDatabaseLink;
    private String lastMappingsSend;
    private String serverSyncTimes;
    /**
     * The setter keeps only 1..60 and resets anything else to 5.
     */
    private int consoleEditIdleMinutes = 5;
    private boolean legacySyncSchedulesMigrated;
    private boolean includePortInURL;
    private boolean blockDirectConnections;
    /**
     * Must be the exact name of a LogLevel constant, because getLogLevel uses LogLevel.valueOf,
     * which throws IllegalArgumentException for any other string.
     */
    private String logLevel = LogLevel.INFO.toString();
    /**
     * Captures the JVM's default zone when the object is created. getLogTimeZone parses the stored
     * id with ZoneId.of on every call.
     */
    private String logTimeZoneId = ZoneId.systemDefault().toString();
    private String cloudToken;
    private int hoursBack;
    private int afterEvent;

    /**
     * Fields are assigned directly rather than through the setters, so construction performs no
     * database writes and triggers no backup marking. The stored values only take effect once
     * loadSettings is called.
     */
    public Config(Database database) {
        this.database = database;
        newChannelColor = Color.DARKGREEN.toString();
        removedChannelColor = Color.DARKORANGE.toString();
        disabledChannelColor = Color.RED.toString();
        missingLogoColor = Color.rgb(155, 135, 12).toString();
        missingEpgColor = Color.MAROON.toString();
        newChannelColorDark = "#00FF7F";
        removedChannelColorDark = "#FFB76F";
        disabledChannelColorDark = "#E97477";
        missingLogoColorDark = "#F3ED69";
        missingEpgColorDark = "#DC819C";
        dummyEpgColor = "#035EFF";
        // The same two tag literals are used again in loadSettings, both as the loadValue default
        // and as the replacement when a stored tag is empty.
        newTag = "ᴺᵉʷ";
        liveTag = "\u1d38\u1da6\u1d5b\u1d49";
        timeOut = 15;
        highlightMissingEpg = true;
        ignorePrefixesWhenSorting = true;
        numbersFirstWhenSorting = true;
        autoShutdown = true;
        shutdownTime = 15;
        disableDummyEpg = false;
        dbBackupEnabled = true;
        dummyLength = 3;
        outputDirectory = IPTVBoss.getMainFolder() + "output";
        cloudFolder = "";
        epgFileName = "universal.xml";
        uploadRawEPG = false;
        uploadZippedEPG = false;
        useCustomOutputDirectory = false;
        enableUniversalEpg = false;
        epgLink = "";
        tinyURLEPGLink = "";
        epgGZLink = "";
        tinyURLEPGGZLink = "";
        useChannelNumbers = true;
        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36";
        m3uOutputTags = new ArrayList<>();
        embySupport = false;
        webServerEnabled = false;
        serverUrl = "http://localhost";
        serverPort = 8001;
        backupDays = 5;
        theme = "LIGHT";
        token = "";
        outputOriginalNames = false;
        useCuid = false;
        liveViewCustomGroups = false;
        emailAddress = "";
        emailPassword = "";
        emailHost = "";
        emailPort = 587;
        emailRecipient = "";
        daysBeforeExpiry = 5;
        criticalErrorNotificationsEnabled = false;
        expiryNotificationsEnabled = false;
        emailDisplayName = "";
        sendExpiryNoticeToUsers = false;
        lastExpiryNoticeTime = 0;
        emailType = "TLS";
        updateInterval = 30;
        xcEnabled = false;
        m3UFetchingEnabled = false;
        apikey = "";
        bossAdminPasswordHash = "";
        bossAdminPasswordInitialized = false;
        bossRequireLogViewing = true;
        bossRequireLogDownloading = true;
        bossRequireMetadata = true;
        bossRequireSettings = true;
        bossRequireUsers = true;
        language = "english";
        programsDatabaseLink = "";
        lastMappingsSend = "";
        serverSyncTimes = "";
        legacySyncSchedulesMigrated = false;
        includePortInURL = true;
        blockDirectConnections = true;
        logLevel = LogLevel.INFO.toString();
        logTimeZoneId = ZoneId.systemDefault().toString();
        cloudToken = "";
        databaseSyncProvider = DatabaseSyncProvider.NONE;
        xcCloudSyncEnabled = false;
        xcCloudRetentionCount = 10;

        tinyUrlEnabled = false;
        tinyUrlAPIKey = "";
        showCloudProviderLinks = true;
        showTinyUrlLinks = true;
        geminiApiKey = "";
        openRouterApiKey = "";
        regexAiProvider = RegexAiProviderType.GEMINI.name();
        geminiModel = "gemini-2.5-flash";
        openRouterModel = "google/gemini-2.5-flash";
        hoursBack = 18;
        afterEvent = 12;
    }


    /**
     * Reads every setting and routes it through its setter, so every key is inserted or rewritten
     * and the backup is marked dirty once per key. Lookups that must see the database as it was
     * before this call happen first: the emptiness check, the stored bossAdminPasswordInitialized,
     * the section-state flags and the protection-key check. After the setters run, every key
     * exists and those checks would all read as present. A malformed number string in the store
     * surfaces as NumberFormatException from loadValue.
     */
    public void loadSettings() throws SQLException {
        // True when the store already had any variable before this load. Later it decides whether
        // a missing bossAdminPasswordInitialized key means an existing installation.
        boolean hasExistingSettings = !database.getVariables().isEmpty();
        String storedBossAdminPasswordInitialized = database.getSettingsVariable("bossAdminPasswordInitialized");
        // Only the listed keys are probed, and finding any one of them is enough. With three
        // layout-manager keys present and none of the source-manager keys, the first flag is true
        // and the second false.
        layoutManagerSectionStateStored = hasAnySetting(
                "layoutManagerGeneralExpanded",
                "layoutManagerOutputExpanded",
                "layoutManagerAdvancedExpanded"
        );
        sourceManagerSectionStateStored = hasAnySetting(
                "sourceManagerIptvExpanded",
                "sourceManagerEpgExpanded"
        );
        // Both flags must be loaded before the sync-provider migration below, which reads the
        // fields they set.
        setDriveEnabled((boolean) loadValue("driveEnabled", VarType.BOOLEAN, "FALSE"));
        setDropboxEnabled((boolean) loadValue("dropboxEnabled", VarType.BOOLEAN, "FALSE"));
        String storedDatabaseSyncProvider = database.getSettingsVariable("databaseSyncProvider");
        // With no stored provider, the legacy flags decide the value, and dropbox wins when both
        // are on. For example, dropboxEnabled=true with driveEnabled=true gives DROPBOX, and both
        // false gives NONE. A stored value is parsed instead. The setter then persists the name,
        // so the next load takes the parse branch.
        DatabaseSyncProvider migratedDatabaseSyncProvider = storedDatabaseSyncProvider == null
                ? (dropboxEnabled
                        ? DatabaseSyncProvider.DROPBOX
                        : (driveEnabled ? DatabaseSyncProvider.GOOGLE_DRIVE : DatabaseSyncProvider.NONE))
                : DatabaseSyncProvider.parse(storedDatabaseSyncProvider);
        setDatabaseSyncProvider(migratedDatabaseSyncProvider);
        setXcCloudSyncEnabled((boolean) loadValue("xcCloudSyncEnabled", VarType.BOOLEAN, "FALSE"));
        // The value passes through the setter's clamp, so a stored "250" loads as 100 and a stored
        // "0" loads as 1, and the clamped number is written back.
        setXcCloudRetentionCount((int) loadValue("xcCloudRetentionCount", VarType.INT, "10"));
        setDropboxAppKey((String) loadValue("dropboxAppKey", VarType.STRING, ""));
        setDropboxAppSecret((String) loadValue("dropboxAppSecret", VarType.STRING, ""));
        setDropboxAccessToken((String) loadValue("dropboxAccessToken", VarType.STRING, ""));
        setAutoLoadLogos((boolean) loadValue("autoLoadLogos", VarType.BOOLEAN, "FALSE"));
        setHighlightMissingEpg((boolean) loadValue("highlightMissingEpg", VarType.BOOLEAN, "FALSE"));
        setHighlightMissingLogo((boolean) loadValue("highlightMissingLogo", VarType.BOOLEAN, "FALSE"));
        setUseEpgLogoAuto((boolean) loadValue("useEpgLogoAuto", VarType.BOOLEAN, "FALSE"));
        setOpenToEditor((boolean) loadValue("openToEditor", VarType.BOOLEAN, "FALSE"));
        setSaveSizeOnExit((boolean) loadValue("saveSizeOnExit", VarType.BOOLEAN, "FALSE"));
        // Double values come back boxed and are unboxed by the setter. The default strings use a
        // decimal point only for readability, since Double.valueOf also accepts "645".
        setSceneHeight((Double) loadValue("sceneHeight", VarType.DOUBLE, "645.0"));
        setSceneWidth((Double) loadValue("sceneWidth", VarType.DOUBLE, "1060.0"));
        setMaximized((boolean) loadValue("maximized", VarType.BOOLEAN, "FALSE"));
        setDummyGuideInventoryHeight((Double) loadValue("dummyGuideInventoryHeight", VarType.DOUBLE, "650.0"));
        setDummyGuideInventoryWidth((Double) loadValue("dummyGuideInventoryWidth", VarType.DOUBLE, "1120.0"));
        // The "NaN" default parses to Double.NaN, which keeps the never-positioned meaning when
        // the key is missing.
        setDummyGuideInventoryX((Double) loadValue("dummyGuideInventoryX", VarType.DOUBLE, "NaN"));
        setDummyGuideInventoryY((Double) loadValue("dummyGuideInventoryY", VarType.DOUBLE, "NaN"));
        setDummyGuideInventoryMaximized((boolean) loadValue("dummyGuideInventoryMaximized", VarType.BOOLEAN, "FALSE"));
        // These widths pass through clampLayoutEditorWidth on the way in. For example, a stored
        // "120.0" for the groups pane loads as 180.0, a stored "NaN" loads as the 300.0 fallback,
        // and the corrected value is saved.
        setLayoutEditorGroupsWidth((Double) loadValue("layoutEditorGroupsWidth", VarType.DOUBLE, "300.0"));
        setLayoutEditorChannelsWidth((Double) loadValue("layoutEditorChannelsWidth", VarType.DOUBLE, "360.0"));
        setImportDialogSourceWidth((Double) loadValue("importDialogSourceWidth", VarType.DOUBLE, "260.0"));
        setImportDialogGroupsWidth((Double) loadValue("importDialogGroupsWidth", VarType.DOUBLE, "300.0"));
        setLayoutEditorGroupsCollapsed((boolean) loadValue("layoutEditorGroupsCollapsed", VarType.BOOLEAN, "FALSE"));
        setLayoutEditorChannelOptionsExpanded(
                (boolean) loadValue("layoutEditorChannelOptionsExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutEditorGroupOptionsExpanded(
                (boolean) loadValue("layoutEditorGroupOptionsExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutEditorBasicInfoSectionExpanded(
                (boolean) loadValue("layoutEditorBasicInfoSectionExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutEditorEpgMappingSectionExpanded(
                (boolean) loadValue("layoutEditorEpgMappingSectionExpanded", VarType.BOOLEAN, "TRUE"));
        setShowLayoutEditorEpgProgrammeCards(
                (boolean) loadValue("showLayoutEditorEpgProgrammeCards", VarType.BOOLEAN, "TRUE"));
        setLayoutEditorFullPreviewOverlays(
                (boolean) loadValue("layoutEditorFullPreviewOverlays", VarType.BOOLEAN, "TRUE"));
        setLayoutEditorInlineFullPreview(
                (boolean) loadValue("layoutEditorInlineFullPreview", VarType.BOOLEAN, "FALSE"));
        setLayoutEditorSettingsExpanded(
                (boolean) loadValue("layoutEditorSettingsExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerGeneralExpanded(
                (boolean) loadValue("layoutManagerGeneralExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerOutputExpanded(
                (boolean) loadValue("layoutManagerOutputExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAdvancedExpanded(
                (boolean) loadValue("layoutManagerAdvancedExpanded", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionUnmappedLiveChannels(
                (boolean) loadValue("layoutManagerAttentionUnmappedLiveChannels", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionMissingLiveLogos(
                (boolean) loadValue("layoutManagerAttentionMissingLiveLogos", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionMissingVodLogos(
                (boolean) loadValue("layoutManagerAttentionMissingVodLogos", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionMissingSeriesLogos(
                (boolean) loadValue("layoutManagerAttentionMissingSeriesLogos", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionMissingSourceChannels(
                (boolean) loadValue("layoutManagerAttentionMissingSourceChannels", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionEmptyGroups(
                (boolean) loadValue("layoutManagerAttentionEmptyGroups", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionBrokenLinks(
                (boolean) loadValue("layoutManagerAttentionBrokenLinks", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionDuplicateChannelNumbers(
                (boolean) loadValue("layoutManagerAttentionDuplicateChannelNumbers", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionOutputFailures(
                (boolean) loadValue("layoutManagerAttentionOutputFailures", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionOutputRunning(
                (boolean) loadValue("layoutManagerAttentionOutputRunning", VarType.BOOLEAN, "TRUE"));
        setLayoutManagerAttentionOutputNeverGenerated(
                (boolean) loadValue("layoutManagerAttentionOutputNeverGenerated", VarType.BOOLEAN, "TRUE"));
        setSourceManagerIptvExpanded(
                (boolean) loadValue("sourceManagerIptvExpanded", VarType.BOOLEAN, "TRUE"));
        setSourceManagerEpgExpanded(
                (boolean) loadValue("sourceManagerEpgExpanded", VarType.BOOLEAN, "TRUE"));
        setSourceManagerInventoryExpanded(
                (boolean) loadValue("sourceManagerInventoryExpanded", VarType.BOOLEAN, "TRUE"));
        setSourceManagerAccessExpanded(
                (boolean) loadValue("sourceManagerAccessExpanded", VarType.BOOLEAN, "TRUE"));
        setSourceManagerSyncExpanded(
                (boolean) loadValue("sourceManagerSyncExpanded", VarType.BOOLEAN, "FALSE"));
        setSourceManagerOutputExpanded(
                (boolean) loadValue("sourceManagerOutputExpanded", VarType.BOOLEAN, "FALSE"));
        setEpgViewerNavigationWidth(
                (Double) loadValue("epgViewerNavigationWidth", VarType.DOUBLE, "360.0"));
        setEpgViewerProgrammesWidth(
                (Double) loadValue("epgViewerProgrammesWidth", VarType.DOUBLE, "280.0"));
        setEpgViewerDetailsWidth(
                (Double) loadValue("epgViewerDetailsWidth", VarType.DOUBLE, "360.0"));
        // Enum settings are stored by name() and converted back by each enum's fromSetting. A null
        // from that conversion would become LARGE (or MEDIUM below) in the setter.
        setLayoutEditorLogoSize(LayoutEditorLogoSize.fromSetting(
                (String) loadValue("layoutEditorLogoSize", VarType.STRING,
                        LayoutEditorLogoSize.LARGE.name())));
        setLayoutEditorFullPreviewSize(LayoutEditorPreviewSize.fromSetting(
                (String) loadValue("layoutEditorFullPreviewSize", VarType.STRING,
                        LayoutEditorPreviewSize.MEDIUM.name())));
        setUse24HourTime((boolean) loadValue("use24HourTime", VarType.BOOLEAN, "FALSE"));
        setHighlightCustomEpg((boolean) loadValue("highlightCustomEpg", VarType.BOOLEAN, "FALSE"));


        setNewChannelColor((String) loadValue("newChannelColor", VarType.STRING, Color.DARKGREEN.toString()));
        setRemovedChannelColor((String) loadValue("removedChannelColor", VarType.STRING, Color.DARKORANGE.toString()));
        setDisabledChannelColor((String) loadValue("disabledChannelColor", VarType.STRING, Color.RED.toString()));
        setMissingLogoColor((String) loadValue("missingLogoColor", VarType.STRING, Color.rgb(155, 135, 12).toString()));
        setMissingEpgColor((String) loadValue("missingEpgColor", VarType.STRING, Color.MAROON.toString()));
        setDummyEpgColor((String) loadValue("dummyEpgColor", VarType.STRING, "#035EFF"));


        // loadValue substitutes its default only when the key is absent, so a stored empty string
        // would survive. The check below replaces it with the default tag and saves that.
        setNewTag((String) loadValue("newTag", VarType.STRING, "ᴺᵉʷ"));
        if (newTag == null || newTag.isEmpty()) {
            setNewTag("ᴺᵉʷ");
        }

        // The same empty-value handling as newTag applies here for the live tag.
        setLiveTag((String) loadValue("liveTag", VarType.STRING, "\u1d38\u1da6\u1d5b\u1d49"));
        if (liveTag == null || liveTag.isEmpty()) {
            setLiveTag("\u1d38\u1da6\u1d5b\u1d49");
        }

        setIgnorePrefixesWhenSorting((boolean) loadValue("ignorePrefixesWhenSorting", VarType.BOOLEAN, "TRUE"));
        setNumbersFirstWhenSorting((boolean) loadValue("numbersFirstWhenSorting", VarType.BOOLEAN, "TRUE"));

        // The value is taken as stored. The over-300 reset happens lazily in getTimeOut, not here.
        setTimeOut((int) loadValue("timeOut", VarType.INT, "15"));
        setAutoShutdown((boolean) loadValue("autoShutdown", VarType.BOOLEAN, "TRUE"));
        setShutdownTime((int) loadValue("shutdownTime", VarType.INT, "15"));
        setDisableDummyEpg((boolean) loadValue("disableDummyEpg", VarType.BOOLEAN, "FALSE"));
        setDbBackupEnabled((boolean) loadValue("dbBackupEnabled", VarType.BOOLEAN, "TRUE"));
        setDummyLength((int) loadValue("dummyLength", VarType.INT, "3"));
        // The default output path is built from IPTVBoss.getMainFolder() at load time, so it
        // follows that folder even if the constructor ran earlier.
        setOutputDirectory((String) loadValue("outputDirectory", VarType.STRING, IPTVBoss.getMainFolder() + "output"));
        setCloudFolder((String) loadValue("cloudFolder", VarType.STRING, ""));
        setEpgFileName((String) loadValue("epgFileName", VarType.STRING, "universal.xml"));
        setUploadRawEPG((boolean) loadValue("uploadRawEPG", VarType.BOOLEAN, "FALSE"));
        setUploadZippedEPG((boolean) loadValue("uploadZippedEPG", VarType.BOOLEAN, "FALSE"));
        setUseCustomOutputDirectory((boolean) loadValue("useCustomOutputDirectory", VarType.BOOLEAN, "FALSE"));
        setEnableUniversalEpg((boolean) loadValue("enableUniversalEpg", VarType.BOOLEAN, "FALSE"));
        setEpgLink((String) loadValue("epgLink", VarType.STRING, ""));
        setTinyURLEPGLink((String) loadValue("tinyURLEPGLink", VarType.STRING, ""));
        setEpgGZLink((String) loadValue("epgGZLink", VarType.STRING, ""));
        setTinyURLEPGGZLink((String) loadValue("tinyURLEPGGZLink", VarType.STRING, ""));
        setUseChannelNumbers((boolean) loadValue("useChannelNumbers", VarType.BOOLEAN, "TRUE"));
        setUserAgent((String) loadValue("userAgent", VarType.STRING, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36"));
        // An empty stored user agent is treated as absent and the default string is saved in its
        // place.
        if (userAgent == null || userAgent.isEmpty()) {
            setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
        }
        // Assigned directly instead of through setM3uOutputTags, so loading the tags does not
        // re-save them. A missing, empty or unparsable value yields an empty list.
        this.m3uOutputTags = loadM3uOutputTags();
        setEmbySupport((boolean) loadValue("embySupport", VarType.BOOLEAN, "FALSE"));
        setWebServerEnabled((boolean) loadValue("webServerEnabled", VarType.BOOLEAN, "FALSE"));
        setCloudToken((String) loadValue("cloudToken", VarType.STRING, ""));
        // When this key is absent, the stored URL becomes empty rather than the constructor's
        // value. normalizeServerUrl returns blank input unchanged, so getServerUrl then reports an
        // empty URL unless server_info.json supplies one.
        setServerUrl((String) loadValue("serverUrl", VarType.STRING, ""));
        setServerPort((int) loadValue("serverPort", VarType.INT, "8001"));
        setBackupDays((int) loadValue("backupDays", VarType.INT, "5"));
        setTheme((String) loadValue("theme", VarType.STRING, "LIGHT"));
        setNewChannelColorDark((String) loadValue("newChannelColorDark", VarType.STRING, "#00FF7F"));
        setRemovedChannelColorDark((String) loadValue("removedChannelColorDark", VarType.STRING, "#FFB76F"));
        setDisabledChannelColorDark((String) loadValue("disabledChannelColorDark", VarType.STRING, "#E97477"));
        setMissingLogoColorDark((String) loadValue("missingLogoColorDark", VarType.STRING, "#F3ED69"));
        setMissingEpgColorDark((String) loadValue("missingEpgColorDark", VarType.STRING, "#DC819C"));
        setToken((String) loadValue("token", VarType.STRING, ""));
        setValidationToken((String) loadValue("validationToken", VarType.STRING, ""));
        setOutputOriginalNames((boolean) loadValue("outputOriginalNames", VarType.BOOLEAN, "FALSE"));
        setUseCuid((boolean) loadValue("useCuid", VarType.BOOLEAN, "FALSE"));
        setLiveViewCustomGroups((boolean) loadValue("liveViewCustomGroups", VarType.BOOLEAN, "FALSE"));
        setEmailAddress((String) loadValue("emailAddress", VarType.STRING, ""));
        setEmailDisplayName((String) loadValue("emailDisplayName", VarType.STRING, ""));
        setEmailPassword((String) loadValue("emailPassword", VarType.STRING, ""));
        setEmailHost((String) loadValue("emailHost", VarType.STRING, ""));
        setEmailPort((int) loadValue("emailPort", VarType.INT, "587"));
        setEmailRecipient((String) loadValue("emailRecipient", VarType.STRING, ""));
        setCriticalErrorNotificationsEnabled((boolean) loadValue("criticalErrorNotificationsEnabled", VarType.BOOLEAN, "FALSE"));
        setExpiryNotificationsEnabled((boolean) loadValue("expiryNotificationsEnabled", VarType.BOOLEAN, "FALSE"));
        setDaysBeforeExpiry((int) loadValue("daysBeforeExpiry", VarType.INT, "5"));
        setSendExpiryNoticeToUsers((boolean) loadValue("sendExpiryNoticeToUsers", VarType.BOOLEAN, "FALSE"));
        // The long primitive cast works because loadValue returns a boxed Long for VarType.LONG; a
        // different boxed type would throw ClassCastException.
        setLastExpiryNoticeTime((long) loadValue("lastExpiryNoticeTime", VarType.LONG, "0"));
        setEmailType((String) loadValue("emailType", VarType.STRING, "TLS"));
        setXcEnabled((boolean) loadValue("xcEnabled", VarType.BOOLEAN, "FALSE"));
        setM3UFetchingEnabled((boolean) loadValue("m3UFetchingEnabled", VarType.BOOLEAN, "FALSE"));
        setUpdateInterval((int) loadValue("updateInterval", VarType.INT, "30"));
        // setApikey replaces a missing or empty value with a random UUID and saves it. The first
        // load on an empty store therefore creates a key that stays the same on later loads.
        setApikey((String) loadValue("apikey", VarType.STRING, ""));
        setBossAdminPasswordHash((String) loadValue("bossAdminPasswordHash", VarType.STRING, ""));
        setBossAdminPasswordInitialized((boolean) loadValue("bossAdminPasswordInitialized", VarType.BOOLEAN, "FALSE"));
        // Checked before any bossRequire setter runs. It uses only the log-viewing key as the
        // marker that the protection settings were ever written.
        boolean protectionSettingsAlreadyExist = database.getSettingsVariable("bossRequireLogViewing") != null;
        // Each protection flag defaults to FALSE only when no protection keys were stored yet, no
        // password hash is set, and bossAdminPasswordInitialized loaded as true; otherwise it
        // defaults to TRUE. A stored value always wins. For example, initialized=true with an
        // empty hash and no protection keys gives all five flags FALSE on this load, and they are
        // saved as such.
        setBossRequireLogViewing((boolean) loadValue("bossRequireLogViewing", VarType.BOOLEAN,
                !protectionSettingsAlreadyExist && !hasBossAdminPassword() && bossAdminPasswordInitialized
                        ? "FALSE"
                        : "TRUE"));
        setBossRequireLogDownloading((boolean) loadValue("bossRequireLogDownloading", VarType.BOOLEAN,
                !protectionSettingsAlreadyExist && !hasBossAdminPassword() && bossAdminPasswordInitialized
                        ? "FALSE"
                        : "TRUE"));
        setBossRequireMetadata((boolean) loadValue("bossRequireMetadata", VarType.BOOLEAN,
                !protectionSettingsAlreadyExist && !hasBossAdminPassword() && bossAdminPasswordInitialized
                        ? "FALSE"
                        : "TRUE"));
        setBossRequireSettings((boolean) loadValue("bossRequireSettings", VarType.BOOLEAN,
                !protectionSettingsAlreadyExist && !hasBossAdminPassword() && bossAdminPasswordInitialized
                        ? "FALSE"
                        : "TRUE"));
        setBossRequireUsers((boolean) loadValue("bossRequireUsers", VarType.BOOLEAN,
                !protectionSettingsAlreadyExist && !hasBossAdminPassword() && bossAdminPasswordInitialized
                        ? "FALSE"
                        : "TRUE"));
        // An existing store without the initialized key is treated as already initialized. This
        // runs after the protection defaults, which therefore saw initialized as FALSE and chose
        // TRUE. For example, with existing settings, no initialized key and no hash, all five
        // flags load TRUE and initialized is then saved as true.
        if (hasExistingSettings && storedBossAdminPasswordInitialized == null) {
            setBossAdminPasswordInitialized(true);
        }
        setLanguage((String) loadValue("language", VarType.STRING, "english"));
        setProgramsChecksum((String) loadValue("programsChecksum", VarType.STRING, ""));
        setProgramsDatabaseLink((String) loadValue("programsDatabaseLink", VarType.STRING, ""));
        setLastMappingsSend((String) loadValue("lastMappingsSend", VarType.STRING, ""));
        setServerSyncTimes((String) loadValue("serverSyncTimes", VarType.STRING, ""));
        // Out-of-range stored minutes are reset to 5 by the setter, not clamped.
        setConsoleEditIdleMinutes((int) loadValue("consoleEditIdleMinutes", VarType.INT, "5"));
        setLegacySyncSchedulesMigrated((boolean) loadValue("legacySyncSchedulesMigrated", VarType.BOOLEAN, "FALSE"));
        // The key spelled "includePortInUrl" is the same one setIncludePortInUrl writes; only the
        // field name uses "URL".
        setIncludePortInUrl((boolean) loadValue("includePortInUrl", VarType.BOOLEAN, "TRUE"));
        setBlockDirectConnections((boolean) loadValue("blockDirectConnections", VarType.BOOLEAN, "TRUE"));
                // Stored as the enum's string. getLogLevel will throw if the stored text does not
                // match a LogLevel constant name.
                setLogLevel((String) loadValue("logLevel", VarType.STRING, LogLevel.INFO.toString()));
                setLogTimeZoneId((String) loadValue("logTimeZoneId", VarType.STRING, ZoneId.systemDefault().toString()));
                setUsePortraitLogos((boolean) loadValue("usePortraitLogos", VarType.BOOLEAN, "FALSE"));
                setUsePortraitIcons((boolean) loadValue("usePortraitIcons", VarType.BOOLEAN, "FALSE"));


        setTinyUrlEnabled((boolean) loadValue("tinyUrlEnabled", VarType.BOOLEAN, "FALSE"));
        setTinyUrlAPIKey((String) loadValue("tinyUrlAPIKey", VarType.STRING, ""));
        setShowCloudProviderLinks((boolean) loadValue("showCloudProviderLinks", VarType.BOOLEAN, "TRUE"));
        setShowTinyUrlLinks((boolean) loadValue("showTinyUrlLinks", VarType.BOOLEAN, "TRUE"));
        setGeminiApiKey((String) loadValue("geminiApiKey", VarType.STRING, ""));
        setOpenRouterApiKey((String) loadValue("openRouterApiKey", VarType.STRING, ""));
        // Passes through RegexAiProviderType.fromValue in the setter, so what is kept and saved is
        // the resolved constant's name.
        setRegexAiProvider((String) loadValue("regexAiProvider", VarType.STRING, RegexAiProviderType.GEMINI.name()));
        setGeminiModel((String) loadValue("geminiModel", VarType.STRING, "gemini-2.5-flash"));
        setOpenRouterModel((String) loadValue("openRouterModel", VarType.STRING, "google/gemini-2.5-flash"));
        // Both values load without range checks; any integer string is accepted.
        setHoursBack((int) loadValue("hoursBack", VarType.INT, "18"));
        setAfterEvent((int) loadValue("afterEvent", VarType.INT, "12"));
    }

    /**
     * Chooses the parser loadValue applies to the stored string and fixes the boxed type the
     * caller must cast to: Boolean, String, Double, Integer or Long.
     */
    public enum VarType {
        BOOLEAN,
        STRING,
        DOUBLE,
        INT,
        LONG
    }

    public void setTinyUrlEnabled(boolean tinyUrlEnabled) {
        this.tinyUrlEnabled = tinyUrlEnabled;
        // "" + boolean yields "true" or "false". Boolean.valueOf in loadValue compares ignoring
        // case, so these and the "TRUE"/"FALSE" defaults both read back correctly.
        saveSetting("tinyUrlEnabled", "" + tinyUrlEnabled);
    }

    public boolean getTinyUrlEnabled() {
        return tinyUrlEnabled;
    }

    public void setTinyUrlAPIKey(String tinyUrlAPIKey) {
        this.tinyUrlAPIKey = tinyUrlAPIKey;
        saveSetting("tinyUrlAPIKey", tinyUrlAPIKey);
    }

    public String getTinyUrlAPIKey() {
        return tinyUrlAPIKey;
    }

    public void setShowCloudProviderLinks(boolean showCloudProviderLinks) {
        this.showCloudProviderLinks = showCloudProviderLinks;
        saveSetting("showCloudProviderLinks", "" + showCloudProviderLinks);
    }

    public boolean isShowCloudProviderLinks() {
        return showCloudProviderLinks;
    }

    public void setShowTinyUrlLinks(boolean showTinyUrlLinks) {
        this.showTinyUrlLinks = showTinyUrlLinks;
        saveSetting("showTinyUrlLinks", "" + showTinyUrlLinks);
    }

    public boolean isShowTinyUrlLinks() {
        return showTinyUrlLinks;
    }

    public void setGeminiApiKey(String geminiApiKey) {
        // Null becomes "" and surrounding whitespace is trimmed before storing, so a pasted key
        // with a trailing newline is saved clean.
        this.geminiApiKey = geminiApiKey == null ? "" : geminiApiKey.trim();
        saveSetting("geminiApiKey", this.geminiApiKey);
    }

    public String getGeminiApiKey() {
        return geminiApiKey;
    }

    public void setOpenRouterApiKey(String openRouterApiKey) {
        this.openRouterApiKey = openRouterApiKey == null ? "" : openRouterApiKey.trim();
        saveSetting("openRouterApiKey", this.openRouterApiKey);
    }

    public String getOpenRouterApiKey() {
        return openRouterApiKey;
    }

    public void setRegexAiProvider(String regexAiProvider) {
        // The input is resolved through fromValue first and the canonical name() is stored, so the
        // field and the database always hold a constant name rather than the raw input.
        this.regexAiProvider = RegexAiProviderType.fromValue(regexAiProvider).name();
        saveSetting("regexAiProvider", this.regexAiProvider);
    }

    public void setRegexAiProviderType(RegexAiProviderType providerType) {
        // A null provider is stored as GEMINI.
        setRegexAiProvider(providerType == null ? RegexAiProviderType.GEMINI.name() : providerType.name());
    }

    public String getRegexAiProvider() {
        return regexAiProvider;
    }

    public RegexAiProviderType getRegexAiProviderType() {
        // Re-resolves from the stored string on each call instead of caching the enum.
        return RegexAiProviderType.fromValue(regexAiProvider);
    }

    public void setGeminiModel(String geminiModel) {
        // Null or blank input falls back to the default model and other input is trimmed, so "  x
        // " is stored as "x".
        this.geminiModel = geminiModel == null || geminiModel.isBlank() ? "gemini-2.5-flash" : geminiModel.trim();
        saveSetting("geminiModel", this.geminiModel);
    }

    public String getGeminiModel() {
        return geminiModel;
    }

    public void setOpenRouterModel(String openRouterModel) {
        this.openRouterModel = openRouterModel == null || openRouterModel.isBlank() ? "google/gemini-2.5-flash" : openRouterModel.trim();
        saveSetting("openRouterModel", this.openRouterModel);
    }

    public String getOpenRouterModel() {
        return openRouterModel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
        saveSetting("logLevel", logLevel);
    }

    /**
     * Parsed on every call. Enum.valueOf requires an exact, case-sensitive constant name and
     * throws otherwise.
     */
    public LogLevel getLogLevel() {
        return LogLevel.valueOf(logLevel);
    }

    public void setLogTimeZoneId(String logTimeZoneId) {
        this.logTimeZoneId = logTimeZoneId;
        saveSetting("logTimeZoneId", logTimeZoneId);
    }

    public String getCloudToken() {
        return cloudToken;
    }

    public void setCloudToken(String cloudToken) {
        this.cloudToken = cloudToken;
        saveSetting("cloudToken", cloudToken);
    }

    public String getLogTimeZoneId() {
        return logTimeZoneId;
    }

    public ZoneId getLogTimeZone() {
        // ZoneId.of throws DateTimeException for an unknown or malformed id, so an invalid stored
        // id fails here rather than on save.
        return ZoneId.of(logTimeZoneId);
    }

    public void setServerSyncTimes(String serverSyncTimes) {
        this.serverSyncTimes = serverSyncTimes;
        saveSetting("serverSyncTimes", serverSyncTimes);
    }

    public int getConsoleEditIdleMinutes() {
        return consoleEditIdleMinutes;
    }

    public void setConsoleEditIdleMinutes(int minutes) {
        // For example, 0 becomes 5, 61 becomes 5, 30 stays 30, and 1 and 60 are kept as boundary
        // values.
        consoleEditIdleMinutes = (minutes >= 1 && minutes <= 60) ? minutes : 5;
        saveSetting("consoleEditIdleMinutes", Integer.toString(consoleEditIdleMinutes));
    }

    public String getServersSyncTimes() {
        return serverSyncTimes;
    }

    public boolean isLegacySyncSchedulesMigrated() {
        return legacySyncSchedulesMigrated;
    }

    public void setLegacySyncSchedulesMigrated(boolean legacySyncSchedulesMigrated) {
        this.legacySyncSchedulesMigrated = legacySyncSchedulesMigrated;
        saveSetting("legacySyncSchedulesMigrated", "" + legacySyncSchedulesMigrated);
    }

    /**
     * Returns the stored string parsed by type, or the default string parsed the same way when the
     * key is absent. BOOLEAN yields true only for "true" in any case, so junk reads as false.
     * DOUBLE, INT and LONG throw NumberFormatException on malformed text. STRING returns the text
     * unchanged, including an empty string. For example, ("timeOut", INT, "15") with no row
     * returns Integer 15.
     */
    public Object loadValue(String variable, VarType type, String defaultValue) throws SQLException {
        Object o;
        String value = database.getSettingsVariable(variable);
        // Only a missing key (null) triggers the default; an empty stored string is parsed as is,
        // which makes the numeric types throw.
        if (value == null) {
            value = defaultValue;
        }
        switch (type) {
            case BOOLEAN:
                o = Boolean.valueOf(value);
                break;
            case STRING:
                o = value;
                break;
            case DOUBLE:
                o = Double.valueOf(value);
                break;
            case INT:
                o = Integer.valueOf(value);
                break;
            case LONG:
                o = Long.valueOf(value);
                break;
            default:
                // Reached only if a VarType constant has no case above.
                o = false;
        }
        return o;
    }

    public String getCloudFolder() {
        // An empty or null folder is reported as "/", while the raw field keeps whatever was
        // stored.
        if (cloudFolder == null || cloudFolder.isEmpty()) {
            return "/";
        } else {
            return cloudFolder;
        }
    }

    public void setCloudFolder(String cloudFolder) {
        this.cloudFolder = cloudFolder;
        saveSetting("cloudFolder", cloudFolder);
    }

    public void setIncludePortInUrl(boolean includePortInUrl) {
        this.includePortInURL = includePortInUrl;
        saveSetting("includePortInUrl", "" + includePortInUrl);
    }

    /**
     * Prefers include_port from server_info.json; the stored value is used when
     * the file is missing or cannot be read.
     */
    public boolean isIncludePortInUrl() {
        // The file's existence is checked on every call before the cache is consulted. If the file
        // is deleted after caching, the stored flag is returned, and if it reappears the old
        // cached content is used again. A failed parse leaves the cache null, so the next call
        // retries the read.
        File f = new File(IPTVBoss.getMainFolder() + "server_info.json");
        if (!f.exists()) {
            return includePortInURL;
        }
        if (serverInfo != null) {
            return serverInfo.include_port();
        }
        ObjectMapper om = new ObjectMapper();
        try {
            serverInfo = om.readValue(f, ServerInfo.class);
            return serverInfo.include_port();
        } catch (Exception e) {
            return includePortInURL;
        }
    }

    public boolean isBlockDirectConnections() {
        return blockDirectConnections;
    }

    public void setBlockDirectConnections(boolean blockDirectConnections) {
        this.blockDirectConnections = blockDirectConnections;
        saveSetting("blockDirectConnections", "" + blockDirectConnections);
    }

    /**
     * Looks up the key to choose between insert and update. If the lookup or update throws
     * SQLException, it falls back to an insert of the same pair. The backup is marked dirty
     * whichever path was taken, with a reason naming the key, so each setter call during
     * loadSettings marks it again.
     */
    private void saveSetting(String variable, String value) {
        try {
            String dbVar = database.getSettingsVariable(variable);
            if (dbVar == null) {
                database.addNewSettingsVariable(variable, value);
            } else {
                database.updateSettingsVariable(variable, value);
            }
        } catch (SQLException e) {
            database.addNewSettingsVariable(variable, value);
        }
        IPTVBoss.markGuiBackupDirty("config setting changed: " + variable);
    }

    private ArrayList<M3uOutputTag> loadM3uOutputTags() {
        try {
            String value = database.getSettingsVariable("m3uOutputTags");
            if (value == null || value.isEmpty()) {
                return new ArrayList<>();
            }
            ObjectMapper om = new ObjectMapper();
            // Jackson needs an explicit collection type built from the type factory; without it,
            // the elements would deserialize as maps rather than M3uOutputTag.
            return om.readValue(value, om.getTypeFactory().constructCollectionType(ArrayList.class, M3uOutputTag.class));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private String serializeM3uOutputTags(ArrayList<M3uOutputTag> tags) {
        try {
            // A null list is written as an empty JSON array, and any serialization failure also
            // yields "[]", so the stored value is always a JSON array that loadM3uOutputTags can
            // read.
            return new ObjectMapper().writer().writeValueAsString(tags == null ? new ArrayList<M3uOutputTag>() : tags);
        } catch (Exception e) {
            return "[]";
        }
    }

    public String getEpgFileName() {
        return epgFileName;
    }

    public void setEpgFileName(String epgFileName) {
        this.epgFileName = epgFileName;
        saveSetting("epgFileName", epgFileName);
    }

    public String getProgramsDatabaseLink() {
        return programsDatabaseLink;
    }

    public void setProgramsDatabaseLink(String link) {
        programsDatabaseLink = link;
        saveSetting("programsDatabaseLink", programsDatabaseLink);
    }

    public boolean isUploadRawEPG() {
        return uploadRawEPG;
    }

    public void setUploadRawEPG(boolean uploadRawEPG) {
        this.uploadRawEPG = uploadRawEPG;
        saveSetting("uploadRawEPG", "" + uploadRawEPG);
    }

    public boolean isUploadZippedEPG() {
        return uploadZippedEPG;
    }

    public void setUploadZippedEPG(boolean uploadZippedEPG) {
        this.uploadZippedEPG = uploadZippedEPG;
        saveSetting("uploadZippedEPG", "" + uploadZippedEPG);
    }

    public boolean isUseCustomOutputDirectory() {
        return useCustomOutputDirectory;
    }

    public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
        this.useCustomOutputDirectory = useCustomOutputDirectory;
        saveSetting("useCustomOutputDirectory", "" + useCustomOutputDirectory);
    }

    public boolean isEnableUniversalEpg() {
        return enableUniversalEpg;
    }

    public void setEnableUniversalEpg(boolean enableUniversalEpg) {
        this.enableUniversalEpg = enableUniversalEpg;
        saveSetting("enableUniversalEpg", "" + enableUniversalEpg);
    }

    public String getEpgLink() {
        return epgLink;
    }

    public void setEpgLink(String epgLink) {
        this.epgLink = epgLink;
        saveSetting("epgLink", epgLink);
    }

    public String getTinyURLEPGLink() {
        return tinyURLEPGLink;
    }

    public void setTinyURLEPGLink(String tinyURLEPGLink) {
        // A null argument is ignored entirely: the field keeps its value and nothing is saved.
        // Passing "" is the way to clear it, as clearCloudLinks does.
        if (tinyURLEPGLink != null) {
            this.tinyURLEPGLink = tinyURLEPGLink;
            saveSetting("tinyURLEPGLink", tinyURLEPGLink);
        }
    }

    public String getEpgGZLink() {
        return epgGZLink;
    }

    public void setEpgGZLink(String epgGZLink) {
        this.epgGZLink = epgGZLink;
        saveSetting("epgGZLink", epgGZLink);
    }

    public String getTinyURLEPGGZLink() {
        return tinyURLEPGGZLink;
    }

    public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
        if (tinyURLEPGGZLink != null) {
            this.tinyURLEPGGZLink = tinyURLEPGGZLink;
            saveSetting("tinyURLEPGGZLink", tinyURLEPGGZLink);
        }
    }

    /**
     * Blanks all four link fields and saves each one, producing four saveSetting calls and four
     * backup marks.
     */
    public void clearCloudLinks() {
        setEpgLink("");
        setTinyURLEPGLink("");
        setEpgGZLink("");
        setTinyURLEPGGZLink("");
    }

    public boolean isUseChannelNumbers() {
        return useChannelNumbers;
    }

    public void setUseChannelNumbers(boolean useChannelNumbers) {
        this.useChannelNumbers = useChannelNumbers;
        saveSetting("useChannelNumbers", "" + useChannelNumbers);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        saveSetting("userAgent", userAgent);
    }

    /**
     * Each element is copied through M3uOutputTag's copy constructor, so edits to the returned
     * list or its elements are not kept. Callers must pass the edited list to setM3uOutputTags to
     * change or persist it.
     */
    public ArrayList<M3uOutputTag> getM3uOutputTags() {
        ArrayList<M3uOutputTag> copy = new ArrayList<>();
        for (M3uOutputTag tag : m3uOutputTags) {
            copy.add(new M3uOutputTag(tag));
        }
        return copy;
    }

    public void setM3uOutputTags(ArrayList<M3uOutputTag> m3uOutputTags) {
        // A fresh list replaces the old one. A null argument gives an empty list, null elements
        // are dropped, and the rest are copied before being serialized and saved, so the caller's
        // list stays independent.
        this.m3uOutputTags = new ArrayList<>();
        if (m3uOutputTags != null) {
            for (M3uOutputTag tag : m3uOutputTags) {
                if (tag != null) {
                    this.m3uOutputTags.add(new M3uOutputTag(tag));
                }
            }
        }
        saveSetting("m3uOutputTags", serializeM3uOutputTags(this.m3uOutputTags));
    }

    public boolean isEmbySupport() {
        return embySupport;
    }

    public void setEmbySupport(boolean embySupport) {
        this.embySupport = embySupport;
        saveSetting("embySupport", "" + embySupport);
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        this.webServerEnabled = webServerEnabled;
        saveSetting("webServerEnabled", "" + webServerEnabled);
    }

    /**
     * Prefers the server_url from the on-disk {@code server_info.json} over
     * the stored value. The stored value is only used as a fallback when the
     * file is missing or malformed.
     */
    public String getServerUrl() {
        // Both the file value and the stored fallback go through normalizeServerUrl, so a port
        // written into server_info.json is stripped from the result too. A parse failure returns
        // the stored URL and leaves the cache null, so the read is retried next call.
        File file = new File(IPTVBoss.getMainFolder() + "server_info.json");
        if (file.exists()) {
            if (serverInfo != null) {
                return normalizeServerUrl(serverInfo.server_url());
            }
            ObjectMapper om = new ObjectMapper();
            try {
                serverInfo = om.readValue(file, ServerInfo.class);
                return normalizeServerUrl(serverInfo.server_url());
            } catch (Exception e) {
                return normalizeServerUrl(serverUrl);
            }
        } else {
            return normalizeServerUrl(serverUrl);
        }
    }

    /**
     * Stores the server base URL with any port stripped.
     */
    public void setServerUrl(String serverUrl) {
        // The URL is normalized before both the field and the database see it. For example, host h
        // with port 8001 and path /x is stored without the ":8001" part.
        this.serverUrl = normalizeServerUrl(serverUrl);
        saveSetting("serverUrl", this.serverUrl);
    }


    
    /**
     * Prefers the port from {@code server_info.json}; the stored value is only
     * a fallback when the file is missing or malformed.
     */
    public int getServerPort() {
        // Uses the port from server_info.json whenever that file exists and can be parsed, falling
        // back to the stored port when the file is missing or unreadable.
        File file = new File(IPTVBoss.getMainFolder() + "server_info.json");
        if (file.exists()) {
            if (serverInfo != null) {
                return serverInfo.server_port();
            }
            ObjectMapper om = new ObjectMapper();
            try {
                ServerInfo serverInfo = om.readValue(file, ServerInfo.class);
                return serverInfo.server_port();
            } catch (Exception e) {
                return serverPort;
            }
        } else {
            return serverPort;
        }
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
        saveSetting("serverPort", "" + serverPort);
    }

    /**
     * Removes an explicit port from a URL and keeps scheme, user info, host, path, query and
     * fragment. Null or blank input is returned untouched, and other input is at least trimmed.
     */
    static String normalizeServerUrl(String serverUrl) {
        if (serverUrl == null || serverUrl.isBlank()) {
            return serverUrl;
        }

        try {
            URI uri = URI.create(serverUrl.trim());
            // A URL with no explicit port (getPort is -1), or one Java's URI parses as opaque or
            // host-less, is returned trimmed. For example, "h:8001" parses as scheme "h" with no
            // host and comes back unchanged apart from trimming.
            if (uri.getPort() < 0 || uri.getHost() == null) {
                return serverUrl.trim();
            }
            // Port -1 in this seven-argument URI constructor omits the port. For example, scheme
            // http, host h, port 8001, path /a, query b=1 is rebuilt as the same URL without
            // ":8001".
            return new URI(
                    uri.getScheme(),
                    uri.getUserInfo(),
                    uri.getHost(),
                    -1,
                    uri.getPath(),
                    uri.getQuery(),
                    uri.getFragment()).toString();
        } catch (Exception e) {
            // Text that URI.create or the URI constructor rejects, such as a string with spaces
            // inside, is returned trimmed rather than raising.
            return serverUrl.trim();
        }
    }

    public int getBackupDays() {
        return backupDays;
    }

    public void setBackupDays(int backupDays) {
        this.backupDays = backupDays;
        saveSetting("backupDays", "" + backupDays);
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
        saveSetting("theme", theme);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        saveSetting("token", token);
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
        saveSetting("validationToken", validationToken);
    }

    public boolean isUseCuid() {
        return useCuid;
    }

    public void setUseCuid(boolean useCuid) {
        this.useCuid = useCuid;
        saveSetting("useCuid", "" + useCuid);
    }

    public boolean isLiveViewCustomGroups() {
        return liveViewCustomGroups;
    }

    public void setLiveViewCustomGroups(boolean liveViewCustomGroups) {
        this.liveViewCustomGroups = liveViewCustomGroups;
        saveSetting("liveViewCustomGroups", "" + liveViewCustomGroups);
    }

    public boolean isOutputOriginalNames() {
        return outputOriginalNames;
    }

    public void setOutputOriginalNames(boolean outputOriginalNames) {
        this.outputOriginalNames = outputOriginalNames;
        saveSetting("outputOriginalNames", "" + outputOriginalNames);
    }

    public boolean isDriveEnabled() {
        return driveEnabled;
    }

    public void setDriveEnabled(boolean driveEnabled) {
        this.driveEnabled = driveEnabled;
        saveSetting("driveEnabled", "" + driveEnabled);
    }

    public DatabaseSyncProvider getDatabaseSyncProvider() {
        return databaseSyncProvider;
    }

    public void setDatabaseSyncProvider(DatabaseSyncProvider databaseSyncProvider) {
        // Null is stored as NONE, so the saved value is always a valid constant name for
        // DatabaseSyncProvider.parse on the next load.
        this.databaseSyncProvider = databaseSyncProvider == null ? DatabaseSyncProvider.NONE : databaseSyncProvider;
        saveSetting("databaseSyncProvider", this.databaseSyncProvider.name());
    }

    public boolean isXcDatabaseSyncProvider() {
        return databaseSyncProvider == DatabaseSyncProvider.XC_SERVER;
    }

    public boolean isXcCloudSyncEnabled() {
        return xcCloudSyncEnabled;
    }

    public void setXcCloudSyncEnabled(boolean xcCloudSyncEnabled) {
        this.xcCloudSyncEnabled = xcCloudSyncEnabled;
        saveSetting("xcCloudSyncEnabled", Boolean.toString(xcCloudSyncEnabled));
    }

    public int getXcCloudRetentionCount() {
        // Never reports less than 1, even if the field were zero or negative.
        return Math.max(1, xcCloudRetentionCount);
    }

    public void setXcCloudRetentionCount(int xcCloudRetentionCount) {
        // Clamped to 1..100 before saving, so 0 stores 1, 250 stores 100, and 10 stays 10.
        this.xcCloudRetentionCount = Math.max(1, Math.min(100, xcCloudRetentionCount));
        saveSetting("xcCloudRetentionCount", Integer.toString(this.xcCloudRetentionCount));
    }

    public boolean isDropboxEnabled() {
        return dropboxEnabled;
    }

    public void setDropboxEnabled(boolean dropboxEnabled) {
        this.dropboxEnabled = dropboxEnabled;
        saveSetting("dropboxEnabled", "" + dropboxEnabled);
    }

    public String getDropboxAppKey() {
        return dropboxAppKey;
    }

    public void setDropboxAppKey(String dropboxAppKey) {
        this.dropboxAppKey = dropboxAppKey;
        saveSetting("dropboxAppKey", dropboxAppKey);
    }

    public String getDropboxAppSecret() {
        return dropboxAppSecret;
    }

    public void setDropboxAppSecret(String dropboxAppSecret) {
        this.dropboxAppSecret = dropboxAppSecret;
        saveSetting("dropboxAppSecret", dropboxAppSecret);
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }

    public void setDropboxAccessToken(String dropboxAccessToken) {
        this.dropboxAccessToken = dropboxAccessToken;
        saveSetting("dropboxAccessToken", dropboxAccessToken);
    }

    public boolean isAutoLoadLogos() {
        return autoLoadLogos;
    }

    public void setAutoLoadLogos(boolean autoLoadLogos) {
        this.autoLoadLogos = autoLoadLogos;
        saveSetting("autoLoadLogos", "" + autoLoadLogos);
    }

    public boolean isHighlightMissingEpg() {
        return highlightMissingEpg;
    }

    public void setHighlightMissingEpg(boolean highlightMissingEpg) {
        this.highlightMissingEpg = highlightMissingEpg;
        saveSetting("highlightMissingEpg", "" + highlightMissingEpg);
    }

    public boolean isHighlightMissingLogo() {
        return highlightMissingLogo;
    }

    public void setHighlightMissingLogo(boolean highlightMissingLogo) {
        this.highlightMissingLogo = highlightMissingLogo;
        saveSetting("highlightMissingLogo", "" + highlightMissingLogo);
    }

    public boolean isUseEpgLogoAuto() {
        return useEpgLogoAuto;
    }

    public void setUseEpgLogoAuto(boolean useEpgLogoAuto) {
        this.useEpgLogoAuto = useEpgLogoAuto;
        saveSetting("useEpgLogoAuto", "" + useEpgLogoAuto);
    }

    public boolean isOpenToEditor() {
        return openToEditor;
    }

    public void setOpenToEditor(boolean openToEditor) {
        this.openToEditor = openToEditor;
        saveSetting("openToEditor", "" + openToEditor);
    }

    public boolean isSaveSizeOnExit() {
        return saveSizeOnExit;
    }

    public void setSaveSizeOnExit(boolean saveSizeOnExit) {
        this.saveSizeOnExit = saveSizeOnExit;
        saveSetting("saveSizeOnExit", "" + saveSizeOnExit);
    }

    public double getSceneHeight() {
        return sceneHeight;
    }

    public void setSceneHeight(double sceneHeight) {
        this.sceneHeight = sceneHeight;
        saveSetting("sceneHeight", "" + sceneHeight);
    }

    public double getSceneWidth() {
        return sceneWidth;
    }

    public void setSceneWidth(double sceneWidth) {
        this.sceneWidth = sceneWidth;
        saveSetting("sceneWidth", "" + sceneWidth);
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
        saveSetting("maximized", "" + maximized);
    }

    public double getDummyGuideInventoryHeight() {
        return dummyGuideInventoryHeight;
    }

    public void setDummyGuideInventoryHeight(double value) {
        dummyGuideInventoryHeight = value;
        saveSetting("dummyGuideInventoryHeight", Double.toString(value));
    }

    public double getDummyGuideInventoryWidth() {
        return dummyGuideInventoryWidth;
    }

    public void setDummyGuideInventoryWidth(double value) {
        dummyGuideInventoryWidth = value;
        saveSetting("dummyGuideInventoryWidth", Double.toString(value));
    }

    public double getDummyGuideInventoryX() {
        return dummyGuideInventoryX;
    }

    public void setDummyGuideInventoryX(double value) {
        dummyGuideInventoryX = value;
        saveSetting("dummyGuideInventoryX", Double.toString(value));
    }

    public double getDummyGuideInventoryY() {
        return dummyGuideInventoryY;
    }

    public void setDummyGuideInventoryY(double value) {
        dummyGuideInventoryY = value;
        saveSetting("dummyGuideInventoryY", Double.toString(value));
    }

    public boolean isDummyGuideInventoryMaximized() {
        return dummyGuideInventoryMaximized;
    }

    public void setDummyGuideInventoryMaximized(boolean value) {
        dummyGuideInventoryMaximized = value;
        saveSetting("dummyGuideInventoryMaximized", Boolean.toString(value));
    }

    public double getLayoutEditorGroupsWidth() {
        return layoutEditorGroupsWidth;
    }

    public void setLayoutEditorGroupsWidth(double value) {
        // The groups pane is kept within 180..800, with 300 as the fallback for a non-finite
        // value. For example, 150 becomes 180, 900 becomes 800, and NaN becomes 300.
        layoutEditorGroupsWidth = clampLayoutEditorWidth(value, 180, 800, 300);
        saveSetting("layoutEditorGroupsWidth", Double.toString(layoutEditorGroupsWidth));
    }

    public double getLayoutEditorChannelsWidth() {
        return layoutEditorChannelsWidth;
    }

    public void setLayoutEditorChannelsWidth(double value) {
        // The channels pane range is 235..1000 with 360 as the fallback; the clamped value is what
        // gets saved.
        layoutEditorChannelsWidth = clampLayoutEditorWidth(value, 235, 1000, 360);
        saveSetting("layoutEditorChannelsWidth", Double.toString(layoutEditorChannelsWidth));
    }

    public double getImportDialogSourceWidth() {
        return importDialogSourceWidth;
    }

    public void setImportDialogSourceWidth(double value) {
        importDialogSourceWidth = clampLayoutEditorWidth(value, 180, 1000, 260);
        saveSetting("importDialogSourceWidth", Double.toString(importDialogSourceWidth));
    }

    public double getImportDialogGroupsWidth() {
        return importDialogGroupsWidth;
    }

    public void setImportDialogGroupsWidth(double value) {
        importDialogGroupsWidth = clampLayoutEditorWidth(value, 180, 1000, 300);
        saveSetting("importDialogGroupsWidth", Double.toString(importDialogGroupsWidth));
    }

    public boolean isLayoutEditorGroupsCollapsed() {
        return layoutEditorGroupsCollapsed;
    }

    public void setLayoutEditorGroupsCollapsed(boolean value) {
        layoutEditorGroupsCollapsed = value;
        saveSetting("layoutEditorGroupsCollapsed", Boolean.toString(value));
    }

    public boolean isLayoutEditorChannelOptionsExpanded() {
        return layoutEditorChannelOptionsExpanded;
    }

    public void setLayoutEditorChannelOptionsExpanded(boolean value) {
        layoutEditorChannelOptionsExpanded = value;
        saveSetting("layoutEditorChannelOptionsExpanded", Boolean.toString(value));
    }

    public boolean isLayoutEditorGroupOptionsExpanded() {
        return layoutEditorGroupOptionsExpanded;
    }

    public void setLayoutEditorGroupOptionsExpanded(boolean value) {
        layoutEditorGroupOptionsExpanded = value;
        saveSetting("layoutEditorGroupOptionsExpanded", Boolean.toString(value));
    }

    public boolean isLayoutEditorBasicInfoSectionExpanded() {
        return layoutEditorBasicInfoSectionExpanded;
    }

    public void setLayoutEditorBasicInfoSectionExpanded(boolean value) {
        layoutEditorBasicInfoSectionExpanded = value;
        saveSetting("layoutEditorBasicInfoSectionExpanded", Boolean.toString(value));
    }

    public boolean isLayoutEditorEpgMappingSectionExpanded() {
        return layoutEditorEpgMappingSectionExpanded;
    }

    public void setLayoutEditorEpgMappingSectionExpanded(boolean value) {
        layoutEditorEpgMappingSectionExpanded = value;
        saveSetting("layoutEditorEpgMappingSectionExpanded", Boolean.toString(value));
    }

    public boolean isShowLayoutEditorEpgProgrammeCards() {
        return showLayoutEditorEpgProgrammeCards;
    }

    public void setShowLayoutEditorEpgProgrammeCards(boolean value) {
        showLayoutEditorEpgProgrammeCards = value;
        saveSetting("showLayoutEditorEpgProgrammeCards", Boolean.toString(value));
    }

    public boolean isLayoutEditorFullPreviewOverlays() {
        return layoutEditorFullPreviewOverlays;
    }

    public void setLayoutEditorFullPreviewOverlays(boolean value) {
        layoutEditorFullPreviewOverlays = value;
        saveSetting("layoutEditorFullPreviewOverlays", Boolean.toString(value));
    }

    public boolean isLayoutEditorInlineFullPreview() {
        return layoutEditorInlineFullPreview;
    }

    public void setLayoutEditorInlineFullPreview(boolean value) {
        layoutEditorInlineFullPreview = value;
        saveSetting("layoutEditorInlineFullPreview", Boolean.toString(value));
    }

    public boolean isLayoutEditorSettingsExpanded() {
        return layoutEditorSettingsExpanded;
    }

    public void setLayoutEditorSettingsExpanded(boolean value) {
        layoutEditorSettingsExpanded = value;
        saveSetting("layoutEditorSettingsExpanded", Boolean.toString(value));
    }

    public LayoutEditorPreviewSize getLayoutEditorFullPreviewSize() {
        return layoutEditorFullPreviewSize;
    }

    public void setLayoutEditorFullPreviewSize(LayoutEditorPreviewSize value) {
        // Null is stored as MEDIUM, so the saved name always resolves to a constant.
        layoutEditorFullPreviewSize = value == null ? LayoutEditorPreviewSize.MEDIUM : value;
        saveSetting("layoutEditorFullPreviewSize", layoutEditorFullPreviewSize.name());
    }

    public boolean isLayoutManagerGeneralExpanded() {
        return layoutManagerGeneralExpanded;
    }

    public boolean isLayoutManagerSectionStateStored() {
        return layoutManagerSectionStateStored;
    }

    public void setLayoutManagerGeneralExpanded(boolean value) {
        layoutManagerGeneralExpanded = value;
        saveSetting("layoutManagerGeneralExpanded", Boolean.toString(value));
    }

    public boolean isLayoutManagerOutputExpanded() {
        return layoutManagerOutputExpanded;
    }

    public void setLayoutManagerOutputExpanded(boolean value) {
        layoutManagerOutputExpanded = value;
        saveSetting("layoutManagerOutputExpanded", Boolean.toString(value));
    }

    public boolean isLayoutManagerAdvancedExpanded() {
        return layoutManagerAdvancedExpanded;
    }

    public void setLayoutManagerAdvancedExpanded(boolean value) {
        layoutManagerAdvancedExpanded = value;
        saveSetting("layoutManagerAdvancedExpanded", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionUnmappedLiveChannels() {
        return layoutManagerAttentionUnmappedLiveChannels;
    }

    public void setLayoutManagerAttentionUnmappedLiveChannels(boolean value) {
        layoutManagerAttentionUnmappedLiveChannels = value;
        saveSetting("layoutManagerAttentionUnmappedLiveChannels", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionMissingLiveLogos() {
        return layoutManagerAttentionMissingLiveLogos;
    }

    public void setLayoutManagerAttentionMissingLiveLogos(boolean value) {
        layoutManagerAttentionMissingLiveLogos = value;
        saveSetting("layoutManagerAttentionMissingLiveLogos", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionMissingVodLogos() {
        return layoutManagerAttentionMissingVodLogos;
    }

    public void setLayoutManagerAttentionMissingVodLogos(boolean value) {
        layoutManagerAttentionMissingVodLogos = value;
        saveSetting("layoutManagerAttentionMissingVodLogos", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionMissingSeriesLogos() {
        return layoutManagerAttentionMissingSeriesLogos;
    }

    public void setLayoutManagerAttentionMissingSeriesLogos(boolean value) {
        layoutManagerAttentionMissingSeriesLogos = value;
        saveSetting("layoutManagerAttentionMissingSeriesLogos", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionMissingSourceChannels() {
        return layoutManagerAttentionMissingSourceChannels;
    }

    public void setLayoutManagerAttentionMissingSourceChannels(boolean value) {
        layoutManagerAttentionMissingSourceChannels = value;
        saveSetting("layoutManagerAttentionMissingSourceChannels", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionEmptyGroups() {
        return layoutManagerAttentionEmptyGroups;
    }

    public void setLayoutManagerAttentionEmptyGroups(boolean value) {
        layoutManagerAttentionEmptyGroups = value;
        saveSetting("layoutManagerAttentionEmptyGroups", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionBrokenLinks() {
        return layoutManagerAttentionBrokenLinks;
    }

    public void setLayoutManagerAttentionBrokenLinks(boolean value) {
        layoutManagerAttentionBrokenLinks = value;
        saveSetting("layoutManagerAttentionBrokenLinks", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionDuplicateChannelNumbers() {
        return layoutManagerAttentionDuplicateChannelNumbers;
    }

    public void setLayoutManagerAttentionDuplicateChannelNumbers(boolean value) {
        layoutManagerAttentionDuplicateChannelNumbers = value;
        saveSetting("layoutManagerAttentionDuplicateChannelNumbers", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionOutputFailures() {
        return layoutManagerAttentionOutputFailures;
    }

    public void setLayoutManagerAttentionOutputFailures(boolean value) {
        layoutManagerAttentionOutputFailures = value;
        saveSetting("layoutManagerAttentionOutputFailures", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionOutputRunning() {
        return layoutManagerAttentionOutputRunning;
    }

    public void setLayoutManagerAttentionOutputRunning(boolean value) {
        layoutManagerAttentionOutputRunning = value;
        saveSetting("layoutManagerAttentionOutputRunning", Boolean.toString(value));
    }

    public boolean isLayoutManagerAttentionOutputNeverGenerated() {
        return layoutManagerAttentionOutputNeverGenerated;
    }

    public void setLayoutManagerAttentionOutputNeverGenerated(boolean value) {
        layoutManagerAttentionOutputNeverGenerated = value;
        saveSetting("layoutManagerAttentionOutputNeverGenerated", Boolean.toString(value));
    }

    public boolean isSourceManagerIptvExpanded() {
        return sourceManagerIptvExpanded;
    }

    public boolean isSourceManagerSectionStateStored() {
        return sourceManagerSectionStateStored;
    }

    public void setSourceManagerIptvExpanded(boolean value) {
        sourceManagerIptvExpanded = value;
        saveSetting("sourceManagerIptvExpanded", Boolean.toString(value));
    }

    public boolean isSourceManagerEpgExpanded() {
        return sourceManagerEpgExpanded;
    }

    public void setSourceManagerEpgExpanded(boolean value) {
        sourceManagerEpgExpanded = value;
        saveSetting("sourceManagerEpgExpanded", Boolean.toString(value));
    }

    public boolean isSourceManagerInventoryExpanded() {
        return sourceManagerInventoryExpanded;
    }

    public void setSourceManagerInventoryExpanded(boolean value) {
        sourceManagerInventoryExpanded = value;
        saveSetting("sourceManagerInventoryExpanded", Boolean.toString(value));
    }

    public boolean isSourceManagerAccessExpanded() {
        return sourceManagerAccessExpanded;
    }

    public void setSourceManagerAccessExpanded(boolean value) {
        sourceManagerAccessExpanded = value;
        saveSetting("sourceManagerAccessExpanded", Boolean.toString(value));
    }

    public boolean isSourceManagerSyncExpanded() {
        return sourceManagerSyncExpanded;
    }

    public void setSourceManagerSyncExpanded(boolean value) {
        sourceManagerSyncExpanded = value;
        saveSetting("sourceManagerSyncExpanded", Boolean.toString(value));
    }

    public boolean isSourceManagerOutputExpanded() {
        return sourceManagerOutputExpanded;
    }

    public void setSourceManagerOutputExpanded(boolean value) {
        sourceManagerOutputExpanded = value;
        saveSetting("sourceManagerOutputExpanded", Boolean.toString(value));
    }

    public double getEpgViewerNavigationWidth() {
        return epgViewerNavigationWidth;
    }

    public void setEpgViewerNavigationWidth(double value) {
        epgViewerNavigationWidth = clampLayoutEditorWidth(value, 140, 900, 360);
        saveSetting("epgViewerNavigationWidth", Double.toString(epgViewerNavigationWidth));
    }

    public double getEpgViewerProgrammesWidth() {
        return epgViewerProgrammesWidth;
    }

    public void setEpgViewerProgrammesWidth(double value) {
        epgViewerProgrammesWidth = clampLayoutEditorWidth(value, 120, 800, 280);
        saveSetting("epgViewerProgrammesWidth", Double.toString(epgViewerProgrammesWidth));
    }

    public double getEpgViewerDetailsWidth() {
        return epgViewerDetailsWidth;
    }

    public void setEpgViewerDetailsWidth(double value) {
        epgViewerDetailsWidth = clampLayoutEditorWidth(value, 180, 900, 360);
        saveSetting("epgViewerDetailsWidth", Double.toString(epgViewerDetailsWidth));
    }

    /**
     * Returns on the first key that has a stored value; with no arguments it returns false. It
     * needs the raw database lookup because the fields cannot show whether a key existed.
     */
    private boolean hasAnySetting(String... variables) throws SQLException {
        for (String variable : variables) {
            if (database.getSettingsVariable(variable) != null) {
                return true;
            }
        }
        return false;
    }

    public LayoutEditorLogoSize getLayoutEditorLogoSize() {
        return layoutEditorLogoSize;
    }

    public void setLayoutEditorLogoSize(LayoutEditorLogoSize value) {
        // Null is stored as LARGE, so name() below never sees null.
        layoutEditorLogoSize = value == null ? LayoutEditorLogoSize.LARGE : value;
        saveSetting("layoutEditorLogoSize", layoutEditorLogoSize.name());
    }

    /**
     * A shared clamp for all resizable pane widths. Non-finite input (NaN or either infinity)
     * returns the fallback, because Math.min and Math.max would carry NaN through or pin
     * infinities to a bound. Finite input is pulled into [minimum, maximum]. For example, (1200,
     * 180, 900, 360) returns 900.
     */
    static double clampLayoutEditorWidth(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public boolean isUse24HourTime() {
        return use24HourTime;
    }

    public void setUse24HourTime(boolean use24HourTime) {
        this.use24HourTime = use24HourTime;
        saveSetting("use24HourTime", "" + use24HourTime);
    }

    public boolean isHighlightCustomEpg() {
        return highlightCustomEpg;
    }

    public void setHighlightCustomEpg(boolean highlightCustomEpg) {
        this.highlightCustomEpg = highlightCustomEpg;
        saveSetting("highlightCustomEpg", "" + highlightCustomEpg);
    }

    /**
     * LIGHT selects the light field, and every other Theme value selects the dark counterpart.
     * theme must be non-null, since equals is called on it. The same rule applies to the other
     * theme-aware colour getters below.
     */
    public String getNewChannelColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return newChannelColor;
        } else {
            return newChannelColorDark;
        }
    }

    public void setNewChannelColor(String newChannelColor) {
        this.newChannelColor = newChannelColor;
        saveSetting("newChannelColor", newChannelColor);
    }

    public String getRemovedChannelColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return removedChannelColor;
        } else {
            return removedChannelColorDark;
        }
    }

    public void setRemovedChannelColor(String removedChannelColor) {
        this.removedChannelColor = removedChannelColor;
        saveSetting("removedChannelColor", removedChannelColor);
    }

    public String getDisabledChannelColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return disabledChannelColor;
        } else {
            return disabledChannelColorDark;
        }
    }

    public void setDisabledChannelColor(String disabledChannelColor) {
        this.disabledChannelColor = disabledChannelColor;
        saveSetting("disabledChannelColor", disabledChannelColor);
    }

    public String getMissingLogoColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return missingLogoColor;
        } else {
            return missingLogoColorDark;
        }
    }

    public void setMissingLogoColor(String missingLogoColor) {
        this.missingLogoColor = missingLogoColor;
        saveSetting("missingLogoColor", missingLogoColor);
    }

    public String getMissingEpgColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return missingEpgColor;
        } else {
            return missingEpgColorDark;
        }
    }

    public void setMissingEpgColor(String missingEpgColor) {
        this.missingEpgColor = missingEpgColor;
        saveSetting("missingEpgColor", missingEpgColor);
    }

    /**
     * The dark variants are set separately and are read either through the theme-aware getters or
     * through the plain dark getters further down.
     */
    public void setNewChannelColorDark(String newChannelColorDark) {
        this.newChannelColorDark = newChannelColorDark;
        saveSetting("newChannelColorDark", newChannelColorDark);
    }

    public void setRemovedChannelColorDark(String removedChannelColorDark) {
        this.removedChannelColorDark = removedChannelColorDark;
        saveSetting("removedChannelColorDark", removedChannelColorDark);
    }

    public void setDisabledChannelColorDark(String disabledChannelColorDark) {
        this.disabledChannelColorDark = disabledChannelColorDark;
        saveSetting("disabledChannelColorDark", disabledChannelColorDark);
    }

    public void setMissingLogoColorDark(String missingLogoColorDark) {
        this.missingLogoColorDark = missingLogoColorDark;
        saveSetting("missingLogoColorDark", missingLogoColorDark);
    }

    public void setMissingEpgColorDark(String missingEpgColorDark) {
        this.missingEpgColorDark = missingEpgColorDark;
        saveSetting("missingEpgColorDark", missingEpgColorDark);
    }

    public String getDummyEpgColor() {
        return dummyEpgColor;
    }

    public void setDummyEpgColor(String dummyEpgColor) {
        this.dummyEpgColor = dummyEpgColor;
        saveSetting("dummyEpgColor", dummyEpgColor);
    }

    public String getNewTag() {
        return newTag;
    }

    public void setNewTag(String newTag) {
        this.newTag = newTag;
        saveSetting("newTag", newTag);
    }

    public String getLiveTag() {
        return liveTag;
    }

    public void setLiveTag(String liveTag) {
        this.liveTag = liveTag;
        saveSetting("liveTag", liveTag);
    }

    public boolean isIgnorePrefixesWhenSorting() {
        return ignorePrefixesWhenSorting;
    }

    public void setIgnorePrefixesWhenSorting(boolean ignorePrefixesWhenSorting) {
        this.ignorePrefixesWhenSorting = ignorePrefixesWhenSorting;
        saveSetting("ignorePrefixesWhenSorting", "" + ignorePrefixesWhenSorting);
    }

    public boolean isNumbersFirstWhenSorting() {
        return numbersFirstWhenSorting;
    }

    public void setNumbersFirstWhenSorting(boolean numbersFirstWhenSorting) {
        this.numbersFirstWhenSorting = numbersFirstWhenSorting;
        saveSetting("numbersFirstWhenSorting", "" + numbersFirstWhenSorting);
    }

    public boolean isAutoShutdown() {
        return autoShutdown;
    }

    public void setAutoShutdown(boolean autoShutdown) {
        this.autoShutdown = autoShutdown;
        saveSetting("autoShutdown", "" + autoShutdown);
    }

    public int getShutdownTime() {
        return shutdownTime;
    }

    public void setShutdownTime(int shutdownTime) {
        this.shutdownTime = shutdownTime;
        saveSetting("shutdownTime", "" + shutdownTime);
    }

    public int getTimeOut() {
        // A value above 300 is reset to 30 and saved the first time it is read. For example, a
        // stored 600 returns 30 and stores 30, while exactly 300 is returned unchanged.
        if (timeOut > 300) {
            setTimeOut(30);
        }
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
        saveSetting("timeOut", "" + timeOut);
    }

    public boolean isDisableDummyEpg() {
        return disableDummyEpg;
    }

    public void setDisableDummyEpg(boolean disableDummyEpg) {
        this.disableDummyEpg = disableDummyEpg;
        saveSetting("disableDummyEpg", "" + disableDummyEpg);
    }

    /**
     * Passing true returns the raw stored flag. Passing false also requires
     * IPTVBoss.getBossAuthorization().isProMember() to be true, so backups report as disabled for
     * non-pro users whatever is stored.
     */
    public boolean isDbBackupEnabled(boolean dontCheckProStatus) {
        if (dontCheckProStatus) {
            return dbBackupEnabled;
        } else {
            // isProMember is evaluated first, so the stored flag only matters when it returns
            // true.
            return IPTVBoss.getBossAuthorization().isProMember() && dbBackupEnabled;
        }
    }

    public void setDbBackupEnabled(boolean dbBackupEnabled) {
        this.dbBackupEnabled = dbBackupEnabled;
        saveSetting("dbBackupEnabled", "" + dbBackupEnabled);
    }

    public int getDummyLength() {
        return dummyLength;
    }

    public void setDummyLength(int dummyLength) {
        this.dummyLength = dummyLength;
        saveSetting("dummyLength", "" + dummyLength);
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
        saveSetting("outputDirectory", outputDirectory);
    }

    public String getDisabledChannelColorDark() {
        return disabledChannelColorDark;
    }

    public String getNewChannelColorDark() {
        return newChannelColorDark;
    }

    public String getRemovedChannelColorDark() {
        return removedChannelColorDark;
    }

    public String getMissingEpgColorDark() {
        return missingEpgColorDark;
    }

    public String getMissingLogoColorDark() {
        return missingLogoColorDark;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        saveSetting("emailAddress", emailAddress);
    }

    public String getEmailPassword() {
        return emailPassword;
    }

    public void setEmailPassword(String emailPassword) {
        this.emailPassword = emailPassword;
        saveSetting("emailPassword", emailPassword);
    }

    public String getEmailHost() {
        return emailHost;
    }

    public void setEmailHost(String emailHost) {
        this.emailHost = emailHost;
        saveSetting("emailHost", emailHost);
    }

    public int getEmailPort() {
        return emailPort;
    }

    public void setEmailPort(int emailPort) {
        this.emailPort = emailPort;
        saveSetting("emailPort", "" + emailPort);
    }

    public String getEmailType() {
        return emailType;
    }

    public void setEmailType(String emailType) {
        this.emailType = emailType;
        saveSetting("emailType", emailType);
    }

    public String getEmailRecipient() {
        return emailRecipient;
    }

    public void setEmailRecipient(String emailRecipient) {
        this.emailRecipient = emailRecipient;
        saveSetting("emailRecipient", emailRecipient);
    }

    public boolean isCriticalErrorNotificationsEnabled() {
        return criticalErrorNotificationsEnabled;
    }

    public void setCriticalErrorNotificationsEnabled(boolean criticalErrorNotificationsEnabled) {
        this.criticalErrorNotificationsEnabled = criticalErrorNotificationsEnabled;
        saveSetting("criticalErrorNotificationsEnabled", "" + criticalErrorNotificationsEnabled);
    }

    public boolean isExpiryNotificationsEnabled() {
        return expiryNotificationsEnabled;
    }

    public void setExpiryNotificationsEnabled(boolean expiryNotificationsEnabled) {
        this.expiryNotificationsEnabled = expiryNotificationsEnabled;
        saveSetting("expiryNotificationsEnabled", "" + expiryNotificationsEnabled);
    }

    public String getEmailDisplayName() {
        return emailDisplayName;
    }

    public void setEmailDisplayName(String emailDisplayName) {
        this.emailDisplayName = emailDisplayName;
        saveSetting("emailDisplayName", emailDisplayName);
    }

    public int getDaysBeforeExpiry() {
        return daysBeforeExpiry;
    }

    public void setDaysBeforeExpiry(int daysBeforeExpiry) {
        this.daysBeforeExpiry = daysBeforeExpiry;
        saveSetting("daysBeforeExpiry", "" + daysBeforeExpiry);
    }

    public boolean isSendExpiryNoticeToUsers() {
        return sendExpiryNoticeToUsers;
    }

    public void setSendExpiryNoticeToUsers(boolean sendExpiryNoticeToUsers) {
        this.sendExpiryNoticeToUsers = sendExpiryNoticeToUsers;
        saveSetting("sendExpiryNoticeToUsers", "" + sendExpiryNoticeToUsers);
    }

    public long getLastExpiryNoticeTime() {
        return lastExpiryNoticeTime;
    }

    public void setLastExpiryNoticeTime(long lastExpiryNoticeTime) {
        this.lastExpiryNoticeTime = lastExpiryNoticeTime;
        saveSetting("lastExpiryNoticeTime", "" + lastExpiryNoticeTime);
    }

    public int getUpdateInterval() {
        return this.updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
        saveSetting("updateInterval", "" + this.updateInterval);
    }

    public boolean isXcEnabled() {
        return this.xcEnabled;
    }

    public void setXcEnabled(boolean xcEnabled) {
        this.xcEnabled = xcEnabled;
        saveSetting("xcEnabled", "" + this.xcEnabled);
    }

    public boolean isM3UFetchingEnabled() {
        return this.m3UFetchingEnabled;
    }

    public void setM3UFetchingEnabled(boolean m3UFetchingEnabled) {
        this.m3UFetchingEnabled = m3UFetchingEnabled;
        saveSetting("m3UFetchingEnabled", "" + this.m3UFetchingEnabled);
    }

    public String getApikey() {
        return this.apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
        // A null or empty key is replaced by a fresh random UUID before saving. Every call with ""
        // therefore produces and stores a different key, while a non-empty value is stored as
        // given.
        if (this.apikey == null || this.apikey.isEmpty()) {
            this.apikey = UUID.randomUUID().toString();
        }
        saveSetting("apikey", this.apikey);
    }

    public String getBossAdminPasswordHash() {
        return bossAdminPasswordHash;
    }

    public boolean hasBossAdminPassword() {
        // Whitespace-only hashes count as no password. loadSettings uses this when choosing the
        // protection-flag defaults.
        return bossAdminPasswordHash != null && !bossAdminPasswordHash.isBlank();
    }

    public void setBossAdminPasswordHash(String bossAdminPasswordHash) {
        // Null is stored as "", keeping the field non-null for hasBossAdminPassword and for the
        // saved value.
        this.bossAdminPasswordHash = bossAdminPasswordHash == null ? "" : bossAdminPasswordHash;
        saveSetting("bossAdminPasswordHash", this.bossAdminPasswordHash);
    }

    public void setBossAdminPasswordInitialized(boolean bossAdminPasswordInitialized) {
        this.bossAdminPasswordInitialized = bossAdminPasswordInitialized;
        // This is also the key loadSettings reads raw before loading to detect stores that predate
        // it.
        saveSetting("bossAdminPasswordInitialized", "" + this.bossAdminPasswordInitialized);
    }

    public boolean isBossRequireLogViewing() {
        return bossRequireLogViewing;
    }

    public void setBossRequireLogViewing(boolean value) {
        bossRequireLogViewing = value;
        saveSetting("bossRequireLogViewing", Boolean.toString(value));
    }

    public boolean isBossRequireLogDownloading() {
        return bossRequireLogDownloading;
    }

    public void setBossRequireLogDownloading(boolean value) {
        bossRequireLogDownloading = value;
        saveSetting("bossRequireLogDownloading", Boolean.toString(value));
    }

    public boolean isBossRequireMetadata() {
        return bossRequireMetadata;
    }

    public void setBossRequireMetadata(boolean value) {
        bossRequireMetadata = value;
        saveSetting("bossRequireMetadata", Boolean.toString(value));
    }

    public boolean isBossRequireSettings() {
        return bossRequireSettings;
    }

    public void setBossRequireSettings(boolean value) {
        bossRequireSettings = value;
        saveSetting("bossRequireSettings", Boolean.toString(value));
    }

    public boolean isBossRequireUsers() {
        return bossRequireUsers;
    }

    public void setBossRequireUsers(boolean value) {
        bossRequireUsers = value;
        saveSetting("bossRequireUsers", Boolean.toString(value));
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        saveSetting("language", this.language);
    }

    public String getProgramsChecksum() {
        return programsChecksum;
    }

    public void setProgramsChecksum(String programsChecksum) {
        this.programsChecksum = programsChecksum;
        saveSetting("programsChecksum", this.programsChecksum);
    }

    public String getLastMappingsSend() {
        return lastMappingsSend;
    }

    public void setLastMappingsSend(String lastMappingsSend) {
        this.lastMappingsSend = lastMappingsSend;
        saveSetting("lastMappingsSend", this.lastMappingsSend);
    }

    public boolean isUsePortraitLogos() {
        return usePortraitLogos;
    }

    public void setUsePortraitLogos(boolean usePortraitLogos) {
        this.usePortraitLogos = usePortraitLogos;
        saveSetting("usePortraitLogos", "" + this.usePortraitLogos);
    }

    public boolean isUsePortraitIcons() {
        return usePortraitIcons;
    }

    public void setUsePortraitIcons(boolean usePortraitIcons) {
        this.usePortraitIcons = usePortraitIcons;
        saveSetting("usePortraitIcons", "" + this.usePortraitIcons);
    }

    public int getHoursBack() {
        return hoursBack;
    }

    /**
     * There is no range check, so any int, including zero or a negative number, is stored as
     * given.
     */
    public void setHoursBack(int hoursBack) {
        this.hoursBack = hoursBack;
        saveSetting("hoursBack", "" + this.hoursBack);
    }

    public int getAfterEvent() {
        return afterEvent;
    }

    public void setAfterEvent(int afterEvent) {
        this.afterEvent = afterEvent;
        saveSetting("afterEvent", "" + this.afterEvent);
    }
}

/*
 * Represents an M3U playlist source and runs its sync. sync() prepares the LIVE, VOD and SERIES
 * category lists, records the run start and hands parsing to M3UParser. On success it records the
 * result and runs the inherited cleanup, logging, layout and category steps; otherwise it records
 * a failure. After a successful sync it writes this source's credential into the first user,
 * creating one if none exist, and with a GUI it queues a channel-number refresh on the JavaFX
 * thread. The usesPassword flag decides whether the username and password reach that user.
 */
package io.github.mivivia.iptvboss.sources.m3u;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.util.ArrayList;

import javafx.application.Platform;

public class M3USource extends Source {

    /**
     * When true, a successful sync copies this source's username and password into the matching
     * user credential; when false those two credential fields are left as they were.
     */
    private boolean usesPassword;

    /**
     * Full constructor, which also sets forceSync and safeMode; a null or empty color or colorDark
     * falls back to a fixed hex default, so both are non-null after construction.
     */
    public M3USource(int id, String name, String type, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnabledNewCategories, int days, String lastOutput,
                     boolean forceSync, String color, String colorDark, boolean usesToken, boolean ignoreVod, boolean ignoreSeries, boolean safeMode, String username, String password, boolean usesPassword,
                     String prefix, boolean useAsPrefix, boolean outputVod, boolean outputSeries, String customSportsChannelNames) {
        this.sourceid = id;
        this.name = name;
        this.type = type;
        this.password = password;
        this.username = username;
        this.usesPassword = usesPassword;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.forceSync = forceSync;
        this.safeMode = safeMode;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = days;
        this.color = color;
        this.colorDark = colorDark;
        this.usesToken = usesToken;
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.autoEnableNewCategories = autoEnabledNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;
        this.outputVodToM3u = outputVod;
        this.outputSeriesToM3u = outputSeries;
        this.customSportsChannelNames = customSportsChannelNames;
    }

    /**
     * Same as the constructor above but without forceSync and safeMode, which keep the value
     * Source gives them.
     */
    public M3USource(int sourceId, String name, String type, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput,
                     String color, String colorDark, boolean usesToken, boolean ignoreVod, boolean ignoreSeries, String username, String password, boolean usesPassword,
                     String prefix, boolean useAsPrefix, boolean outputVod, boolean outputSeries, String customSportsChannelNames) {
        this.sourceid = sourceId;
        this.name = name;
        this.type = type;
        this.password = password;
        this.username = username;
        this.usesPassword = usesPassword;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = daysToWaitForRemoval;
        this.color = color;
        this.colorDark = colorDark;
        this.usesToken = usesToken;
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.autoEnableNewCategories = autoEnableNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;
        this.outputVodToM3u = outputVod;
        this.outputSeriesToM3u = outputSeries;
        this.customSportsChannelNames = customSportsChannelNames;
    }

    @Override
    public void sync(boolean forceDeleteRemoved, boolean firstSync) {
        // putIfAbsent keeps lists that already exist and only adds empty ones, so the parser and
        // the later cleanup steps can rely on all three types being present.
        this.categories.putIfAbsent(Category.Type.LIVE, new ArrayList<Category>());
        this.categories.putIfAbsent(Category.Type.VOD, new ArrayList<Category>());
        this.categories.putIfAbsent(Category.Type.SERIES, new ArrayList<Category>());
        String syncTime = getSyncTime();
        String runId = IPTVBoss.getCurrentSyncRunId();

        // The start mark is saved before parsing, so the stored source record shows the run as
        // started before any parsing work begins.
        markSyncStarted(runId);
        IPTVBoss.getDatabase().updateSource(this);
        refreshCustomSportsChannelNamesCache();
        SourceSyncCancellation.check();

        IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
                .setVariable("time", MetadataTimeUtil.formatForDisplay(syncTime, MetadataTimeUtil.resolveDisplayZone()))
                .setVariable("type", "M3U")
                .format("source.syncing"), LogLevel.INFO);
        // The boolean result of parseFile decides which branch below runs; the third argument is
        // fixed at false for this source.
        boolean suscessfulSync = new M3UParser().parseFile(this, syncTime, false, firstSync);
        SourceSyncCancellation.check();
        // The last cancellation check runs before closeCancellationBoundary is called.
        SourceSyncCancellation.closeCancellationBoundary();

        // When checkNoGuiState() is false the method returns before any success or failure
        // handling or logging; the run is marked aborted and saved unless a no-GUI run is being
        // postponed, in which case the record keeps the state written at the start.
        if (!IPTVBoss.checkNoGuiState()) {
            if (!IPTVBoss.isPostponingNoGuiRun()) {
                markSyncAborted(runId);
                IPTVBoss.getDatabase().updateSource(this);
            }
            return;
        }

        if (suscessfulSync) {
            // lastSync is set before markSyncSucceeded and the save, so the persisted record
            // carries the new time, and the cleanup below only runs after that save.
            this.lastSync = syncTime;
            markSyncSucceeded(runId, syncTime);
            IPTVBoss.getDatabase().updateSource(this);

            // Removed channels are deleted when auto-delete is on for this source or the caller
            // forces it; forceDeleteRemoved is passed through as well.
            if (this.autoDeleteRemoved || forceDeleteRemoved) {
                removedDeletedChannels(forceDeleteRemoved);
            }
            removedDeletedCategories();
            sendDeletedChannelsToLogger();
            sendAddedChannelsToLogger();
            updateLayoutsWithNewCategories();
            saveCategories();

            // updateUser receives true only when the user was just created here, which is
            // independent of this method's own firstSync parameter.
            if (IPTVBoss.getSourceManager().getUsers().isEmpty()) {
                User user = IPTVBoss.getSourceManager().addNewUser();
                updateUser(user, true);
            } else {
                User user = IPTVBoss.getSourceManager().getUsers().get(0);
                updateUser(user, false);
            }

        } else {
            markSyncFailed(runId);
            IPTVBoss.getDatabase().updateSource(this);
        }

        if (suscessfulSync) {
            IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
                            .setVariable("type", "M3U")
                            .format("source.synced"), LogLevel.INFO);
        } else {
            IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
                            .setVariable("type", "M3U")
                            .format("source.syncFailed"), LogLevel.INFO);
        }

        // Platform.runLater runs the refresh on the JavaFX application thread; the editor lists
        // are refreshed only when the menu bar exists and the layout editor panel is shown.
        if (IPTVBoss.isUsingGUI()) {
            Runnable requestUpdateChannelNumbersEvent = () -> {
                updateChannelNumbers();
                if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                }

            };
            Platform.runLater(requestUpdateChannelNumbersEvent);
        }
    }

    /**
     * Updates each credential of the user whose source id equals this source's, then saves the
     * user; with firstSync true it also adds the user's number to every layout's enabled users and
     * saves each layout.
     */
    private void updateUser(User user, boolean firstSync) {

        for (User.Credential credential : user.getCredentials()) {
            if (credential.getSourceId() == this.getSourceId()) {
                if (this.usesPassword) {
                    credential.setPassword(this.getPassword());
                    credential.setUsername(this.getUsername());
                }
                // Every matching credential is enabled with expiry 0 and max connections
                // "Unknown", whether or not usesPassword is set.
                credential.setEnabled(true);
                credential.setExpiry(0L);
                credential.setMaxConnections("Unknown");
            }
        }

        if (firstSync) {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                layout.addEnabledUser(user.getUserNumber());
                IPTVBoss.getDatabase().updateLayout(layout);
            }
        }

        IPTVBoss.getDatabase().updateUser(user);
    }

    public boolean isUsesPassword() {
        return usesPassword;
    }

    public void setUsesPassword(boolean usesPassword) {
        this.usesPassword = usesPassword;
    }

    /**
     * Splits url on the regular expression get.php? and returns the piece before the match when
     * exactly two pieces result, otherwise an empty string; a url like base/get.php?username=a
     * gives base/, while a url with no match, or one ending in the match (split drops the trailing
     * empty piece), gives an empty string.
     */
    public String getXCUrl() {
        String[] parts = url.split("get.php?");
        if (parts.length == 2) {
            return parts[0];
        }

        return "";

    }
}

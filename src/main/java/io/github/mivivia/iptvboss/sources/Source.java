/*
 * Serves as the base for playlist sources: it keeps an in-memory index of channels by category
 * type, category id and channel key, plus the source's categories, both loaded from the database,
 * and mirrors each add, update and removal to the database. loadCategories should run before
 * loadChannels, because loading channels resolves each channel's category to set its group title
 * and sorts channels into NEW and DELETED selections by comparing timestamps with the source's
 * last sync. Subclasses supply sync; the cleanup methods then drop categories and channels not
 * seen for the configured number of days, and counts and layouts are refreshed. It also caches an
 * optional list of custom sports channel names, grouped by name prefix, for matching against
 * channels.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.events.IPTVBossEvent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

public abstract class Source implements Serializable {

    /**
     * Captures the shortest leading text that is followed by whitespace and a run of digits,
     * giving the prefix used to bucket custom sports names: "ESPN+ 12" gives "ESPN+", "NFL Game 3:
     * X" gives "NFL Game", and a name with no spaced number, such as "News", has no prefix.
     */
    private static final Pattern CUSTOM_SPORTS_PREFIX_PATTERN = Pattern.compile("^(.+?)\\s+\\d+");

    protected int sourceid;
    protected String name;
    protected String type;
    protected String url;
    protected String lastSync;
    protected boolean syncOnStart;
    private boolean noGuiUserChecksDisabled;
    protected boolean autoDeleteRemoved;
    /**
     * Grace period in days, default 2, before a category or channel no longer seen in the current
     * sync cycle is removed; forced removal can bring the channel delay down to zero.
     */
    protected int daysToWaitForRemoval = 2;
    protected boolean autoEnableNewCategories;
    protected String username = "";
    protected String password = "";
    protected String streamFormat = "";
    protected String lastOutput;
    /**
     * Epoch-millisecond markers written by the markSync methods; lastSuccessAt comes from the
     * parsed sync timestamp rather than the wall clock whenever that timestamp parses.
     */
    protected Long lastStartedAt;
    protected Long lastSuccessAt;
    protected Long lastFailedAt;
    /**
     * Set to "started", "success", "failed" or "aborted" by the markSync methods; the setters
     * store blank values as null.
     */
    protected String lastStatus;
    protected String lastRunId;
    protected boolean forceSync;
    protected boolean safeMode;

    /**
     * Color used with the light theme; colorDark serves every other theme, see getColor(Theme).
     */
    protected String color = "#0000FF";
    protected String colorDark = "#00FFFF";
    protected boolean usesToken = false;

    protected boolean ignoreVod;
    protected boolean ignoreSeries;

    /**
     * Cached counts for display, refreshed by updateChannelNumbers and returned as strings by the
     * matching getters.
     */
    private int totalChans;
    private int activeChans;
    private int deleteChans;
    private int addChans;

    protected String prefix;
    protected boolean useAsPrefix;

    protected boolean outputVodToM3u;
    protected boolean outputSeriesToM3u;
    protected String customSportsChannelNames;
    /**
     * These cache fields are transient and are not serialized; after deserialization the map field
     * is null, since field initializers do not run for a deserialized serializable class, until
     * getCustomSportsChannelNamesByPrefix recreates it.
     */
    protected transient Long customSportsChannelNamesLoadedAt;
    protected transient String customSportsChannelNamesError;
    /**
     * Holds the trimmed path whose load failure was last logged, so repeated failures for the same
     * path are logged once; cleared on success or when the path is blank.
     */
    protected transient String customSportsChannelNamesFailureWarningKey;
    protected transient HashMap<String, ArrayList<String>> customSportsChannelNamesByPrefix = new HashMap<>();

    /**
     * Working channel index: category type, then category id, then channel key. Inner maps are
     * concurrent, and most lookups create buckets on demand, so an empty bucket does not mean the
     * category exists.
     */
    protected final HashMap<Category.Type, HashMap<String, ConcurrentHashMap<String, Channel>>> channels = new HashMap<>();
    /**
     * NEW and DELETED channel lists, built by loadChannels and rebuilt by updateSecondaryNumbers;
     * getChannels hands out copies of them.
     */
    protected final HashMap<SelectionType, ArrayList<Channel>> channelSelectTypes = new HashMap<>();
    protected HashMap<Category.Type, ArrayList<Category>> categories = new HashMap<>();
    /**
     * Categories gathered for layouts that take new groups from this source; consumed and cleared
     * by updateLayoutsWithNewCategories.
     */
    protected ArrayList<Category> newCategories = new ArrayList<>();

    /**
     * Returns whether background/task-path GUI-only user checks should be skipped.
     *
     * @return {@code true} when GUI-only user checks should be skipped
     */
    public boolean isNoGuiUserChecksDisabled() {
        return noGuiUserChecksDisabled;
    }

    /**
     * Sets whether background/task-path GUI-only user checks should be skipped.
     *
     * @param disabled {@code true} to skip GUI-only user checks in task/background execution
     */
    public void setNoGuiUserChecksDisabled(boolean disabled) {
        this.noGuiUserChecksDisabled = disabled;
    }

    /**
     * Load the channels from the database into the working channel list
     */
    public void loadChannels() {

        // Use the current time as the last sync for custom sources
        if (this instanceof CustomSource) {
            lastSync = MetadataTimeUtil.nowTimestamp();
        }

        // Only the channel index is reset; categories must already be loaded because getCategory
        // below reads them to set group titles.
        channels.clear();

        // The two selection lists are created only if absent, so the adds below and later
        // getChannels calls for NEW or DELETED find a list.
        channelSelectTypes.putIfAbsent(SelectionType.NEW, new ArrayList<>());
        channelSelectTypes.putIfAbsent(SelectionType.DELETED, new ArrayList<>());

        for (Channel channel : IPTVBoss.getDatabase().getChannels(this)) {
            if (this instanceof CustomSource) {
                channel.setLastSync(lastSync); // set the channel lastSync to the last sync of the source like other source types
            }

            // A channel added after the previous GUI opening counts as new and is not also checked
            // for deletion; otherwise one whose last sync lies outside the source's current sync
            // cycle is marked deleted. For custom sources both timestamps were just made equal, so
            // none end up deleted.
            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                channelSelectTypes.get(SelectionType.NEW).add(channel);
            } else if (!MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), getLastSync())) {
                channelSelectTypes.get(SelectionType.DELETED).add(channel);
            }

            // Creates the type and category buckets as needed before storing the channel under its
            // key; a later channel with the same key in the same category replaces the earlier
            // one.
            channels.computeIfAbsent(channel.getType(), k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
            channels.get(channel.getType()).computeIfAbsent(channel.getCategoryId(), k -> new ConcurrentHashMap<String, Channel>());
            channels.get(channel.getType()).get(channel.getCategoryId()).put(channel.getChannelKey(), channel);

            Category category = getCategory(channel);
            if (category != null) {
                channel.setGroupTitle(category.getName());
            }
        }
    }

    /**
     * Load categories from the database
     */
    public void loadCategories() {
        // Replaces the whole category map with the database's view for this source.
        categories = IPTVBoss.getDatabase().getCategories(this);
    }

    /**
     * Returns all categories in the source
     *
     * @return Hashmap of categories
     */
    public HashMap<Category.Type, ArrayList<Category>> getCategoriesHashMap() {
        return categories;
    }

    /**
     * Returns enabled categories
     *
     * @return Collection of Category that are included for processing.
     */
    public ArrayList<Category> getEnabledCategories(Category.Type type) {
        // Scans every type bucket and keeps included categories whose type equals the argument;
        // the type must not be null, since equals is called on it.
        ArrayList<Category> categories = new ArrayList<>();
        for (ArrayList<Category> categoryArrayList : this.categories.values()) {
            for (Category category : categoryArrayList) {
                if (category.isIncluded() && type.equals(category.getType())) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    public ArrayList<Category> getCategories() {
        // Builds a new flattened list on each call, so callers may remove categories from the
        // source while iterating it, as removedDeletedCategories does.
        ArrayList<Category> categories = new ArrayList<>();
        for (ArrayList<Category> categoryArrayList : this.categories.values()) {
            categories.addAll(categoryArrayList);
        }
        return categories;
    }

    public Category getCategory(Channel channel) {
        // Passes the channel's type as its name so the lookup below can turn it back into a
        // constant with Category.Type.valueOf.
        return getCategory(channel.getCategoryId(), channel.getSourceId(), channel.getType().toString());
    }

    public Category getCategory(String categoryId, int sourceId, String type) {

        // Linear scan over all categories; the id compares case-insensitively, and type must be
        // the exact name of a Category.Type constant or valueOf throws IllegalArgumentException.
        // Returns null when nothing matches.
        for (Category category : getCategories()) {
            if (category.getId().equalsIgnoreCase(categoryId) && category.getSourceId() == sourceId && category.getType().equals(Category.Type.valueOf(type))) {
                return category;
            }
        }
        return null;
    }

    public Category getCategoryByName(String name, int sourceId, String type) {
        // Same scan as getCategory, but matching the display name case-insensitively.
        for (Category category : getCategories()) {
            if (category.getName().equalsIgnoreCase(name) && category.getSourceId() == sourceId && category.getType().equals(Category.Type.valueOf(type))) {
                return category;
            }
        }
        return null;
    }

    public Category getCategoryFromName(String categoryId, int sourceId, String type) {
        // The categoryId argument is compared against category names, case-insensitively, exactly
        // as in getCategoryByName.
        for (Category category : getCategories()) {
            if (category.getName().equalsIgnoreCase(categoryId) && category.getSourceId() == sourceId && category.getType().equals(Category.Type.valueOf(type))) {
                return category;
            }
        }
        return null;
    }

    public boolean isCategoryOutOfDate(Category category) {
        if (category == null) {
            return false;
        }
        // A category is out of date when its last sync comes before the source's; a null category
        // never is.
        return MetadataTimeUtil.isBefore(category.getLastSync(), lastSync);
    }

    public ArrayList<Category> getOutOfDateCategories() {
        ArrayList<Category> outOfDateCategories = new ArrayList<>();
        for (Category category : getCategories()) {
            if (isCategoryOutOfDate(category)) {
                outOfDateCategories.add(category);
            }
        }
        return outOfDateCategories;
    }

    public int getOutOfDateCategoryCount() {
        return getOutOfDateCategories().size();
    }

    public void saveCategories() {
        // Each category is stamped with this source's id before being written, updated when the
        // database already has it and inserted otherwise.
        for (Category category : getCategories()) {
            if (IPTVBoss.getDatabase().doesCategoryExist(category)) {
                category.setSourceId(sourceid);
                IPTVBoss.getDatabase().updateCategory(category);
            } else {
                category.setSourceId(sourceid);
                IPTVBoss.getDatabase().addNewCategory(category);
            }
        }
    }

    public void removeCategory(Category category) {
        // Channels go first, from both the index and the database, so none are left under the
        // removed category; then the category leaves the in-memory list and the database.
        for (Channel channel : getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
            removeChannel(channel);
        }
        categories.get(category.getType()).remove(category);
        IPTVBoss.getDatabase().removeCategory(category);
    }

    public ArrayList<Channel> getChannels(SelectionType type, String value, Category.Type catType) {
        ArrayList<Channel> toReturn = new ArrayList<>();
        // CATEGORY returns one bucket, creating an empty one if missing; TOTAL flattens every
        // bucket; NEW and DELETED copy the selection lists. The value and catType arguments matter
        // only for CATEGORY, any other selection type yields an empty list, and the result is
        // always a fresh list.
        switch (type) {
            case CATEGORY -> {
                channels.computeIfAbsent(catType, k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
                channels.get(catType).computeIfAbsent(value, k -> new ConcurrentHashMap<String, Channel>());
                toReturn.addAll(channels.get(catType).get(value).values());
            }
            case TOTAL -> {
                for (HashMap<String, ConcurrentHashMap<String, Channel>> typeChannels : channels.values()) {
                    for (ConcurrentHashMap<String, Channel> cateChannels : typeChannels.values()) {
                        toReturn.addAll(cateChannels.values());
                    }
                }
            }
            case NEW -> toReturn.addAll(channelSelectTypes.get(SelectionType.NEW));
            case DELETED -> toReturn.addAll(channelSelectTypes.get(SelectionType.DELETED));
        }
        return toReturn;
    }

    public boolean isSafeMode() {
        return safeMode;
    }

    public boolean isForceSync() {
        return forceSync;
    }

    public boolean isUsesToken() {
        return usesToken;
    }

    public void setUsesToken(boolean b) {
        usesToken = b;
    }

    public String getColor() {
        return color;
    }

    public String getDarkColor() {
        return colorDark;
    }

    public String getColor(Theme theme) {
        // Only the light theme uses color; any other theme gets colorDark.
        if (theme.equals(Theme.LIGHT)) {
            return color;
        } else {
            return colorDark;
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDarkColor(String color) {
        this.colorDark = color;
    }

    public void setDaysToWaitForRemoval(int x) {
        daysToWaitForRemoval = x;
    }

    public int getDaysToWaitForRemoval() {
        return daysToWaitForRemoval;
    }

    public boolean autoDeleteRemoved() {
        return autoDeleteRemoved;
    }

    public void setAutoDeleteRemoved(boolean b) {
        autoDeleteRemoved = b;
    }

    public boolean isIgnoreVod() {
        return ignoreVod;
    }

    public void setIgnoreVod(boolean b) {
        ignoreVod = b;
    }

    public boolean isIgnoreSeries() {
        return ignoreSeries;
    }

    public void setIgnoreSeries(boolean b) {
        ignoreSeries = b;
    }

    public boolean isAutoEnableNewCategories() {
        return autoEnableNewCategories;
    }

    public void setAutoEnableNewCategories(boolean b) {
        autoEnableNewCategories = b;
    }

    /**
     * Returns a fresh current timestamp on each call, not the stored lastSync.
     */
    public String getSyncTime() {
        return MetadataTimeUtil.nowTimestamp();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCustomSportsChannelNames() {
        return customSportsChannelNames;
    }

    public void setCustomSportsChannelNames(String customSportsChannelNames) {
        this.customSportsChannelNames = customSportsChannelNames;
    }

    public Long getCustomSportsChannelNamesLoadedAt() {
        return customSportsChannelNamesLoadedAt;
    }

    public String getCustomSportsChannelNamesError() {
        return customSportsChannelNamesError;
    }

    public HashMap<String, ArrayList<String>> getCustomSportsChannelNamesByPrefix() {
        // The transient map is null after deserialization, so it is recreated here before being
        // handed out.
        if (customSportsChannelNamesByPrefix == null) {
            customSportsChannelNamesByPrefix = new HashMap<>();
        }
        return customSportsChannelNamesByPrefix;
    }

    public CustomSportsChannelNamesRefreshResult refreshCustomSportsChannelNamesCache() {
        // Called for its side effect of making sure the map exists before it may be cleared below.
        getCustomSportsChannelNamesByPrefix();
        // With no configured list the cache is emptied, the load time and error are reset, and the
        // result is SKIPPED with zero counts.
        if (customSportsChannelNames == null || customSportsChannelNames.isBlank()) {
            customSportsChannelNamesByPrefix.clear();
            customSportsChannelNamesLoadedAt = null;
            customSportsChannelNamesError = "";
            customSportsChannelNamesFailureWarningKey = null;
            return CustomSportsChannelNamesRefreshResult.skipped();
        }

        try {
            List<String> lines = readCustomSportsChannelNamesLines();
            HashMap<String, ArrayList<String>> nextChannelNamesByPrefix = new HashMap<>();
            int parsedLines = 0;
            // Every line counts toward parsedLines, including blank lines and lines without a
            // prefix; only lines with a prefix are stored, trimmed, under that prefix. For example
            // the lines "ESPN+ 1", "" and "News" give lines=3 and prefixes=1.
            for (String line : lines) {
                String trimmed = line == null ? "" : line.trim();
                if (trimmed.isEmpty()) {
                    parsedLines++;
                    continue;
                }
                String prefix = extractCustomSportsPrefix(trimmed);
                if (prefix != null && !prefix.isEmpty()) {
                    nextChannelNamesByPrefix.computeIfAbsent(prefix, key -> new ArrayList<>()).add(trimmed);
                    parsedLines++;
                    continue;
                }
                parsedLines++;
            }

            // The new map is built aside and swapped in only after all lines were processed, so a
            // failed refresh keeps the names loaded before.
            this.customSportsChannelNamesByPrefix = nextChannelNamesByPrefix;
            this.customSportsChannelNamesLoadedAt = System.currentTimeMillis();
            this.customSportsChannelNamesError = "";
            this.customSportsChannelNamesFailureWarningKey = null;
            logCustomSportsChannelNamesRefresh(
                    "Loaded custom sports channel names for source " + getName()
                            + " from " + customSportsChannelNames
                            + " lines=" + parsedLines
                            + " prefixes=" + this.customSportsChannelNamesByPrefix.size()
            );
            return CustomSportsChannelNamesRefreshResult.loaded(
                    parsedLines,
                    this.customSportsChannelNamesByPrefix.size()
            );
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message, so the stored error
            // is never null.
            this.customSportsChannelNamesError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            String warningKey = customSportsChannelNames.trim();
            // The failure is logged only when the path differs from the one last logged, so
            // retrying the same broken path does not repeat the log line; the FAILED result is
            // still returned every time.
            if (!warningKey.equals(customSportsChannelNamesFailureWarningKey)) {
                customSportsChannelNamesFailureWarningKey = warningKey;
                logCustomSportsChannelNamesRefresh(
                        "Failed to load custom sports channel names for source " + getName()
                                + " from " + customSportsChannelNames + ": " + this.customSportsChannelNamesError
                );
            }
            return CustomSportsChannelNamesRefreshResult.failed(this.customSportsChannelNamesError);
        }
    }

    private void logCustomSportsChannelNamesRefresh(String message) {
        // Logging is skipped when no main logger exists.
        Logger logger = IPTVBoss.getMainLogger();
        if (logger != null) {
            logger.write(message, LogLevel.INFO);
        }
    }

    public List<String> findCustomSportsChannelNames(Channel channel) {
        // Needs a non-blank original name; the prefix is taken from the current channel name first
        // and, failing that, from the original name, and the name used for matching follows
        // whichever one supplied the prefix.
        if (channel == null || channel.getOrginalChannelName() == null || channel.getOrginalChannelName().isBlank()) {
            return List.of();
        }
        String channelName = channel.getChannelname().trim();
        String prefix = extractCustomSportsPrefix(channel.getChannelname().trim());
        if (prefix == null || prefix.isEmpty()) {
            prefix = extractCustomSportsPrefix(channel.getOrginalChannelName().trim());
            if (prefix == null || prefix.isEmpty()) {
                return List.of();
            }
            channelName = channel.getOrginalChannelName().trim();
        }

        // Only names stored under the same prefix are considered; each match is also logged at
        // verbose level to the EPG writer's AED logger when a writer exists.
        ArrayList<String> candidates = getCustomSportsChannelNamesByPrefix().get(prefix);
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }

        ArrayList<String> matches = new ArrayList<>();
        for (String candidate : candidates) {
            if (isCustomSportsCandidateMatch(candidate, channelName)) {
                if (IPTVBoss.getEpgWriter() != null) {
                    IPTVBoss.getEpgWriter().getAEDLogger().write("     Found Custom Matching Channel: " + candidate, LogLevel.VERBOSE);
                }
                matches.add(candidate);
            }
        }
        return matches;
    }

    public String findCustomSportsChannelName(Channel channel) {
        // Returns the first match in file order, or null when there is none.
        List<String> matches = findCustomSportsChannelNames(channel);
        if (matches.isEmpty()) {
            return null;
        }
        return matches.getFirst();
    }

    private boolean isCustomSportsCandidateMatch(String candidate, String channelName) {
        if (candidate == null || channelName == null) {
            return false;
        }

        String trimmedCandidate = candidate.trim();
        String trimmedChannelName = channelName.trim();
        // A candidate matches when it begins with the channel name and the name ends at a
        // boundary: either both are equal or the next character is not a letter or digit. For
        // channel "ESPN+ 1", candidate "ESPN+ 1: Game" matches on ':' but "ESPN+ 10" does not,
        // because '0' is a digit.
        if (trimmedCandidate.isEmpty() || trimmedChannelName.isEmpty() || !trimmedCandidate.startsWith(trimmedChannelName)) {
            return false;
        }

        if (trimmedCandidate.length() == trimmedChannelName.length()) {
            return true;
        }

        char nextCharacter = trimmedCandidate.charAt(trimmedChannelName.length());
        return !Character.isLetterOrDigit(nextCharacter);
    }

    private List<String> readCustomSportsChannelNamesLines() throws IOException {
        String source = customSportsChannelNames.trim();
        if (source.startsWith("http://") || source.startsWith("https://")) {
            String target = IPTVBoss.getTempDirectory() + "source_" + sourceid + "_custom_sports_channel_names.txt";
            if (!RequestManager.download(source, target, true, false)) {
                throw new IOException("download failed");
            }
            return Files.readAllLines(Path.of(target), StandardCharsets.UTF_8);
        }

        Path localPath = Path.of(source);
        if (!Files.exists(localPath)) {
            throw new IOException("file not found");
        }
        return Files.readAllLines(localPath, StandardCharsets.UTF_8);
    }

    private String extractCustomSportsPrefix(String value) {
        Matcher matcher = CUSTOM_SPORTS_PREFIX_PATTERN.matcher(value);
        // lookingAt requires the match to start at the beginning of the value; the captured text
        // is trimmed, and null means there is no prefix.
        if (!matcher.lookingAt()) {
            return null;
        }
        return matcher.group(1).trim();
    }

    public String getM3UUrl() {
        // M3U sources use their URL as is; others build a get.php query from the URL, credentials,
        // the m3u_plus type and the lower-cased stream format. With url "X/", user "u", password
        // "p" and format "TS" the result is
        // "X/get.php?username=u&password=p&type=m3u_plus&output=ts"; the URL is concatenated
        // directly, so it must end where get.php can follow.
        return this instanceof M3USource ? url : url + "get.php?username=" + username + "&password=" + password + "&type=m3u_plus&output=" + streamFormat.toLowerCase();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSourceId() {
        return sourceid;
    }

    public String getLastSync() {
        return lastSync;
    }

    public Long getLastStartedAt() {
        return lastStartedAt;
    }

    public void setLastStartedAt(Long lastStartedAt) {
        this.lastStartedAt = lastStartedAt;
    }

    public Long getLastSuccessAt() {
        return lastSuccessAt;
    }

    public void setLastSuccessAt(Long lastSuccessAt) {
        this.lastSuccessAt = lastSuccessAt;
    }

    public Long getLastFailedAt() {
        return lastFailedAt;
    }

    public void setLastFailedAt(Long lastFailedAt) {
        this.lastFailedAt = lastFailedAt;
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        // Blank input is trimmed to nothing and stored as null.
        this.lastStatus = normalizeOptionalString(lastStatus);
    }

    public String getLastRunId() {
        return lastRunId;
    }

    public void setLastRunId(String lastRunId) {
        this.lastRunId = normalizeOptionalString(lastRunId);
    }

    public boolean syncOnStart() {
        return syncOnStart;
    }

    public void setSyncOnStart(boolean b) {
        syncOnStart = b;
    }

    public String toString() {
        return name;
    }

    public void setName(String text) {
        this.name = text;
    }

    public String getType() {
        return type;
    }

    public void setUsername(String user) {
        this.username = user;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public String getPassword() {
        return password;
    }

    public void setStreamFormat(String format) {
        this.streamFormat = format;
    }

    public String getStreamFormat() {
        return streamFormat;
    }

    /**
     * Source specific way of syncing with the source
     *
     * @throws IOException  Exception is thrown if something went wrong
     * @throws SQLException Database exception
     */
    public abstract void sync(boolean forceDeleteRemoved, boolean firstSync) throws IOException, SQLException;

    public void sync(boolean forceDeleteRemoved, boolean firstSync, BooleanSupplier cancellationRequested) throws IOException, SQLException {
        // Runs the subclass sync inside a scope opened from the cancellation supplier;
        // try-with-resources closes the scope whether sync returns or throws.
        try (SourceSyncCancellation.Scope ignored = SourceSyncCancellation.open(cancellationRequested)) {
            sync(forceDeleteRemoved, firstSync);
        }
    }

    protected void removedDeletedCategories() {
        // Category age is measured against the current time in the zone MetadataTimeUtil uses for
        // local timestamps.
        ZoneId zone = MetadataTimeUtil.legacyLocalDateTimeZone();
        Instant currentTime = MetadataTimeUtil.nowZoned(zone).toInstant();
        // Without a parseable source timestamp no category can be judged, so cleanup stops after
        // one log line.
        if (MetadataTimeUtil.parseTimestamp(lastSync).isEmpty()) {
            IPTVBoss.getMainLogger().write(
                    "Skipping deleted-category cleanup for " + getName()
                            + " because source timestamp could not be parsed.",
                    LogLevel.INFO
            );
            return;
        }

        boolean loggedAmbiguousCategory = false;
        for (Category category : getCategories()) {
            // Categories seen in the current sync cycle are kept. A category with an unparseable
            // timestamp is skipped, with the log written once per run rather than once per
            // category.
            if (MetadataTimeUtil.sameSyncCycle(lastSync, category.getLastSync())) {
                continue;
            }

            if (MetadataTimeUtil.parseTimestamp(category.getLastSync()).isEmpty()) {
                if (!loggedAmbiguousCategory) {
                    IPTVBoss.getMainLogger().write(
                            "Skipping deleted-category cleanup for " + getName()
                                    + " because category timestamp could not be parsed.",
                            LogLevel.INFO
                    );
                    loggedAmbiguousCategory = true;
                }
                continue;
            }

            // Removal happens only once the category's last sync is older than
            // daysToWaitForRemoval, and removeCategory also deletes its channels. Because
            // getCategories returns a copy, removing categories here does not disturb the loop.
            if (MetadataTimeUtil.isOlderThanDays(category.getLastSync(), daysToWaitForRemoval, zone, currentTime)) {
                removeCategory(category);
            }
        }
    }

    public void removedDeletedChannels(boolean forceDeleteRemoved) {
        ZoneId zone = MetadataTimeUtil.legacyLocalDateTimeZone();
        // Unlike category cleanup, channel age is measured against the source's last sync time
        // rather than now, so time during which the source did not sync does not count toward a
        // channel's age.
        Instant sourceLastSyncTime = MetadataTimeUtil.parseTimestamp(lastSync).orElse(null);
        if (sourceLastSyncTime == null) {
            IPTVBoss.getMainLogger().write(
                    "Skipping deleted-channel cleanup for " + getName()
                            + " because source timestamp could not be parsed.",
                    LogLevel.INFO
            );
            return;
        }

        boolean loggedAmbiguousChannel = false;
        // Works on a copy of the DELETED list built by the last loadChannels or
        // updateChannelNumbers; removed channels stay in that list until it is rebuilt.
        for (Channel channel : getChannels(SelectionType.DELETED, null, null)) {
            Category category = getCategory(channel);
            if (MetadataTimeUtil.parseTimestamp(channel.getLastSync()).isEmpty()) {
                if (!loggedAmbiguousChannel) {
                    IPTVBoss.getMainLogger().write(
                            "Skipping deleted-channel cleanup for " + getName()
                                    + " because at least one channel timestamp could not be parsed.",
                            LogLevel.INFO
                    );
                    loggedAmbiguousChannel = true;
                }
                continue;
            }

            // The wait drops to zero days only when removal is forced and the channel's category
            // is missing or excluded; otherwise the source's grace period applies.
            int removalDelayDays = forceDeleteRemoved && (category == null || !category.isIncluded()) ? 0 : getDaysToWaitForRemoval();

            // A channel is removed when its last sync is older than the delay, or at once when its
            // category auto-clears deleted channels. With a 2-day delay, a channel last synced 3
            // days before the source's last sync is removed and one synced 1 day before is kept.
            if (MetadataTimeUtil.isOlderThanDays(channel.getLastSync(), removalDelayDays, zone, sourceLastSyncTime) || (category != null && category.isAutoClearDeletedChannels())) {
                removeChannel(channel);
            }
        }
    }

    public void removedDeletedChannels(ArrayList<Channel> toRemove) {
        for (Channel channel : toRemove) {
            removeChannel(channel);
        }
        // After the explicit removals, layouts and counts are refreshed, and Platform.runLater
        // queues the source pane update on the JavaFX application thread.
        IPTVBoss.getLayoutManager().updateLayouts();
        updateChannelNumbers();
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
    }

    public String getLastOutput() {
        // Reports "N/A" until an output time has been recorded.
        return lastOutput == null ? "N/A" : lastOutput;
    }

    public void setOutputTime(String outputTime) {
        this.lastOutput = outputTime;
    }

    public void markSyncStarted(String runId) {
        // Start and failure use the wall clock; success uses the parsed sync timestamp, falling
        // back to now; an abort changes only status and run id, leaving every timestamp as it was.
        this.lastStartedAt = System.currentTimeMillis();
        this.lastStatus = "started";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncSucceeded(String runId, String syncTimestamp) {
        this.lastSuccessAt = toEpochMillis(syncTimestamp);
        this.lastStatus = "success";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncFailed(String runId) {
        this.lastFailedAt = System.currentTimeMillis();
        this.lastStatus = "failed";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncAborted(String runId) {
        this.lastStatus = "aborted";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public String getNameWithoutSpaces() {
        // replaceAll takes a regex, here a single space, so each space becomes an underscore: "My
        // Source" gives "My_Source", while tabs and other whitespace stay.
        return name.replaceAll(" ", "_");
    }

    /**
     * Update all the channel related numbers
     */
    public void updateChannelNumbers() {
        // Total and active counts are both taken from the full channel index, so both equal the
        // number of indexed channels.
        setTotalChans(getChannels(SelectionType.TOTAL, null, null).size());
        updateSecondaryNumbers(getChannels(SelectionType.TOTAL, null, null));
        // The source list view is refreshed only when the menu bar exists, the source manager
        // panel is showing and a source is selected.
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().isOnSourceManagerPanel() && IPTVBoss.getSourceGUIPane().getSourcesList().getSelectionModel().getSelectedItem() != null) {
            IPTVBoss.getSourceGUIPane().updateSourceListView(IPTVBoss.getSourceGUIPane().getSourcesList().getSelectionModel().getSelectedItem());
        }
    }

    private void updateSecondaryNumbers(Collection<Channel> channels) {
        // Both lists are rebuilt from scratch. Unlike loadChannels, the two checks are
        // independent, so a new channel outside the current sync cycle lands in both lists and
        // both counts.
        channelSelectTypes.get(SelectionType.DELETED).clear();
        channelSelectTypes.get(SelectionType.NEW).clear();
        for (Channel channel : channels) {
            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                channelSelectTypes.get(SelectionType.NEW).add(channel);
            }
            if (!MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), getLastSync())) {
                channelSelectTypes.get(SelectionType.DELETED).add(channel);
            }
        }
        setActiveChans(getChannels(SelectionType.TOTAL, null, null).size());
        setDeletedChans(channelSelectTypes.get(SelectionType.DELETED).size());
        setAddedChans(channelSelectTypes.get(SelectionType.NEW).size());
    }

    public void setTotalChans(int x) {
        totalChans = x;
    }

    public void setActiveChans(int x) {
        activeChans = x;
    }

    public void setDeletedChans(int x) {
        deleteChans = x;
    }

    public void setAddedChans(int x) {
        addChans = x;
    }

    public String getTotalChannels() {
        return String.valueOf(totalChans);
    }

    public String getActiveChannels() {
        return String.valueOf(activeChans);
    }

    public String getDeletedChannels() {
        return String.valueOf(deleteChans);
    }

    public String getAddedChannels() {
        return String.valueOf(addChans);
    }

    public void updateChannel(Channel chan) {
        // Expects the channel's type and category buckets to exist already; unlike addNewChannel
        // this does not create them. The map entry is replaced before the database row is updated.
        channels.get(chan.getType()).get(chan.getCategoryId()).put(chan.getChannelKey(), chan);
        IPTVBoss.getDatabase().updateChannel(chan);
    }

    public void addNewChannel(Channel chan) {
        // Indexes and persists the channel first, then, if its category is known, sets its group
        // title and adds it to every layout group that takes new channels from that category.
        channels.computeIfAbsent(chan.getType(), k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
        channels.get(chan.getType()).computeIfAbsent(chan.getCategoryId(), k -> new ConcurrentHashMap<String, Channel>());
        channels.get(chan.getType()).get(chan.getCategoryId()).put(chan.getChannelKey(), chan);
        IPTVBoss.getDatabase().addNewChannel(chan);

        Category category = getCategory(chan);
        if (category != null) {
            chan.setGroupTitle(category.getName());
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                for (LayoutGroup layoutGroup : layout.getLayoutGroups()) {
                    if (layoutGroup.getNewChannelCategories().contains(category)) {
                        IPTVBoss.getMainLogger().write("Adding New Channel " + chan.getOrginalChannelName() + " to the Layout Group " + layoutGroup.getName() + " in the Layout " + layout.getName(), LogLevel.VERBOSE);
                        // The new layout channel's position is the group's current channel count,
                        // which places it after the channels already in the group.
                        layout.addNewChannel(new LayoutChannel(
                                layout.getNextLayoutChannelId(),
                                layout.getLayoutId(),
                                chan.getChannelKey(),
                                chan.getSourceId(),
                                layoutGroup.getGroupId(),
                                layout.getChannels(SelectionType.CATEGORY, layoutGroup).size(),
                                true,
                                -1,
                                chan.getType(),
                                chan.getCategoryId()
                        ));
                        // Groups with auto-advance EPG and a non-empty EPG id point the channel at
                        // the dummy EPG source under that id; when an advanced dummy channel
                        // exists for it, the channel is queued with the AED refresh coordinator
                        // and saved again, otherwise the EPG fields change in memory only.
                        if (layoutGroup.isAutoAdvanceEpg() && layoutGroup.getEpgid() != null && !layoutGroup.getEpgid().isEmpty()) {
                            chan.setEpgSourceId(EpgSourceIds.DUMMY);
                            chan.setTvgid(layoutGroup.getEpgid());
                            EpgAdvancedDummyChannel advancedDummyChannel = IPTVBoss.getEpgManger().getAdvancedDummyChannel(chan.getTvgid());
                            if (advancedDummyChannel != null) {
                                IPTVBoss.getMainLogger().write("Assigning AED " + advancedDummyChannel.getOutputId() + " to New Channel " + chan.getOrginalChannelName(), LogLevel.VERBOSE);
                                AedRefreshCoordinator.collect(chan, advancedDummyChannel, false);
                                IPTVBoss.getDatabase().updateChannel(chan);
                            }
                        }
                    }
                }
            }
        }
    }

    public void removeChannel(Channel chan) {
        // Buckets are created if missing so the removal never reaches a null map; the database row
        // is removed even when the key was not indexed.
        channels.computeIfAbsent(chan.getType(), k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
        channels.get(chan.getType()).computeIfAbsent(chan.getCategoryId(), k -> new ConcurrentHashMap<String, Channel>());
        channels.get(chan.getType()).get(chan.getCategoryId()).remove(chan.getChannelKey());
        IPTVBoss.getDatabase().removeChannel(chan);
    }

    public Channel getChannel(String channelKey, String categoryId, Category.Type type) {
        // Looks in the requested category first. On a miss it searches the other categories of the
        // same type, and a hit is moved: re-keyed under the requested category, updated in the
        // database with its old category id, the target category included if it was excluded, and
        // layouts pointed at the new category. Returns null when no category holds the key; the
        // requested bucket is created either way.
        channels.computeIfAbsent(type, k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
        channels.get(type).computeIfAbsent(categoryId, k -> new ConcurrentHashMap<String, Channel>());
        Channel channel = channels.get(type).get(categoryId).get(channelKey);
        if (channel == null) {
            for (String catId : channels.get(type).keySet()) {
                channel = channels.get(type).get(catId).get(channelKey);
                if (channel != null) {
                    channel.setCategoryId(categoryId); // move the channel found under another category to the requested one
                    channels.get(type).get(catId).remove(channelKey);
                    channels.get(type).get(categoryId).put(channelKey, channel);
                    IPTVBoss.getDatabase().updateChannel(channel, catId);
                    Category category = getCategory(categoryId, sourceid, type.toString());
                    if (category != null && !category.isIncluded()) {
                        category.setIncluded(true);
                        IPTVBoss.getDatabase().updateCategory(category);
                    }
                    IPTVBoss.getLayoutManager().updateLayoutChannels(channelKey, catId, categoryId, type, channel.getSourceId());
                    return channel;
                }
            }
        }
        return channel;
    }

    public Channel findLoadedChannel(String channelKey, String categoryId, Category.Type type) {
        // Read-only counterpart of getChannel: it creates no buckets and moves nothing, returning
        // a match from another category of the same type as it stands, or null.
        HashMap<String, ConcurrentHashMap<String, Channel>> channelsByCategory = channels.get(type);
        if (channelsByCategory == null) {
            return null;
        }

        ConcurrentHashMap<String, Channel> categoryChannels = channelsByCategory.get(categoryId);
        if (categoryChannels != null) {
            Channel channel = categoryChannels.get(channelKey);
            if (channel != null) {
                return channel;
            }
        }

        for (ConcurrentHashMap<String, Channel> channels : channelsByCategory.values()) {
            Channel channel = channels.get(channelKey);
            if (channel != null) {
                return channel;
            }
        }
        return null;
    }

    public Channel getChannelForConversion(String channelKey) {
        // Searches every type and category for the key and returns the first hit in map iteration
        // order, which HashMap leaves unspecified when the key appears more than once.
        for (Category.Type type : channels.keySet()) {
            for (String category : channels.get(type).keySet()) {
                for (Channel channel : channels.get(type).get(category).values()) {
                    if (channel.getChannelKey().equals(channelKey)) {
                        return channel;
                    }
                }
            }
        }
        return null;
    }

    public Channel getChannelFromName(String channelName, String categoryId, Category.Type type) {
        // Within one category a channel matches when its title or original name equals the given
        // name ignoring case, null values being skipped; the first match in map order is returned,
        // or null.
        channels.computeIfAbsent(type, k -> new HashMap<String, ConcurrentHashMap<String, Channel>>());
        channels.get(type).computeIfAbsent(categoryId, k -> new ConcurrentHashMap<String, Channel>());
        for (Channel channel : channels.get(type).get(categoryId).values()) {
            if ((channel.getTitle() != null && channel.getTitle().equalsIgnoreCase(channelName) || channel.getOrginalChannelName() != null && channel.getOrginalChannelName().equalsIgnoreCase(channelName)) && channel.getCategoryId().equalsIgnoreCase(categoryId)) {
                return channel;
            }
        }
        return null;
    }

    protected void updateLayoutsWithNewCategories() {
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            // Only layouts that list this source among their new-source categories receive the new
            // groups; the events each produces are wrapped in one LayoutBatchEvent per layout.
            if (layout.getNewSourceCategories().contains(getSourceId())) {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(newCategories, layout, true, true, -1, false, false);
                if (!events.isEmpty()) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, null, null, layout.getLayoutId()));
                }
            }
        }
        // Cleared only after every layout has been handled, so each layout sees the full list and
        // the same categories are not offered again later.
        newCategories.clear();
    }

    public ArrayList<Category> getNewCategories() {
        return newCategories;
    }

    protected void sendDeletedChannelsToLogger() {
        Logger logger = IPTVBoss.getMainLogger();
        // Each deleted channel is logged with its group, resolving the category through the source
        // the channel belongs to; channels whose category cannot be found are left out.
        ArrayList<Channel> channels = IPTVBoss.getSourceManager().getDeleledChannels(this);
        if (!channels.isEmpty()) {
            logger.write(new TextFormatter().format("source.deletedChannels"), LogLevel.INFO);
            for (Channel chan : channels) {
                if (IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan) != null) {
                    logger.write("    " + new TextFormatter().setVariable("channel", chan.getChannelname()).setVariable("group", IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getName()).format("source.deletedChannel"), LogLevel.INFO);
                }
            }
        }
    }

    protected void sendAddedChannelsToLogger() {
        Logger logger = IPTVBoss.getMainLogger();
        // Mirrors the deleted-channel log for added channels, under a fixed heading.
        ArrayList<Channel> channels = IPTVBoss.getSourceManager().getAddedChannels(this);
        if (!channels.isEmpty()) {
            logger.write("Added Channels:", LogLevel.INFO);
            for (Channel chan : channels) {
                if (IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan) != null) {
                    logger.write("    " + new TextFormatter().setVariable("channel", chan.getChannelname()).setVariable("group", IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getName()).format("source.addedChannel"), LogLevel.INFO);
                }
            }
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isUseAsPrefix() {
        return useAsPrefix;
    }

    public void setUseAsPrefix(boolean b) {
        this.useAsPrefix = b;
    }

    public void setSourceId(int i) {
        sourceid = i;
    }

    public boolean isOutputVodToM3u() {
        return outputVodToM3u;
    }

    public boolean isOutputSeriesToM3u() {
        return outputSeriesToM3u;
    }

    public void setOutputVodToM3u(boolean b) {
        outputVodToM3u = b;
    }

    public void setOutputSeriesToM3u(boolean b) {
        outputSeriesToM3u = b;
    }

    private Long toEpochMillis(String timestamp) {
        // Unparseable or missing timestamps fall back to the current time, so lastSuccessAt is
        // always set after a success.
        return MetadataTimeUtil.parseTimestamp(timestamp)
                .map(Instant::toEpochMilli)
                .orElseGet(System::currentTimeMillis);
    }

    private String normalizeOptionalString(String value) {
        // Trims the value and maps blank to null, so "  run-1 " becomes "run-1" and "   " becomes
        // null.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Outcome of a custom sports name refresh: the line and prefix counts are non-zero only for
     * LOADED, and error is empty except for failures.
     */
    public record CustomSportsChannelNamesRefreshResult(Status status, int lines, int prefixes, String error) {

        public static CustomSportsChannelNamesRefreshResult loaded(int lines, int prefixes) {
            return new CustomSportsChannelNamesRefreshResult(Status.LOADED, lines, prefixes, "");
        }

        public static CustomSportsChannelNamesRefreshResult skipped() {
            return new CustomSportsChannelNamesRefreshResult(Status.SKIPPED, 0, 0, "");
        }

        public static CustomSportsChannelNamesRefreshResult failed(String error) {
            // A null error is stored as an empty string.
            return new CustomSportsChannelNamesRefreshResult(Status.FAILED, 0, 0, error == null ? "" : error);
        }

        public boolean isLoaded() {
            return status == Status.LOADED;
        }

        public boolean isSkipped() {
            return status == Status.SKIPPED;
        }

        public boolean isFailed() {
            return status == Status.FAILED;
        }

        public enum Status {
            LOADED,
            SKIPPED,
            FAILED
        }
    }
}

/*
 * Keeps one EPG source's channels in two in-memory maps, one keyed by the feed's original id and
 * one by the output id that playlist channels carry, and mirrors changes to the application
 * database. sync records start state, checks custom sources against their daily-limit and
 * start-hour rules, then hands parsing to the EPG parser. On success it stores the run timestamp,
 * drops real channels not stamped in that run, and persists the source. The class also loads a
 * logo template from an M3U or CSV file for automatic EPG matching. It reads a channel's
 * programmes from a per-source EPG database and turns each stored XML element into a Programme.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.EPGDatabase;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.panels.Theme;
import io.github.mivivia.iptvboss.panels.dialogs.ProgressWait;
import io.github.mivivia.iptvboss.services.EpgChannelMatcher;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.NameSortUtil;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordering uses the order field through compareTo, while equals compares only sourceid, so sort
 * position and identity are separate.
 */
public abstract class EpgSource implements Serializable, Comparable<EpgSource> {
    /**
     * A negative id makes sync do nothing at all. The CHANNEL_NAME_DUMMY id keeps addEpgChannel
     * and updateEpgChannel from touching the database.
     */
    protected int sourceid;
    protected String displayName;
    protected String url;
    /**
     * Holds the run timestamp from getSyncTimestamp and changes only after a successful parse;
     * removedDeletedEpgChannels compares each channel's own lastSync against it.
     */
    protected String lastSync;
    protected String lastOutput;
    /**
     * Epoch milliseconds. Start and failure times come from the clock, while the success time is
     * parsed from the sync timestamp.
     */
    protected Long lastStartedAt;
    protected Long lastSuccessAt;
    protected Long lastFailedAt;
    /**
     * Set to "started", "success", "failed", "skipped" or "aborted" by the mark methods; the
     * setter stores any other value trimmed, or null when blank.
     */
    protected String lastStatus;
    protected String lastRunId;
    /**
     * Section to component list. getComponents returns null for a section that was never put.
     */
    protected HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout = new HashMap<>();
    protected int order;
    protected boolean sortByEpgid;
    protected boolean includeInSearch;
    protected double offset;
    protected String color;
    protected String colorDark;
    protected int daysToKeep;
    protected int previousHoursToKeep;
    protected boolean keepCatchupData;
    /**
     * Null is replaced with "" on first read, and programme titles and descriptions are matched
     * against it case-insensitively.
     */
    protected String preferredLang;
    protected ArrayList<String> langs;

    /**
     * Both maps must hold the same channels; every add, update and remove below touches the pair.
     */
    protected final HashMap<String, EpgChannel> epgChannels = new HashMap<>();
    protected final HashMap<String, EpgChannel> epgChannelsByOutputId = new HashMap<>();
    /**
     * The lazy .*? stops at the first closing quote after the attribute name, so a line with
     * several attributes yields only this one.
     */
    protected static final Pattern tvgidPattern = Pattern.compile("tvg-id=\".*?\"", Pattern.CASE_INSENSITIVE);
    protected static final Pattern tvglogoPattern = Pattern.compile("tvg-logo=\".*?\"", Pattern.CASE_INSENSITIVE);

    protected boolean useLogoTemplate;
    protected String templateLocation;
    /**
     * Maps a channel id to a logo path. It is null until loadEpgLogoTemplate runs.
     */
    protected HashMap<String, String> logoTemplate;

    public void loadChannels() {
        // Only the original-id map is cleared here; both maps are refilled from the rows returned
        // for this source, and a repeated key keeps the last row.
        epgChannels.clear();
        for (EpgChannel channel : IPTVBoss.getDatabase().loadEpgSourceChannels(this)) {
            this.epgChannels.put(channel.getOriginalId(), channel);
            this.epgChannelsByOutputId.put(channel.getOutputId(), channel);
        }
    }

    public ArrayList<EpgChannel> getEpgChannels() {
        // Returns a fresh list, so callers may iterate it while channels are added or removed.
        // Order follows the HashMap, not any sort.
        return new ArrayList<>(this.epgChannels.values());
    }

    public EpgChannel getEgpChannelFromOutputId(String tvgid) {
        // Returns null when no channel carries this output id.
        return this.epgChannelsByOutputId.get(tvgid);
    }

    /**
     * A channel whose original id is already present replaces the old entry. Dummy-source channels
     * live only in memory.
     */
    public void addEpgChannel(EpgChannel channel) {
        this.epgChannels.put(channel.getOriginalId(), channel);
        this.epgChannelsByOutputId.put(channel.getOutputId(), channel);
        if (this.sourceid != EpgSourceIds.CHANNEL_NAME_DUMMY) {
            IPTVBoss.getDatabase().addNewEpgChannel(channel);
        }
    }

    public void updateEpgChannel(EpgChannel channel) {
        this.epgChannels.put(channel.getOriginalId(), channel);
        this.epgChannelsByOutputId.put(channel.getOutputId(), channel);
        if (this.sourceid != EpgSourceIds.CHANNEL_NAME_DUMMY) {
            IPTVBoss.getDatabase().updateEpgChannel(channel);
        }
    }

    /**
     * Unlike add and update, this always calls the database, whatever the sourceid.
     */
    public void removeEpgChannel(EpgChannel channel) {
        this.epgChannels.remove(channel.getOriginalId());
        this.epgChannelsByOutputId.remove(channel.getOutputId());
        IPTVBoss.getDatabase().removeEpgChannel(channel);
    }

    /**
     * Runs only from doSync after a successful parse and after lastSync is set. Channels the
     * parser did not stamp during this cycle then fall outside it and are removed.
     */
    protected void removedDeletedEpgChannels() {
        // With no parseable source timestamp there is no cycle to compare against, so nothing is
        // pruned.
        if (MetadataTimeUtil.parseTimestamp(this.lastSync).isEmpty()) {
            IPTVBoss.getMainLogger().write("Skipping stale EPG channel cleanup for " + getDisplayName()
                    + " because source timestamp could not be parsed.", LogLevel.INFO);
            return;
        }
        ArrayList<EpgChannel> channels = new ArrayList<>();
        boolean loggedAmbiguousChannel = false;

        for (EpgChannel channel : this.epgChannels.values()) {
            // Only EpgRealChannel carries a per-channel sync time; other channel types are never
            // pruned here.
            if (channel instanceof EpgRealChannel) {
                if (!MetadataTimeUtil.sameSyncCycle(this.lastSync, ((EpgRealChannel)channel).getLastSync())) {
                    // A channel whose timestamp cannot be parsed is kept. The notice is logged
                    // once per call, and the remaining channels are still checked.
                    if (MetadataTimeUtil.parseTimestamp(((EpgRealChannel)channel).getLastSync()).isEmpty()) {
                        if (!loggedAmbiguousChannel) {
                            IPTVBoss.getMainLogger().write("Skipping stale EPG channel cleanup for " + getDisplayName()
                                    + " because at least one channel timestamp could not be parsed.", LogLevel.INFO);
                            loggedAmbiguousChannel = true;
                        }
                        continue;
                    }
                    channels.add(channel);
                }
            }
        }

        // Removal happens after the loop, because removing from epgChannels while iterating its
        // values would throw ConcurrentModificationException.
        for(EpgChannel chan : channels) {
            IPTVBoss.getDatabase().removeEpgChannel(chan);
            this.epgChannels.remove(chan.getOriginalId());
            this.epgChannelsByOutputId.remove(chan.getOutputId());
        }

    }

    /**
     * The timestamp is taken before parsing, so every channel stamped in this run shares it. The
     * started state is saved first, before the parse. A custom source that fails the eligibility
     * check is marked skipped and saved again, while other source types always sync.
     */
    public void sync() {
        if (this.sourceid >= 0) {
            // This zoned time feeds only the day and hour checks of getSyncEligibility; the stored
            // timestamp comes from getSyncTimestamp.
            ZoneId zone = MetadataTimeUtil.legacyLocalDateTimeZone();
            ZonedDateTime syncTime = MetadataTimeUtil.nowZoned(zone);
            String syncTimestamp = this.getSyncTimestamp();
            String runId = IPTVBoss.getCurrentSyncRunId();
            this.markSyncStarted(runId);
            IPTVBoss.getDatabase().updateEpgSource(this);
            if (this instanceof EpgSourceCustom epgSourceCustom) {
                if (this.canSync(epgSourceCustom, syncTime)) {
                    this.doSync(syncTimestamp);
                } else {
                    this.markSyncSkipped(runId);
                    IPTVBoss.getMainLogger().write("No Sync Required for " + this.getDisplayName(), LogLevel.INFO);
                    IPTVBoss.getDatabase().updateEpgSource(this);
                }
            } else {
                this.doSync(syncTimestamp);
            }
        }

    }

    /**
     * The steps run in a fixed order. lastSync must be set before removedDeletedEpgChannels, or
     * pruning would compare against the previous run. On failure lastSync keeps its old value and
     * nothing is pruned. The source is persisted whatever the outcome.
     */
    private void doSync(String syncTimestamp) {
        IPTVBoss.getMainLogger().write((new TextFormatter()).setVariable("epg", this.getDisplayName())
                .setVariable("time", MetadataTimeUtil.formatForDisplay(syncTimestamp, MetadataTimeUtil.resolveDisplayZone()))
                .format("epg.syncing"), LogLevel.INFO);
        // The parser reports success as a boolean; a false result leads to the failed status below
        // and the syncFailed message.
        boolean successfullyLoaded = IPTVBoss.getEpgParser().syncEpgSource(this, syncTimestamp);
        if (successfullyLoaded) {
            this.lastSync = syncTimestamp;
            this.markSyncSucceeded(IPTVBoss.getCurrentSyncRunId(), syncTimestamp);
            this.removedDeletedEpgChannels();
            // Clearing this flag makes the next getProgrammes call on a custom source rebuild its
            // programme data through the parser.
            if (this instanceof EpgSourceCustom) {
                ((EpgSourceCustom)this).setCreatedCustomDatabase(false);
            }
        } else {
            this.markSyncFailed(IPTVBoss.getCurrentSyncRunId());
        }

        // recordSuccessfulSync runs only on success, after the flag reset above.
        if (successfullyLoaded && this instanceof EpgSourceCustom epgSourceCustom) {
            epgSourceCustom.recordSuccessfulSync();
        }

        IPTVBoss.getDatabase().updateEpgSource(this);
        IPTVBoss.logNoGuiMemoryUsage("After EPG source database update: " + this.getDisplayName());

        if (successfullyLoaded) {
            IPTVBoss.getMainLogger().write((new TextFormatter()).setVariable("epg", this.getDisplayName()).format("epg.synced"), LogLevel.INFO);
        } else {
            IPTVBoss.getMainLogger().write((new TextFormatter()).setVariable("epg", this.getDisplayName()).format("epg.syncFailed"), LogLevel.INFO);
        }
    }

    public int getPreviousHoursToKeep() {
        return this.previousHoursToKeep;
    }

    public void setPreviousHoursToKeep(int previousHoursToKeep) {
        this.previousHoursToKeep = previousHoursToKeep;
    }

    public boolean isKeepCatchupData() {
        return this.keepCatchupData;
    }

    public void setKeepCatchupData(boolean keepCatchupData) {
        this.keepCatchupData = keepCatchupData;
    }

    /**
     * True only for ALLOWED; callers that need the reason call getSyncEligibility directly.
     */
    public boolean canSync(EpgSourceCustom epgSourceCustom, ZonedDateTime syncTime) {
        return this.getSyncEligibility(epgSourceCustom, syncTime) == SyncEligibility.ALLOWED;
    }

    public enum SyncEligibility {
        ALLOWED,
        BEFORE_START_HOUR,
        DAILY_LIMIT_REACHED
    }

    /**
     * The checks run in order. With limits disabled the result is ALLOWED, and with no previous
     * sync the count resets to 0 and the hour is not checked. For example, with max 3, count 3,
     * last sync today at 08:00 and now 14:00, the result is DAILY_LIMIT_REACHED. If the last sync
     * was yesterday, the count resets to 0. With an earliest hour of 6, 14:00 is then ALLOWED and
     * 05:00 is BEFORE_START_HOUR. A reset sticks even when the result is not ALLOWED.
     */
    public SyncEligibility getSyncEligibility(EpgSourceCustom epgSourceCustom, ZonedDateTime syncTime) {
        if (!epgSourceCustom.isSyncLimitsEnabled()) {
            return SyncEligibility.ALLOWED;
        }
        String lastSync = epgSourceCustom.getLastSync();
        if (lastSync == null) {
            epgSourceCustom.setDailySyncCount(0);
            return SyncEligibility.ALLOWED;
        }
        try {
            // An unparseable value makes orElseThrow throw NoSuchElementException, which the catch
            // below turns into a reset count and ALLOWED.
            java.time.ZonedDateTime lastSyncTime = MetadataTimeUtil.parseZoned(lastSync, syncTime.getZone())
                    .orElseThrow();

            // Days are compared as calendar dates in syncTime's zone, so a sync at 23:59 and
            // another at 00:01 fall on different days.
            if (lastSyncTime.toLocalDate().isBefore(syncTime.toLocalDate())) {
                epgSourceCustom.setDailySyncCount(0);
            } else if( epgSourceCustom.getMaximumDailySyncs() <= epgSourceCustom.getDailySyncCount()) {
                return SyncEligibility.DAILY_LIMIT_REACHED;
            }

            return syncTime.getHour() >= epgSourceCustom.getEarliestSyncTimeHour() ? SyncEligibility.ALLOWED : SyncEligibility.BEFORE_START_HOUR;
        } catch (Exception e) {
            epgSourceCustom.setDailySyncCount(0);
            IPTVBoss.getMainLogger().write("Skipping EPG daily-sync comparison for " + getDisplayName()
                    + " because last sync timestamp could not be parsed.", LogLevel.INFO);
            return SyncEligibility.ALLOWED;
        }
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String toString() {
        return this.getDisplayName();
    }

    protected LocalDateTime getSyncTime() {
        return LocalDateTime.now();
    }

    /**
     * Overridable source of the run timestamp; its format is whatever MetadataTimeUtil produces
     * and later parses.
     */
    protected String getSyncTimestamp() {
        return MetadataTimeUtil.nowTimestamp();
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
        this.lastStatus = normalizeOptionalString(lastStatus);
    }

    public String getLastRunId() {
        return lastRunId;
    }

    public void setLastRunId(String lastRunId) {
        this.lastRunId = normalizeOptionalString(lastRunId);
    }

    public String getLastSync() {
        return this.lastSync;
    }

    public void setDisplayName(String text) {
        this.displayName = text;
    }

    public void setUrl(String text) {
        this.url = text;
    }

    public abstract String getUrl();

    public int getOrder() {
        return this.order;
    }

    /**
     * Returns the stored list itself, so edits by the caller change the layout.
     */
    public ArrayList<EpgComponent> getComponents(EpgSections section) {
        return this.epgLayout.get(section);
    }

    public void updateEpgLayout(EpgSections section, ArrayList<EpgComponent> components) {
        this.epgLayout.put(section, components);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int compareTo(EpgSource c) {
        return this.getOrder() - c.getOrder();
    }

    public void setIncludeInSearch(boolean selected) {
        this.includeInSearch = selected;
    }

    public boolean isIncludedInSearch() {
        return this.includeInSearch;
    }

    /**
     * Writes to the database whatever the sourceid, and refreshes only the original-id map.
     */
    public void updateChannel(EpgChannel channel) {
        this.epgChannels.put(channel.getOriginalId(), channel);
        IPTVBoss.getDatabase().updateEpgChannel(channel);
    }

    public boolean isSortByEpgId() {
        return this.sortByEpgid;
    }

    public void setSortByEpgid(boolean selected) {
        this.sortByEpgid = selected;
    }

    public String getLastOutput() {
        // "N/A" is returned for display when nothing has been output yet; the field itself stays
        // null.
        return this.lastOutput == null ? "N/A" : this.lastOutput;
    }

    public void setLastOutput(String date) {
        this.lastOutput = date;
    }

    /**
     * A blank or null runId is stored as null.
     */
    public void markSyncStarted(String runId) {
        this.lastStartedAt = System.currentTimeMillis();
        this.lastStatus = "started";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncSucceeded(String runId, String syncTimestamp) {
        // Uses the parsed sync timestamp, so lastSuccessAt matches lastSync rather than the finish
        // time; if it cannot be parsed, the current time is used.
        this.lastSuccessAt = toEpochMillis(syncTimestamp);
        this.lastStatus = "success";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncFailed(String runId) {
        this.lastFailedAt = System.currentTimeMillis();
        this.lastStatus = "failed";
        this.lastRunId = normalizeOptionalString(runId);
    }

    /**
     * Skipped and aborted change only status and run id; all three timestamps keep their values.
     */
    public void markSyncSkipped(String runId) {
        this.lastStatus = "skipped";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public void markSyncAborted(String runId) {
        this.lastStatus = "aborted";
        this.lastRunId = normalizeOptionalString(runId);
    }

    public double getOffset() {
        return this.offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public String getColor() {
        return this.color;
    }

    /**
     * Any theme other than LIGHT gives the dark color. theme must not be null, since equals is
     * called on it.
     */
    public String getColor(Theme theme) {
        if(theme.equals(Theme.LIGHT)) {
            return color;
        } else {
            return colorDark;
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorDark() {
        return colorDark;
    }

    public void setColorDark(String color) {
        this.colorDark = color;
    }


    public int getDaysToKeep() {
        return this.daysToKeep;
    }

    public void setDaysToKeep(int x) {
        this.daysToKeep = x;
    }

    public int getSourceid() {
        return this.sourceid;
    }

    private Long toEpochMillis(String timestamp) {
        // Falls back to the current time instead of returning null, so a success always gets a
        // time.
        return MetadataTimeUtil.parseTimestamp(timestamp)
                .map(Instant::toEpochMilli)
                .orElseGet(System::currentTimeMillis);
    }

    /**
     * For example, "  r7 " becomes "r7", and an all-space value becomes null.
     */
    private String normalizeOptionalString(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public EpgChannel getEpgChannel(String id) {
        // Null and empty ids return null without a lookup. The key is the original id, not the
        // output id.
        return id != null && !id.isEmpty() ? this.epgChannels.get(id) : null;
    }

    public String getPreferredLang() {
        // The "" is stored back, so later reads skip this branch.
        if (this.preferredLang == null) {
            this.preferredLang = "";
        }

        return this.preferredLang;
    }

    public void setPreferredLang(String preferredLang) {
        this.preferredLang = preferredLang;
    }

    public ArrayList<String> getLangs() {
        return this.langs;
    }

    public void setLangs(ArrayList<String> langs) {
        this.langs = langs;
    }

    /**
     * Two sources with the same id but different names or URLs count as equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof EpgSource) {
            EpgSource comp = (EpgSource) obj;
            return this.getSourceid() == comp.getSourceid();
        } else {
            return false;
        }
    }

    public boolean isUseLogoTemplate() {
        return useLogoTemplate;
    }

    public void setUseLogoTemplate(boolean useLogoTemplate) {
        this.useLogoTemplate = useLogoTemplate;
    }

    public HashMap<String, String> getLogoTemplate() {
        return logoTemplate;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    /**
     * templateLocation must be set before this call, because new File(null) throws
     * NullPointerException. Old entries are cleared first, so a missing file leaves an empty
     * template.
     */
    public void loadEpgLogoTemplate() {

        if (logoTemplate == null) {
            logoTemplate = new HashMap<>();
        }
        logoTemplate.clear();

        File file = new File(templateLocation);
        if (file.exists()) {
            // Any path containing ".m3u", including ".m3u8", goes to the M3U reader; every other
            // existing file is read as CSV.
            if (templateLocation.contains(".m3u")) {
                readFromM3u(file);
            } else {
                readFromCSV(file);
            }
        }
    }

    /**
     * Each #EXTINF line, except those also containing #EXTM3U, is cut at the end of its attribute
     * section. That end is found as the last `",`, else the last `" ,`, else the last `0,`. For
     * `#EXTINF:-1 tvg-id="ab" tvg-logo="l.png",Name` the cut keeps everything through the closing
     * quote, giving ab mapped to l.png.
     */
    private void readFromM3u(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;

            while ((line = br.readLine()) != null) {
                if (!line.contains("#EXTM3U") && line.contains("#EXTINF:")) {

                    int index = line.lastIndexOf("\",");
                    int addon = 1;
                    // When none of the three markers is found, index stays -1 with addon 1, so the
                    // substring is empty and nothing matches.
                    if (index == -1) {
                        index = line.lastIndexOf("\" ,");
                        addon = 2;
                        if (index == -1) {
                            index = line.lastIndexOf("0,");
                            addon = 1;
                        }
                    }
                    // Find tvg-logo=" of this line
                    String logo = null;
                    String components = line.substring(0, index + addon);
                    Matcher matcher = tvglogoPattern.matcher(components);
                    if (matcher.find()) {
                        // The value sits between the first and last quote of the match; the lazy
                        // pattern makes those the quotes around this attribute only.
                        logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                    }

                    String tvgid = null;
                    matcher = tvgidPattern.matcher(components);
                    if (matcher.find()) {
                        tvgid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                    }

                    // An entry needs both an id and a non-empty logo. A later line with the same
                    // id overwrites the earlier one.
                    if (tvgid != null && logo != null && !logo.isEmpty()) {
                        logoTemplate.put(tvgid, logo);
                    }
                }
            }

        } catch (IOException e) {
            // The IOException is rethrown unchecked out of loadEpgLogoTemplate, and entries read
            // before the error stay in the map.
            throw new RuntimeException(e);
        }
    }


    /**
     * Lines are split on every comma with no quote handling, so only lines with exactly four
     * fields count; field three is the key and field four is the logo. For example,
     * `a,b,id1,l.png` maps id1 to l.png. split drops trailing empty fields, so `a,b,id1,` has
     * three parts and is skipped.
     */
    private void readFromCSV(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;

            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length == 4) {
                    if (parts[3] != null && !parts[3].isEmpty()) {
                        logoTemplate.put(parts[2], parts[3]);
                    }
                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses natural name order. Numbers sort first when no config is loaded yet.
     */
    public static Comparator<EpgSource> epgSourceComparator = (epg1, epg2) -> {
        boolean numbersFirst = IPTVBoss.getConfig() == null || IPTVBoss.getConfig().isNumbersFirstWhenSorting();
        return NameSortUtil.compareNatural(epg1.getDisplayName(), epg2.getDisplayName(), numbersFirst);
    };

    public void doAutoEpgSearch(Channel chan) {
        // The session's supplier always returns true and progress updates are ignored, for one-off
        // matching outside a batch run.
        doAutoEpgSearch(chan, IPTVBoss.getMatcherService().newEpgMatchSession(() -> true, progress -> {}));
    }

    /**
     * Candidates come from the session with a 0.80 threshold. The highest rating strictly above
     * 0.80 wins, and ties keep the first one seen. A match sets the channel's EPG source and its
     * tvg-id to the EPG channel's output id. The method returns true for any match, even when no
     * logo is set, and false otherwise.
     */
    public boolean doAutoEpgSearch(Channel chan, EpgChannelMatcher.MatchSession matchSession) {
        String channel = Utils.getChannelNameWithoutCommonPrefixes(chan.getChannelname());
        ArrayList<EpgManager.RatedChannel> Channels = matchSession.getRatedChannels(channel, chan.getOrgTvgid(), chan.getOrginalChannelName(), 0.80);
        EpgManager.RatedChannel epgChan = null;
        double highestRating = 0;
        for (EpgManager.RatedChannel epg : Channels) {
            // A rating of exactly 0.80 is rejected.
            if (epg.getRating() > 0.80) {
                if (epg.getRating() > highestRating) {
                    epgChan = epg;
                    highestRating = epg.getRating();
                }
            }
        }

        if (epgChan != null) {
            chan.setEpgSourceId(epgChan.getSource().getSourceid());
            chan.setTvgid(epgChan.getChannel().getOutputId());

            if (!IPTVBoss.getConfig().isUseEpgLogoAuto()) return true;
            if (epgChan.getChannel().getLogo() == null || epgChan.getChannel().getLogo().isEmpty())
                return true;

            // The template fields used here belong to this object. With useLogoTemplate on,
            // loadEpgLogoTemplate must have run, or logoTemplate is null. A template entry
            // replaces the EPG logo only when it is present and non-empty.
            if (useLogoTemplate) {
                String tvgLogo = epgChan.getChannel().getLogo();
                String tvgLogoFromTemplate = logoTemplate.get(epgChan.getChannel().getOriginalId());
                if (tvgLogoFromTemplate != null) {
                    if (!tvgLogoFromTemplate.isEmpty()) {
                        tvgLogo = tvgLogoFromTemplate;
                    }
                }
                chan.setTvglogo(tvgLogo);
            } else {
                chan.setTvglogo(epgChan.getChannel().getLogo());
            }
            return true;
        }

        return false;

    }

    /**
     * Two display names map to fixed database names. All others drop spaces and are upper-cased,
     * so "My Guide" becomes "MYGUIDE". Names that differ only by spaces or case therefore share
     * one database.
     */
    public String getDBName() {
        if (this.displayName.equalsIgnoreCase("Twenty Four Seven Movies and TV")) {
            return "247";
        } else if (this.displayName.equalsIgnoreCase("beIN MENA")) {
            return "BEIN";
        } else {
            return this.displayName.replaceAll(" ", "").toUpperCase();
        }
    }

    /**
     * The playlist tvg-id is an output id. It is mapped back to the feed's original id, which the
     * EPG database is keyed by, and the result is empty when no EPG channel has that output id.
     */
    public ArrayList<Programme> getProgrammes(LayoutChannel channel, long start, int limit) {
        Channel sourceChannel = IPTVBoss.getSourceManager().getChannel(channel);
        String tvgid = sourceChannel.getTvgid();

        EpgChannel epgChannel = getEgpChannelFromOutputId(tvgid);
        if (epgChannel == null) {
            return new ArrayList<>();
        }

        tvgid = epgChannel.getOriginalId();

        // Custom EPG ids are rebuilt from the channel name and the digits of the tvg-id
        if (sourceChannel.getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            // For example, channel "News 24 HD" with tvg-id "ch12" gives "News24HD.d12".
            String suffix = sourceChannel.getTvgid().replaceAll("[^0-9]", "");
            tvgid = sourceChannel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
        }

        return getProgrammes(tvgid, start, limit);
    }

    /**
     * A custom source whose database has not been built runs the parser inside a ProgressWait
     * task. Programmes are added there only if the parser reports success. All other cases read
     * the database directly.
     */
    public ArrayList<Programme> getProgrammes(String tvgid, long start, int limit) {
        ArrayList<Programme> programs = new ArrayList<>();

        if (this instanceof EpgSourceCustom epgSourceCustom) {

            if (!epgSourceCustom.isCreatedCustomDatabase()) {
                new ProgressWait(null, () -> {
                    if (IPTVBoss.getEpgParser().getEpgProgrammes(this)) {
                        programs.addAll(getProgrammesFromDatabase(tvgid, start, limit));
                    }
                }, (new TextFormatter()).setVariable("epg", this.getDisplayName()).format("epg.getPrograms"), (new TextFormatter()).setVariable("epg", this.getDisplayName()).format("epg.getProgramsError"));

            } else {
                programs.addAll(getProgrammesFromDatabase(tvgid, start, limit));
            }
        } else {
            programs.addAll(getProgrammesFromDatabase(tvgid, start, limit));
        }

        return programs;
    }

    /**
     * limit counts only programmes starting after now, and -1 means no limit. For example, with
     * limit 2, now at 1000 and start 800, programmes at 900, 1100, 1200 and 1300 give 900, 1100
     * and 1200: 900 adds no count, and 1300 is refused once count reaches 2. Both values are epoch
     * seconds.
     */
    private ArrayList<Programme> getProgrammesFromDatabase(String tvgid, long start, int limit) {
        int count = 0;
        long currentTime = Instant.now().getEpochSecond();

        ArrayList<Programme> programs = new ArrayList<>();
        boolean viewerCacheEnabled = IPTVBoss.isViewerEpgDatabaseCacheEnabled();
        EPGDatabase database = viewerCacheEnabled ? IPTVBoss.acquireViewerEpgDatabase(getDBName()) : IPTVBoss.openEPGDatabase(getDBName());
        // A null database returns the empty list before the try, so the finally block never runs
        // for it.
        if (database == null) return programs;
        try {
            ArrayList<XMLElement> elements = database.getPrograms(tvgid, start);
            if (elements != null) {
                for (XMLElement element : elements) {
                    Programme programme = getProgramFromXMLElement(element);
                    // Rows are filtered by start again here, in addition to the start passed to
                    // getPrograms.
                    if (programme.getStart_timestamp() >= start) {
                        if (count < limit || limit == -1) {
                            programs.add(programme);
                            if (programme.getStart_timestamp() > currentTime) {
                                count++;
                            }
                        }
                    }
                }
            }
        } finally {
            // A cached database is released by name rather than closed, and one opened directly is
            // closed; either way this happens even if reading throws.
            if (viewerCacheEnabled) {
                IPTVBoss.releaseViewerEpgDatabase(getDBName());
            } else {
                database.close();
            }
        }
        return programs;
    }

    /**
     * With several titles, the last one whose lang matches the preferred language wins, because
     * the loop does not stop; with no match the first is used. A single title is taken whatever
     * its lang. Descriptions follow the same rule.
     */
    private Programme getProgramFromXMLElement(XMLElement element) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        IPTVBoss.getEpgWriter().updateElementOutput(element, this);
        String channelId = element.getA().get("channel");
        String title = "";
        String lang = "";
        String description = "";
        String icon = "";

        if (element.getS().containsKey("title")) {
            if (element.getS().get("title").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement titleElement : element.getS().get("title")) {
                    if (this.getPreferredLang().equalsIgnoreCase(titleElement.getA().get("lang"))) {
                        title = titleElement.getT();
                        lang = titleElement.getA().get("lang");
                        hasPreferredLang = true;
                    }
                }
                if (!hasPreferredLang) {
                    title = element.getS().get("title").getFirst().getT();
                    lang = element.getS().get("title").getFirst().getA().get("lang");

                }
            } else {
                title = element.getS().get("title").getFirst().getT();
                lang = element.getS().get("title").getFirst().getA().get("lang");
            }
        }

        if (element.getS().containsKey("desc")) {
            if (element.getS().get("desc").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement descriptionElement : element.getS().get("desc")) {
                    if (this.getPreferredLang().equalsIgnoreCase(descriptionElement.getA().get("lang"))) {
                        description = descriptionElement.getT();
                        hasPreferredLang = true;
                    }
                }
                if (!hasPreferredLang) {
                    description = element.getS().get("desc").getFirst().getT();
                }
            } else {
                description = element.getS().get("desc").getFirst().getT();
            }
        }

        String start = Utils.getUTCTime(element.getA().get("start"));
        String end = Utils.getUTCTime(element.getA().get("stop"));

        LocalDateTime startTime;
        LocalDateTime endTime;
        try {
            // Start and stop strings come from Utils.getUTCTime and must match uuuuMMddHHmmss. A
            // parse failure gives a time one year ago instead of an exception.
            startTime = LocalDateTime.parse(start, f);
        } catch (DateTimeParseException e) {
            startTime = LocalDateTime.now().minusDays(365L);
        }

        try {
            endTime = LocalDateTime.parse(end, f);
        } catch (DateTimeParseException e) {
            endTime = LocalDateTime.now().minusDays(365L);
        }

        // If the chosen description is empty text, such as an empty preferred-language entry, the
        // first desc element is used instead.
        if (element.getS().containsKey("desc") && "".equals(description)) {
            description = element.getS().get("desc").getFirst().getT();
        }

        icon = EpgIconResolver.getProgrammeIcon(element);

        Programme programme = new Programme();
        // Title and description are stored Base64-encoded, while lang, icon and channel id stay as
        // read.
        programme.setTitle(Utils.encodeBase64(title));
        programme.setLang(lang);
        programme.setStart(this.getFormattedTime(startTime));
        programme.setEnd(this.getFormattedTime(endTime));
        programme.setDescription(Utils.encodeBase64(description));
        programme.setIcon(icon);
        programme.setChannel_id(channelId);
        // Epoch seconds treat the parsed time as UTC, matching the UTC strings above.
        programme.setStart_timestamp(this.getTimestamp(startTime));
        programme.setStop_timestamp(this.getTimestamp(endTime));
        // Stop receives the same formatted value as end.
        programme.setStop(this.getFormattedTime(endTime));
        return programme;
    }

    private Long getTimestamp(LocalDateTime time) {
        // The LocalDateTime is read as UTC wall time, with no zone conversion.
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    private String getFormattedTime(LocalDateTime startTime) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        return startTime.format(f);
    }

}

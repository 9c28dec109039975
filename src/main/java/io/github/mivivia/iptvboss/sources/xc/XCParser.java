/*
 * Syncs one source from a provider's player_api.php endpoint. It downloads account details, then
 * the live, VOD and series lists, into JSON files in the temp directory. Each list is read with
 * Jackson and each entry is added to the source as a new channel or used to update the matching
 * channel. New live channels can get an auto-EPG match. Series episodes are fetched per series
 * with get_series_info, only when the provider's modified stamp is newer than the one stored on
 * the channel. The throwError field is shared by all of these steps and decides what
 * parseFile(XCSource, …) returns. parseCategories is a separate entry point that builds a category
 * list from the same endpoint.
 */
package io.github.mivivia.iptvboss.sources.xc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.services.EpgChannelMatcher;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.SourceSyncDiagnostics;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance carries throwError through a whole sync, so two syncs running on the same instance
 * would share that flag.
 */
public class XCParser {

    /**
     * Reset at the start of each sync. It is set by a non-http URL, an IOException from the
     * details step, all three counts being 0, any count being -1, or a list entry with no
     * category_id. When true it triggers throwLoadingError and makes the sync return false.
     */
    private boolean throwError = false;
    /**
     * Steps run in a fixed order: details, live, VOD, series list, then series episodes. A false
     * checkNoGuiState after the live or VOD step returns false at once, without a loading error.
     * The AED log batch closes on every exit path, early returns included.
     */
    boolean parseFile(XCSource source, String syncTime, boolean firstSync, boolean conversion) {
        try (AEDChannelUpdater.AedLogBatch ignored =
                AEDChannelUpdater.beginLogBatch("XC sync sourceId=" + source.getSourceId())) {
            throwError = false;
            // Stays null when the failure is an IOException; throwLoadingError then shows an empty
            // detail.
            String e = null;
            // Each step appends its action name to this prefix, so for example get_live_streams
            // ends up after "&action=".
            String playerAPI = source.getUrl() + "player_api.php?username=" + source.getUsername() + "&password="
                    + source.getPassword() + "&action=";

            // Only a URL containing "http" is requested; any other value fails the sync with
            // "Invalid API Link" and no download is tried.
            if (source.getUrl().contains("http")) {
                try {
                    IPTVBoss.getMainLogger().write("     Processing source details for " + source.getName(), LogLevel.INFO);
                    // A failed details download is skipped quietly. An unreadable details file
                    // throws IOException, which the catch below handles.
                    processSourceDetails(source);


                    IPTVBoss.getMainLogger().write("     Processing Live categories for " + source.getName(), LogLevel.INFO);
                    // For each step, -1 means the list could not be downloaded or read, and 0
                    // means either nothing was counted or that content type is ignored for this
                    // source.
                    int liveCount = processLiveStreams(source, syncTime, firstSync, conversion, playerAPI);
                    if (!IPTVBoss.checkNoGuiState())
                        return false;
                    IPTVBoss.getMainLogger().write("     Processing VOD categories for " + source.getName(), LogLevel.INFO);
                    int vodCount = processVODStreams(source, syncTime, firstSync, conversion, playerAPI);
                    if (!IPTVBoss.checkNoGuiState())
                        return false;
                    IPTVBoss.getMainLogger().write("     Processing Series categories for " + source.getName(), LogLevel.INFO);
                    int seriesCount = processSeries(source, syncTime, firstSync, conversion, playerAPI);
                    // parseFile returns either -1 or a count of 0 or more, so the episode pass
                    // runs only after a positive series count. It downloads the series list again
                    // because processSeries has already deleted its copy.
                    if (seriesCount != -1 && seriesCount != 0)
                        processSeriesCategories(source, syncTime, firstSync, playerAPI);
                    // Example: live returns 0, and VOD and series are ignored so each returns 0;
                    // the sync then fails with "No Channels Found".
                    if (liveCount == 0 && vodCount == 0 && seriesCount == 0) {
                        throwError = true;
                        e = "No Channels Found";
                    }
                    // The two conditions cannot both hold, because a -1 means not all counts are
                    // 0. One step at -1 fails the whole sync even if the other steps found
                    // channels.
                    if (liveCount == -1 || vodCount == -1 || seriesCount == -1) {
                        throwError = true;
                        e = "Error processing channels";
                    }


                } catch (IOException ex) {
                    // Sets the flag without setting e, so the loading error below shows an empty
                    // detail.
                    IPTVBoss.getErrorHandler().handleError("Error", "Error processing source details", ex);
                    throwError = true;
                }
            } else {
                throwError = true;
                e = "Invalid API Link";
            }

            if (throwError)
                throwLoadingError(source, e);

            return !throwError;
        }
    }

    /**
     * Has three outcomes. If series are ignored, nothing happens. If both M3U-for-series and
     * output-to-M3U are set, M3UParser handles the series. If only output-to-M3U is set, episodes
     * are fetched through the API. With neither set, no episode data is requested.
     */
    private void processSeriesCategories(XCSource source, String syncTime, boolean firstSync, String playerAPI) {
        if (!source.isIgnoreSeries()) {
            if (source.useM3uForSeries() && source.isOutputSeriesToM3u()) {
                IPTVBoss.getMainLogger().write(source.getName() + " - Using M3U for series", LogLevel.INFO);
                new M3UParser().parseFile(source, syncTime, true, firstSync);
            } else if (source.isOutputSeriesToM3u()) {
                IPTVBoss.getMainLogger().write(source.getName() + " - Using API for series", LogLevel.INFO);
                if (RequestManager.download(playerAPI + "get_series", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json", true, false)) {
                    SourceSyncCancellation.check();
                    File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");
                    processSeriesStreams(source, file, playerAPI);
                }
            }
        }
    }

    /**
     * Walks the downloaded series list and only requests details for a series that is in an
     * included category, already has a channel, and has a provider stamp newer than the stored
     * one. Requests are spaced by rateLimit milliseconds. The finally block logs a summary on
     * normal end, on early return and on a runtime exception.
     */
    private void processSeriesStreams(XCSource source, File file, String playerAPI) {
        long parseStartedAt = System.nanoTime();
        int seriesEntries = 0;
        int eligibleSeries = 0;
        int infoRequests = 0;
        int completedInfoRequests = 0;
        int batchSize = Math.max(1, source.getBatchSize());
        // Gives the pause between info requests. Example: batchSize 4 gives 1000/4 = 250 ms. A
        // batchSize of 0 or below is treated as 1, giving 1000 ms. Values above 1000 would give 0,
        // so the outer max keeps the pause at 1 ms or more.
        long rateLimit = Math.max(1L, 1000L / batchSize);

        // Returns before the try block, so a missing list file produces no summary log.
        if (!file.exists())
            return;

        try {
            ObjectMapper m = new ObjectMapper();
            JsonNode rootNode = m.readTree(file);
            seriesEntries = rootNode.size();
            Iterator<JsonNode> it = rootNode.elements();

            while (it.hasNext()) {
                SourceSyncCancellation.check();
                JsonNode series = it.next();
                // Gives "" when series_id is absent; the channel lookup below then uses an empty
                // key.
                String seriesId = getVariableFromJson(series, "series_id");
                Category cat = getCategoryForSeries(source, series);
                if (cat != null) {
                    if (cat.isIncluded()) {
                        // Only channels created earlier by the processSeries pass are found here.
                        // A series the source does not yet hold is skipped without a request.
                        Channel channel = source.getChannel(seriesId, cat.getId(), cat.getType());
                        if (channel != null) {
                            eligibleSeries++;
                            updateSeriesProgress(channel.getChannelname());

                            // Holds epoch seconds written by parseSeries after the last successful
                            // fetch. A null or non-numeric value counts as 0.
                            long lastModifiedInBoss = 0L;
                            long lastModifiedInAPI = 0L;
                            if (channel.getLastAEDUpdateChannelName() != null) {
                                try {
                                    lastModifiedInBoss = Long.parseLong(channel.getLastAEDUpdateChannelName());
                                } catch (NumberFormatException ignored) {
                                }
                            }

                            // For series, the added field holds the provider's last_modified,
                            // stored by parseFileWithDiagnostics. Example: a provider value of
                            // 1700000100 against a stored 1700000000 triggers a fetch. A
                            // non-numeric provider value reads as 0, which is never greater than
                            // the stored value, so no fetch is made.
                            if (channel.getAdded() != null) {
                                try {
                                    lastModifiedInAPI = Long.parseLong(channel.getAdded());
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            if (lastModifiedInAPI > lastModifiedInBoss) {
                                infoRequests++;
                                // infoRequests counts every attempt. completedInfoRequests counts
                                // only the attempts where both the download and the parse
                                // finished.
                                if (processSeriesInfo(source, playerAPI, seriesId, channel))
                                    completedInfoRequests++;
                                // Stops the whole episode pass. The finally block below still logs
                                // the partial counts.
                                if (!IPTVBoss.checkNoGuiState()) {
                                    return;
                                }
                                try {
                                    // The pause happens only after a request, so skipped series
                                    // cost no time. An interrupt is rethrown unchecked and leaves
                                    // the method once the summary has been logged.
                                    SourceSyncCancellation.sleep(rateLimit);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Logged at INFO and swallowed, so an unreadable series list does not fail the sync.
            IPTVBoss.getMainLogger().write("Error processing series streams: " + ex.getMessage(), LogLevel.INFO);
        } finally {
            IPTVBoss.getMainLogger().write("     Series episode processing finished for " + source.getName()
                    + ": entries=" + seriesEntries
                    + ", eligible=" + eligibleSeries
                    + ", infoRequests=" + infoRequests
                    + ", completedInfoRequests=" + completedInfoRequests
                    + ", elapsed=" + elapsedMillis(parseStartedAt) + "ms"
                    + ", heap=" + heapUsage(), LogLevel.INFO);
        }
    }

    /**
     * seriesId is provider text placed in a file name. A value with path parts such as ../ could
     * resolve outside the temp directory, so such paths are refused and logged instead of
     * downloaded. The file is deleted only after it has been parsed. An IOException from path
     * resolution or parsing is reported and returns false.
     */
    private boolean processSeriesInfo(XCSource source, String playerAPI, String seriesId, Channel channel) {
        long requestStartedAt = System.nanoTime();
        boolean downloaded = false;
        boolean completed = false;
        IPTVBoss.getMainLogger().write("Processing series info for " + channel.getChannelname(), LogLevel.INFO);
        try {
            String seriesPath = IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_" + seriesId + "_series.json";
            File seriesFile = new File(seriesPath);
            if (isInsideTempDirectory(seriesFile)) {
                downloaded = RequestManager.download(playerAPI + "get_series_info&series_id=" + seriesId, seriesPath, true, false);
            } else {
                IPTVBoss.getMainLogger().write("Invalid series id for " + channel.getChannelname() + ": " + seriesId, LogLevel.INFO);
            }
            if (downloaded) {
                SourceSyncCancellation.check();
                parseSeries(source, channel, seriesFile);
                Utils.deleteFile(seriesFile);
                completed = true;
            }
        } catch (IOException ex) {
            IPTVBoss.getErrorHandler().handleError("Error", "Error processing series info", ex);
        }
        IPTVBoss.getMainLogger().write("Series info processing finished for " + channel.getChannelname()
                + ": downloaded=" + downloaded
                + ", completed=" + completed
                + ", elapsed=" + elapsedMillis(requestStartedAt) + "ms",
                LogLevel.INFO);
        return completed;
    }

    /**
     * Canonical paths resolve .. segments before the prefix test. The base is compared with a
     * trailing separator, so with base /tmp/boss a target /tmp/boss2/x fails while /tmp/boss/x
     * passes. The base directory itself also fails, since its canonical path lacks the trailing
     * separator.
     */
    private static boolean isInsideTempDirectory(File file) throws IOException {
        String base = new File(IPTVBoss.getTempDirectory()).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * toString returns the JSON text of the node, and strip removes leading and trailing quote
     * characters. A string "abc" gives abc, and a number 42 gives 42. A JSON null gives the text
     * null, and a missing field gives "". Characters that JSON escapes, such as an inner quote,
     * keep their backslash.
     */
    private String getVariableFromJson(JsonNode node, String variable) {
        String value = "";
        if (node.get(variable) != null)
            value = StringUtils.strip(node.get(variable).toString(), "\"");
        return value;
    }

    /**
     * Looks the category up on the source manager's copy of the source, found by id, rather than
     * on the passed object. A missing category_id is reported through the error handler for each
     * such series, and null is returned.
     */
    private Category getCategoryForSeries(XCSource source, JsonNode series) {
        Category cat = null;
        if (series.get("category_id") != null)
            cat = IPTVBoss.getSourceManager().getSource(source.getSourceId()).getCategory(getVariableFromJson(series, "category_id"), source.getSourceId(), Category.Type.SERIES.toString());
        else
            IPTVBoss.getErrorHandler().handleError("Error", "Error processing series streams", new Exception("No category id found"));
        return cat;
    }

    /**
     * Returns 0 when series are ignored, -1 when the download fails, and otherwise the parse
     * count. The list file is deleted right after parsing.
     */
    private int processSeries(XCSource source, String syncTime, boolean firstSync, boolean conversion, String playerAPI) {
        if (!source.isIgnoreSeries()) {
            if (RequestManager.download(playerAPI + "get_series", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json", true, false)) {
                SourceSyncCancellation.check();
                File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");
                int seriesCount = parseFile(source, syncTime, file, Category.Type.SERIES, firstSync, conversion, null);
                Utils.deleteFile(file);
                return seriesCount;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same contract as processSeries, but for VOD and the get_vod_streams action.
     */
    private int processVODStreams(XCSource source, String syncTime, boolean firstSync, boolean conversion, String playerAPI) {
        if (!source.isIgnoreVod()) {
            if (RequestManager.download(playerAPI + "get_vod_streams", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_vod.json", true, false)) {
                SourceSyncCancellation.check();
                File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_vod.json");
                int vodCount = parseFile(source, syncTime, file, Category.Type.VOD, firstSync, conversion, null);
                Utils.deleteFile(file);
                return vodCount;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Unlike VOD and series, live streams cannot be ignored, so this download always runs. The
     * match session is built once before parsing. It uses checkNoGuiState as its continue check
     * and logAutoEpgProgress for progress, so every new live channel in this parse shares the
     * session's candidates.
     */
    private int processLiveStreams(XCSource source, String syncTime, boolean firstSync, boolean conversion, String playerAPI) {
        if (RequestManager.download(playerAPI + "get_live_streams", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_live.json", true, false)) {
            SourceSyncCancellation.check();
            File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_live.json");
            long sessionStartedAt = System.nanoTime();
            IPTVBoss.getMainLogger().write("     Preparing auto-EPG matcher for " + source.getName(), LogLevel.INFO);
            EpgChannelMatcher.MatchSession matchSession = IPTVBoss.getMatcherService().newEpgMatchSession(
                    IPTVBoss::checkNoGuiState,
                    progress -> logAutoEpgProgress(source, progress));
            IPTVBoss.getMainLogger().write("     Auto-EPG matcher ready for " + source.getName()
                            + ": candidates=" + matchSession.candidateCount()
                            + ", elapsed=" + elapsedMillis(sessionStartedAt) + "ms",
                    LogLevel.INFO);
            int liveCount = parseFile(source, syncTime, file, Category.Type.LIVE, firstSync, conversion, matchSession);
            Utils.deleteFile(file);
            return liveCount;
        } else {
            return -1;
        }
    }

    /**
     * The request has no action parameter, so the response is the account summary. If the download
     * fails, the details are left unchanged and no error is raised.
     */
    private void processSourceDetails(XCSource source) throws IOException {
        if (RequestManager.download(source.getUrl() + "player_api.php?username=" + source.getUsername() + "&password=" + source.getPassword(), IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json", true, false)) {
            SourceSyncCancellation.check();
            File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
            getSourceDetails(source, file);
            Utils.deleteFile(file);
        }
    }

    /**
     * Scans each top-level value of the response. Any value carrying exp_date, max_connections or
     * timezone sets that field on the source, and if several values carry the same field, the last
     * one wins. A missing file returns without change. A JSON null value is stored as the text
     * null.
     */
    public void getSourceDetails(XCSource xcSource, File file) throws IOException {
        ObjectMapper m = new ObjectMapper();

        if (!file.exists())
            return;

        JsonNode rootNode = m.readTree(file);
        Iterator<JsonNode> it = rootNode.elements();
        while (it.hasNext()) {
            SourceSyncCancellation.check();
            JsonNode pList = it.next();
            if (pList.get("exp_date") != null) {
                xcSource.setExpiry(StringUtils.strip(pList.get("exp_date").toString(), "\""));
            }

            if (pList.get("max_connections") != null) {
                xcSource.setMaxConnections(StringUtils.strip(pList.get("max_connections").toString(), "\""));
            }

            if (pList.get("timezone") != null) {
                xcSource.setTimezone(StringUtils.strip(pList.get("timezone").toString(), "\""));
            }
        }
    }

    /**
     * Builds the title and message from TextFormatter keys, filling in the source name. A null e
     * becomes an empty detail.
     */
    private void throwLoadingError(Source list, String e) {
        IPTVBoss.getErrorHandler().handleError(
                new TextFormatter().setVariable("type", "M3U").format("errors.sourceLoadingError"),
                new TextFormatter().setVariable("source", list.getName()).format("errors.sourceLoadingErrorMessage"),
                Objects.requireNonNullElse(e, ""));
    }

    /**
     * Returns -1 for a missing file before diagnostics are started. Otherwise the diagnostics are
     * closed when parsing ends, however it ends.
     */
    private int parseFile(Source source, String syncTime, File file, Category.Type type, boolean firstSync, boolean conversion, EpgChannelMatcher.MatchSession matchSession) {
        if (!file.exists())
            return -1;
        try (SourceSyncDiagnostics diagnostics =
                SourceSyncDiagnostics.start(source.getSourceId(), type)) {
            return parseFileWithDiagnostics(source, syncTime, file, type, firstSync,
                    conversion, matchSession, diagnostics);
        }
    }

    /**
     * count is raised once for every entry with a category_id, and once more for each included
     * entry passed to updateChannel. Example: ten entries with ids, four of them in included
     * categories, give 14. Callers only compare it with 0 and -1. Early returns give the count
     * reached so far, and the finally block logs the totals.
     */
    private int parseFileWithDiagnostics(Source source, String syncTime, File file, Category.Type type,
            boolean firstSync, boolean conversion, EpgChannelMatcher.MatchSession matchSession,
            SourceSyncDiagnostics diagnostics) {
        int count = 0;
        JsonNode rootNode;
        ObjectMapper m = new ObjectMapper();

        try {
            // Unreadable JSON returns -1 before any total is recorded in diagnostics.
            rootNode = m.readTree(file);
        } catch (IOException e) {
            return -1;
        }

        Iterator<JsonNode> it = rootNode.elements();
        diagnostics.total(rootNode.size());
        String currentCategory = "";
        int processedCount = 0;
        int includedCount = 0;
        int newCount = 0;
        int updatedCount = 0;
        int autoMatchAttempts = 0;
        int autoMatchSuccesses = 0;
        long parseStartedAt = System.nanoTime();
        String parseType = type.equals(Category.Type.LIVE) ? "Live stream"
                : type.equals(Category.Type.VOD) ? "VOD" : "Series";
        IPTVBoss.getMainLogger().write("     " + parseType + " parse started for " + source.getName()
                + ": entries=" + rootNode.size()
                + ", fileBytes=" + file.length(),
                LogLevel.INFO);
        try {
            while (it.hasNext()) {
                // Phase markers are set before each stage, so SourceSyncDiagnostics always knows
                // which stage the current entry is in.
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CHANNEL_FIELDS);
                diagnostics.entry(processedCount + 1);
                // Tested before the increment, so cancellation is checked before the 1st, 101st,
                // 201st and later entries.
                if (processedCount % 100 == 0)
                    SourceSyncCancellation.check();
                JsonNode chan = it.next();
                processedCount++;

                // Tested after the increment, so for live streams the state check runs at the
                // 100th, 200th and later entries. A false result returns the partial count.
                if (type.equals(Category.Type.LIVE) && processedCount % 100 == 0) {
                    if (!IPTVBoss.checkNoGuiState())
                        return count;
                }

                Category cat = null;
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CATEGORY_LOOKUP);
                // An entry without category_id is skipped, but it also sets throwError, which
                // fails the whole sync even though later entries are still processed.
                if (chan.get("category_id") != null) {
                    count++;
                    // A null category, meaning the id is not known to the source, skips the entry.
                    // Excluded categories are skipped as well.
                    cat = IPTVBoss.getSourceManager().getSource(source.getSourceId()).getCategory(StringUtils.strip(chan.get("category_id").toString(), "\""), source.getSourceId(), type.toString());
                } else {
                    throwError = true;
                }

                if (cat != null) {
                    if (cat.isIncluded()) {
                        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CHANNEL_FIELDS);
                        includedCount++;
                        // The message changes only when the category name differs from the
                        // previous entry's, ignoring case, so a run of entries in one category
                        // updates the UI once. Series entries use updateSeriesProgress instead.
                        if (!type.equals(Category.Type.SERIES)
                                && IPTVBoss.isUsingGUI()
                                && IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null
                                && !currentCategory.equalsIgnoreCase(cat.getName())) {
                            currentCategory = cat.getName();
                            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Processing " + type + " Category: " + currentCategory);
                        }

                        String key = "";
                        String containerType = "";
                        // Fields read without a null check must be present in every included
                        // entry, or the chained toString call fails. These are container_extension
                        // for VOD, name and num for all types, epg_channel_id, tv_archive and
                        // stream_id for live, and series_id, cover, plot, cast, director, genre
                        // and backdrop_path for series.
                        if (type.equals(Category.Type.VOD))
                            containerType = StringUtils.strip(chan.get("container_extension").toString(), "\"");
                        int catchupLength = 0;
                        String name = StringUtils.strip(chan.get("name").toString(), "\"");
                        String tvgid = "";
                        boolean catchupEnabled = false;
                        if (type.equals(Category.Type.LIVE)) {
                            tvgid = StringUtils.strip(chan.get("epg_channel_id").toString(), "\"");
                            // Example: tv_archive "1" with tv_archive_duration "7" enables catchup
                            // with length 7. With "0", catchup is off and the duration is not
                            // read. Non-numeric text throws NumberFormatException.
                            int catchup = Integer.parseInt(StringUtils.strip(chan.get("tv_archive").toString(), "\""));
                            catchupEnabled = (catchup > 0);
                            if (catchupEnabled) {
                                if (chan.get("tv_archive_duration") != null)
                                    catchupLength = Integer.parseInt(StringUtils.strip(chan.get("tv_archive_duration").toString(), "\""));
                            }
                        }

                        String icon = "";
                        String added = "";
                        // asInt turns numeric text such as "12" into 12 and other text into 0. The
                        // value becomes the channel order.
                        int num = chan.get("num").asInt();
                        if (type.equals(Category.Type.VOD) || type.equals(Category.Type.LIVE)) {
                            if (chan.get("stream_icon") != null)
                                icon = StringUtils.strip(chan.get("stream_icon").toString(), "\"");
                            if (chan.get("added") != null)
                                added = StringUtils.strip(chan.get("added").toString(), "\"");
                            // For live and VOD, stream_id is the channel key. Series use series_id
                            // instead, set further down.
                            key = StringUtils.strip(chan.get("stream_id").toString(), "\"");
                        }

                        //VOD & series specific
                        String year = "";
                        String title = "";
                        double rating = 0.0;
                        double rating_5based = 0.0;
                        if (type.equals(Category.Type.VOD) || type.equals(Category.Type.SERIES)) {
                            if (chan.get("year") != null)
                                year = StringUtils.strip(chan.get("year").toString(), "\"");

                            if (chan.get("title") != null)
                                title = StringUtils.strip(chan.get("title").toString(), "\"");

                            // Example: "8.5" parses to 8.5. A JSON null reads as the text null and
                            // drops to 0.0.
                            if (chan.get("rating") != null) {
                                //non-numeric ratings fall back to 0
                                try {
                                    rating = Double.parseDouble(StringUtils.strip((chan.get("rating").toString()), "\""));
                                } catch (NumberFormatException e) {
                                    rating = 0.0;
                                }
                            }

                            if (chan.get("rating_5based") != null) {
                                //non-numeric ratings fall back to 0
                                try {
                                    rating_5based = Double.parseDouble(StringUtils.strip((chan.get("rating_5based").toString()), "\""));
                                } catch (NumberFormatException e) {
                                    rating_5based = 0.0;
                                }
                            }
                        }

                        //series specific
                        String plot = "";
                        String cast = "";
                        String director = "";
                        String genre = "";
                        String releaseDate = "";
                        String backdropPath = "";
                        String youtubeTrailer = "";
                        String runTime = "";

                        if (type.equals(Category.Type.SERIES)) {
                            // The series branch replaces key with series_id and icon with cover,
                            // since series entries carry neither stream_id nor stream_icon.
                            key = StringUtils.strip(chan.get("series_id").toString(), "\"");
                            icon = StringUtils.strip(chan.get("cover").toString(), "\"");
                            plot = StringUtils.strip((chan.get("plot").toString()), "\"");
                            cast = StringUtils.strip((chan.get("cast").toString()), "\"");
                            director = StringUtils.strip((chan.get("director").toString()), "\"");
                            genre = StringUtils.strip((chan.get("genre").toString()), "\"");
                            JsonNode backDropPathNode = chan.get("backdrop_path");

                            // Only the first element of the backdrop_path array is kept. A
                            // non-array value leaves backdropPath as "".
                            if (backDropPathNode.isArray()) {
                                for (JsonNode node : backDropPathNode) {
                                    backdropPath = StringUtils.strip((node.toString()), "\"");
                                    break;
                                }
                            }
                            if (chan.get("youtube_trailer") != null)
                                youtubeTrailer = StringUtils.strip((chan.get("youtube_trailer").toString()), "\"");

                            if (chan.get("episode_run_time") != null)
                                runTime = StringUtils.strip((chan.get("episode_run_time").toString()), "\"");

                            if (chan.get("release_date") != null)
                                releaseDate = StringUtils.strip((chan.get("release_date").toString()), "\"");

                            // For series, added holds last_modified. processSeriesStreams compares
                            // this value with the stamp written by parseSeries to decide whether
                            // to fetch episodes.
                            if (chan.get("last_modified") != null)
                                added = StringUtils.strip(chan.get("last_modified").toString(), "\"");
                        }
                        // This is the second increment for an included entry; see the method
                        // comment.
                        count++;
                        if (type.equals(Category.Type.SERIES))
                            updateSeriesProgress(name);
                        // Any exception from updateChannel leaves the loop. The finally block
                        // still logs what was processed.
                        UpdateResult updateResult = updateChannel(source, type, key, name, syncTime, tvgid, icon, catchupEnabled, cat, firstSync, catchupLength, year, title, rating, rating_5based, containerType, plot, cast, director, genre, backdropPath, youtubeTrailer, runTime, releaseDate, added, num, conversion, matchSession);
                        // Any existing channel counts as updated, whether or not a field actually
                        // changed.
                        if (updateResult.added())
                            newCount++;
                        else
                            updatedCount++;
                        if (updateResult.autoMatchAttempted())
                            autoMatchAttempts++;
                        if (updateResult.autoMatchSucceeded())
                            autoMatchSuccesses++;
                        // The session reports cancelled when its checkNoGuiState callback fails
                        // during matching. The parse stops there with the partial count.
                        if (matchSession != null && matchSession.isCancelled())
                            return count;
                    }
                }
                // Skipped entries, meaning those without a category or in an excluded category,
                // also reach this line. Early returns do not.
                diagnostics.completed();
            }
        } finally {
            // With no match session, as for VOD and series, comparisons are 0 and cancelled is
            // false. The auto-EPG figures are logged only for live.
            long comparisons = matchSession == null ? 0L : matchSession.candidateComparisons();
            boolean cancelled = matchSession != null && matchSession.isCancelled();
            IPTVBoss.getMainLogger().write("     " + parseType + " parse finished for " + source.getName()
                            + ": processed=" + processedCount + "/" + rootNode.size()
                            + ", included=" + includedCount
                            + ", new=" + newCount
                            + ", updated=" + updatedCount
                            + (type.equals(Category.Type.LIVE)
                            ? ", autoEpgAttempts=" + autoMatchAttempts
                            + ", autoEpgMatches=" + autoMatchSuccesses
                            + ", candidateComparisons=" + comparisons
                            + ", cancelled=" + cancelled : "")
                            + ", elapsed=" + elapsedMillis(parseStartedAt) + "ms"
                            + ", heap=" + heapUsage(),
                    LogLevel.INFO);
        }
        return count;
    }

    /**
     * A null or blank name is shown as "Unknown". Without a GUI or a visible progress dialog,
     * nothing happens.
     */
    private void updateSeriesProgress(String seriesName) {
        if (IPTVBoss.isUsingGUI() && IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
            String displayName = seriesName == null || seriesName.isBlank() ? "Unknown" : seriesName;
            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Syncing Series: " + displayName);
        }
    }

    /**
     * Iterates each member of episodes, then each episode inside that member. id, title and
     * container_extension must be present in every episode. An episode is added only if the
     * channel's list does not already contain an equal one. The stamp is written and the channel
     * saved even when episodes is absent, so the series is not fetched again until the provider
     * stamp rises.
     */
    private void parseSeries(Source source, Channel channel, File file) throws IOException {
        if (!file.exists())
            return;
        JsonNode ep;

        ObjectMapper m = new ObjectMapper();

        JsonNode rootNode = m.readTree(file);
        JsonNode episodes = rootNode.get("episodes");

        if (episodes != null) {
            for (JsonNode episode : episodes) {
                SourceSyncCancellation.check();
                for (JsonNode jsonNode : episode) {
                    SourceSyncCancellation.check();
                    ep = jsonNode;
                    String key = StringUtils.strip(ep.get("id").toString(), "\"");
                    String name = StringUtils.strip(ep.get("title").toString(), "\"");

                    //Remove Prefixes if enabled
                    if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                        String prefixFreeName = name;
                        for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                            prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                        }
                        name = prefixFreeName;
                    }
                    String container = StringUtils.strip(ep.get("container_extension").toString(), "\"");
                    Channel.Episode episode1 = new Channel.Episode(name, key, container);
                    if (!channel.getEpisodes().contains(episode1))
                        channel.getEpisodes().add(episode1);
                }
            }
        }
        // Epoch seconds, the same unit as the provider stamp that processSeriesStreams compares
        // against.
        channel.setLastAEDUpdateChannelName("" + (System.currentTimeMillis() / 1000));
        source.updateChannel(channel);
    }

    /**
     * Finds the existing channel, then either builds and inserts a new one or refreshes the
     * provider-owned fields of the existing one. Auto-EPG matching happens only for new channels.
     * The returned UpdateResult feeds the counters in parseFileWithDiagnostics.
     */
    private UpdateResult updateChannel(Source source, Category.Type type, String key, String name, String syncTime, String tvgid, String tvglogo, boolean catchup, Category category, boolean firstSync, int catchupLength, String year, String title, double rating, double rating_5based, String containerType, String plot, String cast, String director, String genre, String backdropPath, String youtubeTrailer, String runTime, String releaseDate, String added, int num, boolean conversion, EpgChannelMatcher.MatchSession matchSession) {
        boolean updateAED = false;
        boolean nameChanged = false;
        EpgAdvancedDummyChannel epgChan = null;
        Channel channel;
        boolean autoMatchAttempted = false;
        boolean autoMatchSucceeded = false;

        String conversionCategory = "";
        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CHANNEL_LOOKUP);
        if (conversion) {
            // Conversion matches by key alone and removes the found channel at once. It is
            // re-added at the end with its new category. Its old category id is kept so layout
            // entries can be moved. If no channel is found, a new one is built as for a normal
            // add.
            channel = source.getChannelForConversion(key);
            if (channel != null) {
                source.removeChannel(channel);
                conversionCategory = channel.getCategoryId();
            }
        } else {
            channel = source.getChannel(key, category.getId(), category.getType());
        }

        //Clear Logo if it's longer than 5119 characters
        if (tvglogo.length() > 5119) {
            tvglogo = "";
        }

        String added_old;
        String tvgid_old;

        SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CHANNEL_FIELDS);
        // A new channel starts with its current and original tvgid, logo, category and name equal.
        // Only the display name may differ, after prefix removal.
        if (channel == null) {
            channel = new Channel();
            channel.setChannelKey(key);
            channel.setChannelOrder(num);
            channel.setSourceId(source.getSourceId());
            channel.setDuration("-1");
            channel.setTvgid(tvgid);
            channel.setOrgTvgid(tvgid);
            channel.setCatchupEnabled(catchup);
            channel.setTvglogo(tvglogo);
            channel.setOrgLogo(tvglogo);
            channel.setCategoryId(category.getId());
            channel.setOriginalCategoryId(category.getId());
            channel.setType(type);
            channel.setCatchupDays(catchupLength);

            //Remove Prefixes if enabled
            if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                String prefixFreeName = name;
                for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                    prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                }
                channel.setChannelName(prefixFreeName);
            } else {
                channel.setChannelName(name);
            }
            // The original name keeps the provider text with prefixes, which later syncs compare
            // against to detect renames.
            channel.setOrginalChannelName(name);
            channel.setChannelUrl("");
            channel.setLastSync(syncTime);
            channel.setIgnoreNameChanges(false);
            // Auto-EPG runs only after the first sync, for live channels in a category whose
            // default EPG source is set and found. A tvgid already present in that source is
            // assigned directly. Otherwise a match is attempted, through the shared session when
            // one was supplied and through doOneShotAutoEpgSearch when not.
            if (!firstSync) {
                if (category.getDefaultEpgSource() != EpgSourceIds.NO_EPG) {
                    if (channel.getType().equals(Category.Type.LIVE)) {
                        EpgSource source1 = IPTVBoss.getEpgManger().getSourceById(category.getDefaultEpgSource());
                        if (source1 != null) {
                            if (!channel.getTvgid().isEmpty() && source1.getEpgChannel(channel.getTvgid()) != null) {
                                channel.setEpgSourceId(source1.getSourceid());
                            } else {
                                autoMatchAttempted = true;
                                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.AUTO_EPG);
                                autoMatchSucceeded = matchSession == null
                                        ? doOneShotAutoEpgSearch(source1, channel)
                                        : source1.doAutoEpgSearch(channel, matchSession);
                                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.CHANNEL_FIELDS);
                            }
                        }
                    }
                }
            }

            channel.setYear(year);
            channel.setRating(rating);
            channel.setTitle(title);
            channel.setRating_5based(rating_5based);
            channel.setContainerType(containerType);
            channel.setPlot(plot);
            channel.setCast(cast);
            channel.setDirector(director);
            channel.setGenre(genre);
            channel.setRelease_date(releaseDate);
            channel.setBackdrop(backdropPath);
            channel.setYoutube_trailer(youtubeTrailer);
            channel.setRun_time(runTime);
            channel.setAdded(added);
            // Stored in epoch milliseconds, unlike the seconds stamp that parseSeries writes.
            channel.setAddedToBoss(System.currentTimeMillis());

            //Generate CUID for VOD/Channel
            if (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD)) {
                channel.setCuid(UUID.nameUUIDFromBytes(channel.getChannelUrl(false, null).trim().getBytes()).toString());
            }

            IPTVBoss.getMainLogger().write("Adding Channel " + channel.getOrginalChannelName(), LogLevel.VERBOSE);
            SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_INSERT);
            source.addNewChannel(channel);
            return new UpdateResult(true, autoMatchAttempted, autoMatchSucceeded);
        } else {
            // Only provider-owned fields are refreshed here: last sync, order, original logo,
            // added and original tvgid. The current tvgid and logo stay as the user set them
            // unless a logo update is enabled below.
            added_old = channel.getAdded();
            tvgid_old = channel.getOrgTvgid();
            channel.setLastSync(syncTime);
            channel.setChannelOrder(num);
            channel.setOrgLogo(tvglogo);
            channel.setAdded(added);
            channel.setOrgTvgid(tvgid);

            //Renaming things if converting
            if (conversion) {
                channel.setCategoryId(category.getId());
                channel.setOriginalCategoryId(category.getId());
                channel.setChannelOrder(num);
                channel.setOrginalChannelName(name);
                channel.setOrgLogo(tvglogo);
                channel.setType(type);
                channel.setChannelUrl("");
            } else {
                //if moved category, special logic for user managed channel name changes
                if (!channel.getOriginalCategoryId().equalsIgnoreCase(category.getId())) {
                    channel.setOriginalCategoryId(category.getId());
                    channel.setCategoryId(category.getId());
                    if (!channel.getOrginalChannelName().equalsIgnoreCase(name)) {
                        channel.setOrginalChannelName(name);
                        //Remove Prefixes if enabled
                        if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                            String prefixFreeName = name;
                            for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                            }
                            channel.setChannelName(prefixFreeName);
                        } else {
                            channel.setChannelName(name);
                        }
                        channel.setAddedToBoss(System.currentTimeMillis());
                        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
                            channel.setEpgSourceId(EpgSourceIds.NO_EPG);
                        }
                    }
                }

                //provider channel name change.
                if (!Objects.equals(channel.getOrginalChannelName(), name)) {
                    channel.setOrginalChannelName(name);
                    nameChanged = true;
                    if (category.isIgnoreNameChanges() || channel.isIgnoreNameChanges())
                        channel.setOrginalChannelName(name);
                    else {
                        //Remove Prefixes if enabled
                        if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                            String prefixFreeName = name;
                            for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                            }
                            channel.setChannelName(prefixFreeName);
                        } else {
                            channel.setChannelName(name);
                        }
                    }
                }

                //will need to update AED for channel
                EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());

                if (epgSource != null) {
                    if (epgSource.getSourceid() == EpgSourceIds.DUMMY) { //AED Channel
                        EpgAdvancedDummyChannel advancedDummyChannel = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
                        if (advancedDummyChannel != null) {
                            updateAED = true;
                            epgChan = advancedDummyChannel;
                        }
                    }
                }

                // Gives existing live and VOD channels without a CUID the same URL-derived id that
                // new channels receive.
                if ((channel.getCuid() == null || channel.getCuid().isEmpty()) && (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD))) {
                    //Generate CUID
                    String url = channel.getChannelUrl(false, null).trim();
                    channel.setCuid(UUID.nameUUIDFromBytes(url.getBytes()).toString());
                }
            }

            //catchup or length changed
            if (type.equals(Category.Type.LIVE)) {
                channel.setCatchupEnabled(catchup);
                channel.setCatchupDays(catchupLength);
            }

            //Get New Logo
            if (channel.isUpdateLogoOnSync()) {
                if (channel.getUpdateLogoSource().equalsIgnoreCase("XML")) {
                    EpgSource source1 = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                    if (source1 != null) {
                        EpgChannel epgChannel = source1.getEgpChannelFromOutputId(channel.getTvgid());
                        if (epgChannel != null) {
                            channel.setTvglogo(epgChannel.getLogo());
                        }
                    }
                } else {
                    channel.setTvglogo(tvglogo);
                }
            }

            // The conversion path repoints layout entries and re-adds the channel removed earlier.
            // The normal path queues the AED refresh before saving the channel.
            if (conversion) {
                updateAnyLayoutChannels(channel, conversionCategory);
                source.addNewChannel(channel);
            } else {
                if (updateAED) {
                    SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.AED_COLLECT);
                    AedRefreshCoordinator.collect(channel, epgChan, nameChanged);
                }
                SourceSyncDiagnostics.phase(SourceSyncDiagnostics.Phase.SOURCE_UPDATE);
                source.updateChannel(channel);
            }
            // Existing channels never take part in auto-EPG, so both match flags are false.
            return new UpdateResult(false, false, false);
        }
    }

    /**
     * Carries whether a channel was newly added and whether an auto-EPG match was tried and
     * succeeded, for the parse counters.
     */
    private record UpdateResult(boolean added, boolean autoMatchAttempted, boolean autoMatchSucceeded) {
    }

    /**
     * Success is judged by whether the search changed the EPG source id or the tvgid. Example: the
     * same source id with tvgid going from "" to "news1" counts as a match.
     */
    private boolean doOneShotAutoEpgSearch(EpgSource epgSource, Channel channel) {
        int previousSourceId = channel.getEpgSourceId();
        String previousTvgid = channel.getTvgid();
        epgSource.doAutoEpgSearch(channel);
        return previousSourceId != channel.getEpgSourceId()
                || !Objects.equals(previousTvgid, channel.getTvgid());
    }

    /**
     * Used as the match session's progress callback. It logs the session's own figures together
     * with the current heap use.
     */
    private void logAutoEpgProgress(Source source, EpgChannelMatcher.MatchProgress progress) {
        IPTVBoss.getMainLogger().write("     Auto-EPG matching in progress for " + source.getName()
                        + ": attempts=" + progress.attempts()
                        + ", candidateComparisons=" + progress.candidateComparisons()
                        + ", currentScan=" + progress.candidateIndex() + "/" + progress.candidateTotal()
                        + ", elapsed=" + progress.elapsedMillis() + "ms"
                        + ", heap=" + heapUsage(),
                LogLevel.INFO);
    }

    /**
     * Integer division truncates, so 2,500,000 ns gives 2 ms. The max keeps the result from going
     * below 0.
     */
    private static long elapsedMillis(long startedAtNanos) {
        return Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
    }

    /**
     * Used heap is total minus free memory, in whole MiB. Example output: "512MB/4096MB".
     */
    private static String heapUsage() {
        Runtime runtime = Runtime.getRuntime();
        long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L;
        long maxMb = runtime.maxMemory() / 1024L / 1024L;
        return usedMb + "MB/" + maxMb + "MB";
    }

    /**
     * Visits every layout and moves the entries that getMatchingLayoutChannels returns for the
     * channel and its pre-conversion category to the channel's new category, saving each entry
     * back to its layout.
     */
    private void updateAnyLayoutChannels(Channel channel, String conversionCategory) {
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            ArrayList<LayoutChannel> layoutChannels = layout.getMatchingLayoutChannels(channel, conversionCategory);
            for (LayoutChannel layoutChannel : layoutChannels) {
                layoutChannel.setCategoryId(channel.getCategoryId());
                layout.updateChannel(layoutChannel);
            }
        }
    }

    /**
     * Adds a trailing slash when missing before building requests. Live categories are always
     * requested, VOD and series optionally. Failed downloads simply leave those categories out, so
     * the result may be empty but is never null.
     */
    public List<Category> parseCategories(String url, String username, String password, boolean ignoreVod, boolean ignoreSeries) {

        if (!url.endsWith("/"))
            url = url + "/";
        List<Category> categories = new ArrayList<>();

        addCategoriesFromJSON(categories, url, username, password, "get_live_categories", Category.Type.LIVE);

        if (!ignoreVod)
            addCategoriesFromJSON(categories, url, username, password, "get_vod_categories", Category.Type.VOD);

        if (!ignoreSeries)
            addCategoriesFromJSON(categories, url, username, password, "get_series_categories", Category.Type.SERIES);

        return categories;
    }

    private void addCategoriesFromJSON(List<Category> categories, String url, String username, String password, String action, Category.Type type) {
        // The file is named only by type, for example live.json, and it is not removed after
        // parsing.
        String fileString = IPTVBoss.getTempDirectory() + type.toString().toLowerCase() + ".json";
        // No error is raised when the download itself fails; that type just contributes no
        // categories.
        if (RequestManager.download(url + "player_api.php?username=" + username + "&password=" + password + "&action=" + action, fileString, true, false)) {
            File file = new File(fileString);

            if (!file.exists()) {
                IPTVBoss.getMainLogger().write("Error downloading " + type.toString() + " categories", LogLevel.INFO);
                return;
            }
            parseCategoriesFromFile(file, categories, type);
        }
    }

    /**
     * Each node with a category_id becomes a Category with fixed defaults, including
     * EpgSourceIds.NO_EPG. The name is category_name with its first and last characters cut,
     * meaning the quotes of a JSON string. An IOException is reported, and categories added before
     * it stay in the list.
     */
    private void parseCategoriesFromFile(File file, List<Category> categories, Category.Type type) {
        JsonNode rootNode;
        ObjectMapper m = new ObjectMapper();
        try {
            rootNode = m.readTree(file);

            Iterator<JsonNode> it = rootNode.elements();
            int count = 1;
            // Order numbers for live start at 1, VOD at 1000 and series at 10000, and rise by one
            // per category kept. Example: the third VOD category gets 1002. The bands stay apart
            // while live has under 999 categories and VOD under 9000.
            if (type.equals(Category.Type.VOD)) {
                count = 1000;
            } else if (type.equals(Category.Type.SERIES)) {
                count = 10000;
            }

            while (it.hasNext()) {
                JsonNode node = it.next();
                if (node.get("category_id") != null) {
                    Category cat = new Category(type, StringUtils.strip(node.get("category_id").toString(), "\""), node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1), "", true, count, -999, false, false, EpgSourceIds.NO_EPG);
                    categories.add(cat);
                    count++;
                }
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("Error", "Error parsing categories", e);
        }
    }
}

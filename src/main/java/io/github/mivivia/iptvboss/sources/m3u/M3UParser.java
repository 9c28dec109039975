/*
 * Reads an M3U playlist for a source, either downloaded from a URL or copied from a local path
 * into the temp directory, and turns each #EXTINF entry into categories and channels. parseFile
 * walks the file line by line and pulls each entry's attributes with the static patterns. It
 * derives a channel key from the cuid, the name or the URL, then creates or refreshes categories
 * and channels on the source, folding series episodes into one channel per series name.
 * updateCategories makes a lighter pass over the same format and only lists the distinct
 * categories a playlist would produce. Both read through getFile, and parseFile reports loading
 * failures via throwLoadingError.
 */
package io.github.mivivia.iptvboss.sources.m3u;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AedRefreshCoordinator;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.Prefix;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-instance state. The only shared data is the compiled attribute patterns, so one
 * instance can be reused across syncs and sources.
 */
public class M3UParser {

    /**
     * Each pattern matches an attribute name through the nearest closing quote, ignoring letter
     * case. Callers take the text between the first and last quote of the match, so
     * tvg-id="bbc.one" yields bbc.one and tvg-id="" yields an empty string.
     */
    private static final Pattern tvgidPattern = Pattern.compile("tvg-id=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * A non-empty cuid value becomes the channel key directly, bypassing every URL-based key
     * derivation below.
     */
    private static final Pattern cuidPattern = Pattern.compile("cuid=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * Read for both series and regular entries. Values longer than 5119 characters are replaced by
     * an empty logo in both paths.
     */
    private static final Pattern tvglogoPattern = Pattern.compile("tvg-logo=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern grouptitlePattern = Pattern.compile("group-title=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern catchupSourcePattern = Pattern.compile("catchup-source=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern catchupDaysPattern = Pattern.compile("catchup-days=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * A positive integer here is enough on its own to mark a channel as catch-up enabled.
     */
    private static final Pattern tvgrecPattern = Pattern.compile("tvg-rec=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern catchupPattern = Pattern.compile("catchup=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * Stored on the channel as text and also parsed as a number. Only a positive number counts
     * toward enabling catch-up.
     */
    private static final Pattern timeshiftPattern = Pattern.compile("timeshift=\".*?\"", Pattern.CASE_INSENSITIVE);

    /**
     * Becomes a new live channel's order only when it parses to at least 1 and channel numbers are
     * enabled in the config.
     */
    private static final Pattern tvgchnoPattern = Pattern.compile("tvg-chno=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * Extracted for every non-series entry and stored on the channel trimmed, with no further
     * checks.
     */
    private static final Pattern sxmTypePattern = Pattern.compile("x-sxm-type=\".*?\"", Pattern.CASE_INSENSITIVE);

    /**
     * Syncs one source's playlist into its categories and channels, stamping each touched category
     * and channel with syncTime. When seriesOnly is set, no categories or channels are created;
     * episodes are only added to series channels that already exist. When firstSync is set, new
     * live channels get no default EPG assignment. Returns true on success, and false when the
     * file is missing, reading or number parsing fails, or the periodic no-GUI check fails.
     */
    public boolean parseFile(Source source, String syncTime, boolean seriesOnly, boolean firstSync) {
        // AED log output produced during this sync is grouped under this batch. The
        // try-with-resources closes it on every exit path, including the early return inside the
        // loop.
        try (AEDChannelUpdater.AedLogBatch ignored = AEDChannelUpdater.beginLogBatch(
                "M3U sync sourceId=" + source.getSourceId())) {
            // errorDetail ends up as either a formatted message String or the caught exception.
            // throwLoadingError picks its handler call by that runtime type.
            boolean throwError = false;
            Object errorDetail = null;
            try {
                // Caches series channels per category, keyed by series name, so repeated episodes
                // of one series land on a single Channel object. After the loop, each cached
                // channel is written to the database once.
                HashMap<Category, HashMap<String, Channel>> channelsAlreadyFound = new HashMap<>();
                // The source id doubles as the temp file name, so getFile stores this playlist as
                // the id followed by .m3u in the temp directory.
                File file = getFile(source.getM3UUrl(), source.getSourceId() + "");
                SourceSyncCancellation.check();

                // The password is only used to cut the stream id out of URLs, and an empty one
                // makes keys fall back to the whole URL. An XCSource always supplies it. Any other
                // source is cast to M3USource and supplies it only when its usesPassword flag is
                // set.
                String password = "";
                if (source instanceof XCSource) {
                    password = source.getPassword();
                } else {
                    if (((M3USource) source).isUsesPassword()) {
                        password = source.getPassword();
                    }
                }

                if (file.exists()) {

                    int count = 0;

                    // Lines are decoded with the platform default charset, since the
                    // InputStreamReader is given none.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            count++;
                            // Checking cancellation every 100 lines keeps the check cheap on large
                            // playlists while still stopping a sync within a short stretch of
                            // input.
                            if (count % 100 == 0) {
                                SourceSyncCancellation.check();
                            }
                            // The label lets a filtered entry leave the whole if-chain with break.
                            // Control still reaches the 250-line no-GUI check at the end of the
                            // iteration, which a continue would skip.
                            entryHandling:
                            if (line.contains("#EXTM3U")) {

                            } else if (line.contains("#EXTINF:")) {

                                //End of the attribute section
                                int index = line.lastIndexOf("\",");
                                // addon is how many characters past index still belong to the
                                // attributes. Example: for #EXTINF:-1 group-title="News",BBC One
                                // the match is the quote before the comma, so components ends with
                                // that quote and name is BBC One.
                                int addon = 1;
                                if (index == -1) {
                                    //If not found check for another delimiter
                                    index = line.lastIndexOf("\" ,");
                                    // With the quote-space-comma form, the attributes keep the
                                    // quote and the space, and the name starts after the comma,
                                    // three characters past index.
                                    addon = 2;
                                }
                                if (index == -1) {
                                    //If not found check for another delimiter
                                    index = line.lastIndexOf("0,");
                                    // Falls back to a bare duration such as #EXTINF:0,Name, where
                                    // the components end with the 0 and the name starts right
                                    // after the comma. Because lastIndexOf is used in every step,
                                    // the last matching delimiter on the line wins.
                                    addon = 1;
                                }

                                // A line with none of the three delimiters is dropped without
                                // reading a URL line. The following URL line is then seen on the
                                // next iteration as a line that matches neither branch.
                                if (index != -1) {
                                    String components = line.substring(0, index + addon);
                                    String name = line.substring(index + addon + 1);
                                    //Get URL (Usually next Line)
                                    String url = br.readLine();
                                    // group stays empty unless a #EXTGRP line or group-title sets
                                    // it. #EXTGRP wins, because group-title is only read while
                                    // group is still empty.
                                    String group = "";
                                    String extvlcopt = "";

                                    if (url != null && url.contains("#EXTGRP:")) {
                                        //If #EXTGRP Include must pull that
                                        String[] parts = url.split(":");
                                        if (parts.length > 1) {
                                            group = parts[1];
                                        }
                                        url = br.readLine();
                                    }

                                    // Any number of player-option lines may sit between the
                                    // #EXTINF and the URL. They are joined with newlines and
                                    // stored on the channel as its EXTVLCOPT text.
                                    while (url != null && (url.contains("#EXTVLCOPT") || url.contains("#KODIPROP:"))) {
                                        if (extvlcopt.isEmpty()) {
                                            extvlcopt = url;
                                        } else {
                                            extvlcopt = extvlcopt + "\n" + url;
                                        }
                                        url = br.readLine();
                                    }

                                    // An entry whose URL line is missing at end of file, or is
                                    // blank, is skipped entirely.
                                    if (url != null && !url.isEmpty()) {

                                        String cuid = "";
                                        Matcher matcher = cuidPattern.matcher(components.toString());
                                        if (matcher.find()) {
                                            cuid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                        }

                                        boolean xcStyleKey = false;
                                        String container = "";
                                        // Key precedence is a non-empty cuid, then the display
                                        // name for token sources, then the part of the URL after
                                        // the password, and finally the whole URL.
                                        String key = cuid.trim();
                                        if (key.isEmpty()) {
                                            if (source.isUsesToken()) {
                                                key = name;
                                            } else {
                                                if (!password.isEmpty()) {
                                                    int keyIndex = url.lastIndexOf(password + "/");
                                                    if (keyIndex != -1) {
                                                        key = url.substring(keyIndex + password.length() + 1).trim();
                                                        xcStyleKey = true;
                                                    } else {
                                                        key = url;
                                                    }

                                                    // The extension is only separated when the key has
                                                    // exactly one dot. A key such as a.b.mkv keeps its
                                                    // full text and leaves the container empty.
                                                    String[] parts = key.split("\\.");
                                                    if (parts.length == 2) {
                                                        key = parts[0];
                                                        container = parts[1];
                                                    }

                                                } else {
                                                    key = url;
                                                }
                                            }
                                        }

                                        // The type comes from URL path segments: /movie/ means
                                        // VOD, /series/ means SERIES, and anything else is LIVE.
                                        boolean seriesInMovieDirectory = false;
                                        Category.Type type = Category.Type.LIVE;
                                        if (url.contains("/movie/")) {
                                            type = Category.Type.VOD;
                                            // An XC-style key that still holds a slash is treated
                                            // as a series episode stored under the movie path. For
                                            // example, .../movie/user/pw/abc/1.mkv gives the key
                                            // abc/1.
                                            if (xcStyleKey && key.contains("/")) {
                                                seriesInMovieDirectory = true;
                                                type = Category.Type.SERIES;
                                            }
                                        } else if (url.contains("/series/")) {
                                            type = Category.Type.SERIES;
                                        }
                                        //check if category is ignored
                                        if (type.equals(Category.Type.VOD) && source.isIgnoreVod() || type.equals(Category.Type.SERIES) && source.isIgnoreSeries()) {
                                            // Ignored VOD or series entries leave before any
                                            // category lookup, so they never create categories or
                                            // channels.
                                            break entryHandling;
                                        }

                                        matcher = grouptitlePattern.matcher(components.toString());
                                        if (group.isEmpty() && matcher.find()) {
                                            group = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                        }
                                        // Entries with no group name from either source are
                                        // collected under the UnGrouped category.
                                        if (group.isEmpty()) {
                                            group = "UnGrouped";
                                        }

                                        //Check if category Exists and set sync time if it does. If it doesn't add it and set as last in the list.
                                        Category cat = null;
                                        // Series-only mode looks categories up by trimmed group
                                        // name alone. A full sync looks them up by the id formed
                                        // from the trimmed group name followed by the type's
                                        // string form.
                                        if (seriesOnly) {
                                            cat = source.getCategoryFromName(group.trim(), source.getSourceId(), type.toString());
                                        } else {
                                            cat = source.getCategory(group.trim() + type, source.getSourceId(), type.toString());
                                        }
                                        // Refreshing lastSync marks the category as still present
                                        // in this playlist.
                                        if (cat != null) {
                                            cat.setLastSync(syncTime);
                                        } else if (!seriesOnly) {
                                            // A new category is only created in a full sync. It is
                                            // placed after all existing categories with order size
                                            // plus one, is included when the source auto-enables
                                            // new categories, and has no default EPG source.
                                            cat = new Category(type, group.trim() + type, group.trim(), syncTime, source.isAutoEnableNewCategories(), source.getCategories().size() + 1, source.getSourceId(), false, false, EpgSourceIds.NO_EPG);
                                            source.getCategoriesHashMap().get(cat.getType()).add(cat);
                                            // Categories are saved each time one is created,
                                            // rather than once at the end of the sync.
                                            source.saveCategories();
                                            // Only included new categories are added to the
                                            // source's new-category list.
                                            if (cat.isIncluded()) {
                                                source.getNewCategories().add(cat);
                                            }
                                        }

                                        // Because && binds tighter than ||, this skips the entry
                                        // when series-only mode finds no series category, or when
                                        // the category is excluded. A full sync always has a
                                        // category here, since one is created above when missing.
                                        if (seriesOnly && (cat == null || !cat.getType().equals(Category.Type.SERIES)) || !cat.isIncluded()) {
                                            break entryHandling;
                                        }

                                        // Series entries become episodes of one channel per series
                                        // name. Live and VOD entries each become their own channel
                                        // in the else branch.
                                        if (cat.getType().equals(Category.Type.SERIES)) {
                                            String logo = "";
                                            matcher = tvglogoPattern.matcher(components.toString());
                                            if (matcher.find()) {
                                                logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                            }
                                            // Same 5119-character cap as for regular channels; a
                                            // longer logo is dropped rather than cut.
                                            if (logo.length() > 5119) {
                                                logo = "";
                                            }

                                            // Each configured prefix text is removed wherever it
                                            // occurs in the name, not only at the start, and the
                                            // result is trimmed after each removal. With prefix
                                            // US: and name US: CNN the result is CNN.
                                            if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                                                String prefixFreeName = name;
                                                for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                                    prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                                                }
                                                name = prefixFreeName;
                                            }

                                            Channel.Episode episode;
                                            // The episode's second argument is the full URL for
                                            // sources whose type is m3u (ignoring case) or for
                                            // series found under the movie path, and the derived
                                            // key otherwise.
                                            if (!seriesInMovieDirectory) {
                                                if (source.getType().equalsIgnoreCase("m3u")) {
                                                    episode = new Channel.Episode(name, url, container);
                                                } else {
                                                    episode = new Channel.Episode(name, key, container);
                                                }
                                            } else {
                                                episode = new Channel.Episode(name, url, container);
                                            }

                                            //Strip the season/episode marker to get the series name
                                            String channelName = episode.getTitle().replaceAll("S\\d{1,4}([-+]?.*.E\\d{1,3})+", "").trim();

                                            // Series-only mode never creates a channel, so an
                                            // episode whose series channel is not found is
                                            // dropped.
                                            if (seriesOnly) {
                                                channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());

                                                Channel channel = channelsAlreadyFound.get(cat).get(channelName);
                                                if (channel == null) {
                                                    channel = source.getChannelFromName(channelName, cat.getId(), cat.getType());

                                                    if (channel != null) {
                                                        channelsAlreadyFound.get(cat).put(channelName, channel);
                                                    }
                                                }

                                                if (channel != null) {
                                                    // An episode is added only when the list holds no
                                                    // equal one, so lines repeated in the file or seen
                                                    // in earlier syncs do not duplicate episodes.
                                                    if (!channel.getEpisodes().contains(episode)) {
                                                        channel.getEpisodes().add(episode);
                                                    }
                                                }
                                            } else {
                                                Channel channel = null;
                                                // The cache is checked before the source lookup, so
                                                // after the first hit each series name costs no
                                                // further getChannelFromName calls within that
                                                // category.
                                                if (channelsAlreadyFound.get(cat) != null) {
                                                    channel = channelsAlreadyFound.get(cat).get(channelName);
                                                }
                                                if (channel == null) {
                                                    channel = source.getChannelFromName(channelName, cat.getId(), cat.getType());

                                                    if (channel != null) {

                                                        channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());
                                                        channelsAlreadyFound.get(cat).put(channelName, channel);
                                                    } else {
                                                        // A new series channel's key is the series name
                                                        // followed by the category id, and its logo comes
                                                        // from the first episode line seen for that series.
                                                        channel = new Channel();
                                                        channel.setEpisodes(new ArrayList<>());

                                                        channel.setOrginalChannelName(channelName);
                                                        channel.setChannelName(channelName);
                                                        channel.setTitle(channelName);
                                                        channel.setChannelKey(channelName + cat.getId());
                                                        channel.setCategoryId(cat.getId());
                                                        channel.setType(cat.getType());
                                                        channel.setSourceId(source.getSourceId());
                                                        channel.setTvglogo(logo);
                                                        channel.setAddedToBoss(System.currentTimeMillis());
                                                        source.addNewChannel(channel);

                                                        // Created channels also go into the cache, so later
                                                        // episodes of the same series in this file attach to
                                                        // the same object and are persisted after the loop.
                                                        channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());
                                                        channelsAlreadyFound.get(cat).put(channelName, channel);
                                                    }
                                                }
                                                // The sync time is refreshed for every episode line,
                                                // whether or not the episode is new.
                                                channel.setLastSync(syncTime);
                                                if (!channel.getEpisodes().contains(episode)) {
                                                    channel.getEpisodes().add(episode);
                                                    channel.setLastSync(syncTime);
                                                    // orgLogo is only replaced when this line adds a new
                                                    // episode.
                                                    channel.setOrgLogo(logo);
                                                }
                                            }
                                        } else {
                                            String duration = "";
                                            try {
                                                // Duration is the text between the first colon and
                                                // the first space, so #EXTINF:-1 tvg-id="x" gives
                                                // -1. With no space, substring throws, and the value
                                                // falls back to -1, as does an empty result.
                                                duration = components.substring(components.indexOf(":") + 1, components.indexOf(" "));
                                            } catch (IndexOutOfBoundsException ex) {
                                                duration = "-1";
                                            }

                                            if (duration.isEmpty()) {
                                                duration = "-1";
                                            }

                                            String tvgid = "";
                                            String logo = "";
                                            String catchup = "";
                                            String catchupSource = "";
                                            String catchupDays = "";
                                            String timeshift = "";
                                            String tvgrec = "";
                                            String sxmType = "";
                                            String chanNum;
                                            // tvgNum -1 means no channel number. catchupLength and
                                            // tvgreclength stay 0 unless parsing succeeds, which
                                            // keeps the catch-up test below false for missing
                                            // values.
                                            int tvgNum = -1;
                                            int catchupLength = 0;
                                            int tvgreclength = 0;
                                            int timeshiftLength = -1;

                                            matcher = tvgidPattern.matcher(components.toString());
                                            if (matcher.find()) {
                                                tvgid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                            }

                                            matcher = tvglogoPattern.matcher(components.toString());
                                            if (matcher.find()) {
                                                logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                            }
                                            if (logo.length() > 5119) {
                                                logo = "";
                                            }

                                            matcher = sxmTypePattern.matcher(components.toString());
                                            if (matcher.find()) {
                                                sxmType = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                            }

                                            // Catch-up, timeshift and channel-number attributes
                                            // are only read for live entries, so VOD channels keep
                                            // empty strings and no number.
                                            if (type.equals(Category.Type.LIVE)) {
                                                //catchup stuff
                                                matcher = catchupSourcePattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    catchupSource = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }

                                                matcher = catchupDaysPattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    catchupDays = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }

                                                matcher = catchupPattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    catchup = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }
                                                matcher = tvgrecPattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    tvgrec = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }

                                                matcher = timeshiftPattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    timeshift = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }

                                                matcher = tvgchnoPattern.matcher(components.toString());
                                                if (matcher.find()) {
                                                    chanNum = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                    try {
                                                        tvgNum = Integer.parseInt(chanNum);
                                                    } catch (NumberFormatException ee) {
                                                        tvgNum = -1;
                                                    }
                                                    // Example: tvg-chno="12" gives order 12 when channel
                                                    // numbers are enabled. Values such as "0" or "abc",
                                                    // or a disabled setting, all give -1.
                                                    if (tvgNum < 1 || !IPTVBoss.getConfig().isUseChannelNumbers()) {
                                                        tvgNum = -1;
                                                    }
                                                }
                                            }

                                            // Regular channels are matched by the derived key
                                            // within the category. When a provider's key changes,
                                            // no match is found and a new channel is created
                                            // instead of an update.
                                            Channel channel = source.getChannel(key, cat.getId(), cat.getType());

                                            if (channel == null) {
                                                channel = new Channel();
                                                channel.setEXTVLCOPT(extvlcopt);
                                                channel.setChannelOrder(tvgNum);
                                                channel.setChannelKey(key);
                                                channel.setContainerType(container);
                                                channel.setSourceId(source.getSourceId());
                                                channel.setDuration(duration.trim());
                                                channel.setTvgid(tvgid.trim());
                                                // tvg-id is stored both as the editable value and as
                                                // the original, so later syncs can refresh the
                                                // original without touching the editable one.
                                                channel.setOrgTvgid(tvgid.trim());
                                                channel.setTvglogo(logo.trim());
                                                channel.setCategoryId(cat.getId());
                                                channel.setOriginalCategoryId(cat.getId());
                                                // The display name has prefixes removed, while the
                                                // original name keeps the raw playlist text for
                                                // comparison on later syncs.
                                                if (!IPTVBoss.getSourceManager().getPrefixesToRemove().isEmpty()) {
                                                    String prefixFreeName = name;
                                                    for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                                        prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                                                    }
                                                    channel.setChannelName(prefixFreeName);
                                                } else {
                                                    channel.setChannelName(name);
                                                }
                                                channel.setOrginalChannelName(name);
                                                channel.setChannelUrl(url.trim());
                                                channel.setType(cat.getType());

                                                if (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD)) {
                                                    // The cuid is a name-based UUID computed from the
                                                    // trimmed URL's bytes in the platform default
                                                    // charset. The same URL always yields the same cuid.
                                                    // Series channels get none.
                                                    channel.setCuid(UUID.nameUUIDFromBytes(url.trim().getBytes()).toString());
                                                }
                                                channel.setLastSync(syncTime);
                                                channel.setCatchupString(catchup.trim());
                                                channel.setTimeshift(timeshift.trim());
                                                channel.setCatchupSource(catchupSource.trim());
                                                channel.setSxmType(sxmType.trim());
                                                // A missing or non-numeric catchup-days value leaves
                                                // the channel's catch-up days unset and
                                                // catchupLength at 0.
                                                try {
                                                    catchupLength = Integer.parseInt(catchupDays.trim());
                                                    channel.setCatchupDays(catchupLength);
                                                } catch (NumberFormatException invalidNumber) {
                                                }
                                                try {
                                                    tvgreclength = Integer.parseInt(tvgrec.trim());
                                                    channel.setTvgrec(tvgreclength);
                                                } catch (NumberFormatException invalidNumber) {
                                                }
                                                // Timeshift counts only when it parses to a positive
                                                // number. An empty or non-numeric value leaves
                                                // timeshiftLength at -1.
                                                if (!timeshift.isEmpty()) {
                                                    try {
                                                        timeshiftLength = Integer.parseInt(timeshift.trim());
                                                    } catch (NumberFormatException exception) {
                                                        timeshiftLength = -1;
                                                    }
                                                } else {
                                                    timeshiftLength = -1;
                                                }
                                                channel.setIgnoreNameChanges(false);
                                                // Catch-up is enabled when catchup-source or catchup
                                                // has a positive day count, when tvg-rec is
                                                // positive, or when timeshift is positive. For
                                                // example, catchup="default" catchup-days="7"
                                                // enables it. New channels are only ever switched on
                                                // here, never off.
                                                if (!catchupSource.isEmpty() && catchupLength > 0 || !catchup.isEmpty() && catchupLength > 0 || tvgreclength > 0 || !timeshift.isEmpty() && timeshiftLength > 0) {
                                                    channel.setCatchupEnabled(true);
                                                }
                                                channel.setOrgLogo(logo.trim());
                                                channel.setAddedToBoss(System.currentTimeMillis());
                                                // Default EPG assignment runs only after the first
                                                // sync, for live channels in a category that names a
                                                // default EPG source. A tvg-id known to that source
                                                // is assigned directly; otherwise the source's auto
                                                // search runs on the channel.
                                                if (!firstSync && cat.getDefaultEpgSource() != EpgSourceIds.NO_EPG && channel.getType().equals(Category.Type.LIVE)) {
                                                    EpgSource defaultEpgSource = IPTVBoss.getEpgManger().getSourceById(cat.getDefaultEpgSource());
                                                    if (defaultEpgSource != null) {
                                                        if (!channel.getTvgid().isEmpty() && defaultEpgSource.getEpgChannel(channel.getTvgid()) != null) {
                                                            channel.setEpgSourceId(defaultEpgSource.getSourceid());
                                                        } else {
                                                            defaultEpgSource.doAutoEpgSearch(channel);
                                                        }
                                                    }
                                                }
                                                // The channel is handed to the source only after
                                                // every field is set.
                                                source.addNewChannel(channel);
                                            } else {
                                                boolean updateAED = false;
                                                EpgAdvancedDummyChannel epgChan = null;
                                                channel.getOrgTvgid();
                                                channel.getChannelUrl(false, null);

                                                // For an existing channel, the raw playlist fields
                                                // (original tvg-id, player options, sync time and
                                                // duration) are refreshed each time. The editable
                                                // tvg-id is left as it is.
                                                channel.setOrgTvgid(tvgid.trim());
                                                channel.setEXTVLCOPT(extvlcopt);
                                                channel.setLastSync(syncTime);
                                                channel.setDuration(duration);

                                                // A category move updates both the current and
                                                // original category ids. If the name also differs
                                                // beyond letter case, the channel is renamed and its
                                                // added time reset. Its EPG assignment is also
                                                // cleared for a fresh search, unless it uses the
                                                // DUMMY source.
                                                if (!channel.getOriginalCategoryId().equalsIgnoreCase((cat.getId()))) {
                                                    channel.setOriginalCategoryId(cat.getId());
                                                    channel.setCategoryId(cat.getId());

                                                    if (!channel.getOrginalChannelName().equalsIgnoreCase(name)) {
                                                        channel.setOrginalChannelName(name);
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
                                                        //If Using EPG we should set channel to not assigned to do a re-search. But not for AED channels
                                                        if (channel.getEpgSourceId() != EpgSourceIds.DUMMY) {
                                                            channel.setEpgSourceId(EpgSourceIds.NO_EPG);
                                                        }
                                                    }

                                                }

                                                boolean nameChanged = false;
                                                // This comparison is case-sensitive. The original
                                                // name always follows the playlist. The display name
                                                // changes only when neither the category nor the
                                                // channel ignores name changes.
                                                if (!Objects.equals(channel.getOrginalChannelName(), name)) {
                                                    channel.setOrginalChannelName(name);
                                                    nameChanged = true;
                                                    if (!cat.isIgnoreNameChanges() && !channel.isIgnoreNameChanges()) {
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

                                                // An AED refresh is only queued when the channel's
                                                // EPG source is DUMMY and an advanced dummy channel
                                                // exists for its tvg-id.
                                                EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                                                if (epgSource != null && epgSource.getSourceid() == EpgSourceIds.DUMMY) {
                                                    //We have an AED Check to see if it is enabled and can be applied before updating
                                                    EpgAdvancedDummyChannel advancedDummyChannel = IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
                                                    if (advancedDummyChannel != null) {
                                                        updateAED = true;
                                                        epgChan = advancedDummyChannel;
                                                    }
                                                }

                                                channel.setOrgLogo(logo.trim());
                                                channel.setCatchupString(catchup.trim());
                                                channel.setTimeshift(timeshift.trim());
                                                channel.setCatchupSource(catchupSource.trim());
                                                channel.setSxmType(sxmType.trim());
                                                // With logo updates on sync, the XML setting takes
                                                // the logo of the EPG channel whose output id equals
                                                // the tvg-id, and leaves the logo as it is when none
                                                // is found. Any other setting takes the playlist
                                                // logo.
                                                if (channel.isUpdateLogoOnSync()) {
                                                    if (channel.getUpdateLogoSource().equalsIgnoreCase("XML")) {
                                                        if (epgSource != null) {
                                                            EpgChannel epgChannel = epgSource.getEgpChannelFromOutputId(channel.getTvgid());
                                                            if (epgChannel != null) {
                                                                channel.setTvglogo(epgChannel.getLogo());
                                                            }
                                                        }
                                                    } else {
                                                        channel.setTvglogo(logo.trim());
                                                    }
                                                }
                                                // Catch-up days and tvg-rec keep their old values
                                                // when the attribute is missing, since the setters
                                                // only run on a successful parse.
                                                try {
                                                    catchupLength = Integer.parseInt(catchupDays.trim());
                                                    channel.setCatchupDays(catchupLength);
                                                } catch (NumberFormatException invalidNumber) {
                                                }
                                                try {
                                                    tvgreclength = Integer.parseInt(tvgrec.trim());
                                                    channel.setTvgrec(tvgreclength);
                                                } catch (NumberFormatException invalidNumber) {
                                                }
                                                if (!timeshift.isEmpty()) {
                                                    try {
                                                        timeshiftLength = Integer.parseInt(timeshift.trim());
                                                    } catch (NumberFormatException exception) {
                                                        timeshiftLength = -1;
                                                    }
                                                } else {
                                                    timeshiftLength = -1;
                                                }

                                                // Unlike new channels, the flag is recomputed both
                                                // ways here, so a channel whose catch-up attributes
                                                // disappear from the playlist is switched off.
                                                if (!catchupSource.isEmpty() && catchupLength > 0 || !catchup.isEmpty() && catchupLength > 0 || tvgreclength > 0 || !timeshift.isEmpty() && timeshiftLength > 0) {
                                                    channel.setCatchupEnabled(true);
                                                } else {
                                                    channel.setCatchupEnabled(false);
                                                }

                                                // The URL is always replaced, but the cuid is only
                                                // filled when empty, so an existing cuid survives
                                                // URL changes.
                                                channel.setChannelUrl(url.trim());
                                                if (channel.getCuid() == null || channel.getCuid().isEmpty()) {
                                                    if (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD)) {
                                                        channel.setCuid(UUID.nameUUIDFromBytes(url.trim().getBytes()).toString());
                                                    }
                                                }

                                                if (updateAED) {
                                                    // Passes the channel, its advanced dummy channel and
                                                    // whether the original name changed in this sync to
                                                    // the AED refresh coordinator.
                                                    AedRefreshCoordinator.collect(channel, epgChan, nameChanged);
                                                }
                                                // The source update runs once, after every field
                                                // change for this entry.
                                                source.updateChannel(channel);
                                            }
                                        }
                                    }
                                }
                            }
                            //Every 250 lines stop parsing unless the no-GUI state check passes
                            if (count % 250 == 0) {
                                // Returning here ends the method early. The reader and the log
                                // batch still close, but cached series channels are not written
                                // and no loading error is reported.
                                if (!IPTVBoss.checkNoGuiState()) {
                                    return false;
                                }
                            }
                        }
                    }

                    if (!channelsAlreadyFound.values().isEmpty()) {
                        // Each cached series channel is written to the database once, with a
                        // cancellation check before each write.
                        for (HashMap<String, Channel> channelMap : channelsAlreadyFound.values()) {
                            for (Channel channel : channelMap.values()) {
                                SourceSyncCancellation.check();
                                IPTVBoss.getDatabase().updateChannel(channel);
                            }
                        }
                    }
                } else {
                    // getFile returns a path even when nothing was downloaded or copied, so a
                    // missing file is how a failed fetch shows up here.
                    throwError = true;
                    errorDetail = new TextFormatter().format("errors.fileDoesNotExist");
                }

            } catch (NumberFormatException | IOException ioOrFormatError) {
                // Only I/O and number-format errors become a loading error and a false result.
                // Other exceptions propagate out of the method.
                throwError = true;
                errorDetail = ioOrFormatError;
            }
            if (throwError) {
                throwLoadingError(source, errorDetail);
            }
            // True only when no loading error was recorded.
            return !throwError;
        }
    }

    /**
     * Reports a source loading error labelled with the M3U type and the source name. A String
     * detail goes to the message overload; any other detail is cast to Exception.
     */
    private void throwLoadingError(Source source, Object errorDetail) {
        if (errorDetail instanceof String) {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().setVariable("type", "M3U").format("errors.sourceLoadingError"),
                    new TextFormatter().setVariable("source", source.getName()).format("errors.sourceLoadingErrorMessage"), (String) errorDetail);
        } else {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().setVariable("type", "M3U").format("errors.sourceLoadingError"),
                    new TextFormatter().setVariable("source", source.getName()).format("errors.sourceLoadingErrorMessage"), (Exception) errorDetail);
        }
    }

    /**
     * Scans a playlist for the distinct categories it would produce, without touching any source.
     * name picks the temp file. Each new category has the trimmed group name followed by the type
     * as id, the current timestamp as lastSync and inclusion on. Categories are numbered from 1 in
     * the order they are first seen. The temp file is deleted afterwards. On an I/O error the
     * error is reported and the categories collected so far are returned.
     */
    public List<Category> updateCategories(String url, String name, boolean ignoreVod, boolean ignoreSeries, String password) {
        String lastSync = MetadataTimeUtil.nowTimestamp();

        ArrayList<Category> categories = new ArrayList<>();
        int count = 1;
        int lineCount = 0;

        try {
            File file = getFile(url, name);
            SourceSyncCancellation.check();

            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        lineCount++;
                        if (lineCount % 100 == 0) {
                            // Cancellation is checked every 100 lines, as in parseFile.
                            SourceSyncCancellation.check();
                        }
                        // The header line is passed over, as in parseFile.
                        if (line.contains("#EXTM3U")) {
                        } else if (line.contains("#EXTINF:")) {

                            //End of the attribute section
                            int index = line.lastIndexOf("\",");
                            // Same three-step delimiter search as parseFile. Only the attribute
                            // part is kept, since the channel name plays no part in categories.
                            int addon = 1;
                            if (index == -1) {
                                //If not found check for another delimiter
                                index = line.lastIndexOf("\" ,");
                                addon = 2;
                            }
                            if (index == -1) {
                                //If not found check for another delimiter
                                index = line.lastIndexOf("0,");
                                addon = 1;
                            }
                            if (index != -1) {
                                String components = line.substring(0, index + addon);
                                //Get Group Title
                                Matcher matcher = grouptitlePattern.matcher(components.toString());
                                String group = "";
                                if (matcher.find()) {
                                    group = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                }
                                if (group.isEmpty()) {
                                    group = "UnGrouped";
                                }
                                //Get URL (Usually next Line)
                                String urlLink = br.readLine();

                                // group-title is read first here and a #EXTGRP line then
                                // overwrites it, so #EXTGRP wins as in parseFile.
                                if (urlLink != null && urlLink.contains("#EXTGRP:")) {
                                    //If #EXTGRP Include must pull that
                                    String[] parts = urlLink.split(":");
                                    if (parts.length > 1) {
                                        group = parts[1];
                                    }
                                    urlLink = br.readLine();
                                }

                                if (urlLink != null && !urlLink.isEmpty()) {

                                    String cuid = "";
                                    matcher = cuidPattern.matcher(components.toString());
                                    if (matcher.find()) {
                                        cuid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                    }

                                    // The key is derived as in parseFile, without token mode, and
                                    // only serves to detect XC-style series under the movie path;
                                    // the container is discarded.
                                    boolean xcStyleKey = false;
                                    String key = cuid.trim();
                                    if (key.isEmpty()) {
                                        if (!password.isEmpty()) {
                                            int keyIndex = urlLink.lastIndexOf(password + "/");
                                            if (keyIndex != -1) {
                                                key = urlLink.substring(keyIndex + password.length() + 1).trim();
                                                xcStyleKey = true;
                                            } else {
                                                key = urlLink;
                                            }
                                            String[] parts = key.split("\\.");
                                            if (parts.length == 2) {
                                                key = parts[0];
                                            }
                                        } else {
                                            key = urlLink;
                                        }
                                    }


                                    Category.Type type = Category.Type.LIVE;
                                    if (urlLink.contains("/movie/")) {
                                        type = Category.Type.VOD;
                                        if (xcStyleKey && key.contains("/")) {
                                            type = Category.Type.SERIES;
                                        }
                                    } else if (urlLink.contains("/series/")) {
                                        type = Category.Type.SERIES;
                                    }

                                    //Skip categories that were already collected
                                    boolean add = true;
                                    // A category whose id matches ignoring case, with the same
                                    // type, counts as already collected. News and NEWS under one
                                    // type therefore become a single entry.
                                    for (Category category : categories) {
                                        if (category.getId().equalsIgnoreCase(group.trim() + type) && category.getType().equals(type)) {
                                            add = false;
                                            break;
                                        }
                                    }

                                    if (add) {
                                        // Ignored types are never added and do not consume an
                                        // order number.
                                        if (type.equals(Category.Type.VOD) && ignoreVod || type.equals(Category.Type.SERIES) && ignoreSeries) {
                                            add = false;
                                        }

                                        if (add) {
                                            Category cat = new Category(type, group.trim() + type, group.trim(), lastSync, true, count, -999, false, false, EpgSourceIds.NO_EPG);
                                            categories.add(cat);
                                            // count only advances when a category is added, so
                                            // order numbers have no gaps.
                                            count = count + 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The temp file is deleted after the scan whether or not categories were found. A
            // failed delete is only logged.
            if (file.exists() && !file.delete()) {
                IPTVBoss.getMainLogger().write("Failed to Delete File: " + file.getName(), LogLevel.INFO);
            }

        } catch (IOException ioError) {
            // The list built so far is still returned after this report, possibly empty.
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.categoriesLoadingError"),
                    new TextFormatter().format("errors.categoriesLoadingErrorMessage"), ioError);
        }
        return categories;
    }

    /**
     * Places the playlist in the temp directory as name.m3u and returns that path. Any url
     * containing http is downloaded; anything else is treated as a local file path. The returned
     * File may not exist, so callers check it before reading.
     */
    private File getFile(String url, String name) throws IOException {
        if (url.contains("http")) {
            // On a successful download, the downloaded file is returned directly.
            if (RequestManager.download(url, IPTVBoss.getTempDirectory() + name + ".m3u", true, false)) {
                return new File(IPTVBoss.getTempDirectory() + name + ".m3u");
            } else {
                // After a failed download, any file left at the target is deleted, so callers find
                // no file and treat the playlist as missing.
                Utils.deleteFile(new File(IPTVBoss.getTempDirectory() + name + ".m3u"));
            }
        } else {
            File sourceCopy = new File(url);

            File target = new File(IPTVBoss.getTempDirectory() + name + ".m3u");
            // Deleting first keeps a previous run's copy from being parsed when the local file is
            // missing. A failed delete is only logged.
            if (target.exists() && !target.delete()) {
                IPTVBoss.getMainLogger().write("Failed to Delete File: " + target.getName(), LogLevel.INFO);
            }

            target = new File(IPTVBoss.getTempDirectory() + name + ".m3u");

            if (sourceCopy.exists()) {
                // REPLACE_EXISTING lets the copy succeed even when the earlier delete failed.
                Files.copy(sourceCopy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Every branch that reaches here returns a fresh File for the same temp path, whether or
        // not anything was written to it.
        return new File(IPTVBoss.getTempDirectory() + name + ".m3u");
    }

}

/*
 * Builds M3U playlists for a layout. prepare turns the layout's enabled groups and channels into
 * finished #EXTINF text once. Each target then gets a header, those lines filtered by the user's
 * sources, and a stream URL built for that user; the target is one shared file, or one file per
 * enabled user. Each file is written to a staging path, then published, and on success may be
 * uploaded to the layout's cloud folder. The static groupChannels map caches computed custom
 * sports channel lists; prepare clears it at the start of every pass, and callers may ask for it
 * to be cleared again afterwards.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.CustomSportsPresentationResolver;
import io.github.mivivia.iptvboss.utils.AtomicFilePublisher;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class M3UWriter {
    /**
     * Static, so the cache is shared by every M3UWriter instance. Keys are compared by LayoutGroup
     * equals/hashCode.
     */
    private static final HashMap<LayoutGroup, ArrayList<LayoutChannel>> groupChannels = new HashMap<>();




    /**
     * Drops the cached sports channel lists so they do not outlive a write.
     */
    public void releaseRuntimeState() {
        groupChannels.clear();
    }

    /**
     * Runs a full output only when the account is a pro member or the source count is within the
     * allowed maximum; otherwise it only reports the limit message. Channel numbers are assigned
     * before anything is written. On success every source gets a fresh output timestamp saved to
     * the database.
     */
    public void write(Layout layout, boolean clearGroupChannels) {
        if (IPTVBoss.getBossAuthorization().isProMember() || IPTVBoss.getSourceManager().getSources().size() <= IPTVBoss.getBossAuthorization().getMaxSources()) {
            layout.recordOutputAttempt("M3U");
            boolean success = false;
            String error = "";
            try {
                layout.assignChannelNumbers();
                String dir;
                if (layout.isUseCustomOutputDirectory()) {
                    dir = layout.getOutputDirectory() + layout.getCloudFolder();
                } else {
                    dir = IPTVBoss.getMainFolder() + "output" + File.separatorChar;
                }

                File directory = new File(dir);
                io.github.mivivia.iptvboss.utils.Utils.makeDirectories(directory);

                // With exactly one user a single unsuffixed file is written. In the GUI state the
                // method records the result and returns here, so the source output timestamps are
                // not updated on that path.
                if (IPTVBoss.getSourceManager().getUsers().size() == 1) {
                    success = writeOutput(layout, null, dir, clearGroupChannels);
                    if (!IPTVBoss.checkNoGuiState()) {
                        layout.recordOutputResult("M3U", success, success ? "" : "M3U output failed.");
                        return;
                    }
                } else {
                    success = writeOutput(layout, layout.getEnabledUsers(), dir, clearGroupChannels);
                }
                if (success) {
                    for (Source source : IPTVBoss.getSourceManager().getSources()) {
                        String outputTime = io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil.nowTimestamp();
                        source.setOutputTime(outputTime);
                        IPTVBoss.getDatabase().updateSource(source);
                    }
                }
            } catch (RuntimeException exception) {
                // Exceptions whose message is null are reported by class name, so the recorded
                // error is never null.
                error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
            }
            // The recorded message is empty on success, the exception text after an exception, and
            // a generic failure text when writing failed without an exception.
            layout.recordOutputResult("M3U", success, error.isBlank() && !success ? "M3U output failed." : error);
        } else {
            String message = new TextFormatter().setVariable("sourcesCount", "" + IPTVBoss.getSourceManager().getSources().size()).setVariable("maxSources", "" + IPTVBoss.getBossAuthorization().getMaxSources()).format("sources.tooManySources");
            IPTVBoss.getMainLogger().write(message, LogLevel.INFO);
            if (IPTVBoss.isUsingGUI()) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    IPTVBoss.initDialogOwner(alert);
                    alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                    alert.setContentText(message);
                    alert.show();
                });
            } else {
                System.out.println(message);
            }
        }
    }
    /**
     * Same directory setup and result recording as write, but with no source-limit check, no
     * channel number assignment and no output timestamp update. The caller chooses the users.
     */
    public void writeOutput(Layout layout, List<User> users, boolean clearGroupChannels) {
        layout.recordOutputAttempt("M3U");
        boolean success = false;
        String error = "";
        try {
            String dir;
            if (layout.isUseCustomOutputDirectory()) {
                dir = layout.getOutputDirectory() + layout.getCloudFolder();
            } else {
                dir = IPTVBoss.getMainFolder() + "output" + File.separatorChar;
            }

            File directory = new File(dir);
            io.github.mivivia.iptvboss.utils.Utils.makeDirectories(directory);

            success = writeOutput(layout, users, dir, clearGroupChannels);
        } catch (RuntimeException exception) {
            error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
        }
        layout.recordOutputResult("M3U", success, error.isBlank() && !success ? "M3U output failed." : error);
    }

    /**
     * The prepared lines and the merged tag list (global config tags merged with the layout's own)
     * are built once and reused for every user, so per-user files differ only in source filtering
     * and URLs. A null users list means one shared file.
     */
    private boolean writeOutput(Layout layout, List<User> users, String dir, boolean clearGroupChannels) {
        List<PreparedLine> lines = prepare(layout);
        List<M3uOutputTag> mergedTags = M3uOutputTagSupport.merge(IPTVBoss.getConfig().getM3uOutputTags(), layout.getM3uOutputTags());
        String defaultOutputPath = dir + layout.getM3uFileName();
        if (users == null) {
            boolean success = writeOutput(layout, null, defaultOutputPath, lines, mergedTags);
            if (clearGroupChannels) {
                groupChannels.clear();
            }
            return success;
        }

        boolean success = true;
        for (User user : users) {
            if (user.isEnabled()) {
                // &= does not short-circuit, so every enabled user's file is still attempted after
                // a failure. The result is true only if all attempts succeed, and true for an
                // empty list.
                success &= writeOutput(layout, user, defaultOutputPath, lines, mergedTags);
            }
        }
        if (clearGroupChannels) {
            groupChannels.clear();
        }
        return success;
    }
    private boolean writeOutput(Layout layout, User user, String defaultOutputPath, List<PreparedLine> lines, List<M3uOutputTag> mergedTags) {
        String outputPath = defaultOutputPath;
        if (user != null) {
            if (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(new TextFormatter().setVariable("user", user.getUserName()).format("source.writingUser"));
            } else if (!IPTVBoss.isUsingGUI()) {
                IPTVBoss.displayingLoadingMessage("  " + new TextFormatter().setVariable("user", user.getUserName()).format("source.writingUser"));
            }
            // A per-user name is made by replacing ".m3u" with "_<user>.m3u", e.g. "list.m3u" for
            // user "tv1" becomes "list_tv1.m3u".
            outputPath = outputPath.replace(".m3u", "_" + user.getUserName() + ".m3u");
        }

        File file = new File(outputPath);
        java.nio.file.Path stagedPath = null;
        boolean success = false;
        try {
            // Content goes to a staging file first, so the real playlist is only replaced by
            // publish after a complete, error-free write.
            stagedPath = AtomicFilePublisher.stagingPath(file.toPath());
            try (FileOutputStream fos = new FileOutputStream(stagedPath.toFile());
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
                 PrintWriter writer = new PrintWriter(osw)) {
                User headerUser = user;
                // For the shared file, the header still uses the only user when there is exactly
                // one, so user-specific EPG links can appear.
                if (headerUser == null && IPTVBoss.getSourceManager().getUsers().size() == 1) {
                    headerUser = IPTVBoss.getSourceManager().getUsers().getFirst();
                }

                writer.write(M3uEpgUrlResolver.header(layout, headerUser));

                for (PreparedLine line : lines) {
                    // Only per-user files filter by source, dropping lines whose source the user
                    // does not include.
                    if (user != null && line.filterByUserSources() && !user.doesIncludeSource(IPTVBoss.getSourceManager().getSource(line.sourceId()))) {
                        continue;
                    }

                    writer.write(M3uOutputTagSupport.applyExtinfAttributes(line.prefix(), mergedTags));

                    String url = user == null ? line.channel().getChannelUrl(false, line.episodeOrNull()) : line.channel().getChannelUrl(user, line.episodeOrNull());
                    writer.write(M3uOutputTagSupport.applyUrlSuffixes(url, mergedTags));
                    writer.write('\n');
                }
                // PrintWriter records write failures instead of throwing. checkError turns them
                // into an IOException, which the outer catch reports and which skips publishing.
                if (writer.checkError()) {
                    throw new IOException("Failed to write M3U output to " + stagedPath);
                }
            }
            AtomicFilePublisher.publish(stagedPath, file.toPath());
            // Clearing the path after publishing means the finally block only cleans up a staging
            // file left behind by a failed write.
            stagedPath = null;
            success = true;
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.writingM3uError"), new TextFormatter().format("errors.writingM3uErrorMessage"), e);
        } finally {
            AtomicFilePublisher.deleteQuietly(stagedPath);
        }

        // Upload happens only after a successful write, when not in XC database sync mode, when
        // Dropbox or Drive is enabled, and when the layout has cloud sync on. The remote name gets
        // the same user suffix as the local file.
        if (success && !IPTVBoss.getConfig().isXcDatabaseSyncProvider() && (IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled()) && layout.isCloudSyncEnabled()) {
            if (user == null) {
                String contentHash = IPTVBoss.getCloudProviderUtil().getContentHash(layout.getCloudFolder() + layout.getM3uFileName());
                IPTVBoss.getCloudProviderUtil().uploadFile(file, layout.getCloudFolder(), layout.getM3uFileName(), layout, null, contentHash);
            } else {
                String filename = layout.getM3uFileName();
                filename = filename.replace(".m3u", "_" + user.getUserName() + ".m3u");
                String contentHash = IPTVBoss.getCloudProviderUtil().getContentHash(layout.getCloudFolder() + filename);
                IPTVBoss.getCloudProviderUtil().uploadFile(file, layout.getCloudFolder(), filename, layout, user, contentHash);
            }
        }
        return success;
    }
    /**
     * Clearing the cache first means a cached sports list is only reused when an equal group key
     * comes up again within this same pass, for example when a linked group points at a group
     * already handled.
     */
    private List<PreparedLine> prepare(Layout layout) {
        groupChannels.clear();
        AedResolutionContext aedContext = AedResolutionContext.loadAll();
        boolean embySupport = IPTVBoss.getConfig().isEmbySupport();
        boolean useChannelNumbers = IPTVBoss.getConfig().isUseChannelNumbers();
        boolean useCuid = IPTVBoss.getConfig().isUseCuid();
        EmbyVariantAssignments embyVariantAssignments = embySupport ? IPTVBoss.getSourceManager().getEmbyVariantAssignments() : EmbyVariantAssignments.empty();
        HashMap<Integer, LayoutChannel> reservedCustomNumbers = new HashMap<>();
        layout.getStartingChannelNumber();
        ArrayList<PreparedLine> prepared = new ArrayList<>(4096);
        // The groups are copied before sorting, so the layout's own group collection keeps its
        // order.
        ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups());
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            if (!group.isEnabled()) {
                continue;
            }
            LayoutGroup effectiveGroup = group;
            LinkedHashMap<LayoutChannel, Channel> resolvedChannels = new LinkedHashMap<>();
            ArrayList<LayoutChannel> channels;
            // A linked group stands in for a group in another layout; its channels come from that
            // layout. The group is skipped when the linked layout does not exist.
            if (group instanceof LinkedLayoutGroup linked) {
                Layout linkedLayout = IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
                if (linkedLayout == null) continue;
                effectiveGroup = linkedLayout.getLayoutGroup(linked.getLinkedGroupId());
                channels = IPTVBoss.getLayoutManager().getLayout(effectiveGroup.getLayoutId()).getChannels(SelectionType.CATEGORY, effectiveGroup);
            } else {
                channels = layout.getChannels(SelectionType.CATEGORY, effectiveGroup);
            }
            // Custom sports groups take their channel list from the EPG manager, fed with the
            // channels that resolve to a source channel. Other groups are sorted by the layout
            // channel order comparator.
            if (effectiveGroup.isCustomSportsGroup()) {
                if (groupChannels.containsKey(effectiveGroup)) {
                    channels = groupChannels.get(effectiveGroup);
                } else {
                    for (LayoutChannel item : channels) {
                        Channel resolved = IPTVBoss.getSourceManager().getChannel(item);
                        if (resolved != null) {
                            resolvedChannels.put(item, resolved);
                        }
                    }
                    channels = IPTVBoss.getEpgManger().getSportsChannelList(channels, effectiveGroup, resolvedChannels, aedContext);
                    groupChannels.put(effectiveGroup, channels);
                }
            } else {
                channels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }
            // On the cached path resolvedChannels is still empty, and the sports list may hold
            // items not resolved earlier, so any missing ones are resolved here before
            // presentations are computed.
            if (effectiveGroup != null && effectiveGroup.isCustomSportsGroup()) {
                for (LayoutChannel item : channels) {
                    if (!resolvedChannels.containsKey(item)) {
                        Channel resolved = IPTVBoss.getSourceManager().getChannel(item);
                        if (resolved != null) {
                            resolvedChannels.put(item, resolved);
                        }
                    }
                }
            }
            Map<LayoutChannel, CustomSportsPresentationResolver.Presentation> customPresentations = CustomSportsPresentationResolver.resolveAll(effectiveGroup, channels, resolvedChannels, aedContext);
            for (LayoutChannel layoutChannel : channels) {
                if (!layoutChannel.isEnabled()) continue;
                if (useChannelNumbers && layoutChannel.getCustomChannelNumber() != -1) {
                    reservedCustomNumbers.put(layoutChannel.getCustomChannelNumber(), layoutChannel);
                }
                Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (chan == null) continue;
                // Channels without a usable EPG source fall back to the timed dummy guide
                if (effectiveGroup.isAutoChannelEPG() && (IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId()) == null || chan.getEpgSourceId() == EpgSourceIds.NO_EPG || chan.getTvgid().isEmpty())) {
                    chan.setEpgSourceId(EpgSourceIds.CHANNEL_NAME_DUMMY);
                    chan.setTvgid("TimedDummy120");
                    IPTVBoss.getDatabase().updateChannel(chan, null);
                }
                // A channel lacking a CUID gets a random one once, saved to the database so later
                // outputs reuse it.
                if (useCuid && (chan.getCuid() == null || chan.getCuid().isEmpty())) {
                    chan.setCuid(java.util.UUID.randomUUID().toString());
                    IPTVBoss.getDatabase().updateChannel(chan);
                }
                Source src = IPTVBoss.getSourceManager().getSource(chan.getSourceId());
                // Series from a source with series output enabled expand to one line per episode,
                // each using the group name, logo and EXTVLCOPT of the series channel.
                if (chan.getType().equals(Category.Type.SERIES) && src.isOutputSeriesToM3u()) {
                    String groupName = effectiveGroup.getName();
                    String tvgLogo = chan.getTvglogo();
                    String extVlcOpt = chan.getEXTVLCOPT();
                    for (Channel.Episode episode : chan.getEpisodes()) {
                        String duration = "-1";
                        if (useCuid) {
                            String baseUrl = chan.getChannelUrl(false, episode);
                            // Episode CUIDs are name-based UUIDs of the episode URL, so the same
                            // URL yields the same CUID on every run without being stored.
                            String uuid = java.util.UUID.nameUUIDFromBytes(baseUrl.getBytes(StandardCharsets.UTF_8)).toString();
                            duration = duration + " CUID=\"" + uuid + "\"";
                        }
                        String title = episode.getTitle();
                        StringBuilder sb = new StringBuilder(256);
                        sb.append("#EXTINF:").append(duration)
                                .append(" tvg-id=\"\" tvg-name=\"").append(title)
                                .append("\" tvg-logo=\"").append(tvgLogo)
                                .append("\" group-title=\"").append(groupName)
                                .append("\",").append(title).append('\n');
                        if (extVlcOpt != null && !extVlcOpt.isEmpty()) {
                            sb.append(extVlcOpt).append('\n');
                        }
                        // Passing the episode makes the writer build the episode's URL rather than
                        // the channel's.
                        prepared.add(new PreparedLine(sb.toString(), chan, episode, chan.getSourceId(), true));
                    }
                } else if (chan.getType().equals(Category.Type.LIVE) || (chan.getType().equals(Category.Type.VOD) && src.isOutputVodToM3u())) {
                    CustomSportsPresentationResolver.Presentation customPresentation = customPresentations.get(layoutChannel);
                    // Named-universal channels in a sports group with a computed presentation use
                    // the presentation's name. All other channels use the layout channel name
                    // resolver.
                    String outputName = layoutChannel.getNameMode() == LayoutChannelNameMode.NAMED_UNIVERSAL && customPresentation != null
                            ? customPresentation.channelName()
                            : LayoutChannelNameResolver.resolve(layoutChannel, chan, aedContext);
                    // Commas are stripped from tvg-name because the first comma after the
                    // attributes starts the display title, e.g. "News, HD" becomes "News HD". The
                    // display title itself keeps its commas.
                    String tvgName = outputName.replaceAll(",", "");
                    // The Emby variant number is keyed by this layout's id and the group as listed
                    // in this layout, not the linked target group. With Emby support off, the
                    // variant is 1, which leaves the id unchanged.
                    String tvgId = formatEmbyVariantId(chan.getTvgidFromOutput(), embySupport ? embyVariantAssignments.getVariantNumber(layout.getLayoutId(), group.getGroupId(), layoutChannel, chan.getTvgidFromOutput()) : 1);
                    String groupName = effectiveGroup.getName();
                    String catchup = "";
                    // Catchup attributes depend on which fields are set. A catchup string with a
                    // timeshift gives timeshift plus catchup. A catchup string without a timeshift
                    // gives catchup, the optional catchup-source, and catchup-days. Timeshift
                    // alone gives timeshift. Otherwise a positive tvg-rec is written. Each
                    // attribute starts with a space so it can be appended directly.
                    if (chan.getCatchupString() != null && !chan.getCatchupString().isEmpty()) {
                        if (chan.getTimeshift() != null && !chan.getTimeshift().isEmpty()) {
                            catchup = catchup + " timeshift=\"" + chan.getTimeshift() + "\"";
                            catchup = catchup + " catchup=\"" + chan.getCatchupString() + "\"";
                        } else {
                            catchup = catchup + " catchup=\"" + chan.getCatchupString() + "\"";
                            if (chan.getCatchupSource() != null && !chan.getCatchupSource().isEmpty()) {
                                catchup = catchup + " catchup-source=\"" + chan.getCatchupSource() + "\"";
                            }
                            catchup = catchup + " catchup-days=\"" + chan.getCatchupDays() + "\"";
                        }
                    } else if (chan.getTimeshift() != null && !chan.getTimeshift().isEmpty()) {
                        catchup = catchup + " timeshift=\"" + chan.getTimeshift() + "\"";
                    } else if (chan.getTvgrec() > 0) {
                        catchup = catchup + " tvg-rec=\"" + chan.getTvgrec() + "\"";
                    }
                    String duration = chan.getDuration();
                    if (useCuid) {
                        duration = duration + " CUID=\"" + chan.getCuid() + "\"";
                    }
                    String sxmType = "";
                    if (chan.getSxmType() != null && !chan.getSxmType().isEmpty()) {
                        sxmType = " x-sxm-type=\"" + chan.getSxmType() + "\"";
                    }
                    String channelName = outputName;
                    String tvgLogo = customPresentation == null ? chan.getOutputChannelLogo(aedContext) : customPresentation.logo();
                    String extVlcOpt = chan.getEXTVLCOPT();
                    StringBuilder sb = new StringBuilder(256);
                    // VOD lines never carry tvg-chno, even when channel numbers are on.
                    if (useChannelNumbers && !chan.getType().equals(Category.Type.VOD)) {
                        String chno = layoutChannel.getChannelNumber();
                        if (catchup.isEmpty()) {
                            sb.append("#EXTINF:").append(duration)
                                    .append(" tvg-chno=\"").append(chno)
                                    .append("\" tvg-id=\"").append(tvgId)
                                    .append("\" tvg-name=\"").append(tvgName)
                                    .append("\" tvg-logo=\"").append(tvgLogo)
                                    .append("\" group-title=\"").append(groupName)
                                    .append('"').append(sxmType)
                                    .append(',').append(channelName).append('\n');
                        } else {
                            // Catchup attributes follow tvg-chno, giving e.g. #EXTINF:-1
                            // tvg-chno="5" catchup="..." tvg-id=..., with the other attributes in
                            // the same order as the branch above.
                            sb.append("#EXTINF:").append(duration)
                                    .append(" tvg-chno=\"").append(chno).append('"')
                                    .append(catchup)
                                    .append(" tvg-id=\"").append(tvgId)
                                    .append("\" tvg-name=\"").append(tvgName)
                                    .append("\" tvg-logo=\"").append(tvgLogo)
                                    .append("\" group-title=\"").append(groupName)
                                    .append('"').append(sxmType)
                                    .append(',').append(channelName).append('\n');
                        }
                    } else {
                        if (catchup.isEmpty()) {
                            sb.append("#EXTINF:").append(duration)
                                    .append(" tvg-id=\"").append(tvgId)
                                    .append("\" tvg-name=\"").append(tvgName)
                                    .append("\" tvg-logo=\"").append(tvgLogo)
                                    .append("\" group-title=\"").append(groupName)
                                    .append('"').append(sxmType)
                                    .append(',').append(channelName).append('\n');
                        } else {
                            sb.append("#EXTINF:").append(duration)
                                    .append(catchup)
                                    .append(" tvg-id=\"").append(tvgId)
                                    .append("\" tvg-name=\"").append(tvgName)
                                    .append("\" tvg-logo=\"").append(tvgLogo)
                                    .append("\" group-title=\"").append(groupName)
                                    .append('"').append(sxmType)
                                    .append(',').append(channelName).append('\n');
                        }
                    }
                    if (extVlcOpt != null && !extVlcOpt.isEmpty()) {
                        sb.append(extVlcOpt).append('\n');
                    }
                    prepared.add(new PreparedLine(sb.toString(), chan, null, chan.getSourceId(), true));
                }
            }
        }

        return prepared;
    }

    /**
     * The prefix holds the #EXTINF line, plus any EXTVLCOPT line, already ending in a newline. The
     * URL is appended per target at write time. episodeOrNull is null for non-series lines.
     */
    private record PreparedLine(String prefix, Channel channel, Channel.Episode episodeOrNull, int sourceId,
                                boolean filterByUserSources) {
    }
    /**
     * Appends the variant number to the tvg-id only from the second variant on, e.g. "abc" with 2
     * gives "abc2" while 1 keeps "abc". Null or empty ids are returned as is.
     */
    private String formatEmbyVariantId(String tvgId, int variantNumber) {
        if (tvgId == null || tvgId.isEmpty() || variantNumber <= 1) {
            return tvgId;
        }
        return tvgId + variantNumber;
    }
}

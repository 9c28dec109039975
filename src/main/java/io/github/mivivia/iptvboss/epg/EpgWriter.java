/*
 * Writes XMLTV guides, either for one layout or as a universal guide merged from every enabled
 * layout, and builds the programmes of dummy and advanced dummy (AED) channels. writeEpg writes to
 * a staging file and calls writeGuide, which collects the output channels, writes their channel
 * elements, writes dummy and AED programmes built here, and then asks EpgParser to stream each
 * real source, which calls back into writeXMLElement for each parsed element. During a run the
 * writer, layout, window end, counter and programme list live in instance fields; writeXMLElement
 * and getDummyEpgPrograms write to the guide only while those fields are set, and writeEpg is
 * synchronized so two guides never share them. After publishing, the written programmes are stored
 * in the programmes database, and the file is optionally gzipped and uploaded to the configured
 * cloud provider.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;
import io.github.mivivia.iptvboss.epg.events.AedEvent;
import io.github.mivivia.iptvboss.epg.events.BossEvent;
import io.github.mivivia.iptvboss.epg.events.BossLeague;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.services.SportsMatchCachePolicy;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.utils.AtomicFilePublisher;
import io.github.mivivia.iptvboss.utils.BossSportUtils;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.loggers.Logger;
import io.github.mivivia.iptvboss.utils.loggers.LoggerManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes each layout's XMLTV guide (and the universal guide from all layouts) and builds the programmes of the dummy
 * and advanced dummy (AED) channels. Programmes of real EPG sources are streamed from their cached XMLTV files through
 * EpgParser, which calls writeXMLElement for each programme of a channel the layout uses.
 */
public class EpgWriter {
    /**
     * XMLTV time with an offset: fourteen digits (year to second), a space, then an offset such as
     * +0000; formatTime always writes it in UTC.
     */
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
    /**
     * Fallback for times without an offset; parseTime feeds it only the first fourteen characters
     * and reads the result as UTC.
     */
    private static final DateTimeFormatter XMLTV_TIME_NO_ZONE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Start and end strings of the stored Programme rows, always formatted in UTC.
     */
    private static final DateTimeFormatter PROGRAMME_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");
    // Child elements in the order xmltv.dtd requires
    private static final List<String> PROGRAMME_CHILDREN = List.of("title", "sub-title", "desc", "credits", "date",
            "category", "keyword", "language", "orig-language", "length", "icon", "url", "country", "episode-num",
            "video", "audio", "previously-shown", "premiere", "last-chance", "new", "subtitles", "rating",
            "star-rating", "review", "image");

    /**
     * Logger for AED messages, such as an invalid output time format; handed out through
     * getAEDLogger.
     */
    private final Logger aedLogger = LoggerManager.getInstance().getLogger("AdvEPGDummy");
    // State of the guide being written; set only while writeEpg runs
    private XMLStreamWriter xml;
    /**
     * Null while the universal guide is written; writeXMLElement then always uses each source's
     * own EPG layout.
     */
    private Layout currentLayout;
    /**
     * Latest start a programme may have; Instant.MAX when the guide has no days-to-keep limit.
     */
    private Instant windowEnd;
    /**
     * Number of programmes written to the current guide, reported in the success log line.
     */
    private int written;
    // The written programmes, stored for the XC server's get_short_epg / get_simple_data_table
    private List<Programme> programmes;
    /**
     * Output ids of every collected channel; storeProgrammes clears all of them before adding, so
     * a channel that got no programmes this run still loses its old stored ones.
     */
    private List<String> programmeChannels;

    public Logger getAEDLogger() {
        return aedLogger;
    }

    /** Length in minutes of a dummy or AED entry. */
    public static long getDuration(EpgDuration duration) {
        // A missing duration counts as one hour.
        if (duration == null) {
            return 60;
        }
        // An enum switch expression with no default compiles only when every EpgDuration constant
        // is covered, so a new constant must be added here.
        return switch (duration) {
            case MIN30 -> 30;
            case MIN60 -> 60;
            case MIN120 -> 120;
            case MIN180 -> 180;
            case MIN240 -> 240;
            case MIN360 -> 360;
        };
    }

    /**
     * One channel of the guide: outputId is the tvg-id written to the channel and programme
     * elements, name and logo are the resolved display values, and group is the layout group it
     * came from (the linked group's target for linked groups).
     */
    private record OutputChannel(String outputId, LayoutChannel layoutChannel, Channel channel, LayoutGroup group,
                                 String name, String logo) {
    }

    /** Writes the XMLTV guide of one layout, or the universal guide of all enabled layouts when layout is null. */
    public synchronized void writeEpg(Layout layout) {
        // For the universal guide, only enabled layouts take part, in the order the layout manager
        // returns them.
        List<Layout> layouts = layout != null ? List.of(layout) : IPTVBoss.getLayoutManager().getLayouts().stream()
                .filter(Layout::isEnabled).toList();
        String dir = getOutputFolder(layout);
        // The universal guide takes its file name from the config, a layout from its own settings.
        String fileName = layout == null ? IPTVBoss.getConfig().getEpgFileName() : layout.getEpgFileName();
        // A blank file name falls back to the layout's name, e.g. a layout named Sports writes
        // Sports.xml, or universal.xml for the universal guide.
        if (fileName == null || fileName.isBlank()) {
            fileName = (layout == null ? "universal" : layout.getName()) + ".xml";
        }
        if (layout != null) {
            // The attempt is recorded before writing so a failed write still has a matching result
            // recorded further down.
            layout.recordOutputAttempt("EPG");
        }
        File file = new File(dir, fileName);
        Path staged = null;
        boolean success = false;
        String error = "";
        try {
            Files.createDirectories(file.getParentFile().toPath());
            // The guide is written to a staging path and only moved onto the target after the
            // writer is closed, so the target file is replaced only by a complete guide; a failed
            // write leaves the staged file to be deleted in the finally block.
            staged = AtomicFilePublisher.stagingPath(file.toPath());
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(staged.toFile()));
                 Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writeGuide(layouts, layout, writer);
            }
            AtomicFilePublisher.publish(staged, file.toPath());
            // Cleared once published so the finally block does not delete the file that now sits
            // at the target.
            staged = null;
            // Runs before the finally block clears the programme list, and only after the guide
            // was published.
            storeProgrammes();
            if (layout == null ? IPTVBoss.getConfig().isUploadZippedEPG() : layout.isUploadZippedEPG()) {
                // The .gz copy is made from the published file and is written next to it in the
                // same folder.
                gzip(file, new File(dir, fileName + ".gz"));
            }
            success = true;
            IPTVBoss.getMainLogger().write("Wrote EPG " + file.getAbsolutePath() + " (" + written + " programmes)", LogLevel.INFO);
        } catch (IOException | XMLStreamException e) {
            // Some exceptions carry no message, so their toString is used as the recorded error.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
            // The error handler takes an IOException, so an XMLStreamException is wrapped in one.
            IPTVBoss.getErrorHandler().handleError(new TextFormatter().format("errors.writingEpgError"), error, e instanceof IOException io ? io : new IOException(e));
        } finally {
            // Deletes the staged file only when publishing did not happen; the state fields are
            // cleared on success and failure alike, which makes later parser callbacks return
            // early.
            AtomicFilePublisher.deleteQuietly(staged);
            xml = null;
            currentLayout = null;
            programmes = null;
        }
        if (layout != null) {
            // Success records an empty error text; failure records the exception message.
            layout.recordOutputResult("EPG", success, success ? "" : error);
        }
        if (success) {
            // Upload happens outside the try, only after a successful write, so upload problems do
            // not change the recorded EPG result.
            uploadToCloud(layout, file, dir, fileName);
        }
    }

    /** The folder the guide of the layout (the universal guide when layout is null) is written to and served from. */
    public static String getOutputFolder(Layout layout) {
        // With a custom directory the path is the output directory and cloud folder joined as
        // plain strings, with no separator added between them.
        if (layout == null ? IPTVBoss.getConfig().isUseCustomOutputDirectory() : layout.isUseCustomOutputDirectory()) {
            return layout == null ? IPTVBoss.getConfig().getOutputDirectory() + IPTVBoss.getConfig().getCloudFolder()
                    : layout.getOutputDirectory() + layout.getCloudFolder();
        }
        // Default location: the program's main folder followed by an output subfolder.
        return IPTVBoss.getMainFolder() + "output" + File.separatorChar;
    }

    private void writeGuide(List<Layout> layouts, Layout layout, Writer writer) throws XMLStreamException {
        // AED state is loaded once per guide and shared by channel collection and AED programme
        // building.
        AedResolutionContext aedContext = AedResolutionContext.loadAll();
        LinkedHashMap<String, OutputChannel> channels = new LinkedHashMap<>();
        // Collected into one insertion-ordered map, so channel elements follow layout and group
        // order and, when layouts share an output id, the first layout's channel wins.
        for (Layout item : layouts) {
            collectChannels(item, aedContext, channels);
        }
        Instant now = Instant.now();
        // Only a single layout's guide has a days-to-keep window; the universal guide has none.
        int days = layout != null && layout.getDaysToKeep() > 0 ? layout.getDaysToKeep() : 0;
        windowEnd = days > 0 ? now.plus(Duration.ofDays(days)) : Instant.MAX;
        currentLayout = layout;
        written = 0;
        programmes = new ArrayList<>();
        // Taken from the channel keys now, before any programme is written, so storeProgrammes
        // clears exactly these channels.
        programmeChannels = new ArrayList<>(channels.keySet());

        // The writer wraps the caller's UTF-8 writer; the declaration is written with a matching
        // encoding and a DOCTYPE for xmltv.dtd.
        xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        xml.writeStartDocument("UTF-8", "1.0");
        xml.writeCharacters("\n");
        xml.writeDTD("<!DOCTYPE tv SYSTEM \"xmltv.dtd\">");
        xml.writeCharacters("\n");
        xml.writeStartElement("tv");
        xml.writeAttribute("generator-info-name", "IPTVBoss");
        xml.writeCharacters("\n");
        // All channel elements are written before any programme; a channel with no resolved name
        // shows its output id as display name.
        for (OutputChannel channel : channels.values()) {
            xml.writeCharacters("  ");
            xml.writeStartElement("channel");
            xml.writeAttribute("id", channel.outputId());
            xml.writeStartElement("display-name");
            xml.writeCharacters(channel.name() == null ? channel.outputId() : channel.name());
            xml.writeEndElement();
            if (channel.logo() != null && !channel.logo().isBlank()) {
                xml.writeEmptyElement("icon");
                xml.writeAttribute("src", channel.logo());
            }
            xml.writeEndElement();
            xml.writeCharacters("\n");
        }

        // Tvg-ids of real-source channels grouped by EPG source id, handed to the parser so it can
        // pick the channels each source must supply.
        HashMap<Integer, ArrayList<String>> epgIds = new HashMap<>();
        for (OutputChannel channel : channels.values()) {
            int sourceId = channel.channel().getEpgSourceId();
            EpgSource source = IPTVBoss.getEpgManger().getSourceById(sourceId);
            // The && binds tighter than ||, so a channel-name dummy is always built here even
            // without a source, while a plain dummy needs its source to exist.
            if (sourceId == EpgSourceIds.CHANNEL_NAME_DUMMY || sourceId == EpgSourceIds.DUMMY && source != null) {
                // A plain dummy is looked up by the channel's tvg-id, a channel-name dummy by its
                // output id.
                String tvgid = sourceId == EpgSourceIds.DUMMY ? channel.channel().getTvgid() : channel.outputId();
                EpgChannel epgChannel = source == null ? null : source.getEgpChannelFromOutputId(tvgid);
                // An EPG channel that is an advanced dummy gets AED programmes; anything else,
                // including no EPG channel at all, gets plain dummy entries.
                List<XMLElement> elements = epgChannel instanceof EpgAdvancedDummyChannel aed
                        ? buildAdvancedDummyElements(source, aed, channel.channel(), channel.group(), aedContext, now, channel.outputId())
                        : buildDummyElements(source, tvgid, channel.channel().getChannelname(), channel.outputId());
                for (XMLElement element : elements) {
                    // Dummy and AED entries already start where they should, so only the guide's
                    // window end clips them.
                    writeProgramme(element, Instant.MIN, windowEnd);
                }
            } else if (source != null) {
                // Channels whose source id matches no known source get no programmes at all.
                epgIds.computeIfAbsent(sourceId, id -> new ArrayList<>()).add(channel.channel().getTvgid());
            }
        }
        for (Map.Entry<Integer, ArrayList<String>> entry : epgIds.entrySet()) {
            EpgSource source = IPTVBoss.getEpgManger().getSourceById(entry.getKey());
            // The parser receives the whole id map along with each source and writes through
            // writeXMLElement while this method waits.
            IPTVBoss.getEpgParser().getEpgProgrammes(source, epgIds);
        }
        // Closes the tv element only after every source has been streamed, since parser callbacks
        // write into the same open element.
        xml.writeEndElement();
        xml.writeCharacters("\n");
        xml.writeEndDocument();
        xml.flush();
    }

    // The enabled live channels of the layout, keyed by the tvg-id the M3U output gives them
    private void collectChannels(Layout layout, AedResolutionContext aedContext, Map<String, OutputChannel> channels) {
        // Copied because the list is sorted in place next.
        ArrayList<LayoutGroup> groups = new ArrayList<>(layout.getLayoutGroups(Category.Type.LIVE));
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            if (!group.isEnabled()) {
                continue;
            }
            LayoutGroup effectiveGroup = group;
            Layout owner = layout;
            // A linked group takes its channels from the group it points at in another layout; a
            // missing layout or group skips it.
            if (group instanceof LinkedLayoutGroup linked) {
                owner = IPTVBoss.getLayoutManager().getLayout(linked.getLinkedLayoutId());
                effectiveGroup = owner == null ? null : owner.getLayoutGroup(linked.getLinkedGroupId());
            }
            if (effectiveGroup == null) {
                continue;
            }
            // Channels are read from the layout that owns the effective group, which for linked
            // groups is not the layout being written.
            ArrayList<LayoutChannel> layoutChannels = owner.getChannels(SelectionType.CATEGORY, effectiveGroup);
            Map<LayoutChannel, Channel> resolved = new LinkedHashMap<>();
            for (LayoutChannel layoutChannel : layoutChannels) {
                // Layout channels that no longer resolve to a source channel are left out of the
                // resolved map and skipped below.
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel != null) {
                    resolved.put(layoutChannel, channel);
                }
            }
            if (effectiveGroup.isCustomSportsGroup()) {
                // Custom sports groups get their order (and possibly a different list) from the
                // EPG manager using the resolved channels and AED state; other groups use the
                // channel order comparator.
                layoutChannels = IPTVBoss.getEpgManger().getSportsChannelList(layoutChannels, effectiveGroup, resolved, aedContext);
            } else {
                layoutChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            }
            for (LayoutChannel layoutChannel : layoutChannels) {
                Channel channel = resolved.get(layoutChannel);
                // Disabled channels, unresolved ones and channels set to no EPG get neither a
                // channel element nor programmes.
                if (!layoutChannel.isEnabled() || channel == null || channel.getEpgSourceId() == EpgSourceIds.NO_EPG) {
                    continue;
                }
                String outputId = channel.getTvgidFromOutput();
                // A blank output id cannot be referenced by programmes; a repeated one keeps the
                // first channel seen.
                if (outputId == null || outputId.isBlank() || channels.containsKey(outputId)) {
                    continue;
                }
                // Display name and logo are resolved with the AED context so AED channels show
                // their resolved event name and logo.
                channels.put(outputId, new OutputChannel(outputId, layoutChannel, channel, effectiveGroup,
                        LayoutChannelNameResolver.resolve(layoutChannel, channel, aedContext),
                        channel.getOutputChannelLogo(aedContext)));
            }
        }
    }

    /**
     * Called by the SAX handler for each parsed element of a source that the guide being written uses: programmes get
     * the layout's (or source's) EPG layout, move to the channel's output id and are written if they fall in the window.
     */
    public void writeXMLElement(XMLElement element, String startElement, EpgSource source) {
        // Outside writeEpg the writer is null and the call does nothing; only programme elements
        // are handled, other parsed elements are ignored.
        if (xml == null || element == null || !"programme".equalsIgnoreCase(startElement)) {
            return;
        }
        // Programmes of channels the source does not know are skipped.
        EpgChannel epgChannel = source.getEpgChannel(element.getA().get("channel"));
        if (epgChannel == null) {
            return;
        }
        // A layout with EPG override applies its own title and description layout to every source;
        // otherwise each source's layout applies.
        updateElementOutput(element, source, currentLayout != null && currentLayout.isEpgOverride()
                ? currentLayout::getComponents : source::getComponents);
        // Rewritten only after updateElementOutput, because that method looks up the EPG channel's
        // offset by the original channel attribute.
        element.getA().put("channel", epgChannel.getOutputId());
        try {
            writeProgramme(element, source);
        } catch (XMLStreamException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    // Keeps the source's past hours (catch-up) and at most its days to keep ahead
    private void writeProgramme(XMLElement element, EpgSource source) throws XMLStreamException {
        Instant now = Instant.now();
        // The lower bound keeps the source's previous hours for catch-up; negative settings count
        // as zero.
        Instant from = now.minus(Duration.ofHours(source == null ? 0 : Math.max(0, source.getPreviousHoursToKeep())));
        // The upper bound is the earlier of the source's days to keep and the guide's window, e.g.
        // a source keeping 3 days in a 7-day layout writes 3 days ahead.
        Instant to = source == null || source.getDaysToKeep() <= 0 ? windowEnd : now.plus(Duration.ofDays(source.getDaysToKeep()));
        writeProgramme(element, from, to.isBefore(windowEnd) ? to : windowEnd);
    }

    private void writeProgramme(XMLElement element, Instant from, Instant to) throws XMLStreamException {
        Instant start = parseTime(element.getA().get("start"));
        Instant stop = parseTime(element.getA().get("stop"));
        // A programme with no readable start cannot be placed and is skipped with a verbose log.
        if (start == null) {
            IPTVBoss.getMainLogger().write("Skipped EPG programme with an invalid start time on "
                    + element.getA().get("channel") + ": " + element.getA().get("start"), LogLevel.VERBOSE);
            return;
        }
        if (stop == null) {
            // An unreadable stop is dropped so it is not written; the window test then uses the
            // start time instead.
            element.getA().remove("stop");
        }
        // A programme is kept when it ends at or after from and starts at or before to; e.g. with
        // from at 10:00, one running 08:00 to 09:30 is dropped and one running 09:00 to 10:30 is
        // kept.
        if ((stop != null ? stop : start).isBefore(from) || start.isAfter(to)) {
            return;
        }
        xml.writeCharacters("  ");
        writeElement(element);
        xml.writeCharacters("\n");
        written++;
        // Stored under its channel attribute, which by now is the output id.
        programmes.add(toProgramme(element, element.getA().get("channel")));
    }

    private void storeProgrammes() {
        try {
            // Clearing and adding run in one database call; a runtime failure there is only logged
            // and does not fail the already published guide.
            IPTVBoss.withProgrammesDatabase(database -> {
                database.clearProgrammes(programmeChannels);
                database.addProgrammes(programmes);
                return null;
            });
        } catch (RuntimeException e) {
            IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
        }
    }

    private void writeElement(XMLElement element) throws XMLStreamException {
        // An element with neither text nor children is written self-closed, except a programme
        // flagged new, which needs a body for its new child.
        boolean programme = "programme".equals(element.getQ());
        boolean empty = (element.getT() == null || element.getT().isEmpty()) && element.getS().isEmpty()
                && !(programme && element.isN());
        if (empty) {
            xml.writeEmptyElement(element.getQ());
        } else {
            xml.writeStartElement(element.getQ());
        }
        // Attributes with a null value are left out rather than written as text.
        for (Map.Entry<String, String> attribute : element.getA().entrySet()) {
            if (attribute.getValue() != null) {
                xml.writeAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        if (empty) {
            return;
        }
        if (element.getT() != null && !element.getT().isBlank()) {
            xml.writeCharacters(element.getT());
        }
        // Children of all tags are flattened and sorted by xmltv.dtd order; the sort is stable, so
        // same-tag children keep their order, and unknown tags go last.
        List<XMLElement> children = new ArrayList<>();
        element.getS().values().forEach(children::addAll);
        children.sort(java.util.Comparator.comparingInt(child -> childOrder(child.getQ())));
        // Only a programme flagged new still owes a new element; it is inserted before the first
        // child that sorts after new, such as subtitles or rating, or at the end if none does.
        boolean newWritten = !programme || !element.isN();
        for (XMLElement child : children) {
            if (!newWritten && childOrder(child.getQ()) > childOrder("new")) {
                xml.writeEmptyElement("new");
                newWritten = true;
            }
            writeElement(child);
        }
        if (!newWritten) {
            xml.writeEmptyElement("new");
        }
        xml.writeEndElement();
    }

    /**
     * Unknown tags get the list size as their position, placing them after every known child.
     */
    private static int childOrder(String tag) {
        int index = PROGRAMME_CHILDREN.indexOf(tag);
        return index < 0 ? PROGRAMME_CHILDREN.size() : index;
    }

    /**
     * Tries the zoned form first; otherwise the first fourteen characters are read as UTC, and
     * anything still unreadable gives null.
     */
    private static Instant parseTime(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String text = value.trim();
        try {
            return ZonedDateTime.parse(text, XMLTV_TIME).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text.length() > 14 ? text.substring(0, 14) : text, XMLTV_TIME_NO_ZONE)
                        .toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException | StringIndexOutOfBoundsException ignored) {
                return null;
            }
        }
    }

    private static String formatTime(Instant time) {
        return XMLTV_TIME.format(time.atZone(ZoneOffset.UTC));
    }

    /** Applies the source's EPG layout (title/description parts, removed parts, time offset) to a parsed programme. */
    public void updateElementOutput(XMLElement element, EpgSource source) {
        // Public form that always applies the source's own EPG layout, never a layout override.
        updateElementOutput(element, source, source::getComponents);
    }

    private void updateElementOutput(XMLElement element, EpgSource source,
                                     java.util.function.Function<EpgSections, ArrayList<EpgComponent>> layoutOf) {
        if (element == null || source == null) {
            return;
        }
        // The EPG channel's own offset (Adjust EPG Offset) adds to the source's
        double offset = source.getOffset()
                + (source.getEpgChannel(element.getA().get("channel")) instanceof EpgRealChannel real ? real.getOffset() : 0);
        if (offset != 0) {
            long minutes = Math.round(offset * 60);
            for (String key : List.of("start", "stop")) {
                Instant time = parseTime(element.getA().get(key));
                // Unreadable times are left as they were; shifted times are rewritten in UTC form.
                if (time != null) {
                    element.getA().put(key, formatTime(time.plus(minutes, ChronoUnit.MINUTES)));
                }
            }
        }
        // New and live markers are stripped first so the composed title and description use the
        // cleaned text and the new flags.
        markNewAndLive(element);
        ArrayList<EpgComponent> titleParts = layoutOf.apply(EpgSections.TITLE);
        ArrayList<EpgComponent> descriptionParts = layoutOf.apply(EpgSections.DESCRIPTION);
        // A missing or empty title or description layout leaves that text untouched.
        String title = titleParts == null || titleParts.isEmpty() ? null : compose(element, source, titleParts);
        String description = descriptionParts == null || descriptionParts.isEmpty() ? null : compose(element, source, descriptionParts);
        // Removed parts drop whole child tags, but never title or desc, which only the composed
        // text can change.
        ArrayList<EpgComponent> toRemove = layoutOf.apply(EpgSections.TO_REMOVE);
        if (toRemove != null) {
            for (EpgComponent component : toRemove) {
                String tag = tagOf(component);
                if (tag != null && !"title".equals(tag) && !"desc".equals(tag)) {
                    element.getS().remove(tag);
                }
            }
        }
        // A blank composed title keeps the original, while a blank composed description removes
        // the description.
        if (title != null && !title.isBlank()) {
            // The composed text replaces every language variant with one child that keeps the
            // preferred variant's lang.
            setText(element, "title", title, preferred(element, "title", source));
        }
        if (description != null) {
            if (description.isBlank()) {
                element.getS().remove("desc");
            } else {
                setText(element, "desc", description, preferred(element, "desc", source));
            }
        }
    }

    // The "new tags" (e.g. " [NEW]", " *", " [LIVE]") a provider appends: removed from the text, kept as new/live flags
    private static void markNewAndLive(XMLElement element) {
        if (IPTVBoss.getEpgManger() == null) {
            return;
        }
        // Every configured tag with a non-blank key is checked, so one programme can collect both
        // flags from different tags.
        for (NewTag tag : IPTVBoss.getEpgManger().getNewTags()) {
            String key = tag.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            // Each flag only strips the fields the tag is set to check; |= still evaluates each
            // check after an earlier match.
            boolean found = tag.getCheckTitle() && stripTag(element, "title", key);
            found |= tag.getCheckSubtitle() && stripTag(element, "sub-title", key);
            found |= tag.getCheckDescription() && stripTag(element, "desc", key);
            // A LIVE tag, or any tag on a sport programme when the tag treats sports as live, sets
            // the live flag; other matches set the new flag.
            if (found && ("LIVE".equalsIgnoreCase(tag.getType()) || tag.getSportsAreLive() && hasCategory(element, "sport"))) {
                element.setL(true);
            } else if (found) {
                element.setN(true);
            }
        }
    }

    private static boolean stripTag(XMLElement element, String tag, String key) {
        boolean found = false;
        // Every occurrence of the key is removed and the text trimmed, e.g. a title "Match [NEW]"
        // with key " [NEW]" becomes "Match".
        for (XMLElement child : element.getS().getOrDefault(tag, new ArrayList<>())) {
            if (tag.equals(child.getQ()) && child.getT() != null && child.getT().contains(key)) {
                child.setT(child.getT().replace(key, "").trim());
                found = true;
            }
        }
        return found;
    }

    // Joins the parts with a space, or with the separator placed before a part that has text
    private String compose(XMLElement element, EpgSource source, List<EpgComponent> parts) {
        // Worked example: title "News", hyphen, subtitle "Late" gives "News - Late"; with no
        // subtitle the pending hyphen is dropped and the result is "News".
        StringBuilder text = new StringBuilder();
        String pendingSeparator = null;
        for (EpgComponent part : parts) {
            String separator = separatorOf(part);
            if (separator != null) {
                // Separators before any text are ignored, except an opening bracket; consecutive
                // separators combine, e.g. a hyphen then a comma leave " -," pending.
                if (!text.isEmpty() || part == EpgComponent.OPENBRACKET) {
                    pendingSeparator = pendingSeparator == null ? separator : pendingSeparator + separator.trim();
                }
                continue;
            }
            String value = valueOf(element, source, part);
            if (value == null || value.isBlank()) {
                // a separator goes with the part after it; a closing bracket still closes an open one
                pendingSeparator = pendingSeparator != null && pendingSeparator.trim().startsWith(")")
                        && text.lastIndexOf("(") > text.lastIndexOf(")") ? ") " : null;
                continue;
            }
            if (!text.isEmpty() || pendingSeparator != null) {
                // Parts with no separator between them are joined by a space; a separator before
                // the first text is trimmed, e.g. open bracket, episode "S01E02", close bracket
                // gives "(S01E02)".
                text.append(pendingSeparator == null ? " " : text.isEmpty() ? pendingSeparator.trim() : pendingSeparator);
            }
            text.append(value.trim());
            pendingSeparator = null;
        }
        // A trailing close bracket is appended without its space, finishing the "(S01E02)"
        // example.
        if (pendingSeparator != null && pendingSeparator.trim().startsWith(")")) {
            text.append(")");
        }
        return text.toString();
    }

    /**
     * Separators of the layout editor; any other component is a content part and returns null.
     */
    private static String separatorOf(EpgComponent component) {
        return switch (component) {
            case NEXT_LINE -> "\n";
            case PIPE -> " | ";
            case HYPHEN -> " - ";
            case COMMA -> ", ";
            case COLON -> ": ";
            case SEMICOLON -> "; ";
            case OPENBRACKET -> " (";
            case CLOSEBRACKET -> ") ";
            default -> null;
        };
    }

    /**
     * XMLTV tag each content component reads or removes; MOVIE_YEAR maps to date too, so removing
     * it drops the date child.
     */
    private static String tagOf(EpgComponent component) {
        return switch (component) {
            case TITLE -> "title";
            case SUBTITLE, SUBTITLE_SPORTS, SUBTITLE_NONSPORTS -> "sub-title";
            case DESCRIPTION -> "desc";
            case CREDITS -> "credits";
            case DATE, MOVIE_YEAR -> "date";
            case EPISODE_NUMBER -> "episode-num";
            case PREVIOUSLY_SHOWN -> "previously-shown";
            case RATING -> "rating";
            case CATEGORY -> "category";
            case AUDIO -> "audio";
            case LENGTH -> "length";
            case VIDEO -> "video";
            case ICON -> "icon";
            case LANGUAGE -> "language";
            case SUBTITLES_TYPE -> "subtitles";
            default -> null;
        };
    }

    private String valueOf(XMLElement element, EpgSource source, EpgComponent component) {
        // A programme is a sports one when any category text contains "sport" in any letter case.
        boolean sports = hasCategory(element, "sport");
        return switch (component) {
            // The live tag wins over the new tag; an unflagged programme gets no tag text.
            case NEW_TAG -> element.isL() ? IPTVBoss.getConfig().getLiveTag() : element.isN() ? IPTVBoss.getConfig().getNewTag() : "";
            case SUBTITLE_SPORTS -> sports ? text(element, "sub-title", source) : "";
            case SUBTITLE_NONSPORTS -> sports ? "" : text(element, "sub-title", source);
            // A movie's year is the first four characters of its date in brackets; shorter dates
            // and non-movies give nothing.
            case MOVIE_YEAR -> hasCategory(element, "movie") && text(element, "date", source).length() >= 4
                    ? "(" + text(element, "date", source).substring(0, 4) + ")" : "";
            case EPISODE_NUMBER -> episode(element);
            // Only the presence of previously-shown matters, not its attributes.
            case PREVIOUSLY_SHOWN -> element.getS().containsKey("previously-shown") ? "Previously Shown" : "";
            // These tags keep their values in nested children, so their own and nested text is
            // joined.
            case RATING, AUDIO, VIDEO, LENGTH, CREDITS -> childText(element, tagOf(component));
            case ICON -> "";
            // Remaining components read the tag text in the preferred language; components without
            // a tag give an empty string.
            default -> tagOf(component) == null ? "" : text(element, tagOf(component), source);
        };
    }

    private static boolean hasCategory(XMLElement element, String word) {
        // Only the category text is lowercased, so callers pass the word in lower case.
        List<XMLElement> categories = element.getS().get("category");
        return categories != null && categories.stream()
                .anyMatch(category -> category.getT() != null && category.getT().toLowerCase().contains(word));
    }

    private static String episode(XMLElement element) {
        List<XMLElement> numbers = element.getS().get("episode-num");
        if (numbers == null || numbers.isEmpty()) {
            return "";
        }
        // An onscreen episode number anywhere wins; otherwise only the first episode-num element
        // is used.
        for (XMLElement number : numbers) {
            if ("onscreen".equalsIgnoreCase(number.getA().get("system")) && number.getT() != null) {
                return number.getT().trim();
            }
        }
        XMLElement first = numbers.getFirst();
        if ("xmltv_ns".equalsIgnoreCase(first.getA().get("system")) && first.getT() != null) {
            // xmltv_ns counts from zero and may carry totals: "0.4." gives S01E05 and "1/3.9/10."
            // gives S02E10; an empty season or episode falls through to the raw text.
            String[] parts = first.getT().replace(" ", "").split("\\.");
            try {
                if (parts.length >= 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                    return String.format("S%02dE%02d", Integer.parseInt(parts[0].split("/")[0]) + 1,
                            Integer.parseInt(parts[1].split("/")[0]) + 1);
                }
            } catch (NumberFormatException ignored) {
                // Non-numeric season or episode parts fall back to the raw trimmed text.
                return first.getT().trim();
            }
        }
        return first.getT() == null ? "" : first.getT().trim();
    }

    // Text of the element's child and its children (e.g. rating/value, credits/actor)
    private static String childText(XMLElement element, String tag) {
        List<XMLElement> children = element.getS().get(tag);
        if (children == null) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (XMLElement child : children) {
            if (child.getT() != null && !child.getT().isBlank()) {
                values.add(child.getT().trim());
            }
            for (List<XMLElement> grandChildren : child.getS().values()) {
                grandChildren.stream().map(XMLElement::getT).filter(t -> t != null && !t.isBlank())
                        .map(String::trim).forEach(values::add);
            }
        }
        return String.join(", ", values);
    }

    // The text in the source's preferred language, else the first one
    private static String text(XMLElement element, String tag, EpgSource source) {
        XMLElement chosen = preferred(element, tag, source);
        return chosen == null || chosen.getT() == null ? "" : chosen.getT();
    }

    /**
     * Language match ignores case; with no match or no preferred language the first child is used.
     */
    private static XMLElement preferred(XMLElement element, String tag, EpgSource source) {
        List<XMLElement> children = element.getS().get(tag);
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (XMLElement child : children) {
            String lang = child.getA().get("lang");
            if (lang != null && source.getPreferredLang() != null && lang.equalsIgnoreCase(source.getPreferredLang())) {
                return child;
            }
        }
        return children.getFirst();
    }

    /**
     * Replaces the whole list for the tag, so other language variants are dropped.
     */
    private static void setText(XMLElement element, String tag, String text, XMLElement template) {
        XMLElement child = new XMLElement();
        child.setQ(tag);
        if (template != null && template.getA().get("lang") != null) {
            child.getA().put("lang", template.getA().get("lang"));
        }
        child.setT(text);
        element.getS().put(tag, new ArrayList<>(List.of(child)));
    }

    /**
     * Programmes of a plain dummy channel (source -100) or a channel-name dummy (source -300, title = channel name,
     * entry length from the digits of its id, e.g. TimedDummy120). With writeToGuide they also go into the guide being
     * written.
     */
    public ArrayList<Programme> getDummyEpgPrograms(EpgSource source, String tvgid,
                                                   HashMap<Integer, ArrayList<String>> epgIds, boolean writeToGuide) {
        // Without a channel name, a channel-name dummy is titled with its tvg-id.
        return getDummyEpgPrograms(source, tvgid, epgIds, writeToGuide, null);
    }

    public ArrayList<Programme> getDummyEpgPrograms(EpgSource source, String tvgid,
                                                   HashMap<Integer, ArrayList<String>> epgIds, boolean writeToGuide,
                                                   String channelName) {
        ArrayList<Programme> programmes = new ArrayList<>();
        // A null source is treated as a channel-name dummy.
        int sourceId = source == null ? EpgSourceIds.CHANNEL_NAME_DUMMY : source.getSourceid();
        // Nothing is built for a blank id, or when the id map lists tvg-ids for this source and
        // this one is not among them; a null map does not filter.
        if (tvgid == null || tvgid.isBlank()
                || epgIds != null && epgIds.get(sourceId) != null && !epgIds.get(sourceId).contains(tvgid)) {
            return programmes;
        }
        // Here the tvg-id doubles as the output id of the built programmes.
        for (XMLElement element : buildDummyElements(source, tvgid, channelName, tvgid)) {
            programmes.add(toProgramme(element, tvgid));
            // Written to the guide only while writeEpg is running; the returned list is filled
            // either way.
            if (writeToGuide && xml != null) {
                try {
                    writeProgramme(element, Instant.MIN, windowEnd);
                } catch (XMLStreamException e) {
                    IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
                }
            }
        }
        return programmes;
    }

    private List<XMLElement> buildDummyElements(EpgSource source, String tvgid, String channelName, String outputId) {
        List<XMLElement> elements = new ArrayList<>();
        int sourceId = source == null ? EpgSourceIds.CHANNEL_NAME_DUMMY : source.getSourceid();
        String title;
        String description = "";
        String category = "";
        long minutes;
        if (sourceId == EpgSourceIds.CHANNEL_NAME_DUMMY) {
            // The entry length comes from the digits after the last ".d", or from all digits of
            // the id, e.g. TimedDummy120 gives 120; 60 is the fallback passed to getIntFromString.
            String digits = tvgid.contains(".d") ? tvgid.substring(tvgid.lastIndexOf(".d") + 2) : tvgid;
            minutes = Utils.getIntFromString(digits.replaceAll("[^0-9]", ""), 60);
            title = channelName == null || channelName.isBlank() ? tvgid : channelName;
        } else {
            // Looked up by output id first and by EPG channel id second.
            EpgChannel epgChannel = source.getEgpChannelFromOutputId(tvgid);
            if (epgChannel == null) {
                epgChannel = source.getEpgChannel(tvgid);
            }
            // Only dummy EPG channels produce entries here.
            if (!(epgChannel instanceof EpgDummyChannel dummy)) {
                return elements;
            }
            // Title order: the dummy's title, then its first name, then the tvg-id.
            title = hasText(dummy.getTitle()) ? dummy.getTitle()
                    : dummy.getNames() != null && !dummy.getNames().isEmpty() ? dummy.getNames().getFirst() : tvgid;
            description = dummy.getDescription();
            category = dummy.getCategory();
            minutes = getDuration(dummy.getDuration());
        }
        // Entries are at least 15 minutes long.
        minutes = Math.max(15, minutes);
        Instant now = Instant.now();
        int previousHours = source == null ? 0 : Math.max(0, source.getPreviousHoursToKeep());
        // With no days to keep set, two days are built.
        int days = source == null || source.getDaysToKeep() <= 0 ? 2 : source.getDaysToKeep();
        Instant day = now.truncatedTo(ChronoUnit.DAYS);
        // Entries are aligned to UTC midnight, e.g. 120-minute entries at 13:20 UTC with no
        // previous hours start at 12:00; floorDiv keeps this right before midnight, e.g. 3
        // previous hours at 01:00 with 60-minute entries start at 22:00 the day before.
        long slot = Math.floorDiv(Duration.between(day, now.minus(Duration.ofHours(previousHours))).toMinutes(), minutes);
        fill(elements, outputId, day.plus(Duration.ofMinutes(slot * minutes)), now.plus(Duration.ofDays(days)), minutes,
                title, description, category, null);
        return elements;
    }

    /** The programmes an AED channel gets for the given anchor time, as the EPG viewer shows them. */
    public ArrayList<Programme> getAdvancedDummyEpgProgramsPreview(EpgSource source, EpgAdvancedDummyChannel aed,
                                                                  Channel channel, SourceManager.AdvancedDummyDetails details,
                                                                  AedResolutionContext context, Instant anchor) {
        ArrayList<Programme> programmes = new ArrayList<>();
        // Without a source channel the AED's own output id is used.
        String outputId = channel == null ? aed.getOutputId() : channel.getTvgidFromOutput();
        for (XMLElement element : buildAdvancedDummyElements(source, aed, channel,
                details == null ? null : details.layoutGroup(), context, anchor, outputId)) {
            programmes.add(toProgramme(element, outputId));
        }
        return programmes;
    }

    /** Events of the AED's leagues that the channel's name matches. */
    public List<BossEvent> getEvents(Channel channel, EpgAdvancedDummyChannel aed, List<BossLeague> leagues,
                                     Instant anchor, SportsMatchCachePolicy cachePolicy) {
        // The AED's match settings are passed to the matcher by name.
        Map<String, Boolean> matchOptions = Map.of(
                "matchByDisplayName", aed.isMatchByDisplayName(),
                "matchByName", aed.isMatchByName(),
                "matchByLocation", aed.isMatchByLocation(),
                "matchByAbbreviation", aed.isMatchByAbbreviation(),
                "useFuzzyMatching", aed.isUseFuzzyMatching());
        // Several team delimiters may be given, separated by semicolons.
        List<String> delimiters = aed.getTeamDelimiter() != null && !aed.getTeamDelimiter().isEmpty()
                ? Arrays.asList(aed.getTeamDelimiter().split(";")) : List.of();
        return IPTVBoss.getMatcherService().getChannelNameMatches(channel, aed, leagues, matchOptions, delimiters,
                null, anchor, null, cachePolicy);
    }

    /*
     * The AED guide of one channel from its resolved state: "next event" entries up to the event, the event itself,
     * the signing-off entry after it, then "no event" entries; only "no event" entries when no event is assigned.
     */
    private List<XMLElement> buildAdvancedDummyElements(EpgSource source, EpgAdvancedDummyChannel requestedAed,
                                                        Channel channel, LayoutGroup group,
                                                        AedResolutionContext context, Instant anchor, String outputId) {
        List<XMLElement> elements = new ArrayList<>();
        // Without an AED or a source channel there is nothing to resolve, so no entries are built.
        if (requestedAed == null || channel == null) {
            return elements;
        }
        Instant now = anchor == null ? Instant.now() : anchor;
        AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(context, channel, requestedAed, group);
        // The resolved state's AED takes precedence; otherwise the requested AED is filled with
        // defaults.
        EpgAdvancedDummyChannel aed = state.effectiveAed() != null ? state.effectiveAed() : AedDefaultsService.resolve(requestedAed);
        // AED entries are at least 15 minutes long.
        long entryMinutes = Math.max(15, getDuration(aed.getEntryDuration()));
        // With no days to keep set, one day is built.
        int days = source == null || source.getDaysToKeep() <= 0 ? 1 : source.getDaysToKeep();
        // Entries start on a whole hour at least one hour back, e.g. an anchor of 14:40 with hours
        // back 0 starts at 13:00.
        Instant start = now.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(Math.max(1, aed.getHoursBack())));
        Instant end = now.plus(Duration.ofDays(days));
        String category = aed.getCategory() == null ? "" : aed.getCategory();
        String channelName = state.channelName() != null ? state.channelName() : channel.getChannelname();
        AedEvent event = state.active() ? state.event() : null;
        // An inactive event or one without a start time leaves only no-event entries for the whole
        // range.
        if (event == null || state.startTime() == null) {
            String title = hasText(aed.getNoEventFormat()) ? aed.getNoEventFormat() : channelName;
            fill(elements, outputId, start, end, entryMinutes, title, "", category, null);
            return elements;
        }
        BossEvent bossEvent = event.toBossEvent();
        BossLeague league = BossSportUtils.getLeagueFromEvent(BossSportUtils.getLeagues(aed), bossEvent);
        boolean sportsBased = !aed.isRegexBased();
        // Event times are shown in the AED's output zone, which falls back to America/New_York.
        ZoneId outputZone = zoneOf(aed.getOutputTimeZone());
        ZonedDateTime eventStart = state.startTime().atZone(outputZone);
        DateTimeFormatter timeFormat = outputTimeFormat(aed);
        // A regex event keeps its Title Regex captures in its summary; the editor's tester shows those
        List<String> titles = event.origin() == AedEvent.Origin.REGEX && hasText(event.summary())
                ? List.of(event.summary().split("\u001F"))
                : List.of(event.name() == null ? channelName : event.name());
        LocalDateTime localNow = LocalDateTime.now(outputZone);
        // Formats with a fallback format, the titles, current and event times, league and event
        // into one section text.
        java.util.function.BiFunction<String, String, String> render = (format, backup) ->
                BossSportUtils.getSectionText(format, backup, titles, localNow, eventStart.toLocalDateTime(), eventStart,
                        new String[]{}, timeFormat, league, bossEvent, aed.isNormalizeOutput());
        String logo = state.logo();
        // Next-event entries run from the earlier of the range start and the event up to the
        // event, e.g. a 13:00 start, 15:30 event and 60-minute entries give 13:00, 14:00 and a cut
        // 15:00 to 15:30 entry; an event before the range start gives none.
        fill(elements, outputId, start.isBefore(state.startTime()) ? start : state.startTime(), state.startTime(), entryMinutes,
                render.apply(aed.getNextEventFormat(), AedDefaultsService.resolveNextEventTitleFormat(aed, sportsBased)),
                render.apply(aed.getNextEventDescriptionFormat(), AedDefaultsService.resolveNextEventDescriptionFormat(aed, sportsBased)),
                category, logo);
        // The event itself is one entry from its start to its end.
        elements.add(programmeElement(outputId, state.startTime(), state.endTime(),
                render.apply(aed.getOutputTitleFormat(), AedDefaultsService.resolveTitleOutputFormat(aed, sportsBased)),
                render.apply(aed.getOutputDescriptionFormat(), AedDefaultsService.resolveDescriptionOutputFormat(aed, sportsBased)),
                category, logo));
        // Signing off lasts its length but ends at the overnight cutoff hour (output time zone)
        Instant afterEnd = state.endTime().plus(Duration.ofHours(Math.max(0, aed.getAfterEvent())));
        int cutoffHour = aed.getSigningOffCutoffHour();
        if (cutoffHour >= 0 && cutoffHour <= 23) {
            // Cutoff is that hour on the event's end day in the output zone, or the next day if
            // that is not after the end; e.g. ending at 23:00 with 3 hours after and cutoff 1
            // gives signing off until 01:00; an hour outside 0 to 23 disables it.
            ZonedDateTime cutoff = state.endTime().atZone(outputZone).withHour(cutoffHour).truncatedTo(ChronoUnit.HOURS);
            if (!cutoff.toInstant().isAfter(state.endTime())) {
                cutoff = cutoff.plusDays(1);
            }
            afterEnd = cutoff.toInstant().isBefore(afterEnd) ? cutoff.toInstant() : afterEnd;
        }
        // No signing-off entry when it would have no length.
        if (afterEnd.isAfter(state.endTime())) {
            elements.add(programmeElement(outputId, state.endTime(), afterEnd,
                    render.apply(aed.getAfterEventFormat(), "Signing Off"), "", category, logo));
        }
        String noEvent = hasText(aed.getNoEventFormat()) ? aed.getNoEventFormat() : channelName;
        // No-event entries resume after signing off, never before the range start.
        Instant noEventStart = afterEnd.isAfter(start) ? afterEnd : start;
        fill(elements, outputId, noEventStart, end, entryMinutes, noEvent, "", category, null);
        return elements;
    }

    // Entries of the given length from start up to end; the last one is cut at end
    private static void fill(List<XMLElement> elements, String outputId, Instant start, Instant end, long minutes,
                             String title, String description, String category, String icon) {
        // Nothing is added when start is not before end; e.g. 60-minute entries from 13:00 to
        // 15:30 give three entries, the last cut at 15:30.
        for (Instant time = start; time.isBefore(end); time = time.plus(Duration.ofMinutes(minutes))) {
            Instant stop = time.plus(Duration.ofMinutes(minutes));
            elements.add(programmeElement(outputId, time, stop.isAfter(end) ? end : stop, title, description, category, icon));
        }
    }

    /**
     * Every entry gets a title child, even empty, so stored programmes always have a title;
     * description, category and icon are added only when they have text, all tagged lang en except
     * the icon.
     */
    private static XMLElement programmeElement(String channelId, Instant start, Instant stop, String title,
                                               String description, String category, String icon) {
        XMLElement element = new XMLElement();
        element.setQ("programme");
        element.getA().put("start", formatTime(start));
        element.getA().put("stop", formatTime(stop));
        element.getA().put("channel", channelId);
        addChild(element, "title", title == null ? "" : title, "lang", "en");
        if (hasText(description)) {
            addChild(element, "desc", description, "lang", "en");
        }
        if (hasText(category)) {
            addChild(element, "category", category, "lang", "en");
        }
        if (hasText(icon)) {
            addChild(element, "icon", null, "src", icon);
        }
        return element;
    }

    private static void addChild(XMLElement element, String tag, String text, String attribute, String value) {
        XMLElement child = new XMLElement();
        child.setQ(tag);
        child.setT(text);
        child.getA().put(attribute, value);
        // Appends to any existing children of the tag rather than replacing them.
        element.getS().computeIfAbsent(tag, key -> new ArrayList<>()).add(child);
    }

    private static Programme toProgramme(XMLElement element, String channelId) {
        Instant start = parseTime(element.getA().get("start"));
        // A missing stop makes a zero-length stored programme.
        Instant stop = java.util.Objects.requireNonNullElse(parseTime(element.getA().get("stop")), start); // stop is optional
        XMLElement title = element.getS().containsKey("title") ? element.getS().get("title").getFirst() : null;
        XMLElement description = element.getS().containsKey("desc") ? element.getS().get("desc").getFirst() : null;
        Programme programme = new Programme();
        programme.setEpg_id(channelId);
        programme.setChannel_id(channelId);
        // Title and description are stored Base64-encoded; missing ones become an encoded empty
        // string.
        programme.setTitle(Utils.encodeBase64(title == null || title.getT() == null ? "" : title.getT()));
        programme.setLang(title == null ? "" : title.getA().get("lang"));
        programme.setDescription(Utils.encodeBase64(description == null || description.getT() == null ? "" : description.getT()));
        programme.setIcon(EpgIconResolver.getProgrammeIcon(element));
        programme.setStart(PROGRAMME_TIME.format(start.atZone(ZoneOffset.UTC)));
        programme.setEnd(PROGRAMME_TIME.format(stop.atZone(ZoneOffset.UTC)));
        // Stop duplicates the end string.
        programme.setStop(programme.getEnd());
        programme.setStart_timestamp(start.getEpochSecond());
        programme.setStop_timestamp(stop.getEpochSecond());
        return programme;
    }

    private DateTimeFormatter outputTimeFormat(EpgAdvancedDummyChannel aed) {
        // The default pattern gives a 12-hour time with the month and day; an invalid custom
        // pattern is logged and replaced with 24-hour HH:mm.
        String pattern = hasText(aed.getOutputTimeFormat()) ? aed.getOutputTimeFormat() : "hh:mma 'on' MMM d";
        try {
            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException e) {
            aedLogger.write("Invalid AED output time format '" + pattern + "' on " + aed.getOutputId(), LogLevel.INFO);
            return DateTimeFormatter.ofPattern("HH:mm");
        }
    }

    private static ZoneId zoneOf(String zone) {
        try {
            // An unreadable or blank zone falls back to America/New_York instead of failing the
            // guide.
            return hasText(zone) ? ZoneId.of(zone.trim()) : ZoneId.of("America/New_York");
        } catch (RuntimeException e) {
            return ZoneId.of("America/New_York");
        }
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    private static void gzip(File file, File target) throws IOException {
        // Compresses the whole published file into the target, replacing any earlier target.
        try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            Files.copy(file.toPath(), out);
        }
    }

    // Same rule as the M3U output: upload when a cloud provider syncs this layout (the universal guide: as its settings say)
    private static void uploadToCloud(Layout layout, File file, String dir, String fileName) {
        // Nothing is uploaded with the XC database sync provider, for a layout with cloud sync
        // off, when neither Dropbox nor Drive is enabled, or without a cloud provider utility.
        if (IPTVBoss.getConfig().isXcDatabaseSyncProvider() || layout != null && !layout.isCloudSyncEnabled()
                || !(IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled())
                || IPTVBoss.getCloudProviderUtil() == null) {
            return;
        }
        String cloudFolder = layout == null ? IPTVBoss.getConfig().getCloudFolder() : layout.getCloudFolder();
        // Each upload gets the content hash the provider reports for the remote path.
        if (layout == null ? IPTVBoss.getConfig().isUploadRawEPG() : layout.isUploadRawEPG()) {
            IPTVBoss.getCloudProviderUtil().uploadFile(file, cloudFolder, fileName, layout, null,
                    IPTVBoss.getCloudProviderUtil().getContentHash(cloudFolder + fileName));
        }
        File gz = new File(dir, fileName + ".gz");
        // The zipped guide is uploaded only when zipped upload is on and the .gz file is present
        // in the output folder.
        if ((layout == null ? IPTVBoss.getConfig().isUploadZippedEPG() : layout.isUploadZippedEPG()) && gz.exists()) {
            IPTVBoss.getCloudProviderUtil().uploadFile(gz, cloudFolder, gz.getName(), layout, null,
                    IPTVBoss.getCloudProviderUtil().getContentHash(cloudFolder + gz.getName()));
        }
    }
}

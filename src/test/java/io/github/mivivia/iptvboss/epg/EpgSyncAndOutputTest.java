/*
 * Runs a new user's EPG jobs end to end against one local HttpServer that serves a fixture XMLTV
 * guide, two M3U lists and a fake Dropbox API. start() builds the fixtures around the current hour
 * and starts the headless runtime. guide() syncs one shared EPG source on first use, layout() adds
 * an M3U source and a layout filled from it, and map() points layout channels at EPG channels
 * through the event handler. Each test then writes a layout or universal guide, parses the XML
 * that was written, and checks channels, programme times and stored programmes.
 */
package io.github.mivivia.iptvboss.epg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgDuration;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.SelectionType;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.utils.Config;
import io.github.mivivia.iptvboss.utils.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new user's EPG jobs on a fresh main folder: sync an XMLTV source, map a layout to it, write the layout's guide and
 * the universal guide (uploaded to an in-test Dropbox API).
 */
class EpgSyncAndOutputTest {

    /**
     * Formats instants as XMLTV times in UTC, as fourteen digits then "+0000", so both the fixture
     * and the assertions compare attribute text directly.
     */
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);
    /**
     * The anchor of every fixture programme. It is computed once at class load, so all tests and
     * the served guide agree on the same hour.
     */
    private static final Instant HOUR = Instant.now().truncatedTo(ChronoUnit.HOURS);
    /**
     * The time written into the event channel's name. Truncating to minutes matters because the
     * name carries only "h:mm a", so a time parsed back from the name can equal EVENT exactly.
     */
    private static final ZonedDateTime EVENT = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    private static HttpServer server;
    private static String base;
    private static EpgSource guide;
    /**
     * Upload bodies keyed by Dropbox path. The map is concurrent because the server's handler
     * thread writes to it while the test thread reads it.
     */
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // Two XMLTV channels. The loops below give each channel five one-hour programmes, starting
        // at HOUR-1h. Because each title is "show i+1", the first one is titled "<id> show 0".
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"news.one\"><display-name>News One</display-name></channel>\n"
                + "<channel id=\"sport.two\"><display-name>Sport Two</display-name></channel>\n");
        for (String channel : List.of("news.one", "sport.two")) {
            for (int i = -1; i < 4; i++) {
                xml.append("<programme start=\"").append(XMLTV.format(HOUR.plus(i, ChronoUnit.HOURS)))
                        .append("\" stop=\"").append(XMLTV.format(HOUR.plus(i + 1, ChronoUnit.HOURS)))
                        .append("\" channel=\"").append(channel).append("\"><title lang=\"en\">").append(channel)
                        .append(" show ").append(i + 1).append("</title><desc lang=\"en\">About it</desc></programme>\n");
            }
        }
        // XMLTV allows a programme without a stop time; one with a bad start time is skipped
        xml.append("<programme start=\"").append(XMLTV.format(HOUR.plus(4, ChronoUnit.HOURS)))
                .append("\" channel=\"news.one\"><title lang=\"en\">Late news</title></programme>\n");
        // Its stop is valid but its start cannot be parsed, so sport.two should keep only its five
        // hourly programmes, while news.one has six counting the stop-less one.
        xml.append("<programme start=\"notatime\" stop=\"").append(XMLTV.format(HOUR))
                .append("\" channel=\"sport.two\"><title lang=\"en\">Bad time show</title></programme>\n</tv>\n");
        // Four live channels in two groups; the test maps each one by its display name to a
        // different kind of EPG channel.
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://127.0.0.1/news.ts\n"
                + "#EXTINF:-1 group-title=\"Sports\",Sport Two\nhttp://127.0.0.1/sport.ts\n"
                + "#EXTINF:-1 group-title=\"Sports\",Movie Three\nhttp://127.0.0.1/movie.ts\n"
                + "#EXTINF:-1 group-title=\"Sports\",Sport Four\nhttp://127.0.0.1/four.ts\n";
        // A channel whose name carries its event; the time is now, in this machine's zone (the AED's zones below)
        String events = "#EXTM3U\n#EXTINF:-1 group-title=\"Events\",NFL 01: Bears vs Packers "
                + DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(EVENT) + " ET\nhttp://127.0.0.1/nfl.ts\n";
        // Port 0 picks a free ephemeral port; base is built from the port actually bound once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every Dropbox API path starts with /2/, so those requests go to dropbox() while the
        // fixture files have their own exact contexts.
        server.createContext("/2/", EpgSyncAndOutputTest::dropbox);
        for (Map.Entry<String, String> file : Map.of("/guide.xml", xml.toString(), "/list.m3u", m3u, "/events.m3u", events).entrySet()) {
            // The bytes are taken per entry so that each handler lambda captures its own body and
            // can declare its exact length.
            byte[] body = file.getValue().getBytes(StandardCharsets.UTF_8);
            server.createContext(file.getKey(), exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The runtime starts after base is known, and the tests rely on it for the database,
        // managers and writer.
        HeadlessRuntime.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    // What the Add EPG Source dialog does: store the source (one hour offset) and load it, which syncs it the first time
    private static synchronized EpgSource guide() {
        // A lazy, synchronized singleton: whichever test runs first adds and syncs the source, and
        // later tests reuse it instead of adding a second one.
        if (guide == null) {
            EpgManager manager = IPTVBoss.getEpgManger();
            guide = IPTVBoss.getDatabase().addNewEpgSource("TestGuide", base + "/guide.xml", "",
                    manager.getStringEpgComponents(new ArrayList<>(List.of(EpgComponent.TITLE))),
                    manager.getStringEpgComponents(new ArrayList<>(List.of(EpgComponent.DESCRIPTION))),
                    manager.getStringEpgComponents(new ArrayList<>()), -1, true, "", 1.0, "#0000FF", "#00FFFF", -1,
                    false, "", false, 3, 8, 0, 24, false);
            manager.addEpgSource(guide, false);
        }
        return guide;
    }

    // What the GUI does for a new M3U source and a new layout (with its own guide) filled from it
    private static Layout layout(String sourceName, String name, String path) throws Exception {
        Source m3u = IPTVBoss.getDatabase().addNewSource(sourceName, "m3u", "", "", base + path, null, false, false,
                "", true, 7, "", false, 0, 0, "", "", "0xffffffff", "0x000000ff", false, false, false, "", false, false,
                false, "", "");
        // The source's category and channel tables are created before the source is registered and
        // synced, so the sync has somewhere to store what it reads.
        IPTVBoss.getDatabase().createCategoriesTable(m3u);
        IPTVBoss.getDatabase().createChannelsTable(m3u);
        IPTVBoss.getSourceManager().addSource(m3u, false);
        m3u.sync(false, true, () -> false);
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        // The output names come from the layout name, so the layout "Main" writes output/Main.xml,
        // which the tests then parse.
        layout.setM3uFileName(name + ".m3u");
        layout.setEpgFileName(name + ".xml");
        // Without this flag, writeEpg(layout) would not be asked to produce the layout's own
        // guide.
        layout.setOutputLayoutEpg(true);
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getLayoutManager().addNewLayout(layout);
        // The channels that addSourceToLayout returns are applied through the event handler as one
        // batch, the same way a GUI change arrives.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(IPTVBoss.getLayoutManager()
                .addSourceToLayout(m3u, layout, false, false, -1, false, false),
                new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        return layout;
    }

    // Dropbox's upload, shared link and metadata calls; uploads are kept by path
    private static void dropbox(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Upload calls carry their JSON arguments in the Dropbox-API-Arg header; the sharing and
        // metadata calls carry them in the body. For example, {"path":"/Guides/everything.xml"}
        // yields /Guides/everything.xml.
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        Matcher path = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(header != null ? header : new String(body, StandardCharsets.UTF_8));
        // With no "path" field, the file is empty, so an upload would be stored under the empty
        // key.
        String file = path.find() ? path.group(1) : "";
        String endpoint = exchange.getRequestURI().getPath();
        byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        switch (endpoint) {
            case "/2/files/upload" -> UPLOADS.put(file, body);
            // The link ends in ?dl=0, and the universal guide test expects the stored links to end
            // in ?dl=1.
            case "/2/sharing/create_shared_link_with_settings" ->
                    reply = ("{\"url\":\"" + base + "/s" + file + "?dl=0\"}").getBytes(StandardCharsets.UTF_8);
            default -> {
                // Any other call, such as a metadata lookup, gets Dropbox's 409 "not found" error
                // shape, so the file looks as if it is not yet in the cloud.
                status = 409;
                reply = "{\"error_summary\":\"path/not_found/\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /**
     * Builds the TVGID and EPG source edits, each from the channel's current value to the new one,
     * and sends them as a LayoutChannelModifyEvent, as an edit made in the layout would.
     */
    private static void map(LayoutChannel layoutChannel, String tvgid, int epgSourceId) {
        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
        HashMap<LayoutChannelComponent, String[]> changes = new HashMap<>();
        changes.put(LayoutChannelComponent.TVGID, Utils.getArrayValues(channel.getTvgid(), tvgid));
        changes.put(LayoutChannelComponent.EPGSOURCE, Utils.getArrayValues("" + channel.getEpgSourceId(), "" + epgSourceId));
        IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(layoutChannel, changes));
    }

    /**
     * Copies a NodeList into a List so the tests can stream over it. Nodes found by tag name are
     * elements, so the cast holds.
     */
    private static List<Element> elements(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    @Test
    void syncingAnXmltvSourceFillsItsEpgStore() throws IOException {
        EpgSource source = guide();
        // The status is compared in lower case, so a change in letter case alone does not fail the
        // test.
        assertEquals("success", source.getLastStatus().toLowerCase());
        assertTrue(IPTVBoss.getEpgManger().getEpgSources().contains(source));
        assertNotNull(source.getEpgChannel("news.one"));
        assertNotNull(source.getEpgChannel("sport.two"));

        // The EPG browser builds the source's programme store on first use and reads it with the source's layout
        assertTrue(IPTVBoss.getEpgParser().getEpgProgrammes(source));
        // A lower bound a day before HOUR takes in every fixture programme.
        long from = HOUR.minus(1, ChronoUnit.DAYS).getEpochSecond();
        List<Programme> news = source.getProgrammes("news.one", from, -1);
        // The five hourly programmes plus the stop-less "Late news".
        assertEquals(6, news.size());
        assertEquals("news.one show 0", Utils.decodeBase64(news.getFirst().getTitle()));
        // "show 0" was served starting at HOUR-1h; the source's one-hour offset moves it to HOUR.
        assertEquals(HOUR.getEpochSecond(), news.getFirst().getStart_timestamp());
        List<Programme> sport = source.getProgrammes("sport.two", from, -1);
        // The programme with the unparseable start is dropped, leaving the five hourly ones.
        assertEquals(5, sport.size());
        assertTrue(sport.stream().noneMatch(programme -> Utils.decodeBase64(programme.getTitle()).contains("Bad time")));

        // A cached guide that breaks off in a tag is no loaded store, so a custom source builds it again on next use
        EpgSourceCustom broken = new EpgSourceCustom(98, "BrokenGuide", base + "/broken.xml", "", new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), 1, "", 0, "", "", -1, new ArrayList<>(), "en", false, "", 3, 8, 0, 24, true);
        // The guide breaks off inside a programme tag, so parsing cannot finish.
        Files.writeString(new File(IPTVBoss.getCacheDirectory() + "BrokenGuide.xml").toPath(),
                "<tv><channel id=\"a\"><display-name>A</display-name></channel><programme start=</tv>");
        assertFalse(IPTVBoss.getEpgParser().getEpgProgrammes(broken));
        assertFalse(broken.isCreatedCustomDatabase());
    }

    @Test
    void theLayoutGuideHasTheMappedChannelsWithTheSourceAndChannelOffsetsAndFeedsTheXcServer() throws Exception {
        EpgSource source = guide();
        // The layout is named "Main", so its guide goes to output/Main.xml.
        Layout layout = layout("Local", "Main", "/list.m3u");

        // A dummy guide made in the Dummy Guide Inventory
        EpgSource dummies = IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.DUMMY);
        EpgDummyChannel dummy = dummyChannel(new EpgDummyChannel(), "MovieDummy");
        dummy.setTitle("Movie Time");
        dummy.setDescription("Films all day");
        // Programmes of two hours; the test checks only that some exist and what their title is.
        dummy.setDuration(EpgDuration.MIN120);
        dummies.addEpgChannel(dummy);
        // An advanced dummy: without a licence there is no sports data, so it runs with no events (free tier)
        EpgAdvancedDummyChannel aed = dummyChannel(new EpgAdvancedDummyChannel(), "SportAED");
        // The regex captures the whole name. With no sports data, the no-event format below is
        // what every entry must show.
        aed.setTitleRegex("(.*)");
        aed.setNoEventFormat("No game today");
        aed.setEntryDuration(EpgDuration.MIN120);
        dummies.addEpgChannel(aed);

        // Every live group's channels, keyed by their source channel name, so each fixture channel
        // can be mapped by name.
        Map<String, LayoutChannel> byName = new HashMap<>();
        for (LayoutGroup group : layout.getLayoutGroups(Category.Type.LIVE)) {
            for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group)) {
                byName.put(IPTVBoss.getSourceManager().getChannel(channel).getChannelname(), channel);
            }
        }
        map(byName.get("News One"), "news.one", source.getSourceid());
        map(byName.get("Sport Two"), "sport.two", source.getSourceid());
        map(byName.get("Movie Three"), "MovieDummy", EpgSourceIds.DUMMY);
        map(byName.get("Sport Four"), "SportAED", EpgSourceIds.DUMMY);
        // Mapping an AED channel is expected to leave the sports data marked ready.
        assertTrue(IPTVBoss.isAedSportsDataReady());
        // Adjust EPG Offset on Sport Two's EPG channel: one more hour for that channel only
        EpgRealChannel sportChannel = (EpgRealChannel) source.getEpgChannel("sport.two");
        sportChannel.setOffset(1.0);
        // The channel offset is saved to the database; the write then adds it to the source's
        // hour, so sport.two starts at HOUR+1h.
        IPTVBoss.getDatabase().updateEpgChannel(sportChannel);

        IPTVBoss.getEpgWriter().writeEpg(layout);
        // A second write over existing output. The stored-programme counts below, six and not
        // twelve, show that it did not add the programmes twice.
        IPTVBoss.getEpgWriter().writeEpg(layout);
        File file = new File(IPTVBoss.getMainFolder() + "output", "Main.xml");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading any external DTD that the written guide might declare.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(file);

        // Maps each written channel's display name to its id, which gives the mapped tvg-id.
        Map<String, String> channelIds = new HashMap<>();
        elements(document, "channel").forEach(channel -> channelIds.put(
                channel.getElementsByTagName("display-name").item(0).getTextContent(), channel.getAttribute("id")));
        // The AED channel's id in the output is not set by the test, so it is read back and only
        // required to be present.
        String aedId = channelIds.get("Sport Four");
        assertNotNull(aedId);
        // The map must be exactly these four, so no unmapped or extra channel is written.
        assertEquals(Map.of("News One", "news.one", "Sport Two", "sport.two", "Movie Three", "MovieDummy", "Sport Four", aedId),
                channelIds);
        List<Element> programmes = elements(document, "programme");
        List<Element> news = programmes.stream().filter(p -> p.getAttribute("channel").equals("news.one")).toList();
        assertEquals(6, news.size());
        // Source offset applied: HOUR to HOUR+1h.
        assertEquals(XMLTV.format(HOUR), news.getFirst().getAttribute("start"));
        assertEquals(XMLTV.format(HOUR.plus(1, ChronoUnit.HOURS)), news.getFirst().getAttribute("stop"));
        List<Element> sport = programmes.stream().filter(p -> p.getAttribute("channel").equals("sport.two")).toList();
        assertEquals(5, sport.size());
        // Source offset plus channel offset: two hours after the served HOUR-1h start.
        assertEquals(XMLTV.format(HOUR.plus(1, ChronoUnit.HOURS)), sport.getFirst().getAttribute("start"));
        assertTrue(programmes.stream().noneMatch(p -> p.getTextContent().contains("Bad time")));
        List<Element> movies = programmes.stream().filter(p -> p.getAttribute("channel").equals("MovieDummy")).toList();
        assertFalse(movies.isEmpty());
        assertEquals("Movie Time", movies.getFirst().getElementsByTagName("title").item(0).getTextContent());
        List<Element> aedProgrammes = programmes.stream().filter(p -> p.getAttribute("channel").equals(aedId)).toList();
        assertFalse(aedProgrammes.isEmpty());
        // getTextContent takes in all child text, so an exact match also means the entries have no
        // description.
        assertTrue(aedProgrammes.stream().allMatch(p -> p.getTextContent().equals("No game today")));

        // The XC server's get_short_epg / get_simple_data_table read the written programmes, once each
        List<Programme> stored = IPTVBoss.withProgrammesDatabase(database -> database.getProgrammes("news.one", 0, -1));
        assertEquals(6, stored.size());
        assertEquals("news.one show 0", Utils.decodeBase64(stored.getFirst().getTitle()));
        assertEquals(HOUR.getEpochSecond(), stored.getFirst().getStart_timestamp());
        // The programmes stored for the XC server match what was written for the dummy channel,
        // one for one.
        assertEquals(movies.size(), IPTVBoss.withProgrammesDatabase(database -> database.getProgrammes("MovieDummy", 0, -1)).size());
    }

    @Test
    void anAdvancedDummyWithATitleRegexTitlesTheEventWithWhatTheRegexCaptures() throws Exception {
        Layout layout = layout("Events", "EventsLayout", "/events.m3u");
        EpgAdvancedDummyChannel aed = dummyChannel(new EpgAdvancedDummyChannel(), "NflAED");
        // For "NFL 01: Bears vs Packers 3:05 PM ET", the lazy group stops before " 3:05" and
        // captures "Bears vs Packers".
        aed.setTitleRegex("NFL \\d+: (.*?) \\d+:\\d+");
        // The time regex captures "3:05 PM", which is parsed with the "h:mm a" pattern.
        aed.setTimeRegex("(\\d+:\\d+ [AP]M)");
        aed.setTimeFormat("h:mm a");
        // Both zones match the zone EVENT was formatted in, so the event is placed at EVENT with
        // no shift.
        aed.setTimeZone(ZoneId.systemDefault().getId());
        aed.setOutputTimeZone(ZoneId.systemDefault().getId());
        IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.DUMMY).addEpgChannel(aed);
        // The events list has a single channel, so the first channel of the first live group is
        // the NFL one.
        LayoutChannel nfl = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroups(Category.Type.LIVE).getFirst()).getFirst();
        map(nfl, "NflAED", EpgSourceIds.DUMMY);
        Channel channel = IPTVBoss.getSourceManager().getChannel(nfl);
        AEDChannelUpdater.updateChannel(aed, channel); // what the AED refresh does: finds the event and stores it

        IPTVBoss.getEpgWriter().writeEpg(layout);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = factory.newDocumentBuilder().parse(new File(IPTVBoss.getMainFolder() + "output", "EventsLayout.xml"));
        // The XMLTV form of EVENT, in UTC. Exactly one programme must start then: the event
        // itself.
        String eventStart = XMLTV.format(EVENT);
        List<String> titles = elements(document, "programme").stream().filter(p -> p.getAttribute("start").equals(eventStart))
                .map(p -> p.getElementsByTagName("title").item(0).getTextContent()).toList();
        assertEquals(1, titles.size(), titles.toString());
        // startsWith allows text after the captured name, but the league prefix must be gone.
        assertTrue(titles.getFirst().startsWith("Bears vs Packers"), titles.getFirst());
        assertFalse(titles.getFirst().contains("NFL"), titles.getFirst());
    }

    @Test
    void theUniversalGuideGoesToItsCustomFolderAndToTheCloudWithItsLinks() throws Exception {
        // Points the Dropbox client's API and content calls at the local server.
        System.setProperty("iptvboss.dropbox.apiUrl", base);
        System.setProperty("iptvboss.dropbox.contentUrl", base);
        Config config = IPTVBoss.getConfig();
        // Paths are joined by concatenation, so separators are normalised and the folder ends in
        // "/".
        String folder = Files.createTempDirectory("universal").toString().replace('\\', '/') + "/";
        // What the Universal EPG dialog saves, with Dropbox as the cloud provider
        config.setEnableUniversalEpg(true);
        config.setEpgFileName("everything.xml");
        config.setUploadRawEPG(true);
        config.setUploadZippedEPG(true);
        config.setOutputDirectory(folder);
        // The cloud folder also becomes a subfolder of the custom output directory: the file is
        // expected under folder + "Guides".
        config.setCloudFolder("/Guides/");
        config.setUseCustomOutputDirectory(true);
        config.setDropboxEnabled(true);
        config.setDropboxAccessToken("test-token");
        // Reloading applies the enabled flag and token; the finally block reloads again after
        // disabling, so later tests make no uploads.
        IPTVBoss.reloadCloudProvider();
        try {
            // A null layout asks for the universal guide instead of a layout guide.
            IPTVBoss.getEpgWriter().writeEpg(null);
        } finally {
            config.setDropboxEnabled(false);
            IPTVBoss.reloadCloudProvider();
        }
        File written = new File(folder + "Guides", "everything.xml");
        assertTrue(written.isFile());
        assertTrue(new File(folder + "Guides", "everything.xml.gz").isFile());
        // With a custom output directory, nothing is written to the default output folder.
        assertFalse(new File(IPTVBoss.getMainFolder() + "output", "everything.xml").exists());
        // The raw upload must be byte for byte the file written locally.
        assertArrayEquals(Files.readAllBytes(written.toPath()), UPLOADS.get("/Guides/everything.xml"));
        assertTrue(UPLOADS.containsKey("/Guides/everything.xml.gz"));
        assertEquals(base + "/s/Guides/everything.xml?dl=1", config.getEpgLink());
        assertEquals(base + "/s/Guides/everything.xml.gz?dl=1", config.getEpgGZLink());
    }

    @Test
    void dummyGuidesGiveBackToBackProgrammesAroundNow() {
        EpgSource dummies = IPTVBoss.getEpgManger().getSourceById(EpgSourceIds.DUMMY);
        EpgDummyChannel dummy = dummyChannel(new EpgDummyChannel(), "NightDummy");
        dummy.setTitle("Night");
        dummy.setDuration(EpgDuration.MIN30);
        dummies.addEpgChannel(dummy);
        long now = Instant.now().getEpochSecond();

        // A null used-ids map puts no limit on which dummy ids give programmes.
        List<Programme> basic = IPTVBoss.getEpgWriter().getDummyEpgPrograms(dummies, "NightDummy", null, false);
        // Channel-name dummy: the title is the channel's name, the entry length the digits of its id
        List<Programme> named = IPTVBoss.getEpgWriter().getDummyEpgPrograms(null, "MovieThree.d90", null, false, "Movie Three");
        // For both kinds of dummy: the run covers now, and each programme starts where the one
        // before it stops.
        for (List<Programme> programmes : List.of(basic, named)) {
            assertFalse(programmes.isEmpty());
            assertTrue(programmes.getFirst().getStart_timestamp() <= now && programmes.getLast().getStop_timestamp() > now);
            for (int i = 1; i < programmes.size(); i++) {
                assertEquals(programmes.get(i - 1).getStop_timestamp(), programmes.get(i).getStart_timestamp());
            }
        }
        assertEquals("Night", Utils.decodeBase64(basic.getFirst().getTitle()));
        // MIN30 gives 1800-second entries.
        assertEquals(30 * 60, basic.getFirst().getStop_timestamp() - basic.getFirst().getStart_timestamp());
        assertEquals("Movie Three", Utils.decodeBase64(named.getFirst().getTitle()));
        // The d90 in the id gives 5400-second entries.
        assertEquals(90 * 60, named.getFirst().getStop_timestamp() - named.getFirst().getStart_timestamp());
        // Ids a guide being written does not use give nothing
        HashMap<Integer, ArrayList<String>> used = new HashMap<>(Map.of(EpgSourceIds.DUMMY, new ArrayList<>(List.of("Other"))));
        assertTrue(IPTVBoss.getEpgWriter().getDummyEpgPrograms(dummies, "NightDummy", used, false).isEmpty());
    }

    /** A channel of the dummy source under this id, as the Dummy Guide Inventory makes one. */
    private static <T extends EpgChannel> T dummyChannel(T channel, String id) {
        // The id and original id are set alike, the channel belongs to the dummy source, and its
        // list of names starts empty.
        channel.setId(id);
        channel.setOriginalId(id);
        channel.setSourceId(EpgSourceIds.DUMMY);
        channel.setNames(new ArrayList<>());
        return channel;
    }
}

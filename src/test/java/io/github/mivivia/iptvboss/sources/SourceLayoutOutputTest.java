/*
 * Drives the program end to end in a headless runtime against a local HttpServer that serves the
 * mutable playlist text at /playlist.m3u. One M3U source, Prov, is added, synced once and cached.
 * One layout, Output, is built from it once and reused, so tests that change either of them
 * restore it in finally blocks or undo their events. Layout edits go through the shared event
 * handler as LayoutBatchEvents, which is what lets tests undo and redo them. The last test serves
 * the Output layout through the program's own XC server and syncs it back as an XC source.
 */
package io.github.mivivia.iptvboss.sources;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.events.IPTVBossEventHandler;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelComponent;
import io.github.mivivia.iptvboss.events.layout.channel.LayoutChannelModifyEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.panels.dialogs.sources.CategoryStatusFilter;
import io.github.mivivia.iptvboss.sources.m3u.M3UParser;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core jobs: sync an M3U and an XC source, build a layout from a source with undo/redo, write the layout's M3U. */
class SourceLayoutOutputTest {

    private static HttpServer http;
    private static String base;
    /**
     * Volatile because the server thread reads it on every request while tests swap it to change
     * what the next fetch or sync sees.
     */
    private static volatile String playlist;
    /**
     * Filled lazily by m3u() and then shared by every test.
     */
    private static M3USource m3u;
    /**
     * Filled lazily by outputLayout(). Its written file is output/Output.m3u.
     */
    private static Layout outputLayout;

    @BeforeAll
    static void start() throws Exception {
        // Runs first, because every later step goes through IPTVBoss's database, managers and
        // event handler.
        HeadlessRuntime.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/playlist.m3u", exchange -> {
            // The body is read on each request, so reassigning playlist changes what the next
            // fetch returns.
            byte[] body = playlist.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Six entries, each URL prefixed with base through %1$s. Two are News channels. Sport One
        // has catchup and an #EXTVLCOPT line. Kids One has no group, and Radio One gets its group
        // only from #EXTGRP. The last is a /movie/ entry that the tests expect as VOD.
        playlist = """
                #EXTM3U
                #EXTINF:-1 tvg-id="news.one" tvg-logo="http://logos/1.png" group-title="News",News One
                %1$s/live/u/p/101.ts
                #EXTINF:-1 tvg-id="news.two" group-title="News",News Two
                %1$s/live/u/p/102.ts
                #EXTINF:-1 tvg-id="sport.one" catchup="default" catchup-days="3" group-title="Sports",Sport One
                #EXTVLCOPT:http-user-agent=Boss
                %1$s/live/u/p/201.ts
                #EXTINF:-1 tvg-id="kids.one",Kids One
                %1$s/live/u/p/301.ts
                #EXTINF:0,Radio One
                #EXTGRP:Radio
                %1$s/live/u/p/401.ts
                #EXTINF:-1 group-title="Movies",A Movie
                %1$s/movie/u/p/501.mp4
                """.formatted(base);
    }

    @AfterAll
    static void stop() {
        http.stop(0);
    }

    /** Adds and syncs the M3U source the way the Add M3U Source dialog does (once per class). */
    private static synchronized M3USource m3u() throws Exception {
        // The synchronized null check means the source is added and synced at most once for the
        // whole class.
        if (m3u == null) {
            String url = base + "/playlist.m3u";
            // Categories are parsed from the URL and registered before the first sync.
            List<Category> categories = new M3UParser().updateCategories(url, "Prov", false, false, "");
            M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource("Prov", "m3u", "", "", url, null, false, true, "",
                    false, 2, "", false, 0, 0, "", "", "0x0000ffff", "0x00ffffff", false, false, false, "", false, false, false, "", "");
            register(source, categories);
            source.sync(false, true);
            m3u = source;
        }
        return m3u;
    }

    private static void register(Source source, List<Category> categories) {
        for (Category.Type type : Category.Type.values()) {
            // Makes sure every Category.Type has a list and empties any list already there, so the
            // get below never returns null.
            source.getCategoriesHashMap().computeIfAbsent(type, k -> new ArrayList<>()).clear();
        }
        for (Category category : categories) {
            // Each category is tied to this source's id before it is filed under its type.
            category.setSourceId(source.getSourceId());
            source.getCategoriesHashMap().get(category.getType()).add(category);
        }
        // This source's category and channel tables are created before its categories are saved
        // and before it is handed to the source manager.
        IPTVBoss.getDatabase().createCategoriesTable(source);
        IPTVBoss.getDatabase().createChannelsTable(source);
        source.saveCategories();
        IPTVBoss.getSourceManager().addSourceAndSync(source, false);
    }

    /** A layout made as the Add Layout dialog makes it, filled with every included category of the source. */
    private static Layout layoutFromSource(String name, Source source) {
        Layout layout = HeadlessRuntime.addLayout(name);
        // The events that addSourceToLayout returns go in as one batch, so a single undo removes
        // the whole build.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(IPTVBoss.getLayoutManager().addSourceToLayout(source, layout,
                true, false, -1, false, true), new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        return layout;
    }

    private static synchronized Layout outputLayout() throws Exception {
        if (outputLayout == null) {
            // Built once and reused, so both output tests write the same Output.m3u.
            outputLayout = layoutFromSource("Output", m3u());
        }
        return outputLayout;
    }

    private static Channel channel(Source source, String name) {
        // orElseThrow fails the test when no channel has exactly that name.
        return source.getChannels(SelectionType.TOTAL, null, null).stream()
                .filter(channel -> channel.getChannelname().equals(name)).findFirst().orElseThrow();
    }

    private static LayoutChannel layoutChannel(Layout layout, String name) {
        for (LayoutGroup group : layout.getLayoutGroups()) {
            for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group)) {
                // Each name is read from the source channel the source manager resolves for the
                // layout channel. That is why a rename made through a layout event shows up here.
                if (IPTVBoss.getSourceManager().getChannel(channel).getChannelname().equals(name)) {
                    return channel;
                }
            }
        }
        throw new AssertionError("no layout channel " + name);
    }

    private static List<String> groupNames(Layout layout, Category.Type type) {
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(type);
        // Sorted with LayoutGroupOrderComparator so the asserted list follows layout order rather
        // than the order getLayoutGroups returns.
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);
        return groups.stream().map(LayoutGroup::getName).toList();
    }

    @Test
    void m3uSourceSyncsFromAnHttpPlaylistIntoChannels() throws Exception {
        M3USource source = m3u();
        assertEquals("success", source.getLastStatus());
        // Only LIVE categories are listed, so Movies is absent. Kids One has no group-title, so it
        // lands in UnGrouped.
        assertEquals(List.of("News", "Sports", "UnGrouped", "Radio"), source.getEnabledCategories(Category.Type.LIVE).stream()
                .map(Category::getName).toList());
        // Six channels in total, the VOD movie included, both in memory and in the database.
        assertEquals(6, source.getChannels(SelectionType.TOTAL, null, null).size());
        Channel news = channel(source, "News One");
        assertEquals(base + "/live/u/p/101.ts", news.getChannelUrl());
        // The category id joins the group name and the type: News plus LIVE gives NewsLIVE.
        assertEquals("NewsLIVE", news.getCategoryId());
        assertEquals(6, IPTVBoss.getDatabase().getChannels(source).size());
    }

    @Test
    void m3uParserRulesForAttributesGroupsTypesAndErrors() throws Exception {
        M3USource source = m3u();
        Channel news = channel(source, "News One");
        assertEquals("news.one", news.getTvgid());
        assertEquals("http://logos/1.png", news.getTvglogo());
        Channel sport = channel(source, "Sport One");
        assertEquals("default", sport.getCatchupString());
        assertEquals(3, sport.getCatchupDays());
        assertTrue(sport.catchupEnabled());
        assertEquals("#EXTVLCOPT:http-user-agent=Boss", sport.getEXTVLCOPT());
        assertFalse(channel(source, "News Two").catchupEnabled());
        assertEquals("UnGroupedLIVE", channel(source, "Kids One").getCategoryId());
        assertEquals("RadioLIVE", channel(source, "Radio One").getCategoryId());
        assertEquals(Category.Type.VOD, channel(source, "A Movie").getType());

        // A playlist that cannot be fetched fails the parse.
        M3USource missing = new M3USource(99, "Missing", "m3u", base + "/missing.m3u", false, null, true, true, 2, "",
                "", "", false, false, false, "", "", false, "", false, false, false, "");
        // Nothing is served at /missing.m3u, so parseFile returns false.
        assertFalse(new M3UParser().parseFile(missing, source.getSyncTime(), false, false));

        // A playlist cut off after an #EXTINF line still gives the groups of its whole entries.
        String whole = playlist;
        // The appended entry has no URL line. So Cut must not appear, while Movies, the last
        // complete entry, still does.
        playlist = whole + "#EXTINF:-1 group-title=\"Cut\",Cut Off\n";
        try {
            assertEquals(List.of("News", "Sports", "UnGrouped", "Radio", "Movies"), new M3UParser()
                    .updateCategories(base + "/playlist.m3u", "Cut", false, false, "").stream().map(Category::getName).toList());
        } finally {
            // Restored in finally so later fetches see the full playlist.
            playlist = whole;
        }
    }

    @Test
    void categoryStatusFilterSplitsActiveAndStaleCategoriesAfterAResync() throws Exception {
        M3USource source = m3u();
        String full = playlist;
        try {
            // Cuts the playlist just before the Movies entry, so the resync no longer sees that
            // category while it is still stored.
            playlist = full.substring(0, full.indexOf("#EXTINF:-1 group-title=\"Movies\""));
            source.sync(false, false);
            Category movies = source.getCategory("MoviesVOD", source.getSourceId(), "VOD");
            Category news = source.getCategory("NewsLIVE", source.getSourceId(), "LIVE");
            // The category is still found after the resync, which is what lets it be classed as
            // stale rather than gone.
            assertNotNull(movies);
            assertTrue(CategoryStatusFilter.STALE.matches(source, movies));
            assertFalse(CategoryStatusFilter.ACTIVE.matches(source, movies));
            assertTrue(CategoryStatusFilter.ACTIVE.matches(source, news));
            assertFalse(CategoryStatusFilter.STALE.matches(source, news));
            assertTrue(CategoryStatusFilter.ALL.matches(source, movies) && CategoryStatusFilter.ALL.matches(source, news));
        } finally {
            playlist = full;
            // Restores the playlist and resyncs, so Movies is active again for other tests.
            source.sync(false, false);
        }
    }

    @Test
    void layoutBuiltFromSourceGroupsUndoesAndRedoesThroughTheEventHandler() throws Exception {
        Layout layout = layoutFromSource("Editor", m3u());
        IPTVBossEventHandler handler = IPTVBoss.getEventHandler();
        assertEquals(List.of("News", "Sports", "UnGrouped", "Radio"), groupNames(layout, Category.Type.LIVE));
        assertEquals(List.of("Movies"), groupNames(layout, Category.Type.VOD));
        // Six channels, because the layout took the VOD category too.
        assertEquals(6, layout.getChannels(SelectionType.TOTAL, -1, null).size());

        LayoutChannel news = layoutChannel(layout, "News One");
        HashMap<LayoutChannelComponent, String[]> rename = new HashMap<>();
        // The value pair is old name, then new name.
        rename.put(LayoutChannelComponent.NAME, new String[]{"News One", "News One HD"});
        handler.addEvent(new LayoutBatchEvent(new ArrayList<>(List.of(new LayoutChannelModifyEvent(news, rename))),
                new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        assertEquals("News One HD", IPTVBoss.getSourceManager().getChannel(news).getChannelname());
        handler.undo();
        assertEquals("News One", IPTVBoss.getSourceManager().getChannel(news).getChannelname());
        handler.redo();
        assertEquals("News One HD", IPTVBoss.getSourceManager().getChannel(news).getChannelname());
        // Undoes the rename, so the next undo reaches the batch that built the layout.
        handler.undo();

        // Undoing the build batch leaves no groups and no stored layout channels. Redo brings back
        // all four LIVE groups and the six channels.
        handler.undo();
        assertTrue(layout.getLayoutGroups().isEmpty());
        assertTrue(IPTVBoss.getDatabase().getLayoutChannels(layout).isEmpty());
        handler.redo();
        assertEquals(List.of("News", "Sports", "UnGrouped", "Radio"), groupNames(layout, Category.Type.LIVE));
        assertEquals(6, IPTVBoss.getDatabase().getLayoutChannels(layout).size());
    }

    @Test
    void layoutM3uIsWrittenAndReadsBack() throws Exception {
        Layout layout = outputLayout();
        IPTVBoss.getM3UWriter().write(layout, true);
        List<String> lines = Files.readAllLines(Path.of(IPTVBoss.getMainFolder(), "output", "Output.m3u"));
        assertEquals("#EXTM3U", lines.getFirst());
        // One header, two lines for each of the five live channels, and Sport One's extra
        // #EXTVLCOPT line: 1 + 10 + 1 = 12.
        assertEquals(12, lines.size());
        assertEquals("#EXTINF:-1 tvg-chno=\"1\" tvg-id=\"news.one\" tvg-name=\"News One\" tvg-logo=\"http://logos/1.png\""
                + " group-title=\"News\",News One", lines.get(1));
        assertEquals(base + "/live/u/p/101.ts", lines.get(2));
        assertTrue(lines.stream().noneMatch(line -> line.contains("/movie/")), "VOD stays out unless the source outputs it");
    }

    @Test
    void m3uWriterRulesForNumbersCatchupAndTags() throws Exception {
        Layout layout = outputLayout();
        LayoutChannel newsTwo = layoutChannel(layout, "News Two");
        LayoutChannel kids = layoutChannel(layout, "Kids One");
        HashMap<LayoutChannelComponent, String[]> number = new HashMap<>();
        // Renumbers News Two from -1 to 7 and disables Kids One in one batch, so the single undo
        // in the finally block reverts both.
        number.put(LayoutChannelComponent.NUMBER, new String[]{"-1", "7"});
        HashMap<LayoutChannelComponent, String[]> disable = new HashMap<>();
        disable.put(LayoutChannelComponent.ENABLED, new String[]{"true", "false"});
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(new ArrayList<>(List.of(new LayoutChannelModifyEvent(newsTwo, number),
                new LayoutChannelModifyEvent(kids, disable))), new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        layout.setM3uOutputTags(new ArrayList<>(List.of(new M3uOutputTag(M3uOutputTagTarget.EXTINF_ATTRIBUTE, "x-boss", "1"),
                new M3uOutputTag(M3uOutputTagTarget.URL_SUFFIX, "User-Agent", "Boss"))));
        try {
            IPTVBoss.getM3UWriter().write(layout, true);
            String m3uText = Files.readString(Path.of(IPTVBoss.getMainFolder(), "output", "Output.m3u"));
            // Maps each title, the text after the last comma, to its tvg-chno. toMap would throw
            // if a title were repeated.
            Map<String, String> numbers = m3uText.lines().filter(line -> line.startsWith("#EXTINF"))
                    .collect(Collectors.toMap(line -> line.substring(line.lastIndexOf(',') + 1),
                            line -> line.replaceAll(".*tvg-chno=\"(-?\\d+)\".*", "$1")));
            // Kids One is disabled, so it is not written. News Two keeps its set 7, while the rest
            // are numbered 1, 2, 3 in order around it.
            assertEquals(Map.of("News One", "1", "News Two", "7", "Sport One", "2", "Radio One", "3"), numbers);
            assertTrue(m3uText.contains("tvg-chno=\"2\" catchup=\"default\" catchup-days=\"3\" tvg-id=\"sport.one\""), m3uText);
            // The EXTINF tag is placed after group-title, and the #EXTVLCOPT line stays between
            // EXTINF and the URL. The URL suffix is joined to the URL with a pipe.
            assertTrue(m3uText.contains("group-title=\"Sports\" x-boss=\"1\",Sport One\n#EXTVLCOPT:http-user-agent=Boss\n"
                    + base + "/live/u/p/201.ts|User-Agent=Boss\n"), m3uText);
            // The tags go before the title's comma, not into a quoted value that holds a comma
            assertEquals("#EXTINF:-1 tvg-logo=\"http://l/w_1,h_1.png\" group-title=\"News\" x-boss=\"1\",N1", M3uOutputTagSupport
                    .applyExtinfAttributes("#EXTINF:-1 tvg-logo=\"http://l/w_1,h_1.png\" group-title=\"News\",N1", layout.getM3uOutputTags()));
        } finally {
            // Clears the tags and undoes the batch, so the shared layout is unchanged for other
            // tests.
            layout.setM3uOutputTags(new ArrayList<>());
            IPTVBoss.getEventHandler().undo();
        }
    }

    @Test
    void xcSourceSyncsFromThisProgramsXcServer() throws Exception {
        Layout layout = outputLayout();
        // XC is enabled on the layout and saved before the password is read, and a non-empty
        // password is then expected.
        layout.setXCEnabled(true);
        IPTVBoss.getDatabase().updateLayout(layout);
        User user = IPTVBoss.getSourceManager().getUsers().getFirst();
        String password = XCUserLinkBuilder.password(user, layout);
        assertFalse(password.isEmpty(), "a new layout gets the user's XC login");

        int port;
        // Binding port 0 yields a free port. The socket is closed so the XC server can take that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The settings file names that port and is written before startXC. The URL below uses the
        // same port.
        Files.writeString(Path.of(IPTVBoss.getMainFolder(), "server_info.json"),
                "{\"server_url\":\"http://127.0.0.1\",\"server_port\":" + port + ",\"include_port\":true}");
        // Sets the bind address property to loopback before the XC server starts.
        System.setProperty("iptvboss.xc.bindAddress", "127.0.0.1");
        IPTVBoss.startXC(false);
        try {
            String url = "http://127.0.0.1:" + port + "/";
            List<Category> categories = IPTVBoss.getXCParser().parseCategories(url, user.getUserName(), password, false, false);
            XCSource source = (XCSource) IPTVBoss.getDatabase().addNewSource("MyXC", "xc", user.getUserName(), password, url, null,
                    false, true, "ts", false, 2, "", true, 20, 0, "", "", "0x0000ffff", "0x00ffffff", false, false, false, "",
                    false, false, false, "UTC", "");
            register(source, categories);
            source.sync(false, true);
            assertEquals("success", source.getLastStatus());
            assertEquals(List.of("News", "Sports", "UnGrouped", "Radio"), source.getEnabledCategories(Category.Type.LIVE).stream()
                    .map(Category::getName).toList());
            // Five LIVE channels come back through the XC server. The VOD entry is filtered out of
            // this check, and the names are sorted so their order does not matter.
            assertEquals(List.of("Kids One", "News One", "News Two", "Radio One", "Sport One"), source.getChannels(SelectionType.TOTAL,
                    null, null).stream().filter(c -> c.getType() == Category.Type.LIVE).map(Channel::getChannelname).sorted().toList());
            // The catchup days from the playlist survive the round trip through the XC server.
            assertEquals(3, channel(source, "Sport One").getCatchupDays());
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            IPTVBoss.stopXC();
        }
    }
}

/*
 * Runs the headless sync end to end against a local HTTP server that serves a one-channel M3U
 * playlist and a matching XMLTV guide. setUp builds one shared runtime with an M3U source, an EPG
 * source and a layout fed from that source. Every test runs on that shared state, so each one
 * counts sync history rows before and after instead of expecting an empty table. A run is started
 * in three ways: in-process through startNoGui, as a child JVM through the launcher, or by the XC
 * server's background coordinator through tryStartNoGui. The tests then poll until the run is no
 * longer marked as running.
 */
package io.github.mivivia.iptvboss;

import com.sun.net.httpserver.HttpServer;
import io.github.mivivia.iptvboss.database.SyncRunHistory;
import io.github.mivivia.iptvboss.database.SyncRunHistoryRepository;
import io.github.mivivia.iptvboss.database.SyncSchedule;
import io.github.mivivia.iptvboss.database.SyncScheduleRepository;
import io.github.mivivia.iptvboss.epg.EpgSource;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.events.layout.LayoutBatchEvent;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.server.XCBackgroundSyncCoordinator.StartResult;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.utils.sync.NoGuiSyncContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sync run without a window: the SyncHeadlessMain process and the XC server's in-process run. */
class HeadlessSyncTest {

    /**
     * Bound to loopback on a port the system picks; the source and guide URLs are built from that
     * port once the server has started.
     */
    private static HttpServer server;
    /**
     * Volatile because the test thread writes it and the HTTP server's handler thread reads it.
     */
    private static volatile boolean cancelOnDownload; // Cancel NoGUI pressed while the playlist downloads
    /**
     * Main folder returned by HeadlessRuntime.start; the tests read the output files and logs from
     * under it.
     */
    private static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        home = HeadlessRuntime.start();
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        DateTimeFormatter xmltv = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        // Truncated to the start of the current hour so that the two-hour programme covers now: at
        // 10:37, for example, it runs from 10:00 to 12:00, and the written guide still holds it.
        ZonedDateTime start = ZonedDateTime.now().withMinute(0).withSecond(0).withNano(0);
        // The hook runs before the playlist body is sent, so when cancelOnDownload is set the kill
        // file exists while the source is still downloading.
        serve("/playlist.m3u", () -> {
            if (cancelOnDownload) IPTVBoss.createKillFile();
        }, "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.one\" tvg-name=\"News One\" group-title=\"News\",News One\n"
                + "http://127.0.0.1/stream/1.ts\n");
        serve("/guide.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv><channel id=\"news.one\"><display-name>News One</display-name>"
                + "</channel><programme start=\"" + start.format(xmltv) + "\" stop=\"" + start.plusHours(2).format(xmltv)
                + "\" channel=\"news.one\"><title>Morning News</title></programme></tv>\n");
        server.start();
        // Read after start so that getAddress reports the port that was actually bound.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // What the Add M3U Source, Add EPG Source and Add Layout dialogs save, and the import of the source into the layout.
        M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource("Provider", "m3u", "", "", base + "/playlist.m3u",
                null, false, false, "", true, 3, "", false, 0, 0, "", "", "0x0000ffff", "0x00ffffff", false, false, false,
                "", false, false, false, "", "");
        IPTVBoss.getDatabase().createCategoriesTable(source);
        IPTVBoss.getDatabase().createChannelsTable(source);
        source.saveCategories();
        IPTVBoss.getSourceManager().addSourceAndSync(source, false);
        // Syncs the source once here with a supplier that always answers false, so the source has
        // its channel before the layout import below.
        source.sync(false, false, () -> false);
        EpgSource epg = IPTVBoss.getDatabase().addNewEpgSource("Guide", base + "/guide.xml", "",
                IPTVBoss.getEpgManger().getStringEpgComponents(new ArrayList<>(List.of(EpgComponent.TITLE))), "", "", -1, true, "",
                0.0, "0x0000ffff", "0x00ffffff", 3, false, "", false, 3, 8, 0, 24, true);
        IPTVBoss.getEpgManger().addEpgSource(epg, true);
        Layout layout = HeadlessRuntime.addLayout("Living Room");
        // The channels that addSourceToLayout returns are queued on the event handler as one
        // LayoutBatchEvent for this layout.
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(IPTVBoss.getLayoutManager().addSourceToLayout(
                source, layout, true, true, -1, false, false), new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
        // Without EPG output turned on, the run would not write the layout's XML guide that the
        // first test reads.
        layout.setOutputLayoutEpg(true);
        IPTVBoss.getDatabase().updateLayout(layout);
    }

    /**
     * Serves a fixed body with a hook that does nothing.
     */
    private static void serve(String path, String body) {
        serve(path, () -> { }, body);
    }

    private static void serve(String path, Runnable beforeAnswer, String body) {
        // Each request runs the hook first and then sends the whole body; close ends the exchange.
        server.createContext(path, exchange -> {
            beforeAnswer.run();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 encoding, not the string length, so the
            // declared length matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @AfterAll
    static void tearDown() {
        // One test starts the XC server in this process, so teardown stops it together with the
        // HTTP server, with no delay.
        IPTVBoss.stopXC();
        server.stop(0);
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 seconds, then asserts once more so that a run
     * finishing on the last poll still passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), "the sync run did not finish in time");
    }

    private static List<SyncRunHistory> history() {
        // A limit of 0 with no schedule and no manual filter returns every run, newest first, so
        // getFirst is the latest run.
        return new SyncRunHistoryRepository(IPTVBoss.getDatabase()).findRecent(0, null, false);
    }

    @Test
    void syncProcessWritesTheLayoutFilesAndRecordsTheRun() throws Exception {
        Path output = home.resolve("output");
        int before = history().size();

        // The running flag is already true when startNoGui returns; await then waits for it to
        // clear.
        IPTVBoss.startNoGui(NoGuiSyncContext.manualFullSync()); // SyncHeadlessMain -> IPTVBoss.runHeadlessSync
        assertTrue(IPTVBoss.getNoGuiRunning());
        await(() -> !IPTVBoss.getNoGuiRunning());

        // The output files take the layout's name; the stream URL and the programme title prove
        // that both the playlist and the guide went through.
        assertTrue(Files.readString(output.resolve("Living Room.m3u")).contains("http://127.0.0.1/stream/1.ts"));
        assertTrue(Files.readString(output.resolve("Living Room.xml")).contains("Morning News"));
        List<SyncRunHistory> runs = history();
        // Exactly one new history row: the run recorded itself once.
        assertEquals(before + 1, runs.size());
        assertEquals("success", runs.getFirst().status());
        assertEquals("manual", runs.getFirst().runSource());
        assertEquals(1, runs.getFirst().sourceSuccessCount());
        assertEquals(1, runs.getFirst().epgSuccessCount());
    }

    @Test
    void startClassRunsTheScheduledSyncWithoutADisplayIntoTheNoGuiLog() throws Exception {
        int before = history().size();
        // A child JVM with the same class path, pointed at the same main folder through
        // iptvboss.home, so its history lands in the database this test reads.
        ProcessBuilder scheduler = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Diptvboss.home=" + IPTVBoss.getMainFolder(), "-cp", System.getProperty("java.class.path"),
                IPTVBossLauncher.class.getName(), "-nogui"); // the installed schedules' "iptvboss -nogui"
        // Without DISPLAY the child runs with no display, as a scheduled task would.
        scheduler.environment().remove("DISPLAY");
        // Output is discarded so the child can never block on a full pipe while waitFor is
        // waiting.
        scheduler.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);

        assertEquals(0, scheduler.start().waitFor());
        assertEquals(before + 1, history().size());
        // Passes if any log whose name starts with NoGUI holds the finished line; a log that
        // cannot be read counts as not matching.
        try (var logs = Files.list(home.resolve("logs"))) {
            assertTrue(logs.filter(log -> log.getFileName().toString().startsWith("NoGUI")).anyMatch(log -> {
                try {
                    return Files.readString(log).contains("finished | ok=true");
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    void cancelledRunMarksItsSourceAborted() throws Exception {
        // Set before the run and reset in finally, so later tests' downloads are not cancelled
        // even when await fails.
        cancelOnDownload = true;
        try {
            IPTVBoss.startNoGui(NoGuiSyncContext.manualFullSync());
            await(() -> !IPTVBoss.getNoGuiRunning());
        } finally {
            cancelOnDownload = false;
        }
        assertEquals("aborted", history().getFirst().status());
        // Only one source exists in this class, so getFirst is the playlist source that was
        // downloading when the kill file appeared.
        assertEquals("aborted", IPTVBoss.getDatabase().getSources().getFirst().getLastStatus());
    }

    @Test
    void inServerRunIsRefusedWhileBusyAndMarksItsSchedule() throws Exception {
        SyncScheduleRepository schedules = new SyncScheduleRepository(IPTVBoss.getDatabase());
        // Saved with id 0; the returned record carries the id that the history row and the reread
        // schedule are checked against.
        SyncSchedule schedule = schedules.save(new SyncSchedule(0, "Nightly", true, List.of(LocalTime.of(3, 15)),
                true, List.of(), true, List.of(), true, true, "Nightly"));
        NoGuiSyncContext context = NoGuiSyncContext.scheduledFromSchedule(schedule);
        assertEquals(StartResult.SHUTTING_DOWN, IPTVBoss.tryStartNoGui(context)); // no XC server in this process

        // The XC server binds to loopback, and server port 0 lets it take any free port.
        System.setProperty("iptvboss.xc.bindAddress", "127.0.0.1");
        IPTVBoss.getConfig().setServerPort(0);
        IPTVBoss.startXC(true);
        IPTVBoss.setNoGuiRunning(true); // a SyncHeadlessMain process is running
        // Even with the server up, a run already marked as running makes the coordinator refuse
        // the new one.
        assertEquals(StartResult.BUSY, IPTVBoss.tryStartNoGui(context));
        IPTVBoss.setNoGuiRunning(false);

        int before = history().size();
        assertEquals(StartResult.ACCEPTED, IPTVBoss.tryStartNoGui(context));
        // While the accepted scheduled run is still going, any further start is refused, including
        // a manual one.
        assertEquals(StartResult.BUSY, IPTVBoss.tryStartNoGui(NoGuiSyncContext.manualFullSync()));
        // This run belongs to the server's coordinator, so the wait is on the coordinator and not
        // on the NoGUI flag.
        await(() -> !IPTVBoss.getXCServer().getBackgroundSyncCoordinator().isRunning());

        List<SyncRunHistory> runs = history();
        assertEquals(before + 1, runs.size());
        assertEquals(schedule.id(), runs.getFirst().scheduleId());
        // Reread from the repository to see what the finished run wrote back to its schedule,
        // including the run id that links it to its history row.
        SyncSchedule marked = schedules.getById(schedule.id()).orElseThrow();
        assertEquals("success", marked.lastStatus());
        assertEquals(runs.getFirst().runId(), marked.lastRunId());
        assertTrue(marked.lastSuccessAt() != null && marked.lastCompletedAt() != null);
    }
}
